package com.inet.report.rowsource;

import com.inet.lib.list.ObjectArrayBuffer;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.RowSourceBase;
import com.inet.report.list.DatabaseFieldList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * With this adapter RowSource could be accessed with a buffer. This can be used
 * for example with a resultset adapter.
 */
public class BufferRowSource implements RowSource
{

    /** Holds the data in a cyclical buffer */
    private ObjectArrayBuffer buffer;

    /** Holds the number of columns */
    private final int columnCount;

    /** Holds the current row */
    private int currentRow = -1;

    /** If true then filterselection is called */
    private final boolean filterLocally;

    /** reader */
    private ResultSetReader resultSetReader;

    /** the instance of the engine */
    private RowSourceBase renderer;

    /** Holds the count of the discarded rows */
    private int discardedRowCount = 0;

    /** Holds the count of the fetched rows */
    private int fetchedRowCount = 0;

    /**
     * Instantiates a new Row Source with Buffer.
     *
     * @param resultSet the ResultSet Adapter
     * @param statement to close the statement if all data are fetched
     * @param renderer pointer to the render itself
     * @throws SQLException if creating fails
     */
    public BufferRowSource( ResultSet resultSet, Statement statement, RowSourceBase renderer ) throws SQLException
    {
        this.renderer = renderer;
        filterLocally = renderer.getExecuteLocalFilter();

        int bufferInit = 0;
        try
        {
            bufferInit = renderer.getEngine().getReportProperties().getRowBufferSize();

        }
        catch( ReportException e )
        {
            //Nothing
        }
        // At least 3 rows, so that the reader's chunk of one third is never 0.
        if( bufferInit < 3 )
        {
            bufferInit = 3;
        }
        // The reader fetches a third of the buffer at a time, which matches the refill point in
        // next().
        resultSetReader = new ResultSetReader( bufferInit / 3, renderer, statement, resultSet );
        columnCount = resultSetReader.getColumnCount();
        renderer.getReport().start( resultSetReader );
        buffer = new ObjectArrayBuffer( bufferInit );
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "BufferRowSource size: " + bufferInit );
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFirst()
    {
        return currentRow == 0;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isLast()
    {
        return currentRow == buffer.getLastRow();
    }

    /**
     * {@inheritDoc}
     *
     * @see RowSource#next()
     */
    @Override
    public boolean next()
    {
        /*
         * If left less than 1/3 of the buffer, fill buffer with next rows. All
         * rows in the buffer before the current row will be overwritten
         */
        if( currentRow > buffer.getFirstRow() + 2 * buffer.size() / 3 || currentRow == buffer.getLastRow() )
        {
            fetchData();
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Fetch data. Current row: " + currentRow );
            }
        }
        // Post-increment: currentRow moves on even when this returns false.
        return currentRow++ < buffer.getLastRow();
    }

    /**
     * {@inheritDoc}
     *
     * @see RowSource#previous()
     */
    @Override
    public boolean previous()
    {
        if( currentRow - 1 < buffer.getFirstRow() )
        {
            BaseUtils.warning( "This row is not in buffer" );
        }
        // A warning only. The position still moves, and getObject then returns null for rows no
        // longer buffered.
        return buffer.getFirstRow() < currentRow--;
    }

