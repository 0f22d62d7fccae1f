package com.inet.report.renderer.doc;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class represents a call to a special Graphics-API-call. <br>
 *
 */
public class DrawCommand {

    /**
     * Here we list all the methods that we want to handle in the <br>
     * CommandRecorder:<br>
     * {@link Graphics2D#draw},
     * {@link Graphics2D#drawGlyphVector(GlyphVector, float, float)}, <br>
     * {@link Graphics2D#drawImage(java.awt.Image, AffineTransform, ImageObserver)}, <br>
     * {@link Graphics2D#drawImage(BufferedImage, BufferedImageOp, int, int)},
     * {@link Graphics2D#drawRenderableImage(RenderableImage, AffineTransform)}, <br>
     * {@link Graphics2D#drawRenderedImage(RenderedImage, AffineTransform)}, <br>
     * {@link Graphics2D#drawString(String, int, int)}, <br>
     * {@link Graphics2D#drawString(String, float, float)}, <br>
     * {@link Graphics2D#drawString(AttributedCharacterIterator, int, int)}, <br>
     * {@link Graphics2D#drawString(AttributedCharacterIterator, float, float)}, <br>
     * {@link Graphics2D#fill(Shape)}, <br>
     * {@link Graphics2D#getBackground()} <br>
     * {@link Graphics2D#getComposite()}, <br>
     * {@link Graphics2D#getDeviceConfiguration()}, <br>
     * {@link Graphics2D#getFontRenderContext()}, <br>
     * {@link Graphics2D#getPaint()}, <br>
     * {@link Graphics2D#getRenderingHint(RenderingHints.Key)}, <br>
     * {@link Graphics2D#getRenderingHints()}, <br>
     * {@link Graphics2D#getStroke()}, <br>
     * {@link Graphics2D#getTransform()}, <br>
     * {@link Graphics2D#hit(Rectangle, Shape, boolean)}, <br>
     * {@link Graphics2D#rotate(double)}, <br>
     * {@link Graphics2D#rotate(double, double, double)}, <br>
     * {@link Graphics2D#scale(double, double)} <br>
     * {@link Graphics2D#setBackground(Color)}, <br>
     * {@link Graphics2D#setComposite(Composite)}, <br>
     * {@link Graphics2D#setTransform(AffineTransform)} <br>
     * {@link Graphics2D#setPaint(Paint)}, <br>
     * {@link Graphics2D#setRenderingHint(RenderingHints.Key, Object)}, <br>
     * {@link Graphics2D#setRenderingHints(Map)}, <br>
     * {@link Graphics2D#setStroke(Stroke)}, <br>
     * {@link Graphics2D#setTransform(AffineTransform)} <br>
     * {@link Graphics2D#shear(double, double)} <br>
     * {@link Graphics2D#transform(AffineTransform)} <br>
     * {@link Graphics2D#translate(int, int)} <br>
     * {@link Graphics2D#translate(double, double)} <br>
     *
     */
	 /* We have 2 helper-enum-values for appending the end flag and the graphics switch. The switch does let know, that
     * evertime when during the draw commands calls to several graphisc objects are done like
     * <1> g.draw(shape1);
     * <1> g.draw(shape2);
     * <2> g.translate(x,y) --> Graphics objects are switched for a split
     * <2> g.draw(shape3);
     * <2> g.draw(shape4);
     * we save a graphics swich in the list of the draw commands
     * <2> graphics object
     * <1> graphics object
     * operation list: g.draw(shape3); g.draw(shape5);
     * <1> g.draw(shape6);
     * 
     * The END_FLAG let us know that a operation list is ready to be written to the pdf-file.
     * 
     * For example when we have handled the given set of commands:
     * <graphics1> First a graphics-switch command is added to the operation list as id 0 as default
     * <graphics1> then other command happens
     * <graphics1> then again other command happens
     * <graphics2> then a command happens that does a split. So we finish list id 0 by adding an END_FLAG
     * 
     * e.g We are in graphics1:
     * operation list: g.draw(shape1); g.draw(shape2); END_FLAG - GRAPHICS_SWITCH(to graphics2) - g.translate(x,y) - ...
     * 
     * When we bring the information of creating the GRAPHICS_SWITCH command to the recorder we then tag this
     * with the new id as an indicator that the switch happens to graphics 2 - the recorder will always know in wich
     * graphics oject the current calls happen based on which operation list it is currently writing.
     * 
     * As an example following steps:
     * <graphics1> g.draw<Coin1>
     * <graphics1> g.draw<Coin2>
     * <graphics2> g.translate <Ausschnitt für neue Seite>
     * <graphics2> g.draw<Coin1>
     * <graphics2> g.draw<Coin2>
     * <graphics1> g.translate <Ausschnitt für Seite 2>
     * <graphics1> g.draw<Coin1>
     * <graphics2> g.translate <Ausschnitt für neue Seite>
     * <graphics2> g.draw<Coin1>
     * <graphics1> g.draw<Coin2>
     *
     * These would be the operation lists that are generated for the commands from above:
     * Operationslisten:  <-Graphics2D-ID  -> Operations object-ID 
     * <1><1> g.draw<Coin1>;
     * <1><1> g.draw<Coin2>;
     * <1><1> END-FLAG
     * <1><2> -GRAPHICS-SWITCH to Ops <2> = command do the recorder happen but no END-FLAG 
     * <1><2> g.translate <Ausschnitt für neue Seite>; END-FLAG <2> 
     * <2><2> g.draw<Coin1>;
     * <2><2> g.draw<Coin2>; END-FLAG 
     * <3><3> -GRAPHICS-SWITCH to Ops <3>
     * <1><1> g.translate <Ausschnitt für Seite 2>;
     * <1><1> g.draw<Coin1>;
     * <4><4> -GRAPHICS-SWITCH to Ops <4>
     * <1><1> g.translate <Ausschnitt für neue Seite>; END-FLAG
     * <2><2> g.draw<Coin1>; END-FLAG 
     * <1><1> g.draw<Coin2>; END-FLAG
     */

