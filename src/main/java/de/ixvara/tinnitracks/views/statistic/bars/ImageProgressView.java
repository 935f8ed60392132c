/*
 * Keeps one horizontally centred image and shifts it vertically so that its centre sits at a
 * fraction of this view's height, counted up from the bottom edge. setProgress only stores that
 * fraction; updateUI applies it, and it runs on every size change.
 */
package de.ixvara.tinnitracks.views.statistic.bars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImageProgressView extends RelativeLayout {
    @SuppressWarnings("unused")
    private static final String TAG = "ImageProgressView";

    private ImageView mImageView;
    private float mProgress;

    public ImageProgressView(Context context) {
        super(context);
        init(context);
    }

    public ImageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mImageView = new ImageView(context);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setClipChildren(false);
        addView(mImageView);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int ow, final int oh) {
        super.onSizeChanged(w, h, ow, oh);
        updateUI();
    }

    /**
     * Uses measured heights, so the position is meaningful only after a measure pass. For example,
     * with height 300, progress 0.25 and a 40 px tall image: 300 × 0.75 − 20 = 205, which puts the
     * centre at 225, i.e. 75 px (25 %) above the bottom. Progress 1 centres the image on the top
     * edge.
     */
    public void updateUI() {
        float offset = mImageView.getMeasuredHeight() / 2f;
        float yTranslation = getMeasuredHeight() * (1f - mProgress) - offset;
        mImageView.setTranslationY(yTranslation);
    }

    public void setProgress(final float progress) {
        this.mProgress = progress;
    }

    public void setImage(int resourceId) {
        mImageView.setImageResource(resourceId);
    }
}
