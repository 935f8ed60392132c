/*
 * Turns storage-media broadcasts into calls to a listener that is passed in, with the media path
 * and whether it is mounted. Unmounted, shared and removed count as not mounted; mounted counts as
 * mounted; the receiver ignores every other action.
 */
package de.ixvara.tinnitracks.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MediaChangedReceiver extends BroadcastReceiver {
  private static final String TAG = "MediaCardReceiver";

  private final IMediaChangedListener mMediaChangeListener;

  public interface IMediaChangedListener {
    void onMediaChanged(String path, boolean isMounted);
  }

  public MediaChangedReceiver(IMediaChangedListener listener) {
    mMediaChangeListener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Uri uri = intent.getData();
    // The path is null when the intent carries no data URI, and the listener gets it as is.
    String path = (uri != null) ? uri.getPath() : null;
    // A shared medium is reported as not mounted, the same as unmounted or removed.
    if( action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_SHARED) || action.equals(Intent.ACTION_MEDIA_REMOVED)) {
      mMediaChangeListener.onMediaChanged(path, false);
    }
    else if ( action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
      mMediaChangeListener.onMediaChanged(path, true);
    }
  }
}
