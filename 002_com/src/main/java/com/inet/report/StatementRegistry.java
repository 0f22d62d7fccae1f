package com.inet.report;

import com.inet.report.list.JoinOrder;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.BufferRowSource;
import com.inet.report.rowsource.JdbcRowSource;
import com.inet.report.rowsource.RowSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helper class to decide whether a {@link BufferRowSource} is used and to create the row sources.
 */
public class StatementRegistry
{

    /**
     * Test is a {@link com.inet.report.rowsource.BufferRowSource} can be used for this Engine.
     * 
     * @param engine the report engine
     * @return true, if a BufferRowSource can be used
     */
    private static boolean canUseBufferRowSource( Engine engine )
    {
        // Static checks. Any group, summary field, used special field of the listed types, chart
        // or crosstab rules the buffer out. The first match decides and, with debug on, is logged
        // after this prefix.
        StringBuffer sb = new StringBuffer( "BufferRowSource not used because: " );
        ReportContext dc = engine.reportContext;

        if( dc.getGroupCount() != 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( sb.append( "this report contains groups." ) );
            }
            return false;
        }

        Fields fields = dc.getFields();
        if( fields.getSummaryFieldsCount() != 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( sb.append( "this report contains sum." ) );
            }
            return false;
        }

        for( int i = 0; i < fields.getSpecialFieldsCount(); i++ )
        {
            SpecialField sf = fields.getSpecialField( i );
            switch( sf.getSpecialType() )
            {
                // A listed type that is not used falls through to the empty default, and the scan
                // continues.
                case 8:
                case 13:
                case 18:
                    if( sf.isUsed() )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( sb.append( "this report contains SpecialField: " + sf.getOperationName() ) );
                        }
                        return false;
                    }
                default:
            }
        }

        int count;
        // A ReportException anywhere in the area scan ends it early, and the method still returns
        // true.
        try
        {
            count = engine.getAreaCount();
            // getArea may return null for some indices. The index a runs past null slots while
            // count only drops for real areas, so the loop ends after getAreaCount non-null areas.
            int a = 0;
            while( count > 0 )
            {
                Area area = engine.getArea( a );
                if( area != null )
                {
                    count--;
                    for( int i = 0; i < area.getSectionCount(); i++ )
                    {
                        Element[] elements = area.getSection( i ).getElements();
                        for( int j = 0; j < elements.length; j++ )
                        {
                            if( elements[j] instanceof CrossTab || elements[j] instanceof Chart2 )
                            {
                                if( BaseUtils.isDebug() )
                                {
                                    BaseUtils.debug( sb.append( "this report contains chart or crosstab." ) );
                                }
                                return false;
                            }
                        }
                    }
                }
                a++;
            }

            if( engine.getReportProperties().getRowBufferSize() != 0 )
            {
                BaseUtils.info( "Use BufferRowSource" );
            }
        }
        catch( ReportException e )
        {
            // do noting
        }
        return true;
    }

    /**
     * Check is a {@link com.inet.report.rowsource.BufferRowSource} can be used for this Engine at runtime.
     *
     * @param engine the report engine
     * @return true, if a BufferRowSource can not be used
     */
    private static boolean canUseBufferRowSourceAtRuntime( Engine engine )
    {
        // Runtime checks, run every time the context is asked. Returning true means the buffer
        // must not be used: core file logging, a distinct query, or, when sorting was not done by
        // the database, groups or active sort fields.
        StringBuffer sb = new StringBuffer( "BufferRowSource not used by runtime because: " );
        ReportContext dc = engine.reportContext;

        if( com.inet.report.util.CoreDump.isLogData() )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( sb.append( "writing core files enabled." ) );
            }
            return true;
        }

        if( dc.getQueryConfig().isDistinct() )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( sb.append( "distinct property is enabled." ) );
            }
            return true;
        }
        // Groups and sort fields matter only when the database did not do the sorting.
        if( !dc.getQueryInfo().isQuerying() )
        {
            sb.append( "sorting was not executed on database " );
            if( dc.getGroupCount() != 0 )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( sb.append( "and the count of groups is not 0." ) );
                }
                return true;
            }

            Object nonDBFields = null;
            Fields fields = dc.getFields();

            // With isIgnoreSorting set, sort fields do not block the buffer.
            if( !dc.getReportProperties().isIgnoreSorting() && fields.getSortFieldsCount() != 0 )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( sb.append( "and the count of sort fields is not 0." ) );
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Create a row source with for the SQL query execution.
     *
     * @param result The result set use to create the row source.
     * @param dc The report context.
     * @param joinOrder The JoinOrder of the SQL maybe needed to create the row source.
     * @return the RowSource
     * @throws SQLException the SQL problem
     */
    public static RowSource createRowSource(ResultSet result, final ReportContext dc, JoinOrder joinOrder) throws SQLException
    {
        final RowSource rs;
        // Buffered only when the size is non-zero and both checks pass; otherwise rows come
        // straight from the JDBC result.
        if(isBufferRowSourceEnabled(dc))
        {
            rs= new BufferRowSource(result, dc.columnMapping, dc.getQueryConfig() );
        }
        else
        {
            rs=createRowSourceOrEmpty(result, dc, joinOrder);
        }
        return rs;
    }
    /**
     * Create a row source with for the SQL query execution.
     *
     * @param result The result set use to create the row source.
     * @param dc The report context.
     * @param joinOrder The JoinOrder of the SQL maybe needed to create the row source.
     * @return the RowSource
     * @throws SQLException the SQL problem
     */
    public static RowSource createRowSourceOrEmpty( ResultSet result, final ReportContext dc, JoinOrder joinOrder ) throws SQLException
    {
        RowSource rs;

        try
        {
            rs= new JdbcRowSource( result, dc.columnMapping, dc.getQueryConfig(), joinOrder );
        }
        catch( SQLException ex )
        {
            // A failure after the engine was stopped yields an empty row source with zero rows
            // instead of an error. Any other SQLException is rethrown unchanged.
            if(dc.isStopped())
            {
                // the engine was stopped, return an empty row source
                BaseUtils.error("Data fetching is canceled because engine was stopped.");
                rs=new ArrayRowSource(new Object[0][] , dc.getQueryConfig() );
            }
            else
            {
                throw ex;
            }
        }
        return rs;
    }
    /**
     * apply the fetch size to the JDBC {@link Statement} if use by a {@link com.inet.report.rowsource.BufferRowSource}
     * @param dc the ReportContext for the RowSOurce
     * @param s the JDBC Statement
     */
    public static void applyFetchSize(ReportContext dc, java.sql.Statement s )
    {
        try
        {
            if( isBufferRowSourceEnabled( dc ) )
            {
                final Engine engine = dc.getEngine();
                int size = engine.getReportProperties().getRowBufferSize();
                // The buffer size is raised to at least 3, and a third of it becomes the fetch
                // size: 300 gives 100, while 1 or 2 give 1.
                if( size < 3 )
                {
                    size = 3;
                }

                s.setFetchSize( (int)(size / 3 ));
            }
        }
        catch( Throwable e )
        {
            // Any failure, including a driver rejecting the fetch hint, is only logged at debug
            // level, and the statement keeps its current fetch size.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug(  "Setting fetch size failed. " + e.getClass()+ "  "+e.getMessage());
            }
        }
    }
    /**
     * apply the fetch size to the JDBC {@link ResultSet} if use by a {@link com.inet.report.rowsource.BufferRowSource}
     * @param dc the ReportContext for the RowSOurce
     * @param rs the JDBC ResultSet
     */
    public static void applyFetchSize(ReportContext dc, java.sql.ResultSet rs )
    {
        try
        {
            if( isBufferRowSourceEnabled( dc ) )
            {
                final Engine engine = dc.getEngine();
                int size = engine.getReportProperties().getRowBufferSize();
                // Same rule as for the statement: at least 3, then divided by 3.
                if( size < 3 )
                {
                    size = 3;
                }
                rs.setFetchSize( (int)(size / 3 ));
            }
        }
        catch( Throwable e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug(  "Setting fetch size failed. " + e.getClass()+ "  "+e.getMessage());
            }
        }
    }

    /**
     * check if a {@link BufferRowSource} can be used for this ReportContext
     * @param dc the ReportContext
     * @return true if a BufferRowSource can be used.
     */
    public static boolean isBufferRowSourceEnabled( final ReportContext dc )
    {
        final Engine engine=dc.getEngine();
        try
        {
            // A row buffer size of 0 disables the buffer outright and nothing is cached. A
            // ReportException while reading the properties also counts as disabled.
            if(engine.getReportProperties().getRowBufferSize()==0)
            {
                return false;
            }
        }
        catch( ReportException e )
        {
            return false;
        }
        // The static result is computed once per context and cached; null means not yet checked.
        if(dc.bufferRowSourceEnabled==null)
        {
            dc.bufferRowSourceEnabled= canUseBufferRowSource( engine );
        }
        // The runtime check can only turn the cached value to false. Once false, it stays false
        // for this context even if the runtime conditions change later.
        if(dc.bufferRowSourceEnabled)
        {
            if(canUseBufferRowSourceAtRuntime( engine ))
            {
                dc.bufferRowSourceEnabled = new Boolean( false );
            }
        }

        return dc.bufferRowSourceEnabled;
    }

    /**
     * Test is a {@link BufferRowSource} can be used for this {@link DatabaseTables}.
     *
     * @param dt the data backed of a report or a subreport
     * @return true, if a BufferRowSource can be used
     */
    public static boolean canUseBufferRowSourceFor(DatabaseTables dt )
    {
        // Applies the static checks only, without the size or runtime checks.
        return canUseBufferRowSource( dt.getReport().getEngine() );
    }
}
