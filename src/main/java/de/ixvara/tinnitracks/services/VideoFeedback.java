/*
 * Keeps a weekly video-feedback reminder in step with the user's rating statistics and login
 * state. Rating updates from PlaytimeStatistics re-run scheduleFeedbackAlarm, which either sets a
 * repeating Sunday 14:00 broadcast or removes it when feedback is not enabled. A change of user,
 * or a logout, from RemoteAPI clears the alarm and the stored counters. triggerVideoFeedback
 * counts runs per rating in LocalSettings and raises the available flag and notification only on
 * runs in the video's notification plan, until consumeVideoFeedbackNotification clears them. Each
 * change is posted as a sender-tagged event on the EventUtils bus, so an instance must be torn
 * down to unregister.
 */
package de.ixvara.tinnitracks.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.lorrirel.utils.EventUtils;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.application.AppNotificationUtil;
import de.ixvara.tinnitracks.models.remote.APIStatsRating;
import de.ixvara.tinnitracks.models.remote.APIStatsVideo;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.services.playtimestats.PlaytimeStatistics;
import de.ixvara.tinnitracks.services.playtimestats.PlaytimeStatisticsRecentRating;
import de.ixvara.tinnitracks.utils.LocalSettings;

import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

public class VideoFeedback {
    private static final String TAG = "VideoFeedback";
    /**
     * Shared by all three PendingIntent lookups below.
     */
    public static final String FEEDBACK_INTENT_ACTION = "de.ixvara.tinnitracks.FEEDBACK_ALARM";

    private final MyApplication mApplication;
    private final LocalSettings mLocalSettings;
    private final PlaytimeStatistics mPlaytimeStatistics;
    private final RemoteAPI mRemoteAPI;
    /**
     * Last known user identifier, or null when none is known; updateWithUserId compares against it
     * to detect a switch of account.
     */
    private String mUserId;

    public VideoFeedback(MyApplication application, LocalSettings localSettings, PlaytimeStatistics playtimeStatistics, RemoteAPI remoteAPI) {
        mApplication = application;
        mLocalSettings = localSettings;
        mPlaytimeStatistics = playtimeStatistics;
        mRemoteAPI = remoteAPI;

        // The identifier is read here so that the first later update naming a different user is
        // treated as a switch and clears old data.
        APIUser apiUser = mRemoteAPI.getUser();
        mUserId = apiUser != null ? apiUser.getUser().getIdentifier() : null;

        // Registration starts right away, so events can reach onEvent before the caller holds the
        // reference; teardown must be called to stop them.
        registerEventHandlers();
    }

    public void teardown() {
        unregisterEventHandlers();
    }

    /**
     * Returns the rated video (regardless of availability)
     *
     * @return rated video
     */
    public APIStatsVideo getRatedVideo() {
        // Null when PlaytimeStatistics has no recent rating.
        PlaytimeStatisticsRecentRating recentRating = getRecentRating();
        return recentRating != null ? recentRating.getRatedVideo() : null;
    }

    //
    // Reset all android storage related resources
    //
    public void clearUserData() {
        // The alarm is removed before the counters are cleared.
        removeFeedbackAlarm();
        clearVideoFeedbackData();
    }

