/*
 * Posts and cancels two system notifications, a feedback prompt and a low-disk-space warning, each
 * titled and worded from localized string resources. Tapping either one opens MainActivity through
 * a PendingIntent, and both use the full default set of sound, vibration and lights. The feedback
 * notification has a fixed id, which dismissFeedback uses again to remove it.
 */
package de.ixvara.tinnitracks.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.R;

public class AppNotificationUtil {

    /**
     * The notify id and the PendingIntent request code are separate namespaces in Android, so
     * sharing the value 763 causes no clash.
     */
    public static final int FEEDBACK_NOTIFY_ID = 763;
    public static final int FEEDBACK_INTENT_ID = 763;
    /**
     * Serves as both the PendingIntent request code and the notification id for the disk-space
     * warning.
     */
    private static final int DISK_SPACE_INTENT_ID = 637;

    public static void showFeedback(Context context) {

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and finishes the activities
        // above it, delivering the intent to onNewIntent instead of starting a second instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT makes a repeat call with the same request code update the existing
        // PendingIntent instead of creating another; FLAG_IMMUTABLE stops the sender from filling
        // in the intent.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, FEEDBACK_INTENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        String title = LanguageUtils.getLocalizedString(context, R.string.ALERT_FEEDBACK_VIDEO_TITLE);
        String msg = LanguageUtils.getLocalizedString(context, R.string.ALERT_FEEDBACK_VIDEO_TEXT);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(msg);
        mBuilder.setSmallIcon(R.drawable.statusbar_notification_icon_white);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);

        Notification notification = mBuilder.build();
        // Posting again with the same id replaces the visible notification instead of adding a
        // second one.
        mNotifyManager.notify(FEEDBACK_NOTIFY_ID, notification);
    }

    public static void dismissFeedback(Context context) {
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(FEEDBACK_NOTIFY_ID);
    }

    public static void showDiskSpaceWarning(Context context) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, DISK_SPACE_INTENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        String title = LanguageUtils.getLocalizedString(context, R.string.ALERT_UNABLE_TO_DOWNLOAD_FREE_SPACE_TITLE);
        String msg = LanguageUtils.getLocalizedString(context, R.string.ALERT_UNABLE_TO_DOWNLOAD_FREE_SPACE_TEXT);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(msg);
        mBuilder.setSmallIcon(R.drawable.statusbar_notification_icon_white);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        // Unlike the feedback notification, this one disappears as soon as the user taps it.
        mBuilder.setAutoCancel(true);

        Notification notification = mBuilder.build();
        mNotifyManager.notify(DISK_SPACE_INTENT_ID, notification);
    }
}
