/*
 * Robolectric tests for AudioService. setUp builds a playlist from the app's bundled track file
 * and title arrays and gives it to the service. Host records the state, now-playing, position and
 * error broadcasts. Each test sends actions as started-service intents, then moves the main looper
 * forward so that preparation, completion and errors take place.
 */
package com.lannotra.suara.anjing.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.lannotra.suara.anjing.mp3.offline.";

    private final Host host = new Host();
    private AudioService player;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // Every source reports 2000 ms of audio and is ready 10 ms after prepare; tests idle 10 ms
        // to reach Playing and 2100 ms to pass the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        host.listen(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.POSITION_CHANGED", P + "broadcast.ERROR");
        Resources res = host.app.getResources();
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio496775/playlist_931481_622955_496775";
        builder.id = "dogs";
        builder.items = new ArrayList<>();
        String[] files = res.getStringArray(R.array.Audio496775_track_files);
        for (int i = 0; i < files.length; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = files[i];
            item.title = res.getStringArray(R.array.Audio496775_track_titles)[i];
            builder.items.add(item.build());
        }
        playlist = builder.build();
        player = host.service(AudioService.class);
        player.setPlaylist(playlist);
    }

    private void send(String action, int index) throws Exception {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, which is the form used for pause, stop,
        // next and previous.
        if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
        host.app.startService(intent);
        host.drain();
    }

    private String state() throws Exception {
        return host.await(P + "broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE");
    }

    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void playsPausesSeeksAndStops() throws Exception {
        send(player.getPlayAction(), 1);
        // The states arrive as literal strings such as "Preparing" and "Playing".
        assertEquals("Preparing", state());
        assertEquals(playlist.getItem(1).title, host.await(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("Playing", state());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2000, player.getDuration());
        player.seekTo(1500);
        assertEquals(1500, host.await(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(1500, player.getCurrentPosition());

        send(player.getPauseAction(), -1);
        assertEquals("Paused", state());
        // Play with the same index while paused resumes and reports Playing.
        send(player.getPlayAction(), 1);
        assertEquals("Playing", state());
        send(player.getStopAction(), -1);
        assertEquals("Stopped", state());
        assertFalse(player.hasTrack());
        // After stop no track is held, so the duration reads -1.
        assertEquals(-1, player.getDuration());
    }

    @Test
    public void nextPreviousAndCompletionFollowModes() throws Exception {
        send(player.getPlayAction(), 0);
        send(player.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(player.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling through preparation first means the 2100 ms run starts from Playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        playToEnd();
        // With ONE_TRACK, completion replays index 0 and a track stays loaded.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(player.hasTrack());

        player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(player.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        playToEnd();
        // With ALL_TRACKS, finishing index 2 wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());

        player.setRepeatMode(Playlist.RepeatMode.OFF);
        send(player.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        playToEnd();
        // With OFF, the player stops at the end and the index stays at 2.
        assertTrue(player.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void trackThatCannotPlayBroadcastsError() throws Exception {
        AudioItem.Builder item = new AudioItem.Builder();
        // This uri names no bundled file, so play fails at once with the error text built from the
        // title.
        item.uri = "missing.wav";
        item.title = "Missing";
        playlist.items.add(item.build());
        send(player.getPlayAction(), 3);
        assertEquals(host.app.getString(R.string.error_unable_to_play, "Missing"),
                host.await(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(player.isStopped());

        // The second case uses a remote item whose player reports an error at 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 10);
            info.scheduleErrorAtOffset(100, 1, 0);
            return info;
        });
        item.uri = "http://127.0.0.1:9/stream.mp3";
        item.type = AudioItem.Type.REMOTE_FILE;
        playlist.items.add(item.build());
        // Clearing the record means only the remote item's broadcasts are counted.
        host.received.clear();
        send(player.getPlayAction(), 4);
        // Four steps of 200 ms give 800 ms of looper time, enough for the error and another
        // prepare.
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        host.await(P + "broadcast.ERROR");
        int prepares = 0;
        for (Intent intent : host.received) {
            if ("Preparing".equals(intent.getStringExtra(P + "extra.STATE"))) prepares++;
        }
        // Two Preparing states mean the remote item was prepared once more after its error before
        // ERROR was sent.
        assertEquals(2, prepares);
    }
}
