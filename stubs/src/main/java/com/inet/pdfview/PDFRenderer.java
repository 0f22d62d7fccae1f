/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Paints a page into a graphics with the PDFBox renderer, or, with a parser listener set, reports
 * the page content to that listener.
 */
public class PDFRenderer {

    private final PDFPage page;

    private final Graphics2D graphics;

    private final Rectangle2D targetClip;

    private final Color background;

    private ParserListener listener;

    private boolean shouldScaleDown = true;

    /**
     * @param page the page
     * @param graphics the target
     * @param targetClip the area of the target to fill with the page
     * @param background the background color, null for none
     */
    public PDFRenderer( PDFPage page, Graphics2D graphics, Rectangle2D targetClip, Color background ) {
        this.page = page;
        this.graphics = graphics;
        this.targetClip = targetClip;
        this.background = background;
    }

    /**
     * A renderer that only reports the content to a listener.
     *
     * @param page the page
     */
    public PDFRenderer( PDFPage page ) {
        this( page, null, null, null );
    }

    /**
     * @param listener receives the content on {@link #go(boolean)} instead of painting
     */
    public void setParserListener( ParserListener listener ) {
        this.listener = listener;
    }

    /**
     * @param scaleDown true to allow drawing large images at a lower resolution
     */
    public void setShouldScaleDown( boolean scaleDown ) {
        this.shouldScaleDown = scaleDown;
    }

    /**
     * Paint the page or report its content.
     *
     * @param wait without meaning, the work is always done at once
     */
    public void go( boolean wait ) {
        PDPage pdPage = page.getPDPage();
        if( pdPage == null ) {
            return;
        }
        try {
            if( listener != null ) {
                new ContentEngine( page, pdPage, listener, page.getFile(), null ).run();
            } else if( graphics != null ) {
                paint( pdPage );
            }
        } catch( IOException | RuntimeException e ) {
            PDFParser.LOGGER.warn( "Cannot " + ( listener != null ? "parse" : "paint" ) + " page " + ( page.getPageIndex() + 1 ) + ": " + e );
            page.setRecentError( e );
        }
    }

    private void paint( PDPage pdPage ) throws IOException {
        Rectangle2D target = targetClip != null ? targetClip : new Rectangle2D.Double( 0, 0, page.getWidth(), page.getHeight() );
        Graphics2D g = (Graphics2D)graphics.create();
        try {
            if( background != null ) {
                g.setColor( background );
                g.fill( target );
            }
            // PDFBox clears the page area with the background color of the graphics first
            g.setBackground( background != null ? background : new Color( 0, 0, 0, 0 ) );
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g.translate( target.getX(), target.getY() );
            float scaleX = (float)( target.getWidth() / page.getWidth() );
            float scaleY = (float)( target.getHeight() / page.getHeight() );
            PDFFile file = page.getFile();
            if( file != null ) {
                org.apache.pdfbox.rendering.PDFRenderer renderer = new org.apache.pdfbox.rendering.PDFRenderer( file.getDocument() );
                renderer.setSubsamplingAllowed( shouldScaleDown );
                synchronized( file ) {
                    renderer.renderPageToGraphics( page.getPageIndex(), g, scaleX, scaleY );
                }
            } else {
                // a page of its own (an appearance): paint it through a document of its own, with the page
                // transform of the content applied
                try( PDDocument doc = new PDDocument() ) {
                    doc.addPage( pdPage );
                    org.apache.pdfbox.rendering.PDFRenderer renderer = new org.apache.pdfbox.rendering.PDFRenderer( doc );
                    renderer.setSubsamplingAllowed( shouldScaleDown );
                    AffineTransform xform = page.getXform();
                    g.scale( scaleX, scaleY );
                    g.scale( Math.hypot( xform.getScaleX(), xform.getShearY() ), Math.hypot( xform.getShearX(), xform.getScaleY() ) );
                    renderer.renderPageToGraphics( 0, g, 1f, 1f );
                }
            }
        } finally {
            g.dispose();
        }
    }
}
