package net.mivorio.dev628627.app944299;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The player service that every playlist screen binds and drives: plays the current item of its Playlist with the
 * platform MediaPlayer, moves on by the list's repeat mode, and reports to the screens through local broadcasts.
 * The playlist managers tell it of each list they load or expand, so that the running service takes up the new
 * instance of the list it is playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The player's state; its names travel in broadcasts and preferences, so their spelling stays. */
	public enum State { Stopped, Preparing, Paused, Playing }

	private static final String PREFIX = "net.mivorio.dev628627.app944299.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;
	private static final int POSITION_INTERVAL = 1000;

	/**
	 * This is set and cleared on the main thread. onPlaylistLoaded reads it only inside a
	 * main-thread post, so a list that arrives while no service runs is dropped.
	 */
	private static volatile AudioService running;

	/** The track a PLAY that waits for its playlist starts with, once the list is loaded. */
	int startIndex;
	/**
	 * True only while a PLAY waits for its list. It is cleared when the list arrives, when loading
	 * fails, or by setAutoPlay(false).
	 */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private BroadcastReceiver managerReceiver;

	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private MediaPlayer player;
	private int playerType;
	private LocalBroadcastManager broadcaster;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The update reschedules itself only while Playing. setState removes any pending run,
			// so at most one chain runs.
			if (state == State.Playing) {
				broadcaster.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy() {
		// This is cleared first, so lists posted after destruction find no service.
		running = null;
		releasePlayer();
		if (managerReceiver != null) {
			broadcaster.unregisterReceiver(managerReceiver);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				// A preparing track cannot be paused. The PAUSE is ignored then.
				if (state == State.Playing) {
					player.pause();
					setState(State.Paused);
				}
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null) {
					// At the first track with repeat off, the first track starts again.
					playlist.previous();
					playTrack(playlist.getCurrentIndex());
				}
			} else if (ACTION_NEXT.equals(action)) {
				// When next gives no track, the current one keeps playing.
				if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
					playTrack(playlist.getCurrentIndex());
				}
			}
		}
		// The service is not restarted after being killed, so pending state such as autoPlay does
		// not outlive it.
		return START_NOT_STICKY;
	}

	/**
	 * Plays the track at TRACK_INDEX, resuming it when it is the paused one. Without the list the PLAY names, its
	 * manager loads it first through the PLAYLIST_LOAD_INTENT, and the track plays once the list arrives.
	 */
	private void play(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		// Without TRACK_INDEX, the list's current track is played, or track 0 when there is no
		// list.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// && binds tighter than ||. The list is loaded when there is none, or when a given id
		// differs from the current list's. A null id never replaces an existing list.
		if (load != null && (playlist == null || id != null && !id.equals(playlist.id))) {
			startIndex = index;
			autoPlay = true;
			pendingPlaylistId = id;
			// The receiver is registered before the load is sent, so a prompt failure is not
			// missed.
			listenToManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
			try {
				load.send();
			} catch (PendingIntent.CanceledException e) {
				// autoPlay is cleared so that a list arriving late does not start playing.
				autoPlay = false;
				broadcastError(getString(R.string.audio_playlist_not_loaded));
			}
		} else if (state == State.Paused && playlist != null && index == playlist.getCurrentIndex()) {
			player.start();
			setState(State.Playing);
		} else {
			playTrack(index);
		}
	}

	/** A pending PLAY fails when its manager could not load the list. */
	private void listenToManager(String managerPrefix) {
		// Only one manager is listened to. A new pending PLAY drops the previous receiver.
		if (managerReceiver != null) {
			broadcaster.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
		if (managerPrefix == null) {
			return;
		}
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		managerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A failure counts only while a PLAY still waits. Once takeUp has started the
				// list, a late NOT_LOADED is ignored.
				if (autoPlay) {
					autoPlay = false;
					broadcastError(getString(R.string.audio_playlist_not_loaded));
				}
			}
		};
		broadcaster.registerReceiver(managerReceiver, filter);
	}

	private void playTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// With no list or no item at the index, nothing changes, including the current player.
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Folder "talks" and url "a.mp3" give "talks/a.mp3". An empty folder leaves the
				// url as it is.
				String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
				// The descriptor may be closed once setDataSource returns, so try-with-resources
				// closes it here.
				try (AssetFileDescriptor asset = getAssets().openFd(path)) {
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
			} else {
				player.setDataSource(item.url);
			}
			// The stream type must be set before preparing.
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
			return;
		}
		// Preparing is set only once prepareAsync has been started. On failure, fail has already
		// stopped the service.
		setState(State.Preparing);
		broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
		broadcaster.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		// notification reads playlist.name, which is non-null here because an item was found in
		// the list.
		startForeground(NOTIFICATION_ID, notification());
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so the player does not call onCompletion
		// afterwards.
		return true;
	}

	/** The current item cannot be played: the player stops, then the screens are told why. */
	private void fail() {
		// The name is taken before stop, because stop clears currentItem.
		String name = TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
		stop();
		broadcastError(getString(R.string.audio_unable_to_play, name));
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(State.Stopped);
		// stopSelf ends the service only once no screen is bound to it.
		stopForeground(true);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		// The list keeps the player state, so takeUp can hand it on to a new instance.
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcaster.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
		handler.removeCallbacks(positionUpdater);
		if (newState == State.Playing) {
			handler.postDelayed(positionUpdater, POSITION_INTERVAL);
		}
	}

	private void broadcastError(String message) {
		broadcaster.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private static Intent broadcast(String action) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
	}

	/** Shows what is playing and opens the screen of its playlist. */
	private Notification notification() {
		// Creating a channel that already exists with the same values does nothing, so this can
		// run for every track.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getSystemService(NotificationManager.class).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback), NotificationManager.IMPORTANCE_LOW));
		}
		// The list's name is used as the class name of the screen to open.
		Intent screen = new Intent().setClassName(this, playlist.name).putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.mivorio_logo)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, screen,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true)
				.build();
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** A track is loaded in the player. */
	public boolean hasTrack() {
		return state != State.Stopped;
	}

	/** The track is played from a URL: a remote file or a live stream. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
	}

	/** In ms, -1 when unknown. */
	public int getDuration() {
		// A player exists while Preparing too, but only Playing and Paused report a duration.
		return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
	}

	/** In ms, -1 when unknown. */
	public int getPosition() {
		return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (state == State.Playing || state == State.Paused) {
			player.seekTo(position);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** False cancels a PLAY that waits for its playlist to load. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** Called by a manager's thread with a list it has just loaded. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// takeUp runs on the main thread along with the rest of the service's state. The running
		// service is read when the post runs, not when it was made.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && loaded != null) {
					service.takeUp(loaded);
				}
			}
		});
	}

	/** Called by a manager's thread with the new instance of a list that it has just expanded. */
	static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	/**
	 * A list a PLAY waits for starts playing; a new instance of the list being played replaces it, the playing
	 * track staying current.
	 */
	private void takeUp(Playlist loaded) {
		// A null pending id accepts whichever list arrives first.
		if (autoPlay && (pendingPlaylistId == null || pendingPlaylistId.equals(loaded.id))) {
			autoPlay = false;
			playlist = loaded;
			playTrack(startIndex);
		} else if (playlist != null && loaded != playlist && loaded.sameAs(playlist)) {
			// The player's item is preferred to the list's current one. If no item matches as a
			// whole, one with the same URL is taken.
			AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
			int index = item != null ? loaded.indexOf(item) : -1;
			if (index == -1 && item != null) {
				index = loaded.indexOf(item.url);
			}
			// When the track is not found, the new list keeps its own current index.
			if (loaded.isValidIndex(index)) {
				loaded.setCurrentIndex(index);
			}
			// Modes and player state carry over, and the player is not restarted, so the track
			// plays on without a break.
			loaded.repeatMode = playlist.repeatMode;
			loaded.shuffleMode = playlist.shuffleMode;
			loaded.playerState = state;
			playlist = loaded;
		}
	}
}
