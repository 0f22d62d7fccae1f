package com.inet.report.renderer.doc;

import com.inet.font.layout.TextStyle;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.LayoutChunk;

/**
 * <p>The <code>PaintingRenderer</code> interface contains the output methods
 * for rendering formats which are paintable.</p>
 */
public interface PaintingRenderer extends DocLayout
{
    /**
     * <p>Sets the column layout of the current block (usually a table).</p>
     *
     * @param columns the number of columns to be drawn
     * @param columnPositions the x-offsets of the columns in the page
     * @throws ReportException when there's problems
     */
    void setTableColumns( int columns, int[] columnPositions ) throws ReportException;

    /**
     * Draws a line at the given point.
     *
     * @param x1 the x-coordinate.
     * @param y1 the y-coordinate.
     * @param x2 the x-coordinate.
     * @param y2 the y-coordinate.
     * @param width the width of the line in twips
     * @param dashed if the line should be dashed
     * @throws ReportException if drawing failed
     */
    void drawLine( int x1, int y1, int x2, int y2, int width, boolean dashed ) throws ReportException;

    /**
     * Begins a block (usually a table).
     *
     * @throws ReportException if drawing failed
     */
    void beginBlock() throws ReportException;

    /**
     * Ends a block.
     *
     * @throws ReportException if drawing failed
     */
    void endBlock() throws ReportException;

    /**
     * Draws a text at the given coordinates.
     *
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param width the width in twip
     * @param height the height in twip
     * @param adornment border and background
     * @param text text to draw
     * @throws ReportException if drawing failed
     */
    void drawText( int x, int y, int width, int height, Adornment adornment, String text )
        throws ReportException;

    /**
     * Ends the current row.
     *
     * @throws ReportException if drawing failed
     */
    void endRow() throws ReportException;

    /**
     * Adds a hyperlink.
     *
     * @param linkType the type of the link
     * @param link the link to make
     * @param target the target of the link
     * @throws ReportException if adding the link failed
     */
    void addHyperlink( int linkType, String link, String target ) throws ReportException;

    /**
     * Flushes pending output.
     */
    void flush();

    /**
     * Draws formatted text at the given height and width.
     *
     * @param height height of the block
     * @param width width of the block
     * @param dX x-offset for the formatted text
     * @param dY y-offset for the formatted text
     * @param absoluteXPosition if the x-offset is absolute
     * @param drawAdornment border and background
     * @param alignment text align
     * @param verticalAlignment text vertical align of the content
     * @param text the text to draw
     * @param lineHeight line height
     * @param convertLineBreak true if line breaks need to be converted
     * @throws ReportException if drawing failed
     */
    void drawFormattedText( int height, int width, int dX, int dY, boolean absoluteXPosition, Adornment drawAdornment,
                            int alignment, int verticalAlignment, String text, String lineHeight,
                            boolean convertLineBreak ) throws ReportException;

    /**
     * Draws a layout at the given coordinates.
     *
     * @param chunk the element to draw
     * @param yOffset y-offset for starting the element or 0
     * @param xOffset x-offset for starting the element or 0
     * @param singleLineBox single line numbered box like a check box
     * @throws ReportException if drawing failed
     */
    void drawLayoutElement( LayoutChunk chunk, int yOffset, int xOffset, int singleLineBox ) throws ReportException;

    /**
     * Ends an image.
     *
     * @throws ReportException if drawing failed
     */
    void endImage() throws ReportException;

    /**
     * Draws a signature at the given coordinates and size.
     *
     * @param height size of the signature in twip
     * @param width size of the signature in twip
     * @param yOffset y-offset for starting the element or 0
     * @param xOffset x-offset for starting the element or 0
     * @param drawAdornment border and background
     * @param certificateInfo the signature to draw
     * @throws ReportException if drawing failed
     */
    void drawSignature( int height, int width, int yOffset, int xOffset, Adornment drawAdornment,
                        CertificateInfo certificateInfo ) throws ReportException;

    /**
     * Draws a simple border box at the given coordinates.
     *
     * @param height size of the box in twips
     * @param width size of the box in twips
     * @param yOffset y-offset for starting the element or 0
     * @param xOffset x-offset for starting the element or 0
     * @param drawAdornment border and background
     * @throws ReportException if drawing failed
     */
    void drawBorderBox( int height, int width, int yOffset, int xOffset, Adornment drawAdornment ) throws ReportException;

    /**
     * Ends a signature.
     *
     * @throws ReportException if drawing failed
     */
    void endSignature() throws ReportException;

    /**
     * Writes text lines at the given coordinate.
     *
     * @param height height of the box in twip
     * @param width width of the box in twip
     * @param verticalPosition y-offset of the text
     * @param horizontalPosition x-offset of the text
     * @param drawAdornment border and background
     * @param alignment text align
     * @param multiline the text lines to draw
     * @param style style used for the text
     * @param lineHeight line height
     * @throws ReportException if drawing failed
     */
    void drawTextLayout( int height, int width, int verticalPosition, int horizontalPosition,
                         Adornment drawAdornment, int alignment, String[] multiline, TextStyle style,
                         String lineHeight ) throws ReportException;

    /**
     * Writes html text at the given coordinate.
     *
     * @param height height of the box in twip
     * @param width width of the box in twip
     * @param verticalPosition y-offset of the text
     * @param horizontalPosition x-offset of the text
     * @param drawAdornment border and background
     * @param html html text
     * @param lineHeight line height
     * @param makeNewBand if a new band is required
     * @throws ReportException if drawing failed
     */
    void drawHtmlText( int height, int width, int verticalPosition, int horizontalPosition,
                       Adornment drawAdornment, String html, String lineHeight, boolean makeNewBand )
        throws ReportException;

    /**
     * Writes a text at the given coordinate.
     *
     * @param height height of the box in twip
     * @param width width of the box in twip
     * @param dY y-offset of the text
     * @param dX x-offset of the text
     * @param drawAdornment border and background
     * @param text the text
     * @param lineHeight line height
     * @param absolutePosition if the offsets are absolute
     * @param drawAsLayout text data is drawn as layout (true), or HTML (false)
     * @throws ReportException if drawing failed
     */
    void drawTextLinks( int height, int width, int dY, int dX, Adornment drawAdornment,
                        String text, String lineHeight, boolean absolutePosition, boolean drawAsLayout ) throws ReportException;
}
