// Stand-in for the modified ExoPlayer 2.x that ExoMediaPlayer was built against: no registry we can
// reach serves that fork, and the served ExoPlayer versions have other APIs.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.mediacodec.MediaCodecTester;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * A player that hands the first bytes of each prepared media to mediaCodecTester while it has
     * not checked yet.
     */
    public static SimpleExoPlayer newTestInstance(Context context, TrackSelector trackSelector, LoadControl loadControl,
                                                  MediaCodecTester mediaCodecTester) {
        return new SimpleExoPlayer(mediaCodecTester);
    }
}
