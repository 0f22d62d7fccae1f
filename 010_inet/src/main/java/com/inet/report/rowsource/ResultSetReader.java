package com.inet.report.rowsource;

import com.inet.report.BaseUtils;
import com.inet.report.ReportSettings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates process that retrieve rows and field values from result set.
 * 
 */
public class ResultSetReader implements Runnable
{

    private final int fetchSize;

    /**
     * Single-slot handoff between the reader thread and the consumer. Null means the slot is
     * empty; a zero-length array means the result set had no more rows.
     */
    private Object[][] rowBuffer;

    private boolean stopped = false;

    private final Statement statement;

    private final ResultSet resultSet;

    private RowReader rowReader;

    /**
     * True only while rows are being fetched, so shutdown() cancels the statement only when a
     * next() call may be blocking.
     */
    private boolean reading;

    /**
     * Create new intance.
     * 
     * @param fetchSize the count of rows read per block
     * @param reportSettings the settings used to create the row reader
     * @param statement the statement of the result set
     * @param resultSet the result set to read
     * @throws SQLException if the meta data of the result set can not be read
     */
    ResultSetReader( int fetchSize, ReportSettings reportSettings, Statement statement, ResultSet resultSet ) throws SQLException
    {
        this.fetchSize = fetchSize;
        this.statement = statement;
        this.resultSet = resultSet;
        this.rowReader = new RowReader( resultSet, reportSettings, null );
    }

    final int getColumnCount()
    {
        return rowReader.getColumnCount();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        try
        {
            while( !stopped )
            {
                readBatch();
            }
        }
        catch( InterruptedException ex )
        {
            BaseUtils.printStackTrace( ex );
        }
    }

    /**
     * Reads up to fetchSize rows into a fresh array. When the result set ends early, the array is
     * cut to the rows actually read. For example, fetchSize 100 with 37 rows left hands over an
     * array of length 37.
     */
    private void readBatch() throws InterruptedException
    {
        Object[][] rowBuffer = new Object[fetchSize][];
        int actualFetchCount = 0;
        boolean resetBuffer = false;
        reading = true;
        try
        {
            for( int i = 0; i < fetchSize; i++ )
            {
                if( !resultSet.next() )
                {
                    resetBuffer = true;
                    actualFetchCount = i;
                    break;
                }
                rowBuffer[i] = rowReader.readRow( resultSet );
                actualFetchCount = i + 1;
            }
        }
        catch( SQLException ex )
        {
            // A failure caused by shutdown() cancelling or closing the statement ends the batch
            // without handing over a buffer.
            if( stopped )
            {
                return;
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( ex );
            }
            resetBuffer = true;
            closeConnection();
        }
        finally
        {
            reading = false;
        }
        if( resetBuffer )
        {
            Object[][] actualRowBuffer = new Object[actualFetchCount][];
            for( int i = 0; i < actualRowBuffer.length; i++ )
            {
                actualRowBuffer[i] = rowBuffer[i];
            }
            rowBuffer = actualRowBuffer;
        }
        putBuffer( rowBuffer );
    }

    void shutdown()
    {
        stopped = true;
        // Cancelling interrupts a fetch that is blocked in the driver, so closeConnection() does
        // not wait for it.
        if( reading )
        {
            try
            {
                statement.cancel();
            }
            catch( SQLException e )
            {
                // ignored
            }
        }
        closeConnection();
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "ResultSetReader deactivated" );
        }
    }

    private void closeConnection()
    {
        if( statement != null )
        {
            try
            {
                statement.close();
            }
            catch( Throwable e )
            {
                if( BaseUtils.isParanoid() )
                {
                    BaseUtils.paranoid( e );
                }
            }
        }
        try
        {
            resultSet.close();
        }
        catch( Throwable e )
        {
            if( BaseUtils.isParanoid() )
            {
                BaseUtils.paranoid( e );
            }
        }
    }

    /**
     * Blocks until the consumer has taken the previous block. The 100 ms wait re-checks stopped,
     * so a stop cannot leave this thread waiting forever.
     */
    private synchronized void putBuffer( Object[][] rowBuffer ) throws InterruptedException
    {
        while( this.rowBuffer != null && !stopped )
        {
            wait( 100 );
        }
        this.rowBuffer = rowBuffer;
        notify();
    }

    /**
     * Takes the next block of read rows.
     * 
     * @return the read rows as Object arrays, or null if stopped before rows were available.
     * @throws InterruptedException if interrupted while waiting
     */
    synchronized Object[][] takeBuffer() throws InterruptedException
    {
        // Returns null only when the reader was stopped and no block is pending. notify() wakes a
        // reader waiting in putBuffer().
        while( this.rowBuffer == null && !stopped )
        {
            wait( 100 );
        }

        Object[][] buffer = this.rowBuffer;
        this.rowBuffer = null;
        notify();
        return buffer;
    }
}
