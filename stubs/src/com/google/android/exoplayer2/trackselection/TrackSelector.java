// Stand-in for the modified ExoPlayer 2.x that ExoMediaPlayer was built against: no registry we can
// reach serves that fork, and the served ExoPlayer versions have other APIs.
// The stand-in player plays the one stream it is given, so there is nothing to select.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelector {
}
