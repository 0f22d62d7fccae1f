/*
 * Serializes a rendered report into a tagged binary record stream held in ByteWriter buffers,
 * acting both as the report context that places sections and elements and as the Canvas2 that
 * charts and layout chunks draw through. writeElement only registers an element's fonts, colours
 * and brushes. The font, colour and brush tables are written once, by writeStream for the
 * top-level report, and records refer to them only by index. Drawing methods append records to
 * pendingBuffer, offsetting coordinates by columnOffset, depth2/depth3, paperWidth/pageWidth and
 * mostly currentY, and a tag-23 end record closes each element group. Subreports share their
 * parent's tables, and section start positions and save points let callers truncate output that
 * must be discarded.
 */
package com.inet.report;

import com.inet.report.encode.EncodedImage;
import com.inet.report.encode.ImageDecoders;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.ImageItem;
import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.LayoutTextItem;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextRun;
import com.inet.report.list.ByteArrayList;
import com.inet.report.list.IntList;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.LayoutCell;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Every lookup table here deduplicates by content, so each distinct font key, brush key or TextRun
 * is stored once and the records carry only its index.
 */
final class ReportRecordRenderer extends DocumentContext implements Canvas2 {

    /**
     * Scratch buffer in which registerFont assembles name, size, style and a trailing zero int
     * before searching fontTable for an identical entry.
     */
    private final ByteWriter fontBuffer = new ByteWriter( 50 );

    /**
     * Scratch buffer in which countRows assembles a border brush key from line styles, shadow
     * offset, margins and one property bit.
     */
    private ByteWriter elementBuffer = new ByteWriter( 15 );

    /**
     * Serialized font entries; an entry's position is the font index written into text records.
     * Shared by reference with duplicates and subreports.
     */
    private transient ByteArrayList fontTable;

    /**
     * Maps a TextRun to the Integer font index registerFont returned for it, so repeated formats
     * skip rebuilding and searching the font key.
     */
    private transient HashMap imageIndexCache;

    /**
     * Brush entries, both border keys from countRows and fill patterns from getBrushIndex; the
     * position is what line, box and fill records store.
     */
    private transient ByteArrayList brushTable;

    /**
     * Offset in pendingBuffer where the current section's output began; enterSection truncates
     * back to it and writeSectionBox inserts there.
     */
    private transient int sectionStartPos;

    /**
     * Markers queued by drawShape while an element is laid out, drawn and cleared by
     * writeSummaries; null when none are pending.
     */
    private transient ArrayList pendingMarkers;

    /**
     * savedPrefix holds the last list number written by drawShape with its trailing dot;
     * currentPrefix is the copy that ListChunk end items trim one dotted level at a time.
     */
    private transient String savedPrefix = "", currentPrefix = "";

    /**
     * Lays out element content and calls back into drawLayoutItem; created anew by each initialize
     * call.
     */
    private transient LayoutHelper pageLayout;

