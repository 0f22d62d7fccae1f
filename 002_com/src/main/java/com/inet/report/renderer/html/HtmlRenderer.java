/*
 * Turns the layout callbacks of a report renderer into HTML markup and CSS class references,
 * written into in-memory streams. Text chunks are collected as spans in a text buffer, and
 * closeParagraph moves them into the current stream wrapped in p tags. Blocks, images and cell
 * borders become pairs of nested div elements whose classes come from a StyleSheetWriter, and
 * closeBlock ends each pair. Nested PageContainers form a stack through their parent links, and
 * each one hands boxes, text and tables to its lazily created layout. startPage must run before
 * the first block or style lookup, because the style sheet writer is null until then.
 */
package com.inet.report.renderer.html;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.LicenseManager;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.AwtReportFont;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ExpandableRow;
import com.inet.report.layout.ImageElement;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutGraphic;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.TabElement;
import com.inet.report.layout.TextAttributes;
import com.inet.report.layout.TextElement;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.ElementSize;
import com.inet.report.renderer.doc.PlacedElement;
import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.renderer.doc.TableRenderer;
import com.inet.report.renderer.doc.TextOutput;
import com.inet.report.renderer.html.containers.ContainerLayout;
import com.inet.report.renderer.html.containers.MultiColumnLayout;
import com.inet.report.renderer.html.containers.PageLayout;
import com.inet.report.renderer.html.tree.TreeItem;
import com.inet.report.renderer.html.tree.TreeItemFactory;
import com.inet.report.util.LineImages;
import com.inet.report.util.MemoryStream;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds the output stream, the open paragraph state, the container stack and the group tree for
 * one page flow. Most callbacks either append markup to currentStream or delegate to the layout of
 * the innermost PageContainer.
 */
public class HtmlRenderer implements TextOutput, TableRenderer
{
    /**
     * Definition of available text alignment styles.
     */
    private final static String[] alignNames = new String[]{"none", "left", "center", "right", "justify"};

    /**
     * Root stream created by the constructor; the optional debug wrapper div is opened on it there
     * and closed by closeDebugWrapper.
     */
    private MemoryStream mainStream;

    /**
     * current output stream to write HTML text
     */
    private MemoryStream currentStream;

    /**
     * buffer to write text fragment (link, text substring, symbol)
     */
    private MemoryStream textBuffer = new MemoryStream();

    /**
     * Assigned by startTable; beginTable, beginRow, endRow, drawTableCell and endTable all
     * dereference it, so startTable has to come first.
     */
    private HtmlTable table;

    /**
     * current paragraph style or <code>null</code> if skipped
     */
    private String paragraphClass;

    /**
     * Supplies page size, margins, page number text, the image cache and the shared group tree.
     */
    private HtmlDocumentWriter writer;

    /**
     * flag if the CSS style<br>
     * <code>.rot90 {...}</code><br>
     * have been written
     */
    private boolean rotate90;

    /**
     * flag if the CSS style<br>
     * <code>.rot180 {...}</code><br>
     * have been written
     */
    private boolean rotate180;

    /**
     * flag if the CSS style<br>
     * <code>.rot270 {...}</code><br>
     * have been written
     */
    private boolean rotate270;

    /**
     * <code>true</code> while a hyperlink tag is open
     */
    private boolean linkOpen;

    /**
     * style name for last written text
     */
    private String lastTextClass;

    /**
     * Reused buffer that handleLineElement resets and fills with the escaped text of a joined line
     * before splicing it into the last span.
     */
    private MemoryStream scratchStream = new MemoryStream();

    /**
     * page specific styles
     */
    private StyleSheetWriter styles;

    /**
     * wrapping page container
     */
    private PageContainer container;

    /**
     * <code>true</code> after a text block was opened until its first line element is handled
     */
    private boolean textPending;

    /**
     * style parameters for current paragraph
     *
     * @see #closeParagraph(boolean)
     */
    private ParagraphState currentParagraph = new ParagraphState();

    /**
     * style parameters of the last written paragraph
     */
    private ParagraphState lastParagraph = new ParagraphState();

    /**
     * indicates if the last written text range produced a span
     */
    private boolean spanWritten;

    /**
     * Only stored and read through isSuppressed, setSuppressed and clearSuppressed.
     */
    private boolean suppressed;

    /**
     * Static, so one value is shared by every renderer instance; the license listener below
     * rewrites it whenever the license state changes.
     */
    private static boolean debugMode;

    /**
     * The listener sets the flag to true whenever the license manager reports a non-null edition
     * name, and to false otherwise.
     */
    static
    {
        // keep the flag in sync with the license manager
        LicenseManager licenseManager = LicenseManager.getInstance();
        ChangeListener changeListener = new ChangeListener()
        {
            @Override
            public void stateChanged( ChangeEvent e )
            {
                debugMode = LicenseManager.getInstance().getEditionName() != null;
            }
        };
        licenseManager.addChangeListener( changeListener );
        // Runs the listener once by hand so the flag is set before any change event arrives; the
        // event argument is not read, so null is fine.
        changeListener.stateChanged( null );//initialization
    }

    /**
     * Set by drawTextBlock when it opened an extra background block for a rotated text;
     * endHyperlink then closes that extra div pair and clears the flag.
     */
    private boolean rotatedLine;

    /**
     * Alignment of the current text block, defaulted to 4 when 0 is passed. writeStyledText reads
     * it as a rotation selector and handleLineElement uses it for the blank handling of joined
     * lines.
     */
    private int alignment;

    /**
     * Lowest bottom edge, in twips, of the root-container rectangles drawn while capturing.
     */
    private int maxY;

    /**
     * if <code>true</code> the paragraphs are written without p tags
     */
    private boolean clipped = false;

    /**
     * current list depth
     */
    private int listDepth;

    /**
     * state property to add filler between list items
     */
    private int listItemCount;

    /**
     * Once beginCapture sets this, drawRectangle on the root container makes positions absolute
     * and tracks maxY.
     */
    private boolean capturing;

    /**
     * Vertical offset added to captured rectangles; markSectionBase sets it to the current maxY.
     */
    private int sectionBaseY;

    /**
     * Read through isEnabled; endTableBody sets it back to true.
     */
    private boolean enabled = true;

    /**
     * Stores the tree of groups on the page.
     */
    private ItemTree groupTree = new ItemTree();

    /**
     * -1 means unset. updateGroupBounds stores the first Y1 of a first-level group here and adds
     * it as a distance to every later first-level group; resetContainer sets it back to -1.
     */
    private int groupBaseY = -1;

    /**
     * Creates a new instance for rendering HTML.
     *
     * @param htmlDocumentWriter the <code>DocumentWriter</code>
     */
    public HtmlRenderer( HtmlDocumentWriter htmlDocumentWriter )
    {
        // The writer must be kept before openContainer runs, because a nested container header
        // would call writeBlock.
        this.writer = htmlDocumentWriter;
        mainStream = currentStream = new MemoryStream();
        if( debugMode )
        {
            // Opens a relatively positioned wrapper div that closeDebugWrapper closes later.
            writeRelativeDiv( mainStream );
        }
        // The root container gets null as parent, so its writeHeader writes nothing and no style
        // sheet is needed yet.
        openContainer( 0, 0, 0, 0, null, mainStream, null );
    }

    @Override
    public void drawPoints( int count, int[] points ) throws ReportException
    {
    }

    @Override
    public void startClip() throws ReportException
    {
    }

    /**
     * Opens a text block framed by a border in the given color, with firstParagraph false, so the
     * sizes are reduced by the border widths. The two divs are left open for a later closeBlock.
     */
    public void drawBox( int x, int y, int w, int h, int color )
    {
        BorderStyle box = new BorderStyle( color );
        writeTextBlock( x, y, w, h, false, box, 0, null, null, false, false, false );
    }

    @Override
    public void drawRectangle( int x, int y, int w, int h, int color, boolean inset )
    {
        // On the root container while capturing, the y position is moved by sectionBaseY and maxY
        // grows to the box bottom. Example: sectionBaseY 1000, y 200, h 300 gives y 1200 and
        // raises maxY to at least 1500.
        if( capturing && container.getParent() == null )
        {
            y += sectionBaseY;
            if( maxY < y + h )
            {
                maxY = y + h;
            }
        }
        container.addBox( x, y, w, h, color, inset );
    }

    @Override
    public void startGroup()
    {
        // Ends the current section in the content of the current container's layout.
        HtmlDocumentWriter.trace( null, "end Container" );
        container.endSection();
    }

    void finishContainer()
    {
        // Getting the layout creates a PageLayout if none exists, so this flush always has a
        // target.
        ContainerLayout layout = container.getLayout();
        layout.getContent().flush();
    }

    @Override
    public void drawText( int x, int y, int w, int h, BorderStyle border, String text )
    {
        // Text is handed to the layout content together with the current container, instead of
        // being buffered like chunk text.
        ContainerLayout layout = container.getLayout();
        layout.getContent().addText( x, y, w, h, border, text, this.container );
    }

    @Override
    public void endClip()
    {
        // Pops the container stack: the current container closes itself and its parent becomes
        // current. This must pair with an openContainer, because popping the root leaves container
        // null.
        PageContainer ctr = container.getParent();
        container.close();
        container = ctr;
    }

    private void writeRelativeDiv( MemoryStream output )
    {
        output.writeASCII( "<div style=\"position:relative;margin-top:0;margin-left:0\">" );
    }

    public void openContainer( int x, int y, int w, int h, BorderStyle style, MemoryStream output, String tooltip )
    {
        // Pushes a new container that links the previous one as its parent; a nested container
        // writes its frame block at once through writeHeader.
        container = new PageContainer( this, x, y, w, h, -1, style, output, tooltip, container );
        container.writeHeader( this, 0 );
    }

