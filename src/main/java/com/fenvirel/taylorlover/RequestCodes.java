package com.fenvirel.taylorlover;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a request code per PendingIntent, so that two of them never share one.
 */
public final class RequestCodes
{
	// Seeded from the clock, so that codes from an earlier run of the process are not reused.
	private static final AtomicInteger counter = new AtomicInteger((int)((System.currentTimeMillis() / 1000) & 0x3fffffff));

	private RequestCodes()
	{
	}

	public static int next()
	{
		return counter.incrementAndGet() & 0x7fffffff;
	}
}
