/*
 * Turns a report renderer's positioned callbacks into worksheet content: cell styles, cell values,
 * merged ranges, hyperlinks, comments, and drawing shapes for text boxes, frames, boxes, lines and
 * pictures. Most drawing positions are sums of offsetX/offsetY (set by top-level containers),
 * paddingLeft/paddingTop (set by an open subreport), borderLeft/borderTop (set by containers
 * inside a subreport) and tableOffsetX/tableOffsetY (set inside a table). A text box runs from
 * startTextBox through drawChunk or a draw...Value call to endTextBox. When its value is stored in
 * a grid cell, or RichTextWriter distributes its text, the text box and its shape are taken off
 * the sheet's lists again. Tables run startTable, startCell/endCell, endTable, and startCell maps
 * the table's column and row edges onto the cell table's grid. initSheet must run before any other
 * call, because writer and styleRegistry come from it.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.layout.FontContext;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.BooleanValueFormat;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DateValueFormat;
import com.inet.report.renderer.doc.DateTimeValueFormat;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.NumberValueFormat;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.TimeValueFormat;
import com.inet.report.renderer.doc.ValueLayout;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Position-based layout engine for one XLSX worksheet.
 */
class SheetLayout implements StyledLayout, ValueLayout
{

    /**
     * Vertical offset of the current top-level container, measured from groupBaseY rather than
     * from the page when a sheet-per-group sheet has been started.
     */
    private transient int offsetY = 0;
    /**
     * Horizontal offset of the current top-level container; only startContainer in primary mode
     * changes it.
     */
    private transient int offsetX = 0;
    /**
     * Top position of the current container inside a subreport; set only in secondary mode and
     * reset to 0 by endSubreport.
     */
    private transient int borderTop;
    /**
     * Left position of the current container inside a subreport; set only in secondary mode and
     * reset to 0 by endSubreport.
     */
    private transient int borderLeft;

    /**
     * Source of the worksheet writer and of the document left margin that startCell subtracts from
     * cell padding.
     */
    private XlsxDocumentWriter documentWriter;
    /**
     * Worksheet writer bound by initSheet; it stays null until then, so every layout call before
     * initSheet fails.
     */
    private SheetXmlWriter writer;
    /**
     * Style table of the bound worksheet; cell formats are registered here and fill ids are
     * resolved back to colors.
     */
    private StyleTable styleRegistry;

    // primary mode data
    /**
     * True until <code>drawText</code> is called, set again by <code>beginLink</code>.
     */
    private boolean primaryMode = true;

    // secondary mode data
    private int paddingLeft;
    /**
     * Subreport y origin, set by startSubreport and zeroed by endSubreport.
     */
    private int paddingTop;
    /**
     * Width of the open subreport; endSubreport sets it back to 0.
     */
    private int cellWidth;
    /**
     * The h argument of the most recent startContainer call; startTextBox uses it as an upper
     * limit for the text box width.
     */
    private int cellHeight;

    /**
     * Set by startGroup when a level-1 group opens a new sheet; the next primary-mode container
     * consumes it to rebase groupBaseY.
     */
    private boolean pendingGroupStart;
    /**
     * Levels of the open groups, innermost last; each startGroup pushes one and each endGroup pops
     * one, so the calls must be balanced or endGroup fails on an empty list.
     */
    private ArrayList<Integer> groupStack;
    /**
     * y of the first container on the current group sheet; subtracting it makes offsetY start at 0
     * on each new sheet.
     */
    private int groupBaseY;

    /**
     * Color passed to the last primary-mode container; -1 here and in the next two fields means no
     * color.
     */
    private int defaultBackColor = -1;
    /**
     * Background for containers inside a subreport: the container's own color, or the subreport's
     * color when the container has none.
     */
    private int alternateBackColor = -1;
    /**
     * Background of the open subreport, falling back to defaultBackColor when the subreport has
     * none.
     */
    private int cellBackColor = -1;

    /**
     * Source of shape ids; it is never reset in this class, so ids keep growing across all sheets
     * this instance writes, and nextShapeIndex draws from the same counter.
     */
    private int shapeCounter = 0;
    /**
     * Source of picture ids; incremented only when a non-null image is actually registered.
     */
    private int imageCounter = 0;
    /**
     * Text box opened by startTextBox; draw calls add chunks to it, and endTextBox clears it.
     */
    private TextBoxWriter currentTextCell;
    /**
     * Absolute bounds of the element being built, as x, y, width, height. The array is reused and
     * zeroed after use, and acquireCurrentCell treats a zero width or height as no element.
     */
    private int[] cellBounds = new int[4]; // x,y,w,h

    /**
     * Line spans of the current band; valid only between startBand and endBand.
     */
    private int[] lineSpans;

    /**
     * True between startTable and endTable; it routes text and values to the current table cell
     * instead of a free text box.
     */
    private boolean inTable;

    /**
     * Wrap hint of the open text box; a wrapped text box is never handed to RichTextWriter.
     */
    private boolean textWrapped;

    /**
     * Set when a text box or table cell opens. The first text chunk (type 1) that arrives then
     * sets the style's font, alignment and value type and clears the flag.
     */
    private boolean pendingStyleApply;

    /**
     * Grid cell that receives the value, link or comment of the current element; set by startCell,
     * acquireCellRange or endTextBox.
     */
    private Cell currentTableCell;

    /**
     * Style of the current text box or table cell; the draw...Value methods add number formats to
     * it before it is registered.
     */
    private CellStyle currentCellStyle;

    /**
     * The X position of the current table.
     */
    private int tableOffsetX;

    /**
     * Table y as passed to startTable, before any offsets; drawing calls inside the table add it
     * to their positions.
     */
    private int tableOffsetY;

    /**
     * Absolute x of each column edge of the current table; there is one more entry than there are
     * columns.
     */
    private int[] columnEdges;

    /**
     * Absolute y of each row edge of the current table; there is one more entry than there are
     * rows.
     */
    private int[] rowEdges;

    /**
     * Page start of the current band; startContainer subtracts it from y to get a page-relative
     * position for applyCellStyle.
     */
    private int pageStart;


    /**
     * Creates a new instance.
     * 
     * @param documentWriter the XLSX document writer
     */
    SheetLayout( XlsxDocumentWriter documentWriter )
    {

        // The writer is not bound here; initSheet takes it from the document writer later.
        this.documentWriter = documentWriter;
        // Starts with no open groups.
        this.groupStack = new ArrayList<Integer>();

    }


