package com.inet.report.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Group;
import com.inet.report.SummaryField;

/**
 * Crosstab definition source. This contains simplified data of a crosstab definition.
 */
public interface CrossTabSource
{

  /**
   * Gets the row group count. This does not include grand total rows.
   * 
   * @return The number of row grouping elements in this definition.
   */
  int getRowLevelCount();

  /**
   * Gets a single row group. This does not include grand total rows.
   * 
   * @param index The index of the group, from 0 to {@link #getRowLevelCount()} - 1.
   * @return A crosstab group.
   */
  Group getRowGroup( int index );

  /**
   * Gets the column group count. This does not include grand total columns.
   * 
   * @return The number of column grouping elements in this definition.
   */
  int getColumnLevelCount();

  /**
   * Gets a single column group. This does not include grand total columns.
   * 
   * @param index The index of the group, from 0 to {@link #getColumnLevelCount()} - 1.
   * @return A crosstab group.
   */
  Group getColumnGroup( int index );

  /**
   * Provides the number of summary fields for this definition.
   * 
   * @return The number of summary fields.
   */
  int getSummaryFieldsCount();

  /**
   * Gets the summary field of the specified index.
   * 
   * @param index A number in range from 0 to {@link #getSummaryFieldsCount()} - 1.
   * @return The summary field if present.
   */
  SummaryField getSummaryField( int index );

  /**
   * Retrieve the crosstab rendering object. This object is not a renderer itself, but can provide data rows.
   * 
   * @return A crosstab renderer.
   */
  CrossTabDataBuilder getRenderer();

  /**
   * Retrieve an accessor for the given axis.
   * 
   * @param axis The axis to access.
   * @return The accessor for that axis.
   */
  CrossTabAxis getAxis( CrossTabHeaderTree.Axis axis );

  /**
   * Passed unchanged as the first argument to CrossTabLayoutFactory.createLayout when the layout
   * is built. It is the only part of the definition besides groups and summaries that reaches the
   * layout.
   */
  CrossTabDescriptionSection getDescriptionSection();

  /**
   * Indicates the way of handling labels when there is a total
   */
  enum LabelSuppression {

    /**
     * Label should be written as first
     */
    AsFirst,

    /**
     * Label should be written as last
     */
    AsLast,

    /**
     * Label should be suppressed
     */
    Suppress,

    /**
     * Label should be suppressed, but not the group.
     */
    SuppressGroupLabel
  }

}
