/*
 * Computes the MD5 hex digest of one file on whichever thread runs it, and reports start and
 * finish to an optional listener through ThreadUtils.runOnUIThread. A volatile cancelled flag is
 * set either by cancel from any thread or by a read failure. It is checked before the start
 * callback, before hashing and before the finish callback, so cancelling while the hash runs lets
 * the hash finish and only suppresses onFinish.
 */
package de.ixvara.tinnitracks.managers.music.operations;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.lorrirel.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;

public class HashOperation implements Runnable {

    public interface HashCommandListener {
        void onStart();
        void onUpdate(double progress);
        void onFinish(String md5);
    }

    private final File file;
    private final HashCommandListener listener;
    private volatile boolean cancelled;
    private double progress;
    private String md5;

    public HashOperation(File file, HashCommandListener listener) {
        this.listener = listener;
        this.file = file;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * These callback wrappers read the listener and the md5 field when they run, not when they are
     * posted, so md5 must be assigned before finishAction is handed over.
     */
    private final Runnable startAction = new Runnable() {
        @Override
        public void run() {
            if(listener != null) {
                listener.onStart();
            }
        }
    };

    private Runnable updateAction = new Runnable() {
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
                listener.onFinish(md5);
            }
        }
    };

    @Override
    public void run() {
        // start action
        if(!cancelled) {
            ThreadUtils.runOnUIThread(startAction);
        }

        // hash the file
        if(!cancelled) {
            // compute hash
            try {
                progress = -1;
                md5 = Files.hash(file, Hashing.md5()).toString();
                progress = 1;
            } catch (IOException e) {
                // A failed read is treated like a cancel, so the listener has already had onStart
                // but never gets onFinish.
                cancelled = true;
                e.printStackTrace();
            }

            if(!cancelled) {
                ThreadUtils.runOnUIThread(finishAction);
            }
        }
    }
}
