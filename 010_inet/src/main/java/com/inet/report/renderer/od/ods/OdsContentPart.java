/*
 * Builds the content.xml part of an ODS spreadsheet on a shared OdsXmlWriter. The constructor
 * stores namespace declarations, and the setters hand in style collections and the graphic-style
 * flag, all of which writeContent later emits as root attributes, font faces and automatic styles.
 * The spreadsheet body is produced in order: startSpreadsheet, then addTable one or more times,
 * then endSpreadsheet. currentTable links addTable and endSpreadsheet, so at least one table must
 * be added before the body is closed.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Collection;
import java.util.Map;

/**
 * Represents the content part (content.xml) of an ODS document.
 */
class OdsContentPart extends OdsXmlPart {

    /**
     * Style collections supplied by the setters and written by writeContent inside
     * office:automatic-styles; a collection left null is skipped there.
     */
    private Collection<OdsElement> tableStyles;
    private Collection<OdsElement> textStyles;
    private Collection<OdsElement> rowStyles;
    /**
     * Unlike the other collections, fontFaces is iterated without a null check, so setFontFaces
     * must be called before writeContent. An empty collection yields an empty
     * office:font-face-decls element.
     */
    private Collection<OdsElement> fontFaces;
    private Collection<OdsElement> cellStyles;
    private Collection<OdsElement> pageStyles;
    private Collection<OdsElement> masterStyles;
    private Collection<OdsElement> columnStyles;
    private Collection<OdsElement> listStyles;
    /**
     * Table whose start tag has been written but whose end tag is still pending. addTable closes
     * it before opening the next one, and endSpreadsheet closes the last one.
     */
    private OdsTable currentTable;
    /**
     * When true, writeContent adds the fixed an_gr1 and an_p1 styles after all collected styles.
     */
    private boolean graphicStyleEnabled;

