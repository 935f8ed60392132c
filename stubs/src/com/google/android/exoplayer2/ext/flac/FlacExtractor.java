// Stand-in for the modified ExoPlayer 2.x that ExoMediaPlayer was built against: no registry we can
// reach serves that fork, and the served ExoPlayer versions have other APIs.
// Only the static switch the app writes is here; the stand-in player does not decode FLAC.
package com.google.android.exoplayer2.ext.flac;

public final class FlacExtractor {

    /** Set by the app from MediaCodecTester's result. */
    public static boolean hack;

    private FlacExtractor() {
    }
}
