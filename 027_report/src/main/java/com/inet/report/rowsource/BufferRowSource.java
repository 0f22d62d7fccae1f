/*
 * Serves the rows of a JDBC ResultSet to the report one at a time through a bounded RowBuffer. A
 * ResultSetReader fills that buffer in batches of a third of its size. next() calls fetchRows()
 * once the cursor passes two thirds of the buffered range or reaches its last row, so rows are
 * read as the report advances. When the report filters immediately, each batch is checked record
 * by record against the report filter, and rejected rows never enter the buffer. Nothing is sorted
 * here, and the selection marks only row 0 as a group start.
 */
package com.inet.report.rowsource;

import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.IntList;
import com.inet.report.list.RowBuffer;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class BufferRowSource implements RowSource, Serializable {

    private ResultSetReader rowFetcher;
    private RowBuffer rowBuffer;
    /**
     * Starts before the first row, so the first next() moves it to 0.
     */
    private int currentRow = -1;

    /**
     * Counts every fetched row, and discardedRows the ones the filter dropped; both only feed the
     * summary log written at end of data.
     */
    private int fetchedRows = 0;
    private int discardedRows = 0;
    /**
     * True when the report does not defer filtering, so fetchRows() applies the record filter
     * while filling the buffer.
     */
    private final boolean filtered;
    private boolean retainRows;

    private final int columnCount;
    private ReportRenderer report;

    /**
     * @param rs The resultset to read the row from.
     * @param statement The statement of the resultset
     * @param source The report
     * @param retainRows The value returned by isBufferedSource()
     * @throws SQLException If an error occoured.
     */
    public BufferRowSource( ResultSet rs, Statement statement, ReportRenderer source, boolean retainRows ) throws SQLException {
        this.retainRows = retainRows;
        this.report = source;
        filtered = !source.isFilterLater();
        int rowCount = 0;
        try {
            // If the property cannot be read, the size stays 0 and the clamp below raises it to 3.
            rowCount = source.getEngine().getReportProperties().getRowBufferSize();
        } catch (ReportException ex) {
        }
        if (rowCount < 3) {
            rowCount = 3;
        }
        // Each batch is a third of the buffer: with a size of 300 the reader hands over 100 rows
        // per nextRows() call and the buffer holds 300.
        rowFetcher = new ResultSetReader( rowCount / 3, source, statement, rs );
        columnCount = rowFetcher.getColumnCount();
        rowFetcher.start();

        rowBuffer = new RowBuffer( rowCount );
        if (ReportViewerSupport.isDebug()) {

            ReportViewerSupport.debug( new StringBuffer().append( "BufferRowSource size: " ).append( rowCount ).toString() );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.rowsource.RowSource#isBufferedSource()
     */
    public boolean isBufferedSource() {
        return retainRows;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isFirst() {
        if (currentRow == 0) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isLast() {
        if (currentRow == rowBuffer.getLastRow()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean next() {
        // Refill threshold with integer division: for first row 0 and size 300 a fetch happens
        // once the cursor is beyond row 200, or when it stands on the last buffered row.
        if (currentRow > rowBuffer.getFirstRow()
            + 2 * rowBuffer.size() / 3 || currentRow == rowBuffer.getLastRow()) {
            fetchRows();
            if (ReportViewerSupport.isDebug()) {

                ReportViewerSupport.debug( new StringBuffer().append( "Fetch data. Current row: " ).append( currentRow ).toString() );
            }
        }
        // The post-increment compares the old position: with last row 9, a cursor on 8 moves to 9
        // and returns true, while a cursor on 9 moves to 10 and returns false.
        if (currentRow++ < rowBuffer.getLastRow()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void last() {
        currentRow = rowBuffer.getLastRow();
    }

    /**
     * {@inheritDoc}
     */
    public void setCurrentRow( int row ) {
        if ((row < rowBuffer.getFirstRow() || row > rowBuffer.getLastRow())
                && row != -1) {
            ReportViewerSupport.error( new StringBuffer().append( "Row: " ).append( row ).append(
                " is not in buffer. Buffer first row: " ).append( rowBuffer.getFirstRow() ).append( ", last row: " ).append(
                rowBuffer.getLastRow() ).toString() );
        }
        currentRow = row;
    }

    /**
     * {@inheritDoc}
     */
    public int getCurrentRow() {
        return currentRow;
    }

    /**
     * {@inheritDoc}
     */
    public int getRowCount() {
        // Counts the rows buffered so far, not the size of the whole result set.
        return rowBuffer.getLastRow() + 1;
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * {@inheritDoc}
     */
    public Object getValue( int i, boolean format ) throws ReportException {
        // Outside the buffered range there is no row to read, so null is returned instead of an
        // error.
        if (rowBuffer.size() == -1 || currentRow < rowBuffer.getFirstRow()
                || currentRow > rowBuffer.getLastRow()) {
            return null;
        }
        if (i < 0 || i >= columnCount) {
            return null;
        }

        return rowBuffer.getRow( currentRow )[i];
    }

    /**
     * {@inheritDoc}
     */
    public boolean sortAndFilter() throws ReportException {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void fold( IntList filterList ) {
        // no effect
    }

    /**
     * {@inheritDoc}
     */
    public byte getSelection( int row ) {
        if (row == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public int getSelectionLength() {
        return rowBuffer.getLastRow() + 1;
    }

    /**
     * {@inheritDoc}
     */
    public void initSelection() throws ReportException {
        // no effect
    }

    /**
     * Loops until the buffer's last row moves, because a whole batch can be rejected by the
     * filter; a null or empty batch ends the data and closes the reader.
     */
    private void fetchRows() {
        if (rowFetcher == null) {
            return;
        }
        int bufferLastRow = rowBuffer.getLastRow();
        while (bufferLastRow == rowBuffer.getLastRow()) {
            Object[][] rows = null;
            try {
                // An interrupt leaves rows null, which is handled like end of data.
                rows = rowFetcher.nextRows();
            } catch (InterruptedException e) {
                ReportViewerSupport.printStackTrace( e );
            }
            if (rows == null || rows.length == 0) {
                ReportViewerSupport.info( new StringBuffer().append( "Data fetched with BufferRowSource. Records:" )
                    .append( fetchedRows ).append( " Discarded:" ).append( discardedRows ).toString() );

                close2();

                return;
            }
            fetchedRows += rows.length;
            // The report evaluates its filter against its current row source, so it points at the
            // batch while records 1 to n are checked, and is switched back to this source
            // afterwards.
            ArrayRowSource helpSource = new ArrayRowSource( rows, report );
            report.setRowSource( helpSource );
            for ( int ii = 0; ii < rows.length; ii++) {
                if (filtered) {
                    report.setCurrentRecord( ii + 1 );
                    if (report.isRecordFiltered()) { // record is filtered
                        discardedRows++;
                        continue;
                    }
                }
                rowBuffer.add( rows[ii] );
            }
            report.setRowSource( this );
        }
    }

    /**
     * Dropping the reader makes any later fetchRows() return at once.
     */
    public void close2() {
        if (rowFetcher != null) {
            rowFetcher.close();
        }
        rowFetcher = null;
    }
}
