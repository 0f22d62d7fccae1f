/*
 * Writes the styles.xml part of an ODF spreadsheet. The constructor registers the namespace
 * declarations, and writeBody emits them as root attributes, followed by font face declarations,
 * common styles, one page layout and two master pages. Most of the output is fixed: a default cell
 * style, number and currency formats, two chains of named cell styles and one triangular marker.
 * The variable parts come from the NamedStyle collections handed in through the three setters,
 * which write themselves, and from the page size, margins and orientation read from the shared
 * XmlWriter. All three setters must be called before writeBody, because it iterates each
 * collection without a null check.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.UnitUtils;

import java.util.Collection;
import java.util.Map;

/**
 * Class to hold the typical content of the styles.xml file.
 */
class StylesPart extends XmlPart
{

    /** List of FontFaces */
    private Collection<NamedStyle> fontFaces;

    /** List of Named Styles */
    private Collection<NamedStyle> styleParts;

    /** List of Named Markers */
    private Collection<NamedStyle> markerParts;

    /**
     * Create an instance of StylesPart.
     * 
     * @param xmlOut The Writer that this part will be added to.
     */
    StylesPart( XmlWriter xmlOut )
    {
        // Passes the file name inside the package and the qualified root element name to the base
        // class; the root attributes collected below are only stored here and written out later by
        // writeBody.
        super( xmlOut, "styles.xml", "office:document-styles" );

        // Every prefix used anywhere in writeBody (office, style, number, fo, draw, svg, text)
        // must be declared here, because writeBody emits exactly this map as root attributes; the
        // remaining declarations are not used by the fixed content but may be needed by the
        // NamedStyle output.
        addRootAttribute( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
        addRootAttribute( "xmlns:style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0" );
        addRootAttribute( "xmlns:text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0" );
        addRootAttribute( "xmlns:table", "urn:oasis:names:tc:opendocument:xmlns:table:1.0" );
        addRootAttribute( "xmlns:draw", "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0" );
        addRootAttribute( "xmlns:fo", "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0" );
        addRootAttribute( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
        addRootAttribute( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
        addRootAttribute( "xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0" );
        addRootAttribute( "xmlns:number", "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0" );
        addRootAttribute( "xmlns:presentation", "urn:oasis:names:tc:opendocument:xmlns:presentation:1.0" );
        addRootAttribute( "xmlns:svg", "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0" );
        addRootAttribute( "xmlns:chart", "urn:oasis:names:tc:opendocument:xmlns:chart:1.0" );
        addRootAttribute( "xmlns:dr3d", "urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0" );
        addRootAttribute( "xmlns:math", "http://www.w3.org/1998/Math/MathML" );
        addRootAttribute( "xmlns:form", "urn:oasis:names:tc:opendocument:xmlns:form:1.0" );
        addRootAttribute( "xmlns:script", "urn:oasis:names:tc:opendocument:xmlns:script:1.0" );
        addRootAttribute( "xmlns:ooo", "http://openoffice.org/2004/office" );
        addRootAttribute( "xmlns:ooow", "http://openoffice.org/2004/writer" );
        addRootAttribute( "xmlns:oooc", "http://openoffice.org/2004/calc" );
        addRootAttribute( "xmlns:dom", "http://www.w3.org/2001/xml-events" );
        addRootAttribute( "xmlns:rpt", "http://openoffice.org/2005/report" );
        addRootAttribute( "xmlns:of", "urn:oasis:names:tc:opendocument:xmlns:of:1.2" );
        addRootAttribute( "xmlns:xhtml", "http://www.w3.org/1999/xhtml" );
        addRootAttribute( "xmlns:grddl", "http://www.w3.org/2003/g/data-view#" );
    }

    /**
     * @see com.inet.report.renderer.od.ods.XmlPart#writeBody()
     */
    @Override
    void writeBody() throws ReportException
    {
        // The writer is shared with the NamedStyle objects, which write into the same stream at
        // the point where their loops run, so their output lands inside whichever element is open
        // at that moment.
        XmlWriter xmlOut = getWriter();

        // No element is started before this loop, so these attributes go onto the element that is
        // open when writeBody begins, which is expected to be the root named in the constructor.
        for( Map.Entry<String, String> stringStringEntry : getRootAttributes().entrySet() )
        {
            xmlOut.addAttribute( stringStringEntry.getKey(), stringStringEntry.getValue() );
        }

        // Each addAttribute call in this method directly follows the start of the element it
        // belongs to and comes before that element's first child or text, so new attributes must
        // be inserted at that same point.
        xmlOut.addAttribute( "office:version", "1.2" );
        xmlOut.addAttribute( "grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl" );
        // The ODF schema fixes the order of the top-level children of office:document-styles: font
        // face declarations, then styles, then automatic styles, then master styles, and this
        // method writes them in that order.
        xmlOut.startElement( "office:font-face-decls" );{ // office:font-face-decls
            // Throws a NullPointerException if setFontFaces was never called; an empty collection
            // instead produces an empty office:font-face-decls element.
            for( NamedStyle fontFace : fontFaces )
            {
                fontFace.writeFontFace();
            }
        }
        xmlOut.endElement();// /office:font-face-decls

        xmlOut.startElement( "office:styles" );{ // office:styles
            // Gives every table cell two decimal places, a 1.25cm tab distance and separate font,
            // language and country settings for Western, Asian and complex scripts, unless a named
            // style overrides them.
            xmlOut.startElement( "style:default-style" );{ // style:default-style
                xmlOut.addAttribute( "style:family", "table-cell" );
                xmlOut.startElement( "style:table-cell-properties" );
                xmlOut.addAttribute( "style:decimal-places", "2" );
                xmlOut.endElement();// /style:table-cell-properties

                xmlOut.startElement( "style:paragraph-properties" );
                xmlOut.addAttribute( "style:tab-stop-distance", "1.25cm" );
                xmlOut.endElement();// /style:paragraph-properties

                xmlOut.startElement( "style:text-properties" );
                xmlOut.addAttribute( "style:font-name", "Arial" );
                xmlOut.addAttribute( "fo:language", "de" );
                xmlOut.addAttribute( "fo:country", "DE" );
                xmlOut.addAttribute( "style:font-name-asian", "Lucida Sans Unicode" );
                xmlOut.addAttribute( "style:language-asian", "zh" );
                xmlOut.addAttribute( "style:country-asian", "CN" );
                xmlOut.addAttribute( "style:font-name-complex", "Tahoma" );
                xmlOut.addAttribute( "style:language-complex", "hi" );
                xmlOut.addAttribute( "style:country-complex", "IN" );
                xmlOut.endElement();// /style:text-properties

            } // /style:default-style
            xmlOut.endElement();

            // N0 sets no decimal places and at least one integer digit, so a value of zero is
            // shown as "0" and not as an empty string.
            xmlOut.startElement( "number:number-style" );{ // number:number-style
                xmlOut.addAttribute( "style:name", "N0" );

                xmlOut.startElement( "number:number" );
                xmlOut.addAttribute( "number:min-integer-digits", "1" );
                xmlOut.endElement();// /number:number

            } // /number:number-style
            xmlOut.endElement();

            // N106P0 is the positive branch of the currency format: two decimals, thousands
            // grouping, then the euro sign with German language and country. It is only reached
            // through the style:map inside N106 below, so its name must stay in step with that
            // map.
            xmlOut.startElement( "number:currency-style" );{ // number:currency-style
                xmlOut.addAttribute( "style:name", "N106P0" );
                xmlOut.addAttribute( "style:volatile", "true" );

                xmlOut.startElement( "number:number" );
                xmlOut.addAttribute( "number:decimal-places", "2" );
                xmlOut.addAttribute( "number:min-integer-digits", "1" );
                xmlOut.addAttribute( "number:grouping", "true" );
                xmlOut.endElement();// /number:number

                // An empty number:text adds no characters between the number and the currency
                // symbol.
                xmlOut.emptyElement( "number:text" );

                xmlOut.startElement( "number:currency-symbol" );
                xmlOut.addAttribute( "number:language", "de" );
                xmlOut.addAttribute( "number:country", "DE" );
                xmlOut.addText( "\u20AC" );
                xmlOut.endElement();// /number:currency-symbol

            } // /number:currency-style
            xmlOut.endElement();

            // N106 is the format for negative values, and it hands non-negative values to N106P0
            // through the map at its end. For example, a value of -5 fails the condition
            // value()>=0, so this style applies: red text, a literal minus sign, then the number
            // with two decimals and the euro sign; a value of 5 meets the condition and is
            // formatted by N106P0.
            xmlOut.startElement( "number:currency-style" );{ // number:currency-style
                xmlOut.addAttribute( "style:name", "N106" );

                xmlOut.startElement( "style:text-properties" );
                xmlOut.addAttribute( "fo:color", "#ff0000" );
                xmlOut.endElement();// /style:text-properties

                xmlOut.startElement( "number:text" );
                xmlOut.addText( "-" );
                xmlOut.endElement();// /number:text

                xmlOut.startElement( "number:number" );
                xmlOut.addAttribute( "number:decimal-places", "2" );
                xmlOut.addAttribute( "number:min-integer-digits", "1" );
                xmlOut.addAttribute( "number:grouping", "true" );
                xmlOut.endElement();// /number:number

                xmlOut.emptyElement( "number:text" );

                xmlOut.startElement( "number:currency-symbol" );
                xmlOut.addAttribute( "number:language", "de" );
                xmlOut.addAttribute( "number:country", "DE" );
                xmlOut.addText( "\u20AC" );
                xmlOut.endElement();// /number:currency-symbol

                // A style:map must come after the other children of a data style, and the style it
                // names must already be declared; N106P0 is written above for that reason.
                xmlOut.startElement( "style:map" );
                xmlOut.addAttribute( "style:condition", "value()>=0" );
                xmlOut.addAttribute( "style:apply-style-name", "N106P0" );
                xmlOut.endElement();// /style:map

            } // /number:currency-style
            xmlOut.endElement();

            // Default is the root of both cell style chains below; its only change to the default
            // style is the Asian font name.
            xmlOut.startElement( "style:style" );{ // style:style
                xmlOut.addAttribute( "style:name", "Default" );
                xmlOut.addAttribute( "style:family", "table-cell" );
                xmlOut.startElement( "style:text-properties" );
                xmlOut.addAttribute( "style:font-name-asian", "SimSun" );
                xmlOut.endElement();// /style:text-properties

            } // /style:style
            xmlOut.endElement();

            // Result inherits from Default and adds italic, bold and solid underline in the font
            // colour.
            xmlOut.startElement( "style:style" );{ // style:style
                xmlOut.addAttribute( "style:name", "Result" );
                xmlOut.addAttribute( "style:family", "table-cell" );
                xmlOut.addAttribute( "style:parent-style-name", "Default" );
                xmlOut.startElement( "style:text-properties" );
                xmlOut.addAttribute( "fo:font-style", "italic" );
                xmlOut.addAttribute( "style:text-underline-style", "solid" );
                xmlOut.addAttribute( "style:text-underline-width", "auto" );
                xmlOut.addAttribute( "style:text-underline-color", "font-color" );
                xmlOut.addAttribute( "fo:font-weight", "bold" );
                xmlOut.endElement();// /style:text-properties

            } // /style:style
            xmlOut.endElement();

            // Result2 has no properties of its own; through its parent it is italic, bold and
            // underlined like Result, and it adds the N106 currency format, so a negative value in
            // such a cell is also red with a minus sign.
            xmlOut.startElement( "style:style" );{ // style:style
                xmlOut.addAttribute( "style:name", "Result2" );
                xmlOut.addAttribute( "style:family", "table-cell" );
                xmlOut.addAttribute( "style:parent-style-name", "Result" );
                xmlOut.addAttribute( "style:data-style-name", "N106" );
            } // /style:style
            xmlOut.endElement();

            // Heading centres its text at 16pt italic bold. Its alignment source is fixed, so the
            // paragraph alignment is used even for numbers, and repeated content is turned off.
            xmlOut.startElement( "style:style" );{ // style:style
                xmlOut.addAttribute( "style:name", "Heading" );
                xmlOut.addAttribute( "style:family", "table-cell" );
                xmlOut.addAttribute( "style:parent-style-name", "Default" );
                xmlOut.startElement( "style:table-cell-properties" );
                xmlOut.addAttribute( "style:text-align-source", "fix" );
                xmlOut.addAttribute( "style:repeat-content", "false" );
                xmlOut.endElement();// /style:table-cell-properties
                xmlOut.startElement( "style:paragraph-properties" );
                xmlOut.addAttribute( "fo:text-align", "center" );
                xmlOut.endElement();// /style:paragraph-properties

                xmlOut.startElement( "style:text-properties" );
                xmlOut.addAttribute( "fo:font-size", "16pt" );
                xmlOut.addAttribute( "fo:font-style", "italic" );
                xmlOut.addAttribute( "fo:font-weight", "bold" );
                xmlOut.endElement();// /style:text-properties

            } // /style:style
            xmlOut.endElement();

            // Heading1 inherits everything from Heading and only rotates the cell content by 90
            // degrees.
            xmlOut.startElement( "style:style" );{ // style:style
                xmlOut.addAttribute( "style:name", "Heading1" );
                xmlOut.addAttribute( "style:family", "table-cell" );
                xmlOut.addAttribute( "style:parent-style-name", "Heading" );
                xmlOut.startElement( "style:table-cell-properties" );
                xmlOut.addAttribute( "style:rotation-angle", "90" );
                xmlOut.endElement();// /style:table-cell-properties
            } // /style:style
            xmlOut.endElement();

            // The styles from setStyleParts and setMarkerParts are written with writeStyle into
            // this office:styles element, after the fixed styles; both throw a
            // NullPointerException when their setter was not called.
            for( NamedStyle part : styleParts )
            {
                part.writeStyle();
            }

            for( NamedStyle part : markerParts )
            {
                part.writeStyle();
            }

            // The fixed marker is always written after the supplied markers. Its internal name is
            // the display name with the space encoded as _20_, the ODF escape for characters not
            // allowed in style names.
            xmlOut.startElement( "draw:marker" );{ // draw:marker
                xmlOut.addAttribute( "draw:display-name", "Linienende 1" );
                xmlOut.addAttribute( "draw:name", "Linienende_20_1" );
                xmlOut.addAttribute( "svg:viewBox", "0 0 20 30" );
                // In the 20 by 30 view box, the path starts at (10,0), draws a relative line to
                // (0,30), a horizontal line of 20 to (20,30) and closes, which gives a triangle
                // with its tip at the top centre.
                xmlOut.addAttribute( "svg:d", "m10 0-10 30h20z" );
            } // /draw:marker
            xmlOut.endElement();

        }
        xmlOut.endElement();// /office:styles

        // Holds only the page layout Mpm1, which the Default master page below refers to by name.
        xmlOut.startElement( "office:automatic-styles" );
        {
            xmlOut.startElement( "style:page-layout" );
            {
                xmlOut.addAttribute( "style:name", "Mpm1" );
                xmlOut.startElement( "style:page-layout-properties" );

                // All six lengths come from the writer's page settings and are converted to
                // centimetre strings, so a change in the page format of the writer is reflected
                // here without further code.
                xmlOut.addAttribute( "fo:page-width", UnitUtils.floatToCmString( xmlOut.getPageWidth() ) );
                xmlOut.addAttribute( "fo:page-height", UnitUtils.floatToCmString( xmlOut.getPageHeight() ) );
                xmlOut.addAttribute( "fo:margin-top", UnitUtils.floatToCmString( xmlOut.getMarginTop() ) );
                xmlOut.addAttribute( "fo:margin-bottom", UnitUtils.floatToCmString( xmlOut.getMarginBottom() ) );
                xmlOut.addAttribute( "fo:margin-left", UnitUtils.floatToCmString( xmlOut.getMarginLeft() ) );
                xmlOut.addAttribute( "fo:margin-right", UnitUtils.floatToCmString( xmlOut.getMarginRight() ) );

                // print-orientation is only written for landscape pages; for other pages the
                // attribute is left out entirely.
                if( xmlOut.isLandscape() )
                {
                    xmlOut.addAttribute( "style:print-orientation", "landscape" );
                }

                xmlOut.addAttribute( "style:writing-mode", "lr-tb" );
                xmlOut.endElement();// /style:page-layout-properties
            }
            xmlOut.endElement();// /style:page-layout
        }
        xmlOut.endElement();// /office:automatic-styles

        // Two master pages are written: Default, whose headers and footers are all hidden, and
        // Report, which shows a header and a footer.
        xmlOut.startElement( "office:master-styles" );
        {
            xmlOut.startElement( "style:master-page" );
            {
                xmlOut.addAttribute( "style:name", "Default" );
                xmlOut.addAttribute( "style:page-layout-name", "Mpm1" );
                // The header and footer of Default are written with content even though
                // style:display is false, so their text stays in the file but is not shown.
                xmlOut.startElement( "style:header" );
                {
                    xmlOut.addAttribute( "style:display", "false" );
                    xmlOut.startElement( "text:p" );
                    xmlOut.startElement( "text:sheet-name" );
                    xmlOut.addText( "???" );
                    xmlOut.endElement();// /text:sheet-name
                    xmlOut.endElement();// /text:p
                }
                xmlOut.endElement();// /style:header

                xmlOut.startElement( "style:header-left" );
                xmlOut.addAttribute( "style:display", "false" );
                xmlOut.endElement();// /style:header-left

                xmlOut.startElement( "style:footer" );
                {
                    xmlOut.addAttribute( "style:display", "false" );
                    xmlOut.startElement( "text:p" );

                    xmlOut.addText( "Seite " );
                    xmlOut.startElement( "text:page-number" );
                    xmlOut.addText( "1" );
                    xmlOut.endElement();// /text:page-number

                    xmlOut.endElement();// /text:p
                }

                xmlOut.endElement();// /style:footer

                xmlOut.startElement( "style:footer-left" );
                {
                    xmlOut.addAttribute( "style:display", "false" );
                }
                xmlOut.endElement();// /style:footer-left
            }
            xmlOut.endElement();// style:master-page

            // Report shows a header with the sheet name followed by the title in brackets, and a
            // footer with the page number and page count separated by a slash; the left-page
            // variants of both are hidden.
            xmlOut.startElement( "style:master-page" );
            {
                xmlOut.addAttribute( "style:name", "Report" );
                xmlOut.addAttribute( "style:page-layout-name", "Mpm2" );
                xmlOut.startElement( "style:header" );
                {
                    // The header content is placed in the left region, so it sits at the left edge
                    // of the page.
                    xmlOut.startElement( "style:region-left" );
                    xmlOut.startElement( "text:p" );

                    xmlOut.startElement( "text:sheet-name" );
                    xmlOut.addText( "???" );
                    xmlOut.endElement();// /text:sheet-name

                    xmlOut.addText( " (" );

                    xmlOut.startElement( "text:title" );
                    xmlOut.addText( "???" );
                    xmlOut.endElement();// text:title

                    xmlOut.addText( ")" );
                    xmlOut.endElement();// /text:p

                    xmlOut.endElement();// /style:region-left
                }
                xmlOut.endElement();// /style:header

                xmlOut.startElement( "style:header-left" );
                {
                    xmlOut.addAttribute( "style:display", "false" );
                }
                xmlOut.endElement();// /style:header-left

                xmlOut.startElement( "style:footer" );
                {
                    xmlOut.startElement( "text:p" );

                    xmlOut.addText( "Seite " );

                    // The text inside the page number and page count fields is the value stored in
                    // the file; the field elements tell the consuming application which value to
                    // display there.
                    xmlOut.startElement( "text:page-number" );
                    xmlOut.addText( "1" );
                    xmlOut.endElement();// /text:page-number

                    xmlOut.addText( " / " );

                    xmlOut.startElement( "text:page-count" );
                    xmlOut.addText( "99" );
                    xmlOut.endElement();// /text:page-count

                    xmlOut.endElement();// /text:p
                }
                xmlOut.endElement();// /style:footer

                xmlOut.startElement( "style:footer-left" );
                {
                    xmlOut.addAttribute( "style:display", "false" );
                }
                xmlOut.endElement();// style:footer-left
            }
            xmlOut.endElement();// style:master-page
        }
        xmlOut.endElement();// /office:master-styles
    }

    /**
     * Set all declared font faces.
     *
     * @param fontFaces the declared font faces
     */
    void setFontFaces( Collection<NamedStyle> fontFaces )
    {
        // The collection is stored as given and not copied, so entries added to it after this call
        // are still written, as long as that happens before writeBody runs.
        this.fontFaces = fontFaces;
    }

    /**
     * Set all styles.
     *
     * @param styleParts the styles
     */
    void setStyleParts( Collection<NamedStyle> styleParts )
    {
        // Each NamedStyle in this collection is written with writeStyle into office:styles, after
        // the fixed cell styles and before the supplied markers.
        this.styleParts = styleParts;
    }

    /**
     * Set all markers.
     *
     * @param markerParts the markers
     */
    void setMarkerParts( Collection<NamedStyle> markerParts )
    {
        // Markers are written with writeStyle right after the supplied styles and before the fixed
        // draw:marker, so a supplied marker can't use the same name as the fixed one without
        // producing two markers with that name.
        this.markerParts = markerParts;
    }

}
