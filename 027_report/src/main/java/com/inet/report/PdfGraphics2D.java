package com.inet.report;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.util.ByteWriter;

final class PdfGraphics2D extends BaseGraphics2D implements Cloneable {

    /**
     * Set when a cyclic gradient is used as a fill; cleared by the next drawImage(Image, int, int,
     * ImageObserver).
     */
    private boolean cyclicGradientSeen = false;
    // enables console tracing
    private static boolean debug = false;
    private PdfDocument context;
    private ByteWriter contentBuffer;
    private ByteWriter pathBuffer = new ByteWriter();
    private float originX;
    private float originY;
    private boolean disposed = false;
    private ByteWriter textBuffer = new ByteWriter();
    /**
     * Reused by every text run to read the transform.
     */
    private double[] matrixBuffer = new double[6];

    private Shape clipShape;

    static {
        // unused identity transform
        new AffineTransform();
    }

    /**
     * Constructs a PDF graphic with the default settings.
     *
     * @param pdf
     *            The current PDF context.
     */
    PdfGraphics2D(PdfDocument pdf) {
        // The origin is read once here and then used for every path point, gradient coordinate and
        // matrix.
        context = pdf;
        float restoreX, restoreY;
        context.canUseReserve();
        restoreX = context.findRestorePoint();
        restoreY = context.restoreMarker();
        originX = restoreX;
        originY = restoreY;
    }

    /**
     * draw is 0 for fill, 1 for stroke and 2 for both. While the context renders body text, paint
     * and stroke are always rewritten. Every path out of this method ends in
     * context.translateTexts().
     */
    private void applyPaint(ByteWriter pdfbuffer, int draw) {
        boolean isText = context.renderBody();
        boolean paintChanged = isText || isPaintChanged();
        if (!paintChanged) {
            // For draw 1 and 2 the stroking side is compared; for a fill, the filling side.
            paintChanged = !context.isSamePaint(getPaint(), draw == 2 || (draw == 1), getComposite());
        }
        boolean strokeChanged = isText || isStrokeChanged();
        if (paintChanged || strokeChanged) {
            Paint paint = getPaint();
            switch (draw) {
                case 1: // stroke op
                case 2: // fill and stroke
                    if (paintChanged) {
                        writePaint(paint, true, pdfbuffer);
                        clearPaintChanged();
                    }
                    if (strokeChanged) {
                        Stroke stroke = getStroke();
                        // A stroke that is not a BasicStroke is not written, but its changed flag
                        // is still cleared.
                        if (stroke instanceof BasicStroke) {
                            context.setStroke((BasicStroke) stroke, pdfbuffer);
                        }
                        clearStrokeChanged();
                    }
                    // A pure stroke needs no fill paint, so it stops here.
                    if (draw == 1) {
                        context.translateTexts();
                        return;
                    }
                    // paintChanged is the local value taken on entry, so the fill side is written
                    // even though the flag was cleared above.
                    if (paintChanged) {
                        writePaint(paint, false, pdfbuffer);
                        clearPaintChanged();
                    }
                    context.translateTexts();
                    break;
                // A fill falls through into default so that translateTexts also runs.
                case 0: // fill op
                    if (paintChanged) {
                        writePaint(paint, false, pdfbuffer);
                        clearPaintChanged();
                    }
                default:
                    context.translateTexts();
                    break;
            }
        } else {
            context.translateTexts();
        }
    }

    private void writePaint(Paint paint, boolean isStroke, ByteWriter pdfbuffer) {
        Composite composite = getComposite();
        // Returns early if the context already holds this paint for the same side and composite. A
        // paint type other than Color, GradientPaint or TexturePaint writes nothing.
        if (context.isSamePaint(paint, isStroke, composite)) return;

        if (paint instanceof Color) {
            context.setPaint(paint, isStroke, pdfbuffer, composite);
        } else if (paint instanceof GradientPaint) {
            PdfObject pp = writeGradientPattern((GradientPaint) paint);
            // Lowercase cs/scn set the nonstroking (fill) pattern; uppercase CS/SCN set the
            // stroking one. Slot 0 of the pattern object holds the bytes written as the pattern
            // operand.
            if (!isStroke) {
                // Only the fill side reports a cyclic gradient. The pattern is still written and
                // ends in a linear ramp. The flag moves the next simple drawImage to the origin.
                if (((GradientPaint) paint).isCyclic()) {
                    cyclicGradientSeen = true;
                    unsupported("pdf export: cyclic gradient paint");
                }
                pdfbuffer.write(ReportLogger.stringToBytes(" /Pattern cs "));
                pdfbuffer.write(((byte[]) pp.getValue(0)));
                pdfbuffer.write(ReportLogger.stringToBytes(" scn\n"));
                return;
            }
            pdfbuffer.write(ReportLogger.stringToBytes(" /Pattern CS "));
            pdfbuffer.write(((byte[]) pp.getValue(0)));
            pdfbuffer.write(ReportLogger.stringToBytes(" SCN\n"));
        } else if (paint instanceof TexturePaint) {
            PdfObject pp = writeTexturePattern((TexturePaint) paint);
            // For a stroke, the texture becomes the stroking pattern and the fill pattern as well;
            // a fill sets only the fill pattern.
            if (isStroke) {
                pdfbuffer.write(ReportLogger.stringToBytes(" /Pattern CS "));
                pdfbuffer.write(((byte[]) pp.getValue(0)));
                pdfbuffer.write(ReportLogger.stringToBytes(" SCN\n"));
            }
            pdfbuffer.write(ReportLogger.stringToBytes(" /Pattern cs "));
            pdfbuffer.write(((byte[]) pp.getValue(0)));
            pdfbuffer.write(ReportLogger.stringToBytes(" scn\n"));
        }
    }

    /**
     * Strokes the Shape with the current Paint and Stroke attributes.
     *
     * @param shape
     *            the Shape to draw. Must not be null.
     */
    public final void draw(final Shape shape) {
        if (debug) {
            System.out.println("draw shape");
        }
        drawShape(shape, 1);
    }

    /**
     * Fills the Shape with the current Paint or color.
     *
     * @param shape
     *            the Shape to fill. Must not be null.
     */
    public final void fill(final Shape shape) {
        if (debug) {
            System.out.println("fill shape");
        }
        drawShape(shape, 0);
    }

