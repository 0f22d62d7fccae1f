package com.inet.report.renderer.java;

import com.inet.font.layout.FontContext;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.BaseUtils;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.doc.DocumentRenderer3;
import com.inet.report.util.ImageConstants;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.imageio.ImageIO;

/**
 * Renders a document
 */
public class JavaRenderer2 implements DocumentRenderer3 {

    /**
     * Draws shapes for bullets; it keeps writing to the root recorder even while a layer is
     * active.
     */
    private RecordingGraphics graphics;

    private RenderContext rootContext;

    private RenderContext activeContext;

    private int textFlags;

    /**
     * Root origin set by setOrigin. pushOrigin adds it to every relative offset, so currentOrigin
     * is always absolute.
     */
    private int originX, originY;

    /**
     * Offset of the open layer relative to the root origin. fillBox adds it, and endLayer resets
     * it to 0.
     */
    private int savedX, savedY;

    /**
     * Absolute y reached by the last top-level box. It becomes the start or end position of
     * sections.
     */
    private int sectionY;

    private List<Section2> sections = new ArrayList<Section2>();

    private Stack<Section2> sectionStack = new Stack<Section2>();

    /**
     * Starts at 1, which is the same level the placeholder section in the constructor uses.
     */
    private int depth = 1;

    private int textOption;

    private Stack<Point> originStack = new Stack<Point>();

    /**
     * This Point is changed in place by pushOrigin, popOrigin and setOrigin, never replaced.
     */
    private Point currentOrigin;

    /**
     * Stream size before the last beginGraphics. Only the latest mark is kept, so graphics blocks
     * must not overlap.
     */
    private int streamMark;

    /**
     * Creates a new instance of this renderer.
     *
     * @param rootContext the main rendering context
     */
    public JavaRenderer2( RenderContext rootContext ) {
        this.rootContext = rootContext;
        activeContext = rootContext;
        graphics = new RecordingGraphics( rootContext.getRecorder() );

        currentOrigin = rootContext.getOrigin();

        // Placeholder section written as section number 0. It is never on the stack, so its endY
        // and endLevel stay 0.
        sections.add( new Section2( 0, "", null, 0, 1 ) );
    }

