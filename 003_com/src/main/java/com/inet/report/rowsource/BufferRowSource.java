package com.inet.report.rowsource;

import com.inet.lib.list.ObjectArrayBuffer;
import com.inet.report.BaseUtils;
import com.inet.report.GroupSource;
import com.inet.report.ReportException;
import com.inet.report.list.DatabaseFieldList;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Allows streaming large results sets.<br>
 * <br>
 * Only a part of the loaded data is kept in the memory. The rows are fetched
 * asynchronously from a ResultSet and are only readable in the forward
 * direction. Fetched rows may be discarded by the renderer.
 * <p>
 * Each row receives a definite, sequential index. The row index starts with 0
 * and increases by 1 with each new row added to the buffer.
 * <p>
 * @see com.inet.report.rowsource.RowCursor
 */
public class BufferRowSource implements RowSource, Serializable {
	private static final long serialVersionUID = -4930801951481284709L;

	/**
	 * Current row
	 */
    private int currentRow = -1;

    /**
     * Renderer
     */
    private GroupSource renderer;

    /**
     * Number of columns
     */
    private final int columnCount;

    /**
     * Whether fetched rows are filtered by the renderer.
     */
    private final boolean filterRows;
    
    /**
     * A producer to load external data.
     */
    private ResultSetReader fetcher;
    
    /**
     * Internal buffer of loaded data
     */
    private ObjectArrayBuffer buffer;
    
    /**
     * Number of discarded data rows
     */
    private int discardedCount = 0;
    /**
     * Number of fetched data rows
     */
    private int fetchedCount = 0;

