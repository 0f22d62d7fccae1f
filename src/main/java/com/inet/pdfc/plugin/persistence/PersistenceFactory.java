package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gives the stored comparisons. A plugin that stores comparisons, e.g. the comparison server, registers one
 * instance as extension.
 */
@InternalApi
public interface PersistenceFactory
{
  /**
   * Returns a stored comparison.
   *
   * @param id the id of the comparison
   * @return the comparison or null if there is none with this id
   * @throws IOException if the comparison can not be read
   * @throws com.inet.permissions.AccessDeniedException if the current user may not access the comparison
   */
  @Nullable
  ComparePersistence getPersistence( @Nonnull GUID id ) throws IOException;
}
