/*
 * Draws any Paint into an ARGB raster image that covers given user-space bounds, registers the
 * image as a pattern in the page resources and returns the pattern reference. createPatternImage
 * sizes the image from the transform's scale and draws through fillShape. It then builds a
 * transform that maps the image back onto the bounds. It returns null when the bounds are null or
 * empty, or when the raster would be less than one pixel wide or tall.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.PdfImageXObject;
import com.inet.report.renderer.pdf.model.PdfReference;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.ImageXObject;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class PaintImageRasterizer
{
    private Paint paint;

    private PdfReference resources;

    private PdfDocument context;

    public PaintImageRasterizer( Paint paint, PdfReference resources, PdfDocument context )
    {
        this.paint = paint;
        this.resources = resources;
        this.context = context;
    }

    public String createPatternImage( Rectangle2D bounds, AffineTransform transform, Shape shape )
    {
        String ref;
        if( bounds == null || bounds.isEmpty() )
        {
            return null;
        }
        // The distance from the transformed origin to each transformed unit point is the device
        // length of one user unit along that axis. For a 90-degree rotation with scale 2, both
        // distances are 2.
        Point2D origin = transform.transform( new Point2D.Double( 0, 0 ), null );
        Point2D unitX = transform.transform( new Point2D.Double( 1, 0 ), null );
        double distanceY = origin.distance( transform.transform( new Point2D.Double( 0, 1 ), null ) );
        double distanceX = origin.distance( unitX );

        // Only the scale is kept, so the raster has device resolution but no rotation or
        // translation.
        AffineTransform patternTransform = new AffineTransform( distanceX, 0, 0, distanceY, 0, 0 );
        Rectangle2D bounds2D = patternTransform.createTransformedShape( bounds ).getBounds2D();
        double width = bounds2D.getWidth();
        double height = bounds2D.getHeight();
        // limit the raster image to about 500 x 500 pixels
        if( width * height > 500 * 500 )
        {
            // For 1000 x 1000 the factor is sqrt(250000 / 1000 / 1000) = 0.5, which gives 500 x
            // 500. The distances shrink by the same factor so that pixels still map back to user
            // units.
            double factor = Math.sqrt( 250000d / width / height );
            patternTransform.scale( factor, factor );
            bounds2D = patternTransform.createTransformedShape( bounds ).getBounds2D();
            width = bounds2D.getWidth();
            height = bounds2D.getHeight();
            distanceX = distanceX * factor;
            distanceY = distanceY * factor;
        }
        // Sizes are truncated to whole pixels, so a width of 0.6 yields null.
        if( (int)width <= 0 || (int)height <= 0 )
        {
            return null;
        }
        BufferedImage image = new BufferedImage( (int)width, (int)height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D graphics = image.createGraphics();
        graphics.setPaint( paint );

        double scaleX = Math.max( Math.max( 1, 1 / width ), Math.max( 1, 1 / height ) );
        double scaleY = scaleX;
        patternTransform.scale( scaleX, scaleY );

        graphics.transform( patternTransform );
        // Moves the bounds' top-left corner to pixel (0, 0).
        graphics.translate( -bounds.getX(), -bounds.getY() );

        fillShape( bounds, shape, graphics );
        graphics.dispose();

        final ImageXObject imageXObject = new ImageXObject( context, image );
        resources.addImage( imageXObject );

        // Places the image at the bounds' origin under the full transform and shrinks each pixel
        // by 1 / distance; the negative y factor flips the image vertically.
        AffineTransform imageTransform = new AffineTransform( transform );
        imageTransform.translate( bounds.getX(), bounds.getY() );
        imageTransform.scale( 1.0 / distanceX, -1.0 / distanceY );

        PdfImageXObject pdfImageXObject = new PdfImageXObject( context, imageXObject, width, height, imageTransform );
        ref = resources.registerPattern( pdfImageXObject );
        return ref;
    }

    private void fillShape( Rectangle2D bounds, Shape shape, Graphics2D graphics )
    {
        if( shape != null )
        {
            graphics.fill( shape );
        }
        else
        {
            graphics.fill( bounds );
        }
    }
}
