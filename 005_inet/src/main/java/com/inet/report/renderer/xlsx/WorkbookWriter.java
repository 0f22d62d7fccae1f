/*
 * Writes xl/workbook.xml: fixed version and property headers, a single book view, and one sheet
 * entry per sheet. If sheet titles exist and the main document layout has no content, the first
 * sheet is hidden and the view starts on the second. Sheet names come from the sheet titles,
 * trimmed and cut to 25 characters, with a numbered fallback for blank titles. Without sheet
 * titles every name is built from the workbook title and the sheet number.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;

class WorkbookWriter extends XmlPart {

    WorkbookWriter( XmlWriter writer ) {
        super( writer, "xl/workbook.xml", "workbook" );
    }

    @Override
    protected void writeBody() throws ReportException {
        XmlWriter w = getWriter();
        w.writeAttribute( "xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );
        w.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main" );

        w.writeEmptyElement( "fileVersion" );
        w.writeAttribute( "appName", "xl" );
        w.writeAttribute( "lastEdited", "4" );
        w.writeAttribute( "lowestEdited", "4" );
        w.writeAttribute( "rupBuild", "4507" );
        w.writeEmptyElement( "workbookPr" );
        w.writeAttribute( "defaultThemeVersion", "124226" );
        String workbookTitle = w.getTitle();
        ArrayList<String> sheetTitles = w.getSheetTitles();
        w.writeStartElement( "bookViews" );
        w.writeEmptyElement( "workbookView " );
        // window top-left position
        w.writeAttribute( "xWindow", "0" );
        w.writeAttribute( "yWindow", "0" );
        // window size
        w.writeAttribute( "windowWidth", "16095" );
        w.writeAttribute( "windowHeight", "9660" );

        // activate the second sheet if the first one is hidden
        if( w.hasSheetTitles() && !sheetTitles.isEmpty() && !((SheetLayout)w.getDocument().getLayout()).hasContent() ) {
            // The loop below hides sheet 1 under this same condition, so the view never opens on
            // the hidden sheet.
            w.writeAttribute( "activeTab", "1" );
            w.writeAttribute( "firstSheet", "1" );
        }
        w.writeEndElement(); //# /bookViews

        w.writeStartElement( "sheets" );
        for( int idx = 1; idx <= w.getSheetCount(); idx++ ) {//sheet ids are 1 based

            w.writeEmptyElement( "sheet" );
            // Only the first sheet can be hidden, and only when titles exist and the main layout
            // is empty.
            if( idx == 1 && w.hasSheetTitles() && !sheetTitles.isEmpty() && !((SheetLayout)w.getDocument().getLayout()).hasContent() ) {
                // hide the first sheet
                w.writeAttribute( "state", "hidden" );
            }
            // The relationship id follows the sheet number, matching the rIdN entries in the
            // workbook relationships part.
            w.writeAttribute( "r:id", "rId" + idx );
            w.writeAttribute( "sheetId", String.valueOf( idx ) );
            if( w.hasSheetTitles() && !sheetTitles.isEmpty() ) {
                // Needs at least one title per sheet, because sheet idx reads entry idx - 1.
                String sheetTitle = sheetTitles.get( idx - 1 );
                if( sheetTitle == null || sheetTitle.trim().length() == 0 ) {
                    // A null or blank title becomes a numbered name, for example Sheet-2.
                    w.writeAttribute( "name", "Sheet-" + idx );
                } else {
                    sheetTitle = sheetTitle.trim();
                    // Titles longer than 25 characters are cut, so a 30-character title keeps only
                    // its first 25 characters.
                    if( sheetTitle.length() > 25 ) {
                        sheetTitle = sheetTitle.substring( 0, 25 );
                    }
                    w.writeAttribute( "name", sheetTitle );
                }
            } else {

                // The workbook title must be non-null here. For sheet 2, the title " Monthly
                // Revenue Overview By Region" is trimmed, cut to "Monthly Revenue Overview " and
                // written as "Monthly Revenue Overview  - 2".
                String normalizedWorkbookTitle = workbookTitle.trim();
                if( normalizedWorkbookTitle.length() > 25 ) {
                    normalizedWorkbookTitle = normalizedWorkbookTitle.substring( 0, 25 );
                }
                w.writeAttribute( "name", normalizedWorkbookTitle + " - " + idx );
            }
        }
        w.writeEndElement(); //# sheets

        w.writeEmptyElement( "calcPr " );
        w.writeAttribute( "calcId", "0" );

    }
}
