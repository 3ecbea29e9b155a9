/*
 * Shows one audio playlist as a list and controls its playback through a bound AudioService. The
 * list is built directly from resource arrays, or, when it is expandable, by
 * Audio504295_PlaylistManager, which replies with local broadcasts that PlaylistManagerReceiver
 * handles by replacing the playlist field. The playlist field, the audioService reference and the
 * bound/binding flags are the state the methods share. onStart binds the service and registers the
 * three receivers, and onStop saves the list, unbinds and unregisters them. Row clicks and
 * context-menu groups become play, pause, stop, download or cache requests, ringtone actions pass
 * through permission prompts, and track info moves from a progress dialog to an info dialog.
 */
package net.mivorio.dev628627.app944299;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so row positions from PlaylistAdapter arrive directly in onItemClick and
 * onCreateContextMenu.
 */
public class Audio504295 extends MivorioActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener
{
  /**
   * Managed dialog ids. Choosing track info shows DLG_STATUS, whose onPrepareDialog starts the
   * lookup; showTrackInfo then removes DLG_STATUS and shows DLG_INFO with the collected text.
   */
  static final int DLG_INFO = 2;
  static final int DLG_STATUS = 3;
  
  private static boolean defaultEnabled = true;
  
  private static MivorioActivity.ParentChecker parentChecker =
          new MivorioActivity.ParentChecker();   // Checks if parent activity can be reached
  
                          /**
                           * Index for AppNames, -1 until onCreate resolves it. Both share actions
                           * fall back to the app name it selects when no track text is available.
                           */
                          int                     appNameId = -1;
  private                 AudioServiceReceiver    audioServiceReceiver;
  private                 SetRingtoneReceiver     setRingtoneReceiver;
  private                 PlaylistManagerReceiver playlistManagerReceiver;
  private                 LocalBroadcastManager   broadcastManager;
  /**
   * Both colors start as an ARGB near-opaque white and are replaced in applyColors. The indicator
   * methods tint an active mode with textColor and an inactive one with accentColor.
   */
  private                 int                     textColor = 0xdfffffff;
  private                 int                     accentColor = 0xdfffffff;
  private                 int                     toolbarColor;
  /**
   * Request code and track row kept across the permission prompts and the system settings screen:
   * 1 is ringtone, 2 notification sound, 3 alarm sound, and -1 means none. The dialogs,
   * onActivityResult and onRequestPermissionsResult reset both to -1 when the flow ends or is
   * refused.
   */
  private                 int                     pendingRequestCode = -1;
  private                 int                     pendingRequestTrack = -1;
  private                 PlayerType              playerType = PlayerType.STREAM;
  private                 ImageButton             playButton;
  private                 ImageButton             pauseButton;
  private                 View                    trackInfoView;
  private                 Toast                   toast = null;
  /**
   * The list shown in the RecyclerView. onServiceConnected may swap it for the service's own
   * instance when the two are sameAs, and the playlist-manager broadcasts replace it with a
   * freshly loaded or expanded list.
   */
  private                 Playlist                playlist;
  /**
   * True when the track list is built by the playlist manager service instead of directly in
   * onCreate. It makes onStop save the list and onRestart reload or re-expand it, and it is kept
   * in the instance state.
   */
  private                 boolean                 playlistExpandable;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. Methods here null-check it
   * because clicks, menus and broadcasts can arrive before the connection exists.
   */
  private                 AudioService            audioService;
  private                 boolean                 serviceBound = false;
  /**
   * serviceBinding is set when bindService is issued and stays set until onStop, which unbinds if
   * either flag is set. onStart tests both flags, so a second bind is not issued while one is
   * pending.
   */
  private                 boolean                 serviceBinding = false;
  /**
   * Set when cacheConnection connects. CacheSyncTask and the download, cancel, progress and delete
   * context actions use it, and the download, queue and delete actions fall back to plain intents
   * to AudioCacheService when it is null.
   */
  private                 AudioCacheService       audioCacheService;
  private                 boolean                 cacheBound;
  private                 ServiceHelper           cacheListener;
  /**
   * Set when the framework asks for a retained non-configuration instance, and cleared again in
   * onPause.
   */
  private                 boolean                 retainingConfig;
  private                 TextView                trackTitleView;
  private                 TextView                currentTimeView;
  private                 TextView                totalTimeView;
  private                 SeekBar                 seekBar;
  private                 boolean                 showRingtoneItem = true;
  private                 boolean                 showNotificationItem = true;
  private                 boolean                 showAlarmItem = true;
  private                 boolean                 showShareItem = true;
  private                 boolean                 showShareMenu = true;
  /**
   * The last text passed to setTrackTitle, kept even when the title view cannot be found.
   * refreshPlayback and the broadcast handlers compare it with the no_track string before
   * overwriting it, and onCreate restores it from the saved state.
   */
  private                 String                  statusText;
  private                 MenuItem                refreshItem;
  /**
   * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
   * then shows the spinner. needRefreshAction decides whether the refresh item stays in the menu
   * at all.
   */
  private                 boolean                 startProgressWhenReady;
  private                 boolean                 needRefreshAction;
  protected               RecyclerView            recyclerView;
  protected               LinearLayoutManager     layoutManager;
  /**
   * When set, the next service connection or refreshList call starts row 0, provided autoPlayTrack
   * holds no row of its own. onCreate clears it.
   */
  private                 boolean                 autoPlayPending;
  
  /**
   * Content of the DLG_INFO sheet. These strings and the scroll offset are saved in
   * onSaveInstanceState and read back in onCreate, so the sheet reappears unchanged after
   * recreation.
   */
  boolean showingTrackInfo;
  String  trackInfoTitle;
  String  trackInfoAlbum;
  String  trackInfoArtist;
  String  trackInfoYear;
  String  trackInfoShoutcast;
  String  trackInfoDescription;
  int     trackInfoScrollY;

  /**
   * The item whose info is being fetched, or null when no lookup is running. DLG_STATUS's
   * onPrepareDialog reads it, and onSaveInstanceState parcels it into the saved state.
   */
  AudioItem         gettingTrackInfoItem;
  InfoLoadTask      trackInfoTask;
  /**
   * onStop cancels the running task and drops this reference.
   */
  private Audio504295.CacheSyncTask   cacheSyncTask;
  /**
   * The URL whose live-stream status lookup is not repeated; differsFromLastBad compares against
   * it. Being volatile, a write on one thread is seen by reads on another.
   */
  volatile String lastBadUrl;
  
  private boolean blinkVisible = false;
  /**
   * Bound to the thread that creates the activity, the main thread. showTrackInfo and
   * onPrepareDialog post their dialog changes through it so they run there.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * The row requested by the launching intent's AutoPlayTrack extra, or -1 for none. It is
   * consumed once, by onServiceConnected or refreshList, whichever first finds both the list and
   * the service.
   */
  private int autoPlayTrack = -1;
  
  //---------------------------------------------------------------------------
  
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Back-reference to the activity. doInBackground dereferences it without a check, so it has to
     * be set before execute. The task compares cache entries with the playlist on a worker thread
     * and reports whether anything changed.
     */
    Audio504295 activity;
    
