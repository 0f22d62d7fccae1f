package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Writer for a single 'xl/drawings/drawingN.xml' part, identified by the sheet index.
 */
class DrawingWriter extends XmlPart {

    private int sheetIndex;
    private ArrayList<DrawingShape> drawings;

    /**
     * Constructor.
     * 
     * @param xlsxWriter the main XLSX-writer
     * @param sheetIdx the index of the zip-file part to be created
     */
    DrawingWriter( XmlWriter xlsxWriter, int sheetIdx ) {
        // Example: sheet index 2 writes xl/drawings/drawing2.xml.
        super( xlsxWriter, "xl/drawings/drawing" + sheetIdx + ".xml", "xdr:wsDr" );
        this.sheetIndex = sheetIdx;
    }

    @Override
    protected void writeBody() throws ReportException {
        XmlWriter w = getWriter();
        CellDistributor distributor = w.getCellDistributor();
        w.writeAttribute( "xmlns:xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing" );
        w.writeAttribute( "xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main" );

        if( drawings != null && !drawings.isEmpty() ) {
            for( DrawingShape drawing : drawings ) {
                // Each position is recalculated from the distributor's row and column grid right
                // before its shape is written.
                drawing.updatePosition( distributor );
                drawing.write( w, sheetIndex );
            }
        }
    }

    /**
     * Sets the drawing shapes.
     * 
     * @param drawings the Shapes
     */
    public void setDrawings( ArrayList<DrawingShape> drawings ) {
        // A null or empty list writes a drawing part that holds only the namespace declarations.
        this.drawings = drawings;
    }
}
