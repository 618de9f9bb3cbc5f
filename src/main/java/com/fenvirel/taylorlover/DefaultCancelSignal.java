/*
 * Cancel flag that cancel() sets and nothing here resets; being volatile, a worker thread polling
 * isCancelled() sees a cancel() made on another thread.
 */
package com.fenvirel.taylorlover;

public class DefaultCancelSignal
implements CancelSignal
{
	private volatile boolean cancelled;

	@Override
	public void cancel()
	{
		this.cancelled = true;
	}

	@Override
	public boolean isCancelled()
	{
		return this.cancelled;
	}
}