    /**
     * Write a line or background area as a bordered block.
     *
     * @param x horizontal position of top left corner in twips
     * @param y vertical position of top left corner in twips
     * @param width background width in twips
     * @param height background height in twips
     * @param style style information for the generated HTML surface
     */
    @Override
    public void drawBackground( int x, int y, int width, int height, BorderStyle style )
    {
        // The passed style object is changed in place. A zero width sets isAHorizontal, a zero
        // height sets isAVertical, and negative sizes are flipped so that the top-left corner
        // comes first. Example: x 100 and width -40 become x 60 and width 40.
        boolean isAVertical = false;
        boolean isAHorizontal = false;
        if( width == 0 )
        {
            isAHorizontal = true;
        }
        else if( width < 0 )
        {
            x += width;
            width = -width;
        }
        if( height == 0 )
        {
            isAVertical = true;
        }
        else if( height < 0 )
        {
            y += height;
            height = -height;
        }
        // A size of zero in both directions has nothing to draw.
        if( isAHorizontal && isAVertical )
        {
            return;
        }
        // With zero height, the line is drawn as a top border: the bottom side style is used when
        // no top style is set, and the left side is cleared.
        if( isAVertical )
        {
            if( style.getTopStyle() == 0 )
            {
                style.setTopStyle( style.getBottomStyle() );
            }
            style.setLeftStyle( 0 );
        }

        // With zero width, the line is drawn as a left border: the right side style is used when
        // no left style is set, and the top side is cleared.
        if( isAHorizontal )
        {
            if( style.getLeftStyle() == 0 )
            {
                style.setLeftStyle( style.getRightStyle() );
            }
            style.setTopStyle( 0 );
        }

        // Right and bottom are always cleared, so at most the top and left borders remain.
        style.setRightStyle( 0 );
        style.setBottomStyle( 0 );
        int color = style.getLineColor();

        // borderWidthFor returns 0 for line styles that draw nothing, which skips the shift below.
        int borderSize = borderWidthFor( style.getLineWidth(), style.getLineStyle( isAVertical ) );

        int bgColorTop = 0;
        int bgColorLeft = 0;
        // shift by the border size if the border is visible
        if( borderSize != 0 && ColorUtils.getAlpha( color ) != 0 )
        {
            if( !isAVertical )
            {
                bgColorLeft = borderSize;
            }
            if( !isAHorizontal )
            {
                bgColorTop = borderSize;
            }
        }
        // The current section shift is added to y, and the div pair is closed at once because a
        // background block has no content.
        writeBlock( x + bgColorLeft, y + bgColorTop + container.getSectionShiftY(), width, height, false, style, 0, currentStream,
                    false, false, null, false, false );
        closeBlock();
    }

    @Override
    public void drawTextBlock( int x, int y, int w, int h, boolean border, BorderStyle style, int rotation,
                               int textAlign, String link, String tooltip, boolean disableFixed )
    {
        // default value
        if( textAlign == 0 )
            textAlign = 4;

        // reset list ident
        listDepth = 0;
        alignment = textAlign;
        // special case for 90 and 270 degrees: the background is written in a separate block
        if( rotation != 0 && rotation != 180 && w > h )
        {
            writeTextBlock( x, y, w, h, border, style.getBackgroundStyle(), 0, null, null, true, false, false );
            style = new BorderStyle( -1 );
            x = 0;
            y = 0;
            rotatedLine = true;
        }
        writeTextBlock( x, y, w, h, border, style, rotation, link, tooltip, true, disableFixed, false );
    }

    private void writeTextBlock( int x, int y, int w, int h, boolean border, BorderStyle style,
                                 int rotation, String link, String tooltip, boolean firstParagraph,
                                 boolean disableFixed, boolean setSpan )
    {
        // The anchor opens before the divs, so endHyperlink closes the divs first and the anchor
        // after them.
        if( link != null )
        {
            writeLinkStart( link, currentStream );
        }
        // The first paragraph gets the one-pixel transparent border offsets and keeps its outer
        // size; later calls (firstParagraph false) shrink the content by the border widths
        // instead.
        writeBlock( x, y + container.getSectionShiftY(), w, h, border, style, rotation, currentStream, !firstParagraph,
                    firstParagraph, tooltip, disableFixed, setSpan );
        // textPending makes the next line element start a paragraph without a leading line break;
        // spanWritten is cleared so a joined line cannot append to a span from an earlier block.
        textPending = true;
        spanWritten = false;
    }

    /**
     * Builds an element size from the content size, rotation and border widths, looks up its
     * position and box classes, and writes the two opening div tags that closeBlock later ends.
     * Borders that need a BorderPainter are painted into the output first.
     */
    private void writeBlock( int x, int y, int w, int h, boolean fixed, BorderStyle style,
                             int rotation, MemoryStream output, boolean marginUpdate, boolean transparentBorder,
                             String linkTooltip, boolean disableFixed, boolean setSpan )
    {
        // create border size
        int borderLeft = 0;
        int borderTop = 0;
        int borderRight = 0;
        int borderBottom = 0;
        if( style != null )
        {
            //get the size of the border
            int lineWidth = style.getLineWidth();

            // A border thinner than 15 twips on any styled side is widened to 15, and its color
            // gets a minimum alpha, so it still shows as at least one pixel.
            if( lineWidth < 15 && (style.getLeftStyle() != 0 || style.getTopStyle() != 0
                || style.getRightStyle() != 0 || style.getBottomStyle() != 0) )
            {
                //a thin border with any line style should always be visible
                int newColor = ColorUtils.setMinTransparenceLevel( style.getLineColor(), HtmlUnits.MIN_TRANSPARENCE_LEVEL );
                style = style.withLine( newColor, 15 );
            }

            // The line width is taken from the value read before the widening above, converted to
            // pixels and back to twips; borderWidthFor then raises it to at least 15 for a drawn
            // side.
            int px = HtmlUnits.toPixels( lineWidth ) * 15;
            borderLeft = borderWidthFor( px, style.getLeftStyle() );
            borderTop = borderWidthFor( px, style.getTopStyle() );
            borderRight = borderWidthFor( px, style.getRightStyle() );
            borderBottom = borderWidthFor( px, style.getBottomStyle() );
        }
        // adjust border size for empty border
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // A transparent border marks a one-pixel offset on each side that has a non-zero border
        // width.
        if( transparentBorder )
        {
            if( borderLeft != 0 )
            {
                left = 1;
            }
            if( borderTop != 0 )
            {
                top = 1;
            }
            if( borderRight != 0 )
            {
                right = 1;
            }
            if( borderBottom != 0 )
            {
                bottom = 1;
            }
        }
        // Without a margin update, the block is moved left by the left border plus 15 twips per
        // offset pixel, and up in the same way unless setSpan is true. Example: a left border of
        // 30 with an offset moves x by 45. With a margin update, the content shrinks by the border
        // widths instead.
        if( marginUpdate )
        {
            w -= borderLeft + borderRight;
            h -= borderTop + borderBottom;
        }
        else
        {
            x -= 15 * left + borderLeft;
            if( !setSpan )
            {
                y -= borderTop + 15 * top;
            }
        }
        // disableFixed overrides the fixed flag passed in.
        if( disableFixed )
        {
            fixed = false;
        }
        ElementSize size = new ElementSize( w, h, rotation, borderLeft, borderTop, borderRight, borderBottom, fixed );
        PlacedElement position = new PlacedElement( x, y, size );
        // Creates the position class on demand through the style sheet writer.
        String positionStyle = getPositionClass( position );

        // write DIV
        String cls = styles.getBoxStyle( size );
        // Adds the overflow-hidden class that writePrintCss defines.
        if( disableFixed || transparentBorder )
        {
            cls += ' ' + "ofh";
        }

        // rotate border style
        if( rotation != 0 && style != null )
        {
            // Side styles are rotated with the text so the borders still line up with the rotated
            // box.
            style = rotateStyle( style, rotation );
        }
        int borderSize = 0;
        if( style != null )
        {
            // The offsets are set on the style object in use: the caller's object when no rotation
            // applies, or the new rotated copy.
            if( left != 0 )
            {
                style.setLeftOffset( left );
            }
            if( top != 0 )
            {
                style.setTopOffset( top );
            }
            if( right != 0 )
            {
                style.setRightOffset( right );
            }
            if( bottom != 0 )
            {
                style.setBottomOffset( bottom );
            }
            borderSize = style.getBorderSize();
        }

        String sizeStyle = null;
        if( rotation != 0 )
        {
            // rotationClass also records which rotation CSS writePrintCss has to emit; it throws
            // for rotations other than -90, 90, 180 and 270.
            sizeStyle = rotationClass( rotation );
        }
        // A border painter draws the borders as separate markup over the outer size, including the
        // borders. The inner style then provides the class for the content div.
        if( style != null && style.needsBorderPainter() )
        {
            style = style.getInnerStyle();
            String fontStyle = styles.getFontStyle( style );

            BorderPainter bp = new BorderPainter( this );
            bp.paint( style, x, y, w + borderRight + borderLeft, h + borderTop + borderBottom, borderSize, output );

            writeLocation( positionStyle, cls, fontStyle, sizeStyle, output, linkTooltip );
        }
        else
        {
            writeLocation( positionStyle, cls, styles.getFontStyle( style ), sizeStyle, output, linkTooltip );
        }
    }

    /**
     * write close block
     */
    void closeBlock()
    {
        currentStream.writeASCII( "</div></div>" );
    }

    public void closeDiv()
    {
        currentStream.writeASCII( "</div>" );
    }

    @Override
    public void endHyperlink()
    {
        // check for remaining text but don't output empty paragraph if text field is empty
        closeParagraph( false );
        // Runs after closeParagraph so the buffered text stays inside the block.
        closeBlock();
        if( linkOpen )
        {
            writeLinkEnd( currentStream );
        }
        if( rotatedLine )
        {
            rotatedLine = false;
            closeBlock();
        }
    }

