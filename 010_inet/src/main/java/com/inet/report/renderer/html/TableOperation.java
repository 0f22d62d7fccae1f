/*
 * Turns a report renderer's drawing calls into positioned HTML markup: div blocks, spans, lists,
 * tables and images. The CSS classes it needs are collected in a CssWriter and written out through
 * writeStyles. Markup goes to outputStream, which starts as the document stream and is switched to
 * a TableWriter's buffer while a table is built. PageContainer objects form a stack through their
 * parent links; beginContainer pushes one and beginLink pops it, and each container lazily owns a
 * single- or multi-column layout that receives text, blocks and tables. Formatted text is built
 * chunk by chunk in textBuffer, then flushed as <p> elements using the pending ParagraphState when
 * a paragraph break or beginPage arrives; startPage must run before any call that looks up a CSS
 * class, because the style registry is created there.
 */
package com.inet.report.renderer.html;

import com.inet.font.layout.AwtFontLayout;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ImageElement;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.ParagraphBreak;
import com.inet.report.layout.TabElement;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.HtmlSink;
import com.inet.report.renderer.doc.StyledSink;
import com.inet.report.renderer.html.containers.Container2;
import com.inet.report.renderer.html.containers.MultiColumnContainer;
import com.inet.report.renderer.html.containers.SingleColumnContainer;
import com.inet.report.renderer.html.tree.SectionKey;
import com.inet.report.renderer.html.tree.TreeSection;
import com.inet.report.util.ImageUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;

import javax.annotation.Nullable;

public class TableOperation implements HtmlSink, StyledSink {

    /**
     * Alignment value from the last drawFormattedText or drawAligned call, with 0 replaced by 4.
     * writeTextRun uses it to pick the rotation of each run, and writeParagraphBreak uses it to
     * decide whether a lone space becomes &nbsp;.
     */
    private int alignment;
    /**
     * Count of open list levels. List-begin chunks and the <ul> written by writeListItem raise it,
     * list-end chunks lower it, and each new formatted or aligned block resets it to 0.
     */
    private int listDepth;
    /**
     * Counts non-tab TabElements since the last paragraph break; writeListItem compares it with
     * listDepth, and every paragraph break sets it back to 0.
     */
    private int listIndex;

    private HtmlDocumentWriter documentWriter;

    /**
     * Scratch buffer reused by writeParagraphBreak to build text that is spliced into the last
     * span of textBuffer.
     */
    private MemoryStream spanBuffer = new MemoryStream();
    /**
     * Set when drawStyledText opens a block and cleared once a paragraph break has been handled as
     * a real break. While it is true, a first-of-section break updates paragraph properties
     * instead of adding its text.
     */
    private boolean lastWasText;
    private CssWriter styleRegistry;

    /**
     * Top of the container stack; the constructor pushes the root container, whose parent is null.
     */
    private PageContainer currentContainer;
    /**
     * Page body buffer: the watermark wrapper and the root container write into it, and
     * getDocumentStream hands it out.
     */
    private MemoryStream documentStream;
    /**
     * Properties of the paragraph being collected; a paragraph break initializes it, and
     * flushParagraph clears it after writing the paragraph.
     */
    private ParagraphState paragraphState = new ParagraphState();
    /**
     * Font CSS class of the last plain span written to textBuffer. It is null after rotated runs,
     * paragraph breaks and list markers, and writeParagraphBreak compares against it before
     * merging text into that span.
     */
    private String lastFontKey;
    /**
     * Spans of the current paragraph; flushParagraph copies them into outputStream and resets the
     * buffer.
     */
    private MemoryStream textBuffer = new MemoryStream();
    private String paragraphClass;
    private boolean suppressOutput;
    /**
     * Greatest y1 + y2 reached by drawRectangle on the root container while offsets are enabled,
     * that is the lowest bottom edge so far.
     */
    private int maxX;

    /**
     * True inside a list opened with center or right alignment. It stops flushParagraph from
     * writing <p> wrappers and makes writeListStart add an inline text-align.
     */
    private boolean inListItem = false;
    /**
     * Set when drawFormattedText opened an extra outer block for wide rotated text; beginPage then
     * writes one more endBlock to close it.
     */
    private boolean pendingListEnd;
    /**
     * Current markup target: the document stream normally, or a TableWriter's stream after
     * startTable.
     */
    private MemoryStream outputStream;

    /**
     * Writer of the table opened by the last startTable; the table cell and row callbacks need it
     * to be set.
     */
    private TableWriter locationWriter;
    /**
     * True from a rotated formatted-text block (rotation other than 0 and 180) until the next
     * beginPage; writeRotatedText then swaps its per-character width and height.
     */
    private boolean verticalText;

    /**
     * Set by getRotationClass so that writePageStyle emits only the rotation classes that were
     * actually used.
     */
    private boolean hasRot90;
    private boolean hasRot180;
    private boolean hasRot270;
    /**
     * True when the last writeSpanRange call closed a span. It is false after empty text or after
     * a new styled block is opened; a first-of-section break merges into the previous span only
     * while it holds.
     */
    private boolean lastSpanWritten;
    /**
     * Fixed at construction from the current license key info; it decides whether the wrapper div
     * is opened here and closed by closeWatermark.
     */
    private final boolean hasWatermark;
    private boolean hasOpenLink;
    private boolean useOffsetY;
    /**
     * Amount added to the y of root-level rectangles while useOffsetY is set; captureOffsetY
     * copies the current maxX into it.
     */
    private int offsetY;
    /**
     * Holds open report groups, plus headers that drawLink queued until they are written or
     * dropped by flush.
     */
    private HtmlGroupTracker groupTree = new HtmlGroupTracker();
    /**
     * Start y of the first top-level group since the last resetGroupState, or -1 if none has been
     * seen; updateGroupY adds it as a distance to every top-level group.
     */
    private int groupStartY = -1;
    /**
     * Copy of the last flushed paragraph's properties. flushText restores it when text must be
     * written before any break has initialized paragraphState.
     */
    private ParagraphState savedParagraphState = new ParagraphState();
    private boolean groupsEnabled = true;

    /**
     * @param documentWriter the HTML-document-writer
     */
    public TableOperation( HtmlDocumentWriter documentWriter ) {
        this.documentWriter = documentWriter;
        // Output and document stream start as one buffer, so early markup lands directly in the
        // page body.
        outputStream = documentStream = new MemoryStream();
        // The wrapper div is opened before anything else so every later element nests inside it;
        // closeWatermark writes the matching close tag.
        hasWatermark = LicenseKeyInfo.getCurrent().getWaterMark() != null;
        if( hasWatermark ) {
            writeWatermarkDiv( documentStream );
        }
        // Pushes the root container. It has no parent, so its writeOpening writes nothing and no
        // style registry is needed yet.
        beginContainer( 0, 0, 0, 0, null, documentStream, null );
    }

    /**
     * @param numberOfPoints as indicated
     * @param xEdgePoints as indicated
     */
    @Override
    public void drawPolygon( int numberOfPoints, int[] xEdgePoints ) throws ReportException {
    }

    @Override
    public void endPolygon() throws ReportException {
    }

    /**
     * @param x1 the bounding box position
     * @param y1 the bounding box position
     * @param x2 the bounding box position
     * @param y2 the bounding box position
     * @param color the color
     */
    public void drawBorder( int x1, int y1, int x2, int y2, int color ) {
        // Opens a block whose style is built only from the color. Because the call is non-inline,
        // drawInternal treats it as a line and shrinks the box by the border widths instead of
        // moving it. No closing tags are written here.
        drawStyledText( x1, y1, x2, y2, false, new DocStyle( color ), 0, null, null, false, false, false );
    }

    /**
     * @param x1 the bounding box position
     * @param y1 the bounding box position
     * @param x2 the bounding box position
     * @param y2 the bounding box position
     * @param color the color
     * @param shop the filled flag
     */
    @Override
    public void drawRectangle( int x1, int y1, int x2, int y2, int color, boolean shop ) {
        // Only rectangles drawn while the root container is current and offsets are enabled are
        // moved down by offsetY. maxX then records the greatest y1 + y2: for example, y1 500 after
        // shifting with height 200 records 700.
        if( useOffsetY && currentContainer.getParent() == null ) {
            y1 += offsetY;
            if( maxX < y1 + y2 ) {
                maxX = y1 + y2;
            }
        }
        // PageContainer.addBlock also remembers the layout's max height, which becomes the start
        // height of a following multi-column layout.
        currentContainer.addBlock( x1, y1, x2, y2, color, shop );
    }

    @Override
    public void beginGroup() {
        // Ends the current section of the active layout of the current container.
        HtmlDocumentWriter.trace( null, "end Container" );
        currentContainer.endSection();
    }

    void finishContainer() {
        // Flushes the section of the current layout; getLayout creates a single-column layout
        // first if none exists.
        currentContainer.getLayout().getSection().flush();
    }

    @Override
    public void drawText( int x, int y, int width, int height, DocStyle style, String text ) {
        // The current container is passed along so the section can place the text relative to it.
        currentContainer.getLayout().getSection().writeText( x, y, width, height, style, text, currentContainer );
    }

    @Override
    public void beginLink() {
        // Closes the current container and makes its parent current, undoing beginContainer; close
        // writes markup only for non-root containers.
        PageContainer parent = currentContainer.getParent();
        currentContainer.close();
        currentContainer = parent;
    }

    private void writeWatermarkDiv( MemoryStream stream ) {
        // The relative position makes this wrapper the containing block for positioned descendants
        // in CSS.
        stream.writeASCII( "<div style=\"position:relative;margin-top:0;margin-left:0\">" );
    }

    /**
     * Writes the opening for a new group with a new style class where margin, padding and border is defined.
     * 
     * @param x the x coordinate in twips
     * @param y the y coordinate in twips
     * @param width the width in twips
     * @param height the height in twips
     * @param style the style for group
     * @param stream the memory stream to write on
     * @param link the link
     */
    public void beginContainer( int x, int y, int width, int height, DocStyle style, MemoryStream stream, String link ) {
        // A nested container's y is moved by the current container's section shift; the first,
        // root container gets no shift.
        int yOffset = currentContainer != null ? currentContainer.getSectionShiftY() : 0;
        // The new container links to the previous current container as its parent and uses extent
        // -1.
        currentContainer = new PageContainer( this, x, y + yOffset, width, height, -1, style, stream, link, currentContainer );
        // writeOpening writes the container's block divs only when the container has a parent.
        currentContainer.writeOpening( this, 0 );
    }

