/*
 * IntentService that loads a playlist from a file, expands the loaded playlist with track arrays
 * read from string-array resources, and saves it back, handling one request at a time on its
 * worker thread. Each step records its progress through setStatus, both in a volatile field and in
 * private SharedPreferences, so readStatus and the static isLoadingOrExpanding-style queries can
 * report it to other components. Outcomes go out as local broadcasts. The most recently loaded or
 * expanded playlist lives in the static loadedPlaylist, which EXPAND and SAVE read, so a load or a
 * setLoadedPlaylist call must come before either. A CANCEL intent is acted on in onStartCommand,
 * on the main thread, by flagging the running loader and expander.
 */
package com.draderen.falloutboyofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {

	/**
	 * Prefix for the broadcast action names below; receivers filter on it plus a suffix such as
	 * broadcast.PLAYLIST_LOADED. It shares the base used by IDENTIFIER, ending in a dot.
	 */
	public static String getActionPrefix() {
		return ("com.example.falloutboyofflinealbums." + "Audio472452"
				+ ".PlaylistManager.");
	}

	/**
	 * Base for the request action names, and also the name of the SharedPreferences file that
	 * holds the status.
	 */
	private static final String IDENTIFIER = "com.example.falloutboyofflinealbums."
			+ "Audio472452" + ".PlaylistManager";
	// Extras are keyed without the numbered service name
	private static final String EXTRA_IDENTIFIER = "com.example.falloutboyofflinealbums."
			+ "PlaylistManager";
	private static final String ACTION_CANCEL = IDENTIFIER
			+ ".action.CANCEL";
	private static final String ACTION_EXPAND = IDENTIFIER
			+ ".action.EXPAND";
	private static final String ACTION_LOAD = IDENTIFIER + ".action.LOAD";
	private static final String ACTION_SAVE = IDENTIFIER + ".action.SAVE";

	private static final String EXTRA_FILES_RES_ID = EXTRA_IDENTIFIER
			+ ".extra.FILES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_IDENTIFIER
			+ ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_IDENTIFIER
			+ ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_IDENTIFIER
			+ ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_IDENTIFIER + ".extra.STATUS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_IDENTIFIER
			+ ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_IDENTIFIER
			+ ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_IDENTIFIER + ".extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_IDENTIFIER
			+ ".extra.TITLES_RES_ID";

	private static final String STATUS_SHARED_PREFS_NAME = IDENTIFIER;
	private static final String STATUS_SHARED_PREFS_KEY = "STATUS";

	/**
	 * Shared by every instance of the service and by its static accessors. It is set only by a
	 * successful load or expansion or by setLoadedPlaylist, and it is read by the EXPAND and SAVE
	 * actions.
	 */
	private static Playlist loadedPlaylist;

	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * Builds an explicit intent for this service. A max age of 0 makes loadPlaylist accept the
	 * file however old it is, whereas a LOAD intent without the extra gets a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so it works from any component even when no
	 * service instance exists; with no stored value it returns UNKNOWN. The stored strings come
	 * from name(), so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_SHARED_PREFS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(
					STATUS_SHARED_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile, like the fields below.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the current worker so that onStartCommand and onDestroy can mark it cancelled while
	 * onHandleIntent is still inside a load or expand.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	public Audio472452_PlaylistManager() {
		// Names the IntentService worker thread.
		super("Audio472452_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * load leaves the status at LOADING, and a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTimestamp = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age runs from the timestamp the loader read to the moment this load started.
					// For example, a file stamped two hours before the start is 7,200,000 ms old,
					// which is within the default one day of 86,400,000 ms, so it is FRESH.
					final long ageMillisecs = startTimestamp - loader.timestamp;
					// With maxAgeMillisecs of zero or less, any age passes. Otherwise a negative
					// age, meaning a timestamp after the start, counts as STALE.
					if (maxAgeMillisecs <= 0 || ageMillisecs >= 0
							&& ageMillisecs <= maxAgeMillisecs) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
		// error broadcast.
		if (playlist == null || playlistFilename == null
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
		    // Saving goes through a loader that wraps the playlist. Keeping it in the loader field
		    // makes it visible to onDestroy, which leaves it alone while the status is SAVING.
		    loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					final Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					playlistSavedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME,
							playlistFilename);
					broadcastManager.sendBroadcast(playlistSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * Updates the field first, because broadcastError and the NOT_LOADED broadcast read it for
	 * EXTRA_STATUS, so callers set the status before broadcasting. commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_SHARED_PREFS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename,
			String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status the caller set last, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcasts stay inside this app's process.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed, but a running
		// load is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the extras are read, so isLoadingOrExpanding is true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Without this extra, files older than one day count as stale.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					final Playlist newPlaylist = loadPlaylist(
							playlistFilename, maxAgeMillisecs);
					// Any cancellation flag wins over the load result. A cancelled loadPlaylist
					// also returns null, and without this check it would be reported as not
					// loaded.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (newPlaylist == null) {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING; the broadcast carries
						// that status so receivers can tell these cases apart.
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent
								.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
								status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
								playlistFilename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					} else {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent
								.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						playlistLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist changes only on success, so a failed or stale load
						// keeps the previous playlist for EXPAND and SAVE.
						loadedPlaylist = newPlaylist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME,
								playlistFilename);
						playlistLoadedIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getLoadedPlaylist();
				// EXPAND needs a playlist from an earlier load or from setLoadedPlaylist.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// All four array ids must be supplied, because with the default 0
					// getStringArray throws Resources.NotFoundException.
					final int audioFilesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test and then makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					Playlist newPlaylist = null;
					// A cancel that arrived before expansion starts ends the request here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								final String[] audioFiles = resources
										.getStringArray(audioFilesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expander takes the loaded playlist's id, title and metadata
								// fields before building from the four arrays.
								expander.author = playlist.author;
								expander.copyright = playlist.copyright;
								expander.description = playlist.description;
								expander.homepage = playlist.homepage;
								newPlaylist = expander.expand(audioFiles, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as cancelled even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						final Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent
								.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						playlistExpandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
						// Saving runs after the expanded broadcast and moves the status from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is stored statically; if that is null, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getLoadedPlaylist();
				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as an intent arrives, while
			// onHandleIntent would only see it after the running request finishes, so cancelling
			// is done here.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
