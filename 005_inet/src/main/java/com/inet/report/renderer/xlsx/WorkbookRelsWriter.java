/*
 * Writes xl/_rels/workbook.xml.rels: one worksheet relationship per sheet, numbered rId1 to rIdN,
 * then the styles relationship as rIdN+1. With 3 sheets, the sheets are rId1 to rId3 and the
 * styles are rId4. WorkbookWriter uses the same rId numbering for its sheet r:id values.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

class WorkbookRelsWriter extends XmlPart {

    public WorkbookRelsWriter( XmlWriter w ) {
        super( w, "xl/_rels/workbook.xml.rels", "Relationships" );
    }

    @Override
    protected void writeBody() throws ReportException {
        XmlWriter w = getWriter();
        w.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/package/2006/relationships" );

        // need extra entry for each sheet
        int indx = 1;
        int nbrSheets = w.getSheetCount();
        for( ; indx <= nbrSheets; indx++ ) {
            w.writeEmptyElement( "Relationship" );
            w.writeAttribute( "Id", "rId" + indx );
            w.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet" );
            w.writeAttribute( "Target", "worksheets/sheet" + indx + ".xml" );
        }

        // add style sheet as last entry
        w.writeEmptyElement( "Relationship" );
        // After the loop indx equals the sheet count plus one, so the styles id never clashes with
        // a sheet id.
        w.writeAttribute( "Id", "rId" + indx++ );
        w.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles" );
        w.writeAttribute( "Target", "styles.xml" );
    }
}
