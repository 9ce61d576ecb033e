/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. Load intents read a
 * playlist file, expand intents rebuild the current playlist from string-array resources, and save
 * intents write the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can read progress from
 * other components without binding to the service. Results leave as local broadcasts carrying the
 * filename, playlist id or status name, while the playlist object itself is kept in a static
 * field. Cancel intents are caught in onStartCommand on the main thread, and the worker checks the
 * resulting flags after each long step.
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

public class Audio472457_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.example.falloutboyofflinealbums.Audio472457.PlaylistManager.";

    private static final String PREFS_NAME = "com.example.falloutboyofflinealbums.Audio472457.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast names add "broadcast." to the action prefix, so none of them can equal one of the
     * ACTION_ values above.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = "com.example.falloutboyofflinealbums.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.example.falloutboyofflinealbums.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.falloutboyofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.falloutboyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.falloutboyofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.falloutboyofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.falloutboyofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.falloutboyofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.falloutboyofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance while the process lives. EXPAND and SAVE
     * both read it, so a successful LOAD or a setCurrentPlaylist call must come first or they end
     * in ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status for this instance; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so volatile
     * makes the write visible to the running handler.
     */
    private volatile boolean cancelled;

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above zero. A load intent without this extra would instead default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio472457_PlaylistManager.ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
        i.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio472457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(statusName);
        }

        return retVal;
    }

    public static String getActionPrefix() {
        return Audio472457_PlaylistManager.ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both helpers return true
     * while an expand runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (
            currentStatus == PlaylistStatus.LOADING
            || currentStatus == PlaylistStatus.EXPANDING
        );
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (
            currentStatus == PlaylistStatus.SAVING
            || currentStatus == PlaylistStatus.EXPANDING
        );
    }

    static Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an IOException,
     * and a non-null playlist only when the status has become FRESH. A cancelled load sets no
     * status and leaves LOADING in place; onHandleIntent then reports it as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began. Example:
                // with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now, the age
                // exceeds the limit and the result is STALE. A timestamp later than now gives a
                // negative age, which is also treated as stale.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - this.loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = this.loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent stores it as the
                // static current playlist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before touching any file. A successful save ends in SAVED plus a PLAYLIST_SAVED broadcast;
     * an IOException falls through to the same error path as rejected input.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader in the shared field, so onDestroy sees this saving loader.
        // The SAVING status set just above keeps onDestroy from marking it cancelled.
        this.loader = new Playlist.PlaylistLoader(playlistToSave);

        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bi = new Intent();
                bi.setAction(BROADCAST_PLAYLIST_SAVED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(bi);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, and then the value is written with a synchronous commit. Any
     * broadcast sent after this call therefore finds the new status already readable through
     * getStatus.
     */
    private void setStatus(PlaylistStatus theStatus) {
        this.status = theStatus;

        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("STATUS", theStatus.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();

        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(bi);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcasting method uses this manager, so they all depend on onCreate having run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so stopping the service does not mark
        // a save's loader cancelled. Running or pending loaders and expanders are cancelled.
        if (this.status != PlaylistStatus.SAVING
            && this.loader != null && (this.loader.isRunning() || this.loader.isPending())
        ) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio472457_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the age limit defaults to one day. createLoadIntent always
                // sends 0, which disables the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Also looks at an expander left over from an earlier expand in this instance, so
                // a cancelled expander makes a later load report CANCELLED_LOADING as well.
                if (this.cancelled
                    || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist here means the status is STALE, NOT_FOUND or ERROR_LOADING, and
                // that status goes out in EXTRA_STATUS.
                if (playlist != null) {
                    Intent bi = new Intent();

                    bi.setAction(BROADCAST_PLAYLIST_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
                    bi.putExtra(EXTRA_FILENAME, filename);
                    bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    this.broadcastManager.sendBroadcast(bi);
                } else {
                    Intent bi = new Intent();

                    bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(EXTRA_STATUS, this.status.name());
                    bi.putExtra(EXTRA_FILENAME, filename);

                    this.broadcastManager.sendBroadcast(bi);
                }

                return;
            } else if (Audio472457_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = Audio472457_PlaylistManager.getCurrentPlaylist();
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each resource id defaults to 0 when its extra is absent, and that 0 is passed
                // unchanged to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string blocks the save. A null filename passes this test, and
                // savePlaylist later rejects it, so an EXPANDED broadcast is followed by
                // ERROR_SAVING.
                boolean saveAfterExpanding = (
                    !("".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                );

                Playlist playlist = null;

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and title, and the
                        // author, homepage, description and image are copied onto it before
                        // expanding.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.author = currentPlaylist.author;
                            expander.homepage = currentPlaylist.homepage;
                            expander.description = currentPlaylist.description;
                            expander.image = currentPlaylist.image;

                            playlist = expander.expand(
                                files, titles, descriptions, trackTypes
                            ).build();
                        }
                    }
                }

                // Checked after the expansion finishes, because a cancel can reach the expander
                // from the main thread while expand is still running.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before the static current playlist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent bi = new Intent();

                    bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
                    bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    this.broadcastManager.sendBroadcast(bi);

                    // Saving runs after the expanded broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

                return;
            } else if (Audio472457_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, unless savePlaylist rejects a
                // null playlist or filename first.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = Audio472457_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);

                return;
            } else if (Audio472457_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // nothing to do
                return;
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued. A CANCEL
     * therefore sets the flag and cancels the current loader and expander at once instead of
     * waiting behind queued work, and then asks the service to stop. Every intent, CANCEL
     * included, still goes to the superclass and is queued, and its onHandleIntent branch does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio472457_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