    /**
     * Draws or fills the shape.
     *
     * @param shape
     *            Shape of the object.
     * @param operation
     *            1=stroke 0 fill 2 both
     */
    private void drawShape(Shape shape, int operation) {
        // Runs before the visibility check, so even an invisible shape makes this graphics the
        // active one and re-emits its clip if another graphics was active.
        markTransformChanged();
        // Shortcut: Don't acces to the pdf document if shape isn't visible on
        // screen
        Paint currentPaint = getPaint();
        // Nothing is written for a paint that the document reports as invisible. No content block
        // is opened and the path buffer keeps its bytes.
        if (!PdfDocument.isVisiblePaint(currentPaint)) return;

        ByteWriter output;
        ByteWriter path = pathBuffer;
        // create a path object buffer object
        output = contentBuffer = context.beginContentInto(3, path);
        Shape strokedShape = null;
        // The path buffer is reused between calls and is emptied only after the context has been
        // given it.
        path.setSize(0);// Reset Path Buffer
        AffineTransform transform = getTransform();
        // strokes under a transform with a determinant other than 1 are drawn as filled outlines
        if (operation == 1 || operation == 2) {

            // A determinant other than 1 means the transform changes area. Here the outline of the
            // stroke is built in user space, before the transform, so the transform then applies
            // to the outline together with the rest of the geometry. Example: scale(2, 2) has
            // determinant 4 and is outlined. scale(2, 0.5) has determinant 1 and is still stroked
            // with the stroke operator, as is any pure rotation.
            double trans = transform.getDeterminant();
            if (trans != 1.0) {
                // create a filled stroked shape.
                Stroke stroke = getStroke();
                if (stroke != null) {
                    Shape s = stroke.createStrokedShape(shape);
                    // A pure stroke becomes a pure fill of the outline. For fill and stroke, the
                    // outline is kept aside and filled after the shape itself.
                    if (operation == 1) {
                        shape = s;
                        operation = 0;
                    } else {
                        strokedShape = s;
                    }
                }
            }
        }
        applyPaint(output, operation);
        shape = transform.createTransformedShape(shape);

        writePathSegments(shape, output);
        // For fill and stroke, the fill operator is written first. If the stroke was turned into
        // an outline, a second call fills that outline and no stroke operator is written for this
        // shape.
        if (operation == 2) {
            writeFillOp(output);
            if (strokedShape != null) {
                drawShape(strokedShape, 0);
                return;
            }
            writeStrokeOp(output);
        } else if (operation == 0) {
            writeFillOp(output);
        } else if (operation == 1) {
            writeStrokeOp(output);
        } else {
            ReportLogger.logError("PDF GRAPHICS : unknown operation " + operation);
        }
    }

    /**
     * Renders the text of the specified GlyphVector by filling its outline.
     *
     * @param g
     *            the GlyphVector to render
     * @param x
     *            the x position in User Space where the glyph should be rendered
     * @param y
     *            the y position in User Space where the glyph should be rendered
     */
    public final void drawGlyphVector(GlyphVector g, float x, float y) {
        Shape shape = g.getOutline(x,y);
        fill(shape);
    }

    /**
     * Renders the text of the specified String, using the current text
     * attribute state in the Graphics2D context. The baseline of the first
     * character is at position (x, y) in the User Space.
     *
     * @param text
     *            the String to be rendered
     * @param x
     *            the x coordinate of the location where the String should be
     *            rendered
     * @param y
     *            the y coordinate of the location where the String should be
     *            rendered
     */
    public final void drawString(String text, float x, float y) {
        // User coordinates are multiplied by 15 and rounded, then offset by the two values from
        // the context. Example: x 10.03 gives round(150.45) = 150.
        int marginX = context.calculateFooterHeight();
        int marginY = context.calculateAvailableHeight();
        drawTextRun(text, marginX + Math.round(x * 15.0F), marginY + Math.round(y * 15.0F));
    }

    /**
     * Renders the text of the specified String, using the current text
     * attribute state in the Graphics2D context. The baseline of the first
     * character is at position (x, y) in the User Space.
     *
     * @param text
     *            the String to be rendered
     * @param x
     *            the x coordinate of the location where the String should be
     *            rendered
     * @param y
     *            the y coordinate of the location where the String should be
     *            rendered
     */
    public final void drawString(String text, int x, int y) {
        int maX = context.calculateFooterHeight();
        int maY = context.calculateAvailableHeight();
        drawTextRun(text, maX + x * 15, maY + y * 15);
    }

    /**
     * Returns the measured width, which the iterator variant adds to x before the next run.
     */
    private int drawTextRun(String text, int x, int y) {
        markTransformChanged();
        ByteWriter textwriter;
        textBuffer.setSize(0);
        // Path content still in the buffer is written first, so it stays ahead of this text in the
        // page.
        if (pathBuffer.size() > 0) {
            contentBuffer = context.beginContentInto(3, pathBuffer);
            pathBuffer.setSize(0);// Clear the pathBuffer
        }
        textwriter = contentBuffer = context.beginStream(1, textBuffer, false);

        // Text takes the paint for both stroking and filling.
        applyPaint(textwriter, 2);
        Font font = getFont();
        int textlength = 0;
        // Without a font, Times New Roman at size 16 is used.
        if (font == null) {
            font = new Font("Times New Roman", 0, 16);
        }
        String fontname = font.getName();
        PdfFont pdffont = context.getFont(fontname, font.getStyle(), text, null);
        // The font size is used times 15, the same factor as the coordinates.
        FontDescriptor descriptor = pdffont.getFontDescriptor(font.getSize() * 15, fontname);
        AffineTransform transfrom = getTransform();
        transfrom.getMatrix(this.matrixBuffer);
        writeMatrix(contentBuffer, this.matrixBuffer);
        textlength = descriptor.measureText(text);
        context.writeTextRun(text, x, y, contentBuffer, 0, pdffont, font.getSize() * 15, 0, false, 0,
                             textlength, false, transfrom, 4, descriptor);
        return textlength;
    }

    /**
     * Renders the text of the specified iterator, one run of equal attributes
     * after the other.
     *
     * @param iterator
     *            the iterator whose text is to be rendered
     * @param x
     *            the x coordinate where the iterator's text should be rendered
     * @param y
     *            the y coordinate where the iterator's text should be rendered
     */
    public final void drawString(AttributedCharacterIterator iterator, float x, float y) {
        StringBuffer buffer = new StringBuffer(iterator.getEndIndex());
        int textX = context.calculateFooterHeight() + Math.round(x * 15.0F);
        int textY = context.calculateAvailableHeight() + Math.round(y * 15.0F);
        int textlength = 0;
        // A run boundary flushes the text collected so far. The previous run's width is added to
        // textX first.
        for (char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next()) {
            if (iterator.getIndex() == iterator.getRunStart() && buffer.length() > 0) {
                textX += textlength;
                textlength = drawTextRun(buffer.toString(), textX, textY);
                buffer.setLength(0);
            }
            buffer.append(c);
        }
        // The last run is always drawn, so an empty iterator still ends in one call with an empty
        // string.
        drawTextRun(buffer.toString(), textX + textlength, textY);

    }

