/*
 * Start and cancel contract shared by background requests, queues and queued actions.
 */
package com.lorrirel.utils.io.request;

public interface Operation {
    Operation start();
    void cancel();
}
