/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each picked by an action string built from getActionPrefix. Every request moves a PlaylistStatus
 * through setStatus, which keeps it in a field and commits it to shared preferences, so the static
 * readStatus, isLoading, isExpanding and isSaving can read it from any ContextWrapper. Outcomes go
 * out as local broadcasts, and AudioService is told of loaded and expanded playlists. The static
 * currentPlaylist is what EXPAND and SAVE work on; a successful LOAD or EXPAND replaces it.
 * Cancellation arrives through onStartCommand on the main thread and reaches the worker through
 * volatile fields.
 */
package net.mivorio.dev628627.app944299;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev628627.app944299.Playlist.PlaylistExpander;
import net.mivorio.dev628627.app944299.Playlist.PlaylistFile;
import net.mivorio.dev628627.app944299.Playlist.PlaylistFile.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504291_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; holds the most recent load or save task.
	 */
	private volatile PlaylistFile playlistFileTask;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL request and not reset anywhere here, so for the rest of this instance's
	 * life every LOAD reports CANCELLED_LOADING and every EXPAND reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set on this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance and by setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist=null;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the staleness check; without that
	 * extra, onHandleIntent defaults to 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD", null, context,
				Audio504291_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Every action and broadcast name appends to this prefix, and with its trailing dot removed it
	 * is also the shared preferences file name.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.";
	}

	/**
	 * Returns the playlist only when the task finished without cancel or failure and the file is
	 * fresh enough; otherwise returns null, with status left as STALE, NOT_FOUND or ERROR_LOADING,
	 * or unchanged when the task reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFileTask = new PlaylistFile();

		if (playlistFileTask != null) {
			try {
				// Captured before load, so the time spent loading is not counted in the age.
				final long now = System.currentTimeMillis();
				playlistFileTask.load(this, filename);

				if (!playlistFileTask.isCancelled() && !playlistFileTask.isFailed()) {
					final long age = now - playlistFileTask.timestamp;

					// Example: max age 86400000 and a timestamp 172800000 ms before now gives age
					// 172800000, over the limit, so STALE; a timestamp after now gives a negative
					// age, also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	/**
	 * Sends the current status field, so callers set the status first; filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing; otherwise SAVING, then SAVED with PLAYLIST_SAVED, or ERROR_SAVING with an
	 * error broadcast on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFileTask = new PlaylistFile(playlist);

			if (playlistFileTask == null) {
				return;
			}

			try {
				playlistFileTask.save(this, filename);
				setStatus( PlaylistStatus.SAVED );
	
				final Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio504291_PlaylistManager() {
		super( "Audio504291_PlaylistManager" );
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the status is already stored when the next step runs and
		// readStatus elsewhere sees it at once.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate() {
    	super.onCreate();
    	// Every broadcast goes through this manager, so it must exist before any intent is
    	// handled; delivery stays within this app's process.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load task is flagged to
		// cancel.
		if (status != PlaylistStatus.SAVING &&
			   (playlistFileTask != null && (playlistFileTask.isPending() || playlistFileTask.isRunning()))) {
			playlistFileTask.cancelMode = CancelMode.CANCEL;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Requests arrive here one at a time on the worker thread, in the order they were
			// started.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked before the result, so a playlist loaded just before a
				// cancel is neither stored nor broadcast here, although loadPlaylist has already
				// passed it to AudioService.
				if (cancelled || (playlistFileTask != null && playlistFileTask.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						resultIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", filename);
						resultIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					final Intent resultIntent = new Intent();
					resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries what loadPlaylist left, such as STALE or NOT_FOUND, or LOADING when
					// the task reported failure without throwing.
					resultIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS", status.name());
					resultIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(resultIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Snapshot of the static field, so the whole expansion works on one playlist even
				// if setCurrentPlaylist runs meanwhile.
				final Playlist currentPlaylist = Audio504291_PlaylistManager.currentPlaylist;
				// A missing resource id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveToFileName = intent.getStringExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so with the flag set savePlaylist
				// still runs and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(saveToFileName)) && intent.getBooleanExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					String[] files = null, titles = null, descriptions = null;
					String[] trackTypes = null;
					final Resources res = getResources();
					if (res != null) {
						// The expander starts from the current playlist's id and name, copies its
						// other metadata, then builds a new playlist from the four resource
						// arrays.
						playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					
						if (playlistExpander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							playlistExpander.description = currentPlaylist.description;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.link = currentPlaylist.link;

							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before the null test, so a cancel during the build reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}

				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded( newPlaylist );

					if (newPlaylist != null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio504291_PlaylistManager.currentPlaylist = newPlaylist;
						resultIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

						broadcastManager.sendBroadcast(resultIntent);
					}

					// Save expanded playlist
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast and leaves status SAVED or
						// ERROR_SAVING.
						savePlaylist(newPlaylist, saveToFileName);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets the status again, to SAVING or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
		// after another and would only see it after the current work ended.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistFileTask != null) {
				playlistFileTask.cancelMode = CancelMode.CANCEL;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}
		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
