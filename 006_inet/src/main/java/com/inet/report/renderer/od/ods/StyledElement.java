package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * Base class of all elements that use a style.
 * 
 */
abstract class StyledElement extends OdsElement
{
    private NamedStyle style;

    /**
     * The style is stored before any output, so subclasses can read it while writing their start
     * tag.
     */
    StyledElement( XmlWriter writer, NamedStyle style )
    {
        super( writer );
        setStyle( style );
    }

    /**
     * write the closing tag
     * 
     * @throws XMLStreamException
     */
    @Override
    void writeEnd() throws XMLStreamException, ReportException
    {
        // Closes exactly one element; subclasses that open a wrapping element must close it
        // themselves.
        getWriter().writeEndElement();
    }

    /**
     * @return the style
     */
    NamedStyle getStyle()
    {
        return style;
    }

    /**
     * @param style set style
     */
    void setStyle( NamedStyle style )
    {
        this.style = style;
    }
}
