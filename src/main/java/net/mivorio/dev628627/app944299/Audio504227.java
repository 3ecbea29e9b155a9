/*
 * Shows an audio playlist in a RecyclerView with a control bar, and drives a bound playback
 * service from it. The playlist is either built at once from resource arrays or loaded and
 * expanded by a playlist manager service. The manager's broadcasts reach PlaylistManagerReceiver,
 * which installs the list and passes it to the service through syncServicePlaylist. Playback state
 * comes back through AudioServiceReceiver and a one-second progress runnable. onStart binds the
 * service and registers the receivers, and onStop unbinds and unregisters them, so the two must
 * stay paired. Context-menu actions set a track as a system sound after permission steps, share
 * it, or open a track-info sheet filled by background lookups.
 */
package net.mivorio.dev628627.app944299;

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

public class Audio504227 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * True while the track-info sheet should be on screen. showTrackInfo and TrackInfoLoadCallback
     * set it, and the sheet's OK and cancel handlers clear it. onPrepareDialog fills the sheet
     * only while it is true, and it survives recreation through SHOW_TRACK_INFO.
     */
    boolean showingTrackInfo;
    /**
     * Text sections of the track-info sheet. Each is filled by showTrackInfo or
     * TrackInfoLoadCallback, saved under the TRACK_INFO_ keys and read back in onCreate. An empty
     * or null value hides that section, except the title, which falls back to a no-title string.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackDescription;
    String trackTitle;
    String trackShoutcast;

    private static boolean verboseTransitions = true;

    // Checks whether a parent activity can be reached.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Context-menu group id for the track-info entry. onContextItemSelected switches on the group
     * id, so this value must stay apart from Menu.FIRST through Menu.FIRST + 3 (1 to 4) and from
     * the numeric groups 11 to 19.
     */
    private static final int MENU_SHOW_TRACK_INFO = 6;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";

    // The playlist for this activity.
    private Playlist playlist;

    /**
     * Assigned in onCreate before anything else reads it. Its adapter is created on the first
     * refreshPlaylistView call, and rows are redrawn through notifyDataSetChanged on that adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onStart
     * creates and registers one only when it is null, and onStop unregisters and nulls it, so a
     * repeated onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The refresh action item, kept only when needRefreshAction held as the menu was built;
     * otherwise null. showRefreshItem and hideRefreshItem swap a progress view in and out of it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show the refresh spinner that was made before the options menu
     * existed. onCreateOptionsMenu honours it, hideRefreshItem clears it, and it is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set when the track arrays are
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Background cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private Audio504227.CacheSyncTask cacheTask;

    /**
     * Index passed to AppNames for the fallback share text; it stays -1 until onCreate looks it
     * up.
     */
    int appNameIndex = -1;

    /**
     * When set and no autoPlayTrack is pending, the next service connection or playlist refresh
     * starts track 0 and clears this flag. onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Views cached lazily through findViewById. onStop drops seekBar and trackTitleView, and
     * playTrack also drops trackTitleView, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle, kept even if the title view was missing. Comparing it
     * with the no_track string decides whether later broadcasts and refreshPlaybackUi may
     * overwrite the title. It is restored after recreation.
     */
    private String statusText;
    /**
     * Muted toolbar swatch, used as the music controls' background once onToolbarSwatchReady
     * delivers one.
     */
    private int swatchColor;

    /**
     * One toast reused by every showToast call, so quick mode toggles replace the visible message
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    private boolean serviceBound = false; // has the playback service been bound now?
    /**
     * Stops onStart from binding a second time while a bind is pending. onStop unbinds when either
     * flag is set and then clears both.
     */
    private boolean bindRequested = false; // has the start service request been made?

    /**
     * Each option starts true. onCreateContextMenu adds an entry only when its flag is set, and
     * onContextItemSelected checks the same flag again before acting. showShareAction governs the
     * toolbar share icon instead.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Second step of setting a system sound, after WRITE_SETTINGS is known to be held. The request
     * is stored in pendingRequestCode and pendingRequestArg first, because the storage permission
     * answer arrives later in onRequestPermissionsResult. That answer is keyed by the same type
     * value, used here as the request code. With the permission already granted, the type is
     * mapped to a RingtoneManager type at once.
     */
    private void setSoundWithPermission(int type, int index) {
        // Temporarily store the request to set a sound.
        pendingRequestCode = type;
        pendingRequestArg = index;

        // Check storage permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored type doubles as the permission request code.
                                    // onRequestPermissionsResult matches it against the
                                    // REQUEST_SET_ constants and reads the row index from
                                    // pendingRequestArg.
                                    ActivityCompat.requestPermissions(Audio504227.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                // Refusal, or any other button, drops the stored request so
                                // nothing later acts on it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Clear pending request.
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Clear pending request.
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
                );

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // A type other than the three REQUEST_SET_ constants matches no case and sets
                // nothing, but the pending request below is still cleared.
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending request.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Refresh the playlist.
     *
     * @param maxAgeMS the maximum age in milliseconds to accept from a saved playlist or
     *                 zero to force refresh.
     */
    private void loadPlaylist(long maxAgeMS) {
        // Start loading the playlist from storage.
        Intent intent = new Intent("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.action.LOAD",
                null, this, Audio504227_PlaylistManager.class);

        // savePlaylist and expandPlaylist use the same file name, so this load reads what they
        // wrote. The manager's answers are handled by PlaylistManagerReceiver, where
        // PLAYLIST_NOT_LOADED leads to expandPlaylist.
        intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", "Audio504227_playlist.json");
        // onCreate passes 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) for a normal start, and 0
        // when a track-info lookup or sheet is being restored. onRestart passes the one-day value.
        intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and touches outside the dialog, which reach neither button.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Receives the live-stream metadata result, or DialogResult.empty() when the lookup is
     * skipped. The lookup is forgotten at once. All dialog and view work is posted to uiHandler,
     * the handler built with the activity, so it runs on that thread whatever thread delivered the
     * result. onPrepareDialog shows the fields filled here.
     */
    void showTrackInfo(final AudioItem item, final DialogResult info) {
        infoTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(LOADING_TRACK_INFO_DIALOG);
                    // DialogResult.empty() is compared by reference: an empty result is treated as a
                    // shared instance, not as equal content.
                    if (info != null && info != DialogResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, an item titled Radio and a result titled Song give Radio, a
                        // blank line, then Song. A result with an empty title leaves just Radio.
                        trackTitle = info.getTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator +
                                        info.getTitle() : item.title;

                        StringBuilder sb = new StringBuilder();
                        // Any non-zero status reads as online. The remaining lines show current
                        // and unique listeners, peak, maximum and bitrate, and the last line has
                        // no trailing separator.
                        sb.append(getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate,
                                info.bitrate));

                        trackShoutcast = sb.toString();
                    } else {
                        // With no result, the stream section stays empty and onPrepareDialog hides
                        // it.
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // A stream lookup gives no artist, album or year, so those sections are
                    // blanked and hidden. The scroll is reset so the sheet opens at its top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies the fields above into the
                    // sheet's views.
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad(item.url);
                }
            });
        }
    }

    // The track-info helpers' hooks: release the finished lookup; refresh the sheet's views, which
    // onPrepareDialog fills each time the sheet is shown; open the sheet at the top.
    static void clearTrackInfoLookup(Audio504227 audio) { audio.infoTask = null; audio.gettingTrackItem = null; }
    static void refreshTrackInfoViews(Audio504227 audio) { }
    static void resetTrackInfoScroll(Audio504227 audio) { audio.trackInfoScrollY = 0; }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, redraws the rows
     * and the indicator, stores the mode and optionally toasts. The service's list is shuffled
     * separately only when there is no activity list or sameOrder reports that the two differ.
     * When sameOrder reports they agree, the order produced above is kept.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playing = null;
        if (audioService != null)
            playing = audioService.getPlaylist();
        if (playing != null) {
            playing.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !playing.sameOrder(playlist))
                    playing.shuffle();
            }
        }
        // The rows show the new order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateShuffleIndicator(mode);

        // From now on getShuffleMode returns the stored name, because it reads preferences before
        // the playlist's own field. commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only taps on the indicator show a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
     * in the active colour, and ALL_TRACKS the plain icon in the active colour. Any other value
     * looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    indicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Same pattern as setShuffleMode. The mode goes to the service first, then to the activity's
     * playlist, the indicator, and the stored REPEAT_MODE value that getRepeatMode reads; an
     * optional toast follows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The pause button shows only when playback is on and the service is playing this activity's
     * playlist. For example, while the service plays another playlist, the play button stays
     * visible even though playing is true.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * When a live stream's url equals this value, onPrepareDialog skips the metadata lookup and
     * opens the sheet with an empty result. It is saved and restored under LAST_BAD_HTML.
     */
    volatile String lastBadUrl;

    /**
     * A null url also returns false, so a stream without a url is never looked up.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Returns false when no cache service is bound or the name is null or empty. Otherwise it
     * checks for a file at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Final step of setting a system sound. It needs mounted external storage, a valid index, a
     * track that is not a live stream and, for a ringtone, a device with telephony. Each failure
     * shows a long toast instead. Success hands the item, its folder and the RingtoneManager type
     * to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null and reaches the could-not-get-item toast.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).
                                show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).
                                show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev628627.app944299.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev628627.app944299.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev628627.app944299.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                            show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Builds share text from a track's tags, wrapped in the listening_to string. With a title, the
     * tags present follow in parentheses in artist, album, year order. For example, title Song,
     * artist Band and year 1999 give Song (Band, 1999), and an album alone gives Song (Album).
     * Items with a link get their url appended after a space. Without a title, the url alone is
     * used.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist, hasAlbum, hasYear;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                // With no tags at all the bare title is used, with no empty parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.hasLink()) {
                    text += (text.length() > 0) ? " " : "";
                    text += item.url;
                }
            } else {
                // No title: fall back to the url, or leave the text empty if there is none.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Both colours start at the same fixed value until applyToolbarColors runs. onCreate calls it
     * with -1, and onToolbarSwatchReady calls it again with the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Derives the control colours. A swatch of -1 means none was supplied, so the active colour
     * comes from the toolbar_theme style's primary colour, or keeps its previous value if that
     * attribute does not resolve. The inactive colour is the style's secondary colour, with the
     * active one as default, or else equals the active one. Play, pause, prev, next, the title and
     * the times take the active colour. The shuffle and repeat indicators start inactive until
     * their update methods recolour them.
     */
    private void applyToolbarColors(int swatch) {

        if (swatch != -1) {
            activeColor = swatch;
        } else {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, theme));
            }
        }

        // The inactive colour defaults to the active one in case the theme attribute resolves to
        // 0.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, theme), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    /**
     * Lazily finds the current-time view; the blinker also toggles this cached view.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Plays the row at trackIndex. The index is applied to the activity's playlist and the item is
     * fetched through the adapter, so nothing is sent without an adapter, an item at that
     * position, or a service. The service is given this playlist, then the play action carries the
     * index. If the service is not yet bound, binding with the same intent lets onServiceConnected
     * refresh the screen.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // The start index and autoplay are reset before each explicit play so an earlier PLAY
            // still waiting for its playlist does not carry over.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("net.mivorio.dev628627.app944299.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi write the service's
            // now-playing text into the title again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Handles playback broadcasts from the service, received through the local broadcast manager.
     * Every broadcast is ignored unless the service's playlist is this activity's playlist, so
     * another screen's playback leaves this one alone.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check if this broadcast concerns us.
            boolean isOurList = isPlayingThisPlaylist();
            if (!isOurList)
                return;

            if ("net.mivorio.dev628627.app944299.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.STATE");
                int remoteType = intent.getIntExtra("net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of an AudioService.State constant; Enum.valueOf
                // throws for a missing or unknown name.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Paused: show the play button and blink the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Playing: refreshPlaybackUi sets the seek range and starts the one-second
                    // progress updater before the buttons flip.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Stopped: rewind the bar and the time, and blank the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing: the pause button is shown while the track loads, and the title
                    // takes the service's now-playing text.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                }

                // The rows are redrawn after every state change so the playing row's marking
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev628627.app944299.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when the seek bar has been cached, which
                // refreshPlaybackUi or the Stopped branch does.
                if (seekBar != null) {
                    int seek = intent.getIntExtra("net.mivorio.dev628627.app944299.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTime(TimeFormat.format(seek));
                }
            } else if ("net.mivorio.dev628627.app944299.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty one is blanked when the service is
                // stopped and the title does not already read no_track, matching the Stopped
                // branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev628627.app944299.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("net.mivorio.dev628627.app944299.broadcast.ERROR".equals(action)) {
                // The error message replaces the title line; a broadcast without the extra changes
                // nothing.
                String error = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value is saved and compared
     * even when the view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands a newly loaded playlist to the playback service, keeping the service's
     * current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to playlist before calling, so the matches check below
        // compares against the new list. When the service holds a list that does not match but is
        // sameAs the new one, the current track is carried across. The service's index is kept if
        // it still points at its current item; otherwise the item is searched in the new list,
        // first as an item, then by url.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that neither matches nor is sameAs the new list holds other
                    // content, so the method returns and the service keeps its list.
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // Try to preserve the current track.
                    int prevIndex = servicePlaylist.getCurrentIndex();
                    // Example: if the service's index 3 still holds its current item, the new
                    // list's current index becomes 3. If the index is -1 and the current item sits
                    // at 5 in the new list, 5 is used. An item found nowhere yields -1, which is
                    // applied only if isValidIndex accepts it.
                    if (prevIndex == -1 ||
                            !AudioItem.equal(servicePlaylist.getItem(prevIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            prevIndex = newPlaylist.indexOf(item);
                            if (prevIndex == -1) {
                                // Fall back to matching by url.
                                prevIndex = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            prevIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(prevIndex)) {
                        newPlaylist.setCurrentIndex(prevIndex);
                    }
                }
                // The new list takes the service's player state, then replaces the service's list
                // with the start index reset. A service with no list gets the new one directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results. samePlaylist is computed before playlist is
     * replaced, from the service's list and the old activity list. The stored shuffle and repeat
     * modes are then written onto the new list, so the preferences, not the loaded data, decide
     * them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist has been loaded -- is it usable?
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio504227_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list comes from the manager's static current playlist, not from the
                    // intent; a null there leaves the old list in place.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved back through savePlaylist, which also publishes this list as the
                    // manager's current playlist.
                    savePlaylist();
                    // samePlaylist also requires a bound service, so audioService is non-null
                    // inside this branch.
                    if (samePlaylist) {
                        // Switch service to new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the UI refresh, a paused service on this playlist restarts the
                    // blinking elapsed time, as in onServiceConnected.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }

                }
            } else if ("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: rebuild it from the resource arrays.
                // PlaylistManagerReceiver handles the result under PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist has been expanded -- is it usable?
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same handling as PLAYLIST_LOADED, except that no save starts here, since
                // expandPlaylist asks the manager to save after expanding. The refresh spinner is
                // hidden whether or not a list arrived.
                Playlist expandedPlaylist = Audio504227_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        // Switch service to new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, by hiding the spinner; loading and saving errors
                // leave the screen as it is.
                String statusString = intent.getStringExtra(
                        "net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService results. Both branches are empty, so success and failure change
     * nothing on screen here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev628627.app944299.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev628627.app944299.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Preferences win. The stored name, or SEQUENTIAL when none is stored, is parsed with valueOf,
     * which throws for a name that is not a ShuffleMode constant. The playlist, the service and
     * the SEQUENTIAL default are consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.
                    valueOf(prefs.getString(PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same rules as getShuffleMode, with REPEAT_MODE and an OFF default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.
                    valueOf(prefs.getString(REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Keys in the named preferences file from getPrefs; both hold enum constant names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * A file opened by a fixed name. It is separate from the per-activity file that getPreferences
     * returns, which holds the list position and player state instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev628627.app944299.AudioActivity", Context.MODE_PRIVATE);
    }

    // Set while the activity is retained across a configuration change.
    private boolean retainedForConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True when Playlist.isExpandable accepts the track arrays. It selects the manager-based load
     * or expand path in onCreate, makes onStop save and onRestart reload, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Save current playlist position.
     */
    private void savePlaylistPosition() {
        // Stores the first fully visible row so refreshPlaylistView can scroll back to it, plus
        // the playlist's player state name and current index. An empty list, or one with no fully
        // visible row, gives RecyclerView.NO_POSITION, which is saved as 0.
        if (layoutManager != null) {
            // Save the first completely visible item.
            int firstCompletelyVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (firstCompletelyVisiblePos != RecyclerView.NO_POSITION) ? firstCompletelyVisiblePos : 0;

            // Save information to our preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Each value serves at once as the context action's request type, the permission request code
     * and the stored pendingRequestCode. The values must stay distinct from each other and from
     * REQUEST_SHOW_WRITE_SETTINGS_DIALOG.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * False without a bound service or a playlist; otherwise sameAs decides. Most service-driven
     * UI changes, and the prev and next buttons, depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts; any other type
     * throws IllegalArgumentException. setRingtoneFromItem passes only the three RingtoneManager
     * constants.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            default: throw new IllegalArgumentException("Invalid type: " +
                    type);
        }
        return getString(nameRes);
    }

    /**
     * From Android 6.0 (API 23) on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite. Earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio504227.this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a manager reporting
     * PHONE_TYPE_NONE hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null ||
                telManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult recognises that screen's
     * return by this value.
     */
    private static final int REQUEST_SHOW_WRITE_SETTINGS_DIALOG = 50;
    /**
     * Intent extra name read in onCreate.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * The pending sound request: a REQUEST_SET_ type and a row index. -1 in both means nothing is
     * pending. They are set together and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Request sound permission.
     *
     * @param type the type of sound to request.
     * @param index the index of the selected track from the playlist.
     */
    private void requestSettingsPermission(int type, int index) {
        // Temporarily store the request to set a sound.
        pendingRequestCode = type;
        // Stored before the dialog, so onActivityResult can resume the same request after the
        // system screen returns.
        pendingRequestArg = index;

        // Asynchronously verify that we should proceed with the operation.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package. The
                                // outcome arrives in onActivityResult with
                                // REQUEST_SHOW_WRITE_SETTINGS_DIALOG.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev628627.app944299"));
                                startActivityForResult(intent, REQUEST_SHOW_WRITE_SETTINGS_DIALOG);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending request.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending request.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static final String LIST_INDEX = "listIndex";

    /**
     * Returns the type of activity reported to analytics.
     *
     * @return the type of activity recorded in analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the screen name reported to analytics.
     *
     * @return the title of the activity recorded in analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504227_activity_title);
    }

    /**
     * Saves what onCreate restores. The pending lookup item is stored only when one exists. The
     * sheet's scroll offset is measured only while the sheet is showing and its view exists;
     * otherwise no offset is stored and onCreate restores 0. Menu and status flags follow.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {

        super.onSaveInstanceState(savedState);

        if (gettingTrackItem != null) {
            savedState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }
        savedState.putString(LAST_BAD_HTML, lastBadUrl);

        savedState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
        // Reading the live scroll position here also updates trackInfoScrollY for the current
        // instance.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int y = scrollView.getScrollY();
                trackInfoScrollY = y;
                savedState.putInt(TRACK_INFO_SCROLL_Y, y);
            }
        }
        savedState.putString(TRACK_INFO_TITLE, trackTitle);
        savedState.putString(TRACK_INFO_ALBUM, trackAlbum);
        savedState.putString(TRACK_INFO_ARTIST, trackArtist);
        savedState.putString(TRACK_INFO_YEAR, trackYear);
        savedState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        savedState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(STATUS_TEXT, statusText);
    }

    /**
     * The muted swatch, when not -1, colours the controls' background. The normal swatch goes to
     * applyToolbarColors, where -1 falls back to theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedSwatch, int normalSwatch) {
        if (mutedSwatch != -1) {
            swatchColor = mutedSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(normalSwatch);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity. showTrackInfo and the lookup fallbacks post their dialog work through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Dialog ids for showDialog and removeDialog, dispatched in onCreateDialog and
     * onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * Bundle keys held as instance fields. The save and restore sides read the same fields, so
     * each value must not change between them.
     */
    String TRACK_INFO_TITLE = "TrackInfoTitle";
    String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    String TRACK_INFO_ARTIST = "TrackInfoArtist";
    String TRACK_INFO_YEAR = "TrackInfoYear";
    String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    String LAST_BAD_HTML = "LastBad7Html";

    String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Vertical scroll of the sheet's text, reapplied when the description section is shown; 0
     * opens the sheet at the top.
     */
    int trackInfoScrollY;
    /**
     * Content view of the current track-info sheet, inflated anew each time onCreateDialog builds
     * the sheet. Because closing calls removeDialog, the next show inflates a fresh view.
     */
    View trackInfoView;

    /**
     * Track whose info is being fetched. The context menu sets it before showDialog, and
     * onPrepareDialog reads it to start the lookup. It is cleared when a result or failure
     * arrives, and it is saved so a recreated activity's re-prepared loading dialog can restart
     * the lookup.
     */
    AudioItem gettingTrackItem;

    /**
     * The running lookup task, kept so that cancelling the loading dialog, or onDestroy, can
     * cancel it.
     */
    InfoLoadTask infoTask;

    // Identifier for dialog when searching for track info
    static final int LOADING_TRACK_INFO_DIALOG = 3;

    /**
     * Builds the screen in order. First come the local broadcast manager, the inflated controls
     * and their listeners, and the list with its layout manager. Then restored state, the launch
     * intent's auto-play row, and the playlist, which is loaded, built directly, or left to a
     * manager already busy. Theme colours are applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio504227_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub. If inflation returns null, the stub is hidden.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // All control buttons report to onClick; buttons missing from the layout are skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if you know that changes
        // in content do not change the layout size
        // of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = AppNames.getIndex(this);
        }

        // Set when a track-info lookup was pending before recreation; it forces a fresh playlist
        // load with a maximum age of 0.
        boolean haveDetailView = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                haveDetailView = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved status text back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // AUTO_PLAY_TRACK picks a row to play once both the playlist and the service exist; -1,
        // the default, means none.
        if (intent != null) {
            // handle intent
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Clears any leftover request to start track 0.
        refreshPending = false;

        // When the manager is idle, expandable track arrays go through the manager: the saved list
        // is loaded, with expansion as the fallback. Otherwise the list is built here
        // synchronously and shown at once. When the manager is already busy, its broadcasts
        // deliver the list.
        if (!Audio504227_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504227_track_types,
                    R.array.Audio504227_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved list up to one day old (86,400,000 ms). With a
                // pending lookup or an open sheet the age is 0, so the list is rebuilt fresh.
                loadPlaylist(!haveDetailView && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Built from the four track arrays with AUTOMATIC expansion and the stored modes,
                // then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio504227/playlist_944299_628627_504227";
                Playlist.PlaylistExpander tracks = expander.withTracks(this,
                        R.array.Audio504227_track_files,
                        R.array.Audio504227_track_titles,
                        R.array.Audio504227_track_descriptions,
                        R.array.Audio504227_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio504227_track_types,
                        R.array.Audio504227_track_files);
            }
            // An expansion already under way shows the spinner, or queues it through
            // progressWhenReady until the menu exists.
            if (Audio504227_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display in-content ad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Cache the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colours come first; onToolbarSwatchReady recolours the controls when a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The track-info sheet wraps a freshly inflated view. Its OK
     * button and its cancellation both clear showingTrackInfo and remove the dialog, so the next
     * showDialog rebuilds it. The loading dialog is an indeterminate progress dialog whose
     * cancellation stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                        removeDialog(TRACK_INFO_DIALOG);
                                    }
                                }).
                        setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                        removeDialog(TRACK_INFO_DIALOG);
                                    }
                                }
                        ).
                        create();
                break;

            case LOADING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With a task running, cancelling interrupts it and forgets the item, so a
                        // recreated activity does not restart the lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                // Return default result.
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. For the sheet it copies the saved text into the views. For the
     * loading dialog with a pending item, it starts the lookup that will open the sheet, so each
     * such preparation starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is refreshed when the flag is off or the view was not inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // The title line is always shown, with a fallback string when the title is
                        // empty.
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each remaining section shows its heading, divider and text only when its
                    // text is non-empty, and hides all three otherwise.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The saved scroll offset is applied only for the description. It is posted to
                    // the scroll view so it runs after this preparation has returned.
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Chooses the lookup by track kind. Live streams query their url unless it equals
            // lastBadUrl, local assets read their file descriptor, and other tracks query their
            // url.
            case LOADING_TRACK_INFO_DIALOG:
                if (gettingTrackItem != null) {
                    final AudioItem item = gettingTrackItem;
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.url)) {
                            DialogController shoutcastTask = new DialogController(new TrackInfoDialogCallback(this, item));
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.url});
                        } else {
                            // A known bad url skips the lookup and opens the sheet with the empty
                            // result.
                            showTrackInfo(item,
                                    DialogResult.empty());
                        }
                    } else {
                        // Handed to the asset or url task as its LoadCallback; its onLoaded fills
                        // and opens the sheet.
                        LoadCallback trackInfoListener = new TrackInfoLoadCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                            infoTask = assetTask;
                            try {
                                String path = item.url;
                                // A non-empty playlist folder is prefixed to the asset path, so
                                // folder music and url a.mp3 open music/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The lookup is forgotten, so onSaveInstanceState stores no item
                                // and a recreated activity does not retry this file.
                                infoTask = null;
                                gettingTrackItem = null;
                                if (uiHandler != null) {
                                    // The failure path still goes through the handler, so the
                                    // loading dialog is removed and the item's own info is shown.
                                    uiHandler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(trackInfoListener);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // The loading dialog can be re-prepared with no pending item, for example
                    // after the activity is recreated. In that case it is dismissed instead of
                    // left spinning, and the failure is reported.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoFailureRunnable(this));
                    }
                }
                break;

        }
    }

    /**
     * Inflates the options menu. The share item is forced into the toolbar as an icon when
     * showShareAction is set, or else removed. The refresh item is kept and remembered only when
     * needRefreshAction is set, and a spinner requested earlier is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled options return true. Unhandled items go to the superclass, and its answer decides
     * whether false is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text, in order of preference: the service's now-playing text plus the
                // current item's link; otherwise the playlist's current item through
                // buildListeningText; if still empty, listening_to with the app name.
                String text = "";
                // A now-playing text equal to no_track is skipped, leaving only the link if there
                // is one.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppNames.getName(this, appNameIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Add data to the intent, the receiving app will decide what to do with it.
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            // Shows the no-current-track toast and nothing more.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first, so refreshPlaylistView can scroll back to it after
            // the expanded list arrives.
            case R.id.refresh:
                // Save our current playlist position.
                savePlaylistPosition();

                // Reload using original filters.
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Sends the stop action to the service when one is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio504227.this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // Shuffle selections leave handled false, so their result comes from the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            // Repeat options act only when a playlist exists; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;

            default:
                // Do nothing
                break;
        }

        if (!handled) {
            // If we did not handle it, let our superclass try.
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Return from the write-settings screen. The result code is not used; canWriteSettings is
     * checked again. On success the stored request continues to the storage permission step;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHOW_WRITE_SETTINGS_DIALOG) {
            if (canWriteSettings()) {
                // WRITE_SETTINGS permission has been granted. Proceed with
                // setting the ringtone or notification sound.
                if (pendingRequestCode != -1 &&
                        pendingRequestArg != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // Clear pending set sound request.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the submenu entries that match the stored modes each time the menu is prepared, so the
     * check marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ensure we check the correct menu items for repeat and shuffle.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks shuffle off; any other mode checks shuffle on.
                int optionId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(optionId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }


        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF, and any unmatched mode, checks repeat off.
                Playlist.RepeatMode mode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(optionId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * autoPlayTrack is the row requested by the launch intent; -1 means none, and it is reset
     * after use.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Blink phase for the elapsed-time view. Each run of the runnable given to BlinkTask shows or
     * hides the view and flips the phase. stopBlinking leaves the view visible.
     */
    private boolean blinkVisible = false;
    private BlinkTask blinker = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The bound playback service, taken from the binder in onServiceConnected and cleared in
     * onDestroy. Its uses check it for null first, directly or through isPlayingThisPlaylist or
     * samePlaylist.
     */
    private AudioService audioService;
    /**
     * On connection the UI is redrawn from the service, and a paused service on this playlist
     * starts the blink. The two playlists are then reconciled. An empty service list receives the
     * activity's list. A sameAs list is adopted by the activity and the adapter, so the service's
     * current track and state show. A different list is left alone. Finally a pending auto-play
     * row plays, or else a refreshPending request for track 0.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Done binding -- get a reference to the local service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marks binding as complete; onStop unbinds when this or bindRequested is set.
            serviceBound = true;

            // Update the UI from the service in case it's still running.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() ==
                        AudioService.State.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Copy our playlist state to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.sameAs(servicePlaylist)) {
                    // Copy the service playlist state to our activity.
                    playlist = servicePlaylist;
                    // The start index and autoplay are reset so no earlier request replays.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An auto-play row wins over refreshPending; both are cleared once one of them
                // plays.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from the stored modes after the playlists settle.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Disconnection clears only serviceBound. bindRequested is left as it was, so onStop still
        // unbinds when it is set.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is called if the service crashes
            // or is killed by the system.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio504227_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHelper = null;
        }
    };

    // Control interface returned from AudioCacheService
    private ServiceHelper serviceHelper;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. cachedFileExists, CacheSyncTask and the download,
     * cancel, rewind and delete context actions use it when non-null; most of those fall back to
     * service intents when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Cancels any running lookup and drops the pending item before teardown. audioService is
     * dropped here, not in onStop, so it stays available between onStop and a following onStart.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Intent extra and bundle keys.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Binds to the playback service unless it is bound or already binding, registers the three
     * local receivers, then draws the playback UI. Until the connection completes the UI shows the
     * stopped state, and onServiceConnected redraws it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect early so we can receive broadcasts.

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action with player type 0; BIND_AUTO_CREATE
            // creates the service if needed.
            Intent intent = new Intent("net.mivorio.dev628627.app944299.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Playback state, position, now-playing text, track-change and error broadcasts all go to
        // one receiver.
        if (audioServiceReceiver == null) {
            // Register a receiver for the playback service broadcasts.
            IntentFilter filter = new
                    IntentFilter("net.mivorio.dev628627.app944299.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev628627.app944299.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev628627.app944299.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev628627.app944299.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev628627.app944299.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new
                    Audio504227.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Register a receiver for ringtone results.
            IntentFilter filter = new
                    IntentFilter("net.mivorio.dev628627.app944299.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev628627.app944299.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new
                    Audio504227.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Register a receiver for playlist expansion.
            IntentFilter filter = new
                    IntentFilter("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new
                    Audio504227.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Redraws from whatever service state is already known.
        refreshPlaybackUi();
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Undoes onStart. The playlist is saved first, but only when it is manager-based and the
     * manager reports it is not already saving or expanding. Cached views are dropped and the
     * spinner is hidden, which also clears progressWhenReady.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio504227_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding runs even if only the bind request was made. Both flags then reset, so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Background pass that brings the cache service's records in line with the playlist and the
     * service's current track. owner must be assigned before execute, since it is a field rather
     * than a constructor argument. The result says whether any record changed, and onPostExecute
     * redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio504227 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Without a playlist or a bound cache service, the pass changes nothing and returns
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean canCache = CachePrefs.keepDownloads();
                boolean startDownloads = CachePrefs.autoDownload();
                if (owner.audioService != null) {
                    // Outside the service's playlist an empty placeholder stands in for the
                    // current item and samePlaylist is false, so no row is given a playing or
                    // paused status below.
                    boolean samePlaylist = owner.playlist.sameAs(owner.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int titleCount = owner.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < titleCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String url = item.url;
                            boolean sameItem = item.isSameAs(serviceItem);

                            boolean hasCacheItem = owner.audioCacheService.hasItem(url);
                            if (hasCacheItem) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // Pinned items lose their cached mark when keeping downloads is
                                // off or the file is gone. Unpinned DOWNLOADED items are marked
                                // cached when both hold and reset to NONE otherwise; either way a
                                // change is reported.
                                if (cacheItem.pinned) {
                                    if (!(canCache && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.State.DOWNLOADED) {
                                    if (canCache && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setCached(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads when auto-download is on.
                                CacheItem.State itemState = cacheItem.state;
                                // Queued downloads start only when auto-download is on, and never
                                // for live streams or non-cacheable items.
                                if (startDownloads && itemState == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((itemState == CacheItem.State.PLAYING ||
                                        itemState == CacheItem.State.STREAMING) &&
                                        (!samePlaylist || !sameItem)) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current track in this playlist is set to STOPPED.
                                    owner.audioCacheService.setStatus(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of this playlist gets STREAMING or PLAYING while
                            // the service plays and PAUSED while it is paused; otherwise it keeps
                            // its status.
                            if (samePlaylist && sameItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.State.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and DOWNLOADED rules apply; no download
                    // starts and no playing status changes.
                    int titleCount = owner.playlist.size();

                    for (int i = 0; i < titleCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String url = item.url;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(canCache && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.State.DOWNLOADED) {
                                    if (canCache && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setCached(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only for a pass that finished uncancelled and changed something.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, which is set before
     * the SAVE service starts; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.action.SAVE",
                null, this, Audio504227_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", "Audio504227_playlist.json");
        Audio504227_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each pause stores the list position, so the saved position is current whenever the activity
     * stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainedForConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Refresh the UI by updating its various views.
     */
    private void refreshPlaybackUi() {
        // Update player status UI.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // With this playlist playing, the bar is enabled and filled from the service. Otherwise
        // everything resets to the stopped look, with no_track as the title.
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view is not
                    // cached, no status text exists, or the status reads no_track. An error or any
                    // other text stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 shows 0:00; the seek bar falls back to 0 only
                    // for the position.
                    int progress = audioService.getPosition();
                    String progressText = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(progressText);
                    int duration = audioService.getDuration();
                    progressText = "0:00";
                    if (duration != -1) {
                        progressText = TimeFormat.format(duration);
                    }
                    setTotalTime(progressText);
                    // The updater is scheduled one second out only while playing, and reschedules
                    // itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on each refresh. Only user drags act: they seek the
                // service when it plays this playlist, and they update the time text either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so none keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * Removes the spinner from the refresh item, if there is one, and drops any queued spinner
     * request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing until the time view has been cached. Otherwise it stops the blinker and leaves
     * the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the bar and the elapsed time, then reschedules itself 1000 ms later while the
     * service is playing. It stops once playback stops, once onStop drops the seek bar, or when no
     * service is bound.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio504227.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * SHUFFLE only recolours the current icon to the active colour. Any other mode restores the
     * shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else {
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * On return from the background, a manager-based list is refreshed according to the manager's
     * stored status. EXPANDED expands again, SAVED loads a saved list up to one day old, and any
     * other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Our catalog, and, thus, our playlist, may have changed, so reload it.
            AdHelper.reset();
            PlaylistStatus status = Audio504227_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays, with
     * SAVE_AFTER_EXPANDING set. A shell playlist with the key, modes and class name is first
     * published as the manager's current playlist, since the intent carries only array ids and the
     * file name. The spinner shows meanwhile, and PlaylistManagerReceiver handles the answer.
     */
    private void expandPlaylist() {
        // Start expanding the files into playlist.
        Context context = getApplicationContext();
        Intent intent = new Intent("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager.action.EXPAND",
                null, context, Audio504227_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio504227/playlist_944299_628627_504227";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio504227_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio504227_track_files);
        intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio504227_track_titles);
        intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio504227_track_descriptions);
        intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio504227_track_types);
        intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME",
                "Audio504227_playlist.json");
        intent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshItem();
    }


    /**
     * Shows the current playlist. The adapter is created on first use with this activity as click
     * and context-menu listener; later it is only given the new list. The list scrolls to the
     * saved position, 0 by default. A pending auto-play row, or else a refreshPending request for
     * track 0, plays only if the service is stopped or paused on another playlist, and the request
     * is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,  playlist,
                    R.layout.audio_list_row_audio504227));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings =
                getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                // Example: with autoPlayTrack 4 and the service paused on another list, row 4
                // plays. With the service neither stopped nor paused, nothing starts, but 4 is
                // still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                int startTrack = 0;
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(startTrack);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Row taps play that row; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row index, which onContextItemSelected
     * reads back. An invalid index gets no menu. The track-info entry needs a non-null item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu. When system settings cannot be
     * written, the sound entries go through requestSettingsPermission first; otherwise they go
     * straight to the storage permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateContextMenu. A value of -1 skips every
        // action.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case Menu.FIRST:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                        return true;
                    }
                    break;

                case Menu.FIRST + 1:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;

                case Menu.FIRST + 2:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                        return true;
                    }
                    break;

                // Share builds its text with buildListeningText. A missing playlist or item shows
                // a toast and sends no intent.
                case Menu.FIRST + 3:
                    if (showShareOption) {
                        // Create a share intent with the name of the song.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppNames.getName(this, appNameIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                // Add data to the intent, the receiving app will decide what to do with it.
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).
                                        show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                    show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;

                // gettingTrackItem must be set before showDialog, because onPrepareDialog reads it
                // to choose and start the lookup.
                case MENU_SHOW_TRACK_INFO: // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackItem = audioItem;
                            showDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                    return true;

                // Download, then play. A PLAY intent for the service carries the row, the playlist
                // id, the manager prefix, the title and a PendingIntent that reloads the saved
                // playlist. Both PendingIntents are immutable and get fresh request codes from
                // IdGenerator, so one request does not reuse another's PendingIntent. The cache
                // service receives the play intent directly when bound, or otherwise through a
                // DOWNLOAD intent with autoplay on.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String savedTitle = audioItem.title;
                            Intent servicePlayIntent =
                                    new Intent("net.mivorio.dev628627.app944299.audio.action.PLAY",
                                            null, this, AudioService.class);
                            servicePlayIntent.putExtra("net.mivorio.dev628627.app944299.extra.TRACK_INDEX", index);
                            servicePlayIntent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                servicePlayIntent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            servicePlayIntent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio504227_PlaylistManager.getActionPrefix());

                            if (savedTitle != null && !savedTitle.isEmpty()) {
                                servicePlayIntent.putExtra("net.mivorio.dev628627.app944299.extra.TITLE", savedTitle);
                            }

                            Intent loadIntent = Audio504227_PlaylistManager.getLoadIntent(this,
                                    "Audio504227_playlist.json");
                            servicePlayIntent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent servicePlayPendingIntent =
                                    PendingIntent.getService(this, playRequestCode, servicePlayIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (servicePlayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.url,
                                            false,
                                            true,
                                            servicePlayPendingIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev628627.app944299.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY_INTENT",
                                            servicePlayPendingIntent);
                                    startService(intent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).
                                    show();
                            return true;
                        }
                    }
                    break;

                // Queues a download without autoplay, through the bound cache service or else a
                // DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.url);
                                return true;
                            }
                            Intent intent = new Intent("net.mivorio.dev628627.app944299.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", audioItem.url);
                            intent.putExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the entry breaks out of the
                // switch.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;

                // Both groups play the row.
                case 14:
                case 15:
                    playTrack(index);

                    getAudioEventName();
                    getActivityTitleForAnalytics();

                    return true;

                // Pause and stop act only on the row that is current in the playlist the service
                // is playing. The start index and autoplay are reset first.
                case 16:
                    if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio504227.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio504227.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                // Rewind. The current track of the playing list seeks to 0 and its stored progress
                // resets. Any other row only has its stored progress reset, which needs the bound
                // cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean used = false;
                        if (playlist.sameAs(audioService.getPlaylist()) &&
                                playlist.isCurrent(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            used = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(index), 0);
                                used = true;
                            }
                        }
                        if (used) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                                return true;
                            }
                            Intent intent = new Intent("net.mivorio.dev628627.app944299.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // A known group whose conditions failed breaks out to here and is still reported as
            // handled; only unknown groups reach the superclass.
            return true;
        }

        // An item id of -1 is passed to the superclass untouched.
        return super.onContextItemSelected(item);
    }

    /**
     * Handles taps on the playback controls.
     */
    @Override
    public void onClick(View v) {
        // Control-bar taps. Play hands this playlist to the service and plays its current index,
        // or 0 without a playlist. Prev and next go through the service only while it plays this
        // list; otherwise they just move the list's current row without starting playback.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Start playing the current track in the list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, Audio504227.this,
                                audioService.getClass());

                        intent.putExtra("net.mivorio.dev628627.app944299.extra.TRACK_INDEX",
                                playlist != null ?
                                        playlist.getCurrentIndex() :
                                        0);
                        intent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0);

                        startService(intent);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        // Stop playback but leave it loaded in the player.
                        startService(new Intent(audioService.getPauseAction(),
                                null, Audio504227.this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        // Stop playback.
                        startService(new Intent(audioService.getStopAction(),
                                null, Audio504227.this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null, Audio504227.this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, Audio504227.this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Each tap advances the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reloads the in-content ad after the superclass's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * While no menu item exists yet, the request is kept in progressWhenReady for
     * onCreateOptionsMenu to apply.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The request code is the REQUEST_SET_ type stored by setSoundWithPermission, and a grant sets
     * that sound for the stored row. An empty result array, which arrives when the request is
     * cancelled, or a refusal sets nothing. The pending request is cleared afterwards in every
     * case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission is granted, set the sound
                    setRingtoneFromItem(pendingRequestArg,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission is granted, set the sound
                    setRingtoneFromItem(pendingRequestArg,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission is granted, set the sound
                    setRingtoneFromItem(pendingRequestArg,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear indication of pending request.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * LoadCallback given to the asset and url lookups. Its onLoaded closes the loading dialog and
     * forgets the lookup. It takes the title and description from the item and the artist, album
     * and year from the result, blank when there is none. It calls removeDialog and showDialog
     * directly, unlike showTrackInfo, so it expects to run on the main thread.
     */
    static final class TrackInfoLoadCallback implements LoadCallback {
        private final Audio504227 audio;
        private final AudioItem item;

        TrackInfoLoadCallback(Audio504227 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo info) {
            audio.removeDialog(Audio504227.LOADING_TRACK_INFO_DIALOG);
            Audio504227.clearTrackInfoLookup(audio);
            audio.trackTitle = item.title;
            if (info != null) {
                audio.trackArtist = info.artist;
                audio.trackAlbum = info.album;
                audio.trackYear = info.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            // Non-stream tracks have no stream section, so it is emptied and hidden.
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            Audio504227.refreshTrackInfoViews(audio);
            audio.showingTrackInfo = true;
            Audio504227.resetTrackInfoScroll(audio);
            audio.showDialog(Audio504227.TRACK_INFO_DIALOG);
        }
    }
}
