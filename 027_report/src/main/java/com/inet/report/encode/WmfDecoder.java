/*
 * Parses a Windows metafile held in the inherited byte range and replays its records onto an ARGB
 * image. getScaledImage calls ensureImage, which first scans the header and collects a Record
 * (type, parameter offset, parameter size) for each record in readRecords. It then sizes the image
 * in setImageSize and passes the records in order to processRecord. All parsing shares the single
 * cursor pos, and drawing shares the current pen, brush and text colours, the window origin and
 * extent, and one Graphics. Object-defining records are only remembered on the first pass and are
 * applied when a later record selects their handle. Record types without a case are collected and
 * logged once at the end.
 */
package com.inet.report.encode;

import com.inet.report.ImageUtil;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.ColorList;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * Converts a windows meta file into an image.
 */
public final class WmfDecoder extends BinaryImage {

    /**
     * Absolute read index into bytes; readInt, readShort and readBytes advance it, and
     * processRecord resets it to each record's parameter offset.
     */
    private int pos;

    /**
     * Window origin, subtracted from every coordinate in mapX and mapY; currentX and currentY hold
     * the last mapped point used by the line-drawing record.
     */
    private short windowX = 0;
    private short windowY = 0;
    private short currentX = 0;
    private short currentY = 0;

    /**
     * Window extent set by record 524 and used as the divisor in mapX and mapY; the default 1
     * leaves coordinates unscaled apart from the image size factor.
     */
    private double scaleX = 1;
    private double scaleY = 1;

    /**
     * Logical size of the picture, taken from the placeable header's bounding box or from the
     * window extent record, and converted to pixels by setImageSize.
     */
    short extentX = 0;
    short extentY = 0;

    /**
     * Only read in setImageSize, where it allows the extent-based conversion when the caller gave
     * a size.
     */
    private boolean useTwipScale = true;
    // set when the records contain a window extent record (524)
    private boolean eof = false;
    /**
     * Version expected in palette records; a mismatch is only logged and parsing continues.
     */
    private int palVersion = 0x300;
    private int paletteCount;
    private int[] palette;

    /**
     * True once readRecords finds the key value at the start of the data.
     */
    private boolean placeable;
    private int imageWidth;
    private int imageHeight;
    /**
     * True when the caller passed a nonzero width and height, or after setImageSize has created an
     * image.
     */
    private boolean sizeKnown;
    /**
     * Keeps the conversion for a known size from running twice, because setImageSize can run from
     * the header, from ensureImage and from record 524.
     */
    private boolean scaled;
    private transient Image image;
    private Graphics graphics;
    /**
     * Logical units per inch, replaced by the value in the placeable header and used to turn
     * extents and font heights into pixels and points.
     */
    private int unitsPerInch = 1440;

    /**
     * Every record from readRecords in file order; the list index is also the key under which
     * object records are stored.
     */
    ObjectList records = new ObjectList();
    private Color penColor;
    private Color textColor;
    private Color brushColor;
    /**
     * First parameter of the pen record; the value 6 adds outlines to filled polygons and arcs,
     * and 5 suppresses outlines on ellipses and polygon sets.
     */
    private int polyFillMode;
    private int brushStyle;
    /**
     * True when the last applied brush record had style 0; shape records then fill with brushColor
     * instead of only outlining with penColor.
     */
    private boolean filled;
    private int fontStyle;
    private int fontWeight;
    private boolean italic;
    /**
     * handles and objects together map a handle number to a stored object Record: handles yields a
     * record index, and objects maps that index to the Record.
     */
    private IntList handles;
    private HashMap objects;
    /**
     * Distinct record types that had no case, created on first use; a non-null value triggers the
     * log message in ensureImage.
     */
    private IntList unsupported;
    private StringBuffer unsupportedLog;
    /**
     * Ensures record type 1791 is written to unsupportedLog only once however often it occurs.
     */
    private boolean reported1791;
    private String name;

    /**
     * Parallel stacks of saved colours; pushState adds to all three and popState removes from all
     * three, so their sizes stay equal.
     */
    ColorList brushStack;
    ColorList penStack;
    ColorList textStack;