    /**
     * @param x1 the bounding box position
     * @param y1 the bounding box position
     * @param x2 the bounding box position
     * @param y2 the bounding box position
     * @param style DocStyle
     */
    @Override
    public void drawBox( int x1, int y1, int x2, int y2, DocStyle style ) {
        // Classifies the box: x2 of 0 sets horizontalLine and y2 of 0 sets verticalLine, and a
        // negative size is normalized. For example, x1 100 with x2 -40 becomes x1 60 with x2 40.
        boolean verticalLine = false;
        boolean horizontalLine = false;
        if( x2 == 0 ) {
            horizontalLine = true;
        } else if( x2 < 0 ) {
            x1 = x1 + x2;
            x2 = -x2;
        }

        if( y2 == 0 ) {
            verticalLine = true;
        } else if( y2 < 0 ) {
            y1 = y1 + y2;
            y2 = -y2;
        }

        //skip writing line with no height and width
        if( horizontalLine && verticalLine ) {
            return;
        }

        //set border style if not defined
        if( verticalLine ) {
            // With verticalLine, the top border takes the bottom style if it had none, and the
            // left border is dropped; horizontalLine does the mirror image with left, right and
            // top.
            if( style.getTopStyle() == 0 ) {
                style.setTopStyle( style.getBottomStyle() );
            }
            style.setLeftStyle( 0 );
        }

        if( horizontalLine ) {
            if( style.getLeftStyle() == 0 ) {
                style.setLeftStyle( style.getRightStyle() );
            }
            style.setTopStyle( 0 );
        }

        // Right and bottom borders are always cleared, so at most the top and left borders remain
        // to draw the line.
        style.setRightStyle( 0 );
        style.setBottomStyle( 0 );

        int color = style.getBorderColor();
        int lineWidth = style.getLineWidth();
        // getBorderStyle(verticalLine) selects which side's style is measured for the offset
        // below.
        int width = getBorderWidth( lineWidth, style.getBorderStyle( verticalLine ) );
        int offX = 0;
        int offY = 0;
        // A zero border width or a fully transparent color leaves the position alone. Otherwise
        // the block moves right by the width unless verticalLine, and down unless horizontalLine;
        // style 2 with line width 20 moves it 60 twips.
        if( width != 0 && ColorUtils.getAlpha( color ) != 0 ) {
            if( !verticalLine ) {
                offX += width; //add to width
            }
            if( !horizontalLine ) {
                offY += width; //add to height
            }
        }
        // drawInternal opens two divs and endBlock closes both, so the line is complete when this
        // method returns.
        drawInternal( x1 + offX, y1 + offY + currentContainer.getSectionShiftY(), x2, y2, false, style, 0, outputStream, false, false, null, false, false );
        endBlock();
    }

    /**
     * Draws a block for formatted text.
     * 
     * @param x the position of drawing
     * @param y the position of drawing
     * @param width the bounding box width
     * @param height the bounding box height
     * @param fit vertical fit
     * @param docStyle style of group
     * @param rotation the rotation in degrees
     * @param horizontalAlignment the text alignment
     * @param link as given
     * @param toolTip set the tool tip as title for style div
     * @param clipping if horizontal clipping is needed
     */
    @Override
    public void drawFormattedText( int x, int y, int width, int height, boolean fit, DocStyle docStyle, int rotation, int horizontalAlignment,
                                   String link, String toolTip, boolean clipping ) {
        // Alignment 0 is treated as 4, the value for which writeTextRun writes plain, unrotated
        // spans.
        if( horizontalAlignment == 0 ) {
            horizontalAlignment = 4;
        }

        // Each formatted block starts with no open list levels for writeListItem.
        listDepth = 0;
        alignment = horizontalAlignment;
        // Rotations other than 0 and 180 mark the text as vertical for writeRotatedText until
        // beginPage.
        if( rotation != 0 && rotation != 180 ) {
            verticalText = true;
            // A rotated box wider than high first gets an outer block with the full box and a copy
            // of the style. The text block is then drawn at 0,0 inside it with a style built from
            // -1, and pendingListEnd makes beginPage close the outer block as well.
            if( width > height ) {
                //split group (the same like rotation of 90 with width/height switched)
                drawStyledText( x, y, width, height, fit, docStyle.copy(), 0, null, null, true, false, false );
                docStyle = new DocStyle( -1 );
                x = y = 0;
                pendingListEnd = true;
            }
        }
        // Opens the text block; the chunks sent afterwards through drawElement fill it, and
        // beginPage closes it.
        drawStyledText( x, y, width, height, fit, docStyle, rotation, link, toolTip, true, clipping, false );
    }

    private void drawStyledText( int x, int y, int width, int height, boolean fit, DocStyle docStyle, int rotation, String link, String toolTip,
                                 boolean inline, boolean clipping, boolean clipLeftPadding ) {

        // The anchor opens before the block's divs and so wraps them; hasOpenLink stays set until
        // endLink, which beginPage calls.
        if( link != null ) {
            writeLink( link, outputStream );
        }
        // Every block's y is moved by the current container's section shift. Inline blocks count
        // as formatted text, and non-inline ones are handled as lines.
        drawInternal( x, y + currentContainer.getSectionShiftY(), width, height, fit, docStyle, rotation, outputStream, !inline, inline, toolTip,
                      clipping, clipLeftPadding );
        // After a block is opened, a following first-of-section break is treated as an ordinary
        // break, and no text is merged into a span written before this block.
        lastWasText = true;
        lastSpanWritten = false;
    }

    // writes the opening div tags of a positioned block with its border and padding
    private void drawInternal( int x, int y, int width, int height, boolean fit, DocStyle docStyle, int rotate, MemoryStream stream, boolean isLine,
                               boolean isFormattedText, String toolTip, boolean clipping, boolean clipV ) {
        int leftPadding = 0;
        int topPadding = 0;
        int rightPadding = 0;
        int bottomPadding = 0;

        if( docStyle != null ) {
            int lineWidth = docStyle.getLineWidth();
            // Borders thinner than 15 twips on any side are replaced by a copy with width 15,
            // whose border color passes through setMinTransparenceLevel with the scale.
            if( lineWidth < 15 && ( docStyle.getLeftStyle() != 0 || docStyle.getTopStyle() != 0
                || docStyle.getRightStyle() != 0 || docStyle.getBottomStyle() != 0 ) ) {
                docStyle = docStyle.withLineAndBorderColor( ColorUtils.setMinTransparenceLevel( docStyle.getBorderColor(), UnitConversion.scale ), 15 );
            }
            // The original line width is rounded through pixels back to twips, so each side's
            // padding from getBorderWidth is a whole number of pixels, and 0 for a side without a
            // border.
            lineWidth = UnitConversion.twipsToPixels( lineWidth ) * 15;
            leftPadding = getBorderWidth( lineWidth, docStyle.getLeftStyle() );
            topPadding = getBorderWidth( lineWidth, docStyle.getTopStyle() );
            rightPadding = getBorderWidth( lineWidth, docStyle.getRightStyle() );
            bottomPadding = getBorderWidth( lineWidth, docStyle.getBottomStyle() );
        }
        int left = 0; //realLeft
        int top = 0; //realTop
        int right = 0;
        int bottom = 0;
        // Formatted text gets an extra one-pixel padding flag on each bordered side. These flags
        // are written into the style's padding and added to the shift below.
        if( isFormattedText ) {
            if( leftPadding != 0 ) {
                left = 1;
            }
            if( topPadding != 0 ) {
                top = 1;
            }
            if( rightPadding != 0 ) {
                right = 1;
            }
            if( bottomPadding != 0 ) {
                bottom = 1;
            }
        }

        // Lines keep their position and shrink by the border widths. Other blocks keep their size
        // and move up and left by border plus extra padding; a 30 twip left border with the flag
        // set moves x left by 45. With clipV the vertical move is skipped.
        if( isLine ) {
            width -= leftPadding + rightPadding;
            height -= topPadding + bottomPadding;
        } else {
            x -= ( left * 15 + leftPadding );
            if( !clipV ) {
                y -= ( topPadding + top * 15 );
            }
        }
        //if clipping then no vertical fit
        if( clipping ) {
            fit = false;
        }
        // The style registry turns the size and position sources into shared CSS class names.
        ImageSizeSource ish = new ImageSizeSource( width, height, rotate, leftPadding, topPadding, rightPadding, bottomPadding, fit );
        PositionSource psh = new PositionSource( x, y, ish );
        String containerCssName = styleRegistry.getPositionCss( psh );
        String paragraphName = styleRegistry.getSizeCss( ish );
        // Clipped blocks and formatted text both get the overflow-hidden class that writePageStyle
        // defines.
        if( clipping || isFormattedText ) {
            paragraphName += " ofh";
        }
        // The style's borders and shadow are remapped to the rotated orientation before its
        // container class is looked up.
        if( rotate != 0 && docStyle != null ) {
            docStyle = rotateStyle( docStyle, rotate );
        }
        int shadowStyle = 0;
        if( docStyle != null ) {
            // These setters change the DocStyle object that was passed in, unless it was replaced
            // by a copy above.
            if( left != 0 ) {
                docStyle.setPaddingLeft( left );
            }
            if( top != 0 ) {
                docStyle.setPaddingTop( top );
            }
            if( right != 0 ) {
                docStyle.setPaddingRight( right );
            }
            if( bottom != 0 ) {
                docStyle.setPaddingBottom( bottom );
            }
            shadowStyle = docStyle.getShadowStyle();
        }
        String rotClassName = null;
        if( rotate != 0 ) {
            rotClassName = getRotationClass( rotate );
        }
        // A rounded shadow is written by DecorationWriter as separate edge markup around the full
        // bordered size, and the block itself uses the style without a shadow.
        if( docStyle != null && docStyle.isRoundedShadow() ) {
            DocStyle docStyle2 = docStyle.withoutShadow();
            //writing a rounded shadow separately
            String containerClassName2 = styleRegistry.getContainerCss( docStyle2 );
            DecorationWriter writer = new DecorationWriter( this );
            writer.writeEdges( docStyle2, x, y, width + rightPadding + leftPadding, height
                        + topPadding + bottomPadding, shadowStyle, stream );
            writeLocatedBlock( containerCssName, paragraphName, containerClassName2, rotClassName, stream, toolTip );
        } else {
            String containerClassName2 = styleRegistry.getContainerCss( docStyle );
            writeLocatedBlock( containerCssName, paragraphName, containerClassName2, rotClassName, stream, toolTip );
        }
    }