    /**
     * 
     * @param res a ResultSet with a visible ResultSetMetaData.
     * @param st an open Statement to construct an asynchronous producer. 
     * @param renderer a GroupSource.
     * @throws SQLException if reading the ResultSet fails.
     */ 
    public BufferRowSource(ResultSet res, Statement st, GroupSource renderer) throws SQLException {
        this.renderer = renderer;

        filterRows = renderer.isRowSourceOpen();
        
        int size = 0;

        try {
        	size = renderer.getEngine().getReportProperties().getRowBufferSize();
        } catch (ReportException e) {
        	// keep the minimum buffer size
        }
        
        // At 3, the value passed to the reader below is 1. For example, a size of 300 passes 100.
        if (size < 3) {
        	// The buffer needs at least three rows
        	size = 3;
        }
        
        fetcher = new ResultSetReader(size / 3, renderer, st, res);
        columnCount = fetcher.getColumnCount();
        renderer.getReportModel().addFetcher(fetcher);

        buffer = new ObjectArrayBuffer(size);
        
        if(BaseUtils.isDebug()) {
        	BaseUtils.debug("BufferRowSource size: " + size);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#isFirst()
     */
    public boolean isFirst() {
        return currentRow == 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#isLast()
     */
    public boolean isLast() {
        return currentRow == buffer.getLastRow();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#next()
     */
    public boolean next() {
        // Fetch more rows when the cursor comes near the end of the buffer
        if (currentRow > buffer.getFirstRow() + 2 * buffer.size() / 3 || currentRow == buffer.getLastRow()) {
            // Rows are fetched once the cursor passes two thirds of the buffer beyond its first
            // row, or reaches its last row. With first row 0 and size 300, fetching starts at row
            // 201.
            fetchRows();
            
            if (BaseUtils.isDebug()) {
            	BaseUtils.debug("Fetch data. Current row: " + currentRow);
            }
        }

        // Post-increment as in RowCursor: the cursor advances even when false is returned.
        return currentRow++ < buffer.getLastRow();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#previous()
     */
    public boolean previous() {
        // Moving before the buffered window only warns. The cursor still moves, and getObject then
        // returns null.
        if (currentRow - 1 < buffer.getFirstRow()) { 
            BaseUtils.warning("This row is not in buffer");
        }
            
        return buffer.getFirstRow() < currentRow--;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#reset()
     */
    public void reset() {
        currentRow = buffer.getLastRow(); 
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#setRow(int)
     */
    public void setRow(int row) {
        // -1 is accepted without a warning; it is the position before the first row and the
        // initial value.
        if ((buffer.getFirstRow() > row || buffer.getLastRow() < row) && row != -1) {
            BaseUtils.warning("Row: " + row + " is not in buffer. Buffer first row: " + buffer.getFirstRow() + ", last row: " + buffer.getLastRow());    
        }
        
        this.currentRow = row;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getRow()
     */
    public int getRow() {
        return currentRow;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getRowCount()
     */
    public int getRowCount() {
        return buffer.getLastRow() + 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getRowIndex()
     */
    public int getRowIndex() {
        return columnCount;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getValue(int, boolean)
     */
    public Object getValue(int index, final boolean obj) {
        return getObject(index);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getObject(int)
     */
    public Object getObject(final int index) {
        // Outside the buffered window or the column range, null is returned.
        if ((buffer.size() == -1) || currentRow < buffer.getFirstRow() || currentRow > buffer.getLastRow()) {
        	return null;
        }

        if (index < 0 || index >= columnCount) {
            return null;
        }
        
        return buffer.elementAt(currentRow)[index];
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#prepareRender()
     */
    public boolean prepareRender() throws ReportException {
    	return false;   
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#setSortColumns(int[])
     */
    public void setSortColumns(int[] sortedRows) { 
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getFlags(int)
     */
    public byte getFlags(int row) {
        // No group information is kept; only row 0 is flagged as a group start.
        return (byte) (row == 0 ? 1 : 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.RowSource#getRowFlags()
     */
    public int getRowFlags() {
        return buffer.getLastRow() + 1;
    }
    
    /**
     * Does nothing.
     * @throws ReportException a ReportException.
     */
    public void finish() throws ReportException {
    }

    /**
     * Fetch the next buffer rows from the result set and add them to the buffer.
     * The renderer can discard fetched rows if rows are filtered.
     */
    private void fetchRows() {
        if (fetcher == null) {
            return;
        }

        int lastIndex = buffer.getLastRow();

        // The loop repeats until at least one row is added, since the filter may discard a whole
        // chunk.
        while (lastIndex == buffer.getLastRow()) {
            Object[][] rows = null;

            try {
            	rows = fetcher.take();
            } catch (InterruptedException e) {
                // After an interrupt, rows stays null, which is handled as the end of the data.
                BaseUtils.printStackTrace(e);
            }

            // A null or empty chunk ends the data. The reader is shut down, and later calls return
            // at once.
            if (rows == null || rows.length == 0) {
        		BaseUtils.info("Data fetched with BufferRowSource. Records:" + fetchedCount + " Discarded:" + discardedCount);
                closeFetcher();
                return;
            }

            fetchedCount += rows.length;
            // The renderer evaluates hasRowOrder through its row source. It is therefore pointed
            // at a cursor over this chunk and restored below.
            renderer.setRowSource(new RowCursor(rows, renderer));

            for (int i = 0; i < rows.length; i++) {
                if (filterRows) {
                	// a row in the row list has no defined index, so we set an index to test the order
                	renderer.setCurrentRow(i+1);

                	if (!renderer.hasRowOrder()) {
                		buffer.addElement(rows[i]);
                	} else {
                		discardedCount++;
                	}
                	
                } else {
                	buffer.addElement(rows[i]);
                }
            }

            // Restore this row source on the renderer
            renderer.setRowSource(this);
        }
    }

    /**
     * Shutdown internal asynchronously ResultSetReader.
     * Stop fetching data from external source.
     */
    public void closeFetcher() {
        if (fetcher != null) {
            fetcher.shutdown();
        }
        // Cleared so that fetchRows returns immediately and a second call does nothing.
        fetcher = null;
    }

    /**
     * Returns null.
     */
    public DatabaseFieldList getFieldList() {
        return null;
    }
    
}
