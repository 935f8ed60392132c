/*
 * Builds a read-only view of one uploaded track from a server JSON object. The constructor copies
 * the top-level flags and file data, then reads the optional "snd_meta", "coverart",
 * "snd_tag_meta" and "conversion" sub-objects; when a sub-object is missing, its fields keep their
 * Java defaults. One factory serves both the single-object and the array entry point, and it
 * rejects objects without an "id". Two derived answers combine the track's own flags with its
 * nested APIConvertedTrack: isDownloadable requires a finished conversion that can be reached, and
 * shouldReconvert flags convertible tracks whose conversion used old parameter versions.
 */
package de.ixvara.tinnitracks.models.remote;

import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrirel.utils.JSONUtils;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIUploadedTrack {

    /**
     * Shared parser for both create overloads. A null object, or one whose "id" yields no
     * identifier, gives null, so no returned track lacks a remote identifier.
     */
    private static final JSONUtils.FromJSONObjectFactory<APIUploadedTrack> FACTORY = new JSONUtils.FromJSONObjectFactory<APIUploadedTrack>() {
        @Override
        public APIUploadedTrack create(@Nullable JSONObject object) {
            if (null != object) {
                APIUploadedTrack result = new APIUploadedTrack(object);
                if (null != result.identifier) {
                    return result;
                }
            }
            return null;
        }
    };

    private String identifier;
    private String localIdentifier;
    private DateTime uploadDate;
    private boolean demoTrack;
    private boolean available;
    private boolean convertable;
    private boolean deleteable;
    private boolean playable;
    /**
     * Holds milliseconds, not the seconds the server sends; see the conversion in the constructor.
     */
    private long playableLength;
    private String licence;
    private String fileName;
    private long fileSize;
    private String fileMD5;
    private String metaFileType;
    private int metaLength;
    private int metaSamplingRate;
    private URL coverartURL;
    private int coverartWidth;
    private int coverartHeight;
    /**
     * Is 1.0 when "coverart" exists but has no "brightness", and 0.0 when "coverart" itself is
     * absent, because the field then keeps its Java default.
     */
    private double coverartBrightness;
    private String tagMetaTitle;
    private String tagMetaArtist;
    private String tagMetaAlbum;
    private String tagMetaDiscNumber;
    private String tagMetaTrackNumber;

    private APIConvertedTrack convertedTrack;

    /**
     * Holds at most one id, the one of the nested conversion. It is empty when there is no
     * conversion or the conversion has no identifier.
     */
    private Set<String> cachableConversionIds;

    private APIUploadedTrack() {

    }

    private APIUploadedTrack(@NonNull JSONObject json) {
        identifier = JSONUtils.optString(json, "id");
        localIdentifier = JSONUtils.optString(json, "extref");
        uploadDate = JSONUtils.optDateTimeFromMillis(json, "upload_date");
        demoTrack = json.optBoolean("demo_track", false);

        available = json.optBoolean("available", false);
        convertable = json.optBoolean("convertable", false);
        deleteable = json.optBoolean("deletable", false);
        playable = json.optBoolean("playable", false);

        // Multiplying by DateUtils.SECOND_IN_MILLIS (1000) turns seconds into milliseconds, so 90
        // becomes 90000, and a missing key gives 0.
        playableLength = json.optLong("playable_seconds", 0) * DateUtils.SECOND_IN_MILLIS;
        licence = JSONUtils.optString(json, "licence");
        fileName = JSONUtils.optString(json, "file_name");
        fileSize = json.optLong("file_size", 0);
        fileMD5 = JSONUtils.optString(json, "md5");


        // Each optional block below runs only when its sub-object is present; otherwise those
        // fields stay null, 0 or 0.0.
        JSONObject meta = json.optJSONObject("snd_meta");
        if (null != meta) {
            metaFileType = JSONUtils.optString(meta, "file_type");
            metaLength = meta.optInt("length", 0);
            metaSamplingRate = meta.optInt("sampling_rate", 0);
        }

        JSONObject coverArt = json.optJSONObject("coverart");
        if (null != coverArt) {
            coverartURL = JSONUtils.optURL(coverArt, "file");
            coverartWidth = coverArt.optInt("width", 0);
            coverartHeight = coverArt.optInt("height", 0);
            coverartBrightness = coverArt.optDouble("brightness", 1.0);
        }

        JSONObject tagMeta = json.optJSONObject("snd_tag_meta");
        if (null != tagMeta) {
            tagMetaTitle = JSONUtils.optString(tagMeta, "title");
            tagMetaArtist = JSONUtils.optString(tagMeta, "artist");
            tagMetaAlbum = JSONUtils.optString(tagMeta, "album");
            tagMetaDiscNumber = JSONUtils.optString(tagMeta, "disc_number");
            tagMetaTrackNumber = JSONUtils.optString(tagMeta, "track_number");
        }

        // Without a "conversion" object convertedTrack stays null; otherwise it holds whatever
        // APIConvertedTrack.create returns, which is why later code still checks it for null.
        JSONObject ability = json.optJSONObject("conversion");
        if (null != ability) {
            convertedTrack = APIConvertedTrack.create(ability);
        }

        // The set is built locally and then assigned, so after JSON construction the field is
        // never null, only possibly empty.
        Set<String> identifiers = new HashSet<>();
        if (null != convertedTrack && null != convertedTrack.getIdentifier()) {
            identifiers.add(convertedTrack.getIdentifier());
        }
        cachableConversionIds = identifiers;
    }

    public static APIUploadedTrack create(@Nullable final JSONObject json) {
        return FACTORY.create(json);
    }

    /**
     * Each element goes through the same FACTORY, so the "id" rule applies per element; how
     * rejected elements appear in the list is decided by JSONUtils.unpackArrayOfJSONObjects.
     */
    public static List<APIUploadedTrack> create(@Nullable final JSONArray json) {
        return JSONUtils.unpackArrayOfJSONObjects(json, FACTORY);
    }

    /**
     * Returns the same value as getIdentifier.
     */
    @Nullable
    public String getRemoteIdentifier() {
        return identifier;
    }

    @Nullable
    public String getLocalIdentifier() {
        return localIdentifier;
    }

    @Nullable
    public DateTime getUploadDate() {
        return uploadDate;
    }

    public boolean getDemoTrack() {
        return demoTrack;
    }

    public boolean isPlayable() {
        return playable;
    }

    public long getPlayableLength() {
        return playableLength;
    }

    @Nullable
    public String getLicence() {
        return licence;
    }

    @Nullable
    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    @Nullable
    public String getFileMD5() {
        return fileMD5;
    }

    @Nullable
    public String getMetaFileType() {
        return metaFileType;
    }

    public int getMetaLength() {
        return metaLength;
    }

    public int getMetaSamplingRate() {
        return metaSamplingRate;
    }

    @Nullable
    public String getTagMetaTitle() {
        return tagMetaTitle;
    }

    @Nullable
    public String getTagMetaArtist() {
        return tagMetaArtist;
    }

    @Nullable
    public String getTagMetaAlbum() {
        return tagMetaAlbum;
    }

    @Nullable
    public String getTagMetaTrackNumber() {
        return tagMetaTrackNumber;
    }

    @Nullable
    public String getTagMetaDiscNumber() {
        return tagMetaDiscNumber;
    }

    @Nullable
    public APIConvertedTrack getConvertedTrack() {
        return convertedTrack;
    }

    public Set<String> getCachableConversionIds() {
        return cachableConversionIds;
    }

    /**
     * All four conditions must hold: the track is playable, the conversion exists with validated
     * status DONE, it has a file URL, and it reports itself available. For example, a playable
     * track whose conversion is DONE with a URL but not available gives false.
     */
    public boolean isDownloadable() {
        if (!playable) return false;
        boolean downloadable = convertedTrack != null && convertedTrack.getStatusValidated() == APIConvertedTrack.APIConvertedTrackStatus.DONE && convertedTrack.getFileURL() != null;
        if (!downloadable) {
            return false;
        }
        // This point is reached only when downloadable is true, which already proved that
        // convertedTrack is non-null.
        if (!convertedTrack.isAvailable()) {
            return false;
        }
        return true;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isConvertable() {
        return convertable;
    }

    public double getCoverartBrightness() {
        return coverartBrightness;
    }

    public int getCoverartHeight() {
        return coverartHeight;
    }

    public URL getCoverartURL() {
        return coverartURL;
    }

    public int getCoverartWidth() {
        return coverartWidth;
    }

    public boolean isDeleteable() {
        return deleteable;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Non-convertible tracks never need reconversion. Otherwise the result is true only when the
     * conversion's release, major and minor parameter versions are all present and each is within
     * its bound.
     */
    public boolean shouldReconvert() {
        if (!convertable) return false;

        if (null != convertedTrack) {
            Integer release = convertedTrack.getConversionParamVersionRelease();
            Integer major = convertedTrack.getConversionParamVersionMajor();
            Integer minor = convertedTrack.getConversionParamVersionMinor();

            // conversions made with parameters up to 1.1.8 are outdated
            if (release != null && major != null && minor != null
                    && release <= 1 && major <= 1 && minor <= 8) {
                // For example, 1.1.8 and 1.0.3 return true, 1.1.9 fails minor <= 8, and 1.2.0
                // fails major <= 1; any null part also gives false.
                return true;
            }
        }

        return false;
    }

}
