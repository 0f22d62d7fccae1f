/*
 * Base for a Graphics2D implementation that keeps the drawing state (paint, color, composite,
 * stroke, font, transform, clip and hints) in fields and leaves applying a transform to subclasses
 * through setTransformImpl and transformImpl. Setters raise dirty flags for paint, stroke, font,
 * clip and device clip, which subclasses read and clear when they push state to their output. The
 * user clip is kept in device space: a shape is transformed by the current transform when it is
 * set and mapped back by the inverse in getClip. computeEffectiveClip intersects that clip with
 * the device clip and caches the result until the next clip or transform change.
 */
package com.inet.graphics;

import com.inet.annotations.InternalApi;
import com.inet.font.cache.FontMetricsCache;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.shared.utils.LayerGraphics2D;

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
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Helper class that implements some common methods of the Graphics2D class and manages local settings.
 */
@InternalApi
public abstract class GraphicsBase extends LayerGraphics2D implements Cloneable {

    /**
     * Zero-size rectangle used whenever a clip intersection comes out empty, so callers get this
     * shape rather than an empty Area.
     */
    private final static Shape emptyClip = new Rectangle( 0, 0, 0, 0 );
    private final static Color defaultColor = Color.BLACK;
    private final static Font DEFAULT_FONT = new Font( "SansSerif", Font.PLAIN, 12 );

    /**
     * Null by default, and clearRect does nothing while it stays null.
     */
    private Color background;
    private Composite composite = AlphaComposite.SrcOver;
    private Paint paint = defaultColor;
    private RenderingHints renderingHints = new RenderingHints( null );

    /**
     * User clip already in device space, or null when there is no user clip.
     */
    private Shape clip;
    private Shape deviceClip;
    /**
     * Cached result of computeEffectiveClip, valid only while clipDirty is false.
     */
    private Shape effectiveClip;
    private Font font = DEFAULT_FONT;
    private Stroke stroke = new BasicStroke( 1 );
    private AffineTransform transform = new AffineTransform();
    private Color color = defaultColor;

    /**
     * Metrics cached for the current font only; getFontMetrics checks that they still match before
     * returning them.
     */
    private FontMetrics fontMetrics;

    /**
     * Starts false because effectiveClip starts null, which matches a null clip and a null device
     * clip.
     */
    private boolean clipDirty;
    /**
     * These flags start true so a subclass applies every piece of state on its first draw.
     */
    private boolean deviceClipDirty = true;
    private boolean paintDirty = true;
    private boolean strokeDirty = true;
    private boolean fontDirty = true;

    @Override
    public void finalize() {
    }

    /**
     * @see java.awt.Graphics2D#getBackground()
     */
    @Override
    public Color getBackground() {
        return background;
    }

    /**
     * @see java.awt.Graphics2D#setBackground(Color)
     */
    @Override
    public void setBackground( Color color ) {
        this.background = color;
        markPaintDirty();
    }

    /**
     * @see java.awt.Graphics2D#getComposite()
     */
    @Override
    public Composite getComposite() {
        return composite;
    }

    /**
     * @see java.awt.Graphics2D#setComposite(Composite)
     */
    @Override
    public void setComposite( Composite comp ) {
        this.composite = comp;
        markPaintDirty();
    }

