package com.inet.report;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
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
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;

/**
 * This Graphics2D forwards drawing to a PathEncoder, which receives paths, paint, stroke, clip and
 * text. Shapes are transformed here, and offsetX/offsetY are subtracted from every emitted
 * coordinate.
 */
class ReportGraphics extends BaseGraphics2D implements Cloneable {

    com.inet.report.encode.PathEncoder encoder;

    private ReportRenderContext context;

    float     offsetX;
    float     offsetY;
    private   Shape     clipShape;
    private   boolean   disposed = false;

    /**
     * Construct new ReportGraphics with passed font info and display information.
     *
     * @param renderContext  high level internal context information.
     */
    ReportGraphics(ReportRenderContext renderContext) {
        this.context = renderContext;
        encoder      = renderContext.createEncoder();
        encoder.setAntialiasing(false);
        // Offsets from the context are divided by 15, the same factor drawString multiplies by, so
        // the context keeps them in units 15 times finer than the user space this class draws in.
        // For example, 1500 becomes 100.
        offsetX = renderContext.getOffsetX() / 15;
        offsetY = renderContext.getOffsetY() / 15;
        // In export and print mode no offset is subtracted, so path, text and image coordinates go
        // to the encoder unshifted.
        if( renderContext.isExportMode() || renderContext.isPrintMode() ) {
            offsetX = 0;
            offsetY = 0;
        }
        // The context keeps a registration for every live instance. dispose() removes it again,
        // and createCopy() registers each copy separately.
        renderContext.registerGraphics( this );
    }

    @Override
    protected void onSetTransform( AffineTransform translation ) {
    }

    @Override
    protected void onConcatenateTransform( AffineTransform translation ) {
    }

    //-------------  Graphics2D fake methods ----------------------------------------
    /**
     * draw a shape
     *
     * @param shape  the shape to draw
     */
    public void draw(Shape shape) {
        // transform the shape
        shape = transformShape(shape);
        // Paint and stroke are sent before the path, so the encoder strokes with the current
        // state. The int result is ignored here.
        preparePaint(0);
        emitPath(shape);
        flushOutput();
    }

    /**
     * Fill a shape
     *
     * @param shape
     *            the shape to fill
     */
    public void fill(Shape shape) {
        if (isFullyTransparent())
            return;
        // hold the old winding rule
        int winding = shape.getPathIterator(null).getWindingRule();
        if (winding == PathIterator.WIND_NON_ZERO)
            encoder.setNonZeroWinding(true);

        // The result comes from encoder.applyPaint, or it is 5 after a stroke change, or it stays
        // 0 when nothing is dirty. The value 0 therefore also means "paint unchanged", which is
        // why it takes the plain fill path.
        switch (preparePaint(1)) {
        default:
            break;
        case 0: // no paint ?
        case 1: // solid paint
        case 3: // texture paint
        case 5:
            // transform shape
            shape = transformShape(shape);
            emitPath(shape);
            fillPath();
            if (winding == PathIterator.WIND_NON_ZERO)
                encoder.setNonZeroWinding(false);
            break;
        case 2: // gradient paint
            // The gradient path is still taken after this call unless unsupportedOperation throws.
            if (context.isExportMode() && context.isLimitedVersion())
                unsupportedOperation("Gradient paint in this version");
            // fillGradient transforms the shape itself, so the untransformed shape is passed here.
            fillGradient(shape);
            break;
        case 4: // vector paint
            break;
        }
    }

    /**
     * Set the clipping for current rendering
     * @param shape current shape is the clipping region
     */
    public void setClip(Shape shape) {
        super.setClip(shape);
        // Both branches do the same thing. The export/print distinction only matters later, in
        // getClip and updateClip.
        if (context.isExportMode() || context.isPrintMode()) {
            clipShape = updateClip(shape, true, false);
        }
        else {
            clipShape = updateClip(shape, true, false);
        }
    }

    /**
     * Intersect the clipping for rendering
     *
     * @param shape The shape for intersect with the existing clipping region
     */
    public void clip(Shape shape) {
        super.clip(shape);
        // updateClip reads getClip(), which returns the clip already stored in clipShape.
        // super.clip has updated the base state first.
        clipShape = updateClip(shape, false, false);
    }

    /**
     * When there is no user clip, the whole paper is used as the clip. Paper sizes are divided by
     * 15 to match the drawing units.
     */
    private Shape getDefaultClipShape() {
        Shape clipShape = getUserClip();
        if (clipShape == null) {
            clipShape = new Rectangle2D.Float(0, 0, context.getReportProperties()
                .getPaperWidth() / 15,
                    context.getReportProperties().getPaperHeight() / 15);
        }
        return clipShape;
    }

