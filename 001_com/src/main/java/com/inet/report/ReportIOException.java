package com.inet.report;

import java.io.IOException;

/**
 * Use a ReportIOException to inform a remote caller of I/O problems while processing the requested action.
 */
public class ReportIOException extends ReportException {

    /** The version identifier for this Serializable class. Increment only if the <i>serialized</i> form of the class
     * changes. */
    private static final long serialVersionUID = 8596466660722582679L;

    /**
     * Create a {@link ReportIOException}.
     * 
     * @param ioException the {@link IOException} that occured
     */
    public ReportIOException( IOException ioException ) {
        // A ReportIOException built from an IOException always has message id 0, so toString shows
        // it as an error.
        super( ioException.getMessage(), 0 );
        setCause( ioException );
    }

    /**
     * Create a {@link ReportIOException}.
     * 
     * @param msg message for details
     * @param errorCode code to track the origin of the error
     * @param cause the caught exception
     */
    public ReportIOException( String msg, int errorCode, Throwable cause ) {
        super( msg, errorCode );
        // The cause can be set only once, so it must not already have been given through the
        // superclass.
        setCause( cause );
    }

}
