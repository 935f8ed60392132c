/*
 * Loads the counseling web content into a WebView, with a bridge that reports page requests,
 * loading progress, errors and state writes back to this activity. Before loading, checkInternet
 * requires a connection and then checkWLAN prefers WiFi. Each failed step shows a non-cancelable
 * guard dialog whose buttons either retry or continue, or hand over to setup through onTakeOver. A
 * connectivity receiver, registered in onResume and unregistered in onPause, runs the check again
 * on every network change. Load errors from the bridge restart the same check. guardShowing keeps
 * only one guard dialog open at a time.
 */
package de.ixvara.tinnitracks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorrirel.receivers.ConnectivityStateReceiver;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.URLCredential;
import com.lorrirel.utils.io.request.URLCredentialManager;
import com.lorrirel.utils.io.request.URLResponse;

import de.ixvara.counseling.bridge.CounselingBridge;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.remote.APIEndpoint;

import org.json.JSONObject;

public class CounselingActivity extends MyActivity implements CounselingBridge.CounselingBridgeListener {

    /**
     * Format for the page address: a base URL B becomes B/tt_counseling?mobile=true.
     */
    private static final String URL = "%s/tt_counseling?mobile=true";

    private WebView mWebView;
    private CounselingBridge bridge;

    /**
     * Every connectivity broadcast runs the whole internet and WiFi check again, which may load
     * the page again or show a guard.
     */
    private ConnectivityStateReceiver receiver = new ConnectivityStateReceiver(new ConnectivityStateReceiver.Listener() {
        @Override
        public void onConnectivityChanged(NetworkInfo info) {
            checkInternet();
        }
    });

    /**
     * Shared by both guard dialogs. While either is open, no further guard opens. Each dialog
     * button clears it before acting.
     */
    private boolean guardShowing = false;

