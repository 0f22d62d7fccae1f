/*
 * Turns report layout calls into RTF markup by implementing StyledSink. Each draw call works out
 * document coordinates from the context margins plus offsets, insets and padding kept in fields,
 * then writes shapes, frames, text, images or list markup into MemoryStream objects registered
 * with the RtfWriteContext. The calls depend on each other through shared state. beginTextFrame
 * opens a brace group in bodyStream that endSection2 closes. drawCellWithBorder switches
 * drawRectangle to the padding fields until endLink resets them. setColumnWidths enters table
 * mode, where beginTableCell and endTableCell append to one table stream or a nested section
 * writer until endTable. Inside a frame, drawElement handles paragraph, list, bullet, text and
 * image elements through pending flags that one element sets and a later one consumes.
 */
package com.inet.report.renderer.rtf;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ImageElement;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.ParagraphBreak;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.StyledSink;
import com.inet.report.renderer.rtf.crosstab.MergedCell;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Implementation for all StyledSink methods
 */
class RtfRenderer extends RtfBaseWriter implements StyledSink
{

    /**
     * Stream of the shape most recently written by drawRectangle; beginGroup sets it back to null.
     */
    private MemoryStream shapeStream;

    /**
     * Holds the background shape of the cell opened by drawCellWithBorder, or null when that cell
     * has neither a back color nor a colored, styled border; endLink clears it.
     */
    private MemoryStream backgroundStream;

    /**
     * Current output stream for frames, text, lines and table markup. Most drawing methods replace
     * it with a fresh stream registered with the context, but while inCrosstab it is kept, so
     * every cell appends to the stream created in setColumnWidths.
     */
    private MemoryStream bodyStream;

    /**
     * List definitions fetched from the buffer when a top-level list starts; they are handed to
     * the list writer of the previous list before a new one is created.
     */
    private MemoryStream listDefinition;

    /**
     * Colors recorded by drawRectangle: fillColor on the enabled path, lastFillColor inside a
     * cell; -1 means none, and endLink resets lastFillColor.
     */
    private int fillColor = -1;
    private int lastFillColor = -1;

    // x, y, width, height
    private int[] cellBounds = new int[4];

    // x, y, width, height
    private int[] imageBounds = new int[4];

    /**
     * Alignment value passed to beginTextFrame; drawElement handles 0, 90 and 270 separately when
     * placing bullets and text indents, and any other value takes the default branch measured from
     * the frame's right edge.
     */
    private int rotation;

    /**
     * y of the last bullet placed with rotation 90; text indents for that rotation are then
     * written as pageOffsetY - y.
     */
    private int pageOffsetY;

    /**
     * Style of the open text frame or table cell; null after endSection2, in which case
     * currentStyleOrDefault returns a new DocStyle(-1).
     */
    private DocStyle currentStyle;

    /**
     * Selects the nested table path, where cells, borders, text and images go to the section
     * writer's border stream instead of bodyStream.
     */
    private boolean nestedCrosstab = false;

    /**
     * True from setColumnWidths until endTable; while set, text frames, images and graphics reuse
     * bodyStream instead of opening their own streams.
     */
    private boolean inCrosstab = false;

    /**
     * True only while the cell at row 0, column 0 is open; createGraphics then writes a background
     * shape and offsets the graphics by its own x and y.
     */
    private boolean atFirstCrosstabCell = false;

    /**
     * Document x of the table's top-left corner, computed in setColumnWidths; shapes, frames and
     * images inside a flat table are offset from it.
     */
    private int crosstabOriginX;

    /**
     * Document y of the table's top-left corner, the vertical counterpart of crosstabOriginX.
     */
    private int crosstabOriginY;

    /**
     * Document x of the open cell plus its left padding; endTableCell resets it to 0.
     */
    private int cellX;

    /**
     * Document y of the open cell plus its top padding; endTableCell resets it to 0.
     */
    private int cellY;

    /**
     * Back color of the table style, or -1; a cell whose format has the same back color gets no
     * extra background shape.
     */
    private int crosstabBackColor = -1;

    /**
     * Column widths of the open table; beginTableCell sums the entries before a column to place a
     * cell and the spanned entries to size it.
     */
    private int[] columnWidths;

    /**
     * Row heights of the open table, used like columnWidths for the vertical direction.
     */
    private int[] rowHeights;
    
    /**
     * Indexed [row][column]; every grid position covered by a span gets a placeholder MergedCell,
     * the span's top-left gets the real one, and endTable writes the grid out.
     */
    private MergedCell[][] cellGrid;

    /**
     * Section writer of the open table, null outside one; methods test it as well as inCrosstab
     * before using it.
     */
    private RtfSectionWriter crosstab;

    /**
     * Set when beginTextFrame wrote a hyperlink for non-blank text; endSection2 then writes three
     * extra closing braces and clears it.
     */
    private boolean hasText = false;

    /**
     * Set when the open table cell has a non-empty link target; endTableCell then closes the link
     * group.
     */
    private boolean hasNamedText = false;

    /**
     * Ensures the cell's hyperlink is written at most once, before the first text chunk of the
     * cell.
     */
    private boolean cellLinkWritten = false;

    /**
     * Link target of the open table cell; cleared by endTableCell.
     */
    private String textTag;

    /**
     * Set when a list starts at level 9 or at a negative level. While set, bullets and text chunks
     * at a positive level are dropped, and the next list end clears the flag instead of lowering
     * the level.
     */
    private boolean skipping = false;
    
    /**
     * Last paragraph break seen; writeListParagraphFormat reuses its first-line indent and line
     * spacing for list items.
     */
    private ParagraphBreak currentParagraph = null;

    /**
     * Taken from the last paragraph break; images in such paragraphs get a small font size, and
     * the break writes no paragraph format of its own.
     */
    private boolean bulletParagraph = false;

    /**
     * Leading-space flag applied to the next text chunk only, then cleared.
     */
    private boolean pendingSpace = false;

    /**
     * Keep-together flag copied from each paragraph break.
     */
    private boolean pendingKeepTogether = false;

    /**
     * Prefix text applied to the next text chunk only; the empty string means none.
     */
    private String pendingText = "";

    /**
     * True from a list start until the end of its top-level list.
     */
    private boolean inList = false;

    /**
     * Value of the last bullet written, -1 before any. When it is positive, a further paragraph
     * break in the list becomes a space instead of a new paragraph.
     */
    private int listItemValue = -1;

    /**
     * Relative spacing factor and absolute spacing handed to writeChunk; lineSpacing is
     * Integer.MIN_VALUE when the paragraph uses relative spacing.
     */
    private double lineSpacingFactor = 0.0;
    private int lineSpacing = 0;
    
    /**
     * Incremented before each createList call, so the first list gets number 1.
     */
    private int listCounter;

    /**
     * Format writer of the current list. It is null outside a list and cleared per text frame and
     * per page, and a bullet looks it up again by frame position when it is missing.
     */
    private RtfBulletFormat listWriter;

    /**
     * Set after a bullet is written so the next text chunk first writes the matching text indent.
     */
    private boolean bulletPending = false;

    /**
     * Set when a top-level list ends; the next non-bullet paragraph break at level 0 writes a
     * paragraph reset and requests a frame restart.
     */
    private boolean paragraphPending = false;

