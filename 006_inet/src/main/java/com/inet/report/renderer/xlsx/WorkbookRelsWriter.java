/*
 * Writes xl/_rels/workbook.xml.rels: one worksheet relationship per page, then a single styles
 * relationship, with ids numbered consecutively from rId1.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

class WorkbookRelsWriter extends XmlPart {

  public WorkbookRelsWriter( XlsxWriter writer ) {
    super( writer, "xl/_rels/workbook.xml.rels", "Relationships" );
  }

  @Override
  protected void writeContent() throws ReportException {
    // opened element is "Relationships".
    XlsxWriter writer = getWriter();
    writer.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/package/2006/relationships" );

    // Ids follow writing order: with 3 pages the sheets get rId1 to rId3 and styles gets rId4.
    // WorkbookWriter2 refers to sheet a as rId<a>, so the sheets must stay first.
    int nPartNumber = 1;

    // worksheets
    int nSheetNumber = writer.getPageNumber();
    for( int a = 1; a <= nSheetNumber; a++ ) {
      writer.writeEmptyElement( "Relationship" );
      writer.writeAttribute( "Id", "rId" + nPartNumber );
      nPartNumber++;
      writer.writeAttribute( "Type",
                             "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet" );
      // One entry for every page index from 1 to getPageNumber(), with no check of whether the
      // page has content.
      writer.writeAttribute( "Target", "worksheets/sheet" + a + ".xml" );
    }

    // styles
    writer.writeEmptyElement( "Relationship" );
    writer.writeAttribute( "Id", "rId" + nPartNumber );
    nPartNumber++;
    writer.writeAttribute( "Type",
                           "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles" );
    writer.writeAttribute( "Target", "styles.xml" );
  }
}
