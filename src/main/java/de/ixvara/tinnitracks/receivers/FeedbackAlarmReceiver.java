/*
 * Answers the feedback alarm broadcast by asking the application's VideoFeedback to trigger a
 * video feedback. Broadcasts with a null, empty or different action are ignored, and it does
 * nothing if no VideoFeedback is available.
 */
package de.ixvara.tinnitracks.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.common.base.Strings;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.services.VideoFeedback;

public class FeedbackAlarmReceiver extends BroadcastReceiver
{
  private static final String TAG = "FeedbackAlarmReceiver";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    Log.i(TAG, "FeedbackAlarmReceiver onReceive");

    // Checked first so that the equals call below never runs on a null action.
    if (Strings.isNullOrEmpty(intent.getAction()))
      return;

    if (intent.getAction().equals("de.ixvara.tinnitracks.FEEDBACK_ALARM")) {
      // The cast assumes the application context is a MyApplication.
      MyApplication app = (MyApplication) context.getApplicationContext();
      if (app != null) {
        VideoFeedback videoFeedback = app.getVideoFeedback();
        if (videoFeedback != null) {
          videoFeedback.triggerVideoFeedback();
        }
      }
    }
  }
}
