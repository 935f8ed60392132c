// Stand-in for the modified ExoPlayer 2.x that ExoMediaPlayer was built against: no registry we can
// reach serves that fork, and the served ExoPlayer versions have other APIs.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