    private Shape transformShape(Shape shape) {
        // transform the shape
        AffineTransform at = getTransform();
        if (!at.isIdentity()) {
            shape = at.createTransformedShape(shape);
        }
        return shape;
    }

    /* Test the paint attributes and emit them if changed
    * @param initializeType:
    * 0 - paint and stroke
    * 1 - only fill paint
    * 2 - paint and stroke for text
    */
    private int preparePaint(int initializeType) {
        // Test composite
        int state = 0;
        Composite composite = getComposite();
        AlphaComposite alphaComp = null;
        if ((composite != null) && (composite) instanceof AlphaComposite)
            alphaComp = (AlphaComposite) composite;

        boolean paintChanged = isPaintDirty();
        boolean strokeChanged = isStrokeDirty();
        if (paintChanged || strokeChanged) {
            Paint paint = getPaint();
            if (initializeType == 2 || initializeType == 0) {
                if (paintChanged) {
                    // Check paint for emit GradientPaint values
                    state = encoder.applyPaint(paint, alphaComp);
                    clearPaintDirty();
                }

                if (strokeChanged) {
                    Stroke stroke = getStroke();
                    // Only a BasicStroke is applied. For any other stroke the dirty flag stays
                    // set, so it is checked again on every draw.
                    if (stroke instanceof BasicStroke) {

                        encoder.applyStroke(stroke, alphaComp);
                        state = 5;
                        clearStrokeDirty();
                    }
                }
            }

            if ((initializeType == 2 || initializeType == 1)) {
                if (paintChanged) {
                    // Check paint for emit GradientPaint values
                    state = encoder.applyPaint(paint, alphaComp);
                    clearPaintDirty();
                }
            }
        }
        return state;
    }

    private void applyFont(Font font) {
        encoder.setFont(font);
    }

    private void emitPath(Shape shape) {
        PathIterator pi = shape.getPathIterator(null);
        float coords[] = new float[6];
        // reference points
        float lastX = -1;
        float lastY = -1;
        float moveX = -1;
        float moveY = -1;

        beginPath();
        while (!pi.isDone()) {
            switch (pi.currentSegment(coords)) {
            case PathIterator.SEG_MOVETO:

                // The offset is subtracted only from emitted coordinates. lastX/lastY/moveX/moveY
                // keep the raw values, so the quad conversion and the close check work in the
                // shape's own space.
                moveTo(coords[0] - offsetX, coords[1] - offsetY);

                moveX = lastX = coords[0];
                moveY = lastY = coords[1];
                break;
            case PathIterator.SEG_LINETO:
                lineTo(coords[0] - offsetX, coords[1] - offsetY);
                lastX = coords[0];
                lastY = coords[1];
                break;
            case PathIterator.SEG_QUADTO:
                // convert the quadratic segment to a cubic bezier
                float xm1, ym1, xm2, ym2;
                // Degree elevation: each cubic control point lies at (endpoint + 2 * quad control)
                // / 3. For example, a quad from (0,0) through (3,3) to (6,0) gives controls (2,2)
                // and (4,2).
                xm1 = (lastX + 2.0f * coords[0]) / 3.0f;
                ym1 = (lastY + 2.0f * coords[1]) / 3.0f;
                xm2 = (coords[2] + 2.0f * coords[0]) / 3.0f;
                ym2 = (coords[3] + 2.0f * coords[1]) / 3.0f;

                curveTo(xm1 - offsetX, ym1 - offsetY, xm2 - offsetX, ym2 - offsetY, coords[2]
                        - offsetX, coords[3] - offsetY);

                lastX = coords[2];
                lastY = coords[3];
                break;
            case PathIterator.SEG_CUBICTO:
                // the coordinate are part of the bezier
                curveTo(coords[0] - offsetX, coords[1] - offsetY, coords[2] - offsetX, coords[3]
                        - offsetY, coords[4] - offsetX, coords[5] - offsetY);
                lastX = coords[4];
                lastY = coords[5];
                break;
            case PathIterator.SEG_CLOSE:
                // A close segment becomes an explicit line back to the last moveTo. It is skipped
                // when the path already ends at that point, so no zero-length segment is written.
                if (lastX != moveX || lastY != moveY)
                    lineTo(moveX - offsetX, moveY - offsetY);
                break;
            }
            pi.next();
        }
        endPath();
    }

    private void beginPath() {
        encoder.beginPath();
    }

    private void moveTo(float x, float y) {
        encoder.moveTo(x, y);
    }

    private void lineTo(float x, float y) {
        encoder.lineTo(x, y);
    }

    private void curveTo(float xm1, float ym1, float xm2, float ym2, float x, float y) {
        encoder.curveTo(xm1, ym1, xm2, ym2, x, y);
    }

    private void endPath() {
        encoder.endPath();
    }

