package com.inet.report.renderer.xlsx;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Writes the whole workbook directory tree document, parts and relationships.
 */
class WorkbookWriter2 {

    private SheetXmlWriter context;

    /**
     * initializes the <code>WorkbookWriter2</code> with the given <code>SheetXmlWriter</code> and writes the workbook parts
     * @param context the {@code SheetXmlWriter} that provides the necessary structures
     * @throws ReportException in case of error
     */
    WorkbookWriter2( SheetXmlWriter context ) throws ReportException {
        this.context = context;

            // The parts are written by the constructor; a ReportException is logged and rethrown
            // to the caller.
            try {
                write();
            } catch( ReportException e ) {
                BaseUtils.error( e );
                throw e;
            }
    }

    /**
     * Will write the xml structure of the .xlsx workbook
     * @throws ReportException in case of error
     */
    private void write() throws ReportException {
        final int sheetCount = context.getSheetCount();

        // Sheet numbers are 1-based, matching part names such as drawing1.xml.
        for( int i = 1; i <= sheetCount; i++ ) {
            if( context.hasDrawings( i ) ) {
                ArrayList<XlsxShape> shapes = context.getShapes( i );
                // Pictures are requested without a sheet index.
                ArrayList<PictureInfo> images = context.getPictures();
                // Drawing parts are written when either list exists, even if the other is null.
                if( shapes != null || images != null ) {
                    DrawingRelsWriter relsWriter = new DrawingRelsWriter( context, i );
                    relsWriter.prepare( shapes, images );
                    relsWriter.write();

                    DrawingWriter writer = new DrawingWriter( context, i );
                    writer.setDrawings( shapes );
                    writer.write();
                }
            }
        }

        // write pictures
        ImageWriter imageWriter = new ImageWriter( context);
        imageWriter.write();

        // write the other information
        CommentsWriter commentsXml = new CommentsWriter( context );
        // xl/_rels/workbook.xml.rels
        WorkbookRelsWriter workbookRels = new WorkbookRelsWriter( context );
        workbookRels.write();

        // write the xml directory
        context.getContentTypes().write();
        WorkbookWriter workbookXml = new WorkbookWriter( context );
        workbookXml.write();
    }

}
