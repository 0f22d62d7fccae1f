/*
 * Holds the mutable drawing state of a Graphics2D (composite, paint and color, stroke, font,
 * rendering hints, transform and clip) and leaves the actual drawing to subclasses. Each setter
 * records the new value and raises a dirty flag, so a subclass can poll isPaintDirty,
 * isStrokeDirty and the other flags before output, emit only what changed, and then clear them.
 * Every transform change goes through setTransform or transform, which call the abstract
 * beforeSetTransform or beforeTransform hook with the incoming matrix before the shared matrix is
 * mutated. The transform flag also invalidates the cached result of getEffectiveClip, which
 * combines the user-space Graphics clip, mapped through the transform, with a device-space user
 * clip.
 */
package com.inet.report;

import com.inet.report.config.font.FontUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.Map;

/**
 * Abstract Graphics2D base class that keeps the transform, clip, paint, stroke and font state and tracks which of
 * them have changed.
 */
@SuppressWarnings({ "javadoc", "unused" })
public abstract class AbstractGraphics2D extends Graphics2D implements Cloneable
{
    // Shared zero-size rectangle used whenever a clip intersection comes out empty, so the result
    // stays a non-null clip that admits nothing rather than null, which means unclipped.
    private static final Shape emptyClip = new Rectangle( 0, 0, 0, 0 );

    private final static Color defaultColor = Color.BLACK;
    private final static Font DEFAULT_FONT = new Font( "SANSSERIF", Font.PLAIN, 12 );

    // Null until setBackground is called; while it is null, clearRect does nothing.
    private Color background;
    private Composite composite = AlphaComposite.SrcOver;
    private Paint paint = defaultColor;

    // Starts empty; getRenderingHints hands out a clone so callers cannot change this map, and
    // setRenderingHints replaces it with a new map built from the argument.
    private RenderingHints renderingHints = new RenderingHints( null );
    // Graphics clip in user space, set by setClip or narrowed by clip; null means unclipped.
    private Shape clipShape;
    // Extra clip in device space set through setUserClip; it is never passed through the
    // transform.
    private Shape userClip;
    // Cached result of getEffectiveClip, recomputed only while transformDirty is set.
    private Shape effectiveClip;
    private Font font = DEFAULT_FONT;
    private Stroke stroke = new BasicStroke( 1.0f );
    // This one instance is mutated in place by setTransform and transform; getTransform returns
    // copies and clone gives the copy its own instance, so only getInternalTransform exposes it.
    private AffineTransform transform = new AffineTransform();

    private Color color = defaultColor;
    // Metrics cached for the current font by getFontMetrics.
    private FontMetrics fontMetrics;

    // Also invalidates the cached effective clip; it starts false, so getEffectiveClip returns
    // null until the first clip, user clip or transform change.
    private boolean transformDirty;
    // These flags start true, so a subclass emits the initial state once before its first clear
    // call.
    private boolean clipDirty = true;
    private boolean paintDirty = true;
    private boolean strokeDirty = true;
    private boolean fontDirty = true;

    @Override
    public Color getBackground()
    {
        return background;
    }

    @Override
    public void setBackground( Color background )
    {
        this.background = background;
        markPaintDirty();
    }

    @Override
    public java.awt.Composite getComposite()
    {
        return composite;
    }

