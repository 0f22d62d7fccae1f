package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * Base class for the styles used by the OpenDocument elements.
 */
abstract class NamedStyle extends OdsElement
{
    private final String family;

    private String name;

    /**
     * Create a style.
     * 
     * @param writer the xml output
     * @param family text of the style:family attribute
     */
    NamedStyle( XmlWriter writer, String family )
    {
        // The family may be null, in which case the style:family attribute is omitted.
        super( writer );
        this.family = family;
    }

    /**
     * Set the number of decimal places
     * 
     * @param decimals to show in the style if supported.
     */
    abstract void setDecimals( int decimals );

    /**
     * Write a style start tag with the name and, if set, the family of the style.
     * 
     * @throws XMLStreamException
     * @throws ReportException
     */
    @Override
    void writeStart() throws XMLStreamException, ReportException
    {
        XmlWriter xwriter = getWriter();
        xwriter.writeStartElement( "style:style" );
        // The name must have been set through setName before writing, or the attribute receives
        // null.
        xwriter.writeAttribute( "style:name", getName() );
        if( family != null )
        {
            xwriter.writeAttribute( "style:family", family );
        }
    }

    /**
     * Write the closing tag
     * 
     * @throws XMLStreamException
     * @throws ReportException
     */
    @Override
    void writeEnd() throws XMLStreamException, ReportException
    {
        getWriter().writeEndElement();
    }

    /**
     * Return the name of the style.
     * 
     * @return the styles name.
     */
    String getName()
    {
        return name;
    }

    /**
     * Set the name of the style.
     * 
     * @param name of style
     */
    void setName( String name )
    {
        this.name = name;
    }

    /**
     * Hash and equality use only the family and the concrete class, never the name, so styles that
     * differ only in name count as equal; subclasses add their own fields.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( family == null ? 0 : family.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        NamedStyle other = (NamedStyle)obj;
        if( family == null )
        {
            if( other.family != null )
                return false;
        }
        else
            if( !family.equals( other.family ) )
                return false;
        return true;
    }

}
