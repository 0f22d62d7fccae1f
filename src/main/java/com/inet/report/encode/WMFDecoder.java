package com.inet.report.encode;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.PictureProperties;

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

/**
 * Decodes Windows MetaFiles into java images.
 */
public class WMFDecoder extends Decoder2 {

    private static final long serialVersionUID = 8864520415305346L;

    private static final boolean DEBUG_THIS = false;

    private int position;

    /** offset of wmf origin */
    private short logOrgX = 0, logOrgY = 0;

    /** extents of wmf page */
    private double logExtX = 1, logExtY = 1;

    /** width and heigth (logical) of WMF image */
    short wmfWidth = -1, wmfHeight = -1;

    /** WMF: defines a coordinate system with negative y-axis */
    private boolean negativeExtY = false;

    /** WMF: defines a coordinate system with negative x-axis */
    private boolean negativeExtX = false;

    // Palette for WMF
    private int palVersion = 0x300;
    private int palNumEntrties;
    private int[] palEntries;

    /** if the WMF has a file-header? */
    private boolean placeable = false;

    /** width of the destination image */
    private int destWidth;

    /** height of the destination image */
    private int destHeight;

    /** image that is drawn into if no graphics context is given */
    private transient Image imageOfWmf = null;

    /** graphics context for drawing */
    private Graphics g;

    /** metafile units per inch */
    private int inch = 1440;

    //  Screen resoultion should be replaced with desktop resolution
    private static final int screenResolution = 96;

    // List of GDI records in metafile
    ObjectList records;

    // Current line and polygon colors
    private Color penColor = Color.black;

    private Color textColor = Color.black;

    // Current brush color
    private Color brushColor = Color.black;

    private int penStyle = 0;

    private int brushStyle = 0;

    private boolean drawFilled;

    private int fontStyle;

    private int fontWeight;

    private boolean fontItalic = false;

    // Current drawing position
    private short curX = 0, curY = 0;

    // Contains handle value. If position is empty, -1
    private IntList handles = new IntList();

    // Contains the records associated with the handle.
    private HashMap recordTable = new HashMap();

    //  Some useful VB Colors
    private static final int vbBlue = 0xFF0000;

    private static final int vbGreen = 0xFF00;

    private static final int vbRed = 0xFF;

    /**
     * Collection of unrecognized record ids, logged after decoding
     */
    private IntList unrecognized = null;

    /**
     * Collection of unsupported records for debug
     */
    private StringBuilder unsupported = null;

    /**
     * Used to create regions. Currently not supported.
     */
    private boolean bCreateRegion = false;

    /**
     * creates a new Decoder
     * @param buff image data
     * @param offset offset
     * @param len length
     */
    public WMFDecoder( byte[] buff, int offset, int len ) {
        super( buff, offset, len );
    }

    /**
     * creates a new Decoder without data
     */
    public WMFDecoder() {
    }

    /**
     * do the drawing
     * @param g graphicsobject
     * @param pp the picture properties
     * @param maxWidth the available width
     * @param maxHeight the available height
     * @return the used size
     */
    public Point draw( Graphics2D g, PictureProperties pp, int maxWidth, int maxHeight ) {
        this.g = g;

        if( wmfWidth == -1 ) { // wmf not parsed
            position = offset;
            parseWMF();
        }
        short w = wmfWidth;
        short h = wmfHeight;

        Point2D.Double sfs = getScaling( pp, w, h );
        int usedHeight = getUsedHeight( pp, (int)Math.ceil( h * sfs.y ), maxHeight );
        int usedWidth = getUsedWidth( pp, (int)Math.ceil( w * sfs.x ), maxWidth );
        Point offset = getDrawPosition( pp, (int)(w * sfs.x), (int)(h * sfs.y), maxWidth, maxHeight );
        AffineTransform at = g.getTransform();
        try {
            // Use antialiasing
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            // Position grahpis by given offset, before the scaling: twips to pixels only
            g.translate( offset.x / 15.0, offset.y / 15.0 );

            // Correct scaling factor from 1/96 to 1/15 units (1/1440)
            g.scale( sfs.x / 15.0, sfs.y / 15.0 );
            decode( w, h );
        } finally {
            g.setTransform( at );
        }
        return new Point( usedWidth, usedHeight );
    }

