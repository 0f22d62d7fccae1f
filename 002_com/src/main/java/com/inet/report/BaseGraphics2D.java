package com.inet.report;

import com.inet.report.config.font.FontHelper;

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
import java.util.Map;

/**
 * Base class for all Graphics2D implementation
 */
public abstract class BaseGraphics2D extends Graphics2D implements Cloneable {

    /** UnsupportedRenderException is thrown if a specific situation is detected where we prefer an image fall back */
    static class UnsupportedRenderException extends RuntimeException {
        public UnsupportedRenderException( String message ) {
            super( message );
        }
    }

    // deviceclip drawn upon is the intersection of userclip and deviceclip.
    // These can be parallograms, notably after rotation.
    private static final Shape EMPTY_CLIP = new Rectangle( 0, 0, 0, 0 );

    private static final Color DEFAULT_COLOR = Color.BLACK;

    private static final Font DEFAULT_FONT = new Font( "SANSSERIF", Font.PLAIN, 12 );

    private Color background;

    /**
     * Source-over is the default composite and is also restored by setPaintMode.
     */
    private Composite composite = AlphaComposite.SrcOver;

    private Paint paint = DEFAULT_COLOR;

    private RenderingHints renderingHints = new RenderingHints( null );

    // clip in device coordinates system
    private Shape deviceClip;

    // user clip in report coordinate system.
    private Shape userClip;

    // accounting for user clip, calculated on the fly
    private Shape deviceClipCache;

    private Font font = DEFAULT_FONT;

    private Stroke stroke = new BasicStroke( 1 );

    private AffineTransform transform = new AffineTransform();

    private Color color = DEFAULT_COLOR;

    private FontMetrics fontMetrics;

    private boolean deviceClipDirty;

    /**
     * Set when the clip has changed.
     */
    private boolean clipChanged = true;

    /**
     * Dirty flags start set so subclasses apply paint, stroke and font before the first drawing
     * operation.
     */
    private boolean paintDirty = true;

    private boolean strokeDirty = true;

    private boolean fontDirty = true;

    private Shape clipCache;

    @Override
    public void finalize() {
        // nothing to release
    }

    @Override
    public Color getBackground() {
        return background;
    }

    @Override
    public void setBackground( Color color ) {
        this.background = color;
        markPaintDirty();
    }

    @Override
    public Composite getComposite() {
        return composite;
    }

