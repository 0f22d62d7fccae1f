package com.inet.report.database.xml;

/**
 * Parser implementation to detect the table names and field names.<br>
 * The parsing stops after 1000 elements that contain children have ended.
 * 
 */
public class RowLimitedParser extends TreeParser
{

  private int rowCount;

  @Override
  void onElementEnd()
  {
    // Only elements with children count as rows, leaf elements being field values. The check runs
    // before the parser moves on to the parent.
    if( getCurrentNode().getChildCount() > 0 )
    {
      rowCount++;
    }
  }

  @Override
  boolean canContinue()
  {
    /*
     * Parse for a table detection may parse more children than one row contains but we assume that we have enough
     * columns then.
     */
    return rowCount < 1000;
  }
}
