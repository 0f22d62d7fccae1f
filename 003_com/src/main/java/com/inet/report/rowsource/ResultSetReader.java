package com.inet.report.rowsource;

import com.inet.report.BaseUtils;
import com.inet.report.GroupSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A big chunk of {@code ResultSet} rows are fetched in this Thread and published for the reporting engine thread.
 */
public class ResultSetReader implements Runnable
{
    /** Fetch row batch size */
    private final int fetchSize;

    /**
     * The single hand-off slot between the reader thread and the consumer; null means it is empty.
     */
    private Object[][] pending;

    private boolean stopped = false;

    private final Statement statement;

    private final ResultSet resultSet;

    private ResultSetRowReader mapper;

    /**
     * Create ResultSetReader.
     * 
     * @param resultSetBufferSize Result set buffer size.
     * @param renderer the renderer for the row reader.
     * @param statement must be closed on full fetcher termination.
     * @param resultSet used for fetching and then will be closed.
     * @throws SQLException if the row reader can't be created.
     */
    ResultSetReader( int resultSetBufferSize, GroupSource renderer, Statement statement, ResultSet resultSet ) throws SQLException
    {
        this.fetchSize = resultSetBufferSize;
        this.statement = statement;
        this.resultSet = resultSet;
        // The row reader is created here so getColumnCount() works before run() starts.
        mapper = new ResultSetRowReader( resultSet, renderer, null );
    }

    /**
     * @return count of columns.
     */
    final int getColumnCount()
    {
        return mapper.getColumnCount();
    }

    @Override
    public void run()
    {
        try
        {
            // The end of data does not end this loop; only shutdown() does.
            while( !stopped )
            {
                fetchBatch();
            }
        }
        catch( InterruptedException e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Fetch rows from the {@code ResultSet} in a batch and publish them.
     * 
     * @throws InterruptedException if the thread is interrupted by the main thread
     */
    private void fetchBatch() throws InterruptedException
    {
        Object[][] row = new Object[fetchSize][];
        int fetchedCount = 0;
        boolean setupFetch = false;
        try
        {
            for( int i = 0; i < fetchSize; ++i )
            {
                if( !resultSet.next() )
                {
                    // A block shorter than fetchSize means the result set has no more rows; it can
                    // have 0 rows.
                    fetchedCount = i;
                    setupFetch = true;
                    break;
                }
                row[ i ] = mapper.readRow( resultSet );
                fetchedCount = i + 1;
            }
        }
        catch( SQLException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            setupFetch = true;
            closeConnection();
        }

        if( setupFetch )
        {
            // The array is trimmed so its length equals the number of rows read.
            Object[][] result = new Object[fetchedCount][];
            for( int i = 0; i < result.length; ++i )
            {
                result[i] = row[i];
            }
            row = result;
        }

        publish( row );
    }

    /**
     * Deactivates this object and closes the statement and the result set.
     */
    void shutdown()
    {
        stopped = true;
        closeConnection();

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "ResultSetReader deactivated" ); //$NON-NLS-1$
        }
    }

    /**
     * Close the result set and the statement.
     */
    private void closeConnection()
    {
        if( statement != null )
        {
            try
            {
                statement.close();
            }
            catch( Throwable exceptionOnClose )
            {
                if( BaseUtils.isParanoid() )
                {
                    BaseUtils.paranoid( exceptionOnClose );
                }
            }
        }
        try
        {
            resultSet.close();
        }
        catch( Throwable exceptionOnClose )
        {
            if( BaseUtils.isParanoid() )
            {
                BaseUtils.paranoid( exceptionOnClose );
            }
        }
    }

    /**
     * Publish a block with the rows for the consumer.
     * 
     * @param block the fetched rows
     * @throws InterruptedException thrown if the thread is interrupted
     */
    private synchronized void publish( Object[][] block ) throws InterruptedException
    {
        // Waits until the consumer has taken the previous block. The 100 ms timeout makes the loop
        // check stopped again even without a notify.
        while( pending != null && !stopped )
        {
            wait( 100 );
        }
        pending = block;
        // Wakes a consumer waiting in take().
        notify();
    }

    /**
     * @return A chunk of records published by the reader thread.
     * @throws InterruptedException if the thread is interrupted while waiting for result.
     */
    synchronized Object[][] take() throws InterruptedException
    {
        // Returns null when the reader is stopped with no block pending.
        while( pending == null && !stopped )
        {
            wait( 100 );
        }
        Object[][] result = pending;
        // Empties the slot so publish() can hand over the next block.
        pending = (Object[][])null;
        notify();
        return result;
    }
}
