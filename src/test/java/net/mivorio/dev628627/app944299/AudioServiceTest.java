/*
 * Drives AudioService directly under Robolectric and checks what it announces over
 * LocalBroadcastManager, what its getters report and which foreground notification it shows.
 * Before each test, a fake media source gives every track 3000 ms of audio. A receiver turns each
 * broadcast into a short "NAME text" string, and the service is created and taken back out of its
 * binder. Tests call onStartCommand through send, then advance the main looper with after, which
 * returns and clears the strings collected so far. await instead polls real time, for work the
 * playlist manager finishes on its own thread.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Common prefix of the service's action, broadcast and extra names; the receiver cuts it, plus
	 * "broadcast.", off each action.
	 */
	private static final String P = "net.mivorio.dev628627.app944299.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver when the main looper runs and emptied by after, so each after call
	 * sees only the broadcasts since the previous one.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void bind() {
		// Every data source reports 3000 ms of media with no preparation delay, and the timings in
		// the tests count on that. Only the source "broken" also gets an error, with codes 1 and
		// 0, scheduled 500 ms into playback.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
			if (source.equals(DataSource.toDataSource("broken"))) {
				info.scheduleErrorAtOffset(500, 1, 0);
			}
			return info;
		});
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		// An intent's categories must all appear in the filter, so this lets broadcasts that carry
		// the default category match as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Skips the prefix and the 10 characters of "broadcast.", so P + "broadcast.ERROR"
				// is recorded as ERROR.
				String name = intent.getAction().substring(P.length() + 10);
				// The text starts as the state extra. A now-playing text or error message replaces
				// it, and the error message wins if both are present. A seek position overrides
				// all three; it is read as an int with -1 as fallback, so a position update at
				// 1000 ms records as "POSITION_CHANGED 1000".
				String text = intent.getStringExtra(P + "extra.STATE");
				for (String extra : new String[]{"NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
					if (intent.hasExtra(P + "extra." + extra)) {
						text = intent.getStringExtra(P + "extra." + extra);
					}
				}
				if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
					text = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
				}
				broadcasts.add(name + (text != null ? " " + text : ""));
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		// Binding hands back a ServiceBinder, and every test uses the service instance held in its
		// serviceRef.
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(P + "audio.action.START"));
		service = (AudioService) binder.serviceRef.get();
	}

	@After
	public void destroy() {
		// Runs the destroy step of the service made in bind, once per test.
		controller.destroy();
	}

	private void send(String action, int index) {
		// Delivers the action as a startService call would, with flags 0 and start id 1. The index
		// travels in the track-index extra, which every action is given, though play is the one
		// that needs it.
		service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
	}

	/** The broadcasts sent until ms have passed. */
	private List<String> after(long ms) {
		// Advances the main looper's clock by ms and runs every message due by then, including
		// delayed ones such as position updates and track completions; after(0) runs only what is
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		List<String> sent = new ArrayList<>(broadcasts);
		broadcasts.clear();
		return sent;
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Polls for at most 10 seconds of real time, sleeping 5 ms and running main-looper
		// messages between checks. On timeout it returns quietly, and the caller's own assertion
		// then fails.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void playsATrackAsTheScreensSeeIt() {
		service.setPlaylist(PlaylistTest.playlist("a", "b", "c"));
		// Playing index 1 of a, b, c prepares and starts b at once, since preparation has no
		// delay. The only broadcast in the following second is one position update.
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Title b",
				"STATE_CHANGED Playing"), after(0));
		assertEquals(Arrays.asList("POSITION_CHANGED 1000"), after(1000));
		assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
		assertEquals(3000, service.getDuration());
		assertEquals("b", service.getCurrentItem().url);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Title b", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens the Audio504224 screen.
		assertEquals("net.mivorio.dev628627.app944299.Audio504224",
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pauseThenPlayResumesWhereItPaused() {
		service.setPlaylist(PlaylistTest.playlist("a", "b"));
		send(service.getPlayAction(), 0);
		// Plays a for 1000 ms. The pause then holds the position there, and the 2000 ms that
		// follow bring no position updates.
		after(1000);
		send(service.getPauseAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED Paused"), after(2000));
		assertEquals(1000, service.getPosition());
		send(service.getPlayAction(), 0);
		// Resuming sends only the Playing state, with no new Preparing or track change, and the
		// position is still 1000.
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), after(0));
		assertEquals(1000, service.getPosition());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		Playlist list = PlaylistTest.playlist("a", "b", "c");
		service.setPlaylist(list);
		send(service.getPlayAction(), 0);
		// Previous at the first track, with repeat off, leaves the index at 0.
		send(service.getPreviousAction(), 0);
		assertEquals(0, list.getCurrentIndex());
		send(service.getNextAction(), 0);
		send(service.getNextAction(), 0);
		// Flushes the broadcasts of the move to c, so the next check sees only what next sends at
		// the last track, which is nothing.
		after(0);
		send(service.getNextAction(), 0);
		assertEquals(Collections.emptyList(), after(0));
		assertEquals("c", service.getCurrentItem().url);
		send(service.getPreviousAction(), 0);
		assertEquals("b", service.getCurrentItem().url);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS set, previous from b goes to a and then wraps round to c.
		send(service.getPreviousAction(), 0);
		send(service.getPreviousAction(), 0);
		assertEquals("c", service.getCurrentItem().url);
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		Playlist list = PlaylistTest.playlist("a", "b");
		service.setPlaylist(list);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// 3100 ms runs b past its 3000 ms end once, and ONE_TRACK restarts b instead of moving on.
		after(3100);
		assertEquals("b", service.getCurrentItem().url);

		// b completes again at 6000 ms of clock time, and ALL_TRACKS wraps to a.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		after(3000);
		assertEquals("a", service.getCurrentItem().url);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// a ends at 9000 ms and moves on to b. b ends at 12000 ms at the end of the list, so the
		// service stops, drops its track and leaves the foreground.
		after(3000);
		assertEquals("b", service.getCurrentItem().url);
		assertTrue(after(3000).contains("STATE_CHANGED Stopped"));
		assertTrue(service.isStopped() && !service.hasTrack());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void unplayableItemsGiveAnError() {
		// The asset missing.ogg is absent, and "broken" errors 500 ms in because of the media
		// setup in bind. Each failure is announced as a Stopped state followed by an error naming
		// the track's title.
		service.setPlaylist(new Playlist.PlaylistExpander("Audio504224/playlist", "Screen").addTracks(
				new String[]{"missing.ogg", "broken"}, new String[]{"Missing", "Broken"}, new String[]{"", ""},
				new String[]{"ASSET", "FILE"}).build());
		send(service.getPlayAction(), 0);
		// The missing asset fails at once, with no Preparing broadcast before it.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Missing"), after(0));

		send(service.getPlayAction(), 1);
		// Clears the broadcasts of starting "broken", so the next window holds only the error the
		// media player raises at 500 ms.
		after(0);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Broken"), after(600));
	}

	@Test
	public void playWithoutPlaylistHasItsManagerLoadItFirst() throws Exception {
		Playlist saved = PlaylistTest.playlist("a", "b", "c");
		// The saved file is what the second load attempt reads. The track index 2, the playlist id
		// and the manager prefix go with both play intents below.
		new Playlist.PlaylistFile(saved).save(app, "list.json");
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio504224_PlaylistManager.getActionPrefix());

		// With no playlist set, the service fires the given load intent, which starts the manager;
		// missing.json cannot be read, so the failure comes out of the service as an ERROR
		// broadcast. Request codes 1 and 2 keep the two PendingIntents apart, since PendingIntent
		// matching ignores extras.
		service.onStartCommand(new Intent(play).putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
				Audio504224_PlaylistManager.createLoadIntent(app, "missing.json"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		runStartedManager();
		await(() -> broadcasts.contains("ERROR The playlist could not be loaded."));
		assertTrue(broadcasts.contains("ERROR The playlist could not be loaded."));

		service.onStartCommand(new Intent(play).putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2,
				Audio504224_PlaylistManager.createLoadIntent(app, "list.json"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		// This time the load succeeds, and the service plays the requested index 2, which is c.
		runStartedManager();
		await(service::isPlaying);
		assertEquals("c", service.getCurrentItem().url);

		// A new instance of the list, as its manager expands it, is taken up with the playing track kept.
		Playlist playing = service.getPlaylist();
		// Called as the manager would call it after expanding; the idle lets any work the call
		// posted to the main looper run before the checks.
		AudioService.onPlaylistExpanded(saved);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(playing, service.getPlaylist());
		assertTrue(service.getPlaylist().matches(saved));
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals("c", service.getCurrentItem().url);
		assertFalse(service.isStopped());
	}

	/** Runs the intent that the service started, as the system would. */
	private void runStartedManager() {
		// Takes the earliest start request not yet read, which is the one the load PendingIntent
		// made, and runs it on a new manager instance.
		Intent load = shadowOf(app).getNextStartedService();
		Robolectric.buildService(Audio504224_PlaylistManager.class, load).create().startCommand(0, 1);
	}
}
