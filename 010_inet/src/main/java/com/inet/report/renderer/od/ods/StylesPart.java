/*
 * Writes the styles part of the ODF spreadsheet: font-face declarations, shared named styles, the
 * page layout and the master pages. Font faces, common styles and drawing styles arrive as
 * OdsElement collections through the three setters. They must be set before writeContent runs,
 * because it iterates all three without a null check, and each element writes its own markup.
 * Everything else is fixed markup, except the page layout, whose size, margins and orientation
 * come from the shared OdsXmlWriter. Sections are written in the order the ODF schema expects for
 * a styles document: font faces, styles, automatic styles, master styles.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes the styles.xml file for the ODF container.
 */
class StylesPart extends OdsXmlPart
{

    /**
     * Elements whose writeFontFace output forms office:font-face-decls, written in collection
     * order.
     */
    private Collection<OdsElement> fontFaces;

    /**
     * Elements written with write() inside office:styles, after the fixed named styles.
     */
    private Collection<OdsElement> styleEntries;

    /**
     * Elements written with write() after the common styles, still inside office:styles and before
     * the fixed draw:marker.
     */
    private Collection<OdsElement> drawEntries;

    /**
     * Create a new styles part.
     *
     * @param writer the output writer.
     */
    StylesPart(OdsXmlWriter writer)
    {
        super(writer, "styles.xml", "office:document-styles");

        putAttribute("xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0");
        putAttribute("xmlns:style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0");
        putAttribute("xmlns:text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0");
        putAttribute("xmlns:table", "urn:oasis:names:tc:opendocument:xmlns:table:1.0");
        putAttribute("xmlns:draw", "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0");
        putAttribute("xmlns:fo", "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0");
        putAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        putAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
        putAttribute("xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0");
        putAttribute("xmlns:number", "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0");
        putAttribute("xmlns:presentation", "urn:oasis:names:tc:opendocument:xmlns:presentation:1.0");
        putAttribute("xmlns:svg", "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0");
        putAttribute("xmlns:chart", "urn:oasis:names:tc:opendocument:xmlns:chart:1.0");
        putAttribute("xmlns:dr3d", "urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0");
        putAttribute("xmlns:math", "http://www.w3.org/1998/Math/MathML");
        putAttribute("xmlns:form", "urn:oasis:names:tc:opendocument:xmlns:form:1.0");
        putAttribute("xmlns:script", "urn:oasis:names:tc:opendocument:xmlns:script:1.0");
        putAttribute("xmlns:ooo", "http://openoffice.org/2004/office");
        putAttribute("xmlns:ooow", "http://openoffice.org/2004/writer");
        putAttribute("xmlns:oooc", "http://openoffice.org/2004/calc");
        putAttribute("xmlns:dom", "http://www.w3.org/2001/xml-events");
        putAttribute("xmlns:rpt", "http://openoffice.org/2005/report");
        putAttribute("xmlns:of", "urn:oasis:names:tc:opendocument:xmlns:of:1.2");
        putAttribute("xmlns:xhtml", "http://www.w3.org/1999/xhtml");
        putAttribute("xmlns:grddl", "http://www.w3.org/2003/g/data-view#");

    }

    @Override
    void writeContent() throws ReportException
    {
        OdsXmlWriter writer = getWriter();
        // Namespace attributes go on the root element and must be written before any child element
        // is started.
        Iterator<Map.Entry<String, String>> it = getAttributes().entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            writer.writeAttribute(entry.getKey(), entry.getValue());
        }
        writer.writeAttribute("office:version", "1.2");
        writer.writeAttribute("grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl");

        // Font faces are declared before any style that names a font through style:font-name.
        writer.writeStartElement("office:font-face-decls");
        Iterator<OdsElement> fontIt = fontFaces.iterator();
        while (fontIt.hasNext())
        {
            OdsElement element = fontIt.next();
            // Here writeFontFace is called, not write, so each element writes its font-face form.
            element.writeFontFace();
        }
        writer.writeEndElement();

        /* styles.xml */

