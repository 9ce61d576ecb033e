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

/**
 * An {@link IntentService} subclass for managing a playlist loaded asynchronously
 * from a playlist file, and for expanding playlists and saving them to file.
 */
public class Audio472455_PlaylistManager extends IntentService {
    // Name of the SharedPreferences to use for storing this service's instance state
    private static final String STATE_PREFS_NAME = "com.sampledev.falloutboyofflinealbums.Audio472455.PlaylistManager";

    // Constants for actions that can be sent to the service
    private static final String ACTION_PREFIX = "com.sampledev.falloutboyofflinealbums.Audio472455.PlaylistManager.";
    /**
     * Actions other than CANCEL are queued and handled one at a time on the worker thread, in
     * arrival order.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";       // to load a playlist file
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";   // to expand last playlist loaded
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";       // to save last playlist expanded
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";   // to stop loading or expanding a playlist

    // Extras for the broadcast Intents
    private static final String EXTRA_PREFIX = "com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Extras for the start command Intents
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Constants for actions that broadcast from the service
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";


    // Precise description of the service's state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; getLastLoadedPlaylist() and later EXPAND or SAVE requests read it here.
     */
    private static Playlist lastLoadedPlaylist;

    // The objects used for asynchronously loading or expanding and saving playlist files.
    // onStartCommand(..) and onDestroy() run on the main thread while onHandleIntent(..) runs on a
    // worker thread, so they are marked as volatile so that the most current version will be read.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // If set to True by onStartCommand(..) when CANCEL action is received, then the processing
    // operations in onHandleIntent(..) can safely break out of loops and exit gracefully.
    private volatile boolean cancelled;

