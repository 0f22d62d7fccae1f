/*
 * Turns document renderer callbacks into PostScript drawing commands, written to streams shared
 * through RenderState plus a private temp stream and overlay stream. drawCell switches from
 * primary mode to cell mode and records the main stream's length. In cell mode, fills and boxes go
 * to tempStream and document text to overlayStream. flushPage merges both and inserts them into
 * mainStream at the recorded offset. Absolute coordinates sum the element position, the state's
 * base, and the offset, cell and extra fields. Clips open in one call and close in its partner:
 * drawCell with flushPage, drawTextLine with resetTextState.
 */
package com.inet.report.renderer.postscript;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ImageElement;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.NumberPrefixElement;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.DocumentRenderer;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * This class generates Postscript output from the report.
 */
class PostScriptRenderer implements DocumentRenderer
{

    /**
     * Receives the background fills that fillRect makes in primary mode.
     */
    private final MemoryStream contentStream;

    /**
     * Collects cell-mode fills and cell boxes until flushPage inserts them into mainStream and
     * resets this stream.
     */
    private final MemoryStream tempStream;

    private final MemoryStream backStream;

    /**
     * Holds document text drawn in cell mode. flushPage appends it after tempStream's content, so
     * it lands after the backgrounds.
     */
    private final MemoryStream overlayStream;

    private final MemoryStream mainStream;

    private final MemoryStream graphicsStream;

    /**
     * Length of mainStream when the current cell began. flushPage inserts the buffered cell output
     * at this position, then sets it back to 0.
     */
    private int insertOffset;

    /**
     * Position of the last primary-mode fillRect. It is added to most absolute coordinates,
     * including those inside a cell.
     */
    private transient int offsetX;

    private boolean usePrimary;

    private transient int offsetY;

    /**
     * Set by drawCell and zeroed by flushPage; added to the coordinates of content drawn inside
     * the current cell.
     */
    private int cellX;

    private int cellY;

    /**
     * Position of the last cell-mode fillRect, cleared by flushPage.
     */
    private transient int extraX;

    private transient int extraY;

    /**
     * Absolute x, y, width and height of the last text line or image box. The image case of
     * drawElement clips to it, and resetTextState zeroes it.
     */
    private int[] drawBounds;

    /**
     * Absolute x, y, width and height of the image currently being drawn, rewritten on each image
     * call.
     */
    private int[] imageBounds;

    /**
     * Last primary fill color, or -1 when there is none. -1 has its top byte set, so it also
     * passes fillRect's transparency test.
     */
    private int backColor;

    /**
     * Cell-mode counterpart of backColor, reset to -1 by flushPage.
     */
    private int backColorAlt;

    /**
     * Copied from the last drawTextLine, passed to drawField for each text element, and zeroed by
     * resetTextState.
     */
    private int paramA;

    private int paramB;

    private boolean clipped;

    private final BoxDrawer boxDrawer;

    /**
     * Holds at most the one context made by the latest createGraphics call.
     */
    private ArrayList<PostScriptGraphics> graphicsList;

    private final RenderState renderState;

