/*
 * Writes an OpenDocument spreadsheet as a zip package. The constructor wraps the output in a zip
 * stream with an XML writer on top, and hands this instance to the meta, content, settings, styles
 * and manifest part writers. Every write* method targets whichever XMLStreamWriter the field
 * writer holds. startDocument writes the mimetype and settings entries directly, then switches
 * writer to a temporary file, so spreadsheet content can be produced while styles are still being
 * collected. endDocument switches back, gives each cache's entries to the content or styles part,
 * writes meta, thumbnail and manifest, and closes the zip. Style and shape objects pass through
 * ParserState.addOrGet caches, and callers continue with the instance it returns; the call order
 * is constructor, startDocument, content, endDocument.
 */
package com.inet.report.renderer.od.ods;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigValues;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.config.ConfigKey;
import com.inet.report.renderer.doc.CellLayout;
import com.inet.report.renderer.doc.BooleanFormat;
import com.inet.report.renderer.doc.DateTimeFormat2;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.NumberFormatter;
import com.inet.report.renderer.doc.TimeFormatSettings;
import com.inet.report.renderer.od.ods.BorderLine.BorderType;
import com.inet.report.renderer.od.ods.RenderContext.GraphicKind;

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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Helperclass for the {@link OdsDocumentWriter}
 */
class OdsXmlWriter
{
    /**
     * Shared by all instances and created on first use by createXmlWriter.
     */
    private static XMLOutputFactory                     xmlOutputFactory;

    /**
     * Writes through the buffered zip stream and receives every part written straight into the
     * package.
     */
    private final XMLStreamWriter                       mainWriter;
    private final ZipOutputStream                       zipStream;
    final private BufferedOutputStream                  bufferedZipStream;
    /**
     * The temporary file, its stream and its XML writer are created in startDocument; they hold
     * the spreadsheet content until flushContent or clean closes them and deletes the file.
     */
    private File                                        tempFile;
    private OutputStream                                tempOutputStream;
    private XMLStreamWriter                             tempWriter;
    /**
     * Target of every write* method: it starts as mainWriter, switches to tempWriter in
     * startDocument and returns to mainWriter in endDocument.
     */
    private XMLStreamWriter                             writer;
    private final MetaPart                              metaWriter;
    private final SettingsWriter                        manifestWriter;
    private final OdsContentPart                        contentWriter;
    private final StylesPart                            stylesWriter;
    private final ManifestPart                          packageWriter;
    /**
     * Each cache is filled by one cache* method and emptied into one part setter in endDocument,
     * so the pairing, not the field name, decides where an entry is written; for example
     * cacheTableStyle fills bodyCache, which goes to setTableStyles.
     */
    private final ParserState                           bodyCache      = new ParserState( 0 );
    private final ParserState                           columnCache    = new ParserState( 0 );
    private final ParserState                           rowCache       = new ParserState( 0 );
    private final ParserState                           rowGroupCache  = new ParserState( 0 );
    private final ParserState                           cellCache      = new ParserState( 0 );
    private final ParserState                           styleCache     = new ParserState( 0 );
    private final ParserState                           imageCache     = new ParserState( 0 );
    private final ParserState                           pageStyleCache = new ParserState( 0 );
    private final ParserState                           frameCache     = new ParserState( 0 );
    /**
     * Unlike the other caches it is built with 1000 instead of 0; it holds the SpanInfo entries
     * from cacheSpanInfo and is passed to setMasterStyles.
     */
    private final ParserState                           objectCache    = new ParserState( 1000 );
    /**
     * Font faces keyed by mapped name, seeded by addDefaultFontFaces and extended by
     * registerFontName; endDocument gives the same list to both the content and the styles part.
     */
    private final Map<String, OdsElement>               fontFaces      = new HashMap<String, OdsElement>();
    private static final Map<String, String>            fontMapping    = new ConcurrentHashMap<String, String>();

