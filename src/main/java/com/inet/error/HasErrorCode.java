package com.inet.error;

/**
 * An exception that carries the number of an error code, for example of {@link BaseErrorCode}.
 */
public interface HasErrorCode
{
    /**
     * @return the number of the error code
     */
    int getErrorCode();
}
