/*
 * Renders report layout chunks as plain text by converting layout coordinates into character
 * columns and rows of a cell grid. initLayout must run after construction and before any drawing:
 * it loads the cell metrics and creates the TextBuffer that receives text and the Drawer that
 * receives borders and backgrounds. setOrigin, enterInset and resetMargins maintain the offset,
 * margin and padding fields that toColumn and toRow add to every position. Between beginTable and
 * endTable, drawCell moves a cursor to each cell and text is placed at that cursor instead of at
 * its own coordinates. Borders and backgrounds inside a table are left to the TableLayer, and most
 * other DocRenderer calls do nothing.
 */
package com.inet.report.renderer.txt;

import com.inet.font.layout.TextStyle;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BlockChunk;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocRenderer;
import com.inet.report.renderer.doc.ExtendedAdornment;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

public class TextRenderer implements DocRenderer {

    private RenderContext context;

    private LayoutData layoutData;

    private Drawer drawer;

    private TextBuffer textBuffer;

    /**
     * Only the row count is read here, to drop text on rows outside the buffer.
     */
    private int[][] cells;

    /**
     * Its length is the upper limit that toColumn clamps to.
     */
    private int[] columnWidths;

    private int charWidth;

    private int lineHeight;

    /**
     * Subtracted from a chunk's y before it is converted to a row.
     */
    private int baselineOffset;

    /**
     * Set only between beginTable and endTable.
     */
    private TableLayer tableLayer;

    /**
     * Table origin in layout units; originY already includes offsetY, so cell cursors need no
     * further offset.
     */
    private int originX;

    private int originY;

    /**
     * Position of the current cell's content, set by drawCell and moved down by non-inline block
     * chunks.
     */
    private int cursorX;

    private int cursorY;

    /**
     * Width of the current cell minus its left inset; used for center and right alignment.
     */
    private int cellWidth;

    private int[] colWidths;

    private int[] rowHeights;

    /**
     * Switches text placement to the cell cursor and suppresses borders and backgrounds.
     */
    private boolean inTable = false;

    /**
     * offsetX and offsetY are written by setOrigin while active, paddingTop and paddingLeft by
     * setOrigin inside an inset.
     */
    private transient int offsetY;

    private transient int offsetX;

    private transient int paddingLeft;

    private transient int paddingTop;

    /**
     * Set by enterInset and cleared by resetMargins.
     */
    private int marginX;

    private int marginY;

    /**
     * Cleared by enterInset and restored by resetMargins; it decides which fields setOrigin
     * writes.
     */
    private boolean active = true;

    /**
     * Creates the text renderer.
     *
     * @param context with the necessary information for this renderer.
     */
    public TextRenderer(RenderContext context) {
        this.context = context;
    }

    /**
     * Loads metrics from the layout data and creates the drawer and text buffer. Every drawing
     * method depends on these, so this must be called before drawing.
     */
    void initLayout() throws ReportException {
        layoutData = context.getLayoutData();
        cells = layoutData.getCells();
        columnWidths = layoutData.getColumnWidths();
        charWidth = layoutData.getCharWidth();
        baselineOffset = layoutData.getBaselineOffset();
        lineHeight = layoutData.getLineHeight();
        drawer = new Drawer(context);
        textBuffer = new TextBuffer(context);
    }

    @Override
    public void setOrigin( int pageIndex, int x, int y, int index, int clip, boolean physical ) throws ReportException {
        // Only pageIndex and x are used: while active they become offsetX and offsetY, inside an
        // inset paddingTop and paddingLeft. toColumn adds offsetX and paddingTop, toRow adds
        // paddingLeft, and the drawing methods add offsetY to y.
        if (isActive()) {
            setOffsetX(pageIndex);
            setOffsetY(x);
        } else {
            setPaddingTop(pageIndex);
            setPaddingLeft(x);
        }
    }

    @Override
    public void beginDocument() throws ReportException {
    }

    @Override
    public void enterInset( int x, int y, int set, int adroment, Adornment title, String description )
            throws ReportException {
        // Only x and y are kept, as margins; clearing active routes later setOrigin calls into the
        // padding fields.
        setMarginX(x);
        setMarginY(y);
        active = false;
    }

    @Override
    public void resetMargins() throws ReportException {
        // Offsets set by setOrigin in the active state are kept; only margins and padding return
        // to zero.
        setMarginX(0);
        setMarginY(0);
        setPaddingTop(0);
        setPaddingLeft(0);
        active = true;
    }

    @Override
    public void drawBox( int offsetY, int offsetX, int paddingTop, int paddingLeft, boolean type, Adornment color,
            int strokeWidth, int lineType, String background, String lineColor, boolean shadow ) throws ReportException {
    }

    @Override
    public void endDocument() throws ReportException {
    }

