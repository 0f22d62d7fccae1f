package com.inet.report.util;

/**
 * A supplier whose creation of the value may fail with an exception, e.g. a report cache key that needs the report.
 *
 * @param <T> the type of the value
 */
@FunctionalInterface
public interface SupplierWithException<T> {

    /**
     * Returns the value.
     *
     * @return the value
     * @throws Exception if the value can not be created
     */
    T get() throws Exception;
}
