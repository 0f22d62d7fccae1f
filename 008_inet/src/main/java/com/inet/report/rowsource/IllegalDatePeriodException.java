package com.inet.report.rowsource;

/**
 * Exception indicating the supplied Date Period value is not valid.
 */
public class IllegalDatePeriodException extends IllegalStateException {
    /**
     * The message goes to IllegalStateException unchanged, so this exception is unchecked.
     */
    public IllegalDatePeriodException( String s ) {
        super( s );
    }
}
