/*
 * Builds a vertical stack of three equally tall text labels (top, center and bottom) that callers
 * fill and color through six setters. Every constructor runs onCreate, which creates and adds the
 * labels, so the setters can be used as soon as construction returns. The top label sits against
 * its lower edge and the bottom label against its upper edge, so the three lines gather around the
 * middle. The center line is bold and one sp larger.
 */
package de.ixvara.tinnitracks.views.statistic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OverlayTextLayout extends LinearLayout {

    /**
     * Sizes are in scale-independent pixels, so the text follows the user's font-size setting.
     */
    private final float mTopFontSizeSP = 12f;
    private final float mCenterFontSizeSP = 13f;
    private final float mBottomFontSizeSP = 12f;


    private TextView textOverlayTopLabel;
    private TextView textOverlayCenterLabel;
    private TextView textOverlayBottomLabel;

    public OverlayTextLayout(Context context) {
        super(context);
        onCreate(context);
    }

    public OverlayTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate(context);
    }

    public OverlayTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onCreate(context);
    }

    private void onCreate(Context context) {

        setOrientation(VERTICAL);
        // A weight sum of 3 with weight 1 on each of the three children gives each label exactly a
        // third of the height.
        setWeightSum(3);

        // The zero height lets the weight alone decide each label's height.
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
        );
        params.weight = 1;

        // init label views
        textOverlayTopLabel = new TextView(context);
        // This one params object is shared by all three labels, so changing it later would change
        // all of them.
        textOverlayTopLabel.setLayoutParams(params);
        // Bottom gravity pushes the top text down toward the center line instead of leaving it at
        // the view's upper edge.
        textOverlayTopLabel.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        textOverlayTopLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTopFontSizeSP);

        textOverlayCenterLabel = new TextView(context);
        textOverlayCenterLabel.setLayoutParams(params);
        textOverlayCenterLabel.setGravity(Gravity.CENTER);
        // A null typeface keeps the default family and changes only the style to bold.
        textOverlayCenterLabel.setTypeface(null, Typeface.BOLD);
        textOverlayCenterLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,mCenterFontSizeSP);

        textOverlayBottomLabel = new TextView(context);
        textOverlayBottomLabel.setLayoutParams(params);
        textOverlayBottomLabel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        textOverlayBottomLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBottomFontSizeSP);

        // The order of the addView calls fixes the top-to-bottom order on screen.
        addView(textOverlayTopLabel);
        addView(textOverlayCenterLabel);
        addView(textOverlayBottomLabel);
    }

    public void setTopText(String text) {
        textOverlayTopLabel.setText(text);
    }

    public void setCenterText(String text) {
        textOverlayCenterLabel.setText(text);
    }

    public void setBottomText(String text) {
        textOverlayBottomLabel.setText(text);
    }

    public void setTopColor(int color) {
        textOverlayTopLabel.setTextColor(color);
    }

    public void setCenterColor(int color) {
        textOverlayCenterLabel.setTextColor(color);
    }

    public void setBottomColor(int color) {
        textOverlayBottomLabel.setTextColor(color);
    }    
}