    /**
     * Fill pattern used by fillRect, 15 bytes long like the patterns getBrushIndex builds, with
     * the first four set to 1.
     */
    private static final byte[] defaultPattern = {
            1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * The copy shares this renderer's font, brush and colour tables and TextRun cache, so indices
     * registered through either resolve in the same tables.
     */
    final ReportContext duplicate() {
        return new ReportRecordRenderer( this );
    }

    /**
     * Assigns the same table objects rather than copies, so entries added through the duplicate
     * appear in this renderer's tables.
     */
    private ReportRecordRenderer( final ReportRecordRenderer renderer ) {
        super( renderer );
        fontTable = renderer.fontTable;
        imageIndexCache = renderer.imageIndexCache;
        brushTable = renderer.brushTable;
        crossTabLayout = renderer.crossTabLayout;
    }

    /**
     * Starts with empty tables; initialize replaces them again for a top-level report or links
     * them to the parent's for a subreport.
     */
    public ReportRecordRenderer( final Engine engine ) {
        setEngine( engine );
        brushTable = new ByteArrayList();
        fontTable = new ByteArrayList();
        imageIndexCache = new HashMap();
        crossTabLayout = new IntList();
    }

    /**
     * Registers the element's border brush, back and fore colours and fonts without writing any
     * record, and always returns null. Type 36 is handled as a single-font FieldElement; every
     * other element is cast to Text, and each font element of each paragraph is registered.
     */
    final Object writeElement( final Element arg0, final CancelException arg1 ) {
        countRows( arg0 );
        colorIndex( arg0.evaluateBackColor( this ) );
        colorIndex( arg0.evalForeColor( this ) );
        Paragraph p;
        if( arg0.elementType == 36 ) {
            final FieldElement f = (FieldElement)arg0;
            getFontIndex( f );
            colorIndex( f.evalFontColor( this ) );
            return null;
        }
        final Text t = (Text)arg0;
        for( int i = 0; i < t.paragraphs.length; i++ ) {
            p = t.paragraphs[i];
            for( int j = 0; j < p.elements.length; j++ ) {
                final AbstractFontElement a = p.elements[j];
                getFontIndex( a );
                colorIndex( a.evalFontColor( this ) );
            }
        }
        return null;
    }

    /**
     * Must run before drawing: it creates the layout helper and picks the tables. The top-level
     * report (subreportId 0) starts with empty tables; a subreport reuses its parent's, so the
     * indices in its records match the tables that only the top-level writeStream emits.
     */
    final void initialize() {
        pageLayout = LayoutHelper.create( this );
        if( subreportId == 0 ) {
            fontTable = new ByteArrayList();
            brushTable = new ByteArrayList();
            imageIndexCache = new HashMap();
            crossTabLayout = new IntList();
        } else {
            final ReportRecordRenderer rc = (ReportRecordRenderer)getParent2();
            fontTable = rc.fontTable;
            imageIndexCache = rc.imageIndexCache;
            brushTable = rc.brushTable;
            crossTabLayout = rc.crossTabLayout;
        }
    }

    /**
     * Top-level output starts with tag 1, a font auto-scaling flag, a zero int, then tag 5 with
     * page geometry, the section count minus one and the font, colour and brush tables. The first
     * two geometry ints, leftMargin-paperWidth-paperHeight and rightMargin-pageWidth-pageHeight,
     * are the same bounds drawLine clamps top-level coordinates to. Subreports write no header, as
     * their indices point into the parent's tables.
     */
    final void writeStream() {
        if( subreportId == 0 ) {
            lock.write( 1 );
            lock.writeInt( ReportViewerSupport.isFontAutoScaling() ? 1 : 0 );
            lock.writeInt( 0 );
            lock.write( 5 );
            lock.writeInt( leftMargin - paperWidth - paperHeight );
            lock.writeInt( rightMargin - pageWidth - pageHeight );
            lock.writeInt( paperWidth );
            lock.writeInt( pageWidth );
            lock.writeInt( paperHeight );
            lock.writeInt( pageHeight );
            lock.write( bottomMargin );
            lock.writeInt( sectionList.size() - 1 );
            writeFontTable( lock );
            writeColorTable( lock );
            writeBrushTable( lock );
            pendingBuffer.append( lock );
            lock.write( 0 );
        } else {
            pendingBuffer.append( lock );
        }
        if( subreportId == 0 ) {
            // The same patch closeRecord applies to a section record: a short 5 written nine bytes
            // before the end, done only for top-level output.
            lock.patchShort( lock.size() - 9, 5 );
        }
        writeBuffer( lock, currentY );
    }

    /**
     * Replays the row selection in order. Adjacent entries with the same savedLeft share one
     * section record: when the index changes, the previous record is closed and stored back into
     * sectionList and the new one is loaded into pendingBuffer. Example: savedLeft 2, 2, 5 opens
     * record 2, renders twice, closes it, opens 5, renders once, and the final closeRecord stores
     * 5. A later entry for an earlier index reloads that stored record and extends it.
     */
    final void writeRecords() {
        if( getRowSelection() == null ) {
            return;
        }
        // The lock is also released when an ArrayIndexOutOfBoundsException ends the loop early,
        // because that exception is caught before setLocked(false).
        setLocked( true );
        // Computed once and passed unchanged to each renderFor call.
        final int x = printWidth - printHeight;
        CancelException cx;
        // -1 means no record is open; closeRecord ignores negative indices, so the first change
        // only opens a record.
        int current = -1;
        final int l = getRowSelection().size();
        try {
            for( int i = 0; i < l; i++ ) {
                cx = (CancelException)getRowSelection().get( i );
                // Entries without an element neither switch records nor render.
                if( cx.element == null ) {
                    continue;
                }
                if( cx.savedLeft != current ) {
                    closeRecord( pendingBuffer, current );
                    writeIndexedRecord( pendingBuffer, current = cx.savedLeft );
                }
                cx.renderFor( x );
            }
            closeRecord( pendingBuffer, current );
        } catch( final ArrayIndexOutOfBoundsException e ) {
            // ignore
        }
        setLocked( false );
    }

    /**
     * Moves the section mark to the current output end, so later truncation or background
     * insertion starts after the finished section.
     */
    final void markSectionDone( final Section arg0, final int arg1 ) {
        super.markSectionDone( arg0, arg1 );
        sectionStartPos = pendingBuffer.size();
    }

    /**
     * Discards output written since the last beginSection or markSectionDone, so content of a
     * re-entered section is not written twice.
     */
    final void enterSection( final Section arg0, final boolean arg1 ) throws ReportException {
        super.enterSection( arg0, arg1 );
        if( sectionStartPos < pendingBuffer.size() ) {
            pendingBuffer.truncate( sectionStartPos );
        }
    }

    final void beginSection( final Section arg0 ) {
        super.beginSection( arg0 );
        sectionStartPos = pendingBuffer.size();
    }

    /**
     * Clears pendingBuffer and preloads it with the stored bytes of the given section, so
     * rendering appends to that record.
     */
    private void writeIndexedRecord( final ByteWriter buffer, final int index ) {
        buffer.reset();
        buffer.write( sectionList.get( index ) );
    }

    /**
     * Writes the short 5 nine bytes before the end and stores the whole buffer as that section's
     * bytes; a negative index, meaning none open, does nothing.
     */
    private void closeRecord( final ByteWriter buffer, final int index ) {
        if( index < 0 ) {
            return;
        }
        buffer.patchShort( buffer.size() - 9, 5 );
        sectionList.set( buffer.toByteArray(), index );
    }

    /**
     * Inserts rather than appends a tag-11 box at sectionStartPos, so the background precedes
     * every record the section already wrote. The layout matches drawRect's: x, y, width, height,
     * colour index and the brush of the all-zero pattern. Coordinates add paperWidth/depth2 and
     * pageWidth/depth3 but neither columnOffset nor currentY; left and top fill the width and
     * height fields.
     */
    final void writeSectionBox( final Section arg0, final int left, final int top ) {
        final ByteWriter buffer = new ByteWriter();
        final int bgColor = arg0.evalBackColor( this );
        // A colour whose top byte is all ones writes nothing: 0xFF336699 is skipped, 0x00336699 is
        // written.
        if( ( bgColor & 0xff000000 ) == 0xff000000 ) {
            return;
        }
        buffer.write( 11 );
        buffer.writeInt( arg0.posX + paperWidth + depth2 );
        buffer.writeInt( arg0.posY + pageWidth + depth3 );
        buffer.writeInt( left );
        buffer.writeInt( top );
        buffer.writeShort( colorIndex( bgColor ) );
        buffer.writeShort( getBrushIndex( new byte[15] ) );
        pendingBuffer.insert( sectionStartPos, buffer );
    }

    /**
     * Nothing to do per finished section; output boundaries are kept by markSectionDone and
     * beginSection.
     */
    final void onSectionFinished( final Section arg0, final int arg1 ) {
    }

    /**
     * Tag 2, entry count as a short, then each serialized font entry in index order.
     */
    private void writeFontTable( final ByteWriter bw ) {
        bw.write( 2 );
        bw.writeShort( fontTable.size() );
        for( int i = 0; i < fontTable.size(); i++ ) {
            bw.write( fontTable.get( i ) );
        }
    }

    /**
     * Evaluates the element's font name, size and style in this context and returns the table
     * index.
     */
    private final int getFontIndex( final AbstractFontElement arg0 ) {
        return registerFont( arg0.evalFontName( this ), arg0.evalFontSize( this ), arg0.evalFontStyle( this ) );
    }

    /**
     * Searches from the newest entry; an identical serialized key returns its index, otherwise the
     * key is appended. Example: registering one name at size 10 bold twice yields one index, while
     * changing only the size adds an entry. Size and style are narrowed to shorts.
     */
    private final int registerFont( final String name, final int size, final int style ) {
        fontBuffer.reset();
        fontBuffer.writeString( name );
        fontBuffer.writeShort( (short)size );
        fontBuffer.writeShort( (short)style );
        fontBuffer.writeInt( 0 );
        for( int i = fontTable.size() - 1; i >= 0; i-- ) {
            if( fontBuffer.matches( fontTable.get( i ) ) ) {
                return i;
            }
        }
        fontTable.add( fontBuffer.toByteArray() );
        return fontTable.size() - 1;
    }

    /**
     * Tag 3, count, then each int of crossTabLayout, which colorIndex fills and shares between
     * parent and subreports.
     */
    private void writeColorTable( final ByteWriter bw ) {
        bw.write( 3 );
        bw.writeShort( crossTabLayout.size() );
        for( int i = 0; i < crossTabLayout.size(); i++ ) {
            bw.writeInt( crossTabLayout.get( i ) );
        }
    }

    /**
     * Tag 4, count, then each brush entry's bytes in index order.
     */
    private void writeBrushTable( final ByteWriter bw ) {
        bw.write( 4 );
        bw.writeShort( brushTable.size() );
        for( int i = 0; i < brushTable.size(); i++ ) {
            bw.write( brushTable.get( i ) );
        }
    }

    /**
     * Builds an element's border brush key from four line-style bytes, the shadow offset, marginY,
     * marginX and only bit 4 of the property flags, then returns the index of an equal entry or
     * appends the key. Elements with identical borders and margins share an index; differing in
     * any other property bit does not add an entry.
     */
    private int countRows( final Element arg0 ) {
        elementBuffer.reset();
        elementBuffer.write( arg0.evalLeftLineStyle( this ) );
        elementBuffer.write( arg0.evalRightLineStyle( this ) );
        elementBuffer.write( arg0.evalTopLineStyle( this ) );
        elementBuffer.write( arg0.evalBottomLineStyle( this ) );
        elementBuffer.writeShort( arg0.evalShadowOffset( this ) );
        elementBuffer.writeInt( arg0.marginY );
        elementBuffer.writeInt( arg0.marginX );
        elementBuffer.write( arg0.evalPropertyFlags( this ) & 4 );
        final byte[] buffer = elementBuffer.toByteArray();
        for( int i = brushTable.size() - 1; i >= 0; i-- ) {
            if( CalendarFactory.arraysEqual( brushTable.get( i ), buffer ) ) {
                return i;
            }
        }
        brushTable.add( buffer );
        return brushTable.size() - 1;
    }

    /**
     * Builds a 15-byte pattern whose first byte is the given value and the rest zero; the canvas
     * drawLine uses 1.
     */
    private short getBrushIndex( final byte arg0 ) {
        final byte[] brush;
        ( brush = new byte[15] )[0] = arg0;
        return getBrushIndex( brush );
    }

    /**
     * Returns the index of a content-equal entry, searching newest first, or appends the array;
     * the index is narrowed to the short that records store.
     */
    private short getBrushIndex( final byte[] arg0 ) {
        for( int i = brushTable.size() - 1; i >= 0; i-- ) {
            if( CalendarFactory.arraysEqual( brushTable.get( i ), arg0 ) ) {
                return (short)i;
            }
        }
        brushTable.add( arg0 );
        return (short)( brushTable.size() - 1 );
    }

    /**
     * Lays out one text or field element. When layout yields a positive height h, header and begin
     * records are written, the layout helper streams the content through drawLayoutItem callbacks,
     * queued markers are drawn and an end record closes the group; the result is the bottom posY +
     * h, e.g. posY 1440 and h 300 give 1740. Otherwise only a hyperlink record is written when a
     * URL exists, and 0 is returned.
     */
    private final int drawElement( final Element element, final int break_point ) {
        // Text and marker records written during layout go to getCurrentContext, so it is pointed
        // at pendingBuffer first.
        setCurrentContext( pendingBuffer );
        setCurrentElement( element );

        final int h;
        if( ( h = pageLayout.layoutElement( element, break_point, true, element.evalCanGrow( this ) ) ) > 0 ) {
            writeElementHeader( element.posX, element.posY, element.width, h, element, pendingBuffer );
            writeElementWithText( element.posX, element.posY, element.width, h, element, pendingBuffer );
            pageLayout.writeElement( element );
            if( pendingMarkers != null ) {
                writeSummaries();
            }
            endRecord( pendingBuffer );
            return element.posY + h;
        } else {
            final String url;
            if( ( url = element.evalHyperlinkUrl( this ) ) != null ) {
                writeTextRecord( element.posX, element.posY, element.width, element.height, (byte)1, url, null,
                        pendingBuffer );
            }
            return 0;
        }
    }

    final int drawField( final FieldElement arg0, final int arg1 ) {
        return drawElement( arg0, arg1 );
    }

    /**
     * Callback from the layout helper for each chunk at arg1, arg2 with arg3 as the first byte of
     * text records. Type 1 writes a text record and its string, type 3 writes a list number or
     * queues a marker, type 4 maintains the list prefix, type 6 embeds an image; other types write
     * nothing.
     */
    public final void drawLayoutItem( final Chunk arg0, final int arg1, final int arg2, final int arg3 ) {
        switch( arg0.getType() ) {
            case 1:
                final LayoutTextItem ti2 = (LayoutTextItem)arg0;
                final int textRotation = CellUtil.getTextRotation( (TextProperties)getCurrentElement() );
                int textWidth;
                // A zero text width falls back to the current element's width; with no positive
                // width the text is dropped.
                if( ( textWidth = ti2.getWidth() ) == 0 ) {
                    if( getCurrentElement().getWidth() <= 0 ) {
                        return;
                    }
                    textWidth = getCurrentElement().getWidth();
                }
                // Visible items get alignment byte 1, others 2.
                final int alignment = ti2.isVisible() ? 1 : 2;
                final TextRun field2 = ti2.getFormat();
                final Object cached;
                int index;
                // imageIndexCache holds font indices per TextRun; a miss registers the run's
                // family, size and flags and caches the result.
                if( ( cached = imageIndexCache.get( field2 ) ) != null ) {
                    index = ( (Integer)cached ).intValue();
                } else {
                    final FontDescriptor descriptor = field2.getFont();
                    final int flags = field2.getFlags();
                    index = registerFont( descriptor.getFamily(), descriptor.getSize(), flags );
                    imageIndexCache.put( field2, new Integer( index ) );
                }
                // Besides position and the arg3 byte, the record holds rotation, font index, the
                // colour index of the item style and the text width in both int fields.
                writeTextStyle( arg1, arg2, arg3, textRotation, index, colorIndex( ti2.getStyle() ), textWidth,
                        textWidth, (byte)alignment, getCurrentContext() );
                getCurrentContext().writeString( ti2.getText() );
                return;
            case 3:
                drawShape( (LayoutContext)arg0, arg1, arg2, arg3 );
                return;
            case 4:
                final ListChunk list;
                // A list beginning restores the full number saved by the last numbered prefix.
                if( ( list = (ListChunk)arg0 ).isBeginning() ) {
                    currentPrefix = savedPrefix;
                    return;
                }
                // Otherwise the prefix loses its last dotted level: scanning from the end, the
                // first dot is remembered and a second dot ends the kept part. Example: "1.2."
                // becomes "1."; "1." has one dot, so the scan runs out and the prefix becomes
                // empty, as it also does when the second dot sits at position 0.
                int max = -1, i;
                if( currentPrefix == null ) {
                    currentPrefix = "";
                }
                i = currentPrefix.length() - 1;
                for( ; i >= 0; i-- ) {
                    if( currentPrefix.charAt( i ) == '.' ) {
                        if( max > -1 ) {
                            currentPrefix = currentPrefix.substring( 0, i + 1 );
                            break;
                        }
                        max = i;
                    }
                }
                if( i <= 0 ) {
                    currentPrefix = "";
                    return;
                }
                break;
            case 6:
                // Chunk sizes are pixels and are multiplied by 15 for the record, the inverse of
                // the division by 15 used when scaling pictures.
                writeBitmap( encodeImage( ( (ImageItem)arg0 ).getImage() ), arg1, arg2,
                        ( (ImageItem)arg0 ).getWidth() * 15, ( ( (ImageItem)arg0 ).getHeight() * 15 ) );
                break;
            default:
        }
    }

    /**
     * Approximates a circle with vertices every π/16 radians, rounding each to integers. x is the
     * centre's x but y is the top edge, because the centre is moved down by radius: (100, 100, 45)
     * gives centre (100, 145) and first vertex (145, 145).
     */
    private static Polygon createCirclePolygon( final int x, int y, final int radius ) {
        y = y + radius;
        double theta = 0D;
        final Point point = new Point();
        final Polygon poly = new Polygon();
        while( theta < 2.0D * Math.PI ) {
            point.setLocation( x + radius * Math.cos( theta ), y + radius * Math.sin( theta ) );
            poly.addPoint( (int)Math.round( point.getX() ), (int)Math.round( point.getY() ) );
            theta += ( Math.PI / 16 );
        }
        return poly;
    }

    /**
     * Emits the circle as a filled polygon record (tag 15) in the current colour.
     */
    private void fillCircle( final int x, final int y, final int w ) {
        fillPolygon( createCirclePolygon( x, y, w ) );
    }

    /**
     * Emits the outline as a polyline record (tag 14); the first point is not repeated at the end.
     */
    private void strokeCircle( final int x, final int y, final int w ) {
        drawPolygon( createCirclePolygon( x, y, w ) );
    }

    /**
     * Draws every queued marker in black, then clears the queue and restores the previous colour
     * and buffer. pendingBuffer is swapped because the shape methods write only to pendingBuffer.
     * Depth 1 draws a 75 by 75 rectangle outline, depth 2 a circle outline of radius 45, any other
     * depth a filled circle of radius 45; each marker's y is reduced by its layout's width.
     */
    private void writeSummaries() {
        if( pendingMarkers == null ) {
            return;
        }
        final ByteWriter buffer = pendingBuffer;
        pendingBuffer = getCurrentContext();
        final Color previousColor = backColor;
        setColor( new Color( 0, 0, 0 ) );
        final ListIterator iterator = pendingMarkers.listIterator();
        int posX, posY;
        LayoutCell m;
        while( iterator.hasNext() ) {
            m = (LayoutCell)iterator.next();
            posX = m.getColumn();
            posY = m.getRow();
            posY = posY - m.getLayout().getWidth();
            switch( m.getDepth() ) {
                case 1:
                    drawRect( posX, posY, 75, 75 );
                    break;
                case 2:
                    strokeCircle( posX, posY, 45 );
                    break;
                default:
                    fillCircle( posX, posY, 45 );
                    break;
            }
        }
        pendingMarkers.clear();
        pendingMarkers = null;
        setColor( previousColor );
        pendingBuffer = buffer;
    }

    /**
     * Defers a marker until the element's text is written; the list is created on first use and
     * set back to null by writeSummaries.
     */
    private void queueMarker( final LayoutContext context, final int posX, final int posY, final int depth ) {
        if( pendingMarkers == null ) {
            pendingMarkers = new ArrayList();
        }
        pendingMarkers.add( new LayoutCell( context, posX, posY, depth ) );
    }

    /**
     * Levels 5 to 9 write a numbered prefix as text: the number formatted for the level plus "."
     * is kept in savedPrefix for later ListChunk items, and a space is added for output, so a
     * formatted "3" writes "3. ". Without a format the record uses font index 0, colour index 0
     * and the context's indent as width; otherwise the font comes from the TextRun cache and the
     * width is the measured prefix. Other levels are queued as markers with the level as shape
     * selector.
     */
    private void drawShape( final LayoutContext context, final int posX, final int posY, final int depth ) {
        final int rotation = CellUtil.getTextRotation( (TextProperties)getCurrentElement() );
        switch( context.getLevel() ) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                final TextRun field2 = context.getFormat();
                final String prefix = ( savedPrefix =
                        ( ReportViewerSupport.formatPageNumber( context.getNumber(), context.getLevel() ) )
                                + "." ) + " ";
                int index;
                int color;
                int indent;
                if( field2 != null ) {
                    final Object cached;
                    if( ( cached = imageIndexCache.get( field2 ) ) != null ) {
                        index = ( (Integer)cached ).intValue();
                    } else {
                        final FontDescriptor descriptor = field2.getFont();
                        final int flags = field2.getFlags();
                        index = registerFont( descriptor.getFamily(), descriptor.getSize(), flags );
                        imageIndexCache.put( field2, new Integer( index ) );
                    }
                    color = colorIndex( field2.getFontStyle() );
                    indent = field2.getFont().measureText( prefix );
                } else {
                    index = 0;
                    color = 0;
                    indent = context.getIndent();
                }
                // The indent fills both width fields and the last byte is 0, where layout text
                // uses 1 or 2.
                writeTextStyle( posX, posY, depth, rotation, index, color, indent, indent, (byte)0, getCurrentContext() );
                getCurrentContext().writeString( prefix );
                return;
            default:
                queueMarker( context, posX, posY, context.getLevel() );
                return;
        }
    }