        writer.writeStartElement("office:styles");
        // The default cell style applies to every table cell that does not override a property:
        // two decimal places, 1.25cm tab stops, and fonts and locales for Western, Asian and
        // complex scripts.
        writer.writeStartElement("style:default-style");
        writer.writeAttribute("style:family", "table-cell");
        writer.writeStartElement("style:table-cell-properties");
        writer.writeAttribute("style:decimal-places", "2");
        writer.writeEndElement(); // style:table-cell-properties
        writer.writeStartElement("style:paragraph-properties");
        writer.writeAttribute("style:tab-stop-distance", "1.25cm");
        writer.writeEndElement(); // style:paragraph-properties
        writer.writeStartElement("style:text-properties");
        writer.writeAttribute("style:font-name", "Arial");
        writer.writeAttribute("fo:language", "de");
        writer.writeAttribute("fo:country", "DE");
        writer.writeAttribute("style:font-name-asian", "Lucida Sans Unicode");
        writer.writeAttribute("style:language-asian", "zh");
        writer.writeAttribute("style:country-asian", "CN");
        writer.writeAttribute("style:font-name-complex", "Tahoma");
        writer.writeAttribute("style:language-complex", "hi");
        writer.writeAttribute("style:country-complex", "IN");
        writer.writeEndElement(); // style:text-properties

        writer.writeEndElement(); // style:default-style

        /* number:number-style */
        writer.writeStartElement("number:number-style");
        writer.writeAttribute("style:name", "N0");
        writer.writeStartElement("number:number");
        writer.writeAttribute("number:min-integer-digits", "1");
        writer.writeEndElement(); // number

        writer.writeEndElement(); // number:number-style

        /* number:currency-style */
        writer.writeStartElement("number:currency-style");
        writer.writeAttribute("style:name", "N106P0");
        writer.writeAttribute("style:volatile", "true");
        writer.writeStartElement("number:number");
        writer.writeAttribute("number:decimal-places", "2");
        writer.writeAttribute("number:min-integer-digits", "1");
        writer.writeAttribute("number:grouping", "true");
        writer.writeEndElement(); // number
        writer.writeEmptyElement("number:text");
        writer.writeStartElement("number:currency-symbol");
        writer.writeAttribute("number:language", "de");
        writer.writeAttribute("number:country", "DE");
        writer.writeCharacters("\u20AC");
        writer.writeEndElement(); // number:currency-symbol
        writer.writeEndElement(); // number:currency-style

        // N106 shows negative amounts in red with a leading minus; the style:map at its end
        // switches to N106P0 when value()>=0, so -1234.5 is shown red with a minus sign and 1234.5
        // is shown through N106P0 without colour.
        writer.writeStartElement("number:currency-style");
        writer.writeAttribute("style:name", "N106");
        writer.writeStartElement("style:text-properties");
        writer.writeAttribute("fo:color", "#ff0000");
        writer.writeEndElement(); // style:text-properties
        writer.writeStartElement("number:text");
        writer.writeCharacters("-");
        writer.writeEndElement(); // number:text
        writer.writeStartElement("number:number");
        writer.writeAttribute("number:decimal-places", "2");
        writer.writeAttribute("number:min-integer-digits", "1");
        writer.writeAttribute("number:grouping", "true");
        writer.writeEndElement(); // number:number
        writer.writeEmptyElement("number:text");
        writer.writeStartElement("number:currency-symbol");
        writer.writeAttribute("number:language", "de");
        writer.writeAttribute("number:country", "DE");
        writer.writeCharacters("\u20AC");
        writer.writeEndElement(); // number:currency-symbol
        // The map is the last child of the currency style, as the schema requires; its condition
        // is tested against the cell value.
        writer.writeStartElement("style:map");
        writer.writeAttribute("style:condition", "value()>=0");
        writer.writeAttribute("style:apply-style-name", "N106P0");
        writer.writeEndElement(); // style:map
        writer.writeEndElement(); // number:currency-style

        // The fixed cell styles form two chains through style:parent-style-name, Default to Result
        // to Result2 and Default to Heading to Heading1, and each child inherits every property it
        // does not set.
        writer.writeStartElement("style:style");
        writer.writeAttribute("style:name", "Default");
        writer.writeAttribute("style:family", "table-cell");
        writer.writeStartElement("style:text-properties");
        writer.writeAttribute("style:font-name-asian", "SimSun");
        writer.writeEndElement(); // style:text-properties
        writer.writeEndElement(); // style:style

