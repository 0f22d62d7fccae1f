package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.IOException;

/**
 * A version of {@link java.util.function.Supplier} where get is allowed to throw an {@link IOException}.
 *
 * @param <T> type of result
 */
@FunctionalInterface
@InternalApi
public interface SupplierWithIOException<T> {

  /**
   * Gets a result.
   *
   * @return a result
   * @throws IOException if stream cannot be read or written
   */
  T get() throws IOException;

}