    final int drawText( final Text arg0, final int arg1 ) {
        return drawElement( arg0, arg1 );
    }

    /**
     * Writes the begin and optional hyperlink records for a box, then closes the group.
     */
    public final void drawObjectBoxBlock( final int arg0, final int arg1, final int arg2, final int arg3,
                                          final Element arg4 ) {
        writeElementWithText( arg0, arg1, arg2, arg3, arg4, pendingBuffer );
        endRecord( pendingBuffer );
    }

    /**
     * Tag 6 begin record: offset position, size and the evaluated tooltip, or a null string when
     * there is no element.
     */
    private void writeElementBegin( final int posX, final int posY, final int width, final int height,
                                    final Element element, final ByteWriter buffer ) {
        buffer.write( 6 );
        buffer.writeInt( posX + columnOffset + depth2 + paperWidth );
        buffer.writeInt( posY + currentY + depth3 + pageWidth );
        buffer.writeInt( width );
        buffer.writeInt( height );
        if( element == null ) {
            buffer.writeString( null );
            return;
        }
        buffer.writeString( element.evalToolTipsText( this ) );
    }

    /**
     * Tag 23 closes the current group; several draw methods write one before their own record to
     * close whatever was open.
     */
    private static void endRecord( final ByteWriter buffer ) {
        buffer.write( 23 );
    }

