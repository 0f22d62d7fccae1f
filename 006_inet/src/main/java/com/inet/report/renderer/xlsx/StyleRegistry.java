package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

/**
 * Writes xl/styles.xml. The default font, fill, border and xf entries are written first, so the
 * factory's entries follow them in each list.
 */
class StyleRegistry extends XmlPart {

  StyleRegistry( XlsxWriter writer ) {
    super( writer, "xl/styles.xml", "styleSheet" );
  }

  @Override
  protected void writeContent() throws ReportException {
    XlsxWriter writer = getWriter();
    StyleFactory aWriter = writer.getDrawing();

    // number formats
    // opened element is "styleSheet".
    writer.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main" );
    // The styleSheet children follow the schema sequence: numFmts, fonts, fills, borders,
    // cellStyleXfs, cellXfs, cellStyles, dxfs, tableStyles.
    aWriter.writeNumFmts();

    // -----------------------------------------------------------------------
    // the "Font" container portion
    int nFontCount = 1 + aWriter.fontCount(); // plus default font, which is implicitly created
    //write the fonts item for the styles
    writer.startElement( "fonts" );
    writer.writeAttribute( "count", String.valueOf( nFontCount ) );
    // default font.
    writer.startElement( "font" );
    writer.writeEmptyElement( "sz" );
    writer.writeAttribute( "val", "11" );
    writer.writeEmptyElement( "color" );
    writer.writeAttribute( "theme", "1" );
    writer.writeEmptyElement( "name" );
    writer.writeAttribute( "val", "Calibri" );
    writer.writeEmptyElement( "family" );
    writer.writeAttribute( "val", "2" );
    writer.writeEmptyElement( "scheme" );
    writer.writeAttribute( "val", "minor" );
    writer.endElement(); // end font element
    // all other fonts
    aWriter.writeFonts();
    // end of font resource portion
    writer.endElement();

    // -----------------------------------------------------------------------
    // write the fills part
    // There are always 2 default fills, which are added here.
    int nFillColorCount = 2 + aWriter.fillColorCount();
    writer.startElement( "fills" ); //write the fills item for the styles
    writer.writeAttribute( "count", String.valueOf( nFillColorCount ) );
    // fill 1
    writer.startElement( "fill" );
    writer.writeEmptyElement( "patternFill" );
    writer.writeAttribute( "patternType", "none" );
    writer.endElement();
    // fill 2
    writer.startElement( "fill" );
    writer.writeEmptyElement( "patternFill" );
    writer.writeAttribute( "patternType", "gray125" );
    writer.endElement();
    // other fills
    aWriter.writeFills();
    writer.endElement();

    // -----------------------------------------------------------------------
    // the "border" portion.
    // There is always 1 default border, which is added here.
    int nBorderCount = 1 + aWriter.borderCount();
    writer.startElement( "borders" );
    writer.writeAttribute( "count", String.valueOf( nBorderCount ) );
    // border 1
    writer.startElement( "border" );
    writer.writeEmptyElement( "left" );
    writer.writeEmptyElement( "right" );
    writer.writeEmptyElement( "top" );
    writer.writeEmptyElement( "bottom" );
    writer.writeEmptyElement( "diagonal" );
    writer.endElement();
    // other borders
    aWriter.writeBorders();
    // border portion end
    writer.endElement();

    // -----------------------------------------------------------------------
    // the "cellStylesXfs"
    writer.startElement( "cellStyleXfs" );
    // A single base style xf, referenced below as xfId 0 and by the cellStyle entry.
    writer.writeAttribute( "count", "1" );
    writer.writeEmptyElement( "xf" );
    writer.writeAttribute( "borderId", "0" );
    writer.writeAttribute( "fillId", "0" );
    writer.writeAttribute( "fontId", "0" );
    writer.writeAttribute( "numFmtId", "0" );
    writer.endElement();

    // -----------------------------------------------------------------------
    // the "cellFormats" container portion
    writer.startElement( "cellXfs" );
    // The count is the factory formats plus the default xf written at index 0.
    writer.writeAttribute( "count", String.valueOf( aWriter.cellFormatCount() + 1 ) );
    writer.writeEmptyElement( "xf" );
    writer.writeAttribute( "borderId", "0" );
    writer.writeAttribute( "fillId", "0" );
    writer.writeAttribute( "fontId", "0" );
    writer.writeAttribute( "numFmtId", "0" );
    writer.writeAttribute( "xfId", "0" );

    // each CellFormat is written
    aWriter.writeCellFormats();
    // close the "cellFormats" container portion
    writer.endElement();

    // -----------------------------------------------------------------------
    // the "cellStyles" container portion
    writer.startElement( "cellStyles" );
    writer.writeAttribute( "count", "1" );
    writer.writeEmptyElement( "cellStyle" );
    writer.writeAttribute( "xfId", "0" );
    writer.writeAttribute( "builtinId", "0" );
    writer.writeAttribute( "name", "Standard" );
    writer.endElement();

    // -----------------------------------------------------------------------
    // other stuff
    // DataXF/DXF records
    writer.writeEmptyElement( "dxfs" );
    // No differential formats or table styles are written, so both lists are empty.
    writer.writeAttribute( "count", "0" );
    // tableStyles
    writer.writeEmptyElement( "tableStyles" );
    writer.writeAttribute( "count", "0" );
    writer.writeAttribute( "defaultPivotStyle", "PivotStyleLight16" );
    writer.writeAttribute( "defaultTableStyle", "TableStyleMedium9" );
  }
}
