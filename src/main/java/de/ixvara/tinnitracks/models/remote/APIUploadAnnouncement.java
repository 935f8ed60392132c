/*
 * Describes one file to upload: an external reference, an MD5 string, a file name and six sound
 * tag strings. It is built either from JSON through create or getFactory, or from a device song
 * through createWithDeviceSong. A song carries neither extref nor MD5, so setExtref and setFileMD5
 * fill those in afterwards. toJSON writes all nine fields under the same keys the JSON constructor
 * reads.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.facades.DeviceMusicFacade;
import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.JSONUtils.FromJSONObjectFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class APIUploadAnnouncement {

    public static APIUploadAnnouncement create(JSONObject json) {
        return FACTORY.create(json);
    }

    /**
     * Private, but handed out through getFactory for callers that need a factory object.
     */
    private static final FromJSONObjectFactory<APIUploadAnnouncement> FACTORY = new FromJSONObjectFactory<APIUploadAnnouncement>() {
        @Override
        public APIUploadAnnouncement create(JSONObject json) {
            if (json==null) {
                return null;
            }

            return new APIUploadAnnouncement(json);
        }
    };

    private String extref;
    private String fileMD5;
    private String fileName;
    private String sndTagTitle;
    private String sndTagAlbum;
    private String sndTagArtist;
    private String sndTagComment;
    private String sndTagTrackNumber;
    private String sndTagDiscNumber;

    private APIUploadAnnouncement() {
    }

    private APIUploadAnnouncement(JSONObject src) {
        if (src == null) {
            return;
        }

        this.extref = JSONUtils.optString(src, "extref");
        this.fileMD5 = JSONUtils.optString(src, "md5");
        this.fileName = JSONUtils.optString(src, "file_name");
        this.sndTagTitle = JSONUtils.optString(src, "snd_tag_title");
        this.sndTagAlbum = JSONUtils.optString(src, "snd_tag_album");
        this.sndTagArtist = JSONUtils.optString(src, "snd_tag_artist");
        this.sndTagComment = JSONUtils.optString(src, "snd_tag_comment");
        this.sndTagTrackNumber = JSONUtils.optString(src, "snd_tag_track_number");
        this.sndTagDiscNumber = JSONUtils.optString(src, "snd_tag_disc_number");
    }

    public static APIUploadAnnouncement createWithDeviceSong(DeviceMusicFacade.DeviceSong src) {
        // src is dereferenced at once, so a null song throws; extref and fileMD5 stay null until
        // their setters are called.
        APIUploadAnnouncement instance = new APIUploadAnnouncement();

        instance.fileName = src.getFilename();
        instance.sndTagTitle = src.getTitle();
        instance.sndTagAlbum = src.getAlbum();
        instance.sndTagArtist = src.getArtist();
        // Set to an empty string instead of null, so toJSON writes the key even though the song
        // supplies no comment.
        instance.sndTagComment = "";
        instance.sndTagTrackNumber = src.getTrackNumber();
        instance.sndTagDiscNumber = src.getDiscNumber();

        return instance;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // org.json removes a key when put receives null, so any field still null, such as extref
        // before setExtref, is absent from the output.
        try {
            result.put("extref", extref);
            result.put("md5", fileMD5);
            result.put("file_name", fileName);
            result.put("snd_tag_title", sndTagTitle);
            result.put("snd_tag_album", sndTagAlbum);
            result.put("snd_tag_artist", sndTagArtist);
            result.put("snd_tag_comment", sndTagComment);
            result.put("snd_tag_track_number", sndTagTrackNumber);
            result.put("snd_tag_disc_number", sndTagDiscNumber);
        } catch (JSONException e) {
            // The object is returned even after a failure, holding only the keys put before it.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Call before toJSON, or "extref" is left out of the output.
     */
    public void setExtref(String extref) {
        this.extref = extref;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    public static JSONUtils.FromJSONObjectFactory<APIUploadAnnouncement> getFactory() {
        return FACTORY;
    }

    public String getExtref() {
        return extref;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSndTagTitle() {
        return sndTagTitle;
    }

    public String getSndTagAlbum() {
        return sndTagAlbum;
    }

    public String getSndTagArtist() {
        return sndTagArtist;
    }

    public String getSndTagComment() {
        return sndTagComment;
    }

    public String getSndTagTrackNumber() {
        return sndTagTrackNumber;
    }

    public String getSndTagDiscNumber() {
        return sndTagDiscNumber;
    }
}
