package com.inet.report.renderer.doc;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint.ColorSpaceType;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.RenderingHints.Key;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.inet.report.renderer.doc.BufferedGraphicsCommand.MethodNames;

/**
 * Holds commands which depend on {@link BufferedGraphics2D}. It will be needed to create a
 * {@link BufferedGraphics2D}, because a {@link BufferedGraphics2D} must be created with data, so it
 * can be 'replayed' later.
 *
 * @see BufferedGraphics2D
 */
public class BufferedGraphicsProvider
{

    /**
     * buffer to save all commands called on "g" inside this class.
     */
    private ArrayList<BufferedGraphicsCommand> buff;

    /**
     * The last ID handed out by {@link #getNextGraphicsId()}. The ID 0 belongs to the first graphics.
     */
    private int lastGraphicsId = 0;

    /**
     * a backup for common command arguments, so the binary size can be reduced.
     */
    private HashMap<Integer, AffineTransform> transformMap = new HashMap<>();

    /**
     * a backup for common command arguments, so the binary size can be reduced.
     */
    private Map<Integer, Shape> clipShapeMap = new HashMap<>();


    /**
     * Constructor, which setups everything to work without problems.
     */
    public BufferedGraphicsProvider()
    {
        buff = new ArrayList<BufferedGraphicsCommand>();
    }

    /**
     * Adds a command at the end of the buffer, so the commands are executed in order.
     *
     * @param cmd the command to add.
     * @see #add(int, BufferedGraphicsCommand.MethodNames, ArrayList)
     */
    public void add( BufferedGraphicsCommand cmd )
    {
        buff.add( cmd );
    }

    /**
     * Adds a new command at the end of the buffer, so the commands are executed in order.
     *
     * @param id the ID off the instance of {@link BufferedGraphics2D} from where this command was
     *            entered.
     * @param name the name of the command to execute.
     * @param args the arguments for the command.
     */
    public void add( int id, MethodNames name, ArrayList<Object> args ) {
        buff.add( new BufferedGraphicsCommand( id, name, args ) );
    }

    /**
     * Creates a new and unique ID which can be used for a new {@link BufferedGraphics2D} instance.
     *
     * @return a new unique ID for a new {@link BufferedGraphics2D}.
     */
    public int getNextGraphicsId()
    {
        return ++lastGraphicsId;
    }

    /**
     * Saves the given {@link AffineTransform} in the internal {@link Map} if not already saved. It
     * returns the Key(ID) under which the {@link AffineTransform} is saved. If the
     * {@link AffineTransform} is already saved, it returns the corresponding old key(ID).
     *
     * @param transform the {@link AffineTransform} to save and get its ID.
     * @return the ID of the saved {@link AffineTransform}.
     */
    public Integer addToTransformMap( AffineTransform transform )
    {
        Integer id = getFromTransformMap( transform );
        if ( id == null )
        {
            id = transformMap.size();
        }
        transformMap.put( id, transform );
        return id;
    }