    /**
     * Whether the blank image is created with ImageUtil instead of a BufferedImage.
     */
    private static boolean useGdImages = false;

    /**
     * Sets the same initial state as the other constructor, with no image data attached.
     */
    public WmfDecoder() {
        sizeKnown = false;
        placeable = false;
        scaleX = 1;
        scaleY = 1;
        windowX = 0;
        windowY = 0;

        unsupported = null;
        unsupportedLog = null;
        reported1791 = false;
        penColor = Color.black;
        textColor = Color.black;
        brushColor = Color.black;
        polyFillMode = 0;
        brushStyle = 0;
        filled = false;
        fontStyle = 0;
        fontWeight = 0;
        italic = false;
        pos = 0;
        handles = new IntList();
        objects = new HashMap();
        brushStack = new ColorList();
        penStack = new ColorList();
        textStack = new ColorList();
        image = null;
        unitsPerInch = 1440;
        extentX = 0;
        extentY = 0;
    }

    /**
     * Wraps the given bytes, offset and size; parsing is deferred until the first getScaledImage
     * call.
     */
    public WmfDecoder(byte data1[], int i, int j) {
        super(data1, i, j);

        sizeKnown = false;
        placeable = false;
        scaleX = 1;
        scaleY = 1;
        windowX = 0;
        windowY = 0;
        unsupported = null;
        unsupportedLog = null;
        reported1791 = false;
        penColor = Color.black;
        textColor = Color.black;
        brushColor = Color.black;
        polyFillMode = 0;
        brushStyle = 0;
        filled = false;
        fontStyle = 0;
        fontWeight = 0;
        italic = false;
        pos = 0;
        handles = new IntList();
        objects = new HashMap();
        brushStack = new ColorList();
        penStack = new ColorList();
        textStack = new ColorList();
        image = null;
        unitsPerInch = 1440;
        extentX = 0;
        extentY = 0;
    }

    /**
     * Must run in this order: rewind pos to the start of the data, read all records, size the
     * image, then replay the records, because drawing needs graphics and mapX/mapY need the final
     * imageWidth and imageHeight.
     */
    private synchronized void ensureImage(int i, int j) {
        pos = offset;
        imageWidth = i;
        imageHeight = j;
        // A zero width or height means the natural size derived from the metafile extent.
        if (i != 0 && j != 0) {
            sizeKnown = true;
        }
        readRecords();
        // When a window extent record was seen, the image is created while that record is
        // replayed; otherwise it is created here from the header extent.
        if (!eof) {
            setImageSize();
        }
        applyRecords();

        // Logs one message summarising a non-placeable file, the hex types with no case and any
        // entries from logUnsupported.
        if (!placeable || unsupported != null || unsupportedLog != null) {
            StringBuffer stringbuffer = new StringBuffer("wmfdec: ");
            if (!placeable) {
                stringbuffer.append("not placeable wmf\n");
            }
            if (unsupported != null) {
                stringbuffer.append("unrec:");
                for (int k = 0; k < unsupported.size(); k++) {
                    stringbuffer.append(' ');
                    stringbuffer.append(Integer.toHexString(unsupported.get(k)));
                }

            }
            if (unsupportedLog != null) {
                stringbuffer.append(unsupportedLog);
            }
            ReportViewerSupport.logMessage(stringbuffer.toString());
        }
    }

