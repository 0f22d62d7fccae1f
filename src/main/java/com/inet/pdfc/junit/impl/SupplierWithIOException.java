package com.inet.pdfc.junit.impl;

import com.inet.annotations.InternalApi;

import java.io.IOException;

/**
 * General supplier for objects or exceptions.
 * 
 * @param <T> type of return value
 */
@InternalApi
@FunctionalInterface
public interface SupplierWithIOException<T>
{
    /**
     * Call called by client to get the value.
     * 
     * @return value
     * @throws IOException if some problems happens while the value is created
     */
    T get() throws IOException;
}
