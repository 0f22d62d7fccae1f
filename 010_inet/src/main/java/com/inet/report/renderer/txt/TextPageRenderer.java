/*
 * Renders StyledSink drawing commands for one page into a grid of characters, one array per text
 * row. Text is turned from layout units into a column and row by toColumn and toRow, which add the
 * current offset, padding and scroll values, and is then copied into the grid by a TextCellWriter.
 * Borders of boxes and rectangles go to CellBorders, while inside a table each cell's borders go
 * to a BorderRenderer and text is placed at the current cell instead of its layout position.
 * initPage must run before drawing on each page, since it fetches the grid and builds the helpers.
 * Images, signatures, form elements and several other commands produce no output.
 */
package com.inet.report.renderer.txt;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.ParagraphBreak;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.StyledSink;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * A renderer which can write Elements in a simple character mode.
 *
 * Executes StyledSink commands to render a page.
 *
 */
public class TextPageRenderer implements StyledSink
{

    private TxtDocumentWriter    writer;
    private PageWriter           page;
    private CellBorders          cellBorders;
    private TextCellWriter       cellWriter;
    /**
     * The page's character rows, fetched in initPage; drawElement writes only into rows inside
     * this array.
     */
    private char[][]             charGrid;
    /**
     * Only the length of this row is used here, as the highest column toColumn can return.
     */
    private char[]               fillChars;
    private int                  charWidth;
    private int                  lineHeight;
    /**
     * The page's ascent, subtracted from a text's layout y outside tables to choose its row.
     */
    private int                  baseline;

    /**
     * Present only between startTable and endTableRow, as is the table mode flag below.
     */
    private BorderRenderer       table;
    private boolean              inTable      = false;
    private int                  tableX;
    private int                  tableY;
    /**
     * Origin and remaining width of the current cell, set by startCell, moved down by paragraph
     * breaks, and reset to 0 by endTableCell.
     */
    private int                  cellX;
    private int                  cellY;
    private int                  cellWidth;
    /**
     * Column widths and row heights passed to startTable, which startCell sums to locate a cell;
     * startCell needs both to be non-null.
     */
    private int[]                columnWidths;
    private int[]                rowHeights;

    /**
     * Offsets are set by setOrigin in normal mode, scroll values by setOrigin in padded mode;
     * toColumn and toRow add both, together with the padding.
     */
    private transient int        offsetY;
    private transient int        offsetX;
    private transient int        scrollY;
    private transient int        scrollX;

    private int                  paddingX;
    private int                  paddingY;

    /**
     * Cleared by setPadding and set again by beginLink; it decides whether setOrigin writes the
     * offset or the scroll values.
     */
    private boolean              normalMode   = true;

    /**
     * Create a new TextPageRenderer
     */
    public TextPageRenderer( TxtDocumentWriter writer )
    {
        this.writer = writer;
    }

    /**
     * Prepare render a new page
     */
    void initPage() throws ReportException
    {
        // Page geometry and helpers are rebuilt for every page, so each uses the current page's
        // grid.
        page = writer.getPageWriter();
        charGrid = page.getRows();
        fillChars = page.getEmptyRow();
        charWidth = page.getCharWidth();
        baseline = page.getAscent();
        lineHeight = page.getLineHeight();
        cellBorders = new CellBorders( writer );
        cellWriter = new TextCellWriter( writer );
    }

    /**
     * Sets the position of the following output.
     */
    @Override
    public void setOrigin(int x, int y, int width, int height, int style, boolean draw) throws ReportException
    {
        // set the offset position
        if (isNormalMode())
        {
            // In normal mode the origin becomes the offset; after setPadding it becomes the scroll
            // position instead.
            setOffsetX( x );
            setOffsetY( y );
        }
        else
        {
            setScrollX( x );
            setScrollY( y );
        }
    }

    @Override
    public void beginGroup() throws ReportException
    {
    };

