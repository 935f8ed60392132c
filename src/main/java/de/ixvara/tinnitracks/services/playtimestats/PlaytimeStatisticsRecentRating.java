/*
 * Runs a JavaScript rating function over a list of recent values and reads rating fields from the
 * JSON object it returns. The result is built into an immutable rating with its text and an
 * optional video. createWithFunction returns null when the input is null, the function returns
 * nothing, a required field is missing or no text exists for the rating. The video rating is
 * optional and falls back to the main rating. The matching video is optional too.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import android.util.Log;

import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.javascript.JavaScriptContext;
import com.lorrirel.utils.javascript.JavaScriptFunction;

import de.ixvara.tinnitracks.models.remote.APIStatsVideo;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PlaytimeStatisticsRecentRating {
    private final int mRating;
    private final int mVideoRating;
    private final String mRatingText;
    private final APIStatsVideo mRatedVideo;
    private final int mDaysTotal;
    private final int mDaysSignificant;
    private final double mDailyDurationAverageMinutes;

    private PlaytimeStatisticsRecentRating(int rating, String ratingText, Integer videoRating, APIStatsVideo ratedVideo, int daysTotal, int daysSignificant, double dailyDurationAverageMinutes) {
        mRating = rating;
        // Unboxed here; createWithFunction always passes a non-null value because it falls back to
        // the rating.
        mVideoRating = videoRating;
        mRatingText = ratingText;
        mRatedVideo = ratedVideo;
        mDaysTotal = daysTotal;
        mDaysSignificant = daysSignificant;
        mDailyDurationAverageMinutes = dailyDurationAverageMinutes;
    }

    public static PlaytimeStatisticsRecentRating createWithFunction(JavaScriptFunction function,
                                                                    Map<String, String> ratingTexts,
                                                                    Map<String, APIStatsVideo> ratedVideos,
                                                                    List<Double> recent) {
        // Without recent values the function is not invoked at all.
        if (recent == null) return null;

        // The whole list is passed as one argument, and the factory returns the JSON object
        // unchanged.
        JSONObject result = function.invoke(new Object[]{recent}, new JavaScriptContext.JSONObjectFactory<JSONObject>() {
            @Override
            public JSONObject create(JSONObject jsonObject) {
                return jsonObject;
            }
        });

        Log.d("PlaytimeStats", "javascript result: " + result);

        if (result == null) return null;

        Integer rating = JSONUtils.optInteger(result, "rating");
        Integer videoRating = JSONUtils.optInteger(result, "video_rating");
        Double durationAverage = JSONUtils.optDouble(result, "duration_avg");
        Integer dayCount = JSONUtils.optInteger(result, "day_count");
        Integer dayCountSignificant = JSONUtils.optInteger(result, "day_count_significant");

        // rating, duration_avg, day_count and day_count_significant are required; video_rating
        // alone is optional.
        if (rating == null || durationAverage == null || dayCount == null || dayCountSignificant == null) return null;
        if (videoRating == null) videoRating = rating;

        // Texts are keyed by the rating's decimal string, so rating 3 reads key "3". A rating
        // without text gives no result.
        String ratingText = ratingTexts.get(rating.toString());

        if (ratingText == null) return null;

        // The video is null when there is no video map or no entry for the video rating.
        APIStatsVideo ratedVideo = ratedVideos != null ? ratedVideos.get(videoRating.toString()) : null;

        return new PlaytimeStatisticsRecentRating(rating, ratingText, videoRating, ratedVideo, dayCount, dayCountSignificant, durationAverage);
    }

    public double getDailyDurationAverageMinutes() {
        return mDailyDurationAverageMinutes;
    }

    public int getDaysSignificant() {
        return mDaysSignificant;
    }

    public int getDaysTotal() {
        return mDaysTotal;
    }

    public int getRating() {
        return mRating;
    }

    public String getRatingText() {
        return mRatingText;
    }

    public int getVideoRating() {
        return mVideoRating;
    }

    public APIStatsVideo getRatedVideo() {
        return mRatedVideo;
    }
}
