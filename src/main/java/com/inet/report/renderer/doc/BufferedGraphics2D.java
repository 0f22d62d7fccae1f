/*
 * Implements a Graphics2D that paints nothing itself and instead turns each supported call into a
 * command: a method-name constant, a list of parameters and the id of the instance that made the
 * call, all handed to one BufferedGraphicsProvider. Most state setters also update the inherited
 * GraphicsBase state, so getters such as getPaint, getFont and getRenderingHint answer from it,
 * and some setters skip recording when the same object is set again. Copies made by create() get a
 * fresh id from the provider, so commands from nested graphics contexts can be told apart.
 * Transforms and clips read through getTransform and getClip are registered with the provider
 * under ids, so a later setTransform or setClip can refer back to them. Only an instance whose id
 * is still 0, as it is after construction, can replay the commands onto a real Graphics2D or write
 * them out.
 */
package com.inet.report.renderer.doc;

import com.inet.report.GraphicsBase;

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
 * This Graphics2D puts all the command in an list (BufferedGraphicsCommand).
 *
 */
public class BufferedGraphics2D extends GraphicsBase {

    /**
     * Receives every recorded command and holds the transform and clip id maps used by
     * getTransform, setTransformImpl, getClip and setClip; the first constructor makes its own
     * provider, the second takes one from the caller.
     */
    private final BufferedGraphicsProvider graphicsProvider;

    /**
     * Tags each recorded command with the context that issued it; 0 after construction, replaced
     * in copies made by create() with the provider's next graphics id.
     */
    private int id = 0;

    /**
     * Consulted first by getFontMetrics, so text measurement can come from the writer's
     * capabilities before the inherited font handling is used.
     */
    private final WriterCapabilities capabilities;


    /**
     * @param capabilities the capabilities for text
     */
    public BufferedGraphics2D(WriterCapabilities capabilities) {
        super();
        // A new provider here means this instance starts a command stream of its own.
        this.graphicsProvider = new BufferedGraphicsProvider();
        this.capabilities = capabilities;
    }

    public BufferedGraphics2D(BufferedGraphicsProvider graphicsProvider) {
        // No capabilities are passed to this constructor, so an anonymous
        // AbstractWriterCapabilities with no overrides is used; getFontMetrics falls back to the
        // inherited metrics whenever it yields null.
        this.capabilities = new AbstractWriterCapabilities() {};
        this.graphicsProvider = graphicsProvider;
    }

