/*
 * Writes the xl/styles.xml part by putting fixed default entries first in each section and then
 * appending the entries held by the writer's shared StyleTable. Each count attribute adds those
 * defaults to the table's own count, so the written count matches the number of child elements.
 * The sections follow the fixed SpreadsheetML order: number formats, fonts, fills, borders,
 * cellStyleXfs, cellXfs, cellStyles, dxfs and tableStyles. A reader rejects or misreads the part
 * if the order or a count is off.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

class StylesWriter extends XmlPart {

    StylesWriter( XmlWriter writer ) {
        super( writer, "xl/styles.xml", "styleSheet" );
    }

    @Override
    protected void writeBody() throws ReportException {
        XmlWriter xmlWriter = getWriter();
        // The same StyleTable collects the fonts, fills, borders and cell formats used by the
        // sheets, so it must be complete before this part is written.
        StyleTable styleTable = xmlWriter.getStyleTable();

        xmlWriter.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main" );

        // numFmt section
        // -------------------------------
        styleTable.writeNumberFormats();

        // fonts section
        // ------------------
        int nbrFonts = 1 + styleTable.getFontCount();// with the default font
        // The count is the table's fonts plus the default; with 3 table fonts it is 4.
        xmlWriter.writeStartElement( "fonts" );
        xmlWriter.writeAttribute( "count", String.valueOf( nbrFonts ) );

        // insert default font
        xmlWriter.writeStartElement( "font" );

        // The default font sits at index 0, which the base xf and the default cell xf below refer
        // to with fontId 0.
        xmlWriter.writeEmptyElement( "sz" );
        xmlWriter.writeAttribute( "val", "11" );
        xmlWriter.writeEmptyElement( "color" );
        xmlWriter.writeAttribute( "theme", "1" );
        xmlWriter.writeEmptyElement( "name" );
        xmlWriter.writeAttribute( "val", "Calibri" );
        xmlWriter.writeEmptyElement( "family" );
        xmlWriter.writeAttribute( "val", "2" );
        xmlWriter.writeEmptyElement( "scheme" );
        xmlWriter.writeAttribute( "val", "minor" );
        xmlWriter.writeEndElement(); // /font

        // write all other fonts
        styleTable.writeFonts();

        xmlWriter.writeEndElement(); // /fonts
        // -------------------------------

        // fills section
        // ------------------
        int nbrFills = 1 + 1 + styleTable.getFillCount();// with the two default entries
        // With two reserved fills, 2 table fills give a count of 4.
        xmlWriter.writeStartElement( "fills" );
        xmlWriter.writeAttribute( "count", String.valueOf( nbrFills ) );

        // default entries
        xmlWriter.writeStartElement( "fill" );
        // The format reserves the first two fill slots for the none and gray125 patterns, so these
        // two must come first and in this order.
        xmlWriter.writeEmptyElement( "patternFill" );
        xmlWriter.writeAttribute( "patternType", "none" );
        xmlWriter.writeEndElement(); // /fill

        xmlWriter.writeStartElement( "fill" );
        xmlWriter.writeEmptyElement( "patternFill" );
        xmlWriter.writeAttribute( "patternType", "gray125" );
        xmlWriter.writeEndElement(); // /fill

        // Table fills follow the reserved pair, so their positions start at 2.
        styleTable.writeFills();

        xmlWriter.writeEndElement(); // /fills
        // -------------------------------

        // borders section
        // -------------------
        int nbrBorders = 1 + styleTable.getBorderCount();
        // One default border plus the table's borders; 0 table borders gives a count of 1.
        xmlWriter.writeStartElement( "borders" );
        xmlWriter.writeAttribute( "count", String.valueOf( nbrBorders ) );

        // default entry
        xmlWriter.writeStartElement( "border" );
        // Empty side elements give a border with no lines, used as borderId 0.
        xmlWriter.writeEmptyElement( "left" );
        xmlWriter.writeEmptyElement( "right" );
        xmlWriter.writeEmptyElement( "top" );
        xmlWriter.writeEmptyElement( "bottom" );
        xmlWriter.writeEmptyElement( "diagonal" );
        xmlWriter.writeEndElement();

        styleTable.writeBorders();
        xmlWriter.writeEndElement(); // /borders

        // -------------------------------

        // cellStyleXfs section
        // ------------------
        // the base xf, cell styles reference this entry for inheritance
        xmlWriter.writeStartElement( "cellStyleXfs" );
        // we only have one base cellStyleXf, we do not use 'named styles'
        xmlWriter.writeAttribute( "count", String.valueOf( 1 ) );

        // The single base xf points at index 0 of every section, which are the defaults written
        // above.
        xmlWriter.writeEmptyElement( "xf" );
        xmlWriter.writeAttribute( "borderId", "0" );
        xmlWriter.writeAttribute( "fillId", "0" );
        xmlWriter.writeAttribute( "fontId", "0" );
        xmlWriter.writeAttribute( "numFmtId", "0" );

        xmlWriter.writeEndElement();
        // -------------------------------

        xmlWriter.writeStartElement( "cellXfs" );
        // The table's cell formats plus the default at index 0; 5 table formats give a count of 6.
        xmlWriter.writeAttribute( "count", String.valueOf( styleTable.getCellFormatCount() + 1 ) );

        // add the default (index=0)
        xmlWriter.writeEmptyElement( "xf" );
        xmlWriter.writeAttribute( "borderId", "0" );
        xmlWriter.writeAttribute( "fillId", "0" );
        xmlWriter.writeAttribute( "fontId", "0" );
        xmlWriter.writeAttribute( "numFmtId", "0" );
        // Links the default cell format to the one base entry in cellStyleXfs.
        xmlWriter.writeAttribute( "xfId", "0" );

        // Table cell formats follow the default, so their positions start at 1.
        styleTable.writeCellFormats();
        xmlWriter.writeEndElement(); // /cellXfs
        // -------------------------------

        // cellStyles section
        // -------------------
        xmlWriter.writeStartElement( "cellStyles" );
        // we only have one base cellStyle, we do not use 'named styles'
        xmlWriter.writeAttribute( "count", String.valueOf( 1 ) );

        xmlWriter.writeEmptyElement( "cellStyle" );
        // Names the base xf at index 0 as the built-in normal style.
        xmlWriter.writeAttribute( "xfId", "0" );
        xmlWriter.writeAttribute( "builtinId", "0" );
        xmlWriter.writeAttribute( "name", "Standard" );

        xmlWriter.writeEndElement(); // /cellStyles
        // -------------------------------

        // differential formatting for conditional formatting (not used)
        xmlWriter.writeEmptyElement( "dxfs" );
        // An empty list still states its count of zero.
        xmlWriter.writeAttribute( "count", "0" );

        // table styles definitions (not used)
        xmlWriter.writeEmptyElement( "tableStyles" );
        xmlWriter.writeAttribute( "count", "0" );
        xmlWriter.writeAttribute( "defaultPivotStyle", "PivotStyleLight16" );
        xmlWriter.writeAttribute( "defaultTableStyle", "TableStyleMedium9" );

    }
}