    /**
     * Closes the two divs opened by writeLocatedBlock; each located block needs exactly one such
     * call.
     */
    void endBlock() {
        outputStream.writeASCII( "</div></div>" );
    }

    /**
     * Closes a single div, for markup that opened only one.
     */
    public void endDiv() {
        outputStream.writeASCII( "</div>" );
    }

    /**
     * Flushes the stream.
     */
    @Override
    public void beginPage() {
        // Ends the current text block. Pending paragraph text is written before the two block divs
        // close, then any open anchor, then the extra outer block from wide rotated text, so the
        // tags close in reverse of their opening order.
        flushParagraph( false );
        endBlock();
        if( hasOpenLink ) {
            endLink( outputStream );
        }
        if( pendingListEnd ) {
            pendingListEnd = false;
            endBlock();
        }
        verticalText = false;
    }

    @Override
    public void drawElement( LayoutElement blockChunk, int scaleX, int scaleY, int paragraphAlignment ) {
        // The element type selects the chunk class: 1 text, 2 paragraph break, 3 bullet, 4 list
        // begin or end, 5 tab, 6 image. Any other type is ignored.
        switch( blockChunk.getElementType() ) {
            // The paragraph keeps the tallest font seen, and lastFontKey becomes non-null only
            // when writeTextRun wrote a plain span.
            case 1:
                String text = ( (TextChunk)blockChunk ).getText();
                StyledFontKey fontKey = resolveFont( ( (TextChunk)blockChunk ).getFont() );
                paragraphState.setFont( fontKey );
                lastFontKey = writeTextRun( text, fontKey, textBuffer );
                break;
            // A paragraph break also stops span merging and restarts the counting in
            // writeListItem.
            case 2:
                writeParagraphBreak( (ParagraphBreak)blockChunk, paragraphAlignment );
                lastFontKey = null;
                listIndex = 0;
                break;
            // Buffered text is flushed first so the <li> follows the previous paragraph in
            // outputStream; the bullet value becomes the item number.
            case 3:
                int val = ( (BulletChunk)blockChunk ).getValue();
                flushText();
                outputStream.writeASCII( "<li value=" );
                outputStream.writeIntAsString( val );
                outputStream.write( '>' );
                break;
            case 4:
                int cntOrStyle = ( (ListChunk)blockChunk ).getType();
                flushText();
                // An end chunk closes the list with the tag chosen from its type and leaves the
                // centered or right-aligned list mode.
                if( !( (ListChunk)blockChunk ).isBeginning() ) {
                    writeListEnd( cntOrStyle, outputStream );
                    inListItem = false;
                    listDepth--;
                } else {
                    if( paragraphAlignment == 2 || paragraphAlignment == 3 ) {
                        //alignment is center or right
                        inListItem = true;
                    }
                    // listDepth counts this level, which writeListItem compares with listIndex.
                    writeListStart( cntOrStyle, paragraphAlignment, outputStream );
                    listDepth++;
                }
                lastFontKey = null;
                break;
            case 5:
                TabElement t = (TabElement)blockChunk;
                writeListItem( t.getWidth(), textBuffer, t.isTab() );
                break;
            case 6:
                drawImageElement( (ImageElement)blockChunk );
                break;
            default:
                break;
        }
    }

    /**
     * Types 0 to 2 are bullet lists and close with </ul>; every other type closes with </ol>.
     */
    private void writeListEnd( int cntOrStyle, MemoryStream stream ) {
        stream.write( '<' );
        stream.write( '/' );
        switch( cntOrStyle ) {
            case 0:
            case 1:
            case 2:
                stream.writeASCII( "ul>" );
                break;
            default:
                stream.writeASCII( "ol>" );
        }
    }

    /**
     * Maps the list type to a ul or ol element with an HTML type attribute: 0 disc, 1 square, 2
     * circle, 5 decimal, 6 and 7 upper and lower roman, 8 and 9 upper and lower letters. Unknown
     * types give a plain ul.
     */
    private void writeListStart( int type, int mode, MemoryStream stream ) {
        stream.write( '<' );
        switch( type ) {
            case 0:
                stream.writeASCII( "ul type=disc" );
                break;
            case 1:
                stream.writeASCII( "ul type=square" );
                break;
            case 2:
                stream.writeASCII( "ul type=circle" );
                break;
            case 5:
                stream.writeASCII( "ol type=1" );
                break;
            case 7:
                stream.writeASCII( "ol type=i" );
                break;
            case 9:
                stream.writeASCII( "ol type=a" );
                break;
            case 6:
                stream.writeASCII( "ol type=I" );
                break;
            case 8:
                stream.writeASCII( "ol type=A" );
                break;
            default:
                stream.writeASCII( "ul" );
                break;
        }
        // In the centered or right-aligned mode the list carries its own text-align from mode,
        // because flushParagraph then writes no <p> with a paragraph class.
        if( inListItem ) {
            stream.writeASCII( " class=\"hclip\"" );
            writeTextAlign( mode, stream );
            stream.write( '>' );
        } else {
            stream.writeASCII( " class=\"hclip\">" );
        }
    }

    /**
     * mode indexes textAlignNames, so it must lie in 0 to 4; for example, 3 writes
     * text-align:right.
     */
    private void writeTextAlign( int mode, MemoryStream stream ) {
        stream.writeASCII( " style=\"" );
        stream.writeASCII( "text-align:" );
        stream.writeASCII( textAlignNames[mode] );
        stream.writeASCII( "; word-wrap:break-word" );
        stream.writeASCII( "\"" );
    }

    /**
     * Indexed by alignment value: 1 left, 2 center, 3 right, 4 justify.
     */
    private static final String[] textAlignNames = { "none", "left", "center", "right", "justify" };

    @Override
    public void beginTableCell() {
        // Pending paragraph text is written into the table stream before TableWriter.endCell runs.
        flushParagraph( false );
        locationWriter.endCell();
    }

    @Override
    public void beginTableRow() {
        locationWriter.endRow();
    }

    @Override
    public void endTableRow() {
        // Closes the table and hands the TableWriter to the current section as content.
        // outputStream still points at the table stream until setOutputStream is called again.
        locationWriter.endTable();
        getCurrentContainer().getLayout().getSection().appendContent( locationWriter );
    }

    /**
     * @param x1 the bounding box position
     * @param y1 the bounding box position
     * @param x2 the bounding box position
     * @param y2 the bounding box position
     * @param form the cell format
     * @param style the document style
     * @param margin the margin of the sides
     * @param padding the padding of the sides
     * @param fillColor the fill color
     * @param lineColor the line color
     * @param link as given
     * @param toolTip the tool tip
     */
    @Override
    public void drawCellWithBorder( int x1, int y1, int x2, int y2, CellFormat form, DocStyle style, Insets margin, int fillColor, int lineColor,
                                    String link, String toolTip ) {
        locationWriter.writeCell( x1, y1, x2, y2, form, style, margin, fillColor, lineColor, link, toolTip );
    }

    @Override
    public void endTableCell() {
        locationWriter.startRow();
    }

    /**
     * @param x the bounding box position
     * @param y the bounding box position
     * @param columnWidths the column widths
     * @param rowHeights the row heights
     * @param style the document style
     * @param link as given
     * @param toolTip the tool tip
     */
    @Override
    public void drawCellGrid( int x, int y, int[] columnWidths, int[] rowHeights, DocStyle style, String link, String toolTip ) {
        // y is raised by the grid style's top border width before the section writes the table.
        y -= style.getTopBorderWidth();
        getCurrentContainer().getLayout().getSection().writeTable( x, y, columnWidths, rowHeights, style, link, toolTip );
    }

    /**
     * Opens a position-only div in the current output; the zero size source yields only a position
     * class. All following output then goes to a new TableWriter's stream, which also receives the
     * cell callbacks.
     */
    public void startTable( int x, int y, int[] columnWidths, int[] rowHeights, DocStyle style, String link, String toolTip ) {
        ImageSizeSource ish = new ImageSizeSource( 0, 0, 0, 0, 0, 0, 0, false );
        PositionSource psh = new PositionSource( x, y, ish );
        String containerCssName = getPositionCss( psh );
        outputStream.writeASCII( "<div class=\"loc " + containerCssName + "\">" );
        MemoryStream stream = new MemoryStream();
        locationWriter = new TableWriter( this, stream, columnWidths, rowHeights, style, true, link, toolTip, 0 );
        setOutputStream( locationWriter.getStream() );
    }

    /**
     * @param graphicsX the position of the graphics inside the target unit
     * @param graphicsY the position of the graphics inside the target unit
     * @param w the bounding box width
     * @param h the bounding box height
     * @param style the border
     * @param link as given
     * @param alternativeText as given
     * @return always null
     */
    @Override
    public Graphics2D createGraphics( int graphicsX, int graphicsY, int w, int h, DocStyle style, String link, String alternativeText ) {
        // No drawing surface is offered for this output.
        return null;
    }

    /**
     * @param img the image to be draw
     * @param data the image as data
     * @param key the cache key of this image
     * @param bounds the absolute bounding box for display the image
     * @param srcRect the source rectangle of the image
     * @param style the document style
     * @param alternativeText as given
     * @param link as given
     * @param toolTip the tool tip
     * @return the image data
     */
    @Override
    public byte[] renderImage( Image img, byte[] data, String key, Rectangle bounds, Rectangle srcRect, DocStyle style, String alternativeText,
                               String link, String toolTip ) {
        // The image block is opened at the bounds moved by the section shift. Unlike text blocks,
        // the anchor is opened inside the block.
        drawInternal( bounds.x, bounds.y + currentContainer.getSectionShiftY(), bounds.width, bounds.height, false, style, 0, outputStream, false, false, toolTip, false, false );

        if( link != null ) {
            writeLink( link, outputStream );
        }
        // Offsets of the source rectangle from the bounds, and its size, are converted to pixels
        // by integer division by 15. For example, srcRect.x 300 with bounds.x 150 gives
        // margin-left 10.
        byte[] data2 = writeImageTag( img, data, ( srcRect.x - bounds.x ) / 15, ( srcRect.y - bounds.y ) / 15, srcRect.width / 15,
                                      srcRect.height / 15, alternativeText, toolTip, key );
        endBlock();
        if( link != null ) {
            endLink( outputStream );
        }
        // The data passed in is returned as it came.
        return data2;
    }

