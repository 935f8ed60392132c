package com.lorrirel.music;

import java.io.File;
import java.net.URL;

/**
 * getPlayableLength is in milliseconds, the unit FormatUtils.formatMillisMS takes, so 125400
 * displays as "2:05". getKey is the unique form; getIdent only identifies.
 */
public interface MusicPlayerItem {
    /**
     * @return The title of this item, or its filename if there is no title.
     */
    String getTitleOrFilename();

    /**
     * @return The subtitle of this item as it should be displayed.
     */
    String getSubtitleDisplayString();

    URL getArtworkURLOrDefault();

    /**
     * @return Length of this item in milliseconds.
     */
    long getPlayableLength();

    /**
     * @return True, if this item can be played, else false.
     */
    boolean isPlayable();

    /**
     * @return A string that can be used to identify this item.
     */
    String getIdent();

    /**
     * @return A file pointing to the local resource of this item.
     */
    File getFile();

    /**
     * @return An unique representation of this object.
     */
    String getKey();
}
