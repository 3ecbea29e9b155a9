/*
 * An IntentService that loads, expands and saves a playlist one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. LOAD reads a file through a PlaylistFile and checks its age. EXPAND builds a larger
 * playlist from the current one plus four string-array resources, and may then save it. SAVE
 * writes the current playlist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll progress through the static helpers. CANCEL
 * intents are caught in onStartCommand, which sets a flag and stops whichever loader or expander
 * is active.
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

public class Audio504224_PlaylistManager extends IntentService {
  /**
   * Static, so it is shared by every instance in the process; it is replaced after a successful
   * load or expansion and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile like the expander below: the worker thread assigns these while onStartCommand and
   * onDestroy read them on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL intent in onStartCommand; the worker checks it after loading and before
   * expanding.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;

  public Audio504224_PlaylistManager() {
    super("Audio504224_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted;
   * without this extra, onHandleIntent falls back to one day (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio504224_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Matches the start of the action and broadcast strings below, but not the extra keys, which
   * lack the Audio504224 segment.
   */
  public static String getActionPrefix() {
    return "net.mivorio.dev628627.app944299.Audio504224.PlaylistManager.";
  }

  /**
   * Returns null on a loader cancel or failure (status left at LOADING), on a stale file (STALE),
   * on a missing file (NOT_FOUND) or on an IOException (ERROR_LOADING).
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistFile();
    if (playlistLoader != null) {
      try {
        // Taken before the load, so time spent reading the file does not count toward its age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
          // didn't load or cancelled
          return playlist;
        }
        // handle the case where max age isn't specified or date isn't valid (-1 or 0)
        long age = now - playlistLoader.timestamp;
        // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age 90000000
        // exceeds maxAge and the file is STALE; a timestamp in the future gives a negative age and
        // is stale too.
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        // create playlist, set as current and notify others
        playlist = playlistLoader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        // Log the exception
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the persisted status, so callers need no service instance. valueOf would throw for an
   * unknown name, but setStatus only ever stores enum names.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences p = context.getSharedPreferences("net.mivorio.dev628627.app944299.Audio504224.PlaylistManager", Context.MODE_PRIVATE);
    if (p != null && p.contains(STATUS)) {
      status = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Sends the status field as it stands, so each caller sets the error status first.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ACTION_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      localIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(localIntent);
  }

  public static final String EXTRA_STATUS = "net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev628627.app944299.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String ACTION_LOAD = "net.mivorio.dev628627.app944299.Audio504224.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "net.mivorio.dev628627.app944299.Audio504224.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "net.mivorio.dev628627.app944299.Audio504224.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "net.mivorio.dev628627.app944299.Audio504224.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_ACTION_ERROR = "net.mivorio.dev628627.app944299.Audio504224.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "net.mivorio.dev628627.app944299.Audio504224.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev628627.app944299.Audio504224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev628627.app944299.Audio504224.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "net.mivorio.dev628627.app944299.Audio504224.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String EXTRA_FILENAME = "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.PLAYLIST_ID";
  static final String STATUS = "STATUS";

  /**
   * A null playlist or a null or empty filename, like an IOException, ends in ERROR_SAVING and an
   * error broadcast. Replacing playlistLoader means a later cancel or onDestroy sees this writer;
   * onDestroy leaves it alone while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistFile(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent localIntent = new Intent();
        localIntent.setAction(Audio504224_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
        // Returning here skips the error path below, which is reached only after a rejected
        // argument or an IOException.
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so getStoredStatus on another thread sees the new value as soon
   * as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    // keep current status member, for use while cancelling
    this.status = status;
    SharedPreferences p = getSharedPreferences("net.mivorio.dev628627.app944299.Audio504224.PlaylistManager", Context.MODE_PRIVATE);
    if (p != null) {
      SharedPreferences.Editor e = p.edit();
      if (e != null) {
        e.putString(STATUS, status.name());
        e.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the field, so they work from any context
   * without a reference to the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context) {
    // keep loading flag set through expanding state as well
    PlaylistStatus status = getStoredStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    // keep saving flag set through expanding state as well
    PlaylistStatus status = getStoredStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left running when the service is destroyed, while a running or pending
    // expansion is always cancelled.
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
      playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before any check, so isLoading reports true for the whole load, including a request
        // that then fails for an empty filename.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // The result counts only if no CANCEL arrived and neither worker reports a cancel;
          // otherwise CANCELLED_LOADING replaces whatever status the load set, FRESH included.
          if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio504224_PlaylistManager.setCurrentPlaylist(playlist);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(localIntent);
              }
              return;
            }
            // The playlist is null without a cancel, so the broadcast carries the status
            // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a loader
            // failure.
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(localIntent);
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // A local copy of the static reference, so a setCurrentPlaylist call during expansion
        // cannot change the playlist used below.
        Playlist currentPlaylist = Audio504224_PlaylistManager.currentPlaylist;
        if (currentPlaylist != null) {
          String playlistId = currentPlaylist.id;
          Playlist expandedPlaylist = null;
          // Each of the four ids must name a string-array resource; the 0 default names none, and
          // getStringArray throws Resources.NotFoundException for an unknown id.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename is null, which passes the empty-string test, so the save is still
          // attempted and ends in ERROR_SAVING.
          boolean createAndSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            Resources r = getResources();
            if (r != null) {
              playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
              if (playlistExpander != null) {
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);
                playlistExpander.author = currentPlaylist.author;
                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                playlistExpander.description = currentPlaylist.description;
                playlistExpander.link = currentPlaylist.link;
                // The expander starts from the current playlist's id and name, copies its author,
                // image, description and link, then adds the tracks from the four arrays.
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Checked after building, so a cancel during expansion wins even when a playlist was
          // built.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            // user has cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // Order: EXPANDED is stored, AudioService is told, the playlist becomes current and is
            // broadcast, then an optional save overwrites the status with SAVING and then SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent localIntent = new Intent();
              localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Audio504224_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
              localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(localIntent);
            }

            if (createAndSave) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No current playlist to expand, so the error broadcast carries neither filename nor
          // playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves the static current playlist; if none is set, savePlaylist turns SAVING into
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        // save current playlist
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before the worker queue handles it, so a
   * cancel reaches a worker that is busy with earlier intents. The CANCEL intent is still passed
   * on and queued, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (Audio504224_PlaylistManager.ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf(); // use this IntentService instance, not calling context
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
