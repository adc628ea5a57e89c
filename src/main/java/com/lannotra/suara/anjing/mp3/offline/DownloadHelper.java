package com.lannotra.suara.anjing.mp3.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a uri with an HTTP(S) GET into a file, reporting progress to a {@link Listener}.
 */
public final class DownloadHelper {
    public interface Listener {
        /**
         * Asked once the total size is known; the download reads at most this many bytes at a time.
         */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Told the bytes written so far; returning true stops the download.
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    /**
     * A response whose content type is one of unacceptableMimes (parameters ignored) is refused
     * with an IOException. A stopped or failed download leaves no file behind.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimes != null) {
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimes.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime + ": " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (listener.onProgress(progress)) {
                        return;
                    }
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
