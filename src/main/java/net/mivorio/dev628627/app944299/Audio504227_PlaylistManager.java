/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records its progress in a
 * PlaylistStatus that setStatus both keeps in a field and commits to SharedPreferences, so other
 * components can query it through the static helpers without a service instance. The static
 * current playlist links the steps: a load or expand replaces it, an expand builds from it, and a
 * save writes it out. Cancel intents are handled in onStartCommand on the main thread, which flags
 * the service, cancels the running loader or expander and stops the service.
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

public class Audio504227_PlaylistManager extends IntentService
{
   /**
    * Volatile because the worker thread writes it in onHandleIntent while onDestroy and
    * broadcastError read it; setStatus mirrors every change into the preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Static, so it outlives a single service instance; it stays null until a load or expand
    * succeeds, and both expand and save read it.
    */
   private static Playlist currentPlaylist;

   private static final String ACTION_LOAD =
      "net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.action.LOAD";

   private static final String ACTION_SAVE =
      "net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.action.SAVE";

   private static final String ACTION_EXPAND =
      "net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.action.EXPAND";

   private static final String ACTION_CANCEL =
      "net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.action.CANCEL";

   private static final String PREFS_FILENAME =
      "net.mivorio.dev628627.app944299.Audio504227.PlaylistManager";

   private static final String PREFS_KEY_NAME = "STATUS";

   private static final String EXTRA_STATUS =
      "net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS";

   private static final String EXTRA_FILENAME =
      "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME";

   private static final String EXTRA_PLAYLIST_ID =
     "net.mivorio.dev628627.app944299.PlaylistManager.extra.PLAYLIST_ID";

   private static final String EXTRA_FILES_RES_ID =
      "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILES_RES_ID";

   private static final String EXTRA_TITLES_RES_ID =
      "net.mivorio.dev628627.app944299.PlaylistManager.extra.TITLES_RES_ID";

   private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "net.mivorio.dev628627.app944299.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   private static final String EXTRA_TRACK_TYPES_RES_ID =
      "net.mivorio.dev628627.app944299.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "net.mivorio.dev628627.app944299.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   private static final String EXTRA_MAX_AGE_MILLISECS =
      "net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS";

   public static final String BROADCAST_PLAYLIST_LOADED =
      "net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.PLAYLIST_LOADED";

   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   public static final String BROADCAST_PLAYLIST_EXPANDED =
      "net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   public static final String BROADCAST_PLAYLIST_SAVED =
          "net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.PLAYLIST_SAVED";

   public static final String BROADCAST_ERROR =
      "net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.ERROR";

   /**
    * Set in onCreate, which runs before any intent is handled, so every broadcast call below can
    * rely on it.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Volatile because the worker thread assigns it during an expand while onStartCommand and
    * onDestroy read it on the main thread to cancel it.
    */
   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * Set only in onStartCommand, and nothing in this class clears it, so it stays true for the
    * rest of this instance's life.
    */
   private volatile boolean cancelled;

   /**
    * Holds either the reader created by loadPlaylist or the writer created by savePlaylist,
    * whichever ran last, so that cancel requests can reach it.
    */
   private volatile Playlist.PlaylistFile playlistLoader;


   public Audio504227_PlaylistManager()
   {
      super("Audio504227_PlaylistManager");
   }

   /**
    * Every ACTION_ and BROADCAST_ string begins with this prefix, and PREFS_FILENAME is the same
    * text without the trailing dot; the EXTRA_ keys do not begin with it.
    */
   public static String getActionPrefix()
   {
      return "net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.";
   }

