package net.mivorio.dev628627.app944299;

/** How the screens play a podcast's tracks: streamed from their URL. */
public enum PlayerType {
	/**
	 * The only value, so every podcast track is streamed.
	 */
	STREAM
}
