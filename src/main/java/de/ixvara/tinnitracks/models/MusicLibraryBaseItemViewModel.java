/*
 * Holds an optional local track and optional conversion info, and getTrack gives back one track
 * chosen from them.
 */
package de.ixvara.tinnitracks.models;

import de.ixvara.tinnitracks.managers.music.MusicConversionInfo;

public class MusicLibraryBaseItemViewModel {

    private MusicTrack localTrack;

    private MusicConversionInfo conversionInfo;

    public MusicTrack getTrack() {
        // Conversion info wins when set, even if a local track is also set; with neither set, the
        // result is null.
        return conversionInfo != null ? conversionInfo.getMusicTrack() : localTrack;
    }

    public MusicTrack getLocalTrack() {
        return localTrack;
    }

    public MusicConversionInfo getConversionInfo() {
        return conversionInfo;
    }

    public void setLocalTrack(MusicTrack localTrack) {
        this.localTrack = localTrack;
    }

    public void setConversionInfo(MusicConversionInfo conversionInfo) {
        this.conversionInfo = conversionInfo;
    }
}
