package com.inet.report.renderer.od.ods;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValues;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.doc.BooleanFormat;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.DateTimeOrderSeparator;
import com.inet.report.renderer.doc.NumberFormatter2;
import com.inet.report.renderer.doc.TimeFormat;
import com.inet.report.renderer.od.ods.LineStyle.BorderStyle;

import java.awt.Image;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Handles the structure of an ODS file, and an XML layout writer.
 */
class XmlWriter {

    /**
     * The main content XMLStreamWriter.
     */
    private final XMLStreamWriter   mainWriter;

    /**
     * The ZIP archive stream.
     */
    private final ZipOutputStream   zipStream;

    /**
     * The buffered stream on top of the ZIP archive stream.
     */
    private final BufferedOutputStream bufferedZipStream;

    /**
     * The temp file.
     */
    private File                    tempFile;

    /**
     * The temp body stream.
     */
    private OutputStream            tempStream;

    /**
     * TempWrite
     */
    private XMLStreamWriter         tempWriter;

    /**
     * the current writer this can be either {@link #tempWriter tempwriter} or {@link #mainWriter}
     */
    private XMLStreamWriter         currentWriter;

    private final MetaPart          metaWriter;
    private final SettingsPart      settingsWriter;
    private final ContentXmlPart    stylesWriter;
    private final StylesPart        contentWriter;
    private final ManifestPart      manifestWriter;

    /**
     * These caches back the intern methods, so equal styles share one instance and are written
     * once; their values are only read in endDocument.
     */
    private final LruCache          cellContextCache   = new LruCache( 0 );
    private final LruCache          rowStyleCache      = new LruCache( 0 );
    private final LruCache          columnStyleCache   = new LruCache( 0 );
    private final LruCache          tableStyleCache    = new LruCache( 0 );
    /**
     * Cache for textboxes.
     */
    private final LruCache          textBoxCache       = new LruCache( 0 );
    /**
     * Cache for graphics styles.
     */
    private final LruCache          drawStyleCache     = new LruCache( 0 );
    /**
     * Cache for textstyles.
     */
    private final LruCache          autoStyleCache     = new LruCache( 0 );
    /**
     * Cache for linestyles.
     */
    private final LruCache          lineStyleCache     = new LruCache( 0 );

    private final LruCache          formatCache        = new LruCache( 0 );
    /**
     * This is the only cache created with a non-zero argument; it also holds the NumberTextCell
     * interned by setLocale.
     */
    private final LruCache          pageStyleCache     = new LruCache( 1000 );

    /**
     * Font faces are keyed by the mapped font name, so a logical name and its configured target
     * share one declaration.
     */
    private final Map<String, NamedStyle> fontFaces  = new HashMap<String, NamedStyle>();
    /**
     * This map is static and shared by every writer. mapFontName reads it from any instance while
     * changed() may refill it, hence the concurrent map.
     */
    private static final Map<String, String> fontNameMap = new ConcurrentHashMap<String, String>();
    private static final ConfigValues fontMappingConfig = new ConfigValues( ConfigKey.FONTMAPPING_XLS_MONOSPACED,
                                                                            ConfigKey.FONTMAPPING_XLS_SERIF,
                                                                            ConfigKey.FONTMAPPING_XLS_SANSSERIF ) {

        @Override
        protected void changed() {
            // ConcurrentHashMap rejects null values, so a font mapping key without a String value
            // makes put throw a NullPointerException here.
            fontNameMap.put( "Monospaced", (String)get( ConfigKey.FONTMAPPING_XLS_MONOSPACED ) );
            fontNameMap.put( "Serif", (String)get( ConfigKey.FONTMAPPING_XLS_SERIF ) );
            fontNameMap.put( "SansSerif", (String)get( ConfigKey.FONTMAPPING_XLS_SANSSERIF ) );
        }
    };

    /**
     * These counters go to the meta part in endDocument: sheetCount as table count, objectCount as
     * cell count, frameCount as object count.
     */
    private int                     sheetCount;                 // number of sheets
    private int                     objectCount;                // number of objects
    private int                     frameCount;                 // number of frames

    private byte[]                  thumbnailData;

    private Locale                  locale;
    private Currency                currency;
    private String                  title;
    private int[]                   columnWidths;
    private NamedStyle2             pageStyle;
    /**
     * The value is post-incremented by createFrameShape and createImageObject, so shape ids start
     * at 0 and are unique within one writer.
     */
    private int                     objectIdCounter;
    /**
     * This is the timestamp of every ZIP entry. It is fixed on the first getDocumentDate call if
     * not set earlier.
     */
    private Date                    documentDate;
    /**
     * The current group level.
     */
    private int                     groupLevel;

    /**
     * A flag to truncate text of cells.
     */
    private boolean                 cellTruncate;

    private boolean                 firstGroupAsSheets;