    /**
     * Returns a Boolean telling whether any cache entry was changed. Pinned and downloaded entries
     * are re-marked depending on whether their file still exists, stale play states are reset, and
     * the current track's entry mirrors the player.
     */
    @Override protected final Object doInBackground (final Object[] params)
    {
      // With no list or no connected cache service there is nothing to reconcile, and false means
      // no redraw.
      if (activity.playlist == null ||
          activity.audioCacheService == null)
      {
        return new Boolean(false);
      }
      
      boolean updated;
      // keepDownloads decides whether pinned and downloaded files stay cached; autoDownload makes
      // queued entries go to the download queue.
      boolean autoCache = CachePrefs.keepDownloads();
      boolean cacheAll = CachePrefs.autoDownload();
      
      // With the player connected, the loop also resets stale play states and mirrors the current
      // track's state. Without it, the else branch applies just the pinned and downloaded rules.
      if (activity.audioService != null)
      {
        // The current item is taken only when the player holds this same list. Otherwise an empty
        // item stands in, so isSameAs never matches a track from another list.
        boolean playingList = activity.playlist.sameAs(activity.audioService.getPlaylist());
        AudioItem cur = playingList ? activity.audioService.getCurrentItem() :
                                        AudioItem.empty();
        String url;
        boolean isCurrent;
        int count;

        updated = false;
        count = activity.playlist.size();
        for (int pos = 0; pos < count; ++pos)
        {
          // Checked on each row, so the cancel issued in onStop ends the walk early instead of
          // finishing the list.
          if (isCancelled())
            break;
          
          AudioItem item = activity.playlist.getItem(pos);
          if (item == null)
            continue;

          url = item.url;
          isCurrent = item.isSameAs(cur);
          
          // Entries the cache does not know are skipped here, but they can still get a play state
          // below when they are the current track.
          if (activity.audioCacheService.hasItem(url))
          {
            CacheItem citem = activity.audioCacheService.getItem(url);
            // A pinned entry stays pinned only when keepDownloads is on and its file exists.
            // Example: with keepDownloads on and the file present, the entry is left alone; if the
            // file was deleted, or keepDownloads is off, setCached(url, false) runs and the pass
            // counts as changed.
            if (citem.pinned)
            {
              boolean autoCacheOverride = autoCache;
              
              if (autoCache)
              {
                File f = null;
                
                // No path is built for a null or empty fileName, so f stays null and the file
                // counts as absent.
                if (activity.audioCacheService != null && citem.fileName != null &&
                        citem.fileName.length() > 0)
                  f = new File(activity.audioCacheService.getPath(citem.fileName));
                
                autoCacheOverride = f != null && f.exists();
              }
              if (!autoCacheOverride)
              {
                activity.audioCacheService.setCached(url, false);
                updated = true;
              }
            }
            else if (citem.state == CacheItem.State.DOWNLOADED)
            {
              // A downloaded, unpinned entry is re-marked on each pass that reaches it, and the
              // pass counts as changed. It is pinned through setCached when keepDownloads is on
              // and the file exists, and set back to NONE otherwise.
              updated = true;

              boolean autoCacheOverride = autoCache;
              
              if (autoCache)
              {
                File f = null;
                
                if (activity.audioCacheService != null && citem.fileName != null &&
                              citem.fileName.length() > 0)
                  f = new File(activity.audioCacheService.getPath(citem.fileName));
                
                autoCacheOverride = f != null && f.exists();
              }
              if (autoCacheOverride)
                activity.audioCacheService.setCached(url, true);
              else
                activity.audioCacheService.setStatus(url, CacheItem.State.NONE);
            }
            
            CacheItem.State state = citem.state;
            
            // With cache-all on, queued tracks are passed to the download queue, but only when
            // they are downloadable files and not live streams.
            if (cacheAll && state == CacheItem.State.QUEUED)
            {
              if (item.isDownloadable() && !item.type.isLiveStream())
                activity.audioCacheService.queueDownload(item.url);
            }
            else if ((state == CacheItem.State.PLAYING ||
                      state == CacheItem.State.STREAMING) &&
                     (!playingList || !isCurrent))
            {
              // A PLAYING or STREAMING mark left on a row that is not the service's current track
              // of this list becomes STOPPED.
              updated = true;
              activity.audioCacheService.setStatus(url, CacheItem.State.STOPPED);
            }
          }
          
          // The current track's entry follows the service: STREAMING or PLAYING while it plays,
          // PAUSED while it is paused. In any other state, state stays null and the entry is left
          // as it is.
          if (playingList && isCurrent)
          {
            CacheItem.State state = null;
            
            if (activity.audioService.isPlaying())
            {
              if (activity.audioService.isStreaming())
                state = CacheItem.State.STREAMING;
              else
                state = CacheItem.State.PLAYING;
            }
            else if (activity.audioService.isPaused())
            {
              state = CacheItem.State.PAUSED;
            }
            
            if (state != null)
            {
              updated = true;
              activity.audioCacheService.setStatus(url, state);
            }
          }
        }
      }
      else
      {
        // Player not connected: the same pinned and downloaded rules as above apply, but no play
        // state is touched.
        String url;
        int count = activity.playlist.size();
        
        updated = false;
        for (int pos = 0; pos < count; ++pos)
        {
          if (isCancelled())
            break;
          
          AudioItem item = activity.playlist.getItem(pos);
          if (item == null)
            continue;
          
          url = item.url;
          if (activity.audioCacheService.hasItem(url))
          {
            CacheItem citem = activity.audioCacheService.getItem(url);
            
            if (citem.pinned)
            {
              boolean autoCacheOverride = autoCache;
              
              if (autoCache)
              {
                File f = null;
                
                if (activity.audioCacheService != null && citem.fileName != null &&
                        citem.fileName.length() > 0)
                  f = new File(activity.audioCacheService.getPath(citem.fileName));
                
                autoCacheOverride = f != null && f.exists();
              }
              if (!autoCacheOverride)
              {
                activity.audioCacheService.setCached(url, false);
                updated = true;
              }
            }
            else if (citem.state == CacheItem.State.DOWNLOADED)
            {
              updated = true;

              boolean autoCacheOverride = autoCache;
              
              if (autoCache)
              {
                File f = null;
                
                if (activity.audioCacheService != null && citem.fileName != null &&
                        citem.fileName.length() > 0)
                  f = new File(activity.audioCacheService.getPath(citem.fileName));
                
                autoCacheOverride = f != null && f.exists();
              }
              if (autoCacheOverride)
                activity.audioCacheService.setCached(url, true);
              else
                activity.audioCacheService.setStatus(url, CacheItem.State.NONE);
            }
          }
        }
      }
      
      // Boxed because this raw AsyncTask returns Object; onPostExecute unboxes it.
      return new Boolean(updated);
    }
    
    /**
     * After a cancel, AsyncTask calls this instead of onPostExecute, so a cancelled pass causes no
     * redraw.
     */
    @Override protected final void onCancelled ()
    {
      
    }
    
