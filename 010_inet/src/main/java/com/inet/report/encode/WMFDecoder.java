/*
 * Decodes a Windows Metafile held in a byte range and replays its drawing records onto a Java2D
 * Graphics. On first need, parseWMF reads the placeable or standard header and indexes each
 * record's type and data offset without drawing. It also takes the picture size from the placeable
 * bounding box or from a window-extent record. draw scales and translates the caller's Graphics,
 * then renderToGraphics paints a white background and play walks the indexed records, with
 * listRecord decoding parameters through the shared position cursor. Object-creating records are
 * only stored in a handle table and take effect when a select record names them; unknown records
 * are collected and logged as one info line after playback.
 */
package com.inet.report.encode;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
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

public class WMFDecoder extends Decoder2 {

    /**
     * Set by parseWMF when it meets a window-extent record (type 524).
     */
    private boolean hasPolyline = false;

    /**
     * Read cursor into buffer, shared by readInt, readShort and readBytes; parseWMF,
     * renderToGraphics and listRecord each move it to their start offset before reading.
     */
    private int             position;

    /**
     * Logical window origin, subtracted from every coordinate in toDeviceX and toDeviceY before
     * scaling.
     */
    private short           windowOriginX = 0;

    private short           windowOriginY = 0;

    /**
     * Logical window extent; starts at 1 and is replaced by a window-extent record, and toDeviceX
     * and toDeviceY divide by its integer part.
     */
    private double          windowExtX    = 1;

    private double          windowExtY    = 1;

    /**
     * Picture width in logical units; -1 means parseWMF has not run yet, which draw, getWidth and
     * getHeight test before parsing.
     */
    short                   width         = -1;

    short                   height        = -1;

    private boolean         flipX         = false;

    private boolean         flipY         = false;

    // Current drawing position
    private short           curX          = 0, curY = 0;

    /**
     * Palette version that a palette record is expected to carry; a different value is only
     * logged.
     */
    private int             paletteVersion      = 0x300;

    private int             paletteEntryCount;

    private int[]           paletteEntries;

    /**
     * True when the data starts with the placeable header key; a non-placeable file is noted in
     * the log after rendering.
     */
    private boolean         placeable     = false;

    /**
     * Device size that toDeviceX and toDeviceY map the window extent onto; renderToGraphics sets
     * both before playback.
     */
    private int             destWidth;

    private int             destHeight;

    /**
     * Created only when renderToGraphics finds no graphics to draw on.
     */
    private transient Image offscreenImage  = null;

    private Graphics        graphics;

    /**
     * Default of 1440, replaced by the value from a placeable header; used to turn positive font
     * heights into point sizes.
     */
    private int             unitsPerInch  = 1440;

    /**
     * WMFRecord list built once by parseWMF; a non-null value makes later parseWMF calls return at
     * once.
     */
    ObjectList              records;

    /**
     * Used for outlines and restored after each text record changes the color.
     */
    private Color           penColor      = Color.black;

    private Color           textColor     = Color.black;

    private Color           brushColor    = Color.black;

    /**
     * Holds the first short of the pen record; 6 adds an outline to filled polygons and pies, and
     * 5 suppresses the outline on filled ellipses and polypolygons.
     */
    private int             brushStyle    = 0;

    /**
     * First short of the brush record; a nonzero value turns filling off.
     */
    private int             brushHatch    = 0;

    /**
     * Decides whether rectangles, polygons, ellipses and polypolygons are filled with the brush
     * color or only outlined with the pen color.
     */
    private boolean         filled;

    private int             fontStyle;

    private int             fontWeight;

    private boolean         italic        = false;

    /**
     * Slot index is the object handle used by select and delete records; the value is the index of
     * the record that created the object, and -1 marks a free slot.
     */
    private IntList         handleTable   = new IntList();

    /**
     * Maps the creating record's index to its WMFRecord so a select can replay it.
     */
    private HashMap         objectMap     = new HashMap();

    /**
     * Distinct unknown record types in first-seen order; stays null while none occur, so the log
     * line is skipped.
     */
    private IntList         unsupportedRecords = null;

    /**
     * Notes on recognized but unsupported records with some of their parameters; null until the
     * first one.
     */
    private StringBuilder   unsupportedInfo = null;

    /**
     * Keeps the region note to one entry per decoder; it is never reset.
     */
    private boolean         unsupportedLogged = false;

    public WMFDecoder( byte[] buffer, int offset, int length ) {
        super( buffer, offset, length );
    }

