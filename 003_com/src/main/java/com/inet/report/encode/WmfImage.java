/*
 * Turns WMF bytes into a java.awt.Image in two passes. First, readHeader skips the file header,
 * taking size and units per inch from a placeable header, and walks the buffer to collect one
 * WmfRecord per record with the offset of its parameters. Then play replays each record through
 * playRecord, which reads the parameters and draws onto a BufferedImage using scaled coordinates.
 * Pen, brush and text colors, pen position, fill state, window origin and extents are instance
 * state shared across records, so record order matters. Object-creating records are stored in a
 * handle table and take effect only when a later SelectObject record replays them; getImage runs
 * all this once and keeps the result.
 */
package com.inet.report.encode;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Decodes a Windows Metafile (WMF) given as an array of bytes into a java.awt.Image.
 */
public class WmfImage extends ImageDecoder
{
    
    private static final long serialVersionUID = 8864520415305346L;

    
    private static final boolean DEBUG_THIS = false;

    
    /**
     * True once readHeader meets a window-extents record; decode then skips its own createImage
     * call, leaving the image to the placeable header or to that record when it is played.
     */
    private boolean extSet = false;

    
    /**
     * Read cursor into buffer, shared by every read helper; readHeader advances it across the
     * whole file, and playRecord resets it to each record's dataOffset.
     */
    private int position;

    
    /**
     * Window origin in logical units, subtracted by scaleX and scaleY before scaling.
     */
    private short originX = 0, originY = 0;

    
    /**
     * Window extents in logical units that scaleX and scaleY divide by; with the default of 1.0,
     * one logical unit spans the whole destination width or height until an extents record
     * arrives.
     */
    private double extX = 1.0D, extY = 1.0D;

    
    /**
     * Picture size in logical units, taken from the placeable header's bounding box or else from
     * the absolute window extents; createImage turns it into pixels.
     */
    short rawWidth = 0, rawHeight = 0;

    
    private boolean flipX = false, flipY = false;

    
    /**
     * Expected palette version; a CreatePalette record with another version is only logged, and
     * its entries are still read.
     */
    private int palVersion = 0x0300;

    
    private int palEntryCount;

    
    private int[] palette;

    
    /**
     * True when the placeable marker was read; it selects the size formula in createImage and
     * keeps a usable header size from being replaced by the window extents.
     */
    private boolean placeable = false;

    
    /**
     * Target pixel size, either given by the caller or computed by createImage; scaleX and scaleY
     * map the window extents onto it.
     */
    private int destWidth, destHeight;

    
    /**
     * True when the caller passed a non-zero size, or after createImage has run once.
     */
    private boolean sizeKnown = false;

    
    /**
     * Set the first time createImage takes its sizeKnown branch, so later calls reuse destWidth
     * and destHeight unchanged.
     */
    private boolean sizeAdjusted;

    
    /**
     * Decoded picture; null until decode creates it, and set back to null when loading fails so
     * getImage returns a placeholder.
     */
    private transient Image image = null;

    
    /**
     * Drawing context of image, through which every record draws.
     */
    private Graphics graphics;

    
    /**
     * Logical units per inch from the placeable header; the 1440 default stays in effect for
     * non-placeable files and feeds font sizing.
     */
    private int unitsPerInch = 1440;

    
    /**
     * Pixels per inch assumed when a placeable picture is converted with no target size given.
     */
    private static final int screenResolution = 96;

    
    /**
     * WmfRecord entries in file order, filled by readHeader and replayed by play.
     */
    ObjectList records = new ObjectList();

    // Color state

    
    private Color penColor = Color.black;

    
    /**
     * Color for TextOut and extTextOut; those cases switch to it and then back to penColor.
     */
    private Color textColor = Color.black;

    
    private Color brushColor = Color.black;

    // wmf pen style
    private int penStyle = 0x0;

    // wmf brush style
    private int brushStyle = 0x0;

    /**
     * Already in destination pixels, since MoveTo and LineTo scale before storing.
     */
    private int penX, penY; // current pen position

    /**
     * Set by CreateBrushIndirect and reset to false at the start of play; it chooses between fill
     * and outline for shapes.
     */
    private boolean filled; // internal filled state

    /**
     * Derived from italic and fontWeight as 0 plain, 1 bold, 2 italic, 3 bold italic, matching the
     * java.awt.Font constants.
     */
    private int fontStyle; // java.awt.Font style

    private int fontWeight; // font weight

    private boolean italic = false; // italic attribute

    /**
     * Slot list: position is the WMF object handle, value is the index of the creating record;
     * deleted slots hold -1 and are reused first.
     */
    private IntList handles = new IntList();

    
    /**
     * Maps a record index to its creating WmfRecord so SelectObject can replay it.
     */
    private HashMap objectTable = new HashMap();

    // Constant colours

    
    private static final int vbBlue = 0x00FF0000;

    
    private static final int vbGreen = 0x0000FF00;

    
    private static final int vbRed = 0x000000FF;

    
    /**
     * Distinct unknown function codes, created lazily; once non-null, decode logs its summary
     * message.
     */
    private IntList unrecognized = null;

    
    /**
     * Text collected by logUnsupported, created lazily; once non-null, it is appended to decode's
     * message.
     */
    private StringBuffer unsupported = null;

    
    /**
     * Ensures the create-region record is logged as unsupported only the first time it is met.
     */
    private boolean headerSeen = false;

    
    /**
     * Label for the placeholder image that getImage returns when decoding fails.
     */
    private String sourceName;

