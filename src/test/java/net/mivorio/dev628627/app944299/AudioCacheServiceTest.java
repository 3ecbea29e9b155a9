/*
 * Exercises AudioCacheService and the services it starts, FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, against files served by LocalServer. Robolectric only
 * records started services, so runStarted pulls each recorded intent and runs that service. await
 * polls the local broadcasts the recorder hears, idling the main looper as it waits. Every service
 * built goes into services, so tearDown destroys them all before it unregisters the recorder and
 * closes the server.
 */
package net.mivorio.dev628627.app944299;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every action and extra name is this prefix followed by a short name.
	 */
	private static final String P = "net.mivorio.dev628627.app944299.";
	/**
	 * Only these broadcast actions are recorded, and heard and await match against them.
	 */
	private static final String[] HEARD = {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
			"AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
			"FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper as broadcasts are delivered, in arrival order.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	private final List<ServiceController<?>> services = new ArrayList<>();
	private LocalServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Downloads go to external storage, so the test marks it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new LocalServer();
		IntentFilter filter = new IntentFilter();
		for (String action : HEARD) {
			filter.addAction(P + action);
		}
		// Adding the DEFAULT category lets broadcasts that carry it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// The service is created without a start command, and tests call onStartCommand on it
		// directly.
		service = start(AudioCacheService.class, null).get();
	}

	@After
	public void tearDown() {
		for (ServiceController<?> controller : services) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.close();
	}

	private <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
		ServiceController<T> controller = Robolectric.buildService(type, intent).create();
		services.add(controller);
		// A null intent means create only; otherwise one start command runs with start id 1.
		return intent == null ? controller : controller.startCommand(0, 1);
	}

	/** Runs the next service of this type that the code started, with its intent, as the system would. */
	private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
		return start(type, nextStarted(type));
	}

	private Intent nextStarted(Class<?> type) {
		Intent intent;
		do {
			// Each call takes the next recorded start from the queue, so starts of other services
			// met on the way are dropped, and an empty queue fails the test.
			intent = shadowOf(app).getNextStartedService();
			assertTrue("not started: " + type.getSimpleName(), intent != null);
		} while (!type.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	private static Intent download(String url) {
		return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
	}

	/** The local broadcasts heard so far about the URL or file name. */
	private List<Intent> heard(String action, String key) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : heard) {
			// A broadcast matches either by URL in FROM_URI or by file name in FILENAME.
			if (intent.getAction().equals(P + action) && (key.equals(intent.getStringExtra(P + "extra.FROM_URI"))
					|| key.equals(intent.getStringExtra(P + "extra.FILENAME")))) {
				found.add(intent);
			}
		}
		return found;
	}

	/** Waits for a local broadcast about the URL or file name, running the main thread's work meanwhile. */
	private Intent await(String action, String key) throws InterruptedException {
		// Waits at most 10 seconds, and idling the main looper delivers broadcasts that were
		// posted to it from other threads.
		long end = System.currentTimeMillis() + 10000;
		while (heard(action, key).isEmpty()) {
			assertTrue("no " + action + " for " + key, System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return heard(action, key).get(0);
	}

	private void awaitRequest(String path) throws InterruptedException {
		// Polls with no time limit until the server records a request for the path, meaning the
		// download has reached the server.
		while (!server.acceptHeaders.containsKey(path)) {
			Thread.sleep(5);
		}
	}

	private File downloaded(String url) throws InterruptedException {
		service.onStartCommand(download(url), 0, 1);
		runStarted(FileDownloader.class);
		// TO_PATH in the DOWNLOADED broadcast is the full path of the cached file.
		return new File(await("AudioCache.broadcast.DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void downloadGoesToTheCacheFolderAndPlaysThenIsFoundInCache() throws Exception {
		byte[] audio = "ID3 audio".getBytes(UTF_8);
		String url = server.serve("/track.mp3", 200, "audio/mpeg", audio);
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// With AUTOPLAY set, the pending intent in AUTOPLAY_INTENT is sent when the download
		// finishes, and it shows up as the first broadcast.
		service.onStartCommand(download(url).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
		runStarted(FileDownloader.class);

		File file = new File(await("AudioCache.broadcast.DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		assertEquals(new File(service.cacheMap.getFolderPath()), file.getParentFile());
		assertEquals("audio/*", server.acceptHeaders.get("/track.mp3"));
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(service.isCached(url));

		// A second request for a cached URL is answered with ALREADY_IN_CACHE. No downloader
		// starts, and the service leaves the foreground.
		service.onStartCommand(download(url), 0, 2);
		assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE", url).getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void missingFileAndWebPageAreErrors() throws Exception {
		String missing = server.url("/missing.mp3");
		// A 404 and a text/html answer are both errors, and neither one leaves a file behind.
		String page = server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes(UTF_8));
		for (String url : new String[]{missing, page}) {
			service.onStartCommand(download(url), 0, 1);
			runStarted(FileDownloader.class);
			await("FileDownloader.broadcast.ERROR", url);
			assertEquals(CacheItem.State.ERROR, service.getItem(url).state);
			assertFalse(new File(service.getPath(url)).exists());
		}
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		// The latch holds back the server's answer, so the download is still open when it is
		// cancelled.
		server.hold = new CountDownLatch(1);
		String url = server.serve("/long.mp3", 200, "audio/mpeg", new byte[64 * 1024]);
		service.onStartCommand(download(url), 0, 1);
		ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
		awaitRequest("/long.mp3");

		service.cancelDownload(url);
		// cancelDownload starts FileDownloader with a cancel request, and the test hands that
		// request to the running downloader, which then stops itself.
		downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 2);
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();
		// Released after destroy, the blocked transfer ends and reports CANCELLED.
		server.hold.countDown();

		await("FileDownloader.broadcast.CANCELLED", url);
		assertEquals(CacheItem.State.CANCELLED, service.getItem(url).state);
		assertFalse(new File(service.getPath(url)).exists());
	}

	@Test
	public void aCancelIsReportedOnceAndSparesTheNextDownload() throws Exception {
		server.hold = new CountDownLatch(1);
		String first = server.serve("/first.mp3", 200, "audio/mpeg", new byte[64 * 1024]);
		String second = server.serve("/second.mp3", 200, "audio/mpeg", new byte[1024]);
		Intent fetch = new Intent(app, FileDownloader.class).putExtra(P + "extra.TO_PATH", app.getFilesDir().getPath());
		FileDownloader downloader = start(FileDownloader.class, new Intent(fetch).putExtra(P + "extra.FROM_URI", first)).get();
		awaitRequest("/first.mp3");

		// A cancel of another download is dropped, and a request without extras is an error.
		downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", second), 0, 2);
		downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", first), 0, 3);
		// A start with no extras produces the single ERROR broadcast, which has no FROM_URI.
		downloader.onStartCommand(new Intent(app, FileDownloader.class), 0, 4);
		// second is queued behind first and still downloads after first is cancelled.
		downloader.onStartCommand(new Intent(fetch).putExtra(P + "extra.FROM_URI", second), 0, 5);
		server.hold.countDown();

		await("FileDownloader.broadcast.DOWNLOADED", second);
		assertEquals(1, heard("FileDownloader.broadcast.CANCELLED", first).size());
		List<Intent> errors = new ArrayList<>(heard);
		errors.removeIf(intent -> !intent.getAction().equals(P + "FileDownloader.broadcast.ERROR"));
		assertEquals(1, errors.size());
		assertNull(errors.get(0).getStringExtra(P + "extra.FROM_URI"));
		// Each file is named after its URL's last path segment inside the TO_PATH folder, and the
		// cancelled one is removed.
		assertFalse(new File(app.getFilesDir(), "first.mp3").exists());
		assertTrue(new File(app.getFilesDir(), "second.mp3").exists());
	}

	@Test
	public void deleteAndUncachingRemoveTheFile() throws Exception {
		String url = server.serve("/gone.mp3", 200, "audio/mpeg", new byte[16]);
		String unkept = server.serve("/unkept.mp3", 200, "audio/mpeg", new byte[16]);
		File file = downloaded(url);
		File unkeptFile = downloaded(unkept);

		// DELETE and setCached(false) each remove the file and broadcast DELETED for their own
		// URL.
		service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
		service.setCached(unkept, false);
		await("AudioCache.broadcast.DELETED", url);
		await("AudioCache.broadcast.DELETED", unkept);
		assertFalse(file.exists() || unkeptFile.exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void savedCacheLoadsInANewService() throws Exception {
		String url = server.serve("/kept.mp3", 200, "audio/mpeg", new byte[16]);
		File file = downloaded(url);
		// SAVE_CACHE is carried out by AudioCacheSaver, which broadcasts SAVED with the file name.
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "kept.dat"), 0, 2);
		runStarted(AudioCacheSaver.class);
		await("AudioCache.broadcast.SAVED", "kept.dat");

		AudioCacheService.registerMap("kept.dat", null);
		// A second service loads the saved map through AudioCacheLoader and, once kept.dat is
		// selected, knows the earlier download by its path and state.
		AudioCacheService other = start(AudioCacheService.class, null).get();
		other.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "kept.dat"), 0, 1);
		runStarted(AudioCacheLoader.class);
		await("AudioCacheLoader.broadcast.LOADED", "kept.dat");
		other.selectFile("kept.dat");
		assertTrue(other.isCached(url));
		assertEquals(file.getPath(), other.getPath(url));
		assertEquals(CacheItem.State.DOWNLOADED, other.getItem(url).state);
	}

	@Test
	public void downloadForAFileThatIsNotCurrentIsRecordedInIt() throws Exception {
		String url = server.serve("/earlier.mp3", 200, "audio/mpeg", new byte[16]);
		// The download is requested while earlier.dat is selected, and later.dat is selected
		// before it ends.
		service.selectFile("earlier.dat");
		service.onStartCommand(download(url), 0, 1);
		service.selectFile("later.dat");
		runStarted(FileDownloader.class);
		await("FileDownloader.broadcast.DOWNLOADED", url);
		// The requesting file is no longer current, so AudioCacheUpdater records the result in
		// earlier.dat, and the service's current map never gets the URL.
		runStarted(AudioCacheUpdater.class);

		File file = new File(await("AudioCache.broadcast.DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));
		AudioCacheMap recorded = AudioCacheMap.load(app, "earlier.dat");
		assertTrue(recorded.isCached(url));
		assertEquals(file.getPath(), recorded.getPath(url));
		assertFalse(service.hasItem(url));
	}
}