    /**
     * Tag 21 record: offset position, size, a style byte and two strings. Elements write style 1
     * with their hyperlink URL and a null second string; drawSubreport writes style 0 with the
     * on-demand URL and a tab label.
     */
    private void writeTextRecord( final int posX, final int posY, final int width, final int height,
                                  final byte textStyle, final String text, final String tooltip,
                                  final ByteWriter buffer ) {
        buffer.write( 21 );
        buffer.writeInt( posX + columnOffset + depth2 + paperWidth );
        buffer.writeInt( posY + currentY + depth3 + pageWidth );
        buffer.writeInt( width );
        buffer.writeInt( height );
        buffer.write( textStyle );
        buffer.writeString( text );
        buffer.writeString( tooltip );
    }

    /**
     * Closes the last open group in pendingBuffer.
     */
    final void finishRecords() {
        endRecord( pendingBuffer );
    }

    /**
     * Writes to pendingBuffer, which each call in this class also passes as buffer. Emits the
     * begin record and, when the element has a URL, a style-1 hyperlink record; the caller writes
     * the end record.
     */
    final void writeElementWithText( final int posX, final int posY, final int width, final int height,
                                     final Element element, final ByteWriter buffer ) {
        writeElementBegin( posX, posY, width, height, element, pendingBuffer );
        final String url;
        if( ( url = element.evalHyperlinkUrl( this ) ) != null ) {
            writeTextRecord( posX, posY, width, height, (byte)1, url, null, pendingBuffer );
        }
    }

    /**
     * Tag 7 record used by drawTextAt: offset position, a byte, three shorts, two ints and a
     * trailing 0 byte. drawTextAt fills them with the direction, its first argument, font index,
     * colour index and the text width twice, so the values do not match the parameter names.
     */
    private void writeTextAttributes( final int posX, final int posY, final byte alignment, final short fontIndex,
                                      final short fontStyle, final short textFlags, final int textColor, final int height,
                                      final ByteWriter buffer ) {
        buffer.write( 7 );
        buffer.writeInt( posX + columnOffset + depth2 + paperWidth );
        buffer.writeInt( posY + currentY + depth3 + pageWidth );
        buffer.write( alignment );
        buffer.writeShort( fontIndex );
        buffer.writeShort( fontStyle );
        buffer.writeShort( textFlags );
        buffer.writeInt( textColor );
        buffer.writeInt( height );
        buffer.write( 0 );
    }

    /**
     * Same byte layout as writeTextAttributes, except the last byte is the alignment argument
     * instead of 0. Callers pass position, a depth byte, rotation, font index, colour index and
     * then one width for both int fields, which the parameters charCount, textColor and height
     * receive.
     */
    private void writeTextStyle( final int posX, final int posY, final int depth, final int rotation,
                                 final int fontIndex, final int charCount, final int textColor, final int height,
                                 final byte alignment, final ByteWriter buffer ) {
        buffer.write( 7 );
        buffer.writeInt( posX + columnOffset + depth2 + paperWidth );
        buffer.writeInt( posY + currentY + depth3 + pageWidth );
        buffer.write( depth );
        buffer.writeShort( rotation );
        buffer.writeShort( fontIndex );
        buffer.writeShort( charCount );
        buffer.writeInt( textColor );
        buffer.writeInt( height );
        buffer.write( alignment );
    }

