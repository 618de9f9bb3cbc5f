package com.fenvirel.taylorlover;

import com.fenvirel.taylorlover.CacheItem.CacheStatus;

/**
 * Told each time an entry of an AudioCacheMap is given a status.
 */
public interface StatusListener
{
	void onStatusChanged(String key, CacheStatus status);
}