        // Result adds bold italic text with a solid underline drawn in the font colour.
        writer.writeStartElement("style:style");
        writer.writeAttribute("style:name", "Result");
        writer.writeAttribute("style:family", "table-cell");
        writer.writeAttribute("style:parent-style-name", "Default");
        writer.writeStartElement("style:text-properties");
        writer.writeAttribute("fo:font-style", "italic");
        writer.writeAttribute("style:text-underline-style", "solid");
        writer.writeAttribute("style:text-underline-width", "auto");
        writer.writeAttribute("style:text-underline-color", "font-color");
        writer.writeAttribute("fo:font-weight", "bold");
        writer.writeEndElement(); // style:text-properties
        writer.writeEndElement(); // style:style

        // Result2 adds only the N106 currency format to Result's text properties.
        writer.writeStartElement("style:style");
        writer.writeAttribute("style:name", "Result2");
        writer.writeAttribute("style:family", "table-cell");
        writer.writeAttribute("style:parent-style-name", "Result");
        writer.writeAttribute("style:data-style-name", "N106");
        writer.writeEndElement(); // style:style

        // Heading centres its text with a fixed alignment source, does not repeat content, and
        // uses 16pt bold italic text.
        writer.writeStartElement("style:style");
        writer.writeAttribute("style:name", "Heading");
        writer.writeAttribute("style:family", "table-cell");
        writer.writeAttribute("style:parent-style-name", "Default");
        writer.writeStartElement("style:table-cell-properties");
        writer.writeAttribute("style:text-align-source", "fix");
        writer.writeAttribute("style:repeat-content", "false");
        writer.writeEndElement(); // style:table-cell-properties
        writer.writeStartElement("style:paragraph-properties");
        writer.writeAttribute("fo:text-align", "center");
        writer.writeEndElement(); // style:paragraph-properties
        writer.writeStartElement("style:text-properties");
        writer.writeAttribute("fo:font-size", "16pt");
        writer.writeAttribute("fo:font-style", "italic");
        writer.writeAttribute("fo:font-weight", "bold");
        writer.writeEndElement(); // style:text-properties
        writer.writeEndElement(); // style:style

        // Heading1 is Heading rotated by 90 degrees; everything else is inherited.
        writer.writeStartElement("style:style");
        writer.writeAttribute("style:name", "Heading1");
        writer.writeAttribute("style:family", "table-cell");
        writer.writeAttribute("style:parent-style-name", "Heading");
        writer.writeStartElement("style:table-cell-properties");
        writer.writeAttribute("style:rotation-angle", "90");
        writer.writeEndElement(); // style:table-cell-properties
        writer.writeEndElement(); // style:style

        /* COMMON STYLES */
        Iterator<OdsElement> styleIt = styleEntries.iterator();
        while (styleIt.hasNext())
        {
            OdsElement element = styleIt.next();
            element.write();
        }

        /* DRAW */
        styleIt = drawEntries.iterator();
        while (styleIt.hasNext())
        {
            OdsElement element = styleIt.next();
            element.write();
        }
        // Fixed line-end marker: the path starts at the top centre of the 20 by 30 view box, runs
        // to the bottom left, across to the bottom right and closes, forming a triangle.
        writer.writeStartElement("draw:marker");
        writer.writeAttribute("draw:display-name", "Linienende 1");
        writer.writeAttribute("draw:name", "Linienende_20_1");
        writer.writeAttribute("svg:viewBox", "0 0 20 30");
        writer.writeAttribute("svg:d", "m10 0-10 30h20z");
        writer.writeEndElement(); // draw:marker
        writer.writeEndElement(); // office:styles
        
        /* AUTOMATIC STYLES */
        writer.writeStartElement("office:automatic-styles");

        // Print Page Setup
        writer.writeStartElement("style:page-layout");
        writer.writeAttribute("style:name", "Mpm1");
        writer.writeStartElement("style:page-layout-properties");
        // Page size and margins come from the writer and pass through
        // ValueFormatter.formatTwipsCmValue to form the length strings.
        writer.writeAttribute("fo:page-width", ValueFormatter.formatTwipsCmValue(writer.getPageWidth()));
        writer.writeAttribute("fo:page-height", ValueFormatter.formatTwipsCmValue(writer.getPageHeight()));
        writer.writeAttribute("fo:margin-top", ValueFormatter.formatTwipsCmValue(writer.getMarginTop()));
        writer.writeAttribute("fo:margin-bottom", ValueFormatter.formatTwipsCmValue(writer.getMarginBottom()));
        writer.writeAttribute("fo:margin-left", ValueFormatter.formatTwipsCmValue(writer.getMarginLeft()));
        writer.writeAttribute("fo:margin-right", ValueFormatter.formatTwipsCmValue(writer.getMarginRight()));
        // Portrait pages get no orientation attribute; only landscape pages get
        // style:print-orientation.
        if (writer.isLandscape())
        {
            writer.writeAttribute("style:print-orientation", "landscape");
        }
        writer.writeAttribute("style:writing-mode", "lr-tb");
        writer.writeEndElement(); // style:page-layout-properties
        writer.writeEndElement(); // style:page-layout

