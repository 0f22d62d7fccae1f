package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.report.Element;

import java.util.HashMap;

/**
 * contains data values for a server report step, the data values can for example be: values that affect the global rsf
 * or specific formating values for an object or preview data values
 */
public class DataInfo {

    private HashMap<String, Element> formatProperties;
    private String rsf;
    private String[] columns;
    private int[] valueTypes;
    /**
     * Row data shown in a preview; the setter stores the given array itself, so later changes by
     * the caller are visible through this object.
     */
    private Object[][] data;
    /**
     * Optional; the datasource handler reads it to set a password only when both this and a
     * password for the chosen datasource name are present.
     */
    private PasswordData passwordData;

    /**
     * Keeps the map passed in rather than a copy, so callers share it with this object.
     */
    public void setFormatProperties( HashMap<String, Element> formatProperties ) {
        this.formatProperties = formatProperties;
    }

    public HashMap<String, Element> getFormatProperties() {
        return formatProperties;
    }

    public void setRSF( String rsf ) {
        this.rsf = rsf;
    }

    public String getRSF() {
        return rsf;
    }

    public void setColumns( String[] columns ) {
        this.columns = columns;
    }

    public String[] getColumns() {
        return columns;
    }

    public void setValueTypes( int[] valueTypes ) {
        this.valueTypes = valueTypes;
    }

    public int[] getValueTypes() {
        return valueTypes;
    }

    public void setData( Object[][] data ) {
        this.data = data;
    }

    public Object[][] getData() {
        return data;
    }

    public PasswordData getPasswordData() {
        return passwordData;
    }

    public void setPasswordData( PasswordData passwordData ) {
        this.passwordData = passwordData;
    }
}
