/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by each Intent's action. Every step records a PlaylistStatus both in a field
 * and in shared preferences, so other components can query progress through the static readStatus
 * helpers. Results go out as local broadcasts, and the error broadcast carries the current status.
 * A successful load or expand replaces the static currentPlaylist and notifies AudioService; an
 * expand starts from that current playlist, so it needs an earlier load or setCurrentPlaylist. A
 * CANCEL intent is caught in onStartCommand on the main thread and flags the running loader or
 * expander, which onHandleIntent checks once the job returns.
 */
package com.draderen.falloutboyofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader and expander fields hold the job in progress so that onStartCommand and
	 * onDestroy, both on the main thread, can mark it cancelled; each load, save or expand
	 * replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by CANCEL and never cleared, so any LOAD or EXPAND this service instance handles
	 * afterwards ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent lacking
	 * that extra gets 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent("com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager.action.LOAD",
				null, context, Audio471013_PlaylistManager.class);
		loadIntent.putExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the status persisted by setStatus from the same preferences file, so it answers from
	 * any context while the service is stopped too; it returns UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusName = prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	public Audio471013_PlaylistManager()
	{
		super("Audio471013_PlaylistManager");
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
		// A loader is flagged cancelled only when no save is under way, so a save in progress is
		// left to finish.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored first so status queries see the job before the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.FILENAME");
	        	// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
	        	long maxAgeMillis = intent.getLongExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
	        			24 * 60 * 60 * 1000);
	        	if (filename == null || "".equals(filename))
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	        	// loadPlaylist returns null on cancellation without changing the LOADING status;
	        	// this check turns that into CANCELLED_LOADING and an error broadcast.
	        	if (cancelled || (loader != null && loader.isCancelled()) ||
	        			(expander != null && expander.isCancelled()))
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	if (playlist != null)
	        	{
	        		Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction("com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// currentPlaylist is assigned before sendBroadcast, so receivers calling
		    		// getCurrentPlaylist get the new playlist.
		    		currentPlaylist = playlist;
		    		broadcastIntent.putExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.FILENAME", filename);
		    		broadcastIntent.putExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    		broadcastManager.sendBroadcast(broadcastIntent);
	        	}
	        	else
	        	{
	        		Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction("com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Carries the status that explains the failure, such as STALE, NOT_FOUND or
		    		// ERROR_LOADING.
		    		broadcastIntent.putExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.STATUS", status.name());
		    		broadcastIntent.putExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.FILENAME", filename);
		    		broadcastManager.sendBroadcast(broadcastIntent);
	        	}
	        	return;
			}
			if ("com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the static current playlist; with none, it reports
				// ERROR_EXPANDING in a broadcast carrying neither filename nor ID.
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// These four resource IDs default to 0. getStringArray throws
				// Resources.NotFoundException for an ID that names no array, such as 0, so callers
				// must supply all four.
				int filesResId = intent.getIntExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.FILENAME");
				// A null filename also passes this test, because "".equals(null) is false;
				// savePlaylist then reports ERROR_SAVING.
				boolean mustSave = !"".equals(filename) && intent.getBooleanExtra(
						"com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expanded = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
			    	Resources resources = getResources();
			    	if (resources != null)
			    	{
				    	// The expander goes into the field before expand runs, so a CANCEL can
				    	// reach it mid-expansion. The constructor takes only ID and title, so
				    	// author, year, genre and image are copied after it.
				    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				    	if (expander != null)
				    	{
					        String files[] = resources.getStringArray(filesResId);
					        String titles[] = resources.getStringArray(titlesResId);
					        String descriptions[] = resources.getStringArray(descriptionsResId);
					        String trackTypes[] = resources.getStringArray(trackTypesResId);
					        expander.author = playlist.author;
					        expander.year = playlist.year;
					        expander.genre = playlist.genre;
					        expander.image = playlist.image;
					        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
				    	}
			    	}
				}
				// Checked after expand returns, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING even when it produced a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	        		return;
				}
	        	if (expanded != null)
	        	{
	        		// Order on success: status EXPANDED, AudioService, currentPlaylist, broadcast,
	        		// and last the optional save, which moves the status on to SAVING and then
	        		// SAVED or ERROR_SAVING.
	        		setStatus(PlaylistStatus.EXPANDED);
	        		AudioService.onPlaylistExpanded(expanded);
	        		Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction("com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		currentPlaylist = expanded;
	        		broadcastIntent.putExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	        		broadcastManager.sendBroadcast(broadcastIntent);
	        		if (mustSave)
						savePlaylist(expanded, filename);
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
	        	return;
			}
			if ("com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever playlist is current; when there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null)
		{
			String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread while
			// onHandleIntent may be busy with a job. The intent still goes to super and is queued,
			// but it matches no action there.
			if ("com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
    	return super.onStartCommand(intent, flags, startId);
    }

	public static String getActionPrefix()
	{
		// Every action and broadcast action string in this service starts with this prefix; the
		// extra keys do not.
		return "com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager.";
	}
	
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis)
    {
    	Playlist playlist = null;
    	// Stored in the field before loading, so a CANCEL can flag it while load runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
	    	try
	    	{
	    		long taskStartTime = System.currentTimeMillis();
				// A failed load is recorded as ERROR_LOADING, while a cancelled one returns null
				// with the status unchanged.
				loader.load(this, playlistFileName);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				if (maxAgeMillis > 0)
				{
    				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
    				// the start, elapsed exceeds the limit and the playlist is STALE. A timestamp
    				// later than the start gives a negative elapsed time and is STALE too.
    				long elapsed = taskStartTime - loader.timestamp;
    				if (elapsed < 0 || elapsed > maxAgeMillis)
    				{
    					setStatus(PlaylistStatus.STALE);
    					return null;
    				}
				}
		        playlist = loader.getPlaylist(this);
		        setStatus(PlaylistStatus.FRESH);
        		AudioService.onPlaylistLoaded(playlist);
			}
	    	catch (FileNotFoundException e)
			{
	    		setStatus(PlaylistStatus.NOT_FOUND);
			}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	return playlist;
    }
	
	private void savePlaylist(Playlist playlist, String rawPlaylistFilename)
	{
		if (playlist == null || rawPlaylistFilename == null ||
				"".equals(rawPlaylistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(rawPlaylistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist and replaces the field, so a CANCEL during the save
		// flags this loader; onDestroy leaves it alone because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null)
    		return;
    	try
    	{
    		loader.save(this, rawPlaylistFilename);
    		setStatus(PlaylistStatus.SAVED);
	    	Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction("com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcastIntent.putExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.FILENAME", rawPlaylistFilename);
    		broadcastManager.sendBroadcast(broadcastIntent);
    		return;
    	}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(rawPlaylistFilename, null);
        	return;
		}
	}
	
	/**
	 * commit writes before returning, so a readStatus right after sees the new value; the field
	 * copy feeds the broadcasts.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
    	SharedPreferences prefs = getSharedPreferences("com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
	}

	/**
	 * The status extra comes from the field, so callers must set the status before calling;
	 * filename and ID are added only when non-null.
	 */
	private void broadcastError(String rawPlaylistFilename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.sampledev.falloutboyofflinealbums.Audio471013.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.STATUS", status.name());
		if (rawPlaylistFilename != null)
			broadcastIntent.putExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.FILENAME", rawPlaylistFilename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Static, so it is shared by every service instance and caller and outlives the service for as
	 * long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
}