    /**
     * Creates a decoder for a WMF image inside the given buffer.
     * 
     * @param buffer the buffer that contains the WMF image
     * @param offset offset from start of buffer to start of the WMF image
     * @param length length of the WMF image
     */
    public WmfImage(byte[] buffer, int offset, int length )
    {
        super( buffer, offset, length );
    }

    /**
     * Sets the size, reads the records and draws them into the image.
     * 
     * @param destWidth int
     * @param destHeight int
     */
    private synchronized void decode( int destWidth, int destHeight )
    {
        // Reading starts at the offset of the WMF data inside buffer.
        position = offset;
        this.destWidth = destWidth;
        this.destHeight = destHeight;
        // A zero in either dimension means no target size, so createImage derives the size from
        // the picture.
        if( destWidth != 0 && destHeight != 0 )
        {
            sizeKnown = true;
        }
        // Collects every record before anything is drawn; a placeable header already creates the
        // image here.
        readHeader();
        // With an extents record present, image creation is left to that record or to the
        // placeable header, once the logical size is known.
        if( !extSet )
        {
            createImage();
        }
        play(); // draw all records

        // Diagnostics are logged for non-placeable files and for unrecognized or unsupported
        // functions met during play; for example, unknown codes 0xa and 0xb add "unrec: a b".
        if( !placeable || unrecognized != null || unsupported != null )
        {
            StringBuffer mess = new StringBuffer( "wmfdec: " );
            if( !placeable )
            {
                mess.append( "not placeable wmf\n" );
            }
            if( unrecognized != null )
            {
                mess.append( "unrec:" );
                for( int i = 0; i < unrecognized.size(); i++ )
                {
                    mess.append( ' ' );
                    mess.append( Integer.toHexString( unrecognized.elementAt( i ) ) );
                }
            }
            if( unsupported != null )
            {
                mess.append( unsupported );
            }
            BaseUtils.info( mess.toString() );
        }
    }

    /**
     * Calculates the target size and creates the image and its graphics.
     */
    private void createImage()
    {
        // Without a caller size, a placeable picture is converted from its units per inch to 96
        // dpi, so rawWidth 2880 at 1440 per inch gives 2880*96/1440 = 192 pixels. A non-placeable
        // picture uses its logical size as pixels.
        if( !sizeKnown )
        {
            // no target size given: size in screen pixels
            if( placeable )
            {
                destWidth = rawWidth * screenResolution / unitsPerInch;
                destHeight = rawHeight * screenResolution / unitsPerInch;
            }
            else
            {
                destWidth = rawWidth;
                destHeight = rawHeight;
            }
        }
        else if( !sizeAdjusted )
        {
            // target size given: convert from twips
            if( placeable )
            {
                // Converts to twips, then at 15 twips per pixel; at 1440 units per inch this is
                // rawWidth/15, so 2880 again gives 192.
                destWidth = rawWidth * 1440 / ( unitsPerInch * 15 );
                destHeight = rawHeight * 1440 / ( unitsPerInch * 15 );
            }
            else
            {
                // Non-placeable logical units are treated as twips, 15 to a pixel at 96 dpi.
                destWidth = rawWidth / 15;
                destHeight = rawHeight / 15;
            }
            sizeAdjusted = true;
        }

        // The BufferedImage constructor throws on a zero or negative size; the fill makes undrawn
        // areas opaque white.
        image = new BufferedImage( destWidth, destHeight, BufferedImage.TYPE_INT_ARGB );
        graphics = image.getGraphics();

        graphics.setColor( Color.white );

        graphics.fillRect( 0, 0, destWidth, destHeight );
        if( image == null )
        {
            BaseUtils.info( "setImageSize: null image w: " + destWidth + "  h: " + destHeight );
            return;
        }
        if( graphics == null )
        {
            BaseUtils.info( "null graphics w: " + destWidth + "  h: " + destHeight );
        }
        // Marks the size as settled, so the next call takes the sizeAdjusted branch.
        sizeKnown = true;
    }