    /**
     * The types of the commands to be recorded in the DRC
     */
    public enum CommandType {
        /**
         * execute dispatches on these constants in its switch. A new constant needs a case there,
         * or replaying it throws IllegalStateException.
         */
        ADD_RENDERING_HINTS,
        CLIP,
        DRAW,
        DRAW_GLYPH_VECTOR,
        DRAW_IMAGE_WITH_XFORM,
        DRAW_IMAGE_WITH_BUFF_IMG,
        DRAW_RENDERABLE_IMAGE,
        DRAW_RENDERED_IMAGE,
        DRAW_STRING_WITH_INT,
        DRAW_STRING_WITH_FLOAT,
        DRAW_STRING_WITH_ACI_AND_INT,
        DRAW_STRING_WITH_ACI_AND_FLOAT,
        FILL,
        GET_BACKGROUND,
        GET_COMPOSITE,
        GET_DEVICE_CONFIGURATION,
        GET_FONT_RENDER_CONTEXT,
        GET_PAINT,
        GET_RENDERING_HINT,
        GET_RENDERING_HINTS,
        GET_STROKE,
        GET_TRANSFORM,
        HIT,
        ROTATE,
        ROTATE_WITH_COORDS,
        SCALE,
        SET_BACKGROUND,
        SET_COMPOSITE,
        SETPAINT,
        SET_RENDERING_HINT,
        SET_RENDERING_HINTS,
        SET_STROKE,
        SET_TRANSFORM,
        SHEAR,
        TRANSFORM,
        TRANSLATE_WITH_INT,
        TRANSLATE_WITH_DOUBLE,
        CLEAR_RECT,
        CLIP_RECT,
        COPY_AREA,
        /**
         * This is never executed. replay intercepts it and registers rendertarget.create() under
         * the next free id.
         */
        CREATE,
        DISPOSE,
        DRAW_ARC,
        DRAW_IMAGE_WITH_OBS,
        DRAW_IMAGE_WITH_BG,
        DRAW_IMAGE_WITH_SIZE,
        DRAW_IMAGE_WITH_SIZE_AND_BG,
        DRAW_IMAGE_WITH_CORNER,
        DRAW_IMAGE_WITH_CORNER_AND_BG,
        DRAW_LINE,
        DRAW_OVAL,
        DRAW_POLYGON,
        DRAW_POLYLINE,
        DRAW_ROUND_RECT,
        FILL_ARC,
        FILL_OVAL,
        FILL_POLYGON,
        FILL_RECT,
        FILL_ROUND_RECT,
        GET_CLIP,
        GET_CLIP_BOUNDS,
        GET_COLOR,
        GET_FONT,
        GET_FONT_METRICS,
        SET_CLIP,
        SET_CLIP_WITH_SHAPE,
        SET_COLOR,
        SET_FONT,
        SET_PAINT_MODE,
        SET_XOR_MODE,
        SET_GRADIENT_PAINT,
        /**
         * These are marker entries that split the operation lists described above. execute has no
         * case for them.
         */
        GRAPHICS_SWITCH,
        END_FLAG,
        SET_RADIAL_GRADIENT_PAINT,
        SET_LINEAR_GRADIENT_PAINT,
        SET_PAINT_CUSTOM
    }

