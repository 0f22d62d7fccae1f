package com.inet.report;

import com.inet.report.list.IntList;
import com.inet.report.rowsource.GroupSummaryKey;
import com.inet.report.rowsource.RowSource;

/**
 * Data access used by a chart
 */

public interface ChartDataSource {

  /**
   * return the number of fields
   */
  public int getFieldCount();
  
  /**
   * return the number of groups
   */
  public int getGroupCount();

  /**
   * Set the rowsource into the ChartDataSource
   *
   * @param rowSource
   *          new rowsource to pass
   */
  public void setRowSource(RowSource rowSource);

  /**
   * Return the Rowsource from the Chartdatasource
   *
   * @return The RowSource value
   */
  public RowSource getRowSource();

  /**
   * @return true if the actual Rowsource has no more Content
   */
  public boolean isAtEnd();

  /**
   * Return true if the actual Rowsource has Groups
   */
  public boolean hasGroups();

  /**
   * Get the actual SortList of the rowSource
   *
   * @return The SortList value
   */
  public IntList getSortList();

  /**
   * Return if the the rowsource Sorted
   *
   * @return True if the rowsource is sorted else False
   */
  public boolean isSorted();

  /**
   * Report an error with the given message
   *
   * @param msg
   *          the message
   * @param ex
   *          the cause
   * @throws ReportException
   *           if the error is thrown on
   */
  public void reportError(String msg,Throwable ex) throws ReportException;

  /**
   * Method to recive a Value of a GroupSummaryField
   *
   * @param recalculate
   *          if the summaryfiled sould be recalcuated
   * @param groupSummaryNumber
   *          the Index of the GroupSummaryField
   * @return The GroupSummaryFieldValue
   * @throws ReportException
   *           if there was a Error getting the value
   */
  public Object getSummaryValue(boolean recalculate,int groupSummaryNumber) throws ReportException;

  /**
   * Method to recive a Value of a Field
   *
   * @param onRequest
   *          Recalculate the Value or use the Saved One
   * @param f
   *          The Field from the news value must be requested
   * @return The FieldValue
   * @throws ReportException
   *           if there was a Error getting the value
   */
  public Object getFieldValue(boolean onRequest,Field f) throws ReportException;

  /**
   * Returns the Index of the given GroupLevel in the Groupstructure
   *
   * @param groupLevel
   *          Level of the Group
   * @return The Index of the Group
   */
  public int getGroupIndex(int groupLevel);

  /**
   * Return the actual Recordnumber
   *
   * @return the Number of the actual Record
   */
  public int getRecordNumber();

  /**
   * Returns if the actual Record is a GroupHeader for the given level
   *
   * @param forceLevel
   *          Level of the Group
   * @return True if the Record is a Header on this Level
   */
  public boolean isGroupHeader(int forceLevel);

  /**
   * Returns if there are More rows on the RowSource
   *
   * @return True if the rowsource has a next row
   */
  public boolean hasMoreRows();

  /**
   * Appends the value for the given element to the Stringbuffer
   *
   * @param element
   *          the element
   * @param key
   *          the key of the element
   * @param sb
   *          the buffer to append to
   */
  public void appendValue(Object element,int key,StringBuffer sb) throws ReportException;

  /**
   * Returns a SortColumn for the given element
   *
   * @param key
   *          the key of the element
   * @param sb
   *          the buffer
   * @param asc
   *          If the column should sort ascending or not
   * @param element
   *          the element
   * @return The SortColumn
   */
  public SortColumn buildElement(int key,StringBuffer sb,boolean asc,Object element);

  /**
   * Formats a Given object
   *
   * @param obj
   *          Object to format
   * @param key
   *          Key to the Object
   * @param formatMask
   *          a known formatmask of the object
   * @param formatMaskLocaleHolder
   *          a second buffer used while formatting
   * @return formated object
   * @throws ReportException
   *           if formatting fails
   */
  public Object formatValue(Object obj,int key,StringBuffer formatMask,StringBuffer formatMaskLocaleHolder) throws ReportException;

  /**
   * The parameter order puts y last, after page, not next to x.
   */
  public void drawElement(int button,GroupSummaryKey summary,int container,int x,boolean page,int y);

  /**
   * Draw a box at given coordinates
   *
   * @param x1
   *          x axes for first point
   * @param y1
   *          y axes for first point
   * @param x2
   *          x axes for last point
   * @param y2
   *          y axes for last point
   */
  public void drawBox(int x1,int y1,int x2,int y2);

  /**
   * Check the User or System wanted to cancel the operation
   *
   * @return True if task was canceled
   */
  public boolean isCancelled();

  /**
   * Returns the Value of the actual GroupHeaderField
   *
   * @param forceLevel
   *          Level of the requested Group(Header)
   * @return The Value of the HeaderField
   * @throws ReportException
   *           on Formula calculation
   */
  public Object getGroupValue(int forceLevel) throws ReportException;

  /**
   * Return the Grouplevel for the given Groupindex
   *
   * @param groupIndex
   *          Index of the requested Group
   * @return The Level of the given Group
   * @throws ReportException
   *           on formula ...
   */
  public int getGroupLevel(int groupIndex) throws ReportException;

  /**
   * Return the actual PageCount
   *
   * @return the Number of the actual Page
   */
  public int getPageCount();

  /**
   * Returns the sort order for the given row
   */
  public int getSortOrder(int row) throws ReportException;

  /**
   * Forwards the rowsource to the next row and return if there is a next row
   *
   * @return True if there is a next row available
   * @throws ReportException
   *           every Exception which can throw a ReportException and the User
   *           defined Rules
   */
  public boolean nextRow() throws ReportException;

  /**
   * Skip the given group
   *
   * @param groupLevel
   *          Level of the Group
   */
  public void skipGroup(int groupLevel);

  /**
   * Return is Rowsource has Finished
   *
   * @return The Finished value
   */
  public boolean isFinished();

  /**
   * Returns the Engine
   * 
   * @return the engine
   */
  public Engine getEngine();

}
