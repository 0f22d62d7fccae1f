package com.inet.report;

import com.inet.report.database.coredata.CoreDataLocation;
import com.inet.report.list.FieldList;
import com.inet.report.rowsource.BufferRowSource;
import com.inet.report.rowsource.EmptyRowSource;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.UnbufferedRowSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helper for decisions around BufferRowSource handling.
 */
public class BufferRowSourceHelper
{

    /**
     * Check the report structure, it is decided statical that no other reason is present to disable the buffer usage.
     *
     * @param engine the engine of the report
     * @return true if no reason was found to disable the buffered row source, else false.
     */
    private static boolean checkReportStructure( Engine engine )
    {
        // All reasons share this prefix, and the method returns right after appending one, so each
        // debug message names exactly one reason.
        StringBuilder sb = new StringBuilder( "BufferRowSource not used because: " );
        AbstractReportEngine rc = engine.reportContext;
        // Any group makes this method return false a few lines below, so this loop only decides
        // which reason gets logged.
        for( int i = 0 ; i < rc.getGroupCount() ; i++ )
        {
            // every group must be sorted on the database
            if( rc.getGroup( i ).getSort() != 5 )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( sb.append( "group " + ( i + 1 ) + " does not sort on database." ) );
                }
                return false;
            }
        }

        // the count of groups is not 0
        if( rc.getGroupCount() != 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( sb.append( "this report contains groups." ) );
            }
            return false;
        }
        Fields fields = rc.getFields();

        // the report contains sum
        if( fields.getSummaryFieldsCount() != 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( sb.append( "this report contains sum." ) );
            }
            return false;
        }

        // Only special fields that are actually used block buffering; an unused field of a listed
        // type is ignored.
        for( int i = 0 ; i < fields.getSpecialFieldsCount() ; i++ )
        {
            SpecialField sf = fields.getSpecialField( i );
            // special field types that prevent the buffered row source when used
            switch( sf.getSpecialType() )
            {
                // The three cases fall through to one shared check, and there is no default, so
                // every other special type passes.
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
            }
        }

        try
        {
            // nArea counts down only for non-null areas, so i can run past getAreaCount() when
            // some indices return null.
            for( int nArea = engine.getAreaCount(), i = 0 ; nArea > 0 ; i++ )
            {
                Area area = engine.getArea( i );
                if( area == null )
                {
                    continue;
                }
                nArea--;
                for( int j = 0, length1 = area.getSectionCount() ; j < length1 ; j++ )
                {
                    Section section = area.getSection( j );
                    Element[] elements = section.getElements();
                    for( int k = 0, length2 = elements.length ; k < length2 ; k++ )
                    {
                        if( elements[k] instanceof CrossTab || elements[k] instanceof Chart2 )
                        {
                            // the report contains chart or crosstab
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( sb.append( "this report contains chart or crosstab." ) );
                            }
                            return false;
                        }
                    }
                }
            }

            // This only logs; it does not change the result.
            if( engine.getReportProperties().getRowBufferSize() != 0 )
            {
                BaseUtils.info( "Use BufferRowSource" );
            }

        }
        catch( ReportException e )
        {
            // ignore it
        }
        // Reached when nothing blocked buffering, and also when a ReportException was swallowed
        // while scanning the areas.
        return true;
    }

    /**
     * Checks for reasons at runtime that prevent the usage of BufferRowSource.
     *
     * @param engine Engine
     * @return <code>true</code> if one is found, otherwise <code>false</code>.
     */
    private static boolean isBufferBlockedAtRuntime( Engine engine )
    {
        // Like checkReportStructure, at most one reason is appended and logged before returning.
        StringBuilder sb = new StringBuilder( "BufferRowSource not used by runtime because: " );
        AbstractReportEngine rc = engine.reportContext;

        // writing core files
        if( CoreDataLocation.isLogDataEnabled() )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( sb.append( "writing core files enabled." ) );
            }
            return true;
        }

        if( rc.getDataEngine().isDistinct() )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( sb.append( "distinct property is enabled." ) );
            }
            return true;
        }

        // check if record sort could not be done on SQL server
        rc.getDatabaseTables();
        if( rc.getDataEngine().isSortingInMemory() )
        {
            // Appended before the debug check, so the logged message reads as one sentence with
            // the reason that follows.
            sb.append( "sorting was not executed on database " );
            if( rc.getGroupCount() != 0 )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( sb.append( "and the count of groups is not 0." ) );
                }
                return true;
            }

            String sortFields = null;
            Fields fields = rc.getFields();
            // Sort fields block buffering only while sorting is not ignored by the report
            // properties.
            if( !rc.getReportProperties().isIgnoreSorting() && fields.getSortFieldsCount() != 0 )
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
     * Creates a buffered or unbuffered row source depending on the report structure.
     *
     * @param rs                  Current result set
     * @param stmt                Current statement for the result set. Used for closing resources.
     * @param reportContext       Engine context
     * @param currentSortedFields The fields the data should be sorted by, can be null when using a fixed result set.
     * @return the new row source, which should be stored for closing resources.
     * @throws SQLException on errors.
     */
    public static RowSource createRowSource( ResultSet rs, Statement stmt, AbstractReportEngine reportContext, FieldList currentSortedFields ) throws SQLException, ReportException
    {
        // Only the buffered source receives stmt; the unbuffered path takes
        // reportContext.statement instead.
        if( isBufferRowSourceEnabled( reportContext ) )
        {
            return new BufferRowSource( rs, stmt, reportContext.getDataEngine() );
        }
        return createUnbufferedRowSource( rs, reportContext, currentSortedFields );
    }

    /**
     * Creates a unbuffered row source.
     *
     * @param rs                  Current result set
     * @param reportContext       Engine context
     * @param currentSortedFields The fields the data should be sorted by, can be null when using a fixed result set.
     * @return the new row source, which should be stored for closing resources.
     * @throws SQLException on errors.
     */
    public static RowSource createUnbufferedRowSource( ResultSet rs, AbstractReportEngine reportContext, FieldList currentSortedFields ) throws SQLException, ReportException
    {
        try
        {
            return new UnbufferedRowSource( rs, reportContext.statement, reportContext.getDataEngine(), currentSortedFields );
        }
        catch( SQLException e )
        {
            // if ResultSet could not be opened and report engine should stop check if is stopped by timeout option
            if( reportContext.isUnlimitedPages() )
            {
                BaseUtils.error( "Data fetching is canceled because engine was stopped." );
                return new EmptyRowSource();
            }

            throw e;
        }
    }

    /**
     * Applies the fetch size.
     * Note: Not all drivers support this feature.
     *
     * @param reportContext report context
     * @param statement     pipeline from SQL to database
     */
    public static void applyFetchSize( AbstractReportEngine reportContext, Statement statement )
    {
        try
        {
            // the fetch size is a third of the row buffer size
            if( isBufferRowSourceEnabled( reportContext ) )
            {
                int size = reportContext.getEngine().getReportProperties().getRowBufferSize();
                // Raising small and negative sizes to 3 keeps the fetch size at least 1; for
                // example 100 gives 33 and 2 gives 1.
                if( size < 3 )
                {
                    size = 3;
                }
                statement.setFetchSize( size / 3 );
            }
        }
        catch( Throwable e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Setting fetch size failed. " + e.getClass() + "  " + e.getMessage() );
            }
        }
    }

    /**
     * Applies the fetch size.
     * Note: Not all drivers support this feature.
     *
     * @param reportContext report context
     * @param rs            Current result set
     */
    public static void applyFetchSize( AbstractReportEngine reportContext, ResultSet rs )
    {
        try
        {
            // the fetch size is a third of the row buffer size
            if( isBufferRowSourceEnabled( reportContext ) )
            {
                int size = reportContext.getEngine().getReportProperties().getRowBufferSize();
                if( size < 3 )
                {
                    size = 3;
                }
                rs.setFetchSize( size / 3 );
            }
        }
        catch( Throwable e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Setting fetch size failed. " + e.getClass() + "  " + e.getMessage() );
            }
        }
    }

    /**
     * Get information whether the Buffered row source should be used.
     *
     * @param reportContext Original report context.
     * @return {@code true} when buffer row source implementation should be used, otherwise {@code false}.
     */
    public static boolean isBufferRowSourceEnabled( AbstractReportEngine reportContext )
    {
        Engine engine = reportContext.getEngine();
        try
        {
            // Checked on every call and never cached, so a size of 0 disables buffering even after
            // an earlier true result.
            if( engine.getReportProperties().getRowBufferSize() == 0 )
            {
                return false;
            }
        }
        catch( ReportException e )
        {
            return false;
        }
        // The structural check runs once per report context, and its result is cached in
        // bufferRowSourceEnabled.
        if( reportContext.bufferRowSourceEnabled == null )
        {
            reportContext.bufferRowSourceEnabled = checkReportStructure( engine );
        }
        // The runtime check is repeated on each call while the cached value is true; once set to
        // false it stays false.
        if( reportContext.bufferRowSourceEnabled )
        {
            if( isBufferBlockedAtRuntime( engine ) )
            {
                reportContext.bufferRowSourceEnabled = new Boolean( false );
            }
        }
        return reportContext.bufferRowSourceEnabled;
    }

    /**
     * Checks if {@link BufferRowSource} can be used.
     *
     * @param databaseTables {@link DatabaseTables} of the report engine.
     * @return {@code true} if {@link BufferRowSource} can be used and {@code false} of not.
     */
    public static boolean canUseBufferRowSource( DatabaseTables databaseTables )
    {
        AbstractReportEngine<?> reportContext = databaseTables.getReportContext();
        // Only the structural check is done here: no row buffer size test, no runtime check and no
        // caching.
        return checkReportStructure( reportContext.getEngine() );
    }
}
