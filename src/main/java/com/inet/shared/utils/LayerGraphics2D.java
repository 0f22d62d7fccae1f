package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Map;

/**
 * A {@link Graphics2D} over a target graphics that can paint into transparency layers. {@link #addLayer(boolean, boolean, BlendComposite)}
 * opens a layer: all drawing goes into an image of the size given with {@link #setInitialInformation(Rectangle2D, AffineTransform)}
 * until {@link #paintLastLayer()} composes the layer with its {@link BlendComposite} onto the layer below or onto the
 * target graphics. Without layers all calls go straight to the target graphics.
 */
@InternalApi
public class LayerGraphics2D extends Graphics2D {

    private Graphics2D graphics;

    private ArrayList<GraphicLayer> layers = new ArrayList<>();

    private Rectangle2D imgBounds;

    private AffineTransform initialTransformation = new AffineTransform();

    /**
     * Creates a layer graphics without target; set it with {@link #setGraphics(Graphics2D)}.
     */
    public LayerGraphics2D() {
    }

    /**
     * Sets the target graphics.
     * @param graphics the graphics that receives the drawing and the painted layers
     */
    public void setGraphics( Graphics2D graphics ) {
        this.graphics = graphics;
    }

    /**
     * Returns the target graphics.
     * @return the target graphics
     */
    public Graphics2D getRootGraphics() {
        return graphics;
    }

    /**
     * Sets the bounds of the device image, which is the size of the layers, and the transformation from the space of a
     * layer mask into the user space.
     * @param imgBound the bounds of the image in device pixels
     * @param initialTransformation the transformation of the masks
     * @throws UnsupportedOperationException if the graphics cannot paint layers
     */
    public void setInitialInformation( Rectangle2D imgBound, AffineTransform initialTransformation ) throws UnsupportedOperationException {
        this.imgBounds = imgBound;
        this.initialTransformation = initialTransformation != null ? initialTransformation : new AffineTransform();
    }

    /**
     * Opens a new layer. All following drawing goes into this layer until {@link #paintLastLayer()}.
     * @param knockout true if the objects of the layer are composed with the backdrop of the layer only and not with each other
     * @param isolate true if the layer is composed without the content below it
     * @param composite the composite that puts the layer onto the content below
     * @throws UnsupportedOperationException if no image bounds were set
     */
    public void addLayer( boolean knockout, boolean isolate, BlendComposite composite ) throws UnsupportedOperationException {
        if( imgBounds == null || imgBounds.isEmpty() ) {
            throw new UnsupportedOperationException( "Layers need the image bounds from setInitialInformation" );
        }
        BufferedImage backdrop;
        if( layers.isEmpty() ) {
            // the pixels of the target are not readable here; the composite reads them when the layer is painted
            backdrop = new BufferedImage( (int)Math.round( imgBounds.getWidth() ), (int)Math.round( imgBounds.getHeight() ), BufferedImage.TYPE_INT_ARGB );
        } else {
            backdrop = lastLayer().getCompositeBackdrop();
        }
        layers.add( new GraphicLayer( backdrop, composite, current( false ), imgBounds, knockout, isolate, initialTransformation ) );
    }

    /**
     * Closes the last layer and composes it onto the layer below or onto the target graphics.
     * @throws IllegalStateException if there is no open layer
     * @throws UnsupportedOperationException if the graphics cannot paint layers
     */
    public void paintLastLayer() throws IllegalStateException, UnsupportedOperationException {
        if( layers.isEmpty() ) {
            throw new IllegalStateException( "There is no layer to paint" );
        }
        GraphicLayer layer = layers.remove( layers.size() - 1 );
        if( !layers.isEmpty() ) {
            lastLayer().compositeLayer( layer );
            return;
        }
        BufferedImage image = layer.getLayerImage();
        if( image == null ) {
            return; // nothing was drawn into the layer
        }
        BlendComposite composite = layer.getComposite();
        // the target is the backdrop now, the composite reads it as destination
        composite.setBackdrop( null );
        AffineTransform transform = graphics.getTransform();
        Composite oldComposite = graphics.getComposite();
        Shape clip = graphics.getClip();
        graphics.setTransform( new AffineTransform() );
        if( clip != null ) {
            graphics.setClip( transform.createTransformedShape( clip ) );
        }
        graphics.setComposite( composite );
        graphics.drawImage( image, 0, 0, null );
        graphics.setComposite( oldComposite );
        graphics.setTransform( transform );
        graphics.setClip( clip );
    }

