/*
 * A function from T to V whose body may throw IOException.
 */
package com.inet.pdfc.comparisonapi.utils;

import java.io.IOException;

@FunctionalInterface
public interface IoFunction < T, V > {
  /**
   * Unlike Consumer.accept, this returns a result computed from t.
   */
  public V accept( T t ) throws IOException;
}
