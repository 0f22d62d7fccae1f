package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.ImageXObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfResources;
import com.inet.report.renderer.pdf.model.PlacedImage;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A renderer that will draw a shape with a {@link Paint}.
 *
 */
public class ShapePaintRenderer {

    /**
     * The maximum amount of pixel in the paint image.
     */
    private static final double MAX_PAINT_PIXEL_COUNT = 500 * 500;

    private Paint paint;

    private PdfDocument model;

    private PdfResources resources;

    /**
     * Create a renderer that will create a new Image for a shape
     * with a paint.
     *
     * @param paint the paint to paint the shape
     * @param resources the destination for the image
     * @param model the pdf document to store the paint image
     */
    public ShapePaintRenderer( Paint paint, PdfResources resources, PdfDocument model ) {
        this.paint = paint;
        this.resources = resources;
        this.model = model;
    }

    /**
     * Create a new Image for a shape with a paint at the given transformation.
     *
     * @param bounds the bounds for the shape
     * @param transform the current transformation
     * @param shape the shape, or null to fill the bounds
     * @return the value of the placed painted image
     */
    public String renderToImage( Rectangle2D bounds, AffineTransform transform, Shape shape ) {
        // A null result means nothing was placed; callers then keep their previous pattern.
        if (bounds == null || bounds.isEmpty()) {
            return null;
        }
        // This transformation is not used to paint the image into the PDF Context,
        // instead it is used to calculate the size of the image. After this transformation the
        // "scale" values are available
        Point2D p1 = transform.transform(new Point2D.Double(0, 0), null);
        Point2D p2 = transform.transform(new Point2D.Double(0, 1), null);
        Point2D p3 = transform.transform(new Point2D.Double(1, 0), null);
        double scaleY = p1.distance(p2); //The Y-Scale factor for the image
        double scaleX = p1.distance(p3); //The X-Scale factor for the image

        //create a transformation for the image only.
        AffineTransform imageTransform = new AffineTransform(scaleX, 0, 0, scaleY, 0, 0);

        //The target area for this transformation in Pixel for the paint image.
        Rectangle2D dstBounds = imageTransform.createTransformedShape(bounds).getBounds2D();
        double pixelCount = dstBounds.getWidth() * dstBounds.getHeight();

        // Caps the raster at about 250000 pixels while keeping the aspect ratio. For example, 1000
        // x 1000 gives f = sqrt(250000 / 1000000) = 0.5, which yields 500 x 500.
        if (pixelCount > MAX_PAINT_PIXEL_COUNT) {
            //Limit the image size
            double f = Math.sqrt(MAX_PAINT_PIXEL_COUNT / dstBounds.getWidth() / dstBounds.getHeight());
            imageTransform.scale(f, f);
            dstBounds = imageTransform.createTransformedShape(bounds).getBounds2D();
            scaleX *= f;
            scaleY *= f;
        }
        // Truncation can give 0 for sub-pixel bounds, in which case no image is made.
        int width = (int) dstBounds.getWidth();
        int height = (int) dstBounds.getHeight();

        if ((width > 0) && (height > 0)) {

            //Create a new Paint Image by creating a new Buffer Image
            //with the Paint.
            BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();

            g.setPaint(paint);

            //scale the image so that it covers at least one pixel
            double scale = Math.max(Math.max(1.0, 1.0 / dstBounds.getWidth()), Math.max(1.0, 1.0 / dstBounds.getHeight()));
            imageTransform.scale(scale, scale);
            g.transform(imageTransform);

            //Translate the origin of the Rectangle
            g.translate(-bounds.getX(), -bounds.getY());

            //now fill the shape with the paint
            fillShape(bounds, shape, g);
            //dispose the graphics to apply the new image
            g.dispose();

            //create the image
            ImageXObject newImage = new ImageXObject(model, image);
            //register the new image in this context
            resources.addImage(newImage);

            //create a new affine transformation as a copy of the current transformation
            AffineTransform newAffineTransform = new AffineTransform(transform);
            //Translate the image into the given coordinates
            newAffineTransform.translate(bounds.getX(), bounds.getY());
            //scale the image for the last transformation
            newAffineTransform.scale(1.0 / scaleX, -1.0 / scaleY);
            //create a placed image for these shape and instruction.
            PlacedImage newPlacedImage = new PlacedImage(model, newImage, dstBounds.getWidth(), dstBounds.getHeight(), newAffineTransform);

            return resources.addResource(newPlacedImage);
        }
        return null;
    }

    /**
     * Fill the shape, or the bounds if there is no shape, with the current PAINT.
     */
    private void fillShape( Rectangle2D bounds, Shape shape, Graphics2D g ) {
        if (shape != null) {
            g.fill(shape);
        } else {
            g.fill(bounds);
        }
    }

}
