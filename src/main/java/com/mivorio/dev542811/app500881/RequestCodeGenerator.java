/*
 * Process-wide counter whose atomic increment keeps codes distinct across threads; the first code
 * is 1, and codes restart in each new process.
 */
package com.mivorio.dev542811.app500881;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on each call, so PendingIntents stay distinct.
 */
public final class RequestCodeGenerator {
	private static final AtomicInteger counter = new AtomicInteger();

	private RequestCodeGenerator() {
	}

	public static int next() {
		return counter.incrementAndGet();
	}
}
