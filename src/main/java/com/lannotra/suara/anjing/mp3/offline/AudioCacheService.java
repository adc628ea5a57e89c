/*
 * Runs an Android service that maps remote audio URIs to downloaded local files and drives
 * separate worker services that download, save, load and update those maps. Requests arrive as
 * ACTION_* start commands or as direct calls through the binder. Save, load and download requests
 * start a worker with an Intent, and the worker answers with a local broadcast. One of four inner
 * receivers, registered in onCreate and unregistered in onDestroy, turns that answer into state
 * changes and outgoing BROADCAST_* intents for clients. Shared state is currentMap and
 * currentFile, the savingFile/loadingFile/queuedFile guards, pendingDownloads with activeDownloads
 * (which holds the foreground), and lastChangeTime/lastSaveTime, which decide when a save is due.
 */
package com.lannotra.suara.anjing.mp3.offline;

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
 * Bound clients call the final methods below through the binder from onBind, and started clients
 * send ACTION_* intents; both paths act on the same currentMap. onStartCommand and the receivers
 * registered with LocalBroadcastManager run on the main thread.
 */
public class AudioCacheService extends Service  implements StatusProvider {

    /**
     * Name of the SharedPreferences file in which markNotFound stores its notfound_<name> flags.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Action to start AudioCacheService and make it ready to use
     */
    private static final String ACTION_START = "com.lannotra.suara.anjing.mp3.offline.AudioCache.action.START";

    /**
     * Action to save the current cache to file
     */
    private static final String ACTION_SAVE_CACHE = "com.lannotra.suara.anjing.mp3.offline.AudioCache.action.SAVE_CACHE";

    /**
     * Action to load a cache from file with the given name if available
     */
    private static final String ACTION_LOAD_CACHE = "com.lannotra.suara.anjing.mp3.offline.AudioCache.action.LOAD_CACHE";

    /**
     * Action to set the status of a cache item
     */
    private static final String ACTION_SET_ITEM = "com.lannotra.suara.anjing.mp3.offline.AudioCache.action.SET_ITEM";

    /**
     * Action to download an audio file
     */
    private static final String ACTION_DOWNLOAD = "com.lannotra.suara.anjing.mp3.offline.AudioCache.action.DOWNLOAD";

    /**
     * Action to delete a downloaded audio file
     */
    private static final String ACTION_DELETE = "com.lannotra.suara.anjing.mp3.offline.AudioCache.action.DELETE";


    /**
     * Broadcasted when a download completes successfully
     */
    public static final String BROADCAST_DOWNLOADED = "com.lannotra.suara.anjing.mp3.offline.AudioCache.broadcast.DOWNLOADED";

    /**
     * Broadcasted when a requested download is already present in the cache.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.lannotra.suara.anjing.mp3.offline.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Broadcasted when a cache load operation completes successfully
     */
    public static final String BROADCAST_LOADED = "com.lannotra.suara.anjing.mp3.offline.AudioCache.broadcast.LOADED";

    /**
     * Broadcasted when a cache save operation completes successfully
     */
    public static final String BROADCAST_SAVED = "com.lannotra.suara.anjing.mp3.offline.AudioCache.broadcast.SAVED";

    /**
     * Broadcasted when a save or load operation is cancelled
     */
    public static final String BROADCAST_CANCELLED = "com.lannotra.suara.anjing.mp3.offline.AudioCache.broadcast.CANCELLED";

    /**
     * Broadcasted when a downloaded file is deleted successfully
     */
    public static final String BROADCAST_DELETED = "com.lannotra.suara.anjing.mp3.offline.AudioCache.broadcast.DELETED";

    /**
     * Broadcasted when a download starts
     */
    public static final String BROADCAST_DOWNLOADING = "com.lannotra.suara.anjing.mp3.offline.AudioCache.broadcast.DOWNLOADING";

    /**
     * Broadcasted when a cache item's status changes
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.lannotra.suara.anjing.mp3.offline.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Broadcasted when an error occurs
     */
    public static final String BROADCAST_ERROR = "com.lannotra.suara.anjing.mp3.offline.AudioCache.broadcast.ERROR";


