/*
 * Declares the event types that the media player service posts through EventUtils. Each one
 * carries only the posting service as its sender and differs from the others only by class, so
 * subscribers tell them apart by type and read any details back from the sender.
 */
package de.ixvara.tinnitracks.media;

import com.lorrirel.utils.EventUtils;

public final class BaseMediaPlayerEvents {
    /**
     * Common base that fixes the sender type to a BaseMediaPlayerService of any item type.
     */
    public static abstract class MediaPlayerServiceEvent extends EventUtils.SenderEvent<BaseMediaPlayerService<?>> {
        public MediaPlayerServiceEvent(BaseMediaPlayerService<?> sender) {
            super(sender);
        }
    }

    public static final class MediaPlayerServiceDidUpdateState extends MediaPlayerServiceEvent {
        public MediaPlayerServiceDidUpdateState(BaseMediaPlayerService<?> sender) {
            super(sender);
        }
    }

    public static final class MediaPlayerServiceDidUpdateCurrentItem extends MediaPlayerServiceEvent {
        public MediaPlayerServiceDidUpdateCurrentItem(BaseMediaPlayerService<?> sender) {
            super(sender);
        }
    }

    /**
     * Posted on every tick of the service's position ticker. That ticker runs only between the
     * switch to PLAYING and the switch to STOPPED.
     */
    public static final class MediaPlayerServiceDidUpdatePlaybackPosition extends MediaPlayerServiceEvent {
        public MediaPlayerServiceDidUpdatePlaybackPosition(BaseMediaPlayerService<?> sender) {
            super(sender);
        }
    }

    public static final class MediaPlayerServiceDidUpdatePlaylistMode extends MediaPlayerServiceEvent {
        public MediaPlayerServiceDidUpdatePlaylistMode(BaseMediaPlayerService<?> sender) {
            super(sender);
        }
    }

    public static final class MediaPlayerServiceDidUpdateRepeatMode extends MediaPlayerServiceEvent {
        public MediaPlayerServiceDidUpdateRepeatMode(BaseMediaPlayerService<?> sender) {
            super(sender);
        }
    }

    public static final class MediaPlayerServiceClear extends MediaPlayerServiceEvent {
        public MediaPlayerServiceClear(BaseMediaPlayerService<?> sender) {
            super(sender);
        }
    }

    /**
     * Posted for both plugging and unplugging, so a subscriber must ask the sender's
     * isHeadsetPlugged to learn which one happened.
     */
    public static final class MediaPlayerHeadphonePlugEvent extends MediaPlayerServiceEvent {
        public MediaPlayerHeadphonePlugEvent(BaseMediaPlayerService<?> sender) {
            super(sender);
        }
    }

    public static final class MediaPlayerServiceDidRemoteUpdateState extends MediaPlayerServiceEvent {
        public MediaPlayerServiceDidRemoteUpdateState(BaseMediaPlayerService<?> sender) {
            super(sender);
        }
    }
}
