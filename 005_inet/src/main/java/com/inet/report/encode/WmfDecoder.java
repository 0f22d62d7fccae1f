/*
 * Parses a Windows metafile and replays its drawing records onto a Graphics. parseRecords reads
 * the header once, the placeable variant giving size and units per inch, and then scans the
 * records into recList with each one's function code, parameter offset and parameter size. draw
 * sets a scale and translation and calls drawFrame, which replays every record through playRecord.
 * Pen, brush, font, palette and region records are only stored under object-table handles until a
 * SelectObject record replays them with selected set. Colors, origin, extent, current position and
 * the read cursor offset are fields shared by all records, so each record first moves the cursor
 * to its own parameters.
 */
package com.inet.report.encode;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.PictureProperties;
import com.inet.report.util.ImageConstants;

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

public class WmfDecoder extends PictureRenderer {
    /**
     * paramCount is the record size in 16-bit words including the 6-byte header, and paramSize the
     * remaining parameter bytes starting at offset.
     */
    class Record { 
        int paramCount;
        short function;
        int offset, paramSize;
        public Record( int paramCount, short function, int offset, int paramSize ) {
            this.paramCount = paramCount;
            this.function = function;
            this.offset = offset;
            this.paramSize = paramSize;
        }
    }

    
    // meta
    private boolean hasWindowExt = false;
    /**
     * Window origin set by the WindowOrg record and subtracted in scaleX and scaleY.
     */
    private short origin_x = 0, origin_y = 0;
    private int x0 = 0, y0 = 0; // current position, set by MoveTo and LineTo
    /**
     * Window extent from SetWindowExt, used as the divisor when mapping logical coordinates onto
     * ww by hh.
     */
    private double    sc_wx = 1.0, sc_wy = 1.0;
    /**
     * -1 means not parsed yet; getWidth, getHeight and draw call parseRecords while org_w is -1.
     */
    short org_w = -1, org_h = -1;
    private boolean flipY = false;  // invert y values
    private boolean flipX = false;  // invert x values
    /**
     * Expected palette version; CreatePalette logs any other value but still reads the entries.
     */
    private int palVersion = 0x300, palCount;
    private int[] palette;
    private boolean placeable = false;
    
    // output
    private transient Image buffer = null;
    private Graphics g;
    /**
     * Units per inch; replaced by the placeable header and used to turn positive font heights into
     * points.
     */
    private int dpi = 1440;
    /**
     * Null until the first parseRecords call, which fills it once and is not repeated.
     */
    ArrayList<Record> recList;

    // graphics state
    private Color penColor = Color.BLACK, textColor = Color.BLACK, brushColor = Color.BLACK;
    /**
     * Pen style 5 suppresses outlines around filled ellipses, polypolygons and, with 6, polygons
     * and pies; brush style 0 means solid fill.
     */
    private int  penStyle = 0, brushStyle = 0;
    /**
     * Set by selecting a brush and reset at the start of each replay.
     */
    private boolean filled;
    private int fontStyle, fontWeight;
    private boolean fontItal = false;
    
    // graphic objects
    private IntList handles = new IntList();
    /**
     * Maps a record index to its Record so a selected object can be replayed.
     */
    private HashMap handleMap = new HashMap();
    
    public WmfDecoder( byte[] data, int offset, int dataLen ) {
        super( data, offset, dataLen );
    }

    
    /**
     * The cursor is moved to dataStart first because parseRecords reads from the current offset.
     */
    @Override
    public int getWidth() {
        if (org_w == -1) {
            offset = dataStart;
            parseRecords();
        }
        return org_w;
    }

    @Override
    public int getHeight() {
        if (org_w == -1) {
            offset = dataStart;
            parseRecords();
        }
        return org_h;
    }


