package com.inet.report.filechooser.transferable;

/**
 * Interface for a source provider.
 */
public interface SourceProvider {

  /**
   * Get the source of this provider.
   * @return The source of this provider.
   */
  public Object getSource();
}
