package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Writes xl/workbook.xml: view settings and one sheet entry per page.
 */
class WorkbookWriter2 extends XmlPart {

  WorkbookWriter2( XlsxWriter writer ) {
    super( writer, "xl/workbook.xml", "workbook" );
  }

  @Override
  protected void writeContent() throws ReportException {
    // opened element is "workbook".
    XlsxWriter writer = getWriter();
    // start with the workbook element
    writer.writeAttribute( "xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );
    writer.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main" );

    // compilation data
    writer.writeEmptyElement( "fileVersion" );
    writer.writeAttribute( "appName", "xl" );
    writer.writeAttribute( "lastEdited", "4" );
    writer.writeAttribute( "lowestEdited", "4" );
    writer.writeAttribute( "rupBuild", "4507" );

    // workbook properties
    writer.writeEmptyElement( "workbookPr" );
    writer.writeAttribute( "defaultThemeVersion", "124226" );

    // open window definition (actually a window which contains a view of the notebook)
    String sName = writer.getSheetName();
    ArrayList<String> aSheetNames = writer.getSheetNames();
    writer.startElement( "bookViews" );
    writer.writeEmptyElement( "workbookView " );
    writer.writeAttribute( "xWindow", "0" );
    writer.writeAttribute( "yWindow", "0" );
    writer.writeAttribute( "windowWidth", "16095" );
    writer.writeAttribute( "windowHeight", "9660" );

    // add initial sheet, if group names as sheets is selected and names are given
    if( writer.isFirstGroupAsSheets() && !aSheetNames.isEmpty() ) {
      // but only if we DON'T export the first group object directly!
      if( !( (GroupLayout) writer.getDocument().getLayout() ).isFlat() ) {
        // second sheet is active
        writer.writeAttribute( "activeTab", "1" );
        writer.writeAttribute( "firstSheet", "1" );
      }
    }
    writer.endElement();

    // definition of the sheets inside the window.
    // open it
    writer.startElement( "sheets" );
    //for each sheet, get the number from the base writes
    for( int a = 1; a <= writer.getPageNumber(); a++ ) {
      // define the sheet
      writer.writeEmptyElement( "sheet" );

      // add initial sheet, if group names as sheets is selected and names are given
      if( a == 1 && writer.isFirstGroupAsSheets() && !aSheetNames.isEmpty() ) {
        // but only if we DON'T export the first group object directly!
        if( !( (GroupLayout) writer.getDocument().getLayout() ).isFlat() ) {
          writer.writeAttribute( "state", "hidden" );
        }
      }
      // ID relates to worksheet relations
      writer.writeAttribute( "r:id", "rId" + a );

      // write serial sheet id
      writer.writeAttribute( "sheetId", String.valueOf( a ) );

      // sheet name
      if( writer.isFirstGroupAsSheets() && !aSheetNames.isEmpty() ) {
        // Names are read by page index a-1, so the list must hold at least one name per page.
        String sTabName = aSheetNames.get( a - 1 );
        // use the name from the design
        if( sTabName == null || sTabName.trim().length() == 0 ) {
          // A blank design name falls back to "Sheet-" plus the page number, e.g. "Sheet-2". Other
          // names are trimmed and cut to 25 characters.
          sTabName = "Sheet-" + a;
        } else {
          sTabName = sTabName.trim();
          if( sTabName.length() > 25 ) {
            sTabName = sTabName.substring( 0, 25 );
          }
        }
        writer.writeAttribute( "name", sTabName );
      } else {
        // use standard name
        sName = sName.trim();
        if( sName.length() > 25 ) {
          sName = sName.substring( 0, 25 );
        }

        writer.writeAttribute( "name", sName + " - " + a );
      }
      // end handling of one sheet
    }
    // close list of sheets
    writer.endElement();


    // additional
    writer.writeEmptyElement( "calcPr " );
    writer.writeAttribute( "calcId", "0" );
  }
}
