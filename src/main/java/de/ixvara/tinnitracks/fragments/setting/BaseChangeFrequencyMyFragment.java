/*
 * Abstract base for a screen where the user types a frequency in hertz and continues through an
 * action bar. Subclasses supply the layout via inflateLayout, and onCreateView wires the action
 * bar's prev and next buttons to prev() and next(). Every keystroke re-checks isNextValid, so the
 * next button appears or disappears as the user types. The typed text is saved into mFrequence on
 * pause and written back into the field by updateUI on resume. The validator from setValidation
 * decides both the field's icons and whether next is offered; results leave through the Delegate.
 */
package de.ixvara.tinnitracks.fragments.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.views.formular.InputField;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.fragments.ProcessMyFragment;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public abstract class BaseChangeFrequencyMyFragment extends ProcessMyFragment {

    /**
     * Remembers a showCancelToCounseling call that arrives before the view exists, so onCreateView
     * can still apply it.
     */
    private boolean shouldShowCancelToCounseling = false;
    private View cancelToCounseling;

    public static final String TAG = "BaseChangeFrequencyFragment";

    /**
     * Holds the frequency while no field is shown or between pause and resume; while the field
     * exists, getFrequence reads the field instead.
     */
    private String mFrequence;
    private Delegate mDelegate;
    /**
     * Handed to the field in onCreateView, so setValidation must run before the view is created
     * for the field's icons to use it.
     */
    private InputField.InputFieldValidator mValidation;
    protected ActionbarView mActionbar;
    protected InputField mInputField;
    /**
     * Loaded in onActivityCreated; updateActionbar passes this label to the action bar whenever
     * the input is valid.
     */
    private String i18nNextButton;

    /**
     * Receives the entered frequency string on next and a plain notice on prev.
     */
    public static interface Delegate {

        public void nextAction(String frequence);

        public void prevAction();

    }

    public abstract View inflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass layout must contain views with ids actionbar and frequence_input_field,
        // because both are cast and used without a null check.
        View view = inflateLayout(inflater, container, savedInstanceState);

        mActionbar = (ActionbarView) view.findViewById(R.id.actionbar);
        mActionbar.setListener(new ActionbarView.MyActionBarRegisterHandler() {
            @Override
            public void onPrevClicked(View v) {
                prev();
            }

            @Override
            public void onNextClicked(View v) {
                next();
            }

            @Override
            public void onLabelClicked(View v) {

            }
        });

        mInputField = (InputField) view.findViewById(R.id.frequence_input_field);
        mInputField.setBackground(R.drawable.border_bottom_blue, R.drawable.border_bottom);
        mInputField.setValidation(R.drawable.icon_input_valid, R.drawable.icon_input_invalid, true, mValidation);
        mInputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mInputField.setListener(new InputField.InputFieldListener() {

            @Override
            public void onInput(InputField inputField, CharSequence text, int start, int before, int count) {
                updateActionbar();
            }

            @Override
            public void onFocus(InputField inputField, boolean hasFocus) {

            }
        });


        // The cancel view is optional in the layout and is shown only if showCancelToCounseling
        // was called earlier.
        cancelToCounseling = view.findViewById(R.id.cancel);
        if (cancelToCounseling != null && shouldShowCancelToCounseling) {
            cancelToCounseling.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        i18nNextButton = LanguageUtils.getLocalizedString(getActivity(), R.string.BUTTON_NEXT);

        mActionbar.setLabel(null);

        // Digits 0-9 with at most five characters allow values from 0 to 99999; subclasses
        // overwrite this fixed label after calling super.
        mInputField.setLabel("Frequenz:");
        mInputField.setUnit("Hz");
        mInputField.setDigits("0123456789");
        mInputField.setMaxLength(5);
    }

    @Override
    public boolean isPrevValid() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the text now so that updateUI on the next resume can put it back into the field.
        mFrequence = getFrequence();
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void next() {
        if (mDelegate != null) {
            mDelegate.nextAction(getFrequence());
        }
    }

    @Override
    public void prev() {
        if (mDelegate != null) {
            mDelegate.prevAction();
        }
    }

    @Override
    public boolean isNextValid() {
        String input = mInputField.getText();
        // Without a validator, next is never valid, so the next button is never offered.
        return mValidation != null && mValidation.isValid(input);
    }

    @Override
    public void updateUI() {
        if (mInputField != null) {
            // The cursor goes after the last character: "4000" gives position 4, and null gives 0.
            int pos = mFrequence != null ? mFrequence.length() : 0;
            mInputField.setText(mFrequence);
            mInputField.setCursor(getActivity(), pos);
            mInputField.validate();
        }

        updateActionbar();
    }

    public void setFrequence(String hz) {
        mFrequence = hz;
    }

    public void setValidation(InputField.InputFieldValidator validation) {
        mValidation = validation;
    }

    public String getFrequence() {
        if (mInputField != null) {
            return mInputField.getText();
        }

        return mFrequence;
    }

    /**
     * Needs the view to exist, since mInputField is used without a null check.
     */
    public void clear() {
        setFrequence(null);
        mInputField.clear();
        updateUI();
    }

    /**
     * Needs onCreateView to have run, because mActionbar is used directly; an invalid input passes
     * null instead of the next label.
     */
    protected void updateActionbar() {
        mActionbar.setPrevIcon(isPrevValid() ? R.drawable.icon_prev_cyan : R.drawable.icon_prev_grey);
        if (isNextValid()) {
            mActionbar.setNext(i18nNextButton);
        } else {
            mActionbar.setNext(null);
        }
    }

    public void showCancelToCounseling() {
        shouldShowCancelToCounseling = true;
        if (cancelToCounseling != null) {
            cancelToCounseling.setVisibility(View.VISIBLE);
        }
    }
}
