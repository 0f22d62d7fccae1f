/*
 * Field that hands back whatever object was last given to setValue, null before that; it writes no
 * content, ignores renaming and returns null for subfields at any level.
 */
package com.inet.report;

import java.io.PrintWriter;

/**
 * A field that returns a preset value.
 *
 */
public class ValueField extends Field
{

    private Object value;

    public void setType( int type )
    {
        this.type = type;
    }

    public void setValue( Object value )
    {
        this.value = value;
    }

    @Override
    protected void writeContent( PrintWriter pw, int level )
    {
    }

    @Override
    Object getValue() throws ReportException
    {
        return value;
    }

    @Override
    public void setName( String name ) throws ReportException
    {
    }

    @Override
    Field[] getSubFields( int countLevel )
    {
        return null;
    }
}
