package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.report.rowsource.GroupSortBySummary;
import com.inet.report.rowsource.RowSource;

/**
 * Source of the data of a chart.
 *
 * @exclude
 */
public interface ChartSource {

  /**
   * Gets the raw value of the chart elements.
   *
   * @param idx index of the object to return.
   * @return the original value as object.
   */
  Object getValueAt( int idx );

  /**
   * Gets the amount of group rows.
   *
   * @return amount of group rows.
   */
  int getRowCount();

  /**
   * Gets the amount of elements in one group row
   *
   * @return amount of elements
   */
  int getColumnCount();

  /**
   * Sets the rowsource to get the values from
   *
   * @param source rowsource to get the values from
   */
  void setRowSource( RowSource source );

  /**
   * Gets the rowsource this object gets the values from
   *
   * @return rowsource this object gets the values from
   */
  RowSource getRowSource();

  /**
   * Returns indicator if the source has data.
   *
   * @return state if values are in the source.
   */
  boolean hasData();

  /**
   * Returns indicator if the source is empty.
   *
   * @return is the source empty
   */
  boolean isEmpty();

  /**
   * Return the list of indexes that reference where the values can be retrieved
   * from the rowsource.
   *
   * @return list with indexes to the rowsource.
   */
  IntList getIndexList();

  boolean isReady();

  /**
   * Takes a message with its cause; the throws clause lets an implementation report the error as a
   * ReportException instead of handling it.
   */
  void handleError( String message, Throwable t ) throws ReportException;

  /**
   * A failed read is reported as a ReportException, not as a null result.
   */
  Object getObjectAt( boolean forward, int idx ) throws ReportException;

  Object getFieldValue( boolean forward, Field refField ) throws ReportException;

  /**
   * Returns the group level of a row element.
   *
   * @param idx the id of the current row element.
   * @return the level.
   */
  int getLevel( int idx );

  /**
   * Returns the size of the chart element.
   *
   * @return the number of values inside the chart element.
   */
  int getSize();

  /**
   * Returns the group at the given index.
   *
   * @param idx index of the group.
   * @return the group.
   */
  Group getGroup2( int idx );

  boolean isSuppressed( int idx );

  BySummaryOrder getSummaryOrder( int idx );

  boolean isVisible( int idx );

  boolean isFinished();

  /**
   * Appends a value into the chart element into a given group.
   *
   * @param value value to append onto the chart element.
   * @param level the group level for the insertion
   * @param txt   the additional information about the insertion
   * @throws ReportException if appending fails
   */
  void appendValue( Object value, int level, StringBuffer txt ) throws ReportException;

  /**
   * Creates a new group node.
   *
   * @param level the group level that defines where to create a new node.
   * @param text  the group text.
   * @param first the first group inside a category
   * @return a new GroupTreeNode object.
   */
  GroupTreeNode createElement( int level, StringBuffer text, boolean first, Object oldValue );

  /**
   * Returns a formatted object of the value.
   *
   * @param value the object to be formatted.
   * @param idx   the index of the object.
   * @param name  the name of the chart series
   * @param sb    additional output
   * @return the formatted value.
   * @throws ReportException if formatting fails
   */
  Object formatValue( Object value, int idx, StringBuffer name, StringBuffer sb ) throws ReportException;

  /**
   * Prepares the rows for the given group level.
   *
   * @param groupLevel     id of the group level
   * @param summarize      summary to prepare the data for
   * @param side           the side to be prepared
   * @param defaultCeartAt to which group the value will be cleared
   * @param remove         whether to remove items while summarizing
   * @param startIdx       index of the value from where the data shall be calculated.
   */
  public void prepareRows( int groupLevel, GroupSortBySummary summarize, int side, int defaultCeartAt,
                           boolean remove, int startIdx );

  /**
   * Sets the start and the size of the underlying object
   *
   * @param firstIndex the start position into the set.
   * @param size       the size of the chart source object.
   * @param seriesIdx  the index of the series.
   * @param groupLevel the group level for the summary and ranking
   */
  void setRange( int firstIndex, int size, int seriesIdx, int groupLevel );

  /**
   * Returns, if the contents of this ChartSource were changed.
   *
   * @return true if the contents were changed.
   */
  boolean isModified();

  /**
   * Both position-based readers may fail with a ReportException, unlike the index-based getters
   * above.
   */
  Object getRawValue( int position ) throws ReportException;

  int getIntValue( int position ) throws ReportException;

  int getPosition();

  int getWidthAt( int sel_i );

  void setPosition( int pos );

  boolean isLocked();

  boolean isValid();

  Engine getEngine();

  ReportContext2 getStyle();

  boolean isEnabled();

}
