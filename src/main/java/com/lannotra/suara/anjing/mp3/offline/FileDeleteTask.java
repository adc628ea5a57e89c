/*
 * Deletes the given paths on a background thread and hands one combined result to an optional
 * listener on the main thread.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that no longer exists counts as deleted; a failed delete clears success but
            // the loop goes on, and an empty path list gives true.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleted(success);
        }
    }
}
