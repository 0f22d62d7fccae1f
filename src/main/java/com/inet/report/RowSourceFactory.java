package com.inet.report;

import com.inet.report.database.coredata.CoreUtils;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.BufferRowSource;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.TableRowSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Collection of static methods to handle the factory creation with a given ResultSet object from the database.<br>
 * The given ResultSet should be processed by the RowBufferSource or the TableRowSource (if by some reason
 * the report does not support "Use Row Buffer Source").
 */
public class RowSourceFactory {

    /**
     * Checks if is possible to use BufferRowSource.
     *
     * @param engine source engine
     * @return true, if possible to use BufferRowSource
     */
    private static boolean enableByParsingReport( Engine engine ) {
        // Each check appends one reason and returns at once, so at most one reason is ever logged.
        StringBuilder message = new StringBuilder( "BufferRowSource not used because: " );
        RendererBase renderer = engine.renderer;
        // Groups, summary fields, the used special fields below, charts and crosstabs each rule
        // out the buffer source.
        if( renderer.getGroupCount() != 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( message.append( "this report contains groups." ) );
            }
            return false;
        }
        Fields structure = renderer.getFields();
        if( structure.getSummaryFieldsCount() != 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( message.append( "this report contains sum." ) );
            }
            return false;
        }

        for( int i = 0; i < structure.getSpecialFieldsCount(); i++ ) {
            SpecialField specialField = structure.getSpecialField( i );
            switch( specialField.getSpecialType() ) {
                // Only these special types block it, and only when the field is used; other
                // special fields are ignored.
                case 8 :
                case 13 :
                case 18 :
                    if( specialField.isUsed() ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( message.append( "this report contains SpecialField: "
                                + specialField.getOperationName() ) );
                        }
                        return false;
                    }
                    break;
            }
        }

        try {
            // count holds the non-null areas still to visit; null slots advance the index without
            // reducing it. Example: count 2 with slots null, A, B visits indexes 0 to 2.
            int count = engine.getAreaCount();
            int i = 0;
            while( count > 0 ) {
                Area area = engine.getArea( i );
                if( area == null ) {
                    //area could be removed from report
                    i++;
                    continue;
                }
                count--;
                int sectionCount = area.getSectionCount();
                for( int s = 0; s < sectionCount; s++ ) {
                    Section section = area.getSection( s );
                    Element[] elements = section.getElements();
                    for( int e = 0; e < elements.length; e++ ) {
                        if( elements[e] instanceof CrossTab || elements[e] instanceof Chart2 ) {
                            if( BaseUtils.isDebug() ) {
                                BaseUtils.debug( message.append( "this report contains chart or crosstab." ) );
                            }
                            return false;
                        }
                    }
                }
                i++;
            }
            // Logged only when a buffer size is configured; the return value does not depend on
            // it.
            if( engine.getReportProperties().getRowBufferSize() != 0 ) {
                BaseUtils.info( "Use BufferRowSource" );
            }
        } catch( ReportException re ) {
            //ignore 
        }

        return true;
    }

    /**
     * Checks at runtime if a BufferRowSource can be used.
     *
     * @param engine source engine
     * @return <code>true</code> if BufferRowSource will not be used; <code>false</code> otherwise.
     */
    private static boolean disableByRuntime( Engine engine ) {
        boolean disable = false;
        StringBuilder message = new StringBuilder( "BufferRowSource not used by runtime because: " );
        RendererBase renderer = engine.renderer;
        // Writing core files disables the buffer source before any other check runs.
        if(CoreUtils.isDebugData()) {
            if(BaseUtils.isDebug()) {
                BaseUtils.debug(message.append("writing core files enabled."));
            }
            return true;
        }
        if( renderer.getDataProvider().getDistinct() ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( message.append( "distinct property is enabled." ) );
            }
            return true;
        }
        DatabaseTables databaseTables = renderer.getDbTables();
        // Without sorting on the database, any group disables it; with no groups it is still
        // allowed if sorting is ignored or there are no sort fields.
        if( !databaseTables.isSortExecutedOnDB() ) {
            message.append( "sorting was not executed on database " );
            if( renderer.getGroupCount() != 0 ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( message.append( "and the count of groups is not 0." ) );
                }
                return true;
            }
            //TODO is this correct? We are not sure what the properties say 
            // is the property 'ignore Sorting' changable by sql commands?
            Fields structure = renderer.getFields();

            if( renderer.getReportProperties().isIgnoreSorting() || structure.getSortFieldsCount() == 0 ) {
                // disable is never set to true, so every path that returns it allows the buffer
                // source.
                return disable;
            }
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( message.append( "and the count of sort fields is not 0." ) );
            }
            return true;
        }
        return disable;
    }

    /**
     * Return the current row source instance. If the use of BufferRowSource isn't possible depending on the current
     * report configuration the normal TableRowSource will be returned.
     *
     * @param rs        the input rowset
     * @param renderer  the report
     * @param fieldList the datafields of the given resultSet
     * @return the row source
     * @throws SQLException if fetching the data fails
     */
    public static RowSource getRowSource( ResultSet rs, RendererBase renderer, DatabaseFieldList fieldList )
                                         throws SQLException {
        if( RowSourceFactory.useFastRowSource(renderer)) {
            return new BufferRowSource( rs, renderer.st, renderer.getDataProvider() );
        }
        return getTableRowSource( rs, renderer, fieldList );
    }

    /**
     * Gets a TableRowSource object, which contains the rows of the given resultSet.
     *
     * @param rs the input rowset.
     * @param renderer the rendered
     * @param datafields the datafields of the given resultSet.
     * @return a TableRowSource.
     * @throws SQLException if fetching the data fails and the engine was not stopped
     */
    public static RowSource getTableRowSource( ResultSet rs, RendererBase renderer, DatabaseFieldList datafields )
                                                throws SQLException {
        RowSource tableRowSource;
        try {
            tableRowSource = new TableRowSource(rs, renderer.st, renderer.getDataProvider(), datafields);
        } catch(SQLException ex) {
            // A fetch failure after the engine was stopped yields an empty row source with zero
            // rows instead of an exception; all other failures propagate.
            if(renderer.isEngineStopped()) {
                BaseUtils.error( "Data fetching is canceled because engine was stopped." );
                return new ArrayRowSource( new Object[ 0 ][], renderer.getDataProvider() );
            }
            throw ex;
        }
        return tableRowSource;
    }

    /**
     * Set the fetch size on the statement to a predefined value.<br>
     * If the usage of the BufferRowSource is possible then set the fetch size on one third of the row buffer size.
     * Otherwise use the defaults of the JDBC driver.
     *
     * @param renderer  the source report
     * @param statement the statement
     */
    public static void setFetchSize( RendererBase renderer, Statement statement ) {
        try {
            if(RowSourceFactory.useFastRowSource(renderer)) {
                int size = renderer.getEngine().getReportProperties().getRowBufferSize();
                // The fetch size is a third of the buffer size and at least 1: 1000 gives 333, and
                // sizes 0 to 2 are raised to 3, giving 1.
                if(size < 3) {
                    size = 3;
                }
                statement.setFetchSize( size / 3 );
            }
        } catch (Throwable t) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Setting fetch size failed. " + t.getClass() + "  " + t.getMessage());
                //if driver doesn't support this then use default behavior
            }
        }
    }

    /**
     * Set the fetch size on the ResultSet to a predefined value.<br>
     * If the usage of the BufferRowSource is possible then set the fetch size on one third of the row buffer size.
     * Otherwise use the defaults of the JDBC driver.
     *
     * @param renderer  the source report
     * @param rs the ResultSet
     */
    public static void setFetchSize( RendererBase renderer, ResultSet rs ) {
        try {
            if(RowSourceFactory.useFastRowSource(renderer)) {
                int size = renderer.getEngine().getReportProperties().getRowBufferSize();
                // Same sizing rule as the Statement variant.
                if(size < 3) {
                    size = 3;
                }
                rs.setFetchSize( size / 3 );
            }
        } catch (Throwable t) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Setting fetch size failed. " + t.getClass() + "  " + t.getMessage());
            }
        }
    }

    /**
     * Determines if the use of the BufferRowSource is possible for the specified report.
     *
     * @param renderer  the report to check
     * @return <code>true</code> if the BufferRowSource can be used; <code>false</code> otherwise.
     */
    public static boolean useFastRowSource(RendererBase renderer)
    {
        Engine engine = renderer.getEngine();
        try {
            // A buffer size of 0 disables the buffer source before the cached decision is read or
            // updated.
            if(engine.getReportProperties().getRowBufferSize() == 0) {
                return false;
            }
        } catch (ReportException e) {
            //return false then since the size can not be retrieved
            return false;
        }
        // null means not yet evaluated; the structure check runs once per renderer and is cached
        // in this Boolean.
        if(renderer.useFastRowSource == null) {
            // performance recommend at first the parsing 
            // and afterwards the runtime check
            renderer.useFastRowSource = enableByParsingReport( engine );
        }
        // The runtime check runs on every call only while the cached value is true; once false, it
        // stays false for this renderer.
        if(renderer.useFastRowSource && disableByRuntime( engine )) {
            renderer.useFastRowSource = Boolean.valueOf( false );
        }
        return renderer.useFastRowSource;
    }

    /**
     * Checks if the current database tables instance can be used by the row buffer source.
     * @param d the database tables to check
     * @return <code>true</code> if the BufferRowSource could be used, <code>false</code> otherwise.
     */
    public static boolean isValidForRowBuffer( DatabaseTables d )
    {
        // Checks only the report structure; buffer size and runtime conditions are not considered.
        return enableByParsingReport( d.getRenderer().getEngine() );
    }
}
