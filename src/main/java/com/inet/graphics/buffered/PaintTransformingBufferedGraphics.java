package com.inet.graphics.buffered;

import com.inet.annotations.InternalApi;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An {@link BufferedGraphics2D} implementation that can recreate all custom painters by replacing them with a image
 * preserving the style and parameters of the custom painter including transparency.
 */
@InternalApi
public class PaintTransformingBufferedGraphics extends BufferedGraphics2D
{
    /**
     * The paint record contains all information related to the current paint. The Paint {@link #bounds} marks the
     * bounding box for the paint.
     */
    static class PaintRecord
    {
        /*package*/Rectangle bounds = new Rectangle( 0, 0, -1, -1 );

        /*package*/ArrayList<Integer> commandIndices = new ArrayList<Integer>();

        /*package*/double scale = 1;

        /**
         * Keeps the largest axis scale seen while this paint was active, so the generated texture
         * is sized for the most magnified use; the initial value of 1 means downscaled use never
         * lowers it below 1.
         */
        void updateScale( BufferedGraphics2D g )
        {
            final AffineTransform t = g.getTransform();
            if( t.getScaleX() > scale )
                scale = t.getScaleX();
            if( t.getScaleY() > scale )
                scale = t.getScaleY();
        }
    }

    /**
     * You can control the max texture size for placeholder paints.
     */
    private int maxTextureSize = 512;

    /**
     * Multiplier on the recorded scale before texture size capping; for example scale 2 and factor
     * 4 render at 8 pixels per user unit.
     */
    private double scaleFactor = 4;

    private int padding = 0;

    /**
     * Keyed by identity, so two equal but distinct paint instances get separate records and
     * separate textures.
     */
    private Map<Paint, PaintRecord> paintRecords = new IdentityHashMap<Paint, PaintRecord>();

    private Set<Class<? extends Paint>> knownPaintClasses;

    private PaintRecord currentRecord;

    /**
     * Shortcut for currentRecord.bounds. The bounds are valid for all the given shapes that has a custom paint set.
     */
    private Rectangle currentBounds;

    private Paint currentPaint;

    /**
     * Create a new instance for this transformer class.
     */
    public PaintTransformingBufferedGraphics()
    {
    }

    /**
     * Create a new instance for this transformer class.
     * 
     * @param fontMetricsProvider a font metrics provider.
     * @param knownPaintClasses paint classes that are not replaced.
     */
    public PaintTransformingBufferedGraphics( FontMetricsProvider fontMetricsProvider,
                                              Set<Class<? extends Paint>> knownPaintClasses )
    {
        super( fontMetricsProvider );
        this.knownPaintClasses = knownPaintClasses;
    }

    /**
     * Set the scale factor that is applied to the generated paint. Increase the factor to get better quality.
     * 
     * @param scaleFactor the factor to scale the size of the generated image.
     */
    public void setScaleFactor( double scaleFactor )
    {
        this.scaleFactor = scaleFactor;
    }

    /**
     * The max. size of the texture in pixel size. If the paint itself or the scaled paint is bigger then this value
     * then the image is scaled down to limit the maximum pixel size for the paint.
     * 
     * @param maxTextureSize max. paint image size in pixel.
     */
    public void setMaxTextureSize( int maxTextureSize )
    {
        this.maxTextureSize = maxTextureSize;
    }

    /**
     * Add a stroked shape to the bounds of the current paint.
     * 
     * @param s the shape that is stroked and added to the current paint.
     */
    private void addStrokedBounds( Shape s )
    {
        Stroke stroke = getStroke();
        if( stroke != null && currentBounds != null )
        {
            final Shape sh = stroke.createStrokedShape( s );
            currentBounds.add( sh.getBounds() );
        }
    }

    @Override
    public void setPaint( Paint paint )
    {
        // Colors, textures, null and listed classes pass through unchanged; a null
        // knownPaintClasses disables all replacement.
        if( paint == null || ( paint instanceof Color ) || ( paint instanceof TexturePaint )
            || knownPaintClasses == null || knownPaintClasses.contains( paint.getClass() ) )
        {
            // Clearing both stops later draw calls from growing the bounds of the previously
            // active custom paint.
            currentBounds = null;
            currentPaint = null;

            // set known paint directly
            super.setPaint( paint );
            return;
        }

        // replace all other paints with a placeholder paint.
        PaintRecord record = paintRecords.get( paint );
        if( record == null )
        {
            record = new PaintRecord();
            paintRecords.put( paint, record );
        }

        // add place holder command to list
        final int size = getGraphicsProvider().getCommands().size();
        record.commandIndices.add( size );

        // get current bounds,
        currentBounds = record.bounds;
        currentRecord = record;
        currentPaint = paint;

        super.setPaint( new PlaceholderPaint() );
    }