    /**
     * Derives the pixel size and creates a white image. Unknown size: placeable 2880 units at 1440
     * per inch gives 2880*96/1440 = 192 px; non-placeable uses the extent as is. Known size: the
     * caller's size is replaced once, e.g. 2880*1440/(1440*15) = 192 for placeable, or 3000/15 =
     * 200 for non-placeable.
     */
    private void setImageSize() {
        if (!sizeKnown) {
            if (placeable) {
                imageWidth = (int)(((long)extentX * 96L) / (long)unitsPerInch);
                imageHeight = (int)(((long)extentY * 96L) / (long)unitsPerInch);
            } else {
                imageWidth = extentX;
                imageHeight = extentY;
            }
        } else if(useTwipScale && !scaled) {
            if (placeable) {
                imageWidth = (int)(((long)extentX * 1440L) / (long)(unitsPerInch*15));
                imageHeight = (int)(((long)extentY * 1440L) / (long)(unitsPerInch*15));
            } else {
                imageWidth = (int)(((long)extentX) / 15L);
                imageHeight = (int)(((long)extentY) / 15L);
            }
            scaled = true;
         }
        // With useGdImages the blank image comes from ImageUtil, and its graphics are fetched
        // further down; otherwise the BufferedImage is filled white here.
        if(useGdImages) {
            image = ImageUtil.createBlankImage(imageWidth, imageHeight);
        } else {
            image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
            graphics = image.getGraphics();
            graphics.setColor(Color.white);
            graphics.fillRect(0, 0, imageWidth, imageHeight);
        }
        // A null image returns early, leaving sizeKnown unchanged so that a later call can try
        // again.
        if (image == null) {
            ReportViewerSupport.logMessage(new StringBuffer().append("setImageSize: null image w: ").append(imageWidth).append("  h: ").append(imageHeight).toString());
            return;
        }
        if(useGdImages) {
            graphics = image.getGraphics();
        }
        if (graphics == null) {
            ReportViewerSupport.logMessage(new StringBuffer().append("null graphics w: ").append(imageWidth).append("  h: ").append(imageHeight).toString());
        }
        sizeKnown = true;
        return;
    }

    /**
     * Reads the file header, then walks the records. Each record starts with a 4-byte size in
     * 16-bit words and a 2-byte function number; the parameters are size*2-6 bytes, so size 5
     * gives 4 parameter bytes. A function of 0 ends the scan.
     */
    private void readRecords() {
        int i = readInt();
        // The key value marks a placeable header carrying a bounding box and units per inch.
        if (i == 0x9AC6CDD7) {
            placeable = true;
            // Skips 2 bytes, then reads the bounding box; the extent is the absolute difference of
            // opposite edges, so 0 and 2880 give 2880.
            pos += 2;
            short word0 = readShort();
            short word1 = readShort();
            short word2 = readShort();
            short word3 = readShort();
            extentX = (short)Math.abs(word0 - word2);
            extentY = (short)Math.abs(word1 - word3);
            unitsPerInch = readShort();
            setImageSize();
            // Skips the last 6 bytes of the placeable header and then the 18-byte header that
            // follows it, leaving pos on the first record.
            pos += 6;
            pos += 6;
            pos += 12;
        } else {
            // Without a placeable header, the first int plus these reads consume the same 18-byte
            // header, so both branches end at the first record.
            readShort();
            readInt();
            readShort();
            readInt();
            readShort();
        }
        while (true) {
            int j = readInt();
            short function = readShort();
            if (function == 0) {
                return;
            }
            // A size under 3 words cannot hold its own 6-byte prefix, so scanning stops and the
            // records found so far are kept.
            if (j < 3) {
                ReportViewerSupport.logMessage(new StringBuffer().append("Number of pars ").append(j).toString());
                return;
            }
            int k = ((j * 2) - 6);
            // pos already points past the 6-byte prefix, so the Record keeps the offset of its
            // parameters.
            records.add(new Record(j, function, pos, k));
            if (function == 524) {
                eof = true;
            }
            // Skips the parameters; they are only decoded later in processRecord.
            pos += k;
        }
    }

    /**
     * Reads a little-endian 32-bit value, e.g. bytes 01 02 03 04 give 0x04030201; any failure such
     * as reading past the array is logged and rethrown as a RuntimeException.
     */
    private int readInt() {
        int i;
        try {
            i = (int)((bytes[pos + 3] << 24) | ((bytes[pos + 2] & 0xFF) << 16) | ((bytes[pos + 1] & 0xFF) << 8) | (bytes[pos] & 0xFF));
        } catch(Throwable throwable) {
            ReportViewerSupport.logTrace(throwable);
            throw new RuntimeException("ind3ex");
        }
        pos += 4;
        return i;
    }

    /**
     * Little-endian signed 16-bit read; the high byte keeps its sign, so FF FF gives -1.
     */
    private short readShort() {
        int i = ((bytes[pos + 1] << 8 | bytes[pos] & 0xff));
        pos += 2;
        return (short)i;
    }

