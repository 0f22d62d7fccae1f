/*
 * Turns Java2D drawing calls into records on an EmfWriter that a FontTable supplies. Shapes are
 * mapped through the current transform and shifted by offsetX/offsetY. They are then fed segment
 * by segment into the encoder as one path, which is stroked or filled. Text and images go through
 * their own encoder records, with a matrix written before them and an identity matrix written
 * after. Paint, stroke and font reach the encoder only when the base class marks them stale. Each
 * instance, including copies made by create(), registers with the FontTable when built and
 * unregisters in dispose.
 */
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
import com.inet.report.encode.EmfWriter;

/**
 * Implements Cloneable so copyGraphics can start from a field-by-field copy. That copy shares the
 * offsets, the FontTable and the clip shape, and then gets its own encoder.
 */
class ReportGraphics2D extends BaseGraphics2D implements Cloneable {

    /**
     * Receives every path, paint, text and image record. It is replaced for each copy and set to
     * null by dispose, so no drawing call may follow dispose.
     */
    EmfWriter encoder;

    /**
     * Source of the encoder, the paper size used for the default clip and the element position
     * used for the offsets; instances register with it and unregister from it.
     */
    private FontTable report;

    /** shift at X axis */
    float offsetX;

    /** shift at Y axis */
    float offsetY;

    /**
     * Set when fill takes the gradient branch. The next drawImage(Image, int, int, ImageObserver)
     * then draws at 0,0 and clears the flag.
     */
    private boolean clipPending = false;

    /**
     * Clip in device space, after the transform was applied; getClip maps it back through the
     * inverse transform.
     */
    private Shape clipShape2;

    /**
     * Makes dispose run its unregistering only once.
     */
    private boolean disposed = false;

    /**
     * The encoder starts with clipping disabled. The offsets are the element position divided by
     * 15: an elementX of 1500 gives offsetX 100, which is later subtracted from every emitted
     * coordinate.
     */
    ReportGraphics2D(FontTable pdfTable) {
        this.report = pdfTable;
        encoder = pdfTable.initRenderers();
        encoder.setClipEnabled(false);
        offsetX = pdfTable.elementX / 15;
        offsetY = pdfTable.elementY / 15;

        // register this graphics context with the report
        pdfTable.paintBean(this);
    }

    /**
     * Left empty because transforms are not pushed eagerly; each drawing method reads getTransform
     * itself and applies it to shapes or writes it to the encoder.
     */
    @Override
    protected void onSetTransform(AffineTransform transform) {
    };

    /**
     * Empty for the same reason as onSetTransform: the transform is applied lazily at draw time.
     */
    @Override
    protected void onConcatenateTransform(AffineTransform transform) {
    };

    @Override
    public void draw(Shape shape) {
        // Shapes are transformed here before encodePath, because encodePath reads the path without
        // a transform and only subtracts the offsets.
        shape = transformShape(shape);
        selectPaintMode(0);
        encodePath(shape);
        strokePath();
    }

