package com.inet.report.renderer.doc;

import com.inet.report.ReportException;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * This is interface for plain objects that are used by layout
 *
 */
public interface LayoutSink
{
    /**
     *Render the image directly to the output and return new image data if necessary
     *
     * @param image - The image
     * @param data - The image-data
     * @param type - the type of data or null for unknown
     * @param imgBounds The location of the image to draw.
     * @param clip The clip bounds of the image.
     * @param docStyle the style definition
     * @param name the UID for the object of <code>null</code>
     * @param Link the link for the object of <code>null</code>
     * @param alternativText alternative text for the image, can be null.
     * @return returns a byte array of image-data or null if the supplied data is valid
     * @throws ReportException in case of an error that cannot be recovered
     */
    public byte[] renderImage( Image image, byte[] data, String type, Rectangle imgBounds, Rectangle clip,
            DocStyle docStyle, String name, String Link, String alternativText )
                    throws ReportException;

    /**
     *Create the graphics for a pattern paint or for a text draw job
     *
     * @param w window width
     * @param h window height
     * @param clipWidth the clip width
     * @param clipHeight the clip height
     * @param docStyle the style definition
     * @param name the UID for the object of <code>null</code>
     * @param Link the link for the object of <code>null</code>
     * @return the graphics
     * @throws ReportException in case of an error that cannot be recovered
     */
    public Graphics2D createGraphics( int w, int h, int clipWidth, int clipHeight,
            DocStyle docStyle, String name, String Link )
                    throws ReportException;

    /**
     *Report an error.
     *
     * @param g Graphics context
     * @param e the error to be reported
     */
    public void reportError( Graphics2D g, final Exception e );
}