    private GraphicLayer lastLayer() {
        return layers.get( layers.size() - 1 );
    }

    /**
     * Returns the graphics that receives the calls: the graphics of the last layer or the target.
     * @param draw true for a drawing call, then a blend composite gets the current backdrop
     * @return the graphics
     */
    private Graphics2D current( boolean draw ) {
        if( layers.isEmpty() ) {
            return graphics;
        }
        return lastLayer().obtainGraphics( draw );
    }

    /**
     * Copies the settings (transformation, clip, composite, paint, stroke, font, colors and hints) from one graphics to another.
     * @param from the source
     * @param to the target
     */
    public static void copyGraphicSettings( Graphics2D from, Graphics2D to ) {
        setGraphicSettings( getGraphicSettings( from ), to );
    }

    /**
     * Reads the settings of a graphics.
     * @param g the graphics
     * @return the settings that {@link #setGraphicSettings(GraphicsState, Graphics2D)} puts back
     */
    public static GraphicsState getGraphicSettings( Graphics2D g ) {
        return new GraphicsState( g );
    }

    /**
     * Sets the settings on a graphics.
     * @param state the settings from {@link #getGraphicSettings(Graphics2D)}
     * @param g the graphics
     */
    public static void setGraphicSettings( GraphicsState state, Graphics2D g ) {
        g.setRenderingHints( state.hints );
        g.setTransform( state.transform );
        g.setClip( state.clip );
        g.setComposite( state.composite );
        // the color first, because setting it replaces the paint
        g.setColor( state.color );
        g.setPaint( state.paint );
        g.setStroke( state.stroke );
        g.setFont( state.font );
        g.setBackground( state.background );
    }

    /**
     * The settings of a graphics.
     */
    public static class GraphicsState {

        private final RenderingHints hints;

        private final AffineTransform transform;

        private final Shape clip;

        private final Composite composite;

        private final Paint paint;

        private final Color color;

        private final Stroke stroke;

        private final Font font;

        private final Color background;

