/*
 * Translates Java2D drawing calls into PDF content-stream operators for one rectangular region of
 * a page. The constructor installs a scaled, y-flipped base transform, clips to the region and
 * opens two saved states, which the first dispose of that instance closes again; rollback instead
 * cuts the buffer back to where this graphics began. Setters keep currentState in step with the
 * transform, clip, paint and stroke, and every drawing call first runs beginOperation so the
 * needed state operators are written before the path, text or image. Copies made by create share
 * the stream and states but start inactive, so their dispose writes nothing.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.BaseGraphics2D;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.BidiUtils;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.ReportFontMetrics;
import com.inet.report.renderer.pdf.model.ContentStream;
import com.inet.report.renderer.pdf.model.FlateImage;
import com.inet.report.renderer.pdf.model.FontResource;
import com.inet.report.renderer.pdf.model.ImageXObject;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.TwipsConverter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;
import java.text.AttributedCharacterIterator;

/**
 * Graphics implementation that writes its drawing operations into a PDF content stream.
 */
public class PdfGraphics2D extends BaseGraphics2D {

    private PdfDocument context;
    private PdfPage document;
    private ContentStream contentStream;
    /**
     * baseState and currentState are both built from defaultState; beginOperation hands
     * currentState to baseState.applyTo, while currentState gathers the transform, clip, paint and
     * stroke set on this graphics.
     */
    private GraphicsState baseState;
    private GraphicsState defaultState;
    private GraphicsState currentState;
    /**
     * True only for an instance made by the public constructor, until dispose or rollback; copies
     * from create start false.
     */
    private boolean active;
    /**
     * Buffer length before this graphics wrote anything, so rollback can drop the opening comment,
     * clip and all drawing at once.
     */
    private int initialLength;

    public PdfGraphics2D(PdfPage document, ContentStream contentStream, double x, double y, double width, double height) {
        this.document = document;
        this.contentStream = contentStream;

        context = document.getContext();
        active = true;
        // Taken before the opening comment is written, so a rollback removes that comment too.
        initialLength = contentStream.getBuffer().getLength();
        defaultState = new GraphicsState();
        defaultState.setPaint(Color.BLACK, null);
        defaultState.setLineCap(ContentStream.CapStyle.BUTT_CAP);
        defaultState.setDash(new float[0], 0);
        defaultState.setLineJoin(ContentStream.JoinStyle.MITER);
        defaultState.setLineWidth(1);
        baseState = new GraphicsState(document, defaultState, defaultState);
        currentState = new GraphicsState(document, defaultState, defaultState);
        currentState.setPaint(getPaint(), getComposite());
        // Scales by 0.75 and negates y around the origin (x, y); a user point (100, 40) lands at
        // (x + 75, y - 30).
        AffineTransform baseTransform = new AffineTransform(0.75, 0, 0, -0.75, x, y);
        // Stored straight into the base class field and mirrored into currentState on the next
        // line.
        getTransformField().setTransform(baseTransform);
        currentState.transform(baseTransform);
        contentStream.writeComment("graphics [[[[");
        // The first save encloses the clip and the second sits inside it; dispose restores both in
        // reverse order.
        contentStream.saveState();
        // Starting at y + height with a negative height, the rectangle spans y to y + height in
        // stream coordinates.
        contentStream.appendShape(new Rectangle2D.Double(x, y + height, width, -height));
        contentStream.clipPath();
        // Ends the path without painting it, so the rectangle only sets the clip and draws
        // nothing.
        contentStream.endPath();
        contentStream.saveState();
        // The listener gets the buffer after the opening comment, saves and clip have been
        // written.
        if (context.getGraphicsListener() != null) {
            context.getGraphicsListener().onGraphicsStart(contentStream.getBuffer());
        }
    }

    /**
     * Used by create: shares document, stream, baseState and defaultState but builds its own
     * currentState from the source's.
     */
    private PdfGraphics2D(PdfGraphics2D clone) {
        context = clone.context;
        document = clone.document;
        contentStream = clone.contentStream;
        context = clone.context;
        active = false;
        baseState = clone.baseState;
        defaultState = clone.defaultState;
        currentState = new GraphicsState(document, defaultState, clone.currentState);
        // Transform, paint, clip and stroke are re-applied through the setters so the new
        // currentState picks them up.
        getTransformField().setTransform(clone.getTransformField());
        currentState.transform(getTransformField());
        setPaint(clone.getPaint());
        setClip(clone.getClip());
        setStroke(clone.getStroke());
    }

