package com.inet.report.rowsource;

import com.inet.report.BaseUtils;
import com.inet.report.ChartSource;
import com.inet.report.EngineReportExceptionFactory;
import com.inet.report.ReportException;
import com.inet.report.Report;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.statistic.UsageStatistics;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * RowSource that reads all rows of a JDBC result set into memory.
 */
public class DatabaseRowSource implements RowSource, Serializable {
    private ChartSource renderer;

    private ArrayRowSource cursor;

    private boolean discardOnFetch;

    private final DatabaseFieldList fieldInfo;

    /**
     * Creates a new DatabaseRowSource reading all rows of the given ResultSet. The Statement is closed after reading.
     * 
     * @param set The result set to be used for the RowSource
     * @param statement The statement, used to clean up fast
     * @param renderer The ChartSource to be used
     * @param cached true if cached
     * @param fieldInfo The field info list
     * @throws SQLException On error
     */
    public DatabaseRowSource( ResultSet set, Statement statement, ChartSource renderer, boolean cached,
            DatabaseFieldList fieldInfo )
            throws SQLException {
        // The whole result set is read in the constructor, and the statement is closed during that
        // read.
        this.fieldInfo = fieldInfo;
        this.renderer = renderer;
        // This must be set before fetchRows, which reads it for every row.
        discardOnFetch = !renderer.isValid();
        cursor = new ArrayRowSource( fetchRows( set, statement ), renderer, cached );
    }

    public boolean isCached() {
        return cursor.isCached();
    }

    public boolean isBeforeFirst() {
        return cursor.isBeforeFirst();
    }

    public boolean isAfterLast() {
        return cursor.isAfterLast();
    }

    public boolean isEmpty() {
        return cursor.isEmpty();
    }

    public void reset() {
        cursor.reset();
    }

    public void setPosition( int index ) {
        cursor.setPosition( index );
    }

    public int getPosition() {
        return cursor.getPosition();
    }

    public int getRowCount() {
        return cursor.getRowCount();
    }

    public int getFirstRowIndex() {
        return cursor.getFirstRowIndex();
    }

    public Object getValue( int col, boolean readOriginal ) {
        return cursor.getValue( col, readOriginal );
    }

    /**
     * Move to next row.
     * 
     * @return true if there are more rows
     */
    public boolean next() throws ReportException {
        if( renderer == null ) {
            BaseUtils.logWarn( "Renderer may not have been initialized" ); //$NON-NLS-1$
            return false;
        }
        return cursor.next();
    }

    /**
     * Tells the RowSource to use a sorted source, according to the given array.
     * 
     * @param indexOrder the column sort order
     */
    public void setSortOrder( int[] indexOrder ) {
        cursor.setSortOrder( indexOrder );
    }

    public byte getColumnType( int col ) {
        return cursor.getColumnType( col );
    }

    public int getColumnCount() {
        return cursor.getColumnCount();
    }

    /* (non-Javadoc)
     * @see com.inet.report.rowsource.RowSource#close()
     */
    @Override
    public void close() throws ReportException {
        cursor.close();
    }

    /**
     * @return The field list given at instantiation
     */
    public DatabaseFieldList getRowSourceInfo() {
        return fieldInfo;
    }

    /**
     * Reads every row. When discardOnFetch is set, each row is first offered to the renderer as a
     * one-row source at position 1. Rows the renderer reports as ready are counted as discarded
     * and not kept. An empty result set gives 0 rows.
     */
    private Object[][] fetchRows( ResultSet set, Statement statement ) throws SQLException {
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        int discarded = 0;
        int count = 0;
        try {
            // renderer must be a Report instance, or this cast throws ClassCastException.
            RowReader reader = new RowReader( set, (Report)renderer, fieldInfo );
            // This one-element holder is reused for every row, and only its slot changes.
            Object[][] data = new Object[1][];
            while( set.next() ) {
                data[0] = reader.readRow( set );
                count++;
                if( discardOnFetch ) {
                    // cursor points at the one-row source only during the fetch. The constructor
                    // replaces it with the full result.
                    cursor = new ArrayRowSource( data, renderer );
                    renderer.setRowSource( cursor );
                    renderer.setPosition( 1 );
                    if( renderer.isReady() ) {
                        discarded++;
                        continue;
                    }
                }
                rows.add( data[0] );
            }
            // The statement is closed after a full read. The finally block closes it again on
            // every path and ignores any failure.
            try {
                if( statement != null ) {
                    statement.close();
                }
            } catch( SQLException t ) {
                BaseUtils.printStackTrace( t );
            }
            BaseUtils.logInfo( "Data fetched. Records:" + count + " Discarded:" + discarded ); //$NON-NLS-1$ //$NON-NLS-2$
            UsageStatistics.recordRecords( count, discarded );
            return rows.toArray( new Object[0][0] );
        } catch( OutOfMemoryError e ) {
            // The counts reached so far are logged before the error is rethrown. Any SQLException
            // propagates unchanged.
            BaseUtils.logException( EngineReportExceptionFactory.createWrapException( renderer.getEngine(),
                "ReadResultSetData. Fetched records: " + count + " discarded:" + discarded, //$NON-NLS-1$ //$NON-NLS-2$
                e ) );
            throw e;
        } finally {
            try {
                if( statement != null ) {
                    statement.close();
                }
            } catch( Throwable t ) {
                // ignored
            }
        }
    }
}