    /**
     * Runs on the main thread. A changed pass redraws the whole list because a changed entry may
     * belong to any row.
     */
    @Override protected final void onPostExecute (final Object result)
    {
      if (isCancelled())
        return;
      
      boolean updated = ((Boolean)result).booleanValue();
      
      if (updated)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter a = activity.recyclerView.getAdapter();
          if (a != null)
            a.notifyDataSetChanged();
        }
      }
    }
    
  }
  
  //---------------------------------------------------------------------------
  
  private static String eventName ()
  {
    // Yields "audio_event": the lowercased type word followed by a suffix.
    return "Audio".toLowerCase() + "_event";
  }
  
  //---------------------------------------------------------------------------
  
  private final String describeTrack (final AudioItem item)
  {
    // Builds share text for one track. With a title, the album, artist and year that are present
    // are added in brackets, separated by commas, and the URL follows when hasLink is true.
    // Without a title, the URL alone is used. The text is then formatted into the listening_to
    // string.
    String s = "";
    
    if (item != null)
    {
      String title = item.title;
      
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        
        // Example: title "Song", empty album, artist "Band", year "1999" gives "Song (Band,
        // 1999)"; with only a year it is "Song (1999)"; with none of the three the title stays
        // bare.
        if (hasAlbum || hasArtist || hasYear)
        {
          title += " (";
          if (hasAlbum)
          {
            title += album;
            if (hasArtist)
            {
              title += ", ";
              title += artist;
            }
            if (hasYear)
            {
              title += ", ";
              title += year;
            }
          }
          else if (hasArtist)
          {
            title += artist;
            if (hasYear)
            {
              title += ", ";
              title += year;
            }
          }
          else if (hasYear)
          {
            title += year;
          }
          
          title += ")";
        }

        s = title;
        // The link is added only to titled tracks; for untitled ones the URL already is the text.
        if (item.hasLink())
        {
          if (s.length() > 0)
            s += ' ';
          s += item.url;
        }
      }
      else
      {
        String loc = item.url;
        
        if (loc != null && loc.length() > 0)
          s = item.url;
      }
    }
    
    return getString(R.string.listening_to, s);
  }

  //---------------------------------------------------------------------------
  
  private final void checkPermissionAndSet (int requestCode, final int requestTrack)
  {
    // Stored first, so the rationale dialog and onRequestPermissionsResult can recover the request
    // after the prompt returns.
    pendingRequestCode = requestCode;
    pendingRequestTrack = requestTrack;
    
    // Permission already granted: act at once and clear the pending state. Codes outside 1 to 3 do
    // nothing here and are cleared too.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
          PackageManager.PERMISSION_GRANTED)
    {
      switch (requestCode)
      {
      case 1:
        setRingtone(requestTrack, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(requestTrack, RingtoneManager.TYPE_ALARM);
        break;
      }

      pendingRequestCode = -1;
      pendingRequestTrack = -1;
      return;
    }

    // The platform asks for an explanation first. A confirm dialog is shown: its OK button issues
    // the request, and Cancel or a back press abandons it.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
    {
      showConfirmDialog (getString(R.string.file_save_permission_request),
              new DialogInterface.OnClickListener()
      {
        @Override public final void onClick (DialogInterface dialog, int which)
        {
          switch (which)
          {
          case DialogInterface.BUTTON_POSITIVE:
            // The request code is read from pendingRequestCode when the button is pressed, so
            // onRequestPermissionsResult maps it back to the same ringtone type.
            ActivityCompat.requestPermissions(Audio504295.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
            break;
          }
        }
      }, new DialogInterface.OnCancelListener()
      {
        @Override public final void onCancel (DialogInterface dialog)
        {
          pendingRequestCode = -1;
          pendingRequestTrack = -1;
        }
      });
      return;
    }
    
    // No explanation needed: request directly with requestCode, and the answer arrives in
    // onRequestPermissionsResult.
    ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
  }
  
  //---------------------------------------------------------------------------
  
  private final void scheduleLoad (final long freshMillisecs)
  {
    // Asks Audio504295_PlaylistManager to load the saved list file, passing how old a saved list
    // may be, in milliseconds. PlaylistManagerReceiver handles the loaded and not-loaded replies;
    // a not-loaded reply makes it expand the list instead.
    Intent intent = new Intent("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.action.LOAD",
        null, this, Audio504295_PlaylistManager.class);
    
    intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME",
            "Audio504295_playlist.json");
    intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS",
            freshMillisecs);
    
    startService(intent);
  }
  
  //---------------------------------------------------------------------------

  private final void showConfirmDialog (final String message,
              final DialogInterface.OnClickListener buttonListener,
              final DialogInterface.OnCancelListener cancelListener)
  {
    // One listener serves both buttons and switches on which. A back press or a touch outside goes
    // to cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }
  
  //---------------------------------------------------------------------------
  
  private final boolean canWriteSettings ()
  {
    // Before Android 6.0 (API 23), WRITE_SETTINGS is granted at install and
    // Settings.System.canWrite does not exist, so the check passes without calling it.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
           Settings.System.canWrite(this);
  }
  
  //---------------------------------------------------------------------------

  final void showTrackInfo (final AudioItem item,
                                    final DialogResult info)
  {
    // Clears the lookup at once, so a cancel of DLG_STATUS finds no task left and a new lookup can
    // start. The rest is posted to the handler, so the dialogs change on the main thread whichever
    // thread calls this.
    trackInfoTask = null;
    gettingTrackInfoItem = null;
            
    if (handler != null)
    {
      handler.post(new Runnable ()
      {
        public final void run ()
        {
          removeDialog(DLG_STATUS);
          
          String extendedInfo;
          
          // DialogResult.empty() is the marker for no result. With it, or with null, only the title
          // and description are shown.
          if (info != null && info != DialogResult.empty())
          {
            final String EOL = System.getProperty("line.separator");
            
            // A non-empty result title is added after the track title and a blank line. Example:
            // "Song" and "Live" give "Song", EOL, EOL, "Live".
            if (info.getTitle().length() > 0)
              trackInfoTitle = item.title + EOL + EOL + info.getTitle();
            else
              trackInfoTitle = item.title;
            
            // Five lines: online or offline status from status != 0, current and unique listeners,
            // peak listeners, maximum listeners, then the bitrate with no trailing separator.
            extendedInfo = (
                (getString(info.status != 0 ?
                               R.string.metadata_status_online :
                               R.string.metadata_status_offline) + EOL) +
                (getString(R.string.metadata_current_listeners,
                            new Object[] {Integer.valueOf(info.currentListeners),
                                          Integer.valueOf(info.uniqueListeners)}) + EOL) +
                (getString(R.string.metadata_peak_listeners,
                            new Object[] {Integer.valueOf(info.peakListeners)}) + EOL) +
                (getString(R.string.metadata_max_listeners,
                            new Object[] {Integer.valueOf(info.maxListeners)}) + EOL) +
                (getString(R.string.metadata_bitrate,
                            new Object[] {Integer.valueOf(info.bitrate)})));
          }
          else
          {
            trackInfoTitle = item.title;
            extendedInfo = "";
          }

          trackInfoShoutcast = extendedInfo;
          // Artist, album and year are emptied, so trackInfoText hides those sections for this
          // result.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
    
          trackInfoScrollY = 0;

          // Refills the sheet's views before showing it, which also covers a sheet that was
          // created earlier.
          refreshTrackInfoViews(Audio504295.this);
          showingTrackInfo = true;
          showDialog(DLG_INFO);
          
          differsFromLastBad(item.url);
        }
      });
    }
  }

  //---------------------------------------------------------------------------
  
  private final void showToast (final String msg)
  {
    // Null and empty messages are ignored. One Toast is reused, so a new message replaces the text
    // shown instead of queueing another toast.
    if (msg != null && msg.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      
      if (toast != null)
      {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  //---------------------------------------------------------------------------
  
  private final void applyColors (int customColor)
  {
    // textColor is taken from customColor, or, with -1, from the toolbar theme's primary color.
    // accentColor is the theme's secondary color, derived with textColor as its argument. If the
    // theme attribute does not resolve, textColor keeps its previous value and accentColor then
    // equals textColor.
    int themeResId;
    
    // -1 means no custom color; take it from the toolbar theme
    if (customColor == -1)
    {
      themeResId = ThemeUtils.resolveAttribute(this,
                          R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, themeResId));
      }
    }
    else
      textColor = customColor;
    
    accentColor = textColor;
    themeResId = ThemeUtils.resolveAttribute(this,
                      R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, themeResId),
                                                 textColor);
    }

    // The transport buttons and time labels take textColor. The shuffle and repeat indicators take
    // accentColor until updateShuffleIndicator and updateRepeatIndicator re-tint them for their
    // mode.
    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null)
      view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView)findViewById(R.id.pause);
    if (view != null)
      view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    
    TextView tview = (TextView)findViewById(R.id.track_title);
    if (tview != null)
      tview.setTextColor(textColor);

    tview = (TextView)findViewById(R.id.time_current);
    if (tview != null)
      tview.setTextColor(textColor);

    view = (ImageView)findViewById(R.id.prev);
    if (view != null)
      view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView)findViewById(R.id.next);
    if (view != null)
      view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null)
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    tview = (TextView)findViewById(R.id.time_total);
    if (tview != null)
      tview.setTextColor(textColor);
  }

  //---------------------------------------------------------------------------
  
  private final void trackInfoText (final View infoView)
  {
    // Fills the info sheet from the trackInfo fields. Each optional section has a heading, a
    // divider line and a text view, shown together for a non-empty string and set GONE otherwise.
    // Views not present in the layout are skipped.
    TextView view = (TextView)infoView.findViewById(R.id.title_text);
    String s;
    
    if (view != null)
    {
      s = trackInfoTitle;
      // A null or empty title shows the track_has_no_title string instead.
      if (s == null || s.length() == 0)
        s = getString(R.string.track_has_no_title);
      
      view.setText(s);
    }
    
    View separator = infoView.findViewById(R.id.artist_heading);
    View line = infoView.findViewById(R.id.artist_line);
    view = (TextView)infoView.findViewById(R.id.artist_text);
    
    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
    {
      if (separator != null) separator.setVisibility(View.VISIBLE);
      if (line != null) line.setVisibility(View.VISIBLE);
      if (view != null)
      {
        view.setText(trackInfoArtist);
        view.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (separator != null) separator.setVisibility(View.GONE);
      if (line != null) line.setVisibility(View.GONE);
      if (view != null) view.setVisibility(View.GONE);
    }
    
    separator = infoView.findViewById(R.id.album_heading);
    line = infoView.findViewById(R.id.album_line);
    view = (TextView)infoView.findViewById(R.id.album_text);
    
    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
    {
      if (separator != null) separator.setVisibility(View.VISIBLE);
      if (line != null) line.setVisibility(View.VISIBLE);
      if (view != null)
      {
        view.setText(trackInfoAlbum);
        view.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (separator != null) separator.setVisibility(View.GONE);
      if (line != null) line.setVisibility(View.GONE);
      if (view != null) view.setVisibility(View.GONE);
    }

    separator = infoView.findViewById(R.id.year_heading);
    line = infoView.findViewById(R.id.year_line);
    view = (TextView)infoView.findViewById(R.id.year_text);
    
    if (trackInfoYear != null && trackInfoYear.length() > 0)
    {
      if (separator != null) separator.setVisibility(View.VISIBLE);
      if (line != null) line.setVisibility(View.VISIBLE);
      if (view != null)
      {
        view.setText(trackInfoYear);
        view.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (separator != null) separator.setVisibility(View.GONE);
      if (line != null) line.setVisibility(View.GONE);
      if (view != null) view.setVisibility(View.GONE);
    }

    separator = infoView.findViewById(R.id.shoutcast_heading);
    line = infoView.findViewById(R.id.shoutcast_line);
    view = (TextView)infoView.findViewById(R.id.shoutcast_text);
    
    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
    {
      if (separator != null) separator.setVisibility(View.VISIBLE);
      if (line != null) line.setVisibility(View.VISIBLE);
      if (view != null)
      {
        view.setText(trackInfoShoutcast);
        view.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (separator != null) separator.setVisibility(View.GONE);
      if (line != null) line.setVisibility(View.GONE);
      if (view != null) view.setVisibility(View.GONE);
    }
    
    separator = infoView.findViewById(R.id.description_heading);
    line = infoView.findViewById(R.id.description_line);
    view = (TextView)infoView.findViewById(R.id.description_text);
    
    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
    {
      if (separator != null) separator.setVisibility(View.VISIBLE);
      if (line != null) line.setVisibility(View.VISIBLE);
      if (view != null)
      {
        view.setText(trackInfoDescription);
        view.setVisibility(View.VISIBLE);
        
        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
        
        if (scrollView != null)
        {
          // Posted so the scroll runs after the pending layout pass, when the text's height is
          // known. The offset comes from trackInfoScrollY, restored from the saved state, and it
          // is applied only when a description is shown.
          scrollView.post (new Runnable ()
          {
            public final void run ()
            {
              scrollView.scrollTo(0, trackInfoScrollY);
            }
          });
        }
      }
    }
    else
    {
      if (separator != null) separator.setVisibility(View.GONE);
      if (line != null) line.setVisibility(View.GONE);
      if (view != null) view.setVisibility(View.GONE);
    }

  }

  //---------------------------------------------------------------------------
  
  private final void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode)
  {
    // SEQUENTIAL shows the shuffle icon in accentColor, SHUFFLE keeps the current icon in
    // textColor, and other values reset to the shuffle icon in accentColor.
    ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (b != null)
    {
      int color;
      
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = accentColor;
        break;
      case SHUFFLE:
        color = textColor;
        break;
      default:
        b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      
      b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
  }

  //---------------------------------------------------------------------------
  
  private final void setShuffleMode (Playlist.ShuffleMode shuffleMode,
                                     String note)
  {
    // Changes both the displayed list and the service's list. The service's list is shuffled too,
    // unless sameOrder reports it is already in this list's order; with no playlist of its own,
    // the activity shuffles the service's list unconditionally.
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    
    Playlist plist = audioService != null ? audioService.getPlaylist() : null;
    
    if (plist != null)
    {
      plist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? !plist.sameOrder(playlist) : true))
      {
        plist.shuffle();
      }
    }

    // The rows show the new order.
    RecyclerView.Adapter a = recyclerView.getAdapter();
    if (a != null)
      a.notifyDataSetChanged();
    updateShuffleIndicator(shuffleMode);
    
    // Saved as the enum name under PLAYLIST_MODE, which shuffleMode() reads back with valueOf.
    // commit writes synchronously before the note is shown.
    SharedPreferences settings = prefs();
    
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    
    if (note != null && note.length() > 0)
      showToast(note);
  }

  //---------------------------------------------------------------------------
  
  private final void updateRepeatIndicator (Playlist.RepeatMode repeatMode)
  {
    // OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in textColor, and
    // ALL_TRACKS the repeat icon in textColor. The setColorFilter call after the switch decides
    // the tint for these three cases.
    ImageView b = (ImageView)findViewById(R.id.indicator_repeat);

    if (b != null)
    {
      int color;
      
      switch (repeatMode)
      {
      case OFF:
        b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = accentColor;
        break;
      case ONE_TRACK:
        b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = textColor;
        break;
      case ALL_TRACKS:
        b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        b.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = textColor;
        break;
      default:
        b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      
      b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  //---------------------------------------------------------------------------
  
  private final void setRepeatMode (Playlist.RepeatMode repeatMode,
                                     String note)
  {
    // Applies the mode to the service and the displayed list, updates the indicator, stores the
    // name under REPEAT_MODE and shows the note if there is one.
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);
    
    SharedPreferences settings = prefs();
    
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    
    if (note != null && note.length() > 0)
      showToast(note);
  }

  //---------------------------------------------------------------------------
  
  private final void setTotalTime (String s)
  {
    // The view is looked up on first use and cached.
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(s);
  }
  
  //---------------------------------------------------------------------------

  private final void setTrackTitle (final String text)
  {
    // statusText is updated before the view lookup, so the text reaches the saved state even when
    // the title view cannot be found. onStop and playTrack drop the cached view, which forces a
    // fresh lookup.
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }
  
  //---------------------------------------------------------------------------
  
  private final void updateControls (boolean playing)
  {
    // A playing service counts as playing here only when it holds this list, so another list's
    // playback leaves the play button showing. Exactly one of play and pause ends up VISIBLE.
    playing = playing && isPlayingCurrentPlaylist();
    
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    
    if (playButton != null)
    {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    
    if (pauseButton != null)
    {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }
  
  //---------------------------------------------------------------------------
  
  private final boolean differsFromLastBad (final String url)
  {
    // True when url is non-null and differs from lastBadUrl. Example: lastBadUrl null and url "x"
    // give true; a url equal to lastBadUrl gives false, and onPrepareDialog then skips the status
    // query.
    return url != null && !url.equals(lastBadUrl);
  }
  
  // Used by the track-info helpers: release the finished lookup, refresh the sheet's views (a
  // sheet shown again is not always prepared again), reset its scroll.
  static void clearTrackInfoLookup (final Audio504295 a) { a.trackInfoTask = null; a.gettingTrackInfoItem = null; }
  static void refreshTrackInfoViews (final Audio504295 a) { if (a.trackInfoView != null) a.trackInfoText(a.trackInfoView); }
  static void resetTrackInfoScroll (final Audio504295 a) { a.trackInfoScrollY = 0; }
  
  //---------------------------------------------------------------------------
  
  private final void requestWriteSettingsPermission (final int requestCode,
                                                     final int requestTrack)
  {
    // Stores the pending request, then asks for confirmation before sending the user to the system
    // screen for WRITE_SETTINGS. The result returns to onActivityResult with request code 50,
    // which continues through checkPermissionAndSet if the setting was granted.
    pendingRequestCode = requestCode;
    pendingRequestTrack = requestTrack;
    
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
    {
      @Override public final void onClick (DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package URI opens this app's entry on the write-settings screen.
          intent.setData(Uri.parse("package:net.mivorio.dev628627.app944299"));
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingRequestTrack = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override public final void onCancel (DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
      }
    });
  }
  
  //---------------------------------------------------------------------------
  
  private final boolean isPhoneDevice ()
  {
    // Counts the device as a phone unless it reports PHONE_TYPE_NONE, and a null TelephonyManager
    // is treated as a phone. onCreateContextMenu and setRingtone use it to hold back ringtone
    // setting on devices without telephony.
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  //---------------------------------------------------------------------------
  
  private final String ringtoneTypeName (int typeCode)
  {
    // Maps the three RingtoneManager types to display labels for the messages, and throws
    // IllegalArgumentException for other values. The callers in this class pass one of those three
    // constants.
    int resId;
    
    switch (typeCode)
    {
    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + typeCode);
    }
    
    return getString(resId);
  }
  
  //---------------------------------------------------------------------------

  private final void setRingtone (int track, int ringtoneType)
  {
    // Checks before handing off: external storage must be mounted, a playlist must exist, the row
    // must be valid, the track must not be a live stream, and a ringtone needs a phone.
    // SetRingtoneService does the work, receiving the item, the list's folder and the type.
    String state = Environment.getExternalStorageState();
    
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (playlist != null)
      {
        // isValidIndex guards getItem; an invalid row ends in the could_not_get_selected_item
        // toast.
        AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
        
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            
            intent.putExtra("net.mivorio.dev628627.app944299.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev628627.app944299.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
            intent.putExtra("net.mivorio.dev628627.app944299.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              ringtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
    }
  }
  
  //---------------------------------------------------------------------------
  
  private ServiceConnection serviceConnection = new ServiceConnection ()
      {
        // Runs when a bindService call from onStart or playTrack connects. It takes the service,
        // refreshes the controls, restarts the blink for a paused track of this list, reconciles
        // the two playlists, plays a pending auto-play row, and then refreshes the indicators.
        @Override public final void onServiceConnected (ComponentName name,
                                                        IBinder binder)
        {
          // The binder has to be a ServiceBinder. The reference it yields is null-checked below
          // before use.
          audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
          serviceBound = true;
          
          refreshPlayback();
          
          if (audioService != null &&
              isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.State.Paused)
          {
            if (blinkTask != null)
              blinkTask.start();
          }

          if (playlist != null && audioService != null)
          {
            Playlist plist = audioService.getPlaylist();
            
            // A service with no list, or an empty one, is given this list without auto-play.
            if (plist == null || plist.size() == 0)
            {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
            }
            else
            {
              // When the service already holds an equivalent list, the activity adopts the
              // service's instance, so both share one current index and state, and the adapter is
              // pointed at it.
              if (playlist.sameAs(plist))
              {
                playlist = plist;
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                
                PlaylistAdapter a =
                        (PlaylistAdapter)recyclerView.getAdapter();
                
                if (a != null)
                  a.setPlaylist(plist);
              }
            }
                                
            // An explicit row from the intent wins over autoPlayPending's row 0, and both are
            // cleared once played. Here the row is played without the stopped-or-paused test that
            // refreshList applies.
            if (autoPlayTrack >= 0)
            {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
              playTrack(0);
              autoPlayPending = false;
            }
          }
          
          updateIndicators();
          
        }

        @Override public final void onServiceDisconnected (ComponentName name)
        {
          // Called when the connection to the service is lost; just the flag is cleared. onStop
          // clears serviceBinding too, so the following onStart binds again.
          serviceBound = false;
        }
      };
          
  //---------------------------------------------------------------------------
  
  private ServiceConnection cacheConnection = new ServiceConnection ()
      {
        @Override public final void onServiceConnected (ComponentName name,
                                                        IBinder binder)
        {
          // Stores the service and then selects the shared cache file before calling mergeFile
          // with this activity's own cache file name.
          audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
          cacheBound = true;

          audioCacheService.selectFile("audio_cache.dat");
          audioCacheService.mergeFile("Audio504295_cache.dat");
        }

        @Override public final void onServiceDisconnected (ComponentName name)
        {
          cacheBound = false;
          cacheListener = null;
        }
      };
          
  //---------------------------------------------------------------------------
  
  /**
   * Retrieves application preferences.
   * 
   * @return an android.content.SharedPreferences object for this activity
   */
  
  private final SharedPreferences prefs ()
  {
    // The shuffle and repeat modes live in this named file; savePosition uses the activity's own
    // getPreferences file instead.
    return getSharedPreferences("net.mivorio.dev628627.app944299.AudioActivity",
                                Context.MODE_PRIVATE);
  }
  
  //---------------------------------------------------------------------------
  
  private final Playlist.RepeatMode repeatMode ()
  {
    SharedPreferences settings = prefs();
    // Returns the stored mode, with OFF as the default when none is stored; a stored name that is
    // not a RepeatMode makes valueOf throw. mode is null only when prefs() returns null, and then
    // the list's mode, the service's mode and finally OFF are tried in turn.
    Playlist.RepeatMode mode = settings != null ?
            Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                                  Playlist.RepeatMode.OFF.name())) : null;
    
    if (mode == null)
    {
      if (playlist != null)
        return playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }
  
  //---------------------------------------------------------------------------
  
  private final Playlist.ShuffleMode shuffleMode ()
  {
    SharedPreferences settings = prefs();
    // Same scheme as repeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
    Playlist.ShuffleMode mode = settings != null ?
            Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                                  Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    
    if (mode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  
  //---------------------------------------------------------------------------
  
  private final void savePosition ()
  {
    if (layoutManager != null)
    {
      // The first fully visible row, or 0 when no row is fully visible; refreshList scrolls back
      // to it. The list's player state and current index are stored next to it.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      
      if (position == RecyclerView.NO_POSITION)
        position = 0;
      
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          
          editor.commit();
        }
      }
    }
  }
  
  //---------------------------------------------------------------------------
  
  private final void refreshList ()
  {
    // Creates the adapter on first use, with this activity as its click and context-menu listener,
    // or points the existing adapter at the current list. Then it restores the saved scroll row
    // and consumes a pending auto-play request.
    if (recyclerView == null)
      return;
    
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this,this,this, playlist,
                                R.layout.audio_list_row_audio504295));
    }
    else
    {
      PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
      
      if (a != null)
        a.setPlaylist(playlist);
    }
    
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    
    if (prefs != null)
    {
      int position = prefs.getInt("listIndex", 0);
      
      if (layoutManager != null)
        layoutManager.scrollToPosition(position);
    }

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean sameList = playlist.sameAs(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different list.
        // Example: a service paused on this same list gives startIt false, so the request is
        // dropped and the paused track stays as it is.
        boolean startIt =
            audioService.isStopped() ||
            (audioService.isPaused() && !sameList);
        
        if (startIt)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending)
      {
        boolean sameList = playlist.sameAs(audioService.getPlaylist());
        boolean startIt =
            audioService.isStopped() ||
            (audioService.isPaused() && !sameList);
        
        if (startIt)
          playTrack(0);
        autoPlayPending = false;
      }
    }
    
  }

  //---------------------------------------------------------------------------
  
  private final boolean isPlayingCurrentPlaylist ()
  {
    // True when the service holds a list sameAs this one, whether or not it is playing.
    // updateControls and the receivers use it to ignore another list's playback.
    return audioService != null && playlist != null &&
           playlist.sameAs(audioService.getPlaylist());
  }
  
  //---------------------------------------------------------------------------
  
  private final void savePlaylist ()
  {
    // The list itself reaches the manager through its static setCurrentPlaylist before
    // startService, since the intent carries just the target file name.
    Intent intent = new Intent("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.action.SAVE",
      null, Audio504295.this, Audio504295_PlaylistManager.class);

    intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME",
            "Audio504295_playlist.json");
    
    Audio504295_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  //---------------------------------------------------------------------------
  
  private BlinkTask blinkTask = new BlinkTask(new Runnable ()
      {
        // Toggles the current-time label each time BlinkTask runs it, so the time flashes while
        // paused; blinkVisible flips on each run.
        @Override public final void run ()
        {
          if (currentTimeView != null)
          {
            currentTimeView.setVisibility(blinkVisible ?
                      View.VISIBLE : View.INVISIBLE);
            
            blinkVisible = !blinkVisible;
          }
        }
      });
  
  //---------------------------------------------------------------------------
  
  private final void stopBlink ()
  {
    // Stops the flashing and leaves the label visible. It needs currentTimeView to have been
    // looked up already.
    if (blinkTask != null && currentTimeView != null)
    {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  //---------------------------------------------------------------------------
  
  private final void setCurrentTime (String s)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setText(s);
    }
  }

  //---------------------------------------------------------------------------
  
  private final void resetSeekBar ()
  {
    // Zeroes the seek bar and shows 0:00 as the current time.
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }
  
  //---------------------------------------------------------------------------

  private final void playTrack (int track)
  {
    // The current index is set before the checks, so the row is marked current even when no
    // service is connected yet.
    if (playlist != null)
      playlist.setCurrentIndex(track);
    
    // The item is read through the adapter; if the adapter cannot supply the row, or no service is
    // connected, the call ends here.
    PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = a != null ? (AudioItem)a.getItem(track) : null;
    
    if (item == null || audioService == null)
      return;

    // Hands the list to the service without auto-play; the row to start travels in the TRACK_INDEX
    // extra.
    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    audioService.setAutoPlay(false);

    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                               audioService.getClass());
    
    intent.putExtra("net.mivorio.dev628627.app944299.extra.TRACK_INDEX", track);
    
    // startService keeps the service running after this activity unbinds in onStop.
    startService(intent);
    
    // Dropping the cached title view makes the next setTrackTitle look it up again.
    trackTitleView = null;
    
    // Without a binding, the play intent also serves as the bind intent, and onServiceConnected
    // refreshes the controls; with one, they are refreshed now.
    if (!serviceBound)
    {
      serviceBinding = true;
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      refreshPlayback();
    }
  }
  
  //---------------------------------------------------------------------------
  
  private Runnable progressRunnable = new Runnable ()
      {
        // Polls the service position once a second while playing. It reposts itself on the seek
        // bar with a 1000 ms delay and stops reposting once playback stops. A position of -1 shows
        // 0:00. refreshPlayback starts it.
        public final void run ()
        {
          if (audioService == null || seekBar == null)
            return;
          
          String s;
          int pos = audioService.getPosition();
          
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            s = TimeFormat.format(pos);
          }
          else
          {
            seekBar.setProgress(pos);
            s = "0:00";
          }
          
          setCurrentTime(s);
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      };
                
  //---------------------------------------------------------------------------
  
  @Override protected boolean isToolbarEnabled ()
  {
    return true;
  }
  
  //---------------------------------------------------------------------------
  
  @Override protected boolean isDetailActivity ()
  {
    return false;
  }
  
  //---------------------------------------------------------------------------
  
  @Override protected String getActivityTitleForAnalytics ()
  {
    return getString(R.string.Audio504295_activity_title);
  }
  
  //---------------------------------------------------------------------------
  
  @Override protected String getActivityTypeForAnalytics ()
  {
    return "Audio";
  }
  
  //---------------------------------------------------------------------------
  
  @Override protected boolean getHandleCustomWindowColor ()
  {
    return false;
  }
  
  //---------------------------------------------------------------------------
  
  /**
   * Returns the class names of the parent activities.
   */
  
  @Override public String[] getParentClassNamesArray ()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  //---------------------------------------------------------------------------
  
  @Override protected boolean isParentReachable ()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  //---------------------------------------------------------------------------
  
  @Override public final void onItemClick(final int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0)
      return;
    
    playTrack(position);
    eventName();
    getActivityTitleForAnalytics();
  }
  
  //---------------------------------------------------------------------------
  
  @Override public final void onCreateContextMenu(final ContextMenu menu,
                                                  final int position)
  {
    // Each menu item's id is the row position and its group id the action, and
    // onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification sound,
    // 3 alarm sound and 4 share.
    if (playlist == null || !playlist.isValidIndex(position))
      return;
    
    AudioItem item = playlist.getItem(position);
    
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs telephony; the other entries follow their show flags.
    if (showRingtoneItem && isPhoneDevice())
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (showNotificationItem)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (showAlarmItem)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (showShareItem)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }
  
  //---------------------------------------------------------------------------
  
  @Override protected void onActivityResult (int requestCode, int resultCode,
                                             Intent data)
  {
    // Request code 50 comes from the write-settings screen opened by
    // requestWriteSettingsPermission. If the setting is now granted, the pending request goes on
    // to the storage permission check; if not, it is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingRequestTrack != -1)
          checkPermissionAndSet(pendingRequestCode, pendingRequestTrack);
      }
      else
      {
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  //---------------------------------------------------------------------------
  
  @Override public void onBackPressed ()
  {
    super.onBackPressed();
  }
  
  //---------------------------------------------------------------------------
  
  @Override public boolean onContextItemSelected(MenuItem item)
  {
    // The item id carries the row position; an id of -1 is left to the superclass.
    int position = item.getItemId();
    
    if (position == -1)
      return super.onContextItemSelected(item);
    
    int groupId = item.getGroupId();
    Intent intent;

    switch(groupId)
    {
    // Track info: records the item and shows DLG_STATUS, whose onPrepareDialog starts the lookup
    // from gettingTrackInfoItem.
    case 6:
      if (playlist != null)
      {
        final AudioItem ai = playlist.getItem(position);
        
        if (ai != null)
        {
          ai.type.isLiveStream();
          
          gettingTrackInfoItem = ai;
          showDialog(DLG_STATUS);
        }
      }
      return true;
    case 1:
      {
        // Ringtone
        if (!showRingtoneItem)
          break;
        // The write-settings grant is obtained first, then checkPermissionAndSet handles the
        // storage permission and the actual setting. With the entry hidden, break reaches the
        // final return true.
        if (!canWriteSettings())
          requestWriteSettingsPermission(1, position);
        else
          checkPermissionAndSet(1, position);
        return true;
      }
    case 2:
      {
        // Notification sound
        if (!showNotificationItem)
          break;
        if (!canWriteSettings())
          requestWriteSettingsPermission(2, position);
        else
          checkPermissionAndSet(2, position);
        return true;
      }
    case 3:
      {
        // Alarm sound
        if (!showAlarmItem)
          break;
        if (!canWriteSettings())
          requestWriteSettingsPermission(3, position);
        else
          checkPermissionAndSet(3, position);
        return true;
      }
    case 4:
      {
        // With sharing disabled, the case breaks and the final return true still consumes the
        // event. Otherwise the row's describeTrack text, or the app-name text when it is empty, is
        // sent in an ACTION_SEND text intent.
        if (showShareItem)
        {
          String shareText;
          AudioItem ai;
          Intent shareIntent = null;
  
          if (playlist != null)
          {
            ai = playlist.getItem(position);
            if (ai != null)
            {
              shareText = describeTrack(ai);
              if (shareText.length() == 0)
                shareText = getString(R.string.listening_to,
                  AppNames.getName(this, appNameId));

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG).show();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
          }
  
          if (shareIntent != null)
            startActivity(shareIntent);
  
          return true;
        }
      }
      break;
    case 11:
      {
        if (playlist != null)
        {
          final AudioItem ai = playlist.getItem(position);
          
          if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
          {
            // Download then play. The AudioService play intent is wrapped in an immutable
            // PendingIntent and passed along with the download request. IdGenerator.next gives
            // each PendingIntent its own request code, so neither is matched to an earlier one
            // with an equal intent.
            int reqCode = IdGenerator.next();
            Intent serviceIntent;
            
            intent = new Intent("net.mivorio.dev628627.app944299.audio.action.PLAY", null, this,
                                AudioService.class);
            intent.putExtra("net.mivorio.dev628627.app944299.extra.TRACK_INDEX", position);
            intent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0);
            
            Playlist plist = playlist;
            String title = ai.title;
            
            if (plist != null)
              intent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYLIST_ID", plist.id);
            intent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio504295_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              intent.putExtra("net.mivorio.dev628627.app944299.extra.TITLE", title);
            
            // The nested PendingIntent starts the playlist manager's load of this list's file.
            // PLAYLIST_ID and the action prefix identify the list to the receiving service.
            Intent plistIntent = Audio504295_PlaylistManager.buildLoadIntent(
              this, "Audio504295_playlist.json");
            
            intent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                                     plistIntent, PendingIntent.FLAG_IMMUTABLE));
            
            PendingIntent pendingIntent = PendingIntent.getService(this, reqCode,
                                                                   intent, PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null)
            {
              // With a bound cache service, the request goes through it directly. Otherwise a
              // DOWNLOAD intent carrying the URL, AUTOPLAY and the PendingIntent starts
              // AudioCacheService.
              if (audioCacheService != null)
              {
                audioCacheService.downloadFile(ai.url, false, true, pendingIntent);
              }
              else
              {
                serviceIntent = new Intent("net.mivorio.dev628627.app944299.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", ai.url);
                serviceIntent.putExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY", true);
                serviceIntent.putExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY_INTENT",
                                       pendingIntent);
                startService(serviceIntent);
              }
              eventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      return true;
    case 12:
      if (playlist != null)
      {
        AudioItem ai = playlist.getItem(position);
        
        // Queues a download without playing; live streams and items that cannot be downloaded are
        // skipped.
        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
        {
          if (audioCacheService != null)
            audioCacheService.queueDownload(ai.url);
          else
          {
            intent = new Intent("net.mivorio.dev628627.app944299.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", ai.url);
            intent.putExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      return true;
    case 13:
      if (playlist != null && audioCacheService != null)
      {
        AudioItem ai = playlist.getItem(position);
        
        if (ai != null)
        {
          // Cancelling needs a bound cache service; without one, nothing happens.
          audioCacheService.cancelDownload(ai.url);
        }
      }
      return true;
    case 16:
      // Pause and stop act only on the service's current track of this same list; on other rows
      // the event is consumed with no effect.
      if (audioService != null && playlist != null &&
          playlist.sameAs(audioService.getPlaylist()) &&
          playlist.isCurrent(position))
      {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
        startService (intent);
      }
      return true;
    case 17:
      if (audioService != null && playlist != null &&
          playlist.sameAs(audioService.getPlaylist()) &&
          playlist.isCurrent(position))
      {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService (intent);
      }
      return true;
    case 14:
    case 15:
      playTrack(position);
      eventName();
      getActivityTitleForAnalytics();
      return true;
    case 18:
      if (audioService != null && playlist != null)
      {
        boolean changed = false;
        
        // Restart from the beginning. For the playing row the service seeks to 0. In both branches
        // the stored progress for the row's URL is zeroed when the cache service is bound, and the
        // list is redrawn after a change.
        if (playlist.sameAs(audioService.getPlaylist()) &&
            playlist.isCurrent(position))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);

          if (audioCacheService != null)
            audioCacheService.setProgress(playlist.getUrl(position), 0);
          
          changed = true;
        }
        else
        {
          if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUrl(position), 0);
            changed = true;
          }
        }
        
        if (changed)
        {
          RecyclerView.Adapter a = recyclerView.getAdapter();
          if (a != null)
            a.notifyDataSetChanged();
        }
      }
      return true;
    case 19:
      if (playlist != null)
      {
        // Deletes the cached file, either through the bound service or with a DELETE intent.
        AudioItem ai = playlist.getItem(position);
        
        if (ai != null)
        {
          if (audioCacheService != null)
            audioCacheService.deleteCachedFile(ai.url);
          else
          {
            intent = new Intent("net.mivorio.dev628627.app944299.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", ai.url);
            startService(intent);
          }
        }
      }
      return true;
    default:
      return super.onContextItemSelected(item);
    }
    // Reached by the ringtone, notification, alarm and share cases when their show flag is off.
    return true;
  }
  
  //---------------------------------------------------------------------------
  
  @Override public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio504295_activity_title);
    
    // Inflates the controls layout into the stub before the button lookups below.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated root's own id instead of giving it one from the stub.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null)
      button.setOnClickListener(this);
    
    button = (ImageButton)findViewById(R.id.next);
    if (button != null)
      button.setOnClickListener(this);
    
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
      button.setOnClickListener(this);
    
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null)
      button.setOnClickListener(this);
    
    // recyclerView is used without null checks later, so audio_main has to contain R.id.recycler.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (appNameId == -1)
      appNameId = AppNames.getIndex(this);
    
    boolean restoringTrackInfo;
    
    if (savedInstanceState != null)
    {
      // Restores the dialog and status fields written by onSaveInstanceState. A lookup that was
      // running when the state was saved also counts as restoring the track info.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null)
        restoringTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    
    Intent intent = getIntent();
    
    if (intent != null)
    {
      // AutoPlayTrack, -1 when absent, names the row to start once the service and the list are
      // both ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    
    autoPlayPending = false;
    
    // If the manager service is not already loading or expanding, this decides how the list is
    // obtained; otherwise its broadcast delivers the list later.
    if (!Audio504295_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio504295_track_types,
                                                 R.array.Audio504295_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Expandable lists are loaded from the saved file. The age limit is DAY_IN_MILLIS
        // (86,400,000 ms) on a normal start, and 0 when the info sheet is showing or being
        // restored.
        scheduleLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A list that is not expandable is built at once from the resource arrays and shown. It
        // uses the key that expandPlaylist also uses, plus the stored shuffle and repeat modes.
        Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
        
        ex.key = "Audio504295/playlist_944299_628627_504295";
        
        Playlist.PlaylistExpander loaded = ex.withTracks(this,
                R.array.Audio504295_track_files,
                R.array.Audio504295_track_titles,
                R.array.Audio504295_track_descriptions,
                R.array.Audio504295_track_types);
        
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = shuffleMode();
        loaded.repeatMode = repeatMode();
        loaded.className = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    }
    else
    {
      // With a saved state, the restored flags stand; on a fresh start they are recomputed. A
      // running expansion shows the refresh spinner, deferred until the menu exists if needed.
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio504295_track_types,
                                      R.array.Audio504295_track_files);
      
      if (Audio504295_PlaylistManager.isExpanding(this))
        showRefreshItem();
    }
    
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
    if (display != null)
      displayRotation = display.getRotation();
    
    // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a contrast
    // color.
    applyColors(-1);
  }
  
  //---------------------------------------------------------------------------

  @Override public boolean onCreateOptionsMenu (Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is forced into the toolbar with its icon, or removed when showShareMenu is false.
    if (showShareMenu)
    {
      MenuItem menuItem = menu.findItem(R.id.share);
      
      if (menuItem != null)
      {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    
    // The refresh item stays for expandable lists. refreshItem is kept so showRefreshItem and
    // hideRefreshItem can swap its action view, and a spinner requested before the menu existed is
    // shown now.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem (R.id.refresh);
      if (startProgressWhenReady)
        showRefreshItem();
    }
    else
    {
      refreshItem = null;
      menu.removeItem (R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  //---------------------------------------------------------------------------
  
  private final void showRefreshItem ()
  {
    // With no menu item yet, the request is remembered in startProgressWhenReady for
    // onCreateOptionsMenu.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }
  
  //---------------------------------------------------------------------------
  
  private final void hideRefreshItem ()
  {
    // Also cancels a spinner request that is still waiting for the menu.
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    
    startProgressWhenReady = false;
  }
  
  //---------------------------------------------------------------------------
  
  private final void refreshPlayback ()
  {
    // Looks the seek bar up again on each call, since onStop clears the cached reference.
    SeekBar seek = seekBar = (SeekBar)findViewById(R.id.seekbar);
    
    if (seek == null)
      return;
    
    // No service, or a service holding another list: the controls go to an idle no_track display
    // and the rows are redrawn.
    if (audioService == null || !isPlayingCurrentPlaylist())
    {
      seek.setEnabled(false);
      seek.setProgress(0);
      updateControls(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      RecyclerView.Adapter a = recyclerView.getAdapter();
      if (a != null)
        a.notifyDataSetChanged();
      return;
    }
    
    seek.setEnabled(true);
    if (audioService.hasTrack())
    {
      int duration;
      String s;
      
      // The seek bar's range is the track duration, so progress values are positions in the same
      // unit as getPosition and seekTo.
      seek.setMax(audioService.getDuration());
      
      // The now-playing text replaces the title when the title view is not cached, no text is set,
      // or the text still reads no_track. A status or error text set by the receiver is kept
      // otherwise.
      if (trackTitleView == null || statusText == null ||
          statusText.equals(getString(R.string.no_track)))
        setTrackTitle(audioService.getNowPlayingText());
      
      int pos = audioService.getPosition();
      if (pos != -1)
      {
        seek.setProgress(pos);
        s = TimeFormat.format(pos);
      }
      else
      {
        seek.setProgress(0);
        s = "0:00";
      }
      
      setCurrentTime(s);
      
      duration = audioService.getDuration();
      setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
      
      // Starts the one-second progress polling while the track plays.
      if (audioService.isPlaying())
        seek.postDelayed(progressRunnable, 1000);
    }
    else
    {
      seek.setProgress(0);
    }
    
    // A user drag seeks the service only when it holds this list, but the time label follows the
    // drag either way.
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener ()
    {
      @Override public final void onProgressChanged (SeekBar seekBar,
                                               int progress, boolean fromUser)
      {
        if (fromUser && audioService != null)
        {
          if (isPlayingCurrentPlaylist())
            audioService.seekTo(progress);
          setCurrentTime(TimeFormat.format(progress));
        }
      }
      
      @Override public final void onStartTrackingTouch (SeekBar seekBar)
      {
      }
      
      @Override public final void onStopTrackingTouch (SeekBar seekBar)
      {
      }
    });
    updateControls(audioService.isPlaying());
  }
  
  //---------------------------------------------------------------------------
  
  @Override protected void onToolbarSwatchReady (final int colorBase,
                                                 final int contrast)
  {
    // -1 means no swatch color: the background stays as it is, and applyColors(contrast) still
    // runs.
    if (colorBase != -1)
    {
      toolbarColor = colorBase;

      LinearLayout controls =
        (LinearLayout)findViewById(R.id.music_controls);

      if (controls != null)
        controls.setBackgroundColor(toolbarColor);
    }
    
    applyColors(contrast);
  }
  
  //---------------------------------------------------------------------------
  
  @Override public void onDelayedAdLoad ()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(Audio504295.this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  //---------------------------------------------------------------------------
  
  @Override public void onRequestPermissionsResult (int requestCode,
          String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 come from checkPermissionAndSet and map to ringtone, notification and alarm. An
    // empty grantResults, as for an interrupted request, does nothing. The pending state is
    // cleared afterwards in every case, including codes passed to the superclass.
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0)
      {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0)
      {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0)
      {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    pendingRequestCode = -1;
    pendingRequestTrack = -1;
  }
  
  //---------------------------------------------------------------------------
  
  @Override protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Saves the current list position to a persistent store.
   */
  
  @Override protected void onPause()
  {
    super.onPause();

    savePosition();
    retainingConfig = false;
  }
  
  /**
   * @see Activity#onResume
   */
  
  @Override protected void onResume ()
  {
    super.onResume();
  }
  
  //---------------------------------------------------------------------------
  
  @Override protected void onUserLeaveHint ()
  {
  }
  
  //---------------------------------------------------------------------------
  
  /**
   * Override, we need to know when we are retaining configuration.
   */
  
  @Override public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  //---------------------------------------------------------------------------
  
  /**
   * @see Activity#onRestoreInstanceState
   */
  
  @Override protected void onRestoreInstanceState(final Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  //---------------------------------------------------------------------------

  /**
   * @see Activity#onSaveInstanceState
   */
  
  @Override public void onSaveInstanceState (Bundle map)
  {
    super.onSaveInstanceState(map);
    
    if (gettingTrackInfoItem != null)
      map.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    map.putString("LastBad7Html", lastBadUrl);
    map.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live sheet only while it is showing. Otherwise no offset
    // is stored, and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View v =
          trackInfoView.findViewById(R.id.scrollview);
      if (v != null)
      {
        trackInfoScrollY = v.getScrollY();
        map.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    map.putString("TrackInfoTitle", trackInfoTitle);
    map.putString("TrackInfoAlbum", trackInfoAlbum);
    map.putString("TrackInfoArtist", trackInfoArtist);
    map.putString("TrackInfoYear", trackInfoYear);
    map.putString("TrackInfoShoutcast", trackInfoShoutcast);
    map.putString("TrackInfoDescription", trackInfoDescription);
    map.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    map.putBoolean("NeedRefreshAction", needRefreshAction);
    map.putBoolean("PlaylistIsExpandable", playlistExpandable);
    map.putString("StatusText", statusText);
  }
  
  //---------------------------------------------------------------------------
  
  private final void updateIndicators ()
  {
    // Both indicators follow the modes stored in the preferences.
    updateShuffleIndicator(shuffleMode());
    updateRepeatIndicator(repeatMode());
  }
  
  //---------------------------------------------------------------------------
  
  /**
   * Hands the given playlist to the audio service, carrying over the
   * current track and player state when the service holds the same list.
   */
  
  private final void applyPlaylistToService (final Playlist plist)
  {
    // Nothing happens without a service or a list.
    if (audioService == null || plist == null)
      return;
    
    Playlist playing = audioService.getPlaylist();
    
    // A service without a list simply receives plist below.
    if (playing != null)
    {
      Playlist.sync();
      
      // If the service's list does not match the playlist field, the call goes on only when that
      // list is sameAs plist, and the service's current track is then located in plist. Both
      // callers pass the playlist field itself as plist.
      if (!playing.matches(playlist))
      {
        if (!playing.sameAs(plist))
          return;
        
        int index = playing.getCurrentIndex();

        // The service's own index is trusted when its item equals the service's current item;
        // otherwise plist is searched by item, then by URL. Example: index 3 no longer holds the
        // current item, indexOf finds it at row 5 of plist, and row 5 becomes current.
        if (index == -1 ||
            !AudioItem.equal(playing.getItem(index),
                                   audioService.getCurrentItem()))
        {
          AudioItem item = audioService.getCurrentItem();
          
          if (item != null)
          {
            index = plist.indexOf(item);
            if (index == -1)
              index = plist.indexOf(item.url);
          }
          else
            index = -1;
        }
        
        if (plist.isValidIndex(index))
          plist.setCurrentIndex(index);
      }
      // The service's player state is copied to plist whenever the service holds a list.
      plist.playerState = audioService.getState();
    }

    // startIndex is reset to 0, as in the other hand-offs to the service.
    audioService.setPlaylist(plist);
    audioService.startIndex = 0;
  }
  
  //---------------------------------------------------------------------------
  
  private final void expandPlaylist ()
  {
    // Asks the manager to rebuild the list from the resource arrays. A list built here without
    // tracks, with the same key and the stored modes, goes first through setCurrentPlaylist.
    // SAVE_AFTER_EXPANDING asks for the result to be saved. The spinner stays until
    // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
    Intent intent = new Intent("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio504295_PlaylistManager.class);
    Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
    
    ex.key = "Audio504295/playlist_944299_628627_504295";
    ex.expandMode = Playlist.ExpandMode.AUTOMATIC;
    ex.shuffleMode = shuffleMode();
    ex.repeatMode = repeatMode();
    ex.className = getClass().getName();
    Playlist initialPlaylist = ex.build();
    
    Audio504295_PlaylistManager.setCurrentPlaylist(initialPlaylist);
    intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio504295_track_files);
    intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio504295_track_titles);
    intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio504295_track_descriptions);
    intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio504295_track_types);
    intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME",
            "Audio504295_playlist.json");
    intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
    startService(intent);
    
    showRefreshItem();
  }
  
  //---------------------------------------------------------------------------
  
  /**
   * Called upon return from switching activities.
   */
  
  @Override protected void onRestart ()
  {
    super.onRestart();
    
    // For expandable lists, the manager's last status decides: EXPANDED runs the expansion again,
    // SAVED reloads the file with a one-day age limit, and other statuses change nothing.
    if (playlistExpandable)
    {
      AdHelper.reset();
      
      PlaylistStatus result = Audio504295_PlaylistManager.readStatus(this);
      
      if (result == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (result == PlaylistStatus.SAVED)
        scheduleLoad(DateUtils.DAY_IN_MILLIS);
    }
  }

  //---------------------------------------------------------------------------
  
  @Override public void onClick (View v)
  {
    if (v == null)
      return;
    
    Intent intent;
    int vId = v.getId();
    
    // Play hands this list to the service and starts the list's current row, or row 0 when there
    // is no list.
    if (vId == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        intent = new Intent(audioService.getPlayAction(), null, Audio504295.this, audioService.getClass());
        intent.putExtra("net.mivorio.dev628627.app944299.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0);
        startService(intent);
        eventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (vId == R.id.pause)
    {
      if (audioService != null)
      {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (vId == R.id.stop)
    {
      if (audioService != null)
      {
        intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
        startService(intent);
      }
    }
    else if (vId == R.id.prev)
    {
      // Previous and next go to the service when it plays this list. Otherwise they move the
      // list's own cursor and redraw the rows.
      if (isPlayingCurrentPlaylist())
      {
        intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null)
          a.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
    }
    else if (vId == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null)
          a.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
    }
    else if (vId == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE; a mode other than SEQUENTIAL turns it off.
      if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (vId == R.id.indicator_repeat)
    {
      // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS, then back to OFF.
      switch (repeatMode())
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  //---------------------------------------------------------------------------
  
  /**
   * Called when the activity is finishing
   */
  
  @Override protected void onDestroy()
  {
    // Cancels a running info lookup, so AsyncTask does not deliver its result to this finishing
    // activity, and drops the service reference. Unbinding happens in onStop.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  //---------------------------------------------------------------------------
  
  @Override protected Dialog onCreateDialog(final int id)
  {
    switch (id)
    {
    case DLG_INFO:
      // The sheet view is kept in trackInfoView so trackInfoText and onSaveInstanceState can reach
      // it once the dialog exists.
      trackInfoView = LayoutInflater.from(this)
              .inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this)
         .setView(trackInfoView)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
         {
           @Override public final void onClick(DialogInterface dialog,
                                               int which)
           {
             // Closing the sheet with OK or by cancelling clears showingTrackInfo, so it is not
             // restored after recreation.
             showingTrackInfo = false;
           }
         })
         .setOnCancelListener(new DialogInterface.OnCancelListener()
         {
           @Override public final void onCancel (DialogInterface dialog)
           {
             showingTrackInfo = false;
           }
         })
         .create();
      
    case DLG_STATUS:
      {
        ProgressDialog dialog = new ProgressDialog(this);
      
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling the progress dialog aborts the lookup. When there is no task, as after the
        // direct empty result for a repeated bad stream, nothing is done.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override public final void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(Audio504295.DLG_STATUS);
            }
          }
        });
        return dialog;
      }
    
    default:
      return super.onCreateDialog(id);
    }
  }
  
  //---------------------------------------------------------------------------
  
  @Override protected void onPrepareDialog(int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    switch (id)
    {
    case DLG_INFO:
      // The sheet is filled only while it should be showing and its view exists.
      if (!showingTrackInfo || trackInfoView == null)
        break;
      
      trackInfoText(trackInfoView);
      break;
    
    case DLG_STATUS:
      {
        final AudioItem item = gettingTrackInfoItem;
        
        // There is no item to look up, for example after the lookup was cleared. The progress
        // dialog is removed in a posted call that runs after this prepare returns.
        if (item == null)
        {
          if (handler != null)
            handler.post(new Runnable ()
            {
              @Override public void run ()
              {
                removeDialog(DLG_STATUS);
              }
            });
          break;
        }
        // Live streams are queried by URI through DialogController. When differsFromLastBad returns false,
        // no query is made and an empty result is shown at once.
        if (item.type.isLiveStream())
        {
          // Live stream: query the server status page unless it failed before
          if (differsFromLastBad(item.url))
          {
            gettingTrackInfoItem = item;
            
            // The callback is built with this activity and the item, and the stream URL is the
            // task's argument.
            trackInfoTask = new DialogController(new Audio504295_DialogResultCallback(this, item));
            trackInfoTask.execute(new String[] {item.url});
          }
          else
            showTrackInfo(item, DialogResult.empty());
          break;
        }
        
        gettingTrackInfoItem = item;
        
        LoadCallback listener = new Audio504295_TrackInfoLoadCallback(this, item);
        
        // Asset tracks are opened from the list's asset folder, or from the assets root when the
        // folder is empty. An open failure clears the lookup and shows the track's own title and
        // description.
        if (item.isAsset())
        {
          trackInfoTask = new AssetInfoTask (listener);
          try
          {
            String assetRelativePath;
            String realFilename = item.url;
            String dirName = playlist != null ? playlist.folder : null;
            
            // Example: folder "music" and URL "a.mp3" open "music/a.mp3"; an empty or null folder
            // opens "a.mp3".
            if (dirName != null && !"".equals(dirName))
              assetRelativePath = dirName + "/" + realFilename;
            else
              assetRelativePath = realFilename;

            AssetFileDescriptor afd = getAssets().openFd(assetRelativePath);
            ((AssetInfoTask)trackInfoTask).execute(new AssetFileDescriptor[] {afd});
          }
          catch (IOException x)
          {
            x.printStackTrace();
            
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            
            if (handler != null)
              handler.post(new Audio504295_ApplyTrackInfoRunnable(this, item));
          }
        }
        else
        {
          // Other tracks are read by URL through UrlInfoTask, with the same callback.
          trackInfoTask = new UrlInfoTask(listener);
          
          ((UrlInfoTask)trackInfoTask).execute(new String[] {item.url});
        }
      }
      break;
    }
  }
  
  //---------------------------------------------------------------------------
  
  @Override public boolean onOptionsItemSelected(MenuItem mItem)
  {
    int id = mItem.getItemId();
    boolean handled = true;
    
    switch (id)
    {
    // Refresh keeps the scroll row and rebuilds the list through the manager.
    case R.id.refresh:
      savePosition();
      expandPlaylist();
      eventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.stop:
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                   audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.share:
      {
        String nowPlaying;
        String EXTRA_BODY_TEXT = "";
        AudioItem ai;
          
        // Share text comes from the service's now-playing text when it has a track, followed by
        // the item's URL when hasLink is true. Otherwise it comes from the list's current item
        // through describeTrack, and as a last resort from the app name.
        if (audioService != null && audioService.hasTrack())
        {
          nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track)))
            EXTRA_BODY_TEXT = getString(R.string.listening_to, nowPlaying);
          ai = audioService.getCurrentItem();
          if (ai != null && ai.hasLink())
          {
            if (EXTRA_BODY_TEXT.length() > 0)
              EXTRA_BODY_TEXT += ' ';
            EXTRA_BODY_TEXT += ai.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          ai = playlist.getCurrentItem();
          EXTRA_BODY_TEXT = describeTrack(ai);
        }
        
        if (EXTRA_BODY_TEXT.length() == 0)
          EXTRA_BODY_TEXT = getString(R.string.listening_to,
                  AppNames.getName(this, appNameId));
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, EXTRA_BODY_TEXT);
        startActivity(intent);
      }
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
              .show();
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      // handled stays false, so the superclass also sees the shuffle choice after the mode is set.
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      // Repeat choices take effect only when there is a list; without one they are passed to the
      // superclass.
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      else
        handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      else
        handled = false;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      else
        handled = false;
      break;
    default:
      handled = false;
    }

    if (!handled)
    {
      if (!super.onOptionsItemSelected(mItem))
        return false;
    }
    return true;
  }

  //---------------------------------------------------------------------------

  @Override public boolean onPrepareOptionsMenu(final Menu menu)
  {
    // shuffle_mode menu
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    
    // Checks the submenu entries that match the stored modes before the menu is shown.
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      
      if (subMenu != null)
      {
        Playlist.ShuffleMode mode = shuffleMode();
        int shuffleItem = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        
        item = subMenu.findItem(shuffleItem);
        if (item != null)
          item.setChecked(true);
      }
    }
    
    // repeat_mode menu
    item = menu.findItem(R.id.repeat_mode);

    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = repeatMode();
        int repeatItem = R.id.repeat_mode_off;
        
        switch (mode)
        {
        case ONE_TRACK:
          repeatItem = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatItem = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        
        item = subMenu.findItem(repeatItem);
        if (item != null)
          item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }
  
  //---------------------------------------------------------------------------
  
  @Override protected void onStart ()
  {
    super.onStart();
    
    // playerType is read again from the podcast preferences on each start.
    playerType = PodcastPreferences.getPlayerType(this);
    
    // Binds with a START action unless a binding exists or is pending; onServiceConnected finishes
    // the setup.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      
      Intent intent = new Intent("net.mivorio.dev628627.app944299.audio.action.START", null, this,
                                 AudioService.class);

      intent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Register for messages from the service while we're running
    if (audioServiceReceiver == null)
    {
      // Each receiver is registered with the local broadcast manager under the default category
      // and is unregistered again in onStop.
      IntentFilter filter = new IntentFilter("net.mivorio.dev628627.app944299.broadcast.STATE_CHANGED");

      filter.addAction ("net.mivorio.dev628627.app944299.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction ("net.mivorio.dev628627.app944299.broadcast.POSITION_CHANGED");
      filter.addAction ("net.mivorio.dev628627.app944299.broadcast.TRACK_CHANGED");
      filter.addAction ("net.mivorio.dev628627.app944299.broadcast.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev628627.app944299.SetRingtoneService.RINGTONE_SET");

      filter.addAction ("net.mivorio.dev628627.app944299.SetRingtoneService.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver,
                              filter);
    }

    // Shows the idle display until the service connects and calls refreshPlayback again.
    refreshPlayback();
  }

  //---------------------------------------------------------------------------
  
  @Override protected void onStop ()
  {
    super.onStop();
    
    // An expandable list is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable &&
        !Audio504295_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // Both flags are tested, so a bind that is still pending is also undone.
    if (serviceBound || serviceBinding)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // Cached views are dropped, so the next start looks them up afresh.
    trackTitleView = null;
    seekBar = null;
    
    // Removes the spinner and any spinner request still waiting for the menu.
    hideRefreshItem();
  }
  
  //---------------------------------------------------------------------------
  
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Broadcasts are ignored unless the service holds this list, so another list's events do not
     * change these controls.
     */
    @Override public void onReceive (Context context, Intent intent)
    {
      final String action = intent.getAction();
      
      if (!isPlayingCurrentPlaylist())
        return;
      
      if ("net.mivorio.dev628627.app944299.broadcast.STATE_CHANGED".equals(action))
      {
        String s = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.STATE");
        
        intent.getIntExtra("net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0);
        
        // The state extra must be an AudioService.State name; a missing or unknown one makes
        // valueOf throw.
        switch (AudioService.State.valueOf(s))
        {
        // Preparing: shows the new title, switches to the pause button and zeroes the progress.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updateControls(true);
          stopBlink();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;
        // Stopped: resets the progress and controls, and blanks the title unless it already reads
        // no_track.
        case Stopped:
          resetSeekBar();
          updateControls(false);
          stopBlink();
          if (statusText != null && !statusText.equals
                      (getString(R.string.no_track)))
            setTrackTitle("");
          break;
        case Playing:
          refreshPlayback();
          updateControls(true);
          stopBlink();
          break;
        // Paused: shows the play button and flashes the time label.
        case Paused:
          updateControls(false);
          if (blinkTask != null)
            blinkTask.start();
          break;
        default:
          break;
        }
        
        // Rows are redrawn after each state change so the current row reflects it.
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null)
          a.notifyDataSetChanged();
      }
      else if ("net.mivorio.dev628627.app944299.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("net.mivorio.dev628627.app944299.extra.SEEK_POSITION",
                                            0);
          
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      }
      else if ("net.mivorio.dev628627.app944299.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty text becomes no_track. While the service is stopped, a title other than
        // no_track is replaced by a blank one.
        String s = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.NOW_PLAYING_TEXT");
        
        if (s == null || s.length() == 0)
          s = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                 && statusText != null && !statusText.equals
                        (getString(R.string.no_track)))
        {
          s = "";
        }
        setTrackTitle(s);
      }
      else if ("net.mivorio.dev628627.app944299.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("net.mivorio.dev628627.app944299.broadcast.ERROR".equals(action))
      {
        // An error message replaces the title; since statusText keeps it, refreshPlayback does not
        // overwrite it with the now-playing text.
        String s = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.ERROR_MESSAGE");
        
        if (s != null)
          setTrackTitle(s);
      }
    }
  }

  //---------------------------------------------------------------------------
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override public void onReceive (Context context, Intent intent)
    {
    }
  }

  //---------------------------------------------------------------------------
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override public void onReceive (Context context, Intent intent)
    {
      final String action = intent.getAction();
      
      if (!"net.mivorio.dev628627.app944299.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "net.mivorio.dev628627.app944299.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  //---------------------------------------------------------------------------
  
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override public void onReceive (Context context, Intent intent)
    {
      final String action = intent.getAction();
      
      if ("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed against the old list, before playlist is replaced; a service with no list also
        // counts. The loaded list then takes the stored modes, goes to the service, is shown and
        // saved, and, if the service was on this list, is installed there again before the
        // controls are refreshed.
        boolean playingList = audioService != null &&
                              (audioService.getPlaylist() == null ||
                               audioService.getPlaylist().sameAs(playlist));
        Playlist.RepeatMode repeatMode = repeatMode();
        Playlist.ShuffleMode shuffleMode = shuffleMode();
        Playlist plist = Audio504295_PlaylistManager.getCurrentPlaylist();
        
        if (plist != null)
        {
          playlist = plist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          applyPlaylistToService(playlist);
          refreshList();
          updateIndicators();
          savePlaylist();
          
          if (playingList)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          
          refreshPlayback();
          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.State.Paused)
          {
            if (blinkTask != null)
              blinkTask.start();
          }
        }
      }
      else if ("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Run the expander
        
        expandPlaylist();
      }
      else if ("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Handled as for a loaded list, except that it is not saved here and the spinner is hidden
        // afterwards, even when no list came back.
        boolean playingList = audioService != null &&
                              (audioService.getPlaylist() == null ||
                               audioService.getPlaylist().sameAs(playlist));
        Playlist.RepeatMode repeatMode = repeatMode();
        Playlist.ShuffleMode shuffleMode = shuffleMode();
        Playlist plist = Audio504295_PlaylistManager.getCurrentPlaylist();
        
        if (plist != null)
        {
          playlist = plist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          refreshList();
          updateIndicators();
          if (playingList)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshItem();
      }
      else if ("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status extra names a PlaylistStatus, and an unknown name makes valueOf throw.
        // Expansion errors hide the spinner; save and load errors change nothing here.
        String statusStr = intent.getStringExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS");
        
        if (statusStr != null)
        {
          PlaylistStatus result = PlaylistStatus.valueOf(statusStr);
          
          switch (result)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            hideRefreshItem();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  //---------------------------------------------------------------------------
}
