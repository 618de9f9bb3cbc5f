package com.fenvirel.taylorlover;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy
 * with MediaStore and makes it the default sound of that type. The screen's receiver is answered
 * with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = "com.fenvirel.taylorlover.SetRingtoneService.ERROR";
		AudioItem item = intent.getParcelableExtra("com.fenvirel.taylorlover.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.fenvirel.taylorlover.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.fenvirel.taylorlover.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		if (item != null && item.url != null && item.url.length() > 0)
		{
			try
			{
				Uri uri = save(item, open(item, folder), type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "com.fenvirel.taylorlover.SetRingtoneService.RINGTONE_SET";
			}
			catch (IOException | RuntimeException e)
			{
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * An asset track is read from its folder in the assets, a track the audio cache holds from its
	 * file, any other track from its URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		if (item.isAssetFile())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		if (cacheMap != null && cacheMap.isCached(item.url) && new File(cacheMap.getFilePath(item.url)).exists())
			return new FileInputStream(cacheMap.getFilePath(item.url));
		return new URL(item.url).openStream();
	}

	/**
	 * Copies the track into the public folder of its type, under the URL's file name, and returns
	 * its MediaStore entry. From Android 10 on MediaStore places the file and opens it for writing;
	 * before, the file is written directly and then registered by its path.
	 */
	private Uri save(AudioItem item, InputStream in, int type) throws IOException
	{
		String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
			: (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		String name = Uri.parse(item.url).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = item.title;

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		if (mimeType != null)
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				Uri uri = resolver.insert(table, values);
				try
				{
					copy(in, resolver.openOutputStream(uri));
				}
				catch (IOException e)
				{
					resolver.delete(uri, null, null);
					throw e;
				}
				return uri;
			}

			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			dir.mkdirs();
			File file = new File(dir, name);
			try
			{
				copy(in, new FileOutputStream(file));
			}
			catch (IOException e)
			{
				file.delete();
				throw e;
			}
			// An earlier entry for the same file is replaced rather than duplicated.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
			return resolver.insert(table, values);
		}
		finally
		{
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
		}
		finally
		{
			out.close();
		}
	}
}