    public void dispose() {
        // A copy, a rolled-back instance or one already disposed writes nothing here.
        if (!active) {
            return;
        }
        active = false;
        // These two restores match the two saves in the constructor; the second removes the region
        // clip.
        contentStream.restoreState();
        contentStream.restoreState();
        contentStream.writeComment("]]]] graphics");
        if (context.getGraphicsListener() != null) {
            context.getGraphicsListener().onGraphicsEnd(contentStream.getBuffer());
        }
    }

    /**
     * Left empty: setTransform and transform below update currentState themselves once the base
     * class has changed the transform.
     */
    @Override
    protected void onSetTransform(AffineTransform t) {
    }

    @Override
    protected void onConcatenateTransform(AffineTransform t) {
    }

    @Override
    public void setTransform(AffineTransform t) {
        super.setTransform(t);
        // currentState receives the whole combined transform held in the field, not just t.
        currentState.transform(getTransformField());
    }

    @Override
    public void transform(AffineTransform t) {
        super.transform(t);
        currentState.transform(getTransformField());
    }

    public void draw(Shape s) {

        // Only a BasicStroke maps onto the PDF line settings kept by markStrokeDirty; any other
        // stroke is turned into its outline and filled, so it is painted with the fill state.
        if (getStroke() instanceof BasicStroke) {
            contentStream.writeComment("draw " + s + " [[");
            beginOperation(3);
            contentStream.appendShape(s);
            contentStream.strokePath();
            contentStream.writeComment("]] draw");
        } else {
            contentStream.writeComment("draw stroked shape [[");
            fill(getStroke().createStrokedShape(s));
            contentStream.writeComment("]] draw stroked shape");
        }
    }

    public void fill(Shape s) {
        contentStream.writeComment("fill " + s + " [[");
        beginOperation(1);
        // The value appendShape returns is passed to fillPath, whereas fillRect passes false
        // directly.
        contentStream.fillPath(contentStream.appendShape(s));
        contentStream.writeComment("]] fill");
    }

    public void clip(Shape s) {
        super.clip(s);
        currentState.clip(s);
    }

    public void setClip(Shape s) {
        super.setClip(s);
        currentState.setClip(s);
    }

    @Override
    protected void markStrokeDirty() {
        super.markStrokeDirty();
        Stroke stroke = getStroke();
        if (stroke instanceof BasicStroke) {
            BasicStroke basicStroke = (BasicStroke)stroke;
            switch (basicStroke.getEndCap()) {
            case BasicStroke.CAP_BUTT:
                currentState.setLineCap(ContentStream.CapStyle.BUTT_CAP);
                break;
            case BasicStroke.CAP_ROUND:
                currentState.setLineCap(ContentStream.CapStyle.ROUND_CAP);
                break;
            case BasicStroke.CAP_SQUARE:
                currentState.setLineCap(ContentStream.CapStyle.SQUARE_CAP);
                break;
            }
            switch (basicStroke.getLineJoin()) {
            case BasicStroke.JOIN_MITER:
                currentState.setLineJoin(ContentStream.JoinStyle.MITER);
                break;
            case BasicStroke.JOIN_ROUND:
                currentState.setLineJoin(ContentStream.JoinStyle.ROUND);
                break;
            case BasicStroke.JOIN_BEVEL:
                currentState.setLineJoin(ContentStream.JoinStyle.BEVEL);
                break;
            }
            currentState.setLineWidth(basicStroke.getLineWidth());
            currentState.setDash(basicStroke.getDashArray(), basicStroke.getDashPhase());
        }
    }

    @Override
    protected void markPaintDirty() {
        super.markPaintDirty();
        // The composite travels with the paint so applyTo sees both.
        currentState.setPaint(getPaint(), getComposite());
    }

    /**
     * Writes the state changes needed for the given operation type to the content stream.
     */
    private void beginOperation(int type) {
        baseState.applyTo(currentState, contentStream, type);
    }

    public void drawString(String str, int x, int y) {
        drawString(str, (float)x, (float)y);
    }

