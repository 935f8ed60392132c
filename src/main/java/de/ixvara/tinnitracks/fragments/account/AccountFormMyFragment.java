/*
 * Builds the account registration form: e-mail, password, country and two opt-in checkboxes, plus
 * buttons that open the terms and privacy HTML. Every text change and checkbox toggle calls
 * updateUI, which re-checks isNextValid and shows or removes the next label in the action bar. The
 * action bar's prev and next taps route to prev and next. next copies the field values into the
 * process data's user registration inside an internet guard, then hands the process data to the
 * Delegate. onCreateView must run before onActivityCreated, which fills in the localized labels
 * and decides whether the health-privacy opt-in is shown.
 */
package de.ixvara.tinnitracks.fragments.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.lorrirel.utils.DeviceUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.views.formular.BooleanField;
import com.lorrirel.views.formular.ButtonField;
import com.lorrirel.views.formular.InputField;
import com.lorrirel.views.formular.SelectField;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.fragments.ProcessMyFragment;
import de.ixvara.tinnitracks.models.register.ProcessData;
import de.ixvara.tinnitracks.models.register.RegisterDataBase;
import de.ixvara.tinnitracks.models.remote.APIBaseData;
import de.ixvara.tinnitracks.models.remote.APITerms;
import de.ixvara.tinnitracks.models.remote.APIUserRegistration;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AccountFormMyFragment extends ProcessMyFragment {
	public static final String TAG = "AccountFormFragment";
	private static final int MIN_AGE_TO_REGISTER = 18;
	/**
	 * Text class with the e-mail variation, so the keyboard offers an address layout.
	 */
	private static final int EMAIL_INPUT = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	private static final int PERSON_INPUT = EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME;
	/**
	 * Text class with the password variation, which masks the typed characters.
	 */
	private static final int PASSWORD_INPUT = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
	private static final DateTimeFormatter DATE_FORMATER_DISPLAY = DateTimeFormat.forPattern("dd. MMMM yyyy");
	private static final DateTimeFormatter DATE_FORMATER_API = DateTimeFormat.forPattern("yyyy-MM-dd");
	/**
	 * Callbacks to the host: registerAction receives the process data after next has filled in the
	 * registration, cancelAction comes from prev, and the two show methods receive the terms or
	 * privacy HTML read at click time.
	 */
	public interface Delegate {
		void registerAction(final ProcessData data);
		void cancelAction(final ProcessData data);
		void showTerms(String html);
		void showPolicy(String html);
	}

	//////////
	// UI elements
	//

	private View mFormular;
	private ActionbarView mActionbar;
	private InputField mEMailInput;
	private InputField mPassword1Input;
	private SelectField mCountryInput;
	private ButtonField mTermsButton;
	private ButtonField mPolicyButton;
	private BooleanField mTermsOptIn;
	private BooleanField mHealthPrivacyOptIn;

	//////////
	// private data
	//

	private String i18nNextButton;
	/**
	 * Localized country label, also used as the title of the country picker dialog.
	 */
	private String i18nCountry;
	/**
	 * Set through setDelegate; every callback uses it without a null check, so it must be set
	 * before the user can tap anything.
	 */
	private Delegate delegate;

	//////////
	// overridden android calls
	//
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View result = inflater.inflate(R.layout.fragment_register_form, container, false);
		//
		// setup the actionbar
		//
		mActionbar = (ActionbarView)result.findViewById(R.id.actionbar);
		// Prev and next taps from the action bar go to prev and next.
		mActionbar.setListener(mActionbarListener);
		//
		// setup the formular
		//
		mFormular = result.findViewById(R.id.formular);
		// email
		mEMailInput = (InputField)result.findViewById(R.id.form_input_email);
		mEMailInput.setBackground(R.drawable.border_bottom_blue, R.drawable.border_bottom);
		mEMailInput.setInputType(EMAIL_INPUT);
		// The e-mail check is the regex in mEMailValidator; each typed character reaches
		// mInputChangeListener, which re-runs updateUI.
		mEMailInput.setValidation(R.drawable.icon_input_valid, R.drawable.icon_input_invalid, true, mEMailValidator);
		mEMailInput.setListener(mInputChangeListener);
		mEMailInput.showCheckbox(true);
		mEMailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// password1
		mPassword1Input = (InputField)result.findViewById(R.id.form_input_password1);
		mPassword1Input.setBackground(R.drawable.border_bottom_blue, R.drawable.border_bottom);
		mPassword1Input.setInputType(PASSWORD_INPUT);
		mPassword1Input.setValidation(R.drawable.icon_input_valid, R.drawable.icon_input_invalid, true, mPasswordValidator);
		mPassword1Input.setListener(mInputChangeListener);
		mPassword1Input.showCheckbox(true);
		// Password is the last text field, so its keyboard shows a done action instead of next.
		mPassword1Input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// country
		mCountryInput = (SelectField)result.findViewById(R.id.form_input_country);
		mCountryInput.showCheckbox(true);
		mCountryInput.setListener(new SelectField.SelectionFieldListener() {
			@Override
			public void onClick(SelectField field) {
				// Hides the keyboard and drops field focus before the country picker opens.
				clearFocus();
				showCountrySelectionListDialog();
			}
		});
		// Accepts every key and value pair, so any picked or default country passes.
		mCountryInput.setValidation(R.drawable.icon_input_valid, R.drawable.icon_input_invalid, new SelectField.SelectFieldValidator() {
			@Override
			public boolean isValid(String key, String value) {
				return true;
			}
		});
		// accept terms
		mTermsOptIn = (BooleanField)result.findViewById(R.id.form_optin_terms);
		mTermsOptIn.setListener(new BooleanField.BooleanFieldListener() {
			@Override
			public void onChange(BooleanField field, boolean isActive) {
				clearFocus();
				// Re-running updateUI makes the next label follow the checkbox, since isNextValid
				// requires the terms opt-in.
				updateUI();
			}
		});
		// accept health privacy
		mHealthPrivacyOptIn = (BooleanField)result.findViewById(R.id.form_optin_health_privacy);
		mHealthPrivacyOptIn.setListener(new BooleanField.BooleanFieldListener() {
			@Override
			public void onChange(BooleanField field, boolean isActive) {
				clearFocus();
				updateUI();
			}
		});
		// Terms Button
		mTermsButton = (ButtonField)result.findViewById(R.id.form_show_terms);
		mTermsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFocus();
				// The HTML is read from the process data at click time, so it reflects whatever
				// base data is loaded then.
				String html = getProcessData().getBaseData().getTerms().getGeneralHTML();
				delegate.showTerms(html);
			}
		});
		// Policy Button
		mPolicyButton = (ButtonField)result.findViewById(R.id.form_show_policy);
		mPolicyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFocus();
				String html = getProcessData().getBaseData().getTerms().getPrivacyHTML();
				delegate.showPolicy(html);
			}
		});

		return result;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//
		// setup label strings (i18n)
		//
		i18nNextButton = LanguageUtils.getLocalizedString(getActivity(), R.string.BUTTON_NEXT);
		i18nCountry = LanguageUtils.getLocalizedString(getActivity(), R.string.FORM_COUNTRY);

		String i18nTerms = LanguageUtils.getLocalizedString(getActivity(), R.string.FORM_ACCEPT_TERMS_TEXT);

		String i18nFormTitle = LanguageUtils.getLocalizedString(getActivity(), R.string.REGISTER_FORM_TITLE);
		String i18nEmail = LanguageUtils.getLocalizedString(getActivity(), R.string.FORM_EMAIL);
		String i18nEmailPlaceholder = LanguageUtils.getLocalizedString(getActivity(), R.string.FORM_EMAIL_PLACEHOLDER);
		String i18nPassword = LanguageUtils.getLocalizedString(getActivity(), R.string.FORM_PASSWORD);
		String i18nPasswordPlaceholder = LanguageUtils.getLocalizedString(getActivity(), R.string.FORM_PASSWORD_PLACEHOLDER);
		LanguageUtils.getLocalizedString(getActivity(), R.string.FORM_PASSWORD_REPEAT);
		LanguageUtils.getLocalizedString(getActivity(), R.string.FORM_PASSWORD_REPEAT_PLACEHOLDER);

		LanguageUtils.getLocalizedString(getActivity(), R.string.FORM_TERMS);
		String i18nTermsGeneral = LanguageUtils.getLocalizedString(getActivity(), R.string.FORM_TERMS_GENERAL);
		String i18nTermsPrivacy = LanguageUtils.getLocalizedString(getActivity(), R.string.FORM_TERMS_PRIVACY);
		// update actionbar
		mActionbar.setLabel(i18nFormTitle);
		// input fields
		mEMailInput.setLabel(i18nEmail);
		mEMailInput.setHint(i18nEmailPlaceholder);
		mPassword1Input.setLabel(i18nPassword);
		mPassword1Input.setHint(i18nPasswordPlaceholder);
		mCountryInput.setLabel(i18nCountry);

		mTermsButton.setLabel(i18nTermsGeneral);
		mPolicyButton.setLabel(i18nTermsPrivacy);
		mTermsOptIn.setLabel(i18nTerms);

		// The health-privacy opt-in is hidden when the terms carry no plain health-privacy text,
		// and isNextValid then skips it. With no terms at all, its visibility stays as the layout
		// defines it.
		APITerms terms = getTerms();
		if (terms!=null) {
			String hp = terms.getHealthPrivacyPlain();
			if (hp==null || hp.isEmpty()) {
				mHealthPrivacyOptIn.setVisibility(View.GONE);
			} else {
				mHealthPrivacyOptIn.setLabel(terms.getHealthPrivacyPlain());
				mHealthPrivacyOptIn.setVisibility(View.VISIBLE);
			}
		}
	}

	//////////
	// public commands and data
	//
	public void setDelegate(final Delegate delegate) {
		this.delegate = delegate;
	}
	/**
	 * Hides the soft keyboard and moves focus to the form container so no input field keeps it;
	 * the click handlers call this first.
	 */
	public void clearFocus() {
		// clear the focus
		DeviceUtils.hideKeyboard(getActivity());
		mFormular.requestFocus();
	}

	// Internal function
	private void showCountrySelectionListDialog() {
		// Each level of base data is checked for null; if any level is missing, no dialog appears.
		ProcessData data = getProcessData();
		if (data!=null) {
			final RegisterDataBase base = data.getBaseData();
			if (base!=null) {
				final APIBaseData baseData = base.getBaseData();
				if (baseData!=null) {
					// Codes and names are parallel arrays. The name at position which is shown,
					// and the code at the same position becomes the field's key; for example,
					// tapping the third name stores codes[2].
					final String[] codes = baseData.getCountryCodes();
					final String[] names = baseData.getCountryNames();

					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
					builder.setTitle(i18nCountry)
							.setItems(names, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									final String code = codes[which];
									final String name = names[which];
									mCountryInput.setText(code, name);
									// validate the input
									mCountryInput.validate();
								}
							});
					// show
					builder.create().show();
				}
			}
		}
	}

	//////////
	// MyFragment
	//
	@Override
	public void next() {
		// The registration is filled and sent only when guardInternetAction runs the Runnable.
		// Without process data or a registration object, nothing happens.
		getGuardActions().guardInternetAction(new Runnable() {
			@Override
			public void run() {
				final ProcessData data = getProcessData();
				if (data != null) {
					final APIUserRegistration register = data.getUserRegistration();
					if (register!=null) {
						register.setEmail(mEMailInput.getText());
						register.setPassword(mPassword1Input.getText());
						// The key is the picked code or, if none was picked, the default that
						// updateUI put in.
						register.setCountryCode(mCountryInput.getKey());
						register.setHealthPrivacy(mHealthPrivacyOptIn.isActive());
						// The delegate receives the same process data object whose registration
						// was just filled.
						delegate.registerAction(getProcessData());
					}
				}
			}
		});
	}
	@Override
	public void prev() {
		// Goes back by handing the unchanged process data to the delegate.
		delegate.cancelAction(getProcessData());
	}
	@Override
	public boolean isNextValid() {
		// Next needs a valid e-mail, a valid password, accepted terms and an active health-privacy
		// opt-in when it is shown. Country is not checked here. Null checks cover calls made
		// before onCreateView.
		return (mEMailInput != null && mEMailInput.isValid())
				&& (mPassword1Input != null && mPasswordValidator.isValid(mPassword1Input.getText() == null ? "" : mPassword1Input.getText()))
				&& (mTermsOptIn!=null && mTermsOptIn.isActive())
				&& (mHealthPrivacyOptIn!=null && (mHealthPrivacyOptIn.getVisibility() != View.VISIBLE || mHealthPrivacyOptIn.isActive()));
	}
	@Override
	public boolean isPrevValid() {
		return true;
	}
	@Override
	public void updateUI() {
		// Called on every input and opt-in change; this is the only place in the class where the
		// next label is set.
		boolean isNextValid = isNextValid();
		if (mActionbar != null) {
			// Don't allow the next button if not enough data is there.
			mActionbar.setPrevIcon(isPrevValid() ? R.drawable.icon_prev_cyan : null);
			if (isNextValid) {
				mActionbar.setNext(i18nNextButton);
			} else {
				mActionbar.setNext(null);
			}
		}
		if (mCountryInput != null) {
			String key = mCountryInput.getKey();
			String value = mCountryInput.getText();
			// default country if none was selected yet
			if (key == null || value == null) {
				mCountryInput.setText("DE","Deutschland");
			}
			// Validating on every call keeps the country field's state current after the default
			// is filled in.
			mCountryInput.validate();
		}

		if (mPassword1Input!=null) {
			String p1 = mPassword1Input.getText();
			// An empty password is not validated, so an untouched field is left unmarked. For
			// example, 'abc' is validated and fails the eight-character minimum.
			if (p1!=null && p1.length()>0) {
				mPassword1Input.validate();
			}
		}
	}

	//////////
	// myActionBar listener
	//
	private final ActionbarView.MyActionBarRegisterHandler mActionbarListener = new ActionbarView.MyActionBarRegisterHandler() {
		@Override
		public void onPrevClicked(View v) {
			prev();
		}
		@Override
		public void onNextClicked(View v) {
			next();
		}
	};

	//////////
	// input field listeners
	//
	private final InputField.InputFieldListener mInputChangeListener = new InputField.InputFieldListener() {
		@Override
		public void onFocus(InputField field, boolean isFocused) {
		}
		@Override
		public void onInput(InputField field, CharSequence s, int start, int before, int count) {
			updateUI();
		}
	};

	//////////
	// input field validators
	//
	private final InputField.InputFieldValidator mEMailValidator = new InputField.InputFieldValidator() {
		@Override
		public boolean isValid(String value) {
			return Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$").matcher(value).find();
		}
	};
	private final InputField.InputFieldValidator mNameValidator = new InputField.InputFieldValidator() {
		@Override
		public boolean isValid(String value) {
			return value != null && value.length() > 0;
		}
	};
	private final InputField.InputFieldValidator mPasswordValidator = new InputField.InputFieldValidator() {
		@Override
		public boolean isValid(String value) {
			// matches requires the whole value to be 8 to 255 characters: 'abcdefg' fails and
			// 'abcdefgh' passes. A null value would throw, and isNextValid substitutes an empty
			// string for null before calling this.
			return Pattern.compile(".{8,255}").matcher(value).matches();
		}
	};
	private final InputField.InputFieldValidator mPasswordRepeatValidator = new InputField.InputFieldValidator() {
		@Override
		public boolean isValid(String value) {
			String v0 = mPassword1Input.getText();
			return mPasswordValidator.isValid(v0) && value != null && value.equals(v0);
		}
	};
	private final SelectField.SelectFieldValidator mBirthdayValidator = new SelectField.SelectFieldValidator() {
		@Override
		public boolean isValid(String key, String value) {
			if (key != null) {
				long v = Long.valueOf(key);
				DateTime bday = new DateTime(v);
				DateTime tooOld = DateTime.now().minusYears(MIN_AGE_TO_REGISTER);
				return tooOld.isAfter(bday);
			} else {
				return false;
			}
		}
	};

}
