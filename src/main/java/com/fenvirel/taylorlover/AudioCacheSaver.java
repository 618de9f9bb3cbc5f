package com.fenvirel.taylorlover;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) into that file of the
 * app's files, in the foreground, and answers with a SAVED, CANCELLED or ERROR local broadcast
 * carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
	CancelSignal cancelSignal;

	LocalBroadcastManager broadcastManager;

	public AudioCacheSaver()
	{
		this("AudioCacheSaver");
	}

	AudioCacheSaver(String name)
	{
		super(name);
	}

	/** The notification that the saver and the updater run in the foreground with. */
	static Notification buildNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_cache_saving))
			.setSmallIcon(android.R.drawable.ic_menu_save)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started through startForegroundService, so it has to go to the foreground at once.
		startForeground(R.id.audio_cache_save_notification, buildNotification(this));

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		if (cancelSignal != null)
		{
			cancelSignal.cancel();
			cancelSignal = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = "com.example.audioapp.AudioCacheSaver.broadcast.ERROR";

		final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		if (cacheMap != null)
		{
			cancelSignal = new DefaultCancelSignal();
			try
			{
				if (cacheMap.save(this, filename, cancelSignal))
					action = "com.example.audioapp.AudioCacheSaver.broadcast.SAVED";
				else
					action = "com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		answer(intent, action);
	}

	/** Answers the request with the given local broadcast, carrying the request's extras. */
	void answer(Intent intent, String action)
	{
		final Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null)
			broadcastIntent.putExtras(intent.getExtras());

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
