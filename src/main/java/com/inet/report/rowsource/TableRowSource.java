/*
 * Reads every row of a JDBC result set into memory when constructed and then hands all navigation,
 * sorting, row removal and group-mark queries to an ArrayRowSource built over that array. While
 * reading, each row can be run through the report's record selection, and rejected rows are
 * dropped before they reach the array. The report, the required columns and the local-filter flag
 * are set in the constructor before the read begins, because the read uses all three.
 */
package com.inet.report.rowsource;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.RowSourceBase;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.statistic.Accumulator;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * This RowSource handle a database resultset and implements all methods from the RowSource Interface.
 */
public class TableRowSource implements RowSource, Serializable {

    private static final long serialVersionUID = 2686857404230353022L;

    /**
     * Supplies the row limit, the record selection and the local-filter setting; the row source is
     * also installed on it during local filtering.
     */
    private RowSourceBase report;

    /**
     * During local filtering this is briefly a one-row source for the record being tested. The
     * constructor then replaces it with the source over all kept rows.
     */
    private ArrayRowSource rowSource;

    private boolean filterLocally;

    private final DatabaseFieldList requiredColumns;


    /**
     * Constructor.
     *
     * @param resultSet the resultset
     * @param statement the statement. It would be close in this method.
     * @param report The report that holds this TableRowSource, needed for summary fields.
     * @param requiredColumns the columns required from the data source
     * @throws SQLException SQLException
     */
    public TableRowSource( ResultSet resultSet, Statement statement, RowSourceBase report, DatabaseFieldList requiredColumns )
            throws SQLException {
        this.requiredColumns = requiredColumns;
        this.report = report;
        // Must be read before readResultSetData, which tests this flag for every fetched row.
        filterLocally = report.getExecuteLocalFilter();
        rowSource = new ArrayRowSource( readResultSetData( resultSet, statement ), report );
        BaseUtils.debugMemory( "TableRowSource afterFetchingData" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFirst() {
        return rowSource.isFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLast() {
        return rowSource.isLast();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() {
        return rowSource.next();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean previous() {
        return rowSource.previous();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void last() {
        rowSource.last();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRowPosition( int rowPosition ) {
        rowSource.setRowPosition( rowPosition );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowPosition() {
        return rowSource.getRowPosition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowLength() {
        return rowSource.getRowLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount() {
        return rowSource.getRowCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( int index, boolean groupValue ) {
        // The flag is ignored, so raw and transformed reads return the same value.
        return getObject( index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( int columnindex ) {
        return rowSource.getObject( columnindex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sort() throws ReportException {
        // With no report set, the method warns and returns false without sorting.
        if( report == null ) {
            BaseUtils.warning( "Renderer may not have been initialized" );
            return false;
        }
        return rowSource.sort();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeRows( int[] rows ) {
        rowSource.removeRows( rows );
    }

    /**
     * @param rs the RecordSet to read data from
     * @param statement the statement that was used to create the resultset. It will be close.
     */
    private Object[][] readResultSetData( ResultSet rs, Statement statement ) throws SQLException {
        List<Object[]> record = new ArrayList<Object[]>();
        // Only rows rejected by local filtering are counted here. They are also logged and passed
        // to Accumulator.countRecords.
        int discarded = 0;
        int fetched = 0;
        try {
            RowReader rowReader = new RowReader( rs, report, requiredColumns );
            // A one-element holder, so the current record can be wrapped as a single-row source
            // for the selection formula. Slot 0 is overwritten on every pass, and kept rows are
            // stored by reference first.
            Object[][] dataBuffer = new Object[1][];
            int rowLimit = report.getRowLimit();
            // Zero or a negative limit means no limit.
            if( rowLimit <= 0 ) {
                rowLimit = Integer.MAX_VALUE;
            }
            while( rs.next() ) {
                dataBuffer[0] = rowReader.readRecord( rs );
                fetched++;
                if( filterLocally ) {
                    // evaluate the record selection against the single current record
                    rowSource = new ArrayRowSource( dataBuffer, report );
                    report.setRowSource( rowSource );
                    report.setRowPosition( 1 );
                    // A true result means the record is excluded: it is counted as discarded and
                    // never stored.
                    if( report.filterRecordSelection() ) {
                        discarded++;
                        continue;
                    }
                }
                record.add( dataBuffer[0] );
                // Only kept rows count toward the limit. With a limit of 100, storing the 101st
                // row throws and aborts the read.
                if( record.size() > rowLimit ) {
                    throw new RowSourceBrokenException( "The row limit reached: " + rowLimit );
                }
            }
            try {
                // The result set is closed only when reading finishes normally. A failure to close
                // is logged and does not fail the read.
                rs.close();
            } catch( SQLException e ) {
                BaseUtils.printStackTrace( e );
            }
            BaseUtils.info( "Data fetched. Records:" + fetched + " Discarded:" + discarded );
            Accumulator.countRecords( fetched, discarded );
            return record.toArray( new Object[0][0] );
        } catch( OutOfMemoryError e ) {
            // The error is logged with the fetched and discarded counts so far, then rethrown
            // unchanged.
            BaseUtils.error( ReportExceptionFactory
                    .createReportExceptionWithCauseOutOfMemoryError( "ReadResultSetData. Fetched records: " + fetched
                        + " discarded:"
                        + discarded,
                            e ) );
            throw e;
        } finally {
            // Runs on every exit path, including the row-limit exception and OutOfMemoryError, so
            // the statement is always closed.
            try {
                if( statement != null ) {
                    statement.close();
                }
            } catch( SQLException e ) {
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getGroupChangeMarksElement( int index ) {
        return rowSource.getGroupChangeMarksElement( index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupChangeMarksLength() {
        return rowSource.getGroupChangeMarksLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleSortedData() throws ReportException {
        rowSource.handleSortedData();
    }

    @Override
    public DatabaseFieldList getRequiredColumns() {
        return requiredColumns;
    }

}
