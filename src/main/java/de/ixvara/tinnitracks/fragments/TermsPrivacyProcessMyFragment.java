/*
 * Shows the privacy terms in a WebView, requesting the text for the terms version stored on the
 * current API user. onActivityCreated sets the localized title and starts the request. The
 * in-flight request is kept in a field, so a repeated call cancels the previous one before
 * starting a new one. A null result loads the wrapper with empty content. Prev closes the screen
 * through the Delegate, and next is disabled.
 */
package de.ixvara.tinnitracks.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.remote.APITerms;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserUser;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public class TermsPrivacyProcessMyFragment extends ProcessMyFragment
{
	public static final String TAG = "TermsGeneralMyFragment";
	private View mProgressbar;
	private WebView mWebView;
	private Delegate mDelegate;
	private ActionbarView mActionbar;
	/**
	 * The most recent privacy request, cancelled when a new one is started.
	 */
	private URLRequest request;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_register_web, container, false);

		mProgressbar = view.findViewById(R.id.progressbar);
		mActionbar = (ActionbarView) view.findViewById(R.id.actionbar);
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

		mWebView = (WebView) view.findViewById(R.id.webview);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		String i18nTitle = LanguageUtils.getLocalizedString(getActivity(), R.string.HELP_OPTION_TERMS_PRIVACY);

		mActionbar.setLabel(i18nTitle);

		requestTermsPrivacyData();
	}

	public void requestTermsPrivacyData()
	{
		// Cancelling first leaves only the newest request running.
		if (request != null)
		{
			request.cancel();
		}

		RemoteAPI api = getRemoteAPI();

		// Without an API nothing is requested and the progress bar is left as it is.
		if (api != null)
		{
			APIUser user = api.getUser();

			APIUserUser apiuser = null;
			String version = null;

			// The assignment inside the condition leaves version null unless both the user and its
			// inner user exist; with no user, the request is sent with a null version.
			if (user != null && (apiuser = user.getUser()) != null)
			{
				version = apiuser.getTermsVersion();
			}

			// The request is built first, the progress bar is shown, and only then is the request
			// started explicitly with start().
			request = getRemoteAPI().requestGetCommonsTermsWithVersion(version, new RemoteAPI.APIResponseListener<APITerms>()
			{
				@Override
				public void onResponse(APITerms result, String message, URLResponse response)
				{
					if (result != null)
					{
						updateWebView(result.getFullPrivacy());
					}
					else
					{
						// A null result still replaces the page, here with the wrapper and empty
						// content.
						updateWebView("");
					}

					mProgressbar.setVisibility(View.INVISIBLE);
				}
			});

			mProgressbar.setVisibility(View.VISIBLE);

			request.start();
		}
	}

	@Override
	public boolean isPrevValid()
	{
		return true;
	}

	@Override
	public void updateUI()
	{
		if (mActionbar != null)
		{
			mActionbar.setPrevIcon(isPrevValid() ? R.drawable.icon_prev_cyan : R.drawable.icon_prev_grey);
		}
	}

	private void updateWebView(String html)
	{
		if (mWebView != null)
		{
			String mainHtml = getContentFromAsset("mapi_html_wrapper.html");

			mWebView.clearCache(true);
			mWebView.clearHistory();

			if (mainHtml != null)
			{
				mainHtml = mainHtml.replace("%CONTENT%", html);
				mWebView.loadDataWithBaseURL("file:///android_asset/html/mapi/", mainHtml, "text/html", "utf-8", null);
			}
		}
	}

	public void setDelegate(Delegate delegate)
	{
		mDelegate = delegate;
	}

	@Override
	public boolean isNextValid()
	{
		return false;
	}

	@Override
	public void next()
	{}

	@Override
	public void prev()
	{
		mDelegate.closeAction();
	}

	public interface Delegate
	{
		void closeAction();
	}
}
