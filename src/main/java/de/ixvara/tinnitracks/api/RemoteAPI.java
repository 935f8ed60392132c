/*
 * Wraps the app's remote HTTP API. It builds configured requests for each resource, routes their
 * replies into typed listeners, and holds the session state those requests rely on. Each request
 * starts from a base URL, which is the cached endpoint document or else the URL broker's entry,
 * and gets trust managers, a user agent and common headers; user calls also get the stored login
 * id and token. Login is an operation queue that looks up the endpoint, posts for a token and then
 * fetches the user. The token is kept in a shared-preferences credential and the user and endpoint
 * in a file cache, each reloaded lazily. While a token exists, a timer refreshes the user once a
 * minute, and a 403 reply can either trigger a token refresh or lock the API until the next login,
 * with changes reported as posted events.
 */
package de.ixvara.tinnitracks.api;

import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.lorrirel.managers.file.FileCache;
import com.lorrirel.utils.AppUtils;
import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.DeviceUtils;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.HashUtils;
import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.StringUtils;
import com.lorrirel.utils.io.request.BackgroundOperation;
import com.lorrirel.utils.io.request.Operation;
import com.lorrirel.utils.io.request.OperationQueue;
import com.lorrirel.utils.io.request.URLBroker;
import com.lorrirel.utils.io.request.URLCredentialManager;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.utils.keychain.SharedPreferencesCredential;
import com.lorrirel.utils.timer.ScheduledAction;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.application.AppEnvironment;
import de.ixvara.tinnitracks.managers.DataManager;
import de.ixvara.tinnitracks.managers.DebugManager;
import de.ixvara.tinnitracks.managers.SessionStorage;
import de.ixvara.tinnitracks.models.APIStatsDurations;
import de.ixvara.tinnitracks.models.billing.APITariff;
import de.ixvara.tinnitracks.models.remote.APIBaseData;
import de.ixvara.tinnitracks.models.remote.APICities;
import de.ixvara.tinnitracks.models.remote.APIEndpoint;
import de.ixvara.tinnitracks.models.remote.APILoginToken;
import de.ixvara.tinnitracks.models.remote.APIMedia;
import de.ixvara.tinnitracks.models.remote.APIPartner;
import de.ixvara.tinnitracks.models.remote.APIRegisterUser;
import de.ixvara.tinnitracks.models.remote.APIResult;
import de.ixvara.tinnitracks.models.remote.APIStatsDuration;
import de.ixvara.tinnitracks.models.remote.APIStatsFull;
import de.ixvara.tinnitracks.models.remote.APIStatsRating;
import de.ixvara.tinnitracks.models.remote.APIStatsRecent;
import de.ixvara.tinnitracks.models.remote.APITerms;
import de.ixvara.tinnitracks.models.remote.APIUploadAnnouncement;
import de.ixvara.tinnitracks.models.remote.APIUploadAnnouncementResult;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.utils.LastActivityAnalyzer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteAPI {
    private static final String TAG = "RemoteAPI";

    /**
     * Inserted between the base URL and each resource path by buildURLWithPath.
     */
    protected static final String API_PATH_PREFIX = "/mapi/v1";

    /**
     * Key under which the URL broker holds the fallback endpoint, used by getEndpointString when
     * no APIEndpoint is cached or it has no base URL.
     */
    protected static final String URL_BROKER_API_KEY = "mapi:1";

    // TODO: review errors!
    public static final String ERROR_CONNECTION_PROBLEM = "error_no_connection";
    public static final String ERROR_INVALID_USER_OR_PASSWORD = "login_token_expired";
    /**
     * Server error codes arrive as error plus colon plus cause (see
     * buildErrorCodeFromResponseDictionary); a 403 carrying either of these two triggers a token
     * refresh instead of being ignored.
     */
    public static final String ERROR_INVALID_LOGIN = "forbidden:invalid_login";
    public static final String ERROR_LOGIN_TOKEN_EXPIRED = "forbidden:token_expired";
    /**
     * Reported in place of ERROR_CONNECTION_PROBLEM when there is no usable JSON body and the
     * request itself reports SSL_ERROR.
     */
    public static final String ERROR_SSL_CERT = "error_with_ssl_certificate";

    /**
     * The raw JSON of the last endpoint and user replies is stored under these keys, so
     * getEndpoint and getUser can rebuild the objects after a restart.
     */
    protected static final String FILE_CACHE_KEY_ENDPOINT = "RemoteAPI.Endpoint";
    protected static final String FILE_CACHE_KEY_USER = "RemoteAPI.User";

    private static final boolean IGNORE_ENDPOINT = false;

    /**
     * Timeouts in milliseconds: 60 s for file uploads, 30 s for media lists and full stats; other
     * requests keep the request's default.
     */
    private static final int TIMEOUT_LONG = 60 * 1000;
    private static final int TIMEOUT_MEDIUM = 30 * 1000;

    /**
     * One minute between runs of the check timer; each run calls refreshUser.
     */
    private static final long REMOTE_API_CHECK_USER_TIMER_INTERVAL = 60 * 1000;

    /**
     * Callback for every typed request: the parsed result (null or false on failure), an error
     * code from the reply body or from a transport error, and the raw response, which can itself
     * be null. The error code can be null even when the result is null.
     */
    public static interface APIResponseListener<T> {
        public void onResponse(T result, String errorCode, URLResponse response);
    }

    /**
     * Request that keeps a reference to its RemoteAPI, so each reply can update the activity
     * tracker and a 403 can start a relogin or a lock on that API.
     */
    public static class RemoteAPIRequest extends URLRequest {

        /**
         * When true, a 403 locks the whole API until the next successful login instead of starting
         * a token refresh. refreshLoginTokenWithPassword sets it on its own token request; if that
         * request took the refresh branch instead, a rejected refresh would start another refresh.
         */
        private boolean shouldLockUntilSuccessfulLoginOn403 = false;
        private RemoteAPI remoteAPI;

        public RemoteAPIRequest(RemoteAPI api, URL url) {
            super(url);
            this.remoteAPI = api;
        }

        public void setShouldLockUntilSuccessfulLoginOn403(boolean enabled) {
            shouldLockUntilSuccessfulLoginOn403 = enabled;
        }

        /**
         * Records activity only while logged in, so getDateTimeSinceLastActivity and
         * userIsOfflineForAtLeast count from the last authenticated reply. Both response listeners
         * skip this call for a null response or status 0.
         */
        private void hookOnReceivedResponse(URLResponse response) {
            if (remoteAPI.isLoggedIn()) {
                remoteAPI.getLastSuccessfulAuthenticatedAPIAction().measureActivity();
            }
        }

        /**
         * Runs the side effects of a 403 and returns true in every case, so both response
         * listeners always go on to call their completion. The branches are tried in order: the
         * request's lock flag first, then the two token error codes, and anything else is only
         * logged.
         */
        private boolean shouldContinueResponding(URLResponse m) {

            boolean isForbidden403 = (m != null && m.getStatus() == 403);
            if (isForbidden403) {
                Log.d("URLRequest", "did receive 403 with data: %@" + m);
                JSONObject dict = m.getJSONObjectData();
                // Example: a body with error "forbidden" and cause "token_expired" gives
                // "forbidden:token_expired", which equals ERROR_LOGIN_TOKEN_EXPIRED and so takes
                // the refresh branch below.
                String errorCode = buildErrorCodeFromResponseDictionary(dict);
                if (shouldLockUntilSuccessfulLoginOn403) {

                    Log.d("URLRequest", "-> 403 and we should force a relogin from the user... let's do this!");
                    remoteAPI.setLockUntilSuccessfulLoginWithErrorCode(errorCode);

                } else if (RemoteAPI.ERROR_INVALID_LOGIN.equals(errorCode) ||
                        RemoteAPI.ERROR_LOGIN_TOKEN_EXPIRED.equals(errorCode)) {

                    // * this should only be used for the RemoteAPI::ERROR_INVALID_LOGIN/RemoteAPI::ERROR_LOGIN_TOKEN_EXPIRED error
                    Log.d("URLRequest", "-> 403 because of invalid login token or token expired... trying to relogin now!");

                    // While locked, no refresh is started. Only a successful token request
                    // (requestPostTokensWithUsername) or a logout lifts the lock.
                    if (!remoteAPI.isLockedUntilSuccessfulLogin()) {
                        remoteAPI.refreshLoginToken();
                    } else {
                        Log.d("URLRequest", "-> whoops, RemoteAPI is already locked until successful login... just wait here.");
                    }

                } else {
                    Log.d("URLRequest", "-> 403 error not related to token state (error code: " + errorCode + ")... ignore!");
                }
            }
            return true;
        }

        /**
         * Sets a listener for requests whose caller needs only success or failure. Success means a
         * 2xx status, and the caller's listener is skipped once the request has been cancelled.
         */
        public void setupCompleteForBooleanCompletion(final APIResponseListener<Boolean> listener) {

            final RemoteAPIRequest request = this;

            this.setResponseListener(new ResponseListener() {
                @Override
                public void onResponse(URLResponse response) {
                    // Status 0 means no HTTP reply was received, so no activity is recorded for
                    // it.
                    if(response != null && response.getStatus() != 0){
                        hookOnReceivedResponse(response);
                    }

                    if (!shouldContinueResponding(response)) return;

                    // Integer division gives the status class: 204 / 100 is 2, so success; 403 /
                    // 100 is 4, so failure. A missing response counts as status 0 and fails.
                    int statusCode = response != null ? response.getStatus() : 0;
                    boolean success = (statusCode / 100) == 2;

                    String errorCode = null;
                    // The body is read only on success, so a non-2xx reply takes the else branch.
                    // There the error code comes only from the request's own error; if the request
                    // reports none, errorCode stays null while success is false.
                    JSONObject jsonResponse = success ? response.getJSONObjectData() : null;
                    if (jsonResponse != null) {
                        errorCode = buildErrorCodeFromResponseDictionary(jsonResponse);
                        // A 2xx body that carries an error or cause still reports success as true,
                        // with the code passed alongside.
                        if (errorCode != null) {
                            Log.d("URLRequest", "error response: " + response);
                        } else if (success) {
                            Log.d("URLRequest", "success response: " + response);
                        }
                    } else {

                        Error e = request.getError();
                        if (e != null) {
                            switch (e) {
                                case SSL_ERROR:
                                    errorCode = ERROR_SSL_CERT;
                                    break;
                                default:
                                    errorCode = ERROR_CONNECTION_PROBLEM;
                                    break;
                            }
                        } else if (request == null) {
                            errorCode = ERROR_CONNECTION_PROBLEM;
                        }

                    }

                    if (listener != null && !request.isCancelled())
                        listener.onResponse(success, errorCode, response);
                }

                @Override
                public void onCancelled() {

                }
            });
        }

        /**
         * Returns error + ":" + cause when either field is non-empty, else null. optString turns a
         * missing field into the empty string, so {"error":"x"} gives "x:" and {"cause":"y"} gives
         * ":y".
         */
        public String buildErrorCodeFromResponseDictionary(JSONObject dict) {

            if (dict != null) {
                String error = dict.optString("error");
                String cause = dict.optString("cause");

                boolean hasError = error != null && error.length() > 0;
                boolean hasCause = cause != null && cause.length() > 0;

                if (hasError || hasCause) {
                    return error + ":" + cause;
                }
            }
            return null;
        }

        /**
         * Sets a listener for requests whose JSON body is turned into T by the factory. Unlike the
         * boolean variant, the status code is not checked here: any JSON object without an error
         * or cause goes to the factory. This listener does not check isCancelled before calling
         * the caller.
         */
        public <T> void setupCompleteForResultClass(final JSONUtils.FromJSONObjectFactory<T> factory, final APIResponseListener<T> listener) {

            final RemoteAPIRequest request = this;

            this.setResponseListener(new ResponseListener() {
                @Override
                public void onResponse(URLResponse response) {
                    if(response != null && response.getStatus() != 0){
                        hookOnReceivedResponse(response);
                    }

                    if (!shouldContinueResponding(response)) return;

                    // A null response or a body that isn't a JSON object gives null here, which
                    // leads to the transport-error branch below.
                    JSONObject jsonResponse = response != null ? response.getJSONObjectData() : null;

                    T object = null;
                    String errorCode = null;
                    if (jsonResponse != null) {
                        errorCode = buildErrorCodeFromResponseDictionary(jsonResponse);
                        if (errorCode != null) {
                            Log.d("URLRequest", "error response: " + response);
                        } else {
                            // The factory may return null for a body of the wrong shape; then the
                            // listener gets both result and errorCode as null.
                            object = factory.create(jsonResponse);
                            if (object != null) {
                                Log.d("URLRequest", "success response: " + response);
                            } else {
                                Log.d("URLRequest", "unexpected response: " + response);
                            }
                        }
                    } else {
                        Log.d("URLRequest", "invalid response: " + response);

                        //******* get error which happened internally! *******
                        Error e = request.getError();
                        // Errors reported by the request itself: SSL_ERROR maps to ERROR_SSL_CERT
                        // and every other kind to ERROR_CONNECTION_PROBLEM.
                        if (e != null) {
                            errorCode = ERROR_CONNECTION_PROBLEM;
                            switch (e) {
                                case SSL_ERROR:
                                    errorCode = ERROR_SSL_CERT;
                                    break;
                                default:
                                    errorCode = ERROR_CONNECTION_PROBLEM;
                                    break;
                            }
                        } else if (request == null) {
                            errorCode = ERROR_CONNECTION_PROBLEM;
                        }

                    }
                    // At most one of object and errorCode is non-null. Both are null for an
                    // unparseable body, or for a failure where the request reports no error.
                    if (listener != null) listener.onResponse(object, errorCode, response);

                }

                @Override
                public void onCancelled() {

                }
            });
        }

    }


    //============================================================================================
    // region === events ===

    public static final class events {

        /**
         * Base for events that carry the RemoteAPI that sent them. They are posted through
         * fireEvent, which gates them on shouldPostNotifications.
         */
        public static abstract class RemoteAPIEvent extends EventUtils.SenderEvent<RemoteAPI> {
            public RemoteAPIEvent(RemoteAPI sender) {
                super(sender);
            }
        }

        /**
         * Fired at the end of a successful login queue, after the caller's completion has already
         * run.
         */
        public static final class RemoteAPIDidLoginUser extends RemoteAPIEvent {
            public RemoteAPIDidLoginUser(RemoteAPI sender) {
                super(sender);
            }
        }

        /**
         * Fired by updateUser whenever the user reference changes, including to or from null;
         * oldUser holds the value from before the change.
         */
        public static final class RemoteAPIDidUpdateUser extends RemoteAPIEvent {

            public final APIUser user;
            public final APIUser oldUser;

            public RemoteAPIDidUpdateUser(RemoteAPI sender, APIUser user, APIUser oldUser) {
                super(sender);
                this.user = user;
                this.oldUser = oldUser;
            }
        }

        /**
         * Fired by logoutWithErrorCode only if a token and a user both existed before the logout;
         * errorCode is null for a plain logout().
         */
        public static final class RemoteAPIDidLogoutUser extends RemoteAPIEvent {

            public final String errorCode;

            public RemoteAPIDidLogoutUser(RemoteAPI sender, String errorCode) {
                super(sender);
                this.errorCode = errorCode;
            }
        }

        /**
         * Fired both when the lock is set, carrying the 403's error code, and when it is lifted,
         * carrying null, so listeners tell the two cases apart by errorCode.
         */
        public static final class RemoteAPILockUntilSuccessfulLoginWithErrorCode extends RemoteAPIEvent {

            public final String errorCode;

            public RemoteAPILockUntilSuccessfulLoginWithErrorCode(RemoteAPI sender, String errorCode) {
                super(sender);
                this.errorCode = errorCode;
            }
        }

    }

    //============================================================================================

    // region === CompletionBlocks ===
    public static interface RemoteAPIUserUpdateCompletion {
        /**
         * Receives the user fetched again after a successful update, the update's own result, and
         * the error code and response of whichever request ran last.
         */
        public void onResponse(APIUser user, APIResult result, String errorCode, URLResponse res);
    }
    // endregion === CompletionBlocks ===

    //===========================================
    // region === instance variables ===

    // * certificate
    final String KS_CERT_PROD_PASSWORD = "huibuh";
    /**
     * The production and stage entries name the same asset and password, so both trust manager
     * arrays are built from the same keystore file.
     */
    final String KS_CERT_PROD_PATH = "trusted-ca/comodo-root.bks";
    final String KS_CERT_PROD_V1_PATH = "trusted-ca/comodo-root-v1.bks";

    final String KS_CERT_STAGE_PASSWORD = "huibuh";
    final String KS_CERT_STAGE_PATH = "trusted-ca/comodo-root.bks";

    final boolean KS_ENABLED = true;

    // * basic var
    private final TrustManager[] prodTM;
    /**
     * Trust managers chosen per request host in configureRequestBasic; either array is empty if
     * its keystore failed to load.
     */
    private final TrustManager[] stageTM;

    /**
     * Device values read once in the constructor. They feed the common headers and, for uuid, the
     * token request body.
     */
    private final String uuid;
    private final String device;
    private final String deviceManufactor;
    private final String deviceModel;
    private final String deviceVersion;
    private final String deviceLocale;

    /**
     * Platform name sent in the token request body and as the first part of the device type
     * header.
     */
    private final String devicePlatform = "ANDROID";
    private String appVersion;

    /**
     * The environment's name goes into both the user agent and the ENV header.
     */
    private final AppEnvironment.ENV env;
    private final MyApplication myApplication;
    private final URLBroker URLBroker;
    /**
     * Gate for fireEvent. It is set true at declaration and in the constructor and is not assigned
     * anywhere else in this class.
     */
    private boolean shouldPostNotifications = true;
    /**
     * Set after a 403 on a lock-enabled request. While true, automatic token refreshes are not
     * started, until a token request succeeds or logout runs.
     */
    private boolean lockedUntilSuccessfulLogin;


    // * private var
    private APIEndpoint mEndpoint;
    private APIUser mUser;

    private final DebugManager mDebugManager;
    private final FileCache mFileCache;
    private final Map<String, String> mCommonHeaders;
    /**
     * Tracks the time of the last authenticated reply, backed by session storage. It accumulates
     * usage time only while the check timer runs.
     */
    private final LastActivityAnalyzer mLastSuccessfulAuthenticatedAPIAction;
    /**
     * Periodic user refresh, created by startCheckUserTimer and cancelled by stopCheckUserTimer.
     */
    private ScheduledAction mCheckUserHandler;

    // * login
    private OperationQueue mLoginProcess;
    private APILoginToken mLoginToken;
    /**
     * Stored username and password, reused by refreshLoginToken when the server rejects the token.
     */
    private final SharedPreferencesCredential loginDataCredential;
    private final SharedPreferencesCredential loginTokenCredential;
    /**
     * In-flight refresh requests. Each setter cancels the one it replaces, so at most one of each
     * kind runs at a time.
     */
    private BackgroundOperation mRefreshLoginTokenRequest;
    private BackgroundOperation mRefreshUserRequest;

    // endregion === instance variables ===
    //===========================================

    //===========================================
    // region === instantiation ===

    private TrustManager[] initKeystore(Application application, String certPath, String certPassword) {

        // Starts as an empty array and is returned unchanged if any step throws, so a missing
        // asset or a bad keystore leaves that host group with no trust managers from this file.
        // Errors are only printed.
        TrustManager[] trustManagers = new TrustManager[0];
        try {
            // Load Certificate for https
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream certificate = application.getAssets().open(certPath);
            keyStore.load(certificate, certPassword.toCharArray());
            certificate.close();
            // The factory builds trust managers that accept server certificates chaining to the
            // entries in this keystore.
            trustManagerFactory.init(keyStore);

            trustManagers = trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return trustManagers;
    }

    /**
     * Loads both trust manager sets, captures the device data, builds the headers once, then
     * restores the stored token and the cached user. A token without a user, or a user without a
     * token, counts as inconsistent and everything is cleared. The check timer starts only if a
     * token remains.
     */
    public RemoteAPI(MyApplication application, URLBroker uRLBroker, FileCache fileCache, SessionStorage sessionStorage, DebugManager debugManager) {
        // create local objects

        if (application == null) throw new IllegalArgumentException("application is null!");

        // *************** certificate *****************
        prodTM = initKeystore(application, KS_CERT_PROD_PATH, KS_CERT_PROD_PASSWORD);

        stageTM = initKeystore(application, KS_CERT_STAGE_PATH, KS_CERT_STAGE_PASSWORD);

        // Sent as "uuid" in the token request body; the same value prefixes the credential storage
        // keys below.
        this.uuid = AppUtils.getUUID(application);
        this.device = DeviceUtils.getDevice();
        this.deviceManufactor = DeviceUtils.getHardwareManufacturerIfAny();
        this.deviceModel = DeviceUtils.getModel();
        this.deviceVersion = DeviceUtils.getOSVersion();
        this.deviceLocale = Locale.getDefault().getLanguage();
        this.appVersion = AppUtils.getVersion(application);

        this.myApplication = application;
        this.shouldPostNotifications = true;
        this.env = application.getMyEnvironment();
        this.URLBroker = uRLBroker;

        // * file caches
        this.mFileCache = fileCache;
        // Everything buildCommonHeaders reads (the device fields, env and myApplication) is
        // assigned above this point, before the headers are built just below.
        this.mDebugManager = debugManager;

        // * create headers and necessary singletons
        this.mCommonHeaders = buildCommonHeaders();
        this.mLastSuccessfulAuthenticatedAPIAction = new LastActivityAnalyzer("AuthedMAPI", sessionStorage);

        Log.d(TAG, "User Header: " + mCommonHeaders);

        //=================================
        // region === create login data credentials instances ===
        String storagePrefix = AppUtils.getUUID(application);

        // Both credentials use a storage prefix taken from the device UUID. One holds username and
        // password, the other the login token.
        loginDataCredential = SharedPreferencesCredential.keychainCredentialWithIdentifier(application, "Tinnitracks.RemoteAPI.LoginData", storagePrefix);

        loginTokenCredential = SharedPreferencesCredential.keychainCredentialWithIdentifier(application, "Tinnitracks.RemoteAPI.LoginToken", storagePrefix);
        // endregion === create login data credentials instances ===
        //=================================

        // * read current login token and user
        mLoginToken = APILoginToken.createWithSharedPreferencesCredential(loginTokenCredential);
        // getUser may load the user from the file cache here, and setUser then pushes that user's
        // debug settings to the debug manager.
        APIUser user = getUser();
        APILoginToken token = mLoginToken;
        if (user != null && token != null) Log.d(TAG, "ok, we have a login token and an user");
        else if (user == null && token == null)
            Log.d(TAG, "no login token, no user...");
        else {
            Log.d(TAG, "no login token or no user... BAD!");
            // setUser(null) alone would be undone by the next getUser call, which reloads from the
            // file cache. updateUser(null, null) removes that cache entry, and its getUser call
            // may first reload the old user, which is then passed as oldUser in the update event.
            setLoginToken(null);
            loginDataCredential.clear();
            setUser(null);
            updateUser(null, null);
        }

        // Only the token is checked here: after the block above, a remaining token implies a user
        // as well.
        if (hasLoginToken()) {
            startCheckUserTimer();
        }

    }


    // endregion === instantiation ===
    //===========================================


    private void fireEvent(EventUtils.SenderEvent<?> e) {
        // Events go through the library's event bus only while shouldPostNotifications is true.
        if (shouldPostNotifications) EventUtils.post(e);
    }

    public boolean isReachable() {

        // Delegates to the application's own connectivity check.
        return myApplication.hasInternet();
    }

    private boolean timeMillisSinceLastSuccessfulAuthenticatedAPIActionExeeds(long timeMillis) {
        return mLastSuccessfulAuthenticatedAPIAction.timeMillisSinceLastActivityExceeds(timeMillis);
    }

    /**
     * True only when there is no connection now and the last authenticated reply is older than
     * timeMillis; while the network is reachable this always returns false.
     */
    public boolean userIsOfflineForAtLeast(long timeMillis) {
        return !this.isReachable() && this.timeMillisSinceLastSuccessfulAuthenticatedAPIActionExeeds(timeMillis);
    }

    private void startCheckUserTimer() {

        // Restarting replaces any running timer instead of adding a second one.
        if (mCheckUserHandler != null) mCheckUserHandler.cancel();

        mCheckUserHandler = new ScheduledAction(new Runnable() {
            @Override
            public void run() {
                checkUserAction();
            }
        }).runPeriodically(REMOTE_API_CHECK_USER_TIMER_INTERVAL);

        mLastSuccessfulAuthenticatedAPIAction.setAccumulateUsageTime(true);
        // Runs a refresh at once, so the first user update does not wait a full one-minute
        // interval after login or startup.
        mCheckUserHandler.runNow();

    }

    /**
     * Also cancels any token or user refresh in flight, because both setters cancel the stored
     * request before replacing it with null.
     */
    private void stopCheckUserTimer() {

        if (mCheckUserHandler != null) {
            mCheckUserHandler.cancel();
        }

        // cancel refresh tasks
        setRefreshLoginTokenRequest(null);
        setRefreshUserRequest(null);

        mLastSuccessfulAuthenticatedAPIAction.setAccumulateUsageTime(false);

    }

    /**
     * Cancels the stored request, then keeps the new one; passing null only cancels.
     */
    public void setRefreshLoginTokenRequest(URLRequest mRefreshLoginTokenRequest) {

        if (this.mRefreshLoginTokenRequest != null) this.mRefreshLoginTokenRequest.cancel();
        this.mRefreshLoginTokenRequest = mRefreshLoginTokenRequest;
    }

    public void setRefreshUserRequest(URLRequest mRefreshUserRequest) {

        if (this.mRefreshUserRequest != null) this.mRefreshUserRequest.cancel();
        this.mRefreshUserRequest = mRefreshUserRequest;
    }

    /**
     * Called by the check timer once per interval and on each timer start.
     */
    public void checkUserAction() {
        Log.d(TAG, "update user data in background ...");

        refreshUser();

    }

    private void refreshLoginToken() {

        // Uses the stored password; if username or password is missing,
        // refreshLoginTokenWithPassword only logs.
        refreshLoginTokenWithPassword(loginDataCredential.getPassword(), null);
    }

    /**
     * Stores the given password before the request runs, so later automatic refreshes reuse it
     * even if this one fails. If the username or password is missing, nothing is sent and
     * completion is never called. A successful reply saves the token and lifts the lock inside
     * requestPostTokensWithUsername.
     */
    public void refreshLoginTokenWithPassword(String password, final DataManager.CompleteListener completion) {

        Log.d(TAG, "refreshing login token ...");

        String name = this.loginDataCredential.getUsername();
        if (name != null && password != null) {

            this.loginDataCredential.setPassword(password);

            RemoteAPIRequest request = requestPostTokensWithUsername(name, password, new APIResponseListener<APILoginToken>() {
                @Override
                public void onResponse(APILoginToken result, String errorCode, URLResponse response) {
                    if (result == null) Log.d(TAG, "unable to refresh login token (errorCode: " + errorCode + ")");

                    // Clears the stored request once it has finished. The setter cancels the old
                    // value first, which at this point is this same finished request.
                    setRefreshLoginTokenRequest(null);
                    if (completion != null) completion.onComplete(result != null, errorCode);
                }
            });
            // A 403 on this request locks the API instead of starting yet another refresh.
            request.setShouldLockUntilSuccessfulLoginOn403(true);
            // start() returns the running request, which is kept so stopCheckUserTimer or a later
            // refresh can cancel it.
            setRefreshLoginTokenRequest(request.start());

        } else {
            Log.d(TAG, "Can´t refresh Login Token (no username and password found)!");
        }
    }

    private void refreshUser() {

        Log.d(TAG, "refreshing user data ...");

        // Success is handled inside requestGetUserCompletion, which stores the new user and fires
        // the update event; this listener only logs failures and clears the stored request.
        setRefreshUserRequest(requestGetUserCompletion(new APIResponseListener<APIUser>() {
            @Override
            public void onResponse(APIUser user, String errorCode, URLResponse response) {
                if (user == null)
                    Log.d(TAG, "unable to refresh user data (errorCode: " + errorCode + ")");
                setRefreshUserRequest(null);
            }
        }).start());
    }

    //===========================================
    // region === building headers & configure requests ===
    private Map<String, String> buildCommonHeaders() {

        // Headers added to every request through configureRequestBasic.
        Map<String, String> headers = new HashMap<String, String>();

        // The device language comes first, then two fixed fallbacks; a French device gives
        // "fr,de,en".
        headers.put("X-TINNITRACKS-LOCALE", deviceLocale + ",de,en");

        try {
            // URL-encoded so an OS version with spaces or other special characters still forms a
            // valid header value; an encoding error leaves the header out.
            headers.put("X-TINNITRACKS-DEVICEOS", URLEncoder.encode(this.deviceVersion, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        headers.put("X-TINNITRACKS-DEVICETYPE", devicePlatform + "," + this.device);

        String deviceName = "";
        try {
            // Only the manufacturer is URL-encoded, not the model. A manufacturer "Acme" and model
            // "X1" give "Acme X1"; an encoding error leaves the header out.
            String manufactor = URLEncoder.encode(deviceManufactor, "UTF-8");
            deviceName += manufactor != null ? manufactor + " " : "";
            deviceName += this.deviceModel;
            headers.put("X-TINNITRACKS-DEVICENAME",deviceName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // The version is read again here rather than taken from the appVersion field.
        headers.put("X-TINNITRACKS-APPVER", AppUtils.getVersion(this.myApplication));
        headers.put("X-TINNITRACKS-APPBUILD", "" + AppUtils.getBuild(this.myApplication));
        headers.put("X-TINNITRACKS-ENV", env.name());

        return headers;
    }

    /**
     * Applies the basic setup and the login headers only when the host name contains one of the
     * two fixed fragments; requests to any other host are left unchanged.
     */
    public void configureRequest(URLRequest request) {

        String host = request.getURL().getHost();
        if (host.contains("tinnitracks") || host.contains("ixvara")) {
            this.configureRequestBasic(request);
            this.configureRequestAuth(request);
        }
    }

    /**
     * Returns the credential manager of the cached endpoint, falling back to the broker's default
     * when there is no endpoint or it has none.
     */
    public URLCredentialManager getCredentialManager() {
        APIEndpoint endpoint = getEndpoint();
        URLCredentialManager manager = endpoint != null ? endpoint.getCredentialManager() : null;
        if (manager == null) manager = URLBroker.getCredentialManager();
        return manager;
    }

    private void configureRequestAuth(URLRequest request) {

        // Without a token nothing is added and the request goes out unauthenticated.
        APILoginToken loginToken = getLoginToken();
        if (loginToken != null) {
            request.addHeaderParam("X-LOGIN-ID", loginToken.getIdentifier());
            request.addHeaderParam("X-LOGIN-TOKEN", loginToken.getToken());
        }
    }

    /**
     * Sets trust managers, credential manager, user agent and common headers, but no login
     * headers; those are added separately by configureRequestAuth.
     */
    private void configureRequestBasic(URLRequest request) {

        APIEndpoint endpoint = getEndpoint();
        URLCredentialManager manager = endpoint != null ? endpoint.getCredentialManager() : null;
        if (manager == null) manager = URLBroker.getCredentialManager();

        String host = request.getURL().getHost();
        // Hosts whose name contains "tinnitracks" or "ixvara" get the production trust managers;
        // every other host, including external upload URLs, gets the stage ones.
        if (host.contains("tinnitracks") || host.contains("ixvara"))
            request.setTrustedManagers(prodTM);
        else request.setTrustedManagers(stageTM);

        request.setCredentialManager(manager);
        // The platform's default HTTP agent, if it has one, is kept and the app tag is appended,
        // giving "<system agent> TT/2.0.9 (Android; Build 153; <env name>)"; otherwise the app tag
        // stands alone.
        String userAgent = System.getProperty("http.agent");
        String tt = "TT/2.0.9 (Android; Build 153; " + env.name() + ")";

        if (userAgent != null && userAgent.length() > 0)
            request.setUserAgent(userAgent + " " + tt);
        else request.setUserAgent(tt);

        request.addHeaderParam(mCommonHeaders);

    }
    // endregion === building headers & configure requests ===
    //===========================================

    //===========================================
    // region === convenience ===

    //++++++++++++ LastActivityAnalyzer ++++++++++++
    // region === LastActivityAnalyzer ===


    private LastActivityAnalyzer getLastSuccessfulAuthenticatedAPIAction() {
        return mLastSuccessfulAuthenticatedAPIAction;
    }


    /**
     * Returns null when no analyzer exists or the elapsed time is not positive. Milliseconds
     * become whole seconds before subtracting, so 90500 ms gives now minus 90 s.
     */
    public DateTime getDateTimeSinceLastActivity() {

        DateTime date = null;
        if (mLastSuccessfulAuthenticatedAPIAction != null) {
            long millis = mLastSuccessfulAuthenticatedAPIAction.getTimeMillisSinceLastActivity();
            if (millis > 0) date = DateTime.now().minusSeconds((int) (millis / 1000L));
        }

        return date;
    }


    // endregion === LastActivityAnalyzer ===
    //++++++++++++ LastActivityAnalyzer ++++++++++++

    //++++++++++++ endpoint ++++++++++++
    // region === endpoint ===

    private void updateEndpoint(APIEndpoint endpoint, byte[] data) {

        // The in-memory endpoint is replaced first. For a non-null endpoint the raw reply bytes go
        // into the cache so getEndpoint can rebuild it later; null removes the cache entry.
        mEndpoint = endpoint;

        if (endpoint != null) {

            // The entry's file is written directly through a stream. updateFileSize runs only
            // after the stream has been flushed and closed, so all written bytes are in the file
            // when it is called.
            FileCache.FileCacheEntry entry = getFileCache().addEntryWithKey(FILE_CACHE_KEY_ENDPOINT, null);
            File file = entry.getFile();

            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            entry.updateFileSize();

        } else getFileCache().addEntryWithKey(FILE_CACHE_KEY_ENDPOINT, null).removeFromFileCache();

    }

    /**
     * Reads the cache file only when nothing is held in memory. A failed read or parse leaves
     * mEndpoint null, so the next call tries the file again.
     */
    public APIEndpoint getEndpoint() {

        if (mEndpoint == null) {
            FileCache.FileCacheEntry entry = getFileCache().entryWithKey(FILE_CACHE_KEY_ENDPOINT);
            if (entry != null) {
                File file = entry.getFile();

                // The buffer is sized to the whole file, which is then decoded as UTF-8 JSON.
                byte[] buffer = new byte[(int) file.length()];
                BufferedInputStream is = null;
                try {
                    is = new BufferedInputStream(new FileInputStream(file));
                    is.read(buffer);

                    APIEndpoint endpoint = APIEndpoint.create(new JSONObject(new String(buffer, Charset.forName("utf-8"))));

                    DebugUtils.assertTrue(endpoint != null, "failed to create APIEndpoint from cached file!");
                    mEndpoint = endpoint;

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }

        return mEndpoint;
    }

    public String getEndpointString() {

        // Uses the endpoint document's base URL, else the broker's entry for URL_BROKER_API_KEY.
        APIEndpoint endpoint = getEndpoint();
        String baseUrl = endpoint != null ? endpoint.getBaseURL() : null;
        if (baseUrl == null) baseUrl = URLBroker.getEndpoint(URL_BROKER_API_KEY).getBaseURL();

        return baseUrl;
    }

    /**
     * A base URL B and the path "/user" give B + "/mapi/v1/user". A malformed result is printed
     * and null is returned.
     */
    private URL buildURLWithPath(String path) {
        String baseURL = getEndpointString();
        DebugUtils.assertTrue(baseURL != null, "baseURL is nil! we need a valid baseURL for this remote call!");

        URL url = null;
        try {
            url = new URL(baseURL + API_PATH_PREFIX + path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    // endregion === endpoint ===
    //++++++++++++ endpoint ++++++++++++

    //++++++++++++ requests ++++++++++++
    //------------------------------------------
    // region === requests ===

    private RemoteAPIRequest buildRequestWithPath(String path) {
        // Unauthenticated variant with the basic setup only, used for endpoints, tokens,
        // registration, cities, commons and the coupon check.
        URL url = buildURLWithPath(path);
        return buildRequestWithURL(url);
    }

    private RemoteAPIRequest buildRequestWithURL(URL url) {
        RemoteAPIRequest request = new RemoteAPIRequest(this, url);
        configureRequestBasic(request);
        return request;
    }

    /**
     * Authenticated variant. It adds the login id and token held at build time, so a token saved
     * after the request is built is not sent with it.
     */
    private RemoteAPIRequest buildUserRequestWithPath(String path) {
        URL url = buildURLWithPath(path);
        return buildUserRequestWithURL(url);
    }

    /**
     * buildUserRequestWithURL adds the login headers whatever the host, unlike configureRequest.
     */
    private RemoteAPIRequest buildUserRequestWithURL(URL url) {
        RemoteAPIRequest request = buildRequestWithURL(url);
        configureRequestAuth(request);
        return request;
    }


    private FileCache getFileCache() {
        return mFileCache;
    }

    // endregion === requests ===
    //------------------------------------------
    //++++++++++++ requests ++++++++++++

    //++++++++++++ login ++++++++++++
    // region === login ===

    public boolean isLoggedIn() {
        // Both a token and a user must be present; getUser may load the user from the file cache.
        return this.getLoginToken() != null && this.getUser() != null;
    }


    /**
     * Cancelling the old queue makes its pending callbacks return early through hasBeenCancelled.
     */
    private void setLoginProcess(OperationQueue process) {
        if (this.mLoginProcess != null) this.mLoginProcess.cancel();
        this.mLoginProcess = process;
    }

    public void logout() {

        this.logoutWithErrorCode(null);
    }


    /**
     * Unlocks first, so the unlock event is sent even when nobody was logged in. loggedIn is read
     * before anything is cleared, so the logout event fires only if a session existed.
     */
    private void logoutWithErrorCode(String errorCode) {

        // always unlock!
        setUnlockAfterSuccessfulLogin();

        // use for notification
        boolean loggedIn = this.isLoggedIn();

        // * clear login process
        this.setLoginProcess(null);

        // * clear login credentials
        this.setLoginToken(null);
        // Removes the stored username and password, so refreshLoginToken has nothing to send
        // afterwards.
        this.loginDataCredential.clear();

        // * clear user
        this.setUser(null);

        // * stop check user timer
        this.stopCheckUserTimer();

        // * clear last activity analyzer
        mLastSuccessfulAuthenticatedAPIAction.clear();

        // * clear endpoints
        this.updateEndpoint(null, null);

        // * clear user and data
        this.updateUser(null, null);

        // Fired last, after token, user, timer, activity, endpoint and user cache have all been
        // cleared.
        if (loggedIn) fireEvent(new events.RemoteAPIDidLogoutUser(this, errorCode));

    }

    /**
     * Only the first lock fires an event; further 403s while locked change nothing.
     */
    private void setLockUntilSuccessfulLoginWithErrorCode(String errorCode) {
        if (!lockedUntilSuccessfulLogin) {
            lockedUntilSuccessfulLogin = true;
            fireEvent(new events.RemoteAPILockUntilSuccessfulLoginWithErrorCode(this, errorCode));
        }
    }

    private void setUnlockAfterSuccessfulLogin() {
        if (lockedUntilSuccessfulLogin) {
            lockedUntilSuccessfulLogin = false;
            fireEvent(new events.RemoteAPILockUntilSuccessfulLoginWithErrorCode(this, null));
        }
    }

    public boolean isLockedUntilSuccessfulLogin() {
        return lockedUntilSuccessfulLogin;
    }

    /**
     * Compares by reference, so a freshly parsed user always counts as changed even if its content
     * is equal. The raw bytes are cached only when given; a null user removes the cache entry, and
     * a user without data leaves the old entry in place.
     */
    private void updateUser(APIUser user, byte[] data) {
        APIUser previousUser = getUser();

        boolean userHasChanged = user != previousUser;

        this.setUser(user);

        if (user != null && data != null) {

            getFileCache().writeDataToEntry(data, FILE_CACHE_KEY_USER);

        } else if (user == null) getFileCache().removeEntryWithKey(FILE_CACHE_KEY_USER);

        if (userHasChanged) fireEvent(new events.RemoteAPIDidUpdateUser(this, user, previousUser));

    }

    public APIUser getUser() {

        // Lazily rebuilds the user from the cached JSON; a missing or unreadable entry leaves it
        // null.
        if (mUser == null) {
            JSONObject json = getFileCache().readJSONObjectFromEntry(FILE_CACHE_KEY_USER);
            if (json != null) setUser(APIUser.create(json));
        }

        return mUser;
    }

    /**
     * Debug settings follow the user. With no user, level 0 and interval 300 are applied.
     */
    private void setUser(APIUser user) {

        mUser = user;

        // update debug manager with aktually available settings
        if (mDebugManager != null) {
            int defLvl = user != null ? user.getDebugLevel() : 0;
            int defInt = user != null ? user.getDebugInterval() : 300;
            mDebugManager.setAutomaticallySendDebugInformations(defLvl, defInt);
        }
    }

    private void setLoginToken(APILoginToken token) {

        // The token is written to the shared-preferences credential as well as kept in memory,
        // which is how the constructor restores it.
        if (token != null) {
            token.writeToSharedPreferencesCredential(loginTokenCredential);
            mLoginToken = token;
        } else {
            loginTokenCredential.clear();
            mLoginToken = null;
        }
    }

    private APILoginToken getLoginToken() {
        return mLoginToken;
    }

    /**
     * Checks the in-memory field, not getEndpoint, so an endpoint held only in the file cache is
     * fetched again. When one is in memory, the returned operation calls completion with success,
     * no error and no response.
     */
    public Operation ensureExistingEndpointCompletion(final APIResponseListener<Boolean> completion) {

        DebugUtils.assertTrue(completion != null, "completion block is mandatory");

        if (mEndpoint != null) {
            Log.d(TAG, "we already have an APIEndpoint instance... good! (env: " + env + ")");
            return OperationQueue.createWithAsyncAction(new Runnable() {
                @Override
                public void run() {
                    if (completion != null) completion.onResponse(true, null, null);
                }
            });

        } else {
            Log.d(TAG, "we don't have an APIEndpoint instance received yet... let's trigger the request! (env: " + env + ")");

            OperationQueue operation = new OperationQueue();

            final RemoteAPIRequest endpointRequest = buildRequestWithPath("/endpoints");
            // The "h" parameter is an MD5 hash of a fixed string joined with the app version.
            endpointRequest.addURLParam("h", HashUtils.hashMD5("tinnitracks" + appVersion));

            endpointRequest.setupCompleteForResultClass(APIEndpoint.FACTORY, new APIResponseListener<APIEndpoint>() {
                @Override
                public void onResponse(APIEndpoint obj, String errorCode, URLResponse m) {

                    Log.d(TAG, "response for BaseURL endpoints request: " + m);
                    byte[] msg = null;
                    if (obj != null) {
                        // Raw bytes are cached only when parsing succeeded, so the file never
                        // holds a failed reply.
                        msg = m != null ? m.getRAWData() : null;
                        updateEndpoint(obj, msg);
                    }
                    if (completion != null) completion.onResponse(obj != null, errorCode, m);

                }
            });

            operation.next(endpointRequest);
            return operation;
        }
    }


    /**
     * POSTs the given object, or an empty object when dict is null. The reply body is passed
     * through JSONToStringFactory.
     */
    public Operation writeCounselingState(JSONObject dict, final APIResponseListener<String> completion) {

        DebugUtils.assertTrue(completion != null, "completion block is mandatory");

        OperationQueue operation = new OperationQueue();

        RemoteAPIRequest counselingStateRequest = buildRequestWithPath("/tt_counseling/interfaces/state");
        // Runs the basic setup a second time and adds login headers, but only for hosts that match
        // configureRequest's name fragments.
        configureRequest(counselingStateRequest);

        counselingStateRequest.setMethod(URLRequest.Method.POST);
        counselingStateRequest.setSendData(dict != null ? dict : new JSONObject());
        counselingStateRequest.setupCompleteForResultClass(new JSONToStringFactory(), new APIResponseListener<String>() {
            @Override
            public void onResponse(String result, String errorCode, URLResponse response) {
                if (completion != null) completion.onResponse(result, errorCode, response);
            }
        });


        operation.next(counselingStateRequest);
        return operation;

    }


    public URLRequest requestPostUserRegistration(JSONObject dict, APIResponseListener<APIRegisterUser> completion) {


        // Unauthenticated POST; the returned request is not started here, so the caller must start
        // it.
        RemoteAPIRequest registerUserRequest = buildRequestWithPath("/user");
        registerUserRequest.setMethod(URLRequest.Method.POST);
        registerUserRequest.setSendData(dict);
        registerUserRequest.setupCompleteForResultClass(APIRegisterUser.FACTORY, completion);

        return registerUserRequest;
    }


    public boolean hasLoginToken() {
        return getLoginToken() != null;
    }

    /**
     * Runs three steps in one queue: ensure an endpoint, post for tokens, fetch the user. Each
     * callback first checks hasBeenCancelled, so a newer login or a logout stops the chain.
     * processCompletion stores the credentials on success and clears token and user on failure.
     */
    public Operation loginWithUsername(final String username, final String password, final APIResponseListener<Boolean> completion) {

        DebugUtils.assertTrue(completion != null, "completion block is mandatory!");
        DebugUtils.assertTrue(!isLoggedIn(), "should not be logged in here...");

        final OperationQueue process = new OperationQueue();

        setLoginProcess(process);

        final APIResponseListener<Boolean> processCompletion = new APIResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean success, String errorCode, URLResponse response) {

                setLoginProcess(null);

                // Username and password are saved only after the user fetch succeeds, so
                // refreshLoginToken only ever uses data that completed a full login.
                if (success) {

                    loginDataCredential.setUsername(username);
                    loginDataCredential.setPassword(password);

                } else {

                    // clear login data
                    setUser(null);
                    setLoginToken(null);

                }

                // notify result
                if (completion != null) completion.onResponse(success, errorCode, response);

                // The check timer and the login event come after the caller's completion has run.
                if (success) {
                    // start checking for active user
                    startCheckUserTimer();

                    fireEvent(new events.RemoteAPIDidLoginUser(RemoteAPI.this));
                }

            }
        };


        // * first check if we have an Endpoint available
        process.next(ensureExistingEndpointCompletion(new APIResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean success, String errorCode, URLResponse response) {

                // * check if we are cancelled
                if (process.hasBeenCancelled()) return;

                if (!success) {
                    processCompletion.onResponse(false, errorCode, response);
                    return;
                }

                // * request login tokens
                process.next(requestPostTokensWithUsername(username, password, new APIResponseListener<APILoginToken>() {
                    @Override
                    public void onResponse(APILoginToken loginToken, String errorCode, URLResponse response) {

                        // * check if we are cancelled
                        if (process.hasBeenCancelled()) return;

                        if (loginToken == null) {
                            processCompletion.onResponse(false, errorCode, response);
                            return;
                        }

                        // * write out login data
                        setLoginToken(loginToken);

                        // * now get active user
                        process.next(requestGetUserCompletion(new APIResponseListener<APIUser>() {
                            @Override
                            public void onResponse(APIUser user, String errorCode, URLResponse response) {

                                // * check if we are cancelled
                                if (process.hasBeenCancelled()) return;

                                // requestGetUserCompletion's own listener has already stored this
                                // same user, so this call finds no reference change and fires no
                                // second update event.
                                boolean success = user != null;
                                if (success) {
                                    byte[] data = response != null ? response.getRAWData() : null;
                                    updateUser(user, data);
                                }

                                // notify result
                                processCompletion.onResponse(success, errorCode, response);

                            }
                        }));
                    }
                }));
            }
        }));

        return process;
    }

    /**
     * Unauthenticated POST of username, password, device UUID and platform. On success the token
     * is saved and the lock lifted before the caller's listener runs.
     */
    private RemoteAPIRequest requestPostTokensWithUsername(final String username, String password, final APIResponseListener<APILoginToken> completion) {

        // * create request & build error
        RemoteAPIRequest request = buildRequestWithPath("/tokens");
        request.setMethod(URLRequest.Method.POST);

        Log.d(TAG,"A82 REQUEST TOKEN FOR " + username);

        // * build data for POST request
        JSONObject dict = new JSONObject();

        try {
            dict.put("username", username);
            dict.put("password", password);
            dict.put("uuid", uuid);
            dict.put("platform", devicePlatform);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // * set data for POST
        request.setSendData(dict);
        request.setupCompleteForResultClass(APILoginToken.FACTORY, new APIResponseListener<APILoginToken>() {
            @Override
            public void onResponse(APILoginToken result, String errorCode, URLResponse response) {
                if (result != null) {
                    setLoginToken(result);
                    setUnlockAfterSuccessfulLogin();
                }
                if (completion != null) completion.onResponse(result, errorCode, response);
            }
        });

        return request;
    }

    /**
     * Authenticated GET. Every successful parse stores the user and its raw bytes through
     * updateUser before the caller's listener runs, so both login and the timer refresh keep the
     * cache current.
     */
    public URLRequest requestGetUserCompletion(final APIResponseListener<APIUser> completion) {
        // * create and build request
        RemoteAPIRequest request = buildUserRequestWithPath("/user");
        request.setMethod(URLRequest.Method.GET);
        request.setupCompleteForResultClass(APIUser.FACTORY, new APIResponseListener<APIUser>() {
            @Override
            public void onResponse(APIUser obj, String errorCode, URLResponse m) {

                byte[] msg = null;
                if (obj != null) {
                    msg = m != null ? m.getRAWData() : null;
                    updateUser(obj, msg);
                }
                if (completion != null) completion.onResponse(obj, errorCode, m);

            }
        });

        return request;
    }

    /**
     * PUT of the given data, then, after a 2xx reply with a parsed result, a second GET for the
     * user in the same queue. completion is called without a null check, so it must be non-null.
     */
    public Operation requestPutUserUpdate(final JSONObject data, final RemoteAPIUserUpdateCompletion completion) {

        DebugUtils.assertTrue(isLoggedIn(), "loggedIn is mandatory here");

        // * create and build request
        RemoteAPIRequest request = buildUserRequestWithPath("/user/update");
        request.setMethod(URLRequest.Method.PUT);
        request.setSendData(data);

        final OperationQueue process = new OperationQueue();

        request.setupCompleteForResultClass(APIResult.FACTORY, new APIResponseListener<APIResult>() {
            @Override
            public void onResponse(final APIResult result, String errorCode, URLResponse m) {

                if (process.hasBeenCancelled()) return;

                // check return code and on success request the user again
                int statusCode = m != null ? m.getStatus() : 0;
                // The status is checked here because setupCompleteForResultClass accepts any JSON
                // body: a 4xx reply whose body lacks error and cause still parses into a result
                // but fails this check.
                boolean resultIsSuccess = statusCode / 100 == 2;
                if (resultIsSuccess && result != null) {

                    // * request user again!

                    process.next(requestGetUserCompletion(new APIResponseListener<APIUser>() {
                        @Override
                        public void onResponse(APIUser user, String errorCode, URLResponse response) {

                            if (process.hasBeenCancelled()) return;

                            completion.onResponse(user, result, errorCode, response);
                        }
                    }));

                } else completion.onResponse(null, result, errorCode, m);
            }
        });

        // * send request
        process.next(request);

        return process;
    }

    public URLRequest requestGetTariffCompletion(final APIResponseListener<List<APITariff>> completion) {
        // Authenticated GET whose reply is parsed as a generic result and then unpacked into
        // tariffs below.
        RemoteAPIRequest request = buildUserRequestWithPath("/tariffs");
        request.setMethod(URLRequest.Method.GET);
        request.setupCompleteForResultClass(APIResult.FACTORY, new APIResponseListener<APIResult>() {
            @Override
            public void onResponse(APIResult result, String errorCode, URLResponse response) {

                // The tariffs are passed on only when the result holds a "tariffs" array. On an
                // error or a missing array the completion gets null.
                if (result != null && result.getDictionary() != null) {

                    List<APITariff> tariffs = new ArrayList<APITariff>();
                    JSONArray dictList = result.getDictionary().optJSONArray("tariffs");
                    if(dictList != null){
                        for (int i = 0; i < dictList.length(); i++) {
                            JSONObject dict = dictList.optJSONObject(i);
                            APITariff tariff = APITariff.create(dict);
                            // Entries for which APITariff.create returns null are dropped, so the
                            // list can be shorter than the array or empty, but it is never null
                            // here.
                            if (tariff != null) tariffs.add(tariff);
                        }

                        if (completion != null) completion.onResponse(tariffs, errorCode, response);
                        return;
                    }
                }
                if (completion != null) completion.onResponse(null, errorCode, response);
            }
        });
        return request;
    }

    /**
     * Sends the purchase's original JSON as "receipt" together with its signature. Success is any
     * 2xx reply.
     */
    public URLRequest requestPostPurchase(Purchase purchase, APIResponseListener<Boolean> completion) {

        RemoteAPIRequest request = buildUserRequestWithPath("/in_app_payments");
        request.setMethod(URLRequest.Method.POST);


        JSONObject item = new JSONObject();
        try {
            item.put("receipt",purchase.getOriginalJson());
            item.put("signature",purchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        request.setSendData(item);
        request.setupCompleteForBooleanCompletion(completion);

        return request;
    }


    // endregion === login ===
    //++++++++++++ login ++++++++++++

    //++++++++++++ request Methods ++++++++++++
    // region === request methods ===
    public URLRequest requestGetMediaUploadsHashCompletion(APIResponseListener<APIMedia> completion) {
        RemoteAPIRequest request = buildUserRequestWithPath("/media/uploads_hash");
        request.setMethod(URLRequest.Method.GET);
        // Media requests use the 30-second timeout.
        request.setTimout(TIMEOUT_MEDIUM);
        request.setupCompleteForResultClass(APIMedia.FACTORY, completion);
        return request;
    }

    public URLRequest requestGetMediaCompletion(APIResponseListener<APIMedia> completion) {
        RemoteAPIRequest request = buildUserRequestWithPath("/media");
        request.setMethod(URLRequest.Method.GET);
        request.setTimout(TIMEOUT_MEDIUM);
        request.setupCompleteForResultClass(APIMedia.FACTORY, completion);
        return request;
    }

    public URLRequest requestPostUploadAnnouncement(APIUploadAnnouncement announcement, APIResponseListener<APIUploadAnnouncementResult> completion) {
        // The announcement's toJSON output is the request body; the reply is parsed by the
        // announcement result factory.
        RemoteAPIRequest request = buildUserRequestWithPath("/upload_announcements");
        request.setMethod(URLRequest.Method.POST);
        request.setSendData(announcement.toJSON());
        request.setupCompleteForResultClass(APIUploadAnnouncementResult.getFactory(), completion);
        return request;
    }

    /**
     * Targets the given upload URL rather than the API base, yet still carries login headers,
     * since buildUserRequestWithURL adds them for any host. Trust managers are chosen by the
     * upload host in configureRequestBasic.
     */
    public URLRequest requestPostFileFromURL(File file, URL uploadURL, APIResponseListener<Boolean> complete, URLRequest.ProgressListener progress) {

        DebugUtils.assertTrue(file != null && uploadURL != null, "File or uploadURL is null");

        RemoteAPIRequest request = buildUserRequestWithURL(uploadURL);
        request.setMethod(URLRequest.Method.POST);
        request.setTimout(TIMEOUT_LONG); // lets be in for the long haul!
        request.setChunkSize(0);

        request.setSendData(file);
        request.setUploadProgressListener(progress);
        // Content-Length is set from the file's size on disk.
        if (file != null) request.addHeaderParam("Content-Length", String.valueOf(file.length()));

        request.setupCompleteForBooleanCompletion(complete);

        return request;
    }

    public URLRequest requestPostMediaConvertWithIdentifier(String identifier, APIResponseListener<APIResult> completion) {

        // The identifier is inserted as one path segment: "/media/<identifier>/convert".
        RemoteAPIRequest request = buildUserRequestWithPath("/media/" + identifier + "/convert");
        request.setMethod(URLRequest.Method.POST);
        request.setupCompleteForResultClass(APIResult.FACTORY, completion);
        return request;
    }

    public URLRequest requestGetCitiesWithQuery(String query, APIResponseListener<APICities> completion) {

        // Unauthenticated GET with the search text sent as "q".
        RemoteAPIRequest request = buildRequestWithPath("/cities");
        request.setMethod(URLRequest.Method.GET);
        request.addURLParam("q", query);
        request.setupCompleteForResultClass(APICities.FACTORY, completion);
        return request;
    }

    /**
     * Authenticated GET. Both coordinates are sent through String.valueOf, so 9.5 is sent as
     * "9.5".
     */
    public URLRequest requestGetLocalPartnersWithLongitude(double longitude, double latitude, final APIResponseListener<List<APIPartner>> completion) {
        RemoteAPIRequest request = buildUserRequestWithPath("/local_partners");
        request.setMethod(URLRequest.Method.GET);
        request.addURLParam("longitude", String.valueOf(longitude));
        request.addURLParam("latitude", String.valueOf(latitude));
        request.setupCompleteForResultClass(APIResult.FACTORY, new APIResponseListener<APIResult>() {
            @Override
            public void onResponse(APIResult result, String errorCode, URLResponse response) {

                // The partners are passed on only when the result holds a "local_partners" array;
                // otherwise the completion gets null. Entries that fail to parse are dropped.
                if (result != null && result.getDictionary() != null) {

                    List<APIPartner> partners = new ArrayList<APIPartner>();
                    JSONArray dictList = result.getDictionary().optJSONArray("local_partners");
                    if(dictList != null){
                        for (int i = 0; i < dictList.length(); i++) {
                            JSONObject o = dictList.optJSONObject(i);
                            APIPartner partner = APIPartner.create(o);
                            if (partner != null) {
                                partners.add(partner);
                            }
                        }

                        if (completion != null) completion.onResponse(partners, errorCode, response);
                        return;
                    }
                }
                if (completion != null) completion.onResponse(null, errorCode, response);
            }
        });
        return request;
    }

    public URLRequest requestGetCommonsBaseCompletion(APIResponseListener<APIBaseData> completion) {

        // Unauthenticated GET of the common base data.
        RemoteAPIRequest request = buildRequestWithPath("/commons/base");
        request.setMethod(URLRequest.Method.GET);
        request.setupCompleteForResultClass(APIBaseData.FACTORY, completion);
        return request;
    }

    /**
     * call without a "version" parameter or with a NULL value to request the default terms; otherwise the given version is sent as "version" parameter
     */
    public URLRequest requestGetCommonsTermsWithVersion(String version, APIResponseListener<APITerms> completion) {

        RemoteAPIRequest request = buildRequestWithPath("/commons/terms");
        request.setMethod(URLRequest.Method.GET);

        if (version != null) {
            request.addURLParam("version", version);
        }
        request.setupCompleteForResultClass(APITerms.FACTORY, completion);
        return request;
    }

    public URLRequest requestGetCouponsCheckWithCode(String code, APIResponseListener<APIResult> completion) {

        // Unauthenticated check. requestPostCouponsWithCode sends the same two parameters with
        // login headers.
        RemoteAPIRequest request = buildRequestWithPath("/coupons/check");
        request.setMethod(URLRequest.Method.GET);
        request.addURLParam("value", code);
        request.addURLParam("coupon_action", "activate_only_nopayment");
        request.setupCompleteForResultClass(APIResult.FACTORY, completion);
        return request;
    }

    public URLRequest requestPostCouponsWithCode(String code, APIResponseListener<APIResult> completion) {

        RemoteAPIRequest request = buildUserRequestWithPath("/coupons");
        request.setMethod(URLRequest.Method.POST);
        request.addURLParam("value", code);
        request.addURLParam("coupon_action", "activate_only_nopayment");
        request.setupCompleteForResultClass(APIResult.FACTORY, completion);
        return request;
    }

    /**
     * The durations are packed by APIStatsDurations and sent under "hearing_duration"; success is
     * any 2xx reply.
     */
    public URLRequest requestPostStatsDurations(List<APIStatsDuration> statsDurations, APIResponseListener<Boolean> completion) {

        APIStatsDurations pack = APIStatsDurations.create();

        JSONObject sData = new JSONObject();
        pack.addDurations(statsDurations);
        try {
            sData.put("hearing_duration", pack.asDictionary());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RemoteAPIRequest request = buildUserRequestWithPath("/hearing_durations");
        request.setMethod(URLRequest.Method.POST);
        request.setSendData(sData);
        request.setupCompleteForBooleanCompletion(completion);

        Log.d(TAG, "Sending Hearing Durations: " + sData);

        return request;
    }

    public URLRequest requestPutStatsDurationsWithIds(List<String> l, boolean relevant, APIResponseListener<APIResult> completion) {

        JSONObject sData = new JSONObject();

        try {
            // The ids are sent as a JSON array together with the relevant flag.
            sData.put("ids", new JSONArray(l));
            sData.put("relevant", relevant);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RemoteAPIRequest request = buildUserRequestWithPath("/hearing_durations/update");
        request.setMethod(URLRequest.Method.PUT);
        request.setSendData(sData);
        request.setupCompleteForResultClass(APIResult.FACTORY, completion);

        Log.d(TAG, "Sending Hearing Duration Updates: " + sData);

        return request;
    }

    public URLRequest requestGetStatsRatingCompletion(APIResponseListener<APIStatsRating> completion) {

        // Rating, recent and full stats are authenticated GETs; only the full variant uses the
        // 30-second timeout.
        RemoteAPIRequest request = buildUserRequestWithPath("/hearing_durations/rating");
        request.setMethod(URLRequest.Method.GET);
        request.setupCompleteForResultClass(APIStatsRating.FACTORY, completion);
        return request;
    }

    public URLRequest requestGetStatsRecentCompletion(APIResponseListener<APIStatsRecent> completion) {

        RemoteAPIRequest request = buildUserRequestWithPath("/hearing_durations/recent");
        request.setMethod(URLRequest.Method.GET);
        request.setupCompleteForResultClass(APIStatsRecent.FACTORY, completion);
        return request;
    }

    public URLRequest requestGetStatsFullCompletion(APIResponseListener<APIStatsFull> completion) {

        RemoteAPIRequest request = buildUserRequestWithPath("/hearing_durations/full");
        request.setMethod(URLRequest.Method.GET);
        request.setTimout(TIMEOUT_MEDIUM);
        request.setupCompleteForResultClass(APIStatsFull.FACTORY, completion);
        return request;
    }

    /**
     * The ids are joined by commas into one path segment, so {"a","b"} gives "/media/a,b", in the
     * Set's iteration order. With active true, "?dead=1" is appended to that path string.
     */
    public URLRequest requestDeleteMediaCompletion(Set<String> resourceIds, boolean active, APIResponseListener<Boolean> completion) {

        RemoteAPIRequest request;
        if (active) {
            request = buildUserRequestWithPath("/media/" + StringUtils.implode(",", resourceIds) + "?dead=1");
            request.setMethod(URLRequest.Method.DELETE);
        } else {
            request = buildUserRequestWithPath("/media/" + StringUtils.implode(",", resourceIds));
            request.setMethod(URLRequest.Method.DELETE);
        }

        request.setupCompleteForBooleanCompletion(completion);
        return request;
    }

    public URLRequest requestPostDebugInformation(String type, JSONArray value, APIResponseListener<Boolean> completion) {

        JSONObject dict = new JSONObject();
        try {
            dict.put("type", type);
            // The timestamp is in whole seconds: 1500 ms gives 1.
            dict.put("timestamp", DateTime.now().getMillis() / 1000L);
            dict.put("payload", value); // JSONArray payload

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RemoteAPIRequest request = buildUserRequestWithPath("/debug");
        request.setMethod(URLRequest.Method.POST);
        request.setSendData(dict);
        request.setupCompleteForBooleanCompletion(completion);

        return request;
    }

    // endregion === request methods ===
    //++++++++++++ request Methods ++++++++++++

    // endregion === convenience ===
    //===========================================

}
