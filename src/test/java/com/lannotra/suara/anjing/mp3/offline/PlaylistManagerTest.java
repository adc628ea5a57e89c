/*
 * Drives Audio496775_PlaylistManager only through started intents named with the ACTION prefix and
 * reads its answers from local broadcasts with the BROADCAST prefix through host.await. The
 * manager's playlist is static and is cleared before each test. expandAndSave is the shared setup
 * for the first three tests: it sets a playlist with an id and asset folder, asks for expansion
 * from the track resource arrays with saving, and waits for the expanded and saved broadcasts.
 * Loading, saving and cancelling are checked through each broadcast's STATUS extra.
 */
package com.lannotra.suara.anjing.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.action.";
    private static final String BROADCAST = "com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.";
    /**
     * Given to the builder as path and expected back as the playlist's folder after expanding and
     * after reloading.
     */
    private static final String FOLDER = "Audio496775/playlist_931481_622955_496775";

    /**
     * A new Host per test clears the broadcast receivers registered by earlier tests.
     */
    private final Host host = new Host();

    @Before
    public void setUp() {
        host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_SAVED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
        // The static playlist would otherwise carry over from the previous test.
        Audio496775_PlaylistManager.setPlaylist(null);
    }

    private Intent intent(String action, String filename) {
        // The explicit component lets Host.drain resolve the service class from the intent.
        Intent intent = new Intent(ACTION + action, null, host.app, Audio496775_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private void expandAndSave() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "dogs";
        builder.path = FOLDER;
        Audio496775_PlaylistManager.setPlaylist(builder.build());
        // The four resource ids give parallel arrays, and the flag makes the manager save the
        // expanded playlist to dogs.json.
        host.app.startService(intent("EXPAND", "dogs.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio496775_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio496775_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio496775_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio496775_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("dogs", host.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("dogs.json", host.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void expandBuildsItemsFromArraysHandsThemToPlayerAndSaves() throws Exception {
        // The player holds an empty playlist with the same id "dogs", so the expanded items are
        // expected to reach it.
        AudioService player = host.service(AudioService.class);
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "dogs";
        player.setPlaylist(builder.build());
        expandAndSave();
        Playlist playlist = Audio496775_PlaylistManager.getPlaylist();
        String[] titles = host.app.getResources().getStringArray(R.array.Audio496775_track_titles);
        assertEquals(titles.length, playlist.size());
        assertEquals(titles[2], playlist.getItem(2).title);
        assertEquals(host.app.getResources().getStringArray(R.array.Audio496775_track_descriptions)[1], playlist.getItem(1).description);
        // Item 0 gets its type from the first entry of the track types array.
        assertEquals(AudioItem.Type.ASSET, playlist.getItem(0).type);
        assertEquals(PlaylistStatus.SAVED, Audio496775_PlaylistManager.getStatus(host.app));
        // The player gets the items through work posted to the main looper, so the size only
        // matches after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titles.length, player.getPlaylist().size());
    }

    @Test
    public void loadReadsSavedFileAndReportsEachFailure() throws Exception {
        expandAndSave();
        Playlist saved = Audio496775_PlaylistManager.getPlaylist();
        Audio496775_PlaylistManager.setPlaylist(null);
        host.app.startService(intent("LOAD", "dogs.json"));
        assertEquals("dogs", host.await(BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio496775_PlaylistManager.getPlaylist();
        // Compared with the list's equals, so the reloaded items must equal the saved ones element
        // by element.
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.id, loaded.id);

        // Waiting 5 ms makes the file older than the 1 ms maximum age in the next request, so that
        // load reports STALE.
        Thread.sleep(5);
        host.app.startService(intent("LOAD", "dogs.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", host.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        host.app.startService(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", host.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // An empty file name is an error rather than NOT_FOUND and is sent on the ERROR broadcast.
        host.app.startService(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandedAndReloadedPlaylistsKeepTheAssetFolder() throws Exception {
        expandAndSave();
        assertEquals(FOLDER, Audio496775_PlaylistManager.getPlaylist().folder);
        host.app.startService(intent("LOAD", "dogs.json"));
        host.await(BROADCAST + "PLAYLIST_LOADED");
        assertEquals(FOLDER, Audio496775_PlaylistManager.getPlaylist().folder);
    }

    @Test
    public void saveWithoutPlaylistFailsAndCancelEndsLoad() throws Exception {
        // setUp cleared the playlist, so there is nothing to save.
        host.app.startService(intent("SAVE", "none.json"));
        assertEquals("ERROR_SAVING", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));

        Audio496775_PlaylistManager manager = host.service(Audio496775_PlaylistManager.class);
        // The manager's worker looper is read by reflection and paused, so the load is queued but
        // does not run yet.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        host.app.startService(intent("LOAD", "dogs.json"));
        // drain delivers LOAD to onStartCommand; its work waits on the paused looper.
        host.drain();
        // CANCEL goes to the controller directly, with start id 99, so it arrives while the load
        // is still pending.
        host.controller(Audio496775_PlaylistManager.class).withIntent(new Intent(ACTION + "CANCEL")).startCommand(0, 99);
        shadowOf(worker).unPause();
        assertEquals("CANCELLED_LOADING", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        // The cancelled load leaves no playlist behind.
        assertNull(Audio496775_PlaylistManager.getPlaylist());
    }
}
