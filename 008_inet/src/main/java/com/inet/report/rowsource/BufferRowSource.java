package com.inet.report.rowsource;

import com.inet.lib.list.ObjectArrayBuffer;
import com.inet.report.BaseUtils;
import com.inet.report.ChartSource;
import com.inet.report.ReportException;
import com.inet.report.list.DatabaseFieldList;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This rowSource receives blocks of data from the ResultSetReader
 * and keeps them in a buffer that can be used in the report.
 * If required, the report filters the rows before they are buffered.
 */
public class BufferRowSource implements RowSource, Serializable {

	/** The buffer with the fetched rows. */
	private ObjectArrayBuffer buffer;
	 /** current record/row of the master RowSource object */
	private int currentRow = -1;

	/** recordCount records read from result set so far*/
	private int recordCount = 0;

	/** recordCount records discarded so far */
	private int discardCount = 0;
	
	/** The report which filters the fetched records. */
	private ChartSource report;

	/** The value returned by {@link #isBuffered()}. */
	private boolean buffered;

	/** the number of columns of the result set. */
	private final int columnCount;
	/** true, if each fetched row must be checked by the report before it is buffered.*/
	private final boolean filtered;

	/** the resource reader reading from an open resultSet */
	private ResultSetReader reader;

	/**
	 * @param resultSet The result set from which this instance will get its informations, like {@link #getColumnCount()}.
	 * @param statement The statement which was used to get the result set: Will be closed by {@link #close()}.
	 * @param reportContext The report which needs this RowSource and contains the report properties e.g. the 'row buffer size'.
	 * @param buffered The value returned by {@link #isBuffered()}.
	 * @throws SQLException if the meta data of the result set could not be read or something else.
	 */
	public BufferRowSource( ResultSet resultSet, Statement statement, ChartSource reportContext, boolean buffered ) throws SQLException {
		this.buffered = buffered;
		this.report = reportContext;
		this.filtered = !reportContext.isRowFilterDisabled();

		int size = 0;
		try {
			size = reportContext.getEngine().getReportProperties().getRowBufferSize();
		} catch( ReportException e ) {
		}
		// At least 3, so that fetchSize, one third of the buffer, is never 0. With a size of 300,
		// blocks hold 100 rows.
		if(size < 3){
			size=3;
		}
		int fetchSize = size / 3;
		reader = new ResultSetReader( fetchSize, reportContext, statement, resultSet );
		columnCount = reader.getColumnCount();
		// Register starts the background reader, which begins filling blocks right away.
		reader.register();

		buffer = new ObjectArrayBuffer(size);

		if(BaseUtils.isDebug()){
		    BaseUtils.debug(( Object )( "BufferRowSource size: "+size ));
		}
	}

	//---------------------------------------------------------------------
	// Methods of RowSource Interface
	//---------------------------------------------------------------------

	/** Is this a buffered RowSource */
	public boolean isBuffered() {
		return buffered;
	}

	/** Is the current row postion before the first row of the result set. */
	public boolean isBeforeFirst() {
		// Returns true at the initial value of -1, the position before row 0.
		return currentRow == -1;
	}

	/** Is the current row postion on the last row of the result set. */
	public boolean isLast(){
		return currentRow==buffer.getLastRow();
	}

	/** Move to next row from result set.
	 *
	 * @return true if row exists - false if no more rows are in the result
	 * 	set
	 */
	public boolean next() {
		// Fetches more once the cursor has moved past the first two thirds of the buffer, or has
		// reached the last buffered row.
		if( currentRow>(buffer.getFirstRow()+(2*buffer.size()/3))|| currentRow==buffer.getLastRow() ){
			fetchMore();
			if(BaseUtils.isDebug()){
			    BaseUtils.debug(( Object )( "Fetch data. Current row: "+currentRow ));
			}
		}
		// Post-increment: the comparison uses the position before the move.
		return currentRow++ < buffer.getLastRow();
	}

	public void moveAfterLast() {
	    currentRow = buffer.getLastRow();
	}
	
	/**
	 * Set the current row postion in the result set.
	 * This row should be in the current buffer.
	 */
	public void setCurrentRow(int row) {
		// A row outside the buffer is still accepted and only logged; -1 is allowed silently as
		// the position before the start.
		if( row<buffer.getFirstRow() || row > buffer.getLastRow()){
		    if(row != -1){
		        BaseUtils.warning("Row: "+row+" is not in buffer. Buffer first row: "+buffer.getFirstRow()+", last row: "+buffer.getLastRow());
		    }
		}
		currentRow = row;
	}

	public int getCurrentRow() {
		return currentRow;
	}

	public int getRowCount() {
	    return buffer.getLastRow()+1;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public Object getValue( int column, boolean object ) {
		if( buffer.size()==-1 || currentRow<buffer.getFirstRow() || currentRow>buffer.getLastRow() ) {
			return null;
		} else if( column>=0 && column<columnCount ) {
			return buffer.elementAt(currentRow)[column];
		} else {
			return null;
		}
	}

	public boolean isSorted() throws ReportException {
		return false;
	}

	public void setSortColumns( int[] columns ) {
	}

	public byte getSortOrder( int sorton ) {
		// Column 0 reports sort order 1; every other column reports 0.
		return sorton == 0 ? (byte)1 : (byte)0;
	}

	/**
	 * The number of rows fetched into the buffer so far.
	 * The size of the result set is not known in advance.
	 */
	public int getSize(){
		return buffer.getLastRow()+1;
	}

	public void reset() throws ReportException {
	}

	private void fetchMore() {
		if( reader==null ) {
		    return;
		}
		int endRow = buffer.getLastRow();
        // Keeps taking blocks until at least one row is added to the buffer, because a block may
        // be rejected entirely by the filter.
        while( endRow==buffer.getLastRow() ) {
			Object[][] data = null;
			try {
				data = reader.take();
			} catch( InterruptedException e ) {
				BaseUtils.error( e );
			}
			if( data==null || data.length==0 ) {
			    BaseUtils.info(( Object )( "Data fetched with BufferRowSource. Records:"+recordCount+" Discarded:"+discardCount ) );
    			// A null or empty block means the end of the data or a deactivated reader, so the
    			// reader is closed and later calls return at once.
    			close();
    			return;
    		}
    		recordCount += data.length;
    		
    		// the report works on the fetched block while filtering
    		report.setRowSource(new ArrayRowSource(data, report));
    		
    		for (int i = 0; i < data.length; i++) {
				if( filtered ) {
    			    // Test if the report accepts this row.
					this.report.moveToRow( i+1 );
					if( !this.report.isRowRejected() ) {
						// don't remove this row - add to buffer
						buffer.addElement(data[i]);
					} else {
                    	discardCount += 1;
                    }
                } else {
					buffer.addElement(data[i]);
    		    }
    		}
            // switch the report back to this row source
            this.report.setRowSource(this);
        }
	}

	/**
	 * close connection to database and release aquired resources
	 */
	public void close() {
		if(reader!=null){
			reader.deactivate();
		}
		reader = null;
	}

    public DatabaseFieldList getFieldList() {
        return null;
    }
}
