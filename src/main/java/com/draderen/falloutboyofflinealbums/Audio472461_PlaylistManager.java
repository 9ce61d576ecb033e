/*
 * Runs playlist loading, expanding and saving as queued requests on a background thread, and
 * reports each outcome through local broadcasts and a status value persisted to shared
 * preferences. Callers start it with LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent handles
 * the first three one at a time, while onStartCommand catches CANCEL on the calling thread so it
 * can flag the running loader or expander before the queue reaches that intent. The static
 * currentPlaylist carries data between requests: a successful LOAD or EXPAND stores its result
 * there, and EXPAND and SAVE read it, so they need a prior load or setCurrentPlaylist call. Static
 * helpers such as isLoading read the persisted status without a service instance.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472461_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names; with its trailing dot removed, it also names the
     * preferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.example.falloutboyofflinealbums.Audio472461.PlaylistManager.";
    // intent extras use a prefix without the "Audio472461." part
    private static final String EXTRA_PREFIX = "com.example.falloutboyofflinealbums.PlaylistManager.";
    /**
     * Shared by every instance and thread through the static accessors; written after a successful
     * load or expand, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status; setStatus also persists it so the static queries can read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can reach the job in
     * progress and cancel it.
     */
    private volatile Playlist.PlaylistLoader worker;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an {@link Intent} to load a Playlist from an xml file named
     * <code>fileName</code>.
     *
     * @param context
     * @param fileName The name of the xml file to load.
     * @return the intent
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // Explicit intent naming this service; the null data Uri leaves only the action, the
        // component and the extras.
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD",
                null,
                context,
                Audio472461_PlaylistManager.class
        );

        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        // 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent would
        // default to one day.
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Load the named Playlist from the application's private storage.
     *
     * @param fileName The file containing the Playlist to be loaded.
     * @param maxAge   The age after which a Playlist should be ignored because
     *                 it is out of date. 0 for no maxAge
     * @return the Playlist, or null if one could not be loaded.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist result = null;

        // A new loader is made on each call and replaces the one that onStartCommand or onDestroy
        // would cancel.
        worker = new Playlist.PlaylistLoader();
        if (worker != null) {
            try {
                // Taken before the load starts, so the age below is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                worker.load(Audio472461_PlaylistManager.this, fileName);

                // if cancelled or incomplete, return null
                if (worker.isCancelled()) return null;
                // A cancelled load returns without setting a status; an incomplete one reports
                // ERROR_LOADING in the NOT_LOADED broadcast.
                if (worker.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: with maxAge 86,400,000 (one day) and a playlist stamped 90,000,000 ms
                // before now, age exceeds maxAge and the result is STALE; a timestamp later than
                // now gives a negative age, which is also STALE.
                long age = now - worker.timestamp;

                // if maxAge was specified and the Playlist is too old, return null
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // otherwise, return the Playlist
                result = worker.getPlaylist(Audio472461_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException ex) {
                // A missing file is reported apart from read errors; both leave result null, so
                // the caller sends PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns the last value of {@link PlaylistStatus} saved by PlaylistManager.
     *
     * @param context
     * @return the last value
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet; a stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        // Same file name that setStatus writes to, so the two must stay in step.
        prefs = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE
        );

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", result.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves <code>thePlaylist</code> as an XML file called <code>fileName</code>
     * in the application's local storage.
     *
     * @param thePlaylist
     * @param fileName
     */
    private void savePlaylist(Playlist thePlaylist, String fileName) {
        // A null playlist, a null or empty file name, or an IOException falls through to
        // ERROR_SAVING and an ERROR broadcast; only success returns early.
        if (thePlaylist != null) {
            if ((fileName != null) && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // The loader wraps the playlist in order to write it; keeping it in worker,
                // together with the SAVING status, lets onDestroy skip cancelling a save.
                worker = new Playlist.PlaylistLoader(thePlaylist);
                if (worker == null) {
                    return;
                }
                try {
                    worker.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX
                            + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                            fileName);
                    // Receivers get the file name so they can match the save they asked for.
                    broadcastManager.sendBroadcast(intent);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets this object's status
     *
     * @param newStatus One of the values of the PlaylistStatus enum
     */
    private void setStatus(PlaylistStatus newStatus) {
        // commit writes synchronously on this thread, so receivers that query loadStatus after any
        // broadcast that follows see the new value.
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the current status, so callers set the failure status first; file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the Playlist that was last loaded, expanded or set in
     * PlaylistManager.
     *
     * @return the last Playlist held by PlaylistManager, or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every handler branch may broadcast, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {	// if we're saving, don't cancel!
            // The loader is cancelled only when it is pending or running.
            if ((worker != null) && (worker.isRunning() || worker.isPending())) {
                worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist thePlaylist;

        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoading reports true
                // from this point.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX
                        + "extra.FILENAME");
                final long maxAge = intent.getLongExtra(EXTRA_PREFIX
                        + "extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000L);	// 1 day by default

                // An absent or empty name fails at once, before any loader is made.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                thePlaylist = loadPlaylist(fileName, maxAge);
                // Cancellation comes first: even a playlist that loaded is dropped and reported as
                // CANCELLED_LOADING, and currentPlaylist is left unchanged.
                if (cancelled || ((worker != null) && worker.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }

                else if (thePlaylist != null) {
                    currentPlaylist = thePlaylist;	// we'll use this to pass the result back

                    // Receivers fetch the playlist itself with getCurrentPlaylist; the broadcast
                    // carries only its file name and id.
                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction(ACTION_PREFIX
                            + "broadcast.PLAYLIST_LOADED");
                    serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    serviceIntent
                            .putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
                    serviceIntent.putExtra(EXTRA_PREFIX
                            + "extra.PLAYLIST_ID", currentPlaylist.id);

                    broadcastManager.sendBroadcast(serviceIntent);
                }

                else {
                    Intent serviceIntent = new Intent();
                    serviceIntent
                            .setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    serviceIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                    serviceIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(serviceIntent);
                }
            }

            else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources given by id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist acquiredPlaylist = getCurrentPlaylist();
                String playlistID = null;

                if (acquiredPlaylist != null) {
                    playlistID = acquiredPlaylist.id;
                    boolean doSave;
                    // Each id defaults to 0 when its extra is absent, so senders must supply all
                    // four.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // Saving happens only when SAVE_AFTER_EXPANDING is true and the name is not
                    // empty; a null name still passes this check and reaches savePlaylist, which
                    // then reports ERROR_SAVING.
                    doSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

                    thePlaylist = null;

                    // Checked once before work starts; a CANCEL that arrives during expansion is
                    // caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, acquiredPlaylist.id);
                        return;
                    }

                    else {
                        if (acquiredPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(acquiredPlaylist.id, acquiredPlaylist.title);
                                if (expander != null) {
                                    String[] filesArray = res.getStringArray(filesResId);
                                    String[] titlesArray = res.getStringArray(titlesResId);
                                    String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Metadata is copied from the source playlist, while the four
                                    // arrays are passed unchanged to expand.
                                    expander.description = acquiredPlaylist.description;
                                    expander.image = acquiredPlaylist.image;
                                    expander.author = acquiredPlaylist.author;
                                    expander.genre = acquiredPlaylist.genre;
                                    thePlaylist = expander.expand(
                                            filesArray,
                                            titlesArray,
                                            descriptionsArray,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is never
                    // published.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, acquiredPlaylist.id);
                    }

                    else if (thePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears first; then currentPlaylist is replaced before the
                        // broadcast, so receivers of PLAYLIST_EXPANDED read the expanded version.
                        AudioService.onPlaylistExpanded(thePlaylist);

                        Intent serviceIntent = new Intent();
                        serviceIntent.setAction(ACTION_PREFIX
                                + "broadcast.PLAYLIST_EXPANDED");
                        serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(thePlaylist);

                        serviceIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", thePlaylist.id);
                        broadcastManager.sendBroadcast(serviceIntent);

                        if (doSave) {
                            // The save runs on this same worker thread, so the next queued intent
                            // waits for it; its own status and broadcast follow EXPANDED.
                            savePlaylist(thePlaylist, fileName);
                        }
                    }

                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }

                else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // Reads whatever currentPlaylist holds now: a loaded playlist, an expanded one, or
                // null.
                setStatus(PlaylistStatus.SAVING);
                thePlaylist = Audio472461_PlaylistManager.getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(thePlaylist, fileName);
            }

            else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent is delivered, before it joins the queue, so
        // cancellation reaches a job already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            // cancel the running workers and stop the service
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (worker != null) {
                    // The loader is cancelled through its state field directly, while the expander
                    // is stopped through its cancel method.
                    worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // onDestroy then repeats the cancellation for any job still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent still reaches super, which queues it for onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