    @Override
    public void drawChunk( LayoutChunk chunk, int top, int bottom, int alignment ) throws ReportException {
        // The chunk type decides the cast: 1 is text, 2 is a block, 3 is a bullet, and other types
        // are ignored.
        switch (chunk.getType()) {
            case 1:
                String text = ((TextChunk)chunk).getText();
                int length = text.length();
                int x, y;
                if (inTable) {
                    x = cursorX;
                    y = cursorY;
                    // Alignment 2 centers and 3 right-aligns within cellWidth; other values stay
                    // left. Example: cellWidth 100, 4 chars and charWidth 10 give x + 30 centered
                    // and x + 60 right-aligned.
                    switch (alignment) {
                        case 2:
                            x = x + cellWidth / 2 - length * charWidth / 2;
                            break;
                        case 3:
                            x = x + cellWidth - length * charWidth;
                            break;
                    }
                } else {
                    // Outside a table the first argument is the x position. The second is the y
                    // position, shifted by offsetY and reduced by baselineOffset.
                    x = top;
                    y = bottom + getOffsetY() - baselineOffset;
                }
                int col = toColumn(x);
                int row = toRow(y);
                // Rows outside the buffer are skipped. Integer division makes a y between
                // -lineHeight and 0 fall on row 0. Columns past the row end are cut off by the
                // text buffer.
                if (row >= cells.length || row < 0 || col < 0) {
                    return;
                }
                textBuffer.write(col, row, text, 0, length);
                break;
            case 2:
                // A non-inline block inside a cell starts a new line by moving the cursor down one
                // lineHeight.
                if (inTable && !((BlockChunk)chunk).isInline()) {
                    cursorY += lineHeight;
                }
                break;
            case 3:
                BulletChunk bulletChunk = (BulletChunk)chunk;
                // The bullet text comes back through drawChunk with alignment 0.
                textBuffer.drawItem(bulletChunk, top, bottom);
                break;
            default:
                break;
        }

    }

    @Override
    public void drawBorder( int top, int right, int bottom, int left, Adornment backgroudColor, String image,
            String color, boolean flag ) throws ReportException {
        // Cell borders are left to the table layer.
        if (inTable) {
            return;
        }
        // The border color value serves as stroke width; a value of -1, or a style of 0, means
        // nothing is drawn.
        int strokeWidth = backgroudColor.getBorderColor();
        if (backgroudColor.getStyle(true) == 0 || strokeWidth == -1) {
            return;
        }
        // draw the border
        int x1 = top;
        // The arguments are used as x, y, width and height: 10, 20, 100, 40 with offsetY 5 give
        // corners (10, 25) and (110, 65).
        int y1 = right + getOffsetY();
        drawer.drawBorder(x1, y1, x1 + bottom, y1 + left, backgroudColor);
    }

    @Override
    public void drawBackground( int top, int right, int bottom, int left, Adornment color ) throws ReportException {
        if (inTable) {
            return;
        }
        int strokeWidth = color.getBorderColor();
        int lineType = color.getStyle(true);
        if (lineType == 0 || strokeWidth == -1) {
            return;
        }
        int x1 = top;
        int y1 = right + getOffsetY();
        // The style value from the adornment is passed on as the fill pattern.
        drawer.fillArea(x1, y1, x1 + bottom, y1 + left, lineType);
    }

    @Override
    public byte[] renderImage( Image image, byte[] data, String key, Rectangle imageBox, Rectangle clipBox,
            Adornment border, String imageType, String colorType, String altText ) throws ReportException {
        // Images produce no text output; callers receive null.
        return null;
    }

    @Override
    public Graphics2D createGraphics( int offsetX, int offsetY, int width, int height, Adornment border, String colorType,
            String altText ) throws ReportException {
        // No graphics are available in text output; callers receive null.
        return null;
    }

    @Override
    public void renderError( Graphics2D graphics, Exception exception ) {
    }

    @Override
    public void beginTable( int x, int y, int[] columnWidths, int[] rowHeights, Adornment groupName, String color,
            String background ) throws ReportException {
        this.colWidths = columnWidths;
        this.rowHeights = rowHeights;
        originX = x;
        originY = y + getOffsetY();
        int tableWidth = 0;
        // Null arrays count as size 0; column widths 50 and 30 give a table width of 80.
        if (columnWidths != null) {
            for (int i = 0; i < columnWidths.length; i++) {
                tableWidth += columnWidths[i];
            }
        }
        int tableHeight = 0;
        if (rowHeights != null) {
            for (int i = 0; i < rowHeights.length; i++) {
                tableHeight += rowHeights[i];
            }
        }
        // The layer gets the table bounds and the layout's table flags; inTable then redirects
        // text to cell cursors.
        tableLayer = new TableLayer(context, originX, originY, tableWidth, tableHeight, layoutData.getTableFlags());
        inTable = true;
    }

    @Override
    public void endTable() throws ReportException {
        // Requires a preceding beginTable, because tableLayer is null otherwise.
        tableLayer.finish();
        tableLayer = null;
        inTable = false;
    }

    @Override
    public void beginRow() throws ReportException {
    }

    @Override
    public void endRow() throws ReportException {
    }

