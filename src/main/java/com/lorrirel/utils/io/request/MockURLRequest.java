/*
 * Serves a request from an Android asset instead of the network and imitates a transfer. It waits
 * a configured delay, fakes upload progress and copies the asset to the memory, stream or file
 * receiver the request is set up for. It then fakes download progress at the configured speed. The
 * constructor's status code goes into the response; the error field is overwritten only when
 * opening or copying the asset fails.
 */
package com.lorrirel.utils.io.request;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * {@link MockURLRequest} is a mock implementation that loads a file from the assets
 * folder instead of downloading it.
 */
public class MockURLRequest extends URLRequest {

    /**
     * Speed presets for setConnectionSpeed, in kilobits per second as emulateIOTransfer reads
     * them; LTE is the default.
     */
    public static final int GSM = 9;
    public static final int GRPS = 53;
    public static final int EDGE = 260;
    public static final int UMTS = 7168;
    public static final int LTE = 307200;

    //Mock
    private final AssetManager manager;
    private String filename;
    /**
     * inputSizeBytes defaults to -1, which makes the upload emulation return at once.
     */
    private int status = -1, inputSizeBytes = -1, kbps = LTE, initalDelayMillis;

    public MockURLRequest(AssetManager manager, String filename, int statusCode, Error error, URL url) {
        super(url);
        if (manager == null)
            throw new IllegalArgumentException("Manager is null");
        if (filename == null)
            throw new IllegalArgumentException("Filename is null");
        this.status = statusCode;
        this.error = error;
        this.manager = manager;
        this.filename = filename;
    }

    @Override
    public URLResponse doInBackground() {
        sleep(initalDelayMillis);
        // Upload progress is faked from inputSizeBytes, not from any real payload.
        emulateIOTransfer(mUploadProgressListener, inputSizeBytes);

        final InputStream inputStream;
        try {
            inputStream = manager.open(filename);
        } catch (IOException e) {
            e.printStackTrace();
            // Returns null with the error set; no download progress is reported.
            error = Error.OPEN_ASSET;
            return null;
        }

        OutputStream outputStream = null;
        byte[] resultBytes = null;
        try {
            int available = inputStream.available();
            switch (getReceiverType()) {
                case MEMORY:
                    // Caps the initial capacity at 10 MB so a large available() does not
                    // preallocate too much; the stream still grows past it if needed.
                    int initalBufferSize = Math.min(available, 10 * 1000 * 1000); // 10 MB
                    ByteArrayOutputStream outputBAStream = new ByteArrayOutputStream(initalBufferSize);
                    outputStream = outputBAStream;
                    copy(inputStream, outputStream, null, false, null, available);
                    resultBytes = outputBAStream.toByteArray();
                    break;
                case OUTPUT_STREAM:
                    outputStream = getReceiveStream();
                    copy(inputStream, outputStream, null, false, null, available);
                    break;
                case FILE:
                    outputStream = new FileOutputStream(getReceiveFile());
                    copy(inputStream, outputStream, null, false, null, available);
                    break;
            }
            // Progress is faked after the copy has finished, so its delay adds to the real copy
            // time.
            emulateIOTransfer(mDownloadProgressListener, available);
            // resultBytes is null for the stream and file receivers, whose data went to the
            // receiver instead.
            return new URLResponse(status, resultBytes, this);
        } catch (IOException e) {
            error = Error.OUTPUT_ERROR;
        } finally {
            close(inputStream);
            close(outputStream);
        }
        return null;
    }

    //--------------------------------------
    // MOCK CONFIGURATION
    //--------------------------------------

    public void setInputSizeInMegaBytes(int inputSizeInMB) {
        // 5 MB becomes 5,242,880 bytes; 2048 MB or more overflows int.
        setInputSizeInBytes(inputSizeInMB * 1024 * 1024);
    }
    public void setInputSizeInKiloBytes(int inputSizeInKB) {
        setInputSizeInBytes(inputSizeInKB * 1024);
    }
    public void setInputSizeInBytes(int inputSizeInBytes) {
        this.inputSizeBytes = inputSizeInBytes;
    }
    public void setConnectionSpeed(int kbits_per_second) {
        kbps = kbits_per_second;
    }
    public void setDelay(int delayMillis) {
        initalDelayMillis = delayMillis;
    }

    public String getFilename() {
        return filename;
    }

    //--------------------------------------
    // MOCK INTERNALS
    //--------------------------------------

    private void sleep(int millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls the listener on the calling thread every 100 ms, advancing by the bytes the configured
     * speed moves in that time. At UMTS, 7168 * 1024 / 8 / 10 = 91,750 bytes per step, so a
     * 1,048,576-byte transfer reports 12 times (0 up to 1,009,250) and takes about 1.2 s. The last
     * report stays below the total. With no listener there is no delay at all, and cancel ends the
     * loop early.
     */
    private void emulateIOTransfer(ProgressListener listener, int bytesToTransfer) {
        // bytes transferred per 100 ms step at the configured speed
        int steps = kbps * 1024 / 8 / Math.max(1, 10);
        if (listener != null) {
            int currentProgress = 0;
            while (!isCancelled()) {
                if (currentProgress < bytesToTransfer) {
                    listener.onProgress(currentProgress, bytesToTransfer);
                    currentProgress += steps;
                    sleep(100);
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public String toString() {
        String buffer = "MockURLRequest:";
        buffer += "\n  Asset: " + getFilename();
        buffer += "\n  URL: " + getURL();
        buffer += "\n  Query: " + getURLParams().toString();
        buffer += "\n  Header: " + getHeaderParams().toString();
        buffer += "\n  Method: " + getMethod().toString();
        buffer += "\n  With-Authorization: Impossible";
        buffer += "\n  Input: " + getSendType();
        buffer += "\n  Output: " + getReceiverType();
        buffer += "\n  Canceled: " + isCancelled();
        buffer += "\n  Executor: " + getExecutorName() + "\n";
        return buffer;
    }
}