    /**
     * changed refills the static fontMapping with the configured replacements for Monospaced,
     * Serif and SansSerif, and mapFontName reads that map for every instance.
     */
    private static final ConfigValues                   fontMappingConfig = new ConfigValues(
                                                                                               ConfigKey.FONTMAPPING_XLS_MONOSPACED,
                                                                                               ConfigKey.FONTMAPPING_XLS_SERIF,
                                                                                               ConfigKey.FONTMAPPING_XLS_SANSSERIF )
                                                                          {
                                                                              @Override
                                                                              protected void changed()
                                                                              {
                                                                                  fontMapping.put( "Monospaced", (String)get( ConfigKey.FONTMAPPING_XLS_MONOSPACED ) );
                                                                                  fontMapping.put( "Serif", (String)get( ConfigKey.FONTMAPPING_XLS_SERIF ) );
                                                                                  fontMapping.put( "SansSerif", (String)get( ConfigKey.FONTMAPPING_XLS_SANSSERIF ) );
                                                                              }
                                                                          };

    /**
     * tableCount and groupLevelCount are raised by incrementTableCount and incrementGroupLevel;
     * endDocument passes them, together with pageCount, to the meta part.
     */
    private int                                         tableCount;
    private int                                         groupLevelCount;
    private int                                         pageCount;
    private byte[]                                      thumbnailData;
    private Locale                                      locale;
    private Locale                                      clientLocale;
    private String                                      title;
    private int[]                                       columnWidths;
    private SpanInfo metaData;
    /**
     * Running index given to each new TextShape and ImageShape; it is post-incremented, so the
     * first shape gets 0 and the next gets 1.
     */
    private int                                         frameIndex;
    /**
     * Null until setCreationDate runs or getCreationDate first fixes the current time; every zip
     * entry is timestamped with it.
     */
    private Date                                        creationDate;

    private int                                         groupLevel;
    private boolean                                     cellTruncate;
    private boolean                                     firstGroupAsSheets;
    private CellLayout                                  cellDistribution;

    private int                                         pageWidth;
    private int                                         pageHeight;
    private boolean                                     landscape;
    private int                                         marginTop, marginLeft, marginBottom, marginRight;

    /**
     * Creates a new instance.
     * 
     * @param outputStream
     *            the <code>OutputStream</code> to create the document.
     * @throws ReportException
     *             if an error occurs.
     */
    OdsXmlWriter( OutputStream outputStream ) throws ReportException
    {
        // The zip stream wraps the caller's stream directly, while mainWriter writes through a
        // buffer on top of it; addZipEntry and addStreamEntry write raw bytes into zipStream
        // itself.
        zipStream = new ZipOutputStream( outputStream );
        bufferedZipStream = new BufferedOutputStream( zipStream );
        mainWriter = createXmlWriter( bufferedZipStream );
        this.writer = mainWriter;

        // Every part writer receives this instance before any entry exists.
        metaWriter = new MetaPart( this );
        contentWriter = new OdsContentPart( this );
        manifestWriter = new SettingsWriter( this );
        stylesWriter = new StylesPart( this );
        packageWriter = new ManifestPart( this );

        // The four fixed XML parts are registered with the manifest part up front; pictures and
        // the thumbnail are added later as they occur.
        packageWriter.addFileEntry( "content.xml" );
        packageWriter.addFileEntry( "styles.xml" );
        packageWriter.addFileEntry( "meta.xml" );
        packageWriter.addFileEntry( "settings.xml" );
        // Seeds four font faces, so they are declared even when no text uses them.
        addDefaultFontFaces();
    }