    @Override
    public void setPadding(int x, int y, int width, int height, DocStyle style, String textFormat) throws ReportException
    {
        // set the padding position
        setPaddingX( x );
        // Padding switches origin handling to scroll mode until beginLink restores normal mode.
        setPaddingY( y );
        normalMode = false;
    }

    @Override
    public void beginLink() throws ReportException
    {
        // reset padding and scroll position
        setPaddingX( 0 );
        // Padding and scroll are zeroed here, so only the offset still shifts later text.
        setPaddingY( 0 );
        setScrollX( 0 );
        setScrollY( 0 );
        normalMode = true;
    }

    @Override
    public void drawFormElement(int x, int y, int width, int height, boolean mandatory, DocStyle style, int column, int row, String drawText, String name, boolean column2) throws ReportException
    {
        // Nothing shall be written in textmode
    };

    @Override
    public byte[] drawImage(Image source, byte[] result, String format, Rectangle targetBounds, Rectangle sourceBounds, DocStyle style, String altText, String imageid, String urlSpecifier) throws ReportException {
        // image is not drawable in TextMode
        return null;
    }

    @Override
    public void beginPage() throws ReportException
    {
    };

     /**
     * Renderer interface to write an Element aligned within the given Layoutbounds.
     *
     * @param element the text, bullet or break to write
     */
    @Override
    public void drawElement(LayoutElement element, int layoutX, int layoutY, int hAlign) throws ReportException
    {
        // Text in a table starts at the current cell and is aligned by hAlign; outside a table it
        // uses the layout position with the offset applied in y.
        switch( element.getElementType() )
        {
            case 1: // text
                String drawText = ((TextChunk)element).getText();
                int len = drawText.length();
                int px;
                int py;
                if (inTable)
                {
                    px = cellX;
                    py = cellY;
                    switch( hAlign )
                    {
                        default :
                            break;
                        case 2: // just center the text
                            // Centering assumes one column per character: with a cell width of
                            // 300, 4 characters and a column width of 30, px moves by 150 - 60 =
                            // 90.
                            px += cellWidth/2 - (len*charWidth)/2;
                            break;
                        case 3: // right aligned
                            // Right alignment moves by the cell width minus the text width, so
                            // with the same numbers px moves by 300 - 120 = 180.
                            px += cellWidth-len*charWidth;
                            break;
                    }
                }
                else
                {
                    px = layoutX;
                    // The ascent is subtracted so the row is chosen by the top of the text; toRow
                    // does not add offsetY, so it is applied here, while toColumn adds offsetX
                    // itself.
                    py = getOffsetY() + layoutY - baseline;
                }
                int posX = toColumn( px );
                int posY = toRow( py );
                // Text on a row outside the grid is dropped; toColumn never returns a negative
                // column, and text past the right edge is cut off inside the cell writer.
                if( posY >= charGrid.length || posY < 0 || posX < 0 )
                {
                    return;
                }
                cellWriter.writeText( posX, posY, drawText, 0, len);
                break;
            case 3: // bullet
                BulletChunk cb = (BulletChunk)element;
                // The symbol is drawn by calling back into this method with a TextChunk and hAlign
                // 0.
                cellWriter.drawSymbol( cb, layoutX, layoutY );
                break;
            case 2: // paragraph break
            // Inside a table each paragraph break moves the cell position down one row unless the
            // break keeps lines together; outside a table it has no effect.
            if (inTable)
            {
                ParagraphBreak pb = (ParagraphBreak) element;

                if (!pb.isKeepTogether())
                {
                    cellY += lineHeight;
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Add painter a command for drawing the borders of an text inside an
     * other element. Since borders can aligned odd this could be done
     * with characters.
     */
    @Override
    public void drawTextBox(int boundx, int boundy, int boundwidth, int boundheight, DocStyle style, String drawText, String textFormat, boolean wrap) throws ReportException
    {
        // Inside a table, borders are drawn by the table's BorderRenderer in startCell instead.
        if( inTable )
            return;

        int borderColor = style.getBorderColor();
        // -1 means no border color
        if( style.getBorderStyle( true ) == 0 || borderColor == -1 )
            return;

        // Only y is shifted by the offset here; x is passed on as given.
        int borderLeft = boundx;
        int borderTop = boundy+getOffsetY();
        cellBorders.addCellBorders( borderLeft, borderTop, borderLeft+boundwidth, borderTop+boundheight, style );
    }

    /**
     * Draws line borders in a rectangle. While borders have the size of 1 char
     * plain behaviour will create rectangles only.
     */
    @Override
    public void drawRectangle(int boundx, int boundy, int boundwidth, int boundheight, DocStyle style) throws ReportException
    {
        // As for text boxes, rectangles inside a table are not drawn, and a border style of 0 or a
        // border color of -1 draws nothing.
        if( inTable )
            return;

        int borderColor = style.getBorderColor();
        int borderStyle = style.getBorderStyle(true);
        // -1 means no border color
        if( (borderStyle == 0) || borderColor == -1 )
            return;

        int borderLeft = boundx;
        int borderTop = boundy+getOffsetY();
        int borderWidth = boundwidth;
        int borderHeight = boundheight;
        // Unlike drawTextBox, only the border style number is passed on, not the whole DocStyle.
        cellBorders.addBorder( borderLeft, borderTop, borderLeft+borderWidth, borderTop+borderHeight, borderStyle );
    }

    /**
     * Draws a drawable CertificateInfo
     * @param px
     * @param py
     * @param pw
     * @param ph
     * @param filter
     * @param ci
     */
    @Override
    public void drawSignature(int px, int py, int pw, int ph, DocStyle filter, CertificateInfo ci) throws ReportException
    {
        // Do nothing since a signature is not drawable in Text mode
    }

    @Override
    public void drawTextLines(int x, int y, int width, int height , DocStyle style, int hAlign, String[] lines, StyledFontKey styledFontKey, String anchor) throws ReportException
    {
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void drawPolygon(int points, int[] coord) throws ReportException
    {
    }

    @Override
    public void endGroup() throws ReportException
    {
    }

    @Override
    public void startTable(int tablex, int tabley, int[] w, int[] h, DocStyle style, String d, String tooltip ) throws ReportException
    {
        // The table origin is shifted by the current y offset, and the summed widths and heights
        // size the BorderRenderer; a null array adds 0.
        this.columnWidths = w;
        this.rowHeights = h;
        tableX = tablex;
        tableY = tabley+getOffsetY();
        int width = 0;
        if(w!=null)
            for( int i = 0; i<w.length; i++ )
            {
                width += w[i];
            }
        int height = 0;
        if(h!=null)
            for( int i = 0; i<h.length; i++ )
            {
                height += h[i];
            }
        table = new BorderRenderer( writer, tableX, tableY, width, height );
        inTable = true;
    }

    @Override
    public void endTableRow() throws ReportException
    {
        // Table mode ends here, not in endTable: the collected borders are flushed and later
        // cell-free drawing uses layout positions again.
        table.flush();
        table = null;
        inTable = false;
    }

    @Override
    public void beginTableCell() throws ReportException
    {
    }

    @Override
    public void beginTableRow() throws ReportException
    {
    }

    @Override
    public void startCell(int cx,int cy, int ccolspan, int crowspan, CellFormat cf,DocStyle filter, Insets cellPadding, int columnWidth, int rowHeight, String backColor, String insets) throws ReportException
    {
        // A cell's position is the table origin plus the sizes of the columns and rows before it:
        // with widths {100, 200, 150}, cx 2 and colspan 1, x is tableX + 300 and the width 150.
        int x = tableX;
        for( int i = 0; i<cx; i++ )
        {
            x += columnWidths[i];
        }
        cellX = x;
        int y = tableY;
        for( int i = 0; i<cy; i++ )
        {
            y += rowHeights[i];
        }
        cellY = y;
        int width = 0;
        for( int i = 0; i<ccolspan; i++ )
        {
            width += columnWidths[cx+i];
        }
        int height = 0;
        for( int i = 0; i<crowspan; i++ )
        {
            height += rowHeights[cy+i];
        }
        cellWidth = width;
        // The two flags tell the BorderRenderer whether the cell reaches the last row and last
        // column; in the example 3 == 2 + 1, so it is in the last column.
        table.drawBorders( x, y, width, height, cf, rowHeights.length == (cy+crowspan), columnWidths.length == (cx+ccolspan) );
        if( cellPadding != null )
        {
            // Padding moves the text origin right and down, and narrows the width by the left
            // inset only, which then affects centered and right-aligned text.
            cellX += cellPadding.left;
            cellWidth -= cellPadding.left;
            cellY += cellPadding.top;
        }
    }

    @Override
    public void endTableCell() throws ReportException
    {
        // Cleared so later text does not reuse a finished cell's position.
        cellX = 0;
        cellY = 0;
        cellWidth = 0;
    }

    @Override
    public void setColumnWidths(int[] widths, boolean table)
    {
    }

    @Override
    public void beginTable()
    {
    }

    @Override
    public void endTable()
    {
    }

    @Override
    public void addResource(int linkId, String resname, String resource) throws ReportException
    {
    }

    @Override
    public void drawFormattedText(int x, int y, int width, int height, DocStyle style, String text, String textFormat, boolean wrap, boolean enabled) throws ReportException
    {
    }

    @Override
    public void endSection2() throws ReportException
    {
    }

    @Override
    public Graphics2D createGraphics(int x, int y, int width, int height, DocStyle style, String tooltip, String imageName) throws ReportException
    {
        return null;
    }

    @Override
    public void closeGraphics(Graphics2D g, Exception ee) {
    }

    /**
     * Set the relative offset of the current position.
     * @param offsetX the new offset
     */
    private void setOffsetX(int offsetX)
    {
        this.offsetX = offsetX;
    }

    int getOffsetX()
    {
        return offsetX;
    }

    /**
     * Set the relative offset of the current position.
     * @param offsetY the new offset
     */
    private void setOffsetY(int offsetY)
    {
        this.offsetY = offsetY;
    }

    int getOffsetY()
    {
        return offsetY;
    }

    /**
     * Set the relative offset of the current position when scrolling mode is used.
     * @param scrollX the new scrollposition
     */
    private void setScrollX(int scrollX)
    {
        this.scrollX = scrollX;
    }

    int getScrollX()
    {
        return scrollX;
    }

    /**
     * Set the relative offset of the current position when scrolling mode is used.
     * @param scrollY the new scrollposition
     */
    private void setScrollY(int scrollY)
    {
        this.scrollY = scrollY;
    }

    int getScrollY()
    {
        return scrollY;
    }

    private void setPaddingX(int paddingX)
    {
        this.paddingX = paddingX;
    }

    int getPaddingX()
    {
        return paddingX;
    }

    private void setPaddingY(int paddingY)
    {
        this.paddingY = paddingY;
    }

    int getPaddingY()
    {
        return paddingY;
    }

    boolean isNormalMode()
    {
        return normalMode;
    }

    int toColumn(int x)
    {
        // Adds all x shifts, divides by the column width and clamps to 0 through the row length;
        // with a column width of 30 and no shifts, x 95 gives column 3.
        return Math.max( Math.min( (x+getOffsetX()+getPaddingX()+getScrollX())/charWidth, fillChars.length ), 0 );
    }

    int toRow(int y)
    {
        // Not clamped; because Java division truncates toward zero, y values from just above minus
        // one row up to row height minus one all map to row 0.
        return ((y+getPaddingY()+getScrollY()) / lineHeight);
    }

    TextCellWriter getCellWriter()
    {
        return cellWriter;
    }
}
