package com.inet.report;

import java.io.PrintWriter;

/**
 * ValueField is a Field that contains an literal Value.
 */
public class ValueField extends Field
{
    /**
     * The literal value in the field
     */
    private Object value;
    
    /**
     * Set the type of the field
     * 
     * @param type the type of the field
     */
    public void setType( int type )
    {
        // The type is not checked against the stored value, so the caller keeps the two
        // consistent.
        this.type = type;
    }
    
    /**
     * Set the value of the field
     * 
     * @param value the value of the field
     */
    public void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * @see com.inet.report.Field#newFields(int)
     * 
     * @param len ignored
     */
    Field[] newFields( int len )
    {
        // Always returns null whatever len is, so any caller of this method must cope with a null
        // array rather than an empty one.
        return null;
    }

    /**
     * @see com.inet.report.Field#setName(java.lang.String)
     * 
     * @param name ignored
     */
    public void setName( String name ) throws ReportException
    {
        // a ValueField must not have name.
    }

    /**
     * @see com.inet.report.Field#getValue()
     */
    Object getValue() throws ReportException
    {
        // Returns the stored object unchanged; this is null until setValue has been called, or if
        // it was given null.
        return value;
    }
    
    /**
     * @see com.inet.report.Field#saveFieldXML2
     */
    protected void saveFieldXML2(PrintWriter pw, int ind) 
    {
        // not supported  
    }
}