    /** {@inheritDoc}
    *
    */
    @Override
   public void last()
    {
        currentRow = buffer.getLastRow();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.RowSource#setRowPosition(int)
     */
    @Override
    public void setRowPosition( int row )
    {
        if( ( row < buffer.getFirstRow() || row > buffer.getLastRow() ) && row != -1 )
        {
            BaseUtils.warning( "Row: " + row + " is not in buffer. Buffer first row: " + buffer.getFirstRow() + ", last row: " + buffer.getLastRow() );
        }
        currentRow = row;
    }

    /**
     * Get actual position in the buffer.
     * @return actual position in the buffer
     */
    @Override
    public int getRowPosition()
    {
        return currentRow;
    }

    /**
     * {@inheritDoc}
     *
     *
     * @see RowSource#getRowCount()
     */
    @Override
    public int getRowCount()
    {
        return buffer.getLastRow() + 1;
    }

    /**
     * {@inheritDoc}
     *
     *
     * @see RowSource#getRowLength()
     */
    @Override
    public int getRowLength()
    {
        return columnCount;
    }

    /**
     * {@inheritDoc}
     *
     * @see RowSource#getObject(int, boolean)
     */
    @Override
    public Object getObject( int column, boolean getAttachment )
    {
        return getObject( column );
    }

    /**
     * {@inheritDoc}
     *
     * @see RowSource#getObject(int)
     */
    @Override
    public Object getObject( int column )
    {
        // Rows outside the buffered range give null, as older rows may already be overwritten.
        if( buffer.size() == -1 || currentRow < buffer.getFirstRow() || currentRow > buffer.getLastRow() )
        {
            return null;
        }
        if( column < 0 || column >= columnCount )
        {
            return null;
        }

        return ( buffer.elementAt( currentRow )[column] );
    }

    /**
     * {@inheritDoc}
     *
     *
     * @see RowSource#sort()
     */
    @Override
    public boolean sort() throws ReportException
    {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     *
     * @see RowSource#removeRows(int[])
     */
    @Override
    public void removeRows( int[] indexes )
    {
        //nothing to do
    }

    /**
     * {@inheritDoc}
     *
     *
     * @see RowSource#getGroupChangeMarksElement(int)
     */
    @Override
    public byte getGroupChangeMarksElement( int index )
    {
        // Rows stream unsorted, so only the first row starts a group.
        return ( index == 0 ) ? (byte)0x1 : (byte)0x0;
    }

    /**
     * {@inheritDoc}
     *
     *
     * @see RowSource#getGroupChangeMarksLength()
     */
    @Override
    public int getGroupChangeMarksLength()
    {
        return buffer.getLastRow() + 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleSortedData() throws ReportException
    {
        //nothing to do
    }

    /**
     * Fill the data buffer.
     */
    private void fetchData()
    {
        if( resultSetReader == null )
        {
            return;
        }
        int size = buffer.getLastRow();
        Object[][] tmpBuffer;
        // Keeps reading until at least one row passes the filter, because chunks may be filtered
        // out entirely.
        while( size == buffer.getLastRow() )
        {
            tmpBuffer = null;
            try
            {
                tmpBuffer = resultSetReader.get();
            }
            catch( InterruptedException e )
            {
                BaseUtils.printStackTrace( e );
            }
            // A null or empty chunk means the reader has finished or was interrupted; the reader
            // is shut down and no more rows come.
            if( tmpBuffer == null || tmpBuffer.length == 0 )
            {
                BaseUtils.info( "Data fetched with BufferRowSource. Records:" + fetchedRowCount + " Discarded:" + discardedRowCount );
                shutdownReader();
                return;
            }
            fetchedRowCount += tmpBuffer.length;

            // temporarily use the fetched rows so that the record selection can be evaluated on them
            renderer.setRowSource( new ArrayRowSource( tmpBuffer, renderer ) );

            for( int i = 0; i < tmpBuffer.length; i++ )
            {
                if( filterLocally )
                {
                    // Set one past the row: ArrayRowSource positions are used after next() has
                    // advanced, so i + 1 here is assumed to address row i.
                    renderer.setRowPosition( i + 1 );
                    if( !renderer.filterRecordSelection() )
                    {
                        buffer.addElement( tmpBuffer[i] );
                    }
                    else
                    {
                        discardedRowCount++;
                    }
                }
                else
                {
                    buffer.addElement( tmpBuffer[i] );
                }
            }
            renderer.setRowSource( this );
        }
    }

    /**
     * Stops the reading thread.
     */
    public void shutdownReader()
    {
        if( resultSetReader != null )
        {
            resultSetReader.shutdown();
        }
        resultSetReader = null;
    }

    /** {@inheritDoc} */
    @Override
    public DatabaseFieldList getRequiredColumns()
    {
        return null;
    }
}
