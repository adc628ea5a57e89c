/*
 * Holds a playlist's tracks and its place in them: current index, shuffle permutation, and play
 * and repeat modes. Playlists come from a Builder, filled by an Expander from four parallel string
 * arrays or by a PlaylistFile read from JSON, and a PlaylistFile also writes one back out. next
 * and previous walk the items in play order, mapping a position in that order to an item index
 * through shuffleOrder when shuffling and directly otherwise.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the playback position, shuffle order and modes that go with it.
 */
public class Playlist {
    public enum CreationMode {AUTOMATIC, MANUAL}

    public enum PlaylistMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * MANUAL is a user's skip; COMPLETED is the end of a track, where the repeat mode decides.
     */
    public enum ChangeReason {MANUAL, COMPLETED}

    /**
     * The extra that hands a playlist's path on to the playlist expanded from it.
     */
    private static final String EXTRA_PATH = "path";

    String id;
    String name;
    String path;
    /**
     * The asset folder that bundled tracks are read from.
     */
    String folder;
    CreationMode creationMode;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long timestamp;
    Builder.LoadState loadState;
    /**
     * Taken as given by the builder and may be null, which size() and getItem treat as an empty
     * list.
     */
    List<AudioItem> items;
    /**
     * A permutation of the item indices, the play order while shuffling.
     */
    List<Integer> shuffleOrder;
    AudioService.State state = AudioService.State.Stopped;
    Bundle entries;
    Bundle options;
    Bundle metadata;
    Bundle extras;
    /**
     * An item index, not a play-order position; -1 means no track is current.
     */
    private int currentIndex = -1;

