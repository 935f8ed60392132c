/*
 * Downloads URLs into temporary files in the app cache on a pool of background threads, and
 * reports progress, completion or failure to listeners on the main thread. A single shared
 * instance keeps a map from each URL to its listeners. addDownload registers the caller and starts
 * a transfer only when no entry for that URL exists yet, so concurrent requests for one URL share
 * a single download. When a transfer ends, done or error notifies the listeners still registered
 * and removes the URL's entry, after which the same URL can be downloaded again. The class also
 * opens an SQLite database holding a queue table keyed by URL.
 */
package de.ixvara.counseling.bridge;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadQueue extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "ttc_download_queue.db";
    /**
     * At most four downloads run at once; further submissions wait in the executor's queue until a
     * thread is free.
     */
    private static final int MAX_THREADS = 4;
    private static final String QUEUE_TABLE_NAME = "queue";
    private static final String QUEUE_TABLE_URL_NAME = "url";
    private static final String QUEUE_TABLE_PATH_NAME = "path";
    private static final String QUEUE_TABLE_TIMESTAMP_NAME = "createdAt";
    private static final String QUEUE_TABLE_UPDATE_AT_NAME = "updatedAt";
    private static final String QUEUE_TABLE_PROGRESS_NAME = "progress";
    private static final String QUEUE_TABLE_STATE_NAME = "state";

    /**
     * The URL is the primary key, so the table holds at most one row per URL.
     */
    private static final String SQL_CREATE_QUEUE =
            "CREATE TABLE " + QUEUE_TABLE_NAME +
                    " (" +
                    QUEUE_TABLE_URL_NAME + " VARCHAR(512) PRIMARY KEY, " +
                    QUEUE_TABLE_PATH_NAME + " VARCHAR(512), " +
                    QUEUE_TABLE_TIMESTAMP_NAME + " INTEGER, " +
                    QUEUE_TABLE_UPDATE_AT_NAME + " INTEGER, " +
                    QUEUE_TABLE_PROGRESS_NAME + " INTEGER, " +
                    QUEUE_TABLE_STATE_NAME + " INTEGER " +
                    ")";
    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static DownloadQueue instance;
    /**
     * Maps each URL with a running download to its listeners. Every read and write locks this map,
     * and a URL's presence here is what marks its download as running.
     */
    private HashMap<String, List<DownloadListener>> listeners;
    private ExecutorService executor;
    private Context context;

    private DownloadQueue(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.listeners = new HashMap<>();
        this.executor = Executors.newFixedThreadPool(MAX_THREADS);
        // Only the application context is kept, so the singleton holds no reference to a
        // short-lived caller context such as an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized DownloadQueue getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadQueue(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_CREATE_QUEUE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, discarding all stored rows.
        sqLiteDatabase.execSQL(String.format("DROP TABLE IF EXISTS %s", QUEUE_TABLE_NAME));
        onCreate(sqLiteDatabase);
    }

    /**
     * Sends a HEAD request and returns the Content-Length, or -1 when the server reports none.
     * Below Android N the int variant is used, which cannot represent lengths above
     * Integer.MAX_VALUE. An IOException is rethrown unchecked, and addDownload's catch turns it
     * into an error callback.
     */
    private long getFileSize(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return connection.getContentLengthLong();
            } else {
                return connection.getContentLength();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts to the main thread, so listeners are called there. The URL's entry is removed
     * afterwards, which ends the download and lets a later addDownload for the same URL start a
     * new one.
     */
    private void error(final String url, final int statusCode, final Exception e) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadQueue.this.listeners) {
                    if (DownloadQueue.this.listeners.containsKey(url)) {
                        // Iterates over a copy so a listener may unregister itself from inside
                        // onError without disturbing the loop.
                        for (DownloadListener listener : new LinkedList<>(DownloadQueue.this.listeners.get(url))) {
                            listener.onError(url, statusCode, e);
                        }
                        DownloadQueue.this.listeners.remove(url);
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    private void done(final String url, final File file) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadQueue.this.listeners) {
                    if (DownloadQueue.this.listeners.containsKey(url)) {
                        List<DownloadListener> targets = new LinkedList<>(DownloadQueue.this.listeners.get(url));
                        for (DownloadListener listener : targets) {
                            listener.onCompleted(url, file);
                        }
                        // If every listener unregistered before completion, no one takes the file,
                        // so it is deleted here; otherwise the listeners receive it and are
                        // responsible for it.
                        if (targets.isEmpty()) {
                            file.delete();
                        }
                        DownloadQueue.this.listeners.remove(url);
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Unlike done and error, this keeps the URL's entry, since the download is still running;
     * state carries the percentage computed in addDownload.
     */
    private void progress(final String url, final int state) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadQueue.this.listeners) {
                    if (DownloadQueue.this.listeners.containsKey(url)) {
                        for (DownloadListener listener : new LinkedList<>(DownloadQueue.this.listeners.get(url))) {
                            listener.onProgress(url, state);
                        }
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Returns whether the URL already had an entry before this call, which addDownload reads as
     * "download already running". Adding the same listener twice for one URL has no effect.
     */
    public boolean registerListener(String url, DownloadListener listener) {
        synchronized (this.listeners) {
            boolean oldState = this.listeners.containsKey(url);
            if (!this.listeners.containsKey(url)) {
                this.listeners.put(url, new LinkedList<DownloadListener>());
            }

            if (!this.listeners.get(url).contains(listener)) {
                this.listeners.get(url).add(listener);
            }

            return oldState;
        }
    }

    /**
     * The URL's entry stays even when its list becomes empty. The download keeps running, a later
     * addDownload for that URL only attaches to it, and done then deletes the file because no
     * listener remains.
     */
    public void unregisterListener(String url, DownloadListener listener) {
        synchronized (this.listeners) {
            if (this.listeners.containsKey(url)) {
                this.listeners.get(url).remove(listener);
            }
        }
    }

    /**
     * The check for a running download and the registration happen under one lock in
     * registerListener, so two callers racing with the same URL start only one transfer.
     */
    public void addDownload(final String url, DownloadListener listener) {
        if (this.registerListener(url, listener)) {
            // this download is already added to the queue
            return;
        }

        DownloadQueue.this.executor.submit(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                OutputStream out = null;
                HttpURLConnection urlConnection = null;
                File file = null;
                // Stays 500 if the failure comes before the server's response code is read, for
                // example when the HEAD request in getFileSize or URL parsing fails. Otherwise the
                // error callback receives the real code.
                int httpResponse = 500;

                try {
                    // get file size
                    long contentlength = getFileSize(new URL(url));

                    // reinit connection for download
                    URL downloadUrl = new URL(url);
                    urlConnection = (HttpURLConnection) downloadUrl.openConnection();

                    // do request
                    httpResponse = urlConnection.getResponseCode();

                    // get stream
                    in = urlConnection.getInputStream();

                    // create temp file
                    file = File.createTempFile("ttc_", "tmp", DownloadQueue.this.context.getCacheDir());

                    // init for process
                    out = new FileOutputStream(file);
                    // Each 1 KB chunk goes straight to the temp file, so memory use does not grow
                    // with the download size.
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    long readLength = 0;
                    // Holds the last reported percentage, so a callback is posted only when the
                    // whole-number percentage changes, not for every chunk.
                    int lastPercent = 0;

                    while ((len = in.read(buffer)) > 0) {
                        readLength += len;
                        out.write(buffer, 0, len);

                        // progress in percent
                        final int currentPercent = (int) ((100f / contentlength) * readLength);
                        // Example: with contentlength 2048, after 1024 bytes currentPercent is
                        // (100/2048)*1024 = 50, which is posted once. When the length is unknown
                        // (-1) or zero, no progress is reported at all.
                        if (contentlength > 0 && currentPercent != lastPercent) {
                            DownloadQueue.this.progress(url, currentPercent);
                            lastPercent = currentPercent;
                        }
                    }

                    // everything finished, stream down
                    out.close();

                    // done: file is located in @param file
                    DownloadQueue.this.done(url, file);
                } catch (Exception e) {
                    // we have an error
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ignore) {
                        }
                    }
                    // Removes the partial file, so a failed transfer leaves nothing behind in the
                    // cache.
                    if (file != null) {
                        try {
                            file.delete();
                        } catch (Exception ignore) {
                        }
                    }

                    DownloadQueue.this.error(url, httpResponse, e);
                } finally {
                    // Runs on success and failure alike. The output stream was already closed in
                    // both paths, so only the connection and the input stream are released here.
                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } catch (Exception ignore) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Callbacks arrive on the main thread. onProgress gets a whole-number percentage in state, and
     * onCompleted passes the temp file, which then belongs to the listeners.
     */
    public interface DownloadListener {
        void onProgress(String url, int state);

        void onError(String url, int statusCode, Exception e);

        void onCompleted(String url, File file);
    }
}
