package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocumentMetaData;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Collects the worksheets of one XLSX workbook (sheets, cell grids, shapes, pictures, hyperlinks) and writes the
 * package parts into a zip stream. Each part is opened with {@link #beginPart(String)}, filled with the XML write
 * methods and closed with {@link #endPart()}. Sheets are numbered from 1.
 */
class SheetXmlWriter
{
    /** First relationship id of sheet hyperlinks; ids 1 to 4 are fixed ones of the sheet relationship part. */
    private static final int FIRST_HYPERLINK_ID = 5;

    private static XMLOutputFactory xmlOutputFactory;

    private final XlsxDocumentWriter document;

    private final OutputStream output;

    private final DocumentMetaData metaData;

    private ZipOutputStream zip;

    private XMLStreamWriter xml;

    private final DecimalFormat doubleFormat = new DecimalFormat( "0.0#####", new DecimalFormatSymbols( Locale.US ) );

    private StyleTable styleTable;

    private boolean firstGroupAsSheets;

    private int groupLevel;

    private int maxGroupLevel;

    private boolean cellTruncate;

    private CellDistribution cellDistribution = CellDistribution.staticlayout;

    private int pageIndex = -1;

    private String sheetName;

    private final ArrayList<SheetInfo> sheets = new ArrayList<>();

    private final ArrayList<String> sheetNames = new ArrayList<>();

    private final ArrayList<SheetGrid> grids = new ArrayList<>();

    /** True after createGrid until the grid of the current sheet is set. */
    private boolean gridPending;

    private final ArrayList<SheetContent> tables = new ArrayList<>();

    private final ArrayList<PictureInfo> pictures = new ArrayList<>();

    private final ArrayList<BulletList> activeLists = new ArrayList<>();

    private int relationCounter;

    private int shapeCounter;

    /**
     * The drawing content of one sheet: shapes, text boxes, pictures and hyperlink targets with their relationship
     * ids.
     */
    private static class SheetContent
    {
        private final ArrayList<XlsxShape>     shapes     = new ArrayList<>();

        private final ArrayList<TextBoxWriter> textBoxes  = new ArrayList<>();

        private final ArrayList<PictureInfo>   pictures   = new ArrayList<>();

        private Map<String, Integer>           hyperlinks = new LinkedHashMap<>();
    }

    /**
     * Creates the writer for one workbook.
     * @param document the document writer that owns the layout and the page settings
     * @param output the target stream of the xlsx package
     * @param metaData the report meta data, may be null
     */
    SheetXmlWriter( XlsxDocumentWriter document, OutputStream output, DocumentMetaData metaData )
    {
        this.document = document;
        this.output = output;
        this.metaData = metaData;
    }

    /**
     * Opens the zip stream and creates the style table. All options must be set before.
     */
    void initDocument()
    {
        zip = new ZipOutputStream( output );
        styleTable = new StyleTable( this );
    }

    /**
     * Writes all parts of the workbook and closes the package.
     * @throws ReportException if writing fails
     */
    void finishDocument() throws ReportException
    {
        if( sheets.isEmpty() )
        {
            // an empty report still gives a valid workbook with one sheet
            addSheet();
            addTable();
            addSheetGrid( new SheetGrid( this ) );
        }
        for( int i = 1; i <= sheets.size(); i++ )
        {
            SheetContent content = tables.get( i - 1 );
            sheets.get( i - 1 ).setHasDrawing( !content.shapes.isEmpty() || !content.pictures.isEmpty() );
        }
        new StylesWriter( this ).write();
        // writes drawings, media, sheets with their comments and relations, workbook and content types
        new WorkbookWriter2( this );
        writeRootParts();
        try
        {
            zip.finish();
            output.flush();
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Writes the package relationships and the document properties.
     * @throws ReportException if writing fails
     */
    private void writeRootParts() throws ReportException
    {
        beginPart( "_rels/.rels" );
        writeStartDocument();
        writeStartElement( "Relationships" );
        writeAttribute( "xmlns", "http://schemas.openxmlformats.org/package/2006/relationships" );
        writeRelationship( "rId1", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", "xl/workbook.xml" );
        writeRelationship( "rId2", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties", "docProps/core.xml" );
        writeRelationship( "rId3", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties", "docProps/app.xml" );
        writeEndElement();
        writeEndDocument();
        endPart();

        beginPart( "docProps/app.xml" );
        writeStartDocument();
        writeStartElement( "Properties" );
        writeAttribute( "xmlns", "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties" );
        writeEndElement();
        writeEndDocument();
        endPart();

        beginPart( "docProps/core.xml" );
        writeStartDocument();
        writeStartElement( "cp:coreProperties" );
        writeAttribute( "xmlns:cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties" );
        writeAttribute( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
        writeAttribute( "xmlns:dcterms", "http://purl.org/dc/terms/" );
        writeAttribute( "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" );
        if( metaData != null )
        {
            writeTextElement( "dc:title", metaData.getTitle() );
            writeTextElement( "dc:subject", metaData.getSubject() );
            writeTextElement( "dc:creator", metaData.getAuthor() );
            writeTextElement( "cp:keywords", metaData.getKeyWords() );
            writeTextElement( "dc:description", metaData.getComments() );
            Date created = metaData.getCreationTime();
            if( created != null )
            {
                SimpleDateFormat w3c = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US );
                w3c.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
                writeStartElement( "dcterms:created" );
                writeAttribute( "xsi:type", "dcterms:W3CDTF" );
                writeCharacters( w3c.format( created ) );
                writeEndElement();
            }
        }
        writeEndElement();
        writeEndDocument();
        endPart();
    }

    private void writeRelationship( String id, String type, String target ) throws ReportException
    {
        writeEmptyElement( "Relationship" );
        writeAttribute( "Id", id );
        writeAttribute( "Type", type );
        writeAttribute( "Target", target );
    }

    private void writeTextElement( String name, String text ) throws ReportException
    {
        if( text == null || text.isEmpty() )
        {
            return;
        }
        writeStartElement( name );
        writeCharacters( text );
        writeEndElement();
    }

    // ---------------------------------------------------------------- parts and XML

    /**
     * Starts a new zip entry; the XML methods write into it until {@link #endPart()}.
     * @param name the part name inside the package, e.g. "xl/workbook.xml"
     * @throws ReportException if the entry can't be created
     */
    void beginPart( String name ) throws ReportException
    {
        try
        {
            zip.putNextEntry( new ZipEntry( name ) );
            if( xmlOutputFactory == null )
            {
                xmlOutputFactory = XMLOutputFactory.newInstance();
            }
            // the XML writer must not close the zip stream
            xml = xmlOutputFactory.createXMLStreamWriter( new FilterOutputStream( zip ) {
                @Override
                public void write( byte[] b, int off, int len ) throws IOException
                {
                    out.write( b, off, len );
                }

                @Override
                public void close() throws IOException
                {
                    flush();
                }
            }, "UTF-8" );
        }
        catch( IOException | XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Closes the current zip entry.
     * @throws ReportException if writing fails
     */
    void endPart() throws ReportException
    {
        try
        {
            xml.flush();
            xml.close();
            xml = null;
            zip.closeEntry();
        }
        catch( IOException | XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Writes raw bytes, e.g. an image, into the current zip entry.
     * @param data the bytes
     * @throws ReportException if writing fails
     */
    void write( byte[] data ) throws ReportException
    {
        try
        {
            if( xml != null )
            {
                xml.flush();
            }
            zip.write( data );
        }
        catch( IOException | XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    void writeStartDocument() throws ReportException
    {
        try
        {
            xml.writeStartDocument( "UTF-8", "1.0" );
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
            xml.writeEndDocument();
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    void writeStartElement( String name ) throws ReportException
    {
        try
        {
            xml.writeStartElement( name.trim() );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    void writeEmptyElement( String name ) throws ReportException
    {
        try
        {
            xml.writeEmptyElement( name.trim() );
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
            xml.writeEndElement();
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    void writeAttribute( String name, String value ) throws ReportException
    {
        try
        {
            xml.writeAttribute( name, value == null ? "" : value );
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
            xml.writeCharacters( text == null ? "" : text );
        }
        catch( XMLStreamException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Writes a number as the text content of the current element.
     * @param value the number
     * @throws ReportException if writing fails
     */
    void writeInt( int value ) throws ReportException
    {
        writeCharacters( String.valueOf( value ) );
    }

    /**
     * Writes a decimal attribute with a dot as separator.
     * @param name the attribute name
     * @param value the value
     * @throws ReportException if writing fails
     */
    void writeDoubleAttribute( String name, double value ) throws ReportException
    {
        writeAttribute( name, doubleFormat.format( value ) );
    }

    /**
     * Writes a height given in twips as an attribute in points.
     * @param name the attribute name
     * @param twips the height in twips
     * @throws ReportException if writing fails
     */
    void writeHeightAttribute( String name, int twips ) throws ReportException
    {
        writeDoubleAttribute( name, twips / 20.0 );
    }

    // ---------------------------------------------------------------- settings

    void setFirstGroupAsSheets( boolean firstGroupAsSheets )
    {
        this.firstGroupAsSheets = firstGroupAsSheets;
    }

    /**
     * @return true if every first level group gets its own worksheet
     */
    boolean isSheetPerGroup()
    {
        return firstGroupAsSheets;
    }

    /**
     * @return true if the sheets carry group names
     */
    boolean hasSheetNames()
    {
        return firstGroupAsSheets;
    }

    /**
     * Sets the level of the current group; 0 outside of groups.
     * @param groupLevel the level
     */
    void setGroupLevel( int groupLevel )
    {
        this.groupLevel = groupLevel;
    }

    int getGroupLevel()
    {
        return Math.min( groupLevel, maxGroupLevel );
    }

    /**
     * Sets the deepest group level that is written as row outline; 0 writes no outline.
     * @param maxGroupLevel the level
     */
    void setMaxGroupLevel( int maxGroupLevel )
    {
        this.maxGroupLevel = maxGroupLevel;
    }

    int getMaxGroupLevel()
    {
        return maxGroupLevel;
    }

    void setCellTruncate( boolean cellTruncate )
    {
        this.cellTruncate = cellTruncate;
    }

    void setCellDistribution( CellDistribution cellDistribution )
    {
        if( cellDistribution != null )
        {
            this.cellDistribution = cellDistribution;
        }
    }

    CellDistribution getCellDistribution()
    {
        return cellDistribution;
    }

    CellDistribution getCellLayout()
    {
        return cellDistribution;
    }

    XlsxDocumentWriter getDocument()
    {
        return document;
    }

    XlsxDocumentWriter getContext()
    {
        return document;
    }

    StyleTable getStyleTable()
    {
        return styleTable;
    }

    XmlPart getContentTypes()
    {
        return new ContentTypesPart( this );
    }

    /**
     * @return the locale for formats and texts
     */
    Locale getLocale()
    {
        Locale locale = metaData != null ? metaData.getClientLocale() : null;
        if( locale == null && metaData != null )
        {
            locale = metaData.getResourceLocale();
        }
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * @return the language tag, e.g. "en-US"
     */
    String getLang()
    {
        return getLocale().toLanguageTag();
    }

    /**
     * @return the language, e.g. "en"
     */
    String getLanguage()
    {
        return getLocale().getLanguage();
    }

    /**
     * @return the report title or "Table1" if it has none
     */
    String getDocumentName()
    {
        String title = metaData != null ? metaData.getTitle() : null;
        return title == null || title.trim().isEmpty() ? "Table1" : title;
    }

    /**
     * @return the column widths of the report in twips; one column over the printable page width if the report gives
     *         none
     */
    int[] getColumnWidths()
    {
        int[] widths = metaData != null ? metaData.getColumnWidths() : null;
        if( widths == null || widths.length == 0 )
        {
            int width = document.getPageWidth() - document.getLeftMargin() - document.getRightMargin();
            widths = new int[] { Math.max( width, 1 ) };
        }
        return widths;
    }

    // ---------------------------------------------------------------- pages and sheets

    void nextPage()
    {
        pageIndex++;
    }

    int getPageIndex()
    {
        return pageIndex;
    }

    int getCurrentPage()
    {
        return pageIndex;
    }

    /**
     * Starts the sheet of a page. Without sheets per group every page gets a sheet; with sheets per group only the
     * first page starts the sheet for the content outside of groups.
     * @param grouped true if the sheet belongs to a group
     * @param page the page index
     */
    void beginSheet( boolean grouped, int page )
    {
        if( grouped || !firstGroupAsSheets || sheets.isEmpty() )
        {
            addSheet();
            createRange( grouped, getSheetIndex() );
            addTable();
        }
    }

    /**
     * Starts the cell data of a page: a following {@link #setGrid(SheetGrid)} gives the sheet its grid if it has
     * none yet.
     * @param grouped true if the sheet belongs to a group
     * @param page the page index
     */
    void beginSheetData( boolean grouped, int page )
    {
        createGrid( grouped, getSheetIndex() );
    }

    /**
     * Drops the name of the previous page's sheet unless sheets are named by groups.
     */
    void resetSheet()
    {
        if( !firstGroupAsSheets )
        {
            sheetName = null;
        }
    }

    void addSheet()
    {
        sheets.add( new SheetInfo() );
        sheetNames.add( sheetName );
    }

    ArrayList<SheetInfo> getSheets()
    {
        return sheets;
    }

    int getSheetCount()
    {
        return sheets.size();
    }

    /**
     * @return the number of the current sheet, counted from 1
     */
    int getSheetIndex()
    {
        return sheets.size();
    }

    int getSheetNumber()
    {
        return sheets.size();
    }

    /**
     * @param sheetNumber the sheet number, counted from 1
     * @return the sheet info
     */
    SheetInfo getSheetInfo( int sheetNumber )
    {
        return sheets.get( sheetNumber - 1 );
    }

    /**
     * Sets the name for the sheets that are added next.
     * @param name the name
     */
    void setSheetName( String name )
    {
        sheetName = name;
    }

    String getSheetName()
    {
        return sheetName;
    }

    boolean hasSheetName()
    {
        return sheetName != null;
    }

    /**
     * @return the names of all sheets; entries may be null
     */
    ArrayList<String> getSheetNames()
    {
        while( sheetNames.size() > sheets.size() )
        {
            sheetNames.remove( sheetNames.size() - 1 );
        }
        return sheetNames;
    }

    /**
     * Prepares the hyperlink targets of a sheet.
     * @param grouped true if the sheet belongs to a group
     * @param sheetNumber the sheet number, counted from 1
     */
    void createRange( boolean grouped, int sheetNumber )
    {
        if( sheetNumber > 0 && sheetNumber <= tables.size() )
        {
            tables.get( sheetNumber - 1 ).hyperlinks = new LinkedHashMap<>();
        }
    }

    /**
     * Adds the drawing content of a new sheet.
     */
    void addTable()
    {
        tables.add( new SheetContent() );
    }

    void removeLastTable()
    {
        tables.remove( tables.size() - 1 );
    }

    /**
     * Marks that the current sheet waits for its grid.
     * @param grouped true if the sheet belongs to a group
     * @param sheetNumber the sheet number, counted from 1
     */
    void createGrid( boolean grouped, int sheetNumber )
    {
        gridPending = grids.size() < sheetNumber;
    }

    void addSheetGrid( SheetGrid grid )
    {
        grids.add( grid );
        gridPending = false;
    }

    /**
     * Sets the grid of the current sheet if it has none yet, so pages that continue a sheet keep its rows.
     * @param grid the new grid
     */
    void setGrid( SheetGrid grid )
    {
        if( gridPending || grids.size() < sheets.size() )
        {
            addSheetGrid( grid );
        }
    }

    void removeLastGrid()
    {
        grids.remove( grids.size() - 1 );
    }

    ArrayList<SheetGrid> getSheetGrids()
    {
        return grids;
    }

    /**
     * @param index the grid index, counted from 0
     * @return the grid or null
     */
    SheetGrid getSheetGrid( int index )
    {
        return index >= 0 && index < grids.size() ? grids.get( index ) : null;
    }

    /**
     * @return the grid of the current sheet or null before the first page
     */
    SheetGrid getGrid()
    {
        return grids.isEmpty() ? null : grids.get( grids.size() - 1 );
    }

    SheetGrid getCellTable()
    {
        return getGrid();
    }

    // ---------------------------------------------------------------- drawings

    private SheetContent content( int sheetNumber )
    {
        return sheetNumber > 0 && sheetNumber <= tables.size() ? tables.get( sheetNumber - 1 ) : null;
    }

    void addShape( XlsxShape shape, int sheetNumber )
    {
        content( sheetNumber ).shapes.add( shape );
    }

    ArrayList<XlsxShape> getShapes( int sheetNumber )
    {
        SheetContent content = content( sheetNumber );
        return content == null ? null : content.shapes;
    }

    int nextShapeId()
    {
        return ++shapeCounter;
    }

    void addTextBox( TextBoxWriter textBox, int sheetNumber )
    {
        content( sheetNumber ).textBoxes.add( textBox );
    }

    ArrayList<TextBoxWriter> getTextBoxes( int sheetNumber )
    {
        SheetContent content = content( sheetNumber );
        return content == null ? null : content.textBoxes;
    }

    /**
     * Finds a shape of the current sheet with the same position, width and style.
     */
    XlsxShape findShape( int x, int y, int width, Adornment style )
    {
        ArrayList<XlsxShape> shapes = getShapes( getSheetIndex() );
        if( shapes != null )
        {
            for( int i = shapes.size() - 1; i >= 0; i-- )
            {
                if( shapes.get( i ).isSameBox( x, y, width, style ) )
                {
                    return shapes.get( i );
                }
            }
        }
        return null;
    }

    /**
     * Finds a shape with the same position, width and style on an earlier sheet.
     */
    XlsxShape findGroupShape( int x, int y, int width, Adornment style )
    {
        for( int s = getSheetIndex() - 1; s >= 1; s-- )
        {
            ArrayList<XlsxShape> shapes = getShapes( s );
            for( int i = shapes.size() - 1; i >= 0; i-- )
            {
                if( shapes.get( i ).isSameBox( x, y, width, style ) )
                {
                    return shapes.get( i );
                }
            }
        }
        return null;
    }

    void addPicture( PictureInfo picture )
    {
        pictures.add( picture );
    }

    void addSheetPicture( PictureInfo picture, int sheetNumber )
    {
        content( sheetNumber ).pictures.add( picture );
    }

    ArrayList<PictureInfo> getPictures()
    {
        return pictures;
    }

    /**
     * @param imageId the image id
     * @return the first picture with the id or null
     */
    PictureInfo getPicture( int imageId )
    {
        for( PictureInfo picture : pictures )
        {
            if( picture.getImageId() == imageId )
            {
                return picture;
            }
        }
        return null;
    }

    boolean hasImages( int sheetNumber )
    {
        SheetContent content = content( sheetNumber );
        return content != null && !content.pictures.isEmpty();
    }

    boolean hasDrawings( int sheetNumber )
    {
        SheetContent content = content( sheetNumber );
        return content != null && ( !content.shapes.isEmpty() || !content.pictures.isEmpty() );
    }

    boolean hasDrawing( int sheetNumber )
    {
        return hasDrawings( sheetNumber );
    }

    int nextRelationId()
    {
        return ++relationCounter;
    }

    /**
     * @param relationId a relationship id
     * @return true if a picture uses the id for its image
     */
    boolean isImageRelation( int relationId )
    {
        return getPicture( relationId ) != null;
    }

    /**
     * Registers a hyperlink target for the current sheet.
     * @param target the link target
     * @param page the current page
     * @return the relationship id of the target
     */
    int registerAnchor( String target, int page )
    {
        SheetContent content = content( getSheetIndex() );
        if( content == null )
        {
            return -1;
        }
        Integer id = content.hyperlinks.get( target );
        if( id == null )
        {
            id = Integer.valueOf( FIRST_HYPERLINK_ID + content.hyperlinks.size() );
            content.hyperlinks.put( target, id );
        }
        return id.intValue();
    }

    /**
     * @param sheetNumber the sheet number, counted from 1
     * @return the hyperlink targets with their relationship ids or null
     */
    Map<String, Integer> getHyperlinks( int sheetNumber )
    {
        SheetContent content = content( sheetNumber );
        return content == null || content.hyperlinks.isEmpty() ? null : content.hyperlinks;
    }

    // ---------------------------------------------------------------- bullet lists

    ArrayList<BulletList> getActiveLists()
    {
        return activeLists;
    }

    /**
     * @param listId the list id
     * @return the open list with the id or null
     */
    BulletList findList( int listId )
    {
        for( int i = activeLists.size() - 1; i >= 0; i-- )
        {
            if( activeLists.get( i ).getId() == listId )
            {
                return activeLists.get( i );
            }
        }
        return null;
    }

    /**
     * Opens a new list.
     * @param listId the list id
     * @param page the page on which the list starts
     * @return the new list
     */
    BulletList createList( int listId, int page )
    {
        BulletList list = new BulletList( listId, page );
        activeLists.add( list );
        return list;
    }
}
