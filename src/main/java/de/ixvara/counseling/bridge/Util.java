/*
 * Static helpers that read whole files or HTTP responses as UTF-8 text, compute a file's MD5 as
 * hex, extract an MD5 from a text file, and write a string to a file. Each method catches its own
 * exceptions and prints the stack trace. The reading and checksum methods then return null, and
 * writeContent simply returns, so callers can detect failure only through a null result. The File
 * and URL readers open and close their streams around the shared private stream reader.
 */
package de.ixvara.counseling.bridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {


    /**
     * Grows the result on each chunk by allocating an array of the old length plus the bytes read
     * and copying both into it. For example, 1500 bytes take one 1024-byte step and one 476-byte
     * step. The stream is not closed here; the callers close it.
     */
    private static String readContent(InputStream inputStream) {

        try {
            byte[] content = new byte[0];
            byte[] buffer = new byte[1024];
            int bufferSize = 0;

            while ((bufferSize = inputStream.read(buffer)) > 0) {
                byte[] newContent = new byte[content.length + bufferSize];

                System.arraycopy(content, 0, newContent, 0, content.length);
                System.arraycopy(buffer, 0, newContent, content.length, bufferSize);
                content = newContent;

            }

            return new String(content, "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String readContent(File file) {
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);
            return readContent(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) { inputStream.close(); }
            } catch (Exception e) {}
        }

        return null;
    }

    /**
     * A non-HTTP URL fails the cast, and an HTTP error status makes getInputStream throw; both
     * cases end in a null return.
     */
    public static String readContent(URL url) {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            inputStream = urlConnection.getInputStream();
            return readContent(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) { inputStream.close(); }
            } catch (Exception e) {}

            try {
                if (urlConnection != null) { urlConnection.disconnect(); }
            } catch (Exception e) {}
        }

        return null;
    }

    /**
     * Returns 32 lowercase hex characters, or null if the file cannot be read.
     */
    public static String getMD5(File file) {
        InputStream inputStream = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(file);

            int bufferSize = 0;
            byte[] buffer = new byte[4096];

            while ((bufferSize = inputStream.read(buffer)) > 0) {
                messageDigest.update(buffer, 0 , bufferSize);
            }

            // Signum 1 keeps the value non-negative. The format pads with leading zeros, so a digest
            // whose first byte is 0x0F still gives 32 hex characters.
            BigInteger bigInt = new BigInteger(1, messageDigest.digest());
            return String.format("%032x", bigInt);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if (inputStream != null) { inputStream.close(); }
            } catch (Exception e) { }
        }

        return null;
    }

    /**
     * find takes the first run of 32 hex characters anywhere in the text, so a line with a
     * checksum followed by a file name yields the checksum. Case is kept, so an uppercase checksum
     * is not equal under equals to getMD5's lowercase result.
     */
    public static String parseMD5(File file) {
        String content = readContent(file);
        if (content == null) { return null; }
        Matcher matcher = Pattern.compile("([a-fA-F0-9]{32}).*").matcher(content);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Replaces any existing content. Failures are only printed, so the caller cannot tell whether
     * the write happened.
     */
    public static void writeContent(String content, File file) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(content.getBytes("UTF8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) { outputStream.close(); }
            } catch (Exception e) {}
        }
    }

}
