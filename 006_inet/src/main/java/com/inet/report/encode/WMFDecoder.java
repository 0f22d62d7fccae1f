/*
 * Decodes a Windows Metafile (WMF) held in a byte buffer and paints it onto a Java2D graphics
 * context. The first call to draw, getWidth or getHeight runs parseWMF, which reads the header and
 * splits the body into a list of record descriptors, each pointing at its parameter bytes. Each
 * later paint replays that list through listRecord, which reads parameters through the shared
 * cursor pos and updates the current pen, brush, text colour, font, window origin and extent.
 * Records that create pens, brushes, fonts, palettes or regions are only stored in a handle table,
 * and they take effect when a select-object record replays them.
 */
package com.inet.report.encode;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.PictureProperties;
import com.inet.report.util.ImageUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

public class WMFDecoder extends Decoder2
{

    /**
     * true if the metafile contains a set window extent record
     */
    private boolean hasSetWindowExt = false;

    /**
     * buffer pointer
     */
    private int pos;

    /**
     * Origin in logical coordinates
     */
    private short originX = 0;

    /**
     * Origin in logical coordinates
     */
    private short originY = 0;

    /**
     * Extent in logical coordinates
     */
    private double extentX = 1.0;

    /**
     * Extent in logical coordinates
     */
    private double extentY = 1.0;

    /**
     * Picture size in logical units, taken from the placeable bounding box or from a window extent
     * record; -1 means the buffer has not been parsed yet.
     */
    short width = -1;

    short height = -1;

    /**
     * Set when a window extent record has a negative height; the flag is never cleared by this
     * class.
     */
    private boolean flipY = false;

    private boolean flipX = false;

    // Current drawing position
    private short curX = 0, curY = 0;

    /**
     * Palette version expected in a create-palette record; any other value is logged but decoding
     * goes on.
     */
    private int palVersion = 0x300;

    private int paletteSize;

    private int palette[];

    /**
     * True when the buffer starts with the placeable key, so width and height come from its
     * bounding box.
     */
    private boolean placeable = false;

    /**
     * target width
     */
    private int drawWidth;

    /**
     * target height
     */
    private int drawHeight;

    private transient Image offscreen = null;

    private Graphics graphics;

    /**
     * Logical units per inch, read from the placeable header; non-placeable files keep 1440, which
     * positive font heights are divided by.
     */
    private int unitsPerInch = 1440;

    /**
     * Record descriptors in file order, filled once by parseWMF; a non-null list is what tells
     * parseWMF to return early.
     */
    ArrayList<WmfRecord> records;

    private Color penColor = Color.black;

    private Color textColor = Color.black;

    private Color brushColor = Color.black;

    /**
     * Style of the selected pen; style 6 adds outlines to filled arcs, pies and polygons, and
     * style 5 suppresses outlines on ellipses and polypolygons.
     */
    private int penStyle = 0;

    private int brushStyle = 0;

    /**
     * True while the selected brush has style 0 or below; shapes then use brushColor, otherwise
     * only the outline is drawn with the pen.
     */
    private boolean filled;

    private int fontStyle;

    private int fontWeight;

    private boolean italic = false;

    /**
     * Handle table: position i is WMF object handle i, and the value is the index of the creating
     * record in records, or -1 for a freed slot.
     */
    private IntList handles = new IntList();

    /**
     * Maps a record index (from handles) to its stored creation record, so a select-object record
     * can replay it.
     */
    private HashMap objects = new HashMap();

    /**
     *  Unsupported functions 
     */
    private IntList unsupported = null;

    /**
     *  Unsupported functions logging
     */
    private StringBuilder unsupportedInfo = null;

    /**
     *  Set to true once the create region record has been logged
     */
    private boolean loggedUnsupported = false;

    /**
     *  Creates a decoder for the given part of the buffer
     */
    public WMFDecoder( byte[] data, int offset, int length )
    {
        super( data, offset, length );
    }

    /*
     *  (non-Javadoc)
     * @see com.inet.report.encode.Decoder2#draw(java.awt.Graphics2D, com.inet.report.PictureProperties, int, int)
     */
    @Override
    public Point draw( Graphics2D g, PictureProperties preferedPictureSize, int drawWidth, int drawHeight )
    {
        // Stored first because paint and listRecord draw through this field rather than through
        // the parameter.
        graphics = g;
        // A width of -1 means not parsed yet; pos must be put back at the buffer start because
        // parseWMF reads from the current cursor.
        if( width == -1 )
        {
            pos = offset;
            parseWMF();
        }
        short pictureWidth = width;
        short pictureHeight = height;
        // Scale, used size and position are derived from the logical picture size; the returned
        // Point carries the used width as x and the used height as y, although the local names are
        // the other way round.
        Point2D.Double scale = getScaling( preferedPictureSize, pictureWidth, pictureHeight );

        int width = getUsedHeight( preferedPictureSize, (int)Math.ceil( pictureHeight * scale.y ), drawHeight );
        int height = getUsedWidth( preferedPictureSize, (int)Math.ceil( pictureWidth * scale.x ), drawWidth );
        Point pos = getDrawPosition( preferedPictureSize, (int)( pictureWidth * scale.x ), (int)( pictureHeight * scale.y ),
            drawWidth, drawHeight );

        // The caller's transform is saved so the translate and scale below are undone in the
        // finally block even if a record throws.
        AffineTransform trans = g.getTransform();
        try
        {
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            // The translate comes before the scale, so the draw position in twips only becomes
            // pixels.
            g.translate( pos.x / 15.0, pos.y / 15.0 );
            // Dividing by 15 turns twips into pixels, so one logical picture unit becomes scale/15
            // pixels; scaleX and scaleY then map record coordinates onto the picture width and
            // height.
            g.scale( scale.x / 15, scale.y / 15 );
            paint( pictureWidth, pictureHeight );
        }
        finally
        {
            g.setTransform( trans );
        }
        // x is the result of getUsedWidth and y that of getUsedHeight.
        return new Point( height, width );
    }

