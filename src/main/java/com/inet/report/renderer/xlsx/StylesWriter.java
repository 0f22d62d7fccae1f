/*
 * Writes the workbook's styles part by surrounding the entries of the shared StyleTable with fixed
 * default entries. Each collection element gets a count attribute that adds the built-in entries
 * written here to the table's own count, so the table's writer methods must emit exactly as many
 * elements as its getters report. The sections follow the order the SpreadsheetML schema requires
 * for styleSheet children: number formats, fonts, fills, borders, cell style formats, cell
 * formats, cell styles, dxfs and table styles.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

/**
 * Writes.xlsx::styles data.
 */
class StylesWriter extends XmlPart {

    /**
     * initializes the {@code StylesWriter}
     * @param context session info
     */
    StylesWriter(SheetXmlWriter context) {
       super(context, "xl/styles.xml", "styleSheet");
    }

    /**
     * writes the style information of this Excel file
     * @throws ReportException in case of a writing error
     **/
    @Override
    protected void writeContent() throws ReportException {
        SheetXmlWriter context = this.getWriter();
        StyleTable styles;

        styles = context.getStyleTable();

        context.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main" );
        // Number formats come entirely from the style table and go first, as the schema places
        // them before fonts.
        styles.writeNumberFormats();

        // The default font written below takes index 0, so the count is the table's fonts plus
        // one.
        int count = 1 + styles.getFontCount();
        context.writeStartElement( "fonts" ); // Fonts
        context.writeAttribute( "count", String.valueOf( count ) );
        context.writeStartElement( "font" );
        // now write the standard settings as first element
        context.writeEmptyElement( "sz" ); // size
        context.writeAttribute( "val", "11" );
        context.writeEmptyElement( "color" ); // default color
        context.writeAttribute( "theme", "1" );
        context.writeEmptyElement( "name" ); // font name
        context.writeAttribute( "val", "Calibri" );
        context.writeEmptyElement( "family" ); // family
        context.writeAttribute( "val", "2" );
        context.writeEmptyElement( "scheme" ); // scheme
        context.writeAttribute( "val", "minor" );
        context.writeEndElement();
        styles.writeFonts();
        context.writeEndElement(); // end the fonts

        // Two fixed fills, none and gray125, come before the table's fills, so the count adds two;
        // spreadsheet readers expect these two patterns at indexes 0 and 1.
        count = 2 + styles.getFillCount();
        context.writeStartElement( "fills" );
        context.writeAttribute( "count", String.valueOf( count ) );
        context.writeStartElement( "fill" );
        context.writeEmptyElement( "patternFill" );
        context.writeAttribute( "patternType", "none" );
        context.writeEndElement();
        context.writeStartElement( "fill" );
        context.writeEmptyElement( "patternFill" );
        context.writeAttribute( "patternType", "gray125" );
        context.writeEndElement();
        styles.writeFills();
        context.writeEndElement();

        count = 1 + styles.getBorderCount(); // <borders> 1 element with no colors
        context.writeStartElement( "borders" );
        context.writeAttribute( "count", String.valueOf( count ) );
        // The border with empty sides is index 0, the no-border default the base formats refer to.
        context.writeStartElement( "border" );
        context.writeEmptyElement( "left" );
        context.writeEmptyElement( "right" );
        context.writeEmptyElement( "top" );
        context.writeEmptyElement( "bottom" );
        context.writeEmptyElement( "diagonal" );
        context.writeEndElement();
        styles.writeBorders();
        context.writeEndElement();

        // One cell style format that points at font, fill, border and number format 0, the
        // defaults written above.
        context.writeStartElement( "cellStyleXfs" );
        context.writeAttribute( "count", String.valueOf( 1 ) );
        context.writeEmptyElement( "xf" );
        context.writeAttribute( "borderId", "0" );
        context.writeAttribute( "fillId", "0" );
        context.writeAttribute( "fontId", "0" );
        context.writeAttribute( "numFmtId", "0" );
        context.writeEndElement();

        context.writeStartElement( "cellXfs" );
        // The first xf written here is the default cell format 0, so the count is the table's
        // formats plus one.
        context.writeAttribute( "count", String.valueOf( styles.getCellFormatCount() + 1 ) );
        context.writeEmptyElement( "xf" ); // first format is always there
        context.writeAttribute( "borderId", "0" );
        context.writeAttribute( "fillId", "0" );
        context.writeAttribute( "fontId", "0" );
        context.writeAttribute( "numFmtId", "0" );
        context.writeAttribute( "xfId", "0" );
        styles.writeCellFormats();
        context.writeEndElement(); // end that

        // The single Standard cell style links to cell style format 0.
        context.writeStartElement( "cellStyles" ); // hardcoded info here
        context.writeAttribute( "count", String.valueOf( 1 ) );
        context.writeEmptyElement( "cellStyle" );
        context.writeAttribute( "xfId", "0" );
        context.writeAttribute( "builtinId", "0" );
        context.writeAttribute( "name", "Standard" );
        context.writeEndElement();

        // No differential formats are written, so dxfs carries count 0.
        context.writeEmptyElement( "dxfs" );
        context.writeAttribute( "count", "0" );
        context.writeEmptyElement( "tableStyles" );
        context.writeAttribute( "count", "0" );
        context.writeAttribute( "defaultPivotStyle", "PivotStyleLight16" );
        context.writeAttribute( "defaultTableStyle", "TableStyleMedium9" );
    }

}