    /**
     * @see java.awt.Graphics2D#getDeviceConfiguration()
     */
    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        // Builds a throwaway 1x1 ARGB image on each call to get the configuration of an in-memory
        // image, and disposes its graphics afterwards.
        Graphics2D target = (Graphics2D)new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ).getGraphics();
        GraphicsConfiguration gc = target.getDeviceConfiguration();
        target.dispose();
        return gc;
    }

    /**
     * @see java.awt.Graphics2D#getPaint()
     */
    @Override
    public Paint getPaint() {
        return paint;
    }

    /**
     * @see java.awt.Graphics2D#setPaint(Paint)
     */
    @Override
    public void setPaint( Paint paint ) {
        // A null paint is ignored and the previous paint stays. A Color also goes through setColor
        // so that getColor stays in sync with the paint.
        if( paint != null ) {
            this.paint = paint;
            if( paint instanceof Color ) {
                setColor( (Color)paint );
            }
            markPaintDirty();
        }
    }

    /**
     * @see java.awt.Graphics2D#getRenderingHints()
     */
    @Override
    public RenderingHints getRenderingHints() {
        // Returns a copy so callers cannot change the stored hints without going through the
        // setters.
        return (RenderingHints)renderingHints.clone();
    }

    /**
     * @see java.awt.Graphics2D#getStroke()
     */
    @Override
    public Stroke getStroke() {
        return stroke;
    }

    /**
     * @see java.awt.Graphics2D#setStroke(Stroke)
     */
    @Override
    public void setStroke( Stroke s ) {
        stroke = s;
        markStrokeDirty();
    }

    /**
     * @see java.awt.Graphics2D#getFontRenderContext()
     */
    @Override
    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext( transform, true, true );
    }

    /**
     * @see java.awt.Graphics2D#getTransform()
     */
    @Override
    public AffineTransform getTransform() {
        // A copy is returned. getInternalTransform below returns the live object, and changing it
        // would bypass the clip invalidation done by setTransform and transform.
        return new AffineTransform( transform );
    }

    protected AffineTransform getInternalTransform() {
        return transform;
    }

    /**
     * @see java.awt.Graphics2D#rotate(double,double,double)
     */
    @Override
    public void rotate( double theta, double x, double y ) {
        // Every rotate, scale, shear and translate goes through transform(), which concatenates on
        // the right. For example, translate(10,0) after scale(2,2) moves device output by 20.
        transform( AffineTransform.getRotateInstance( theta, x, y ) );
    }

    /**
     * @see java.awt.Graphics2D#rotate(double)
     */
    @Override
    public void rotate( double theta ) {
        transform( AffineTransform.getRotateInstance( theta ) );
    }

    /**
     * @see java.awt.Graphics2D#scale(double,double)
     */
    @Override
    public void scale( double sx, double sy ) {
        transform( AffineTransform.getScaleInstance( sx, sy ) );
    }

    /**
     * @see java.awt.Graphics2D#shear(double,double)
     */
    @Override
    public void shear( double shx, double shy ) {
        transform( AffineTransform.getShearInstance( shx, shy ) );
    }

    /**
     * @see java.awt.Graphics2D#translate(double,double)
     */
    @Override
    public void translate( double tx, double ty ) {
        transform( AffineTransform.getTranslateInstance( tx, ty ) );
    }

    /**
     * @see java.awt.Graphics2D#translate(int,int)
     */
    @Override
    public void translate( int x, int y ) {
        transform( AffineTransform.getTranslateInstance( x, y ) );
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The transform and the hints are changed in place by other methods, so the clone needs
        // its own copies. The other fields are only ever replaced, so sharing them is enough.
        GraphicsBase copy = (GraphicsBase)super.clone(); // copy the class handles and primitives
        copy.transform = new AffineTransform( transform ); // make transform unique
        copy.renderingHints = (RenderingHints)this.renderingHints.clone(); // make renderingHints unique
        return copy;
    }

    /**
     * Both hooks are called before the stored transform changes, so during the call
     * getInternalTransform still returns the old transform. transformImpl receives only the added
     * transform, not the composed result.
     */
    protected abstract void setTransformImpl( AffineTransform Tx );

    protected abstract void transformImpl( AffineTransform Tx );

    /**
     * @see java.awt.Graphics2D#setTransform(AffineTransform)
     */
    @Override
    public void setTransform( AffineTransform Tx ) {
        // An equal transform is skipped, so neither the subclass hook nor the clip invalidation
        // runs. The stored clip is in device space and does not move with the transform; only the
        // cached effective clip is invalidated.
        if( !transform.equals( Tx ) ) {
            setTransformImpl( Tx );
            transform.setTransform( Tx );
            markClipDirty();
        }
    }

    /**
     * @see java.awt.Graphics2D#transform(AffineTransform)
     */
    @Override
    public void transform( AffineTransform Tx ) {
        transformImpl( Tx );
        transform.concatenate( Tx );
        markClipDirty();
    }

    /**
     * @see java.awt.Graphics2D#addRenderingHints(Map)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void addRenderingHints( Map hints ) {
        // Merges into the current hints, whereas setRenderingHints replaces them all.
        renderingHints.putAll( hints );
    }

    /**
     * @see java.awt.Graphics2D#setRenderingHints(Map)
     */
    @Override
    public void setRenderingHints( Map<?, ?> hints ) {
        renderingHints = new RenderingHints( (Map)hints );
    }

    /**
     * @see java.awt.Graphics2D#hit(Rectangle, Shape, boolean)
     */
    @Override
    public boolean hit( Rectangle rect, Shape s, boolean onStroke ) {
        // With onStroke set, the outline is widened by the current stroke before the test. The
        // current transform is not applied to s.
        if( onStroke ) {
            s = stroke.createStrokedShape( s );
        }
        return s.intersects( rect );
    }

    /**
     * @see java.awt.Graphics2D#getRenderingHint(RenderingHints.Key)
     */
    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey ) {
        return renderingHints.get( hintKey );
    }

    /**
     * @see java.awt.Graphics2D#setRenderingHint(RenderingHints.Key,Object)
     */
    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        renderingHints.put( hintKey, hintValue );
    }

    /**
     * @see java.awt.Graphics2D#setPaintMode()
     */
    @Override
    public void setPaintMode() {
        // setComposite already marks the paint dirty.
        setComposite( AlphaComposite.SrcOver );
        markPaintDirty();
    }

    /**
     * @see java.awt.Graphics2D#setXORMode(Color)
     */
    @Override
    public void setXORMode( Color c ) {
        markPaintDirty();
    }

    /**
     * @see java.awt.Graphics2D#clearRect(int,int,int,int)
     */
    @Override
    public void clearRect( int x, int y, int width, int height ) {
        // Without a background there is nothing to clear with.
        if( getBackground() == null ) {
            return;
        }
        // The fill uses the Src composite so the background replaces pixels instead of blending
        // with them, and then the composite and paint are restored. Restoring goes through
        // setPaint, which resets the color only when the saved paint is a Color.
        Composite composite = this.composite;
        Paint paint = this.paint;
        this.setComposite( AlphaComposite.Src );
        this.setColor( getBackground() );
        fillRect( x, y, width, height );
        this.setPaint( paint );
        this.setComposite( composite );
    }

    // The Graphics class methods

    /**
     * @see java.awt.Graphics#getColor()
     */
    @Override
    public Color getColor() {
        return color;
    }

    /**
     * @see java.awt.Graphics#setColor(Color)
     */
    @Override
    public void setColor( Color c ) {
        // A null color is ignored. Otherwise both color and paint take the new value.
        if( c != null ) {
            color = c;
            paint = c;
            markPaintDirty();
        }
    }

    /**
     * @see java.awt.Graphics#getFont()
     */
    @Override
    public Font getFont() {
        return font;
    }

    /**
     * @see java.awt.Graphics#setFont(Font)
     */
    @Override
    public void setFont( Font font ) {
        // The cached metrics are not cleared here; getFontMetrics compares their font with this
        // field instead.
        this.font = font;
        markFontDirty();
    }

    /**
     * @see java.awt.Graphics#getClipBounds()
     */
    @Override
    public Rectangle getClipBounds() {
        // Bounds are taken from the user-space shape that getClip returns, or null when no clip is
        // set.
        return clip != null ? getClip().getBounds() : null;
    }

    /**
     * @see java.awt.Graphics#clipRect(int,int,int,int)
     */
    @Override
    public void clipRect( int x, int y, int width, int height ) {
        // Intersects with the existing clip, whereas setClip replaces it.
        clip( new Rectangle( x, y, width, height ) );
    }

    /**
     * @see java.awt.Graphics#setClip(int,int,int,int)
     */
    @Override
    public void setClip( int x, int y, int width, int height ) {
        setClip( new Rectangle( x, y, width, height ) );
    }

    /**
     * @see java.awt.Graphics#getClip()
     */
    @Override
    public Shape getClip() {
        if( clip == null ) {
            return null;
        }
        try {
            // The device-space clip is mapped back through the inverse of the current transform.
            // For example, setClip(0,0,10,10) under scale(2,2) stores 0,0,20,20; after the
            // transform is reset to identity, this returns 0,0,20,20. A transform that cannot be
            // inverted, such as a scale of 0, yields null.
            return transform.createInverse().createTransformedShape( clip );
        } catch( NoninvertibleTransformException e ) {
            return null;
        }
    }

    public Shape getDeviceClip() {
        return deviceClip;
    }

    /**
     * The device clip is stored as given, without the current transform, and both clip flags are
     * raised.
     */
    public void setDeviceClip( Shape deviceClip ) {
        this.deviceClip = deviceClip;
        markDeviceClipDirty();
        markClipDirty();
    }

    /**
     * Returns the intersection of the device clip and the user clip, recalculated only if something has changed.
     */
    protected Shape computeEffectiveClip() {
        // The check goes through getClip, so under a transform that cannot be inverted the stored
        // clip is skipped and the device clip is used alone.
        if( clipDirty ) {
            // A stored clip is intersected with the device clip. When the device clip is null the
            // stored clip is used alone.
            if( getClip() != null ) {
                Area area = new Area( clip );
                if( deviceClip != null ) {
                    area.intersect( new Area( deviceClip ) );
                }
                // Example: a clip of 0,0,10,10 with a device clip of 20,20,5,5 has no overlap and
                // gives emptyClip.
                if( area.isEmpty() ) {
                    effectiveClip = emptyClip;
                } else {
                    effectiveClip = area;
                }
            } else {
                effectiveClip = deviceClip;
            }
            clipDirty = false;
        }
        return effectiveClip;
    }

    /**
     * @see java.awt.Graphics#setClip(Shape)
     */
    @Override
    public void setClip( Shape clip ) {
        // The shape is fixed in device space using the transform current at this call.
        if( clip != null ) {
            clip = transform.createTransformedShape( clip );
        }
        this.clip = clip;
        markDeviceClipDirty();
        markClipDirty();
    }

    /**
     * @see java.awt.Graphics2D#clip(Shape)
     */
    @Override
    public void clip( Shape s ) {
        if( s != null ) {
            s = transform.createTransformedShape( s );
        }
        // With no previous clip, the new shape simply becomes the clip. A null shape always
        // clears clipping.
        if( clip != null && s != null ) {
            // Intersection happens in device space. For example, a clip of 0,0,10,10 and a shape
            // of 5,5,10,10 leave 5,5,5,5.
            Area area = new Area( clip );
            area.intersect( new Area( s ) );
            if( area.isEmpty() ) {
                s = emptyClip;
            } else {
                s = area;
            }
        }
        clip = s;
        // Only a subclass clears the device-clip flag, through clearDeviceClipDirty. Any user clip
        // change raises it again.
        markDeviceClipDirty();
        markClipDirty();
    }

    private void markClipDirty() {
        clipDirty = true;
    }

    @Override
    public FontMetrics getFontMetrics( Font f ) {
        // Cached metrics are returned only for the current font and only while their own font
        // still equals it. Other fonts go to FontMetricsCache without replacing the cache.
        if( f.equals( font ) && fontMetrics != null && fontMetrics.getFont() != null && fontMetrics.getFont().equals( f ) ) {
            return fontMetrics;
        }
        FontMetrics fm = FontMetricsCache.getFontMetrics( f );
        if( f.equals( font ) ) {
            fontMetrics = fm;
        }
        return fm;
    }

    private void markDeviceClipDirty() {
        deviceClipDirty = true;
    }

    protected void clearDeviceClipDirty() {
        this.deviceClipDirty = false;
    }

    protected boolean isFontDirty() {
        return fontDirty;
    }

    protected void markFontDirty() {
        fontDirty = true;
    }

    /**
     * Subclasses check these flags before drawing, apply the changed state to their output, and
     * then clear the flags. The font flag has no clear method here.
     */
    protected boolean isPaintDirty() {
        return paintDirty;
    }

    protected void clearPaintDirty() {
        paintDirty = false;
    }

    protected void markPaintDirty() {
        paintDirty = true;
    }

    protected boolean isStrokeDirty() {
        return strokeDirty;
    }

    protected void clearStrokeDirty() {
        strokeDirty = false;
    }

    protected void markStrokeDirty() {
        strokeDirty = true;
    }

    /**
     * throw a exception and write a logging entry that the method is not supported for that target and at the moment.
     *
     * @param text text representation of the called method
     * @throws UnsupportedOperationException
     */
    protected static void throwNotSupported( String text ) {
        // The warning is logged only when warning level is enabled, but the exception is always
        // thrown, so this method never returns normally.
        Logger logger = LogManager.getApplicationLogger();
        if( logger.isWarning() ) {
            logger.warn( "Rendering as Image\n" + text + " is not supported" );
        }
        throw new UnsupportedOperationException( text );
    }

    /**
     * @return false as default
     */
    public boolean isSupportLocalCoordinates() {
        // Subclasses override this to report support for local coordinates.
        return false;
    }

}