    /**
     * {@inheritDoc}
     */
    public void addRenderingHints(Map hints) {
        if (hints != null) {
            // The inherited hint state is merged first so getRenderingHint reflects it; the map
            // itself becomes the parameter, so changes the caller makes to that map afterwards
            // show in the recorded command.
            super.addRenderingHints(hints);
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(hints);
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.ADD_RENDERING_HINTS, methodParameters);
        } else {
            throw new IllegalArgumentException("Map ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void clip(Shape s) {
        // The inherited clip is narrowed too so getClip answers with the intersected area; the
        // recorded shape is a copy, so the caller can keep mutating its own object.
        super.clip(s);

        if (s != null) {
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(cloneShape(s));
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.CLIP, methodParameters);
        } else {
            throw new IllegalArgumentException("Shape ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void draw(Shape s) {
        // Only the outline is recorded and no inherited state changes; the stroke and paint that
        // apply are those set by earlier recorded commands, so command order matters.
        if (s != null) {
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(cloneShape(s));
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW, methodParameters);
        } else {
            throw new IllegalArgumentException("Shape ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        if (g != null) {
            // Glyphs become their outline placed at (x, y) and are recorded as an ordinary FILL,
            // so they are painted with the current paint like any filled shape rather than as
            // text.
            fill(g.getOutline(x, y));
        } else {
            throw new IllegalArgumentException("GlyphVector ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        if (xform != null) {
            ArrayList methodParameters = new ArrayList();
            // The list order image, transform, observer goes with the DRAW_IMAGE_WITH_XFORM name;
            // the image and observer may be null, only the transform is checked.
            methodParameters.add(img);
            methodParameters.add(xform);
            methodParameters.add(obs);
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_IMAGE_WITH_XFORM, methodParameters);
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        ArrayList methodParameters = new ArrayList();
        methodParameters.add(img);
        methodParameters.add(op);
        // x and y are boxed as Integer after the image and op, giving the list [img, op, x, y]; a
        // null op is recorded as it is.
        asList(methodParameters, x, y);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_IMAGE_WITH_BUFF_IMG, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        if (xform != null) {
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(img);
            methodParameters.add(xform);
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_RENDERABLE_IMAGE, methodParameters);
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        if (xform != null) {
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(img);
            methodParameters.add(xform);
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_RENDERED_IMAGE, methodParameters);
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void drawString(String s, int x, int y) {
        if (s != null) {
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(s);
            // Integer coordinates and a separate command name keep this overload apart from the
            // float one; drawString(s, 3, 4) records [s, 3, 4] with Integer values.
            asList(methodParameters, x, y);
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_STRING_WITH_INT, methodParameters);
        } else {
            throw new IllegalArgumentException("String ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void drawString(String s, float x, float y) {
        if (s != null) {
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(s);
            // Boxed as Float rather than Integer to match DRAW_STRING_WITH_FLOAT; coordinates
            // (1.5f, 2f) record [s, 1.5, 2.0].
            asListFloat(methodParameters, x, y);
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_STRING_WITH_FLOAT, methodParameters);
        } else {
            throw new IllegalArgumentException("String ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        // Attributed text is never recorded; the call is reported through notSupported instead.
        notSupported("drawString with AttributedCharacterIterator");
    }

    /**
     * {@inheritDoc}
     */
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        notSupported("drawString with AttributedCharacterIterator");
    }

    /**
     * {@inheritDoc}
     */
    public void fill(Shape s) {
        if (s != null) {
            ArrayList methodParameters = new ArrayList();
            // drawGlyphVector also lands here, so glyph outlines arrive already offset to their
            // (x, y) position.
            methodParameters.add(cloneShape(s));
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.FILL, methodParameters);
        } else {
            throw new IllegalArgumentException("Shape ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        if (rect != null && s != null) {
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(rect);
            methodParameters.add(s);
            // onStroke is autoboxed to a Boolean as the third parameter after the rectangle and
            // shape.
            methodParameters.add(onStroke);
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.HIT, methodParameters);
        } else {
            throw new IllegalArgumentException("null");
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void setBackground(Color color) {
        // No duplicate check here: each call is recorded even when the colour is the same as
        // before.
        super.setBackground(color);
        ArrayList methodParameters = new ArrayList();
        methodParameters.add(color);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SET_BACKGROUND, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void setComposite(Composite composite) {
        // Only AlphaComposite instances are recorded; other composite classes go to notSupported
        // and leave the inherited composite unchanged.
        if (composite instanceof AlphaComposite) {
            // Compared by reference, so setting the same shared constant again, such as
            // AlphaComposite.SrcOver twice, records nothing, while an equal but separately created
            // instance is recorded.
            if (composite != getComposite()) {
                super.setComposite(composite);
                ArrayList methodParameters = new ArrayList();
                methodParameters.add(composite);
                graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SET_COMPOSITE, methodParameters);
            }

        } else {
            notSupported("Composite class:" + composite.getClass().getName());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setPaint(Paint paint) {
        if (paint != null) {
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(paint);
            // Repeating the same paint object returns here without touching state or recording
            // anything; an equal but distinct object goes on.
            if (paint == getPaint()) {
                return;
            }
            super.setPaint(paint);
            // The order of tests matters: Color is itself Serializable, so it must be tested
            // before the Serializable branch or plain colours would be recorded as
            // SET_PAINT_CUSTOM; the gradient types get their own command names ahead of both.
            if (paint instanceof GradientPaint) {
                graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SET_GRADIENT_PAINT, methodParameters);
            } else if (paint instanceof RadialGradientPaint) {
                graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SET_RADIAL_GRADIENT_PAINT,
                                     methodParameters);
            } else if (paint instanceof LinearGradientPaint) {
                graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SET_LINEAR_GRADIENT_PAINT,
                                     methodParameters);
            } else if (paint instanceof Color) {
                graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SETPAINT, methodParameters);
            } else if (paint instanceof Serializable) {
                graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SET_PAINT_CUSTOM, methodParameters);
            } else {
                notSupported("setPaint(" + paint.getClass().getName() + ")");
            }
        } else {
            throw new IllegalArgumentException("Paint ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        // Throws for a null key or a value the key does not accept. Values are compared by
        // reference, and the standard RenderingHints values are shared constants, so setting the
        // same hint again records nothing. A null value puts back a hint that was never set (JFreeChart
        // restores the hint it read), so nothing is recorded for it.
        if (hintKey != null && hintValue == null) {
            return;
        }
        if (hintKey != null && hintKey.isCompatibleValue(hintValue)) {
            if (getRenderingHint(hintKey) != hintValue) {
                super.setRenderingHint(hintKey, hintValue);
                ArrayList methodParameters = new ArrayList();
                methodParameters.add(hintKey);
                methodParameters.add(hintValue);
                graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SET_RENDERING_HINT, methodParameters);
            }
        } else {
            throw new IllegalArgumentException("Value is not compatible, Key: " + hintKey + " Value: " + hintValue);
        }

    }

    /**
     * {@inheritDoc}
     */
    public void setRenderingHints(Map< ? , ? > hints) {
        if (hints != null) {
            // Replaces the inherited hints before recording; as with addRenderingHints the map
            // object itself is the parameter.
            super.setRenderingHints(hints);
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(hints);
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SET_RENDERING_HINTS, methodParameters);
        } else {
            throw new IllegalArgumentException("Map ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setStroke(Stroke s) {
        if (s != null) {
            // The inherited stroke is updated for every non-null stroke, but only a BasicStroke is
            // recorded; any other class is passed to notSupported.
            super.setStroke(s);
            if (s instanceof BasicStroke) {
                ArrayList methodParameters = new ArrayList();
                methodParameters.add(s);
                graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SET_STROKE, methodParameters);
            } else {
                notSupported("setStroke(" + s.getClass().getName() + ")");
            }
        } else {
            throw new IllegalArgumentException("Stroke ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setTransformImpl(AffineTransform transform) {
        if (transform != null) {
            ArrayList methodParameters = new ArrayList();
            // The matrix itself is not recorded, only its id from the provider's transform map,
            // which getTransform fills. A transform the caller built on its own has no id and is
            // rejected, so code must save with getTransform and restore with setTransform.
            Integer transformId = graphicsProvider.getFromTransformMap(transform);
            if (transformId != null) {
                methodParameters.add(transformId);
            } else {
                throw new IllegalArgumentException("Only transformation matrices are accepted which were returned by getTransform()");
            }
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SET_TRANSFORM, methodParameters);
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public AffineTransform getTransform() {
        AffineTransform transform = super.getTransform();
        // Registers the current matrix with the provider and records GET_TRANSFORM with its id, so
        // a later setTransform with this matrix is recorded as a reference to this point in the
        // stream.
        Integer transformId = graphicsProvider.addToTransformMap(transform);
        ArrayList methodParameters = new ArrayList();
        methodParameters.add(transformId);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.GET_TRANSFORM, methodParameters);
        // The caller gets its own copy rather than the object that was registered, so mutating it
        // leaves the registered matrix alone.
        return new AffineTransform(transform);
    }

    /**
     * {@inheritDoc}
     */
    public void transformImpl(AffineTransform transform) {
        if (transform != null) {
            // An identity matrix changes nothing and is not recorded; any other is cloned so later
            // changes by the caller to its object do not alter the recorded step.
            if (!transform.isIdentity()) {
                AffineTransform affineTransform = (AffineTransform)transform.clone();
                ArrayList methodParameters = new ArrayList();
                methodParameters.add(affineTransform);
                graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.TRANSFORM, methodParameters);
            }
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void clearRect(int x, int y, int width, int height) {
        ArrayList methodParameters = new ArrayList();
        // Boxed in the order x, y, width, height; clearRect(0, 0, 10, 5) records [0, 0, 10, 5].
        asList(methodParameters, x, y, width, height);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.CLEAR_RECT, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void clipRect(int x, int y, int width, int height) {
        // The inherited clip is narrowed as well so getClip reflects the rectangle.
        super.clipRect(x, y, width, height);
        ArrayList methodParameters = new ArrayList();
        asList(methodParameters, x, y, width, height);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.CLIP_RECT, methodParameters);

    }

    /**
     * {@inheritDoc}
     */
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        ArrayList methodParameters = new ArrayList();
        // Six Integers in the order x, y, width, height, dx, dy.
        asList(methodParameters, x, y, width, height, dx, dy);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.COPY_AREA, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public Graphics create() {
        try {
            // The copy is made first and then gets the provider's next id, so commands it records
            // later can be told apart from this instance's; CREATE itself is recorded under this
            // instance's id with no parameters.
            BufferedGraphics2D graphics = (BufferedGraphics2D)clone();
            graphics.setId(graphicsProvider.getNextGraphicsId());
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.CREATE, null);
            return graphics;
        } catch (CloneNotSupportedException e) {
            // A failed clone returns null and records nothing.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        // Only records DISPOSE under this id; nothing else is released here.
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DISPOSE, null);
    }

    /**
     * {@inheritDoc}
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        ArrayList methodParameters = new ArrayList();
        asList(methodParameters, x, y, width, height, startAngle, arcAngle);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_ARC, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public boolean drawImage(Image image, int x, int y, ImageObserver observer) {
        // List order is image, x, y, observer; the image and observer are recorded as given, null
        // included.
        ArrayList methodParameters = new ArrayList();
        methodParameters.add(image);
        asList(methodParameters, x, y);
        methodParameters.add(observer);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_IMAGE_WITH_OBS, methodParameters);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean drawImage(Image image, int x, int y, Color bgcolor, ImageObserver observer) {
        // The background colour is required here, while the image and observer may be null.
        if (bgcolor != null) {
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(image);
            asList(methodParameters, x, y);
            methodParameters.add(bgcolor);
            methodParameters.add(observer);
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_IMAGE_WITH_BG, methodParameters);
        } else {
            throw new IllegalArgumentException("Color ist null");
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver observer) {
        ArrayList methodParameters = new ArrayList();
        methodParameters.add(image);
        // Order is image, x, y, width, height, observer.
        asList(methodParameters, x, y, width, height);
        methodParameters.add(observer);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_IMAGE_WITH_SIZE, methodParameters);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean drawImage(Image image, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        if (bgcolor != null) {
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(image);
            asList(methodParameters, x, y, width, height);
            methodParameters.add(bgcolor);
            methodParameters.add(observer);
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_IMAGE_WITH_SIZE_AND_BG, methodParameters);
        } else {
            throw new IllegalArgumentException("Color ist null");
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer) {
        ArrayList methodParameters = new ArrayList();
        methodParameters.add(image);
        // The eight ints follow the image in destination-then-source order, dx1, dy1, dx2, dy2,
        // sx1, sy1, sx2, sy2, and the observer comes last.
        asList(methodParameters, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);
        methodParameters.add(observer);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_IMAGE_WITH_CORNER, methodParameters);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer) {
        if (bgcolor != null) {
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(image);
            // Same layout as the variant without background, with bgcolor placed before the
            // observer.
            asList(methodParameters, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);
            methodParameters.add(bgcolor);
            methodParameters.add(observer);
            graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_IMAGE_WITH_CORNER_AND_BG, methodParameters);
        } else {
            throw new IllegalArgumentException("Color ist null");
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        ArrayList methodParameters = new ArrayList();
        asList(methodParameters, x1, y1, x2, y2);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_LINE, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void drawOval(int x, int y, int width, int height) {
        ArrayList methodParameters = new ArrayList();
        asList(methodParameters, x, y, width, height);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_OVAL, methodParameters);

    }

    /**
     * {@inheritDoc}
     */
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        ArrayList methodParameters = new ArrayList();
        // The arrays are stored by reference, not copied, so later changes the caller makes to
        // them show in the command; nPoints is boxed as an Integer.
        methodParameters.add(xPoints);
        methodParameters.add(yPoints);
        methodParameters.add(Integer.valueOf(nPoints));
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_POLYGON, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        ArrayList methodParameters = new ArrayList();
        methodParameters.add(xPoints);
        methodParameters.add(yPoints);
        methodParameters.add(Integer.valueOf(nPoints));
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_POLYLINE, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        ArrayList methodParameters = new ArrayList();
        asList(methodParameters, x, y, width, height, arcWidth, arcHeight);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.DRAW_ROUND_RECT, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        ArrayList methodParameters = new ArrayList();
        asList(methodParameters, x, y, width, height, startAngle, arcAngle);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.FILL_ARC, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void fillOval(int x, int y, int width, int height) {
        ArrayList methodParameters = new ArrayList();
        asList(methodParameters, x, y, width, height);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.FILL_OVAL, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        ArrayList methodParameters = new ArrayList();
        methodParameters.add(xPoints);
        methodParameters.add(yPoints);
        methodParameters.add(Integer.valueOf(nPoints));
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.FILL_POLYGON, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void fillRect(int x, int y, int width, int height) {
        ArrayList methodParameters = new ArrayList();
        asList(methodParameters, x, y, width, height);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.FILL_RECT, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        ArrayList methodParameters = new ArrayList();
        asList(methodParameters, x, y, width, height, arcWidth, arcHeight);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.FILL_ROUND_RECT, methodParameters);

    }

    /**
     * {@inheritDoc}
     */
    public Shape getClip() {
        // A clip that is already a BGClip has an id and is returned unchanged; any other shape is
        // registered with the provider, GET_CLIP is recorded with the new id, and the shape goes
        // back wrapped in a BGClip carrying that id.
        Shape clip = super.getClip();
        if (clip instanceof BGClip) {
            return clip;
        }
        Integer clipId = graphicsProvider.addToClipMap(clip);
        ArrayList methodParameters = new ArrayList();
        methodParameters.add(clipId);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.GET_CLIP, methodParameters);
        return new BGClip(clip, clipId);
    }

    /**
     * {@inheritDoc}
     */
    public void setClip(Shape clip) {
        super.setClip(clip);
        ArrayList methodParameters = new ArrayList();
        Integer clipId = null;
        // A BGClip from getClip is recorded as TRUE plus its id, so the clip is restored by
        // reference; any other shape, null included, is recorded as FALSE plus a copy, since
        // cloneShape passes null through.
        if (clip instanceof BGClip) {
            BGClip bgClip = (BGClip)clip;
            clipId = bgClip.getId();
        }
        if (clipId != null) {
            methodParameters.add(Boolean.TRUE);
            methodParameters.add(clipId);
        } else {
            methodParameters.add(Boolean.FALSE);
            methodParameters.add(cloneShape(clip));
        }
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SET_CLIP_WITH_SHAPE, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void setClip(int x, int y, int width, int height) {
        // Recorded as four Integers under SET_CLIP, a name separate from the Shape variant.
        super.setClip(x, y, width, height);
        ArrayList methodParameters = new ArrayList();
        asList(methodParameters, x, y, width, height);
        graphicsProvider.add(this.getId(), BufferedGraphicsCommand.MethodNames.SET_CLIP, methodParameters);

    }

    /**
     * {@inheritDoc}
     */
    public void setColor(Color c) {
        // No duplicate check, unlike setPaint and setFont: every call is recorded.
        super.setColor(c);
        ArrayList methodParameters = new ArrayList();
        methodParameters.add(c);
        graphicsProvider.add(getId(), BufferedGraphicsCommand.MethodNames.SET_COLOR, methodParameters);
    }

    /**
     * {@inheritDoc}
     */
    public void setFont(Font newFont) {
        if (newFont != null) {
            // Same reference check as setPaint; an equal but distinct Font object is recorded
            // again.
            if (newFont != getFont()) {
                super.setFont(newFont);
                ArrayList methodParameters = new ArrayList();
                methodParameters.add(newFont);
                graphicsProvider.add(getId(), BufferedGraphicsCommand.MethodNames.SET_FONT, methodParameters);
            }
        } else {
            throw new IllegalArgumentException("Font ist null");
        }

    }

    /**
     * {@inheritDoc}
     */
    public void setPaintMode() {
        // No parameters and no change to the inherited state.
        graphicsProvider.add(getId(), BufferedGraphicsCommand.MethodNames.SET_PAINT_MODE, null);

    }

    /**
     * {@inheritDoc}
     */
    public void setXORMode(Color c1) {
        if (c1 != null) {
            ArrayList methodParameters = new ArrayList();
            methodParameters.add(c1);
            graphicsProvider.add(getId(), BufferedGraphicsCommand.MethodNames.SET_XOR_MODE, methodParameters);

        } else {
            throw new IllegalArgumentException("Color ist null");
        }
    }

    /**
     * Appends each int as an Integer in argument order; asList(list, 5, 7) adds 5 then 7 after
     * whatever the list already holds.
     */
    private void asList(ArrayList<Object> list, int... vars) {
        for (int i : vars) {
            list.add(Integer.valueOf(i));
        }
    }

    /**
     * Float counterpart of asList, used by the float drawString overload.
     */
    private void asListFloat(ArrayList<Object> list, float... vars) {
        for (float i : vars) {
            list.add(Float.valueOf(i));
        }
    }

    /**
     * Draw to the graphics.
     * 
     * @param graphics the graphics
     */
    public void drawTo(Graphics2D graphics) {
        if (graphics == null) {
            throw new IllegalArgumentException("graphics == null");
        }
        // Only an instance whose id is still 0, as after construction, may replay; a copy from
        // create() throws IllegalStateException.
        if (id == 0) {
            graphicsProvider.drawTo(graphics);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Write the content to a output stream
     * 
     * @param out the output
     * @throws IOException if an error occurs
     */
    public void writeTo(DataOutput out) throws IOException {
        // Same id rule as drawTo: only the instance with id 0 writes the provider's content.
        if (id == 0) {
            graphicsProvider.writeTo(out);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Reads from a input stream
     * 
     * @param in the input
     */
    public void readFrom(DataInputStream in) {
        // No id check here; the provider gets this instance together with the stream.
        graphicsProvider.readFrom(in, this);
    }


    private void setId(int id) {
        // Only called from create(), on the copy.
        this.id = id;
    }

    /**
     * @return the id of this graphics instance
     */
    public int getId() {
        return this.id;
    }

    @Override
    public boolean isSupportLocalCoordinates() {
        return true;
    }

    @Override
    public FontMetrics getFontMetrics(Font font) {
        // Writer-supplied metrics take precedence; a null result falls back to the inherited
        // implementation.
        FontMetrics fontMetrics = capabilities.getFontMetrics(font);
        if (fontMetrics != null) {
            return fontMetrics;
        }
        return super.getFontMetrics(font);
    }

    private Shape cloneShape(Shape shape) {
        // null passes through, which setClip relies on when a null clip is set.
        if (shape == null) {
            return null;
        } else if (shape instanceof Line2D) {
            // Line2D, RectangularShape and GeneralPath are copied with their own clone to keep
            // their type; any other Shape, such as a Polygon or Area, becomes a Path2D.Double with
            // the same outline.
            return (Line2D)((Line2D)shape).clone();
        } else if (shape instanceof RectangularShape) {
            return (RectangularShape)((RectangularShape)shape).clone();
        } else if (shape instanceof GeneralPath) {
            return (GeneralPath)((GeneralPath)shape).clone();
        } else {
            return new Path2D.Double(shape);
        }
    }

    /**
     * Dumps all Graphics command for debugging.
     *
     * @param output the output
     */
    public void dump(PrintStream output) {
        // Delegates entirely to the provider; no id check applies here.
        graphicsProvider.dump(output);
    }


}
