/*
 * Renders report elements into RTF byte streams that it registers with an RtfDocument, either
 * under an integer index through addObject or by appending to the shared outputStreams list.
 * Absolute positions are the document margins plus base, extra and shift offsets: drawRectangle
 * sets base or extra, drawText sets shift and leaves top level, and endClip clears shift and extra
 * again. drawTextField opens an RTF group and a paragraph, drawLayout writes the layout chunks of
 * that field into it, and startHyperlink closes it. A crosstab runs as drawTableCells, then
 * drawTableCell and beginRow for each cell, then endTable. While a crosstab is open, cells, shapes
 * and images go to the crosstab's single stream or to the RtfTableWriter row buffer. drawLayout
 * also tracks paragraph and list state across calls, using RtfListTable and RtfBulletWriter for
 * bullets and nested lists.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.encode.PathEncoder;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ExpandableRow;
import com.inet.report.layout.ImageElement;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutGraphic;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.renderer.doc.TableRenderer;
import com.inet.report.renderer.rtf.crosstab.RowSpanCell;
import com.inet.report.util.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * RTF Renderer class implements Reporting RTFRenderer object.
 */
public class RtfRenderer implements TableRenderer
{

    /**
     * Background color passed to the last top-level drawRectangle; stays -1 until such a call.
     */
    private int backColor = -1;

    /**
     * Background color from the last nested drawRectangle or drawText; endClip resets it to -1.
     */
    private int lastBackColor = -1;

    /**
     * Absolute x, y, width and height of the current text field or image clip. drawTextField fills
     * it, while startHyperlink and drawImage zero it. drawLayout reads it to repeat borders and to
     * work out a list's indent.
     */
    private int[] cellBounds = new int[4];

    /**
     * x, y, width and height handed to the picture writer. drawImage leaves out the margins here,
     * while drawLayout image chunks include them.
     */
    private int[] imageBounds = new int[4];

    /**
     * Holds the alignment argument of the current drawTextField call; it is passed on to the
     * border and text writers.
     */
    private int cellBorder;

    /**
     * Holds the paragraph argument of the current drawTextField call, for the text writers.
     */
    private int cellIndex;

    private BorderStyle currentStyle;

    /**
     * True until drawText runs, and true again after endClip. It decides whether drawRectangle
     * records a base offset or an extra offset.
     */
    private boolean topLevel = true;

    /**
     * When set, cells, shapes, images and text go to the RtfTableWriter row buffer and its own
     * cell layout instead of into bodyStream at absolute positions.
     */
    private boolean nestedCrosstab = false;

    /**
     * True from drawTableCells until endTable. While it is set, drawTextField and drawImage keep
     * writing to the crosstab's bodyStream instead of opening new streams.
     */
    private boolean inCrosstab = false;

    /**
     * True only while the current table cell starts at column 0 and row 0; createGraphics draws a
     * frame only for that cell.
     */
    private boolean cellAtOrigin = false;

    /**
     * Absolute left edge of the crosstab, including the left margin and all offsets, so code that
     * needs offsets without margins subtracts the margin again.
     */
    private int crosstabX;

    private int crosstabY;

    /**
     * Absolute top-left corner of the current cell after its insets; beginRow resets it to 0.
     */
    private int cellX;

    private int cellY;

    /**
     * Background color of the whole crosstab. A cell with the same color skips its own fill so
     * that it isn't painted twice.
     */
    private int crosstabBackColor = -1;

    /**
     * Column widths and row heights from drawTableCells; drawTableCell sums them to find a cell's
     * position and size.
     */
    private int[] columnWidths;

    private int[] rowHeights;

    /**
     * Grid of [row][column] that records which table slot belongs to which cell, including its
     * spans; endTable writes the borders from it.
     */
    private RowSpanCell[][] crosstabCells;

    private RtfTableWriter crosstabWriter;

    /**
     * Set when a table cell has a non-empty s1 value, which is stored in bookmark. drawLayout
     * writes it as a hyperlink, and beginRow closes the block and clears both fields.
     */
    private boolean hasCaption = false;

    private String bookmark;

    /**
     * During a layout pass createGraphics writes its frame but returns no Graphics2D.
     */
    private boolean layoutPass = false;

    /**
     * Current list depth: 0 outside a list and at most 9. drawTableCells and resetListLevel set it
     * to -1, so list starts are skipped until drawTextField sets it back to 0.
     */
    private int listLevel;

    /**
     * Set when a list start is skipped because of the depth limit or a -1 level; the next list end
     * clears it instead of lowering the depth.
     */
    private boolean listSkip = false;

    /**
     * Most recent paragraph chunk; startParagraph reads its indent and spacing.
     */
    private ExpandableRow paragraph = null;

    private boolean paraBreakBefore = false;

    private boolean paraEmpty = false;

    private boolean paraKeepTogether = false;

    private String paraStyle = "";

    private boolean inListItem = false;

    /**
     * Value of the last bullet written; -1 when no bullet has been written in the current list
     * item. A value above 0 marks a numbered item that later chunks continue.
     */
    private int listValue = -1;

    /**
     * Relative line spacing of the current paragraph, or 1 when spacing is absolute or the
     * paragraph is empty.
     */
    private double lineSpacing = 0;

    private int lineSpacingAbsolute = 0;

    /**
     * Counts the top-level lists; each new list gets the next number from addList.
     */
    private int listIndex;

    private RtfBulletWriter bulletWriter;

    /**
     * Set after a bullet is written, so that the next text chunk writes the list text first;
     * paragraph, list and image chunks clear it.
     */
    private boolean bulletPending = false;

    /**
     * Set when the outermost list closes. The next non-empty paragraph then reopens a paragraph
     * and asks for its borders again.
     */
    private boolean listJustEnded = false;

    /**
     * True until the first paragraph chunk of a text field or list item is handled; the first
     * paragraph does not close an earlier one.
     */
    private boolean firstInPara = false;

    /**
     * Asks the next text chunk to write the cell borders again, for example after a list began or
     * ended.
     */
    private boolean pendingFlush = false;

    /**
     * Created lazily by getEncoder and dropped by clearEncoder or flushEncoder.
     */
    private PathEncoder encoder;

    private int encoderWidth;

    private int encoderHeight;

    /**
     * Offsets from the top-level drawRectangle; nested draws add them to their own coordinates.
     */
    private transient int baseY;

    private transient int baseX;