    /**
     * True at the start of a frame so that the first paragraph break writes no paragraph end.
     */
    private boolean firstInParagraph = false;

    /**
     * Asks the next text chunk to write the frame positioning again, after a list started or after
     * a paragraph reset following a list.
     */
    private boolean needsListStart = false;

    /**
     * offsetX and offsetY come from drawRectangle on the enabled path and are returned by
     * getWidth2 and getHeight. paddingX and paddingY come from drawRectangle inside a cell. Every
     * coordinate calculation adds both pairs.
     */
    private transient int offsetY;
    private transient int offsetX;
    private transient int paddingY;
    private transient int paddingX;

    /**
     * Cell position passed to drawCellWithBorder; reset to 0 by endLink.
     */
    private int insetX;

    /**
     * Vertical counterpart of insetX.
     */
    private int insetY;

    /**
     * Width of the cell opened by drawCellWithBorder; beginTextFrame clips frames that would run
     * past it.
     */
    private int cellWidth;

    /**
     * Height of that cell, reset together with cellWidth.
     */
    private int cellHeight;

    private RtfWriteContext context;

    /**
     * Frame writer taken from the context; used for text frames, image frames and table cell
     * frames.
     */
    private RtfBorderWriter drawer;

    private RtfImageWriter imageWriter;

    private RtfTextWriter textWriter;

    /**
     * Returned by getWriter.
     */
    private FramePositionWriter shapeWriter;

