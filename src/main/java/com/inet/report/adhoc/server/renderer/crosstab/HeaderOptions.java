package com.inet.report.adhoc.server.renderer.crosstab;

/**
 * This class defines a header options set.
 */
public class HeaderOptions {
  /**
   * These options are immutable once constructed; the class has no setters.
   */
  private boolean suppressEmptyLines;
  private boolean suppressTotal;
  private boolean totalOnStart;

  /**
   * Creates a new header options set.
   *
   * @param suppressEmptyLines Suppress empty lines
   * @param suppressTotal Suppress total
   * @param totalOnStart Shows totals on top
   */
  public HeaderOptions( boolean suppressEmptyLines, boolean suppressTotal, boolean totalOnStart ) {
    // The flags are stored exactly as given; CrossTabRenderer builds them from parsed booleans, so
    // a missing property becomes false.
    this.suppressEmptyLines = suppressEmptyLines;
    this.suppressTotal = suppressTotal;
    this.totalOnStart = totalOnStart;
  }

  /**
   * @return Suppress empty lines option. If <code>true</code> empty lines are suppressed, otherwise <code>false</code>.
   */
  public boolean isSuppressEmptyLines() {
    return suppressEmptyLines;
  }

  /**
   * @return Suppress total option. If <code>true</code> total are suppressed, otherwise <code>false</code>.
   */
  public boolean isSuppressTotal() {
    return suppressTotal;
  }

  /**
   * @return Shows totals on top option. If <code>true</code> total are shown on top, otherwise <code>false</code>.
   */
  public boolean isTotalOnStart() {
    return totalOnStart;
  }
}