    private void readBytes(byte abyte0[]) {
        System.arraycopy(bytes, pos, abyte0, 0, abyte0.length);
        pos += abyte0.length;
    }

    /**
     * Maps a logical x to a pixel: (x - windowX) * imageWidth / scaleX, rounded and cut to short.
     * With origin 0, extent 2880 and width 192, x = 1440 maps to 96; a negative extent mirrors the
     * axis.
     */
    private short mapX(short word0) {
        int i = (short)Math.round(((int)word0 - windowX) * imageWidth / scaleX);
        return (short)i;
    }

    /**
     * Same mapping as mapX for y, using windowY, imageHeight and scaleY.
     */
    private short mapY(short word0) {
        int i = (short)Math.round(((int)word0 - windowY) * imageHeight / scaleY);
        return (short)i;
    }

    /**
     * Renders the image with the given size, or in its natural size if a dimension is 0.
     */
    public final Image getScaledImage(int imgwidth, int imgheight) {
        // Renders only on the first call; later calls return the cached image whatever size they
        // ask for.
        if (image == null) {
        	ensureImage(imgwidth, imgheight);
        	
            // Waits until the image is fully loaded; an interrupt or a load error discards the
            // image.
            MediaTracker mediatracker = new MediaTracker(ImageDecoders.getComponent());
            mediatracker.addImage(image, 0);
            try {
                mediatracker.waitForAll();
            } catch(InterruptedException interruptedexception) {
                image = null;
                return null;
            }
            if (mediatracker.isErrorAny()) {
                ReportViewerSupport.logMessage(new StringBuffer().append("err: ").append(mediatracker.statusID(0, false)).toString());
                image = null;
            }
        }
        // When rendering failed, a placeholder built from name is returned, sized to the request
        // when both dimensions are nonzero.
        if (image == null) {
            if (imgwidth != 0 && imgheight != 0)
                return ImageDecoders.createTextBox(name, imgwidth, imgheight);
            else {
                return ImageDecoders.createTextImage(name);
            }
        }
        return image;
    }

    /**
     * Renders the image with the given size.
     */
    public final Image renderImage(int imgwidth, int imgheight) {
        return getScaledImage(imgwidth, imgheight);
    }

    /**
     * Resets the fill state and passes each record's list index, which becomes the key for object
     * records stored during this pass.
     */
    private void applyRecords() {
        Record record = null;
        filled = false;
        for (int i = 0; i < records.size(); i++) {
            record = (Record)records.get(i);
            processRecord(record, false, i);
        }
    }

    /**
     * Angle in radians of the point (x2, y2) as seen from (x1, y1).
     */
    private static double angle(int x1, int y1, int x2, int y2) {
        double distance = Math.sqrt((x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2));
        double asine = Math.asin((y2 - y1) / distance);
        if (x2 - x1 < 0)
            asine = Math.PI - asine;
        return asine;
    }

