/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoading can read progress from any context without a service instance. A loaded or expanded
 * playlist is kept in a static field that later expand and save requests work from. Cancel
 * requests are caught in onStartCommand on the main thread, which sets a flag and stops the active
 * loader or expander, while the worker checks those signals after loading or expanding.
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

public class Audio504276_PlaylistManager extends IntentService
{
    /**
     * Shared prefix for the action and broadcast names, so they cannot clash with other apps'
     * intents.
     */
    private static final String ACTION_PREFIX =
        "net.mivorio.dev628627.app944299.Audio504276.PlaylistManager.";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * These four extras carry resource ids of string arrays used by an expand request; each reads
     * as 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev628627.app944299.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "net.mivorio.dev628627.app944299.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS =
        "net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS =
        "net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_PLAYLIST_ID =
        "net.mivorio.dev628627.app944299.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Default maximum playlist age for a load intent that has no EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final long ONE_DAY_IN_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * SharedPreferences file and key that persist the status, so the static getStatus can read it
     * without a service instance.
     */
    private static final String STATUS_PREF_NAME =
        "net.mivorio.dev628627.app944299.Audio504276.PlaylistManager";

    private static final String STATUS_PREF_PROPERTY = "STATUS";

    // Sends broadcasts to any registered receivers.
    private LocalBroadcastManager broadcastManager;

    // This boolean indicates that a client has cancelled the current load/expand operation
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy read them on the main thread to cancel work
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives one service instance; a later expand or save works from whatever the
     * last load, expand or setCurrentPlaylist stored here.
     */
    private static Playlist currentPlaylist;

    public Audio504276_PlaylistManager()
    {
        super("Audio504276_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent =
            new Intent(Audio504276_PlaylistManager.ACTION_LOAD, null, context,
                Audio504276_PlaylistManager.class);
        intent.putExtra(Audio504276_PlaylistManager.EXTRA_FILENAME,
            filename);
        // A maximum age of 0 turns the staleness check in loadPlaylist off, so this intent accepts
        // a saved playlist of any age.
        intent.putExtra(Audio504276_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale or hits an IO error; each case
     * except cancel or failure also records its own status, which the caller copies into the
     * not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();

        if(playlistLoader != null)
        {
            try
            {
                // The time is taken before load, so the age covers the file's timestamp up to the
                // start of this request.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(playlistLoader.isCancelled() || playlistLoader.isFailed())
                {
                    return null; // loading was stopped or failed
                }

                long age = currentTime - playlistLoader.timestamp;
                // Only a positive maxAgeMillisecs turns the check on. Example: maximum 86400000
                // (one day) and a file stamped two days earlier give age 172800000, which is too
                // large, so the status becomes STALE and null is returned. A negative age, from a
                // timestamp after the current time, is treated as stale as well.
                if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH); // signal freshly loaded

                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException ex)
            {
                // A missing file is kept apart from other IO errors, so receivers can tell
                // NOT_FOUND from ERROR_LOADING by the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call by any instance; UNKNOWN
     * when nothing has been stored yet. valueOf throws IllegalArgumentException if the stored
     * string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains(STATUS_PREF_PROPERTY))
            {
                status =
                    PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_PROPERTY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Puts the current status name into the broadcast, so callers must set the failure status
     * first; the filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to
     * ERROR_SAVING; so does an IOException from save. Only a successful save returns early, after
     * broadcasting the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if((playlist != null)
            && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistFile(playlist);
            if(playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);

                    return;
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        // Shared error handling
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Error broadcast with the filename, which may be null or empty here.
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so a getStatus
     * call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Update the status preference
        SharedPreferences.Editor editor = null;

        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if(prefs != null)
        {
            editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(STATUS_PREF_PROPERTY, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts as loading, and isSaving below counts it as saving too, since an expand
        // may end in a save.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts from this service go only to receivers in the same app through this local
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Don't cancel loading if it's just a save operation
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
            {
                playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }
        if(playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            // The expander is cancelled whatever the status is.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is one day; createLoadIntent passes 0 to turn
                // the check off.
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation is checked before the result is used, so a cancelled load
                    // reports CANCELLED_LOADING through the error broadcast even if a playlist
                    // came back.
                    if(cancelled || 
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the current one before receivers hear of it,
                        // so a receiver that calls getCurrentPlaylist gets it.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else
                    {
                        // Shared error handling
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING when the loader reported cancelled or failed without a
                        // status change.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    // A null or empty filename fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds a new playlist from the current one; with no current playlist
                // the result stays null and ERROR_EXPANDING is broadcast with a null playlist id.
                Playlist parentPlaylist = currentPlaylist;
                Playlist playlist = null;
                String parentPlaylistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                if(parentPlaylist != null)
                {
                    parentPlaylistId = parentPlaylist.id;

                    // Check for resource arguments
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so saveAfterExpanding can be true
                    // with no filename; savePlaylist then records ERROR_SAVING.
                    if(!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checks the cancel flag before any resource arrays are read, so a cancel that
                    // arrived earlier stops the expand before it starts.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                        return;
                    }
                    else
                    {
                        if(parentPlaylist != null)
                        {
                            Resources resources = getResources();
                            if(resources != null)
                            {
                                playlistExpander =
                                    new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);

                                if(playlistExpander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Expand the playlist and return the result
                                    playlistExpander.imageUrl = parentPlaylist.imageUrl;
                                    playlistExpander.description = parentPlaylist.description;
                                    playlistExpander.author = parentPlaylist.author;
                                    playlistExpander.link = parentPlaylist.link;
                                    playlist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                                }
                            }
                        }
                    }

                    // A cancel received while addTracks or build was running is reported as
                    // CANCELLED_EXPANDING and the built playlist is dropped.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                        return;
                    }
                }

                if(playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, and
                        // before any save, which then writes this playlist.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if(saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current at the time this intent is handled.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Just return
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, while onHandleIntent may still be
     * busy, so a cancel can reach the running loader or expander at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                // Nothing shown resets this flag, so it stays true for the rest of this service
                // instance.
                cancelled = true;
                if(playlistLoader != null)
                {
                    playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // Cancel intents are still passed on and queued; onHandleIntent ignores them when they
        // come up.
        return super.onStartCommand(intent, flags, startId);
    }
}
