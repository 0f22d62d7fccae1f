package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.util.MemoryStream;

/**
 * Information content item in the structure hierarchy.
 */
public class ObjectContentItem implements IStructNode {

    /**
     * Already encoded object reference bytes, written unchanged after /Obj.
     */
    private byte[] pdfObjID;

    private PDFPage page;

    /**
     * Page is needed because the OBJR dictionary carries /Pg.
     */
    protected ObjectContentItem( byte[] pdfObjID, PDFPage page ) {
        this.pdfObjID = pdfObjID;
        this.page = page;
    }

    /**
     * <code>
     *      <<
     *          /Type /OBJR
     *          /Pg pageID
     *          /Obj objectID
     *      >>
     * </code>
     * @param stream the stream to write to
     */
    @Override
    public void writeRef( MemoryStream stream ) {
        stream.writeASCII( "<</Type/OBJR/Pg " );
        stream.write( page.getObjectID() );
        stream.writeASCII( "/Obj " );
        stream.write( pdfObjID );
        stream.writeASCII( ">>" );
    }
}
