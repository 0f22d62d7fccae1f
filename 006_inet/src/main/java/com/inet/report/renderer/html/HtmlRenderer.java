package com.inet.report.renderer.html;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.AwtFontLayout;
import com.inet.font.layout.TextStyle;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.layout.BlockChunk;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.SpacerChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.ExtendedAdornment;
import com.inet.report.renderer.doc.ExtendedPageDrawer;
import com.inet.report.renderer.doc.TextFont;
import com.inet.report.renderer.doc.TextPainter;
import com.inet.report.renderer.html.containers.ContainerLayout;
import com.inet.report.renderer.html.containers.MultiColumnLayout;
import com.inet.report.renderer.html.containers.PageLayout;
import com.inet.report.renderer.html.tree.Section2;
import com.inet.report.renderer.html.tree.SectionGroup;
import com.inet.report.util.ImageUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * This class write out the content of the report. It maintains the generated HTML code and will
 *ensure to generate the correct spans, paragraphs etc.
 */
public class HtmlRenderer implements TextPainter, ExtendedPageDrawer {

    private MemoryStream out;

    private static final String[] TEXT_ALIGN_NAMES = {"none", "left", "center", "right", "justify"};

    private MemoryStream textBuffer = new MemoryStream();

    private LocationBlock locationBlock;

    private String paragraphClass;

    private HtmlDocumentWriter writer;

    private boolean linkOpen;

    private String lastFontKey;

    private MemoryStream spanBuffer = new MemoryStream();

    private HtmlStyleSheet cssStyles;

    private PageContainer currentContainer;

    private boolean lineStarted;

    private final ParagraphFormat paragraph;

    private boolean lastSpanWritten;

    private boolean suppressOutput;

    private final boolean hasWatermark;

    private final ParagraphFormat savedParagraph;

    private boolean pendingListEnd;

    private boolean rotated;

    private int textRotation;

    private MemoryStream headerStream;

    private int maxExtent;

    private boolean clipped = false;

    private int listDepth;

    private int listItemCount;

    private boolean recording;

    private int recordOffset;

    private boolean ready = true;

    private HtmlTreeWriter groupTree = new HtmlTreeWriter();

    private int lastGroupY = -1;

    /**
     * The main class to draw all content in the HTML
     * @param htmlDocumentWriter the document writer
     */
    public HtmlRenderer( HtmlDocumentWriter htmlDocumentWriter ) {
        writer = htmlDocumentWriter;
        paragraph = new ParagraphFormat( writer );
        savedParagraph = new ParagraphFormat( writer );
        headerStream = out = new MemoryStream();
        hasWatermark = LicenseKeyInfo.getCurrent().getWaterMark() != null;
        if( hasWatermark ) {
            writeWatermarkStart( headerStream );
        }
        openContainer( 0, 0, 0, 0, null, headerStream, null );
    }

    @Override
    public void setTableColumns( int oid, int[] widths ) throws ReportException {
    }

    @Override
    public void endBlock() throws ReportException {
    }

    /**
     * Add a block to the output.
     *
     * @param x the x coordinate of the block.
     * @param y the y coordinate of the block.
     * @param width the width of the block.
     * @param height the height of the block.
     * @param textAlignment the value the adornment of the block is created with.
     */
    public void addBlock( int x, int y, int width, int height, int textAlignment ) {
        openBlock( x, y, width, height, false, new Adornment( textAlignment ), 0, null, null, false, false, false );
    }

    /**
     * Adds an element to the layout of the current container. While recording, the record offset is applied to
     * elements of the top level container and the maximum extent is tracked.
     *
     * @param x the x coordinate of the element.
     * @param y the y coordinate of the element.
     * @param width the width of the element.
     * @param height the height of the element.
     * @param style the style of the element.
     * @param addSpace passed to the layout of the current container.
     */
    @Override
    public void drawLine( int x, int y, int width, int height, int style, boolean addSpace ) {
        if( recording && currentContainer.getParent() == null ) {
            y += recordOffset;
            if( maxExtent < y + height ) {
                maxExtent = y + height;
            }
        }
        currentContainer.addElement( x, y, width, height, style, addSpace );
    }

    /**
     * Ends the layout of the current container.
     */
    @Override
    public void beginBlock() {
        HtmlDocumentWriter.debugLog( null, "end Container" );
        currentContainer.endContainer();
    }

    /**
     * Flushes the layout writer of the current container.
     */
    void endLayoutContainer() {
        currentContainer.getLayout().getLayoutWriter().flush();
    }

    /**
     * Write out one block of text to HTML.
     *
     * @param x The X-coordinate on the page.
     * @param y The Y-coordinate on the page.
     * @param width The width of the block.
     * @param height The height of the block.
     * @param adornment The adornment to use for that text.
     * @param text The text to write out.
     */
    @Override
    public void drawText( int x, int y, int width, int height, Adornment adornment, String text ) {
        currentContainer.getLayout().getLayoutWriter().writeBox( x, y, width, height, adornment, text, currentContainer );
    }

    /**
     * Closes the current container and continues with its parent.
     */
    @Override
    public void endRow() {
        PageContainer oldContainer = currentContainer.getParent();
        currentContainer.close();
        currentContainer = oldContainer;
    }

    /**
     * Write Watermark start tag
     *
     * @param out the MemoryStream to write
     */
    private void writeWatermarkStart( MemoryStream out ) {
        out.writeASCII( "<div style=\"position:relative;margin-top:0;margin-left:0\">" );
    }

    /**
     * Open the container for content inside the block.
     *
     * @param x the x coordinate of the block.
     * @param y the y coordinate of the block.
     * @param width the width of the block.
     * @param height the height of the block.
     * @param adornment the Adornment of the block.
     * @param out the MemoryStream to copy the content out
     * @param title the String to write as title tag with information for the container.
     */
    public void openContainer( int x, int y, int width, int height, Adornment adornment, MemoryStream out, String title ) {
        int sectionShiftY = currentContainer != null ? currentContainer.getSectionShiftY() : 0;
        currentContainer = new PageContainer( this, x, y + sectionShiftY, width, height, -1, adornment, out, title, currentContainer );
        currentContainer.writeOpening( this, 0 );
    }

    /**
     * This method will create a border box for the border of thid block
     *
     * @param x the x coordinate of the block.
     * @param y the y coordinate of the block.
     * @param w the width of the block.
     * @param h the height of the block.
     * @param adornment the Adornment of the to format textstrings.
     */
    @Override
    public void drawBorderBox( int x, int y, int w, int h, Adornment adornment ) {
        boolean height0 = false;
        boolean width0 = false;
        if( w == 0 ) {
            width0 = true;
        } else if( w < 0 ) {
            x += w;
            w = -w;
        }
        if( h == 0 ) {
            height0 = true;
        } else if( h < 0 ) {
            y += h;
            h = -h;
        }
        if( width0 && height0 ) {
            return;
        }
        if( height0 ) {
            if( adornment.getTopStyle() == 0 ) {
                adornment.setTopStyle( adornment.getBottomStyle() );
            }
            adornment.setLeftStyle( 0 );
        }
        if( width0 ) {
            if( adornment.getLeftStyle() == 0 ) {
                adornment.setLeftStyle( adornment.getRightStyle() );
            }
            adornment.setTopStyle( 0 );
        }
        adornment.setRightStyle( 0 );
        adornment.setBottomStyle( 0 );
        int color = adornment.getBorderColor();
        // compute border size
        int width = adornment.getLineWidth();
        int style = adornment.getStyle( height0 );
        width = computeBorderWidth( width, style );
        // compute border offset
        int dx = 0;
        int dy = 0;
        boolean hasColor = width != 0 && ColorUtils.getAlpha( color ) != 0;
        if( hasColor ) {
            // have a line
            if( !height0 ) {
                dx = width;
            }
            if( !width0 ) {
                dy = width;
            }
        }
        writeBorderedBlock( x + dx, y + dy + currentContainer.getSectionShiftY(), w, h, false, adornment, 0, out, false, false, null, false, false );
        closeDiv();
    }

