/*
 * Shows the long name and description of the current user's tariff, read from the RemoteAPI that
 * setMyAppication hands in. The text views are found after inflation, filled once when the
 * application is set, and refilled whenever a RemoteAPIDidUpdateUser event comes from that same
 * RemoteAPI. An EventController built around the view lets it take part in event delivery as a
 * subscriber.
 */
package de.ixvara.tinnitracks.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.EventUtils;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserTariff;

/**
 * This class shows the current tariff of a user
 * 
 * @see de.ixvara.tinnitracks.models.remote.APIUserTariff
 */
public class CurrentUserTariffView extends RelativeLayout implements EventUtils.EventSubscriber {


	/**
	 * Stays null until setMyAppication runs, so updateUI and onEvent must not be reached before
	 * that call.
	 */
	private RemoteAPI mRemoteAPI;

	// Views
	private TextView mTariffNameView;
	private TextView mTariffDescriptionView;
	int counter = 0;

	// Events
	private EventUtils.EventController mEventController = null;

	public CurrentUserTariffView(Context context) {
		super(context);
		onFinishConstruct(context);
	}

	public CurrentUserTariffView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onFinishConstruct(context);
	}

	public CurrentUserTariffView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onFinishConstruct(context);
	}

	private void onFinishConstruct(Context context) {
		init(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTariffNameView = (TextView)findViewById(R.id.tariff_name);
		mTariffDescriptionView = (TextView)findViewById(R.id.tariff_description);
		// init runs here a second time, so the controller made during construction is replaced and
		// getEventController returns this newer one.
		init(getContext());
	}

	/**
	 * Initialisation
	 */
	private void init(Context context) {
		initEventController();
	}

	/**
	 * Sets the MyApplication and updates the view layout
	 * 
	 * @param application
	 *            Instance of MyApplication
	 */
	public void setMyAppication(MyApplication application) {
		mRemoteAPI = application.getRemoteAPI();
		updateUI();
	}

	// UI
	public void updateUI() {
		// title
		APIUser user = mRemoteAPI.getUser();
		// If the user or the tariff is missing, both text views keep whatever they showed before;
		// nothing is cleared.
		if(user != null) {
			APIUserTariff tariff = user.getTariff();
			if(tariff != null) {
				mTariffNameView.setText(tariff.getLongName());
				mTariffDescriptionView.setText(tariff.getDescription());
			}
		}
	}

	// TinniTracksEvents

	private void initEventController() {
		mEventController = new EventUtils.EventController(this);
	}

	@Override
	public EventUtils.EventController getEventController() {
		return mEventController;
	}

	/**
	 * Registering and unregistering need no extra work in this view.
	 */
	@Override
	public void onRegister(EventUtils.EventSubscriber subscriber) {
	}

	@Override
	public void onUnregister(EventUtils.EventSubscriber subscriber) {
	}

	public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
		// Updates sent by any other RemoteAPI instance are ignored.
		if(event.isSender(mRemoteAPI)) {
			updateUI();
		}
	}

}