    /*
     *  (non-Javadoc)
     * @see com.inet.report.encode.Decoder2#getWidth()
     */
    @Override
    public int getWidth()
    {
        // Parses lazily on first use; later calls return the cached size, because parseWMF returns
        // at once once records exists.
        if( width == -1 )
        {
            pos = offset;
            parseWMF();
        }
        return width;
    }

    /*
     *  (non-Javadoc)
     * @see com.inet.report.encode.Decoder2#getHeight()
     */
    @Override
    public int getHeight()
    {
        if( width == -1 )
        {
            pos = offset;
            parseWMF();
        }
        return height;
    }

    /*
     *  (non-Javadoc)
     * @see com.inet.report.encode.Decoder2#isFinished()
     */
    @Override
    public boolean isFinished()
    {
        // Decoding is synchronous, so the image is complete as soon as it has been parsed.
        return true;
    }

    /*
     *  (non-Javadoc)
     * @see com.inet.report.encode.Decoder2#reset()
     */
    @Override
    public void reset()
    {
    }

    /**
     * Replays the whole metafile into a frame of drawWidth by drawHeight logical units; it is
     * synchronized because it moves the shared cursor pos and changes the graphics state.
     */
    private synchronized void paint( int drawWidth, int drawHeight )
    {
        pos = offset;
        this.drawWidth = drawWidth;
        this.drawHeight = drawHeight;
        // The frame is cleared to white first, so the metafile draws on an opaque background.
        graphics.setColor( Color.white );
        graphics.fillRect( 0, 0, drawWidth, drawHeight );
        // After the first parse this returns at once, so the stored records are reused.
        parseWMF();

        if( graphics == null )
        {
            offscreen = new BufferedImage( this.drawWidth, this.drawHeight, BufferedImage.TYPE_INT_ARGB );
            graphics = offscreen.getGraphics();
        }
        replayRecords();

        // Once every record has been replayed, one info line lists a missing placeable header, any
        // unrecognised function ids in hex, and the text collected by logUnsupported.
        if( !placeable || unsupported != null || unsupportedInfo != null )
        {
            StringBuilder log = new StringBuilder( "wmfdec: " );
            if( !placeable )
            {
                log.append( "not placeable wmf\n" );
            }
            if( unsupported != null )
            {
                log.append( "unrec:" );
                for( int i = 0; i < unsupported.size(); i++ )
                {
                    log.append( ' ' );
                    log.append( Integer.toHexString( unsupported.elementAt( i ) ) );
                }
            }
            if( unsupportedInfo != null )
            {
                log.append( unsupportedInfo );
            }
            BaseUtils.info( log.toString() );
        }
    }

    /**
     * Splits the buffer into WmfRecord descriptors without drawing anything; the only record it
     * looks into is the window extent, so the picture size is known before painting.
     */
    public void parseWMF()
    {
        if( records != null )
        {
            return; // already parsed
        }
        records = new ArrayList();
        objects = new HashMap();
        handles = new IntList();

        // check for placeable WMF
        int key = readInt();
        // The placeable header is 22 bytes: key, 2-byte handle, four bounding-box shorts, units
        // per inch, 4 reserved bytes and a 2-byte checksum.
        if( key == 0x9AC6CDD7 )
        {
            // key fits placeable wmf format
            placeable = true;
            // Skip 2 byte HWmf
            pos += 2;
            // Read dimensions: left, top, right, bottom
            short left = readShort();
            short top = readShort();
            short right = readShort();
            short bottom = readShort();
            // Absolute differences, so the box gives a positive size whichever corner comes first;
            // for example, left 0 and right 2880 give width 2880.
            width = (short)Math.abs( left - right );
            height = (short)Math.abs( top - bottom );
            // Read inch value
            unitsPerInch = readShort();
            // Skip reserved field and checksum
            pos += 6;
            // Skip the metafile header
            pos += 6;
            // The 6 and 12 bytes skipped here make up the 18-byte standard metafile header that
            // follows the placeable header.
            pos += 12;
        }
        else
        {
            // The file is not placeable, skip the rest of the metafile header
            readShort();
            // Without a placeable header, the key int already used the first 4 of the 18 header
            // bytes; these reads skip the remaining 14.
            readInt();
            readShort();
            readInt();
            readShort();
        }

        // parse
        for( ;; )
        {
            // Each record starts with its size in 16-bit words, header included, and then a
            // function code; function 0 marks the end-of-file record.
            int size = readInt();
            short function = readShort();
            if( function == 0 )
            {
                break;
            }
            else
            {
                // A size under 3 words cannot even hold the 6-byte header, so parsing stops and
                // keeps the records read so far.
                if( size < 3 )
                {
                    BaseUtils.info( "Number of pars " + size );
                    break;
                }
                // The sum is done in long so a huge size field cannot overflow; a record running
                // past the buffer ends parsing.
                if( (long)pos + 2L * size - 6 > buffer.length )
                {
                    break;
                }
                // Parameter bytes = words × 2 minus the 6 header bytes; for example, size 5 gives
                // 4 parameter bytes.
                int parSize = 2 * size - 6;

                // The descriptor keeps the byte offset of the first parameter, so listRecord can
                // later jump straight to it.
                records.add( new WmfRecord( size, function, pos, parSize ) );
                if( function == 0x020C ) // META_SETWINDOWEXT
                {
                    hasSetWindowExt = true;
                    // A placeable bounding box takes priority; the extent only sets the size when
                    // there is no usable box. The parameters are stored height first.
                    if( !placeable || width == 0 || height == 0 )
                    {
                        height = (short)Math.abs( readShort() );
                        width = (short)Math.abs( readShort() );
                        // Rewinds the 4 bytes just read, so the skip below still lands on the next
                        // record header.
                        pos -= 4;
                    }
                }
                // Moves past the parameters to the next record header, whatever the record
                // contains.
                pos += parSize;
            }
        }
    }