    /**
     * Opens the block for a formatted text.
     *
     * @param x the x coordinate of the String.
     * @param y the y coordinate of the String.
     * @param w the width of the text.
     * @param h the height of the text.
     * @param boxed if true draw frame borders.
     * @param adornment the Adornment of the to format textstrings.
     * @param angle the angle where the text shall be displayed.
     * @param attachedLine the text rotation mode, 0 for the default.
     * @param str the link to the report or the URL.
     * @param link the title of the block.
     * @param wysiwyg if true this string should have pixel by pixel dimensions (no scaling of fonts).
     */
    @Override
    public void drawFormattedText( int x, int y, int w, int h, boolean boxed, Adornment adornment, int angle, int attachedLine, String str, String link, boolean wysiwyg ) {
        if( attachedLine == 0 ) {
            attachedLine = 4;
        }
        this.listDepth = 0;
        this.textRotation = attachedLine;
        if( angle != 0 && angle != 180 ) {
            rotated = true;
            if( w > h ) {
                // insert a wrapper around the div
                openBlock( x, y, w, h, boxed, adornment.copy(), 0, null, null, true, false, false );
                adornment = new Adornment( -1 );
                x = 0;
                y = 0;
                pendingListEnd = true;
            }
        }
        openBlock( x, y, w, h, boxed, adornment, angle, str, link, true, wysiwyg, false );
    }

    private void openBlock( int x, int y, int w, int h, boolean boxed, Adornment adornment, int angle, String link, String title, boolean includeLocation, boolean wysiwyg, boolean section ) {
        if( link != null ) {
            writeLink( link, out );
        }
        writeBorderedBlock( x, y + currentContainer.getSectionShiftY(), w, h, boxed, adornment, angle, out, !includeLocation, includeLocation, title, wysiwyg, section );
        lineStarted = true;
        lastSpanWritten = false;
    }

    private void writeBorderedBlock( int x, int y, int width, int height, boolean boxed, Adornment style, int angle, MemoryStream out, boolean includeLocation, boolean ensureInline, String title,
            boolean wrap, boolean clip ) {
        // compute border size
        int l = 0;
        int t = 0;
        int r = 0;
        int b = 0;
        if( style != null ) {
            int lineWidth = style.getLineWidth();
            if( lineWidth < 15 && (style.getLeftStyle() != 0 || style.getTopStyle() != 0 || style.getRightStyle() != 0 || style.getBottomStyle() != 0) ) {
                style = style.withForeColorAndLineWidth( ColorUtils.setMinTransparenceLevel( style.getBorderColor(), HtmlLength.MIN_TRANSPARENCY_LEVEL ), 15 );
            }
            lineWidth = HtmlLength.toPixels( lineWidth ) * 15;
            l = computeBorderWidth( lineWidth, style.getLeftStyle() );
            t = computeBorderWidth( lineWidth, style.getTopStyle() );
            r = computeBorderWidth( lineWidth, style.getRightStyle() );
            b = computeBorderWidth( lineWidth, style.getBottomStyle() );
        }

        // compute padding
        int padL = 0;
        int padT = 0;
        int padR = 0;
        int padB = 0;
        if( ensureInline ) {
            if( l != 0 ) {
                padL = 1;
            }
            if( t != 0 ) {
                padT = 1;
            }
            if( r != 0 ) {
                padR = 1;
            }
            if( b != 0 ) {
                padB = 1;
            }
        }

        // compute position and size
        if( includeLocation ) {
            width -= l + r;
            height -= t + b;
        } else {
            x -= l + padL * 15;
            y -= t + padT * 15;
        }
        if( wrap ) {
            boxed = false;
        }

        // select relative/absolute position
        HtmlSizedElement negPosX = new HtmlSizedElement( x, width, height, angle, l, t, r, b, boxed );
        HtmlLocatable negPosY = new HtmlLocatable( y );
        String positionClass = cssStyles.lineStyleName( negPosY );
        String styleClass = cssStyles.addGroupStyle( negPosX );
        if( wrap || ensureInline ) {
            styleClass = styleClass + " " + "ofh";
        }

        // rotate if required, set padding
        if( angle != 0 && style != null ) {
            style = rotateStyle( style, angle );
        }
        int shadowStyle = 0;
        if( style != null ) {
            if( padL != 0 ) {
                style.setPaddingLeft( padL );
            }
            if( padT != 0 ) {
                style.setPaddingTop( padT );
            }
            if( padR != 0 ) {
                style.setPaddingRight( padR );
            }
            if( padB != 0 ) {
                style.setPaddingBottom( padB );
            }
            shadowStyle = style.getShadowStyle();
        }
        // round corners are drawn by the border renderer
        if( style != null && style.isRoundedCorners() ) {
            Adornment shadowLess = style.withoutShadow();
            String styleName = cssStyles.borderStyleName( shadowLess );
            new BorderRenderer( this ).draw( shadowLess, x, y, width + r + l, height + b + t, shadowStyle, out );
            writeDivWithClass( positionClass, styleClass, styleName, out, title );
        } else {
            writeDivWithClass( positionClass, styleClass, cssStyles.borderStyleName( style ), out, title );
        }

    }

    void closeDiv() {
        out.writeASCII( "</div></div>" );
    }

    public void closeDivSimple() {
        out.writeASCII( "</div>" );
    }

    /**
     * Ends a block: flushes the pending paragraph, closes the divs and an open link.
     */
    @Override
    public void endImage() {
        flushParagraph( false );
        closeDiv();
        if( linkOpen ) {
            writeLinkEnd( out );
        }
        if( pendingListEnd ) {
            pendingListEnd = false;
            closeDiv();
        }
        rotated = false;
    }

    /**
     * This mehtod will draw one element or write command for one layout element in
     * the output.
     *
     * @param layoutElement text, line, list change or image to draw
     * @param xOffset the x offset of the element.
     * @param yOffset the y offset of the element.
     * @param paragraphNumber the paragraph value, used for the list alignment.
     * @throws ReportException the throwable object that can only constructed with a message and a code
     */
    @Override
    public void drawLayoutElement( LayoutChunk layoutElement, int xOffset, int yOffset, int paragraphNumber ) throws ReportException {
        switch( layoutElement.getType() ) {
            case 1: // text
                String text = ((TextChunk)layoutElement).getText();
                TextStyle style = resolveFont( ((TextChunk)layoutElement).getFont() );
                paragraph.updateFont( style );
                lastFontKey = writeTextRun( text, style, textBuffer );
                break;
            case 2: // line
                writeLayoutLine( (BlockChunk)layoutElement, paragraphNumber );
                lastFontKey = null;
                listItemCount = 0;
                break;
            case 3: // bullet
                int value = ((BulletChunk)layoutElement).getValue();
                flushPendingText();
                out.writeASCII( "<li value=" );
                out.writeIntAsString( value );
                out.write( '>' );
                break;
            case 4: // list
                ListChunk layoutList = (ListChunk)layoutElement;
                int type = layoutList.getListType();
                flushPendingText();
                if( !layoutList.isBeginning() ) {
                    writeListEnd( type, out );
                    clipped = false;
                    listDepth--;
                } else {
                    if( paragraphNumber == 2 || paragraphNumber == 3 ) {
                        clipped = false;
                    }
                    writeListStart( type, paragraphNumber, out );
                    listDepth++;
                }
                lastFontKey = null;
                break;
            case 5: // spacer
                SpacerChunk lineSpacer = (SpacerChunk)layoutElement;
                writeListItem( lineSpacer.getWidth(), textBuffer, lineSpacer.isInline() );
                break;
            case 6: // image
                writeImageElement( (ImageChunk)layoutElement );
                break;
            default:
                break;
        }
    }

    /**
     * Write the end tag for one list element
     *
     * @param type the int with the value of the list element that was started.
     * @param out the MemoryStream to write the tags in.
     */
    private void writeListEnd( int type, MemoryStream out ) {
        out.write( '<' );
        out.write( '/' );
        switch( type ) {
            case 0:
            case 1:
            case 2:
                out.writeASCII( "ul>" );
                break;
            default:
                out.writeASCII( "ol>" );
                break;
        }
    }

