/*
 * Writes the styles.xml part of an OpenDocument spreadsheet package. The constructor registers
 * namespace prefixes with the base class. writeXml then streams, through the OdsDocument from
 * getDocument, the font face declarations, a fixed set of named cell and number styles, the
 * caller's fill and line styles, a marker, one page layout built from the document's page size and
 * margins, and two master pages. The three style collections come in through setters and must all
 * be set before writeXml runs, because each is iterated without a null check. Apart from those
 * collections and the page layout values, every element and attribute written here is a literal.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.util.Collection;
import java.util.Map;

/**
 * Package-private; it holds the three style collections between the setter calls and writeXml, and
 * fills the base class's namespace map in its constructor.
 */
class StylesFile extends AbstractXmlFile {
    /**
     * Written inside office:font-face-decls through writeStart; stays null until setFontStyles
     * runs, in which case writeXml throws NullPointerException at its for-each.
     */
    private Collection<OdAbstractStyle> fontStyles;
    /**
     * Written with write() inside office:styles after the fixed cell styles; it must be set before
     * writeXml for the same reason as fontStyles.
     */
    private Collection<OdAbstractStyle> fillStyles;
    /**
     * Written right after the fill styles, so in office:styles the fill styles always come before
     * the line styles.
     */
    private Collection<OdAbstractStyle> lineStyles;

