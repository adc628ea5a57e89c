/*
 * Runs one load per request on the IntentService worker thread: reads the named app-private JSON
 * file, builds an AudioCacheMap from its "items" array, hands it to AudioCacheService.registerMap
 * under the same name and broadcasts the outcome through AudioCacheSaver.answer. The file format
 * is the one AudioCacheSaver.save writes, so the field names here must stay in step with it.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file EXTRA_FILENAME, registers the map under that name and answers
 * LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.lannotra.suara.anjing.mp3.offline.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.lannotra.suara.anjing.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.lannotra.suara.anjing.mp3.offline.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.lannotra.suara.anjing.mp3.offline.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        try {
            AudioCacheService.registerMap(filename, load(this, filename));
            AudioCacheSaver.answer(this, BROADCAST_LOADED, intent);
        } catch (FileNotFoundException e) {
            // A missing file, as before the first save, is reported apart from other read errors;
            // FileNotFoundException is an IOException, so this catch has to stay before the next
            // one.
            AudioCacheSaver.answer(this, BROADCAST_FILE_NOT_FOUND, intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            AudioCacheSaver.answer(this, BROADCAST_ERROR, intent);
        }
    }

    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1, so the whole file is held in
            // memory before parsing.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.cached = json.getBoolean("cached");
            // The saver leaves fileName out when it is null, because org.json drops a key put with
            // a null value; the null fallback restores it.
            item.fileName = json.optString("fileName", null);
            item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
            item.playbackPosition = json.getInt("progress2");
            // A uri listed twice keeps its last entry.
            map.items.put(json.getString("uri"), item);
        }
        return map;
    }
}
