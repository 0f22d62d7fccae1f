/*
 * Translates page-drawing callbacks into RTF markup held in memory streams, which the document
 * writer collects in numbered page buffers. Absolute positions add the writer's page margins to
 * three offset layers: the row offset from top-level drawLine calls, the block margin from
 * drawText, and the inner offset from drawLine calls inside a block. drawFormattedText opens a
 * group and frame. drawLayoutElement fills it with paragraphs, bullets, list levels, text runs and
 * images, and endImage closes it. Cross tabs run as drawPolygon, then drawCell and endPage for
 * each cell, then endGroup, which writes the collected cell matrix.
 */
package com.inet.report.renderer.rtf;

import com.inet.font.layout.TextStyle;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BlockChunk;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.ExtendedAdornment;
import com.inet.report.renderer.doc.ExtendedPageDrawer;
import com.inet.report.renderer.rtf.crosstab.CrossTabHeaderCell;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * This class supplies the RTF to paint the elements
 */
class RtfRenderer2 extends RtfBaseRenderer implements ExtendedPageDrawer {

    /**
     * Stream of the most recent line shape from drawLine, registered in page buffer 2; beginBlock
     * drops the reference.
     */
    private MemoryStream   frameStream;

    /**
     * Holds the background or border shape of the current block from drawText; null when the block
     * has neither a back color nor a visible border, and cleared again by endRow.
     */
    private MemoryStream   backgroundStream;

    /**
     * Current target for cell frames and paragraph text. Outside a cross tab, drawFormattedText,
     * drawBorderBox, drawImage and beginGraphics each replace it with a fresh stream. Inside a
     * cross tab the stream from drawPolygon stays in use for every cell, so drawLayoutElement and
     * endImage write into whichever stream was set last.
     */
    private MemoryStream   bodyStream;

    /**
     * List table stream fetched when the first list level opens; the previous list definition is
     * written into it before a new list is created.
     */
    private MemoryStream   listBuffer;

    /**
     * Color of the last line passed to drawLine while at top level.
     */
    private int            frameColor        = -1;

    /**
     * Color of the last line passed to drawLine inside a block; endRow resets it to -1.
     */
    private int            bgColor           = -1;

    /**
     * Absolute x, y, width and height of the current text cell, set by drawFormattedText and
     * drawImage. Layout elements use it to rewrite frames, compute bullet indents and clip images;
     * endImage and drawImage reset all four entries to 0.
     */
    private int[]          cellBounds        = new int[4];

    /**
     * Absolute x, y, width and height of the image being written; the same array is refilled for
     * every image.
     */
    private int[]          imageBounds       = new int[4];

    /**
     * Rotation in degrees of the current formatted text; bullet and text indents are chosen for 0,
     * 90, 270 or any other value, and endImage resets it to 0.
     */
    private int            rotation;

    // style of the current cell
    private Adornment      cellStyle;

    /**
     * Selects the mode in which cell content goes to the CrossTabWriter stream instead of
     * bodyStream; it is also handed to the CrossTabWriter constructor.
     */
    private boolean        nestedInCrossTab  = false;

    /**
     * True between drawPolygon and endGroup; while set, elements share bodyStream and place
     * themselves relative to crossTabX and crossTabY.
     */
    private boolean        inCrossTab        = false;

    /**
     * True only while the cell at column 0, row 0 is being drawn; beginGraphics draws a chart
     * background shape only for that cell.
     */
    private boolean        firstCrossTabCell = false;

    /**
     * Absolute x of the cross tab origin, with page margins and all offsets added.
     */
    private int            crossTabX;

    /**
     * Absolute y of the cross tab origin, with page margins and all offsets added.
     */
    private int            crossTabY;

    /**
     * Absolute x of the current cell's content after its left inset; endPage clears it.
     */
    private int            cellX;

    /**
     * Absolute y of the current cell's content after its top inset; endPage clears it.
     */
    private int            cellY;

    /**
     * Back color of the whole cross tab; drawCell skips a cell background of the same color, and
     * endGroup resets it to -1.
     */
    private int            crossTabBackColor = -1;

    /**
     * Column widths of the current cross tab, summed by drawCell to locate and size cells.
     */
    private int[]          columnWidths;

    /**
     * Row heights of the current cross tab, summed by drawCell to locate and size cells.
     */
    private int[]          rowHeights;

    /**
     * Matrix indexed [row][column] with one header cell entry per grid position, marking merged
     * spans; endGroup writes it out and clears it.
     */
    private CrossTabHeaderCell cellMatrix[][];

    /**
     * Writer of the current cross tab, created by drawPolygon and released by endGroup.
     */
    private CrossTabWriter crossTab;

    /**
     * Set when drawFormattedText opened a bookmark hyperlink; endImage then writes the three extra
     * closing braces and clears it.
     */
    private boolean        hasPendingGroup   = false;

    /**
     * Set by drawCell when the cell has a program link; endPage writes a group end for it and
     * clears it.
     */
    private boolean        hasHyperlink      = false;

    /**
     * Link target of the current cross-tab cell; each text run of the cell opens a new hyperlink
     * with it.
     */
    private String         hyperlinkTarget;

    /**
     * While set, text runs and bullets are dropped and list begin chunks do not nest further; the
     * next list end chunk clears it and leaves the depth unchanged.
     */
    private boolean        listEnded         = false;                          // used
                                                                                // in
                                                                                // Renderer2
                                                                                // to
                                                                                // indicate
                                                                                // that
                                                                                // a
                                                                                // list
                                                                                // has
                                                                                // been
                                                                                // ended
                                                                                // when
                                                                                // the
                                                                                // list
                                                                                // level
                                                                                // is
                                                                                // out
                                                                                // of
                                                                                // range

    private BlockChunk     currentParagraph  = null;

    /**
     * Continued state of the current paragraph chunk; when set, the paragraph chunk writes no
     * paragraph break, and images get the image alignment tag.
     */
    private boolean        paragraphFlag     = false;

    /**
     * Wrapped state of the current paragraph; a wrapped, non-continued paragraph keeps the open
     * paragraph's formatting, and the next text run writes the wrap prefix first.
     */
    private boolean        paragraphWrap     = false;

    /**
     * Keep-together state of the current paragraph chunk.
     */
    private boolean        paragraphKeep     = false;

    /**
     * Wrap text of the current paragraph, handed to the text writer as a prefix for the next run
     * and then reset to empty.
     */
    private String         paragraphText     = "";

    /**
     * True from the first list begin chunk until the outermost list closes.
     */
    private boolean        inListItem        = false;

    /**
     * Value of the last bullet chunk written; -1 until a bullet appears in the current list. A
     * value above 0 together with inListItem makes paragraph chunks continue the item with a
     * space.
     */
    private int            listLevel         = -1;

    /**
     * Set from the paragraph's relative spacing, or to 1.0 when absolute spacing was written or
     * the paragraph wraps, and passed to writeText with each run.
     */
    private double         lineSpacingFactor = 0; // 0 means a value has not
                                                    // been read yet

    private int            lineSpacingAbsolute = 0;

    /**
     * Running list number passed to createList; it is pre-incremented, so the first list gets 1.
     */
    private int            listCounter;

    /**
     * List definition in use. It comes from createList, or from a lookup by x position when a
     * bullet arrives with no current list, and it is written to the list table when the outermost
     * level closes.
     */
    private BulletList     bulletList;

    /**
     * True after a bullet was written and before the next paragraph, list or image chunk; the next
     * text run then writes the bullet indent instead of a frame.
     */
    private boolean        bulletPending     = false;

    /**
     * True from the close of the outermost list until the next paragraph chunk, which then starts
     * a fresh pard and marks the frame for rewriting.
     */
    private boolean        listJustEnded     = false;

