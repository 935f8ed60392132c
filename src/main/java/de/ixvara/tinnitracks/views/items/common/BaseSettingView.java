/*
 * Settings row showing a title and an icon resource. setText and setIcon each store their value
 * and call update, which writes it into the views bound after inflation.
 */
package de.ixvara.tinnitracks.views.items.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvara.tinnitracks.R;

public class BaseSettingView extends RelativeLayout {


    private String mText;
    private Integer mIcon;
    private TextView mTitleView;
    private ImageView mIconView;

    public BaseSettingView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public BaseSettingView(Context context, AttributeSet attrSet, int defStyleAttr) {
        super(context, attrSet, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init(getContext());
    }

    /**
     * This init is protected, so a subclass that overrides it must call this version. Otherwise
     * the title and icon views stay null and update does nothing.
     */
    protected void init(Context context) {
        mTitleView = (TextView) findViewById(R.id.title);
        mIconView = (ImageView) findViewById(R.id.icon);
    }

    public void setText(String text) {
        mText = text;
        update();
    }

    public void setIcon(Integer icon) {
        mIcon = icon;
        update();
    }

    public void update() {
        // Null values are skipped instead of clearing, so text or an icon set earlier stays
        // visible.
        if (mText!=null && mTitleView!=null) {
            mTitleView.setText(mText);
        }

        if (mIcon!=null && mIconView!=null) {
            mIconView.setImageResource(mIcon);
        }
    }

}