    private void showFailedMessage() {
        findViewById(R.id.spinner).setVisibility(View.GONE);
        Toast.makeText(this, "Failed to download build....", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counseling);
        mWebView = (WebView) findViewById(R.id.webview);
        initUI();
        // The bridge must exist before checkInternet, because loadCounseling does nothing while
        // bridge is null.
        bridge = CounselingBridge.addToWebView(mWebView, this);
        setStartWithCounseling(true);
        checkInternet();

    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes this activity. It only steps back through
        // web history, and does nothing on the first page.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    @Override
    public void onTakeOver() {
        // Clears the start-with-counseling flag set in onCreate before moving on to setup.
        setStartWithCounseling(false);
        getUIActions().presentSetupActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("RESUME: " + this);

        // The matching unregisterReceiver call is in onPause, so registration follows the visible
        // lifecycle.
        registerConnectivityChangeReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("PAUSE: " + this);
        unregisterReceiver(receiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("STOP: " + this);
    }

    @Override
    public void onLoadCounseling() {
        findViewById(R.id.spinner).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCounselingDone() {
        findViewById(R.id.spinner).setVisibility(View.GONE);
    }

    /**
     * setCancelable(false) forces a button choice, which is the only place guardShowing is
     * cleared. Retry runs the whole check again, and cancel goes to setup.
     */
    private synchronized void showInternetGuard() {
        if (guardShowing == false) {
            guardShowing = true;

            String title = LanguageUtils.getLocalizedString(this, R.string.ALERT_INTERNET_REQUIRED_TITLE);
            String text = LanguageUtils.getLocalizedString(this, R.string.ALERT_INTERNET_REQUIRED_TEXT);
            String retry = LanguageUtils.getLocalizedString(this, R.string.BUTTON_RETRY);
            String cancel = LanguageUtils.getLocalizedString(this, R.string.BUTTON_CANCEL_TO_NEURO);


            AlertDialog.Builder builder = new AlertDialog.Builder(CounselingActivity.this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(text);
            builder.setPositiveButton(retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    guardShowing = false;
                    checkInternet();
                }
            });
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    guardShowing = false;
                    onTakeOver();
                }
            });

            builder.show();
        }
    }

    /**
     * Continue loads the page over the current non-WiFi connection. Cancel goes to setup, as in
     * the internet guard.
     */
    private void showWLANGuard() {
        if (guardShowing == false) {
            guardShowing = true;

            String title = LanguageUtils.getLocalizedString(this, R.string.ALERT_COUNSELING_NO_WIFI_TITLE);
            String msg = LanguageUtils.getLocalizedString(this, R.string.ALERT_COUNSELING_NO_WIFI_TEXT);
            String continueText = LanguageUtils.getLocalizedString(this, R.string.BUTTON_CONTINUE_WITHOUT_WIFI);
            String cancel = LanguageUtils.getLocalizedString(this, R.string.BUTTON_CANCEL_TO_NEURO);


            AlertDialog.Builder builder = new AlertDialog.Builder(CounselingActivity.this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(continueText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    guardShowing = false;
                    loadCounseling();
                }
            });
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    guardShowing = false;
                    onTakeOver();
                }
            });

            builder.show();
        }
    }

    private void registerConnectivityChangeReceiver() {
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registers BroadcastReceiver to track network connection changes.
        registerReceiver(receiver, networkFilter);
    }

    private void checkInternet() {
        if (getMyApplication().hasInternet() == false) {
            showInternetGuard();
        } else {
            checkWLAN();
        }
    }

    private void checkWLAN() {
        // Only a WiFi connection skips the guard. Any other connection state asks the user first.
        boolean isWLANActive = (ConnectivityStateReceiver.getConnection(this) == ConnectivityStateReceiver.STATE.WIFI);
        if (isWLANActive) {
            loadCounseling();
        } else {
            showWLANGuard();
        }
    }


    private void loadCounseling() {

        APIEndpoint endpoint = getRemoteAPI().getEndpoint();
        // The lookup steps depend on each other. A null endpoint skips the credential manager, and
        // a missing manager or credential leaves user and password null, so the page loads without
        // them.
        URLCredentialManager credentialManager = endpoint != null ? getRemoteAPI().getCredentialManager() : null;
        URLCredential credential = credentialManager != null ? credentialManager.findCredential(endpoint.getBaseURL()) : null;

        String user = null;
        String password = null;
        if (credential != null) {
            user = credential.getUsername();
            password = credential.getPassword();
        }

        // Nothing loads without a bridge or an endpoint.
        if (bridge != null && endpoint != null) bridge.loadUrl(String.format(URL, endpoint.getBaseURL()), user, password);
    }

    @Override
    public boolean onPageRequested(CounselingBridge.PageRequest pageRequest) {
        switch (pageRequest) {
            case MANUAL:
                showManualActivity(null);
                break;
            case IMPRINT:
                getUIActions().presentImprintActivity();
                break;
            case TERMS:
                // Terms and privacy go through the internet guard first. The other pages open
                // directly.
                getGuardActions().guardInternetAction(new Runnable() {
                    @Override
                    public void run() {
                        getUIActions().presentTermsActivity();
                    }
                });
                break;
            case CONTACT:
                getUIActions().presentSupportDialog();
                break;
            case PRIVACY:
                getGuardActions().guardInternetAction(new Runnable() {
                    @Override
                    public void run() {
                        getUIActions().presentPrivacyActivity();
                    }
                });
                break;
            case LOGOUT:
                clearDataAndLogout(null);
                break;
            default:
                // Returns false for any page this switch does not handle, so the bridge knows the
                // request was not taken.
                return false;
        }
        return true;
    }

    @Override
    public void writeState(JSONObject state, final CounselingBridge.CounselingWriteStateCallback callback) {
        getRemoteAPI().writeCounselingState(state, new RemoteAPI.APIResponseListener<String>() {
            @Override
            public void onResponse(String result, String errorLabel, URLResponse response) {
                // A status of 200 passes the body to onSuccess. Other statuses report the first
                // non-null of errorLabel, then the body, then a status text, for example "status:
                // 500". A null response gives "no response from API".
                if (response != null) {
                    if (response.getStatus() == 200) {
                        callback.onSuccess(result);
                    } else {
                        if (errorLabel != null) {
                            callback.onError(errorLabel);
                        } else {
                            if (result != null) {
                                callback.onError(result);
                            } else {
                                callback.onError(String.format("status: %d", response.getStatus()));
                            }
                        }
                    }
                } else {
                    callback.onError("no response from API");
                }
            }
        });
    }

    @Override
    public void onLoadError() {
        // A failed load runs the connection check again, so the user sees the matching guard or a
        // reload.
        checkInternet();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
