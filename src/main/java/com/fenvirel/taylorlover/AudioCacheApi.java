package com.fenvirel.taylorlover;

import android.app.PendingIntent;

import com.fenvirel.taylorlover.CacheItem.CacheStatus;

/**
 * The bound calls of the audio cache service. A key is the track's URL.
 */
public interface AudioCacheApi
{
	CacheItem getItem(String key);

	boolean hasEntry(String key);

	/** True when the track's download finished and its file is recorded. */
	boolean isCached(String key);

	/** The path of the track's cached file, or "" when the map has none. */
	String getFilePath(String key);

	void setDownloaded(String key, boolean downloaded);

	void setStatus(String key, CacheStatus status);

	void setProgress(String key, int progress);

	/** Starts a download of the key into its cache file; pending is sent when autoplay is set and it is done. */
	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pending);

	boolean downloadFile(String key);

	boolean deleteCachedFile(String key);
}
