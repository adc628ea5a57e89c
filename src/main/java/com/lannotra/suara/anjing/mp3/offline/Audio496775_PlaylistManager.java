/*
 * Loads, expands and saves a Playlist one intent at a time on the IntentService worker thread. The
 * result lives in a static field that the rest of the process reads through getPlaylist. LOAD
 * reads a file and rejects it if it is too old. EXPAND builds a new playlist from four
 * string-array resources through Playlist.Expander and can then save it. SAVE writes the current
 * playlist to app-private storage. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll getStatus, isBusy or isWorking without binding.
 * Outcomes go out as LocalBroadcastManager broadcasts. A CANCEL intent is acted on from the main
 * thread by setting volatile flags that the worker checks.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio496775_PlaylistManager extends IntentService
{
	/**
	 * Replaced only after a successful load or expand, and read by EXPAND and SAVE as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.Expander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Set only by a CANCEL intent and never cleared in this class.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix()
	{
		return "com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.";
	}
	
	public Audio496775_PlaylistManager()
	{
		super("Audio496775_PlaylistManager");
		// Starts as UNKNOWN for each instance. The value persisted in preferences is not read back
		// here.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A file that is still loading or saving is flagged cancelled, unless the overall status
		// is SAVING, so a save in progress is not marked cancelled.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.State.LOADING || playlistFile.state == Playlist.PlaylistFile.State.SAVING))
		{
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		
		if(expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind queued work. The intent is still handed to
		// super and later reaches the empty CANCEL branch.
		if(intent != null && "com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistFile != null) playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
		{
			return;
		}
		
		String action = intent.getAction();
		
		if("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILENAME");
			// Without the extra, the max age defaults to a day.
			long maxAge = intent.getLongExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			// Status is set before broadcastError because the error broadcast reports the current
			// status.
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// loadPlaylist sets its own status (STALE, NOT_FOUND, ERROR_LOADING or FRESH), and the
			// not-loaded broadcast below reports it.
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// A cancel from any of three sources discards the result: the service flag, the file
			// load, or an expander.
			if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
			{
				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is swapped before sending, so receivers that call
						// getPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a snapshot of the static field so that a concurrent setPlaylist doesn't change
			// the playlist being expanded.
			Playlist playlist = currentPlaylist;
			String currentPlaylist_Id = null;
			
			if(playlist != null)
			{
				currentPlaylist_Id = playlist.id;
				Resources resources = null;
				int filesId = intent.getIntExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILENAME");
				// Saving after expansion requires the extra flag, and an empty filename disables
				// it.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				// expand
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
				}
				else if(playlist != null && (resources = getResources()) != null)
				{
					expander = new Playlist.Expander(playlist.id, playlist.name);
					
					if(expander != null)
					{
						// The four arrays, together with the entries, options, metadata and extras
						// copied from the current playlist, feed the expander. Its build produces
						// a new Playlist rather than changing the old one.
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						
						expander.entries = playlist.entries;
						expander.options = playlist.options;
						expander.metadata = playlist.metadata;
						expander.extras = playlist.extras;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
					else
					{
						playlist = null;
					}
				}
				else
				{
					playlist = null;
				}
				
				// Cancellation is checked after expansion finishes, so a cancel that arrives
				// during expansion discards the result without broadcasting it.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist_Id);
					return;
				}
				else if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist, before currentPlaylist is swapped.
					AudioService.onPlaylistExpanded(playlist);
					
					// notify listeners that playlist was expanded
					if(playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving happens only after the expanded broadcast has been sent, so listeners
					// learn of the new playlist first.
					if(save)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylist_Id);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILENAME"));
		}
		else if("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancelling is handled in onStartCommand()
		}
	}
	
	/**
	 * On success returns a fresh Playlist. Returns null if the file is stale, missing, unreadable,
	 * failed or cancelled, leaving the reason in status. For a failed or cancelled file, status
	 * stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		
		if(playlistFile != null)
		{
			try
			{
				// The time is taken before reading, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if(!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.State.FAILED)
				{
					long age = (now - playlistFile.timestamp);
					
					// Example: a file saved two hours ago with the default one-day maxAge is
					// fresh. A timestamp in the future gives a negative age and is treated as
					// stale. A maxAge of 0 disables the check.
					if(maxAge > 0 && (age < 0 || age > maxAge))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is caught first because it is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist to an app-private file, replacing its contents, and broadcasts
	 * PLAYLIST_SAVED. Any null or empty argument, or any IOException, falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if(playlistFile == null)
			{
				return;
			}
			else
			{
				try
				{
					playlistFile.state = Playlist.PlaylistFile.State.SAVING;
					DataOutputStream out = null;
					
					try
					{
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						playlistFile.write(out);
						playlistFile.state = Playlist.PlaylistFile.State.SAVED;
					}
					catch(IOException e)
					{
						playlistFile.state = Playlist.PlaylistFile.State.FAILED;
						throw e;
					}
					finally
					{
						if(out != null)
						{
							try
							{
								try
								{
									// flush runs first; the inner finally still closes the stream
									// if flush throws. Either exception reaches the outer catch
									// and ends in the error path.
									out.flush();
								}
								finally
								{
									out.close();
								}
							}
							catch(IOException e)
							{
								throw e;
							}
						}
					}
					
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here skips the error status and broadcast at the end of the
					// method.
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is readable through getStatus as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager", MODE_PRIVATE);
		
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager", MODE_PRIVATE);
		
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts LOADING and EXPANDING, whereas isWorking counts SAVING and EXPANDING.
	 */
	static boolean isBusy(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isWorking(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an intent that starts this service with the LOAD action for the given file.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.action.LOAD", null, ctx, Audio496775_PlaylistManager.class);
		intent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 disables the staleness check
		intent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Reports the current status field, so callers must call setStatus before this. Filename and
	 * playlist id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null)
		{
			intent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(playlistId != null)
		{
			intent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
}
