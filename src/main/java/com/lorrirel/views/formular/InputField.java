package com.lorrirel.views.formular;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvara.tinnitracks.R;

/**
 * Text entry row with a label, unit suffix, spinner, checkbox and validation icon. Views are bound
 * after inflation, so setters must be called after that.
 */
public class InputField extends RelativeLayout {

    protected final static String TAG = InputField.class.getSimpleName();

    private TextView mLabelView;
    private EditText mInputView;
    private TextView mUnitView;
    private ProgressBar mProgressBar;
    private ImageView mCheckboxIconView;
    private ImageView mIconView;
    private View mContainerView;

    /**
     * Null until the matching setter runs. Null means the related background is left as it is.
     */
    private Integer mActiveDrawable;
    private Integer mInActiveDrawable;
    private Integer mValidDrawable;
    private Integer mInvalidDrawable;

    /**
     * When true, every text change, including one made by setText, triggers validate().
     */
    private boolean mAutoValidate = false;
    private InputFieldListener mListener;
    private InputFieldValidator mValidationDelegate;

    public InputField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputField(Context context, AttributeSet attrs, int defStyleAttr) {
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
        this.mInputView = (EditText) findViewById(R.id.input);
        this.mUnitView = (TextView) findViewById(R.id.unit);
        this.mProgressBar = (ProgressBar) findViewById(R.id.progress);
        this.mCheckboxIconView = (ImageView) findViewById(R.id.icon_checkbox);
        this.mIconView = (ImageView) findViewById(R.id.icon_validation);

        // advanced configuration
        this.mInputView.setBackgroundColor(Color.TRANSPARENT);
        this.mInputView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This only clears the focus styling; the EditText keeps real focus. Returning
                // false leaves the action unconsumed, so the default IME handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setFocus(false);
                }
                return false; // pass on to other listeners.
            }
        });
        this.mInputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Applies focused styling before focus actually moves. Returning false lets the
                // EditText still receive the touch to place the cursor.
                setFocus(true);
                return false; // pass on to other listeners.
            }
        });
        this.mInputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Styling follows real focus here as well, and listeners are told afterwards.
                setFocus(hasFocus);

                if (mListener != null) {
                    mListener.onFocus(InputField.this, hasFocus);
                }
            }
        });
        this.mInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (mListener != null) {
                    mListener.onInput(InputField.this, text, start, before, count);
                }

                // check if we can validate
                if (mAutoValidate) {
                    // Runs after onInput, so the listener sees the text before the icon updates.
                    validate();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {} // irrelevant

            @Override
            public void afterTextChanged(Editable s) {} // irrelevant
        });

        // Starts with the validation icon hidden.
        this.init();
    }

    /**
     * Reset to initial state.
     */
    public void init() {
        // INVISIBLE keeps the icon's space in the layout, unlike setValid(null), which uses GONE.
        this.mIconView.setVisibility(View.INVISIBLE);
    }

    /**
     * Clear inputfield
     */
    public void clear() {
        setText(null);
        // Must follow setText: with auto-validation on, clearing the text fires validate(), which
        // may show the icon again.
        init();
    }

    /**
     * Set action to perform when "enter" in inputfield is pressed.
     */
    public void setImeOptions(int action) {
        this.mInputView.setImeOptions(action);
    }

    /**
     * Change background drawable depending on focus.
     */
    public void setBackground(int activeDrawable, int inActiveDrawable) {
        this.mActiveDrawable = activeDrawable;
        this.mInActiveDrawable = inActiveDrawable;
    }

    /**
     * Informs the user if the widget is focused.
     */
    public void setFocus(boolean value) {
        if (value) {
            // change cursor
            this.mInputView.setCursorVisible(true);

            // change background
            if (this.mActiveDrawable != null) {
                this.mContainerView.setBackgroundResource(mActiveDrawable);
            }
        } else {
            // change cursor
            this.mInputView.setCursorVisible(false);

            // change background
            if (this.mInActiveDrawable != null) {
                this.mContainerView.setBackgroundResource(mInActiveDrawable);
            }
        }
    }

    /**
     * Set valid or invalid state (used to inform the user about input).
     */
    public void setValid(Boolean isValid) {
        // Null hides the icon. Without a configured drawable, the icon keeps whatever background
        // it had before.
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
        // With no delegate this returns null, so validate() hides the icon.
        if (this.mValidationDelegate != null) {
            return this.mValidationDelegate.isValid(this.getText());
        } else {
            // we cannot determine state
            return null;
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
    public void setText(String text) {
        this.mInputView.setText(text);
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
        return this.mInputView.getEditableText().toString();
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
     * Set suffix text, e.g. units (kilos,...)
     */
    public void setUnit(String unit) {
        if (unit != null) {
            this.mUnitView.setText(unit);
            this.mUnitView.setVisibility(View.VISIBLE);
        } else {
            this.mUnitView.setText(null);
            this.mUnitView.setVisibility(View.GONE);
        }
    }

    /**
     * Set type of input, see EditText
     */
    public void setInputType(int inputType) {
        this.mInputView.setInputType(inputType);
    }

    /**
     * Set allowed digits (only in combination with number input type)
     */
    public void setDigits(String digits) {

        // set type to number!
        this.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Comes after setInputType because setting the input type also replaces the key listener.
        // Calling setInputType later would drop the digit restriction.
        this.mInputView.setKeyListener(DigitsKeyListener.getInstance(digits));
    }

    /**
     * Set max length of valid input
     */
    public void setMaxLength(int length) {
        // Replaces every existing input filter, not only an earlier length limit.
        this.mInputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /**
     * Set listener for some view events
     */
    public void setListener(InputFieldListener listener) {
        this.mListener = listener;
    }

    /**
     * Set validation drawables and delegate to perform validation.
     */
    public void setValidation(int validDrawableId, int invalidDrawableId, boolean autoValidate, InputFieldValidator delegate) {
        // Nothing is validated here. With autoValidate, the first check happens on the next text
        // change.
        this.mValidDrawable = validDrawableId;
        this.mInvalidDrawable = invalidDrawableId;
        this.mAutoValidate = autoValidate;
        this.mValidationDelegate = delegate;
    }

    /**
     * Set cursor state.
     */
    public void setCursor(Activity activity, Integer cursorIndex) {
        // Null only clears the selected state; focus and keyboard are left as they are.
        if (cursorIndex == null) {
            this.mInputView.setSelected(false);
        } else {
            this.mInputView.requestFocusFromTouch();
            this.mInputView.requestFocus();
            // The index must lie within the current text length (0..length), or EditText throws.
            this.mInputView.setSelection(cursorIndex);

            // open keyboard
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Focus is requested first, because the keyboard is shown only for a focused view.
            imm.showSoftInput(mInputView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Interface definition for a callback to be invoked when a InputField has changed.
     */
    public interface InputFieldListener {

        /**
         * Called when user touches inputfield or enters string.
         */
        void onFocus(InputField inputField, boolean hasFocus);

        /**
         * Called when user inputs some character.
         */
        void onInput(InputField inputField, CharSequence text, int start, int before, int count);
    }

    /**
     * Interface definition for a callback to be invoked when a InputField should be validated.
     */
    public interface InputFieldValidator {

        /**
         * Called when InputField validates current input.
         */
        boolean isValid(String input);
    }
}