    @Override
    public Paint getPaint()
    {
        // While a custom paint is active, callers see the original paint rather than the
        // placeholder.
        if( currentBounds == null || currentPaint == null )
            return super.getPaint();
        return currentPaint;
    }

    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        super.fillRect( x, y, width, height );
        if( currentBounds != null )
        {
            // Adds both corners; a negative width or height still yields a box covering the two
            // points.
            currentBounds.add( x, y );
            currentBounds.add( x + width, y + height );
        }
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        super.fillRoundRect( x, y, width, height, arcWidth, arcHeight );
        if( currentBounds != null )
        {
            currentBounds.add( x, y );
            currentBounds.add( x + width, y + height );
        }
    }

    @Override
    public void fillOval( int x, int y, int width, int height )
    {
        super.fillOval( x, y, width, height );
        if( currentBounds != null )
        {
            currentBounds.add( x, y );
            currentBounds.add( x + width, y + height );
        }
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        super.fillPolygon( xPoints, yPoints, nPoints );
        if( currentBounds != null )
        {
            for( int i = 0; i < nPoints; i++ )
            {
                currentBounds.add( xPoints[i], yPoints[i] );
            }
        }
    }

    @Override
    public void fillPolygon( Polygon p )
    {
        super.fillPolygon( p );
        if( currentBounds != null )
        {
            currentBounds.add( p.getBounds() );
        }
    }

    @Override
    public void fill( Shape s )
    {
        super.fill( s );
        if( currentBounds != null )
        {
            currentBounds.add( s.getBounds() );

            // Only fill(Shape) updates the scale; the other fill and draw methods extend bounds
            // but leave the scale at its current value.
            currentRecord.updateScale( this );
        }
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        super.fillArc( x, y, width, height, startAngle, arcAngle );
        if( currentBounds != null )
        {
            currentBounds.add( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ).getBounds() );
        }
    }

    @Override
    public void draw( Shape s )
    {
        super.draw( s );
        if( currentBounds != null )
        {
            addStrokedBounds( s );
        }
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        super.drawArc( x, y, width, height, startAngle, arcAngle );
        if( currentBounds != null )
        {
            addStrokedBounds( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
        }
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        super.drawLine( x1, y1, x2, y2 );
        if( currentBounds != null )
        {
            addStrokedBounds( new Line2D.Float( x1, y1, x2, y2 ) );
        }
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y )
    {
        super.drawGlyphVector( g, x, y );
        if( currentBounds != null )
        {
            // Visual bounds are relative to the glyph vector origin, so the x and y offsets are
            // added here.
            final Rectangle2D vb = g.getVisualBounds();
            currentBounds.add( new Rectangle2D.Double( vb.getX() + x, vb.getY() + y, vb.getWidth(), vb.getHeight() ) );
        }
    }

    @Override
    public void drawOval( int x, int y, int width, int height )
    {
        super.drawOval( x, y, width, height );
        if( currentBounds != null )
        {
            addStrokedBounds( new Ellipse2D.Double( x, y, width, height ) );
        }
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        super.drawPolygon( xPoints, yPoints, nPoints );
        if( currentBounds != null )
        {
            addStrokedBounds( new Polygon( xPoints, yPoints, nPoints ) );
        }
    }

    @Override
    public void drawPolygon( Polygon p )
    {
        super.drawPolygon( p );
        if( currentBounds != null )
        {
            addStrokedBounds( p );
        }
    }

    @Override
    public void drawRect( int x, int y, int width, int height )
    {
        super.drawRect( x, y, width, height );
        if( currentBounds != null )
        {
            addStrokedBounds( new Rectangle( x, y, width, height ) );
        }
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        super.drawRoundRect( x, y, width, height, arcWidth, arcHeight );
        // add rect since stroke is used
        if( currentBounds != null )
        {
            // A round rect never exceeds its enclosing rectangle, so stroking the rectangle gives
            // a bounding box that is large enough.
            addStrokedBounds( new Rectangle( x, y, width, height ) );
        }
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints )
    {
        super.drawPolyline( xPoints, yPoints, nPoints );
        if( currentBounds != null )
        {
            addStrokedBounds( new Polygon( xPoints, yPoints, nPoints ) );
        }
    }

    @Override
    public void dispose()
    {
        // Replacement runs after the command list is final, so every recorded index refers to a
        // complete placeholder command.
        super.dispose();

        final DirectColorModel cm = new DirectColorModel( 32, 0xFF0000, 0xFF00, 0xFF, 0xFF000000 );

        List<GraphicsCommand> list = getGraphicsProvider().getCommands();

        for( Map.Entry<Paint, PaintRecord> entry : paintRecords.entrySet() )
        {
            Paint paint = entry.getKey();
            PaintRecord record = entry.getValue();

            Rectangle bounds = record.bounds;
            // A paint with no drawn area has nothing to render, so its placeholders become plain
            // black color commands.
            if( bounds.isEmpty() )
            {
                // replace placeholder with black color
                // mark paint record position as color command
                for( Integer integer : record.commandIndices )
                {
                    int index = integer.intValue();
                    GraphicsCommand command = list.get( index );
                    command.setType( GraphicsCommand.CommandType.SET_COLOR );
                    command.setParam( 0, Color.BLACK );
                }

                continue;
            }

            // add space to the bounds
            if( padding > 0 )
            {
                bounds = new Rectangle( bounds.x - padding, bounds.y - padding, bounds.width + 2 * padding,
                                        bounds.height + 2 * padding );
            }

            // scale the bounds to create a better resolution for the current paint.
            final AffineTransform transform;
            {
                double scaleX = 1 * record.scale * scaleFactor;
                double scaleY = 1 * record.scale * scaleFactor;
                // The longer scaled side decides the cap; e.g. a 200 by 100 box at scale 4 gives
                // 800, and with a max of 512 the scale drops to 4 * 512 / 800 = 2.56 on both axes.
                double l = Math.max( scaleX * bounds.width, scaleY * bounds.height );
                if( l > maxTextureSize )
                {
                    scaleX *= ( maxTextureSize / l );
                    // Both axes use the same factor so the texture keeps the aspect ratio of the
                    // bounds.
                    scaleY = scaleX;
                }
                transform = AffineTransform.getScaleInstance( scaleX, scaleY );
            }
            // get the new bounds for the scaled object
            final Rectangle transBounds = transform.createTransformedShape( bounds ).getBounds();

            // create the paint context and create the image raster for the paint.
            PaintContext context = paint.createContext( cm, transBounds, bounds, transform, getRenderingHints() );
            // The paint context renders in the scaled device space, so the raster covers
            // transBounds, not the user bounds.
            Raster raster = context.getRaster( transBounds.x, transBounds.y, transBounds.width, transBounds.height );
            WritableRaster writableRaster = raster.createCompatibleWritableRaster();
            // The raster may start at a nonzero origin; shifting by its minimum moves its data to
            // the zero origin required by BufferedImage.
            writableRaster.setDataElements( -raster.getMinX(), -raster.getMinY(), raster );
            BufferedImage img = new BufferedImage( context.getColorModel(), writableRaster, false, null );

            // create the new paint and replace all commands.
            TexturePaint paintReplacement = new TexturePaint( img, bounds );
            for( Integer integer : record.commandIndices )
            {
                int index = integer.intValue();
                GraphicsCommand command = list.get( index );
                command.setType( GraphicsCommand.CommandType.SET_TEXTURE_PAINT );
                command.setParam( 0, paintReplacement );
            }
        }
    }

    /**
     * A placeholder for unknown paints that will be replaced after all custom paints are applied.
     */
    private static class PlaceholderPaint implements Paint, Serializable
    {
        @Override
        public int getTransparency()
        {
            // The transparency value is 0, which is none of the Transparency constants; the
            // placeholder is replaced in dispose before any real rendering.
            return 0;
        }

        @Override
        public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                           AffineTransform xform, RenderingHints hints )
        {
            // Renders white if the placeholder is ever painted directly before replacement.
            return Color.WHITE.createContext( cm, deviceBounds, userBounds, xform, hints );
        }

    }

}
