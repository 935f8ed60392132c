/*
 * Header bar for the player screen: once its layout children are inflated, it wires the left icon
 * to report a close click to an optional handler and hides the play/pause container. Callers
 * subscribe by passing a PlayerHeadbarHandler subclass to setListener. The handler's methods are
 * empty, so a subclass overrides only the callbacks it needs.
 */
package de.ixvara.tinnitracks.views.bars.actionbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.ixvara.tinnitracks.R;

public class PlayerHeadbarView extends RelativeLayout {
    private PlayerHeadbarHandler mListener;

    public PlayerHeadbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerHeadbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, so the lookups in init must run here and not in
        // the constructors.
        init(getContext());
    }

    private void init(Context context) {

        // headbar left icon
        ImageView headbarLeftIcon = (ImageView) findViewById(R.id.headbar_icon_left);
        headbarLeftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onCloseClick();
            }
        });

        // play / pause container
        findViewById(R.id.play_pause_container)
                .setVisibility(View.GONE);

    }

    public void setListener(PlayerHeadbarHandler listener) {
        mListener = listener;
    }

    /**
     * An handler to get user interaction event from the PlayerHeadbar
     */
    public static class PlayerHeadbarHandler {
        public void onAddClick() {
        }

        public void onCloseClick() {
        }
    }

}
