/*
 * Turns Java2D drawing calls into SVG markup buffered in memory and copied to the output stream
 * once on dispose. The constructor opens a transform group in the buffer and dispose closes it, so
 * every element written in between sits inside it. Outline calls are turned into filled shapes
 * through the current stroke, and fill maps each shape through the internal transform, intersects
 * it with the effective clip and writes it as a path with the current paint. Images are encoded as
 * PNG and text is written as a string, each wrapped in its own transform group. copyArea, create
 * and paints other than Color or GradientPaint go to throwNotSupported.
 */
package com.inet.report;

import com.inet.graphics.GraphicsBase;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.util.ColorUtils;
import com.inet.report.svg.SVGUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * 
 * Graphics implementation that writes all drawing operations to an SVG stream.<br>
 * Current restrictions:
 * 1. Graphics2d:copyArea is not supported
 */
class SvgGraphics extends GraphicsBase {

    /**
     * Buffer for the SVG content, written to the output on dispose
     */
    private MemoryStream svgBody;
    /**
     * Receives the buffered body only when dispose runs.
     */
    private MemoryStream output;
    /**
     * Keeps a second dispose call from closing the transform group again and copying the body
     * twice.
     */
    private boolean disposed = false;

    /**
     * Creates the SvgGraphics with the default scale factor
     */
    public SvgGraphics(MemoryStream out) {
        this(out, null);
    }

    /**
     * Creates the SvgGraphics with the given start transformation, or the default scale factor if it is null
     */
    public SvgGraphics(MemoryStream out, AffineTransform at) {
        output = out;
        svgBody = new MemoryStream();
        // The group opened here is closed in dispose, so the default scale or the given transform
        // applies to every element drawn.
        if (at == null) at = AffineTransform.getScaleInstance(15.0, 15.0);
        SVGUtils.writeStartTransform(svgBody, at);
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        throwNotSupported("copyArea(int,int,int,int,int,int)");
    }

    @Override
    public Graphics create() {
        throwNotSupported("create()");
        return this;
    }

    @Override
    public void dispose() {
        if (!disposed) {
            disposed = true;
            SVGUtils.writeEndTransform(svgBody);
            // The body is copied only once, so drawing calls made after dispose go into the buffer
            // and never reach the output.
            output.write(svgBody.toByteArray());
        }
    }

