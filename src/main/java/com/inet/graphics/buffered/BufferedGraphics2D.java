/*
 * Records Graphics2D calls as commands in a GraphicsCommandList, so a drawing can be replayed onto
 * another Graphics2D (optionally through a GraphicsFilter), written to a DataOutput, dumped as
 * text or carried through Java serialization via Externalizable. Each override validates its
 * arguments, usually updates GraphicsBase state via super, then appends a command type and boxed
 * parameters stamped with this graphics' id. Copies from create() get non-zero ids, and only the
 * root with id 0 may replay or write. Matrices from getTransform() become ResourceId keys and
 * clips from getClip() become TaggedShape tags, which setTransform and setClip record instead of
 * the values.
 */
package com.inet.graphics.buffered;

import com.inet.annotations.InternalApi;
import com.inet.graphics.GraphicsBase;
import com.inet.logging.LogManager;
import com.inet.shared.utils.BlendComposite;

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
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Map;

/**
 * graphics2d implementation which buffers all graphics method calls.
 */
@InternalApi
public class BufferedGraphics2D extends GraphicsBase implements Externalizable {

    /**
     * The command list every call appends to. getGraphicsProvider returns it, and the copy
     * constructor adopts one given by the caller.
     */
    private GraphicsCommandList provider;

    /**
     * Id stamped on every command from this instance. 0 marks the root; create() assigns copies
     * the next id, and drawTo and writeTo reject non-zero ids.
     */
    private int graphicsId = 0;

    /**
     * May be null when built through the no-argument constructor; getFontMetrics checks for that.
     */
    private final FontMetricsProvider fontMetricsProvider;

    /**
     * call of damn Externalizable
     */
    public BufferedGraphics2D() {
        // Records into a fresh command list with no metrics provider, so font metrics fall back to
        // GraphicsBase. readExternal then fills the instance from the stream.
        this((FontMetricsProvider)null);
    }

    /**
     * Creates a new graphiccommand container
     *
     * @param capabilities a {@link FontMetricsProvider} to provide correct font metrics
     */
    public BufferedGraphics2D(FontMetricsProvider capabilities) {
        // Starts an empty list, making this instance a root with id 0.
        provider = new GraphicsCommandList();
        fontMetricsProvider = capabilities;
    }

    /**
     * Creates a copy of a graphics.
     *
     * @param graphicsProvider the data container of the source
     */
    public BufferedGraphics2D(GraphicsCommandList graphicsProvider) {
        // Because no provider is given here, metrics come from the default AWT toolkit.
        fontMetricsProvider = new FontMetricsProvider() {

            @Override
            public FontMetrics getFontMetrics(Font font) {
                return Toolkit.getDefaultToolkit().getFontMetrics(font);
            }
        };
        // The given list is used directly, so new commands are appended to it.
        provider = graphicsProvider;
    }

