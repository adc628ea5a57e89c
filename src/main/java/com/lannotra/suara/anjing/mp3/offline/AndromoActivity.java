package com.lannotra.suara.anjing.mp3.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the layout's own toolbar as action bar,
 * with an Up button when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether another screen of the app, one of the activity's parent class names, exists
     * to go up to.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) return false;
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName())) continue;
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Subclasses inflate their own menu first; this screen base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called with a color picked from the toolbar's image and a text color readable on it; -1
     * means none. This app's toolbars show no image.
     */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }

    /**
     * Called when an ad may be loaded late; the ad network is not part of this app.
     */
    public void onDelayedAdLoad() {
    }
}
