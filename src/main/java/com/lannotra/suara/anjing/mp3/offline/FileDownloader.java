/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's extras. onHandleIntent reads the source URI
 * and target path, and downloadFile resolves the target file, holds a Wifi lock and hands the
 * transfer to DownloadHelper with a ProgressListener. The result becomes a downloaded, cancelled
 * or error broadcast. Cancellation travels the other way: onStartCommand, on the main thread, sees
 * a cancel intent before it is queued and sets volatile flags that the worker and the listener
 * check.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Action that onStartCommand treats as a cancel request; its FROM_URI and TIMESTAMP extras
     * select which download it applies to.
     */
    private static final String ACTION_CANCEL =
            "com.lannotra.suara.anjing.mp3.offline.FileDownloader.action.CANCEL";
    /**
     * Actions of the local broadcasts sent for each stage of a download, all with the default
     * category.
     */
    private static final String BROADCAST_DOWNLOADING =
            "com.lannotra.suara.anjing.mp3.offline.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED =
            "com.lannotra.suara.anjing.mp3.offline.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS =
            "com.lannotra.suara.anjing.mp3.offline.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ERROR =
            "com.lannotra.suara.anjing.mp3.offline.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED =
            "com.lannotra.suara.anjing.mp3.offline.FileDownloader.broadcast.CANCELLED";

    /**
     * Keys shared by request intents and broadcasts, since every broadcast copies the request's
     * extras.
     */
    private static final String EXTRA_FROM_URI =
            "com.lannotra.suara.anjing.mp3.offline.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP =
            "com.lannotra.suara.anjing.mp3.offline.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH =
            "com.lannotra.suara.anjing.mp3.offline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.lannotra.suara.anjing.mp3.offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.lannotra.suara.anjing.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE =
            "com.lannotra.suara.anjing.mp3.offline.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.lannotra.suara.anjing.mp3.offline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.lannotra.suara.anjing.mp3.offline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.lannotra.suara.anjing.mp3.offline.extra.ERROR_MESSAGE";

    /**
     * Created in onCreate; LocalBroadcastManager delivers only inside this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Describe the request now being handled; written on the worker thread and read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    /**
     * 0 when the request carried no timestamp, which turns off the stale-cancel check in
     * onStartCommand.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    ProgressListener downloadListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes the listener's next onProgress return true and stop
        // broadcasting progress.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Extend the normal onStartCommand so we can properly detect cancel intents and cancel the current download
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is stale only when both it and the current download carry a nonzero
                // timestamp and the cancel's is earlier: ts 100 against a current 200 is ignored,
                // while ts 0 or a current 0 always passes.
                boolean timestampOk = !(ts != 0 && timestamp != 0 && ts < timestamp);
                // Because && binds tighter than ||, a cancel with no URI stops whatever is
                // running; otherwise the URI must be non-empty, equal the current URI and pass the
                // timestamp check.
                if (fromUri == null || fromUri.length() > 0
                        && fromUri.equals(this.fromUri) && timestampOk) {

                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                    // Reports the current download's URI rather than the cancel intent's, which is
                    // null in the stop-all case.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel or not, goes to the superclass, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was already handled in onStartCommand and is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a request without that extra downloads again even if the
        // file exists.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error broadcast still carries the request's extras so a receiver can tell which
        // request failed.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes,
                overwrite, intent);

        // Checked before the result, so a cancelled download yields a cancelled broadcast even
        // when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null here means downloadFile already sent an error broadcast, so nothing more is sent.
        if (f != null) {
            broadcastDownloaded(fromUri, f.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false. Returns
     * null after an IOException, which it reports as an error broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimes, boolean overwrite, Intent intent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            // For a directory target the name comes from the URL, e.g. a URI ending in
            // /sounds/bark.mp3 gives bark.mp3 inside that directory.
            if (file.isDirectory()) {
                // derive a file name to place inside the target directory
                final String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    file = new File(file, fileName);
                } else {
                    // Thrown before the try, so no lock is held and no error broadcast is sent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // Skips the transfer and the downloading broadcast; onHandleIntent still reports the
            // file as downloaded.
            if (!overwrite && file.exists()) {
                return file;
            }

            // hold a Wifi lock to keep the Wifi connection active for the duration of the transfer
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (lock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however acquire went.
                    lock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged and the download goes on without the
                        // lock.
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // start the download
                broadcastDownloading(fromUri, file.getAbsolutePath(), intent);
                // A new listener for each download, with its own copy of the request intent;
                // onStartCommand and onDestroy reach its cancelled flag through this field.
                downloadListener = new ProgressListener(fromUri, new Intent(intent));
                DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimes, downloadListener);
                // return the target file
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // Releases only a held lock, which covers the case where acquire threw.
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return null;
    }

    /**
     * Each broadcast helper first copies the request's extras and then sets its own keys, so the
     * explicit URI and path override same-named extras.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            notificationIntent.putExtras(intent.getExtras());
        }
        notificationIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        notificationIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            notificationIntent.putExtras(intent.getExtras());
        }
        notificationIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        notificationIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Sent on each onProgress call; total is 0 until setTotalBytes has been called.
     */
    private void broadcastProgress(String fromUri, long progress, long total, Intent intent) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(FileDownloader.BROADCAST_PROGRESS);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            notificationIntent.putExtras(intent.getExtras());
        }
        notificationIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        notificationIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progress);
        notificationIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    private void broadcastError(String fromUri, String error, Intent intent) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(FileDownloader.BROADCAST_ERROR);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            notificationIntent.putExtras(intent);
        }
        notificationIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        notificationIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(FileDownloader.BROADCAST_CANCELLED);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            notificationIntent.putExtras(intent);
        }
        notificationIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Bridges DownloadHelper callbacks to progress broadcasts and carries the cancel flag set from
     * the main thread.
     */
    private final class ProgressListener implements DownloadHelper.Listener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2 MiB: 100,000,000 bytes gives 5,000,000,
            // 10,000,000 gives 500,000 so 2,097,152 is used, and an unset total of 0 also gives
            // 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Broadcasts the progress unless cancelled; returns true to stop the download.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.intent);
            }
            // The volatile flag is reread on each call, so a cancel set on the main thread takes
            // effect at the next progress step.
            return cancelled;
        }
    }
}
