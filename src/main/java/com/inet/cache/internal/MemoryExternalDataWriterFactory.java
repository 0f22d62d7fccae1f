package com.inet.cache.internal;

import javax.annotation.Nullable;

/**
 * A {@link ExternalDataWriterFactory} that does not write any data.
 *
 * @param <K> The type of key in this factory.
 * @param <V> The type of value in this factory.
 */
public class MemoryExternalDataWriterFactory<K, V> extends ExternalDataWriterFactory<K, V> {

  @Override
  @Nullable
  ExternalData<K, V> createData(K key, V value) throws Exception {
    // No entry is ever externalized here, so callers must handle null.
    return null;
  }

  @Override
  void shutdown() {

  }
}
