/*
 * Takes a snapshot of a report's fetched rows so it can be stored as a cache value and replayed
 * later. init reads the reference names of the database columns and copies every row of the
 * original row source into a two-dimensional array. It also records whether sorting and filtering
 * were deferred and how distinct was handled. setDataTo passes all of this to another data
 * handler, so init must run first or both arrays are still null.
 */
package com.inet.report.rowsource.cache;

import com.inet.report.Field;
import com.inet.report.ReportDataHandler;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.rowsource.RowSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a value of the cache
 * 
 * 
 */
public class CachedValue implements DataValue
{

    private String[] fields;

    private Object[][] data;

    private boolean filterLater;

    private boolean sortLater;

    private boolean distinctExecutedOnDB;

    private DatabaseFieldList tempDBFieldsIgnoredByDistinct;

    /**
     * Create a new CacheValue
     */
    public CachedValue()
    {
    }

    @Override
    public void init( ReportDataHandler dataHandler )
    {
        FieldList temp = dataHandler.getReport().getDatabaseColumns();
        fields = new String[temp.size()];
        for( int i = 0; i < fields.length; i++ )
        {
            Field field = temp.elementAt( i );
            fields[i] = field.getRefName();
        }
        RowSource rowSource = dataHandler.getOriginalRowSource();
        int rowCount = rowSource.getRowCount();
        int length = rowSource.getRowLength();
        data = new Object[rowCount][length];
        // Equal non-null values share one instance: if the same value appears in 1000 rows, every
        // cell points to the first object seen, so repeated values are held in memory once.
        Map<Object, Object> stringPool = new HashMap<Object, Object>();
        for( int i = 0; i < rowCount; i++ )
        {
            // The row position must be set before getObject, because getObject reads the cells of
            // the current row.
            rowSource.setRowPosition( i );
            for( int j = 0; j < length; j++ )
            {
                Object o = rowSource.getObject( j );
                if( o != null )
                {
                    Object p = stringPool.get( o );
                    if( p != null )
                    {
                        o = p;
                    }
                    else
                    {
                        stringPool.put( o, o );
                    }
                }
                data[i][j] = o;
            }
        }
        this.filterLater = dataHandler.getFilterLater();
        // Stored as the inverse: sorting is left for later exactly when the handler will not sort
        // on the row source.
        this.sortLater = !dataHandler.shouldSortOnRowSource();
        this.distinctExecutedOnDB = dataHandler.isDistinctExecutedOnDB();
        this.tempDBFieldsIgnoredByDistinct = dataHandler.getTempDBFieldsIgnoredByDistinct();
    }

    @Override
    public void setDataTo( ReportDataHandler dataHandler )
    {
        // Arrays.copyOf copies only the outer array, so rearranging rows in the receiver does not
        // change the cached order. The row arrays themselves are shared.
        dataHandler.setData( fields, Arrays.copyOf( data, data.length ), sortLater, filterLater, distinctExecutedOnDB,
                tempDBFieldsIgnoredByDistinct );
    }

}