    @Override
    public Point draw( Graphics2D g, PictureProperties pp, int pWidth, int pHeight ) {
        this.graphics = g;
        // width stays -1 until parseWMF has read the header, so this parses only once per decoder.
        if( width == -1 ) {
            position = offset;
            parseWMF();
        }
        short orX = width;
        short orY = height;
        Point2D.Double scaling = getScaling( pp, orX, orY );
        int usedH = getUsedHeight( pp, (int)Math.ceil( orY * scaling.y ), pHeight );
        int usedW = getUsedWidth( pp, (int)Math.ceil( orX * scaling.x ), pWidth );
        Point drawPosition = getDrawPosition( pp, (int)(orX * scaling.x ), (int)(orY * scaling.y ), pWidth, pHeight );
        AffineTransform at = g.getTransform();
        try {
            // Antialiasing is set on the caller's Graphics and is not restored afterwards, unlike
            // the transform.
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g.translate( drawPosition.x / 15.0, drawPosition.y / 15.0 );
            g.scale( scaling.x / 15, scaling.y / 15 );

            renderToGraphics( orX, orY );

        } finally {
            g.setTransform( at );
        }
        return new Point( usedW, usedH );
    }

    /**
     * Return the width of the image.
     *
     * @return the width in pixel.
     */
    @Override
    public int getWidth() {
        if( width == -1 ) {
            position = offset;
            parseWMF();
        }
        return width;
    }

    /**
     * Return the height of the image.
     *
     * @return the height in pixel.
     */
    @Override
    public int getHeight() {
        if( width == -1 ) {
            position = offset;
            parseWMF();
        }
        return height;
    }

    /**
     * Return true if all information is decoded. It means, it is possible to become the properties without a long
     * waiting.
     *
     * @return true, if all information is decoded
     */
    @Override
    public boolean isFinished() {
        // Always true because parsing happens lazily and synchronously inside the size getters and
        // draw.
        return true;
    }

    /**
     * Reset the decoder to become correctly information again.
     */
    @Override
    public void reset() {
    /* nothing todo */
    }

    /**
     * Renders the whole picture in picture coordinates: fills the orX by orY area white, replays
     * every record, then logs one info line when the file was not placeable or had unknown or
     * unsupported records. Synchronized, like listRecord, because both move the shared position
     * cursor and change drawing state.
     */
    private synchronized void renderToGraphics( int orX, int orY ) {
        position = offset;
        this.destWidth = orX;
        this.destHeight = orY;
        graphics.setColor( Color.white );

        graphics.fillRect( 0, 0, orX, orY );

        // Returns immediately when draw already parsed; records are indexed only once per decoder.
        parseWMF();

        if( graphics == null ) {
            offscreenImage = new BufferedImage( destWidth, destHeight, BufferedImage.TYPE_INT_ARGB );
            graphics = offscreenImage.getGraphics();
        }

        // Playback rebuilds the object tables and the current point, so repeated renders start
        // from the same state.
        play();

        if( (!placeable) || unsupportedRecords != null || unsupportedInfo != null ) {
            StringBuilder sb = new StringBuilder( "wmfdec: " );
            if( !placeable ) {
                sb.append( "not placeable wmf\n" );
            }
            if( unsupportedRecords != null ) {
                sb.append( "unrec:" );
                for( int i = 0; i < unsupportedRecords.size(); ++i ) {
                    sb.append( ' ' );
                    sb.append( Integer.toHexString( unsupportedRecords.elementAt( i ) ) );
                }
            }
            if( unsupportedInfo != null ) {
                sb.append( unsupportedInfo );
            }
            BaseUtils.info( sb.toString() );
        }
    }

    /** Lists all records in a MetaFile. This method decides if the file is placeable or not and reads the wmf header
     * accordingly. */

    public void parseWMF() {

        // already parsed ?
        if( records != null ) {
            // Repeated calls keep the first index, so the header and records are never read twice.
            return;
        }
        records = new ObjectList();

        objectMap = new HashMap();
        handleTable = new IntList();

        int placeableHeaderTag = 0x9AC6CDD7;

        if( readInt() == placeableHeaderTag ) {
            placeable = true;
            // Skips the handle short that follows the key, so the four bounding-box shorts come
            // next.
            position += 2;
            short left = readShort();
            short top = readShort();
            short right = readShort();
            short bottom = readShort();
            // Size is the absolute difference of the bounding box, so either corner order works;
            // for example left 0 and right 2000 give width 2000.
            width = (short)Math.abs( left - right );
            height = (short)Math.abs( top - bottom );
            unitsPerInch = readShort();
            // Skips the rest of the placeable header, then the standard header that follows it.
            position += 6;
            position += 6;
            position += 12;
        } else {
            readShort();
            readInt();
            readShort();
            readInt();
            readShort();
        }
        for( ;; ) {
            int sizeInW = readInt();
            short recordType = readShort();
            if( recordType == 0 ) {
                break;
            }
            if( sizeInW < 3 ) {
                BaseUtils.info( "Number of pars " + sizeInW );
            }
            // The size counts 16-bit words including the 6-byte record header, so 5 words leave 4
            // data bytes; smaller sizes clamp to 0 so the cursor never moves back.
            int recordDataSize = Math.max( 0, sizeInW * 2 - 6 );

            // The record keeps position, which now points at the first data byte, so listRecord
            // can later jump straight to its parameters.
            WMFRecord mRecord = new WMFRecord( sizeInW, recordType, position, recordDataSize );
            records.addElement( mRecord );

            if( recordType == 524 ) {
                hasPolyline = true;
                // Without a usable placeable bounding box, the picture size comes from the window
                // extent, stored as height then width; rewinding 4 bytes keeps the step past the
                // record data correct.
                if( !placeable || width == 0 || height == 0 ) {
                    height = (short)Math.abs( readShort() );
                    width = (short)Math.abs( readShort() );
                    position -= 4;
                }
            }
            position += recordDataSize;
        }
    }

