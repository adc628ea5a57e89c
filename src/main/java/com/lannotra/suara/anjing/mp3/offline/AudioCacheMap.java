package com.lannotra.suara.anjing.mp3.offline;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: each known uri with its {@link CacheItem}. Files live in one directory on
 * external storage, the items keep only their names.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    StatusListener statusListener;
    DeleteResultListener deleteListener;

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isKnown(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = obtain(uri);
        if (item != null && item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public void setFlagged(String uri, boolean cached) {
        CacheItem item = obtain(uri);
        if (item != null) item.cached = cached;
    }

    public void setPlaybackPosition(String uri, int playbackPosition) {
        CacheItem item = obtain(uri);
        if (item != null) item.playbackPosition = playbackPosition;
    }

    /**
     * The item's file in the cache directory, or "" while it has none.
     */
    public String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName == null ? "" : new File(getDirectory(), fileName).getPath();
    }

    public void setPath(String uri, String path) {
        CacheItem item = obtain(uri);
        if (item != null) item.fileName = path == null ? null : new File(path).getName();
    }

    /**
     * A path in the cache directory, named after the uri's last segment, that neither an existing
     * file nor another item uses: "a.mp3" is followed by "a-1.mp3", "a-2.mp3" and so on.
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isNameUsed(file.getName()); i++) {
            file = new File(getDirectory(), base + "-" + i + ext);
        }
        return file.getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lannotra.suara.anjing.mp3.offline/files/audio_cache").getPath();
    }

    /**
     * Copies every item of other into this map; other's items replace those with the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other != null && other != this) {
            items.putAll(other.items);
        }
    }

    private boolean isNameUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) return true;
        }
        return false;
    }

    private CacheItem obtain(String uri) {
        if (uri == null || this == EMPTY) return null;
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
