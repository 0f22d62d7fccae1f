/*
 * Chooses how report rows are read from a JDBC ResultSet. A BufferRowSource is used when the
 * report has a nonzero row buffer size and no design or runtime condition blocks it; otherwise a
 * DatabaseRowSource is used. isBufferRowSource makes that choice, caching the design check in the
 * context's useBufferRowSource and repeating the runtime check on each call. createRowSource and
 * the two fetch-size setters all consult it, so they agree for one context.
 */
package com.inet.report;

import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.BufferRowSource;
import com.inet.report.rowsource.DatabaseRowSource;
import com.inet.report.rowsource.RowSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Diese Fabrik liefert den passenden RowSource f&uuml;r ein ResultSet.
 */
public class RowSourceFactory
{

  /**
   * Pr&uuml;ft anhand der Konfiguration des Reports, ob der BufferRowSource benutzt werden kann.
   * 
   * @param engine der Report
   * @return true, wenn der BufferRowSource benutzt werden kann
   */
  private static boolean canUseBufferSource( Engine engine )
  {
    // Reasons are appended to this prefix and logged only in debug mode. The first blocking
    // condition returns false: groups, summary fields, a used special field of type 8, 13 or 18,
    // or a crosstab or chart in any section.
    StringBuffer debug = new StringBuffer( "BufferRowSource not used because: " );
    try
    {
      if( engine.getGroupCount() != 0 )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( debug.append( "this report contains groups." ) );
        }
        return false;
      }

