/*
 * Records Graphics2D drawing commands and plays them back, either directly on a live Graphics2D or
 * through a binary stream. Commands wait in a FIFO queue, and each one carries the id of the
 * graphics it targets; id 0 is always the root graphics passed to replay or readCommands. Graphics
 * created along the way are numbered 1, 2, 3… in the order their CREATE commands are met, and the
 * id map is shared by replay and readCommands. writeCommands drains the queue into a stream,
 * adding a GRAPHICS_SWITCH marker whenever the target id changes and ending with END_FLAG;
 * readCommands decodes that stream one operation at a time. Both replay and writeCommands empty
 * the queue, so one recording can be consumed only once.
 */
package com.inet.report.renderer.doc;

import com.inet.report.util.BinaryWriter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.imageio.ImageIO;

/**
 * A Buffer of DrawCommands based on the DrawCommand-Objects.
 */
public class GraphicsCommandBuffer {

    /**
     * Caps the first allocation for arrays whose length comes from the stream: a declared length
     * of 20000 allocates 8192 slots up front and grows only as data actually arrives.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Order matters: a CREATE must come before any command that targets the id it produces.
     */
    private final Queue<DrawCommand> commandQueue;
    /**
     * Maps command ids to graphics; key 0 is the root. Entries are never removed, so a later
     * replay or read overwrites them by id.
     */
    private final Map<Integer, Graphics2D> graphicsById;
    /**
     * Starts at 0 so the first id handed out is 1, leaving 0 for the root graphics.
     */
    private int idCounter = 0;

    /**
     * Constructs a GraphicsCommandBuffer
     */
    public GraphicsCommandBuffer() {
        commandQueue = new LinkedList<DrawCommand>();
        graphicsById = new HashMap<Integer, Graphics2D>();
    }

    /**
     * Gets the current DrawCommand-Queue
     *
     * @return the drawcommandQueue
     */
    public Queue<DrawCommand> getCommandQueue() {
        return commandQueue;
    }

    /**
     * Gets the next id for an created graphics
     *
     * @return the id
     */
    public int nextGraphicsId() {
        // Pre-increment: the first call returns 1, then 2, and so on. These ids match the numbers
        // replay and readCommands give to created graphics only if ids are taken in the same order
        // that CREATE commands are queued.
        return ++idCounter;
    }

    /**
     * Executes every command of the current CommandQueue for the started Graphics.
     *
     * @param graphics the current Graphics
     */
    public void replay(Graphics2D graphics) {
        // Registers the caller's graphics as id 0, the target of commands recorded against the
        // root.
        this.graphicsById.put(0, graphics);
        // Counts CREATE commands so that the n-th CREATE produces the graphics stored under id n.
        int createdGraphics = 0;
        int graphicsId = 0;
        Graphics2D currentGraphics = graphics;
        while (!commandQueue.isEmpty()) {
            DrawCommand cmd = commandQueue.poll();
            int id = cmd.getId();
            // The map lookup runs only when the target changes, so a run of commands for the same
            // graphics reuses currentGraphics.
            if (id != graphicsId) {
                currentGraphics = graphicsById.get(id);
                graphicsId = id;
            }
            if (cmd.getOperation() == DrawCommand.Operation.CREATE) {
                // CREATE is handled here and not by the command itself: the child is derived from
                // the current graphics, so it inherits that graphics' state at this exact point in
                // the sequence.
                this.graphicsById.put(++createdGraphics, (Graphics2D)currentGraphics.create());
            } else {
                cmd.execute(currentGraphics);
            }
        }
    }

    /**
     * Writes all Commands of the Command Queue to the given Output Stream.
     * @param bw the BinaryOutputStream to write to.
     */
    public void writeCommands(BinaryWriter bw) {
        // Starts at the root id, so commands for id 0 at the head of the queue need no switch
        // marker; readCommands also starts on the root.
        int graphicsId = 0;
        while (!commandQueue.isEmpty()) {
            DrawCommand cmd = commandQueue.poll();
            int id = cmd.getId();
            if (id != graphicsId) {
                // A switch is written as two ints, the operation ordinal and then the target id,
                // which readCommands reads back in that order.
                bw.writeInt(DrawCommand.Operation.GRAPHICS_SWITCH.ordinal());
                bw.writeInt(id);
                graphicsId = id;
            }
            cmd.writeTo(bw);
        }
        // Terminates the reader loop; without it readCommands would run past the end of the stream
        // and fail with an IOException.
        bw.writeInt(DrawCommand.Operation.END_FLAG.ordinal());
    }

