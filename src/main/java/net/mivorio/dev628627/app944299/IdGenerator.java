package net.mivorio.dev628627.app944299;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, so that one PendingIntent does not replace another. */
public final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		// The first code is 1. Being atomic, no two threads get the same code.
		return last.incrementAndGet();
	}
}