    /**
     * Four of the six streams come from the state. The temp and overlay streams belong to this
     * renderer and start empty, with insertOffset 0.
     */
    PostScriptRenderer( RenderState _state )
    {
        renderState = _state;
        backColor = -1;
        backColorAlt = -1;
        usePrimary = true;
        drawBounds = new int[4];
        imageBounds = new int[4];
        boxDrawer = new BoxDrawer( this );
        graphicsList = new ArrayList<PostScriptGraphics>();
        contentStream = _state.getContentStream();
        backStream = _state.getBackStream();
        mainStream = _state.getMainStream();
        graphicsStream = _state.getGraphicsStream();
        tempStream = new MemoryStream();
        overlayStream = new MemoryStream();
        insertOffset = 0;

        setPrimary( true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawHyperlink( int x, int y, int width, int height, DocStyle style, String url, String mailSubject,
                               boolean sendNow, boolean sendEncrypted ) throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRect( int x, int y, int width, int height, int color, boolean isDocument ) throws ReportException
    {
        // Position and color are stored before the transparency test, so even a transparent fill
        // moves the offsets that later calls use.
        MemoryStream outStream;
        if( usePrimary )
        {
            setOffsetX( x );
            setOffsetY( y );
            backColor = color;
            outStream = contentStream;
        }
        else
        {
            setExtraX( x );
            setExtraY( y );
            backColorAlt = color;
            outStream = tempStream;
        }

        // Any color with top byte 0xff is skipped here, for example 0xff123456.
        if( ( color & 0xff000000 ) == 0xff000000 ) // color is transparent
        {
            return;
        }

        // get offset
        int offsetX = getCellX();
        int offsetY = getCellY();
        // A cell-mode fill is placed relative to both the cell and the last primary fill: x = 10,
        // cellX = 200 and offsetX = 50 start it at 260 plus baseX.
        if( !usePrimary )
        {
            offsetX += getOffsetX();
            offsetY += getOffsetY();
        }
        // draw
        PathSegment.fillPath( outStream, PathSegment.rectangle(
            x + renderState.getBaseX() + offsetX, y + renderState.getBaseY() + offsetY, width, height ), 1, color );

        renderState.flushStream( outStream );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetBackColor() throws ReportException
    {
        // Only the primary color is cleared here; flushPage clears backColorAlt.
        if( usePrimary )
        {
            backColor = -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawAnchor( int layoutId, String anchorName, String resolvedAnchor ) throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawCell( int x, int y, int width, int height, DocStyle style, String tableName ) throws ReportException
    {
        setCellX( x );
        setCellY( y );
        setPrimary( false );
        // Taken before the clip below is written, so the cell box that flushPage inserts here
        // comes ahead of the save and the clip path.
        insertOffset = mainStream.getLength();
        MemoryStream outStream = tempStream;
        renderState.flushStream( outStream );
        // The box position passed is 0, 0 because cellX and cellY were just set to x and y. The
        // fill comes from the cell's own style, not from the last fillRect.
        boxDrawer.drawBox( x - getCellX(), y - getCellY(), width, height, renderState.getBaseX(), renderState.getBaseY(), style,
            style.getBackColor(), true, outStream );
        // draw a clipping rect;
        PostScriptOperators.writeClipRect( x + renderState.getBaseX() + getOffsetX(), y + renderState.getBaseY() + getOffsetY(),
            width, height, mainStream );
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
    public void flushPage() throws ReportException
    {
        // Restores first to close the clip drawCell opened, then returns to primary mode with all
        // cell offsets cleared.
        PostScriptOperators.restoreGraphicsState( mainStream );
        setCellX( 0 );
        setCellY( 0 );
        setExtraX( 0 );
        setExtraY( 0 );
        backColorAlt = -1;
        setPrimary( true );
        // Overlay text is placed after the temp content, so after insertion the cell text follows
        // the cell backgrounds.
        overlayStream.writeTo( tempStream );
        // Inserts at the offset drawCell recorded. If no cell was drawn since the last flush, the
        // offset is 0 and the buffer goes to the start of mainStream.
        mainStream.insertBytes( insertOffset, tempStream );
        // Both buffers are cleared only after the insert, so the next cell starts with empty ones.
        tempStream.reset();
        overlayStream.reset();
        insertOffset = 0;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void drawBorder( int x, int y, int width, int height, DocStyle style ) throws ReportException
    {
        boolean draw = false;
        boolean horz = false;
        boolean vert = false;
        // Zero width marks a vertical line and zero height a horizontal one. A zero-by-zero border
        // draws nothing, and one with neither zero is drawn with both flags false.
        if( width == 0 )
        {
            vert = true;
        }
        if( height == 0 )
        {
            horz = true;
        }
        if( vert && horz )
        {
            return;
        }
        renderState.flushStream( mainStream );
        int b = 0;
        int c = 0;
        {
            int _w = style.getLineWidth();
            if( _w >= 20 )
            {
                if( horz )
                {
                    b = _w / 2; // set the line at the middle
                }
                if( vert )
                {
                    c = _w / 2;
                }
            }
        }
        int clr = style.getLineColor();

        // Runs from (x, y) to (x + width - 1, y + height - 1) after all offsets are added, so a
        // horizontal border of width 100 covers 100 positions.
        PathData bline = PathSegment.line( x + c + renderState.getBaseX() + getOffsetX() + getCellX() + getExtraX(),
            y + b + renderState.getBaseY() + getOffsetY() + getCellY() + getExtraY(), x + width - 1 + c
                + renderState.getBaseX() + getOffsetX() + getCellX() + getExtraX(), y + height - 1 + b
                + renderState.getBaseY() + getOffsetY() + getCellY() + getExtraY() );
        if( draw )
        {
            BoxDrawer.drawPath( usePrimary ? backStream : overlayStream, bline, clr, style, horz );
        }
        else
        {
            BoxDrawer.drawPath( mainStream, bline, clr, style, horz );
        }
        if( style.getBorderStyle( horz ) == 2 ) // double line: create the second line
        {
            // The gap is 8/3 of the line width: width 30 gives 60 / 15 = 4.0, then 4.0 / 0.05 =
            // 80, and the int cast drops any fraction.
            int offset = ( int )( ( 2 * style.getLineWidth() / 15.0f ) / 0.05 );
            PathData aline;
            // A vertical pair is shifted along x and a horizontal pair along y. The second line
            // does not get the half-width shift b or c.
            if( vert )
            {
                aline = PathSegment.line( x + offset + getCellX() + renderState.getBaseX() + getOffsetX() + getExtraX(), y
                    + getCellY() + renderState.getBaseY() + getOffsetY() + getExtraY(), x + width - 1 + offset + getCellX()
                    + renderState.getBaseX() + getOffsetX() + getExtraX(), y + height - 1 + getCellY()
                    + renderState.getBaseY() + getOffsetY() + getExtraY() );
            }
            else
            {
                aline = PathSegment.line( x + getCellX() + getExtraX() + renderState.getBaseX() + getOffsetX(), y + offset
                    + getCellY() + renderState.getBaseY() + getOffsetY() + getExtraY(), x + width - 1 + getCellX()
                    + renderState.getBaseX() + getOffsetX() + getExtraX(), y + height - 1 + offset + getCellY()
                    + renderState.getBaseY() + getOffsetY() + getExtraY() );
            }
            if( draw )
            {
                BoxDrawer.drawPath( usePrimary ? backStream : overlayStream, aline, clr, style, horz );
            }
            else
            {
                BoxDrawer.drawPath( mainStream, aline, clr, style, horz );
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawText( int x, int y, int width, int height, DocStyle style, String text, String hrefTarget,
                          boolean isDocument ) throws ReportException
    {
        // Document text goes to backStream in primary mode and to overlayStream in cell mode;
        // everything else goes straight to mainStream.
        MemoryStream outStream = mainStream;
        if( isDocument )
        {
            if( usePrimary )
            {
                outStream = backStream;
            }
            else
            {
                outStream = overlayStream;
            }
        }
        renderState.flushStream( outStream );
        // Only the box around the text is drawn here, with the current mode's fill color as its
        // known background.
        boxDrawer.drawBox( x, y, width, height, renderState.getBaseX(), renderState.getBaseY(), style, usePrimary ? backColor
                                                                                                                  : backColorAlt,
            false, outStream );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawTextLine( int x, int y, int width, int height, boolean ascending, DocStyle style, int _paramA,
                              int _paramB, String text, String hrefTarget, boolean isDocument ) throws ReportException
    {
        // Stored for drawElement, which passes them to the text renderer for each text field on
        // this line.
        paramA = _paramA;
        paramB = _paramB;
        MemoryStream outStream = mainStream;
        renderState.flushStream( outStream );
        boxDrawer.drawBox( x, y, width, height, renderState.getBaseX(), renderState.getBaseY(), style, usePrimary ? backColor
                                                                                                                  : backColorAlt,
            true, outStream );
        // Absolute bounds kept for the image case of drawElement, which clips to them.
        drawBounds[0] = x + renderState.getBaseX() + getOffsetX() + getCellX() + getExtraX();
        drawBounds[1] = y + renderState.getBaseY() + getOffsetY() + getCellY() + getExtraY();
        drawBounds[2] = width;
        drawBounds[3] = height;
        // Leaves a save and clip open on mainStream; resetTextState writes the matching restore.
        PostScriptOperators.writeClipRect( x + renderState.getBaseX() + getOffsetX() + getCellX() + getExtraX(), y
            + renderState.getBaseY() + getOffsetY() + getCellY() + getExtraY(), width, height, outStream );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetTextState() throws ReportException
    {
        // Closes the clip drawTextLine opened and clears what it stored, so an image drawn outside
        // a text line gets a zero-sized clip.
        PostScriptOperators.restoreGraphicsState( mainStream );
        paramA = 0;
        paramB = 0;
        drawBounds[0] = 0;
        drawBounds[1] = 0;
        drawBounds[2] = 0;
        drawBounds[3] = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawElement( LayoutElement element, int offsetX, int offsetY, int zOrder ) throws ReportException
    {
        // With no temp stream in the state, the main stream is flushed first, because text will
        // then be written to it directly.
        if( renderState.getTempStream() == null )
        {
            renderState.flushStream( renderState.getMainStream() );
        }
        MemoryStream outStream;
        switch( element.getElementType() )
        {
            // Element types are matched by numeric code, and types other than 1, 3, 4 and 6 are
            // ignored.
            case 1: // text
                outStream = renderState.getTempStream();
                if( outStream == null )
                {
                    outStream = renderState.getMainStream();
                }
                // paramA and paramB come from the last drawTextLine, or are 0 after
                // resetTextState.
                renderState.getTextRenderer().drawField( element, offsetX, offsetY, zOrder, paramA, paramB, outStream );
                if( renderState.getTextRenderer().getBullets() != null )
                {
                    renderState.getTextRenderer().flushBullets();
                }
                break;
            case 6: // image
                renderState.flushStream( renderState.getMainStream() );
                ImageElement e = ( ImageElement )element;
                // Image x includes extraX and y includes extraY.
                imageBounds[0] = offsetX + renderState.getBaseX() + getOffsetX() + getCellX() + getExtraX();
                imageBounds[1] = offsetY + renderState.getBaseY() + getOffsetY() + getCellY() + getExtraY();
                // Element size is multiplied by 15: an image 40 wide gets a width of 600.
                imageBounds[2] = e.getWidth() * 15;
                imageBounds[3] = e.getHeight() * 15;
                // Clips to the enclosing text line's drawBounds, not to the image bounds. The
                // restoreGraphicsState below closes this clip.
                PostScriptOperators.writeClipRect( drawBounds[0], drawBounds[1], drawBounds[2], drawBounds[3],
                    renderState.getMainStream() );
                // create the move op
                renderState.getMainStream().writeString(
                    offsetX + renderState.getBaseX() + getOffsetX() + getCellX() + getExtraX() + " " + " " + ( offsetY + renderState.getBaseY()
                        + getOffsetY() + getCellY() + getExtraY() ) + " m" + "\n" );
                renderState.getImageDrawer().drawImageData( e.getImage(), imageBounds, renderState.getMainStream(), null,
                    true, false, null );
                PostScriptOperators.restoreGraphicsState( renderState.getMainStream() );
                break;
            // Numbering and bullets write nothing here; they update or draw through the text
            // renderer.
            case 4: // numbering
                NumberPrefixElement npe = ( NumberPrefixElement )element;
                renderState.getTextRenderer().updateNumberPrefix( npe );
                break;
            case 3: // bullet
                BulletChunk bt = ( BulletChunk )element;
                renderState.getTextRenderer().drawBullet( bt, offsetX, offsetY, zOrder );
                break;
            default:
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] drawImageData( Image image, byte[] source, String url, Rectangle box, Rectangle imgbox,
                                 DocStyle style, String hrefTarget, String sourceName, String encoding )
        throws ReportException
    {
        // The graphics stream is flushed, but everything below goes to the main stream.
        renderState.flushStream( renderState.getGraphicsStream() );
        // first draw the image box
        if( style.getBackColor() == -1 )
        {
            style.setBackColor( usePrimary ? backColor : backColorAlt );
        }
        boxDrawer.drawBox( box.x, box.y, box.width, box.height, renderState.getBaseX(), renderState.getBaseY(), style,
            usePrimary ? backColor : backColorAlt, true, renderState.getMainStream() );
        // The outer box is stored in drawBounds, while the clip below uses the inner image box.
        drawBounds[0] = box.x + renderState.getBaseX() + getOffsetX() + getCellX() + getExtraX();
        drawBounds[1] = box.y + renderState.getBaseY() + getOffsetY() + getCellY() + getExtraY();
        drawBounds[2] = box.width;
        drawBounds[3] = box.height;

        // now draw the image inside it.
        imageBounds[0] = imgbox.x + renderState.getBaseX() + getOffsetX() + getCellX() + getExtraX();
        imageBounds[1] = imgbox.y + renderState.getBaseY() + getOffsetY() + getCellY() + getExtraY();
        imageBounds[2] = imgbox.width;
        imageBounds[3] = imgbox.height;
        MemoryStream outStream = renderState.getMainStream();
        PostScriptOperators.writeClipRect( imageBounds[0], imageBounds[1], imageBounds[2], imageBounds[3], outStream );
        // create the move op
        outStream.writeString( imageBounds[0] + " " + " " + imageBounds[1] + " m" + "\n" );
        // With no image, only the box, clip, move and restore are written. The flag passed after
        // url is true only when url is null.
        if( image != null )
        {
            renderState.getImageDrawer().drawImageData( image, imageBounds, outStream, url, url == null, false, null );
        }
        PostScriptOperators.restoreGraphicsState( outStream );
        // Returns the source bytes as they were passed in.
        return source;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int w, int h, DocStyle style, String shapeType,
                                      String extraInformation ) throws ReportException
    {
        // The background box goes to the graphics stream, not to the main stream.
        renderState.flushStream( graphicsStream );
        // first create the retangle of background
        boxDrawer.drawBox( x, y, w, h, renderState.getBaseX(), renderState.getBaseY(), style, usePrimary ? backColor
                                                                                                         : backColorAlt,
            true, graphicsStream );
        PostScriptGraphics g2 = null;
        if( !isClipped() )
        {
            // The context origin adds the offset, cell and extra fields but not the state's base,
            // unlike the other drawing methods.
            g2 = new PostScriptGraphics( x + getOffsetX() + getCellX() + getExtraX(), y + getOffsetY() + getCellY()
                + getExtraY(), w, h, renderState );
            if( g2 != null ) // set the clip of the graphics context
            {

                // Uses integer division, so the clip is w / 15 by h / 15: w = 310 gives 20.
                Rectangle2D.Double clip = new Rectangle2D.Double( 0, 0, w / 15, h / 15 );
                g2.setClip( clip );
            }
        }

        // Cleared on every call, so the list keeps only this context, or stays empty when the
        // renderer is clipped and null is returned.
        graphicsList.clear();
        if( g2 != null )
        {
            graphicsList.add( g2 );
        }
        return g2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finishOutput() throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportError( Graphics2D graphics2D, Exception e )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDashPattern( int dotLength, int[] spaceLength ) throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawFormattedText( int x, int y, int w, int h, DocStyle style, int _paramA, String[] _lines,
                                   StyledFontKey styledFont, String hrefTarget ) throws ReportException
    {
        // Formatted text, signatures and unsupported features all stop the export with a
        // ReportException carrying code 0.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawSignature( int x, int y, int w, int h, DocStyle docStyle, CertificateInfo certInfo )
            throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unsupportedFeature() throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * Chooses which stream, offset fields and fill color fillRect, drawText and the box-drawing
     * calls use.
     */
    protected void setPrimary( boolean state )
    {
        usePrimary = state;
    }

    protected boolean isPrimary()
    {
        return usePrimary;
    }

    private void setOffsetX( int offsetX )
    {
        this.offsetX = offsetX;
    }

    protected int getOffsetX()
    {
        return offsetX;
    }

    private void setOffsetY( int offsetY )
    {
        this.offsetY = offsetY;
    }

    protected int getOffsetY()
    {
        return offsetY;
    }

    private void setExtraX( int offsetX )
    {
        extraX = offsetX;
    }

    protected int getExtraX()
    {
        return extraX;
    }

    private void setExtraY( int offsetY )
    {
        extraY = offsetY;
    }

    protected int getExtraY()
    {
        return extraY;
    }

    private void setCellX( int cellOffsetX )
    {
        cellX = cellOffsetX;
    }

    protected int getCellX()
    {
        return cellX;
    }

    private void setCellY( int cellOffsetY )
    {
        cellY = cellOffsetY;
    }

    protected int getCellY()
    {
        return cellY;
    }

    protected int getBackColor()
    {
        return backColor;
    }

    protected int getBackColorAlt()
    {
        return backColorAlt;
    }

    protected ArrayList<PostScriptGraphics> getGraphicsList()
    {
        return graphicsList;
    }

    boolean isClipped()
    {
        return clipped;
    }

}
