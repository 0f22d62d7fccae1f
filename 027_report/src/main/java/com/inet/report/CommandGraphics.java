/*
 * Implements Graphics2D drawing by writing each call as a numbered record into a ReportEncoder's
 * byte buffer instead of drawing pixels. Shape and text methods first let the encoder select this
 * graphics' id and the current paint (colorCode plus any gradientPaint). They then write a record
 * id and its operands, and close the record with a length computed from recordStart. Composite,
 * stroke, transform and clip changes write records of their own, while color and paint are only
 * kept in fields and handed over with each draw. Copies made by create get a fresh id and a
 * creation record, and dispose writes a closing record once. Shapes, clips and glyph outlines are
 * written as path segment lists, and images as PNG bytes.
 */
package com.inet.report;

import com.inet.report.layout.FontDescriptor;
import com.inet.report.pool.FontMetricsPool;
import com.inet.report.util.ByteWriter;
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
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * Graphics that writes its drawing operations as records into the buffer of a report encoder.
 */
final class CommandGraphics extends BaseGraphics2D {
    /**
     * Encoder whose buffer receives every record; its setGraphicsId, setFillPaint, setStrokePaint
     * and font methods are called ahead of the records that depend on them.
     */
    private final ReportEncoder context;

    /**
     * The current color, converted with RDC.toCcColor.
     */
    private int             colorCode;

    /**
     * Set by setPaint with a GradientPaint and cleared by setPaint with a Color; it is passed
     * with colorCode to every paint call.
     */
    private GradientPaint   gradientPaint;

    /**
     * Taken from context.buffer in the constructor; it is the buffer that all records of this
     * object are written to.
     */
    private ByteWriter writer;

    /**
     * Metrics for the last font accepted by setFont, resolved through the encoder's findFont;
     * getFontMetrics returns it as is, so it is null until setFont is given a new non-null font.
     */
    private FontMetrics fontMetrics2;

    /**
     * Position just after the record id last written by beginRecord; markTransformChanged measures
     * the record body from here, so records must not be nested.
     */
    private int recordStart;

    /**
     * 0 for the graphics built by the constructor, a positive number from the encoder for each
     * copy made by create, and -1 once dispose has run.
     */
    private int graphicsId; 

    /**
     * Scale-by-15 transform with the encoder origin, set only on a copy created from the graphics
     * whose id is 0; computeClipArea applies it to the shape before undoing the current transform.
     */
    private AffineTransform baseTransform;

    /**
     * Initialize
     * @param context the encoder whose buffer receives the records
     */
    CommandGraphics(ReportEncoder context) {
        this.context = context;
        this.writer = context.buffer;
    }

    /**
     * Writes the record id and remembers where the body starts; each call must be closed by
     * markTransformChanged once the body has been written.
     */
    private final void beginRecord(final int recordId) {
        writer.writeInt(recordId);
        recordStart = writer.position();
    }

    /**
     * Closes the record opened by beginRecord by passing its start and body size to patchLength;
     * with recordStart at 100 and the position at 108 after the body, the length given is 8.
     */
    private final void markTransformChanged() {
        writer.patchLength(recordStart, writer.position() - recordStart);
    }

    /**
     * Always returns 0, so the x coordinates it is added to are written unchanged.
     */
    private static int markClipChanged() {
        return 0;
    }