    /**
     * Scales the metafile to the print size and paints it.
     */
    @Override
    public Point draw(Graphics2D g, PictureProperties properties, int printSizeX, int printSizeY ) {
        this.g=g;        
        if (org_w == -1) {
            offset = dataStart;
            parseRecords();
        }
        
        short sizex = org_w;
        short sizey = org_h;
        Point2D.Double scale = computeScale(properties, sizex, sizey);
        int fittedHeight = fitHeight(properties, (int)Math.ceil(sizey*scale.y), printSizeY);
        int fittedWidth = fitWidth(properties, (int)Math.ceil(sizex*scale.x), printSizeX);
        Point align = computeAlignment(properties, (int)(sizex*scale.x), (int)(sizey*scale.y), printSizeX, printSizeY);
        
        AffineTransform save = g.getTransform();
        try {
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            // Alignment and scale are divided by 15 before they are applied, and the transform is
            // restored in finally so the caller's Graphics keeps its own.
            g.translate(align.x / 15.0, align.y / 15.0);
            g.scale(scale.x / 15.0, scale.y / 15.0);
            drawFrame(org_w, org_h);
        } finally {
            g.setTransform( save );
        }
        return new Point(fittedWidth, fittedHeight);
    }
    
    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public void reset() {
    }
    
    
    /**
     * offset is the read cursor used by every read helper; ww and hh are the frame size that
     * scaleX and scaleY map onto.
     */
    private int offset, ww, hh;

    /**
     * Paint WMF graphics
     */
    private synchronized void drawFrame(int screenW, int screenH) {
        offset = dataStart;
        ww = screenW;
        hh = screenH;
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, ww, hh);

        // Returns at once when records were already parsed by getWidth, getHeight or draw.
        parseRecords();

        if (g == null) {
            buffer = new BufferedImage(ww, hh, BufferedImage.TYPE_INT_ARGB);
            g = buffer.getGraphics();
        }
        replayRecords();
        
