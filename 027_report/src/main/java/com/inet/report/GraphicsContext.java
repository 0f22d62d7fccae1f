/*
 * Turns Java2D drawing calls into SVG markup that collects in an in-memory buffer and is written
 * to the output writer in one piece on dispose. Shapes, strokes and glyph outlines all become
 * filled areas. Each is mapped to device space with the current transform, cut to the cached
 * device-space clip, and written as a path in the current paint. Images are encoded as PNG and
 * strings as text elements, each inside its own transform group. The constructor opens an outer
 * transform group that dispose closes, so everything must be drawn before dispose.
 */
package com.inet.report;

import com.inet.report.encode.PngEncoder;
import com.inet.report.svg.SvgExporter;
import com.inet.report.util.ByteWriter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

class GraphicsContext extends BaseGraphics2D {
    /**
     * Holds every SVG element written so far; it stays in memory until dispose copies it to
     * output.
     */
    private ByteWriter svgBuffer;
    private ByteWriter output;
    /**
     * Device-space clip cached by markTransformChanged and rebuilt only when the base class
     * reports a clip change; null until the first rebuild.
     */
    private java.awt.geom.Area clipArea;
    /**
     * Transform that was current when setClip or setShape last ran; the user-space clip is mapped
     * to device space with it, so later transform changes do not move a clip that is already set.
     */
    private AffineTransform transform2;
    /**
     * Makes dispose write the closing tag and the buffer only once; anything drawn after that
     * stays in the buffer and never reaches output.
     */
    private boolean disposed;

    public GraphicsContext(ByteWriter output) {
        this(output, null);
    }

    public GraphicsContext(ByteWriter output, AffineTransform mmToTWIP) {
        this.output = output;
        this.svgBuffer = new ByteWriter();
        // Without a given transform, a uniform scale of 15 is used for the outer group that wraps
        // all drawn content.
        if (mmToTWIP == null) {
            mmToTWIP = AffineTransform.getScaleInstance(15.0d, 15.0d);
        }
        SvgExporter.writeTransformGroup(this.svgBuffer, mmToTWIP);
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        unsupported("copyArea(int,int,int,int,int,int)");
    }

    @Override
    public Graphics create() {
        unsupported("create()");
        // If unsupported returns normally, the same instance is handed back, so changes made
        // through the "child" context also change this one.
        return this;
    }

    @Override
    public void dispose() {
        if (!this.disposed) {
            this.disposed = true;
            // Closing the outer group opened by the constructor completes the markup before the
            // whole buffer is copied to output in a single write.
            SvgExporter.writeGroupEnd(this.svgBuffer);
            this.output.write(this.svgBuffer.toByteArray());
        }
    }

    @Override
    public void draw(Shape s) {
        // A stroke is drawn by filling the outline of the stroked shape, so line width, caps and
        // joins follow the current Stroke, and clipping works as it does for fills.
        fill(getStroke().createStrokedShape(s));
    }

    // Rebuilds the clip area in device space when the clip has changed.
    protected final java.awt.geom.Area markTransformChanged() {
        // Starts from the base shape, or from an empty area when none is set, then maps the user
        // clip with transform2 and intersects the two; clearing the flag lets later calls return
        // the cached area without rebuilding it.
        if (isClipChanged()) {
            this.clipArea = getShape() == null ? new java.awt.geom.Area() : new java.awt.geom.Area(getShape());
            if (getClip() != null) {
                java.awt.geom.Area clip = new java.awt.geom.Area(getClip());
                clip.transform(this.transform2);
                this.clipArea.intersect(clip);
            }
            clearClipChanged();
        }
        return this.clipArea;
    }

    @Override
    protected final void beforeTransform(AffineTransform mat) {
    }

    @Override
    protected final void afterTransform(AffineTransform mat) {
    }

    @Override
    public final void setShape(Shape shape) {
        this.transform2 = getTransform();
        super.setShape(shape);
    }

    @Override
    public void setClip(Shape clip) {
        this.transform2 = getTransform();
        super.setClip(clip);
    }

