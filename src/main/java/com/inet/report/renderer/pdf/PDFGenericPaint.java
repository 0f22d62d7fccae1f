package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFImage;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.renderer.pdf.model.PDFPatternTiling;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Represents a {@link Paint} that is unknown to us and can not be represented as known pdf pattern.
 *
 */
public class PDFGenericPaint
{

    private Paint unknownPaint;

    private PDFPage page;

    private PDFContext context;

    /**
     * Creates a new instance.
     *
     * @param unknownPaint the object we do not know
     * @param page the page the paint will be used on
     * @param context the pdf context
     */
    public PDFGenericPaint( Paint unknownPaint, PDFPage page, PDFContext context )
    {
        this.unknownPaint = unknownPaint;
        this.page = page;
        this.context = context;
    }


    /**
     * Renders the unknown Paint into a Pattern and applies it to the PDF.
     *
     * @param bounds The bounds of the area to fill; if null no pattern is created.
     * @param transform Current transform in case the current Paint does transform positions
     *               in the Shape independent of the current transform.
     * @param shape the shape that will be drawn, can be null. The paint will be applied relative to the bounds.
     * @return the Pattern Name associated with this Paint, or null if bounds is null
     */
    public String apply( Rectangle2D bounds, AffineTransform transform, Shape shape )
    {
        if (bounds == null)
        {
            return null;
        }

        // keeping the absolute scale so we draw nice pictures even if we are in a setMatrix
        Point2D t_mid = transform.transform(new Point2D.Double(0d, 0d), null);
        Point2D m_mid = transform.transform(new Point2D.Double(1d, 0d), null);
        double m_x = t_mid.distance(m_mid);
        m_mid = transform.transform(new Point2D.Double(0, 1), null);
        double m_y = t_mid.distance(m_mid);
        AffineTransform imageTransform = new AffineTransform(m_x, 0, 0, m_y, 0, 0);

        // size of the image in device space
        Rectangle2D bb = imageTransform.createTransformedShape(bounds).getBounds2D();
        double imageWidth = bb.getWidth();
        double imageHeight = bb.getHeight();
        // The image is limited to about 250000 pixels. For example, 1000x1000 gives a scale of
        // sqrt(0.25)=0.5, so 500x500.
        if( imageWidth * imageHeight > 250000 )
        {
            double scale = Math.sqrt( 250000 / imageWidth / imageHeight );
            imageTransform.scale( scale, scale );
            bb = imageTransform.createTransformedShape( bounds ).getBounds2D();
            imageWidth = bb.getWidth();
            imageHeight = bb.getHeight();
            // The scale factors shrink along with the image so the inverse scaling below still
            // maps the pattern to the original bounds.
            m_x *= scale;
            m_y *= scale;
        }
        // Both dimensions are at least 1, because BufferedImage rejects a zero size when the
        // bounds are tiny.
        BufferedImage img = new BufferedImage(Math.max( 1, (int) imageWidth ), Math.max( 1, (int) imageHeight ), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(unknownPaint);

        // For bounds smaller than one device pixel, this enlarges drawing so the single pixel is
        // still covered. For example, a width of 0.25 gives a scale of 4.
        double scaleX = Math.max( 1, 1 / imageWidth );
        double scaleY = Math.max( 1, 1 / imageHeight );
        AffineTransform at = new AffineTransform( imageTransform );
        at.scale( scaleX, scaleY );
        g.transform( at );
        g.translate( -bounds.getX(), -bounds.getY() );
        drawIt( bounds, shape, g );
        g.dispose();
        PDFImage pdfImage = new PDFImage( context, (Image) img );
        page.registerImage( pdfImage );

        imageTransform = new AffineTransform( transform );
        imageTransform.translate( bounds.getX(), bounds.getY() );
        // invert the image scaling
        imageTransform.scale( 1. / m_x, -1. / m_y );

        PDFPatternTiling pattern = new PDFPatternTiling( context, pdfImage, imageWidth, imageHeight, imageTransform );
        return page.registerPattern( pattern );
    }


    private void drawIt( Rectangle2D rect, Shape fillShape, Graphics2D g )
    {
        // The given shape is filled in place of the bounds so its outline shapes the pattern, with
        // both in the same untranslated coordinates.
        if (fillShape != null)
        {
            g.fill(fillShape);
        }
        else
        {
            g.fill(rect);
        }
    }
}