    private void flushOutput() {
        encoder.strokePath();
    }

    /**
     * fill a previously clipped path
     */
    private void fillPath() {
        if (isFullyTransparent())
            return;
        encoder.fillPath();
    }

    /**
     * draws a GlyphVector at postion <B>x,y </B>
     *
     * @param gv
     *            a GlyphVector
     * @param x
     *            position x
     * @param y
     *            position y
     */
    public void drawGlyphVector(GlyphVector gv, float x, float y) {
        fill(gv.getOutline(x, y));
    }

    /**
     * @param s the string
     * @param x the x coordinate
     * @param y the y coordinate
     */
    public void drawString(String s, float x, float y) {
        FontMetrics fm = getFontMetrics();
        int shift = 0;
        // Text is placed by its top-left corner rather than its baseline: y is moved up by the
        // ascent, and x by ascent/20. For example, an ascent of 20 gives a shift of 1. Without
        // metrics both are 0.
        int h = fm != null ? fm.getAscent() : 0;
        shift = h / 20;

        AffineTransform matrix = this.getTransform();
        boolean rotated = !matrix.isIdentity();

        if (rotated) {
            double[] m = new double[6];
            matrix.getMatrix(m);
            // The (h, shift) correction is turned through the linear part of the matrix. It is
            // pre-concatenated as a translation together with the negated offsets, so the text
            // origin is corrected in device space.
            float wsin = (float) (m[0] * h + m[1] * shift);
            float wcos = (float) (m[2] * h + m[3] * shift);
            matrix.preConcatenate(AffineTransform.getTranslateInstance(-this.offsetX - wcos,
                    -this.offsetY - wsin));
            matrix.getMatrix(m);
            encoder.setTransform(m);
        }

        preparePaint(2);
        // we check for font changes
        if (isFontDirty())
            applyFont(getFont());
        int x1 = 0;
        int y1 = 0;

        if (rotated) {
            // The cast binds before the multiplication, so fractions are dropped first. For
            // example, 10.7 becomes 150, not 160. The rotated case gets the offset from the
            // transform instead.
            x1 = (int) x * 15;
            y1 = (int) y * 15;
        } else {
            x1 = (int) (x - offsetX - shift) * 15;
            y1 = (int) (y - offsetY - h) * 15;
        }
        encoder.drawString(0, s, x1, y1);
        // The transform set above is cleared after each string, so it does not carry over to later
        // path output, which is transformed in Java.
        if (!matrix.isIdentity())
            encoder.resetTransform();
    }

    /**
     * @param s the drawn string
     * @param x the x coordinate
     * @param y the y coordinate
     */
    public void drawString(String s, int x, int y) {
        drawString(s, (float) x, (float) y);
    }

    /**
     * @param iterator the drawn string
     * @param x        the x coordinate
     * @param y        the y coordinate
     */
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        StringBuffer text = new StringBuffer(iterator.getEndIndex());
        // The position is converted to the encoder's 15x integer units. For example, x = 2.5 gives
        // 38.
        int textX = Math.round(x * 15), textY = Math.round(y * 15);
        int advence = 0;
        TextRun tr = null;