    private CellDistribution        cellDistribution;
    /**
     * The page width.
     */
    private int pageWidth;

    /**
     * The page height.
     */
    private int pageHeight;

    /**
     * True if the page orientation is 'landscape'.
     */
    private boolean landscape;

    /**
     * The top margin.
     */
    private int marginTop;

    /**
     * The left margin.
     */
    private int marginLeft;

    /**
     * The bottom margin.
     */
    private int marginBottom;

    /**
     * The right margin.
     */
    private int marginRight;

    /**
     * Initializes a new instance
     * 
     * @param stream output stream
     * @throws ReportException if an error occurs
     */
    XmlWriter( OutputStream stream ) throws ReportException {
        // The caller's stream is wrapped once. putZipEntry and putStreamEntry write to zipStream
        // directly, while mainWriter and finishTempContent write through the buffer above it, so
        // buffered bytes must be flushed before an entry is closed.
        zipStream = new ZipOutputStream( stream );
        bufferedZipStream = new BufferedOutputStream( zipStream );

        // creates the layout XML writer
        mainWriter = createXmlWriter( bufferedZipStream );
        // mainWriter stays current until startDocument switches to the temp body writer;
        // endDocument switches back before the parts are written.
        currentWriter = mainWriter;

        // creates part writers
        metaWriter = new MetaPart( this );
        // Each part receives this instance. The field names do not follow the part types:
        // stylesWriter holds the ContentXmlPart and contentWriter the StylesPart, so go by the
        // type when tracing output.
        stylesWriter = new ContentXmlPart( this );
        settingsWriter = new SettingsPart( this );
        contentWriter = new StylesPart( this );
        manifestWriter = new ManifestPart( this );

        // registers default files
        manifestWriter.addFileEntry( "content.xml" );
        manifestWriter.addFileEntry( "styles.xml" );
        manifestWriter.addFileEntry( "meta.xml" );
        manifestWriter.addFileEntry( "settings.xml" );

        // register default fonts
        registerDefaultFonts();
    }