    /**
     * Set by drawFormattedText and by a bullet that finds its list by position; while set, the
     * next paragraph chunk writes no break before itself.
     */
    private boolean        atParagraphStart  = false;                          // used
                                                                                // to
                                                                                // ensure
                                                                                // correct
                                                                                // pard
                                                                                // tag
                                                                                // writing
                                                                                // for
                                                                                // text
                                                                                // drawing

    private boolean        listPending       = false;                          // true if the cell frame must be written again before the next text

    /**
     * Row offsets taken from top-level drawLine calls and added to every absolute position.
     */
    private transient int  offsetY;

    private transient int  offsetX;

    /**
     * Offsets taken from drawLine calls made inside a block; endRow resets them to 0.
     */
    private transient int  innerOffsetY;

    private transient int  innerOffsetX;

    /**
     * Block position from drawText, reset by endRow; it is added to absolute positions of the
     * block's elements.
     */
    private int            marginX;

    private int            marginY;

    /**
     * Width of the current block from drawText; drawFormattedText clips inner text widths to it.
     */
    private int            blockWidth;

    private int            blockHeight;

    /**
     * Document writer supplying margins, page size, font table, list table and the page buffers
     * that receive every stream.
     */
    private RtfDocumentWriter context;

    /**
     * Field writer from the document writer; writes cell frames and frame properties.
     */
    private ElementWriter  elementWriter;

    /**
     * Writes image data; it is switched to cell mode with a cell stream for cross-tab images.
     */
    private ImageWriter    imageWriter;

    /**
     * Writes text runs and holds the wrap prefix state between calls.
     */
    private TextRunWriter  controlWriter;

    private RtfPositionWriter shadingWriter;

    /**
     * y position of the bullet, used for text rotated by 90 degrees
     */
    private int            columnHeight;

    /**
     * -1 means no height remembered
     */
    private int pendingLineHeight = -1;

    /**
     * line height for the next text lines
     */
    private int            lineHeight        = -1;

    /**
     * true if the line height changed within the current paragraph
     */
    private boolean        lineHeightChanged;

    /**
     * true if line spacing has been set
     */
    private boolean        hasCustomSpacing  = false;

