package com.inet.report.rowsource;

import com.inet.report.BaseUtils;
import com.inet.report.RowSourceBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Extension for MultiThreadedRowSource -- reads the ResultSet in an own thread and hands the data over in chunks.
 */
public class ResultSetReader implements Runnable {

    private final int fetchSize;

    private final Statement statement;

    private final ResultSet resultSet;

    private RowReader rowReader;

    private boolean canceled = false;

    private Object[][] internData;

    /**
     * Creates a new {@link ResultSetReader}.
     *
     * @param fetchSize the size of one read chunk.
     * @param renderer the underlying rendering engine.
     * @param statement the used SQLStatement
     * @param resultSet the ResultSet from which data will be read
     * @throws SQLException thrown when data can't be read from the database.
     *
     */
    ResultSetReader( int fetchSize, RowSourceBase renderer, Statement statement, ResultSet resultSet ) throws SQLException {
        this.fetchSize = fetchSize;

        this.statement = statement;
        this.resultSet = resultSet;
        this.rowReader = new RowReader( resultSet, renderer, null );
    }

    final int getColumnCount() {
        return rowReader.getColumnCount();
    }

    /**
     * Runs the {@link ResultSetReader} in an own thread.
     */
    @Override
    public void run() {
        try {
            // Keeps reading chunks until shutdown sets canceled. After the result set is
            // exhausted, each pass hands over an empty chunk, which is the consumer's end signal.
            while( !canceled ) {
                readData();
            }
        } catch( InterruptedException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Reads the configured number of records from the DB.
     */
    private void readData() throws InterruptedException {
        int lastRecord = 0;
        boolean finished = false;
        Object[][] intern = new Object[ fetchSize ][];

        try {
            for( int i = 0; i < fetchSize; i++ ) {
                if( !resultSet.next() ) {
                    lastRecord = i;
                    finished = true;
                    break;
                }
                intern[ i ] = rowReader.readRecord( resultSet );
                lastRecord = i + 1;
            }
        } catch( SQLException e ) {
            if( !canceled ) {
                BaseUtils.printStackTrace( e );
            }
            finished = true;
            closeConnection();
        }

        // The last chunk is cut down to the rows actually read, so a length below fetchSize,
        // including 0, marks the end.
        if( finished ) {
            Object[][] shortIntern = new Object[ lastRecord ][];
            for( int i = 0; i < shortIntern.length; i++ ) {
                shortIntern[ i ] = intern[ i ];
            }
            intern = shortIntern;
        }
        put( intern );
    }

    /**
     * Stops the created thread.
     */
    void shutdown() {
        canceled = true;
        closeConnection();

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "ResultSetReader deactivated" );
        }
    }

    /**
     * Closes the statement and the ResultSet
     */
    private void closeConnection() {
        if( statement != null ) {
            try {
                statement.close();
            } catch( Throwable e ) {
                if( BaseUtils.isParanoid() ) {
                    BaseUtils.paranoid( e );
                }
            }
        }
        try {
            resultSet.close();
        } catch( Throwable e ) {
            if( BaseUtils.isParanoid() ) {
                BaseUtils.paranoid( e );
            }
        }
    }

    /**
     * One-slot handoff: the producer waits until the consumer has taken the previous chunk. The
     * 100 ms timed wait lets both sides notice a cancel.
     */
    private synchronized void put( Object[][] data ) throws InterruptedException {
        while( internData != null && !canceled ) {
            wait( 100 );
        }
        internData = data;
        notify();
    }

    /**
     * Returns null when cancellation ends the wait before any data is present.
     */
    synchronized Object[][] get() throws InterruptedException {
        while( internData == null && !canceled ) {
            wait( 100 );
        }

        Object[][] returnData = internData;
        internData = null;
        notify();

        return returnData;
    }

}
