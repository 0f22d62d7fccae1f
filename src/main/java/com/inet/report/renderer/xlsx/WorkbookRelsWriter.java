/*
 * Writes the workbook relationship part, linking every sheet and then the styles part to the
 * workbook.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

/**
 * Writes the {@code xl/_rels/workbook.xml.rels} part.
 */
class WorkbookRelsWriter extends XmlPart {

    /**
     * initializes a <code>WorkbookRelsWriter</code>
     * @param context the {@code SheetXmlWriter} to access the xml-structures
     */
    public WorkbookRelsWriter( SheetXmlWriter context ) {
        super(context, "xl/_rels/workbook.xml.rels", "Relationships");
    }

    /**
     * Sheets get ids rId1 to rIdN with targets worksheets/sheet1.xml to sheetN.xml, and the styles
     * part takes the next id; for example 3 sheets give rId1 to rId3, and rId4 for styles.
     */
    @Override
    protected void writeContent() throws ReportException {
        SheetXmlWriter context = getWriter();

        context.writeAttribute("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships");

        // i is declared outside the loop so its value after the loop, the sheet count plus one,
        // becomes the styles id.
        int i = 1, size = context.getSheetCount();
        for (; i <= size; i++) {
            context.writeEmptyElement("Relationship");
            context.writeAttribute("Id", "rId" + i);
            context.writeAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet");
            context.writeAttribute("Target", "worksheets/sheet" + i + ".xml");
        }
        context.writeEmptyElement("Relationship");
        context.writeAttribute("Id", "rId" + (i++));
        context.writeAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles");
        context.writeAttribute("Target", "styles.xml");
    }

}
