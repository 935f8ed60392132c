/*
 * Parses a video description: an optional notification plan of integers and a set of video URLs
 * keyed by width. Only sources that have a url, a width and format exactly "mp4" are kept, in a
 * TreeMap so widths iterate in ascending order. FACTORY returns null when no source qualifies.
 * getURLFor then picks the widest kept source not wider than the requested width, falling back to
 * the narrowest.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.JSONUtils.FromJSONObjectFactory;

import java.util.Collections;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIStatsVideo {

    public static APIStatsVideo create(JSONObject json) {
        return FACTORY.create(json);
    }

    public static final FromJSONObjectFactory<APIStatsVideo> FACTORY = new FromJSONObjectFactory<APIStatsVideo>() {
        @Override
        public APIStatsVideo create(JSONObject json) {
            if (json==null) {
                return null;
            }

            APIStatsVideo instance = new APIStatsVideo(json);
            if (instance.videos==null || instance.videos.size()==0) {
                return null;
            }

            return instance;
        }
    };

    private List<Integer> notificationPlan;
    private Map<Integer, String> videos;

    private APIStatsVideo() { }

    private APIStatsVideo(JSONObject src) {
        if (src==null) {
            return;
        }

        JSONArray jsonNotificationPlan = src.optJSONArray("notify_plan");
        List<Integer> notificationPlan = null;
        if (jsonNotificationPlan!=null) {
            notificationPlan = JSONUtils.listOfInteger(jsonNotificationPlan);
        }

        // TreeMap keeps widths sorted ascending, which getURLFor relies on; two sources with the
        // same width leave only the later URL.
        Map<Integer, String> videos = new TreeMap<>();
        JSONArray jsonSources = src.optJSONArray("sources");
        if (jsonSources!=null) {
            for (int i=0; i<jsonSources.length(); ++i) {
                try {
                    // getJSONObject throws when the element is not an object; the catch below
                    // prints it and skips just that element.
                    JSONObject jsonSource = jsonSources.getJSONObject(i);

                    String url = JSONUtils.optString(jsonSource, "url");
                    Integer width = JSONUtils.optInteger(jsonSource, "width");
                    String format = JSONUtils.optString(jsonSource, "format");

                    // Calling equals on the literal also handles a null format, which simply fails
                    // the check.
                    if (url!=null && width != null && "mp4".equals(format)) {
                        videos.put(width, url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        this.notificationPlan = notificationPlan;
        this.videos = videos;
    }

    public List<Integer> getNotificationPlan() {
        return notificationPlan;
    }

    public String getURLFor(int width) {
        String result = null;

        if (videos!=null) {
            // Starts from the narrowest URL; the loop then overwrites it with each width up to the
            // request, and because the map is ascending the last overwrite is the widest fit. With
            // widths 320, 640, 1280 and a request of 800 the result is 640; with a request of 200
            // nothing fits and 320 stays.
            result = videos.get(Collections.min(videos.keySet()));
            for (Map.Entry<Integer, String> entry : videos.entrySet()) {
                int curWidth = entry.getKey();
                String curURL = entry.getValue();
                if (curWidth<=width) {
                    result = curURL;
                }
            }
        }

        return result;
    }
}
