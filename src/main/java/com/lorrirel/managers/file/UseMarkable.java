/*
 * Lets cached items record and report their most recent use.
 */
package com.lorrirel.managers.file;

import org.joda.time.DateTime;

public interface UseMarkable {
    public void markUse();
    public DateTime getLastUse();
}
