/*
 * Exercises the track-info flow of Audio496775. Each test launches the screen through Host, may
 * swap in a one-item playlist, picks the track-info context menu entry on the first row, and waits
 * for the info dialog. Remote data comes from Robolectric's metadata shadow or from a local
 * HttpServer, which tearDown stops after the test. The recreation tests save state, destroy the
 * activity and relaunch it with that Bundle, so controller and screen are replaced partway through
 * the test.
 */
package com.lannotra.suara.anjing.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Context menu group passed to choose to select the track-info entry.
     */
    private static final int TRACK_INFO = 6;
    /**
     * Expected titles join the item title and the fetched song title with two platform line
     * separators, so the assertions build them from this value rather than from a literal newline.
     */
    private static final String BR = System.getProperty("line.separator");

    private final Host host = new Host();
    private ActivityController<Audio496775> controller;
    private Audio496775 screen;
    private HttpServer server;

    @After
    public void tearDown() {
        // Only the tests that serve HTTP set server. Stopping it with no delay frees the port
        // before the next test.
        if (server != null) server.stop(0);
    }

    private void start() throws Exception {
        controller = host.launch(null);
        screen = controller.get();
    }

    /**
     * Hands the screen a playlist of one item, as the playlist manager does after a load.
     */
    private void showPlaylistOf(String uri, AudioItem.Type type) throws Exception {
        showPlaylistOf(host, screen, uri, type);
    }

    /**
     * The broadcast is sent only after setPlaylist, so the screen finds the new playlist when it
     * reacts. The explicit measure and layout at 1000 by 1000 make the RecyclerView create its
     * rows; without them choose would find no child at index 0.
     */
    static void showPlaylistOf(Host host, Audio496775 screen, String uri, AudioItem.Type type) throws Exception {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.title = "Radio Guk";
        item.description = "Barks all day";
        item.type = type;
        Playlist.Builder builder = new Playlist.Builder(screen);
        builder.id = Audio496775.class.getName();
        builder.items = new ArrayList<>();
        builder.items.add(item.build());
        Audio496775_PlaylistManager.setPlaylist(builder.build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.drain();
        ((RecyclerView) screen.findViewById(R.id.recycler)).measure(1000, 1000);
        ((RecyclerView) screen.findViewById(R.id.recycler)).layout(0, 0, 1000, 1000);
    }

    private void askTrackInfo() {
        choose(screen, TRACK_INFO);
    }

    /**
     * Picks the first row's context menu item of group.
     */
    static void choose(Audio496775 screen, int group) {
        // The row is null if the list has not been laid out yet.
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
        screen.onContextItemSelected(ScreenTest.item(ScreenTest.contextMenu(row), group));
    }

    private Dialog awaitInfoDialog() throws Exception {
        // Polls for up to 10 seconds, idling the main looper every 10 ms so that results posted
        // there by the fetch get to run. On timeout it fails with an AssertionError.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog extends the framework AlertDialog, not the support one checked here,
            // so the progress dialog is never taken for the info dialog.
            if (dialog instanceof AlertDialog && dialog.isShowing()) return dialog;
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bundledTrackShowsTitleAndDescriptionThenCloses() throws Exception {
        start();
        askTrackInfo();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing right after the menu pick, before any looper
        // idling.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage().toString());
        Dialog info = awaitInfoDialog();
        // With no playlist handed in, the screen uses its bundled list, so the first entries of
        // the title and description arrays are expected.
        assertEquals(screen.getResources().getStringArray(R.array.Audio496775_track_titles)[0], text(info, R.id.title_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio496775_track_descriptions)[0], text(info, R.id.description_text));
        // A bundled track has no artist, album, year or status-page data, so each of these views
        // must be hidden. The resource entry name labels any failing assertion.
        for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.album_text, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertFalse(screen.getResources().getResourceEntryName(id), shown(info, id));
        }
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void fileTagsShowAsSongTitle() throws Exception {
        start();
        String uri = "http://127.0.0.1:9/woof.mp3";
        // Registers a title tag for this exact URI with the metadata retriever shadow, so the
        // file's tags come from the shadow and not from a network read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, "Woof");
        showPlaylistOf(uri, AudioItem.Type.REMOTE_FILE);
        askTrackInfo();
        Dialog info = awaitInfoDialog();
        assertEquals("Radio Guk" + BR + BR + "Woof", text(info, R.id.title_text));
    }

    @Test
    public void liveStreamReadsStatusPage() throws Exception {
        // The page body is a comma-separated status line. The assertions below expect 5 and 3 in
        // the current-listeners line, 10 as peak, 100 as max and 128 as bitrate. Everything after
        // the sixth comma, commas included, is expected as the song title.
        server = Host.serve("text/html", "<html><body>5,1,10,100,3,128,Good Boy - Bark, Bark</body></html>".getBytes());
        start();
        showPlaylistOf(Host.url(server, "/"), AudioItem.Type.LIVE_STREAM);
        askTrackInfo();
        Dialog info = awaitInfoDialog();
        assertEquals("Radio Guk" + BR + BR + "Good Boy - Bark, Bark", text(info, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + BR
                + screen.getString(R.string.metadata_current_listeners, 5, 3) + BR
                + screen.getString(R.string.metadata_peak_listeners, 10) + BR
                + screen.getString(R.string.metadata_max_listeners, 100) + BR
                + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertEquals("Barks all day", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamWithoutStatusPageStillShowsDialog() throws Exception {
        // A body that is not an HTML status page must not stop the dialog: only the item title
        // shows and the status block stays hidden.
        server = Host.serve("audio/mpeg", "ID3 not a page".getBytes());
        start();
        showPlaylistOf(Host.url(server, "/"), AudioItem.Type.LIVE_STREAM);
        askTrackInfo();
        Dialog info = awaitInfoDialog();
        assertEquals("Radio Guk", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingProgressCancelsFetch() throws Exception {
        // The handler blocks on this latch for up to 10 seconds, which keeps the fetch in flight
        // while the test cancels it.
        CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] page = "<html><body>1,1,1,1,1,1,x</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        start();
        showPlaylistOf(Host.url(server, "/"), AudioItem.Type.LIVE_STREAM);
        askTrackInfo();
        // The task is captured before cancelling because cancellation is expected to set
        // screen.trackInfoTask to null.
        AudioLoadTask task = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);
        // Releasing the server after the cancel and waiting 200 ms lets the late response arrive.
        // The latest dialog must still not be an info dialog.
        release.countDown();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void recreationBringsInfoDialogBack() throws Exception {
        start();
        askTrackInfo();
        String title = text(awaitInfoDialog(), R.id.title_text);
        Bundle state = new Bundle();
        // The state Bundle is filled before the old activity is torn down, then passed to the new
        // launch, which replaces screen.
        controller.saveInstanceState(state).pause().stop().destroy();
        screen = host.<Audio496775>launch(state).get();
        // Robolectric's ShadowActivity keeps dialogs itself, so the test re-shows the managed
        // dialog as the platform's restoreManagedDialogs does.
        screen.showDialog(2);
        Dialog info = awaitInfoDialog();
        // The dialog must belong to the new activity and keep the title fetched before recreation.
        assertEquals(screen, info.getOwnerActivity());
        assertEquals(title, text(info, R.id.title_text));
        assertTrue(shown(info, R.id.description_text));
    }

    @Test
    public void recreationWhilePlaylistLoadsStillShowsInfo() throws Exception {
        start();
        askTrackInfo();
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // Sets the playlist manager's stored status to LOADING between destroy and relaunch, so
        // the new screen starts while the playlist appears to be loading. The info dialog must
        // still come back with the bundled first title.
        host.app.getSharedPreferences("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        screen = host.<Audio496775>launch(state).get();
        screen.showDialog(3);
        assertEquals(screen.getResources().getStringArray(R.array.Audio496775_track_titles)[0], text(awaitInfoDialog(), R.id.title_text));
    }
}