    /**
     * Creates a XML stream writer based on the specified output stream.
     * 
     * @param stream
     *            the <code>OutputStream</code> to write to.
     * @return the new XML stream writer.
     * @throws ReportException
     *             if an error occurs.
     */
    private static XMLStreamWriter createXmlWriter( OutputStream stream ) throws ReportException
    {
        try
        {
            // Created lazily once and reused; every writer it creates uses UTF-8.
            if( xmlOutputFactory == null )
            {
                xmlOutputFactory = LoaderUtils.newXMLOutputFactory();
            }
            return xmlOutputFactory.createXMLStreamWriter( stream, "UTF-8" );
        }
        catch( XMLStreamException streamException )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( streamException );
        }
    }

    /**
     * Writes the XML declaration and chooses a specific encoding.
     * 
     * @param encoding
     *            The encoding.
     * @param version
     *            The version of the document.
     * @throws ReportException
     *             is an error occurs.
     */
    void writeStartDocument( String encoding, String version ) throws ReportException
    {
        try
        {
            // This goes to the current writer, so the same call lands in the package before
            // startDocument's switch and in the temporary file after it.
            writer.writeStartDocument( encoding, version );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Appends a XML element to the writer.
     * 
     * @param localName
     *            The name of the element.
     * @throws ReportException
     *             is an error occurs.
     */
    void writeStartElement( String localName ) throws ReportException
    {
        try
        {
            // Like every write* method here, a checked XMLStreamException is rethrown as a
            // ReportException that carries it as the cause.
            writer.writeStartElement( localName );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Writes a XML attribute value to the current element.
     * 
     * @param localName
     *            The name of the attribute.
     * @param value
     *            The value of the attribute.
     * @throws ReportException
     *             is an error occurs.
     */
    void writeAttribute( String localName, String value ) throws ReportException
    {
        try
        {
            writer.writeAttribute( localName, value );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Closes the current element
     * 
     * @throws ReportException
     *             is an error occurs.
     */
    void writeEndElement() throws ReportException
    {
        try
        {
            writer.writeEndElement();
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Creates an empty XML element, which must closed immediately.
     * 
     * @param localName
     *            The name of the element.
     * @throws ReportException
     *             is an error occurs.
     */
    void writeEmptyElement( String localName ) throws ReportException
    {
        try
        {
            // In StAX, attributes may still follow through writeAttribute, but the element takes
            // no content and no writeEndElement.
            writer.writeEmptyElement( localName );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Write some characters to the writer.
     * 
     * @param text
     *            The characters as string.
     * @throws ReportException
     *             is an error occurs.
     */
    void writeCharacters( String text ) throws ReportException
    {
        try
        {
            // StAX escapes markup characters in the text, so callers pass plain strings.
            writer.writeCharacters( text );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Closes all pending elements
     * 
     * @throws ReportException
     *             is an error occurs.
     */
    void writeEndDocument() throws ReportException
    {
        try
        {
            // Closes every start tag and element still open on the current writer only, not on the
            // other one.
            writer.writeEndDocument();
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Saves the content of the spreadsheet
     * 
     * @throws ReportException
     *             is an error occurs.
     */
    void flushContent() throws ReportException
    {
        try
        {
            // The temporary writer and stream are closed first so the file is complete before its
            // bytes are copied into the buffered zip stream, meaning into whatever zip entry is
            // open at that moment.
            this.tempWriter.close();
            this.tempOutputStream.close();

            FileInputStream tempStream = new FileInputStream( this.tempFile );
            IOFunctions.copyData( tempStream, this.bufferedZipStream );
            tempStream.close();
        }
        catch( Exception streamException )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( streamException );
        }
        finally
        {
            // The finally block runs clean on success and on failure, so the temporary file is
            // deleted either way.
            clean();
        }
    }

    /**
     * Closes the temporary stream again, ignoring an IOException since it may already be closed,
     * then deletes the file; it expects startDocument to have created both.
     */
    public void clean()
    {
        try
        {
            this.tempOutputStream.close();
        }
        catch( IOException ex )
        {
        }
        this.tempFile.delete();
    }

    /**
     * Helperfunction, which creates a new Zip entry in the zip stream.
     * 
     * @param entryName
     *            The name of the new entry in the zip stream.
     * @param data
     *            The data for the new entry, which can be null.
     * @param compressionLevel
     *            The compression level for the entry.
     */
    private void addZipEntry( String entryName, byte[] data, int compressionLevel )
    {
        try
        {
            // ZipOutputStream applies the level to entries started after this call, so it is set
            // before putNextEntry.
            this.zipStream.setLevel( compressionLevel );
            ZipEntry entry = new ZipEntry( entryName );
            // All entries share the one timestamp from getCreationDate, fixed on first use if none
            // was set.
            entry.setTime( getCreationDate().getTime() );

            // putNextEntry closes any entry that is still open.
            this.zipStream.putNextEntry( entry );
            // With null or empty data the entry stays open for later writes, which is how
            // startZipEntry uses it; closeZipEntry must then close it.
            if( data != null && data.length > 0 )
            {
                this.zipStream.write( data, 0, data.length );
            }
        }
        catch( IOException e )
        {
            // The IOException is wrapped in an unchecked IllegalArgumentException, so these
            // helpers declare no checked exception.
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Helperfunction to create a new Zip entry in the zip stream.
     * 
     * @param entryName
     *            The name of the new entry in the zip stream.
     */
    void startZipEntry( String entryName )
    {
        // Opens an empty entry at best compression; its content follows through the XML writer or
        // zipStream.
        addZipEntry( entryName, (byte[])null, Deflater.BEST_COMPRESSION );
    }

    /**
     * Helperfunction to create a Zip entry in the zip stream.
     * 
     * @param entryName
     *            The name of the new entry in the zip stream.
     * @param text
     *            The data for the the new entry.
     */
    void addTextEntry( String entryName, String text )
    {
        // Text entries are stored uncompressed; startDocument writes the mimetype entry this way.
        addZipEntry( entryName, BaseUtils.getBytes( text ), Deflater.NO_COMPRESSION );
    }

    /**
     * Flush and close a pending Zip entry in the zip stream.
     */
    void closeZipEntry()
    {
        try
        {
            // The current XML writer is flushed before the entry closes; while writer is
            // tempWriter this flushes the temporary file, not the package.
            this.writer.flush();
            this.zipStream.closeEntry();
        }
        catch( Exception e )
        {
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Writes the mimetype and the settings and redirects the following content to a temporary file.
     * 
     * @throws ReportException
     *             is an error occurs.
     */
    void startDocument() throws ReportException
    {
        // The mimetype entry is written and closed before anything else, and the settings part
        // follows while writer is still mainWriter.
        addTextEntry( "mimetype", "application/vnd.oasis.opendocument.spreadsheet" );
        closeZipEntry();
        this.manifestWriter.write();

        try
        {
            // Content written after the switch collects in this temporary file and stays there
            // until flushContent copies it into the package.
            this.tempFile = File.createTempFile( "ods", ".xml" );
            this.tempOutputStream = new BufferedOutputStream( new FileOutputStream( this.tempFile ) );
            this.tempWriter = createXmlWriter( this.tempOutputStream );
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        // From here on every write* call lands in the temporary file, starting with whatever
        // startSpreadsheet writes.
        this.writer = this.tempWriter;
        this.contentWriter.startSpreadsheet();
    }

    /**
     * Writes all remaining parts of the document and closes the zip stream.
     * 
     * @throws ReportException
     *             is an error occurs.
     */
    void endDocument() throws ReportException
    {
        // The spreadsheet is closed while writer still targets the temporary file; only then does
        // writer return to the package.
        this.contentWriter.endSpreadsheet();
        this.writer = this.mainWriter;

        // The caches are read only after all content is finished, so they hold every style
        // created; for example cellCache, filled by cacheTextStyle, goes to setColumnStyles.
        this.contentWriter.setMasterStyles( this.objectCache.getAll() );
        this.contentWriter.setColumnStyles( this.cellCache.getAll() );
        this.contentWriter.setListStyles( this.rowGroupCache.getAll() );
        this.contentWriter.setTextStyles( this.rowCache.getAll() );
        this.contentWriter.setRowStyles( this.columnCache.getAll() );
        // Converted once and shared by the content and styles parts.
        List<OdsElement> fontFaceEntries = ParserState.toList( this.fontFaces.values() );
        this.contentWriter.setFontFaces( fontFaceEntries );
        this.contentWriter.setCellStyles( this.styleCache.getAll() );
        this.contentWriter.setPageStyles( this.imageCache.getAll() );
        this.contentWriter.setTableStyles( this.bodyCache.getAll() );
        this.contentWriter.write();

        this.stylesWriter.setFontFaces( fontFaceEntries );
        this.stylesWriter.setStyleEntries( this.frameCache.getAll() );
        this.stylesWriter.setDrawEntries( this.pageStyleCache.getAll() );
        this.stylesWriter.write();

        // The meta part receives the counters gathered during content writing.
        this.metaWriter.setTableCount( tableCount );
        this.metaWriter.setCellCount( groupLevelCount );
        this.metaWriter.setObjectCount( pageCount );
        this.metaWriter.write();

        // The thumbnail entry and its manifest flag are added only when metadata supplied image
        // bytes; the manifest is written last so it can list every picture and the thumbnail added
        // before it.
        if( thumbnailData != null )
        {
            this.addStreamEntry( "Thumbnails/thumbnail.png", new ByteArrayInputStream( thumbnailData ) );
            this.packageWriter.setHasThumbnail( true );
        }
        this.packageWriter.write();

        try
        {
            // ZipOutputStream.close finishes the archive and also closes the caller's output
            // stream.
            this.zipStream.close();
        }
        catch( IOException ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Creates a new table.
     * 
     * @param caption
     *            The title of this new table.
     * @return The new table object.
     * @throws ReportException
     *             If a error occurs.
     */
    OdsTable createTable( String caption ) throws ReportException
    {
        // Counts the table, passes a fresh table style through bodyCache, and hands over the
        // widths from setColumnWidths, which are null if it was never called.
        incrementTableCount();

        TableStyle tableStyle = newTableStyle();
        tableStyle = cacheTableStyle( tableStyle );
        return this.contentWriter.addTable( caption, tableStyle, this.columnWidths );
    }

    TableStyle newTableStyle()
    {
        return new TableStyle( this );
    }

    /**
     * newColumn and newRow return the instance the cache gives back, which may be an earlier entry
     * rather than the object built here.
     */
    TableRow newColumn( int columnNumbers )
    {
        return cacheTableRow( new TableRow( this, columnNumbers ) );
    }

    TableColumn newRow( int columnIndex )
    {
        return cacheTableColumn( new TableColumn( this, columnIndex ) );
    }

    CellAlignment newCellAlignment( SpanInfo styleFormat )
    {
        return new CellAlignment( this, styleFormat );
    }

    DashStyle newDashStyle( BorderType type, float strokeWidth )
    {
        return new DashStyle( this, type, strokeWidth );
    }

    /**
     * The RenderContext factories differ by GraphicKind: DRAW with stroke width and color, TEXT
     * and FILL_SOLID with a color, FILL_GRADIENT and FILL_BITMAP with a style name, FILL_IMAGE
     * with nothing; none is cached until cacheRenderContext is called.
     */
    RenderContext newDrawContext( float strokeWidth, int color )
    {
        return new RenderContext( this, GraphicKind.DRAW, strokeWidth, color );
    }

    RenderContext newDrawContext( BorderType type, float strokeWidth, int color )
    {
        return new RenderContext( this, GraphicKind.DRAW, type, strokeWidth, color );
    }

    RenderContext newTextStyle( int color )
    {
        return new RenderContext( this, GraphicKind.TEXT, color );
    }

    RenderContext newSolidFillStyle( int color )
    {
        return new RenderContext( this, GraphicKind.FILL_SOLID, color );
    }

    RenderContext newGradientStyle( String styleName )
    {
        return new RenderContext( this, GraphicKind.FILL_GRADIENT, styleName );
    }

    RenderContext newBitmapStyle( String styleName )
    {
        return new RenderContext( this, GraphicKind.FILL_BITMAP, styleName );
    }

    RenderContext newFillImage()
    {
        return new RenderContext( this, GraphicKind.FILL_IMAGE );
    }

    TextStyle newTextStyle( FontFormat font )
    {
        return new TextStyle( this, font );
    }

    TextStyle newTextStyle( String fontName, float fontHeight, int fontColor, boolean isBold, boolean isItalic, boolean isUnderline,
                                   boolean isStrikeout )
    {
        return new TextStyle( this, fontName, fontHeight, fontColor, isBold, isItalic, isUnderline, isStrikeout );
    }

    TextStyle newTextBox()
    {
        return new TextStyle( this );
    }

    /**
     * The cell factories pass clientLocale, so setClientLocale must run before cells are made,
     * otherwise they receive null.
     */
    TextCell newTextCell( NumberFormatter formatter )
    {
        return new TextCell( this, this.clientLocale, formatter );
    }

    NumberCell newNumberCell( NumberFormatter formatter )
    {
        return new NumberCell( this, this.clientLocale, formatter );
    }

    FormattedNumberCell newFormattedNumberCell( NumberFormatter formatter )
    {
        return new FormattedNumberCell( this, this.clientLocale, formatter );
    }

    BooleanCell newBooleanCell( BooleanFormat formatter )
    {
        return new BooleanCell( this, this.clientLocale, formatter );
    }

    DateCell newDateCell( DateFormatSettings settings )
    {
        return new DateCell( this, this.clientLocale, settings );
    }

    DateTimeCell newDateTimeCell( DateTimeFormat2 settings, DateFormatSettings dateSettings, TimeFormatSettings timeSettings )
    {
        return new DateTimeCell( this, this.clientLocale, settings, dateSettings, timeSettings );
    }

    TimeStyle newTimeStyle( TimeFormatSettings settings )
    {
        return new TimeStyle( this, this.clientLocale, settings );
    }

    /**
     * objectCache holds SpanInfo entries, such as the locale entry added by setClientLocale.
     */
    SpanInfo cacheSpanInfo( SpanInfo entry )
    {
        return (SpanInfo)this.objectCache.addOrGet( entry );
    }

    OdsFrame newFrame()
    {
        return new OdsFrame( this );
    }

    PaintStyle newPaintStyle( Paint paint )
    {
        return new PaintStyle( this, paint );
    }

    GradientStyle newGradientStyle( RadialGradientPaint paint, Rectangle2D rect )
    {
        return new GradientStyle( this, paint, rect );
    }

    BitmapStyle newBitmapStyle( TexturePaint paint )
    {
        return new BitmapStyle( this, paint );
    }

    TableStyle cacheTableStyle( TableStyle entry )
    {
        // Each cache* method routes to a fixed cache: TableStyle to bodyCache, TableRow to
        // columnCache, TableColumn to rowCache, CellAlignment to rowGroupCache, TextStyle to
        // cellCache, RenderContext to styleCache, DashStyle to pageStyleCache, OdsFrame to
        // imageCache, DefaultElement to frameCache.
        return (TableStyle)this.bodyCache.addOrGet( entry );
    }

    TableRow cacheTableRow( TableRow entry )
    {
        return (TableRow)this.columnCache.addOrGet( entry );
    }

    TableColumn cacheTableColumn( TableColumn entry )
    {
        return (TableColumn)this.rowCache.addOrGet( entry );
    }

    CellAlignment cacheCellAlignment( CellAlignment entry )
    {
        return (CellAlignment)this.rowGroupCache.addOrGet( entry );
    }

    TextStyle cacheTextStyle( TextStyle entry )
    {
        return (TextStyle)this.cellCache.addOrGet( entry );
    }

    RenderContext cacheRenderContext( RenderContext entry )
    {
        return (RenderContext)this.styleCache.addOrGet( entry );
    }

    DashStyle cacheDashStyle( DashStyle entry )
    {
        return (DashStyle)this.pageStyleCache.addOrGet( entry );
    }

    OdsFrame cacheFrame( OdsFrame entry )
    {
        return (OdsFrame)this.imageCache.addOrGet( entry );
    }

    DefaultElement cacheDefaultElement( DefaultElement entry )
    {
        return (DefaultElement)this.frameCache.addOrGet( entry );
    }

    String registerFontName( String name )
    {
        // The name is mapped first, so a logical name and its configured replacement share one
        // key; for example, with Serif mapped to X, registerFontName on Serif stores and returns
        // X, and a face is added only once per mapped name.
        name = mapFontName( name );
        FontFace fontFace = (FontFace)this.fontFaces.get( name );
        if( fontFace == null )
        {
            this.fontFaces.put( name, new FontFace( this, name, name ) );
        }
        return name;
    }

    String mapFontName( String name )
    {
        // Names without a mapping, which includes every name while fontMapping is empty, pass
        // through unchanged.
        String mapped = fontMapping.get( name );
        if( mapped == null )
        {
            mapped = name;
        }
        return mapped;
    }

    private void addDefaultFontFaces()
    {
        // Registering any of these names later finds the existing entry and adds nothing.
        this.fontFaces.put( "Arial", new FontFace( this, "Arial", "Arial" ) );
        this.fontFaces.put( "Lucida Sans Unicode", new FontFace( this, "Lucida Sans Unicode", "Lucida Sans Unicode" ) );
        this.fontFaces.put( "SimSun", new FontFace( this, "SimSun", "SimSun" ) );
        this.fontFaces.put( "Tahoma", new FontFace( this, "Tahoma", "Tahoma" ) );
    }

    /**
     * Adds a PNG image to the document.
     * 
     * @param bytes
     *            The image as raw data.
     * @return The file name of the image.
     */
    String addPng( byte[] bytes )
    {
        // The manifest part chooses the entry name; the bytes are stored under it and the name is
        // returned for the caller to reference.
        String name = this.packageWriter.addPicture( "text/png" );
        this.addStreamEntry( name, new ByteArrayInputStream( bytes ) );
        return name;
    }

    /**
     * Adds an image to the document, encoded as PNG.
     * 
     * @param image
     *            The image.
     * @return The file name of the image.
     */
    String addImage( Image image )
    {
        // Encodes through PNGEncoder, then stores the bytes the same way as addPng.
        byte[] bytes = PNGEncoder.getPNGImageData( image );
        return addPng( bytes );
    }

    /**
     * Adds the stream as zip entry to the document.
     * 
     * @param name
     *            The name of the zip entry.
     * @param stream
     *            The stream as {@link InputStream}, which will be closed.
     */
    void addStreamEntry( String name, InputStream stream )
    {
        // Opens a best-compression entry and copies the stream one byte at a time straight into
        // zipStream, bypassing the XML writer.
        startZipEntry( name );

        int i;
        try
        {
            while( ( i = stream.read() ) != -1 )
            {
                this.zipStream.write( i );
            }
        }
        catch( IOException e )
        {
            throw new IllegalArgumentException( e );
        }
        finally
        {
            // The stream is closed in every case; a failure while reading or closing surfaces as
            // an IllegalArgumentException.
            if( stream != null )
            {
                try
                {
                    stream.close();
                }
                catch( IOException e )
                {
                    throw new IllegalArgumentException( e );
                }
            }
        }
        // closeZipEntry flushes the current XML writer before closing this entry.
        closeZipEntry();
    }

    void incrementTableCount()
    {
        this.tableCount++;
    }

    void incrementGroupLevel()
    {
        this.groupLevelCount++;
    }

    void setThumbnailData( byte[] thumbnailData )
    {
        this.thumbnailData = thumbnailData;
    }

    void setLocale( Locale locale )
    {
        this.locale = locale;
    }

    void setClientLocale( Locale locale )
    {
        this.clientLocale = locale;
        // Besides storing the locale for the cell factories, this passes a LocaleSpanInfo through
        // objectCache and keeps the returned instance as the value getMetaData returns.
        setMetaDataInternal( cacheSpanInfo( new LocaleSpanInfo( this, locale ) ) );
    }

    void setColumnWidths( int[] columnWidths )
    {
        this.columnWidths = columnWidths;
        // Only in debug mode: logs each width in twips with its running right edge; widths 1440
        // and 720 print positions 1440 and 2160.
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "**********************************************" );
            BaseUtils.debug( "columnWidths[twips]\t\t\tposition[twips]" );
            int position = 0;
            for( int i = 0; i < columnWidths.length; i++ )
            {
                position += this.columnWidths[i];
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "c[" + i + "] " + this.columnWidths[i] + "\t\t\t\t" + position );
                }
            }
            BaseUtils.debug( "**********************************************" );
        }
    }

    void setMetaDataInternal( SpanInfo metaData )
    {
        this.metaData = metaData;
    }

    SpanInfo getMetaData()
    {
        return this.metaData;
    }

    TextShape newTextShape( RenderContext renderContext, String text, String fontName, String language,
                                   Rectangle2D location, AffineTransform transform )
    {
        // Each shape takes the next frameIndex, so indices rise in creation order within this
        // writer.
        return new TextShape( this, renderContext, text, fontName, language, location, transform, this.frameIndex++ );
    }

    ImageShape newImageShape( RenderContext renderContext, String href, byte[] bytes, Rectangle location,
                                     AffineTransform transform, String id )
    {
        return new ImageShape( this, renderContext, href, bytes, location, transform, id, this.frameIndex++ );
    }

    // property setter
    void setModificationDate( Date date )
    {
        this.metaWriter.setCreationDate( date );
    }

    void setAuthor( String author )
    {
        // These setters forward straight to the meta part; only title and creationDate are kept in
        // this class.
        this.metaWriter.setAuthor( author );
    }

    void setKeywords( String keyWords )
    {
        this.metaWriter.setKeywords( keyWords );
    }

    void setComments( String comments )
    {
        this.metaWriter.setComments( comments );
    }

    void setSubject( String subject )
    {
        this.metaWriter.setSubject( subject );
    }

    String getTitle()
    {
        return title;
    }

    void setTitle( String title )
    {
        this.title = title;
    }

    void setStylesAutomatic( boolean enable )
    {
        // Forwards the flag to the content part's graphic style setting.
        this.contentWriter.setGraphicStyleEnabled( enable );
    }

    Date getCreationDate()
    {
        // With nothing set, the current time is fixed on the first call, so later zip entries see
        // the same value; setCreationDate replaces it only for entries added afterwards.
        if( this.creationDate == null )
        {
            this.creationDate = new Date();
        }
        return this.creationDate;
    }

    void setCreationDate( Date date )
    {
        this.creationDate = date;
    }

    int getGroupLevel()
    {
        return groupLevel;
    }

    public void setGroupLevel( int groupLevel )
    {
        this.groupLevel = groupLevel;
    }

    boolean isCellTruncate()
    {
        return cellTruncate;
    }

    public void setCellTruncate( boolean cellTruncate )
    {
        this.cellTruncate = cellTruncate;
    }

    /**
     * Null is accepted and returned unchanged by getCellDistribution.
     */
    public void setCellDistribution( @Nullable CellLayout cellDistribution )
    {
        this.cellDistribution = cellDistribution;
    }

    @Nullable
    public CellLayout getCellDistribution()
    {
        return this.cellDistribution;
    }

    boolean isFirstGroupAsSheets()
    {
        return firstGroupAsSheets;
    }

    public void setFirstGroupAsSheets( boolean firstGroupAsSheets )
    {
        this.firstGroupAsSheets = firstGroupAsSheets;
    }

    public void setPageLayout( int width, int height, boolean landscape, int marginTop, int marginLeft, int marginBottom,
                               int marginRight )
    {
        // Values are stored as passed, with no unit conversion or range check.
        this.pageWidth = width;
        this.pageHeight = height;
        this.landscape = landscape;
        this.marginTop = marginTop;
        this.marginLeft = marginLeft;
        this.marginBottom = marginBottom;
        this.marginRight = marginRight;
    }

    public int getPageWidth()
    {
        return pageWidth;
    }

    public int getPageHeight()
    {
        return pageHeight;
    }

    public boolean isLandscape()
    {
        return landscape;
    }

    public int getMarginTop()
    {
        return marginTop;
    }

    public int getMarginLeft()
    {
        return marginLeft;
    }

    public int getMarginBottom()
    {
        return marginBottom;
    }

    public int getMarginRight()
    {
        return marginRight;
    }
}