    @Override
    public void draw(Shape s) {
        // Stroking turns the outline into an area with the current line width and dash, so drawn
        // and filled shapes go through the same transform and clip steps in fill.
        Stroke stroke = getStroke();
        s = stroke.createStrokedShape(s);
        fill(s);
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        Arc2D.Double arc = new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN);
        draw(arc);
    }

    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        // The glyph outline is built around the origin; the translation moves it to the point (x,
        // y) before it is filled with the current paint.
        AffineTransform at = AffineTransform.getTranslateInstance(x, y);
        Shape shape = g.getOutline();
        shape = at.createTransformedShape(shape);
        fill(shape);
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        // Draws the image as it is at (x, y) through the four-argument drawImage with no observer.
        drawImage(img, x, y, null);
    }

    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        int width = img.getWidth(null);
        int height = img.getHeight(null);
        // A width or height of -1 means the image size is not yet known; then nothing is written
        // and false is returned.
        if (width != -1 && height != -1) {
            byte[] data;
            try {
                data = PNGEncoder.getPNGImageData(img, width, height, obs);
            } catch (Throwable e) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e);
                }
                data = null;
            }
            AffineTransform at = getTransform();
            // The image is written at its own origin inside a group that carries the current
            // transform followed by xform.
            at.concatenate(xform);
            
            SVGUtils.writeStartTransform(svgBody, at);
            SVGUtils.writeImage(svgBody, data, null, 0, 0, width, height);
            SVGUtils.writeEndTransform(svgBody);
            return data != null;
        }
        return false;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver obs) {
        int width = img.getWidth(obs);
        int height = img.getHeight(obs);
        return drawPngImage(img, x, y, width, height);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver obs) {
        int width = img.getWidth(obs);
        int height = img.getHeight(obs);
        return drawPngImage(img, x, y, width, height);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver obs) {
        return drawPngImage(img, x, y, width, height);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver obs) {
        return drawPngImage(img, x, y, width, height);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        // An empty source or destination rectangle draws nothing but still reports success.
        Image part = cropImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
        if (part == null) {
            return true;
        }
        // The image is placed at the top-left destination corner with the absolute destination
        // size; for dx1 = 10 and dx2 = 4 it lands at x = 4 with width 6, and cropImage has already
        // mirrored it.
        return drawPngImage(part, Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1));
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
        // Swapping the target corners mirrors the copy: with w = 20 and dx1 > dx2 the source is
        // drawn from x = 20 back to 0, and the copy keeps the source size rather than the
        // destination size.
        g.drawImage(img, dx1 < dx2 ? 0 : w, dy1 < dy2 ? 0 : h, dx1 < dx2 ? w : 0, dy1 < dy2 ? h : 0, sx1, sy1, sx2, sy2, bgcolor, observer);
        g.dispose();
        return part;
    }

    private boolean drawPngImage(Image img, int x, int y, int width, int height) {
        if (width != -1 && height != -1) {
            byte[] data;
            try {
                data = PNGEncoder.getPNGImageData(img, width, height, null);
            } catch (Throwable e) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e);
                }
                data = null;
            }
            // x and y are written untransformed inside a group that carries the internal
            // transform.
            SVGUtils.writeStartTransform(svgBody, getInternalTransform());
            SVGUtils.writeImage(svgBody, data, null, x, y, width, height);
            SVGUtils.writeEndTransform(svgBody);
            return data != null;
        }
        return false;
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
        GeneralPath gp = new GeneralPath();
        // Expects at least one point, as index 0 is read before nPoints is checked; a single point
        // gives a path with no segments.
        gp.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < nPoints; i++) gp.lineTo(xPoints[i], yPoints[i]);
        draw(gp);
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        RenderedImage rimg = img.createDefaultRendering();
        drawRenderedImage(rimg, xform);
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        // Copies the raster into an ARGB image so it can go through the PNG path of drawImage with
        // xform.
        BufferedImage bImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        bImg.setData(img.getData());
        drawImage(bImg, xform, null);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        draw(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        // Only the iterator's characters are drawn; attributes are dropped.
        String text = iteratorText(iterator);
        drawString(text, x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        String text = iteratorText(iterator);
        drawString(text, x, y);
    }

    /**
     * Collects the characters of the iterator into a string.
     */
    private static String iteratorText(AttributedCharacterIterator iterator) {
        StringBuilder sb = new StringBuilder();
        for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next()) {
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public void drawString(String str, float x, float y) {
        // The string is written at 0, 0 inside a group translated to (x, y) on top of the current
        // transform, in the current color rather than the current paint.
        AffineTransform at = getTransform();
        at.translate(x, y);
        SVGUtils.writeStartTransform(svgBody, at);
        SVGUtils.writeRotateString(svgBody, str, 0, 0, 0, getFont(), ColorUtils.toCcColor(getColor()));
        SVGUtils.writeEndTransform(svgBody);
    }

    @Override
    public void drawString(String str, int x, int y) {
    	drawString(str, (float) x, (float) y);
    }

    @Override
    public void fill(Shape s) {
        java.awt.geom.Area area = new java.awt.geom.Area(s);
        // The shape is mapped into the coordinates of the start transform before clipping, so the
        // clip and the shape are compared in the same space.
        area.transform(getInternalTransform());
        java.awt.geom.Area clip = new java.awt.geom.Area(computeEffectiveClip());
        if (clip != null) area.intersect(clip);
        // A shape that is fully clipped away or has no area writes nothing.
        if (!area.isEmpty()) {
            SVGUtils.writePath(svgBody, area.getPathIterator(null), getPaint(), null);
        }
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // PIE closes the arc through its center, unlike drawArc, which strokes an OPEN arc.
        fill(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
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

    /**
     * Nothing is written when the transform changes; each drawing call reads the current transform
     * at the moment it writes.
     */
    @Override
    protected void setTransformImpl(AffineTransform at) {
    }

    /**
     * No op
     */
    @Override
    protected void transformImpl(AffineTransform at) {
    }

    @Override
    public void setPaint(Paint c) {
        // Any other paint goes to throwNotSupported and is not passed to the base class, since
        // writePath receives whatever getPaint returns.
        if (!(c instanceof Color) && !(c instanceof GradientPaint)) {
            throwNotSupported("Paint other than Color or Gradient Paint");
        } else {
            super.setPaint(c);
        }
    }

}