    /**
     * Reads a little-endian 32-bit value: bytes 01 02 03 04 give 0x04030201. Reading past the
     * buffer is logged and rethrown as a RuntimeException, and the cursor then stays where it was.
     */
    private int readInt() {
        int retVal;
        try {
            retVal = (buffer[position + 3] << 24) | (buffer[position + 2] & 0xff) << 16 | (buffer[position + 1] & 0xff) << 8
                    | (buffer[position] & 0xff);
        } catch( Throwable t ) {
            BaseUtils.printStackTrace( t );
            throw new RuntimeException( "ind3ex" );
        }
        position += 4;
        return retVal;
    }

    private short readShort() {
        // Little-endian 16-bit read; the high byte keeps its sign and the low byte is masked, so
        // bytes FF FF give -1.
        int retVal = (buffer[position + 1] << 8) | (buffer[position] & 0xff);
        position += 2;
        return (short)retVal;
    }

    private void readBytes( byte[] data ) {
        System.arraycopy( buffer, position, data, 0, data.length );
        position += data.length;
    }

    /**
     * Maps a logical x to device x by scale factor destWidth / windowExtX after subtracting the
     * origin; for example origin 0, extent 2000, destWidth 500 and x 1000 give 250.
     */
    private short toDeviceX( short x ) {
        int w = (int)windowExtX;
        return (short)Math.round( (x - windowOriginX) * destWidth / (1D * w) );
    }

    private short toDeviceY( short y ) {
        int h = (int)windowExtY;
        return (short)Math.round( (y - windowOriginY) * destHeight / (1D * h) );
    }

    /**
     * Resets the fill flag, current point and object tables, then runs every record in file order,
     * passing each record's index as the handle key that storeObject will use.
     */
    private void play() {
        filled = false;
        curX = curY = 0;
        objectMap = new HashMap();
        handleTable = new IntList();
        for( int i = 0; i < records.size(); i++ ) {
            WMFRecord wMFRecord = (WMFRecord)records.elementAt( i );
            listRecord( wMFRecord, false, i );
        }
    }

    /**
     * Computes the angle between the horizontal line through the center of an arc's bounding rectangle and the line from
     * that center to the given point of the arc.
     *
     * @param xcenter x of the center of the bounding rectangle
     * @param ycenter y of the center of the bounding rectangle
     * @param xang x of the point on the arc
     * @param yang y of the point on the arc
     * @return the angle in radians
     */
    private double computeArcAngle( int xcenter, int ycenter, int xang, int yang ) {
        // Angle from the arcsine of the vertical offset over the distance; a point left of the
        // center is mirrored to pi minus that angle, so the result lies between -pi/2 and 3pi/2.
        // For center 0,0 and point -10,0 the arcsine is 0 and the result is pi.
        double winkel;
        winkel = Math.asin( (yang - ycenter) / (Math.sqrt( (xcenter - xang) * (xcenter - xang) + (ycenter - yang)
                * (ycenter - yang) ) ) );

        if( xang - xcenter < 0 ) {
            winkel = Math.PI - winkel;
        }
        return winkel;
    }

