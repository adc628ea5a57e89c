/*
 * Launches the app's main screen in Robolectric and prints a plain-text picture of it. start() has
 * Host build the activity with no saved state. describe then reads the toolbar title, each
 * laid-out row of the recycler list and the playback controls by view id, and the result goes to
 * standard output.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app in Robolectric, its host, and prints what the screen shows. Run
 * with "mvn -q test -Pstart"; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Only rows the RecyclerView currently holds as children are listed, so rows not laid out or
     * scrolled away are absent. A row whose row_current view is visible is marked with "> ".
     */
    static String describe(Activity screen) {
        StringBuilder out = new StringBuilder();
        out.append("Title: ").append(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()).append('\n');
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(row.findViewById(R.id.row_current).getVisibility() == View.VISIBLE ? "> " : "  ")
                    .append(text(row, R.id.row_title)).append(" - ").append(text(row, R.id.row_description)).append('\n');
        }
        // A visible play button prints [PLAY] and any other visibility prints [PAUSE]. The times
        // and track title are looked up from the window's decor view rather than from a list row.
        out.append("Controls: ").append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[PLAY]" : "[PAUSE]")
                .append(' ').append(text(screen.getWindow().getDecorView(), R.id.time_current))
                .append(" / ").append(text(screen.getWindow().getDecorView(), R.id.time_total))
                .append("  ").append(text(screen.getWindow().getDecorView(), R.id.track_title));
        return out.toString();
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }

    @Test
    public void start() throws Exception {
        Activity screen = new Host().launch(null).get();
        System.out.println(describe(screen));
    }
}
