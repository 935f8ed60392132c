/*
 * Decides whether to warn the user that playtime was rolled back after a remote state change.
 * Remote update events from the media player arm mShowAlertOnRollback while the player is paused
 * and the day's quota holds non-relevant playtime. A later rollback event from PlaytimeStatistics
 * then sets mShowAlertDeferred and posts RemoteControlRollbackTesterOnRollbackEvent. Callers poll
 * shouldShowRollbackWarningNow and reset both flags with clear or setEnabled.
 */
package de.ixvara.tinnitracks.managers;

import com.lorrirel.utils.EventUtils;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.media.BaseMediaPlayerEvents;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.services.playtimestats.PlaytimeStatistics;
import de.ixvara.tinnitracks.utils.LocalSettings;

/**
 * Handles the playtime rollback warning after remote control state changes.
 *
 * api: Remote Control warning enable/disable
 * events: when to show warning
 */
public class RemoteControlRollbackTester {

	private final MyApplication myApplication;
	private final PlaytimeStatistics mStatisticsManager;
	private final LocalSettings mLocalSettings;

	/**
	 * Armed by a paused remote update; it stays set until a playing remote update with
	 * non-relevant playtime, or until clear.
	 */
	private boolean mShowAlertOnRollback;
	/**
	 * Stays true after the event is posted, so shouldShowRollbackWarningNow keeps returning true
	 * until clear or setEnabled runs.
	 */
	private boolean mShowAlertDeferred;

	public RemoteControlRollbackTester(MyApplication app) {
		myApplication = app;
		mStatisticsManager = app.getStatisticsManager();
		mLocalSettings = app.getLocalSettings();

		// Registering in the constructor means both onEvent handlers receive events from then on.
		registerEventHandlers();
	}

	private void registerEventHandlers() {
		EventUtils.register(this);
	}

	private void unregisterEventHandlers() {
		EventUtils.unregister(this);
	}

	public boolean shouldShowRollbackWarningNow() {
		return mShowAlertDeferred;
	}

	// events

	public void onEvent(PlaytimeStatistics.events.DidRollbackNonRelevantPlaytime event) {
		if (mStatisticsManager == null)
			return;

		if (event.isSender(mStatisticsManager)) {
			if (mShowAlertOnRollback) {
				// Only a rollback that follows an armed remote pause raises the warning; any other
				// rollback is ignored.
				mShowAlertDeferred = true;
				EventUtils.post(new events.RemoteControlRollbackTesterOnRollbackEvent(this));
			}
		}
	}

	public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidRemoteUpdateState event) {
		BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();

		if (mediaPlayerService == null) return;

		if (event.isSender(mediaPlayerService)) {
			// When the quota holds no non-relevant playtime, the armed flag keeps its previous
			// value.
			if (mStatisticsManager.getDayQuotaContainsNonRelevantPlaytime()) {
				if (!mediaPlayerService.isPlaying()) { // paused
					mShowAlertOnRollback = true;
				} else {
					mShowAlertOnRollback = false;
				}
			}
		}
	}

	public boolean isEnabled() {
		return mLocalSettings.isRemoteControlRollbackWarningEnabled();
	}

	public void setEnabled(boolean enabled) {
		// Pending flags are cleared first, so toggling the setting never leaves an older warning
		// queued.
		clear();
		mLocalSettings.setShowRollbackDialog(enabled);
	}

	public void clear() {
		mShowAlertDeferred = mShowAlertOnRollback = false;
	}

	// events

	final public static class events {
		static abstract public class RemoteControlRollbackTesterEvent extends EventUtils.SenderEvent<RemoteControlRollbackTester> {
			public RemoteControlRollbackTesterEvent(RemoteControlRollbackTester sender) {
				super(sender);
			}
		}

		static final public class RemoteControlRollbackTesterOnRollbackEvent extends RemoteControlRollbackTesterEvent {
			public RemoteControlRollbackTesterOnRollbackEvent(RemoteControlRollbackTester sender) {
				super(sender);
			}
		}
	}
}