    /**
     * Creates a renderer for the given document writer
     */
    RtfRenderer2( RtfDocumentWriter context ) {
        // The field writer is taken from the document writer, while the text, image and position
        // writers are created for this renderer; list and cross-tab state start reset.
        this.context = context;
        this.elementWriter = context.getFieldWriter();
        this.controlWriter = new TextRunWriter( context );
        this.imageWriter = new ImageWriter( context );
        this.shadingWriter = new RtfPositionWriter( context );
        listCounter = 0;
        inListItem = false;
        listLevel = -1;
        inCrossTab = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine( int x, int y, int w, int h, int color, boolean vertical ) throws ReportException {
        // At top level the line position becomes the row offset used by all later elements; inside
        // a block it becomes the inner offset. This happens before the alpha check, so a line that
        // is not drawn still moves the offsets.
        if( isTopLevel() ) {
            setOffsetX( x );
            setOffsetY( y );
            frameColor = color;
        } else {
            setInnerOffsetX( x );
            setInnerOffsetY( y );
            bgColor = color;
        }
        // colors with all alpha bits set are not drawn
        if( ( color & 0xFF000000 ) == 0xFF000000 ) {
            return;
        }

        // Inside a block the shape adds the block margin and the row offset: with row offset 500
        // and margin 100, a line at x 20 lands at 620 plus the left page margin.
        int mY = getMarginY();
        int mX = getMarginX();
        if( !isTopLevel() ) {
            // use offsets for background drawing
            mY += getOffsetY();
            mX += getOffsetX();
        }

        // Each drawn line gets its own stream in page buffer 2, the buffer that block backgrounds
        // use too.
        frameStream = new MemoryStream();
        context.addToPageBuffer( 2, frameStream );

        Adornment aw = new Adornment( color );

        // Written as a type 1 rectangle shape with the line color, placed behind the document
        // text.
        ShapeWriter s = new ShapeWriter( x + context.getLeftMargin() + mX, y + context.getTopMargin() + mY, w, h, aw, context,
                frameStream );
        s.writeShapeWithType( 1 );
        s.writeBehindDocument( true );
        s.endShape();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginBlock() throws ReportException {
        // Forgets the last line stream; the stream itself was already handed to the page buffer.
        frameStream = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawText( int x, int y, int w, int h, Adornment s, String text ) throws ReportException {
        // Stores the block position and size for the following elements and leaves top level, so
        // later drawLine calls set inner offsets instead of row offsets.
        setMarginX( x );
        setMarginY( y );
        blockWidth = w;
        blockHeight = h;

        setTopLevel( false );

        int backColor = s.getBackColor();
        // A border counts as visible only with a border color other than -1 and a nonzero style.
        boolean visibleBorder = s.getBorderColor() != -1 && s.getStyle( true ) != 0;

        if( backColor == -1 && !visibleBorder ) {
            // nothing to write
            backgroundStream = null;
        } else {
            backgroundStream = new MemoryStream();
            context.addToPageBuffer( 2, backgroundStream );
            // With a visible border the shape grows by 30 on each side, so a block at 100,100
            // sized 1000 by 500 becomes a shape at 70,70 sized 1060 by 560.
            if( s.getStyle( true ) > 0 && s.getBorderColor() != -1 ) {
                x -= 30;
                y -= 30;
                w += 60;
                h += 60;
            }
            // The shape adds page margins and row offsets but not the block margin, because x and
            // y are already the block position.
            ShapeWriter shape = new ShapeWriter( x + context.getLeftMargin() + getOffsetX(), y + context.getTopMargin() + getOffsetY(), w, h, s,
                    context, backgroundStream );
            shape.setHasShadow( false );
            shape.writeShapeWithType( 1 );
            shape.writeBehindDocument( true );
            shape.endShape();
            shape.writePatternFill();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endRow() throws ReportException {
        setMarginX( 0 );
        setMarginY( 0 );
        setInnerOffsetX( 0 );
        setInnerOffsetY( 0 );
        blockWidth = 0;
        blockHeight = 0;
        bgColor = -1;
        setTopLevel( true );
        backgroundStream = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addHyperlink( int linkStart, String link, String linkTarget ) throws ReportException {
        // not supported yet
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() {
        // not used in rtf
    }

    /**
     * has no effect in RTF
     */
    @Override
    public void setTableColumns( int width, int[] colBounds ) throws ReportException {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endBlock() throws ReportException {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawFormattedText( int x, int y, int width, int height, boolean overflow, Adornment aw, int rotation,
                                   int defaultAlignment, String bookmark, String rtfText, boolean flag ) throws ReportException {

        // Starts a text cell: resets the paragraph state, bullet list and list depth, and marks
        // the paragraph start so that the first paragraph chunk writes no preceding break.
        this.rotation = rotation;

        cellStyle = aw;
        paragraphFlag = false;
        paragraphWrap = false;
        paragraphText = "";
        bulletList = null;
        setListDepth( 0 );
        atParagraphStart = true;

        // Inside a block the width is clipped to the block. For blockWidth 2000, x 100 and width
        // 2500, 2400 exceeds 2000, so width becomes 1900, then 1840 with a double border (style 2)
        // and 1760 if a shadow is added as well.
        if( !isTopLevel() ) {
            if( width - x > blockWidth ) {
                width = blockWidth - x;
                if( aw.getStyle( true ) == 2 ) {
                    width -= 60;
                }
                if( aw.hasShadow() ) {
                    width -= 80;
                }
            }
        }

        int cX = x + context.getLeftMargin() + getOffsetX() + getMarginX() + getInnerOffsetX();
        int cY = y + context.getTopMargin() + getOffsetY() + getMarginY() + getInnerOffsetY();
        // A zero width is raised to 1 so the frame keeps a positive width.
        int cW = width == 0 ? 1 : width;

        // remember cell bounds
        cellBounds[0] = cX;
        cellBounds[1] = cY;
        cellBounds[2] = cW;
        cellBounds[3] = height;

        // Outside a cross tab each cell gets a new stream in page buffer 0; inside one, the stream
        // from drawPolygon is shared by all cells.
        if( !inCrossTab ) {
            bodyStream = new MemoryStream();
            context.addToPageBuffer( 0, bodyStream );
        }

        // start following text in a new group
        bodyStream.write( '{' );
        // write pard tag to ensure alignment remains valid
        bodyStream.write( TextRunWriter.pardTag );

        // In a non-nested cross tab the frame is placed relative to the cross tab origin instead
        // of the page; in nested mode no frame is written here.
        if( inCrossTab && crossTab != null ) {
            if( !nestedInCrossTab ) {
                elementWriter.writeFrame( x + crossTabX, y + crossTabY, cW, height, aw, rotation, bodyStream );
            }
        } else {
            // Height is clipped so the cell ends above the bottom margin and bottom border: with
            // page height 16000, bottom margin 1000, border 20, cY 14000 and height 1500, pH is
            // 14980 and height becomes 980.
            int pH = context.getPageHeight() - context.getBottomMargin() - aw.getBottomBorderWidth();
            if( cY + height > pH ) {
                height = pH - cY;
            }

            // shape and shading
            elementWriter.writeFrame( cX, cY, cW, height, aw, rotation, bodyStream );
            // write bookmark if any
            if( bookmark != null && bookmark.trim().length() != 0 ) {
                RtfUtil.writeHyperlink( bodyStream, bookmark );
                // The bookmark opens groups that endImage closes with the three braces it writes
                // while hasPendingGroup is set.
                hasPendingGroup = true;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endImage() throws ReportException {
        // cleanup
        cellBounds[0] = 0;
        cellBounds[1] = 0;
        cellBounds[2] = 0;
        cellBounds[3] = 0;

        // Rotation and cell style are cleared so the next cell starts unrotated and with the empty
        // fallback style.
        rotation = 0;
        cellStyle = null;

        atParagraphStart = false;

        // paragraph end
        bodyStream.write( TextRunWriter.parTag );

        // end bookmark group if any
        if( hasPendingGroup ) {
            // These three closing braces balance the groups that the bookmark hyperlink in
            // drawFormattedText opened.
            bodyStream.write( BaseUtils.getBytes( "}}}" ) );
            hasPendingGroup = false;
        }

        // close group
        bodyStream.write( '}' );
        // and line break
        bodyStream.write( '\n' );

        // Line height tracking is reset, so the first run of the next cell starts a fresh maximum.
        lineHeight = -1;
        pendingLineHeight = -1;
        lineHeightChanged = false;
        hasCustomSpacing = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawHtmlText( int x, int y, int w, int h, Adornment s, String hyperlink, String alt, boolean isBackground )
            throws ReportException {
        // background
        int shape = 1;
        // Background elements go to page buffer 1, all others to page buffer 0.
        int stream = isBackground ? 1 : 0;

        int rW = s.getRoundingWidth();
        int rH = s.getRoundingHeight();
        int backColor = s.getBackColor();

        // calculate element bounds
        int cX = x + context.getLeftMargin() + getOffsetX() + getMarginX() + getInnerOffsetX();
        int cY = y + context.getTopMargin() + getOffsetY() + getMarginY() + getInnerOffsetY();

        // calculate coordinates
        if( !inCrossTab ) {
            // Outside a cross tab the shape shrinks inside its border line. With line width 20 a
            // double border (style 2) moves the origin by 40 - 10 = 30 and reduces width and
            // height by 60; other styles move it by 10 and reduce by 20.
            int size = s.getLineWidth();
            if( s.getStyle( true ) == 2 ) {
                // complex calculation to draw a double border
                cX += size * 2 - size / 2;
                cY += size * 2 - size / 2;
                w -= size * 3;
                h -= size * 3;
            } else {
                // standard calculation for other borders
                cX += size / 2;
                cY += size / 2;
                w -= size;
                h -= size;
            }
        }

        // draw shape
        MemoryStream ms = null;
        ShapeWriter s1;
        if( inCrossTab && crossTab != null ) {
            if( nestedInCrossTab ) {
                // all elements are relative to the cell
                s1 = new ShapeWriter( x, y, w, h, s, context, crossTab.getStream() );
                // tells shape writer to move component to the group cells
                // coordinates
                s1.setUseCellMargins( true );
            } else {
                // group cell, drawn as index 0
                s1 = new ShapeWriter( x + crossTabX, y + crossTabY, w, h, s, context, bodyStream );
            }
        } else {
            // Outside a cross tab each element gets its own stream, started with a paragraph
            // reset.
            ms = new MemoryStream();
            context.addToPageBuffer( stream, ms );
            // paragraph start
            ms.write( TextRunWriter.pardTag );
            s1 = new ShapeWriter( cX, cY, w, h, s, context, ms );
        }

        // Any rounding gives shape 2. When both roundings are set and the integer quotients h / rH
        // and w / rW are at most 1, shape 3 is used: for w 400, rW 300, h 200, rH 300 the
        // quotients are 1 and 0.
        if( rW != 0 || rH != 0 ) {
            // rounded shape
            shape = 2;
            if( rH != 0 && rW != 0 && h / rH <= 1 && w / rW <= 1 ) {
                shape = 3;
            }

            s1.writeShapeWithType( shape );
        } else {
            // A rectangle without back color is written without a shadow.
            if( backColor == -1 ) {
                s1.setHasShadow( false );
            }
            // rectangle
            s1.writeShapeWithType( 1 );
        }

        // write hyperlink on element shape
        s1.writePictureHyperlink( hyperlink );

        // write behind doc to send items to background
        if( isBackground ) {
            // Background elements always go behind the text; foreground elements do so only
            // outside a cross tab.
            s1.writeBehindDocument( true );
        } else {
            if( !inCrossTab ) {
                s1.writeBehindDocument( true );
            }
        }

        s1.endShape();

        // shading
        if( backColor == -1 && shape == 1 ) {
            s1.writePatternFill();
        }

        if( inCrossTab && crossTab != null ) {
            s1.setUseCellMargins( false );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBorderBox( int x, int y, int w, int h, Adornment s ) throws ReportException {
        // background
        int shape = 20; // frame
        int stream = 0 != 0 ? 1 : 0;

        // check for zero width or height, and ignore
        boolean is0w = w == 0;
        boolean is0h = h == 0;
        // A box with both dimensions zero draws nothing; a box with one zero dimension is drawn as
        // a line.
        if( is0w && is0h ) {
            return;
        }

        int size = s.getLineWidth();
        int border = s.getBorderColor();

        // check if a border must be drawn
        if( s.getStyle( is0h ) == 0 || border == -1 ) {
            return;
        }

        // mod1 and mod2 shift a thick line by half its width across its direction: a horizontal
        // line (h 0) of width 40 moves down by 20, a vertical one (w 0) right by 20. Lines thinner
        // than 20 are not shifted.
        int mod1 = 0;
        int mod2 = 0;

        // adjust rect for large sizes
        if( size >= 20 ) {
            if( is0h ) {
                mod1 = size / 2;
            }
            if( is0w ) {
                mod2 = size / 2;
            }
        }

        // calculate element bounds
        int cX = x + mod2 + context.getLeftMargin() + getOffsetX() + getMarginX() + getInnerOffsetX();
        int cY = y + mod1 + context.getTopMargin() + getOffsetY() + getMarginY() + getInnerOffsetY();

        // calculate coordinates
        if( !inCrossTab && s.getStyle( true ) == 2 ) {
            // complex calculation to draw a double border
            if( is0h ) {
                // A double border moves the line by a further full line width, so a line of width
                // 40 moves another 40.
                cY += size;
            }
            if( is0w ) {
                cX += size;
            }
        }

        // draw shape
        MemoryStream ms = null;
        ShapeWriter s1;
        if( inCrossTab && crossTab != null ) {
            if( nestedInCrossTab ) {
                // all elements are relative to the cell
                s1 = new ShapeWriter( x, y, w, h, s, context, crossTab.getStream() );
                // tells shape writer to move component to the group cells
                // coordinates
                s1.setUseCellMargins( true );
            } else {
                // group cell, drawn as index 0
                s1 = new ShapeWriter( x + crossTabX, y + crossTabY, w, h, s, context, bodyStream );
            }
        } else {
            // paragraph start
            bodyStream = new MemoryStream();
            // The buffer index here evaluates to 0, so the box joins the body buffer; the new
            // stream also becomes the current bodyStream.
            context.addToPageBuffer( stream, bodyStream );
            bodyStream.write( TextRunWriter.pardTag );
            s1 = new ShapeWriter( cX, cY, w, h, s, context, bodyStream );
        }

        // write frame shape
        s1.writeShapeWithType( shape );

        // Unlike the other shapes, this frame is placed in front of the text instead of behind it.
        s1.writeBehindDocument( false );

        s1.endShape();
    }

    @Override
    public void drawLayoutElement( LayoutChunk chunk, int x, int y, int hAlign ) throws ReportException {
        // Dispatches on the chunk type: 1 is a text run (read as TextChunk for font metrics), 2 a
        // paragraph (BlockChunk), 3 a bullet (BulletChunk), 4 a list begin or end (ListChunk) and
        // 6 an image (ImageChunk); other types are ignored.
        switch( chunk.getType() ) {

            case 1:
                // Inside a list, text of an out-of-range level is dropped. A pending bullet makes
                // the run write the bullet indent along the text direction for the current
                // rotation; otherwise a pending frame is rewritten, with a fresh pard unless a
                // list item with a bullet is open.
                if( getListDepth() > 0 ) {
                    if( listEnded ) {
                        return;
                    } else {
                        if( bulletPending ) {
                            switch( rotation ) {
                                case 0:
                                    bulletList.writeIndent( x, getListDepth(), bodyStream );
                                    break;
                                case 270:
                                    bulletList.writeIndent( y, getListDepth(), bodyStream );
                                    break;
                                case 90:
                                    // For 90 degrees the indent counts from the column height
                                    // stored by the bullet, measured back from the text's y.
                                    bulletList.writeIndent( columnHeight - y, getListDepth(), bodyStream );
                                    break;

                                // Other rotations measure from the right cell edge: the cell's
                                // left relative to the offsets, plus the cell width, minus x.
                                default:
                                    bulletList.writeIndent( cellBounds[0]
                                            - ( context.getLeftMargin() + getOffsetX() + getMarginX() + getInnerOffsetX() ) + cellBounds[2]
                                            - x, getListDepth(), bodyStream );
                            }
                        } else if( listPending ) {
                            if( !inListItem || listLevel <= 0 ) {
                                // write paragraph start
                                bodyStream.write( TextRunWriter.pardTag );
                            }
                            currentCellStyle().prepare();
                            elementWriter.writeFrame( cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3], currentCellStyle(), rotation, bodyStream );
                        }
                    }
                } else {
                    // Outside a list, a pending frame, such as the one marked after a list ends,
                    // is written once and then cleared.
                    if( listPending ) {
                        elementWriter.writeFrame( cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3], currentCellStyle(), rotation, bodyStream );
                        listPending = false;
                    }
                }

                // write text
                if( inCrossTab && nestedInCrossTab ) {
                    controlWriter.writeCellText( chunk, x, y, rotation, hyperlinkTarget, crossTab.getStream(), -1 );
                } else {
                    if( inCrossTab && chunk != null ) {
                        // if this is a formatted run in the same cell we need
                        // to close the previous bookmark tag and open a new one
                        RtfUtil.writeHyperlink( bodyStream, hyperlinkTarget );
                    }
                    // The wrap prefix applies only to this run; it is cleared right after, so
                    // later runs of the same paragraph do not repeat it.
                    controlWriter.setPrefixPending( paragraphWrap );
                    controlWriter.setPrefix( paragraphText == null ? "" : paragraphText );
                    int lh = controlWriter.writeText( chunk, hAlign, lineSpacingAbsolute, lineSpacingFactor, bodyStream );
                    controlWriter.setPrefixPending( false );
                    controlWriter.setPrefix( "" );
                    paragraphWrap = false;
                    paragraphText = "";
                    // writeText reports the line height or -1. On -1 the height falls back to
                    // ascent plus descent plus leading of the run's font; reported heights below
                    // 40 are raised to 40.
                    if( lh != -1 ) {
                        // minimum line height of 40 twips
                        if( lh < 40 ) {
                            lh = 40;
                        }

                    } else {
                        // adjust to text height
                        com.inet.font.layout.AbstractFontLayout fl = ( (TextChunk)chunk ).getFontMetrics();
                        lh = fl.getAscent() + fl.getDescent() + fl.getLeading();
                    }
                    // lineHeight keeps the largest run height of the paragraph, and
                    // lineHeightChanged records that the heights differed. Runs of 240 and then
                    // 300 give lineHeight 300 with the flag set; a later run of 200 sets the flag
                    // but keeps 300.
                    if( lineHeight != lh ) {
                        if( lineHeight != -1 ) {
                            lineHeightChanged = true;
                        }
                        if( lh > lineHeight ) {
                            lineHeight = lh;
                        }
                    }
                    // The pending height follows the maximum unless custom spacing was set and the
                    // heights varied. The int compound assignment truncates, so 300 becomes 294
                    // and 245 becomes 240.
                    if( !hasCustomSpacing || !lineHeightChanged ) {
                        pendingLineHeight = lineHeight;
                        // use 98% of the line height
                        pendingLineHeight *= 0.98;
                    }
                }
                break;
            case 2:
                // A paragraph chunk resets the spacing factor and takes over the continued,
                // wrapped, keep-together and wrap-text state of the block.
                lineSpacingFactor = 0;
                currentParagraph = (BlockChunk)chunk;
                paragraphFlag = currentParagraph.isContinued();
                paragraphWrap = currentParagraph.isWrapped();
                paragraphKeep = currentParagraph.isKeepTogether();
                paragraphText = currentParagraph.getWrapText();
                // Wrapped, non-continued paragraphs keep the open paragraph and only set the
                // factor to 1. Other paragraphs end the previous paragraph when needed, then write
                // alignment, first line indent and spacing.
                if( !paragraphWrap || paragraphFlag ) {
                    boolean alignBullet = false;
                    if( !paragraphFlag && !atParagraphStart ) {
                        // Within a list item that already has a bullet, a new paragraph chunk
                        // continues the item with a space; the break skips the resets at the end
                        // of this case, so bulletPending keeps its value.
                        if( inListItem && listLevel > 0 ) {
                            // continue the list item with a space instead of a new paragraph
                            bodyStream.write( ' ' );
                            lineSpacingFactor = 1.0;
                            paragraphWrap = true;
                            break;
                        }
                        // end the previous paragraph
                        if( !inListItem && !bulletPending && pendingLineHeight != -1 ) {
                            bodyStream.write( TextRunWriter.lineSpacingTag );
                            bodyStream.writeIntAsString( -pendingLineHeight );
                            pendingLineHeight = 0;
                        }
                        bodyStream.write( TextRunWriter.parTag );
                        lineHeightChanged = false;
                        lineHeight = -1;
                        bodyStream.write( TextRunWriter.lineSpacingTag );
                        bodyStream.writeIntAsString( 0 );
                        // Right after a list, a non-wrapped paragraph at depth 0 gets a fresh pard
                        // and marks the frame for rewriting before the next text.
                        if( getListDepth() == 0 && listJustEnded && !paragraphWrap ) {
                            // write paragraph start for next, needed for
                            // bullets after lists
                            bodyStream.write( TextRunWriter.pardTag );
                            listPending = true;
                        }
                        // Paragraphs outside lists that are not kept together and do not follow a
                        // list pass true as the bullet flag to writeAlignment.
                        if( !currentParagraph.isKeepTogether() && getListDepth() == 0 && !listJustEnded ) {
                            alignBullet = true;
                        }
                    }
                    if( atParagraphStart ) {
                        atParagraphStart = false;
                    }

                    if( inCrossTab && nestedInCrossTab ) {
                        TextRunWriter.writeAlignment( crossTab.getStream(), hAlign, false );
                    } else {
                        TextRunWriter.writeAlignment( bodyStream, hAlign, alignBullet );
                    }
                    // set first line indent
                    int indent = currentParagraph.getFirstLineIndent();
                    if( indent != 0 ) {
                        bodyStream.write( BaseUtils.getBytes( "\\fi" ) );
                        bodyStream.writeIntAsString( indent );
                    }

                    // Integer.MIN_VALUE marks an unset absolute spacing; the relative factor is
                    // then used, and any factor other than 1.0 counts as custom spacing. An
                    // absolute value also counts as custom spacing.
                    lineSpacingAbsolute = currentParagraph.getLineSpacingAbsolute();
                    if( lineSpacingAbsolute == Integer.MIN_VALUE ) {
                        lineSpacingFactor = currentParagraph.getLineSpacingRelative();
                        if( lineSpacingFactor != 1.0 ) {
                            hasCustomSpacing = true;
                        }
                    } else {
                        TextRunWriter.writeLineSpacing( bodyStream, lineSpacingAbsolute, false, 1.0 );
                        hasCustomSpacing = true;
                        // absolute spacing has already been written
                        lineSpacingFactor = 1.0;
                    }
                } else {
                    lineSpacingFactor = 1.;
                }

                // Every paragraph chunk that does not continue a list item clears the bullet,
                // list-end and paragraph-start markers.
                bulletPending = false;
                listJustEnded = false;
                atParagraphStart = false;
                break;
            case 3:

                // A bullet with no current list, such as the first bullet on a new page, looks up
                // a list by the cell's x relative to the offsets and takes the depth from the
                // bullet's x. If no list is found, a warning is logged and the bullet is skipped.
                if( bulletList == null ) {
                    int xPosition = cellBounds[0] - ( context.getLeftMargin() + getOffsetX() + getMarginX() + getInnerOffsetX() );
                    bulletList = getListTable().findList( xPosition );
                    if( bulletList == null ) {
                        if( BaseUtils.isWarning() ) {
                            BaseUtils.warning( " New Page - bullets: List not found" );
                        }
                        break;
                    }
                    int m = bulletList.getLevel( x );
                    setListDepth( m );
                    atParagraphStart = true;
                }

                // Bullets at an out-of-range level are ignored. Otherwise a bullet inside an item
                // that already has a bullet first starts a new, unwrapped paragraph line.
                if( getListDepth() > 0 ) {
                    if( listEnded ) {
                        // nothing to do
                    } else {
                        bulletPending = true;
                        if( inListItem && listLevel > 0 ) {
                            // start a new line and write its text start
                            // using the paragraph alignment
                            paragraphWrap = false;
                            writeParagraphStart( hAlign, true );
                        }
                        BulletChunk cB = (BulletChunk)chunk;

                        // start bullet
                        switch( rotation ) {
                            case 0:
                                bulletList.setIndent( x, getListDepth() );
                                break;
                            case 90:
                                columnHeight = y;
                                int y1 = cellBounds[1] - ( context.getTopMargin() + getOffsetY() + getMarginY() + getInnerOffsetY() );
                                y = y1 + cellBounds[3] - y;
                                bulletList.setRotatedIndent( -y, getListDepth(), rotation );
                                break;
                            case 270:
                                bulletList.setRotatedIndent( -y, getListDepth(), rotation );
                                break;
                            default:
                                x = cellBounds[0] - ( context.getLeftMargin() + getOffsetX() + getMarginX() + getInnerOffsetX() ) + cellBounds[2] - x;
                                bulletList.setRotatedIndent( -x, getListDepth(), rotation );
                        }
                        bulletList.writeBullet( cB, getListDepth(), bodyStream );
                        // listLevel takes the bullet's value, which later decides whether
                        // paragraph chunks continue the item.
                        listLevel = cB.getValue();
                    }
                }
                break;
            case 4:
                ListChunk lc = (ListChunk)chunk;
                // A list begin chunk first ends an item that already has a bullet. Depth 9 is the
                // maximum; reaching it, or having a negative depth, marks the list as ended
                // instead of nesting further.
                if( lc.isBeginning() ) {
                    // close the previous list item, if any
                    if( inListItem && listLevel > 0 ) {
                        bodyStream.write( TextRunWriter.parTag );
                    }
                    // create new list or increase list level
                    if( getListDepth() == 9 ) {
                        // maximum depth reached
                        listEnded = true;
                        break;
                    } else if( getListDepth() < 0 ) {
                        // invalid list depth
                        listEnded = true;
                        break;
                    } else {
                        inListItem = true;
                        listLevel = -1;
                        setListDepth( getListDepth() + 1 );
                        // Opening the first level writes any previous list into the list table
                        // stream and creates a new list numbered from listCounter.
                        if( getListDepth() == 1 ) {
                            listBuffer = getListTable().getListStream();
                            if( bulletList != null ) {
                                bulletList.writeList( listBuffer );
                                bulletList.writeOverride( getListTable().getOverrideTable() );
                            }
                            // the listX variable is used to keep correct bullet
                            // indent when the first list level does not start at
                            // 0
                            int listX = 0;
                            // For rotation 0 the list starts at the cell's x relative to the
                            // offsets; rotated text starts at 0.
                            switch( rotation ) {
                                case 0:
                                    listX = x;
                                    listX = cellBounds[0] - ( context.getLeftMargin() + getOffsetX() + getMarginX() + getInnerOffsetX() );
                                    break;
                                default:
                                    listX = 0;
                            }
                            bulletList = getListTable().createList( ++listCounter, listX, context.getFontTable() );
                            listPending = true;
                        }
                        // The list type is recorded per depth, so each nested level can carry its
                        // own type.
                        bulletList.setListType( lc.getListType(), getListDepth() );

                    }
                } else {
                    // An end chunk that matches an out-of-range begin only clears listEnded and
                    // leaves the depth unchanged.
                    if( listEnded ) {
                        // just discard the finished list
                        listEnded = false;
                        break;
                    }
                    setListDepth( getListDepth() - 1 );
                    // Closing the outermost level writes the list and its override, closes it, and
                    // resets item and line-height state; listJustEnded then shapes the next
                    // paragraph.
                    if( getListDepth() == 0 ) {
                        bulletList.writeOverride( getListTable().getOverrideTable() );
                        bulletList.writeList( getListTable().getListStream() );
                        bulletList.setClosed( true );
                        bulletList = null;
                        listJustEnded = true;
                        inListItem = false;
                        listLevel = -1;
                        // reset line spacing values
                        lineHeight = -1;
                        pendingLineHeight = -1;
                    }
                }
                // Every list chunk that reaches this point clears bulletPending.
                bulletPending = false;
                break;
            case 6:
                ImageChunk cI = (ImageChunk)chunk;
                Image image = cI.getImage();
                // An image chunk without an image is skipped.
                if( image == null ) {
                    return;
                }
                // The chunk's size is multiplied by 15 and clipped to the cell: a 100 by 50 chunk
                // gives 1500 by 750, and in a cell 1200 wide the width becomes 1200.
                imageBounds[0] = x + context.getLeftMargin() + getOffsetX() + getMarginX() + getInnerOffsetX();
                imageBounds[1] = y + context.getTopMargin() + getOffsetY() + getMarginY() + getInnerOffsetY();
                imageBounds[2] = cI.getWidth() * 15;
                imageBounds[3] = cI.getHeight() * 15;
                // clip the image to the cell
                if( imageBounds[2] > cellBounds[2] ) {
                    imageBounds[2] = cellBounds[2];
                }
                if( imageBounds[3] > cellBounds[3] ) {
                    imageBounds[3] = cellBounds[3];
                }
                // line break
                bodyStream.write( '\n' );
                // Images in a continued paragraph are preceded by the image alignment tag with the
                // value 6.
                if( paragraphFlag ) {
                    bodyStream.write( TextRunWriter.imageAlignTag );
                    bodyStream.writeIntAsString( 6 );
                }
                imageWriter.writeImage( image, imageBounds, bodyStream );

                bulletPending = false;
                break;
        }
    }

    /**
     * Writes the paragraph start (alignment, first line indent and line spacing) to the bodyStream
     *
     * @param hAlign
     *            align
     * @param addBullets
     *            passed to setAlignment
     */
    private void writeParagraphStart( int hAlign, boolean addBullets ) {
        // Like the paragraph case, a non-wrapped paragraph gets alignment, first line indent and
        // spacing, but custom spacing is not recorded here. currentParagraph must already be set
        // by an earlier paragraph chunk.
        if( !paragraphWrap ) {
            TextRunWriter.writeAlignment( bodyStream, hAlign, addBullets );

            // set first line indent
            int indent = currentParagraph.getFirstLineIndent();
            if( indent != 0 ) {
                bodyStream.write( BaseUtils.getBytes( "\\fi" ) );
                bodyStream.writeIntAsString( indent );
            }

            lineSpacingAbsolute = currentParagraph.getLineSpacingAbsolute();
            if( lineSpacingAbsolute == Integer.MIN_VALUE ) {
                lineSpacingFactor = currentParagraph.getLineSpacingRelative();
            } else {
                TextRunWriter.writeLineSpacing( bodyStream, lineSpacingAbsolute, false, 1.0 );
                lineSpacingFactor = 1.0;
            }
        } else {
            lineSpacingFactor = 1.;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] drawImage( Image image, byte[] data, String linkImageUrl, Rectangle cellBounds, Rectangle imageBounds, Adornment s, String program,
                             String bookmark, String altText ) throws ReportException {

        boolean writeBackground = false;
        boolean backgroundNeeded = false;
        if( backgroundNeeded && s.getStyle( true ) > 0 && s.getBorderColor() != -1 ) {
            writeBackground = true;
        }
        // Outside a cross tab each image gets a fresh body stream, which joins page buffer 0 only
        // when cell bounds are given.
        if( !inCrossTab ) {
            bodyStream = new MemoryStream();
        }

        if( cellBounds != null && !inCrossTab ) {
            context.addToPageBuffer( 0, bodyStream );

            // The field cellBounds is filled from the parameter of the same name by adding page
            // margins and offsets; a zero height becomes 1.
            this.cellBounds[0] = cellBounds.x + context.getLeftMargin() + getOffsetX() + getMarginX() + getInnerOffsetX();
            this.cellBounds[1] = cellBounds.y + context.getTopMargin() + getOffsetY() + getMarginY() + getInnerOffsetY();
            this.cellBounds[2] = cellBounds.width;
            this.cellBounds[3] = cellBounds.height == 0 ? 1 : cellBounds.height;

            // shape and shading
            if( !writeBackground ) {
                // When writeFrame returns true, paragraph breaks fill the frame: one plus one per
                // 480 units of cell height, so a height of 1440 gives 1 + 3 = 4 breaks.
                if( elementWriter.writeFrame( this.cellBounds[0], this.cellBounds[1], this.cellBounds[2], this.cellBounds[3], s, 0, bodyStream ) ) {
                    int lines = 1;
                    if( !s.hasShadow() ) {
                    }
                    // one additional paragraph per 24pt of cell height
                    lines += cellBounds.height / 20 / 24;
                    for( int i = 0; i < lines; i++ ) {
                        bodyStream.write( TextRunWriter.parTag );
                    }
                }
            }
        }
        // Image bounds add the offsets but, unlike the cell bounds, not the page margins; a zero
        // height becomes 1.
        this.imageBounds[0] = imageBounds.x + getOffsetX() + getMarginX() + getInnerOffsetX();
        this.imageBounds[1] = imageBounds.y + getOffsetY() + getMarginY() + getInnerOffsetY();
        this.imageBounds[2] = imageBounds.width;
        this.imageBounds[3] = imageBounds.height == 0 ? 1 : imageBounds.height;

        // In a cross tab the image writer switches to cell mode with the cell stream; both are
        // reset after the image is written.
        if( inCrossTab && crossTab != null ) {
            imageWriter.setInCell( true );
            if( nestedInCrossTab ) {
                imageWriter.setCellStream( crossTab.getStream() );
                // add a preceding tab for larger offsets
                if( imageBounds.x > 100 ) {
                    crossTab.getStream().write( CrossTabWriter.tabTag );
                    crossTab.getStream().writeIntAsString( imageBounds.x );
                }
            } else {
                imageWriter.setCellStream( bodyStream );
            }
        }
        if( image != null ) {
            if( writeBackground ) {
                imageWriter.writeImageWithFrame( image, data, linkImageUrl, this.cellBounds, this.imageBounds, s, bookmark );
            } else {
                // A non-nested cross-tab image is positioned from the cross tab origin minus the
                // page margins. The boolean passed to writeImageData is false only in nested mode.
                if( inCrossTab ) {
                    if( !nestedInCrossTab ) {
                        this.imageBounds[0] = crossTabX + imageBounds.x - context.getLeftMargin();
                        this.imageBounds[1] = crossTabY + imageBounds.y - context.getTopMargin();
                        imageWriter.writeImageData( image, data, linkImageUrl, this.imageBounds, true );
                    } else {
                        imageWriter.writeImageData( image, data, linkImageUrl, this.imageBounds, false );
                    }
                } else {
                    imageWriter.writeImageData( image, data, linkImageUrl, this.imageBounds, true );
                }
            }
        }
        // After a non-nested cross-tab image the paragraph is ended for the next cell; outside
        // cross tabs, a frame drawn without an image is closed with a paragraph break.
        if( inCrossTab && crossTab != null ) {
            if( !nestedInCrossTab ) {
                // write paragraph end for next cell
                bodyStream.write( TextRunWriter.parTag );
            }
            crossTab.getStream().write( '\n' );
            imageWriter.setInCell( false );
            imageWriter.setCellStream( null );
        } else {
            if( image == null && cellBounds != null ) {
                bodyStream.write( BaseUtils.getBytes( "\n\\par" ) );
            }

        }

        // cleanup
        this.cellBounds[0] = 0;
        this.cellBounds[1] = 0;
        this.cellBounds[2] = 0;
        this.cellBounds[3] = 0;

        // The image data is returned as passed; only when both image and data are null is an error
        // logged and null returned.
        if( image != null || data != null ) {
            return data;
        }

        BaseUtils.error( "RTF: can not get image data" );
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D beginGraphics( int x, int y, int w, int h, Adornment s, String actionProgram, String bookmark ) throws ReportException {

        // Absolute position of the chart background; with a visible border the shape grows by 30
        // on every side, so w 1000 becomes 1060.
        int xTemp = x + context.getLeftMargin() + getOffsetX() + getMarginX() + getInnerOffsetX();
        int yTemp = y + context.getTopMargin() + getOffsetY() + getMarginY() + getInnerOffsetY();

        int addon = 0;
        if( s.getStyle( true ) > 0 && s.getBorderColor() != -1 ) {
            addon = 30;
        }

        // draw shape to background
        ShapeWriter s1 = null;
        // Inside a cross tab only the first cell draws the background shape, at the cell origin;
        // outside, a fresh stream in page buffer 0 holds it.
        if( inCrossTab ) {
            if( firstCrossTabCell ) {
                s1 = new ShapeWriter( cellX, cellY, w, h, s, context, bodyStream );
            }
        } else {
            bodyStream = new MemoryStream();
            context.addToPageBuffer( 0, bodyStream );
            s1 = new ShapeWriter( xTemp - addon, yTemp - addon, w + 2 * addon, h + 2 * addon, s, context, bodyStream );
        }
        if( s1 != null ) {
            s1.setHasShadow( false );
            s1.writeShapeWithType( 1 );
            s1.writeBehindDocument( true );
            s1.writePictureHyperlink( actionProgram );
            s1.endShape();
            s1.writePatternFill();
        }

        // Records the chart size in the base renderer before the drawing surface is created.
        setGraphicsSize( w, h );

        PlaceholderBox chart;
        // The returned PlaceholderBox takes positions without page margins. In the first cross-tab
        // cell the element offset is added to the cell origin; other cells use the cell origin
        // alone.
        if( inCrossTab ) {
            if( firstCrossTabCell ) {
                chart = new PlaceholderBox( x + cellX - context.getLeftMargin(), y + cellY - context.getTopMargin(), w, h, context );
            } else {
                chart = new PlaceholderBox( cellX - context.getLeftMargin(), cellY - context.getTopMargin(), w, h, context );
            }
        } else {
            // use internal offsets
            chart = new PlaceholderBox( x + getOffsetX() + getMarginX() + getInnerOffsetX(), y + getOffsetY() + getMarginY() + getInnerOffsetY(), w, h, context );
        }

        return chart;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleGraphicsError( Graphics2D gr, Exception error ) {
        // Resets the graphics state that beginGraphics recorded through setGraphicsSize.
        resetGraphics();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawSignature( int x, int y, int w, int h, Adornment a, CertificateInfo certificate ) throws ReportException {
        // Signatures cannot be written in this format, so calling this fails with a
        // ReportException.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endSignature() throws ReportException {
        // Fails with a ReportException, matching drawSignature.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawTextLayout( int x, int y, int w, int h, Adornment a, int align, String[] text, TextStyle style, String program )
            throws ReportException {
        // Text layouts cannot be written in this format, so calling this fails with a
        // ReportException.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolygon( int x, int y, int[] cols, int[] rows, Adornment a, String program, String bookmark ) throws ReportException {
        // Starts a cross tab: open lists are closed, no frame stays pending, the grid sizes are
        // kept for drawCell, and the origin is made absolute.
        inCrossTab = true;
        listPending = false;
        closeLists();
        // do not draw cross tab - it will be drawn later on
        columnWidths = cols;
        rowHeights = rows;
        // shift coordinates by margins
        crossTabX = x + context.getLeftMargin() + getOffsetX() + getMarginX() + getInnerOffsetX();
        crossTabY = y + context.getTopMargin() + getOffsetY() + getMarginY() + getInnerOffsetY();

        // All cells of a non-nested cross tab write into this one stream in page buffer 0.
        bodyStream = new MemoryStream();
        context.addToPageBuffer( 0, bodyStream );

        // write the crosstab background, 20x20 twips smaller than the real background size
        if( a != null ) {
            // The background covers the summed column widths and row heights minus 20, and a null
            // array counts as 0: columns 1000 and 2000 give a width of 2980. expandBounds is
            // applied before writing, and transparent backgrounds are skipped.
            int crossW = 0;
            if( cols != null ) {
                for( int i = 0; i < cols.length; i++ ) {
                    crossW += cols[i];
                }
            }
            int crossH = 0;
            if( rows != null ) {
                for( int i = 0; i < rows.length; i++ ) {
                    crossH += rows[i];
                }
            }
            ShapeWriter s1 = new ShapeWriter( crossTabX, crossTabY, crossW - 20, crossH - 20, a, context, bodyStream );
            if( !s1.isTransparent() ) {
                s1.expandBounds();
                s1.setHasShadow( false );
                s1.writeShapeWithType( 1 );
                s1.writePictureHyperlink( program );
                s1.writeBehindDocument( true );
                s1.endShape();
                s1.writePatternFill();
            }
            // Kept so drawCell can leave out cell backgrounds that repeat this color.
            crossTabBackColor = a.getBackColor();
        }
        // The matrix is sized from rows and cols, so both arrays must be non-null at this point,
        // whether or not an adornment was given.
        cellMatrix = new CrossTabHeaderCell[rows.length][cols.length];
        crossTab = new CrossTabWriter( crossTabX, crossTabY, cols, rows, context, nestedInCrossTab );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endGroup() throws ReportException {
        // A non-nested cross tab is written at the end from the collected cell matrix, while the
        // nested writer only finishes. Afterwards the cross-tab state is cleared, so following
        // elements create their own streams again.
        if( nestedInCrossTab ) {
            crossTab.finish();
        } else {
            crossTab.writeCells( cellMatrix, bodyStream );
            cellMatrix = null;
        }
        crossTabBackColor = -1;
        crossTab = null;
        inCrossTab = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginPage() throws ReportException {
        // In nested mode starts a new cross-tab row; otherwise nothing is written.
        if( nestedInCrossTab ) {
            crossTab.startRow();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginGroup() throws ReportException {
        // In nested mode starts a new cross-tab cell; otherwise nothing is written.
        if( nestedInCrossTab ) {
            crossTab.startCell();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawCell( int colNo, int rowNo, int dx, int dy, ExtendedAdornment backColor, Adornment a, Insets insets, int rotation, int hAlign,
                          String program, String bookmark ) throws ReportException {
        if( rowNo == 0 && colNo == 0 ) {
            // very first cell of the cross tab
            firstCrossTabCell = true;
        } else {
            firstCrossTabCell = false;
        }
        // shift coordinates by margins
        int crossX = crossTabX;
        // The cell origin is the cross tab origin plus the sizes of all earlier columns and rows:
        // with widths 1000 and 1500, column 2 starts at crossTabX + 2500.
        for( int i = 0; i < colNo; i++ ) {
            crossX += columnWidths[i];
        }
        int crossY = crossTabY;
        for( int i = 0; i < rowNo; i++ ) {
            crossY += rowHeights[i];
        }
        // start of the cell content inside the insets
        cellX = crossX + ( insets == null ? 0 : insets.left );
        cellY = crossY + ( insets == null ? 0 : insets.top );

        // A non-empty program becomes the link target for the cell's text runs; endPage closes the
        // link group.
        if( program != null && program.length() != 0 ) {
            hasHyperlink = true;
            hyperlinkTarget = program;
        }

        if( nestedInCrossTab ) {
            crossTab.beginCell( colNo, rowNo, dx, dy, backColor, insets, rotation, hAlign );
            elementWriter.writeFrameProperties( a, rotation, crossTab.getStream(), false );
        } else {
            // rowEnd is the column end of the last spanned column, so colNo 1 with dx 2 uses the
            // end of column 2.
            int rowEnd = crossTab.getColumnEnds()[colNo + dx - 1];
            // fill the cell matrix to merge cells
            for( int y = 0; y < dy; y++ ) {
                for( int x = 0; x < dx; x++ ) {
                    cellMatrix[rowNo + y][colNo + x] = new CrossTabHeaderCell( rowNo, colNo, dx, dy, rowEnd, backColor, true );
                }
            }
            // Every grid position covered by the span is first marked as a continuation (true);
            // the origin position is then replaced with an entry marked false.
            cellMatrix[rowNo][colNo] = new CrossTabHeaderCell( rowNo, colNo, dx, dy, rowEnd, backColor, false );

            int cellWidth = 0;
            int cellHeight = 0;

            // for each column in cell
            for( int i = 0; i < dx; i++ ) {
                // Width sums the spanned columns: colNo 1 with dx 2 over widths 1000, 1500 and 800
                // gives 2300. Because the span reaches the last column, the right border width
                // read from the matrix is subtracted.
                cellWidth += columnWidths[colNo + i];
            }
            // last column: subtract the separator at the right
            if( colNo + dx == columnWidths.length ) {
                cellWidth -= CrossTabWriter.getBorderWidth( "Right", rowNo, colNo, cellMatrix );
            }

            // for each row in cell
            for( int i = 0; i < dy; i++ ) {
                cellHeight += rowHeights[rowNo + i];
            }
            // last row: subtract the separator at the bottom
            if( rowNo + dy == rowHeights.length ) {
                cellHeight -= CrossTabWriter.getBorderWidth( "Bottom", rowNo, colNo, cellMatrix );
            }

            int eBackColor = -1;
            if( backColor != null ) {
                eBackColor = backColor.getBackColor();
            }
            // A cell background is drawn only when its color is set and differs from the cross tab
            // background, so cells that repeat the cross tab color add no shape.
            if( eBackColor != -1 && eBackColor != crossTabBackColor ) {
                // draw background for this cell
                Adornment aw = new Adornment( eBackColor );
                // to hide the crosstab grid, the background is expanded 10 Tw on each side
                ShapeWriter s1 = new ShapeWriter( crossX, crossY, cellWidth + 20, cellHeight + 20, aw, context, bodyStream );
                s1.writeShapeWithType( 1 );
                s1.writeBehindDocument( true );
                s1.endShape();
            }

            // write group for this cell
            bodyStream.write( '{' );
            bodyStream.write( TextRunWriter.pardTag );

            // The cell style is kept for the text runs. The frame shrinks by the insets; a double
            // bottom border adds 40 to the height and moves the frame up 20, and a shadow adds 60.
            this.cellStyle = a;
            if( a != null ) {
                cellWidth += insets == null ? 0 : -insets.right - insets.left;
                cellHeight += insets == null ? 0 : -insets.bottom - insets.top;

                if( a.getBottomStyle() == 2 ) {
                    // double border at the bottom of the cell
                    cellHeight += 40;
                    crossY -= 20;
                }
                if( a.hasShadow() ) {
                    cellHeight += 60;
                }

                elementWriter.writeFrame( crossX + ( insets == null ? 0 : insets.left ), crossY + ( insets == null ? 0 : insets.top ), cellWidth,
                        cellHeight, a, rotation, bodyStream );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage() throws ReportException {
        // check if nested
        if( nestedInCrossTab ) {
            // write end tag if a hyperlink had been written
            if( hasHyperlink ) {
                // Closes the link group opened by the cell's text runs before ending the cell.
                crossTab.getStream().write( TextRunWriter.groupEnd );
            }
            crossTab.getStream().write( CrossTabWriter.cellEndTag );
            crossTab.getStream().write( '\n' );
        } else {
            // write end cell if a hyperlink had been written
            if( hasHyperlink && hyperlinkTarget != null && hyperlinkTarget.length() != 0 ) {
                bodyStream.write( TextRunWriter.groupEnd );
            }
            // close paragraph and group
            bodyStream.write( TextRunWriter.parTag );
            bodyStream.write( '}' );
        }

        // clear cell details after each cell
        this.cellX = 0;
        this.cellY = 0;
        // Clearing the link state here keeps one cell's program from applying to the next cell.
        firstCrossTabCell = false;
        hasHyperlink = false;
        hyperlinkTarget = null;
    }

    /**
     * @param polygon
     * @param clip
     */
    @Override
    public void setClipPolygon( int[] polygon, boolean clip ) {
        // not supported yet
    }

    /**
     * @see com.inet.report.renderer.doc.ExtendedPageDrawer#beginClip()
     */
    @Override
    public void beginClip() {
        // not supported yet
    }

    /**
     * Set the offset x-value
     *
     * @param x
     *            as offset
     */
    private void setOffsetX( int x ) {
        offsetX = x;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getOffsetX() {
        // Overrides the base accessor with the row offset that top-level drawLine calls set.
        return offsetX;
    }

    /**
     * Set the offset y-value
     *
     * @param y
     *            as offset
     */
    private void setOffsetY( int y ) {
        offsetY = y;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getOffsetY() {
        // Overrides the base accessor with the row offset that top-level drawLine calls set.
        return offsetY;
    }

    /**
     * @param x
     */
    private void setInnerOffsetX( int x ) {
        this.innerOffsetX = x;
    }

    /**
     * @return
     */
    private int getInnerOffsetX() {
        return innerOffsetX;
    }

    /**
     * @param y
     */
    private void setInnerOffsetY( int y ) {
        this.innerOffsetY = y;
    }

    /**
     * @return
     */
    private int getInnerOffsetY() {
        return innerOffsetY;
    }

    /**
     * Set the offset x-value for background painting
     *
     * @param x
     *            as offset
     */
    private void setMarginX( int x ) {
        marginX = x;
    }

    /**
     * Get the margin x offset
     *
     * @return x as offset
     */
    protected int getMarginX() {
        return marginX;
    }

    /**
     * Set the offset y-value for background painting
     *
     * @param y
     *            as offset
     */
    private void setMarginY( int y ) {
        marginY = y;
    }

    /**
     * Get the margin y offset
     *
     * @return y as offset
     */
    protected int getMarginY() {
        return marginY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void resetBulletList() {
        // Drops the current list, so the next bullet looks its list up again by position.
        bulletList = null;
    }

    @Override
    RtfPositionWriter getShadingWriter() {
        return shadingWriter;
    }

    /**
     * Returns the current cell style or an empty style if none is set
     *
     * @return Adornment
     */
    private Adornment currentCellStyle() {
        // Returns a new empty style with back color -1 when no cell style is set, so callers never
        // receive null.
        if( cellStyle != null ) {
            return cellStyle;
        }
        return new Adornment( -1 );
    }

    @Override
    public void endClip() {
        // not supported yet
    }

    @Override
    public void drawBorderLinks( int xStart, int yStart, int xLen, int yLen, Adornment frame, String link, String linkImageUrl, boolean isVertical,
                                 boolean isGraphics ) throws ReportException {
        // not supported yet
    }

    @Override
    void resetLineHeight() {
        // Performs the same line-height reset that endImage does at the end of a cell.
        lineHeight = -1;
        pendingLineHeight = -1;
        lineHeightChanged = false;
        hasCustomSpacing = false;
    }
}
