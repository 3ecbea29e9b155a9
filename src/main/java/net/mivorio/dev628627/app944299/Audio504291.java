/*
 * Shows one audio playlist in a RecyclerView with a control bar, and drives a bound AudioService
 * by sending it play, pause, stop, previous and next intents while its local broadcasts update the
 * seek bar, times, title and buttons. The playlist is either built at once from resource arrays
 * or, when those arrays mark it expandable, loaded, expanded and saved by
 * Audio504291_PlaylistManager, which hands the result over through its static current playlist and
 * a broadcast. The `playlist` field can become the very object the service holds, so index and
 * mode changes made here are then seen by the service. Shuffle and repeat modes persist in shared
 * preferences and are read back whenever the menu or indicators are redrawn. A row's context menu
 * can look up track info through a progress dialog and an async task, share the track, or set it
 * as a ringtone, notification or alarm sound after a write-settings then storage permission chain.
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
import android.content.res.TypedArray;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as the row click and context-menu listener for PlaylistAdapter, so refreshList passes this
 * activity in both roles; one onClick serves every transport and indicator button by switching on
 * the view id.
 */
@SuppressWarnings("deprecation")
public class Audio504291 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent named
     * "material" can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for managed dialogs used with showDialog and removeDialog; preparing
     * DIALOG_GETTING_TRACK_INFO also starts the lookup whose result opens DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission step; the same value is kept in permissionRequest
     * and passed to ActivityCompat.requestPermissions, so onRequestPermissionsResult can map it
     * back to a RingtoneManager type.
     */
    private static final int CODE_SET_RINGTONE = 1;
    private static final int CODE_SET_NOTIFICATION = 2;
    private static final int CODE_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * storage step for the row saved in pendingIndex.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

    //<editor-fold desc="Members">
    private int swatchColor;
    /**
     * Last text given to setTrackTitle; saved under "StatusText", and compared with the no_track
     * string to decide whether a broadcast or refresh may overwrite the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; binding is
     * asynchronous, so each use first checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; while cacheService is null, the cache actions fall back to starting
     * AudioCacheService with an intent instead of calling it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, saved across recreation and reset to 0
     * whenever a new lookup result is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; fillTrackInfo sets them, and onSaveInstanceState stores each
     * one so a recreated dialog shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item being looked up and its running task; both are set while the progress dialog is up
     * and cleared by the result, by cancel and in onDestroy. pendingItem is saved so a recreated
     * activity restarts the lookup.
     */
    AudioItem pendingItem;
    InfoLoadTask pendingTask;
    /**
     * Compared with a live stream's URL by differsFromLastBad; when they are equal the stream
     * lookup is skipped and an empty result is shown. Saved and restored under the "LastBad7Html"
     * key.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays mark the playlist as expandable; the list then comes through
     * the playlist manager's load, expand and save steps instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both playlist and service exist; onCreate sets it to
     * false, and it is cleared after being honored.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a configuration-change instance is retained and back to false in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, null until onCreateOptionsMenu runs or when the menu has no refresh;
     * updateRefreshProgress falls back to startProgress while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu replays it. Saved under "StartProgressWhenActionReady".
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; saved so a restored activity reopens it, and in onCreate
     * it suppresses the one-day online playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list; after onServiceConnected or a manager broadcast it can be the same
     * object as the service's list.
     */
    private Playlist playlist;
    private ServiceHelper cacheSource;
    /**
     * These views are found lazily; onStop nulls seekBar and trackTitleView so the next refresh
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Only one of the two is visible at a time, switched by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameIndex = -1;
    /**
     * Sound request code and playlist row waiting on the permission chain; -1 means none. The
     * chain resets both to -1 when it ends by grant, denial or cancel.
     */
    private int permissionRequest = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * onCreate calls applyThemeColors, which replaces these when the toolbar theme resolves or a
     * swatch color arrives; activeColor tints the transport buttons and texts, inactiveColor the
     * mode indicators when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when neither is set, and onStop unbinds when either is.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gate the context-menu entries and their handlers; all start true and this class does not
     * change them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink: the runnable shows the time view when this is true and hides it when
     * false, then flips it.
     */
    private boolean toggleVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there and may
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Row to play once the service is connected, from the "AutoPlayTrack" intent extra; -1 means
     * none. Whichever of onServiceConnected or refreshList first has both playlist and service
     * consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService; the binder carries a reference that is unwrapped into
     * audioService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder or the cast throws; later steps still check
            // audioService for null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the lists are reconciled, so they reflect the
            // service as found.
            refreshPlaybackUi();

            // A paused service on this playlist is signalled by blinking the current-time text.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }

            // If the service already holds a non-empty list that is sameAs this one, the activity
            // adopts the service's object so both share one current index; an empty or absent
            // service list is replaced by this one. A different non-empty service list is left
            // untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.sameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        // Resetting startIndex and autoplay keeps the handover itself from
                        // starting playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track from the launching intent wins over the generic auto-play, and both
                // flags are cleared so the play happens only once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons are redrawn from the saved modes now that the service
            // is known.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect, the service is pointed at the shared cache
     * file and this activity's own cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Audio504291_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheService itself is kept; only the bound flag and cacheSource are cleared.
            cacheBound = false;
            cacheSource = null;
        }
    };

    /**
     * The runnable given to BlinkTask flips the current-time view between visible and invisible on
     * each run; stopBlinking forces the view visible after stopping.
     */
    private BlinkTask blinkController = new BlinkTask(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // The view is found lazily by setCurrentTime, so until then there is nothing
                    // to blink.
                    if (timeCurrentView == null)
                        return;
                    if (toggleVisible)
                        timeCurrentView.setVisibility(View.VISIBLE);
                    else
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    toggleVisible = !toggleVisible;
                }
            });

    /**
     * Polls the service once a second while it plays, moving the seek bar and time text; it
     * reposts itself only while isPlaying is true, so it ends on pause or stop, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Copied to a local so the null check and the calls below use the same reference.
            final AudioService audioService = Audio504291.this.audioService;
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // -1 means the service reports no position; the bar still receives it and the text
                // shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="Overridden Methods">

    @Override
    protected void setContentView()
    {
        // Inflates the layout holding the music_controls stub and the recycler that onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio504291_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Parent activities are listed in a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * -1 means no main swatch color; the control bar then keeps its background. The dark swatch
     * goes to applyThemeColors in both cases, where -1 means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mainSwatchColor, int darkSwatchColor)
    {
        if (mainSwatchColor != -1)
        {
            swatchColor = mainSwatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }

        applyThemeColors(darkSwatchColor);
    }

    /**
     * Builds the control bar and list, restores dialog and title state, then chooses how the
     * playlist arrives: built directly from resources, or requested from the playlist manager,
     * whose broadcast fills it in later. Binding the service happens in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio504291_activity_title);

        // The stub is replaced by the music_controls layout in place; NO_ID keeps the id given in
        // the inflated layout instead of replacing it with one.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are looked up only if not cached yet; every transport button routes to
        // onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Later code calls recyclerView.getAdapter() without checking recyclerView, so this view
        // must be in the layout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameIndex is resolved once; -1 marks it as not yet known.
        if (appNameIndex == -1)
            appNameIndex = AppNames.getIndex(this);

        // Records whether a track-info lookup was in progress before recreation; it blocks the
        // online playlist load below.
        boolean hasPendingTask = false;

        // Reads back what onSaveInstanceState wrote; the keys on both sides must match exactly.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                hasPendingTask = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title goes through setTrackTitle, which also stores it back into
            // statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch with "AutoPlayTrack" plays that row once the service and playlist are both
        // ready.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, the resource arrays decide whether the list is
        // expandable.
        if (!Audio504291_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio504291_track_types,
                    R.array.Audio504291_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A normal start accepts a saved copy up to one day old (86400000 ms is 24 h);
                // with an info dialog open or a lookup pending, maxAge 0 is sent instead.
                boolean loadOnline = !showingTrackInfo && !hasPendingTask;
                long maxAge = (loadOnline) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // modes from preferences, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio504291/playlist_944299_628627_504291";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
                        R.array.Audio504291_track_files,
                        R.array.Audio504291_track_titles,
                        R.array.Audio504291_track_descriptions,
                        R.array.Audio504291_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                // The class name becomes the playlist's name.
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a fresh start only recomputes the expandable flag and a
            // restored activity keeps its saved values; if it is expanding, the spinner is
            // requested and waits for the menu.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio504291_track_types,
                        R.array.Audio504291_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio504291_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout;
        adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Rotation is kept for comparison with later display states.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display screen = wm.getDefaultDisplay();
        if (screen != null)
            rotation = screen.getRotation();

        // Colors are applied from the theme only; onToolbarSwatchReady applies them again with the
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the fields into the
     * views; for the progress dialog it starts the lookup, whose callback later calls
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is true; otherwise the views keep their old
                // content.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleView;
                        String title;
                        titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null)
                        {
                            // A null or empty title shows the track_has_no_title string, while the
                            // other fields are hidden instead.
                            title = getString(R.string.track_has_no_title);
                            if (trackTitle != null && trackTitle.length() > 0)
                                title = trackTitle;

                            titleView.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);

                        TextView artistView;
                        artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                        // Each optional field follows one pattern: non-empty text shows heading,
                        // line and text; null or empty hides all three with GONE so no empty gap
                        // remains.
                        if (trackArtist != null && trackArtist.length() > 0)
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);

                            if (artistView != null)
                            {
                                artistView.setText(trackArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);

                            if (artistView != null)
                                artistView.setVisibility(View.GONE);
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);

                        TextView albumView;
                        albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                        if (trackAlbum != null && trackAlbum.length() > 0)
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);

                            if (albumView != null)
                            {
                                albumView.setText(trackAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);

                            if (albumView != null)
                                albumView.setVisibility(View.GONE);
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);

                        TextView yearView;
                        yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                        if (trackYear != null && trackYear.length() > 0)
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);

                            if (yearView != null)
                            {
                                yearView.setText(trackYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);

                            if (yearView != null)
                                yearView.setVisibility(View.GONE);
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                        TextView shoutcastView;
                        shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackShoutcast != null && trackShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);

                            if (shoutcastView != null)
                            {
                                shoutcastView.setText(trackShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);

                            if (shoutcastView != null)
                                shoutcastView.setVisibility(View.GONE);
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                        TextView descriptionView;
                        descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                        if (trackDescription != null && trackDescription.length() > 0)
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);

                            if (descriptionView != null)
                            {
                                descriptionView.setText(trackDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position once the dialog is laid out
                                final ScrollView scrollView;
                                scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public final void run()
                                                {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);

                            if (descriptionView != null)
                                descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks the lookup by item kind: live streams use DialogController unless the URL
            // equals lastBadUrl, assets open a file descriptor for AssetInfoTask, and other items
            // go to UrlInfoTask. Each path stores its task in pendingTask so the progress dialog's
            // cancel listener can stop it.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Example: when item.url equals lastBadUrl, differsFromLastBad is false
                        // and showTrackInfo receives DialogResult.empty(), so the dialog shows
                        // only the item title and description.
                        if (differsFromLastBad(item.url))
                        {
                            // pendingItem stays set until the callback or cancel clears it.
                            pendingItem = item;

                            DialogController streamTask = new DialogController(new Audio504291_DialogResultCallback(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                            return;
                        }

                        showTrackInfo(item, DialogResult.empty());
                        return;
                    }

                    pendingItem = item;

                    LoadCallback metadataListener = new Audio504291_TrackInfoLoadCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask infoTask = new AssetInfoTask(metadataListener);
                        pendingTask = infoTask;

                        try
                        {
                            // Asset paths are relative to the playlist folder when one is set;
                            // with folder "a" and url "b.mp3" the file opened is "a/b.mp3".
                            String assetFilePath = item.url;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder))
                                assetFilePath = playlistFolder + "/" + assetFilePath;

                            AssetFileDescriptor afd = getAssets().openFd(assetFilePath);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                            return;
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the lookup state is cleared and
                            // Audio504291_ApplyTrackInfoRunnable is posted for the item, so the
                            // flow continues on the next loop turn.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio504291_ApplyTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }

                    UrlInfoTask urlTask = new UrlInfoTask(metadataListener);
                    pendingTask = urlTask;
                    urlTask.execute(new String[]{item.url});
                    return;
                }

                // With no pending item there is nothing to fetch, so the progress dialog removes
                // itself on the next loop turn and the failure is reported.
                if (handler != null)
                    handler.post(new Audio504291_TrackInfoFailureRunnable(this));
                break;
            }
        }
    }

    /**
     * Builds each managed dialog; the listeners call removeDialog, so the next show builds it
     * again with a fresh trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState read its
                // children.
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo before removing the
                                // dialog, so a later save does not record it as open.
                                showingTrackInfo = false;
                                removeDialog(DIALOG_TRACK_INFO);
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                                removeDialog(DIALOG_TRACK_INFO);
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancel acts only when a task is running: it interrupts the task, drops the
                // pending item so it is not saved, and removes the dialog. With no task,
                // cancelling only dismisses it.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the toolbar with its icon when enabled; refresh is kept only when
     * needRefreshAction is set, and a deferred spinner request is replayed now that refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgress)
            {
                updateRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad again into the layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout;
        adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Interrupts any running lookup and drops its item so late callbacks have nothing to act on;
     * audioService is cleared here, while unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Each entry carries its action as group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the row position as item id, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a non-null item; the sound and share entries still
            // appear without one.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone; hasTelephony also answers true when no
        // TelephonyManager is returned.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Reads the row from getItemId and the action from getGroupId. Groups 11 to 19 have handlers
     * here but are not among those onCreateContextMenu adds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        // Item id -1 carries no row, so such items go to the superclass.
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        Intent intent;

        int groupId = menuItem.getGroupId();

        switch (groupId)
        {
            // Only sets pendingItem and shows the progress dialog; onPrepareDialog starts the
            // actual lookup from pendingItem.
            case 6: // Track Info
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Each sound entry starts the permission chain: the write-settings step first when
            // that right is missing, then storage, ending in setRingtone with the matching
            // RingtoneManager type.
            case 1: // Ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(CODE_SET_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(CODE_SET_RINGTONE, position);
                }
                return true;

            case 2: // Notification Sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(CODE_SET_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(CODE_SET_NOTIFICATION, position);
                }
                return true;

            case 3: // Alarm Sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(CODE_SET_ALARM, position);
                    else
                        requestWriteSettingsPermission(CODE_SET_ALARM, position);
                }
                return true;

            // Shares text built from the row's title, album, artist, year and link; an empty
            // result falls back to the app name. Missing item or playlist shows a toast instead.
            case 4: // Share
                if (shareEnabled)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            String listeningTo = buildListeningText(item);
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            // Downloads the row and plays it when done: a PLAY intent for AudioService with row,
            // playlist id, manager prefix and title is wrapped in an immutable PendingIntent and
            // given to the bound cache service or, when unbound, sent with a DOWNLOAD intent. A
            // second PendingIntent carries a LOAD intent for the saved playlist file.
            case 11: // Cache
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // IdGenerator.next() gives the PendingIntent its own request code; extras
                        // do not distinguish PendingIntents, so a shared code could return an
                        // earlier one.
                        int requestCode = IdGenerator.next();

                        Intent playIntent = new Intent("net.mivorio.dev628627.app944299.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev628627.app944299.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            playIntent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYLIST_ID",
                                    playlist.id);

                        playIntent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio504291_PlaylistManager.getActionPrefix());
                        if (item.title != null && !item.title.isEmpty())
                            playIntent.putExtra("net.mivorio.dev628627.app944299.extra.TITLE", item.title);

                        Intent loadIntent = Audio504291_PlaylistManager.createLoadIntent(this,
                                "Audio504291_playlist.json");
                        playIntent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent,
                                        PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(item.url, false, true,
                                        playPendingIntent);
                            }
                            else
                            {
                                intent = new Intent("net.mivorio.dev628627.app944299.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", item.url);
                                intent.putExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            // break leaves the switch and ends at the trailing return true.
                            break;
                        }

                        // Reached only when getService returned null.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Queues a download without playback; live streams and items that are not downloadable
            // are ignored.
            case 12: // Download
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(item.url);
                        }
                        else
                        {
                            intent = new Intent("net.mivorio.dev628627.app944299.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", item.url);
                            intent.putExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;

            // Needs the bound cache service; without it nothing is cancelled.
            case 13: // Cancel
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        cacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                return true;

            // Queue and play both start playback of the row.
            case 14: // Queue Item
            case 15: // Play Item
                playTrackAt(position);
                break;

            // Only the service's current row of this same list can be paused; for any other row
            // the entry does nothing.
            case 16: // Pause Item
            {
                if (audioService != null && playlist != null)
                {
                    boolean canToggle = playlist.sameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(position);
                    if (canToggle)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            }
            return true;

            case 17: // Stop Item
            {
                if (audioService != null && playlist != null)
                {
                    boolean canToggle = playlist.sameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(position);
                    if (canToggle)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            }
            return true;

            case 18: // Seek To Start
            {
                if (audioService != null && playlist != null)
                {
                    boolean updateUi = false;
                    boolean canToggle = playlist.sameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(position);
                    if (canToggle)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Seek-to-start also resets the item's stored progress in the cache to 0, so
                        // the list is refreshed to show it.
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            String url = playlist.getUrl(position);
                            cacheService.setProgress(url, 0);
                        }
                        updateUi = true;
                    }
                    else
                    {
                        // For a row that is not current, only the stored progress is reset.
                        if (cacheService != null)
                        {
                            String url = playlist.getUrl(position);
                            cacheService.setProgress(url, 0);
                            updateUi = true;
                        }
                    }

                    if (updateUi)
                    {
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

            // Deletes the cached file through the bound service, or through a DELETE intent to
            // AudioCacheService when unbound.
            case 19: // Delete Cache
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item.url);
                            return true;
                        }
                        else
                        {
                            intent = new Intent("net.mivorio.dev628627.app944299.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", item.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
            }
            return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached only after break in cases 11, 14 and 15.
        getEventPrefix();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Shuffle items leave handled false, so after setShuffleMode they also go to the superclass;
     * if it returns false, so does this method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The current-track action only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves scroll and player state, then asks the manager to rebuild the playlist;
            // PLAYLIST_EXPANDED later replaces the list and stops the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text plus its item's link, skipping a no_track
            // text. Without a service track, the activity's current row is used; with neither, the
            // app name.
            case R.id.share:
            {
                String listeningTo = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                            listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        return true;
    }

    /**
     * Checks the submenu item of the saved modes on each opening, so the menu follows changes made
     * with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode currentShuffle = getSavedShuffleMode();

                item = submenu.findItem(currentShuffle == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode currentRepeat = getSavedRepeatMode();

                int resId = R.id.repeat_mode_off;

                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                switch (currentRepeat)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        Intent intent;

        if (id == R.id.play)
        {
            // Hands this playlist to the service before playing, so play starts this list even if
            // the service held another; the row is the list's current index, or 0 without a list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("net.mivorio.dev628627.app944299.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this list, prev and next go to the service; otherwise only
            // the activity's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            switch (repeatMode)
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

    /**
     * Back from the write-settings screen: if the right is granted now, the saved request
     * continues to the storage step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (permissionRequest != -1 && pendingIndex != -1)
                {
                    requestStoragePermission(permissionRequest, pendingIndex);
                }
            }
            else
            {
                permissionRequest = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Only the first result is checked, since a single permission is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CODE_SET_RINGTONE: // Ringtone
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CODE_SET_NOTIFICATION: // Notification
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CODE_SET_ALARM: // Alarm
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is reset after every result, including codes handed to the
        // superclass.
        permissionRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the scroll position and current track whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    /**
     * For expandable lists, a return to the activity re-reads the manager's status: EXPANDED
     * triggers a new expansion and SAVED a load accepting a copy up to 24 h old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio504291_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The scroll offset is taken from the live view and
     * written only while the info dialog is open; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service and registers three local receivers, each guarded so a repeated onStart
     * does not register twice. refreshPlaybackUi runs before the bind completes, so it shows the
     * no-track state unless audioService is still set from an earlier connection.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // The START action and player type 0 ride on the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("net.mivorio.dev628627.app944299.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev628627.app944299.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev628627.app944299.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev628627.app944299.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev628627.app944299.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev628627.app944299.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev628627.app944299.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev628627.app944299.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves the list when expandable and no save is running, cancels the cache
     * sync, unbinds and unregisters, and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio504291_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarting)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next refresh look the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }
    //</editor-fold>

    //<editor-fold desc="Private Section">

    private void requestStoragePermission(int permissionRequest, int index)
    {
        // Second step of the sound chain. Records the request, then asks for
        // WRITE_EXTERNAL_STORAGE, with a rationale dialog first when the system says one is due;
        // onRequestPermissionsResult finishes. If already granted, the sound is set at once and
        // the pending state cleared.
        this.permissionRequest = permissionRequest;
        this.pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code so the result maps to the
                                        // same sound type.
                                        ActivityCompat.requestPermissions(Audio504291.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio504291.this.permissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative and any other button end the chain.
                                        Audio504291.this.permissionRequest = -1;
                                        Audio504291.this.pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio504291.this.permissionRequest = -1;
                                Audio504291.this.pendingIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        }
        else
        {
            // Permission has already been granted
            switch (permissionRequest)
            {
                case CODE_SET_RINGTONE:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CODE_SET_NOTIFICATION:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CODE_SET_ALARM:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The chain is finished, so its state returns to none.
            this.permissionRequest = -1;
            this.pendingIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMs)
    {
        // Asks the manager to load the saved JSON if it is no older than maxAgeMs; the answer
        // arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver start an
        // expansion.
        Intent playlistIntent;
        playlistIntent = new Intent("net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.action.LOAD", null,
                this, Audio504291_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME",
                "Audio504291_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(playlistIntent);
    }

    private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One click listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private void fillTrackInfo(AudioItem item, DialogResult info)
    {
        // Turns a lookup result into dialog fields: the title is the item title, a blank line,
        // then the stream title if any, and the shoutcast text lists status, listeners, peak,
        // maximum and bitrate on separate lines. Artist, album and year are emptied, so their
        // sections are hidden.
        String title;
        String shoutcastDetails;

        // The empty result is recognised by identity with DialogResult.empty(); it leaves only the
        // item title and an empty shoutcast section.
        if (info != null && info != DialogResult.empty())
        {
            String lineEnding = System.getProperty("line.separator");

            if (info.getTitle().length() > 0)
                title = item.title + lineEnding + lineEnding + info.getTitle();
            else
                title = item.title;

            String onlineStatus;
            // Any nonzero status counts as online.
            onlineStatus = getString((info.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);

            shoutcastDetails = onlineStatus + lineEnding +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + lineEnding +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + lineEnding +
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners) + lineEnding +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            title = item.title;
            shoutcastDetails = "";
        }

        trackTitle = title;
        trackShoutcast = shoutcastDetails;

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";

        trackDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final DialogResult info)
    {
        // Clears the lookup state at once, then on the main thread swaps the progress dialog for
        // the info dialog with freshly filled fields.
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            fillTrackInfo(item, info);

                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            differsFromLastBad(item.url);
                        }
                    });
    }

    /** Releases the finished lookup, as showTrackInfo does first. */
    static void clearTrackInfoLookup(Audio504291 audio)
    {
        audio.pendingTask = null;
        audio.pendingItem = null;
    }

    /** The info dialog's views are filled from the fields by onPrepareDialog when it is shown. */
    static void refreshTrackInfoViews(Audio504291 audio)
    {
    }

    /** A newly shown track info starts at its top. */
    static void resetTrackInfoScroll(Audio504291 audio)
    {
        audio.trackInfoScrollY = 0;
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the text is still saved and
        // reapplied later.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void refreshList()
    {
        // Attaches the adapter on the first call and swaps the playlist afterwards, scrolls to the
        // row savePlaybackState stored, then honors a pending auto-play when the service is
        // connected.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio504291));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is private to this activity; listIndex defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());

                // Auto-play happens only when the service is stopped, or is paused on another
                // playlist; a paused track of this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play the method ends here, leaving the flag unchanged.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Modes live in a named preferences file, separate from the per-activity preferences used
        // for the scroll position.
        return getSharedPreferences("net.mivorio.dev628627.app944299.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Reads REPEAT_MODE with OFF as default; the fallback below applies only when no
        // preferences object is returned.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Same scheme as getSavedRepeatMode under the PLAYLIST_MODE key with SEQUENTIAL as
        // default; an unknown stored name makes valueOf throw.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState()
    {
        // Stores the first fully visible row, 0 when none, plus the playlist's player state and
        // current index, written synchronously with commit.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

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

    private boolean isPlayingCurrentPlaylist()
    {
        // True when the service holds a list sameAs this one, whether or not it is playing.
        return audioService != null && playlist != null &&
                playlist.sameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // A service playing another list still shows the play button here.
        if (playing && !isPlayingCurrentPlaylist())
            playing = false;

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

    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private void refreshPlaybackUi()
    {
        // Rebuilds the control bar from the service: when it holds this list, an enabled bar with
        // max, position, times and title; otherwise a disabled bar, zero times, the no_track
        // title, no blinking and redrawn rows.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when unset, not yet looked up, or
                    // showing no_track, so an error message or blank title set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");

                    // Starts the once-a-second polling while the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Seeks only for user drags and only while the service holds this list; otherwise
                // just the time text follows the thumb.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                if (fromUser)
                                {
                                    if (audioService != null)
                                    {
                                        if (isPlayingCurrentPlaylist())
                                            audioService.seekTo(progress);

                                        setCurrentTime(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {

                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {

                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updateRefreshProgress()
    {
        // Shows a spinner in place of the refresh item, or records the request in startProgress so
        // onCreateOptionsMenu applies it later.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgress = false;
        }
        else
        {
            startProgress = true;
        }
    }

    private void stopRefreshProgress()
    {
        // startProgress is cleared too, so a menu built later shows no spinner.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgress = false;
    }

    private void expandPlaylist()
    {
        // Hands the manager an expander with the key, saved modes and class name through its
        // static current playlist, then starts EXPAND with the four resource array ids and saving
        // afterwards; the result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent playlistIntent;
        playlistIntent = new Intent("net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio504291_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio504291/playlist_944299_628627_504291";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();

        // The static must be set before startService, because the service reads it when it handles
        // the intent.
        Audio504291_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio504291_track_files);
        playlistIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio504291_track_titles);
        playlistIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio504291_track_descriptions);
        playlistIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio504291_track_types);
        playlistIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME",
                "Audio504291_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        updateRefreshProgress();
    }

    private void savePlaylist()
    {
        // The playlist reaches the manager through setCurrentPlaylist rather than the intent, so
        // it is set before the SAVE request starts.
        Intent playlistIntent;
        playlistIntent = new Intent("net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.action.SAVE", null,
                this, Audio504291_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME",
                "Audio504291_playlist.json");

        Audio504291_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Moves a freshly loaded list into the service while keeping its position: when the
        // service's list is another version of the same playlist, the new list's current index is
        // set to the service's current item, found by item and then by URL, and its player state
        // copies the service's.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist))
                {
                    // A service holding an unrelated list keeps it; the method returns without
                    // handing anything over.
                    if (!servicePlaylist.sameAs(newPlaylist))
                        return;

                    // The service list's own index is trusted only when it points at the service's
                    // current item; otherwise that item is searched in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.equal(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.url);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void playTrackAt(int position)
    {
        // Sets the current row, then, if the adapter has an item there and the service is known,
        // gives the service this list and starts PLAY at that row.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        final PlaylistAdapter adapter;
        adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(position);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev628627.app944299.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached view makes refreshPlaybackUi take the title from the service even
            // if one is already shown.
            trackTitleView = null;
            // When unbound, the PLAY intent is reused to bind again; otherwise the controls
            // refresh now.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private String getRingtoneTypeName(int type)
    {
        // Maps a RingtoneManager type to its label for messages; any other value throws
        // IllegalArgumentException.
        int resId;
        switch (type)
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setRingtone(int index, int type)
    {
        // Checks in order: storage mounted, playlist present, row valid, not a live stream, and a
        // phone for ringtones, with a toast for each failure. On success SetRingtoneService gets
        // the item, folder and type.
        final boolean mounted =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted)
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only the ringtone needs it.
        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
        {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev628627.app944299.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev628627.app944299.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev628627.app944299.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void applyThemeColors(int navColor)
    {
        // navColor -1 means take the primary color from the toolbar theme; any other value is used
        // directly. The indicators get the theme's secondary color derived from that active color;
        // the other controls get the active color.
        if (navColor == -1)
        {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                TypedArray themeRes = ThemeUtils.obtainStyle(this, themeAttr);
                activeColor = ThemeUtils.getPrimaryColor(themeRes);
            }
        }
        else
        {
            activeColor = navColor;
        }

        // If the theme attribute does not resolve, both colors stay equal.
        inactiveColor = activeColor;

        int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
        {
            TypedArray themeRes = ThemeUtils.obtainStyle(this, themeAttr);
            inactiveColor = ThemeUtils.getSecondaryColor(themeRes, activeColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Updates the shuffle indicator's appearance and state.
     *
     * @param shuffleMode <code>SHUFFLE</code> or <code>SEQUENTIAL</code> state
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;

        int color;

        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            // SHUFFLE keeps the button's current drawable and only recolors it.
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Applies the mode to the activity list and separately to the service's list, then redraws
        // rows, updates the icon, stores PLAYLIST_MODE and shows the optional toast. Switching to
        // SEQUENTIAL only sets the mode here.
        Playlist servicePlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;
                // The service playlist is shuffled too, unless it already has the local list's
                // order, as it has when both are the same list, already shuffled above.
                if (playlist != null)
                    shuffle = !servicePlaylist.sameOrder(playlist);
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }

        // The rows show the new order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Updates the repeat indicator's appearance and state.
     *
     * @param repeatMode current repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton == null)
            return;

        int color;

        switch (repeatMode)
        {
            case OFF:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Repeat mode is set on the service itself, while shuffle is written into the service's
        // playlist.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateModeIcons()
    {
        // Both icons come from preferences, so they match what the menu shows.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    private void showToast(String message)
    {
        // The toast is created once with empty text and reused; setText replaces any message still
        // showing.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean differsFromLastBad(String url)
    {
        // False for a null URL, so a live stream without URL gets the empty result.
        return (url != null) &&
                !url.equals(lastBadUrl);
    }

    private boolean hasCachedFile(String fileName)
    {
        // Needs the bound cache service to turn the name into a path; without it, or with a null
        // or empty name, the file counts as absent.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getPath(fileName)).exists();
    }

    private boolean canWriteSettings()
    {
        // The runtime write-settings check exists from API 23; older versions return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private void requestWriteSettingsPermission(int permissionRequest, int index)
    {
        // First step of the chain: explains, then opens the system write-settings screen for this
        // package, and onActivityResult resumes with the saved request.
        this.permissionRequest = permissionRequest;
        this.pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI limits the settings screen to this app.
                                intent.setData(Uri.parse("package:net.mivorio.dev628627.app944299"));
                                startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio504291.this.permissionRequest = -1;
                                Audio504291.this.pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio504291.this.permissionRequest = -1;
                        Audio504291.this.pendingIndex = -1;
                    }
                });
    }

    private String buildListeningText(AudioItem item)
    {
        // Builds share text. Example: title "T", no album, artist "A", year "Y" gives "T (A, Y)",
        // and a linked item appends a space and its URL. A missing title uses just the URL. The
        // result goes through the listening_to format.
        String trackTitleToReport = "";

        if (item != null)
        {
            String title;
            String album, artist, year;

            title = item.title;

            if (title != null && title.length() > 0)
            {
                album = item.album;
                artist = item.artist;
                year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                            title += ", " + artist;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                trackTitleToReport = title;

                if (item.hasLink())
                {
                    if (trackTitleToReport.length() > 0)
                        trackTitleToReport += " ";
                    trackTitleToReport += item.url;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    trackTitleToReport = item.url;
            }
        }
        return getString(R.string.listening_to, trackTitleToReport);
    }

    private static String getEventPrefix()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void startBlinking()
    {
        if (blinkController != null)
            blinkController.start();
    }

    private void stopBlinking()
    {
        // Does nothing until timeCurrentView has been found, matching the blink runnable's own
        // null check.
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"net.mivorio.dev628627.app944299.SetRingtoneService.RINGTONE_SET".equals(action))
                "net.mivorio.dev628627.app944299.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * LOADED and EXPANDED replace the activity list with the manager's current playlist while
     * keeping the saved modes; NOT_LOADED starts an expansion; an ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the swap, so it compares the service with the old list; a
                // service without a list also counts.
                boolean changePlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().sameAs(playlist));

                // Modes are read before the swap and reapplied, so a loaded file does not override
                // the stored choice.
                Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio504291_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    // After a load, the list is saved back through the manager.
                    savePlaylist();

                    if (changePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved is usable, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean changePlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio504291_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (changePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to give.
                stopRefreshProgress();
            }
            else if (!"net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev628627.app944299.Audio504291.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus.
                String statusName = intent.getStringExtra("net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from the service's local broadcasts; all are ignored while the service
     * holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("net.mivorio.dev628627.app944299.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf needs a non-null name matching a State constant; null throws
                // NullPointerException and an unknown name IllegalArgumentException.
                String stateName = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.STATE");

                intent.getIntExtra("net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0);

                AudioService.State playbackState;
                playbackState = AudioService.State.valueOf(stateName);

                switch (playbackState)
                {
                    // Preparing already shows the pause button and a zeroed bar, before Playing
                    // arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // A stop blanks the title unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing re-reads duration, position and title and restarts the polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev628627.app944299.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev628627.app944299.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev628627.app944299.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying;

                nowPlaying = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, any other text is replaced by an empty
                // one unless the title shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if (!"net.mivorio.dev628627.app944299.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev628627.app944299.broadcast.ERROR".equals(action))
            {
                // Of the last two actions only ERROR is handled; its message replaces the title.
                String errorMessage;
                errorMessage = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles each item's cache record with files on
     * disk and with the service's current item, returning whether a record changed so
     * onPostExecute can redraw the rows. It reads the fields of its activity reference.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio504291 activity;

        @Override
        protected final Boolean doInBackground(Void... none)
        {
            boolean changed = false;

            // Needs both a playlist and a cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean keepFiles = CachePrefs.keepDownloads();
                boolean autoQueue = CachePrefs.autoDownload();

                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity.playlist.sameAs(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUrl = item.url;
                        boolean sameTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(itemUrl))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                            // A pinned record keeps its state only while downloads are kept and
                            // its file exists; otherwise setCached(false) is applied.
                            if (cacheItem.pinned)
                            {
                                if (!(keepFiles && activity.hasCachedFile(cacheItem.fileName)))
                                {
                                    activity.cacheService.setCached(itemUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                            {
                                // A finished download becomes cached when kept and present, else
                                // its state goes to NONE; either way it counts as a change.
                                if (keepFiles && activity.hasCachedFile(cacheItem.fileName))
                                    activity.cacheService.setCached(itemUrl, true);
                                else
                                    activity.cacheService.setStatus(itemUrl, CacheItem.State.NONE);
                                changed = true;
                            }

                            // state comes from the record fetched before the updates above.
                            CacheItem.State state = cacheItem.state;
                            if (autoQueue && state == CacheItem.State.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.queueDownload(item.url);
                            }
                            else if ((state == CacheItem.State.PLAYING ||
                                    state == CacheItem.State.STREAMING) &&
                                    (!isSamePlaylist || !sameTrack))
                            {
                                // A record left PLAYING or STREAMING that is not the service's
                                // current track of this list is set to STOPPED.
                                activity.cacheService.setStatus(itemUrl, CacheItem.State.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current row gets STREAMING, PLAYING or PAUSED; a stopped
                        // service leaves it unchanged.
                        if (isSamePlaylist && sameTrack)
                        {
                            CacheItem.State state;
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
                            else
                            {
                                continue;
                            }
                            activity.cacheService.setStatus(itemUrl, state);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only pinned and downloaded records are reconciled; play
                    // states are left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUrl = item.url;

                        if (activity.cacheService.hasItem(itemUrl))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                            if (cacheItem.pinned)
                            {
                                if (keepFiles && activity.hasCachedFile(cacheItem.fileName))
                                    continue;

                                activity.cacheService.setCached(itemUrl, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                    continue;

                                if (keepFiles && activity.hasCachedFile(cacheItem.fileName))
                                    activity.cacheService.setCached(itemUrl, true);
                                else
                                    activity.cacheService.setStatus(itemUrl, CacheItem.State.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // A cancelled task leaves the list untouched.
            if (!isCancelled())
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter;
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
    //</editor-fold>
}