    /**
     * Dispatches on the chunk type and casts to the matching layout class, so each type number
     * must come with that class. Types outside 1 to 6 are ignored.
     */
    @Override
    public void drawLayout( LayoutChunk layoutChunk, int x, int y, int textAlign )
    {
        switch( layoutChunk.getChunkType() )
        {
            /*
             * collect and write text field
             */
            case 1:
            {
                // Text is resolved to an available font family, registered as a candidate for the
                // paragraph's largest font, and buffered as a span until closeParagraph.
                String text = ((TextElement)layoutChunk).getText();
                TextAttributes textAttributes = resolveFont( ((TextElement)layoutChunk).getStyle() );
                currentParagraph.addFont( textAttributes );
                // writeStyledText returns null for rotated text, which stops a following joined
                // line from reusing its span.
                lastTextClass = writeStyledText( text, textAttributes, textBuffer );
                break;
            }
            /*
             * write line element
             */
            case 2:
            {
                // A line element resets the list filler counter used by writeIndent and ends reuse
                // of the last span.
                handleLineElement( (ExpandableRow)layoutChunk, textAlign );
                lastTextClass = null;
                listItemCount = 0;
                break;
            }
            // list item
            case 3:
            {
                int bType = ((BulletChunk)layoutChunk).getValue();

                // Buffered text is written before the li tag, so it stays with the previous item.
                flushParagraph();
                currentStream.writeASCII( "<li value=" );
                currentStream.writeIntAsString( bType );
                currentStream.write( '>' );
                break;
            }
            /*
             * begin or end of a list -> write HTML list tag
             */
            case 4:
            {
                int listType = ((LayoutGraphic)layoutChunk).getListType();

                flushParagraph();
                // Closing a list decreases the depth; opening one with textAlign 2 or 3 first
                // clears clipped, which decides whether writeListStart adds the align style.
                if( !((LayoutGraphic)layoutChunk).isListStart() )
                {
                    writeListEnd( listType, currentStream );
                    clipped = false;
                    listDepth--;
                }
                else
                {
                    if( textAlign == 2 || textAlign == 3 )
                    {
                        clipped = false;
                    }
                    writeListStart( listType, textAlign, currentStream );
                    listDepth++;
                }
                lastTextClass = null;
                break;
            }
            // indentation or tab
            case 5:
            {
                TabElement tabElement = (TabElement)layoutChunk;

                // The indent or tab markup goes to the text buffer, so it appears inside the
                // paragraph at its place among the text spans.
                writeIndent( tabElement.getWidth(), textBuffer, tabElement.isTab() );
                break;
            }
            case 6:
            {
                // The image is written straight into currentStream, ahead of any text still
                // waiting in textBuffer.
                writeImage( (ImageElement)layoutChunk );
                break;
            }
            default:
                break;
        }
    }

    private void writeListEnd( int listType, MemoryStream output )
    {
        output.write( '<' );
        output.write( '/' );
        // types 0 to 2 are bullet lists
        switch( listType )
        {
            case 0:
            case 1:
            case 2:
                output.writeASCII( "ul>" );
                break;
            default:
                output.writeASCII( "ol>" );
                break;
        }
    }

    /**
     * Maps list types 0 to 2 to ul bullet types and 5 to 9 to ol numbering types; any other type
     * opens a plain ul.
     */
    private void writeListStart( int listType, int textAlign, MemoryStream output )
    {
        output.write( '<' );
        switch( listType )
        {
            case 0:
                output.writeASCII( "ul type=disc" );
                break;
            case 1:
                output.writeASCII( "ul type=square" );
                break;
            case 2:
                output.writeASCII( "ul type=circle" );
                break;
            case 5:
                output.writeASCII( "ol type=1" );
                break;
            case 6:
                output.writeASCII( "ol type=I" );
                break;
            case 7:
                output.writeASCII( "ol type=i" );
                break;
            case 8:
                output.writeASCII( "ol type=A" );
                break;
            case 9:
                output.writeASCII( "ol type=a" );
                break;
            default:
                output.writeASCII( "ul" );
                break;
        }
        // When clipped is set, the tag also gets an inline text-align style; otherwise only the
        // hclip class is added.
        if( clipped )
        {
            output.writeASCII( " class=\"hclip\"" );
            writeAlignStyle( textAlign, output );
            output.write( '>' );
        }
        else
        {
            output.writeASCII( " class=\"hclip\">" );
        }
    }

    private void writeAlignStyle( int textAlign, MemoryStream output )
    {
        output.writeASCII( " style=\"" );
        output.writeASCII( "text-align:" );
        // textAlign must be 0 to 4, or the array lookup throws ArrayIndexOutOfBoundsException.
        output.writeASCII( alignNames[textAlign] );
        output.writeASCII( "; word-wrap:break-word" );
        output.writeASCII( "\"" );
    }

    @Override
    public void beginRow()
    {
        // Writes any open paragraph before the row starts, so the text does not end up inside the
        // table markup.
        closeParagraph( false );
        table.beginRow();
    }

    @Override
    public void endRow()
    {
        table.endRow();
    }

    @Override
    public void endTable()
    {
        table.endTable();
        // The finished table is added to the content of the current container's layout.
        ContainerLayout l =
            getContainer().getLayout();
        l.getContent().addTable( table );
    }

    @Override
    public void drawTableCell( int x, int y, int w, int h, RenderTarget target, BorderStyle style, Insets insets,
                               int rowSpan, int columnSpan, String action, String tooltip )
    {
        table.addCell( x, y, w, h, target, style, insets, rowSpan, columnSpan, action, tooltip );
    }

    @Override
    public void beginTable()
    {
        table.beginTable();
    }

    @Override
    public void drawTableCells( int x, int y, int[] columnWidths, int[] rowHeights, BorderStyle style, String action,
                                String link )
    {
        // The rows are placed at y minus the vertical offset of the style.
        int rowEnd = y - style.getVerticalOffset();
        ContainerLayout l = getContainer().getLayout();
        l.getContent().addTableCells( x, rowEnd, columnWidths, rowHeights, style, action, link );
    }