    /**
     * Writes a line record for a Line element after closing the open group. Endpoints are clamped:
     * top-level output to the bounds written in the header, subreports to leftMargin and
     * rightMargin. Example: leftMargin 12000, paperWidth 1000 and paperHeight 500 limit x to
     * 10500. Returns the line's bottom plus depth3.
     */
    final int drawLine( int startX, int startY, int endX, int endY, final Line line ) {
        if( subreportId == 0 ) {
            if( startX + paperWidth > leftMargin - paperHeight ) {
                startX = leftMargin - paperWidth - paperHeight;
            }
            if( endX + paperWidth > leftMargin - paperHeight ) {
                endX = leftMargin - paperWidth - paperHeight;
            }
            if( startY + pageWidth > rightMargin - pageHeight ) {
                startY = rightMargin - pageWidth - pageHeight;
            }
            if( endY + pageWidth > rightMargin - pageHeight ) {
                endY = rightMargin - pageWidth - pageHeight;
            }
        } else {
            if( startX > leftMargin ) {
                startX = leftMargin;
            }
            if( endX > leftMargin ) {
                endX = leftMargin;
            }
            if( startY > rightMargin ) {
                startY = rightMargin;
            }
            if( endY > rightMargin ) {
                endY = rightMargin;
            }
        }
        // Vertical lines lose 15 at the end y and horizontal ones 15 at the end x; a zero-length
        // line takes the vertical branch.
        if( startX == endX ) {
            endY -= 15;
        } else if( startY == endY ) {
            endX -= 15;
        }
        final ByteWriter buffer;
        endRecord( buffer = pendingBuffer );
        buffer.write( 8 );
        buffer.writeInt( startX + columnOffset + depth2 + paperWidth );
        // Unlike the canvas drawLine, y does not add currentY here.
        buffer.writeInt( startY + depth3 + pageWidth );
        buffer.writeInt( endX + columnOffset + depth2 + paperWidth );
        buffer.writeInt( endY + depth3 + pageWidth );
        // The colour is the line's fore colour and the brush is its border key from countRows.
        buffer.writeShort( colorIndex( line.getForeColor() ) );
        buffer.writeShort( countRows( line ) );
        return line.posY + line.height + depth3;
    }

    /**
     * Tag-10 box with evaluated fore and back colour and border brush; unlike drawObjectBox, it
     * does not close a previous group.
     */
    final void writeObjectRecord( final int posX, final int posY, final int width, final int height,
                                  final Element element ) {
        final ByteWriter buffer;
        ( buffer = pendingBuffer ).write( 10 );
        buffer.writeInt( posX + columnOffset + depth2 + paperWidth );
        buffer.writeInt( posY + currentY + depth3 + pageWidth );
        buffer.writeInt( width );
        buffer.writeInt( height );
        buffer.writeShort( colorIndex( element.evalForeColor( this ) ) );
        buffer.writeShort( colorIndex( element.evaluateBackColor( this ) ) );
        buffer.writeShort( countRows( element ) );
    }

    /**
     * Same tag-10 box as writeObjectRecord but from corners: width and height are rightX-leftX and
     * bottomY-topY, y omits currentY, colours come unevaluated from the element, and an end record
     * precedes it. Returns the element's bottom plus depth3.
     */
    final int drawObjectBox( final int leftX, final int topY, final int rightX, final int bottomY,
                             final Element element ) {
        final ByteWriter buffer;
        endRecord( buffer = pendingBuffer );
        buffer.write( 10 );
        buffer.writeInt( leftX + columnOffset + depth2 + paperWidth );
        buffer.writeInt( topY + depth3 + pageWidth );
        buffer.writeInt( rightX - leftX );
        buffer.writeInt( bottomY - topY );
        buffer.writeShort( colorIndex( element.getForeColor() ) );
        buffer.writeShort( colorIndex( element.getBackColor() ) );
        buffer.writeShort( countRows( element ) );
        return element.posY + element.height + depth3;
    }

    /**
     * Writes a picture element: loads and crops its image, fits it into the element rectangle,
     * emits header and bitmap, then begin, hyperlink and end records; returns the rectangle's
     * bottom.
     */
    final int drawPicture( final Picture picture ) {
        final ByteWriter buffer = pendingBuffer;
        java.awt.Image image = ReportViewerSupport.loadPictureImage( picture, this );
        final Rectangle rect = new Rectangle( picture.posX, picture.posY, picture.width, picture.height );
        image = ReportViewerSupport.cropPicture( image, picture );
        final Rectangle bounds = computePictureBounds( picture, image, rect );
        // Keeps the bounds origin no smaller and the size no larger than the element rectangle's:
        // bounds (90, 200, 800, 600) in rect (100, 100, 500, 500) become (100, 200, 500, 500).
        bounds.setBounds( Math.max( bounds.x, rect.x ), Math.max( bounds.y, rect.y ),
                Math.min( bounds.width, rect.width ), Math.min( bounds.height, rect.height ) );
        image = clipImage( image, rect, bounds );
        writeElementHeader( rect.x, rect.y, rect.width, rect.height, picture, buffer );
        // Rectangles under 15 in either size get no bitmap, only the surrounding records.
        if( image != null && rect.width >= 15 && rect.height >= 15 ) {
            // Scaling options 0 and 6 keep the image; others crop it to the rectangle divided by
            // the scaling factor and by 15, so width 3000 with factor 2 gives 100 pixels.
            if( picture.getScalingOption() != 0 && picture.getScalingOption() != 6 ) {
                image = ReportViewerSupport.cropImageToViewport( image,
                        (int)( rect.width / picture.getWidthScalingFactor() / 15D ),
                        (int)( rect.height / picture.getHeightScalingFactor() / 15D ), picture.evalQuality( this ),
                        picture.evalInterpolation( this ) );
            }
            // The encoded bytes are cached on the picture; with a non-empty evaluated file name
            // every call encodes again, otherwise the first encoding is reused.
            if( picture.cachedImage == null || picture.evalFileName( this ).length() > 0 ) {
                picture.cachedImage = encodeImage( image );
            }
            if( picture.cachedImage != null ) {
                writeBitmap( picture.cachedImage, bounds.x, bounds.y, bounds.width, bounds.height );
            }
        }
        writeElementWithText( rect.x, rect.y, rect.width, rect.height, picture, buffer );
        endRecord( buffer );
        return rect.y + rect.height;
    }

    /**
     * Writes a chart by letting it draw itself through this canvas; a tooltip first gets its own
     * begin/end pair. Any Throwable from drawing, including the one raised for ChartExtended,
     * becomes the engine's error message and is logged, and the trailing records are still
     * written, so output continues.
     */
    final int drawChart( final Chart arg0 ) {
        final ByteWriter buffer = pendingBuffer;
        if( arg0.evalToolTipsText( this ) != null ) {
            writeElementBegin( arg0.posX, arg0.posY, arg0.width, arg0.height, arg0, buffer );
            endRecord( buffer );
        }
        try {
            writeElementHeader( arg0.posX, arg0.posY, arg0.width, arg0.height, arg0, pendingBuffer );
            if( arg0 instanceof ChartExtended ) {
                throw new IllegalStateException( "The new chart API is not compatible with classic export. Please turn off the report property 'useNewChartAPI' in crystalclear.properties." );
            } else {
                arg0.drawChart( this, this );
            }
        } catch( final Throwable e ) {
            getEngine().setErrorMsg( e.getMessage() );
            ReportViewerSupport.logTrace( e );
        }
        writeElementWithText( arg0.posX, arg0.posY, arg0.width, arg0.height, arg0, buffer );
        endRecord( buffer );
        return arg0.posY + arg0.height;
    }

    /**
     * Writes a subreport. On-demand subreports get a begin record 30 taller than arg2, a generated
     * text laid out with arg1.height as break point, an end record, and a style-0 text record with
     * the hyperlink URL and a tab label. Otherwise a tooltip pair is written when needed and the
     * rendered bytes arg3, if any, are appended as they are.
     */
    final void drawSubreport( final ReportContext arg0, final Subreport arg1, final int arg2, final byte[] arg3 ) {
        final ByteWriter buffer = pendingBuffer;
        writeElementHeader( arg1.posX, arg1.posY, arg1.width, arg2, arg1, buffer );
        if( arg1.onDemand ) {
            writeElementBegin( arg1.posX, arg1.posY, arg1.width, arg2 + 30, arg1, buffer );
            drawText( createSubreportText( arg1 ), arg1.height );
            endRecord( buffer );

            // The tab label formula is optional; a failure is logged and, like a null result,
            // falls back to arg0's report title.
            String tabLabel = null;
            if( arg1.onDemandTabLabel != null ) {
                try {
                    tabLabel = (String)arg1.onDemandTabLabel.evaluate( this, null, null );
                } catch( final Exception e ) {
                    ReportViewerSupport.logTrace( e );
                }
            }
            if( tabLabel == null ) {
                tabLabel = arg0.summaryInfo.getReportTitle();
            }

            writeTextRecord( arg1.posX, arg1.posY, arg1.width, arg2, (byte)0, arg1.hyperlinkUrl, tabLabel, buffer );
        } else {
            if( arg1.evalToolTipsText( this ) != null ) {
                writeElementBegin( arg1.posX, arg1.posY, arg1.width, arg2, arg1, buffer );
                endRecord( buffer );
            }
            if( arg3 != null ) {
                buffer.write( arg3 );
            }
        }
    }

