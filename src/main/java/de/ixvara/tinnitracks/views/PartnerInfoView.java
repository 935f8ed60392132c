/*
 * Fills a map info window with a partner's company, address, contact person and action buttons.
 * Views are found and touch handlers attached once after inflation; setMarker and setPartner then
 * store the data, and update copies it into the views. Touches on the navigation, mail and phone
 * buttons go through info-window touch listeners and are passed to an optional listener together
 * with the stored marker.
 */
package de.ixvara.tinnitracks.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.lorrirel.views.ImageView;
import com.lorrirel.views.LinkifyView;
import com.lorrirel.views.OnInfoWindowElemTouchListener;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.remote.APIPartner;

public class PartnerInfoView extends RelativeLayout {

	private final static String TAG = PartnerInfoView.class.getSimpleName();

	// Subviews
	private ImageView mLogoView;
	private TextView mCompanyView;
	private TextView mStreetView;
	private TextView mCityView;
	private TextView mDealButton;

	private ViewGroup mContactContainer;
	private TextView mContactPersonView;
	private ImageButton navigationButton;
	private ImageButton mailButton;
	private android.widget.ImageView phoneButton;
	private com.lorrirel.views.LinkifyView mPhoneButton;


	/**
	 * Read by the touch callbacks at tap time, so a marker set after inflation is the one handed
	 * to the listener.
	 */
	private Marker mMarker;
	private APIPartner mPartner;

	private PartnerInfoViewListener mListener;

	/**
	 * Neither constructor sets up subviews; that happens only in onFinishInflate.
	 */
	public PartnerInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PartnerInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init(getContext());
	}

	private void init(Context context) {
		mLogoView = (ImageView)findViewById(R.id.logo);
		mCompanyView = (TextView)findViewById(R.id.company);
		mStreetView = (TextView)findViewById(R.id.street);
		mCityView = (TextView)findViewById(R.id.city);
		mDealButton = (TextView)findViewById(R.id.deal_button);
		mContactContainer = (ViewGroup)findViewById(R.id.contact_container);
		mContactPersonView = (TextView)findViewById(R.id.contact_person);
		navigationButton = (ImageButton)findViewById(R.id.navigation_button);
		navigationButton.setOnTouchListener(new OnInfoWindowElemTouchListener(mMarker, navigationButton) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				if (null != mListener) {
					mListener.navigationAction(mMarker);
				}
			}
		});
		mailButton = (ImageButton)findViewById(R.id.mail_button);
		mailButton.setOnTouchListener(new OnInfoWindowElemTouchListener(mMarker, mailButton) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				if (null != mListener) {
					mListener.mailAction(mMarker);
				}
			}
		});
		// The phone icon is made in code and placed inside the LinkifyView below; it calls
		// callAction only when a partner and a listener are both set.
		phoneButton = new android.widget.ImageView(context);
		phoneButton.setScaleType(android.widget.ImageView.ScaleType.CENTER);
		phoneButton.setOnTouchListener(new OnInfoWindowElemTouchListener(mMarker, phoneButton) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				if (null != mPartner && null != mListener) {
					mListener.callAction(mMarker);
				}
			}
		});
		mPhoneButton = (com.lorrirel.views.LinkifyView)findViewById(R.id.phone_button);
		mPhoneButton.setView(phoneButton);
		// Confirmed taps on the outer phone view reach no listener method.
		mPhoneButton.setOnTouchListener(new OnInfoWindowElemTouchListener(mMarker, mPhoneButton) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				// no action
			}
		});
	}

	public void setMarker(Marker marker) {
		mMarker = marker;
	}

	/**
	 * Only stores the partner; the views change when update is called.
	 */
	public void setPartner(APIPartner value) {
		this.mPartner = value;
	}

	public void update() {
		updateLogo();
		updateAddress();
	}

	private void updateLogo() {
		// With a partner set the logo is always hidden; nothing here loads an image.
		if (null != mPartner) {
			if (null != mLogoView) {
				mLogoView.setVisibility(GONE);
			}
		}
	}

	private void updateAddress() {
		// Without a partner, update changes nothing and the views keep their old content.
		if (null != mPartner) {
			if (null != mCompanyView) {
				mCompanyView.setText(mPartner.getCompanyName());
			}
			if (null != mStreetView) {
				String line = mPartner.getStreet();
				// Street and house number are joined by one space, e.g. "Main Street" and "5" give
				// "Main Street 5".
				line += " " + mPartner.getHouseNumber();
				mStreetView.setText(line);
			}
			if (null != mCityView) {
				mCityView.setText(mPartner.getCity());
			}
			mDealButton.setVisibility(GONE);
			if (null != mContactPersonView) {
				String contact = mPartner.contactAssembled();
				// A contact made only of whitespace counts as none: the container is hidden and
				// the text cleared.
				if ((null != contact) && (contact.trim().length() > 0)) {
					mContactPersonView.setText(contact);
					mContactContainer.setVisibility(VISIBLE);
				} else {
					mContactContainer.setVisibility(GONE);
					mContactPersonView.setText(null);
				}
			}
			if (null != navigationButton) {
				// check geo coordinates.
				double lon = mPartner.getLongitude();
				// Both coordinates must be non-zero; lon 13.4 with lat 0 leaves the route button
				// inactive and unclickable.
				double lat = mPartner.getLatitude();
				// active if location giving
				if ((lon != 0) && (lat != 0)) {
					navigationButton.setImageResource(R.drawable.map_detail_icon_route_active);
					navigationButton.setClickable(true);
				} else {
					navigationButton.setImageResource(R.drawable.map_detail_icon_route);
					navigationButton.setClickable(false);
				}
			}
			if (null != mailButton) {
				String email = mPartner.getEmail();
				// An empty address string counts as none, the same as null.
				if ((null != email) && (email.length() > 0)) {
					mailButton.setImageResource(R.drawable.map_detail_icon_mail_active);
					mailButton.setClickable(true);
				} else {
					mailButton.setImageResource(R.drawable.map_detail_icon_mail);
					mailButton.setClickable(false);
				}
			}
			if (null != mPhoneButton) {
				// Both phone views start unclickable and at most one becomes clickable: the inner
				// icon when the number comes with a note, so taps reach callAction, otherwise the
				// LinkifyView, which gets the number through setPhone.
				mPhoneButton.setClickable(false);
				phoneButton.setClickable(false);
				if (mPartner.hasPhone()) {
					phoneButton.setImageResource(R.drawable.map_detail_icon_call_active);
					if (mPartner.hasPhoneWithNote()) {
						phoneButton.setClickable(true);
					} else {
						mPhoneButton.setPhone(mPartner.getPhoneNumber());
						mPhoneButton.setClickable(true);
					}
				} else {
					phoneButton.setImageResource(R.drawable.map_detail_icon_call);
				}
			}
		}
	}

	public void setListener(PartnerInfoViewListener listener) {
		this.mListener = listener;
	}

	public interface PartnerInfoViewListener {

		void navigationAction(Marker marker);

		void mailAction(Marker marker);

		void callAction(Marker marker);

	}

}
