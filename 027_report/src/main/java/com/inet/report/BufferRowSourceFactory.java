package com.inet.report;

import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.BufferRowSource;
import com.inet.report.rowsource.ResultSetRowSource;
import com.inet.report.rowsource.RowSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Factory for {@link BufferRowSource}.
 */
public final class BufferRowSourceFactory {

    /**
     * Private method to check the initial conditions of a report to use the
     * {@link BufferRowSource}.
     * 
     * @param engine
     *            the report engine
     * @return true if the {@link BufferRowSource} is usable
     */
    private static boolean isBufferRowSourceUsable( Engine engine ) {
        // Checks the report conditions that rule out the buffer. The first one that fails returns
        // false and is traced.
        StringBuffer trace = new StringBuffer( "BufferRowSource not used because: " );
        // Check if groups are used
        try {
            if( engine.getGroupCount() != 0 ) {
                if( ReportViewerSupport.isDetailEnabled() ) {
                    ReportViewerSupport.logDebug( trace.append( "this report contains groups." ) );
                }
                return false;
            }

            Fields fields = engine.getFields();
            // Check if summarized fields exist
            if( fields.getSummaryFieldsCount() != 0 ) {
                if( ReportViewerSupport.isDetailEnabled() ) {
                    ReportViewerSupport.logDebug( trace.append( "this report contains sum." ) );
                }
                return false;
            }
            // special fields that prevent the buffer
            for( int i = 0; i < fields.getSpecialFieldsCount(); i++ ) {
                SpecialField special = fields.getSpecialField( i );
                switch( special.getSpecialType() ) {
                    // Special types 8, 13 and 18 block the buffer only when they are used.
                    case 8:
                    case 13:
                    case 18:
                        if( special.isUsed() ) {
                            if( ReportViewerSupport.isDetailEnabled() ) {
                                ReportViewerSupport.logDebug( trace.append( "this report contains SpecialField: "
                                    + special.getOperationName() ) );
                            }
                            return false;
                        }
                    default:
                        // ignore
                        break;
                }
            }
        } catch( ReportException ex ) {
            ReportViewerSupport.logTrace( ex );
            return false;
        }

        // check for specials areas
        try {
            int count = engine.getAreaCount();

            // Area indexes may have gaps, so the loop runs until count non-null areas have been
            // seen, not count indexes.
            for( int i = 0; count > 0; i++ ) {
                Area area = engine.getArea( i );
                if( area != null ) {
                    count--;
                    int sectionCount = area.getSectionCount();
                    for( int j = 0; j < sectionCount; j++ ) {
                        Element[] elements = area.getSection( j ).getElements();
                        for( int k = 0; k < elements.length; k++ ) {
                            // are there any charts or crosstabs
                            if( elements[k] instanceof CrossTab || elements[k] instanceof Chart ) {
                                if( ReportViewerSupport.isDetailEnabled() ) {
                                    ReportViewerSupport.logDebug( trace.append( "this report contains chart or crosstab." ) );
                                }
                                return false;
                            }
                        }
                    }
                }
            }

            // Reaching this point means the report qualifies, whatever the buffer size is.
            if( engine.getReportProperties().getRowBufferSize() != 0 ) {
                ReportViewerSupport.logMessage( (Object) "Use BufferRowSource" );
            }
        } catch( ReportException ex ) {
            //nothing to do, this should never happen
        }
        // The BufferRowSource is usable for the engine,
        // must be also enabled by the ReportContext.
        return true;
    }