    /**
     * Reads a little-endian 32-bit int at pos and advances 4 bytes; a read past the buffer is
     * logged and raised as a RuntimeException.
     */
    private int readInt()
    {
        int b4 = 0;
        try
        {
            b4 = buffer[pos + 3] << 24 | ( buffer[pos + 2] & 255 ) << 16 | ( buffer[pos + 1] & 255 ) << 8
                | ( buffer[pos] & 255 );
        }
        catch( Throwable th )
        {
            BaseUtils.printStackTrace( th );
            throw new RuntimeException( "ind3ex" );
        }
        pos += 4;
        return b4;
    }

    /**
     * Reads a little-endian signed 16-bit value; the high byte is not masked, so its sign carries
     * through (bytes FE FF give -2).
     */
    private short readShort()
    {
        int b2 = buffer[pos + 1] << 8 | buffer[pos] & 255;
        pos += 2;
        return (short)b2;
    }

    /**
     * Fills dest completely from pos and advances by its length; too few bytes left makes
     * arraycopy throw.
     */
    private void readBytes( byte[] dest )
    {
        System.arraycopy( buffer, pos, dest, 0, dest.length );
        pos += dest.length;
    }

    /**
     * Maps a logical x onto the drawing frame: (x − originX) × drawWidth / extentX, rounded.
     * Example: origin 0, extent 2000, drawWidth 1000, so x 500 becomes 250.
     */
    private short scaleX( short x )
    {
        return (short)Math.round( ( x - originX ) * drawWidth / extentX );
    }

    private short scaleY( short y )
    {
        return (short)Math.round( ( y - originY ) * drawHeight / extentY );
    }

    /**
     * The current position, fill flag and object table are reset for every replay, so handle
     * numbers start from empty each time; colours, origin and extent are not reset here.
     */
    private void replayRecords()
    {
        filled = false;
        curX = curY = 0;
        objects = new HashMap();
        handles = new IntList();
        for( int recnum = 0; recnum < records.size(); recnum++ )
        {
            listRecord( records.get( recnum ), false, recnum );
        }
    }

    /**
     * Returns the angle in radians from the centre to the point: asin of dy over the distance
     * gives −π/2..π/2, and points left of the centre are mirrored with π − arc. Example: centre
     * (0,0) and point (−1,0) give π.
     */
    private double arcAngle( int centerX, int centerY, int xPoint, int yPoint )
    {
        double arc = Math.asin( ( yPoint - centerY ) / Math.sqrt( ( centerX - xPoint ) * ( centerX - xPoint )
            + ( centerY - yPoint ) * ( centerY - yPoint ) ) );
        if( xPoint - centerX < 0 )
            arc = Math.PI - arc;
        return arc;
    }

