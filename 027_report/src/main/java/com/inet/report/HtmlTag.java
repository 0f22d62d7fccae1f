/*
 * Writes HTML tags as text to a ByteWriter. init sets a tag name and clears the attributes,
 * addAttribute appends name/value pairs, and writeOpenTag prints the tag with those pairs.
 * writeStartTag and writeEndTag print a bare tag and also reset the name and attributes.
 */
package com.inet.report;

import com.inet.report.util.ByteWriter;

import java.util.ArrayList;

/**
 * Class for easy building of HTML tags.
 */
public final class HtmlTag
{

    private String tagName = "";

    /**
     * Parallel to attributeValues: entries with the same index form one attribute.
     */
    private ArrayList attributeNames = new ArrayList();

    private ArrayList attributeValues = new ArrayList();


    public final void init( String s )
    {
        tagName = s;
        attributeNames = new ArrayList();
        attributeValues = new ArrayList();
    }


    /**
     * Also clears the attributes, so a later writeOpenTag shows only attributes added after this
     * call.
     */
    public final void writeEndTag( String tagName, ByteWriter buffer )
    {
        this.tagName = tagName;
        attributeNames = new ArrayList();
        attributeValues = new ArrayList();

        buffer.print( "</" + this.tagName + ">\n" );
    }


    public final void writeStartTag( String tagName, ByteWriter buffer )
    {
        this.tagName = tagName;
        attributeNames = new ArrayList();
        attributeValues = new ArrayList();

        buffer.print( "<" + this.tagName + ">\n" );
    }


    public final void addAttribute( String name, String value )
    {
        attributeNames.add( name );
        attributeValues.add( value );
    }


    /**
     * A null value prints the bare name, and values are printed without escaping. Tag "td" with
     * ("nowrap", null) and ("width", "50") gives <td nowrap width="50" > and a newline.
     */
    public final void writeOpenTag( ByteWriter buffer )
    {
        buffer.print( "<" + tagName + " " );

        for( int i = 0; i < attributeNames.size(); i++ )
        {
            if( attributeValues.get( i ) != null )
            {
                buffer.print( "" + attributeNames.get( i ) + "=\"" + attributeValues.get( i ) + "\" " );
            }
            else
            {
                buffer.print( "" + attributeNames.get( i ) + " " );
            }
        }
        buffer.print( ">\n" );
    }
}