    /**
     * Offsets from a nested drawRectangle; endClip sets them back to 0.
     */
    private transient int extraY;

    private transient int extraX;

    /**
     * Origin of the current drawText frame; endClip sets it back to 0.
     */
    private int shiftX;

    private int shiftY;

    /**
     * Width of the current drawText frame; drawTextField clamps nested fields against it.
     */
    private int pageWidth;

    private int pageHeight;

    private RtfDocument context;

    private RtfBorderWriter borderWriter;

    private RtfPictureWriter imageWriter;

    private RtfTextWriter elementWriter;

    private RtfListTable listManager;

    private RtfFrameWriter sectionWriter;

    /**
     * Stream of the last rectangle shape. It is appended to outputStreams, so dropping this
     * reference in startGroup does not remove the shape.
     */
    private MemoryStream pageStream;

    /**
     * Stream of the current drawText frame, or null when that frame draws nothing.
     */
    private MemoryStream cellStream;

    /**
     * Current target for text, borders and shapes. Outside a crosstab most draw calls replace it
     * with a new stream; inside one it stays the crosstab stream.
     */
    private MemoryStream bodyStream;

    /**
     * List table stream from RtfListTable, fetched when an outermost list starts.
     */
    private MemoryStream listStream;

    /**
     * Shared output lists; drawRectangle appends its shape streams to the list at index 2.
     */
    private ArrayList<ArrayList<Object>> outputStreams;

