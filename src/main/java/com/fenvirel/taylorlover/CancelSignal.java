package com.fenvirel.taylorlover;

/**
 * Asks a running load, save or download to stop; the worker polls isCancelled().
 */
public interface CancelSignal
{
	void cancel();

	boolean isCancelled();
}
