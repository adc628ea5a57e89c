/*
 * Handles only SET_DOWNLOADED requests: takes the map registered for EXTRA_AUDIO_CACHE_FILENAME or
 * reads it from that file, records the downloaded file for EXTRA_KEY, writes the map back with
 * AudioCacheSaver.save and answers through AudioCacheSaver.answer. Like the saver, it goes to the
 * foreground as soon as it is created.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than the current one: marks the item
 * downloaded in that cache's file and answers SAVED (or ERROR) with the request's extras, the
 * key, path and autoplay ones among them.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.lannotra.suara.anjing.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.lannotra.suara.anjing.mp3.offline.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.lannotra.suara.anjing.mp3.offline.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lannotra.suara.anjing.mp3.offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.lannotra.suara.anjing.mp3.offline.extra.KEY";
    private static final String EXTRA_PATH = "com.lannotra.suara.anjing.mp3.offline.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests with any other action are dropped without an answer.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, a fresh map is started so this download becomes its first
                    // item and the save creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name of EXTRA_PATH is kept; getPath rebuilds the full path inside the
            // cache directory. When the map is the registered one, it changes in memory as well as
            // on disk.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setFlagged(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            AudioCacheSaver.answer(this, BROADCAST_SAVED, intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            AudioCacheSaver.answer(this, BROADCAST_ERROR, intent);
        }
    }
}
