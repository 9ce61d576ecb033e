/*
 * Keeps an in-memory map of cached audio files, keyed by URI and held in an AudioCacheMap, and
 * hands the slow work to other started services that report back by local broadcast.
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write map files, and
 * AudioCacheUpdater records downloads made for a map file that is not the current one. Clients
 * reach the service through start intents handled in onStartCommand, or bind and call methods such
 * as download, deleteCached, switchTo and mergeCache directly. Four inner receivers, registered in
 * onCreate and removed in onDestroy, turn those helpers' broadcasts into status changes on the map
 * and into this service's own broadcasts. A static filename-to-map table is filled before each
 * save and read back after each load. lastChangeTime against lastSaveTime decides whether a save
 * is due, and activeDownloads keeps the service in the foreground while downloads run.
 */
package com.draderen.falloutboyofflinealbums;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as both a started and a bound service on one instance. The inner receiver classes are
 * non-static, so they read and write this instance's fields, including cacheMap and the counters,
 * directly.
 */
@SuppressWarnings("unused")
public class AudioCacheService extends Service implements CacheCallbacks
{
    /**
     * Besides naming the class, TAG is the name of the SharedPreferences file that holds the
     * not-found markers written by markNotFound and read by mergeCache.
     */
    private static final String TAG = AudioCacheService.class.getSimpleName();

    /******************* variables ********************/

    private String currentFilename = "";
    private long lastSaveTime;  // in milliseconds, since epoch
    /**
     * isModified compares these two. lastChangeTime is stamped on every status change and after
     * loads and merges. lastSaveTime only moves when a save completes, taking that save's start
     * time. Example: a save starts at 900, a change at 1000, the save ends at 1100; lastSaveTime
     * becomes 900 < 1000, so the map is still unsaved.
     */
    private long lastChangeTime; // in milliseconds, since epoch
    /**
     * Name of the file a save is running for. startSaver refuses a second save of the same name
     * while this is set, and the saver receiver only accepts results whose filename matches it,
     * clearing it on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * Name of the file a plain load is running for. startLoader refuses to start the same load
     * twice, and the loader receiver clears it when that load ends with LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;
    /**
     * A file waiting to be loaded. When it is non-empty at the moment a save ends, the saver
     * receiver starts a loader for it; startLoader and the LOADED handler clear it once that
     * file's load starts or finishes.
     */
    private String pendingFilename = "";

    /**
     * URIs for which a download is in flight. Created on first add and set back to null whenever
     * it empties, so null and empty mean the same; isPending checks for both. A URI found here
     * makes download return true without starting another download or taking another count.
     */
    private Set<String> pendingDownloads;

    /**
     * When set, receives every status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheCallbacks.CacheCallbacksListener serviceCallback;

    /**
     * Built once by getNotificationBuilder and reused, so the foreground notification and every
     * progress update share the same title, channel and flags; only content text and progress
     * change between builds.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads holding the service in the foreground. download takes one count up
     * front; each end of a pending download gives one back. It is clamped at zero, and reaching
     * zero saves the map if modified and leaves the foreground.
     */
    private int activeDownloads;

    /*************** static variables *****************/

    private static Map<String, AudioCacheMap> caches;

    /******************* objects **********************/

    LocalBroadcastManager broadcastManager;


