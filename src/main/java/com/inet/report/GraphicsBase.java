package com.inet.report;

import com.inet.report.config.font.FontPool;
import com.inet.report.util.ImageUtils;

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
import java.awt.geom.NoninvertibleTransformException;
import java.util.Map;

/**
 * Basis class for the graphic backends
 */
public abstract class GraphicsBase extends Graphics2D implements Cloneable {
    
    /**
     * A shape with height and width nill
     */
    private static final Shape EMPTY_CLIP = new Rectangle(0, 0, 0, 0);
    
    /**
     * Black color
     */
    private final static Color DEFAULT_COLOR = Color.BLACK;
    
    /**
     * Default font
     */
    private static final Font DEFAULT_FONT = new Font( "SANSSERIF", Font.PLAIN, 12 );
    
    /**
     * Background color (used for clearing)
     */
    private Color background;
    
    /**
     * Composite to use
     */
    private Composite composite = AlphaComposite.SrcOver;

    /**
     * Paint or color used for drawing shapes/strings
     */
    private Paint paint = DEFAULT_COLOR;
    
    /**
     * Rendering hints to use for rendering.
     */
    private RenderingHints renderingHints = new RenderingHints(null);
    
    /**
     * User clip, drawing is done only inside
     */
    private Shape userClip;
    
    /**
     * Device clip
     */
    private Shape deviceClip;
    
    /**
     * Composite clip, combination of user and device clip.
     */
    private Shape compositeClip;
    
    /**
     * Font for drawing strings 
     */
    private Font font = DEFAULT_FONT;
    
    /**
     * Stroke to use for drawing shapes
     */
    private Stroke stroke = new BasicStroke( 1f );
    
    /**
     * Affine transform to use for position shapes/strings
     */
    private AffineTransform transform = new AffineTransform();

    /**
     * Last set color
     */
    private Color color = DEFAULT_COLOR;

    /**
     * Font metrics 
     */
    private FontMetrics fontMetrics;

    /**
     * If true, the composite clip has to be recalculated
     */
    private boolean compositeClipDirty;

    /**
     * The change flags start as true so that a backend applies clip, paint, stroke and font state
     * on its first draw even when no setter was called.
     */
    private boolean clipChanged = true;

    /**
     * Raised by setColor, setPaint, setComposite, setBackground, setPaintMode and setXORMode, and
     * lowered only by resetPaintChanged.
     */
    private boolean paintChanged = true;

    /**
     * Raised by setStroke and lowered only by resetStrokeChanged.
     */
    private boolean strokeChanged = true;

    /**
     * This flag has no reset method, so once it is raised it stays raised.
     */
    private boolean fontChanged = true;