    @Override
    public void setComposite( Composite comp )
    {
        composite = comp;
        markPaintDirty();
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration()
    {
        // Borrows the configuration from the graphics of a new 1x1 image on each call and disposes
        // that graphics right after reading it.
        Graphics2D g = (Graphics2D)ReportCreatorHolder.createImage( 1, 1 ).getGraphics();
        GraphicsConfiguration ret = g.getDeviceConfiguration();
        g.dispose();
        return ret;
    }

    @Override
    public java.awt.Paint getPaint()
    {
        return paint;
    }

    @Override
    public void setPaint( Paint paint )
    {
        // A null paint is ignored and the previous paint stays.
        if( paint != null )
        {
            this.paint = paint;
            // A Color also goes through setColor so getColor matches it; any other paint leaves
            // color at its last value.
            if( paint instanceof Color )
            {
                setColor( (Color)paint );
            }
            markPaintDirty();
        }
    }

    @Override
    public RenderingHints getRenderingHints()
    {
        return (RenderingHints)renderingHints.clone();
    }

    @Override
    public java.awt.Stroke getStroke()
    {
        return stroke;
    }

    @Override
    public void setStroke( Stroke stroke )
    {
        this.stroke = stroke;
        markStrokeDirty();
    }

    @Override
    public java.awt.font.FontRenderContext getFontRenderContext()
    {
        // Built from the live transform on each call with antialiasing and fractional metrics on,
        // so text measured through it follows the current scale and rotation.
        return new FontRenderContext( transform, true, true );
    }

    @Override
    public java.awt.geom.AffineTransform getTransform()
    {
        return new AffineTransform( transform );
    }

    // Returns the live matrix rather than a copy; changing it directly bypasses the before-hooks
    // and the dirty flag.
    protected AffineTransform getInternalTransform()
    {
        return transform;
    }

    @Override
    public void rotate( double theta, double x, double y )
    {
        // Every rotate, scale, shear and translate funnels into transform, so the hook and the
        // flag are handled in one place.
        transform( AffineTransform.getRotateInstance( theta, x, y ) );
    }

    @Override
    public void rotate( double theta )
    {
        transform( AffineTransform.getRotateInstance( theta ) );
    }

    @Override
    public void scale( double sx, double sy )
    {
        transform( AffineTransform.getScaleInstance( sx, sy ) );
    }

    @Override
    public void shear( double shx, double shy )
    {
        transform( AffineTransform.getShearInstance( shx, shy ) );
    }

    @Override
    public void translate( double tx, double ty )
    {
        transform( AffineTransform.getTranslateInstance( tx, ty ) );
    }

    @Override
    public void translate( int x, int y )
    {
        transform( AffineTransform.getTranslateInstance( x, y ) );
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        AbstractGraphics2D clone = (AbstractGraphics2D)super.clone();
        // super.clone is shallow; without this copy both graphics would mutate one matrix. Other
        // references, such as renderingHints, stay shared.
        clone.transform = new AffineTransform( transform );
        return clone;
    }

    @Override
    public void setTransform( AffineTransform t )
    {
        // Setting an equal matrix is a no-op, so neither the hook nor the flag fires and the
        // cached clip stays valid.
        if( !transform.equals( t ) )
        {
            // The hook runs before the matrix changes, so a subclass can still read the old
            // transform via getInternalTransform and compare it with t.
            beforeSetTransform( t );
            transform.setTransform( t );
            markTransformDirty();
        }
    }

    @Override
    public void transform( AffineTransform t )
    {
        // concatenate right-multiplies, so the new operation applies to coordinates first:
        // translate(10,0) followed by scale(2,2) maps point (1,0) to (12,0).
        beforeTransform( t );
        transform.concatenate( t );
        markTransformDirty();
    }

    abstract protected void beforeSetTransform( AffineTransform t );

    abstract protected void beforeTransform( AffineTransform t );

    @Override
    public void addRenderingHints( Map hints )
    {
        // Merges into the current hints; keys not present in the map keep their values.
        renderingHints.putAll( hints );
    }

    @Override
    public void setRenderingHints( Map<?, ?> hints )
    {
        renderingHints = new RenderingHints( (Map)hints );
    }

    /**
     * @see java.awt.Graphics2D#hit(java.awt.Rectangle, java.awt.Shape, boolean)
     * @param rect
     * @param s
     * @param onStroke
     * @return boolean
     */
    @Override
    public boolean hit( Rectangle rect, Shape s, boolean onStroke )
    {
        if( onStroke )
        {
            // With onStroke, the outline drawn by the current stroke is tested instead of the
            // shape's interior.
            s = stroke.createStrokedShape( s );
        }
        return s.intersects( rect );
    }

    /**
     * @see java.awt.Graphics2D#getRenderingHint(java.awt.RenderingHints.Key)
     * @param key
     * @return object
     */
    @Override
    public Object getRenderingHint( java.awt.RenderingHints.Key key )
    {
        return renderingHints.get( key );
    }

    /**
     * @see java.awt.Graphics2D#setRenderingHint(java.awt.RenderingHints.Key,
     *      java.lang.Object)
     * @param key
     * @param value
     */
    @Override
    public void setRenderingHint( RenderingHints.Key key, Object value )
    {
        renderingHints.put( key, value );
    }

    /**
     * @see java.awt.Graphics2D#setPaintMode()
     */
    @Override
    public void setPaintMode()
    {
        // Restores the default SrcOver composite.
        setComposite( AlphaComposite.SrcOver );
        markPaintDirty();
    }

    /**
     * @see java.awt.Graphics2D#setXORMode(java.awt.Color)
     * @param c
     */
    @Override
    public void setXORMode( Color c )
    {
        markPaintDirty();
    }

    /**
     * @see java.awt.Graphics2D#clearRect(int, int, int, int)
     * @param x
     * @param y
     * @param width
     * @param height
     */
    @Override
    public void clearRect( int x, int y, int width, int height )
    {
        // Without a background there is nothing to clear with.
        if( getBackground() == null )
        {
            return;
        }
        // Saves composite and paint, switches to Src so the background replaces the pixels instead
        // of blending over them, fills, then restores paint and composite in reverse order.
        Composite old = composite;
        Paint p = paint;
        setComposite( AlphaComposite.Src );
        // setColor updates both color and paint, which is why paint is restored separately
        // afterwards.
        setColor( getBackground() );
        fillRect( x, y, width, height );
        setPaint( p );
        setComposite( old );
    }

    // //////////////// java.awt.Graphics ///////////////////////

    /**
     * @see java.awt.Graphics#getColor()
     * @return color
     */
    @Override
    public Color getColor()
    {
        return color;
    }

    /**
     * @see java.awt.Graphics#setColor(java.awt.Color)
     * @param c
     */
    @Override
    public void setColor( Color c )
    {
        // Null is ignored; both color and paint are set, so a later getPaint returns this Color.
        if( c != null )
        {
            color = c;
            paint = c;
            markPaintDirty();
        }
    }

    /**
     * @see java.awt.Graphics#getFont()
     * @return font
     */
    @Override
    public Font getFont()
    {
        return font;
    }

    /**
     * @param font
     */
    @Override
    public void setFont( Font font )
    {
        // The cached fontMetrics is compared against this font in getFontMetrics and refetched
        // there on a mismatch.
        this.font = font;
        markFontDirty();
    }

    /**
     * @see java.awt.Graphics#getClipBounds()
     * @return Rectangle
     */
    @Override
    public Rectangle getClipBounds()
    {
        // Bounds of the user-space clip, without the transform; null when unclipped.
        if( clipShape != null )
        {
            return clipShape.getBounds();
        }
        return null;
    }

    /**
     * @see java.awt.Graphics#clipRect(int, int, int, int)
     * @param x
     * @param y
     * @param width
     * @param height
     */
    @Override
    public void clipRect( int x, int y, int width, int height )
    {
        // Goes through clip, so the rectangle intersects the current clip instead of replacing it.
        clip( new Rectangle( x, y, width, height ) );
    }

    /**
     * @see java.awt.Graphics#setClip(int, int, int, int)
     * @param x
     * @param y
     * @param width
     * @param height
     */
    @Override
    public void setClip( int x, int y, int width, int height )
    {
        // Replaces the current clip outright, unlike clipRect.
        setClip( new Rectangle( x, y, width, height ) );
    }

    /**
     * @see java.awt.Graphics#getClip()
     * @return Shape
     */
    @Override
    public Shape getClip()
    {
        // Returns the stored shape in user space, not mapped through the transform.
        return clipShape;
    }

    /**
     * User defined clip bounds. Do not apply transform.
     * 
     * @return bounds
     */
    public Shape getUserClip()
    {
        return userClip;
    }

    /**
     * Set User defined clip bounds.
     * 
     * @param shape bounds
     */
    public void setUserClip( Shape shape )
    {
        // Raising both flags makes a subclass re-emit the clip and makes getEffectiveClip
        // recompute.
        this.userClip = shape;
        markClipDirty();
        markTransformDirty();
    }

    /**
     * Returns the effective clip after all transformations have been applied.
     * 
     * @return the new clip or null, if no clip is set
     */
    protected Shape getEffectiveClip()
    {
        // Recomputes only when the flag is set. Example: clip (0,0,100,50), transform scale(2,2)
        // and user clip (0,0,150,150) give a device area of (0,0,150,100).
        if( transformDirty )
        {
            if( getClip() != null )
            {
                // The user clip is kept in device space and is not transformed, while the Graphics
                // clip is in user space and is mapped through the current transform before the two
                // are intersected.
                // Without a user clip the transformed Graphics clip alone applies.
                Area userClipArea = new Area( userClip != null ? userClip : transform.createTransformedShape( clipShape ) );
                // Without a user clip, this intersects the transformed clip with itself and leaves
                // it unchanged.
                Area transformedClipArea = new Area( clipShape );
                transformedClipArea.transform( transform );
                userClipArea.intersect( transformedClipArea );
                // An empty intersection becomes emptyClip, not null, so drawing stays fully
                // clipped.
                if( userClipArea.isEmpty() )
                {
                    effectiveClip = emptyClip;
                }
                else
                {
                    effectiveClip = userClipArea;
                }
            }
            else
            {
                // With no Graphics clip, the user clip applies alone and may itself be null.
                effectiveClip = userClip;
            }
            transformDirty = false;
        }
        return effectiveClip;
    }

    /**
     * @see java.awt.Graphics#setClip(java.awt.Shape)
     * @param clip
     */
    @Override
    public void setClip( Shape clip )
    {
        clipShape = clip;
        markClipDirty();
        markTransformDirty();
    }

    @Override
    public void clip( Shape s )
    {
        // Intersects only when both are non-null. clip(null) clears the clip, and the first clip
        // is stored as given. Example: (0,0,100,100) narrowed by (50,50,100,100) leaves
        // (50,50,50,50); disjoint rectangles give emptyClip.
        if( clipShape != null && s != null )
        {
            Area area = new Area( clipShape );
            area.intersect( new Area( s ) );
            if( area.isEmpty() )
            {
                s = emptyClip;
            }
            else
            {
                s = area;
            }
        }
        clipShape = s;
        markClipDirty();
        markTransformDirty();
    }

    private void markTransformDirty()
    {
        transformDirty = true;
    }

    /**
     * Returns a font metrics for the given <code>Font</code>.
     * 
     * @param font the <code>Font</code>.
     * @return The font metrics.
     */
    @Override
    public FontMetrics getFontMetrics( Font font )
    {
        // Only the current font's metrics are cached; any other font is looked up on every call. A
        // cache hit also needs the cached metrics' font to equal the request, so after setFont the
        // next call refetches.
        if( font.equals( this.font ) )
        {
            if( fontMetrics != null && fontMetrics.getFont() != null && fontMetrics.getFont().equals( font ) )
            {
                return fontMetrics;
            }
            FontMetrics metrics = FontUtil.getFontMetrics( font );
            fontMetrics = metrics;
            return metrics;
        }
        else
        {
            return FontUtil.getFontMetrics( font );
        }
    }

    // Subclasses read these flags before output and clear them once they have emitted the matching
    // state.
    protected boolean isClipDirty()
    {
        return clipDirty;
    }

    private void markClipDirty()
    {
        clipDirty = true;
    }

    protected void clearClipDirty()
    {
        clipDirty = false;
    }

    protected boolean isFontDirty()
    {
        return fontDirty;
    }

    protected void markFontDirty()
    {
        fontDirty = true;
    }

    protected boolean isPaintDirty()
    {
        return paintDirty;
    }

    protected void clearPaintDirty()
    {
        paintDirty = false;
    }

    protected void markPaintDirty()
    {
        paintDirty = true;
    }

    protected boolean isStrokeDirty()
    {
        return strokeDirty;
    }

    protected void clearStrokeDirty()
    {
        strokeDirty = false;
    }

    protected void markStrokeDirty()
    {
        strokeDirty = true;
    }

    // Logs a warning when warnings are enabled and then always throws, so a call never returns
    // normally.
    protected static void throwUnsupported( String message )
    {
        if( BaseUtils.isWarn() )
        {
            BaseUtils.warning( "Rendering as Image\n" + message + " is not supported" );
        }
        throw new UnsupportedRenderException( message );
    }

    // Unchecked, so it can propagate out of Graphics2D methods that declare no checked exceptions.
    static class UnsupportedRenderException extends RuntimeException
    {

        /**
         * @param message
         */
        public UnsupportedRenderException( String message )
        {
            super( message );
        }

    }

}
