package com.inet.report.database;

import com.inet.annotations.PublicApi;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The standard data container is a {@link ResultSet}. This class allows to {@link #close()} the associated
 * {@link Statement} of this table.
 */
@PublicApi
public class TableData
{
    private final ResultSet resultSet;

    /**
     * Not final because it stays null when the result set has no statement or getStatement fails.
     * In that case close looks it up again.
     */
    private Statement statement;

    /**
     * Create a simple TableData from columns and rows in String array format.
     *
     * @param columns the columns in this table data
     * @param rows an array of arrays where the 1st dimension are the rows and the 2nd dimension are the columns
     */
    public TableData( String[] columns, Object[][] rows )
    {
        // create ResultSetWrapper
        ResultSetWrapper wrapper = new ResultSetWrapper( columns );
        // Rows are added in array order, and each inner array is one row.
        for( int i = 0; i < rows.length; i++ )
        {
            wrapper.addRow( rows[i] );
        }
        this.resultSet = wrapper;
    }

    /**
     * Create a simple TableData from a String array and an row list.
     *
     * @param columns the columns in this table data as String array
     * @param rows the list of rows. Each row is an Object array.
     */
    public TableData( String[] columns, List<Object[]> rows )
    {
        // create ResultSetWrapper
        ResultSetWrapper wrapper = new ResultSetWrapper( columns, rows );
        resultSet = wrapper;
    }

    /**
     * Create a simple TableData from a String list and an row list.
     *
     * @param columns the columns in this table data as String list
     * @param rows the list of rows. Each row is an Object array.
     */
    public TableData( List<String> columns, List<Object[]> rows )
    {
        resultSet = new ResultSetWrapper( columns, rows );
    }

    /**
     * Creates an instance with the given {@link ResultSet}.
     * <p>
     * If the {@link ResultSet} is associated with a {@link Statement} then the {@link Statement} is taken from
     * the {@link ResultSet} and gets {@link Statement#close() closed} together with the {@link ResultSet}
     * when this instance is {@link #close() closed}.
     *
     * @param resultSet the data
     */
    public TableData( @Nonnull ResultSet resultSet )
    {
        this.resultSet = resultSet;
        try
        {
            // Any error here is ignored, so a result set without a readable statement can still be
            // wrapped.
            statement = resultSet.getStatement();
        }
        catch( Throwable ex )
        {
            // ignore
        }
    }

    /**
     * Returns the data
     *
     * @return the data
     */
    @Nonnull
    public ResultSet getData()
    {
        return resultSet;
    }

    /**
     * Closes this TableData and the wrapped {@link ResultSet} It only closes the associated {@link Statement} if the
     * ResultSet has one.
     */
    public void close()
    {
        // The statement is closed before the result set. Failures in this step are ignored, so the
        // result set is still closed afterwards.
        try
        {
            Statement statement = this.statement;
            if( statement == null )
            {
                // A second lookup covers a statement that could not be read in the constructor.
                statement = resultSet.getStatement();
            }
            if( statement != null )
            {
                statement.close();
            }
        }
        catch( Throwable ex )
        {
            // ignore
        }

        try
        {
            resultSet.close();
        }
        catch( SQLException e )
        {
            // ignore
        }
    }
}
