/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. The last loaded
 * or expanded playlist lives in a static field. An expand or save request works on whatever an
 * earlier load, expand or setCurrentPlaylist left there, and fails with an error broadcast if it
 * is null. Each status change goes both to a volatile field and to shared preferences, so
 * readStatus and the is* helpers can check progress from any component. Cancel requests act at
 * once on the main thread in onStartCommand, flagging the loader or expander of the running job.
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

public class Audio472459_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.sampledev.falloutboyofflinealbums.Audio472459.PlaylistManager.";

    //actions:
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //broadcasts:
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when a load ends without a playlist and without cancellation; EXTRA_STATUS then holds
     * the status loadPlaylist left, for instance STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Error broadcasts always carry EXTRA_STATUS, plus the filename or playlist id only when the
     * failing step knew one.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    //extras:
    public static final String EXTRA_FILENAME = "com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.sampledev.falloutboyofflinealbums.PlaylistManager.extra.STATUS";

    //sharedprefs:
    public static final String PREF_NAME = "com.sampledev.falloutboyofflinealbums.Audio472459.PlaylistManager";
    /**
     * Holds a PlaylistStatus name(), which readStatus turns back into the enum with valueOf.
     */
    public static final String PREF_STATUS = "STATUS";


    /**
     * Static, so it is shared by every instance of this service in the process and outlives each
     * one. LOAD and EXPAND replace it only on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist=null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * The same field holds the loader for both loading and saving, which is why onDestroy checks
     * status to tell a save apart from a load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand. LOAD checks it after loading finishes, and
     * EXPAND checks it before expansion starts.
     */
    private volatile boolean cancelled;


    public Audio472459_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio472459_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so playlists loaded through
        // this intent never expire.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Last parameter determines when the playlist has become too stale for us,
     * with respect to the time stored with it. A value of zero or less means there
     * is no max age and the playlist will never expire.
     *
     * @param filename name of the playlist file
     * @param maxAgeMillisecs maximum age of the playlist in milliseconds
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis(); //time before loading, used to compute the age of the playlist
                loader.load(this, filename);
                // If the loader was cancelled, neither branch runs: status stays LOADING and null
                // is returned, and onHandleIntent then reports CANCELLED_LOADING from
                // loader.isCancelled().
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long elapsed = now - loader.timestamp;
                    // Example: timestamp 1,000 and now 86,402,000 give elapsed 86,401,000, which is
                    // over the 86,400,000 limit, so the status becomes STALE.
                    if (maxAgeMillisecs>0 && (elapsed<0 || (elapsed>maxAgeMillisecs))) { //either we saved in the future or the playlist is too old for us, don't use it
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    p = loader.getPlaylist(this);
                    // The status becomes FRESH before the service gets the playlist, so anything
                    // reading the preference during that call already sees a completed load.
                    setStatus(PlaylistStatus.FRESH); //the playlist has been loaded successfully
                    AudioService.onPlaylistLoaded(p); //hand the loaded playlist to the service
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and Java rejects a catch that can never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Takes a ContextWrapper so any Activity or Service can read the last status written by
     * setStatus. It returns UNKNOWN when nothing has been stored yet, and valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs!=null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                statusResult = PlaylistStatus.valueOf(statusName);
            }
        }
        return statusResult;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand may
        // be followed by a save in the same request.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the error path below. So
        // does an IOException from save. Only a completed save returns early with SAVED.
        if (playlist !=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    //broadcast that playlist saved successfully
                    Intent notifIntent = new Intent();
                    notifIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notifIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case broadcastError leaves the extra out.
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //if status is SAVING we need to finish saving before stopping this service
        if (status!=PlaylistStatus.SAVING && loader!=null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander!=null) {
            if (expander.isRunning() || expander.isPending()) {
                // The expander is cancelled whatever the status, since expansion writes nothing to
                // storage.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching the status.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This is used only when the extra is absent; createLoadIntent always sends 0.
            long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS; //i.e. keep a playlist for up to 24 hours before discarding it
            // The day default applies only when the extra is missing. A present value of 0 or less
            // turns the age check off in loadPlaylist.
            maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
            // A missing or empty filename fails at once with ERROR_LOADING, and nothing is read.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else { //if filename is valid
                Playlist p = loadPlaylist(filename, maxAgeMillisecs); //this returns null on failure
                // Any of the three cancel flags wins over a loaded playlist. The result is
                // discarded and currentPlaylist keeps its old value.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    //all went well, must notify!

                    //send broadcast notifying of successful load
                    //broadcast that playlist loaded successfully
                    Intent notifIntent = new Intent();
                    notifIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only here on the load path, so failed or cancelled
                    // loads keep the previous playlist available for EXPAND and SAVE.
                    currentPlaylist = p;
                    notifIntent.putExtra(EXTRA_FILENAME, filename);
                    notifIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(notifIntent);
                } else { //playlist could not be loaded
                    Intent notifIntent = new Intent();
                    notifIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn the reason from the status that loadPlaylist set.
                    notifIntent.putExtra(EXTRA_STATUS, status.name());
                    notifIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notifIntent);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the shared playlist, so a LOAD (or setCurrentPlaylist)
            // must have completed first or this request ends with ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (playlist !=null) {
                playlistId = playlist.id;
                // All four ids default to 0 when absent, so the caller must supply valid
                // string-array resource ids for each.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean shouldSaveAfterExpanding = false;
                // A null filename passes this test. If the save flag is set, the later
                // savePlaylist call then ends in ERROR_SAVING rather than here.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    shouldSaveAfterExpanding = true;
                }

                // This only catches a cancel that arrived before expansion starts. A cancel during
                // expand is detected after it returns, through expander.isCancelled().
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander!=null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander starts from the current playlist's id, title, author,
                            // path, description and tracks. expand then receives the four resource
                            // arrays, and build produces the new playlist.
                            expander.author = playlist.author;
                            expander.path = playlist.path;
                            expander.description = playlist.description;
                            expander.tracks = playlist.tracks;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander!=null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED is broadcast before any save. Receivers may therefore get this
                    // broadcast and then a SAVED or ERROR one for the same request, and the stored
                    // status moves on to SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist); //hand the expanded playlist to the service

                    //broadcast that the playlist has been expanded, even though it may not have been saved yet
                    //broadcast that playlist expanded successfully
                    Intent notifIntent = new Intent();
                    notifIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the shared playlist means a later SAVE request writes the expanded
                    // version.
                    currentPlaylist = expandedPlaylist;
                    notifIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(notifIntent);

                    if (shouldSaveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // There is no current playlist, so the error broadcast has neither a filename nor
                // a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // savePlaylist sets SAVING again itself, and it fails with ERROR_SAVING when there is
            // no current playlist.
            savePlaylist(playlist, filename); //notification of success or failure is sent from within this method
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. A cancel therefore takes
        // effect while the worker is still busy, instead of waiting behind the running job.
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again through its own checks.
                stopSelf();
            }
        }
        // The superclass queues every intent, cancel included, for onHandleIntent, where
        // ACTION_CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e!=null) {
                e.putString(PREF_STATUS, newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this for
     * receivers to see the failure reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notifIntent = new Intent();
        notifIntent.setAction(BROADCAST_ERROR);
        notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            notifIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            notifIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notifIntent);
    }


}
