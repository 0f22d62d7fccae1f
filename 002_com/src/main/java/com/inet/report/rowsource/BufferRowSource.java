package com.inet.report.rowsource;

import com.inet.lib.list.ObjectArrayBuffer;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportRowSource;
import com.inet.report.list.JoinOrder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * RowSource that reads its rows from a buffer which is filled asynchronously by a RowFetcher.
 *
 */

public class BufferRowSource implements RowSource {


    /**
     * -1 means before the first row; the first next() moves to 0.
     */
    private int currentRow = -1;

    /**
     * The context that evaluates groups and filters for the rows.
     */
    private ReportRowSource renderContext;

    /**
     * Number of columns in the ResultSet.
     */
    private final int columnCount;

    /**
     * Buffer of the fetched rows which are returned on calls to getObject(column).
     */
    private ObjectArrayBuffer rowBuffer;
    

    /**
     * Thread for data fetching..
     */
    private RowFetcher dataFetcher;

    /**
     * Whether the fetched rows are checked against the row filter.
     */
    private final boolean applyRowFilter;

    private int discardedCount = 0;

    private int recordCount = 0;
    
    
    /**
     * Creates a new BufferRowSource object with the ResultSet which is to be used as the
     * raw data source.
     *
     * @param rs Raw data source to be used.
     * @param st statement which is to be closed if all data is fetched.
     * @param renderContext the context that evaluates groups and filters
     * @throws SQLException on database errors
     */
    public BufferRowSource(ResultSet rs, Statement st, ReportRowSource renderContext) throws SQLException {
        this.renderContext = renderContext;

        applyRowFilter = renderContext.isCurrentRowValid();
        int bufferSize = 0;
        try {
            bufferSize = renderContext.getEngine().getReportProperties().getRowBufferSize();
        } catch (ReportException e) {
            // ignore, the minimum size is used below
        }
        // At least 3, so each fetch of a third of the buffer takes at least one row. Example: 300
        // gives chunks of 100 rows.
        if (bufferSize < 3) {
            bufferSize = 3;
        }

        dataFetcher = new RowFetcher(bufferSize/3, renderContext, st, rs);
        columnCount = dataFetcher.getColumnCount();
        
        // From here on the fetcher runs asynchronously; rows reach the buffer only through
        // fetchRows.
        renderContext.getDataEngine().start(dataFetcher);
        
        rowBuffer = new ObjectArrayBuffer(bufferSize);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("BufferRowSource size: "+bufferSize);
        }
    }

    @Override
    public boolean isFirst() {
        return currentRow == 0;
    }

    @Override
    public boolean isLast() {
        return currentRow == rowBuffer.getLastRow();
    }

    @Override
    public boolean next() {

        // Refills ahead of need. Example: with a first row of 0 and size() of 300, a fetch starts
        // once currentRow passes 200, or at the last buffered row.
        if (currentRow > (rowBuffer.getFirstRow()+ 2* rowBuffer.size() / 3) || currentRow == rowBuffer.getLastRow()) {
            // current row is more than 2/3 of the buffer size above the first row in the buffer
            fetchRows();
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Fetch data. Current row: "+ currentRow);
            }
        }
        // Post-increment, so currentRow passes the last row when false is returned.
        return currentRow++ < rowBuffer.getLastRow();

    }

    @Override
    public boolean previous() {
        // This only warns; the cursor still moves to a row that may no longer be buffered.
        if (currentRow -1 < rowBuffer.getFirstRow()) {
            BaseUtils.warning("This row is not in buffer");
        }
        return rowBuffer.getFirstRow() < currentRow--;
    }

    @Override
    public void moveToLast() {
        currentRow = rowBuffer.getLastRow();
    }

    @Override
    public void moveTo(int row) {
        // -1 is accepted without a warning to reset the cursor before the first row.
        if ((row<rowBuffer.getFirstRow() || row> rowBuffer.getLastRow()) && row!=-1) {
            BaseUtils.warning("Row: "+row+" is not in buffer. Buffer first row: "+rowBuffer.getFirstRow()+", last row: "+rowBuffer.getLastRow());
        }
        currentRow = row;
    }

    @Override
    public int getCurrentRow() {
        return currentRow;
    }

    @Override
    public int getRowCount() {
        return rowBuffer.getLastRow() + 1;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public Object getObject(int index) {
        // Rows outside the buffered window read as null.
        if (rowBuffer.size() == -1 || currentRow < rowBuffer.getFirstRow() || currentRow > rowBuffer.getLastRow()) {
            return null;
        }
        if (index < 0 || index >= columnCount) {
            return null;
        }
        Object value = rowBuffer.elementAt(currentRow)[index];
        return value;
    }

    @Override
    public boolean init() throws ReportException {
        // not supported by this RowSource
        return false;
    }

    @Override
    public void removeRows(int[] rowsToRemove) {
        // not supported by this RowSource
    }

    @Override
    public byte getRowLevel(int column) {
        // There is no grouping here: only the first row starts a group.
        return (byte)(column == 0 ? 1 : 0);
    }

    @Override
    public int getRowLevelCount() {
        return rowBuffer.getLastRow() + 1;
    }

    @Override
    public void groupRows() throws ReportException {
        // not supported by this RowSource
    }

    private void fetchRows() {
        if (dataFetcher == null) {
            return;
        }
        int lastRow = rowBuffer.getLastRow();
        // Repeats until at least one row has been added, since a whole chunk can be filtered out.
        while (lastRow == rowBuffer.getLastRow()) {
            Object[][] data;
            data = null;
            try {
                data = dataFetcher.takeRows();
            } catch (InterruptedException e) {
                BaseUtils.printStackTrace(e);
            }
            // An empty chunk, or an interrupted wait, ends fetching for good.
            if (data == null || data.length == 0) {
                BaseUtils.info("Data fetched with BufferRowSource. Records:"+ recordCount +" Discarded:"+ discardedCount);
                closeFetcher();
                return;
            }
            recordCount += data.length;

            // evaluate the fetched rows with an array rowsource
            ArrayRowSource rs = new ArrayRowSource(data, renderContext);
            // The context evaluates the filter on the chunk through an ArrayRowSource and must be
            // switched back to this source afterwards.
            renderContext.setRowSource(rs);

            // add the fetched rows that pass the filter
            for (int i = 0; i < data.length; i++) {
                if (applyRowFilter) {
                    // Chunk index i is passed as i + 1.
                    renderContext.setCurrentRow(i + 1);
                    if (!renderContext.isFiltered()) {
                        rowBuffer.addElement(data[i]);
                    } else {
                        discardedCount++;
                    }
                } else {
                    rowBuffer.addElement(data[i]);
                }
            }
            renderContext.setRowSource(this);
        }
    }

    /**
     * Can be called repeatedly; afterwards fetchRows returns at once.
     */
    public void closeFetcher() {
        if (dataFetcher != null) {
            dataFetcher.shutdown();
        }
        dataFetcher = null;
    }

    @Override
    public JoinOrder getRowIndex() {
        return null;
    }

}
