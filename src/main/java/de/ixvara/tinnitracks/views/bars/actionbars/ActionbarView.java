/*
 * Provides a three-part header bar: a previous control on the left, a label in the middle and a
 * next control on the right, each made of a text view and an icon view. The child views are found
 * once inflation finishes. Each setter shows or hides one part. A non-null value makes the part
 * visible and wires it to one of three click handlers, while null makes it invisible and clears
 * it. Every click goes to a single replaceable listener, and taps do nothing while no listener is
 * set. The setters use the child views directly, so they must only be called after inflation has
 * finished.
 */
package de.ixvara.tinnitracks.views.bars.actionbars;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.views.statistic.StatsPagerQuotaView;

public class ActionbarView extends RelativeLayout {
    protected static final String TAG = "ActionbarView";

    protected static final int ICON_PREV = R.drawable.icon_prev_grey;
    protected static final int ICON_PREV_ACTIVE = R.drawable.icon_prev_cyan;
    protected static final int ICON_NEXT = R.drawable.icon_next_grey;
    protected static final int ICON_NEXT_ACTIVE = R.drawable.icon_next_cyan;

    private TextView mPrevView;
    private TextView mLabelView;
    private TextView mNextView;
    private ImageView mPrevIconView;
    private ImageView mLabelIconView;
    private ImageView mNextIconView;

    private MyActionBarRegisterHandler mListener;

    /**
     * The three handlers are created once and reused, so repeated setter calls attach the same
     * instances. Each one reads mListener at click time, so a listener set after the setters have
     * run still receives clicks.
     */
    private final View.OnClickListener mOnPrefClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mListener != null) mListener.onPrevClicked(v);
        }
    };
    private final View.OnClickListener mOnLabelClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mListener != null) mListener.onLabelClicked(v);
        }
    };
    private final View.OnClickListener mOnNextClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mListener != null) mListener.onNextClicked(v);
        }
    };

    public ActionbarView(Context context) {
        super(context);
        this.init(context);
    }

    public ActionbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public ActionbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children are looked up only here, so every setter below would throw a
        // NullPointerException if called before inflation finishes.
        mPrevView = (TextView) findViewById(R.id.prev);
        mLabelView = (TextView) findViewById(R.id.label);
        mNextView = (TextView) findViewById(R.id.next);
        mPrevIconView = (ImageView) findViewById(R.id.prev_icon);
        mLabelIconView = (ImageView) findViewById(R.id.label_icon);
        mNextIconView = (ImageView) findViewById(R.id.next_icon);
    }

    public void setListener(MyActionBarRegisterHandler listener) {
        mListener = listener;
    }

    /**
     * Any non-null text shows the previous button in blue and enables clicks. Only null hides it,
     * removes its click handler and switches it to gray.
     */
    public void setPrev(@Nullable String text) {
        if (text != null) {
            mPrevView.setOnClickListener(mOnPrefClickHandler);
            mPrevView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTinniBlue));
            mPrevView.setVisibility(View.VISIBLE);
            mPrevView.setText(text);
        } else {
            mPrevView.setOnClickListener(null);
            mPrevView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
            // INVISIBLE rather than GONE keeps the view's space in the layout, so views placed
            // relative to it do not move when it is hidden.
            mPrevView.setVisibility(View.INVISIBLE);
            mPrevView.setText(null);
        }
    }

    /**
     * Both branches attach the previous handler, and only visibility and image differ between
     * them. setImageBitmap(null) clears whatever drawable was shown before.
     */
    public void setPrevIcon(@Nullable Integer resourceId) {
        if (resourceId != null) {
            mPrevIconView.setOnClickListener(mOnPrefClickHandler);
            mPrevIconView.setVisibility(View.VISIBLE);
            mPrevIconView.setImageResource(resourceId);
        } else {
            mPrevIconView.setOnClickListener(mOnPrefClickHandler);
            mPrevIconView.setVisibility(View.INVISIBLE);
            mPrevIconView.setImageBitmap(null);
        }
    }

    /**
     * Same rules as setPrev, using the next handler and the same blue and gray colors.
     */
    public void setNext(@Nullable String text) {
        if (text != null) {
            mNextView.setOnClickListener(mOnNextClickHandler);
            mNextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTinniBlue));
            mNextView.setText(text);
            mNextView.setVisibility(View.VISIBLE);
        } else {
            mNextView.setOnClickListener(null);
            mNextView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
            mNextView.setText(null);
            mNextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same pattern as setPrevIcon: the next handler stays attached in both branches, and null
     * hides the icon and clears its image.
     */
    public void setNextIcon(@Nullable Integer resourceId) {
        if (resourceId != null) {
            mNextIconView.setOnClickListener(mOnNextClickHandler);
            mNextIconView.setVisibility(View.VISIBLE);
            mNextIconView.setImageResource(resourceId);
        } else {
            mNextIconView.setOnClickListener(mOnNextClickHandler);
            mNextIconView.setVisibility(View.INVISIBLE);
            mNextIconView.setImageBitmap(null);
        }
    }

    /**
     * Same pattern as the other icon setters, wired to the label handler.
     */
    public void setLabelIcon(@Nullable Integer resourceId) {
        if (resourceId != null) {
            mLabelIconView.setOnClickListener(mOnLabelClickHandler);
            mLabelIconView.setVisibility(View.VISIBLE);
            mLabelIconView.setImageResource(resourceId);
        } else {
            mLabelIconView.setOnClickListener(mOnLabelClickHandler);
            mLabelIconView.setVisibility(View.INVISIBLE);
            mLabelIconView.setImageBitmap(null);
        }
    }

    /**
     * Unlike the side buttons, the label keeps its text color here; that color is set only by
     * setTheme.
     */
    public void setLabel(@Nullable String text) {
        if (text != null) {
            mLabelView.setOnClickListener(mOnLabelClickHandler);
            mLabelView.setText(text);
            mLabelView.setVisibility(View.VISIBLE);
        } else {
            mLabelView.setOnClickListener(null);
            mLabelView.setText(null);
            mLabelView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * LIGHT gives black label text, and any other value, including null, gives white. Only the
     * label is recolored, not the side buttons.
     */
    public void setTheme(StatsPagerQuotaView.StatsViewTheme theme) {
        if (theme == StatsPagerQuotaView.StatsViewTheme.LIGHT) {
            mLabelView.setTextColor(Color.BLACK);
        } else {
            mLabelView.setTextColor(Color.WHITE);
        }
    }

    private void init(Context context) {
    }

    /**
     * A concrete class with empty default methods, so a caller can subclass it and override only
     * the clicks it needs.
     */
    public static class MyActionBarRegisterHandler {
        public void onPrevClicked(View v) {}
        public void onLabelClicked(View v) {}
        public void onNextClicked(View v) {}
    }
}
