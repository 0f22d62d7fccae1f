/*
 * Keeps the drawing state of a Graphics2D (color, paint, composite, stroke, font, hints, transform
 * and clip) and raises a dirty flag whenever a part changes, so subclasses can tell what to emit
 * again. Setters store the value and set the matching flag, and subclasses read the flags through
 * the is...Changed methods and reset them with the clear... methods after applying the state.
 * Every transform change goes through transform or setTransform, which call the abstract hooks
 * before changing the shared AffineTransform in place. Clip, shape and transform changes all set
 * transformChanged, so getClipShape rebuilds its cached device clip lazily on its next call.
 * Unsupported operations go through unsupported, which logs and throws.
 */
package com.inet.report;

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

import com.inet.report.pool.FontMetricsPool;

/**
 * Base class of Graphics2D implementations that keep track of their state changes.
 */
abstract class BaseGraphics2D extends Graphics2D implements Cloneable {

    /**
     * Thrown if a functionality is not supported.
     */
    static final class FeatureNotSupportedException extends RuntimeException {

        /**
         * Set the message.
         *
         * @param message the message
         */
        public FeatureNotSupportedException( String message ) {
            super( message );
        }
    }

    /**
     * Zero-size rectangle used whenever a clip intersection comes out empty, so callers get a
     * shape that contains no points instead of an empty Area.
     */
    private static final Shape EMPTY_SHAPE = new Rectangle( 0, 0, 0, 0 );

    private static final Color DEFAULT_COLOR = Color.BLACK;

    private static final Font DEFAULT_FONT = new Font( "SANSSERIF", Font.PLAIN, 12 );

    private Color background;

    /**
     * Same composite that setPaintMode restores.
     */
    private Composite composite = AlphaComposite.SrcOver;

    private Paint paint = DEFAULT_COLOR;

    /**
     * A null initial map gives a hint map with no entries.
     */
    private RenderingHints renderingHints = new RenderingHints( null );

    /**
     * User-space clip set by setClip or narrowed by clip; null means no clipping.
     */
    private Shape clip;

    /**
     * Device-space area set by setShape; getClipShape intersects it with the transformed clip but
     * never transforms it itself.
     */
    private Shape shape;

    /**
     * Result of getClipShape, reused as long as transformChanged stays false.
     */
    private Shape cachedClip;

    private Font font = DEFAULT_FONT;

    private Stroke stroke = new BasicStroke( 1 );

    private AffineTransform transform = new AffineTransform();

    private Color color = DEFAULT_COLOR;

    /**
     * Metrics cached by getFontMetrics for the current font; they are checked against the font
     * before reuse, so setFont does not need to clear them.
     */
    private FontMetrics fontMetrics;

    /**
     * Starts false while cachedClip starts null, so getClipShape returns null until setClip, clip
     * or setShape has been called.
     */
    private boolean transformChanged;

    /**
     * The change flags start true so that the first rendering after construction emits clip,
     * paint, stroke and font.
     */
    private boolean clipChanged = true;

    private boolean paintChanged = true;

    private boolean strokeChanged = true;

    private boolean fontChanged = true;

