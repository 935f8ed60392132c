/*
 * Connects a counseling web app running in a WebView with native code. It installs itself as the
 * WebView's client and is exposed to page JavaScript as "NativeApp". Each time a page becomes
 * visible it injects js/bridge.js from the assets, and it forwards page start, page visible and
 * load errors to a listener on the main thread. JavaScript calls carry an id, and every answer
 * goes back by evaluating ttc_callback(id, value) or ttc_error_callback(id, error) on the
 * WebView's thread. Page state is a JSON string held in the bridge and round-tripped through the
 * listener's writeState. Downloads of an MD5 file and a build archive report back through
 * DownloadQueue.
 */
package de.ixvara.counseling.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Bridge between the counseling web app and the native app
 */

public class CounselingBridge extends WebViewClient implements DownloadQueue.DownloadListener {

    /**
     * user, pass and authHost are set together by loadUrl and read only by
     * onReceivedHttpAuthRequest.
     */
    private String user = null;
    private String pass = null;
    /**
     * Holds the last JSON text written by the page or returned by the listener. It stays null
     * until one of these arrives.
     */
    private String state = null;
    private String authHost = null;

    private WebView webView;

    private static final String STATE_PREFERENCES_NAME = "counseling_state";
    private static final String PREFERENCES_NAME = "counseling_bridge_tmp_store";
    private static final String BUILD_ARCHIVE_FILE_NAME = "build.tgz";

    public static final String BRIDGE_NAME = "NativeApp";
    public static final String BUILD_ARCHIVE_URL = "content_module_core.zip";
    public static final String BUILD_MD5_URL = "content_module_core.md5";

    private DownloadQueue queue;
    private CounselingBridgeListener listener;
    private Context context;
    private SharedPreferences preferences;

    public enum PageRequest {
        MANUAL, CONTACT, TERMS, PRIVACY, IMPRINT, LOGOUT
    }

    public interface CounselingBridgeListener {
        void onLoadCounseling();
        void onLoadError();
        void onCounselingDone();
        void onTakeOver();
        boolean onPageRequested(PageRequest page);
        void writeState(JSONObject state, CounselingWriteStateCallback callback);
    }

    public interface CounselingWriteStateCallback {
        void onSuccess(String result);
        void onError(String error);
    }

    /**
     * Registers itself as the WebView's client at once. The download queue and preferences use the
     * application context rather than the view's own context.
     */
    public CounselingBridge(WebView webView, CounselingBridgeListener listener) {
        this.webView = webView;
        this.listener = listener;
        this.webView.setWebViewClient(this);
        this.queue = DownloadQueue.getInstance(webView.getContext().getApplicationContext());
        this.context = webView.getContext().getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void addToWebView(WebView view) {
        addToWebView(view, null);
    }

    /**
     * JavaScript and DOM storage are switched on for the web app, file-URL cross access is
     * switched off, and page console output is logged under the tag "Counseling".
     */
    public static CounselingBridge addToWebView(WebView view, CounselingBridgeListener listener) {
        CounselingBridge bridge = new CounselingBridge(view, listener);
        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        view.addJavascriptInterface(bridge, BRIDGE_NAME);
        view.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("Counseling", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                return super.onConsoleMessage(cm);
            }
        });
        return bridge;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Credentials are bound to the host of this URL only. Cache, form data, history and find
     * matches are cleared first so the page is fetched fresh.
     */
    public void loadUrl(String url, String user, String pass) {
        this.user = user;
        this.pass = pass;
        this.authHost = Uri.parse(url).getHost();
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearMatches();
        webView.loadUrl(url);
    }

    private File getCacheFile(String fileName) {
        return new File(this.context.getCacheDir().getAbsolutePath(), fileName);
    }

    /**
     * Routes on the download key. Completions for any other URL are ignored.
     */
    @Override
    public void onCompleted(String url, File file) {
        if (url.equals(BUILD_MD5_URL)) {
            this.checkMD5(file);
        } else if (url.equals(BUILD_ARCHIVE_URL)) {
            this.checkArchive(file);
        }
    }

    @Override
    public void onProgress(String url, int state) {
    }

    /**
     * Any download failure is reported to the listener as a load error.
     */
    @Override
    public void onError(String url, int statusCode, Exception e) {
        this.informError();
    }

    private void checkArchive(File file) {
    }