    /**
     * Rewinds pos to the record's parameters and acts on its type. With store false, object
     * records (palette, pen, font, brush, 1791) are only remembered; the selection record
     * re-enters with store true to apply them.
     */
    private synchronized void processRecord(Record record, boolean store, int object_index) {
        pos = record.offset;

        switch(record.type) {
            case 30:
                // Saves the three current colours.
                pushState();
                break;

            case 53:
                readShort();
                break;

            case 247: {
                // Palette: a short version, a short count, then count ints kept in palette.
                if (!store) {
                    storeObject(object_index, record);
                    break;
                }
                short version = readShort();
                if (version != palVersion)
                    ReportViewerSupport.logMessage(new StringBuffer().append("** ListRecord Error: palVersion = ").append(version).toString());
                paletteCount = readShort();
                palette = new int[paletteCount];
                for (int i = 0; i < paletteCount; i++)
                    palette[i] = readInt();

                break;
            }

            case 259: {
                short mapMode = readShort();
                ReportViewerSupport.logDebug(new StringBuffer().append("mapMode=").append(mapMode).toString());
                break;
            }

            case 260:
                readShort();
                break;

            case 262:
                readShort();
                break;

            case 263:
                // Writes the record's first parameter to the unsupported log.
                logUnsupported(record.type, 1);
                break;

            case 295:
                popState();
                break;

            case 301: {
                // select a stored object and apply it
                short handle = readShort();
                // The handle is mapped through handles and objects to the stored Record; the
                // nested call moves pos, which is harmless because this case ends right after.
                processRecord(getObject(handle), true, handle);
                break;
            }

            case 302:
                break;

            case 496: {
                // Drops the object stored for this handle so it can no longer be selected.
                short handle = readShort();
                deleteObject(handle);
                break;
            }

            case 513:
                graphics.setColor(penColor);
                break;

            case 521:
                // Colour ints are read in the byte order that toColor expects.
                textColor = toColor(readInt());
                graphics.setColor(textColor);
                break;

            case 522:
                break;

            case 523:
                // The record stores y before x, so the reads follow that order.
                windowY = readShort();
                windowX = readShort();
                break;

            case 524:
                // Sets the divisor for mapX and mapY; when no usable placeable extent exists, the
                // extent also sizes and creates the image here.
                scaleY = readShort();
                scaleX = readShort();
                if (!placeable || (extentX == 0) || (extentY == 0)) {
                    extentX = (short)Math.abs(scaleX);
                    extentY = (short)Math.abs(scaleY);
                    setImageSize();
                }
                break;

            // Draws from the current point to the mapped target and makes the target the new
            // current point.
            case 531: {
                short y = readShort();
                short x = readShort();
                y = mapY(y);
                x = mapX(x);
                graphics.drawLine(currentX, currentY, x, y);
                currentX = x;
                currentY = y;
                break;
            }

            // Moves the current point without drawing.
            case 532: {
                short y = readShort();
                short x = readShort();
                y = mapY(y);
                x = mapX(x);
                currentX = x;
                currentY = y;
                break;
            }

            case 564:
                readShort();
                break;

            case 762:
                if (!store) {
                    storeObject(object_index, record);
                    break;
                }
                // Pen: polyFillMode comes from the first short, two shorts are skipped, and the
                // colour becomes the drawing colour.
                polyFillMode = readShort();
                readShort();
                readShort();
                penColor = toColor(readInt());
                graphics.setColor(penColor);
                break;

            case 763: {
                if (!store) {
                    storeObject(object_index, record);
                    break;
                }
                float f;
                // Font height: a negative value is scaled like a y distance, e.g. -200 with
                // imageHeight 192 and scaleY 2880 gives 13; a positive value is converted to
                // points, e.g. 240/1440*72 = 12, and results under 5 become 9.
                short fontSize = (short)(f = readShort());
                if (fontSize < 0) {
                    fontSize = (short)Math.round(fontSize * -1 * imageHeight / scaleY);
                } else {
                    f /= unitsPerInch;
                    fontSize = (short)(f * 72F);
                    if (fontSize < 5)
                        fontSize = 9;
                }
                readShort();
                readShort();
                readShort();
                fontWeight = readShort();
                // One italic byte, 7 skipped attribute bytes, then a 32-byte face name decoded
                // byte by byte with a zero high byte; trailing zero bytes stay in the string but
                // do not affect startsWith.
                byte[] italicFlag = new byte[1];
                readBytes(italicFlag);
                short italicValue = italicFlag[0];
                italic = false;
                if (italicValue != 0)
                    italic = true;
                byte[] attributes = new byte[7];
                readBytes(attributes);
                byte[] faceName = new byte[32];
                readBytes(faceName);
                String face = new String(faceName, 0);
                String fontName = "Dialog";
                if (face.startsWith("Courier"))
                    fontName = "Courier";
                else
                if (face.startsWith("MS Sans Serif"))
                    fontName = "Dialog";
                else
                if (face.startsWith("Arial Narrow"))
                    fontName = "Helvetica";
                else
                if (face.startsWith("Arial Black")) {
                    fontName = "Helvetica";
                    fontWeight = 700;
                } else
                if (face.startsWith("Arial"))
                    fontName = "Helvetica";
                else
                if (face.startsWith("Times New Roman"))
                    fontName = "TimesRoman";
                else
                if (face.startsWith("Wingdings"))
                    fontName = "ZapfDingbats";
                // Style values follow java.awt.Font: 0 plain, 1 bold, 2 italic, 3 bold italic; a
                // weight of 700 or more counts as bold.
                if (italic) {
                    fontStyle = 2;
                    if (fontWeight >= 700)
                        fontStyle = 3;
                } else {
                    fontStyle = 0;
                    if (fontWeight >= 700)
                        fontStyle = 1;
                }
                graphics.setFont(new Font(fontName, fontStyle, fontSize));
                break;
            }

            case 764: {
                if (!store) {
                    storeObject(object_index, record);
                    break;
                }
                // Brush: style 0 turns filling on and any other style turns it off.
                brushStyle = readShort();
                int color = readInt();
                readShort();
                brushColor = toColor(color);
                if (brushStyle > 0) {
                    filled = false;
                } else {
                    filled = true;
                }
                graphics.setColor(brushColor);
                break;
            }

            case 804: {
                // Count, then x,y pairs; the first pair is read outside the loop, so a count of 0
                // still consumes one point.
                Polygon polygon = new Polygon();
                short count = readShort();
                short x = readShort();
                short y = readShort();
                polygon.addPoint(mapX(x), mapY(y));
                for (int i = 0; i < count - 1; i++) {
                    x = readShort();
                    y = readShort();
                    polygon.addPoint(mapX(x), mapY(y));
                }

                if (filled) {
                    graphics.setColor(brushColor);
                    graphics.fillPolygon(polygon);

                    // Mode 6 adds a pen outline over the filled area.
                    if( polyFillMode == 0x0006) {
                        graphics.setColor( penColor );
                        graphics.drawPolygon( polygon );
                    }

                } else {
                    graphics.setColor(penColor);
                    graphics.drawPolygon(polygon);
                }
                break;
            }

            case 805: {
                // Count, then x,y pairs joined as an open line in the pen colour, which must
                // already be set on graphics.
                Polygon polygon = new Polygon();
                short count = readShort();
                for (int i = 0; i < count; i++) {
                    short x = readShort();
                    short y = readShort();
                    polygon.addPoint(mapX(x), mapY(y));
                }

                graphics.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
                break;
            }

            case 1048: {
                // Parameters come in reverse order (bottom, right, top, left); width and height
                // are absolute differences of mapped edges, so flipped boxes still draw.
                short bottom = readShort();
                short right = readShort();
                short top = readShort();
                short left = mapX(readShort());
                short mappedRight = mapX(right);
                short mappedTop = mapY(top);
                short mappedBottom = mapY(bottom);
                short width = (short)Math.abs(mappedRight - left);
                short height = (short)Math.abs(mappedBottom - mappedTop);
                if (filled) {
                    graphics.setColor(brushColor);
                    graphics.fillOval(left, mappedTop, width, height);
                    // Filled ellipses get a pen outline unless polyFillMode is 5.
                    if (polyFillMode != 0x0005) {
                        graphics.setColor(penColor);
                        graphics.drawOval(left, mappedTop, width, height);
                    }
                } else {
                    graphics.setColor(penColor);
                    graphics.drawOval(left, mappedTop, width, height);
                }
                break;
            }

            case 1051: {
                short bottom = readShort();
                short right = readShort();
                short top = readShort();
                short left = mapX(readShort());
                short mappedRight = mapX(right);
                short mappedTop = mapY(top);
                short mappedBottom = mapY(bottom);
                short width = (short)Math.abs(mappedRight - left);
                short height = (short)Math.abs(mappedBottom - mappedTop);

                // Filled rectangles get no outline.
                if (filled) {
                    graphics.setColor(brushColor);
                    graphics.fillRect(left, mappedTop, width, height);
                } else {
                    graphics.setColor(penColor);
                    graphics.drawRect(left, mappedTop, width, height);
                }
                break;
            }

            case 1313: {
                graphics.setColor(textColor);
                short count = readShort();
                // The text length is padded to even, so count 5 reads 6 bytes, and the padding
                // byte is kept in the string; the position follows.
                byte[] text = new byte[(count + 1) & ~1];
                readBytes(text);
                String s = new String(text, 0);
                short y = readShort();
                short x = mapX(readShort());
                y = mapY(y);
                graphics.drawString(s, x, y);
                graphics.setColor(penColor);
                break;
            }

            case 1336: {
                // A polygon count, all point counts, then the points; each polygon is closed by
                // repeating its first point.
                short polygonCount = readShort();
                ObjectList polygons = new ObjectList();
                int[] pointCounts = new int[polygonCount];
                for (int i = 0; i < polygonCount; i++)
                    pointCounts[i] = readShort();

                for (int i = 0; i < polygonCount; i++) {
                    Polygon polygon = new Polygon();
                    short points = (short)pointCounts[i];
                    short x = readShort();
                    short y = readShort();
                    short firstX = mapX(x);
                    short firstY = mapY(y);
                    polygon.addPoint(firstX, firstY);
                    for (int j = 0; j < points - 1; j++) {
                        x = readShort();
                        y = readShort();
                        polygon.addPoint(mapX(x), mapY(y));
                    }

                    // close the polygon
                    polygon.addPoint(firstX, firstY);
                    polygons.add(polygon);
                }

                Polygon combined = null;
                for (int i = 0; i < polygons.size(); i++) {
                    Polygon current = (Polygon)polygons.get(i);
                    // When filled, an even-index polygon becomes the base and the next odd one is
                    // appended to it and filled together. With 3 polygons, 0 and 1 are drawn as
                    // one shape and polygon 2, having no partner, is drawn alone.
                    if (filled) {
                        if (i % 2 == 0) {
                            combined = current;
                            if (i < polygons.size() - 1)
                                continue;
                        } else {
                            for (int j = 0; j < current.npoints; j++)
                                combined.addPoint(
                                        current.xpoints[j],
                                        current.ypoints[j]);

                            current = combined;
                        }
                        graphics.setColor(brushColor);
                        graphics.fillPolygon(current);
                        // Mode 5 leaves combined shapes without a pen outline.
                        if (polyFillMode == 0x0005)
                            continue;
                        graphics.setColor(penColor);
                    } else {
                        graphics.setColor(penColor);
                    }
                    graphics.drawPolygon(current);
                }
                break;
            }

            case 1574:
                break;

            case 1791:
                // Logged once, then stored like an object record but never applied.
                if (!reported1791) {
                    logUnsupported(1791, 0);
                    reported1791 = true;
                }
                if (!store) {
                    storeObject(object_index, record);
                    break;
                }
                break;

            case 2071:
            case 2074: {
                // Arc parameters in reverse order: end point, start point, then the bounding box.
                // Angles are measured in logical units from the box centre, so a start at angle 0
                // and an end at π/2 become 0 and 90 degrees with an extent of 90.
                short yEnd = readShort();
                short xEnd = readShort();
                short yStart = readShort();
                short xStart = readShort();
                short bottom = readShort();
                short right = readShort();
                short top = readShort();
                short left = readShort();
                double startAngle = angle(((left + right) / 2), ((top + bottom) / 2), xStart, yStart);
                double endAngle = angle(((left + right) / 2), ((top + bottom) / 2), xEnd, yEnd);

                int start = (int)(180D * startAngle / 3.1415926535897931D);
                int end = (int)(180D * endAngle / 3.1415926535897931D);
                int extent = end - start;

                short x = mapX(left);
                short mappedRight = mapX(right);
                short y = mapY(top);
                short mappedBottom = mapY(bottom);
                short width = (short)Math.abs(mappedRight - x);
                short height = (short)Math.abs(mappedBottom - y);
                // 2071 draws the arc outline; 2074 fills the pie, with an outline added in mode 6.
                if(record.type == 2071) {
                    graphics.setColor(penColor);
                    graphics.drawArc(x, y, width, height, start, extent);
                } else {
                    graphics.setColor(brushColor);
                    graphics.fillArc(x, y, width, height, start, extent);
                    if(polyFillMode == 0x0006) {
                        graphics.setColor(penColor);
                        graphics.drawArc(x, y, width, height, start, extent);
                    }
                }
                break;
            }

            case 2610: {
                graphics.setColor(textColor);
                // Position, length and options; when either option bit 0x0006 is set, an 8-byte
                // rectangle precedes the text, and the length is used without padding.
                short y = readShort();
                short x = mapX(readShort());
                y = mapY(y);
                short count = readShort();
                short options = readShort();
                if ((options & 0x0006) != 0)
                    pos += 8; // clipping rectangle
                byte[] text = new byte[count];
                readBytes(text);
                String s = new String(text, 0);
                graphics.drawString(s, x, y);
                graphics.setColor(penColor);
                break;
            }

            case 2881: {
                // Skips 20 bytes and starts the bitmap decoder 14 bytes earlier, 6 bytes past the
                // parameter start, then stretches the result over the whole image.
                pos += 20;
                Image bitmap = new BmpDecoder(bytes, pos - 14, record.size).decode();
                graphics.drawImage(bitmap, 0, 0, imageWidth, imageHeight, ImageDecoders.getComponent());
                break;
            }

            case 3907: {
                // Skips 8 parameter bytes and decodes the bitmap from there, stretched over the
                // whole image.
                pos += 8;
                Image bitmap = new BmpDecoder(bytes, pos, record.size).decode();
                graphics.drawImage(bitmap, 0, 0, imageWidth, imageHeight, ImageDecoders.getComponent());
                break;
            }

            default:
                // Each type without a case is recorded once in unsupported for the summary in
                // ensureImage.
                if (unsupported == null)
                    unsupported = new IntList();
                if (unsupported.indexOf(record.type) == -1)
                    unsupported.add(record.type);
                break;
            }
    }

