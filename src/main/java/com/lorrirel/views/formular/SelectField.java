package com.lorrirel.views.formular;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvara.tinnitracks.R;

/**
 * Read-only selection row. It shows a value while keeping a separate key, and asks the listener to
 * handle clicks, typically to pick a value.
 */
public class SelectField extends RelativeLayout {

    protected final static String TAG = SelectField.class.getSimpleName();

    private TextView mLabelView;
    private TextView mInputView;
    private ProgressBar mProgressBar;
    private ImageView mCheckboxIconView;
    private ImageView mIconView;

    private Integer mActiveDrawable;
    private Integer mInActiveDrawable;
    private Integer mValidDrawable;
    private Integer mInvalidDrawable;

    private SelectionFieldListener mListener;
    private SelectFieldValidator mValidationDelegate;

    /**
     * Set together with the displayed value in setText, and null after clear().
     */
    private String mKey;
    private View mContainerView;

    public SelectField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init(getContext());
    }

    private void init(Context ctx) {

        // extract views
        this.mContainerView = findViewById(R.id.container);
        this.mLabelView = (TextView) findViewById(R.id.label);
        this.mInputView = (TextView) findViewById(R.id.input);
        this.mProgressBar = (ProgressBar) findViewById(R.id.progress);
        this.mCheckboxIconView = (ImageView) findViewById(R.id.icon_checkbox);
        this.mIconView = (ImageView) findViewById(R.id.icon_validation);

        // disable input view
        this.mInputView.setClickable(false);
        this.mInputView.setFocusable(false);
        this.mInputView.setFocusableInTouchMode(false);
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focused styling is applied before the listener is told. Nothing here switches
                // back to inactive.
                setFocus(true);
                if (mListener != null) {
                    mListener.onClick(SelectField.this);
                }
            }
        });

        this.init();
    }

    /**
     * Reset to initial state.
     */
    public void init() {
        this.mIconView.setVisibility(View.INVISIBLE);
    }

    /**
     * Clear inputfield
     */
    public void clear() {
        setText(null, null);
        // No auto-validation exists here, so init() alone decides the icon state after clearing.
        init();
    }

    /**
     * Change background drawable depending on focus.
     */
    public void setBackground(int activeDrawable, int inActiveDrawable) {
        this.mActiveDrawable = activeDrawable;
        this.mInActiveDrawable = inActiveDrawable;
    }

    /**
     * Set listener for some view events
     */
    public void setListener(SelectionFieldListener listener) {
        this.mListener = listener;
    }

    /**
     * Informs the user if the widget is focused.
     */
    public void setFocus(boolean value) {
        if (value) {

            // change background
            if (this.mActiveDrawable != null) {
                // Container and text view share the same drawable, so both must suit it.
                this.mContainerView.setBackgroundResource(mActiveDrawable);
                this.mInputView.setBackgroundResource(mActiveDrawable);
            }
        } else {

            // change background
            if (this.mInActiveDrawable != null) {
                this.mContainerView.setBackgroundResource(mInActiveDrawable);
                this.mInputView.setBackgroundResource(mInActiveDrawable);
            }
        }
    }

    /**
     * Set valid or invalid state (used to inform the user about input).
     */
    public void setValid(Boolean isValid) {
        if (isValid != null) {
            this.mIconView.setVisibility(View.VISIBLE);
            if (isValid) {
                if (this.mValidDrawable != null) {
                    this.mIconView.setBackgroundResource(mValidDrawable);
                }
            } else {
                if (this.mInvalidDrawable != null) {
                    this.mIconView.setBackgroundResource(mInvalidDrawable);
                }
            }
        } else {
            this.mIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Return current validation status.
     */
    public Boolean isValid() {
        if (this.mValidationDelegate != null) {
            // The validator receives both the stored key and the displayed text; the key may be
            // null.
            return this.mValidationDelegate.isValid(this.getKey(), this.getText());
        } else {
            // we cannot determine state
            return null;
        }
    }

    /**
     * Show or hide the spinner
     */
    public void showProgressBar(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set text
     */
    public void setText(String key, String value) {
        // Key and display value are replaced together; pass null for both to reset.
        this.mKey = key;
        this.mInputView.setText(value);
    }

    /**
     * Set placeholder text
     */
    public void setHint(String hint) {
        this.mInputView.setHint(hint);
    }

    /**
     * Validate current input
     */
    public void validate() {
        setValid(this.isValid());
    }

    /**
     * Get text
     */
    public String getText() {
        CharSequence text = this.mInputView.getText();
        // Guards against a null CharSequence before converting.
        return text != null ? text.toString() : null;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Set label on top
     */
    public void setLabel(String label) {
        this.mLabelView.setText(label);
        if (label == null) {
            this.mLabelView.setVisibility(View.GONE);
        } else {
            this.mLabelView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show or hide the checkbox
     */
    public void showCheckbox(boolean show) {
        if (show) {
            mCheckboxIconView.setVisibility(View.VISIBLE);
        } else {
            mCheckboxIconView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set validation drawables and delegate to perform validation.
     */
    public void setValidation(int validDrawableId, int invalidDrawableId, SelectFieldValidator delegate) {
        // Validation never runs by itself; callers must call validate().
        this.mValidDrawable = validDrawableId;
        this.mInvalidDrawable = invalidDrawableId;
        this.mValidationDelegate = delegate;
    }

    /**
     * Interface definition for a callback to be invoked when a SelectField has changed.
     */
    public interface SelectionFieldListener {

        /**
         * Called when user touches SelectField.
         */
        void onClick(SelectField inputField);
    }

    /**
     * Interface definition for a callback to be invoked when a SelectField should be validated.
     */
    public interface SelectFieldValidator {

        /**
         * Called when SelectField validates current input.
         */
        boolean isValid(String key, String input);
    }
}
