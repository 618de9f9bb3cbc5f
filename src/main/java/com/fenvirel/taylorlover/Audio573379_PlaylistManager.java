/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the result in a process-wide current playlist and reports each outcome as a local
 * broadcast. LOAD reads a PlaylistFile, checks its age and sets the current playlist. EXPAND
 * builds a new playlist from the current one using four string-array resources, and may then save
 * it. SAVE writes the current playlist to a private file. Status changes go through setStatus,
 * which stores them for readStatus and the is... helpers, while a CANCEL is acted on from
 * onStartCommand on the main thread.
 */
package com.fenvirel.taylorlover;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.fenvirel.taylorlover.Playlist.PlaylistExpander;
import com.fenvirel.taylorlover.Playlist.PlaylistFile;
import com.fenvirel.taylorlover.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573379_PlaylistManager extends IntentService
{
	public Audio573379_PlaylistManager()
	{
		super("Audio573379_PlaylistManager");
		
		// Starting as UNKNOWN means status.name() in a broadcast never meets null before the first
		// setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Action strings begin with this prefix. Extra keys use the shorter
	 * "com.fenvirel.taylorlover.PlaylistManager." prefix instead.
	 */
	public static String getActionPrefix()
	{
		return "com.fenvirel.taylorlover.Audio573379.PlaylistManager.";
	}
	
	// A max age of 0 accepts the saved playlist however old it is
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.fenvirel.taylorlover.Audio573379.PlaylistManager.action.LOAD", null, context, Audio573379_PlaylistManager.class);
		intent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/////////////
	
	private LocalBroadcastManager broadcastManager;
	
	/////////////
	
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL and never reset. For the rest of this instance, every later LOAD reports
	 * CANCELLED_LOADING and every later EXPAND reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Written by the worker thread in loadPlaylist and savePlaylist, and read on the main thread
	 * by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Static, so the playlist outlives the service instance. EXPAND and SAVE start from whatever
	 * LOAD, EXPAND or setCurrentPlaylist last stored here.
	 */
	private static Playlist currentPlaylist;
	
	/////////////
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a load or
		// expansion already running in onHandleIntent. The CANCEL is still queued afterwards, and
		// onHandleIntent ignores it.
		if(intent != null)
		{
			String action = intent.getAction();
			
			if("com.fenvirel.taylorlover.Audio573379.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if(playlistFile != null)
				{
					playlistFile.fileState = FileState.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// Skipped while status is SAVING, so a file being written is not marked cancelled.
		// Otherwise only a file still LOADING or SAVING is marked, and finished states keep their
		// value.
		if((status != PlaylistStatus.SAVING)
		   &&
		   (playlistFile != null)
		   &&
		   ((playlistFile.fileState == FileState.LOADING) || (playlistFile.fileState == FileState.SAVING)))
		{
			playlistFile.fileState = FileState.CANCELLED;
		}
		// Only an expander still PREPARING or EXPANDING is cancelled; a finished one keeps its
		// state.
		if((playlistExpander != null)
		   &&
		   ((playlistExpander.state == PlaylistExpander.State.PREPARING) || (playlistExpander.state == PlaylistExpander.State.EXPANDING)))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/////////////
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if("com.fenvirel.taylorlover.Audio573379.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILENAME");
				// If the extra is absent the default is one day.
				// createLoadIntent always sends 0, meaning no limit.
				long maxAgeMillisecs = intent.getLongExtra("com.fenvirel.taylorlover.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename fails before any file is opened. broadcastError leaves
				// a null filename out of the extras.
				if((filename == null) || (filename.equals("")))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after loading, because a CANCEL can arrive while loadPlaylist runs. Any
				// one of the three checks makes the request count as cancelled.
				if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				// A null result here means NOT_FOUND, STALE or ERROR_LOADING, or a FAILED file
				// with the status still LOADING. Receivers tell these apart by the STATUS extra.
				if(playlist == null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					if(playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast goes out, so a receiver calling
						// getCurrentPlaylist gets this playlist; only its uuid travels in the
						// intent.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.PLAYLIST_ID", playlist.uuid);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if("com.fenvirel.taylorlover.Audio573379.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local, so the expansion works on one playlist even if
				// setCurrentPlaylist replaces the field meanwhile.
				final Playlist srcPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if(srcPlaylist != null)
				{
					// The caller must supply all four array ids. With the default 0,
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvirel.taylorlover.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenvirel.taylorlover.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenvirel.taylorlover.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filenameExpanded = intent.getStringExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILENAME");
					
					// Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than the
					// empty one. A null filename passes this test, and savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean saveAfterExpansion = (!"".equals(filenameExpanded) && intent.getBooleanExtra("com.fenvirel.taylorlover.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if(!cancelled)
					{
						if(srcPlaylist != null)
						{
							Resources res = getResources();
							if(res != null)
							{
								// The expander is stored in the field before expanding, so a
								// CANCEL on the main thread can reach it through
								// playlistExpander.cancel().
								playlistExpander = new PlaylistExpander(srcPlaylist.uuid, srcPlaylist.stationId);
								if(playlistExpander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									
									// The expanded playlist carries over the source's uuid and
									// stationId through the constructor, plus these descriptive
									// fields and the listener.
									playlistExpander.name = srcPlaylist.name;
									playlistExpander.folderId = srcPlaylist.folderId;
									playlistExpander.genre = srcPlaylist.genre;
									playlistExpander.description = srcPlaylist.description;
									playlistExpander.listener = srcPlaylist.listener;
									
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
														.build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.uuid);
						
						return;
					}
					
					// The cancel is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.uuid);
						
						return;
					}
					if(expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylist.uuid);
						
						return;
					}
					
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(srcPlaylist);

					if(expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes the current one, so it is what a later
						// SAVE writes.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.uuid);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if(saveAfterExpansion)
					{
						// savePlaylist calls setStatus again, so the stored status ends as SAVED
						// or ERROR_SAVING instead of EXPANDED.
						savePlaylist(expandedPlaylist, filenameExpanded);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, and the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
			}
			else if("com.fenvirel.taylorlover.Audio573379.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				Playlist srcPlaylist = currentPlaylist;
				String filename = intent.getStringExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILENAME");
				
				// savePlaylist reports its own result. This includes ERROR_SAVING when no playlist
				// has been loaded, expanded or set yet.
				savePlaylist(srcPlaylist, filename);
			}
			else if("com.fenvirel.taylorlover.Audio573379.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			} 
		}
	}
	
	/////////////
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		// Stored in the field before load starts, so a CANCEL can mark this very file CANCELLED
		// while it is being read.
		playlistFile = new PlaylistFile();
		if(playlistFile != null)
		{
			try
			{
				// The time is taken before reading, so a slow read does not add to the computed
				// age.
				long timeWhenStarting = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				// A cancelled or FAILED file returns null without changing the status.
				if(!playlistFile.isCancelled() && (playlistFile.fileState != FileState.FAILED))
				{
					long playlistAge = timeWhenStarting - playlistFile.timeWhenPlaylistFileWasWrittenInMilliSecs;
					
					// The file is accepted when the max age is 0 or less, or when its write time
					// is not in the future and it is at most maxAge old. With the one-day default,
					// a file written 25 hours before the start is STALE. A file stamped one minute
					// ahead gives a negative age and is also STALE.
					if((maxAgeMilliseconds <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMilliseconds)))
					{
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist srcPlaylist, String filename)
	{
		if((srcPlaylist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any PlaylistFile left from a load, so a CANCEL now acts on this save's file.
		playlistFile = new PlaylistFile(srcPlaylist);
		
		if(playlistFile == null)
		{
			return;
		}
		
		try
		{
			playlistFile.fileState = FileState.SAVING;
			DataOutputStream dataOutputStream = null;
			
			try
			{
				// openFileOutput with MODE_PRIVATE writes into the app's private files directory
				// and replaces any file of that name.
				dataOutputStream =
				 new DataOutputStream(
				  new BufferedOutputStream(
				   openFileOutput(filename, Context.MODE_PRIVATE)));
				
				// SAVED is set only after save() returns. An IOException marks the file FAILED and
				// is rethrown to the outer catch, which reports ERROR_SAVING.
				playlistFile.save(dataOutputStream);
				playlistFile.fileState = FileState.SAVED;
			}
			catch(IOException ioe)
			{
				playlistFile.fileState = FileState.FAILED;
				throw ioe;
			}
			finally
			{
				if(dataOutputStream != null)
				{
					try
					{
						try
						{
							// close still runs if flush throws. An error from either one ends in
							// ERROR_SAVING, even after save() succeeded.
							dataOutputStream.flush();
						}
						finally
						{
							dataOutputStream.close();
						}
						
						dataOutputStream = null;
					}
					catch(IOException ioe)
					{
						throw ioe;
					}
				}
			}
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			
			return;
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field serves this instance's broadcasts and onDestroy. The stored copy lets
		// readStatus report the status from any context, even after the service stops.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.fenvirel.taylorlover.Audio573379.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null && prefs != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the stored value is current
				// before the request moves on.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.fenvirel.taylorlover.Audio573379.PlaylistManager", Context.MODE_PRIVATE);
	    if(prefs != null && prefs.contains("STATUS"))
	    {
	        String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	        
	        status = PlaylistStatus.valueOf(statusStr);
	    }
		
		return status;
	}
	
	/////////////

	private void broadcastError(String filename, String playlistUUID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed or was cancelled.
		broadcastIntent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null)
		{
			broadcastIntent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistUUID != null)
		{
			broadcastIntent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.PLAYLIST_ID", playlistUUID);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/////////////
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/////////////
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		boolean isExpanding = false;
		
		status = readStatus(context);
		if(status == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}
		
		return isExpanding;
	}
	
	/**
	 * These helpers read the stored status, so a status left at LOADING or EXPANDING by a service
	 * that stopped mid-request still reads as busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		boolean isLoadingOrExpanding = false;
		
		status = readStatus(context);
		if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			isLoadingOrExpanding = true;
		}
		
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		boolean isSavingOrExpanding = false;
		
		status = readStatus(context);
		if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			isSavingOrExpanding = true;
		}
		
		return isSavingOrExpanding;
	}
}
