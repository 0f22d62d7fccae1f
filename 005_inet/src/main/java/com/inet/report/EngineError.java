package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * An error that occurred while executing a report.
 */
@PublicApi
public class EngineError implements Serializable {

    /**
     * All fields are final and set only by the package-private constructor, so an error never
     * changes after creation. The cause is serialized along with it.
     */
    private final String message;

    private final Throwable cause;

    private final int subreportIndex;

    /**
     * Constructor.
     *
     * @param cause
     * @param subreportIndex
     * @param message
     */
    EngineError( Throwable cause, int subreportIndex, String message )
    {
        this.cause = cause;
        this.subreportIndex = subreportIndex;
        this.message = message;
    }

    /**
     * Get the error message.
     *
     * @return message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Get the source error.
     *
     * @see Exception#getCause()
     */
    public Throwable getCause()
    {
        return cause;
    }

    /**
     * Get the subreport index from which this error was thrown.
     *
     * @return index of subreport
     */
    public int getSubreportIndex()
    {
        return subreportIndex;
    }

}