    /**
     * Reads the file header and collects the records.
     */
    public void readHeader()
    {
        // The first four bytes choose the layout: the placeable marker, or a plain header whose
        // first bytes were just consumed.
        if( readInt() == 0x9AC6CDD7 ) // placeable WMF header
        {
            placeable = true;
            position += 2; // handle
            short left = readShort();
            short top = readShort();
            short right = readShort();
            short bottom = readShort();
            // The bounding box is stored as left, top, right, bottom; absolute differences give
            // the logical size whichever corner order is used.
            rawWidth = (short)Math.abs( left - right );
            rawHeight = (short)Math.abs( top - bottom );
            unitsPerInch = readShort();
            // The image can be created here because the placeable header already gives the size.
            createImage();
            // With the marker, handle, box and units, these 6 bytes complete the 22-byte placeable
            // header; the next 6 plus 12 bytes skip the 18-byte standard header.
            position += 6; // reserved and checksum
            position += 6; // standard meta file header
            position += 12;
        }
        else
        {
            // standard meta file header
            readShort();
            // Together with the four bytes read for the marker test and the short above, these
            // reads skip the 18-byte standard header.
            readInt();
            readShort();
            readInt();
            readShort();
        }
        // Each record starts with its size in 16-bit words (4 bytes) and a function code (2
        // bytes); only the offset of the parameters is stored, and the loop jumps past them.
        for( ;; ) /* Read records */
        {
            int size = readInt(); /* recSize */
            short function = readShort();
            if( function == 0 )
            {
                /* end of file record */
                break;
            }
            
            // Stops on a size below the 3-word minimum for size and function, or on one that runs
            // past the buffer end; the +6 adds back the header bytes just read. With 100 bytes
            // left, sizes up to (100+6)/2 = 53 words pass.
            if( size < 3 || size > ( buffer.length - position + 6 ) / 2 )
            {
                BaseUtils.info( "Number of pars " + size );
                break;
            }
            // Parameter bytes are the total words times two minus the 6 header bytes; a 3-word
            // record has none.
            int dataSize = size * 2 - 6;
            records.addElement( new WmfRecord( size, function, position, dataSize ) );
            // Lets decode leave image creation to this extents record.
            if( function == 0x020c )
            {
                extSet = true;
            }
            position += dataSize;
        }
    }

    /**
     * Reads a little endian int.
     * 
     * @return a integer from the four bytes buffer[position +3] ... buffer[position]
     */
    private int readInt()
    {
        int i;

        try
        {
            // Little endian: buffer[position] is the low byte; only the top byte is left unmasked,
            // so its sign becomes the sign of the result.
            i = ( ( (int)buffer[position + 3] ) << 24 )
                | ( ( ( (int)buffer[position + 2] ) & 0xff ) << 16 )
                | ( ( ( (int)buffer[position + 1] ) & 0xff ) << 8 ) | ( ( (int)buffer[position] & 0xff ) );
        }
        catch( Throwable t )
        {
            // A read past the buffer is logged and rethrown as a RuntimeException, which ends
            // decoding.
            BaseUtils.printStackTrace( t );
            throw new RuntimeException( "ind3ex" );
        }

        position += 4;
        return i;
    }

    /**
     * Reads a little endian short.
     * 
     * @return the short value
     */
    private short readShort()
    {
        int i;
        // The low byte is masked and the high byte keeps its sign, so bytes 0xFF 0xFF read as -1.
        i = ( ( (int)buffer[position + 1] ) << 8 ) | ( (int)buffer[position] & 0xff );

        position += 2;
        return (short)i;
    }

    /**
     * Fills the array with the next bytes of the buffer.
     * 
     * @param x byte[]
     */
    private void readBytes( byte[] x )
    {
        // System.arraycopy throws if fewer than x.length bytes remain, before position is
        // advanced.
        System.arraycopy( buffer, position, x, 0, x.length );
        position += x.length;

    }

    // Methods required to scale from WMF to AWT G environment
    // here wmf is the source environment x and y.

    /**
     * @param wmfX short
     * @return short
     */
    private short scaleX( short wmfX )
    {
        // Subtracts the window origin, then maps the window width onto destWidth; with origin 0,
        // extX 2000 and destWidth 200, logical 500 becomes 50.
        return (short)Math.round( ( wmfX - originX ) * destWidth / extX );
    }

    /**
     * @param wmfY short
     * @return short
     */
    private short scaleY( short wmfY )
    {
        // Same mapping for y, using originY, extY and destHeight.
        return (short)Math.round( ( wmfY - originY ) * destHeight / extY );
    }

    /**
     * Method from ImageDecoder.
     * 
     * @param destWidth int if equals 0 the image converted with the specific device independend resolution
     * @param destHeight int if equals 0 the image converted with the specific device independend resolution
     * @return Image
     */
    @Override
    public Image getImage( int destWidth, int destHeight )
    {

        // Decodes only while no image is held; later calls return the same image whatever size
        // they ask for.
        if( image == null )
        {
            decode( destWidth, destHeight );
            // Waits until the image reports loaded; an interrupt discards the image and returns
            // null without a placeholder.
            MediaTracker tracker = new MediaTracker( ImageFactory.getDefaultComponent() );
            tracker.addImage( image, 0 );
            try
            {
                tracker.waitForAll();
            }
            catch( InterruptedException e )
            {
                image = null;
                return null;
            }
            if( tracker.isErrorAny() )
            {
                BaseUtils.info( "err: " + tracker.statusID( 0, false ) );
                image = null;
            }
        }
        // On failure, returns a sized text placeholder when both dimensions were given, otherwise
        // an error-text image.
        if( image == null )
        {
            if( destWidth != 0 && destHeight != 0 )
            {
                return ImageFactory.createTextImage( sourceName, destWidth, destHeight );
            }
            return ImageFactory.createErrorText( sourceName );
        }
        return image;
    }

    /**
     * Delegates to getImage, so it shares the same caching and fallback.
     */
    @Override
    public Image decodeImage( int width, int height )
    {
        return getImage( width, height );
    }