    /**
     * Write the start tag for one list element
     *
     * @param type the int with the value of the list element to start.
     * @param alignment the index of the text alignment.
     * @param out the MemoryStream to write the tags in.
     */
    private void writeListStart( int type, int alignment, MemoryStream out ) {
        out.write( '<' );
        switch( type ) {
            case 0:
                out.writeASCII( "ul type=disc" );
                break;
            case 1:
                out.writeASCII( "ul type=square" );
                break;
            case 2:
                out.writeASCII( "ul type=circle" );
                break;
            case 5:
                out.writeASCII( "ol type=1" );
                break;
            case 6:
                out.writeASCII( "ol type=I" );
                break;
            case 7:
                out.writeASCII( "ol type=i" );
                break;
            case 8:
                out.writeASCII( "ol type=A" );
                break;
            case 9:
                out.writeASCII( "ol type=a" );
                break;
            default:
                out.writeASCII( "ul" );
                break;
        }
        if( clipped ) {
            out.writeASCII( " class=\"hclip\"" );
            writeTextAlign( alignment, out );
            out.write( '>' );
        } else {
            out.writeASCII( " class=\"hclip\">" );
        }
    }

    private void writeTextAlign( int alignment, MemoryStream out ) {
        out.writeASCII( " style=\"" );
        out.writeASCII( "text-align:" );
        out.writeASCII( TEXT_ALIGN_NAMES[alignment] );
        out.writeASCII( "; word-wrap:break-word" );
        out.writeASCII( "\"" );
    }

    /**
     * Ends the paragraphs for one report page.
     */
    @Override
    public void endPage() {
        flushParagraph( false );
        locationBlock.endPage();
    }

    /**
     * Starts a group in the current location block.
     */
    @Override
    public void beginGroup() {
        locationBlock.startGroup();
    }

    /**
     * Ends the group and adds the location block to the layout of the current container.
     */
    @Override
    public void endGroup() {
        locationBlock.endGroup();
        getCurrentContainer().getLayout().getLayoutWriter().addLocation( locationBlock );
    }

    /**
     * Draw a generic cell for the generality of cell types, e.g. tables and other cells.
     *
     * @param x the x coordinate of the cell placement.
     * @param y the y coordinate of the cell placement.
     * @param w the width of the cell.
     * @param h the height of the cell.
     * @param extendedAdornment the ExtendedAdornment to format the cells.
     * @param layoutAdornment the Adornment of the to format textstrings.
     * @param border the Insets of the border of the cell.
     * @param vSpanCount the vertical span of the cell.
     * @param hSpanCount the horizontal span of the cell.
     * @param link the link information if avaialble.
     * @param alt the alternate text info if available.
     */
    @Override
    public void drawCell( int x, int y, int w, int h, ExtendedAdornment extendedAdornment, Adornment layoutAdornment, Insets border, int vSpanCount, int hSpanCount, String link, String alt ) {
        locationBlock.drawCell( x, y, w, h, extendedAdornment, layoutAdornment, border, vSpanCount, hSpanCount, link, alt );
    }

    /**
     * Starts a page in the current location block.
     */
    @Override
    public void beginPage() {
        locationBlock.startPage();
    }

    /**
     * Draw a polygon on the page.
     *
     * @param x0 the x-coordinate of polygon.
     * @param y0 the y-coordinate of polygon.
     * @param x the x-coordinate corner of polygon placement.
     * @param y the y-coordinate corner of polygon placement.
     * @param extendedAdornment the ExtendedAdornment to format the polygon.
     * @param link the link to include in the HTML object.
     * @param alt the alternate text information to include in the HTML object.
     */
    @Override
    public void drawPolygon( int x0, int y0, int[] x, int[] y, Adornment extendedAdornment, String link, String alt ) {
        y0 -= extendedAdornment.getTopBorderWidth();
        currentContainer.getLayout().getLayoutWriter().writeLocation( x0, y0, x, y, extendedAdornment, link, alt );
    }

    /**
     * Write a given location.
     *
     * @param x0 the x-coordinate of polygon.
     * @param y0 the y-coordinate of polygon.
     * @param x the vector of int with the x-coordinate corner of polygon placement.
     * @param y the vector of int with the y-coordinate corner of polygon placement.
     * @param extendedAdornment the ExtendedAdornment to format the polygon.
     * @param link the link to include in the HTML object.
     * @param alt the alternate text info to include in the HTML object.
     */
    public void writeLocation( int x0, int y0, int[] x, int[] y, Adornment extendedAdornment, String link, String alt ) {
        // write outer div
        String styleName = getBorderStyle( new HtmlLocatable( y0 ) );
        out.writeASCII( "<div class=\"loc " + styleName + "\">" );
        MemoryStream out = new MemoryStream();
        // create location block to be written
        locationBlock = new LocationBlock( this, out, x, y, extendedAdornment, true, link, alt, x0 );
        setStream( locationBlock.getStream() );
    }

    /**
     * Graphics are not supported for HTML.
     *
     * @param x the x-coordinate of the element.
     * @param y the y-coordinate of the element.
     * @param w the with of the element.
     * @param h the with of the element.
     * @param extendedAdornment the abstract interface of the format.
     * @param link the optional link, e.g. a URL for an hyperlink to an web page.
     * @param alt the alternate text information to include in the HTML object.
     * @return always null.
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int w, int h, Adornment extendedAdornment, String link, String alt ) {
        return null;
    }

    /**
     * Draw an image at the specified coordinates.
     *
     * @param image the Image object.
     * @param pictureData the Byte-Array for the Image object.
     * @param source the source of the image.
     * @param bounds the Rectangle of the block.
     * @param crop the Rectangle of the image.
     * @param adornment the Adornment to format the image.
     * @param alt the alternate text of the image.
     * @param link the optional link, e.g. a URL for an hyperlink to an web page.
     * @param title the title of the block and the image.
     * @return the image data returned by the image writing.
     */
    @Override
    public byte[] drawImage( Image image, byte[] pictureData, String source, Rectangle bounds, Rectangle crop, Adornment adornment, String alt, String link, String title ) {
        writeBorderedBlock( bounds.x, bounds.y + currentContainer.getSectionShiftY(), bounds.width, bounds.height, false, adornment, 0, out, false, false, title, false, false );
        if( link != null ) {
            writeLink( link, out );
        }
        byte[] dataNew = writeImage( image, pictureData, (crop.x - bounds.x) / 15, (crop.y - bounds.y) / 15, crop.width / 15, crop.height / 15, alt, title, source );
        closeDiv();
        if( link != null ) {
            writeLinkEnd( out );
        }
        return dataNew;
    }

    /**
     * Writes an image tag.
     *
     * @param image the Image object.
     * @param pictureData the Byte-Array for the Image object.
     * @param left the left margin of the image.
     * @param top the top margin of the image.
     * @param width the with of the element.
     * @param height the with of the element.
     * @param alt the alternate text of the image.
     * @param title the title of the image.
     * @param source the source of the image.
     * @return the given image data.
     */
    private byte[] writeImage( Image image, byte[] pictureData, int left, int top, int width, int height, String alt, String title, String source ) {
        // write reference to the image and insert image tag
        String imgRef = writer.addImage( source, image, pictureData );
        out.writeASCII( "<img src=\"" );
        out.writeUTF8( imgRef );
        out.writeASCII( "\" width=\"" );
        out.writeIntAsString( width );
        out.writeASCII( "\" height=\"" );
        out.writeIntAsString( height );
        out.write( '"' );

        out.writeASCII( " style=\"" );
        if( left != 0 ) {
            HtmlStyleWriter.writeIntProperty( "margin-left", left, true, out, false );
        }
        if( top != 0 ) {
            HtmlStyleWriter.writeIntProperty( "margin-top", top, true, out, false );
        }
        HtmlStyleWriter.writeIntProperty( "width", width, true, out, false );
        HtmlStyleWriter.writeIntProperty( "height", height, true, out, false );
        out.write( '"' );
        out.writeASCII( " align=\"top\"" );
        out.writeASCII( " alt=\"" );
        out.writeUTF8( alt != null ? alt.replace( "\"", "&quot;" ) : "" );
        out.write( '"' );
        if( title != null ) {
            writeTitle( title, out );
        }

        out.write( '/' );
        out.write( '>' );

        return pictureData;
    }

    /**
     * Get the name to use for the border style, which has been generated during
     * style creation.
     *
     * @param style the Adornment to apply.
     * @return the name of the generated stylename.
     */
    String getPositionStyle( Adornment style ) {
        return cssStyles.borderStyleName( style );
    }

