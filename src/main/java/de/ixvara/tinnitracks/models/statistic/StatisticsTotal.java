/*
 * Builds a StatisticsQuarter for each quarter in the full statistics, linking each one to the
 * quarter before it. It adds up their day counts and minutes into overall totals and a per-day
 * average. A null input gives no quarters and all-zero totals.
 */
package de.ixvara.tinnitracks.models.statistic;

import de.ixvara.tinnitracks.models.remote.APIStatsFull;
import de.ixvara.tinnitracks.models.remote.APIStatsQuarter;

import java.util.ArrayList;
import java.util.List;

public class StatisticsTotal {



    private final APIStatsFull mStats;
    private final List<StatisticsQuarter> mQuarters;

    private final int mDaysTotal;
    private final int mDaysTherapy;
    private final double mDurationMinutes;
    private final double mDailyDurationMinutesAvg;



    public StatisticsTotal(APIStatsFull statsFull) {

        mStats = statsFull;

        List<StatisticsQuarter> quarters = new ArrayList<>();
        StatisticsQuarter lastQuarter = null;

        int daysTotal = 0;
        int daysTherapy = 0;
        double durationMinutes = 0;
        if (statsFull != null) {
            for (APIStatsQuarter q : statsFull.getQuarters()) {
                // Each quarter receives the one built just before it as its previous quarter; the
                // first one receives null.
                lastQuarter = new StatisticsQuarter(q, lastQuarter);
                quarters.add(lastQuarter);
                daysTotal += lastQuarter.getDaysTotal();
                daysTherapy += lastQuarter.getDaysTherapy();
                durationMinutes += lastQuarter.getDurationMinutes();
            }
        }
        mDaysTotal = daysTotal;
        mDaysTherapy = daysTherapy;
        mDurationMinutes = durationMinutes;
        double durationMinutesAvg = 0;
        // With no days at all, the average stays 0 rather than dividing by zero.
        if (mDaysTotal != 0) {
          durationMinutesAvg = mDurationMinutes / mDaysTotal;
        }
        mDailyDurationMinutesAvg = durationMinutesAvg;

        mQuarters = quarters;
    }


    public int numberOfQuarters() {
        return mQuarters.size();
    }
    public StatisticsQuarter quarterAtIndex(int index) {
        // List.get throws IndexOutOfBoundsException for an index outside 0 to
        // numberOfQuarters()-1.
        return mQuarters.get(index);
    }


    public double getDailyDurationMinutesAvg() {
      return mDailyDurationMinutesAvg;
    }

    public int getDaysTherapy() {
        return mDaysTherapy;
    }

    public int getDaysTotal() {
      return mDaysTotal;
    }

    public double getDurationMinutes() {
      return mDurationMinutes;
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up in this object.
     */
    public List<StatisticsQuarter> getQuarters() {
        return mQuarters;
    }

    public APIStatsFull getStats() {
        return mStats;
    }
}
