package com.fenvirel.taylorlover;

/**
 * One entry of an AudioCacheMap: the state of a track's cached copy, keyed by the track's URL.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		STREAMING,
		PLAYING,
		PAUSED,
		STOPPED
	}

	public CacheStatus status = CacheStatus.NONE;

	/** The path of the entry's file on storage, "" while it has none. */
	public String fileName = "";

	public boolean streamOnly;

	/** True once a download of the file finished. */
	public boolean downloaded;

	/** The playback position kept for the track, in milliseconds. */
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}

	CacheItem copy()
	{
		final CacheItem item = new CacheItem();
		item.status = this.status;
		item.fileName = this.fileName;
		item.streamOnly = this.streamOnly;
		item.downloaded = this.downloaded;
		item.progress = this.progress;
		return item;
	}
}
