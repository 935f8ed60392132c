/*
 * Splits a rectangle into two panes, view0 and view1, whose lengths along one axis trade places as
 * a progress value between 0 and 1 changes. Each pane sits in its own mask frame inside a shared
 * container, views. The setters store content size, orientation or progress and then call
 * updateViewsFramesInternal. That method sizes the frames, takes translations and mask lengths
 * from CalculateViewsFramesValues, and applies them either at once or through animators. Bounds
 * come from onSizeChanged, so results before the first layout use zero bounds.
 */
package com.lorrirel.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorrirel.utils.ThreadUtils;

public class ProgressView extends FrameLayout {

    public enum Orientation
    {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
        TOP_TO_BOTTOM,
        BOTTOM_TO_TOP
    }
    public static final String TAG = "ProgressView";
    private final static long ANIMATION_DURATION = 1000;
    /**
     * Outer container, translated as a whole; it holds both mask frames, which in turn hold view0
     * and view1.
     */
    private FrameLayout views;
    private FrameLayout view0;
    private FrameLayout view0Mask;
    private FrameLayout view1;
    private FrameLayout view1Mask;
    private Orientation mOrientation;
    /**
     * A content dimension of 0 means that axis falls back to the view's bounds in
     * updateViewsFramesInternal.
     */
    private int mContentWidth;
    private int mContentHeight;
    /**
     * Last size reported by onSizeChanged; 0 until the first layout pass.
     */
    private int mBoundsWidth;
    private int mBoundsHeight;
    /**
     * Kept within 0..1, since setProgress(float, Long) clamps before storing.
     */
    private float mProgress;

    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    public ProgressView(Context context,
                        AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        mOrientation = Orientation.LEFT_TO_RIGHT;

        views = new FrameLayout(context);
        view0 = new FrameLayout(context);
        view1 = new FrameLayout(context);

        view0Mask = new FrameLayout(context);
        // Clip-children is off on both mask frames, so a mask's own length does not crop the pane
        // inside it.
        view0Mask.setClipChildren(false);

        view1Mask = new FrameLayout(context);
        view1Mask.setClipChildren(false);

        // addView gives each child default layout params, which setSize, setFrameX and setFrameY
        // read and modify later.
        addView(views);
        views.addView(view0Mask);
        views.addView(view1Mask);
        view0Mask.addView(view0);
        view1Mask.addView(view1);

        mProgress = 0.0f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBoundsHeight = h;
        mBoundsWidth = w;
        // Duration 0 makes a size change snap the frames to their new places without animating.
        ThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                updateViewsFramesInternal(0);
            }
        });
    }

    private class ViewsFramesValues {
        float views_origin;
        float view0_origin;
        float view1_origin;
        float view0Mask_origin;
        float view0Mask_size;
        float view1Mask_origin;
        float view1Mask_size;
    }

    /**
     * Derives one axis's values. origin is bounds minus content, so longer content makes the
     * container slide back by up to that difference as progress grows. Example, not reversed, with
     * bounds 300, content 500 and progress 0.4: origin is -200 and views_origin is -80.
     * viewsOffset is 200, so view0Mask sits at 200 with length 300 and view0 at -200, a net offset
     * of 0. view1Mask sits at 0 with length 200.
     */
    private ViewsFramesValues CalculateViewsFramesValues(float boundsSize,
                                                         float contentSize,
                                                         float progress,
                                                         boolean isReverseOrder)
    {
        ViewsFramesValues rv = new ViewsFramesValues();

        float approvedContentSize = contentSize;
        float progress0 = progress;
        float progress1 = progress;

        // Distance the boundary between the panes has moved from the start of the axis.
        float viewsOffset = approvedContentSize * progress0;

        float origin = -approvedContentSize + boundsSize;
        if (!isReverseOrder)
        {
            rv.views_origin = origin * progress;
            rv.view0_origin = -viewsOffset;
            rv.view1_origin = 0;

            rv.view0Mask_origin = viewsOffset;
            rv.view0Mask_size = approvedContentSize * (1.0f - progress0);
            rv.view1Mask_origin = 0;
            rv.view1Mask_size = approvedContentSize * progress1;
        }
        else
        {
            // Reversed, the same inputs give views_origin -120 and view0Mask at 0 with length 300.
            // view1Mask sits at 300 with length 200 and view1 at -300, so view1 grows from the far
            // end.
            rv.views_origin = origin * (1.0f - progress);
            rv.view0_origin = 0;
            rv.view1_origin = -approvedContentSize * (1.0f - progress0);

            rv.view0Mask_origin = 0;
            rv.view0Mask_size = approvedContentSize * (1.0f - progress0);
            rv.view1Mask_origin = approvedContentSize * (1.0f - progress1);
            rv.view1Mask_size = approvedContentSize * progress1;
        }

        return rv;
    }


    /**
     * A duration above 0 animates each change over that many milliseconds; 0 or less applies it
     * immediately. views, view0 and view1 are all given the content size, with the bounds used on
     * any axis whose content dimension is 0.
     */
    private void updateViewsFramesInternal(final long duration) {

        int boundsHeight = mBoundsHeight;
        int boundsWidth = mBoundsWidth;
        int contentHeight = mContentHeight;
        int contentWidth = mContentWidth;

        boolean contentWidthIsZero = (contentWidth == 0);
        boolean contentHeightIsZero = (contentHeight == 0);

        // Every non-zero content dimension replaces the matching bounds dimension
        if (!contentWidthIsZero && !contentHeightIsZero)
        {
            boundsHeight = contentHeight;
            boundsWidth = contentWidth;
        }
        else if (contentWidthIsZero && !contentHeightIsZero)
        {
            boundsHeight = contentHeight;
        }
        else if (!contentWidthIsZero)
        {
            boundsWidth = contentWidth;
        }

        setSize(views, boundsWidth, boundsHeight);
        setSize(view0, boundsWidth, boundsHeight);
        setSize(view1, boundsWidth, boundsHeight);

        ViewsFramesValues vfv = null;

        float progress = mProgress;

        float fBoundsSize = 0;
        float fContentSize = 0;

        // A null orientation fails here, because switching on a null enum throws.
        switch (mOrientation) {
            case LEFT_TO_RIGHT:
            case RIGHT_TO_LEFT:
                // Bounds come from the last onSizeChanged, not from the locals adjusted above.
                // Content length is the size just given to views through setSize above.
                fBoundsSize = mBoundsWidth;
                fContentSize = boundsWidth;
                break;
            case TOP_TO_BOTTOM:
            case BOTTOM_TO_TOP:
                fBoundsSize = mBoundsHeight;
                fContentSize = boundsHeight;
                break;
        }

        // The outer switch lists all four orientations, so a non-null orientation always enters
        // it. The inner switches then choose the reverse flag and the axis.
        switch (mOrientation) {

            case LEFT_TO_RIGHT:
            case RIGHT_TO_LEFT:
            case TOP_TO_BOTTOM:
            case BOTTOM_TO_TOP:

                boolean isReverse = false;

                switch (mOrientation) {

                    // RIGHT_TO_LEFT and BOTTOM_TO_TOP run the calculation reversed; as the last
                    // case, no break is needed.
                    case RIGHT_TO_LEFT:
                    case BOTTOM_TO_TOP:
                        isReverse = true;
                }

                vfv = CalculateViewsFramesValues(fBoundsSize, fContentSize, progress, isReverse);

                switch (mOrientation) {

                    case LEFT_TO_RIGHT:
                    case RIGHT_TO_LEFT:

                        // The horizontal axis moves frames with translationX and sets mask widths;
                        // the vertical cases do the same with translationY and heights.
                        setTranslationX(vfv.views_origin, views, duration);
                        setTranslationX(vfv.view0_origin, view0, duration);
                        setTranslationX(vfv.view1_origin, view1, duration);

                        setFrameX(vfv.view0Mask_origin, vfv.view0Mask_size, view0Mask, duration);
                        setFrameX(vfv.view1Mask_origin, vfv.view1Mask_size, view1Mask, duration);
                        break;

                    case TOP_TO_BOTTOM:
                    case BOTTOM_TO_TOP:

                        setTranslationY(vfv.views_origin, views, duration);
                        setTranslationY(vfv.view0_origin, view0, duration);
                        setTranslationY(vfv.view1_origin, view1, duration);

                        setFrameY(vfv.view0Mask_origin, vfv.view0Mask_size, view0Mask, duration);
                        setFrameY(vfv.view1Mask_origin, vfv.view1Mask_size, view1Mask, duration);
                        break;
                }
                break;
        }

    }

    private void updateViewsFramesAnimationDuration(final long duration)
    {
        updateViewsFramesInternal(duration);
    }

    /**
     * Takes effect at once without animation; 0 for a dimension makes that axis follow the bounds.
     */
    public void setContentSize(int width, int height) {
        mContentWidth = width;
        mContentHeight = height;
        updateViewsFramesInternal(0);
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
        updateViewsFramesInternal(0);
    }

    public void setProgress(float progress)
    {
        this.setProgress(progress, false);
    }

    /**
     * Animated calls use ANIMATION_DURATION (1000 ms). Otherwise -1 takes the immediate path,
     * because every setter treats durations of 0 or less as no animation.
     */
    public void setProgress(float progress, boolean useAnimation)
    {
        if (useAnimation) {
            this.setProgress(progress, ANIMATION_DURATION);
        } else {
            this.setProgress(progress, -1L);
        }
    }

    /**
     * Clamps before storing, so 1.3 becomes 1 and -0.2 becomes 0. The boxed duration is unboxed to
     * long on the next call, so it must not be null.
     */
    public void setProgress(float progress, Long animationDuration)
    {
        mProgress = Math.min(1.0f, Math.max(0.0f, progress));
        updateViewsFramesAnimationDuration(animationDuration);
    }

    /**
     * Callers place each pane's content into these frames, which keep the content size and are
     * moved as progress changes.
     */
    public FrameLayout getView0() {
        return view0;
    }

    public FrameLayout getView1() {
        return view1;
    }

    /**
     * Rounds to whole pixels, so 299.6 becomes 300.
     */
    private void setSize(FrameLayout view, float width, float height)
    {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = (int) Math.round(width);
        layoutParams.height = (int) Math.round(height);
        view.setLayoutParams(layoutParams);
    }

    /**
     * With a positive duration, one AnimatorSet starts both changes together. The width animates
     * from the current measured width to the target, each update writing the width and requesting
     * layout, while translationX animates to x. Otherwise both are set at once.
     */
    private void setFrameX(float x, float width, final FrameLayout view, long animationDuration)
    {
        if (animationDuration > 0)
        {
            AnimatorSet animation = new AnimatorSet();

            ValueAnimator anim = ValueAnimator.ofInt(view.getMeasuredWidth(), (int) Math.round(width));

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    final int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.width = val;
                    view.requestLayout();
                }
            });
            anim.setRepeatCount(0);
            anim.setDuration(animationDuration);

            ObjectAnimator obja = ObjectAnimator.ofFloat(view, "translationX", x);
            obja.setRepeatCount(0);
            obja.setDuration(animationDuration);

            animation.play(obja);
            animation.play(anim);
            animation.start();

        }
        else
        {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            view.setTranslationX(x);
            layoutParams.width = (int) Math.round(width);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Vertical twin of setFrameX: the height animates from the measured height while translationY
     * animates to y, and each update reapplies the layout params.
     */
    private void setFrameY(float y, float height, final FrameLayout view, long animationDuration)
    {
        if (animationDuration > 0) {

            AnimatorSet animation = new AnimatorSet();

            ValueAnimator anim = ValueAnimator.ofInt(view.getMeasuredHeight(), (int) Math.round(height));

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    final int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.height = val;
                    view.setLayoutParams(layoutParams);
                }
            });
            anim.setDuration(animationDuration);

            ObjectAnimator obja = ObjectAnimator.ofFloat(view, "translationY", y);
            obja.setRepeatCount(0);
            obja.setDuration(animationDuration);

            animation.play(anim);
            animation.play(obja);
            animation.start();
        }
        else
        {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            view.setTranslationY(y);
            layoutParams.height = (int) Math.round(height);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Uses a ViewPropertyAnimator tween when the duration is positive and a direct set otherwise;
     * setTranslationY mirrors this on the other axis.
     */
    private void setTranslationX(float x, FrameLayout view, long animationDuration)
    {
        if (animationDuration > 0)
        {
            view.animate().translationX(x).setDuration(animationDuration).start();
        }
        else
        {
            view.setTranslationX(x);
        }
    }

    private void setTranslationY(float y, FrameLayout view, long animationDuration)
    {
        if (animationDuration > 0)
        {
            view.animate().translationY(y).setDuration(animationDuration).start();
        }
        else
        {
            view.setTranslationY(y);
        }
    }
}
