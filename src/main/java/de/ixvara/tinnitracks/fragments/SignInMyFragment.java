/*
 * Collects an email address and password and hands them to a Delegate when the action bar's next
 * button is pressed, or reports a cancel when prev is pressed. onCreateView wires up the action
 * bar and both InputFields, and every keystroke refreshes the action bar. onActivityCreated then
 * fills in the localized labels and hints, so it depends on the views that onCreateView created.
 * updateUI resets both fields and the action bar. A separate listener can copy the API endpoint's
 * base URL and its stored credential into the backend-config text fields, posting that work to the
 * main looper.
 */
package de.ixvara.tinnitracks.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorrirel.utils.DeviceUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.URLCredential;
import com.lorrirel.utils.io.request.URLCredentialManager;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.views.formular.InputField;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.remote.APIEndpoint;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public class SignInMyFragment extends ProcessMyFragment
{
	/**
	 * Text class combined with the email variation by bitwise OR, which lets the soft keyboard
	 * offer an email layout.
	 */
	private static final int EMAIL_INPUT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

	/**
	 * The password variation makes the field mask the typed characters.
	 */
	private static final int PASSWORD_INPUT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

	/**
	 * Implemented by the host to receive either the entered credentials or a cancel.
	 */
	public interface Delegate
	{
		void loginAction(String email, String password);

		void cancelAction();
	}

	public static final String TAG = "SignInFragment";
	private Delegate mDelegate;
	private InputField mEMailInput;
	private InputField mPasswordInput;
	private ActionbarView mActionbar;
	/**
	 * Localized label for the next button; it stays null until onActivityCreated runs, and
	 * updateActionbar reads it.
	 */
	private String i18nLogin;
	// Backend Config
	private EditText baseUrl;
	private EditText backendUser;
	private EditText backendPass;
	private LinearLayout backendConfig;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_signin, container, false);

		mActionbar = (ActionbarView) view.findViewById(R.id.actionbar);
		mActionbar.setLabelIcon(R.drawable.tinnitracks_logo_small);
		mActionbar.setListener(new ActionbarView.MyActionBarRegisterHandler()
		{
			@Override
			public void onPrevClicked(View view)
			{
				prev();
			}

			@Override
			public void onNextClicked(View view)
			{
				next();
			}
		});

		mEMailInput = (InputField) view.findViewById(R.id.email_input_field);
		mEMailInput.setBackground(R.drawable.border_bottom_blue, R.drawable.border_bottom);
		mEMailInput.setInputType(EMAIL_INPUT);
		// The email field shows a Next key and the password field, as the last field, shows Done.
		mEMailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		mEMailInput.setListener(new InputField.InputFieldListener()
		{
			@Override
			public void onFocus(InputField inputField, boolean hasFocus)
			{}

			@Override
			public void onInput(InputField inputView, CharSequence delta, int start, int end, int delay)
			{
				// Every text change re-evaluates the action bar; isNextValid returns true here, so
				// the login label is set again on each keystroke.
				updateActionbar();
			}
		});

		mPasswordInput = (InputField) view.findViewById(R.id.password_input_field);
		mPasswordInput.setBackground(R.drawable.border_bottom_blue, R.drawable.border_bottom);
		mPasswordInput.setInputType(PASSWORD_INPUT);
		mPasswordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

		mPasswordInput.setListener(new InputField.InputFieldListener()
		{
			@Override
			public void onFocus(InputField inputField, boolean hasFocus)
			{}

			@Override
			public void onInput(InputField inputView, CharSequence delta, int start, int end, int delay)
			{
				updateActionbar();
			}
		});

		return view;
	}

	/**
	 * Only acts on a true result. It then reads the API's credential manager and endpoint and
	 * continues only if both are non-null. Each backend field is null-checked separately, because
	 * any of them may not be bound to a view.
	 */
	private RemoteAPI.APIResponseListener<Boolean> getEndpointCompletionListener(final RemoteAPI api)
	{
		return new RemoteAPI.APIResponseListener<Boolean>()
		{
			@Override
			public void onResponse(Boolean result, String mssage, URLResponse response)
			{
				if (result)
				{
					final URLCredentialManager manager = api.getCredentialManager();
					final APIEndpoint endpoint = api.getEndpoint();

					if (manager != null && endpoint != null)
					{
						// UI updates must run on the main thread
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								// The credential is looked up by the endpoint's base URL; when
								// none matches, only the URL field is filled.
								URLCredential credential = manager.findCredential(endpoint.getBaseURL());

								if (baseUrl != null)
								{
									baseUrl.setText(endpoint.getBaseURL());
								}

								if (credential != null)
								{
									if (backendUser != null)
									{
										backendUser.setText(credential.getUsername());
									}

									if (backendPass != null)
									{
										backendPass.setText(credential.getPassword());
									}
								}
							}
						});
					}
				}
			}
		};
	}

	private void fillInEndpoint()
	{
		// Without a RemoteAPI nothing is requested and the fields stay as they are.
		final RemoteAPI api = this.getRemoteAPI();

		if (api != null)
		{
			api.ensureExistingEndpointCompletion(getEndpointCompletionListener(api));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();

		// Kept in a field because updateActionbar needs it later; the other strings are used only
		// within this method.
		i18nLogin = LanguageUtils.getLocalizedString(activity, R.string.BUTTON_LOGIN);
		String i18nEMailLabel = LanguageUtils.getLocalizedString(activity, R.string.LOGIN_USERNAME);
		String i18nEMailHint = LanguageUtils.getLocalizedString(activity, R.string.LOGIN_USERNAME_PLACEHOLDER);
		String i18nPasswordLabel = LanguageUtils.getLocalizedString(activity, R.string.LOGIN_PASSWORD);
		String i18nPasswordHint = LanguageUtils.getLocalizedString(activity, R.string.LOGIN_PASSWORD_PLACEHOLDER);

		mEMailInput.setLabel(i18nEMailLabel);
		mEMailInput.setHint(i18nEMailHint);
		mPasswordInput.setLabel(i18nPasswordLabel);
		mPasswordInput.setHint(i18nPasswordHint);
	}

	public void setDelegate(Delegate delegate)
	{
		mDelegate = delegate;
	}

	@Override
	public boolean isPrevValid()
	{
		return true;
	}

	@Override
	public boolean isNextValid()
	{
		return true;
	}

	@Override
	public void next()
	{
		DeviceUtils.hideKeyboard(getActivity());

		// Both fields are null until onCreateView has run, and then nothing is submitted.
		if (mEMailInput != null && mPasswordInput != null)
		{
			String username = mEMailInput.getText();
			String password = mPasswordInput.getText();

			// Login proceeds only if both texts are non-empty. For example, "a@b" with an empty
			// password does nothing beyond hiding the keyboard.
			if (username != null && username.length() > 0 && password != null && password.length() > 0)
			{
				mDelegate.loginAction(mEMailInput.getText(), mPasswordInput.getText());
			}
		}
	}

	@Override
	public void prev()
	{
		// The keyboard is hidden before control passes to the delegate.
		DeviceUtils.hideKeyboard(getActivity());
		mDelegate.cancelAction();
	}

	/**
	 * Clearing reuses updateUI, which empties both fields and resets their cursors.
	 */
	public void clear()
	{
		updateUI();
	}

	protected void updateActionbar()
	{
		if (mActionbar != null)
		{
			if (isNextValid())
			{
				mActionbar.setNext(i18nLogin);
			}
			else
			{
				mActionbar.setNext(null);
			}
		}

		// The prev icon is cyan when prev is valid and grey otherwise; isPrevValid returns true
		// here.
		mActionbar.setPrevIcon(isPrevValid() ? R.drawable.icon_prev_cyan : R.drawable.icon_prev_grey);
	}

	@Override
	public void updateUI()
	{
		// The action bar is refreshed first; then each field gets null text and a reset cursor.
		updateActionbar();

		if (mEMailInput != null)
		{
			mEMailInput.setText(null);
			mEMailInput.setCursor(getActivity(), null);
		}

		if (mPasswordInput != null)
		{
			mPasswordInput.setText(null);
			mPasswordInput.setCursor(getActivity(), null);
		}
	}
}
