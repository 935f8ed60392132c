/*
 * Holds a Module, a listener and a context for a download task, together with three helpers. One
 * reads an MD5 hash published at a URL. Another asks a server for a file's size with a HEAD
 * request. The last computes a local file's MD5 as a lowercase hex string, the same form the URL
 * helper returns, so the two can be compared directly.
 */
package de.ixvara.counseling.bridge;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModulDownloadTask implements Runnable {
    private Module module;
    private ModulDownloadListener listener;
    private Context context;

    public ModulDownloadTask(Module module, ModulDownloadListener listener, Context context) {
        this.module = module;
        this.listener = listener;
        this.context = context;
    }

    /**
     * The body is read whole into memory, lower-cased, and must fully match 32 hex characters
     * followed by whitespace and the rest of the body. Only the hash is returned.
     */
    private String getMD5FromUrl(String url) throws IOException {
        String result = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 is rejected before the body is read, with the code and URL
            // in the message.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalArgumentException(String.format("server returned %d for %s", urlConnection.getResponseCode(), url));
            }
            in = urlConnection.getInputStream();
            // The buffer grows by one array copy per chunk read, so the whole body ends up in
            // memory before it is decoded.
            byte[] buffer = new byte[0];
            byte[] temp = new byte[1024];
            int len;
            while ((len = in.read(temp)) > 0) {
                byte[] tempBuffer = new byte[buffer.length + len];
                System.arraycopy(buffer, 0, tempBuffer, 0, buffer.length);
                System.arraycopy(temp, 0, tempBuffer, buffer.length, len);
                buffer = tempBuffer;
            }

            result = new String(buffer, "UTF8");
            // Uppercase hex is accepted because the body is lowercased first. A body holding only
            // the 32 digits with no trailing whitespace does not match, since \s+ needs at least
            // one whitespace character. Example: the 32 hex digits, two spaces and a file name
            // yield just the digits.
            Matcher matcher = Pattern.compile("([a-f0-9]{32})\\s+.*", Pattern.DOTALL).matcher(result.toLowerCase());
            if (matcher.matches()) {
                return matcher.group(1);
            }

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception ignore) {
                }
            }
        }
        // Reached only when the pattern did not match; the message includes the whole decoded
        // body.
        throw new IllegalArgumentException(String.format("server returned %s md5 not found", result));
    }

    /**
     * Same HEAD-based lookup as in DownloadQueue: returns the Content-Length, or -1 when it is
     * unknown, and rethrows IOException unchecked.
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
                try {
                    connection.disconnect();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Reads the file in 4 KB chunks so it is never loaded whole. Any failure, such as a missing
     * file or an unavailable algorithm, is printed and turned into a null return, so callers must
     * check for null before comparing.
     */
    private static String getMD5(File source) {
        MessageDigest digest = null;
        InputStream input = null;
        byte[] buffer = new byte[4096];
        int len;

        try {
            digest = MessageDigest.getInstance("MD5");
            input = new FileInputStream(source);

            while ((len = input.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }

            // The digest is zero-padded on the left so the result is always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void run() {
    }

    /**
     * Each callback receives the Module itself rather than separate values, so its state, progress
     * or file are read from it.
     */
    public interface ModulDownloadListener {
        void onDownload(Module module);

        void onProgress(Module module);

        void onFailed(Module module);

        void onDone(Module module);
    }
}