    // For sending messages back to the receivers that registered to receive them
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * Loads a playlist from the given file, as long as the file is not older than the given age.
     *
     * @param filename Name of the file to read in.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Loads playlist from the given file source, as long as the file is not too old
        Playlist loadedPlaylist = null;
        // Kept in the field so onStartCommand() and onDestroy() can cancel the read from the main
        // thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // request.
                long currentTime = System.currentTimeMillis();
                loader.load(Audio472455_PlaylistManager.this, filename);
                // A failed read sets ERROR_LOADING. A cancelled one sets no status; the caller
                // still sees the LOADING set in onHandleIntent().
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // If the PlaylistLoader was cancelled, then exit
                    return loadedPlaylist;
                }

                long fileTime = loader.timestamp;
                long ageOfFile = currentTime - fileTime;
                // A max age of 0 or less turns the check off. A negative age (file time ahead of
                // the clock) counts as stale. Example: max 86400000 (24 h), file written 25 h ago,
                // age 90000000 > max, so STALE.
                if (maxAgeMilliseconds > 0 && (ageOfFile < 0 || ageOfFile > maxAgeMilliseconds)) {
                    // If the playlist file is too old, stop here
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }

                // Successfully read the playlist from the file
                loadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only after FRESH has been stored.
                AudioService.onPlaylistLoaded(loadedPlaylist);

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast;
     * nothing is written.
     */
    private void savePlaylist(Playlist playlistToSave, String destFileName) {
        if (playlistToSave == null || destFileName == null || "".equals(destFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destFileName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, so a CANCEL arriving during the write also reaches the writer;
        // onDestroy() leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null) {
            try {
                loader.save(this, destFileName);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the request
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, destFileName);
                broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(destFileName, null);
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status as of this call, so callers set the status first and
     * broadcast second.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastErrorIntent);
    }

    /**
     * Uses 0 so callers of this helper never get the 24-hour default applied in onHandleIntent().
     */
    static Intent createLoadIntent(Context callerContext, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                callerContext, Audio472455_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // 0 disables the maximum-age check

        return loadIntent;
    }

    /**
     * Stores the status in memory and in SharedPreferences. commit() writes synchronously, so the
     * static is*() helpers see the new value once this returns, even with no service instance
     * running.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        status = statusToSet;

        SharedPreferences statePrefs = getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
        if (statePrefs != null) {
            SharedPreferences.Editor stateEditor = statePrefs.edit();
            if (stateEditor != null) {
                stateEditor.putString("STATUS", status.name());
                stateEditor.commit();
            }
        }
    }

    /**
     * UNKNOWN when nothing was stored yet. valueOf() throws IllegalArgumentException for a stored
     * name with no matching constant, so renaming a PlaylistStatus constant breaks reading older
     * stored values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences statePrefs = context.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
        if (statePrefs != null) {
            if (statePrefs.contains("STATUS")) {
                String statusName = statePrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }

        return playlistStatus;
    }

    static Playlist getLastLoadedPlaylist() {
        return lastLoadedPlaylist;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus readStatus = Audio472455_PlaylistManager.readStatus(context);

        return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Audio472455_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = Audio472455_PlaylistManager.readStatus(context);

        return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastLoadedPlaylist(Playlist playlist) {
        lastLoadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled. LocalBroadcastManager delivers only inside this
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only LOADING, EXPANDING or any status other than SAVING lets the loader be cancelled
        // here.
        if (status != PlaylistStatus.SAVING) {
            // A save operation is left to finish
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // gets called by onStartCommand(..) when Service is started via startService(intent)

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Action to load a playlist file into memory

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a 24-hour limit (86400000 ms); pass 0 to disable the age
                // check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    // The request was bad. Broadcast error message, and return.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Call the private playlist loading operation
                Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

                // cancelled is only ever set to true in this class. After one CANCEL, every later
                // LOAD on the same instance ends here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // If the request was cancelled, broadcast the cancellation and return
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // A null result covers NOT_FOUND, STALE, ERROR_LOADING and a failed read; the
                // NOT_LOADED broadcast passes the status along.
                if (loaded != null) {
                    // If playlist loaded successfully, post an Intent to broadcast that it was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Remember the loaded playlist
                    lastLoadedPlaylist = loaded;

                    // Post an Intent to broadcast the loading of the playlist
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                    broadcastManager.sendBroadcast(broadcastIntent);

                } else {
                    // Broadcast that the required playlist was not loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Action to 1) expand the last loaded Playlist object with the tracks listed in the
                // given string array resources, and 2) optionally save the new playlist to a file.

                // Make sure the Service's most-recently-accessed playlist exists, or broadcast an error
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the whole expansion works on one snapshot even if the static is
                // replaced meanwhile.
                Playlist oldPlaylist = lastLoadedPlaylist;
                Playlist newPlaylist = null;
                String playlistId = (oldPlaylist != null) ? oldPlaylist.id : null;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                // Read all the extras needed to expand the most recently loaded playlist
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Only an empty filename turns saving off. A null filename still reads the flag,
                // and savePlaylist() then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    // Expanding is skipped, and no other error follows
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;

                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            // Preserve state from the old playlist object
                            expander.author = oldPlaylist.author;
                            expander.version = oldPlaylist.version;
                            expander.description = oldPlaylist.description;
                            expander.lastModified = oldPlaylist.lastModified;

                            newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }
                }

                // If the PlaylistExpander was cancelled, then exit; broadcast the cancel message and return
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (newPlaylist != null) {
                    // If playlist expanded successfully, post an Intent to broadcast that it was expanded.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before lastLoadedPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Remember the expanded playlist
                    lastLoadedPlaylist = newPlaylist;

                    // Post an Intent to broadcast the expansion of the playlist
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Runs after the EXPANDED broadcast, so receivers get EXPANDED before SAVED or
                    // the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Action to save the last playlist loaded
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever was stored last: a loaded playlist, or an expanded one if EXPAND
                // came after the load.
                Playlist playlist = lastLoadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand(..)

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the Intent used to start the service has the action ACTION_CANCEL, then shut down
        // everything and stop the service. Otherwise, let superclass's onStartCommand(..) process
        // the Intent and end up calling onHandleIntent(..) to add it to the background queue.

        String action = (intent != null) ? intent.getAction() : null;
        // Handled here because onStartCommand() runs on the main thread, so CANCEL does not wait
        // behind the queued work.
        if (ACTION_CANCEL.equals(action)) {
            // Trigger the cancelled flag to be true (that way, any loops in onHandleIntent(intent)
            // can break out when this variable is checked)
            cancelled = true;

            // Trigger the cancellation of any (possibly) in-progress asynchronous loading or
            // expanding operations that can be cancelled.
            if (loader != null) {
                // The state is set directly; the loader's read or write loop is expected to check
                // it.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stop the service
            stopSelf();
        }

        // CANCEL is also handed on to the queue, where onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