        private GraphicsState( Graphics2D g ) {
            hints = (RenderingHints)g.getRenderingHints().clone();
            transform = g.getTransform();
            clip = g.getClip();
            composite = g.getComposite();
            paint = g.getPaint();
            color = g.getColor();
            stroke = g.getStroke();
            font = g.getFont();
            background = g.getBackground();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics create() {
        LayerGraphics2D copy = new LayerGraphics2D();
        copy.graphics = (Graphics2D)graphics.create();
        copy.imgBounds = imgBounds;
        copy.initialTransformation = initialTransformation;
        // the copies of the layers draw into the same images
        for( GraphicLayer layer : layers ) {
            copy.layers.add( layer.copy() );
        }
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        for( GraphicLayer layer : layers ) {
            layer.obtainGraphics( false ).dispose();
        }
        graphics.dispose();
    }

    @Override
    public void draw( Shape s ) {
        current( true ).draw( s );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        return current( true ).drawImage( img, xform, obs );
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        current( true ).drawImage( img, op, x, y );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        current( true ).drawRenderedImage( img, xform );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        current( true ).drawRenderableImage( img, xform );
    }

    @Override
    public void drawString( String str, int x, int y ) {
        current( true ).drawString( str, x, y );
    }

    @Override
    public void drawString( String str, float x, float y ) {
        current( true ).drawString( str, x, y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        current( true ).drawString( iterator, x, y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        current( true ).drawString( iterator, x, y );
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        current( true ).drawGlyphVector( g, x, y );
    }

    @Override
    public void fill( Shape s ) {
        current( true ).fill( s );
    }

    @Override
    public boolean hit( Rectangle rect, Shape s, boolean onStroke ) {
        return current( false ).hit( rect, s, onStroke );
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return graphics.getDeviceConfiguration();
    }

    @Override
    public void setComposite( Composite comp ) {
        if( layers.isEmpty() ) {
            graphics.setComposite( comp );
        } else {
            lastLayer().applyComposite( comp );
        }
    }

    @Override
    public void setPaint( Paint paint ) {
        current( false ).setPaint( paint );
    }

    @Override
    public void setStroke( Stroke s ) {
        current( false ).setStroke( s );
    }

    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        current( false ).setRenderingHint( hintKey, hintValue );
    }

    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey ) {
        return current( false ).getRenderingHint( hintKey );
    }

    @Override
    public void setRenderingHints( Map<?, ?> hints ) {
        current( false ).setRenderingHints( hints );
    }

    @Override
    public void addRenderingHints( Map<?, ?> hints ) {
        current( false ).addRenderingHints( hints );
    }

    @Override
    public RenderingHints getRenderingHints() {
        return current( false ).getRenderingHints();
    }

    @Override
    public void translate( int x, int y ) {
        current( false ).translate( x, y );
    }

    @Override
    public void translate( double tx, double ty ) {
        current( false ).translate( tx, ty );
    }

    @Override
    public void rotate( double theta ) {
        current( false ).rotate( theta );
    }

    @Override
    public void rotate( double theta, double x, double y ) {
        current( false ).rotate( theta, x, y );
    }

    @Override
    public void scale( double sx, double sy ) {
        current( false ).scale( sx, sy );
    }

    @Override
    public void shear( double shx, double shy ) {
        current( false ).shear( shx, shy );
    }

    @Override
    public void transform( AffineTransform tx ) {
        current( false ).transform( tx );
    }

    @Override
    public void setTransform( AffineTransform tx ) {
        current( false ).setTransform( tx );
    }

    @Override
    public AffineTransform getTransform() {
        return current( false ).getTransform();
    }

    @Override
    public Paint getPaint() {
        return current( false ).getPaint();
    }

    @Override
    public Composite getComposite() {
        return current( false ).getComposite();
    }

    @Override
    public void setBackground( Color color ) {
        current( false ).setBackground( color );
    }

    @Override
    public Color getBackground() {
        return current( false ).getBackground();
    }

    @Override
    public Stroke getStroke() {
        return current( false ).getStroke();
    }

    @Override
    public void clip( Shape s ) {
        current( false ).clip( s );
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return current( false ).getFontRenderContext();
    }

    @Override
    public Color getColor() {
        return current( false ).getColor();
    }

    @Override
    public void setColor( Color c ) {
        current( false ).setColor( c );
    }

    @Override
    public void setPaintMode() {
        current( false ).setPaintMode();
    }

    @Override
    public void setXORMode( Color c1 ) {
        current( false ).setXORMode( c1 );
    }

    @Override
    public Font getFont() {
        return current( false ).getFont();
    }

    @Override
    public void setFont( Font font ) {
        current( false ).setFont( font );
    }

    @Override
    public FontMetrics getFontMetrics( Font f ) {
        return current( false ).getFontMetrics( f );
    }

    @Override
    public Rectangle getClipBounds() {
        return current( false ).getClipBounds();
    }

    @Override
    public void clipRect( int x, int y, int width, int height ) {
        current( false ).clipRect( x, y, width, height );
    }

    @Override
    public void setClip( int x, int y, int width, int height ) {
        current( false ).setClip( x, y, width, height );
    }

    @Override
    public Shape getClip() {
        return current( false ).getClip();
    }

    @Override
    public void setClip( Shape clip ) {
        current( false ).setClip( clip );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        current( true ).copyArea( x, y, width, height, dx, dy );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        current( true ).drawLine( x1, y1, x2, y2 );
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        current( true ).fillRect( x, y, width, height );
    }

    @Override
    public void clearRect( int x, int y, int width, int height ) {
        current( true ).clearRect( x, y, width, height );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        current( true ).drawRoundRect( x, y, width, height, arcWidth, arcHeight );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        current( true ).fillRoundRect( x, y, width, height, arcWidth, arcHeight );
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        current( true ).drawOval( x, y, width, height );
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        current( true ).fillOval( x, y, width, height );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        current( true ).drawArc( x, y, width, height, startAngle, arcAngle );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        current( true ).fillArc( x, y, width, height, startAngle, arcAngle );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        current( true ).drawPolyline( xPoints, yPoints, nPoints );
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        current( true ).drawPolygon( xPoints, yPoints, nPoints );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        current( true ).fillPolygon( xPoints, yPoints, nPoints );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        return current( true ).drawImage( img, x, y, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        return current( true ).drawImage( img, x, y, width, height, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        return current( true ).drawImage( img, x, y, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        return current( true ).drawImage( img, x, y, width, height, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        return current( true ).drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor,
                              ImageObserver observer ) {
        return current( true ).drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer );
    }
}
