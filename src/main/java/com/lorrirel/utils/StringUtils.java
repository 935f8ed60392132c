/*
 * Joins a set's strings with a delimiter, and left-pads a string with '0' characters up to a given
 * length.
 */
package com.lorrirel.utils;

import java.util.Set;

public class StringUtils
{
    public static String implode(String delimiter, Set<String> set)
    {
        StringBuilder stringBuilder = new StringBuilder();
        String delim = "";
        // delim starts empty, so the delimiter goes before every element except the first:
        // {"a","b"} with "," gives "a,b".
        for (String input : set) {
            stringBuilder.append(delim).append(input);
            delim = delimiter;
        }

        return stringBuilder.toString();
    }

    public static String padLeft(String string, int expectedLength)
    {
        if (string == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        // "7" padded to 3 gives "007"; a string already at or over the length comes back
        // unchanged.
        for (int i = expectedLength - string.length(); i > 0; i --) {
            stringBuilder.append('0');
        }

        stringBuilder.append(string);
        return stringBuilder.toString();
    }


}
