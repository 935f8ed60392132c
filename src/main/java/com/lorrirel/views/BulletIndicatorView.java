/*
 * Shows a horizontal row of circular dots, one per item, with one dot highlighted. setCount
 * rebuilds the row with every dot passive and the position reset to 0, and setPosition then swaps
 * the passive drawable for the active one. All dots share just two ShapeDrawable instances, so a
 * colour change affects every dot of that kind at once.
 */
package com.lorrirel.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BulletIndicatorView extends LinearLayout {

	private static final String TAG = "BulletIndicatorView";

    private static final int BULLET_SIZE = 8;

    private static final int BULLET_PADDING = 4;

    private static final int BULLET_COLOR_ACTIVE = Color.BLUE;

    private static final int BULLET_COLOR_PASSIVE = Color.GRAY;

    private int mCurrentPosition;

    private int mCount;

    /**
     * Holds the raw dp number until init converts it to pixels using the display density.
     */
    private int bulletPixel = BULLET_SIZE;

    private int paddingPixel = BULLET_PADDING;

    private ShapeDrawable activeCircle;

    private ShapeDrawable passiveCircle;

	public BulletIndicatorView(Context context) {
		super(context);
        init(context);
	}
	
	public BulletIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
	}

	public BulletIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (displayMetrics != null) {
            // Converting dp to pixels and casting truncates the fraction. At density 2.0, 8 dp
            // becomes 16 px and 4 dp becomes 8 px, so each dot's view is 32 px wide including
            // padding.
            bulletPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BULLET_SIZE, displayMetrics);
            paddingPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BULLET_PADDING, displayMetrics);
        }

        activeCircle = new ShapeDrawable(new OvalShape());
        activeCircle.setIntrinsicHeight(bulletPixel);
        activeCircle.setIntrinsicWidth(bulletPixel);
        activeCircle.getPaint().setColor(BULLET_COLOR_ACTIVE);

        passiveCircle = new ShapeDrawable(new OvalShape());
        passiveCircle.setIntrinsicHeight(bulletPixel);
        passiveCircle.setIntrinsicWidth(bulletPixel);
        passiveCircle.getPaint().setColor(BULLET_COLOR_PASSIVE);

    }

    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

    private void update() {
        // Every earlier dot is discarded, so the highlight set by setPosition is lost on each
        // rebuild.
        removeAllViews();

        for (int i=0; i<mCount; i++) {

            ImageView bullet = new ImageView(getContext());
            // Every dot starts passive, and the same drawable object is shared by all of them.
            bullet.setImageDrawable(passiveCircle);
            bullet.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
            addView(bullet);

        }

    }

    public void setCount(int count) {
        this.mCount = count;
        this.mCurrentPosition = 0;
        // No dot is highlighted after this call until setPosition is called, even though the
        // position reads 0.
        update();
    }

    public void setPosition(int positon) {

        // getChildAt returns null for an index outside the children, so an out-of-range old or new
        // position is skipped without error. The index is still stored either way.
        ImageView previouslyActive = (ImageView)this.getChildAt(this.mCurrentPosition);
        if (previouslyActive != null) previouslyActive.setImageDrawable(passiveCircle);

        ImageView current = (ImageView)this.getChildAt(positon);
        if (current != null) current.setImageDrawable(activeCircle);

        this.mCurrentPosition = positon;

    }

    public void setActiveColor(int color) {
        // Because the drawable is shared, this recolours every active dot, and the change shows
        // when the dots next redraw.
        activeCircle.getPaint().setColor(color);
    }

    public void setPassiveColor(int color) {
        passiveCircle.getPaint().setColor(color);
    }

}