    private byte[] writeImageTag( Image image, byte[] data, int marginLeft, int marginTop, int width, int height, String alternativeText, String toolTip,
                                  String key ) {
        // The document writer's image cache supplies the src value for this key and image.
        String src = documentWriter.cacheImage( key, image );
        outputStream.writeASCII( "<img src=\"" );
        outputStream.writeUTF8( src );

        outputStream.writeASCII( "\" width=\"" );
        outputStream.writeIntAsString( width );
        outputStream.write( UnitConversion.pxBytes );

        outputStream.writeASCII( "\" height=\"" );
        outputStream.writeIntAsString( height );
        outputStream.write( UnitConversion.pxBytes );
        outputStream.write( '"' );

        // Margins are written only when nonzero and shift the visible part of the image inside its
        // block.
        if( marginLeft != 0 || marginTop != 0 ) {
            outputStream.writeASCII( " style=\"" );
            if( marginLeft != 0 ) {
                HtmlStyleWriter.writeIntProperty( "margin-left", marginLeft, true, outputStream, true );
            }
            if( marginTop != 0 ) {
                HtmlStyleWriter.writeIntProperty( "margin-top", marginTop, true, outputStream, true );
            }
        }
        outputStream.writeASCII( " align=\"top\"" );

        outputStream.writeASCII( " alt=\"" );
        // Quotes in the alt text become &quot;, and a null text gives an empty alt attribute.
        outputStream.writeUTF8( alternativeText != null ? alternativeText.replace( "\"", "&quot;" ) : "" );
        outputStream.write( '"' );

        writeTitle( toolTip, outputStream );

        outputStream.write( '/' );
        outputStream.write( '>' );
        return data;
    }

    String getContainerCss( DocStyle docStyle ) {
        return styleRegistry.getContainerCss( docStyle );
    }

    /**
     * Writes the fixed stylesheet. It contains the page size in cm, the screen body size in
     * pixels, the print body size in cm, defaults for p and table, the helper classes clear,
     * hclip, ofh and oh, and the rotation classes that were used.
     */
    void writePageStyle( MemoryStream tab ) {
        tab.writeASCII( "@page {" );
        HtmlDocumentWriter.writeNewline( tab );

        int precision = 2;
        // One centimetre is 1440/2.54 twips; dividing twips by it gives centimetres, so 11906
        // twips give 21.00.
        float unit = 566.92913385826771653543307086614f;//one cm in twips
        float pageWidth = documentWriter.getPageWidth() / unit;
        float pageHeight = documentWriter.getPageHeight() / unit;
        tab.writeASCII( "size: " );
        tab.writeDoubleAsString( pageWidth, precision, true );
        tab.writeASCII( "cm " );
        tab.writeDoubleAsString( pageHeight, precision, true );
        tab.writeASCII( "cm;" );
        tab.writeASCII( " margin: 0;" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.write( '}' );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "body { box-sizing: border-box; -moz-box-sizing: border-box; }" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "body {" );
        HtmlDocumentWriter.writeNewline( tab );

        //padding
        writePadding( "left", documentWriter.getLeftMargin(), 15.0F, tab );
        writePadding( "top", documentWriter.getTopMargin(), 15.0F, tab );
        writePadding( "right", documentWriter.getRightMargin(), 15.0F, tab );
        writePadding( "bottom", documentWriter.getBottomMargin(), 15.0F, tab );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "margin: 0 !important;" );
        HtmlDocumentWriter.writeNewline( tab );

        tab.writeASCII( "width: " );
        // Page width is rounded to whole pixels, so 11906 twips give 794px.
        tab.writeIntAsString( Math.round( documentWriter.getPageWidth() / 15.0F ) );
        tab.writeASCII( "px;" );
        HtmlDocumentWriter.writeNewline( tab );

        // Screen height uses the writer's total height, while the print rules below use the page
        // height.
        int height = documentWriter.getTotalHeight();
        tab.writeASCII( "height: " );
        tab.writeIntAsString( Math.round( height / 15.0F ) );
        tab.writeASCII( "px;" );
        HtmlDocumentWriter.writeNewline( tab );

        tab.write( '}' );
        HtmlDocumentWriter.writeNewline( tab );

        tab.writeASCII( "@media print {" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "body {" );
        HtmlDocumentWriter.writeNewline( tab );

        //padding
        writePadding( "left", documentWriter.getLeftMargin(), unit, tab );
        writePadding( "top", documentWriter.getTopMargin(), unit, tab );
        writePadding( "right", documentWriter.getRightMargin(), unit, tab );
        writePadding( "bottom", documentWriter.getBottomMargin(), unit, tab );
        HtmlDocumentWriter.writeNewline( tab );

        tab.writeASCII( "width: " );

        tab.writeDoubleAsString( documentWriter.getPageWidth() / unit, precision, true );
        tab.writeASCII( "cm;" );
        HtmlDocumentWriter.writeNewline( tab );

        tab.writeASCII( "height: " );
        tab.writeDoubleAsString( documentWriter.getPageHeight() / unit, precision, true );
        tab.writeASCII( "cm;" );
        HtmlDocumentWriter.writeNewline( tab );
        HtmlDocumentWriter.writeNewline( tab );

        tab.write( '}' );
        HtmlDocumentWriter.writeNewline( tab );

        tab.write( '}' );
        HtmlDocumentWriter.writeNewline( tab );

        tab.writeASCII( "p {" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "margin: 0px;" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "padding: 0px;" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "word-wrap:break-word" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.write( '}' );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "table {" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "line-height: 1;" );
        tab.write( '}' );
        HtmlDocumentWriter.writeNewline( tab );
        tab.write( '.' );
        tab.writeASCII( "clear {" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "clear: both;" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.write( '}' );
        HtmlDocumentWriter.writeNewline( tab );

        //styles for rotation
        if( hasRot270 ) {
            writeRotationStyle( 270, tab, false );
            writeRotationStyle( 270, styleRegistry.getBuffer(), true );
        }
        if( hasRot180 ) {
            writeRotationStyle( 180, tab, false );
            writeRotationStyle( 180, styleRegistry.getBuffer(), true );
        }
        if( hasRot90 ) {
            writeRotationStyle( 90, tab, false );
            writeRotationStyle( 90, styleRegistry.getBuffer(), true );
        }

        tab.write( '.' );
        tab.writeASCII( "hclip {" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "word-break:break-word;overflow:hidden;" );
        tab.write( '}' );
        HtmlDocumentWriter.writeNewline( tab );

        // ofh and oh declare the same overflow rule; drawInternal assigns ofh.
        tab.write( '.' );
        tab.writeASCII( "ofh {" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "overflow:hidden;" );
        tab.write( '}' );
        HtmlDocumentWriter.writeNewline( tab );

        tab.write( '.' );
        tab.writeASCII( "oh {" );
        HtmlDocumentWriter.writeNewline( tab );
        tab.writeASCII( "overflow:hidden;" );
        tab.write( '}' );
        HtmlDocumentWriter.writeNewline( tab );
    }

    MemoryStream getDocumentStream() {
        return documentStream;
    }

    private void writeParagraphBreak( ParagraphBreak blockChunk, int paragraphAlignment ) {
        // A first-of-section break that arrives while no block was just opened adds its text to
        // the paragraph instead of starting a new paragraph.
        if( blockChunk.isFirstOfSection() && !lastWasText ) {
            // the first line / first chunk in the group
            StyledFontKey fontKey = blockChunk.getFont();
            String text = blockChunk.getText();
            // Empty text adds nothing and leaves the paragraph state as it is.
            if( text.length() == 0 ) {
                return;
            }
            String fontKeyClass = styleRegistry.getFontCss( fontKey );
            // When the previous span has the same font class, the text is spliced into that span
            // instead of starting a new one.
            if( fontKeyClass.equals( lastFontKey ) && lastSpanWritten ) {
                spanBuffer.reset();
                if( " ".equals( text ) && ( alignment == 2 || alignment == 1 ) ) {
                    // write a non-breaking space for centered or left aligned paragraphs
                    spanBuffer.writeASCII( "&nbsp;" );
                } else {
                    spanBuffer.writeUTF8( text );
                }
                // The insert point assumes textBuffer ends with that span's 7-byte </span> tag, so
                // the new text lands just before it.
                textBuffer.insertBytes( textBuffer.size() - "</span>".length(), spanBuffer );
            } else {
                // Otherwise a new span is written, and its class is remembered for later merges.
                writeSpan( text, fontKeyClass, textBuffer, null );
                lastFontKey = fontKeyClass;
            }
        } else {
            int firstLineIndent = 0;
            // Keep-together breaks keep the chunk's first-line indent and do not flush; a
            // non-single one writes <br> straight into outputStream.
            if( blockChunk.isKeepTogether() ) {
                firstLineIndent = blockChunk.getFirstLineIndent();
                if( !blockChunk.isSingleBreak() ) {
                    outputStream.writeASCII( "<br>" );
                }
            } else {
                // Other breaks close the current paragraph. A <br> follows only for a non-single
                // break when no block has been opened since the previous break.
                boolean breakAfterwards = false;
                if( !blockChunk.isSingleBreak() && !lastWasText ) {
                    breakAfterwards = true;
                }
                flushParagraph( breakAfterwards );
            }
            // The new state describes the paragraph after this break; firstLineIndent stays 0
            // unless the break keeps together.
            paragraphState.update( blockChunk, firstLineIndent, paragraphAlignment );

            lastWasText = false;
        }
    }

    private void flushParagraph( boolean breakAfterwards ) {
        // Nothing happens until a paragraph break has initialized the state, so text buffered
        // before the first break stays in textBuffer.
        if( paragraphState.isInitialized() ) {
            paragraphClass = styleRegistry.getParagraphCss( paragraphState );
            String fontClass = paragraphState.font != null ? styleRegistry.getFontCss( paragraphState.font ) : null;

            // Inside centered or right-aligned lists no <p> wrapper is written, since the list
            // element carries the alignment.
            if( !inListItem ) {
                outputStream.writeASCII( "<p" );
                if( paragraphClass != null || fontClass != null ) {
                    outputStream.writeASCII( " class=\"" );
                    if( paragraphClass != null ) {
                        outputStream.writeASCII( paragraphClass );
                    }
                    if( fontClass != null ) {
                        if( paragraphClass != null ) {
                            outputStream.write( ' ' );
                        }
                        outputStream.writeASCII( fontClass );
                    }
                    outputStream.write( '"' );
                }
                outputStream.write( '>' );
            }
            // An empty paragraph is written as &nbsp; so it still takes up a line in the browser.
            if( textBuffer.size() == 0 ) {
                outputStream.writeASCII( "&nbsp;" );
            } else {
                textBuffer.writeTo( outputStream );
                textBuffer.reset();
            }

            if( !inListItem ) {
                outputStream.writeASCII( "</p>" );
            }
            if( breakAfterwards ) {
                outputStream.writeASCII( "<br>" );
            }
            paragraphClass = null;
            // The flushed state is kept for flushText. Clearing drops the font, so the next
            // paragraph picks its own tallest font.
            savedParagraphState.copyState( paragraphState );
            paragraphState.clear();
        }
    }