    /**
     * Creates an {@linkplain XMLStreamWriter}
     * 
     * @param stream output stream
     * @return a {@link XMLStreamWriter}
     * @throws ReportException if an error occurs
     */
    private static XMLStreamWriter createXmlWriter( OutputStream stream ) throws ReportException {
        try {
            // The byte encoding is fixed to UTF-8 here. The encoding given to writeStartDocument
            // only goes into the XML declaration and does not change it.
            return LoaderUtils.newXMLOutputFactory().createXMLStreamWriter( stream, "UTF-8" );
        } catch( XMLStreamException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Writes the XML header.
     * 
     * @param encoding the encoding
     * @param version the version
     * @throws ReportException on writing error
     */
    void writeStartDocument( String encoding, String version ) throws ReportException {
        try {
            currentWriter.writeStartDocument( encoding, version );
        } catch( XMLStreamException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Writes a start element.
     * 
     * @param localName name of the element
     * @throws ReportException on writing error
     */
    void writeStartElement( String localName ) throws ReportException {
        try {
            currentWriter.writeStartElement( localName );
        } catch( XMLStreamException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Creates an attribute
     * 
     * @param localName name of the attribute
     * @param value value of the attribute value
     * @throws ReportException on writing error
     */
    void writeAttribute( String localName, String value ) throws ReportException {
        try {
            currentWriter.writeAttribute( localName, value );
        } catch( XMLStreamException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Writes the end element.
     *
     * @throws ReportException on writing error
     */
    void writeEndElement() throws ReportException {
        try {
            currentWriter.writeEndElement();
        } catch( XMLStreamException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Writes the start element without element
     * 
     * @param localName name of the element
     * @throws ReportException on writing error
     */
    void writeEmptyElement( String localName ) throws ReportException {
        try {
            currentWriter.writeEmptyElement( localName );
        } catch( XMLStreamException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Writes characters
     * 
     * @param value characters
     * @throws ReportException on writing error
     */
    void writeCharacters( String value ) throws ReportException {
        try {
            currentWriter.writeCharacters( value );
        } catch( XMLStreamException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Writes text as alternating text and space runs, because consumers collapse consecutive
     * spaces. A single space between words stays inside the text run; two or more spaces form a
     * space run. Example: "a b  c" gives the text run "a b" (0..3), a space run of two spaces
     * (3..5) and the text run "c" (5..6). A leading space always starts a space run. The text must
     * not be null.
     */
    void writeWrappedText( String text ) throws ReportException {
        TextRunWriter textRun = TextRunWriter.getInstance();
        textRun.setText( text );

        char ch;
        boolean ignoreSpaces = true;

        /*
         * write the text calling this methods collapse spaces.
         * this method will split into string with 'white spaces' and 'text' to support correct behavior 
         * while opening the file in OpenOffice etc
         */
        int i = 0;
        for( int l = text.length(); i < l; i++ ) {
            ch = text.charAt( i );
            // ignoreSpaces is false right after a non-space character, so the first space
            // following text only re-arms the flag and stays in the text run.
            if( ch == ' ' ) {
                if( ignoreSpaces ) {
                    if( textRun.isNoneMode() ) {
                        textRun.setSpaceMode();
                        textRun.setOffset( i );
                    } else if( textRun.isTextMode() ) {
                        // This is the second consecutive space. The text run ends before the
                        // previous space (i - 1), and that space opens the space run.
                        textRun.writeRun( currentWriter, i - 1 );
                        textRun.setSpaceMode();
                        textRun.setOffset( i - 1 );
                    }
                } else {
                    ignoreSpaces = true;
                }
            } else {
                if( ignoreSpaces ) {
                    if( textRun.isSpaceMode() ) {
                        // A non-space character ends the pending space run at i and starts a text
                        // run there.
                        textRun.writeRun( currentWriter, i );
                        textRun.setTextMode();
                        textRun.setOffset( i );
                    } else if( textRun.isNoneMode() ) {
                        textRun.setTextMode();
                        textRun.setOffset( i );
                    }
                    ignoreSpaces = false;
                }
            }
        }
        // This flushes the last pending run, whatever its mode. For empty text only this call and
        // reset run.
        textRun.writeRun( currentWriter, i );
        textRun.reset();
    }

    /**
     * Writes the end document.
     * 
     * @throws ReportException on writing error
     */
    void writeEndDocument() throws ReportException {
        try {
            currentWriter.writeEndDocument();
        } catch( XMLStreamException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Appends the temp XML stream content to XML layout.
     * 
     * @throws ReportException on writing error
     */
    void finishTempContent() throws ReportException {
        // The temp file holds the body. It is appended to whatever archive entry is open through
        // bufferedZipStream at this moment.
        try {
            // closes temp file streams
            tempWriter.close();
            tempStream.close();
            // copies data
            FileInputStream reader = new FileInputStream( tempFile );
            IOFunctions.copyData( reader, bufferedZipStream );
            reader.close();
        } catch( Exception ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        } finally {
            // The temp file is deleted whether or not the copy succeeded.
            clean();
        }
    }

    /**
     * clean is also called by OdsDocumentWriter.clean. A second close of tempStream after
     * finishTempContent throws nothing worth reporting, and the delete result is ignored.
     */
    public void clean() {
        try {
            tempStream.close();
        } catch( IOException e1 ) {
            // ignore
        }
        tempFile.delete();
    }

    /**
     * Creates a ZIP entry using the specified compression level.
     * 
     * @param name name of entry
     * @param data content
     * @param compression compression level
     */
    private void putZipEntry( String name, byte data[], int compression ) {
        try {
            // The level applies to the entries that follow. A NO_COMPRESSION entry with data is
            // STORED, as the package format requires for the mimetype entry.
            zipStream.setLevel( compression );
            ZipEntry entry = new ZipEntry( name );
            // putNextEntry also closes any entry still open. All entries share the document date.
            entry.setTime( getDocumentDate().getTime() ); // last modification time
            if( compression == Deflater.NO_COMPRESSION && data != null ) {
                CRC32 crc = new CRC32();
                crc.update( data );
                entry.setMethod( ZipEntry.STORED );
                entry.setSize( data.length );
                entry.setCrc( crc.getValue() );
            }
            zipStream.putNextEntry( entry );
            // With null or empty data only the entry is opened; the caller writes the content and
            // calls closeZipEntry.
            if( data != null && data.length > 0 ) {
                zipStream.write( data, 0, data.length );
            }
        } catch( IOException exc ) {
            // I/O failures are rethrown unchecked, so the callers declare no IOException.
            throw new IllegalArgumentException( exc );
        }
    }

    /**
     * Creates an deflated ZIP entry.
     * 
     * @param name name of entry
     */
    void putDeflatedEntry( String name ) {
        putZipEntry( name, null, Deflater.BEST_COMPRESSION );
    }

    /**
     * Creates an storred ZIP entry.
     * 
     * @param name name of entry
     * @param content content
     */
    void putTextEntry( String name, String content ) {
        // The entry is left open; callers must call closeZipEntry, as startDocument does.
        putZipEntry( name, BaseUtils.getBytes( content ), Deflater.NO_COMPRESSION );
    }

    /**
     * Closes the ZIP entry.<br>
     * Its flush the {@linkplain XMLStreamWriter} on close.
     */
    void closeZipEntry() {
        try {
            // Pending XML of the current writer is flushed before closeEntry, so it lands in this
            // entry and not in the next one.
            currentWriter.flush();
            zipStream.closeEntry();
        } catch( Exception ex ) {
            throw new IllegalArgumentException( ex );
        }
    }

    /**
     * This method must be called before the renderer can render content.
     * 
     * @throws ReportException if an error occurs when writing XML
     */
    void startDocument() throws ReportException {
        // ODF expects the mimetype entry first in the archive, so it is written before any other
        // part.
        putTextEntry( "mimetype", "application/vnd.oasis.opendocument.spreadsheet" );
        closeZipEntry();

        // The settings part is written through mainWriter, before the switch to the temp writer.
        settingsWriter.writePart();

        try {
            // The body goes to a temp file while styles are interned during rendering. The style
            // declarations are only complete in endDocument, where they are written ahead of the
            // body.
            tempFile = File.createTempFile( "ods", ".xml" );
            tempStream = new BufferedOutputStream( new FileOutputStream( tempFile ) );
            tempWriter = createXmlWriter( tempStream );
        } catch( Exception ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }

        // toggle current writer
        currentWriter = tempWriter;
        // starts content
        stylesWriter.openBody();
    }

    /**
     * This method must be called after all the content items has been renderer the renderer cannot render content
     * after this method has been called.
     * 
     * @throws ReportException if an error occurs when writing XML
     */
    void endDocument() throws ReportException {
        // closes the body
        stylesWriter.closeBody();

        // toggle current writer
        currentWriter = mainWriter;

        // sets style parts
        stylesWriter.setTableStyles( pageStyleCache.getValues() );
        // Each cache's collected values become one style group of the part. This pairing decides
        // under which group a cached style is written.
        stylesWriter.setColumnStyles( textBoxCache.getValues() );
        stylesWriter.setGridStyles( tableStyleCache.getValues() );
        stylesWriter.setCellStyles( columnStyleCache.getValues() );
        stylesWriter.setRowStyles( rowStyleCache.getValues() );
        // The same font list goes into both parts.
        List<NamedStyle> fontList = LruCache.toList( fontFaces.values() );
        stylesWriter.setFontFaces( fontList );
        stylesWriter.setParagraphStyles( drawStyleCache.getValues() );
        stylesWriter.setTextStyles( autoStyleCache.getValues() );
        stylesWriter.setPageStyles( cellContextCache.getValues() );
        stylesWriter.writePart();

        // sets content parts
        contentWriter.setFontFaces( fontList );
        contentWriter.setStyleParts( formatCache.getValues() );
        contentWriter.setMarkerParts( lineStyleCache.getValues() );
        contentWriter.writePart();

        // sets metadata
        metaWriter.setTableCount( sheetCount );
        metaWriter.setCellCount( objectCount );
        metaWriter.setObjectCount( frameCount );
        metaWriter.writePart();

        // A null thumbnail (see setThumbnailData) means no thumbnail entry and no manifest flag.
        if( thumbnailData != null ) {
            // stores the thumbnail
            putStreamEntry( "Thumbnails/thumbnail.png", new ByteArrayInputStream( thumbnailData ) );
            manifestWriter.setHasThumbnail( true );
        }

        // manifest.xml is written last
        manifestWriter.writePart();
        try {
            // This finishes the archive and also closes the caller's output stream.
            zipStream.close();
        } catch( IOException exc ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( exc );
        }
    }

    /**
     * Creates an {@link OdsTable} object.
     * 
     * @param tableName the table name
     * @return a new {@link OdsTable}
     * @throws ReportException on writing error
     */
    OdsTable createTable( String tableName ) throws ReportException {
        incrementSheetCount();
        // Equal table models are interned to a single instance. columnWidths is whatever
        // setColumnWidths last stored.
        TableModel tableModel = internCellContext( createCellContext() );
        return stylesWriter.addTable( tableName, tableModel, columnWidths );
    }

    /**
     * Creates a {@link TableModel}.
     * 
     * @return the new {@link TableModel}
     */
    TableModel createCellContext() {
        return new TableModel( this );
    }

    /**
     * Creates a {@link RowElement} object.
     * 
     * @param rowIndex absolute row index
     * @return the new {@link RowElement}
     */
    RowElement createRowStyle( int rowIndex ) {
        return internRowStyle( new RowElement( this, rowIndex ) );
    }

    /**
     * Creates a {@linkplain ColumnElement} object.
     * 
     * @param columnIndex absolute column index
     * @return the new {@linkplain ColumnElement}
     */
    ColumnElement createColumnStyle( int columnIndex ) {
        return internColumnStyle( new ColumnElement( this, columnIndex ) );
    }

    /**
     * Creates a {@link TableCellStyle} object.
     * 
     * @param cell the source cell
     * @return the {@link TableCellStyle} object
     */
    TableCellStyle createTableStyle( NamedStyle2 cell ) {
        return new TableCellStyle( this, cell );
    }

    /**
     * Creates a {@link DashStyle}.
     * 
     * @param style dash style
     * @param width the line width
     * @return the new line style
     */
    DashStyle createLineStyle( BorderStyle style, float width ) {
        return new DashStyle( this, style, width );
    }

    /**
     * Creates a {@linkplain GraphicStyle draw style}.
     * 
     * @param width the line width
     * @param color the color
     * @return the {@linkplain GraphicStyle draw style}
     */
    GraphicStyle createDrawStyle( float width, int color ) {
        return new GraphicStyle( this, GraphicStyle.GraphicType.DRAW, width, color );
    }

    GraphicStyle createTypedDrawStyle( BorderStyle style, float width, int color ) {
        return new GraphicStyle( this, GraphicStyle.GraphicType.DRAW, style, width, color );
    }

    /**
     * Creates a {@linkplain GraphicStyle text style}.
     * 
     * @param color the color
     * @return the {@linkplain GraphicStyle text style}
     */
    GraphicStyle createTextStyle( int color ) {
        return new GraphicStyle( this, GraphicStyle.GraphicType.TEXT, color );
    }

    /**
     * Creates a {@linkplain GraphicStyle fill style}.
     * 
     * @param color the fill color
     * @return the fill {@linkplain GraphicStyle fill style}
     */
    GraphicStyle createSolidFillStyle( int color ) {
        return new GraphicStyle( this, GraphicStyle.GraphicType.FILL_SOLID, color );
    }

    /**
     * Creates a gradient {@linkplain GraphicStyle fill style}.
     * 
     * @param gradientName the name of the gradient
     * @return the gradient {@linkplain GraphicStyle fill style}
     */
    GraphicStyle createGradientFillStyle( String gradientName ) {
        return new GraphicStyle( this, GraphicStyle.GraphicType.FILL_GRADIENT, gradientName );
    }

    /**
     * Creates a {@linkplain GraphicStyle fill style}.
     * 
     * @param bitmapName the name of the bitmap
     * @return a {@linkplain GraphicStyle fill style}
     */
    GraphicStyle createBitmapFillStyle( String bitmapName ) {
        return new GraphicStyle( this, GraphicStyle.GraphicType.FILL_BITMAP, bitmapName );
    }

    /**
     * Creates an image {@linkplain GraphicStyle fill style}.
     * 
     * @return an image {@linkplain GraphicStyle fill style}
     */
    GraphicStyle createImageFillStyle() {
        return new GraphicStyle( this, GraphicStyle.GraphicType.FILL_IMAGE );
    }

    /**
     * Creates a {@linkplain TextStyle} object.<br>
     * Use this method to create a textbox.
     * 
     * @param cell the formatted cell to create the caption
     * @return the new {@linkplain TextStyle}
     */
    TextStyle createTextBox( CellContent cell ) {
        return new TextStyle( this, cell );
    }

    /**
     * Creates a {@linkplain TextStyle}.
     * 
     * @param face the font face
     * @param size the font size
     * @param color the font color
     * @param bold 'true' if the font style is bold otherwise
     * @param italic 'true' if the font style is italic otherwise
     * @param underline 'true' if the font style is underline otherwise
     * @param strikeThrough 'true' if the font style is strike through otherwise
     * @return the new {@linkplain TextStyle}
     */
    TextStyle createFontStyle( String face, float size, int color, boolean bold, boolean italic, boolean underline,
                               boolean strikeThrough ) {
        return new TextStyle( this, face, size, color, bold, italic, underline, strikeThrough );
    }

    /**
     * Creates a default {@linkplain TextStyle}.
     * 
     * @return the default {@linkplain TextStyle}
     */
    TextStyle createDefaultFontStyle() {
        return new TextStyle( this );
    }

    /**
     * Creates a {@linkplain NumberStyle}.
     * 
     * @param format format data from report engine
     * @return a new {@linkplain NumberStyle}
     */
    NumberStyle createNumberStyle( NumberFormatter2 format ) {
        return new NumberStyle( this, locale, currency, format );
    }

    /**
     * Creates a {@linkplain DateStyle}.
     * 
     * @param format format data from report engine
     * @return a new {@linkplain DateStyle}
     */
    DateStyle createDateStyle( NumberFormatter2 format ) {
        return new DateStyle( this, locale, currency, format );
    }

    /**
     * Creates a {@linkplain TimeStyle}.
     * 
     * @param format format data from report engine
     * @return a new {@linkplain TimeStyle}
     */
    TimeStyle createTimeStyle( NumberFormatter2 format ) {
        return new TimeStyle( this, locale, currency, format );
    }

    /**
     * Creates a {@linkplain LocaleStyle}.
     * 
     * @param format format data from report engine
     * @return a new {@linkplain LocaleStyle}
     */
    LocaleStyle createLocaleStyle( BooleanFormat format ) {
        return new LocaleStyle( this, locale, format );
    }

    /**
     * Creates a {@code DateFormatStyle}.
     * 
     * @param format format data from report engine
     * @return a new {@code DateFormatStyle}
     */
    DateFormatStyle createDateFormatStyle( DateFormatSettings format ) {
        return new DateFormatStyle( this, locale, format );
    }

    /**
     * Creates a {@code CellFormatStyle}.
     * 
     * @param order date and time order
     * @param date date portion format
     * @param time time portion format
     * @return a new {@linkplain CellFormatStyle}
     */
    CellFormatStyle createCellFormatStyle( DateTimeOrderSeparator order, DateFormatSettings date, TimeFormat time ) {
        return new CellFormatStyle( this, locale, order, date, time );
    }

    /**
     * Creates a {@linkplain TimeCell}.
     * 
     * @param format format data from report engine
     * @return a new {@linkplain TimeCell}
     */
    TimeCell createRowFormatStyle( TimeFormat format ) {
        return new TimeCell( this, locale, format );
    }

    /**
     * Prevent to write duplicated (styles) entries.
     * 
     * @param style the page style
     * @return interned style
     */
    NamedStyle2 internPageStyle( NamedStyle2 style ) {
        return (NamedStyle2)pageStyleCache.intern( style );
    }

    /**
     * Creates a {@linkplain AutoStyle}.
     * 
     * @return a new {@linkplain AutoStyle}
     */
    AutoStyle createAutoStyleContext() {
        return new AutoStyle( this );
    }

    /**
     * Creates a {@linkplain PaintStyle}.
     * 
     * @param paint the paint object
     * @return a new {@linkplain PaintStyle}
     */
    PaintStyle createPaintStyle( Paint paint ) {
        return new PaintStyle( this, paint );
    }

    /**
     * Creates a {@linkplain RadialGradientPaint radial gradient paint style}.
     * 
     * @param paint the paint object
     * @param bounds the graphics bounds
     * @return a new {@linkplain RadialGradientPaint radial gradient paint style}
     */
    RadialGradientStyle createRadialGradientStyle( RadialGradientPaint paint, Rectangle2D bounds ) {
        return new RadialGradientStyle( this, paint, bounds );
    }

    /**
     * Creates a {@linkplain TexturePaint texture paint style}.
     * 
     * @param paint the paint object
     * @return a new {@linkplain TexturePaint texture paint style}
     */
    TextureStyle createTextureStyle( TexturePaint paint ) {
        return new TextureStyle( this, paint );
    }

    /**
     * Prevent to write duplicated (styles) entries.
     * 
     * @param tableStyle the table style
     * @return the interned table style
     */
    TableCellStyle internTableStyle( TableCellStyle tableStyle ) {
        return (TableCellStyle)tableStyleCache.intern( tableStyle );
    }

    /**
     * Prevent to write duplicated (styles) entries.
     * 
     * @param context the cell context
     * @return interned cell context
     */
    TableModel internCellContext( TableModel context ) {
        return (TableModel)cellContextCache.intern( context );
    }

    /**
     * Prevent to write duplicated (styles) entries.
     * 
     * @param style the {@code RowStyle}
     * @return interned style
     */
    RowElement internRowStyle( RowElement style ) {
        return (RowElement)rowStyleCache.intern( style );
    }

    /**
     * Prevent to write duplicated (styles) entries.
     * 
     * @param style the {@code ColumnStyle}
     * @return interned style
     */
    ColumnElement internColumnStyle( ColumnElement style ) {
        return (ColumnElement)columnStyleCache.intern( style );
    }

    /**
     * Prevent to write duplicated (styles) entries.
     * 
     * @param textBox the {@code TextBox} to intern
     * @return a result
     */
    TextStyle internTextBox( TextStyle textBox ) {
        return (TextStyle)textBoxCache.intern( textBox );
    }

    /**
     * Prevent to write duplicated (styles) entries.
     * 
     * @param drawStyle the {@code DrawStyle} to intern
     * @return a result
     */
    GraphicStyle internDrawStyle( GraphicStyle drawStyle ) {
        return (GraphicStyle)drawStyleCache.intern( drawStyle );
    }

    /**
     * Prevent to write duplicated (styles) entries.
     * 
     * @param style the {@code LineStyle} to intern
     * @return a result
     */
    DashStyle internLineStyle( DashStyle style ) {
        return (DashStyle)lineStyleCache.intern( style );
    }

    /**
     * Prevent to write duplicated (styles) entries.
     * 
     * @param style {@code AutoStyle}to intern
     * @return a result
     */
    AutoStyle internAutoStyle( AutoStyle style ) {
        return (AutoStyle)autoStyleCache.intern( style );
    }

    /**
     * Prevent to write duplicated (styles) entries.
     * 
     * @param format the {@code CellFormat} to intern
     * @return a result
     */
    CellFormat internFormat( CellFormat format ) {
        return (CellFormat)formatCache.intern( format );
    }

    /**
     * Only names with a configured mapping are replaced; all others, and every name before the
     * mapping is loaded, pass through unchanged.
     */
    String mapFontName( String name ) {
        String fontName = fontNameMap.get( name );
        if( fontName == null ) {
            fontName = name;
        }
        return fontName;
    }

    /**
     * Returns the mapped name, which callers must use in their styles so it matches the declared
     * face. Every value put into fontFaces is a FontFaceDecl, which makes the cast hold.
     */
    String registerFontFace( String name ) {
        name = mapFontName( name );
        FontFaceDecl face = (FontFaceDecl)fontFaces.get( name );
        if( face == null ) {
            fontFaces.put( name, new FontFaceDecl( this, name, name ) );
        }
        return name;
    }

    /**
     * Registers the default font faces.
     */
    private void registerDefaultFonts() {
        // These faces are declared in every document, whether used or not.
        fontFaces.put( "Arial", new FontFaceDecl( this, "Arial", "Arial" ) );
        fontFaces.put( "Lucida Sans Unicode", new FontFaceDecl( this, "Lucida Sans Unicode", "Lucida Sans Unicode" ) );
        fontFaces.put( "SimSun", new FontFaceDecl( this, "SimSun", "SimSun" ) );
        fontFaces.put( "Tahoma", new FontFaceDecl( this, "Tahoma", "Tahoma" ) );
    }

    /**
     * Stores PNG image data as deflated ZIP entry and registers it in the manifest.
     * 
     * @param data the image data
     * @return the picture path
     */
    String storeImageData( byte[] data ) {
        // The manifest creates the entry path; the same path is returned for the shape to
        // reference.
        String picturePath = manifestWriter.addPicture( "text/png" );

        putStreamEntry( picturePath, new ByteArrayInputStream( data ) );

        return picturePath;
    }

    /**
     * Writes a {@linkplain Image} as deflated image.<br>
     * Creates a deflated ZIP entry in the ZIP archive.
     * 
     * @param code the image
     * @return the picture path
     */
    String storeBufferedImage( Image code ) {
        return storeImageData( PNGEncoder.getPNGImageData( code ) );
    }

    /**
     * Stores the image stream in the ZIP file.
     * 
     * @param entryName the entry name
     * @param reader the image stream
     */
    void putStreamEntry( String entryName, InputStream reader ) {
        // stores the data in the ZIP
        putDeflatedEntry( entryName );

        try {
            int byteData;
            // Copies byte by byte into the open entry. The stream is closed in finally, and a
            // failing close also becomes an IllegalArgumentException.
            while( ( byteData = reader.read() ) != -1 ) {
                zipStream.write( byteData );
            }
        } catch( IOException exc ) {
            throw new IllegalArgumentException( exc );
        } finally { // close input stream
            if( reader != null ) {
                try {
                    reader.close();
                } catch( IOException exc ) {
                    throw new IllegalArgumentException( exc );
                }
            }
        }
        // This also flushes the current XML writer, which during rendering is the temp body
        // writer.
        closeZipEntry();
    }

    /**
     * Increments the sheet count.
     */
    void incrementSheetCount() {
        sheetCount++;
    }

    /**
     * Increments the table object count.
     */
    void incrementObjectCount() {
        objectCount++;
    }

    void setThumbnailData( byte[] thumbnailData ) {
        this.thumbnailData = thumbnailData;
    }

    /**
     * Sets Report's locale.
     * 
     * @param locale the locale to set
     */
    void setLocale( Locale locale ) {
        this.locale = locale;
        // The locale must be set before number, date and time styles are created, because the
        // factories capture the field. Each call interns another NumberTextCell as the page style.
        setPageStyle( internPageStyle( new NumberTextCell( this, locale ) ) );
    }

    /**
     * Sets Report Engine's currency.
     * 
     * @param currency to set
     */
    void setCurrency( Currency currency ) {
        // Like the locale, this only affects styles created after the call.
        this.currency = currency;
    }

    /**
     * Sets the report's column withs.
     * 
     * @param columnWidths the column widths in twips
     */
    void setColumnWidths( int[] columnWidths ) {
        this.columnWidths = columnWidths;

        // logs the column widths in twips
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "**********************************************" ); //$NON-NLS-1$
            BaseUtils.debug( "columnWidths[twips]\t\t\tposition[twips]" ); //$NON-NLS-1$
            // Positions are running sums in twips (1440 per inch). For example, widths {1440, 720}
            // give positions 1440 and 2160.
            int cumulativeWidth = 0;
            for( int i = 0; i < columnWidths.length; i++ ) {
                cumulativeWidth += this.columnWidths[i];
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "c[" + i + "] " + this.columnWidths[i] + "\t\t\t\t" + cumulativeWidth ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
            BaseUtils.debug( "**********************************************" ); //$NON-NLS-1$
        }
    }

    void setPageStyle( NamedStyle2 pageStyle ) {
        this.pageStyle = pageStyle;
    }

    NamedStyle2 getPageStyle() {
        return pageStyle;
    }

    /**
     * Creates a {@linkplain FrameShape}.
     *
     * @param style the graphic style
     * @param memberName the shape name
     * @param alternativeText the alternative text
     * @param longText the tooltip text
     * @param shapeRect the shape bounds in 1/100th mm
     * @param transformation the transformation object
     * @return the new {@linkplain FrameShape}
     */
    FrameShape createFrameShape( GraphicStyle style,
                                 String memberName, String alternativeText, String longText, Rectangle2D shapeRect,
                                 AffineTransform transformation ) {
        // Each shape gets the next object id.
        return new FrameShape( this, style, memberName, alternativeText, longText, shapeRect, transformation, objectIdCounter++ );
    }

    /**
     * Creates a {@linkplain ImageShape}.
     * 
     * @param style the {@link GraphicStyle} with type {@link GraphicStyle.GraphicType#FILL_IMAGE}
     * @param picturePath the picture path
     * @param picture the image data
     * @param shapeRect the shape bounds in 1/100th mm
     * @param transform the transformation object
     * @param mediaType the media type
     * @return the new {@linkplain ImageShape}
     */
    ImageShape createImageObject( GraphicStyle style,
                                  String picturePath, byte[] picture, Rectangle shapeRect, AffineTransform transform,
                                  String mediaType ) {
        return new ImageShape( this, style, picturePath, picture, shapeRect, transform, mediaType, objectIdCounter++ );
    }

    /**
     * Sets the metadata creation date.
     * 
     * @param creationDate the creation date
     */
    void setCreationDate( Date creationDate ) {
        metaWriter.setCreationDate( creationDate );
    }

    /**
     * Sets the current metadata author.
     * 
     * @param author the author
     */
    void setAuthor( String author ) {
        metaWriter.setAuthor( author );
    }

    /**
     * Sets the current metadata keywords.
     * 
     * @param keywords the keywords
     */
    void setKeywords( String keywords ) {
        metaWriter.setKeywords( keywords );
    }

    /**
     * Sets the current metadata comments.
     * 
     * @param comments the comments
     */
    void setComments( String comments ) {
        metaWriter.setComments( comments );
    }

    /**
     * Sets the current metadata subject.
     * 
     * @param subject the subject
     */
    void setSubject( String subject ) {
        metaWriter.setSubject( subject );
    }

    /**
     * @return Returns the title.
     */
    String getTitle() {
        return title;
    }

    /**
     * @param title The title to set.
     */
    void setTitle( String title ) {
        this.title = title;
    }

    /**
     * @param stylesEnabled whether graphic styles are enabled.
     */
    void setStylesEnabled( boolean stylesEnabled ) {
        this.stylesWriter.setUseGraphicStyle( stylesEnabled );
    }

    /**
     * Return the document date
     * 
     * @return the date
     */
    Date getDocumentDate() {
        // A null date, including one reset through setDocumentDate(null), falls back to the
        // current time on the next call.
        if( documentDate == null ) {
            documentDate = new Date();
        }
        return documentDate;
    }

    void setDocumentDate( Date documentDate ) {
        this.documentDate = documentDate;
    }

    /**
     * Returns the group level.
     * 
     * @return a group level
     */
    int getGroupLevel() {
        return groupLevel;
    }

    /**
     * Sets the group level.
     * 
     * @param level a group level
     */
    public void setGroupLevel( int level ) {
        groupLevel = level;
    }

    /**
     * @return the cellTruncate
     */
    boolean isCellTruncate() {
        return cellTruncate;
    }

    /**
     * @param cellTruncate the cellTruncate to set
     */
    public void setCellTruncate( boolean cellTruncate ) {
        this.cellTruncate = cellTruncate;
    }

    public void setCellDistribution( @Nullable CellDistribution cellDistribution ) {
        this.cellDistribution = cellDistribution;
    }

    @Nullable
    public CellDistribution getCellDistribution() {
        return cellDistribution;
    }

    /**
     * @return the firstGroupAsSheets
     */
    boolean isFirstGroupAsSheets() {
        return firstGroupAsSheets;
    }

    /**
     * @param firstGroupAsSheets the firstGroupAsSheets to set
     */
    public void setFirstGroupAsSheets( boolean firstGroupAsSheets ) {
        this.firstGroupAsSheets = firstGroupAsSheets;
    }
    /**
     * Stores the given page layout data.
     * 
     * @param pageWidth The page width in twips.
     * @param pageHeight The page height in twips.
     * @param landscape True, if the page orientation is 'landscape'.
     * @param topMargin The top margin in twips.
     * @param leftMargin The left margin in twips.
     * @param bottomMargin The bottom margin in twips.
     * @param rightMargin The right margin in twips.
     */
    public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin ) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.landscape = landscape;
        this.marginTop = topMargin;
        this.marginLeft = leftMargin;
        this.marginBottom = bottomMargin;
        this.marginRight = rightMargin;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public int getMarginRight() {
        return marginRight;
    }
}
