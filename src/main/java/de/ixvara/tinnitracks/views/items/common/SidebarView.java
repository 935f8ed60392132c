/*
 * Sidebar menu entry showing a text, an optional icon resource and a download progress control.
 * setText and setIcon store their value and redraw through updateUI, while the download setters
 * pass their values straight to the progress control. Child views are bound after inflation, and
 * init ends with an update, so values set before then are applied at that point.
 */
package de.ixvara.tinnitracks.views.items.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.views.progress.TransactionProcessControl;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.views.DownloadProcessControlView;

public class SidebarView extends RelativeLayout {

    private static final String TAG = "SidebarView";


    private String mText;
    /**
     * Null means no icon, and updateUI then clears the image instead of keeping an old one.
     */
    private Integer mIconResId = null;


    private TextView mTextView;
    private ImageView mIconView;
    private DownloadProcessControlView mDownloadProcessView;

    public SidebarView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public SidebarView(Context context, AttributeSet attrSet, int defStyleAttr) {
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
        mDownloadProcessView = (DownloadProcessControlView) findViewById(R.id.download_progress);

        // Shows any text or icon set before inflation.
        updateUI(true);
    }

    protected void updateUI(boolean animated) {
        if (mTextView!=null) {
            mTextView.setText(mText);
        }

        if (mIconView!=null) {
            if (mIconResId == null) {
                mIconView.setImageBitmap(null);
            } else {
                mIconView.setImageResource(mIconResId);
            }
        }
    }

    public void setText(String text) {
        mText = text;
        updateUI(false);
    }

    public void setIcon(int resId) {
        mIconResId = resId;
        updateUI(false);
    }

    /**
     * Each download setter does nothing when the layout has no download_progress view, so callers
     * need no checks of their own. The progress value is passed on unchanged.
     */
    public void setDownloadProgress(double progress) {
        if (mDownloadProcessView != null) {
            mDownloadProcessView.setProgress(progress);
        }
    }

    /**
     * The animated flag is only passed on to the progress control.
     */
    public void setDownloadState(final TransactionProcessControl.TransactionProcessState state, final boolean animated) {
        if (mDownloadProcessView != null) {

            mDownloadProcessView.setState(state, animated);
        }
    }

    public void setDownloadProcessDelegate(DownloadProcessControlView.DownloadProcessControlDelegate delegate) {
        if (mDownloadProcessView!=null) {
            mDownloadProcessView.setDelegate(delegate);
        }
    }

    /**
     * Takes a View visibility constant such as View.GONE.
     */
    public void setDownloadProcessViewVisibility(int visibility) {
        if (mDownloadProcessView!=null) {
            mDownloadProcessView.setVisibility(visibility);
        }
    }
}
