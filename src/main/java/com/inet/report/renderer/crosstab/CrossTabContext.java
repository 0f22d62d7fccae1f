package com.inet.report.renderer.crosstab;

/**
 * Class to get context information for the cross tab layout.
 */
public interface CrossTabContext {

  /**
   * Check if suppression is set up in this crosstab
   * 
   * @return {@code true} if suppressed
   */
  boolean isSuppressed();

  /**
   * Check if there are grid lines for this cross tab
   * 
   * @return {@code true} if grid lines are defined for this cross tab
   */
  boolean hasGridLines();

  /**
   * @param index index
   * @param horizontal {@code true} for horizontal index resolving
   * @return the resolved index
   */
  int resolveGridIndex( int index, boolean horizontal );
}
