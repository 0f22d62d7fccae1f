/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.pattern;

import com.inet.pdfview.PDFParser;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

/**
 * Tiling patterns (pattern type 1).
 */
public class PatternType1 {

    private PatternType1() {
    }

    /**
     * Create the paint of a tiling pattern. The cell is drawn by PDFBox once, at a resolution
     * that fits the scale of the pattern on the page.
     *
     * @param pattern the pattern
     * @param toPage transform from pattern space to page coordinates
     * @return the paint or null if the cell cannot be drawn
     */
    public static AWTPaint createPaint( PDTilingPattern pattern, AffineTransform toPage ) {
        float xStep = Math.abs( pattern.getXStep() );
        float yStep = Math.abs( pattern.getYStep() );
        PDRectangle bbox = pattern.getBBox();
        if( xStep <= 0 || yStep <= 0 || bbox == null ) {
            return null;
        }
        double scale = Math.max( 1, Math.max( Math.hypot( toPage.getScaleX(), toPage.getShearY() ), Math.hypot( toPage.getShearX(), toPage.getScaleY() ) ) ) * 2;
        scale = Math.min( scale, 1024 / Math.max( xStep, yStep ) );
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage( new PDRectangle( xStep, yStep ) );
            doc.addPage( page );
            COSStream cell = doc.getDocument().createCOSStream();
            try( InputStream in = pattern.getContents(); OutputStream out = cell.createOutputStream() ) {
                in.transferTo( out );
            }
            cell.setItem( COSName.SUBTYPE, COSName.FORM );
            cell.setItem( COSName.BBOX, bbox.getCOSArray() );
            PDResources res = pattern.getResources();
            if( res != null ) {
                cell.setItem( COSName.RESOURCES, res.getCOSObject() );
            }
            PDFormXObject form = new PDFormXObject( cell );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                cs.transform( Matrix.getTranslateInstance( -bbox.getLowerLeftX(), -bbox.getLowerLeftY() ) );
                cs.drawForm( form );
            }
            BufferedImage image = new PDFRenderer( doc ).renderImage( 0, (float)scale );
            boolean hasImage = false;
            if( res != null ) {
                for( COSName name : res.getXObjectNames() ) {
                    hasImage |= res.isImageXObject( name );
                }
            }
            AffineTransform transform = new AffineTransform( toPage );
            transform.translate( bbox.getLowerLeftX(), bbox.getLowerLeftY() );
            return new AWTPaint( image, xStep, yStep, transform, hasImage );
        } catch( IOException | RuntimeException e ) {
            PDFParser.LOGGER.warn( "Cannot draw a tiling pattern: " + e );
            return null;
        }
    }

    /**
     * The paint of a tiling pattern: a drawn cell repeated with the pattern steps.
     */
    public static class AWTPaint implements Paint {

        private final BufferedImage cell;

        private final double xStep;

        private final double yStep;

        private final AffineTransform transform;

        private final boolean hasImage;

        /**
         * @param cell the drawn cell, y down
         * @param xStep the horizontal step in pattern space
         * @param yStep the vertical step in pattern space
         * @param transform from pattern space (origin at the cell) to page coordinates
         * @param hasImage true if the cell draws images
         */
        public AWTPaint( BufferedImage cell, double xStep, double yStep, AffineTransform transform, boolean hasImage ) {
            this.cell = cell;
            this.xStep = xStep;
            this.yStep = yStep;
            this.transform = transform;
            this.hasImage = hasImage;
        }

        /**
         * Draw one cell in pattern space, between 0,0 and the steps.
         *
         * @param g the target
         */
        public void draw( Graphics2D g ) {
            g.drawImage( cell, cellTransform(), null );
        }

        private AffineTransform cellTransform() {
            AffineTransform t = AffineTransform.getTranslateInstance( 0, yStep );
            t.scale( xStep / cell.getWidth(), -yStep / cell.getHeight() );
            return t;
        }

        /**
         * @return the horizontal step in pattern space
         */
        public double getXStep() {
            return xStep;
        }

        /**
         * @return the vertical step in pattern space
         */
        public double getYStep() {
            return yStep;
        }

        /**
         * @return the transform from pattern space to page coordinates
         */
        public AffineTransform getTransform() {
            return new AffineTransform( transform );
        }

        /**
         * @return true if the cell draws images
         */
        public boolean hasImage() {
            return hasImage;
        }

        /**
         * @return the size of one cell in pattern space
         */
        public Rectangle getPatternSize() {
            return new Rectangle( 0, 0, Math.max( 1, (int)Math.ceil( xStep ) ), Math.max( 1, (int)Math.ceil( yStep ) ) );
        }

        @Override
        public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints ) {
            AffineTransform t = new AffineTransform( xform );
            t.concatenate( transform );
            t.concatenate( cellTransform() );
            TexturePaint texture = new TexturePaint( cell, new Rectangle2D.Double( 0, 0, cell.getWidth(), cell.getHeight() ) );
            return texture.createContext( cm, deviceBounds, userBounds, t, hints );
        }

        @Override
        public int getTransparency() {
            return Transparency.TRANSLUCENT;
        }
    }
}
