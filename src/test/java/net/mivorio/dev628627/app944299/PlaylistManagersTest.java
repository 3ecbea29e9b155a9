/*
 * Runs the same two scenarios against each manager class through ManagerHarness: an expand
 * followed by a load from the saved file, and a cancel sent ahead of queued work. In the first, an
 * AudioService holds the unexpanded list, to show that the expanded list reaches the player too.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collection;

/** Each of the seven managers expands, saves and loads a playlist through its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	private final Class<? extends IntentService> manager;

	public PlaylistManagersTest(Class<? extends IntentService> manager) {
		this.manager = manager;
	}

	/**
	 * The {0} pattern labels each run with its manager class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][]{{Audio504224_PlaylistManager.class}, {Audio504225_PlaylistManager.class},
				{Audio504227_PlaylistManager.class}, {Audio504270_PlaylistManager.class}, {Audio504276_PlaylistManager.class},
				{Audio504291_PlaylistManager.class}, {Audio504295_PlaylistManager.class}});
	}

	@Test
	public void expandsSavesAndLoads() throws Exception {
		ManagerHarness harness = new ManagerHarness(manager);
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(harness.app);
		// The key and class name mark the placeholder as the Audio504224 list, whose resources the
		// expand intent supplies.
		placeholder.key = "Audio504224/playlist_944299_628627_504224";
		placeholder.className = "net.mivorio.dev628627.app944299.Audio504224";
		Playlist unexpanded = placeholder.build();
		harness.setPlaylist(unexpanded);
		// A player that is created but not bound holds the same unexpanded list.
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		audio.get().setPlaylist(unexpanded);

		// One intent gives two broadcasts: the expand, then the save.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), harness.run(2, harness.expand("list.json")));
		Playlist expanded = harness.getPlaylist();
		assertEquals(3, expanded.size());
		// The player takes up the expanded list that it was playing.
		assertTrue(audio.get().getPlaylist().matches(expanded));
		audio.destroy();
		assertEquals("Middle Tone", expanded.getItem(1).title);
		assertEquals("Audio504224", expanded.folder);
		// The status is read after the save, so it is SAVED.
		assertEquals(PlaylistStatus.SAVED, harness.status());

		// Clearing the manager's list, with a new instance in run, makes the load read list.json
		// rather than reuse the list in memory.
		harness.setPlaylist(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), harness.run(1, harness.intent("LOAD", "list.json")));
		Playlist loaded = harness.getPlaylist();
		assertEquals(true, loaded.matches(expanded));
		assertEquals("net.mivorio.dev628627.app944299.Audio504224", loaded.name);
		// A list that was just loaded reports FRESH rather than SAVED.
		assertEquals(PlaylistStatus.FRESH, harness.status());
	}

	@Test
	public void aCancelBeforeAnExpandIsReportedOnce() throws Exception {
		ManagerHarness harness = new ManagerHarness(manager);
		// An empty placeholder list is current before the run.
		harness.setPlaylist(new Playlist.PlaylistExpander(harness.app).build());

		// The instance drops each request after the cancel: the expand, then the load that ends the run.
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), harness.run(2,
				harness.intent("CANCEL", null), harness.expand("list.json"), harness.intent("LOAD", "list.json")));
	}
}
