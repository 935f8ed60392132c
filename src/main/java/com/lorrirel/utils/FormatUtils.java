package com.lorrirel.utils;

public class FormatUtils {
    /**
     * Formats a length in milliseconds (-> MS) as "{-}M:SS", where "{-}" stands for an optional
     * minus sign character.
     *
     * @param length the length in milliseconds
     * @param force  If "true", then the minus sign is always present, otherwise only for negative lengths
     * @return the formatted String
     */
    public static String formatMillisMS(long length, boolean force) {
        // length in [s], truncated
        int rLengthS = Math.round(length / 1000L);

        // The sign comes only from the format, since both parts use Math.abs. Examples: 125400
        // gives "2:05", -5000 gives "-0:05", and 125400 with force gives "-2:05".
        String formatString = (force || length < 0) ? "-%d:%02d" : "%d:%02d";
        return String.format(formatString, Math.abs(rLengthS / 60), Math.abs(rLengthS % 60));
    }

    /**
     * Small Wrapper for `formatMillisMS(length, false)`.
     * @param length the length in milliseconds
     * @return the formatted String
     */
    public static String formatMillisMS(long length) {
        return formatMillisMS(length, false);
    }
}
