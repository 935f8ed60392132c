/*
 * Shows the entry screen whose register-product button loads the registration base data from the
 * remote API and, once loaded, passes the process data to the Delegate. The request runs inside an
 * internet guard behind a modal progress view, and failures become a localized alert. The running
 * request is kept in mBaseRequest, so a new request or onPause cancels the previous one. The
 * action bar offers only prev, which hands the process data to the delegate's cancelAction.
 */
package de.ixvara.tinnitracks.fragments.account;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.OperationQueue;
import com.lorrirel.utils.io.request.URLResponse;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.fragments.ProcessMyFragment;
import de.ixvara.tinnitracks.models.register.ProcessData;
import de.ixvara.tinnitracks.models.register.RegisterDataBase;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public class AccountLiteMyFragment extends ProcessMyFragment {

	public static final String TAG = "AccountLiteFragment";

	/**
	 * registerProductAction is called once the base data has been stored in the process data;
	 * cancelAction comes from prev.
	 */
	public interface Delegate {
		public void registerProductAction(final ProcessData data);
		public void cancelAction(final ProcessData data);
	}
	//////////
	// UI elements
	//

	private ActionbarView mActionbar;
	private View mModalProgress;

	//////////
	// private data
	//
	private OperationQueue mBaseRequest;
	/**
	 * Used without a null check in the response handler and in prev, so it must be set before
	 * either can run.
	 */
	private Delegate mDelegate;

	//////////
	// Fragment
	//
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_register_lite, container, false);
		// setup actionbar
		mActionbar = (ActionbarView)result.findViewById(R.id.actionbar);
		mActionbar.setLabelIcon(R.drawable.tinnitracks_logo_small);
		mModalProgress = result.findViewById(R.id.modal_progress);
		result.findViewById(R.id.register_product).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				productAction();
			}
		});
		return result;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// setLabel(null) clears any text label next to the logo icon set in onCreateView.
		mActionbar.setListener(mActionbarListener);
		mActionbar.setLabel(null);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Cancels any pending base-data request when the screen leaves the foreground.
		setBaseRequest(null);
	}
	private void productAction() {
		getGuardActions().guardInternetAction(new Runnable() {
			@Override
			public void run() {
				// The progress view is shown as the request starts; in this method only the error
				// branch hides it.
				mModalProgress.setVisibility(View.VISIBLE);
				OperationQueue baseRequest = RegisterDataBase.requestFormRemoteAPI(getMyApplication().getRemoteAPI(), new RemoteAPI.APIResponseListener<RegisterDataBase>() {
					public void onResponse(final RegisterDataBase result, final String error, final URLResponse response) {
						// A result counts only when there is no error string; a result that
						// arrives with an error is treated as a failure.
						boolean success = result!=null && error==null;
						if (success) {
							ProcessData data = getProcessData();
							data.setBase(result);
							mDelegate.registerProductAction(getProcessData());
						} else {
							// show error
							String i18nMessage = error;
							final String ERROR_NO_CONNECTION = "error_no_connection";
							final String ERROR_WITH_SSL_CERTIFICATE = "error_with_ssl_certificate";
							String i18nTitle = LanguageUtils.getLocalizedString(getActivity(), R.string.ALERT_ERROR_TITLE);
							String i18nOk = LanguageUtils.getLocalizedString(getActivity(), R.string.BUTTON_OK);
							// Error strings map to messages: null uses the generic error text,
							// 'error_no_connection' and 'error_with_ssl_certificate' get localized
							// connection messages, and any other string is shown as is.
							if (i18nMessage==null) i18nMessage = LanguageUtils.getLocalizedString(getActivity(), R.string.ALERT_ERROR_TEXT);
							else if (ERROR_NO_CONNECTION.equals(i18nMessage)) {
								i18nMessage = LanguageUtils.getLocalizedString(getActivity(), R.string.ERROR_NO_CONNECTION);
							} else if (ERROR_WITH_SSL_CERTIFICATE.equals(i18nMessage)) {
								i18nMessage = LanguageUtils.getLocalizedString(getActivity(), R.string.ERROR_CONNECTION_PROBLEM);
							}
							AlertDialog dialog = new AlertDialog.Builder(getActivity())
									.setCancelable(false)
									.setTitle(i18nTitle)
									.setPositiveButton(i18nOk, null)
									.setMessage(i18nMessage).show();
							// always hide the modal progress view if a error occured.
							mModalProgress.setVisibility(View.GONE);
						}
					}
				}).start();
				// Stored after start, which cancels any earlier request still held.
				setBaseRequest(baseRequest);
			}
		});
	}

	private void setBaseRequest(final OperationQueue operation) {
		// Replacing the operation always cancels the previous one first, so at most one request
		// stays tracked.
		if (mBaseRequest!=null) {
			mBaseRequest.cancel();
		}
		mBaseRequest = operation;
	}

	//////////
	// public commands and data
	//
	public void setDelegate(final Delegate delegate) {
		mDelegate = delegate;
	}

	//////////
	// MyFragment
	//
	@Override
	public void updateUI() {
		// isPrevValid always returns true, so the cyan icon is used.
		mActionbar.setPrevIcon(isPrevValid() ? R.drawable.icon_prev_cyan : R.drawable.icon_prev_grey);
	}
	@Override
	public boolean isNextValid() {
		// Next is never offered; the register button is the way forward, and next does nothing.
		return false;
	}
	@Override
	public boolean isPrevValid() {
		return true;
	}
	@Override
	public void next() {

	}
	@Override
	public void prev() {
		mDelegate.cancelAction(getProcessData());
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

}
