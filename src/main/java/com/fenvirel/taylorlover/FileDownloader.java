/*
 * Each request streams the HTTP response into TO_PATH plus ".part" and renames that over TO_PATH
 * only after a complete read that no CANCEL interrupted. cancelTimes is written on the main thread
 * by onStartCommand and read on the worker thread by isCancelled, which is why it is a
 * ConcurrentHashMap. Requests and CANCELs both pass through the queue, but a CANCEL takes effect
 * on arrival, not when its turn comes.
 */
package com.fenvirel.taylorlover;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI by HTTP GET into TO_PATH on the worker thread, one request at a time. It
 * answers with DOWNLOADING, PROGRESS (from which the cache service draws its progress
 * notification), then DOWNLOADED, CANCELLED or ERROR; each broadcast carries the request's
 * extras. A CANCEL for a URL stops its download, running or queued, if that was requested
 * before the CANCEL's TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
	/**
	 * PROGRESS broadcasts are throttled to at most one per interval, plus one final broadcast
	 * after the loop.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/** The TIMESTAMP of the latest CANCEL per URL. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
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
		// Handled here, on the main thread, so the cancel reaches a download already running.
		if ((intent != null) && "com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			// A CANCEL without TIMESTAMP is stamped with the current time, so it stops every
			// request for that URL stamped no later than now.
			if (key != null)
				cancelTimes.put(key, intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis()));
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// CANCELs were already recorded in onStartCommand; here they only leave the queue.
		if ((intent == null) || "com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;

		final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
		final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
		// A request without TIMESTAMP gets 0, so any CANCEL ever recorded for its URL cancels it,
		// since entries in cancelTimes are never removed.
		final long timestamp = intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0);

		if ((key == null) || (key.length() == 0) || (path == null) || (path.length() == 0))
		{
			broadcast("com.example.audioapp.FileDownloader.broadcast.ERROR", intent, "no URL or path to download");
			return;
		}

		// Checked before connecting, so a request cancelled while queued opens no connection.
		if (isCancelled(key, timestamp))
		{
			broadcast("com.example.audioapp.FileDownloader.broadcast.CANCELLED", intent, null);
			return;
		}

		broadcast("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING", intent, null);

		final File target = new File(path);
		final File part = new File(path + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(key).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			final String accept = intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			final int code = connection.getResponseCode();
			// Any non-2xx status is an error: 404 / 100 is 4 and fails, while 206 / 100 is 2 and
			// passes.
			if ((code / 100) != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

			final String type = connection.getContentType();
			final ArrayList<String> refused = intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" is looked up
			// as "audio/mpeg".
			if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("refused content type " + type);

			// An unknown length (-1) becomes 0, so TOTAL_BYTES 0 means unknown.
			final long totalBytes = Math.max(connection.getContentLength(), 0);
			long progressBytes = 0;
			long lastProgressTime = 0;

			final File directory = target.getParentFile();
			if (directory != null)
				directory.mkdirs();

			final InputStream input = connection.getInputStream();
			final OutputStream output = new FileOutputStream(part);
			try
			{
				final byte[] buffer = new byte[16384];
				int count;
				while ((count = input.read(buffer)) != -1)
				{
					// Checked after each read of up to 16 KB; that chunk is then not written.
					if (isCancelled(key, timestamp))
						break;

					output.write(buffer, 0, count);
					progressBytes += count;

					final long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk always sends PROGRESS.
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MS)
					{
						lastProgressTime = now;
						broadcastProgress(intent, progressBytes, totalBytes);
					}
				}
			}
			finally
			{
				output.close();
				input.close();
			}

			// Rechecked because the break leaves the loop the same way the end of the stream does.
			if (isCancelled(key, timestamp))
			{
				part.delete();
				broadcast("com.example.audioapp.FileDownloader.broadcast.CANCELLED", intent, null);
				return;
			}

			// With an unknown length the last PROGRESS reports the bytes read as the total: 0
			// total and 5000 read gives 5000 of 5000.
			broadcastProgress(intent, progressBytes, Math.max(totalBytes, progressBytes));

			// Removes any older file so the finished .part can take its name.
			target.delete();
			if (part.renameTo(target) == false)
				throw new IOException("unable to write " + path);

			broadcast("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED", intent, null);
		}
		catch (IOException e)
		{
			// Also runs for an HTTP error or refused type, before any .part was written.
			part.delete();
			broadcast("com.example.audioapp.FileDownloader.broadcast.ERROR", intent, e.getMessage());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private boolean isCancelled(String key, long timestamp)
	{
		final Long cancelTime = cancelTimes.get(key);
		// >= means a CANCEL stamped in the same millisecond as the request still cancels it.
		return (cancelTime != null) && (cancelTime >= timestamp);
	}

	private void broadcastProgress(Intent request, long progressBytes, long totalBytes)
	{
		final Intent intent = new Intent("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras are non-null here, since the request carried FROM_URI and TO_PATH to get this
		// far.
		intent.putExtras(request.getExtras());
		intent.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.example.audioapp.extra.TOTAL_BYTES", totalBytes);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcast(String action, Intent request, String message)
	{
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Needed for the ERROR sent when a request lacks FROM_URI or TO_PATH and may carry no
		// extras at all.
		if (request.getExtras() != null)
			intent.putExtras(request.getExtras());
		if (message != null)
			intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);

		broadcastManager.sendBroadcast(intent);
	}
}
