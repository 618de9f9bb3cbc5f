/*
 * Keeps an in-memory map of cached audio entries, keyed by URL, for the current cache file, and
 * drives loading, saving, downloading and deleting by starting helper services and listening for
 * their local broadcasts. A static registry maps cache file names to AudioCacheMap instances and
 * is shared by every instance. Requests arrive as onStartCommand actions or through the
 * AudioCacheApi methods. Results come back through four receivers registered in onCreate, which
 * update the map, track pending downloads and the active count, and rebroadcast status locally.
 * The service stays in the foreground while downloads are active, and when the last one ends it
 * saves the map if it changed since the last save.
 */
package com.fenvirel.taylorlover;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvirel.taylorlover.AudioCacheMap.DeleteCallback;
import com.fenvirel.taylorlover.CacheItem.CacheStatus;
import com.fenvirel.taylorlover.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating each query and setter to cacheMap, returning empty
 * defaults once onDestroy has released the map.
 */
public class AudioCacheService extends Service
implements AudioCacheApi
{
	/**
	 * Created lazily by registerMap, never by getCacheMap. Because it is a ConcurrentHashMap it
	 * rejects null keys and values, which is why registerMap screens the name and turns a null map
	 * into a removal.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * Registers a map under a non-empty name, replacing any earlier map of that name, or removes
	 * the entry when cacheMap is null. A null or empty name is ignored entirely.
	 */
	public static void registerMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0)
		{
			if (AudioCacheService.audioCacheMaps == null)
				AudioCacheService.audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

			if (AudioCacheService.audioCacheMaps != null)
			{
				if (cacheMap != null)
					AudioCacheService.audioCacheMaps.put(filename, cacheMap);
				else
					AudioCacheService.audioCacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything has been registered, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap result = null;

		if (filename != null && filename.length() > 0)
		{
			if (AudioCacheService.audioCacheMaps != null)
				result = AudioCacheService.audioCacheMaps.get(filename);
		}

		return result;
	}

	/**
	 * filename must not be null; its length is read before any check. Flags are stored in the
	 * "AudioCacheService" preferences under "notfound_" plus the name.
	 */
	static boolean wasNotFound(Context context, String filename)
	{
		boolean result = false;

		if (filename.length() > 0)
		{
			final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (settings != null)
				result = settings.getBoolean("notfound_" + filename, false);
		}

		return result;
	}

	/**
	 * True when the named cache file's map is registered or the file was merged away and marked
	 * not found, so that a merge of it runs once.
	 */
	static boolean isCacheLoaded(Context context, String filename)
	{
		return (getCacheMap(filename) != null) || wasNotFound(context, filename);
	}

	/**
	 * Sets the persistent flag that wasNotFound reads. apply updates the in-memory preferences at
	 * once and writes to disk in the background, so a wasNotFound call straight afterwards already
	 * sees true. Null or empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (settings != null)
			{
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * When set, receives every status change after the local STATUS_CHANGE broadcast has gone out.
	 */
	private StatusListener externalListener;

	/**
	 * Name of the file whose map is in cacheMap; empty means no file is current. It is the
	 * fallback name for SAVE_CACHE and LOAD_CACHE. It is also attached to each download, so the
	 * downloader receiver can tell whether a result belongs to the map in use now.
	 */
	String currentFileName = "";

	/**
	 * Millisecond stamps compared by hasUnsavedChanges. The change time is stamped on every status
	 * change and after a load or merge; the save time is stamped when a SAVED result arrives.
	 * Example: a change at 1000 after a save stamped at 900 counts as unsaved until a later save
	 * is stamped.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Name of the load in flight, or empty. load skips a request for this same name, and the
	 * loader's cancel, not-found and error results are acted on only when they name it.
	 */
	private String loadingFileName;
	/**
	 * A file to load after the save in flight ends. Each saver outcome loads it and clears it, and
	 * load clears it when that name is started directly.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the save in flight, or empty. startSaving refuses a second save of the same name,
	 * and closeCache keeps this name registered so the saver can still find its map.
	 */
	private String savingFileName;
	/**
	 * Number of download calls currently holding the service in the foreground. Only download
	 * raises it, and only downloadEnded lowers it.
	 */
	private int activeDownloads;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Each receiver is created and registered once in onCreate, then unregistered and nulled in
	 * onDestroy; the null checks keep a repeated onCreate from registering twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so progress updates change the same notification instead of creating
	 * new ones; setOnlyAlertOnce keeps the updates silent.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Handles delete results reported by a map. A success becomes a DELETED broadcast with the key
	 * and path; a failure becomes an error broadcast with a localized message naming the path.
	 * Every map this service adopts is given this callback.
	 */
	private DeleteCallback deleteCallback = new DeleteCallback() {
		@Override
		public final void onDeleteResult(String key, String path, boolean result)
		{
			if (result == true)
				broadcastDeleted(key, path);
			else
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Built before onCreate runs, so at first it has no status callback; onCreate replaces it only
	 * if it is null or the shared EMPTY instance.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

	/**
	 * Stamps lastChangeTime first so a later saveIfChanged writes the map. It then broadcasts the
	 * status name and key locally, and only then tells the external listener.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();

			final Intent intent = new Intent();
			intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
			intent.putExtra("com.example.audioapp.extra.FILE", key);

			localBroadcastManager.sendBroadcast(intent);

			if (externalListener != null)
				externalListener.onStatusChanged(key, status);
		}
	};

	/**
	 * URLs with a download in flight. Created on the first add and set back to null whenever a
	 * removal empties it, so both null and empty mean nothing is pending. Being a set, repeated
	 * adds of one URL count once.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Sent both for downloads finished into the current map and for downloads recorded into
	 * another file by AudioCacheUpdater.
	 */
	final void broadcastDownloaded(String fromURI, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioapp.extra.FROM_URI", fromURI);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error with no message. FILE is set to an empty string so listeners reading it get
	 * "" rather than null; used for saver errors, loader failures and download errors that carry
	 * no message.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioapp.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error tied to a key and carrying a message; also used when deleting a cached file fails.
	 */
	final void broadcastErrorFor(String fromURI, String message)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.audioapp.extra.FILE", fromURI);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for cancelled saves and cancelled loads alike; the broadcast carries only the file
	 * name, so listeners cannot tell which kind it was.
	 */
	final void broadcastCancelled(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromURI, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioapp.extra.FROM_URI", fromURI);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a normal load of the current file and after an old file has been merged into the
	 * current one.
	 */
	final void broadcastLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses channel "audio_cache", which onCreate creates on Android O and later; earlier versions
	 * ignore the channel id.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return this.notificationBuilder;
	}

	public AudioCacheService()
	{
		super();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind wraps this same instance in a new binder object.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O (API 26). Low importance, with no
		// lights, vibration, badge or lock-screen content, keeps the download notification
		// unobtrusive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
		}

		if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY))
			this.cacheMap = new AudioCacheMap(deleteCallback);

		// From here on, every status change on the current map stamps lastChangeTime and is
		// rebroadcast.
		this.cacheMap.statusCallback = statusCallback;

		// Listens for all five FileDownloader results: downloading, downloaded, progress,
		// cancelled and error.
		if (this.downloaderReceiver == null)
		{
			final IntentFilter downloadReceiverFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			downloadReceiverFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			downloadReceiverFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			downloadReceiverFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			downloadReceiverFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			downloadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
				this.localBroadcastManager.registerReceiver(downloaderReceiver, downloadReceiverFilter);
		}

		if (this.saverReceiver == null)
		{
			final IntentFilter saverReceiverFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			saverReceiverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			saverReceiverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
				// The in-flight names start as empty strings, so the equals checks in the
				// receivers compare against "" rather than null.
				this.savingFileName = "";
			}
		}

		if (this.loaderReceiver == null)
		{
			final IntentFilter loaderReceiverFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			loaderReceiverFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderReceiverFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			loaderReceiverFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
				this.loadingFileName = "";
			}
		}

		if (this.updaterReceiver == null)
		{
			final IntentFilter updaterReceiverFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			updaterReceiverFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			updaterReceiverFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
				this.localBroadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
		}
	}

	/**
	 * True when the last status change or load is newer than the last completed save. Both stamps
	 * start at zero, so a fresh service has nothing unsaved.
	 */
	private boolean hasUnsavedChanges()
	{
		return (this.lastChangeTime > this.lastSaveTime);
	}

	/**
	 * Saves under currentFileName. startSaving does nothing when that name is empty, so with no
	 * current file changes stay unsaved.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			this.startSaving(this.currentFileName, this.cacheMap);
		}
	}

	@Override
	public void onDestroy()
	{
		if (this.downloaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}

		if (this.loaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}

		if (this.updaterReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// The receivers are already unregistered at this point, so this instance never sees the
		// result of this final save. The saver still finds the map, because startSaving registers
		// it before the callbacks below are cleared.
		saveIfChanged();

		if (this.cacheMap != null)
		{
			// Detaches the callbacks so a map left in the registry no longer calls into this
			// destroyed service. With cacheMap null, the API getters return empty defaults.
			this.cacheMap.statusCallback = null;
			this.cacheMap.deleteCallback = null;
		}
		this.cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();

		// START and SET_ITEM only start the service; unknown actions fall through to the same
		// return.
		if (action.equals("com.example.audioapp.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE"))
		{
			// A missing or empty FILENAME falls back to currentFileName. If both are empty, save
			// receives null or "" and does nothing.
			String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0))
			{
				if ((this.currentFileName != null) && (this.currentFileName.length() > 0))
					filename = this.currentFileName;
			}

			final boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);

			// Example: ONLY_IF_CHANGED with lastChangeTime 500 and lastSaveTime 800 skips the
			// save. Without the extra, a save always starts unless the same file is already being
			// saved.
			if ((onlyIfChanged == false) || (hasUnsavedChanges()))
				save(filename);
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE"))
		{
			// Same fallback as SAVE_CACHE. load then ignores the request if that name is already
			// loading.
			String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0))
			{
				if ((this.currentFileName != null) && (this.currentFileName.length() > 0))
					filename = this.currentFileName;
			}

			load(filename);
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD"))
		{
			final String URL = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
			final PendingIntent pending = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");

			download(URL, overwrite, autoplay, pending);
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.DELETE"))
		{
			final String URL = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

			deleteCachedFile(URL);
		}

		// With START_NOT_STICKY the system does not recreate the service after killing it unless
		// start requests are still waiting, so in-memory state such as pending downloads goes with
		// the process.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	private void addPendingDownload(String URL)
	{
		if (this.pendingDownloads == null)
			this.pendingDownloads = new android.support.v4.util.ArraySet<String>();

		this.pendingDownloads.add(URL);
	}

	/**
	 * Lowers the active count, never below zero. On reaching zero, pending changes are saved and
	 * the foreground notification is removed.
	 */
	private void downloadEnded()
	{
		--this.activeDownloads;
		if (this.activeDownloads <= 0)
		{
			this.activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	final boolean isPending(String URL)
	{
		boolean result = false;

		if (this.pendingDownloads != null)
		{
			if (URL != null)
				result = this.pendingDownloads.contains(URL);
		}

		return result;
	}

	/**
	 * Starts the loader only for a non-empty name that is not already loading. Its result arrives
	 * as a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast handled by
	 * AudioCacheLoaderReceiver.
	 */
	final void load(String filename)
	{
		if (filename != null)
		{
			if (filename.length() > 0)
			{
				if (filename.equals(this.loadingFileName) == false)
				{
					final Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

					this.loadingFileName = filename;
					this.startService(intent);

					if (filename.equals(this.queuedFileName))
						this.queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Saves the current map under the given name, which need not be currentFileName.
	 */
	final void save(String filename)
	{
		startSaving(filename, this.cacheMap);
	}

	/**
	 * Ends the service's use of a cache file. Its map stays registered while a save of it runs,
	 * since the saver reads the map from the registry.
	 */
	final void closeCache(String filename)
	{
		if ((filename != null) && (filename.equals(this.savingFileName) == false))
			registerMap(filename, null);

		if ((filename != null) && filename.equals(this.currentFileName))
			this.currentFileName = "";
	}

	/**
	 * Registers the map under the name before starting the saver, so the saver can find it there.
	 * A save of a name already in flight is skipped, not queued. A save under a different name
	 * replaces savingFileName, so only the newer save's result is acted on: saving A and then B
	 * means a SAVED result for A is ignored.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null)
		{
			if (filename.length() > 0)
			{
				if (cacheMap != null)
				{
					if (filename.equals(this.savingFileName) == false)
					{
						final Intent intent = new Intent(this, AudioCacheSaver.class);
						registerMap(filename, cacheMap);
						intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

						this.savingFileName = filename;
						// startForegroundService is used because Android O and later restrict
						// starting background services.
						ContextCompat.startForegroundService(this, intent);
					}
				}
			}
		}
	}

	/**
	 * With no registered map, the name gets a fresh empty map that is registered and loaded, and
	 * remember is ignored. With a registered map, that map gets this service's callbacks and
	 * becomes current. If remember is true and it differs from the previous map, the previous
	 * entries are merged into it first. A null or empty name still installs an empty map, which is
	 * neither registered nor loaded.
	 */
	final void setCurrentFile(String filename, boolean remember)
	{
		AudioCacheMap cacheMap = getCacheMap(filename);

		if (cacheMap == null)
		{
			this.cacheMap = new AudioCacheMap(deleteCallback);
			this.cacheMap.statusCallback = this.statusCallback;
			registerMap(filename, this.cacheMap);
			load(filename);
		}
		else
		{
			cacheMap.deleteCallback = deleteCallback;
			cacheMap.statusCallback = statusCallback;
			if (remember && (this.cacheMap != null) && (cacheMap != this.cacheMap))
				cacheMap.mergeFrom(this.cacheMap);
			this.cacheMap = cacheMap;
		}

		this.currentFileName = filename;
	}

	/**
	 * Returns CacheItem.empty() rather than null once the map has been released.
	 */
	@Override
	public CacheItem getItem(String key)
	{
		if (this.cacheMap != null)
			return this.cacheMap.getItem(key);

		return CacheItem.empty();
	}

	@Override
	public boolean hasEntry(String key)
	{
		if (this.cacheMap != null)
			return this.cacheMap.hasEntry(key);

		return false;
	}

	@Override
	public boolean isCached(String key)
	{
		if (this.cacheMap != null)
			return this.cacheMap.isCached(key);

		return false;
	}

	@Override
	public String getFilePath(String key)
	{
		if (this.cacheMap != null)
			return this.cacheMap.getFilePath(key);

		return "";
	}

	@Override
	public void setDownloaded(String key, boolean downloaded)
	{
		if (this.cacheMap != null)
			this.cacheMap.setDownloaded(key, downloaded);
	}

	@Override
	public void setStatus(String key, CacheStatus status)
	{
		if (this.cacheMap != null)
			this.cacheMap.setStatus(key, status);
	}

	@Override
	public void setProgress(String key, int progress)
	{
		if (this.cacheMap != null)
			this.cacheMap.setProgress(key, progress);
	}

	/**
	 * Returns true when the key is already pending, a download was started, or the file is already
	 * cached. Returns false for a null or empty key, when no network is available, or after the
	 * map has been released.
	 */
	@Override
	public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pending)
	{
		boolean result = false;

		// Returns before touching activeDownloads, so repeating a request for a URL in flight
		// neither raises the count nor restarts the download.
		if (isPending(key))
			return true;

		// Every call that passes the pending check adds one to activeDownloads and puts the
		// service in the foreground. The count is lowered in the downloader and updater
		// receivers, or at the end here when no download was started.
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		++this.activeDownloads;
		startForeground(R.id.audio_download_notification, notification);

		if (this.cacheMap != null)
		{
			if ((key != null) && (key.length() > 0))
			{
				// Downloads again when overwrite is set, when the entry is not cached, or when its
				// recorded file is missing; for example, a cached entry whose file was removed
				// from disk is fetched again.
				if ((overwrite) || (this.cacheMap.isCached(key) == false) || ((new File(this.cacheMap.getFilePath(key)).exists()) == false))
				{
					if (NetworkUtils.isNetworkAvailable())
					{
						this.cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

						final File directory = new File(this.cacheMap.getDirectory());
						// The result is not checked; mkdirs returns false when the directory
						// already exists.
						directory.mkdirs();

						// The path is allocated and stored in the entry before the downloader
						// starts, so lookups and later broadcasts agree on where the file lands.
						final String path = this.cacheMap.allocatePath(key);
						this.cacheMap.setPath(key, path);

						// NOTE: download file to its cache location...
						final Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
						intent.putExtra("com.example.audioapp.extra.TO_PATH", this.cacheMap.getFilePath(key));
						intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
						// Records which cache file was current when the download began. The
						// downloader receiver compares it with currentFileName when results
						// arrive; if the current file has changed since, the result is passed to
						// AudioCacheUpdater to record in the original file.
						intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
						intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
						if (pending != null)
							intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", pending);
						intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);

						final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
						unacceptableMimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

						startService(intent);

						// Marked pending after the start request; the later DOWNLOADING broadcast
						// adds it again, and the set absorbs the duplicate.
						addPendingDownload(key);

						result = true;
					}
				}
				else
				{
					// Cache hit: the entry is set READY and ALREADY_IN_CACHE is broadcast instead
					// of downloading.
					final String path = this.cacheMap.getFilePath(key);
					this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

					final Intent intent = new Intent();
					intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
					intent.putExtra("com.example.audioapp.extra.TO_PATH", path);

					localBroadcastManager.sendBroadcast(intent);

					result = true;
				}
			}
		}

		// Example: with nothing else active, a cache hit raises activeDownloads to 1 and this
		// drops it back to 0, which saves pending changes and removes the notification straight
		// away.
		if (isPending(key) == false)
			downloadEnded();

		return result;
	}

	@Override
	public boolean downloadFile(String key)
	{
		return download(key, false, false, null);
	}

	@Override
	public boolean deleteCachedFile(String key)
	{
		boolean result = false;

		if (this.cacheMap != null)
		{
			if ((key != null) && (key.length() > 0))
			{
				if (NetworkUtils.isNetworkAvailable())
				{
					if (this.cacheMap.isCached(key))
					{
						final String path = this.cacheMap.getFilePath(key);
						if ((path != null) && (path.length() > 0))
						{
							if ((new File(path).exists()) == true)
							{
								// Runs after FileDeleteTask finishes. It captures key and path,
								// but reads the cacheMap field at that moment, which may be a
								// different map by then.
								final FileDeleteTask.FileDeleteCallback callback = new FileDeleteCallback() {
									@Override
									public final void onResult(boolean deleted)
									{
										if (deleted == true)
										{
											cacheMap.setDownloaded(key, false);
											cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

											broadcastDeleted(key, path);
										}
										else
											broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
									}
								};

								final FileDeleteTask task = new FileDeleteTask(callback);
								task.execute(path);
							}
							else
							{
								// The file is already gone, so the entry is reset directly without
								// a DELETED broadcast.
								this.cacheMap.setDownloaded(key, false);
								this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
							}
						}

						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Acts on a result when its URL belongs to the map in use: either the download was tagged with
	 * currentFileName, or cacheMap already has the key. The actions are tested with separate ifs,
	 * but each intent carries one action, so only one branch runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			final String updatedFilename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
			// NOTE: this is the filename of the cache map the download belongs to.
			final boolean isCurrentFile = (updatedFilename != null && updatedFilename.equals(currentFileName) == true);

			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if ((isCurrentFile == true) || (cacheMap.hasEntry(key) == true))
					{
						final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

						cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
						addPendingDownload(key);

						final Intent localIntent = new Intent();
						localIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						localIntent.putExtra("com.example.audioapp.extra.FROM_URI", key);
						localIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);

						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			}

			// Marks the entry downloaded, fires the autoplay intent if one was supplied, releases
			// the pending slot and broadcasts the result.
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if ((isCurrentFile == true) || (cacheMap.hasEntry(key) == true))
					{
						final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

						cacheMap.setDownloaded(key, true);
						cacheMap.setStatus(key, CacheStatus.DOWNLOADED);

						if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false))
						{
							final PendingIntent pending = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
							if (pending != null)
							{
								try
								{
									// A cancelled PendingIntent is ignored, so a failed autoplay
									// does not block the rest of the handling.
									pending.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// do nothing...
								}
							}
						}

						// Decides whether this download holds an activeDownloads slot. It must be
						// read before the key is removed from pendingDownloads, because isPending
						// would return false afterwards.
						boolean tracked = isCurrentFile;
						if ((tracked == false) && (isPending(key) == true))
							tracked = true;

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						if (tracked)
						{
							downloadEnded();
						}
					}

					// When the download was tagged with another cache file, the result goes to
					// AudioCacheUpdater. This happens even if it was also applied to the current
					// map above. The updater receives the downloader's extras plus the file name,
					// key and path.
					if (isCurrentFile == false)
					{
						final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						if ((updatedFilename != null) && (updatedFilename.isEmpty() == false))
						{
							if ((key != null) && (key.isEmpty() == false))
							{
								if ((path != null) && (path.isEmpty() == false))
								{
									final Intent localIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
										localIntent.putExtras(intent.getExtras());
									localIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", updatedFilename);
									localIntent.putExtra("com.example.audioapp.extra.KEY", key);
									localIntent.putExtra("com.example.audioapp.extra.PATH", path);

									ContextCompat.startForegroundService(AudioCacheService.this, localIntent);
								}
							}
						}
					}
				}
			}

			if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if ((isCurrentFile == true) || (cacheMap.hasEntry(key) == true))
					{
						// Both sizes default to 0 when missing. The notification shows the last
						// path segment, split on '/' or, only if there is none, on '\\'. Example:
						// "/data/cache/a1.mp3" shows "a1.mp3".
						final long progressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);

						String filename = "";
						String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						if (path != null)
						{
							filename = path;
							int position = path.lastIndexOf('/');
							if (position < 0)
								position = path.lastIndexOf('\\');
							if (position >= 0)
								filename = path.substring(position + 1);
						}
						Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
						// Reusing the foreground notification id updates that notification in
						// place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if ((isCurrentFile == true) || (cacheMap.hasEntry(key) == true))
					{
						// The entry is marked CANCELLED only when the map in use holds it.
						cacheMap.setStatus(key, CacheStatus.CANCELLED);
					}

					// Cancellation lowers the active count only for downloads this instance is
					// tracking, whether or not the current map has the key.
					if ((isCurrentFile == true) || (isPending(key) == true))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						downloadEnded();
					}
				}
			}

			if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{

					// A message from the downloader is forwarded as a keyed error; without one,
					// the generic error is sent.
					if ((isCurrentFile == true) || (cacheMap.hasEntry(key) == true))
					{
						cacheMap.setStatus(key, CacheStatus.ERROR);

						final String message = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							final Intent localIntent = new Intent();
							localIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
							localIntent.putExtra("com.example.audioapp.extra.FILE", key);
							localBroadcastManager.sendBroadcast(localIntent);
						}
						else
							broadcastError();
					}

					if ((isCurrentFile == true) || (isPending(key) == true))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						downloadEnded();
					}
				}
			}
		}
	}

	/**
	 * A result counts only when it names the save in flight. After any outcome, savingFileName is
	 * cleared so a new save of that name can start, and any queued load begins.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals(AudioCacheService.this.savingFileName))
					{
						// Stamped only on success, so a cancelled or failed save leaves
						// hasUnsavedChanges true and the next saveIfChanged tries again.
						AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

						final Intent localIntent = new Intent();
						localIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(localIntent);

						AudioCacheService.this.savingFileName = "";

						if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0))
						{
							AudioCacheService.this.load(AudioCacheService.this.queuedFileName);
							AudioCacheService.this.queuedFileName = "";
						}
					}
				}
			}

			if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals(AudioCacheService.this.savingFileName))
					{
						broadcastCancelled(filename);
						AudioCacheService.this.savingFileName = "";

						if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0))
						{
							AudioCacheService.this.load(AudioCacheService.this.queuedFileName);
							AudioCacheService.this.queuedFileName = "";
						}
					}
				}
			}

			if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals(AudioCacheService.this.savingFileName))
					{
						broadcastError();
						AudioCacheService.this.savingFileName = "";

						if ((AudioCacheService.this.queuedFileName != null) && (AudioCacheService.this.queuedFileName.length() > 0))
						{
							AudioCacheService.this.load(AudioCacheService.this.queuedFileName);
							AudioCacheService.this.queuedFileName = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. A normal load installs the map for the current file; a
	 * MERGE_AND_DELETE load folds an old file into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// Merge trace for an old file "old": its registered map takes in the current
					// map's entries, becomes cacheMap and is registered under currentFileName. The
					// file "old" is then deleted from disk, flagged not found and removed from the
					// registry. Because of the flag, isCacheLoaded("old") stays true and the merge
					// does not repeat.
					if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false))
					{
						boolean success = false;

						if (filename != null && filename.length() > 0)
						{
							// A merge result for the current file itself is ignored.
							if (filename.equals(AudioCacheService.this.currentFileName) == false)
							{
								AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
								if (loadedMap != null)
								{
									// NOTE: assign appropriate delete callback...
									if (loadedMap != null)
									{
										loadedMap.deleteCallback = deleteCallback;
										loadedMap.statusCallback = statusCallback;

										if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
											loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
										AudioCacheService.this.cacheMap = loadedMap;

										// Ignored by registerMap when currentFileName is empty.
										registerMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
									}

									// getFileStreamPath resolves the name inside the app's private
									// files directory.
									final File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
									final String path = cacheFile.getAbsolutePath();
									if (cacheFile.exists() == true)
									{
										// The delete result is ignored; the not-found flag below
										// is set either way, so the merge is not retried even if
										// the file survives.
										FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback()
										{
											@Override
											public final void onResult(boolean result)
											{
												// do nothing...
											}
										});
										task.execute(path);
									}
									markNotFound(AudioCacheService.this, filename);
									if (AudioCacheService.audioCacheMaps != null)
										AudioCacheService.audioCacheMaps.remove(filename);

									success = true;
								}
							}
						}

						if (success == true)
						{
							// Stamps a change so the merged map is written by the next
							// saveIfChanged, such as when downloads end or the service is
							// destroyed.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// Applies only while the loaded file is still current; a load that
						// finishes after the current file has changed is dropped.
						if (filename.equals(AudioCacheService.this.currentFileName))
						{
							// With remember true, this adopts the registered loaded map and merges
							// in entries gathered while the load ran, such as statuses from
							// downloads started in the meantime.
							AudioCacheService.this.setCurrentFile(filename, true);

							if (filename.equals(AudioCacheService.this.queuedFileName))
								AudioCacheService.this.queuedFileName = "";

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);

							// Cleared last, so a later load of the same file is accepted again.
							AudioCacheService.this.loadingFileName = "";
						}
					}
				}
			}

			if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals(AudioCacheService.this.loadingFileName))
					{
						broadcastCancelled(filename);
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}

			if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				// For a merge load, a missing file is flagged so it is not tried again; for a
				// normal load, only the load in flight is reported as an error.
				if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);
				else if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFileName)))
				{
					broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			}

			if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				// Merge-load errors are ignored and not flagged, so that merge can be attempted
				// again.
				if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false) == false)
				{
					if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFileName)))
					{
						broadcastError();
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater for downloads recorded into a cache file other than
	 * the current one. A slot is released only for keys this instance still holds as pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
					// Autoplay is fired from these extras, which the downloader receiver copied
					// into the updater's start intent.
					if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false) == true)
					{
						final PendingIntent pending = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
						if (pending != null)
						{
							try
							{
								pending.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// do nothing...
							}
						}
					}

					if (isPending(key) == true)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// The DOWNLOADED broadcast goes out whether or not the key was pending;
						// only the slot release depends on it.
						broadcastDownloaded(key, path);

						downloadEnded();
					}
					else
						broadcastDownloaded(key, path);
				}
			}

			// Cancelled and failed updates send no broadcast here; they only release the pending
			// slot.
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key) == true)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						downloadEnded();
					}
				}
			}

			if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key) == true)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						downloadEnded();
					}
				}
			}
		}
	}
}