    /**
     * Initializes this sheet layout by binding it to the current worksheet writer.
     * 
     * @throws ReportException if an error occurs
     */
    void initSheet() throws ReportException
    {
        // Must run again whenever the document writer switches worksheets; otherwise shapes and
        // cells keep going to the previous writer.
        writer = documentWriter.getWriter();
        styleRegistry = writer.getStyleTable();
    }


    @Override
    public void startBand( int pageStart, int[] lineSpans ) throws ReportException
    {
        // Kept for the page-relative y that startContainer passes to applyCellStyle.
        this.pageStart = pageStart;
        this.lineSpans = lineSpans;
    }


    @Override
    public void endBand() throws ReportException
    {
        // Clearing the spans means a startContainer after the band cannot set row levels; with
        // groups present, lineSpans.length would then be read on null.
        lineSpans = null;
    }


    @Override
    public void startContainer( int x, int y, int h, int w, int borderColor, boolean underline ) throws ReportException
    {

        // Top-level containers move the base offset. Containers inside a subreport only move the
        // border, so their positions stay relative to the subreport's padding.
        if( isPrimaryMode() )
        {
            setOffsetX( x );
            // Example: groupBaseY 5000 and container y 5300 give offsetY 300 on the current group
            // sheet.
            setOffsetY( y - groupBaseY );
            defaultBackColor = borderColor;
            // The first container after a new group sheet starts becomes the sheet's origin, so
            // its content begins at y 0 on that sheet.
            if( pendingGroupStart )
            {
                groupBaseY = y;
                setOffsetY( 0 );
                pendingGroupStart = false;
            }
        }
        else
        {
            setBorderLeft( x );
            setBorderTop( y );
            // A container without its own color inherits the subreport's color, which itself falls
            // back to defaultBackColor.
            alternateBackColor = borderColor == -1 ? cellBackColor : borderColor;
        }

        // Remembered for startTextBox, which caps text box widths at this value.
        cellHeight = h;

        // Absolute position of the container, including any subreport padding and border.
        int x2 = getOffsetX() + getPaddingLeft() + getBorderLeft();
        int y2 = getOffsetY() + getPaddingTop() + getBorderTop();

        // The container's area gets the current mode's background color; the last argument is the
        // container's y relative to the band's page start.
        if( writer.getCellTable() != null )
        {
            writer.getCellTable().applyCellStyle( x2, y2, h, w, lineSpans, primaryMode ? defaultBackColor : alternateBackColor, styleRegistry, primaryMode, y - pageStart );
        }

        // Row outline levels are only written when the sheet uses groups; one entry per line span
        // of the band.
        if( writer.getMaxGroupLevel() > 0 && writer.getCellTable() != null )
        {
            writer.getCellTable().setRowLevel( writer.getGroupLevel(), y2, lineSpans.length );
        }
    }


    @Override
    public void endContainer() throws ReportException
    {
    }


    @Override
    public void startSubreport( int x, int y, int cellW, int h, Adornment fStyle, String url ) throws ReportException
    {
        // Switches to secondary mode, so containers inside the subreport set borderLeft/borderTop
        // and leave offsetX/offsetY unchanged.
        setPrimaryMode( false );
        setPaddingLeft( x );
        setPaddingTop( y );
        cellWidth = cellW;

        // The subreport's color is kept for its containers (alternateBackColor) before the style's
        // back color is cleared below.
        cellBackColor = fStyle.getBackColor();
        if( cellBackColor == -1 )
        {
            cellBackColor = defaultBackColor;
        }

        // The frame's absolute position uses only the current container offset, since padding is
        // the subreport position itself.
        x += getOffsetX();
        y += getOffsetY();

        // This changes the caller's Adornment: the frame shape is built with back color -1, and
        // the color lives on in cellBackColor.
        fStyle.setBackColor( -1 );
        XlsxShape shape = new XlsxShape( x, y, cellW, h, fStyle, null, url );
        shape.setShape( XlsxShape.ShapeKind.frame );
        cellBounds[0] = x;
        cellBounds[1] = y;
        cellBounds[2] = cellW;
        cellBounds[3] = h;
        // The frame is anchored to its cell bounds rather than placed absolutely.
        shape.setAnchorBounds( cellBounds );
        shape.setAbsoluteAnchor( false );
        shape.setShapeId( ++shapeCounter );
        writer.addShape( shape, writer.getSheetIndex() );
    }


    @Override
    public void endSubreport() throws ReportException
    {
        // Resets every secondary-mode value, so positions after the subreport again use only the
        // container offsets.
        setPaddingLeft( 0 );
        setPaddingTop( 0 );
        setBorderLeft( 0 );
        setBorderTop( 0 );
        cellWidth = 0;
        cellBackColor = -1;
        alternateBackColor = -1;

        // Primary mode is restored last, after all subreport state is cleared.
        setPrimaryMode( true );
    }


    @Override
    public void startGroup( int l, String name, String toolTip ) throws ReportException
    {
        // The writer's group level is always that of the innermost open group.
        groupStack.add( new Integer( l ) );
        writer.setGroupLevel( l );

        // Only level-1 groups start a sheet; deeper groups stay on the sheet of their level-1
        // ancestor.
        if( writer.isSheetPerGroup() && l == 1 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "XlsxStyledLayout.startGroup -> Sheet " + ( writer.getSheetIndex() + 1 ) + ": " + name );
            }

