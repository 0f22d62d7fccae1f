package com.inet.report.renderer.doc;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.LayoutElement;

/**
 * Interface for creating printouts with fixed layout, so supports fonts, tables, images, but also vector images are possible.
 *
 */
public interface FixedSink
    extends LayoutSink
{
    /**
     * Draw a polygon from the specified points.
     * @param n the number of points
     * @param coords the coords of the points
     * @throws ReportException in case of an error that cannot be recovered
     */
    public void drawPolygon( int n, int[] coords )
        throws ReportException;

    /**
     * Draw a rectangle.
     * @param x the x coord
     * @param y the y coord
     * @param w width
     * @param h height
     * @param lw the line width
     * @param bg if set a background is filed, otherwise only the border is drawn.
     * @throws ReportException in case of an error that cannot be recovered
     */
    public void drawRectangle( int x, int y, int w, int h, int lw, boolean bg )
        throws ReportException;

    /**
     * Start drawing of a group.
     * @throws ReportException in case of an error that cannot be recovered
     */
    public void beginGroup()
        throws ReportException;

    /**
     * Finish the drawing of a group.
     * @throws ReportException in case of an error that cannot be recovered
     */
    public void endGroup()
        throws ReportException;

    /**
     * Draw multiline text at the specifed location.
     *
     * @param x coordinate of the text box
     * @param y coordinate of the text box
     * @param w width of the text box
     * @param h height of the text box
     * @param style the style for the text
     * @param text the text to draw
     * @throws ReportException in case of an error that cannot be recovered
     */
    public void drawText( int x, int y, int w, int h, DocStyle style, String text )
        throws ReportException;

    /**
     * Start a group of links.
     * @throws ReportException in case of an error that cannot be recovered
     */
    public void beginLink()
        throws ReportException;

    /**
     * Draw a link.
     * @param id the ID of the link
     * @param title title tag of a link or null.
     * @param url target url of the link
     * @throws ReportException in case of an error that cannot be recovered
     */
    public void drawLink( int id, String title, String url )
        throws ReportException;

    /**
     * Flush the graphics.
     */
    public void flush();

    /**
     * Draw a single line of text.
     * @param x the text x
     * @param y the text y
     * @param w width of the text
     * @param h height of a potential border
     * @param docStyle  the style for the text.
     * @param alignmentX the horizontal text alignment
     * @param text the text
     * @throws ReportException in case of an error that cannot be recovered
     */
    public void drawFormattedText( int x, int y, int w, int h, boolean trimWhiteSpace, DocStyle docStyle,
            int rotation, int alignmentX, String text, String baseFontNameOnly, boolean allowPrinting)
                                                                                                                        throws ReportException;

    /**
     * Draw an element e.g. an image
     * @param elem the element
     * @param x the x coord of the upper left corner
     * @param y the y coord of the upper left corner
     * @param area the area of the element
     * @throws ReportException in case of an error that cannot be recovered
     */
    public void drawElement( LayoutElement elem, int x, int y, int area )
        throws ReportException;

    /**
     * Starts a PDF page
     * @throws ReportException in case of an error that cannot be recovered
     */
    public void beginPage()
        throws ReportException;

    /**
     * Draw single line of text at the baseline.
     * @param x the text x
     * @param y the baseline y
     * @param w width of the text
     * @param h height of a potential border
     * @param docStyle  the style for the text.
     * @param text the text
     * @param baseFontNameOnly the name of the font without any styles
     * @param allowPrinting if printing is allowed
     * @throws ReportException in case of an error that cannot be recovered
     */
    public void drawTextWithFont( int x, int y, int w, int h, DocStyle docStyle, String text, String baseFontNameOnly,
    	boolean allowPrinting )
        throws ReportException;

    /**
     * Draw the box properties like background and border for the given area.
     * @param x the upper left corner x coord
     * @param y the upper left corner y coord
     * @param w width of the box
     * @param h height of the box
     * @param style the style of the box
     * @throws ReportException in case of an error that cannot be recovered
     */
    void drawBox( int x, int y, int w, int h, DocStyle style )
        throws ReportException;

    /**
     * Draw the signature field.
     *
     * @param x the upper left corner x coord
     * @param y the upper left corner y coord
     * @param w the width of the field
     * @param h the height of the field
     * @param style the style to me used
     * @param certificate the certificate to use, or null
     * @throws ReportException in case of an error that cannot be recovered
     */
    void drawSignature( int x, int y, int w, int h, DocStyle style, CertificateInfo certificate )
        throws ReportException;

    /**
     * Ends a PDF section.
     * @throws ReportException in case of an error that cannot be recovered
     */
    void endSection2()
        throws ReportException;

    /**
     * Draw several lines of text in a block.
     * @param x the text x
     * @param y the text y
     * @param w width of the text to draw
     * @param h height of the text block
     * @param docStyle  the style for the text.
     * @param count number of lines of text to draw.
     * @param text the text, as array with one strings per line.
     * @param defaultFont the default font to use
     * @param baseFontNameOnly the font name without any styling information
     * @throws ReportException in case of an error that cannot be recovered
     */
    void drawTextBlock( int x, int y, int w, int h, DocStyle docStyle, int count, String[] text, StyledFontKey defaultFont,
                        String baseFontNameOnly )
        throws ReportException;


    /**
     * Draw multi-line text.
     *
     * @param x coordinate of the text box
     * @param y coordinate of the text box
     * @param w width of the text box
     * @param h height of the text box
     * @param docStyle the style for the text
     * @param text the text to draw
     * @param baseFontNameOnly the font name without any styling information
     * @param allowPrinting if printing is allowed
     * @param clipText if the text should be clipped
     * @throws ReportException In case of an error
     */
    void drawMultilineText( int x, int y, int w, int h, DocStyle docStyle, String text, String baseFontNameOnly,
    	boolean allowPrinting, boolean clipText )
            throws ReportException;
}
