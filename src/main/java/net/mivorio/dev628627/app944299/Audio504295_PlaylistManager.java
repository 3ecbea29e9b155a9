/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. A LOAD reads a file and checks its age. An EXPAND
 * rebuilds the shared current playlist from string-array resources, and a SAVE writes that
 * playlist back to a file; an expand can chain into a save. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so static helpers can query progress from any
 * context without reaching the service instance. A CANCEL request is caught in onStartCommand on
 * the main thread, which flags and cancels whatever job the worker thread is running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio504295_PlaylistManager extends IntentService {
    /**
     * Shared root for the action names, the broadcast names and the preferences file name, so
     * changing it renames all of them together.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.";
    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";

    /**
     * Extra keys use a different root from ACTION_PREFIX, without the Audio504295 segment, so
     * senders and receivers must use these exact constants rather than building keys from the
     * prefix.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID  = "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID  = "net.mivorio.dev628627.app944299.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "net.mivorio.dev628627.app944299.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "net.mivorio.dev628627.app944299.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev628627.app944299.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS";

    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file name ends in
     * "PlaylistManager" rather than "PlaylistManager.".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String STATUS_PREF = "STATUS";

    private static final String EXPAND_ACTION =
            ACTION_PREFIX + "action.EXPAND";

    private static final String SAVE_ACTION =
            ACTION_PREFIX + "action.SAVE";

    private static final String CANCEL_ACTION =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String ERROR_BROADCAST =
            BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Static so it outlives a single service instance and is visible to package code through
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE act on whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel a running job.
     */
    private volatile Playlist.PlaylistFile store;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status passed to setStatus; the broadcasts read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL request and never reset in this instance; the worker thread checks it after
     * a load and before an expansion.
     */
    private volatile boolean cancelled;

    public Audio504295_PlaylistManager() {
        super("Audio504295_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; an
     * intent built without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent buildLoadIntent(Context c, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, c,
                Audio504295_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Returns the playlist, or null on cancellation, failure, staleness, a missing file or an I/O
     * error; only the last three set a status here. The reference time is taken before the load
     * starts, so the time spent loading doesn't count toward the file's age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        store = new Playlist.PlaylistFile();
        if (store != null) {
            try {
                long created = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.isFailed()) {
                    // cancelled or interrupted
                    return null;
                }
                // Example: with maxAge 86400000 and a file stamped 90000000 ms before created, age
                // is 90000000 and exceeds maxAge, so the result is STALE. A negative age, where
                // the timestamp is later than created, also counts as stale.
                long age = created - store.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist p = store.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
                return p;

            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    /**
     * Reads the status that setStatus persisted, so callers without the service instance can see
     * its progress; the result is UNKNOWN when nothing is stored. The stored text must be a
     * PlaylistStatus constant name, because valueOf throws IllegalArgumentException for anything
     * else.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREF)) {
            s = PlaylistStatus.valueOf(settings.getString(STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Sends the name of the current status, so callers must set the failure status before calling;
     * filename and playlistId are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio504295_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching
     * storage. On success it sends PLAYLIST_SAVED with the filename; an IOException falls through
     * to the same ERROR_SAVING broadcast as bad input.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistFile(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
            return;

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Updates the field and writes the name to preferences with commit, which writes
     * synchronously, so readStatus in another component sees the new value before the next step
     * runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if(settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These helpers compare only the persisted status, not any live state of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because it needs the service context. All broadcasts in this class go
        // through it, so only receivers registered with LocalBroadcastManager in the same process
        // get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any load or expansion that is still running.
        if (status != PlaylistStatus.SAVING && store != null
                && (store.isPending() || store.isRunning())) {
            // A save in progress is excluded by the status check so the file write can finish;
            // only a pending or running load is told to cancel.
            store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch sets an in-progress status
     * first, then ends with a success broadcast or with a failure status sent by broadcastError or
     * PLAYLIST_NOT_LOADED.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename fails before any file work; when the filename is
                // null, broadcastError leaves out the filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, because a stopped load yields null just as a
                // failure does; this check reports it as CANCELLED_LOADING instead of
                // PLAYLIST_NOT_LOADED.
                if (cancelled || (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (p != null) { // Playlist loaded, is not stale
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(PLAYLIST_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    doneIntent.putExtra(EXTRA_FILENAME, filename);
                    doneIntent.putExtra(EXTRA_PLAYLIST_ID,
                            currentPlaylist.id);
                    broadcaster.sendBroadcast(doneIntent);
                } else { // Playlist not loaded
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(PLAYLIST_NOT_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why the load failed; after a failed
                    // store it is still LOADING.
                    doneIntent.putExtra(EXTRA_STATUS, status.name());
                    doneIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(doneIntent);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                // EXPAND needs a current playlist from an earlier LOAD or a setCurrentPlaylist
                // call; without one it fails with ERROR_EXPANDING and no extras.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each resource id defaults to 0 when its extra is missing, and getStringArray
                // throws Resources.NotFoundException for an id that names no array, so senders
                // must supply all four ids.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing filename with the flag set still gives
                // true, and savePlaylist then reports ERROR_SAVING.
                final boolean saveFlag = (!"".equals(filename) && intent.
                        getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist p = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // Expand the playlist
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                            String[] trackTypes = resources.getStringArray(
                                    trackTypeResId);
                            // The expander starts from the current playlist's id and name and
                            // copies the rest of its metadata, so only the tracks come from the
                            // resources.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            p = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // Checked after build because a cancel from onStartCommand can arrive while the
                // tracks are being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Playlist expanded
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(p);
                if (p != null) { // Broadcast current playlist filled in
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(PLAYLIST_EXPANDED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast, so
                    // receivers that call getCurrentPlaylist see the filled-in tracks.
                    currentPlaylist = p;
                    doneIntent.putExtra(EXTRA_PLAYLIST_ID,
                            currentPlaylist.id);
                    broadcaster.sendBroadcast(doneIntent);
                }
                // The save runs after the EXPANDED broadcast, so that broadcast can arrive before
                // the file is written; savePlaylist then moves the status through SAVING to SAVED
                // or ERROR_SAVING.
                if (saveFlag) {
                    savePlaylist(p, filename);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // The status is set here and again inside savePlaylist, which saves whatever the
                // current playlist is at this moment.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a task already busy
     * in onHandleIntent instead of waiting behind it. stopSelf then stops the service, and
     * onDestroy repeats its own cancel checks; the CANCEL intent still goes to super and reaches
     * the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (store != null)
                store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
