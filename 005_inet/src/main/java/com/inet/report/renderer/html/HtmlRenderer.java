/*
 * Renders report layout output as HTML with CSS classes, writing into MemoryStream buffers.
 * Callers open and close blocks, cells, containers, lists and groups through the renderer
 * interface methods, and every box written by writeBox opens two nested divs that closeBlock later
 * ends. Text arrives as layout chunks that are collected in lineBuffer and flushed as p elements
 * when a paragraph ends. Containers form a stack of ContainerFrame objects linked by parent, each
 * holding a page or column layout, while bookmarks feed a group tree that is written separately.
 * initCss must run before any method that asks cssWriter for a class name, and writeStyles emits
 * the collected CSS.
 */
package com.inet.report.renderer.html;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutGroup;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.SpacerChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.AdornedCell;
import com.inet.report.renderer.doc.CachedFontLayout;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.doc.FullRenderer;
import com.inet.report.renderer.doc.TextRenderer;
import com.inet.report.renderer.html.containers.ColumnLayout;
import com.inet.report.renderer.html.containers.PageLayout;
import com.inet.report.renderer.html.containers.RenderContainer;
import com.inet.report.renderer.html.tree.SectionGroup;
import com.inet.report.renderer.html.tree.SectionGroup2;
import com.inet.report.util.ImageConstants;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Holds the whole rendering state between calls, so the interface methods must come in nesting
 * order: a block opened by drawBlock is ended by endCell, a frame pushed by openContainer is
 * popped by beginRow, and each endGroup needs an open group context or a pending group from
 * addBookmark.
 */
public class HtmlRenderer implements TextRenderer, FullRenderer {

    /**
     * Alignment names indexed by the alignment code in writeAlignStyle; a code outside 0 to 4
     * throws ArrayIndexOutOfBoundsException there.
     */
    private static final String[] ALIGN_NAMES = {"none", "left", "center", "right", "justify"};

    /**
     * Root output stream: the watermark wrapper, when present, and the root container write into
     * it, and getRootStream returns it. currentStream starts as this stream and moves to a
     * location block stream in beginLocation.
     */
    private MemoryStream headerStream;
    /**
     * The current stream.
     */
    private MemoryStream currentStream;

    /**
     * Stream buffer for text lines.
     */
    private MemoryStream lineBuffer = new MemoryStream();
    /**
     * The current location block.
     */
    private LocationBlock locationBlock;
    /**
     * The actual paragraph style string.
     */
    private String paragraphClass;

    /**
     * Helper class for accessing and creating rendering contextes.
     */
    private ViewerAssets context;
    /**
     * Whether a link tag is open.
     */
    private boolean linkOpen;

    /**
     * Font class of the span last appended to lineBuffer; appendTextElement compares against it to
     * merge text into that span. It is reset to null after group and list chunks, and
     * appendTextRun returns null for rotated text, so such text is never merged into.
     */
    private String lastFontClass;
    /**
     * Stream buffer for text spans.
     */
    private MemoryStream spanBuffer = new MemoryStream();
    /**
     * CssWriter to create new unique classes.
     */
    private ContextCloseListener cssWriter;

    /**
     * Top of the container stack; parent links lead back to the root frame made in the
     * constructor.
     */
    private ContainerFrame container;

    /**
     * Set when a block opens; while set, the next group chunk takes the paragraph branch of
     * appendTextElement even if it is text, so a paragraph style is applied before any text is
     * merged.
     */
    private boolean pendingParagraph;
    /**
     * Style of the paragraph being collected; flushParagraph writes it only while it is active and
     * then clears it.
     */
    private final ParagraphStyle currentStyle;
    /**
     * Copy of the last flushed paragraph style, reused by flushPendingText when text remains
     * buffered with no active style.
     */
    private final ParagraphStyle savedStyle;
    /**
     * True when the last writeSpanRange call ended with a closing span tag; appendTextElement only
     * merges into the previous span while this holds.
     */
    private boolean spanWritten;
    /**
     * Flag only read and written through isPageBreak, setPageBreak and clearPageBreak.
     */
    private boolean pageBreak;

    /**
     * Decided once in the constructor; controls whether the watermark div is opened there and
     * closed in writeWatermarkEnd.
     */
    private final boolean hasWatermark;

    /**
     * Set when drawBlock wrapped a rotated block higher than wide in an extra outer block; endCell
     * then closes one more block and clears it.
     */
    private boolean rotatedBlock;
    /**
     * Set for blocks whose angle is neither 0 nor 180; writeRotatedText swaps its width and height
     * while it holds, and endCell clears it.
     */
    private boolean rotated;
    /**
     * Code passed as Background to drawBlock or drawRotatedBlock, with 0 stored as 4.
     * appendTextRun writes plain spans for 3 and 4, turned spans by -90 for 1 and by 90 for 2, and
     * spans with angle 0 through the rotated path for any other code.
     */
    private int rotation;
    /**
     * Largest bottom edge seen by drawBorder while clipping the root container; markClipOffset
     * saves it as the offset for later y values.
     */
    private int maxY;

    /**
     * When true, flushParagraph writes no p tags and openList adds an alignment style; it is
     * cleared when a list ends and when a list opens with alignment 2 or 3.
     */
    private boolean inList = false;

    /**
     * Nesting count of lists: list chunks add or remove one, writeListItem adds one per ul it
     * writes, and drawBlock and drawRotatedBlock reset it to 0.
     */
    private int listDepth;

    /**
     * Count of non-spacer writeListItem calls that passed the depth test since the last group
     * chunk; its parity picks between writing ul and li.
     */
    private int listItemCount;

    /**
     * Set by enableClipping; while set, drawBorder shifts lines of the root container by
     * clipOffset.
     */
    private boolean clipping;

    private int clipOffset;

    /**
     * Read through isFlowing; beginGroupMarker sets it back to true.
     */
    private boolean flowing = true;

    /**
     * Group tree fed by addBookmark, endGroup and updateTreeNode and written by writeTreeTo and
     * writeTreeWith.
     */
    private HtmlGroupTreeWriter tree = new HtmlGroupTreeWriter();

    /**
     * Top of the first root-level group seen by updateTreeNode, or -1 until then; each root
     * group's height is raised by it, and resetContainer sets it back to -1.
     */
    private int lastTreeY=-1;

