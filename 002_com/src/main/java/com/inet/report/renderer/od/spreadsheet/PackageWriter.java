package com.inet.report.renderer.od.spreadsheet;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.DataTypes;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.Configuration;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.encode.ImageEncoder;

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
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Helper class for OdsDocumentWriter to write ODF packages.
 */
class PackageWriter
{

    /**
     * Shared by all instances. It is created on the first call to createXmlWriter2 and reused
     * after that.
     */
    private static XMLOutputFactory xmlOutputFactory;

    private final XMLStreamWriter rootXmlWriter;

    // The ZipStream is used to write each document part.
    private final ZipOutputStream zipStream;

    /**
     * Wraps zipStream. The root XML writer and copyTempToZip write through this buffer, while
     * writeZipEntry and copyToZipEntry write to zipStream directly. Its content must therefore
     * reach zipStream before the current entry is closed.
     */
    private final BufferedOutputStream bufferedZipStream;

    // The content is buffered in a temporary file.
    private File tempFile;

    /**
     * Only open between startDocument and copyTempToZip. clean closes it and deletes tempFile.
     */
    private OutputStream tempOutputStream;

    private XMLStreamWriter tempXmlWriter;

    /**
     * Target of all write* methods. It is rootXmlWriter for parts written straight into the zip,
     * and tempXmlWriter while the body is buffered between startDocument and endDocument.
     */
    private XMLStreamWriter writer;

    // Document parts

    private final MetaWriter metaWriter;

    private final SettingsWriter settingsWriter;

    private final ContentWriter contentWriter;

    private final StylesWriter stylesWriter;

    private final ManifestWriter manifestWriter;

    // Collects all references to named resources
    private final Cache fontFaceCache = new Cache(0);

    private final Cache paragraphStyleCache = new Cache(0);

    private final Cache textStyleCache = new Cache(0);

    private final Cache columnStyleCache = new Cache(0);

    private final Cache cellStyleCache = new Cache(0);

    private final Cache graphicStyleCache = new Cache(0);

    private final Cache imageCache = new Cache(0);

    private final Cache shapeCache = new Cache(0);

    private final Cache drawingCache = new Cache(0);

    private final Cache objectCache = new Cache(1000);

    /**
     * Keyed by the mapped font name. It is seeded with the default faces in the constructor and
     * extended by registerFontFace. The same list goes into content.xml and styles.xml.
     */
    private final Map<String, NamedElement> fontFaces = new HashMap<String, NamedElement>();

    // Configured font mappings
    private final Map<String, String> fontMappings = new HashMap<String, String>();

    // Statistical data for meta informations
    private int tableCount;

    private int rowCount;

    private int pageCount;

    // Meta information from report
    private byte[] thumbnailData;

    private Locale headerLocale;

    private Locale clientLocale;

    private String title;

    private int[] columnWidths;

    /**
     * Default cell format, set by setClientLocale through cacheMetaInfo.
     */
    private CellFormat metaInfo;

    // Internal counter for unique names
    private int frameCounter;

    // Creation date, also used as time of the zip entries
    private Date creationDate;

    private int groupLevel;

    private boolean celltruncate;

    // 1st group shall get a separate sheets
    private boolean firstGroupAsSheets;

    private com.inet.report.renderer.doc.CellLayout cellDistribution;

    // Page layout and page size
    private int pageWidth;

    private int pageHeight;

    private boolean landscape;

    private int marginTop;

    private int marginLeft;

    private int marginBottom;

    private int marginRight;
    /**
     * Creates a new package writer and sets the writer target.
     *
     * @param stream
     *            the stream to write the package to.
     * @throws ReportException
     *             if creating the XML writer causes an exception.
     */
    PackageWriter( OutputStream stream ) throws ReportException
    {
        // Chain is stream <- zipStream <- bufferedZipStream <- rootXmlWriter. Closing zipStream in
        // endDocument finishes the archive and also closes stream.
        zipStream = new ZipOutputStream( stream );
        bufferedZipStream = new BufferedOutputStream( zipStream );
        this.rootXmlWriter = createXmlWriter2( bufferedZipStream );
        writer = rootXmlWriter;

        metaWriter = new MetaWriter( this );
        contentWriter = new ContentWriter( this );
        settingsWriter = new SettingsWriter( this );
        stylesWriter = new StylesWriter( this );
        manifestWriter = new ManifestWriter( this );

        // The four fixed parts are listed up front. Pictures and the thumbnail are added to the
        // manifest later, which is why the manifest is written last.
        manifestWriter.addFile( "content.xml" );
        manifestWriter.addFile( "styles.xml" );
        manifestWriter.addFile( "meta.xml" );
        manifestWriter.addFile( "settings.xml" );

        // Mappings are loaded before any font face is registered, so registerFontFace always sees
        // them.
        loadFontMappings();
        loadDefaultFontFaces();
    }

