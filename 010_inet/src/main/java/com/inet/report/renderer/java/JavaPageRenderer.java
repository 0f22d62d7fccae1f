/*
 * Records a page as draw commands into a DrawCommandSet and, alongside, builds a list of
 * GroupRecord entries with vertical start and end positions. Coordinates arrive relative to an
 * origin set by setOrigin; drawRectangle and drawText push a shifted offset on a stack, which
 * beginGroup and beginLink pop again, so those calls must pair up. drawText switches output to a
 * nested command set, and beginLink flushes that set back into the root's line buffer. drawLink
 * opens a group at the current pageY and scale, flush closes the innermost one, and
 * ErrorDataWriter.serializeGroups writes the list out as block 90.
 */
package com.inet.report.renderer.java;

import com.inet.font.layout.StyledFontKey;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.BaseUtils;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ImageElement;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.PageRenderer;
import com.inet.report.util.ImageUtils;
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
 * This renderer writes draw commands into a {@link DrawCommandSet} using a
 * CcRecordingGraphics context.
 */
public class JavaPageRenderer implements PageRenderer {

    /**
     * One group entry; start values are fixed at construction, while endPos and endLevel stay 0
     * until flush closes the entry.
     */
    static class GroupRecord {

        int level;

        private CharSequence label;

        private CharSequence groupName;

        private int startPos;

        private int endPos;

        private int startLevel;

        private int endLevel;

        /**
         * The level-0 records built here and in createDefaultErrorData start at position 0 with
         * startLevel 1 and are never put on groupStack, so their end values remain 0.
         */
        GroupRecord( int level, String groupName, String label, int startPos, int startLevel ) {
            this.level = level;
            this.groupName = groupName;
            this.label = label;
            this.startPos = startPos;
            this.startLevel = startLevel;
        }

        /**
         * Writes block tag 91, then the fields, then inserts the byte length of the fields in
         * front of them at pos, the same length-prefix pattern ErrorDataWriter uses for its
         * blocks.
         */
        void writeTo( MemoryStream ms, int index ) {
            ms.writeUTF8Int( 91 );
            int pos = ms.size();
            ms.writeUTF8Int( level );
            // The kind is 3 only for a nested entry whose start and end coincide, e.g. level 2,
            // startPos = endPos = 1200, startLevel = endLevel = 1; level 0 always gives 2.
            ms.writeUTF8Int( ( level > 0 && startLevel == endLevel && startPos == endPos ) ? 3 : 2 );
            ms.writeUTF8Int( index );
            ms.writeStringJava2( label );
            ms.writeStringJava2( groupName );
            ms.writeUTF8Int( startPos );
            ms.writeUTF8Int( endPos );
            ms.writeUTF8Int( startLevel );
            ms.writeUTF8Int( endLevel );
            ms.insertUTF8Int( pos, ms.size() - pos );
        }
    }

    /**
     * Outermost command set; beginLink always returns output here.
     */
    private DrawCommandSet rootTarget;

    /**
     * Either rootTarget or the nested set created by the last drawText.
     */
    private DrawCommandSet currentTarget;

    private CcRecordingGraphics graphics;

    /**
     * Saved copies of offset; each pushOffset needs a matching popOffset, and popping an empty
     * stack throws EmptyStackException.
     */
    private Stack<Point> offsetStack = new Stack<Point>();

    /** The current base point. */
    private Point offset;

    /**
     * Set by setOrigin and subtracted again wherever absolute offsets are turned back into
     * origin-relative ones.
     */
    private int originX, originY;

    /** Position of the nested target relative to the origin */
    private int shiftX, shiftY;

    /**
     * textOffset and textMode hold the last drawFormattedText arguments, which later drawElement
     * calls reuse.
     */
    private int textOffset;

    private int textMode;

    /** Buffer length before the last graphics context was created */
    private int streamMark;

    /**
     * Every record in creation order; index 0 is the root record from the constructor, and
     * getGroups hands out this live list.
     */
    private List<GroupRecord> groups = new ArrayList<GroupRecord>();

    /**
     * Groups opened by drawLink that flush has not closed yet.
     */
    private Stack<GroupRecord> groupStack = new Stack<GroupRecord>();

    /**
     * Vertical position stamped into group starts and ends; startPage resets it and drawRectangle
     * advances it.
     */
    private int pageY;

    /**
     * Recorded as startLevel and endLevel of groups, so setScale must be called before the
     * drawLink or flush it should affect.
     */
    private int scale = 1;

