package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Writes each {@code xl/drawings/drawing#.xml} part that contains
 * the {@code  wsDr} for the corresponding sheet.
 */
class DrawingWriter extends XmlPart {

    /**
     * the index of the sheet this drawing part belongs to
     */
    private int drawingIndex;

    /**
     * Shapes anchored in this part; null or empty gives a wsDr holding only the namespace
     * declarations.
     */
    private ArrayList<XlsxShape> drawings;


    /**
     * initializes a <code>DrawingWriter</code>
     * @param context the {@code SheetXmlWriter} to access the xml-structures
     */
    DrawingWriter( SheetXmlWriter context, int sheetIndex ) {
        // E.g. sheet 2 writes xl/drawings/drawing2.xml, paired with drawing2.xml.rels.
        super(context, "xl/drawings/drawing" + sheetIndex + ".xml", "xdr:wsDr");

        drawingIndex = sheetIndex;
    }

    /**
     * Writes the anchors of the drawings
     */
    @Override
    protected void writeContent() throws ReportException {
        SheetXmlWriter writer = getWriter();
        SheetGrid sheet = writer.getGrid();

        // Namespace declarations go on the root before any child element is written.
        writer.writeAttribute("xmlns:xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
        writer.writeAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");

        if (drawings != null && !drawings.isEmpty()) {
            for( XlsxShape shape : drawings ) {
                shape.isOverlappingCells(sheet);
                shape.writeAnchor(writer, drawingIndex);
            }
        }
    }

    public void setDrawings(ArrayList<XlsxShape> drawings) {
        this.drawings = drawings;

    }
}
