package com.inet.report.config.structure.model;

import javax.annotation.Nonnull;

/**
 * interface for localizable {@link Enum}s and classes
 * 
 */
public interface Localizable {

  /**
   * @param provider a message provider to get messages
   * @return a {@link String} in the given context
   */
  @Nonnull
  public String toLocalizedString( @Nonnull LocalizedMessageProvider provider );

}
