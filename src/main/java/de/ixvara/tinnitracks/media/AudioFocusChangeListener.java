/*
 * Requests media audio focus for a player service and reacts to focus changes. A transient loss
 * pauses playback if it was playing and records the time. A later full gain resumes playback only
 * if that loss was under five seconds ago. Every other change, including permanent loss and
 * ducking, does nothing. init must run before abandon because both use the AudioManager it looks
 * up.
 */
package de.ixvara.tinnitracks.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import org.joda.time.DateTime;

public class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

    private final BaseMediaPlayerService service;
    private AudioManager mAudioManager;
    private boolean wasPlaying = false;
    private DateTime audioFocusLostAt = null;

    public AudioFocusChangeListener(BaseMediaPlayerService service) {
        this.service = service;
    }

    public void init() {
        // The lookup happens here rather than in the constructor, because the service builds this
        // object during field initialisation, before its onCreate has given it a usable context.
        mAudioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

        // auto resume playback when regained

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // On Android O and later the request accepts delayed gain, so focus may arrive later
            // through onAudioFocusChange with AUDIOFOCUS_GAIN instead of right away.
            AudioFocusRequest mFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(this)
                            .build();

            mAudioManager.requestAudioFocus(mFocusRequest);
        } else {
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        }
    }

    public void abandon() {
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Example: focus is lost at t and regained at t+3 s; now minus 5 s is t-2 s, which
                // is before t, so playback resumes. Regained at t+7 s, the value is t+2 s, so
                // playback stays paused. The saved state is cleared either way.
                if (service != null && !service.isPlaying() && audioFocusLostAt != null && wasPlaying && DateTime.now().minusSeconds(5).isBefore(audioFocusLostAt)) {
                    service.resumePlayback(true);
                }
                wasPlaying = false;
                audioFocusLostAt = null;
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // pause the player while focus is temporarily lost
                if (service != null && service.isPlaying() && audioFocusLostAt == null) {
                    wasPlaying = true;
                    audioFocusLostAt = DateTime.now();
                    service.pausePlayback(true);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            default:
                break;
        }
    }
}