    private String writeTextRun( String text, StyledFontKey fontKey, MemoryStream stream ) {

        //<span class="font5">text </span>
        String classNameFont = styleRegistry.getFontCss( fontKey );
        // The alignment value picks how each run is written: 3 gives one rot180 span, 2
        // per-character rot90 spans, 1 per-character rot270 spans, and 4 a plain span. Only the
        // plain span's class is returned for later merging.
        int rotation;
        switch( alignment ) {
            case 3:
                rotation = 180;
                writeSpan( text, classNameFont + " " + getRotationClass( rotation ), stream, fontKey );
                return null;
            case 2:
                rotation = 90;
                break;
            case 1:
                rotation = -90;
                break;
            case 4:
                writeSpan( text, classNameFont, stream, fontKey );
                return classNameFont;
            default:
                rotation = 0;
                break;
        }
        writeRotatedText( text, classNameFont, rotation, fontKey, stream );
        return null;
    }

    private StyledFontKey resolveFont( StyledFontKey textChunkFont ) {
        // The chunk font's lower-cased family is looked up in FontFamilies. A hit rebuilds the key
        // around an AWT font of that family with the same style, point size, size, color and text
        // style; a miss returns the chunk's own key.
        String font = textChunkFont.getFont().getName().toLowerCase();
        font = FontFamilies.resolveFamily( font );
        if( font != null ) {
            LayoutFont layoutFont = textChunkFont.getFont();
            Font awtFont = new Font( font, layoutFont.getStyle(), layoutFont.getPointSize() );
            AwtFontLayout awtFontLayout = new AwtFontLayout( awtFont, font, layoutFont.getSize() );
            textChunkFont = new StyledFontKey( awtFontLayout, textChunkFont.getColor(), textChunkFont.getStyle() );
        }
        return textChunkFont;
    }

    /**
     * @param text the text
     * @param classNameFont the class of font
     * @param stream the target stream
     * @param font the font key
     */
    private void writeSpan( String text, String classNameFont, MemoryStream stream, StyledFontKey font ) {
        writeSpanRange( text, 0, text.length(), classNameFont, stream, font );
    }

    /**
     * Writes text from beginIndex up to endIndex as one span with escaped content. Runs of two or
     * more spaces become as many &nbsp; entities, and a single space stays plain: "a  b" gives
     * a&nbsp;&nbsp;b, while "a b" is kept as it is.
     */
    private void writeSpanRange( String text, int beginIndex, int endIndex, String classNameFont, MemoryStream stream, StyledFontKey font ) {
        boolean lastWasSpace = false;
        boolean nbspWritten = false;
        int length = text.length();
        // Empty text writes nothing and reports no span, so a later paragraph break will not try
        // to merge into it.
        if( length == 0 ) {
            lastSpanWritten = false;
            return;
        }
        // Out-of-range bounds throw IllegalArgumentException, while an empty or reversed range
        // only logs an error and writes nothing.
        if( beginIndex < 0 || beginIndex >= text.length() ) {
            throw new IllegalArgumentException( "start position:" + beginIndex + "; text length:" + length );
        }
        if( endIndex < 0 || endIndex > text.length() ) {
            throw new IllegalArgumentException( "end position:" + endIndex + "; text length:" + length );
        }
        if( beginIndex >= endIndex ) {
            BaseUtils.error( "invalid start- or end position: " + beginIndex + ' ' + endIndex );
            return;
        }
        // Only the exact family name Wingdings turns on symbol mapping.
        boolean wingdings = false;
        if( font != null && font.getFont().getName().equals( "Wingdings" ) ) {
            wingdings = true;
        }
        stream.writeASCII( "<span class=\"" );
        stream.writeASCII( classNameFont );
        if( inListItem ) {
        }
        stream.write( '"' );
        stream.write( '>' );
        for( int i = beginIndex; i < endIndex; i++ ) {
            char ch = text.charAt( i );
            // A space is held back until the next character shows whether it stands alone.
            if( ch == ' ' ) {
                if( lastWasSpace ) {
                    if( !nbspWritten ) {
                        // write a non-breaking space when the last 2 or more characters are spaces
                        writeNbsp( stream );
                        nbspWritten = true;
                    }
                    writeNbsp( stream );
                } else {
                    lastWasSpace = true;
                }
            } else {
                // A single held space is written as a plain space before the next character; after
                // an &nbsp; run nothing more is added.
                if( lastWasSpace && !nbspWritten ) {
                    stream.write( ' ' );
                }
                lastWasSpace = false;
                nbspWritten = false;
                // <, > and & are written as numeric character references so the text cannot be
                // read as markup.
                switch( ch ) {
                    case '<':
                        stream.write( '&' );
                        stream.write( '#' );
                        stream.write( '6' );
                        stream.write( '0' );
                        stream.write( ';' );
                        break;
                    case '>':
                        stream.write( '&' );
                        stream.write( '#' );
                        stream.write( '6' );
                        stream.write( '2' );
                        stream.write( ';' );
                        break;
                    case '&':
                        stream.write( '&' );
                        stream.write( '#' );
                        stream.write( '3' );
                        stream.write( '8' );
                        stream.write( ';' );
                        break;
                    default:
                        if( wingdings ) {
                            // map Wingdings characters to entities where available
                            String symbolCode = SymbolEntities.getEntity( new Integer( ch ) );
                            if( symbolCode != null ) {
                                stream.writeASCII( symbolCode );
                            } else {
                                stream.writeCharUtf8( ch );
                            }
                        } else {
                            stream.writeCharUtf8( ch );
                        }
                }
            }
        }
        // A trailing single space is kept as a plain space before the span closes.
        if( lastWasSpace && !nbspWritten ) {
            stream.write( ' ' );
        }
        stream.writeASCII( "</span>" );
        lastSpanWritten = true;
    }

    private void writeNbsp( MemoryStream stream ) {
        stream.write( '&' );
        stream.write( 'n' );
        stream.write( 'b' );
        stream.write( 's' );
        stream.write( 'p' );
        stream.write( ';' );
    }

    /**
     * Writes a tab as an inline block or opens a nested list level.
     * 
     * @param width the width of the tab in twips
     * @param stream the target stream for a tab
     * @param isTab if it is a tab
     */
    private void writeListItem( int width, MemoryStream stream, boolean isTab ) {
        // A tab becomes an empty inline-block span, as wide as the tab in pixels, written into the
        // given stream.
        if( isTab ) {
            stream.writeASCII( "<span style=\"display:inline-block;width:" );
            stream.writeIntAsString( UnitConversion.twipsToPixels( width ) );
            stream.writeASCII( "px;\"" );
            stream.writeASCII( "></span>" );
            HtmlDocumentWriter.writeNewline( stream );
        } else {
            // For non-tabs a level is added while listDepth does not exceed listIndex: even
            // indices open a <ul> and count a depth, odd ones write an unmarked <li>. From 0 and
            // 0, three calls give <ul>, <li> and <ul>, leaving listDepth at 2.
            if( listDepth <= listIndex ) {
                if( listIndex % 2 == 0 ) {
                    outputStream.writeASCII( "<ul>" );
                    listDepth++;
                } else {
                    outputStream.writeASCII( "<li style=\"list-style-type: none\">" );
                }
                ++listIndex;
            }
        }
    }

    @Override
    public void drawLink( int groupLevel, String templ, String content ) {
        // The group id is built from the level, the page id and both strings. The header is queued
        // in groupTree and later written by writeDelayedHeaders.
        String pageName = documentWriter.getPageId();
        String groupId = documentWriter.getGroupTree().createGroupId( groupLevel, pageName, templ, content );
        SectionKey key = new SectionKey( groupId, groupLevel );
        groupTree.addDelayedHeader( key, false );
    }

    @Override
    public void flush() throws IllegalStateException {
        // Closes the innermost open group: its layout node is closed, a sticky group registers its
        // style, and a parent with a pinned owner extends its bottom to the closed group's end.
        TreeSection groupCloseable = groupTree.popOpenGroup();
        if( groupCloseable != null ) {
            HtmlDocumentWriter.trace( "End group part", groupCloseable.getName() );
            currentContainer.getLayout().closeNode( groupCloseable );
            if( groupCloseable.isSticky() ) {
                styleRegistry.addGroupStyle( groupCloseable );
            }
            TreeSection parent = groupTree.peekOpenGroup();
            if( parent != null && parent.isOwnerPinned() ) {
                parent.setY2( groupCloseable.getEndY() );
            }
        } else {
            // With no open group, a queued header is dropped instead; with neither, the call is
            // unbalanced and throws IllegalStateException.
            Object object = groupTree.pollDelayedHeader();
            if( object == null ) {
                throw new IllegalStateException( "attempt to close not exisiting group" );
            }
        }
    }

    /**
     * @param stream the new output stream
     */
    public void setOutputStream( MemoryStream stream ) {
        // Switches where all following markup goes; startTable uses it to redirect output into the
        // table stream.
        outputStream = stream;
    }

