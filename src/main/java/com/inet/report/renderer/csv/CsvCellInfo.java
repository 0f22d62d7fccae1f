package com.inet.report.renderer.csv;

/**
 * Contains a column index and the ordering value of a field element.
 */
public class CsvCellInfo
{
  private int index;

  private boolean enabled;

  private int order;

  /**
   * Creates the column info.
   *
   * @param index the column index
   * @param order the ordering value
   */
  public CsvCellInfo( int index, int order )
  {
    this.index = index;
    this.order = order;
  }

  /**
   * Get the column index.
   *
   * @return value
   */
  public int getIndex()
  {
    return index;
  }

  /**
   * Returns the enabled flag.
   *
   * @return the enabled flag
   */
  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Get the ordering index.
   *
   * @return the order index
   */
  public int getOrder()
  {
    return order;
  }
}
