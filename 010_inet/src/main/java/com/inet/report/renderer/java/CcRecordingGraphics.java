package com.inet.report.renderer.java;

import com.inet.font.FontManager;
import com.inet.font.layout.LayoutFont;
import com.inet.graphics.GraphicsBase;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.PictureUtil;
import com.inet.shared.utils.MemoryStream;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * Implementation of Graphics using the "compressed commands" binary
 * representation. To be used in combination with
 * {@link DrawCommandWriter}.
 */
class CcRecordingGraphics extends GraphicsBase
{

    /**
     * The sink to write to.
     */
    private DrawCommandWriter sink;

    /**
     * The CcColor used for fonts, fill, stroke, borders.
     */
    private int ccColor;

    /**
     * The optional paint used for fonts, fill, stroke, borders.
     */
    private Paint ccPaint;

    /**
     * Stream that receives the recorded commands.
     */
    private MemoryStream stream;

    /**
     * The font metrics.
     */
    private FontMetrics fontMetrics;

    /**
     * A unique context ID.
     */
    private int contextId;

    /**
     * The current device transform, taken into account for clipping.
     */
    private AffineTransform deviceTransform;

    /**
     * New instance.
     *
     * @param sink the sink to write to
     */
    CcRecordingGraphics( DrawCommandWriter sink )
    {
        // A new instance keeps contextId 0. That marks the base context, which dispose leaves
        // alone. Only deriveContext assigns a positive id.
        attach( sink );
    }

    /**
     * Change the underlying sink.
     *
     * @param sink the sink to write to
     */
    public void attach( DrawCommandWriter sink )
    {
        // The sink and its buffer are switched together. Records are opened and closed through the
        // sink, but their fields are written straight into stream, so both must belong to the same
        // writer.
        this.sink = sink;
        this.stream = sink.getBuffer();
    }

    /**
     * Write opcode and length place holder.
     *
     * @param opcode the opcode
     */
    private final void writeOpcode( int opcode )
    {
        sink.beginRecord( opcode );
    }

    /**
     * Finish the current record.
     */
    private final void endRecord()
    {
        sink.endRecord();
    }

    /**
     * Write a rectangle to the output.
     *
     * @param x x position in point
     * @param y y position in point
     * @param width width in point
     * @param height height in point
     */
    private final void writeRect( int x, int y, int width, int height )
    {
        sink.writeRect( x, y, width, height );
    }

    /**
     * Clearing ccPaint makes a plain color override any gradient or texture set earlier, because
     * every drawing call passes both values to the sink.
     */
    @Override
    public final void setColor( Color color )
    {
        super.setColor( color );
        ccColor = ColorUtils.toCcColor( color );
        ccPaint = null;
    }

    @Override
    public void setPaint( Paint paint )
    {
        super.setPaint( paint );
        // Only gradient and texture paints are kept as ccPaint. The sink receives them alongside
        // ccColor.
        if( paint instanceof GradientPaint || paint instanceof TexturePaint )
        {
            ccPaint = paint;
        }
        else
        {
            ccPaint = null;
            // A plain Color is accepted without error. This method itself leaves ccColor
            // unchanged.
            if( paint instanceof Color )
            {
                return;
            }
            // Any other paint type ends in throwNotSupported, after ccPaint has been cleared and
            // super has stored the paint.
            throwNotSupported( "setPaint(" + paint.getClass().getName() + ")" );
        }
    }

    @Override
    public final void setComposite( Composite comp )
    {
        // An equal composite writes nothing, so repeated calls with the same value do not add
        // records.
        if( comp.equals( getComposite() ) )
        {
            return;
        }
        super.setComposite( comp );
        if( comp instanceof AlphaComposite )
        {
            AlphaComposite ac = (AlphaComposite)comp;
            // Record 109 holds the Porter-Duff rule followed by the alpha as a float.
            writeOpcode( 109 );
            stream.writeUTF8Int( ac.getRule() );
            stream.writeFloat( ac.getAlpha() );
            endRecord();
        }
        else
        {
            throwNotSupported( "Composite class:" + comp.getClass().getName() );
        }
    }