    /**
     * ${@inheritDoc}
     */
    @Override
    public Color getBackground() {
        return background;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setBackground( Color c ) {
        background = c;
        markPaintChanged();
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public Composite getComposite() {
        return composite;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setComposite( Composite comp ) {
        composite = comp;
        markPaintChanged();
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        // Each call creates a 1x1 image from CalendarFactory only to read its configuration, then
        // disposes it; nothing is cached.
        Graphics2D graphics = (Graphics2D)CalendarFactory.createImage( 1, 1 ).getGraphics();
        GraphicsConfiguration config = graphics.getDeviceConfiguration();
        graphics.dispose();
        return config;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public Paint getPaint() {
        return paint;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setPaint( Paint p ) {
        // Null is ignored and the previous paint kept. A Color also goes through setColor so
        // getColor stays in step with getPaint; other paints leave color as it was.
        if( p != null ) {
            paint = p;
            if( p instanceof Color ) {
                setColor( (Color)p );
            }
            markPaintChanged();
        }
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public RenderingHints getRenderingHints() {
        // Returns a clone so callers cannot change the internal hint map.
        return (RenderingHints)renderingHints.clone();
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public Stroke getStroke() {
        return stroke;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setStroke( Stroke s ) {
        stroke = s;
        markStrokeChanged();
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public FontRenderContext getFontRenderContext() {
        // Built from the current transform with antialiasing and fractional metrics both on,
        // whatever the rendering hints say.
        return new FontRenderContext( transform, true, true );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public AffineTransform getTransform() {
        return new AffineTransform( transform );
    }

    /**
     * @return the current transform reference.
     */
    protected final AffineTransform getTransformRef() {
        // The live object: changing it directly skips markTransformChanged, so getClipShape would
        // keep returning a clip built for the old transform.
        return transform;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void rotate( double theta, double x, double y ) {
        // Every rotate, scale, shear and translate variant goes through transform, so the hook and
        // the dirty flag apply the same way to each.
        transform( AffineTransform.getRotateInstance( theta, x, y ) );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void rotate( double theta ) {
        transform( AffineTransform.getRotateInstance( theta ) );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void scale( double sx, double sy ) {
        transform( AffineTransform.getScaleInstance( sx, sy ) );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void shear( double shx, double shy ) {
        transform( AffineTransform.getShearInstance( shx, shy ) );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void translate( double tx, double ty ) {
        transform( AffineTransform.getTranslateInstance( tx, ty ) );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void translate( int x, int y ) {
        transform( AffineTransform.getTranslateInstance( x, y ) );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Only the transform is duplicated, because setTransform and transform change it in place;
        // the other reference fields point at the same objects as the original.
        BaseGraphics2D copy = (BaseGraphics2D)super.clone();
        copy.transform = new AffineTransform( transform );
        return copy;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setTransform( AffineTransform Tx ) {
        // An equal transform is skipped, so the hook does not run and the clip cache stays valid.
        // The stored object is updated in place, so references from getTransformRef stay current.
        if( !transform.equals( Tx ) ) {
            beforeTransform( Tx );
            transform.setTransform( Tx );
            markTransformChanged();
        }
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void transform( AffineTransform Tx ) {
        // The hook runs before concatenation and can still read the old transform. concatenate
        // applies Tx first in user space: after translate(10,0) and then scale(2,2), the point
        // (1,0) maps to (12,0).
        afterTransform( Tx );
        transform.concatenate( Tx );
        markTransformChanged();
    }

    /**
     * This method is executed before the transform is replaced by the given transform.
     * 
     * @param newTransform the transform that will be set
     */
    protected abstract void beforeTransform( AffineTransform newTransform );
    
    /**
     * This method is executed before the given transform is concatenated to the current transform.
     * 
     * @param newTransform the transform that will be concatenated
     */
    protected abstract void afterTransform( AffineTransform newTransform );


    /**
     * ${@inheritDoc}
     */
    @Override
    public void addRenderingHints( Map<?, ?> hints ) {
        // Merges the given hints, replacing values of keys already present.
        renderingHints.putAll( hints );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setRenderingHints( Map<?, ?> hints ) {
        // Replaces the whole map, so keys not in hints are dropped.
        renderingHints = new RenderingHints( (Map<RenderingHints.Key, ?>)hints );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public boolean hit( Rectangle rect, Shape s, boolean onStroke ) {
        // With onStroke, the outline made by the current stroke is tested instead of the interior.
        // The test uses the coordinates of s and rect as given; the current transform is not
        // applied.
        if( onStroke ) {
            s = stroke.createStrokedShape( s );
        }
        return s.intersects( rect );
    }
    
    /**
     * ${@inheritDoc}
     */
    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey ) {
        return renderingHints.get( hintKey );
    }
    
    /**
     * ${@inheritDoc}
     */
    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        renderingHints.put( hintKey, hintValue );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setPaintMode() {
        setComposite( AlphaComposite.SrcOver );
        markPaintChanged();
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setXORMode( Color c1 ) {
        markPaintChanged();
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void clearRect( int x, int y, int width, int height ) {
        // A null background makes clearing do nothing.
        if( getBackground() == null ) {
            return;
        }
        // Saves composite and paint, then fills with Src so the background replaces pixels, alpha
        // included, instead of blending with them, and finally restores both.
        Composite oldComposite = composite;
        Paint oldPaint = paint;
        setComposite( AlphaComposite.Src );
        setColor( getBackground() );
        fillRect( x, y, width, height );
        setPaint( oldPaint );
        setComposite( oldComposite );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public Color getColor() {
        return color;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setColor( Color c ) {
        // Null is ignored. The paint is set too, so a gradient paint set earlier is replaced by
        // this solid color.
        if( c != null ) {
            color = c;
            paint = c;
            markPaintChanged();
        }
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public Font getFont() {
        return font;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setFont( Font f ) {
        font = f;
        markFontChanged();
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public Rectangle getClipBounds() {
        // Bounds of the untransformed user-space clip; null when no clip is set.
        if( clip != null ) {
            return clip.getBounds();
        }
        return null;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void clipRect( int x, int y, int width, int height ) {
        // Intersects with the existing clip through clip(Shape), unlike setClip which replaces it.
        clip( new Rectangle( x, y, width, height ) );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setClip( int x, int y, int width, int height ) {
        setClip( new Rectangle( x, y, width, height ) );
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public Shape getClip() {
        return clip;
    }

    /**
     * @return the shape, that defines the allowed drawing area.
     */
    public final Shape getShape() {
        return shape;
    }
    
    /**
     * @param shape the shape, that defines the allowed drawing area.
     */
    public void setShape( Shape shape ) {
        // Marking the transform changed also invalidates cachedClip, since the allowed area is
        // part of it.
        this.shape = shape;
        markClipChanged();
        markTransformChanged();
    }

    /**
     * @return The current clip shape in the current transformation.
     */
    protected final Shape getClipShape() {
        // Rebuilds only when transformChanged is set: the user clip is mapped into device space
        // and intersected with shape. Example: shape 0,0,100,100, clip 0,0,30,30 and a scale of 2
        // give 0,0,60,60.
        if( transformChanged ) {
            if( getClip() != null ) {
                Area area = new Area( shape );
                Area clipArea = new Area( clip );
                clipArea.transform( transform );
                area.intersect( clipArea );
                // Substitutes the shared empty rectangle for an empty intersection.
                if( area.isEmpty() ) {
                    cachedClip = EMPTY_SHAPE;
                } else {
                    cachedClip = area;
                }
            } else {
                // Without a user clip the allowed area alone is the clip.
                cachedClip = shape;
            }
            transformChanged = false;
        }
        return cachedClip;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setClip( Shape clip ) {
        // Replaces the clip; null removes clipping.
        this.clip = clip;
        markClipChanged();
        markTransformChanged();
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void clip( Shape s ) {
        // Intersects with the current clip in user space. If either is null, s replaces the clip:
        // the first clip on an unclipped graphics is taken as it is. Example: clip 0,0,10,10
        // followed by clip(5,5,10,10) leaves 5,5,5,5, and disjoint rectangles leave EMPTY_SHAPE.
        if( clip != null && s != null ) {
            Area newClip = new Area( clip );
            newClip.intersect( new Area( s ) );
            if( newClip.isEmpty() ) {
                s = EMPTY_SHAPE;
            } else {
                s = newClip;
            }
        }
        clip = s;
        markClipChanged();
        markTransformChanged();
    }

    private void markTransformChanged() {
        transformChanged = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontMetrics getFontMetrics( Font f ) {
        // Reuses the cache only when f is the current font and the cached metrics still belong to
        // it; after setFont the last equals check fails.
        if( f.equals( font ) && fontMetrics != null && fontMetrics.getFont() != null && fontMetrics.getFont().equals( f ) ) {
            return fontMetrics;
        }
        // Metrics for fonts other than the current one are fetched from FontMetricsPool on every
        // call and are not cached here.
        FontMetrics fm = FontMetricsPool.getFontMetrics( f );
        // cache the current font metrics;
        if( f.equals( font ) ) {
            fontMetrics = fm;
        }
        return fm;
    }

    /**
     * @return true, if the clip is changed.
     */
    protected final boolean isClipChanged() {
        return clipChanged;
    }

    /**
     * Mark the current clip as changed.
     */
    private void markClipChanged() {
        clipChanged = true;
    }

    /**
     * Mark the current clip as not changed.
     */
    protected final void clearClipChanged() {
        // Subclasses clear a flag once they have applied that state; the next setter raises it
        // again.
        clipChanged = false;
    }

    /**
     * @return true, if the font is changed.
     */
    protected final boolean isFontChanged() {
        return fontChanged;
    }

    /**
     * Mark the font as changed.
     */
    protected final void markFontChanged() {
        fontChanged = true;
    }

    /**
     * @return true, if the paint is changed.
     */
    protected final boolean isPaintChanged() {
        return paintChanged;
    }

    /**
     * Mark the paint as not changed.
     */
    protected final void clearPaintChanged() {
        paintChanged = false;
    }

    /**
     * Mark the paint as changed.
     */
    protected final void markPaintChanged() {
        paintChanged = true;
    }

    /**
     * @return true, if the stroke is changed.
     */
    protected final boolean isStrokeChanged() {
        return strokeChanged;
    }

    /**
     * Mark the stroke as not changed.
     */
    protected final void clearStrokeChanged() {
        strokeChanged = false;
    }

    /**
     * Mark the stroke as changed.
     */
    protected final void markStrokeChanged() {
        strokeChanged = true;
    }

    /**
     * Mark a functionality as not supported.
     *
     * @param title the name of the non supported function.
     */
    protected static void unsupported( String title ) {
        // Logging depends on the warning setting, but the exception is thrown in every case, so
        // the caller never continues past an unsupported operation.
        if( ReportViewerSupport.isWarningEnabled() ) {
            ReportViewerSupport.logError( "Rendering as Image\n" + title + " is not supported" ); //$NON-NLS-1$
        }
        throw new FeatureNotSupportedException( title );
    }
}