    /**
     * Creates a new general {@link OdsContentPart} instance which uses the given {@link OdsXmlWriter}.
     * 
     * @param writer The writer used to write the contents
     */
    OdsContentPart( OdsXmlWriter writer ) {
        // Passes the part's file name and root element name to OdsXmlPart. The namespace
        // attributes put below are read back through getAttributes in writeContent and written
        // onto that root element.
        super( writer, "content.xml", "office:document-content" );

        // add content related namespaces
        putAttribute( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
        putAttribute( "xmlns:style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0" );
        putAttribute( "xmlns:text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0" );
        putAttribute( "xmlns:table", "urn:oasis:names:tc:opendocument:xmlns:table:1.0" );
        putAttribute( "xmlns:draw", "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0" );
        putAttribute( "xmlns:fo", "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0" );
        putAttribute( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
        putAttribute( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
        putAttribute( "xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0" );
        putAttribute( "xmlns:number", "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0" );
        putAttribute( "xmlns:presentation", "urn:oasis:names:tc:opendocument:xmlns:presentation:1.0" );
        putAttribute( "xmlns:svg", "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0" );
        putAttribute( "xmlns:chart", "urn:oasis:names:tc:opendocument:xmlns:chart:1.0" );
        putAttribute( "xmlns:dr3d", "urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0" );
        putAttribute( "xmlns:math", "http://www.w3.org/1998/Math/MathML" );
        putAttribute( "xmlns:form", "urn:oasis:names:tc:opendocument:xmlns:form:1.0" );
        putAttribute( "xmlns:script", "urn:oasis:names:tc:opendocument:xmlns:script:1.0" );
        putAttribute( "xmlns:ooo", "http://openoffice.org/2004/office" );
        putAttribute( "xmlns:ooow", "http://openoffice.org/2004/writer" );
        putAttribute( "xmlns:oooc", "http://openoffice.org/2004/calc" );
        putAttribute( "xmlns:dom", "http://www.w3.org/2001/xml-events" );
        putAttribute( "xmlns:xforms", "http://www.w3.org/2002/xforms" );
        putAttribute( "xmlns:xsd", "http://www.w3.org/2001/XMLSchema" );
        putAttribute( "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" );
        putAttribute( "xmlns:rpt", "http://openoffice.org/2005/report" );
        putAttribute( "xmlns:of", "urn:oasis:names:tc:opendocument:xmlns:of:1.2" );
        putAttribute( "xmlns:xhtml", "http://www.w3.org/1999/xhtml" );
        putAttribute( "xmlns:grddl", "http://www.w3.org/2003/g/data-view#" );
        putAttribute( "xmlns:field", "urn:openoffice:names:experimental:ooo-ms-interop:xmlns:field:1.0" );
    }

    /**
     * Returns a new {@link OdsTable} instance that represents a table with the given name, {@link TableStyle} and list
     * of column widths.
     * 
     * @param name the name of the table
     * @param style the style of the table
     * @param columnWidths the column widths of the table to create
     * @return the new table instance
     * @throws ReportException thrown if an error occurs during the table construction
     */
    OdsTable addTable( String name, TableStyle style, int[] columnWidths ) throws ReportException {
        OdsXmlWriter writer = getWriter();

        // Only one table is open at a time. The previous table's end tag must be written first, or
        // the new table would be nested inside it.
        if( currentTable != null ) {
            // close previous table
            currentTable.writeEnd();
        }

        // The new table replaces currentTable and its start tag is written at once, so anything
        // written afterwards lands inside this table until the next addTable or endSpreadsheet.
        currentTable = new OdsTable( writer, name, style, columnWidths );
        currentTable.writeStart();
        return currentTable;
    }

    /**
     * Writes the beginning tag of a spreadsheet.
     * 
     * @throws ReportException thrown if an error occurs during the spreadsheet construction
     */
    void startSpreadsheet() throws ReportException {
        OdsXmlWriter writer = getWriter();
        // Both elements stay open until endSpreadsheet, and tables started in between become
        // children of office:spreadsheet.
        writer.writeStartElement( "office:body" );
        writer.writeStartElement( "office:spreadsheet" );
    }

    /**
     * Writes the closing tag of a spreadsheet.
     * 
     * @throws ReportException thrown if an error occurs during the spreadsheet construction
     */
    void endSpreadsheet() throws ReportException {
        // currentTable must be non-null here, which requires at least one addTable call since
        // construction. Otherwise this dereference throws a NullPointerException.
        currentTable.writeEnd();

        OdsXmlWriter writer = getWriter();
        // End tags are written innermost first, mirroring the start order in startSpreadsheet.
        writer.writeEndElement(); // office:spreadsheet
        writer.writeEndElement(); // office:body
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.od.ods.OdsXmlPart#writeContent()
     */
    @Override
    void writeContent() throws ReportException {
        OdsXmlWriter writer = getWriter();

        // Attributes must be written before any child element is started, because an XML stream
        // writer only accepts attributes directly after the start tag of the root element.
        for( Map.Entry<String, String> e : getAttributes().entrySet() ) {
            writer.writeAttribute( e.getKey(), e.getValue() );
        }

        // These two fixed attributes are written after the stored ones, whatever the stored map
        // contains.
        writer.writeAttribute( "office:version", "1.2" );
        writer.writeAttribute( "grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl" );

        // empty script tag
        writer.writeEmptyElement( "office:scripts" );

        // font face declarations
        writer.writeStartElement( "office:font-face-decls" );
        // Font faces are written with writeStart, whereas every style collection below uses write.
        for( OdsElement e : fontFaces ) {
            e.writeStart();
        }
        writer.writeEndElement();

        // List of styles for this document
        writer.writeStartElement( "office:automatic-styles" );
        // The order of these blocks fixes the element order in office:automatic-styles: column,
        // row, text, list, table, master, cell and page styles, then the optional graphic styles.
        // Reordering them changes the produced XML.
        if( columnStyles != null ) {
            for( OdsElement e : columnStyles ) {
                e.write();
            }
        }
        if( rowStyles != null ) {
            for( OdsElement e : rowStyles ) {
                e.write();
            }
        }
        if( textStyles != null ) {
            for( OdsElement e : textStyles ) {
                e.write();
            }
        }
        if( listStyles != null ) {
            for( OdsElement e : listStyles ) {
                e.write();
            }
        }
        if( tableStyles != null ) {
            for( OdsElement e : tableStyles ) {
                e.write();
            }
        }
        if( masterStyles != null ) {
            for( OdsElement e : masterStyles ) {
                e.write();
            }
        }
        if( cellStyles != null ) {
            for( OdsElement e : cellStyles ) {
                e.write();
            }
        }
        if( pageStyles != null ) {
            for( OdsElement e : pageStyles ) {
                e.write();
            }
        }
        // Graphic styles are appended only when setGraphicStyleEnabled(true) was called, and they
        // come last inside office:automatic-styles.
        if( graphicStyleEnabled ) {
            writeGraphicStyle( writer );
        }
        writer.writeEndElement(); // office:automatic-styles, end

        // Flushes so that everything buffered for this part reaches the underlying output before
        // the method returns.
        writer.flush();
    }

    /**
     * Writes two constant automatic styles. an_gr1 has family graphic with a solid fill, padding
     * and a hidden shadow, and an_p1 has family paragraph with fixed font, size and language
     * settings for Latin, Asian and complex scripts. Other elements can refer to them by these
     * style names.
     */
    private void writeGraphicStyle( OdsXmlWriter writer ) throws ReportException {
        writer.writeStartElement( "style:style" );
        writer.writeAttribute( "style:name", "an_gr1" );
        writer.writeAttribute( "style:family", "graphic" );
        writer.writeStartElement( "style:graphic-properties" );
        writer.writeAttribute( "draw:marker-start", "Linienende_20_1" );
        writer.writeAttribute( "draw:marker-start-width", "0.2cm" );
        writer.writeAttribute( "draw:marker-start-center", "false" );
        writer.writeAttribute( "draw:fill", "solid" );
        writer.writeAttribute( "draw:fill-color", "#ffffc0" );
        writer.writeAttribute( "draw:auto-grow-height", "true" );
        writer.writeAttribute( "draw:auto-grow-width", "false" );
        writer.writeAttribute( "fo:min-height", "0.839cm" );
        writer.writeAttribute( "fo:padding-top", "0.1cm" );
        writer.writeAttribute( "fo:padding-bottom", "0.1cm" );
        writer.writeAttribute( "fo:padding-left", "0.1cm" );
        writer.writeAttribute( "fo:padding-right", "0.1cm" );
        writer.writeAttribute( "draw:shadow", "hidden" );
        writer.writeAttribute( "draw:shadow-offset-x", "0.1cm" );
        writer.writeAttribute( "draw:shadow-offset-y", "0.1cm" );
        writer.writeAttribute( "draw:caption-escape-direction", "auto" );
        writer.writeEndElement(); // style:graphic-properties end
        writer.writeEndElement(); // style:style
        // Starts the second style, an_p1, which is written only after the first one is fully
        // closed. Its paragraph-properties and text-properties children are each opened and closed
        // in turn.
        writer.writeStartElement( "style:style" );
        writer.writeAttribute( "style:name", "an_p1" );
        writer.writeAttribute( "style:family", "paragraph" );
        writer.writeStartElement( "style:paragraph-properties" );
        writer.writeAttribute( "style:text-autospace", "none" );
        writer.writeAttribute( "style:line-break", "normal" );
        writer.writeAttribute( "style:writing-mode", "page" );
        writer.writeEndElement(); // style:paragraph-properties end
        writer.writeStartElement( "style:text-properties" );
        writer.writeAttribute( "style:text-outline", "false" );
        writer.writeAttribute( "style:text-line-through-style", "none" );
        writer.writeAttribute( "style:font-name", "Arial" );
        writer.writeAttribute( "fo:font-size", "10pt" );
        writer.writeAttribute( "fo:language", "de" );
        writer.writeAttribute( "fo:country", "DE" );
        writer.writeAttribute( "fo:font-style", "normal" );
        writer.writeAttribute( "fo:text-shadow", "none" );
        writer.writeAttribute( "style:text-underline-style", "none" );
        writer.writeAttribute( "fo:font-weight", "normal" );
        writer.writeAttribute( "style:text-underline-mode", "continuous" );
        writer.writeAttribute( "style:text-overline-mode", "continuous" );
        writer.writeAttribute( "style:text-line-through-mode", "continuous" );
        writer.writeAttribute( "style:font-name-asian", "Microsoft YaHei" );
        writer.writeAttribute( "style:font-size-asian", "10pt" );
        writer.writeAttribute( "style:language-asian", "zh" );
        writer.writeAttribute( "style:country-asian", "CN" );
        writer.writeAttribute( "style:font-style-asian", "normal" );
        writer.writeAttribute( "style:font-weight-asian", "normal" );
        writer.writeAttribute( "style:font-name-complex", "Mangal" );
        writer.writeAttribute( "style:font-size-complex", "10pt" );
        writer.writeAttribute( "style:language-complex", "hi" );
        writer.writeAttribute( "style:country-complex", "IN" );
        writer.writeAttribute( "style:font-style-complex", "normal" );
        writer.writeAttribute( "style:font-weight-complex", "normal" );
        writer.writeAttribute( "style:text-emphasize", "none" );
        writer.writeAttribute( "style:font-relief", "none" );
        writer.writeAttribute( "style:text-overline-style", "none" );
        writer.writeAttribute( "style:text-overline-color", "font-color" );
        writer.writeAttribute( "fo:hyphenate", "false" );
        writer.writeEndElement(); // style:text-properties end
        writer.writeEndElement(); // style:style
    }

    /**
     * Keeps the caller's collection reference without copying. It is read only in writeContent, so
     * elements added to the collection before then are still written.
     */
    void setTableStyles( Collection<OdsElement> tableStyles ) {
        this.tableStyles = tableStyles;
    }

    void setTextStyles( Collection<OdsElement> textStyles ) {
        this.textStyles = textStyles;
    }

    void setRowStyles( Collection<OdsElement> rowStyles ) {
        this.rowStyles = rowStyles;
    }

    /**
     * Column styles are written first in office:automatic-styles. Passing null omits them, with no
     * error.
     */
    void setColumnStyles( Collection<OdsElement> columnStyles ) {
        this.columnStyles = columnStyles;
    }

    void setListStyles( Collection<OdsElement> listStyles ) {
        this.listStyles = listStyles;
    }

    /**
     * A null value here makes writeContent fail at the font face loop, since that loop has no null
     * check.
     */
    void setFontFaces( Collection<OdsElement> fontFaces ) {
        this.fontFaces = fontFaces;
    }

    void setCellStyles( Collection<OdsElement> cellStyles ) {
        this.cellStyles = cellStyles;
    }

    /**
     * Page styles are written after cell styles and before the optional graphic styles.
     */
    void setPageStyles( Collection<OdsElement> pageStyles ) {
        this.pageStyles = pageStyles;

    }

    void setMasterStyles( Collection<OdsElement> masterStyles ) {
        this.masterStyles = masterStyles;
    }

    /**
     * Only toggles whether writeGraphicStyle runs during writeContent. It has no effect once
     * writeContent has already run.
     */
    void setGraphicStyleEnabled( boolean enabled ) {
        this.graphicStyleEnabled = enabled;
    }
}