    /**
     * Sets the stroke attributes for rendering lines when primitives are
     * stroked. This attribute takes effect on all the subsequent invocations
     * of the stroke() method.
     *
     * @param stroke a BasicStroke that describes the shape of the line to render
     */
    @Override
    public final void setStroke( Stroke stroke )
    {
        super.setStroke( stroke );
        // Strokes other than BasicStroke are stored by super but produce no record.
        if( stroke instanceof BasicStroke )
        {
            BasicStroke bs = (BasicStroke)stroke;
            sink.setOpacity( contextId );
            writeOpcode( 108 );
            stream.writeFloat( bs.getLineWidth() );
            stream.writeUTF8Int( bs.getEndCap() );
            stream.writeUTF8Int( bs.getLineJoin() );
            stream.writeFloat( bs.getMiterLimit() );
            float[] dash = bs.getDashArray();
            // A missing dash array is written as count -1 so it stays distinct from an empty array
            // of length 0. In both cases the loop writes no values. The fields follow in the order
            // width, cap, join, miter limit, dash count, dashes, phase.
            int len = dash == null ? -1 : dash.length;
            stream.writeUTF8Int( len );
            for( int i = 0; i < len; i++ )
            {
                stream.writeFloat( dash[i] );
            }
            stream.writeFloat( bs.getDashPhase() );
            endRecord();
        }
    }

    /**
     * Sets the current font to the specified font.
     */
    @Override
    public final void setFont( Font f )
    {
        Font cur = getFont();
        // A null font is ignored, and an equal font keeps the cached metrics. Only a real change
        // invalidates them.
        if( f != null && !f.equals( cur ) )
        {
            fontMetrics = null;
            super.setFont( f );
        }
    }

    /**
     * This returns a FontMetrics object for the given font.
     */
    @Override
    public final FontMetrics getFontMetrics()
    {
        if( fontMetrics == null )
        {
            Font f = getFont();
            // Metrics are built lazily from FontManager using the integer size from getSize, so a
            // fractional font size is not kept here.
            fontMetrics = FontManager.getFontMetrics( FontManager.getFont( f.getName(), f.getStyle(), f.getSize() ) );
        }
        return fontMetrics;
    }

    /**
     * Draws a line, using the current color, between the points (x1,y1) and
     * (x2,y2) in this graphics context's coordinate system.
     */
    @Override
    public final void drawLine( int x1, int y1, int x2, int y2 )
    {
        sink.setOpacity( contextId );
        // Outlines go through setForePaint and fills through setBackPaint. Both pass the same
        // ccColor and ccPaint.
        sink.setForePaint( ccColor, ccPaint );
        writeOpcode( 32 );
        stream.writeUTF8Int( x1 );
        stream.writeUTF8Int( y1 );
        stream.writeUTF8Int( x2 );
        stream.writeUTF8Int( y2 );
        endRecord();
    }

    @Override
    public final void fillRect( int x, int y, int width, int height )
    {
        sink.setOpacity( contextId );
        sink.setBackPaint( ccColor, ccPaint );
        // This opcode is written straight into the stream instead of through writeOpcode, so no
        // beginRecord/endRecord pair surrounds it. sink.writeRect supplies the four values that
        // follow. drawRect, drawOval, fillOval and both polygon variants use the same form.
        stream.writeUTF8Int( 35 );
        writeRect( x, y, width, height );
    }

    /**
     * Draws the outline of the specified rectangle. The left and right edges of
     * the rectangle are at <b>x</b> and <b>x + width</b>. The top and bottom
     * edges of the rectangle are at <b>y</b> and <b>y + height</b>. The
     * rectangle is drawn using the graphics context's current color.
     */
    @Override
    public final void drawRect( int x, int y, int width, int height )
    {
        sink.setOpacity( contextId );
        sink.setForePaint( ccColor, ccPaint );
        stream.writeUTF8Int( 33 );
        writeRect( x, y, width, height );
    }

    @Override
    public final void drawOval( int x, int y, int width, int height )
    {
        sink.setOpacity( contextId );
        sink.setForePaint( ccColor, ccPaint );
        stream.writeUTF8Int( 41 );
        writeRect( x, y, width, height );
    }

    @Override
    public final void fillOval( int x, int y, int width, int height )
    {
        sink.setOpacity( contextId );
        sink.setBackPaint( ccColor, ccPaint );
        stream.writeUTF8Int( 42 );
        writeRect( x, y, width, height );
    }