    /**
     * Plays all records.
     */
    private void play()
    {
        // Fill state starts off before the first record; the colors and the rest of the drawing
        // state keep their current values.
        filled = false;
        for( int i = 0; i < records.size(); i++ )
        {
            // The loop index is the record's position in records, which storeObject later uses as
            // its key.
            playRecord( (WmfRecord)records.elementAt( i ), false, i );
        }
    }

    /**
     * @param xStart int
     * @param yStart int
     * @param xEnd int
     * @param yEnd int
     * @return double
     */
    private double arcAngle( int xStart, int yStart, int xEnd, int yEnd )
    {
        // Finds the direction from start to end with asin of the y difference over the distance.
        // asin covers only -90 to 90 degrees, so an end point left of start is mirrored to PI
        // minus the angle; (0,0) to (-1,0) gives asin(0) = 0, then PI. Equal points give 0/0, a
        // NaN angle.
        double angle = Math.asin( ( yEnd - yStart ) / Math
            .sqrt( ( xStart - xEnd ) * ( xStart - xEnd ) + ( yStart - yEnd ) * ( yStart - yEnd ) ) );

        if( xEnd - xStart < 0 )
        {
            angle = Math.PI - angle;
        }
        return angle;
    }

    /**
     * Plays a single record.
     * 
     * @param what WmfRecord
     * @param playing true if the record is played because of a selected object
     * @param index int
     */
    public synchronized void playRecord( WmfRecord what,
                                         boolean playing, int index )
    {
        float fontSize = 10;
        int defaultSize = 10;
        String fontName = "Dialog";
        Polygon polygon = new Polygon();
        // Not reassigned in this method, so polyPolygon takes its branches for the value 1.
        int polyfillMode = 1; // ALTERNATE

        // Each record reads from its own data offset, so a record can be replayed out of order, as
        // SelectObject does.
        position = what.dataOffset;
        switch( what.function ) /* Dispatch on function */
        {
            case 0x001E:
            { // SaveDC
                // Pushes only the three colors; see saveState.
                saveState();
                break;
            }
            case 0x0035:
            {
                // One-parameter record whose value is read and not used.
                readShort();
                break;
            }
            case 0x00F7:
            { // CreatePalette
                // In the main pass the create record is only stored; its parameters are read when
                // SelectObject replays it with playing set.
                if( !playing )
                {
                    storeObject( index, what );
                    break;
                }
                short version = readShort();
                if( version != palVersion )
                {
                    BaseUtils.info( "** ListRecord Error: palVersion = " + version );
                }
                palEntryCount = readShort();
                // Math.max keeps the array size from going negative; a negative count also makes
                // the loop read nothing.
                palette = new int[Math.max( palEntryCount, 0 )];
                for ( int p = 0; p < palEntryCount; p++ )
                {
                    // Each palette entry is read as a raw little-endian int.
                    palette[p] = readInt();
                }
                break;
            }
            case 0x0103:
            { // SetMapMode
                // The map mode is only logged; scaling relies on the window origin and extents
                // alone.
                short mapMode = readShort();
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "mapMode=" + mapMode );
                }
                break;
            }
            case 0x0104:
            {
                readShort();
                break;
            }
            case 0x0106:
            { // SetPolyFillMode
                // The fill mode is read and not stored.
                readShort();
                break;
            }
            case 0x0107:
            {
                // Logs the function as unsupported along with its single parameter, which
                // logUnsupported reads.
                logUnsupported( what.function, 1 );
                break;
            }
            case 0x0127:
            { // RestoreDC
                restoreState();
                break;
            }
            case 0x012D:
            { // SelectObject
                // The handle is a slot in handles; the stored creating record is replayed with
                // playing true, so it now sets the pen, brush, font or palette. The create cases
                // ignore the index passed with it.
                short handle = readShort();
                playRecord( getObject( handle ), true, handle );
                break;
            }
            // Records accepted without any action.
            case 0x012E:
            case 0x020A:
            case 0x0626:
                break;
            case 0x01F0: // DeleteObject
                // Frees the slot so that storeObject can reuse it.
                deleteObject( readShort() );
                break;
            case 0x0201:
            {
                // Only reapplies the pen color to graphics; the record's parameters are not read.
                graphics.setColor( penColor );
                break;
            }
            case 0x0209:
            { // set textcolor
                // Kept in textColor, so the text cases can switch to it later.
                textColor = toColor( readInt() );
                graphics.setColor( textColor );
                break;
            }
            case 0x020b:
            { // window origin
                // The record stores y before x, so the reads follow that order.
                originY = readShort();
                originX = readShort();
                break;
            }
            case 0x020c:
            { // window extents
                // Extents also come y first, then x.
                extY = readShort();
                extX = readShort();
                if( extY < 0 )
                {
                    flipX = true;
                }
                if( extX < 0 )
                {
                    flipY = true;
                }
                // The extents supply the picture size only when no placeable header gave a usable
                // one; the image is then created again from them, replacing any earlier image and
                // what was drawn on it.
                if( !placeable || rawWidth == 0 || rawHeight == 0 )
                {
                    rawWidth = (short)Math.abs( extX );
                    rawHeight = (short)Math.abs( extY );
                    createImage();
                }
                break;
            }
            case 0x0213:
            { // LineTo
                // y precedes x in the record; the scaled end point becomes the new pen position.
                short y = readShort();
                short x = scaleX( readShort() );
                short scaledY = scaleY( y );
                graphics.drawLine( penX, penY, x, scaledY );
                penX = x;
                penY = scaledY;
                break;
            }
            case 0x0214:
            { // MoveTo
                // Only moves the pen; nothing is drawn.
                short y = readShort();
                penX = scaleX( readShort() );
                penY = scaleY( y );
                break;
            }
            case 0x0234:
            {
                readShort();
                break;
            }
            case 0x02FA:
            { // CreatePenIndirect
                if( !playing )
                {
                    storeObject( index, what );
                    break;
                }
                // Reads the style, skips two pen-width words, then reads the color.
                penStyle = readShort();
                readShort();
                readShort();
                penColor = toColor( readInt() );
                graphics.setColor( penColor );
                break;
            }
            case 0x02FB:
            { // CreateFontIndirect
                if( !playing )
                {
                    storeObject( index, what );
                    break;
                }
                // A negative height is scaled with the window extents, so -24 with extY 2000 and
                // destHeight 200 gives 2.4, rounded to 2. A positive height goes through units per
                // inch to points, so 240 at 1440 per inch gives 12; anything below 5 becomes 9.
                float height = readShort();
                short rawSize = (short)height;
                short size;
                if( rawSize < 0 )
                {
                    size = (short)Math.round( rawSize * -1 * destHeight / extY );
                }
                else
                {
                    size = (short)( height / unitsPerInch * 72.0F );
                    if( size < 5 )
                    {
                        size = 9;
                    }
                }
                // Skips the width, escapement and orientation words that precede the weight.
                readShort();
                readShort();
                readShort();
                fontWeight = readShort();
                byte[] italicByte = new byte[1];
                // One italic byte; any non-zero value sets italic.
                readBytes( italicByte );
                short italicFlag = (short)italicByte[0];
                italic = false;
                if( italicFlag != 0 )
                {
                    italic = true;
                }
                // The seven attribute bytes are read only to reach the 32-byte face name.
                byte[] attributes = new byte[7];
                readBytes( attributes );
                new String( attributes, 0 );
                byte[] faceBytes = new byte[32];
                readBytes( faceBytes );
                // The String(byte[], int) constructor turns each byte into one char, so trailing
                // NUL padding stays in the name and only the prefix tests below are reliable.
                String faceName = new String( faceBytes, 0 );
                // Prefixes are tested in order and the first match wins; unknown faces keep
                // Dialog.
                String javaFont = "Dialog";
                if( faceName.startsWith( "Courier" ) )
                {
                    javaFont = "Courier";
                }
                else if( faceName.startsWith( "MS Sans Serif" ) )
                {
                    javaFont = "Dialog";
                }
                else if( faceName.startsWith( "Arial" ) )
                {
                    javaFont = "Helvetica";
                }
                else if( faceName.startsWith( "Arial Narrow" ) )
                {
                    javaFont = "Helvetica";
                }
                else if( faceName.startsWith( "Arial Black" ) )
                {
                    javaFont = "Helvetica";
                    fontWeight = 700;
                }
                else if( faceName.startsWith( "Times New Roman" ) )
                {
                    javaFont = "TimesRoman";
                }
                else if( faceName.startsWith( "Wingdings" ) )
                {
                    javaFont = "ZapfDingbats";
                }
                if( italic )
                {
                    fontStyle = 2;
                    if( fontWeight >= 700 )
                    {
                        fontStyle = 3;
                    }
                }
                else
                {
                    fontStyle = 0;
                    if( fontWeight >= 700 )
                    {
                        fontStyle = 1;
                    }
                }
                // The font stays in effect for all later text until another font record is
                // selected.
                graphics.setFont( new Font( javaFont, fontStyle, size ) );
                break;
            }
            case 0x02FC:
            { // CreateBrushIndirect
                if( !playing )
                {
                    storeObject( index, what );
                    break;
                }
                // Style 0 or a negative value turns filling on, and a positive style turns it off;
                // the hatch word after the color is skipped.
                brushStyle = readShort();
                int color = readInt();
                readShort();
                brushColor = toColor( color );
                if( brushStyle > 0 )
                {
                    filled = false;
                }
                else
                {
                    filled = true;
                }
                graphics.setColor( brushColor );
                break;
            }
            case 0x0324: // polygon
            {
                // A vertex count, then x,y pairs; the first point is read before the loop, so a
                // count of 0 or 1 still yields one point.
                short nVerts = readShort();
                short wmfX = readShort();
                short wmfY = readShort();
                polygon.addPoint( scaleX( wmfX ), scaleY( wmfY ) );
                for ( int i = 0; i < nVerts - 1; i++ )
                {
                    wmfX = readShort();
                    wmfY = readShort();
                    polygon.addPoint( scaleX( wmfX ), scaleY( wmfY ) );
                }

                // Filled polygons are outlined only for pen style 6; unfilled ones are outlined in
                // the pen color.
                if( filled ) // was there a previous brush
                {
                    graphics.setColor( brushColor );
                    graphics.fillPolygon( polygon );

                    if( penStyle == 0x06 )
                    {
                        graphics.setColor( penColor );
                        graphics.drawPolygon( polygon );
                    }
                }
                else // no fill so just draw
                {
                    graphics.setColor( penColor );
                    graphics.drawPolygon( polygon );
                }
                break;
            }
            case 0x0325: // polyline
            {
                short nVerts = readShort();
                for ( int i = 0; i < nVerts; i++ )
                {
                    short wmfX = readShort();
                    short wmfY = readShort();
                    polygon.addPoint( scaleX( wmfX ), scaleY( wmfY ) );
                }
                // A polyline is never filled.
                graphics.drawPolyline( polygon.xpoints, polygon.ypoints, polygon.npoints );
                break;
            }
            case 0x0418:
            { // ellipse
                // Parameters arrive as bottom, right, top, left, so left is read and scaled last.
                short bottom = readShort();
                short right = readShort();
                short top = readShort();
                short aLeft = scaleX( readShort() );
                short aRight = scaleX( right );
                short aTop = scaleY( top );
                short aBottom = scaleY( bottom );
                short width = (short)Math.abs( aRight - aLeft );
                short height = (short)Math.abs( aBottom - aTop );
                if( filled )
                {
                    graphics.setColor( brushColor );
                    graphics.fillOval( aLeft, aTop, width, height );
                    // A filled ellipse gets its outline unless the pen style is 5.
                    if( penStyle != 0x05 )
                    {
                        graphics.setColor( penColor );
                        graphics.drawOval( aLeft, aTop, width, height );
                    }
                    break;
                }
                graphics.setColor( penColor );
                graphics.drawOval( aLeft, aTop, width, height );
                break;
            }
            case 0x041B:
            { // rectangle
                // Same reversed parameter order as the ellipse.
                short bottom = readShort();
                short right = readShort();
                short top = readShort();
                short aLeft = scaleX( readShort() );
                short aRight = scaleX( right );
                short aTop = scaleY( top );
                short aBottom = scaleY( bottom );
                short width = (short)Math.abs( aRight - aLeft );
                short height = (short)Math.abs( aBottom - aTop );
                // A filled rectangle gets no outline.
                if( filled )
                {
                    graphics.setColor( brushColor );
                    graphics.fillRect( aLeft, aTop, width, height );
                    break;
                }
                graphics.setColor( penColor );
                graphics.drawRect( aLeft, aTop, width, height );
                break;
            }
            case 0x0521:
            { // TextOut
                graphics.setColor( textColor );
                // The byte count is rounded up to an even number because the string is padded to
                // whole words, so 5 gives 6 and 4 stays 4; the coordinates follow the padded
                // string.
                byte[] b = new byte[( readShort() + 1 ) & ~1];
                readBytes( b );
                String drawString = new String( b, 0 );
                short y = readShort();
                short x = scaleX( readShort() );
                short scaledY = scaleY( y );
                // drawString places the baseline of the text at the scaled point.
                graphics.drawString( drawString, x, scaledY );
                graphics.setColor( penColor );
                break;
            }
            case 0x0538:
            { // polyPolygon
                // The polygon count comes first, then one vertex count per polygon, then all
                // points in sequence.
                short poly = readShort();
                ObjectList list = new ObjectList();
                int[] nVertsPerPoly = new int[poly];
                for ( int i = 0; i < poly; i++ )
                {
                    nVertsPerPoly[i] = readShort();
                }

                for ( int i = 0; i < poly; i++ )
                {
                    Polygon fPoly = new Polygon();
                    short nVerts = (short)nVertsPerPoly[i];

                    short wmfX = readShort();
                    short wmfY = readShort();
                    short x = scaleX( wmfX );
                    short y = scaleY( wmfY );
                    fPoly.addPoint( x, y );
                    for ( int k = 0; k < nVerts - 1; k++ )
                    {
                        short nextX = readShort();
                        short nextY = readShort();
                        fPoly.addPoint( scaleX( nextX ), scaleY( nextY ) );
                    }
                    // Each polygon is closed by repeating its first point.
                    fPoly.addPoint( x, y ); // close the polygon
                    if( polyfillMode != 1 )
                    {
                        //if overlap move to correct position in list
                        int inserted = 0;
                        // A polygon that contains all vertices of a listed polygon is inserted
                        // before it, so enclosing shapes come first.
                        for ( int j = 0; j < list.size(); j++ )
                        {
                            if( containsPolygon( fPoly, (Polygon)list.elementAt( j ) ) )
                            {
                                list.insertElementAt( fPoly, j );
                                inserted = 1;
                                break;
                            }
                        }
                        if( inserted == 0 )
                        {
                            list.addElement( fPoly );
                        }
                    }
                    else
                    {
                        list.addElement( fPoly );
                    }
                }

                polygon = null;
                for ( int i = 0; i < list.size(); i++ )
                {
                    Polygon newPolygon = ( (Polygon)list.elementAt( i ) );
                    if( filled )
                    {
                        // Polygons are paired in list order: each even-index polygon is kept, and
                        // unless it is last, the points of its odd-index successor are appended
                        // before a single fill. java.awt.Polygon fills even-odd, so three polygons
                        // fill 0 and 1 together, then 2 alone.
                        if( polyfillMode == 1 )
                        {
                            // keep a reference to the first polygon to seed the fill routine
                            if( i % 2 == 0 )
                            {
                                polygon = newPolygon;
                                if( i < list.size() - 1 )
                                {
                                    continue;
                                }
                            }
                            else // add the points of the next polygon
                            {
                                for ( int z = 0; z < newPolygon.npoints; z++ )
                                {
                                    polygon.addPoint( newPolygon.xpoints[z], newPolygon.ypoints[z] );
                                }
                                newPolygon = polygon;
                            }
                        }
                        graphics.setColor( brushColor );
                        graphics.fillPolygon( newPolygon );
                        // Outlines are drawn unless the pen style is 5.
                        if( penStyle != 0x05 )
                        {
                            graphics.setColor( penColor );
                            graphics.drawPolygon( newPolygon );
                        }
                    }
                    else
                    {
                        graphics.setColor( penColor );
                        graphics.drawPolygon( newPolygon );
                    }
                }
                break;
            }
            case 0x06FF: // create region
                // Region records are stored as objects but never drawn.
                if( !headerSeen )
                {
                    logUnsupported( 0x06FF, 0 );
                    headerSeen = true;
                }
                if( !playing )
                {
                    storeObject( index, what );
                }
                break;
            case 0x0817: // arc
            case 0x081A: // pie
            {
                // Parameters come in reverse: end point, start point, then the bounding box as
                // bottom, right, top, left.
                short yEnd = readShort();
                short xEnd = readShort();
                short yStart = readShort();
                short xStart = readShort();
                short bottom = readShort();
                short right = readShort();
                short top = readShort();
                short left = readShort();

                // Angles are measured from the box center in logical units, before scaling.
                double angle1 = arcAngle( ( left + right ) / 2, ( top + bottom ) / 2, xStart, yStart );
                double angle2 = arcAngle( ( left + right ) / 2, ( top + bottom ) / 2, xEnd, yEnd );

                // Radians become whole degrees, and extent is end minus start, so a start at 0 and
                // an end at 90 give a 90 degree arc.
                int start = (int)( 180.0 * angle1 / Math.PI );
                int extent = (int)( 180.0 * angle2 / Math.PI ) - start;
                short aLeft = scaleX( left );
                short aRight = scaleX( right );
                short aTop = scaleY( top );
                short aBottom = scaleY( bottom );

                short width = (short)Math.abs( aRight - aLeft );
                short height = (short)Math.abs( aBottom - aTop );

                // An arc is outline only; a pie is filled with the brush whatever the filled
                // state, and outlined only for pen style 6.
                if( what.function == 0x0817 )
                {
                    graphics.setColor( penColor );
                    graphics.drawArc( aLeft, aTop, width, height, start, extent );
                    break;
                }
                graphics.setColor( brushColor );
                graphics.fillArc( aLeft, aTop, width, height, start, extent );
                if( penStyle == 0x06 )
                {
                    graphics.setColor( penColor );
                    graphics.drawArc( aLeft, aTop, width, height, start, extent );
                }
                break;
            }
            case 0x0A32:
            { // extTextOut
                graphics.setColor( textColor );
                // Unlike TextOut, the position comes first, followed by the length and options.
                short y = readShort();
                short x = scaleX( readShort() );
                short scaledY = scaleY( y );
                short textLen = readShort();
                short options = readShort(); // options
                // If option bit 0x0002 or 0x0004 is set, an 8-byte clipping rectangle follows and
                // is skipped.
                if( ( options & 0x0006 ) != 0 )
                {
                    position += 8; // clipping rectangle
                }
                // Only textLen bytes are read; nothing after the string is used.
                byte[] b = new byte[textLen];
                readBytes( b );
                String drawString = new String( b, 0 );
                graphics.drawString( drawString, x, scaledY );
                graphics.setColor( penColor );
                break;
            }
            case 0x0B41:
            { // DibStretchBlt
                // Skips 20 parameter bytes and hands BmpImage the buffer from 14 bytes before that
                // point; the bitmap is stretched over the whole image.
                position += 20;
                Image img = new BmpImage( buffer, position - 14, what.dataSize ).getImage();
                graphics.drawImage( img, 0, 0, destWidth, destHeight, ImageFactory.getDefaultComponent() );
                break;
            }
            case 0x0F43:
            { // StretchDIB
                // Skips 8 parameter bytes; the bitmap is stretched over the whole image.
                position += 8;
                Image img = new BmpImage( buffer, position, what.dataSize ).getImage();
                graphics.drawImage( img, 0, 0, destWidth, destHeight, ImageFactory.getDefaultComponent() );
                break;
            }
            default:
            {
                // Each unknown code is recorded once for decode's summary; its parameters need no
                // skipping, since the next record starts at its own offset.
                short func = what.function;
                if( unrecognized == null )
                {
                    unrecognized = new IntList();
                }
                if( unrecognized.indexOf( func ) == -1 )
                {
                    unrecognized.addElement( func );
                }
                break;
            }
        } /* Done Function switch */
    }

    /**
     * Parallel stacks of saved colors, pushed by saveState and popped together by restoreState, so
     * all three always have the same size.
     */
    private ArrayList<Color> brushStack = new ArrayList<>();

    
    private ArrayList<Color> penStack = new ArrayList<>();

    
    private ArrayList<Color> textStack = new ArrayList<>();

    /**
     * saved the current drawing state
     */
    private void saveState()
    {
        // Only the three colors are saved; font, pen and brush styles, fill state and the mapping
        // are not.
        brushStack.add( brushColor );
        penStack.add( penColor );
        textStack.add( textColor );
    }

    /**
     * restored the last drawing state
     */
    private void restoreState()
    {

        final int size = penStack.size();
        // A restore with nothing saved is ignored.
        if( size == 0 )
        {
            return;
        }
        // The graphics color itself is not changed here.
        penColor = penStack.get( size - 1 );
        textColor = textStack.get( size - 1 );
        brushColor = brushStack.get( size - 1 );

        penStack.remove( size - 1 );
        textStack.remove( size - 1 );
        brushStack.remove( size - 1 );

    }

    /**
     * Stores a record that creates an object in the object table.
     * 
     * @param object int
     * @param what WmfRecord
     */
    private void storeObject( int object, WmfRecord what )
    {
        // The stored value is the record index. The first -1 slot is reused, otherwise a new slot
        // is appended, so with slots [5, -1, 9] the next create record takes slot 1, the lowest
        // free handle.
        int handle = object;
        int n = handles.indexOf( -1 );
        if( n != -1 )
        {
            handles.setElementAt( handle, n );
        }
        else
        {
            handles.addElement( handle );
        }
        objectTable.put( new Integer( handle ), what );
    }
    
    /**
     * Returns the record stored for the given handle.
     * 
     * @param handle int
     * @return the stored record
     */
    private WmfRecord getObject( int handle )
    {

        // Two-step lookup: from slot to record index, then from record index to record.
        Integer index = (Integer)handles.elementAt( handle );
        return (WmfRecord)objectTable.get( index );
    }

    /**
     * Removes the object with the given handle.
     * 
     * @param handle int
     */
    public void deleteObject( int handle )
    {
        int empty = -1;
        // Drops the record from the table and marks the slot -1 so storeObject reuses it.
        Integer index = new Integer( handles.elementAt( handle ) );
        objectTable.remove( index );
        handles.setElementAt( empty, handle );

    }

    /**
     * Converts a WMF color reference into a color.
     * 
     * @param i int
     * @return the color
     */
    private Color toColor( int i )
    {
        // A color reference holds red in the low byte, green in the next and blue in the third,
        // and the top byte is ignored; 0x000000FF gives pure red and 0x00FF0000 pure blue.
        return new Color( i & 255, ( i & 0x0000ff00 ) >> 8, ( i & 0x00ff0000 ) >> 16 );
    }

    /**
     * Tests whether all points of p2 lie inside p1.
     * 
     * @param p1 1 instance of Polygon
     * @param p2 1 instance of Polygon
     * @return boolean
     */
    private boolean containsPolygon( Polygon p1, Polygon p2 )
    {
        // A null container contains nothing, and a null polygon counts as contained.
        if( p1 == null )
        {
            return false;
        }
        if( p2 == null )
        {
            return true;
        }
        // Only the vertices of p2 are tested, with Polygon.contains; one vertex outside returns
        // false.
        for ( int i = 0; i < p2.npoints; i++ )
        {
            if( p1.contains( p2.xpoints[i], p2.ypoints[i] ) == false )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the unsupported wmf function
     * 
     * @param function int
     * @param args int
     */
    private void logUnsupported( int function, int args )
    {
        // Created on first use with the " unsup:" prefix, so decode can append it to its message
        // as it is.
        if( unsupported == null )
        {
            unsupported = new StringBuffer();
            unsupported.append( " unsup:" );
        }
        unsupported.append( " id=" );
        unsupported.append( Integer.toHexString( function ) );
        // Reads args shorts from the current position, so it has to run before any of the record's
        // own parameters are read; one argument of 3 adds " id=107 3".
        for ( int i = 0; i < args; i++ )
        {
            unsupported.append( ' ' );
            unsupported.append( readShort() );
        }
    }

    /**
     * A single record of the WMF file.
     */
    class WmfRecord
    {
        /* size of the record including size and function in WORDS (2 bytes) */
        
        int size;

        /* the record function */
        
        short function;

        /* position of the record data, not counting size and function, within the buffer */
        
        int dataOffset;

        
        /**
         * Parameter bytes after dataOffset, computed as size*2 - 6.
         */
        int dataSize;

        /**
         * @param sz int
         * @param fn short
         * @param os int
         * @param pd int
         */
        public WmfRecord( int sz, short fn, int os, int pd )
        {
            size = sz;
            function = fn;
            dataOffset = os;
            dataSize = pd;
        }

    }

    public WmfImage()
    {
    }

}