    /**
     * Copies the builder's fields and records the path in extras under EXTRA_PATH; in SHUFFLE mode
     * a fresh random order is drawn here.
     */
    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        path = builder.path;
        folder = builder.path;
        creationMode = builder.creationMode;
        playlistMode = builder.playlistMode;
        repeatMode = builder.repeatMode;
        timestamp = builder.timestamp;
        loadState = builder.loadState;
        items = builder.items;
        extras = new Bundle();
        extras.putString(EXTRA_PATH, path);
        if (playlistMode == PlaylistMode.SHUFFLE) shuffle();
    }

    /**
     * Builds from the file's builder, then restores the saved current index, and the saved shuffle
     * order only when its length matches the item count; otherwise the order drawn by the other
     * constructor, or null in sequential mode, stays.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.builder);
        currentIndex = file.currentIndex;
        if (file.shuffleOrder != null && file.shuffleOrder.size() == size()) shuffleOrder = file.shuffleOrder;
    }

    /**
     * True when the app's track arrays hold a track that is not bundled, so the playlist has to be
     * expanded by the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        // Each name must be an AudioItem.Type constant or valueOf throws IllegalArgumentException;
        // the first non-ASSET type returns true, and an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio496775_track_types)) {
            if (AudioItem.Type.valueOf(type) != AudioItem.Type.ASSET) return true;
        }
        return false;
    }

    /**
     * Playlists share no state that could go stale, so there is nothing to check.
     */
    public static void validate() {
    }

    public boolean isSame(Playlist other) {
        // Identity is the id alone, so two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the position; other invalid indices are ignored.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void shuffle() {
        // Rebuilds the order from scratch as 0..size-1 randomly permuted, so any previous order is
        // lost.
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track in play order. At the end a manual skip wraps; a completed track
     * wraps only with ALL_TRACKS, and ONE_TRACK keeps it. Returns false when nothing is next.
     */
    public boolean next(ChangeReason reason) {
        int count = size();
        if (count == 0) return false;
        // Repeating one track returns true without moving; with no current track (-1) this check
        // is skipped and play starts at the first position.
        if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) return true;
        // position() is -1 when nothing is current, so this yields 0, the first track in play
        // order.
        int position = position() + 1;
        if (position >= count) {
            // Example with three items at position 2: position becomes 3; a COMPLETED change with
            // OFF returns false and leaves currentIndex as it was, while ALL_TRACKS or a MANUAL
            // skip wraps to position 0.
            if (reason == ChangeReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) return false;
        // From position 0, or with no current track (position -1), the result is negative and
        // wraps: with three items both cases land on position 2.
        int position = position() - 1;
        currentIndex = indexAt(position < 0 ? count - 1 : position);
        return true;
    }

    private boolean isShuffled() {
        if (playlistMode != PlaylistMode.SHUFFLE) return false;
        // Repairs the order lazily, for example after the item count changes, so shuffleOrder.get
        // and indexOf below work on a full permutation.
        if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
        return true;
    }

    private int position() {
        if (currentIndex < 0) return -1;
        // Example: shuffleOrder [2, 0, 1] with currentIndex 0 gives position 1, and indexAt(2)
        // then gives item index 1.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Holds the fields for the private Playlist constructor, with AUTOMATIC, SEQUENTIAL and OFF as
     * defaults.
     */
    public static class Builder {
        public enum LoadState {STARTED, CANCELLED, FINISHED}

        String id;
        String name;
        String path;
        LoadState loadState;
        ArrayList<AudioItem> items;
        long timestamp;
        CreationMode creationMode = CreationMode.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        public Builder(Context context) {
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds a playlist's items from the four parallel track arrays.
     */
    public static class Expander {
        public enum State {PENDING, RUNNING, FINISHED, CANCELLED}

        /**
         * volatile so a cancel made on another thread is seen by the expand loop.
         */
        volatile State state = State.PENDING;
        Bundle entries;
        Bundle options;
        Bundle metadata;
        Bundle extras;
        private final String id;
        private final String name;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Arrays of unequal length give no items. A cancel stops the loop and leaves the load
         * state CANCELLED.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // path comes from the EXTRA_PATH entry, the key the Playlist constructor writes into
            // its extras, so it is null until extras are set.
            Builder builder = new Builder(null);
            builder.id = id;
            builder.name = name;
            builder.path = extras == null ? null : extras.getString(EXTRA_PATH);
            builder.loadState = Builder.LoadState.STARTED;
            // Only PENDING moves to RUNNING; an expander already cancelled stays CANCELLED and,
            // with any items to add, returns at the first check with an empty item list.
            if (state == State.PENDING) state = State.RUNNING;
            // On unequal lengths items stays null, which the built Playlist reports as size 0.
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                builder.items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        builder.loadState = Builder.LoadState.CANCELLED;
                        return builder;
                    }
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    // Each type string must name an AudioItem.Type constant, or valueOf throws
                    // IllegalArgumentException out of expand.
                    item.type = AudioItem.Type.valueOf(types[i]);
                    builder.items.add(item.build());
                }
            }
            builder.timestamp = System.currentTimeMillis();
            builder.loadState = Builder.LoadState.FINISHED;
            // A cancel after the last check leaves state CANCELLED while the builder still says
            // FINISHED and holds every item.
            if (!isCancelled()) state = State.FINISHED;
            return builder;
        }
    }

    /**
     * A playlist as JSON in an app-private file; timestamp is when it was written.
     */
    public static class PlaylistFile {
        public enum State {LOADING, SAVING, SAVED, CANCELLED, FAILED}

        /**
         * volatile so a cancel set on another thread stops the read loop in load.
         */
        volatile State state;
        long timestamp;
        private Builder builder;
        private int currentIndex = -1;
        private List<Integer> shuffleOrder;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named app-private file in 8192-byte chunks, then parses it into a Builder plus
         * the saved index and shuffle order for the Playlist(PlaylistFile, Context) constructor. A
         * missing file throws FileNotFoundException with state left LOADING.
         */
        public void load(Context context, String name) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // On cancel nothing is parsed and builder stays null, so the state has to be checked
            // before a Playlist is built from this file.
            if (isCancelled()) return;
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("saved");
                builder = new Builder(context);
                // optString with a null fallback makes these keys optional; the getX calls require
                // their keys and throw JSONException, which ends in FAILED and an IOException.
                builder.id = json.optString("id", null);
                builder.name = json.optString("name", null);
                builder.path = json.optString("path", null);
                // A value that is not a constant name throws IllegalArgumentException, which the
                // JSONException handler below does not catch.
                builder.creationMode = CreationMode.valueOf(json.getString("creationMode"));
                builder.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.timestamp = json.getLong("timestamp");
                builder.loadState = Builder.LoadState.FINISHED;
                currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                builder.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    builder.items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), item.optString("artist", null),
                            item.optString("album", null), item.optString("year", null),
                            AudioItem.Type.valueOf(item.getString("type"))));
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) shuffleOrder.add(order.getInt(i));
                }
                state = State.SAVED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + name, e);
            }
        }

        /**
         * Serializes the wrapped playlist to UTF-8 JSON under the keys load reads; out is neither
         * flushed nor closed here.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    // JSONObject.put with a null value leaves the key out, and load reads such
                    // keys back as null through optString.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // "saved" is the write time, kept in this object's timestamp; the playlist's own
                // timestamp is stored separately under "timestamp".
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("saved", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("path", playlist.path)
                        .put("creationMode", playlist.creationMode.name())
                        .put("playlistMode", playlist.playlistMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("timestamp", playlist.timestamp)
                        .put("currentIndex", playlist.currentIndex).put("items", items);
                if (playlist.shuffleOrder != null) json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