    public void startTable( int x, int y, int[] columnWidths, int[] rowHeights, BorderStyle style, String action,
                            String linkTooltip )
    {
        // write position DIV
        PlacedElement position = new PlacedElement( x, y, new ElementSize( 0, 0, 0, 0, 0, 0, 0, false ) );
        String positionStyle = getPositionClass( position );
        // Opens the position div for the table.
        currentStream.writeASCII( "<div class=\"loc " + positionStyle + "\">" );
        MemoryStream output = new MemoryStream();
        table = new HtmlTable( this, output, columnWidths, rowHeights, style, true, action, linkTooltip, 0 );
        // Later output goes into the table's own stream until setCurrentStream is called again.
        setCurrentStream( table.getStream() );
    }

    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, BorderStyle style, String action,
                                      String toolTip )
    {
        // Returns no graphics surface, so callers that draw through Graphics2D get null.
        return null;
    }

    @Override
    public byte[] drawImage( Image image, byte[] chart, String imageName, Rectangle initialSize,
                             Rectangle adjustedSize, BorderStyle style, String altText, String link,
                             String toolTip )
    {
        // The block uses the initial bounds; the tooltip goes on the inner div.
        writeBlock( initialSize.x, initialSize.y + container.getSectionShiftY(), initialSize.width, initialSize.height, false, style, 0,
                    currentStream, false, false, toolTip, false, false );
        if( link != null )
        {
            writeLinkStart( link, currentStream );
        }
        // The offsets between the adjusted and initial bounds become pixel margins on the img tag.
        // Example: adjusted x 300 and initial x 150 give a margin-left of 10.
        chart = writeImageTag( image, chart, (adjustedSize.x - initialSize.x) / 15, (adjustedSize.y - initialSize.y) / 15, adjustedSize.width / 15,
                               adjustedSize.height / 15, altText, toolTip, imageName );
        closeBlock();
        if( link != null )
        {
            writeLinkEnd( currentStream );
        }

        // The chart bytes are returned unchanged.
        return chart;
    }

    private byte[] writeImageTag( Image image, byte[] imageData, int left, int top, int cellWidth, int cellHeight,
                                  String altText, String tooltip, String imageName )
    {
        // The writer's image cache returns the name that is then used as the src value.
        imageName = writer.cacheImage( imageName, image );
        currentStream.writeASCII( "<img src=\"" );
        writeAttributeValue( imageName, currentStream );
        currentStream.writeASCII( "\" width=\"" );
        currentStream.writeIntAsString( cellWidth );
        currentStream.write( HtmlUnits.UNIT_SUFFIX );
        currentStream.writeASCII( "\" height=\"" );
        currentStream.writeIntAsString( cellHeight );
        currentStream.write( HtmlUnits.UNIT_SUFFIX );
        currentStream.write( '"' );
        // The style attribute is written only when at least one margin is non-zero.
        if( left != 0 || top != 0 )
        {
            currentStream.writeASCII( " style=\"" );
            if( left != 0 )
            {
                CssHelper.writeLength( "margin-left", left, true, currentStream, true );
            }
            if( top != 0 )
            {
                CssHelper.writeLength( "margin-top", top, true, currentStream, true );
            }
            currentStream.write( '"' );
        }
        currentStream.writeASCII( " align=\"top\"" );
        currentStream.writeASCII( " alt=\"" );
        // An alt attribute is always written, empty when no alt text is given.
        writeAttributeValue( altText != null ? altText : "", currentStream );
        currentStream.write( '"' );
        if( tooltip != null )
        {
            writeTitle( tooltip, currentStream );
        }
        currentStream.write( '/' );
        currentStream.write( '>' );
        return imageData;
    }

    /**
     * Returns the style class for the specified border style.
     *
     * @param border the specified border style
     * @return the style class
     */
    String getFontStyle( BorderStyle border )
    {
        return styles.getFontStyle( border );
    }

    /**
     * writes all generic print CSS classes
     */
    void writePrintCss( MemoryStream output )
    {
        output.writeASCII( "@media print page" + writer.getPageNumberText() + " {" );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "@page {" );
        HtmlDocumentWriter.newLine( output );
        // add size
        float pageWidth = toCentimeters( writer.getPageWidth() );
        float pageHeight = toCentimeters( writer.getPageHeight() );
        int precision = 2;
        output.writeASCII( "size: " );
        output.writeDoubleAsString( pageWidth, precision, true );
        output.writeASCII( "cm " );
        output.writeDoubleAsString( pageHeight, precision, true );
        output.writeASCII( "cm;" );

        // add margins
        output.writeASCII( " margin: " );
        output.writeDoubleAsString( toCentimeters( writer.getTopMargin() ), precision, true );
        output.writeASCII( "cm " );
        output.writeDoubleAsString( toCentimeters( writer.getRightMargin() ), precision, true );
        output.writeASCII( "cm " );
        output.writeDoubleAsString( toCentimeters( writer.getBottomMargin() ), precision, true );
        output.writeASCII( "cm " );
        output.writeDoubleAsString( toCentimeters( writer.getLeftMargin() ), precision, true );
        output.writeASCII( "cm;" );
        HtmlDocumentWriter.newLine( output );
        output.write( '}' );
        HtmlDocumentWriter.newLine( output );
        output.write( '}' );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "body {" );
        HtmlDocumentWriter.newLine( output );
        // Twips divided by 15 give the pixel values; a margin of 1440 twips becomes 96px.
        writeMargin( "left", writer.getLeftMargin() / 15, output );
        writeMargin( "top", writer.getTopMargin() / 15, output );
        writeMargin( "right", writer.getRightMargin() / 15, output );
        writeMargin( "bottom", writer.getBottomMargin() / 15, output );
        output.writeASCII( "padding: 0px;" );
        HtmlDocumentWriter.newLine( output );
        output.write( '}' );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "body.page" + writer.getPageNumberText() + " {" );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "page: page" + writer.getPageNumberText() );
        HtmlDocumentWriter.newLine( output );
        output.write( '}' );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "p {" );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "margin: 0px;" );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "padding: 0px;" );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "word-wrap:break-word" );
        HtmlDocumentWriter.newLine( output );
        output.write( '}' );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "table {" );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "line-height: 1;" );
        output.write( '}' );
        HtmlDocumentWriter.newLine( output );

        // write CSS for clearing floats
        output.write( '.' );
        output.writeASCII( "clear {" );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "clear: both;" );
        HtmlDocumentWriter.newLine( output );
        output.write( '}' );
        HtmlDocumentWriter.newLine( output );

        // write only CSS text for rotation if used
        if( rotate270 )
        {
            writeRotationCss( 270, output, false );
            writeRotationCss( 270, styles.getBuffer(), true );
        }
        if( rotate180 )
        {
            writeRotationCss( 180, output, false );
            writeRotationCss( 180, styles.getBuffer(), true );
        }
        if( rotate90 )
        {
            writeRotationCss( 90, output, false );
            writeRotationCss( 90, styles.getBuffer(), true );
        }

        // this style is used to cut all invisible parts
        output.write( '.' );
        output.writeASCII( "hclip {" );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "word-break:break-word;overflow:hidden;" );
        output.write( '}' );
        HtmlDocumentWriter.newLine( output );
        // ofh = overflow hidden, this style is used to cut all invisible parts
        output.write( '.' );
        output.writeASCII( "ofh {" );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "overflow:hidden;" );
        output.write( '}' );
        HtmlDocumentWriter.newLine( output );
        // oh = overflow hidden, this style is used to cut all invisible parts
        output.write( '.' );
        output.writeASCII( "oh {" );
        HtmlDocumentWriter.newLine( output );
        output.writeASCII( "overflow:hidden;" );
        output.write( '}' );
        HtmlDocumentWriter.newLine( output );
    }

    MemoryStream getMainStream()
    {
        return mainStream;
    }

    /**
     * A joined line with no pending block start adds its text to the current paragraph, either
     * inside the last span or as a new span. Any other line closes or breaks the open paragraph
     * and loads the line's format into currentParagraph.
     */
    private void handleLineElement( ExpandableRow expandableRow, int textAlign )
    {
        // Right after a block opens, textPending forces the paragraph path, even for a joined
        // line.
        if( expandableRow.isJoined() && !textPending )
        {
            // reuse style data for joined lines
            TextAttributes textAttributes = expandableRow.getTextAttributes();
            String text = expandableRow.getText();
            if( text.length() != 0 )
            {
                String className = styles.getWidthStyle( textAttributes );
                // The last span is reused only when it has the same width class and was actually
                // written, so textBuffer ends with its closing tag.
                if( className.equals( lastTextClass ) && spanWritten )
                {
                    //  reuse last span <span class="...">
                    scratchStream.reset();
                    // With alignment 1 or 2, a single blank is written as a non-breaking space so
                    // that it is not collapsed.
                    if( " ".equals( text ) && (alignment == 2 || alignment == 1) )
                    {
                        scratchStream.writeASCII( "&nbsp;" );
                    }
                    else
                    {
                        writeAttributeValue( text, scratchStream );
                    }
                    // insert before the closing </span> of the previous span
                    textBuffer.insertBytes( textBuffer.size() - "</span>".length(), scratchStream );
                }
                else
                {
                    writeTextSpan( text, className, textBuffer, null );
                    lastTextClass = className;
                }
            }
        }
        else
        {
            int firstLineIndent = 0;
            // A hanging line keeps its first-line indent. It writes a br instead of closing the
            // paragraph when it does not start a new paragraph.
            if( expandableRow.isHanging() )
            {
                firstLineIndent = expandableRow.getFirstLineIndent();
                if( !expandableRow.isNewParagraph() )
                    // write line break after hanging line
                {
                    currentStream.writeASCII( "<br>" );
                }
            }
            else
            {
                boolean lineBreak = false;
                // A line that continues a paragraph, outside a fresh block, ends the previous one
                // with a br after the closing p tag.
                if( !expandableRow.isNewParagraph() && !textPending )
                {
                    lineBreak = true;
                }
                closeParagraph( lineBreak );
            }
            // The state is set after the previous paragraph was closed, so it describes the
            // paragraph that begins with this line.
            currentParagraph.setFromLine( expandableRow, firstLineIndent, textAlign );
            textPending = false;
        }
    }

    /**
     * Writes paragraph wrapping style texts for current output flow.
     * The output stream: <br>
     * <pre>
     * &lt;p class="..."&gt;
     * &lt;span class="..."&gt;text&lt;/span&gt;
     * &lt;/p&gt;
     * </pre>
     *
     * @param lineBreak if <code>true</code> a line break will be written at the end of the paragraph
     */
    private void closeParagraph( boolean lineBreak )
    {
        // Does nothing until a line set the paragraph format, so text buffered before any line
        // element stays in textBuffer; flushParagraph handles that case.
        if( currentParagraph.isInitialized() )
        {
            // style class of the paragraph
            paragraphClass = styles.getLayoutStyle( currentParagraph );
            // The font class comes from the tallest font added since the last clear.
            String fontClass = currentParagraph.font != null ? styles.getWidthStyle( currentParagraph.font ) : null;
            // In clipped mode only the spans are written, without a p wrapper.
            if( !clipped )
            {
                currentStream.writeASCII( "<p" );
                //write class attribute
                if( paragraphClass != null || fontClass != null )
                {
                    currentStream.writeASCII( " class=\"" );
                    if( paragraphClass != null )
                    {
                        currentStream.writeASCII( paragraphClass );
                    }
                    if( fontClass != null )
                    {
                        if( paragraphClass != null )
                        {
                            currentStream.write( ' ' );
                        }
                        currentStream.writeASCII( fontClass );
                    }
                    currentStream.write( '"' );
                }
                currentStream.write( '>' );
            }

            //write text buffer into the stream
            if( textBuffer.size() == 0 )
            {
                currentStream.writeASCII( "&nbsp;" );
            }
            else
            {
                textBuffer.writeTo( currentStream );
                textBuffer.reset();
            }

            //close the paragraph <p>
            if( !clipped )
            {
                currentStream.writeASCII( "</p>" );
            }
            if( lineBreak )
            {
                currentStream.writeASCII( "<br>" );
            }
            paragraphClass = null;
            // The format is kept in lastParagraph, so flushParagraph can reuse it for text that
            // has no line of its own.
            lastParagraph.copyFrom( currentParagraph );
            // clear states for next line
            currentParagraph.clear();
        }
    }

    /**
     * Writes the text with the style of the specified text attributes.
     *
     * @param text           the text of the field
     * @param textAttributes text field attributes like font name, size and style
     * @param outputStream   where to write the text
     * @return the class name for standard text in normal orientation, otherwise <code>null</code>
     */
    private String writeStyledText( String text, TextAttributes textAttributes, MemoryStream outputStream )
    {
        // Returns the width class only for unrotated text, alignment 4. Alignment 1 rotates by
        // -90, which rotationClass turns into rot270, 2 rotates by 90, and 3 writes one span with
        // the rot180 class. Any other value passes 0 to rotationClass, which throws
        // IllegalArgumentException.
        String cls = styles.getWidthStyle( textAttributes );
        int rot = 0;
        if( alignment != 4 )
        {
            switch( alignment )
            {
                case 1:
                    rot = -90;
                    break;
                case 2:
                    rot = 90;
                    break;
                case 3:
                    writeTextSpan( text, cls + " " + rotationClass( 180 ), outputStream, textAttributes );
                    return null;
                default:
                    break;
            }
            // rotate by span - that's writes every character in a single span
            writeRotatedText( text, cls, rot, textAttributes, outputStream );
            return null;
        }
        writeTextSpan( text, cls, outputStream, textAttributes );
        return cls;
    }

    /**
     * Replaces the font family with the one resolved by {@link FontFamilies}, if there is one.
     *
     * @param style the chunk style
     * @return The {@link TextAttributes} that might have been adjusted with the fonts from the {@link FontFamilies} helper
     */
    private TextAttributes resolveFont( TextAttributes style )
    {
        // The lookup uses the lowercase font name. When a replacement exists, a new AWT font keeps
        // the style and point size, and the color and text style are carried over unchanged.
        String replacedFontName = FontFamilies.resolveFontFamily( style.getFont().getName().toLowerCase() );
        if( replacedFontName != null )
        {
            ReportFont font = style.getFont();
            final Font replacedFont = new Font( replacedFontName, font.getStyle(), font.getPointSize() );
            AwtReportFont awtFont = new AwtReportFont( replacedFont, replacedFontName, font.getSize() );
            style = new TextAttributes( awtFont, style.getColor(), style.getStyle() );
        }
        return style;
    }

    /**
     * Writes the whole text in a single &lt;span&gt; element.
     *
     * @param text     the text field
     * @param cls      style class name for span text element
     * @param output   where to write the text
     * @param textAttr text attributes contains font settings
     */
    private void writeTextSpan( String text, String cls, MemoryStream output, TextAttributes textAttr )
    {
        writeTextRange( text, 0, text.length(), cls, output, textAttr );
    }

    /**
     * Writes rotated text in single &lt;span&gt; segments
     *
     * @param text           the text field
     * @param className      style class name for span text element
     * @param rotation       rotation degree
     * @param textAttributes text attributes contains font settings
     * @param output         where to write the text
     */
    private void writeRotatedText( String text, String className, int rotation, TextAttributes textAttributes,
                                   MemoryStream output )
    {
        // get line height from font
        ReportFont font = textAttributes.getFont();
        // Line height is ascent plus descent plus leading. The position class uses 90 percent of
        // it, for example 216 for a height of 240.
        int l = font.getAscent() + font.getDescent() + font.getLeading();
        // create positioning class (v-align = 0.9)
        String textPositionClass = styles.getPositionStyle( (int)(l * 0.9D), l );
        className = className + ' ' + rotationClass( rotation );
        className = className + ' ' + textPositionClass;
        // One span per character, each with the same combined classes.
        for( int i = 0; i < text.length(); i++ )
        {
            writeTextRange( text, i, i + 1, className, output, textAttributes );
        }
    }

    /**
     * Writes the substring from <code>start</code> to <code>end</code> in a single span element.
     *
     * @param text           the full string of the text field
     * @param start          start index for the substring
     * @param end            end index (exclusive) for the substring
     * @param className      style class name
     * @param output         where to write the text
     * @param textAttributes text attributes contains font settings
     */
    private void writeTextRange( String text, int start, int end, String className, MemoryStream output,
                                 TextAttributes textAttributes )
    {
        // Escapes the text range into one span and updates spanWritten. Empty text writes nothing
        // and clears spanWritten. An out-of-range start or end throws IllegalArgumentException,
        // and start not before end only logs an error and returns.
        boolean lastWasBlank = false;
        boolean tabReplaced = false;

        int length = text.length();
        if( length != 0 )
        {
            if( start < 0 || start >= text.length() )
            {
                throw new IllegalArgumentException( "start position:" + start + "; text length:" + length );
            }

            if( end < 0 || end > text.length() )
            {
                throw new IllegalArgumentException( "end position:" + end + "; text length:" + length );
            }

            if( start >= end )
            {
                BaseUtils.error( "invalid start- or end position: " + start + " " + end );
                return;
            }

            boolean useSymbolFont = false;
            // Only the font named exactly "Wingdings" gets the symbol lookup.
            if( textAttributes != null && textAttributes.getFont().getName().equals( "Wingdings" ) )
            {
                useSymbolFont = true;
            }

            output.writeASCII( "<span class=\"" );
            output.writeASCII( className );
            // The clipped state adds nothing to the span's class.
            if( clipped )
            {
            }
            output.write( '"' );
            output.write( '>' ); // closing >
            for( int i = start; i < end; i++ )
            {
                char charAt = text.charAt( i );
                // One blank is held back and written as a normal space before the next character.
                // From the second blank in a row, the held blank and each further blank become
                // non-breaking spaces. Example: "a   b" gives "a&nbsp;&nbsp;&nbsp;b", and "a b"
                // gives "a b".
                if( charAt == ' ' )
                {
                    if( lastWasBlank )
                    {
                        if( !tabReplaced )
                        {
                            // write first blank
                            writeNbsp( output );
                            tabReplaced = true;
                        }
                        // write second blank
                        writeNbsp( output );
                    }
                    else
                    {
                        lastWasBlank = true;
                    }
                }
                else
                {
                    // write blank if needed
                    if( lastWasBlank && !tabReplaced )
                    {
                        output.write( ' ' );
                    }
                    lastWasBlank = false;
                    tabReplaced = false;
                    switch( charAt )
                    {
                        // Markup characters are written as numeric entities: & as &#38;, < as
                        // &#60; and > as &#62;.
                        case '&':
                            output.write( '&' );
                            output.write( '#' );
                            output.write( '3' );
                            output.write( '8' );
                            output.write( ';' );
                            break;
                        case '<':
                            output.write( '&' );
                            output.write( '#' );
                            output.write( '6' );
                            output.write( '0' );
                            output.write( ';' );
                            break;
                        case '>':
                            output.write( '&' );
                            output.write( '#' );
                            output.write( '6' );
                            output.write( '2' );
                            output.write( ';' );
                            break;
                        default:
                            if( useSymbolFont )
                            {
                                // Characters that have a symbol in PageNavigator are written as
                                // that ASCII string; others fall back to UTF-8.
                                String symbol = PageNavigator.getSymbol( new Integer( charAt ) );
                                if( symbol != null )
                                {
                                    output.writeASCII( symbol );
                                }
                                else
                                {
                                    output.writeCharUtf8( charAt );
                                }
                            }
                            else
                            {
                                output.writeCharUtf8( charAt );
                            }
                            break;
                    }
                }
            }
            // handle a trailing blank
            if( lastWasBlank && !tabReplaced )
            {
                output.write( ' ' );
            }
            output.writeASCII( "</span>" );
            // Tells handleLineElement that the output now ends with a closing span tag.
            spanWritten = true;
        }
        else
        {
            spanWritten = false;
        }
    }

    private void writeNbsp( MemoryStream output )
    {
        output.write( '&' );
        output.write( 'n' );
        output.write( 'b' );
        output.write( 's' );
        output.write( 'p' );
        output.write( ';' );
    }

    /**
     * A tab becomes an empty inline-block span of the given width in pixels, written to the given
     * output.
     */
    private void writeIndent( int width, MemoryStream output, boolean tab )
    {
        if( tab )
        {
            //write indent by inline span
            output.writeASCII( "<span style=\"display:inline-block;width:" );
            output.writeIntAsString( HtmlUnits.toPixels( width ) );
            output.writeASCII( "px;\"></span>" );
            HtmlDocumentWriter.newLine( output );
        }
        else if( listDepth <= listItemCount )
        {
            // write filler and even list layer
            if( listItemCount % 2 == 0 )
            {
                currentStream.writeASCII( "<ul>" );
                listDepth++;
            }
            else
            {
                currentStream.writeASCII( "<li style=\"list-style-type: none\">" );
            }
            listItemCount++;
        }
    }

    @Override
    public void addBookmark( int level, String groupName, String groupLabel )
    {
        // The writer's shared group tree must exist; it gives each entry the token that links the
        // page's group to the document tree.
        if( writer.getGroupTree() == null )
        {
            throw new IllegalStateException( "group tree is not initialized" );
        }
        String name = writer.getPageNumberText();
        String token = writer.getGroupTree().addEntry( level, name, groupName, groupLabel );
        int groupCount = writer.getGroupCount();
        // The group count from the writer is passed to the factory along with the token and level.
        TreeItemFactory factory = new TreeItemFactory( token, level, groupCount );

        // The page's own group tree gets the new group, which updateGroupBounds then extends.
        groupTree.addGroup( factory, false );
    }

    @Override
    public void endGroup() throws IllegalStateException
    {
        // The closed group goes to the current container's layout. It gets a style entry only when
        // it needs a redraw.
        TreeItem node = groupTree.closeGroup();
        if( node != null )
        {
            HtmlDocumentWriter.trace( "End group part", node.getName() );
            container.getLayout().addGroup( node );
            if( node.needsRedraw() )
            {
                styles.addGroupStyle( node );
            }

            TreeItem current = groupTree.getCurrent();
            // A parent marked as owner-last takes the closed child's bottom edge as its own.
            if( current != null && current.isOwnerLast() )
            {
                current.setY2( node.getY2() );
            }
        }
        else if( groupTree.getRoot() == null )
        {
            throw new IllegalStateException( "attempt to close not exisiting group" );
        }
    }

    /**
     * set high level output stream to write HTML text
     *
     * @param output the new stream
     */
    public void setCurrentStream( MemoryStream output )
    {
        this.currentStream = output;
    }

    /**
     * Rotates the specified border style.
     *
     * @param style    the source style that should be rotated
     * @param rotation rotation degree, allowed values: 90, 180 or 270
     * @return rotated border style
     */
    BorderStyle rotateStyle( BorderStyle style, int rotation )
    {
        int top = 0;
        int left = 0;
        int bottom = 0;
        int right = 0;
        int lineWidth = style.getLineWidth();
        int lineColor = style.getLineColor();
        int backColor = style.getBackColor();
        int diagonal = style.isDiagonal() ? 1 : 0;
        int horizontalIndent = style.getHorizontalIndent();
        int verticalIndent = style.getVerticalIndent();
        int flags = style.getFlags();

        switch( rotation )
        {
            case 90:
                // For 90 degrees the old left side becomes the top, the bottom becomes the left,
                // the right becomes the bottom and the top becomes the right.
                top = style.getLeftStyle();
                left = style.getBottomStyle();
                bottom = style.getRightStyle();
                right = style.getTopStyle();
                switch( diagonal )
                {
                    case 1:
                        diagonal = 2;
                        break;
                    case 2:
                        diagonal = 3;
                        break;
                    case 3:
                        diagonal = 4;
                        break;
                    case 4:
                        diagonal = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 270:
                top = style.getRightStyle();
                left = style.getTopStyle();
                bottom = style.getLeftStyle();
                right = style.getBottomStyle();
                switch( diagonal )
                {
                    case 1:
                        diagonal = 4;
                        break;
                    case 2:
                        diagonal = 1;
                        break;
                    case 3:
                        diagonal = 2;
                        break;
                    case 4:
                        diagonal = 3;
                        break;
                    default:
                        break;
                }
                break;
            // for 180 use straight rotation
            case 180:
                top = style.getBottomStyle();
                left = style.getRightStyle();
                bottom = style.getTopStyle();
                right = style.getLeftStyle();
                switch( diagonal )
                {
                    case 1:
                        diagonal = 3;
                        break;
                    case 2:
                        diagonal = 4;
                        break;
                    case 3:
                        diagonal = 1;
                        break;
                    case 4:
                        diagonal = 2;
                        break;
                    default:
                        break;
                }
                break;
            default:
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "rotation on " + rotation + " degrees is not implemented" );
                }
                return style;
        }
        // return rotated style
        return new BorderStyle( top, left, bottom, right, lineWidth, lineColor, backColor, diagonal, horizontalIndent, verticalIndent, flags );
    }

    /**
     * Line styles 1, 3 and 4 draw at least 15 twips. Style 2 draws three times the width, at least
     * 15 each, so 20 gives 60 and 10 gives 45. Every other style gives 0, which means no border.
     */
    static int borderWidthFor( int value, int lineStyle )
    {
        switch( lineStyle )
        {
            case 1:
            case 3:
            case 4:
                // at least 1 pixel
                return value < 15 ? 15 : value;
            case 2:
                // at least 1 pixel per line
                return (value < 15 ? 15 : value) * 3;
            default:
                return 0;
        }
    }

    MemoryStream getStyleStream()
    {
        return styles.getBuffer();
    }

    private void writeImage( ImageElement imageElement )
    {
        // An inline image has no name, offsets, alt text or tooltip.
        writeImageTag( imageElement.getImage(), null, 0, 0, imageElement.getWidth(), imageElement.getHeight(), null, null, null );
    }

    /**
     * create (and if necessary also write) the position class of the specified location
     *
     * @param position the specified position
     * @return name of the position class
     */
    String getPositionClass( PlacedElement position )
    {
        return styles.getLocationStyle( position );
    }

    /**
     * -90 and 270 share one class. The flag set here makes writePrintCss emit the matching rule,
     * and any other degree throws IllegalArgumentException.
     */
    private String rotationClass( int rotation )
    {
        switch( rotation )
        {
            case -90:
            case 270:
                rotate270 = true;
                return "rot270";
            case 90:
                rotate90 = true;
                return "rot90";
            case 180:
                rotate180 = true;
                return "rot180";
            default:
                throw new IllegalArgumentException( "invalid rotation degree: " + rotation );
        }
    }

    /**
     * Opens two divs: an outer one with the loc class and the position class, and an inner one
     * with the size, appearance and rotation classes plus an optional title. closeBlock ends both.
     */
    void writeLocation( String position, String size, String appearance, String rotation, MemoryStream output,
                        String tooltip )
    {
        writeDivStart( "loc", position, output );
        writeDivClass( size, appearance, rotation, output, tooltip );
    }

    private void writeDivStart( String cls, String position, MemoryStream output )
    {
        output.writeASCII( "<div" );
        // The class attribute is left out when both values are null.
        if( cls != null || position != null )
        {
            output.writeASCII( " class=\"" );
            if( cls != null )
            {
                output.writeASCII( cls );
            }
            if( position != null )
            {
                if( cls != null )
                {
                    output.write( ' ' );
                }
                output.writeASCII( position );
            }
            output.write( '"' );
        }
        output.write( '>' );
        HtmlDocumentWriter.newLine( output );
    }

    private void writeDivClass( String size, String appearance, String rotation, MemoryStream output,
                                String tooltip )
    {
        output.writeASCII( "<div class=\"" );
        output.writeASCII( size );
        // Empty or null appearance and rotation classes are skipped, so no stray blanks end up in
        // the class list.
        if( appearance != null && appearance.length() != 0 )
        {
            output.write( ' ' );
            output.writeASCII( appearance );
        }
        if( rotation != null && rotation.length() != 0 )
        {
            output.write( ' ' );
            output.writeASCII( rotation );
        }
        output.write( '"' );
        writeTitle( tooltip, output );
        output.write( '>' );
        HtmlDocumentWriter.newLine( output );
    }

    // write CSS style for rotation
    private void writeRotationCss( int rotation, MemoryStream output, boolean inline )
    {
        // rotationClass sets the rotation flag again, which does not change the output.
        String className = rotationClass( rotation );
        output.write( '.' );
        output.writeASCII( className );
        output.write( '{' );
        HtmlDocumentWriter.newLine( output );
        // The inline form goes to the style sheet buffer and the normal form to the print CSS.
        if( inline )
        {
            CssHelper.writeInlineRotation( rotation, output );
        }
        else
        {
            CssHelper.writeRotation( rotation, output );
        }
        output.write( '}' );
        HtmlDocumentWriter.newLine( output );
    }

    // write hyperlink start
    void writeLinkStart( String action, MemoryStream output )
    {
        // A null action writes nothing and leaves linkOpen as it was. A link opens in a new window
        // without underline.
        if( action != null )
        {
            linkOpen = true;
            output.writeASCII( "<a" );
            output.writeASCII( " href=\"" );
            writeAttributeValue( action, output );
            output.write( '"' );
            output.writeASCII( " target=\"_blank\"" );
            // remove underline for link text
            output.writeASCII( " style=\"text-decoration:none\"" );
            output.write( '>' );
        }
    }

    /**
     * Write link tooltip attribute.
     *
     * @param tooltip tooltip text
     * @param output  where to write the tooltip attribute
     */
    void writeTitle( String tooltip, MemoryStream output )
    {
        // A null tooltip writes no attribute.
        if( tooltip != null )
        {
            output.writeASCII( " title=\"" );
            writeAttributeValue( tooltip, output );
            output.write( '"' );
        }
    }

    /**
     * Writes a value of an HTML attribute with the markup characters encoded as entities.
     *
     * @param value  the attribute value
     * @param output where to write the value
     */
    private static void writeAttributeValue( String value, MemoryStream output )
    {
        // Null writes nothing. The five markup characters become entities and the rest goes out as
        // UTF-8, so values are safe to place inside double-quoted attributes.
        if( value == null )
        {
            return;
        }
        StringBuilder builder = new StringBuilder( value.length() + 16 );
        for( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            switch( c )
            {
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                default:
                    builder.append( c );
                    break;
            }
        }
        output.writeUTF8( builder.toString() );
    }

    // write hyperlink end
    void writeLinkEnd( MemoryStream output )
    {
        // Writes the closing tag whatever linkOpen says and then clears the flag.
        output.writeASCII( "</a>" );
        linkOpen = false;
    }

    /**
     * Example: writeMargin("left", 96, out) writes "margin-left: 96px;" and a newline; a null
     * infix gives plain "margin".
     */
    private void writeMargin( String infix, int size, MemoryStream output )
    {
        // write margin style with optional infix for margin specific size
        output.writeASCII( "margin" );
        if( infix != null )
        {
            output.write( '-' );
            output.writeASCII( infix );
        }
        output.write( ':' );
        output.write( ' ' );
        output.writeIntAsString( size );
        output.writeASCII( "px;" );
        HtmlDocumentWriter.newLine( output );
    }

    /**
     * Returns the name of the style class for the specified table.
     *
     * @param style style and pattern information of the table
     * @return the name of the class that can be used to render the table
     */
    public String getTableClass( RenderTarget style )
    {
        return styles.getTableStyle( style );
    }

    /**
     * write all style items to the specified output stream
     */
    public void writeStyles( MemoryStream output )
    {
        // The print CSS is written first; it also appends rotation rules to the style sheet buffer
        // before the style groups follow.
        writePrintCss( output );
        styles.writeTableStyles( output );
        styles.writeParagraphStyles( output );
        styles.writeSharedParagraphStyles( output );
        styles.writePageParagraphStyles( output );
        styles.writeImageFillStyles( output );
        styles.writeMainBorderStyles( output );
        styles.writeBorderStyles( output );
        styles.writeColorStyles( output );
        styles.writeRotationStyles( output );
        styles.writeGradientStyles( output );
    }

    /**
     * @return the {@link StyleSheetWriter} that is active for the current renderer
     */
    StyleSheetWriter getStyles()
    {
        return styles;
    }

    @Override
    public void setColumnWidths( int[] widths, boolean keepTogether )
    {
        // Switches the current container to a multi-column layout starting at its last content y;
        // keepTogether is not used.
        container.startColumns( widths );
    }

    @Override
    public void beginTableBody()
    {
        // Throws IllegalStateException unless setColumnWidths started a multi-column layout.
        container.endColumns();
    }

    /**
     * Resets state variables.
     */
    void refresh()
    {
        // Only the column index of the current container is reset.
        if( container != null )
        {
            container.setColumnIndex( 0 );
        }
    }

    void closeDebugWrapper()
    {
        // Closes the wrapper div that the constructor opened in debug mode.
        if( debugMode )
        {
            mainStream.writeASCII( "</div>" );
        }
    }

    void clearSuppressed()
    {
        setSuppressed( false );
    }

    @Override
    public void drawCellText( int x, int y, int w, int h, BorderStyle style, String link, String tooltip, boolean varRowHeight )
        throws ReportException
    {
        // With a fixed row height, indents larger than the cell are clamped to its size. Example:
        // indentX 400 in a 300-wide cell becomes 300. A zero indent is left alone, and the style
        // is copied only when something changed.
        if( !varRowHeight )
        {
            boolean reduced = false;
            int indentX = style.getHorizontalIndent();
            int indentY = style.getVerticalIndent();
            if( indentX != 0 && indentX > w )
            {
                indentX = w;
                reduced = true;
            }
            if( indentY != 0 && indentY > h )
            {
                indentY = h;
                reduced = true;
            }
            if( reduced )
            {
                // limit the indents to the cell size
                style = style.withIndents( indentX, indentY );
            }
        }
        // The cell block is opened with firstParagraph false, so its content size is reduced by
        // the borders, and it is closed at once.
        writeTextBlock( x, y, w, h, false, style, 0, link, tooltip, false, false, false );
        closeBlock();
    }

    @Override
    public void drawCellBorder( int x, int y, int width, int height, BorderStyle border, String link,
                                String tooltip, boolean causesVariableRowHeight ) throws ReportException
    {
        // The cell size in pixels is the twips divided by 15; the line image is created at that
        // size and embedded as data URI bytes.
        int pixelWidth = width / 15;
        int pixelHeight = height / 15;
        byte[] line;
        try
        {
            line = LineImages.toDataUri( LineImages.createLine( pixelWidth, pixelHeight, RDC.toJavaColor( border.getForeColor() ),
                                                                causesVariableRowHeight ) );
        }
        catch( IOException e )
        {
            // When creating the image fails, the stack trace is logged and nothing is drawn for
            // the cell.
            BaseUtils.printStackTrace( e );
            return;
        }
        // write border div
        writeBlock( x, y + container.getSectionShiftY(), width, height, false, border, 0, currentStream, false, false, tooltip, false, false );

        // write raster line
        writeLinkStart( link, currentStream );
        currentStream.writeASCII( "<img src=\"" );
        currentStream.write( line );
        currentStream.writeASCII( "\" width=\"" );
        currentStream.writeIntAsString( pixelWidth );
        currentStream.write( HtmlUnits.UNIT_SUFFIX );
        currentStream.writeASCII( "\" height=\"" );
        currentStream.writeIntAsString( pixelHeight );
        currentStream.write( HtmlUnits.UNIT_SUFFIX );
        currentStream.write( '"' );
        // close the img element
        currentStream.write( '/' );
        currentStream.write( '>' );

        closeBlock();
        writeLinkEnd( currentStream );
    }

    @Override
    public void drawError( Graphics2D graphics, Exception e )
    {
    }

    public boolean isSuppressed()
    {
        return suppressed;
    }

    public void setSuppressed( boolean suppressed )
    {
        this.suppressed = suppressed;
    }

    public PageContainer getContainer()
    {
        return container;
    }

    /**
     * Works like drawTextBlock without the separate background block for rotated text, and with
     * setSpan true, so the top border does not move the block up.
     */
    void startTextBlock( int x, int y, int w, int h, BorderStyle style, int rotation, int textAlign, String link,
                         String tooltip )
    {
        // default value
        if( textAlign == 0 )
            textAlign = 4;

        // reset list ident
        listDepth = 0;
        alignment = textAlign;
        writeTextBlock( x, y, w, h, false, style, rotation, link, tooltip, true, false, true );
    }

    int getMaxY()
    {
        return maxY;
    }

    void beginCapture()
    {
        capturing = true;
    }

    void markSectionBase()
    {
        // Later captured rectangles are placed below the lowest bottom edge recorded so far.
        sectionBaseY = maxY;
    }

    public void writeGroups( MemoryStream output, boolean resetOffset )
    {
        groupTree.writeGroups( output, resetOffset );
    }

    void resetContainer()
    {
        // Clears the link to a previous layout and the column index of the current container, and
        // unsets the first-level group base.
        if( container.layout != null )
        {
            container.layout.setPreviousLayout( null );
            container.columnIndex = 0;
        }
        groupBaseY = -1;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    /**
     * Records the vertical range of the current group. On the first call for a group, Y1 is set
     * and its distance to its parent or to the first first-level group is added. Every call moves
     * Y2 to maxY, and marked groups also take the width.
     */
    public void updateGroupBounds( int minY, int w, int maxY )
    {
        TreeItem groupItem = groupTree.getCurrent();
        if( groupItem != null )
        {
            if( groupItem.getY1() == -1 )
            {
                groupItem.setY1( minY );
                // get parent node
                TreeItem par = groupItem.getParent();
                if( par != null )
                {
                    // For the first child of a parent, the parent gets a Y1 if it has none.
                    // Otherwise a positive gap is stored as the child's distance and the parent's
                    // position. Example: parent Y1 100 and minY 250 give a gap of 150.
                    if( par.getNextSibling() == null )
                    {
                        int parentY1 = par.getY1();
                        if( parentY1 == -1 )
                        {
                            par.setY1( minY );
                        }
                        else
                        {
                            int diff = minY - parentY1;
                            if( diff > 0 )
                            {
                                groupItem.addDistance( diff );
                                par.setPosition( diff );
                            }
                        }
                    }
                    else
                    {
                        // Later children inherit the position stored on the parent by its first
                        // child.
                        groupItem.addDistance( par.getPosition() );
                    }
                    // The parent records this group as its next sibling, which adjustForGroup
                    // uses.
                    par.setNextSibling( groupItem );
                }
                else
                {
                    // first level group
                    if( groupBaseY == -1 )
                    {
                        groupBaseY = groupItem.getY1();
                    }
                    groupItem.addDistance( groupBaseY );
                }
            }
            groupItem.setY2( maxY );
            if( groupItem.isMarked() )
            {
                groupItem.setWidth( w );
            }
        }
    }

    public void render90Groups( MemoryStream stream, boolean withStyle, boolean preventClear )
    {
        // Group styles are used only when withStyle is true.
        groupTree.renderGroups( stream, withStyle ? styles : null, preventClear );
    }

    /**
     * Makes minY relative to the current group once its Y1 is known. Without a sibling it
     * subtracts Y1: Y1 500 and minY 800 give 300. With a sibling it subtracts the sibling's Y2 and
     * adds the group's position.
     */
    public int adjustForGroup( int minY )
    {
        TreeItem treeItem = groupTree.getCurrent();
        if( treeItem != null && treeItem.getY1() != -1 )
        {
            if( treeItem.getNextSibling() != null )
            {
                minY = minY - treeItem.getNextSibling().getY2() + treeItem.getPosition();
            }
            else
            {
                minY -= treeItem.getY1();
            }
        }
        return minY;
    }

    @Override
    public void endTableBody()
    {
        setEnabled( true );
    }

    public void startPage()
    {
        // The first page creates the style sheet writer and later pages flush it. Until this runs,
        // styles is null and every style lookup fails.
        if( styles == null )
        {
            styles = StyleSheetWriter.create();
        }
        else
        {
            styles.flushStyles();
        }
    }

    @Override
    public void drawSignature( int x, int y, int w, int h, BorderStyle border, CertificateInfo info )
        throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void endHyperlinkUnsupported() throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void drawChart( int x, int y, int w, int h, BorderStyle border, int img, String[] infoParam,
                           TextAttributes textAttributes, String linkName ) throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * Container written just before the section is begin rendered.
     *
     * @see HtmlRenderer.PageContainer
     */
    public static class SectionContainer extends HtmlRenderer.BaseContainer
    {
        /**
         * Set when the section starts at 0,0; with absolute and debug mode on, this places the div
         * absolutely at the origin.
         */
        private boolean startsAtOrigin;

        private boolean absolute;

        /**
         * Creates a new section container.
         *
         * @param x         the x position of the container in twips
         * @param y         the y position of the container in twips
         * @param width     the width of the container in twips
         * @param height    the height of the container in twips
         * @param padding   the padding of the container
         * @param style     the border style of the container
         * @param stream    the stream write the container definitions as HTML to
         * @param absolute  if the container may be positioned absolutely
         */
        public SectionContainer( int x, int y, int width, int height, int padding, BorderStyle style, MemoryStream stream,
                                 boolean absolute )
        {
            super( x, y, width, height, padding, style, stream );
            this.absolute = absolute;
            if( x == 0 && y == 0 )
            {
                startsAtOrigin = true;
            }
        }

        public void writeSection( HtmlRenderer renderer, int position )
        {
            ColorInfo info = new ColorInfo( getWidth(), getHeight(), getPadding() );
            String colorStyle = renderer.styles.getColorStyle( info );
            MemoryStream output = getStream();
            output.writeASCII( "<div class=\"" );
            output.writeASCII( "section" );
            output.write( ' ' );
            output.writeASCII( colorStyle );
            output.write( '"' );
            // add left margin style if needed
            if( position != 0 )
            {
                int marginLeft = HtmlUnits.toPixels( getX() );
                output.writeASCII( " style=\"" );
                CssHelper.writeLength( "margin-left", marginLeft, true, output, false );
                output.write( '"' );
            }
            if( debugMode && startsAtOrigin && absolute )
            {
                output.writeASCII( " style=\"position:absolute;top:0;left:0\"" );
            }
            output.write( '>' );
            HtmlDocumentWriter.newLine( output );
        }
    }

    /**
     * Container of the page or of a nested frame; it manages the layout of its content.
     *
     * @see SectionContainer
     */
    public static class PageContainer extends HtmlRenderer.BaseContainer
    {
        /**
         * Content y reported by the layout after the last box; multi-column layouts start from it.
         */
        private int contentY;

        private ContainerLayout layout;

        private int columnIndex;

        private PageContainer parent;

        private String tooltip;

        private HtmlRenderer renderer;

        public PageContainer( HtmlRenderer renderer, int x, int y, int w, int h, int padding, BorderStyle border,
                              MemoryStream output, String tooltip, PageContainer parent )
        {
            super( x, y, w, h, padding, border, output );
            this.tooltip = tooltip;
            this.parent = parent;
            this.renderer = renderer;
        }

        public void endSection()
        {
            layout.getContent().endSection();
        }

        public void addBox( int x, int y, int w, int h, int color, boolean inset )
        {
            getLayout().addBox( x, y, w, h, color, inset );
            // The content y is refreshed after every box so a multi-column layout starts below the
            // boxes drawn so far.
            contentY = getLayout().getContentY();
        }

        /**
         * write optional frame style wrapper
         *
         * @param renderer the renderer that writes the wrapper
         * @param position the specified position (is ignored here)
         */
        void writeHeader( HtmlRenderer renderer, int position )
        {
            // Only nested containers get a fixed frame block; the root container writes no header.
            if( parent != null )
            {
                // write frameset temporary div wrapper
                renderer.writeBlock( getX(), getY(), getWidth(), getHeight(), true, getStyle(), 0, getStream(), false, false, tooltip, false, false );
            }
        }

        /**
         * Vertical shift that the renderer adds to the y position of blocks, images and cell
         * borders.
         */
        private int sectionShiftY;

        /**
         * Sets the vertical shift that is added to the positions of the current section.
         *
         * @param sectionShiftY the vertical shift
         */
        public void setSectionShiftY( int sectionShiftY )
        {
            HtmlDocumentWriter.trace( "ReportContainerHtml", "getSectionShiftY: " + sectionShiftY );
            this.sectionShiftY = sectionShiftY;
        }

        private int getSectionShiftY()
        {
            return sectionShiftY;
        }

        /**
         * Creates a PageLayout on first use for the current column index and the container's
         * stream.
         */
        public ContainerLayout getLayout()
        {
            if( layout == null )
            {
                layout = new PageLayout( renderer, getColumnIndex(), getStream() );
            }
            return layout;
        }

        private void setLayout( ContainerLayout layout )
        {
            // The old layout is finished before it is replaced.
            if( this.layout != null )
            {
                this.layout.finish();
            }
            this.layout = layout;
        }

        public int getColumnIndex()
        {
            return columnIndex;
        }

        public void setColumnIndex( final int columnIndex )
        {
            this.columnIndex = columnIndex;
        }

        @Nullable
        public PageContainer getParent()
        {
            return parent;
        }

        private void startColumns( int[] columns )
        {
            setLayout( new MultiColumnLayout( columns, contentY, renderer, getStream() ) );
        }

        public void endColumns()
        {
            // After finishing the multi-column layout, the field is cleared, so the next getLayout
            // creates a fresh PageLayout. Any other layout throws IllegalStateException.
            if( layout instanceof MultiColumnLayout )
            {
                ((MultiColumnLayout)layout).finish();
                layout = null;
                return;
            }
            throw new IllegalStateException( "invalid multicolumn page layout" );
        }

        void close()
        {
            // Only nested containers close their content and flush; closing the root writes
            // nothing.
            if( parent != null )
            {
                getLayout().getContent().closeAll();
                getLayout().flush();
            }
        }

    }

    /**
     * Base of HTML container elements.
     *
     * @see HtmlRenderer.SectionContainer
     * @see HtmlRenderer.PageContainer
     */
    private static abstract class BaseContainer
    {

        private int x;

        private int y;

        private int width;

        private int height;

        private int padding;

        private BorderStyle style;

        private MemoryStream stream;

        private BaseContainer( int x, int y, int width, int height, int padding, BorderStyle style, MemoryStream stream )
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.padding = padding;
            this.style = style;
            this.stream = stream;
        }

        /**
         * Writes the close definition for an optional frame surrounding HTML element.
         *
         * @param output the output stream for the container definition
         */
        public void writeClearDiv( MemoryStream output )
        {
            // write div to avoid overlapping with floats from children
            output.writeASCII( "<div class=\"clear\"></div>" );
            HtmlDocumentWriter.newLine( output );
            output.writeASCII( "</div>" );
            HtmlDocumentWriter.newLine( output );
        }

        public MemoryStream getStream()
        {
            return stream;
        }

        public int getX()
        {
            return x;
        }

        public int getY()
        {
            return y;
        }

        int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }

        BorderStyle getStyle()
        {
            return style;
        }

        int getPadding()
        {
            return padding;
        }

    }

    /**
     * Stores style parameters for current paragraph: indents, line spacing, alignment and the largest font.
     */
    public static class ParagraphState
    {

        /**
         * General left indentation
         */
        private int leftIndent;

        /**
         * General right indentation
         */
        private int rightIndent;

        /**
         * Absolute line spacing
         */
        private int lineSpacing;

        /**
         * Relative line spacing
         */
        private double lineSpacingRelative;

        /**
         * Indentation of the first line
         */
        private int firstLineIndent;

        private int alignment;

        private TextAttributes font;

        private int fontHeight;

        /**
         * True after setFormat or copyFrom; closeParagraph writes nothing while it is false.
         */
        private boolean initialized;

        private boolean keepWords;

        /**
         * Update the format properties from the properties of the given line.
         *
         * @param line                  The line to get the properties from
         * @param firstLineIndentParent The indent for the first line
         * @param alignment             alignment type of all lines
         */
        private void setFromLine( ExpandableRow line, int firstLineIndentParent, int alignment )
        {
            setFormat( line.getLeftIndent(), line.getRightIndent(), line.getLineSpacingAbsolute(), line.getLineSpacingRelative(), firstLineIndentParent, alignment, line.isKeepWords() );
        }

        /**
         * Update the format properties from the given properties
         *
         * @param leftIndent           general left indentation
         * @param rightIndent          general right indentation
         * @param lineSpacing          absolute line spacing
         * @param lineSpacingRelative  relative line spacing
         * @param firstLineIndentChild indentation of the first line
         * @param alignment            alignment type of all lines
         * @param keepWords            the keep words flag of the line
         */
        public void setFormat( int leftIndent, int rightIndent, int lineSpacing, double lineSpacingRelative, int firstLineIndentChild, int alignment,
                               boolean keepWords )
        {
            this.leftIndent = leftIndent;
            this.rightIndent = rightIndent;
            this.lineSpacing = lineSpacing;
            this.lineSpacingRelative = lineSpacingRelative;
            this.firstLineIndent = firstLineIndentChild;
            this.alignment = alignment;
            this.keepWords = keepWords;
            this.initialized = true;
        }

        /**
         * keeps the font with the largest line height
         *
         * @param font new text attributes
         */
        void addFont( TextAttributes font )
        {
            // Null is ignored. A font replaces the stored one only when it is taller or when none
            // is stored yet.
            if( font != null )
            {
                int height = getLineHeight( font );
                if( this.font == null || fontHeight < height )
                {
                    this.font = normalizeFont( font );
                    fontHeight = height;
                }
            }
        }

        /**
         * Returns the text attributes without text style.
         *
         * @param font the text attributes to normalize
         * @return text attributes with style 0
         */
        TextAttributes normalizeFont( TextAttributes font )
        {
            // Drops the text style, so bold or italic text does not change the paragraph's font
            // class.
            if( font.getStyle() != 0 )
            {
                font = new TextAttributes( font.getFont(), font.getColor(), 0 );
            }
            return font;
        }

        /**
         * Compute the line height for the specified font.
         *
         * @param font the specified font
         * @return the line height = ascent + descent + leading
         */
        private int getLineHeight( TextAttributes font )
        {
            ReportFont font2 = font.getFont();
            return font2.getAscent() + font2.getDescent() + font2.getLeading();
        }

        public int getLineSpacingAbsolute()
        {
            return lineSpacing;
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

        /**
         * remove all information for paragraph state
         */
        void clear()
        {
            // Only the initialized flag and font are reset; the format values stay until the next
            // setFormat.
            initialized = false;
            font = null;
        }

        private boolean isInitialized()
        {
            return initialized;
        }

        public boolean isKeepWords()
        {
            return keepWords;
        }

        /**
         * Update the format properties from another ParagraphState object.
         *
         * @param copy not null: source of the copy
         */
        void copyFrom( ParagraphState copy )
        {
            // Copies the format but not the font, and marks the target as initialized.
            setFormat( copy.leftIndent, copy.rightIndent, copy.lineSpacing, copy.lineSpacingRelative, copy.firstLineIndent,
                       copy.alignment, copy.keepWords );
        }
    }

    @Override
    public void writeBorderStyleSpan( String text, TextAttributes style, int rotated )
    {
        // The text is passed through the font-family replacement and written as UTF-8 inside a
        // clipping div.
        String escapedText = FontFamilies.replaceFontFamilies( text );
        currentStream.writeASCII( "<div class=\"hclip\"" );
        // A non-zero value moves the div up by value / 15 pixels; 300 gives a margin of -20px.
        if( rotated != 0 )
        {
            currentStream.writeASCII( " style=\"margin-top:-" );
            currentStream.writeIntAsString( rotated / 15 );
            currentStream.writeASCII( "px;\"" );
        }
        currentStream.write( '>' );
        currentStream.writeUTF8( escapedText );
        currentStream.writeASCII( "</div>" );
    }

    void flushParagraph()
    {
        // handle open line
        if( textBuffer.size() != 0 )
        {
            // restore the formatting of the last paragraph if none is set
            if( !currentParagraph.isInitialized() )
            {
                currentParagraph.copyFrom( lastParagraph );
            }
            closeParagraph( false );
        }
    }

    /**
     * helper method to convert twips to centimeters
     *
     * @param twips the value to convert
     * @return the value in centimeters
     */
    private static float toCentimeters( int twips )
    {
        // 1440 twips make an inch of 2.54 cm; 720 twips give 1.27 cm.
        return twips / 1440.0F * 2.54F;
    }
}
