/*
 * Wraps a Graphics2D destination and forwards nearly every drawing, state and transform call to
 * it, changing only composites, copies, layer bookkeeping and absolute transforms. setComposite
 * multiplies the alpha of any AlphaComposite by the master alpha before passing it on, so one
 * factor fades everything drawn afterwards. Copies made with create() are NestedAlphaGraphics
 * instances that read the master alpha from the graphics they were created from, so the root's
 * value reaches every copy and only the root may change it. addLayer and paintLastLayer keep a
 * stack of the destination transforms in effect when each layer began, and setTransform uses that
 * stack to express absolute transforms relative to the innermost open layer.
 */
package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.LayerGraphics2D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A {@link Graphics2D} which can apply an alpha value to all elements, overriding any other alpha value set
 * via {@link #setComposite(Composite)}
 */
@InternalApi
public class MasterAlphaGraphics extends LayerGraphics2D
{
    /**
     * Receives every forwarded call; all methods reach it through getDestination(), and it is
     * fixed at construction.
     */
    private Graphics2D destination;

    /**
     * Factor multiplied into the alpha of every AlphaComposite passed to setComposite; the default
     * 1 leaves composites unchanged. Copies from create() ignore their own copy of this field and
     * ask the root through the overridden getMasterAlpha.
     */
    private float masterAlpha = 1;

    /**
     * Destination transforms captured by addLayer, one per open layer, with the last entry
     * belonging to the innermost layer; paintLastLayer pops it and setTransform reads it. Each
     * instance, including each copy from create(), has its own list.
     */
    private LinkedList<AffineTransform> transformStack = new LinkedList<>();

    /**
     * <p>Constructor for MasterAlphaGraphics.</p>
     *
     * @param destination a {@link Graphics2D} object.
     */
    public MasterAlphaGraphics( Graphics2D destination )
    {
        // No null check is made here; with a null destination every later delegated call fails
        // with NullPointerException.
        this.destination = destination;
    }

    /** {@inheritDoc} */
    @Override
    public MasterAlphaGraphics create()
    {
        // The copy wraps a fresh create() of the destination, so state changes on the copy do not
        // reach this graphics. Because NestedAlphaGraphics is an inner class instantiated here,
        // its enclosing instance is this object. The copy starts with an empty transform stack
        // even when layers are open here.
        return new NestedAlphaGraphics( (Graphics2D)getDestination().create() );
    }

    /** {@inheritDoc} */
    @Override
    public MasterAlphaGraphics create( int x, int y, int width, int height )
    {
        // Same as create(), but the destination copy is translated to x, y and clipped to the
        // given size by Graphics.create(int, int, int, int).
        return new NestedAlphaGraphics( (Graphics2D)getDestination().create( x, y, width, height ) );
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Hashes exactly as the destination does, so a wrapper and its destination share a hash
        // code.
        return getDestination().hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals( Object obj )
    {
        // Compares the destination with obj, not with obj's destination: a wrapper equals its own
        // destination whenever the destination's equals accepts it, while for two wrappers of one
        // destination the destination is compared with the other wrapper object.
        return getDestination().equals( obj );
    }

    //
    // From here on we only delegate to the destination graphics
    // NOTE: that setComposite() and create() is overwritten
    //

    /** {@inheritDoc} */
    @Override
    public void setInitialInformation( Rectangle2D imgBound, AffineTransform initialTransformation )
        throws UnsupportedOperationException
    {
        // Forwards only to a layer-capable destination; for any other destination the call logs an
        // error and returns without throwing, despite the declared exception.
        if( getDestination() instanceof LayerGraphics2D )
        {
            ( (LayerGraphics2D)getDestination() ).setInitialInformation( imgBound, initialTransformation );
        }
        else
        {
            PDFCCore.LOGGER_CORE.error( "InitialInformation not implemented" );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addLayer( boolean knockout, boolean isolate, BlendComposite blendMode )
        throws UnsupportedOperationException
    {
        Graphics2D dest = getDestination();
        if( dest instanceof LayerGraphics2D )
        {
            // Captured before the destination opens the layer, so the entry is the transform in
            // effect when the layer began. For a destination that is not a LayerGraphics2D nothing
            // is pushed, which keeps the stack in step with the layers that were really opened.
            transformStack.add( dest.getTransform() );
            ( (LayerGraphics2D)dest ).addLayer( knockout, isolate, blendMode );
        }
        else
        {
            PDFCCore.LOGGER_CORE.error( "Add Layer not implemented" );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void paintLastLayer() throws IllegalStateException, UnsupportedOperationException
    {
        Graphics2D dest = getDestination();
        if( dest instanceof LayerGraphics2D )
        {
            ( (LayerGraphics2D)dest ).paintLastLayer();
            // Popped only after the destination has painted the layer, so an exception from
            // paintLastLayer leaves the entry in place. Each call must follow a matching addLayer,
            // because removeLast on an empty LinkedList throws NoSuchElementException.
            transformStack.removeLast();
        }
        else
        {
            PDFCCore.LOGGER_CORE.error( "Paint Layer not implemented" );
        }
    }

    /** {@inheritDoc} */
    @Override
    public Color getColor()
    {
        return getDestination().getColor();
    }

    /** {@inheritDoc} */
    @Override
    public void setColor( Color c )
    {
        getDestination().setColor( c );
    }

    /** {@inheritDoc} */
    @Override
    public void setPaintMode()
    {
        getDestination().setPaintMode();
    }

    /** {@inheritDoc} */
    @Override
    public void setXORMode( Color c1 )
    {
        getDestination().setXORMode( c1 );
    }

    /** {@inheritDoc} */
    @Override
    public Font getFont()
    {
        return getDestination().getFont();
    }

    /** {@inheritDoc} */
    @Override
    public void setFont( Font font )
    {
        getDestination().setFont( font );
    }

    /** {@inheritDoc} */
    @Override
    public FontMetrics getFontMetrics()
    {
        return getDestination().getFontMetrics();
    }

    /** {@inheritDoc} */
    @Override
    public FontMetrics getFontMetrics( Font f )
    {
        return getDestination().getFontMetrics( f );
    }

    /** {@inheritDoc} */
    @Override
    public Rectangle getClipBounds()
    {
        return getDestination().getClipBounds();
    }

    /** {@inheritDoc} */
    @Override
    public void clipRect( int x, int y, int width, int height )
    {
        getDestination().clipRect( x, y, width, height );
    }

    /** {@inheritDoc} */
    @Override
    public void setClip( int x, int y, int width, int height )
    {
        getDestination().setClip( x, y, width, height );
    }

    /** {@inheritDoc} */
    @Override
    public Shape getClip()
    {
        return getDestination().getClip();
    }

    /** {@inheritDoc} */
    @Override
    public void setClip( Shape clip )
    {
        getDestination().setClip( clip );
    }

    /** {@inheritDoc} */
    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy )
    {
        getDestination().copyArea( x, y, width, height, dx, dy );
    }

    /** {@inheritDoc} */
    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        getDestination().drawLine( x1, y1, x2, y2 );
    }

    /** {@inheritDoc} */
    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        getDestination().fillRect( x, y, width, height );
    }

    /** {@inheritDoc} */
    @Override
    public void drawRect( int x, int y, int width, int height )
    {
        getDestination().drawRect( x, y, width, height );
    }

    /** {@inheritDoc} */
    @Override
    public void draw3DRect( int x, int y, int width, int height, boolean raised )
    {
        getDestination().draw3DRect( x, y, width, height, raised );
    }

    /** {@inheritDoc} */
    @Override
    public void clearRect( int x, int y, int width, int height )
    {
        getDestination().clearRect( x, y, width, height );
    }

    /** {@inheritDoc} */
    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        getDestination().drawRoundRect( x, y, width, height, arcWidth, arcHeight );
    }

    /** {@inheritDoc} */
    @Override
    public void fill3DRect( int x, int y, int width, int height, boolean raised )
    {
        getDestination().fill3DRect( x, y, width, height, raised );
    }

    /** {@inheritDoc} */
    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        getDestination().fillRoundRect( x, y, width, height, arcWidth, arcHeight );
    }

    /** {@inheritDoc} */
    @Override
    public void draw( Shape s )
    {
        getDestination().draw( s );
    }

    /** {@inheritDoc} */
    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs )
    {
        return getDestination().drawImage( img, xform, obs );
    }

    /** {@inheritDoc} */
    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y )
    {
        getDestination().drawImage( img, op, x, y );
    }

    /** {@inheritDoc} */
    @Override
    public void drawOval( int x, int y, int width, int height )
    {
        getDestination().drawOval( x, y, width, height );
    }

    /** {@inheritDoc} */
    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform )
    {
        getDestination().drawRenderedImage( img, xform );
    }

    /** {@inheritDoc} */
    @Override
    public void fillOval( int x, int y, int width, int height )
    {
        getDestination().fillOval( x, y, width, height );
    }

    /** {@inheritDoc} */
    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        getDestination().drawArc( x, y, width, height, startAngle, arcAngle );
    }

    /** {@inheritDoc} */
    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform )
    {
        getDestination().drawRenderableImage( img, xform );
    }

    /** {@inheritDoc} */
    @Override
    public void drawString( String str, int x, int y )
    {
        getDestination().drawString( str, x, y );
    }

    /** {@inheritDoc} */
    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        getDestination().fillArc( x, y, width, height, startAngle, arcAngle );
    }

    /** {@inheritDoc} */
    @Override
    public void drawString( String str, float x, float y )
    {
        getDestination().drawString( str, x, y );
    }

    /** {@inheritDoc} */
    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints )
    {
        getDestination().drawPolyline( xPoints, yPoints, nPoints );
    }

    /** {@inheritDoc} */
    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y )
    {
        getDestination().drawString( iterator, x, y );
    }

    /** {@inheritDoc} */
    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        getDestination().drawPolygon( xPoints, yPoints, nPoints );
    }

    /** {@inheritDoc} */
    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y )
    {
        getDestination().drawString( iterator, x, y );
    }

    /** {@inheritDoc} */
    @Override
    public void drawPolygon( Polygon p )
    {
        getDestination().drawPolygon( p );
    }

    /** {@inheritDoc} */
    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        getDestination().fillPolygon( xPoints, yPoints, nPoints );
    }

    /** {@inheritDoc} */
    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y )
    {
        getDestination().drawGlyphVector( g, x, y );
    }

    /** {@inheritDoc} */
    @Override
    public void fillPolygon( Polygon p )
    {
        getDestination().fillPolygon( p );
    }

    /** {@inheritDoc} */
    @Override
    public void fill( Shape s )
    {
        try
        {
            // Any exception from the destination while filling is logged together with the shape
            // and then swallowed, so the caller goes on with the next element; the other drawing
            // methods here let such exceptions propagate.
            getDestination().fill( s );
        }
        catch( Exception e )
        {
            PDFCCore.LOGGER_PRESENTER.error( "Exception filling shape " + s + " " + e.getMessage() );
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean hit( Rectangle rect, Shape s, boolean onStroke )
    {
        return getDestination().hit( rect, s, onStroke );
    }

    /** {@inheritDoc} */
    @Override
    public void drawChars( char[] data, int offset, int length, int x, int y )
    {
        getDestination().drawChars( data, offset, length, x, y );
    }

    /** {@inheritDoc} */
    @Override
    public GraphicsConfiguration getDeviceConfiguration()
    {
        return getDestination().getDeviceConfiguration();
    }

    /** {@inheritDoc} */
    @Override
    public void setComposite( Composite comp )
    {
        if( comp instanceof AlphaComposite )
        {
            // A master alpha of exactly 1 keeps the caller's instance. Otherwise the rule is kept
            // and the alphas multiply: a composite with alpha 0.5 under a master alpha of 0.4 is
            // replaced by one with alpha 0.2. getMasterAlpha() is called rather than the field so
            // that nested copies apply the root's current value.
            if( getMasterAlpha() != 1 )
            {
                comp = AlphaComposite.getInstance( ( (AlphaComposite)comp ).getRule(),
                                                   ( (AlphaComposite)comp ).getAlpha() * getMasterAlpha() );
            }
        }
        // Composites other than AlphaComposite, such as blend composites, reach the destination
        // unchanged and are therefore not faded by the master alpha.
        getDestination().setComposite( comp );
    }

    /** {@inheritDoc} */
    @Override
    public void drawBytes( byte[] data, int offset, int length, int x, int y )
    {
        getDestination().drawBytes( data, offset, length, x, y );
    }

    /** {@inheritDoc} */
    @Override
    public void setPaint( Paint paint )
    {
        getDestination().setPaint( paint );
    }

    /** {@inheritDoc} */
    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer )
    {
        return getDestination().drawImage( img, x, y, observer );
    }

    /** {@inheritDoc} */
    @Override
    public void setStroke( Stroke s )
    {
        getDestination().setStroke( s );
    }

    /** {@inheritDoc} */
    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue )
    {
        getDestination().setRenderingHint( hintKey, hintValue );
    }

    /** {@inheritDoc} */
    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey )
    {
        return getDestination().getRenderingHint( hintKey );
    }

    /** {@inheritDoc} */
    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer )
    {
        return getDestination().drawImage( img, x, y, width, height, observer );
    }

    /** {@inheritDoc} */
    @Override
    public void setRenderingHints( Map<?, ?> hints )
    {
        getDestination().setRenderingHints( hints );
    }

    /** {@inheritDoc} */
    @Override
    public void addRenderingHints( Map<?, ?> hints )
    {
        getDestination().addRenderingHints( hints );
    }

    /** {@inheritDoc} */
    @Override
    public RenderingHints getRenderingHints()
    {
        return getDestination().getRenderingHints();
    }

    /** {@inheritDoc} */
    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer )
    {
        return getDestination().drawImage( img, x, y, bgcolor, observer );
    }

    /** {@inheritDoc} */
    @Override
    public void translate( int x, int y )
    {
        getDestination().translate( x, y );
    }

    /** {@inheritDoc} */
    @Override
    public void translate( double tx, double ty )
    {
        getDestination().translate( tx, ty );
    }

    /** {@inheritDoc} */
    @Override
    public void rotate( double theta )
    {
        getDestination().rotate( theta );
    }

    /** {@inheritDoc} */
    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
    {
        return getDestination().drawImage( img, x, y, width, height, bgcolor, observer );
    }

    /** {@inheritDoc} */
    @Override
    public void rotate( double theta, double x, double y )
    {
        getDestination().rotate( theta, x, y );
    }

    /** {@inheritDoc} */
    @Override
    public void scale( double sx, double sy )
    {
        getDestination().scale( sx, sy );
    }

    /** {@inheritDoc} */
    @Override
    public void shear( double shx, double shy )
    {
        getDestination().shear( shx, shy );
    }

    /** {@inheritDoc} */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                              ImageObserver observer )
    {
        return getDestination().drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
    }

    /** {@inheritDoc} */
    @Override
    public void transform( AffineTransform Tx )
    {
        getDestination().transform( Tx );
    }

    /** {@inheritDoc} */
    @Override
    public AffineTransform getTransform()
    {
        // Returns the destination's current transform unchanged; only setTransform applies the
        // layer adjustment.
        return getDestination().getTransform();
    }

    /** {@inheritDoc} */
    @Override
    public void setTransform( AffineTransform Tx )
    {
        // in case to be added in another form transformation we have to consider all previous transformations
        // to create the correct resulting transformation
        if( !transformStack.isEmpty() && !( getDestination() instanceof MasterAlphaGraphics ) )
        {
            // Reached when a layer is open and the destination is not itself a
            // MasterAlphaGraphics. The requested transform is rewritten relative to the transform
            // saved at the start of the innermost layer, and the destination receives
            // inverse(saved) concatenated with Tx. Example: a saved translate(10, 0) and a Tx of
            // translate(30, 0) give translate(20, 0).
            AffineTransform transform = transformStack.peekLast();
            try
            {
                // createInverse returns a new object, so the following concatenate does not modify
                // the saved stack entry.
                transform = transform.createInverse();
                transform.concatenate( Tx );
            }
            catch( NoninvertibleTransformException e )
            {
                // If the saved transform cannot be inverted, the assignment above never happens.
                // The destination is then set to the saved layer transform itself, and Tx is
                // dropped.
                PDFCCore.LOGGER_CORE.error( e );
            }
            getDestination().setTransform( transform );
        }
        else
        {
            // With no open layer, or when the destination is another MasterAlphaGraphics that
            // applies its own stack, Tx is passed on as given.
            getDestination().setTransform( Tx );
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                              Color bgcolor, ImageObserver observer )
    {
        return getDestination().drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer );
    }

    /** {@inheritDoc} */
    @Override
    public Paint getPaint()
    {
        return getDestination().getPaint();
    }

    /** {@inheritDoc} */
    @Override
    public Composite getComposite()
    {
        // Returns whatever the destination holds. For an AlphaComposite set through setComposite,
        // that value already includes the master alpha factor.
        return getDestination().getComposite();
    }

    /** {@inheritDoc} */
    @Override
    public void setBackground( Color color )
    {
        getDestination().setBackground( color );
    }

    /** {@inheritDoc} */
    @Override
    public Color getBackground()
    {
        return getDestination().getBackground();
    }

    /** {@inheritDoc} */
    @Override
    public Stroke getStroke()
    {
        return getDestination().getStroke();
    }

    /** {@inheritDoc} */
    @Override
    public void clip( Shape s )
    {
        getDestination().clip( s );
    }

    /** {@inheritDoc} */
    @Override
    public FontRenderContext getFontRenderContext()
    {
        return getDestination().getFontRenderContext();
    }

    /** {@inheritDoc} */
    @Override
    public void dispose()
    {
        // Disposes the destination; for a copy from create(), that is the destination copy made
        // there.
        getDestination().dispose();
    }

    /** {@inheritDoc} */
    @SuppressWarnings( "deprecation" )
    @Override
    public Rectangle getClipRect()
    {
        return getDestination().getClipRect();
    }

    /** {@inheritDoc} */
    @Override
    public boolean hitClip( int x, int y, int width, int height )
    {
        return getDestination().hitClip( x, y, width, height );
    }

    /** {@inheritDoc} */
    @Override
    public Rectangle getClipBounds( Rectangle r )
    {
        return getDestination().getClipBounds( r );
    }

    /**
     * <p>Getter for the field <code>masterAlpha</code>.</p>
     *
     * @return a float.
     */
    public float getMasterAlpha()
    {
        // Read by setComposite on every call; NestedAlphaGraphics overrides it to return the value
        // of the graphics it was created from.
        return masterAlpha;
    }

    /**
     * <p>Setter for the field <code>masterAlpha</code>.</p>
     *
     * @param masterAlpha a float.
     */
    public void setMasterAlpha( float masterAlpha )
    {
        // Affects only composites set afterwards; the composite already on the destination keeps
        // its alpha. Copies from create() throw here instead of storing the value.
        this.masterAlpha = masterAlpha;
    }

    /**
     * <p>Getter for the field <code>destination</code>.</p>
     *
     * @return a {@link Graphics2D} object.
     */
    public Graphics2D getDestination()
    {
        // Every delegating method goes through this getter rather than reading the field directly.
        return destination;
    }

    /**
     * Copy produced by create(): an inner class whose enclosing instance is the graphics it was
     * created from. A copy of a copy is enclosed by the first copy, so alpha lookups walk the
     * chain back to the root.
     */
    private class NestedAlphaGraphics extends MasterAlphaGraphics
    {
        public NestedAlphaGraphics( Graphics2D destination )
        {
            super( destination );
        }

        @Override
        public float getMasterAlpha()
        {
            // Delegates on each call rather than caching the value, so a later setMasterAlpha on
            // the root applies to composites that are set on copies afterwards.
            return MasterAlphaGraphics.this.getMasterAlpha();
        }

        @Override
        public void setMasterAlpha( float masterAlpha )
        {
            // Only the root's masterAlpha field is ever read, since copies never consult their
            // own, so setting the value here is refused.
            throw new IllegalStateException( "The master alpha can only be set in the root-graphics!" );
        }
    }
}
