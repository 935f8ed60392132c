// Stand-in for the modified ExoPlayer 2.x that ExoMediaPlayer was built against: no registry we can
// reach serves that fork, and the served ExoPlayer versions have other APIs.
// The fork's codec renderer fed MediaCodecTester (the app's own class, whose feeding methods are
// package-private); this pass-through "codec" takes its place in the same package.
package com.google.android.exoplayer2.mediacodec;

import java.nio.ByteBuffer;

/**
 * A codec that outputs its input unchanged. It hands one buffer to a MediaCodecTester as its first
 * input and as its first output, so the tester checks and calls onChecked.
 */
public final class PassThroughCodec {

    private PassThroughCodec() {
    }

    public static void process(MediaCodecTester tester, byte[] data, int length) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length).slice();
        tester.queueInputBuffer(buffer);
        tester.checkOutputBuffer(buffer);
    }
}
