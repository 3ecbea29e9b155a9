package net.mivorio.dev628627.app944299;

/**
 * What the cache service offers the screens that bind it: word of its entries' state changes.
 */
public interface ServiceHelper {
	/**
	 * Told each state set on a cache entry, with the entry's URL.
	 */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.State state);
	}
}