    /**
     * Returns the key(ID) of a saved {@link AffineTransform} in the internal
     * {@link Map}.<br>
     * <b>Warning:</b> the compare is based on equals method of {@link AffineTransform}, which may
     * be slow.
     *
     * @param transform the {@link AffineTransform} to get its ID.
     * @return The ID of the given {@link AffineTransform}. It will be <code>null</code> if the
     *         given {@link AffineTransform} was not found.
     */
    public Integer getFromTransformMap( AffineTransform transform )
    {
        if ( transformMap.containsValue( transform ) )
        {
            Set<java.util.Map.Entry<Integer, AffineTransform>> entrys = transformMap.entrySet();
            for ( java.util.Map.Entry<Integer, AffineTransform> entry : entrys )
            {
                if ( entry.getValue().equals( transform ) )
                {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Saves the given {@link Shape} in the internal {@link Map}, using the current size of the map
     * as ID.
     *
     * @param shape the {@link Shape} to save and get its ID.
     * @return the ID of the shape to store.
     */
    public Integer addToClipMap( Shape shape )
    {
        Integer id = clipShapeMap.size();
        clipShapeMap.put( id, shape );
        return id;
    }

    /**
     * Returns the Key(ID) of a saved {@link Shape} in the internal {@link Map}.<br>
     * <b>Warning:</b> the compare is based on equals method of {@link Shape}, which may be slow.
     *
     * @param shape to get its ID.
     * @return the ID if found, or <code>null</code> if the {@link Shape} is not found.
     */
    public Integer getFromClipMap( Shape shape )
    {
        Set<java.util.Map.Entry<Integer, Shape>> keySet = clipShapeMap.entrySet();
        for ( java.util.Map.Entry<Integer, Shape> entry : keySet )
        {
            if ( ( entry.getValue() == null && shape == null ) || ( shape != null && shape.equals( entry.getValue() ) ) )
            {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Sets up a {@link Graphics2D} with all commands known by this instance of
     * {@link BufferedGraphicsProvider}.
     *
     * @param g the {@link Graphics2D} to setup.
     */
    public void drawTo( Graphics2D g )
    {
        Map<Integer, Graphics2D> map = new HashMap<Integer, Graphics2D>();
        int currentId = 0;
        map.put( currentId, g );
        for ( int i = 0, size = buff.size(); i < size; i++ )
        {
            BufferedGraphicsCommand cmd = buff.get( i );
            if ( cmd.getId() != currentId )
            {
                currentId = cmd.getId();
                g = map.get( currentId );
            }
            if ( cmd.getName() == BufferedGraphicsCommand.MethodNames.CREATE )
            {
                map.put( map.size(), (Graphics2D)g.create() );
            }
            else
            {
                cmd.run( g, transformMap, clipShapeMap );
            }
        }
    }

    /**
     * Writes the stored commands to the given {@link DataOutput}. The output can later be read with
     * {@link #readFrom(DataInputStream, BufferedGraphics2D)}.
     *
     * @param out the {@link DataOutput} to write to.
     * @throws IOException if the write command for the given out cause an exception.
     */
    public void writeTo( DataOutput out ) throws IOException
    {
        int oldId = 0;
        for ( BufferedGraphicsCommand cmd : buff )
        {
            int newId = cmd.getId();
            if ( newId != oldId )
            {
                out.writeInt( MethodNames.GRAPHICS_SWITCH.ordinal() );
                out.writeInt( newId );
                oldId = newId;
            }
            cmd.writeTo( out );
        }
        out.writeInt( MethodNames.END_FLAG.ordinal() );
    }

    /**
     * Restores all saved commands by {@link #writeTo(DataOutput)} from the given
     * {@link DataInputStream} "stream" to the given {@link BufferedGraphics2D} "startG"
     * (which is also an instance of {@link Graphics2D}). The given {@link BufferedGraphics2D} is
     * supposed to be the one with the id 0.
     *
     * @param stream the {@link DataInputStream} to read from.
     * @param startG the {@link BufferedGraphics2D} which is supposed to be the one with the id 0.
     */
    public void readFrom( DataInputStream stream, BufferedGraphics2D startG )
    {
        Map<Integer, BufferedGraphics2D> graphics = new HashMap<Integer, BufferedGraphics2D>();
        graphics.put( 0, startG );
        BufferedGraphics2D parentG = startG;
        int createCounter = 0;
        MethodNames methodName = null;
        try
        {
            boolean cont = true;
            while ( cont )
            {

                methodName = MethodNames.values()[stream.readInt()];
                switch ( methodName )
                {
                    default:
                        throw new IllegalStateException();
                    case END_FLAG:
                        cont = false;
                        break;
                    case GRAPHICS_SWITCH:
                        parentG = graphics.get( stream.readInt() );
                        break;
                    case CREATE:
                        createCounter++;
                        BufferedGraphics2D newG = (BufferedGraphics2D) parentG.create();
                        graphics.put( createCounter, newG );
                        break;
                    case SET_PAINT_CUSTOM:
                        parentG.setPaint( (Paint) readSerializable( stream ) );
                        break;
                    case ADD_RENDERING_HINTS:
                        parentG.addRenderingHints( readMap( stream ) );
                        break;
                    case CLEAR_RECT:
                        parentG.clearRect( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt() );
                        break;
                    case CLIP:
                        parentG.clip( readShape( stream ) );
                        break;
                    case CLIP_RECT:
                        parentG.clipRect( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt() );
                        break;
                    case COPY_AREA:
                        parentG.copyArea( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
                            stream.readInt() );
                        break;
                    case DISPOSE:
                        parentG.dispose();
                        break;
                    case DRAW:
                        parentG.draw( readShape( stream ) );
                        break;
                    case DRAW_ARC:
                        parentG.drawArc( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
                            stream.readInt() );
                        break;
                    case DRAW_IMAGE_WITH_BG:
                    {
                        parentG.drawImage( readImage( stream ), stream.readInt(), stream.readInt(), readColor( stream ), null );
                        break;
                    }
                    case DRAW_IMAGE_WITH_BUFF_IMG:
                        parentG.drawImage( (BufferedImage) readImage( stream ), null, stream.readInt(), stream.readInt() );
                        break;
                    case DRAW_IMAGE_WITH_CORNER:
                    {
                        parentG.drawImage( readImage( stream ), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
                            stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), null );
                        break;
                    }
                    case DRAW_IMAGE_WITH_CORNER_AND_BG:
                    {
                        parentG.drawImage( readImage( stream ), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
                            stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), readColor( stream ), null );
                        break;
                    }
                    case DRAW_IMAGE_WITH_OBS:
                    {
                        parentG.drawImage( readImage( stream ), stream.readInt(), stream.readInt(), null );
                        break;
                    }
                    case DRAW_IMAGE_WITH_SIZE:
                    {
                        parentG.drawImage( readImage( stream ), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), null );
                        break;
                    }
                    case DRAW_IMAGE_WITH_SIZE_AND_BG:
                    {
                        parentG.drawImage( readImage( stream ), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
                            readColor( stream ), null );
                        break;
                    }
                    case DRAW_IMAGE_WITH_XFORM:
                    {
                        parentG.drawImage( readImage( stream ), readTransform( stream ), null );
                        break;
                    }
                    case DRAW_LINE:
                        parentG.drawLine( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt() );
                        break;
                    case DRAW_OVAL:
                        parentG.drawOval( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt() );
                        break;
                    case DRAW_POLYGON:
                        parentG.drawPolygon( readIntArray( stream ), readIntArray( stream ), stream.readInt() );
                        break;
                    case DRAW_POLYLINE:
                        parentG.drawPolyline( readIntArray( stream ), readIntArray( stream ), stream.readInt() );
                        break;
                    case DRAW_RENDERABLE_IMAGE:
                        parentG.drawRenderedImage( (RenderedImage) readImage( stream ), readTransform( stream ) );
                        break;
                    case DRAW_RENDERED_IMAGE:
                        parentG.drawRenderedImage( (RenderedImage) readImage( stream ), readTransform( stream ) );
                        break;
                    case DRAW_ROUND_RECT:
                        parentG.drawRoundRect( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
                            stream.readInt(), stream.readInt() );
                        break;
                    case DRAW_STRING_WITH_INT:
                        parentG.drawString( stream.readUTF(), stream.readInt(), stream.readInt() );
                        break;
                    case DRAW_STRING_WITH_FLOAT:
                        parentG.drawString( stream.readUTF(), stream.readFloat(), stream.readFloat() );
                        break;
                    case FILL:
                        parentG.fill( readShape( stream ) );
                        break;
                    case FILL_ARC:
                        parentG.fillArc( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
                            stream.readInt() );
                        break;
                    case FILL_OVAL:
                        parentG.fillOval( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt() );
                        break;
                    case FILL_POLYGON:
                        parentG.fillPolygon( readIntArray( stream ), readIntArray( stream ), stream.readInt() );
                        break;
                    case FILL_RECT:
                        parentG.fillRect( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt() );
                        break;
                    case FILL_ROUND_RECT:
                        parentG.fillRoundRect( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
                            stream.readInt() );
                        break;
                    case GET_CLIP:
                    {
                        clipShapeMap.put( stream.readInt(), parentG.getClip() );
                        break;
                    }
                    case HIT:
                    {
                        parentG.hit( new Rectangle( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt() ),
                            readShape( stream ), stream.readBoolean() );
                        break;
                    }
                    case ROTATE:
                        parentG.rotate( stream.readDouble() );
                        break;
                    case ROTATE_WITH_COORDS:
                        parentG.rotate( stream.readDouble(), stream.readDouble(), stream.readDouble() );
                        break;
                    case SCALE:
                        parentG.scale( stream.readDouble(), stream.readDouble() );
                        break;
                    case SETPAINT:
                        parentG.setPaint( readColor( stream ) );
                        break;
                    case SET_GRADIENT_PAINT:
                        parentG.setPaint( new GradientPaint( stream.readFloat(), stream.readFloat(), readColor( stream ),
                            stream.readFloat(), stream.readFloat(), readColor( stream ), stream.readBoolean() ) );
                        break;
                    case SET_RADIAL_GRADIENT_PAINT:
                        parentG.setPaint( new RadialGradientPaint( stream.readFloat(), stream.readFloat(), stream.readFloat(),
                            stream.readFloat(), stream.readFloat(), readFloatArray( stream ), readColorArray( stream ),
                            CycleMethod.values()[ stream.readInt()] ) );
                        break;
                    case SET_LINEAR_GRADIENT_PAINT:
                        parentG.setPaint( new LinearGradientPaint( new Point2D.Float( stream.readFloat(), stream.readFloat() ),
                            new Point2D.Float( stream.readFloat(), stream.readFloat() ), readFloatArray( stream ), readColorArray( stream ),
                            CycleMethod.values()[ stream.readInt()], ColorSpaceType.values()[ stream.readInt()],
                            readTransform( stream ) ) );
                        break;
                    case SET_BACKGROUND:
                        parentG.setBackground( readColor( stream ) );
                        break;
                    case SET_CLIP:
                        parentG.setClip( stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt() );
                        break;
                    case SET_CLIP_WITH_SHAPE:
                    {
                        boolean foundInMap = stream.readBoolean();
                        if ( foundInMap )
                        {
                            parentG.setClip( clipShapeMap.get( stream.readInt() ) );
                        }
                        else
                        {
                            parentG.setClip( readShape( stream ) );
                        }
                    }
                    break;
                    case SET_COLOR:
                        parentG.setColor( readColor( stream ) );
                        break;
                    case SET_COMPOSITE:
                        parentG.setComposite( AlphaComposite.getInstance( stream.readInt(), stream.readFloat() ) );
                        break;
                    case SET_FONT:
                        parentG.setFont( readFont( stream ) );
                        break;
                    case SET_PAINT_MODE:
                        parentG.setPaintMode();
                        break;
                    case SET_RENDERING_HINTS:
                        parentG.setRenderingHints( readMap( stream ) );
                        break;
                    case SET_RENDERING_HINT:
                    {
                        Map map = readMap( stream );
                        Object[] key = map.keySet().toArray();
                        parentG.setRenderingHint( (RenderingHints.Key)key[0], map.get( key[0] ) );
                        break;
                    }
                    case SET_STROKE:
                    {
                        BasicStroke stroke = new BasicStroke( stream.readFloat(), stream.readInt(), stream.readInt(), stream.readFloat(),
                            readFloatArray( stream ), stream.readFloat() );
                        parentG.setStroke( stroke );
                        break;
                    }
                    case SET_TRANSFORM:
                        parentG.setTransform( transformMap.get( stream.readInt() ) );
                        break;
                    case SET_XOR_MODE:
                        parentG.setXORMode( readColor( stream ) );
                        break;
                    case SHEAR:
                        parentG.shear( stream.readDouble(), stream.readDouble() );
                        break;
                    case TRANSFORM:
                        parentG.transform( readTransform( stream ) );
                        break;
                    case TRANSLATE_WITH_DOUBLE:
                        parentG.translate( stream.readDouble(), stream.readDouble() );
                        break;
                    case TRANSLATE_WITH_INT:
                        parentG.translate( stream.readInt(), stream.readInt() );
                        break;
                    case GET_TRANSFORM:
                    {
                        parentG.getTransform();
                        break;
                    }
                }
            }
        }
        catch ( IOException e )
        {
            throw new IllegalStateException( "Konnte nicht aus dem Stream lesen:", e );
        }
    }

    /**
     * Reads a serialized object from the stream. The length of the serialized data is read first,
     * followed by the data itself.
     *
     * @param stream the stream to read from.
     * @return the deserialized object
     * @throws IOException when inner stream fires an exception.
     */
    private Object readSerializable( DataInputStream stream ) throws IOException
    {
        try
        {
            int length = stream.readInt();
            byte[] serialBuffer = new byte[length];
            stream.readFully( serialBuffer );
            ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( serialBuffer ) );
            return in.readObject();
        }
        catch ( ClassNotFoundException e )
        {
            throw new IllegalStateException( "Unbekannter Fehler beim lesen eines Objects:", e );
        }
    }

    /**
     * Reads a {@link Map} of RenderHints from the given {@link DataInputStream}.
     *
     * @param stream the stream to read from.
     * @return the new {@link Map} of saved RenderHints.
     * @throws IOException if an exception occurs while reading from the stream.
     */
    private Map readMap( DataInputStream stream ) throws IOException
    {
        int length = stream.readInt();
        Map map = new HashMap( length );
        for ( int i = 0; i < length; i++ )
        {
            Key hint = null;
            Object value = null;
            int firstKey = stream.readInt();
            int secondKey = stream.readInt();
            if ( firstKey != -1 && secondKey != -1 )
            {
                if ( firstKey == 0 )
                {
                    hint = RenderingHints.KEY_ANTIALIASING;
                    if ( secondKey == 0 )
                    {
                        value = RenderingHints.VALUE_ANTIALIAS_ON;
                    }
                    else if ( secondKey == 1 )
                    {
                        value = RenderingHints.VALUE_ANTIALIAS_OFF;
                    }
                    else if ( secondKey == 2 )
                    {
                        value = RenderingHints.VALUE_ANTIALIAS_DEFAULT;
                    }
                }
                else if ( firstKey == 1 )
                {
                    hint = RenderingHints.KEY_RENDERING;
                    if ( secondKey == 0 )
                    {
                        value = RenderingHints.VALUE_RENDER_SPEED;
                    }
                    else if ( secondKey == 1 )
                    {
                        value = RenderingHints.VALUE_RENDER_QUALITY;
                    }
                    else if ( secondKey == 2 )
                    {
                        value = RenderingHints.VALUE_RENDER_DEFAULT;
                    }
                }
                else if ( firstKey == 2 )
                {
                    hint = RenderingHints.KEY_DITHERING;
                    if ( secondKey == 0 )
                    {
                        value = RenderingHints.VALUE_DITHER_DISABLE;
                    }
                    else if ( secondKey == 1 )
                    {
                        value = RenderingHints.VALUE_DITHER_ENABLE;
                    }
                    else if ( secondKey == 2 )
                    {
                        value = RenderingHints.VALUE_DITHER_DEFAULT;
                    }
                }
                else if ( firstKey == 3 )
                {
                    hint = RenderingHints.KEY_TEXT_ANTIALIASING;
                    if ( secondKey == 0 )
                    {
                        value = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
                    }
                    else if ( secondKey == 1 )
                    {
                        value = RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
                    }
                    else if ( secondKey == 2 )
                    {
                        value = RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
                    }
                    else if ( secondKey == 3 )
                    {
                        value = RenderingHints.VALUE_TEXT_ANTIALIAS_GASP;
                    }
                    else if ( secondKey == 4 )
                    {
                        value = RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB;
                    }
                    else if ( secondKey == 5 )
                    {
                        value = RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR;
                    }
                    else if ( secondKey == 6 )
                    {
                        value = RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB;
                    }
                    else if ( secondKey == 7 )
                    {
                        value = RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR;
                    }
                }
                else if ( firstKey == 4 )
                {
                    hint = RenderingHints.KEY_TEXT_LCD_CONTRAST;
                    // Value must be of type Integer
                    value = new Integer( secondKey );
                }
                else if ( firstKey == 5 )
                {
                    hint = RenderingHints.KEY_FRACTIONALMETRICS;
                    if ( secondKey == 0 )
                    {
                        value = RenderingHints.VALUE_FRACTIONALMETRICS_OFF;
                    }
                    else if ( secondKey == 1 )
                    {
                        value = RenderingHints.VALUE_FRACTIONALMETRICS_ON;
                    }
                    else if ( secondKey == 2 )
                    {
                        value = RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT;
                    }
                }
                else if ( firstKey == 6 )
                {
                    hint = RenderingHints.KEY_INTERPOLATION;
                    if ( secondKey == 0 )
                    {
                        value = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                    }
                    else if ( secondKey == 1 )
                    {
                        value = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
                    }
                    else if ( secondKey == 2 )
                    {
                        value = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
                    }
                }
                else if ( firstKey == 7 )
                {
                    hint = RenderingHints.KEY_ALPHA_INTERPOLATION;
                    if ( secondKey == 0 )
                    {
                        value = RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED;
                    }
                    else if ( secondKey == 1 )
                    {
                        value = RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY;
                    }
                    else if ( secondKey == 2 )
                    {
                        value = RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT;
                    }
                }
                else if ( firstKey == 8 )
                {
                    hint = RenderingHints.KEY_COLOR_RENDERING;
                    if ( secondKey == 0 )
                    {
                        value = RenderingHints.VALUE_COLOR_RENDER_SPEED;
                    }
                    else if ( secondKey == 1 )
                    {
                        value = RenderingHints.VALUE_COLOR_RENDER_QUALITY;
                    }
                    else if ( secondKey == 2 )
                    {
                        value = RenderingHints.VALUE_COLOR_RENDER_DEFAULT;
                    }
                }
                else if ( firstKey == 9 )
                {
                    hint = RenderingHints.KEY_STROKE_CONTROL;
                    if ( secondKey == 0 )
                    {
                        value = RenderingHints.VALUE_STROKE_DEFAULT;
                    }
                    else if ( secondKey == 1 )
                    {
                        value = RenderingHints.VALUE_STROKE_NORMALIZE;
                    }
                    else if ( secondKey == 2 )
                    {
                        value = RenderingHints.VALUE_STROKE_PURE;
                    }
                }
                else
                {
                    continue;
                }
                map.put( hint, value );
            }
        }
        return map;
    }

    /**
     * Reads a float array from the given {@link DataInputStream}.
     *
     * @param stream the stream to read from.
     * @return the new float array, or <code>null</code> if the stored length is not positive
     * @throws IOException if an exception occurs while reading from the stream.
     */
    private float[] readFloatArray( DataInputStream stream ) throws IOException
    {
        float writeArrays[] = null;
        int length = stream.readInt();
        if ( length > 0 )
        {
            writeArrays = new float[length];
            for ( int i = 0; i < writeArrays.length; i++ )
            {
                writeArrays[i] = stream.readFloat();
            }
        }
        return writeArrays;
    }

    private Color readColor( DataInputStream stream ) throws IOException
    {
        return new Color( stream.readInt(), true );
    }

    private Color[] readColorArray( DataInputStream stream ) throws IOException
    {
        int length = stream.readInt();
        Color[] colors = new Color[length];
        for ( int i = 0; i < colors.length; i++ )
        {
            colors[i] = readColor( stream );
        }
        return colors;
    }

    /**
     * Reads an {@link AffineTransform} with all his inner values from the given stream and returns
     * is as a new instance.
     *
     * @param stream the stream to read from.
     * @return the new {@link AffineTransform} instance.
     * @throws IOException if an exception occurs while reading from the stream.
     */
    private AffineTransform readTransform( DataInputStream stream ) throws IOException
    {
        return new AffineTransform( stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readDouble(),
            stream.readDouble(), stream.readDouble() );

    }

    /**
     * Reads an {@link Image} from the given input. The length of the image data is read first, the
     * data is then decoded with {@link ImageIO}.
     *
     * @param stream the stream to read from.
     * @return the new {@link Image}.
     * @throws IOException if an exception occurs while reading from the stream.
     */
    protected Image readImage( DataInputStream stream ) throws IOException
    {
        int length = stream.readInt();
        byte[] buff = new byte[length];
        stream.readFully( buff, 0, length );
        return ImageIO.read( new ByteArrayInputStream( buff ) );
    }

    /**
     * Reads an int array from the given {@link DataInputStream}.
     *
     * @param stream the stream to read from.
     * @return the new int array
     * @throws IOException if an exception occurs while reading from the stream.
     */
    private int[] readIntArray( DataInputStream stream ) throws IOException
    {
        int[] intArray = new int[stream.readInt()];
        for ( int i = 0; i < intArray.length; i++ )
        {
            intArray[i] = stream.readInt();
        }
        return intArray;
    }

    /**
     * Reads a {@link Shape} from the given {@link DataInputStream}. Unknown segment types are
     * ignored.
     *
     * @param stream the stream to read from.
     * @return the new {@link Shape}, or <code>null</code> if no shape was stored.
     * @throws IOException if an exception occurs while reading from the stream.
     */
    private Shape readShape( DataInputStream stream ) throws IOException
    {
        int cnt = stream.readInt();
        if ( cnt == -1 )
        {
            return null;
        }

        GeneralPath shape = new GeneralPath( cnt );

        boolean repeat = true;
        while ( repeat )
        {
            int segment = stream.readInt();
            switch ( segment )
            {
                case -1:
                    repeat = false;
                    break;
                case PathIterator.SEG_MOVETO:
                    shape.moveTo( stream.readFloat(), stream.readFloat() );
                    break;
                case PathIterator.SEG_LINETO:
                    shape.lineTo( stream.readFloat(), stream.readFloat() );
                    break;
                case PathIterator.SEG_QUADTO:
                    shape.quadTo( stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat() );
                    break;
                case PathIterator.SEG_CUBICTO:
                    shape.curveTo( stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat(),
                        stream.readFloat() );
                    break;
                case PathIterator.SEG_CLOSE:
                    shape.closePath();
                    break;
                default:
                    // unknown segment types are skipped
                    break;
            }
        }
        return shape;
    }

    protected Font readFont( DataInputStream stream ) throws IOException
    {
        return new Font( stream.readUTF(), stream.readInt(), stream.readInt() );
    }

    /**
     * Placeholder paint for paints which are not supported. It paints nothing and returns the given
     * message from {@link #toString()}.
     */
    private class NotSupportedPaint implements Paint
    {

        /**
         * the message returned by {@link #toString()}.
         */
        private String msg;

        public NotSupportedPaint( String msg )
        {
            this.msg = msg;
        }

        // siehe interface Paint

        @Override
        public int getTransparency()
        {
            return 0;
        }

        @Override
        public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
                RenderingHints hints )
        {
            return null;
        }

        @Override
        public String toString()
        {
            return msg;
        }
    }

    /**
     * Dumps the stored commands to the given {@link PrintStream}.
     *
     * @param o the {@link PrintStream} for the data.
     */
    public void dump( PrintStream o )
    {
        o.println( "=== BufferedGraphics: " + buff.size() + " commands ===" );
        for ( BufferedGraphicsCommand cmd : buff )
        {
            o.println( "  " + cmd );
        }
    }
}
