// Stand-in for the modified ExoPlayer 2.x that ExoMediaPlayer was built against: no registry we can
// reach serves that fork, and the served ExoPlayer versions have other APIs.
// Only a parameter type of ExoPlayer.EventListener; the stand-in player never reports tracks.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
