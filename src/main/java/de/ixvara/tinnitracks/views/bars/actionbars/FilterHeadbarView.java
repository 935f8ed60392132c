/*
 * Shows a filter header with a close icon on the left and a conversion queue button on the right,
 * and forwards a tap on either one to a listener. After inflation the queue button gets its
 * inactive and active images and no shadow. It is then registered as a child subscriber of this
 * view's event controller. setMusicLibrary and updateUI pass straight through to the button and do
 * nothing before inflation.
 */
package de.ixvara.tinnitracks.views.bars.actionbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrirel.utils.EventUtils;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.views.ConversionQueueButton;

public class FilterHeadbarView extends RelativeLayout implements EventUtils.EventSubscriber {
    private static final String TAG = "FilterHeadbarView";

    /**
     * Created by the field initializer, so it exists from construction; the queue button is added
     * to it only in onFinishInflate.
     */
    private final EventUtils.EventController mEventController = new EventUtils.EventController(this);

    private FilterHeadbarView.OnClickListener mListener;
    private ConversionQueueButton rightIconView;

    public FilterHeadbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterHeadbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ImageView leftIconView = (ImageView) findViewById(R.id.headbar_icon_left);
        leftIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is read at tap time, so setListener may be called before or after
                // inflation.
                if(mListener != null) mListener.onCloseButton();
            }
        });

        rightIconView = (ConversionQueueButton) findViewById(R.id.headbar_icon_right);

        rightIconView.setInactiveImageName(R.drawable.icon_warteschleife);
        rightIconView.setActiveImageName(R.drawable.icon_warteschleife_active);
        rightIconView.setShadowEnabled(false);
        rightIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) mListener.onQueueClick();
            }
        });

        // This must run after rightIconView is assigned, because initEventController skips the
        // registration while the button is still null.
        this.init(getContext());
    }

    private void init(Context context) {
        this.initEventController();
    }

    public void setListener(FilterHeadbarView.OnClickListener listener) {
        mListener = listener;
    }

    public void setMusicLibrary(MusicLibrary library) {
        // The null check makes a call before inflation a silent no-op, so a library passed too
        // early is not kept and must be set again.
        if (rightIconView != null)
            rightIconView.setLibrary(library);
    }

    public void updateUI() {
        // Also a no-op before inflation. The false argument is passed on to the button unchanged.
        if (rightIconView != null)
            rightIconView.updateUI(false);
    }

    // -=-=-
    // EventSubscriber
    // -=-=-

    private void initEventController() {
        if (rightIconView != null)
            this.mEventController.addChildSubscriber(rightIconView);
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }

    @Override
    public void onRegister(EventUtils.EventSubscriber child) {
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber child) {
    }


    public interface OnClickListener {
        void onCloseButton();
        void onQueueClick();
    }
}