   /**
    * Returns a playlist only if the file loads without being cancelled or failing and is young
    * enough, and in that case sets FRESH. Otherwise it returns null and leaves STALE, NOT_FOUND or
    * ERROR_LOADING, or leaves the caller's LOADING untouched when the loader reports cancelled or
    * failed without throwing.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist retv = null;
      playlistLoader = new Playlist.PlaylistFile();

      if (playlistLoader != null) {
         try {
            // The clock is read before the load, so the age is measured from the start of the
            // request and does not include the time spent reading the file.
            long nowTime = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

               long ageMillisecs = nowTime - playlistLoader.timestamp;

               // A limit of zero or less turns the age check off. With a limit of 86400000 and a
               // timestamp 1000 ms older than nowTime, the age is 1000 and the playlist is fresh.
               // A timestamp later than nowTime gives a negative age, which counts as stale
               // whenever a limit applies.
               if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                  retv = playlistLoader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told about the new playlist before onHandleIntent stores it
                  // and broadcasts PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(retv);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }

            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return retv;
   }

   /**
    * The max age of 0 turns the age check off, so a file of any age loads; the one-day default in
    * onHandleIntent applies only when this extra is absent.
    */
   static Intent getLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio504227_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   /**
    * Reads the persisted status, so the answer reflects the last setStatus call from any instance
    * of the service.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStoredStatus(context);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return getStoredStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStoredStatus(context);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Gives UNKNOWN when nothing has been stored yet. A stored string that names no PlaylistStatus
    * constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStoredStatus(ContextWrapper context)
   {
      PlaylistStatus retv = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREFS_KEY_NAME)) {
         retv = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_NAME, PlaylistStatus.UNKNOWN.name()));
      }
      return retv;
   }

   /**
    * commit() writes synchronously, so a getStoredStatus call made after this returns already sees
    * the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREFS_KEY_NAME, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Carries the current status name so receivers can tell which stage failed or was cancelled;
    * the filename and id are added only when they are non-null.
    */
   private void broadcastError(String filename, String id)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (id != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, id);
      }
      broadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A running or pending load is cancelled, but not while the status is SAVING, so a save that
      // is in progress can finish writing. A running expansion is cancelled in every case.
      if (status != PlaylistStatus.SAVING &&
         playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
         playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
      }

      if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null) {
         // Intents arrive here one at a time, in the order they were queued, on the IntentService
         // worker thread.
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Persisting LOADING first makes isLoadingOrExpanding return true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is one day. It applies only when the extra is missing.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

               // A cancel that arrived during the load overrides whatever status loadPlaylist set,
               // and the current playlist is left as it was.
               if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
               }

               if (playlist != null) {
                  // Intent to be sent.
                  Intent intent2 = new Intent();
                  intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                  intent2.addCategory(Intent.CATEGORY_DEFAULT);

                  // The current playlist is replaced before the broadcast, so a receiver that
                  // calls getCurrentPlaylist gets the new one.
                  setCurrentPlaylist(playlist);

                  intent2.putExtra(EXTRA_FILENAME, filename);
                  intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(intent2);
               } else {
                  Intent intent2 = new Intent();
                  intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  intent2.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status here is STALE, NOT_FOUND or ERROR_LOADING, as left by
                  // loadPlaylist.
                  intent2.putExtra(EXTRA_STATUS, status.name());
                  intent2.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(intent2);
               }
            } else {
               // A null or empty filename is reported as a load error without touching the file
               // system.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            // The expand builds on the current playlist; if there is none, the request ends in the
            // else branch below with ERROR_EXPANDING and no id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist orig = getCurrentPlaylist();

            if (orig != null) {
               final String playlistId = orig.id;

               // A missing extra gives 0, so callers must supply all four string-array resource
               // ids for getStringArray to find them.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes the empty-string test, so save can still be true;
               // savePlaylist then rejects the null name and reports ERROR_SAVING.
               final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

              // Catches a cancel that arrived before the expansion started, so no resources are
              // read.
              if (cancelled) {
                 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                 broadcastError(null, orig.id);
                 return;
              } else if (orig != null) {
                 Resources resources = getResources();
                 if (resources != null) {

                    playlistExpander = new Playlist.PlaylistExpander(orig.id, orig.name);

                    if (playlistExpander != null) {
                       final String[] filesRes = resources.getStringArray(filesResId);
                       final String[] titlesRes = resources.getStringArray(titlesResId);
                       final String[] descriptionsRes = resources.getStringArray(descriptionsResId);
                       final String[] trackTypes = resources.getStringArray(trackTypesResId);

                       // Copies the details of the original playlist so the expanded one keeps
                       // them until its feeds give new ones.
                       playlistExpander.author = orig.author;
                       // These values are copied onto the expander before addTracks and build run.
                       playlistExpander.imageUrl = orig.imageUrl;
                       playlistExpander.description = orig.description;
                       playlistExpander.link = orig.link;

                       // The four arrays are read here on the worker thread and handed to the
                       // expander in a single addTracks call.
                       playlist = playlistExpander.addTracks(filesRes, titlesRes, descriptionsRes, trackTypes).build();
                    }
                  }

              }

              // This is checked before the result, so an expansion cancelled mid-build reports
              // CANCELLED_EXPANDING even if build returned a playlist.
              if (playlistExpander != null && playlistExpander.isCancelled()) {
                 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                 broadcastError(null, playlistId);
                 return;
              }

              if (playlist != null) {
                 // The order is: status EXPANDED, AudioService notified, current playlist
                 // replaced, PLAYLIST_EXPANDED broadcast, then the optional save, which moves the
                 // status on to SAVING and then SAVED or ERROR_SAVING and sends its own broadcast.
                 setStatus(PlaylistStatus.EXPANDED);

                 AudioService.onPlaylistExpanded(playlist);

                 if (playlist != null) {
                    // Intent to be sent.
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent2);
                 }

                 if (save) {
                    savePlaylist(playlist, filename);
                 }
              } else {
                 setStatus(PlaylistStatus.ERROR_EXPANDING);
                 broadcastError(null, playlistId);
              }
           } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, null);
           }
         } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; with no current playlist or no filename,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Success sets SAVED and broadcasts PLAYLIST_SAVED. Every other path (null playlist, null or
    * empty filename, IOException) falls through to ERROR_SAVING and an error broadcast. The SAVING
    * status keeps onDestroy from cancelling the writer.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         playlistLoader = new Playlist.PlaylistFile(playlist);
         if (playlistLoader == null) {
            return;
         }
         try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Intent to be sent.
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_PLAYLIST_SAVED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            intent2.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent2);
            return; // so we don't broadcast the error status, below
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            // The flag is set before the loader and expander are cancelled, so onHandleIntent sees
            // a cancellation even if it is between steps.
            cancelled = true;
            if (playlistLoader != null) {
               playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation checks.
            stopSelf();
         }
      }

      // Every intent, cancel included, is passed on to be queued; onHandleIntent does nothing for
      // a cancel.
      return super.onStartCommand(intent, flags, startId);
   }
}
