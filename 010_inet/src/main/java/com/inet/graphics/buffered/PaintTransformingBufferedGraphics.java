/*
 * Records drawing commands into the buffered command list while tracking each paint that is not
 * null, a Color, a TexturePaint or of a known class. For each such paint it keeps the user-space
 * area it covered, where it was set in the list, and the largest transform scale seen. setPaint
 * opens or reuses a usage record and points currentBounds at its bounds. Each drawing override
 * first records the command through the superclass and then widens those bounds. dispose must run
 * last: it renders each tracked paint once into an image and rewrites every recorded command to
 * set a TexturePaint over those bounds, or black when nothing was painted.
 */
package com.inet.graphics.buffered;

import com.inet.annotations.InternalApi;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Replaces all non standard paintings with image textures. Currently works only for simple paintings. Clipping is not
 * supported.
 * 
 */
@InternalApi
public class PaintTransformingBufferedGraphics extends BufferedGraphics2D
{
    /**
     * Collects the painted bounds, the command indices and the largest scale for one paint.
     */
    static class PaintUsage
    {
        /**
         * Starts with a negative size so the first point or rectangle added replaces it instead of
         * joining with the origin. For example, fillRect(10,20,30,40) first adds (10,20), giving
         * 10,20,0,0, then (40,60), giving 10,20,30,40. A rectangle nothing was added to stays
         * empty, which dispose reads as nothing painted.
         */
        private Rectangle bounds = new Rectangle(0, 0, -1, -1);

        /**
         * Positions in the command list where this paint was set, one per setPaint call, including
         * repeated calls with the same paint.
         */
        private ArrayList<Integer> indices = new ArrayList<>();

        /**
         * Starts at 1 and only grows, so before the size cap the texture has at least scaleFactor
         * pixels per user unit.
         */
        private double scale = 1;

        /**
         * Keeps the largest of the stored scale and the transform's x and y scale terms; a
         * transform scaling 2 by 3 raises 1 to 3.
         */
        void updateScale( BufferedGraphics2D graphics )
        {
            AffineTransform transform = graphics.getTransform();
            if( transform.getScaleX() > scale )
            {
                scale = transform.getScaleX();
            }
            if( transform.getScaleY() > scale )
            {
                scale = transform.getScaleY();
            }
        }
    }

    /**
     * Maximum texture size.
     */
    private int maxTextureSize = 0x200;

    /**
     * Factor for the resolution of the texture.
     */
    private double scaleFactor = 4;

    /**
     * The padding added around the collected bounds.
     */
    private int padding = 0;

    /**
     * Usage of the paints
     */
    private Map<Paint, PaintUsage> paintUsages = new IdentityHashMap<>();

    /**
     * Compared by exact class in setPaint, so subclasses of a listed class are still replaced.
     */
    private Set<Class<? extends Paint>> knownClasses;

    /**
     * Usage of the active tracked paint; it is read only while currentBounds is non-null, and then
     * both belong to the same record.
     */
    private PaintUsage currentUsage;

    /**
     * Shared with the active PaintUsage, so each add updates the record directly. It is null while
     * a standard or known paint is set, which turns off tracking in every drawing override.
     */
    private Rectangle currentBounds;

    /**
     * Create a new transform-able graphics.
     * @param provider the font provider
     * @param knownClasses a set with all known paint classes, these paints are not replaced with textures
     */
    public PaintTransformingBufferedGraphics( FontMetricsProvider provider, Set<Class<? extends Paint>> knownClasses )
    {
        super( provider );
        this.knownClasses = knownClasses;
    }

    /**
     * Sets a scale factor. The scale factor is multiplied with the largest scale of the graphics transform to get the
     * resolution of the image texture. A bigger scale results in a better image quality. The scale factor will be reduced
     * automatically if the max texture size is reached.
     * 
     * @param scale the scale factor, default is 4
     */
    public void setScaleFactor( double scale )
    {
        this.scaleFactor = scale;
    }

    /**
     * Set the maximum size of a paint if the {@link #setScaleFactor(double)} can produce a larger graphic than the given
     * limit.
     * 
     * @param maxTexture the maximum pixel of one side of the image texture.
     */
    public void setMaxTextureSize( int maxTexture )
    {
        this.maxTextureSize = maxTexture;
    }

    /**
     * Adds the bounds of the stroked shape to the current bounds.
     * @param shape the drawn shape
     */
    private void addStrokedBounds( Shape shape )
    {
        Stroke stroke = getStroke();
        // No stroke or no active tracked paint means there is nothing to record.
        if( stroke == null || currentBounds == null )
        {
            return;
        }
        // The stroked outline's bounds include the line width, so the texture also covers the
        // edges of thick lines.
        currentBounds.add( stroke.createStrokedShape( shape ).getBounds() );
    }

