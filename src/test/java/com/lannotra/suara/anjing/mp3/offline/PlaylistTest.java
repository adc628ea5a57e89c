/*
 * Checks Playlist's track order, shuffle, repeat rules and id comparison on playlists built in
 * memory. Each playlist comes from a builder given a null context, an id and items that have only
 * a uri.
 */
package com.lannotra.suara.anjing.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Items get uris track0.wav, track1.wav and so on; size 0 gives an empty item list.
     */
    private static Playlist playlist(String id, int size) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = id;
        builder.items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "track" + i + ".wav";
            builder.items.add(item.build());
        }
        return builder.build();
    }

    @Test
    public void sequentialOrderWrapsOnlyWhereTheModeSays() {
        Playlist playlist = playlist("a", 3);
        // On a new playlist, the first next lands on index 0.
        assertTrue(playlist.next(Playlist.ChangeReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous from the first track wraps to the last one, index 2 of 3.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        // With the default repeat mode, a completed last track stops at index 2, while a manual
        // next wraps to 0.
        assertFalse(playlist.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.ChangeReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track on completion, so the index stays 0.
        assertTrue(playlist.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledOrderVisitsEveryTrackOnce() {
        Playlist playlist = playlist("a", 20);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        // 20 distinct entries show that shuffleOrder is a permutation of the 20 indices.
        assertEquals(20, new HashSet<>(playlist.shuffleOrder).size());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        HashSet<Integer> visited = new HashSet<>();
        // With ALL_TRACKS, the i-th completed step plays shuffleOrder[i], so 20 steps play every
        // track once.
        for (int i = 0; i < 20; i++) {
            assertTrue(playlist.next(Playlist.ChangeReason.COMPLETED));
            assertEquals(playlist.shuffleOrder.get(i).intValue(), playlist.getCurrentIndex());
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(20, visited.size());
        // After step 20 at shuffle position 19, previous goes back one shuffle position to
        // shuffleOrder[18].
        assertTrue(playlist.previous());
        assertEquals(playlist.shuffleOrder.get(18).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void sameIdAndValidIndices() {
        Playlist playlist = playlist("a", 2);
        // isSame compares ids only: sizes 2 and 0 still match, and null does not.
        assertTrue(playlist.isSame(playlist("a", 0)));
        assertFalse(playlist.isSame(playlist("b", 2)));
        assertFalse(playlist.isSame(null));
        assertTrue(playlist.isValidIndex(1));
        assertFalse(playlist.isValidIndex(2));
        assertFalse(playlist.isValidIndex(-1));
        // An index outside 0..1 is not kept; the current index becomes -1.
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());
    }
}
