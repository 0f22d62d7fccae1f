/*
 * Records Graphics2D calls as a list of commands instead of painting them, so the drawing can
 * later be replayed onto a real Graphics2D, written to a DataOutput or dumped as text. Each
 * override checks its arguments and often updates the state held by GraphicsBase through super. It
 * then boxes its arguments into an ArrayList and appends them to the GraphicsCommandList, together
 * with the issuing graphics' id and an operation code. Graphics made by create() get a non-zero
 * id, so only the root with id 0 may replay or write the list. Transforms from getTransform() and
 * clips from getClip() are registered by index, so later set calls can refer back to them.
 */
package com.inet.graphics.buffered;

import com.inet.annotations.InternalApi;
import com.inet.graphics.GraphicsBase;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Map;

/**
 * A Graphics2D implementation which records all changes and upload it only on request to another Graphics2D implementation.
 * <br><b>This class is only internal API.</b>
 */
@InternalApi
public class BufferedGraphics2D extends GraphicsBase {

    /**
     * Receives every recorded command. getGraphicsProvider hands it out, and the second
     * constructor adopts an existing list instead of creating one.
     */
    private final GraphicsCommandList commandList;

    /**
     * Id stamped on every command this instance records. 0 marks the root graphics, and create()
     * gives each copy the next id from the command list. drawTo and writeTo refuse to run unless
     * the id is 0.
     */
    private int id = 0;

    /**
     * Source of font metrics that getFontMetrics asks first. The recording constructor stores
     * whatever provider the caller passes, without a check.
     */
    private final FontMetricsProvider metricsProvider;

    /**
     * A constructor for the case that the commands should be recorded
     * 
     * @param metricsProvider provider for font metrics.
     */
    public BufferedGraphics2D(FontMetricsProvider metricsProvider) {
        // Starts an empty command list, so a graphics built this way is a root with id 0 that
        // records from scratch.
        commandList = new GraphicsCommandList();
        this.metricsProvider = metricsProvider;
    }

    /**
     * A constructor for the case that the commands are upload.
     * 
     * @param provider the existing command list
     */
    public BufferedGraphics2D(GraphicsCommandList provider) {
        // No provider is passed to this constructor, so metrics come from the default AWT toolkit
        // for whatever font is requested.
        metricsProvider = new FontMetricsProvider() {
            @Override
            public FontMetrics getFontMetrics(Font font) {
                return Toolkit.getDefaultToolkit().getFontMetrics(font);
            }
        };
        // The given list is used as is, so commands recorded through this instance are appended to
        // it.
        commandList = provider;
    }