    /**
     * Writes a picture from a database field and returns 0 with no output when the field can't be
     * read, is null, or holds bytes no decoder accepts. Byte values are decoded at the element
     * size divided by 15; any other value becomes a text box with the engine's UnknownBlobData
     * message. Unlike drawPicture, the begin and hyperlink records precede the bitmap and nothing
     * is cached.
     */
    final int drawDatabasePicture( final DatabasePicture arg0 ) {
        final ByteWriter buffer = pendingBuffer;
        Object value = null;
        try {
            value = getFieldValue( false, arg0.dataField );
        } catch( final ReportException e ) {
            // ignore
        }
        java.awt.Image image;
        if( value == null ) {
            return 0;
        }
        if( value instanceof byte[] ) {
            EncodedImage eimg = null;
            if( ( eimg = ImageDecoders.createDecoder( (byte[])value, 0, ( (byte[])value ).length ) ) == null ) {
                return 0;
            }
            image = eimg.getScaledImage( arg0.width / 15, arg0.height / 15 );
        } else {
            final String unknownDataString;
            image = ImageDecoders
                    .createTextBox( ( unknownDataString = getEngine().getMsg( "UnknownBlobData" ) ), arg0.width / 15, arg0.height / 15 );
            if( ReportViewerSupport.isDetailEnabled() ) {
                ReportViewerSupport.logDebug( unknownDataString );
            }
        }
        image = ReportViewerSupport.cropPicture( image, arg0 );
        final Rectangle rect = new Rectangle( arg0.posX, arg0.posY, arg0.width, arg0.height );
        final Rectangle bounds = computePictureBounds( arg0, image, rect );
        bounds.setBounds( Math.max( bounds.x, rect.x ), Math.max( bounds.y, rect.y ),
                Math.min( bounds.width, rect.width ), Math.min( bounds.height, rect.height ) );
        image = clipImage( image, rect, bounds );
        writeElementHeader( rect.x, rect.y, rect.width, rect.height, arg0, buffer );
        writeElementWithText( rect.x, rect.y, rect.width, rect.height, arg0, buffer );
        if( rect.width >= 15 && rect.height >= 15 ) {
            final byte[] img;
            if( image != null ) {
                if( arg0.getScalingOption() != 0 && arg0.getScalingOption() != 6 ) {
                    image = ReportViewerSupport.cropImageToViewport( image,
                            (int)( rect.width / arg0.getWidthScalingFactor() / 15D ),
                            (int)( rect.height / arg0.getHeightScalingFactor() / 15D ), arg0.evalQuality( this ),
                            arg0.evalInterpolation( this ) );
                }
                if( ( img = encodeImage( image ) ) != null ) {
                    writeBitmap( img, bounds.x, bounds.y, bounds.width, bounds.height );
                }
            }
        }
        endRecord( buffer );
        return rect.y + rect.height;
    }

    /**
     * Converts an image to the record form: width, height, then palette or RGB data, compressed by
     * deflate. Other images are read through PixelGrabber in their own colour model; a size of 0
     * or less returns null, and an interrupted grab sets the engine error and returns null, while
     * an aborted grab is only logged and its pixels are still used. Buffered images expose their
     * raster's int or byte array directly.
     */
    private byte[] encodeImage( final Image image ) {
        final ByteWriter buffer = new ByteWriter();
        int width, height;
        ColorModel cm;
        Object pixels;
        if( !( image instanceof BufferedImage ) ) {
            final Component tagetComponenet = dummyComponent;
            width = image.getWidth( tagetComponenet );
            height = image.getHeight( tagetComponenet );
            if( width <= 0 || height <= 0 ) {
                return null;
            }
            final PixelGrabber pg = new PixelGrabber( image, 0, 0, width, height, false );
            try {
                pg.grabPixels();
            } catch( final InterruptedException e ) {
                getEngine().setErrorMsg( e.getMessage() );
                ReportViewerSupport.logThrowable( e );
                return null;
            }
            if( ( pg.getStatus() & ImageObserver.ABORT ) != 0 ) {
                if( ReportViewerSupport.isDetailEnabled() ) {
                    ReportViewerSupport.logDebug( "image fetch aborted or errored" );
                }
            }
            pixels = pg.getPixels();
            cm = pg.getColorModel();
        } else {
            final BufferedImage bi;
            width = ( bi = (BufferedImage)image ).getWidth();
            height = bi.getHeight();
            cm = bi.getColorModel();
            final DataBuffer datat = bi.getRaster().getDataBuffer();
            final DataBufferInt di;
            final DataBufferByte db;
            if( datat instanceof DataBufferInt ) {
                pixels = ( di = (DataBufferInt)datat ).getData();
            } else {
                pixels = ( db = (DataBufferByte)datat ).getData();
            }

        }
        buffer.writeInt( width );
        buffer.writeInt( height );
        ByteWriter temp;
        // Palette models go to encodeIndexedImage; every other model is cast to DirectColorModel.
        if( cm instanceof IndexColorModel ) {
            temp = encodeIndexedImage( (IndexColorModel)cm, pixels, buffer );
        } else {
            temp = encodeDirectImage( (DirectColorModel)cm, pixels, buffer );
        }
        final byte[] temp2;
        // A null from the palette encoder makes deflate fail inside its try, so its catch returns
        // null and callers write no bitmap.
        return temp2 = deflate( temp );
    }

    /**
     * Palette block: type byte 1, pixel size, 4-byte big-endian palette size, red, green and blue
     * arrays, 4-byte data length, then pixels. Byte pixels are copied as they are; int pixels take
     * three bytes each, the low 24 bits high byte first. The 10 counts two single bytes and two
     * 4-byte counts, so 256 entries and 1000 byte pixels need 10 + 768 + 1000 = 1778 bytes. Any
     * exception is logged and null returned.
     */
    private static ByteWriter encodeIndexedImage( final IndexColorModel cm, final Object p, final ByteWriter buffer ) {
        try {
            final int pixelSize = cm.getPixelSize();
            final int mapSize = cm.getMapSize();
            final byte[][] array = new byte[3][mapSize];
            cm.getReds( array[0] );
            cm.getGreens( array[1] );
            cm.getBlues( array[2] );
            int[] pi = null;
            byte[] pb = null;
            int length;
            if( p instanceof int[] ) {
                pi = (int[])p;
                length = pi.length * 3;
            } else {
                pb = (byte[])p;
                length = pb.length;
            }
            final byte[] data = new byte[10 + mapSize * 3 + length];
            int pos = 0;
            data[pos++] = 1; // data type
            data[pos++] = (byte)pixelSize;
            data[pos++] = (byte)( mapSize >> 24 );
            data[pos++] = (byte)( mapSize >> 16 );
            data[pos++] = (byte)( mapSize >> 8 );
            data[pos++] = (byte)mapSize;
            System.arraycopy( array[0], 0, data, pos, mapSize );
            pos += mapSize;
            System.arraycopy( array[1], 0, data, pos, mapSize );
            pos += mapSize;
            System.arraycopy( array[2], 0, data, pos, mapSize );
            pos += mapSize;
            data[pos++] = (byte)( length >> 24 );
            data[pos++] = (byte)( length >> 16 );
            data[pos++] = (byte)( length >> 8 );
            data[pos++] = (byte)length;
            if( p instanceof int[] ) {
                final int max = 3 * pi.length;
                for( int i = 0; i < max; i += 3 ) {
                    final int value = pi[i / 3];
                    data[pos++] = (byte)( value >> 16 );
                    data[pos++] = (byte)( value >> 8 );
                    data[pos++] = (byte)value;
                }
            } else {
                for( int i = pos, j = 0; i < pb.length + pos; i++, j++ ) {
                    data[i] = pb[j];
                }
            }
            buffer.write( data );
            return buffer;
        } catch( final Exception e ) {
            ReportViewerSupport.logTrace( e );
        }
        return null;
    }