    /**
     * Interprets one record at its stored offset. With useNew false, creation records are only
     * stored under index; a select-object record calls back with useNew true so the stored
     * parameters are read and applied.
     */
    public synchronized void listRecord( WmfRecord record, boolean useNew, int index )
    {
        /* Strings */
        String fontName;

        /* Misc vars */
        Polygon poly;
        int npt;
        int x0, y0;
        short x1, y1;
        short x2, y2;
        short x3, y3;
        short x4, y4;
        int b4;
        short b2;

        /* Default values */
        fontName = "Dialog";
        float fontFloatSize = 10;
        int fontSize = 10;

        /* Init vars */
        poly = new Polygon();
        int nofill = 1;
        x0 = y0 = 0;

        // Every record is read from its own parameter offset, so a case that reads fewer
        // parameters than the record holds does not affect the next record.
        pos = record.offset;
        switch( record.function )
        {
            case 0x0817 : // META_ARC
            case 0x081A : // META_PIE
                // WMF stores these parameters in reverse order: end point, start point, then
                // bottom, right, top, left of the bounding box, each pair y before x.
                y1 = readShort(); // end point
                x1 = readShort();
                y2 = readShort(); // start point
                x2 = readShort();
                y3 = readShort(); // bounding rectangle
                x3 = readShort();
                y4 = readShort();
                x4 = readShort();
                // Both angles are measured from the centre of the unscaled bounding box, in
                // logical units.
                double startAngle = arcAngle( ( x4 + x3 ) / 2, ( y4 + y3 ) / 2, x2, y2 );
                double endAngle = arcAngle( ( x4 + x3 ) / 2, ( y4 + y3 ) / 2, x1, y1 );

                // Converted to whole degrees, and arcEnd becomes the sweep from start to end; for
                // example, start 0° and end 180° give arc 0 and sweep 180, while a smaller end
                // angle gives a negative sweep.
                startAngle *= 180;
                endAngle *= 180;
                int arc = (int)( startAngle / Math.PI );
                int arcEnd = (int)( endAngle / Math.PI );
                arcEnd -= arc;

                // x4/y4 is the scaled top-left corner, and x3/y3 are then reused to hold the
                // scaled width and height.
                x3 = scaleX( x3 );
                y3 = scaleY( y3 );
                x4 = scaleX( x4 );
                y4 = scaleY( y4 );
                // smaller is okay too
                /*width*/x3 = (short)Math.abs( x3 - x4 );
                /*height*/y3 = (short)Math.abs( y3 - y4 );
                // An arc is only outlined with the pen; a pie is filled with the brush colour.
                if( record.function == 0x0817 )
                {
                    // Arc: outline only
                    graphics.setColor( penColor );
                    graphics.drawArc( x4, y4, /*width*/x3, /*height*/y3, arc, arcEnd );
                    break;
                }
                graphics.setColor( brushColor );
                graphics.fillArc( x4, y4, /*width*/x3, /*height*/y3, arc, arcEnd );

                // Outline for PS_INSIDEFRAME pens
                if( penStyle == 6 )
                {
                    graphics.setColor( penColor );
                    graphics.drawArc( x4, y4, /*width*/x3, /*height*/y3, arc, arcEnd );
                }
                break;

            case 0x001E : // META_SAVEDC
                saveState();
                break;

            case 0x00F7 : // META_CREATEPALETTE
                // During replay the palette is only stored; the entries are read when the palette
                // is selected.
                if( !useNew )
                {
                    putObject( index, record );
                }
                else
                {
                    // short version;
                    b2 = readShort();
                    if( b2 != palVersion )
                    {
                        BaseUtils.info( "** ListRecord Error: palVersion = " + String.valueOf( b2 ) );
                    }
                    // short paletteSize
                    paletteSize = boundedCount( readShort(), 4, record );
                    palette = new int[Math.max( paletteSize, 0 )];

                    for( int i = 0; i < paletteSize; i++ )
                    {
                        palette[i] = readInt();
                    }
                }
                break;

            case 0x0103 : // META_SETMAPMODE
                // The map mode is only logged; coordinates are always scaled through the window
                // origin and extent.
                b2 = readShort(); // 01  -> MM_TEXT
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "mapMode=" + b2 );
                break;

            case 0x020B : // META_SETWINDOWORG
                // The origin is stored y first; scaleX and scaleY subtract it from every later
                // coordinate.
                originY = readShort();
                originX = readShort();
                break;

            case 0x020C : // META_SETWINDOWEXT
                // The extent becomes the divisor in scaleX and scaleY for all later records;
                // records before it use the extent left from earlier, which starts at 1.0.
                extentY = readShort();
                extentX = readShort();

                if( extentY < 0 )
                {
                    flipY = true;
                }
                if( extentX < 0 )
                {
                    flipX = true;
                }
                // Repeats the parse-time rule, so the picture size follows the extent only when
                // there is no usable placeable box.
                if( !placeable || width == 0 || height == 0 )
                {
                    width = (short)Math.abs( extentX );
                    height = (short)Math.abs( extentY );
                }
                break;

            case 0x0127 : // META_RESTOREDC
                restoreState();
                break;

            case 0x0106 : // META_SETPOLYFILLMODE
                // Stores the mode in the local nofill, which holds only for the rest of this one
                // call.
                nofill = readShort(); // ignored
                break;

            case 0x0104 : // META_SETROP2
                b2 = readShort();
                break;

            case 0x0107 : // META_SETSTRETCHBLTMODE
                // Logs the function id together with its single parameter.
                logUnsupported( record.function, 1 );
                break;

            case 0x012E : // META_SETTEXTALIGN
            case 0x020A : // META_SETTEXTJUSTIFICATION
            case 0x0626 : // META_ESCAPE
                break;

            case 0x0201 : // META_SETBKCOLOR
                // No parameters are read; the graphics colour is simply set back to the pen.
                graphics.setColor( penColor );
                break;

            case 0x0209 : // META_SETTEXTCOLOR
                b4 = readInt();
                // COLORREF layout: red in the low byte, then green, then blue.
                textColor = decodeColor( b4 );
                graphics.setColor( textColor );
                break;

            case 0x01F9 : // META_CREATEPATTERNBRUSH
            case 0x0142 : // META_DIBCREATEPATTERNBRUSH
                // Stored so the handle numbers stay correct; when selected, the case does nothing
                // with useNew true, so the current brush is kept.
                if( !useNew )
                {
                    putObject( index, record );
                }
                break;

            case 0x06FF : // META_CREATEREGION
                // Only the first region record per decoder is logged, since the flag is never
                // reset; each region is still stored to keep handle numbering.
                if( !loggedUnsupported )
                {
                    logUnsupported( 0x06FF, 0 );
                    loggedUnsupported = true;
                }
                if( !useNew )
                {
                    putObject( index, record );
                }
                break;

            case 0x0324 : // META_POLYGON
                // The point count is clamped to the 4-byte x/y pairs left in the record; points
                // are stored x before y.
                npt = boundedCount( readShort(), 4, record );

                x1 = readShort();
                y1 = readShort();
                x1 = scaleX( x1 );
                y1 = scaleY( y1 );
                poly.addPoint( x1, y1 );
                for( int i = 0; i < npt - 1; i++ )
                {
                    x2 = readShort();
                    y2 = readShort();
                    x2 = scaleX( x2 );
                    y2 = scaleY( y2 );
                    poly.addPoint( x2, y2 );
                }
                // A filled polygon uses the brush colour with no outline unless the pen is style
                // 6; an unfilled one is outlined with the pen.
                if( filled )
                {
                    graphics.setColor( brushColor );
                    graphics.fillPolygon( poly );
                    // Outline for PS_INSIDEFRAME pens
                    if( penStyle == 6 )
                    {
                        graphics.setColor( penColor );
                        graphics.drawPolygon( poly );
                    }
                }
                else
                {
                    graphics.setColor( penColor );
                    graphics.drawPolygon( poly );
                }
                break;

            case 0x0325 : // META_POLYLINE
                // The points are drawn as an open line with the pen colour; no closing segment is
                // added.
                npt = boundedCount( readShort(), 4, record );
                for( int i = 0; i < npt; i++ )
                {
                    x2 = readShort();
                    y2 = readShort();
                    x2 = scaleX( x2 );
                    y2 = scaleY( y2 );
                    poly.addPoint( x2, y2 );
                }
                graphics.setColor( penColor );
                graphics.drawPolyline( poly.xpoints, poly.ypoints, poly.npoints );
                break;

            case 0x0538 : // META_POLYPOLYGON
                Polygon lastPoly = null;
                // A polygon count, then one point count per polygon, then all points; the polygon
                // count is clamped to the 2-byte counts left in the record.
                npt = boundedCount( readShort(), 2, record );
                ArrayList polyList = new ArrayList();
                int[] polyCounts = new int[npt];
                for( int i = 0; i < npt; i++ )
                {
                    polyCounts[i] = readShort();
                }
                /* Read and draw the polygons */
                for( int i = 0; i < polyCounts.length; i++ )
                {
                    Polygon nextPolygon = new Polygon();
                    // Each point count is clamped again against the bytes still left, so later
                    // polygons cannot read past the record.
                    short numPoints = (short)boundedCount( polyCounts[i], 4, record );
                    x2 = readShort();
                    y2 = readShort();
                    x1 = scaleX( x2 );
                    y1 = scaleY( y2 );
                    nextPolygon.addPoint( x1, y1 );

                    for( int j = 0; j < numPoints - 1; j++ )
                    {
                        x3 = readShort();
                        y3 = readShort();
                        x3 = scaleX( x3 );
                        y3 = scaleY( y3 );
                        nextPolygon.addPoint( x3, y3 );
                    }
                    // The first point is appended again so each polygon is closed; this lets an
                    // odd polygon be joined onto the one before it when painting.
                    nextPolygon.addPoint( x1, y1 );
                    // When nofill is 1 the polygons keep file order; otherwise each one is
                    // inserted before the first listed polygon that contains all of its vertices.
                    if( nofill == 1 )
                    {
                        polyList.add( nextPolygon );
                    }
                    else
                    {
                        boolean jointed = false;
                        for( int j = 0; j < polyList.size(); j++ )
                        {
                            Polygon testPoly = (Polygon)polyList.get( j );
                            // Find first polygon it encloses &
                            // add this in front of it
                            if( encloses( nextPolygon, testPoly ) )
                            {
                                polyList.add( j, nextPolygon );
                                jointed = true;
                                break;
                            }
                        }
                        if( !jointed )
                        {
                            polyList.add( nextPolygon );
                        }
                    }
                } // for
                /* Paint the poly */
                lastPoly = null;
                for( int j = 0; j < polyList.size(); j++ )
                {
                    Polygon nextPoly = (Polygon)polyList.get( j );
                    /* Fill */
                    if( filled )
                    {

                        // Polygons are filled in pairs: an even-index polygon is held, and the
                        // next odd one's points are appended to it, so the even-odd fill of
                        // java.awt.Polygon leaves the inner ring as a hole.
                        if( nofill == 1 )
                        {
                            // An even-index polygon that is last in the list has no partner and
                            // falls through to be filled alone; for example, with three polygons,
                            // 0 and 1 are merged and 2 is drawn by itself.
                            if( j % 2 == 0 )
                            {
                                lastPoly = nextPoly;
                                if( j < polyList.size() - 1 )
                                {
                                    // Save any poly that is even up until last
                                    continue;
                                }
                            }
                            else
                            {
                                // lastPoly is changed in place, so the held polygon in polyList
                                // now carries both rings.
                                for( int k = 0; k < nextPoly.npoints; k++ )
                                    lastPoly.addPoint( nextPoly.xpoints[k], nextPoly.ypoints[k] );
                                nextPoly = lastPoly;
                            }
                        }
                        // Filled always same colour
                        graphics.setColor( brushColor );
                        graphics.fillPolygon( nextPoly );
                        // Border (if required)
                        if( penStyle != 5 )
                        {
                            // The border is skipped only for pen style 5.
                            graphics.setColor( penColor );
                            graphics.drawPolygon( nextPoly );
                        }
                    }
                    else
                    {
                        // No fill so just draw border
                        graphics.setColor( penColor );
                        graphics.drawPolygon( nextPoly );
                    }
                }
                break;

            case 0x0214 : // META_MOVETO
                // The position is stored already scaled, so a line-to record can draw from it
                // directly.
                y1 = readShort();
                x1 = readShort();
                x1 = scaleX( x1 );
                y1 = scaleY( y1 );
                curX = x1;
                curY = y1;
                break;

            case 0x0035 : // META_REALIZEPALETTE
                b2 = readShort();
                break;

            case 0x01F0 : // META_DELETEOBJECT
                b2 = readShort();
                // Frees the handle slot so the next stored object can reuse it.
                deleteObject( b2 );
                break;

            case 0x012D : // META_SELECTOBJECT
                // The parameter is a WMF handle index, looked up through the handles table.
                b2 = readShort();
                // Check object record
                WmfRecord objectRecord = getObject( b2 );
                // Draw object record
                if( objectRecord != null )
                {
                    // Replays the creation record with useNew true, so its parameters are read and
                    // the pen, brush, font or palette becomes current.
                    listRecord( objectRecord, true, b2 );
                }
                break;

            case 0x0234 : // META_SELECTPALETTE
                b2 = readShort();
                break;

            case 0x0213 : // META_LINETO
                y1 = readShort();
                x1 = readShort();
                x1 = scaleX( x1 );
                y1 = scaleY( y1 );
                // Drawn with whatever colour the graphics currently has, and that colour is not
                // set here; the new position becomes the start of the next line.
                graphics.drawLine( curX, curY, x1, y1 );
                curX = x1;
                curY = y1;
                break;

            case 0x0B41 : // META_DIBSTRETCHBLT
                // After skipping the 10 parameter shorts, pos is at the bitmap data.
                pos += 20; // Skip 10 arguments
                // The bitmap decoder is given a start 14 bytes before the bitmap data.
                Image image = new BMPDecoder( buffer, pos - 14, record.size ).getImage( 100, 100 );
                // The image is stretched over the whole frame; the destination rectangle in the
                // record is not read.
                graphics.drawImage( image, 0, 0, drawWidth, drawHeight, ImageUtils.mediaComponent );
                break;

            case 0x02FC : // META_CREATEBRUSHINDIRECT
                if( !useNew )
                {
                    putObject( index, record );
                }
                else
                {
                    // Style 0 makes later shapes filled and any other positive style makes them
                    // outline-only; the hatch value is read and not used.
                    brushStyle = readShort(); // Style
                    b4 = readInt(); // Color
                    b2 = readShort(); // Hatch
                    brushColor = decodeColor( b4 );

                    if( brushStyle > 0 )
                    {
                        filled = false;
                    }
                    else
                    {
                        filled = true;
                    }
                    graphics.setColor( brushColor );
                }
                break;

            case 0x02FA : // META_CREATEPENINDIRECT
                if( !useNew )
                {
                    putObject( index, record );
                }
                else
                {
                    // Pen record layout: style, a width point of two shorts (read and discarded),
                    // then the COLORREF.
                    b2 = readShort();
                    penStyle = b2;
                    b2 = readShort();
                    b2 = readShort();
                    b4 = readInt(); // Color
                    penColor = decodeColor( b4 );
                    graphics.setColor( penColor );
                }
                break;

            case 0x02FB : // META_CREATEFONTINDIRECT
                if( !useNew )
                {
                    putObject( index, record );
                }
                else
                {
                    // The record height decides the font size; the face name later chooses the
                    // logical Java font family.
                    fontFloatSize = readShort(); // Height
                    short fontHeight = (short)fontFloatSize;
                    // For example, height −200 with drawHeight 1000 and extent height 2000 gives
                    // size 100.
                    if( fontHeight < 0 )
                    {
                        // negative height is given in logical units
                        fontSize = (short)Math.round( fontHeight * -1 * drawHeight / Math.abs( extentY ) );
                    }
                    else
                    {
                        // A positive height is converted to points through unitsPerInch; for
                        // example, 240 at 1440 units per inch gives 12, and anything under 5
                        // becomes 9.
                        fontSize = (short)( fontFloatSize / unitsPerInch * 72.0F );
                        if( fontSize < 5 )
                        {
                            fontSize = 9;
                        }
                    }
                    b2 = readShort(); // Width
                    b2 = readShort(); // Escapement
                    b2 = readShort(); // Orientation
                    fontWeight = readShort();
                    // After the weight comes the italic byte, where any non-zero value means
                    // italic.
                    byte[] italicFlag = new byte[1];
                    readBytes( italicFlag );
                    short italicValue = (short)italicFlag[0];
                    italic = false;
                    if( italicValue != 0 )
                    {
                        italic = true;
                    }
                    // underline, strike out, charset and precision bytes
                    byte[] fontAttributes = new byte[7];
                    // These 7 bytes are skipped so the cursor reaches the 32-byte face name.
                    readBytes( fontAttributes );
                    new String( fontAttributes, 0 );
                    byte[] faceNameBytes = new byte[32];
                    readBytes( faceNameBytes );
                    // The 32 bytes are turned into chars one by one with a zero high byte;
                    // trailing NULs stay in the string, which is why only prefixes are compared.
                    String faceName = new String( faceNameBytes, 0 );
                    if( faceName.startsWith( "Courier" ) )
                    {
                        fontName = "Courier";
                    }
                    else if( faceName.startsWith( "MS Sans Serif" ) )
                    {
                        fontName = "Dialog";
                    }
                    else if( faceName.startsWith( "Arial" ) )
                    {
                        fontName = "Helvetica";
                    }
                    else if( faceName.startsWith( "Arial Narrow" ) )
                    {
                        fontName = "Helvetica";
                    }
                    else if( faceName.startsWith( "Arial Black" ) )
                    {
                        fontName = "Helvetica";
                        fontWeight = 700;
                    }
                    else if( faceName.startsWith( "Times New Roman" ) )
                    {
                        fontName = "TimesRoman";
                    }
                    else if( faceName.startsWith( "Wingdings" ) )
                    {
                        fontName = "ZapfDingbats";
                    }
                    // A weight of 700 or more makes the font bold, combined with italic when the
                    // italic byte was set.
                    if( italic )
                    {
                        fontStyle = Font.ITALIC;
                        if( fontWeight >= 700 )
                        {
                            fontStyle = Font.BOLD | Font.ITALIC;
                        }
                    }
                    else
                    {
                        fontStyle = Font.PLAIN;
                        if( fontWeight >= 700 )
                        {
                            fontStyle = Font.BOLD;
                        }
                    }
                    // Faces not matched above keep the "Dialog" default set at the top of this
                    // method.
                    graphics.setFont( new Font( fontName, fontStyle, fontSize ) );
                }
                break;

            case 0x0418 : // META_ELLIPSE
                // Bounding box in reverse order; after scaling, x1/y1 are reused as the width and
                // height, so the corner order in the file does not matter.
                y1 = readShort(); // bottom
                x1 = readShort(); // right
                y2 = readShort(); // top
                x2 = readShort(); // left
                x1 = scaleX( x1 );
                y1 = scaleY( y1 );
                x2 = scaleX( x2 );
                y2 = scaleY( y2 );
                // smaller is okay too
                /*width*/x1 = (short)Math.abs( x1 - x2 );
                /*height*/y1 = (short)Math.abs( y1 - y2 );
                // Fill
                if( filled )
                {
                    graphics.setColor( brushColor );
                    graphics.fillOval( x2, y2, /*width*/x1, /*height*/y1 );

                    // Draw in and/or out borders
                    if( penStyle != 5 )
                    {
                        graphics.setColor( penColor );
                        graphics.drawOval( x2, y2, /*width*/x1, /*height*/y1 );
                    }
                }
                else
                {
                    // No fill just draw border
                    graphics.setColor( penColor );
                    graphics.drawOval( x2, y2, /*width*/x1, /*height*/y1 );
                }
                break;

            case 0x0A32 : // META_EXTTEXTOUT
                graphics.setColor( textColor );
                y1 = readShort();
                x1 = readShort();
                x1 = scaleX( x1 );
                y1 = scaleY( y1 );
                short count = readShort();
                b2 = readShort(); // options
                // With either option bit set, an 8-byte clipping/opaque rectangle comes before the
                // string and is skipped.
                if( ( b2 & 0x0006 ) != 0 ) // ETO_OPAQUE or ETO_CLIPPED: rectangle follows
                {
                    pos += 8;
                }
                // The character count is clamped to the bytes left in the record.
                byte[] text = new byte[boundedCount( count, 1, record )];
                readBytes( text );
                // Drawn at the reference point as the baseline; the text alignment record is not
                // applied.
                graphics.drawString( new String( text, 0 ), x1, y1 );
                // The pen colour is restored so later line drawing does not use the text colour.
                graphics.setColor( penColor );
                break;

            case 0x041B : // META_RECTANGLE
                y1 = readShort(); // bottom
                x1 = readShort(); // right
                y2 = readShort(); // top
                x2 = readShort(); // left
                x1 = scaleX( x1 );
                y1 = scaleY( y1 );
                x2 = scaleX( x2 );
                y2 = scaleY( y2 );
                // smaller is okay too
                /*width*/x1 = (short)Math.abs( x1 - x2 );
                /*height*/y1 = (short)Math.abs( y1 - y2 );
                // A filled rectangle gets no pen border; an unfilled one gets only the pen border.
                if( filled )
                {
                    graphics.setColor( brushColor );
                    graphics.fillRect( x2, y2, /*width*/x1, /*height*/y1 );
                }
                else
                {
                    graphics.setColor( penColor );
                    graphics.drawRect( x2, y2, /*width*/x1, /*height*/y1 );
                }
                break;

            case 0x0521 : // META_TEXTOUT
                graphics.setColor( textColor );
                short len = readShort();
                byte tmp[] = new byte[boundedCount( len, 1, record )];
                readBytes( tmp );
                // Strings are padded to an even byte count, so an odd length (for example 5) skips
                // one pad byte before the coordinates.
                pos += tmp.length & 1;
                String s = new String( tmp, 0 );
                y1 = readShort();
                x1 = readShort();
                x1 = scaleX( x1 );
                y1 = scaleY( y1 );

                graphics.drawString( s, x1, y1 );
                graphics.setColor( penColor );
                break;

            case 0x0F43 : // META_STRETCHDIB
                // The bitmap is read 8 bytes past the parameter start and, like the blit case,
                // stretched over the whole frame.
                pos += 8; // Skip 4 arguments
                image = new BMPDecoder( buffer, pos, record.size ).getImage( 100, 100 );
                graphics.drawImage( image, 0, 0, drawWidth, drawHeight, ImageUtils.mediaComponent );
                break;

            default :
                // Log unsupported functions
                short funcID = record.function;
                // Each unknown function id is kept once and then printed in hex by paint.
                if( unsupported == null )
                {
                    unsupported = new IntList();
                }
                if( unsupported.indexOf( funcID ) == -1 )
                {
                    unsupported.addElement( funcID );
                }
                break;

        } // end switch
    }

    /**
     * Three stacks move together: save pushes one entry onto each and restore pops one from each,
     * so they always have the same size.
     */
    private ArrayList<Color> brushStack = new ArrayList<Color>();

    private ArrayList<Color> penStack = new ArrayList<Color>();

    private ArrayList<Color> textStack = new ArrayList<Color>();

    /**
     * Only the brush, pen and text colours are saved; font, styles, origin and extent are not.
     */
    private void saveState()
    {
        brushStack.add( brushColor );
        penStack.add( penColor );
        textStack.add( textColor );
    }

    /**
     * Restores the most recent save and ignores the record's relative parameter; with no save left
     * it does nothing.
     */
    private void restoreState()
    {
        int size = penStack.size();
        if( size == 0 )
            return;
        penColor = penStack.get( size - 1 );
        textColor = textStack.get( size - 1 );
        brushColor = brushStack.get( size - 1 );
        penStack.remove( size - 1 );
        textStack.remove( size - 1 );
        brushStack.remove( size - 1 );
    }

    /**
     * Stores a creation record under its record index and puts that index in the lowest free
     * handle slot. Example: create A (handle 0) and B (handle 1), delete 0, then C takes handle 0
     * again.
     */
    private void putObject( int index, WmfRecord record )
    {
        Integer key;
        int slot = index;

        // A slot holding -1 was freed by deleteObject and is reused before the table grows.
        int pos = handles.indexOf( -1 );
        if( pos != -1 )
        {
            handles.setElementAt( slot, pos );
        }
        else
        {
            handles.addElement( slot );
        }
        // Record indexes are unique within one replay, so map keys never clash.
        key = new Integer( slot );
        objects.put( key, record );
    }

    /**
     * Returns null for an out-of-range handle; a freed slot holds -1, which is never a map key, so
     * it also gives null.
     */
    private WmfRecord getObject( int index )
    {
        Integer key;
        if( index < 0 || index >= handles.size() )
        {
            return null;
        }
        key = handles.elementAt( index );
        return (WmfRecord)objects.get( key );
    }

    /**
     * An out-of-range handle is ignored; otherwise the stored record is dropped and the slot is
     * marked free with -1.
     */
    public void deleteObject( int handle )
    {
        int fNULL = -1;
        if( handle < 0 || handle >= handles.size() )
        {
            return;
        }
        Integer key = new Integer( handles.elementAt( handle ) );
        objects.remove( key );
        handles.setElementAt( fNULL, handle );
    }

    /**
     * Clamps a count read from a record to the number of itemSize-byte items between pos and the
     * record's end. Example: offset 100, size 20, pos 102 leave 18 bytes, so with 4-byte items a
     * count of 10 becomes 4; negative counts become 0.
     */
    private int boundedCount( int count, int itemSize, WmfRecord record )
    {
        int available = ( record.offset + record.size - pos ) / itemSize;
        return Math.max( 0, Math.min( count, available ) );
    }

    /**
     * Example: 0x00FF8000 gives red 0x00, green 0x80, blue 0xFF.
     */
    private Color decodeColor( int c )
    {
        int r, g, b;
        r = ( c & 0xFF );
        g = ( c & 0xFF00 ) >> 8;
        b = ( c & 0xFF0000 ) >> 16;
        return new Color( r, g, b );
    }

    /*
     *  Checks if poly (outer) encloses poly(inner).
     */
    private boolean encloses( Polygon outer, Polygon inner )
    {
        // Only the vertices of inner are tested with contains, so edges that cross outer between
        // two inner vertices are not detected.
        if( outer == null )
            return false;
        if( inner == null )
            return true;

        for( int i = 0; i < inner.npoints; i++ )
        {
            if( !outer.contains( inner.xpoints[i], inner.ypoints[i] ) )
                return false;
        }
        return true;
    }

    /*
     *  Log unsupported WMF functions for info output
     */
    private void logUnsupported( int id, int numParsToSkip )
    {
        // Appends the id in hex, then numParsToSkip shorts read from pos, which moves the cursor
        // forward.
        if( unsupportedInfo == null )
        {
            unsupportedInfo = new StringBuilder();
            unsupportedInfo.append( " unsup:" );
        }
        unsupportedInfo.append( " id=" );
        unsupportedInfo.append( Integer.toHexString( id ) );
        for( int i = 0; i < numParsToSkip; i++ )
        {
            unsupportedInfo.append( ' ' );
            unsupportedInfo.append( readShort() );
        }
    }

    /**
     * Describes one record without copying it: where its parameters start in the buffer and how
     * many bytes they take.
     */
    class WmfRecord
    {

        /**
         * The record's size field in 16-bit words, including the 6-byte header.
         */
        int paramCount;

        short function;

        /**
         * Byte index in the buffer of the first parameter, just after the function code.
         */
        int offset;

        /**
         * Number of parameter bytes, that is, paramCount × 2 − 6; boundedCount uses offset + size
         * as the end of the record.
         */
        int size;

        public WmfRecord( int paramCount, short function, int offset, int size )
        {
            this.paramCount = paramCount;
            this.function = function;
            this.offset = offset;
            this.size = size;
        }
    }

    /**
     * Creates a decoder without passing any buffer or range to the superclass.
     */
    public WMFDecoder()
    {
    }

}
