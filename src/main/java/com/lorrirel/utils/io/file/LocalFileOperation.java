/*
 * Saves and loads UTF-8 text files under a fixed root directory, either synchronously on the
 * calling thread or as cancellable FileOperation tasks. Async saves and loads are queued on one
 * executor that by default has a single worker thread and an unbounded queue, so they run one at a
 * time in submission order. Each task checks its cancel flag before starting and between 1024-byte
 * chunks. Each task reports start, progress and finish through the fire helpers, which hand the
 * listener calls to ThreadUtils.runOnUIThread. Any listener may be null.
 */
package com.lorrirel.utils.io.file;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.lorrirel.utils.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LocalFileOperation {
    private static final String TAG = "LocalFileOperation";

    /**
     * Chunk size for reads in load; the save loop uses the same value as a literal.
     */
    private final static int BUFFER_SIZE = 1024;

    /**
     * didFinish is false when the operation was cancelled, and data then holds whatever the task
     * produced up to that point.
     */
    public interface CompletionListener<T> {
        void onFinish(boolean didFinish, T data);
    }

    /**
     * progress is computed as bytes done divided by total bytes, so a completed transfer reports
     * 1.0.
     */
    public interface ProgressListener {
        void onUpdate(double progress);
    }

    public interface StartListener {
        void onStart();
    }

    private final String rootPath;
    /**
     * Replaced by setExecutorQueue; tasks submitted afterwards go to the new executor, while ones
     * already queued stay on the old one.
     */
    private ThreadPoolExecutor executorQueue = null;

    /**
     * Optionally creates the root directory and its parents; the mkdirs result is ignored, so a
     * failure shows up only later as an IOException on save or load.
     */
    public LocalFileOperation(String rootPath, boolean createDirectories) {
        this.rootPath = rootPath;
        if (createDirectories)
            new File(rootPath).mkdirs();
        // The field starts null, so every instance builds its own one-thread executor with an
        // unbounded queue, which serialises that instance's async tasks.
        if (executorQueue == null)
            executorQueue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }


    //------------------------
    // SYNCHRON SAVE SUPPORT
    //------------------------

    public boolean save(String jsonString, String toFilename) {
        // Writes the whole string at once via Guava, replacing any existing file; returns false
        // and prints the trace if the write throws.
        boolean fileSaved = false;
        try {
            Files.write(jsonString, new File(rootPath, toFilename), Charsets.UTF_8);
            fileSaved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileSaved;
    }


    //------------------------
    // ASYNCHRON SAVE SUPPORT
    //------------------------

    public FileOperation save(final String jsonString, final String toFilename, final CompletionListener<Boolean> listener) {
        return save(jsonString, toFilename, listener, null, null);
    }

    public FileOperation save(final String jsonString, final String toFilename, final CompletionListener<Boolean> listener, final ProgressListener progressListener) {
        return save(jsonString, toFilename, listener, progressListener, null);
    }

    /**
     * Queues a cancellable write of the string's UTF-8 bytes to rootPath/toFilename and returns
     * the task so the caller can cancel it.
     */
    public FileOperation save(final String jsonString, final String toFilename, final CompletionListener<Boolean> listener, final ProgressListener progressListener, final StartListener startListener) {
        FileOperation operation = new FileOperation() {
            @Override
            public void run() {
                boolean fileSaved = false;

                // A task cancelled while still queued skips the start callback and the write, and
                // finishes with didFinish false and data false.
                if (!isCancelled()) {
                    fireMainThreadNotificationOnStart(startListener);
                    OutputStream out = null;
                    try {
                        File file = new File(rootPath, toFilename);
                        // FileOutputStream truncates an existing file, so a cancel mid-write
                        // leaves only the chunks written so far.
                        out = new FileOutputStream(file);
                        byte[] buffer = jsonString.getBytes("UTF-8");
                        int bufferSize = buffer.length;
                        int readBytes = 0;
                        // write in chunks of 1024 bytes, reporting progress after each chunk
                        while (!isCancelled() && readBytes < bufferSize) {
                            // Example: 2500 bytes are written as 1024, 1024 and 452, with progress
                            // 0.41, 0.82 and 1.0.
                            int diff = 1024;
                            if (readBytes + diff > bufferSize)
                                diff = bufferSize - readBytes;
                            out.write(buffer, readBytes, diff);
                            readBytes = readBytes + diff;

                            double progress = (double)readBytes / (double)bufferSize;
                            fireMainThreadNotificationOnUpdate(progress, progressListener);
                        }
                        // Set after the loop even when a cancel ended it early; the listener tells
                        // the two apart through didFinish.
                        fileSaved = true;
                    }
                    catch (IOException x) {
                        x.printStackTrace();
                    }
                    finally {
                        close(out);
                    }
                }

                // didFinish reflects the flag at this moment, so a cancel arriving after the last
                // chunk still reports false.
                fireMainThreadNotificationOnFinish(!isCancelled(), fileSaved, listener);
            }
        };
        executorQueue.execute(operation);
        return operation;
    }


    //------------------------
    // SYNCHRON LOAD SUPPORT
    //------------------------

    public String load(String fromFilename) {
        String result = null;
        try {
            // Reads the whole file at once; returns null, not an empty string, when the file is
            // missing or unreadable.
            result = Files.toString(new File(rootPath, fromFilename), Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    //------------------------
    // ASYNCHRON LOAD SUPPORT
    //------------------------

    public FileOperation load(final String fromFilename, final CompletionListener<String> listener) {
        return load(fromFilename, listener, null, null);
    }

    public FileOperation load(final String fromFilename, final CompletionListener<String> listener, final ProgressListener progressListener) {
        return load(fromFilename, listener, progressListener, null);
    }

    /**
     * Queues a cancellable read of rootPath/fromFilename, decoded as UTF-8, and returns the task
     * for cancellation.
     */
    public FileOperation load(final String fromFilename, final CompletionListener<String> listener, final ProgressListener progressListener, final StartListener startListener) {
        FileOperation operation = new FileOperation() {
            @Override
            public void run() {
                String content = null;

                if (!isCancelled()) {
                    fireMainThreadNotificationOnStart(startListener);
                    FileInputStream in = null;
                    try {
                        File file = new File(rootPath, fromFilename);
                        in = new FileInputStream(file);
                        // The length only sizes the buffer and the progress denominator; a 0-byte
                        // file reads -1 at once, so no progress is reported and the content is an
                        // empty string.
                        int fileSize = (int)file.length();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream(fileSize);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int bufferSize = 0;
                        long completed = 0;
                        // Stops at end of stream or on cancel; a cancelled read still decodes and
                        // delivers the bytes read so far. For a 2500-byte file read in full
                        // 1024-byte reads, progress goes 0.41, 0.82, 1.0.
                        while (!isCancelled() && (bufferSize = in.read(buffer)) > 0) {
                            baos.write(buffer, 0, bufferSize);
                            completed = completed + bufferSize;
                            double progress = (double)completed / (double)fileSize;
                            fireMainThreadNotificationOnUpdate(progress, progressListener);
                        }
                        content = new String(baos.toByteArray(), "UTF-8");
                    }
                    catch (IOException x) {
                        x.printStackTrace();
                    }
                    finally {
                        close(in);
                    }
                }

                // content stays null if opening or reading threw.
                fireMainThreadNotificationOnFinish(!isCancelled(), content, listener);
            }
        };
        executorQueue.execute(operation);
        return operation;
    }

    //------------------------
    // ASYNCHRON TOOLS
    //------------------------

    public String getPath() {
        return rootPath;
    }

    /**
     * The executor passed in decides whether later tasks still run one at a time.
     */
    public void setExecutorQueue(ThreadPoolExecutor executorQueue) {
        this.executorQueue = executorQueue;
    }

    /**
     * cancel only sets the flag; the running task stops at its next isCancelled check.
     */
    public static abstract class FileOperation implements Runnable {
        private boolean cancelled = false;
        public void cancel() {
            // Locking on the operation makes a cancel from the caller's thread visible to the
            // worker thread.
            synchronized (this) {
                this.cancelled = true;
            }
        }
        public boolean isCancelled() {
            synchronized (this) {
                return cancelled;
            }
        }
    }

    /**
     * The null check runs inside the posted runnable, so a missing listener still posts an empty
     * runnable.
     */
    private void fireMainThreadNotificationOnStart(final StartListener listener) {
        ThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onStart();
            }
        });
    }

    private void fireMainThreadNotificationOnUpdate(final double progress, final ProgressListener listener) {
        ThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onUpdate(progress);
            }
        });
    }

    /**
     * Separate typed overloads serve load with String data and save with Boolean data.
     */
    private void fireMainThreadNotificationOnFinish(final boolean didFinish, final String data, final CompletionListener<String> listener) {
        ThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFinish(didFinish, data);
            }
        });
    }

    private void fireMainThreadNotificationOnFinish(final boolean didFinish, final Boolean data, final CompletionListener<Boolean> listener) {
        ThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFinish(didFinish, data);
            }
        });
    }

    /**
     * Close errors are printed and swallowed so they never replace the task's own result.
     */
    private void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
