/*
 * Checks the Audio504227 screen through ScreenHarness: its list and playback, its track-info sheet
 * for assets and streams, and how it takes a playlist that its manager finishes loading. Each test
 * builds its own screen, so a test can first prepare the manager's saved file and status.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.mivorio.dev628627.app944299.ScreenHarness.text;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** What Audio504227 does in its own way: its track-info helpers and its manager's names. */
@RunWith(RobolectricTestRunner.class)
public class Audio504227Test {
	private ScreenHarness<Audio504227> h;

	@After
	public void close() {
		h.close();
	}

	@Test
	public void listsItsTracksAndPlaysTheTappedOne() {
		h = new ScreenHarness<>(Audio504227.class);
		assertEquals("Bell Tones", h.screen.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Low Bell", "Middle Bell", "High Bell"), Arrays.asList(h.rowTitle(0), h.rowTitle(1), h.rowTitle(2)));
		h.row(2).performClick();
		h.idle(500);
		assertTrue(h.service.isPlaying());
		assertEquals("High Bell", h.service.getCurrentItem().title);
		assertEquals("High Bell", h.text(R.id.track_title));
	}

	@Test
	public void assetInfoShowsItsTags() throws Exception {
		h = new ScreenHarness<>(Audio504227.class);
		// Only an album tag is set, so the artist line stays hidden.
		h.tag("Audio504227/bell2.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bell Tones");
		AlertDialog sheet = h.trackInfo(1);
		assertEquals("Middle Bell", text(sheet, R.id.title_text));
		assertEquals("Bell Tones", text(sheet, R.id.album_text));
		assertFalse(sheet.findViewById(R.id.artist_text).isShown());
		assertEquals("A middle bell tone", text(sheet, R.id.description_text));
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTheTracksOwnTexts() throws Exception {
		h = new ScreenHarness<>(Audio504227.class);
		// The track now points at an asset that does not exist, so its tags cannot be read and the
		// sheet falls back to the track's title and description.
		h.service.getPlaylist().getItem(2).url = "missing.ogg";
		AlertDialog sheet = h.trackInfo(2);
		assertEquals("High Bell", text(sheet, R.id.title_text));
		assertFalse(sheet.findViewById(R.id.album_text).isShown());
		assertEquals("A high bell tone", text(sheet, R.id.description_text));
	}

	@Test
	public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
		h = new ScreenHarness<>(Audio504227.class);
		// This server serves no paths, so the stream's status page request fails.
		try (LocalServer down = new LocalServer()) {
			AudioItem live = h.service.getPlaylist().getItem(0);
			live.type = AudioItem.TrackType.STREAM;
			live.url = down.url("/live");
			AlertDialog sheet = h.trackInfo(0);
			assertEquals("Low Bell", text(sheet, R.id.title_text));
			// Asking for a stream's sheet requests /7.html from its host, and the server records
			// that request by path.
			assertTrue(down.acceptHeaders.containsKey("/7.html"));
			sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			// The record is cleared so that a second request would show, and none comes.
			down.acceptHeaders.clear();
			assertTrue(h.trackInfo(0).isShowing());
			assertTrue(down.acceptHeaders.isEmpty());
		}
	}

	@Test
	public void whileItsManagerLoadsTheScreenTakesTheLoadedPlaylist() throws Exception {
		ManagerHarness manager = new ManagerHarness(Audio504227_PlaylistManager.class);
		manager.setPlaylist(PlaylistTest.playlist("saved"));
		manager.run(1, manager.intent("SAVE", "Audio504227_playlist.json"));
		// With STATUS set to LOADING in the manager's preferences, the new screen starts without
		// an adapter and waits for the load.
		manager.app.getSharedPreferences("net.mivorio.dev628627.app944299.Audio504227.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();

		h = new ScreenHarness<>(Audio504227.class);
		RecyclerView list = (RecyclerView) h.screen.findViewById(R.id.recycler);
		assertEquals(null, list.getAdapter());
		// Finishing the load delivers the playlist, and the screen takes it once the main thread
		// runs.
		manager.run(1, manager.intent("LOAD", "Audio504227_playlist.json"));
		h.idle(0);
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals("Title saved", h.rowTitle(0));
		// The screen saves the playlist it took, through its manager.
		assertEquals(manager.prefix + "action.SAVE", shadowOf(h.app).getNextStartedService().getAction());
	}
}
