/*
 * Holds a java.util.TimeZone together with the matching Joda DateTimeZone, so formatting, parsing
 * and current-time values all use one zone. A shared instance for Europe/Berlin is available from
 * german().
 */
package de.ixvara.tinnitracks.utils;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeZoneHelper {
    private final TimeZone mTimeZone;
    private final DateTimeZone mDateTimeZone;

    private static final TimeZoneHelper german = new TimeZoneHelper(TimeZone.getTimeZone("Europe/Berlin"));

    public TimeZoneHelper(TimeZone timeZone) {
        mTimeZone = timeZone;
        mDateTimeZone = DateTimeZone.forTimeZone(timeZone);
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    public DateTimeZone getDateTimeZone() {
        return mDateTimeZone;
    }

    public DateTimeFormatter getDateTimeFormatter(String formatPattern) {
        // Strings without an offset are read in this zone, and parsed results are returned in it.
        // An invalid pattern throws IllegalArgumentException.
        return DateTimeFormat.forPattern(formatPattern).withZone(mDateTimeZone);
    }

    public DateTime parseDateTime(String formatPattern, String string) {
        // A string that does not match the pattern throws IllegalArgumentException.
        return getDateTimeFormatter(formatPattern).parseDateTime(string);
    }

    public DateTime now() {
        return DateTime.now(mDateTimeZone);
    }

    public static TimeZoneHelper german() {
        return german;
    }
}
