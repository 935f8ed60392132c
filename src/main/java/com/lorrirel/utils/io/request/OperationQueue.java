/*
 * Chains operations by starting each one the moment it is added with next, so order comes from
 * when callers add them. Once the queue is cancelled, the current last operation is cancelled, and
 * every later addition is cancelled instead of started. AsyncActionOperation wraps a Runnable so a
 * plain action can sit in the chain; it is posted to ThreadUtils.runOnUIThread and skipped if
 * cancelled before it runs.
 */
package com.lorrirel.utils.io.request;

import com.lorrirel.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class OperationQueue implements Operation {

    public static class AsyncActionOperation implements Operation {

        private boolean hasBeenCancelled;
        public boolean hasBeenCancelled() { return hasBeenCancelled; }
        private final Runnable action;

        public AsyncActionOperation(Runnable action) {
            this.action = action;
        }

        @Override
        public Operation start() {
            ThreadUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (!hasBeenCancelled) {
                        action.run();
                    }
                }
            });
            return this;
        }

        @Override
        public void cancel() {
            hasBeenCancelled = true;
        }
    }

    private boolean hasBeenCancelled = false;
    private final List<Operation> tasks = new ArrayList<>();

    public static OperationQueue createWithOperation(Operation first) {
        return new OperationQueue().next(first);
    }

    public static OperationQueue createWithAsyncAction(Runnable action) {
        return createWithOperation(new AsyncActionOperation(action));
    }

    public Operation lastTask() {
        return isEmpty() ? null : tasks.get(tasks.size() - 1);
    }

    /**
     * Adds, then starts or cancels at once; it does not wait for the previous task.
     */
    public OperationQueue next(Operation operation) {
        tasks.add(operation);
        if (hasBeenCancelled)
            lastTask().cancel();
        else
            lastTask().start();
        return this;
    }

    public boolean isEmpty() {
        return tasks == null || tasks.isEmpty();
    }

    public void remove(Operation task) {
        if (tasks.contains(task))
            tasks.remove(task);
    }

    @Override
    public void cancel() {
        // Only the latest task is cancelled; earlier ones still running keep going.
        if (!hasBeenCancelled) {
            hasBeenCancelled = true;
            Operation last = lastTask();
            if (last != null)
                last.cancel();
        }
    }

    public boolean hasBeenCancelled() {
        return hasBeenCancelled;
    }

    /**
     * Does nothing, since tasks are already started inside next.
     */
    @Override
    public OperationQueue start() {
        return this;
    }
}