    /**
     * Builds a new style whose four border styles are the original ones rotated, keeping line
     * width, colors, rounding and shadow width. Any rotation other than 90, 180 and 270 returns
     * the style unchanged, logging a warning when warnings are on.
     */
    DocStyle rotateStyle( DocStyle docStyle, int rotation ) {
        int left, top, right, bottom;
        left = top = right = bottom = 0;
        int lineWidth = docStyle.getLineWidth();
        int color = docStyle.getBorderColor();
        int shadowColor = docStyle.getBackColor();
        int shadowStyle;
        // Only whether a shadow exists is kept, as style 1, so the case 1 branches below turn it
        // into 2, 3 or 4 for 90, 180 or 270 degrees.
        if( docStyle.hasShadow() ) {
            shadowStyle = 1;
        } else {
            shadowStyle = 0;
        }
        int radiusWidth = docStyle.getRoundingWidth();
        int radiusHeight = docStyle.getRoundingHeight();
        int shadowWidth = docStyle.getShadowWidth();
        int border1, border2, border3, border4;
        border1 = border2 = border3 = border4 = 0;
        switch( rotation ) {
            case 90:
                border1 = docStyle.getLeftStyle();
                border2 = docStyle.getBottomStyle();
                border3 = docStyle.getRightStyle();
                border4 = docStyle.getTopStyle();
                switch( shadowStyle ) {
                    case 1:
                        shadowStyle = 2;
                        break;
                    case 2:
                        shadowStyle = 3;
                        break;
                    case 3:
                        shadowStyle = 4;
                        break;
                    case 4:
                        shadowStyle = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 180:
                border1 = docStyle.getBottomStyle();
                border2 = docStyle.getRightStyle();
                border3 = docStyle.getTopStyle();
                border4 = docStyle.getLeftStyle();
                switch( shadowStyle ) {
                    case 1:
                        shadowStyle = 3;
                        break;
                    case 2:
                        shadowStyle = 4;
                        break;
                    case 3:
                        shadowStyle = 1;
                        break;
                    case 4:
                        shadowStyle = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 270:
                border1 = docStyle.getRightStyle();
                border2 = docStyle.getTopStyle();
                border3 = docStyle.getLeftStyle();
                border4 = docStyle.getBottomStyle();
                switch( shadowStyle ) {
                    case 1:
                        shadowStyle = 4;
                        break;
                    case 2:
                        shadowStyle = 1;
                        break;
                    case 3:
                        shadowStyle = 2;
                        break;
                    case 4:
                        shadowStyle = 3;
                        break;
                    default:
                        break;
                }
                break;
            default:
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "rotation on " + rotation + " degrees is not implemented" );
                }
                return docStyle;
        }
        return new DocStyle( border1, border2, border3, border4, lineWidth, color, shadowColor, shadowStyle, radiusWidth, radiusHeight, shadowWidth );
    }

    //return the border width in twips
    static int getBorderWidth( int lineWidth, int borderStyle ) {
        // Styles 1, 3 and 4 give the line width with a minimum of 15 twips, and style 2 three
        // times that, so 10 gives 45; any other style gives 0, leaving no border space.
        switch( borderStyle ) {
            case 1:
                return lineWidth < 15 ? 15 : lineWidth;
            case 2:
                lineWidth = ( lineWidth < 15 ? 15 : lineWidth );
                return lineWidth * 3;
            case 3:
            case 4:
                return lineWidth < 15 ? 15 : lineWidth;
            default:
                return 0;
        }
    }

    MemoryStream getRotatedStream() {
        return styleRegistry.getBuffer();
    }

    private void drawImageElement( ImageElement blockChunk ) {
        // Inline images carry no data, cache key, margins, alt text or title; the chunk's width
        // and height are written as given.
        writeImageTag( blockChunk.getImage(), null, 0, 0, blockChunk.getWidth(), blockChunk.getHeight(), null, null, null );
    }

    String getPositionCss( PositionSource positionStyleInput ) {
        return styleRegistry.getPositionCss( positionStyleInput );
    }

    /**
     * Records which rotation classes are used for writePageStyle. -90 and 270 share rot270, and
     * any other value throws.
     */
    private String getRotationClass( int rotation ) {
        String rotClassName;
        switch( rotation ) {
            case 90:
                hasRot90 = true;
                rotClassName = "rot90";
                break;
            case 180:
                hasRot180 = true;
                rotClassName = "rot180";
                break;
            case -90:
            case 270:
                hasRot270 = true;
                rotClassName = "rot270";
                break;
            default:
                throw new IllegalArgumentException( "invalid rotation degree: " + rotation );
        }
        return rotClassName;
    }

    /**
     * Opens two divs: an outer loc div with the position class, and an inner div with the size,
     * container and rotation classes plus an optional title. endBlock closes both.
     */
    void writeLocatedBlock( String positionCssName, String groupCssName, String containerCssName, String rotClassName, MemoryStream stream, String toolTip ) {
        writeDivOpen( "loc", positionCssName, stream );
        writeDiv( groupCssName, containerCssName, rotClassName, stream, toolTip );
    }

    /**
     * Write a new div tag with two css classes.
     * 
     * @param class1 the first class or null
     * @param class2 the second class or null
     * @param stream the target stream
     */
    private void writeDivOpen( String class1, String class2, MemoryStream stream ) {
        // Class names are joined with one space, and the class attribute is left out when both are
        // null.
        stream.writeASCII( "<div" );
        if( class1 != null || class2 != null ) {
            stream.writeASCII( " class=\"" );
            if( class1 != null ) {
                stream.writeASCII( class1 );
            }
            if( class2 != null ) {
                if( class1 != null ) {
                    stream.write( ' ' );
                }
                stream.writeASCII( class2 );
            }
            stream.write( '"' );
        }
        stream.write( '>' );
        HtmlDocumentWriter.writeNewline( stream );
    }

    //write div of container for the group
    private void writeDiv( String groupCssName, String containerCssName, String rotClassName, MemoryStream stream, String toolTip ) {
        //build the tag <div class="group4">
        stream.writeASCII( "<div class=\"" );
        // The size class is always written; container and rotation classes are appended only when
        // non-empty.
        stream.writeASCII( groupCssName );
        if( containerCssName != null && containerCssName.length() != 0 ) {
            stream.write( ' ' );
            stream.writeASCII( containerCssName );
        }
        if( rotClassName != null && rotClassName.length() != 0 ) {
            stream.write( ' ' );
            stream.writeASCII( rotClassName );
        }
        stream.write( '"' );
        writeTitle( toolTip, stream );
        stream.write( '>' );
        HtmlDocumentWriter.writeNewline( stream );
    }

    //paragraph properties
    public static class ParagraphState {
        /**
         * Indents, line spacing and alignment taken from the last paragraph break; the style
         * registry turns a state into a paragraph class.
         */
        private int spacingLeft;
        private int spacingRight;
        private int lineSpacingAbsolute;
        private double lineSpacingRelative;
        private int firstLineIndent;
        private int alignment;

        private StyledFontKey font;
        private int fontSize;
        private boolean initialized;

        private boolean justified;

        /**
         * Copies the indents and line spacing from the break, while the caller supplies the
         * first-line indent and alignment.
         */
        private void update( ParagraphBreak blockChunk, int firstLineIndent, int alignment ) {
            set( blockChunk.getLeftIndent(), blockChunk.getRightIndent(), blockChunk.getLineSpacingAbsolute(),
                 blockChunk.getLineSpacingRelative(), firstLineIndent, alignment, blockChunk.isPageBreakBefore() );
        }

        /**
         * Convenience method to set the properties for this paragraph
         * 
         * @param spacingBefore the left indent
         * @param spacingAfter the right indent
         * @param lineSpacing the absolute line spacing
         * @param lineSpacingProportional the relative line spacing
         * @param firstLineIndent the first line indent
         * @param alignment the alignment
         * @param justified the justified flag
         */
        public void set( int spacingBefore, int spacingAfter, int lineSpacing, double lineSpacingProportional, int firstLineIndent, int alignment,
                         boolean justified ) {
            this.spacingLeft = spacingBefore;
            this.spacingRight = spacingAfter;
            this.lineSpacingAbsolute = lineSpacing;
            this.lineSpacingRelative = lineSpacingProportional;
            this.firstLineIndent = firstLineIndent;
            this.alignment = alignment;
            this.justified = justified;
            // Every set call marks the state initialized, which lets flushParagraph write it.
            this.initialized = true;
        }

        /**
         * Keeps the tallest font of the paragraph, measured as ascent plus descent plus leading. A
         * font of equal height does not replace an earlier one, and null is ignored.
         */
        void setFont( StyledFontKey fontKey ) {
            if( fontKey != null ) {
                int fontHeight = fontHeight( fontKey );
                if( this.font == null || fontSize < fontHeight ) {
                    this.font = normalizeFont( fontKey );
                    this.fontSize = fontHeight;
                }
            }
        }

        /**
         * A nonzero style value is replaced by 0, keeping the key's font and color.
         */
        StyledFontKey normalizeFont( StyledFontKey fontKey ) {
            int fontStyle = fontKey.getStyle();
            if( fontStyle != 0 ) {
                fontKey = new StyledFontKey( fontKey.getFont(), fontKey.getColor(), 0 );
            }
            return fontKey;
        }

        private int fontHeight( StyledFontKey fontKey ) {
            LayoutFont layoutFont = fontKey.getFont();
            return layoutFont.getAscent() + layoutFont.getDescent() + layoutFont.getLeading();
        }

        public int getLineSpacingAbsolute() {
            return lineSpacingAbsolute;
        }

        public double getLineSpacingRelative() {
            return lineSpacingRelative;
        }

        public int getSpacingLeft() {
            return spacingLeft;
        }

        public int getSpacingRight() {
            return spacingRight;
        }

        public int getFirstLineIndent() {
            return firstLineIndent;
        }

        public int getAlignment() {
            return alignment;
        }

        /**
         * Only the initialized flag and the font are reset; the other values stay until the next
         * set.
         */
        void clear() {
            this.initialized = false;
            this.font = null;
        }

        private boolean isInitialized() {
            return this.initialized;
        }

        public boolean isJustified() {
            return justified;
        }

        /**
         * Copies every value except the font and marks this state initialized.
         */
        void copyState( ParagraphState other ) {
            set( other.spacingLeft, other.spacingRight, other.lineSpacingAbsolute, other.lineSpacingRelative, other.firstLineIndent, other.alignment,
                 other.justified );
        }
    }

    @Override
    public void drawString( String s, StyledFontKey fontKey, int scaledOffsetY ) {
        // Font family names in the string are replaced before it is written as UTF-8 into an hclip
        // div.
        String text = FontFamilies.replaceFontFamilies( s );
        outputStream.writeASCII( "<div class=\"hclip\"" );
        // A nonzero offset pulls the div up by the offset in pixels, so 45 twips give
        // margin-top:-3px.
        if( scaledOffsetY != 0 ) {
            outputStream.writeASCII( "style=\"margin-top:-" );
            outputStream.writeIntAsString( scaledOffsetY / 15 );
            outputStream.writeASCII( "px;\"" );
        }
        outputStream.write( '>' );
        outputStream.writeUTF8( text );
        outputStream.writeASCII( "</div>" );
    }

    void closeWatermark() {
        if( hasWatermark ) {
            documentStream.writeASCII( "</div>" );
        }
    }

    void clearSuppressOutput() {
        setSuppressOutput( false );
    }

