package com.inet.report.renderer.od.ods;

import com.inet.config.Configuration;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Utils;
import com.inet.config.ConfigKey;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.renderer.doc.BooleanValueFormat;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DateTimeValueFormat;
import com.inet.report.renderer.doc.DateValueFormat;
import com.inet.report.renderer.doc.NumberValueFormat;
import com.inet.report.renderer.doc.TimeValueFormat;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * ODS document.
 *
 */
class OdsDocument
{
    static final int NO_COMPRESSION_LEVEL = 0;

    static final int DEFAULT_COMPRESSION_LEVEL = 9;

    static final String OFFICE_VERSION = "1.2";

    static final String XML_VERSION = "1.0";

    static final String XML_ENCODING = "UTF-8";

    static final String GENERATOR = "i-net Clear Report";

    static final String DATE_FORMAT = "yyyy-MM-dd";

    static final String TIME_FORMAT = "'PT'HH'H'mm'M'ss'S'";

    static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    static final String META_FILE_NAME = "meta.xml";

    static final String SETTINGS_FILE_NAME = "settings.xml";

    static final String STYLES_FILE_NAME = "styles.xml";

    static final String CONTENT_FILE_NAME = "content.xml";

    static final String MANIFEST_FILE_NAME = "META-INF/manifest.xml";

    static final String THUMBNAIL_FILE_NAME = "Thumbnails/thumbnail.png";

    static final String META_FILE_ROOT_ELEMENT = "office:document-meta";

    static final String SETTINGS_FILE_ROOT_ELEMENT = "office:document-settings";

    static final String STYLES_FILE_ROOT_ELEMENT = "office:document-styles";

    static final String CONTENT_FILE_ROOT_ELEMENT = "office:document-content";

    static final String MANIFEST_FILE_ROOT_ELEMENT = "manifest:manifest";

    static final String MIMETYPE_FILE_NAME = "mimetype";

    static final String MIMETYPE_FILE_CONTENT = "application/vnd.oasis.opendocument.spreadsheet";

    static final String FONT_MONO_SPACED = "Monospaced";

    static final String FONT_SERIF = "Serif";

    static final String FONT_SANSSERIF = "SansSerif";

    static final String DEFAULT_FONT_MONO_SPACED = "Courier New";

    static final String DEFAULT_FONT_SERIF = "Times New Roman";

    static final String DEFAULT_FONT_SANS_SERIF = "Arial";

    private static XMLOutputFactory xmlOutputFactory;

    private final ZipOutputStream zipOutputStream;

    private final XMLStreamWriter mainWriter;

    private XMLStreamWriter writer;

    private final BufferedOutputStream writerStream;

    private File bodyTempFile;

    private OutputStream bodyTempStream;

    private XMLStreamWriter bodyTempWriter;

    // file handlers
    private final MetaFile metaFile;

    private final SettingsFile settingsFile;

    private final ContentFile contentFile;

    private final StylesFile stylesFile;

    private final ManifestFile manifestFile;

    // style sheets
    private final OdStylePool newTableStyles = new OdStylePool( 0 );

    private final OdStylePool newRowStyles = new OdStylePool( 0 );

    private final OdStylePool newColumnStyles = new OdStylePool( 0 );

    private final OdStylePool newCellStyles = new OdStylePool( 0 );

    private final OdStylePool newTextStyles = new OdStylePool( 0 );

    private final OdStylePool newGraphicStyles = new OdStylePool( 0 );

    private final OdStylePool newParagraphStyles = new OdStylePool( 0 );

    private final OdStylePool newLineStyles = new OdStylePool( 0 );

    private final OdStylePool newFillStyles = new OdStylePool( 0 );

    private final OdStylePool newValueStyles = new OdStylePool(1000);

    private final Map<String, OdAbstractStyle> fontStyles = new HashMap<String, OdAbstractStyle>();

    private final Map<String, String> fontMapping = new HashMap<String, String>();

    // meta data statistics
    private int tableCount;

    private int cellCount;

    private int objectCount;

    private byte[] thumbnailData;

    private Locale resourceLocale;

    private Locale clientLocale;

    private String title;

    private int[] columnWidths;

    private OdAbstractValueStyle textValueStyle;

    /**
     * Counter passed to each created text frame and image.
     */
    private int frameCounter;

    /**
     * Time when the document generation started.
     *
     */
    private Date printTime;

    private int groupLevel;

    private boolean cellTruncate;

    private boolean firstGroupAsSheets;

