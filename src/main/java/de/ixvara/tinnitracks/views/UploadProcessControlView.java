/*
 * Builds an upload control on top of TransactionProcessControl: init creates a start image, a
 * cancel image, a spinner and a checkmark, and hands them to the base class as its available,
 * cancel, busy and done views. Clicks on the start and cancel images go through startAction and
 * cancelAction to the delegate given by setDelegate. setState lets the base class switch views,
 * then shows the spinner only in BUSY and BUSY_CANCEL. Enabling touches just the two image
 * buttons, and isEnabled reports the start button's state.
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

public class UploadProcessControlView extends TransactionProcessControl {

    private UploadProcessControlDelegate delegate;

    private ImageView mStartButton;
    private ImageView mCancelButton;
    private ProgressBar mIndicatorView;

    public UploadProcessControlView(Context context) {
        super(context);

        init();
    }

    public UploadProcessControlView(Context context, AttributeSet attr) {
        super(context, attr);

        init();
    }

    public UploadProcessControlView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        init();
    }

    private void init() {
        // The circular progress view belongs to the base class and is set up here before the state
        // views are attached.
        CircleProgressView progressView = getProgressView();
        progressView.setProgressColor(R.color.colorTinniBlue);
        progressView.setArc(-90,360);
        progressView.setProgress(0,1);
        progressView.updateUI();

        {
            ImageView view = new ImageView(getContext());
            view.setImageResource(R.drawable.icon_upload_cyan);
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAction();
                }
            });

            // Kept so setEnabled and isEnabled can reach the start button after construction.
            mStartButton = view;

            setAvailableView(view);
        }

        {
            ImageView view = new ImageView(getContext());
            view.setImageResource(R.drawable.icon_close_grey);
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelAction();
                }
            });

            mCancelButton = view;

            setCancelView(view);
        }

        {
            // Goes through setIndicatorView so the bar is both registered as the busy view and
            // kept in a field for setState to show or hide.
            setIndicatorView(new ProgressBar(getContext()));
        }

        {
            ImageView view = new ImageView(getContext());
            view.setImageResource(R.drawable.icon_checkmark_green);
            view.setScaleType(ImageView.ScaleType.CENTER);

            setDoneView(view);
        }
    }

    /**
     * The parameter shadows the field, so the assignment needs this.
     */
    private void setIndicatorView(ProgressBar mIndicatorView) {
        this.mIndicatorView = mIndicatorView;

        setBusyView(mIndicatorView);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super is not called, so only the two image buttons change; the done and busy views keep
        // their own state.
        mStartButton.setEnabled(enabled);
        mCancelButton.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        // Both buttons are always set together by setEnabled, so the start button alone stands for
        // the control.
        return mStartButton.isEnabled();
    }

    public void startAction() {
        // The delegate must have been set with setDelegate before a click, otherwise this call
        // throws a NullPointerException.
        delegate.uploadProcessControlStartAction(this);
    }

    public void cancelAction() {
        delegate.uploadProcessControlCancelAction( this );
    }

    @Override
    public void setState(TransactionProcessState state, boolean animated) {
        // The base class picks the visible view first; the spinner visibility is then forced on
        // top of that choice.
        super.setState(state, animated);

        switch ( state ) {
            case BUSY:
            case BUSY_CANCEL:
                mIndicatorView.setVisibility( VISIBLE );
                break;

            default:
                mIndicatorView.setVisibility( GONE );
                break;
        }
    }

    public void setDelegate(UploadProcessControlDelegate delegate) {
        this.delegate = delegate;
    }

    // delegation

    public interface UploadProcessControlDelegate {
        /**
         * The control passes itself, so one delegate can tell several controls apart.
         */
        void uploadProcessControlStartAction(UploadProcessControlView processControl);
        void uploadProcessControlCancelAction(UploadProcessControlView processControl);
    }
}
