/*
 * Records Java2D drawing calls as an ordered list of commands, each tagged with the id of the
 * graphics object it was issued on, and sends that list either straight to a Graphics2D (drawTo)
 * or to a binary DataOutput (writeTo). replay reads such a stream back and applies it to a
 * BufferedGraphics2D, creating child graphics as CREATE commands arrive. Transforms and shapes
 * live in side registries numbered by addTransform and addShape, and both drawing paths look them
 * up by number. Because replay reads SET_TRANSFORM operands by key from this list's transform
 * registry, that registry must already hold the writer's transforms before a stream is replayed.
 * In the stream, every command starts with an int CommandType ordinal, GRAPHICS_SWITCH carries the
 * target id, and END_FLAG ends it.
 */
package com.inet.graphics.buffered;

import com.inet.cache.image.RenderingHintLowerImage;
import com.inet.classloader.ObjectStreams;
import com.inet.graphics.buffered.GraphicsCommand.CommandType;
import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.HashBiMap;
import com.inet.shared.utils.LayerGraphics2D;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

import static java.awt.RenderingHints.*;

/**
 * A List of {@link GraphicsCommand}s that can be saved and sent elsewhere
 */
public class GraphicsCommandList {



    /**
     * Commands in the order they were added; drawTo and writeTo both walk this list front to back,
     * and getCommands hands out this same list.
     */
    private ArrayList<GraphicsCommand> commands;
    /**
     * Counter behind nextId; it starts at 0 and is pre-incremented, so handed-out ids begin at 1
     * and id 0 stays free for the root graphics that drawTo, writeTo and replay all treat as id 0.
     */
    private int idCounter = 0;
    /**
     * Bidirectional map, so replay can find a transform by its key for SET_TRANSFORM while
     * getTransformKey finds the key of a known transform.
     */
    private HashBiMap<ResourceId,AffineTransform> transformKeys = new HashBiMap<>();
    /**
     * Shapes by number; filled by addShape and, during replay, by GET_CLIP under a number taken
     * from the stream, so both share one numbering space that SET_CLIP_WITH_SHAPE reads from.
     */
    private Map<Integer, Shape> shapes = new HashMap<>();

    public GraphicsCommandList() {
        commands = new ArrayList<>();
    }

    /**
     * Appends one command for the graphics with the given id; the args list is stored with the
     * command as passed in, and its meaning depends on the command type.
     */
    public void addCommand(int graphicsID,@Nonnull CommandType type, @Nonnull ArrayList<Object> args) {
        commands.add(new GraphicsCommand(graphicsID, type, args));
    }

    /**
     * Pre-increment means the first call returns 1, the second 2, and so on; these ids are what
     * GRAPHICS_SWITCH carries in the stream.
     */
    public int nextId() {
        return ++idCounter;
    }

    /**
     * The key is the registry size before insertion, so an empty registry hands out key 0, then 1,
     * then 2.
     */
    public ResourceId addTransform(AffineTransform at) {
        ResourceId key=new ResourceId(transformKeys.size());
        transformKeys.put(key, at);
        return key;
    }

    /**
     * Reverse lookup through the bimap, used to find the key under which an equal transform was
     * registered.
     */
    public ResourceId getTransformKey(AffineTransform at) {
        return transformKeys.getKey(at);
    }

    /**
     * Numbered like addTransform: an empty map gives id 0, the next call 1; a GET_CLIP during
     * replay writes into the same map and can reuse one of these numbers.
     */
    public Integer addShape(Shape s) {
        Integer id=shapes.size();
        shapes.put(id, s);
        return id;
    }

