package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * Base class for ODS elements that reference an ODF style.
 */
abstract class StyledElement extends ColumnHeaderElement
{
    /**
     * Style that is referenced with the {@code draw:style-name} attribute.
     */
    private OdsElement style;

    /**
     * The style may be set later through setStyle, but subclasses that read getStyle() when
     * opening need it non-null by then.
     */
    StyledElement( OdsXmlWriter writer, OdsElement style )
    {
        super( writer );
        setStyle( style );
    }

    @Override
    void closeElement() throws XMLStreamException, ReportException
    {
        // Closes only the single element this class opened; subclasses that open a wrapper must
        // close it themselves.
        getWriter().writeEndElement();
    }

    OdsElement getStyle()
    {
        return style;
    }

    void setStyle( OdsElement style )
    {
        this.style = style;
    }
}
