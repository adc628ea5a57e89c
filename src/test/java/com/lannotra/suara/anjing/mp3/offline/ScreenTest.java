/*
 * Exercises the Audio496775 activity as a user would, launched through Host with the player and
 * cache services bound. Every media source reports a 65-second track with a 10 ms preparation
 * delay, so settle must advance time before playback state shows. Rows are read from the
 * RecyclerView, and options and context menus are built by hand so their items and checked states
 * can be inspected. Player state is checked on the same AudioService instance the activity binds,
 * which Host keeps across a relaunch.
 */
package com.lannotra.suara.anjing.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static final String PLAY = "com.lannotra.suara.anjing.mp3.offline.audio.action.PLAY";

    private final Host host = new Host();
    private ActivityController<Audio496775> controller;
    private Audio496775 screen;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        // MediaInfo takes duration then preparation delay: 65000 ms shows as 1:05, and the 10 ms
        // delay is what settle's idleFor covers.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 10));
        titles = host.app.getResources().getStringArray(R.array.Audio496775_track_titles);
    }

    private void start() throws Exception {
        controller = host.launch(null);
        screen = controller.get();
    }

    /**
     * Uses the child index as the row position, which holds while the list starts at its first
     * row.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean marked(int position) {
        return row(position).findViewById(R.id.row_current).getVisibility() == View.VISIBLE;
    }

    /**
     * Drains started services, advances the clock past the preparation delay, then drains again
     * for work started by the prepared player.
     */
    private void settle() throws Exception {
        host.drain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        host.drain();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    /**
     * Built fresh each time, so checked states show the activity's current modes.
     */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * createContextMenu calls the row's context menu listener, which fills the menu and its
     * header.
     */
    static ContextMenuBuilder contextMenu(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item with that group id, or null when the menu has none.
     */
    static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    @Test
    public void startShowsEveryTrackAndIdleControls() throws Exception {
        start();
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio496775_track_descriptions);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(i).findViewById(R.id.row_description)).getText().toString());
            assertFalse(marked(i));
        }
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Before anything plays, the title shows no_track and the elapsed time reads 0:00.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void startOpensSharedCacheAndSyncsItWithFiles() throws Exception {
        // The shared map flags bark_1.wav at a path that does not exist, so syncing with the files
        // should drop the entry.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setFlagged("bark_1.wav", true);
        shared.setPath("bark_1.wav", "gone.wav");
        AudioCacheService.registerMap("audio_cache.dat", shared);
        start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFile);
        // The sync runs in the background; settle is repeated for up to 5 seconds until the entry
        // is gone.
        for (long end = System.currentTimeMillis() + 5000; cache.isCached("bark_1.wav") && System.currentTimeMillis() < end; ) {
            settle();
        }
        assertFalse(cache.isCached("bark_1.wav"));
    }

    @Test
    public void tapPlaysRowAndControlsFollow() throws Exception {
        start();
        AudioService player = host.service(AudioService.class);
        row(1).performClick();
        // Peeking leaves the intent queued, so the next settle still delivers it to the player.
        Intent play = shadowOf(host.app).peekNextStartedService();
        assertEquals(PLAY, play.getAction());
        assertEquals(1, play.getIntExtra("com.lannotra.suara.anjing.mp3.offline.extra.TRACK_INDEX", -1));
        settle();
        assertTrue(player.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        // The seek bar range equals the 65000 ms duration from the media info provider.
        assertEquals(65000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(marked(1));

        tap(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        tap(R.id.play);
        assertTrue(player.isPlaying());
        tap(R.id.next);
        assertEquals(2, player.getPlaylist().getCurrentIndex());
        assertEquals(titles[2], text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(1, player.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user change to 30000 ms seeks the player, and the elapsed label reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        // Stopping comes from the options menu, not a button.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        settle();
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void tapOnAnotherRowWhilePausedPlaysThatRow() throws Exception {
        host.listen("com.lannotra.suara.anjing.mp3.offline.broadcast.TRACK_CHANGED");
        start();
        AudioService player = host.service(AudioService.class);
        row(2).performClick();
        settle();
        // Seeking to 30 s before pausing means a lower position afterwards shows that row 0
        // started from the beginning.
        player.seekTo(30000);
        tap(R.id.pause);
        // Clearing drops the track change from row 2, so await only finds the one caused by row 0.
        host.received.clear();
        row(0).performClick();
        settle();
        assertEquals(0, host.await("com.lannotra.suara.anjing.mp3.offline.broadcast.TRACK_CHANGED")
                .getIntExtra("com.lannotra.suara.anjing.mp3.offline.extra.TRACK_INDEX", -1));
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 30000);
    }

    @Test
    public void prevAndNextWithoutServiceOnlyMoveTheMark() throws Exception {
        // With the player unbindable, next and prev only move the row mark: next from no track
        // marks row 0, prev from row 0 marks row 2, and the player is never given a playlist.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        start();
        tap(R.id.next);
        assertTrue(marked(0));
        tap(R.id.prev);
        assertTrue(marked(2));
        assertFalse(marked(0));
        assertTrue(host.service(AudioService.class).isStopped());
        assertNull(host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void shuffleAndRepeatModesAreStoredShownAndChecked() throws Exception {
        start();
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The playlist mode is stored in preferences under the file and key read here.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.lannotra.suara.anjing.mp3.offline.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.service(AudioService.class).getPlaylistMode());

        // The repeat button cycles: the first tap repeats one track and swaps its icon, the second
        // repeats all.
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // Menu choices set both modes off, and the next menu must show them checked.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_off));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_off));
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.OFF, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void shareNamesPlayingTrackRowOrApp() throws Exception {
        start();
        // Sharing names the app when nothing plays, the playing track after row 2 is tapped, and
        // the chosen row for the context item in group 4.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), send.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(screen.getString(R.string.listening_to, titles[2]), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.onContextItemSelected(item(contextMenu(row(0)), 4));
        assertEquals(screen.getString(R.string.listening_to, titles[0]), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackToastAndRowContextMenu() throws Exception {
        start();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        ContextMenuBuilder menu = contextMenu(row(1));
        assertEquals(titles[1], menu.getHeaderTitle().toString());
        // A row menu has 5 entries under the row title; the item in group 6 has id 1, and group 1
        // holds the ringtone entry.
        assertEquals(5, menu.size());
        assertEquals(1, item(menu, 6).getItemId());
        assertEquals(screen.getString(R.string.audio_context_menu_ringtone), item(menu, 1).getTitle().toString());
    }

    @Test
    public void recreationKeepsPlaylistModesAndTitle() throws Exception {
        start();
        tap(R.id.indicator_shuffle);
        row(0).performClick();
        settle();
        Bundle state = new Bundle();
        // The same bundle is saved, the activity is torn down and a new one is launched with it;
        // the cached services keep playing row 0 in shuffle mode across the restart.
        controller.saveInstanceState(state).pause().stop().destroy();
        screen = host.<Audio496775>launch(state).get();
        settle();
        assertEquals(titles[0], text(R.id.track_title));
        assertTrue(marked(0));
        assertTrue(shown(R.id.pause));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
