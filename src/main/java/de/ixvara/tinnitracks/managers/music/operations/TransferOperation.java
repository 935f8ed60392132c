/*
 * Copies one device song into a target file on a caller-supplied Executor and reports start,
 * whole-percent progress and a finish flag to an optional listener via ThreadUtils.runOnUIThread.
 * start queues the single reusable TransferCommand unless a run is in progress. cancel only takes
 * effect while the transfering flag is up, and the copy loop checks the flag before each 1024-byte
 * read. Both flags are volatile because start and cancel run on the caller's thread while the
 * command runs on the executor. The finish callback fires after every run and reports success as
 * not cancelled.
 */
package de.ixvara.tinnitracks.managers.music.operations;

import android.content.Context;

import com.lorrirel.facades.DeviceMusicFacade;
import com.lorrirel.utils.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public class TransferOperation {

    public interface SongTransgerListener {
        void onStart();
        void onUpdate(double progress);
        void onFinish(boolean successfull);
    }

    private final Context context;
    private final Executor queue;
    private final File targetFile;
    private final SongTransgerListener listener;
    private final DeviceMusicFacade.DeviceSong deviceSong;
    private final TransferCommand command = new TransferCommand();
    private volatile boolean transfering = false;
    private volatile boolean cancelled = false;

    public TransferOperation(Context context, DeviceMusicFacade.DeviceSong deviceSong, File targetFile, Executor queue, SongTransgerListener listener) {
        this.context = context;
        this.deviceSong = deviceSong;
        this.targetFile = targetFile;
        this.queue = queue;
        this.listener = listener;
    }

    public void start() {
        if(!transfering) {
            // Resets the flag so an operation that was cancelled earlier can be run again.
            cancelled = false;
            queue.execute(command);
        }
    }

    public void cancel() {
        // This has an effect only while the command is running; an operation still waiting in the
        // queue is not marked cancelled.
        if(transfering && !cancelled) {
            cancelled = true;
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public File getTargetFile() {
        return targetFile;
    }

    /*
     * copy command
     */

    private class TransferCommand implements Runnable {

        private static final int PROGRESS_NOTIFICATION_STEP = 100;
        private double progress;

        private final Runnable startAction = new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onStart();
                }
            }
        };

        private final Runnable updateAction = new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onUpdate(progress);
                }
            }
        };

        private final Runnable finishAction = new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    // Success is the inverse of cancelled, so both a user cancel and an
                    // IOException are reported as failure.
                    listener.onFinish(!cancelled);
                }
            }
        };

        @Override
        public void run() {
            transfering = true;

            // start transfer action
            ThreadUtils.runOnUIThread(startAction);

            // transfer the file
            InputStream is = null;
            OutputStream os = null;
            try {
                is = deviceSong.createInputStream(context);
                // transfering is already true here, so cancel sets the flag and the loop's
                // cancelled check short-circuits before is.read is reached; the target file is
                // still opened.
                if(is == null) {
                    cancel();
                }
                os = new FileOutputStream(targetFile);

                final long filesize = deviceSong.getFilesize();
                byte[] buffer = new byte[1024];
                int length;
                long size = 0;
                int progressCurrentPercent = -1;

                while(!cancelled && (length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                    size += length;
                    // Bytes so far divided by the size the song reports, e.g. 5,120 of 1,024,000
                    // bytes gives 0.005.
                    progress = ((double)size) / ((double) filesize);

                    // send update notifications

                    int progressNewPercent = (int) Math.round(progress * 100);
                    // Rounding to whole percent throttles UI posts to about one per percent. With
                    // a 1,024,000-byte song each 1,024-byte chunk adds 0.1 %, so roughly ten
                    // chunks pass between posts. The counter starts at -1 so the first chunk
                    // always posts.
                    if (progressNewPercent != progressCurrentPercent) {
                        ThreadUtils.runOnUIThread(updateAction);
                        progressCurrentPercent = progressNewPercent;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                cancelled = true;
            } finally {
                // The finally block closes both streams on success, cancel and error; the helpers
                // skip a stream that was never opened.
                close(is);
                close(os);
            }

            transfering = false;

            // send finish action
            ThreadUtils.runOnUIThread(finishAction);
        }

        private void close(OutputStream os) {
            try {
                if (os != null) os.close();
            } catch (IOException e) { e.printStackTrace(); }
        }

        private void close(InputStream is) {
            try {
                if (is != null) is.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }
}