        writer.writeEndElement(); // office:automatic-styles

        //MASTER STYLES
        writer.writeStartElement("office:master-styles"); // office:master-styles
        writer.writeStartElement("style:master-page");
        writer.writeAttribute("style:name", "Default");
        writer.writeAttribute("style:page-layout-name", "Mpm1");

        // Every header and footer of the Default master page is present but set to style:display
        // false, so none is shown.
        writer.writeStartElement("style:header"); // style:header
        writer.writeAttribute("style:display", "false");
        writer.writeStartElement("text:p");
        writer.writeStartElement("text:sheet-name");
        writer.writeCharacters("???");
        writer.writeEndElement(); // text:sheet-name
        writer.writeEndElement(); // text:p
        writer.writeEndElement(); // style:header

        writer.writeStartElement("style:header-left");
        writer.writeAttribute("style:display", "false");
        writer.writeEndElement(); // style:header-left

        // The footer holds literal text followed by a text:page-number field; like the header, it
        // stays hidden.
        writer.writeStartElement("style:footer"); // style:footer
        writer.writeAttribute("style:display", "false");
        writer.writeStartElement("text:p");
        writer.writeCharacters("Seite ");
        writer.writeStartElement("text:page-number");
        writer.writeCharacters("1");
        writer.writeEndElement(); // text:page-number
        writer.writeEndElement(); // text:p
        writer.writeEndElement(); // style:footer

        writer.writeStartElement("style:footer-left");
        writer.writeAttribute("style:display", "false");
        writer.writeEndElement(); // style:footer-left

        writer.writeEndElement(); // style:master-page

        // Report
        writer.writeStartElement("style:master-page");
        // The Report master page shows its header and footer: the header's left region combines
        // the sheet-name and title fields, and the footer shows page-number and page-count fields.
        writer.writeAttribute("style:name", "Report");
        writer.writeAttribute("style:page-layout-name", "Mpm2");

        writer.writeStartElement("style:header"); // style:header
        writer.writeStartElement("style:region-left");
        writer.writeStartElement("text:p");
        writer.writeStartElement("text:sheet-name");
        writer.writeCharacters("???");
        writer.writeEndElement(); // text:sheet-name
        writer.writeCharacters(" (");
        writer.writeStartElement("text:title");
        writer.writeCharacters("???");
        writer.writeEndElement(); // text:title
        writer.writeCharacters(")");
        writer.writeEndElement(); // text:p
        writer.writeEndElement(); // style:region-left
        writer.writeEndElement(); // style:header

        // Left-page header and footer are hidden, so left pages do not get a separate header or
        // footer.
        writer.writeStartElement("style:header-left");
        writer.writeAttribute("style:display", "false");
        writer.writeEndElement(); // style:header-left

        writer.writeStartElement("style:footer"); //style:footer
        writer.writeStartElement("text:p");
        writer.writeCharacters("Seite ");
        writer.writeStartElement("text:page-number");
        writer.writeCharacters("1");
        writer.writeEndElement(); // text:page-number
        writer.writeCharacters(" / ");
        writer.writeStartElement("text:page-count");
        writer.writeCharacters("99");
        writer.writeEndElement(); // text:page-count
        writer.writeEndElement(); // text:p
        writer.writeEndElement(); // style:footer

        writer.writeStartElement("style:footer-left");
        writer.writeAttribute("style:display", "false");
        writer.writeEndElement(); // style:footer-left

        writer.writeEndElement(); // style:master-page
        
    }

    /**
     * Stores the reference as given, so changes the caller makes to the collection before
     * writeContent appear in the output.
     */
    void setFontFaces(Collection<OdsElement> fontFaces)
    {
        this.fontFaces = fontFaces;
    }

    void setStyleEntries(Collection<OdsElement> styleEntries)
    {
        this.styleEntries = styleEntries;
    }

    void setDrawEntries(Collection<OdsElement> drawEntries)
    {
        this.drawEntries = drawEntries;
    }
}
