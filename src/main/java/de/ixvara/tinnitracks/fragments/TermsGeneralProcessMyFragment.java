/*
 * Shows the general terms in a WebView. onActivityCreated sets the localized title and starts the
 * request. The response's HTML is then substituted into an asset wrapper template and loaded. The
 * action bar's prev button closes the screen through the Delegate, while next is reported invalid
 * and does nothing.
 */
package de.ixvara.tinnitracks.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.URLResponse;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.register.RegisterDataBase;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public class TermsGeneralProcessMyFragment extends ProcessMyFragment
{
	public static final String TAG = "TermsGeneralMyFragment";
	private View mProgressbar;
	private WebView mWebView;
	private Delegate mDelegate;
	private ActionbarView mActionbar;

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

		String i18nTitle = LanguageUtils.getLocalizedString(getActivity(), R.string.HELP_OPTION_TERMS_GENERAL);

		mActionbar.setLabel(i18nTitle);

		requestTermsGeneralData();
	}

	public void requestTermsGeneralData()
	{
		// The progress bar stays visible until the response callback hides it again.
		mProgressbar.setVisibility(View.VISIBLE);

		RemoteAPI api = getRemoteAPI();

		RegisterDataBase.requestFormRemoteAPI(api, new RemoteAPI.APIResponseListener<RegisterDataBase>()
		{
			@Override
			public void onResponse(RegisterDataBase result, String message, URLResponse response)
			{
				// The general-terms HTML comes from the terms section of the register data.
				String html = result.getTerms().getGeneralHTML();

				updateWebView(html);

				mProgressbar.setVisibility(View.INVISIBLE);
			}
		});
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
			// Wrapper template read from assets by the inherited getContentFromAsset; its
			// %CONTENT% placeholder receives the terms HTML.
			String mainHtml = getContentFromAsset("mapi_html_wrapper.html");

			// Cache and history of the earlier content are cleared before each new load.
			mWebView.clearCache(true);
			mWebView.clearHistory();

			if (mainHtml != null)
			{
				mainHtml = mainHtml.replace("%CONTENT%", html);
				// The base URL points into the assets folder so relative references in the wrapper
				// resolve there; if the template is missing, the view is left unchanged.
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
		// Next is never offered on this screen, which is why next() is empty.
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