    /**
     * Both files must exist and both digests must be non-null, or the result is false. Comparison
     * ignores case, so a control digest "AB12..." matches a computed "ab12...".
     */
    private boolean compareArchive(File archive, File md5File) {
        if (archive.exists() && md5File.exists()) {
            String archiveMd5 = Util.getMD5(archive);
            String controlMd5 = Util.parseMD5(md5File);
            if (archiveMd5 != null && controlMd5 != null) {
                return archiveMd5.toLowerCase().equals(controlMd5.toLowerCase());
            }
        }
        return false;
    }

    /**
     * The cached archive is downloaded again when it is missing or its digest differs. The MD5
     * file is deleted after every check, so the next check fetches a fresh one.
     */
    private void checkMD5(File file) {
        File archive = this.getCacheFile(BUILD_ARCHIVE_FILE_NAME);
        if (!archive.exists() || !compareArchive(archive, file)) {
            queue.addDownload(BUILD_ARCHIVE_URL, this);
        }
        try {
            file.delete();
        } catch (Exception e) {}
    }

    /**
     * Starts the update chain: MD5 download, then onCompleted, then checkMD5, then possibly the
     * archive download.
     */
    private void checkApp() {
        queue.addDownload(BUILD_MD5_URL, this);
    }

    private void injectScriptFile(WebView view, String scriptFile) {
        System.out.println("INJECTING BRIDGE");
        InputStream input;
        try {
            input = view.getContext().getAssets().open(scriptFile);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            // String-ify the script byte-array using BASE64 encoding
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            // The script is Base64-encoded so quotes and newlines in it cannot break this
            // javascript: URL. The page decodes it with atob and appends it as a script element to
            // head.
            this.webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    // Tell the browser to BASE64-decode the string into the script
                    "script.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(script)" +
                    "})()");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Stored credentials are handed only to the host from loadUrl, compared without case. Any
        // other host, or a missing user or password, gets WebViewClient's default handling.
        if (this.user != null && this.pass != null && host != null && host.equalsIgnoreCase(this.authHost)) {
            handler.proceed(this.user, this.pass);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    /**
     * Posted to the main looper because these notifications can come from download callbacks or
     * JavaScript interface threads. Listener exceptions are caught and printed, so they do not
     * escape the posted task.
     */
    private void informLoad() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) listener.onLoadCounseling();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void informDone() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) listener.onCounselingDone();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void informError() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) listener.onLoadError();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * If the listener returns true, the page gets an empty success. A false result, a missing
     * listener or a thrown exception all answer with the error "invalid page".
     */
    private void requestPage(PageRequest request, String id) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        boolean show_page = listener.onPageRequested(request);
                        if (show_page) {
                            execute_callback(id, "");
                        } else {
                            execute_error_callback(id, "invalid page");
                        }
                    } else {
                        execute_error_callback(id, "invalid page");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    execute_error_callback(id, "invalid page");
                }
            }
        });
    }

    private void informTakeOver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) listener.onTakeOver();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        informLoad();
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // Injection runs on every page that becomes visible, under a lock on the WebView, and
        // always before the listener hears informDone.
        synchronized (this.webView) {
            this.injectScriptFile(view, "js/bridge.js");
        }
        informDone();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Cache misses, resource exhaustion and generic failures (code -1) on .mp3, .m4v and .mp4
        // URLs are dropped silently. For example, net::ERR_FAILED for ".../intro.mp4" is dropped.
        // Every other error is printed and reported to the listener.
        if (description.contains("ERR_CACHE_MISS")) return;
        if (description.contains("ERR_INSUFFICIENT_RESOURCES")) return;
        if (description.contains("net::ERR_FAILED") && errorCode == -1 &&
                (failingUrl.endsWith(".mp3") || failingUrl.endsWith(".m4v") || failingUrl.endsWith(".mp4"))) return;
        System.out.println("------- ERROR --------");
        System.out.println(failingUrl);
        System.out.println(description);
        System.out.println(errorCode);
        System.out.println("------- END --------");
        this.informError();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Converts the resource-based callback into the older signature so both pass through the
        // same error filter.
        this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    /**
     * Stores the page's state and then runs read_state, so the listener persists it and the page
     * receives whatever state results.
     */
    @JavascriptInterface
    public void write_state(String state, String id) {
        try {
            setState(state);
            read_state(id);
        } catch (Exception e) {
            e.printStackTrace();
            this.execute_error_callback(id, e.getMessage());
        }
    }

    @JavascriptInterface
    public void watchdog() {

    }

    /**
     * Calls a global JavaScript function with no arguments through a javascript: URL, posted to
     * the WebView's thread.
     */
    private void execute(final String method) {
        try {
            this.webView.post(new Runnable() {
                @Override
                public void run() {
                    CounselingBridge.this.webView.loadUrl(String.format("javascript:%s()", method));
                }
            });
        } catch (Exception e) {

        }
    }

    private void execute_callback(final String method, final String id, final String value) {
        try {
            this.webView.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the WebView's thread, where evaluateJavascript must be called.
                    // JSONObject.quote makes id and value into JS string literals: id "7" and
                    // value a"b become ttc_callback("7", "a\"b").
                    CounselingBridge.this.webView.evaluateJavascript(String.format("%s(%s, %s)", method, JSONObject.quote(id), JSONObject.quote(value)), null);
                }
            });
        } catch (Exception e) {

        }
    }

    private void execute_error_callback(String id, String error) {
        System.out.println("ERROR: " + id + " - " + error);
        execute_callback("ttc_error_callback",id, error);
    }

    private void execute_callback(String id, String value) {
        System.out.println("CALLBACK: " + id + " - " + value);
        execute_callback("ttc_callback",id, value);
    }

    /**
     * If the stored text is not valid JSON, the JSONObject constructor throws before the listener
     * is called, and the outer catch sends an error callback.
     */
    @JavascriptInterface
    public void read_state(final String id) {
        if (listener == null) {
            execute_error_callback(id, "bridge has no listener to request state from");
        } else {
            try {
                listener.writeState(
                        state != null ? new JSONObject(state) : null,
                        new CounselingWriteStateCallback() {
                            public void onSuccess(String state) {
                                try {
                                    // Here state is the callback parameter, so the listener's
                                    // result replaces the stored state and is sent back to the
                                    // page.
                                    setState(state);
                                    execute_callback(
                                            id,
                                            state
                                    );
                                } catch (Exception e) {
                                    execute_error_callback(id, e.getMessage());
                                }
                            }
                            public void onError(String error) {
                                // Here state is the bridge field, so on failure the page gets the
                                // previous state if one exists, and an error only when there is
                                // none.
                                if (state == null) {
                                    execute_error_callback(id, error);
                                } else {
                                    execute_callback(id, state);
                                }
                            }
                        }
                );
            } catch (Exception e) {
                execute_error_callback(id, e.getMessage());
            }
        }
    }

    @JavascriptInterface
    public void take_over(String id) {
        try {
            // The page is answered before the listener's onTakeOver is posted to the main thread.
            execute_callback(id, "");
            informTakeOver();
        } catch (Exception e) {
            e.printStackTrace();
            this.execute_error_callback(id, e.getMessage());
        }
    }

    @JavascriptInterface
    public void load_module(String module, String id) {
        try {
            // Echoes the module name back as the result and loads nothing.
            execute_callback(id, module);
        } catch (Exception e) {
            e.printStackTrace();
            this.execute_error_callback(id, e.getMessage());
        }
    }

    @JavascriptInterface
    public void show_page(String page, String id) {
        try {
            // Matching ignores case, so "privacy" becomes PRIVACY. An unknown name throws
            // IllegalArgumentException and a null name throws NullPointerException, and both end
            // in an error callback carrying the exception message.
            requestPage(
                    PageRequest.valueOf(
                        page.toUpperCase(Locale.ROOT)
                    ),
                    id
            );
        } catch (Exception e) {
            e.printStackTrace();
            this.execute_error_callback(id, e.getMessage());
        }
    }

    @JavascriptInterface
    public void get_module_status(String module, String id) {
        try {
            // Answers an empty success whatever the module is.
            execute_callback(id, "");
        } catch (Exception e) {
            e.printStackTrace();
            this.execute_error_callback(id, e.getMessage());
        }
    }

    @JavascriptInterface
    public void set_notification_settings(boolean active, String id) {
        try {
            // The active flag is not stored; the page only gets an empty success.
            execute_callback(id, "");
        } catch (Exception e) {
            e.printStackTrace();
            this.execute_error_callback(id, e.getMessage());
        }
    }

    @JavascriptInterface
    public void get_notification_status(String id) {
        try {
            // Always reports an empty status.
            execute_callback(id, "");
        } catch (Exception e) {
            e.printStackTrace();
            this.execute_error_callback(id, e.getMessage());
        }
    }

    @JavascriptInterface
    public void set_next_module_in(long seconds, String id) {
        try {
            // The delay in seconds is not acted on; the call only answers with an empty success.
            execute_callback(id, "");
        } catch (Exception e) {
            e.printStackTrace();
            this.execute_error_callback(id, e.getMessage());
        }
    }

    @JavascriptInterface
    public void log(String msg) {
        // Page log messages go to standard output with a "TTC_LOG: " prefix.
        System.out.println("TTC_LOG: " + msg);
    }

}
