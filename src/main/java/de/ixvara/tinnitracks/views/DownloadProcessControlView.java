/*
 * Wraps the base transaction control with a download start button, a cancel button and a spinning
 * indicator, all built in code at construction. Taps on the two buttons are passed to an optional
 * delegate, which decides what to do. setState shows the indicator only while the control is busy.
 */
package de.ixvara.tinnitracks.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorrirel.views.progress.CircleProgressView;
import com.lorrirel.views.progress.TransactionProcessControl;

import de.ixvara.tinnitracks.R;

public class DownloadProcessControlView extends TransactionProcessControl {

	/**
	 * Implemented by the owner to react to taps; each callback gets this control as sender, so one
	 * delegate can serve several controls.
	 */
	public interface DownloadProcessControlDelegate {

		void downloadProcessControlStartAction(DownloadProcessControlView sender);

		void downloadProcessControlCancelAction(DownloadProcessControlView sender);

	}

	private ImageView mStartButton;
	private ImageView mCancelButton;

	private ProgressBar mIndicatorView;

	private DownloadProcessControlDelegate delegate;

	public DownloadProcessControlView(Context context) {
		super(context);
		init();
	}

	public DownloadProcessControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DownloadProcessControlView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		CircleProgressView progressView = getProgressView();
		progressView.setProgressColor(R.color.colorTinniBlue);
		progressView.setArc(-90D, 360D);
		// The progress circle starts at 0 out of a maximum of 1 and is redrawn once, so it appears
		// empty from the start.
		progressView.setProgress(0.0D, 1.0D);
		progressView.updateUI();

		// Available View
		mStartButton = new ImageView(getContext());
		mStartButton.setImageResource(R.drawable.icon_cache_cyan);
		mStartButton.setScaleType(ImageView.ScaleType.CENTER);
		mStartButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startAction();
			}
		});
		// The start button is handed to the base class as the view for its available state, and
		// the cancel button below as its cancel view.
		setAvailableView(mStartButton);
		// Cancel View
		mCancelButton = new ImageView(getContext());
		mCancelButton.setImageResource(R.drawable.icon_close_grey);
		mCancelButton.setScaleType(ImageView.ScaleType.CENTER);
		mCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAction();
			}
		});
		setCancelView(mCancelButton);
		// Indicator View
		mIndicatorView = new ProgressBar(getContext());
		setIndicatorView(mIndicatorView);
	}

	private void setIndicatorView(ProgressBar indicatorView) {
		mIndicatorView = indicatorView;
		// Keeps the field and the base class's busy view pointing at the same progress bar.
		setBusyView(indicatorView);
	}

	/**
	 * Enabled state is kept only in the two buttons; isEnabled reports the start button's flag,
	 * which matches the cancel button's after this call.
	 */
	public void setEnabled(boolean enabled) {
		mStartButton.setEnabled(enabled);
		mCancelButton.setEnabled(enabled);
	}

	public boolean isEnabled() {
		return mStartButton.isEnabled();
	}

	public void startAction() {
		// With no delegate set, a tap does nothing.
		if (null != delegate) {
			delegate.downloadProcessControlStartAction(this);
		}
	}

	public void cancelAction() {
		if (null != delegate) {
			delegate.downloadProcessControlCancelAction(this);
		}
	}


	@Override
	public void setState(TransactionProcessState state, boolean animated) {
		// The base class updates its views first; afterwards the indicator is visible in BUSY and
		// BUSY_CANCEL and GONE in every other state.
		super.setState(state, animated);
		switch (state) {
			case BUSY:
			case BUSY_CANCEL:
				mIndicatorView.setVisibility(VISIBLE);
				break;
			default:
				mIndicatorView.setVisibility(GONE);
				break;
		}
	}

	public void setDelegate(DownloadProcessControlDelegate delegate) {
		this.delegate = delegate;
	}
}
