package com.fenvirel.taylorlover;

import android.content.Intent;

import com.fenvirel.taylorlover.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the cache service's current one
 * (AUDIO_CACHE_FILENAME): KEY is marked DOWNLOADED at PATH in that file's registered map, or in
 * the file itself, and the file is saved. Answers, in the foreground, with a SAVED, CANCELLED or
 * ERROR local broadcast carrying the request's extras (AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = "com.example.audioapp.AudioCacheUpdater.broadcast.ERROR";

		final String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
		final String path = intent.getStringExtra("com.example.audioapp.extra.PATH");

		if ((filename != null) && (filename.length() > 0) && (key != null) && (path != null))
		{
			cancelSignal = new DefaultCancelSignal();
			try
			{
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
				if (cacheMap == null)
				{
					cacheMap = new AudioCacheMap(null);
					try
					{
						cacheMap.load(this, filename, cancelSignal);
					}
					catch (FileNotFoundException e)
					{
						// A file not written yet starts empty.
					}
				}

				cacheMap.setPath(key, path);
				cacheMap.setDownloaded(key, true);
				cacheMap.setStatus(key, CacheStatus.DOWNLOADED);

				if (cacheMap.save(this, filename, cancelSignal))
					action = "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED";
				else
					action = "com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		answer(intent, action);
	}
}
