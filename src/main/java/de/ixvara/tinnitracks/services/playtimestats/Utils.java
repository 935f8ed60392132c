/*
 * Shared log tag, a failing assertion, and list helpers for copying a bounded head and comparing
 * list ends.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import android.util.Log;

import com.lorrirel.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static final String LOG_TAG = "PlaytimeStats";

    /**
     * upTo <= 0 copies the whole list. Example: for 5 elements, upTo 3 copies the first 3 and upTo
     * 10 copies all 5.
     */
    public static <E> List<E> copyUpTo(List<? extends E> objects, int upTo) {
        if (upTo <= 0 || upTo == objects.size()) {
            return new ArrayList<E>(objects);
        }
        int count = Math.min(objects.size(), upTo);
        return new ArrayList<E>(objects.subList(0, count));
    }

    /**
     * Compares with equals on elements of a, so a's elements in the compared range must be
     * non-null. Example: [1,2,3] and [1,2,9] give 2.
     */
    public static int lengthOfSharedPrefix(List<?> a, List<?> b) {
        int sameLength = Math.min(a.size(), b.size());
        int length = 0;
        for (int k = 0; k < sameLength; ++k) {
            Object o1 = a.get(k);
            Object o2 = b.get(k);
            if (!o1.equals(o2)) {
                break;
            }
            length += 1;
        }
        return length;
    }

    public static interface IsEqualFunc<A, B> {
        public boolean isEqual(A a, B b);
    }

    /**
     * Walks both lists backwards from their ends with the given predicate. Example: [1,2,3] and
     * [9,2,3] give 2.
     */
    public static <A, B> int lengthOfSharedSuffix(List<? extends A> a, List<? extends B> b, IsEqualFunc<A, B> isEqual) {
        int lengthA = a.size();
        int lengthB = b.size();
        int sameLength = Math.min(lengthA, lengthB);
        int length = 0;
        for (int k = 0; k < sameLength; ++k) {
            A o1 = a.get(lengthA - 1 - k);
            B o2 = b.get(lengthB - 1 - k);
            if (!isEqual.isEqual(o1, o2)) {
                break;
            }
            length += 1;
        }
        return length;
    }

    /**
     * Leading objects are removed from a only, and the shared length is returned.
     */
    public static int removeSharedPrefix(List <?> a, List<?> b) {
        int length = lengthOfSharedPrefix(a, b);
        CollectionUtils.removeLeadingObjects(a, length);
        return length;
    }

    /**
     * Logs and throws IllegalStateException on false, so it returns only true.
     */
    public static boolean assertThat(boolean statement, String errorMessage) {
        if (!statement) {
            Log.e(LOG_TAG, errorMessage);
            throw new IllegalStateException(errorMessage);
        }
        return statement;
    }

}
