package com.fenvirel.taylorlover;

import android.content.Context;
import android.os.Environment;

import com.fenvirel.taylorlover.CacheItem.CacheStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: an entry per track URL (the key) with its status and the path of its
 * downloaded file. Other parts find the map of a cache file with
 * AudioCacheService.getCacheMap(name) (the screen's is "audio_cache.dat"); a track is held in the
 * cache when isCached(url) is true, and then its file is getFilePath(url).
 * A map is kept in the app's files under the cache file's name (save, load).
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleteResult(String key, String path, boolean result);
	}

	/** A map with no entries that stands for "no map". */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final int FORMAT_VERSION = 1;

	StatusListener statusCallback;
	DeleteCallback deleteCallback;

	private final Map<String, CacheItem> entries = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Replaces the entries with those of the named file in the app's files. Throws
	 * FileNotFoundException when there is no such file; stops early when signal is cancelled.
	 */
	public void load(Context context, String filename, CancelSignal signal)
		throws IOException
	{
		final Map<String, CacheItem> loaded = new HashMap<String, CacheItem>();

		final InputStream stream = context.openFileInput(filename);
		try
		{
			final DataInputStream input = new DataInputStream(stream);
			if (input.readInt() != FORMAT_VERSION)
				throw new IOException("unknown cache file format: " + filename);

			final int count = input.readInt();
			for (int i = 0; (i < count) && ((signal == null) || (signal.isCancelled() == false)); ++i)
			{
				final String key = input.readUTF();
				final CacheItem item = new CacheItem();
				try
				{
					item.status = CacheStatus.valueOf(input.readUTF());
				}
				catch (IllegalArgumentException e)
				{
					throw new IOException("unknown status in " + filename, e);
				}
				item.fileName = input.readUTF();
				item.streamOnly = input.readBoolean();
				item.downloaded = input.readBoolean();
				item.progress = input.readInt();
				loaded.put(key, item);
			}
		}
		finally
		{
			stream.close();
		}

		synchronized (this)
		{
			this.entries.clear();
			this.entries.putAll(loaded);
		}
	}

	/**
	 * Writes the entries to the named file in the app's files, in the form load reads. Returns
	 * false, writing nothing, when signal was cancelled.
	 */
	public boolean save(Context context, String filename, CancelSignal signal)
		throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(bytes);

		synchronized (this)
		{
			output.writeInt(FORMAT_VERSION);
			output.writeInt(this.entries.size());
			for (Map.Entry<String, CacheItem> entry : this.entries.entrySet())
			{
				final CacheItem item = entry.getValue();
				output.writeUTF(entry.getKey());
				output.writeUTF(item.status.name());
				output.writeUTF(item.fileName);
				output.writeBoolean(item.streamOnly);
				output.writeBoolean(item.downloaded);
				output.writeInt(item.progress);
			}
		}
		output.flush();

		if ((signal != null) && signal.isCancelled())
			return false;

		final FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			stream.write(bytes.toByteArray());
		}
		finally
		{
			stream.close();
		}

		return true;
	}

	/** Copies the entries of other into this map; where both hold a key, other's entry wins. */
	public void mergeFrom(AudioCacheMap other)
	{
		final Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.entries.entrySet())
				copies.put(entry.getKey(), entry.getValue().copy());
		}

		synchronized (this)
		{
			this.entries.putAll(copies);
		}
	}

	/** A copy of the key's entry, or an empty item when the map has none. */
	public synchronized CacheItem getItem(String key)
	{
		final CacheItem item = this.entries.get(key);
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheStatus getStatus(String key)
	{
		final CacheItem item = this.entries.get(key);
		return (item != null) ? item.status : CacheStatus.NONE;
	}

	public synchronized boolean hasEntry(String key)
	{
		return (key != null) && this.entries.containsKey(key);
	}

	/** True when the key's download finished and its file path is recorded. */
	public synchronized boolean isCached(String key)
	{
		final CacheItem item = this.entries.get(key);
		return (item != null) && item.downloaded && (item.fileName.length() > 0);
	}

	/** The path of the key's cached file, or "" when the map has none for it. */
	public synchronized String getFilePath(String key)
	{
		final CacheItem item = this.entries.get(key);
		return (item != null) ? item.fileName : "";
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		entry(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int progress)
	{
		entry(key).progress = progress;
	}

	/** Records the status and tells statusCallback. */
	public void setStatus(String key, CacheStatus status)
	{
		synchronized (this)
		{
			entry(key).status = status;
		}

		final StatusListener listener = this.statusCallback;
		if (listener != null)
			listener.onStatusChanged(key, status);
	}

	/** The folder that downloaded tracks are stored in: the app's folder on external storage. */
	public String getDirectory()
	{
		final String packageName = AudioCacheMap.class.getName().substring(0, AudioCacheMap.class.getName().lastIndexOf('.'));
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/files/audio_cache").getAbsolutePath();
	}

	/** The path that the key's download is stored at: the URL's file name in getDirectory(). */
	public String allocatePath(String key)
	{
		String name = key.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0)
			name = "audio";

		// The key's hash keeps two URLs that end in the same name apart.
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	/** Records the key's file path; a file left at the entry's previous path is deleted. */
	public void setPath(String key, String path)
	{
		final String previous;
		synchronized (this)
		{
			final CacheItem item = entry(key);
			previous = item.fileName;
			item.fileName = (path != null) ? path : "";
		}

		if ((previous.length() > 0) && (previous.equals(path) == false) && new File(previous).exists())
		{
			final boolean result = new File(previous).delete();
			final DeleteCallback callback = this.deleteCallback;
			if (callback != null)
				callback.onDeleteResult(key, previous, result);
		}
	}

	private CacheItem entry(String key)
	{
		CacheItem item = this.entries.get(key);
		if (item == null)
		{
			item = new CacheItem();
			this.entries.put(key, item);
		}
		return item;
	}
}