    //
    // Scheduling
    //
    public void scheduleFeedbackAlarm() {
        if (isVideoFeedbackEnabled()) {
            // remove to make sure there is no previously scheduled intent
            removeFeedbackAlarm();

            // calculate when first notification should hit
            DateTime now = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
            // withTimeAtStartOfDay is used rather than setting hour 0 directly, so days where
            // local midnight does not exist still resolve.
            DateTime today = now.withTimeAtStartOfDay();

            // distance to the coming Sunday (zero if today is Sunday)
            int diff = DateTimeConstants.DAYS_PER_WEEK - today.getDayOfWeek();

            // at 14:00 on that day
            DateTime d = today
                    .plusDays(diff)
                    .withHourOfDay(14)
                    .withMinuteOfHour(0);

            // if that time is not in the future, move it a week later
            if (d.isBefore(now) || d.isEqual(now)) {
                // Example: on Sunday at 15:00, diff is 0 and 14:00 today has passed, so the alarm
                // moves to next Sunday at 14:00; on Wednesday (day 3), diff is 4 and d is the
                // coming Sunday.
                d = d.plusDays(7);
            }
            // The computed first time is stored before the system call, so it stays stored even if
            // setRepeating throws.
            mLocalSettings.setNotificationVideoSchedule(d);

            // 7 days is 604,800,000 ms; the interval is a fixed length of time, so after a
            // daylight-saving change later repeats fire an hour off 14:00 local time.
            final long interval = 7 * DateUtils.DAY_IN_MILLIS;
            Log.i(TAG, "VideoAlarmManager scheduleAlarm on " + d + " with interval (" + interval + ")");

            // set repeating alarm
            Intent intent = new Intent(FEEDBACK_INTENT_ACTION).setPackage(mApplication.getPackageName());
            // The action, package and request code 0 must match removeFeedbackAlarm and
            // isVideoFeedbackAlarmUp, or those calls will not find this PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mApplication, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // A SecurityException is logged and swallowed; the scheduling event is posted only
            // after setRepeating returned normally.
            boolean alarmScheduled = false;
            try {
                AlarmManager alarmManager = (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, d.getMillis(), interval, pendingIntent);
                alarmScheduled = true;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (alarmScheduled) {
                EventUtils.post(new events.DidScheduleFeedbackAlarm(this));
            }
        } else {
            // When feedback is disabled, any earlier alarm is dropped.
            removeFeedbackAlarm();
        }
    }

    public void removeFeedbackAlarm() {
        // Without an existing PendingIntent nothing happens: the stored schedule stays and no
        // event is posted.
        if (isVideoFeedbackAlarmUp()) {
            mLocalSettings.setNotificationVideoSchedule(null);
            Log.i(TAG, "VideoAlarmManager stopAlarm");
            // cancel alarm
            Intent intent = new Intent(FEEDBACK_INTENT_ACTION).setPackage(mApplication.getPackageName());
            // Only the action, package and request code need to match for the alarm to be found;
            // the flags differ from those used when scheduling.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mApplication, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself makes the FLAG_NO_CREATE lookup in
            // isVideoFeedbackAlarmUp return null afterwards.
            pendingIntent.cancel();
            EventUtils.post(new events.DidRemoveFeedbackAlarm(this));
        }
    }

    public void clearVideoFeedbackData() {
        // Resets the run counter and the remembered rating, so the next trigger starts counting
        // from run 1.
        mLocalSettings.setNotificationVideoTriggerRun(0);
        mLocalSettings.setNotificationVideoLastRating(0);
    }

    /**
     * Triggers the video feedback to show. This should be available over the next
     * days/weeks until consumeVideoFeedbackNotification is called.
     */
    public void triggerVideoFeedback() {
        if (isVideoFeedbackEnabled()) {
            int triggerCount = mLocalSettings.getNotificationVideoTriggerRun();
            Integer lastRating = mLocalSettings.getNotificationVideoLastRating();
            // isVideoFeedbackEnabled has just checked that the recent rating and its rated video
            // exist.
            int currentRating = getRecentRating().getVideoRating();
            // Example: with a stored rating of 3, a current rating of 3 and a stored count of 2,
            // the count becomes 3. If the current rating is 4 instead, the counter restarts and
            // this run is run 1.
            if (lastRating != currentRating) {
                // if rating changed we start counting runs again
                mLocalSettings.setNotificationVideoTriggerRun(0);
                // set new rating
                mLocalSettings.setNotificationVideoLastRating(currentRating);
                triggerCount = 0;
            }
            // count up run
            triggerCount++;
            // The count is saved before the plan check, so ignored runs still advance it.
            mLocalSettings.setNotificationVideoTriggerRun(triggerCount);

            // only show on runs listed in the notification plan (or always, if there is no plan)
            List<Integer> plan = getRecentRating().getRatedVideo().getNotificationPlan();
            // Example: with plan [1, 3, 7], runs 1, 3 and 7 show feedback and runs 2, 4 to 6, and
            // 8 onward are ignored. An empty plan shows nothing, and a null plan shows every run.
            if (plan == null || plan.contains(triggerCount)) {
                Log.d(TAG, "FEEDBACKALARM FOR RATING " + currentRating + " FOR RUN " + triggerCount + " TRIGGERED");
                // trigger feedback notification so that it shows on next app launch
                mLocalSettings.setCurrentFeedbackAvailable(true);
                // fire event
                EventUtils.post(new events.DidTriggerFeedbackAlarm(this));
                // The flag is set before the event and notification, so anything reacting to them
                // sees the feedback as available.
                AppNotificationUtil.showFeedback(mApplication);
            } else {
                Log.d(TAG, "FEEDBACKALARM FOR RATING " + currentRating + " FOR RUN " + triggerCount + " IGNORED");
            }
        }
    }

    /**
     * Consume and invalidate the currently available video feedback and
     * dismiss its notification
     */
    public void consumeVideoFeedbackNotification() {
        // The flag is cleared before the event so listeners read it as already consumed.
        mLocalSettings.setCurrentFeedbackAvailable(false);
        EventUtils.post(new events.DidConsumeFeedbackAlarm(this));
        AppNotificationUtil.dismissFeedback(mApplication);
    }

    /**
     * Reads the flag set by triggerVideoFeedback and cleared by consumeVideoFeedbackNotification.
     */
    public boolean isVideoFeedbackAvailable() {
        return mLocalSettings.isCurrentFeedbackAvailable();
    }

    //
    // Helpers
    //

    private APIStatsRating getRatingInfo() {
        return mPlaytimeStatistics.getRatingInfo();
    }

    private PlaytimeStatisticsRecentRating getRecentRating() {
        return mPlaytimeStatistics.getRecentRating();
    }

    /**
     * Needs all three: a user id known to PlaytimeStatistics (not mUserId), the user's permission
     * for video notifications, and rating info with videos plus a recent rating that names a rated
     * video.
     */
    private boolean isVideoFeedbackEnabled() {
        boolean hasUserId = mPlaytimeStatistics.getUserId() != null;
        boolean isAllowNotify = mLocalSettings.isAllowVideoNotify();
        APIStatsRating ratingInfo = getRatingInfo();
        PlaytimeStatisticsRecentRating ratingRecent = getRecentRating();
        boolean canShow = ratingInfo != null && ratingRecent != null && ratingInfo.hasVideos() && ratingRecent.getRatedVideo() != null;
        return hasUserId && isAllowNotify && canShow;
    }

    private boolean isVideoFeedbackAlarmUp() {
        Intent intent = new Intent(FEEDBACK_INTENT_ACTION).setPackage(mApplication.getPackageName());
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only reports
        // whether a matching one already exists.
        return PendingIntent.getBroadcast(mApplication, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    private void updateWithUserId(String newUserId) {
        String oldUserId = mUserId;
        mUserId = newUserId;
        // Data is cleared only when a known user changes or logs out. A first login from null
        // keeps it, and the same id arriving again keeps it.
        if (oldUserId != null) {
            // we changed user?
            if (newUserId != null) {
                if (!newUserId.equals(oldUserId)) {
                    // clear stuff from other user
                    clearUserData();
                }
            } else {
                // reset everything if we are logged out
                clearUserData();
            }
        }
    }

    //
    // Events
    //
    private void registerEventHandlers() {
        EventUtils.register(this);
    }

    private void unregisterEventHandlers() {
        EventUtils.unregister(this);
    }

    public void onEvent(PlaytimeStatistics.events.DidUpdateRatingInfo event) {
        // isSender ignores rating updates from any other PlaytimeStatistics instance; each
        // accepted update re-evaluates the schedule.
        if (event.isSender(mPlaytimeStatistics)) {
            scheduleFeedbackAlarm();
        }
    }

    public void onEvent(PlaytimeStatistics.events.DidUpdateRecentRating event) {
        if (event.isSender(mPlaytimeStatistics)) {
            scheduleFeedbackAlarm();
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
        if (event.isSender(mRemoteAPI)) {
            // remember user
            APIUser user = event.user;
            // An update with no user is ignored rather than treated as a logout.
            if (user != null) {
                updateWithUserId(user.getUser().getIdentifier());
            }
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidLogoutUser event) {
        if (event.isSender(mRemoteAPI)) {
            // forget user
            updateWithUserId(null);
        }
    }

    //
    // Event
    //

    public static final class events {
        /**
         * Every event carries this VideoFeedback as its sender so handlers can filter with
         * isSender.
         */
        private static abstract class Event extends EventUtils.SenderEvent<VideoFeedback> {
            Event(VideoFeedback sender) {
                super(sender);
            }
        }

        public static final class DidScheduleFeedbackAlarm extends Event {
            DidScheduleFeedbackAlarm(VideoFeedback sender) {
                super(sender);
            }
        }

        public static final class DidRemoveFeedbackAlarm extends Event {
            DidRemoveFeedbackAlarm(VideoFeedback sender) {
                super(sender);
            }
        }

        public static final class DidTriggerFeedbackAlarm extends Event {
            DidTriggerFeedbackAlarm(VideoFeedback sender) {
                super(sender);
            }
        }

        public static final class DidConsumeFeedbackAlarm extends Event {
            DidConsumeFeedbackAlarm(VideoFeedback sender) {
                super(sender);
            }
        }
    }
}
