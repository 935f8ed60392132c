/*
 * Decides when to ask the user to rate the app, using a date stored in LocalSettings and recent
 * playtime ratings. The constructor sets that date seven days ahead whenever the stored build
 * differs from app_versionCode. shouldShowRatingDialog then requires the date to have passed, plus
 * internet, a logged-in RemoteAPI and a recent rating of at least 4. postpone moves the date;
 * reset clears it, which keeps the dialog off until the stored build no longer matches.
 */
package de.ixvara.tinnitracks.managers;

import android.util.Log;

import com.lorrirel.utils.DebugUtils;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.services.playtimestats.PlaytimeStatistics;
import de.ixvara.tinnitracks.services.playtimestats.PlaytimeStatisticsRecentRating;
import de.ixvara.tinnitracks.utils.LocalSettings;

import org.joda.time.DateTime;

public class RatingManager {

	private static final String TAG = "RatingManager";

	private final MyApplication myApplication;
	private final PlaytimeStatistics mStatisticsManager;
	private final LocalSettings mLocalSettings;

	public RatingManager(MyApplication app, PlaytimeStatistics statisticsManager, LocalSettings localSettings) {
		myApplication = app;
		DebugUtils.assertTrue(myApplication != null, "application should not be null!");
		mStatisticsManager = statisticsManager;
		DebugUtils.assertTrue(mStatisticsManager != null, "mStatisticsManager should not be null!");
		mLocalSettings = localSettings;
		DebugUtils.assertTrue(mLocalSettings != null, "mLocalSettings should not be null!");

		// see if we already set the rating timer, and if the version changed...

		int app_versionCode = 153;
		int stored_triggeredBuild = mLocalSettings.getAppRatingTriggeredForBuild();
		DateTime stored_resetTimer = mLocalSettings.getAppRatingShowDialogAfter();

		Log.d(TAG, "OLD-RATING-BUILD: "+stored_triggeredBuild);
		Log.d(TAG, "OLD-RATING-TIMER: "+stored_resetTimer);

		// A fresh install stores -1, which never matches, so it also sets the timer; e.g.
		// constructed at any hour on a Monday, the dialog becomes possible only after 00:00 the
		// following Monday.
		if (stored_triggeredBuild == -1/*settings fresh install*/ || stored_triggeredBuild != app_versionCode) {
			mLocalSettings.setAppRatingDialogAfter(DateTime.now().withTimeAtStartOfDay().plusDays(7));
			mLocalSettings.setAppRatingTriggeredForBuild(app_versionCode);
		}

		// Re-read only so the log shows what was actually stored.
		stored_triggeredBuild = mLocalSettings.getAppRatingTriggeredForBuild();
		stored_resetTimer = mLocalSettings.getAppRatingShowDialogAfter();

		Log.d(TAG, "NEW-RATING-BUILD: "+stored_triggeredBuild);
		Log.d(TAG, "NEW-RATING-TIMER: "+stored_resetTimer);

	}

	private boolean shouldShowRatingDialogByStats() {
		if (!myApplication.hasInternet()) return false;

		RemoteAPI remoteAPI = myApplication.getRemoteAPI();
		if (remoteAPI == null || !remoteAPI.isLoggedIn()) return false;

		PlaytimeStatisticsRecentRating recentRating = mStatisticsManager.getRecentRating();
		// A missing recent rating counts as not met.
		if (recentRating != null && recentRating.getRating() >= 4) {
			return true;
		} else {
			return false;
		}
	}

	public boolean shouldShowRatingDialog() {
		DateTime waitUntil = mLocalSettings.getAppRatingShowDialogAfter();
		// A null date, as left by reset, never shows; the date check runs before the internet,
		// login and rating checks, which are skipped until it passes.
		return waitUntil != null && DateTime.now().isAfter(waitUntil) && shouldShowRatingDialogByStats();
	}

	public void postpone(int days) {
		// Counts from the start of today, so postpone(3) at any hour on a Monday waits until after
		// Thursday 00:00.
		mLocalSettings.setAppRatingDialogAfter(DateTime.now().withTimeAtStartOfDay().plusDays(days));
	}

	public void reset() {
		mLocalSettings.setAppRatingDialogAfter(null);
	}
}
