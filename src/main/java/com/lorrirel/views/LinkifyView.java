/*
 * Shows a caller-supplied view on top of a phone-number text that auto-links numbers. setPhone
 * stores the number and pushes it into the text view. setView rebuilds the children so the text
 * lies at the bottom, an opaque white layer above it and the given view on top.
 */
package com.lorrirel.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LinkifyView extends FrameLayout {

	private TextView mPhonenumberView;
	private String mPhone;
	private FrameLayout mWhiteLayer;

	public LinkifyView(Context context) {
		super(context);
		init(context);
	}

	public LinkifyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LinkifyView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		mPhonenumberView = new TextView(context);
		mPhonenumberView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
		// -1 is MATCH_PARENT for both width and height, so the text fills the frame.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
		mPhonenumberView.setLayoutParams(layoutParams);
		mPhonenumberView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

		mWhiteLayer = new FrameLayout(context);
		mWhiteLayer.setBackgroundColor(Color.WHITE);
		layoutParams = new RelativeLayout.LayoutParams(-1, -1);
		mWhiteLayer.setLayoutParams(layoutParams);
		mWhiteLayer.setClickable(false);
	}

	public void updateUI() {
		if (mPhonenumberView != null) {
			mPhonenumberView.setText(mPhone);
		}
	}

	public void setPhone(String phone) {
		mPhone = phone;
		updateUI();
	}

	/**
	 * FrameLayout draws later children above earlier ones, so the white layer hides the text.
	 * Calling again replaces the previous view.
	 */
	public void setView(View view) {
		removeAllViews();
		addView(mPhonenumberView);
		addView(mWhiteLayer);
		addView(view);

		updateUI();
	}
}
