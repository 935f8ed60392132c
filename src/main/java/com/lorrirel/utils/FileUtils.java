/*
 * Reads and writes files as bytes, strings or JSON, with an optional filter on the raw bytes after
 * reading and before writing. The string and JSON methods sit on top of the byte methods, using
 * the given charset or UTF-8, so the filter only ever sees bytes. The outer methods throw
 * IOException or JSONException. The nested simple class wraps each of them and turns failures into
 * an empty array, null or false. The class also creates directories, moves files with an overwrite
 * option and replaces characters that are unsafe in filenames.
 */
package com.lorrirel.utils;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
    /**
     * Receives the bytes about to be written and returns the bytes that actually go to the file.
     */
    public interface IFileUtilsWriteFilter {
        byte[] onWrite(byte[] clearBytes);
    }

    /**
     * Receives the raw file bytes and returns the bytes that the read methods then decode.
     */
    public interface IFileUtilsReadFilter {
        byte[] onRead(byte[] encryptedBytes);
    }

    /**
     * Exception-free counterparts of the outer methods. A read failure in readBytes gives an empty
     * array, which cannot be told apart from an empty file.
     */
    public static class simple {

        public static byte[] readBytes(File file) {
            return readBytes(file, null);
        }

        public static byte[] readBytes(File file, IFileUtilsReadFilter readFilter) {
            try {
                return FileUtils.readBytes(file, readFilter);
            } catch (IOException e) {
                Log.d("FileUtils", "unable to read file bytes! file:" + file);
                return new byte[0];
            }
        }

        public static String readString(File file, Charset charset) {
            return readString(file, charset, null);
        }

        public static String readString(File file, Charset charset, IFileUtilsReadFilter readFilter) {
            try {
                return FileUtils.readString(file, charset, readFilter);
            } catch (IOException e) {
                return null;
            }
        }

        public static JSONObject readJSONObject(File file) {
            return readJSONObject(file, null);
        }

        public static JSONObject readJSONObject(File file, IFileUtilsReadFilter readFilter) {
            try {
                return FileUtils.readJSONObject(file, readFilter);
            } catch (IOException | JSONException e) {
                // Null covers both an unreadable file and malformed JSON.
                return null;
            }
        }

        public static JSONArray readJSONArray(File file) {
            return readJSONArray(file, null);
        }

        public static JSONArray readJSONArray(File file, IFileUtilsReadFilter readFilter) {
            try {
                return FileUtils.readJSONArray(file, readFilter);
            } catch (IOException | JSONException e) {
                return null;
            }
        }

        public static boolean write(File file, byte[] bytes) {
            return write(file, bytes, null);
        }

        public static boolean write(File file, byte[] bytes, IFileUtilsWriteFilter writeFilter) {
            try {
                return FileUtils.write(file, bytes, writeFilter);
            } catch (NullPointerException | IOException e) {
                return false;
            }
        }

        public static boolean write(File file, String string, Charset charset) {
            return write(file, string, charset, null);
        }

        public static boolean write(File file, String string, Charset charset, IFileUtilsWriteFilter writeFilter) {
            try {
                return FileUtils.write(file, string, charset, writeFilter);
            } catch (NullPointerException | IOException e) {
                return false;
            }
        }

        public static boolean write(File file, JSONObject jsonObject) {
            return write(file, jsonObject, null);
        }

        public static boolean write(File file, JSONObject jsonObject, IFileUtilsWriteFilter writeFilter) {
            try {
                return FileUtils.write(file, jsonObject, writeFilter);
            } catch (NullPointerException | IOException e) {
                return false;
            }
        }

        public static boolean write(File file, JSONArray jsonArray) {
            return write(file, jsonArray, null);
        }

        public static boolean write(File file, JSONArray jsonArray, IFileUtilsWriteFilter writeFilter) {
            try {
                return FileUtils.write(file, jsonArray, writeFilter);
            } catch (NullPointerException | IOException e) {
                return false;
            }
        }
    }

    /**
     * Returns true when the directory exists afterwards. A plain file already at that path gives
     * false.
     */
    public static boolean createDirectory(File dir, boolean includingNonexistentParents) {
        if (!dir.exists()) {
            return includingNonexistentParents ? dir.mkdirs() : dir.mkdir();
        } else {
            return dir.isDirectory();
        }
    }

    public static boolean move(File source, File destination, boolean allowOverride) {
        // Equal paths return true before any existence or override check.
        if (destination.equals(source)) {
            return true;
        }
        boolean exists = destination.exists();
        // Without override permission, an existing destination aborts the move before anything
        // changes.
        if (exists && !allowOverride) {
            return false;
        }
        // getAbsoluteFile gives a relative destination like "a.txt" a parent, so getParentFile
        // does not return null here.
        if (!createDirectory(destination.getAbsoluteFile().getParentFile(), true)) {
            return false;
        }
        if (exists) {
            if (!destination.delete()) {
                return false;
            }
        }
        if (source != null) {
            try {
                Files.move(source, destination);
            } catch (IOException e) {
                Log.d("FileUtils", "failed to move file: " + source + "  ---> " + destination);
                return false;
            }
        }
        return true;
    }

    public static byte[] readBytes(File file, IFileUtilsReadFilter readFilter) throws IOException {
        byte[] bytes = Files.toByteArray(file);
        // A given filter replaces the bytes entirely, and its result is returned unchanged.
        return readFilter != null ? readFilter.onRead(bytes) : bytes;
    }

    public static String readString(File file, Charset charset, IFileUtilsReadFilter readFilter) throws IOException {
        byte[] bytes = readBytes(file, readFilter);
        // Filtering happens before charset decoding, so the filter works on encoded bytes, not
        // text.
        return new String(bytes, charset);
    }

    public static JSONObject readJSONObject(File file, IFileUtilsReadFilter readFilter) throws IOException, JSONException {
        // JSON is always decoded as UTF-8, whatever the platform default is.
        String string = readString(file, Charsets.UTF_8, readFilter);
        return new JSONObject(string);
    }

    public static JSONArray readJSONArray(File file, IFileUtilsReadFilter readFilter) throws IOException, JSONException {
        String string = readString(file, Charsets.UTF_8, readFilter);
        return new JSONArray(string);
    }

    public static boolean write(File file, byte[] bytes, IFileUtilsWriteFilter writeFilter) throws IOException {
        // Guava's Files.write replaces any existing content, and what gets written is the filter's
        // output, not the input.
        Files.write((writeFilter != null ? writeFilter.onWrite(bytes) : bytes), file);
        // Always true; failures arrive only as exceptions, which the simple wrappers map to false.
        return true;
    }

    public static boolean write(File file, String string, Charset charset, IFileUtilsWriteFilter writeFilter) throws IOException {
        // Encoded with the caller's charset first, then filtered like raw bytes.
        write(file, string.getBytes(charset), writeFilter);
        return true;
    }

    public static boolean write(File file, JSONObject jsonObject, IFileUtilsWriteFilter writeFilter) throws IOException {
        // Written as UTF-8 to match the readers, which always decode JSON as UTF-8.
        write(file, jsonObject.toString(), Charsets.UTF_8, writeFilter);
        return true;
    }

    public static boolean write(File file, JSONArray jsonArray, IFileUtilsWriteFilter writeFilter) throws IOException {
        write(file, jsonArray.toString(), Charsets.UTF_8, writeFilter);
        return true;
    }

    public static String sanitizeFilename(String filename) {
        // Replaces each of ten reserved characters with a hyphen, so "AC/DC: Live?" becomes
        // "AC-DC- Live-". A null filename throws NullPointerException.
        return filename.replace("/", "-").replace("\\", "-").replace("?", "-").replace("%", "-").replace("*", "-").replace("|", "-").replace("\"", "-").replace("<", "-").replace(">", "-").replace(":", "-");
    }
}
