package com.fenvirel.taylorlover;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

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
				Uri uri = register(copy(item, folder, type), item, type);
				if (uri != null)
				{
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					action = "com.fenvirel.taylorlover.SetRingtoneService.RINGTONE_SET";
				}
			}
			catch (IOException | SecurityException e)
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
	 * file, any other track from its URL. The copy keeps the URL's file name.
	 */
	private File copy(AudioItem item, String folder, int type) throws IOException
	{
		String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
			: (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		String name = Uri.parse(item.url).getLastPathSegment();
		File file = new File(dir, name != null && name.length() > 0 ? name : item.title);

		InputStream in;
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		if (item.isAssetFile())
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		else if (cacheMap != null && cacheMap.isCached(item.url) && new File(cacheMap.getFilePath(item.url)).exists())
			in = new FileInputStream(cacheMap.getFilePath(item.url));
		else
			in = new URL(item.url).openStream();

		try
		{
			dir.mkdirs();
			OutputStream out = new FileOutputStream(file);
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
		catch (IOException e)
		{
			file.delete();
			throw e;
		}
		finally
		{
			in.close();
		}
		return file;
	}

	private Uri register(File file, AudioItem item, int type)
	{
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// An earlier entry for the same file is replaced rather than duplicated.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		return getContentResolver().insert(table, values);
	}
}
