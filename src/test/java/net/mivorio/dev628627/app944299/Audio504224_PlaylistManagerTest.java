/*
 * Runs Audio504224_PlaylistManager through ManagerHarness and checks the broadcasts it answers
 * with. One test covers loads that fail, each with its reason. The other serves a podcast feed
 * from LocalServer and checks that expanding the playlist turns the feed into its episodes and
 * then saves it.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio504224_PlaylistManagerTest {

	/** The manager with a podcast feed in its track arrays. */
	public static class FeedManager extends Audio504224_PlaylistManager {
		/**
		 * The test sets this before the harness starts the manager, and getResources reads it on
		 * every call.
		 */
		static String feed;

		@Override
		public Resources getResources() {
			Resources resources = super.getResources();
			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// Every array asked for holds one element: the feed URL for the track files,
					// PODCAST for the types, and Feed for any other array, so the expander sees a
					// single podcast track.
					return new String[]{id == R.array.Audio504224_track_files ? feed
							: id == R.array.Audio504224_track_types ? "PODCAST" : "Feed"};
				}
			};
		}
	}

	@Test
	public void loadTellsWhyNothingWasLoaded() throws Exception {
		ManagerHarness harness = new ManagerHarness(Audio504224_PlaylistManager.class);
		// run(1, …) collects one broadcast, and a missing file gives NOT_FOUND.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), harness.run(1, harness.intent("LOAD", "none.json")));

		harness.setPlaylist(PlaylistTest.playlist("a", "b"));
		harness.run(1, harness.intent("SAVE", "old.json"));
		// Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS given to the
		// load, so the load reports STALE and the manager's status records it too.
		Thread.sleep(20);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
				harness.run(1, harness.intent("LOAD", "old.json").putExtra(ManagerHarness.EXTRA + "MAX_AGE_MILLISECS", 10L)));
		assertEquals(PlaylistStatus.STALE, harness.status());

		// A file that exists but is not JSON gives ERROR_LOADING rather than NOT_FOUND.
		try (FileOutputStream out = harness.app.openFileOutput("bad.json", 0)) {
			out.write("not json".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), harness.run(1, harness.intent("LOAD", "bad.json")));
	}

	@Test
	public void expandsAPodcastFeedIntoItsEnclosures() throws Exception {
		try (LocalServer server = new LocalServer()) {
			String rss = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" xmlns:atom=\"http://www.w3.org/2005/Atom\">"
					+ "<channel><title>Show</title><link>http://127.0.0.1/show</link><itunes:author>Host</itunes:author>"
					+ "<atom:link href=\"http://127.0.0.1/feed.rss\" rel=\"self\"/>"
					+ "<image><url>http://127.0.0.1/logo.png</url></image>"
					+ "<item><title>Episode 2</title><description>Second</description>"
					+ "<enclosure url=\"" + server.url("/2.mp3") + "\" type=\"audio/mpeg\"/></item>"
					+ "<item><title>News</title></item>"
					+ "<item><title>Episode 1</title><enclosure url=\"" + server.url("/1.mp3") + "\"/></item>"
					+ "</channel></rss>";
			FeedManager.feed = server.serve("/feed.rss", 200, "application/rss+xml", rss.getBytes(StandardCharsets.UTF_8));
			ManagerHarness harness = new ManagerHarness(FeedManager.class);
			harness.setPlaylist(new Playlist.PlaylistExpander("Podcast/playlist", "Screen").build());

			// Expansion is reported first and the save second, so two broadcasts are awaited.
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), harness.run(2, harness.expand("feed.json")));
			Playlist expanded = harness.getPlaylist();
			// The News item has no enclosure and is dropped, which leaves two of the three items
			// in feed order.
			assertEquals(2, expanded.size());
			assertEquals("Episode 2", expanded.getItem(0).title);
			assertEquals("Second", expanded.getItem(0).description);
			assertEquals(server.url("/1.mp3"), expanded.getUrl(1));
			assertEquals(true, expanded.getItem(1).isDownloadable());
			// The channel's link, itunes author and image URL are carried onto the playlist.
			assertEquals("http://127.0.0.1/show", expanded.link);
			assertEquals("Host", expanded.author);
			assertEquals("http://127.0.0.1/logo.png", expanded.imageUrl);

			// A path the server does not serve makes the fetch fail, which is reported as
			// ERROR_EXPANDING.
			FeedManager.feed = server.url("/missing.rss");
			assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), harness.run(1, harness.expand("feed.json")));
		}
	}
}
