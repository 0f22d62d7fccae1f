package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import java.io.Closeable;

/**
 * A scope is closeable, but the {@link Closeable#close()} method does not throw any exception.
 */
@InternalApi
public interface Scope extends Closeable{
    /**
     * Dropping IOException from close() lets try-with-resources use a Scope without a catch.
     */
    @Override
    void close(); // NOSONAR
}