    /**
     * RGB block: type byte 0, pixel size, red, green and blue masks, pixel count, then three bytes
     * per int pixel from bits 16-23, 8-15 and 0-7. With an alpha mask, a pixel whose alpha bits
     * are not all set is blended toward white by 1 - alpha/255, so black at alpha 128 becomes grey
     * 127. len2 counts pixels, not bytes: 100 pixels write 300 data bytes.
     */
    private ByteWriter encodeDirectImage( final DirectColorModel cm, final Object p, final ByteWriter buffer ) {
        final int pixelSize = cm.getPixelSize();
        int pixel;
        final int redMask = cm.getRedMask();
        final int greenMask = cm.getGreenMask();
        final int blueMask = cm.getBlueMask();
        final int alphaMask = cm.getAlphaMask();
        int[] pi = null;
        byte[] pb2 = null;
        int len2 = 0;
        if( p instanceof int[] ) {
            pi = (int[])p;
            pb2 = new byte[pi.length * 3];
            for( int max = 0, i = 0; ( i < pi.length ); i++ ) {
                pixel = pi[i];
                if( alphaMask != 0 && ( pixel & alphaMask ) != alphaMask ) {
                    final double alpha = 1 - cm.getAlpha( pixel ) / 255D;
                    pb2[max++] = blendChannel( pixel >> 16, alpha );
                    pb2[max++] = blendChannel( pixel >> 8, alpha );
                    pb2[max++] = blendChannel( pixel, alpha );
                } else {
                    pb2[max++] = (byte)( pixel >> 16 );
                    pb2[max++] = (byte)( pixel >> 8 );
                    pb2[max++] = (byte)pixel;
                }
            }
            len2 = pi.length;
        }
        if( pi != null ) {
            buffer.write( 0 );
            buffer.write( pixelSize );
            buffer.writeInt( redMask );
            buffer.writeInt( greenMask );
            buffer.writeInt( blueMask );
            buffer.writeInt( len2 );
            buffer.write( pb2 );
        }
        return buffer;
    }

    /**
     * Blends the lowest 8 bits of the value towards white by the given transparency.
     */
    private static byte blendChannel( final int value, final double transparency ) {
        // Example: channel 100 at transparency 0.5 gives 100 + 155 * 0.5 = 177.5, cut to 177;
        // transparency 0 keeps the value and 1 gives 255.
        final int channel = value & 0xff;
        return (byte)(int)( channel + ( 255 - channel ) * transparency );
    }

    /**
     * Prefixes the uncompressed length as four big-endian bytes, then writes a zlib stream at
     * level 1, the fastest. The Deflater is ended explicitly because DeflaterOutputStream does not
     * end one it was given. Errors, including a null buffer, are logged and return null.
     */
    private static byte[] deflate( final ByteWriter buffer ) {
        try {
            final byte[] data = buffer.getBytes();
            final ByteArrayOutputStream baos;
            ( baos = new ByteArrayOutputStream() ).write( data.length >> 24 );
            baos.write( data.length >> 16 );
            baos.write( data.length >> 8 );
            baos.write( data.length );
            final Deflater deflater = new Deflater( 1 );
            final DeflaterOutputStream dos = new DeflaterOutputStream( baos, deflater );
            dos.write( data, 0, data.length );
            dos.finish();
            dos.close();
            deflater.end();
            final byte[] temp;
            return temp = baos.toByteArray();
        } catch( final Exception e ) {
            ReportViewerSupport.logTrace( e );
        }
        return null;
    }

    /**
     * Same as drawTextAt with a first argument of 0, which keeps direction byte 1.
     */
    public final void drawString( final java.lang.String arg0, final int arg1, final int arg2 ) {
        drawTextAt( 0, arg0, arg1, arg2 );
    }

    final boolean hasNativeClip() {
        return false;
    }

    /**
     * Writes a text record in the current canvas font and colour: the font is registered by name,
     * size and style, the colour is backColorRgb, and the width comes from the current font
     * metrics. A positive first argument switches the direction byte from 1 to 2 and is also
     * written as the first short.
     */
    public final void drawTextAt( final int arg0, final String arg1, final int arg2, final int arg3 ) {
        final Font font = getFont();
        final FontMetrics metrics = getFontMetrics();
        final int fontIndex = registerFont( font.getName(), font.getSize(), font.getStyle() );
        final short fontColor = (short)colorIndex( backColorRgb );
        final int textWidth = metrics.stringWidth( arg1 );
        byte direction = (byte)1;
        if( arg0 > 0 ) {
            direction = (byte)2;
        }
        writeTextAttributes( arg2, arg3, direction, (short)arg0, (short)fontIndex, fontColor, textWidth, textWidth,
                pendingBuffer );
        pendingBuffer.writeString( arg1 );
    }

    /**
     * Canvas line: tag 8 with both ends offset including currentY, the current colour and the
     * brush of pattern 1. Unlike drawLine with a Line element, nothing is clamped and no end
     * record precedes it.
     */
    public final void drawLine( final int arg0, final int arg1, final int arg2, final int arg3 ) {
        pendingBuffer.write( 8 );
        pendingBuffer.writeInt( arg0 + columnOffset + depth2 + paperWidth );
        pendingBuffer.writeInt( arg1 + currentY + depth3 + pageWidth );
        pendingBuffer.writeInt( arg2 + columnOffset + depth2 + paperWidth );
        pendingBuffer.writeInt( arg3 + currentY + depth3 + pageWidth );
        pendingBuffer.writeShort( colorIndex( backColorRgb ) );
        pendingBuffer.writeShort( getBrushIndex( (byte)1 ) );
    }

    public final void fillRect( final int arg0, final int arg1, final int arg2, final int arg3 ) {
        fillBrushRect( arg0, arg1, arg2, arg3, ReportRecordRenderer.defaultPattern );
    }

    /**
     * Tag 9 filled rectangle: bounds and colour, then the brush index of the given pattern.
     */
    private void fillBrushRect( final int arg0, final int arg1, final int arg2, final int arg3, final byte[] arg4 ) {
        pendingBuffer.write( 9 );
        writeRectBounds( arg0, arg1, arg2, arg3 );
        pendingBuffer.writeShort( getBrushIndex( arg4 ) );
    }

    /**
     * Tag 11 rectangle outline with the all-zero pattern brush, the layout writeSectionBox also
     * writes.
     */
    public final void drawRect( final int arg0, final int arg1, final int arg2, final int arg3 ) {
        pendingBuffer.write( 11 );
        writeRectBounds( arg0, arg1, arg2, arg3 );
        final byte[] pattern = new byte[15];
        pendingBuffer.writeShort( getBrushIndex( pattern ) );
    }

    /**
     * The size comes from the observer in pixels and is scaled by 15; the result is false, as
     * writeBitmap returns on every path.
     */
    public final boolean drawImage( final Image arg0, final int arg1, final int arg2,
                                    final ImageObserver arg3 ) {
        return writeBitmap( encodeImage( arg0 ), arg1, arg2, arg0.getWidth( arg3 ) * 15, arg0.getHeight( arg3 ) * 15 );
    }

