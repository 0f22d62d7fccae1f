package com.inet.report.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Group;
import com.inet.report.SummaryField;

/**
 * Provides all properties needed to render the Crosstab data.
 */
public interface ICrosstabDataProperties {

  /**
   * @return the row group count
   */
  public int getRowGroupCount();

  /**
   * @param row the group index
   * @return the row group with the given index
   */
  public Group getRowGroup( int row );

  /**
   * @return the column group count
   */
  public int getColumnGroupCount();

  /**
   * @param column the group index
   * @return the column group with the given index
   */
  public Group getColumnGroup( int column );

  /**
   * @return the summary field count
   */
  public int getSummaryFieldsCount();

  /**
   * @param summaryFieldIndex the summary field index
   * @return the summary field with the given index
   */
  public SummaryField getSummaryField( int summaryFieldIndex );

  /**
   * @return the data {@link CrosstabDataHandler}
   */
  public CrosstabDataHandler getDataHandler();

  /**
   * Get the {@link ICrosstabFieldElements} for the given tree type.
   * 
   * @param type the tree type
   * @return {@link ICrosstabFieldElements} for the given type
   */
  public ICrosstabFieldElements getElements( GroupValuesTree.Type type );

  /**
   * @return the description section
   */
  public CrossTabDescriptionSection getDescriptionSection();

  /**
   * An enumeration of the totalling alternatives.
   */
  public enum ShowTotal {

    /**
     * Totals are shown before the values.
     */
    AsFirst,

    /**
     * Totals are shown after the values.
     */
    AsLast,

    /**
     * Totals are not shown.
     */
    Suppress,

    /**
     * Drops the current Group and shows the totals for the next one.
     * No totals on the current Group.
     */
    SuppressGroupLabel
  }

}
