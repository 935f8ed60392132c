package de.ixvara.tinnitracks.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Register for Intent.ACTION_HEADSET_PLUG. The sticky broadcast delivered on registration only
 * records the current state; later broadcasts also call the listener.
 */
public class HeadsetPlugIntentReceiver extends BroadcastReceiver {

  private final HeadsetChangeListener mListener;
  private boolean mHeadsetPlugged = false;

  public interface HeadsetChangeListener {
    void onUnplugHeadset();

    void onPlugHeadset();
  }

  public HeadsetPlugIntentReceiver(HeadsetChangeListener listener) {
    mListener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
      return;
    }
    // "state" is 1 when plugged in, 0 when unplugged.
    mHeadsetPlugged = intent.getIntExtra("state", 0) == 1;
    if (isInitialStickyBroadcast() || mListener == null) {
      return;
    }
    if (mHeadsetPlugged) {
      mListener.onPlugHeadset();
    } else {
      mListener.onUnplugHeadset();
    }
  }

  public boolean isHeadsetPlugged() {
    return mHeadsetPlugged;
  }
}
