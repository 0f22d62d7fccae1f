package com.inet.report.rowsource;

import com.inet.report.ChartDataSource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportViewerSupport;
import com.inet.report.ReportContext;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.IntList;
import com.inet.report.list.RowList;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Default implementation of a RowSource for an SQL result set.
 * 
 *
 */

public final class ResultSetRowSource implements RowSource, Serializable
{

    private ChartDataSource renderer;

    private ArrayRowSource cursor;

    private final boolean lazy;

    private final DatabaseFieldList filter;
    /**
     * Creates a new ResultSetRowSource
     * 
     * @param rs the result set
     * @param st the statement
     * @param renderer the renderer
     * @param lazy whether the order of the rows is preserved, passed to the row source of the fetched rows
     * @throws SQLException exception
     */
    public ResultSetRowSource( ResultSet rs, Statement st, ChartDataSource renderer, boolean lazy ) throws SQLException
    {
        this( rs, st, renderer, lazy, null );
    }

    /**
     * Creates a new ResultSetRowSource
     * 
     * @param rs the result set
     * @param st the statement
     * @param renderer the renderer
     * @param lazy whether the order of the rows is preserved, passed to the row source of the fetched rows
     * @param filter The DataBaseFieldList which is used to limit the list of columns in the ResultSet
     * @throws SQLException thrown on SQL errors
     */
    public ResultSetRowSource( ResultSet rs, Statement st, ChartDataSource renderer, boolean lazy, DatabaseFieldList filter )
                                                                                                           throws SQLException
    {
        this.filter = filter;
        this.renderer = renderer;
        // The field takes its value from the renderer, not from the parameter; the parameter only
        // goes to the final row source.
        this.lazy = !renderer.isDeferredSelection();
        // All rows are read here; fetchRows itself sets cursor for each row, and this assignment
        // replaces it with the row source of all kept rows.
        cursor = new ArrayRowSource( fetchRows( rs, st ), renderer, lazy );
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isOrderPreserved()
    {
        return cursor.isOrderPreserved();
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isBeforeFirst()
    {
        return cursor.isBeforeFirst();
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isAfterLast()
    {
        return cursor.isAfterLast();
    }

    /**
     * {@inheritDoc}
     */
    public final boolean nextRow()
    {
        return cursor.nextRow();
    }

    /**
     * {@inheritDoc}
     */
    public final void reset()
    {
        cursor.reset();
    }

    /**
     * {@inheritDoc}
     */
    public final void moveTo( int row )
    {
        cursor.moveTo( row );
    }

    /**
     * {@inheritDoc}
     */
    public final int getCurrentRow()
    {
        return cursor.getCurrentRow();
    }

    /**
     * {@inheritDoc}
     */
    public final int getRowCount()
    {
        return cursor.getRowCount();
    }

    /**
     * {@inheritDoc}
     */
    public final int getColumnCount()
    {
        return cursor.getColumnCount();
    }

    /**
     * {@inheritDoc}
     */
    public final Object getValue( int column, boolean saveValue ) throws ReportException
    {
        return cursor.getValue( column, saveValue );
    }

    /**
     * {@inheritDoc}
     */
    public final boolean processRow() throws ReportException
    {
        if( renderer == null )
        {
            ReportViewerSupport.warning( "Renderer may not have been initialized" );
            return false;
        }
        return cursor.processRow();
    }

    /**
     * {@inheritDoc}
     */
    public final void setFilter( IntList filter )
    {
        cursor.setFilter( filter );
    }

    /**
     * Reads the whole result set into memory and always closes the statement, also on failure.
     */
    private Object[][] fetchRows( ResultSet rs, Statement st ) throws SQLException
    {
        RowList includedRows = new RowList();
        int discarded = 0;
        int fetchRows = 0;
        try
        {
            RowReader rowCursor = new RowReader( rs, (ReportContext) renderer, filter );
            // One array is reused for the single-row check, so each row must be taken out of it
            // before the next read.
            Object[][] oneRow = new Object[1][];
            while( rs.next() )
            {
                oneRow[0] = rowCursor.readRow( rs );
                fetchRows++;
                // When the field is true, each row is checked by the renderer at once and
                // discarded records are not kept.
                if( lazy )
                {
                    cursor = new ArrayRowSource( oneRow, renderer );
                    renderer.setRowSource( cursor );
                    renderer.fetchRecord( 1 );
                    if( renderer.isRecordDiscarded() )
                    {
                        discarded++;
                        continue;
                    }
                }
                includedRows.add( oneRow[0] );
            }
            // A failing close is only logged here; the finally block tries again.
            try
            {
                if( st != null )
                {
                    st.close();
                }
            }
            catch( SQLException e )
            {
                ReportViewerSupport.logException( e );
            }
            ReportViewerSupport.info( (Object)("Data fetched. Records:" + fetchRows + " Discarded:" + discarded));
            return includedRows.toArray();
        }
        catch( OutOfMemoryError e )
        {
            ReportViewerSupport.printStackTrace(
                    ReportExceptionFactory.createWrapException( renderer.getEngine(), "ReadResultSetData. Fetched records: " + fetchRows + " discarded:"
                            + discarded, e ) );
            // The error is logged with the counts read so far, then thrown again.
            throw e;
        }
        finally
        {
            // make sure the Statement is closed
            try
            {
                if( st != null )
                {
                    st.close();
                }
            }
            catch( Throwable t )
            {
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public final byte getRowStatus( int index )
    {
        return cursor.getRowStatus( index );
    }

    /**
     * {@inheritDoc}
     */
    public final int getLevel()
    {
        return cursor.getLevel();
    }

    /**
     * {@inheritDoc}
     */
    public final void close() throws ReportException
    {
        cursor.close();
    }

}
