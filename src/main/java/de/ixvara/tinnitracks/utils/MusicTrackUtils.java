/*
 * Sorts tracks, albums and artists for list display with locale-aware string comparison. A sort
 * mode is expanded into an ordered list of track fields. Each field is compared in turn with a
 * primary-strength Collator, and the first field that differs decides the order. Null values sort
 * after non-null ones. For the first field only, values that IndexPathItem places in no A–Z
 * section are pushed after the values that get one. A descending sort negates the whole result, so
 * null and no-section items move to the front.
 */
package de.ixvara.tinnitracks.utils;

import com.lorrirel.utils.StringUtils;
import com.lorrirel.utils.indexpathmodel.IndexPathItem;

import de.ixvara.tinnitracks.models.MusicAlbum;
import de.ixvara.tinnitracks.models.MusicArtist;
import de.ixvara.tinnitracks.models.MusicTrack;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MusicTrackUtils {

    public enum MusicTrackSortMode {
        ARTIST, TITLE, ALBUM
    }

    private enum MusicTrackField {
        TITLE_OR_FILENAME,
        ARTIST,
        ALBUM,
        DISC_NUMBER,
        TRACK_NUMBER
    }

    /**
     * Returns the string that a field is compared by. Disc and track numbers go through
     * StringUtils.padLeft with width 12 before the collator compares them as strings.
     */
    private static String getValueForKey(MusicTrackField key, MusicTrack musicTrack) {
        switch (key) {
            case TITLE_OR_FILENAME:
                return musicTrack.getTitleOrFilename();
            case ARTIST:
                return musicTrack.getArtist();
            case ALBUM:
                return musicTrack.getAlbum();
            case DISC_NUMBER:
                return StringUtils.padLeft(musicTrack.getDiscNumber(), 12);
            case TRACK_NUMBER:
                return StringUtils.padLeft(musicTrack.getTrackNumber(), 12);
        }
        return null;
    }

    /**
     * Gives the field order for a mode. The first entry is the primary key, which is also the one
     * checked for section placement, and the later entries break ties. A null sortMode throws
     * NullPointerException in the switch.
     */
    private static MusicTrackField[] getSortFields(MusicTrackSortMode sortMode) {
        switch (sortMode) {
            case ARTIST:
                return new MusicTrackField[]{
                        MusicTrackField.ARTIST,
                        MusicTrackField.TITLE_OR_FILENAME
                };
            case TITLE:
                return new MusicTrackField[]{
                        MusicTrackField.TITLE_OR_FILENAME,
                        MusicTrackField.ARTIST,
                };
            case ALBUM:
                return new MusicTrackField[]{
                        MusicTrackField.ALBUM,
                        MusicTrackField.DISC_NUMBER,
                        MusicTrackField.TRACK_NUMBER,
                        MusicTrackField.TITLE_OR_FILENAME
                };
        }
        return null;
    }

    /**
     * Uses a collator for the default locale at PRIMARY strength, which treats case and accent
     * differences as equal, so "a", "A" and "á" compare as 0.
     */
    public static Collator stringValueCompareOptions() {
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        return collator;
    }

    public static Collator stringValueSortOptions() {
        final Collator collator = stringValueCompareOptions();
        return collator;
    }

    /**
     * Sorts the given list in place and returns that same list. Names are compared by
     * compareNullableString.
     */
    public static List<MusicAlbum> sortMusicAlbums(List<MusicAlbum> albums, final boolean ascSort) {
        Collections.sort(albums, new Comparator<MusicAlbum>() {

            @Override
            public int compare(MusicAlbum album1, MusicAlbum album2) {
                return compareNullableString(album1.getName(), album2.getName(), ascSort);
            }
        });

        return albums;
    }

    public static List<MusicArtist> sortMusicArtists(List<MusicArtist> artists, final boolean ascSort) {
        Collections.sort(artists, new Comparator<MusicArtist>() {

            @Override
            public int compare(MusicArtist artist1, MusicArtist artist2) {
                return compareNullableString(artist1.getName(), artist2.getName(), ascSort);
            }
        });

        return artists;
    }

    /**
     * Sorts a copy, so the caller's list is left untouched. A null input returns null. The
     * collator and the field list are built once and captured by the comparator.
     */
    public static List<MusicTrack> sortMusicTracks(List<MusicTrack> musicTracks, MusicTrackSortMode sortMode, final boolean ascSort) {
        final Collator collator = stringValueSortOptions();
        final MusicTrackField[] sortFields = getSortFields(sortMode);

        List<MusicTrack> sortedMusicTracks = null;
        if (musicTracks != null) {
            sortedMusicTracks = new ArrayList<>(musicTracks);
        }
        if (sortedMusicTracks != null) {
            Collections.sort(sortedMusicTracks, new Comparator<MusicTrack>() {

                @Override
                public int compare(MusicTrack d1, MusicTrack d2) {
                    if (sortFields != null) {
                        boolean firstField = true;
                        for (MusicTrackField sortField : sortFields) {
                            String s1 = getValueForKey(sortField, d1);
                            String s2 = getValueForKey(sortField, d2);

                            // Null values sort after non-null ones. For example, a track with no
                            // album comes after "Abbey Road" in an ascending ALBUM sort.
                            int ret = 0;
                            if (s1 == null && s2 == null) {
                                ret = 0;
                            } else if (s1 == null) {
                                ret = 1;
                            } else if (s2 == null) {
                                ret = -1;
                            } else {
                                ret = collator.compare(s1, s2);
                            }

                            // This overrides the collator's result. If the first field of one
                            // track gets an A–Z section and the other's gets none, the first track
                            // sorts ahead whatever the collation says. When both or neither get a
                            // section, the collator result stands.
                            if (firstField) {
                                // for correct identification of songs which will be sorted into the "...unknown..." section, so they will
                                // be moved down:
                                boolean w1 = willBeSortedIntoOtherSection(s1);
                                boolean w2 = willBeSortedIntoOtherSection(s2);

                                if (w1 && !w2) {
                                    ret = 1;
                                } else if (!w1 && w2) {
                                    ret = -1;
                                }
                            }
                            firstField = false;

                            // Negating here also reverses the null and section ordering, so in a
                            // descending sort those items come first.
                            if (ret != 0) {
                                if (ascSort == false) {
                                    ret = -ret;
                                }
                                return ret;
                            }
                        }
                    }

                    return 0;
                }
            });
        }

        return sortedMusicTracks;
    }


    /**
     * True when IndexPathItem returns no section name for the string against the A–Z characters. A
     * new collator is built on every call, which means twice per comparison of the first field.
     */
    private static boolean willBeSortedIntoOtherSection(String str) {
        Collator collator = stringValueCompareOptions();

        String sectionName = IndexPathItem.getIndexPathItemSectionNameByFirstCharacter(str, IndexPathItem.getIndexPathItemCharactersAZ(), null, collator);
        return (sectionName == null);
    }

    /**
     * Applies the same null-last and negate-when-descending rules as the track comparator, but
     * with no section handling.
     */
    private static int compareNullableString(String nullableStr1, String nullableStr2, boolean ascendingSort) {
        Collator collator = stringValueSortOptions();
        int ret;
        if (nullableStr1 == null && nullableStr2 == null) {
            ret = 0;
        } else if (nullableStr1 == null) {
            ret = 1;
        } else if (nullableStr2 == null) {
            ret = -1;
        } else {
            ret = collator.compare(nullableStr1, nullableStr2);
        }

        if (ret != 0) {
            if (ascendingSort == false) {
                ret = -ret;
            }
            return ret;
        }

        return ret;
    }


}
