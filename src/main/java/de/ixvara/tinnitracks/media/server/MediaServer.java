/*
 * Streams audio files from one root directory over local HTTP, decrypting them as they are read.
 * serve takes the path from the "file" query parameter, checks that it lies inside the root
 * directory, and hands it to serveFileAsDecryptedStream. That method wraps the file in a
 * DecryptRandomAccessInputStream keyed with mDecryptKey and answers plain, ranged and
 * If-None-Match requests. For ranged requests it seeks the stream to the requested start so
 * decryption stays aligned with file offsets. Until setRootDirectory is given a directory, every
 * request gets 403.
 */
package de.ixvara.tinnitracks.media.server;

import de.ixvara.tinnitracks.media.streams.DecryptRandomAccessInputStream;
import de.ixvara.tinnitracks.media.streams.RandomAccessInputStream;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class MediaServer extends NanoHTTPD {

    /**
     * Logcat tag.
     */
    private static final String TAG = "MediaServer";

    private final int mPort;

    /**
     * Handed to each new DecryptRandomAccessInputStream; when null, that stream returns the file
     * bytes unchanged.
     */
    private byte[] mDecryptKey;

    /**
     * Volatile so that a directory set from another thread is seen by the request threads; null
     * refuses every request.
     */
    private volatile File mRootDirectory;

    public MediaServer(int port) {
        this(null, port);
    }

    public MediaServer(String hostname, int port) {
        super(hostname, port);
        mPort = port;
    }

    /**
     * Get port number where the server is listening.
     * @return Port number
     */
    public int getPort() {
        return mPort;
    }

    /**
     * Set decryption key used for the encryption of files being streamed.
     * @param key Decryption key
     */
    public void setDecryptionKey(byte[] key) {
        mDecryptKey = key;
    }

    /**
     * Set the directory whose files are streamed; files outside it are refused.
     * @param directory Directory of the files being streamed
     */
    public void setRootDirectory(File directory) {
        mRootDirectory = directory;
    }

    @Override
    public Response serve(NanoHTTPD.IHTTPSession session) {
        final Map<String, String> params = session.getParms();
        final File file = new File(params.get("file"));
        // A missing file and a file outside the root both get the same 403.
        if (file.exists() && isInRootDirectory(file)) {
            return serveFileAsDecryptedStream(session.getHeaders(), file, "audio/x-flac");
        }

        return createForbiddenResponse();
    }

    private boolean isInRootDirectory(File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison, and the
            // appended separator keeps a root of /music from matching /music2/a.flac; the root
            // itself does not count as inside, and a canonicalization failure refuses the file.
            return mRootDirectory != null && file.getCanonicalPath().startsWith(mRootDirectory.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private Response serveFileAsDecryptedStream(Map<String, String> headers, File file, String mimeType) {
        try {
            // Sent as the content length, which holds because decryption turns each byte into
            // exactly one byte.
            final long fileLen = file.length();
            final String eTag = getETag(file);

            DecryptRandomAccessInputStream decryptRandomAccessInputStream = new DecryptRandomAccessInputStream(new RandomAccessInputStream(file), mDecryptKey);

            String rangeHeader = headers.get("range");

            // An endAt of -1 means open-ended and is clamped to the last byte further down.
            long startFrom = 0, endAt = -1;

            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                rangeHeader = rangeHeader.substring("bytes=".length());
                int minus = rangeHeader.indexOf('-');
                try {
                    // With "bytes=100-", startFrom becomes 100, the empty end then throws and the
                    // exception is swallowed, so endAt stays -1 and later becomes fileLen - 1.
                    if (minus > 0) {
                        startFrom = Long.parseLong(rangeHeader.substring(0, minus));
                        endAt = Long.parseLong(rangeHeader.substring(minus + 1));
                    } else if (minus == 0) {
                        // Suffix form: "bytes=-500" on a 2000-byte file starts at 1500, and a
                        // suffix longer than the file starts at 0.
                        startFrom = Math.max(0L, fileLen - Long.parseLong(rangeHeader.substring(1)));
                    }
                } catch (NumberFormatException ignored) {
                }
            }

            // Any Range header takes this path, including one not starting with "bytes=", which
            // leaves startFrom at 0 and answers 206 for the whole file.
            if (rangeHeader != null && startFrom >= 0L) {
                // Range request
                if (startFrom >= fileLen) {
                    // Closed here and on the 304 path because no response takes the stream; on the
                    // 200 and 206 paths the response holds it.
                    decryptRandomAccessInputStream.close();
                    return createRangeNotSatisfiableResponse(eTag, fileLen);
                } else {
                    if (endAt < 0 || endAt > fileLen - 1) {
                        endAt = fileLen - 1;
                    }

                    // Seeking the wrapper moves the file pointer that decryption reads as its key
                    // offset, so bytes from mid-file decrypt as they would in a full read.
                    decryptRandomAccessInputStream.seek(startFrom);

                    // For a 2000-byte file and "bytes=-500" this sends 500 bytes with
                    // Content-Range "bytes 1500-1999/2000".
                    return createPartialContentResponse(eTag, mimeType, fileLen, startFrom, endAt, decryptRandomAccessInputStream);
                }
            } else {
                // Client already holds the current version of the file
                if (eTag.equals(headers.get("if-none-match"))) {
                    decryptRandomAccessInputStream.close();
                    return createNotModifiedResponse(mimeType);
                } else {
                    return createOKResponse(eTag, mimeType, fileLen, decryptRandomAccessInputStream);
                }
            }
        } catch (IOException ioe) {
            // I/O failures, such as the file not opening, become a 403; any other exception is
            // printed and rethrown to NanoHTTPD.
            ioe.printStackTrace();
            return createForbiddenResponse();
        } catch (Exception exception){
            exception.printStackTrace();
            throw exception;
        }
    }

    private static Response createOKResponse(String eTag, String mimeType, long fileLen, InputStream inStream) {
        Response res = newFixedLengthResponse(Response.Status.OK, mimeType, inStream, fileLen);
        res.addHeader("Content-Length", "" + fileLen);
        res.addHeader("ETag", eTag);
        res.addHeader("Pragma", "no-cache");
        res.addHeader("Cache-Control", "no-cache");
        return res;
    }

    private static Response createPartialContentResponse(String eTag, String mimeType, long fileLen, long startFrom, long endAt, InputStream inStream) {
        long newLen = endAt - startFrom + 1;
        Response res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, inStream, newLen);
        res.addHeader("Content-Length", "" + newLen);
        String contentRange = "bytes " + startFrom + "-" + endAt + "/" + fileLen;
        res.addHeader("Content-Range", contentRange);
        res.addHeader("ETag", eTag);
        res.addHeader("Pragma", "no-cache");
        res.addHeader("Cache-Control", "no-cache");
        return res;
    }

    private static Response createRangeNotSatisfiableResponse(String eTag, long fileLen) {
        Response res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
        res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
        res.addHeader("ETag", eTag);
        return res;
    }

    private static Response createNotModifiedResponse(String mimeType) {
        return newFixedLengthResponse(Response.Status.NOT_MODIFIED, mimeType, "");
    }

    private static Response createForbiddenResponse() {
        return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "forbidden: reading file failed.");
    }

    private static String getETag(File file) {
        // Changes when the path, modification time or length changes, barring collisions of the
        // 32-bit String hash shown in hex.
        return Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());
    }

}