    /**
     * Get the command list of this graphics
     * 
     * @return the command list
     */
    public GraphicsCommandList getGraphicsProvider() {
        return commandList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addRenderingHints(Map hints) {
        // The null check comes before super, so a null map fails with this message and nothing is
        // recorded or changed.
        if (hints == null) {
            throw new IllegalArgumentException("Map ist null");
        }
        // super keeps the local hint state current for getRenderingHint. The map object itself
        // becomes the only parameter of the command.
        super.addRenderingHints(hints);
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(hints);
        commandList.addCommand(getId(), RenderCommand.Operation.ADD_RENDERING_HINTS, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clip(Shape s) {
        // super updates the local clip state first. The recorded shape is a copy, so later changes
        // the caller makes to s do not alter the command.
        super.clip(s);
        if (s == null) {
            throw new IllegalArgumentException("Shape ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(cloneShape(s));
        commandList.addCommand(getId(), RenderCommand.Operation.CLIP, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(Shape s) {
        // Drawing changes no graphics state, so super is not called here; only a copy of the shape
        // is recorded as a DRAW command.
        if (s == null) {
            throw new IllegalArgumentException("Shape ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(cloneShape(s));
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        if (g == null) {
            throw new IllegalArgumentException("GlyphVector ist null");
        }
        // only the outline of the glyphs is recorded
        Shape shape = g.getOutline(x, y);
        // The outline has already been placed at x, y, so the command becomes an ordinary FILL of
        // a shape, and replaying it needs neither the GlyphVector nor its font.
        fill(shape);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        // Only the transform is checked; img and obs are stored exactly as passed, including when
        // null.
        if (xform == null) {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(img);
        parameter.add(xform);
        parameter.add(obs);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_IMAGE_WITH_XFORM, parameter);
        // Returns true because the image is only queued. Its loading state is never examined.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(img);
        parameter.add(op);
        // x and y follow img and op as boxed Integers, giving the layout [img, op, x, y].
        addInts(parameter, x, y);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_IMAGE_WITH_BUFF_IMG, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        if (xform == null) {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
        // The transform is stored as passed, without the clone that transformImpl makes.
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(img);
        parameter.add(xform);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_RENDERABLE_IMAGE, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        if (xform == null) {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(img);
        parameter.add(xform);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_RENDERED_IMAGE, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString(String str, int x, int y) {
        // The int and float overloads record different operation codes, so replay can tell Integer
        // from Float coordinates. For example, drawString("A", 10, 20) records ["A", 10, 20] as
        // DRAW_STRING_WITH_INT.
        if (str == null) {
            throw new IllegalArgumentException("String ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(str);
        addInts(parameter, x, y);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_STRING_WITH_INT, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString(String s, float x, float y) {
        if (s == null) {
            throw new IllegalArgumentException("String ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(s);
        // addFloats boxes the coordinates as Float. For example, x = 1.5f and y = 2f give [s,
        // 1.5f, 2.0f].
        addFloats(parameter, x, y);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_STRING_WITH_FLOAT, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        // Attributed text is not recorded. The call is handed to throwNotSupported with a
        // description of the overload.
        throwNotSupported("drawString with AttributedCharacterIterator");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        throwNotSupported("drawString with AttributedCharacterIterator");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fill(Shape s) {
        // Every fill lands here as one FILL command holding a copied shape, including glyph
        // outlines from drawGlyphVector.
        if (s == null) {
            throw new IllegalArgumentException("Shape ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(cloneShape(s));
        commandList.addCommand(getId(), RenderCommand.Operation.FILL, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        // Both rect and s must be non-null. onStroke is autoboxed to Boolean as the third
        // parameter.
        if (rect == null || s == null) {
            throw new IllegalArgumentException("null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(rect);
        parameter.add(s);
        parameter.add(onStroke);
        commandList.addCommand(getId(), RenderCommand.Operation.HIT, parameter);
        // No intersection is computed. The query is only recorded, and true is returned whatever
        // rect and s are.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackground(Color color) {
        // Recorded on every call, even when the colour does not change. No null check is made
        // here.
        super.setBackground(color);
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(color);
        commandList.addCommand(getId(), RenderCommand.Operation.SET_BACKGROUND, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setComposite(Composite comp) {
        // Only AlphaComposite is recorded; any other Composite class goes to throwNotSupported.
        if (comp instanceof AlphaComposite) {
            // This is a reference comparison: passing the current instance again records nothing,
            // while an equal but distinct AlphaComposite is recorded.
            if (comp != getComposite()) {
                super.setComposite(comp);
                ArrayList<Object> parameter = new ArrayList<Object>();
                parameter.add(comp);
                commandList.addCommand(getId(), RenderCommand.Operation.SET_COMPOSITE, parameter);
            }
        } else {
            throwNotSupported("Composite class:" + comp.getClass().getName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaint(Paint paint) {
        if (paint == null) {
            throw new IllegalArgumentException("Paint ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(paint);
        // Same-instance check: repeating the current paint object records nothing, but an equal,
        // separately created paint is recorded.
        if (paint == getPaint()) {
            return;
        }
        super.setPaint(paint);
        // The operation code tells replay what kind of paint the parameter holds. Color is tested
        // before the Serializable fallback because Color implements Serializable and would
        // otherwise end up as SET_PAINT_CUSTOM.
        if (paint instanceof GradientPaint) {
            commandList.addCommand(getId(), RenderCommand.Operation.SET_GRADIENT_PAINT, parameter);
        } else if (paint instanceof RadialGradientPaint) {
            commandList.addCommand(getId(), RenderCommand.Operation.SET_RADIAL_GRADIENT_PAINT, parameter);
        } else if (paint instanceof LinearGradientPaint) {
            commandList.addCommand(getId(), RenderCommand.Operation.SET_LINEAR_GRADIENT_PAINT, parameter);
        } else if (paint instanceof TexturePaint) {
            commandList.addCommand(getId(), RenderCommand.Operation.SET_TEXTURE_PAINT, parameter);
        } else if (paint instanceof Color) {
            commandList.addCommand(getId(), RenderCommand.Operation.SETPAINT, parameter);
        } else if (paint instanceof Serializable) {
            // Any other paint class is recorded as custom only if it implements Serializable;
            // otherwise it goes to throwNotSupported after super has already stored it.
            commandList.addCommand(getId(), RenderCommand.Operation.SET_PAINT_CUSTOM, parameter);
        } else {
            throwNotSupported("setPaint(" + paint.getClass().getName() + ")");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        // isCompatibleValue rejects values the key does not accept, such as a String for
        // KEY_ANTIALIASING. The null key is tested first, so the method is never called on null.
        if (hintKey == null || (!hintKey.isCompatibleValue(hintValue))) {
            throw new IllegalArgumentException("Value is not compatible, Key: " + hintKey + " Value: " + hintValue);
        }
        // An identity comparison is enough for the shared constant values of standard hints, so
        // setting the current value again records nothing.
        if (getRenderingHint(hintKey) == hintValue) {
            return;
        }
        super.setRenderingHint(hintKey, hintValue);
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(hintKey);
        parameter.add(hintValue);
        commandList.addCommand(getId(), RenderCommand.Operation.SET_RENDERING_HINT, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRenderingHints(Map<?, ?> hints) {
        if (hints == null) {
            throw new IllegalArgumentException("Map ist null");
        }
        // This replaces the hints rather than merging them as addRenderingHints does. Both record
        // the map itself as their only parameter.
        super.setRenderingHints(hints);
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(hints);
        commandList.addCommand(getId(), RenderCommand.Operation.SET_RENDERING_HINTS, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStroke(Stroke s) {
        if (s == null) {
            throw new IllegalArgumentException("Stroke ist null");
        }
        // super stores the stroke before the type check. Only a BasicStroke produces a SET_STROKE
        // command.
        super.setStroke(s);
        if (s instanceof BasicStroke) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add(s);
            commandList.addCommand(getId(), RenderCommand.Operation.SET_STROKE, parameter);
        } else {
            throwNotSupported("setStroke(" + s.getClass().getName() + ")");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTransformImpl(AffineTransform tx) {
        // The matrix itself is not recorded, only its index in the command list's transform table.
        // The caller must pass a matrix that getTransform() registered; any other matrix fails the
        // lookup below.
        if (tx == null) {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        Integer idx = commandList.findTransformId(tx);
        if (idx == null) {
            throw new IllegalArgumentException("Only transformation matrices are accepted which were returned by getTransform()");
        }
        // The index ties this command to the earlier GET_TRANSFORM command that carried the same
        // index.
        parameter.add(idx);
        commandList.addCommand(getId(), RenderCommand.Operation.SET_TRANSFORM, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AffineTransform getTransform() {
        // Each call registers the current transform with addTransform and records GET_TRANSFORM
        // with the returned index, so repeated calls add repeated entries.
        AffineTransform af = super.getTransform();
        Integer idx = commandList.addTransform(af);
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(idx);
        commandList.addCommand(getId(), RenderCommand.Operation.GET_TRANSFORM, parameter);
        // The caller receives a new AffineTransform, distinct from the object passed to
        // addTransform.
        return new AffineTransform(af);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void transformImpl(AffineTransform Tx) {
        if (Tx == null) {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
        // An identity matrix moves nothing, so no command is recorded for it.
        if (Tx.isIdentity()) {
            return;
        }
        // Cloned so that later changes to the caller's matrix do not alter the recorded command.
        Tx = (AffineTransform)Tx.clone();
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(Tx);
        commandList.addCommand(getId(), RenderCommand.Operation.TRANSFORM, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearRect(int x, int y, int width, int height) {
        // Four ints are recorded in call order; for example, clearRect(0, 0, 100, 50) gives [0, 0,
        // 100, 50]. No local state changes.
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts(parameter, x, y, width, height);
        commandList.addCommand(getId(), RenderCommand.Operation.CLEAR_RECT, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clipRect(int x, int y, int width, int height) {
        // super intersects the local clip, so getClip stays consistent with the recorded
        // CLIP_RECT.
        super.clipRect(x, y, width, height);
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts(parameter, x, y, width, height);
        commandList.addCommand(getId(), RenderCommand.Operation.CLIP_RECT, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        // Six ints in call order: the source rectangle, then the offset dx, dy.
        addInts(parameter, x, y, width, height, dx, dy);
        commandList.addCommand(getId(), RenderCommand.Operation.COPY_AREA, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics create() {
        // The copy comes from clone() and gets the next id from the command list. The CREATE
        // command carries the parent's id and no parameters, so the child's id is not stored in
        // it.
        try {
            BufferedGraphics2D graphics = (BufferedGraphics2D)clone();
            graphics.setId(commandList.nextId());
            commandList.addCommand(getId(), RenderCommand.Operation.CREATE, null);
            return graphics;
        } catch (CloneNotSupportedException ex) {
            // A clone failure yields null rather than an exception.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Only a DISPOSE command for this id is recorded; the command list is not cleared.
        commandList.addCommand(getId(), RenderCommand.Operation.DISPOSE, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        // Six ints: the bounding box, then the start angle and arc extent in degrees.
        addInts(parameter, x, y, width, height, startAngle, arcAngle);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_ARC, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        // No argument is checked. The layout is img, x, y, observer.
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(img);
        addInts(parameter, x, y);
        parameter.add(observer);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_IMAGE_WITH_OBS, parameter);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        // Only the background colour is checked; img and observer may be null.
        if (bgcolor == null) {
            throw new IllegalArgumentException("Color ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(img);
        // The layout is img, x, y, bgcolor, observer. Each drawImage overload has its own
        // operation code, so replay knows which layout to read.
        addInts(parameter, x, y);
        parameter.add(bgcolor);
        parameter.add(observer);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_IMAGE_WITH_BG, parameter);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(img);
        // Layout: img, x, y, width, height, observer.
        addInts(parameter, x, y, width, height);
        parameter.add(observer);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_IMAGE_WITH_SIZE, parameter);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        if (bgcolor == null) {
            throw new IllegalArgumentException("Color ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(img);
        addInts(parameter, x, y, width, height);
        parameter.add(bgcolor);
        parameter.add(observer);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_IMAGE_WITH_SIZE_AND_BG, parameter);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(img);
        // Eight ints: the destination corners dx1, dy1, dx2, dy2, then the source corners sx1,
        // sy1, sx2, sy2.
        addInts(parameter, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);
        parameter.add(observer);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_IMAGE_WITH_CORNER, parameter);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        if (bgcolor == null) {
            throw new IllegalArgumentException("Color ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(img);
        addInts(parameter, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);
        parameter.add(bgcolor);
        parameter.add(observer);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_IMAGE_WITH_CORNER_AND_BG, parameter);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts(parameter, x1, y1, x2, y2);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_LINE, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawOval(int x, int y, int width, int height) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts(parameter, x, y, width, height);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_OVAL, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        // The coordinate arrays go into the list by reference, not copied. nPoints is boxed as an
        // Integer.
        parameter.add(xPoints);
        parameter.add(yPoints);
        parameter.add(nPoints);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_POLYGON, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        // Same layout as drawPolygon: x array, y array, then the point count.
        parameter.add(xPoints);
        parameter.add(yPoints);
        parameter.add(nPoints);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_POLYLINE, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts(parameter, x, y, width, height, arcWidth, arcHeight);
        commandList.addCommand(getId(), RenderCommand.Operation.DRAW_ROUND_RECT, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts(parameter, x, y, width, height, startAngle, arcAngle);
        commandList.addCommand(getId(), RenderCommand.Operation.FILL_ARC, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillOval(int x, int y, int width, int height) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts(parameter, x, y, width, height);
        commandList.addCommand(getId(), RenderCommand.Operation.FILL_OVAL, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        // Same layout as drawPolygon but with the FILL_POLYGON code.
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(xPoints);
        parameter.add(yPoints);
        parameter.add(nPoints);
        commandList.addCommand(getId(), RenderCommand.Operation.FILL_POLYGON, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRect(int x, int y, int width, int height) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts(parameter, x, y, width, height);
        commandList.addCommand(getId(), RenderCommand.Operation.FILL_RECT, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts(parameter, x, y, width, height, arcWidth, arcHeight);
        commandList.addCommand(getId(), RenderCommand.Operation.FILL_ROUND_RECT, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Shape getClip() {
        // A new clip is registered in the command list and returned wrapped with its index.
        // GET_CLIP carries the same index, and passing the wrapper back to setClip records the
        // index instead of the shape.
        Shape shape = super.getClip();
        if (shape instanceof ShapeWrapper) {
            // already wrapped with a known index
            return shape;
        }
        Integer idx = commandList.addShape(shape);
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(idx);
        commandList.addCommand(getId(), RenderCommand.Operation.GET_CLIP, parameter);
        ShapeWrapper wrapper = new ShapeWrapper(shape, idx);
        return wrapper;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClip(Shape clip) {
        // The layout is a flag followed by either an index or a shape: [TRUE, idx] for a
        // ShapeWrapper from getClip, [FALSE, copy] otherwise. A null clip gives [FALSE, null].
        super.setClip(clip);
        ArrayList<Object> parameter = new ArrayList<Object>();
        Integer idx = null;
        // A ShapeWrapper whose index is null still falls through to the copy branch.
        if (clip instanceof ShapeWrapper) {
            idx = ((ShapeWrapper)clip).getIndex();
        }
        if (idx != null) {
            parameter.add(Boolean.TRUE);
            parameter.add(idx);
        } else {
            parameter.add(Boolean.FALSE);
            parameter.add(cloneShape(clip));
        }
        commandList.addCommand(getId(), RenderCommand.Operation.SET_CLIP_WITH_SHAPE, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClip(int x, int y, int width, int height) {
        // The rectangle form records four ints under SET_CLIP, separate from SET_CLIP_WITH_SHAPE.
        super.setClip(x, y, width, height);
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts(parameter, x, y, width, height);
        commandList.addCommand(getId(), RenderCommand.Operation.SET_CLIP, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColor(Color color) {
        // Recorded on every call; unlike setPaint and setFont, there is no same-instance check.
        super.setColor(color);
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(color);
        commandList.addCommand(getId(), RenderCommand.Operation.SET_COLOR, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFont(Font font2) {
        if (font2 == null) {
            throw new IllegalArgumentException("Font ist null");
        }
        // Setting the current font instance again records nothing.
        if (font2 == getFont()) {
            return;
        }
        super.setFont(font2);
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(font2);
        commandList.addCommand(getId(), RenderCommand.Operation.SET_FONT, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaintMode() {
        // Recorded with a null parameter list; super is not called.
        commandList.addCommand(getId(), RenderCommand.Operation.SET_PAINT_MODE, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setXORMode(Color c1) {
        // The XOR colour is the only parameter; null is rejected before anything is recorded.
        if (c1 == null) {
            throw new IllegalArgumentException("Color ist null");
        }
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add(c1);
        commandList.addCommand(getId(), RenderCommand.Operation.SET_XOR_MODE, parameter);
    }

    /**
     * Helper method to add int values to the parameter list
     * 
     * @param parameter list where to put the integers
     * @param values array of int values
     */
    private void addInts(ArrayList<Object> parameter, int... values) {
        // Each int is autoboxed to Integer and appended in argument order. For example, addInts(p,
        // 5, 7) appends 5 and then 7 after whatever p already holds.
        for (int v : values) {
            parameter.add(v);
        }
    }

    /**
     * Helper method to add float values to the parameter list
     *
     * @param parameter list where to put the floats
     * @param values array of float values
     */
    private void addFloats(ArrayList<Object> parameter, float... values) {
        // Same as addInts, but each value is boxed as Float.
        for (float v : values) {
            parameter.add(v);
        }
    }

    /**
     * Draw the buffered commands to the given Graphics2D
     * 
     * @param graphics the target graphics to draw the commands (!= this)
     * @throws IllegalArgumentException if graphics is null
     */
    public void drawTo(Graphics2D graphics) {
        if (graphics == null) {
            throw new IllegalArgumentException("graphics == null");
        }
        // Only the root graphics (id 0) may replay the list. A graphics from create() has a
        // non-zero id and gets IllegalStateException.
        if (id == 0) {
            commandList.drawTo(graphics);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Output all recorded commands to the dump
     * 
     * @param out target for the recorded commands
     * @throws IOException if any write error occur
     */
    public void writeTo(DataOutput out) throws IOException {
        // Same root-only rule as drawTo: a non-zero id throws IllegalStateException.
        if (id == 0) {
            commandList.writeTo(out);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Fill the command list with the data from the dump
     * 
     * @param in the input to read the list from
     */
    public void readFrom(DataInputStream in) {
        // Passes this instance to the command list along with the stream; no id check is made
        // here.
        commandList.readFrom(in, this);
    }

    /**
     * Set the graphics id
     * 
     * @param id new id
     */
    private void setId(int id) {
        // Called only from create(), on the copy.
        this.id = id;
    }

    /**
     * Get the id of this graphics
     * 
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupportLocalCoordinates() {
        // Returns true unconditionally.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontMetrics getFontMetrics(Font f) {
        // Provider metrics come first; a null result falls back to GraphicsBase.
        FontMetrics metrics = metricsProvider.getFontMetrics(f);
        if (metrics != null) {
            return metrics;
        }
        return super.getFontMetrics(f);
    }

    /**
     * Clone a Shape.<br>
     * Lines and rectangular shapes keep their class, other shapes are copied into a Path2D.Double.
     * 
     * @param s the shape to clone
     * @return clone
     */
    private Shape cloneShape(Shape s) {
        // Null gives null, which is what setClip records for a null clip.
        if (s == null) {
            return null;
        } else if (s instanceof Line2D) {
            return (Line2D)((Line2D)s).clone();
        } else if (s instanceof RectangularShape) {
            return (RectangularShape)((RectangularShape)s).clone();
        } else if (s instanceof GeneralPath) {
            return (GeneralPath)((GeneralPath)s).clone();
        } else {
            // Any other Shape, such as a Polygon or an Area, is copied into a new Path2D.Double
            // built from its path iterator.
            return new Path2D.Double(s);
        }
    }

    /**
     * Create a text dump of the recorded commands 
     * 
     * @param out the target of the dump
     */
    public void dump(PrintStream out) {
        // Writes a text form of the whole command list, with no root-id check.
        commandList.dump(out);
    }
}