    /**
     * Always returns 0, so the y coordinates it is added to are written unchanged.
     */
    private static int offsetY() {
        return 0;
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#setColor(java.awt.Color)
	 */
	public final void setColor(Color c) {
        super.setColor(c);
        // Converted once here so each draw call can pass the stored code instead of a Color.
        colorCode = RDC.toCcColor(c);
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics2D#setPaint(java.awt.Paint)
	 */
	public final void setPaint(Paint paint) {
        super.setPaint(paint);
        // A Color replaces any gradient; the superclass passes it on to setColor.
        if (paint instanceof java.awt.Color) {
            gradientPaint = null;
        } else if (paint instanceof GradientPaint) {
            gradientPaint = (GradientPaint)paint;
        } else {
            // The superclass has already stored the paint, but gradientPaint keeps its previous
            // value and no record is written.
            unsupported("setPaint(" + paint.getClass().getName() + ")");
        }
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics2D#setComposite(java.awt.Composite)
	 */
	public final void setComposite(final Composite comp) {
        // An equal composite writes no record, so repeated calls with the same value don't grow
        // the buffer.
        if (comp.equals(getComposite())) {
            return;
        }
        super.setComposite(comp);
        if (comp instanceof AlphaComposite) {
            AlphaComposite ac = (AlphaComposite)comp;
            // Record 109 carries the Porter-Duff rule number followed by the alpha as a float.
            beginRecord(109);
            writer.writeInt(ac.getRule());
            writer.writeFloat(ac.getAlpha());
            markTransformChanged();
        } else {
            // Other composite types are still stored by the superclass but produce no record.
            unsupported("Composite class:" + comp.getClass().getName());
        }
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics2D#setStroke(java.awt.Stroke)
	 */
	public final void setStroke(final Stroke stroke2) {
        super.setStroke(stroke2);
        // Non-basic strokes are stored by the superclass only; no record is written for them and
        // unsupported isn't called.
        if (stroke2 instanceof BasicStroke) {
            BasicStroke bs = (BasicStroke)stroke2;
            context.setGraphicsId(graphicsId, writer);
            beginRecord(108);
            writer.writeFloat(bs.getLineWidth());
            writer.writeInt(bs.getEndCap());
            writer.writeInt(bs.getLineJoin());
            writer.writeFloat(bs.getMiterLimit());
            float[] dashArray = bs.getDashArray();
            // A null dash array is written as -1 and an empty one as 0, so the two cases stay
            // distinct; for both the loop below writes no floats.
            int dashCount = dashArray == null ? -1 : dashArray.length;
            writer.writeInt(dashCount);
            for (int i = 0; i < dashCount; i++) {
                writer.writeFloat(dashArray[i]);
            }
            writer.writeFloat(bs.getDashPhase());
            markTransformChanged();
        }
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#setFont(java.awt.Font)
	 */
	public final void setFont(final Font font) {
        Font currentFont = getFont();
        // Null or an equal font returns early, leaving fontMetrics2 and the superclass font
        // unchanged.
        if (font == null || font.equals(currentFont)){
          return;
        }

        // Metrics come from the font the encoder resolves for the same name, style and size, not
        // from the AWT font itself.
        fontMetrics2 = FontMetricsPool.getFontMetrics2(context.findFont(font.getName(), font.getStyle(), font.getSize()));
        super.setFont(font);
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#getFontMetrics()
	 */
	public final FontMetrics getFontMetrics() {
        return fontMetrics2;
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#drawLine(int, int, int, int)
	 */
	public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        // Graphics id and paint are set before beginRecord, so anything they write lands before
        // this record rather than inside its body.
        context.setGraphicsId(graphicsId, writer);
        context.setFillPaint(colorCode, gradientPaint, writer);
        beginRecord(32);
        int deltaX = markClipChanged();
        int deltaY = offsetY();
        writer.writeInt(x1 + deltaX);
        writer.writeInt(y1 + deltaY);
        writer.writeInt(x2 + deltaX);
        writer.writeInt(y2 + deltaY);
        markTransformChanged();
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#fillRect(int, int, int, int)
	 */
	public final void fillRect(final int x, final int y, final int width, final int height) {
        context.setGraphicsId(graphicsId, writer);
        context.setStrokePaint(colorCode, gradientPaint, writer);
        // Record 35 is written without beginRecord; the rectangle operands follow through
        // recordRect and writeRectOp.
        writer.writeInt(35);
        recordRect(x, y, width, height);
    }

    /**
     * Writes both gradient points as floats, both colors as RGB and the cyclic flag as 1 or 0; the
     * caller chooses the record id.
     */
    final void writeGradientPaint(final int recordId, final GradientPaint paint) {
        beginRecord(recordId);
        Point2D point = paint.getPoint1();
        writer.writeFloat((float)point.getX());
        writer.writeFloat((float)point.getY());
        writer.writeRgb(paint.getColor1().getRGB());
        point = paint.getPoint2();
        writer.writeFloat((float)point.getX());
        writer.writeFloat((float)point.getY());
        writer.writeRgb(paint.getColor2().getRGB());
        writer.writeInt(paint.isCyclic() ? 1 : 0);
        markTransformChanged();
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#drawRect(int, int, int, int)
	 */
	public final void drawRect(final int x, final int y, final int width, final int height) {
        context.setGraphicsId(graphicsId, writer);
        context.setFillPaint(colorCode, gradientPaint, writer);
        writer.writeInt(33);
        recordRect(x, y, width, height);
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#drawOval(int, int, int, int)
	 */
	public final void drawOval(final int x, final int y, final int width, final int height) {
        context.setGraphicsId(graphicsId, writer);
        context.setFillPaint(colorCode, gradientPaint, writer);
        writer.writeInt(41);
        recordRect(x, y, width, height);
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#fillOval(int, int, int, int)
	 */
	public final void fillOval(final int x, final int y, final int width, final int height) {
        context.setGraphicsId(graphicsId, writer);
        context.setStrokePaint(colorCode, gradientPaint, writer);
        writer.writeInt(42);
        recordRect(x, y, width, height);
    }

    /**
     * Shared by the rectangle and oval records; the offsets from the two helpers are both 0, so
     * the operands go out as given.
     */
    private final void recordRect(final int x, final int y, final int width, final int height) {
        ReportEncoder.writeRectOp(writer, x + markClipChanged(), y + offsetY(), width,
                height);
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#drawArc(int, int, int, int, int, int)
	 */
	public final void drawArc(int x, int y, int width, int height, final int startAngle,
            final int arcAngle) {
        context.setGraphicsId(graphicsId, writer);
        context.setFillPaint(colorCode, gradientPaint, writer);
        // Angles are passed on as the int degrees the Graphics contract uses.
        recordArc(43, x, y, width, height, startAngle, arcAngle);
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#fillArc(int, int, int, int, int, int)
	 */
	public final void fillArc(int x, int y, int width, int height, final int startAngle,
            final int arcAngle) {
        context.setGraphicsId(graphicsId, writer);
        context.setStrokePaint(colorCode, gradientPaint, writer);
        recordArc(44, x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Writes position, size, start angle and arc angle as one record closed with its length.
     */
    private final void recordArc(final int recordId, int x, int y, int width, int height,
            final int startAngle, final int arcAngle) {
        context.setGraphicsId(graphicsId, writer);
        beginRecord(recordId);
        writer.writeInt(x + markClipChanged());
        writer.writeInt(y + offsetY());
        writer.writeInt(width);
        writer.writeInt(height);
        writer.writeInt(startAngle);
        writer.writeInt(arcAngle);
        markTransformChanged();
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#drawPolygon(int[], int[], int)
	 */
	public final void drawPolygon(final int[] xPoints, final int[] yPoints, final int nPoints) {
        context.setGraphicsId(graphicsId, writer);
        context.setFillPaint(colorCode, gradientPaint, writer);
        writer.writeInt(38);
        writePoints(xPoints, yPoints, nPoints);
    }

    /**
     * Writes the point count, then each x,y pair, then passes the position of the count and the
     * bytes written from there to patchLength. Only the first nPoints entries of each array are
     * read; for nPoints 3 the body holds the count and six ints.
     */
    private final void writePoints(final int[] xPoints, final int[] yPoints, final int nPoints) {
        int sizeStart = writer.position();
        writer.writeInt(nPoints);
        int deltaX = markClipChanged();
        int deltaY = offsetY();
        for (int i = 0; i < nPoints; i++) {
            writer.writeInt(xPoints[i] + deltaX);
            writer.writeInt(yPoints[i] + deltaY);
        }
        writer.patchLength(sizeStart, writer.position() - sizeStart);
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#drawPolygon(java.awt.Polygon)
	 */
	public final void drawPolygon(final Polygon p) {
        // Uses npoints rather than the array lengths, since a Polygon's arrays can be longer than
        // the points in use.
        this.drawPolygon(p.xpoints, p.ypoints, p.npoints);
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#fillPolygon(int[], int[], int)
	 */
	public final void fillPolygon(final int[] xPoints, final int[] yPoints, final int nPoints) {
        context.setGraphicsId(graphicsId, writer);
        context.setStrokePaint(colorCode, gradientPaint, writer);
        writer.writeInt(39);
        writePoints(xPoints, yPoints, nPoints);
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#fillPolygon(java.awt.Polygon)
	 */
	public final void fillPolygon(final Polygon p) {
        this.fillPolygon(p.xpoints, p.ypoints, p.npoints);
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#drawString(java.lang.String, int, int)
	 */
	public final void drawString(final String s, final int x, final int y) {
        Font ourFont = getFont();
        int fontId = context.registerFont(ourFont.getName(), ourFont.getStyle(), ourFont.getSize());
        // The font is measured at 15 times its size and the result divided by 15, giving the width
        // in the units of the size: size 10 asks for 150, and a measured 900 becomes 60, with any
        // remainder dropped.
        FontDescriptor fdd = context.measureFont(ourFont.getName(), ourFont.getStyle(), ourFont.getSize()*15,null);
        int txtwidth = fdd.measureText(s) / 15;

        context.setGraphicsId(graphicsId, writer);
        // The font id is sent through setForeColor2 before the paint and before the text record
        // begins.
        context.setForeColor2(fontId, writer);
        context.setFillPaint(colorCode, gradientPaint, writer);
        beginRecord(31);
        writer.writeInt(x);
        writer.writeInt(y);
        // The constants 1 and 0, followed by the width twice, are fixed fields of the text record
        // layout.
        writer.writeInt(1);
        writer.writeInt(0);
        writer.writeInt(txtwidth);
        writer.writeInt(txtwidth);
        writer.writeString((CharSequence) s);
        markTransformChanged();

    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#dispose()
	 */
	public final void dispose() {
        // A graphics never made through create (id 0) or already disposed (id -1) writes nothing,
        // so dispose can be called more than once.
        if (graphicsId <= 0) {
            return;
        }
        context.setGraphicsId(graphicsId, writer);
        beginRecord(101);
        markTransformChanged();
        graphicsId = -1;
    }

    /* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	public final void finalize() {
    }

    /**
     * Writes the six matrix values of a transformation.
     * @param at the transformation to write
     */
    private final void writeTransformMatrix(final AffineTransform at) {
        // The order is scaleX, shearY, shearX, scaleY, translateX, translateY, the same order
        // AffineTransform.getMatrix uses.
        writer.writeDouble(at.getScaleX());
        writer.writeDouble(at.getShearY());
        writer.writeDouble(at.getShearX());
        writer.writeDouble(at.getScaleY());
        writer.writeDouble(at.getTranslateX());
        writer.writeDouble(at.getTranslateY());
    }

    /* (non-Javadoc)
	 * @see com.inet.report.BaseGraphics2D#beforeTransform(java.awt.geom.AffineTransform)
	 */
	protected final void beforeTransform(final AffineTransform at) {
        context.setGraphicsId(graphicsId, writer);
        // Record 104 carries the matrix passed to this hook; afterTransform writes the same layout
        // as record 103.
        beginRecord(104);
        writeTransformMatrix(at);
        markTransformChanged();
    }

    /* (non-Javadoc)
	 * @see com.inet.report.BaseGraphics2D#afterTransform(java.awt.geom.AffineTransform)
	 */
	protected final void afterTransform(final AffineTransform at) {
        context.setGraphicsId(graphicsId, writer);
        beginRecord(103);
        writeTransformMatrix(at);
        markTransformChanged();
    }

    /* (non-Javadoc)
	 * @see com.inet.report.BaseGraphics2D#setShape(java.awt.Shape)
	 */
	public final void setShape(final Shape s) {
        super.setShape(s);
        emitClip();
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics#setClip(java.awt.Shape)
	 */
	public final void setClip(final Shape s) {
        super.setClip(s);
        emitClip();
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics2D#clip(java.awt.Shape)
	 */
	public final void clip(final Shape s) {
        super.clip(s);
        emitClip();
    }

    /**
     * Builds the clip as an Area: the superclass shape mapped through baseTransform when set, then
     * through the inverse of the current transform, intersected with getClip when there is one. A
     * non-invertible current transform, such as a scale of 0, prints the stack trace and returns
     * null.
     */
    private Shape computeClipArea() {

        java.awt.geom.Area a = new java.awt.geom.Area(getShape());
        try {
            if (baseTransform != null)
                a.transform(baseTransform);
            a.transform(getTransformRef().createInverse());
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
            return null;
        }

        if (getClip() != null) {
            a.intersect(new java.awt.geom.Area(getClip()));
        }

        return a;
    }

    private final void emitClip() {

        Shape clip;
        // A null area means the transform could not be inverted, and no clip record is written.
        if ((clip = computeClipArea()) != null) {
            context.setGraphicsId(graphicsId, writer);
            beginRecord(105);
            writePath(clip);
            markTransformChanged();

        }
    }

    /**
     * Writes the winding rule, then for each segment its type followed by 2, 2, 4, 6 or 0 floats
     * for move, line, quad, cubic and close, and ends with -1. A triangle gives a move with two
     * floats, two lines with two floats each, a bare close type and the -1 marker.
     */
    private final void writePath(final Shape s) {
        // A null transform reads the shape's own coordinates; the current transform is not applied
        // here.
        PathIterator pi = s.getPathIterator(null);
        int windingRule = pi.getWindingRule();
        writer.writeInt(windingRule);
        // end write winding

        float[] coords = new float[6];
        while (!pi.isDone()) {

            int type = pi.currentSegment(coords);

            writer.writeInt(type);
            switch (type) {
            case PathIterator.SEG_MOVETO:
                writer.writeFloat(coords[0]);
                writer.writeFloat(coords[1]);
                break;
            case PathIterator.SEG_LINETO:
                writer.writeFloat(coords[0]);
                writer.writeFloat(coords[1]);
                break;
            case PathIterator.SEG_QUADTO:
                writer.writeFloat(coords[0]);
                writer.writeFloat(coords[1]);
                writer.writeFloat(coords[2]);
                writer.writeFloat(coords[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                writer.writeFloat(coords[0]);
                writer.writeFloat(coords[1]);
                writer.writeFloat(coords[2]);
                writer.writeFloat(coords[3]);
                writer.writeFloat(coords[4]);
                writer.writeFloat(coords[5]);
                break;
            case PathIterator.SEG_CLOSE:

                break;

            default:
                // PathIterator defines only the five types handled above, so this is reached only
                // by an iterator outside that contract.
                throw new RuntimeException("Unknown Shape Segment type:" + type);
            }
            pi.next();
        }

        writer.writeInt(-1);

    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics2D#draw(java.awt.Shape)
	 */
	public final void draw(final Shape s) {
        context.setGraphicsId(graphicsId, writer);
        context.setFillPaint(colorCode, gradientPaint, writer);
        beginRecord(106);
        writePath(s);
        markTransformChanged();
    }

    /* (non-Javadoc)
	 * @see java.awt.Graphics2D#fill(java.awt.Shape)
	 */
	public final void fill(final Shape s) {
        context.setGraphicsId(graphicsId, writer);
        context.setStrokePaint(colorCode, gradientPaint, writer);
        beginRecord(107);
        writePath(s);
        markTransformChanged();
    }

    /*
     * drawGlyphVector(java.awt.font.GlyphVector, float, float) - Render a
     * GlyphVector object within this Graphics2D context.
     */
    public final void drawGlyphVector(final GlyphVector g, float x, float y) {
        // Text drawn as glyphs goes out as a filled outline through fill, so no font record is
        // written for it.
        final Shape s = g.getOutline(x, y);
        this.fill(s);
    }

    /*
     * drawString(java.lang.String, float, float) - Renders the text of the
     * specified String, using the current text attribute state in the
     * Graphics2D context.
     */
    public final void drawString(String s, float x, float y) {

        // The cast truncates toward zero, so 3.7 becomes 3 and -1.5 becomes -1.
        this.drawString(s, (int) x, (int) y);
    }

    /*
     * drawString(java.text.AttributedCharacterIterator, float, float) - Renders
     * the text of the specified iterator applying its attributes in accordance
     * with the specification of the TextAttribute class.
     */
    public final void drawString(AttributedCharacterIterator iterator, float x, float y) {
        // Routes to the int version, which reports the call as unsupported.
        this.drawString(iterator, (int) x, (int) y);
    }

    /*
     * drawString(java.text.AttributedCharacterIterator, int, int) - Renders the
     * text of the specified iterator applying its attributes in accordance with
     * the specification of the TextAttribute class.
     */
    public final void drawString(AttributedCharacterIterator iterator, int x, int y) {
        unsupported("drawString with AttributedCharacterIterator");
    }

    /*
     * drawRenderedImage(java.awt.image.RenderedImage, java.awt.geom.AffineTransform)
     * Renders a RenderedImage, applying a transform from image space into user
     * space before drawing.
     */
    public final void drawRenderedImage(RenderedImage img, AffineTransform xform) {

        // The transform is copied, xform is appended, the image is written at 0,0 in its own size,
        // and the copy is restored so later calls are unaffected.
        AffineTransform existing = getTransform();
        transform(xform);
        byte[] bytes = com.inet.report.encode.PngEncoder.toPngBytes(img);
        recordImage(bytes, 0, 0, img.getWidth(), img.getHeight(), 1);
        setTransform(existing);

    }

    /*
     * drawRenderableImage(java.awt.image.renderable.RenderableImage,
     * java.awt.geom.AffineTransform) - Renders a RenderableImage, applying a
     * transform from image space into user space before drawing.
     */
    public final void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        this.drawRenderedImage(img.createDefaultRendering(), xform);
    }

    /*
     * drawImage(java.awt.image.BufferedImage, java.awt.image.BufferedImageOp,
     * int, int) - Draws a BufferedImage; the BufferedImageOp is not applied.
     */
    public final void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {

        // The op argument is not applied; the image is written as is, at its own size.
        byte[] imgbytes = com.inet.report.encode.PngEncoder.toPngBytes((RenderedImage) img);
        recordImage(imgbytes, x, y, img.getWidth(), img.getHeight(), 1);

    }

    /*
     * drawImage(java.awt.Image, java.awt.geom.AffineTransform,
     * java.awt.image.ImageObserver) - Renders an image, applying a transform
     * from image space into user space before drawing.
     */
    public final boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {

        
        // Same save, apply and restore pattern as drawRenderedImage; it returns true because the
        // image is encoded at once.
        AffineTransform existing = getTransform();
        transform(xform);
        drawImage(img, 0, 0, obs);
        setTransform(existing);
        
        return true;
    }

    
    /*
     * copyArea(int, int, int, int, int, int) - Copies an area of the component
     * by a distance specified by dx and dy.
     */
    public final void copyArea(int x, int y, int width, int height, int dx, int dy) {
        this.unsupported("copyArea");
    }

    /*
     * drawRoundRect(int, int, int, int, int, int) - Draws an outlined round-
     * cornered rectangle using this graphics context's current color.
     */
    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        // Unlike the rectangle and oval records, these coordinates are written without the offset
        // helpers.
        context.setGraphicsId(graphicsId, writer);
        context.setFillPaint(colorCode, gradientPaint, writer);
        beginRecord(46);
        writer.writeInt(x);
        writer.writeInt(y);
        writer.writeInt(width);
        writer.writeInt(height);
        writer.writeInt(arcWidth);
        writer.writeInt(arcHeight);
        markTransformChanged();
    }

    /*
     * fillRoundRect(int, int, int, int, int, int) - Fills the specified rounded
     * corner rectangle with the current color.
     */
    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        context.setGraphicsId(graphicsId, writer);
        context.setStrokePaint(colorCode, gradientPaint, writer);
        beginRecord(47);
        writer.writeInt(x);
        writer.writeInt(y);
        writer.writeInt(width);
        writer.writeInt(height);
        writer.writeInt(arcWidth);
        writer.writeInt(arcHeight);
        markTransformChanged();
    }

    /*
     * drawPolyline(int[], int[], int) - Draws a sequence of connected lines
     * defined by arrays of x and y coordinates.
     */
    public final void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        this.unsupported("drawPolyline");
    }

    /*
     * create() - Creates a new Graphics object that is a copy of this
     * Graphics object.
     */
    public final Graphics create() {
        try {
            // The encoder is pointed at this graphics' id before cloning; copyStateFrom then gives
            // the clone its own id and creation record. If cloning is refused the trace is printed
            // and null is returned.
            context.setGraphicsId(graphicsId, writer);
            final CommandGraphics clone = (CommandGraphics) this.clone();
            clone.copyStateFrom(this);
            return clone;

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Assigns a new graphics id to this copy and writes its creation record.
     * @param that the graphics this one was cloned from
     */
    private void copyStateFrom(CommandGraphics that) {
        // Ids come from the encoder's pageCount4, pre-incremented, so a counter of 0 gives the
        // first copy id 1; the encoder's graphicsId is set to it before record 100 announces the
        // new id.
        this.graphicsId = ++this.context.pageCount4;
        this.context.graphicsId = this.graphicsId;

        beginRecord(100);
        writer.writeInt(this.graphicsId);
        markTransformChanged();
        // Only a copy of the graphics with id 0 gets the base transform, a scale of 15 on both
        // axes with the encoder origin as translation, applied through transform so later drawing
        // happens in that space.
        if (that.graphicsId == 0) {
            baseTransform = new AffineTransform(15.0F, 0.0F, 0.0F, 15.0F, context.originX, context.originY);
            this.transform(baseTransform); // use the report's transform
        }
    }

    
    public final boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        byte[] bytes = com.inet.report.encode.PngEncoder.toPngBytes(img);
        // The observer-based getters return -1 while an image's size is unknown, and recordImage
        // then writes nothing.
        recordImage(bytes, x, y, img.getWidth(observer), img.getHeight(observer), 1);
        return true;
    }

    public final boolean drawImage(Image img,
                             int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2,
                             ImageObserver observer) {
        
        // The source corners become crop arguments as width minus sx2 and height minus sy2; a
        // 100-wide image with sx2 80 passes 20, and the crop is drawn into a dx2-dx1 by dy2-dy1
        // box.
        Image crop = ReportLogger.cropImage(img, sx1, sy1, img.getWidth(observer)-sx2, img.getHeight(observer)-sy2);
        return drawImage(crop, dx1, dy1, dx2 - dx1, dy2 - dy1, observer);
    }

    public final boolean drawImage(Image img, int x, int y,
                             int width, int height, ImageObserver observer) {
        byte[] bytes = com.inet.report.encode.PngEncoder.toPngBytes(img);
        recordImage(bytes, x, y, width, height, 1);
        return true;
    }

    public final boolean drawImage(Image img,
                             int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2,
                             Color bgcolor,
                             ImageObserver observer) {
        // The background is filled by swapping colorCode around the fill call and restoring it, so
        // the caller's color is unchanged afterwards.
        int tempColorCode = this.colorCode;
        colorCode = RDC.toCcColor(bgcolor);
        fill(new Rectangle(dx1, dy1, dx2 - dx1, dy2 - dy1));
        colorCode = tempColorCode;
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    public final boolean drawImage(Image img, int x, int y, int width, int height,
                         Color bgcolor, ImageObserver observer) {

        // Same background fill as above, then the image is written into the same box.
        int tempColorCode = this.colorCode;
        colorCode = RDC.toCcColor(bgcolor);
        fill(new Rectangle(x, y, width, height));
        colorCode = tempColorCode;
        byte[] bytes = com.inet.report.encode.PngEncoder.toPngBytes(img);
        recordImage(bytes, x, y, width, height, 1);
        return true;
    }

    public final boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return this.drawImage(img, x, y, img.getWidth(observer), img.getHeight(observer), bgcolor, observer);
    }

    
    
    /**
     * Writes an image record; nothing is written for an empty width or height.
     */
    final void recordImage(byte[] imgbytes, int x, int y, int width, int height, int format) {
        // The graphics id is selected even when the size check below then writes nothing.
        context.setGraphicsId(graphicsId, writer);

        if (width <= 0 || height <= 0)
            return;

        beginRecord(36);
        writer.writeInt(x); // x
        writer.writeInt(y); // y
        writer.writeInt(width);
        writer.writeInt(height);
        // Four zero ints sit between the size and the format in the image record layout.
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(format);
        // The byte count is written ahead of the image data.
        writer.writeInt(imgbytes.length);
        writer.write(imgbytes);
        markTransformChanged();

    }

    

}