    private CellDistribution cellDistribution;

    private int pageWidth;

    private int pageHeight;

    private boolean landscape;

    private int marginTop, marginLeft, marginBottom, marginRight;


    /**
     * Creates the sub-files in the ods document
     *
     * @param output ODS output stream.
     * @throws ReportException if an internal exception occurred
     */
    OdsDocument( OutputStream output ) throws ReportException
    {
        // The zip stream is the sink for every entry; the buffered stream above it carries the XML
        // of whichever entry is open, so it must be flushed before an entry is closed (see
        // closeZipEntry).
        zipOutputStream = new ZipOutputStream( output );
        writerStream = new BufferedOutputStream( zipOutputStream );
        mainWriter = createWriter( writerStream );
        // Writes go to the current writer, which startDocument redirects to the body temp file and
        // endDocument switches back to this one.
        writer = mainWriter;

        metaFile = new MetaFile( this );
        contentFile = new ContentFile( this );
        settingsFile = new SettingsFile( this );
        stylesFile = new StylesFile( this );
        manifestFile = new ManifestFile( this );

        // The manifest lists these four entries up front; pictures and the thumbnail are added
        // later as they are written.
        manifestFile.addFile( OdsDocument.CONTENT_FILE_NAME );
        manifestFile.addFile( OdsDocument.STYLES_FILE_NAME );
        manifestFile.addFile( OdsDocument.META_FILE_NAME );
        manifestFile.addFile( OdsDocument.SETTINGS_FILE_NAME );

        // The font mapping must be read before any font style is added, because addFontStyle
        // resolves names through it.
        readFontMapping();
        addDefaultFontStyles();
    }

