/*
 * RecyclerView that drops its adapter once the view leaves the window, so a detached view no
 * longer holds the adapter or its bound item views; the three constructors only pass through to
 * RecyclerView.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A simple RecyclerView which detaches its adapter when Detached
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true asks RecyclerView to also remove and recycle the item views it currently
        // shows.
        swapAdapter(null, true);
    }
}