    /**
     * is this decoder unfinished and has to do more work if more date is available?
     * @return does it waiting for more work?
     */
    public boolean isFinished() {
        return true;
    }

    /**
     * maybe the decoder loads parts of the images-data. so do a reset
     */
    public void reset() {
    }

    /**
     * @return the natural width
     */
    public int getWidth() {
        if( wmfWidth == -1 ) { // wmf not parsed
            position = offset;
            parseWMF();
        }
        return wmfWidth;
    }

    /**
     * @return the natural height
     */
    public int getHeight() {
        if( wmfWidth == -1 ) { // wmf not parsed
            position = offset;
            parseWMF();
        }
        return wmfHeight;
    }

    /**
     * decodes the WMF file using the awt-library
     */
    private synchronized void decode( int w, int h ) {
        position = offset;
        destWidth = w;
        destHeight = h;
        //fill bg with white, for transparencys
        g.setColor( Color.white );
        g.fillRect( 0, 0, w, h );
        parseWMF();
        if( g == null ) {
            imageOfWmf = new BufferedImage( destWidth, destHeight, BufferedImage.TYPE_INT_ARGB );
            g = imageOfWmf.getGraphics();
        }
        play();

        // report the unrecognized and the unsupported records
        if( !placeable || unrecognized != null || unsupported != null ) {
            StringBuilder sb = new StringBuilder( "wmfdec: " );
            if( !placeable ) {
                sb.append( "not placeable wmf\n" );
            }
            if( unrecognized != null ) {
                sb.append( "unrec:" );
                for( int i = 0; i < unrecognized.size(); i++ ) {
                    sb.append( ' ' ).append( Integer.toHexString( unrecognized.elementAt( i ) ) );
                }
            }
            if( unsupported != null ) {
                sb.append( unsupported );
            }
            BaseUtils.info( sb.toString() );
        }
    }

    /**
     * load the wmf datas
     */
    public void parseWMF() {
        if( records != null ) {
            return; // already parsed
        }
        records = new ObjectList();

        recordTable = new HashMap();
        handles = new IntList();
        int Key = readInt();
        if( Key == 0x9AC6CDD7 ) { //Magic number from Metafile
            placeable = true;
            position += 2; // Handle always 0
            short lft = readShort(); // Left bound in metafile units
            short top = readShort(); // Top bound in metafile units
            short rgt = readShort(); // Right bound in metafile units
            short btm = readShort(); // Bottom bound in metafile units
            wmfWidth = (short)Math.abs( lft - rgt );
            wmfHeight = (short)Math.abs( top - btm );

            inch = readShort(); // Number of metafile units per inch

            position += 6; // Reserved and Checksum
            // skip the standard metafile header
            position += 6;
            position += 12;
        } else {
            // skip the rest of the standard metafile header
            readShort();
            readInt();
            readShort();
            readInt();
            readShort();
        }

        while( true ) {

            int recordSize = readInt(); // Record size in words
            int recordID = readShort(); // Function number
            if( recordID == 0 ) {
                return;
            }
            if( recordSize < 3 ) {
                BaseUtils.info( "Number of pars " + recordSize );
                return;
            }
            long parsLengthLong = (long)recordSize * 2 - 6;
            if( parsLengthLong > buffer.length - position ) {
                BaseUtils.info( "Number of pars " + recordSize );
                return;
            }
            int parsLength = (int)parsLengthLong;
            records.addElement( new Record( recordSize, (short)recordID, position, parsLength ) );

            if( recordID == 0x020C ) {
                sizeWillBeSet = true;
                if( !placeable || wmfWidth == 0 || wmfHeight == 0 ) {
                    wmfHeight = (short)Math.abs( readShort() );
                    wmfWidth = (short)Math.abs( readShort() );
                    position -= 4;
                }
            }

            position += parsLength;
        }
    }

    private boolean sizeWillBeSet = false;

