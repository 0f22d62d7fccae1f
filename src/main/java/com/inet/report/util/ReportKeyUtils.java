package com.inet.report.util;

import com.inet.report.ReportKeyFactory;

/**
 * Helpers for the properties that make up the key of a report in the cache.
 */
public class ReportKeyUtils {

    private ReportKeyUtils() {
    }

    /**
     * Whether a request property is left out of the report key, like the session or the client address.
     *
     * @param key the name of the property
     * @return true if the property does not belong to the report key
     */
    public static boolean isNotInKeys( String key ) {
        return ReportKeyFactory.isNotInKeys( key );
    }
}