    /**
     * Renders the text of the specified iterator, one run of equal attributes
     * after the other.
     *
     * @param iterator
     *            the iterator whose text is to be rendered
     * @param x
     *            the x coordinate where the iterator's text should be rendered
     * @param y
     *            the y coordinate where the iterator's text should be rendered
     */
    public final void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iterator, (float) x, (float) y);

    }

    /**
     * Renders a RenderedImage.
     *
     * @param renderedimage
     *            the image to be rendered
     * @param affinetransform
     *            the transformation from image space into user space
     */
    public final void drawRenderedImage(RenderedImage renderedimage, AffineTransform affinetransform) {
        // Not implemented
    }

    /**
     * Renders a RenderableImage.
     *
     * @param renderableImage
     *            the image to be rendered
     * @param affinetransform
     *            the transformation from image space into user space
     */
    public final void drawRenderableImage(RenderableImage renderableImage, AffineTransform affinetransform) {
        // Not implemented
    }

    /**
     * Draws the buffered image. BufferedImageOp can be passed to the image
     * filter operation.
     *
     * @param image
     *            the image to draw. Must not be null.
     * @param filter
     *            buffered image operation filter.null can be passed for no
     *            filter.
     * @param x
     *            coordinate to draw start.
     * @param y
     *            coordinate to draw start.
     */
    public final void drawImage(BufferedImage image, BufferedImageOp filter, int x, int y) {
        if (filter != null) { // apply image filter
            BufferedImage dstbufferedimage = filter.createCompatibleDestImage(image, image.getColorModel());
            dstbufferedimage = filter.filter(image, dstbufferedimage);
            drawImage(dstbufferedimage, x, y, null);
        } else {
            drawImage(image, x, y, null);
        }
    }

    /**
     * Renders the Image, applying a transform from image space into user space
     * before the current transform of this graphics.
     *
     * @param image
     *            to draw.
     * @param affinetransform
     *            to transform image before drawing.
     * @param imageobserver
     *            not used.
     * @return always false.
     */
    public final boolean drawImage(Image image, AffineTransform affinetransform, ImageObserver imageobserver) {
        // -1 sizes mean the whole image at its natural size times 15.
        encodeImage(image, 0, 0, -1, -1, null, 0, 0, -1, -1, true, affinetransform);
        return false;
    }

    /**
     * Finishes the output of this graphics; only the first call has an effect.
     */
    public final void dispose() {
        // Only the first call writes the summaries; later calls do nothing.
        if (disposed == false) {
            context.writeSummaries();
            disposed = true;
        }
    }

    /**
     * Draws a line, using the current color, between the points <code>(x1,
     * y1)</code> and <code>(x2, y2)</code> in this graphics context's
     * coordinate system.
     *
     * @param x1
     *            the first point's <i>x</i> coordinate.
     * @param y1
     *            the first point's <i>y</i> coordinate.
     * @param x2
     *            the second point's <i>x</i> coordinate.
     * @param y2
     *            the second point's <i>y</i> coordinate.
     */
    public final void drawLine(int x1, int y1, int x2, int y2) {
        draw(new Line2D.Float(x1, y1, x2, y2));
    }

    /**
     * Draws the outline of an oval that fits within the rectangle specified by
     * the <code>x</code>, <code>y</code>, <code>width</code>, and
     * <code>height</code> arguments.
     *
     * @param x
     *            the <i>x</i> coordinate of the upper left corner of the oval
     *            to be drawn.
     * @param y
     *            the <i>y</i> coordinate of the upper left corner of the oval
     *            to be drawn.
     * @param width
     *            the width of the oval to be drawn.
     * @param height
     *            the height of the oval to be drawn.
     */
    public final void drawOval(int x, int y, int width, int height) {
        draw(new Ellipse2D.Float(x, y, width, height));
    }

    /**
     * Fills an oval bounded by the specified rectangle with the current color.
     *
     * @param x
     *            the <i>x</i> coordinate of the upper left corner of the oval
     *            to be filled.
     * @param y
     *            the <i>y</i> coordinate of the upper left corner of the oval
     *            to be filled.
     * @param width
     *            the width of the oval to be filled.
     * @param height
     *            the height of the oval to be filled.
     * @see #drawOval
     */
    public final void fillOval(int x, int y, int width, int height) {
        fill(new Ellipse2D.Float(x, y, width, height));
    }

    /**
     * Fills the specified rectangle with the current paint.
     *
     * @param x
     *            the <i>x</i> coordinate of the rectangle to be filled.
     * @param y
     *            the <i>y</i> coordinate of the rectangle to be filled.
     * @param width
     *            the width of the rectangle to be filled.
     * @param height
     *            the height of the rectangle to be filled.
     * @see #drawRect
     */
    public final void fillRect(int x, int y, int width, int height) {
        if (debug) {
            System.out.println("fill rect w =" + width);
        }
        fill(new Rectangle2D.Float(x, y, width, height));
    }

    /**
     * Not supported; does nothing.
     *
     * @param x
     *            the <i>x</i> coordinate of the source rectangle.
     * @param y
     *            the <i>y</i> coordinate of the source rectangle.
     * @param width
     *            the width of the source rectangle.
     * @param height
     *            the height of the source rectangle.
     * @param dx
     *            the horizontal distance to copy the pixels.
     * @param dy
     *            the vertical distance to copy the pixels.
     */
    public final void copyArea(int x, int y, int width, int height, int dx, int dy) {
    }

    /**
     * Draws the outline of a circular or elliptical arc covering the specified
     * rectangle.
     *
     * @param x
     *            the <i>x</i> coordinate of the upper-left corner of the arc to
     *            be drawn.
     * @param y
     *            the <i>y</i> coordinate of the upper-left corner of the arc to
     *            be drawn.
     * @param width
     *            the width of the arc to be drawn.
     * @param height
     *            the height of the arc to be drawn.
     * @param startAngle
     *            the beginning angle.
     * @param arcAngle
     *            the angular extent of the arc, relative to the start angle.
     */
    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        if (debug) {
            System.out.println("drawArc");
        }
        draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
    }

    /**
     * Draws the outline of the specified rectangle.
     *
     * @param x
     *            the <i>x</i> coordinate of the rectangle to be drawn.
     * @param y
     *            the <i>y</i> coordinate of the rectangle to be drawn.
     * @param width
     *            the width of the rectangle to be drawn.
     * @param height
     *            the height of the rectangle to be drawn.
     * @see #fillRect
     */
    public final void drawRect(int x, int y, int width, int height) {
        if (debug) System.out.println("draw rect");
        draw(new Rectangle2D.Float(x, y, width, height));
    }

    /**
     * Draws an outlined round-cornered rectangle.
     *
     * @param x
     *            the <i>x</i> coordinate of the rectangle to be drawn.
     * @param y
     *            the <i>y</i> coordinate of the rectangle to be drawn.
     * @param width
     *            the width of the rectangle to be drawn.
     * @param height
     *            the height of the rectangle to be drawn.
     * @param arcWidth
     *            the horizontal diameter of the arc at the four corners.
     * @param arcHeight
     *            the vertical diameter of the arc at the four corners.
     */
    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (debug) System.out.println("fill round rect");
        draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    /**
     * Fills a circular or elliptical pie covering the specified rectangle.
     *
     * @param x
     *            the <i>x</i> coordinate of the upper-left corner of the arc to
     *            be filled.
     * @param y
     *            the <i>y</i> coordinate of the upper-left corner of the arc to
     *            be filled.
     * @param width
     *            the width of the arc to be filled.
     * @param height
     *            the height of the arc to be filled.
     * @param startAngle
     *            the beginning angle.
     * @param arcAngle
     *            the angular extent of the arc, relative to the start angle.
     */
    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    /**
     * Fills the specified rounded corner rectangle.
     *
     * @param x
     *            the <i>x</i> coordinate of the rectangle to be filled.
     * @param y
     *            the <i>y</i> coordinate of the rectangle to be filled.
     * @param width
     *            the width of the rectangle to be filled.
     * @param height
     *            the height of the rectangle to be filled.
     * @param arcWidth
     *            the horizontal diameter to use for the round corners.
     * @param arcHeight
     *            the vertical diameter to use for the round corners.
     * @see #drawRoundRect
     */
    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    /**
     * Draws the outline of a polygon defined by the specified coordinate arrays.
     *
     * @param xPoints
     *            contains all x points.
     * @param yPoints
     *            contains all y points.
     * @param nPoints
     *            count of points, at least both arrays had this len.
     * @see #fillPolygon
     */
    public final void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        draw(createPolygon(xPoints, yPoints, nPoints));
    }

    /**
     * Draws a sequence of connected lines defined by arrays of <i>x</i> and
     * <i>y</i> coordinates. The figure is not closed.
     *
     * @param xPoints
     *            an array of <i>x</i> points.
     * @param yPoints
     *            an array of <i>y</i> points.
     * @param nPoints
     *            only the first nPoints of both arrays are used.
     */
    public final void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        // Fewer than two points draw nothing.
        if (nPoints < 2) return;

        GeneralPath p = new GeneralPath();

        p.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < nPoints; i++) {
            p.lineTo(xPoints[i], yPoints[i]);
        }
        p = (GeneralPath) p.clone();
        draw(p);
    }

    private static Polygon createPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        Polygon p = new Polygon();
        // Only the first nPoints of each array are read; shorter arrays throw.
        for (int i = 0; i < nPoints; i++) {
            p.addPoint(xPoints[i], yPoints[i]);
        }
        return p;
    }

    /**
     * Fills a closed polygon defined by arrays of <i>x</i> and <i>y</i>
     * coordinates.
     *
     * @param xPoints
     *            an array of <i>x</i> coordinates.
     * @param yPoints
     *            an array of <i>y</i> coordinates.
     * @param nPoints
     *            a the total number of points.
     * @see #drawPolygon(int[], int[], int)
     */
    public final void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        if (debug) System.out.println("fill polygon");
        fill(createPolygon(xPoints, yPoints, nPoints));
    }

    public final Graphics create() {
        try {
            PdfGraphics2D copy = (PdfGraphics2D) clone();
            // A copy gets buffers of its own so it never writes into the path or text buffer of
            // this instance.
            copy.pathBuffer = new ByteWriter();
            copy.textBuffer = new ByteWriter();
            return copy;
        } catch (Exception e) {
            // Only the message of the failure is kept.
            throw new RuntimeException(e.toString());
        }
    }


    /**
     * Draws the source rectangle of an image scaled to fit in the destination
     * rectangle.
     * @param img the specified image to be drawn
     * @param dx1 the x coordinate of the first corner 
     * of the destination rectangle.
     * @param dy1 the y coordinate of the first corner 
     * of the destination rectangle.
     * @param dx2 the x coordinate of the second corner 
     * of the destination rectangle.
     * @param dy2 the y coordinate of the second corner 
     * of the destination rectangle.
     * @param sx1 the x coordinate of the first corner 
     * of the source rectangle.
     * @param sy1 the y coordinate of the first corner 
     * of the source rectangle.
     * @param sx2 the x coordinate of the second corner 
     * of the source rectangle.
     * @param sy2 the y coordinate of the second corner 
     * of the source rectangle.
     * @param observer passed on.
     * @return always false.
     */
    public final boolean drawImage(
            Image img,
            int dx1,
            int dy1,
            int dx2,
            int dy2,
            int sx1,
            int sy1,
            int sx2,
            int sy2,
            ImageObserver observer) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
    }

    /**
     * Draws an image scaled into a specified rectangle.
     * @param img the image to be drawn
     * @param x the x position of the img to be drawn
     * @param y the y position of the img to be drawn
     * @param width the final width of the img
     * @param height the final height of the img
     * @param observer passed on.
     * @return always false.
     */
    public final boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return drawImage(img, x, y, width, height, null, observer);
    }

    /**
     * Draws an image in the  position <code>x</code>,<code>y</code>
     * @param img the image to be drawn
     * @param x the position of the img to be drawn
     * @param y the position of the img to be drawn
     * @param observer not used.
     * @return always false.
     */
    public final boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        int scaleImage = 15;
        // getWidth returns -1 while the size is not known. That gives -15, which encodeImage
        // replaces with the grabbed width times 15.
        int width = img.getWidth(ImageUtil.dummyComponent) * scaleImage;
        int height = img.getHeight(ImageUtil.dummyComponent) * scaleImage;
        int xpos = x * scaleImage;
        int ypos = y * scaleImage;
        // After a cyclic gradient fill the image goes to the origin, and the flag is cleared again
        // after this one image.
        if (cyclicGradientSeen) {
            // after a cyclic gradient the image is placed at the origin
            xpos = 0;
            ypos = 0;
        }
        encodeImage(img, 0, 0, xpos, ypos, width, height, null, true);
        cyclicGradientSeen = false;
        return false;
    }

    public final boolean drawImage(
            Image theImg,
            int dx1,
            int dy1,
            int dx2,
            int dy2,
            int sx1,
            int sy1,
            int sx2,
            int sy2,
            Color bgcolor,
            ImageObserver observer) {
        // The source rectangle is given in image pixels. The destination corners are scaled by 15.
        int scaleImage = 15;
        encodeImage(
            theImg,
            sx1,
            sy1,
            (sx2 - sx1),
            (sy2 - sy1),
            bgcolor,
            (dx1 * scaleImage),
            (dy1 * scaleImage),
            ((dx2 - dx1) * scaleImage),
            ((dy2 - dy1) * scaleImage),
            true);
        return false;
    }

    /**
     * Draws an image scaled into a specified rectangle.
     * @param img the image to be drawn
     * @param x the x position of the img to be drawn
     * @param y the y position of the img to be drawn
     * @param width the final width of the img
     * @param height the final height of the img
     * @param color the background color for transparent pixels.
     * @param observer not used.
     * @return always false.
     */
    public final boolean drawImage(
            Image img,
            int x,
            int y,
            int width,
            int height,
            Color color,
            ImageObserver observer) {
        encodeImage(img, 0, 0, (x * 15), (y * 15), (width * 15), (height * 15), color, true);
        return false;
    }

    /**
     * Draws an image in the position (<code>x</code>,
     * <code>y</code>), filtering the colors through the background color.
     * @param img the image to be drawn
     * @param x the position of the img to be drawn
     * @param y the position of the img to be drawn
     * @param color the background color for transparent pixels.
     * @param observer passed on.
     * @return always false.
     */
    public final boolean drawImage(Image img, int x, int y, Color color, ImageObserver observer) {
        // An unknown size of -1 leads to -15 and is then replaced by the grabbed size.
        return drawImage(img, x, y, img.getWidth(ImageUtil.dummyComponent), img.getHeight(ImageUtil.dummyComponent), color, observer);
    }


    /**
     * Sets the current clipping area to an arbitrary clip shape.
     *
     * @param clip the <code>Shape</code> to use to set the clip 
     */
    public final void setClip(Shape clip) {
        super.setClip(clip);
        // super.setClip runs first. The clip path is written into the path buffer and kept in
        // device space.
        clipShape = updateClip(clip, pathBuffer, true);
    }

    /**
     * Intersects the current clip with the specified shape
     * @param str the shape
     */
    public final void clip(Shape str) {
        super.clip(str);
        markTransformChanged();
        clipShape = updateClip(str, pathBuffer, false);
    }

    /**
     * Returns the clip in user space.
     *
     * @return A clip <code>Shape</code> or <code>null</code>
     */
    public final Shape getClip() {
        Shape clip = null;
        AffineTransform t = getTransform();
        // clipShape is in device space and is mapped back to user space with the inverse
        // transform. A transform that cannot be inverted is logged and yields null.
        if (clipShape != null) {
            try {
                t = t.createInverse();
                clip = t.createTransformedShape(clipShape);
            } catch (Throwable e) {
                ReportLogger.logException(e);
            }

        }

        return clip;
    }

    /**
     * Writes the clip path to the given buffer.
     *
     * @param aclip
     *            the new clip in user space.
     * @param pathbuffer
     *            buffer for the clip path.
     * @param setwithclip
     *            true to replace the clip, false to intersect it with the current one.
     * @return the clip in device space.
     */
    private Shape updateClip(Shape aclip, ByteWriter pathbuffer, boolean setwithclip) {
        if (debug) System.out.println("\nupdatePDFClip");
        Shape shape = null;
        if (setwithclip) {
            if (aclip != null) shape = getTransform().createTransformedShape(aclip);
            // When the context reports true, paint and stroke are marked changed so both are
            // written again on the next draw.
            if (context.endStateBlocks(pathbuffer)) {
                markPaintChanged();
                markStrokeChanged();
            }
            // A null clip writes no clip path and leaves clipShape null.
            if (shape != null) {
                writePathSegments(shape, pathbuffer);
                writeClipEnd(pathbuffer);
            }
        } else {
            Shape clip = getClip();
            // Without a clip from getClip, the new shape is used alone.
            Shape intersectedShape = (clip == null) ? aclip : intersectShapes(clip, aclip);
            shape = getTransform().createTransformedShape(intersectedShape);
            if (shape != null) {
                writePathSegments(shape, pathbuffer);
                writeClipEnd(pathbuffer);
            }

        }

        return shape;
    }

    private void writePathSegments(Shape shape, ByteWriter pdfbuffer) {
        PathIterator path = shape.getPathIterator(null);
        float[] coords = new float[6];
        float startx = -1f;
        float starty = -1f;
        int type;
        float starttranx = originX;
        float starttrany = originY;
        while (!path.isDone()) {
            type = path.currentSegment(coords);
            // translate points
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    if (debug) {
                        System.out.println(
                            "SEG_MOVETO x="
                                + (starttranx + (coords[0]))
                                + " y="
                                + (starttrany - coords[1]));
                    }
                    // Every point maps to (originX + x * 0.75, originY - y * 0.75). The y axis is
                    // flipped because PDF user space grows upward. Example: origin (0, 842) and
                    // point (100, 200) give (75, 692).
                    writeMoveTo(starttranx + (coords[0] * 0.75F), starttrany - (coords[1] * 0.75F), pdfbuffer);
                    // startx/starty keep the last end point in untransformed units, because a
                    // quadratic segment carries no start point of its own.
                    startx = coords[0];
                    starty = coords[1];
                    break;
                case PathIterator.SEG_LINETO:
                    if (debug) {
                        System.out.println(
                            "SEG_LINETO"
                                + (starttranx + (coords[0]))
                                + " y="
                                + (starttrany - coords[1]));
                    }
                    writeLineTo(starttranx + coords[0] * 0.75F, starttrany - coords[1] * 0.75F, pdfbuffer);
                    startx = coords[0];
                    starty = coords[1];
                    break;
                case PathIterator.SEG_QUADTO:
                    // The quadratic control point is converted to two cubic
                    // control points: (start + 2 * control) / 3 and
                    // (end + 2 * control) / 3.
                    if (debug) System.out.println("SEG_QUADTO");
                    // Example: start (0, 0), control (30, 60) and end (90, 0) give cubic control
                    // points (20, 40) and (50, 40).
                    float ncx1 = (startx + 2 * coords[0]) / 3;
                    float ncy1 = (starty + 2 * coords[1]) / 3;
                    float ncx2 = (coords[2] + 2 * coords[0]) / 3;
                    float ncy2 = (coords[3] + 2 * coords[1]) / 3;

                    writeCurveTo(
                        starttranx + ncx1 * 0.75F,
                        starttrany - ncy1 * 0.75F,
                        starttranx + ncx2 * 0.75F,
                        starttrany - ncy2 * 0.75F,
                        starttranx + coords[2] * 0.75F,
                        starttrany - coords[3] * 0.75F,
                        pdfbuffer);
                    startx = coords[2];
                    starty = coords[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    if (debug) System.out.println("SEG_CUBICTO");
                    writeCurveTo(
                        starttranx + coords[0] * 0.75F,
                        starttrany - coords[1] * 0.75F,
                        starttranx + coords[2] * 0.75F,
                        starttrany - coords[3] * 0.75F,
                        starttranx + coords[4] * 0.75F,
                        starttrany - coords[5] * 0.75F,
                        pdfbuffer);
                    startx = coords[4];
                    starty = coords[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    if (debug) System.out.println("SEG_CLOSE");
                    writeClosePath(pdfbuffer);
                    break;
                default :
                    break;
            }
            path.next();
        }

    }

    private static void writeClipEnd(ByteWriter buffer) {
        // W sets the current path as clipping path with the nonzero rule, and n ends the path
        // without painting it.
        buffer.write(ReportLogger.stringToBytes(" W n "));
    }

    private static void writeMoveTo(float x, float y, ByteWriter buffer) {
        buffer.writeFloat(x);
        // 32 is the ASCII space between the two operands.
        buffer.write(32);
        buffer.writeFloat(y);
        buffer.write(PdfDocument.lineOperator);
    }

    private static void writeLineTo(float x, float y, ByteWriter buffer) {
        buffer.writeFloat(x);
        buffer.write(32);
        buffer.writeFloat(y);
        buffer.write(PdfDocument.curveLineOp);
    }

    private static void writeCurveTo(float tranlX1, float tranlY1, float tranlX2, float tranlY2, float tranlX3, float tranY3, ByteWriter buffer) {
        buffer.writeFloat(tranlX1);
        buffer.write(32);
        buffer.writeFloat(tranlY1);
        buffer.write(32);
        buffer.writeFloat(tranlX2);
        buffer.write(32);
        buffer.writeFloat(tranlY2);
        buffer.write(32);
        buffer.writeFloat(tranlX3);
        buffer.write(32);
        buffer.writeFloat(tranY3);
        buffer.write(PdfDocument.curveEndOp);
    }

    private static void writeClosePath(ByteWriter buffer) {
        buffer.write(PdfDocument.closePathOperator);
    }

    private static void writeStrokeOp(ByteWriter buffer) {
        buffer.write(PdfDocument.closeOperator);
    }

    private static void writeFillOp(ByteWriter buffer) {
        buffer.write(PdfDocument.fillOperator);
    }

    /**
     * Packs the color components as blue, green, red into an int.
     *
     * @param color
     *            to convert.
     * @return the packed color value.
     */
    static int toRgb(java.awt.Color color) {
        // Blue goes into the high byte and red into the low byte. Example: Color(255, 0, 0) gives
        // 255.
        return ((color.getBlue() << 16) | (color.getGreen() << 8) | color.getRed());
    }

    private void writeMatrix(ByteWriter buffer, double[] matrix) {
        // The origin translation and the 0.75 scale are applied to the matrix before it is
        // written.
        matrix = PdfDocument.translateMatrix(matrix, originX, originY, 0.75);
        PdfDocument.writeTransform(buffer, matrix,
            true);
    }

    protected final void setTransformImpl(AffineTransform transform) {
        // the transform is read when drawing
        if (debug) {
            System.out.println("setTransformImpl");
        }
    }

    protected final void transformImpl(AffineTransform transform) {
        // the transform is read when drawing
        if (debug) {
            System.out.println("transformImpl");
        }
    }

    static Shape intersectShapes( final Shape shape1, final Shape shape2 ) {
        // The result is an Area, which is empty if the shapes do not overlap.
        java.awt.geom.Area a1 = new java.awt.geom.Area(shape1);
        java.awt.geom.Area a2= new java.awt.geom.Area(shape2);
        a1.intersect(a2);
        return a1;
    }

    /**
     * Sets the shape and writes it as clip path into the document.
     * @param paramShape the shape.
     */
    public final void setShape(final Shape paramShape) {
        super.setShape(paramShape);
        // The shape is written as clip path into a fresh buffer from the context, then the
        // graphics state is closed.
        ByteWriter buffer = context.clearGroupElements( 7 );
        writePathSegments( paramShape, buffer );
        writeClipEnd( buffer );
        context.closeGraphicsState( buffer );
    }

    /**
     * Sets the current color to the specified color.
     *
     * @param color the new rendering color.
     */
    public final void setColor(Color color) {
        super.setColor(color);
    }

    /**
     * Creates the pattern and axial shading objects for a gradient paint or
     * returns an existing pattern.
     *
     * @return PdfObject for shading pattern.
     */
    private PdfObject writeGradientPattern(GradientPaint paint) {
        Point2D pt0, pt1;
        pt0 = paint.getPoint1();
        pt1 = paint.getPoint2();
        AffineTransform at = getTransform();
        // The end points are transformed in place into device space. The cache lookup gets these
        // device points, so one gradient reused under another transform gets its own pattern.
        at.transform(pt0, pt0);
        at.transform(pt1, pt1);
        PdfObject pp = context.getPatternObject(paint, pt0, pt1);
        if (pp != null) return pp;
        Color[] colors = new Color[2];
        colors[0] = paint.getColor1();
        colors[1] = paint.getColor2();

        // The pattern points to its shading by reference, and the shading points to the function
        // by object number.
        pp = context.createObject(27, null, false, 5);
        ByteWriter buffer = pp.buffer;
        //  Part Pattern
        buffer.write(ReportLogger.stringToBytes("<< /PatternType "));
        buffer.writeInt(2);
        PdfObject shading = context.createObject(29, null, false, 5);
        buffer.write(ReportLogger.stringToBytes(" /Shading "));
        buffer.write(shading.refBytes);
        buffer.write(PdfDocument.endObjectBytes);

        context.addPattern(pp);
        pp.setValue(1, colors[0]);
        pp.setValue(2, colors[1]);
        pp.setValue(3, pt0);
        pp.setValue(4, pt1);

        //  Part Shading
        buffer = shading.buffer;
        // The function object is created before the shading dictionary is written, because its
        // number is written into it.
        int funcnumber = writeGradientFunction(colors);
        buffer.write(ReportLogger.stringToBytes(" << /ShadingType 2 /ColorSpace /DeviceRGB\n"));
        shading.setValue(1, colors[0]);
        shading.setValue(2, colors[1]);
        shading.setValue(3, pt0);
        shading.setValue(4, pt1);
        // Same mapping as for path points: originX + x * 0.75 and originY - y * 0.75.
        float xb = (float) (originX + pt0.getX() * 0.75);
        float yb = (float) (originY - pt0.getY() * 0.75);
        float xc = (float) (originX + pt1.getX() * 0.75);
        float yc = (float) (originY - pt1.getY() * 0.75);

        buffer.write(ReportLogger.stringToBytes("/Coords ["));

        buffer.writeFloat(xb);
        buffer.write(' ');

        buffer.writeFloat(yb);
        buffer.write(' ');

        buffer.writeFloat(xc);
        buffer.write('\u0020');

        buffer.writeFloat(yc);
        buffer.write(ReportLogger.stringToBytes(" ]\n"));

        buffer.write( ReportLogger.stringToBytes(   "/Function "));
        buffer.writeInt(funcnumber);
        buffer.write( ReportLogger.stringToBytes(   " 0 R\n"));
        buffer.write( ReportLogger.stringToBytes(   "/Domain [0.0 1.0]"));
        // Extend on both ends continues the end colors beyond the two points.
        buffer.write( ReportLogger.stringToBytes(   " /Extend [true true]"));
        buffer.write(PdfDocument.endObjectBytes);
        return pp;
    }

    private int writeGradientFunction( Color[] colors ) {
        PdfObject func;
        func = context.createObject(25, null, false, 0);
        // FunctionType 2 with N 1 interpolates linearly from C0 to C1 over the domain 0 to 1.
        func.buffer.write(ReportLogger.stringToBytes(
                "<< /FunctionType 2 /Domain [0.0 1.0] /N 1\n"));
        String[] colornumber = new String[] { " /C0 [", " /C1 [" };
        for( int i = 0; i < 2; i++ ) {
            func.buffer.write(ReportLogger.stringToBytes(colornumber[i]));
            // Components are scaled to 0..1. Example: 255 gives 1.0 and 128 gives about 0.502.
            float r = colors[i].getRed() / 255f;
            float g = colors[i].getGreen() / 255f;
            float b = colors[i].getBlue() / 255f;
            func.buffer.writeFloat(r);
            func.buffer.write('\u0020');

            func.buffer.writeFloat(g);
            func.buffer.write('\u0020');

            func.buffer.writeFloat(b);
           // 93 is ']', closing the color array.
           func.buffer.write(93);
        } 
        func.buffer.write(PdfDocument.endObjectBytes);
        return func.objNum;
    }

    private PdfObject writeTexturePattern( TexturePaint paint ) {
        // Both lookup points are (0, 0), so a texture pattern is found again whatever the current
        // transform is.
        Point2D.Float pt0 = new Point2D.Float( 0, 0 );
        PdfObject pp = context.getPatternObject( paint, pt0, pt0 );
        if( pp != null ) return pp; // use existing pattern
        BufferedImage bufferedimage = paint.getImage();
        Rectangle2D r = paint.getAnchorRect();
        int transparency = paint.getTransparency();
        float dx = ( float )r.getX();
        float dy = ( float )r.getY();
        float dw = ( float )r.getWidth();
        float dh = ( float )r.getHeight();

        // encodeImage parameters as int!
        int xA = ( int ) dx * 15;
        int yA = ( int ) dy * 15;
        int wA = ( int ) dw * 15;
        int hA = ( int ) dh * 15;

        pp = context.createObject( 28, null, false, 4 );

        // The image is encoded between beginTransparencyGroup and restoreSavedState; its bytes
        // become the content of the pattern stream.
        byte[] xResource = context.beginTransparencyGroup(pp);

        byte[] image = encodeImage(
            bufferedimage, 0, 0,
            bufferedimage.getWidth(),
            bufferedimage.getHeight(), null,
            xA, yA, wA, hA, false );
        context.restoreSavedState();
        // write pattern dictionary entry and stream
        ByteWriter buffer = pp.buffer;
        buffer.write( ReportLogger.stringToBytes( "<< /PatternType " ) );
        buffer.writeInt( 1 );
        // PaintType 1 is a colored tiling pattern. TilingType 1 keeps the tile spacing constant.
        buffer.write( ReportLogger.stringToBytes( " /PaintType " ) );
        buffer.writeInt(1);
        buffer.write( ReportLogger.stringToBytes( " /TilingType " ) );
        buffer.writeInt( 1 );
        buffer.write( ReportLogger.stringToBytes( " /BBox [" ) );
        buffer.writeFloat( dx * 0.75F );
        buffer.write(' ');
        buffer.writeFloat( dy * 0.75F );
        buffer.write(' ');
        buffer.writeFloat( ( dx + dw ) * 0.75F );
        buffer.write(' ');
        buffer.writeFloat( ( dy + dh ) * 0.75F );
        // One tile step equals the anchor rectangle size, scaled by 0.75 like the bounding box.
        buffer.write( ReportLogger.stringToBytes( "] /XStep " ) );
        buffer.writeFloat( dw * 0.75F );
        buffer.write( ReportLogger.stringToBytes( " /YStep " ) );
        buffer.writeFloat( dh * 0.75F );
        buffer.write( ReportLogger.stringToBytes( " /Resources " ) );
        buffer.write(xResource);
        // write pattern stream
        ByteWriter stream = new ByteWriter();
        writePatternStream(stream, new double[]
            { dw * 0.75F, 0.0, 0.0, dh * 0.75F,
                dx * 0.75F, dy * 0.75F }, image );
        // Encrypted documents pass the stream to the context. Otherwise the Length entry is
        // written directly ahead of the raw stream bytes.
        if( context.encrypted){
            context.writeStream( buffer, stream, pp.objNum, 0, false);
        }else{
            buffer.write( ReportLogger.stringToBytes(   " /Length " ) );
            buffer.writeInt(stream.size());
            buffer.write( PdfDocument.streamKeyword );
            stream.writeTo(buffer);
            buffer.write( PdfDocument.contentStreamEnd );
        }
        // register pattern for object
        context.addPattern(pp);
        pp.setValue(1, bufferedimage);
        pp.setValue(2, r);
        pp.setValue(3, new Integer(transparency));
        return pp;
    }

    /**
     * Writes the pattern stream: the image content under the given matrix.
     */
    private void writePatternStream(
        ByteWriter buffer, double[] matrix, byte[] image) {
        // set transformationmatrix
        context.writeSaveState(buffer);
       PdfDocument.writeTransform(buffer, matrix, false);
        buffer.write(image);
        buffer.write( PdfDocument.imageContentEnd );
        context.writeRestoreState(buffer);
    }

    /**
     * Makes this graphics the active one of the document; when another
     * graphics was active, the clip of this graphics is written again.
     */
    private void markTransformChanged() {
        // The document's clip state belongs to whichever graphics drew last. When control passes
        // from another graphics, this graphics writes its own clip again before it draws.
        PdfGraphics2D currentGraphics = context.renderLoop();
        if(this != currentGraphics) {
          if(currentGraphics != null){
            this.setClip(this.getClip());
          }
          context.setPdfGraphics(this);
        }

    }

    /**
     * Renders the whole image at the given position and size.
     *
     * @param image to draw
     * @param imageX x of the inside-image.
     * @param imageY y of the inside-image.
     * @param positionX x-position of the image in the doc.
     * @param positionY y-position of the image in the doc.
     * @param targetWidth width of the image in the doc.
     * @param targetHeight height of the image in the doc.
     * @param backgroundColor of the image that is transparent (will be replaced).
     * @return the image draw data as byte array.
     */
    private byte[] encodeImage(Image image, int imageX, int imageY, int positionX, int positionY, int targetWidth,
                               int targetHeight, Color backgroundColor, boolean isImageStencilMask) {
        return encodeImage(image, imageX, imageY, -1, -1, backgroundColor, positionX, positionY, targetWidth, targetHeight, isImageStencilMask);
    }

    /**
     * Renders the image specified with the given parameter dimension and draws the image on the
     * pdf-page.
     *
     * @param image to draw
     * @param imageX x of the inside-image.
     * @param imageY y of the inside-image.
     * @param imageWidth of the inside-image.
     * @param imageHeight of the inside-image.
     * @param backgroundColor of the image that is transparent (will be replaced).
     * @param positionX x-position of the image in the doc.
     * @param positionY y-position of the image in the doc.
     * @return the image draw data as byte array.
     */
    private byte[] encodeImage(Image image, int imageX, int imageY, int imageWidth, int imageHeight, Color backgroundColor, int positionX, int positionY, int targetWidth,
                               int targetHeight, boolean isImageStencilMask) {
        return encodeImage(image, imageX, imageY, imageWidth, imageHeight, backgroundColor, positionX, positionY, targetWidth, targetHeight, isImageStencilMask, null);
    }


    /**
     * Renders the image specified with the given parameter dimension and draws the image on the
     * PDF-page. If transform is not null it is concatenated to the current transform.
     *
     * @param image to draw
     * @param borderX x of the inside-image.
     * @param borderY y of the inside-image.
     * @param imageWidth of the inside-image, negative for the whole image.
     * @param imageHeight of the inside-image, negative for the whole image.
     * @param backgroundColor of the image that is transparent (will be replaced).
     * @param drawX x-position of the image in the doc.
     * @param drawY y-position of the image in the doc.
     * @param drawWidth width of the image, negative for the image width.
     * @param drawHeight height of the image, negative for the image height.
     * @param isImageStencilMask passed to the document.
     * @param transform to be concatenated to the image before drawing.
     * @return the image draw data as byte array, or null if the pixels could not be fetched.
     */
    private byte[] encodeImage(Image image, int borderX, int borderY, int imageWidth, int imageHeight, Color backgroundColor, int drawX, int drawY, int drawWidth,
                               int drawHeight, boolean isImageStencilMask, AffineTransform transform) {
        markTransformChanged();
        // With forceRGB true, the grabbed pixels are an int[] in the default ARGB model, which is
        // what the cast below relies on. A negative width or height grabs the rest of the image.
        PixelGrabber pixelGrabber = new PixelGrabber(image, borderX, borderY, imageWidth, imageHeight, true);
        try {
            pixelGrabber.grabPixels();
        } catch (InterruptedException e) {
            ReportLogger.logWarning("interrupted waiting for pixels!");
            return null;
        }
        // An aborted or failed grab gives null and draws nothing.
        if ((pixelGrabber.getStatus() & ImageObserver.ABORT) != 0) {
            ReportLogger.logWarning("image fetch aborted or errored");
            return null;
        }

        // Negative sizes are replaced by the grabbed size, and negative target sizes by that size
        // times 15.
        if (imageWidth < 0 || imageHeight < 0) {
            imageWidth = pixelGrabber.getWidth();
            imageHeight = pixelGrabber.getHeight();
        }
        if (drawWidth < 0) {
            drawWidth = imageWidth * 15;
        }
        if (drawHeight < 0) {
            drawHeight = imageHeight * 15;
        }

        Object pixelObject = pixelGrabber.getPixels();
        int[] pixelRGB = (int[]) pixelObject;
        // A pixel count that does not match width * height means the grab was incomplete; nothing
        // is drawn.
        if (pixelRGB.length != (imageWidth * imageHeight)) {
            ReportLogger.logWarning("invalid image size " + pixelRGB.length);
            return null;
        }
        ColorModel colorModel = pixelGrabber.getColorModel();
        // Three bytes per pixel; blendPixels and splitRgbAndAlpha fill this array.
        byte[] rgb = new byte[imageWidth * imageHeight * 3];
        byte[] alpha = null;
        // With a background color, transparency is blended away into opaque RGB. Otherwise alpha
        // is split off into its own array.
        if (backgroundColor != null) {
            blendPixels(backgroundColor, pixelRGB, rgb);
        } else {
            alpha = PdfDocument.splitRgbAndAlpha(imageWidth, imageHeight, pixelRGB, colorModel, rgb);
            if (alpha != null) {
                context.sortAndGroup(true);
            }

        }
        int paletteLen;
        // The length passed on is three bytes per grabbed pixel, which matches the rgb array.
        paletteLen = pixelRGB.length * 3;
        // set translationmatrix
        double tx = drawX + context.calculateFooterHeight();
        // A nested document takes its page height from the main document.
        int pageHeight = context.nestingLevel == 0 ? context.pageHeight : context.getMainDocument().pageHeight;
        // ty is the bottom edge of the image, because PDF places an image by the lower left corner
        // of its unit square.
        double ty = pageHeight - (context.calculateAvailableHeight() + drawY + drawHeight);
        double[] imageMatrix = new double[6];
        imageMatrix[0] = drawWidth / 20d;
        imageMatrix[1] = 0.0;
        imageMatrix[2] = 0.0;
        imageMatrix[3] = drawHeight / 20d;
        tx /= 20;
        ty /= 20;
        imageMatrix[4] = tx;
        imageMatrix[5] = ty;
        AffineTransform affineTransform = getTransform();
        // An extra transform is applied after the current one, so it works in image space.
        if (transform != null) affineTransform.concatenate(transform);
        double[] matrixtransform = new double[6];
        affineTransform.getMatrix(matrixtransform);
        matrixtransform = PdfDocument.translateMatrix(matrixtransform, originX, originY, 0.75);
        byte[] cnt = context.writeImageData(imageWidth, imageHeight, imageMatrix, matrixtransform, null, 0, rgb, paletteLen, alpha, pathBuffer,isImageStencilMask);
        // The path buffer was handed to writeImageData and is emptied so its content is not
        // written a second time.
        if( pathBuffer != null) pathBuffer.setSize(0);
        return cnt;
    }


    /**
     * Blends the pixels with the background color.
     *
     * @param color
     *            color of the image behind.
     * @param pixels
     *            the ARGB pixel values.
     * @param rgb
     *            array to fill with the rgb - color values.
     */
     private static void blendPixels( Color color, int[] pixels, byte[] rgb ) {
        int rBg = color.getRed();
        int gBg = color.getGreen();
        int bBg = color.getBlue();
        int b = 0;
        for( int i = 0; i < pixels.length; i++ ) {
            // Alpha below 20 takes the background color and alpha of 250 or more keeps the pixel.
            // Only the values between are blended.
            int a = ( ( pixels[ i ] >> 24 ) & 255 );
            if( a < 20 ) {
                rgb[ b++ ] = ( byte )( rBg );
                rgb[ b++ ] = ( byte )( gBg );
                rgb[ b++ ] = ( byte )( bBg );
                continue;
            }
            int r = ( ( ( pixels[ i ] ) >> 16 ) & 255 );
            int g = ( ( ( pixels[ i ] ) >> 8 ) & 255 );
            int bl = ( ( ( pixels[ i ] ) ) & 255 );
            if( a < 250 ) {
                rgb[ b++ ] = blendChannel(rBg,r,a);
                rgb[ b++ ] = blendChannel(gBg,g,a);
                rgb[ b++ ] = blendChannel(bBg,bl,a);
            } else {
                rgb[ b++ ] = ( byte )( r );
                rgb[ b++ ] = ( byte )( g );
                rgb[ b++ ] = ( byte )( bl );
            }
        }
    }
        
    private static byte blendChannel( int bgColor, int fgColor, int alpha ) {
        // Linear blend with truncating division. Example: background 255, foreground 0, alpha 128
        // gives 255 * 127 / 255 = 127.
        return( byte )( ( bgColor * ( 255 - alpha ) + fgColor * alpha ) / 255);
    }


}