    @Override
    public void drawTextBlock( int absX, int absY, int maxWidth, int maxHeight, DocStyle docStyle, int startOffset, String[] lines, StyledFontKey font,
                               String link ) throws ReportException {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void endTableCellRow() {
        // Ending a cell row turns group handling back on.
        setGroupsEnabled( true );
    }

    /**
     * Works like drawFormattedText without the wide-rotation split: alignment 0 becomes 4, list
     * levels reset, and the block opens inline with clipLeftPadding set, so drawInternal leaves y
     * unshifted by the border.
     */
    void drawAligned( int x, int y, int width, int height, DocStyle docStyle, int rotation, int alignment, String link, String toolTip ) {
        if( alignment == 0 ) {
            alignment = 4;
        }

        listDepth = 0;
        this.alignment = alignment;
        drawStyledText( x, y, width, height, false, docStyle, rotation, link, toolTip, true, false, true );
    }

    int getMaxX() {
        return maxX;
    }

    void enableOffsetY() {
        useOffsetY = true;
    }

    /**
     * Later root-level rectangles are moved down by the lowest bottom recorded so far.
     */
    void captureOffsetY() {
        offsetY = this.maxX;
    }

    public void writeDelayedHeaders( MemoryStream stream, boolean zeroSized ) {
        groupTree.writeDelayedHeaders( stream, zeroSized );
    }

    /**
     * Detaches the layout's appender and zeroes the container's layout offset. It also forgets the
     * first top-level group start, so the next group starts a fresh measurement.
     */
    void resetGroupState() {
        if( currentContainer.layout != null ) {
            currentContainer.layout.setAppender( null );
            currentContainer.layoutOffset = 0;
        }
        groupStartY = -1;
    }

    public boolean isGroupsEnabled() {
        return groupsEnabled;
    }

    void setGroupsEnabled( boolean groupsEnabled ) {
        this.groupsEnabled = groupsEnabled;
    }

    /**
     * @param startY the start y of the group
     * @param width the width of the group
     * @param maxBottom the bottom of the group
     */
    public void updateGroupY( int startY, int width, int maxBottom ) {

        // Updates the innermost open group. On its first call the group takes startY, plus a
        // distance derived from its parent or from the first top-level group; every call sets its
        // bottom to maxBottom and, if it is resizable, its width.
        TreeSection currentGroup = groupTree.peekOpenGroup();
        if( currentGroup != null ) {
            if( currentGroup.getStartY() == -1 ) {
                currentGroup.setStartY( startY );
                TreeSection parentGroup = currentGroup.getParent();
                if( parentGroup != null ) {
                    // The first child of a parent either gives the parent its start or records how
                    // far below the parent it starts. A parent at 1000 with a child at 1300 stores
                    // 300 as the child's distance and the parent's order; later children reuse
                    // that order.
                    if( parentGroup.getNext() == null ) {
                        int parentY = parentGroup.getStartY();
                        if( parentY == -1 ) {
                            parentGroup.setStartY( startY );
                        } else {
                            int order = startY - parentY;
                            if( order > 0 ) {
                                currentGroup.addDistance( order );
                                parentGroup.setOrder( order );
                            }
                        }
                    } else {
                        currentGroup.addDistance( parentGroup.getOrder() );
                    }
                    // The parent remembers this group as its next child.
                    parentGroup.setNext( currentGroup );
                } else {
                    // Every top-level group adds the start y of the first one seen since the last
                    // resetGroupState.
                    if( groupStartY == -1 ) {
                        groupStartY = currentGroup.getStartY();
                    }
                    currentGroup.addDistance( groupStartY );
                }
            }
            currentGroup.setY2( maxBottom );
            if( currentGroup.isResizable() ) {
                currentGroup.setWidth( width );
            }
        }
    }

    public void writeGroups( MemoryStream stream, boolean sticky, boolean shop ) {
        // Closes the tracked groups into the stream; the style registry is passed only when sticky
        // output is requested.
        groupTree.closeGroups( stream, sticky ? styleRegistry : null, shop );
    }

    public int adjustForGroupY( int y ) {
        // Makes y relative to the innermost started group. With a recorded child it subtracts that
        // child's end and adds the order; otherwise it subtracts the group's start, so a start of
        // 1000 turns 1250 into 250. Without a started group, y is returned as given.
        TreeSection current = groupTree.peekOpenGroup();
        if( current != null && current.getStartY() != -1 ) {
            if( current.getNext() != null ) {
                y = y - current.getNext().getEndY();
                y = y + current.getOrder();
            } else {
                y = y - current.getStartY();
            }
        }
        return y;
    }

    public void startPage() {
        // The first call creates the registry and later ones call applyAll on it. Every method
        // that looks up a CSS class needs this to have run once.
        if( styleRegistry == null ) {
            styleRegistry = CssWriter.create();
        } else {
            styleRegistry.applyAll();
        }
    }

    public PageContainer getCurrentContainer() {
        return currentContainer;
    }

    public boolean isSuppressOutput() {
        return suppressOutput;
    }

    public void setSuppressOutput( boolean suppressOutput ) {
        this.suppressOutput = suppressOutput;
    }

    @Override
    public void setColumnWidths( int[] cols, boolean useBlankLine ) {
        // Replaces the current layout with a multi-column one; the old layout is finished first.
        currentContainer.startMultiColumn( cols );
    }

    @Override
    public void beginTable() {
        // Finishes the multi-column layout; this throws if the current layout is not multi-column.
        currentContainer.endMultiColumn();
    }

    /**
     * Base of positioned blocks: geometry in twips, an extent, a border style and the stream the
     * block writes to. Subclasses write their own opening and share the closing.
     */
    private static abstract class HtmlBlock {

        private int x;
        private int y;
        private int width;
        private int height;

        private int extent;
        private DocStyle borders;

        private MemoryStream stream;

        private HtmlBlock( int x, int y, int width, int height, int extent, DocStyle borders, MemoryStream stream ) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.extent = extent;
            this.borders = borders;
            this.stream = stream;
        }

        abstract void writeOpening( TableOperation output, int sectionShiftY );

        /**
         * @param stream the target stream
         */
        public void writeClosing( MemoryStream stream ) {
            // The clearing div ends floats before the container div closes.
            stream.writeASCII( "<div class=\"clear\"></div>" );
            HtmlDocumentWriter.writeNewline( stream );
            stream.writeASCII( "</div>" ); //container
            HtmlDocumentWriter.writeNewline( stream );
        }

        /**
         * @return the stream
         */
        public MemoryStream getStream() {
            return stream;
        }

        /**
         * @return the x
         */
        public int getX() {
            return x;
        }

        /**
         * @return the y
         */
        public int getY() {
            return y;
        }

        int getWidth() {
            return width;
        }

        /**
         * @return the height
         */
        public int getHeight() {
            return height;
        }

        DocStyle getBorders() {
            return borders;
        }

        int getExtent() {
            return extent;
        }
    }

    /**
     * A thing that can be added to a section.
     */
    public static class SectionElement extends HtmlBlock {

        /**
         * Set when the element sits at 0,0; together with the inline flag it allows absolute
         * placement at the top-left corner.
         */
        private boolean atPageOrigin;
        private boolean inlineFlag;

        public SectionElement( int x, int y, int width, int height, int extent, DocStyle borders, MemoryStream stream, boolean inline ) {
            super( x, y, width, height, extent, borders, stream );
            inlineFlag = inline;
            if( x == 0 && y == 0 ) {
                atPageOrigin = true;
            }
        }

        @Override
        public void writeOpening( TableOperation documentWriter, int sectionShiftY ) {
            // The page class comes from width, height and extent through the style registry.
            SizeKey sizeKey = new SizeKey( getWidth(), getHeight(), getExtent() );
            String className = documentWriter.styleRegistry.getPageCss( sizeKey );
            MemoryStream stream = getStream();
            stream.writeASCII( "<div class=\"" );
            stream.writeASCII( "section" );
            stream.write( ' ' );
            stream.writeASCII( className );
            stream.write( '"' );
            // With a section shift the element is indented by its x, converted to pixels, as
            // margin-left.
            if( sectionShiftY != 0 ) {
                int yOfSection = UnitConversion.twipsToPixels( getX() );
                stream.writeASCII( " style=\"" );
                HtmlStyleWriter.writeIntProperty( "margin-left", yOfSection, true, stream, false );
                stream.write( '"' );
            }
            // Only inline elements at the origin of the root container are pinned to the top-left
            // corner.
            if( atPageOrigin && inlineFlag && documentWriter.getCurrentContainer().getParent() == null ) {
                stream.writeASCII( " style=\"position:absolute;top:0;left:0\"" );
            }
            stream.write( '>' );
            HtmlDocumentWriter.writeNewline( stream );
        }
    }

    /**
     * A node of the container stack. It owns a lazily created layout that receives blocks, text
     * and tables, and tracks the last layout height, the offset for a new layout and the section
     * shift.
     */
    public static class PageContainer extends HtmlBlock {
        private PageContainer parent;
        private Container2 layout;
        private TableOperation owner;
        private String linkTarget;
        /**
         * Layout max height after the last addBlock, used as the start height of a following
         * multi-column layout.
         */
        private int lastHeight;
        /**
         * Offset handed to a newly created single-column layout; refresh and resetGroupState set
         * it to 0.
         */
        private int layoutOffset;
        /**
         * TableOperation adds it to the y of child containers and of blocks drawn while this
         * container is current.
         */
        private int sectionShiftY;

        /**
         * @param owner the owning operation
         * @param x the x position
         * @param y the y position
         * @param width the width
         * @param height the height
         * @param extent the extent
         * @param borders the borders
         * @param stream the target stream
         * @param link the link
         * @param parent the parent container
         */
        public PageContainer( TableOperation owner, int x, int y, int width, int height, int extent, DocStyle borders, MemoryStream stream, String link, PageContainer parent ) {
            super( x, y, width, height, extent, borders, stream );
            this.linkTarget = link;
            this.parent = parent;
            this.owner = owner;
        }

        /**
         * Ends the current section.
         */
        public void endSection() {
            layout.getSection().endSection();
        }

        /**
         * @param x the block x-position
         * @param y the block y-position
         * @param width the block width
         * @param height the block height
         * @param color the color
         * @param filledRectangle the filledRectangle flag
         */
        public void addBlock( int x, int y, int width, int height, int color, boolean filledRectangle ) {
            getLayout().addBlock( x, y, width, height, color, filledRectangle );
            lastHeight = getLayout().getMaxHeight();
        }