    public final boolean drawImageScaled( final Image arg0, final int arg1, final int arg2, final int arg3,
                                          final int arg4 ) {
        return writeBitmap( encodeImage( arg0 ), arg1, arg2, arg3, arg4 );
    }

    /**
     * Tag 12 bitmap: offset position, target width and height, four zero ints, byte length and the
     * encoded bytes; a null image writes nothing.
     */
    private boolean writeBitmap( final byte[] img, final int posX, final int posY, final int width, final int height ) {
        if( img == null ) {
            return false;
        }
        pendingBuffer.write( 12 );
        pendingBuffer.writeInt( posX + columnOffset + depth2 + paperWidth );
        pendingBuffer.writeInt( posY + currentY + depth3 + pageWidth );
        pendingBuffer.writeInt( width );
        pendingBuffer.writeInt( height );
        pendingBuffer.writeInt( 0 );
        pendingBuffer.writeInt( 0 );
        pendingBuffer.writeInt( 0 );
        pendingBuffer.writeInt( 0 );
        pendingBuffer.writeInt( img.length );
        pendingBuffer.write( img );
        return false;
    }

    /**
     * The outline goes out as a polyline record with the polygon's points; no closing point is
     * added.
     */
    public final void drawPolygon( final Polygon arg0 ) {
        drawPolyline( arg0.xpoints, arg0.ypoints, arg0.npoints );
    }

    public final void fillPolygon( final Polygon arg0 ) {
        fillPolygonPoints( arg0.xpoints, arg0.ypoints, arg0.npoints );
    }

    public final void flush() {
        // ignore
    }

    public final void drawPolyline( final int[] arg0, final int[] arg1, final int arg2 ) {
        pendingBuffer.write( 14 );
        writePoints( arg0, arg1, arg2 );
    }

    public final void fillPolygonPoints( final int[] arg0, final int[] arg1, final int arg2 ) {
        pendingBuffer.write( 15 );
        writePoints( arg0, arg1, arg2 );
    }

    /**
     * Point count as a short, the current colour, then each point offset like all other canvas
     * coordinates; only the first arg2 entries of each array are read.
     */
    private void writePoints( final int[] arg0, final int[] arg1, final int arg2 ) {
        pendingBuffer.writeShort( (short)arg2 );
        pendingBuffer.writeShort( colorIndex( backColorRgb ) );
        for( int i = 0; i < arg2; i++ ) {
            pendingBuffer.writeInt( arg0[i] + columnOffset + depth2 + paperWidth );
            pendingBuffer.writeInt( arg1[i] + currentY + depth3 + pageWidth );
        }
    }

    /**
     * Tag 17 oval outline and tag 18 filled oval share the rectangle layout of bounds plus colour.
     */
    public final void drawOval( final int arg0, final int arg1, final int arg2, final int arg3 ) {
        pendingBuffer.write( 17 );
        writeRectBounds( arg0, arg1, arg2, arg3 );
    }

    public final void fillOval( final int arg0, final int arg1, final int arg2, final int arg3 ) {
        pendingBuffer.write( 18 );
        writeRectBounds( arg0, arg1, arg2, arg3 );
    }

    /**
     * Offset x and y, raw width and height, then the current colour index: the layout shared by
     * rectangles and ovals.
     */
    private void writeRectBounds( final int arg0, final int arg1, final int arg2, final int arg3 ) {
        pendingBuffer.writeInt( arg0 + columnOffset + depth2 + paperWidth );
        pendingBuffer.writeInt( arg1 + currentY + depth3 + pageWidth );
        pendingBuffer.writeInt( arg2 );
        pendingBuffer.writeInt( arg3 );
        pendingBuffer.writeShort( colorIndex( backColorRgb ) );
    }

    /**
     * Tag 19 arc outline; tag 20 below is the filled form. The last two arguments are narrowed to
     * shorts.
     */
    public final void drawArc( final int arg0, final int arg1, final int arg2, final int arg3, final int arg4,
                               final int arg5 ) {
        pendingBuffer.write( 19 );
        writeArcBounds( arg0, arg1, arg2, arg3, (short)arg4, (short)arg5 );
    }

    public final void fillArc( final int arg0, final int arg1, final int arg2, final int arg3, final int arg4,
                               final int arg5 ) {
        pendingBuffer.write( 20 );
        writeArcBounds( arg0, arg1, arg2, arg3, (short)arg4, (short)arg5 );
    }

    /**
     * Bounds as in writeRectBounds, then the two shorts, then the colour.
     */
    private void writeArcBounds( final int arg0, final int arg1, final int arg2, final int arg3, final short arg4,
                                 final short arg5 ) {
        pendingBuffer.writeInt( arg0 + columnOffset + depth2 + paperWidth );
        pendingBuffer.writeInt( arg1 + currentY + depth3 + pageWidth );
        pendingBuffer.writeInt( arg2 );
        pendingBuffer.writeInt( arg3 );
        pendingBuffer.writeShort( arg4 );
        pendingBuffer.writeShort( arg5 );
        pendingBuffer.writeShort( colorIndex( backColorRgb ) );
    }

    final ReportContext.RendererSavePoint createSavePoint() {
        return new SavePointState();
    }

    /**
     * Remembers the current length of pendingBuffer, the only state a save point holds.
     */
    final void markSavePoint( final ReportContext.RendererSavePoint arg0 ) {
        final SavePointState sp = (SavePointState)arg0;
        sp.savedIndex = pendingBuffer.size();
    }

    /**
     * Drops everything written after the mark. If the buffer is already shorter than the mark, for
     * example after enterSection or writeIndexedRecord cut it, the lost bytes can't be restored
     * and a RuntimeException is thrown.
     */
    final void restoreSavePoint( final ReportContext.RendererSavePoint arg0 ) {
        final SavePointState sp = (SavePointState)arg0;
        if( sp.savedIndex > pendingBuffer.size() ) {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        pendingBuffer.truncate( sp.savedIndex );
    }

    final boolean supportsSavePoints() {
        return true;
    }

    /**
     * Builds an error stream. Prompt request warnings are first serialized into a separate block
     * (tag 22, count, then per setting fontName, format, pattern and minLength), and the buffer is
     * reset so that block ends up after the error record. A ReportException gives its code and
     * message, with "Unknown Error" for a null message; any other throwable gives code 0 and its
     * toString.
     */
    static final byte[] encodeError( final Throwable arg1 ) {
        final ByteWriter buffer = new ByteWriter();
        final byte[] warnings;
        if( arg1 instanceof PromptRequestWarning ) {
            final StyleSettings[] warn = ( (PromptRequestWarning)arg1 ).settings;
            buffer.write( 22 ); // warning
            buffer.writeShort( warn.length );
            for( int i = 0; i < warn.length; i++ ) {
                buffer.writeString( warn[i].fontName );
                buffer.writeString( warn[i].format );
                buffer.writeString( warn[i].pattern );
                buffer.write( warn[i].minLength );
            }
            warnings = buffer.toByteArray();
            buffer.reset();
        } else {
            warnings = new byte[0];
        }
        String msg;
        int code;
        if( arg1 instanceof ReportException ) {
            if( ( ( msg = arg1.getMessage() ) ) == null ) {
                msg = "Unknown Error";
            }
            code = ( (ReportException)arg1 ).getErrorCode();
        } else {
            code = 0;
            msg = arg1.toString();
        }
        // Tag 1, a zero int, a length of 5 plus the warning bytes plus two per message character,
        // tag 1, the code as a short, the message, then the warning block. Example: "Unknown
        // Error" (13 characters) without warnings gives 5 + 26 = 31.
        buffer.write( 1 );
        buffer.writeInt( 0 );
        buffer.writeInt( 5 + warnings.length + ( msg.length() * 2 ) );
        buffer.write( 1 );
        buffer.writeShort( code );
        buffer.writeString( msg );
        buffer.write( warnings );
        return buffer.toByteArray();
    }
}
