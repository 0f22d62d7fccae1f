package com.inet.adhoc.base.model;

/**
 * A class to hold Crosstab properties.
 *
 */
public class CrosstabProperties extends VO
{

  /**
   * suppress output of column items or row items even if no data exists
   */
  public final static Integer SUPPRESS_IF_EMPTY = Integer.valueOf( 0 );

  /**
   * suppress output of column or row total sums
   */
  public final static Integer SUPPRESS_TOTALS = Integer.valueOf( 1 );

  /**
   * put total to header
   */
  public final static Integer TOTALS_IN_HEADER = Integer.valueOf( 2 );

  private boolean columnProperty;
  private boolean rowProperty;

  /**
   * Creates properties with both the column and the row property disabled.
   */
  public CrosstabProperties()
  {
    this( false, false );

  }

  /**
   * Creates a CrosstabProperties Object with the given properties.
   *
   * @param columnProperty
   *          The columnProperty to set.
   * @param rowProperty
   *          The rowProperty to set.
   */
  public CrosstabProperties( boolean columnProperty, boolean rowProperty )
  {
    this.columnProperty = columnProperty;
    this.rowProperty = rowProperty;
  }

  /**
   * @return Returns the columnProperty.
   */
  public boolean isColumnProperty()
  {
    return columnProperty;
  }

  /**
   * @return Returns the rowProperty.
   */
  public boolean isRowProperty()
  {
    return rowProperty;
  }

  /**
   * Creates a deep copy of the Crosstab properties
   *
   * @return A new CrosstabProperties Object with the same values.
   */
  @Override
  public CrosstabProperties copy()
  {
    return new CrosstabProperties( columnProperty, rowProperty );
  }

  @Override
  public boolean equals( Object other )
  {
    if( !( other instanceof CrosstabProperties ) )
    {
      return false;
    }
    CrosstabProperties data = (CrosstabProperties)other;
    if( columnProperty != data.columnProperty )
    {
      return false;
    }
    if( rowProperty != data.rowProperty )
    {
      return false;
    }
    return true;
  }
}
