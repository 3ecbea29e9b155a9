/*
 * Checks that each of the three playlist screens shows its own title and two tracks, plays a
 * clicked row through the bound AudioService, and fills the track-info sheet from tags given to
 * its asset. Each test hands its data to one of two shared helpers. Each helper builds a
 * ScreenHarness and stores it in the harness field, and the @After method closes that harness
 * after every test.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.mivorio.dev628627.app944299.ScreenHarness.text;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The playlist screens Audio504225, Audio504270 and Audio504276, each with its own tracks and track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
	/**
	 * Assigned in each helper as soon as the harness is built and before any assertion, so close()
	 * still reaches the screen and service when a check fails.
	 */
	private ScreenHarness<?> harness;

	@After
	public void close() {
		// Pauses, stops and destroys the screen, then destroys the AudioService built for this
		// test.
		harness.close();
	}

	@Test
	public void audio504225ListsAndPlaysItsTracks() {
		listsAndPlays(Audio504225.class, "Two Sines", "Sine G", "Sine C");
	}

	@Test
	public void audio504270ListsAndPlaysItsTracks() {
		listsAndPlays(Audio504270.class, "Low Sines", "Low A", "Low E");
	}

	@Test
	public void audio504276ListsAndPlaysItsTracks() {
		listsAndPlays(Audio504276.class, "High Sines", "High D", "High A");
	}

	@Test
	public void audio504225TrackInfoShowsTheAssetsTags() throws Exception {
		trackInfoShowsTheTags(Audio504225.class, "Audio504225/sine_g.ogg", "Sine G", "Two Sines", "2021", "A sine tone at 392 Hz");
	}

	@Test
	public void audio504270TrackInfoShowsTheAssetsTags() throws Exception {
		trackInfoShowsTheTags(Audio504270.class, "Audio504270/low_a.ogg", "Low A", "Low Sines", "2022", "A sine tone at 220 Hz");
	}

	@Test
	public void audio504276TrackInfoShowsTheAssetsTags() throws Exception {
		trackInfoShowsTheTags(Audio504276.class, "Audio504276/high_d.ogg", "High D", "High Sines", "2023", "A sine tone at 587 Hz");
	}

	/**
	 * The first and second arguments are the titles expected in rows 0 and 1. For Audio504225 that
	 * is "Sine G" then "Sine C", and "Sine C" should be playing after row 1 is clicked.
	 */
	private <A extends MivorioActivity> void listsAndPlays(Class<A> screen, String title, String first, String second) {
		ScreenHarness<A> h = new ScreenHarness<>(screen);
		harness = h;
		assertEquals(title, h.screen.getSupportActionBar().getTitle().toString());
		// Exactly two tracks per screen; a third track would fail this before the row titles are
		// compared.
		assertEquals(2, ((RecyclerView) h.screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(Arrays.asList(first, second), Arrays.asList(h.rowTitle(0), h.rowTitle(1)));
		h.row(1).performClick();
		// Hands AudioService the intents the click started, then runs the main looper for 1000 ms.
		// The harness gives every track 2000 ms, so the track is still going and isPlaying holds.
		h.idle(1000);
		assertTrue(h.service.isPlaying());
		assertEquals(second, h.service.getCurrentItem().title);
		// The screen's track title must agree with the service's current item, not just with the
		// clicked row.
		assertEquals(second, h.text(R.id.track_title));
	}

	/** Track info of an asset goes through the screen's own TrackInfoLoadCallback, which fills the sheet from the tags. */
	private <A extends MivorioActivity> void trackInfoShowsTheTags(Class<A> screen, String asset, String title,
			String album, String year, String description) throws Exception {
		ScreenHarness<A> h = new ScreenHarness<>(screen);
		harness = h;
		// Tags are keyed by the asset's offset inside the APK, so the screen's retriever sees them
		// for this asset only. The artist is the same for all three screens. The description is
		// given no tag here.
		h.tag(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
		h.tag(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		h.tag(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, year);

		// Long-presses row 0, picks "Track info" from its menu, and waits up to 10 s for a showing
		// AlertDialog. Row 0 must be the asset tagged above, e.g. sine_g.ogg for "Sine G".
		AlertDialog sheet = h.trackInfo(0);
		// Both lists keep one order: title, artist, album, year, description, matching the sheet's
		// five text views.
		assertEquals(Arrays.asList(title, "Mivorio Tones", album, year, description), Arrays.asList(
				text(sheet, R.id.title_text), text(sheet, R.id.artist_text), text(sheet, R.id.album_text),
				text(sheet, R.id.year_text), text(sheet, R.id.description_text)));
	}

}