      Fields fields = engine.getFields();
      if( fields.getSummaryFieldsCount() != 0 )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( debug.append( "this report contains sum." ) );
        }
        return false;
      }

      for( int i = 0; i < fields.getSpecialFieldsCount(); i++ )
      {
        SpecialField field = fields.getSpecialField( i );
        switch( field.getSpecialType() )
        {
          case 8 :
          case 13 :
          case 18 :
            if( field.isUsed() )
            {
              if( BaseUtils.isDebug() )
              {
                BaseUtils.debug( debug.append( "this report contains SpecialField: " + field.getOperationName() ) );
              }
              return false;
            }
            break;
        }
      }

      //alle Elements in der Sections durchgehen
      try
      {
        // array_index counts the non-null areas still to visit while area_index walks the indices,
        // so null slots are skipped until getAreaCount areas have been seen.
        int array_index = engine.getAreaCount();
        int area_index = 0;

        while( array_index > 0 )
        {
          Area area = engine.getArea( area_index );
          if( area != null )
          {
            array_index--;
            for( int i = 0; i < area.getSectionCount(); i++ )
            {
              Section section = area.getSection( i );
              Element[] elements = section.getElements();
              int start = 0;
              while( start < elements.length )
              {
                if( elements[start] instanceof CrossTab || elements[start] instanceof Chart )
                {
                  if( BaseUtils.isDebug() )
                  {
                    BaseUtils.debug( debug.append( "this report contains chart or crosstab." ) );
                  }
                  return false;
                }
                start++;
              }
            }
          }
          area_index++;
        }

        if( engine.getReportProperties().getRowBufferSize() != 0 )
        {
          BaseUtils.info( (Object)"Use BufferRowSource" );
        }
      }
      catch( ReportException e )
      {
      }

      // A ReportException during the area scan is swallowed and still leads to true, whereas one
      // from the earlier checks is logged and gives false.
      return true;
    }
    catch( ReportException e )
    {
      BaseUtils.error( e );
      return false;
    }
  }

  /**
   * Returns true to block the buffer when core files are written, when distinct rows are
   * requested, or when sorting was not done on the database and either the report has groups or
   * active sort fields.
   */
  private static boolean isBufferBlockedAtRuntime( Engine engine )
  {
    StringBuffer debug = new StringBuffer( "BufferRowSource not used by runtime because: " );
    if( ReportConfig.isWriteCoreFiles() )
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( debug.append( "writing core files enabled." ) );
      }
      return true;
    }
    if( engine.dataSettings.isDistinct() )
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( debug.append( "distinct property is enabled." ) );
      }
      return true;
    }
    if( !engine.dataSettings.getSortInfo().isSortedOnDatabase() )
    {
      debug.append( "sorting was not executed on database " );
      // A failure reading the group count is ignored, and the sort-field check still runs.
      try
      {
        if( engine.getGroupCount() != 0 )
        {
          if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( debug.append( "and the count of groups is not 0." ) );
          }
          return true;
        }
      }
      catch( ReportException ex )
      {
        // do nothing
      }

      Fields fields = null;
      boolean sort = true;
      try
      {
        fields = engine.getFields();
      }
      catch( ReportException e )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( (Object)"BufferRowSource not used by runtime because:" );
        }
        BaseUtils.error( e );
        return true;
      }
      try
      {
        // If this setting cannot be read, sort stays true, so sort fields still block the buffer.
        sort = !engine.getReportProperties().isIgnoreSorting(); // sort report
      }
      catch( ReportException e )
      {
        BaseUtils.debug( "Engine is finished." );
        e.printStackTrace();
      }
      if( sort )
      {
        if( fields.getSortFieldsCount() != 0 )
        {
          if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( debug.append( "and the count of sort fields is not 0." ) );
          }
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Diese Methode erzeugt und lifert den richtigen RowSource. Wenn specielle Aggr-Felder benutzt sind,
   * oder ob KreuzTab vorhanden ist, kann einen alten RowSource, mit RAM, zur&uuml;ck gegeben.
   * 
   * @param rset urspr&uuml;ngliches ResultSet
   * @param context Renderer
   * @param fields Mapping der Felder
   * @throws SQLException
   */
  public static RowSource createRowSource( ResultSet rset, ReportContext2 context, DatabaseFieldList fields )
      throws SQLException
  {
    if( isBufferRowSource( context ) )
    {
      // Both sources receive the context's columnInfo and rowInfo, but only the database source
      // also takes the field mapping.
      return new BufferRowSource( rset, context.columnInfo, context, context.rowInfo );
    }
    return createDbRowSource( rset, context, fields );
  }

  public static RowSource createDbRowSource( ResultSet rset, ReportContext2 context, DatabaseFieldList fields )
      throws SQLException
  {
    try
    {
      return new DatabaseRowSource( rset, context.columnInfo, context, context.rowInfo, fields );
    }
    catch( SQLException e )
    {
      // A failure after the engine was stopped yields an empty ArrayRowSource, so a canceled fetch
      // ends without an error; any other SQLException is rethrown.
      if( context.isStopped() )
      {
        BaseUtils.debug( "Data fetching is canceled because engine was stopped." );
        return new ArrayRowSource( new Object[][]{}, context, context.rowInfo );
      }
      else
      {
        throw e;
      }
    }
  }

  /**
   * The fetch size is a third of the row buffer size and at least 1: a size of 1000 gives 333, and
   * a size below 3 is treated as 3 and gives 1. Nothing is set when the buffer source is not used,
   * and any failure is logged only in debug mode.
   */
  public static void setStatementFetchSize( ReportContext2 context, Statement statement )
  {
    try
    {
      if( isBufferRowSource( context ) )
      {
        int size = context.getEngine().getReportProperties().getRowBufferSize();
        if( size < 3 )
        {
          size = 3;
        }
        statement.setFetchSize( size / 3 );
      }
    }
    catch( Throwable t )
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( (Object)("Setting fetch size failed. " + t.getClass() + "  " + t.getMessage()) );
      }
    }
  }

  /**
   * Same sizing as setStatementFetchSize, applied to the ResultSet.
   */
  public static void setResultFetchSize( ReportContext2 context, ResultSet rset )
  {
    try
    {
      if( isBufferRowSource( context ) )
      {
        int size = context.getEngine().getReportProperties().getRowBufferSize();
        if( size < 3 )
        {
          size = 3;
        }
        rset.setFetchSize( size / 3 );
      }
    }
    catch( Throwable t )
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( (Object)("Setting fetch size failed. " + t.getClass() + "  " + t.getMessage()) );
      }
    }
  }

  public static boolean isBufferRowSource( ReportContext2 context )
  {
    Engine engine = context.getEngine();
    try
    {
      // A zero row buffer size, or a failure reading it, disables the buffer without touching the
      // cached decision.
      if( engine.getReportProperties().getRowBufferSize() == 0 )
      {
        return false;
      }
    }
    catch( ReportException e )
    {
      return false;
    }

    // The design check runs only once per context, and its result is stored as a Boolean.
    if( context.useBufferRowSource == null )
    {
      context.useBufferRowSource = canUseBufferSource( engine );
    }

    // The runtime check repeats on each call while the cached value is true, and once it blocks,
    // the value stays false for this context.
    if( context.useBufferRowSource )
    {
      if( isBufferBlockedAtRuntime( engine ) )
      {
        context.useBufferRowSource = new Boolean( false );
      }
    }

    return context.useBufferRowSource;
  }

  /**
   * @param tabs DatabaseTables
   * @return BufferRowSource oder nicht
   */
  public static boolean isBufferRowSourceFor( DatabaseTables tabs )
  {
    // Decides through the report context of the tables' engine.
    return isBufferRowSource( tabs.getEngine().getReportContext() );
  }
}
