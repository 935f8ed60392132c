/*
 * Summarises one quarter of statistics by adding up the day counts and the minutes of its weeks
 * and indexing each week by its week number. It also works out how many weeks the quarter spans,
 * including quarters that wrap past week 52 or 53 into week 1. weekNumberAtIndex and weekAtIndex
 * use the same wrap rules to turn a position in the quarter into a week number and its data.
 * Quarters are chained through mPrev to the quarter built before them.
 */
package de.ixvara.tinnitracks.models.statistic;

import android.util.Log;
import android.util.SparseArray;

import com.lorrirel.utils.DebugUtils;

import de.ixvara.tinnitracks.models.remote.APIStatsQuarter;
import de.ixvara.tinnitracks.models.remote.APIStatsWeek;

public class StatisticsQuarter {
    private static final String TAG = "StatisticsQuarter";
    private final APIStatsQuarter mStats;
    private final StatisticsQuarter mPrev;

    /**
     * Keyed by week number, not by position within the quarter.
     */
    private final SparseArray<APIStatsWeek> mWeekLookup;
    private final int mNumberOfWeeks;
    private final int mDaysTotal;
    private final int mDaysTherapy;
    private final double mDurationMinutes;
    private final double mDailyDurationMinutesAvg;



    public StatisticsQuarter(APIStatsQuarter stats, StatisticsQuarter prevStatsQuarter) {

        mStats = stats;
        mPrev = prevStatsQuarter;

        SparseArray<APIStatsWeek> weekLookup = new SparseArray<>();

        int daysTotal = 0;
        int daysTherapy = 0;
        double durationMinutes = 0;
        for (APIStatsWeek week : stats.getWeeks()) {
            daysTotal += week.getDaysTotal();
            daysTherapy += week.getDaysTherapy();
            durationMinutes += week.getDurationMinutes();

            weekLookup.put(week.getWeekNumber(), week);
        }

        // Only logged; the total is kept as is.
        if (daysTotal > 92) {
          Log.d(TAG, "daysTotal > 92! .... " + daysTotal);
        }
        mDaysTotal = daysTotal;
        mDaysTherapy = daysTherapy;
        mDurationMinutes = durationMinutes;

        double durationMinutesAvg = 0;
        // A quarter with no days keeps an average of 0 instead of dividing by zero.
        if (mDaysTotal != 0) {
          durationMinutesAvg = mDurationMinutes / mDaysTotal;
        }
        mDailyDurationMinutesAvg = durationMinutesAvg;


        mWeekLookup = weekLookup;
        // Reads only mStats, which is assigned above.
        mNumberOfWeeks = calculateNumberOfWeeks();
    }

    /**
     * Without a wrap, e.g. weeks 14 to 26, the result is 26-14+1 = 13. If the first week is 52 or
     * 53 it counts from 0, so 52 to 13 gives 14. If the last week is 1 it counts up to 53, so 40
     * to 1 gives 53-40+1 = 14. Any other wrap asserts and returns 14.
     */
    private int calculateNumberOfWeeks() {

        int lastWeek = mStats.getLastWeekNumber();
        int firstWeek = mStats.getFirstWeekNumber();

        if (firstWeek > lastWeek) {
            // spanning over 52-53
            if ((firstWeek == 53) || (firstWeek == 52)) {
                firstWeek = 0;
            } else if (lastWeek == 1) {
                lastWeek = 53;
            } else {
              DebugUtils.assertTrue(false, "not handled this case.... can this even happen?!");
              return 14;
            }
        }

        int numberOfWeeks = lastWeek - firstWeek + 1;

        DebugUtils.assertTrue(numberOfWeeks > 0 && numberOfWeeks < 20,
                "invalid number of weeks for quarter");
        return numberOfWeeks;
    }

    /**
     * SparseArray.get returns null when no week with that number was in the data.
     */
    public APIStatsWeek weekAtIndex(int index) {
        return mWeekLookup.get(weekNumberAtIndex(index));
    }

    /**
     * Without a wrap this is firstWeek + index. With a wrap, index 0 gives the first week and the
     * last index gives the last week. For a first week of 52 or 53, the indexes in between map to
     * weeks 1, 2, …, e.g. 52 to 13 gives index 5 → week 5. For other wraps they stay firstWeek +
     * index.
     */
    public int weekNumberAtIndex(int index) {

      int lastWeek = mStats.getLastWeekNumber();
      int firstWeek = mStats.getFirstWeekNumber();


      if (firstWeek > lastWeek) {
        // spanning over 52-53
        if (index == 0)
          return firstWeek;
        else if (index == mNumberOfWeeks - 1)
          return lastWeek;
        else if ((firstWeek == 53) || (firstWeek == 52)) {
          firstWeek = 0;
        }
      }
      return firstWeek + index;
    }


    public APIStatsQuarter getStats() {
        return mStats;
    }

    public StatisticsQuarter getPrev() {
        return mPrev;
    }

    public int getDaysTotal() {
        return mDaysTotal;
    }

    public int getDaysTherapy() {
        return mDaysTherapy;
    }

    public double getDurationMinutes() {
        return mDurationMinutes;
    }

    public double getDailyDurationMinutesAvg() {
      return mDailyDurationMinutesAvg;
    }

    public int getNumberOfWeeks() {
        return mNumberOfWeeks;
    }

    public SparseArray<APIStatsWeek> getWeekLookup() {
        return mWeekLookup;
    }
}