    /**
     * Does nothing.
     */
    @Override
    public void finalize() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Color getBackground() {
        return background;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackground( Color color ) {
        background = color;
        setPaintChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Composite getComposite() {
        return composite;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setComposite( Composite comp ) {
        composite = comp;
        setPaintChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        // borrow the configuration of a temporary image graphics
        Graphics2D g = (Graphics2D)ImageUtils.newBufferedImage( 1, 1 ).getGraphics();
        GraphicsConfiguration gc = g.getDeviceConfiguration();
        g.dispose();
        return gc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Paint getPaint() {
        return paint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaint( Paint paint ) {
        // A null paint is ignored and the previous paint is kept. A Color also updates the color
        // that getColor returns.
        if( paint != null ) {
            this.paint = paint;
            if( paint instanceof Color ) {
                setColor( (Color)paint );
            }
            setPaintChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderingHints getRenderingHints() {
        // A copy is returned so that callers cannot change the hints of this object.
        return (RenderingHints)renderingHints.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Stroke getStroke() {
        return stroke;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStroke( Stroke stroke ) {
        this.stroke = stroke;
        setStrokeChanged();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext( transform, true, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AffineTransform getTransform() {
        // A copy is returned. Subclasses use getInternalTransform to read it without allocating.
        return new AffineTransform( transform );
    }
    
    /**
     * Like getTransform, but not returns a copy. Do not break the transformation!
     * 
     * @return transform.
     */
    protected AffineTransform getInternalTransform() {
        return transform;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rotate( double theta, double x, double y ) {
        transform( AffineTransform.getRotateInstance( theta, x, y ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rotate( double theta ) {
        transform( AffineTransform.getRotateInstance( theta ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void scale( double sx, double sy ) {
        transform( AffineTransform.getScaleInstance( sx, sy ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shear( double shx, double shy ) {
        transform( AffineTransform.getShearInstance( shx, shy ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void translate( double tx, double ty ) {
        transform( AffineTransform.getTranslateInstance( tx, ty ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void translate( int x, int y ) {
        transform( AffineTransform.getTranslateInstance( x, y ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        GraphicsBase g = (GraphicsBase)super.clone();
        // The transform and hints are copied deeply because both are changed in place. Clips,
        // paint and font are shared, which is fine because they are replaced, not mutated.
        g.transform = new AffineTransform( transform );
        g.renderingHints = (RenderingHints)renderingHints.clone();
        return g;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTransform( AffineTransform newTransform ) {
        // Equal transforms are skipped, so setTransformImpl is not called and the composite clip
        // is not marked dirty.
        if( !transform.equals( newTransform ) ) {
            // The backend hook runs before the field is overwritten, so setTransformImpl can still
            // read the old matrix through getInternalTransform.
            setTransformImpl( newTransform );
            // The instance is overwritten in place with setTransform. Callers holding the matrix
            // from getInternalTransform therefore see the new values.
            transform.setTransform( newTransform );
            markClipDirty();
        }
    }
    
    /**
     * Updates the transformation implementation. Is called by {@link #setTransform(AffineTransform)} 
     * if the affine transformation has changed.
     * 
     * @param newTransform the new transformation
     */
    protected abstract void setTransformImpl( AffineTransform newTransform );

    /**
     * {@inheritDoc}
     */
    @Override
    public void transform( AffineTransform affineTransform ) {
        // The hook runs before concatenation, so the backend sees the pre-transform matrix. For
        // example, translate(10, 0) after scale(2, 2) moves device x by 20.
        transformImpl( affineTransform );
        transform.concatenate( affineTransform );
        // The stored clips are in device space and do not change here. Only the cached composite
        // is invalidated.
        markClipDirty();
    }
    
    /**
     * This is the transformation implementation of {@link #transform(AffineTransform)}. The addition is performed there to the transformation matrix.
     * 
     * @param newTransform the new transformation
     */
    protected abstract void transformImpl( AffineTransform newTransform );

    /**
     * {@inheritDoc}
     */
    @Override
    public void addRenderingHints( Map hints ) {
        renderingHints.putAll( hints );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRenderingHints( Map<?, ?> hints ) {
        renderingHints = new RenderingHints( (Map)hints );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hit( Rectangle rect, Shape shape, boolean onStroke ) {
        if( onStroke ) {
            // With onStroke set, the hit test uses the outline the current stroke would paint
            // instead of the interior.
            shape = stroke.createStrokedShape( shape );
        }
        return shape.intersects( rect );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey ) {
        return renderingHints.get( hintKey );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        renderingHints.put( hintKey, hintValue );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaintMode() {
        setComposite( AlphaComposite.SrcOver );
        setPaintChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setXORMode( Color color ) {
        setPaintChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearRect( int x, int y, int width, int height ) {
        if( getBackground() == null ) {
            return;
        }
        Composite origComposite = composite;
        Paint origPaint = paint;
        // Src replaces pixels with the background instead of blending.
        setComposite( AlphaComposite.Src );
        setColor( getBackground() );
        fillRect( x, y, width, height );
        // Restoring through setPaint also restores color when the saved paint was a Color.
        setPaint( origPaint );
        setComposite( origComposite );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Color getColor() {
        return color;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColor( Color c ) {
        if( c != null ) {
            color = c;
            paint = color;
            setPaintChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Font getFont() {
        return font;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFont( Font font ) {
        this.font = font;
        setFontChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle getClipBounds() {
        if( userClip != null ) {
            // The bounds are in user space, and null is returned when there is no user clip, even
            // if a device clip exists.
            return getClip().getBounds();
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clipRect( int x, int y, int width, int height ) {
        clip( new Rectangle( x, y, width, height ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClip( int x, int y, int width, int height ) {
        setClip( new Rectangle( x, y, width, height ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Shape getClip() {
        if( userClip == null ) {
            return null;
        }
        // The user clip is stored in device space, turn it back into user space
        try {
            // userClip is kept in device space, so it is mapped back through the inverse. A
            // singular transform, such as scale(0, 0), yields null as if no clip were set.
            return transform.createInverse().createTransformedShape( userClip );
        } catch( NoninvertibleTransformException e ) {
            return null;
        }
    }
    
    /**
     * Returns current device clip or null
     * 
     * @return device clip
     */
    public Shape getDeviceClip() {
        return deviceClip;
    }
    
    /**
     * Sets the device clip. This does not replace the user clip {@link #setClip(Shape)}
     * or {@link #clip(Shape)}
     * 
     * @param device device clip
     */
    public void setDeviceClip( Shape device ) {
        deviceClip = device;
        setClipChanged();
        markClipDirty();
    }
    
    /**
     * Returns the composition clip, the combination of user clip and device clip.
     * 
     * @return A clip with both user and device clip applied.
     */
    protected Shape getCompositeClip() {
        if( compositeClipDirty ) {
            // getClip is used as a non-null test on userClip. It is also null when the transform
            // is singular, and then deviceClip alone is used.
            if( getClip() != null ) {
                // This path assumes deviceClip is set whenever a user clip exists.
                java.awt.geom.Area clipArea = new java.awt.geom.Area( deviceClip );
                clipArea.intersect( new java.awt.geom.Area( userClip ) );
                if( clipArea.isEmpty() ) {
                    // An empty intersection becomes a 0x0 rectangle, not null, because null would
                    // mean no clip at all.
                    compositeClip = EMPTY_CLIP;
                } else {
                    compositeClip = clipArea;
                }
            } else {
                // With no user clip the composite is the device clip, which may itself be null.
                compositeClip = deviceClip;
            }
            compositeClipDirty = false;
        }
        return compositeClip;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClip( Shape clip ) {
        if( clip != null ) {
            // The clip is stored in device space with the transform of the time it was set. Later
            // transforms do not move it.
            clip = transform.createTransformedShape( clip );
        }
        userClip = clip;
        setClipChanged();
        markClipDirty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clip( Shape clip ) {
        if( clip != null ) {
            clip = transform.createTransformedShape( clip );
        }
        // With no earlier user clip the new shape is taken as is, and a null argument clears the
        // clip.
        if( userClip != null && clip != null ) {
            java.awt.geom.Area clipArea = new java.awt.geom.Area( userClip );
            // The arguments are both device space, so the intersection is taken in one coordinate
            // system.
            clipArea.intersect( new java.awt.geom.Area( clip ) );
            if( clipArea.isEmpty() ) {
                // An empty result is kept as the 0x0 rectangle so that drawing stays fully clipped
                // instead of unclipped.
                clip = EMPTY_CLIP;
            } else {
                clip = clipArea;
            }
        }
        userClip = clip;
        setClipChanged();
        markClipDirty();
    }

    private void markClipDirty() {
        compositeClipDirty = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontMetrics getFontMetrics( Font font ) {
        // check if cached font metric match given font
        if( font.equals( this.font ) && fontMetrics != null && fontMetrics.getFont() != null
            && fontMetrics.getFont().equals( font ) ) {
            return fontMetrics;
        }
        FontMetrics metrics = FontPool.getFontMetrics( font );
        // cache the metrics only for the current font
        if( font.equals( this.font ) ) {
            fontMetrics = metrics;
        }
        return metrics;
    }

    protected boolean isClipChanged() {
        // Backends poll this flag and call resetClipChanged after applying the clip. It is raised
        // by setClip, clip and setDeviceClip.
        return clipChanged;
    }

    private void setClipChanged() {
        clipChanged = true;
    }

    protected void resetClipChanged() {
        clipChanged = false;
    }

    protected boolean isFontChanged() {
        return fontChanged;
    }

    protected void setFontChanged() {
        fontChanged = true;
    }

    protected boolean isPaintChanged() {
        return paintChanged;
    }

    protected void resetPaintChanged() {
        paintChanged = false;
    }

    protected void setPaintChanged() {
        paintChanged = true;
    }

    protected boolean isStrokeChanged() {
        return strokeChanged;
    }

    protected void resetStrokeChanged() {
        strokeChanged = false;
    }

    protected void setStrokeChanged() {
        strokeChanged = true;
    }

    protected static void notSupported( String name ) {
        // logging output of image rendering
        if( BaseUtils.isWarning() ) {
            // The warning is logged before the exception, so even callers that catch it leave a
            // trace.
            BaseUtils.warning( "Rendering as Image\n" + name + " is not supported" );
        }
        // This is unchecked, so it passes through Graphics2D callers that declare no exceptions.
        throw new FeatureNotSupportedException( name );
    }

    /**
     * This exception is used if a feature is not supported by an implementation
     */
    static class FeatureNotSupportedException extends RuntimeException {
        /**
         * @param name name of the feature
         */
        public FeatureNotSupportedException( String name ) {
            super( name );
        }
    }

    /**
     * Returns whether this implementation supports local coordinates.
     * 
     * @return if the local coordinates is supported by the implementation
     */
    public boolean isSupportLocalCoordinates() {
        return false;
    }
}