    /**
     * Actions the FileDownloader worker broadcasts back; onCreate registers downloaderReceiver for
     * these five, and the receiver reads EXTRA_AUDIO_CACHE_FILENAME from each to tell which cache
     * the download belongs to.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.lannotra.suara.anjing.mp3.offline.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.lannotra.suara.anjing.mp3.offline.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.lannotra.suara.anjing.mp3.offline.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.lannotra.suara.anjing.mp3.offline.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.lannotra.suara.anjing.mp3.offline.FileDownloader.broadcast.ERROR";

    /**
     * Answers from the AudioCacheSaver worker started by startSaver; each names its file in
     * EXTRA_FILENAME, and only an answer whose name equals savingFile is acted on.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.lannotra.suara.anjing.mp3.offline.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.lannotra.suara.anjing.mp3.offline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.lannotra.suara.anjing.mp3.offline.AudioCacheSaver.broadcast.ERROR";

    /**
     * Answers from the AudioCacheLoader worker; for FILE_NOT_FOUND and ERROR the receiver's
     * handling depends on whether EXTRA_MERGE_AND_DELETE is set.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.lannotra.suara.anjing.mp3.offline.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.lannotra.suara.anjing.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.lannotra.suara.anjing.mp3.offline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.lannotra.suara.anjing.mp3.offline.AudioCacheLoader.broadcast.ERROR";

    /**
     * Answers from AudioCacheUpdater, which the download receiver starts with
     * UPDATER_ACTION_SET_DOWNLOADED when a finished download was started for a cache other than
     * currentFile.
     */
    private static final String UPDATER_BROADCAST_SAVED = "com.lannotra.suara.anjing.mp3.offline.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.lannotra.suara.anjing.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.lannotra.suara.anjing.mp3.offline.AudioCacheUpdater.broadcast.ERROR";
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.lannotra.suara.anjing.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED";


    /**
     * A String containing the URI of the audio file to be downloaded
     */
    private static final String EXTRA_FROM_URI = "com.lannotra.suara.anjing.mp3.offline.extra.FROM_URI";

    /**
     * A boolean flag to enable overwriting an existing audio file
     */
    private static final String EXTRA_OVERWRITE = "com.lannotra.suara.anjing.mp3.offline.extra.OVERWRITE";

    /**
     * A boolean flag to enable playing the downloaded audio file automatically
     */
    private static final String EXTRA_AUTOPLAY = "com.lannotra.suara.anjing.mp3.offline.extra.AUTOPLAY";

    /**
     * A PendingIntent to be used if autoplay=true
     */
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lannotra.suara.anjing.mp3.offline.extra.AUTOPLAY_INTENT";


    /**
     * The name of the cache to be saved or loaded.
     */
    private static final String EXTRA_FILENAME = "com.lannotra.suara.anjing.mp3.offline.extra.FILENAME";

    /**
     * Optional flag to be used with ACTION_SAVE_CACHE to save the cache only if it has changed.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.lannotra.suara.anjing.mp3.offline.extra.ONLY_IF_CHANGED";

    /**
     * The local path of a downloaded file, passed to and from AudioCacheUpdater.
     */
    private static final String EXTRA_PATH = "com.lannotra.suara.anjing.mp3.offline.extra.PATH";

    /**
     * Extras exchanged with the workers. EXTRA_KEY and EXTRA_PATH give the URI and local path to
     * AudioCacheUpdater. EXTRA_TIMESTAMP holds the time a save or download was started.
     */
    private static final String EXTRA_KEY = "com.lannotra.suara.anjing.mp3.offline.extra.KEY";
    private static final String EXTRA_ACCEPT_HEADER = "com.lannotra.suara.anjing.mp3.offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lannotra.suara.anjing.mp3.offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.lannotra.suara.anjing.mp3.offline.extra.TIMESTAMP";
    /**
     * Holds the list of MIME types the downloader is handed as unacceptable; startDownload puts
     * only text/html in it.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lannotra.suara.anjing.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Byte counts read from PROGRESS answers; the notification receives them cast to int.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.lannotra.suara.anjing.mp3.offline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.lannotra.suara.anjing.mp3.offline.extra.TOTAL_BYTES";
    /**
     * Set on loader answers for a merge-and-delete load. The loader receiver then folds currentMap
     * into the loaded map and removes the loaded file instead of opening it as the current cache.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.lannotra.suara.anjing.mp3.offline.extra.MERGE_AND_DELETE";


    /**
     * A String naming the file a status change or error refers to
     */
    public static final String EXTRA_FILE = "com.lannotra.suara.anjing.mp3.offline.extra.FILE";