    @Override
    public void fill(Shape shape) {
        // A Color paint with alpha 0 draws nothing. Returning early also leaves the map mode
        // untouched.
        if (isTransparent()) {
            return;
        }
        PathIterator iterator = shape.getPathIterator(null);
        int winding = iterator.getWindingRule();
        // Non-zero winding switches the encoder's map mode on for this fill. Each exit below that
        // is shown switches it off again.
        if (winding == PathIterator.WIND_NON_ZERO) {
            encoder.setMapMode(true);
        }
        int resultMode = selectPaintMode(1);
        // Branches on the code returned by encoder.selectPaint. Codes 1, 3 and 5 go straight to a
        // plain fill. Code 2 tries a gradient first. Any other code except 0 returns without
        // drawing. When nothing was stale, selectPaintMode returns 0 and the current encoder color
        // is used.
        switch (resultMode) {
            case 0:
                if (encoder.getColor().getAlpha() != 255) {
                    BaseUtils.logWarn("wrong color type");
                }
                break;
            case 1:
            case 3:
            case 5:
                break;
            case 2:
                clipPending = true;
                throwUnsupported("Gradient paint in this version");
                // For a gradient, the report translations are applied and the shape is transformed
                // before fillGradient writes the strips. Status 0 means the mesh was written, so
                // the plain fill is skipped; any other status falls through to a plain fill.
                report.applyTranslations();
                shape = transformShape(shape);
                int status = fillGradient(shape);
                switch (status) {
                    case 0:
                        if (winding == PathIterator.WIND_NON_ZERO) {
                            encoder.setMapMode(false);
                        }
                        return;

                    default:
                        break;
                }
                break;
            default:
                if (winding == PathIterator.WIND_NON_ZERO) {
                    encoder.setMapMode(false);
                }
                return;
        }
        shape = transformShape(shape);
        encodePath(shape);
        fillEncodedPath();
        if (winding == PathIterator.WIND_NON_ZERO) {
            encoder.setMapMode(false);
        }
    }

    @Override
    public void setClip(Shape clip) {
        // The base class is updated first. updateClip then replaces the clip in the encoder and
        // stores the device-space result.
        super.setClip(clip);
        clipShape2 = updateClip(clip, true);
    }

    @Override
    public void clip(Shape clip) {
        // The base class intersects first. updateClip still sees the previous clipShape2 through
        // getClip, because clipShape2 is reassigned only after it returns.
        super.clip(clip);
        clipShape2 = updateClip(clip, false);
    }

    /**
     * Yields the user clip. When there is none, it yields the whole page as a rectangle at 0,0 of
     * paper width and height divided by 15, so setClip(null) clips to the page.
     */
    private Shape markClipDirty() {
        Shape clip = getUserClip();
        if (clip == null) {
            clip = new Rectangle2D.Float(0, 0, report.paperFormat.getPaperWidth() / 15, report.paperFormat.getPaperHeight()
                    / 15);
        }
        return clip;
    }

    /**
     * With set true, the given clip (or the page rectangle for null) is transformed and written as
     * the new clip path. With set false, it is intersected with the current clip before
     * transforming. In both cases the encoder is told to intersect.
     */
    private Shape updateClip(Shape clip, boolean set) {
        Shape clipShape;
        if (set) {
            if (clip != null) {
                clipShape = getTransform().createTransformedShape(clip);
            } else {
                clipShape = markClipDirty();
            }
            encodePath(clipShape);
            encoder.setClipIntersect(set);
        } else {
            // calculate the absolute intersection of all clips
            Shape current = getClip();
            Shape combined = current == null ? clip : ShapeUtils.intersectShapes(current, clip);
            clipShape = getTransform().createTransformedShape(combined);
            if (clipShape != null) {
                encodePath(clipShape);
                encoder.setClipIntersect(true);
            }
        }

        // Tells the base class that the clip has been sent, so it is not sent again.
        clearClipStale();

        return clipShape;
    }

    @Override
    public void setUserClip(Shape clip) {
        // Delegates only; neither clipShape2 nor the encoder clip is changed here.
        super.setUserClip(clip);
    }

    /**
     * Skips the copy for the identity transform and returns the same shape object.
     */
    private Shape transformShape(Shape path) {
        AffineTransform transform = getTransform();
        if (!transform.isIdentity()) {
            path = transform.createTransformedShape(path);
        }
        return path;
    }