    /**
     * Sets the color table.
     *
     * @param firstIndex the index of the first color in the given {@code colors} table that is placed in the table
     * @param colors the array of colors
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void setColorTable( int firstIndex, int[] colors ) throws ReportException {

    }

    /**
     * Finishes the current page.
     *
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void finishPage() throws ReportException {

    }

    /**
     * Fills the specified rectangle with the given color.
     * <p>
     * Note that the given coordinates are meant relative to the page origin.
     *
     * @param x the x-coordinate of the top-left corner of the rectangle
     * @param y the y-coordinate of the top-left corner of the upper rectangle
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     * @param border the border value, -1 for none
     * @param samePage a boolean value indicating whether the box must be rendered on the same page as it was generated
     *            or not.
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void fillBox( int x, int y, int width, int height, int border, boolean samePage ) throws ReportException {
        activeContext.getRecorder();
        // The matching popOrigin is in endFrame, so each fillBox must be paired with one endFrame.
        pushOrigin( x + savedX, y + savedY );
        if( border != -1 ) {
            CellBorder cellBorder = new CellBorder( border );
            // Coordinates 0,0 refer to the origin pushed above. The border goes to the background
            // recorder, not the main one.
            activeContext.getBackgroundRecorder().drawCell( 0, 0, width, height, cellBorder, false, false );
        }
        // savedY is 0 outside a layer, and also for a layer at y 0. Only then does the box bottom
        // advance the section position. For example, origin y 1000 and height 300 give sectionY
        // 1300.
        if( savedY == 0 ) {
            sectionY = currentOrigin.y + height;
        }
    }

    /**
     * Finish a frame
     *
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void endFrame() throws ReportException {
        popOrigin();
    }

    /**
     * Sets a new layer for printing.
     *
     * @param x x position of the layer
     * @param y y position of the layer
     * @param width width of the layer
     * @param height height of the layer
     * @param border the border description
     * @param layoutID id to mark the layer as invisible
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void pushLayer( int x, int y, int width, int height, CellBorder border, String layoutID ) throws ReportException {
        // Converts the frame's absolute origin back to an offset from the root origin. For
        // example, currentOrigin.x 500, originX 200 and x 30 give px 330, and pushOrigin then
        // makes currentOrigin.x 530.
        int px = x + (currentOrigin.x - originX);
        int py = y + (currentOrigin.y - originY);

        pushOrigin( px, py );

        // Kept so that fillBox calls inside the layer are placed relative to the layer.
        savedX = px;
        savedY = py;

        DrawRecorder recorder = activeContext.getRecorder();
        // The cell, the flush and the alt text go to the outer recorder before drawing switches to
        // the layer stream.
        recorder.drawCell( 0, 0, width, height, border, true, false );
        recorder.flush();
        recorder.setAltText( 0, 0, width, height, layoutID );

        // Receives the same currentOrigin Point, which later pushOrigin and popOrigin calls change
        // in place.
        activeContext = new RenderContext( recorder.getLayerStream(), currentOrigin );
        graphics.setRecorder( recorder );
    }

    /**
     * Ends the layer context.
     *
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void endLayer() throws ReportException {
        // Undoes the pushOrigin from pushLayer.
        popOrigin();
        // The layer's pending output is flushed before the streams are combined.
        activeContext.getRecorder().flush();

        activeContext.append( rootContext.getRecorder().getStream() );
        // Always returns to the root context, so only one layer level is tracked.
        activeContext = rootContext;

        DrawRecorder recorder = rootContext.getRecorder();
        recorder.flush();
        recorder.endElement();

        graphics.setRecorder( recorder );
        // Resets the offsets so fillBox outside a layer adds nothing and can advance sectionY
        // again.
        savedX = 0;
        savedY = 0;
    }

    /**
     * Starts a new section.
     *
     * @param nestingLevel the nesting level of the new section, starting at 0 for the outermost section
     * @param groupValue the value of the group that's associated with the new section
     * @param sectionName the name of the section
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void beginSection( int nestingLevel, String groupValue, String sectionName ) throws ReportException {
        // Such names are cut to start at the first '&', keeping the '&'. For example,
        // "instance12&Group" becomes "&Group". These names must contain '&', or substring(-1)
        // throws. sectionName must not be null.
        if( sectionName.startsWith( "instance" ) ) {
            sectionName = sectionName.substring( sectionName.indexOf( '&' ) );
        }
        // A section starts at the current sectionY and depth. Its position in the list becomes its
        // section number.
        Section2 section = new Section2( nestingLevel, groupValue, sectionName, sectionY, depth );
        sectionStack.push( section );
        sections.add( section );
    }

    /**
     * Finishes the current section.
     */
    @Override
    public void endSection() {
        // Closes the most recently begun section. Calling this without a matching beginSection
        // throws EmptyStackException.
        Section2 section = sectionStack.pop();
        // The end position is whatever sectionY the fillBox calls have reached by now.
        section.endY = sectionY;
        section.endLevel = depth;
    }

