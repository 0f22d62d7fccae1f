/*
 * Turns the renderer's layout calls into RTF fragments and adds each fragment to the
 * RTFDocumentWriter in its own MemoryStream. Every position is made absolute by adding the
 * writer's page margins, the main-section offset, the subreport origin and the sub-section offset.
 * Text follows a fixed call order: startTextBox opens a stream and an RTF group, drawChunk writes
 * text, line-break, bullet, list and image chunks into it, and endTextBox closes the group. List
 * nesting, the current bullet format and the pending paragraph state carry over from one chunk to
 * the next through fields. A crosstab runs from startTable through
 * startRow/startCell/endCell/endRow to endTable, and transformCTtoRTFTable decides whether cell
 * content goes to the RTFCTWriter's cell stream or becomes shapes placed absolutely in the table
 * stream.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.rtf.crosstab.CTMasterCell;
import com.inet.report.util.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

public class RTFStyledLayout extends RTFLayout implements StyledLayout
{
    /**
     * Holds the section background shape made by startContainer; endContainer drops the reference.
     */
    private MemoryStream secBdrStream;

    /**
     * Holds the subreport border and background shape; it is null when startSubreport finds
     * nothing visible to draw.
     */
    private MemoryStream subBdrStream;

    /**
     * Shared target for text, chunks and cell content. startTextBox (outside a crosstab),
     * drawLine, drawImage, createGraphics and startTable each replace it, so drawChunk writes into
     * whichever stream was set last.
     */
    private MemoryStream currentMemorystream;

    /**
     * List table from initListTable, made when a first-level list starts; the previous bullet
     * format is finished into it.
     */
    private MemoryStream listTable;

    /**
     * -1 until startContainer runs in main mode; it then holds that container's back color.
     */
    private int sectionColor = -1;

    private int sectionColor_Sub = -1;

    /**
     * Absolute x, y, width and height of the current text box or image. drawChunk uses them to
     * clip images, place bullets and captions, and repeat the back box. endTextBox and drawImage
     * set all four back to zero.
     */
    private int[] clipImageChunk = new int[4];

    /**
     * Scratch bounds for the image currently being written, rebuilt on every image chunk and every
     * drawImage call.
     */
    private int[] imageBounds = new int[4];

    /**
     * Rotation of the current text box. drawChunk picks the bullet and caption placement from it:
     * 0, 90, 270, or any other value.
     */
    private int rotation;

    /**
     * The y of the last bullet drawn in a 90-degree box; the caption that follows measures its
     * position from it.
     */
    private int yRota;

    private int glyphOrientation;

    /**
     * Formatting of the current text box or crosstab cell, kept so the back box can be written
     * again inside lists.
     */
    private Adornment currentAdornment;

    /**
     * The layout will transform CT to RTF table if true, or use a static cell/table position for each
     * CT table cell if false.
     */
    private boolean transformCTtoRTFTable = false;

    /**
     * The layout is in a crosstab.
     */
    private boolean isCrossTab = false;

    /**
     * True if it's a description(upper left) shape of crosstab
     */
    private boolean isDescriptionSection = false;

    /**
     * Crosstab origin to lay out
     */
    private int tableX;

    /**
     * Absolute y of the crosstab origin, page margin and all offsets included, like tableX.
     */
    private int tableY;

    /**
     * Crosstab cell origin
     */
    private int cellX;

    /**
     * Absolute y of the current cell origin with top padding included, set by startCell and reset
     * to 0 by endCell.
     */
    private int cellY;

    /**
     * Current background color of crosstab
     */
    private int tableColor = -1;

    /**
     * Crosstab column widths
     */
    private int[] colWidths;

    /**
     * Crosstab row heights
     */
    private int[] rowHeights;

    /**
     * Grid of CTMasterCell indexed [row][column]. startCell fills it when cells are not turned
     * into an RTF table, and endTable passes it to generateGridlines.
     */
    private CTMasterCell[][] cellAdornments;

    /**
     * Non-null only between startTable and endTable; crosstab branches check it before they write
     * to the cell stream.
     */
    private RTFCTWriter rtfCTWriter;

    /**
     * hyperlink flag for textBox
     */
    private boolean hasTextHyperlink = false;

    /**
     * hyperlink flag for crosstab
     */
    private boolean hasCellHyperlink = false;

    /**
     * hyperlink if crosstab cell hyperlink
     */
    private String cellHyperlink;

    /**
     * Ignore invalid list level
     */
    private boolean ignoreInvalidLevel = false;

    /**
     * Last line break chunk processed
     */
    private LineBreakChunk par_chunk = null;

    /**
     * First line of text flag
     */
    private boolean firstLine = false;

    /**
     * Word wrap flag
     */
    private boolean wordWrapLineBreak = false;

    /**
     * Line break only flag
     */
    private boolean isOnlyLineBreak = false;

    /**
     * Word wrap difference string
     */
    private String wordWrapDiff = "";

    /**
     * Current element is in a bullet list
     */
    private boolean isBulletList = false;

    /**
     * Value of the last bullet
     */
    private int bulletValue = -1;

    /**
     * Relative line spacing
     */
    private double relativeLineSpacingToSet = 0;

    /**
     * Line spacing in twips
     */
    private int lineSpacingTwips = 0;

    /**
     * Goes up by one each time a first-level list begins and is passed to createRTFBulletFormat,
     * so each list in the layout gets a higher number.
     */
    private int numerationCount;

    /**
     * Bullet format of the list in progress. A first-level list tag or a lookup in a bullet chunk
     * sets it, and the end of the outermost list clears it to null.
     */
    private RTFBulletFormat rtfFormat;

    /** Previous chunk was a bullet text */
    private boolean bulletChunkBefore = false;

    /** First element after a list */
    private boolean listJustFinished = false;

    /** Start of any text element */
    private boolean startTextElement = false;

    /**
     * When true, the next text chunk writes the back box again so that a list paragraph keeps the
     * box's adornment. Outside a list one text chunk clears it; inside a list it stays set.
     */
    private boolean repeatAdornment = false;

    /**
     * Origin of the current main section, set by startContainer in main mode and added to every
     * position.
     */
    private transient int y_Offset;

    private transient int x_Offset;

    private transient int y_Offset_Sub;

    /**
     * Origin of the current section inside a subreport; endSubreport sets it back to 0.
     */
    private transient int x_Offset_Sub;

    /**
     * Subreport origin and size from startSubreport. They are zero in main mode, so adding them
     * changes nothing there.
     */
    private int sub_x;

    private int sub_y;

    private int sub_width;

    private int sub_height;

    /**
     * Writer that all streams are added to and that supplies the margins, page size and handlers.
     */
    private RTFDocumentWriter writer;

    private RTFBox boxHandler;

    private RTFImage imageHandler;

    private RTFText textHandler;

    private RTFFrame currentFrame;

    /**
     * The box handler is shared with the writer, while the text, image and frame handlers are made
     * here for this layout, each bound to the same writer.
     */
    RTFStyledLayout( RTFDocumentWriter writer )
    {
        this.writer = writer;
        this.boxHandler = writer.getBoxHandler();
        this.textHandler = new RTFText( writer );
        this.imageHandler = new RTFImage( writer );
        this.currentFrame = new RTFFrame( writer );
        numerationCount = 0;
        isBulletList = false;
        bulletValue = -1;
        isCrossTab = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startContainer( int x, int y, int width, int height, int backColor, boolean isMainAndDataSection )
        throws ReportException
    {
        // set relative origins for sub section layout
        // (these are added everywhere elements are drawn on the document)
        if( isMain() )
        {
            // In main mode the container sets the section offsets; inside a subreport it sets the
            // separate sub offsets, so the two levels add up.
            setXOffset( x );
            setYOffset( y );
            sectionColor = backColor;
        }
        else
        {
            setXOffsetSub( x );
            setYOffsetSub( y );
            sectionColor_Sub = backColor;
        }

        // Any back color whose top byte is all ones, -1 among them, returns before a stream or
        // shape is made, so no background shape is drawn for it. The offsets above are still set.
        if( ( backColor & 0xFF000000 ) == 0xFF000000 )
        {
            return;
        }

        // The shape is placed from the subreport origin. Inside a subreport the main-section
        // offsets are added too, because the sub container sits inside that section.
        int sub_Offset_X = getSubX();
        int sub_Offset_Y = getSubY();
        if( !isMain() )
        {
            sub_Offset_X += getXOffset();
            sub_Offset_Y += getYOffset();
        }

        // The stream is added to the writer before the shape writes into it, so the shape's bytes
        // land in a stream the writer already holds.
        secBdrStream = new MemoryStream();
        writer.addObject( 2, secBdrStream );
        Adornment adornment = new Adornment( backColor );

        // Example: left margin 1440, x 100, no subreport and main mode gives a shape x of 1540.
        RTFShape shape = new RTFShape( x + writer.getLeftMargin() + sub_Offset_X,
            y + writer.getTopMargin() + sub_Offset_Y, width, height, adornment, writer, secBdrStream );
        shape.drawShape( 1 );
        shape.drawBehindDocument( true );
        shape.endShape();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endContainer() throws ReportException
    {
        // Only the stream reference is dropped; the offsets and section color stay until the next
        // startContainer or endSubreport.
        secBdrStream = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startSubreport( int x, int y, int width, int height, Adornment adornment, String id )
        throws ReportException
    {
        // set relative origin for subreport
        setSubX( x );
        // The origin and size stored here are added to every later element position and clip text
        // boxes until endSubreport.
        setSubY( y );
        sub_width = width;
        sub_height = height;
        // Leaving main mode sends later startContainer calls to the sub offsets instead of the
        // main ones.
        setIsMain( false );

        // shape
        int backColor = adornment.getBackColor();
        int lineColor = adornment.getBorderColor();
        int lineStyle = adornment.getLineStyle( true );
        // A subreport needs a shape only if it has a back color, or a border color together with a
        // line style other than 0.
        boolean isVisible = backColor != -1 || ( lineColor != -1 && lineStyle != 0 );

        if( !isVisible )
        {
            subBdrStream = null;
        }
        else
        {
            subBdrStream = new MemoryStream();
            writer.addObject( 2, subBdrStream );

            // With a border the shape grows by 30 on each side. Example: x 200 and width 1000
            // become x 170 and width 1060.
            if( adornment.getLineStyle( true ) > 0 && adornment.getBorderColor() != -1 )
            {
                x -= 30;
                y -= 30;
                width += 60;
                height += 60;
            }
            // Only the main-section offsets are added here, because the subreport origin is the x
            // and y themselves.
            RTFShape shape = new RTFShape( x + writer.getLeftMargin() + getXOffset(),
                y + writer.getTopMargin() + getYOffset(), width, height, adornment, writer, subBdrStream );
            // The shadow is turned off while the shape is drawn and written afterwards with
            // drawBoxShadow, after endShape.
            shape.setDrawShadow( false );
            shape.drawShape( 1 );
            shape.drawBehindDocument( true );
            shape.endShape();
            shape.drawBoxShadow();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endSubreport() throws ReportException
    {
        // reset x/y offsets
        setSubX( 0 );
        // Clearing every sub value makes the getSubX, getSubY and sub-offset terms add zero to
        // positions in main mode again.
        setSubY( 0 );
        setXOffsetSub( 0 );
        setYOffsetSub( 0 );
        sub_width = 0;
        sub_height = 0;
        sectionColor_Sub = -1;
        setIsMain( true );
        subBdrStream = null;
    }

    /**
     * Groups and bands produce no RTF output here, because element positions already arrive with
     * their section offsets.
     */
    @Override
    public void startGroup( int groupIndex, String id, String name ) throws ReportException
    {
    }

    @Override
    public void endGroup()
    {
    }

    @Override
    public void startBand( int index, int[] indices ) throws ReportException
    {
    }

    @Override
    public void endBand() throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startTextBox( int x, int y, int width, int height, boolean multiline, Adornment currentFormatting,
        int rotation, int glyphOrientation, String hyperlink, String name, boolean keepTogether )
        throws ReportException
    {
        // textbox
        this.rotation = rotation;
        // Each text box starts with fresh word-wrap, bullet-format and list-level state.
        // startTextElement tells the first line-break chunk not to close a paragraph.
        this.glyphOrientation = glyphOrientation;
        this.currentAdornment = currentFormatting;
        firstLine = false;
        wordWrapLineBreak = false;
        wordWrapDiff = "";
        rtfFormat = null;
        setCurrentListLevel( 0 );
        startTextElement = true;
        // In a subreport a box that runs past the subreport's right edge is cut to fit. Example:
        // sub_width 5000, x 4000, width 1500 gives width 1000, then 940 with line style 2 and 860
        // with a shadow as well.
        if( !isMain() )
        {
            if( x + width > sub_width )
            {
                width = sub_width - x;
                if( currentFormatting.getLineStyle( true ) == 2 )
                {
                    width -= 60;
                }
                if( currentFormatting.isShadow() )
                {
                    width -= 80;
                }
            }
        }

        // Absolute position: page margin plus main-section offset, subreport origin and
        // sub-section offset.
        int xOffset = x + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
        int yOffset = y + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub();
        // A width of 0 becomes 1, so the bounds stored below never hold a zero width.
        width = width == 0 ? 1 : width;

        // remember bounds
        clipImageChunk[0] = xOffset;
        // These bounds stay in place for the chunks that follow, to clip images, place bullets and
        // repeat the back box, until endTextBox sets them back to zero.
        clipImageChunk[1] = yOffset;
        clipImageChunk[2] = width;
        clipImageChunk[3] = height;

        // RTF specific
        if( isCrossTab )
        {
            // no new stream generation in a cross tab
        }
        else
        {
            // Outside a crosstab each text box gets its own stream as object 0. Inside one, text
            // goes into the table stream that startTable made, within the group startCell opened.
            currentMemorystream = new MemoryStream();
            writer.addObject( 0, currentMemorystream );
        }

        // Opens the box's group, which endTextBox closes with '}'.
        currentMemorystream.write( '{' );
        currentMemorystream.write( RTFText.SLPARD );

        if( isCrossTab && rtfCTWriter != null )
        {
            // With absolute crosstab cells the back box is placed against the table origin, which
            // already holds the margins. When cells become an RTF table, startCell has already
            // written the cell formatting, so no back box is written here.
            if( !transformCTtoRTFTable )
            {
                boxHandler.writeBackBox( x + tableX, y + tableY, width, height, currentFormatting, rotation,
                    currentMemorystream );
            }
        }
        else
        {
            // The box is cut at the bottom margin minus the bottom border. Example: page height
            // 16838, bottom margin 1440, border 20 gives a limit of 15378, so yOffset 15000 with
            // height 800 becomes height 378.
            int bottomDiff = writer.getPageHeight() - writer.getBottomMargin() - currentFormatting.getBottomBorderSize();
            if( yOffset + height > bottomDiff )
            {
                height = bottomDiff - yOffset;
            }
            boxHandler.writeBackBox( xOffset, yOffset, width, height, currentFormatting, rotation, currentMemorystream );
            // A link is written only outside a crosstab and only for non-blank text;
            // hasTextHyperlink tells endTextBox to add the extra closing braces.
            if( hyperlink != null && hyperlink.trim().length() != 0 )
            {
                RTFUtils.setLink( currentMemorystream, hyperlink );
                hasTextHyperlink = true;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTextBox() throws ReportException
    {
        // reset image chunk dimensions
        clipImageChunk[0] = 0;
        clipImageChunk[1] = 0;
        clipImageChunk[2] = 0;
        clipImageChunk[3] = 0;
        rotation = 0;
        glyphOrientation = 0;
        currentAdornment = null;
        // reset start of text element
        startTextElement = false;

        // Resetting the rotation and adornment before writing leaves the next box no stale state;
        // the stream stays until the next one is made.
        currentMemorystream.write( RTFText.SLPAR ); // Every textbox ends with a new paragraph

        // Only when startTextBox wrote a hyperlink are three closing braces added, before the
        // box's own group is closed.
        if( hasTextHyperlink )
        {
            currentMemorystream.write( BaseUtils.getBytes( "}}}" ) );
            hasTextHyperlink = false;
        }

        currentMemorystream.write( '}' ); // close the paragraph
        currentMemorystream.write( 0x0A ); // linefeed
    }

    /**
     * @param isAbovePicture determines the object type the box is added with
     * {@inheritDoc}
     */
    @Override
    public void drawBox( int x, int y, int width, int height, Adornment currentFormatting, String hyperlink,
        String name, boolean isAbovePicture ) throws ReportException
    {
        // object type
        int objectType = 0;
        // Boxes above a picture are added as object type 1 instead of 0.
        if( isAbovePicture )
        {
            objectType = 1;
        }
        int shapeType = 1;

        // rounded?
        int roundWidth = currentFormatting.getRoundingWidth();
        int roundHeight = currentFormatting.getRoundingHeight();
        int backgroundColor = currentFormatting.getBackColor();

        // set clip region & resolve offsets
        int xOffset = x + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
        int yOffset = y + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub();

        RTFShape shape;

        // Outside a crosstab the box shrinks so its border fits inside the given bounds. Single
        // lines: with lineWidth 20, x grows by 10 and width shrinks by 20. Line style 2: x grows
        // by 30 (40 - 10) and width shrinks by 60.
        if( !isCrossTab )
        {
            // resize
            int lineWidth = currentFormatting.getLineWidth();
            if( currentFormatting.getLineStyle( true ) == 2 )
            {
                xOffset += lineWidth * 2 - lineWidth / 2;
                yOffset += lineWidth * 2 - lineWidth / 2;
                width -= 3 * lineWidth;
                height -= 3 * lineWidth;
            }
            else
            {
                xOffset += lineWidth / 2;
                yOffset += lineWidth / 2;
                width -= lineWidth;
                height -= lineWidth;
            }
        }

        // RTF specific
        MemoryStream memorystream = null;
        // In a crosstab no stream is made. For an RTF table the shape uses cell-relative x and y
        // in the cell content stream; otherwise it is moved by the table origin and appended to
        // the table stream.
        if( isCrossTab && rtfCTWriter != null )
        {
            // no new stream generation in a cross tab
            if( transformCTtoRTFTable )
            {
                shape = new RTFShape( x, y, width, height, currentFormatting, writer, rtfCTWriter.getCellContentStream() );
                shape.setShapeForCT( true );
            }
            else
            {
                shape = new RTFShape( x + tableX, y + tableY, width, height, currentFormatting, writer, currentMemorystream );
            }
        }
        else
        {
            // A plain box gets its own stream, which starts with a paragraph reset before the
            // shape.
            memorystream = new MemoryStream();
            writer.addObject( objectType, memorystream );

            memorystream.write( RTFText.SLPARD );

            shape = new RTFShape( xOffset, yOffset, width, height, currentFormatting, writer, memorystream );
        }
        // draw shape
        if( roundWidth == 0 && roundHeight == 0 )
        {
            // rectangle
            if( backgroundColor == -1 )
            {
                // Boxes without a background draw no shadow inside the shape; drawBoxShadow writes
                // it separately after endShape.
                shape.setDrawShadow( false );
            }
            shape.drawShape( 1 );
        }
        else
        {
            // rounded border
            shapeType = 2;
            // Shape type 3 is used only when both rounding sizes are non-zero, which also avoids
            // dividing by zero, and when integer division gives at most 1. Example: height 300
            // with roundHeight 200 gives 1 and qualifies; height 400 gives 2 and stays type 2.
            if( roundHeight != 0 && roundWidth != 0 && height / roundHeight <= 1 && width / roundWidth <= 1 )
            {
                shapeType = 3;
            }
            shape.drawShape( shapeType );
        }

        // set optional hyperlink and shadow objects
        shape.setHyperLink( hyperlink );
        // Every box is drawn behind the document except a box in a crosstab that is not above a
        // picture.
        if( isAbovePicture )
        {
            shape.drawBehindDocument( true );
        }
        else
        {
            if( isCrossTab )
            {
                // don't draw
            }
            else
            {
                shape.drawBehindDocument( true );
            }
        }
        shape.endShape();
        // Write shadow afterwards
        if( backgroundColor == -1 )
        {
            // The separate shadow is written only for transparent rectangles; rounded shapes and
            // filled boxes skip it.
            if( shapeType == 1 )
            {
                shape.drawBoxShadow();
            }
        }
        // set readable flag after delivering memory stream
        if( isCrossTab && rtfCTWriter != null )
        {
            // Reset in both crosstab branches, though only the RTF-table branch set it.
            shape.setShapeForCT( false );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine( int x, int y, int width, int height, Adornment currentFormatting ) throws ReportException
    {
        // A width of 0 marks a vertical line and a height of 0 a horizontal one; when both are 0
        // there is no line to draw.
        int objectType = 0; // because these are StyledLayout 'lines'
        boolean isHorizontal = false;
        boolean isVertical = false;
        int xOffset = 0;
        int yOffset = 0;
        int lineStyle;
        int lineWidth;
        int lineColor;
        // nothing to draw if both width and height are zero
        if( width == 0 )
        {
            isVertical = true;
        }
        if( height == 0 )
        {
            isHorizontal = true;
        }
        if( isHorizontal && isVertical )
        {
            return;
        }

        lineWidth = currentFormatting.getLineWidth();

        lineColor = currentFormatting.getBorderColor();
        // Vertical lines ask for the line style with false, horizontal ones with true.
        lineStyle = currentFormatting.getLineStyle( isHorizontal );

        // it is really unecessary to draw lines with no border color or thickness
        if( lineStyle == 0 )
        {
            // no border
            return;
        }
        if( lineColor == -1 )
        {
            return;
            // transparent line
        }

        // Lines of 20 or more are moved by half their width across the line. Example: a horizontal
        // line with lineWidth 40 moves down 20; thinner lines do not move.
        if( lineWidth >= 20 ) // more than 1 pt
        {
            if( isHorizontal )
            {
                yOffset = lineWidth / 2;
            }
            if( isVertical )
            {
                xOffset = lineWidth / 2;
            }
        }

        // set clip region & resolve offsets
        int xOffs = x + xOffset + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
        int yOffs = y + yOffset + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub();

        // Outside a crosstab, line style 2 moves the line a further full line width. Example:
        // lineWidth 20 adds 20 more.
        if( !isCrossTab )
        {
            // adjust for double lines
            if( currentFormatting.getLineStyle( true ) == 2 )
            {
                if( isHorizontal )
                {
                    yOffs += lineWidth;
                }
                if( isVertical )
                {
                    xOffs += lineWidth;
                }
            }
        }

        // RTF specific
        RTFShape shape;
        // The same crosstab routing as drawBox: the cell content stream with cell-relative
        // coordinates, or the table stream moved by the table origin.
        if( isCrossTab && rtfCTWriter != null )
        {
            // no new stream generation in a cross tab
            if( transformCTtoRTFTable )
            {
                shape = new RTFShape( x, y, width, height, currentFormatting, writer, rtfCTWriter.getCellContentStream() );
                shape.setShapeForCT( true );
            }
            else
            {
                shape = new RTFShape( x + tableX, y + tableY, width, height, currentFormatting, writer, currentMemorystream );
            }
        }
        else
        {
            // The new stream replaces the shared currentMemorystream rather than a local one, so
            // later chunk output before a new text box goes here.
            currentMemorystream = new MemoryStream();
            writer.addObject( objectType, currentMemorystream );
            currentMemorystream.write( RTFText.SLPARD );
            shape = new RTFShape( xOffs, yOffs, width, height, currentFormatting, writer, currentMemorystream );
        }

        // Lines use shape type 20 and are drawn in front of the document, not behind it.
        shape.drawShape( 20 );
        shape.drawBehindDocument( false );
        shape.endShape();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawChunk( Chunk chunk, int x, int y, int lineHeight )
        throws ReportException
    {
        int xOffset;

        // The chunk type codes are 1 text, 2 line break, 3 bullet, 4 list and 6 image; any other
        // type writes nothing.
        switch( chunk.getChunkType() )
        {
            case 1: // text chunk
                if( getCurrentListLevel() > 0 )
                {
                    // Set when a list goes too deep or below zero. Text is dropped until the
                    // matching end tag clears the flag.
                    if( ignoreInvalidLevel )
                    {
                        return; // ignore invalid lists, do not write
                    }
                    else if( bulletChunkBefore )
                    {
                        switch( rotation )
                        {
                            case 0:
                                rtfFormat.setCaptionPosition( x, getCurrentListLevel(), currentMemorystream );
                                break;

                            case 90:
                                // For 90 degrees the caption sits at its distance from the
                                // bullet's y.
                                rtfFormat.setCaptionPosition( yRota - y, getCurrentListLevel(),
                                    currentMemorystream );
                                break;

                            case 270:
                                rtfFormat.setCaptionPosition( y, getCurrentListLevel(), currentMemorystream );
                                break;

                            default:
                                // For other rotations the position is measured from the box's
                                // right edge. Example: box x 2000 with offsets 1440 gives 560,
                                // plus width 3000, minus x 800, gives 2760.
                                xOffset = writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
                                rtfFormat.setCaptionPosition( ( clipImageChunk[0] - xOffset ) + clipImageChunk[2] - x,
                                    getCurrentListLevel(), currentMemorystream );
                                break;
                        }
                    }
                    else
                    {
                        if( repeatAdornment )
                        {
                            // bulletList support: Write paragraph for beginning of list
                            if( !isBulletList || bulletValue <= 0 )
                            {
                                currentMemorystream.write( RTFText.SLPARD );
                            }
                            getCurrentAdornment().clone();
                            // The back box is written again with the stored text-box bounds, so
                            // the list paragraph still shows the box's adornment.
                            boxHandler.writeBackBox( clipImageChunk[0], clipImageChunk[1], clipImageChunk[2],
                                clipImageChunk[3], getCurrentAdornment(), rotation, currentMemorystream );
                        }
                    }
                }
                else if( repeatAdornment )
                {
                    // After a list ends, the first text chunk writes the back box once and then
                    // clears the flag.
                    boxHandler.writeBackBox( clipImageChunk[0], clipImageChunk[1], clipImageChunk[2], clipImageChunk[3],
                        getCurrentAdornment(), rotation, currentMemorystream );
                    repeatAdornment = false;
                }
                if( isCrossTab && transformCTtoRTFTable )
                {
                    // When cells become an RTF table, text goes straight into the cell stream and
                    // skips the word-wrap handling below.
                    textHandler.drawCTCell( chunk, x, y, rotation, cellHyperlink,
                        rtfCTWriter.getCellContentStream() );
                    break;
                }
                if( isCrossTab && chunk != null )
                {
                    // With absolute crosstab cells each text chunk is preceded by the cell's
                    // hyperlink.
                    RTFUtils.setLink( currentMemorystream, cellHyperlink );
                }
                // Word-wrap state from the last line break applies to this chunk alone and is
                // cleared afterwards, on both the handler and this layout.
                textHandler.setWordWrapLineBreak( wordWrapLineBreak );
                textHandler.setWordWrapDiff( wordWrapDiff != null ? wordWrapDiff : "" );
                textHandler.drawTextChunk( chunk, lineHeight, lineSpacingTwips, relativeLineSpacingToSet,
                    currentMemorystream );
                textHandler.setWordWrapLineBreak( false );
                textHandler.setWordWrapDiff( "" );
                wordWrapLineBreak = false;
                wordWrapDiff = "";
                break;

            case 2: // line break chunk
                // Relative spacing is cleared first, so a break that sets nothing leaves 0 for the
                // next text chunk.
                relativeLineSpacingToSet = 0;
                par_chunk = ( LineBreakChunk )chunk;

                firstLine = par_chunk.isFirstLine();
                wordWrapLineBreak = par_chunk.isWordWrapLineBreak();
                isOnlyLineBreak = par_chunk.isOnlyLineBreak();

                wordWrapDiff = par_chunk.getWordWrapDiff();
                // A word-wrap break, other than on the first line, writes no paragraph; it only
                // sets relative spacing 1, so the wrapped lines stay in one RTF paragraph.
                if( wordWrapLineBreak && !firstLine )
                {
                    relativeLineSpacingToSet = 1;
                }
                else
                {
                    boolean flush = false;
                    if( !firstLine && !startTextElement )
                    {
                        // do not write for wordwrap diff because bullets are referenced relative from
                        // "\fi-XXX\li-XXX\par"
                        // so they don't have to be set before each paragraph
                        if( isBulletList && bulletValue > 0 )
                        {
                            // Inside a list after its first bullet, a plain break becomes a space
                            // and is treated as a wrap. The break below leaves the switch before
                            // bulletChunkBefore and listJustFinished are reset.
                            currentMemorystream.write( ' ' );
                            relativeLineSpacingToSet = 1;
                            wordWrapLineBreak = true;
                            break;
                        }
                        if( !startTextElement )
                        {
                            // Ends the previous paragraph and writes a line-space value of 0
                            // before the new paragraph's settings.
                            currentMemorystream.write( RTFText.SLPAR );
                            currentMemorystream.write( RTFText.LINE_SPACE );
                            currentMemorystream.writeIntAsString( 0 );
                        }
                        // We break of the bullet, close shape, reopen shape
                        if( getCurrentListLevel() == 0 )
                        {
                            // The first break after a list resets the paragraph defaults and sets
                            // repeatAdornment, so the next text chunk writes the back box again.
                            if( listJustFinished && !wordWrapLineBreak )
                            {
                                // Write a shape definition
                                currentMemorystream.write( RTFText.SLPARD );
                                repeatAdornment = true; // Backbox should be called
                            }
                            // Write a new paragraph
                            if( !par_chunk.isOnlyLineBreak() && !listJustFinished )
                            {
                                flush = true; // We write a par after the chunk
                            }
                        }
                    }
                    // Clearing the flag here means only the first line-break chunk of a text box
                    // skips the paragraph end.
                    if( startTextElement )
                    {
                        startTextElement = false;
                    }
                    if( isCrossTab && transformCTtoRTFTable )
                    {
                        RTFText.writePar( rtfCTWriter.getCellContentStream(), lineHeight, false );
                    }
                    else
                    {
                        RTFText.writePar( currentMemorystream, lineHeight, flush );
                    }
                    // A first-line indent is written as \fi followed by its value; 0 writes
                    // nothing.
                    int firstLineIndent = par_chunk.getFirstLineIndent();
                    if( firstLineIndent != 0 )
                    {
                        currentMemorystream.write( BaseUtils.getBytes( "\\fi" ) );
                        currentMemorystream.writeIntAsString( firstLineIndent );
                    }
                    lineSpacingTwips = par_chunk.getLineSpacingAbsolute();
                    // Integer.MIN_VALUE means the break carries no absolute spacing. The relative
                    // value is kept for the next text chunk; an absolute value is written now and
                    // relative spacing set to 1.
                    if( lineSpacingTwips == Integer.MIN_VALUE ) // it's relative
                    {
                        relativeLineSpacingToSet = par_chunk.getLineSpacingRelative();
                    }
                    else // it's not, it's absolute
                    {
                        RTFText.writeAbsLineSpacing( currentMemorystream, lineSpacingTwips, false, 1 );
                        relativeLineSpacingToSet = 1;
                    }
                }
                // Any line break that reaches here ends the bullet-then-caption pairing and the
                // after-list state.
                bulletChunkBefore = false;
                listJustFinished = false;
                startTextElement = false;
                break;

            case 3: // bullet chunk
                // When no format is active, the format is looked up from the box's left edge
                // relative to the section origin. If none is found, a warning is logged and the
                // bullet is skipped.
                if( rtfFormat == null )
                {
                    xOffset = writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
                    int newX = clipImageChunk[0] - xOffset;
                    rtfFormat = getBulletHandler().getRTFBulletFormat( newX );
                    if( rtfFormat == null )
                    {
                        // New list start, but not found in format!
                        if( BaseUtils.isWarning() )
                        {
                            BaseUtils.warning( " New Page - bullets: List not found" );
                        }
                        break;
                    }
                    // The list level comes from the bullet's x within the format that was found.
                    setCurrentListLevel( rtfFormat.getListLevel( x ) );
                    startTextElement = true;
                }
                if( getCurrentListLevel() > 0 && !ignoreInvalidLevel )
                {
                    bulletChunkBefore = true;
                    // A bullet after the first item of a list closes the previous item's paragraph
                    // through handleLineBreak, with word wrap forced off.
                    if( isBulletList && bulletValue > 0 )
                    {
                        wordWrapLineBreak = false; // Handle as normal linebreak
                        // Write Paragraph definition back from previous content
                        handleLineBreak( lineHeight, true );
                    }
                    BulletChunk bulChunk = ( BulletChunk )chunk;
                    switch( rotation )
                    {
                        case 0:
                            rtfFormat.setBulletPosition( x, getCurrentListLevel() );
                            break;

                        case 90:
                            // yRota is kept for the caption. The bullet is measured up from the
                            // bottom of the box and negated. Example: box top 500 relative to the
                            // section, height 2000, y 900 gives -1600.
                            yRota = y;
                            int yOff = writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub();
                            int yNew = clipImageChunk[1] - yOff;
                            yNew = ( yNew + clipImageChunk[3] - yRota );
                            rtfFormat.setBulletPosition( -yNew, getCurrentListLevel(), rotation );
                            break;

                        case 270:
                            // For 270 degrees the negated y is used directly.
                            rtfFormat.setBulletPosition( -y, getCurrentListLevel(), rotation );
                            break;

                        default:
                            // For other rotations the bullet is measured from the right edge and
                            // negated, the same way the caption is.
                            xOffset = writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
                            // Coordinates relative to clipImageChunk in WordView
                            int xNew = clipImageChunk[0] - xOffset;
                            xNew = ( xNew + clipImageChunk[2] - x );
                            rtfFormat.setBulletPosition( -xNew, getCurrentListLevel(), rotation );
                            break;
                    }
                    // Add bullet text
                    rtfFormat.addListText( bulChunk, getCurrentListLevel(), currentMemorystream );

                    // A positive value marks that the list already has an item; the line-break,
                    // bullet and list cases test it.
                    bulletValue = bulChunk.getValue();
                }
                break;

            case 4: // list chunk
                ListChunk listChunk = ( ListChunk )chunk;
                if( listChunk.isBeginningTag() )
                {
                    // A nested list starting after an item closes that item's paragraph first.
                    if( isBulletList && bulletValue > 0 )
                    {
                        // Write Paragraph definition back from previous content
                        currentMemorystream.write( RTFText.SLPAR );
                    }
                    // Level 9 is the deepest allowed, so a tenth nesting is ignored, as is a
                    // negative level. The flag is a single boolean, so the next end tag clears it.
                    if( getCurrentListLevel() == 9 )
                    { // ignore lists with depth of 10
                        ignoreInvalidLevel = true;
                        break;
                    }
                    else if( getCurrentListLevel() < 0 )
                    { // ignore lists with depth of -1
                        ignoreInvalidLevel = true;
                        break;
                    }
                    isBulletList = true;
                    bulletValue = -1;
                    setCurrentListLevel( getCurrentListLevel() + 1 );

                    // Only a first-level list makes a new list table and format. A format still
                    // open from an earlier list is finished into that table first.
                    if( getCurrentListLevel() == 1 )
                    {
                        listTable = getBulletHandler().initListTable();
                        if( rtfFormat != null )
                        {
                            // Previous list is available, so finish it
                            rtfFormat.finish( listTable );
                            rtfFormat.updateOverrideTable( getBulletHandler().getListOverrideTable() );
                        }
                        int xNew;
                        // For rotation 0 the list's indent is the box's left edge relative to the
                        // section origin; rotated boxes use 0.
                        switch( rotation )
                        {
                            case 0:
                                xOffset = writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
                                xNew = clipImageChunk[0] - xOffset;
                                break;

                            default:
                                xNew = 0;
                                break;
                        }
                        numerationCount++;
                        rtfFormat = getBulletHandler().createRTFBulletFormat( numerationCount, xNew,
                            writer.getFontHandler() );
                        // A new list defines a new level, so the next text chunk writes the back
                        // box again.
                        repeatAdornment = true; // A new level is defined, so backbox must be written
                    }
                    // insert numeration paragraph in list
                    rtfFormat.addNumerationLevel( listChunk.getListType(), getCurrentListLevel() );
                }
                else
                {
                    // The end tag of an ignored list only clears the flag and leaves the level
                    // unchanged.
                    if( ignoreInvalidLevel )
                    {
                        ignoreInvalidLevel = false;
                        break;
                    }
                    setCurrentListLevel( getCurrentListLevel() - 1 );
                    // Closing the outermost list finishes the format into a fresh list table,
                    // drops it, and marks listJustFinished for the next line break.
                    if( getCurrentListLevel() == 0 )
                    {
                        // finish current list with all previously gathered information
                        rtfFormat.updateOverrideTable( getBulletHandler().getListOverrideTable() );
                        rtfFormat.finish( getBulletHandler().initListTable() );
                        rtfFormat.setListFinished( true );
                        rtfFormat = null;
                        listJustFinished = true;
                        isBulletList = false;
                        bulletValue = -1;
                    }
                }
                bulletChunkBefore = false;
                break;

            case 6: // image chunk
                ImageChunk imageChunk = ( ImageChunk )chunk;
                Image image = imageChunk.getImage();
                // A chunk without an image writes nothing and leaves bulletChunkBefore unchanged.
                if( image == null )
                {
                    return;
                }
                imageBounds[0] = x + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
                imageBounds[1] = y + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub();
                // The chunk size is multiplied by 15 and then capped to the text box bounds.
                // Example: a 300-wide chunk gives 4500, which is cut to a box width of 3000.
                imageBounds[2] = imageChunk.getWidth() * 15;
                imageBounds[3] = imageChunk.getHeight() * 15;
                // bounds of the image are possibly larger than the bounds of the shape
                // in which the image is placed
                // if an image is placed in a shape and the bounds of the picture are larger the
                // bounds have to fit inside the bounds of the shape
                if( imageBounds[2] > clipImageChunk[2] )
                {
                    imageBounds[2] = clipImageChunk[2];
                }
                if( imageBounds[3] > clipImageChunk[3] )
                {
                    imageBounds[3] = clipImageChunk[3];
                }
                currentMemorystream.write( 0x0A );
                // An image on the first line gets an SLTS value of 6 written before it.
                if( firstLine )
                {
                    currentMemorystream.write( RTFText.SLTS );
                    currentMemorystream.writeIntAsString( 6 );
                }
                imageHandler.writePictureAsMetafileExt( image, imageBounds, false, true, currentMemorystream );
                bulletChunkBefore = false;
                break;
        }
    }

    /**
     * Writes the pending paragraph from the last line-break chunk. par_chunk must already be set,
     * since its indent and spacing are read. A word-wrap break writes nothing and only sets
     * relative spacing 1.
     */
    private void handleLineBreak( int lineHeight, boolean writePar )
    {
        if( !wordWrapLineBreak )
        {
            RTFText.writePar( currentMemorystream, lineHeight, writePar );
            int firstLineIndent = par_chunk.getFirstLineIndent();
            if( firstLineIndent != 0 )
            {
                currentMemorystream.write( BaseUtils.getBytes( "\\fi" ) );
                currentMemorystream.writeIntAsString( firstLineIndent );
            }
            lineSpacingTwips = par_chunk.getLineSpacingAbsolute();
            if( lineSpacingTwips == Integer.MIN_VALUE ) // it's relative
            {
                relativeLineSpacingToSet = par_chunk.getLineSpacingRelative();
            }
            else // it's not, it's absolute
            {
                RTFText.writeAbsLineSpacing( currentMemorystream, lineSpacingTwips, false, 1 );
                relativeLineSpacingToSet = 1;
            }
        }
        else
        {
            relativeLineSpacingToSet = 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] drawImage( Image image, byte[] imageData, String dpi, Rectangle bounds, Rectangle clip_rect,
        Adornment currentFormatting, String hyperlink, String imageFrameName, String altText ) throws ReportException
    {
        // picType is 0 here, so width stays 0, the picture-frame branches below are skipped, and
        // the back-box path runs.
        int picType = 0; // picture frames are not written
        int width = 0;
        if( picType != 0 )
        {
            if( currentFormatting.getLineStyle( true ) > 0 && currentFormatting.getBorderColor() != -1 )
            {
                width = 1;
            }
        }
        // set clip region & resolve offsets
        Rectangle offset_clip_rect = null;
        // Outside a crosstab a fresh stream is made; it is added to the writer only when bounds
        // are given.
        if( !isCrossTab )
        {
            // image stream
            currentMemorystream = new MemoryStream();
        }
        if( bounds != null && !isCrossTab )
        {
            offset_clip_rect = new Rectangle( bounds );
            writer.addObject( 0, currentMemorystream );
            int offsetRect = writer.getLeftMargin();
            int yOffsetRect_2 = getXOffset();
            int yOffsetRect_21 = getSubX();
            int yOffsetRect_1 = getXOffsetSub();
            // The clip rectangle gets the left margin plus every offset, and the vertical
            // counterpart below does the same with the top margin.
            offset_clip_rect.x += offsetRect + yOffsetRect_1 + yOffsetRect_21 + yOffsetRect_2;
            offsetRect = writer.getTopMargin();
            yOffsetRect_2 = getYOffset();
            yOffsetRect_21 = getSubY();
            yOffsetRect_1 = getYOffsetSub();
            offset_clip_rect.y += offsetRect + yOffsetRect_1 + yOffsetRect_21 + yOffsetRect_2;
            clipImageChunk[0] = offset_clip_rect.x;
            clipImageChunk[1] = offset_clip_rect.y;
            clipImageChunk[2] = offset_clip_rect.width;
            // A height of 0 becomes 1, the same rule startTextBox uses for width.
            clipImageChunk[3] = offset_clip_rect.height == 0 ? 1 : offset_clip_rect.height;
            // back box only without picture frame
            if( picType == 0 )
            {
                // When writeBackBox returns true, empty paragraphs are written after it: one, plus
                // the height divided by 20 and then by 24. Example: height 1440 gives 1 + 3 = 4
                // paragraphs.
                if( boxHandler.writeBackBox( clipImageChunk[0], clipImageChunk[1], clipImageChunk[2],
                    clipImageChunk[3], currentFormatting, 0, currentMemorystream ) )
                {
                    // if border was drawn, one more line after backbox is needed
                    int emptyLineNumber = 1;
                    if( currentFormatting.isShadow() )
                    {
                    }
                    emptyLineNumber += bounds.height / 20 / 24;
                    for( int i = 0; i < emptyLineNumber; i++ )
                    {
                        // put empty line
                        currentMemorystream.write( RTFText.SLPAR );
                    }
                }
            }
        }

        // set bounds of chunk for checking if the picture fits inside the border
        imageBounds[0] = ( clip_rect.x ) + getXOffset() + getSubX() + getXOffsetSub();
        // Unlike offset_clip_rect, no page margins are added to these image bounds.
        imageBounds[1] = ( clip_rect.y ) + getYOffset() + getSubY() + getYOffsetSub();
        imageBounds[2] = clip_rect.width;
        imageBounds[3] = clip_rect.height == 0 ? 1 : clip_rect.height;

        // In a crosstab the image handler is sent to the cell content stream (RTF table) or to the
        // table stream (absolute cells) until it is reset below.
        if( isCrossTab && rtfCTWriter != null )
        {
            imageHandler.setImageForCT( true );
            if( transformCTtoRTFTable )
            {
                imageHandler.setStream( rtfCTWriter.getCellContentStream() );
                // the position of a picture in the CT cell is saved
                // in CT_LIN
                if( clip_rect.x > 100 )
                {
                    rtfCTWriter.getCellContentStream().write( RTFCTWriter.CT_LIN );
                    rtfCTWriter.getCellContentStream().writeIntAsString( clip_rect.x );
                }
            }
            else
            {
                // redirect output stream
                imageHandler.setStream( currentMemorystream );
            }
        }

        // "wheel of fortune" for possible ways to write images to RTF
        if( image != null )
        {
            if( picType != 0 )
            {
                imageHandler.writeToPictureFrame( image, imageData, dpi, clipImageChunk, imageBounds, currentFormatting,
                    imageFrameName );
            }
            else
            {
                if( isCrossTab )
                {
                    if( !transformCTtoRTFTable )
                    {
                        // Absolute crosstab images are placed from the table origin minus the
                        // margins, because tableX already holds the left margin. Example: tableX
                        // 2000, clip x 300, margin 1440 gives 860.
                        imageBounds[0] = tableX + clip_rect.x - writer.getLeftMargin();
                        imageBounds[1] = tableY + clip_rect.y - writer.getTopMargin();
                        imageHandler.writePictureImpl( image, imageData, dpi, imageBounds, true );
                    }
                    else
                    {
                        imageHandler.writePictureImpl( image, imageData, dpi, imageBounds, false );
                    }
                }
                else
                {
                    imageHandler.writePictureImpl( image, imageData, dpi, imageBounds, true );
                }
            }
        }

        // In a crosstab a line feed always goes to the cell stream, and a paragraph end also goes
        // to the table stream for absolute cells. The handler's stream is then cleared.
        if( isCrossTab && rtfCTWriter != null )
        {
            if( !transformCTtoRTFTable )
            {
                currentMemorystream.write( RTFText.SLPAR );
            }
            rtfCTWriter.getCellContentStream().write( 10 );
            // back to original output stream after writing picture
            imageHandler.setImageForCT( false );
            imageHandler.setStream( null );
        }
        else
        {
            if( image == null )
            {
                // Without an image but with bounds, a paragraph is still written.
                if( bounds != null )
                {
                    currentMemorystream.write( BaseUtils.getBytes( "\n\\par" ) );
                }
            }
        }
        // reset image chunk dimensions
        clipImageChunk[0] = 0;
        clipImageChunk[1] = 0;
        clipImageChunk[2] = 0;
        clipImageChunk[3] = 0;
        // An error is logged and null returned only when both the image and its data are missing;
        // otherwise the given data is returned as it is.
        if( image == null && imageData == null )
        {
            BaseUtils.error( "RTF: can not get image data" );
            return null;
        }
        return imageData;
    }

    /**
     * Writes a shape with the bounds of the graphics and returns a graphics object that draws into the document.
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String hyperlink,
        String altText ) throws ReportException
    {
        // set clip region & resolve offsets
        int xOffset = x + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
        int yOffset = y + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub();
        // adjust shape size
        int mulFactor = 0;
        // With a visible border the shape grows by 30 on every side. Example: x 1500, width 2000
        // gives 1470 and 2060.
        if( adornment.getLineStyle( true ) > 0 && adornment.getBorderColor() != -1 )
        {
            mulFactor = 30;
        }
        RTFGraphics graphics;
        RTFShape shape = null;

        // In a crosstab a shape is drawn only for the description cell at 0,0, placed at the cell
        // origin in the table stream; other cells get no shape.
        if( isCrossTab )
        {
            // no new stream generation in a cross tab
            if( isDescriptionSection )
            {
                shape = new RTFShape( this.cellX, this.cellY, width, height, adornment, writer, currentMemorystream );
            }
        }
        else
        {
            // image stream
            currentMemorystream = new MemoryStream();
            writer.addObject( 0, currentMemorystream );
            // Write a shape object in the RTF with the size
            shape = new RTFShape( xOffset - mulFactor, yOffset - mulFactor, width + 2 * mulFactor, height + 2
                    * mulFactor, adornment, writer, currentMemorystream );
        }
        if( shape != null )
        {
            // The order matches startSubreport: shadow off, draw, behind the document, link, end,
            // then the separate shadow.
            shape.setDrawShadow( false );
            shape.drawShape( 1 );
            shape.drawBehindDocument( true );
            shape.setHyperLink( hyperlink );
            shape.endShape();
            shape.drawBoxShadow();
        }

        // create graphics encoder
        setEncoderSize( width, height );

        // create new rtf image as graphics object.
        int finalImageX;
        int finalImageY;
        // The graphics origin leaves out the page margins. cellX and cellY hold them, so they are
        // taken off. Only the description cell adds x and y; other cells start at the cell origin.
        if( isCrossTab )
        {
            if( isDescriptionSection )
            {
                finalImageX = x + ( this.cellX - this.writer.getLeftMargin() );
                finalImageY = y + ( this.cellY - this.writer.getTopMargin() );
                graphics = new RTFGraphics( finalImageX, finalImageY, width, height, writer );
            }
            else
            {
                finalImageX = ( this.cellX - this.writer.getLeftMargin() );
                finalImageY = ( this.cellY - this.writer.getTopMargin() );
                graphics = new RTFGraphics( finalImageX, finalImageY, width, height, writer );
            }
        }
        else
        {
            finalImageX = x + getXOffset() + getSubX() + getXOffsetSub();
            finalImageY = y + getYOffset() + getSubY() + getYOffsetSub();
            graphics = new RTFGraphics( finalImageX, finalImageY, width, height, writer );
        }
        return graphics;
    }

    @Override
    public void removeGraphics( Graphics2D graphics2D, Exception e )
    {
        // The encoder is freed whether or not an exception was passed.
        freeEncoder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startSignature( int x, int y, int width, int height, Adornment currentFormatting,
        CertificateInfo certificateInfo ) throws ReportException
    {
        // Signatures, like form fields below, always throw a ReportException with code 0.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void endSignature() throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawFormField( int x, int y, int width, int height, Adornment adornment, int fieldType,
        String[] substitutionValues, FontContext fontContext, String fieldValue ) throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void startTable( int x, int y, int[] widths, int[] heights, Adornment currentFormatting, String hy, String na )
        throws ReportException
    {
        // control crosstab writing
        isCrossTab = true;
        // A pending back-box repeat from earlier text must not carry into the table's first cell.
        repeatAdornment = false;

        resetCurrentListLevel(); // this ensures correct list level, if asked within text chunks
        // The arrays are kept by reference; startCell reads them to find cell origins and sizes.
        colWidths = widths;
        rowHeights = heights;
        tableX = x + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
        tableY = y + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub();

        // crosstab stream
        currentMemorystream = new MemoryStream();
        // Text boxes, boxes, lines and images inside the table are appended to this one stream,
        // because the crosstab branches make no new stream.
        writer.addObject( 0, currentMemorystream );
        // write crosstab shape
        if( currentFormatting != null )
        {
            // The table shape is the sum of the widths and heights minus 20. Example: widths
            // {1000, 1500} give 2480.
            int shapeWidth = 0;
            if( widths != null )
            {
                for( int i = 0; i < widths.length; i++ )
                {
                    shapeWidth += widths[i];
                }
            }
            int shapeHeight = 0;
            if( heights != null )
            {
                for( int i = 0; i < heights.length; i++ )
                {
                    shapeHeight += heights[i];
                }
            }

            RTFShape shape = new RTFShape( tableX, tableY, shapeWidth - 20, shapeHeight - 20, currentFormatting, writer,
                currentMemorystream );

            // draw custom rectangle
            if( !shape.emptyShapeAdornment() )
            {
                shape.adjustBounds();

                shape.setDrawShadow( false );
                shape.drawShape( 1 );
                shape.setHyperLink( hy );
                shape.drawBehindDocument( true );
                shape.endShape();
                shape.drawBoxShadow();
            }
            // startCell compares cell back colors with this value and draws no separate background
            // for a cell of the same color.
            tableColor = currentFormatting.getBackColor();
        }

        // initialize crosstab handling & helper
        cellAdornments = new CTMasterCell[heights.length][widths.length];
        // The RTFCTWriter takes the transform flag when it is built, so the flag must be set
        // before startTable.
        rtfCTWriter = new RTFCTWriter( tableX, tableY, widths, heights, writer, transformCTtoRTFTable );
    }

    @Override
    public void endTable() throws ReportException
    {
        // write gridlines and empty cells in table grid
        if( transformCTtoRTFTable )
        {
            // An RTF table is closed by the writer; otherwise grid lines for the collected cells
            // are written into the table stream.
            rtfCTWriter.endTable();
        }
        else
        {
            rtfCTWriter.generateGridlines( cellAdornments, currentMemorystream );
            cellAdornments = null;
        }

        // set writing flags
        tableColor = -1;
        rtfCTWriter = null;
        isCrossTab = false;
    }

    @Override
    public void startRow() throws ReportException
    {
        // Rows produce markup only when cells become an RTF table; absolute cells need none.
        if( transformCTtoRTFTable )
        {
            rtfCTWriter.writeStartRow();
        }
    }

    @Override
    public void endRow() throws ReportException
    {
        if( transformCTtoRTFTable )
        {
            rtfCTWriter.writeEndRow();
        }
    }

    @Override
    public void startCell( int x, int y, int horSpan, int vertSpan, CellAdornment cellFormatting,
        Adornment currentFormatting, Insets padding, int textAngle, int verticalAlignment, String hy, String na )
        throws ReportException
    {
        // decide description / sub shape
        if( y == 0 && x == 0 )
        {
            // The cell at column 0, row 0 is the description cell, and createGraphics handles it
            // differently.
            isDescriptionSection = true;
        }
        else
        {
            isDescriptionSection = false;
        }

        // calculate cell dimensions
        int rightBoundary = this.tableX;
        int col = 0;
        for( ; col < x; col++ )
        {
            rightBoundary += colWidths[col];
        }
        int bottomBoundary = this.tableY;
        int row = 0;
        for( ; row < y; row++ )
        {
            bottomBoundary += rowHeights[row];
        }
        this.cellX = rightBoundary + ( padding == null ? 0 : padding.left );
        this.cellY = bottomBoundary + ( padding == null ? 0 : padding.top );

        // Only a non-empty hyperlink is stored; endCell clears it.
        if( hy != null && hy.length() != 0 )
        {
            this.hasCellHyperlink = true;
            this.cellHyperlink = hy;
        }

        if( transformCTtoRTFTable )
        {
            // write cell and text adornment directly into stream
            rtfCTWriter.writeCell( x, y, horSpan, vertSpan, cellFormatting, padding, textAngle, verticalAlignment );
            boxHandler.writeTextAdornment( currentFormatting, textAngle, rtfCTWriter.getCellContentStream(), false );
        }
        else
        {
            // save cell, text adornment and shape information for late writing
            int rightPosition = rtfCTWriter.getRightColumnPositions()[x + horSpan - 1];
            // write adornments in empty cells of spanned cell
            for( int offsetY = 0; offsetY < vertSpan; offsetY++ )
            {
                for( int offsetX = 0; offsetX < horSpan; offsetX++ )
                {
                    cellAdornments[y + offsetY][x + offsetX] = new CTMasterCell( y, x, horSpan, vertSpan, rightPosition,
                        cellFormatting, true );
                }
            }
            // write the one true master cell
            cellAdornments[y][x] = new CTMasterCell( y, x, horSpan, vertSpan, rightPosition, cellFormatting, false );

            // calculate background shape as late as possible
            int backShapeWidth = 0;
            int backShapeHeight = 0;
            for( int i = 0; i < horSpan; i++ )
            {
                backShapeWidth += colWidths[x + i];
            }
            // A cell in the last column loses the right grid-line width. It is looked up in
            // cellAdornments, so the grid must be filled first; the bottom row works the same way.
            if( ( x + horSpan ) == colWidths.length )
            {
                backShapeWidth -= RTFCTWriter.getGridLineWidth( "Right", y, x, cellAdornments );
            }
            for( int i = 0; i < vertSpan; i++ )
            {
                backShapeHeight += rowHeights[y + i];
            }
            if( ( y + vertSpan ) == rowHeights.length )
            {
                backShapeHeight -= RTFCTWriter.getGridLineWidth( "Bottom", y, x, cellAdornments );
            }

            // write background shape since CellAdornment does not contain its color
            int backColor = -1;
            if( cellFormatting != null )
            {
                backColor = cellFormatting.getBackColor();
            }
            // A background shape is drawn only when the cell has a color that differs from the
            // table's. It is 20 larger in each direction.
            if( backColor != -1 && backColor != tableColor )
            {
                Adornment backCellFormat = new Adornment( backColor );
                RTFShape shape = new RTFShape( rightBoundary, bottomBoundary, backShapeWidth + 20, backShapeHeight + 20,
                    backCellFormat, writer, currentMemorystream );
                shape.drawShape( 1 );
                shape.drawBehindDocument( true );
                shape.endShape();
            }

            // save styledlayout state (adornment + stream) for next draw-method calls
            currentMemorystream.write( '{' );
            currentMemorystream.write( RTFText.SLPARD );
            this.currentAdornment = currentFormatting;
            if( currentFormatting != null )
            {
                int widthModification = 0;
                int heightModification = 0;
                // adjustment needed?
                if( padding != null )
                {
                    widthModification -= padding.right;
                    widthModification -= padding.left;
                    heightModification -= padding.bottom;
                    heightModification -= padding.top;
                }
                // adjust size for double bottom lines
                if( currentFormatting.getBottomStyle() == 2 )
                {
                    heightModification += 40;
                    bottomBoundary -= 20;
                }
                if( currentFormatting.isShadow() )
                {
                    heightModification += 60;
                }
                // write text background cell box
                boxHandler.writeBackBox( rightBoundary + ( padding == null ? 0 : padding.left ),
                    bottomBoundary + ( padding == null ? 0 : padding.top ), backShapeWidth + widthModification,
                    backShapeHeight + heightModification, currentFormatting, textAngle, currentMemorystream );
            }
        }
    }

    @Override
    public void endCell() throws ReportException
    {
        // close hyperlink field & shape line
        if( transformCTtoRTFTable )
        {
            // For an RTF table the field end is written whenever the flag is set; absolute cells
            // also need a non-empty link. CT_CELL and a line feed then end the cell.
            if( hasCellHyperlink )
            {
                rtfCTWriter.getCellContentStream().write( RTFText.FLDENDBRACETS );
            }
            rtfCTWriter.getCellContentStream().write( RTFCTWriter.CT_CELL );
            rtfCTWriter.getCellContentStream().write( '\n' );
        }
        else
        {
            if( hasCellHyperlink && cellHyperlink != null && cellHyperlink.length() != 0 )
            {
                currentMemorystream.write( RTFText.FLDENDBRACETS );
            }
            // close last shape line and the group
            currentMemorystream.write( RTFText.SLPAR );
            currentMemorystream.write( '}' );
        }
        // reset position & flag
        this.cellX = 0;
        this.cellY = 0;
        isDescriptionSection = false;
        this.hasCellHyperlink = false;
        this.cellHyperlink = null;
    }

    /**
     * Sorting controls and multicolumn regions write no RTF output.
     */
    @Override
    public void drawSorting( int x, int y, int width, int height, Adornment currentFormatting, String sortingDefinition,
            String groupNameCommandLink, boolean isToggledUpward, boolean isGroupSorting ) throws ReportException
    {
        // unsupported
    }

    @Override
    public void startMulticolumnRegion( int[] columnSizes, boolean columnOrientation )
    {
        // unimplemented
    }

    @Override
    public void endMulticolumnRegion()
    {
        // unimplemented
    }

    /**
     * @param offSet the x_Offset to set
     */
    private void setXOffset( int offSet )
    {
        this.x_Offset = offSet;
    }

    /**
     * It returns the Offset in X-direction.
     * 
     * @return the x_Offset
     */
    @Override
    protected int getXOffset()
    {
        // The main-section x offset that startContainer set; it is added to every absolute
        // position.
        return x_Offset;
    }

    /**
     * @param offSet the y_Offset to set
     */
    private void setYOffset( int offSet )
    {
        this.y_Offset = offSet;
    }

    /**
     * It returns the Offset in Y-direction.
     * 
     * @return the y_Offset
     */
    @Override
    protected int getYOffset()
    {
        return y_Offset;
    }

    /**
     * @param offSet the x_Offset_Sub to set
     */
    private void setXOffsetSub( int offSet )
    {
        this.x_Offset_Sub = offSet;
    }

    /**
     * @return the x_Offset_Sub
     */
    protected int getXOffsetSub()
    {
        return x_Offset_Sub;
    }

    /**
     * @param offSet the y_Offset_Sub to set
     */
    private void setYOffsetSub( int offSet )
    {
        this.y_Offset_Sub = offSet;
    }

    /**
     * @return the y_Offset_Sub
     */
    protected int getYOffsetSub()
    {
        return y_Offset_Sub;
    }

    /**
     * @param sub_x the sub_x to set
     */
    private void setSubX( int sub_x )
    {
        this.sub_x = sub_x;
    }

    /**
     * @return the sub_x
     */
    protected int getSubX()
    {
        return sub_x;
    }

    /**
     * @param sub_y the sub_y to set
     */
    private void setSubY( int sub_y )
    {
        this.sub_y = sub_y;
    }

    /**
     * @return the sub_y
     */
    protected int getSubY()
    {
        return sub_y;
    }

    /**
     * -1 until startContainer runs in main mode.
     */
    protected int getSectionColor()
    {
        return sectionColor;
    }

    /**
     * -1 outside a subreport, because endSubreport resets it.
     */
    protected int getSubSectionColor()
    {
        return sectionColor_Sub;
    }

    @Override
    protected void clearCurrentBulletList()
    {
        // The format is dropped without finish, so the next bullet chunk has to look its format up
        // again.
        rtfFormat = null;
    }

    /**
     * Sets whether crosstabs are transformed into an RTF table grid.
     * 
     * @param use true to transform crosstabs into an RTF table
     */
    public void transformCTToRTFTable( boolean use )
    {
        // Must be called before startTable, because the RTFCTWriter takes the flag at construction
        // and every cell call reads it.
        transformCTtoRTFTable = use;
    }

    @Override
    RTFFrame getCurrentFrame()
    {
        // One frame made in the constructor is returned for the whole life of this layout.
        return currentFrame;
    }

    /**
     * Returns the current adornment or a default adornment if none is set.
     * 
     * @return currentAdornment
     */
    private Adornment getCurrentAdornment()
    {
        // With no current adornment, a new Adornment built from 0xffffffff, which is -1 as an int,
        // is returned each time.
        if( currentAdornment != null )
        {
            return currentAdornment;
        }
        else
        {
            return new Adornment( 0xffffffff );
        }
    }

    @Override
    public void repeatGroupHeaders()
    {
        // unsupported
    }
}
