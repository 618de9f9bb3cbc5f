package com.fenvirel.taylorlover;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells the callback on the main
 * thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onResult(boolean result);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean result = true;

		for (String path : paths)
		{
			final File file = new File(path);
			if (file.exists() && (file.delete() == false))
				result = false;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (this.callback != null)
			this.callback.onResult(result);
	}
}