    public void drawString(String str, float x, float y) {
        // State is written with the fill type before both branches, including the TextLayout one.
        beginOperation(1);
        // Devanagari text is shaped by TextLayout, which draws back through this graphics instead
        // of going out as a PDF text object.
        if (BidiUtils.containsDevanagari(str)) {
            new TextLayout(str, getFont(), getFontRenderContext()).draw(this, x, y);
            return;
        }
        contentStream.beginText();
        Font font = getFont();
        // The size is converted from points to twips, so a 12 pt font gives 240, and that value is
        // used both to look up the font resource and in setFont.
        int fs = TwipsConverter.toTwipsFromPoints(font.getSize2D());
        FontResource fr = context.getFontManager().getFontResource(font.getName(), font.getStyle(), fs, str, document);
        // Render mode 2 fills and strokes the glyphs, so the 0.12 stroke width thickens them for
        // fonts that need synthetic bold; the mode is set on every call so it never carries over
        // to the next string.
        if (fr.needsFakeBold()) {
            contentStream.setTextStrokeWidth(0.12);
            contentStream.setTextRenderMode(2);
        } else {
            contentStream.setTextRenderMode(0);
        }
        // Right-to-left text is reordered before showText writes it.
        if (BidiUtils.containsRtl(str)) {
            str = BidiUtils.reorderBidi(str, null, true);
        }
        Object tracking = font.getAttributes().get(TextAttribute.TRACKING);
        // Character spacing is set for every string; it is zero unless a Float tracking value is given.
        if (tracking instanceof Float) {
            contentStream.setCharSpacing(((Float)tracking).floatValue());
        } else {
            contentStream.setCharSpacing(0f);
        }
        // The second y flip cancels the one in the base transform so glyphs stand upright, with
        // (x, y) as the baseline origin.
        AffineTransform tx = new AffineTransform(1, 0, 0, -1, x, y);
        if (fr.needsItalicTransform()) {
            // The italic shear is concatenated after the flip, only for resources that ask for a
            // synthetic italic.
            tx.concatenate(PdfConstants.italicTransform);
        }
        contentStream.setFont(fr.getKey(), fs);
        contentStream.setTextMatrix(tx);
        contentStream.showText(str, fr);
        contentStream.endText();
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iterator, (float)x, (float)y);
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        unsupportedOperation("GraphicsPDF.drawString(AttributedCharacterIterator)");
    }

    public void drawGlyphVector(GlyphVector g, float x, float y) {
        // The glyphs become filled outlines, not PDF text.
        fill(g.getOutline(x, y));
    }

    public Graphics create() {
        return new PdfGraphics2D(this);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        // Writes moveTo and lineTo straight to the stream without building a Shape.
        beginOperation(3);
        contentStream.moveTo(x1, y1);
        contentStream.lineTo(x2, y2);
        contentStream.strokePath();
    }

    public void fillRect(int x, int y, int width, int height) {
        beginOperation(1);
        contentStream.appendRect(x, y, width, height);
        contentStream.fillPath(false);
    }

    public void drawRect(int x, int y, int width, int height) {
        beginOperation(3);
        contentStream.appendRect(x, y, width, height);
        contentStream.strokePath();
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        fill(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        draw(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
    }

    public void drawOval(int x, int y, int width, int height) {
        draw(new Ellipse2D.Double(x, y, width, height));
    }

    public void fillOval(int x, int y, int width, int height) {
        fill(new Ellipse2D.Double(x, y, width, height));
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // PIE closes the arc through its center for filling, whereas drawArc leaves it OPEN.
        fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        GeneralPath gp = new GeneralPath();
        // Index 0 is read before nPoints is checked, so an empty array throws even when nPoints is
        // 0.
        gp.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < nPoints; i++) {
            gp.lineTo(xPoints[i], yPoints[i]);
        }
        draw(gp);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        draw(new Polygon(xPoints, yPoints, nPoints));
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        fill(new Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        drawImage(op.filter(img, null), x, y, null);
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return drawImage(img, x, y, img.getWidth(observer), img.getHeight(observer), observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        // imageMatrix maps the unit square a PDF image is painted in onto the width by height box
        // at (x, y).
        writeImage(img, imageMatrix(x, y, width, height));
        return true;
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return drawImage(img, x, y, img.getWidth(observer), img.getHeight(observer), bgcolor, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        // The current color is saved, used for the background rectangle and then put back, so the
        // image is drawn over bgcolor without changing later paint.
        Color und = getColor();
        setColor(bgcolor);
        fillRect(x, y, width, height);
        setColor(und);
        return drawImage(img, x, y, width, height, observer);
    }

    public boolean drawImage(Image img, int dx, int dy, int wx, int wy, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return drawImage(img, dx, dy, wx, wy, sx1, sy1, sx2, sy2, null, observer);
    }

    /**
     * wx and wy are the far corner of the target, not a size: dx 10 and wx 110 give a 100 wide
     * image. The source region sx1..sx2, sy1..sy2 is copied into a buffer of its own size first.
     */
    public boolean drawImage(Image img, int dx, int dy, int wx, int wy, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        int iw = sx2 - sx1;
        int ih = sy2 - sy1;
        ImageUtils.loadImage(img);
        BufferedImage buffer = (BufferedImage)ImageUtils.createImage(iw, ih);
        buffer.createGraphics().drawImage(img, 0, 0, iw, ih, sx1, sy1, sx2, sy2, observer);
        if (bgcolor != null) {
            Color und = getColor();
            setColor(bgcolor);
            fillRect(dx, dy, wx - dx, wy - dy);
            setColor(und);
        }
        return drawImage(buffer, dx, dy, wx - dx, wy - dy, null);
    }

    public boolean drawImage(Image img, AffineTransform tx, ImageObserver observer) {
        AffineTransform itx = new AffineTransform(tx);
        // tx is applied after the unit-square matrix, so it acts on image pixel coordinates.
        itx.concatenate(imageMatrix(0, 0, img.getWidth(observer), img.getHeight(observer)));
        writeImage(img, itx);
        return true;
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform tx) {
        AffineTransform itx = new AffineTransform(tx);
        itx.concatenate(imageMatrix(0, 0, img.getWidth(), img.getHeight()));
        writeImage(ImageXObject.renderToBufferedImage(img), itx);
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform tx) {
        drawRenderedImage(img.createDefaultRendering(), tx);
    }

    private void writeImage(Image img, AffineTransform tx) {
        beginOperation(0);
        ImageXObject image;
        // Flate compression is tried first; an IOException or ImageException falls back to a plain
        // ImageXObject.
        try {
            image = FlateImage.fromImage(context, img, -1);
        } catch (IOException | ImageXObject.ImageException ex) {
            image = new ImageXObject(context, img);
        }
        // The image is registered on the page before being drawn.
        document.addImage(image);
        contentStream.writeComment("drawImage() [[ ");
        // tx is placed inside its own save and restore so it does not affect later drawing.
        contentStream.saveState();
        contentStream.transform(tx);
        contentStream.drawXObject(image.getKey());
        contentStream.restoreState();
        contentStream.writeComment("]] drawImage()");
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        unsupportedOperation("copyArea()");
    }

    private static AffineTransform imageMatrix(int x, int y, int width, int height) {
        // Example: (10, 20, 100, 50) sends unit point (0, 1), where the image's top row is, to
        // (10, 20) and (1, 0) to (110, 70), so the top row lands at y under the downward user y
        // axis.
        return new AffineTransform(width, 0, 0, -height, x, y + height);
    }

    public void rollback() {
        // Since the saves written by the constructor are cut off, active is cleared so a later
        // dispose does not write restores without matching saves; the listener is not told.
        contentStream.getBuffer().setLength(initialLength);
        active = false;
    }

    public static void unsupportedOperation(String operation) {
        BaseGraphics2D.unsupportedOperation(operation);
    }

    public FontMetrics getFontMetrics(Font font) {
        try {
            // Unlike drawString, the size is taken as integer pixels and converted to twips, and
            // the lookup is made with an empty string of text.
            ReportFont pdfFont = context.getFontManager().getReportFont(font.getName(), font.getStyle(), TwipsConverter.toTwipsFromPixels(font.getSize()), "", document);
            return new ReportFontMetrics(pdfFont);
        } catch (ReportException ex) {
            // On a ReportException the error is logged and the base class metrics are returned
            // instead.
            BaseUtils.error("Cannot create FontMetrics for font " + font + ". Using default.");
            BaseUtils.error(ex);
            return super.getFontMetrics(font);
        }
    }
}
