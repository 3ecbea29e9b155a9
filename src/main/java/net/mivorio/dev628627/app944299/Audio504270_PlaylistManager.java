/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * getStatus, isLoading, isExpanding and isSaving checks can read progress without a service
 * instance. A successful load or expand replaces the static currentPlaylist, which later EXPAND
 * and SAVE requests work on, so those requests need a playlist loaded or set first. CANCEL is
 * caught in onStartCommand on the main thread, where it flags the running job through volatile
 * fields and stops the service.
 */
package net.mivorio.dev628627.app944299;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504270_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate; every broadcast goes through it, so the broadcasts stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The playlist most recently loaded or expanded
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * these references let a CANCEL reach whichever file or expander job is running.
	 */
	private volatile boolean cancelled; 
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Mirrors the value last written by setStatus; broadcasts read this field for their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio504270_PlaylistManager() {
		super("Audio504270_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which turns off the staleness test in
	 * loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent playlistIntent = new Intent("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager.action.LOAD", null, context, Audio504270_PlaylistManager.class);
		playlistIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", fileName);
		playlistIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return playlistIntent;
	}

	/**
	 * Common prefix of the action strings this service uses.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev628627.app944299.Audio504270.PlaylistManager.";
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; the reason is
	 * left in status, except a cancelled or failed load, which keeps the caller's LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
		// Stored in the field before loading so a CANCEL arriving mid-load can set its cancelMode.
		playlistFile = new Playlist.PlaylistFile();
		Playlist newPlaylist = null;
		if (playlistFile != null) {
			try {
				// Check age of the playlist file, if it's older than max_age, discard it
				long currentTimeInMillis = System.currentTimeMillis();
				// The clock was read before loading, so time spent reading the file does not count
				// toward the age.
				playlistFile.load(this, fileName);
				if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
					long playlistTimeInMillis = playlistFile.timestamp;
					// Example with the default maximum of 86,400,000 ms: a file stamped 90,000,000
					// ms before the request is STALE, and a timestamp in the future gives a
					// negative age and is STALE too. A maximum of 0 or less skips this test.
					long age = currentTimeInMillis - playlistTimeInMillis;
					if (maxAgeInMillis > 0L && (age < 0 || age > maxAgeInMillis)) {
						// Playlist found but it is older than max_age
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					newPlaylist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears of the playlist before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Gives UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read prefs
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String statusString = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	/**
	 * STATUS is taken from the status field, so callers set the status first; a null fileName or
	 * pId leaves that extra out.
	 */
	private void broadcastError(String fileName, String pId) {
		// Tell listeners that an operation on the playlist failed or was cancelled
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", fileName);
		}
		if (pId != null) {
			broadcastIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.PLAYLIST_ID", pId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Lets other components supply the playlist that EXPAND and SAVE requests use, without loading
	 * a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING; otherwise
	 * the file is written and either PLAYLIST_SAVED or an ERROR broadcast follows.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so a CANCEL can set its cancelMode during the write.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			// Tell the activity we've saved its playlist 
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so once this returns, getStatus anywhere in the app reads the
	 * new value.
	 */
	private void setStatus(PlaylistStatus currentStatus) {
		status = currentStatus;
		// Write prefs
		SharedPreferences sharedPrefs = getSharedPreferences("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", currentStatus.name());
				sharedPrefsEditor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Needs the service's Context, so it is fetched here rather than in the constructor.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop any playlist file that is still being read or written
		if (status != PlaylistStatus.SAVING) {
			// While SAVING, the file job is left to finish; otherwise a running or pending read is
			// cancelled.
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a worker thread
	 * that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests, but it will not
	 * block the rest of the app (GUI, in this case).
	 */
	@Override
	protected void onHandleIntent(Intent currentIntent) {
		// Requests arrive one at a time in the order sent; CANCEL intents also reach here and do
		// nothing.
		if (currentIntent != null) {
			final String action = currentIntent.getAction();
			if ("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load the specified file
				final String fileName = currentIntent.getStringExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME");
				// Without this extra the maximum age is 24 * 3600 * 1000 = 86,400,000 ms;
				// createLoadIntent always sends 0.
				final long maxAgeInMillis = currentIntent.getLongExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 3600 * 1000));
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);
					// Cancellation is checked before the result, so a playlist read just before a
					// CANCEL is still discarded and reported as CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancelled loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						// Loaded the playlist ok
						if (playlist != null) {
							// Notify the GUI
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Couldn't load the playlist
						Intent broadcastIntent = new Intent();
						// STATUS carries the reason left by loadPlaylist, such as STALE, NOT_FOUND
						// or ERROR_LOADING, or LOADING when the file job failed without an
						// exception.
						broadcastIntent.setAction("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the already loaded playlist
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String oldPlaylistId = oldPlaylist.id;
					// Each id names a string-array resource read below; a missing extra defaults
					// to 0.
					final int filesResId = currentIntent.getIntExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = currentIntent.getIntExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = currentIntent.getIntExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = currentIntent.getIntExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = currentIntent.getStringExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME");
					// An empty name forces false; a null name keeps the flag, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false : currentIntent.getBooleanExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL can stop it; the new playlist keeps
							// the old id and name.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackType = resources.getStringArray(trackTypesResId);
								// Copy some fields from the old playlist
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.imageUrl = oldPlaylist.imageUrl;
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.link = oldPlaylist.link;
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackType).build();
							}
						}
					}
					// Cancellation outranks a built playlist, as it does for LOAD.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before the GUI broadcast and
						// before any save.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// Notify the GUI
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Ignore the SAVE_AFTER... property if there's no filename
						if (saveAfterExpanding) {
							// The save runs after EXPANDED and its broadcast, so the final status
							// becomes SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			} else if ("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager.action.SAVE".equals(action)) {
				// Save the current playlist to the given file
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing name ends in ERROR_SAVING.
				String fileName = currentIntent.getStringExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent joins the worker queue, so a CANCEL can reach a
	 * job that onHandleIntent is still running.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
        	if ("net.mivorio.dev628627.app944299.Audio504270.PlaylistManager.action.CANCEL".equals(action)) {
        		cancelled = true;
        		if (playlistFile != null) {
                	// Cancel reading or writing the playlist file
               		playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
               	}
        		if (playlistExpander != null) {
        			// Cancel expanding the playlist
        			playlistExpander.cancel();
        		}
        		// Should cause onDestroy() to be called automatically
        		stopSelf();
        	}
        } 
        
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
