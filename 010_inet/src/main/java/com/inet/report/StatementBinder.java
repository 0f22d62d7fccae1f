package com.inet.report;

import com.inet.report.database.coredata.CoreDataPaths;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.BufferRowSource;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.TableRowSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class StatementBinder {

    /**
     * This method checks if the BufferRowSource can be used.
     * 
     * @param engine the engine
     * @return true, if successful
     */
    private static boolean isBufferRowSourceAllowed( Engine engine ) {
        // Each rejecting branch appends its reason once to this shared prefix and returns
        // immediately, so only one reason is ever logged.
        StringBuilder sb = new StringBuilder( "BufferRowSource not used because: " );
        ReportContext rc = engine.renderer;
        if( rc.getGroupCount() != 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( sb.append( "this report contains groups." ) );
            }
            return false;
        }
        Fields fields = rc.getFields();
        if( fields.getSummaryFieldsCount() != 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( sb.append( "this report contains sum." ) );
            }
            return false;
        }
        // Check all special fields
        for( int i = 0; i < fields.getSpecialFieldsCount(); i++ ) {
            SpecialField sc = fields.getSpecialField( i );
            switch( sc.getSpecialType() ) {
                case 8:
                case 13:
                case 18:
                    if( sc.isUsed() ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( sb.append( "this report contains SpecialField: " + sc.getOperationName() ) );
                        }
                        return false;
                    }
                    break;
            }
        }
        try {
            // Check all area's
            int cnt = engine.getAreaCount();
            int i = 0;
            // cnt counts only non-null areas. Null slots are skipped without decrementing, so the
            // loop runs until that many non-null areas have been seen.
            while( cnt > 0 ) {
                Area a = engine.getArea( i );
                if( a != null ) {
                    cnt--;
                    // Check all sections
                    for( int s = 0; s < a.getSectionCount(); s++ ) {
                        Section section = a.getSection( s );
                        Element[] elements = section.getElements();
                        for( int e = 0; e < elements.length; e++ ) {
                            if( elements[e] instanceof CrossTab || elements[e] instanceof Chart2 ) {
                                if( BaseUtils.isDebug() ) {
                                    BaseUtils.debug( sb.append( "this report contains chart or crosstab." ) );
                                }
                                return false;
                            }
                        }
                    }
                }
                i++;
            }
            // Only logs. The buffer size itself is checked by isBufferRowSourceUsed.
            if( engine.getReportProperties().getRowBufferSize() != 0 ) {
                BaseUtils.info( "Use BufferRowSource" );
            }
        } catch( ReportException ex ) {
            // A ReportException during the area scan ends the checks with the same result as a
            // report that passed them.
            return true;
        }
        return true;
    }

    /**
     * Checks whether the BufferRowSource must not be used because of the current runtime state.
     * 
     * @param engine the engine
     * @return true, if the BufferRowSource must not be used
     */
    private static boolean canUseBufferRowSourceAtRuntime( Engine engine ) {
        StringBuilder sb = new StringBuilder( "BufferRowSource not used by runtime because: " );
        ReportContext rc = engine.renderer;
        if( CoreDataPaths.isLogData() ) { // writering core files enabled
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( sb.append( "writing core files enabled." ) );
            }
            return true;
        }

        if( rc.getReportData().isReadDistinct() ) { // readDistinct property enabled
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( sb.append( "distinct property is enabled." ) );
            }
            return true;
        }

        // Sorting is prepared first so that isLocalSorting reflects the current sort setup.
        rc.prepareSorting();
        if( rc.getReportData().isLocalSorting() ) {
            sb.append( "sorting was not executed on database " );
            // check sorting of fields
            if( rc.getGroupCount() != 0 ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( sb.append( "and the count of groups is not 0." ) );
                }
                return true;
            }

            Fields fields = rc.getFields();
            // With IgnoreSorting set, local sort fields do not block the buffer; only groups do.
            if( rc.getReportProperties().isIgnoreSorting() ) {
                // IgnoreSorting property is activated.
            } else if( fields.getSortFieldsCount() != 0 ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( sb.append( "and the count of sort fields is not 0." ) );
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Create a row source for create the table cache.
     * 
     * @param resultSet the result of the query
     * @param st orginal statement
     * @param rc The report context for reading the data. It also contains the fetch size.
     * @return The wrapper for the result of the statement
     * @throws SQLException if the statement can not be executed.
     */
    public static RowSource createRowSource( ResultSet resultSet, Statement st, ReportContext rc, DatabaseFieldList fieldList ) throws SQLException {
        // The st parameter is only passed on the buffered path; the default path reads the
        // statement from rc instead.
        if( isBufferRowSourceUsed( rc ) ) {
            return new BufferRowSource( resultSet, st, rc.getReportData() );
        }
        return createDefaultRowSource( resultSet, rc, fieldList );
    }

    /**
     * Create a row source for create the table cache.
     * 
     * @param resultSet the result of the query
     * @param rc The report context for reading the data. It also contains the fetch size.
     * @return The wrapper for the result of the statement
     * @throws SQLException if the statement can not be executed.
     */
    public static RowSource createDefaultRowSource( ResultSet resultSet, ReportContext rc, DatabaseFieldList fieldList ) throws SQLException {
        // The fallback applies only when the context reports unlimited pages. In every other case
        // the SQLException is rethrown unchanged.
        try {
            return new TableRowSource( resultSet, rc.statement, rc.getReportData(), fieldList );
        } catch( SQLException e ) {
            if( rc.isUnlimitedPages() ) {
                BaseUtils.error( "Data fetching is canceled because engine was stopped." );
                // Returns an ArrayRowSource built without the result set, so the caller gets a row
                // source instead of an exception.
                return new ArrayRowSource();
            } else {
                throw e;
            }
        }
    }

    /**
     * Check report properties and set the fetch size for the new statement.
     * 
     * @param rc The report context for reading the data. It does contains the fetch size.
     * @param st The new statement
     */
    public static void setFetchSizeForStatement( ReportContext rc, Statement st ) {
        try {
            if( isBufferRowSourceUsed( rc ) ) {
                int rowSize = rc.getEngine().getReportProperties().getRowBufferSize();
                // Clamping keeps the fetch size at least 1, since JDBC reads 0 as "driver
                // default". A buffer size of 300 gives a fetch size of 100; 0, 1, 2 or a negative
                // value all give 1.
                if( rowSize < 3 ) {
                    rowSize = 3;
                }
                st.setFetchSize( rowSize / 3 );
            }
        } catch( Throwable t ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Setting fetch size failed. " + t.getClass() + "  " + t.getMessage() );
            }
        }
    }

    /**
     * Check report properties and set the fetch size for the new result set.
     *
     * @param rc The report context for reading the data. It does contains the fetch size.
     * @param rs The new result set
     */
    public static void setFetchSizeForResultSet( ReportContext rc, ResultSet rs ) {
        try {
            if( isBufferRowSourceUsed( rc ) ) {
                int rowSize = rc.getEngine().getReportProperties().getRowBufferSize();
                if( rowSize < 3 ) {
                    rowSize = 3;
                }
                rs.setFetchSize( rowSize / 3 );
            }
        } catch( Throwable t ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Setting fetch size failed. " + t.getClass() + "  " + t.getMessage() );
            }
        }
    }

    /**
     * Test if the buffer row source can be use for the report.
     */
    public static boolean isBufferRowSourceUsed( ReportContext rc ) {
        Engine engine = rc.getEngine();
        try {
            if( engine.getReportProperties().getRowBufferSize() == 0 ) {
                return false;
            }
        } catch( ReportException ex ) {
            return false;
        }
        // The static report checks are cached per context in bufferRowSourceUsed. The runtime
        // checks below still run on every call while the cached value is true.
        if( rc.bufferRowSourceUsed == null ) {// check isBufferRowSourceAllowed(engine) once
            rc.bufferRowSourceUsed = isBufferRowSourceAllowed( engine );
        }
        if( rc.bufferRowSourceUsed ) { // if allowed
            if( canUseBufferRowSourceAtRuntime( engine ) ) {// check BufferRowSource at runtime
                // Once a runtime check vetoes the buffer, the cached false sticks for this
                // context, and later calls skip both checks.
                rc.bufferRowSourceUsed = new Boolean( false );
            }
        }

        return rc.bufferRowSourceUsed;
    }

    /**
     * Test if the buffer row source must be use for the database tables.
     */
    public static boolean isBufferRowSourceUsedForTables( DatabaseTables databaseTables ) {
        Engine engine = databaseTables.getRenderer().getEngine();
        // Uses neither the per-context cache nor the runtime checks, so it can return true where
        // isBufferRowSourceUsed returns false.
        return isBufferRowSourceAllowed( engine );
    }
}