    /**
     * Reads Commands from the given Input Stream and executes them on the given target Graphics.
     * @param di the given InputStream to read from.
     * @param target the target Graphics, this are the Graphics that are used from now on.
     */
    public void readCommands(DataInputStream di, RecordingGraphics target) {
        final Map<Integer, Graphics2D> map = this.graphicsById;
        // The reader's root is the given target, so everything before the first GRAPHICS_SWITCH
        // draws on it.
        map.put(0, target);
        Graphics2D g2d = target;
        int maxGraphicsCount = 0;
        boolean running = true;

        try {
            while (running) {
                // Operations travel as enum ordinals, so reordering the Operation constants
                // changes the meaning of existing streams. An ordinal outside the range throws
                // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
                DrawCommand.Operation operation = DrawCommand.Operation.values()[di.readInt()];
                switch (operation) {
                    case GRAPHICS_SWITCH:
                        int id = di.readInt();
                        g2d = map.get(id);
                        break;
                    case CREATE:
                        // Mirrors replay: the n-th CREATE in the stream becomes id n, derived from
                        // whichever graphics is current.
                        map.put(++maxGraphicsCount, (Graphics2D)g2d.create());
                        break;
                    case HIT:
                        // Java evaluates arguments left to right, so the stream must hold x, y,
                        // width, height, then the shape, then the boolean, exactly in the order
                        // written here.
                        Rectangle rect = new Rectangle(di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        g2d.hit(rect, readShape(di), di.readBoolean());
                        break;
                    case SET_CLIP_WITH_SHAPE:
                        g2d.setClip(readShape(di));
                        break;
                    case DRAW_IMAGE_WITH_SIZE:
                        // The image bytes come first, followed by x, y, width and height.
                        g2d.drawImage(readImage(di), di.readInt(), di.readInt(),
                            di.readInt(), di.readInt(), null);
                        break;
                    case CLEAR_RECT:
                        g2d.clearRect(di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        break;
                    case CLIP:
                        g2d.clip(readShape(di));
                        break;
                    case CLIP_RECT:
                        g2d.clipRect(di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        break;
                    case COPY_AREA:
                        g2d.copyArea(di.readInt(), di.readInt(), di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        break;
                    case DISPOSE:
                        g2d.dispose();
                        break;
                    case DRAW:
                        g2d.draw(readShape(di));
                        break;
                    case DRAW_ARC:
                        g2d.drawArc(di.readInt(), di.readInt(), di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        break;
                    case DRAW_IMAGE_WITH_BG:
                        // Here the background color follows the two coordinates.
                        g2d.drawImage(readImage(di), di.readInt(), di.readInt(), readColor(di), null);
                        break;
                    case DRAW_IMAGE_WITH_BUFF_IMG:
                        // The cast relies on the image decoded by ImageIO being a BufferedImage.
                        g2d.drawImage((BufferedImage)readImage(di), null, di.readInt(), di.readInt());
                        break;
                    case DRAW_IMAGE_WITH_CORNER:
                        g2d.drawImage(readImage(di), di.readInt(), di.readInt(), di.readInt(),
                            di.readInt(), di.readInt(), di.readInt(), di.readInt(), di.readInt(), null);
                        break;
                    case DRAW_IMAGE_WITH_CORNER_AND_BG:
                        g2d.drawImage(readImage(di), di.readInt(), di.readInt(), di.readInt(),
                            di.readInt(), di.readInt(), di.readInt(), di.readInt(), di.readInt(), readColor(di), null);
                        break;
                    case DRAW_IMAGE_WITH_OBS:
                        g2d.drawImage(readImage(di), di.readInt(), di.readInt(), null);
                        break;
                    case DRAW_IMAGE_WITH_SIZE_AND_BG:
                        g2d.drawImage(readImage(di), di.readInt(), di.readInt(), di.readInt(),
                            di.readInt(), readColor(di), null);
                        break;
                    case DRAW_IMAGE_WITH_XFORM:
                        g2d.drawImage(readImage(di), readTransform(di), null);
                        break;
                    case DRAW_LINE:
                        g2d.drawLine(di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        break;
                    case DRAW_OVAL:
                        g2d.drawOval(di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        break;
                    case DRAW_POLYGON:
                        // Stream layout: the x array, the y array, then the point count passed to
                        // the call.
                        g2d.drawPolygon(readIntArray(di), readIntArray(di), di.readInt());
                        break;
                    case DRAW_POLYLINE:
                        g2d.drawPolyline(readIntArray(di), readIntArray(di), di.readInt());
                        break;
                    case DRAW_RENDERABLE_IMAGE:
                        g2d.drawRenderedImage((RenderedImage)readImage(di), readTransform(di));
                        break;
                    case DRAW_RENDERED_IMAGE:
                        g2d.drawRenderedImage((RenderedImage)readImage(di), readTransform(di));
                        break;
                    case DRAW_ROUND_RECT:
                        g2d.drawRoundRect(di.readInt(), di.readInt(), di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        break;
                    case DRAW_STRING_WITH_INT:
                        g2d.drawString(di.readUTF(), di.readInt(), di.readInt());
                        break;
                    case DRAW_STRING_WITH_FLOAT:
                        g2d.drawString(di.readUTF(), (float)di.readFloat(), (float)di.readFloat());
                        break;
                    case FILL:
                        g2d.fill(readShape(di));
                        break;
                    case FILL_ARC:
                        g2d.fillArc(di.readInt(), di.readInt(), di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        break;
                    case FILL_OVAL:
                        g2d.fillOval(di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        break;
                    case FILL_POLYGON:
                        g2d.fillPolygon(readIntArray(di), readIntArray(di), di.readInt());
                        break;
                    case FILL_RECT:
                        g2d.fillRect(di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        break;
                    case FILL_ROUND_RECT:
                        g2d.fillRoundRect(di.readInt(), di.readInt(), di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        break;
                    case ROTATE:
                        g2d.rotate(di.readDouble());
                        break;
                    case ROTATE_WITH_COORDS:
                        g2d.rotate(di.readDouble(), di.readDouble(), di.readDouble());
                        break;
                    case SCALE:
                        g2d.scale(di.readDouble(), di.readDouble());
                        break;
                    case SETPAINT:
                        g2d.setPaint(readColor(di));
                        break;
                    case SET_GRADIENT_PAINT:
                        // Field order: x1, y1, color1, x2, y2, color2, then the cyclic flag.
                        GradientPaint gp = new GradientPaint(di.readFloat(), di.readFloat(), readColor(di), di.readFloat(), di.readFloat(), readColor(di), di.readBoolean());
                        g2d.setPaint(gp);
                        break;
                    case SET_BACKGROUND:
                        g2d.setBackground(readColor(di));
                        break;
                    case SET_CLIP:
                        g2d.setClip(di.readInt(), di.readInt(), di.readInt(), di.readInt());
                        break;
                    case SET_COLOR:
                        g2d.setColor(readColor(di));
                        break;
                    case SET_COMPOSITE:
                        // The composite is rebuilt from an int rule and a float alpha.
                        g2d.setComposite(AlphaComposite.getInstance(di.readInt(), di.readFloat()));
                        break;
                    case SET_FONT:
                        // Font fields in order: name as modified UTF-8, style, size.
                        g2d.setFont(new Font(di.readUTF(), di.readInt(), di.readInt()));
                        break;
                    case SET_PAINT_MODE:
                        g2d.setPaintMode();
                        break;
                    case SET_STROKE:
                        // Stroke fields in order: width, cap, join, miter limit, dash array, dash
                        // phase. A dash length of zero or less yields a null array, meaning a
                        // solid line.
                        g2d.setStroke(new BasicStroke(di.readFloat(), di.readInt(), di.readInt(), di.readFloat(), readFloatArray(di), di.readFloat()));
                        break;
                    case SET_TRANSFORM:
                        g2d.setTransform(readTransform(di));
                        break;
                    case SET_XOR_MODE:
                        g2d.setXORMode(readColor(di));
                        break;
                    case SHEAR:
                        g2d.shear(di.readDouble(), di.readDouble());
                        break;
                    case TRANSFORM:
                        g2d.transform(readTransform(di));
                        break;
                    case TRANSLATE_WITH_DOUBLE:
                        g2d.translate(di.readDouble(), di.readDouble());
                        break;
                    case TRANSLATE_WITH_INT:
                        g2d.translate(di.readInt(), di.readInt());
                        break;
                    // The only normal way out of the loop.
                    case END_FLAG:
                        running = false;
                        break;
                    default:
                        // Reached for any Operation constant that has no case above.
                        throw new IllegalStateException();

                }
            }
        } catch (IOException ex) {
            // Wraps every read failure, including EOFException from a truncated stream, into an
            // unchecked exception.
            throw new IllegalStateException("Konnte nicht aus dem Stream lesen:" + ex);
        }
    }

    /**
     * Returns null when the declared length is zero or negative; otherwise the array grows as
     * floats are read. With length 20000 it grows 8192 → 16384 → 20000.
     */
    private float[] readFloatArray(DataInputStream di) throws IOException {
        float[] dashArr = null;
        int fArrLength = di.readInt();
        if (fArrLength > 0) {
            dashArr = new float[Math.min(fArrLength, READ_CHUNK_SIZE)];
            for (int i = 0; i < fArrLength; i++) {
                if (i == dashArr.length) {
                    dashArr = Arrays.copyOf(dashArr, nextCapacity(dashArr.length, fArrLength));
                }
                dashArr[i] = di.readFloat();
            }
        }
        return dashArr;
    }

    private static int nextCapacity(int current, int required) {
        // Doubles the capacity but never beyond the required length. Long arithmetic keeps 2 *
        // current from overflowing, and the floor of 1 lets an empty array grow. With 8192 of
        // 20000 the result is 16384, and the next step gives 20000.
        return (int)Math.min(required, Math.max(1L, 2L * current));
    }

    /**
     * Rejects negative lengths before they reach an array allocation; zero is allowed.
     */
    private static void checkLength(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
    }

    private Color readColor(DataInputStream di) throws IOException {
        // The int is packed ARGB; the true flag keeps the alpha byte instead of forcing full
        // opacity.
        return new Color(di.readInt(), true);
    }

    /**
     * Six doubles in AffineTransform constructor order: m00, m10, m01, m11, m02, m12.
     */
    private AffineTransform readTransform(DataInputStream di) throws IOException {
        return new AffineTransform(di.readDouble(), di.readDouble(),
            di.readDouble(), di.readDouble(),
            di.readDouble(), di.readDouble());
    }

    /**
     * Reads a length-prefixed byte block and decodes it with ImageIO, so the bytes must be in a
     * format ImageIO can read. Each pass fills the rest of the current array; for len 20000 it
     * reads 8192, grows to 16384, reads 8192, grows to 20000, then reads the remaining 3616.
     */
    private Image readImage(DataInputStream di) throws IOException {
        int len = di.readInt();
        checkLength(len);
        byte[] imgBytes = new byte[Math.min(len, READ_CHUNK_SIZE)];
        int read = 0;
        while (read < len) {
            if (read == imgBytes.length) {
                imgBytes = Arrays.copyOf(imgBytes, nextCapacity(imgBytes.length, len));
            }
            int n = imgBytes.length - read;
            // readFully blocks until all n bytes arrive or throws EOFException, so read always
            // advances by exactly n.
            di.readFully(imgBytes, read, n);
            read += n;
        }
        return ImageIO.read(new ByteArrayInputStream(imgBytes));
    }

    /**
     * Same growth scheme as readFloatArray, but a length of zero returns an empty array instead of
     * null.
     */
    private int[] readIntArray(DataInputStream di) throws IOException {
        int len = di.readInt();
        checkLength(len);
        int[] arr = new int[Math.min(len, READ_CHUNK_SIZE)];
        for (int i = 0; i < len; i++) {
            if (i == arr.length) {
                arr = Arrays.copyOf(arr, nextCapacity(arr.length, len));
            }
            arr[i] = di.readInt();
        }
        return arr;
    }

    private Shape readShape(DataInputStream di) throws IOException {
        // The first int is the winding rule, followed by segments until the -1 terminator.
        GeneralPath path = new GeneralPath(di.readInt());
        boolean running = true;
        while (running) {
            // Segment types use the PathIterator constants, and each type is followed by only as
            // many floats as its coordinates need.
            int type = di.readInt();
            switch (type) {
                case -1:
                    running = false;
                    break;
                case PathIterator.SEG_MOVETO:
                    path.moveTo(di.readFloat(), di.readFloat());
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo(di.readFloat(), di.readFloat());
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo(di.readFloat(), di.readFloat(), di.readFloat(), di.readFloat());
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo(di.readFloat(), di.readFloat(), di.readFloat(), di.readFloat(),
                        di.readFloat(), di.readFloat());
                    break;
                case PathIterator.SEG_CLOSE:
                    // SEG_CLOSE carries no coordinates. A type matching no case is skipped without
                    // reading anything more.
                    path.closePath();
            }
        }
        return path;
    }

}
