/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfview.error.PDFParseException;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Prepares a content stream that is no page of a file (e.g. an annotation appearance) as the
 * content of a {@link PDFPage}; {@link PDFRenderer} then parses or paints it.
 */
public class PDFParser {

    /** the logger of the PDF parser */
    public static final Logger LOGGER = LogManager.getLogger( "PDF Parser" );

    private final PDFPage page;

    private final byte[] data;

    private final Map<String, PDFObject> resources;

    /**
     * @param page the page to give the content to
     * @param data the decoded content stream
     * @param resources the resources of the content, may be null
     * @param cache the cache of the caller
     * @param owner the file the resources belong to, may be null
     */
    public PDFParser( PDFPage page, byte[] data, Map<String, PDFObject> resources, CacheAccess cache, PDFFile owner ) {
        this.page = page;
        this.data = data == null ? new byte[0] : data;
        this.resources = resources;
    }

    /**
     * Give the content to the page.
     *
     * @param wait without meaning, the work is always done at once
     * @throws PDFParseException if the content cannot be prepared
     */
    public void go( boolean wait ) throws PDFParseException {
        COSDictionary dict = new COSDictionary();
        dict.setItem( COSName.TYPE, COSName.PAGE );
        COSDictionary res = new COSDictionary();
        if( resources != null ) {
            for( Map.Entry<String, PDFObject> entry : resources.entrySet() ) {
                res.setItem( COSName.getPDFName( entry.getKey() ), entry.getValue().getCOSObject() );
            }
        }
        dict.setItem( COSName.RESOURCES, res );
        // the content box: the page box brought back through the added transform
        Rectangle2D box = page.getBounds();
        box = new Rectangle2D.Double( box.getX(), box.getY(), page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight(), page.getRotation() % 180 == 0 ? box.getHeight() : box.getWidth() );
        try {
            box = page.getXform().createInverse().createTransformedShape( box ).getBounds2D();
        } catch( NoninvertibleTransformException e ) {
            throw new PDFParseException( "Invalid appearance transform", e );
        }
        PDRectangle mediaBox = new PDRectangle( (float)box.getX(), (float)box.getY(), (float)box.getWidth(), (float)box.getHeight() );
        dict.setItem( COSName.MEDIA_BOX, mediaBox.getCOSArray() );
        COSStream content = new COSStream();
        try( OutputStream out = content.createOutputStream() ) {
            out.write( data );
        } catch( IOException e ) {
            throw new PDFParseException( "Cannot store content: " + e.getMessage(), e );
        }
        dict.setItem( COSName.CONTENTS, content );
        page.setPDPage( new PDPage( dict ) );
    }
}
