/*
 * Decides whether a report's result set is read through a BufferRowSource or a TableRowSource, and
 * sizes JDBC fetches to match. isBufferRowSourceUsed is the gate: it returns false when the
 * configured row buffer size is 0, and otherwise combines a design check, cached in the renderer's
 * bufferRowSourceUsed field, with a runtime check that can switch that cached value to false.
 * createRowSource and both fetch-size setters consult this gate, so once buffering is turned off
 * for a renderer it stays off. Reasons for rejecting buffering are logged only in debug mode.
 */
package com.inet.report;

import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.BufferRowSource;
import com.inet.report.rowsource.RowCursor;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.TableRowSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Info about Row Buffering
 */
public class RowBufferSupport
{

    /**
     * Returns false when the report design rules out buffering: any group, any summary field, a
     * used special field of type 8, 13 or 18, or a CrossTab or Chart2 element in any section of
     * any area; otherwise returns true.
     */
    private static boolean canUseBufferRowSource( Engine engine )
    {
        // Only the single reason that leads to a false result is appended to this prefix and
        // logged.
        StringBuffer debugInfo = new StringBuffer( "BufferRowSource not used because: " );
        ReportRenderer reportContext = engine.reportContext;

        // Pre Check
        if( reportContext.getGroupCount() != 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( debugInfo.append( "this report contains groups." ) );
            }
            return false;
        }