    @Override
    public void clip(Shape s) {
        java.awt.geom.Area shape;
        // The new shape is combined with the existing clip in device space, where both are
        // comparable. The result is mapped back to user space with the inverse of the current
        // transform, because setClip expects user coordinates and records this transform as
        // transform2.
        if (s != null && (shape = markTransformChanged()) != null) {
            shape.intersect(new java.awt.geom.Area(s).createTransformedArea(getTransform()));
            try {
                shape.transform(getTransform().createInverse());
                s = shape;
            } catch (NoninvertibleTransformException e) {
                // If the current transform has no inverse, s is left as passed and replaces the
                // clip without being intersected with the old one.
                e.printStackTrace();
            }
        }
        setClip(s);
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        draw(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, 0));
    }

    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        // Text drawn through a glyph vector becomes filled outline paths, whereas drawString
        // writes a text element.
        fill(AffineTransform.getTranslateInstance(x, y).createTransformedShape(g.getOutline()));
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        drawImage(img, x, y, (ImageObserver) null);
    }

    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        int w = img.getWidth((ImageObserver) null);
        int h = img.getHeight((ImageObserver) null);
        int dw = w;
        int dh = h;
        // A size of -1 means the image does not yet know its size; nothing is written, and false
        // tells the caller the image was not drawn.
        if (w == -1 || h == -1) {
            return false;
        }
        byte[] png = null;
        // Encoding failures are only logged at debug level; the image element is still written
        // with null PNG data and false is returned.
        try {
            png = PngEncoder.toPngBytes(img, w, h, obs);
        } catch (Throwable th) {
            if (Logger.isDebug()) {
                Logger.debug((Object) th);
            }
        }
        // The image transform is appended to the current transform, so the image sits at 0,0 in
        // its own coordinate space at its own width and height.
        AffineTransform ctm = getTransform();
        ctm.concatenate(xform);
        SvgExporter.writeTransformGroup(this.svgBuffer, ctm);
        SvgExporter.writeImage(this.svgBuffer, png, null, 0, 0, dw, dh);
        SvgExporter.writeGroupEnd(this.svgBuffer);
        if (png == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return drawImageBytes(img, x, y, img.getWidth(observer), img.getHeight(observer));
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return drawImageBytes(img, x, y, img.getWidth(observer), img.getHeight(observer));
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        return drawImageBytes(img, x, y, width, height);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return drawImageBytes(img, x, y, width, height);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        // cropImage returns null for an empty source or destination rectangle; that counts as
        // drawing nothing successfully, so true is returned.
        Image part = cropImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
        if (part == null) {
            return true;
        }
        // The destination is given by two corners in either order, so the top-left is the smaller
        // of each pair and the size is the absolute difference; for example dx1=30, dx2=10 places
        // the image at x=10 with width 20.
        return drawImageBytes(part, Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1));
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
    }

    /**
     * Copies the source rectangle of the image into a new image, mirrored as the destination corners require.
     * Returns null if the source or destination rectangle is empty.
     */
    private static Image cropImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        int w = Math.abs(sx2 - sx1);
        int h = Math.abs(sy2 - sy1);
        if (w == 0 || h == 0 || dx1 == dx2 || dy1 == dy2) {
            return null;
        }
        BufferedImage part = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics g = part.getGraphics();
        // Swapping the target corners mirrors the copy. With dx1=10, dx2=0 and a source 20 pixels
        // wide, the source is drawn from x=20 to x=0 in part, so it is flipped horizontally, and
        // the caller then only needs the normalized rectangle.
        g.drawImage(img, dx1 < dx2 ? 0 : w, dy1 < dy2 ? 0 : h, dx1 < dx2 ? w : 0, dy1 < dy2 ? h : 0, sx1, sy1, sx2, sy2, bgcolor, observer);
        g.dispose();
        return part;
    }

    private boolean drawImageBytes(Image img, int x, int y, int width, int height) {
        // A width or height of -1, as passed on from an image whose size is still unknown, skips
        // drawing and returns false.
        if (width == -1 || height == -1) {
            return false;
        }
        byte[] png = null;
        try {
            png = PngEncoder.toPngBytes(img, width, height, null);
        } catch (Throwable th) {
            if (Logger.isDebug()) {
                Logger.debug((Object) th);
            }
        }
        // Unlike the xform variant, the image is placed by x and y inside a group that carries the
        // current transform.
        SvgExporter.writeTransformGroup(this.svgBuffer, getTransformRef());
        SvgExporter.writeImage(this.svgBuffer, png, null, x, y, width, height);
        SvgExporter.writeGroupEnd(this.svgBuffer);
        if (png == null) {
            return false;
        }
        return true;
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        draw(new Line2D.Double(x1, y1, x2, y2));
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        draw(new Ellipse2D.Double(x, y, width, height));
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        draw(new Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        GeneralPath p = new GeneralPath();
        p.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < nPoints; i++) {
            p.lineTo(xPoints[i], yPoints[i]);
        }
        draw(p);
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        drawRenderedImage(img.createDefaultRendering(), xform);
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        // Type 2 is BufferedImage.TYPE_INT_ARGB; copying the raster into it gives drawImage an
        // Image whose width and height are known at once.
        BufferedImage image = new BufferedImage(img.getWidth(), img.getHeight(), 2);
        image.setData(img.getData());
        drawImage(image, xform, (ImageObserver) null);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        draw(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        drawString(iteratorText(iterator), x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iteratorText(iterator), x, y);
    }

    /**
     * Collects the characters of the iterator into a string.
     */
    private static String iteratorText(AttributedCharacterIterator iterator) {
        StringBuilder sb = new StringBuilder();
        // Reads from first() until DONE. Per-run attributes such as font or color are dropped, so
        // the text is drawn in the context's own font and color.
        for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next()) {
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public void drawString(String str, float x, float y) {
        // The position goes into the group transform and the text is written at 0,0, so any
        // rotation or scaling of the context also applies to the text.
        AffineTransform ctm = getTransform();
        ctm.translate(x, y);
        SvgExporter.writeTransformGroup(this.svgBuffer, ctm);
        SvgExporter.writeTextFont(this.svgBuffer, str, 0, 0, 0, getFont(), RDC.toCcColor(getColor()));
        SvgExporter.writeGroupEnd(this.svgBuffer);
    }

    @Override
    public void drawString(String str, int x, int y) {
        drawString(str, (float) x, (float) y);
    }

    @Override
    public void fill(Shape s) {
        // The shape is turned into an Area in device coordinates before clipping; if the
        // intersection is empty, no path element is written at all.
        java.awt.geom.Area area = new java.awt.geom.Area(s);
        area.transform(getTransformRef());
        // markTransformChanged may rebuild the clip here if setClip, setShape or clip were called
        // since the last draw.
        java.awt.geom.Area clip = markTransformChanged();
        if (clip != null) {
            area.intersect(clip);
        }
        if (!area.isEmpty()) {
            SvgExporter.writePath(this.svgBuffer, area.getPathIterator(null), getPaint(), null);
        }
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        fill(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, 2));
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        fill(new Ellipse2D.Double(x, y, width, height));
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        fill(new Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        fill(new Rectangle2D.Double(x, y, width, height));
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        fill(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void setPaint(Paint paint) {
        // Only plain colors are written as SVG fills here; for any other Paint the current paint
        // stays as it was.
        if (paint instanceof Color) {
            super.setPaint(paint);
        } else {
            unsupported("Paint other than Color");
        }
    }
}
