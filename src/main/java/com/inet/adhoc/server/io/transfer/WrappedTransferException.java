/*
 * Checked exception that wraps another throwable and reports that throwable's message and cause as
 * its own.
 */
package com.inet.adhoc.server.io.transfer;

public class WrappedTransferException extends Exception {

    private static final long serialVersionUID = -2679258974578659129L;

    /**
     * Held here and returned by getCause; the superclass is not given it.
     */
    private final Throwable cause;

    public WrappedTransferException( Throwable cause ) {
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    @Override
    public String getMessage() {
        return cause.getMessage();
    }
}