    /**
     * Receives the outcome of deletes reported by a map: success becomes a DELETED broadcast,
     * failure an ERROR broadcast carrying a message with the path. It is given to the map built
     * here, to maps created in switchCache, and to registered maps adopted in switchCache and in
     * the merge-and-delete load.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
    {
        @Override
        public void onDeleted(String uri, String path, boolean result)
        {
            if ( result )
            {
                broadcastDeleted(uri, path );
            }
            else
            {
                broadcastErrorFor( uri, getString(R.string.unable_to_delete_file, path ) );
            }
        }
    };

    /**
     * Created with the instance, before onCreate, so it has mapListener but no statusListener yet;
     * onCreate attaches that. onCreate only replaces it when it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached as statusListener to whichever map is current. Every status change stamps
     * lastChangeTime, which is what makes isModified true, then goes out as a STATUS_CHANGE
     * broadcast and finally to serviceCallback.
     */
    private CacheCallbacks.CacheCallbacksListener serviceListener = new CacheCallbacks.CacheCallbacksListener()
    {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.falloutboyofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, so a receiver rebuilds it with
            // CacheItem.Status.valueOf.
            intent.putExtra("com.example.falloutboyofflinealbums.extra.STATUS", status.name());
            intent.putExtra("com.example.falloutboyofflinealbums.extra.FILE", uri );
            broadcastManager.sendBroadcast(intent );

            if(serviceCallback != null)
            {
                serviceCallback.onStatusChanged(uri, status );
            }
        }
    };

    /******************** Static Methods *******************/

    public static void setCache( String filename, AudioCacheMap cache )
    {
        if ( filename != null && filename.length() > 0 )
        {
            if ( caches == null )
            {
                caches = new ConcurrentHashMap<>();
            }

            if ( caches != null )
            {
                if ( cache != null )
                {
                    caches.put( filename, cache );
                }
                else
                {
                    caches.remove( filename );
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any setCache has created the table, or
     * when no map is registered under that name.
     */
    public static AudioCacheMap getCache( String filename )
    {
        if ( filename != null && filename.length() > 0 && caches != null )
        {
            return caches.get( filename );
        }

        return null;
    }


    /*****************************************************/

    public AudioCacheService()
    {
        super();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Saves the current map under currentFilename only when it changed after the start of the last
     * completed save. startSaver still drops the request if currentFilename is empty or a save for
     * it is already running. Called from onDestroy and each time activeDownloads falls to zero.
     */
    private void saveIfModified()
    {
        if ( isModified() )
        {
            startSaver( currentFilename, cacheMap );
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sets up the broadcast manager, the network checker, the notification channel, the current
     * map's status listener and the four receivers. The receivers must be registered here, before
     * any helper service can report, or those results would be lost.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; below that, NotificationCompat ignores the
        // "audio_cache" channel id used by getNotificationBuilder. Low importance with no lights,
        // vibration or badge keeps the frequent progress updates quiet, and secret visibility
        // hides them on the lock screen.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET );
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Listeners are attached to this map next, so it must be a real instance and not the
        // shared EMPTY map.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
        {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // From here on, status changes on the current map stamp lastChangeTime and are broadcast.
        cacheMap.statusListener = serviceListener;

        if ( downloaderReceiver == null )
        {
            // One receiver handles all five FileDownloader outcomes and tells them apart by action
            // inside onReceive.
            IntentFilter filter = new IntentFilter("com.example.falloutboyofflinealbums.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.falloutboyofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.falloutboyofflinealbums.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.falloutboyofflinealbums.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.falloutboyofflinealbums.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null )
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if ( saverReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.example.falloutboyofflinealbums.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.falloutboyofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.falloutboyofflinealbums.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null )
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Empty means no save is running. startSaver only accepts non-empty names, so no
                // request can match this value and be refused.
                savingFilename = "";
            }
        }

        if ( loaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.example.falloutboyofflinealbums.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.falloutboyofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.falloutboyofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.falloutboyofflinealbums.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null )
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Empty means no load is running, so the first startLoader for any non-empty name
                // goes ahead.
                loadingFilename = "";
            }
        }

        if ( updaterReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.example.falloutboyofflinealbums.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.falloutboyofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.falloutboyofflinealbums.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null )
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregister receivers...
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Receivers are unregistered first, and the save runs while cacheMap is still set, since
        // startSaver reads it. Listeners are detached afterwards, from it and from the registered
        // maps, so that they no longer call back into this service.
        saveIfModified();

        if ( cacheMap != null )
        {
            cacheMap.statusListener = null;
        }

        if ( cacheMap != null )
        {
            cacheMap.mapListener = null;
        }

        // Registered maps stay in the static table after this, so a later service instance can
        // find them again through getCache; switchCache and the merge-and-delete load attach that
        // instance's own listeners when they adopt them.
        if ( caches != null )
        {
            for ( AudioCacheMap cache : caches.values() )
            {
                cache.statusListener = null;
                cache.mapListener = null;
            }
        }

        // With cacheMap null, the public accessors below fall back to their defaults: false, an
        // empty path or CacheItem.empty().
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.example.falloutboyofflinealbums.AudioCache.action.START"))
        {
        }
        else if ( action.equals("com.example.falloutboyofflinealbums.AudioCache.action.SAVE_CACHE")  )
        {
            String filename = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename when one is set. If
            // both are empty, the empty name reaches startSaver, which ignores it.
            if ( ( filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0 )
            {
                filename = currentFilename;
            }

            // ONLY_IF_CHANGED defaults to false, which saves unconditionally. With it true, the
            // save only runs when isModified holds; for example lastChangeTime 5000 and
            // lastSaveTime 5000 skip the save.
            if ( !intent.getBooleanExtra("com.example.falloutboyofflinealbums.extra.ONLY_IF_CHANGED", false ) || isModified() )
            {
                saveCache(filename );
            }
        }
        else if ( action.equals("com.example.falloutboyofflinealbums.AudioCache.action.LOAD_CACHE") )
        {
            String filename = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FILENAME");
            if ( ( filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0 )
            {
                filename = currentFilename;
            }
            // startLoader ignores a null or empty name and a load of a file already being loaded.
            startLoader(filename);
        }
        else if ( action.equals("com.example.falloutboyofflinealbums.AudioCache.action.SET_ITEM") )
        {
        }
        else if ( action.equals("com.example.falloutboyofflinealbums.AudioCache.action.DOWNLOAD") )
        {
            String uri = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.falloutboyofflinealbums.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra("com.example.falloutboyofflinealbums.extra.AUTOPLAY", false );
            // The pending intent is carried along with the download and fired by the downloader
            // receiver once the file arrives with AUTOPLAY set.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.falloutboyofflinealbums.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, pendingIntent);
        }
        else if ( action.equals("com.example.falloutboyofflinealbums.AudioCache.action.DELETE") )
        {
            deleteCached(intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Each bind returns a new LocalBinder built around this instance, through which bound clients
     * call the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>( this );
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Records in the TAG preferences file that the map file named key should not be merged again;
     * mergeCache checks this "notfound_" flag before starting a merge. apply writes to disk in the
     * background. A null or empty key writes nothing.
     */
    private static void markNotFound(Context context, String key )
    {
        if ( key != null && key.length() > 0 )
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + key, true );
                    editor.apply();
                }
            }
        }
    }

    /*****************************************************/

    private void startSaver( String filename, AudioCacheMap cache )
    {
        // A request for a file already being saved is dropped, not queued. Saving a different file
        // replaces savingFilename, so the receiver then ignores the first save's result. Example:
        // a save of A runs, a save of B starts; A's SAVED no longer matches and lastSaveTime is
        // not updated for it.
        if ( filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename) )
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            setCache(filename, cache );
            intent.putExtra("com.example.falloutboyofflinealbums.extra.FILENAME", filename );
            intent.putExtra("com.example.falloutboyofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename the current map file; an empty name does nothing and a null name throws on
     * length. Asking for the current name returns at once. When a file was already current, its
     * map is registered and saved under the old name first. When none was, merge is set so the
     * entries gathered before any file was chosen carry over into the new map.
     */
    public final void switchTo( String filename )
    {
        boolean merge = false;

        if ( filename.length() > 0 )
        {
            if ( cacheMap != null )
            {
                if ( filename.equals(currentFilename) )
                {
                    return;
                }

                if ( currentFilename != null && currentFilename.length() > 0 )
                {
                    setCache(currentFilename, cacheMap );
                    saveCache( currentFilename );
                }
                else
                {
                    merge = true;
                }
            }

            switchCache(filename, merge );
        }
    }

    /**
     * If no map is registered for filename, a fresh map (holding the previous entries when
     * merging) is made current, registered, and a load of the file is started. The loader's LOADED
     * broadcast calls this again with merge true; by then getCache returns whatever map is
     * registered for the name, and the current entries are merged into it when it is a different
     * map.
     */
    private void switchCache( String filename, boolean merge )
    {
        AudioCacheMap cache = getCache(filename );
        if ( cache == null )
        {
            // Create a new empty one, which takes the old map's entries when merging...
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if ( merge && previous != null )
            {
                cacheMap.merge( previous );
            }
            cacheMap.statusListener = serviceListener;
            setCache(filename, cacheMap );
            startLoader(filename);
        }
        else
        {
            // An adopted map gets this instance's listeners, so its deletes and status changes
            // report here rather than to a destroyed or earlier instance.
            cache.mapListener = mapListener;
            cache.statusListener = serviceListener;
            if ( merge )
            {
                // The identity check keeps a map from being merged into itself when the registered
                // map is already current.
                if ( cacheMap != null && cache != cacheMap )
                {
                    cache.merge( cacheMap );
                }
            }

            cacheMap = cache;
        }

        // Set last, after cacheMap has been replaced. switchTo's early return for the same name
        // and every receiver's isCurrentFilename test compare against this field.
        currentFilename = filename;
    }

    /**
     * False when the URI is null or no download has been added since the set was last emptied.
     */
    final boolean isPending( String uri )
    {
        return ( pendingDownloads != null && uri != null && pendingDownloads.contains(uri ) );
    }

    /**
     * Both times start at zero, so a new instance reports unmodified until its first status
     * change, load or merge.
     */
    private boolean isModified()
    {
        return ( lastChangeTime > lastSaveTime );
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled, by sending CANCEL to FileDownloader along
     * with the current map file name. pendingDownloads and activeDownloads are left alone here;
     * the CANCELLED broadcast that comes back updates the status and gives the count back.
     */
    public final void cancelDownload( String uri )
    {
        if ( cacheMap != null && uri != null && uri.length() > 0 )
        {
            CacheItem.Status status = cacheMap.getStatus(uri );
            if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING )
            {
                final Intent cancelIntent = new Intent("com.example.falloutboyofflinealbums.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.falloutboyofflinealbums.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.example.falloutboyofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.falloutboyofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Built lazily on the channel created in onCreate. Ongoing keeps the notification from being
     * swiped away while downloads run, and alerting only once keeps each progress update from
     * sounding again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if ( notificationBuilder == null )
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is null, empty or already loading.
     * Setting loadingFilename first makes a repeat request for the same file a no-op until the
     * loader reports back.
     */
    final void startLoader( String filename )
    {
        if ( filename != null && filename.length() > 0 && ! filename.equals(loadingFilename) )
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.falloutboyofflinealbums.extra.FILENAME", filename);
            loadingFilename = filename;
            startService( intent );
            if ( filename.equals(pendingFilename) )
            {
                pendingFilename = "";
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename; switchTo
     * relies on this to save the old file's map just before switching.
     */
    private void saveCache(String filename )
    {
        startSaver( filename, cacheMap );
    }

    /**
     * Returns true when the URI is already pending, already cached with its file still on disk, or
     * a FileDownloader run was started. Returns false when there is no map, the URI is null or
     * empty, or there is no network. overwrite skips the already-cached check and downloads again.
     */
    public final boolean download( String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent )
    {
        if ( isPending(uri ) )
        {
            return true;
        }

        // The notification is built and the service is promoted to foreground before any checks.
        // activeDownloads is counted now and released by the receivers when a pending download
        // ends, or below when no download is started.
        final Notification foregroundNotification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The shared notification id lets the progress updates in the downloader receiver replace
        // this notification in place.
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, foregroundNotification);

        if ( cacheMap != null )
        {
            if ( uri != null && uri.length() > 0 )
            {
                // A cached entry whose file no longer exists on disk falls through to a fresh
                // download, provided the network is up.
                if (!overwrite && cacheMap.isCached(uri))
                {
                    String path = cacheMap.getPath(uri);
                    if ( new File( path ).exists() )
                    {
                        // No download result will ever arrive for this case, so the status is set
                        // and ALREADY_IN_CACHE is broadcast here, and the count taken above is
                        // given back at once.
                        cacheMap.setStatus(uri, CacheItem.Status.READY );
                        Intent intent = new Intent();
                        intent.setAction("com.example.falloutboyofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.falloutboyofflinealbums.extra.FROM_URI", uri);
                        intent.putExtra("com.example.falloutboyofflinealbums.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        releaseDownload();
                        return true;
                    }
                }

                if (NetworkChecker.isConnected())
                {
                    // QUEUED is set before the downloader starts, so cancelDownload can already
                    // act on this URI.
                    cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                    File destDir = new File(cacheMap.getDirectory());
                    destDir.mkdirs();

                    // The map assigns the URI its file name before getPath is read for TO_PATH, so
                    // the path handed to the downloader is the one the map records.
                    String filename = cacheMap.createFilename(uri);
                    cacheMap.setFilename(uri, filename);

                    final Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                    fileDownloaderIntent.putExtra("com.example.falloutboyofflinealbums.extra.FROM_URI", uri);
                    fileDownloaderIntent.putExtra("com.example.falloutboyofflinealbums.extra.TO_PATH", cacheMap.getPath(uri));
                    fileDownloaderIntent.putExtra("com.example.falloutboyofflinealbums.extra.ACCEPT_HEADER", "audio/*");
                    fileDownloaderIntent.putExtra("com.example.falloutboyofflinealbums.extra.AUTOPLAY", autoplay);
                    fileDownloaderIntent.putExtra("com.example.falloutboyofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    fileDownloaderIntent.putExtra("com.example.falloutboyofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                    if ( pendingIntent != null )
                    {
                        fileDownloaderIntent.putExtra("com.example.falloutboyofflinealbums.extra.AUTOPLAY_INTENT", pendingIntent);
                    }

                    fileDownloaderIntent.putExtra("com.example.falloutboyofflinealbums.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");

                    fileDownloaderIntent.putStringArrayListExtra("com.example.falloutboyofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    this.startService(fileDownloaderIntent);
                    // Marked pending after the downloader is started. From now on a repeat call
                    // for this URI returns true at the top without taking another count, and the
                    // end-of-download handlers give this call's count back.
                    this.addPending(uri);

                    return true;
                }
            }
        }

        // Reached when there is no map, the URI is null or empty, or there is no network; the
        // count taken up front is given back.
        releaseDownload();
        return false;
    }

    /**
     * Gives back one count and leaves the foreground once none remain. Example: with one download
     * running the count is 1; a cache hit raises it to 2 and lowers it back to 1, so the
     * foreground stays. The clamp keeps stray releases from driving it below zero.
     */
    private void releaseDownload()
    {
        --activeDownloads;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    public final boolean queueDownload( String uri )
    {
        return download( uri, false, false, null );
    }

    /**
     * Returns true for any URI the map marks cached, even when the file delete is still running in
     * the background and may fail later; the outcome then comes as a DELETED or ERROR broadcast. A
     * file already absent from disk only has its flags cleared, with no broadcast. An empty path
     * returns true with nothing changed.
     */
    public final boolean deleteCached( final String uri )
    {
        if ( cacheMap != null && uri != null && uri.length() > 0 )
        {
            if ( cacheMap.isCached(uri) )
            {
                final String path = cacheMap.getPath(uri);

                if ( path != null && path.length() > 0 )
                {
                    if (new File( path ).exists() )
                    {

                        // The callback runs after deleteCached has returned, once the background
                        // delete has finished.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    // Clearing the flag and going back to READY makes isCached
                                    // false, so a later download fetches the file again.
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted( uri, path );
                                } else {
                                    broadcastErrorFor( uri, getString(R.string.unable_to_delete_file, path ) );
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else
                    {
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Thin setter on the current map; ignored when there is no map. The status change reaches
     * serviceListener and so counts as a modification.
     */
    public final void setItemStatus( String uri, CacheItem.Status status )
    {
        if ( cacheMap != null )
        {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemFlag( String uri, boolean flag )
    {
        if ( cacheMap != null )
        {
            cacheMap.setCached(uri, flag );
        }
    }

    public final void updateProgress( String uri, int progress )
    {
        if ( cacheMap != null )
        {
            cacheMap.setProgress(uri, progress );
        }
    }

    final void broadcastLoaded( String filename )
    {
        Intent intent = new Intent();
        intent.setAction("com.example.falloutboyofflinealbums.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.falloutboyofflinealbums.extra.FILENAME", filename );
        broadcastManager.sendBroadcast(intent );
    }

    final void broadcastCancelled( String filename )
    {
        Intent intent = new Intent();
        intent.setAction("com.example.falloutboyofflinealbums.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.falloutboyofflinealbums.extra.FILENAME", filename );
        broadcastManager.sendBroadcast(intent );
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE. Used for loader and saver
     * failures and for downloader errors that came without a message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.falloutboyofflinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.falloutboyofflinealbums.extra.FILE", "");
        broadcastManager.sendBroadcast(intent );
    }

    /**
     * Unlike broadcastError, carries both the URI in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorFor( String uri, String message )
    {
        Intent intent = new Intent();
        intent.setAction("com.example.falloutboyofflinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.falloutboyofflinealbums.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.falloutboyofflinealbums.extra.FILE", uri );
        broadcastManager.sendBroadcast(intent );
    }

    /**
     * Sent both for downloads into the current map and, by the updater receiver, for downloads
     * recorded into another map file.
     */
    final void broadcastDownloaded( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction("com.example.falloutboyofflinealbums.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.falloutboyofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.falloutboyofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent );
    }

    final void broadcastDeleted( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction("com.example.falloutboyofflinealbums.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.falloutboyofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.falloutboyofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent );
    }

    /**
     * Asks AudioCacheLoader to read filename in merge-and-delete mode; when it reports LOADED, the
     * loader receiver merges the current entries into that map, makes it current under
     * currentFilename, deletes the file and marks it not found. Files already marked, and the
     * current file, are skipped. filename must not be null.
     */
    public final void mergeCache( String filename )
    {
        if ( filename.length() > 0 )
        {
            boolean notFound = false;
            SharedPreferences sharedPrefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (sharedPrefs != null )
            {
                notFound = sharedPrefs.getBoolean("notfound_" + filename, false );
            }

            if ( !notFound )
            {
                if ( !filename.equals(currentFilename) )
                {
                    // Unlike startLoader, this does not set loadingFilename, so it does not block,
                    // and is not blocked by, a plain load of another file.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.example.falloutboyofflinealbums.extra.FILENAME", filename);
                    intent.putExtra("com.example.falloutboyofflinealbums.extra.MERGE_AND_DELETE", true );
                    startService(intent);
                }
            }
        }
    }

    /**
     * True when the map has any entry for the URI, whether or not the file has been downloaded;
     * isCached tests the downloaded flag.
     */
    public final boolean isAvailable( String uri )
    {
        if ( cacheMap != null )
        {
            return cacheMap.contains(uri );
        }

        return false;
    }

    public final boolean isCached( String uri )
    {
        if ( cacheMap != null )
        {
            return cacheMap.isCached(uri );
        }

        return false;
    }

    /**
     * Returns an empty string, not null, when there is no current map.
     */
    public final String getCachePath( String uri )
    {
        if ( cacheMap != null )
        {
            return cacheMap.getPath(uri);
        }

        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getItem(String item)
    {
        if ( cacheMap != null )
        {
            return cacheMap.getItem(item);
        }

        return CacheItem.empty();
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.falloutboyofflinealbums.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.falloutboyofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.falloutboyofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ArraySet keeps each URI once, so adding one that is already pending changes nothing.
     */
    private void addPending(String uri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add( uri );
    }

    /**
     * Turns FileDownloader broadcasts into map updates. Each broadcast carries the map file name
     * the download was started with; it is applied to cacheMap when that file is current or when
     * the current map already has the URI. The action checks are separate ifs, but an action
     * matches at most one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is absent, so such results only apply if the current map
            // already contains the URI.
            boolean isCurrentFilename = ( filename != null && filename.equals(currentFilename) );

            if ("com.example.falloutboyofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 )
                {
                    if ( isCurrentFilename || cacheMap.contains(fromUri) )
                    {
                        String toPath = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Also adds URIs not started by download in this instance, for example
                        // after the service was recreated. Their end handlers then take away a
                        // count that was never taken; the clamp stops it at zero, which saves and
                        // leaves the foreground.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.example.falloutboyofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFilename || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.TO_PATH");
                        // The status change stamps lastChangeTime, so the new cached flag is saved
                        // once the last running download ends.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay intent is fired only once the file has arrived; an
                        // already-cancelled pending intent is ignored.
                        if (intent.getBooleanExtra("com.example.falloutboyofflinealbums.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.falloutboyofflinealbums.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cex)
                                {
                                }
                            }
                        }

                        // Results for the current file always count as pending here, so they give
                        // back a count even if the URI was never added to the set.
                        boolean wasPending = (isCurrentFilename || isPending(fromUri));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast after the URI left the pending set, so a listener calling
                        // isPending in response already sees false.
                        broadcastDownloaded(fromUri, toPath);

                        if ( wasPending )
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // Saved before leaving the foreground, so the downloaded flags are
                                // written while the service still runs in the foreground.
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map also contains the URI and was updated above,
                    // so both maps record the download.
                    if ( !isCurrentFilename )
                    {
                        // The download belongs to another cache file: let the updater record it there.
                        String toPath = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.TO_PATH");
                        if ( filename != null && filename.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0
                        )
                        {
                            final Intent updaterIntent = new Intent("com.example.falloutboyofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if ( intent != null )
                            {
                                // All received extras are copied first and the updater's own keys
                                // set after. The updater receiver's SAVED handler reads AUTOPLAY
                                // and AUTOPLAY_INTENT from the updater's broadcast.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.falloutboyofflinealbums.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.falloutboyofflinealbums.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.falloutboyofflinealbums.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.example.falloutboyofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFilename || cacheMap.contains(fromUri))
                    {
                        // Byte counts arrive as longs and are cast to int for setProgress.
                        long progress = intent.getLongExtra("com.example.falloutboyofflinealbums.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.example.falloutboyofflinealbums.extra.TOTAL_BYTES", 0);

                        String contentText = "";
                        String toPath = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.TO_PATH");
                        if (toPath != null)
                        {
                            // Keeps only the file name for the notification text, trying '/' and
                            // then '\'. For "dir/track.mp3" the index is 3 and the text becomes
                            // "track.mp3"; a path with neither separator is shown whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0)
                            {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0)
                            {
                                toPath = toPath.substring(index + 1);
                            }
                            contentText = toPath;
                        }

                        final Notification notification = getNotificationBuilder()
                                    .setContentText(contentText)
                                    .setProgress((int) max, (int) progress, false)
                                    .build();

                        // Reuses the foreground notification id, so progress replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.example.falloutboyofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFilename || cacheMap.contains(fromUri ) )
                    {
                        // Only the status changes; the cached flag is left as it was.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean wasPending = (isCurrentFilename || isPending(fromUri));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        if ( wasPending )
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.example.falloutboyofflinealbums.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFilename || cacheMap.contains(fromUri ) )
                    {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // The error message travels in the ERROR_MESSAGE extra and the URI in FILE.
                        // Without a message, broadcastError sends an empty FILE extra.
                        String errorMessage = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.ERROR_MESSAGE");
                        if ( errorMessage != null && errorMessage.length() > 0 )
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.falloutboyofflinealbums.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.falloutboyofflinealbums.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.falloutboyofflinealbums.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        boolean wasPending = (isCurrentFilename || isPending(fromUri));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        if ( wasPending )
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Merge-and-delete loads, started by mergeCache, fold
     * another map file into the current map; plain loads, started by startLoader, only count when
     * they are for the current file or the file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.falloutboyofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FILENAME");
                if ( filename != null && filename.length() > 0 )
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.falloutboyofflinealbums.extra.MERGE_AND_DELETE", false);
                    if ( mergeAndDelete )
                    {
                        // The current file is never folded into itself.
                        if ( filename != null && filename.length() > 0 && !filename.equals(currentFilename) )
                        {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null)
                            {
                                cache.mapListener = mapListener;
                                cache.statusListener = serviceListener;
                                if ( cache != cacheMap && cacheMap != null )
                                {
                                    // The loaded map takes in the current entries and then becomes
                                    // the current map, registered under currentFilename, so the
                                    // other file's entries end up stored under the current name.
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                setCache(currentFilename, cacheMap );

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored because the merged
                                // entries already live in the current map.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Marked so later mergeCache calls for this name do nothing, and
                                // the name is removed from the static table because its entries
                                // now belong to the current map.
                                markNotFound( AudioCacheService.this, filename );

                                if (caches != null)
                                {
                                    caches.remove(filename);
                                }

                                // Stamped so the merged map counts as unsaved and is written at
                                // the next saveIfModified or SAVE_CACHE.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        // A plain load only takes effect when its file is still current; a load
                        // for a file the service has since switched away from is ignored.
                        if ( filename.equals(currentFilename) )
                        {
                            // With merge true, switchCache finds the map registered for the loaded
                            // file and merges the current in-memory entries into it before making
                            // it current.
                            switchCache(filename, true);

                            if (filename.equals(pendingFilename))
                            {
                                pendingFilename = "";
                            }

                            // Stamped so the merged result counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }

            else if ("com.example.falloutboyofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only a cancel for the file being loaded is reported, which also frees
                // startLoader for that name.
                String filename = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FILENAME");
                if ( filename != null && filename.equals(loadingFilename) )
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            else if ("com.example.falloutboyofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FILENAME");
                // A merge-and-delete request for an absent file is only marked not found, so
                // mergeCache stops asking; a plain load reports an error if it is the file being
                // loaded.
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.falloutboyofflinealbums.extra.MERGE_AND_DELETE", false);
                if ( mergeAndDelete )
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            else if ("com.example.falloutboyofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without a broadcast; only the
                // plain load being tracked reports an error.
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.falloutboyofflinealbums.extra.MERGE_AND_DELETE", false);

                if ( !mergeAndDelete )
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file being saved; results for any other name are
     * ignored. Each of the three outcomes clears savingFilename and then starts a load of
     * pendingFilename if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.falloutboyofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FILENAME");
                if ( filename != null
                    && filename.equals(savingFilename)
                )
                {
                    // This is the only place lastSaveTime moves, which makes isModified false
                    // until the next change. It takes the time the save started, so changes made
                    // while it ran still count as unsaved.
                    lastSaveTime = intent.getLongExtra("com.example.falloutboyofflinealbums.extra.TIMESTAMP", lastSaveTime);

                    Intent myintent = new Intent();
                    myintent.setAction("com.example.falloutboyofflinealbums.AudioCache.broadcast.SAVED");
                    myintent.addCategory(Intent.CATEGORY_DEFAULT);
                    myintent.putExtra("com.example.falloutboyofflinealbums.extra.FILENAME", filename );
                    broadcastManager.sendBroadcast(myintent );

                    savingFilename = "";

                    // A load that waited for the save starts only now. pendingFilename is cleared
                    // afterwards, although startLoader may already have cleared it.
                    if ( pendingFilename != null && pendingFilename.length() > 0 )
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            else if ("com.example.falloutboyofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FILENAME");
                if ( filename != null
                    && filename.equals(savingFilename)
                )
                {
                    // A cancelled save leaves lastSaveTime unchanged, so isModified stays true and
                    // a later saveIfModified tries again.
                    broadcastCancelled(filename );

                    savingFilename = "";

                    if ( pendingFilename != null && pendingFilename.length() > 0 )
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            else if ("com.example.falloutboyofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.FILENAME");
                if ( filename != null
                    && filename.equals(savingFilename) )
                {
                    // A failed save likewise leaves lastSaveTime unchanged, so the map still
                    // counts as unsaved.
                    broadcastError();

                    savingFilename = "";

                    if ( pendingFilename != null && pendingFilename.length() > 0 )
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a map file other than the
     * current one. Unlike the downloader receiver, a count is only given back when the key is
     * still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.falloutboyofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.KEY");
                if ( key != null && key.length() > 0 )
                {
                    String path = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.PATH");

                    if (intent.getBooleanExtra("com.example.falloutboyofflinealbums.extra.AUTOPLAY", false ) )
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.falloutboyofflinealbums.extra.AUTOPLAY_INTENT");
                        if ( autoplayIntent != null )
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cex)
                            {
                            }
                        }
                    }

                    // Read before the key leaves the set, since the removal below would make
                    // isPending false.
                    boolean wasPending = isPending( key );

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // Clients get the same DOWNLOADED broadcast whether the download was recorded
                    // in the current map or in another file.
                    broadcastDownloaded( key, path );

                    if ( wasPending )
                    {
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.example.falloutboyofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.KEY");
                if ( key != null && key.length() > 0 )
                {
                    // A cancel or error for a key that is no longer pending changes nothing and
                    // sends no broadcast.
                    boolean wasPending = ( isPending( key ) );

                    if ( wasPending )
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.example.falloutboyofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.falloutboyofflinealbums.extra.KEY");
                if ( key != null && key.length() > 0 )
                {
                    boolean wasPending = ( isPending( key ) );

                    if ( wasPending )
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /* Receivers... */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The receiver fields are null until onCreate registers them and are set back to null after
     * onDestroy unregisters them, so the null checks in both keep each receiver registered at most
     * once and unregistered only if it was registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

}