    /**
     * get the graphics provider as buffer
     *
     * @return GraphicsCommandList of the current graphics 2D
     */
    public GraphicsCommandList getGraphicsProvider() {
        return provider;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void addRenderingHints(Map hints) {
        // The null test comes before super, so a null map changes nothing and records nothing.
        if (hints != null) {
            super.addRenderingHints(hints);
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(hints);
            provider.addCommand(getId(), GraphicsCommand.CommandType.ADD_RENDERING_HINTS, list);
        } else {
            throw new IllegalArgumentException("Map ist null");

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clip(Shape s) {
        // super updates the local clip state first. The recorded shape is a copy, so later changes
        // to s do not alter the command.
        super.clip(s);
        if (s != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(copyShape(s));
            provider.addCommand(getId(), GraphicsCommand.CommandType.CLIP, list);
        } else {
            throw new IllegalArgumentException("Shape ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(Shape s) {
        // No state changes, so super is not called; a copy of the shape is recorded as DRAW.
        if (s != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(copyShape(s));
            provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW, list);
        } else {
            throw new IllegalArgumentException("Shape ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        if (g != null) {
            // The outline is taken at x, y and recorded as an ordinary FILL, so replay needs
            // neither the glyphs nor their font.
            fill(g.getOutline(x, y));
        } else {
            throw new IllegalArgumentException("GlyphVector ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        // Only the transform is checked. The layout is img, xform, obs, with the transform stored
        // as passed.
        if (xform != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(img);
            list.add(xform);
            list.add(obs);
            provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_IMAGE_WITH_XFORM, list);
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
        // Returns true because the image is only queued, not drawn.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(img);
        list.add(op);
        // Layout: [img, op, x, y], with x and y boxed as Integer.
        addIntValues(list, x, y);
        provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_IMAGE_WITH_BUFF_IMG, list);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        if (xform != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(img);
            list.add(xform);
            // Layout: [img, xform]; the transform is not cloned here.
            provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_RENDERABLE_IMAGE, list);
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        if (xform != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(img);
            list.add(xform);
            provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_RENDERED_IMAGE, list);
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString(String str, int x, int y) {
        if (str != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(str);
            addIntValues(list, x, y);
            // Coordinates are boxed as Integer. For example, drawString("A", 3, 4) records ["A",
            // 3, 4] under DRAW_STRING_WITH_INT.
            provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_STRING_WITH_INT, list);
        } else {
            throw new IllegalArgumentException("String ist null");
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString(String s, float x, float y) {
        if (s != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(s);
            // Coordinates are boxed as Float under a separate command type, so replay can tell
            // them apart from the int overload.
            addFloatValues(list, x, y);
            provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_STRING_WITH_FLOAT, list);
        } else {
            throw new IllegalArgumentException("String ist null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        // Attributed text is not recorded; the call goes to throwNotSupported.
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
        if (s != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            // Every fill, including glyph outlines, is recorded here with a copied shape.
            list.add(copyShape(s));
            provider.addCommand(getId(), GraphicsCommand.CommandType.FILL, list);
        } else {
            throw new IllegalArgumentException("Shape ist null");
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        if (rect == null || s == null) {
            throw new IllegalArgumentException("null");
        }
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(rect);
        list.add(s);
        // onStroke is boxed explicitly as the third parameter, after rect and s.
        list.add(Boolean.valueOf(onStroke));
        provider.addCommand(getId(), GraphicsCommand.CommandType.HIT, list);
        // No hit test is computed; the query is recorded and true is returned.
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackground(Color color) {
        // Recorded on every call, even when the colour does not change; null is not checked.
        super.setBackground(color);
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(color);
        provider.addCommand(getId(), GraphicsCommand.CommandType.SET_BACKGROUND, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setComposite(Composite comp) {
        // Only AlphaComposite and BlendComposite are recorded; other Composite classes go to
        // throwNotSupported.
        if (!(comp instanceof AlphaComposite) && !(comp instanceof BlendComposite)) {
            throwNotSupported("Composite class:" + comp.getClass().getName());
        }else if(comp != getComposite()) {

            // Reached only when comp is a different instance from the current composite; repeating
            // the same instance records nothing.
            super.setComposite(comp);
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(comp);
            provider.addCommand(getId(), GraphicsCommand.CommandType.SET_COMPOSITE, list);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaint(Paint paint) {
        if (paint != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(paint);
            // Identity check: the same paint object is not recorded twice, but an equal copy is.
            if(paint == getPaint()) {
                return;
            }
            super.setPaint(paint);
            // The command type tells replay the paint kind. Color is tested before the
            // Serializable fallback because Color is Serializable and would otherwise be recorded
            // as SET_PAINT_CUSTOM.
            if (paint instanceof GradientPaint) {
                provider.addCommand(getId(), GraphicsCommand.CommandType.SET_GRADIENT_PAINT, list);
            } else if (paint instanceof RadialGradientPaint) {
                provider.addCommand(getId(), GraphicsCommand.CommandType.SET_RADIAL_GRADIENT_PAINT, list);
            } else if (paint instanceof LinearGradientPaint) {
                provider.addCommand(getId(), GraphicsCommand.CommandType.SET_LINEAR_GRADIENT_PAINT, list);
            } else if (paint instanceof TexturePaint) {
                provider.addCommand(getId(), GraphicsCommand.CommandType.SET_TEXTURE_PAINT, list);
            } else if (paint instanceof Color) {
                provider.addCommand(getId(), GraphicsCommand.CommandType.SETPAINT, list);
            } else if (paint instanceof Serializable) {
                // Any other paint is recorded as custom only if it implements Serializable.
                provider.addCommand(getId(), GraphicsCommand.CommandType.SET_PAINT_CUSTOM, list);
            } else {
                throwNotSupported("setPaint(" + paint.getClass().getName() + ")");
            }
        } else {
            throw new IllegalArgumentException("Paint ist null");
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        // The null key is checked first, so isCompatibleValue is never called on null. A value the
        // key does not accept, such as a String for KEY_RENDERING, is rejected.
        if (hintKey == null || !hintKey.isCompatibleValue(hintValue)) {
            throw new IllegalArgumentException("Value is not compatible, Key: " + hintKey + " Value: " + hintValue);

        }
        // An identity comparison matches the shared constant values of standard hints, so setting
        // the current value again records nothing.
        if (getRenderingHint(hintKey) == hintValue) {
            return;
        }
        super.setRenderingHint(hintKey, hintValue);
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(hintKey);
        list.add(hintValue);
        provider.addCommand(getId(), GraphicsCommand.CommandType.SET_RENDERING_HINT, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setRenderingHints(Map<?, ?> hints) {
        if (hints != null) {
            // This replaces the hint set, while addRenderingHints merges into it; both record the
            // map itself.
            super.setRenderingHints(hints);
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(hints);
            provider.addCommand(getId(), GraphicsCommand.CommandType.SET_RENDERING_HINTS, list);
        } else {
            throw new IllegalArgumentException("Map ist null");
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setStroke(Stroke s) {
        if (s != null) {
            // super stores the stroke before the type check. Only BasicStroke yields a SET_STROKE
            // command.
            super.setStroke(s);
            if (s instanceof BasicStroke) {
                ArrayList<Object> list = new ArrayList<Object>();
                list.add(s);
                provider.addCommand(getId(), GraphicsCommand.CommandType.SET_STROKE, list);
            } else {
                throwNotSupported("setStroke(" + s.getClass().getName() + ")");
            }
        } else {
            throw new IllegalArgumentException("Stroke ist null");
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setTransformImpl(AffineTransform tx) {
        // The matrix is looked up among the transforms getTransform registered. A matrix with no
        // key is rejected, and a known one is recorded by its key only.
        if (tx != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            ResourceId key = provider.getTransformKey(tx);
            if (key == null) {
                throw new IllegalArgumentException(
                        "Only transformation matrices are accepted which were returned by getTransform()");
            }
            // markUsed is called on the key before it is recorded under SET_TRANSFORM.
            key.markUsed();
            list.add(key);
            provider.addCommand(getId(), GraphicsCommand.CommandType.SET_TRANSFORM, list);
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public AffineTransform getTransform() {
        // If the current transform already has a key, the object from super is returned as is and
        // no command is recorded. Otherwise it is registered, GET_TRANSFORM records the new key,
        // and the caller gets a copy.
        AffineTransform transform = super.getTransform();
        if (provider.getTransformKey(transform) != null) {
            return transform;
        }
        ResourceId key = provider.addTransform(transform);
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(key);
        provider.addCommand(getId(), GraphicsCommand.CommandType.GET_TRANSFORM, list);
        return new AffineTransform(transform);

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void transformImpl(AffineTransform Tx) {
        if (Tx != null) {
            // An identity matrix changes nothing, so no command is recorded.
            if (Tx.isIdentity()) {
                return;
            }
            // Cloned so that later changes to the caller's matrix do not affect the recorded
            // command.
            Tx = (AffineTransform)Tx.clone();
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(Tx);
            provider.addCommand(getId(), GraphicsCommand.CommandType.TRANSFORM, list);
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");

        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void clearRect(int x, int y, int width, int height) {
        // Four ints in call order; for example, clearRect(0, 0, 10, 20) records [0, 0, 10, 20].
        ArrayList<Object> list = new ArrayList<Object>();
        addIntValues(list, x, y, width, height);
        provider.addCommand(getId(), GraphicsCommand.CommandType.CLEAR_RECT, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void clipRect(int x, int y, int width, int height) {
        // super intersects the local clip, so getClip stays consistent with CLIP_RECT.
        super.clipRect(x, y, width, height);
        ArrayList<Object> list = new ArrayList<Object>();
        addIntValues(list, x, y, width, height);
        provider.addCommand(getId(), GraphicsCommand.CommandType.CLIP_RECT, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        ArrayList<Object> list = new ArrayList<Object>();
        // Six ints: the source rectangle, then the offset dx, dy.
        addIntValues(list, x, y, width, height, dx, dy);
        provider.addCommand(getId(), GraphicsCommand.CommandType.COPY_AREA, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics create() {
        // The clone gets the next id from the command list. CREATE is stamped with the parent's id
        // and has no parameters, so the child's id does not appear in it.
        try {
            BufferedGraphics2D copy = (BufferedGraphics2D)clone();
            copy.setGraphicsId(provider.nextId());
            provider.addCommand(getId(), GraphicsCommand.CommandType.CREATE, null);
            return copy;
        } catch (CloneNotSupportedException e) {
            // A clone failure returns null rather than throwing.
            return null;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Only a DISPOSE command is recorded; the command list is left as it is.
        provider.addCommand(getId(), GraphicsCommand.CommandType.DISPOSE, null);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        ArrayList<Object> list = new ArrayList<Object>();
        // Six ints: the bounding box, then the start angle and arc extent.
        addIntValues(list, x, y, width, height, startAngle, arcAngle);
        provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_ARC, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        // No argument is checked. Layout: img, x, y, observer.
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(img);
        addIntValues(list, x, y);
        list.add(observer);
        provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_IMAGE_WITH_OBS, list);
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        // Only the background colour must be non-null. Layout: img, x, y, bgcolor, observer.
        if (bgcolor != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(img);
            addIntValues(list, x, y);
            list.add(bgcolor);
            list.add(observer);
            provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_IMAGE_WITH_BG, list);
        } else {
            throw new IllegalArgumentException("Color ist null");
        }
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        // Layout: img, x, y, width, height, observer.
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(img);
        addIntValues(list, x, y, width, height);
        list.add(observer);
        provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_IMAGE_WITH_SIZE, list);
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        // Layout: img, x, y, width, height, bgcolor, observer; the colour is checked first.
        if (bgcolor != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(img);
            addIntValues(list, x, y, width, height);
            list.add(bgcolor);
            list.add(observer);
            provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_IMAGE_WITH_SIZE_AND_BG, list);
        } else {
            throw new IllegalArgumentException("Color ist null");
        }
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer) {
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(img);
        // Eight ints: the destination corners dx1, dy1, dx2, dy2, then the source corners sx1,
        // sy1, sx2, sy2.
        addIntValues(list, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);
        list.add(observer);
        provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_IMAGE_WITH_CORNER, list);
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer) {
        // Same corner layout as the overload above, followed by bgcolor and then observer.
        if (bgcolor != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(img);
            addIntValues(list, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);
            list.add(bgcolor);
            list.add(observer);
            provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_IMAGE_WITH_CORNER_AND_BG, list);

        } else {
            throw new IllegalArgumentException("Color ist null");
        }
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        ArrayList<Object> list = new ArrayList<Object>();
        addIntValues(list, x1, y1, x2, y2);
        provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_LINE, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void drawOval(int x, int y, int width, int height) {
        ArrayList<Object> list = new ArrayList<Object>();
        addIntValues(list, x, y, width, height);
        provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_OVAL, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        ArrayList<Object> list = new ArrayList<Object>();
        // The arrays are stored by reference, not copied; nPoints is boxed as Integer.
        list.add(xPoints);
        list.add(yPoints);
        list.add(nPoints);
        provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_POLYGON, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(xPoints);
        list.add(yPoints);
        list.add(nPoints);
        provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_POLYLINE, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        ArrayList<Object> list = new ArrayList<Object>();
        addIntValues(list, x, y, width, height, arcWidth, arcHeight);
        provider.addCommand(getId(), GraphicsCommand.CommandType.DRAW_ROUND_RECT, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        ArrayList<Object> list = new ArrayList<Object>();
        addIntValues(list, x, y, width, height, startAngle, arcAngle);
        provider.addCommand(getId(), GraphicsCommand.CommandType.FILL_ARC, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void fillOval(int x, int y, int width, int height) {
        ArrayList<Object> list = new ArrayList<Object>();
        addIntValues(list, x, y, width, height);
        provider.addCommand(getId(), GraphicsCommand.CommandType.FILL_OVAL, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        ArrayList<Object> list = new ArrayList<Object>();
        // Same layout as drawPolygon under FILL_POLYGON.
        list.add(xPoints);
        list.add(yPoints);
        list.add(nPoints);
        provider.addCommand(getId(), GraphicsCommand.CommandType.FILL_POLYGON, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRect(int x, int y, int width, int height) {
        ArrayList<Object> list = new ArrayList<Object>();
        addIntValues(list, x, y, width, height);
        provider.addCommand(getId(), GraphicsCommand.CommandType.FILL_RECT, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        ArrayList<Object> list = new ArrayList<Object>();
        addIntValues(list, x, y, width, height, arcWidth, arcHeight);
        provider.addCommand(getId(), GraphicsCommand.CommandType.FILL_ROUND_RECT, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Shape getClip() {
        // A clip that is already a TaggedShape came from an earlier getClip and is returned
        // unchanged. Any other clip is registered, GET_CLIP records its tag, and the caller gets a
        // TaggedShape carrying that tag.
        Shape clip = super.getClip();
        if (clip instanceof TaggedShape) {
            return clip;
        }
        Integer tag = provider.addShape(clip);
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(tag);
        provider.addCommand(getId(), GraphicsCommand.CommandType.GET_CLIP, list);
        return new TaggedShape(clip, tag);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setClip(Shape clip) {
        // The layout is a flag and then a tag or a shape: [TRUE, tag] for a TaggedShape, [FALSE,
        // copy] otherwise. A null clip gives [FALSE, null] because copyShape returns null.
        super.setClip(clip);
        ArrayList<Object> list = new ArrayList<Object>();
        Integer tag = null;
        if (clip instanceof TaggedShape) {
            tag = ((TaggedShape)clip).getTag();
        }

        // A TaggedShape with a null tag falls through to the copy branch.
        if (tag != null) {
            list.add(Boolean.TRUE);
            list.add(tag);
        } else {
            list.add(Boolean.FALSE);
            list.add(copyShape(clip));
        }
        provider.addCommand(getId(), GraphicsCommand.CommandType.SET_CLIP_WITH_SHAPE, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setClip(int x, int y, int width, int height) {
        // The int form records four ints under SET_CLIP.
        super.setClip(x, y, width, height);
        ArrayList<Object> list = new ArrayList<Object>();
        addIntValues(list, x, y, width, height);
        provider.addCommand(getId(), GraphicsCommand.CommandType.SET_CLIP, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setColor(Color c1) {
        // Recorded on every call, with no same-instance check.
        super.setColor(c1);
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(c1);
        provider.addCommand(getId(), GraphicsCommand.CommandType.SET_COLOR, list);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setFont(Font font) {
        if (font != null) {
            // Setting the same font instance again records nothing.
            if(font == getFont()) {
                return;
            }
            super.setFont(font);
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(font);
            provider.addCommand(getId(), GraphicsCommand.CommandType.SET_FONT, list);
        } else {
            throw new IllegalArgumentException("Font ist null");
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaintMode() {
        // Recorded with a null parameter list; super is not called.
        provider.addCommand(getId(), GraphicsCommand.CommandType.SET_PAINT_MODE, null);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setXORMode(Color c1) {
        // The XOR colour must be non-null and is the only parameter.
        if (c1 != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(c1);
            provider.addCommand(getId(), GraphicsCommand.CommandType.SET_XOR_MODE, list);
        } else {
            throw new IllegalArgumentException("Color ist null");

        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setInitialInformation(Rectangle2D imgBound, AffineTransform initialTransformation) {
        // Both values must be non-null. They are recorded under INITIALIZE in the order bounds,
        // transform, as passed.
        if (imgBound != null && initialTransformation != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(imgBound);
            list.add(initialTransformation);
            provider.addCommand(getId(), GraphicsCommand.CommandType.INITIALIZE, list);
        } else {
            throw new IllegalArgumentException("imgBound is null or initialTransformation is null");
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void addLayer(boolean knockout, boolean isolate, BlendComposite composite) {
        // The two flags are boxed in the order knockout, isolate, followed by the composite, under
        // ADDLAYER.
        if (composite != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(Boolean.valueOf(knockout));
            list.add(Boolean.valueOf(isolate));
            list.add(composite);
            provider.addCommand(getId(), GraphicsCommand.CommandType.ADDLAYER, list);
        } else {
            throw new IllegalArgumentException("composite is null");
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void paintLastLayer() throws IllegalStateException {
        // Records DRAWLAYER with a null parameter list.
        provider.addCommand(getId(), GraphicsCommand.CommandType.DRAWLAYER, null);
    }


    /**
     * Fügt eine Liste von Integerwerten der Liste von Objekten hinzu.
     *
     * @param list      Liste als Ziel
     * @param integsers die Werte
     */
    private void addIntValues(ArrayList<Object> list, int... integsers) {
        // Each int is autoboxed to Integer in argument order. For example, (list, 1, 2) appends 1
        // and then 2.
        for (int i : integsers) {
            list.add(i);
        }
    }

    /**
     * Fügt eine Liste von Floatwerten der Liste von Objekten hinzu.
     *
     * @param list    Liste als Ziel
     * @param floates die Werte
     */
    private void addFloatValues(ArrayList<Object> list, float... floates) {
        // Same as addIntValues, with each value boxed as Float.
        for (float fl : floates) {
            list.add(fl);
        }
    }

    /**
     * Draws all commands onto the graphics instance.
     *
     * @param graphics the graphics on which the commands should be drawn
     */
    public void drawTo(Graphics2D graphics) {
        // Same as drawTo(graphics, null): a replay without a filter.
        drawTo(graphics, null);
    }

    /**
     * Draws all commands onto the graphics instance.
     *
     * @param graphics the graphics on which the commands should be drawn
     * @param filter the filter used or null if no filter is needed
     */
    public void drawTo(Graphics2D graphics, GraphicsFilter filter) {
        if (graphics == null) {
            throw new IllegalArgumentException("graphics == null");
        }
        // Only the root graphics with id 0 may replay. A graphics from create() gets
        // IllegalStateException.
        if (graphicsId != 0) {
            throw new IllegalStateException();
        }
        // The filter, possibly null, is passed on to the command list's replay.
        provider.drawTo(graphics, filter);
    }

    /**
     * Write all commands of this grpahics onto the stream.
     *
     * @param stream outputstream
     * @throws IOException if a problem occur while writing
     */
    public void writeTo(DataOutput stream) throws IOException {
        // The same root-only rule as drawTo applies.
        if (graphicsId != 0) {
            throw new IllegalStateException();
        }
        provider.writeTo(stream);
    }

    /**
     * Reads the commands from the stream and replays them onto this graphics.
     *
     * @param stream inputstream with a grapics2D object
     */
    public void readFrom(DataInput stream) {
        // The command list reads the stream and is handed this instance as the replay target; no
        // id check is made here.
        provider.replay(stream, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(ObjectOutput oos) throws IOException {
        // ObjectOutput extends DataOutput, so the commands go straight to the stream. Serializing
        // a graphics from create() throws IllegalStateException through writeTo.
        writeTo(oos);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(ObjectInput ois) throws IOException {
        try {
            // The ObjectInput is cast to ObjectInputStream and wrapped in a DataInputStream before
            // replay. A ClassCastException is a RuntimeException and is handled like any other
            // failure.
            readFrom(new DataInputStream((ObjectInputStream)ois));
        } catch (RuntimeException e) {
            // Runtime failures during replay are logged through the application logger and then
            // rethrown unchanged.
            LogManager.getApplicationLogger().error(e);
            throw e;
        }
    }

    /**
     * Sets the id of this grapics.
     *
     * @param graphicsId the id
     */
    private void setGraphicsId(int graphicsId) {
        // Called only from create(), on the copy.
        this.graphicsId = graphicsId;
    }

    /**
     * Returns the id of this graphics.
     *
     * @return the id
     */
    public int getId() {
        return graphicsId;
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
        // The provider may be null or may return null; in either case the base class supplies the
        // metrics.
        FontMetrics fontMetrics = fontMetricsProvider != null ? fontMetricsProvider.getFontMetrics(f) : null;
        if (fontMetrics != null) {
            return fontMetrics;
        }
        return super.getFontMetrics(f);
    }

    /**
     * Clones a shape and returns the copy. Since shapes are not immutable a copy is needed to avoid changes to the original.
     *
     * @param shape the shape to copy
     * @return the copied shape instance
     */
    private Shape copyShape(Shape shape) {
        // Null gives null, which setClip records for a null clip.
        if (shape == null) {
            return null;
        }
        // Line2D and RectangularShape keep their class through clone, so an Ellipse2D.Float stays
        // an Ellipse2D.Float.
        if (shape instanceof Line2D) {
            return (Line2D)((Line2D)shape).clone();
        }
        if (shape instanceof RectangularShape) {
            return (RectangularShape)((RectangularShape)shape).clone();
        }
        // GeneralPath is a Path2D.Float, so cloning keeps its float precision.
        if (shape instanceof GeneralPath) {
            return (GeneralPath)((GeneralPath)shape).clone();
        }
        // Other shapes, for example Polygon or Area, are copied into a Path2D.Double from their
        // path iterator.
        return new Path2D.Double(shape);
    }


    /**
     * Dump all commands to the stream.
     *
     * @param printStream stream
     */
    public void dump(PrintStream printStream) {
        // Writes a text form of the command list with no root-id check.
        provider.dump(printStream);
    }
}
