/*
 * Selectable row for a headphone model that shows its name, an icon loaded from a URL and a check
 * mark. setText, setIcon and setSelected each store their value and redraw everything through
 * updateUI, and setItem supplies the name and icon from an APIHeadphone. Views are bound after
 * inflation, so values set earlier appear only on the next setter call.
 */
package de.ixvara.tinnitracks.views.items.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.views.ImageView;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.remote.APIHeadphone;

import java.net.URL;

public class HeadphoneView extends RelativeLayout {

    private static final String TAG = "HeadphoneView";


    private boolean mSelected;
    private URL mIconUrl;
    private String mText;

    private TextView mTextView;
    private ImageView mIconView;
    private android.widget.ImageView mSelectedView;


    public HeadphoneView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public HeadphoneView(Context context, AttributeSet attrSet, int defStyleAttr) {
        super(context, attrSet, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init(getContext());
    }

    private void init(Context context) {
        mTextView = (TextView) findViewById(R.id.text);
        mIconView = (ImageView) findViewById(R.id.headphone_image);
        mSelectedView = (android.widget.ImageView) findViewById(R.id.selected_icon);
    }

    protected void updateUI(boolean fadeIn) {
        if (mTextView!=null) {
            mTextView.setText(mText);
        }

        // The icon is loaded again on every update while a URL is set, including after text or
        // selection changes.
        if (mIconView!=null && mIconUrl !=null) {
            mIconView.loadImage(new Resource(mIconUrl));
        }

        if (mSelectedView!=null) {
            // GONE is used rather than INVISIBLE, so an unselected row does not keep space for the
            // check mark.
            if (mSelected) {
                mSelectedView.setVisibility(View.VISIBLE);
            } else {
                mSelectedView.setVisibility(View.GONE);
            }
        }
    }

    public void setText(String text) {
        mText = text;
        updateUI(false);
    }

    public void setIcon(URL iconUrl) {
        mIconUrl = iconUrl;
        updateUI(false);
    }

    /**
     * Overrides View.setSelected to drive the check mark. It does not call the superclass, so the
     * view's own selected state is not changed.
     */
    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        updateUI(false);
    }

    public void setItem(final APIHeadphone headphone) {
        if (headphone!=null) {
            setText(headphone.getNameLong());
            setIcon(headphone.getIconURL());
        } else {
            setText(null);
        }
    }
}