    @Override
    public void drawCell( int col, int row, int rowSpan, int fontRows, ExtendedAdornment columnWidth, Adornment min,
            Insets max, int data, int padding, String textAlign, String devider ) throws ReportException {
        // The cursor is the table origin plus the sizes of all columns and rows before this cell.
        // The third argument counts spanned columns and the fourth spanned rows, and col plus that
        // span must not exceed the column count. Example: widths 50, 30, 20 with col 1 and span 2
        // give cursorX = originX + 50 and cellWidth 50.
        cursorX = originX;
        for (int i = 0; i < col; i++) {
            cursorX += colWidths[i];
        }
        cursorY = originY;
        for (int i = 0; i < row; i++) {
            cursorY += rowHeights[i];
        }
        cellWidth = 0;
        for (int i = 0; i < rowSpan; i++) {
            cellWidth += colWidths[col + i];
        }
        int cellHeight = 0;
        for (int i = 0; i < fontRows; i++) {
            cellHeight += rowHeights[row + i];
        }
        // The layer receives the outer cell box, before insets, plus whether the cell reaches the
        // last row and the last column.
        tableLayer.addCell(cursorX, cursorY, cellWidth, cellHeight, columnWidth, rowHeights.length == row + fontRows,
                colWidths.length == col + rowSpan);
        // Only the left and top insets apply: left shifts and narrows the content box, and top
        // shifts it down.
        if (max != null) {
            cursorX += max.left;
            cellWidth -= max.left;
            cursorY += max.top;
        }
    }

    @Override
    public void resetCell() throws ReportException {
        // inTable stays set, so text drawn before the next drawCell is placed from 0, 0 plus the
        // offsets that toColumn and toRow add.
        cursorX = 0;
        cursorY = 0;
        cellWidth = 0;
    }

    @Override
    public void setSpans( int[] heights, boolean repeatHeader ) {
    }

    @Override
    public void beginRowGroup() {
    }

    @Override
    public void endRowGroup() {
    }

    @Override
    public void addBookmark( int index, String font, String level ) throws ReportException {
    }

    @Override
    public void endBookmark() {
    }

    @Override
    public void setTabStops( int dpi, int[] tabStops ) throws ReportException {
    }

    @Override
    public void endLayer() throws ReportException {
    }

    //not implemented yet
    @Override
    public void drawCertificate( int offsetY, int offsetX, int paddingTop, int paddingLeft, Adornment distance,
            CertificateInfo begin ) throws ReportException {
    }

    @Override
    public void finishDrawing() throws ReportException {
    }

    @Override
    public void drawTextFields( int x, int y, int width, int height, Adornment format, int descent,
            String[] baselineOffset, TextStyle lineHeight, String bold ) throws ReportException {
    }

    @Override
    public void drawLink( int whiteSpace, int textLength, int beginY, int wordSpacing, Adornment lineColor,
            String tableBegin, String link, boolean endY, boolean attach ) throws ReportException {
    }

    private void setOffsetX( int offsetX ) {
        this.offsetX = offsetX;
    }

    /**
     * Current offset in x-direction of this renderer.
     *
     * @return the offset in x-direction
     */
    int getOffsetX() {
        return offsetX;
    }

    private void setOffsetY( int offsetY ) {
        this.offsetY = offsetY;
    }

    /**
     * Current offset in y-direction of this renderer.
     *
     * @return the offset in y-direction
     */
    int getOffsetY() {
        return offsetY;
    }

    private void setPaddingTop( int paddingTop ) {
        this.paddingTop = paddingTop;
    }

    int getPaddingTop() {
        return paddingTop;
    }

    private void setPaddingLeft( int paddingLeft ) {
        this.paddingLeft = paddingLeft;
    }

    int getPaddingLeft() {
        return paddingLeft;
    }

    private void setMarginX( int marginX ) {
        this.marginX = marginX;
    }

    int getMarginX() {
        return marginX;
    }

    private void setMarginY( int marginY ) {
        this.marginY = marginY;
    }

    int getMarginY() {
        return marginY;
    }

    /**
     * Whether no inset is entered, so that {@link #setOrigin(int, int, int, int, int, boolean)} sets the first level offset.
     * 
     * @return {@code true} if the first level offset is set, {@code false} if not
     */
    boolean isActive() {
        return active;
    }

    /**
     * Converts an x-position in the layout to the corresponding text column.
     * 
     * @param x point in the layout.
     * @return corresponding text column, limited to the buffer width
     */
    int toColumn( int x ) {
        // Adds offsetX, marginX and paddingTop, divides by charWidth and clamps the result to the
        // range 0 through the column count. Example: x 95 with no offsets and charWidth 10 gives
        // column 9.
        return Math.max(Math.min((x + getOffsetX() + getMarginX() + getPaddingTop()) / charWidth, columnWidths.length), 0);
    }

    /**
     * Converts an y-position in the layout to the corresponding text line.
     * 
     * @param y point in the layout.
     * @return corresponding text line
     */
    int toRow( int y ) {
        // Not clamped; drawChunk checks the row against the buffer itself.
        return (y + getMarginY() + getPaddingLeft()) / lineHeight;
    }

    /**
     * Get the text buffer where all results of the rendering are saved.
     * 
     * @return text buffer where all results of the rendering are saved.
     */
    TextBuffer getTextBuffer() {
        // Null until initLayout has run.
        return textBuffer;
    }
}
