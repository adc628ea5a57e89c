/*
 * Fetches a stream's status page in the background, caps and decodes it, and parses the comma list
 * between the body tags into a StreamMetadata that reaches the caller through the wrapped
 * callback. Network errors and a malformed page both end in StreamMetadata.empty().
 */
package com.lannotra.suara.anjing.mp3.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's status page "&lt;stream&gt;/7.html", whose body is the list
 * "current listeners,status,peak,max,unique,bitrate,song title". Anything else gives
 * {@link StreamMetadata#empty()}.
 */
public class MetadataFetchTask extends AudioLoadTask<String> {
    public interface MetadataFetchedCallback {
        void onMetadataFetched(StreamMetadata metadata);
    }

    public MetadataFetchTask(final MetadataFetchedCallback callback) {
        // Adapts the caller's callback to the AudioLoadedCallback the base task delivers its
        // result to.
        super(new AudioLoadedCallback() {
            @Override
            public void onAudioLoaded(StreamMetadata metadata) {
                callback.onMetadataFetched(metadata);
            }
        });
    }

    @Override
    protected StreamMetadata doInBackground(String... streams) {
        String stream = streams[0];
        if (stream.endsWith("/")) stream = stream.substring(0, stream.length() - 1);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream + "/7.html").openConnection();
            // SHOUTcast answers other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reading stops at end of stream, on cancel, or once the page has reached 65536
                // bytes; the size is checked after each read, so the chunk read at that moment is
                // dropped and at most 69631 bytes (65535 plus one 4096-byte buffer) are kept.
                for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            return parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return StreamMetadata.empty();
        }
    }

    private static StreamMetadata parse(String page) {
        int start = page.toLowerCase().indexOf("<body>");
        int end = page.toLowerCase().indexOf("</body>");
        // end is -1 when the closing tag is absent, so this also rejects a page with only an
        // opening tag, or with the closing tag first.
        if (start < 0 || end < start) return StreamMetadata.empty();
        // The limit of 7 keeps commas inside the song title: "<body>3,1,10,100,5,128,A, B</body>"
        // gives seven fields with title "A, B"; start + 6 skips the "<body>" tag itself.
        String[] fields = page.substring(start + 6, end).trim().split(",", 7);
        if (fields.length < 7) return StreamMetadata.empty();
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