    /**
     * Create a new HTML renderer
     *
     * @param context the context
     */
    public HtmlRenderer( ViewerAssets context )
    {
        this.context = context;
        // Both styles keep the assets because toPlainFont needs their font factory.
        currentStyle = new ParagraphStyle( context );
        savedStyle = new ParagraphStyle( context );

        // Output starts on the root stream; the watermark wrapper is written before the root
        // container so it encloses all page content.
        currentStream = headerStream = new MemoryStream();

        hasWatermark = LicenseKeyInfo.getCurrent().getWaterMark() != null;
        if (hasWatermark) {
            writeWatermark(headerStream);
        }
        // The root frame has no parent, so its renderContent writes no box, and beginRow on it
        // would leave container null.
        openContainer( 0, 0, 0, 0, null, headerStream, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolyline( int alignment, int[] polyline ) throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endGroupMarker() throws ReportException
    {
    }

    /**
     * Writes an open box for a spacing cell with a border built from the id; writeBackground is
     * false, so the box is shrunk by its border widths.
     */
    public void addSpacing( int x, int y, int width, int height, int id )
    {
        drawBlock( x, y, width, height, false, new CellBorder( id ), 0, null, null, false, false, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBorder( int x, int y, int width, int height, int color, boolean transparent )
    {
        // Lines on the root container are moved down by clipOffset while clipping, and maxY tracks
        // their lowest edge. For example, with clipOffset 5000 a line at y 100 and height 20 is
        // drawn at 5100 and lifts maxY to at least 5120.
        if (clipping && container.getParent() == null) {
            y += clipOffset;
            if (maxY < y + height) {
                maxY = y + height;
            }
        }
        container.drawLine( x, y, width, height, color, transparent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginTable()
    {
        ViewerAssets.debugLog( null, "end Container" );
        // Ends the current content of the container through its layout; the debug text is only a
        // log label.
        container.closeContent();
    }

    void closeDiv(){
         // Finishes the layout of the current content without closing or popping the container.
         container.getContent().getLayout().finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawTextLine( int x, int y, int width, int height, CellBorder border, String text )
    {
        // Text lines are not written directly; the layout of the current content places them as
        // boxes and needs the container for their position.
        container.getContent().getLayout().addBox(x, y, width, height, border, text, container);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginRow()
    {
        // Pops the container stack: the current frame closes its layout and its parent becomes
        // current.
        ContainerFrame parent = container.getParent();
        container.close();
        container = parent;
    }

    private void writeWatermark(MemoryStream stream)
    {
        // Relative positioning makes absolutely positioned descendants place themselves inside
        // this wrapper; writeWatermarkEnd writes its closing tag.
        stream.writeASCII("<div style=\"position:relative;margin-top:0;margin-left:0\">");
    }

    /**
     * Open a new container on top of the current one.
     */
    public void openContainer( int x, int y, int width, int height, CellBorder border, MemoryStream stream, String title )
    {
        // The parent's section shift is added to y so a nested frame lands in the parent's shifted
        // space; the first frame gets no shift.
        int shift = container != null ? container.getSectionShift() : 0;
        container = new ContainerFrame( this, x, y + shift, width, height, -1, border, stream, title, container );
        // Writes the box of the new frame into its stream, unless it is the root frame.
        container.renderContent( this, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRect( int x, int y, int width, int height, CellBorder border )
    {
        // Negative sizes become positive by moving the origin, e.g. x 1000 and width -300 become x
        // 700 and width 300. A zero width sets horizontal and a zero height sets vertical, the
        // flags standing as named.
        boolean vertical = false;
        boolean horizontal = false;
        if (width == 0) {
            horizontal = true;
        } else if (width < 0) {
            x += width;
            width = -width;
        }
        if (height == 0) {
            vertical = true;
        } else if (height < 0) {
            y += height;
            height = -height;
        }

        // A zero area draws nothing. Otherwise one edge width is copied from its opposite edge if
        // unset and the other edge cleared, so only one side carries the stroke; the passed border
        // object is changed in place.
        if (horizontal && vertical) {
            return;
        } else if (vertical) {
            if (border.getTopWidth() == 0) {
                border.setTopWidth(border.getBottomWidth());
            }
            border.setLeftWidth( 0 );
        }
        else if (horizontal) {
            if (border.getLeftWidth() == 0) {
                border.setLeftWidth(border.getRightWidth());
            }
            border.setTopWidth(0);
        }

        // Bottom and right edges are always cleared, so the line is drawn as the top or left
        // border of the box.
        border.setBottomWidth(0);
        border.setRightWidth(0);

        int borderColor = border.getBorderColor();
        int lineWidth = border.getLineWidth();

        // Stroke thickness from borderWidth: at least 15 for edge codes 1, 3 and 4 and tripled for
        // code 2, so a line width of 10 with code 2 gives 45.
        int w = borderWidth( lineWidth, border.getEdgeWidth( vertical ) );

        int minWidth = 0;
        int minHeight = 0;
        // With a visible stroke, x moves by its thickness unless vertical is set and y moves by it
        // unless horizontal is set; a zero thickness or a fully transparent color leaves the
        // position alone.
        if (w != 0 && ColorUtils.getAlpha( borderColor ) != 0 ) {
            if (!vertical) {
                minWidth = w;
            }
            if (!horizontal) {
                minHeight = w;
            }
        }
        x +=minWidth;
        // The container section shift is added as in the other box writers, so the box lands in
        // the container's shifted coordinates.
        y += minHeight + container.getSectionShift();

        // The box is opened and closed at once; it carries only its border.
        writeBox(x, y, width, height, false, border, 0, currentStream, false,
                  false, null, false, false);
        closeBlock();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBlock( int x, int y, int width, int height, boolean transparent, CellBorder border, int separatedSide, int Background, String link, String tooltip, boolean noPositionRelative )
    {
        // A zero code is stored as 4, which appendTextRun treats as unrotated text.
        if( Background == 0 ) {
            Background = 4;
        }
        // Each new block starts with no list depth.
        listDepth = 0;
        rotation = Background;

        // separatedSide is the angle handed on to writeBox; blocks at 0 and 180 get no extra
        // handling.
        if (separatedSide != 0 && separatedSide != 180 ) {
            // rotated text: a block higher than wide gets an extra outer block
            rotated = true;
            if( height > width ) {
                // The outer block carries the inner border with its background; the content block
                // is then drawn at 0,0 with a border built from -1, and rotatedBlock tells endCell
                // to close the outer block too.
                drawBlock( x, y, width, height, transparent, border.getInner(), 0, null, null, true, false, false);
                border = new CellBorder( -1 );
                x = 0;
                y = 0;
                rotatedBlock = true;
            }
        }
        drawBlock( x, y, width, height, transparent, border, separatedSide, link, tooltip, true, noPositionRelative , false);
    }

    /**
     * A link is opened before the box, so the anchor sits inside any outer rotated block and
     * around this box; endCell closes it while linkOpen is set. With writeBackground the box gets
     * insets and keeps its size, otherwise it shrinks by its border widths; noPositionRelative is
     * passed on as the clipped flag.
     */
    private void drawBlock( int x, int y, int width, int height, boolean transparent, CellBorder border, int separatedSide, String link, String tooltip, boolean writeBackground, boolean noPositionRelative , boolean noFlowing) {
        if( link != null ) {
            writeLink( link, currentStream );
        }

        writeBox( x, y + container.getSectionShift(), width, height, transparent, border, separatedSide, currentStream, !writeBackground, writeBackground, tooltip, noPositionRelative, noFlowing );

        // Marks the block fresh for paragraphs and forgets the last span, so no text is merged
        // across blocks.
        pendingParagraph = true;
        spanWritten = false;
    }

    /**
     * Writes the background, if any, and the two opening divs of a box, with positions and sizes
     * in units of 15 per pixel as used across this class. shrink keeps x and y and takes the
     * border widths off width and height; otherwise the box moves up and left by its top and left
     * border plus the insets.
     */
    private void writeBox( int x, int y, int width, int height, boolean transparent, CellBorder border, int angle,
                           MemoryStream stream, boolean shrink, boolean insets, String title, boolean clipped, boolean noFlowing ) {
        int leftWidth = 0;
        int topWidth = 0;
        int rightWidth = 0;
        int bottomWidth = 0;
        if( border != null ) {
            int lineWidth = border.getLineWidth();
            // A border with any edge set and a line width under 15 is replaced by one of width 15
            // whose color has at least UnitUtils.MIN_TRANSPARENCE_LEVEL.
            if( lineWidth < 15 && (border.getLeftWidth() != 0 || border.getTopWidth() != 0 || border.getRightWidth() != 0 || border.getBottomWidth() != 0) ) {
                border = border.withLine( ColorUtils.setMinTransparenceLevel( border.getBorderColor(), UnitUtils.MIN_TRANSPARENCE_LEVEL ), 15 );
            }
            // w uses lineWidth as read before that replacement, converted with UnitUtils.toPixels
            // and multiplied by 15, so it is a multiple of 15; each edge then gets its thickness
            // from borderWidth.
            int w = UnitUtils.toPixels( lineWidth ) * 15;
            leftWidth = borderWidth( w, border.getLeftWidth() );
            topWidth = borderWidth( w, border.getTopWidth() );
            rightWidth = borderWidth( w, border.getRightWidth() );
            bottomWidth = borderWidth( w, border.getBottomWidth() );
        }
        int leftInset = 0;
        int rightInset = 0;
        int topInset = 0;
        int bottomInset = 0;
        // With insets, each side that has a border gets an inset of one, which counts as 15 units
        // in the position shift below and is also stored on the border.
        if( insets ) {
            if( leftWidth != 0 ) {
                leftInset = 1;
            }
            if( topWidth != 0 ) {
                topInset = 1;
            }
            if( rightWidth != 0 ) {
                rightInset = 1;
            }
            if( bottomWidth != 0 ) {
                bottomInset = 1;
            }
        }
        if( shrink ) {
            width -= leftWidth + rightWidth;
            height -= topWidth + bottomWidth;
        } else {
            // Example: a left width of 15 with an inset of 1 moves x left by 30, so border and
            // inset sit outside the given content origin.
            x -= leftInset * 15 + leftWidth;
            y -= topWidth + topInset * 15;
        }
        // Clipped boxes are never transparent and, like boxes with insets, also get the ofh class
        // whose rule hides overflow.
        if( clipped ) {
            transparent = false;
        }
        BoxStyle box = new BoxStyle( x, width, height, angle, leftWidth, topWidth, rightWidth, bottomWidth, transparent );
        PositionedElement position = new PositionedElement( y );
        // Position and box values are turned into CSS class names by cssWriter.
        String classPosition = cssWriter.positionClass( position );
        String classBox = cssWriter.boxClass( box );
        if( clipped || insets ) {
            classBox = new StringBuilder().append( classBox ).append( " " ).append( "ofh" ).toString();
        }
        // For a non-zero angle the edges are rotated before the insets are stored, so the insets
        // go onto the rotated border object.
        if( angle != 0 && border != null ) {
            border = rotateBorder( border, angle );
        }
        int fillStyle = 0;
        if( border != null ) {
            if( leftInset != 0 ) {
                border.setLeftInset( leftInset );
            }
            if( topInset != 0 ) {
                border.setTopInset( topInset );
            }
            if( rightInset != 0 ) {
                border.setRightInset( rightInset );
            }
            if( bottomInset != 0 ) {
                border.setBottomInset( bottomInset );
            }
            fillStyle = border.getFillStyle();
        }
        // A border with a background has that background painted first, over the outer size
        // including all border widths, and the div then takes the border class of the background
        // object.
        if( border != null && border.hasBackground() ) {
            CellBorder background = border.getBackground();
            String classBorder = cssWriter.borderClass( background );
            new BackgroundPainter( this ).paint( background, x, y, width + rightWidth + leftWidth, height + topWidth + bottomWidth, fillStyle, stream );
            writeBlockStart( classPosition, classBox, classBorder, stream, title );
        } else {
            writeBlockStart( classPosition, classBox, cssWriter.borderClass( border ), stream, title );
        }
    }

    /**
     * Close the actual block with its location.
     */
    void closeBlock() {
        // Ends both divs opened by writeBlockStart, the outer location div and the inner styled
        // div, so each box written by writeBox needs one closeBlock.
        currentStream.writeASCII( "</div></div>" );
    }

    /**
     * Close the actual block.
     */
    public void closeSimpleDiv()
    {
        // Ends a single div, for openings that wrote only one.
        currentStream.writeASCII( "</div>" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endCell()
    {
        // Buffered text is flushed while the box is still open, so it ends up inside the block.
        // Closing then runs in reverse of drawBlock: the content box, the anchor, and last the
        // outer block of a tall rotated cell.
        flushParagraph(false);
        closeBlock();

        if( linkOpen ) {
            closeLink( currentStream );
        }

        if( rotatedBlock ) {
            rotatedBlock = false;
            closeBlock();
        }
        rotated = false;
    }

    @Override
    public void appendChunk( LayoutChunk chunk, int width, int justify, int alignment ) throws ReportException
    {
        // Dispatches on the chunk type code; each case casts to the chunk class it handles, and
        // unknown codes are ignored.
        switch( chunk.getType() ) {
            case 1:
                String s = ((TextChunk)chunk).getText();
                // The font is first mapped to its HTML family, and the paragraph style remembers
                // the tallest font among its runs.
                FontContext fontContext = resolveFont( ((TextChunk)chunk).getContext() );

                currentStyle.updateFont( fontContext );
                // The run goes into lineBuffer; a null result after rotated text keeps the next
                // group chunk from merging into it.
                lastFontClass = appendTextRun( s, fontContext, lineBuffer);
                break;
            case 2:
                // A group ends any merging into the last span and restarts the list item parity
                // count.
                appendTextElement( (LayoutGroup)chunk, alignment );
                lastFontClass = null;
                listItemCount = 0;
                break;
            case 3:
                int number = ((BulletChunk)chunk).getBulletNumber();
                // Buffered text is written as a paragraph first, so it comes before the list item
                // markup.
                flushPendingText();
                // The bullet number becomes the value attribute of a new li written to
                // currentStream.
                currentStream.writeASCII("<li value=");
                currentStream.writeIntAsString(number);
                currentStream.write('>');
                break;
            case 4:
                int listType = ((ListChunk)chunk).getListType();
                flushPendingText();
                // A list chunk either ends or begins a list: ending clears inList and lowers
                // listDepth, while beginning with alignment 2 or 3 clears inList before openList
                // checks it.
                if( !((ListChunk)chunk).isBeginning() ) {
                    closeList(listType, currentStream);
                    inList = false;
                    listDepth--;
                } else {
                    if (alignment == 2 || alignment == 3)
                    {
                        inList = false;
                    }

                    openList(listType, alignment, currentStream);
                    listDepth++;
                }
                lastFontClass = null;
                break;
            case 5:
                SpacerChunk spacer = (SpacerChunk)chunk;
                // With getSpacing true the spacer becomes an inline spacer in lineBuffer;
                // otherwise it drives the list item logic of writeListItem.
                writeListItem( spacer.getWidth(), lineBuffer, spacer.getSpacing() );
                break;
            case 6:
                writeImage((ImageChunk)chunk);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the closing tag: ul for types 0 to 2 and ol for every other type.
     */
    private void closeList(int bulletType, MemoryStream stream) {
        stream.write('<');
        stream.write('/');
        switch (bulletType) {
            case 0:
            case 1:
            case 2:
                stream.writeASCII("ul>");
                break;
            default:
                stream.writeASCII("ol>");
                break;
        }
    }

    /**
     * Types 0 to 2 give ul with disc, square or circle markers and 5 to 9 give ol with numeric,
     * upper or lower roman, or upper or lower letter markers; any other type is a plain ul. The
     * hclip class is always added, and an alignment style only while inList holds.
     */
    private void openList(int bulletType, int align, MemoryStream stream) {
        stream.write( '<' );
        switch (bulletType) {
            case 0:
                stream.writeASCII("ul type=disc");
                break;
            case 1:
                stream.writeASCII("ul type=square");
                break;
            case 2:
                stream.writeASCII("ul type=circle");
                break;
            case 5:
                stream.writeASCII("ol type=1");
                break;
            case 6:
                stream.writeASCII("ol type=I");
                break;
            case 7:
                stream.writeASCII("ol type=i");
                break;
            case 8:
                stream.writeASCII("ol type=A");
                break;
            case 9:
                stream.writeASCII("ol type=a");
                break;
            default:
                stream.writeASCII("ul");
                break;

        }
        if( inList ) {
            stream.writeASCII( " class=\"hclip\"" );
            writeAlignStyle(align, stream);
            stream.write( '>' );
        } else {
            stream.writeASCII( " class=\"hclip\">" );
        }
    }

    /**
     * Writes a style attribute with text-align taken from ALIGN_NAMES plus word wrapping; the
     * caller closes the tag.
     */
    private void writeAlignStyle( int align, MemoryStream stream ) {
        stream.writeASCII( " style=\"" );
        stream.writeASCII( "text-align:" );
        stream.writeASCII( ALIGN_NAMES[align] );
        stream.writeASCII( "; word-wrap:break-word" );
        stream.writeASCII( "\"" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginLayer()
    {
        // Open text is flushed before the location block starts a layer, so it stays outside the
        // layer.
        flushParagraph( false );
        locationBlock.startLayer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endLayer()
    {
        locationBlock.endLayer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endAnnotation()
    {
        locationBlock.endAnnotation();
        // Ends the annotation and hands the finished location block to the current content layout
        // for placement.
        container().getContent().getLayout().addLocation( locationBlock );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBox( int x, int y, int width, int height, AdornedCell cell, CellBorder border, Insets insets, int fillstyle, int cornerSize, String imageUrl, String backgroundImageURL )
    {
        // Boxes inside a location are drawn by the location block set up in beginLocation; before
        // any beginLocation locationBlock is null and this call fails.
        locationBlock.drawBox( x, y, width, height, cell, border, insets, fillstyle, cornerSize, imageUrl, backgroundImageURL );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endLayer2()
    {
        locationBlock.startAnnotation();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolygon( int x, int y, int[] cs, int[] rs, CellBorder border, String link, String tooltip )
    {
        int off = border.getOffset();
        y = y - off;

        container().getContent().getLayout().drawPolygon( x, y, cs, rs, border, link, tooltip );
    }

    /**
     * Writes the outer location div into the current stream, then creates a LocationBlock over a
     * fresh stream and makes that stream current, so following output goes into the location block
     * until setCurrentStream switches again.
     */
    public void beginLocation( int x, int y, int[] cs, int[] rs, CellBorder border, String link, String tooltip )
    {
        String classPosition = positionClass( new PositionedElement( y ) );
        currentStream.writeASCII( "<div class=\"loc " + classPosition + "\">" );
        MemoryStream stream = new MemoryStream();
        locationBlock = new LocationBlock( this, stream, cs, rs, border, true, link, tooltip, x );

        setCurrentStream( locationBlock.getStream() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, CellBorder border, String link, String tooltip )
    {
        // No Graphics2D is offered for HTML output, so callers receive null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] drawImage( Image image, byte[] imageData, String imageKey, Rectangle size, Rectangle clip, CellBorder border, String altText, String link, String tooltip )
    {
        // The box is written at full image size; the clip rectangle picks the visible part through
        // margins and size. For example a clip 150 units right of the image origin gives
        // margin-left 10 pixels, and a clip width of 3000 gives an image width of 200 pixels.
        writeBox(size.x, size.y + container.getSectionShift(), size.width, size.height, false, border, 0, currentStream, false,
                  false, tooltip, false, false);
        if( link != null ) {
            writeLink( link, currentStream );
        }
        int marginLeft = (clip.x - size.x) / 15;
        int marginTop = (clip.y - size.y) / 15;
        // Returns imageData as given, since writeImageTag passes its argument back.
        byte[] data = writeImageTag( image, imageData, marginLeft, marginTop, clip.width / 15, clip.height / 15, altText, tooltip, imageKey );
        closeBlock();
        if( link != null ) {
            closeLink( currentStream );
        }
        return data;
    }

    private byte[] writeImageTag(Image image, byte[] imageData, int marginLeft, int marginTop, int width, int height, String text, String title, String imageKey) {
        // The image URL comes from the viewer assets for this key; width and height go into both
        // the attributes and the style, in pixels.
        String imageUrl = context.getImageReference( imageKey, image, imageData );

        currentStream.writeASCII( "<img src=\"" );
        currentStream.writeUTF8( imageUrl );

        currentStream.writeASCII( "\" width=\"" );
        currentStream.writeIntAsString( width );
        currentStream.writeASCII( "\" height=\"" );
        currentStream.writeIntAsString( height );
        currentStream.write( '"' );

        currentStream.writeASCII( " style=\"" );
        // Margins of zero are left out of the style.
        if( marginLeft!=0 ) {
            CssProperty.writeProperty("margin-left", marginLeft, true, currentStream, false);
        }
        if( marginTop!=0 ) {
            CssProperty.writeProperty("margin-top", marginTop, true, currentStream, false);
        }
        CssProperty.writeProperty("width", width, true, currentStream, false);
        CssProperty.writeProperty("height", height, true, currentStream, false);
        currentStream.write('"');

        currentStream.writeASCII( " align=\"top\"" );

        currentStream.writeASCII( " alt=\"" );
        // Alt text is always written, empty when none is given, and quoted for the attribute; the
        // title only when present.
        currentStream.writeUTF8( text != null ? quoteAttribute( text ) : "" );
        currentStream.write( '"' );

        if( title != null ) {
            writeTitle( title, currentStream );
        }
        currentStream.write( '/' );
        currentStream.write( '>' );

        return imageData;
    }

    String borderClass( CellBorder border ) {
        return cssWriter.borderClass( border );
    }

    /**
     * Write the page and base CSS rules.
     *
     * @param stream the target stream
     */
    void writeCss( MemoryStream stream ) {
        // Writes the fixed CSS: the @page size, body padding and size on screen in pixels, body
        // padding and size for print in millimetres, and base rules for p, table and the clear,
        // hclip, ofh and oh classes used by the markup.
        stream.writeASCII( "@page {" );
        ViewerAssets.writeNewline( stream );
        // 566.92914 twips are one centimeter
        float pageWidthMm = context.getPageWidth() / 566.92914F * 10.0F;
        // Page size in millimetres from twips; a width of 11906 twips gives 11906 / 566.92914 *
        // 10, about 210 mm.
        float pageHeightMm = context.getPageHeight() / 566.92914F * 10.0F;
        stream.writeASCII( "size:" );
        stream.writeDoubleAsString( pageWidthMm, 0, true );
        stream.writeASCII( "mm " );
        stream.writeDoubleAsString( pageHeightMm, 0, true );
        stream.writeASCII( "mm;" );
        stream.writeASCII( " margin: 0;" );
        ViewerAssets.writeNewline( stream );
        stream.write( '}' );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "body{box-sizing:border-box;}" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "body{" );
        ViewerAssets.writeNewline( stream );
        // Screen padding divides the margins by 15, so writePadding emits pixels.
        writePadding( "left", context.getMarginLeft(), 15.0F, stream );
        writePadding( "top", context.getMarginTop(), 15.0F, stream );
        writePadding( "right", context.getMarginRight(), 15.0F, stream );
        writePadding( "bottom", context.getMarginBottom(), 15.0F, stream );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "margin:0 !important;" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "width:" );
        // Screen width and height are page width and body height over 15; a width of 11906 gives
        // about 793.7 before formatting.
        stream.writeDoubleAsString( context.getPageWidth() / 15.0F, 0, true );
        stream.writeASCII( "px;" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "height:" );
        stream.writeDoubleAsString( context.getBodyHeight() / 15.0F, 0, true );
        stream.writeASCII( "px;" );
        ViewerAssets.writeNewline( stream );
        stream.write( '}' );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "@media print{" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "body{" );
        ViewerAssets.writeNewline( stream );
        // Print padding uses the centimetre factor, so writePadding emits millimetres.
        writePadding( "left", context.getMarginLeft(), 566.92914F, stream );
        writePadding( "top", context.getMarginTop(), 566.92914F, stream );
        writePadding( "right", context.getMarginRight(), 566.92914F, stream );
        writePadding( "bottom", context.getMarginBottom(), 566.92914F, stream );
        stream.writeASCII( "width:" );
        stream.writeDoubleAsString( pageWidthMm, 0, true );
        stream.writeASCII( "mm;" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "height:" );
        stream.writeDoubleAsString( pageHeightMm, 0, true );
        stream.writeASCII( "mm;" );
        // The printed body hides overflow, so content below the page height is cut off.
        stream.writeASCII( "overflow:hidden;" );
        ViewerAssets.writeNewline( stream );
        stream.write( '}' );
        ViewerAssets.writeNewline( stream );
        stream.write( '}' );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "p{" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "margin:0px;" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "padding:0px;" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "word-wrap:break-word" );
        ViewerAssets.writeNewline( stream );
        stream.write( '}' );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "table{" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "line-height:1;" );
        stream.write( '}' );
        ViewerAssets.writeNewline( stream );
        stream.write( '.' );
        stream.writeASCII( "clear{" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "clear:both;" );
        ViewerAssets.writeNewline( stream );
        stream.write( '}' );
        ViewerAssets.writeNewline( stream );
        stream.write( '.' );
        stream.writeASCII( "hclip{" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "word-break:break-word;overflow:hidden;" );
        stream.write( '}' );
        ViewerAssets.writeNewline( stream );
        stream.write( '.' );
        stream.writeASCII( "ofh {" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "overflow:hidden;" );
        stream.write( '}' );
        ViewerAssets.writeNewline( stream );
        stream.write( '.' );
        stream.writeASCII( "oh{" );
        ViewerAssets.writeNewline( stream );
        stream.writeASCII( "overflow:hidden;" );
        stream.write( '}' );
        ViewerAssets.writeNewline( stream );
    }

    MemoryStream getRootStream() {
        return headerStream;
    }

    /**
     * Handles a group chunk. Text groups arriving when no block is fresh are appended to
     * lineBuffer, merged into the previous span when the font class matches; any other group, and
     * every group while pendingParagraph is set, adds a break or closes the current paragraph and
     * applies the group's layout to currentStyle.
     */
    private void appendTextElement( LayoutGroup chunk, int alignment ) {
        if( chunk.isText() && !pendingParagraph) {
            FontContext newContext = chunk.getFontContext();
            String newText = chunk.getText();
            // Empty text writes nothing and leaves lastFontClass as it was.
            if (newText.length() == 0) {
                return;
            }
           String fontStyle = cssWriter.fontClass( newContext );
            // Merging escapes the text into spanBuffer and inserts it just before the closing span
            // tag that ends lineBuffer; a buffer ending in <span class="f">ab</span> with new text
            // cd in class f then ends in abcd</span>.
            if( fontStyle.equals( lastFontClass ) && spanWritten ) {
                spanBuffer.reset();
                // For rotation 1 or 2, a lone space becomes &nbsp;, so it keeps its width in the
                // rotated layout.
                if (" ".equals(newText) && (rotation==2 || rotation==1)) {
                    spanBuffer.writeASCII("&nbsp;");
                } else {
                    // Only &, < and > are escaped here, the same three characters writeSpanRange
                    // escapes.
                    spanBuffer.writeUTF8(newText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                }
                lineBuffer.insertBytes( lineBuffer.size() - "</span>".length(), spanBuffer);
            } else {
                // A new span starts, and lastFontClass now names its class so the next text group
                // can merge into it.
                writeSpan( newText, fontStyle, lineBuffer, (FontContext)null );
                lastFontClass = fontStyle;
            }
        } else {
            // Paragraph element other than text. Flush and continue.
            int firstLineIndent = 0;
            if( chunk.isLineBreak() ) {
                // For line breaks write <br> (except at the beginning
                // of a new paragraph).
                firstLineIndent = chunk.getFirstLineIndent();
                if( !chunk.isParagraphStart() ) {
                    currentStream.writeASCII("<br>");
                }
            } else {
                boolean noAlignment = false;
                // noAlignment is set only when the group neither starts a paragraph nor follows a
                // fresh block; flushParagraph then writes a br after the paragraph.
                if (!chunk.isParagraphStart() && !pendingParagraph) {
                    noAlignment = true;
                }
                flushParagraph( noAlignment );
            }
            // The group's indents, spacing and justification, with the given alignment, become the
            // active style for the text that follows.
            currentStyle.applyLayout(chunk, firstLineIndent, alignment);
            pendingParagraph = false;
        }
    }

    /**
     * Flush all current text lines to the actual stream.
     *  @param noAlignment if true a line break is written after the paragraph
     */
    private void flushParagraph( boolean noAlignment ) {
        // Nothing is written while no style is active, so text in lineBuffer stays buffered;
        // flushPendingText covers that case by restoring savedStyle first.
        if( currentStyle.isActive() ) {
            paragraphClass = cssWriter.paragraphStyle( currentStyle );
            // The class of the tallest font is written next to the paragraph class on the p tag.
            String fontStyle = currentStyle.fontContext != null ? cssWriter.fontClass( currentStyle.fontContext ) : null;
            // Inside lists the text goes out without a p element.
            if (!inList) {
                currentStream.writeASCII("<p");
                if (paragraphClass != null || fontStyle != null) {
                    currentStream.writeASCII(" class=\"");
                    if (paragraphClass != null) {
                        currentStream.writeASCII(paragraphClass);
                    }
                    if (fontStyle != null) {
                        if (paragraphClass != null) {
                            currentStream.write(' ');
                        }
                        currentStream.writeASCII(fontStyle);
                    }
                    currentStream.write('"');
                }
                currentStream.write('>');
            }

            // An empty paragraph gets &nbsp; so it keeps one line of height.
            if( lineBuffer.size() == 0 ) {
                currentStream.writeASCII("&nbsp;");
            } else {
                lineBuffer.writeTo( currentStream );
                lineBuffer.reset();
            }

            if( !inList ) {
                currentStream.writeASCII( "</p>" );
            }
            if( noAlignment ) {
                currentStream.writeASCII("<br>");
            }

            paragraphClass = null;
            // The style is saved before clearing so flushPendingText can reuse it for leftover
            // text.
            savedStyle.copyFrom(currentStyle);
            currentStyle.clear();
        }
    }

    /**
     * Writes one run as a span, or as one turned span per character for rotation codes other than
     * 3 and 4: code 1 turns by -90, code 2 by 90, others by 0. Only code 4 returns the font class;
     * all other codes return null so nothing merges into their output.
     */
    private String appendTextRun( String s, FontContext fontContext, MemoryStream stream ) {
        String fontStyle = cssWriter.fontClass( fontContext );

        int rot = 0;
        if( rotation != 4 ) {
            switch (rotation) {
                case 1:
                    rot = -90;
                    break;
                case 2:
                    rot = 90;
                    break;
                case 3:
                    writeSpan( s, fontStyle, stream, fontContext);
                    return null;
                default:
                    break;
            }
            writeRotatedText( s, fontStyle, rot, fontContext, stream );
            return null;
        }
        writeSpan( s, fontStyle, stream, fontContext);
        return fontStyle;
    }

    private FontContext resolveFont(FontContext context1) {
        // Looks up an HTML family for the lower-case font name; when one exists, a new context
        // with a JavaFontLayout of that family is built with the same style, point and twip size,
        // color and character style, otherwise the context is returned as it is.
        String htmlName = HtmlFontMapper.resolveFontFamily( context1.getFontLayout().getName().toLowerCase() );
        if ( htmlName != null ) {
            FontLayout fl = context1.getFontLayout();
            Font font = new Font( htmlName, fl.getStyle(), fl.getSizePoints() );
            JavaFontLayout layout = new JavaFontLayout( font, htmlName, fl.getSizeTwips() );
            context1 = new FontContext( layout, context1.getColor(), context1.getCcStyle() );
        }
        return context1;
    }

    /**
     * Write the style for general span tags. This is the default attribute
     * for text.
     *
     * @param text text to write
     * @param classFontStyle CSS-Class with font settings
     * @param stream stream to write the span tag
     * @param fc FontContext to test whether the font is Wingdings
     */
    private void writeSpan( String text, String classFontStyle, MemoryStream stream, FontContext fc ) {
        writeSpanRange( text, 0, text.length(), classFontStyle, stream, fc );
    }

    /**
     * Write the style for general span tags. This is the default attribute
     * for text.
     *
     * @param text text to write
     * @param start start position in text
     * @param end end position in text (excluded)
     * @param classFontStyle CSS-Class with font settings
     * @param stream stream to write the span tag
     * @param fc FontContext to test whether the font is Wingdings
     */
    private void writeSpanRange( String text, int start, int end, String classFontStyle, MemoryStream stream, FontContext fc )
    {
        // Empty text writes nothing and clears spanWritten. Positions outside the text throw
        // IllegalArgumentException, and a start not before end is logged and returns with
        // spanWritten unchanged.
        int length = text.length();
        if( length == 0 ) {
            spanWritten = false;
            return;
        }
        if( start < 0 || start >= text.length() ) {
            throw new IllegalArgumentException( "start position:" + start + "; text length:" + length );
        }
        if( end < 0 || end > text.length() ) {
            throw new IllegalArgumentException( "end position:" + end + "; text length:" + length );
        }
        if( start >= end ) {
            BaseUtils.error( "invalid start- or end position: " + start + ' ' + end );
            return;
        }
        boolean foundMultiple = false;
        boolean isWingdings = false;
        // For Wingdings, characters that have an entry in EntityMap are written as the mapped
        // entity.
        if( fc != null && fc.getFontLayout().getName().equals( "Wingdings" ) ) {
            isWingdings = true;
        }
        stream.writeASCII( "<span class=\"" );
        stream.writeASCII( classFontStyle );
        if( inList ) {
        }
        stream.write('"');
        stream.write('>');

        // write characters of text
        char highSurrogate = '\0';
        // A space is not written at once. Each further space in a run becomes &nbsp;, and the
        // deferred plain space is written just before the next other character. For example,
        // "a␣␣␣b" becomes "a&nbsp;&nbsp; b", so browsers do not collapse the run.
        for( int i = start; i < end; ++i ) {
            char c = text.charAt( i );
            if( foundMultiple ) {
                // a previous space means that we have to write blank(s)
                if( c == ' ' ) {
                    writeNbsp( stream );
                    continue;
                }
                // if c is not a space, we have to write the space before
                stream.write( ' ' );
                foundMultiple = false;
            } else if( highSurrogate != '\0' ) {
                // handle high and low surrogates
                int codePoint = 0x10000 + ((highSurrogate & 0x03FF) << 10) + (c & 0x03FF);
                highSurrogate = '\0';
                stream.writeCharUtf8( codePoint );
                continue;
            }
            // A high surrogate is held back and combined with the next character on the following
            // pass.
            if( c >= 0xd800 && c <= 0xdbff ) {
                // store the first part of the surrogate pair
                highSurrogate = c;
                continue;
            }
            switch( c ) {
                case ' ':
                    // a single space is written on the next character
                    foundMultiple = true;
                    break;
                // &, < and > are written as character references instead of the raw character.
                case '&':
                    stream.write( '&' );
                    stream.write( '#' );
                    stream.write( 0x33 );
                    stream.write( 0x38 );
                    stream.write( 0x3b );
                    break;
                case '<':
                    stream.write( '&' );
                    stream.write( '#' );
                    stream.write( 0x36 );
                    stream.write( 0x30 );
                    stream.write( 0x3b );
                    break;
                case '>':
                    stream.write( '&' );
                    stream.write( '#' );
                    stream.write( 0x36 );
                    stream.write( 0x32 );
                    stream.write( 0x3b );
                    break;
                default:
                    if( isWingdings ) {
                        String entity = EntityMap.getEntity( new Integer( c ) );
                        if( entity != null ) {
                            stream.writeASCII( entity );
                        } else {
                            stream.writeCharUtf8( c );
                        }
                    } else {
                        stream.writeCharUtf8( c );
                    }
                    break;
            }
        }
        if( foundMultiple ) {
            // write the pending space
            stream.write( ' ' );
        }
        stream.writeASCII( "</span>" );
        // Marks that the output now ends with a closing span tag, which appendTextElement relies
        // on when it inserts before that tag.
        spanWritten = true;
    }

    private void writeNbsp(MemoryStream stream) {
        stream.write('&');
        stream.write('n');
        stream.write('b');
        stream.write('s');
        stream.write('p');
        stream.write(';');
    }

    /**
     * With spacer set, writes an empty inline-block span of the given width in pixels to stream.
     * Otherwise, while listDepth is not above listItemCount, it writes to currentStream,
     * alternating a ul that raises listDepth and an li without marker. From depth 0 and count 0,
     * four calls write ul, li, ul, li and leave depth 2 and count 4.
     */
    private void writeListItem( int width, MemoryStream stream, boolean spacer ) {
        if( spacer ) {
            stream.writeASCII("<span style=\"");
            stream.writeASCII( "display:inline-block;" );
            stream.writeASCII("width:");
            stream.writeIntAsString( UnitUtils.toPixels(width));
            stream.writeASCII("px;");
            stream.writeASCII("\"></span>");
            ViewerAssets.writeNewline(stream);
        } else {
            if( listDepth <= listItemCount ) {
                if( (listItemCount % 2 ) == 0 ) {
                    currentStream.writeASCII("<ul>");
                    listDepth++;
                } else {
                    currentStream.writeASCII("<li style=\"list-style-type: none\">");
                }
                listItemCount++;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addBookmark( int level, String key, String name )
    {
        // The group id comes from the group tree for the current page; the group is added to tree
        // as a pending group.
        String pageId = context.getPageId();
        String groupId = context.getGroupTree().createGroupId( level, pageId, key, name );
        SectionGroup group = new SectionGroup( groupId, level );
        tree.addPendingGroup(group, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endGroup() throws IllegalStateException
    {
        // Closes the innermost open group context: it is added to the current content, flushed by
        // cssWriter when breakable, and a started parent gets its bottom set to this group's
        // bottom. With no open context the last pending group is dropped instead, and with neither
        // an IllegalStateException is thrown.
        SectionGroup2 section = tree.popContext();

        if (section != null) {
            ViewerAssets.debugLog( "End group part", section.getName() );
            container.getContent().addSection(section);

            if (section.isBreakable())  {
                cssWriter.flushSection(section);
            }
            SectionGroup2 parent = tree.peekContext();
            if( parent != null && parent.isStart() ) {
                parent.setY2(section.getBottom());
            }
        } else if( tree.removeLastPendingGroup() == null ) {
            throw new IllegalStateException( "attempt to close not exisiting group" );
        }
    }

    /**
     * Set the actual stream.
     *
     * @param stream MemoryStream
     */
    public void setCurrentStream( MemoryStream stream )
    {
        this.currentStream = stream;
    }

    /**
     * Builds a copy of the border for an angle. At 90 the edge widths stay on their sides; at 180
     * the new left, bottom, right and top take the old bottom, right, top and left; at 270 the old
     * right, top, left and bottom. Direction is 1 when the border has one and 0 otherwise, and 1
     * becomes 2, 3 or 4 for 90, 180 or 270. Other angles log a warning and return the border
     * itself.
     */
    CellBorder rotateBorder( CellBorder border, int rotation ) {
        int lineWidth = border.getLineWidth();
        int borderColor = border.getBorderColor();
        int bgColor = border.getBackColor();
        int direction = border.hasDirection() ? 1 : 0;
        int maxwidth = border.getMaxWidth();
        int maxheight = border.getMaxHeight();
        int alignment = border.getAlignment();
        int left;
        int bottom;
        int right;
        int top;

        switch (rotation) {
            case 90:
                left = border.getLeftWidth();
                bottom = border.getBottomWidth();
                right = border.getRightWidth();
                top = border.getTopWidth();
                switch (direction) {
                    case 1:
                        direction = 2;
                        break;
                    case 2:
                        direction = 3;
                        break;
                    case 3:
                        direction = 4;
                        break;
                    case 4:
                        direction = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 180:
                left = border.getBottomWidth();
                bottom = border.getRightWidth();
                right = border.getTopWidth();
                top = border.getLeftWidth();
                switch (direction) {
                    case 1:
                        direction = 3;
                        break;
                    case 2:
                        direction = 4;
                        break;
                    case 3:
                        direction = 1;
                        break;
                    case 4:
                        direction = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 270:
                left = border.getRightWidth();
                bottom = border.getTopWidth();
                right = border.getLeftWidth();
                top = border.getBottomWidth();
                switch (direction) {
                    case 1:
                        direction = 4;
                        break;
                    case 2:
                        direction = 1;
                        break;
                    case 3:
                        direction = 2;
                        break;
                    case 4:
                        direction = 3;
                        break;
                    default:
                        break;
                }
                break;
            default:
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "rotation on " + rotation + " degrees is not implemented" );
                }
                return border;
        }
        return new CellBorder( left, bottom, right, top, lineWidth, borderColor, bgColor, direction, maxwidth, maxheight, alignment);
    }

    /**
     * Returns style raised to at least 15 for border codes 1, 3 and 4, three times that for code
     * 2, and 0 for any other code. For example borderWidth(10, 2) is 45 and borderWidth(30, 1) is
     * 30.
     */
    static int borderWidth( int style, int border ) {
        int w;
        switch( border ) {
            case 1:
                w = style < 15 ? 15 : style;
                break;
            case 2:
                w = style < 15 ? 15 : style;
                w *= 3;
                break;
            case 3:
            case 4:
                w = style < 15 ? 15 : style;
                break;
            default:
                w = 0;
        }
        return w;
    }

    private void writeImage( ImageChunk chunk ) {
        // Inline images in text are written with no data, margins, alt text or title; the returned
        // data is not used here.
        writeImageTag( chunk.getImage(), null, 0, 0, chunk.getWidth(), chunk.getHeight(), null, null, null );
    }

    String positionClass( PositionedElement element ) {
        return cssWriter.positionClass( element );
    }

    /**
     * Opens the two divs of every box: a loc div with the position class, then the styled div with
     * box and border classes and the title; closeBlock ends both.
     */
    void writeBlockStart( String classPosition, String classBox, String classBorder, MemoryStream stream, String title ) {
        writeDiv( "loc", classPosition, stream );
        writeStyledDiv( classBox, classBorder, stream, title );
    }

    /**
     * The class attribute is written only when a class is given, two classes joined by a space.
     */
    private void writeDiv( String firstClass, String secondClass, MemoryStream stream ) {
        stream.writeASCII( "<div" );
        if( firstClass != null || secondClass != null ) {
            stream.writeASCII( " class=\"" );
            if( firstClass != null ) {
                stream.writeASCII( firstClass );
            }
            if( secondClass != null ) {
                if( firstClass != null ) {
                    stream.write( ' ' );
                }
                stream.writeASCII( secondClass );
            }
            stream.write( '"' );
        }
        stream.write( '>' );
        ViewerAssets.writeNewline( stream );
    }

    private void writeStyledDiv( String firstClass, String secondClass, MemoryStream stream, String title ) {
        // The first class is always written, the second only when non-empty; the title goes in
        // before the tag closes.
        stream.writeASCII( "<div class=\"" );
        stream.writeASCII( firstClass );
        if( secondClass != null && secondClass.length() != 0 ) {
            stream.write( ' ' );
            stream.writeASCII( secondClass );
        }
        stream.write( '"' );
        writeTitle( title, stream );
        stream.write( '>' );
        ViewerAssets.writeNewline( stream );
    }

    /**
     * Sets linkOpen so endCell closes the anchor. A link with a script scheme gets an anchor
     * without href; target and style are written either way.
     */
    void writeLink( String link, MemoryStream stream ) {
        if( link != null ) {
            linkOpen = true;
            stream.writeASCII( "<a" );
            if( !isScriptUrl( link ) ) {
                stream.writeASCII( " href=\"" );
                stream.writeUTF8( quoteAttribute( link ) );
                stream.write( '"' );
            }
            stream.writeASCII( " target=\"_blank\"" );
            stream.writeASCII( " style=\"text-decoration:none\"" );
            stream.write( '>' );
        }
    }

    void writeTitle( String title, MemoryStream stream ) {
        if( title != null ) {
            stream.writeASCII( " title=\"" );
            stream.writeUTF8( quoteAttribute( title ) );
            stream.write( '"' );
        }
    }

    void closeLink( MemoryStream stream ) {
        stream.writeASCII( "</a>" );
        linkOpen = false;
    }

    /**
     * Masks ampersands and double quotes so that the value can be written inside a quoted attribute.
     */
    private static String quoteAttribute( String value ) {
        // Ampersands are replaced before quotes, so the "&" in the inserted "&quot;" is not
        // escaped a second time. For example, a"&b becomes a&quot;&amp;b.
        return value.replace( "&", "&amp;" ).replace( "\"", "&quot;" );
    }

    /**
     * Checks whether the link uses a script scheme which a browser would execute.
     */
    private static boolean isScriptUrl( String link ) {
        // A link with no colon has no scheme.
        int colon = link.indexOf( ':' );
        if( colon < 0 ) {
            return false;
        }
        StringBuilder scheme = new StringBuilder();
        for( int i = 0; i < colon; i++ ) {
            char c = link.charAt( i );
            // Spaces and control characters before the colon are skipped, so java and script split
            // by a tab still compare equal to javascript.
            if( c > ' ' ) {
                scheme.append( c );
            }
        }
        String name = scheme.toString();
        return name.equalsIgnoreCase( "javascript" ) || name.equalsIgnoreCase( "vbscript" );
    }

    /**
     * Writes one padding declaration. A unit of 566.92914 gives millimetres as value / unit * 10;
     * 15 gives pixels and 20 points as value / unit; any other unit writes the bare number. A
     * margin of 1134 with unit 15 is 75.6 before formatting.
     */
    private void writePadding( String side, int value, float unit, MemoryStream stream ) {
        stream.writeASCII( "padding" );
        if( side != null ) {
            stream.write( '-' );
            stream.writeASCII( side );
        }
        stream.write( ':' );
        if( unit == 566.92914F ) {
            stream.writeDoubleAsString( value / unit * 10.0F, 0, true );
            stream.writeASCII( "mm" );
        } else {
            stream.writeDoubleAsString( value / unit, 0, true );
            if( unit == 15.0F ) {
                stream.writeASCII( "px" );
            } else if( unit == 20.0F ) {
                stream.writeASCII( "pt" );
            }
        }
        stream.write( ';' );
        ViewerAssets.writeNewline( stream );
    }

    public String cellClass( AdornedCell cell ) {
        return cssWriter.cellClass( cell );
    }

    public void writeStyles(MemoryStream stream) {
        // The fixed rules come first, then the class groups held by cssWriter in a fixed order.
        writeCss(stream);
        cssWriter.writeBaseStyles(stream);
        cssWriter.writeTableStyles(stream);
        cssWriter.writeParagraphStyles(stream);
        cssWriter.writeBorderStyles(stream);
        cssWriter.writeTextStyles(stream);
        cssWriter.writeImageStyles(stream);
        cssWriter.writeSpanStyles(stream);
        cssWriter.writeClipStyles(stream);
        cssWriter.writeRotationStyles(stream);
        cssWriter.writeListStyles(stream);
    }

    ContextCloseListener getCssWriter() {
        return cssWriter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawClip( int[] contourPoints, boolean closed )
    {
        // Replaces the content of the current container with a column layout whose column
        // positions are the contour points.
        container.startColumns(contourPoints);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endColumns()
    {
        container.endColumns();
    }

    void refresh() {
        if( container != null ) {
            // Resets the content offset of the current container to 0, which a page layout created
            // afterwards starts from.
            container.setContentOffset( 0 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawText( String text, FontContext context, int marginTop )
    {
        // Font family names are replaced, then the text is written without escaping inside an
        // hclip div; a marginTop of 300 pulls it up by 20 pixels.
        String s = HtmlFontMapper.replaceFontFamilies( text );
        currentStream.writeASCII("<div class=\"hclip\"" );
        if( marginTop!=0 ) {
            currentStream.writeASCII( "style=\"margin-top:-" );
            currentStream.writeIntAsString(marginTop/15);
            currentStream.writeASCII( "px;\"" );
        }
        currentStream.write('>');
        currentStream.writeUTF8(s);
        currentStream.writeASCII( "</div>" );
    }

    void writeWatermarkEnd() {
        if( hasWatermark ) {
            // Closes the wrapper div opened in the constructor; it goes to headerStream whatever
            // currentStream is.
            headerStream.writeASCII("</div>");
        }
    }

    void clearPageBreak() {
        setPageBreak( false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRotated( int x, int y, int width, int height, CellBorder border, String link, String tooltip, boolean writeFont ) throws ReportException
    {
        // When writeFont is false, a maximum width or height larger than the block is clamped to
        // it: max width 3000 with width 2000 gives a border copy with max width 2000, while a
        // maximum of 0 is kept.
        if (!writeFont) {
            int b = 0;
            int w = border.getMaxWidth();
            int h = border.getMaxHeight();
            if (w != 0 && w > width) {
                w = width;
                b = 1;
            }
            if (h != 0 && h > height) {
                h = height;
                b = 1;
            }
            if (b != 0) {
                border = border.withMaxSize( w, h );
            }
        }
        // The block shrinks by its border widths and is closed at once, so it holds no content.
        drawBlock(x, y, width, height, false, border, 0, link, tooltip, false, false, false);
        closeBlock();
    }

    private void writeRotatedText( String text, String classFontStyle, int rotation, FontContext fontContext, MemoryStream stream )
    {
        // Each character becomes its own span with a rotation class whose box is the line height
        // by nine tenths of it. With a line height of 200, w is 180 and h 200; in a rotated block
        // they swap to 200 and 180.
        FontLayout fontLayout = fontContext.getFontLayout();
        int lineHeight = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
        int h = lineHeight;
        int w = (int)(lineHeight*0.9);
        if( rotated ) {
            h = w;
            w = lineHeight;
        }
        String classRotation = cssWriter.rotationStyle( w, h, rotation );
        String classes = classFontStyle + " " + classRotation;
        for( int i = 0; i < text.length(); ++i ) {
            writeSpanRange( text, i, i+1, classes, stream, fontContext );
        }
    }

    /**
     * Flush buffered text as a paragraph, reusing the last paragraph style if none is active.
     */
    private void flushPendingText() {
        if( lineBuffer.size() != 0 ) {
            // Text only reaches the stream while a style is active, so the style of the previous
            // paragraph is restored first.
            if( !currentStyle.isActive() ) {
                currentStyle.copyFrom( savedStyle );
            }
            flushParagraph( false );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBorder2( int x, int y, int width, int height, CellBorder border, CertificateInfo certificate ) throws ReportException
    {
        // This output always rejects the call with a ReportException.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endCell2() throws ReportException
    {
        // This output always rejects the call with a ReportException.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawFormattedText( int x, int y, int width, int height, CellBorder border, int formattingLines, String[] text, FontContext context, String encoding ) throws ReportException
    {
        // This output always rejects the call with a ReportException.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawHyperlink( int x, int y, int width, int height, CellBorder border, String link, String tooltip, boolean noRealPdf, boolean writeFont ) throws ReportException
    {
        // The link image is sized in pixels from the block size over 15. If encoding fails the
        // stack trace is printed and nothing is written, so no box or anchor is left open.
        int w = width / 15;
        int h = height / 15;
        byte[] file;
        try {
            file = ImageConstants.encode( ImageConstants.createLinkImage( w, h, RDC.toJavaColor( border.getForeColor() ), noRealPdf, writeFont ) );
        } catch( IOException ex ) {
            BaseUtils.printStackTrace( ex );
            return;
        }

        writeBox( x, y + container.getSectionShift(), width, height, false, border, 0, currentStream, false,
                   false, tooltip, false, false );
        writeLink( link, currentStream );

        currentStream.writeASCII( "<img src=\"" );
        // The encoded bytes are copied into the src attribute as they are.
        currentStream.write( file );
        currentStream.writeASCII( "\" width=\"" );
        currentStream.writeIntAsString( w );
        currentStream.writeASCII( "\" height=\"" );
        currentStream.writeIntAsString( h );
        currentStream.write( '"' );
        currentStream.write( '/' );
        currentStream.write( '>' );
        // Box and anchor close in that order, the anchor having opened inside the box.
        closeBlock();

        closeLink( currentStream );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawError( Graphics2D g, Exception ex )
    {
    }

    /**
     *
     * @return container
     */
    public ContainerFrame container()
    {
        return container;
    }

    /**
     *
     * @return true if it is a page break.
     */
    public boolean isPageBreak() {
        return pageBreak;
    }

    /**
     * Set the flag of a page break.
     *
     * @param pageBreak boolean
     */
    public void setPageBreak( boolean pageBreak ) {
        this.pageBreak = pageBreak;
    }

    /**
     * Like drawBlock without the extra outer block or the rotated flag, and with noFlowing set; it
     * stores the rotation code, 0 becoming 4, and resets listDepth.
     */
    void drawRotatedBlock(int x, int y, int width, int height, CellBorder border, int separatedSide, int Background, String link, String tooltip)
    {
        if( Background == 0 ) {
            Background = 4;
        }
        listDepth = 0;
        rotation = Background;

        drawBlock( x, y, width, height, false, border, separatedSide, link, tooltip, true, false, true);
    }

    /**
     *
     * @return the maximum y value
     */
    int getMaxY() {
        return maxY;
    }

    /**
     * Enable clipping
     */
    void enableClipping() {
        clipping = true;
    }

    /**
     * Mark clipping offset. Save the current max y value to adjust the y values
     * after clipping.
     */
    void markClipOffset() {
        clipOffset = maxY;
    }

    public void writeTreeTo(MemoryStream stream, boolean withRoot) {
        tree.writePendingGroups(stream, withRoot);
    }

    void resetContainer() {
        // Clears the content held by the current frame's layout, if any, and its content offset;
        // updateTreeNode then takes a new lastTreeY from the next root group.
        if( container.content != null ) {
            container.content.setContent( null );
            container.contentOffset = 0;
        }
        lastTreeY = -1;
    }

    public boolean isFlowing() {
        return flowing;
    }

    void setFlowing(boolean flowing) {
        this.flowing = flowing;
    }

    /**
     * Fills in the geometry of the innermost open group. Its first call sets the group's top; a
     * child whose parent has no next group sets the parent's top or, when the child starts lower,
     * adds the gap to the child's height and keeps it as the parent's depth. Later children add
     * the parent's depth and a root group adds lastTreeY. Every call sets the bottom and, for
     * continuations, the width.
     */
    public void updateTreeNode(int top, int width, int bottom) {
        SectionGroup2 group = tree.peekContext();
        if (group != null) {
            if( group.getTop() == -1 ) {
                group.setTop( top );
                SectionGroup2 parent = group.getParent();
                if( parent != null) {
                    if (parent.getNext()==null)  {
                        int t2 = parent.getTop();
                        if (t2 == -1) {
                            parent.setTop( top );
                        } else {
                            // Example: parent top 1000 and child top 1400 give a gap of 400, added
                            // to the child's height and kept as the parent's depth for later
                            // children.
                            int diff = top - t2;
                            if (diff > 0) {
                                group.addHeight( diff );
                                parent.setDepth( diff );
                            }
                        }
                    } else {
                        group.addHeight( parent.getDepth() );
                    }
                    parent.setNext(group);
                }  else {
                    if (lastTreeY==-1) {
                        lastTreeY = group.getTop();
                    }
                    group.addHeight(lastTreeY);
                }
            }
            group.setY2( bottom );
            if( group.isContinuation() ) {
                group.setWidth(width);
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginGroupMarker()
    {
        setFlowing(true);
    }

    public void writeTreeWith(MemoryStream stream, boolean withRoot, boolean mobile) {
        // cssWriter is handed to the tree only with withRoot; otherwise it gets null.
        tree.closeContexts( stream, withRoot ? cssWriter : null, mobile );
    }

    /**
     * Convert a y position relative to the current group.
     */
    public int toGroupY( int y ) {
        // Converts y into the current group's space: relative to its top, or, when the group has a
        // next group, to that group's bottom less its depth. With top 1000, y 1300 gives 300;
        // without an open group or a set top y is returned unchanged.
        SectionGroup2 group = tree.peekContext();
        if( group != null && group.getTop() != -1 ) {
            if( group.getNext() != null ) {
                y = y - group.getNext().getBottom() + group.getDepth();
            } else {
                y -= group.getTop();
            }
        }
        return y;
    }

    public void initCss() {
        // Creates the CSS writer on first use and resets the existing one on later calls.
        if( cssWriter == null ) {
            cssWriter = ContextCloseListener.create();
        } else {
            cssWriter.reset();
        }
    }

    /**
     * Geometry, border and output stream common to container and section frames; subclasses decide
     * in renderContent what opening markup they write.
     */
    private abstract static class BaseFrame {

        /** X-position of the content box. */
        private int x;
        /** Y-position of the content box. */
        private int y;
        /** Width of the content box. */
        private int width;
        /** Height of the content box. */
        private int height;
        /** Baseline of a text */
        private int baseline;
        private CellBorder border;
        private MemoryStream stream;

        private BaseFrame(int x, int y, int width, int height, int baseline, CellBorder border, MemoryStream stream) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.baseline = baseline;
            this.border = border;
            this.stream = stream;
        }

        abstract void renderContent(HtmlRenderer renderer, int mode);

        /**
         * Writes a clearing div and then ends one enclosing div.
         */
        public void writeClearDiv( MemoryStream stream ) {
            stream.writeASCII( "<div class=\"clear\"></div>" );
            ViewerAssets.writeNewline( stream );
            stream.writeASCII( "</div>" );
            ViewerAssets.writeNewline( stream );
        }

        public MemoryStream getStream() {
            return stream;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        CellBorder getBorder() {
            return border;
        }

        int getBaseline() {
            return baseline;
        }

    }

    /**
     * Stack entry for containers. Its content is created on demand as a PageLayout, replaced by a
     * ColumnLayout between startColumns and endColumns, and starts at contentOffset; the root
     * frame has no parent and writes no box.
     */
    public static class ContainerFrame extends BaseFrame {

        /** Renderer, containing the current data of each tag */
        private HtmlRenderer renderer;

        /** Title element of the content box */
        private String title;
        /** Parent container. */
        private ContainerFrame parent;

        private RenderContainer content;
        /**
         * Content y after the last drawn line; a column layout started next begins there.
         */
        private int contentStart;
        /**
         * Vertical shift added to boxes and child frames drawn in this frame.
         */
        private int sectionShiftY;
        /**
         * Start offset handed to a newly created PageLayout.
         */
        private int contentOffset;


        public ContainerFrame( HtmlRenderer renderer, int x, int y, int width, int height, int baseline,
                               CellBorder border,
                               MemoryStream stream, String title,
                               ContainerFrame parent )
        {
            super(x, y, width, height, baseline, border, stream);
            this.title = title;
            this.parent = parent;
            this.renderer = renderer;
        }

        public void closeContent() {
            content.getLayout().closeContent();
        }

        public void drawLine(int x, int y, int width, int height, int color,
                             boolean transparent) {
            getContent().drawLine( x, y, width, height, color, transparent );
            contentStart = getContent().getCurrentY();
        }

        @Override
        void renderContent( HtmlRenderer renderer, int flag )
        {
            // Only child frames write a box, transparent and not shrunk.
            if( parent!=null){
                renderer.writeBox(getX(), getY(), getWidth(), getHeight(), true, getBorder(), 0, getStream(), false, false, title, false, false);
            }
        }

        public void setSectionShift( int sectionShiftY )
        {
            ViewerAssets.debugLog( "ReportContainerHtml", "getSectionShiftY: " + sectionShiftY);
            this.sectionShiftY = sectionShiftY;
        }

        private int getSectionShift() {
            return sectionShiftY;
        }

        public RenderContainer getContent() {
            // Created on first access; after endColumns drops a column layout, the next access
            // creates a new page layout here.
            if (content == null) {
                content = new PageLayout( renderer, getContentOffset(), getStream() );
            }
            return content;
        }

        private void setContent( RenderContainer content ) {
            // The previous content is disposed before being replaced.
            if( this.content!=null ) {
                this.content.dispose();
            }
            this.content = content;
        }

        public int getContentOffset()
        {
            return contentOffset;
        }

        public void setContentOffset( int contentOffset )
        {
            this.contentOffset = contentOffset;
        }

        @Nullable
        public ContainerFrame getParent()
        {
            return parent;
        }

        private void startColumns( int[] columnPos ) {
            setContent( new ColumnLayout( columnPos, contentStart, renderer, getStream() ) );
        }

        public void endColumns() {
            // Only a column layout may be ended; it is disposed and dropped, and any other content
            // throws IllegalStateException.
            if( content instanceof ColumnLayout ) {
                ((ColumnLayout)content).dispose();
                content = null;
                return;
            }
            throw new IllegalStateException( "invalid multicolumn page layout" );
        }

        void close() {
            // The root frame is never closed here; child frames close their layout and finish the
            // content.
            if( parent!=null) {
                getContent().getLayout().closeLayout();
                getContent().finish();
            }
        }

    }

    /**
     * Frame for a section whose renderContent writes only the opening section div; atOrigin holds
     * when it was created at 0,0.
     */
    public static class SectionFrame extends BaseFrame {

        private boolean atOrigin;
        private boolean absolute;

        public SectionFrame( int x, int y, int width, int height, int baseline, CellBorder border, MemoryStream stream,
                             boolean absolute ) {
            super( x, y, width, height, baseline, border, stream );
            this.absolute = absolute;
            if( x == 0 && y == 0 ) {
                atOrigin = true;
            }
        }

        @Override
        public void renderContent( HtmlRenderer renderer, int mode ) {
            SectionStyle style = new SectionStyle( getWidth(), getHeight(), getBaseline() );
            String sectionClass = renderer.cssWriter.sectionClass( style );
            MemoryStream stream = getStream();
            stream.writeASCII( "<div class=\"" );
            stream.writeASCII( "section" );
            stream.write( ' ' );
            stream.writeASCII( sectionClass );
            stream.write( '"' );
            // A non-zero mode adds a left margin in pixels taken from x.
            if( mode != 0 ) {
                int marginLeft = UnitUtils.toPixels( getX() );
                stream.writeASCII( " style=\"" );
                CssProperty.writeProperty( "margin-left", marginLeft, true, stream, false );
                stream.write( '"' );
            }
            // A section at the origin, marked absolute and drawn while the root frame is current,
            // is pinned to the top left corner.
            if( atOrigin && absolute && renderer.container().getParent() == null ) {
                stream.writeASCII( " style=\"position:absolute;top:0;left:0\"" );
            }
            stream.write( '>' );
            ViewerAssets.writeNewline( stream );
        }
    }

    /**
     * Paragraph settings taken from group chunks, plus the tallest plain font among the
     * paragraph's runs. setParams makes the style active and clear deactivates it; copyFrom copies
     * every setting except the font.
     */
    public static class ParagraphStyle {

        private final ViewerAssets renderer;

        private int leftIndent;
        private int rightIndent;
        private int lineSpacingAbsolute;
        private double lineSpacingRelative;
        private int firstLineIndent;
        private int alignment;
        private FontContext fontContext;
        private int fontHeight;
        private boolean active;
        private boolean justified;

        public ParagraphStyle( ViewerAssets renderer )
        {
            this.renderer = renderer;
        }

        private void applyLayout( LayoutGroup chunk, int firstLineIndent, int alignment )
        {
            // Indents, spacing and justification come from the chunk; first-line indent and
            // alignment from the caller.
            this.setParams( chunk.getLeftIndent(), chunk.getRightIndent(),
                        chunk.getLineSpacingAbsolute(), chunk.getLineSpacingRelative(), firstLineIndent,
                        alignment, chunk.isJustified() );
        }

        public void setParams( int leftIndent, int rightIndent, int lineSpacingAbsolute,
                             double lineSpacingRelative, int firstLineIndent, int alignment, boolean justified )
        {
            this.leftIndent = leftIndent;
            this.rightIndent = rightIndent;
            this.lineSpacingAbsolute = lineSpacingAbsolute;
            this.lineSpacingRelative = lineSpacingRelative;
            this.firstLineIndent = firstLineIndent;
            this.justified = justified;
            this.alignment = alignment;
            active = true;
        }

        void updateFont( FontContext newFontContext ) throws ReportException{
            // Keeps the font with the largest line height, stored without character style; runs
            // with heights 240, 320 and 280 leave the 320 one. A null context changes nothing.
            if( newFontContext != null ) {
                int newFontHeight = lineHeight( newFontContext );
                if( fontContext == null || fontHeight < newFontHeight ) {
                    fontContext = toPlainFont( newFontContext );
                    fontHeight = newFontHeight;
                }
            }
        }

        /**
         * Create a FontContext without CCStyle(italic\bold) from a given FontContext
         * @param fontContext is the Base FontContext
         * @return new FontContext without CCStyle
         * @throws ReportException if the font layout can't be created
         */
        FontContext toPlainFont( FontContext fontContext) throws ReportException
        {
            // The plain layout is created through the font factory with style 0, the same name and
            // twip size; contexts already plain are returned unchanged.
            if (fontContext.getCcStyle() != 0) {
                FontLayout fl = fontContext.getFontLayout();
                CachedFontLayout layout = renderer.getFontFactory().createLayout( fl.getName(), 0, fl.getSizeTwips(), "" );
                fontContext = new FontContext( layout, fontContext.getColor(), 0 );
            }
            return fontContext;
        }

        private int lineHeight( FontContext context )
        {
            FontLayout fl = context.getFontLayout();
            // Line height is ascent plus descent plus leading.
            return fl.getAscent() + fl.getDescent() + fl.getLeading();
        }

        public int getLineSpacingAbsolute()
        {
            return lineSpacingAbsolute;
        }

        public double getLineSpacingRelative()
        {
            return lineSpacingRelative;
        }

        public int getLeftIndent()
        {
            return leftIndent;
        }

        public int getRightIndent()
        {
            return rightIndent;
        }

        public int getFirstLineIndent()
        {
            return firstLineIndent;
        }

        public int getAlignment()
        {
            return alignment;
        }

        void clear() {
            // Only the flag and the font are reset; the other settings stay until setParams or
            // copyFrom overwrites them, and fontHeight is ignored while fontContext is null.
            active = false;
            fontContext = null;
        }

        private boolean isActive() {
            return active;
        }

        public boolean isJustified() {
            return justified;
        }

        void copyFrom( ParagraphStyle other ) {
            setParams( other.leftIndent, other.rightIndent, other.lineSpacingAbsolute,
                        other.lineSpacingRelative, other.firstLineIndent,
                        other.alignment, other.justified );
        }

    }

}