    /**
     * Paints the given record on the drawing surface. Records that create objects are only stored until they get
     * selected; selecting an object calls this method recursively with the stored record.
     *
     * @param mRecord the record to be drawn.
     * @param selectWMF true, if the record is processed because its object was selected
     * @param record the index of the record, used as object handle
     */
    public synchronized void listRecord( WMFRecord mRecord, boolean selectWMF, int record ) {
        int ptCount;
        short left;
        short right;
        short top;
        short bottom;
        short xStart;
        short yStart;
        int xStartA = 0;
        int yStartA = 0;
        short x;
        short y;
        int mapMode;
        String text;
        byte[] textBytes;
        int textLength;
        int secondI = 10;
        Polygon pg = new Polygon();
        int xi;
        int yi;
        int polyFillMode = 1;
        // Every record's parameters are read from its own data offset, so stored records replayed
        // by a select start at their own data.
        position = mRecord.dataOffset;

        // The loop runs once; its label lets the object-creating cases leave with break loop after
        // storing the record instead of drawing.
        loop: for( int dummy = 0; dummy < 1; dummy++ ) {
            switch( mRecord.recordType ) {
                // TextColor
                case 521:
                    textColor = toColor( readInt() );
                    graphics.setColor( textColor );
                    break;

                // BrushColor
                case 764:
                    // During normal playback the record is only stored; its fields are applied
                    // when a select record replays it with selectWMF true.
                    if( !selectWMF ) {
                        storeObject( record, mRecord );
                        break loop;
                    }
                    brushHatch = readShort();
                    int brushColorRef = readInt();
                    readShort();
                    brushColor = toColor( brushColorRef );
                    // A nonzero first short leaves filled false, so later shapes are outlined with
                    // the pen instead of filled.
                    if( brushHatch > 0 ) {
                        filled = false;
                    } else {
                        filled = true;
                    }
                    graphics.setColor( brushColor );
                    break;

                // PenColor
                case 762:
                    if( !selectWMF ) {
                        storeObject( record, mRecord );
                        break loop;
                    }
                    // The style short is kept in brushStyle, which the polygon, ellipse, pie and
                    // polypolygon cases test; the two width shorts are skipped.
                    brushStyle = readShort(); // style
                    readShort(); // width x and y
                    readShort();
                    penColor = toColor( readInt() );
                    graphics.setColor( penColor );
                    break;

                // Line
                case 531:
                    // Parameters are stored y first, then x; the line runs from the current point,
                    // which then moves to the end point.
                    left = readShort(); // y
                    xi = toDeviceX( readShort() );
                    yi = toDeviceY( left );

                    graphics.drawLine( curX, curY, xi, yi );
                    curX = (short)xi;
                    curY = (short)yi;
                    break;

                // MoveTo
                case 532:
                    // Stores only the new current point in device coordinates; nothing is drawn.
                    y = readShort();
                    curX = toDeviceX( readShort() );
                    curY = toDeviceY( y );
                    break;

                // create font
                case 763:

                    // Like the pen and brush records, a font is applied only once a select record
                    // replays it.
                    if( !selectWMF ) {
                        storeObject( record, mRecord );
                        break loop;
                    }
                    float fontHeight = readShort();
                    // A negative height is scaled like a y extent: height -240 with destHeight 500
                    // and windowExtY 10000 gives 12. A positive height is a point size from units
                    // per inch: 200 at 1440 units gives 10, and any result below 5 becomes 9.
                    if( fontHeight < 0 ) {
                        secondI = (short)Math.round( fontHeight * (-1) * destHeight / Math.abs( windowExtY ) );
                    } else {
                        secondI = (short)(fontHeight / unitsPerInch * 72F);
                        if( secondI < 5 ) {
                            secondI = 9;
                        }
                    }
                    readShort(); // width
                    readShort(); // escapement
                    readShort(); // orientation

                    fontWeight = readShort();

                    byte[] ita = new byte[1];
                    readBytes( ita );
                    short italicShort = ita[0];
                    italic = false;
                    if( italicShort != 0 ) {
                        italic = true;
                    }
                    // The seven bytes after the italic flag are read only to move the cursor to
                    // the 32-byte face name.
                    byte[] underlineBA = new byte[7];
                    readBytes( underlineBA );
                    String underline = new String( underlineBA, 0 );

                    byte[] fontName = new byte[32];
                    readBytes( fontName );
                    // This String constructor turns each byte into one char with a zero high byte,
                    // so the face name is read as 8-bit text including its trailing zero bytes;
                    // startsWith ignores that padding.
                    String fontNamet = new String( fontName, 0 );
                    String font = "Dialog";

                    if( fontNamet.startsWith( "Courier" ) ) {
                        font = "Courier";
                    } else if( fontNamet.startsWith( "MS Sans Serif" ) ) {
                        font = "Dialog";
                    } else if( fontNamet.startsWith( "Arial" ) ) {
                        font = "Helvetica";
                    } else if( fontNamet.startsWith( "Arial Narrow" ) ) {
                        font = "Helvetica";
                    } else if( fontNamet.startsWith( "Arial Black" ) ) {
                        font = "Helvetica";
                        fontWeight = 700;
                    } else if( fontNamet.startsWith( "Times New Roman" ) ) {
                        font = "TimesRoman";
                    } else if( fontNamet.startsWith( "Wingdings" ) ) {
                        font = "ZapfDingbats";
                    }

                    // Weight 700 or more adds bold; the italic flag adds italic, so 700 with
                    // italic gives BOLD plus ITALIC.
                    if( italic ) {
                        fontStyle = Font.ITALIC;
                        if( fontWeight >= 700 ) {
                            fontStyle = Font.BOLD + Font.ITALIC;
                        }
                    } else {
                        fontStyle = Font.PLAIN;
                        if( fontWeight >= 700 ) {
                            fontStyle = Font.BOLD;
                        }
                    }

                    graphics.setFont( new Font( font, fontStyle, secondI ) );
                    break;

                // draw the text
                case 1313:
                    // Text uses the text color, and the pen color is restored afterwards because
                    // other cases assume it is current.
                    graphics.setColor( textColor );
                    textLength = readShort();
                    textBytes = new byte[textLength];

                    readBytes( textBytes );
                    // The string bytes are padded to an even count, so an odd length skips one
                    // extra byte before the y and x coordinates.
                    position += textLength & 1;
                    text = new String( textBytes, 0 );
                    y = readShort();
                    xi = toDeviceX( readShort() );
                    yi = toDeviceY( y );

                    graphics.drawString( text, xi, yi );
                    graphics.setColor( penColor );
                    break;

                // text drawString
                case 2610:
                    graphics.setColor( textColor );

                    y = readShort();
                    xi = toDeviceX( readShort() );
                    yi = toDeviceY( y );
                    textLength = readShort();
                    // Bits 0x0006 of the options mean a four-short rectangle precedes the string,
                    // which is skipped.
                    if( (readShort() & 0x0006) != 0 ) { // options ETO_OPAQUE or ETO_CLIPPED: rectangle follows
                        position += 8;
                    }
                    textBytes = new byte[textLength];
                    readBytes( textBytes );
                    text = new String( textBytes, 0 );

                    graphics.drawString( text, xi, yi );
                    graphics.setColor( penColor );
                    break;

                // rectangle
                case 1051:

                    // Coordinates come as bottom, right, top, left; after mapping, right and
                    // bottom are reused as width and height from the absolute differences, so
                    // flipped corners still give positive sizes.
                    bottom = readShort();
                    right = readShort();
                    top = readShort();
                    left = toDeviceX( readShort() );
                    right = toDeviceX( right );
                    top = toDeviceY( top );
                    bottom = toDeviceY( bottom );
                    right = (short)Math.abs( left - right );
                    bottom = (short)Math.abs( top - bottom );

                    // A filled rectangle gets only the brush fill, no pen outline.
                    if( filled ) {
                        graphics.setColor( brushColor );
                        graphics.fillRect( left, top, right, bottom );
                    } else {
                        graphics.setColor( penColor );
                        graphics.drawRect( left, top, right, bottom ); // no filling

                    }

                    break;

                // polygon
                case 804:
                    pg = new Polygon();

                    // The first point is read before the loop, so the loop reads the remaining
                    // ptCount - 1 points.
                    ptCount = readShort();

                    x = readShort();
                    y = readShort();
                    xi = toDeviceX( x );
                    yi = toDeviceY( y );

                    pg.addPoint( xi, yi );
                    for( int i = 0; i < ptCount - 1; i++ ) {

                        x = readShort();
                        y = readShort();
                        xi = toDeviceX( x );
                        yi = toDeviceY( y );
                        pg.addPoint( xi, yi );
                    }

                    if( filled ) {
                        graphics.setColor( brushColor );

                        graphics.fillPolygon( pg );
                        if( brushStyle == 6 ) {
                            graphics.setColor( (penColor) );
                            graphics.drawPolygon( pg );
                        }
                    } else {
                        graphics.setColor( penColor );
                        graphics.drawPolygon( pg );
                    }
                    break;

                // polyline
                case 805:
                    pg = new Polygon();

                    ptCount = readShort();
                    // Polylines are never filled; the Polygon only collects the mapped points for
                    // drawPolyline.
                    for( int i = 0; i < ptCount; i++ ) {
                        x = readShort();
                        y = readShort();
                        pg.addPoint( toDeviceX( x ), toDeviceY( y ) );
                    }
                    graphics.setColor( penColor );
                    graphics.drawPolyline( pg.xpoints, pg.ypoints, pg.npoints );
                    break;

                case 295:
                    // Restores the three colors saved by the matching save record; the font,
                    // object tables and window mapping are not part of the saved state.
                    popState();
                    break;

                case 30:
                    pushState();
                    break;

                case 1574:
                    break;

                case 522:
                    break;

                case 496:
                    // Frees the handle slot so the next created object reuses it.
                    deleteObject( readShort() );
                    break;

                case 301:
                    // Looks up the record that created the object under this handle and replays it
                    // with selectWMF true, which applies its pen, brush, font or palette; the
                    // recursive call moves the shared cursor, which is not read again afterwards
                    // in this case.
                    int index = readShort();
                    mRecord = (WMFRecord)getObject( index );
                    listRecord( mRecord, true, index );
                    break;

                // DrawBitmap
                case 2881:
                    // Skips 20 bytes of parameters and starts the bitmap decoder 14 bytes before
                    // the bitmap data; the image is stretched over the whole picture area rather
                    // than a rectangle from the record.
                    position += 20; // Rest of record
                    BMPDecoder dec = new BMPDecoder( buffer, position - 14, mRecord.dataLength );
                    Image image = dec.getImage( 100, 100 );

                    graphics.drawImage( image, 0, 0, destWidth, destHeight, ImageUtils.placeholderComponent );

                    break;

                case 247:

                    if( !selectWMF ) {
                        storeObject( record, mRecord );
                        break loop;
                    }
                    // The palette is read into paletteEntries, one 4-byte entry each; a negative
                    // count gives an empty array and the loop does not run.
                    int palVersion = readShort();
                    if( palVersion != paletteVersion ) {
                        BaseUtils.info( "** ListRecord Error: palVersion = " + palVersion );
                    }

                    paletteEntryCount = readShort();
                    paletteEntries = new int[Math.max( 0, paletteEntryCount )];
                    for( int i = 0; i < paletteEntryCount; i++ ) {
                        int pE = readInt();
                        paletteEntries[i] = pE;
                    }
                    break;

                // background color, not supported; only resets the current color to the pen color
                case 513:
                    graphics.setColor( penColor );
                    break;

                // records with a single parameter that are ignored
                case 53:
                case 260:
                case 262:
                case 564:
                    readShort();
                    break;

                case 259:
                    mapMode = readShort();
                    // The map mode is read only for debug logging; coordinates are always mapped
                    // through the window origin and extent.
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "mapMode=" + mapMode );
                    }
                    break;

                // set windowOrigin
                case 523:
                    // Origin values are stored y first, then x; later coordinates are mapped
                    // relative to them.
                    windowOriginY = readShort();
                    windowOriginX = readShort();
                    break;

                // set windowExt (rough fit, because flips are not considered!)
                case 524:
                    // Extents are stored y first, then x. When no placeable bounding box gives a
                    // size, the absolute extents also become the picture size reported by getWidth
                    // and getHeight.
                    windowExtY = readShort();
                    windowExtX = readShort();
                    if( windowExtY < 0 ) {
                        flipX = true;
                    }
                    if( windowExtX < 0 ) {
                        flipY = true;
                    }
                    if( !placeable || width == 0 || height == 0 ) {
                        width = (short)Math.abs( windowExtX );
                        height = (short)Math.abs( windowExtY );
                    }
                    break;

                // Ellipse bounds come in the same order as the rectangle and are reduced to a
                // position plus width and height; a filled ellipse gets a pen outline unless
                // brushStyle is 5.
                case 1048:
                    bottom = readShort();
                    right = readShort();
                    top = readShort();
                    left = toDeviceX( readShort() );
                    right = toDeviceX( right );

                    top = toDeviceY( top );
                    bottom = toDeviceY( bottom );
                    right = (short)Math.abs( left - right );
                    bottom = (short)Math.abs( top - bottom );
                    if( filled ) {
                        graphics.setColor( brushColor );
                        graphics.fillOval( left, top, right, bottom );
                        if( brushStyle != 5 ) {
                            graphics.setColor( penColor );
                            graphics.drawOval( left, top, right, bottom );
                        }

                    } else {
                        graphics.setColor( penColor );
                        graphics.drawOval( left, top, right, bottom );
                    }

                    break;

                // pattern brushes, stored as object but not drawn
                case 505:
                // These are stored like other objects so that handle numbering stays in step with
                // the file, but selecting them changes nothing.
                case 322:
                    if( !selectWMF ) {
                        storeObject( record, mRecord );
                    }
                    break;

                // region, stored as object but not drawn
                case 1791:
                    // A region record is noted once per decoder with id 0x06FF and no parameters;
                    // it is still stored so later handles keep their numbers.
                    if( !unsupportedLogged ) {
                        appendUnsupported( 0x06FF, 0 );
                        unsupportedLogged = true;
                    }
                    if( !selectWMF ) {
                        storeObject( record, mRecord );
                        break loop;
                    }

                    break;

                case 263:
                    // Logs this record's id together with its first short parameter.
                    appendUnsupported( mRecord.recordType, 1 );
                    break;

                case 3907:
                    // Skips 8 bytes of parameters; the bitmap is stretched over the whole picture
                    // area, like the other bitmap record.
                    position += 8;
                    dec = new BMPDecoder( buffer, position, mRecord.dataLength );
                    image = dec.getImage( 100, 100 );
                    graphics.drawImage( image, 0, 0, destWidth, destHeight, ImageUtils.placeholderComponent );

                    break;

                // Arc
                case 2071:
                case 2074:
                    // Parameters are end point, start point, then bounding box, each y before x.
                    // Angles are measured in logical units around the box center, turned into
                    // degrees and truncated; for center 0,0, start 10,0 and end 0,10 this gives
                    // start 0 and extent 90.
                    y = readShort(); // end point
                    x = readShort();
                    yStart = readShort();
                    xStart = readShort();
                    bottom = readShort();
                    right = readShort();
                    top = readShort();
                    left = readShort();
                    double startAng = computeArcAngle( (left + right) / 2, (top + bottom) / 2, xStart, yStart ); // Start angle
                    double endAng = computeArcAngle( (left + right) / 2, (top + bottom) / 2, x, y ); // End angle

                    startAng = ((180 * startAng) / Math.PI);
                    int startAngle = (int)startAng;

                    // compute the angular difference of the two points
                    endAng = ((180 * endAng) / Math.PI);
                    int extendAngle = (int)endAng - startAngle;

                    // Compute the bounds of the circle
                    short x1 = toDeviceX( left );
                    short x2 = toDeviceX( right );
                    short y1 = toDeviceY( top );
                    short y2 = toDeviceY( bottom );

                    // Width and height of the rectangle that contains the arc
                    right = (short)Math.abs( x2 - x1 );
                    bottom = (short)Math.abs( y2 - y1 );
                    // draw the pie
                    if( mRecord.recordType == 2071 ) {
                        graphics.setColor( penColor );
                        graphics.drawArc( x1, y1, right, bottom, startAngle, extendAngle );
                    } else {
                        graphics.setColor( brushColor );
                        graphics.fillArc( x1, y1, right, bottom, startAngle, extendAngle );
                        if( brushStyle == 6 ) {
                            graphics.setColor( (penColor) );
                            graphics.drawArc( x1, y1, right, bottom, startAngle, extendAngle );
                        }
                    }

                    break;

                // polygon made of several polygons
                case 1336:
                    // Reads the polygon count, then all point counts, then the points of each
                    // polygon in turn; each polygon is closed by adding its first point again.
                    ptCount = readShort();

                    int[] pgSize = new int[ptCount];
                    polyFillMode = 1;

                    for( int i = 0; i < ptCount; i++ ) {
                        pgSize[i] = readShort();
                    }

                    ObjectList polyR = new ObjectList();
                    for( int k = 0; k < ptCount; k++ ) {

                        pg = new Polygon();
                        int ptCountn = (short)pgSize[k];

                        x = readShort();
                        y = readShort();
                        xi = toDeviceX( x );
                        yi = toDeviceY( y );
                        xStartA = xi;
                        yStartA = yi;
                        pg.addPoint( xi, yi );
                        for( int j = 0; j < ptCountn - 1; j++ ) {
                            x = readShort();
                            y = readShort();
                            xi = toDeviceX( x );
                            yi = toDeviceY( y );
                            pg.addPoint( xi, yi );
                        }

                        pg.addPoint( xStartA, yStartA );
                        // When polyFillMode is not 1, each polygon is placed before the first
                        // already-collected polygon that contains all its points, so containing
                        // shapes come first; otherwise file order is kept.
                        if( polyFillMode != 1 ) {
                            // a polygon is inserted before the first polygon that it contains
                            boolean inserted = false;
                            for( int i = 0; i < polyR.size(); ++i ) {
                                if( containsPolygon( pg, (Polygon)polyR.elementAt( i ) ) ) {
                                    polyR.insertElementAt( pg, i );
                                    inserted = true;
                                    break;
                                }
                            }
                            if( !inserted ) {
                                polyR.addElement( pg );
                            }

                        } else {
                            polyR.addElement( pg );
                        }

                    }

                    Polygon polyFillMode2 = null;

                    for( int i = 0; i < polyR.size(); i++ ) {
                        Polygon p2 = (Polygon)polyR.elementAt( i );
                        if( filled ) {
                            // With mode 1, polygons are paired: each even-indexed one is held, and
                            // the next one's points are appended to it, so the even-odd fill of
                            // java.awt.Polygon leaves the inner ring as a hole. An outer and an
                            // inner square give one ring, and an unpaired last polygon is filled
                            // alone.
                            if( polyFillMode == 1 ) {
                                if( (i % 2) == 0 ) {
                                    polyFillMode2 = p2;
                                    if( i < polyR.size() - 1 ) {
                                        continue;
                                    }
                                } else {
                                    for( int j = 0; j < p2.npoints; j++ ) {
                                        polyFillMode2.addPoint( p2.xpoints[j], p2.ypoints[j] );
                                    }
                                    // The combined polygon replaces p2, so fill and outline apply
                                    // to both rings at once.
                                    p2 = polyFillMode2;
                                }
                            }

                            graphics.setColor( brushColor );
                            graphics.fillPolygon( p2 );
                            if( brushStyle != 5 ) {
                                graphics.setColor( penColor );
                                graphics.drawPolygon( p2 );
                            }

                        } else {
                            graphics.setColor( penColor );
                            graphics.drawPolygon( p2 );
                        }
                    }
                    break;

                case 302:

                    break;

                default:
                    // Unknown record types are collected once each for the log line written after
                    // playback.
                    short recordFunction = mRecord.recordType;
                    if( unsupportedRecords == null ) {
                        unsupportedRecords = new IntList();
                    }
                    if( unsupportedRecords.indexOf( recordFunction ) == -1 ) {
                        unsupportedRecords.addElement( recordFunction );
                    }
                    break;
            }
        }

    }

    /**
     * Parallel stacks for the brush, pen and text colors; pushState and popState always change all
     * three together.
     */
    private ArrayList<Color> savedBrushes = new ArrayList<Color>();
    private ArrayList<Color> savedPens = new ArrayList<Color>();
    private ArrayList<Color> savedTexts = new ArrayList<Color>();
    
    private void pushState() {
        savedBrushes.add(brushColor);
        savedPens.add(penColor);
        savedTexts.add(textColor);
    }

    private void popState() {
        // A restore with no saved state is ignored, leaving the current colors as they are.
        int size = savedPens.size();
        if (size == 0) {
            return;
        }
        penColor = savedPens.get(size-1);
        textColor = savedTexts.get(size-1);
        brushColor = savedBrushes.get(size-1);
        savedPens.remove(size-1);
        savedTexts.remove(size-1);
        savedBrushes.remove(size-1);
    }

    /**
     * Stores a created object under the lowest free handle slot, reusing any slot marked -1 before
     * appending. For example, objects A and B get handles 0 and 1; after deleting 0, the next
     * object gets handle 0 again.
     */
    private void storeObject( int index, WMFRecord record ) {
        int handle = index;
        int free = handleTable.indexOf( -1 );
        if( free != -1 ) {
            handleTable.setElementAt( handle, free );
        } else {
            handleTable.addElement( handle );
        }
        objectMap.put( new Integer( handle ), record );
    }

    /**
     * Resolves a handle in two steps: handle slot to creating record index, then index to record.
     * A handle whose object was deleted yields null from the map.
     */
    private WMFRecord getObject( int handleIndex ) {
        Integer handle = (Integer)handleTable.elementAt( handleIndex );
        WMFRecord record = (WMFRecord)objectMap.get( handle );
        return record;
    }

    /**
     * Removes the stored object of the given handle and marks its handle table entry as free.
     *
     * @param handle the index of the item to be deleted.
     */
    public void deleteObject( int handle ) {
        int empty = -1;
        Integer ihandle = new Integer( (int)handleTable.elementAt( handle ) );
        objectMap.remove( ihandle );
        handleTable.setElementAt( empty, handle );
    }

    /**
     * Index entry for one record: the size in 16-bit words, the type, the absolute buffer offset
     * of the first parameter byte after the 6-byte header, and the parameter byte count.
     */
    class WMFRecord {
        int   size;                       // Size of record in 16 bit words
        
        short recordType;
        
        int   dataOffset;

        int   dataLength;

        public WMFRecord( int size, short recordType, int dataOffset, int dataLength ) {
            this.size = size;
            this.recordType = recordType;
            this.dataOffset = dataOffset;
            this.dataLength = dataLength;
        }
    }

    /**
     * Takes red from the low byte, green from the next and blue from the third; the top byte is
     * ignored, so 0x00FF8000 gives red 0, green 128, blue 255.
     */
    private Color toColor( int colorRef ) {
        return new Color( (colorRef & 0xff), (colorRef & 0xff00) >> 8, (colorRef & 0xff0000) >> 16 );
    }

    /**
     * Returns true if larger contains smaller, i.e. every point of smaller is also in larger. Does not work reliably on
     * shapes with holes.
     */
    private boolean containsPolygon( Polygon larger, Polygon smaller ) {
        // A null container contains nothing and a null candidate is always contained; otherwise
        // each vertex of smaller must lie inside larger under the polygon's even-odd rule.
        if( larger == null ) {
            return false;
        }
        if( smaller == null ) {
            return true;
        }
        for( int i = 0; i < smaller.npoints; ++i ) {
            if( !larger.contains( smaller.xpoints[i], smaller.ypoints[i] ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends one id in hex, then reads numParM shorts from the current cursor into the note, so
     * the caller must have the cursor at the record's parameters; the " unsup:" prefix is written
     * once when the builder is created.
     */
    private void appendUnsupported( int id, int numParM ) {
        if( unsupportedInfo == null ) {
            unsupportedInfo = new StringBuilder();
            unsupportedInfo.append( " unsup:" );
        }
        unsupportedInfo.append( " id=" );
        unsupportedInfo.append( Integer.toHexString( id ) );
        for( int j = 0; j < numParM; ++j ) {
            unsupportedInfo.append( ' ' );
            unsupportedInfo.append( this.readShort() );
        }

    }

    public WMFDecoder() {
    }

}
