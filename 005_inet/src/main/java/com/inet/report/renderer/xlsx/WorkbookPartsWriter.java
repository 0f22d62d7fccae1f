package com.inet.report.renderer.xlsx;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Writer for all parts inside *.xlsx excluding the sheets.
 */
class WorkbookPartsWriter {

    /** XlsxWriter to be used. */
    private XmlWriter writer;

    /**
     * Constructor.
     * 
     * @param xlsxWriter the Xlsx writer to be used
     * @throws ReportException if writing fails
     */
    WorkbookPartsWriter( XmlWriter xlsxWriter ) throws ReportException {
        // All parts are written from the constructor. A ReportException is logged and
        // rethrown, so an incomplete workbook is not returned.
        this.writer = xlsxWriter;
        try {
            writeParts();
        } catch( ReportException e ) {
            BaseUtils.error( e );
            throw e;
        }
    }

    /**
     * Write the parts that exist exactly once.
     * @throws ReportException if writing fails
     */
    private void writeParts() throws ReportException {
        int nr = writer.getSheetCount();
        // Sheet indices are 1-based and match the drawingN part names.
        for( int i = 1; i <= nr; i++ ) {
            if( writer.hasDrawings( i ) ) {
                // write drawings for each sheet
                ArrayList<DrawingShape> drawings = writer.getDrawings( i );
                ArrayList<ImageEntry> images = writer.getImages();
                // The image list covers the whole workbook, so a sheet with drawings gets a rels
                // part whenever images exist, even if its own drawing list is null.
                if( drawings != null || images != null ) {
                    // Relations are bound first, so link ids from bindRelations are already on the
                    // shapes when the drawing is written.
                    DrawingRelsWriter drawingRelsWriter = new DrawingRelsWriter( writer, i );
                    drawingRelsWriter.bindRelations( drawings, images );
                    drawingRelsWriter.write();
                    DrawingWriter drawingWriter = new DrawingWriter( writer, i );
                    drawingWriter.setDrawings( drawings );
                    drawingWriter.write();
                }
            }
        }
        new ImagePartsWriter( writer ).writeImages();
        new PackagePartsWriter( writer );
        new WorkbookRelsWriter( writer ).write();
        writer.getStylesWriter().write();
        new WorkbookWriter( writer ).write();
    }
}
