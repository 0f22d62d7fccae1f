/*
 * Mutable holder for the data that page handlers pass around: a map of format property elements,
 * an rsf string, column names, int value types, row data and password data. Each setter stores the
 * given reference as is, so arrays and maps stay shared with the caller. Each getter returns null
 * until its setter has run.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.report.Element;

import java.util.HashMap;

/**
 * Holds the data and settings the page handlers need.
 */
public class DataInfo {

    private HashMap<String, Element> formatProperties;

    private String rsf;

    private String[] columns;

    private int[] valueTypes;

    private Object[][] data;

    /**
     * DatasourcePageHandler.fillEngine reads this to look up a password by datasource name; if it
     * stays null, no password is set.
     */
    private PasswordData passwordData;

    public void setFormatProperties( HashMap<String, Element> formatProperties )
    {
        this.formatProperties = formatProperties;
    }

    public HashMap<String, Element> getFormatProperties()
    {
        return formatProperties;
    }

    public void setRSF( String rsf )
    {
        this.rsf = rsf;
    }

    public String getRSF()
    {
        return rsf;
    }

    public void setColumns( String[] columns )
    {
        this.columns = columns;
    }

    public String[] getColumns()
    {
        return columns;
    }

    public void setValueTypes( int[] valueTypes )
    {
        this.valueTypes = valueTypes;
    }

    public int[] getValueTypes()
    {
        return valueTypes;
    }

    public void setData( Object[][] data )
    {
        this.data = data;
    }

    public Object[][] getData()
    {
        return data;
    }

    public PasswordData getPasswordData()
    {
        return passwordData;
    }

    public void setPasswordData( PasswordData passwordData )
    {
        this.passwordData = passwordData;
    }
}