    // Apply the list on target graphics (handles multiple Graphics2D objects based on contained graphics ids)
    public void drawTo(Graphics2D target, GraphicsFilter filter) {
        // Graphics objects by id for this call only; id 0 is always the target, and children get
        // the next free size-based id as CREATE commands run.
        Map<Integer, LayerGraphics2D> graphics = new HashMap<>();
        LayerGraphics2D currentGraphics;
        // Commands execute against a LayerGraphics2D, so a plain Graphics2D is wrapped once here
        // instead of being used directly.
        if (target instanceof LayerGraphics2D) {
            currentGraphics = (LayerGraphics2D) target;
        } else {
            currentGraphics = new LayerGraphics2D();
            currentGraphics.setGraphics(target);
        }
        int currentId = 0;
        graphics.put(currentId, currentGraphics);
        int commandCount = commands.size();
        TransformSupplier transformSupplier = new TransformSupplier(target);
        ClipSupplier clipSupplier = new ClipSupplier(target);
        PaintSupplier paintSupplier = new PaintSupplier(target);
        StrokeSupplier strokeSupplier = new StrokeSupplier(target);
        // Copies of the registries, so whatever cmd.execute adds to or removes from these maps
        // stays local to this call and a later drawTo starts from the same registries again.
        Map<ResourceId, AffineTransform> transMap = new HashMap<>(transformKeys);
        Map<Integer, Shape> shapeMap = new HashMap<>(shapes);
        for (int i = 0; i < commandCount; i++) {
            GraphicsCommand cmd = commands.get(i);
            // Commands for one graphics usually come in runs, so the lookup only happens when the
            // id changes from the previous command.
            if (cmd.getId() != currentId) {
                currentId = cmd.getId();
                currentGraphics = graphics.get(currentId);
                transformSupplier.setGraphics(target);
                clipSupplier.setGraphics(target);
                paintSupplier.setGraphics(target);
                strokeSupplier.setGraphics(target);
            }
            // The new graphics is derived from the current one and numbered by the map size: with
            // only the root present it becomes id 1, the next becomes 2; this matches the ids in
            // the commands only when CREATE commands appear in the same order nextId handed the
            // ids out.
            if (cmd.getType() == CommandType.CREATE) {
                graphics.put(graphics.size(), (LayerGraphics2D) currentGraphics.create());
            } else {
                // A null filter draws everything; otherwise the filter can skip any non-CREATE
                // command, while CREATE always runs so later ids still resolve.
                if (filter == null || filter.canDraw(cmd, currentGraphics)) {
                    cmd.execute(currentGraphics, transMap, shapeMap);
                }
            }
        }
    }

    /**
     * Writes the commands in list order, assuming id 0 at the start, and inserts a GRAPHICS_SWITCH
     * ordinal plus the new id only when the id changes. For commands with ids 0, 0, 1, 0 the
     * stream is cmd, cmd, SWITCH 1, cmd, SWITCH 0, cmd, END_FLAG. Each command's own operands come
     * from GraphicsCommand.writeTo.
     */
    public void writeTo(@Nonnull DataOutput out) throws IOException {
        int lastId = 0;
        for(GraphicsCommand cmd: commands ) {
            int id = cmd.getId();
            if(id!=lastId) {
                out.writeInt(CommandType.GRAPHICS_SWITCH.ordinal());
                out.writeInt(id);
                lastId = id;
            }
            cmd.writeTo(out);
        }
        // The terminator that makes replay's loop stop; without it replay would read past the
        // data.
        out.writeInt(CommandType.END_FLAG.ordinal());
    }