    /**
     * A String containing an error message to be sent back
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.lannotra.suara.anjing.mp3.offline.extra.ERROR_MESSAGE";

    /**
     * A String containing the name of a cache item's new status
     */
    public static final String EXTRA_STATUS = "com.lannotra.suara.anjing.mp3.offline.extra.STATUS";

    /**
     * A String containing the local path where the file was saved
     */
    private static final String EXTRA_TO_PATH = "com.lannotra.suara.anjing.mp3.offline.extra.TO_PATH";

    /**
     * Id for 'progress' downloading notification
     */
    private static final int AUDIO_DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Name of the cache file currentMap belongs to. It is empty until openFile sets it, supplies
     * the default name for save and load commands, and tags each download with the cache that
     * started it.
     */
    String currentFile = "";

    /**
     * Name of the save in flight, or empty. startSaver drops a second save of the same name until
     * the saver answers. onCreate sets it to empty, and onDestroy clears it.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or empty. startLoader drops a repeat request for that name, and
     * the CANCELLED, FILE_NOT_FOUND and ERROR answers are matched against it.
     */
    private String loadingFile;
    /**
     * Name of a load that each saver answer starts and then clears. startLoader also clears it
     * when it starts that same name itself.
     */
    private String queuedFile = "";

    /**
     * Time in milliseconds of the last status change, load or merge; hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save the saver confirmed. Example: a save started at 1000 that is
     * confirmed after a change at 1500 leaves 1500 > 1000, so that change still counts as unsaved.
     */
    private long lastSaveTime;

    /**
     * Downloads started and not yet finished. startDownload raises it, each finishing handler
     * lowers it and clamps it at zero, and at zero the service saves if needed and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * URIs with a download underway. The set is null when empty, and every removal sets it back to
     * null after the last entry, so readers check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Static table from cache file name to map, reachable through registerMap and getMap from
     * anywhere in the process. It is created lazily as a ConcurrentHashMap, which rejects null
     * keys and values.
     */
    private static Map<String, AudioCacheMap> caches;