    @Override
    public final void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        // Opacity is set inside writeArcRecord, after the paint.
        sink.setForePaint( ccColor, ccPaint );
        writeArcRecord( 43, x, y, width, height, startAngle, arcAngle );
    }

    @Override
    public final void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        sink.setBackPaint( ccColor, ccPaint );
        writeArcRecord( 44, x, y, width, height, startAngle, arcAngle );
    }

    /**
     * Write a arc or oval record
     *
     * @param opcode the command opcode
     * @param x the x of the rectangle where the arc is contained
     * @param y the y of the rectangle where the arc is contained
     * @param width the width of the arc
     * @param height the height of the arc
     * @param startAngle the start angle
     * @param arcAngle the arc angle
     */
    private final void writeArcRecord( int opcode, int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        sink.setOpacity( contextId );
        writeOpcode( opcode );
        stream.writeUTF8Int( x );
        stream.writeUTF8Int( y );
        stream.writeUTF8Int( width );
        stream.writeUTF8Int( height );
        stream.writeUTF8Int( startAngle );
        stream.writeUTF8Int( arcAngle );
        endRecord();
    }

    /**
     * Draws a polygon with the specified int x[] and int y[] arrays and number
     * of points
     */
    @Override
    public final void drawPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        sink.setForePaint( ccColor, ccPaint );
        stream.writeUTF8Int( 38 );
        writePoints( xPoints, yPoints, nPoints );
    }

    /**
     * Write points to the stream.
     *
     * @param xPoints the points x
     * @param yPoints the points y
     * @param nPoints the number of points
     */
    private final void writePoints( int[] xPoints, int[] yPoints, int nPoints )
    {
        int pos = stream.size();
        stream.writeUTF8Int( nPoints );
        // nPoints drives the loop, so each array must hold at least that many entries.
        for( int i = 0; i < nPoints; i++ )
        {
            stream.writeUTF8Int( xPoints[i] );
            stream.writeUTF8Int( yPoints[i] );
        }
        // The length is inserted at pos once it is known. It counts the bytes from pos to the end,
        // that is the point count and all coordinates, but not the prefix itself. If those take 9
        // bytes, 9 is inserted in front of them.
        stream.insertUTF8Int( pos, stream.size() - pos );
    }

    /**
     * Draws the outline of a polygon defined by the specified Polygon object.
     *
     * @see #fillPolygon(java.awt.Polygon)
     * @see #drawPolygon(int[], int[], int)
     */
    @Override
    public final void drawPolygon( Polygon p )
    {
        // Polygon arrays may be longer than npoints; only the first npoints pairs are written.
        drawPolygon( p.xpoints, p.ypoints, p.npoints );
    }

    /**
     * Fills a closed polygon defined by the specified integer arrays and number
     * of points.
     */
    @Override
    public final void fillPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        sink.setBackPaint( ccColor, ccPaint );
        stream.writeUTF8Int( 39 );
        writePoints( xPoints, yPoints, nPoints );
    }

    /**
     * Fills the polygon defined by the specified Polygon object.
     */
    @Override
    public final void fillPolygon( Polygon p )
    {
        fillPolygon( p.xpoints, p.ypoints, p.npoints );
    }

    /**
     * Draws the text given by the specified string, using this graphics
     * context's current font and color. The baseline of the first character is
     * at position (x, y) in this graphics context's coordinate system.
     */
    @Override
    public final void drawString( String str, int x, int y )
    {
        drawString( str, (float)x, (float)y );
    }

    /**
     * Disposes of this graphics context, and releases any system resources that
     * it is using. A Graphics object cannot be used after dispose has been
     * called. <br>
     * When a Java program runs, a large number of Graphics objects can be
     * created within a short time frame. Although the finalization process of
     * the garbage collector also disposes of the same system resources, it is
     * preferable to manually free the associated resources by calling this
     * method rather than to rely on a finalization process which may not run to
     * completion for a long period of time.<br>
     * Graphics objects which are provided as arguments to the paint and update
     * methods of Components are automatically released by the system when those
     * methods return. For efficiency, programmers should call dispose when
     * finished using a Graphics object only if it was created directly from a
     * Component or another Graphics object.
     */
    @Override
    public final void dispose()
    {
        // Only a context created by deriveContext has a positive id to close.
        if( contextId <= 0 )
        {
            // base context or already disposed
            return;
        }
        sink.setOpacity( contextId );
        // Record 101 closes the context that record 100 opened in deriveContext, and endBlock ends
        // the sink block for it. The id is then set to -1 so a second call returns early.
        writeOpcode( 101 );
        endRecord();
        sink.endBlock();
        contextId = -1;
    }

    /**
     * Write a transform
     *
     * @param t the transform
     */
    private final void writeTransform( AffineTransform t )
    {
        // The order is m00, m10, m01, m11, m02, m12, the same order AffineTransform.getMatrix
        // uses. For example, a pure translation by (5, 7) writes 1, 0, 0, 1, 5, 7.
        stream.writeDouble( t.getScaleX() );
        stream.writeDouble( t.getShearY() );
        stream.writeDouble( t.getShearX() );
        stream.writeDouble( t.getScaleY() );
        stream.writeDouble( t.getTranslateX() );
        stream.writeDouble( t.getTranslateY() );
    }

    @Override
    protected final void setTransformImpl( AffineTransform tx )
    {
        sink.setOpacity( contextId );
        // Both transform records carry all six values. Only the opcode separates the
        // setTransformImpl record (104) from the transformImpl record (103).
        writeOpcode( 104 );
        writeTransform( tx );
        endRecord();
    }

    @Override
    protected final void transformImpl( AffineTransform tx )
    {
        sink.setOpacity( contextId );
        writeOpcode( 103 );
        writeTransform( tx );
        endRecord();
    }

    @Override
    public final void setDeviceClip( Shape clip )
    {
        // Every clip change rewrites the whole effective clip, combined from device clip and
        // current clip, not just the change.
        super.setDeviceClip( clip );
        writeClip();
    }

    @Override
    public final void setClip( Shape clip )
    {
        super.setClip( clip );
        writeClip();
    }

    @Override
    public final void clip( Shape s )
    {
        super.clip( s );
        writeClip();
    }

    /**
     * Compute the effective clip from the device clip and the current clip.
     *
     * @return the clip or null if the transform can not be inverted
     */
    protected final Shape computeClip()
    {
        // The device clip is mapped through deviceTransform and then back through the inverse of
        // the current transform, so the result is in the user space of later drawing calls.
        // deviceTransform must already be set through setDeviceTransform, because Area.transform
        // rejects null.
        Area clipping = new Area( getDeviceClip() );
        try
        {
            clipping.transform( deviceTransform );
            clipping.transform( getInternalTransform().createInverse() );
        }
        catch( NoninvertibleTransformException e )
        {
            // A singular transform, for example one scaled by 0, cannot be inverted. Returning
            // null makes writeClip skip the record.
            BaseUtils.printStackTrace( e );
            return null;
        }
        Shape clip = getClip();
        // Without a user clip, the mapped device clip alone is returned.
        if( clip != null )
        {
            clipping.intersect( new Area( clip ) );
            return clipping;
        }
        return clipping;
    }

    /**
     * Write the clip
     */
    private final void writeClip()
    {
        Shape clipping = computeClip();
        if( clipping != null )
        {
            sink.setOpacity( contextId );
            writeOpcode( 105 );
            writePath( clipping );
            endRecord();
        }
    }

    /**
     * Write a path object.
     *
     * @param s the shape to write
     */
    private final void writePath( Shape s )
    {
        // Passing null asks for the shape's own coordinates, without any transform applied.
        PathIterator pit = s.getPathIterator( null );
        int wr = pit.getWindingRule();
        // Layout: the winding rule, then for each segment its type and 0, 2, 4 or 6 floats, then
        // -1 as end marker. The marker means the segment count need not be known in advance.
        stream.writeUTF8Int( wr );
        float[] coords = new float[6];
        while( !pit.isDone() )
        {
            int seg = pit.currentSegment( coords );
            stream.writeUTF8Int( seg );
            switch( seg )
            {
            case PathIterator.SEG_CLOSE:
                break;
            case PathIterator.SEG_LINETO:
            case PathIterator.SEG_MOVETO:
                stream.writeFloat( coords[0] );
                stream.writeFloat( coords[1] );
                break;
            case PathIterator.SEG_QUADTO:
                stream.writeFloat( coords[0] );
                stream.writeFloat( coords[1] );
                stream.writeFloat( coords[2] );
                stream.writeFloat( coords[3] );
                break;
            case PathIterator.SEG_CUBICTO:
                stream.writeFloat( coords[0] );
                stream.writeFloat( coords[1] );
                stream.writeFloat( coords[2] );
                stream.writeFloat( coords[3] );
                stream.writeFloat( coords[4] );
                stream.writeFloat( coords[5] );
                break;
            }
            pit.next();
        }
        stream.writeUTF8Int( -1 );
    }

    /**
     * Strokes the outline of a <code>Shape</code> using the settings of the
     * current <code>Graphics2D</code> context. The rendering attributes
     * applied include the <code>Clip</code>, <code>Transform</code>,
     * <code>Paint</code>, <code>Composite</code> and <code>Stroke</code>
     * attributes.
     *
     * @param s the <code>Shape</code> to be rendered
     * @see #setStroke
     * @see #setPaint
     * @see java.awt.Graphics#setColor
     * @see #transform
     * @see #setTransform
     * @see #clip
     * @see #setClip
     * @see #setComposite
     */
    @Override
    public final void draw( Shape s )
    {
        sink.setOpacity( contextId );
        sink.setForePaint( ccColor, ccPaint );
        writeOpcode( 106 );
        writePath( s );
        endRecord();
    }

    /**
     * Fills the interior of a <code>Shape</code> using the settings of the
     * <code>Graphics2D</code> context. The rendering attributes applied
     * include the <code>Clip</code>, <code>Transform</code>,
     * <code>Paint</code>, and <code>Composite</code> attributes.
     *
     * @param s the <code>Shape</code> to be rendered
     * @see #setPaint
     * @see java.awt.Graphics#setColor
     * @see #transform
     * @see #setTransform
     * @see #setClip
     * @see #setComposite
     * @see #clip
     */
    @Override
    public final void fill( Shape s )
    {
        sink.setOpacity( contextId );
        sink.setBackPaint( ccColor, ccPaint );
        writeOpcode( 107 );
        writePath( s );
        endRecord();
    }

    /**
     * Renders the text of the specified {@link GlyphVector} using the current
     * text attribute state in the <code>Graphics2D</code> context. The
     * rendering attributes applied include the <code>Clip</code>,
     * <code>Transform</code>, <code>Paint</code>, and
     * <code>Composite</code> attributes. The <code>GlyphVector</code>
     * specifies individual glyphs from a {@link Font}. The
     * <code>GlyphVector</code> can also contain the glyph positions.
     *
     * @param g the <code>GlyphVector</code> to be rendered
     * @param x the X coordinate of the location where <code>GlyphVector</code>
     *            is rendered
     * @param y the Y coordinate of the location where <code>GlyphVector</code>
     *            is rendered
     * @see java.awt.Graphics#setColor
     * @see #transform
     * @see #setTransform
     * @see #setPaint
     * @see #setComposite
     * @see #setClip
     */
    @Override
    public final void drawGlyphVector( GlyphVector g, float x, float y )
    {
        // Glyphs are recorded as their filled outline, so they take the back paint, not the fore
        // paint that drawString uses.
        fill( g.getOutline( x, y ) );
    }

    /**
     * Renders the text of the specified {@link String} using the current text
     * attribute state in the <code>Graphics2D</code> context. The rendering
     * attributes applied include the <code>Clip</code>,
     * <code>Transform</code>, <code>Paint</code>, and
     * <code>Composite</code> attributes. The baseline of the leftmost
     * character is at position (<i>x</i>,&nbsp;<i>y</i>) in the User Space of
     * the <code>Graphics</code> context.
     *
     * @param str the string to be rendered
     * @param x, y the coordinates where the <code>String</code> should be
     *            rendered
     * @see java.awt.Graphics#setColor
     * @see #transform
     * @see #setTransform
     * @see #setPaint
     * @see #setComposite
     * @see #setClip
     */
    @Override
    public final void drawString( String str, float x, float y )
    {
        Font ft = getFont();
        // The font id uses the integer size. The layout font gets the fractional size scaled by
        // 10000 so it survives as an int; for example, 10.5 pt becomes 105000.
        int fontId = sink.getOwner().getFontId( ft.getName(), ft.getStyle(), ft.getSize() );
        LayoutFont layoutFont = sink.getOwner().getLayoutFont( ft.getName(), ft.getStyle(), (int)(ft.getSize2D() * 10000), null );

        sink.setOpacity( contextId );
        sink.setFont( fontId );
        sink.setForePaint( ccColor, ccPaint );
        writeOpcode( 110 );
        stream.writeFloat( x );
        stream.writeFloat( y );
        // stringWidth returns a value in the same scaled units, and dividing by 10000 gives
        // points. For example, a width of 425000 becomes 42.5.
        float width = layoutFont.stringWidth( str ) / 10000f;
        stream.writeFloat( width );
        stream.writeStringJava2( str );
        endRecord();
    }

    /**
     * Renders the text of the specified iterator, using the
     * <code>Graphics2D</code> context's current <code>Paint</code>. The
     * iterator must specify a font for each character. The baseline of the
     * first character is at position (<i>x</i>,&nbsp;<i>y</i>) in the User
     * Space of the <code>Graphics2D</code> context's coordinate system.
     * <p>
     * Rendering attributes taken from the <code>Graphics2D</code> context
     * include the <code>Clip</code>, <code>Transform</code>,
     * <code>Paint</code>, and <code>Composite</code> attributes. Rendering
     * attributes taken from the <code>AttributedCharacterIterator</code>
     * include <code>Font</code> and <code>Transform</code> attributes. See
     * {@link TextAttribute} for a complete list of supported attributes.
     * <p>
     * Text Layout does not default to standard Roman for the run if no
     * <code>Font</code> is specified.
     *
     * @param iterator the iterator whose text is to be rendered
     * @param x, y the coordinates where the iterator's text is rendered
     * @see #setPaint
     * @see java.awt.Graphics#setColor
     * @see #transform
     * @see #setTransform
     * @see #setComposite
     * @see #setClip
     */
    @Override
    public final void drawString( AttributedCharacterIterator iterator, float x, float y )
    {
        // The coordinates are truncated to int before delegating, and the int version ends in
        // throwNotSupported.
        drawString( iterator, (int)x, (int)y );
    }

    /**
     * Renders the text of the specified iterator applying its attributes in
     * accordance with the specification of the
     * {@link TextAttribute} class.
     *
     * @param iterator the iterator whose text is to be rendered
     * @param x, y coordinates where the iterator's text is to be rendered
     * @see java.awt.Graphics#drawString(String, int, int)
     */
    @Override
    public final void drawString( AttributedCharacterIterator iterator, int x, int y )
    {
        throwNotSupported( "drawString with AttributedCharacterIterator" );
    }

    /**
     * Renders a <code>BufferedImage</code> at the given location. The filter
     * is not applied.
     *
     * @param img the <code>BufferedImage</code> to be rendered
     * @param op ignored
     * @param x the x coordinate of the location in user space where the
     *            upper-left corner of the image is rendered
     * @param y the y coordinate of the location in user space where the
     *            upper-left corner of the image is rendered
     * @see java.awt.Graphics#drawImage
     * @see #transform
     * @see #setTransform
     * @see #setComposite
     * @see #setClip
     */
    @Override
    public final void drawImage( BufferedImage img, BufferedImageOp op, int x, int y )
    {
        // The filter op is not applied; the image is PNG-encoded at its own width and height.
        writeImage( PNGEncoder.getPNGImageData( (RenderedImage)img ), x, y, img.getWidth(), img.getHeight(), 1 );
    }

    /**
     * Renders a {@link RenderedImage}, applying a transform from image space
     * into user space before drawing. The transformation from user space into
     * device space is done with the current <code>Transform</code> in the
     * <code>Graphics2D</code>. The specified transformation is applied to the
     * image before the transform attribute in the <code>Graphics2D</code>
     * context. The rendering attributes applied include the <code>Clip</code>,
     * <code>Transform</code>, and <code>Composite</code> attributes.
     *
     * @param img the image to be rendered
     * @param xform the transformation from image space into user space
     * @see #transform
     * @see #setTransform
     * @see #setComposite
     * @see #clip
     * @see #setClip
     */
    @Override
    public final void drawRenderedImage( RenderedImage img, AffineTransform xform )
    {
        // The current transform is saved, xform is concatenated, and the saved one is restored
        // with setTransform. Each of these transform changes records its own transform record
        // around the image.
        AffineTransform at = getTransform();
        transform( xform );
        writeImage( PNGEncoder.getPNGImageData( img ), 0, 0, img.getWidth(), img.getHeight(), 1 );
        setTransform( at );
    }

    /**
     * Renders a {@link RenderableImage}, applying a transform from image space
     * into user space before drawing. The image is rendered with its default
     * rendering.
     *
     * @param img the image to be rendered
     * @param xform the transformation from image space into user space
     * @see #drawRenderedImage(RenderedImage, AffineTransform)
     * @see #transform
     * @see #setTransform
     * @see #setComposite
     * @see #clip
     * @see #setClip
     */
    @Override
    public final void drawRenderableImage( RenderableImage img, AffineTransform xform )
    {
        drawRenderedImage( img.createDefaultRendering(), xform );
    }

    /**
     * Renders an image, applying a transform from image space into user space
     * before drawing. The transformation from user space into device space is
     * done with the current <code>Transform</code> in the
     * <code>Graphics2D</code>. The specified transformation is applied to the
     * image before the transform attribute in the <code>Graphics2D</code>
     * context. The rendering attributes applied include the <code>Clip</code>,
     * <code>Transform</code>, and <code>Composite</code> attributes.
     *
     * @param img the specified image to be rendered
     * @param xform the transformation from image space into user space
     * @param obs the image observer
     * @return always <code>true</code>
     * @see #transform
     * @see #setTransform
     * @see #setComposite
     * @see #clip
     * @see #setClip
     */
    @Override
    public final boolean drawImage( Image img, AffineTransform xform, ImageObserver obs )
    {
        AffineTransform at = getTransform();
        transform( xform );
        drawImage( img, 0, 0, obs );
        setTransform( at );
        // The result is true no matter what the nested drawImage returns.
        return true;
    }

    /**
     * Copying an area is not supported.
     *
     * @param x the x coordinate of the source rectangle
     * @param y the x coordinate of the source rectangle
     * @param width the width of the region to be copied
     * @param height the heightof the region to be copied
     * @param dx the horizontal distance to copy the pixels
     * @param dy the vertical distance to copy the pixels
     */
    @Override
    public final void copyArea( int x, int y, int width, int height, int dx, int dy )
    {
        throwNotSupported( "copyArea" );
    }

    /**
     * Draws an outlined round-cornered rectangle using this graphics context's
     * current color. The left and right edges of the rectangle are at x and x+w
     * . The top and bottom edges are at y and y+h.
     *
     * @param x the x coordinate of the rectangle to be drawn.
     * @param y the y coordinate of the rectangle to be drawn.
     * @param width the width of the rectangle to be drawn.
     * @param height the height of the rectangle to be drawn.
     * @param arcWidth the horizontal diameter of the arc at the four corners.
     * @param arcHeight the vertical diameter of the arc at the four corners.
     * @see Graphics#fillRoundRect
     */
    @Override
    public final void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        sink.setOpacity( contextId );
        sink.setForePaint( ccColor, ccPaint );
        writeOpcode( 46 );
        stream.writeUTF8Int( x );
        stream.writeUTF8Int( y );
        stream.writeUTF8Int( width );
        stream.writeUTF8Int( height );
        stream.writeUTF8Int( arcWidth );
        stream.writeUTF8Int( arcHeight );
        endRecord();
    }

    /**
     * Fills the specified rounded corner rectangle with the current color. The
     * left and right edges of the rectangle are at x and x+w, respectively.
     * The top and bottom edges of the rectangle are at <code>y</code> and
     * <code>y+h</code>.
     *
     * @param x the x coordinate of the rectangle to be filled.
     * @param y the y coordinate of the rectangle to be filled.
     * @param width the width of the rectangle to be filled.
     * @param height the height of the rectangle to be filled.
     * @param arcWidth the horizontal diameter to use for the round corners.
     * @param arcHeight the vertical diameter to use for the round corners.
     * @see #drawRoundRect(int,int,int,int,int,int)
     */
    @Override
    public final void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        sink.setOpacity( contextId );
        sink.setBackPaint( ccColor, ccPaint );
        writeOpcode( 47 );
        stream.writeUTF8Int( x );
        stream.writeUTF8Int( y );
        stream.writeUTF8Int( width );
        stream.writeUTF8Int( height );
        stream.writeUTF8Int( arcWidth );
        stream.writeUTF8Int( arcHeight );
        endRecord();
    }

    /**
     * Drawing a sequence of connected lines is not supported.
     *
     * @param xPoints an array of x points
     * @param yPoints an array of y points
     * @param nPoints the total number of points
     * @see java.awt.Graphics#drawPolygon(int[], int[], int)
     */
    @Override
    public final void drawPolyline( int[] xPoints, int[] yPoints, int nPoints )
    {
        throwNotSupported( "drawPolyline" );
    }

    /**
     * Derive a new context for this graphics object to allow different
     * transforms.
     *
     * @return a new {@link CcRecordingGraphics}
     */
    public final CcRecordingGraphics deriveContext()
    {
        try
        {
            sink.setOpacity( contextId );
            CcRecordingGraphics clone = (CcRecordingGraphics)clone();
            // Each derived context gets a fresh id from the sink's owner. Record 100 carries that
            // id, and dispose closes it with record 101.
            clone.contextId = clone.sink.getOwner().createContextId();
            clone.sink.cacheOpacity( clone.contextId );
            clone.writeOpcode( 100 );
            clone.stream.writeUTF8Int( clone.contextId );
            clone.endRecord();
            return clone;
        }
        catch( CloneNotSupportedException e )
        {
            // On failure null is returned, so create can return null as well.
            BaseUtils.printStackTrace( e );
            return null;
        }

    }

    /**
     * Sets the device transform. The device transform needs to be taken into
     * account for clipping.
     *
     * @param deviceTransform the device transform
     */
    public void setDeviceTransform( AffineTransform deviceTransform )
    {
        // The transform is stored for computeClip and also concatenated onto the current
        // transform, which writes a transform record. It must be set before any clip call, since
        // computeClip needs it.
        this.deviceTransform = deviceTransform;
        transform( deviceTransform );
    }

    @Override
    public final boolean drawImage( Image img, int x, int y, ImageObserver observer )
    {
        writeImage( PNGEncoder.getPNGImageData( img ), x, y, img.getWidth( observer ), img.getHeight( observer ), 1 );
        return true;
    }

    @Override
    public final boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer )
    {
        // cropBorders receives the margins to remove: sx1 on the left, sy1 on the top, and the
        // distances from sx2 and sy2 to the right and bottom edges. For example, a 100-pixel-wide
        // image with sx1 = 10 and sx2 = 80 loses 10 on the left and 20 on the right, leaving 70.
        // The result is then drawn at the destination size dx2 - dx1 by dy2 - dy1.
        img = PictureUtil.cropBorders( img, sx1, sy1, img.getWidth( observer ) - sx2, img.getHeight( observer ) - sy2 );
        return drawImage( img, dx1, dy1, dx2 - dx1, dy2 - dy1, observer );
    }

    @Override
    public final boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer )
    {
        writeImage( PNGEncoder.getPNGImageData( img ), x, y, width, height, 1 );
        return true;
    }

    @Override
    public final boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer )
    {
        // The background is filled before the image so the image covers it. ccColor is swapped
        // only for that fill and then restored, so later calls keep the earlier color.
        int oldColor = ccColor;
        ccColor = ColorUtils.toCcColor( bgcolor );
        fill( new Rectangle( dx1, dy1, dx2 - dx1, dy2 - dy1 ) );
        ccColor = oldColor;
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
    }

    @Override
    public final boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
    {
        int oldColor = ccColor;
        ccColor = ColorUtils.toCcColor( bgcolor );
        fill( new Rectangle( x, y, width, height ) );
        ccColor = oldColor;
        writeImage( PNGEncoder.getPNGImageData( img ), x, y, width, height, 1 );
        return true;
    }

    @Override
    public final boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer )
    {
        return drawImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ), bgcolor, observer );
    }

    /**
     * Write an image
     *
     * @param data the image data
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the height
     * @param imgType the image type
     */
    final void writeImage( byte[] data, int x, int y, int width, int height, int imgType )
    {
        sink.setOpacity( contextId );
        // setOpacity runs even when nothing is drawn. A zero or negative width or height writes no
        // record.
        if( width <= 0 || height <= 0 )
        {
            // nothing to draw
            return;
        }

        writeOpcode( 36 );
        stream.writeUTF8Int( x );
        stream.writeUTF8Int( y );
        stream.writeUTF8Int( width );
        stream.writeUTF8Int( height );
        stream.writeUTF8Int( 0 );
        stream.writeUTF8Int( 0 );
        stream.writeUTF8Int( 0 );
        stream.writeUTF8Int( 0 );
        // imgType is written as given; the callers in this class always pass 1.
        stream.writeUTF8Int( imgType );
        // The byte count precedes the PNG data, so the reader knows how many bytes belong to the
        // image.
        stream.writeUTF8Int( data.length );
        stream.write( data );
        endRecord();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics create()
    {
        // Every graphics obtained here is a new context. Calling dispose on it closes the block it
        // opened.
        return deriveContext();
    }

}