    /**
     * Reads commands until END_FLAG and applies each to the current graphics, starting with target
     * as id 0. Every read comes from the stream in the order of the constructor or call arguments,
     * because Java evaluates arguments left to right. An IOException, including running out of
     * data before END_FLAG, is rethrown as an IllegalStateException.
     */
    public void replay(@Nonnull DataInput in, @Nonnull BufferedGraphics2D target) {
        Map<Integer, BufferedGraphics2D> graphics = new HashMap<>();
        BufferedGraphics2D currentGraphics;
        graphics.put(0, target);
        currentGraphics = target;
        // Local id counter for CREATE, so graphics made in the stream become 1, 2, 3 in order of
        // appearance, matching the ids that GRAPHICS_SWITCH later names.
        int nextId = 0;
        Object object;
        int[] xPoints = null;
        int[] yPoints;
        boolean blockRunning = true;
        try {
            while (blockRunning) {
                // Each command begins with its CommandType ordinal; a number outside the enum's
                // range throws ArrayIndexOutOfBoundsException here.
                CommandType next = CommandType.values()[in.readInt()];
                switch (next) {
                    case END_FLAG:
                        blockRunning = false;
                        break;
                    case GRAPHICS_SWITCH:
                        // The id must belong to a graphics already created earlier in this stream;
                        // any other id makes currentGraphics null.
                        currentGraphics = graphics.get(in.readInt());
                        break;
                    case CREATE:
                        nextId++;
                        // The child is created from whichever graphics is current at this point,
                        // not necessarily the root.
                        graphics.put(nextId, (BufferedGraphics2D) currentGraphics.create());
                        break;
                    case SETPAINT:
                        // A plain paint is sent as a single packed ARGB color.
                        currentGraphics.setPaint(readColor(in));
                        break;
                    case SET_GRADIENT_PAINT: {
                        // Stream order follows the constructor: x1, y1, color1, x2, y2, color2,
                        // then the cyclic flag.
                        GradientPaint paint = new GradientPaint(in.readFloat(), in.readFloat(), readColor(in), in.readFloat(), in.readFloat(), readColor(in),
                                in.readBoolean());
                        currentGraphics.setPaint(paint);
                        break;
                    }
                    case SET_RADIAL_GRADIENT_PAINT: {
                        // Stream order: center x, center y, radius, focus x, focus y, fractions,
                        // colors, then the cycle method ordinal.
                        RadialGradientPaint paint = new RadialGradientPaint(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                                readFloatArray(in), readColors(in), MultipleGradientPaint.CycleMethod.values()[in.readInt()]);
                        currentGraphics.setPaint(paint);
                        break;
                    }
                    case SET_LINEAR_GRADIENT_PAINT: {
                        // Stream order: start point, end point, fractions, colors, cycle method
                        // ordinal, color space ordinal, then the six doubles of the gradient
                        // transform.
                        LinearGradientPaint paint = new LinearGradientPaint(new Point2D.Float(in.readFloat(), in.readFloat()),
                                new Point2D.Float(in.readFloat(), in.readFloat()), readFloatArray(in), readColors(in), MultipleGradientPaint.CycleMethod.values()[in.readInt()],
                                MultipleGradientPaint.ColorSpaceType.values()[in.readInt()], readTransform(in));
                        currentGraphics.setPaint(paint);
                        break;
                    }
                    case SET_TEXTURE_PAINT: {
                        // The texture travels as encoded image bytes, followed by the anchor
                        // rectangle as x, y, width, height; the decoded image is converted to a
                        // BufferedImage because TexturePaint needs one.
                        TexturePaint paint = new TexturePaint(toBufferedImage(readImage(in)),
                                new Rectangle2D.Float(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()));
                        currentGraphics.setPaint(paint);
                        break;
                    }
                    case SET_PAINT_CUSTOM:
                        // Any other paint arrives as a length-prefixed Java-serialized object; a
                        // result that is not a Paint fails the cast with ClassCastException.
                        object = readObject2(in);
                        currentGraphics.setPaint((Paint) object);
                        break;
                    case SET_COMPOSITE: {
                        Composite composite = readComposite(in);
                        currentGraphics.setComposite(composite);
                        break;
                    }
                    case SET_BACKGROUND:
                        currentGraphics.setBackground(readColor(in));
                        break;
                    case SET_STROKE:
                        // Stream order: width, cap, join, miter limit, dash array, dash phase; a
                        // non-positive dash length gives a null array, which BasicStroke treats as
                        // a solid line.
                        currentGraphics.setStroke(
                                new BasicStroke(in.readFloat(), in.readInt(), in.readInt(), in.readFloat(), readFloatArray(in), in.readFloat()));
                        break;
                    case SET_CLIP_WITH_SHAPE: {
                        // True means the clip is a shape stored earlier under a number, usually by
                        // a GET_CLIP in this stream; false means the shape follows inline.
                        boolean isedit = in.readBoolean();
                        if (isedit) {
                            Shape oldClip = shapes.get(in.readInt());
                            currentGraphics.setClip(oldClip);
                        } else {
                            currentGraphics.setClip(readShape(in));
                        }
                        break;
                    }
                    case SET_CLIP:
                        currentGraphics.setClip(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        break;
                    case CLIP_RECT: {
                        currentGraphics.clipRect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        break;
                    }
                    case CLIP:
                        // readShape can return null when the stored count is -1, and that null is
                        // passed on to clip as is.
                        currentGraphics.clip(readShape(in));
                        break;
                    case SET_FONT:
                        currentGraphics.setFont(readFont(in));
                        break;
                    case SET_COLOR:
                        currentGraphics.setColor(readColor(in));
                        break;
                    case SET_PAINT_MODE:
                        currentGraphics.setPaintMode();
                        break;
                    case SET_XOR_MODE: {
                        Color col1 = readColor(in);
                        currentGraphics.setXORMode(col1);
                        break;
                    }
                    case COPY_AREA: {
                        currentGraphics.copyArea(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        break;
                    }
                    case DRAW_LINE:
                        currentGraphics.drawLine(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        break;
                    case FILL_RECT:
                        currentGraphics.fillRect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        break;
                    case CLEAR_RECT:
                        currentGraphics.clearRect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        break;
                    case DRAW_ROUND_RECT:
                        currentGraphics.drawRoundRect(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        break;
                    case FILL_ROUND_RECT:
                        currentGraphics.fillRoundRect(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        break;
                    case DRAW_OVAL:
                        currentGraphics.drawOval(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        break;
                    case FILL_OVAL:
                        currentGraphics.fillOval(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        break;
                    case DRAW_ARC:
                        currentGraphics.drawArc(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        break;
                    case FILL_ARC:
                        currentGraphics.fillArc(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        break;
                    case DRAW_POLYLINE:
                        // Both arrays are length-prefixed and followed by the point count that
                        // drawPolyline actually uses.
                        xPoints = readIntArray(in);
                        yPoints = readIntArray(in);
                        currentGraphics.drawPolyline(xPoints, yPoints, in.readInt());
                        break;
                    case DRAW_POLYGON:
                        xPoints = readIntArray(in);
                        yPoints = readIntArray(in);
                        currentGraphics.drawPolygon(xPoints, yPoints, in.readInt());
                        break;
                    case FILL_POLYGON:
                        xPoints = readIntArray(in);
                        yPoints = readIntArray(in);
                        currentGraphics.fillPolygon(xPoints, yPoints, in.readInt());
                        break;
                    case DRAW_STRING_WITH_INT: {
                        // readUTF reads the two-byte length prefix and modified UTF-8 that
                        // DataOutput.writeUTF produces.
                        String text = in.readUTF();
                        int x = in.readInt();
                        int y = in.readInt();
                        currentGraphics.drawString(text, x, y);
                        break;
                    }
                    case DRAW_STRING_WITH_FLOAT: {
                        String text = in.readUTF();
                        float x = in.readFloat();
                        float y = in.readFloat();
                        currentGraphics.drawString(text, x, y);
                        break;
                    }
                    case DRAW_IMAGE_WITH_OBS: {
                        // The image arrives fully decoded by ImageIO, so no observer is needed to
                        // wait for pixels.
                        Image img = readImage(in);
                        currentGraphics.drawImage(img, in.readInt(), in.readInt(), null);
                        break;
                    }
                    case DRAW_IMAGE_WITH_BG: {
                        Image img = readImage(in);
                        int x = in.readInt();
                        int y = in.readInt();
                        Color col = readColor(in);
                        currentGraphics.drawImage(img, x, y, col, null);
                        break;
                    }
                    case DRAW_IMAGE_WITH_SIZE: {
                        Image img = readImage(in);
                        currentGraphics.drawImage(img, in.readInt(), in.readInt(), in.readInt(), in.readInt(), null);
                        break;
                    }
                    case DRAW_IMAGE_WITH_SIZE_AND_BG: {
                        Image img = readImage(in);
                        int x = in.readInt();
                        int y = in.readInt();
                        int width = in.readInt();
                        int height = in.readInt();
                        Color col = readColor(in);
                        currentGraphics.drawImage(img, x, y, width, height, col, null);
                        break;
                    }
                    case DRAW_IMAGE_WITH_CORNER: {
                        Image img = readImage(in);
                        currentGraphics.drawImage(img, in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                                in.readInt(), null);
                        break;
                    }
                    case DRAW_IMAGE_WITH_CORNER_AND_BG: {
                        Image img = readImage(in);
                        int x1 = in.readInt();
                        int y1 = in.readInt();
                        int x2 = in.readInt();
                        int y2 = in.readInt();
                        int sx1 = in.readInt();
                        int sy1 = in.readInt();
                        int sx2 = in.readInt();
                        int sy2 = in.readInt();
                        Color col = readColor(in);
                        currentGraphics.drawImage(img, x1, y1, x2, y2, sx1, sy1, sx2, sy2, col, null);
                        break;
                    }
                    case DRAW_IMAGE_WITH_XFORM: {
                        Image img = readImage(in);
                        AffineTransform xform = readTransform(in);
                        currentGraphics.drawImage(img, xform, null);
                        break;
                    }
                    case DRAW_IMAGE_WITH_BUFF_IMG: {
                        Image img = readImage(in);
                        int x = in.readInt();
                        int y = in.readInt();
                        // The cast holds for what readImage returns, since ImageIO.read produces a
                        // BufferedImage; the null operation means the image is drawn without
                        // filtering.
                        currentGraphics.drawImage((BufferedImage) img, null, x, y);
                        break;
                    }
                    case DRAW_RENDERED_IMAGE: {
                        // Same wire format as DRAW_RENDERABLE_IMAGE: encoded image bytes, then a
                        // transform; both cases draw the decoded image as a RenderedImage.
                        RenderedImage imgRender = (RenderedImage) readImage(in);
                        AffineTransform xformRender = readTransform(in);
                        currentGraphics.drawRenderedImage(imgRender, xformRender);
                        break;
                    }
                    case DRAW_RENDERABLE_IMAGE: {
                        RenderedImage imgRender = (RenderedImage) readImage(in);
                        AffineTransform xformRender = readTransform(in);
                        currentGraphics.drawRenderedImage(imgRender, xformRender);
                        break;
                    }

                    case DISPOSE:
                        // Only the current graphics is disposed; it stays in the map and later
                        // switches to its id still find it.
                        currentGraphics.dispose();
                        break;

                    case SET_RENDERING_HINTS: {
                        // The hints map replaces the current hints; the key and value numbers are
                        // decoded by readRenderingHints.
                        Map<?, ?> map = readRenderingHints(in);
                        currentGraphics.setRenderingHints(map);
                        break;
                    }
                    case SET_RENDERING_HINT: {
                        // Same encoding as the full hints map, but only its first entry is
                        // applied.
                        Map<?, ?> map = readRenderingHints(in);
                        Object[] keyAll = map.keySet().toArray();
                        currentGraphics.setRenderingHint((RenderingHints.Key) keyAll[0], map.get(keyAll[0]));
                        break;
                    }
                    case ADD_RENDERING_HINTS: {
                        Map<?, ?> map = readRenderingHints(in);
                        currentGraphics.addRenderingHints(map);
                        break;
                    }

                    case GET_CLIP: {
                        // Saves the current clip under a number from the stream so a later
                        // SET_CLIP_WITH_SHAPE with that number can restore it.
                        int num = in.readInt();
                        shapes.put(num, currentGraphics.getClip());
                        break;
                    }
                    case GET_TRANSFORM:
                        // Carries no operands, so nothing more is read from the stream for it.
                        currentGraphics.getTransform();
                        break;
                    case SET_TRANSFORM:
                        // Only the key number is in the stream; the transform itself must already
                        // be in this list's registry under that key.
                        AffineTransform at = transformKeys.get(new ResourceId(in.readInt()));
                        currentGraphics.setTransform(at);
                        break;
                    case TRANSFORM:
                        // The transform is sent inline as six doubles, unlike SET_TRANSFORM's
                        // registry key.
                        currentGraphics.transform(readTransform(in));
                        break;
                    case ROTATE:
                        currentGraphics.rotate(in.readDouble());
                        break;
                    case ROTATE_WITH_COORDS:
                        currentGraphics.rotate(in.readDouble(), in.readDouble(), in.readDouble());
                        break;
                    case TRANSLATE_WITH_INT:
                        currentGraphics.translate(in.readInt(), in.readInt());
                        break;
                    case TRANSLATE_WITH_DOUBLE:
                        currentGraphics.translate(in.readDouble(), in.readDouble());
                        break;
                    case SCALE:
                        currentGraphics.scale(in.readDouble(), in.readDouble());
                        break;
                    case SHEAR:
                        currentGraphics.shear(in.readDouble(), in.readDouble());
                        break;
                    case DRAW: {
                        Shape s = readShape(in);
                        currentGraphics.draw(s);
                        break;
                    }
                    case FILL: {
                        Shape s = readShape(in);
                        currentGraphics.fill(s);
                        break;
                    }
                    case HIT: {
                        // Stream order: rectangle as x, y, width, height, then the shape, then the
                        // on-stroke flag.
                        Rectangle r = new Rectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                        Shape s = readShape(in);
                        boolean onStroke = in.readBoolean();
                        currentGraphics.hit(r, s, onStroke);
                        break;
                    }
                    case INITIALIZE:
                        // Stream order: bounds as x, y, width, height in doubles, then the base
                        // transform.
                        Rectangle2D bounds = new Rectangle2D.Double(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
                        AffineTransform baseTransform = readTransform(in);
                        currentGraphics.setInitialInformation(bounds, baseTransform);
                        break;
                    case ADDLAYER: {
                        boolean readable = in.readBoolean();
                        boolean visible = in.readBoolean();
                        // The cast needs a non-zero composite type byte, since type 0 decodes to
                        // an AlphaComposite.
                        BlendComposite blendComposite = (BlendComposite) readComposite(in);
                        currentGraphics.addLayer(readable, visible, blendComposite);
                        break;
                    }
                    case DRAWLAYER:
                        currentGraphics.paintLastLayer();
                        break;
                    default:
                        // Reached for command types that have no case here.
                        throw new IllegalStateException();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Konnte nicht aus dem Stream lesen:", e);
        }
    }

    private BufferedImage toBufferedImage(Image imageToBuffer) {
        // An image that is already a BufferedImage is returned unchanged; anything else is copied
        // into a new ARGB image of the same size.
        if (imageToBuffer instanceof BufferedImage) {
            return (BufferedImage) imageToBuffer;
        }
        BufferedImage buf = new BufferedImage(imageToBuffer.getWidth(null), imageToBuffer.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        buf.createGraphics().drawImage(imageToBuffer,0,0,null);
        return buf;
    }

    /**
     * The object is sent as an int byte count followed by that many bytes of Java serialization,
     * read back through ObjectStreams.CacheObjectInputStream; a negative count throws
     * NegativeArraySizeException.
     */
    private Object readObject2(@Nonnull DataInput in) throws IOException {
        Object object;
        try {
            int length = in.readInt();
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            ObjectInputStream objectInputStream = new ObjectStreams.CacheObjectInputStream(new ByteArrayInputStream(bytes));
            object = objectInputStream.readObject();

        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unknown error on reading of an object:", e);
        }
        return object;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<?, ?> readRenderingHints(@Nonnull DataInput in) throws IOException {
        int size = in.readInt();
        int keyIndex;
        int valueIndex;
        RenderingHints.Key key;
        Object value = null;
        // Sized for the pair count, though skipped pairs make the result smaller.
        Map<RenderingHints.Key, Object> result = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            key = null;
            value = null;
            keyIndex = in.readInt();
            valueIndex = in.readInt();
            // A -1 on either side marks a pair that carries no hint, so it is skipped without
            // adding anything.
            if (keyIndex == -1 || valueIndex == -1) {
                continue;
            }
            if (keyIndex == 0) {
                key = KEY_ANTIALIASING;
                // For keys with a fixed set of values, a value number outside that set leaves
                // value null, and the key is still stored with a null value.
                if (valueIndex == 0) {
                    value = VALUE_ANTIALIAS_ON;
                } else if (valueIndex == 1) {
                    value = VALUE_ANTIALIAS_OFF;
                } else if (valueIndex == 2) {
                    value = VALUE_ANTIALIAS_DEFAULT;
                }
            } else if (keyIndex == 1) {
                key = KEY_RENDERING;
                if (valueIndex == 0) {
                    value = VALUE_RENDER_SPEED;
                } else if (valueIndex == 1) {
                    value = VALUE_RENDER_QUALITY;
                } else if (valueIndex == 2) {
                    value = VALUE_RENDER_DEFAULT;
                }
            } else if (keyIndex == 2) {
                key = KEY_DITHERING;
                if (valueIndex == 0) {
                    value = VALUE_DITHER_DISABLE;
                } else if (valueIndex == 1) {
                    value = VALUE_DITHER_ENABLE;
                } else if (valueIndex == 2) {
                    value = VALUE_DITHER_DEFAULT;
                }
            } else if (keyIndex == 3) {
                key = KEY_TEXT_ANTIALIASING;
                if (valueIndex == 0) {
                    value = VALUE_TEXT_ANTIALIAS_ON;
                } else if (valueIndex == 1) {
                    value = VALUE_TEXT_ANTIALIAS_OFF;
                } else if (valueIndex == 2) {
                    value = VALUE_TEXT_ANTIALIAS_DEFAULT;
                } else if (valueIndex == 3) {
                    value = VALUE_TEXT_ANTIALIAS_GASP;
                } else if (valueIndex == 4) {
                    value = VALUE_TEXT_ANTIALIAS_LCD_HRGB;
                } else if (valueIndex == 5) {
                    value = VALUE_TEXT_ANTIALIAS_LCD_HBGR;
                } else if (valueIndex == 6) {
                    value = VALUE_TEXT_ANTIALIAS_LCD_VRGB;
                } else if (valueIndex == 7) {
                    value = VALUE_TEXT_ANTIALIAS_LCD_VBGR;
                }
            } else if (keyIndex == 4) {
                key = KEY_TEXT_LCD_CONTRAST;
                // For the LCD contrast key the second number is the contrast value itself, not an
                // index into constants.
                value = new Integer(valueIndex);
            } else if (keyIndex == 5) {
                key = KEY_FRACTIONALMETRICS;
                if (valueIndex == 0) {
                    value = VALUE_FRACTIONALMETRICS_OFF;
                } else if (valueIndex == 1) {
                    value = VALUE_FRACTIONALMETRICS_ON;
                } else if (valueIndex == 2) {
                    value = VALUE_FRACTIONALMETRICS_DEFAULT;
                }
            } else if (keyIndex == 6) {
                key = KEY_INTERPOLATION;
                if (valueIndex == 0) {
                    value = VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                } else if (valueIndex == 1) {
                    value = VALUE_INTERPOLATION_BILINEAR;
                } else if (valueIndex == 2) {
                    value = VALUE_INTERPOLATION_BICUBIC;
                }
            } else if (keyIndex == 7) {
                key = KEY_ALPHA_INTERPOLATION;
                if (valueIndex == 0) {
                    value = VALUE_ALPHA_INTERPOLATION_SPEED;
                } else if (valueIndex == 1) {
                    value = VALUE_ALPHA_INTERPOLATION_QUALITY;
                } else if (valueIndex == 2) {
                    value = VALUE_ALPHA_INTERPOLATION_DEFAULT;
                }
            } else if (keyIndex == 8) {
                key = KEY_COLOR_RENDERING;
                if (valueIndex == 0) {
                    value = VALUE_COLOR_RENDER_SPEED;
                } else if (valueIndex == 1) {
                    value = VALUE_COLOR_RENDER_QUALITY;
                } else if (valueIndex == 2) {
                    value = VALUE_COLOR_RENDER_DEFAULT;
                }
            } else if (keyIndex == 9) {
                key = KEY_STROKE_CONTROL;
                if (valueIndex == 0) {
                    value = VALUE_STROKE_DEFAULT;
                } else if (valueIndex == 1) {
                    value = VALUE_STROKE_NORMALIZE;
                } else if (valueIndex == 2) {
                    value = VALUE_STROKE_PURE;
                }
            } else if (keyIndex == 10) {
                key = RenderingHintLowerImage.KEY;
                // The number itself becomes the hint value, boxed as an Integer.
                value = valueIndex;
            } else {
                // Unknown key numbers are skipped, so the map only holds the keys handled above.
                continue;
            }
            result.put(key, value);
        }
        return result;
    }

    protected Composite readComposite(@Nonnull DataInput in) throws IOException {
        // Type 0 means AlphaComposite; any other value means BlendComposite.
        byte type = in.readByte();

        // The rule and alpha are read for every type so the reads that follow stay aligned, but
        // only the AlphaComposite uses the rule.
        int rule = in.readInt();
        float alpha = in.readFloat();
        if (type == 0) {
            return AlphaComposite.getInstance(rule, alpha);
        }
        // The blending mode is encoded as one byte and resolved by
        // BlendComposite.BlendingMode.getBlendingMode.
        BlendComposite.BlendingMode mode = BlendComposite.BlendingMode.getBlendingMode(in.readByte());
        BlendComposite composite = new BlendComposite(mode, alpha);
        // A true flag means an encoded mask image follows; otherwise the composite is returned
        // without one.
        boolean hasMask = in.readBoolean();
        if (hasMask) {
            composite.setMaskImage(readImageAsBuffImage(in));
        }
        return composite;
    }

    /**
     * Decodes an image and always copies it into a new ARGB BufferedImage, even when the decoded
     * image is already a BufferedImage.
     */
    private BufferedImage readImageAsBuffImage(DataInput in) throws IOException {
        Image image = readImage(in);
        BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics g = bimage.getGraphics();
        g.drawImage(image, 0, 0, null);
        return bimage;
    }

    /**
     * Read a float array from the stream, null if the stored length is not positive
     *
     * @throws IOException
     */
    private float[] readFloatArray(@Nonnull DataInput in) throws IOException {
        float[] arr = null;
        int size = in.readInt();
        if (size > 0) {
            arr = new float[size];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = in.readFloat();
            }
        }
        return arr;
    }

    private Color readColor(@Nonnull DataInput in) throws IOException {
        // One int in packed ARGB form with alpha kept, so 0x80FF0000 reads as red with alpha 128.
        return new Color(in.readInt(), true);
    }

    /**
     * An int count followed by that many packed ARGB colors; a count of 0 gives an empty array.
     */
    private Color[] readColors(@Nonnull DataInput in) throws IOException {
        int length = in.readInt();
        Color[] colors = new Color[length];
        for (int i = 0; i < length; i++) {
            colors[i] = readColor(in);
        }
        return colors;
    }

    private AffineTransform readTransform(@Nonnull DataInput in) throws IOException {
        // The six doubles are in the constructor's order: m00, m10, m01, m11, m02, m12.
        return new AffineTransform(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
    }

    protected Image readImage(@Nonnull DataInput in) throws IOException {
        // An int byte count, then that many bytes in a format ImageIO can read; ImageIO.read
        // returns null when no reader recognizes the bytes.
        int length = in.readInt();
        byte[] readBuffer = new byte[length];
        in.readFully(readBuffer);
        return ImageIO.read(new ByteArrayInputStream(readBuffer));
    }

    /**
     * Read an int array from the stream
     *
     * @throws IOException
     */
    private int[] readIntArray(@Nonnull DataInput in) throws IOException {
        // Unlike readFloatArray, a count of 0 yields an empty array rather than null.
        int[] arr = new int[in.readInt()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = in.readInt();
        }
        return arr;
    }

    /**
     * Read a shape from the stream
     */
    private Shape readShape(@Nonnull DataInput in) throws IOException {
        int type;
        // A first int of -1 means no shape; any other value is passed to GeneralPath(int), which
        // takes it as the winding rule, so it must be PathIterator.WIND_EVEN_ODD or WIND_NON_ZERO.
        int count = in.readInt();

        if (count == -1) {
            return null;
        }

        GeneralPath shape = new GeneralPath(count);

        // Segments follow as a type int plus its float coordinates until a type of -1. For example
        // MOVETO 0 0, LINETO 10 0, CLOSE, -1 builds a closed line from (0,0) to (10,0). A type
        // matching none of the branches is passed over without reading any coordinates.
        while (true) {
            type = in.readInt();
            if (type == PathIterator.SEG_LINETO) {
                shape.lineTo(in.readFloat(), in.readFloat());
                continue;
            } else if (type == PathIterator.SEG_MOVETO) {
                shape.moveTo(in.readFloat(), in.readFloat());
                continue;
            } else if (type == PathIterator.SEG_QUADTO) {
                shape.quadTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
                continue;
            } else if (type == PathIterator.SEG_CUBICTO) {
                shape.curveTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
                continue;
            } else if (type == PathIterator.SEG_CLOSE) {
                shape.closePath();
                continue;
            } else if (type == -1) {
                break;
            }
        }

        return shape;
    }

    protected Font readFont(@Nonnull DataInput in) throws IOException {
        // Stream order: font name, style, point size.
        return new Font(in.readUTF(), in.readInt(), in.readInt());
    }

    /**
     * Debugging.
     */
    public void dump(@Nonnull PrintStream out) {
        // Prints a header with the command count, then each command's string form on its own
        // indented line.
        out.println("=== BufferedGraphics: " + commands.size() + " commands ===");
        for (GraphicsCommand cmd : commands) {
            out.println("  " + cmd);
        }
    }

    /**
     * Returns the live list, so changes made by the caller change what drawTo and writeTo produce.
     */
    public List<GraphicsCommand> getCommands() {
        return commands;
    }

    /**
     * Reads the transform of the wrapped graphics at the moment get is called, not when the
     * supplier is created; setGraphics points it at another graphics.
     */
    private static class TransformSupplier implements Supplier {
        private Graphics2D graphics;

        public TransformSupplier(@Nonnull Graphics2D graphics) {
            this.graphics = graphics;
        }

        public AffineTransform getTransform() {
            return graphics.getTransform();
        }

        public void setGraphics(@Nonnull Graphics2D graphics) {
            this.graphics = graphics;
        }

        @Override
        public Object get() {
            return getTransform();
        }
    }

    /**
     * Reads the clip of the wrapped graphics each time get is called; setGraphics swaps the
     * graphics it reads from.
     */
    private static class ClipSupplier implements Supplier {
        private Graphics2D graphics;

        public ClipSupplier(@Nonnull Graphics2D graphics) {
            this.graphics = graphics;
        }

        public Shape getClip() {
            return graphics.getClip();
        }

        public void setGraphics(@Nonnull Graphics2D graphics) {
            this.graphics = graphics;
        }

        @Override
        public Object get() {
            return getClip();
        }
    }

    /**
     * Reads the paint of the wrapped graphics each time get is called; setGraphics swaps the
     * graphics it reads from.
     */
    private static class PaintSupplier implements Supplier {
        private Graphics2D graphics;

        public PaintSupplier(@Nonnull Graphics2D graphics) {
            this.graphics = graphics;
        }

        public Paint getPaint() {
            return graphics.getPaint();
        }

        public void setGraphics(@Nonnull Graphics2D graphics) {
            this.graphics = graphics;
        }

        @Override
        public Object get() {
            return getPaint();
        }
    }

    /**
     * Reads the stroke of the wrapped graphics each time get is called; setGraphics swaps the
     * graphics it reads from.
     */
    private static class StrokeSupplier implements Supplier {
        private Graphics2D graphics;

        public StrokeSupplier(@Nonnull Graphics2D graphics) {
            this.graphics = graphics;
        }

        public Stroke getStroke() {
            return graphics.getStroke();
        }

        public void setGraphics(@Nonnull Graphics2D graphics) {
            this.graphics = graphics;
        }

        @Override
        public Object get() {
            return getStroke();
        }
    }
}
