package com.inet.report.rowsource;

import com.inet.report.BaseUtils;
import com.inet.report.GroupSource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.list.StringList;
import com.inet.report.statistic.StatisticCounter;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * A implementation of a <code>RowSorce</code> based on a table-like structure but with an optional limit to the amount
 * of rows.
 *
 */
public class TableRowSource implements RowSource, Serializable {

    private static final long     serialVersionUID = 2686857404230353022L;

    private final StringList      fieldList;

    /** the report context */
    private GroupSource           context;

    /** the row cursor over the fetched data. */
    private RowCursor             cursor;

    /**
     * Indicates whether that records not displayed in the report content have to be discarded
     * immediately at the time of reading the data.
     */
    private boolean               discardRows;

    /**
     * Create a TableRowSource.
     *
     * @param rs the result set of the query
     * @param st the statement for the query
     * @param context the reports context, hold all configuration hints and etc.
     * @param exportfields the fields to read, or null for all fields
     * @throws SQLException if the result set could not be read
     */
    public TableRowSource( ResultSet rs, Statement st, GroupSource context, StringList exportfields ) throws SQLException {
        fieldList = exportfields;
        this.context = context;
        discardRows = context.isDiscardRows();
        // fetchData may replace cursor while it runs when rows are discarded. It is assigned here
        // only after fetching has finished.
        cursor = new RowCursor( fetchData( rs, st ), context );
        BaseUtils.logStep( "TableRowSource afterFetchingData" ); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    public boolean isFirst() {
        return cursor.isFirst();
    }

    /** {@inheritDoc} */
    public boolean isLast() {
        return cursor.isLast();
    }

    /** {@inheritDoc} */
    public boolean next() {
        return cursor.next();
    }

    /** {@inheritDoc} */
    public boolean previous() {
        return cursor.previous();
    }

    /** {@inheritDoc} */
    public void reset() {
        cursor.reset();
    }

    /** {@inheritDoc} */
    public void setRow( int rowIndex ) {
        cursor.setRow( rowIndex );
    }

    /** {@inheritDoc} */
    public int getRow() {
        return cursor.getRow();
    }

    /** {@inheritDoc} */
    public int getRowIndex() {
        return cursor.getRowIndex();
    }

    /** {@inheritDoc} */
    public int getRowCount() {
        return cursor.getRowCount();
    }

    /** {@inheritDoc} */
    public Object getValue( int position, boolean forCache ) {
        return getObject( position );
    }

    /** {@inheritDoc} */
    public Object getObject( int position ) {
        return cursor.getObject( position );
    }

    /** {@inheritDoc} */
    public boolean prepareRender() throws ReportException {
        if( context == null ) {
            BaseUtils.warning( "Renderer may not have been initialized" ); //$NON-NLS-1$
            return false;
        }

        return cursor.prepareRender();
    }

    /** {@inheritDoc} */
    public void setSortColumns( int[] columns ) {
        cursor.setSortColumns( columns );
    }

    /**
     * Stores the data fetched in the ResultSet in an array.
     *
     * @param rs the ResultSet
     * @param st the statement of the query, closed after reading
     * @throws SQLException if there was an exception accessing the result set
     */
    private Object[][] fetchData( ResultSet rs, Statement st ) throws SQLException {
        ArrayList<Object[]> rsData = new ArrayList<Object[]>();
        int count = 0;
        int discardCount = 0;

        try {
            final ResultSetRowReader rowReader = new ResultSetRowReader( rs, context, fieldList );
            // A single-row array is reused so that each row can be evaluated on its own before it
            // is kept.
            Object[][] rowCache = new Object[1][];
            int rowLimit = context.getRowLimit();
            // A limit of zero or less means the number of rows is not limited.
            if( rowLimit <= 0 ) {
                rowLimit = Integer.MAX_VALUE;
            }

            while( rs.next() ) {
                rowCache[0] = rowReader.readRow( rs );
                count++;

                if( discardRows ) {
                    // Wraps only the current row in a cursor and positions the context on it, so
                    // isRowDiscarded evaluates just this row.
                    cursor = new RowCursor( rowCache, context );
                    context.setRowSource( cursor );
                    context.setRow( 1 );

                    if( context.isRowDiscarded() ) {
                        // discard this row
                        discardCount++;
                        continue;
                    }
                }
                // Keep the row for processing
                rsData.add( rowCache[0] );

                // The row limit counts only rows that are kept; discarded rows do not count toward
                // it.
                if( rsData.size() > rowLimit ) {
                    throw new RowLimitException( "The row limit reached: " + rowLimit ); //$NON-NLS-1$
                }
            }

            // Closes the statement early. The finally block closes it again and ignores any
            // failure.
            try {
                if( st != null ) {
                    st.close();
                }
            } catch( SQLException e ) {
                BaseUtils.printStackTrace( e );
            }

            BaseUtils.info( "Data fetched. Records:" + count + " Discarded:" + discardCount ); //$NON-NLS-1$ //$NON-NLS-2$
            StatisticCounter.addRecordCounts( count, discardCount );

            // use a empty array for a good toArray() implementation.
            return rsData.toArray( new Object[0][0] );
        } catch( OutOfMemoryError e ) {
            // Logs how far fetching got and then rethrows the error.
            BaseUtils.error( ReportExceptionFactory.createReportExceptionWithCause( "ReadResultSetData. Fetched records: " + count + " discarded:" + discardCount, e ) ); //$NON-NLS-1$ //$NON-NLS-2$
            // let the out of memory error up the stack.
            throw e;
        } finally {
            try {
                if( st != null ) {
                    // close the statement to free up the database resources.
                    st.close();
                }
            } catch( Throwable ignored ) {
                // ignore, not relevant
            }
        }
    }

    /**
     * Returns the flags of the given position.
     */
    public byte getFlags( int callback ) {
        return cursor.getFlags( callback );
    }

    /*
     * Returns all flags for the current data row.
     */
    public int getRowFlags() {
        return cursor.getRowFlags();
    }

    /**
     * Delegates cleanup to the cursor.
     */
    public void finish() throws ReportException {
        cursor.finish();
    }

    public StringList getFieldList() {
        return fieldList;
    }
}
