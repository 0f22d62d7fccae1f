/*
 * Reads rows from a JDBC result set on its own thread and hands them to a consumer in batches. run
 * keeps calling fetchBatch, which fills up to batchSize rows through RowReader and passes them to
 * offerBatch. offerBatch and takeBatch share one buffer slot, guarded by this object's monitor, so
 * the producer waits until the consumer has taken the previous batch. deactivate ends the loop and
 * closes the statement and result set.
 */
package com.inet.report.rowsource;

import com.inet.report.ChartDataSource;
import com.inet.report.ReportContext;
import com.inet.report.ReportViewerSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class ResultSetReader
  implements Runnable
{
  private final int batchSize;
  private Object[][] buffer;
  private boolean deactivated = false;
  private final Statement statement;
  private final ResultSet resultSet;
  private RowReader rowReader;
  private final ChartDataSource renderer;
  
  ResultSetReader(int batchSize, ChartDataSource renderer, Statement statement, ResultSet resultSet) throws SQLException
  {
    this.batchSize = batchSize;
    this.statement = statement;
    this.resultSet = resultSet;
    this.renderer = renderer;
    
    rowReader = new RowReader(resultSet, (ReportContext)renderer, null);
  }
  
  final void register()
  {
    ((ReportContext)renderer).registerReader(this);
  }
  
  final int getRowCount()
  {
    return rowReader.getColumnCount();
  }
  
  public final void run()
  {
    try
    {
      while (!deactivated) {
        fetchBatch();
      }
    }
    catch (InterruptedException e)
    {
      ReportViewerSupport.logTrace(e);
    }
  }
  
  private void fetchBatch()
    throws InterruptedException
  {
    // Example: with batchSize 100 and a result set that ends after 40 rows, next() fails at rowNr
    // 40, so rowCount is 40 and the batch is trimmed to 40 rows. An exhausted result set gives a
    // zero-length batch.
    Object[][] array = new Object[batchSize][];
    
    boolean isLastBatch = false;
    int rowCount = 0;
    try
    {
      for (int rowNr = 0; rowNr < batchSize; rowNr++) {
        if (resultSet.next())
        {
          array[rowNr] = rowReader.readRow(resultSet);
          rowCount = rowNr + 1;
        }
        else
        {
          isLastBatch = true;
          rowCount = rowNr;
          break;
        }
      }
    }
    catch (SQLException e)
    {
      // A read failure ends the batch, keeping the rows read so far and closing the statement and
      // result set.
      if (ReportViewerSupport.isDetailEnabled()) {
        ReportViewerSupport.logDebug((Object)e);
      }
      isLastBatch = true;
      closeResources();
    }
    if (isLastBatch)
    {
      Object[][] reducedArray = new Object[rowCount][];
      for (int rowNr = 0; rowNr < reducedArray.length; rowNr++) {
        reducedArray[rowNr] = array[rowNr];
      }
      array = reducedArray;
    }
    offerBatch(array);
  }
  
  final void deactivate()
  {
    deactivated = true;
    closeResources();
    if (ReportViewerSupport.isDetailEnabled()) {
      ReportViewerSupport.logDebug((Object)"ResultSetReader deactivated");
    }
  }
  
  private void closeResources()
  {
    if (statement != null) {
      try
      {
        statement.close();
      }
      catch (Throwable t)
      {
        if (ReportViewerSupport.isVerboseEnabled()) {
          ReportViewerSupport.logTrace((Object)t);
        }
      }
    }
    try
    {
      resultSet.close();
    }
    catch (Throwable t)
    {
      if (ReportViewerSupport.isVerboseEnabled()) {
        ReportViewerSupport.logTrace((Object)t);
      }
    }
  }
  
  private synchronized void offerBatch(Object[][] offeredItem)
    throws InterruptedException
  {
    // The 100 ms timed wait rechecks the deactivated flag, so a producer blocked on a full slot
    // still stops after deactivate.
    while ((buffer != null) && (!deactivated)) {
      wait(100L);
    }
    buffer = offeredItem;
    notify();
  }
  
  final synchronized Object[][] takeBatch()
    throws InterruptedException
  {
    // Returns null when deactivated with no batch pending. Clearing the slot and notifying lets
    // the producer offer its next batch.
    while ((buffer == null) && (!deactivated)) {
      wait(100L);
    }
    Object[][] takenItem = buffer;
    buffer = null;
    notify();
    return takenItem;
  }
}
