/*
 * Menu entry made of an icon, a text label and a download progress ring, styled either with an
 * icon or with a transfer state. Both styling methods go through style, which stores the title,
 * image and state and then redraws through updateUI; setDownloadProgress also redraws. Child views
 * are only found in onFinishInflate, so calls made before that only store values, and updateUI
 * null-checks each child.
 */
package de.ixvara.tinnitracks.views.menu;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.views.progress.TransactionProcessControl;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.views.DownloadProcessControlView;

public class ContextMenuButton extends RelativeLayout {

    private ImageView imageView;
    private TextView textView;
    /**
     * The overridden setOnClickListener stores the listener here instead of registering it on the
     * layout. Only taps on the text view reach it.
     */
    private View.OnClickListener mListener;
    private DownloadProcessControlView progressView;
    /**
     * A null state means icon mode and hides the progress ring; a non-null state shows the ring.
     */
    private TransactionProcessControl.TransactionProcessState state;
    private String title;
    private Integer imageResource;
    private double downloadProgress;
    private int mGrayColor;
    private int mBlueColor;

    public ContextMenuButton(Context context) {
        super(context);
        init(context);
    }

    public ContextMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContextMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mBlueColor = ContextCompat.getColor(context, R.color.colorTinniBlue);
        mGrayColor = ContextCompat.getColor(context, R.color.colorTinniGray);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (ImageView) this.findViewById(R.id.contextmenu_image);
        textView = (TextView) this.findViewById(R.id.contextmenu_title);
        progressView = (DownloadProcessControlView) this.findViewById(R.id.contextmenu_progress);
    }

    public void styleWithTitle(int imageResId, String localizedStr) {
        // Passing a null state hides the progress ring on the next redraw.
        this.style(null, imageResId, localizedStr);
    }

    public void styleWithProgress(TransactionProcessControl.TransactionProcessState state, String localizedStr) {
        this.style(state, null, localizedStr);
    }

    private void style(TransactionProcessControl.TransactionProcessState state, Integer imageResId, String localizedStr) {
        this.state = state;
        this.imageResource = imageResId;
        this.title = localizedStr;
        updateUI();
    }

    public void setDownloadProgress(double progress) {
        this.downloadProgress = progress;
        updateUI();
    }

    public void updateUI() {
        if (imageView != null) {
            if (imageResource != null) {
                imageView.setImageResource(imageResource);
            } else {
                imageView.setImageBitmap(null);
            }
        }

        if (textView != null) {
            textView.setText(title);
            // A new listener is attached on each update. It reads mListener when tapped, so a
            // listener set after styling still takes effect.
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) mListener.onClick(v);
                }

            });
        }
        if (progressView != null) {
            progressView.setProgressColor(this.mBlueColor);
            progressView.setProgressRingColor(this.mGrayColor);
            progressView.setProgressStrokeColor(4.0, 1.0);

            if (state != null) {
                progressView.setState(state, true);
                progressView.setProgress(this.downloadProgress);
                progressView.setVisibility(VISIBLE);
            } else {
                // Progress is reset to zero while there is no state. A later styleWithProgress
                // therefore starts from 0 unless setDownloadProgress is called again.
                this.downloadProgress = 0.0;
                progressView.setVisibility(GONE);
                progressView.setProgress(this.downloadProgress);
            }
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }
}
