package com.inet.report.renderer.doc;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.LayoutChunk;

/**
 * An renderer interface for graphical elements like boxes, texts, lines and pictures.
 */
public interface GraphicRenderer extends ContentBuilder
{

    /**
     * Draws a rectangle.
     *
     * @param left the left x position
     * @param top the top y position
     * @param width the width
     * @param height the height
     * @param border the border definition
     * @param transparent set it as transparent
     * @throws ReportException when something write wrong.
     */
    void drawBorder( int left, int top, int width, int height, int border, boolean transparent ) throws ReportException;

    /**
     * Fills a color box.
     *
     * @param left the left x position
     * @param top the top y position
     * @param width the width
     * @param height the height
     * @param border the border definition
     * @throws ReportException when something write wrong.
     */
    void fillRect( int left, int top, int width, int height, CellBorder border ) throws ReportException;

    /**
     * Draws a line.
     *
     * @param n the number of points
     * @param pts x,y pairs
     * @throws ReportException when something write wrong.
     */
    void drawPolyline( int n, int[] pts ) throws ReportException;

    /**
     * Draws a text line.
     *
     * @param x x-position
     * @param y y-position
     * @param width text width
     * @param height text height
     * @param border border style
     * @param text the text
     *
     * @throws ReportException when something write wrong.
     */
    void drawTextLine( int x, int y, int width, int height, CellBorder border, String text ) throws ReportException;

    /**
     * Draws an image.
     *
     * @param x x-position
     * @param y y-position
     * @param targetWidth intended image width
     * @param targetHeight intended image height
     * @param change if true the image area can be stretched
     * @param border border style
     * @param width image width in pixel
     * @param height image height in pixel
     * @param filename image location
     * @param alternate text which should be displayed if image can not be rendered
     * @param makeEditable if true the editing of pictures should are allowed.
     * @throws ReportException when something write wrong.
     */
    void drawImage( int x, int y, int targetWidth, int targetHeight, boolean change, CellBorder border, int width, int height, String filename,
                    String alternate, boolean makeEditable ) throws ReportException;

    /**
     * Draws a text with different settings in its range of characters.
     *
     * @param x x-position
     * @param y y-position
     * @param width text width
     * @param height text height
     * @param columnBorder border style
     * @param alignment the alignment
     * @param descents line descents
     * @param context context for fonts, fill and border
     * @param text the text
     * @throws ReportException when something write wrong.
     */
    void drawFormattedText( int x, int y, int width, int height, CellBorder columnBorder, int alignment, String[] descents, FontContext context,
                            String text ) throws ReportException;

    /**
     * Draws a text block.
     * 
     * @param x x-position
     * @param y y-position
     * @param width text width
     * @param height text height
     * @param border border style
     * @param text the text
     * @param link the link
     * @param html true if the text is html
     * @param wordWrap true if the text should be wrapped
     * @throws ReportException when something write wrong.
     */
    void drawTextBox( int x, int y, int width, int height, CellBorder border, String text, String link, boolean html, boolean wordWrap )
            throws ReportException;

    /**
     * Draws a text block using a hyperlink.
     * 
     * @param x x-position
     * @param y y-position
     * @param width text width
     * @param height text height
     * @param border border style
     * @param url the link target
     * @param displayText the text to show
     * @param addUnderlining if true this method adds underlinings
     * @throws ReportException when something write wrong.
     */
    void drawHyperlink( int x, int y, int width, int height, CellBorder border, String url, String displayText,
                        boolean addUnderlining ) throws ReportException;

    /**
     * Draws a signature information block.
     *
     * @param x x-position
     * @param y y-position
     * @param width block width
     * @param height block height
     * @param border border style
     * @param signature the signature
     * @throws ReportException when something write wrong.
     */
    void drawSignature( int x, int y, int width, int height, CellBorder border, CertificateInfo signature ) throws ReportException;

    /**
     * Adds a bookmark.
     *
     * @param page bookmark level
     * @param name bookmark name
     * @param tag an additional tag
     * @throws ReportException when something write wrong.
     */
    void addBookmark( int page, String name, String tag ) throws ReportException;

    /**
     * Begins a new row.
     *
     * @throws ReportException when something write wrong.
     */
    void beginRow() throws ReportException;

    /**
     * Starts a new column in the current row.
     *
     * @throws ReportException when something write wrong.
     */
    void beginCell() throws ReportException;

    /**
     * Begins a table.
     *
     * @throws ReportException when something write wrong.
     */
    void beginTable() throws ReportException;

    /**
     * Ends the table.
     *
     * @throws ReportException when something write wrong.
     */
    void endTable() throws ReportException;

    /**
     * Draws an element.
     *
     * @param elem the element
     * @param left the left x position
     * @param top the top y position
     * @param zoom the zoom factor
     * @throws ReportException when something write wrong.
     */
    void drawElementBox( LayoutChunk elem, int left, int top, int zoom ) throws ReportException;

    /**
     * Ends last table column.
     *
     * @throws ReportException when something write wrong.
     */
    void endCell() throws ReportException;

    /**
     * Ends the current line.
     */
    void endRow();

}