        //draw text run
        for (char ch = iterator.first(); ch != CharacterIterator.DONE; ch = iterator.next()) {
            // A new run starts at each attribute run boundary. Text gathered so far is emitted
            // first, then a new TextRun captures the attributes at the current index.
            if (iterator.getIndex() == iterator.getRunStart()) {
                if (text.length() > 0) {
                    textX += advence;
                    advence = drawTextRun(text.toString(), textX, textY, tr);
                    text.setLength(0);
                }
                tr = new TextRun(iterator);
            }
            text.append(ch);
        }
        // The last run is always emitted, even when the iterator was empty. In that case the text
        // is empty and tr is null.
        drawTextRun(text.toString(), textX + advence, textY, tr);
    }

    private int drawTextRun(String text, int x, int y, TextRun textRun) {
        // text runs are not rendered, no advance
        return 0;
    }

    /**
     * @param iterator the drawn string
     * @param x        the x coordinate
     * @param y        the y coordinate
     */
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iterator, (float) x, (float) y);
    }

    /**
     * Rendered images are not supported, this method does nothing.
     *
     * @param img
     *            the image
     * @param xform
     *            the transformation
     */
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
    }

    /**
     * Renderable images are not supported, this method does nothing.
     *
     * @param img
     *            the image
     * @param xform
     *            the transformation
     */
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
    }

    /**
     * draws an filtered image into the grapics context
     *
     * @param image
     *            the image
     * @param op
     *            the filter
     * @param x
     *            the start position x
     * @param y
     *            the start position y
     */
    public void drawImage(BufferedImage image, BufferedImageOp op, int x, int y) {
        if (op != null) {
            BufferedImage dst = op.filter(image, op.createCompatibleDestImage(image, image
                    .getColorModel()));
            drawImage(dst, x, y, null);
        } else {
            drawImage(image, x, y, null);
        }
    }

    /**
     * draws a image with an affine transformation
     *
     * @param image
     *            the image
     * @param matrix
     *            the transformation
     * @param observer
     *            the observer
     * @return always false
     */
    public boolean drawImage(Image image, AffineTransform matrix, ImageObserver observer) {
        int x = 0;
        int y = 0;
        boolean performSetTransform = true;
        AffineTransform oldMatrix = null;

        AffineTransform at = this.getTransform();

        // The image is drawn at 0,0, and the placement comes entirely from the combined transform.
        // The previous transform is put back afterwards.
        boolean rotated = !(at.isIdentity() && matrix.isIdentity());

        if (!rotated) {
            performSetTransform = false;
        } else {
            // concate the transformations
            at.concatenate(matrix);
            if (at.isIdentity()) // the transformations are removed
                performSetTransform = false;
            else {
                // getTransform() returns a fresh copy here, taken before setTransform, so the
                // restore uses the old matrix and not the concatenated one.
                oldMatrix = getTransform();
                setTransform(at);
            }
        }
        // to the image
        drawImage(image, x, y, null, observer);

        if (performSetTransform)
            setTransform(oldMatrix);
        return false;
    }

    @Override
    public boolean usesImageFallback() {
        return true;
    }

    /**
     * dispose the graphics object
     */
    public void dispose() {
        if (disposed)
            return;
        // The encoder is set to null. Any drawing call after dispose therefore fails with a
        // NullPointerException instead of writing output.
        disposed = true;
        encoder = null;
        context.unregisterGraphics(this);
    }

    //-------------  Graphics methods ----------------------------------------
    /**
     * draws a line with the current color
     *
     * @param x1
     *            the start position x
     * @param y1
     *            the start position y
     * @param x2
     *            the end position x
     * @param y2
     *            the end position y
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        preparePaint(0);

        draw(new Line2D.Float(x1, y1, x2, y2));
    }

    /**
     * * draws a oval with the current color
     *
     * @param x
     *            the x position of the bounding rect
     * @param y
     *            the y position of the bounding rect
     * @param w
     *            the width of the bounding rect
     * @param h
     *            the height of the bounding rect
     */
    public void drawOval(int x, int y, int w, int h) {
        preparePaint(0);
        draw(new Ellipse2D.Float(x, y, w, h));
    }

    public void fillOval(int x, int y, int w, int h) {
        fill(new Ellipse2D.Float(x, y, w, h));
    }

    public void drawRect(int x, int y, int w, int h) {
        draw(new Rectangle2D.Float(x, y, w, h));
    }

    public void fillRect(int x, int y, int w, int h) {
        fill(new Rectangle2D.Float(x, y, w, h));
    }

    public void copyArea(int x, int y, int w, int h, int dx, int dy) {
        // not supported
    }

    /**
     * draw an arc
     *
     * @param x
     *            the x position of the bounding rect
     * @param y
     *            the y position of the bounding rect
     * @param w
     *            the width of the bounding rect
     * @param h
     *            the height of the bounding rect
     * @param startAngle
     *            start angle
     * @param arcAngle
     *            the length of the arc
     */
    public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        draw(new Arc2D.Float(x, y, w, h, startAngle, arcAngle, Arc2D.OPEN));
    }

    public void strokeRoundRect(float x, float y, float width, float height, float arcwidth,
            float archeight) {
        draw(new RoundRectangle2D.Float(x, y, width, height, arcwidth, archeight));
    }

    /**
     * draws the outline of a rounded rectangle
     *
     * @param x
     *            the x position
     * @param y
     *            the y position
     * @param w
     *            the width
     * @param h
     *            the height
     * @param arcwidth
     *            the width of the corner arcs
     * @param archeight
     *            the height of the corner arcs
     */
    public void drawRoundRect(int x, int y, int w, int h, int arcwidth, int archeight) {
        strokeRoundRect(x, y, w, h, arcwidth, archeight);
    }

    /**
     * fill an arc
     *
     * @param x
     *            the x position of the bounding rect
     * @param y
     *            the y position of the bounding rect
     * @param w
     *            the width of the bounding rect
     * @param h
     *            the height of the bounding rect
     * @param startAngle
     *            start angle
     * @param arcAngle
     *            the length of the arc
     */
    public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        fill(new Arc2D.Float(x, y, w, h, startAngle, arcAngle, Arc2D.PIE));
    }

    public void fillRoundRectangle(float x, float y, float width, float height, float arcwidth,
            float archeight) {
        fill(new RoundRectangle2D.Float(x, y, width, height, arcwidth, archeight));
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcwidth, int archeight) {
        fillRoundRectangle(x, y, w, h, arcwidth, archeight);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        drawPolygon(new Polygon(xPoints, yPoints, nPoints));
    }

    public void drawPolygon(Polygon p) {
        // draw the polygon outline
        draw(p);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        if (nPoints < 2)
            // no draw without lines
            return;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < nPoints; i++)
            gp.lineTo(xPoints[i], yPoints[i]);
        // The result of clone() is discarded. The original path gp is the one that gets drawn.
        gp.clone();
        draw(gp);
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        fill(new Polygon(xPoints, yPoints, nPoints));
    }

    public void fillPolygon(Polygon p) {
        fill(p);
    }

    /**
     * general exception routine for create a new context
     *
     * @return a new Graphics context from the current one
     */
    public Graphics create() {
        try {
            return this.createCopy();
        } catch (Exception e) {
            // Any failure while copying is rethrown unchecked, with only the message kept.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * draw a image into a rect
     *
     * @param img
     *            the image
     * @param dx1
     *            Coordinates of the first corner of the destination rectangle.
     * @param dy1
     *            Coordinates of the first corner of the destination rectangle.
     * @param dx2
     *            Coordinates of the second corner of the destination rectangle.
     * @param dy2
     *            Coordinates of the second corner of the destination rectangle.
     * @param sx1
     *            Coordinates of the first corner of the source rectangle.
     * @param sy1
     *            Coordinates of the first corner of the source rectangle.
     * @param sx2
     *            Coordinates of the second corner of the source rectangle.
     * @param sy2
     *            Coordinates of the second corner of the source rectangle.
     * @param observer
     *            Object to be notified as more of the image is scaled and converted.
     * @return always false
     *
     */
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
            int sx2, int sy2, ImageObserver observer) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
    }

    /**
     * draw a image into a rect with the automatic image scaling
     *
     * @param img
     *            the image
     * @param x
     *            Coordinates of the first corner of the destination rectangle.
     * @param y
     *            Coordinates of the first corner of the destination rectangle.
     * @param width
     *            Coordinates of the second corner of the destination rectangle.
     * @param height
     *            Coordinates of the second corner of the destination rectangle.
     * @param observer
     *            Object to be notified as more of the image is scaled and converted.
     * @return always false
     *
     */
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return drawImage(img, x, y, width, height, null, observer);
    }

    /**
     * draw a complete image into a rect at its real size
     *
     * @param img
     *            the image
     * @param x
     *            Coordinates of the first corner of the destination rectangle.
     * @param y
     *            Coordinates of the first corner of the destination rectangle.
     * @param observer
     *            Object to be notified as more of the image is scaled and converted.
     * @return always false
     *
     */
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return drawImage(img, x, y, null, observer);
    }

    /**
     * draws a image into a rect at its specified position with a specified background color
     *
     * @param img
     *            the image
     * @param dx1
     *            Coordinates of the first corner of the destination rectangle.
     * @param dy1
     *            Coordinates of the first corner of the destination rectangle.
     * @param dx2
     *            Coordinates of the second corner of the destination rectangle.
     * @param dy2
     *            Coordinates of the second corner of the destination rectangle.
     * @param sx1
     *            Coordinates of the first corner of the source rectangle.
     * @param sy1
     *            Coordinates of the first corner of the source rectangle.
     * @param sx2
     *            Coordinates of the second corner of the source rectangle.
     * @param sy2
     *            Coordinates of the second corner of the source rectangle.
     * @param bgcolor
     *            Color to draw torgrounds of the image transparent pixels
     * @param observer
     *            Object to be notified as more of the image is scaled and converted.
     * @return always false
     *
     */
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
            int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        AffineTransform at = getTransform();
        boolean rotated = at != null && !at.isIdentity();
        if (rotated) {
            double[] m = new double[6];
            at.getMatrix(m);
            // The offset is applied in device space by pre-concatenation, and the encoder gets the
            // full matrix. Destination coordinates then stay in user space.
            at.preConcatenate(AffineTransform.getTranslateInstance(-offsetX, -offsetY));
            at.getMatrix(m);
            encoder.setTransform(m);
        } else {
            dx1 = (int) (dx1 - offsetX);
            dy1 = (int) (dy1 - offsetY);
            dx2 = (int) (dx2 - offsetX);
            dy2 = (int) (dy2 - offsetY);
        }
        if (bgcolor != null) {
            Color old = getColor();
            setColor(bgcolor);
            // The background fill goes through fill(), which subtracts the offset itself, so the
            // offset is added back here. In the rotated case it goes through the Java-side transform.
            float bx = rotated ? dx1 : dx1 + offsetX;
            float by = rotated ? dy1 : dy1 + offsetY;
            fill(new Rectangle2D.Float(bx, by, dx2 - dx1, dy2 - dy1));
            setColor(old);
        }

        encoder.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer, false, false);
        if (rotated) {
            encoder.resetTransform();
        }
        return false;
    }

    /**
     * draws a image into a rect at its specified position with a specified background color
     *
     * @param img
     *            the image
     * @param x
     *            Coordinates of the first corner of the destination rectangle.
     * @param y
     *            Coordinates of the first corner of the destination rectangle.
     * @param width
     *            Coordinates of the second corner of the destination rectangle.
     * @param height
     *            Coordinates of the second corner of the destination rectangle.
     * @param bgcolor
     *            Color to draw torgrounds of the image transparent pixels
     * @param observer
     *            Object to be notified as more of the image is scaled and converted.
     * @return always false
     *
     */
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor,
            ImageObserver observer) {
        // A source rectangle of 0,0,-1,-1 is passed on to the encoder as it is, with no scaling or
        // cropping done here.
        return drawImage(img, x, y, x + width, y + height, 0, 0, -1, -1, bgcolor, observer);
    }

    /**
     * draw a image into a rect at its specified position with a specified background color
     *
     * @param img
     *            the image
     * @param x
     *            Coordinates of the first corner of the destination rectangle.
     * @param y
     *            Coordinates of the first corner of the destination rectangle.
     * @param bgcolor
     *            Color to draw torgrounds of the image transparent pixels
     * @param observer
     *            Object to be notified as more of the image is scaled and converted.
     * @return always false
     *
     */
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return drawImage(img, x, y, img.getWidth(observer), img.getHeight(observer), bgcolor,
                observer);
    }

    /**
     * Fills a shape with the current GradientPaint.
     */
    boolean fillGradient(Shape shape) {
        // filter the paint
        Paint paint = getPaint();

        // Only a GradientPaint is handled. Any other paint is logged and nothing is filled.
        if ( paint instanceof GradientPaint ) {

            GradientPaint gp = (GradientPaint) paint;
            
            boolean cyclic = gp.isCyclic();
            if (cyclic)
                unsupportedOperation("Cyclic gradient paint in this version");

            Point2D p1 = gp.getPoint1();
            Point2D p2 = gp.getPoint2();

            // test the easy cases
            boolean vertical = false;
            boolean horizontal = false;
            double angle = 0;
            // Points are compared with a tolerance of 0.0001. If both axes match, the gradient has
            // no direction and is rejected.
            if (Math.abs(p1.getX() - p2.getX()) < 0.0001)
                vertical = true;
            if (Math.abs(p1.getY() - p2.getY()) < 0.0001)
                horizontal = true;

            // both values together not allowed
            if (vertical && horizontal) {
                BaseUtils.error("gradient paint: different points must be defined");
                return false;
            }

            // angle
            if (!vertical && !horizontal) {
                // angle holds the slope dy/dx, not an angle. Near-zero slopes are snapped to
                // horizontal, and near-infinite ones, where 1/angle is tiny, are snapped to
                // vertical.
                angle = (p2.getY() - p1.getY()) / (p2.getX() - p1.getX());
                if (Math.abs(angle) <= 0.0001) {
                    p2 = new Point2D.Double(p2.getX(), p1.getY());
                    horizontal = true;
                }
                else if (Math.abs(1 / angle) <= 0.0001) {
                    p2 = new Point2D.Double(p1.getX(), p2.getY());
                    vertical = true;
                }
            }

            // test colors
            Color c1 = gp.getColor1();
            Color c2 = gp.getColor2();
            if (c1 == null || c2 == null) {
                BaseUtils.error("gradient paint: color not defined");
                return false;
            }
            if (c1.equals(c2)) {
                BaseUtils.error("gradient paint: different colors must be defined");
                return false;
            }

            // transform the shape points for fill the shape with the settings
            // the paint points must be handled as the shape and transformed
            shape = transformShape(shape);
            // Transforming in place changes the Point2D objects returned by the GradientPaint.
            getTransform().transform(p1, p1);
            getTransform().transform(p2, p2);

            // all parameters check, now we will create the gradient structures
            if (vertical || horizontal)
                // flat angles
                fillGradientRegion(shape, p1, p2, c1, c2, cyclic);
            else {
                // we will collect the bounds for create the parameters
                Rectangle2D bounds = shape.getBounds2D();

                // rh is the aspect ratio of the bounds, height/width. It decides whether the
                // gradient line leaves through the right edge or the bottom edge. For example,
                // with bounds 100x50, rh is 0.5, so a slope of 1 reaches the bottom at x = minX +
                // 50.
                double rh = (bounds.getMaxY() - bounds.getMinY())
                        / (bounds.getMaxX() - bounds.getMinX());
                // Adjust the start and end points
                if (angle > 0.0001) {
                    p1 = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
                    if (angle >= rh) {
                        double y = bounds.getMinY()
                                + angle * (bounds.getMaxX() - bounds.getMinX());
                        p2 = new Point2D.Double(bounds.getMaxX(), y);
                    } else if (angle > 0.0001) {
                        double x = (bounds.getMaxY() - bounds.getMinY()) / angle + bounds.getMinX();
                        p2 = new Point2D.Double(x, bounds.getMaxY());
                    }
                } else {
                    p2 = new Point2D.Double(bounds.getMaxX(), bounds.getMinY());
                    if (-angle >= rh) {
                        double y = bounds.getMinY()
                                - angle * (bounds.getMaxX() - bounds.getMinX());
                        p1 = new Point2D.Double(bounds.getMinX(), y);
                    } else {
                        double x = (bounds.getMaxY() - bounds.getMinY()) / angle + bounds.getMaxX();
                        p1 = new Point2D.Double(x, bounds.getMaxY());
                    }
                }

                // a angled gradient paint must be rotated for create pixel
                // perfect gradient
                double angle2 = Math.atan(angle);

                // for rotate the shape, we move by half of the gradient
                // vector before rotating
                double x1 = (p2.getX() - p1.getX()) / 2;
                double y1 = (p2.getY() - p1.getY()) / 2;

                AffineTransform at = getTransform();
                at.translate(x1, y1);
                at.rotate(angle2);
                double[] m = new double[6];
                at.getMatrix(m);
                encoder.setTransform(m);
                at.rotate(-angle2);

                // the rotated shape and the points must transformed from the back
                // side
                at = AffineTransform.getRotateInstance(-angle2);
                at.translate(-x1, -y1);
                p1 = at.transform(p1, null);
                p2 = at.transform(p2, null);
                shape = at.createTransformedShape(shape);
                // The back-rotated shape is set directly as the clip and marked as already
                // transformed. The previous clip is put back after the fill.
                Shape oldClip = clipShape;
                setClipPath(shape, true);

                fillGradientRegion(shape, p1, p2, c1, c2, cyclic);

                // The encoder's transform is reset, undoing the rotation used for the angled
                // gradient.
                encoder.resetTransform();
                if (oldClip != null) {
                    emitPath(oldClip);
                    encoder.applyClip(true);
                    clipShape = oldClip;
                } else
                    setClipPath(null, true);
            }
            return true;
        } else
            BaseUtils.error("Gradient paint expected instead of " + paint.getClass());
        return false;
    }

    /**
     * fill the gradient region
     */
    private void fillGradientRegion(Shape shape, Point2D p1, Point2D p2, Color c1, Color c2,
            boolean cyclic) {
        // horizontal,vertical or angled paint
        int distance = 0;
        boolean vertical = Math.abs(p1.getX() - p2.getX()) < 0.0001;
        boolean horizontal = Math.abs(p1.getY() - p2.getY()) < 0.0001;
        // 0-horizontal or 1-vertical
        distance = horizontal ? 0 : 1;
        // order the points ascending
        if ((horizontal && p1.getX() > p2.getX()) || (vertical && p1.getY() > p2.getY())) {
            Point2D pt = p1;
            Color ct = c1;
            p1 = p2;
            c1 = c2;
            p2 = pt;
            c2 = ct;
        }
        // the region is already rotated when this routine called from
        // fillGradient for the angled case
        double x1 = p1.getX();
        double y1 = p1.getY();
        double x2 = p2.getX();
        double y2 = p2.getY();

        // we must extend the points to the bounds of the shape
        Rectangle bounds = shape.getBounds();
        // The cross axis is widened to the full shape bounds, so the two vertices span the whole
        // region.
        if (horizontal) {
            y1 = bounds.getMinY();
            y2 = y1 + bounds.getHeight();
        } else {
            x1 = bounds.getMinX();
            x2 = x1 + bounds.getWidth();
        }
        // One pair of vertices, with 2 vertices and nf = 1. tri_def has 3 slots, but only the
        // first two are filled, and the third stays 0.
        int vertexcount = 2;
        int nf = vertexcount / 2;
        int[] vx = new int[vertexcount];
        int[] vy = new int[vertexcount];
        Color[] vc = new Color[vertexcount];
        int[] tri_def = new int[3 * nf];

        for (int i = 0; i < 2 * nf; i++)
            tri_def[i] = i;

        setGradientVertex(vx, vy, vc, 0, x1, y1, c1, x2, y2, c2);

        Shape oldClipShape = null;
        // In export mode the fill is clipped to the shape and the previous clip is restored
        // afterwards. It falls back to the paper-sized clip when none was set.
        if (context.isExportMode()) {
            oldClipShape = this.clipShape;
            if (oldClipShape == null) {
                oldClipShape = getDefaultClipShape();
            }
            clip(shape);
        }
        encoder.fillGradient(bounds, vertexcount, nf, distance, vx, vy, vc, tri_def);

        // restore clip
        if (context.isExportMode())
            setClip(oldClipShape);
    }

    private void setGradientVertex(int[] vx, int[] vy, Color[] vc, int i, double x1, double y1,
            Color c1, double x2, double y2, Color c2) {
        vx[2 * i] = (int) Math.round(x1);
        vy[2 * i] = (int) Math.round(y1);
        vc[2 * i] = c1;
        vx[2 * i + 1] = (int) Math.round(x2);
        vy[2 * i + 1] = (int) Math.round(y2);
        vc[2 * i + 1] = c2;
    }

    /**
     * create a copy from the current Graphics2D
     *
     * @return the clone of the current context
     */
    private ReportGraphics createCopy() {

        ReportGraphics gg;
        try {
            // clone() is shallow, so the copy would share the encoder. It gets its own encoder
            // from the context and its own registration, so dispose on one copy does not affect
            // the other.
            gg = (ReportGraphics) clone();
        } catch (CloneNotSupportedException cnse) {
            // should never happen
            gg = new ReportGraphics(context);
        }
        // a complete new encoder object is created
        gg.encoder = context.createEncoder();

        // the new graphics object must be registered in the context object
        context.registerGraphics(gg);
        return gg;
    }

    /**
     * Returns the current clipping shape.
     *
     * @return current clip.
     */
    public Shape getClip() {
        // In export and print mode the stored clip, which is in device space, is returned as it
        // is. Otherwise it is mapped back through the inverse transform. A non-invertible
        // transform is logged and gives null.
        boolean oldEngine = context.isExportMode() || context.isPrintMode();
        if (oldEngine)
            return clipShape;

        Shape shape = null;
        if (clipShape != null) {
            AffineTransform at = getTransform();
            if (!at.isIdentity()) {
                try {
                    shape = at.createInverse().createTransformedShape(clipShape);
                } catch (Throwable t) {
                    BaseUtils.error(t);
                }
            } else
                shape = clipShape;
        }
        return shape;
    }

    private boolean isFullyTransparent() {
        Paint paint = getPaint();
        // Only a Color with alpha 0 counts as fully transparent. Gradients and textures are always
        // painted.
        if (paint instanceof Color && ((Color) paint).getAlpha() == 0)
            return true;
        else
            return false;
    }

    public void setClipPath(Shape s, boolean alreadyTransformed) {
        clipShape = updateClip(s, true, alreadyTransformed);
    }

    /**
     * Computes the new clip shape and emits it as clip path.
     */
    private Shape updateClip(Shape shape, boolean isInitialClip, boolean alreadyTransformed) {
        Shape currentClipShape = null;
        if (isInitialClip) // reset clipShape
        {
            if (shape != null) {
                // An initial clip ignores alreadyTransformed and always applies the current
                // transform. A null shape falls back to the paper-sized clip.
                currentClipShape = getTransform().createTransformedShape(shape);
            } else {
                currentClipShape = getDefaultClipShape();
            }
            emitPath(currentClipShape);
            encoder.applyClip(isInitialClip);
        } else //intersect clipShape
        {
            // In export/print mode getClip() returns the device-space clip, which is intersected
            // with the transformed new shape. In the other mode both are intersected in user space
            // and the result is transformed once.
            Shape oldclip = getClip();
            if (context.isExportMode() || context.isPrintMode()) {
                if (shape != null) {
                    if (alreadyTransformed)
                        currentClipShape = shape;
                    else
                        currentClipShape = getTransform().createTransformedShape(shape);
                } else {
                    currentClipShape = getDefaultClipShape();
                }

                if (oldclip != null) {
                    currentClipShape = intersectShapes(oldclip, currentClipShape);
                }
            } else {
                currentClipShape = oldclip == null ? shape : intersectShapes(oldclip, shape);
                currentClipShape = getTransform().createTransformedShape(currentClipShape);
            }

            // In the non-export branch a null shape with no old clip leaves the result null. Then
            // nothing is emitted and the stored clip becomes null.
            if (currentClipShape != null) {
                emitPath(currentClipShape);
                encoder.applyClip(true);
            }
        }
        clearClipChanged();
        return currentClipShape;
    }

    /**
     * The intersection is built with java.awt.geom.Area, so the result is an Area even when both
     * inputs are rectangles.
     */
    static java.awt.geom.Area intersectShapes(Shape s1, Shape s2) {
        java.awt.geom.Area area = new java.awt.geom.Area(s1);
        area.intersect(new java.awt.geom.Area(s2));
        return area;
    }
}
