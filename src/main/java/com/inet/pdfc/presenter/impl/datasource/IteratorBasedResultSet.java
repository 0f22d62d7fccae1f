package com.inet.pdfc.presenter.impl.datasource;

import com.inet.report.database.SimpleResultSet;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * A result set whose rows come from an iterator, read one at a time as the report asks for them. A row of
 * <code>null</code> ends the data. Written from its callers in {@link ComparisonResultDataFactory}: it stands nowhere.
 */
class IteratorBasedResultSet extends SimpleResultSet
{
    private final Iterator<Object[]> rows;

    /**
     * @param columnNames the names of the columns
     * @param columnTypes the types of the columns, as the table source gives them (the engine takes them from there)
     * @param rows the rows
     */
    IteratorBasedResultSet( String[] columnNames, int[] columnTypes, Iterator<Object[]> rows )
    {
        super( columnNames );
        this.rows = rows;
    }

    @Override
    public boolean next() throws SQLException
    {
        if( rows.hasNext() )
        {
            Object[] row = rows.next();
            if( row != null )
            {
                addRow( row );
            }
        }
        return super.next();
    }
}