    private void pushState() {
        brushStack.add(brushColor);
        penStack.add(penColor);
        textStack.add(textColor);
    }

    private void popState() {
        // An empty stack leaves the colours unchanged; otherwise the newest saved set is restored
        // and removed from all three stacks.
        int i = penStack.size();
        if (i == 0)
            return;
        penColor = penStack.get(i - 1);
        textColor = textStack.get(i - 1);
        brushColor = brushStack.get(i - 1);
        penStack.remove(i - 1);
        textStack.remove(i - 1);
        brushStack.remove(i - 1);
    }

    private void storeObject(int index, Record rec) {
        int j = index;
        // The record is kept in objects under its record index; handles gets an entry for it,
        // using the set branch instead of appending when it already holds a -1 entry.
        int k = handles.indexOf(-1);
        if (k != -1)
            handles.set(j, k);
        else
            handles.add(j);
        objects.put(new Integer(j), rec);
    }

    /**
     * Resolves a handle to a record index through handles and looks up the Record; a deleted or
     * never-stored entry yields whatever objects holds, usually null.
     */
    private Record getObject(int i) {
        Integer integer1 = new Integer(handles.get(i));
        return (Record)objects.get(integer1);
    }

    private void deleteObject(int i) {
        // Removes the object stored for the handle and writes -1 into handles, which storeObject
        // later looks for.
        Integer integer = new Integer(handles.get(i));
        objects.remove(integer);
        handles.set(-1, i);
    }

    private static Color toColor(int i) {
        // The low byte is red, the next green, the next blue, and the top byte is ignored;
        // 0x0000FF gives pure red.
        return new Color(i & 0xff, (i & 0xff00) >> 8, (i & 0xff0000) >> 16);
    }

    /**
     * Appends the hex type and j shorts read from pos, consuming them; type 263 with j = 1 appends
     * " id=107" followed by the parameter value.
     */
    private void logUnsupported(int i, int j) {
        if (unsupportedLog == null) {
            unsupportedLog = new StringBuffer();
            unsupportedLog.append(" unsup:");
        }
        unsupportedLog.append(" id=");
        unsupportedLog.append(Integer.toHexString(i));
        for (int k = 0; k < j; k++) {
            unsupportedLog.append(' ');
            unsupportedLog.append(readShort());
        }

    }

    /**
     * A meta file record: its function number, the offset of its parameters and their size in bytes.
     */
    final class Record {

        /**
         * The parameter count is accepted but not kept; type, offset and size are enough to replay
         * the record later.
         */
        public Record(int paramCount, short type, int offset, int size) {
            this.type = type;
            this.offset = offset;
            this.size = size;
        }

        short type;
        int offset;
        int size;

    }

}
