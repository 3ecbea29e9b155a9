/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a
 * volatile field and also written to private SharedPreferences, so the static query methods can
 * read it from any ContextWrapper. The latest playlist lives in a static field: a successful load
 * or expand replaces it, and expand and save read from it. Cancel intents are caught in
 * onStartCommand on the main thread and flag the current loader or expander; onHandleIntent checks
 * those flags after a job and reports cancellation instead of a result.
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

public class Audio504225_PlaylistManager extends IntentService {

    /**
     * ACTION_LOAD is the same string that createLoadIntent builds from getActionPrefix() plus
     * "action.LOAD", so intents from that builder match it in onHandleIntent.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev628627.app944299.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.action.CANCEL";
    /**
     * The status is stored under PREF_STATUS as the enum constant's name, and getStatus reads it
     * back with valueOf.
     */
    private static final String PREFS_NAME = "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Every result broadcast uses an action under this prefix, carries CATEGORY_DEFAULT and goes
     * only through the local broadcast manager.
     */
    private static final String ACTION_BROADCAST_PREFIX = "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * These two extras are package-visible so that receivers of the result broadcasts can read the
     * playlist id and status name.
     */
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; it mirrors the last value written by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Expander and loader point at the job in progress so that the main thread can cancel it; each
     * new job replaces them and nothing here sets them back to null.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent; the load and expand branches check it and report a cancelled status
     * instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives any one service instance and other code can read or replace
     * it through getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    public Audio504225_PlaylistManager() {
        super("Audio504225_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the playlist from the given
     * file. The max age is 0, so the file is never treated as stale.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio504225_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.";
    }

    /**
     * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
     * unreadable; the last three set STALE, NOT_FOUND or ERROR_LOADING, while cancel and failure
     * leave the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    return null;
                }
                if (loader.isFailed()) {
                    return null;
                }
                // check age of file
                long age = now - loader.timestamp;
                // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds the limit and the file is STALE; a timestamp in the future gives a
                // negative age, also STALE; a max age of 0 or less skips the check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // older than max
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before the caller sets lastPlaylist and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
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
     * Gives UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusStr = prefs.getString(PREF_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * commit writes synchronously, so the value is on disk before the job moves on and the static
     * status helpers read it at once; this normally runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which failure happened; filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent signalIntent = new Intent();
        signalIntent.setAction(ACTION_BROADCAST_ERROR);
        signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        signalIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            signalIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            signalIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(signalIntent);
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
     * broadcast, and so does an IOException from save; only a successful save returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced with one wrapping the playlist to save, so onDestroy sees it
            // while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent signalIntent = new Intent();
                signalIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                signalIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(signalIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work without a
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is set here, before any intent is handled, and every broadcast
        // method relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy, while a pending or running load is told
        // to cancel; a pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.cancelMode =
                            Playlist.PlaylistFile.CancelMode.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because IntentService queues intents and
            // hands them to onHandleIntent one by one, so a queued cancel would only run after the
            // current job ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode =
                            Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever is still pending
                // or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent the Intent supplied to startService(Intent), as given. This
     *               may be null if the service is being restarted after its process
     *               has gone away, and it had previously returned anything except
     *               {@link #START_STICKY_COMPATIBILITY}.
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isLoadingOrExpanding and isExpanding return
                // true for the whole job.
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy of the static playlist, so a setLastPlaylist call from
                // elsewhere does not swap the source mid-job.
                Playlist unexpandedPlaylist = lastPlaylist;

                if (unexpandedPlaylist != null) {

                    String originalId = unexpandedPlaylist.id;

                    // Each resource id is 0 when its extra is absent.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // Saving also requires the flag; savePlaylist itself still rejects a null or
                    // empty filename.
                    final boolean saveAfterExpand = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel received before expansion starts ends the job here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id,
                                    unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] resFiles = resources.getStringArray(filesResId);
                                String[] resTitles = resources.getStringArray(titlesResId);
                                String[] resDescriptions = resources.getStringArray(descriptionsResId);
                                String[] resTrackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the playlist's details so the expanded playlist keeps them
                                // until its feeds give new ones.
                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.description = unexpandedPlaylist.description;
                                expander.link = unexpandedPlaylist.link;

                                playlist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (playlist != null) {
                        // Order: status EXPANDED, AudioService notified, lastPlaylist replaced and
                        // broadcast, then the optional save, which moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent signalIntent = new Intent();
                            signalIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            signalIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(signalIntent);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // No playlist was built and nothing cancelled the expansion, so the
                        // original id goes out with ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    // There was no playlist to expand, so the error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // createLoadIntent always sends 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel source, from the service flag, the loader or the expander, wins
                    // over a loaded playlist.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander!= null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent signalIntent = new Intent();
                        signalIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is replaced only on a successful load.
                        lastPlaylist = playlist;
                        signalIntent.putExtra(EXTRA_FILENAME, filename);
                        signalIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(signalIntent);
                    } else {
                        // The status sent here is the one loadPlaylist left, such as STALE or
                        // NOT_FOUND.
                        Intent signalIntent = new Intent();
                        signalIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        signalIntent.putExtra(EXTRA_STATUS, status.name());
                        signalIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(signalIntent);
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static lastPlaylist, not a playlist from the intent; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
