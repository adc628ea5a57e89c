/*
 * Persists an AudioCacheMap as a JSON object holding an "items" array, one object per uri with its
 * cached flag, file name, status name and playback position under "progress2", the format
 * AudioCacheLoader.load reads back. The service itself saves the map registered in
 * AudioCacheService under the requested file name. Its static helpers for the foreground
 * notification, the result broadcast and the write are also used by AudioCacheLoader and
 * AudioCacheUpdater.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that app-private file as JSON and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.lannotra.suara.anjing.mp3.offline.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.lannotra.suara.anjing.mp3.offline.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.lannotra.suara.anjing.mp3.offline.extra.FILENAME";
    /**
     * Shared by both services that call startForeground here, so they post into the same
     * notification slot.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate so the notification is up before any request is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        try {
            // A name with no registered map is answered with ERROR, the same as a failed write.
            if (map == null) throw new IOException("No cache named " + filename);
            save(this, filename, map);
            answer(this, BROADCAST_SAVED, intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            answer(this, BROADCAST_ERROR, intent);
        }
    }

    /**
     * Services started with startForegroundService must show a notification at once.
     */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posts on the "audio_cache" channel with a stock sync icon; below Android O nothing
            // is shown.
            service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
    }

    /**
     * Broadcasts action with all extras of the request.
     */
    static void answer(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // Local receivers match only if their filters list the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets a receiver see the file name and any other data of the request
        // it sent.
        intent.putExtras(request);
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            items.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("cached", item.cached)
                    .put("fileName", item.fileName)
                    .put("status", item.status.name())
                    .put("progress2", item.playbackPosition));
        }
        // MODE_PRIVATE replaces the file's previous contents rather than appending.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
        }
    }
}
