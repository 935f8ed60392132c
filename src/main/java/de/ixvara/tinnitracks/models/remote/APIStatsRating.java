/*
 * Parses a rating made of a script string, a map of texts and a map of videos, both maps keyed by
 * the keys of their JSON objects. FACTORY wraps the constructor in a try block, so any exception
 * thrown while parsing is printed and the result is null. It also returns null when there are no
 * texts or the script is null. Videos are optional, and each video entry goes through
 * APIStatsVideo.create, which can drop it.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils.FromJSONObjectFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIStatsRating {

    public static APIStatsRating create(JSONObject json) {
        return FACTORY.create(json);
    }

    public static APIStatsRating create() {
        return new APIStatsRating();
    }

    public static final FromJSONObjectFactory<APIStatsRating> FACTORY = new FromJSONObjectFactory<APIStatsRating>() {
        @Override
        public APIStatsRating create(JSONObject json) {
            if (json==null) {
                return null;
            }

            try {
                APIStatsRating instance = new APIStatsRating(json);
                // The texts object must be present and hold at least one key; for example
                // {"script":"x","texts":{}} yields null.
                if (instance.getTexts()==null || instance.getTexts().isEmpty()) { return null; }
                if (instance.getScript()==null) { return null; }

                return instance;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    private String script;
    private Map<String, String> mTexts;
    private Map<String, APIStatsVideo> mVideos;

    private APIStatsRating() { }

    private APIStatsRating(JSONObject src) throws JSONException {
        // getString throws JSONException when "script" is missing, which ends the constructor; the
        // factory catches it and returns null.
        script = src.getString("script");

        JSONObject jsonTexts = src.optJSONObject("texts");
        if (jsonTexts!=null) {
            mTexts = new HashMap<>();
            for (Iterator<String> iter = jsonTexts.keys(); iter.hasNext(); ) {
                String key = iter.next();
                // If getString throws for any key, the whole rating is discarded through the
                // factory's catch, not just that entry.
                String value = jsonTexts.getString(key);
                mTexts.put(key, value);
            }
        }

        JSONObject jsonVideos = src.optJSONObject("videos");
        if (jsonVideos!=null) {
            mVideos = new HashMap<>();
            for (Iterator<String> iter = jsonVideos.keys(); iter.hasNext(); ) {
                String key = iter.next();

                // optJSONObject yields null for a value that is not an object, and
                // APIStatsVideo.create returns null for null or source-less input, so such keys
                // are left out of the map.
                APIStatsVideo vid = APIStatsVideo.create(jsonVideos.optJSONObject(key));
                if (vid!=null) {
                    mVideos.put(key, vid);
                }
            }
        }
    }

    public String getScript() {
        return script;
    }

    public Map<String, String> getTexts() {
        return mTexts;
    }

    public Map<String, APIStatsVideo> getVideos() {
        return mVideos;
    }

    /**
     * True only when at least one video survived parsing; getVideos itself returns null when
     * "videos" was absent.
     */
    public boolean hasVideos() {
        return mVideos!=null && mVideos.size()>0;
    }
}