    /**
     * Create a new page renderer.
     * 
     * @param targetStream the target stream
     */
    public JavaPageRenderer( DrawCommandSet targetStream ) {
        this.rootTarget = targetStream;
        this.currentTarget = targetStream;
        this.graphics = new CcRecordingGraphics( targetStream.getLineCommands() );
        this.offset = targetStream.getOffset();
        // Root record so the list always has an entry even if no link is drawn.
        groups.add( new GroupRecord( 0, "", null, 0, 1 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endSection() throws ReportException {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRectangle( int x, int y, int width, int height, int color, boolean frame ) throws ReportException {
        currentTarget.getLineCommands();
        // With originY = 500, y = 100 and shiftY = 0 the offset becomes y 600; with height 300
        // pageY then becomes 900.
        pushOffset( x + shiftX, y + shiftY );
        // The border is skipped for the color value 0xFFFFFFFF, and is drawn at 0,0 relative to
        // the new offset.
        if( color != 0xFFFFFFFF ) {
            currentTarget.getBaseCommands().drawBorder( 0, 0, width, height, new DocStyle( color ), false, false );
        }
        // pageY only advances for rectangles outside a drawText nesting; after drawText sets
        // shiftY it is left alone until beginLink clears the shift.
        if( shiftY == 0 ) {
            pageY = offset.y + height;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawText( int x, int y, int width, int height, DocStyle style, String text ) throws ReportException {
        // Converts the current absolute offset back to origin-relative form so pushOffset, which
        // adds the origin again, yields the absolute position plus x and y.
        int newX = x + ( offset.x - originX );
        int newY = y + ( offset.y - originY );
        pushOffset( newX, newY );
        // The shift is added to later drawRectangle positions so they land inside this nested
        // area.
        shiftX = newX;
        shiftY = newY;
        DrawCommandWriter dcw = currentTarget.getLineCommands();
        dcw.drawBorder( 0, 0, width, height, style, true, false );
        // The border goes out before reset and the string after it.
        dcw.reset();
        dcw.drawString( 0, 0, width, height, text );
        // Following draw calls go to a new set sharing this writer's owner and the current offset,
        // until beginLink merges it back.
        currentTarget = new DrawCommandSet( dcw.getOwner(), offset );
        graphics.attach( dcw );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginLink() throws ReportException {
        // Undoes drawText: restore the offset, then copy the nested set into the root line buffer
        // before switching currentTarget, since after the switch the nested set is no longer
        // reachable.
        popOffset();
        currentTarget.getLineCommands().reset();
        currentTarget.flushTo( rootTarget.getLineCommands().getBuffer() );
        currentTarget = rootTarget;
        DrawCommandWriter lcw = rootTarget.getLineCommands();
        lcw.reset();
        lcw.endBlock();
        graphics.attach( lcw );
        // Clearing the shift lets drawRectangle update pageY again.
        shiftX = shiftY = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLink( int level, String group, String target ) throws ReportException {
        // A target beginning with "instance" is cut down to the part from the first '&' onward,
        // e.g. "instance=4&page=2" becomes "&page=2"; such a target must contain '&', since
        // substring(-1) throws.
        if( target.startsWith( "instance" ) ) {
            target = target.substring( target.indexOf( '&' ) );
        }
        // The group starts at the current pageY with the current scale as its level, and is both
        // listed and made the innermost open group.
        GroupRecord group2 = new GroupRecord( level, group, target, pageY, scale );
        groupStack.push( group2 );
        groups.add( group2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endGroup() throws ReportException {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() {
        // Closes the innermost group opened by drawLink at the current pageY and scale; calling it
        // with no open group throws EmptyStackException.
        GroupRecord group = groupStack.pop();
        group.endPos = pageY;
        group.endLevel = scale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginGroup() throws ReportException {
        // Restores the offset saved by a preceding drawRectangle.
        popOffset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginPage() throws ReportException {
        DrawCommandWriter dcw = currentTarget.getLineCommands();
        // Pending underline and strike-through are written before the block is ended so they stay
        // inside it.
        dcw.flushUnderline();
        dcw.flushStrikeThrough();
        dcw.endBlock();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawFormattedText( int x, int y, int clip, int clip2, boolean newLine, DocStyle style, int f, int lineCount, String objName, String text,
                                   boolean bookmark ) throws ReportException {
        DrawCommandWriter dcw = currentTarget.getLineCommands();
        // Stored so drawElement text and bullets drawn afterwards use the same mode and line
        // offset.
        textMode = f;
        textOffset = lineCount;
        dcw.drawBorder( x, y, clip, clip2, style, true, true );
        // An object marker of kind 1 is added only for named objects.
        if( objName != null ) {
            dcw.drawObject( x, y, clip, clip2, (byte)1, objName, text );
        }
        dcw.drawString( x, y, clip, clip2, text );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBox( int x, int y, int width, int height, DocStyle style ) throws ReportException {
        // Drawn as a single line from the top-left to the bottom-right corner of the given area.
        currentTarget.getLineCommands().drawLine( x, y, x + width, y + height, style );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawTextBlock( int x, int y, int clip, int clip2, DocStyle style, int format, String[] text, StyledFontKey skey, String objName ) throws ReportException {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawMultilineText( int x, int y, int clip, int clip2, DocStyle style, String obName, String text, boolean disabled, boolean bold ) {
        // The arrow image takes the area size and the style's fore color, then goes into the
        // stream as PNG bytes before the text and a kind 2 object marker.
        BufferedImage arrowImage = ImageUtils.createArrowImage( clip, clip2, RDC.toJavaColor( style.getForeColor() ), disabled, bold );
        DrawCommandWriter dcw = currentTarget.getLineCommands();
        dcw.drawBorder( x, y, clip, clip2, style, false, false );
        dcw.drawImage3( PNGEncoder.getPNGImageData( (Image)arrowImage ), x, y, clip, clip2 );
        dcw.drawString( x, y, clip, clip2, text );
        dcw.drawObject( x, y, clip, clip2, (byte)2, obName, text );
        dcw.endBlock();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawSignature( int x, int y, int width, int height, DocStyle style, CertificateInfo certificateInfo ) throws ReportException {}

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] renderImage( Image im, byte[] rtfHeader, String rtf, Rectangle borderRect, Rectangle imageRect, DocStyle imageInBoxStyle, String linkTarget,
                               String objectName, String objectType ) throws ReportException {
        DrawCommandWriter dcw = currentTarget.getLineCommands();
        if( imageInBoxStyle != null ) {
            dcw.drawBorder( borderRect.x, borderRect.y, borderRect.width, borderRect.height, imageInBoxStyle, true, false );
        }
        // Returns null without drawing an image when neither an Image nor encoded bytes are given;
        // only the optional border is written then. Given bytes must hold at least four entries
        // for the signature test.
        if( im != null || rtfHeader != null ) {
            byte[] data;
            // data that already starts with the PNG signature is used as is
            if( rtfHeader != null && rtfHeader[0] == -119 && rtfHeader[1] == 80 && rtfHeader[2] == 78 && rtfHeader[3] == 71 ) {
                data = rtfHeader;
            } else {
                if( im == null ) {
                    try {
                        // Bytes that are not already PNG are decoded with ImageIO and re-encoded
                        // below; a read failure is logged and yields null with nothing drawn past
                        // the border.
                        im = ImageIO.read( new ByteArrayInputStream( rtfHeader ) );
                    } catch( IOException e ) {
                        BaseUtils.error( e );
                        return null;
                    }
                }

                data = PNGEncoder.getPNGImageData( im );
            }
            if( objectName != null ) {
                dcw.drawObject( imageRect.x, imageRect.y, imageRect.width, imageRect.height, (byte)1, objectName, objectType );
            }
            dcw.drawImage3( data, imageRect.x, imageRect.y, imageRect.width, imageRect.height );
            dcw.drawString( borderRect.x, borderRect.y, borderRect.width, borderRect.height, objectType );
            dcw.endBlock();
            // The returned array is exactly the PNG data written into the stream.
            return data;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int clip, int clip2, DocStyle style, String objectName, String linkTarget ) throws ReportException {
        DrawCommandWriter dcw = currentTarget.getLineCommands();
        // Buffer size before anything for this context is written, so reportError can drop the
        // border, string, marker and all recorded graphics together.
        streamMark = dcw.getBuffer().size();
        dcw.drawBorder( x, y, clip, clip2, style, true, false );
        if( linkTarget != null ) {
            dcw.drawString( x, y, clip, clip2, linkTarget );
        }
        if( objectName != null ) {
            dcw.drawObject( x, y, clip, clip2, (byte)1, objectName, linkTarget );
        }

        CcRecordingGraphics g2d = graphics.deriveContext();
        g2d.attach( dcw );
        // Rounds the area down to a multiple of 15, e.g. 1000 becomes 990, giving a device clip of
        // 990 / 15 + 1 = 67 units.
        clip = clip / 15 * 15;
        clip2 = clip2 / 15 * 15;

        // User units are 15 renderer units each; a user x of 2 with x = 300 and offset.x = 1500
        // maps to originX + 15 * (2 + (300 + 1500 - originX) / 15) = 1830.
        AffineTransform tr = new AffineTransform( 15f, 0f, 0f, 15f, originX, originY );
        tr.concatenate( new AffineTransform( 1, 0, 0, 1, ( x + offset.x - originX ) / 15., ( y + offset.y - originY ) / 15. ) );
        g2d.setDeviceTransform( tr );
        g2d.setDeviceClip( new Rectangle( 0, 0, clip / 15 + 1, clip2 / 15 + 1 ) );
        return g2d;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawTextWithFont( int x, int y, int clip, int clip2, DocStyle style, String javaScript, String caption, boolean topMost ) throws ReportException {
        // topMost chooses the overlay writer instead of the line writer; only a border is written.
        DrawCommandWriter dcw = ( topMost ? currentTarget.getOverlayCommands() : currentTarget.getLineCommands() );
        dcw.drawBorder( x, y, clip, clip2, style, false, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportError( Graphics2D g, Exception e ) {
        // discard drawing commands
        currentTarget.getLineCommands().getBuffer().setLength( streamMark );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawElement( LayoutElement layoutElement, int left, int top, int width ) throws ReportException {
        // Element types other than 1, 3 and 6 produce no output.
        switch( layoutElement.getElementType() ) {
            case 1: // text
                drawText( left, top, (TextChunk)layoutElement, width );
                break;

            case 3: // bullet
                drawShape( left, top, (BulletChunk)layoutElement, width );
                break;

            case 6: // image
                ImageElement element = (ImageElement)layoutElement;
                DrawCommandWriter dcw = currentTarget.getLineCommands();
                // Image width and height are multiplied by 15, the factor createGraphics uses
                // between its user units and renderer units.
                dcw.drawImage3( PNGEncoder.getPNGImageData( element.getImage() ), left, top, element.getWidth() * 15, element.getHeight() * 15 );
                break;
        }
    }

    /**
     * Draws a bullet shape or list number on the graphics context.
     * 
     * @param left the left position where the bullet has to be drawn
     * @param top the top position where the bullet has to be drawn
     * @param layoutElement the bullet element
     * @param width the drawable width
     */
    private void drawShape( int left, int top, BulletChunk layoutElement, int width ) {
        // Shapes go through the recording graphics at offset-adjusted positions, raised by the
        // bullet size; numbered kinds 5 to 9 are written as text instead.
        switch( layoutElement.getIndex() ) {
            case 1: // square
                top -= layoutElement.getBulletSize();
                graphics.fillRect( left + offset.x, top + offset.y, 75, 75 );
                break;
            case 2: // circle
                top -= layoutElement.getBulletSize();
                graphics.drawArc( left + offset.x, top + offset.y, 90, 90, 0, 360 );
                break;
            case 5: // numbered lists
            case 6:
            case 7:
            case 8:
            case 9:
                StyledFontKey skey = layoutElement.getFont();
                // The number is followed by ". ", and its width is measured on that whole string.
                String s = ListChunk.formatListNumber( layoutElement.getValue(), layoutElement.getIndex() ) + ".";
                s += " ";
                int width0;
                int color;
                if( skey != null ) {
                    color = skey.getColor();
                    width0 = skey.getFont().stringWidth( s );
                } else {
                    // Without a font the element's default width and color 0 are used.
                    width0 = layoutElement.getDefaultWidth();
                    color = 0;
                }
                // Bullet text always passes 0 as the line offset, unlike drawText, which passes
                // textOffset.
                currentTarget.getLineCommands().drawText( s, left, top, width, width0, textMode, color, 0, skey );
                break;
            default:
                top -= layoutElement.getBulletSize();
                graphics.fillArc( left + offset.x, top + offset.y, 90, 90, 0, 360 );
        }
    }

    /**
     * Draws an element representing a slice of formatted text on the graphics
     * context.
     * 
     * @param left the left position where the text has to be drawn
     * @param top the top position where the text has to be drawn
     * @param element An element representing a slice of formatted text.
     * @param width the drawable width
     */
    private void drawText( int left, int top, TextChunk element, int width ) {
        String text = element.getText();
        int textWidth = element.getWidth();
        // Null or empty text, or a width of 0 or less, writes nothing.
        if( text == null || text.length() == 0 || textWidth <= 0 ) {
            return;
        }
        DrawCommandWriter dcw = currentTarget.getLineCommands();
        dcw.drawText( text, left, top, width, textWidth, textMode, element.getColor(), textOffset, element.getFont() );
    }

    /** Sets the base point for offset */
    public void setOrigin( int x, int y ) {
        // Also moves offset to the origin, dropping any shift applied by pushOffset; the saved
        // stack itself is kept.
        originX = x;
        originY = y;
        offset.x = originX;
        offset.y = originY;
    }

    public void setScale( int scale ) {
        this.scale = scale;
    }

    /**
     * @return the groups
     */
    public List<GroupRecord> getGroups() {
        return groups;
    }

    /**
     * Initialize the position required for group extraction.
     */
    public void startPage() {
        // Reads originY, so setOrigin must come first for the page.
        pageY = originY;
    }

    private void pushOffset( int x, int y ) {
        // Saves a copy, because offset itself is changed in place below.
        offsetStack.push( new Point( offset ) );
        offset.setLocation( x + originX, y + originY );
    }

    private void popOffset() {
        offset.setLocation( offsetStack.pop() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolygon( int num, int[] points ) throws ReportException {}
}
