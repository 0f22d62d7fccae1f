package com.inet.adhoc.server.cache.impl.upload;

import com.inet.adhoc.base.model.ColumnDescription;
import com.inet.adhoc.base.model.DataViewVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data object for Data from the upload.<br>
 * This data will be stored in the temp file. That is why it must be serializable.
 */
public class UploadData implements Serializable
{

    private ColumnDescription[] columns;

    private byte[] rawData;

    private DataViewVO dataView;

    private Object[][] rows;

    private char separator;

    private String encoding;

    private String name;

    /**
     * @return the columns
     */
    public ColumnDescription[] getColumns()
    {
        return columns;
    }

    /**
     * @param columns
     *            the columns to set
     */
    public void setColumns( ColumnDescription[] columns )
    {
        this.columns = columns;
    }

    /**
     * @return the rawData
     */
    public byte[] getRawData()
    {
        return rawData;
    }

    /**
     * @param rawData
     *            the rawData to set
     */
    public void setRawData( byte[] rawData )
    {
        this.rawData = rawData;
    }

    /**
     * @return the dataView
     */
    public DataViewVO getDataView()
    {
        return dataView;
    }

    /**
     * @param dataView
     *            the dataView to set
     */
    public void setDataView( DataViewVO dataView )
    {
        this.dataView = dataView;
    }

    /**
     * @return the rows
     */
    public Object[][] getRows()
    {
        return rows;
    }

    /**
     * @param rows
     *            the rows to set
     */
    public void setRows( Object[][] rows )
    {
        this.rows = rows;
    }

    /**
     * @return the separator
     */
    public char getSeparator()
    {
        return separator;
    }

    /**
     * @param separator
     *            the separator to set
     */
    public void setSeparator( char separator )
    {
        this.separator = separator;
    }

    /**
     * @return the encoding
     */
    public String getEncoding()
    {
        return encoding;
    }

    /**
     * @param encoding
     *            the encoding to set
     */
    public void setEncoding( String encoding )
    {
        this.encoding = encoding;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return the names of all columns
     */
    public String[] getFieldNames()
    {
        // Returns null, not an empty array, when no columns are set; entries follow column order.
        if( columns != null )
        {
        List<String> res = new ArrayList<String>();
        for( ColumnDescription c : columns )
        {
            res.add( c.getName() );
        }
        return res.toArray( new String[res.size()] );
        }
        else
        {
            return null;
        }
    }

    /**
     * @return the value types of all columns
     */
    public int[] getValueTypes()
    {
        // Returns null without columns; otherwise res[i] is the type of columns[i], e.g. three
        // columns give a length-3 array.
        if( columns != null )
        {
            int[] res = new int[columns.length];
            for( int i = 0; i < columns.length; i++ )
            {
                res[i] = columns[i].getType();
            }
            return res;
        }
        else
        {
            return null;
        }
    }
}
