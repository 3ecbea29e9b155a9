/*
 * Runs the two background lookup tasks and checks what each reports back: DialogController for a
 * stream's status page, and UrlInfoTask for a URL's tags. DialogController reports through a
 * callback whose calls are recorded in order in told, while UrlInfoTask hands its result to a
 * consumer. finish waits for a task to complete while running the main looper, where the results
 * are delivered.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoLoadTaskTest {
	/** What a DialogController told its callback, in order. */
	private final List<Object> told = new ArrayList<>();
	/**
	 * Both callback methods append to told, failures as "url code", so the tests can check both
	 * the content and the order of the calls.
	 */
	private final DialogController.DialogCallback callback = new DialogController.DialogCallback() {
		@Override public void onLookupFailed(String url, int code) {
			told.add(url + " " + code);
		}

		@Override public void onResult(DialogResult result) {
			told.add(result);
		}
	};

	/** Lets the task finish in the background, then runs what it posted to the main thread. */
	private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
		// Waits up to 500 rounds of 10 ms, about five seconds, idling the main looper each round
		// so that the posted result runs. The final assert fails the test if the task never
		// finishes.
		for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	@Test
	public void streamTaskParsesTheServersStatusLine() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.serve("/7.html", 200, "text/html", ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\">"
					+ "</head><BODY>12,1,40,100,9,128,Artist - Song, live</BODY></html>").getBytes(StandardCharsets.UTF_8));
			DialogController task = new DialogController(callback);
			// The task is given the stream URL, yet the answer sits at /7.html, so passing shows
			// that the task fetches that page from the stream's server.
			task.execute(server.url("/;stream.mp3"));
			finish(task);

			assertEquals(1, told.size());
			DialogResult result = (DialogResult) told.get(0);
			// The body's comma list maps in order to current listeners, status, peak, maximum,
			// unique listeners and bitrate. Everything after that, commas included, becomes the
			// title.
			assertEquals(12, result.currentListeners);
			assertEquals(1, result.status);
			assertEquals(40, result.peakListeners);
			assertEquals(100, result.maxListeners);
			assertEquals(9, result.uniqueListeners);
			assertEquals(128, result.bitrate);
			assertEquals("Artist - Song, live", result.getTitle());
		}
	}

	@Test
	public void streamTaskGivesTheEmptyResultAndItsUrlForABadOrMissingPage() throws Exception {
		try (LocalServer server = new LocalServer()) {
			String stream = server.url("/");
			server.serve("/7.html", 200, "text/html", "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8));
			DialogController bad = new DialogController(callback);
			// For a page without the comma list, the callback gets the stream URL with -3, then
			// the shared empty result.
			bad.execute(stream);
			finish(bad);
			// The same path now answers 404, which reports -1 before the empty result. The answer
			// is replaced only after the first task has finished, so each task sees its own page.
			server.serve("/7.html", 404, "text/html", new byte[0]);
			DialogController missing = new DialogController(callback);
			missing.execute(stream);
			finish(missing);

			assertEquals(4, told.size());
			assertEquals(stream + " -3", told.get(0));
			assertSame(DialogResult.empty(), told.get(1));
			assertEquals(stream + " -1", told.get(2));
			assertSame(DialogResult.empty(), told.get(3));
		}
	}

	@Test
	public void urlTaskReadsTheTagsOfTheUrlAndGivesNullWhenItCannot() throws Exception {
		// The shadow answers by data source, so no request is made: a.mp3 has only an artist, and
		// b.mp3 throws.
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST,
				"Remote");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1/b.mp3"),
				new IllegalArgumentException("not a media file"));
		List<TrackInfo> loaded = new ArrayList<>();
		UrlInfoTask tagged = new UrlInfoTask(loaded::add);
		tagged.execute("http://127.0.0.1/a.mp3");
		finish(tagged);
		UrlInfoTask unreadable = new UrlInfoTask(loaded::add);
		unreadable.execute("http://127.0.0.1/b.mp3");
		finish(unreadable);

		assertEquals(2, loaded.size());
		assertEquals("Remote", loaded.get(0).artist);
		assertNull(loaded.get(0).album);
		// The consumer is still called for an unreadable URL, and it is given null.
		assertNull(loaded.get(1));
	}
}
