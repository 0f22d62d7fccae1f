package com.inet.report.adhoc.server.api.common;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thrown if a definition of an ad hoc extension (data view, renderer) is not valid. The key names the property that is
 * wrong, so that the client can mark it; the message is already localized.
 */
public class ValidationException extends RuntimeException
{
    @Nonnull
    private final String key;

    /**
     * Creates the exception.
     * @param key the key of the invalid property
     * @param message the localized message
     */
    public ValidationException( @Nonnull String key, @Nullable String message )
    {
        super( message );
        this.key = key;
    }

    /**
     * Creates the exception with a cause.
     * @param key the key of the invalid property
     * @param message the localized message
     * @param cause the cause
     */
    public ValidationException( @Nonnull String key, @Nullable String message, @Nullable Throwable cause )
    {
        super( message, cause );
        this.key = key;
    }

    /**
     * @return the key of the invalid property
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }
}