    /**
     * read a int value from pointer-position
     * @return the int-value
     */
    private int readInt() {
        int integer;
        try {
            integer = ((buffer[position + 3] << 24) | ((buffer[position + 2] & 0xff) << 16) | ((buffer[position + 1] & 0xff) << 8) | (buffer[position] & 0xff));

        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
            throw new RuntimeException( "ind3ex" );
        }
        position += 4;
        return integer;
    }

    /**
     * read a short value from pointer-position
     * @return the short value
     */
    private short readShort() {
        int integer = (buffer[position + 1] << 8) | (buffer[position] & 0xff);
        position += 2;

        return (short)integer;
    }

    /**
     * read a byte-array from pointer-position
     * @param bytes the array to fill
     */
    private void readArray( byte[] bytes ) {
        System.arraycopy( buffer, position, bytes, 0, bytes.length );
        position += bytes.length;
    }

    private short mapX( short hmx ) {
        return (short)Math.round( (hmx - logOrgX) * destWidth / logExtX );
    }

    private short mapY( short hmy ) {
        return (short)Math.round( (hmy - logOrgY) * destHeight / logExtY );
    }

    /**
     * running through the vector-list and draw the wmf-image onto g
     */
    private void play() {
        drawFilled = false;
        curX = 0;
        curY = 0;
        recordTable = new HashMap();
        handles = new IntList();
        for( int i = 0; i < records.size(); i++ ) {
            listRecord( (Record)records.elementAt( i ), false, i );
        }
    }

    /** WMF: return the angle in radians of the line from the center to the given point */
    private double getAngle( int cX, int cY, int aX, int aY ) {

        // slope 
        double dzM = Math.sqrt( (cX - aX) * (cX - aX) + (cY - aY) * (cY - aY) );
        double dzAngle = Math.asin( (aY - cY) / (dzM) );

        // Eck-Ergänzung
        if( aX - cX < 0 ) {
            dzAngle = Math.PI - dzAngle;
        }
        return dzAngle;
    }

    /**
     * Interprets the records structure of the source file)
     * @param rec The record which will be processed
     * @param selecting true if selecting object followed by record.
     * @param recordNumber the index of the record, used as key of created objects
     */
    public synchronized void listRecord( Record rec, boolean selecting, int recordNumber ) {
        short x = 0, y = 0, x2 = 0, y2 = 0;
        short w = 10, h = 10;
        String faceName = "Dialog";
        Polygon pntPoly = new Polygon();
        int fill = 1; // 1 = alternate (even-odd) fill mode, otherwise winding
        position = rec.parsOffset;
        switch( rec.functionID ) {
            case 0x001E: //SAVEDC
                saveDC();
                break;

            case 0x0035: //REALIZEPALETTE
                readShort();
                break;
            case 0x00F7: //CREATEPALETTE
                if( !selecting ) {
                    addObject( recordNumber, rec );
                } else {
                    short palNamehandle = readShort();
                    if( palNamehandle != palVersion ) {
                        BaseUtils.info( "** ListRecord Error: palVersion = " + palNamehandle );
                    }
                    palNumEntrties = readShort();
                    palEntries = new int[palNumEntrties];
                    for( int i = 0; i < palNumEntrties; i++ ) {
                        palEntries[i] = readInt();
                    }
                }
                break;
            case 0x0103: // Set_Map_Mode
                short mapMode = readShort();
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "mapMode=" + mapMode );
                }
                break;

            case 0x0104: // SETROP2
                readShort();
                break;

