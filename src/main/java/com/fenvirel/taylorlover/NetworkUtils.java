package com.fenvirel.taylorlover;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity. The calls take no Context, so the application's is
 * taken from the running process (android.app.ActivityThread.currentApplication()).
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/** True when the device has a connected network. */
	public static boolean isNetworkAvailable()
	{
		final ConnectivityManager manager = getConnectivityManager();
		if (manager == null)
			return false;

		final NetworkInfo info = manager.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	/** True when a download may start on its own: a connected network that is not metered. */
	public static boolean canDownload()
	{
		final ConnectivityManager manager = getConnectivityManager();
		return isNetworkAvailable() && (manager.isActiveNetworkMetered() == false);
	}

	private static ConnectivityManager getConnectivityManager()
	{
		try
		{
			final Context context = (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			return (context != null) ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
