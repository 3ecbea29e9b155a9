/*
 * Checks the Audio504295 screen, mostly its track-info sheet. It covers tags read from an asset,
 * the fallback when the asset cannot be opened, a lookup that outlives a recreated activity, and a
 * live stream's status read from its status page. The screen is built for each test and closed
 * after it.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.mivorio.dev628627.app944299.ScreenHarness.text;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** What Audio504295 does apart from Audio504224: its own track-info path (DialogResultCallback, TrackInfoLoadCallback and ApplyTrackInfoRunnable). */
@RunWith(RobolectricTestRunner.class)
public class Audio504295Test {
	private final ScreenHarness<Audio504295> h = new ScreenHarness<>(Audio504295.class);

	@After
	public void close() {
		h.close();
	}

	/**
	 * Reads the track through the list's adapter, so a change made to it is what the screen's next
	 * sheet uses.
	 */
	private AudioItem item(int position) {
		return (AudioItem) ((PlaylistAdapter) ((RecyclerView) h.screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	@Test
	public void listsAndPlaysTheTappedTrack() {
		assertEquals("Chime Chord", h.screen.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Chime C", "Chime E", "Chime G"), Arrays.asList(h.rowTitle(0), h.rowTitle(1), h.rowTitle(2)));
		h.row(1).performClick();
		h.idle(1000);
		assertTrue(h.service.isPlaying());
		assertEquals("Chime E", h.service.getCurrentItem().title);
		assertEquals("Chime E", h.text(R.id.track_title));
		// Shuffled, the playing track leads the list, and the rows show the new order.
		h.click(R.id.indicator_shuffle);
		assertEquals("Chime E", h.rowTitle(0));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsOrElseTheTracksOwnTitleAndDescription() throws Exception {
		h.tag("Audio504295/chime_e.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Chimes");
		h.tag("Audio504295/chime_e.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		AlertDialog sheet = h.trackInfo(1);
		assertEquals("Chime E", text(sheet, R.id.title_text));
		assertEquals("Mivorio Chimes", text(sheet, R.id.artist_text));
		assertEquals("2019", text(sheet, R.id.year_text));
		assertFalse(sheet.findViewById(R.id.album_text).isShown());
		assertEquals("A sine tone at 659 Hz", text(sheet, R.id.description_text));
		sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// An asset that cannot be opened still gets its sheet, with nothing left from the last one.
		item(2).url = "missing.ogg";
		sheet = h.trackInfo(2);
		assertEquals("Chime G", text(sheet, R.id.title_text));
		// The artist and year shown on the previous sheet must be hidden again here.
		assertFalse(sheet.findViewById(R.id.artist_text).isShown() || sheet.findViewById(R.id.year_text).isShown());
		assertEquals("A sine tone at 784 Hz", text(sheet, R.id.description_text));
	}

	@Test
	public void aLookupRestoredWhileTheListReloadsShowsTheTracksOwnInfo() throws Exception {
		// A no-op executor keeps every AsyncTask from running, so the lookup is still pending when
		// the activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		h.pick(1, "Track info");
		// With STATUS set to LOADING, the recreated screen reloads its list.
		h.app.getSharedPreferences("net.mivorio.dev628627.app944299.Audio504295.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		h.controller.recreate();
		// The platform prepares the saved status dialog again; Robolectric saves no dialogs, so the test asks for it.
		h.controller.get().showDialog(3);
		h.idle(0);
		AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
		// Because the lookup never ran, the sheet shows the track's own title and description.
		assertEquals("Chime E", text(sheet, R.id.title_text));
		assertEquals("A sine tone at 659 Hz", text(sheet, R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusAndSkipsAUrlThatFailed() throws Exception {
		try (LocalServer server = new LocalServer()) {
			// The status body is comma-separated, and its last field, Chime FM, is added to the
			// title after a blank line.
			byte[] status = "<body>12,1,40,100,9,128,Chime FM</body>".getBytes(StandardCharsets.UTF_8);
			server.serve("/7.html", 200, "text/html", status);
			item(0).type = AudioItem.TrackType.STREAM;
			// The stream URL is the server root, and its status page is requested at /7.html.
			item(0).url = server.url("/");
			AlertDialog sheet = h.trackInfo(0);
			assertEquals("Chime C\n\nChime FM", text(sheet, R.id.title_text));
			assertTrue(text(sheet, R.id.shoutcast_text).startsWith("Stream is online"));
			sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			// A 404 for the status page leaves only the track title and hides the stream line.
			server.serve("/7.html", 404, "text/html", new byte[0]);
			sheet = h.trackInfo(0);
			assertEquals("Chime C", text(sheet, R.id.title_text));
			assertFalse(sheet.findViewById(R.id.shoutcast_text).isShown());
			sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			// The URL failed: it is not asked again.
			server.serve("/7.html", 200, "text/html", status);
			// The status page is served again and the request record is cleared, so any new
			// request would show.
			server.acceptHeaders.clear();
			sheet = h.trackInfo(0);
			assertEquals("Chime C", text(sheet, R.id.title_text));
			assertFalse(server.acceptHeaders.containsKey("/7.html"));
		}
	}
}