    /**
     * The helper writers share the context, so all of them write into the same document state.
     */
    RtfRenderer( RtfWriteContext context )
    {
        this.context = context;
        drawer = context.getObjectWriter();
        textWriter = new RtfTextWriter( context );
        imageWriter = new RtfImageWriter( context );
        shapeWriter = new FramePositionWriter( context );

        listCounter = 0;
        inList = false;
        listItemValue = -1;
        inCrosstab = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRectangle( int x, int y, int width, int height, int color, boolean noBorder )
        throws ReportException
    {
        // isEnabled is false between drawCellWithBorder and endLink; in that state the rectangle's
        // position becomes padding rather than offset for later coordinates.
        if( isEnabled() )
        {
            setOffsetX( x );
            setOffsetY( y );
            fillColor = color;
        }
        else
        {
            setPaddingX( x );
            setPaddingY( y );
            lastFillColor = color;
        }
        // Colors whose top eight bits are all set only update offsets or padding, and no shape is
        // written.
        if( (color & 0xFF000000) == 0xFF000000 )
        {
            return;
        }

        // Inside a cell the shape is placed at inset plus current offset. Example: x 10, inset
        // 100, offset 50, left margin 1440 gives 1600.
        int ax = getInsetX();
        int ay = getInsetY();
        if( !isEnabled() )
        {
            ax += getWidth2();
            ay += getHeight();
        }

        // Each rectangle gets its own stream, registered with the same object kind that cell
        // backgrounds use.
        shapeStream = new MemoryStream();
        context.addObject( 2, shapeStream );

        DocStyle style = new DocStyle( color );
        RtfShapeWriter shape = new RtfShapeWriter( x + context.getLeftMargin() + ax, y + context.getTopMargin()
            + ay, width, height, style, context, shapeStream );
        shape.setShapeType( 1 );
        shape.setBackground( true );
        shape.write();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginGroup() throws ReportException
    {
        shapeStream = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawCellWithBorder( int x, int y, int width, int height, DocStyle style, String dataString )
        throws ReportException
    {
        // After this, drawRectangle stores padding instead of offsets, and beginTextFrame clips
        // frames to cellWidth until endLink.
        setInsetX( x );
        setInsetY( y );
        cellWidth = width;
        cellHeight = height;
        setEnabled( false );

        int color = style.getBackColor();
        int bColor = style.getBorderColor();
        int bStyle = style.getBorderStyle( true );

        // A background shape is written when there is a back color, or when the border has a color
        // and a non-zero style.
        if( color != -1 || (bColor != -1 && bStyle != 0) )
        {
            backgroundStream = new MemoryStream();
            context.addObject( 2, backgroundStream );
            // A visible border grows the shape by 30 on each side: x 100 and width 200 become x 70
            // and width 260.
            if( style.getBorderStyle( true ) > 0 && style.getBorderColor() != -1 )
            {
                x -= 30;
                y -= 30;
                width += 60;
                height += 60;
            }
            RtfShapeWriter shape = new RtfShapeWriter( x + context.getLeftMargin() + getWidth2(), y
                + context.getTopMargin() + getHeight(), width, height, style, context, backgroundStream );
            shape.setBorderVisible( false ); // no border
            shape.setShapeType( 1 );
            shape.setBackground( true );
            shape.write();
            shape.writeEnd();
        }
        else
        {
            backgroundStream = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endLink() throws ReportException
    {
        // Undoes everything drawCellWithBorder and the in-cell drawRectangle set, so later
        // coordinates use only offsets again.
        setInsetX( 0 );
        setInsetY( 0 );
        setPaddingX( 0 );
        setPaddingY( 0 );
        cellWidth = 0;
        cellHeight = 0;
        lastFillColor = -1;
        setEnabled( true );
        backgroundStream = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLink( int height, String text, String tooltip)
        throws ReportException
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush()
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolygon( int size, int[] poly ) throws ReportException
    {
        // not implemented
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endGroup() throws ReportException
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginTextFrame( int x, int y, int width, int height, boolean hasShadow, DocStyle style, int alignment,
        int rowSpan, String text, String tooltip, boolean horizontal ) throws ReportException
    {
        // The alignment value is kept as the frame's rotation for bullet and indent placement.
        rotation = alignment;
        currentStyle = style;

        // Paragraph and list state is per frame: the list writer is dropped and the level goes
        // back to 0, so a list continued from elsewhere is found again by the first bullet.
        bulletParagraph = false;

        pendingSpace = false;
        pendingText = "";

        listWriter = null;

        setCurrentIndex( 0 );

        firstInParagraph = true;

        // Inside a cell, a frame that would pass the cell width is cut. Example: x 500, width
        // 2000, cellWidth 2200 gives 1700, then minus 60 for border style 2 and minus 80 more with
        // a shadow.
        if( !isEnabled() )
        {
            if( (x + width) > cellWidth )
            {
                width = cellWidth - x;
                if( style.getBorderStyle( true ) == 2 )
                {
                    // adjust for border shadow
                    width -= 60;
                }
                if( style.hasShadow() )
                {
                    // adjust for shadow
                    width -= 80;
                }
            }
        }
        // calculate document coordinates
        int ax = x + context.getLeftMargin() + getWidth2() + getInsetX() + getPaddingX();
        // Document coordinates add page margins, offsets, inset and padding to the frame position.
        int ay = y + context.getTopMargin() + getHeight() + getInsetY() + getPaddingY();
        // A zero width is widened to 1 and used as such for the frame.
        if (width == 0)
        {
            width = 1;
        }

        // cellBounds keeps the frame rectangle for drawElement, which clips images to it and
        // derives list positions from it.
        cellBounds[0] = ax;
        cellBounds[1] = ay;
        cellBounds[2] = width;
        cellBounds[3] = height;

        // Outside a table each frame gets its own registered stream; inside one, the frame appends
        // to the table stream.
        if( !inCrosstab )
        {
            bodyStream = new MemoryStream();
            context.addObject( 0, bodyStream );
        }

        // empty group for in declaration
        bodyStream.write( '{' );
        // The group opened just before this is closed by the last brace written in endSection2, so
        // the two calls must come in pairs.
        bodyStream.write( RtfTextWriter.pardTag );

        // Frames outside a table are clipped at the page end: page height minus bottom margin
        // minus bottom border width. Example: 16838 - 1440 - 20 = 15378, so ay 15000 with height
        // 600 becomes height 378.
        if( !inCrosstab || crosstab == null )
        {
            int pageEnd = context.getPageHeight() - context.getBottomMargin() - style.getBottomBorderWidth();
            if( ay + height > pageEnd )
            {
                height = pageEnd - ay;
            }

            // draw background
            drawer.writeFrame( ax, ay, width, height, style, alignment, bodyStream );

            // is there text to write or open a new group?
            if( text != null && text.trim().length() != 0 )
            {
                // A non-blank text opens a hyperlink; hasText makes endSection2 write the matching
                // closing braces.
                RtfLinkWriter.writeHyperlink( bodyStream, text );
                hasText = true;
            }
        }
        else
        {
            // In a flat table the frame is placed from the table origin with the raw x and y; in a
            // nested table no frame is written here.
            if( !nestedCrosstab )
            {
                drawer.writeFrame( x + crosstabOriginX, y + crosstabOriginY, width, height, style, alignment,
                    bodyStream );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endSection2() throws ReportException
    {
        // Clears the frame state that beginTextFrame set.
        cellBounds[0] = 0;
        cellBounds[1] = 0;
        cellBounds[2] = 0;
        cellBounds[3] = 0;
        rotation = 0;
        currentStyle = null;
        firstInParagraph = false;

        // ends the open group for in declaration and line
        bodyStream.write( RtfTextWriter.parTag );
        // The three extra braces balance what is open after a hyperlink; RTF needs balanced
        // groups, so this count must match the frame's opening.
        if( hasText )
        {
            bodyStream.write( BaseUtils.getBytes( "}}}" ) );
            hasText = false;
        }
        bodyStream.write( '}' );
        // A newline follows every frame.
        bodyStream.write( 0x0a );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBox( int x, int y, int width, int height, DocStyle style, String dataString, String fontName,
        boolean alignment ) throws ReportException
    {
        // mode is the shape type handed to the writer: 1 for a plain box, 2 for rounded corners, 3
        // when the rounding covers the whole box.
        int mode = 1;
        // The alignment flag picks the object kind used to register the stream and forces a
        // background shape.
        int type = alignment ? 1 : 0;
        int roundWidth = style.getRoundingWidth();
        int roundHeight = style.getRoundingHeight();

        // A back color of -1 means none and hides the border of a plain box below.
        int color = style.getBackColor();

        // Document coordinates are computed as for text frames.
        int ax = x + context.getLeftMargin() + getWidth2() + getInsetX() + getPaddingX();
        int ay = y + context.getTopMargin() + getHeight() + getInsetY() + getPaddingY();

        // add space for border
        if( !inCrosstab )
        {
            // Outside tables the box shrinks so its line stays inside. With width 40 and border
            // style 2, x moves by 80 - 20 = 60 and width shrinks by 120; otherwise x moves by 20
            // and width shrinks by 40.
            int borderWidth = style.getLineWidth();
            if( style.getBorderStyle( true ) == 2 )
            {
                // adjust for border shadow
                ax += borderWidth * 2 - borderWidth / 2;
                ay += borderWidth * 2 - borderWidth / 2;

                width -= 3 * borderWidth;
                height -= 3 * borderWidth;
            }
            else
            {
                ax += borderWidth / 2;
                ay += borderWidth / 2;

                width -= 1 * borderWidth;
                height -= 1 * borderWidth;
            }
        }

        RtfShapeWriter shape = null;
        MemoryStream stream = null;

        // Nested tables draw into the border stream at the given coordinates; flat tables draw
        // into bodyStream from the table origin; otherwise the box gets its own stream.
        if( inCrosstab && crosstab != null )
        {
            if( nestedCrosstab )
            {
                shape = new RtfShapeWriter( x, y, width, height, style, context, crosstab.getBorderStream() );
                shape.setNested( true );
            }
            else
            {
                shape = new RtfShapeWriter( x + crosstabOriginX, y + crosstabOriginY, width, height, style,
                    context, bodyStream );
            }
        }
        else
        {
            stream = new MemoryStream();
            context.addObject( type, stream );
            // empty group for in declaration
            stream.write( RtfTextWriter.pardTag );
            shape = new RtfShapeWriter( ax, ay, width, height, style, context, stream );
        }

        if( roundWidth == 0 && roundHeight == 0 )
        {
            if( color == -1 )
            {
                shape.setBorderVisible( false ); // no border
            }
            shape.setShapeType( mode );
        }
        else
        {
            mode = 2;
            // Integer division decides mode 3, and the non-zero tests avoid dividing by zero.
            // Example: height 300 with rounding 200 gives 1 and width 400 with rounding 300 gives
            // 1, so mode 3; width 800 gives 2 and keeps mode 2.
            if( roundHeight != 0 && roundWidth != 0 && (height / roundHeight) <= 1 && (width / roundWidth) <= 1 )
            {
                mode = 3;
            }
            shape.setShapeType( mode );
        }

        shape.setLink( dataString );

        // Boxes flagged by alignment always become background shapes; others only outside tables.
        if( alignment )
        {
            shape.setBackground( true );
        }
        else
        {
            if( !inCrosstab )
            {
                shape.setBackground( true );
            }
        }

        shape.write();

        // writeEnd is called only for a plain box without back color.
        if( color == -1 && mode == 1 )
        {
            shape.writeEnd();
        }

        // The nested flag is cleared again after writing.
        if( inCrosstab && crosstab != null )
        {
            shape.setNested( false );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine( int x, int y, int width, int height, DocStyle style ) throws ReportException
    {
        int type = 0;

        // horz is true for a zero width and vert for a zero height; when both are true the line
        // has no extent and nothing is written.
        boolean horz = (width == 0) ? true : false;
        boolean vert = (height == 0) ? true : false;

        if( horz && vert )
        {
            return;
        }
        // Line width drives both the half-width shift and the border-style-2 shift below.
        int borderWidth = style.getLineWidth();

        int bcolor = style.getBorderColor();
        // Lines without a visible style or color write nothing at all.
        if( style.getBorderStyle( vert ) != 0 && bcolor != -1 )
        {
            int ay = 0;
            int ax = 0;
            // Lines of width 20 or more are shifted by half their width: a zero-height line moves
            // down and a zero-width line moves right, for example by 20 for width 40.
            if( borderWidth >= 20 )
            {
                if( vert )
                {
                    ay = borderWidth / 2;
                }
                if( horz )
                {
                    ax = borderWidth / 2;
                }
            }
            // Document coordinates, computed as for text frames plus the shift.
            int x1 = x + ax + context.getLeftMargin() + getWidth2() + getInsetX() + getPaddingX();
            int y1 = y + ay + context.getTopMargin() + getHeight() + getInsetY() + getPaddingY();

            // Outside tables, border style 2 moves the line by its full width in the same
            // direction.
            if( !inCrosstab && style.getBorderStyle( true ) == 2 )
            {
                if( vert )
                {
                    y1 += borderWidth;
                }
                if( horz )
                {
                    x1 += borderWidth;
                }
            }

            RtfShapeWriter shape = null;
            // Target selection matches drawBox: border stream when nested, bodyStream from the
            // table origin when flat.
            if( inCrosstab && crosstab != null )
            {
                if( nestedCrosstab )
                {
                    shape = new RtfShapeWriter( x, y, width, height, style, context, crosstab.getBorderStream() );
                    shape.setNested( true );
                }
                else
                {
                    shape = new RtfShapeWriter( x + crosstabOriginX, y + crosstabOriginY, width, height, style,
                        context, bodyStream );
                }
            }
            else
            {
                // create new memory stream for frame
                bodyStream = new MemoryStream();
                // Outside tables the line gets its own registered stream, which also becomes the
                // current bodyStream for later writes.
                context.addObject( type, bodyStream );
                // empty group for in declaration
                bodyStream.write( RtfTextWriter.pardTag );
                shape = new RtfShapeWriter( x1, y1, width, height, style, context, bodyStream );
            }

            shape.setShapeType( 20 );
            shape.setBackground( false );

            shape.write();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawElement( LayoutElement layoutElement, int x, int y, int width ) throws ReportException
    {
        // Element type 6 is an image, 1 a text chunk, 2 a paragraph break, 3 a bullet and 4 a list
        // start or end; other types are ignored.
        switch( layoutElement.getElementType() )
        {
            case 6:
            {
                // Images without image data are skipped.
                ImageElement imgElement = (ImageElement)layoutElement;
                Image data = imgElement.getImage();
                if( data == null )
                {
                    return;
                }
                // Position uses the full document coordinates; size is the element size times 15,
                // so 40 becomes 600. Both sizes are then clipped to the frame size in cellBounds.
                imageBounds[0] = x + context.getLeftMargin() + getWidth2() + getInsetX() + getPaddingX();
                imageBounds[1] = y + context.getTopMargin() + getHeight() + getInsetY() + getPaddingY();
                imageBounds[2] = imgElement.getWidth() * 15;
                imageBounds[3] = imgElement.getHeight() * 15;
                // limit the image to the cell size
                if( imageBounds[2] > cellBounds[2] )
                {
                    imageBounds[2] = cellBounds[2];
                }
                if( imageBounds[3] > cellBounds[3] )
                {
                    imageBounds[3] = cellBounds[3];
                }

                // The image starts on a new line of the stream.
                bodyStream.write( 0x0a );

                // use a small font size for images in bullet paragraphs
                if( bulletParagraph )
                {
                    // Only images inside bullet paragraphs get the font size 6.
                    bodyStream.write( RtfTextWriter.fontSizeTag );
                    bodyStream.writeIntAsString( 6 );
                }

                // The image takes the bullet's place, so no text indent is written for the next
                // chunk.
                imageWriter.writeBulletImage( data, imageBounds, bodyStream );
                bulletPending = false;
                break;
            }

            case 1:
            {
                // A positive level means the chunk belongs to a list item.
                if( getCurrentIndex() > 0 )
                {
                    // Chunks inside a skipped list level are dropped.
                    if( skipping )
                    {
                        return;
                    }
                    // The first chunk after a bullet writes the text indent. Rotation 0 uses x, 90
                    // uses pageOffsetY - y, 270 uses y, and any other rotation measures from the
                    // frame's right edge.
                    if( bulletPending )
                    {
                        int left = 0;
                        switch( rotation )
                        {
                            case 0:
                                listWriter.writeTextIndent( x, getCurrentIndex(), bodyStream );
                                break;
                            case 90:
                                listWriter.writeTextIndent( pageOffsetY - y, getCurrentIndex(), bodyStream );
                                break;
                            case 270:
                                listWriter.writeTextIndent( y, getCurrentIndex(), bodyStream );
                                break;

                            default:
                                // left is the frame's x relative to the content origin. Example:
                                // cellBounds[0] 2000 minus 1500 gives 500; with frame width 3000
                                // and x 800 the indent is 2700.
                                left = cellBounds[0]
                                    - (context.getLeftMargin() + getWidth2() + getInsetX() + getPaddingX());
                                listWriter.writeTextIndent( left + cellBounds[2] - x, getCurrentIndex(), bodyStream );
                        }
                    }
                    else if( needsListStart )
                    {
                        // Restarting the frame after a list start writes a paragraph reset first,
                        // unless a valued list item is already open.
                        if( !inList || listItemValue <= 0 )
                        {
                            // frame paragraph marker
                            bodyStream.write( RtfTextWriter.pardTag );
                        }
                        currentStyleOrDefault().copy();
                        drawer.writeFrame( cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3], currentStyleOrDefault(),
                            rotation, bodyStream );
                        needsListStart = false;
                    }
                }
                else
                {
                    // At level 0 a pending restart, requested after a top-level list ended,
                    // repositions the frame before the text.
                    if( needsListStart )
                    {
                        drawer.writeFrame( cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3],
                            currentStyleOrDefault(), rotation, bodyStream );
                        needsListStart = false;
                    }
                }
                // Text in nested tables goes to the border stream, tagged with the cell link, and
                // skips the rest of the processing.
                if( inCrosstab && nestedCrosstab )
                {
                    textWriter.writeNestedChunk( layoutElement, x, y, rotation, textTag, crosstab.getBorderStream() );
                    break;
                }
                // The cell's hyperlink opens before its first chunk; endTableCell closes it.
                if( inCrosstab && layoutElement != null && hasNamedText && !cellLinkWritten )
                {
                    RtfLinkWriter.writeHyperlink( bodyStream, textTag );
                    cellLinkWritten = true;
                }

                // Leading space and prefix from the last paragraph break apply to this chunk only
                // and are reset after it, so later chunks of the same paragraph do not repeat
                // them.
                textWriter.setLeadingSpace( pendingSpace );

                textWriter.setPrefixText( (pendingText == null) ? "" : pendingText );

                // draw chunk as text
                textWriter.writeChunk( layoutElement, width, lineSpacing, lineSpacingFactor, bodyStream );

                textWriter.setLeadingSpace( false );
                textWriter.setPrefixText( "" );
                pendingSpace = false;
                pendingText = "";
                break;
            }

            case 2:
            {
                // Each paragraph break starts from no relative spacing factor.
                lineSpacingFactor = 0.0;

                currentParagraph = (ParagraphBreak)layoutElement;

                // These flags are read by the following bullet, image and text elements.
                bulletParagraph = currentParagraph.isBulletParagraph();

                pendingSpace = currentParagraph.hasLeadingSpace();
                pendingKeepTogether = currentParagraph.isKeepTogether();
                pendingText = currentParagraph.getPrefixText();

                // A non-bullet paragraph with a leading space continues the current paragraph with
                // factor 1.0 and writes no paragraph format.
                if( pendingSpace && !bulletParagraph )
                {
                    lineSpacingFactor = 1.0;
                }
                else
                {
                    boolean keepTogether = false;
                    // Bullet paragraphs, and the first paragraph of a frame, write no paragraph
                    // end here.
                    if( !bulletParagraph && !firstInParagraph )
                    {
                        // After a valued list item, a break becomes a space so the item text keeps
                        // wrapping. The break statement leaves the switch before the pending flags
                        // below are cleared.
                        if( inList && listItemValue > 0 )
                        {
                            // add space word wrap
                            bodyStream.write(0x20);
                            lineSpacingFactor = 1.0;
                            pendingSpace = true;
                            break;
                        }

                        // add paragraph break after non-bullet paragraphs
                        if( !firstInParagraph )
                        {
                            // Ends the previous paragraph and resets its line spacing to 0.
                            bodyStream.write( RtfTextWriter.parTag );
                            bodyStream.write( RtfTextWriter.lineSpacingTag );
                            bodyStream.writeIntAsString( 0 );
                        }

                        // After a top-level list ended, a paragraph reset is written and the next
                        // text chunk rewrites the frame.
                        if( getCurrentIndex() == 0 && paragraphPending && !pendingSpace )
                        {
                            // frame paragraph marker
                            bodyStream.write( RtfTextWriter.pardTag );
                            needsListStart = true;
                        }
                        // keepTogether is requested only at level 0 with no pending paragraph, and
                        // only when the break itself is not keep-together.
                        if( !currentParagraph.isKeepTogether() )
                        {
                            if( getCurrentIndex() == 0 && !paragraphPending )
                            {
                                keepTogether = true;
                            }
                        }
                    }

                    if( firstInParagraph )
                    {
                        firstInParagraph = false;
                    }

                    // In nested tables the paragraph format goes to the border stream without
                    // keep-together; indent and spacing still go to bodyStream.
                    if( inCrosstab && nestedCrosstab )
                    {
                        RtfTextWriter.writeParagraph( crosstab.getBorderStream(), width, false);

                    }
                    else
                    {
                        RtfTextWriter.writeParagraph( bodyStream, width, keepTogether );
                    }
                    // A non-zero first-line indent is written as \fi with its value.
                    int indent = currentParagraph.getFirstLineIndent();
                    if( indent != 0 )
                    {
                        bodyStream.write( BaseUtils.getBytes( "\\fi" ) );
                        bodyStream.writeIntAsString( indent );
                    }

                    // absolute line spacing, Integer.MIN_VALUE if the relative spacing is used
                    lineSpacing = currentParagraph.getLineSpacingAbsolute();

                    // Absolute spacing is written at once and the factor becomes 1.0; relative
                    // spacing is only stored and passed to writeChunk with each chunk.
                    if( lineSpacing == Integer.MIN_VALUE )
                    {
                        // relative line spacing factor
                        lineSpacingFactor = currentParagraph.getLineSpacingRelative();
                    }
                    else
                    {
                        RtfTextWriter.writeLineSpacing( bodyStream, lineSpacing, false, 1.0 );
                        lineSpacingFactor = 1.0;
                    }
                }

                // no more active bullets
                bulletPending = false;
                // Clearing these means a bullet only affects text up to the next paragraph break.
                paragraphPending = false;
                firstInParagraph = false;

                break;
            }

            case 3:
            {
                // Without a list writer, for example after a new frame or page, the list is looked
                // up by the frame's left position and the level is derived from the bullet's x.
                if( listWriter == null )
                {
                    int left = cellBounds[0] - (context.getLeftMargin() + getWidth2() + getInsetX() + getPaddingX());
                    listWriter = getBuffer().findList( left );

                    // list not found?
                    if( listWriter == null )
                    {
                        // When no list matches, a warning is logged and the bullet is dropped.
                        if( BaseUtils.isWarning() )
                        {
                            BaseUtils.warning( " New Page - bullets: List not found" );
                        }
                        break;
                    }
                    setCurrentIndex( listWriter.getLevelForPosition( x ) );
                    firstInParagraph = true;
                }

                // Bullets at level 0 or below, and bullets in a skipped list, are ignored.
                if( getCurrentIndex() <= 0 || skipping )
                {
                    break;
                }

                bulletPending = true;
                // For each item after a valued one, the paragraph format is written with
                // keep-together. pendingSpace is cleared first so that writeListParagraphFormat
                // takes the full path.
                if( inList && listItemValue > 0 )
                {
                    pendingSpace = false;
                    writeListParagraphFormat( width, true );
                }

                // The element is cast to BulletChunk.
                BulletChunk bullet = (BulletChunk)layoutElement;

                // Bullet placement depends on rotation: 0 uses x, 270 uses -y, and 90 stores y and
                // uses the negated distance from the frame's bottom; others use the negated
                // distance from the right edge.
                int left = 0;
                // bullet position
                switch( rotation )
                {
                    case 0:
                        listWriter.setBulletPosition( x, getCurrentIndex() );
                        break;

                    case 90:
                    {
                        // 90 degr. left
                        pageOffsetY = y;
                        // Example: cellBounds[1] 3000 minus a top sum of 2000 gives 1000, plus
                        // height 1500 minus y 400 gives 2100, so the bullet goes at -2100.
                        left = cellBounds[1] - (context.getTopMargin() + getHeight() + getInsetY() + getPaddingY())
                            + cellBounds[3] - y;

                        listWriter.setRotatedBulletPosition( -left, getCurrentIndex(), rotation );
                        break;
                    }
                    case 270:
                        // 270 degr. right
                        listWriter.setRotatedBulletPosition( -y, getCurrentIndex(), rotation );
                        break;
                    default:
                        left = cellBounds[0] - (context.getLeftMargin() + getWidth2() + getInsetX() + getPaddingX());
                        listWriter.setRotatedBulletPosition( -(left + cellBounds[2] - x), getCurrentIndex(), rotation );
                        break;
                }
                // draw a bullet
                listWriter.writeBullet( bullet, getCurrentIndex(), bodyStream );
                // The bullet's value decides how later paragraph breaks and list starts behave
                // inside this list.
                listItemValue = bullet.getValue();
                break;
            }

            case 4:
            {
                ListChunk list = (ListChunk)layoutElement;

                // A list start raises the level; a list end lowers it.
                if( list.isListStart() )
                {
                    // A nested list after a valued item first ends the open paragraph.
                    if( inList && listItemValue > 0 )
                    {
                        bodyStream.write( RtfTextWriter.parTag );
                    }
                    // Starting at level 9, or at a negative level, sets skipping and leaves the
                    // level unchanged, so the matching end only clears the flag.
                    if( getCurrentIndex() == 9 )
                    {
                        skipping = true;
                        break;
                    }
                    if( getCurrentIndex() < 0 )
                    {
                        skipping = true;
                        break;
                    }
                    // Entering level 1 creates a new list; deeper levels reuse the current writer.
                    inList = true;
                    listItemValue = -1;
                    setCurrentIndex( getCurrentIndex() + 1 );
                    if( getCurrentIndex() == 1 )
                    {
                        // The previous list writer, if any, gets the buffer's definitions and
                        // overrides before it is replaced.
                        listDefinition = getBuffer().getListDefinitions();

                        // link from previous list
                        if( listWriter != null )
                        {
                            listWriter.setListDefinitions( listDefinition );
                            listWriter.setListOverrides( getBuffer().getListOverrides() );
                        }

                        // At rotation 0 the list's left edge is the frame position relative to the
                        // content origin; other rotations use 0.
                        int left = x;
                        switch( rotation )
                        {
                            case 0:
                                left = cellBounds[0]
                                    - (context.getLeftMargin() + getWidth2() + getInsetX() + getPaddingX());
                                break;
                            default:
                                left = 0;
                                break;
                        }

                        // The pre-increment numbers lists from 1; needsListStart makes the next
                        // text chunk reposition the frame.
                        listWriter = getBuffer().createList( ++listCounter, left, context.getFontLayout() );
                        needsListStart = true;
                    }
                    // Each level gets its style from the list chunk.
                    listWriter.setLevelStyle( list.getListStyle(), getCurrentIndex() );
                }
                else
                {
                    // The end matching a skipped start only clears the flag.
                    if( skipping )
                    {
                        skipping = false;
                        break;
                    }
                    // Leaving level 1 closes the list. The writer gets the final definitions and
                    // overrides, and paragraphPending makes the next paragraph reset the frame.
                    setCurrentIndex( getCurrentIndex() - 1 );
                    if( getCurrentIndex() == 0 )
                    {
                        // finish list at this page
                        listWriter.setListOverrides( getBuffer().getListOverrides() );
                        listWriter.setListDefinitions( getBuffer().getListDefinitions() );
                        listWriter.setClosed( true );
                        listWriter = null;
                        paragraphPending = true;
                        inList = false;
                        listItemValue = -1;
                    }
                }
                bulletPending = false;
                break;
            }
        }
    }

    /**
     * Writes the same paragraph format as a paragraph break, using the last break's indent and
     * spacing. When a leading space is pending, only the factor is set to 1.0 and nothing is
     * written.
     */
    private void writeListParagraphFormat( int width, boolean keepTogether )
    {
        if( !pendingSpace )
        {
            RtfTextWriter.writeParagraph( bodyStream, width, keepTogether );

            int indent = currentParagraph.getFirstLineIndent();
            if( indent != 0 )
            {
                bodyStream.write( BaseUtils.getBytes( "\\fi" ) );
                bodyStream.writeIntAsString( indent );
            }
            // absolute line spacing, Integer.MIN_VALUE if the relative spacing is used
            lineSpacing = currentParagraph.getLineSpacingAbsolute();

            if( lineSpacing == Integer.MIN_VALUE )
            {
                // relative line spacing factor
                lineSpacingFactor = currentParagraph.getLineSpacingRelative();
            }
            else
            {
                RtfTextWriter.writeLineSpacing( bodyStream, lineSpacing, false, 1.0 );
                lineSpacingFactor = 1.0;
            }
        }
        else
        {
            // Continuing text keeps the default factor.
            lineSpacingFactor = 1.0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] renderImage( Image data, byte[] imageData, String altText, Rectangle contentBounds,
        Rectangle bounds, DocStyle style, String tooltip, String linkTarget, String bookmarkName )
        throws ReportException
    {
        boolean imageInFrame = false;
        boolean background = false;

        if( imageInFrame )
        {
            if( style.getBorderStyle( true ) > 0 && style.getBorderColor() != -1 )
            {
                background = true;
            }
        }

        // begin a new memory stream
        if( !inCrosstab )
        {
            // Outside tables a new stream is started; it is registered only when contentBounds is
            // given.
            bodyStream = new MemoryStream();
        }

        // begin frame
        if( contentBounds != null && !inCrosstab )
        {
            // The frame rectangle is computed as for text frames, and a zero height becomes 1.
            context.addObject( 0, bodyStream );
            // calculate document coordinates
            cellBounds[0] = contentBounds.x + context.getLeftMargin() + getWidth2() + getInsetX() + getPaddingX();
            cellBounds[1] = contentBounds.y + context.getTopMargin() + getHeight() + getInsetY() + getPaddingY();
            cellBounds[2] = contentBounds.width;
            cellBounds[3] = (contentBounds.height == 0) ? 1 : contentBounds.height;

            // draw background
            if( !imageInFrame && drawer.writeFrame( cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3],
                style, 0, bodyStream ) )
            {
                // add empty lines to overlay the frame
                int add = 1;
                // When writeFrame reports a frame, empty paragraphs cover it: height / 20 / 24 +
                // 1, so 1000 gives 50 / 24 = 2, plus 1, for 3 paragraph ends.
                int lines = ((contentBounds.height / 20) / 24) + add;
                for( int i = 0; i < lines; ++i )
                {
                    bodyStream.write( RtfTextWriter.parTag );
                }
            }
        }

        // draw the image within the frame
        imageBounds[0] = bounds.x + getWidth2() + getInsetX() + getPaddingX();
        // Image coordinates add offsets, inset and padding but no page margins, unlike the frame;
        // a zero height becomes 1.
        imageBounds[1] = bounds.y + getHeight() + getInsetY() + getPaddingY();
        imageBounds[2] = bounds.width;
        imageBounds[3] = (bounds.height == 0) ? 1 : bounds.height;

        // In tables the image writer is switched to embedded mode and pointed at the table's
        // target stream.
        if( inCrosstab && crosstab != null )
        {
            // Images are embedded into an shape frame and therefore need a new pard tag
            imageWriter.setEmbedded( true );

            if( nestedCrosstab )
            {
                imageWriter.setStream( crosstab.getBorderStream() );
                // Nested images with x above 100 get a left indent of x in the border stream.
                if( bounds.x > 100 )
                {
                    crosstab.getBorderStream().write( RtfSectionWriter.leftIndentTag );
                    crosstab.getBorderStream().writeIntAsString( bounds.x );
                }
            }
            else
            {
                imageWriter.setStream( bodyStream );
            }
        }

        // Images without data write nothing; the frame code still runs.
        if( data != null )
        {
            if( imageInFrame )
            {
                imageWriter.writeFramedImage( data, imageData, altText, cellBounds, imageBounds, style, linkTarget );
            }
            else
            {
                if( inCrosstab )
                {
                    if( !nestedCrosstab )
                    {
                        // In flat tables the image is placed from the table origin, minus the page
                        // margins.
                        imageBounds[0] = crosstabOriginX + bounds.x - context.getLeftMargin();
                        imageBounds[1] = crosstabOriginY + bounds.y - context.getTopMargin();
                        imageWriter.writeImage( data, imageData, altText, imageBounds, true );
                    }
                    else
                    {
                        imageWriter.writeImage( data, imageData, altText, imageBounds, false );
                    }
                }
                else
                {
                    imageWriter.writeImage( data, imageData, altText, imageBounds, true );
                }
            }
        }

        if( inCrosstab && crosstab != null )
        {
            if( !nestedCrosstab )
            {
                bodyStream.write( RtfTextWriter.parTag );
            }
            // After a table image a newline goes to the border stream, flat tables also end the
            // paragraph, and the writer's embedded mode and stream are reset.
            crosstab.getBorderStream().write( 0x0a );

            // done with image
            imageWriter.setEmbedded( false );
            imageWriter.setStream( null );
        }
        else
        {

            // finish frame
            if( data == null && contentBounds != null )
            {
                // A frame without image data is still closed with a paragraph end.
                bodyStream.write( BaseUtils.getBytes( "\n\\par" ) );
            }
        }

        // Clears the frame rectangle so the next element does not reuse it.
        cellBounds[0] = 0;
        cellBounds[1] = 0;
        cellBounds[2] = 0;
        cellBounds[3] = 0;
        // Returns imageData as given. Only when both data and imageData are null is an error
        // logged and null returned.
        if( data == null && imageData == null )
        {
            BaseUtils.error( "RTF: can not get image data" );
            return null;
        }
        return imageData;
    }

    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, DocStyle style, String linkTarget,
        String bookmarkName ) throws ReportException
    {
        // Document coordinates as for text frames.
        int ax = x + context.getLeftMargin() + getWidth2() + getInsetX() + getPaddingX();
        int ay = y + context.getTopMargin() + getHeight() + getInsetY() + getPaddingY();
        // A visible border grows the background by 30 on each side: width 1000 at ax becomes 1060
        // at ax - 30.
        int border = 0;
        if( style.getBorderStyle( true ) > 0 && style.getBorderColor() != -1 )
        {
            border = 30;
        }

        RtfShapeWriter shape = null;
        // In tables only the first cell gets a background shape, placed at the cell position;
        // other cells get none.
        if( inCrosstab )
        {
            if( atFirstCrosstabCell )
            {
                shape = new RtfShapeWriter( cellX, cellY, width, height, style, context, bodyStream );
            }
        }
        else
        {
            // Outside tables the graphics background gets its own registered stream.
            bodyStream = new MemoryStream();
            context.addObject( 0, bodyStream );
            shape = new RtfShapeWriter( ax - border, ay - border, width + 2 * border, height + 2 * border, style,
                context, bodyStream );
        }

        if( shape != null )
        {
            shape.setBorderVisible( false );
            shape.setShapeType( 1 );
            shape.setBackground( true );
            shape.setLink( linkTarget );
            shape.write();
            shape.writeEnd();
        }

        // The encoder size is set before the graphics object is created.
        setEncoderSize( width, height );
        RtfGraphics g;
        // Graphics coordinates exclude page margins. In the first table cell they are offset by x
        // and y from the cell, in other cells they start at the cell, and outside tables they are
        // content-relative.
        if( inCrosstab )
        {
            if( atFirstCrosstabCell )
            {
                g = new RtfGraphics( x + cellX - context.getLeftMargin(), y + cellY - context.getTopMargin(), width,
                    height, context );
            }
            else
            {
                g = new RtfGraphics( cellX - context.getLeftMargin(), cellY - context.getTopMargin(), width, height,
                    context );
            }
        }
        else
        {
            g = new RtfGraphics( x + getWidth2() + getInsetX() + getPaddingX(), y + getHeight() + getInsetY()
                + getPaddingY(), width,
                height, context );
        }
        return g;
    }

    @Override
    public void reportError( Graphics2D g, Exception ex )
    {
        // An error while drawing resets the encoder.
        resetEncoder();
    }

    @Override
    public void drawSignature( int x, int y, int width, int height, DocStyle style, CertificateInfo signature )
        throws ReportException
    {
        // Signatures, unsupported sections and choice fields are rejected with a ReportException.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void endSection2Unsupported() throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void drawChoiceField( int x, int y, int width, int height, DocStyle style, int offset,
        String[] dataString, StyledFontKey fontKey, String fontName ) throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColumnWidths( int top, int left, int[] columnWidths, int[] rowHeights, DocStyle style,
        String linkTarget, String bookmarkName ) throws ReportException
    {
        // Enters table mode; pending list frame restarts are dropped and the list level is reset.
        inCrosstab = true;
        needsListStart = false;
        resetCurrentIndex();
        this.columnWidths = columnWidths;
        this.rowHeights = rowHeights;

        // The table origin is computed from margins, offsets, inset and padding as for other
        // shapes.
        crosstabOriginX = top + context.getLeftMargin() + getWidth2() + getInsetX() + getPaddingX();
        crosstabOriginY = left + context.getTopMargin() + getHeight() + getInsetY() + getPaddingY();

        // One registered stream receives the whole flat table.
        bodyStream = new MemoryStream();
        context.addObject( 0, bodyStream );

        if( style != null )
        {
            // The table background covers the summed widths and heights minus 20 each: columns
            // 1000 and 1500 give a shape width of 2480.
            int width = 0;
            if( columnWidths != null )
            {
                for( int i = 0; i < columnWidths.length; i++ )
                {
                    width += columnWidths[i];
                }
            }
            int height = 0;
            if( rowHeights != null )
            {
                for( int i = 0; i < rowHeights.length; i++ )
                {
                    height += rowHeights[i];
                }
            }

            RtfShapeWriter shape = new RtfShapeWriter( crosstabOriginX, crosstabOriginY, width - 20, height - 20,
                style, context, bodyStream );

            // check if already a background color for this cell has been written or has not been existing
            if( !shape.isAlreadyWritten() )
            {
                // The background is written only if this shape was not written before.
                shape.markWritten();

                shape.setBorderVisible( false ); // no border
                shape.setShapeType( 1 );
                shape.setLink( linkTarget );
                shape.setBackground( true );

                shape.write();
                shape.writeEnd();
            }
            // Remembered so cells with the same back color skip their own background.
            crosstabBackColor = style.getBackColor();
        }

        // The grid has one row per row height and one column per column width.
        cellGrid = new MergedCell[rowHeights.length][columnWidths.length];
        crosstab = new RtfSectionWriter( crosstabOriginX, crosstabOriginY, columnWidths, rowHeights, context,
            nestedCrosstab );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTable() throws ReportException
    {
        // Nested tables finish their section; flat tables write the grid into bodyStream and
        // release it.
        if( nestedCrosstab )
        {
            crosstab.finish();
        }
        else
        {
            crosstab.writeTable( cellGrid, bodyStream );
            cellGrid = null;
        }

        // Leaves table mode, so later frames again open their own streams.
        crosstabBackColor = -1;
        crosstab = null;
        inCrosstab = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginTable()
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginTableRow() throws ReportException
    {
        // Rows are tracked only on the nested path.
        if( nestedCrosstab )
        {
            crosstab.startRow();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTableRow() throws ReportException
    {
        if( nestedCrosstab )
        {
            crosstab.nextRow();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColumnWidths( int[] columnWidths, boolean keep )
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginTableCell( int column, int row, int columnSpan, int rowSpan, CellFormat formatGroup,
        DocStyle style, Insets p, int borders, int margins, String linkTarget, String bookmarkName )
        throws ReportException
    {
        // Only cell 0,0 sets the flag that createGraphics reads.
        if( row == 0 && column == 0 )
        {
            atFirstCrosstabCell = true;
        }
        else
        {
            atFirstCrosstabCell = false;
        }
        // The cell position is the origin plus all earlier widths. Example: widths 1000, 1500, 800
        // and column 2 give origin + 2500.
        int left = crosstabOriginX;
        for( int i = 0; i < column; i++ )
        {
            left += columnWidths[i];
        }
        int top = crosstabOriginY;
        for( int i = 0; i < row; i++ )
        {
            top += rowHeights[i];
        }
        // Padding moves the content start inside the cell.
        cellX = left + ((p == null) ? 0 : p.left);
        cellY = top + ((p == null) ? 0 : p.top);

        // is there text to write or open a new group?
        if( linkTarget != null && linkTarget.length() != 0 )
        {
            // The link target stays active until endTableCell.
            hasNamedText = true;
            textTag = linkTarget;
        }

        if( nestedCrosstab )
        {
            // Nested cells are recorded by the section writer, and border and background go to its
            // border stream.
            crosstab.addCell( column, row, columnSpan, rowSpan, formatGroup, p, borders, margins );

            // write border and background (!)
            drawer.writeCellFrame( style, borders, crosstab.getBorderStream(), false );
        }
        else
        {

            int bgColor = -1;

            // The width passed to MergedCell is the column edge of the last spanned column.
            int cellWidth = crosstab.getColumnEdges()[column + columnSpan - 1];

            // fill the merged area with placeholder cells
            for( int i = 0; i < rowSpan; i++ )
            {
                // Example: a 2 by 2 span at row 1, column 1 fills rows 1 to 2 and columns 1 to 2
                // with placeholders, then the real cell replaces position 1,1.
                for( int j = 0; j < columnSpan; j++ )
                {
                    cellGrid[row + i][column + j] = new MergedCell( row, column, columnSpan, rowSpan, cellWidth, formatGroup, true );
                }
            }

            // and replace empty MergedCell in upper-left coordinate with current value
            cellGrid[row][column] = new MergedCell( row, column, columnSpan, rowSpan, cellWidth, formatGroup, false );

            // crosstab table cell width and line height adjusted by the outer border width
            int width = 0;
            // Size sums the spanned widths and heights. Spans touching the last column or row lose
            // that outer border width.
            int height = 0;
            for( int i = 0; i < columnSpan; i++ )
            {
                width += columnWidths[column + i];
            }
            if( column + columnSpan == columnWidths.length )
            {
                width -= RtfSectionWriter.getBorderWidth( "Right", row, column, cellGrid );
            }
            for( int i = 0; i < rowSpan; i++ )
            {
                height += rowHeights[row + i];
            }
            if( row + rowSpan == rowHeights.length )
            {
                height -= RtfSectionWriter.getBorderWidth( "Bottom", row, column, cellGrid );
            }

            if( formatGroup != null )
            {
                bgColor = formatGroup.getBackColor();
            }

            // A cell background is drawn only when it differs from the table color, enlarged by 20
            // in each direction.
            if( bgColor != -1 && bgColor != crosstabBackColor )
            {
                // draw background
                DocStyle bgStyle = new DocStyle( bgColor );

                RtfShapeWriter shape = new RtfShapeWriter( left, top, width + 20, height + 20, bgStyle, context,
                    bodyStream );

                shape.setShapeType( 1 );
                shape.setBackground( true );
                shape.write();
            }

            // add standard paragraph settings containing an empty space
            // within a group ending with } to allow tabbed coordinates
            // for each item
            bodyStream.write( '{' );
            // Opens a group that endTableCell closes with a paragraph end and a brace.
            bodyStream.write( RtfTextWriter.pardTag );

            // The cell's style becomes the current style, so text chunks that restart the frame
            // use it.
            this.currentStyle = style;
            if( style != null )
            {
                // The frame's inner size subtracts padding: width 1500 with left and right padding
                // 50 gives 1400.
                int cellWidth2 = width
                    + ((p == null) ? 0 : -(p.right + p.left));
                int cellHeight2 = height
                    + ((p == null) ? 0 : -(p.bottom + p.top));

                //	correction to paint dropshadow rect right
                if( style.getBottomStyle() == 2 )
                {
                    // Bottom style 2 adds 40 to the height and moves the top up by 20; a shadow
                    // adds another 60.
                    cellHeight2 += 2 * 20;
                    top -= 1 * 20;
                }

                if( style.hasShadow() )
                {
                    cellHeight2 += 3 * 20;
                }

                // The cell's border flags are passed in the rotation position of writeFrame.
                drawer.writeFrame( left + ((p == null) ? 0 : p.left), top + ((p == null) ? 0 : p.top),
                    cellWidth2, cellHeight2, style, borders, bodyStream );

            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTableCell() throws ReportException
    {
        if( nestedCrosstab )
        {
            // Nested cells close the link group first, then write the cell tag and a newline after
            // the group.
            if( hasNamedText )
            {
                crosstab.getBorderStream().write( RtfTextWriter.groupEndTag );
            }
            // write AFTER group
            crosstab.getBorderStream().write( RtfSectionWriter.cellTag );
            crosstab.getBorderStream().write( 0x0a );
        }
        else
        {
            // write BEFORE table row group end
            if( hasNamedText && textTag != null && textTag.length() != 0 )
            {
                bodyStream.write( RtfTextWriter.groupEndTag );
            }
            // Flat cells close the link group, then the paragraph and the group opened in
            // beginTableCell.
            bodyStream.write( RtfTextWriter.parTag );
            bodyStream.write( '}' );
        }

        // Clears all per-cell state so the link and position of one cell never carry over to the
        // next.
        cellX = 0;
        cellY = 0;
        atFirstCrosstabCell = false;
        hasNamedText = false;
        cellLinkWritten = false;
        textTag = null;
    }

    private void setOffsetX( int offsetX )
    {
        this.offsetX = offsetX;
    }

    /**
     * Returns offsetX; the base class and all coordinate calculations here use this as the
     * horizontal offset.
     */
    @Override
    protected int getWidth2()
    {
        return offsetX;
    }

    private void setOffsetY( int offsetY )
    {
        this.offsetY = offsetY;
    }

    /**
     * Returns offsetY as the vertical offset.
     */
    @Override
    protected int getHeight()
    {
        return offsetY;
    }

    private void setPaddingX( int x )
    {
        paddingX = x;
    }

    private int getPaddingX()
    {
        return paddingX;
    }

    private void setPaddingY( int y )
    {
        paddingY = y;
    }

    private int getPaddingY()
    {
        return paddingY;
    }

    private void setInsetX( int x )
    {
        insetX = x;
    }

    protected int getInsetX()
    {
        return insetX;
    }

    private void setInsetY( int y )
    {
        insetY = y;
    }

    protected int getInsetY()
    {
        return insetY;
    }

    /**
     * A new page drops the list writer, so the next bullet looks the list up again by position.
     */
    @Override
    protected void onPageStart()
    {
        listWriter = null;
    }

    @Override
    FramePositionWriter getWriter()
    {
        return shapeWriter;
    }

    /**
     * Returns a new DocStyle(-1) on each call when no style is set.
     */
    private DocStyle currentStyleOrDefault()
    {
        if( currentStyle != null )
        {
            return currentStyle;
        }
        return new DocStyle( -1 );
    }

    @Override
    public void endPage()
    {
        // nothing to do here
    }

    @Override
    public void drawTextWithFont( int x, int y, int width, int height, DocStyle style, String text, String fontName,
        boolean writeFirst, boolean writeLast ) throws ReportException
    {
        // nothing to do here
    }

}
