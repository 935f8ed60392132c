package de.ixvara.tinnitracks.fragments.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.fragments.ProcessMyFragment;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

/**
 * The Fragment to control the Web Account.
 */
public class AccountWebMyFragment extends ProcessMyFragment {

    public static final String TAG = "AccountWebFragment";

    // views
    private WebView mWebView;
    private ActionbarView mActionbar;

    // html stuff
    private String mHTML;

    // delegates
    private Delegate mDelegate;

    /**
     * the OnCreateView is called.
     *
     * @param inflater           the View Inflater
     * @param container          the Container
     * @param savedInstanceState the SavedInstanceState
     * @return the View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate
        View view = inflater.inflate(R.layout.fragment_register_web, container, false);

        // format actionbar
        mActionbar = (ActionbarView) view.findViewById(R.id.actionbar);
        mActionbar.setListener(new ActionbarView.MyActionBarRegisterHandler() {
            @Override
            public void onPrevClicked(final View v) {
                AccountWebMyFragment.this.prev();
            }

            @Override
            public void onNextClicked(final View v) {
                AccountWebMyFragment.this.next();
            }
        });

        // setup webview
        mWebView = (WebView) view.findViewById(R.id.webview);

        return view;
    }

    /**
     * the activity is created.
     *
     * @param savedInstanceState the Activity State
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String title = LanguageUtils.getLocalizedString(getActivity(), R.string.REGISTER_FORM_TITLE);
        mActionbar.setLabel(title);
    }

    /**
     * sets the HTML.
     *
     * @param html the HTML code
     */
    public void setHTML(String html) {
        Log.d(TAG, "HTML: " + html);
        // This only stores the HTML. The WebView shows it on the next updateUI.
        this.mHTML = html;
    }

    /**
     * sets the delegate.
     *
     * @param delegate the Delegate
     */
    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    /**
     * next clicked.
     */
    @Override
    public void next() {
    }

    /**
     * prev clicked.
     */
    @Override
    public void prev() {
        mDelegate.closeAction();
    }

    /**
     * update the ui.
     */
    @Override
    public void updateUI() {
        if (mActionbar != null) {
            mActionbar.setPrevIcon(isPrevValid() ? R.drawable.icon_prev_cyan : R.drawable.icon_prev_grey);
        }

        updateWebView();
    }

    /**
     * updates the web view.
     */
    private void updateWebView() {
        // Nothing is loaded before onCreateView has run, or when the wrapper asset yields no
        // content.
        if (mWebView != null) {
            String pageName = "mapi_html_wrapper.html";

            // get file content
            String htmlContent = getContentFromAsset(pageName);

            // Cache and history are cleared before each load, so an earlier page is not reused or
            // reachable through back navigation.
            mWebView.clearCache(true);
            mWebView.clearHistory();

            // set HTML content
            if (htmlContent != null) {
                // Every %CONTENT% placeholder in the wrapper is replaced with the stored HTML.
                // setHTML must have been called with non-null HTML first, since String.replace
                // throws on a null replacement.
                String webViewContent = htmlContent.replace("%CONTENT%", mHTML);
                // Using the asset folder as base URL lets relative links in the wrapper resolve to
                // files under html/mapi in the assets.
                mWebView.loadDataWithBaseURL("file:///android_asset/html/mapi/", webViewContent, "text/html", "utf-8", null);
            }
        }
    }

    // delegate methods
    public interface Delegate {
        void closeAction();
    }

    @Override
    public boolean isNextValid() {
        // Next is never valid here and next() does nothing. The user leaves only through prev().
        return false;
    }

    @Override
    public boolean isPrevValid() {
        return true;
    }
}