        @Override
        void writeOpening( TableOperation output, int sectionShiftY ) {
            // The root container writes no opening. Nested ones open a positioned block with
            // vertical fit, and their link target is passed as the tool-tip argument.
            if( parent != null ) {
                output.drawInternal( getX(), getY(), getWidth(), getHeight(), true, getBorders(), 0, getStream(), false, false, linkTarget, false, false );
            }
        }

        /**
         * @return the sectionShiftY
         */
        private int getSectionShiftY() {
            return sectionShiftY;
        }

        /**
         * @param sectionShiftY the current sectionShiftY to set
         */
        public void setSectionShiftY( int sectionShiftY ) {
            HtmlDocumentWriter.trace( "ReportContainerHtml", "getSectionShiftY: " + sectionShiftY );
            this.sectionShiftY = sectionShiftY;
        }

        public Container2 getLayout() {
            // Without a layout, a single-column one is created at the current layout offset.
            // endMultiColumn clears the field, so the next call creates a fresh one.
            if( layout == null ) {
                layout = new SingleColumnContainer( this.owner, getLayoutOffset(), getStream() );
            }
            return layout;
        }

        /**
         * @param layout the layout to set
         */
        private void setLayout( Container2 layout ) {
            // A replaced layout is finished before it is dropped.
            if( this.layout != null ) {
                this.layout.finish();
            }
            this.layout = layout;
        }

        /**
         * @return the layout offset
         */
        public int getLayoutOffset() {
            return layoutOffset;
        }

        /**
         * @param y the layout offset
         */
        public void setLayoutOffset( int y ) {
            this.layoutOffset = y;
        }

        /**
         * @return the parent
         */
        @Nullable
        public PageContainer getParent() {
            return parent;
        }

        /**
         * @param columnWidthsInTwips the column widths
         */
        private void startMultiColumn( int[] columnWidthsInTwips ) {
            // The new multi-column layout starts at the height left by the last addBlock.
            setLayout( new MultiColumnContainer( columnWidthsInTwips, lastHeight, owner, getStream() ) );
        }

        public void endMultiColumn() {
            if( layout instanceof MultiColumnContainer ) {
                ( (MultiColumnContainer)layout ).finish();
                layout = null;
            } else {
                throw new IllegalStateException( "invalid multicolumn page layout" );
            }
        }

        void close() {
            // Only nested containers close their wrapper and flush their layout; the root writes
            // nothing here.
            if( parent != null ) {
                getLayout().getSection().closeWrapper();
                getLayout().flush();
            }
        }
    }

    private void writeRotationStyle( int rotation, MemoryStream stream, boolean useFilter ) {
        String rotationClassName = getRotationClass( rotation );
        stream.write( '.' );
        stream.writeASCII( rotationClassName );
        stream.write( '{' );
        HtmlDocumentWriter.writeNewline( stream );
        if( useFilter ) {
            HtmlStyleWriter.writeFilterRotation( rotation, stream );
        } else {
            HtmlStyleWriter.writeTransform( rotation, stream );
        }
        stream.write( '}' );
        HtmlDocumentWriter.writeNewline( stream );
    }

    /**
     * @param link the link target
     * @param stream the target stream
     */
    void writeLink( String link, MemoryStream stream ) {
        //e.g. href="target.htm#mark2"
        if( link != null ) {
            // Opens an anchor targeting a new window, without underline; quotes in the href become
            // &quot;.
            hasOpenLink = true;
            stream.writeASCII( "<a" );
            stream.writeASCII( " href=\"" );
            stream.writeUTF8( link.replace( "\"", "&quot;" ) );
            stream.write( '"' );
            stream.writeASCII( " target=\"_blank\"" );
            stream.writeASCII( " style=\"text-decoration:none\"" );
            stream.write( '>' );
        }
    }

    @Override
    public void drawMultilineText( int x, int y, int width, int height, DocStyle docStyle, String link, String toolTip, boolean leftArrow,
                                   boolean rightArrow ) throws ReportException {

        // The arrow image is sized to the block in pixels, and its base64 PNG bytes go straight
        // into src without the image cache.
        int imageWidth = width / 15;
        int imageHeight = height / 15;
        byte[] data;
        try {
            data = ImageUtils.encodeToPngBase64( ImageUtils.createArrowImage( imageWidth, imageHeight, RDC.toJavaColor( docStyle.getForeColor() ),
                                                                              leftArrow, rightArrow ) );
        } catch( IOException e ) {
            // If encoding fails, the stack trace is logged and the method returns before any block
            // is opened.
            BaseUtils.printStackTrace( e );
            return;
        }
        // The block opens only after the image data exists, so the opening and closing tags stay
        // paired.
        drawInternal( x, y + currentContainer.getSectionShiftY(), width, height, false, docStyle, 0, outputStream, false, false, toolTip, false, false );

        writeLink( link, outputStream );

        outputStream.writeASCII( "<img src=\"" );
        outputStream.write( data );

        outputStream.writeASCII( "\" width=\"" );
        outputStream.writeIntAsString( imageWidth );
        outputStream.write( UnitConversion.pxBytes );

        outputStream.writeASCII( "\" height=\"" );
        outputStream.writeIntAsString( imageHeight );
        outputStream.write( UnitConversion.pxBytes );
        outputStream.write( '"' );
        outputStream.write( '/' );
        outputStream.write( '>' );

        endBlock();
        endLink( outputStream );
    }

    /**
     * @param stream the target stream
     */
    void endLink( MemoryStream stream ) {
        stream.writeASCII( "</a>" );
        hasOpenLink = false;
    }

    private void writePadding( String sideString, int margin, float unit, MemoryStream tab ) {
        tab.writeASCII( "padding" );
        if( sideString != null ) {
            tab.write( '-' );
            tab.writeASCII( sideString );
        }
        tab.write( ':' );
        tab.write( ' ' );
        // The cm branch is taken when unit equals 566.92914F, the float the print rules pass, so
        // 1440 twips give 2.54cm. Otherwise the margin is rounded to an integer and followed by px
        // for unit 15, pt for unit 20, or nothing.
        if( unit == 566.92914F ) {
            tab.writeDoubleAsString( margin / unit, 2, true );
            tab.writeASCII( "cm" );
        } else {
            int value = Math.round( margin / unit );
            tab.writeIntAsString( value );
            if( unit == 15.0F ) {
                tab.writeASCII( "px" );
            } else if( unit == 20 ) {
                tab.writeASCII( "pt" );
            }
        }
        tab.write( ';' );
        HtmlDocumentWriter.writeNewline( tab );
    }

    public String getCellCss( CellFormat formattingStyle ) {
        return styleRegistry.getCellCss( formattingStyle );
    }

    public void writeStyles( MemoryStream tab ) {
        // The fixed page rules come first, followed by each group of registered classes in a set
        // order.
        writePageStyle( tab );
        styleRegistry.writePageCss( tab );
        styleRegistry.writeContainerCss( tab );
        styleRegistry.writeCellCss( tab );
        styleRegistry.writeTableCss( tab );
        styleRegistry.writeLineCss( tab );
        styleRegistry.writeParagraphCss( tab );
        styleRegistry.writeFontCss( tab );
        styleRegistry.writeImageCss( tab );
        styleRegistry.writeSpacingCss( tab );
        styleRegistry.writeGroupStyles( tab );
    }

    void writeTitle( String title, MemoryStream stream ) {
        // A null title writes nothing; quotes in the title become &quot;.
        if( title != null ) {
            stream.writeASCII( " title=\"" );
            stream.writeUTF8( title.replace( "\"", "&quot;" ) );
            stream.write( '"' );
        }
    }

    CssWriter getStyleRegistry() {
        return styleRegistry;
    }

    @Override
    public void drawSignature( int x, int y, int width, int height, DocStyle docStyle, CertificateInfo certificateInfo ) throws ReportException {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void reportError( Graphics2D g, Exception ex ) {
    }

    @Override
    public void endSection2() throws ReportException {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    void refresh() {
        // Lets the current container's next layout start at offset 0.
        if( currentContainer != null ) {
            currentContainer.setLayoutOffset( 0 );
        }
    }

    @Override
    public void drawTextWithFont( int x, int y, int width, int height, DocStyle docStyle, String link, String toolTip, boolean rounding ) throws ReportException {
        //limit the rounding radius to the block size
        if( !rounding ) {
            // When rounding is false, radii larger than the block are clamped to it, so a radius
            // width of 300 on a 200 wide block becomes 200. The style is replaced only when a
            // radius changed.
            boolean roundingChanged = false;
            int radiusWidth = docStyle.getRoundingWidth();
            int radiusHeight = docStyle.getRoundingHeight();
            if( radiusWidth != 0 && radiusWidth > width ) {
                radiusWidth = width;
                roundingChanged = true;
            }
            if( radiusHeight != 0 && radiusHeight > height ) {
                radiusHeight = height;
                roundingChanged = true;
            }
            if( roundingChanged ) {
                docStyle = docStyle.withRounding( radiusWidth, radiusHeight );
            }
        }
        // Opened as a non-inline block, which drawInternal treats as a line, and closed straight
        // away.
        drawStyledText( x, y, width, height, false, docStyle, 0, link, toolTip, false, false, false );
        endBlock();
    }

    private void writeRotatedText( String text, String paragraphClass, int rotation, StyledFontKey fontKey, MemoryStream stream ) {
        LayoutFont layoutFont = fontKey.getFont();
        // Each character cell is as high as the font line and 0.9 of that wide, for example 240 by
        // 216. Vertical text swaps them to 240 wide and 216 high.
        int fontHeight = layoutFont.getAscent() + layoutFont.getDescent() + layoutFont.getLeading();
        int height = fontHeight;
        int width = (int)( fontHeight * 0.9 );
        if( verticalText && height != width ) {
            int h = height;
            height = width;
            width = h;
        }
        String className2 = styleRegistry.getSpacingCss( width, height );
        String className = paragraphClass + " " + getRotationClass( rotation ) + " " + className2;
        // Every character gets its own span, so the rotation class turns characters one by one.
        for( int idx = 0; idx < text.length(); idx = idx + 1 ) {
            writeSpanRange( text, idx, idx + 1, className, stream, fontKey );
        }
    }

    private void flushText() {
        // Only a non-empty buffer is flushed. If no break has initialized the paragraph yet, the
        // last flushed paragraph's properties are reused so that flushParagraph writes it.
        if( textBuffer.size() != 0 ) {
            if( !paragraphState.isInitialized() ) {
                paragraphState.copyState( savedParagraphState );
            }
            flushParagraph( false );
        }
    }
}
