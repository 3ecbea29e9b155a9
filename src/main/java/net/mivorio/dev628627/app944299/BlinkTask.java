package net.mivorio.dev628627.app944299;

import android.os.Handler;
import android.os.Looper;

/** Runs its task on the main thread every half second between start and stop, for a view that blinks. */
public class BlinkTask {
	/**
	 * The first run comes one interval after start; each run posts the next one.
	 */
	private static final int INTERVAL = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean started;

	public BlinkTask(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Re-posting itself keeps the task repeating until stop removes the pending post.
				handler.postDelayed(this, INTERVAL);
			}
		};
	}

	public void start() {
		if (!started) {
			started = true;
			handler.postDelayed(tick, INTERVAL);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(tick);
	}
}