    @Override
    public void setComposite( Composite comp ) {
        this.composite = comp;
        markPaintDirty();
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        // A 1x1 image is rendered only to borrow a GraphicsConfiguration; its graphics is disposed
        // right away.
        Graphics2D graphics2d = (Graphics2D)com.inet.report.util.ImageUtils.createImage( 1, 1 ).getGraphics();
        GraphicsConfiguration configuration = graphics2d.getDeviceConfiguration();
        graphics2d.dispose();
        return configuration;
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public void setPaint( Paint newPaint ) {
        // A null paint is ignored, so the current paint is kept.
        if( newPaint != null ) {
            this.paint = newPaint;
            if( newPaint instanceof Color ) {
                // A Color paint also updates the current color, keeping getColor consistent with
                // getPaint.
                setColor( (Color)newPaint );
            }
            markPaintDirty();
        }
    }

    @Override
    public RenderingHints getRenderingHints() {
        // A copy is returned so callers cannot change the hints of this graphics without going
        // through the setters.
        return (RenderingHints)renderingHints.clone();
    }

    @Override
    public Stroke getStroke() {
        return stroke;
    }

    @Override
    public void setStroke( Stroke s ) {
        this.stroke = s;
        markStrokeDirty();
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext( transform, true, true );
    }

    @Override
    public AffineTransform getTransform() {
        // A copy is returned because the field is changed in place; getTransformField gives
        // subclasses the live instance.
        return new AffineTransform( transform );
    }

    /**
     * The affine transform currently active.
     *
     * @return The affine transform currently active.
     */
    protected AffineTransform getTransformField() {
        return transform;
    }

    @Override
    public void rotate( double theta, double x, double y ) {
        transform( AffineTransform.getRotateInstance( theta, x, y ) );
    }

    @Override
    public void rotate( double theta ) {
        transform( AffineTransform.getRotateInstance( theta ) );
    }

    @Override
    public void scale( double sx, double sy ) {
        transform( AffineTransform.getScaleInstance( sx, sy ) );
    }

    @Override
    public void shear( double shx, double shy ) {
        transform( AffineTransform.getShearInstance( shx, shy ) );
    }

    @Override
    public void translate( double tx, double ty ) {
        transform( AffineTransform.getTranslateInstance( tx, ty ) );
    }

    @Override
    public void translate( int x, int y ) {
        transform( AffineTransform.getTranslateInstance( x, y ) );
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        BaseGraphics2D copy = (BaseGraphics2D)super.clone();
        // super.clone copies references only. The transform is changed in place by setTransform
        // and concatenate, so each copy needs its own instance, or the two graphics would move
        // together.
        copy.transform = new AffineTransform( transform );
        // The hints map is changed in place by put and putAll, so it is copied for the same
        // reason.
        copy.renderingHints = (RenderingHints)renderingHints.clone();
        return copy;
    }

    @Override
    public void setTransform( AffineTransform transform ) {
        // Setting an equal transform skips the subclass callback and leaves the device clip cache
        // valid.
        if( !this.transform.equals( transform ) ) {
            // Subclasses are notified before the field changes, so they can still read the
            // previous transform through getTransformField.
            onSetTransform( transform );
            this.transform.setTransform( transform );
            markDeviceClipDirty();
            this.clipCache = null;
        }
    }

    @Override
    public void transform( AffineTransform transform ) {
        onConcatenateTransform( transform );
        this.transform.concatenate( transform );
        markDeviceClipDirty();
        // The stored device clip is unchanged, but its user-space view depends on the transform,
        // so that cached view is discarded.
        this.clipCache = null;
    }

    /**
     * Called when the transform is changed
     *
     * @param tx New Transform
     */
    protected abstract void onSetTransform( AffineTransform tx );

    /**
     * Called when the transform is concatenated.
     *
     * @param tx New Transform
     */
    protected abstract void onConcatenateTransform( AffineTransform tx );

    @Override
    public void addRenderingHints( @SuppressWarnings( "rawtypes" ) Map hashMap ) {
        renderingHints.putAll( hashMap );
    }

    @Override
    public void setRenderingHints( Map<?, ?> hints ) {
        renderingHints = new RenderingHints( (Map)hints );
    }

    @Override
    public boolean hit( Rectangle rectangle, Shape shape, boolean onStroke ) {
        if( onStroke ) {
            // When hitting on the stroke, the outline as drawn with the current stroke is tested
            // instead of the filled interior.
            shape = stroke.createStrokedShape( shape );
        }
        return shape.intersects( rectangle );
    }

    @Override
    public Object getRenderingHint( RenderingHints.Key key ) {
        return renderingHints.get( key );
    }

    @Override
    public void setRenderingHint( RenderingHints.Key key, Object value ) {
        renderingHints.put( key, value );
    }

    @Override
    public void setPaintMode() {
        // The paint is marked dirty even though setComposite already marks it.
        setComposite( AlphaComposite.SrcOver );
        markPaintDirty();
    }

    @Override
    public void setXORMode( Color c2 ) {
        // There is no XOR mode type composite
        markPaintDirty();
    }

    @Override
    public void clearRect( int x, int y, int width, int height ) {
        if( getBackground() == null ) {
            return;
        }
        // The paint and composite are saved because filling with the background changes both. Src
        // replaces the pixels instead of blending with them, and both values are restored
        // afterwards.
        Composite savedComposite = composite;
        Paint paint = this.paint;
        setComposite( AlphaComposite.Src );
        setColor( getBackground() );
        fillRect( x, y, width, height );
        setPaint( paint );
        setComposite( savedComposite );
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor( Color c ) {
        // A null color is ignored; otherwise the color also replaces the paint.
        if( c != null ) {
            this.color = c;
            this.paint = c;
            markPaintDirty();
        }
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public void setFont( Font theFont ) {
        this.font = theFont;
        markFontDirty();
    }

    @Override
    public Rectangle getClipBounds() {
        // Null means no clip is set; otherwise the bounds are those of the clip in user space.
        return deviceClip != null ? getClip().getBounds() : null;
    }

    @Override
    public void clipRect( int x, int y, int width, int height ) {
        clip( new Rectangle( x, y, width, height ) );
    }

    @Override
    public void setClip( int x, int y, int width, int height ) {
        setClip( new Rectangle( x, y, width, height ) );
    }

    @Override
    public Shape getClip() {
        if( clipCache != null ) {
            return clipCache;
        }
        try {
            // The device clip is stored in device coordinates, so mapping it back through the
            // inverse transform yields the clip in current user space; the result is cached until
            // the transform or clip changes.
            return clipCache = transform.createInverse().createTransformedShape( deviceClip );
        } catch( NoninvertibleTransformException e ) {
            // ignore
        }
        // A transform that cannot be inverted, such as a scale of zero, leaves no user-space clip,
        // so null is returned and nothing is cached.
        return null;
    }

    /**
     * Gets the user clip as it is in the report coordinate system used for rendering.
     *
     * @return Shape
     */
    public Shape getUserClip() {
        return userClip;
    }

    /**
     * Sets the user clip.
     *
     * @param clip Shape
     */
    public void setUserClip( Shape clip ) {
        userClip = clip;
        markClipChanged();
        markDeviceClipDirty();
    }

    /**
     * Gets the device clip.
     *
     * @return Shape
     */
    protected Shape getDeviceClip() {
        // The combined clip is rebuilt only after a transform, clip or user clip change, and the
        // result is reused until the next such change.
        if( deviceClipDirty ) {
            if( getClip() != null ) {
                // Need to intersect clip and userclip in the device coordinate
                // system.
                Area area = new Area( userClip );
                area.intersect( new Area( deviceClip ) );
                // An empty intersection becomes a zero-sized rectangle instead of an empty Area,
                // so that an empty clip is distinguishable from null, which means no clip.
                if( area.isEmpty() ) {
                    deviceClipCache = EMPTY_CLIP;
                } else {
                    deviceClipCache = area;
                }
            } else {
                // Without a clip, the user clip alone limits drawing.
                deviceClipCache = userClip;
            }
            deviceClipDirty = false;
        }
        return deviceClipCache;
    }

    @Override
    public void setClip( Shape clip ) {
        // The shape passed in is already in user space, so it serves directly as the cached result
        // of getClip.
        clipCache = clip;
        if( clip != null ) {
            // Stored in device coordinates so the clip stays fixed on the device when the
            // transform changes later.
            clip = transform.createTransformedShape( clip );
        }
        deviceClip = clip;
        markClipChanged();
        markDeviceClipDirty();
    }

    @Override
    public void clip( Shape proposedClip ) {
        // A null clip is not converted; with no current clip it simply keeps the clip cleared.
        if( proposedClip != null ) {
            // convert to device coordinates.
            proposedClip = transform.createTransformedShape( proposedClip );
        }
        // Clipping can only narrow the current clip: the new shape is intersected with it in
        // device space. With no current clip, the proposed shape is used as it is.
        if( deviceClip != null && proposedClip != null ) {
            // intersect with the current device clip
            Area area = new Area( deviceClip );
            area.intersect( new Area( proposedClip ) );
            if( area.isEmpty() ) {
                proposedClip = EMPTY_CLIP;
            } else {
                proposedClip = area;
            }
        }
        // The user-space cache no longer matches the new device clip, so it is dropped and getClip
        // recomputes it.
        clipCache = null;
        deviceClip = proposedClip;

        markClipChanged();
        markDeviceClipDirty();
    }

    /**
     * Mark that the device clip is dirty. Should be called when the device clip has changed.
     */
    private void markDeviceClipDirty() {
        this.deviceClipDirty = true;
    }

    @Override
    public FontMetrics getFontMetrics( Font f ) {
        // The cached metrics are reused only for the current font and only when they were built
        // for that same font.
        if( f.equals( font ) && fontMetrics != null && fontMetrics.getFont() != null
            && fontMetrics.getFont().equals( f ) ) {
            return fontMetrics;
        }
        FontMetrics metrics = FontHelper.getFontMetrics( f );
        // Only metrics for the current font are cached, so lookups for other fonts do not evict
        // them.
        if( f.equals( font ) ) {
            this.fontMetrics = metrics;
        }
        return metrics;
    }

    /**
     * Flags that clip has been changed (function should be called when the clip is changed).
     */
    private void markClipChanged() {
        clipChanged = true;
    }

    /**
     * Flag that clip don't need update anymore
     */
    protected void clearClipChanged() {
        clipChanged = false;
    }

    /**
     * Gets fontDirty
     *
     * @return boolean
     */
    protected boolean isFontDirty() {
        return fontDirty;
    }

    /**
     * Sets the flag indicating that the font has changed.
     */
    protected void markFontDirty() {
        fontDirty = true;
    }

    /**
     * Gets if the paint should be set before rendering.
     *
     * @return boolean
     */
    protected boolean isPaintDirty() {
        return paintDirty;
    }

    /**
     * Flag that clear the paint so it will not be set on rendering
     */
    protected void clearPaintDirty() {
        paintDirty = false;
    }

    /**
     * Sets the flag indicating that the paint has changed.
     */
    protected void markPaintDirty() {
        paintDirty = true;
    }

    /**
     * Gets strokeDirty
     *
     * @return boolean
     */
    protected boolean isStrokeDirty() {
        return strokeDirty;
    }

    /**
     * Clears the flag indicating that the stroke has changed.
     */
    protected void clearStrokeDirty() {
        strokeDirty = false;
    }

    /**
     * Mark that the stroke has changed.
     */
    protected void markStrokeDirty() {
        strokeDirty = true;
    }

    /**
     * Throws an exception with the failure message that the operation is not supported.
     *
     * @param message message to add to the exception
     */
    protected static void unsupportedOperation( String message ) {
        // The warning is logged only when warnings are enabled; the exception is always thrown so
        // the caller can fall back to rendering an image.
        if( BaseUtils.isWarning() ) {
            BaseUtils.warning( "Rendering as Image\n" + message + " is not supported" );
        }
        throw new UnsupportedRenderException( message );
    }

    /**
     * @return Returns <code>true</code> if the current rendering uses image fall backs.
     */
    public boolean usesImageFallback() {
        // Implementations that fall back to images return true here.
        return false;
    }
}
