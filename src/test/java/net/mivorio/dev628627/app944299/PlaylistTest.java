/*
 * Checks Playlist's advance rules under each repeat mode, and that shuffling keeps the current
 * track and visits every track once. Every list comes from playlist(), which builds it from plain
 * urls.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * For ("a", "b") the titles are "Title a" and "Title b" and both types are "FILE". Lists built
	 * from the same urls are therefore built from the same data.
	 */
	static Playlist playlist(String... urls) {
		String[] titles = new String[urls.length];
		String[] types = new String[urls.length];
		for (int i = 0; i < urls.length; i++) {
			titles[i] = "Title " + urls[i];
			types[i] = "FILE";
		}
		// The titles array is passed twice, for the two string arrays addTracks takes after the
		// urls.
		return new Playlist.PlaylistExpander("Audio504224/playlist_test", "net.mivorio.dev628627.app944299.Audio504224")
				.addTracks(urls, titles, titles, types).build();
	}

	@Test
	public void nextFollowsTheRepeatMode() {
		Playlist list = playlist("a", "b", "c");
		list.setCurrentIndex(2);
		// With the repeat mode left unset, completing the last track (index 2 of 3) ends the list:
		// next returns false and the index stays at 2.
		assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Under ONE_TRACK a completed track repeats in place. A MANUAL advance still moves on,
		// wrapping from index 2 to 0.
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		// Under ALL_TRACKS completion also wraps, from index 2 to 0.
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
		Playlist list = playlist("a", "b", "c", "d", "e");
		list.setCurrentIndex(3);
		// Shuffling from index 3 must leave "d" current.
		list.shuffle();
		assertEquals("d", list.getCurrentItem().url);
		Set<String> played = new HashSet<>();
		// Collects the current url until next returns false. With no repeat mode set there is no
		// wrap, so five distinct urls mean each track came up once.
		do {
			played.add(list.getCurrentItem().url);
		} while (list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(5, played.size());
		Playlist unshuffled = playlist("a", "b", "c", "d", "e");
		// After shuffling, the list is still sameAs one built from the same urls. matches must
		// agree with sameOrder, whichever way the shuffle fell.
		assertTrue(list.sameAs(unshuffled));
		assertEquals(list.sameOrder(unshuffled), list.matches(unshuffled));
		assertTrue(unshuffled.matches(playlist("a", "b", "c", "d", "e")));
	}
}
