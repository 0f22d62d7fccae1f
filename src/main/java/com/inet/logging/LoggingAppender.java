package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Interface to add a Logging Appender to each logger.
 *
 */
@InternalApi
public interface LoggingAppender {

    /**
     * Append the log that should be written on the this Appender, the method should be non blocking.
     *
     * @param event the log event to write, not null.
     */
    void append( @Nonnull LoggingEvent event );
}
