package com.inet.report.cache;

import com.inet.report.ReportException;

/**
 * Exception to indicate that we couldn't get a answer from the Cache
 * after a given amount of time
 */
public class TimeoutException extends ReportException {

    /**
     * create a new exception
     *
     */
    public TimeoutException() {
        super("Timeout", 2003);
    }

}
