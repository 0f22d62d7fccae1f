package com.inet.report.rowsource;

import com.inet.lib.list.ObjectArrayBuffer;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportSettings;
import com.inet.report.list.DatabaseFieldList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads a ResultSet through a background reader into a ring buffer holding only a window of rows,
 * optionally dropping filtered rows while fetching.
 */
public class BufferRowSource implements RowSource {

	/**
	 * -1 means before the first row.
	 */
	private int currentRow = -1;

	private ReportSettings renderer;

	/**
	 * number of fields per record
	 */
	private final int fields;

	/**
	 * is Remove Rows (Sort, Filter) activated
	 */
	private final boolean filterRows;

	/**
	 * sets the objects in an array buffer to read faster
	 */
	private ResultSetReader fetcher;

	/**
	 * stores the received data
	 */
	private ObjectArrayBuffer ringBuffer;

	private int discardedCount = 0;
	private int fetchedCount = 0;

	/**
	 * RowSource implementation based on SQL ResultSet
	 * 
	 * @param resultSet
	 *            the ResultSet containing the data
	 * @param stmt
	 *            the statement of the ResultSet
	 * @param _renderer
	 *            the renderer
	 */
	public BufferRowSource( ResultSet resultSet, Statement stmt, ReportSettings _renderer ) throws SQLException {
		this.renderer = _renderer;
		filterRows = renderer.isFilterRows();
		// determine the size of the array
		int bufferSize = 0;
		try {
			bufferSize = renderer.getEngine().getReportProperties().getRowBufferSize();
		} catch( ReportException e ) {
		}

		// At least 3, so every batch of bufferSize / 3 rows is non-empty: 300 gives batches of
		// 100.
		if( bufferSize < 3 ) {
			bufferSize = 3;
		}
		fetcher = new ResultSetReader( bufferSize / 3, renderer, stmt, resultSet );
		fields = fetcher.getColumnCount();
		renderer.getReportEngine().addReader( fetcher );
		ringBuffer = new ObjectArrayBuffer( bufferSize );

		if( BaseUtils.isDebug() ) {
			BaseUtils.debug( "BufferRowSource size: " + bufferSize );
		}
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#isFirst()
	 */
	@Override
	public boolean isFirst() {
		return currentRow == 0;
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#isLast()
	 */
	@Override
	public boolean isLast() {
		return currentRow == ringBuffer.getLastRow();
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#next()
	 */
	@Override
	public boolean next() {
		// Fetches once the current row passes two thirds of the window or reaches its end, e.g.
		// past 200 for first row 0 and size 300.
		if( currentRow > ringBuffer.getFirstRow() + 2 * ringBuffer.size() / 3
			|| currentRow == ringBuffer.getLastRow() ) { // last third of buffer or end of buffer
			fetchBatch();
			if( BaseUtils.isDebug() ) {
				BaseUtils.debug( "Fetch data. Current row: " + currentRow );
			}
		}
		return currentRow++ < ringBuffer.getLastRow();
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#previous()
	 */
	@Override
	public boolean previous() {
		if( currentRow - 1 < ringBuffer.getFirstRow() ) {
			BaseUtils.warning( "This row is not in buffer" );
		}
		// Returns false at the first buffered row but still steps back.
		return ringBuffer.getFirstRow() < currentRow--;
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#reset()
	 */
	@Override
	public void reset() {
		// Moves to the last buffered row, not the start.
		currentRow = ringBuffer.getLastRow();
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#seek(int)
	 */
	@Override
	public void seek( int pos ) {
		// -1 is accepted silently as the position before the first row.
		if( ( pos < ringBuffer.getFirstRow() || pos > ringBuffer.getLastRow() ) && pos != -1 ) {
			BaseUtils.warning( "Row: " + pos + " is not in buffer. Buffer first row: " + ringBuffer.getFirstRow()
				+ ", last row: " + ringBuffer.getLastRow() );
		}
		currentRow = pos;
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#getPosition()
	 */
	@Override
	public int getPosition() {
		return currentRow;
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return ringBuffer.getLastRow() + 1;
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#getFieldCount()
	 */
	@Override
	public int getFieldCount() {
		return fields;
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#getObject(int)
	 */
	@Override
	public Object getObject( int col ) {
		if( ringBuffer.size() == -1 || currentRow < ringBuffer.getFirstRow() || currentRow > ringBuffer.getLastRow() ) {
			return null;
		}
		if( col < 0 || col >= fields ) {
			return null;
		}
		Object[] record = ringBuffer.elementAt( currentRow );
		return record[col];
	}

	/**
	 * Returns the flags of the given row: 1 for the first row, else 0.
	 * 
	 * @see com.inet.report.rowsource.RowSource#getRowFlags(int)
	 */
	@Override
	public byte getRowFlags( int row ) {
		// Only row 0 is flagged; no group breaks are reported.
		if( row == 0 ) {
			return 1;
		}
		return 0;
	}

	/**
	 * Number of positions in this RowSource. This maybe smaller than {@link #getRowCount()}, because sorting or
	 * filtering may be hide some rows.
	 * 
	 * @return number of rows/positions in this RowSource
	 * @see com.inet.report.rowsource.RowSource#getPositionCount()
	 */
	@Override
	public int getPositionCount() {
		return ringBuffer.getLastRow() + 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean fetchNext() throws ReportException {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void load() throws ReportException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setColumns( int[] columns ) {
	}

	/**
	 * fetches a batch of data from the fetcher into the buffer
	 */
	private void fetchBatch() {
		if( fetcher == null ) {
			return;
		}
		int lastRow = ringBuffer.getLastRow();
		// repeat this until the is some new data. This is required, because the first batch may filterd empty
		while( lastRow == ringBuffer.getLastRow() ) {
			Object[][] current = null;
			try {
				// An interrupt is logged and then treated as the end of data.
				current = fetcher.takeBuffer();
			} catch( InterruptedException e ) {
				BaseUtils.printStackTrace( e );
			}
			if( current == null || current.length == 0 ) {
				BaseUtils.info( "Data fetched with BufferRowSource. Records:" + fetchedCount + " Discarded:"
						+ discardedCount );
				// fetcher is finish
				close();
				return;
			}
			fetchedCount += current.length;
			// The batch is installed as an ArrayRowSource so the filter is evaluated on its rows,
			// then this source is restored.
			renderer.setRowSource( new ArrayRowSource( current, renderer ) );
			for( int i = 0; i < current.length; i++ ) {
				if( filterRows ) {
					renderer.setCurrentRow( i + 1 );
					if( !renderer.isRowFiltered() ) {
						ringBuffer.addElement( current[i] );
					} else {
						discardedCount++;
					}
				} else {
					ringBuffer.addElement( current[i] );
				}
			}
			renderer.setRowSource( this );
		}
	}

	/**
	 * Closes this RowSource
	 */

	@Override
	public void close() {
		if( fetcher != null ) {
			fetcher.shutdown();
		}
		// Cleared so later fetchBatch and close calls do nothing.
		fetcher = null;
	}

	/**
	 * The field list of the rows, not available for this RowSource.
	 */

	@Override
	public DatabaseFieldList getRowHeader() {
		return null;
	}
}
