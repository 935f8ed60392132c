/*
 * Declares the notification side of a media player: setup and teardown, an artwork loader, intent
 * handling, and posting, updating, fetching and removing the track notification.
 */
package de.ixvara.tinnitracks.media.notification;

import android.app.Notification;
import android.content.Intent;

import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.music.MusicPlayerItem;

public interface BaseMediaPlayerRemote {

    void init();

    void abandon();

    void setImageProvider(ImageProvider imageProvider);

    void handleIntent(Intent intent);



    Notification getNotification();

    void removeMediaNotification();

    <Item extends MusicPlayerItem> void setTrackForMediaNotification(final Item song);

    <Item extends MusicPlayerItem> void updateMediaNotification(Item song);


}
