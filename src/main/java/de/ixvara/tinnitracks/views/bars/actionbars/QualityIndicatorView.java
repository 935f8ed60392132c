/*
 * Small round coloured dot drawn as the view's background, whose colour callers change through
 * setQuality. Every constructor builds the oval drawable, so setQuality can be called as soon as
 * the view exists.
 */
package de.ixvara.tinnitracks.views.bars.actionbars;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class QualityIndicatorView extends FrameLayout {
    private static final int BULLET_COLOR = 0xffff00ff; // default:magenta
    private static final int BULLET_SIZE = 6;  // in dp

    private ShapeDrawable circleDrawable;

    public QualityIndicatorView(Context context) {
        super(context);
        init(context);
    }

    public QualityIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QualityIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Converts the 6 dp size to pixels for the screen density; at a density of 2.0 this gives
        // 12 px, and the int casts below drop any fraction of the result.
        float bulletSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BULLET_SIZE,
                getResources().getDisplayMetrics());;

        circleDrawable = new ShapeDrawable(new OvalShape());
        circleDrawable.setIntrinsicHeight((int) bulletSize);
        circleDrawable.setIntrinsicWidth((int) bulletSize);
        circleDrawable.getPaint().setColor(BULLET_COLOR);
        setBackground(circleDrawable);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setQuality(int color) {
        circleDrawable.getPaint().setColor(color);
        // Changing the paint colour alone does not redraw the view, so it is marked dirty here.
        invalidate();
    }
}