            case 0x0106: // SETPOLYFILLMODE
                readShort(); // mode
                break;
            case 0x0107: // SETSTRETCHBLTMODE
                setUnsupported( rec.functionID, 1 );
                break;
            case 0x0127: //RESTOREDC
                restoreDC();
                break;
            case 0x012D: // SELECTOBJECT
                short newHandle = readShort();
                listRecord( selectObject( newHandle ), true, newHandle );
                break;
            case 0x012E: // SETTEXTALIGN
            case 0x020A: // SETTEXTJUSTIFICATION
            case 0x0626: // ESCAPE
                break;
            case 0x01F9: // CREATEPATTERNBRUSH
            case 0x0142: // DIBCREATEPATTERNBRUSH
                if( !selecting ) {
                    addObject( recordNumber, rec );
                }
                break;
            case 0x01F0: // DELETE OBJECT
                this.deleteObject( readShort() );
                break;
            case 0x0201: // SETBKCOLOR
                g.setColor( penColor );
                break;
            case 0x0209: // TEXTCOLOR
                textColor = winColor2javaColor( readInt() );
                g.setColor( textColor );
                break;
            case 0x020B: // Set Window Org
                logOrgY = readShort();
                logOrgX = readShort();
                break;
            case 0x020C: //  Set Window Extents
                logExtY = readShort();
                logExtX = readShort();
                if( logExtY < 0 ) {
                    negativeExtY = true;
                }
                if( logExtX < 0 ) {
                    negativeExtX = true;
                }
                if( !placeable || wmfWidth == 0 || wmfHeight == 0 ) {
                    wmfWidth = (short)Math.abs( logExtX );
                    wmfHeight = (short)Math.abs( logExtY );
                }
                break;
            case 0x0213: //LINETO
                y2 = readShort(); // y-Koordinate Endpunkt
                x2 = mapX( readShort() ); // x-Koordinate Endpunkt
                y2 = mapY( y2 );

                g.drawLine( curX, curY, x2, y2 ); // Linie in Java zeichnen 
                curX = x2;
                curY = y2;
                break;
            case 0x0214: //MOVETO
                y = readShort();
                x = mapX( readShort() );
                y = mapY( y );
                curX = x;
                curY = y;
                break;
            case 0x0234: //SELECTPALETTE
                readShort();
                break;
            case 0x02FA:
                if( !selecting ) {
                    addObject( recordNumber, rec );

                } else {
                    // CREATEPENINDIRECT structure
                    penStyle = readShort(); // wStyle
                    readShort(); // width.x
                    readShort(); // width.y, always 0

                    penColor = winColor2javaColor( readInt() ); // colorref
                    g.setColor( penColor );
                }
                break;

