package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.ImageObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.TilingPattern;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Renders a paint into an image based tiling pattern.
 *
 */
public class PaintPatternRenderer
{
    private Paint paint;

    private PdfPage resources;

    private PdfDocument renderContext;

    /**
     * @param paint the paint used as fill color
     * @param resources the document resources
     * @param renderContext the document
     */
    public PaintPatternRenderer( Paint paint, PdfPage resources, PdfDocument renderContext )
    {
        this.paint = paint;
        this.resources = resources;
        this.renderContext = renderContext;
    }

    /**
     * Render and fill a figure using a tiling pattern and return the id of the pattern in the resources.
     *
     * @param paintBounds the bounding rectangle of the paint in user space
     * @param ctm the current transformation matrix
     * @param clip the model space related clip to be used if any.
     * @return the pattern id in the resource dictionary
     */
    public String renderPattern( Rectangle2D paintBounds, AffineTransform ctm, Shape clip )
    {
        // Without bounds, no image, pattern or resource is created, and callers get null.
        if( paintBounds == null )
        {
            return null;
        }
        // compute width and heigth from user space
        Point2D origin = ctm.transform( new Point2D.Double( 0, 0 ), null );
        Point2D widthPos = ctm.transform( new Point2D.Double( 1.0, 0 ), null );
        Point2D heightPos = ctm.transform( new Point2D.Double( 0, 1.0 ), null );
        // These are the lengths of the unit x and y vectors under ctm: its scale per axis,
        // unchanged by translation or rotation. Example: scale 2 rotated 90 degrees gives 2 and 2.
        double height = origin.distance( heightPos );
        double width = origin.distance( widthPos );

        // scaling of the current transformation without rotation and translation
        AffineTransform normalizer = new AffineTransform( width, 0, 0, height, 0, 0 );
        // compute correct size of the pattern
        Rectangle2D bounds2D = normalizer.createTransformedShape( paintBounds ).getBounds2D();
        double pWidth = bounds2D.getWidth();
        double pHeight = bounds2D.getHeight();
        // This caps the image at 250000 pixels; for example, 1000 by 1000 scales by 0.5 to 500 by
        // 500. Width and height shrink too, so the descaling below still matches.
        if( pWidth * pHeight > 250000 )
        {
            // limit the pixel count of the pattern image
            double scaleLimit = Math.sqrt( 250000 / pWidth / pHeight );
            normalizer.scale( scaleLimit, scaleLimit );
            bounds2D = normalizer.createTransformedShape( paintBounds ).getBounds2D();
            pWidth = bounds2D.getWidth();
            pHeight = bounds2D.getHeight();
            width *= scaleLimit;
            height *= scaleLimit;
        }

        // Sizes are truncated to whole pixels with a minimum of 1, since BufferedImage rejects
        // zero sizes. TYPE_INT_ARGB starts fully transparent, so unfilled pixels stay clear.
        BufferedImage image = new BufferedImage( Math.max( 1, (int)pWidth ), Math.max( 1, (int)pHeight ), BufferedImage.TYPE_INT_ARGB );
        Graphics2D graphics = image.createGraphics();
        graphics.setPaint( paint );
        // avoid scaling to 0 (the image to small)
        double multiplierX = Math.max( 1, 1 / pWidth );
        double multiplierY = Math.max( 1, 1 / pHeight );
        // A multiplier exceeds 1 only when its side is under one pixel; width 0.25 gives 4,
        // stretching the drawing over the single pixel.
        normalizer.scale( multiplierX, multiplierY );
        graphics.transform( normalizer );
        graphics.translate( -paintBounds.getX(), -paintBounds.getY() );

        fillPattern( paintBounds, clip, graphics );

        graphics.dispose();

        // create an XObject for the image
        ImageObject resource = new ImageObject( renderContext, image );
        resources.addXObject( resource );

        // This maps the image back into user space: first ctm, then the bounds' origin, then
        // undoing the per-axis scale. The negative y factor flips the vertical axis.
        AffineTransform patternTx = new AffineTransform( ctm );
        patternTx.translate( paintBounds.getX(), paintBounds.getY() );

        // ctm descaling
        patternTx.scale( 1 / width, -1 / height );

        TilingPattern patternObject = new TilingPattern( renderContext, resource, pWidth, pHeight, patternTx );

        return resources.addPattern( patternObject );
    }

    /**
     * Fills the pattern (small prerendered area) to the Graphics2D surface
     *
     * @param paintBounds the bounds to fill if no clip is given
     * @param clip the clip to be used to limit the fill
     * @param graphics The graphics to be used - pre clipped and prepared
     */
    private void fillPattern( Rectangle2D paintBounds, Shape clip, Graphics2D graphics )
    {
        // The clip is in the same space as paintBounds and is drawn through the same transforms.
        if( clip != null )
        {
            // fill only the area of the clip
            graphics.fill( clip );
        }
        else
        {
            graphics.fill( paintBounds );
        }
    }
}
