package net.mivorio.dev628627.app944299;

/**
 * The state of a playlist manager's last job. The names are stored in preferences and sent in broadcasts, so
 * their spelling stays.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	/**
	 * A load that finds no file ends in NOT_FOUND, and a too-old one in STALE.
	 */
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