    /**
     * Private method to check the runtime conditions.
     * 
     * @param engine
     *            the report engine
     * @return true if the {@link BufferRowSource} is blocked at runtime.
     */
    private static boolean isBufferRowSourceBlockedByRuntime( Engine engine ) {
        // Special case, writing core files enabled
        {
            // These conditions can change while the report runs, so they are checked on every
            // call.
            StringBuffer trace = new StringBuffer( "BufferRowSource not used by runtime because: " );
            // When data logging is on, the buffer is never used.
            if( ReportViewerSupport.isLogData() ) {
                if( ReportViewerSupport.isDetailEnabled() ) {
                    ReportViewerSupport.logDebug( trace.append( "writing core files enabled." ) );
                }
                return true;
            }

            // if distinct, this could not works
            if( engine.reportData.isDistinct() ) {
                if( ReportViewerSupport.isDetailEnabled() ) {
                    ReportViewerSupport.logDebug( trace.append( "distinct property is enabled." ) );
                }
                return true;
            }
            DatabaseTables tables = engine.reportData.databaseTables;
            // Check if sort on database
            if( !tables.sorted ) {
                trace.append( "sorting was not executed on database " );
                try {
                    if( engine.getGroupCount() != 0 ) {
                        if( ReportViewerSupport.isDetailEnabled() ) {
                            ReportViewerSupport.logDebug( trace.append( "and the count of groups is not 0." ) );
                        }
                        return true;
                    }
                } catch( ReportException ex ) {
                    // ignore
                }
                Fields fields;
                boolean sortingEnabled;
                try {
                    fields = engine.getFields();
                    // This default is kept when the ignore-sorting lookup fails, so sort fields
                    // still block the buffer.
                    sortingEnabled = true;
                } catch( ReportException ex ) {
                    if( ReportViewerSupport.isDetailEnabled() ) {
                        ReportViewerSupport.logDebug( (Object) "BufferRowSource not used by runtime because:" );
                    }
                    ReportViewerSupport.logTrace( ex );
                    return true;
                }
                try {
                    sortingEnabled = !engine.getReportProperties().isIgnoreSorting();
                } catch( ReportException ex ) {
                    ReportViewerSupport.logWarning( "Engine is finished." );
                    ex.printStackTrace();
                }
                // Check if sort fields exist
                if( sortingEnabled && fields.getSortFieldsCount() != 0 ) {
                    if( ReportViewerSupport.isDetailEnabled() ) {
                        ReportViewerSupport.logDebug( trace.append( "and the count of sort fields is not 0." ) );
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates an appropriate {@link RowSource} for this report to read the data
     * from the ResultSet.
     * <p>
     * If the BufferRowSource is enabled for the report, a {@link BufferRowSource}
     * is created, else a {@link ResultSetRowSource}.
     * </p>
     * 
     * @param rs
     *            the Resultset with the report data
     * @param reportContext
     *            the current ReportContext
     * @param fields
     *            the active database field for the ResultSet
     * @return the RowSource to read the ResultSet
     * @throws SQLException
     *             if any error on reading the ResultSet
     */
    public static RowSource createRowSource( ResultSet rs, ReportContext reportContext, DatabaseFieldList fields )
            throws SQLException {
        // only if the size is bigger then 0, the ROW_BUFFERED is used.
        if( isBufferRowSourceEnabled( reportContext ) ) {
            // The buffered source ignores the field list.
            return new BufferRowSource( rs, reportContext.rowMode, reportContext, reportContext.bufferSize );
        } else {
            if( fields == null ) {
                return new ResultSetRowSource( rs, reportContext.rowMode, reportContext, reportContext.bufferSize );
            } else {
                return new ResultSetRowSource( rs, reportContext.rowMode, reportContext, reportContext.bufferSize, fields );
            }
        }
    }

    /**
     * Sets the fetch size of the statement to a third of the row buffer size
     * if the BufferRowSource is enabled.
     * 
     * @param reportContext
     *            the related report
     * @param ps
     *            the statement
     */
    public static void applyFetchSize( ReportContext reportContext, Statement ps ) {
        try {
            if( isBufferRowSourceEnabled( reportContext ) ) {
                int size = reportContext.getEngine().getReportProperties().getRowBufferSize();
                // The minimum is 3, so the fetch size is at least 1. A buffer of 300 gives 100.
                if( size < 3 ) {
                    size = 3;
                }
                ps.setFetchSize( size / 3 );
            }
            // ignore all errors
        } catch( Throwable t ) {
            if( ReportViewerSupport.isDetailEnabled() ) {
                ReportViewerSupport.logDebug( (Object) ( "Setting fetch size failed. " + t.getClass() + "  " + t.getMessage() ) );
            }
        }
    }

    /**
     * Same as the Statement version, applied to an open ResultSet.
     */
    public static void applyFetchSize( ReportContext reportContext, ResultSet rs ) {
        try {
            if( isBufferRowSourceEnabled( reportContext ) ) {
                int size = reportContext.getEngine().getReportProperties().getRowBufferSize();
                if( size < 3 ) {
                    size = 3;
                }
                rs.setFetchSize( size / 3 );
            }
            // ignore all errors
        } catch( Throwable t ) {
            if( ReportViewerSupport.isDetailEnabled() ) {
                ReportViewerSupport.logDebug( (Object) ( "Setting fetch size failed. " + t.getClass() + "  " + t.getMessage() ) );
            }
        }
    }

    /**
     * Returns true if the BufferRowSource can be used for the report.
     * <p>
     * The result of the initial check is cached in the ReportContext,
     * the runtime conditions are checked on every call.
     * </p>
     * 
     * @param rc
     *            the related report
     * @return true if the BufferRowSource can be used for the report.
     */
    public static boolean isBufferRowSourceEnabled( ReportContext rc ) {
        Engine engine = rc.getEngine();
        try {
            // A buffer size of 0 disables the buffer without caching anything.
            if( engine.getReportProperties().getRowBufferSize() == 0 ) {
                return false;
            }
        } catch( ReportException ex ) {
            // the Engine is finished
            return false;
        }
        // Initial use AND runtime use
        if( rc.bufferRowSourceUsable == null ) {
            rc.bufferRowSourceUsable = new Boolean( isBufferRowSourceUsable( engine ) );
        }
        // A runtime block is stored permanently, so the buffer stays off for this context even
        // after the cause goes away.
        if( rc.bufferRowSourceUsable.booleanValue() && isBufferRowSourceBlockedByRuntime( engine ) ) {
            // set this to false
            rc.bufferRowSourceUsable = new Boolean( false );
        }
        // return
        return rc.bufferRowSourceUsable.booleanValue();
    }

    /**
     * Returns true if the BufferRowSource can be used for the report.
     * <p>
     * Only the initial conditions of the report are checked, not the runtime conditions
     * like the method {@link #isBufferRowSourceEnabled(ReportContext)} does.
     * </p>
     * 
     * @param databaseTables
     *            the related report
     * @return true if the BufferRowSource can be used for the report.
     */
    public static boolean isTablesBufferRowSourceUsable( DatabaseTables databaseTables ) {
        // Skips both the buffer size check and the cache, and evaluates the report again on each
        // call.
        return isBufferRowSourceUsable( databaseTables.reportContext.getEngine() );
    }
}
