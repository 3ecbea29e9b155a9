package net.mivorio.dev628627.app944299;

/**
 * A live stream's status as its server reports it on the SHOUTcast status line ({@code /7.html}).
 */
final class DialogResult {
	/**
	 * All zeros and an empty title. Because only this one instance exists, callers can test for it
	 * with ==.
	 */
	private static final DialogResult EMPTY = new DialogResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero when the stream is online. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String title;

	/** The values in the order of the status line. */
	DialogResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// The title is kept as given: the parser trims the six numbers but not the title.
		this.title = title;
	}

	/** The one result that stands for "no status": callers compare it by reference. */
	static DialogResult empty() {
		return EMPTY;
	}

	/** The song title the server reports; "" when none. */
	String getTitle() {
		return title;
	}
}
