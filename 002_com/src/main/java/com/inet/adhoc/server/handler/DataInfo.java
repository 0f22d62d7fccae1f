package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.report.Element;

import java.util.HashMap;

/**
 * Holds the data passed around by the handler: format elements, column names with their value
 * types, row data and password data. Every accessor stores or returns the given reference as is,
 * without copying.
 */
public class DataInfo
{

    private HashMap<String, Element> formatProperties;

    private String rsf;

    private String[] columns;

    /**
     * Handled as a parallel array to columns; it is stored exactly as given, with no length check
     * against the column names.
     */
    private int[] valueTypes;

    /**
     * Row data as rows of objects; it is kept exactly as set, and null stays null until a setter
     * is called.
     */
    private Object[][] data;

    /**
     * Stays null until setPasswordData is called.
     */
    private PasswordData passwordData;

    /**
     * @param formatProperties the formatProperties to set
     */
    public void setFormatProperties( HashMap<String, Element> formatProperties )
    {
        this.formatProperties = formatProperties;
    }

    /**
     * @return the formatProperties
     */
    public HashMap<String, Element> getFormatProperties()
    {
        return formatProperties;
    }

    /**
     * @param rsf the rsf to set
     */
    public void setRSF( String rsf )
    {
        this.rsf = rsf;
    }

    /**
     * @return the rsf
     */
    public String getRSF()
    {
        return rsf;
    }

    /**
     * @param columns the columns to set
     */
    public void setColumns( String[] columns )
    {
        this.columns = columns;
    }

    /**
     * @return the columns
     */
    public String[] getColumns()
    {
        return columns;
    }

    /**
     * @param valueTypes the valueTypes to set
     */
    public void setValueTypes( int[] valueTypes )
    {
        this.valueTypes = valueTypes;
    }

    /**
     * @return the valueTypes
     */
    public int[] getValueTypes()
    {
        return valueTypes;
    }

    /**
     * @param data the data to set
     */
    public void setData( Object[][] data )
    {
        this.data = data;
    }

    /**
     * @return the data
     */
    public Object[][] getData()
    {
        return data;
    }

    /**
     * @return the passwordData
     */
    public PasswordData getPasswordData()
    {
        return passwordData;
    }

    /**
     * @param passwordData the passwordData to set
     */
    public void setPasswordData( PasswordData passwordData )
    {
        this.passwordData = passwordData;
    }

}
