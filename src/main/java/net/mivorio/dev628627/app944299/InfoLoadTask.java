package net.mivorio.dev628627.app944299;

import android.os.AsyncTask;

/**
 * A track-info lookup: it runs in the background and reports to its caller's callback on the main thread,
 * unless the screen cancels it first.
 */
abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
