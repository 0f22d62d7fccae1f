package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * A Engine error container that holds the error details.
 * 
 */
@PublicApi
public class EngineError implements Serializable {

    private final String message;

    private final Throwable cause;

    /**
     * Identifies the report the error belongs to, with 0 meaning the main report.
     */
    private final int subreportIndex;

    /**
     * Create new error
     * 
     * @param cause the Throwable which was caught
     * @param subreportIndex index of subreport to identify which report the exception belongs to. 0 is always the main
     *            report
     * @param message the caught message
     */
    EngineError( Throwable cause, int subreportIndex, String message ) {
        // Every argument is stored without checks, so the cause and message can be null.
        this.cause = cause;
        this.subreportIndex = subreportIndex;
        this.message = message;
    }

    /**
     * The error message to display to a user.
     * 
     * @return the error message
     */
    public String getMessage() {
        return message;
    }

    /**
     * A Throwable that caused that exception.
     * 
     * @return Throwable
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * The index of subreport to identify which report the exception belongs to. 0 is always the main report
     * 
     * @return the index
     */
    public int getSubreportIndex() {
        return subreportIndex;
    }

}
