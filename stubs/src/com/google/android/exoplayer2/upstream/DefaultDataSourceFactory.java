// Stand-in for the modified ExoPlayer 2.x that ExoMediaPlayer was built against: no registry we can
// reach serves that fork, and the served ExoPlayer versions have other APIs.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens http(s) URLs (such as the app's local media server), asset:/// files, content:// and
 * file:// Uris, and plain paths.
 */
public class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
        this.context = context;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new StreamDataSource();
    }

    private class StreamDataSource implements DataSource {

        private InputStream stream;
        private HttpURLConnection connection;

        @Override
        public long open(Uri uri) throws IOException {
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                stream = connection.getInputStream();
                return connection.getContentLengthLong();
            } else if ("asset".equals(scheme)) {
                String path = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
                long length = -1;
                try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
                    length = fd.getLength();
                } catch (IOException | RuntimeException e) {
                    // A compressed asset has no descriptor; its length stays unknown. Under
                    // Robolectric on Java 17, closing the descriptor throws InaccessibleObjectException.
                }
                stream = context.getAssets().open(path);
                return length;
            } else if ("content".equals(scheme)) {
                stream = context.getContentResolver().openInputStream(uri);
                if (stream == null) {
                    throw new IOException("Cannot open " + uri);
                }
                return -1;
            } else {
                File file = new File(uri.getPath());
                stream = new FileInputStream(file);
                return file.length();
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return stream.read(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            try {
                if (stream != null) {
                    stream.close();
                }
            } finally {
                stream = null;
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }
    }
}