        if (!placeable || unsupported != null || unsupportedLog != null) {
            StringBuilder errorMessage = new StringBuilder( "wmfdec: " );
            if (!placeable) {
                errorMessage.append( "not placeable wmf\n" );
            }
            if (unsupported != null) {
                errorMessage.append( "unrec:" );
                for (int i = 0; i < unsupported.size(); i++) {
                    errorMessage.append( ' ' );
                    errorMessage.append( Integer.toHexString( unsupported.elementAt( i ) ) );
                }
            }
            if( unsupportedLog != null ) {
                errorMessage.append( unsupportedLog );
            }
            BaseUtils.info( errorMessage.toString() );
        }
    }
    
    
    
    /**
     * Precondition: offset must point at dataStart, as every caller sets it before the call.
     */
    public void parseRecords() {
        if (recList != null) {
            return;
        }
        recList = new ArrayList();
        handleMap = new HashMap();
        handles = new IntList();
        
        // placeable Windows metafile
        if (readInt() == 0x9ac6cdd7) {
            placeable = true;
            offset += 2;
            short dLeft = readShort();
            short dTop = readShort();
            short dRight = readShort();
            short dBottom = readShort();
            // A box from left 0 to right 2880 gives org_w 2880.
            org_w = (short)Math.abs(dLeft-dRight);
            org_h = (short)Math.abs(dTop-dBottom);
            dpi = readShort();
            // skip to the first record
            offset += 6;
            offset += 6;
            offset += 12;
        } else {
            // standard header
            readShort();
            readInt();
            readShort();
            readInt();
            readShort();
        }

        // run-through of all available records
        while (true) {
            // Each record is a word count, a function code and its parameters; a read past the
            // data end makes readInt throw a RuntimeException.
            int fSize = readInt(); // size of record in words
            short fFunction = readShort();
            if (fFunction == 0)
                break;
            if (fSize < 3) {
                BaseUtils.info( "Number of pars " + fSize );
                break;
            }
            // A record of 5 words has 10 bytes, minus the 6-byte header leaves 4 parameter bytes.
            int dataSize = fSize * 2 - 6;
            recList.add( new Record( fSize, fFunction, offset, dataSize ) );  
            if (fFunction == 0x020C) {
                hasWindowExt = true;
                if (!placeable || org_w == 0 || org_h == 0) {
                    org_h = (short)Math.abs( readShort() );
                    org_w = (short)Math.abs( readShort() );
                    // Steps back over the two shorts just read so that adding dataSize still lands
                    // on the next record.
                    offset -= 4;
                }
            }
            offset += dataSize;
        }
    }
    
    /**
     * Little-endian; the top byte is not masked, so its sign carries into the result.
     */
    private int readInt() {
        int value;
        try {
            value = (data[offset + 3] << 24) | ((data[offset + 2] & 0xFF) << 16) |
                        ((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF);
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
            throw new RuntimeException("ind3ex");
        }
        offset+=4;
        return value;
    }
    private short readShort() {
        // Little-endian signed 16-bit value; bytes FE FF give -2.
        int tmp = (data[offset + 1] << 8) | (data[offset] & 0xFF);
        offset += 2;
        return (short)tmp;
    }
    private void readBytes(byte[] buf) {
        System.arraycopy(data, offset, buf, 0, buf.length);
        offset += buf.length;
    }
    private short scaleX( short x ) {
        // Origin 0, ww 2880 and extent 1440 map x 720 to 1440; the rounded result is cast to
        // short.
        return (short)Math.round((x - origin_x) * ww / sc_wx);
    }
    private short scaleY( short y ) {
        return (short)Math.round((y - origin_y) * hh / sc_wy);
    }
    

    private Color toColor(int i) {
        // The lowest byte is red, the next green, the third blue; 0x0000FF00 gives pure green and
        // the top byte is ignored.
        return new Color(i & 0xFF, (int)(i & 0xFF00) >> 8, (int)(i & 0xFF0000) >> 16); 
    }


    /**
     * True when every vertex of b lies inside a; a null a never encloses, a null b is always
     * enclosed.
     */
    private boolean encloses( Polygon a, Polygon b ) {
        if (a == null) {
            return false;
        }
        if (b == null) {
            return true;
        }
        for (int i = 0; i < b.npoints; i++) {
            if (!a.contains( b.xpoints[i], b.ypoints[i] )) {
                return false;
            }
        }
        return true;
    }
    
    private IntList unsupported = null;
    private StringBuilder unsupportedLog = null;
    
    /**
     * Appends the function code in hex and then reads argCount shorts at the cursor, advancing it.
     */
    private void logUnsupported( int function, int argCount ) {
        if( unsupportedLog==null ) {
            unsupportedLog = new StringBuilder();
            unsupportedLog.append( " unsup:" );
        }
        unsupportedLog.append( " id=" );
        unsupportedLog.append( Integer.toHexString( function ) );
        for( int i=0; i<argCount; i++ ) {
            unsupportedLog.append( ' ' );
            unsupportedLog.append( readShort() );
        }
    }

    /**
     * Angle of the vector from (x1,y1) to (x2,y2) from the arcsine of its y share, mirrored when
     * it points left: (0,0) to (-1,0) gives PI.
     */
    private double arcAngle(int x1, int y1, int x2, int y2) {
        double a = Math.asin((y2 - y1) / Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)));
        if (x2 - x1 < 0) {
            a = Math.PI - a;
        }
        return a;
    }

    
    /**
     * Keeps CreateRegion from being logged more than once per decoder.
     */
    private boolean loggedUnknownRecord;
    
    /**
     * replay the records of the metafile
     */
    private void replayRecords() {
        filled = false;
        handleMap = new HashMap();
        handles = new IntList();
        for( int i=0; i<recList.size(); i++ ) {
            playRecord( recList.get(i), false, i );
        }
    }

    /**
     * Plays a single record. Object creating records are only stored as handles unless they are selected.
     */
    public synchronized void playRecord( Record rec, boolean selected, int handle ) {
        float fsize = 10f;
        int w = 10;
        String fontName = "Dialog";
        Polygon poly = new Polygon();
        // polyFillMode stays 1 as a local, so PolyPolygon only appends rings in input order.
        int polyFillMode = 1;

        offset = rec.offset;
        switch (rec.function) {
            case 0x001E: // SaveDC
                pushState();
                break;

            // These records read their single parameter and otherwise have no effect.
            case 0x0035: {
                readShort();
                break;
            }

            case 0x00F7: { // CreatePalette
                if (!selected) {
                    storeHandle(handle, rec);
                    break;
                }
                short v = readShort();
                if (v != palVersion) {
                    BaseUtils.info( "** ListRecord Error: palVersion = " + v );
                }
                palCount = readShort();
                // A negative count gives an empty palette and the loop reads nothing.
                palette = new int[Math.max( palCount, 0 )];
                for (int i=0; i<palCount; i++) {
                    palette[i] = readInt();
                }
                break;
            }

            case 0x0103: { // set mapping mode
                short mapMode = readShort();
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "mapMode=" + mapMode );
                }
                break;
            }

            case 0x0104: {
                readShort();
                break;
            }

            case 0x0106: {
                readShort();
                break;
            }

            case 0x0107:
                logUnsupported( rec.function, 1 );
                break;

            case 0x0127: // RestoreDC
                popState();
                break;

            case 0x012D: { // SelectObject, plays the stored object record
                // The parameter is a slot of the object table; its stored record is played as
                // selected under that slot.
                short index = readShort();
                playRecord( getHandle( index ), true, index );
                break;
            }

            case 0x012E:
            case 0x020A:
            case 0x0626:
                // ignored
                break;

            case 0x01F0: // DeleteObject
                deleteHandle( readShort() );
                break;

            // Only restores the pen color on the Graphics; no parameter is read.
            case 0x0201:
                g.setColor( penColor );
                break;

            case 0x0209: // SetTextColor
                textColor = toColor( readInt() );
                g.setColor( textColor );
                break;

            case 0x020B: { // WindowOrg
                // Parameters are stored y first, then x.
                origin_y = readShort();
                origin_x = readShort();
                break;
            }

            case 0x020C: { // SetWindowExt, the size is only taken from here if the placeable header gave none
                sc_wy = readShort();
                sc_wx = readShort();
                // A negative extent sets the flip flag, while the picture size uses its absolute
                // value.
                if (sc_wy < 0) {
                    flipY = true;
                }
                if (sc_wx < 0) {
                    flipX = true;
                }
                if( placeable && org_w != 0 && org_h != 0 ) {
                    break;
                }
                org_w = (short)(int)Math.abs( sc_wx );
                org_h = (short)(int)Math.abs( sc_wy );
                break;
            }

            case 0x0213: { // LineTo
                // y precedes x in the record; the line starts at the current position, which then
                // moves to its end.
                short yRaw = readShort();
                short xPos = scaleX( readShort() );
                short yPos = scaleY( yRaw );
                g.drawLine( x0, y0, xPos, yPos );
                x0 = xPos;
                y0 = yPos;
                break;
            }

            case 0x0214: { // MoveTo
                short yRaw = readShort();
                x0 = scaleX( readShort() );
                y0 = scaleY( yRaw );
                break;
            }

            case 0x0234: {
                readShort();
                break;
            }

            case 0x02FA: { // CreatePenIndirect
                if (!selected) {
                    storeHandle(handle, rec);
                    break;
                }
                // The two shorts after the style are skipped, then the color follows.
                penStyle = readShort();
                readShort();
                readShort();
                penColor = toColor( readInt() );
                g.setColor( penColor );
                break;
            }

            // GDI Font-Objekt
            case 0x02FB: { //CreateFontIndirect 
                if (!selected) {
                    storeHandle(handle, rec);
                    break;
                }
                // Negative heights are logical units scaled by hh/|sc_wy|: -240 with hh 2880 and
                // extent 1440 gives 480; positive 240 at 1440 per inch gives 12 points, and sizes
                // below 5 become 9.
                float fheight = readShort();
                short fh = (short) fheight;
                short fontSize;
                if (fh<0) {
                    fontSize = (short)Math.round( fh * -1 * hh / Math.abs( sc_wy ) );
                } else {
                    fontSize = (short)((fheight / (float)dpi * 72f));
                    if( fontSize < 5 ) {
                        fontSize = 9;
                    }
                }

                readShort(); // lfWidth
                readShort(); // lfEscapement
                readShort(); // lfOrientation
                fontWeight = readShort();
                byte b[] = new byte[1];
                readBytes(b);
                short italic = b[0];
                fontItal = false;
                if( italic != 0 )
                    fontItal = true;

                byte b2[] = new byte[7];
                readBytes(b2);
                // Each byte becomes one char with a zero high byte, so trailing NULs stay but do
                // not affect the prefix tests below.
                String s2 = new String(b2, 0);

                byte b3[] = new byte[32];
                readBytes(b3); // lfFaceName
                String fname = new String(b3, 0);
                // map the Windows font name to a Java font name
                String javaf = "Dialog";
                // The first matching prefix wins; any face name not listed stays Dialog.
                if (fname.startsWith("Courier")) {
                    javaf = "Courier";
                } else {
                    if (fname.startsWith("MS Sans Serif")) {
                        javaf = "Dialog";
                    } else {
                        if (fname.startsWith("Arial")) {
                            javaf = "Helvetica";
                        } else {
                            if (fname.startsWith("Arial Narrow")) {
                                javaf = "Helvetica";
                            } else {
                                if (fname.startsWith("Arial Black")) {
                                    javaf = "Helvetica";
                                    fontWeight = 700;
                                } else {
                                    if (fname.startsWith("Times New Roman")) {
                                        javaf = "TimesRoman";
                                    } else {
                                        if (fname.startsWith("Wingdings")) {
                                            javaf = "ZapfDingbats";
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A weight of 700 or more adds bold to the plain or italic style.
                if (fontItal) {
                    fontStyle = Font.ITALIC;
                    if (fontWeight >= 700) {
                        fontStyle=Font.BOLD|Font.ITALIC;
                    }
                } else {
                    fontStyle = Font.PLAIN;
                    if (fontWeight >= 700) {
                        fontStyle = Font.BOLD;
                    }
                }

                g.setFont( new Font(javaf, fontStyle, fontSize));
                break;
            }

            case 0x02FC: { // CreateBrushIndirect
                if( !selected ) {
                    storeHandle(handle, rec);
                    break;
                }
                // Parameters are style, color and hatch; only style 0 fills, any other style gives
                // outlines.
                brushStyle = readShort();
                int argb = readInt();
                readShort();
                brushColor = toColor(argb);
                if (brushStyle > 0) {
                    filled = false;
                } else {
                    filled = true;
                }
                g.setColor( brushColor );
                break;
            }

            case 0x0324: { // Polygon
                Polygon polygon = new Polygon();
                // Count, then x and y shorts for each point; a filled polygon gets an outline only
                // with pen style 6.
                short pCount = readShort();
                short SNP1 = readShort(); //StartNodeXwert
                short SNP2 = readShort(); //StartNodeYwert
                polygon.addPoint(scaleX(SNP1), scaleY(SNP2));
                for (int i = 0; i < pCount - 1; i++) { 
                    short NextPX = readShort();
                    short NextPY = readShort();
                    polygon.addPoint(scaleX(NextPX), scaleY(NextPY)); 
                }
                if (filled) {
                    g.setColor( brushColor );
                    g.fillPolygon( polygon );
                    if( penStyle == 6 ) {
                        g.setColor( penColor );
                        g.drawPolygon( polygon ); 
                    }
                    break;
                }
                g.setColor( penColor );
                g.drawPolygon( polygon );
                break;
            }

            case 0x0325: { // Polyline
                Polygon poly2 = new Polygon();
                short pCount = readShort();
                // Points are drawn as an open path without closing it.
                for (int i = 0; i < pCount; i++) { 
                    short NextPX = readShort();
                    short NextPY = readShort();
                    poly2.addPoint(scaleX(NextPX), scaleY(NextPY));
                }
                g.drawPolyline(poly2.xpoints, poly2.ypoints, poly2.npoints); 
                break;
            }

            case 0x0418: { // Ellipse
                // The bounding box is stored bottom, right, top, left; width and height are
                // absolute, so a reversed box still has a positive size.
                short bottom = readShort();
                short right = readShort();
                short top = readShort();
                short x = scaleX( readShort() );
                short xRight = scaleX( right );
                short y = scaleY( top );
                short yBottom = scaleY( bottom );
                short width = (short)Math.abs( xRight - x );
                short height = (short)Math.abs( yBottom - y );
                if( filled ) {
                    g.setColor( brushColor );
                    g.fillOval( x, y, width, height );
                    if( penStyle != 5 ) {
                        g.setColor( penColor );
                        g.drawOval( x, y, width, height );
                    }
                    break;
                }
                g.setColor( penColor );
                g.drawOval( x, y, width, height );
                break;
            }

            case 0x041B: { // Rectangle
                short bottom = readShort();
                short right = readShort();
                short top = readShort();
                short x = scaleX( readShort() );
                short xRight = scaleX( right );
                short y = scaleY( top );
                short yBottom = scaleY( bottom );
                short width = (short)Math.abs( xRight - x );
                short height = (short)Math.abs( yBottom - y );
                // Filled rectangles are drawn without an outline.
                if( filled ) {
                    g.setColor( brushColor );
                    g.fillRect( x, y, width, height );
                    break;
                }
                g.setColor( penColor );
                g.drawRect( x, y, width, height );
                break;
            }

            case 0x0521: { // Text out
                g.setColor(textColor); 
                short len = readShort();
                // The string is padded to an even length: len 5 reads 6 bytes, so the cursor then
                // reaches y and x.
                byte[] bytes = new byte[(len + 1) & ~1];
                readBytes(bytes);
                String text = new String(bytes, 0);
                short ytxt = readShort();
                short ptxtX = scaleX(readShort());
                short ptxtY = scaleY(ytxt);
                g.drawString(text, ptxtX, ptxtY); 
                g.setColor(penColor); 
                break;
            }

            case 0x0538: { // PolyPolygon
                // Layout is the ring count, the point count of every ring, then all points ring
                // after ring.
                short pCount = readShort();
                ArrayList<Polygon> polyList = new ArrayList<Polygon>();
                int[] ptNum = new int[pCount];
                for (int i = 0; i < pCount; i++) { 
                    ptNum[i] = readShort();
                }
                for (int i = 0; i < pCount; i++) {
                    Polygon tmpPoly = new Polygon();
                    short tpC = (short)ptNum[i];
                    short SNP1 = readShort(); //StartNodeXwert
                    short SNP2 = readShort(); //StartNodeYwert
                    SNP1 = scaleX(SNP1);
                    SNP2 = scaleY(SNP2);
                    tmpPoly.addPoint(SNP1, SNP2);
                    for (int j = 0; j < tpC - 1; j++) { 
                        short NextPX = readShort();
                        short NextPY = readShort();
                        tmpPoly.addPoint(scaleX(NextPX), scaleY(NextPY)); 
                    }
                    // Repeating the first point closes each ring, even when appended to another
                    // ring below.
                    tmpPoly.addPoint(SNP1, SNP2);   // end of ring
                    // now insert according to poly Mode
                    if (polyFillMode == 1) {
                        polyList.add( tmpPoly ); 
                    } else {                        	// insert before the first polygon it encloses
                        int j = 0;
                        boolean done = false;
                        while ((j < polyList.size()) && (!done)) {
                            if (encloses( tmpPoly, polyList.get( j ) )) {
                                polyList.add( j, tmpPoly ); 
                                done=true;
                            }
                            j++; 
                        }
                        if (done==false) {
                            polyList.add( tmpPoly );
                        }
                    }
                }
                Polygon currPoly = null;
                // now draw all Polygons
                for (int i = 0; i < polyList.size(); i++) { 
                    Polygon tmpPoly = polyList.get(i);

                    if (filled) {
                        if( polyFillMode == 1 ) {   	// merge each odd polygon into the preceding even one
                            // Ring 0 is held and ring 1 appended to it, so an outer ring and a
                            // hole fill as one even-odd polygon; an even ring that is last is
                            // drawn alone.
                            if( i % 2 == 0 ) {
                                currPoly = tmpPoly;
                                if( i < polyList.size() - 1 ) {
                                    continue;
                                }
                            }	 
                            else {
                                for( int j = 0; j < tmpPoly.npoints; j++ ) {
                                    currPoly.addPoint( tmpPoly.xpoints[j], tmpPoly.ypoints[j] );
                                }
                                tmpPoly = currPoly;
                            }
                        }
                        g.setColor( brushColor );
                        g.fillPolygon( tmpPoly );
                        if( penStyle != 5 ) {
                            g.setColor( penColor );
                            g.drawPolygon( tmpPoly ); 
                        }
                    } else {
                        g.setColor( penColor );
                        g.drawPolygon( tmpPoly );
                    }
                }
                break;
            }

            case 0x06FF: // CreateRegion
                if( !loggedUnknownRecord ) {
                    logUnsupported( 0x06FF, 0 );
                    loggedUnknownRecord = true;
                }
                // A region is stored like other objects, but selecting it draws or sets nothing.
                if( !selected )
                    storeHandle(handle, rec);
                break;

            case 0x0817: // Arc
            case 0x081A: { // Pie
                // Parameters run in reverse: end point, start point, then the bounding box.
                short yEnd = readShort();
                short xEnd = readShort();
                short yStart = readShort();
                short xStart = readShort();
                short bottom = readShort();
                short right = readShort();
                short top = readShort();
                short left = readShort();
                // Angles are taken from the box center: a start point right of it gives 0 degrees,
                // an end point left of it 180, so the extent is 180.
                double startAngle = arcAngle( (left + right) / 2, (top + bottom) / 2, xStart, yStart );
                double endAngle = arcAngle( (left + right) / 2, (top + bottom) / 2, xEnd, yEnd );
                int start = (int)(180.0 * startAngle / Math.PI);
                int extent = (int)(180.0 * endAngle / Math.PI) - start;
                short x = scaleX( left );
                short xRight = scaleX( right );
                short y = scaleY( top );
                short yBottom = scaleY( bottom );
                short width = (short)Math.abs( xRight - x );
                short height = (short)Math.abs( yBottom - y );
                // Arc draws only the outline; Pie fills and outlines only with pen style 6.
                if( rec.function == 0x0817 ) {
                    g.setColor( penColor );
                    g.drawArc( x, y, width, height, start, extent );
                    break;
                }
                g.setColor( brushColor );
                g.fillArc( x, y, width, height, start, extent );
                if( penStyle == 6 ) {
                    g.setColor( penColor );
                    g.drawArc( x, y, width, height, start, extent );
                }
                break;
            }

            case 0x0A32: { // ExtTextOut
                g.setColor(textColor);
                short hilf = readShort();
                short xPos = scaleX(readShort());
                short yPos = scaleY(hilf);
                short nChar = readShort();
                short options = readShort();
                // Either of the bits 0x0002 or 0x0004 means an 8-byte rectangle precedes the text,
                // which is skipped.
                if ((options & 0x0006) != 0) {
                    offset += 8; // clipping rectangle
                }
                byte txt[] = new byte[nChar];
                readBytes(txt);
                String s = new String(txt, 0);
                g.drawString(s,xPos,yPos);
                g.setColor(penColor);
                break;
            }

            // ===== handling of bitmap records =====
            case 0x0B41: {
                // The bitmap decoder starts 14 bytes before the skipped parameters, and the image
                // is stretched over the whole frame.
                offset += 20;
                Image image = new BmpDecoder( data, offset - 14, rec.paramSize ).getImage( 100, 100 );
                g.drawImage(image, 0, 0, ww, hh, ImageConstants.OBSERVER);
                break;
            }

            case 0x0F43: {
                offset += 8;
                // Like the record above, the image covers all of ww by hh whatever destination the
                // record gives.
                Image image = new BmpDecoder( data, offset, rec.paramSize ).getImage( 100, 100 );
                g.drawImage(image, 0, 0, ww, hh, ImageConstants.OBSERVER);
                break;
            }

            default: { 
                // unknown records
                short fid = rec.function;
                // Each unknown code is kept once, and drawFrame reports the list after replay.
                if (unsupported==null) {
                    unsupported = new IntList();
                } 
                if (unsupported.indexOf(fid)==-1) {
                    unsupported.addElement(fid);
                }
                break;
            }

        } //switch
    } // playRecord
    
    
    // saved pen, fill and text colors
    private ArrayList<Color> pc = new ArrayList<Color>();
    private ArrayList<Color> fc = new ArrayList<Color>();
    private ArrayList<Color> tc = new ArrayList<Color>();

    private void pushState() {
        // push the attributes to the save states on the stack
        fc.add(brushColor);
        pc.add(penColor);
        tc.add(textColor);
    }
    
    private void popState() {
        // An empty stack leaves the current colors unchanged.
        int size = pc.size();
        // read last point values from stack
        if (size==0) return;
        penColor = pc.get(size-1);
        textColor = tc.get(size-1);
        brushColor = fc.get(size-1);
        // remove state from save stack
        pc.remove(size-1);
        tc.remove(size-1);
        fc.remove(size-1);
    }    
    
    private void storeHandle( int handle, Record rec ) {
        int handleId = handle;

        // The first free slot is reused: pens at records 4 and 5 take slots 0 and 1, DeleteObject
        // 0 frees slot 0, and a font at record 9 then gets slot 0.
        int index = handles.indexOf( -1 );  // try to insert in free index
        if( index != -1 ) {
            handles.setElementAt( handleId, index );
        }
        else {
            handles.addElement( handleId );
        }
        handleMap.put( new Integer(handleId), rec );
    }    
    
    private Record getHandle( int index ) {
        // The slot gives the record index that keys handleMap.
        Integer currHID = handles.elementAt( index );
        return (Record)handleMap.get( currHID );
    }

    
    public void deleteHandle( int index ) {
        // Drops the stored record and marks the slot free with -1 for the next created object.
        Integer currHID = new Integer(handles.elementAt( index ));
        handleMap.remove( currHID );
        handles.setElementAt( -1, index );
    }

    public WmfDecoder() {
    }
}