    /**
     * Write the page style information.
     *
     * @param out the MemoryStream to write the style tags in.
     */
    void writePageStyle( MemoryStream out ) {
        // start @page style
        out.writeASCII( "@page {" );
        HtmlDocumentWriter.writeNewline( out );

        // compute page size
        float width = writer.getPageWidth() / 566.92914f * 10.0f;
        float height = writer.getPageHeight() / 566.92914f * 10.0f;

        out.writeASCII( "size:" );
        out.writeDoubleAsString( width, 0, true );
        out.writeASCII( "mm " );
        out.writeDoubleAsString( height, 0, true );
        out.writeASCII( "mm;" );
        out.writeASCII( " margin: 0;" );
        HtmlDocumentWriter.writeNewline( out );
        out.write( '}' );
        HtmlDocumentWriter.writeNewline( out );

        // include all paddings here
        out.writeASCII( "body{box-sizing:border-box;}" );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "body{" );
        HtmlDocumentWriter.writeNewline( out );
        writePadding( "left", writer.getLeftMargin(), 15f, out );
        writePadding( "top", writer.getTopMargin(), 15f, out );
        writePadding( "right", writer.getRightMargin(), 15f, out );
        writePadding( "bottom", writer.getBottomMargin(), 15f, out );

        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "margin:0 !important;" );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "width:" );
        out.writeDoubleAsString( writer.getPageWidth() / 15f, 0, true );
        out.writeASCII( "px;" );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "height:" );
        out.writeDoubleAsString( writer.getDocumentHeight() / 15f, 0, true );
        out.writeASCII( "px;" );
        HtmlDocumentWriter.writeNewline( out );
        out.write( '}' );
        HtmlDocumentWriter.writeNewline( out );

        // add inherited print style
        out.writeASCII( "@media print{" );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "body{" );
        HtmlDocumentWriter.writeNewline( out );
        writePadding( "left", writer.getLeftMargin(), 566.92914f, out );
        writePadding( "top", writer.getTopMargin(), 566.92914f, out );
        writePadding( "right", writer.getRightMargin(), 566.92914f, out );
        writePadding( "bottom", writer.getBottomMargin(), 566.92914f, out );

        out.writeASCII( "width:" );
        out.writeDoubleAsString( width, 0, true );
        out.writeASCII( "mm;" );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "height:" );
        out.writeDoubleAsString( height, 0, true );
        out.writeASCII( "mm;" );

        // crop parts outside of paper size
        out.writeASCII( "overflow:hidden;" );

        HtmlDocumentWriter.writeNewline( out );
        out.write( '}' );
        HtmlDocumentWriter.writeNewline( out );
        out.write( '}' );
        HtmlDocumentWriter.writeNewline( out );

        // add special style information for paragraphs
        out.writeASCII( "p{" );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "margin:0px;" );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "padding:0px;" );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "word-wrap:break-word" );
        HtmlDocumentWriter.writeNewline( out );
        out.write( '}' );
        HtmlDocumentWriter.writeNewline( out );

        out.writeASCII( "table{" );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "line-height:1;" );
        out.write( '}' );
        HtmlDocumentWriter.writeNewline( out );

        // cleanup clearing rules
        out.write( '.' );
        out.writeASCII( "clear{" );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "clear:both;" );
        HtmlDocumentWriter.writeNewline( out );
        out.write( '}' );
        HtmlDocumentWriter.writeNewline( out );

        // general style used to avoid overflow block the size of the content
        out.write( '.' );
        out.writeASCII( "hclip" ); //$NON-NLS-1$
        out.write( '{' );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "word-break:break-word;overflow:hidden;" );
        out.write( '}' );
        HtmlDocumentWriter.writeNewline( out );
        out.write( '.' );
        out.writeASCII( "ofh" ); //$NON-NLS-1$
        out.write( ' ' );
        out.write( '{' );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "overflow:hidden;" );
        out.write( '}' );
        HtmlDocumentWriter.writeNewline( out );
        out.write( '.' );
        out.writeASCII( "oh" ); //$NON-NLS-1$
        out.write( '{' );
        HtmlDocumentWriter.writeNewline( out );
        out.writeASCII( "overflow:hidden;" );
        out.write( '}' );
        HtmlDocumentWriter.writeNewline( out );
    }

    /**
     * @return the headerStream
     */
    MemoryStream getHeaderStream() {
        return headerStream;
    }

    /**
     * Write a Line with their content. A text run with the same font style as the last written span is
     * appended to that span.
     *
     * @param line the line to write
     * @param paragraphNumber the paragraph value of the line
     */
    private void writeLayoutLine( BlockChunk line, int paragraphNumber ) {
        if( !line.isTextRun() || lineStarted ) {
            int tabOffset = 0;
            if( line.isFirstLine() ) {
                tabOffset = line.getFirstLineIndent();
                if( !line.isContinued() ) {
                    out.writeASCII( "<br>" );
                }
            } else {
                boolean forceBR = false;
                if( !line.isContinued() && !lineStarted ) {
                    forceBR = true;
                }
                flushParagraph( forceBR );
            }
            paragraph.applyLine( line, tabOffset, paragraphNumber );
            lineStarted = false;
        } else {
            String text = line.getText();
            if( text.length() == 0 ) {
                return;
            }
            TextStyle font = line.getTextStyle();
            String key = cssStyles.textStyleName( font );
            if( key.equals( lastFontKey ) && lastSpanWritten ) {
                spanBuffer.reset();
                if( " ".equals( text ) && (textRotation == 2 || textRotation == 1) ) {
                    spanBuffer.writeASCII( "&nbsp;" );
                } else {
                    spanBuffer.writeUTF8( text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) );
                }
                int pos = textBuffer.size() - "</span>".length();
                textBuffer.insertBytes( pos, spanBuffer );
            } else {
                writeSpan( text, key, textBuffer, (TextStyle)null );
                lastFontKey = key;
            }
        }
    }

    private void flushParagraph( boolean br ) {
        if( paragraph.hasContent() ) {
            paragraphClass = cssStyles.paragraphStyleName( paragraph );
            String fontName = null;
            if( paragraph.font != null ) {
                fontName = cssStyles.textStyleName( paragraph.font );
            }
            if( !clipped ) { //write paragraph around this
                out.writeASCII( "<p" );
                if( paragraphClass != null || fontName != null ) {
                    out.writeASCII( " class=\"" );

                    if( paragraphClass != null ) {
                        out.writeASCII( paragraphClass );
                    }

                    if( fontName != null ) {
                        if( paragraphClass != null ) {
                            out.write( ' ' );
                        }
                        out.writeASCII( fontName );
                    }
                    out.write( '\"' );
                }
                out.write( '>' );
            }

            if( textBuffer.size() == 0 ) {
                // write required empty paragraph
                out.writeASCII( "&nbsp;" );
            } else {
                textBuffer.writeTo( out );
                textBuffer.reset();
            }
            if( !clipped ) {
                out.writeASCII( "</p>" );
            }
            if( br ) {
                out.writeASCII( "<br>" );
            }
            paragraphClass = null;
            savedParagraph.copyFrom( paragraph );
            paragraph.clear();
        }
    }

    /**
     * Writes a text run. Rotated text is written with a span for each character.
     *
     * @param str the String to write
     * @param style the TextStyle to use.
     * @param buffer the MemoryStream to write the text
     * @return the name of the font style if the text was written as a single unrotated span, otherwise null
     */
    private String writeTextRun( String str, TextStyle style, MemoryStream buffer ) {
        String styleName = cssStyles.textStyleName( style );
        int angle = 0;
        if( textRotation != 4 ) {
            switch( textRotation ) {
                case 1:
                    angle = -90;
                    break;
                case 2:
                    angle = 90;
                    break;
                case 3:
                    writeSpan( str, styleName, buffer, style );
                    return null;
                default:
                    break;
            }
            writeRotatedText( str, styleName, angle, style, buffer );
            return null;
        }
        writeSpan( str, styleName, buffer, style );
        return styleName;
    }

    private TextStyle resolveFont( TextStyle style ) {
        String full = HtmlFontFamilies.resolveFontFamily( style.getLayout().getName().toLowerCase() );
        if( full != null ) {
            AbstractFontLayout oldLayout = style.getLayout();
            int size = oldLayout.getPointSize();
            int fontStyle = oldLayout.getStyle();
            Font javaFont = new Font( full, fontStyle, size );
            AwtFontLayout newLayout = new AwtFontLayout( javaFont, full, oldLayout.getSize() );
            style = new TextStyle( newLayout, style.getColor(), style.getStyle() );
        }

        return style;
    }

    /**
     * Writes the text as one span with the given style name.
     *
     * @param str the String to write
     * @param styleName the name of the style to use.
     * @param out the MemoryStream to write the text.
     * @param style the TextStyle to use.
     */
    private void writeSpan( String str, String styleName, MemoryStream out, TextStyle style ) {
        writeSpanRange( str, 0, str.length(), styleName, out, style );
    }

    /**
     * Writes a range of the text as one span. Special HTML characters are escaped, multiple spaces are
     * written as non breaking spaces and surrogate pairs are combined.
     * <p>
     * With this method the text can be divided into different spans, which helps the rotation of the text.
     *
     * @param str the String to write.
     * @param start the start caracter position.
     * @param end the end caracter position.
     * @param styleName the name of the style to use.
     * @param buffer the MemoryStream to write the text.
     * @param style the TextStyle to use.
     */
    private void writeSpanRange( String str, int start, int end, String styleName, MemoryStream buffer, TextStyle style ) {
        boolean wingdings = false;
        boolean space = false;
        char lastHighSurrogate = 0;
        int len = str.length();
        if( len == 0 ) {
            // empty strings will not have a corresponding span written. So any following text run must be written as it's own.
            lastSpanWritten = false;
            return;
        }
        if( start < 0 || start >= str.length() ) {
            throw new IllegalArgumentException( "start position:" + start + "; text length:" + len );
        }
        if( end < 0 || end > str.length() ) {
            throw new IllegalArgumentException( "end position:" + end + "; text length:" + len );
        }
        if( start >= end ) {
            BaseUtils.error( "invalid start- or end position: " + start + ' ' + end );
            return;
        }
        if( style != null ) {
            String fontFamily = style.getLayout().getName();
            wingdings = fontFamily.equals( "Wingdings" );
        }

        buffer.writeASCII( "<span class=\"" );
        buffer.writeASCII( styleName );
        if( clipped ) {
        }
        buffer.write( '\"' );
        buffer.write( '>' );
        for( int i = start; i < end; i++ ) {
            char ch = str.charAt( i );
            if( space ) {
                if( ch == ' ' ) {
                    writeNbsp( buffer );
                    continue;
                } else {
                    buffer.write( ' ' );
                    space = false;
                }
            } else if( lastHighSurrogate != 0 ) {
                int codePoint = (((int)lastHighSurrogate & 0x03ff) << 10) | (int)ch & 0x03ff;
                codePoint += 0x10000;
                lastHighSurrogate = 0;
                buffer.writeCharUtf8( codePoint );
                continue;
            }
            if( ch >= 0xD800 && ch <= 0xDBFF ) {
                lastHighSurrogate = ch;
                continue;
            }
            switch( ch ) {
                case ' ':
                    space = true;
                    break;
                case '<':
                    buffer.write( '&' );
                    buffer.write( '#' );
                    buffer.write( '6' );
                    buffer.write( '0' );
                    buffer.write( ';' );
                    break;
                case '>':
                    buffer.write( '&' );
                    buffer.write( '#' );
                    buffer.write( '6' );
                    buffer.write( '2' );
                    buffer.write( ';' );
                    break;
                case '&':
                    buffer.write( '&' );
                    buffer.write( '#' );
                    buffer.write( '3' );
                    buffer.write( '8' );
                    buffer.write( ';' );
                    break;
                default:
                    // for the font "Wingdings" the glyph is mapped to an HTML character if possible
                    if( wingdings ) {
                        String fontCharCode;
                        fontCharCode = WingdingsMap.lookup( new Integer( ch ) );
                        if( fontCharCode != null ) {
                            buffer.writeASCII( fontCharCode );
                            continue;
                        }
                    }
                    buffer.writeCharUtf8( ch );
                    break;
            }
        }
        if( space ) {
            buffer.write( ' ' );
        }
        buffer.writeASCII( "</span>" );
        lastSpanWritten = true;
    }

    /**
     * Write '&amp;nbsp;'
     *
     * @param buffer the MemoryStream to write the text.
     */
    private void writeNbsp( MemoryStream buffer ) {
        buffer.write( '&' );
        buffer.write( 'n' );
        buffer.write( 'b' );
        buffer.write( 's' );
        buffer.write( 'p' );
        buffer.write( ';' );
    }

    /**
     *
     * @param itemIndent the indent of the first
     * @param lineBuffer the textbuffer holding the HTML for current line.
     * @param manual if true the lineBuffer needs to add something.
     */
    private void writeListItem(int itemIndent, MemoryStream lineBuffer, boolean manual) {
    	if(manual){
    		lineBuffer.writeASCII("<span style=\"display:inline-block;width:");
    		lineBuffer.writeIntAsString(HtmlLength.toPixels(itemIndent));
    		lineBuffer.writeASCII("px;"); //$NON-NLS-1$
            lineBuffer.writeASCII("\"></span>");
        	HtmlDocumentWriter.writeNewline(lineBuffer);
        } else {
	        if( listDepth <= listItemCount ) {
	            if( listItemCount % 2 == 0 ) {
	                out.writeASCII( "<ul>" );
	                listDepth++;
	            } else {
	                out.writeASCII( "<li style=\"list-style-type: none\">" );
	            }
	            listItemCount++;
	        }
		}
    }

    /**
     * Adds a group header node with a link anchor.
     * @param linkIndex the global link index to be used for group link anchor
     * @param linkText  text of link anchor
     * @param linkTooltip tooltip for link anchor
     */
    @Override
    public void addHyperlink( int linkIndex, String linkText, String linkTooltip ) {
        String linkPrefix = writer.getPageNumberText();
        String styleName = writer.getGroupTree().addGroupLink( linkIndex, linkPrefix, linkText, linkTooltip );
        SectionGroup node = new SectionGroup( styleName, linkIndex );
        groupTree.addGroupHeader( node, false );
    }

    /**
     * Remept to close the last opened group, or issues an exception if
     * no group header was written before.
     *
     * @throws IllegalStateException tried to close not existing group.
     */
    @Override
    public void flush() throws IllegalStateException {
        Section2 node = groupTree.popNode();
        if( node != null ) {
            HtmlDocumentWriter.debugLog( "End group part", node.getName() );
            currentContainer.getLayout().addSection( node );
            //only changed sections should be generated
            if( node.isRendered() ) {
                cssStyles.addSection( node );
            }
            Section2 header = groupTree.peekNode();
            if( header != null ) {
                if( header.isGroupStart() ) {
                    header.setY2( node.getY2() );
                }
            }
        } else if( groupTree.removeGroupHeader() == null ) {
            throw new IllegalStateException( "attempt to close not exisiting group" ); //$NON-NLS-1$
        }
    }

    /**
     * Sets the stream that is used as current output.
     *
     * @param out the MemoryStream to set as current output.
     */
    public void setStream( MemoryStream out ) {
        this.out = out;
    }

    /**
     * Adjust a border/padding style according to the rotation angle.
     *
     * @param border the style to rotate
     * @param angle the rotation angle in degrees
     * @return the updated style.
     */
    Adornment rotateStyle( Adornment border, int angle ) {
        int newL = 0;
        int newT = 0;
        int newR = 0;
        int newB = 0;
        int lineW = border.getLineWidth();
        int lineC = border.getBorderColor();
        int backC = border.getBackColor();
        int shadow = border.hasShadow() ? 1 : 0;
        int roundingX = border.getRoundingWidth();
        int roundingY = border.getRoundingHeight();
        int rounding = border.getRoundingDepth();
        switch( angle ) {
            case 90:
                newL = border.getLeftStyle();
                newT = border.getBottomStyle();
                newR = border.getRightStyle();
                newB = border.getTopStyle();
                switch( shadow ) {
                    case 1:
                        shadow = 2;
                        break;
                    case 2:
                        shadow = 3;
                        break;
                    case 3:
                        shadow = 4;
                        break;
                    case 4:
                        shadow = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 180:
                newL = border.getBottomStyle();
                newT = border.getRightStyle();
                newR = border.getTopStyle();
                newB = border.getLeftStyle();
                switch( shadow ) {
                    case 1:
                        shadow = 3;
                        break;
                    case 2:
                        shadow = 4;
                        break;
                    case 3:
                        shadow = 1;
                        break;
                    case 4:
                        shadow = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 270:
                newL = border.getRightStyle();
                newT = border.getTopStyle();
                newR = border.getLeftStyle();
                newB = border.getBottomStyle();
                switch( shadow ) {
                    case 1:
                        shadow = 4;
                        break;
                    case 2:
                        shadow = 1;
                        break;
                    case 3:
                        shadow = 2;
                        break;
                    case 4:
                        shadow = 3;
                        break;
                    default:
                        break;
                }
                break;
            default:
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "rotation on " + angle + " degrees is not implemented" ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return border;
        }
        return new Adornment( newL, newT, newR, newB, lineW, lineC, backC, shadow, roundingX, roundingY, rounding );
    }

    /**
     * @param width the line width
     * @param style the border style
     * @return the width of a calculated simple border.
     */
    static int computeBorderWidth( int width, int style ) {
        switch( style ) {
            case 1:
            case 3:
            case 4:
                if( width < 15 ) {
                    width = 15;
                }
                return width; // single line
            case 2:
                if( width < 15 ) {
                    width = 15;
                }
                return width * 3;
            default:
                return 0;
        }
    }

    /**
     * Writes the image of a layout element.
     *
     * @param layoutImage the image element
     */
    private void writeImageElement( ImageChunk layoutImage ) {
        writeImage( layoutImage.getImage(), null, 0, 0, layoutImage.getWidth(), layoutImage.getHeight(), null, null, null );
    }

    /**
     * Get the name to use for the location style, which has been generated during
     * style creation.
     *
     * @param location the location
     * @return the name of the calulated style name.
     */
    String getBorderStyle( HtmlLocatable location ) {
        return cssStyles.lineStyleName( location );
    }

    /**
     * This method will generate the div tags for the position and for the styled block.
     *
     * @param positionClass the class of the position div
     * @param styleClass the class of the inner div
     * @param borderClass an additional class of the inner div
     * @param out the MemoryStream to write the tags in.
     * @param title name of title.
     */
    void writeDivWithClass( String positionClass, String styleClass, String borderClass, MemoryStream out, String title ) {
        writeDivOpen( "loc", positionClass, out ); //$NON-NLS-1$
        writeLocationBlock( styleClass, borderClass, out, title );
    }

    private void writeDivOpen( String styleClass, String className, MemoryStream out ) {
        out.writeASCII( "<div" );
        if( styleClass != null || className != null ) {
            out.writeASCII( " class=\"" );
            if( styleClass != null ) {
                out.writeASCII( styleClass );
            }
            if( className != null ) {
                if( styleClass != null ) {
                    out.write( ' ' );
                }
                out.writeASCII( className );
            }
            out.write( '"' );
        }
        out.write( '>' );
        HtmlDocumentWriter.writeNewline( out );
    }

    /**
     *
     * @param styleClass the first class of the div
     * @param className an additional class, may be null or empty
     * @param out the MemoryStream to write the tags in.
     * @param title name of title.
     */
    private void writeLocationBlock( String styleClass, String className, MemoryStream out, String title ) {
        out.writeASCII( "<div class=\"" ); //$NON-NLS-1$
        out.writeASCII( styleClass );
        if( className != null && className.length() != 0 ) {
            out.write( ' ' );
            out.writeASCII( className );
        }
        out.write( '\"' );
        writeTitle( title, out );
        out.write( '>' );
        HtmlDocumentWriter.writeNewline( out );
    }

    /**
     * Writes rotated text with one span for each character.
     *
     * @param str the text
     * @param styleName the font style name
     * @param angle the rotation angle
     * @param style the font
     * @param buffer the stream to write to
     */
    private void writeRotatedText( String str, String styleName, int angle, TextStyle style, MemoryStream buffer ) {
        AbstractFontLayout layout = style.getLayout();
        // compute sizes according to rotation
        int Height = layout.getAscent() + layout.getDescent() + layout.getLeading();
        int width = Height;
        Height = (int)(width * 0.9);
        if( rotated ) {
            int t = width;
            width = Height;
            Height = t;
        }
        String scaleClass = cssStyles.sizeStyleName( Height, width, angle );
        // split text into distinct spans
        String css = styleName + ' ' + scaleClass;
        for( int i = 0; i < str.length(); i++ ) {
            writeSpanRange( str, i, i + 1, css, buffer, style );
        }
    }

    /**
     * Append pending text as last paragraph.
     */
    private void flushPendingText() {
        if( textBuffer.size() != 0 ) {
            if( !paragraph.hasContent() ) {
                paragraph.copyFrom( savedParagraph );
            }
            flushParagraph( false );
        }
    }

    /**
     * Signatures are not supported for HTML.
     *
     * @param x the x position of the signature.
     * @param y the y position of the signature.
     * @param w the width of the signature.
     * @param h the height of the signature.
     * @param adornment the adornment of the signature.
     * @param info the com.inet.report.certificate.CertificateInfo object that defines the signature.
     * @throws ReportException always
     */
    @Override
    public void drawSignature( int x, int y, int w, int h, Adornment adornment, CertificateInfo info ) throws ReportException {
        throw new ReportException( "Feature not supported for this format", 0 ); //$NON-NLS-1$
    }

    /**
     * Signatures are not supported for HTML.
     *
     * @throws ReportException always
     */
    @Override
    public void endSignature() throws ReportException {
        throw new ReportException( "Feature not supported for this format", 0 ); //$NON-NLS-1$
    }

    /**
     * Not supported for HTML.
     *
     * @param x the x coordinate of the String.
     * @param y the y coordinate of the String.
     * @param w the width of the text.
     * @param h the height of the text.
     * @param adornment the adornment of the text.
     * @param angle the angle where the text shall be displayed.
     * @param textLineStrings the String Array to draw.
     * @param layout the font of the text.
     * @param link the link to the report or the URL.
     * @throws ReportException always
     */
    @Override
    public void drawTextLayout( int x, int y, int w, int h, Adornment adornment, int angle, String[] textLineStrings, TextStyle layout, String link ) throws ReportException {
        throw new ReportException( "Feature not supported for this format", 0 ); //$NON-NLS-1$
    }

    /**
     * Draws a generated icon image inside a block.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param w the width
     * @param h the height
     * @param adornment the adornment, its fore color is used for the icon
     * @param link the link around the icon
     * @param alt the title of the block
     * @param expanded passed to the icon creation
     * @param vertical passed to the icon creation
     * @throws ReportException the throwable object that can only constructed with a message and a code
     */
    @Override
    public void drawHtmlText( int x, int y, int w, int h, Adornment adornment, String link, String alt, boolean expanded, boolean vertical ) throws ReportException {

        // icon size in pixels
        int iconW = w / 15;
        int iconH = h / 15;
        byte[] png;
        try {
            png = ImageUtils.toPngDataUrl( ImageUtils.createTriangleImage( iconW, iconH, RDC.toJavaColor( adornment.getForeColor() ), expanded, vertical ) );
        } catch (IOException e1) {
            BaseUtils.printStackTrace( e1 );
            return;
        }
        writeBorderedBlock( x, y + currentContainer.getSectionShiftY(), w, h, false, adornment, 0, out, false, false, alt, false, false );
        writeLink( link, out );
        out.writeASCII( "<img src=\"" );
        out.write( png );
        out.writeASCII( "\" width=\"" );
        out.writeIntAsString( iconW );
        out.writeASCII( "\" height=\"" );
        out.writeIntAsString( iconH );
        out.write( '"' );
        out.write( '/' );
        out.write( '>' );
        closeDiv();
        writeLinkEnd( out );
    }

    @Override
    public void handleError( Graphics2D g, Exception exception ) {
        // nothing to do here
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

    void openSectionBlock( int x, int y, int width, int height, Adornment border, int angle, int attachedLine, String link, String alt ) {
        if( attachedLine == 0 ) {
            attachedLine = 4;
        }
        this.listDepth = 0;
        this.textRotation = attachedLine;
        openBlock( x, y, width, height, false, border, angle, link, alt, true, false, true );
    }

    /**
     * @return the maxExtent
     */
    int getMaxExtent() {
        return maxExtent;
    }

    void beginRecording() {
        recording = true;
    }

    void markRecordOffset() {
        recordOffset = maxExtent;
    }

    public void writeGroupHeaders( MemoryStream stream, boolean resetLayout ) {
        groupTree.writeGroupHeaders( stream, resetLayout );
    }

    void resetLayout() {
        if( currentContainer.layout != null ) {
            currentContainer.layout.setOwner( null );
            currentContainer.columnOffset = 0;
        }
        lastGroupY = -1;
    }

    /**
     * @return the ready
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * @param ready the ready to set
     */
    void setReady( boolean ready ) {
        this.ready = ready;
    }

    public void updateGroupBounds( int y, int w, int height ) {
        Section2 head = groupTree.peekNode();
        if( head != null ) {
            if( head.getY1() == -1 ) {
                head.setY1( y );
                Section2 sibling = head.getPrevious();
                if( sibling != null ) {
                    if( sibling.getNext() == null ) {
                        int siblingY = sibling.getY1();
                        if( siblingY == -1 ) {
                            sibling.setY1( y );
                        } else {
                            // update siblings indent
                            int sep = y - siblingY;
                            if( sep > 0 ) {
                                head.addOffset( sep );
                                sibling.setIndentLevel( sep );
                            }
                        }
                    } else {
                        // same level group...move to indentLevel of prior sibling
                        head.addOffset( sibling.getIndentLevel() );
                    }
                    sibling.setNext( head );
                } else {
                    if( lastGroupY == -1 ) {
                        lastGroupY = head.getY1();
                    }
                    head.addOffset( lastGroupY );
                }
            }

            head.setY2( height );
            if( head.isFixedHeight() ) {
                head.setWidth( w );
            }
        }
    }

    @Override
    public void endClip() {
        setReady( true );
    }

    public void writeGroups( MemoryStream out, boolean footerOnly, boolean writeOnly ) {
        groupTree.closeNodes( out, footerOnly ? cssStyles : null, writeOnly );
    }

    public int adjustForGroup( int y ) {
        Section2 head = groupTree.peekNode();
        if( head != null ) {
            if( head.getY1() != -1 ) {
                // find group start
                if( head.getNext() != null ) {
                    y = y - head.getNext().getY2() + head.getIndentLevel();
                } else {
                    y = y - head.getY1();
                }
            }
        }
        return y;
    }

    public void startPage() {
        if( cssStyles == null ) {
            cssStyles = HtmlStyleSheet.create();
        } else {
            cssStyles.resetStyles();
        }
    }

    /**
     * Opens a link if a link is given.
     *
     * @param link the link target
     * @param out the stream to write to
     */
    void writeLink( String link, MemoryStream out ) {
        if( link != null ) {
            linkOpen = true;
            out.writeASCII( "<a" ); //$NON-NLS-1$
            out.writeASCII( " href=\"" ); //$NON-NLS-1$
            out.writeUTF8( link.replace( "\"", "&quot;" ) );
            out.write( '"' );
            out.writeASCII( " target=\"_blank\"" ); //$NON-NLS-1$
            out.writeASCII( " style=\"text-decoration:none\"" ); //$NON-NLS-1$
            out.write( '>' );

        }
    }

    /**
     * Writes a title attribute if a title is given.
     *
     * @param alt the title
     * @param out the stream to write to
     */
    void writeTitle( String alt, MemoryStream out ) {
        if( alt != null ) {
            out.writeASCII( " title=\"" );
            out.writeUTF8( alt.replace( "\"", "&quot;" ) );
            out.write( '"' );
        }
    }

    /**
     * @param out the stream to write to
     */
    void writeLinkEnd( MemoryStream out ) {
        out.writeASCII( "</a>" );//$NON-NLS-1$
        linkOpen = false;
    }

    /**
     * Write one HTML padding style information.
     *
     * @param pad the String for the name of the padding to write.
     * @param value INdicates the Value of the padding to write.
     * @param factor the float with the conversion factor between the pixel
     * used internal and the millimeter used for CSS printing formatting.
     * @param out the MemoryStream to write the style tags in.
     */
    private void writePadding( String pad, int value, float factor, MemoryStream out ) {
        out.writeASCII( "padding" );
        if( pad != null ) {
            out.write( '-' );
            out.writeASCII( pad );
        }
        out.write( ':' );
        if( factor == 566.92914f ) {
            out.writeDoubleAsString( value / factor * 10.0f, 0, true );
            out.writeASCII( "mm" );
        } else {
            out.writeDoubleAsString( value / factor, 0, true );
            if( factor == 15f ) {
                out.writeASCII( "px" );
            } else if( factor == 20f ) {
                out.writeASCII( "pt" );
            }
        }
        out.write( ';' );
        HtmlDocumentWriter.writeNewline( out );
    }

    public String getStyleName( ExtendedAdornment border ) {
        return cssStyles.extendedStyleName( border );
    }

    public void writeStyles( MemoryStream out ) {
        writePageStyle( out );
        cssStyles.writeImageStyles( out );
        cssStyles.writeFontStyles( out );
        cssStyles.writeBorderStyles( out );
        cssStyles.writeShapeStyles( out );
        cssStyles.writeColorStyles( out );
        cssStyles.writeLineStyles( out );
        cssStyles.writeTextStyles( out );
        cssStyles.writePaintStyles( out );
        cssStyles.writeSizeStyles( out );
        cssStyles.writeGroupStyles( out );
    }

    /**
     * @return the cssStyles
     */
    HtmlStyleSheet getCssStyles() {
        return cssStyles;
    }

    @Override
    public void setClipPolygon( int[] clipX, boolean haveContent ) {
        currentContainer.startColumns( clipX );
    }

    @Override
    public void beginClip() {
        currentContainer.endColumns();
    }

    void refresh() {
        if( currentContainer != null ) {
            currentContainer.setColumnOffset( 0 );
        }
    }

    /**
     * Container for a section, written as a div with the section style.
     */
    public static class SectionContainer extends BaseContainer {

        private boolean withBorder;

        private boolean firstSection;

        public SectionContainer( int x, int y, int width, int height, int spacing, Adornment style, MemoryStream stream, boolean withBorder ) {
            super( x, y, width, height, spacing, style, stream );
            this.withBorder = withBorder;
            if( x == 0 && y == 0 ) {
                firstSection = true;
            }
        }

        @Override
        public void writeOpening( HtmlRenderer writer, int indentLevel ) {
            HtmlSection negPos = new HtmlSection( getWidth(), getHeight(), getSpacing() );
            String styleClass = writer.cssStyles.imageStyleName( negPos );
            MemoryStream out = getStream();
            out.writeASCII( "<div class=\"" );
            out.writeASCII( "section" );
            out.write( ' ' );
            out.writeASCII( styleClass );
            out.write( '\"' );
            if( indentLevel != 0 ) {
                int indent = HtmlLength.toPixels( getX() );
                out.writeASCII( " style=\"" );
                HtmlStyleWriter.writeIntProperty( "margin-left", indent, true, out, false );
                out.write( '\"' );
            }
            if( firstSection && withBorder ) {
                if( writer.getCurrentContainer().getParent() == null ) {
                    out.writeASCII( " style=\"position:absolute;top:0;left:0\"" );
                }
            }
            out.write( '>' );
            HtmlDocumentWriter.writeNewline( out );
        }

    }

    private abstract static class BaseContainer {

        private int x;

        private int y;

        private int width;

        private int height;

        private Adornment style;

        private MemoryStream stream;

        private int spacing;

        private BaseContainer( int x, int y, int width, int height, int spacing, Adornment style, MemoryStream stream ) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.spacing = spacing;
            this.style = style;
            this.stream = stream;
        }

        abstract void writeOpening( HtmlRenderer writer, int indentLevel );

        public void writeClear( MemoryStream out ) {
            out.writeASCII( "<div class=\"clear\"></div>" ); //$NON-NLS-1$
            HtmlDocumentWriter.writeNewline( out );
            // close this div
            out.writeASCII( "</div>" ); //$NON-NLS-1$
            HtmlDocumentWriter.writeNewline( out );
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

        /**
         * @return the width
         */
        int getWidth() {
            return width;
        }

        /**
         * @return the height
         */
        public int getHeight() {
            return height;
        }

        /**
         * @return the style
         */
        Adornment getStyle() {
            return style;
        }

        /**
         * @return the spacing
         */
        int getSpacing() {
            return spacing;
        }
    }

    public static class PageContainer extends BaseContainer {

        private ContainerLayout layout;

        private PageContainer parent;

        private HtmlRenderer writer;

        private int columnOffset;

        private int zoneHeight;

        private String title;

        private int sectionShiftY;

        public PageContainer( HtmlRenderer reportContainerHtml, int x, int y, int w, int h, int spacing, Adornment style,
                MemoryStream out, String title, PageContainer parent ) {
            super( x, y, w, h, spacing, style, out );
            this.title = title;
            this.parent = parent;
            this.writer = reportContainerHtml;
        }

        public void endContainer() {
            layout.getLayoutWriter().endLayout();
        }

        /**
         * @param x x position of the element
         * @param y y position of the element
         * @param width width of the element
         * @param height height of the element.
         * @param style style of the element.
         * @param addSpace passed to the layout.
         */
        public void addElement( int x, int y, int width, int height, int style, boolean addSpace ) {
            getLayout().addElement( x, y, width, height, style, addSpace );
            zoneHeight = getLayout().getZoneHeight();
        }

        /**
         * Writes out the opening for the location.
         */
        @Override
        void writeOpening( HtmlRenderer writer, int indentLevel ) {
            // inner container
            if( parent != null ) {
                writer.writeBorderedBlock( getX(), getY(), getWidth(), getHeight(), true, getStyle(), 0, getStream(), false, false, title, false, false );
            }
        }

        public void setSectionShiftY( int sectionShiftY ) {
            HtmlDocumentWriter.debugLog( "ReportContainerHtml", "getSectionShiftY: " + sectionShiftY );
            this.sectionShiftY = sectionShiftY;
        }

        private int getSectionShiftY() {
            return sectionShiftY;
        }

        public ContainerLayout getLayout() {
            if( layout == null ) {
                layout = new PageLayout( writer, getColumnOffset(), getStream() );
            }
            return layout;
        }

        private void setLayout( ContainerLayout layout ) {
            if( this.layout != null ) {
                this.layout.release();
            }
            this.layout = layout;
        }

        /**
         * @return the columnOffset
         */
        public int getColumnOffset() {
            return columnOffset;
        }

        /**
         * @param columnOffset the columnOffset to set
         */
        public void setColumnOffset( int columnOffset ) {
            this.columnOffset = columnOffset;
        }

        @Nullable
        public PageContainer getParent() {
            return parent;
        }

        private void startColumns( int[] xStops ) {
            setLayout( new MultiColumnLayout( xStops, zoneHeight, writer, getStream() ) );
        }

        public void endColumns() {
            if( layout instanceof MultiColumnLayout ) {
                ((MultiColumnLayout)layout).release();
                layout = null;
            } else {
                throw new IllegalStateException( "invalid multicolumn page layout" );
            }
        }

        void close() {
            // inner container
            if( parent != null ) {
                getLayout().getLayoutWriter().finish();
                getLayout().flush();
            }
        }
    }

    public static class ParagraphFormat {

        private int lineSpacingAbsolute;

        private double lineSpacingRelative;

        private int indentLeft;

        private int indentRight;

        private int firstLineIndent;

        private int alignment;

        private boolean hanging;

        private TextStyle font;

        private int fontHeight;

        private boolean hasContentFlag;

        private final HtmlDocumentWriter writer;

        public ParagraphFormat( HtmlDocumentWriter htmlDocumentWriter ) {
            writer = htmlDocumentWriter;
        }

        private void applyLine( BlockChunk para, int tabOffset, int justification ) {
            setParagraph( para.getLeftIndent(), para.getRightIndent(), para.getLineSpacingAbsolute(), para.getLineSpacingRelative(), tabOffset, justification, para.isHangingIndent() );
        }

        public void setParagraph( int leftIndent, int rightIndent, int spacingAbs, double spacingRelative, int tabOffset, int justification, boolean hanging ) {
            this.indentLeft = leftIndent;
            this.indentRight = rightIndent;
            this.lineSpacingAbsolute = spacingAbs;
            this.lineSpacingRelative = spacingRelative;
            this.firstLineIndent = tabOffset;
            this.alignment = justification;
            this.hanging = hanging;
            this.hasContentFlag = true;
        }

        /**
         * Remembers the font with the largest line height.
         *
         * @param newFont the font of a text run, may be null
         * @throws ReportException if the plain font could not be created
         */
        void updateFont( TextStyle newFont ) throws ReportException {
            if( newFont != null ) {
                int height = getLineHeight( newFont );
                if( font == null || fontHeight < height ) {
                    font = toFallbackFont( newFont );
                    fontHeight = height;
                }
            }

        }

        /**
         * Replaces a styled font with the plain variant.
         *
         * @param buh the font
         * @return the plain font
         * @throws ReportException if the plain font could not be created
         */
        TextStyle toFallbackFont( TextStyle buh ) throws ReportException {
            if( buh.getStyle() != 0 ) {
                AbstractFontLayout layout = buh.getLayout();
                TextFont recherche = writer.getCapabilities().createFont( layout.getName(), 0, layout.getSize(), "" );
                buh = new TextStyle( recherche, buh.getColor(), 0 );
            }
            return buh;
        }

        private int getLineHeight( TextStyle style ) {
            AbstractFontLayout buh = style.getLayout();
            int height = buh.getAscent() + buh.getDescent() + buh.getLeading();
            return height;
        }

        /**
         * @return the lineSpacingAbsolute
         */
        public int getLineSpacingAbsolute() {
            return lineSpacingAbsolute;
        }

        /**
         * @return the lineSpacingRelative
         */
        public double getLineSpacingRelative() {
            return lineSpacingRelative;
        }

        /**
         * @return the leftIndent
         */
        public int getLeftIndent() {
            return indentLeft;
        }

        /**
         * @return the rightIndent
         */
        public int getRightIndent() {
            return indentRight;
        }

        /**
         * @return the firstLineIndent
         */
        public int getLeadingOffset() {
            return firstLineIndent;
        }

        /**
         * @return the alignment
         */
        public int getAlignment() {
            return alignment;
        }

        void clear() {
            this.hasContentFlag = false;
            this.font = null;
        }

        /**
         * @return the hasContent
         */
        private boolean hasContent() {
            return hasContentFlag;
        }

        /**
         * @return the hanging
         */
        public boolean isHanging() {
            return hanging;
        }

        /**
         * @param savedParagraph the paragraph to copy the values from
         */
        void copyFrom( ParagraphFormat savedParagraph ) {
            setParagraph( savedParagraph.indentLeft, savedParagraph.indentRight, savedParagraph.lineSpacingAbsolute, savedParagraph.lineSpacingRelative, savedParagraph.firstLineIndent, savedParagraph.alignment, savedParagraph.hanging );
        }
    }

    void writeWatermarkEnd() {
        if( hasWatermark ) {
            headerStream.writeASCII( "</div>" );
        }
    }

    /**
     * Enables the output again.
     */
    void resetSuppressed() {
        setSuppressOutput( false );
    }

    @Override
    public void drawTextLinksImpl( int x, int y, int w, int h, Adornment layoutAdornment, String link, String alt, boolean wysiwyg ) throws ReportException {
        Adornment tableBorder = layoutAdornment;
        if( !wysiwyg ) {
            // limit the rounding to the size of the block
            int radX = tableBorder.getRoundingWidth();
            int radY = tableBorder.getRoundingHeight();
            boolean change = false;
            if( radX != 0 && radX > w ) {
                change = true;
                radX = w;
            }
            if( radY != 0 && radY > h ) {
                change = true;
                radY = h;
            }
            if( change ) {
                // issue a fresh adornment
                tableBorder = layoutAdornment.withRounding( radX, radY );
            }
        }
        openBlock( x, y, w, h, false, tableBorder, 0, link, alt, false, false, false );
        closeDiv();
    }

    @Override
    public void drawText( String text, TextStyle style, int margins ) {
        String adjustedText = HtmlFontFamilies.replaceFontFamilies( text );
        out.writeASCII("<div class=\"hclip\"");               //$NON-NLS-1$
        if( margins != 0 ) {
            out.writeASCII("style=\"margin-top:-");           //$NON-NLS-1$
            out.writeIntAsString(margins / 15);
            out.writeASCII("px;\"");                          //$NON-NLS-1$

        }
        out.write('>');
        out.writeUTF8(adjustedText);
        out.writeASCII( "</div>" );
    }

}
