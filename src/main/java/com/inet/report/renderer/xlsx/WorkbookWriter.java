/*
 * Writes the workbook part: file version, book view and one sheet entry per sheet with its name
 * and relationship id. When sheet names exist and the layout has no group content, sheet 1 is
 * hidden and the view opens on the second sheet, matching the tabSelected choice in SheetWriter.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;

class WorkbookWriter extends XmlPart
{
    WorkbookWriter( SheetXmlWriter writer )
    {
        super( writer, "xl/workbook.xml", "workbook" );
    }

    @Override
    protected void writeContent() throws ReportException
    {
        SheetXmlWriter sheetWriter = getWriter();

        sheetWriter.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );
        sheetWriter.writeAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main" );

        sheetWriter.writeEmptyElement( "fileVersion" );
        sheetWriter.writeAttribute("appName", "xl" );
        sheetWriter.writeAttribute("lastEdited", "4" );
        sheetWriter.writeAttribute("lowestEdited", "4" );
        sheetWriter.writeAttribute("rupBuild", "4507" );

        sheetWriter.writeEmptyElement( "workbookPr" );
        sheetWriter.writeAttribute("defaultThemeVersion", "124226" );

        String name = sheetWriter.getDocumentName();
        ArrayList sheetNames = sheetWriter.getSheetNames();

        // first sheet is hidden

        sheetWriter.writeStartElement( "bookViews" );
        sheetWriter.writeEmptyElement( "workbookView " );
        sheetWriter.writeAttribute("xWindow", "0" );
        sheetWriter.writeAttribute("yWindow", "0" );
        sheetWriter.writeAttribute("windowWidth", "16095" );
        sheetWriter.writeAttribute("windowHeight", "9660" );

        if ( sheetWriter.hasSheetNames() && !sheetNames.isEmpty() && !((SheetLayout)sheetWriter.getDocument().getLayout()).hasGroupContent() )
        {
            // activeTab and firstSheet are 0-based, so 1 names the second sheet.
            sheetWriter.writeAttribute("activeTab", "1" );
            sheetWriter.writeAttribute("firstSheet", "1" );
        }
        sheetWriter.writeEndElement(); // bookViews

        sheetWriter.writeStartElement( "sheets" );
        for( int i = 1; i <= sheetWriter.getSheetCount(); i++ )
        {
            sheetWriter.writeEmptyElement( "sheet" );
            if ( i == 1 && sheetWriter.hasSheetNames() && !sheetNames.isEmpty() && !((SheetLayout)sheetWriter.getDocument().getLayout()).hasGroupContent() )
            {
                sheetWriter.writeAttribute("state", "hidden" );
            }
            // Sheet i gets relationship id rId i and sheetId i, so the workbook relationships must
            // map rId1 to rIdN to the sheets in that order.
            sheetWriter.writeAttribute("r:id", "rId" + i );
            sheetWriter.writeAttribute("sheetId", String.valueOf( i ) );

            if ( sheetWriter.hasSheetNames() && !sheetNames.isEmpty() )
            {
                // sheetNames needs at least one entry per sheet. A blank name becomes "Sheet-"
                // plus the number; other names are trimmed and cut to 25 characters.
                String sheetName = (String)sheetNames.get( i - 1 );
                if ( sheetName == null || sheetName.trim().length() == 0 )
                {
                    sheetName = "Sheet-" + i;
                }
                else
                {
                    sheetName = sheetName.trim();

                    if ( sheetName.length() > 25 )
                    {
                        sheetName = sheetName.substring( 0, 25 );
                    }
                }
                sheetWriter.writeAttribute("name", sheetName );
            }
            else
            {
                // Without sheet names each tab is the document name, trimmed and cut to 25
                // characters, plus " - " and the sheet number, e.g. "Sales - 2"; the name must be
                // non-null here.
                String tabName = name.trim();
                if ( tabName.length() > 25 )
                {
                    tabName = tabName.substring( 0, 25 );
                }

                sheetWriter.writeAttribute("name", tabName + " - " + i );
            }
        }
        sheetWriter.writeEndElement(); // sheets

        sheetWriter.writeEmptyElement( "calcPr " );
        sheetWriter.writeAttribute("calcId", "0" );
    }
}