    StylesFile( OdsDocument document )
    {
        // The base class gets the name styles.xml and the tag office:document-styles; each
        // addNameSpace call below adds a prefix/URI pair that writeXml later writes out as an
        // attribute.
        super( document, "styles.xml", "office:document-styles" );
        // Every prefix used by an element or attribute in writeXml (office, style, text, draw, fo,
        // number, svg, grddl) must be declared here, or the output would use an undeclared prefix.
        addNameSpace( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
        addNameSpace( "xmlns:style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0" );
        addNameSpace( "xmlns:text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0" );
        addNameSpace( "xmlns:table", "urn:oasis:names:tc:opendocument:xmlns:table:1.0" );
        addNameSpace( "xmlns:draw", "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0" );
        addNameSpace( "xmlns:fo", "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0" );
        addNameSpace( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
        addNameSpace( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
        addNameSpace( "xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0" );
        addNameSpace( "xmlns:number", "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0" );
        addNameSpace( "xmlns:presentation", "urn:oasis:names:tc:opendocument:xmlns:presentation:1.0" );
        addNameSpace( "xmlns:svg", "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0" );
        addNameSpace( "xmlns:chart", "urn:oasis:names:tc:opendocument:xmlns:chart:1.0" );
        addNameSpace( "xmlns:dr3d", "urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0" );
        addNameSpace( "xmlns:math", "http://www.w3.org/1998/Math/MathML" );
        addNameSpace( "xmlns:form", "urn:oasis:names:tc:opendocument:xmlns:form:1.0" );
        addNameSpace( "xmlns:script", "urn:oasis:names:tc:opendocument:xmlns:script:1.0" );
        addNameSpace( "xmlns:ooo", "http://openoffice.org/2004/office" );
        addNameSpace( "xmlns:ooow", "http://openoffice.org/2004/writer" );
        addNameSpace( "xmlns:oooc", "http://openoffice.org/2004/calc" );
        addNameSpace( "xmlns:dom", "http://www.w3.org/2001/xml-events" );
        addNameSpace( "xmlns:rpt", "http://openoffice.org/2005/report" );
        addNameSpace( "xmlns:of", "urn:oasis:names:tc:opendocument:xmlns:of:1.2" );
        addNameSpace( "xmlns:xhtml", "http://www.w3.org/1999/xhtml" );
        addNameSpace( "xmlns:grddl", "http://www.w3.org/2003/g/data-view#" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeXml() throws ReportException
    {
        // The namespace, version and grddl attributes go onto whatever element is open when this
        // method starts. They must stay ahead of the first writeStartElement below, because an
        // attribute written after a child has started would attach to that child instead.
        final OdsDocument document = getDocument();
        for( Map.Entry<String, String> entry : getNameSpaces().entrySet() )
        {
            document.writeAttribute( entry.getKey(), entry.getValue() );
        }
        document.writeAttribute( "office:version", "1.2" );
        // The grddl prefix used here only resolves because the constructor declared xmlns:grddl.
        document.writeAttribute( "grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl" );

        // An empty fontStyles collection still yields an empty office:font-face-decls element;
        // each style only gets writeStart, called while this element is open, and the element is
        // closed right after the loop.
        document.writeStartElement( "office:font-face-decls" );
        for( OdAbstractStyle style : fontStyles )
            style.writeStart();
        document.writeEndElement();

        // office:styles stays open across the fixed styles, the fill and line loops and the
        // marker, and is closed only after the marker; every start inside it is paired with an
        // end, and an inserted element must keep that balance.
        document.writeStartElement( "office:styles" );

        // default-style
        document.writeStartElement( "style:default-style" );
        document.writeAttribute( "style:family", "table-cell" ); //$NON-NLS-1$
        document.writeStartElement( "style:table-cell-properties" );//$NON-NLS-1$
        document.writeAttribute( "style:decimal-places", "2" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeEndElement();
        document.writeStartElement( "style:paragraph-properties" );//$NON-NLS-1$
        document.writeAttribute( "style:tab-stop-distance", "1.25cm" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement();
        document.writeStartElement( "style:text-properties" );//$NON-NLS-1$
        document.writeAttribute( "style:font-name", "Arial" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "fo:language", "de" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "fo:country", "DE" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:font-name-asian", "Lucida Sans Unicode" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:language-asian", "zh" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:country-asian", "CN" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:font-name-complex", "Tahoma" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:language-complex", "hi" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:country-complex", "IN" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeEndElement();
        document.writeEndElement();

        // N0
        document.writeStartElement( "number:number-style" );//$NON-NLS-1$
        document.writeAttribute( "style:name", "N0" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeStartElement( "number:number" );//$NON-NLS-1$
        document.writeAttribute( "number:min-integer-digits", "1" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement(); // number
        document.writeEndElement(); // number:number-style

        // N106P0
        document.writeStartElement( "number:currency-style" );//$NON-NLS-1$
        document.writeAttribute( "style:name", "N106P0" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:volatile", "true" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeStartElement( "number:number" );//$NON-NLS-1$
        document.writeAttribute( "number:decimal-places", "2" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "number:min-integer-digits", "1" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "number:grouping", "true" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeEndElement(); // number:number
        document.writeEmptyElement( "number:text" );//$NON-NLS-1$
        document.writeStartElement( "number:currency-symbol" );//$NON-NLS-1$
        document.writeAttribute( "number:language", "de" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "number:country", "DE" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeCharacters( "\u20AC" ); //$NON-NLS-1$
        document.writeEndElement(); // number:currency-symbol
        document.writeEndElement(); // number:currency-style

        // N106
        document.writeStartElement( "number:currency-style" );//$NON-NLS-1$
        document.writeAttribute( "style:name", "N106" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeStartElement( "style:text-properties" );//$NON-NLS-1$
        document.writeAttribute( "fo:color", "#ff0000" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement(); // style:text-properties
        document.writeStartElement( "number:text" );//$NON-NLS-1$
        document.writeCharacters( "-" ); //$NON-NLS-1$
        document.writeEndElement(); // number:text
        document.writeStartElement( "number:number" );//$NON-NLS-1$
        document.writeAttribute( "number:decimal-places", "2" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "number:min-integer-digits", "1" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "number:grouping", "true" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement(); // number:number
        document.writeEmptyElement( "number:text" );//$NON-NLS-1$
        document.writeStartElement( "number:currency-symbol" );//$NON-NLS-1$
        document.writeAttribute( "number:language", "de" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "number:country", "DE" );//$NON-NLS-1$ //$NON-NLS-2$
        document.writeCharacters( "\u20AC" ); //$NON-NLS-1$
        document.writeEndElement(); // number:currency-symbol
        // The map names N106P0, so renaming either style means changing it in both places.
        document.writeStartElement( "style:map" );//$NON-NLS-1$
        document.writeAttribute( "style:condition", "value()>=0" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "style:apply-style-name", "N106P0" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement(); // style:map
        document.writeEndElement(); // number:currency-style

        // Default
        document.writeStartElement( "style:style" ); //$NON-NLS-1$
        document.writeAttribute( "style:name", "Default" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:family", "table-cell" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeStartElement( "style:text-properties" ); //$NON-NLS-1$
        document.writeAttribute( "style:font-name-asian", "SimSun" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeEndElement(); // style:text-properties
        document.writeEndElement(); // style:style

        // Result
        document.writeStartElement( "style:style" ); //$NON-NLS-1$
        document.writeAttribute( "style:name", "Result" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:family", "table-cell" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:parent-style-name", "Default" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeStartElement( "style:text-properties" ); //$NON-NLS-1$
        document.writeAttribute( "fo:font-style", "italic" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:text-underline-style", "solid" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:text-underline-width", "auto" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:text-underline-color", "font-color" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "fo:font-weight", "bold" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeEndElement(); // style:text-properties
        document.writeEndElement(); // style:style

        // Result2
        document.writeStartElement( "style:style" ); //$NON-NLS-1$
        document.writeAttribute( "style:name", "Result2" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:family", "table-cell" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:parent-style-name", "Result" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:data-style-name", "N106" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeEndElement(); // style:style

        // Heading
        document.writeStartElement( "style:style" ); //$NON-NLS-1$
        document.writeAttribute( "style:name", "Heading" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:family", "table-cell" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:parent-style-name", "Default" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeStartElement( "style:table-cell-properties" ); //$NON-NLS-1$
        document.writeAttribute( "style:text-align-source", "fix" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:repeat-content", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeEndElement(); // style:table-cell-properties
        document.writeStartElement( "style:paragraph-properties" ); //$NON-NLS-1$
        document.writeAttribute( "fo:text-align", "center" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement();// style:paragraph-properties
        document.writeStartElement( "style:text-properties" );//$NON-NLS-1$
        document.writeAttribute( "fo:font-size", "16pt" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "fo:font-style", "italic" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "fo:font-weight", "bold" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement(); // style:text-properties
        document.writeEndElement(); // style:style

        // Heading1
        document.writeStartElement( "style:style" ); //$NON-NLS-1$
        document.writeAttribute( "style:name", "Heading1" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:family", "table-cell" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:parent-style-name", "Heading" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeStartElement( "style:table-cell-properties" ); //$NON-NLS-1$
        document.writeAttribute( "style:rotation-angle", "90" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeEndElement(); // style:table-cell-properties
        document.writeEndElement(); // style:style

        // An empty fill or line collection writes nothing here, but a null one throws before the
        // marker and the closing tags are written.
        for( OdAbstractStyle style : fillStyles )
            style.write();
        for( OdAbstractStyle style : lineStyles )
            style.write();

        // draw:name is the encoded form of the display name, with _20_ standing for the space, so
        // the two must change together; the svg:d path uses the coordinate box given by
        // svg:viewBox.
        document.writeStartElement( "draw:marker" );//$NON-NLS-1$
        document.writeAttribute( "draw:display-name", "Linienende 1" ); //$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "draw:name", "Linienende_20_1" ); //$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "svg:viewBox", "0 0 20 30" ); //$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "svg:d", "m10 0-10 30h20z" ); //$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement();

        document.writeEndElement(); // office:styles

        // The automatic styles hold one page layout, Mpm1, which the Default master page names
        // through style:page-layout-name, so its name must match that reference.
        document.writeStartElement( "office:automatic-styles" );//$NON-NLS-1$
        document.writeStartElement( "style:page-layout" );//$NON-NLS-1$
        document.writeAttribute( "style:name", "Mpm1" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeStartElement( "style:page-layout-properties" );//$NON-NLS-1$
        // Each size and margin is read from the document and passed through
        // OdHelper.getTwipsInCmAsString before writing, so the page getters are read again on
        // every writeXml call.
        document.writeAttribute( "fo:page-width", OdHelper.getTwipsInCmAsString( document.getPageWidth() ) );//$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "fo:page-height", OdHelper.getTwipsInCmAsString( document.getPageHeight() ) );//$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "fo:margin-top", OdHelper.getTwipsInCmAsString( document.getMarginTop() ) );//$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "fo:margin-bottom", OdHelper.getTwipsInCmAsString( document.getMarginBottom() ) );//$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "fo:margin-left", OdHelper.getTwipsInCmAsString( document.getMarginLeft() ) );//$NON-NLS-1$//$NON-NLS-2$
        document.writeAttribute( "fo:margin-right", OdHelper.getTwipsInCmAsString( document.getMarginRight() ) );//$NON-NLS-1$//$NON-NLS-2$
        // The orientation attribute is written only for landscape pages; for portrait it is left
        // out entirely.
        if( document.isLandscape() )
            document.writeAttribute( "style:print-orientation", "landscape" );//$NON-NLS-1$//$NON-NLS-2$
        // lr-tb sets the page's writing direction to left to right, top to bottom.
        document.writeAttribute( "style:writing-mode", "lr-tb" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement(); // style:page-layout-properties
        document.writeEndElement(); // style:page-layout
        document.writeEndElement(); // office:automatic-styles

        // Settings master
        document.writeStartElement( "office:master-styles" );//$NON-NLS-1$
        document.writeStartElement( "style:master-page" );//$NON-NLS-1$
        document.writeAttribute( "style:name", "Default" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:page-layout-name", "Mpm1" );//$NON-NLS-1$//$NON-NLS-2$
        // Default's header and footer have content but style:display false, so they stay hidden
        // while still holding a sheet-name field and a page-number field.
        document.writeStartElement( "style:header" );//$NON-NLS-1$
        document.writeAttribute( "style:display", "false" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeStartElement( "text:p" );//$NON-NLS-1$
        document.writeStartElement( "text:sheet-name" );//$NON-NLS-1$
        document.writeCharacters( "???" ); //$NON-NLS-1$
        document.writeEndElement(); // text:sheet-name
        document.writeEndElement(); // text:p
        document.writeEndElement(); // style:header
        // The left-page header of Default is hidden as well and has no content.
        document.writeStartElement( "style:header-left" );//$NON-NLS-1$
        document.writeAttribute( "style:display", "false" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement(); // style:header-left
        document.writeStartElement( "style:footer" );//$NON-NLS-1$
        document.writeAttribute( "style:display", "false" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeStartElement( "text:p" );//$NON-NLS-1$
        // The footer text is the literal Seite followed by a page-number field; it does not depend
        // on any locale setting of the document.
        document.writeCharacters( "Seite " ); //$NON-NLS-1$
        document.writeStartElement( "text:page-number" );//$NON-NLS-1$
        document.writeCharacters( "1" ); //$NON-NLS-1$
        document.writeEndElement(); // text:page-number
        document.writeEndElement(); // text:p
        document.writeEndElement(); // style:footer
        // The left-page footer of Default is hidden and has no content.
        document.writeStartElement( "style:footer-left" );//$NON-NLS-1$
        document.writeAttribute( "style:display", "false" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement();
        // Closes the Default master page.
        document.writeEndElement();

        // Settings master
        document.writeStartElement( "style:master-page" );//$NON-NLS-1$
        document.writeAttribute( "style:name", "Report" ); //$NON-NLS-1$ //$NON-NLS-2$
        document.writeAttribute( "style:page-layout-name", "Mpm2" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeStartElement( "style:header" );//$NON-NLS-1$
        // The header content sits in style:region-left as the sheet-name field followed by the
        // title field in parentheses.
        document.writeStartElement( "style:region-left" );//$NON-NLS-1$
        document.writeStartElement( "text:p" );//$NON-NLS-1$
        document.writeStartElement( "text:sheet-name" );//$NON-NLS-1$
        document.writeCharacters( "???" ); //$NON-NLS-1$
        document.writeEndElement(); // text:sheet-name
        document.writeCharacters( " (" ); //$NON-NLS-1$
        document.writeStartElement( "text:title" );//$NON-NLS-1$
        document.writeCharacters( "???" ); //$NON-NLS-1$
        document.writeEndElement(); // text:title
        document.writeCharacters( ")" ); //$NON-NLS-1$
        document.writeEndElement(); // text:p
        document.writeEndElement(); // style:region-left
        document.writeEndElement(); // style:header
        document.writeStartElement( "style:header-left" );//$NON-NLS-1$
        document.writeAttribute( "style:display", "false" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement(); // style:header-left
        // The footer reads Seite, a page-number field, a slash and a page-count field.
        document.writeStartElement( "style:footer" );//$NON-NLS-1$
        document.writeStartElement( "text:p" );//$NON-NLS-1$
        document.writeCharacters( "Seite " ); //$NON-NLS-1$
        document.writeStartElement( "text:page-number" );//$NON-NLS-1$
        document.writeCharacters( "1" ); //$NON-NLS-1$
        document.writeEndElement(); // text:page-number
        document.writeCharacters( " / " ); //$NON-NLS-1$
        document.writeStartElement( "text:page-count" );//$NON-NLS-1$
        document.writeCharacters( "99" ); //$NON-NLS-1$
        document.writeEndElement(); // text:page-count
        document.writeEndElement(); // text:p
        document.writeEndElement(); // style:footer
        document.writeStartElement( "style:footer-left" );//$NON-NLS-1$
        document.writeAttribute( "style:display", "false" );//$NON-NLS-1$//$NON-NLS-2$
        document.writeEndElement(); // style:footer-left
        // Closes the Report master page.
        document.writeEndElement();
    }

    /**
     * @param fontStyles the fontStyles to set
     */
    void setFontStyles( Collection<OdAbstractStyle> fontStyles )
    {
        // Stores the caller's collection itself rather than a copy, so elements the caller adds or
        // removes before writeXml still show up in the output.
        this.fontStyles = fontStyles;
    }

    /**
     * @param fillStyles the fillStyles to set
     */
    void setFillStyles( Collection<OdAbstractStyle> fillStyles )
    {
        // Same reference semantics as setFontStyles; it must be called before writeXml, or the
        // fill loop throws.
        this.fillStyles = fillStyles;
    }

    /**
     * @param lineStyles the lineStyles to set
     */
    void setLineStyles( Collection<OdAbstractStyle> lineStyles )
    {
        // Same reference semantics as setFontStyles; it must be called before writeXml, or the
        // line loop throws.
        this.lineStyles = lineStyles;
    }

}