    /**
     * @see java.awt.Graphics2D#setPaint(Paint)
     */
    @Override
    public void setPaint( Paint paint )
    {
        // These paints pass through unchanged and end tracking until the next non-standard paint.
        if( paint == null || paint instanceof Color || paint instanceof TexturePaint || knownClasses.contains( paint.getClass() ) )
        {
            currentBounds = null;
            super.setPaint( paint );
            return;
        }
        // Identity lookup, so equal but distinct paint objects each get their own usage and
        // texture.
        PaintUsage usage = paintUsages.get( paint );
        if( usage == null )
        {
            usage = new PaintUsage();
            paintUsages.put( paint, usage );
        }
        // Taken before super.setPaint, so this is the position the next appended command gets.
        // dispose later casts the entry there to RenderCommand and rewrites it.
        usage.indices.add( getGraphicsProvider().getList().size() );
        currentBounds = usage.bounds;
        currentUsage = usage;
        super.setPaint( paint );
    }

    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        super.fillRect( x, y, width, height );
        if( currentBounds != null )
        {
            // Adding both corners makes the bounds include the whole filled rectangle.
            currentBounds.add( x, y );
            currentBounds.add( x + width, y + height );
        }
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int roundWidth, int roundHeight )
    {
        super.fillRoundRect( x, y, width, height, roundWidth, roundHeight );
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
            for( int p = 0; p < nPoints; p++ )
            {
                // Each vertex widens the bounds, which yields the polygon's bounding box.
                currentBounds.add( xPoints[p], yPoints[p] );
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
            // Raises the tracked paint's scale to the current transform's scale when that is
            // larger.
            currentUsage.updateScale( this );
        }
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        super.fillArc( x, y, width, height, startAngle, arcAngle );
        if( currentBounds != null )
        {
            // A PIE arc's bounds include the center point as well as the curve, matching the
            // filled wedge.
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
            // OPEN describes only the curve, so the center does not widen the bounds.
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
            // Visual bounds are relative to the glyph origin, so x and y are added.
            java.awt.geom.Rectangle2D vb = g.getVisualBounds();
            currentBounds.add( new java.awt.geom.Rectangle2D.Double( vb.getX() + x, vb.getY() + y, vb.getWidth(), vb.getHeight() ) );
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
        if( currentBounds != null )
        {
            // The stroked plain rectangle encloses the rounded one, since rounded corners lie
            // inside it.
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
        // The superclass finishes first, so the command list is complete before its entries are
        // rewritten.
        super.dispose();
        // The requested model is 32-bit packed ARGB. The paint may answer with another model, so
        // the image below is built with context.getColorModel().
        DirectColorModel model = new DirectColorModel( 32, 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000 );
        for( Map.Entry<Paint, PaintUsage> entry : paintUsages.entrySet() )
        {
            Paint paint = entry.getKey();
            PaintUsage value = entry.getValue();
            RenderCommand.Operation operation;
            Object param;
            Rectangle bounds = value.bounds;
            // A paint that was set but never drew anything, or drew only zero-area shapes, has
            // empty bounds, and its commands become plain black.
            if( bounds.isEmpty() )
            {
                operation = RenderCommand.Operation.SET_COLOR;
                param = Color.BLACK;
            }
            else
            {
                if( padding > 0 )
                {
                    bounds = new Rectangle( bounds.x - padding, bounds.y - padding, bounds.width + padding * 2, bounds.height + padding * 2 );
                }
                double scale = value.scale * scaleFactor;
                // The longer side in texture pixels. For example, bounds of 200 by 100 with scale
                // 2 and factor 4 give 8 and 1600. That exceeds 512, so scale becomes 8 × 512 /
                // 1600 = 2.56 and the texture is 512 by 256.
                double sizeScale = Math.max( scale * bounds.width, scale * bounds.height );
                if( sizeScale > maxTextureSize )
                {
                    scale *= maxTextureSize / sizeScale;
                }
                AffineTransform transform = AffineTransform.getScaleInstance( scale, scale );
                // Texture pixel space is the bounds scaled, origin included, so the context is
                // asked for exactly the pixels that map back onto bounds.
                Rectangle targetBounds = transform.createTransformedShape( bounds ).getBounds();
                PaintContext context = paint.createContext( model, targetBounds, bounds, transform, getRenderingHints() );
                Raster raster = context.getRaster( targetBounds.x, targetBounds.y, targetBounds.width, targetBounds.height );
                WritableRaster writableRaster = raster.createCompatibleWritableRaster();
                // A BufferedImage needs a raster starting at 0,0. These offsets move the context's
                // raster, whose minimum may lie elsewhere, onto that origin.
                writableRaster.setDataElements( -raster.getMinX(), -raster.getMinY(), raster );
                BufferedImage image = new BufferedImage( context.getColorModel(), writableRaster, false, null );
                // Anchored at the user-space bounds, so the image is stretched back over the
                // painted area; outside those bounds the texture repeats.
                param = new TexturePaint( image, bounds );
                operation = RenderCommand.Operation.SET_TEXTURE_PAINT;
            }
            // Every recorded setPaint of this paint receives the same replacement object.
            for( Integer index : value.indices )
            {
                RenderCommand command = (RenderCommand)getGraphicsProvider().getList().get( index.intValue() );
                command.setOperation( operation );
                command.setParam( 0, param );
            }
        }
    }
}
