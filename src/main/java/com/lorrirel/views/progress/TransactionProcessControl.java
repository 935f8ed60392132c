package com.lorrirel.views.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import de.ixvara.tinnitracks.R;

/**
 * A generic view for transactions.
 *
 * Supports multiple states displayed with different views.
 */
public class TransactionProcessControl extends RelativeLayout {
    public static final String TAG = "TransactionProcess";

    public enum TransactionProcessState {
        UNAVAILABLE,
        AVAILABLE,
        BUSY,
        BUSY_CANCEL,
        PROGRESS,
        PROGRESS_CANCEL,
        DONE,
    }

    private View mUnavailableView;
    private View mAvailableView;
    private CircleProgressView mProgressView;
    private float mProgress;
    private View mBusyView;
    private View mCancelView;
    private View mDoneView;
    private Animation mShowAnimation;
    private Animation mHideAnimation;

    /**
     * Starts as UNAVAILABLE once init has run.
     */
    private TransactionProcessState mState;

    /**
     * Re-applies visibility for the current state, without animation, when an animation it is
     * attached to ends.
     */
    private final Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            changeViewsVisibility(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Create a new instance associated with a given context.
     * @param context
     */
    public TransactionProcessControl(Context context) {
        super(context);
        init(context);
    }

    /**
     * Create a new instance associated with a given context, using the specific attributes.
     * @param context
     * @param attrs
     */
    public TransactionProcessControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Create a new instance associated with a given context, using the specific attributes and the given default style id.
     * @param context
     * @param attrs
     * @param defStyle
     */
    public TransactionProcessControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every instance starts with a CircleProgressView already added, so the progress setters below
     * can use mProgressView without a null check.
     */
    private void init(Context context) {
        mShowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        mHideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

        mShowAnimation.setAnimationListener(mAnimationListener);
        mHideAnimation.setAnimationListener(mAnimationListener);



        CircleProgressView progressView = new CircleProgressView(getContext());
        // Runs while mState is still null. Every shouldHide check is then true, so the progress
        // view starts out GONE.
        this.setProgressView(progressView);

        mState = TransactionProcessState.UNAVAILABLE;
    }

    private void relayoutControlSubview(final View view, final int width, final int height) {
        // A null view is not added, which leaves that state without a view.
        if(view != null) {
            LayoutParams params = new LayoutParams(width, height);
            // -1 is RelativeLayout.TRUE, the value for a rule that takes no anchor view.
            params.addRule(CENTER_IN_PARENT, -1);
            view.setLayoutParams(params);

            addView(view);
        }
    }

    /**
     * Set a view for unavailable state.
     * @param view A view to display on unavailable state
     */
    public void setUnavailableView(final View view) {
        // Passing the current view again is ignored, so the same view is never added twice. A new
        // view replaces the old one and is shown or hidden for the current state.
        if(view != mUnavailableView) {
            removeView(mUnavailableView);
            mUnavailableView = view;
            this.relayoutControlSubview(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.updateUIAnimated(false);
        }
    }

    /**
     * Set a view for available state.
     * @param view A view to display on available state
     */
    public void setAvailableView(final View view) {
        if(view != mAvailableView) {
            removeView(mAvailableView);
            mAvailableView = view;
            this.relayoutControlSubview(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.updateUIAnimated(false);
        }
    }

    /**
     * Set a view for progress state.
     * @param view A view to display on progress state
     */
    public void setProgressView(final CircleProgressView view) {
        if(view != mProgressView) {
            removeView(mProgressView);
            mProgressView = view;
            // 30dp converted to pixels and rounded to the nearest pixel, e.g. density 2.625 gives
            // 78.75 + 0.5, truncated to 79.
            int size = (int)(getResources().getDisplayMetrics().density * 30 + 0.5f);
            this.relayoutControlSubview(mProgressView, size, size);
            this.updateUIAnimated(false);
        }
    }

    /**
     * Set a view for busy state.
     * @param view A view to display on busy state
     */
    public void setBusyView(final View view) {
        if(view != mBusyView) {
            removeView(mBusyView);
            mBusyView = view;
            // The busy view gets the same 30dp square as the progress view.
            int size = (int)(getResources().getDisplayMetrics().density * 30 + 0.5f);
            this.relayoutControlSubview(mBusyView, size, size);
            this.updateUIAnimated(false);
        }
    }

    /**
     * Set a view for cancel state.
     * @param view A view to display on cancel state
     */
    public void setCancelView(final View view) {
        if(view != mCancelView) {
            removeView(mCancelView);
            mCancelView = view;
            this.relayoutControlSubview(mCancelView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.updateUIAnimated(false);
        }
    }

    /**
     * Set a view for done state.
     * @param view A view to display on done state
     */
    public void setDoneView(final View view) {
        if(view != mDoneView) {
            removeView(mDoneView);
            mDoneView = view;
            this.relayoutControlSubview(mDoneView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.updateUIAnimated(false);
        }
    }

    /**
     * Set the progress of the progress view.
     * Only in progress state the changes will be visible.
     * @param progress The progress to set
     */
    public void setProgress(double progress) {
        // The progress is a fraction of the full arc, measured from 0. updateUI is needed because
        // the view's setProgress only stores the values.
        Log.d(TAG, "setting progress: " + progress);

        mProgressView.setProgress(0.0, progress);
        mProgressView.updateUI();
    }

    /**
     * Set the color for the progress view progress when drawing.
     * @param color A Android color int to set
     */
    public void setProgressColor(int color) {
        // Like the other progress setters below, this takes effect on the progress view's next
        // updateUI, for example through setProgress.
        mProgressView.setProgressColor(color);
    }

    /**
     * Set the color of the inner circle of the progress view.
     * @param color A Android color int to set
     */
    public void setProgressInnerColor(int color) {
        mProgressView.setInnerColor(color);
    }

    /**
     * Set the color for the progress ring of the progress view.
     * @param color A Android color int to set
     */
    public void setProgressRingColor(int color) {
        mProgressView.setRingColor(color);
    }

    /**
     * Set stroke properties for the progress view strokes.
     * @param width The width of the stroke
     * @param scale The scaling by given double
     */
    public void setProgressStrokeColor(double width, double scale) {
        // The stroke width drawn is width multiplied by scale.
        mProgressView.setStroke(width, scale);
    }

    /**
     * Query the state of the progress view progress.
     * @return The progress of the progress view
     */
    public double getProgress() { return mProgressView.getProgress(); }

    /**
     * Set the state of the overall transaction process control to the given state.
     * This will trigger a UI update without animation.
     * @param state One of <code>TransactionProcessState</code>.
     */
    public void setState(final TransactionProcessState state) {
        this.setState(state, false);
    }

    /**
     * Set the state of the overall transaction process control to the given state.
     * This will trigger a UI update with animation or without animation depending on given flag.
     * @param state One of <code>TransactionProcessState</code>.
     * @param animated <code>true</code> if animation shall be included.
     */
    public void setState(final TransactionProcessState state, boolean animated) {
        // Setting the current state again triggers no update.
        if(mState != state) {
            mState = state;
            this.updateUIAnimated(animated);
        }
    }

    /**
     * Get the current TransactionProcessState value
     * @return The current state of the TransactionProcess
     */
    public TransactionProcessState getState(){
        return mState;
    }

    private boolean shouldHideUnavailableView() {
        return mState != TransactionProcessState.UNAVAILABLE;
    }

    private boolean shouldHideAvailableView() {
        return mState != TransactionProcessState.AVAILABLE;
    }

    /**
     * Both progress states keep the progress view visible. The cancel states add the cancel view
     * next to the busy or progress view.
     */
    private boolean shouldHideProgressView() {
        return mState != TransactionProcessState.PROGRESS && mState != TransactionProcessState.PROGRESS_CANCEL;
    }

    private boolean shouldHideBusyView() {
        return mState != TransactionProcessState.BUSY && mState != TransactionProcessState.BUSY_CANCEL;
    }

    private boolean shouldHideCancelView() {
        return mState != TransactionProcessState.PROGRESS_CANCEL && mState != TransactionProcessState.BUSY_CANCEL;
    }

    private boolean shouldHideDoneView() {
        return mState != TransactionProcessState.DONE;
    }

    /**
     * Update the UI for the current state with given animation flag.
     * @param animated <code>true</code> to turn on animation.
     */
    public void updateUIAnimated(boolean animated) {
        this.changeViewsVisibility(animated);
    }

    /**
     * Get the progress view.
     * @return The progress view referenced by <code>CircleProgressView</code>
     */
    public CircleProgressView getProgressView() {
            return mProgressView;
    }

    /**
     * Each view's visibility is derived from mState on its own, so more than one view can be
     * visible, e.g. BUSY_CANCEL shows both the busy view and the cancel view.
     */
    private void changeViewsVisibility(boolean animated) {
        this.setViewVisible(mUnavailableView, this.shouldHideUnavailableView(), animated);
        this.setViewVisible(mAvailableView, this.shouldHideAvailableView(), animated);
        this.setViewVisible(mProgressView, this.shouldHideProgressView(), animated);
        this.setViewVisible(mBusyView, this.shouldHideBusyView(), animated);
        this.setViewVisible(mCancelView, this.shouldHideCancelView(), animated);
        this.setViewVisible(mDoneView, this.shouldHideDoneView(), animated);
    }

    private void setViewVisible(View view, boolean hidden, boolean animated) {
        // Unset views are skipped. Hidden views become GONE, so they take no layout space.
        if(view != null) {
            if(hidden) {
                if(animated && view.getVisibility() != GONE) {
                    view.startAnimation(mHideAnimation);
                }
                else {
                    view.setVisibility(GONE);
                }
            }
            else {
                boolean wasVisible = view.getVisibility() == VISIBLE;
                view.setVisibility(VISIBLE);
                if(animated && !wasVisible) {
                    view.startAnimation(mShowAnimation);
                }
            }
        }
    }
}
