package com.inet.report;

import com.inet.report.pool.FontPool;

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
 * Abstract base for Graphics2D implementations that keeps the graphics state and tracks which parts of it changed.
 */
abstract class BaseGraphics2D extends Graphics2D implements Cloneable
{

    /**
     * Unchecked, so any drawing method can raise it through throwUnsupported without declaring it.
     */
    static class FeatureNotSupportedException extends RuntimeException
    {

        /**
         * Constructor
         *
         * @param message String
         */
        public FeatureNotSupportedException( String message )
        {
            super( message );
        }
    }

    /**
     * A zero-area rectangle is stored in place of an empty Area result, so an empty clip still
     * reads as a Rectangle with nothing inside.
     */
    private static final Shape emptyShape = new Rectangle( 0, 0, 0, 0 );

    private static final Color defaultColor = Color.BLACK;

    private static final Font defaultFont = new Font( "SANSSERIF", Font.PLAIN, 12 );

    /** Graphic state Background */
    private Color background;

    /** The composite */
    private Composite composite = AlphaComposite.SrcOver;

    /** The paint */
    private Paint paint = defaultColor;

    /** The render hints */
    private RenderingHints renderingHints = new RenderingHints( null );

    /** The clip shape set by clipRect and friends */
    private Shape clipShape;

    /** Graphic state User Clip */
    private Shape userClip;

    /** effective clip used for drawing */
    private Shape effectiveClip;

    /** The font */
    private Font font = defaultFont;

    /** The stroke */
    private Stroke stroke = new BasicStroke( 1 );

    /**
     * zur Transformation der Koordiantenpunkte.
     */
    private AffineTransform transform = new AffineTransform();

    /**
     * Kept apart from paint: a non-Color paint leaves this at the last Color set.
     */
    private Color color = defaultColor;

    /**
     * Metrics are cached for the current font only; see getFontMetrics.
     */
    private FontMetrics fontMetrics;

    /**
     * Set by every clip, user clip or transform change; getEffectiveClip recomputes only while it
     * is set.
     */
    private boolean clipDirty;

    /**
     * The stale flags record state changed since a subclass last applied it. They start true,
     * except hints, so the first drawing applies everything, and subclasses reset them through the
     * clear methods.
     */
    private boolean clipStale = true;

    private boolean transformStale = true;

    private boolean paintStale = true;

    private boolean strokeStale = true;

    private boolean hintsStale = false;