    /**
     * Mode 0 is for stroking, 1 for filling and 2 for text, which needs both paint and stroke. The
     * result is the selectPaint code, or 5 after a stroke was selected. In mode 2 the paint is
     * selected again at the end, so its code wins. Nothing is sent and 0 is returned when neither
     * paint nor stroke is stale. A stroke that is not a BasicStroke stays stale and is checked
     * again on each call.
     */
    private int selectPaintMode(int mode) {
        int result = 0;
        Composite comp = getComposite();
        AlphaComposite composite = null;
        if (comp instanceof AlphaComposite) {
            composite = (AlphaComposite)comp;
        }
        // Both flags are read once up front, so the mode-1/2 block below still sees the paint as
        // changed after the first block cleared it.
        boolean changedPaint = isPaintStale();
        boolean changedStroke = isStrokeStale();
        if (changedPaint || changedStroke) {
            Paint paint = getPaint();
            if (mode == 2 || mode == 0) {
                if (changedPaint) {
                    result = encoder.selectPaint(paint, composite);
                    clearPaintStale();
                }
            }

            if (mode == 2 || mode == 0) {
                if (changedStroke) {
                    Stroke stroke = getStroke();
                    if (stroke instanceof BasicStroke) {
                        encoder.selectStroke(stroke, composite);
                        result = 5;
                        clearStrokeStale();
                    }
                }
            }

            if ((mode == 2 || mode == 1) && changedPaint) {
                result = encoder.selectPaint(paint, composite);
                clearPaintStale();
            }
        }
        return result;
    }

    private void encodeFont(Font font) {
        encoder.setFont(font);
    }

    /**
     * Emits one encoder path for the whole shape. All subpaths go between a single beginClipPath
     * and a single closeFigure. The running point x,y and the subpath start xs,ys are kept without
     * the offset, which is subtracted only when a point is emitted.
     */
    private void encodePath(Shape shape) {
        PathIterator pi = shape.getPathIterator(null);
        float[] points = new float[6];
        float x = -1, y = -1, xs = -1, ys = -1;
        beginClipPathSafe();
        while (!pi.isDone()) {
            int type = pi.currentSegment(points);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    moveTo(points[0] - offsetX, points[1] - offsetY);
                    xs = x = points[0];
                    ys = y = points[1];
                    break;
                case PathIterator.SEG_LINETO:
                    lineTo(points[0] - offsetX, points[1] - offsetY);
                    x = points[0];
                    y = points[1];
                    break;
                // Raises a quadratic segment to a cubic: each control point lies two thirds of the
                // way from an end point toward the quadratic control point. For example, from x=0
                // with control 3 and end 6, lx=2 and rx=4.
                case PathIterator.SEG_QUADTO: {
                    float lx = (x + 2 * points[0]) / 3;
                    float ly = (y + 2 * points[1]) / 3;
                    float rx = (points[2] + 2 * points[0]) / 3;
                    float ry = (points[3] + 2 * points[1]) / 3;
                    curveTo(lx - offsetX, ly - offsetY, rx - offsetX, ry - offsetY, points[2] - offsetX, points[3] - offsetY);
                    x = points[2];
                    y = points[3];
                }
                    break;
                case PathIterator.SEG_CUBICTO:
                    curveTo(points[0] - offsetX, points[1] - offsetY, points[2] - offsetX, points[3] - offsetY, points[4] - offsetX, points[5]
                            - offsetY);
                    x = points[4];
                    y = points[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    // Closing emits an explicit line back to the subpath start, unless the last
                    // point already equals it.
                    if (x == xs && y == ys) {
                        // already at the start point, no closing line needed
                    } else {
                        lineTo(xs - offsetX, ys - offsetY);
                    }
                    break;
                default:
                    break;
            }
            pi.next();
        }
        endPath();
    }

    private void beginClipPathSafe() {
        encoder.beginClipPath();
    }

    private void moveTo(float x, float y) {
        encoder.moveTo(x, y);
    }

    private void lineTo(float x, float y) {
        encoder.lineTo(x, y);
    }