    private static XMLStreamWriter createWriter( OutputStream output ) throws ReportException
    {
        try
        {
            // The factory is created lazily once and shared by all documents through a static
            // field without synchronization.
            if( xmlOutputFactory == null )
                xmlOutputFactory = XMLOutputFactory.newInstance();
            return xmlOutputFactory.createXMLStreamWriter( output, OdsDocument.XML_ENCODING );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    void writeStartDocument( String version, String encoding ) throws ReportException
    {
        try
        {
            writer.writeStartDocument( version, encoding );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    void writeStartElement( String localName ) throws ReportException
    {
        try
        {
            writer.writeStartElement( localName );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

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

    void writeEmptyElement( String localName ) throws ReportException
    {
        try
        {
            writer.writeEmptyElement( localName );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    void writeCharacters( String text ) throws ReportException
    {
        try
        {
            writer.writeCharacters( text );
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
     * Copies the body, written earlier to the temp file, into the currently open zip entry. The
     * temp writer and stream must be closed first so that all buffered bytes reach the file before
     * it is read back. The temp file is deleted whether or not the copy succeeds.
     */
    void writeBodyTempContent() throws ReportException
    {
        try
        {
            bodyTempWriter.close();
            bodyTempStream.close();
            FileInputStream tempStream = new FileInputStream( bodyTempFile );
            // The copy goes into writerStream, the same buffered stream the main writer uses, so
            // the main writer's pending output must already be flushed for the order of the XML to
            // stay right.
            IOFunctions.copyData( tempStream, writerStream );
            tempStream.close();
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        finally
        {
            clean();
        }
    }

    /**
     * Can be called after writeBodyTempContent has already closed the stream; a second close is
     * ignored. It needs startDocument to have run, because before that the temp stream and file
     * are null.
     */
    public void clean()
    {
        try
        {
            bodyTempStream.close();
        }
        catch( IOException ex )
        {
            // noop
        }
        bodyTempFile.delete();
    }

    /**
     * Adds the file with the specified name to the document.
     *
     * @param name      file name in the ODS file
     * @param data      Zip entry data. Might be <code>null</code>.
     * @param deflateLevel The deflate level, {@value OdsDocument#NO_COMPRESSION_LEVEL} for no compression.
     */
    private void addZipEntry( String name, byte[] data, int deflateLevel )
    {
        try
        {
            // The level applies to the entry that is put next, so it must be set before
            // putNextEntry.
            zipOutputStream.setLevel( deflateLevel );
            ZipEntry zipEntry = new ZipEntry( name );
            // Every entry is stamped with the print time, so all entries of one document carry the
            // same timestamp.
            zipEntry.setTime( getPrintTime().getTime() );
            if( deflateLevel == NO_COMPRESSION_LEVEL && data != null )
            {
                // An uncompressed entry is STORED, as the package format requires for the mimetype
                // entry; level 0 alone still leaves it DEFLATED.
                CRC32 crc = new CRC32();
                crc.update( data );
                zipEntry.setMethod( ZipEntry.STORED );
                zipEntry.setSize( data.length );
                zipEntry.setCrc( crc.getValue() );
            }
            zipOutputStream.putNextEntry( zipEntry );
            // A null or empty array gives an open entry with no bytes yet; the caller then streams
            // content into it and closes it with closeZipEntry.
            if( data != null && data.length > 0 )
                zipOutputStream.write( data, 0, data.length );
        }
        catch( IOException e )
        {
            // Checked IO failures are turned into unchecked exceptions, so callers of the zip
            // helpers do not declare ReportException.
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Adds the file with the specified name to the document.
     *
     * @param name      file name in the ODS file
     */
    void addZipEntry( String name )
    {
        // Entries without data are compressed at the highest level and left open for streamed
        // content.
        addZipEntry( name, (byte[])null, DEFAULT_COMPRESSION_LEVEL );
    }

    /**
     * Adds the file with the specified name to the document.
     *
     * @param name      file name in the ODS file
     * @param content   file content
     */
    void addUncompressedZipEntry( String name, String content )
    {
        // The content is written at compression level 0, which is meant for the mimetype entry
        // that startDocument adds first.
        addZipEntry( name, BaseUtils.getBytes( content ), NO_COMPRESSION_LEVEL );
    }

    /**
     * Closes the last added file
     */
    void closeZipEntry()
    {
        try
        {
            // The XML writer is flushed first so that output still buffered for this entry is
            // written before the entry is closed; without this the content would spill into the
            // next entry.
            writer.flush();
            zipOutputStream.closeEntry();
        }
        catch( Exception e )
        {
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Starts the document body.
     *
     * @throws ReportException for errors creating the temp XML file
     */
    void startDocument() throws ReportException
    {
        // The uncompressed mimetype entry is written before any other entry, so it is the first
        // entry in the package.
        addUncompressedZipEntry( MIMETYPE_FILE_NAME, MIMETYPE_FILE_CONTENT );
        closeZipEntry();

        // The settings entry is written to the main writer before the writer is redirected to the
        // temp file.
        settingsFile.write();

        try
        {
            // The body goes to a temp file because content.xml needs all automatic styles before
            // the body, and those styles are only known after the whole body has been rendered.
            bodyTempFile = File.createTempFile( "ods", ".xml" );
            bodyTempStream = new BufferedOutputStream( new FileOutputStream( bodyTempFile ) );
            bodyTempWriter = createWriter( bodyTempStream );
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        // From here until endDocument, every write* call goes into the body temp file.
        writer = bodyTempWriter;

        contentFile.startBody();
    }

    /**
     * Ends the document. Write all the data to the file streams and closes it.
     *
     * @throws ReportException if an internal error occurred
     */
    void endDocument() throws ReportException
    {
        // The body is closed while the writer still points at the temp file; only after that is
        // the writer switched back to the zip.
        contentFile.endBody();

        writer = mainWriter;

        // Each pool is turned into a sorted list so the style declarations come out in a fixed
        // order. These must all be set before contentFile.write, which writes the styles and then
        // the body.
        contentFile.setValueStyles( newValueStyles.getStylesAsSortedList() );
        contentFile.setTextStyles( newTextStyles.getStylesAsSortedList() );
        contentFile.setCellStyles( newCellStyles.getStylesAsSortedList() );
        contentFile.setColumnStyles( newColumnStyles.getStylesAsSortedList() );
        contentFile.setRowStyles( newRowStyles.getStylesAsSortedList() );
        // The same font list is given to content.xml and styles.xml, so both declare every font
        // that was used.
        List<OdAbstractStyle> fontStyles = OdStylePool.getStylesAsSortedList( this.fontStyles.values() );
        contentFile.setFontStyles( fontStyles );
        contentFile.setGraphicStyles( newGraphicStyles.getStylesAsSortedList() );
        contentFile.setParagraphStyles( newParagraphStyles.getStylesAsSortedList() );
        contentFile.setTableStyles( newTableStyles.getStylesAsSortedList() );
        contentFile.write();

        stylesFile.setFontStyles( fontStyles );
        stylesFile.setFillStyles( newFillStyles.getStylesAsSortedList() );
        stylesFile.setLineStyles( newLineStyles.getStylesAsSortedList() );
        stylesFile.write();

        metaFile.setTableCount( tableCount );
        metaFile.setCellCount( cellCount );
        metaFile.setObjectCount( objectCount );
        metaFile.write();

        //Thumbnail
        if( thumbnailData != null )
        {
            addFile( THUMBNAIL_FILE_NAME, new ByteArrayInputStream( thumbnailData ) );
            manifestFile.setThumbnail( true );
        }
        manifestFile.write();

        try
        {
            // Closing the zip stream also closes the output stream given to the constructor.
            zipOutputStream.close();
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Add a table.
     *
     * @param tableName    name of the table
     * @param columnWidths column widths in twips (1/1440 inch).
     * @return the added table
     *
     */
    OdTable addTable( String tableName, int[] columnWidths ) throws ReportException
    {
        // The widths are kept and reused by later addTable calls that pass no widths.
        this.columnWidths = columnWidths;
        return addTable( tableName );
    }

    /**
     * Add a table.
     *
     * @param tableName name of the table
     * @return the added table
     *
     */
    OdTable addTable( String tableName ) throws ReportException
    {
        // Every table bumps the counter that goes into the meta statistics.
        incrementTableCount();
        // The table style goes through the pool, so an equal style already in the pool may be
        // returned instead of the new one.
        OdTableStyle odTableStyle = addTableStyle( createTableStyle() );
        return contentFile.addTable( tableName, odTableStyle, columnWidths );
    }

    /**
     * Creates but do not add a table style.
     *
     * @return the new table style
     */
    OdTableStyle createTableStyle()
    {
        return new OdTableStyle( this );
    }

    /**
     * Creates and adds a table row style.
     *
     * @param height row height
     * @return the added table row style
     */
    OdTableRowStyle createRowStyle( int height )
    {
        return addRowStyle( new OdTableRowStyle( this, height ) );
    }

    /**
     * Creates and adds a table column style.
     *
     * @param width column width
     * @return the added table column style
     */
    OdTableColumnStyle createColumnStyle( int width )
    {
        return addColumnStyle( new OdTableColumnStyle( this, width ) );
    }

    /**
     * Creates but do not add a table cell style.
     *
     * @param style value style
     * @return the new table cell style
     */
    OdTableCellStyle createCellStyle( OdAbstractValueStyle style )
    {
        return new OdTableCellStyle( this, style );
    }

    /**
     * Creates but do not add a table cell style.
     *
     * @return the new table cell style
     */
    OdTableCellStyle createCellStyle()
    {
        return new OdTableCellStyle( this );
    }

    /**
     * Creates but do not add a line style.
     *
     * @param lineMode line mode
     * @param thickness line thickness
     * @return the new line style
     */
    OdLineStyle createLineStyle( OdTableCellBorder.LineMode lineMode, float thickness )
    {
        return new OdLineStyle( this, lineMode, thickness );
    }

    /**
     * Creates but do not add a graphic style for shapes.
     *
     * @param thickness line thickness
     * @param strokeColor stroke color
     * @return the new graphic style
     */
    OdsGraphicStyle createDrawGraphicStyle( float thickness, int strokeColor )
    {
        return new OdsGraphicStyle( this, OdsGraphicStyle.Operation.DRAW, thickness, strokeColor );
    }

    /**
     * Creates but do not add a graphic style for shapes.
     *
     * @param lineMode line mode
     * @param thickness line thickness
     * @param strokeColor stroke color
     * @return the new graphic style
     */
    OdsGraphicStyle createDrawGraphicStyle( OdTableCellBorder.LineMode lineMode, float thickness, int strokeColor )
    {
        return new OdsGraphicStyle( this, OdsGraphicStyle.Operation.DRAW, lineMode, thickness, strokeColor );
    }

    /**
     * Creates but do not add a graphic style for text frames.
     *
     * @param textColor text color
     * @return the new graphic style
     */
    OdsGraphicStyle createTextGraphicStyle( int textColor )
    {
        return new OdsGraphicStyle( this, OdsGraphicStyle.Operation.TEXT, textColor );
    }

    /**
     * Creates but do not add a solid color fill style.
     *
     * @param fillColor fill color
     * @return the new style
     */
    OdsGraphicStyle createSolidFillGraphicStyle( int fillColor )
    {
        return new OdsGraphicStyle( this, OdsGraphicStyle.Operation.FILL_SOLID, fillColor );
    }

    /**
     * Creates but do not add a gradient fill style.
     *
     * @param gradientName name of the gradient
     * @return the new style
     */
    OdsGraphicStyle createGradientFillGraphicStyle( String gradientName )
    {
        return new OdsGraphicStyle( this, OdsGraphicStyle.Operation.FILL_GRADIENT, gradientName );
    }

    /**
     * Creates but do not add a bitmap fill style.
     *
     * @param bitmapPath path of the texture in the zip
     * @return the new style
     */
    OdsGraphicStyle createBitmapFillGraphicStyle( String bitmapPath )
    {
        return new OdsGraphicStyle( this, OdsGraphicStyle.Operation.FILL_BITMAP, bitmapPath );
    }

    /**
     * Creates but do not add a graphic style for image frames.
     *
     * @return the new graphic style
     */
    OdsGraphicStyle createImageFillGraphicStyle()
    {
        return new OdsGraphicStyle( this, OdsGraphicStyle.Operation.FILL_IMAGE );
    }

    /**
     * Creates but do not add a text style.
     *
     * @param text text with format to apply
     * @return the new style
     */
    OdTextStyle createTextStyle( OdTextProperties text )
    {
        return new OdTextStyle( this, text );
    }

    /**
     * Creates but do not add a text style.
     *
     * @param fontName      Font name.
     * @param fontSize      Font size in points.
     * @param fontColor Font color (RGB).
     * @param bold          Bold font style.
     * @param italic        Italic font style.
     * @param underline     Underline font style.
     * @param strike        Strike-through font style.
     * @return the new text style
     */
    OdTextStyle createTextStyle( String fontName, float fontSize, int fontColor, boolean bold, boolean italic, boolean underline, boolean strike )
    {
        return new OdTextStyle( this, fontName, fontSize, fontColor, bold, italic, underline, strike );
    }

    /**
     * Creates but do not add a default text style.
     *
     * @return the new text style
     */
    OdTextStyle createTextStyle()
    {
        return new OdTextStyle( this );
    }

    /**
     * This creates but does not add a NumberStyle
     *
     * @param format the format used
     * @return the NumberStyle
     */
    OdNumberValueStyle createNumberValueStyle( NumberValueFormat format )
    {
        // Value styles take the client locale current at creation time; setClientLocale should run
        // before them, otherwise they get null.
        return new OdNumberValueStyle( this, clientLocale, format );
    }

    /**
     * This creates but does not add a CurrencyStyle
     *
     * @param format the format used
     * @return the CurrencyStyle
     */
    OdCurrencyValueStyle createCurrencyValueStyle( NumberValueFormat format )
    {
        return new OdCurrencyValueStyle( this, clientLocale, format );
    }

    /**
     * This creates but does not add a PercentageStyle
     *
     * @param format the format used to create
     * @return the PercentageStyle
     */
    OdPercentageValueStyle createPercentageValueStyle( NumberValueFormat format )
    {
        return new OdPercentageValueStyle( this, clientLocale, format );
    }

    /**
     * This creates but does not add a TextStyle
     *
     * @return the TextStyle
     */
    OdTextValueStyle createTextValueStyle()
    {
        return new OdTextValueStyle( this, clientLocale );
    }

    /**
     * This creates but does not add a text style for boolean values
     *
     * @param format		the format used
     * @return  the text style
     */
    OdBooleanValueStyle createBooleanValueStyle( BooleanValueFormat format )
    {
        return new OdBooleanValueStyle( this, clientLocale, format );
    }

    /**
     * This creates but does not add a date style
     *
     * @param format the format used to create
     * @return the date style
     */
    OdDateValueStyle createDateValueStyle( DateValueFormat format )
    {
        return new OdDateValueStyle( this, clientLocale, format );
    }

    /**
     * This creates but does not add a date time style
     *
     * @param format the format used
     * @return the date time style
     */
    OdDateTimeValueStyle createDateTimeValueStyle( DateTimeValueFormat format, DateValueFormat dateFormat, TimeValueFormat timeFormat )
    {
        return new OdDateTimeValueStyle( this, clientLocale, format, dateFormat, timeFormat );
    }

    /**
     * This creates but does not add a time style
     *
     * @param format the format used
     * @return the time style
     */
    OdTimeValueStyle createTimeValueStyle( TimeValueFormat format )
    {
        return new OdTimeValueStyle( this, clientLocale, format );
    }

    /**
     * Adds a value style
     *
     * @param style a value style
     * @return the remapped style
     */
    OdAbstractValueStyle addValueStyle( OdAbstractValueStyle style )
    {
        // The pool may hand back an existing equal style instead of the argument; callers must use
        // the returned instance. The value pool is built with 1000 and the other pools with 0.
        return (OdAbstractValueStyle)newValueStyles.addStyle( style );
    }

    /**
     * This creates but does not add a paragraph style
     *
     * @return the paragraph style
     */
    OdParagraphStyle createParagraphStyle()
    {
        return new OdParagraphStyle( this );
    }

    /**
     * This creates but does not add a linear gradient fill style
     *
     * @param paint the Paint
     * @return the linear gradient fill style
     */
    OdLinearGradientFillStyle createLinearGradientFillStyle( Paint paint )
    {
        return new OdLinearGradientFillStyle( this, paint );
    }

    OdRadialGradientFillStyle createRadialGradientFillStyle( RadialGradientPaint paint, Rectangle2D bounds )
    {
        return new OdRadialGradientFillStyle( this, paint, bounds );
    }

    OdBitmapFillStyle createBitmapFillStyle( TexturePaint paint )
    {
        return new OdBitmapFillStyle( this, paint );
    }

    /**
     * Adds a table style
     *
     * @param style   a table style
     * @return the remapped style
     */
    OdTableStyle addTableStyle( OdTableStyle style )
    {
        return (OdTableStyle)newTableStyles.addStyle( style );
    }

    /**
     * Adds a table row style
     *
     * @param style   a row style
     * @return the remapped style
     */
    OdTableRowStyle addRowStyle( OdTableRowStyle style )
    {
        return (OdTableRowStyle)newRowStyles.addStyle( style );
    }

    /**
     * Adds a table column style
     *
     * @param style   a column style
     * @return the remapped style
     */
    OdTableColumnStyle addColumnStyle( OdTableColumnStyle style )
    {
        return (OdTableColumnStyle)newColumnStyles.addStyle( style );
    }

    /**
     * Adds a table cell style
     *
     * @param style   a cell style
     * @return the remapped style
     */
    OdTableCellStyle addCellStyle( OdTableCellStyle style )
    {
        return (OdTableCellStyle)newCellStyles.addStyle( style );
    }

    /**
     * Adds a text style
     *
     * @param style a text style
     * @return the remapped style
     */
    OdTextStyle addTextStyle( OdTextStyle style )
    {
        return (OdTextStyle)newTextStyles.addStyle( style );
    }

    /**
     * Adds a graphic style
     *
     * @param style a graphic style
     * @return the remapped style
     */
    OdsGraphicStyle addGraphicStyle( OdsGraphicStyle style )
    {
        return (OdsGraphicStyle)newGraphicStyles.addStyle( style );
    }

    /**
     * Adds a line style
     *
     * @param style a line style
     * @return the remapped style
     */
    OdLineStyle addLineStyle( OdLineStyle style )
    {
        return (OdLineStyle)newLineStyles.addStyle( style );
    }

    /**
     * Adds a paragraph style
     *
     * @param style a paragraph style
     * @return the remapped style
     */
    OdParagraphStyle addParagraphStyle( OdParagraphStyle style )
    {
        return (OdParagraphStyle)newParagraphStyles.addStyle( style );
    }

    OdAbstractFillStyle addFillStyle( OdAbstractFillStyle style )
    {
        return (OdAbstractFillStyle)newFillStyles.addStyle( style );
    }

    /**
     * Creates a new font style and returns its name.
     *
     * @param fontName System dependent font name.
     * @return the new font name
     */
    String addFontStyle( String fontName )
    {
        // The font is stored under its mapped name, and that name is returned, so logical Java
        // font names are swapped for real font names. For example, with the defaults "SansSerif"
        // is stored and returned as "Arial".
        fontName = getFontName( fontName );
        OdFontStyle fontStyle = (OdFontStyle)fontStyles.get( fontName );
        // A font is registered only once per mapped name; later calls reuse the existing style.
        if( fontStyle == null )
        {
            fontStyle = new OdFontStyle( this, fontName, fontName );
            fontStyles.put( fontName, fontStyle );
        }
        return fontName;
    }

    /**
     * Returns the mapped font name.
     *
     * @param fontName System dependent font name.
     * @return the mapped font name
     */
    String getFontName( String fontName )
    {
        String mapName = fontMapping.get( fontName );
        return mapName != null ? mapName : fontName;
    }

    Map<String, String> getFontJavaMapping()
    {
        return fontMapping;
    }

    /**
     * Reads the font mapping for ODS.
     */
    private void readFontMapping()
    {
        Configuration config = Utils.PROPERTIES;
        // The ODS output reads the XLS font mapping keys, with the listed fonts as defaults when a
        // key is not set.
        fontMapping.put( FONT_MONO_SPACED, config.get( ConfigKey.FONTMAPPING_XLS_MONOSPACED.getKey(), DEFAULT_FONT_MONO_SPACED ) );
        fontMapping.put( FONT_SERIF, config.get( ConfigKey.FONTMAPPING_XLS_SERIF.getKey(), DEFAULT_FONT_SERIF ) );
        fontMapping.put( FONT_SANSSERIF, config.get( ConfigKey.FONTMAPPING_XLS_SANSSERIF.getKey(), DEFAULT_FONT_SANS_SERIF ) );
    }

    /**
     * Adds the pre-defined font styles.
     */
    private void addDefaultFontStyles()
    {
        // These fonts are always declared, even when no cell uses them.
        fontStyles.put( "Arial", new OdFontStyle( this, "Arial", "Arial" ) );
        fontStyles.put( "Lucida Sans Unicode", new OdFontStyle( this, "Lucida Sans Unicode", "Lucida Sans Unicode" ) );
        fontStyles.put( "SimSun", new OdFontStyle( this, "SimSun", "SimSun" ) );
        fontStyles.put( "Tahoma", new OdFontStyle( this, "Tahoma", "Tahoma" ) );
    }

    /**
     * Add an image file to the document.
     *
     * @param data image data
     * @return the image path in the zip
     */
    String addImage( byte[] data )
    {
        // The manifest gives out the path for each new picture, so every image gets its own entry.
        String path = manifestFile.addNewPicture( "text/png" );
        addFile( path, new ByteArrayInputStream( data ) );
        return path;
    }

    /**
     * Add an image file to the document.
     *
     * @param image the image, stored as PNG
     * @return the image path in the zip
     */
    String addImage( Image image )
    {
        return addImage( PNGEncoder.getPNGImageData( image ) );
    }

    /**
     * Adds the specified stream as a file to the document.
     *
     * @param name      file name in the ODS file
     * @param input     a file
     */
    void addFile( String name, InputStream input )
    {
        addZipEntry( name );
        try
        {
            // The bytes are copied one at a time straight to the zip stream. This bypasses
            // writerStream, so any XML still buffered there must have been flushed by an earlier
            // closeZipEntry.
            for( int c; ( c = input.read() ) != -1; )
            {
                zipOutputStream.write( c );
            }
        }
        catch( IOException e )
        {
            throw new IllegalArgumentException( e );
        }
        finally
        {
            // The input is closed even if reading fails; a failure on close replaces any earlier
            // exception.
            if( input != null )
            {
                try
                {
                    input.close();
                }
                catch( IOException e )
                {
                    throw new IllegalArgumentException( e );
                }
            }
        }
        closeZipEntry();
    }

    /**
     * Increments the table counter for meta data file
     */
    void incrementTableCount()
    {
        tableCount++;
    }

    /**
     * Increments the cell counter for meta data file
     */
    void incrementCellCount()
    {
        cellCount++;
    }

    /**
     * Increments the object counter for meta data file
     */
    void incrementObjectCount()
    {
        objectCount++;
    }

    byte[] getThumbnailData()
    {
        return thumbnailData;
    }

    void setThumbnailData( byte[] thumbnailData )
    {
        this.thumbnailData = thumbnailData;
    }

    Locale getResourceLocale()
    {
        return resourceLocale;
    }

    void setResourceLocale( Locale resourceLocale )
    {
        this.resourceLocale = resourceLocale;
    }

    Locale getClientLocale()
    {
        return clientLocale;
    }

    void setClientLocale( Locale clientLocale )
    {
        this.clientLocale = clientLocale;
        // Setting the locale also builds and registers the default text value style for that
        // locale, so this setter should be called once before cells are written.
        setTextValueStyle( addValueStyle( new OdTextValueStyle( this, clientLocale ) ) );
    }

    void setColumnWidths( int[] columnWidths )
    {
        this.columnWidths = columnWidths;

        // This block only logs. For example, the widths {1440, 720} print the positions 1440 and
        // 2160.
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "**********************************************" );
            BaseUtils.debug( "columnWidths[twips]\t\t\tposition[twips]" );
            int position = 0;
            for( int i = 0; i < columnWidths.length; i++ )
            {
                position += this.columnWidths[i];
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "c[" + i + "] " + this.columnWidths[i] + "\t\t\t\t" + position );
            }
            BaseUtils.debug( "**********************************************" );
        }
    }

    void setTextValueStyle( OdAbstractValueStyle textValueStyle )
    {
        this.textValueStyle = textValueStyle;
    }

    OdAbstractValueStyle getTextValueStyle()
    {
        return textValueStyle;
    }

    /**
     * Create a text frame for insertion into the picture part
     *
     * @param style            the graphic style
     * @param name             the frame name
     * @param text             frame text
     * @param hyperlink        hyperlink address
     * @param position         frame position
     * @param transform        coordinate space transform
     * @return the text frame
     */
    OdTextFrame createTextFrame( OdsGraphicStyle style, String name, String text, String hyperlink, Rectangle2D position, AffineTransform transform )
    {
        // Frames and images share one counter, so each one gets a different number, counting up
        // from 0.
        return new OdTextFrame( this, style, name, text, hyperlink, position, transform, frameCounter++ );
    }

    /**
     * Create an image for insertion into the picture part
     *
     * @param style the graphic style
     * @param name the frame name
     * @param imageData   image data as PNG
     * @param position    frame position
     * @param transform coordinate space transform
     * @param description Alternative description of the image.
     * @return the image
     */
    OdImage createImage( OdsGraphicStyle style, String name, byte[] imageData, Rectangle position, AffineTransform transform, String description )
    {
        return new OdImage( this, style, name, imageData, position, transform, description, frameCounter++ );
    }

    void setCreationTime( Date creationTime )
    {
        metaFile.setCreationDate( creationTime );
    }

    void setAuthor( String author )
    {
        metaFile.setAuthor( author );
    }

    void setKeywords( String keywords )
    {
        metaFile.setKeywords( keywords );
    }

    void setComments( String comments )
    {
        metaFile.setComments( comments );
    }

    void setSubject( String subject )
    {
        metaFile.setSubject( subject );
    }

    String getTitle()
    {
        return title;
    }

    void setTitle( String title )
    {
        this.title = title;
    }

    /**
     * Logical switch to disable rendering of annotation
     *
     * @param renderAnnotation whether annotations are rendered
     */
    void writeAnnotationStyle( boolean renderAnnotation )
    {
        contentFile.writeAnnotationStyle( renderAnnotation );
    }

    Date getPrintTime()
    {
        // The time is fixed on first use, so every zip entry stamp agrees unless setPrintTime is
        // called later.
        if( printTime == null )
            printTime = new Date();
        return printTime;
    }

    /**
     * Sets the print Date.
     *
     * @param printDate Time and date when the document generation started.
     */
    void setPrintTime( Date printDate )
    {
        this.printTime = printDate;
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
     * Sets the cell distribution.
     *
     * @param cellDistribution the cell distribution method. Use <code>null</code> for using global settings from ClearReports
     *                         properties
     */
    public void setCellDistribution( @Nullable CellDistribution cellDistribution )
    {
        this.cellDistribution = cellDistribution;
    }

    /**
     * Returns the cell distribution.
     *
     * @return the cell distribution. <code>Null</code> means to use global settings from ClearReports properties.
     */
    @Nullable
    public CellDistribution getCellDistribution()
    {
        return cellDistribution;
    }

    /**
     * Returns if the first group levels should be written as sheets.
     *
     * @return true, only if first group levels should be written as sheets.
     */
    boolean isFirstGroupAsSheets()
    {
        return firstGroupAsSheets;
    }


    /**
     * Sets if the first group levels should be written as sheets.
     *
     * @param firstGroupAsSheets true, only if first group levels should be written as sheets.
     */
    public void setFirstGroupAsSheets( boolean firstGroupAsSheets )
    {
        this.firstGroupAsSheets = firstGroupAsSheets;
    }

    /**
     * Sets the global page layout for every sheet
     *
     * @param pageWidth Width of the page in twips.
     * @param pageHeight Height of the page in twips.
     * @param isLandscape True if the page is landscape oriented, false if it is portrait oriented.
     * @param marginTop Top margin of the page in twips.
     * @param marginLeft Left margin of the page in twips.
     * @param marginBottom Bottom margin of the page in twips.
     * @param marginRight Right margin of the page in twips.
     */
    public void setPageLayout( int pageWidth, int pageHeight, boolean isLandscape, int marginTop,
                               int marginLeft, int marginBottom, int marginRight )
    {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.landscape = isLandscape;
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
