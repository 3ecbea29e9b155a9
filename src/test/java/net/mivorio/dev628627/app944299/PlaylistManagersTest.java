package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/** Each of the seven managers expands, saves and loads a playlist through its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	private final Class<? extends IntentService> manager;

	public PlaylistManagersTest(Class<? extends IntentService> manager) {
		this.manager = manager;
	}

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
		placeholder.key = "Audio504224/playlist_944299_628627_504224";
		placeholder.className = "net.mivorio.dev628627.app944299.Audio504224";
		harness.setPlaylist(placeholder.build());

		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), harness.run(2, harness.expand("list.json")));
		Playlist expanded = harness.getPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Middle Tone", expanded.getItem(1).title);
		assertEquals("Audio504224", expanded.folder);
		assertEquals(PlaylistStatus.SAVED, harness.status());

		harness.setPlaylist(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), harness.run(1, harness.intent("LOAD", "list.json")));
		Playlist loaded = harness.getPlaylist();
		assertEquals(true, loaded.matches(expanded));
		assertEquals("net.mivorio.dev628627.app944299.Audio504224", loaded.name);
		assertEquals(PlaylistStatus.FRESH, harness.status());
	}
}
