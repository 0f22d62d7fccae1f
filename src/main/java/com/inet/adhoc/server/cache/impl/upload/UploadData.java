package com.inet.adhoc.server.cache.impl.upload;

import com.inet.adhoc.base.model.ColumnDescription;
import com.inet.adhoc.base.model.DataViewVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class uploaded data in a session
 */
public class UploadData implements Serializable {

    /**
     * Instances are serialized whole by TempFileUploadCache, so every field type must be
     * serializable.
     */
    private ColumnDescription[] columns;

    private byte[] bytes;

    private DataViewVO dataView;

    // Excel values
    private Object[][] values;

    // CSV parameter
    private char separator;

    private String encoding;

    private String name;

    /**
     * Default constructor
     */
    public UploadData() {
    }

    /**
     * @return the columns
     */
    public ColumnDescription[] getColumns() {
        return columns;
    }

    /**
     * @param columns the columns to set
     */
    public void setColumns( ColumnDescription[] columns ) {
        this.columns = columns;
    }

    /**
     * @return the bytes
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * @param bytes the bytes to set
     */
    public void setBytes( byte[] bytes ) {
        this.bytes = bytes;
    }

    /**
     * @return the dataView
     */
    public DataViewVO getDataView() {
        return dataView;
    }

    /**
     * @param dataView the dataView to set
     */
    public void setDataView( DataViewVO dataView ) {
        this.dataView = dataView;
    }

    /**
     * @return the values
     */
    public Object[][] getValues() {
        return values;
    }

    /**
     * @param values the values to set
     */
    public void setValues( Object[][] values ) {
        this.values = values;
    }

    /**
     * @return the separator
     */
    public char getSeparator() {
        return separator;
    }

    /**
     * @param separator the separator to set
     */
    public void setSeparator( char separator ) {
        this.separator = separator;
    }

    /**
     * @return the encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @param encoding the encoding to set
     */
    public void setEncoding( String encoding ) {
        this.encoding = encoding;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the column names
     */
    public String[] getFieldNames() {
        // Null columns give null names, not an empty array. Names keep the column order.
        if (columns != null) {
            List<String> headers = new ArrayList<>();
            for (ColumnDescription column : columns) {
                headers.add( column.getName() );
            }
            return headers.toArray( new String[headers.size()] );
        }
        return null;
    }

    /**
     * @return the types of the columns
     */
    public int[] getColumnTypes() {
        // Null columns give null, and types line up index for index with getFieldNames.
        if (columns != null) {
            int[] colTypes = new int[columns.length];
            for (int i = 0; i < columns.length; i++) {
                colTypes[i] = columns[i].getType();
            }
            return colTypes;
        }
        return null;
    }

}