            writer.setSheetName( name );
            // A fresh sheet, range, table and grid are added in this order, and endGroup removes
            // the last sheet, grid and table together if they stay empty.
            writer.addSheet(); // add new sheet in which the grids / rows will be stored
            writer.createRange( false, writer.getSheetIndex() ); // new empty range
            writer.addTable(); // add new table
            writer.createGrid( false, writer.getSheetIndex() ); // create grid for group
            writer.addSheetGrid( new SheetGrid( writer ) );
            // Tells the next primary-mode container to rebase groupBaseY for the new sheet.
            pendingGroupStart = true;
        }
    }


    @Override
    public void endGroup()
    {
        // Cleared so that a group which produced no container does not rebase the next group's
        // sheet.
        pendingGroupStart = false;

        // After the pop, the level falls back to the enclosing group's level, or to 0 outside all
        // groups.
        groupStack.remove( groupStack.size() - 1 );
        if( groupStack.isEmpty() )
        {
            writer.setGroupLevel( 0 );
        }
        else
        {
            writer.setGroupLevel( groupStack.get( groupStack.size() - 1 ).intValue() );
        }

        // Only at the end of the outermost group is the last group sheet checked.
        if( writer.isSheetPerGroup() && writer.getGroupLevel() == 0 )
        {
            int topSheetIndex = writer.getSheetGrids().size() - 1;
            SheetGrid grid = writer.getSheetGrid( topSheetIndex );
            // A group sheet with no rows is dropped together with its grid and table, so empty
            // groups leave no blank sheet.
            if( grid.getRows().isEmpty() )
            {
                writer.getSheets().remove( topSheetIndex );
                writer.removeLastGrid();
                writer.removeLastTable();
            }
        }
    }


    @Override
    public void startTextBox( int x, int y, int w, int h, boolean hasTextLinks, Adornment fStyle, int ascent, int descent, String name, String toolTip, boolean hintWrap ) throws ReportException
    {

        // Absolute origin of the text box: container offset, subreport padding and border, and
        // table position.
        int currentX = getOffsetX() + getPaddingLeft() + getBorderLeft() + tableOffsetX;
        int currentY = getOffsetY() + getPaddingTop() + getBorderTop() + tableOffsetY;

        textWrapped = hintWrap;

        // Border allowance that enlarges the shape on every side. Example: a line width of 20 with
        // line style 2 gives adjust 60, so the shape starts 60 further left and up and is 120
        // wider and taller.
        int adjust = 0;

        if( fStyle != null )
        {
            int style = fStyle.getLineStyle( true );
            int color = fStyle.getBorderColor();
            if( style != 0 && color != -1 )
            {
                adjust = fStyle.getLineWidth();
                if( style == 2 )
                {
                    adjust *= 3;
                }
            }
        }

        // A zero width becomes 1; the width is then capped at the current container's h value.
        if( w == 0 )
        {
            w = 1;
        }
        if( cellHeight < w )
        {
            w = cellHeight;
        }

        // cellBounds keep the unadjusted text box rectangle; only the shape below is grown by the
        // border allowance.
        cellBounds[0] = x + currentX;
        cellBounds[1] = y + currentY;
        cellBounds[2] = w;
        cellBounds[3] = h;

        int backColor = -1;
        if( fStyle != null )
        {
            backColor = fStyle.getBackColor();
        }
        // Background precedence: the text box's own color, then the mode's container color, then
        // (outside a table) the fill of the grid cell under the box's top-left corner.
        if( backColor == -1 )
        {
            if( primaryMode )
            {
                backColor = defaultBackColor;
            }
            else
            {
                backColor = alternateBackColor;
            }
            if( !inTable && backColor == -1 )
            {
                // get background color of the table cell
                currentTableCell = writer.getCellTable().getCellAtPosition( cellBounds[0], cellBounds[1] );
                if( currentTableCell != null )
                {
                    currentCellStyle = currentTableCell.getCellFormat();
                    if( currentCellStyle != null )
                    {
                        int fillId = currentCellStyle.getFillId();
                        backColor = styleRegistry.getFillColor( fillId );
                    }
                    // The looked-up cell only supplies a color; it is cleared so that endTextBox
                    // does its own lookup for links and comments.
                    currentTableCell = null;
                }
            }
        }

        // A fresh style for this text box; its font, alignment and value type are filled in later
        // by the first text chunk or a draw...Value call.
        currentCellStyle = new CellStyle( styleRegistry, backColor, fStyle, ascent, descent );
        currentTextCell = new TextBoxWriter( x + currentX, adjust, ascent, descent, writer );
        currentTextCell.setAnchorName( name );
        currentTextCell.setToolTip( toolTip );
        // The text box and its shape are added as the last entries on the sheet, and endTextBox
        // and the draw...Value methods remove exactly these last entries again.
        writer.addTextBox( currentTextCell, writer.getSheetIndex() );
        XlsxShape shape = new XlsxShape( x + currentX - adjust, y + currentY - adjust, w + 2 * adjust, h + 2 * adjust, fStyle, name, toolTip );

        shape.setShape( XlsxShape.ShapeKind.text );
        shape.setGroup( currentTextCell );
        shape.setShapeId( ++shapeCounter );
        shape.setAnchorBounds( cellBounds );
        shape.setAbsoluteAnchor( false );
        writer.addShape( shape, writer.getSheetIndex() );
        // Lets the first text chunk of this box set the style's font and alignment.
        pendingStyleApply = true;
    }


    /**
     * Adds a layout element to the current text box or, inside a table, to the current table cell.
     */
    @Override
    public void drawChunk( Chunk element, int x, int y, int align ) throws ReportException
    {

        // Outside a table, chunks go only to an open text box. Inside a table, an open text box
        // still takes them; otherwise they go to the table cell branch.
        if( !inTable || currentTextCell != null )
        {
            if( currentTextCell != null )
            {
                // Absolute position of the chunk, built the same way as the text box origin.
                int currentX = x + getOffsetX() + getPaddingLeft() + getBorderLeft() + tableOffsetX;
                int currentY = y + getOffsetY() + getPaddingTop() + getBorderTop() + tableOffsetY;
                // Elements of type 6 are handled as ImageChunk. An image without content, or a
                // box with empty bounds, adds nothing, not even the entry.
                if( element.getChunkType() == 6 )
                {
                    ImageChunk imageElement = (ImageChunk)element;
                    Image image = imageElement.getImage();
                    if( image == null )
                    {
                        return;
                    }

                    Rectangle imageRect = new Rectangle();
                    imageRect.x = currentX;
                    imageRect.y = currentY;
                    // Image size is the chunk size times 15; for example 40 x 20 becomes 600 x
                    // 300.
                    imageRect.width = imageElement.getWidth() * 15;
                    imageRect.height = imageElement.getHeight() * 15;

                    Rectangle cellRect = new Rectangle( cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3] );
                    if( cellRect.width < 1 || cellRect.height < 1 )
                    {
                        return;
                    }

                    // Marks the text box as grouped because it now holds a picture next to its
                    // text.
                    currentTextCell.setGroupingUsed( true );

                    PictureInfo pictureInfo = new PictureInfo( writer, image, null, cellRect, imageRect );
                    writer.addPicture( pictureInfo );

                    pictureInfo.setImageId( ++imageCounter );
                    // From here on currentY holds the new image id, not a position; addEntry gets
                    // that id as its y argument.
                    currentY = imageCounter;

                    writer.addSheetPicture( pictureInfo, writer.getSheetIndex() );
                }

                // Every chunk, including image chunks, becomes an entry of the text box.
                currentTextCell.addEntry( element, currentX, currentY, align );
                if( pendingStyleApply )
                {
                    // Only a text chunk (type 1) settles the style. Font and alignment are taken
                    // only when no font is set yet (font id 0), and the value type becomes 35.
                    if( element.getChunkType() == 1 && currentCellStyle != null )
                    {
                        if( currentCellStyle.getFontId() == 0 )
                        {
                            currentCellStyle.setAlignment( align );
                            currentCellStyle.setFont( ( (TextChunk)element ).getFontContext() );
                        }
                        currentCellStyle.setNumFormat( 0, 35 );
                        pendingStyleApply = false;
                    }
                }
            }
        }
        else
        {
            // In a table cell without a text box, the first text chunk sets the same style values,
            // but with value type 11.
            if( pendingStyleApply )
            {
                if( element.getChunkType() == 1 && currentCellStyle != null )
                {
                    if( currentCellStyle.getFontId() == 0 )
                    {
                        currentCellStyle.setAlignment( align );
                        currentCellStyle.setFont( ( (TextChunk)element ).getFontContext() );
                    }
                    currentCellStyle.setNumFormat( 0, 11 );
                    pendingStyleApply = false;
                }
            }

            // text element in table cell
            if( currentTableCell != null )
            {
                // The chunk is kept on the cell for later output; with no current cell it is
                // dropped.
                currentTableCell.getDrawings().add( element );
            }
        }
    }


    @Override
    public void endTextBox() throws ReportException
    {
        // isComplex stays true for text boxes inside a table, and outside a table only for
        // unwrapped text without bullets or images.
        boolean isComplex = true;
        // A text box whose value type was never set counts as type 35 outside a table.
        if( currentCellStyle.getValueType() == -1 && !inTable )
        {
            currentCellStyle.setNumFormat( 0, 35 );
        }
        if( currentCellStyle.getValueType() == 35 && !inTable )
        {
            isComplex &= !textWrapped;
            if( isComplex )
            {
                isComplex &= !currentTextCell.hasBullets();
                isComplex &= !currentTextCell.hasImages();
            }
        }

        if( currentCellStyle.getValueType() == 35 && isComplex )
        {
            // The style is registered first; its id is stored through setIndent for the rich text
            // that follows.
            int styleId = styleRegistry.addCellFormat( currentCellStyle );
            currentCellStyle.setIndent( styleId );

            ArrayList<XlsxShape> currentShapes = writer.getShapes( writer.getSheetIndex() );
            // Only the last shape added, this text box's shape, is checked, and only one that
            // overlaps no other shape is tried as rich text.
            boolean createRichText = !currentShapes.get( currentShapes.size() - 1 ).overlapsOtherShapes( writer );

            if( createRichText )
            {

                RichTextWriter richTextBuilder = new RichTextWriter( this, currentTextCell, cellBounds, currentCellStyle, writer );
                // When distribute reports success, this text box and its shape are taken off the
                // sheet below.
                createRichText = richTextBuilder.distribute();
                if( createRichText )
                {
                    // remove shape from the current page
                    ArrayList<TextBoxWriter> onPage = writer.getTextBoxes( writer.getSheetIndex() );
                    onPage.remove( onPage.size() - 1 );
                    ArrayList<XlsxShape> shapesOnPage = writer.getShapes( writer.getSheetIndex() );
                    shapesOnPage.remove( shapesOnPage.size() - 1 );
                }
            }
        }

        // Links and comments need a grid cell; without one from a table, the cell under the box's
        // top-left corner is looked up.
        if( ( currentTextCell.getAnchorId() != -1 || currentTextCell.getToolTip() != null ) && currentTableCell == null )
        {

            int rowIndex = writer.getCellTable().getRowIndex( cellBounds[1] );
            int columnIndex = writer.getCellTable().getColumnIndex( cellBounds[0] );
            currentTableCell = writer.getCellTable().getCell( rowIndex, columnIndex );

            if( currentTableCell == null )
            {
                // With no cell at that position, neither link nor comment can be attached, so the
                // method returns here.
                return;
            }
        }

        if( currentTextCell.getAnchorId() != -1 )
        {
            // The anchor name goes into the cell's formula and the anchor id into its merge span
            // before the cell is registered as a hyperlink.
            currentTableCell.setFormula( currentTextCell.getAnchorName() );
            currentTableCell.setMergeSpan( currentTextCell.getAnchorId() );
            writer.getCellTable().addHyperlink( currentTableCell );
        }

        if( currentTextCell.getToolTip() != null )
        {
            // The tool tip becomes the cell's comment.
            currentTableCell.setComment( currentTextCell.getToolTip() );
            writer.getCellTable().addPendingCell( currentTableCell );
        }

        // Resets all per-box state so that the next startTextBox or startCell starts clean.
        pendingStyleApply = false;
        textWrapped = false;
        cellBounds[0] = 0;
        cellBounds[1] = 0;
        cellBounds[2] = 0;
        cellBounds[3] = 0;
        currentTextCell = null;
        currentTableCell = null;
    }


    @Override
    public void drawBox( int x, int y, int w, int h, Adornment fStyle, String url, String toolTip, boolean shapeInGroup ) throws ReportException
    {

        // Absolute box position, built like the text box origin.
        x += getOffsetX() + getPaddingLeft() + getBorderLeft() + tableOffsetX;
        y += getOffsetY() + getPaddingTop() + getBorderTop() + tableOffsetY;

        // A box that belongs to a group continues a matching earlier shape (same x, y, width and
        // style) by adding h to its height, instead of adding a new shape.
        if( shapeInGroup )
        {
            // continue a matching shape instead of creating a new one
            XlsxShape previous = writer.findShape( x, y, w, fStyle );
            if( previous != null )
            {
                previous.extendHeight( h );
                return;
            }
            if( writer.isSheetPerGroup() )
            {
                // With one sheet per group, the format of a matching group shape replaces this
                // box's style; it is a clone, so the two shapes do not share one Adornment.
                XlsxShape groupShape = writer.findGroupShape( x, y, w, fStyle );
                if( groupShape != null && groupShape.getFormat() != null )
                {
                    fStyle = groupShape.getFormat().clone();
                }
            }
        }

        cellBounds[0] = x;
        cellBounds[1] = y;
        cellBounds[2] = w;
        cellBounds[3] = h;

        // A zero line width becomes 10; this is written back into the style object.
        if( fStyle.getLineWidth() == 0 )
        {
            fStyle.setLinewidth( 10 );
        }

        XlsxShape shape = new XlsxShape( x, y, w, h, fStyle, url, toolTip );
        shape.setInGroup( shapeInGroup );
        int xRadius = fStyle.getRoundingWidth();
        int yRadius = fStyle.getRoundingHeight();
        if( xRadius == 0 && yRadius == 0 )
        {
            shape.setShape( XlsxShape.ShapeKind.rect );
        }
        else
        {
            XlsxShape.ShapeKind kind = XlsxShape.ShapeKind.roundRect;
            // An ellipse needs both radii non-zero and each side at most one radius under integer
            // division. Example: w 200, xRadius 150 gives 1, but h 300, yRadius 100 gives 3, so
            // the box stays roundRect.
            if( xRadius != 0 && yRadius != 0 && h / yRadius <= 1 && w / xRadius <= 1 )
            {
                kind = XlsxShape.ShapeKind.ellipse;
            }
            shape.setShape( kind );
        }
        shape.setAnchorBounds( cellBounds );
        shape.setAbsoluteAnchor( false );
        shape.setShapeId( ++shapeCounter );
        writer.addShape( shape, writer.getSheetIndex() );
        // Bounds are cleared so that a later acquireCurrentCell does not reuse this box.
        cellBounds[0] = 0;
        cellBounds[1] = 0;
        cellBounds[2] = 0;
        cellBounds[3] = 0;
    }


    @Override
    public void drawLine( int x, int y, int width, int height, Adornment fStyle ) throws ReportException
    {

        boolean isLineVertical = false;
        boolean isLineHorizontal = false;
        // A zero width sets isLineHorizontal and a zero height sets isLineVertical; these names
        // are used as they stand below.
        if( width == 0 )
        {
            isLineHorizontal = true;
        }
        if( height == 0 )
        {
            isLineVertical = true;
        }

        // A line with zero width and zero height is not drawn.
        if( isLineHorizontal && isLineVertical )
        {
            return;
        }

        // A zero line width becomes 10, written back into the style.
        int lineWidth = fStyle.getLineWidth();
        if( lineWidth == 0 )
        {
            lineWidth = 10;
            fStyle.setLinewidth( lineWidth );
        }
        int color = fStyle.getBorderColor();
        int style = fStyle.getLineStyle( isLineVertical );
        // Nothing is drawn unless both a line style and a border color are set.
        if( style != 0 && color != -1 )
        {
            // These locals hide the fields of the same names; getOffsetX() and getOffsetY() below
            // still read the fields.
            int offsetY = 0;
            int offsetX = 0;

            // Thick lines move by half their width. Example: height 0 with line width 30 moves the
            // line down by 15.
            if( lineWidth >= 20 )
            { // must move the coordinate so the line will drawn inside the correct area
                if( isLineVertical )
                {
                    offsetY = lineWidth / 2;
                }
                if( isLineHorizontal )
                {
                    offsetX = lineWidth / 2;
                }
            }

            x += offsetX + getOffsetX() + getPaddingLeft() + getBorderLeft() + tableOffsetX;
            y += offsetY + getOffsetY() + getPaddingTop() + getBorderTop() + tableOffsetY;
            XlsxShape shape = new XlsxShape( x, y, width, height, fStyle, null, null );
            shape.setShape( XlsxShape.ShapeKind.line );
            shape.setShapeId( ++shapeCounter );
            shape.setAbsoluteAnchor( false );
            writer.addShape( shape, writer.getSheetIndex() );
        }
    }


    @Override
    public byte[] drawImage( Image image, byte[] imageData, String format, Rectangle borderBounds, Rectangle imageBounds, Adornment fStyle, String url, String shapeInGroup, String toolTip ) throws ReportException
    {

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "XLSX: drawImage" + " borderRect[" + borderBounds + "|imageRect[" + imageBounds + "|text:" + url + "]" );
        }

        // Base offset for the image, built like the text box origin.
        int x = getOffsetX() + getPaddingLeft() + getBorderLeft() + tableOffsetX;
        int y = getOffsetY() + getPaddingTop() + getBorderTop() + tableOffsetY;

        // cellBounds get the absolute border rectangle, while PictureInfo below gets the border
        // bounds as passed.
        cellBounds[0] = borderBounds.x + x;
        cellBounds[1] = borderBounds.y + y;
        cellBounds[2] = borderBounds.width;
        cellBounds[3] = borderBounds.height;

        PictureInfo pictureInfo = new PictureInfo( writer, image, format, borderBounds, imageBounds );
        // Only a real image is registered and numbered; without one, a shape is still added, but
        // not of kind image.
        if( image != null )
        {
            writer.addPicture( pictureInfo );
            pictureInfo.setImageId( ++imageCounter );
            writer.addSheetPicture( pictureInfo, writer.getSheetIndex() );
        }
        XlsxShape shape = new XlsxShape( borderBounds.x + x, borderBounds.y + y, borderBounds.width, borderBounds.height, fStyle, shapeInGroup, toolTip );

        if( image != null )
        {
            shape.setShape( XlsxShape.ShapeKind.image );
            shape.setPicture( pictureInfo );
        }
        shape.setShapeId( ++shapeCounter );
        shape.setAnchorBounds( cellBounds );
        shape.setAbsoluteAnchor( false );
        writer.addShape( shape, writer.getSheetIndex() );
        cellBounds[0] = 0;
        cellBounds[1] = 0;
        cellBounds[2] = 0;
        cellBounds[3] = 0;
        return null; // there is no original image content to be returned
    }


    @Override
    public Graphics2D createGraphics( int x, int y, int w, int h, Adornment fStyle, String bookmark, String toolTip ) throws ReportException
    {
        // No drawing surface is provided for this format; callers get null.
        return null;
    }


    @Override
    public void removeGraphics( Graphics2D g2d, Exception ex )
    {
    }


    @Override
    public void startTable( int x1, int y1, int[] widths, int[] heights, Adornment fStyle, String bookmark, String toolTip ) throws ReportException
    {

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "startTable [ x: " + x1 + " |y: " + y1 + " |colWidths: " + Arrays.toString( widths ) + " |rowHeights: " + Arrays.toString( heights ) + " ]" );
        }

        // While inTable is set, text and values go to table cells, and drawing positions add the
        // table offset.
        inTable = true;

        // The table position as passed is kept for drawing calls inside the table; the absolute
        // position is built below for the edge arrays.
        tableOffsetX = x1;
        tableOffsetY = y1;

        x1 += getOffsetX() + getPaddingLeft() + getBorderLeft();
        y1 += getOffsetY() + getPaddingTop() + getBorderTop();

        columnEdges = new int[widths.length + 1];
        rowEdges = new int[heights.length + 1];

        // Edges are running sums. Example: x1 100 with widths 50 and 70 gives column edges 100,
        // 150, 220.
        columnEdges[0] = x1;
        int x = x1;
        for( int i = 1; i < columnEdges.length; i++ )
        {
            x += widths[i - 1];
            columnEdges[i] = x;
        }

        rowEdges[0] = y1;
        int y = y1;
        for( int i = 1; i < rowEdges.length; i++ )
        {
            y += heights[i - 1];
            rowEdges[i] = y;
        }
    }


    @Override
    public void startRow() throws ReportException
    {
    }


    @Override
    public void startCell( int column, int row, int width, int height, CellAdornment cellFormat, Adornment fStyle, Insets padding, int ascent, int descent, String name, String toolTip ) throws ReportException
    {

        // width and height count table columns and rows; column + width and row + height must not
        // exceed the table's column and row counts.
        int x1 = columnEdges[column];
        int x2 = columnEdges[column + width];
        int y1 = rowEdges[row];
        int y2 = rowEdges[row + height];

        int row1 = writer.getCellTable().getRowIndex( y1 );
        int column1 = writer.getCellTable().getColumnIndex( x1 );

        // The end edge falls on the first grid row or column after the cell, so 1 is subtracted.
        // Example: y1 on grid row 4 and y2 on grid row 7 cover rows 4 to 6, a height of 3.
        int row2 = writer.getCellTable().getRowIndex( y2 ) - 1;
        int column2 = writer.getCellTable().getColumnIndex( x2 ) - 1;

        currentTableCell = writer.getCellTable().getCell( row1, column1 );

        // With no grid cell at the top-left corner, only pendingStyleApply is set; no style or
        // merge is recorded for this cell.
        if( currentTableCell == null )
        {
            pendingStyleApply = true;
            return;
        }

        currentTableCell.setWidth( column2 - column1 + 1 );
        int h = row2 - row1 + 1;
        // The merged height is at least the number of table rows the cell spans.
        if( h < height )
        {
            h = height;
        }
        currentTableCell.setHeight( h );

        // Background precedence: the element style, then the cell format, then the fill of the
        // grid cell's existing format.
        int backColor = -1;
        if( fStyle != null )
        {
            backColor = fStyle.getBackColor();
        }
        if( backColor == -1 && cellFormat != null )
        {
            backColor = cellFormat.getBackColor();
        }
        if( backColor == -1 )
        {
            // get back color from current cell format
            currentCellStyle = currentTableCell.getCellFormat();
            if( currentCellStyle != null )
            {
                int fillId = currentCellStyle.getFillId();
                backColor = styleRegistry.getFillColor( fillId );
            }
        }

        currentCellStyle = new CellStyle( styleRegistry, cellFormat, backColor, ascent, descent );
        if( padding != null && padding.left > 0 )
        {
            // The document's left margin is taken off the left padding, which is kept only if some
            // of it remains. Example: padding 300 and margin 200 give a left inset of 100.
            if( padding.left - documentWriter.getLeftMargin() > 0 )
            {
                Insets validPadding = new Insets( padding.top, padding.left - documentWriter.getLeftMargin(), padding.bottom, padding.right );
                currentCellStyle.setInsets( validPadding );
            }
        }
        currentTableCell.setCellFormat( currentCellStyle );
        // The cell is recorded as a merge range using the width and height set above.
        writer.getCellTable().addMergeCell( currentTableCell );

        pendingStyleApply = true;
    }


    @Override
    public void endCell() throws ReportException
    {
        // The finished style is registered, its id is stored through setIndent, and the merged
        // range gets the style before the cell state is cleared.
        int styleId = styleRegistry.addCellFormat( currentCellStyle );
        if( currentCellStyle != null )
        {
            currentCellStyle.setIndent( styleId );
        }
        writer.getCellTable().applyMergedCellStyle( currentTableCell );
        currentCellStyle = null;
        currentTableCell = null;
        pendingStyleApply = false;
    }


    @Override
    public void endRow() throws ReportException
    {
    }


    @Override
    public void endTable() throws ReportException
    {
        // Later drawing calls no longer add a table position.
        tableOffsetX = 0;
        tableOffsetY = 0;
        inTable = false;
    }


    @Override
    public void startMulticolumnRegion( int[] widths, boolean space )
    {
    }


    @Override
    public void endMulticolumnRegion()
    {
    }


    @Override
    public void repeatGroupHeaders()
    {
    }


    @Override
    public void startSignature( int x, int y, int w, int h, Adornment oldStyle, CertificateInfo info ) throws ReportException
    {
        // Signatures are not supported here; the start and end calls, and drawFormField, all
        // throw.
        throw new ReportException( "Feature not supported for this format", 0 );
    }


    @Override
    public void endSignature() throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }


    @Override
    public void drawFormField( int blockX, int blockY, int w, int h, Adornment fStyle, int line, String[] text, FontContext font, String name ) throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }


    @Override
    public void drawNumberValue( Number v, String text, NumberValueFormat formatter, FontContext font, int align ) throws ReportException
    {

        // The formatted text always goes into an open text box; 0 alignment defaults to 3. Inside
        // a table nothing more happens here.
        if( currentTextCell != null )
        {
            TextChunk chunk = new TextChunk( text, font );
            chunk.setFirst( true );
            chunk.setLast( true );
            currentTextCell.addEntry( chunk, 0, 0, align == 0 ? 3 : align );
            if( inTable )
            {
                return;
            }
        }

        // The style gets font, alignment, the number format found for the formatter, and value
        // type 6; it is then registered and its id is stored.
        if( currentCellStyle != null )
        {
            currentCellStyle.setFont( font );
            currentCellStyle.setAlignment( align == 0 ? 3 : align );
            int numFmtId = NumberFormatHelper.getNumberFormatId( formatter, styleRegistry, v );
            currentCellStyle.setNumFormat( numFmtId, 6 );
            int styleId = styleRegistry.addCellFormat( currentCellStyle );
            currentCellStyle.setIndent( styleId );
            if( currentTextCell != null )
            {
                // Outside a table, the grid cell under the text box is looked up now so that the
                // value can be written into it.
                if( !inTable )
                {
                    // not in a table: the cell must be written now
                    acquireCurrentCell();
                }
            }
            // A null value is stored as 0.0. The sign is reversed when the formatter asks for it,
            // so 12.5 is stored as -12.5.
            double d = 0.0;
            if( v != null )
            {
                d = v.doubleValue();
                if( formatter != null )
                {
                    d = formatter.isReverseSignForDisplay() ? -d : d;
                }
            }
            if( currentTableCell != null )
            {
                currentTableCell.setNumericValue( d, text );
            }
        }

        // Outside a table, the text box and its shape (the last ones added by startTextBox) are
        // removed, since the value goes into the grid cell.
        if( currentTextCell != null && !inTable )
        {
            // remove the currentShape from current page
            ArrayList<TextBoxWriter> textBoxes = writer.getTextBoxes( writer.getSheetIndex() );
            textBoxes.remove( textBoxes.size() - 1 );
            ArrayList<XlsxShape> shapes = writer.getShapes( writer.getSheetIndex() );
            shapes.remove( shapes.size() - 1 );
        }
    }


    @Override
    public void drawBooleanValue( Boolean v, String text, BooleanValueFormat booleanFormat, FontContext font, int align ) throws ReportException
    {
        // Inside a table the boolean becomes cell value 1 or 0 with value type 8; a null value
        // counts as 0, and 0 alignment defaults to 1.
        if( inTable )
        {
            if( currentCellStyle != null )
            {
                currentCellStyle.setFont( font );
                currentCellStyle.setAlignment( align == 0 ? 1 : align );
                currentCellStyle.setNumFormat( 0, 8 );
                int styleId = styleRegistry.addCellFormat( currentCellStyle );
                currentCellStyle.setIndent( styleId );
            }
            if( currentTableCell != null )
            {
                currentTableCell.setValue( Boolean.TRUE.equals( v ) ? 1 : 0, text );
            }
        }
        else
        {
            // Outside a table only the text is added to the text box; no cell value is written.
            if( currentTextCell != null )
            {
                TextChunk chunk = new TextChunk( text, font );
                chunk.setFirst( true );
                chunk.setLast( true );
                currentTextCell.addEntry( chunk, 0, 0, align == 0 ? 1 : align );
            }
        }
    }


    @Override
    public void drawDateValue( Date date, String text, DateValueFormat dateFormat, FontContext font, int align ) throws ReportException
    {
        // The formatted text always goes into an open text box; inside a table nothing more
        // happens.
        if( currentTextCell != null )
        {
            TextChunk chunk = new TextChunk( text, font );
            chunk.setFirst( true );
            chunk.setLast( true );
            currentTextCell.addEntry( chunk, 0, 0, align == 0 ? 1 : align );
        }
        if( inTable )
        {
            return;
        }
        // Outside a table the style gets the date format and value type 9, and the value is
        // written to the grid cell under the text box.
        if( currentTextCell != null && currentCellStyle != null )
        {
            currentCellStyle.setAlignment( align == 0 ? 1 : align );
            currentCellStyle.setFont( font );
            int numFmtId = DateFormatHelper.getDateFormatId( dateFormat, styleRegistry );
            currentCellStyle.setNumFormat( numFmtId, 9 );
            int styleId = styleRegistry.addCellFormat( currentCellStyle );
            currentCellStyle.setIndent( styleId );
            acquireCurrentCell();
            if( currentTableCell != null )
            {
                int d = 0;
                if( date != null )
                {
                    // The date value is cut to a whole number, so any fraction is dropped; a null
                    // date is stored as 0.
                    d = (int)DateFormatHelper.toExcelDateTime( date );
                }
                currentTableCell.setValue( d, text );
                // The text box and shape are removed only when a grid cell took the value.
                ArrayList<TextBoxWriter> textBoxes = writer.getTextBoxes( writer.getSheetIndex() );
                textBoxes.remove( textBoxes.size() - 1 );
                ArrayList<XlsxShape> shapes = writer.getShapes( writer.getSheetIndex() );
                shapes.remove( shapes.size() - 1 );
            }
        }
    }


    @Override
    public void drawTimeValue( Time time, String text, TimeValueFormat timeFormat, FontContext font, int align ) throws ReportException
    {
        if( currentTextCell != null )
        {
            TextChunk chunk = new TextChunk( text, font );
            chunk.setFirst( true );
            chunk.setLast( true );
            currentTextCell.addEntry( chunk, 0, 0, align == 0 ? 1 : align );
        }
        if( inTable )
        {
            return;
        }
        // Outside a table the style gets the time format and value type 10, and the value is
        // written to the grid cell under the text box.
        if( currentTextCell != null && currentCellStyle != null )
        {
            currentCellStyle.setAlignment( align == 0 ? 1 : align );
            currentCellStyle.setFont( font );
            int numFmtId = DateFormatHelper.getTimeFormatId( timeFormat, styleRegistry );
            currentCellStyle.setNumFormat( numFmtId, 10 );
            int styleId = styleRegistry.addCellFormat( currentCellStyle );
            currentCellStyle.setIndent( styleId );
            acquireCurrentCell();
            if( currentTableCell != null )
            {
                double d = 0;
                if( time != null )
                {
                    d = DateFormatHelper.toExcelTime( time );
                    // Only the fraction is kept; for example 45123.75 becomes 0.75. A null time is
                    // stored as 0.
                    d = d - (int)d;
                }
                currentTableCell.setNumericValue( d, text );
                ArrayList<TextBoxWriter> textBoxes = writer.getTextBoxes( writer.getSheetIndex() );
                textBoxes.remove( textBoxes.size() - 1 );
                ArrayList<XlsxShape> shapes = writer.getShapes( writer.getSheetIndex() );
                shapes.remove( shapes.size() - 1 );
            }
        }
    }


    @Override
    public void drawDateTimeValue( java.util.Date dateTime, String text, DateTimeValueFormat dateTimeFormat, DateValueFormat dateFormat, TimeValueFormat timeFormat, FontContext font, int align ) throws ReportException
    {
        if( currentTextCell != null )
        {
            TextChunk chunk = new TextChunk( text, font );
            chunk.setFirst( true );
            chunk.setLast( true );
            currentTextCell.addEntry( chunk, 0, 0, align == 0 ? 1 : align );
        }
        if( inTable )
        {
            return;
        }
        // Outside a table the style gets the combined date-time format and value type 15; the full
        // value, fraction included, is stored.
        if( currentTextCell != null && currentCellStyle != null )
        {
            currentCellStyle.setAlignment( align == 0 ? 1 : align );
            currentCellStyle.setFont( font );
            int numFmtId = DateFormatHelper.getDateTimeFormatId( dateTimeFormat, dateFormat, timeFormat, styleRegistry );
            currentCellStyle.setNumFormat( numFmtId, 15 );
            int styleId = styleRegistry.addCellFormat( currentCellStyle );
            currentCellStyle.setIndent( styleId );
            acquireCurrentCell();
            if( currentTableCell != null )
            {
                double d = 0;
                if( dateTime != null )
                {
                    d = DateFormatHelper.toExcelDateTime( dateTime );
                }
                // A null date-time is stored as 0.
                currentTableCell.setNumericValue( d, text );
                ArrayList<TextBoxWriter> textBoxes = writer.getTextBoxes( writer.getSheetIndex() );
                textBoxes.remove( textBoxes.size() - 1 );
                ArrayList<XlsxShape> shapes = writer.getShapes( writer.getSheetIndex() );
                shapes.remove( shapes.size() - 1 );
            }
        }
    }


    @Override
    public void drawSorting( int x, int y, int w, int h, Adornment style, String text, String name, boolean rightToLeft, boolean isLink ) throws ReportException
    {
    }


    /*
     * Auxiliary methods.
     */

    /**
     * Returns a new shape index unique for the current sheet.
     * 
     * @return the new shape index
     */
    public int nextShapeIndex()
    {
        // Shares the counter with the shapes made here, so ids from both sources never repeat
        // within this instance.
        return ++shapeCounter;
    }


    /**
     * Determines whether the first sheet contains any rows. Always true if groups are not written to separate sheets.
     * 
     * @return true if the first sheet contains elements.
     */
    boolean hasGroupContent()
    {
        // Without one sheet per group there is no group sheet to check, so content is assumed.
        if( !writer.isSheetPerGroup() )
        {
            return true;
        }
        SheetGrid sheet0 = writer.getSheetGrid( 0 );
        if( sheet0 != null )
        {
            return !sheet0.getRows().isEmpty();
        }

        return false;
    }


    /**
     * Acquires the table cell covered by the current cell bounds.
     * 
     * @return the cell or null if the bounds are empty or no cell was found
     */
    Cell acquireCurrentCell()
    {

        // cellBounds are zeroed after each element, so a zero width or height means no element is
        // current and no cell is taken.
        if( cellBounds != null && cellBounds[2] != 0 && cellBounds[3] != 0 )
        {
            return acquireCellRange( cellBounds[0], cellBounds[1], cellBounds[0] + cellBounds[2], cellBounds[1] + cellBounds[3] );
        }

        // The current cell is cleared as well, so value methods that follow write nothing.
        currentTableCell = null;

        return currentTableCell;
    }


    private Cell acquireCellRange( int x1, int y1, int x2, int y2 )
    {

        // Maps pixel bounds to grid indexes; as in startCell, the end edges give the first row and
        // column after the range.
        int row1 = writer.getCellTable().getRowIndex( y1 );
        int column1 = writer.getCellTable().getColumnIndex( x1 );

        int row2 = writer.getCellTable().getRowIndex( y2 ) - 1;
        int column2 = writer.getCellTable().getColumnIndex( x2 ) - 1;

        // A range shorter than one grid row still covers its start row.
        if( row2 < row1 )
        {
            row2 = row1;
        }

        currentTableCell = writer.getCellTable().getCell( row1, column1 );

        if( currentTableCell == null )
        {

            // Example: y1 maps to row 10 with no cell there, so row 9 is tried; if row2 is 10, the
            // height becomes 2.
            row1 -= 1; // go back to the last row
            currentTableCell = writer.getCellTable().getCell( row1, column1 );
            if( currentTableCell == null )
            {
                return null;
            }
        }

        // The found cell takes the range size and the current style, and receives the merged
        // style.
        currentTableCell.setWidth( column2 - column1 + 1 );
        currentTableCell.setHeight( row2 - row1 + 1 );
        currentTableCell.setCellFormat( currentCellStyle );
        writer.getCellTable().applyMergedCellStyle( currentTableCell );
        // Merge ranges are recorded only when the cell layout is not single-cell.
        if( writer.getCellLayout() != CellDistribution.singlecell )
        {
            writer.getCellTable().addMergeCell( currentTableCell );
        }

        return currentTableCell;
    }


    /**
     * Sets the x offset
     * 
     * @param x int
     */
    private void setOffsetX( int x )
    {
        this.offsetX = x;
    }


    /**
     * Returns the x offset
     * 
     * @return x offset
     */
    private int getOffsetX()
    {
        return offsetX;
    }


    /**
     * Sets the y offset
     * 
     * @param y int
     */
    private void setOffsetY( int y )
    {
        this.offsetY = y;
    }


    /**
     * Returns the y offset
     * 
     * @return y offset
     */
    private int getOffsetY()
    {
        return offsetY;
    }


    private void setBorderLeft( int left )
    {
        this.borderLeft = left;
    }


    private int getBorderLeft()
    {
        return borderLeft;
    }


    private void setBorderTop( int top )
    {
        this.borderTop = top;
    }


    private int getBorderTop()
    {
        return borderTop;
    }


    private void setPaddingLeft( int left )
    {
        this.paddingLeft = left;
    }


    private int getPaddingLeft()
    {
        return paddingLeft;
    }


    private void setPaddingTop( int top )
    {
        this.paddingTop = top;
    }


    private int getPaddingTop()
    {
        return paddingTop;
    }


    private void setPrimaryMode( boolean primary )
    {
        this.primaryMode = primary;
    }


    private boolean isPrimaryMode()
    {
        return primaryMode;
    }

}