    /**
     * Draws a text.
     *
     * @param x the x-coordinate of the text's top-left corner
     * @param y the y-coordinate of the text's top-left corner
     * @param width the width of the text
     * @param height the height of the text
     * @param sameLineHeight a boolean value indicating whether the text has a fixed line height or not
     * @param cellBorder the information that a cell surrounds the current text element
     * @param flags contains text properties <ul> <li>bit 0: underline
     *            <li>bit 1-2: horizontal aligment
     *            <li>bit 3: RTL (right-to-left)
     *            <li>bit 4: top alignment
     *            <li>bit 5: vertical center alignment
     *            <li>bit 6: bottom alignment
     *            <li>bit 7: same metrics (ignore inside text differences for lineheight)
     *            </ul>
     * @param maxFontSize the maximum font size of the text
     * @param hyperLink additional information of the drawn text <ul> <li>for a hyperlink, it contains the URL
     *            <li>else it contains null </ul>
     * @param text the text to print
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void drawText( int x, int y, int width, int height, boolean sameLineHeight, CellBorder cellBorder, int flags, int maxFontSize, String hyperLink,
                          String text, boolean reversePolish ) throws ReportException {
        DrawRecorder recorder = activeContext.getRecorder();

        // Kept for the chunks that follow through drawElement. Text chunks use both values, and
        // numbered bullets use the flags.
        textFlags = flags;
        textOption = maxFontSize;

        recorder.drawCell( x, y, width, height, cellBorder, true, true );

        if( hyperLink != null ) {
            recorder.addLink( x, y, width, height, (byte) 1, hyperLink, text );
        }

        recorder.setAltText( x, y, width, height, text );
    }

    /**
     * Draws a chunk.
     *
     * @param chunk the chunk
     * @param currentX the current X position
     * @param currentY the current Y position
     * @param fontSize the current font size
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void drawElement( LayoutChunk chunk, int currentX, int currentY, int fontSize ) throws ReportException {
        int type = chunk.getType();
        // Only types 1, 3 and 6 are drawn; other chunk types are ignored.
        switch( type ) {
            case 1:
                drawTextElement( currentX, currentY, (TextChunk) chunk, fontSize );
                break;
            case 3:
                drawBullet( currentX, currentY, (BulletChunk) chunk, fontSize );
                break;
            case 6: {
                ImageChunk imageChunk = (ImageChunk) chunk;
                // Width and height are multiplied by 15, the same factor beginGraphics uses. For
                // example, a 40-wide image gets 600.
                activeContext.getRecorder().drawImage( PNGEncoder.getPNGImageData( imageChunk.getImage() ), currentX, currentY, imageChunk.getWidth() * 15,
                                      imageChunk.getHeight() * 15 );
            }
            break;
        }
    }

    /**
     * Draws a bullet or a list label.
     *
     * @param x the x-coordinate of the bullet's top-left corner
     * @param y the y-coordinate of the bullet's top-left corner
     * @param bulletInfo the bullet to draw
     * @param fontSize the font size
     */
    private void drawBullet( int x, int y, BulletChunk bulletInfo, int fontSize ) {
        // Levels 1, 2 and the default draw shapes through graphics in absolute coordinates. Levels
        // 5 to 9 draw a label through the recorder at the unshifted relative position.
        switch( bulletInfo.getLevel() ) {
            case 1:
                // Moves the shape up by the bullet size so it sits at the text's baseline.
                y -= bulletInfo.getBulletSize();
                graphics.fillRect( x + currentOrigin.x, y + currentOrigin.y, 75, 75 );
                break;
            case 2:
                y -= bulletInfo.getBulletSize();
                graphics.drawArc( x + currentOrigin.x, y + currentOrigin.y, 90, 90, 0, 360 );
                break;
            // case 3:   handled by default
            // case 4:   handled by default
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                FontContext fontContext = bulletInfo.getContext();
                // The label is the formatted number followed by ". ".
                String text = ListChunk.formatListLabel( bulletInfo.getBulletNumber(), bulletInfo.getLevel() ) + '.';
                text += ' ';
                int width;
                int color = 0;
                // Without a font context the label is black and its width comes from the chunk.
                if( fontContext != null ) {
                    color = fontContext.getColor();
                    width = fontContext.getFontLayout().stringWidth( text );
                } else {
                    width = bulletInfo.getBulletWidth();
                }
                activeContext.getRecorder().drawString( text, x, y, fontSize, width, width, textFlags, color, 0, fontContext );
            } break;
            default:
                y -= bulletInfo.getBulletSize();
                graphics.fillArc( x + currentOrigin.x, y + currentOrigin.y, 90, 90, 0, 360 );
                break;
        }
    }

    /**
     * Draws a text chunk.
     *
     * @param x the x-coordinate of the text element's top-left corner
     * @param y the y-coordinate of the text element's top-left corner
     * @param textChunk the textChunk to draw
     * @param fontSize the current font size
     */
    private void drawTextElement( int x, int y, TextChunk textChunk, int fontSize ) {
        String text = textChunk.getText();
        int width = textChunk.getWidth();
        // Null, empty or zero-width chunks produce no output.
        if( text == null || text.length() == 0 || width <= 0 ) {
            return;
        }
        activeContext.getRecorder().drawString( text, x, y, fontSize, width, width, textFlags, textChunk.getColor(), textOption, textChunk.getContext() );
    }

    /**
     * Indicates that the current frame must be finished now.
     *
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void finishFrame() throws ReportException {
        DrawRecorder recorder = activeContext.getRecorder();
        // Pending text and lines must be written before the element is closed.
        recorder.flushText();
        recorder.flushLines();
        recorder.endElement();
    }

    /**
     * Begins a new frame drawing.
     *
     * @param x the x-coordinate of the rectangle's top-left corner
     * @param y the y-coordinate of the rectangle's top-left corner
     * @param width the rectangle width
     * @param height the rectangle height
     * @param cellBorder the CellBorder to use
     * @param tableCellValue the value of the table column that is bound to the table's group by the viewer
     * @param hyperlink set hyperlink
     * @param detailLine drawing of a detail line
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void drawRectangle( int x, int y, int width, int height, CellBorder cellBorder, String tableCellValue, String hyperlink,
                               boolean detailLine ) throws ReportException {
        // Detail lines go to a separate recorder.
        DrawRecorder recorder = detailLine ? activeContext.getDetailRecorder() : activeContext.getRecorder();

        recorder.drawCell( x, y, width, height, cellBorder, false, false );
    }

    /**
     * Fills the specified rectangle with the given color.
     *
     * @param x the x-coordinate of the top-left corner
     * @param y the y-coordinate of the top-left corner
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     * @param cellBorder color to fill the rectangle with as well as the border to the right, bottom and left
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void fillRectangle( int x, int y, int width, int height, CellBorder cellBorder ) throws ReportException {
        // fillRect takes right and bottom coordinates, not a size. For example, x 100 and width 50
        // give 150.
        activeContext.getRecorder().fillRect( x, y, x + width, y + height, cellBorder );
    }

    /**
     * Draws a certificate element.
     *
     * @param x the x-coordinate of the certificate's top-left corner
     * @param y the x-coordinate of the certificate's top-left corner
     * @param width the certificate's width
     * @param height the certificate's height
     * @param cellBorder the CellBorder to use
     * @param info certificate descriptions
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void drawCertificate( int x, int y, int width, int height, CellBorder cellBorder, CertificateInfo info ) throws ReportException {
        // no action needed
    }

    /**
     * Indicator to do a flush int the printstream and the file.
     *
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void flushAll() throws ReportException {
    }

    /**
     * Draws barcodes.
     *
     * @param cellx the x-coordinate of the barcode's top-left corner
     * @param celly the y-coordinate of the barcode's top-left corner
     * @param cellw current cell width
     * @param cellh current cell height
     * @param cellBorder the CellBorder to use
     * @param barcodeType the barcode type
     * @param text an array with the barcode's text
     * @param fontContext the barcode font context
     * @param alignment the alignment
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public void drawCode( int cellx, int celly, int cellw, int cellh, CellBorder cellBorder, int barcodeType, String[] text, FontContext fontContext,
                          String alignment ) throws ReportException {
        // no action needed
    }

    @Override
    public void drawPatternFill( int x, int y, int w, int h, CellBorder border, String lineSection, String matrixSection, boolean printOnlyEmptyBoxes,
                                 boolean printBoxes ) {
        // The pattern is built at the full cell size in the border's foreground color, so border
        // must not be null.
        BufferedImage patternImage = ImageConstants.createPatternImage( w, h, RDC.toJavaColor( border.getForeColor() ), printOnlyEmptyBoxes, printBoxes );
        DrawRecorder recorder = activeContext.getRecorder();
        recorder.drawCell( x, y, w, h, border, false, false );
        recorder.drawImage( PNGEncoder.getPNGImageData( (Image) patternImage ), x, y, w, h );
        recorder.setAltText( x, y, w, h, matrixSection );
        // Link type 2 carries lineSection with matrixSection, unlike the type 1 hyperlinks
        // elsewhere.
        recorder.addLink( x, y, w, h, (byte) 2, lineSection, matrixSection );
        // Closes the element, covering the cell, image, alt text and link together.
        recorder.endElement();
    }

    /**
     * @param image image as AWT image
     * @param imageData image as PNG data
     * @param lineNo internal line offset
     * @param imgBounds bounding box of the image (may be bigger than clip bounds if sub image)
     * @param clippedBounds clipped bounds
     * @param cellBorder cell border data
     * @param altText alternative text
     * @param hyperLinkURL hyper-link URL
     * @param hyperLinkDescription hyper-link description
     * @return the PNG data of the image, or null if there is no image
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public byte[] drawImageData( Image image, byte[] imageData, String lineNo, Rectangle imgBounds, Rectangle clippedBounds, CellBorder cellBorder,
                                 String altText, String hyperLinkURL, String hyperLinkDescription ) throws ReportException {
        DrawRecorder recorder = activeContext.getRecorder();

        // The cell is drawn even when there is no image.
        if( cellBorder != null ) {
            recorder.drawCell( imgBounds.x, imgBounds.y, imgBounds.width, imgBounds.height, cellBorder, true, false );
        }

        // draw the image
        if( image == null && imageData == null ) {
            return null;
        }

        // The first four bytes match the PNG file signature. Such data is passed on unchanged, and
        // anything else is re-encoded as PNG.
        if( imageData != null && imageData[0] == (byte) 0x89 && imageData[1] == (byte) 0x50 && imageData[2] == (byte) 0x4E && imageData[3] == (byte) 0x47 ) {
            // do nothing, png already set
        } else {
            // get draw data
            if( image == null ) {
                try {
                    // Non-PNG bytes are decoded only when no AWT image was given.
                    image = ImageIO.read( new ByteArrayInputStream( imageData ) );
                } catch( IOException e ) {
                    // A read failure is logged and returns null, but the cell drawn above stays in
                    // the stream.
                    BaseUtils.error( e );
                    return null;
                }
            }
            imageData = PNGEncoder.getPNGImageData( image );
        }

        // check if URL
        if( hyperLinkURL != null ) {
            // The link covers the clipped area, while the alt text below covers the full image
            // bounds.
            recorder.addLink( clippedBounds.x, clippedBounds.y, clippedBounds.width, clippedBounds.height, (byte) 1, hyperLinkURL, hyperLinkDescription );
        }
        recorder.drawImage( imageData, clippedBounds.x, clippedBounds.y, clippedBounds.width, clippedBounds.height );
        recorder.setAltText( imgBounds.x, imgBounds.y, imgBounds.width, imgBounds.height, altText );
        recorder.endElement();

        // Returns the PNG bytes actually written.
        return imageData;
    }

    /**
     * Begins a new drawing using a Java 2D graphics object.
     *
     * @param cx x
     * @param cy y
     * @param cw w
     * @param ch h
     * @param cellBorder CellBorder to use
     * @param hyperLinkURL hyper-link URL
     * @param altText alternative text
     * @return a new graphics context to render a Java 2D graphic with. Must not be null.
     * @throws ReportException thrown if something went wrong
     */
    @Override
    public Graphics2D beginGraphics( int cx, int cy, int cw, int ch, CellBorder cellBorder, String hyperLinkURL, String altText ) throws ReportException {
        DrawRecorder recorder = activeContext.getRecorder();
        // abortGraphics truncates back to here, removing the cell, alt text and link too.
        streamMark = recorder.getStream().size();
        recorder.drawCell( cx, cy, cw, ch, cellBorder, true, false );
        if( altText != null ) {
            recorder.setAltText( cx, cy, cw, ch, altText );
        }

        // check if URL
        if( hyperLinkURL != null ) {
            recorder.addLink( cx, cy, cw, ch, (byte) 1, hyperLinkURL, altText );
        }

        // create a vector graphic
        RecordingGraphics gr = graphics.copy();
        gr.setRecorder( recorder );
        // do not draw outside the cell
        cw = (cw / 15) * 15;
        ch = (ch / 15) * 15;
        // align the origin to a pixel position
        AffineTransform rendererTransform = new AffineTransform( 15, 0, 0, 15, originX, originY );
        rendererTransform.concatenate( new AffineTransform( 1, 0, 0, 1, (cx + currentOrigin.x - originX) / 15d, (cy + currentOrigin.y - originY) / 15d ) );
        gr.setBaseTransform( rendererTransform );
        // The clip is in scaled units with one extra unit. For example, cw 90 gives a width of 7.
        gr.setDeviceClip( new Rectangle( 0, 0, cw / 15 + 1, ch / 15 + 1 ) );
        return gr;
    }

    /**
     * Abort a previously started graphics object.
     *
     * @param gr the graphics object to abort.
     * @param e the cause.
     */
    @Override
    public void abortGraphics( Graphics2D gr, Exception e ) {
        // Drops everything recorded since beginGraphics. gr and e are not used.
        activeContext.getRecorder().getStream().setLength( streamMark );
    }

    private void pushOrigin( int xo, int yo ) {
        // Saves a copy, because currentOrigin itself is changed in the next line.
        originStack.push( new Point( currentOrigin ) );
        // The new origin is absolute: the relative offset plus the root origin.
        currentOrigin.setLocation( xo + originX, yo + originY );
    }

    private void popOrigin() {
        // Restores in place, so every holder of this Point sees the change. Popping an empty stack
        // throws EmptyStackException.
        currentOrigin.setLocation( originStack.pop() );
    }

    /**
     * Sets the origin in the root context.
     *
     * @param originX new X origin
     * @param originY new Y origin.
     */
    public void setOrigin( int originX, int originY ) {
        this.originX = originX;
        this.originY = originY;
        // Also resets the current origin in place to the new root origin.
        currentOrigin.x = originX;
        currentOrigin.y = originY;
    }

    /**
     * Sets the current depth.
     *
     * @param depth new depth
     */
    public void setDepth( int depth ) {
        this.depth = depth;
    }

    public List<Section2> getSections() {
        return sections;
    }

    /**
     * reset y to top of the page
     */
    public void resetSectionY() {
        // Section positions are absolute, so the top of the page is the root origin's y.
        sectionY = originY;
    }

    /**
     * Collected data of a section that is written to the viewer stream.
     */
    static class Section2 {

        int nesting;

        private CharSequence groupKey;

        private CharSequence groupName;

        private int startY;

        private int endY;

        private int startLevel;

        private int endLevel;

        /**
         * groupName holds the group value and groupKey the section name. endY and endLevel stay 0
         * until endSection sets them.
         */
        Section2( int nesting, String groupValue, String sectionName, int yPos, int startLevel ) {
            this.nesting = nesting;
            this.groupName = groupValue;
            this.groupKey = sectionName;
            this.startY = yPos;
            this.startLevel = startLevel;
        }

        void write( MemoryStream target, int sectionNo ) {
            // Record 91 is followed by its content length. That length is inserted at temp once
            // the content is written.
            target.writeUTF8Int( 91 );
            int temp = target.size();
            target.writeUTF8Int( nesting );
            // 3 for a nested section that did not move and kept its depth, else 2
            int type = nesting > 0 && startLevel == endLevel && startY == endY ? 3 : 2;
            target.writeUTF8Int( type );
            target.writeUTF8Int( sectionNo );
            target.writeStringJava2( groupKey );
            target.writeStringJava2( groupName );
            target.writeUTF8Int( startY );
            target.writeUTF8Int( endY );
            target.writeUTF8Int( startLevel );
            target.writeUTF8Int( endLevel );
            // For example, 30 content bytes get the value 30 inserted before them.
            target.insertUTF8Int( temp, target.size() - temp );
        }
    }
}