            case 0x02FB:
                if( !selecting ) {
                    addObject( recordNumber, rec );

                } else {
                    // CREATEFONTINDIRECT structure
                    float t = readShort();
                    short s3 = (short)t;
                    short s;
                    if( s3 < 0 ) {
                        s = (short)Math.round( s3 * -1 * destHeight / Math.abs( logExtY ) );
                    } else {
                        s = (short)(t / inch * 72);
                        if( s < 5 ) {
                            s = 9;
                        }
                    }
                    readShort(); // width
                    readShort(); // escapement
                    readShort(); // orientation

                    // Winj.Font-Weight: 	unspecified (0), thin (100), Dünn, 	extra light (200), ExtraLeicht, 
                    // light (300), Leicht, normal (400), mittel, medium (500), fett, semi bold (600), halbfett, bold (700), fett,  
                    // extra bold (800),ExtraFett, heavy (900), dick 
                    fontWeight = readShort();

                    byte[] italic = new byte[1];
                    readArray( italic );
                    short boolItalic = italic[0];
                    fontItalic = false;
                    if( boolItalic != 0 ) {
                        fontItalic = true;
                    }
                    byte[] remainingData = new byte[7];
                    readArray( remainingData );
                    new String( remainingData, 0 );
                    remainingData = new byte[32];
                    readArray( remainingData );
                    String fontName = new String( remainingData, 0 );

                    faceName = "Dialog";
                    if( fontName.startsWith( "Courier" ) ) {
                        faceName = "Courier";
                    } else if( fontName.startsWith( "MS Sans Serif" ) ) {
                        faceName = "Dialog";
                    } else if( fontName.startsWith( "Arial" ) ) {
                        faceName = "Helvetica";
                    } else if( fontName.startsWith( "Arial Narrow" ) ) {
                        faceName = "Helvetica";
                    } else if( fontName.startsWith( "Arial Black" ) ) {
                        faceName = "Helvetica";
                        fontWeight = 700;
                    } else if( fontName.startsWith( "Times New Roman" ) ) {
                        faceName = "TimesRoman";
                    } else if( fontName.startsWith( "Wingdings" ) ) {
                        faceName = "ZapfDingbats";
                    }

                    if( fontItalic ) {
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
                    g.setFont( new Font( faceName, fontStyle, s ) );
                }
                break;
            case 0x02FC:
                if( !selecting ) {
                    addObject( recordNumber, rec );
                } else {
                    brushStyle = readShort(); // wStyle
                    int brushColor = readInt(); // colorref

                    readShort(); // wHatch

                    // Set brush color
                    this.brushColor = winColor2javaColor( brushColor );
                    if( brushStyle > 0 ) { // 0 = BS_SOLID
                        drawFilled = false;
                    } else {
                        drawFilled = true;
                    }

                    g.setColor( this.brushColor );
                }
                break;
            case 0x0324: // POLYGON
                int numVertices = readShort();
                x2 = readShort(); // x-Koordinate Startpunkt
                y2 = readShort(); // y-Koordinate Startpunkt

                // Koordinaten manuell mappen
                pntPoly.addPoint( mapX( x2 ), mapY( y2 ) ); // SCALE for points!
                for( int i = 0; i < numVertices - 1; i++ ) {
                    x2 = readShort();
                    y2 = readShort();
                    pntPoly.addPoint( mapX( x2 ), mapY( y2 ) );
                }
                if( drawFilled ) {
                    g.setColor( brushColor );
                    g.fillPolygon( pntPoly );
                    if( penStyle == 6 ) { // PS_INSIDEFRAME
                        g.setColor( penColor );
                        g.drawPolygon( pntPoly );
                    }
                } else {
                    g.setColor( penColor );
                    g.drawPolygon( pntPoly );
                }
                break;
            case 0x0325: // POLYLINE
                numVertices = readShort();
                for( int i = 0; i < numVertices; i++ ) {
                    x2 = readShort();
                    y2 = readShort();
                    pntPoly.addPoint( mapX( x2 ), mapY( y2 ) );
                }
                g.setColor( penColor );
                g.drawPolyline( pntPoly.xpoints, pntPoly.ypoints, pntPoly.npoints );
                break;
            case 0x0418: // ELLIPSE
                y2 = readShort();
                x2 = readShort();
                y = readShort();
                x = mapX( readShort() );
                x2 = mapX( x2 );
                y = mapY( y );
                y2 = mapY( y2 );
                w = (short)Math.abs( x - x2 );
                h = (short)Math.abs( y - y2 );

                if( drawFilled ) {
                    g.setColor( brushColor );
                    g.fillOval( x, y, w, h );
                    if( penStyle != 5 ) {
                        g.setColor( penColor );
                        g.drawOval( x, y, w, h );
                    }
                } else {
                    g.setColor( penColor );
                    g.drawOval( x, y, w, h );
                }

                break;
            case 0x041B: // RECTANGLE
                y2 = readShort();
                x2 = readShort();
                y = readShort();
                x = mapX( readShort() );
                x2 = mapX( x2 );
                y = mapY( y );
                y2 = mapY( y2 );
                w = (short)Math.abs( x - x2 );
                h = (short)Math.abs( y - y2 );

                if( drawFilled ) {
                    g.setColor( brushColor );
                    g.fillRect( x, y, w, h );
                } else {
                    g.setColor( penColor );
                    g.drawRect( x, y, w, h );
                }
                break;
            case 0x0521: // TEXTOUT
                g.setColor( textColor );
                byte[] remainingData = new byte[readShort()];
                readArray( remainingData );
                position += remainingData.length & 1;

                String text = new String( remainingData, 0 );

                y2 = readShort();
                x2 = mapX( readShort() ); // Koordinaten manuell mappen
                y2 = mapY( y2 );
                g.drawString( text, x2, y2 );
                g.setColor( penColor );
                break;
            case 0x0538: // POLYPOLYGON
                int numPolygons = readShort();

                ObjectList vps = new ObjectList();
                // number of points of each polygon
                int[] nums = new int[numPolygons];
                for( int i = 0; i < numPolygons; i++ ) {
                    nums[i] = readShort();
                }

                for( int j = 0; j < numPolygons; j++ ) {
                    pntPoly = new Polygon();
                    int numPoints = (short)nums[j];
                    x2 = readShort(); // x-Koordinaten-Startpunkt
                    y2 = readShort(); // y-Koordinaten-Startpunkt
                    x2 = mapX( x2 );
                    y2 = mapY( y2 );
                    pntPoly.addPoint( x2, y2 );
                    for( int i = 0; i < numPoints - 1; i++ ) {
                        x = readShort();
                        y = readShort();

                        pntPoly.addPoint( mapX( x ), mapY( y ) );
                    }
                    pntPoly.addPoint( x2, y2 ); // close 
                    if( fill != 1 ) { // nonzero: sort polygons that contain others to the front
                        boolean sorted = false;
                        for( int i = 0; i < vps.size(); i++ ) {
                            Polygon vp = (Polygon)vps.elementAt( i );
                            if( contains( pntPoly, vp ) ) {
                                vps.insertElementAt( pntPoly, i );
                                sorted = true;
                                break;
                            }
                        }
                        if( !sorted ) {
                            vps.addElement( pntPoly );
                        }
                    } else {
                        vps.addElement( pntPoly );
                    }
                }
                Polygon pntPolyOut = null;
                for( int j = 0; j < vps.size(); j++ ) {
                    pntPoly = (Polygon)vps.elementAt( j );
                    if( drawFilled ) {
                        if( fill == 1 ) { // Evenodd
                            if( j % 2 == 0 ) {
                                pntPolyOut = pntPoly;
                                if( j < vps.size() - 1 ) {
                                    continue;
                                }
                            } else {
                                Polygon vpToFill = pntPoly;
                                for( int k = 0; k < vpToFill.npoints; k++ ) {
                                    pntPolyOut.addPoint( vpToFill.xpoints[k], vpToFill.ypoints[k] );
                                }
                                pntPoly = pntPolyOut;
                            }
                        }
                        g.setColor( brushColor );
                        g.fillPolygon( pntPoly );
                        if( penStyle != 5 ) {
                            g.setColor( penColor );
                            g.drawPolygon( pntPoly );
                        }

                    } else {
                        g.setColor( penColor );
                        g.drawPolygon( pntPoly );
                    }
                }
                break;
            case 0x06FF: // Create Region:
                if( !bCreateRegion ) {
                    setUnsupported( 0x06FF, 0 );
                    bCreateRegion = true;
                }
                if( !selecting ) {
                    addObject( recordNumber, rec );
                }
                break;

            case 0x0817: // Arc
            case 0x081A: // Pie
                int tmpStartAngle, dzEndAngle;
                y2 = readShort();
                x2 = readShort();
                y = readShort();
                x = readShort();
                short yBottom = readShort();
                short xRight = readShort();
                short yTop = readShort();
                short xLeft = readShort();

                tmpStartAngle = (int)(180.0 * getAngle( (xLeft + xRight) / 2, (yTop + yBottom) / 2, x, y ) / Math.PI); // Winkel von xa/ya
                dzEndAngle = (int)(180.0 * getAngle( (xLeft + xRight) / 2, (yTop + yBottom) / 2, x2, y2 ) / Math.PI); // Winkel von xb/yb
                dzEndAngle -= tmpStartAngle;

                x = mapX( xLeft );
                xRight = mapX( xRight );
                y2 = mapY( yTop );
                yBottom = mapY( yBottom );

                w = (short)Math.abs( xRight - x );
                h = (short)Math.abs( yBottom - y2 );

                if( rec.functionID == 0x0817 ) { // Arc
                    g.setColor( penColor );
                    g.drawArc( x, y2, w, h, tmpStartAngle, dzEndAngle );
                } else {
                    g.setColor( brushColor );
                    // Do Fill
                    g.fillArc( x, y2, w, h, tmpStartAngle, dzEndAngle );

                    if( penStyle == 6 ) { // PS_INSIDEFRAME
                        g.setColor( penColor );
                        g.drawArc( x, y2, w, h, tmpStartAngle, dzEndAngle );
                    }
                }

                break;

            case 0x0A32: // EXTTEXTOUT
                g.setColor( textColor );
                y2 = readShort();
                x2 = mapX( readShort() );
                y2 = mapY( y2 );
                int textLength = readShort();
                int options = readShort(); // options
                if( (options & 0x0006) != 0 ) { // ETO_OPAQUE or ETO_CLIPPED: rectangle follows
                    position += 8;
                }
                remainingData = new byte[textLength];
                readArray( remainingData );
                text = new String( remainingData, 0 );
                g.drawString( text, x2, y2 );
                g.setColor( penColor );
                break;
            case 0x0B41: //DibStretchBlt
                position += 20;

                //the bmpdecoder don't need the first 14 bytes

                BMPDecoder dec = new BMPDecoder( buffer, position - 14, rec.parsLength );
                Image bmp = dec.getImage( 100, 100 );
                g.drawImage( bmp, 0, 0, destWidth, destHeight, DecoderFactory.getObserver() );
                break;
            case 0x0f43: //StretchDIBits
                position += 8;

                dec = new BMPDecoder( buffer, position, rec.parsLength );
                bmp = dec.getImage( 100, 100 );
                g.drawImage( bmp, 0, 0, destWidth, destHeight, DecoderFactory.getObserver() );

                break;
            default:
                short id = rec.functionID;
                if( unrecognized == null ) {
                    unrecognized = new IntList();
                }
                if( unrecognized.indexOf( id ) == -1 ) {
                    unrecognized.addElement( id );
                }
        }

    } //listRecord        

    private ArrayList<Color> brushColors=new ArrayList<>();
    private ArrayList<Color> penColors=new ArrayList<>();
    private ArrayList<Color> textColors=new ArrayList<>();

    /** Push drawing context onto the save-stack */
    private void saveDC() {
    	brushColors.add(brushColor);
    	penColors.add(penColor);
    	textColors.add(textColor);
    }

    /** Pop drawing context from the save-stack */
    private void restoreDC() {
    	int n=penColors.size();
    	if (n==0)
    		return;
    	penColor=penColors.get(n-1);
    	textColor=textColors.get(n-1);
    	brushColor=brushColors.get(n-1);
    	penColors.remove(n-1);
    	textColors.remove(n-1);
    	brushColors.remove(n-1);
	}

    /** Add a new record to the object table */
    private void addObject( int key, Record rec ) {
        int i;

        // Add handle to list
        i = handles.indexOf( -1 );
        if( i != -1 ) {
            handles.setElementAt( key, i );
        } else {
            handles.addElement( key );
        }

        // Add record to table using key
        recordTable.put( new Integer( key ), rec );
    }

    /** Select a record from the object table */
    private Record selectObject( int recIndex ) {
        int key = handles.elementAt( recIndex );
        return (Record)recordTable.get( new Integer( key ) );
    }

    /** Delete record from the object table and free its handle */
    public void deleteObject( int recIndex ) {
        int key = handles.elementAt( recIndex );
        recordTable.remove( new Integer( key ) );
        handles.setElementAt( -1, recIndex );
    }

    //  Convert windows RGB values to java color
    private Color winColor2javaColor( int winColor ) {

        // Winj.Color values are in reverse order
        return new Color( (winColor) & 0xFF, (winColor & 0xFF00) >> 8, (winColor & 0xFF0000) >> 16 );
    }

    /** Returns true if p1 contains all of p2 */
    private boolean contains( Polygon p1, Polygon p2 ) {
        if( p1 == null ) {
            return false;
        }
        if( p2 == null ) {
            return true;
        }
        for( int i = 0; i < p2.npoints; i++ ) {
            if( !p1.contains( p2.xpoints[i], p2.ypoints[i] ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Notes that this image contains an unsupported record.
     * @param id the ID of the unsupported record
     * @param length number of parameter words to report
     */
    private void setUnsupported( int id, int length ) {
        if( unsupported == null ) {
            unsupported = new StringBuilder();
            unsupported.append( " unsup:" );
        }
        unsupported.append( " id=" ).append( Integer.toHexString( id ) );
        for( int i = 0; i < length; i++ ) {
            unsupported.append( ' ' ).append( readShort() );
        }
    }

    /***************************************************************
     * Records of the metafile
     **************************************************************/

    class Record {

        int size; //    Record size in words
        short functionID;
        int parsOffset;
        int parsLength;

        public Record( int recordSize, short recordID, int offset, int length ) {
            size = recordSize;
            functionID = recordID;
            parsOffset = offset;
            parsLength = length;
        }
    }

}