    /**
     * Creates an XML stream writer.
     *
     * @param stream
     *            the stream to write to.
     * @return an XML stream writer for the given stream.
     * @throws ReportException
     *             if the writer cannot be created.
     */
    @SuppressWarnings( "resource" )
    private static XMLStreamWriter createXmlWriter2( OutputStream stream ) throws ReportException
    {
        try
        {
            if( xmlOutputFactory == null )
                xmlOutputFactory = XMLOutputFactory.newInstance();
            return xmlOutputFactory.createXMLStreamWriter( stream, "UTF-8" );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * The write* methods forward to whichever XML writer is current and turn XMLStreamException
     * into ReportException.
     */
    void writeStartDocument( String s, String s1 ) throws ReportException
    {
        try
        {
            writer.writeStartDocument( s, s1 );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    void writeStartElement( String s ) throws ReportException
    {
        try
        {
            writer.writeStartElement( s );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    void writeAttribute( String s, String s1 ) throws ReportException
    {
        try
        {
            writer.writeAttribute( s, s1 );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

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

    void writeEmptyElement( String s ) throws ReportException
    {
        try
        {
            writer.writeEmptyElement( s );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    void writeCharacters( String s ) throws ReportException
    {
        try
        {
            writer.writeCharacters( s );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    void writeEndDocument() throws ReportException
    {
        try
        {
            writer.writeEndDocument();
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Copy the XML to the ZIP stream and delete the temporary file.
     *
     * @throws ReportException
     *             if the temp file couldn't be copied to the zip stream
     */
    void copyTempToZip() throws ReportException
    {
        try
        {
            // Both must be closed before the file is read, so that every buffered byte of the body
            // is in the file.
            tempXmlWriter.close();
            tempOutputStream.close();

            // write content.xml to zip
            FileInputStream tempInput = new FileInputStream( tempFile );
            // The copy goes through bufferedZipStream. closeZipEntry flushes the writer before the
            // entry is closed.
            IOFunctions.copyData( tempInput, bufferedZipStream );
            tempInput.close();
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        finally
        {
            // Runs on success and on failure, so the temp file is deleted in both cases.
            clean();
        }
    }

    /**
     * Closes the temporary stream and deletes the temp file.
     */
    public void clean()
    {
        // A failed close is ignored so the delete below still runs. This method is also called
        // from OdsDocumentWriter.clean.
        try
        {
            tempOutputStream.close();
        }
        catch( IOException e1 )
        {
            // ignored
        }
        tempFile.delete();
    }

    /**
     * Creates a new entry in the zip stream with the given name and bytes and
     * compression.
     *
     * @param name
     *            the name of the entry.
     * @param data
     *            the bytes to write to the entry.
     * @param method
     *            the compression level of the created entry.
     */
    private void writeZipEntry( String name, byte[] data, int method )
    {
        try
        {
            // The level applies to the entry opened next. startZipEntry uses BEST_COMPRESSION (9)
            // and writeZipTextEntry uses NO_COMPRESSION (0).
            zipStream.setLevel( method );
            ZipEntry zipEntry = new ZipEntry( name );
            // All entries get the same timestamp: the creation date fixed on first use by
            // getCreationDate.
            zipEntry.setTime( getCreationDate().getTime() );
            if( method == Deflater.NO_COMPRESSION && data != null )
            {
                // An uncompressed entry is STORED, as the package format requires for the mimetype
                // entry; level 0 alone still leaves it DEFLATED.
                CRC32 crc = new CRC32();
                crc.update( data );
                zipEntry.setMethod( ZipEntry.STORED );
                zipEntry.setSize( data.length );
                zipEntry.setCrc( crc.getValue() );
            }
            zipStream.putNextEntry( zipEntry );
            // Null or empty data opens the entry without content. The caller fills it and must
            // call closeZipEntry.
            if( data != null && data.length > 0 )
                zipStream.write( data, 0, data.length );
        }
        catch( IOException e )
        {
            // Wrapped unchecked so the zip helpers need not declare IOException.
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Starts a zip entry with the given name.
     *
     * @param name
     *            the name of the zip entry.
     */
    void startZipEntry( String name )
    {
        // Opens an empty entry for the caller to fill; closeZipEntry must follow.
        writeZipEntry( name, (byte[])null, Deflater.BEST_COMPRESSION );
    }

    /**
     * Writes a text zip entry without compression.
     *
     * @param name
     *            the name of the zip entry.
     * @param value
     *            the value of the zip entry.
     */
    void writeZipTextEntry( String name, String value )
    {
        // The entry is left open; startDocument closes it right after.
        writeZipEntry( name, BaseUtils.getBytes( value ), Deflater.NO_COMPRESSION );
    }

    /**
     * Finishes the last created zip entry. This method must be called after
     * every start of a zip entry.
     */
    void closeZipEntry()
    {
        // Output still held by the XML writer or by bufferedZipStream belongs to this entry.
        // Closing the entry first would move those bytes into the next entry.
        try
        {
            // flush before close entry
            writer.flush();
            // finish
            zipStream.closeEntry();
        }
        catch( Exception e )
        {
            throw new IllegalArgumentException( e );
        }

    }

    /**
     * Starts the document: writes the mimetype and the settings and prepares
     * the buffered content.
     *
     * @throws ReportException
     *             if the document parts can't be written.
     */
    void startDocument() throws ReportException
    {
        // The ODF package format expects mimetype as the first entry, so it is written before any
        // other part.
        writeZipTextEntry( "mimetype", "application/vnd.oasis.opendocument.spreadsheet" );
        closeZipEntry();

        // write settings.xml
        settingsWriter.write();

        // prepare creating content.xml
        try
        {
            // The body goes to a temp file because contentWriter receives the collected styles
            // only in endDocument, after endBody. So the body cannot be written straight into the
            // zip.
            tempFile = File.createTempFile( "ods", ".xml" );
            tempOutputStream = new BufferedOutputStream( new FileOutputStream( tempFile ) );
            tempXmlWriter = createXmlWriter2( tempOutputStream );
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        // From here on every write* call goes to the temp file, until endDocument switches back.
        writer = tempXmlWriter;
        contentWriter.startBody();
    }

    /**
     * Ends the document and writes the remaining document parts.
     *
     * @throws ReportException
     *             if the document parts can't be written.
     */
    void endDocument() throws ReportException
    {
        // The body must be finished before the writer switches back, or its last elements would go
        // to the root writer.
        contentWriter.endBody();
        // Switched back before contentWriter.write, so the parts below go into the zip.
        writer = rootXmlWriter;

        // write the collected styles and the content
        contentWriter.setCellFormats( objectCache.getEntries() );
        contentWriter.setFontStyles( cellStyleCache.getEntries() );
        contentWriter.setCellFormatElements( columnStyleCache.getEntries() );
        contentWriter.setColumnStyles( textStyleCache.getEntries() );
        contentWriter.setRowStyles( paragraphStyleCache.getEntries() );
        List<NamedElement> list = Cache.toList( fontFaces.values() );
        contentWriter.setFontFaces( list );
        contentWriter.setDrawStyles( graphicStyleCache.getEntries() );
        contentWriter.setPageStyles( imageCache.getEntries() );
        contentWriter.setTableElements( fontFaceCache.getEntries() );
        contentWriter.write();

        // write styles.xml
        stylesWriter.setFontFaces( list );
        // drawingCache holds the shapes from cacheShape, and shapeCache holds the border drawings
        // from cacheDrawing.
        stylesWriter.setShapes( drawingCache.getEntries() );
        stylesWriter.setDrawings( shapeCache.getEntries() );
        stylesWriter.write();

        // write meta data / statistics
        metaWriter.setTableCount( tableCount );
        metaWriter.setRowCount( rowCount );
        metaWriter.setPageCount( pageCount );
        metaWriter.write();

        // write the thumbnail to the package
        if( thumbnailData != null )
        {
            // The flag is set so the manifest written next lists the thumbnail.
            copyToZipEntry( "Thumbnails/thumbnail.png", new ByteArrayInputStream( thumbnailData ) );
            manifestWriter.setHasThumbnail( true );
        }

        // write the manifest file
        manifestWriter.write();

        try
        {
            // Closing writes the zip directory and closes the target stream; no entry can be added
            // afterwards.
            zipStream.close();
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Creates a new table in the package writer with the column widths.
     *
     * @param name
     *            the name for the new table.
     * @return the created table writer.
     * @throws ReportException if the table can't be created
     */
    TableWriter createTable( String name ) throws ReportException
    {
        // Counted for the meta.xml statistics even when an equal table element is already cached.
        incrementTableCount();
        TableElement fontFace = cacheFontFace( createTableContext() );
        // Uses the widths from setColumnWidths; they are null until that call.
        return contentWriter.addTable( name, fontFace, columnWidths );
    }

    /**
     * Creates a table context for a new table.
     *
     * @return the created table context.
     */
    TableElement createTableContext()
    {
        return new TableElement( this );
    }

    /**
     * Creates a new row style with the given height.
     *
     * @param height
     *            the height of the created row.
     * @return the created row style.
     */
    RowStyle createRowStyle( int height )
    {
        // Returns the already cached instance when an equal row style was added before.
        return cacheRowStyle( new RowStyle( this, height ) );
    }

    /**
     * Creates a new column style with the given width.
     *
     * @param width
     *            the width of the column.
     * @return the related column style.
     */
    ColumnStyle createColumnStyle( int width )
    {
        return cacheColumnStyle( new ColumnStyle( this, width ) );
    }

    /**
     * Creates a new cell format element based on the given cell format.
     *
     * @param cellFormat
     *            the default settings for the related cell
     * @return the created cell format element.
     */
    CellFormatElement createCellFormat( CellFormat cellFormat )
    {
        // Not cached here; cacheCellFormat does that.
        return new CellFormatElement( this, cellFormat );
    }

    /**
     * Creates a new border drawing with the given style and thickness.
     *
     * @param style
     *            the border style of the border.
     * @param thickness
     *            the thickness of the border.
     * @return the related border drawing.
     */
    BorderDrawing createBorderStyle( Border.BorderStyle style, float thickness )
    {
        return new BorderDrawing( this, style, thickness );
    }

    /**
     * Creates a new draw style writer with the given background.
     *
     * @param opacity
     * @param background
     *            the background of the created writer.
     * @return the created draw style writer.
     */
    ShapeStyle createDrawStyle( float opacity, int background )
    {
        return new ShapeStyle( this, ShapeStyle.Type.DRAW, opacity, background );
    }

    /**
     * Creates a new draw style writer with a border.
     *
     * @param borderStyle
     * @param borderWidth
     * @param borderColor
     * @return the created draw style writer.
     */
    ShapeStyle createDrawStyleWithBorder( Border.BorderStyle borderStyle, float borderWidth, int borderColor )
    {
        return new ShapeStyle( this, ShapeStyle.Type.DRAW, borderStyle, borderWidth, borderColor );
    }

    /**
     * Creates a new text style writer with the given color.
     *
     * @param color
     *            the color of the style writer.
     * @return the created text style writer.
     */
    ShapeStyle createTextStyle( int color )
    {
        return new ShapeStyle( this, ShapeStyle.Type.TEXT, color );
    }

    /**
     * Creates a new fill solid style with the given color.
     *
     * @param color
     *            the color of the style.
     * @return the created fill solid style.
     */
    ShapeStyle createSolidFillStyle( int color )
    {
        return new ShapeStyle( this, ShapeStyle.Type.FILL_SOLID, color );
    }

    /**
     * Creates a new gradient style writer with the given gradient refName.
     *
     * @param gradientRefName
     *            the gradientRefName of the created style.
     * @return the created gradient style.
     */
    ShapeStyle createGradientFillStyle( String gradientRefName )
    {
        return new ShapeStyle( this, ShapeStyle.Type.FILL_GRADIENT, gradientRefName );
    }

    /**
     * Creates a new bitmap fill style writer with the given bitmap refName.
     *
     * @param bitmapRefName
     *            the bitmapRefName of the created bitmap fill style writer.
     * @return the created style writer.
     */
    ShapeStyle createBitmapFillStyle( String bitmapRefName )
    {
        return new ShapeStyle( this, ShapeStyle.Type.FILL_BITMAP, bitmapRefName );
    }

    /**
     * Creates a new image fill style writer.
     *
     * @return the created image fill style writer.
     */
    ShapeStyle createImageFillStyle()
    {
        return new ShapeStyle( this, ShapeStyle.Type.FILL_IMAGE );
    }

    /**
     * Creates a new font style from a text style.
     *
     * @param textStruct
     *            the text style.
     * @return the created font style writer.
     */
    FontStyle createFontStyle( TextStyle textStruct )
    {
        return new FontStyle( this, textStruct );
    }

    /**
     * Creates a new font style with the given font attributes.
     *
     * @param fontName
     *            the name of the font.
     * @param fontSize
     *            the size of the font.
     * @param fontWeight
     *            the weight of the font.
     * @param italic
     *            the italic flag of the font.
     * @param underline
     *            the underline flag of the font.
     * @param overline
     *            the overline flag of the font.
     * @param strikethrough
     *            the strikethrough flag of the font.
     * @return the created font style.
     */
    FontStyle createFontFace( String fontName, float fontSize, int fontWeight, boolean italic, boolean underline, boolean overline, boolean strikethrough )
    {
        return new FontStyle( this, fontName, fontSize, fontWeight, italic, underline, overline, strikethrough );
    }

    /**
     * Creates a default font style.
     *
     * @return the created font style writer.
     */
    FontStyle createDefaultFontStyle()
    {
        return new FontStyle( this );
    }

    /**
     * Creates a new pagination layout with the given number format and the
     * client locale.
     *
     * @return the created pagination layout.
     */
    PaginationLayout createPaginationLayout( com.inet.report.renderer.doc.NumberFormatSpec nf )
    {
        return new PaginationLayout( this, clientLocale, nf );
    }

    /**
     * Creates a new row layout with the given number format and the client
     * locale.
     *
     * @return the created row layout.
     */
    RowLayout createRowLayout( com.inet.report.renderer.doc.NumberFormatSpec nf )
    {
        return new RowLayout( this, clientLocale, nf );
    }

    /**
     * Creates a new cell-layout writer with the number format.
     *
     * @return the created cell layout.
     */
    TableCellLayout createCellLayout( com.inet.report.renderer.doc.NumberFormatSpec nf )
    {
        return new TableCellLayout( this, clientLocale, nf );
    }

    BorderLayout createBorderLayout( com.inet.report.renderer.doc.FormatDescriptor desc )
    {
        return new BorderLayout( this, clientLocale, desc );
    }

    /**
     * Creates a new text box layout with the given date format.
     *
     * @return the created text box layout.
     */
    TextBoxLayout createTextBoxLayout( com.inet.report.renderer.doc.DateFormatSpec nf )
    {
        return new TextBoxLayout( this, clientLocale, nf );
    }

    /**
     * Creates a shape layout writer with the given formats.
     *
     * @return the created shape layout writer.
     */
    ShapeLayout createShapeLayout( com.inet.report.renderer.doc.DateTimeFormat dtf, com.inet.report.renderer.doc.DateFormatSpec nf,
            com.inet.report.renderer.doc.TimeFormatSpec tf )
    {
        return new ShapeLayout( this, clientLocale, dtf, nf, tf );
    }

    /**
     * Creates a new image layout writer with the time format.
     *
     * @return the created image layout.
     */
    ImageLayout createImageLayout( com.inet.report.renderer.doc.TimeFormatSpec tf )
    {
        return new ImageLayout( this, clientLocale, tf );
    }

    /**
     * Caches a cell format.
     * <p>
     * Adds the new format or delivers the existing format from the objects
     * cache.
     *
     * @param cellFormat
     *            the cell format to cache.
     * @return the added or cached format.
     */
    CellFormat cacheMetaInfo( CellFormat cellFormat )
    {
        // Cell formats collected here are handed to contentWriter in endDocument.
        return (CellFormat)objectCache.getOrAdd( cellFormat );
    }

    /**
     * Creates a new page style.
     *
     * @return the created page style.
     */
    PageStyle createPageStyle()
    {
        return new PageStyle( this );
    }

    /**
     * Creates a new fill object for the paint.
     *
     * @param paint
     *            the paint of the related fill object.
     * @return the created fill object.
     */
    LinearGradientResource createPaintFill( Paint paint )
    {
        return new LinearGradientResource( this, paint );
    }

    /**
     * Creates a new radial gradient fill.
     *
     * @param paint
     *            the radial gradient fill.
     * @param bounds
     *            the bounds for the gradient fill.
     * @return the created radial fill object.
     */
    RadialGradientResource createRadialGradientFill( RadialGradientPaint paint, Rectangle2D bounds )
    {
        return new RadialGradientResource( this, paint, bounds );
    }

    /**
     * Creates a new texture paint fill.
     *
     * @param paint
     *            the paint of the texture fill.
     * @return the created fill.
     */
    TexturePatternResource createTextureFill( TexturePaint paint )
    {
        return new TexturePatternResource( this, paint );
    }

    /* Caching methods. */

    /**
     * Caches a table element.
     * <p>
     * Adds the element or delivers the existing element.
     *
     * @param fontFace
     *            the element to cache.
     * @return the newly added or retrieved element.
     */
    TableElement cacheFontFace( TableElement fontFace )
    {
        return (TableElement)fontFaceCache.getOrAdd( fontFace );
    }

    /**
     * Caches a row style.
     * <p>
     * Adds the row style or delivers the existing row style.
     *
     * @param rowStyle
     *            the row style object to cache.
     * @return the newly added or retrieved row style.
     */
    RowStyle cacheRowStyle( RowStyle rowStyle )
    {
        return (RowStyle)paragraphStyleCache.getOrAdd( rowStyle );
    }

    /**
     * Caches a column style.
     * <p>
     * Adds the column style or delivers the existing column style.
     *
     * @param colStyle
     *            the column style to cache.
     * @return the newly added or retrieved column style.
     */
    ColumnStyle cacheColumnStyle( ColumnStyle colStyle )
    {
        return (ColumnStyle)textStyleCache.getOrAdd( colStyle );
    }

    /**
     * Caches a cell format element.
     * <p>
     * Adds the element or delivers the existing element.
     *
     * @param textStyle
     *            the cell format element to cache.
     * @return the newly added or retrieved element.
     */
    CellFormatElement cacheCellFormat( CellFormatElement textStyle )
    {
        return (CellFormatElement)columnStyleCache.getOrAdd( textStyle );
    }

    /**
     * Caches a font style.
     * <p>
     * Adds the font style or delivers the existing font style.
     *
     * @param fontStyle
     *            the font style to cache.
     * @return the newly added or retrieved font style.
     */
    FontStyle cacheFontStyle( FontStyle fontStyle )
    {
        return (FontStyle)cellStyleCache.getOrAdd( fontStyle );
    }

    /**
     * Caches a draw style.
     * <p>
     * Adds the draw style or delivers the existing draw style.
     *
     * @param cellStyle
     *            the draw style to cache.
     * @return the newly added or retrieved draw style.
     */
    ShapeStyle cacheDrawStyle( ShapeStyle cellStyle )
    {
        return (ShapeStyle)graphicStyleCache.getOrAdd( cellStyle );
    }

    /**
     * Caches a drawing.
     * <p>
     * Adds the drawing or delivers the existing drawing.
     *
     * @param drawing
     *            the drawing to cache.
     * @return the newly added or retrieved drawing.
     */
    BorderDrawing cacheDrawing( BorderDrawing drawing )
    {
        return (BorderDrawing)shapeCache.getOrAdd( drawing );
    }

    /**
     * Caches a page style.
     * <p>
     * Adds the page style or delivers the existing page style.
     *
     * @param masterpageStyle
     *            the page style to cache.
     * @return the newly added or retrieved page style.
     */
    PageStyle cachePageStyle( PageStyle masterpageStyle )
    {
        return (PageStyle)imageCache.getOrAdd( masterpageStyle );
    }

    /**
     * Caches a shape.
     * <p>
     * Adds the shape or delivers the existing shape.
     *
     * @param shape
     *            the shape to cache.
     * @return the newly added or retrieved shape.
     */
    NamedRef cacheShape( NamedRef shape )
    {
        return (NamedRef)drawingCache.getOrAdd( shape );
    }

    /* Font handling methods. */

    /**
     * Maps the font name and registers a font face for it if not yet
     * registered.
     *
     * @param fontName
     *            the name of the font.
     * @return the mapped font name.
     */
    String registerFontFace( String fontName )
    {
        String mappedName = mapFontName( fontName );
        // The cast holds because every value put into fontFaces is a GroupNode.
        GroupNode node = (GroupNode)fontFaces.get( mappedName );
        if( node == null )
        {
            // Keyed by the mapped name, so with the default mapping "SansSerif" and "Arial" share
            // one face. Faces from loadDefaultFontFaces are never added twice.
            fontFaces.put( mappedName, new GroupNode( this, mappedName, mappedName ) );
        }
        return mappedName;
    }

    /**
     * Maps the font name or returns the given name. Use the font mapping,
     * when available.
     *
     * @param fontName
     *            the name of the font to map.
     * @return the mapped font name.
     */
    String mapFontName( final String fontName )
    {
        // Names without a mapping, including real font names, pass through unchanged.
        String mappedName = fontMappings.get( fontName );
        if( mappedName == null )
            mappedName = fontName;
        return mappedName;
    }

    /**
     * Loads the configured mappings for the logical font names.
     */
    private void loadFontMappings()
    {
        // Only the three Java logical font names are mapped. Configured values override the
        // defaults given here.
        Configuration config = DataTypes.configuration;
        fontMappings.put( "Monospaced", config.get( ConfigKey.FONTMAPPING_XLS_MONOSPACED.getKey(), "Courier New" ) );
        fontMappings.put( "Serif", config.get( ConfigKey.FONTMAPPING_XLS_SERIF.getKey(), "Times New Roman" ) );
        fontMappings.put( "SansSerif", config.get( ConfigKey.FONTMAPPING_XLS_SANSSERIF.getKey(), "Arial" ) );
    }

    /**
     * Loads and registers the default font faces.
     */
    private void loadDefaultFontFaces()
    {
        // These faces are declared even if no text uses them.
        fontFaces.put( "Arial", new GroupNode( this, "Arial", "Arial" ) );
        fontFaces.put( "Lucida Sans Unicode", new GroupNode( this, "Lucida Sans Unicode", "Lucida Sans Unicode" ) );
        fontFaces.put( "SimSun", new GroupNode( this, "SimSun", "SimSun" ) );
        fontFaces.put( "Tahoma", new GroupNode( this, "Tahoma", "Tahoma" ) );
    }

    /* Resource handling methods. */

    /**
     * Writes an image entry from image bytes and returns the name.
     *
     * @param imageBytes
     *            the bytes for an image to write.
     * @return the written image name.
     */
    String writeImageEntry( byte[] imageBytes )
    {
        // The manifest writer chooses the entry name and records the picture for the manifest
        // written in endDocument.
        String imageName = manifestWriter.registerPicture( "text/png" );
        copyToZipEntry( imageName, new ByteArrayInputStream( imageBytes ) );
        return imageName;
    }

    /**
     * Writes an entry from an image.
     *
     * @param image
     *            the image for an entry to write.
     * @return the name of the written entry.
     */
    String writeImage( Image image )
    {
        return writeImageEntry( ImageEncoder.encode( image ) );
    }

    /**
     * Copies the input stream to a new zip entry.
     * <p>
     * Copies and closes the input stream.
     *
     * @param name
     *            the name of the entry.
     * @param in
     *            the input stream to read.
     */
    void copyToZipEntry( String name, InputStream in )
    {
        startZipEntry( name );
        try
        {
            int b;
            // Copies one byte at a time straight into zipStream, bypassing bufferedZipStream.
            while( (b = in.read()) != -1 )
            {
                zipStream.write( b );
            }
        }
        catch( IOException e )
        {
            throw new IllegalArgumentException( e );
        }
        finally
        {
            // The input is closed on both paths. closeZipEntry runs only when copying and closing
            // succeeded.
            if( in != null )
            {
                try
                {
                    in.close();
                }
                catch( IOException e )
                {
                    throw new IllegalArgumentException( e );
                }
            }
        }
        closeZipEntry();
    }

    /* Statistics handling methods. */

    /**
     * Increments the table count.
     */
    void incrementTableCount()
    {
        tableCount++;
    }

    /**
     * Increments the row count.
     */
    void incrementRowCount()
    {
        rowCount++;
    }

    /* Meta handling methods. */

    /**
     * Sets the thumbnail data.
     *
     * @param thumbnailData
     *            the data to set as the new thumbnail.
     */
    void setThumbnailData( byte[] thumbnailData )
    {
        this.thumbnailData = thumbnailData;
    }

    /**
     * Sets the header locale.
     *
     * @param headerLocale
     *            the new header locale.
     */
    void setHeaderLocale( Locale headerLocale )
    {
        this.headerLocale = headerLocale;
    }

    /**
     * Sets the client locale.
     *
     * @param clientLocale
     *            the new client locale
     */
    void setClientLocale( Locale clientLocale )
    {
        this.clientLocale = clientLocale;
        // Also caches a default cell format for this locale and makes it the meta info, replacing
        // any earlier one. The create*Layout methods capture clientLocale when called, so this
        // must come first.
        setMetaInfo( cacheMetaInfo( new DefaultCellFormat( this, clientLocale ) ) );
    }

    /**
     * Sets the column widths.
     *
     * @param columnWidths
     *            the array of column widths.
     */
    void setColumnWidths( int[] columnWidths )
    {
        this.columnWidths = columnWidths;

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "**********************************************" );
            // print out the widths of all columns
            BaseUtils.debug( "columnWidths[twips]\t\t\tposition[twips]" );
            int x = 0;
            // Prints the running right edge of each column. For example, widths 1440 and 720 give
            // positions 1440 and 2160.
            for( int i = 0; i < columnWidths.length; i++ )
            {
                x = x + this.columnWidths[i];
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "c[" + i + "] " + this.columnWidths[i] + "\t\t\t\t" + x );
            }
            BaseUtils.debug( "**********************************************" );
        }

    }

    /**
     * Sets the default cell format.
     *
     * @param metaInfo
     *            the common settings to set.
     */
    void setMetaInfo( CellFormat metaInfo )
    {
        this.metaInfo = metaInfo;
    }

    /**
     * Gets the default cell format.
     *
     * @return the default cell format.
     */
    CellFormat getMetaInfo()
    {
        return metaInfo;
    }

    /**
     * Creates a new text element.
     *
     * @param style
     *            the style of the text.
     * @param string
     *            the text string.
     * @param description
     *            the description for the text element.
     * @param alternate
     *            the alternate attribute of the text element.
     * @param bounds
     *            the bounds for the text element.
     * @param matrix
     *            the matrix of the element to set.
     */
    TextElement createTextElement( ShapeStyle style, String string, String description, String alternate, Rectangle2D bounds, AffineTransform matrix )
    {
        // frameCounter is shared by text and image frames, so their numbers are unique across
        // both. A text frame followed by an image frame gets 0, then 1.
        return new TextElement( this, style, string, description, alternate, bounds, matrix, frameCounter++ );
    }

    /**
     * Creates a new image frame.
     *
     * @param style
     *            the style of the frame.
     * @param url
     *            the url of the image frame.
     * @param imageData
     *            the data of the image frame.
     * @param shape
     *            the shape of the element.
     * @param imageSize
     *            the transformation of the element.
     * @param description
     *            the description of the element.
     */
    ImageElement createImageFrame( ShapeStyle style, String url, byte[] imageData, Rectangle shape, AffineTransform imageSize, String description )
    {
        return new ImageElement( this, style, url, imageData, shape, imageSize, description, frameCounter++ );
    }

    /*
     * Methods for setting meta data.
     */

    /**
     * Sets the publishing date.
     *
     * @param date
     *            the date to set as the new publishing date.
     */
    void setPublishDate( Date date )
    {
        // Goes to meta.xml only. The zip entry time comes from setCreationDate.
        metaWriter.setCreationDate( date );
    }

    /**
     * Sets the author.
     *
     * @param author
     *            the name of the author to set.
     */
    void setAuthor( String author )
    {
        metaWriter.setAuthor( author );
    }

    /**
     * Sets the keywords.
     *
     * @param keywords
     *            the key words of the document.
     */
    void setKeywords( String keywords )
    {
        metaWriter.setKeywords( keywords );
    }

    /**
     * Sets the comments.
     *
     * @param comments
     *            the comments of the document.
     */
    void setComments( String comments )
    {
        metaWriter.setComments( comments );
    }

    /**
     * Sets the subject.
     *
     * @param subject
     *            the subject of the document.
     */
    void setSubject( String subject )
    {
        metaWriter.setSubject( subject );
    }

    /**
     * Gets the title of the document.
     *
     * @return the title of the document.
     */
    String getTitle()
    {
        return title;
    }

    void setTitle( String title )
    {
        this.title = title;
    }

    void setContentFlag( boolean contentFlag )
    {
        contentWriter.setContentFlag( contentFlag );
    }

    /**
     * Gets the creation date of the document.
     *
     * @return the creation date of the document.
     */
    Date getCreationDate()
    {
        // Fixed on the first call, so every zip entry shares one timestamp. After
        // setCreationDate(null) it is taken again at the next call.
        if( creationDate == null )
            creationDate = new Date();
        return creationDate;
    }

    /**
     * Sets the creation date.
     *
     * @param creationDate
     *            the date to set as new creation date.
     */
    void setCreationDate( Date creationDate )
    {
        // A date set after entries were written affects only later entries.
        this.creationDate = creationDate;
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
        return celltruncate;
    }

    public void setCellTruncate( boolean celltruncate )
    {
        this.celltruncate = celltruncate;
    }

    public void setCellDistribution( @Nullable com.inet.report.renderer.doc.CellLayout cellDistribution )
    {
        this.cellDistribution = cellDistribution;
    }

    /**
     * @return the selected cell layout or null
     */
    @Nullable
    public com.inet.report.renderer.doc.CellLayout getCellDistribution()
    {
        return cellDistribution;
    }

    /**
     * @return the firstGroupAsSheets
     */
    boolean isFirstGroupAsSheets()
    {
        return firstGroupAsSheets;
    }

    /**
     * @param firstGroupAsSheets
     *            the firstGroupAsSheets to set
     */
    public void setFirstGroupAsSheets( boolean firstGroupAsSheets )
    {
        this.firstGroupAsSheets = firstGroupAsSheets;
    }

    public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int marginTop, int marginLeft, int marginBottom, int marginRight )
    {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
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
