/*
 * Measures how long ago an activity last happened, by two clocks. One is wall time since the
 * recorded timestamp; the other is usage time that a periodic timer adds in fixed steps while
 * accumulation is switched on. Both are saved as JSON in SessionStorage under a key built from the
 * name, loaded in the constructor and rewritten after each change. The reported interval is the
 * larger of the two.
 */
package de.ixvara.tinnitracks.utils;

import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.timer.ScheduledAction;

import de.ixvara.tinnitracks.managers.SessionStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class LastActivityAnalyzer {
    /**
     * Each timer tick adds exactly this many milliseconds, whatever time actually passed.
     */
    private static final long USAGE_TIMER_INTERVAL = 10000;

    private final SessionStorage mStorage;
    private final String mStorageKey;
    private final String mName;

    /**
     * Null means no activity was ever measured; it is persisted as had_activity=false because a
     * plain 0 timestamp could not be told apart.
     */
    private Long mLastActivityAt;

    private long mUsageSinceActivity;
    private boolean mAccumulateUsageTime = false;

    private final ScheduledAction mUsageTimer = new ScheduledAction(new Runnable() {
        @Override
        public void run() {
            accumulateUsageTime();
        }
    });

    public LastActivityAnalyzer(String name, SessionStorage storage){
        mName = name;
        mStorage = storage;
        mStorageKey = "LastActivity." + name;

        loadData();
    }

    public String getName() {
        return mName;
    }

    private void loadData(){
        JSONObject data = mStorage.readJSONObject(mStorageKey);

        boolean hadLastActivityAt = (data != null && data.optBoolean("had_activity"));
        long lastActivityAt = (data != null ? data.optLong("activity") : 0);
        // Without the had_activity flag the stored timestamp is ignored, so a saved 0 reads as no
        // activity.
        mLastActivityAt = (hadLastActivityAt ? lastActivityAt : null);

        mUsageSinceActivity = (data != null ? data.optLong("usage_since") : 0);
        mUsageSinceActivity = Math.max(0, mUsageSinceActivity);
    }

    private void storeData(){
        try {
            JSONObject data = new JSONObject();
            data.put("usage_since", mUsageSinceActivity);
            data.put("had_activity", mLastActivityAt != null);
            data.put("activity", (mLastActivityAt != null ? mLastActivityAt : 0));

            mStorage.storeJSONObject(mStorageKey, data);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugUtils.assertTrue(false, "this should not happen!");
        }
    }

    private long getTimeMillisSinceLastActivityByDate(){
        if (mLastActivityAt != null){
            long currentMillis = System.currentTimeMillis();
            long millisSinceLastActivity = currentMillis - mLastActivityAt;
            return millisSinceLastActivity;
        }
        return 0;
    }

    private long getTimeMillisSinceLastActivityByUsage(){
        return mUsageSinceActivity;
    }

    public long getTimeMillisSinceLastActivity(){
        // Example: an activity 60 000 ms ago by the clock plus 9 ticks of usage (90 000 ms) gives
        // 90 000. With no recorded activity the date part is 0.
        return Math.max(getTimeMillisSinceLastActivityByDate(), getTimeMillisSinceLastActivityByUsage());
    }

    public void clear(){
        mLastActivityAt = null;
        mUsageSinceActivity = 0;
        storeData();
    }

    public void measureActivity(){
        mLastActivityAt = System.currentTimeMillis();
        mUsageSinceActivity = 0;
        storeData();
    }

    public boolean timeMillisSinceLastActivityExceeds(long millis){
        // Strictly greater, so an interval exactly equal to millis does not count as exceeded.
        return getTimeMillisSinceLastActivity() > millis;
    }

    public void setAccumulateUsageTime(boolean accumulateUsageTime) {
        // Acts only on a change, so repeated calls with the same value neither restart the timer
        // nor schedule it twice.
        if (mAccumulateUsageTime != accumulateUsageTime) {
            mAccumulateUsageTime = accumulateUsageTime;

            if (accumulateUsageTime) {
                mUsageTimer.runPeriodically(USAGE_TIMER_INTERVAL);
            } else {
                mUsageTimer.cancel();
            }
        }
    }

    public boolean isAccumulateUsageTime(){
        return mAccumulateUsageTime;
    }

    private void accumulateUsageTime() {
        // Usage is counted only after a first measureActivity, and every tick persists the new
        // total.
        if (mLastActivityAt != null) {
            mUsageSinceActivity += USAGE_TIMER_INTERVAL;
            storeData();
        }
    }
}
