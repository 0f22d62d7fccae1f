/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview;

import com.inet.pdfview.decrypt.PDFDecrypter;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * A page: its box, rotation and content. Page coordinates have 72 units per inch, the origin at
 * the upper left corner of the rotated page and y going down.
 */
public class PDFPage {

    private final int pageIndex;

    private final Rectangle2D bbox;

    private final int rotation;

    private final PDFDecrypter decrypter;

    private final PDFFile file;

    private PDPage page;

    private final AffineTransform xform = new AffineTransform();

    private Exception recentError;

    /**
     * @param pageIndex the page index (0 based)
     * @param bbox the visible box in PDF user space (the crop box), unrotated
     * @param rotation the rotation in degrees clockwise, a multiple of 90
     * @param decrypter the decrypter of the file, may be null
     * @param file the file, null for a page that is no page of a file (e.g. an appearance)
     * @param page the PDFBox page with the content, may be set later by a {@link PDFParser}
     */
    public PDFPage( int pageIndex, Rectangle2D bbox, int rotation, PDFDecrypter decrypter, PDFFile file, PDPage page ) {
        this.pageIndex = pageIndex;
        this.bbox = bbox == null ? new Rectangle2D.Float( 0, 0, 1, 1 ) : bbox;
        int r = rotation % 360;
        this.rotation = r < 0 ? r + 360 : r;
        this.decrypter = decrypter;
        this.file = file;
        this.page = page;
    }

    /**
     * @return the page index (0 based)
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * @return the rotation in degrees clockwise
     */
    public int getRotation() {
        return rotation;
    }

    private boolean isTurned() {
        return rotation == 90 || rotation == 270;
    }

    /**
     * @return the width of the rotated page
     */
    public float getWidth() {
        return (float)( isTurned() ? bbox.getHeight() : bbox.getWidth() );
    }

    /**
     * @return the height of the rotated page
     */
    public float getHeight() {
        return (float)( isTurned() ? bbox.getWidth() : bbox.getHeight() );
    }

    /**
     * @return the origin of the page box in user space with the size of the rotated page
     */
    public Rectangle2D getBounds() {
        return new Rectangle2D.Double( bbox.getX(), bbox.getY(), getWidth(), getHeight() );
    }

    /**
     * @param name MediaBox, CropBox, BleedBox, TrimBox or ArtBox
     * @return the box in PDF user space, null if unknown
     */
    public Rectangle2D getPageBounds( String name ) {
        if( page == null || file == null ) {
            return "MediaBox".equals( name ) || "CropBox".equals( name ) ? bbox : null;
        }
        PDRectangle box;
        switch( name ) {
            case "MediaBox":
                box = page.getMediaBox();
                break;
            case "CropBox":
                box = page.getCropBox();
                break;
            case "BleedBox":
                box = page.getBleedBox();
                break;
            case "TrimBox":
                box = page.getTrimBox();
                break;
            case "ArtBox":
                box = page.getArtBox();
                break;
            default:
                return null;
        }
        return box == null ? null : new Rectangle2D.Float( box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight() );
    }

    /**
     * Add a transform that the content passes before the page transform.
     *
     * @param at the transform
     */
    public void addXform( AffineTransform at ) {
        xform.concatenate( at );
    }

    /**
     * @return the transform added by {@link #addXform(AffineTransform)}
     */
    AffineTransform getXform() {
        return new AffineTransform( xform );
    }

    /**
     * @return the transform from PDF user space to page coordinates
     */
    public AffineTransform getInitialTransform() {
        double w = bbox.getWidth();
        double h = bbox.getHeight();
        AffineTransform result;
        switch( rotation ) {
            case 90:
                result = new AffineTransform( 0, 1, -1, 0, h, 0 );
                break;
            case 180:
                result = new AffineTransform( -1, 0, 0, -1, w, h );
                break;
            case 270:
                result = new AffineTransform( 0, -1, 1, 0, 0, w );
                break;
            default:
                result = new AffineTransform();
        }
        result.concatenate( new AffineTransform( 1, 0, 0, -1, -bbox.getX(), bbox.getY() + h ) );
        result.concatenate( xform );
        return result;
    }

    /**
     * @return the last error while reading the page, or null
     */
    public Exception getRecentError() {
        return recentError;
    }

    /**
     * @param error the error while reading the page
     */
    void setRecentError( Exception error ) {
        recentError = error;
    }

    /**
     * @return the decrypter of the file or null
     */
    public PDFDecrypter getDecrypter() {
        return decrypter;
    }

    /**
     * @return the file or null
     */
    PDFFile getFile() {
        return file;
    }

    /**
     * @return the PDFBox page with the content or null
     */
    PDPage getPDPage() {
        return page;
    }

    /**
     * @param page the PDFBox page with the content
     */
    void setPDPage( PDPage page ) {
        this.page = page;
    }
}