    /**
     * The operation to execute
     */
    private CommandType operation = null;

    /**
     * The incoming parameters
     */
    private List<Object> params = null;

    /**
     * ID-Switch-Var
     */
    private int id;

    /**
     * This constructor creates one <code>DrawCommand</code> <br>
     * out of a given <code>CommandType</code> and a <code>List<Object></code><br>
     * 
     * @param id        the id of the graphics object this command belongs to
     * @param operation the method to execute in this object
     * @param params    the List of the incoming parameters
     */
    public DrawCommand(int id, CommandType operation, List<Object> params) {
        // operation is required because execute switches on it and toString calls name() on it.
        // params may be null, and id is stored unchecked.
        if (operation != null) {
            this.operation = operation;
            this.params = params;
            this.id = id;

        } else {
            throw new IllegalArgumentException("Keine Methode mit diesem Namen vorhanden:" + operation);
        }
    }

    /**
     * executes the subroutine method represented by the operation-variable
     */
    public void execute(Graphics2D g, Map<Integer, AffineTransform> transforms) {
        // With a null graphics the whole call does nothing. This is what happens in replay when a
        // command's id has no graphics registered.
        if (g != null) {
            // Cases that read no parameter, such as DISPOSE or GET_COLOR, also work with null
            // params. All other cases need a list.
            Object[] paramsArray = (params == null ? null : params.toArray());
            try {
                // Each case reads parameters by position, so they must be stored in the exact
                // order of the Graphics2D signature and boxed as the cast expects: Integer for
                // int, Float for float, Double for double, Boolean for boolean. A Double where a
                // Float is expected is a ClassCastException, reported below as
                // IllegalStateException. A null box is unboxed and throws NullPointerException.
                switch (operation) {
                    case ADD_RENDERING_HINTS:
                        // The map is merged into the existing hints, whereas SET_RENDERING_HINTS
                        // replaces them.
                        g.addRenderingHints((Map<?, ?>) paramsArray[0]);
                        break;
                    case CLIP:
                        g.clip((Shape) paramsArray[0]);
                        break;
                    case DRAW:
                        g.draw((Shape) paramsArray[0]);
                        break;
                    case DRAW_GLYPH_VECTOR:
                        // x and y must be Float, not Double, because this overload takes float
                        // coordinates.
                        g.drawGlyphVector((GlyphVector) paramsArray[0], (Float) paramsArray[1], (Float) paramsArray[2]);
                        break;
                    case DRAW_IMAGE_WITH_BUFF_IMG:
                        g.drawImage((BufferedImage) paramsArray[0], (BufferedImageOp) paramsArray[1],
                                (Integer) paramsArray[2], (Integer) paramsArray[3]);
                        break;
                    case DRAW_IMAGE_WITH_XFORM:         // Parameter image, xform, obs
                        g.drawImage((Image) paramsArray[0], (AffineTransform) paramsArray[1],
                                (ImageObserver) paramsArray[2]);
                        break;
                    case DRAW_RENDERABLE_IMAGE:
                        g.drawRenderableImage((RenderableImage) paramsArray[0], (AffineTransform) paramsArray[1]);
                        break;
                    case DRAW_RENDERED_IMAGE:
                        g.drawRenderedImage((RenderedImage) paramsArray[0], (AffineTransform) paramsArray[1]);
                        break;
                    case DRAW_STRING_WITH_ACI_AND_FLOAT:
                        g.drawString((AttributedCharacterIterator) paramsArray[0], (Float) paramsArray[1],
                                (Float) paramsArray[2]);
                        break;
                    case DRAW_STRING_WITH_ACI_AND_INT:
                        g.drawString((AttributedCharacterIterator) paramsArray[0], (Integer) paramsArray[1],
                                (Integer) paramsArray[2]);
                        break;
                    case DRAW_STRING_WITH_FLOAT:
                        g.drawString((String) paramsArray[0], (Float) paramsArray[1], (Float) paramsArray[2]);
                        break;
                    case DRAW_STRING_WITH_INT:
                        g.drawString((String) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2]);
                        break;
                    case FILL:
                        g.fill((Shape) paramsArray[0]);
                        break;
                    // The getter cases only repeat the call. The result is discarded and the
                    // graphics state does not change.
                    case GET_BACKGROUND:
                        g.getBackground();
                        break;
                    case GET_COMPOSITE:
                        g.getComposite();
                        break;
                    case GET_DEVICE_CONFIGURATION:
                        g.getDeviceConfiguration();
                        break;
                    case GET_FONT_RENDER_CONTEXT:
                        g.getFontRenderContext();
                        break;
                    case GET_PAINT:
                        g.getPaint();
                        break;
                    case GET_RENDERING_HINT:
                        g.getRenderingHint((RenderingHints.Key) paramsArray[0]);
                        break;
                    case GET_RENDERING_HINTS:
                        g.getRenderingHints();
                        break;
                    case GET_STROKE:
                        g.getStroke();
                        break;
                    case GET_TRANSFORM:
                        // This is the only getter with an effect. It stores the current transform
                        // in the shared map under the Integer key in param 0, replacing any
                        // transform registered under that key, so a later SET_TRANSFORM with flag
                        // true can restore it.
                        transforms.put((Integer) paramsArray[0], g.getTransform());
                        break;
                    case HIT:
                        // The hit test result is discarded, like the getters.
                        g.hit((Rectangle) paramsArray[0], (Shape) paramsArray[1], (Boolean) paramsArray[2]);
                        break;
                    case ROTATE:
                        g.rotate((Double) paramsArray[0]);
                        break;
                    case ROTATE_WITH_COORDS:
                        g.rotate((Double) paramsArray[0], (Double) paramsArray[1], (Double) paramsArray[2]);
                        break;
                    case SCALE:
                        g.scale((Double) paramsArray[0], (Double) paramsArray[1]);
                        break;
                    case SET_BACKGROUND:
                        g.setBackground((Color) paramsArray[0]);
                        break;
                    case SET_COMPOSITE:
                        g.setComposite((Composite) paramsArray[0]);
                        break;
                    /*
                     * Because we need to explicitly know that we have got a Gradient PAint in case of SetPaint
                     * we redirect every kind of SetXGradientPaint-call to the SetPaint command.
                     * We may loose some information, but this is by far better than that this method
                     * has totally uncompatible parameter-types
                     */
                    case SET_GRADIENT_PAINT:
                    case SET_RADIAL_GRADIENT_PAINT:
                    case SET_LINEAR_GRADIENT_PAINT:
                    case SETPAINT:
                    case SET_PAINT_CUSTOM:
                        // All five paint types replay identically and need a Paint in param 0.
                        // They differ only in the recorded type.
                        g.setPaint((Paint) paramsArray[0]);
                        break;
                    case SET_RENDERING_HINT:
                        g.setRenderingHint((RenderingHints.Key) paramsArray[0], paramsArray[1]);
                        break;
                    case SET_RENDERING_HINTS:
                        g.setRenderingHints((Map<?, ?>) paramsArray[0]);
                        break;
                    case SET_STROKE:
                        g.setStroke((Stroke) paramsArray[0]);
                        break;
                    case SET_TRANSFORM:
                        // Param 0 selects the source. True means param 1 is a key into the
                        // transforms map; false means param 1 is the AffineTransform itself. The
                        // key must be an Integer to match the map's keys, because get compares by
                        // equals. A missing key yields null.
                        if ((Boolean) paramsArray[0] == true) {
                            g.setTransform(transforms.get(paramsArray[1]));
                        } else {
                            g.setTransform((AffineTransform) paramsArray[1]);
                        }
                        break;
                    case SHEAR:
                        g.shear((Double) paramsArray[0], (Double) paramsArray[1]);
                        break;
                    case TRANSFORM:
                        g.transform((AffineTransform) paramsArray[0]);
                        break;
                    case TRANSLATE_WITH_INT:
                        // TRANSLATE_WITH_INT needs Integer values and TRANSLATE_WITH_DOUBLE needs
                        // Double values. Recording the wrong box for the type fails at replay.
                        g.translate((Integer) paramsArray[0], (Integer) paramsArray[1]);
                        break;
                    case TRANSLATE_WITH_DOUBLE:
                        g.translate((Double) paramsArray[0], (Double) paramsArray[1]);
                        break;
                    case CLEAR_RECT:
                        g.clearRect((Integer) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3]);
                        break;
                    case CLIP_RECT:
                        g.clipRect((Integer) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3]);
                        break;
                    case COPY_AREA:
                        // Params are x, y, width, height, then the offsets dx and dy.
                        g.copyArea((Integer) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3], (Integer) paramsArray[4], (Integer) paramsArray[5]);
                        break;
                    case DISPOSE:
                        g.dispose();
                        break;
                    case DRAW_ARC:
                        g.drawArc((Integer) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3], (Integer) paramsArray[4], (Integer) paramsArray[5]);
                        break;
                    case DRAW_IMAGE_WITH_OBS:           // Parameter img, x, y, obs
                        g.drawImage((Image) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (ImageObserver) paramsArray[3]);
                        break;
                    case DRAW_IMAGE_WITH_BG:            // Parameter img, x, y, bgcolor, obs
                        g.drawImage((Image) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Color) paramsArray[3], (ImageObserver) paramsArray[4]);
                        break;
                    case DRAW_IMAGE_WITH_SIZE:          // Parameter img, x, y, width, height, obs
                        g.drawImage((Image) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3], (Integer) paramsArray[4], (ImageObserver) paramsArray[5]);
                        break;
                    case DRAW_IMAGE_WITH_SIZE_AND_BG:   // Parameter img, x, y, width, height, bgcolor, obs
                        g.drawImage((Image) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3], (Integer) paramsArray[4], (Color) paramsArray[5],
                                (ImageObserver) paramsArray[6]);
                        break;
                    case DRAW_IMAGE_WITH_CORNER:
                        // Params are img, destination corners dx1, dy1, dx2, dy2, source corners
                        // sx1, sy1, sx2, sy2, then obs.
                        g.drawImage((Image) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3], (Integer) paramsArray[4], (Integer) paramsArray[5],
                                (Integer) paramsArray[6], (Integer) paramsArray[7], (Integer) paramsArray[8],
                                (ImageObserver) paramsArray[9]);
                        break;
                    case DRAW_IMAGE_WITH_CORNER_AND_BG:
                        // The layout is the same as DRAW_IMAGE_WITH_CORNER, with bgcolor at index
                        // 9 and obs at index 10.
                        g.drawImage((Image) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3], (Integer) paramsArray[4], (Integer) paramsArray[5],
                                (Integer) paramsArray[6], (Integer) paramsArray[7], (Integer) paramsArray[8],
                                (Color) paramsArray[9], (ImageObserver) paramsArray[10]);
                        break;
                    case DRAW_LINE:
                        g.drawLine((Integer) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3]);
                        break;
                    case DRAW_OVAL:
                        g.drawOval((Integer) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3]);
                        break;
                    case DRAW_POLYGON:
                        // The coordinate arrays are stored as int[], not boxed, and param 2 is the
                        // point count.
                        g.drawPolygon((int[]) paramsArray[0], (int[]) paramsArray[1], (Integer) paramsArray[2]);
                        break;
                    case DRAW_POLYLINE:
                        g.drawPolyline((int[]) paramsArray[0], (int[]) paramsArray[1], (Integer) paramsArray[2]);
                        break;
                    case DRAW_ROUND_RECT:
                        g.drawRoundRect((Integer) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3], (Integer) paramsArray[4], (Integer) paramsArray[5]);
                        break;
                    case FILL_ARC:
                        g.fillArc((Integer) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3], (Integer) paramsArray[4], (Integer) paramsArray[5]);
                        break;
                    case FILL_OVAL:
                        g.fillOval((Integer) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3]);
                        break;
                    case FILL_POLYGON:
                        g.fillPolygon((int[]) paramsArray[0], (int[]) paramsArray[1], (Integer) paramsArray[2]);
                        break;
                    case FILL_RECT:
                        g.fillRect((Integer) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3]);
                        break;
                    case FILL_ROUND_RECT:
                        g.fillRoundRect((Integer) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3], (Integer) paramsArray[4], (Integer) paramsArray[5]);
                        break;
                    case GET_CLIP:
                        g.getClip();
                        break;
                    case GET_CLIP_BOUNDS:
                        g.getClipBounds();
                        break;
                    case GET_COLOR:
                        g.getColor();
                        break;
                    case GET_FONT:
                        g.getFont();
                        break;
                    case GET_FONT_METRICS:
                        g.getFontMetrics((Font) paramsArray[0]);
                        break;
                    case SET_CLIP_WITH_SHAPE:
                        g.setClip((Shape) paramsArray[0]);
                        break;
                    case SET_CLIP:
                        g.setClip((Integer) paramsArray[0], (Integer) paramsArray[1], (Integer) paramsArray[2],
                                (Integer) paramsArray[3]);
                        break;
                    case SET_COLOR:
                        g.setColor((Color) paramsArray[0]);
                        break;
                    case SET_FONT:
                        g.setFont((Font) paramsArray[0]);
                        break;
                    case SET_PAINT_MODE:
                        g.setPaintMode();
                        break;
                    case SET_XOR_MODE:
                        g.setXORMode((Color) paramsArray[0]);
                        break;
                    // CREATE, GRAPHICS_SWITCH and END_FLAG have no case and end here with an
                    // exception. replay handles CREATE itself and never passes it in.
                    default:
                        throw new IllegalStateException("Kein Methodenname gefunden:" + operation.toString());
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // This means the operation needs more parameters than were recorded. The original
                // exception is kept as the cause.
                throw new IllegalStateException("Nicht genügend Parameter übergeben", e);
            } catch (ClassCastException e) {
                // A parameter was recorded with a type other than the one the cast expects.
                throw new IllegalStateException("Fasche Parameter-Typen übergeben", e);
            }
        }
    }

    /**
     * returns the Object-ID value.
     *
     * @return the id
     */
    public int getId() {
        // replay uses the id to pick the graphics object, where 0 is the target passed to replay.
        return id;
    }

    /**
     * 
     * @return The type of command that is hosted by this object
     */
    public CommandType getOperation() {
        return operation;
    }

    /**
     * 
     * @return A String representation of this object.
     */
    @Override
    public String toString() {
        // The output format is [id]NAME( p1 p2 ), with one space after each parameter. For
        // example, a fillRect on graphics 0 prints as [0]FILL_RECT( 0 0 10 20 ).
        StringBuilder b = new StringBuilder();
        b.append("[");
        b.append(id);
        b.append("]");
        b.append(operation.name());
        b.append("( ");
        // Null params print this marker, while an empty list prints just "( )".
        if (params == null) {
            b.append("***NULL PARAMS***");
        } else {
            for (Object param : params) {
                // Strings are quoted so that empty or blank text stays visible.
                if (param instanceof String) {
                    b.append("\"" + param.toString() + "\"");
                } else if (param instanceof GeneralPath) {
                    GeneralPath pathParam = (GeneralPath) param;
                    // Passing null gives the path's own untransformed coordinates.
                    PathIterator pi = pathParam.getPathIterator(null);
                    int windingRule = pi.getWindingRule();
                    b.append("windingRule=" + windingRule);
                    b.append("(");
                    // The array is reused, so a segment with fewer than three points shows
                    // leftover values from an earlier segment in its unused slots.
                    float[] floats = new float[6];
                    while (!pi.isDone()) {
                        int type = pi.currentSegment(floats);
                        // type is the numeric PathIterator segment constant.
                        b.append("type=" + type + "  ");
                        b.append(Arrays.toString(floats));
                        b.append(",");
                        pi.next();
                    }
                    b.append(")");
                } else if (
                    param instanceof Number ||
                    param instanceof Double ||
                    param instanceof Paint ||
                    param instanceof Shape ||
                    param instanceof AffineTransform
                ) {
                    b.append(param.toString());
                } else {
                    // Other values get their simple class name as a prefix, and a null entry
                    // prints as null.
                    b.append(param == null ? "null" : param.getClass().getSimpleName() + ":" + param.toString());
                }
                b.append(" ");
            }
        }
        b.append(")");
        return b.toString();
    }

}
