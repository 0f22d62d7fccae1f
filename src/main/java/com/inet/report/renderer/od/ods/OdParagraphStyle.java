/*
 * A paragraph style whose only property is start text alignment. Its names take the form P
 * followed by the ID. It writes a paragraph-properties child after the base style start.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * A paragraph style for OpenDocument.
 *
 */
class OdParagraphStyle extends OdAbstractStyle {

    OdParagraphStyle( OdsDocument odfsFile ) {
        super( odfsFile, "paragraph" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void generateName( int ID ) {
        // For example, ID 4 gives the name "P4".
        setName( "P" + ID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeStartXml() throws XMLStreamException, ReportException {

        super.writeStartXml();

        OdsDocument odfsFile = getDocument();

        // This child is written after super.writeStartXml, so it sits inside the style element
        // that the base class opens.
        odfsFile.writeStartElement( "style:paragraph-properties" );
        odfsFile.writeAttribute( "fo:text-align", "start" );

        odfsFile.writeEndElement();
    }
}
