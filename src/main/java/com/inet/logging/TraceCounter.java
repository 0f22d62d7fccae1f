package com.inet.logging;

/**
 * TraceCounter decides whether the logging limit of traces is exceeded.
 */
public class TraceCounter {

    /**
     * Check if the limit of logging is exceeded for this exception.
     * @param evt the event
     * @return true, if exceeded
     */
    public boolean traceLimitExceeded(LoggingEvent evt) {
        // Always false, so no trace is ever suppressed by this counter.
        return false;
    }
}
