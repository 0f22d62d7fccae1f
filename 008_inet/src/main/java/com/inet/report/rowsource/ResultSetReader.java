package com.inet.report.rowsource;

import com.inet.report.BaseUtils;
import com.inet.report.ChartSource;
import com.inet.report.ReportContext2;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The ResultSetReader reads data from a result set block by block and hands
 * the blocks over to the report thread synchronously.
 */
public class ResultSetReader implements Runnable {
    /**
     * The number of rows read per block.
     */
    private final int fetchSize;

    /**
     *  The Statement belong to the ResultSet
     */
    private final Statement statement;

    /**
     * The ResultSet.
     */
    private final ResultSet resultSet;

    /**
     * The RowReader which read out the data from the ResultSet.
     */
    private RowReader rowReader;

    /**
     * The report where the Statement was created.
     */
    private final ChartSource reportContext;

    /**
     * The readed data from one block.
     */
    private Object[][] rows;

    /**
     * true: This reader is deactivated.
     */
    private boolean closed = false;
    
    /**
     * ResultSetReader is the data reader for the Report and synchronizes between the report
     * loading process (report output) and the data fetching process.
     * 
     * @param fetchSize The number of rows read per block.
     * @param reportContext The report to which this class belongs.
     * @param stmt The statement of the result set, closed together with the result set.
     * @param resultSet The resultSet for which this class is to read the data.
     * @throws SQLException if the meta data of the result set could not be read.
     */
    ResultSetReader( int fetchSize, ChartSource reportContext, Statement stmt, ResultSet resultSet ) throws SQLException {
        this.fetchSize = fetchSize;
        this.statement = stmt;
        this.resultSet = resultSet;
        this.reportContext = reportContext;

        rowReader = new RowReader( resultSet, ( ReportContext2 )reportContext, null );
    }

    /**
     * Passes this ResultSetReader to the report context.
     */
    final void register() {
        ( ( ReportContext2 )reportContext ).startResultSetReader( this );
    }

    /**
     * @return the number of columns in the data (result set).
     */
    final int getColumnCount() {
        return rowReader.getColumnCount();
    }

    /**
     * Keeps fetching blocks until deactivate sets closed; each publish blocks until the previous
     * block has been taken.
     */
    public void run() {
        try {
            while (!closed) {
                fetchBatch();
            }
        } catch( InterruptedException e1 ) {
            BaseUtils.error( e1 );
        }
    }

    /**
     * Fetches a block of rows from the ResultSet and publishes it.
     * @throws InterruptedException Report printing may be aborted.
     */
    private void fetchBatch() throws InterruptedException {
        // read data
        Object[][] rows = new Object[fetchSize][];
        // Declared outside the loop so that, after the loop ends, it holds the number of rows
        // filled.
        int rexp = 0;
        boolean done = false;
        try {
            rows:
            for (rexp = 0; rexp < fetchSize; rexp++) {
				if (!resultSet.next()) {
					done = true;
					break rows;
				}

				// read one row
				rows[rexp] = rowReader.readRow(resultSet);

			}
		} catch (SQLException e) {
			// On a read error the resources are closed, but the rows read so far are still
			// published, cut to the rows actually read.
			if (BaseUtils.isDebug()) {
				BaseUtils.debug((Object) e);
			}
			// close
			done = true;
			closeResources();
		}

        // truncate array
        if (done) {
			// When the result set ends, the block is shortened to the rows actually read. An empty
			// block tells the consumer that the data is exhausted.
			Object[][] trunc = new Object[rexp][];
			for (int i = 0; i < trunc.length; i++) {
				trunc[i] = rows[i];
			}
			rows = trunc;
		}

        // publish result
        publish( rows );
    }

    /**
     * This instance will be disconnected and will be no longer used.
     */
    void deactivate() {
        // Setting closed releases any thread waiting in publish or take within one BUFFER_WAIT
        // period.
        closed = true;
        closeResources();

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug((Object) "ResultSetReader deactivated");
        }
    }

    /**
     * close connection to database and release aquired resources
     */
    private void closeResources() {
        if( statement != null ) {
            try {
                statement.close();
            } catch( Throwable th ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning((Object) th);
                }
            }
        }
        try {
            resultSet.close();
        } catch( Throwable th ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning((Object) th);
            }
        }
    }

    /**
     * Hands a block of read rows over to the report thread.
     * Waits until the previous block was taken or this reader is deactivated.
     *
     * @param rows The rows which were read.
     * @throws InterruptedException Report printing may be aborted.
     */
    private synchronized void publish( Object[][] rows ) throws InterruptedException {
        // wait for other thread if data is not yet used
        while (this.rows!=null && !closed) {
            // A timed wait, so a change of closed is noticed even without a notify.
            wait(BUFFER_WAIT);
        }
        // publish current data
        this.rows = rows;
        notify();
    }

    private static final int BUFFER_WAIT = 100;

    /**
     * Takes the next block of read rows.
     * Waits until a block was published or this reader is deactivated.
     *
     * @throws InterruptedException Report printing may be aborted.
     * @return the data (2d array) which can be used from the report, or <code>null</code> if this reader was deactivated.
     */
    synchronized Object[][] take() throws InterruptedException {
        // wait for a result
        while (this.rows==null&& !closed) {
            wait(BUFFER_WAIT);
        }

        // take result
        Object[][] rows = this.rows;
        // Clearing the slot lets a waiting publish store the next block.
        this.rows = null;
        notify();

        // Returns null when the reader was deactivated and no block is pending.
        return rows;
    }
}
