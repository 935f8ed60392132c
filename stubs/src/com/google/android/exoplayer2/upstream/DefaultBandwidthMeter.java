// Stand-in for the modified ExoPlayer 2.x that ExoMediaPlayer was built against: no registry we can
// reach serves that fork, and the served ExoPlayer versions have other APIs.
// It measures nothing: the app only creates it to pass it on.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements TransferListener {
}