        if( reportContext.getFields().getSummaryFieldsCount() != 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( debugInfo.append( "this report contains sum." ) );
            }
            return false;
        }
        Fields fields = reportContext.getFields();
        for( int i = 0; i < fields.getSpecialFieldsCount(); i++ )
        {
            SpecialField visitor = fields.getSpecialField( i );
            switch( visitor.getSpecialType() )
            {
                case 8:
                case 13:
                case 18:
                    if( visitor.isUsed() )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( debugInfo.append( "this report contains SpecialField: "
                                + visitor.getOperationName() ) );
                        }
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        // Check for chart or crosstab
        try
        {
            // activeAreas counts down only on non-null areas while areaIndex advances over every
            // slot, so null entries are stepped over; e.g. with a count of 2 and areas at indexes
            // 0 and 2, indexes 0, 1 and 2 are visited.
            int activeAreas = engine.getAreaCount();
            int areaIndex = 0;
            while( activeAreas > 0 )
            {
                Area area = engine.getArea( areaIndex );
                if( area == null )
                {
                    areaIndex++;
                    continue;
                }
                activeAreas--;
                for( int s = 0; s < area.getSectionCount(); s++ )
                {
                    Element[] testElem = area.getSection( s ).getElements();
                    for( int i = 0; i < testElem.length; i++ )
                    {
                        if( testElem[i] instanceof CrossTab || testElem[i] instanceof Chart2 )
                        {
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( debugInfo.append( "this report contains chart or crosstab." ) );
                            }
                            return false;
                        }
                    }
                }
                areaIndex++;
            }
            // Reached only when no chart or crosstab was found; the info message is written only
            // if a row buffer size is configured.
            if( engine.getReportProperties().getRowBufferSize() != 0 )
            {
                BaseUtils.info( "Use BufferRowSource" );
            }
        }
        catch( ReportException ex )
        {
            //ignore
        }
        // A ReportException while scanning the areas is ignored, so the design still counts as
        // usable.
        return true;
    }

    /**
     * A true result here means buffering must be turned off, because isBufferRowSourceUsed then
     * stores false. It is true when core file writing is enabled or the data cursor uses distinct2
     * mode, and, outside SQL parse mode, when the report has groups or has sort fields that are
     * not ignored.
     */
    private static boolean canUseBufferRowSourceAtRuntime( Engine engine )
    {
        StringBuffer debugInfo = new StringBuffer( "BufferRowSource not used by runtime because: " );
        ReportRenderer reportContext = engine.reportContext;

        if( EngineUtils.isWritingCoreFilesEnabled() )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( debugInfo.append( "writing core files enabled." ) );
            }
            return true;
        }
        // check for distinct property
        if( reportContext.getDataCursor().isDistinct2() )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( debugInfo.append( "distinct property is enabled." ) );
            }
            return true;
        }
        // In SQL parse mode the group and sort checks below are skipped and no objection is
        // raised.
        if( reportContext.getDatabaseTables().isInSqlParse() )
        {
            return false;
        }
        // This text is appended in every case from here on, but it is printed only by the group or
        // sort branch below.
        debugInfo.append( "sorting was not executed on database " );
        if( reportContext.getGroupCount() != 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( debugInfo.append( "and the count of groups is not 0." ) );
            }
            return true;
        }
        Object sortFields = null;
        Fields fields = reportContext.getFields();
        if( !reportContext.getReportProperties().isIgnoreSorting() && fields.getSortFieldsCount() != 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( debugInfo.append( "and the count of sort fields is not 0." ) );
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the buffered source only when isBufferRowSourceUsed agrees; otherwise falls back to a
     * TableRowSource over the given database fields.
     */
    public static RowSource createRowSource( ResultSet resultSet, ReportRenderer reportContext,
                                             DatabaseFieldList databaseFields ) throws SQLException
    {
        if( isBufferRowSourceUsed( reportContext ) )
        {
            return new BufferRowSource( resultSet, reportContext.activeStatement, reportContext.getDataCursor() );
        }
        return createQueryRowSource( resultSet, reportContext, databaseFields );
    }

    public static RowSource createQueryRowSource( ResultSet resultSet, ReportRenderer reportContext,
                                                  DatabaseFieldList databaseFields ) throws SQLException
    {
        try
        {
            return new TableRowSource( resultSet, reportContext.activeStatement, reportContext.getDataCursor(),
                databaseFields );
        }
        catch( SQLException e )
        {
            // On a SQLException with unlimited pages, the failure is logged and an empty RowCursor
            // with zero rows is returned; in every other case the exception is rethrown.
            if( reportContext.isUnlimitedPages() )
            {
                BaseUtils.error( "Data fetching is canceled because engine was stopped." );
                return new RowCursor( new Object[0][], reportContext.getDataCursor() );
            }
            else
            {
                throw e;
            }
        }
    }

    public static void setStatementFetchSize( ReportRenderer context, Statement statement )
    {
        try
        {
            if( isBufferRowSourceUsed( context ) )
            {
                int rowBufferSize = context.getEngine().getReportProperties().getRowBufferSize();

                // Fetch size is a third of the row buffer size, with the buffer clamped to at
                // least 3 so the fetch size is at least 1; e.g. 300 gives 100, 8 gives 2 and 1
                // gives 1.
                if( rowBufferSize < 3 )
                {
                    rowBufferSize = 3;
                }
                statement.setFetchSize( rowBufferSize / 3 );
            }
        }
        catch( Throwable ex )
        {
            // Any Throwable is swallowed, so a failed fetch-size setting never aborts the query;
            // it shows up only in debug output.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Setting fetch size failed. " + ex.getClass() + "  " + ex.getMessage() );
            }
        }

    }

    public static void setResultSetFetchSize( ReportRenderer context, ResultSet resultSet )
    {
        try
        {
            if( isBufferRowSourceUsed( context ) )
            {
                int rowBufferSize = context.getEngine().getReportProperties().getRowBufferSize();

                if( rowBufferSize < 3 )
                {
                    rowBufferSize = 3;
                }
                // Same rule as for the statement: a third of the row buffer size, and at least 1.
                resultSet.setFetchSize( rowBufferSize / 3 );
            }
        }
        catch( Throwable ex )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Setting fetch size failed. " + ex.getClass() + "  " + ex.getMessage() );
            }
        }

    }

    public static boolean isBufferRowSourceUsed( ReportRenderer context )
    {
        Engine dataContext = context.getEngine();
        try
        {
            // A row buffer size of 0, or a failure to read the properties, disables buffering
            // without touching the cached decision.
            if( dataContext.getReportProperties().getRowBufferSize() == 0 )
            {
                return false;
            }
        }
        catch( ReportException ex )
        {
            return false;
        }
        // The design check runs once per renderer; its result is cached in bufferRowSourceUsed,
        // where null means not yet decided.
        if( context.bufferRowSourceUsed == null )
        {
            context.bufferRowSourceUsed = canUseBufferRowSource( dataContext );
        }
        // While the cached value is true, the runtime check is repeated on each call, and the
        // first time it objects the cache is set to false for good.
        if( context.bufferRowSourceUsed && canUseBufferRowSourceAtRuntime( dataContext ) )
        {
            context.bufferRowSourceUsed = Boolean.valueOf( false );
        }
        return context.bufferRowSourceUsed.booleanValue();
    }

    /**
     * Applies only the design check, without the row buffer size test, the cache or the runtime
     * check.
     */
    public static boolean canUseBufferRowSourceFor( DatabaseTables tables )
    {
        return canUseBufferRowSource( tables.getReport().getEngine() );
    }
}