    private void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        encoder.bezierTo(x1, y1, x2, y2, x3, y3);
    }

    private void endPath() {
        encoder.closeFigure();
    }

    private void strokePath() {
        encoder.strokeFigure();
    }

    private void fillEncodedPath() {
        // Same transparency test as in fill, so a fully transparent Color never reaches flushFill.
        if (isTransparent()) {
            return;
        }
        encoder.flushFill();
    }

    @Override
    public void drawGlyphVector(GlyphVector gv, float x, float y) {
        // Glyphs are filled as outline shapes, so they take the fill path with the current paint
        // rather than a text record.
        fill(gv.getOutline(x, y));
    }

    @Override
    public void drawString(String text, float x, float y) {
        FontMetrics fm = getFontMetrics();
        // ry is the font ascent, or 0 without metrics; rx is ry divided by 20 in integer math. An
        // ascent of 12 gives rx 0, and an ascent of 40 gives rx 2.
        int ry = fm != null ? fm.getAscent() : 0;
        int rx = ry / 20;

        AffineTransform transform = getTransform();
        boolean noTransform = transform.isIdentity();
        if (!noTransform) {
            double[] m = new double[6];
            transform.getMatrix(m);
            // Matrix entries are in getMatrix order m00, m10, m01, m11, m02, m12. The baseline
            // shift (rx, ry) is run through the linear part. The result, swapped as written, is
            // added to the offsets in a translation applied after the transform. The encoder then
            // receives that matrix.
            float txx = (float)(m[0] * ry + m[1] * rx);
            float tyy = (float)(m[2] * ry + m[3] * rx);
            transform.preConcatenate(AffineTransform.getTranslateInstance(-offsetX - tyy, -offsetY - txx));
            transform.getMatrix(m);
            encoder.setTransform(m);
        }

        // select font, color
        selectPaintMode(2);
        // check for font properties changes
        if (isFontStale()) {
            encodeFont(getFont());
        }

        int mode = 0;
        int textX, textY;
        if (noTransform) {
            // Without a transform, the offsets and baseline shift are subtracted, the result is
            // truncated and multiplied by 15. For example, x=110, offsetX=100, rx=2 gives 120.
            // With a transform, the encoder matrix already carries the offsets, so only x*15 is
            // used.
            textX = ((int)(x - offsetX - rx)) * 15;
            textY = ((int)(y - offsetY - ry)) * 15;
        } else {
            textX = ((int)x) * 15;
            textY = ((int)y) * 15;
        }

        encoder.drawTextRecord(mode, text, textX, textY);
        // Resets the encoder matrix after the text record so the next path is not drawn with the
        // text matrix.
        if (!transform.isIdentity()) {
            encoder.writeIdentityTransform();
        }
    }

    @Override
    public void drawString(String str, int x, int y) {
        drawString(str, (float)x, (float)y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        // Splits the text into runs where the iterator's attributes change. Each run is handed to
        // drawTextRun with the start position multiplied by 15 and rounded; x=10.4 gives 156. The
        // width returned for one run moves the start of the next.
        StringBuffer text = new StringBuffer(iterator.getEndIndex());
        int xx = Math.round(x * 15.0F);
        int yy = Math.round(y * 15.0F);
        int dx = 0;
        FontAttributes lastAttrs = null;
        for (char ch = iterator.first(); ch != CharacterIterator.DONE; ch = iterator.next()) {
            if (iterator.getIndex() == iterator.getRunStart()) {
                // write all collected chars with old attributes and begin a new text part
                if (text.length() > 0) {
                    xx += dx;
                    dx = drawTextRun(text.toString(), xx, yy, lastAttrs);
                    text.setLength(0);
                }
                lastAttrs = new FontAttributes(iterator);
            }
            text.append(ch);
        }
        drawTextRun(text.toString(), xx + dx, yy, lastAttrs);
    }

    private int drawTextRun(String text, int x, int y, FontAttributes attributes) {
        // text runs are not drawn, so they have no width
        return 0;
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iterator, (float)x, (float)y);
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        if (op != null) {
            // The filter writes into a destination image built to match the source's color model,
            // and the filtered image is drawn in place of the original.
            img = op.filter(img, op.createCompatibleDestImage(img, img.getColorModel()));
            drawImage(img, x, y, null);
        } else {
            drawImage(img, x, y, null);
        }
    }

    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        int x = 0;
        int y = 0;
        AffineTransform current = this.getTransform();
        AffineTransform old = null;
        boolean newTR;
        // If both the current and the extra transform are identity, nothing changes. Otherwise the
        // extra transform is concatenated, and the combined one is set for the draw unless it is
        // identity. The saved transform is restored afterwards.
        if ((newTR = current.isIdentity() && xform.isIdentity())) {
        } else {
            current.concatenate(xform);
            if ((newTR = current.isIdentity())) {
            } else {
                old = getTransform();
                setTransform(current);
            }
        }

        // The image is placed at 0,0 because its position is carried by the transform. The method
        // returns false in every case.
        drawImage(img, x, y, null, obs);

        if (!newTR) {
            setTransform(old);
        }
        return false;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        // The encoder is dropped before unregistering, and the disposed flag makes later calls
        // return at once.
        this.encoder = null;
        report.removeBean(this);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        // Paint and stroke are selected here for stroking; draw's own call then finds nothing
        // stale and sends nothing again.
        selectPaintMode(0);
        draw(new Line2D.Float(x1, y1, x2, y2));
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        selectPaintMode(0);
        draw(new Ellipse2D.Float(x, y, width, height));
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        // The paint is selected here already, so fill's own selectPaintMode call finds it current,
        // gets 0 and takes the plain-color branch.
        selectPaintMode(1);
        fill(new Ellipse2D.Float(x, y, width, height));
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        draw(new Rectangle2D.Float(x, y, width, height));
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        fill(new Rectangle2D.Float(x, y, width, height));
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // OPEN leaves the arc unjoined, while fillArc uses PIE so the filled area includes the
        // center.
        draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
    }

    /**
     * Float form used by drawRoundRect; it is public so callers can pass fractional sizes.
     */
    public void drawRoundRectShape(float x, float y, float width, float height, float arcWidth, float arcHeight) {
        draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        drawRoundRectShape(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    /**
     * Float form used by fillRoundRect, filling through fill with the same transparency and
     * gradient handling.
     */
    public void fillRoundRectShape(float x, float y, float width, float height, float arcWidth, float arcHeight) {
        fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        fillRoundRectShape(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        drawPolygon(new Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public void drawPolygon(Polygon p) {
        draw(p);
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        // With fewer than two points there is no segment, so nothing is drawn.
        if (nPoints < 2) {
            return;
        }
        // Built without closePath, so encodePath emits no line back to the first point.
        GeneralPath pl = new GeneralPath();
        pl.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < nPoints; i++) {
            pl.lineTo(xPoints[i], yPoints[i]);
        }
        pl.clone();
        draw(pl);
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        fill(new Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public void fillPolygon(Polygon p) {
        fill(p);
    }

    @Override
    public Graphics create() {
        try {
            // Any failure while copying is rethrown unchecked, carrying only the exception text.
            return copyGraphics();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return drawImage(img, x, y, width, height, null, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        // After a gradient fill set clipPending, the image is drawn at the origin. The flag is
        // cleared after every call through here.
        if (clipPending) {
            x = y = 0;
        }
        boolean res = drawImage(img, x, y, null, observer);
        clipPending = false;
        return res;
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgColor,
            ImageObserver observer) {
        // A background color is painted as a filled rectangle over the destination area, and the
        // previous color is restored afterwards.
        if (bgColor != null) {
            Color clr = getColor();
            setColor(bgColor);
            fillRect(dx1, dy1, dx2 - dx1, dy2 - dy1);
            setColor(clr);
        }

        AffineTransform transform = getTransform();
        boolean hasTransform = transform != null && !transform.isIdentity();
        // With a transform, the offsets go into the encoder matrix as a translation after the
        // transform, and the matrix is reset after the image. Without one, the destination corners
        // are shifted by the offsets and truncated.
        if (hasTransform) {
            double[] m = new double[6];
            transform.getMatrix(m);
            transform.preConcatenate(AffineTransform.getTranslateInstance(-offsetX, -offsetY));
            transform.getMatrix(m);
            encoder.setTransform(m);
        } else {
            dx1 = (int)(dx1 - offsetX);
            dy1 = (int)(dy1 - offsetY);
            dx2 = (int)(dx2 - offsetX);
            dy2 = (int)(dy2 - offsetY);
        }

        encoder.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgColor, observer, false, false);

        if (hasTransform) {
            encoder.writeIdentityTransform();
        }

        // Returns false in every case, whether or not the image was complete.
        return false;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgColor, ImageObserver observer) {
        // Converts position and size to destination corners and passes 0,0,-1,-1 as the source
        // corners.
        return drawImage(img, x, y, x + width, y + height, 0, 0, -1, -1, bgColor, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgColor, ImageObserver observer) {
        // Uses the image's own size as reported to the observer; java.awt.Image gives -1 while it
        // is not yet known.
        return drawImage(img, x, y, img.getWidth(observer), img.getHeight(observer), bgColor, observer);
    }

    /**
     * Returns 0 when strips were written, 1 when both points coincide, 2 when both colors are
     * equal, 3 when a color is null and 4 when the paint is not a GradientPaint. Equal x
     * coordinates make a vertical gradient and equal y a horizontal one. Any other gradient is
     * skewed.
     */
    private int fillGradient(Shape shp) {
        Paint paint = getPaint();
        if (paint instanceof GradientPaint) {
            GradientPaint gradient = (GradientPaint)paint;
            Point2D pt1 = gradient.getPoint1();
            Point2D pt2 = gradient.getPoint2();
            boolean gradientHoz = false;
            boolean gradientVert = false;
            if (pt1.getX() == pt2.getX()) {
                gradientVert = true;
            }
            if (pt1.getY() == pt2.getY()) {
                gradientHoz = true;
            }
            if (gradientVert && gradientHoz) {
                return 1;
            }
            Color clr1 = gradient.getColor1();
            Color clr2 = gradient.getColor2();
            if (clr1 == null || clr2 == null) {
                BaseUtils.logError("gradient paint: color not defined");
                return 3;
            }
            if (clr1.equals(clr2)) {// gradient is not needed
                return 2;
            }

            if (gradientVert || gradientHoz) {
                drawGradientStrips(shp, pt1, pt2, clr1, clr2, gradientHoz, gradient.isCyclic());
            } else { // skewed gradient
                // A skewed gradient is rotated onto the x axis. The encoder gets the transform
                // rotated by the angle, and the shape and points are rotated back by it. For pt1
                // (0,0) and pt2 (10,10), the angle is pi/4 and both points end on one horizontal
                // line.
                double angle = Math.atan((pt2.getY() - pt1.getY()) / (pt2.getX() - pt1.getX()));
                AffineTransform transform = getTransform();
                transform.rotate(angle);
                double[] m = new double[6];
                transform.getMatrix(m);
                encoder.setTransform(m);
                transform.rotate(-angle);
                transform = AffineTransform.getRotateInstance(-angle);
                Point2D p1 = transform.transform(pt1, null);
                Point2D p2 = transform.transform(pt2, null);
                Shape s = transform.createTransformedShape(shp);
                // The rotated shape becomes the clip of this graphics, and it stays in place after
                // the gradient is drawn.
                setClip(s);
                drawGradientStrips(s, p1, p2, clr1, clr2, true, gradient.isCyclic());

                // Writes the unrotated transform back to the encoder after the strips.
                getTransform().getMatrix(m);
                encoder.setTransform(m);
            }
        } else {
            BaseUtils.logError("type of gradient paint expected instead of " + paint.getClass());
            return 4;
        }
        return 0;
    }

    private void drawGradientStrips(Shape shp, Point2D pt1, Point2D pt2, Color clr1, Color clr2, boolean gradientHoz, boolean cyclic) {
        // Type 0 is a horizontal gradient and 1 a vertical one, as passed to writeTriangleMesh.
        int type = gradientHoz ? 0 : 1;
        boolean expand1 = false;
        boolean expand2 = false;
        // Orders the points so pt1 comes first along the gradient axis and swaps the colors with
        // them. The two expand flags start false and only swap with each other.
        if ((gradientHoz && pt1.getX() > pt2.getX()) || (!gradientHoz && pt1.getY() > pt2.getY())) {
            Point2D tmpPt = pt1;
            pt1 = pt2;
            pt2 = tmpPt;
            Color clrTmp = clr1;
            clr1 = clr2;
            clr2 = clrTmp;
            boolean flagTmp = expand1;
            expand1 = expand2;
            expand2 = flagTmp;
        }
        Rectangle bbox = shp.getBounds();

        int startSteps = 0;
        int endSteps = 0;
        double stepX = 0;
        double stepY = 0;
        // start point
        double xStart = pt1.getX();
        double yStart = pt1.getY();
        // end point
        double xEnd = pt2.getX();
        double yEnd = pt2.getY();
        // Across the gradient, each strip spans the whole bounding box; along it, the strip runs
        // from pt1 to pt2, so its two vertices are opposite corners.
        if (gradientHoz) {
            yStart = bbox.getY();
            yEnd = yStart + bbox.getHeight();
        } else {
            xStart = bbox.getX();
            xEnd = xStart + bbox.getWidth();
        }

        // Counts how many whole gradient lengths are needed to reach each bbox edge, rounding up.
        // For bbox x 0..100, points 40 and 60 and diff 20, that is 2 at each side. A gap of 45
        // would give 3. Without cycling, both counts and both steps stay 0, so only one strip is
        // written.
        if (cyclic || expand1 || expand2) {
            double start, end, diff, absStart, absEnd;
            if (gradientHoz) {
                start = bbox.getX();
                end = bbox.getX() + bbox.getWidth();
                diff = stepX = xEnd - xStart;
                absStart = xStart;
                absEnd = xEnd;
            } else {
                start = bbox.getY();
                end = bbox.getY() + bbox.getHeight();
                diff = stepY = yEnd - yStart;
                absStart = yStart;
                absEnd = yEnd;
            }
            if (start < absStart) {
                startSteps = (int)((absStart - start) / diff);
                if (((absStart - start) % diff) != 0) {
                    startSteps++;
                }
            }
            if (end > absEnd) {
                endSteps = (int)((end - absEnd) / diff);
                if (((end - absEnd) % diff) != 0) {
                    endSteps++;
                }
            }
        }
        // count colors/steps to repeat
        int totalSteps = startSteps + endSteps + 1;
        int totalXY = totalSteps * 2;

        int[] x = new int[totalXY];
        int[] y = new int[totalXY];
        Color[] colors = new Color[totalXY];
        int[] indices = new int[totalSteps * 3];

        double xCur = xStart;
        double yCur = yStart;
        double xNxt = xEnd;
        double yNxt = yEnd;
        Color swap = clr1;
        Color swapNext = clr2;
        // set repeat part at the beginning
        for (int i = startSteps - 1; i >= 0; i--) {
            // calculate continous position, is needed if is 2+ starting steps
            xCur -= stepX;
            yCur -= stepY;
            xNxt -= stepX;
            yNxt -= stepY;
            // change color vector
            if (expand1) {
                swapNext = swap;
            } else {
                Color clrTmp = swap;
                swap = swapNext;
                swapNext = clrTmp;
            }
            setStripVertex(x, y, colors, i, xCur, yCur, swap, xNxt, yNxt, swapNext);
        }
        // calculate central part (repeat=0)
        xCur = xStart;
        yCur = yStart;
        xNxt = xEnd;
        yNxt = yEnd;
        swap = clr1;
        swapNext = clr2;
        setStripVertex(x, y, colors, startSteps, xCur, yCur, swap, xNxt, yNxt, swapNext);
        // add repeat part at end
        for (int i = startSteps + 1; i <= startSteps + endSteps; i++) {
            // calculate continous position, is needed if is 2+ end steps
            xCur += stepX;
            yCur += stepY;
            xNxt += stepX;
            yNxt += stepY;
            // change color vector
            if (expand2) {
                swap = swapNext;
            } else {
                Color clrTmp = swap;
                swap = swapNext;
                swapNext = clrTmp;
            }
            setStripVertex(x, y, colors, i, xCur, yCur, swap, xNxt, yNxt, swapNext);
        }
        // vertex indices, the rest repeats the last vertex
        int k;
        // The first 2*totalSteps indices name the vertices in order; the remaining totalSteps
        // slots repeat the last vertex. For 5 strips, that is 0..9 followed by five 9s.
        for (k = 0; k < 2 * totalSteps; k++) {
            indices[k] = k;
        }
        int lastVertex = k - 1;
        for (; k < 3 * totalSteps; k++) {
            indices[k] = lastVertex;
        }
        encoder.writeTriangleMesh(bbox, totalXY, totalSteps, type, x, y, colors, indices);
    }

    /**
     * Stores the two vertices of one strip with their colors.
     * 
     * @param x x coordinates
     * @param y y coordinates
     * @param colors color array
     * @param idx strip index
     * @param x1 vertex x1
     * @param y1 vertex y1
     * @param color1 vertex color1
     * @param x2 vertex x2
     * @param y2 vertex y2
     * @param color2 vertex color2
     */
    private void setStripVertex(int[] x, int[] y, Color[] colors, int idx, double x1, double y1, Color color1, double x2, double y2, Color color2) {
        // Strip idx owns vertex slots 2*idx and 2*idx+1. Coordinates are rounded to the nearest
        // integer.
        x[2 * idx] = (int)Math.round(x1);
        y[2 * idx] = (int)Math.round(y1);
        colors[2 * idx] = color1;
        x[2 * idx + 1] = (int)Math.round(x2);
        y[2 * idx + 1] = (int)Math.round(y2);
        colors[2 * idx + 1] = color2;
    }

    private ReportGraphics2D copyGraphics() {
        ReportGraphics2D newG = null;
        try {
            // Object.clone makes a shallow copy, so the clone shares the FontTable, the offsets
            // and the clip shape. If cloning fails, a new instance is built from the same table.
            newG = (ReportGraphics2D)clone();
        } catch (CloneNotSupportedException ex) {
            newG = new ReportGraphics2D(this.report);
        }
        // Each copy writes through its own encoder from the table and is registered, so its
        // dispose unregisters only itself.
        newG.encoder = report.initRenderers();
        FontTable owner = this.report;
        report.paintBean(newG); // register the copy with the report
        return newG;
    }

    @Override
    public Shape getClip() {
        Shape result = null;
        if (clipShape2 != null) {
            AffineTransform t = getTransform();
            // Maps the stored device-space clip back into user space. If the transform cannot be
            // inverted, the error is logged and null is returned.
            if (!t.isIdentity()) {
                try {
                    result = t.createInverse().createTransformedShape(clipShape2);
                } catch (Throwable t1) {
                    BaseUtils.logError(t1);
                }
            } else {
                result = clipShape2;
            }
        }
        return result;
    }

    private boolean isTransparent() {
        Paint paint = getPaint();
        // Only a Color with alpha 0 counts as transparent; gradients and other paints never do.
        if (paint instanceof Color && ((Color)paint).getAlpha() == 0) {
            return true;
        }
        return false;
    }
}
