/*
 * Checks the Audio504291 screen: its list and playback, a track-info sheet filled from every tag,
 * and the AutoPlayTrack extra given while the manager is still loading. The last test saves a
 * playlist with the manager, marks it as loading, opens the screen, and then finishes the load.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.mivorio.dev628627.app944299.ScreenHarness.text;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio504291Test {
	private ScreenHarness<Audio504291> h;

	@After
	public void close() {
		h.close();
	}

	@Test
	public void listsItsTracksAndPlaysTheTappedOne() {
		h = new ScreenHarness<>(Audio504291.class);
		assertEquals(Arrays.asList("Deep Hum", "Bright Chime", "Quick Beep"), Arrays.asList(h.rowTitle(0), h.rowTitle(1), h.rowTitle(2)));
		h.row(2).performClick();
		h.idle(500);
		assertTrue(h.service.isPlaying());
		assertEquals("Quick Beep", h.service.getCurrentItem().title);
		assertEquals("Quick Beep", h.text(R.id.track_title));
	}

	@Test
	public void trackInfoShowsTheAssetsTags() throws Exception {
		h = new ScreenHarness<>(Audio504291.class);
		h.tag("Audio504291/deep_hum.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Chimes");
		h.tag("Audio504291/deep_hum.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes and Hums");
		h.tag("Audio504291/deep_hum.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		AlertDialog sheet = h.trackInfo(0);
		// With artist, album and year all tagged, every line of the sheet is shown, while the
		// description still comes from the track.
		assertEquals(Arrays.asList("Deep Hum", "Mivorio Chimes", "Chimes and Hums", "2019", "A sine tone at 196 Hz"),
				Arrays.asList(text(sheet, R.id.title_text), text(sheet, R.id.artist_text), text(sheet, R.id.album_text),
						text(sheet, R.id.year_text), text(sheet, R.id.description_text)));
	}

	@Test
	public void autoPlayTrackPlaysWhenTheLoadingPlaylistArrivesAndTheServiceIsIdle() throws Exception {
		ManagerHarness manager = new ManagerHarness(Audio504291_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(manager.app);
		// The key and the four resource arrays match what the screen's own playlist is built from.
		expander.key = "Audio504291/playlist_944299_628627_504291";
		manager.setPlaylist(expander.withTracks(manager.app, R.array.Audio504291_track_files, R.array.Audio504291_track_titles,
				R.array.Audio504291_track_descriptions, R.array.Audio504291_track_types).build());
		manager.run(1, manager.intent("SAVE", "Audio504291_playlist.json"));
		// The screen is opened, asked to play its third track, while its manager is still loading the playlist.
		manager.app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1), Context.MODE_PRIVATE)
				.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		// The preferences name is the manager's action prefix without its trailing dot, and
		// AutoPlayTrack 2 asks for the third track.
		h = new ScreenHarness<>(Audio504291.class,
				new Intent(manager.app, Audio504291.class).putExtra("AutoPlayTrack", 2));
		// While the playlist is still loading, nothing can play.
		assertTrue(h.service.isStopped());

		manager.run(1, manager.intent("LOAD", "Audio504291_playlist.json"));
		h.idle(0);
		// Once the loaded playlist arrives and the service is idle, the requested track starts.
		assertTrue(h.service.isPlaying());
		assertEquals("Quick Beep", h.service.getCurrentItem().title);
	}

}