    RtfRenderer( RtfDocument document, ArrayList<ArrayList<Object>> outputStreams )
    {
        context = document;
        // The border writer is the document's shared helper, not an object owned by this renderer.
        borderWriter = document.getHelper();
        elementWriter = new RtfTextWriter( document );
        imageWriter = new RtfPictureWriter( document );
        listManager = new RtfListTable();
        sectionWriter = new RtfFrameWriter( document );
        // The list is kept by reference, so streams added here are visible to whoever passed it
        // in.
        this.outputStreams = outputStreams;
        listIndex = 0;
        inListItem = false;
        listValue = -1;
        inCrosstab = false;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.TableRenderer#drawRectangle(int, int, int, int, int, boolean)
     */
    @Override
    public void drawRectangle( int xpos, int ypos, int width, int height, int backColor, boolean section )
        throws ReportException
    {

        // A rectangle at top level becomes the base for later nested draws; inside a drawText
        // frame it becomes the extra offset.
        if( isTopLevel() )
        {
            setBaseX( xpos );
            setBaseY( ypos );
            this.backColor = backColor;
        }
        else
        {
            setExtraX( xpos );
            setExtraY( ypos );
            lastBackColor = backColor;
        }
        // A color whose top byte has all bits set draws nothing. -1 passes this test, since -1 &
        // 0xff000000 equals 0xff000000, so the offsets above are still recorded but no shape is
        // written.
        if( (backColor & 0xff000000) == 0xff000000 )
        {
            return;
        }
        // Example: with shift 200 and xpos 50 at top level, x is 250. A nested rectangle with base
        // 1000 gets 1250, and the shape then adds the left margin.
        int x = xpos + getShiftX();
        int y = ypos + getShiftY();
        if( !isTopLevel() )
        {
            x += getBaseX();
            y += getBaseY();
        }
        // Each rectangle gets its own stream, appended to the list at index 2 of outputStreams
        // rather than registered through addObject.
        pageStream = new MemoryStream();
        outputStreams.get( 2 ).add( pageStream );
        BorderStyle bs = new BorderStyle( backColor );
        // The shape is 20 larger than the requested size in each dimension.
        RtfShapeWriter rs = new RtfShapeWriter( x + context.getLeftMargin(), y + context.getTopMargin(), width
            + 20, height + 20, bs, context, pageStream );
        rs.writeShape( 1 );
        rs.writeBehindDocument( true );
        rs.endShape();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startGroup() throws ReportException
    {
        // Drops the reference to the last rectangle stream; the stream stays in outputStreams.
        pageStream = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawText( int xpos, int ypos, int width, int height, BorderStyle style, String text )
        throws ReportException
    {
        // The frame origin becomes the shift, and leaving top level makes later rectangles set the
        // extra offset and later text fields clamp to pageWidth.
        setShiftX( xpos );
        setShiftY( ypos );
        pageWidth = width;
        pageHeight = height;
        setTopLevel( false );
        int backColor = style.getBackColor();
        lastBackColor = backColor;
        int loc = style.getBorderColor();
        style.hasShadow();
        int lineType = style.getLineStyle( true );
        style.getLineWidth();
        // A frame with no fill and no visible border (border color -1 or line style 0) writes no
        // shape and leaves cellStream null.
        if( (backColor == -1) && ((loc == -1) || (lineType == 0)) )
        {
            cellStream = null;
            return;
        }
        cellStream = new MemoryStream();
        context.addObject( 2, cellStream );
        // A bordered frame grows 30 on each side: width 100 becomes 160 and x 500 becomes 470.
        if( (style.getLineStyle( true ) > 0) && (style.getBorderColor() != -1) )
        {
            xpos -= 30;
            ypos -= 30;
            width += 60;
            height += 60;
        }
        // The base offset is added but the shift is not, because xpos already is the shift.
        RtfShapeWriter rs = new RtfShapeWriter( xpos + context.getLeftMargin() + getBaseX(), ypos
            + context.getTopMargin() + getBaseY(), width, height, style, context, cellStream );
        rs.setShadow( false );
        rs.writeShape( 1 );
        rs.writeBehindDocument( true );
        rs.endShape();
        rs.writeDoubleFill();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addBookmark( int page, String name, String id ) throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawTextField( int xpos, int ypos, int width, int height, boolean barcode, BorderStyle style,
        int alignment, int paragraph, String text, String info, boolean canShrink ) throws ReportException
    {
        // Per-field state that drawLayout reads while it writes this field's chunks.
        cellBorder = alignment;
        cellIndex = paragraph;
        currentStyle = style;
        paraBreakBefore = false;
        paraEmpty = false;
        paraStyle = "";
        bulletWriter = null;
        listLevel = 0;
        firstInPara = true;
        // Example: pageWidth 2000, xpos 1500, width 800 gives width 500; line style 2 makes it
        // 440, and a shadow then 360.
        if( !isTopLevel() && ((width + xpos) > pageWidth) )
        { // clamp the width to the parent frame
            width = pageWidth - xpos;
            int lt = style.getLineStyle( true );
            if( lt == 2 )
            {
                width -= 60;
            }
            if( style.hasShadow() )
            {
                width -= 80;
            }
        }
        // Absolute position: margin plus every active offset.
        int x = xpos + context.getLeftMargin() + getBaseX() + getShiftX() + getExtraX();
        int y = ypos + context.getTopMargin() + getBaseY() + getShiftY() + getExtraY();
        cellBounds[0] = x;
        cellBounds[1] = y;
        cellBounds[2] = width;
        cellBounds[3] = height;
        // Outside a crosstab each text field gets a new stream under index 0; inside one it
        // continues the stream opened by drawTableCells.
        if( !inCrosstab )
        {
            bodyStream = new MemoryStream();
            context.addObject( 0, bodyStream );
        }
        // This group and paragraph stay open until startHyperlink writes the closing codes.
        bodyStream.write( '{' ); // start of group
        bodyStream.write( RtfTextWriter.paragraphStartCode );
        // Inside a non-nested crosstab, borders are placed relative to the crosstab origin; a
        // nested crosstab writes no border here. Without a table writer the absolute position is
        // used.
        if( inCrosstab && (crosstabWriter != null) )
        {
            if( !nestedCrosstab )
            {
                borderWriter.writeBorders( xpos + crosstabX, ypos + crosstabY, width, height, style, alignment, bodyStream );
            }
        }
        else
        {
            borderWriter.writeBorders( x, y, width, height, style, alignment, bodyStream );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startHyperlink() throws ReportException
    {
        // Clears the cell state that drawTextField set, so drawLayout sees no current field.
        cellBounds[0] = 0;
        cellBounds[1] = 0;
        cellBounds[2] = 0;
        cellBounds[3] = 0;
        cellBorder = 0;
        cellIndex = 0;
        currentStyle = null;
        firstInPara = false;
        // end the paragraph and close the group
        bodyStream.write( RtfTextWriter.paragraphCode );
        bodyStream.write( '}' ); //end of group
        bodyStream.write( 0x0a ); // a EOL-character is needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawCellText( int xpos, int ypos, int width, int height, BorderStyle bs, String s1, String toolTip,
        boolean isNewCell ) throws ReportException
    {
        // isNewCell chooses index 1 instead of 0 when a new shape stream is registered with the
        // document.
        int cellWidth = isNewCell ? 1 : 0;
        int shapeMode = 1;
        int hiac = bs.getCornerWidth();
        int havc = bs.getCornerHeight();
        int backColor = bs.getBackColor();
        int x = xpos + context.getLeftMargin() + getBaseX() + getShiftX() + getExtraX();
        int y = ypos + context.getTopMargin() + getBaseY() + getShiftY() + getExtraY();
        RtfShapeWriter rs = null;
        // The shape goes to the row buffer in a nested crosstab, to the crosstab stream at
        // crosstab-relative coordinates otherwise, or to a new stream outside a crosstab.
        if( inCrosstab && (crosstabWriter != null) )
        {
            if( nestedCrosstab )
            {
                rs = new RtfShapeWriter( xpos, ypos, width, height, bs, context, crosstabWriter.getRowBuffer() );
                rs.setLayoutInCell( true );

            }
            else
            {
                rs = new RtfShapeWriter( xpos + crosstabX, ypos + crosstabY, width, height, bs, context, bodyStream );
            }
        }
        else
        {
            MemoryStream shapeStream = new MemoryStream();
            context.addObject( cellWidth, shapeStream );
            shapeStream.write( RtfTextWriter.paragraphStartCode );
            rs = new RtfShapeWriter( x, y, width, height, bs, context, shapeStream );
        }
        // Square corners use shape mode 1 with the shadow turned off when there is no fill.
        if( (hiac == 0) && (havc == 0) )
        {
            if( backColor == -1 )
            {
                rs.setShadow( false );
            }
            rs.writeShape( 1 );
        }
        else
        {
            // Rounded corners use mode 2, or mode 3 when both corner sizes reach the box size.
            // Example: width 100 with corner width 100 gives 1, height 50 with corner height 60
            // gives 0, so mode 3.
            shapeMode = 2;
            if( (height / havc <= 1) && (width / hiac <= 1) )
            { // do not draw nested
                shapeMode = 3;
            }
            rs.writeShape( shapeMode );
        }
        rs.writeButtonLink( s1 );
        // Outside a crosstab the shape always goes behind the text; inside one, only the shape of
        // a new cell does.
        if( isNewCell )
        { // move fill to back when done with a new cell
            rs.writeBehindDocument( true );
        }
        else if( !inCrosstab )
        { // outside a crosstab, move fill to back even though in same cell
            rs.writeBehindDocument( true );
        }
        rs.endShape();
        // The extra fill is written only for transparent shapes in mode 1.
        if( (backColor == -1) && (shapeMode == 1) )
        { // fill directly except when nested
            rs.writeDoubleFill();
        }
        if( inCrosstab && (crosstabWriter != null) )
        {
            // Turns cell layout off again on the writer, for the crosstab path only.
            rs.setLayoutInCell( false );
        }

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBackground( int xpos, int ypos, int width, int height, BorderStyle bs ) throws ReportException
    {
        // Zero width marks a vertical line and zero height a horizontal line; when both are zero
        // nothing is drawn.
        int cellWidth = 0;
        boolean onBorder = false;
        int offsetx = 0;
        int offsety = 0;
        if( width == 0 )
        {
            cellWidth = 1;
        }
        if( height == 0 )
        {
            onBorder = true;
        }
        if( (cellWidth != 0) && onBorder )
        {
            return;
        }
        int lineWidth = bs.getLineWidth();
        int loc = bs.getBorderColor();
        // The line style is fetched for the horizontal or the vertical border, as onBorder
        // selects; a missing style or color draws nothing.
        int lineType = bs.getLineStyle( onBorder );
        if( (lineType == 0) || (loc == -1) )
        {
            return;
        }
        // Lines at least 20 wide are moved by half their width across their direction. Example:
        // width 40 moves a horizontal line down by 20.
        if( lineWidth >= 20 )
        {
            if( onBorder )
            {
                offsety = lineWidth / 2;
            }
            if( cellWidth == 1 )
            {
                offsetx = lineWidth / 2;
            }
        }
        int x = xpos + offsetx + context.getLeftMargin() + getBaseX() + getShiftX() + getExtraX();
        int y = ypos + offsety + context.getTopMargin() + getBaseY() + getShiftY() + getExtraY();
        int w = xpos + width - 1 + offsetx + context.getLeftMargin() + getBaseX() + getShiftX() + getExtraX();
        int h = ypos + height - 1 + offsety + context.getTopMargin() + getBaseY() + getShiftY() + getExtraY();

        // The same three targets as drawCellText; outside a crosstab the line gets a new stream
        // under index 0 that starts with a paragraph.
        RtfShapeWriter rs = null;
        if( inCrosstab && (crosstabWriter != null) )
        {
            if( nestedCrosstab )
            {
                rs = new RtfShapeWriter( xpos, ypos, width, height, bs, context, crosstabWriter.getRowBuffer() );
            }
            else
            {
                rs = new RtfShapeWriter( xpos + crosstabX, ypos + crosstabY, width, height, bs, context, bodyStream );
            }
        }
        else
        {
            bodyStream = new MemoryStream();
            context.addObject( 0, bodyStream );
            bodyStream.write( RtfTextWriter.paragraphStartCode );
            rs = new RtfShapeWriter( x, y, width, height, bs, context, bodyStream );
        }
        // Written with mode 20 and kept in front of the text, unlike the fills.
        rs.writeShape( 20 );
        rs.writeBehindDocument( false );
        rs.endShape();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D createGraphics( int xpos, int ypos, int width, int height, BorderStyle style,
        String hyperlink, String textFieldInformation ) throws ReportException
    {

        int x = xpos + context.getLeftMargin() + getBaseX() + getShiftX() + getExtraX();
        int y = ypos + context.getTopMargin() + getBaseY() + getShiftY() + getExtraY();

        // A visible border enlarges the frame by 30 on each side, as drawText does.
        if( style.getLineStyle( true ) > 0 )
        {
            if( style.getBorderColor() != -1 )
            {
                width += 60;
                height += 60;
                x -= 30;
                y -= 30;
            }
        }

        RtfShapeWriter rs = null;
        // Inside a crosstab only the cell at column 0, row 0 gets a frame, placed at cellX and
        // cellY; other cells get none.
        if( inCrosstab )
        {
            if( cellAtOrigin )
            {
                rs = new RtfShapeWriter( cellX, cellY, width, height, style, context, bodyStream );
            }
        }
        else
        {
            bodyStream = new MemoryStream();
            context.addObject( 0, bodyStream );
            rs = new RtfShapeWriter( x, y, width, height, style, context, bodyStream );
        }

        if( rs != null )
        {
            rs.writeShape( 1 );
            rs.writeBehindDocument( true );
            rs.writeButtonLink( hyperlink );
            rs.endShape();
        }

        Graphics2D graphics = null;
        // During a layout pass no graphics are created. Otherwise the size is stored so that
        // getEncoder, if it still has to build the encoder, uses this size.
        if( !isLayoutPass() )
        {
            setEncoderSize( width, height );
            if( inCrosstab )
            {
                if( cellAtOrigin )
                {
                    // Graphics positions leave out the margins, so the margin contained in
                    // crosstabX or cellX is subtracted again.
                    graphics = new RtfGraphics( xpos + crosstabX - context.getLeftMargin(), ypos + crosstabY
                        - context.getTopMargin(), width, height, context );
                }
                else
                {
                    graphics = new RtfGraphics( cellX - context.getLeftMargin(), cellY - context.getTopMargin(), width,
                        height, context );
                }
            }
            else
            {
                // Outside a crosstab the position is xpos plus all offsets, with no margin.
                graphics = new RtfGraphics( xpos + getBaseX() + getShiftX() + getExtraX(), ypos + getBaseY()
                    + getShiftY() + getExtraY(), width, height, context );
            }
        }

        return graphics;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawError( Graphics2D graphics2D, Exception e )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawSignature( int xpos, int ypos, int width, int height, BorderStyle bs, CertificateInfo certificate2 )
        throws ReportException
    {
        // Signatures are rejected with a ReportException on every call.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endHyperlink() throws ReportException
    {
        // Throws on every call, so callers of this renderer cannot end a hyperlink this way.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawChart( int s1, int s2, int s3, int s4, BorderStyle bs, int s5, String[] s6, TextAttributes ta,
        String s7 ) throws ReportException
    {
        // Charts are rejected with a ReportException on every call.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPoints( int s1, int[] in1 ) throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawCellBorder( int x1, int x2, int in1, int in2, BorderStyle st1, String st2, String st3, boolean b1 )
        throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startClip() throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endClip() throws ReportException
    {
        // Undoes drawText: shift, extra offset and frame size return to 0 and the renderer is top
        // level again. The base offset from drawRectangle is kept.
        setShiftX( 0 );
        setShiftY( 0 );
        setExtraX( 0 );
        setExtraY( 0 );
        pageWidth = 0;
        pageHeight = 0;
        lastBackColor = -1;
        setTopLevel( true );
        cellStream = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endGroup()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawTableCells( int s1, int s2, int[] x1, int[] x2, BorderStyle st1, String st2, String st3 )
        throws ReportException
    {
        // Opens the crosstab. A list level of -1 makes drawLayout skip list starts inside it, and
        // x1 and x2 serve as column widths and row heights.
        inCrosstab = true;
        pendingFlush = false;
        listLevel = -1;
        columnWidths = x1;
        rowHeights = x2;
        // The crosstab origin is absolute; cell positions are added to it.
        crosstabX = s1 + context.getLeftMargin() + getBaseX() + getShiftX() + getExtraX();
        crosstabY = s2 + context.getTopMargin() + getBaseY() + getShiftY() + getExtraY();
        // One stream holds the whole crosstab; cells, text fields and images keep writing to it
        // until endTable.
        bodyStream = new MemoryStream();
        context.addObject( 0, bodyStream );

        // crosstab background
        if( st1 != null )
        {
            // The total size is the sum of the widths and heights, or 0 for a null array. The
            // shape starts 20 smaller and expandBounds adjusts it before it is written.
            int crosstabWidth = 0;
            if( x1 != null )
            {
                for( int i = 0; i < x1.length; i++ )
                {
                    crosstabWidth += x1[i];
                }
            }
            int crosstabHeight = 0;
            if( x2 != null )
            {
                for( int i = 0; i < x2.length; i++ )
                {
                    crosstabHeight += x2[i];
                }
            }
            RtfShapeWriter rs = new RtfShapeWriter( crosstabX, crosstabY, crosstabWidth - 20, crosstabHeight - 20, st1,
                context, bodyStream );
            if( !rs.isInvisible() )
            {
                rs.expandBounds();
                rs.setShadow( false );
                rs.writeShape( 1 );
                rs.writeButtonLink( st2 );
                rs.writeBehindDocument( true );
                rs.endShape();
                rs.writeDoubleFill();
            }
            // Remembered so that drawTableCell skips cell fills of the same color.
            crosstabBackColor = st1.getBackColor();
        }

        // The grid has one slot per row and column, so both arrays must be non-null at this point.
        crosstabCells = new RowSpanCell[rowHeights.length][columnWidths.length];
        crosstabWriter = new RtfTableWriter( crosstabX, crosstabY, columnWidths, rowHeights, context, nestedCrosstab );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTableBody()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTable() throws ReportException
    {
        // A nested table is closed by its writer; otherwise the borders are written from the slot
        // grid into the crosstab stream. listLevel stays -1 until the next drawTextField.
        if( nestedCrosstab )
        {
            crosstabWriter.endTable();
        }
        else
        {
            crosstabWriter.writeBorders( crosstabCells, bodyStream );
            crosstabCells = null;
        }
        crosstabBackColor = -1;
        crosstabWriter = null;
        inCrosstab = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginTable() throws ReportException
    {

        // Only a nested crosstab writes rows itself; the plain path places each cell absolutely.
        if( nestedCrosstab )
        {
            crosstabWriter.beginRow();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endRow() throws ReportException
    {
        if( nestedCrosstab )
        {
            crosstabWriter.endRow();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColumnWidths( int[] s1, boolean isLane ) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawTableCell( int x1, int x2, int x3, int x4, RenderTarget rt1, BorderStyle bs1, Insets in1,
                               int x6, int x7, String s1, String s2 ) throws ReportException
    {
        // Only the cell at column 0, row 0 counts as at the origin.
        if( (x2 == 0) && (x1 == 0) )
        {
            cellAtOrigin = true;
        }
        else
        {
            cellAtOrigin = false;
        }
        // x1 is used as the column index and x2 as the row index. Example: widths {1000, 1500,
        // 800} with x1 = 2 give x = crosstabX + 2500.
        int x = crosstabX;
        for( int i = 0; i < x1; i++ )
        {
            x += columnWidths[i];
        }
        int y = crosstabY;
        for( int i = 0; i < x2; i++ )
        {
            y += rowHeights[i];
        }
        // Insets move the content corner; a null Insets means none.
        cellX = x + (in1 == null ? 0 : in1.left);
        cellY = y + (in1 == null ? 0 : in1.top);
        // A non-empty s1 becomes the bookmark that drawLayout links to and beginRow closes.
        if( (s1 != null) && (s1.length() != 0) )
        {
            hasCaption = true;
            bookmark = s1;
        }

        if( nestedCrosstab )
        {
            crosstabWriter.writeCell( x1, x2, x3, x4, rt1, in1, x6, x7 );
            borderWriter.writeCellStyle( bs1, x6, crosstabWriter.getRowBuffer(), false );
        }
        else
        {
            // Right edge of the last column the cell spans. Example: x1 = 1 and x3 = 2 read
            // getColumnEdges()[2].
            int colBoundary = crosstabWriter.getColumnEdges()[x1 + x3 - 1];
            // Every slot the cell covers gets a span marker; the slot at its own row and column is
            // then replaced by an entry flagged false. Example: x2 = 0, x1 = 1, x3 = 2, x4 = 2
            // fills [0][1], [0][2], [1][1] and [1][2], then replaces [0][1].
            for( int r = 0; r < x4; r++ )
            {
                for( int c = 0; c < x3; c++ )
                {
                    crosstabCells[x2 + r][x1 + c] = new RowSpanCell( x2, x1, x3, x4, colBoundary, rt1, true );
                }
            }
            crosstabCells[x2][x1] = new RowSpanCell( x2, x1, x3, x4, colBoundary, rt1, false );


            // The size sums the spanned widths and heights. Cells on the right or bottom edge lose
            // the border width read from the grid, which is why the grid must be filled first.
            int cellWidth = 0;
            int cellHeight = 0;
            for( int i = 0; i < x3; i++ )
            {
                cellWidth += columnWidths[x1 + i];
            }
            if( x1 + x3 == columnWidths.length )
            { // right-most cell
                cellWidth -= RtfTableWriter.getBorderWidth( "Right", x2, x1, crosstabCells );
            }
            for( int i = 0; i < x4; i++ )
            {
                cellHeight += rowHeights[x2 + i];
            }
            if( x2 + x4 == rowHeights.length )
            { // bottom-most cell
                cellHeight -= RtfTableWriter.getBorderWidth( "Bottom", x2, x1, crosstabCells );
            }
            // draw background if opaque color
            int backColor = rt1.getBackColor();
            // A fill is drawn only for an opaque color that differs from the crosstab background.
            if( (backColor != -1) && (backColor != crosstabBackColor) )
            {
                BorderStyle bs = new BorderStyle( backColor );
                RtfShapeWriter rs = new RtfShapeWriter( x, y, cellWidth + 20,
                    cellHeight + 20, bs, context, bodyStream );
                rs.writeShape( 1 );
                rs.writeBehindDocument( true );
                rs.endShape();
            }
            // This group is closed by beginRow.
            bodyStream.write( '{' ); // start of cell group
            bodyStream.write( RtfTextWriter.paragraphStartCode );
            currentStyle = bs1;
            if( bs1 != null )
            {
                // Insets are subtracted from the size, so in1 must be non-null whenever bs1 is.
                // Bottom style 2 adds 40 to the height and moves it up 20; a shadow adds 60.
                cellWidth -= in1.right + in1.left;
                cellHeight -= in1.bottom + in1.top;
                if( bs1.getBottomStyle() == 2 )
                {
                    cellHeight += 40;
                    y -= 20;
                }
                if( bs1.hasShadow() )
                {
                    cellHeight += 60;
                }
                borderWriter.writeBorders( x + in1.left, y + in1.top, cellWidth, cellHeight, bs1, x6, bodyStream );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginRow() throws ReportException
    {

        // Closes the cell opened by drawTableCell, then clears the cell position and the caption.
        if( nestedCrosstab )
        {
            if( hasCaption )
            {
                // A nested cell ends its caption block if it has one, then writes the cell tag and
                // a line end into the row buffer.
                crosstabWriter.getRowBuffer().write( RtfTextWriter.blockEndCode );
            }
            crosstabWriter.getRowBuffer().write( RtfTableWriter.cellTag );
            crosstabWriter.getRowBuffer().write( 0x0a ); // a EOL-character is needed
        }
        else
        {
            // A plain cell ends its caption block only if the bookmark is non-empty, then closes
            // its paragraph and group.
            if( hasCaption && (bookmark != null) && (bookmark.length() != 0) )
            {
                bodyStream.write( RtfTextWriter.blockEndCode );
            }
            bodyStream.write( RtfTextWriter.paragraphCode );
            bodyStream.write( '}' ); // end of cell
        }
        cellX = 0;
        cellY = 0;
        cellAtOrigin = false;
        hasCaption = false;
        bookmark = null;
    }

    protected void setTopLevel( boolean topLevel )
    {
        this.topLevel = topLevel;
    }

    protected boolean isTopLevel()
    {
        return topLevel;
    }

    private void setBaseX( int x )
    {
        baseX = x;
    }

    protected int getBaseX()
    {
        return baseX;
    }

    private void setBaseY( int y )
    {
        baseY = y;
    }

    protected int getBaseY()
    {
        return baseY;
    }

    private void setExtraX( int x )
    {
        extraX = x;
    }

    protected int getExtraX()
    {
        return extraX;
    }

    private void setExtraY( int y )
    {
        extraY = y;
    }

    protected int getExtraY()
    {
        return extraY;
    }

    private void setShiftX( int x )
    {
        shiftX = x;
    }

    protected int getShiftX()
    {
        return shiftX;
    }

    private void setShiftY( int y )
    {
        shiftY = y;
    }

    protected int getShiftY()
    {
        return shiftY;
    }

    protected void resetListLevel()
    {
        listLevel = -1;
    }


    protected void clearBulletWriter()
    {
        bulletWriter = null;
    }

    protected RtfListTable getListManager()
    {
        return listManager;
    }

    void setLayoutPass( boolean pass )
    {
        layoutPass = pass;
    }

    boolean isLayoutPass()
    {
        return layoutPass;
    }

    RtfFrameWriter getSectionWriter()
    {
        return sectionWriter;
    }

    /**
     * Falls back to a style built with -1 when no field style is set, so the border writer always
     * gets a style object.
     */
    private BorderStyle getCurrentStyle()
    {
        return (currentStyle != null) ? currentStyle : new BorderStyle( -1 );
    }

    PathEncoder getEncoder()
    {
        // Built on first use from the size that createGraphics last stored; a size of 0 uses 8000
        // instead.
        if( encoder == null )
        {
            int width = (0 != encoderWidth) ? encoderWidth : 8000;
            int height = (0 != encoderHeight) ? encoderHeight : 8000;
            encoder = new PathEncoder( width, height, false );
        }
        return encoder;
    }

    void setEncoderSize( int width, int height )
    {
        encoderWidth = width;
        encoderHeight = height;
    }

    void clearEncoder()
    {
        encoder = null;
    }

    /**
     * Writes the encoded graphic at the given pixel position and releases the encoder.
     * @param x
     * @param y
     */
    void flushEncoder( float x, float y )
    {
        // Writes nothing when no encoder exists.
        if( encoder != null )
        {
            int width = encoder.getWidth();
            int height = encoder.getHeight();
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            boolean fillCurrent = false;
            int ls = 0;
            int fillColor = 0;
            byte[] bs = encoder.encode();

            // Positions are multiplied by 15 before the margin is added: x = 10 gives 150 plus the
            // left margin.
            context.getWriter().writeGraphic( bs, (int)x * 15 + context.getLeftMargin(), (int)y * 15 + context.getTopMargin(),
                width, height, ls, fillCurrent, fillColor, left, top, right, bottom );
            // The next getEncoder call then builds a new encoder with the currently stored size.
            clearEncoder();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] drawImage( Image image, byte[] bs, String s2, Rectangle clip, Rectangle originalBounds,
                             BorderStyle bs1, String invisibleLink, String altText, String path )
        throws ReportException
    {
        // With neither an image nor its bytes, an error is logged and null is returned.
        if( (image == null) && (bs == null) )
        {
            BaseUtils.error( "RTF: can not get image data" );
            return null;
        }
        boolean shapePicture = false;
        boolean round = false;
        if( shapePicture && (bs1.getLineStyle( true ) > 0)
            && (bs1.getBorderColor() != -1) )
        {
            round = true;
        }
        // Outside a crosstab a new stream is made; it is registered under index 0 only when a clip
        // is given.
        if( !inCrosstab )
        {
            bodyStream = new MemoryStream();
        }
        if( (clip != null) && !inCrosstab )
        {
            context.addObject( 0, bodyStream );
            cellBounds[0] = clip.x + context.getLeftMargin() + getBaseX() + getShiftX() + getExtraX();
            cellBounds[1] = clip.y + context.getTopMargin() + getBaseY() + getShiftY() + getExtraY();
            cellBounds[2] = clip.width;
            cellBounds[3] = clip.height;
            // When borders were written, blank paragraphs make room for the clip height: len is 1
            // + clip.height / 20 / 24, so a height of 960 gives 3 paragraphs.
            if( !shapePicture && borderWriter.writeBorders( cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3],
                bs1, 0, bodyStream ) )
            {
                int len = 1;
                bs1.hasShadow();
                len += clip.height / 20 / 24;
                for( int i = 0; i < len; i++ )
                {
                    bodyStream.write( RtfTextWriter.paragraphCode );
                }
            }
        }
        // The image position holds the offsets but no margins.
        imageBounds[0] = originalBounds.x + getBaseX() + getShiftX() + getExtraX();
        imageBounds[1] = originalBounds.y + getBaseY() + getShiftY() + getExtraY();
        imageBounds[2] = originalBounds.width;
        imageBounds[3] = originalBounds.height;
        if( inCrosstab && (crosstabWriter != null) )
        {
            if( nestedCrosstab )
            {
                imageWriter.setLayoutInCell( true );
                imageWriter.setOutputStream( crosstabWriter.getRowBuffer() );
                // In a nested crosstab a horizontal offset above 100 is written into the row
                // buffer as an indent.
                if( originalBounds.x > 100 )
                {
                    crosstabWriter.getRowBuffer().write( RtfTableWriter.linTag );
                    crosstabWriter.getRowBuffer().writeIntAsString( originalBounds.x );
                }
            }
            else
            {
                imageWriter.setOutputStream( bodyStream );
            }
        }
        if( image != null )
        {
            if( shapePicture )
            {
                imageWriter.writeShapePicture( image, bs, s2, cellBounds, imageBounds, bs1,
                    altText );
            }
            else if( inCrosstab )
            {
                if( !nestedCrosstab )
                {
                    // Inside a plain crosstab the image is placed from the crosstab origin, with
                    // the margin taken out because crosstabX contains it.
                    imageBounds[0] = crosstabX + originalBounds.x - context.getLeftMargin();
                    imageBounds[1] = crosstabY + originalBounds.y - context.getTopMargin();
                    imageWriter.writePicture( image, bs, s2, imageBounds, true );
                }
                else
                {
                    imageWriter.writePicture( image, bs, s2, imageBounds, false );
                }
            }
            else
            {
                imageWriter.writePicture( image, bs, s2, imageBounds, true );
            }
        }
        // The crosstab path ends the row buffer line and detaches the picture writer again.
        if( inCrosstab && (crosstabWriter != null) )
        {
            crosstabWriter.getRowBuffer().write( 0x0a ); // a EOL-character is needed
            imageWriter.setLayoutInCell( false );
            imageWriter.setOutputStream( null );
        }
        else if( (image == null) && (clip != null) )
        {
            // A clip with no image still ends its paragraph.
            bodyStream.write( BaseUtils.getBytes( "\n\\par" ) );
        }
        // The bounds are cleared for the next field, and the image bytes passed in are returned.
        cellBounds[0] = 0;
        cellBounds[1] = 0;
        cellBounds[2] = 0;
        cellBounds[3] = 0;
        return bs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLayout( LayoutChunk bodyChunk, int indent, int paraLeft, int available ) throws ReportException
    {
        // Handles each layout chunk by its type: type 2 is cast to ExpandableRow, 3 to
        // BulletChunk, 4 to LayoutGraphic and 6 to ImageElement; any other type writes nothing.
        switch( bodyChunk.getChunkType() )
        {
            case 1 :
                // Text inside a list is dropped while a list level is skipped. Otherwise pending
                // bullet text is written first.
                if( listLevel > 0 )
                {
                    if( listSkip )
                    {
                        return;
                    }
                    if( bulletPending )
                    {
                        bulletWriter.writeListText( indent, listLevel, bodyStream );
                    }
                    else if( pendingFlush )
                    {
                        // A numbered item that is being continued gets no new paragraph start.
                        // Borders are repeated after prepareForRepeat, and pendingFlush stays set
                        // for later text chunks of the list.
                        if( !(inListItem && (listValue > 0)) )
                        {
                            bodyStream.write( RtfTextWriter.paragraphStartCode );
                        }
                        getCurrentStyle().prepareForRepeat();
                        borderWriter.writeBorders( cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3],
                            getCurrentStyle(), cellBorder, bodyStream );
                    }
                }
                else if( pendingFlush )
                {
                    // Outside a list the pending borders are written once and the flag is cleared.
                    borderWriter.writeBorders( cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3],
                        getCurrentStyle(), cellBorder, bodyStream );
                    pendingFlush = false;
                }
                if( inCrosstab && nestedCrosstab )
                {
                    // A nested crosstab writes the text into the row buffer, with the bookmark.
                    elementWriter
                    .writeText( bodyChunk, indent, paraLeft, cellBorder, cellIndex, bookmark, crosstabWriter.getRowBuffer() );
                }
                else
                {
                    if( inCrosstab && (bodyChunk != null) )
                    {
                        // Text in a crosstab is preceded by a hyperlink for the cell's bookmark.
                        RtfUtils.writeHyperlink( bodyStream, bookmark );
                    }
                    elementWriter.writeCellPart( bodyChunk, indent, paraLeft, available,
                        cellBorder, cellIndex, bodyStream );
                }
                break;
            case 2 :
                lineSpacing = 0;
                paragraph = (ExpandableRow)bodyChunk;
                paraBreakBefore = paragraph.isBreakBefore();
                paraEmpty = paragraph.isEmpty();
                paraKeepTogether = paragraph.isKeepTogether();
                paraStyle = paragraph.getStyleName();
                // An empty paragraph without a break before it writes nothing and only sets
                // lineSpacing to 1.
                if( paraEmpty && !paraBreakBefore )
                {
                    lineSpacing = 1;
                }
                else
                {
                    boolean inTable = false;
                    // A paragraph that continues inside the same field must close the one before
                    // it first.
                    if( !paraBreakBefore && !firstInPara )
                    {
                        // Inside a numbered list item the paragraph joins the item with a space.
                        // break leaves the switch here, so bulletPending and listJustEnded keep
                        // their values.
                        if( inListItem && (listValue > 0) )
                        {
                            bodyStream.write( ' ' );
                            lineSpacing = 1;
                            paraEmpty = true;
                            break;
                        }
                        if( !firstInPara )
                        { // end the prior paragraph
                            bodyStream.write( RtfTextWriter.paragraphCode );
                        }
                        // Right after the outermost list ended, a non-empty paragraph starts again
                        // and asks for the borders to be written again.
                        if( (listLevel == 0) && listJustEnded && !paraEmpty )
                        {
                            bodyStream.write( RtfTextWriter.paragraphStartCode );
                            pendingFlush = true;
                        }
                        // Table alignment is used only for a plain paragraph: not keep-together,
                        // not in a list, not right after one.
                        if( paragraph.isKeepTogether() || (listLevel != 0) || listJustEnded )
                        {
                            ;
                        }
                        else
                        {
                            inTable = true;
                        }
                    }
                    if( firstInPara )
                    {
                        firstInPara = false;
                    }
                    if( inCrosstab && nestedCrosstab )
                    {
                        RtfTextWriter.writeParagraphAlign( crosstabWriter.getRowBuffer(), available, false );
                    }
                    else
                    {
                        RtfTextWriter.writeParagraphAlign( bodyStream, available, inTable );
                    }
                    // A non-zero first-line indent is written as a \fi control word with its
                    // value.
                    int firstLineIndent = paragraph.getFirstLineIndent();
                    if( firstLineIndent != 0 )
                    {
                        bodyStream.write( BaseUtils.getBytes( "\\fi" ) );
                        bodyStream.writeIntAsString( firstLineIndent );
                    }

                    lineSpacingAbsolute = paragraph.getLineSpacingAbsolute();
                    // Integer.MIN_VALUE means no absolute spacing is set, so the relative spacing
                    // is kept instead.
                    if( lineSpacingAbsolute == Integer.MIN_VALUE )
                    {
                        lineSpacing = paragraph.getLineSpacingRelative();
                    }
                    else
                    {
                        RtfTextWriter.writeLineSpacing( bodyStream, lineSpacingAbsolute , false, 1.0 );
                        lineSpacing = 1;
                    }
                }
                // Any paragraph chunk that gets this far clears the pending bullet and the
                // list-end state.
                bulletPending = false;
                listJustEnded = false;
                break;
            case 3 :
                // The first bullet of a field looks up its list by indent; if none is found, a
                // warning is logged and the bullet is dropped.
                if( bulletWriter == null )
                {
                    bulletWriter = listManager.findListForTemplate( indent );
                    if( bulletWriter == null )
                    {
                        if( BaseUtils.isWarnEnabled() )
                        {
                            BaseUtils.warning( " New Page - bullets: List not found" );
                        }
                        return;
                    }
                    listLevel = bulletWriter.getLevelFor( indent );
                    firstInPara = true;
                }
                if( (listLevel > 0) && !listSkip )
                {
                    bulletPending = true;
                    // A further bullet in a numbered item that is already running starts a new
                    // paragraph. Example: after bullet value 1, the next bullet opens its own
                    // paragraph.
                    if( inListItem && (listValue > 0) )
                    { // consecutive bullets (or numbering)
                        paraEmpty = false;
                        startParagraph( available, true );
                    }
                    BulletChunk bu = (BulletChunk)bodyChunk;
                    bulletWriter.setLevelIndent( indent, listLevel );
                    bulletWriter.writeBullet( bu, listLevel, bodyStream );
                    // The value is kept so that paragraph chunks can tell a continued numbered
                    // item.
                    listValue = bu.getValue();
                }
                break;
            case 4 :
                LayoutGraphic g = (LayoutGraphic)bodyChunk;
                if( g.isListStart() )
                {
                    // Starting a tenth level is skipped; the matching end then only clears
                    // listSkip.
                    if( listLevel == 9 )
                    {
                        listSkip = true;
                        return; // limit RTF to 9 nested levels
                    }
                    // A level of -1, set inside crosstabs, also skips the list.
                    if( listLevel < 0 )
                    {
                        listSkip = true;
                        return;
                    }
                    inListItem = true;
                    listValue = -1;
                    listLevel++;
                    // The outermost level starts a new list: any previous writer's tables are
                    // written first, and a new writer is added under the next list number.
                    if( listLevel == 1 )
                    { // first level in depth
                        listStream = listManager.getListTableStream();
                        if( bulletWriter != null )
                        {
                            bulletWriter.writeListTable( listStream );
                            bulletWriter.writeListOverride( listManager.getListOverrideStream() );
                        }
                        int xpos = indent;
                        // The indent becomes the field's x relative to its offsets. Example:
                        // drawTextField at xpos 300 gives cellBounds[0] - (margin + offsets) =
                        // 300.
                        indent = cellBounds[0] - (context.getLeftMargin() + getBaseX() + getShiftX() + getExtraX());
                        bulletWriter = listManager.addList( ++listIndex, indent, context.getFontTable() );
                        pendingFlush = true; // flush background fill
                    }
                    // Every level, including the first, gets its style from the graphic.
                    bulletWriter.defineLevel( g.getListStyle(), listLevel );
                }
                else
                {
                    if( listSkip )
                    {
                        listSkip = false; // resume list depth processing
                        return;
                    }
                    // Closing the outermost level writes the list's tables, closes the writer and
                    // marks the list as just ended.
                    listLevel--;

                    if( listLevel == 0 )
                    { // last level in depth
                        bulletWriter.writeListOverride( listManager.getListOverrideStream() );
                        bulletWriter.writeListTable( listManager.getListTableStream() );
                        bulletWriter.setClosed( true );
                        bulletWriter = null;
                        listJustEnded = true;
                        inListItem = false;
                        listValue = -1;
                    }
                }
                bulletPending = false;
                break;
            case 6 :
                ImageElement im = (ImageElement)bodyChunk;
                Image image = im.getImage();
                // indent gives the horizontal position and paraLeft the vertical one, each with
                // its margin and offsets.
                imageBounds[0] = indent + context.getLeftMargin() + getBaseX() + getShiftX() + getExtraX();
                imageBounds[1] = paraLeft + context.getTopMargin() + getBaseY() + getShiftY() + getExtraY();
                // Sizes are multiplied by 15: a width of 20 becomes 300.
                imageBounds[2] = im.getWidth() * 15;
                imageBounds[3] = im.getHeight() * 15;
                imageWriter.writeImage( image, imageBounds, false, true, bodyStream );
                bulletPending = false;
                break;
            default :
                break;
        }
    }

    /**
     * Writes the paragraph alignment, first line indent and line spacing of the current paragraph
     * unless it is empty.
     * @param available
     * @param inTable
     */
    private void startParagraph( int available, boolean inTable )
    {
        // Same output as a continued paragraph in drawLayout, but always to bodyStream. An empty
        // paragraph only sets lineSpacing to 1.
        if( !paraEmpty )
        {
            RtfTextWriter.writeParagraphAlign( bodyStream, available, inTable );
            int firstLineIndent = paragraph.getFirstLineIndent();
            if( firstLineIndent != 0 )
            {
                bodyStream.write( BaseUtils.getBytes( "\\fi" ) );
                bodyStream.writeIntAsString( firstLineIndent );
            }
            lineSpacingAbsolute = paragraph.getLineSpacingAbsolute();
            if( lineSpacingAbsolute == Integer.MIN_VALUE )
            {
                lineSpacing = paragraph.getLineSpacingRelative();
            }
            else
            {
                RtfTextWriter.writeLineSpacing( bodyStream, lineSpacingAbsolute, false, 1.0 );
                lineSpacing = 1;
            }
        }
        else
        {
            lineSpacing = 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void nothing()
    {
    }
}
