/*
 * Writes one page's drawing part, xl/drawings/drawing<N>.xml, under an xdr:wsDr root. The
 * namespaces are declared first, then each shape given through setDrawings writes its image
 * against the current page table and its own markup, tagged with the page index.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;

class DrawingWriter extends XmlPart {

  private int drawingIndex;

  private ArrayList<XlsxShape> drawings;

  DrawingWriter( XlsxWriter writer, int drawingIndex ) {
    super( writer, "xl/drawings/drawing" + drawingIndex + ".xml", "xdr:wsDr" );
    this.drawingIndex = drawingIndex;
  }

  @Override
  protected void writeContent() throws ReportException {
    // opened element is "xdr:wsDr".
    XlsxWriter writer = getWriter();
    XlsxTable table = writer.getCurrentPage();

    // Declared before the empty check, so a null or empty list still yields a root carrying both
    // namespaces.
    writer.writeAttribute( "xmlns:xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing" );
    writer.writeAttribute( "xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main" );

    // write a drawing per requested object

    if( drawings == null || drawings.isEmpty() ) {
      // nothing to do
      return;
    }

    for( XlsxShape shape : drawings ) {
      shape.writeImage( table );
      shape.write( writer, drawingIndex );
    }
  }

  public void setDrawings( ArrayList<XlsxShape> drawings ) {
    this.drawings = drawings;
  }
}
