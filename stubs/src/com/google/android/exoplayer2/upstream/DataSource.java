// Stand-in for the modified ExoPlayer 2.x that ExoMediaPlayer was built against: no registry we can
// reach serves that fork, and the served ExoPlayer versions have other APIs.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Reads the bytes of one Uri.
 */
public interface DataSource {

    /** Opens uri and returns its length in bytes, or -1 if unknown. */
    long open(Uri uri) throws IOException;

    /** Reads like InputStream.read: -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    interface Factory {

        DataSource createDataSource();
    }
}
