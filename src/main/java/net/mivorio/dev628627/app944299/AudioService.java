package net.mivorio.dev628627.app944299;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The player service. The playlist managers tell it of each list they load or expand, so that the running
 * service takes up the new instance of the list it is playing.
 */
public class AudioService extends Service {

	/** The player's state; its names travel in broadcasts and preferences, so their spelling stays. */
	public enum State { Stopped, Preparing, Paused, Playing }

	private static volatile AudioService running;

	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	/** The manager's load intent for the list with this id, as the last PLAY handed it. */
	private PendingIntent loadIntent;
	private String loadPlaylistId;

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Called by a manager's thread with a list it has just loaded. */
	static void onPlaylistLoaded(final Playlist loaded) {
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

	/**
	 * Called by a manager's thread with a list it has just expanded into a new instance, which it saves next. A
	 * service playing that list loads it again through its manager, and so takes up the new instance.
	 */
	static void onPlaylistExpanded(final Playlist original) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && original != null && original.sameAs(service.playlist)
						&& service.loadIntent != null && original.id.equals(service.loadPlaylistId)) {
					service.sendLoadIntent();
				}
			}
		});
	}

	/** Replaces the list being played by a new instance of it, the playing track staying current. */
	private void takeUp(Playlist loaded) {
		if (playlist != null && loaded != playlist && loaded.sameAs(playlist)) {
			AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
			int index = item != null ? loaded.indexOf(item) : -1;
			if (index == -1 && item != null) {
				index = loaded.indexOf(item.url);
			}
			if (loaded.isValidIndex(index)) {
				loaded.setCurrentIndex(index);
			}
			loaded.repeatMode = playlist.repeatMode;
			loaded.shuffleMode = playlist.shuffleMode;
			loaded.playerState = state;
			playlist = loaded;
		}
	}

	private void sendLoadIntent() {
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			loadIntent = null;
		}
	}
}
