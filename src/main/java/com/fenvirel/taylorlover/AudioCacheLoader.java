/*
 * Loads a named audio cache map on the IntentService worker thread and, unless the load is
 * cancelled, registers it with AudioCacheService under that filename. The outcome goes out as a
 * local broadcast: LOADED, CANCELLED, FILE_NOT_FOUND, or ERROR for a missing filename or another
 * I/O failure, each echoing the request's extras. A CANCEL is caught in onStartCommand on the main
 * thread and trips the running load's CancelSignal, and onDestroy trips it as well.
 */
package com.fenvirel.taylorlover;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService
{
	/**
	 * Written by the worker thread and read on the main thread, hence volatile.
	 */
	private volatile CancelSignal cancelSignal;
	
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/////////////
	
	private LocalBroadcastManager broadcastManager;
	
	/////////////
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A load still running when the service is destroyed then broadcasts CANCELLED after it
		// returns, instead of registering its map.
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
		// A CANCEL was acted on in onStartCommand.
		if ("com.fenvirel.taylorlover.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
			return;

		String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		
		if((filename != null) && (filename.length() > 0))
		{
			// A new signal for each request, so a CANCEL affects only the load in progress. It is
			// read through a local, since onDestroy clears the field while a load may still run.
			final CancelSignal signal = new DefaultCancelSignal();
			cancelSignal = signal;
			
			try
			{
				final AudioCacheMap cacheMap = new AudioCacheMap(null);
				cacheMap.load(this, filename, signal);
				
				// The cancel check comes before registerMap, so a cancelled load never reaches
				// AudioCacheService.
				if (signal.isCancelled())
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null)
					{
						broadcastIntent.putExtras(intent.getExtras());
					}
					// Set after the echoed extras, so this value overrides any FILENAME they
					// carried.
					broadcastIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);

					return;
				}
				
				AudioCacheService.registerMap(filename, cacheMap);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					broadcastIntent.putExtras(intent.getExtras());
				
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (FileNotFoundException e)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					broadcastIntent.putExtras(intent.getExtras());
				
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException e)
			{
				// Other I/O errors fall through to the ERROR broadcast below, as does a null or
				// empty filename.
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null)
			broadcastIntent.putExtras(intent.getExtras());
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/////////////
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here, on the main thread, so the cancel reaches a load already running in
		// onHandleIntent. Loads queued behind it still run.
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null)
			{
				if (action.equals("com.fenvirel.taylorlover.AudioCacheLoader.action.CANCEL"))
				{
					if (cancelSignal != null)
					{
						cancelSignal.cancel();
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