    private boolean fontStale = true;

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#getBackground()
     */
    @Override
    public Color getBackground()
    {
        return background;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#setBackground(java.awt.Color)
     */
    @Override
    public void setBackground( Color color )
    {
        background = color;
        // Background counts as paint state because clearRect fills with it.
        markPaintStale();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#getComposite()
     */
    @Override
    public Composite getComposite()
    {
        return composite;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#setComposite(java.awt.Composite)
     */
    @Override
    public void setComposite( Composite comp )
    {
        composite = comp;
        markPaintStale();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#getDeviceConfiguration()
     */
    @Override
    public GraphicsConfiguration getDeviceConfiguration()
    {
        // A fresh 1x1 image is created and disposed on every call, so the result does not depend
        // on this object's state.
        Graphics2D g2d = (Graphics2D)ImageTools.createBlankImage( 1, 1 ).getGraphics();
        GraphicsConfiguration gfg = g2d.getDeviceConfiguration();
        g2d.dispose();
        return gfg;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#getPaint()
     */
    @Override
    public Paint getPaint()
    {
        return paint;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#setPaint(java.awt.Paint)
     */
    @Override
    public void setPaint( Paint paint )
    {
        // Null is ignored and keeps the previous paint. A Color paint also becomes the current
        // color, while any other paint leaves getColor unchanged.
        if( paint != null )
        {
            this.paint = paint;
            if( paint instanceof Color )
            {
                this.setColor( (Color)paint );
            }
            markPaintStale();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#getRenderingHints()
     */
    @Override
    public RenderingHints getRenderingHints()
    {
        // Returns a copy, so callers can change hints only through the setters, which mark them
        // stale.
        return (RenderingHints)renderingHints.clone();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#getStroke()
     */
    @Override
    public Stroke getStroke()
    {
        return stroke;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#setStroke(java.awt.Stroke)
     */
    @Override
    public void setStroke( Stroke s )
    {
        stroke = s;
        markStrokeStale();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#getFontRenderContext()
     */
    @Override
    public FontRenderContext getFontRenderContext()
    {
        // Antialiasing and fractional metrics are always on here, whatever the rendering hints
        // say.
        return new FontRenderContext( transform, true, true );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#getTransform()
     */
    @Override
    public AffineTransform getTransform()
    {
        // A copy; changes to it do not reach this object.
        return new AffineTransform( transform );
    }

    /**
     * Gets the transform without cloning it.
     *
     * @return the transform.
     */
    protected AffineTransform getTransformRef()
    {
        // This is the live object. setTransform and transform change it in place, so a held
        // reference follows them, but mutating it directly sets neither the stale nor the dirty
        // flag.
        return transform;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#rotate(double, double, double)
     */
    @Override
    public void rotate( double theta, double x, double y )
    {
        // All rotate, scale, shear and translate variants go through transform(), so
        // onConcatenateTransform sees every change.
        transform( AffineTransform.getRotateInstance( theta, x, y ) );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#rotate(double)
     */
    @Override
    public void rotate( double theta )
    {
        transform( AffineTransform.getRotateInstance( theta ) );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#scale(double, double)
     */
    @Override
    public void scale( double sx, double sy )
    {
        transform( AffineTransform.getScaleInstance( sx, sy ) );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#shear(double, double)
     */
    @Override
    public void shear( double shx, double shy )
    {
        transform( AffineTransform.getShearInstance( shx, shy ) );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#translate(double, double)
     */
    @Override
    public void translate( double tx, double ty )
    {
        transform( AffineTransform.getTranslateInstance( tx, ty ) );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#translate(int, int)
     */
    @Override
    public void translate( int x, int y )
    {
        transform( AffineTransform.getTranslateInstance( x, y ) );
    }

    /**
     * Clone the graphics object. The transform is actually cloned all other
     * references will be shared.
     *
     * @return the clone of that graphics element.
     * @throws CloneNotSupportedException if the object is not cloneable.
     * @see java.lang.Object#clone()
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // The transform must be copied because it is changed in place. Other fields are replaced
        // when set, except renderingHints, which setRenderingHint and addRenderingHints change in
        // place and which therefore stays shared with the clone. Stale flags are copied as they
        // are.
        final BaseGraphics2D result = (BaseGraphics2D)super.clone();
        result.transform = new AffineTransform( transform );
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#setTransform(java.awt.geom.AffineTransform)
     */
    @Override
    public void setTransform( AffineTransform transform )
    {
        // An equal transform is a no-op: the subclass hook is not called and no flags are set.
        if( !this.transform.equals( transform ) )
        {
            // Called before the copy, so the subclass can still read the old matrix through
            // getTransformRef.
            onSetTransform( transform );
            // Copies the values into the existing object instead of keeping the argument, so later
            // changes by the caller have no effect.
            this.transform.setTransform( transform );
            markTransformStale();
            markClipDirty();
        }
    }

    /**
     * Concatenates the given transform to the current transform.
     *
     * @param Tx transform
     */
    @Override
    public void transform( AffineTransform Tx )
    {
        // The hook runs before concatenation, while the old matrix is still in place.
        onConcatenateTransform( Tx );
        // Tx applies first in user space: after translate(10, 0) then scale(2, 2), user point (1,
        // 0) maps to (12, 0).
        transform.concatenate( Tx );
        markTransformStale();
        markClipDirty();
    }

    /**
     * Let the subclass do actions on setting the transform
     *
     * @param tx transform
     */
    protected abstract void onSetTransform( AffineTransform tx );

    /**
     * Let the subclass do actions on concatenating a transform
     *
     * @param tx transform
     */
    protected abstract void onConcatenateTransform( AffineTransform tx );

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#addRenderingHints(java.util.Map)
     */
    @Override
    public void addRenderingHints( Map<?, ?> hints )
    {
        // Merges into the existing hints; keys absent from the map stay as they were.
        renderingHints.putAll( hints );
        markHintsStale();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#setRenderingHints(java.util.Map)
     */
    @Override
    public void setRenderingHints( Map<?, ?> hints )
    {
        // Replaces all hints; a null map leaves none.
        renderingHints = new RenderingHints( (Map<RenderingHints.Key, ?>)hints );
        markHintsStale();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Graphics2D#hit(java.awt.Rectangle, java.awt.Shape, boolean)
     */
    @Override
    public boolean hit( Rectangle rect, Shape text, boolean onStroke )
    {
        if( onStroke )
        {
            // The test runs in user space; the current transform is applied to neither shape.
            text = stroke.createStrokedShape( text );
        }
        return text.intersects( rect );
    }

    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey )
    {
        return renderingHints.get( hintKey );
    }

    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue )
    {
        renderingHints.put( hintKey, hintValue );
        markHintsStale();
    }

    @Override
    public void setPaintMode()
    {
        setComposite( AlphaComposite.SrcOver );
        this.markPaintStale();
    }

    @Override
    public void setXORMode( Color xorColor )
    {
        markPaintStale();
    }

    @Override
    public void clearRect( int x, int y, int width, int height )
    {
        if( getBackground() == null )
        {
            return;
        }
        // Composite and paint are saved so the fill leaves both as they were.
        final Composite origComposite = composite;
        final Paint origPaint = paint;
        // make sure fillRect will copy from src
        setComposite( AlphaComposite.Src );
        setColor( getBackground() );
        fillRect( x, y, width, height );
        // Restoring through setPaint also restores color when the old paint was a Color; otherwise
        // color stays the background.
        setPaint( origPaint );
        setComposite( origComposite );
    }

    /**
     * Gets the current color.
     *
     * @return the current color.
     * @see Graphics#getColor()
     */
    @Override
    public Color getColor()
    {
        return color;
    }

    /**
     * Sets the color.
     *
     * @param color the color.
     * @see java.awt.Graphics2D#setColor(java.awt.Color)
     */
    @Override
    public void setColor( Color color )
    {
        // Null is ignored. Setting a color also replaces any non-Color paint.
        if( color != null )
        {
            this.color = color;
            this.paint = color;
            markPaintStale();
        }
    }

    /**
     * Returns the font used by this instance.
     *
     * @return the font used by this instance.
     * @see Graphics#getFont()
     */
    @Override
    public Font getFont()
    {
        return font;
    }

    /**
     * Sets the font for the graphics context.
     *
     * @param f The font.
     * @see Graphics#setFont(java.awt.Font)
     */
    @Override
    public void setFont( Font f )
    {
        font = f;
        markFontStale();
    }

    @Override
    public Rectangle getClipBounds()
    {
        // Bounds of the clip in untransformed coordinates; null when no clip is set.
        return null != clipShape ? clipShape.getBounds() : null;

    }

    @Override
    public void clipRect( int x, int y, int width, int height )
    {
        clip( new Rectangle( x, y, width, height ) );

    }

    @Override
    public void setClip( int x, int y, int width, int height )
    {
        setClip( new Rectangle( x, y, width, height ) );

    }

    /**
     * Gets the clip for this object.
     *
     * @return Shape
     */
    @Override
    public Shape getClip()
    {
        return this.clipShape;
    }

    /**
     * Gets the user clip for this object.
     *
     * @return Shape
     */
    public Shape getUserClip()
    {
        return this.userClip;
    }

    public void setUserClip( Shape userClip )
    {
        this.userClip = userClip;
        markClipStale();
        markClipDirty();
    }

    /**
     * Combines userClip as given with clipShape mapped through the current transform, so userClip
     * lives in the space the transform maps into. The result is cached until the next clip, user
     * clip or transform change, and is null when neither clip is set.
     */
    protected Shape getEffectiveClip()
    {
        if( clipDirty )
        {
            // With a clip set, userClip must be non-null, since an Area cannot be built from null.
            if( getClip() != null )
            {
                Area newClip = new Area( userClip );
                // transform the clip with the current transform
                final Area area = new Area( clipShape );
                area.transform( transform );
                // keep only the part inside the user clip
                newClip.intersect( area );
                // An empty intersection is stored as the zero-area rectangle, not as an empty
                // Area.
                if( newClip.isEmpty() )
                {
                    // the object should not be rendered
                    effectiveClip = emptyShape;
                }
                else
                {
                    effectiveClip = newClip;
                }
            }
            else
            {
                // Without a clip the user clip is used alone, even when it is null.
                effectiveClip = userClip;
            }
            clipDirty = false;
        }
        return effectiveClip;
    }

    /**
     * Replaces the clip for this report destination.
     *
     * @param shape the new clip.
     */
    @Override
    public void setClip( Shape shape )
    {
        clipShape = shape;
        this.markClipStale();
        markClipDirty();
    }

    /**
     * Modify the current clip, so that the result the intersection of shape and the original clip.
     *
     * @param shape the new clip.
     */
    @Override
    public void clip( Shape shape )
    {
        // intersect with the current clip
        if( this.clipShape != null && shape != null )
        {
            // The intersection is taken in the untransformed coordinates clipShape is kept in.
            Area area = new Area( this.clipShape );
            area.intersect( new Area( shape ) );
            if( area.isEmpty() )
            {
                shape = emptyShape;
            }
            else
            {
                shape = area;
            }
        }
        // With no earlier clip the argument becomes the clip unchanged, so a null argument leaves
        // no clip.
        this.clipShape = shape;
        this.markClipStale();
        markClipDirty();
    }

    private void markClipDirty()
    {
        this.clipDirty = true;

    }

    @Override
    public FontMetrics getFontMetrics( Font font )
    {
        // Only the current font is served from the cache. Metrics for other fonts are fetched on
        // every call and not stored.
        if( font.equals( this.font ) && fontMetrics != null && fontMetrics.getFont() != null )
        {
            // reuse the cached metrics if they belong to this font
            if( fontMetrics.getFont().equals( font ) )
            {
                return fontMetrics;
            }
        }
        FontMetrics fm;
        fm = FontPool.getFontMetrics2( font );
        if( font.equals( this.font ) )
        {
            // setFont needs no invalidation step, because the cached metrics are checked against
            // the requested font before reuse.
            fontMetrics = fm;
        }
        return fm;
    }

    /**
     * Was {@link #setClip(java.awt.Shape)} called on this report destination after {@link #clearClipStale()} was
     * called?
     *
     * @return the clip stale flag.
     */
    protected boolean isClipStale()
    {
        // Also set by clip and setUserClip, not only by setClip.
        return clipStale;
    }

    private void markClipStale()
    {
        this.clipStale = true;
    }

    protected void clearClipStale()
    {
        this.clipStale = false;
    }

    /**
     * Returns whether the font has been changed.
     *
     * @return the font stale flag.
     */
    protected boolean isFontStale()
    {
        return fontStale;
    }

    protected void markFontStale()
    {
        this.fontStale = true;
    }

    protected void markHintsStale()
    {
        this.hintsStale = true;
    }

    /**
     * Was {@link #setPaint(Paint)} or {@link #setColor(java.awt.Color)} or {@link #setComposite(Composite)}
     * called on this report destination after {@link #clearPaintStale()} was called?
     *
     * @return the paint stale flag.
     */
    protected boolean isPaintStale()
    {
        // Also set by setBackground, setPaintMode and setXORMode.
        return paintStale;
    }

    protected void clearPaintStale()
    {
        this.paintStale = false;
    }

    protected void markPaintStale()
    {
        this.paintStale = true;
    }

    /**
     * Was {@link #setStroke(Stroke)} called on this report destination after {@link #clearStrokeStale()} was called?
     *
     * @return the stroke stale flag.
     */
    protected boolean isStrokeStale()
    {
        return strokeStale;
    }

    protected void clearStrokeStale()
    {
        this.strokeStale = false;
    }

    protected void markStrokeStale()
    {
        this.strokeStale = true;
    }

    protected void markTransformStale()
    {
        this.transformStale = true;
    }

    /**
     * Always throws; the warning is logged only when status output is enabled.
     */
    protected static void throwUnsupported( String feature )
    {
        if( BaseUtils.isStatusEnabled() )
        {
            BaseUtils.logWarn( "Rendering as Image\n" + feature + " is not supported" );
        }
        throw new FeatureNotSupportedException( feature );
    }
}
