/*
 * Decides when a polling request may be sent, allowing only one request in flight and spacing
 * requests by an interval in seconds. Callers check shouldSendRequest, call didSendRequest when
 * they send, and end each request with exactly one of didEndRequestWithNewInterval,
 * didFailRequestWithTimeout or didFailRequestWithError. Until one of those is called,
 * requestRunning blocks every later request. The interval is measured from the moment the last
 * request was sent. After an error, the interval is multiplied by a gain and clamped to a
 * configured range.
 */
package de.ixvara.tinnitracks.utils;

import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class RequestPollingLimiter {
    private static final String TAG = "RequestPollingLimiter";

    private boolean requestRunning = false;
    /**
     * Starts negative, so once the first request has ended, the next check passes immediately.
     */
    private double interval = -1.0;
    private DateTime lastAt = null;

    private double intervalOnErrorGain = 1.0;
    private double intervalOnErrorMin = 0.0;
    private double intervalOnErrorMax = 0.0;
    private double intervalOnTimeout = 0.0;

    public RequestPollingLimiter(){
    }

    public void setIntervalOnErrorGain(double intervalOnErrorGain) {
        this.intervalOnErrorGain = intervalOnErrorGain;
    }

    public void setIntervalOnErrorMax(double intervalOnErrorMax) {
        this.intervalOnErrorMax = intervalOnErrorMax;
    }

    public void setIntervalOnErrorMin(double intervalOnErrorMin) {
        this.intervalOnErrorMin = intervalOnErrorMin;
    }

    public void setIntervalOnTimeout(double intervalOnTimeout) {
        this.intervalOnTimeout = intervalOnTimeout;
    }

    public void setInterval(double interval) {
        if (this.interval != interval) {
            Log.d(TAG, "changing interval from " + this.interval + " to %f" + interval);
            this.interval = interval;
        }
    }

    public boolean shouldSendRequest() {
        if (requestRunning) {
            return false;
        }

        if (lastAt == null) {
            return true;
        }

        // Whole elapsed seconds must strictly exceed the interval. With an interval of 0, this
        // takes at least one full second.
        return (Seconds.secondsBetween(lastAt, DateTime.now()).getSeconds() > interval);
    }

    public void didSendRequest() {
        Log.d(TAG, "did send request");
        lastAt = DateTime.now();
        requestRunning = true;
    }

    public void didEndRequestWithNewInterval(double interval) {
        Log.d(TAG, "did end request with new interval: " + interval);
        this.interval = interval;
        requestRunning = false;
    }

    public void didFailRequestWithTimeout() {
        didEndRequestWithNewInterval(intervalOnTimeout);
    }

    /**
     * Example: an interval of 10 with gain 2, min 5 and max 60 gives 20, then 40, then 60. With
     * the default min and max of 0, every error sets the interval to 0. If max is below min, min
     * wins.
     */
    public void didFailRequestWithError() {
        double newInterval = interval * intervalOnErrorGain;
        newInterval = Math.max(intervalOnErrorMin, Math.min(intervalOnErrorMax, newInterval));
        didEndRequestWithNewInterval(newInterval);
    }
}