    /**
     * Turns a map's delete result into BROADCAST_DELETED, or into BROADCAST_ERROR with a message
     * naming the path. openFile and the loader receiver hand it to each map they adopt as its
     * deleteListener.
     */
    private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // The message is R.string.unable_to_delete_file formatted with the local path;
                // EXTRA_FILE carries the URI.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Map the item accessors work on. openFile and merge-and-delete loads replace it, and
     * onDestroy sets it to null, which is why the accessors check for null.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);
    /**
     * Optional extra listener that each status change is forwarded to after the broadcast; while
     * null, only the broadcast goes out.
     */
    private StatusListener clientListener;

    /**
     * Set in onCreate. Every broadcast in and out goes through it, so only components in this
     * app's process send or receive them.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change only the text
     * and the progress values.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is created and registered in onCreate only while null, and is unregistered and
     * set to null again in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set as statusListener on each map openFile or the loader receiver adopts. Each call counts
     * as a change for hasUnsavedChanges and is then sent as BROADCAST_STATUS_CHANGE with the
     * status and the file.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filePath, CacheItem.CacheStatus status) {
            // Stamping the time here is what lets saveIfChanged, and ACTION_SAVE_CACHE with
            // EXTRA_ONLY_IF_CHANGED, write the cache after a status change.
            lastChangeTime = System.currentTimeMillis();
            // broadcast status change
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sends the enum constant's name, so a receiver can turn it back into the status with
            // CacheStatus.valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, filePath);
            broadcastManager.sendBroadcast(intent);

            if (clientListener != null) {
                clientListener.onStatusChanged(filePath, status);
            }
        }
    };

    /**
     * Sets up the broadcast manager, the notification channel, the current map's listener and the
     * four worker receivers. Each step first checks whether its value is already set, so no
     * receiver is registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the receivers are registered and before any listener can broadcast,
        // since all of them use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A new channel has to be created the first time a notification is displayed in O+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id audio_cache must match the id getNotificationBuilder uses. Low
            // importance, with no lights, vibration, badge or lockscreen content, keeps the
            // progress notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already builds a map. This replaces a missing map or the shared
        // EMPTY map, so that the next line never sets a listener on EMPTY.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        // Connects item status changes to change tracking and to the STATUS_CHANGE broadcast.
        currentMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // One filter covers all five downloader actions under CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset when the receiver is registered, so no leftover name makes startSaver drop
                // the first save.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches start commands by action. intent is read without a null check. START_NOT_STICKY,
     * returned below, means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // ACTION_START needs no work here: starting the service has already run onCreate, which
        // registered the receivers.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFile; if that is empty too, saveCache
            // gets a null or empty name and does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED the save is requested whenever a name is known; with
            // it, only while a change is newer than the last confirmed save. In both cases
            // startSaver still drops a second save of a name already saving.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; startLoader ignores an empty name and a name already
            // loading.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // A missing EXTRA_FROM_URI arrives as null, which startDownload rejects by returning
            // false.
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            // A missing EXTRA_FROM_URI arrives as null, which deleteCache rejects by returning
            // false.
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // If the process is killed, the system does not restart the service just to deliver a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Instructs the service to save the current cache to file if it has changed.
     */
    private void saveIfChanged() {
        // Saves under currentFile; while currentFile is empty startSaver does nothing and the
        // change stays unsaved.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile, so the same
     * map can be written to a second file.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Starts AudioCacheSaver for map under filename unless the name is empty, the map is null, or
     * that same name is still saving. A save of a different name replaces savingFile, so any
     * answer from the earlier save is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Only the name goes into the intent, not the map, so the map is registered under
                // that name before the worker starts.
                registerMap(filename, map);
                intent.putExtra(EXTRA_FILENAME, filename);
                // The start time comes back with the saver's answer: changes made after it may be
                // missing from the file.
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // Set before the worker starts, so a repeat request for the same name is dropped
                // by the check above.
                savingFile = filename;
                // On Android O and later, startForegroundService requires the started service to
                // call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Instructs the service to load the cache with the specified filename
     *
     * @param filename The name of the file to load
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // A load of the name already loading is dropped. A different name replaces
            // loadingFile, so the earlier load's answers no longer match and are ignored; the
            // exception is a LOADED answer, which is checked against currentFile instead.
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFile = filename;
                // Started with plain startService, unlike the saver and the updater, which are
                // started as foreground services.
                startService(intent);
                if (filename.equals(queuedFile)) {
                    queuedFile = ""; // it's being handled, so remove it from the queue
                }
            }
        }
    }

    /**
     * Stores the map under filename in the static table, or removes the entry when map is null; a
     * null or empty name changes nothing.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // Created on first use; getMap treats a table that does not exist yet the same as a
            // missing entry.
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before any map has
     * been registered.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                map = caches.get(filename);
            }
        }
        return map;
    }

    /**
     * Makes the map registered under filename current. Without one, a fresh empty map becomes
     * current, is registered at once and a load is started; the LOADED answer for that name calls
     * openFile again with setStatusListeners true. With one, and with setStatusListeners true and
     * a different map current, mergeFrom is called with the old current map first.
     */
    final void openFile(String filename, boolean setStatusListeners) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = cacheStatusListener;
            registerMap(filename, currentMap);
            startLoader(filename);
        } else {
            // Listeners are attached even when setStatusListeners is false; that flag only decides
            // whether the old current map is merged in.
            map.deleteListener = mapListener;
            map.statusListener = cacheStatusListener;
            if (setStatusListeners && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // Set last; the loader's LOADED answer arrives later and is compared with this name to
        // decide whether to open the loaded map.
        currentFile = filename;
    }

    /**
     * Detaches the listeners of the map registered under filename. The map stays registered, so a
     * pending save still finds it.
     */
    final void closeCache(String filename) {
        // If filename names the current map, its status changes stop reaching cacheStatusListener,
        // so they are neither broadcast nor counted as changes until openFile attaches the
        // listeners again.
        AudioCacheMap map = getMap(filename);
        if (map != null) {
            map.statusListener = null;
            map.deleteListener = null;
        }
    }

    /**
     * The path of fileName in the current map's directory.
     */
    final String getCachedFilePath(String fileName) {
        // Joins the name onto the current map's directory with java.io.File; for example,
        // directory d and name x.mp3 give d/x.mp3 with the platform separator.
        return new File(currentMap.getDirectory(), fileName).getPath();
    }

    private boolean hasUnsavedChanges() {
        // Both times start at zero, so nothing counts as unsaved before the first change. A load
        // also stamps lastChangeTime, so a freshly loaded cache counts as changed.
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String filename) {
        // Created on first add; the finishing handlers set it back to null once it empties.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(filename);
    }

    final boolean isDownloadPending(String filename) {
        // A null filename, or a set that does not exist yet, is reported as not pending.
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * Instructs the service to download of the file specified by fromUri
     *
     * @param fromUri The URL of the file to be downloaded
     */
    public final boolean downloadAudio(String fromUri) {
        // Never overwrites and never autoplays; returns whatever startDownload returns.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once, with the application context, on the audio_cache channel created in onCreate. It
     * is ongoing and alerts only once, so progress updates replace the same notification without
     * sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a new download was
     * started. Returns false when there is no map, the URI is null or empty, or no network is
     * available. A file already on disk is set READY and reported with BROADCAST_ALREADY_IN_CACHE.
     * Otherwise the item goes to QUEUED, gets a new path, and FileDownloader is started.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a second request for the same URI returns true even with overwrite
        // set, and starts nothing.
        if (isDownloadPending(fromUri)) return true; // download is already underway
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has gone from disk falls through and is downloaded again.
            if (!overwrite && currentMap.isCached(fromUri)) {
                final String toPath = currentMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    // broadcast ALREADY_IN_CACHE
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Comes after the cache check, so an offline request for a file already on disk still
            // returns true.
            if (!NetworkChecker.isAvailable()) return false;
            currentMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            // Ensures the map's directory exists before the downloader writes into it; a false
            // result, as when it already exists, is ignored.
            new File(currentMap.getDirectory()).mkdirs();
            String toPath = currentMap.createPath(fromUri);
            // The new path is stored first; the intent below then reads it back from the map.
            currentMap.setPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, currentMap.getPath(fromUri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Tags the download with the cache it was started for. The receiver compares this with
            // currentFile to decide whether to apply the result to currentMap only or also forward
            // it to AudioCacheUpdater.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            // Each started download counts once here and puts the service in the foreground. The
            // DOWNLOADED, CANCELLED and ERROR handlers lower the count and leave the foreground
            // when it reaches zero.
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            // Every call uses the same notification id, so each further download updates the one
            // foreground notification instead of adding another.
            startForeground(AUDIO_DOWNLOAD_NOTIFICATION_ID, notification);
            startService(intent);
            // Marked pending after the worker is started; the DOWNLOADING answer adds it again,
            // which leaves the set unchanged.
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever the URI is cached in currentMap, even if nothing is deleted, and false
     * for no map, a null or empty URI, or no network. An existing file is deleted by a
     * FileDeleteTask, and the item is unflagged and set READY only on success. A file already
     * missing is unflagged and set READY at once, with no broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (currentMap.isCached(fromUri)) {
                    final String path = currentMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback reads the currentMap field at the time it runs, not
                            // necessarily the map checked above.
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        currentMap.setFlagged(fromUri, false);
                                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            fileDeleteTask.execute(path);
                        } else {
                            currentMap.setFlagged(fromUri, false);
                            currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // ----------------------------------------------------------------------------
    // Cache item access
    // ----------------------------------------------------------------------------
    public final CacheItem getCacheItem(String fromUri) {
        // Returns CacheItem.empty() rather than asking a map when no map is current, as after
        // onDestroy.
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * This and the accessors below forward to currentMap. With no map, the queries answer false
     * and the setters do nothing.
     */
    public final boolean isKnown(String fromUri) {
        if (currentMap != null) {
            return currentMap.isKnown(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String fromUri) {
        if (currentMap != null) {
            return currentMap.isCached(fromUri);
        } else {
            return false;
        }
    }

    public final void setFlagged(String fromUri, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlagged(fromUri, flag);
        }
    }

    public final void setPlaybackPosition(String fromUri, int playbackPosition) {
        if (currentMap != null) {
            currentMap.setPlaybackPosition(fromUri, playbackPosition);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, status);
        }
    }

    /**
     * Returns an empty string when no map is current; otherwise it returns whatever the map's
     * getPath gives.
     */
    public final String getFilePath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Unregisters the receivers first, so worker answers arriving later are not handled. Then it
     * requests a final save if changes are pending, and detaches the current map's listeners. The
     * saver is a separate service and may still run afterwards, finding the map through the static
     * table where startSaver registered it.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before currentMap is cleared, because startSaver needs the map.
        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // Cleared so the accessors fall back to their empty results if called after destruction.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // ----------------------------------------------------------------------------
    // Service Runtime Methods
    // ----------------------------------------------------------------------------

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service, through which bound
        // clients call its public methods.
        return new ServiceBinder<>(this);
    }

    /**
     * Sends a broadcast that the requested cache item was successfully downloaded.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast that the requested cache was successfully loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, and carries only the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both from deleteCache's delete callback and from mapListener.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast that a file can't be saved, loaded or downloaded.
     */
    final void broadcastError() {
        // EXTRA_FILE is set to an empty string, so receivers always find the extra, but it names
        // no file.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast that a file can't be saved, loaded or downloaded.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        // EXTRA_FILE carries the URI for download errors and for delete failures.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    // ----------------------------------------------------------------------------
    // Utility Methods
    // ----------------------------------------------------------------------------

    /**
     * Marks the specified filename with a flag recording that it could not be found.
     */
    private static void markNotFound(Context context, String filename) {
        // Writes notfound_<filename> = true with apply, which commits to disk in the background; a
        // null or empty name writes nothing.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Returns true if the specified filename is marked as not found.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean flagged = false;
        // filename must not be null, since its length is read first. Returns false for an empty
        // name or a name never marked.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                flagged = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return flagged;
    }

    // ----------------------------------------------------------------------------
    // BroadcastReceiver definitions
    // ----------------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            String forFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download started while currentFile was A, whose answer arrives after
            // openFile switched to B, has forCurrentFile false.
            boolean forCurrentFile = forFile != null && forFile.equals(currentFile);

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) return;
                // A URI neither for the current cache nor known to currentMap is ignored.
                // Otherwise the status goes to DOWNLOADING and the URI is marked pending, which a
                // finishing handler later removes.
                if (!forCurrentFile && !currentMap.isKnown(fromUri)) { // ignore if we don't know about this file and it's not for the current map
                    return;
                }
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                addPendingDownload(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(downloadingIntent);
            }

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) return;
                if (forCurrentFile || currentMap.isKnown(fromUri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The item is flagged and moved to DOWNLOADED before clients hear
                    // BROADCAST_DOWNLOADED below.
                    currentMap.setFlagged(fromUri, true);
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent is read from the downloader's answer and sent
                    // once; a cancelled one is skipped without a message.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the removal below, since afterwards isDownloadPending would
                    // always be false for this URI.
                    boolean wasPending = forCurrentFile || isDownloadPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, path);
                    // Only a download counted in startDownload lowers the count. Example: two
                    // downloads give 2, the first DOWNLOADED gives 1 and keeps the notification,
                    // and the second gives 0, calls saveIfChanged and removes the notification
                    // with stopForeground(true).
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when currentMap was updated above, so a URI that both caches know is
                // recorded in each.
                if (!forCurrentFile) {
                    // forward the result to the cache the download was started for
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (forFile == null || forFile.isEmpty()) return;
                    if (fromUri == null || fromUri.isEmpty()) return;
                    if (path == null || path.isEmpty()) return;
                    Intent service = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Copies every extra of the downloader's answer, including the autoplay
                        // flag and intent, then adds the cache name, key and path the updater
                        // reads.
                        service.putExtras(intent.getExtras());
                    }
                    service.putExtra(EXTRA_AUDIO_CACHE_FILENAME, forFile);
                    service.putExtra(EXTRA_KEY, fromUri);
                    service.putExtra(EXTRA_PATH, path);
                    // Started as a foreground service, as the saver is.
                    ContextCompat.startForegroundService(AudioCacheService.this, service);
                }
            }

            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) return;
                if (forCurrentFile || currentMap.isKnown(fromUri)) {
                    // A missing count defaults to 0; with both missing, max and progress are 0,
                    // which removes the progress bar from the notification.
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String  path = intent.getStringExtra(EXTRA_TO_PATH);
                    String filename = "";
                    // Shows only the last path segment, looking for a slash first and a backslash
                    // only if there is none. Example: /a/b/dog.mp3 shows dog.mp3, and a path with
                    // no separator is shown whole.
                    if (path != null) {
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            filename = path.substring(separator + 1);
                        } else {
                            filename = path;
                        }
                    }
                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    // The counts are cast to int, so they are shown correctly only up to
                    // Integer.MAX_VALUE bytes.
                    Notification notification = notificationBuilder
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(AUDIO_DOWNLOAD_NOTIFICATION_ID, notification);
                }
            }

            // Unlike DOWNLOADED, a cancellation is not forwarded to the owning cache and sends no
            // client broadcast of its own; only the CANCELLED status is set.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) return;
                if (forCurrentFile || currentMap.isKnown(fromUri)) {
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (forCurrentFile || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // The status is set to ERROR, and clients get BROADCAST_ERROR naming the URI, with the
            // message when one came.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) return;
                if (forCurrentFile || currentMap.isKnown(fromUri)) {
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        // An answer without a message sends the plain error broadcast, whose
                        // EXTRA_FILE is empty.
                        broadcastError();
                    }
                    if (forCurrentFile || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if (filename != null && filename.length() > 0) {
                            // Merging a file into itself is skipped, so the current file is not
                            // deleted by this path.
                            if (!filename.equals(currentFile)) {
                                // With no map registered under filename, nothing is merged,
                                // deleted or broadcast.
                                AudioCacheMap map = getMap(filename);
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteListener = mapListener;
                                        map.statusListener = cacheStatusListener;
                                        if (map != currentMap) {
                                            if (currentMap != null) {
                                                map.mergeFrom(currentMap);
                                            }
                                        }
                                        // The merged map now serves currentFile's name, replacing
                                        // the map registered there before.
                                        currentMap = map;
                                        registerMap(currentFile, currentMap);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                            @Override
                                            public final void onDeleted(boolean success) {

                                            }
                                        });
                                        // Permanently delete the merged cache
                                        fileDeleteTask.execute(path);
                                    }
                                    // Marked not found, so isMarkedNotFound reports the merged
                                    // file as gone, and dropped from the static table.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (caches != null) {
                                            caches.remove(filename);
                                        }
                                    }
                                    deleted = true;
                                }
                            }
                        }
                        if (deleted) {
                            // The merge changed currentMap, so the time is stamped and the next
                            // saveIfChanged writes the merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Answers for a name other than currentFile are dropped here, and
                        // loadingFile is then left unchanged.
                        if (filename.equals(currentFile)) {
                            // With setStatusListeners true, openFile folds the map that was
                            // current during the load into the loaded map whenever they differ.
                            openFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so a new load of the same name can be started after
                            // this.
                            loadingFile = "";
                        }
                    }
                }
            }

            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Matched against loadingFile, so a cancellation for a load that another name has
                // replaced is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing merge-and-delete source is only marked not found; clients get no
                // error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors for merge-and-delete loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save in progress counts; a late result for an earlier file leaves
                // lastSaveTime unchanged. The save counts from its start, so changes made while
                // it ran stay unsaved.
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // broadcast to clients
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_SAVED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bintent);
                    savingFile = "";
                    // Cleared after startLoader, which also clears it when it starts that name;
                    // either way it ends empty.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The error broadcast's EXTRA_FILE is empty, so the name of the failed save is
                    // not passed on.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                // The key is the remote URI that the download receiver put in EXTRA_KEY when
                // starting the updater.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If the download receiver already handled the URI because currentMap knew it,
                    // the pending entry is gone and only the broadcast is sent; otherwise the
                    // count is lowered here.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                // Each branch returns, so a single intent is handled by one branch only.
                return;
            }

            if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Updater cancellations send nothing to clients; they only release the
                    // download's count.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Updater errors likewise send nothing to clients and only release the
                    // download's count.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
}
