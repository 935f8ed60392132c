/*
 * Provides a tappable layout that toggles an on/off state, showing the validation icon only while
 * on and swapping the container background when focus is set. After inflation it looks up its
 * child views by id and installs a click handler. Each click applies the active background, flips
 * the state, redraws the icon, then passes the new value to the listener. setFocus changes the
 * background only after setBackground has supplied drawables.
 */
package com.lorrirel.views.formular;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvara.tinnitracks.R;

public class BooleanField extends RelativeLayout {

    protected final static String TAG = BooleanField.class.getSimpleName();

    /**
     * Boxed so that null means no drawable was configured, in which case setFocus leaves the
     * current background untouched.
     */
    private Integer mActiveDrawable;
    private Integer mInActiveDrawable;

    private View mContainerView;
    private TextView mLabelView;
    private ImageView mValidationImageView;
    private BooleanFieldListener listener;
    private boolean mIsActive;

    /**
     * Interface definition for a callback to be invoked when a BooleanField has changed.
     */
    public interface BooleanFieldListener {

        /**
         * Called when BooleanField has changed.
         */
        void onChange(BooleanField boolField, boolean isActive);
    }

    public BooleanField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BooleanField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views can only be found once inflation has finished, so the lookup happens here
        // rather than in the constructors.
        init(getContext());
    }

    private void init(Context ctx) {
        this.mContainerView = findViewById(R.id.container);
        this.mLabelView = (TextView) findViewById(R.id.label);
        this.mValidationImageView = (ImageView) findViewById(R.id.icon_validation);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the active background on every click, whether the state turns on or off.
                setFocus(true);
                // The flipped value is computed once so the same value is stored and handed to the
                // listener.
                boolean isActive = !isActive();
                setState(isActive);
                if (listener != null) {
                    listener.onChange(BooleanField.this, isActive);
                }
            }
        });
        // Syncs the icon with the initial false state, which hides it.
        updateUI();
    }

    /**
     * Change background drawable depending on active/inactive state.
     */
    public void setBackground(int activeDrawable, int inActiveDrawable) {
        this.mActiveDrawable = activeDrawable;
        this.mInActiveDrawable = inActiveDrawable;
    }

    /**
     * Informs the user if the widget is focused.
     */
    public void setFocus(boolean value) {
        // change background
        if (value) {
            if (this.mActiveDrawable != null) {
                this.mContainerView.setBackgroundResource(mActiveDrawable);
            }
        } else {
            if (this.mInActiveDrawable != null) {
                this.mContainerView.setBackgroundResource(mInActiveDrawable);
            }
        }
    }

    /**
     * Set label on top
     */
    public void setLabel(String label) {
        this.mLabelView.setText(label);
        // A null label uses GONE so it takes no space; an empty string keeps the label visible.
        if (label == null) {
            this.mLabelView.setVisibility(View.GONE);
        } else {
            this.mLabelView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets boolean state.
     */
    public void setState(boolean isActive) {
        // Changing the state here does not notify the listener; only clicks do.
        mIsActive = isActive;
        updateUI();
    }

    /**
     * Returns true or false.
     */
    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Updates Image state.
     */
    public void updateUI() {
        // findViewById returns null when the layout has no child with that id, so the icon update
        // is skipped in that case.
        if (this.mValidationImageView != null) {
            if (mIsActive) {
                this.mValidationImageView.setVisibility(View.VISIBLE);
            } else {
                this.mValidationImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers a listener that will be notified of any booleanField changes.
     */
    public void setListener(BooleanFieldListener listener) {
        this.listener = listener;
    }
}
