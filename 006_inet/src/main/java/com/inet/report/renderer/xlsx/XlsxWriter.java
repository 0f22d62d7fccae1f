package com.inet.report.renderer.xlsx;

import com.inet.classloader.LoaderUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocumentMetaData;

import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * 
 * This class is the main Xlsx master class and is doing all worksheet reading and writing.
 * An entire spreadsheet gets collected here and is written for final output. 
 *
 */
class XlsxWriter
{
  /**
   * The format for decimal attribute values
   */
  NumberFormat numberFormat = new DecimalFormat( "0.0#", new DecimalFormatSymbols( Locale.US ) );

  //XLSX Output Stream
  private final ZipOutputStream zipOutput;
  private final BufferedOutputStream bufferedZipOutput;
  private OutputStream outputStream;
  private XMLStreamWriter xmlWriter;
  private XlsxDocumentWriter document;
  private DocumentMetaData metaData;

  // Localization

  /**
   * The locale
   */
  private Locale locale = Locale.US;

  /**
   * The locale tag
   */
  private String localeTag = "en-US";

  /**
   * The language
   */
  private String language = "en";

  //Style registry
  private StyleRegistry styles;

  private StyleFactory drawing;

  private XlsxTable currentPage;
  private ArrayList<XlsxTable> pageStack;

  private int pageNumber;

  private int outlineLevel;
  private int groupLevel;
  private boolean truncateCells;
  private CellDistribution cellDistribution = CellDistribution.staticlayout;
  private boolean firstGroupAsSheets;

  //Root level sheet names
  private ArrayList<String> sheetNames;
  private ArrayList<ArrayList<XlsxShape>> rowCells;
  private ArrayList<CellFlags> pageStates = new ArrayList<CellFlags>();

  // Image Collection
  private ArrayList<XlsxImage> images;
  private HashMap<Object, Integer> imageIds;
  private int imageCounter;

  //Comments
  private boolean commentsFlag = false;
  private ArrayList<ShapeTextWriter> comments;

  private int drawingCounter;

  private HashMap<Integer, HashMap<String, Integer>> styleMaps;
  private HashMap<String, Integer> currentStyleMap;
  private int styleCounter;

  //Default sheet name
  private String defaultSheetName = "Sheet";

  private ArrayList<BulletState> merges;

  /*
   * Setup instance of Excel Project. Obtain target output stream and metadata
   */
  XlsxWriter( XlsxDocumentWriter document, OutputStream outputStream, DocumentMetaData metaData )
      throws ReportException
  {
    //Store target resource outputStream
    this.document = document;
    this.outputStream = outputStream;
    this.metaData = metaData;

    //Store Report Locale
    Locale locale = this.metaData.getLocale();
    this.locale = locale;
    language = locale.getLanguage();
    String country = locale.getCountry();
    // Example: Locale.GERMANY gives "de-DE".
    localeTag = language + "-" + country;

    //Set output compressor stream
    zipOutput = new ZipOutputStream( outputStream );
    // XML output passes through this buffer on top of the ZIP stream.
    bufferedZipOutput = new BufferedOutputStream( zipOutput );

    //Set xml writer stream
    xmlWriter = createXmlWriter( bufferedZipOutput );

    //Set default worksheet name to document title
    String title = this.metaData.getTitle();
    // A missing or blank title keeps the default name "Sheet".
    if( title != null && title.trim().length() > 0 )
    {
      defaultSheetName = sanitizeSheetName( title );
    }

    // Tables and Sheets Support
    pageStack = new ArrayList<XlsxTable>();
    pageNumber = 0;
    sheetNames = new ArrayList<String>();

    //Cell layout for incoming page entity table
    rowCells = new ArrayList<ArrayList<XlsxShape>>();
    imageCounter = 0;

    //Image Objects
    imageIds = new HashMap<Object, Integer>();
    images = new ArrayList<XlsxImage>();

    //Comments
    comments = new ArrayList<ShapeTextWriter>();
    commentsFlag = false;

    //Drawing ids
    drawingCounter = 1000;

    //Formatting objects
    styleCounter = 5;
    styleMaps = new HashMap<Integer, HashMap<String, Integer>>();

    merges = new ArrayList<BulletState>();
    styles = new StyleRegistry( this );
  }

  /**
   * Writes the remaining parts of the workbook and closes the ZIP output.
   *
   * @throws ReportException
   */
  protected void finish()
      throws ReportException
  {
    //Write Style entity sheet
    StylesWriter styles = new StylesWriter( this );
    styles.write();

    //Write string table entity sheet
    SharedStringsWriter strings = new SharedStringsWriter( this );
    strings.write();

    //Content types
    ContentTypesWriter types = new ContentTypesWriter( this );

    //Workbook
    WorkbookWriter workbook = new WorkbookWriter( this );
    workbook.write();

    //Relationships
    RelationshipsWriter rels = new RelationshipsWriter( this );
    rels.write();

    //Final file compressor action
    try
    {
      // Closing writes the ZIP central directory and also closes the target output stream.
      zipOutput.close();
    }
    catch( IOException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  private static XMLOutputFactory xmlOutputFactory;

  /**
   * XLSX files are zipped up XML files.
   * Keep single XMLOutputFactory for better performance.
   *
   * @param stream
   * @return A new XMLStreamWriter instance
   * @throws ReportException
   */
  private static XMLStreamWriter createXmlWriter( OutputStream stream )
      throws ReportException
  {
    try
    {
      // The factory is created on first use and then reused by every writer.
      if( xmlOutputFactory == null )
      {
        xmlOutputFactory = LoaderUtils.newXMLOutputFactory();
      }
      return xmlOutputFactory.createXMLStreamWriter( stream, "UTF-8" );
    }
    catch( XMLStreamException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * XML header
   */
  void writeXmlDeclaration()
      throws ReportException
  {
    try
    {
      // This is written as a processing instruction because XMLStreamWriter.writeStartDocument
      // cannot emit standalone="yes". The encoding must match the "UTF-8" used in createXmlWriter.
      xmlWriter.writeProcessingInstruction( "xml version=\"1.0\" encoding=\"" + "UTF-8" + "\" standalone=\"yes\"" );
    }
    catch( XMLStreamException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * XML document terminate
   */
  void endXmlDocument()
      throws ReportException
  {
    try
    {
      xmlWriter.writeEndDocument();
    }
    catch( XMLStreamException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * XML start
   *
   * @param tag
   */
  void startElement( String tag )
      throws ReportException
  {
    try
    {
      xmlWriter.writeStartElement( tag );
    }
    catch( XMLStreamException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * XML close
   */
  void endElement()
      throws ReportException
  {
    try
    {
      xmlWriter.writeEndElement();
    }
    catch( XMLStreamException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * XML Empty
   *
   * @param localName XML tag
   */
  void writeEmptyElement( String localName )
      throws ReportException
  {
    try
    {
      xmlWriter.writeEmptyElement( localName );
    }
    catch( XMLStreamException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  private void putEntry( String entryPath, byte[] data, int level )
  {
    try
    {
      // setLevel affects the entries that follow, so it must run before putNextEntry.
      zipOutput.setLevel( level );

      ZipEntry entry = new ZipEntry( entryPath );
      // Every entry is stamped with the report's modification date.
      entry.setTime( getDate().getTime() );
      zipOutput.putNextEntry( entry );

      // Null or empty data only opens the entry. The caller then streams the content until
      // closeEntry.
      if( data != null && data.length > 0 )
      {
        zipOutput.write( data, 0, data.length );
      }
    }
    catch( IOException e )
    {
      // IO failures here surface as unchecked exceptions, unlike the XML helpers, which throw
      // ReportException.
      throw new IllegalArgumentException( e );
    }
  }

  /**
   * Start Entry
   *
   * @param name path of the entry in the ZIP file
   */
  void startEntry( String name )
  {
    putEntry( name, (byte[]) null, Deflater.BEST_COMPRESSION );
  }

  /**
   * Flush cached data
   */
  void closeEntry()
  {
    try
    {
      // flush buffered XML before closing the entry
      xmlWriter.flush();
      zipOutput.closeEntry();
    }
    catch( Exception e )
    {
      throw new IllegalArgumentException( e );
    }
  }

  /**
   * Set Attribute value
   *
   * @param name
   * @param value
   * @throws ReportException
   */
  void writeAttribute( String name, String value )
      throws ReportException
  {
    try
    {
      xmlWriter.writeAttribute( name, value );
    }
    catch( XMLStreamException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /*
   * Writes a twips value as points (divided by 20).
   */
  void writeTwipsAttribute( String name, int value )
      throws ReportException
  {
    // Twips are twentieths of a point, so 300 twips are written as "15.0".
    double emuDotDecimal = value / 20.0;
    writeDoubleAttribute( name, emuDotDecimal );
  }

  /**
   * Write a decimal attribute value
   *
   * @param name
   * @param value
   * @throws ReportException
   */
  void writeDoubleAttribute( String name, double value )
      throws ReportException
  {
    try
    {
      // numberFormat always uses a dot and keeps one or two decimals, whatever the report locale:
      // 12 gives "12.0" and 3.14159 gives "3.14".
      xmlWriter.writeAttribute( name, numberFormat.format( value ) );
    }
    catch( XMLStreamException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * Write text content; control characters other than tab, line feed and carriage return
   * are escaped as _xHHHH_, NUL characters are dropped.
   */
  void writeText( String character )
      throws ReportException
  {
    try
    {
      StringBuilder result = null;
      int length = character.length();
      int pos = 0;
      for( int i = 0; i < length; i++ )
      {
        char ch = character.charAt( i );
        // Characters below 0x20 other than tab, LF and CR are not allowed in XML 1.0 text. Each
        // one is written as _xHHHH_ with four lowercase hex digits, so 0x1B becomes "_x001b_".
        if( ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r' )//change invalid characters to escaped sequences
        {
          if( result == null )
          {
            // The builder is created only when the first such character appears, so ordinary text
            // is passed to writeCharacters without copying.
            result = new StringBuilder( length * 2 );
          }
          result.append( character, pos, i );
          // NUL gets no escape. The text before it is kept and pos moves past it, so the character
          // is simply dropped.
          if( ch > 0 )
          {
            result.append( "_x" );
            result.append( String.format( "%04x", (int) ch ) );
            result.append( "_" );
          }
          pos = i + 1;
        }
      }
      if( result != null )
      {
        // Appends the tail after the last replaced character. Without this the end of the text
        // would be lost.
        result.append( character, pos, length );
        xmlWriter.writeCharacters( result.toString() );
      }
      else
      {
        xmlWriter.writeCharacters( character );//default
      }
    }
    catch( XMLStreamException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /*
   * Write an integer as character content
   */

  void writeInt( int width )
      throws ReportException
  {
    try
    {
      xmlWriter.writeCharacters( Integer.toString( width ) );
    }
    catch( XMLStreamException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * write target binary data as xl/media XLSX standard location
   *
   * @param name file name below xl/media
   * @param data binary data
   */
  void writeMedia( String name, byte[] data )
  {
    // Media bytes go straight to zipOutput rather than through the XML writer.
    startEntry( "xl/media/" + name );
    try
    {
      zipOutput.write( data );
    }
    catch( IOException e )
    {
      throw new IllegalArgumentException( e );
    }
    closeEntry();
  }

  private Date getDate()
  {
    return metaData.getModificationDate();
  }

  /**
   * The owner of this XlsxWriter
   *
   * @return XlsDocumentWriter
   */
  public XlsxDocumentWriter getDocument()
  {
    return document;
  }

  /**
   * The document meta data
   *
   * @return metadata
   */
  public DocumentMetaData getMetaData()
  {
    return metaData;
  }

  /**
   * The table column ends X coordinates from DocumentWriter
   *
   * @return Integer
   */
  public int[] getColumnWidths()
  {
    return document.getColumnWidths();
  }

  /**
   * Set the current page and push it on the page stack
   *
   * @param currentPage
   */
  public void setCurrentPage( XlsxTable currentPage )
  {
    this.currentPage = currentPage;
    if( currentPage == null )
    {
      return;
    }
    if( pageStack == null )
    {
      pageStack = new ArrayList<XlsxTable>();
    }
    // Every non-null page is pushed. Passing null clears currentPage but leaves the stack
    // unchanged.
    pageStack.add( currentPage );
  }

  // Remove the top page from the stack
  void popPage()
  {
    if( pageStack == null || pageStack.isEmpty() )
    {
      return;
    }
    pageStack.remove( pageStack.size() - 1 );
    if( pageStack.isEmpty() )
    {
      currentPage = null;
    }
    else
    {
      // The page below the removed one becomes current again. An emptied stack leaves no current
      // page.
      currentPage = pageStack.get( pageStack.size() - 1 );
    }
  }

  /**
   * The Shape layout storage level collection
   *
   * @return The current page
   */
  public XlsxTable getCurrentPage()
  {
    return currentPage;
  }

  // Use pageIndex to fetch table frame
  XlsxTable getPage( int pageIndex )
  {
    // An out-of-range index returns null instead of throwing.
    if( pageStack == null || pageIndex < 0 || pageIndex > pageStack.size() - 1 )
    {
      return null;
    }
    return pageStack.get( pageIndex );
  }

  /**
   * Return active page stack
   *
   * @return
   */
  public ArrayList<XlsxTable> getPageStack()
  {
    return pageStack;
  }

  /**
   * The style registry
   *
   * @return The style registry
   */
  public StyleRegistry getStyles()
  {
    return styles;
  }

  // Create Shape Collection
  void createDrawing()
  {
    drawing = new StyleFactory( this );
  }

  /**
   * The drawing factory
   *
   * @return The drawing factory
   */
  public StyleFactory getDrawing()
  {
    return drawing;
  }

  /**
   * The locale
   *
   * @return The locale
   */
  public Locale getLocale()
  {
    return locale;
  }

  /**
   * The Locale Tag
   *
   * @return The st locale
   */
  public String getLocaleTag()
  {
    return localeTag;
  }

  /**
   * The language
   *
   * @return The lang
   */
  public String getLanguage()
  {
    return language;
  }

  /**
   * Current Sheet name
   *
   * @return sheet/tab name identifier in workbook
   */
  public String getSheetName()
  {
    return defaultSheetName;
  }

  protected void incrementPageNumber()
  {
    pageNumber++;
  }

  // Page offset change in number
  protected void decrementPageNumber()
  {
    pageNumber--;
  }

  /**
   * The current page number
   *
   * @return The page number
   */
  public int getPageNumber()
  {
    return pageNumber;
  }

  /**
   * Group sheets Option
   *
   * @return
   */
  public boolean isFirstGroupAsSheets()
  {
    return firstGroupAsSheets;
  }

  /**
   * Set FirstGroup option flag
   *
   * @param firstGroupAsSheets boolean
   */
  public void setFirstGroupAsSheets( boolean firstGroupAsSheets )
  {
    this.firstGroupAsSheets = firstGroupAsSheets;
  }

  // Store RootLevel sheet name
  void addSheetName( String trim )
  {
    if( trim == null || sheetNames == null )
    {
      return;
    }
    sheetNames.add( trim );
  }

  // Fetch sheet name collection
  public ArrayList<String> getSheetNames()
  {
    return sheetNames;
  }

  // Get sheet grid level
  int getOutlineLevel()
  {
    return outlineLevel;
  }

  /**
   * Constrain level range
   *
   * @param outlineLevel offset
   */
  public void setOutlineLevel( int outlineLevel )
  {
    // Values outside 0 to 9 are reset to 0, not clamped, so 12 becomes 0.
    if( outlineLevel < 0 || outlineLevel > 9 )
    {
      outlineLevel = 0;
    }
    this.outlineLevel = outlineLevel;
  }
  
  // Get group level
  int getGroupLevel()
  {
    return groupLevel;
  }

  /**
   * Constrain level range
   *
   * @param groupLevel
   */
  public void setGroupLevel( int groupLevel )
  {
    if( groupLevel < 0 || groupLevel > 9 )
    {
      groupLevel = 0;
    }
    this.groupLevel = groupLevel;
  }

  /**
   * Set the truncation option
   *
   * @param truncateCells Truncation enable state
   */
  public void setTruncateCells( boolean truncateCells )
  {
    this.truncateCells = truncateCells;
  }

  /**
   * Distribution type styling
   *
   * @param distribution
   */
  public void setCellDistribution( @Nullable CellDistribution distribution )
  {
    this.cellDistribution = distribution;
  }

  /**
   * Get distribution type styling
   *
   * @return distribution CellDistribution
   */
  @Nullable
  public CellDistribution getCellDistribution()
  {
    return cellDistribution;
  }

  public CellFlags getPageState( int page )
  {
    // Page states grow on demand, so asking for page 5 on an empty list creates states 0 to 5. A
    // negative page throws IndexOutOfBoundsException.
    while( pageStates.size() <= page )
    {
      pageStates.add( new CellFlags() );
    }
    return pageStates.get( page );
  }

  // Page offset flag for reported grid level.
  void setPageRowFlag( boolean flag, int page )
  {
    getPageState( page ).setEnabled( flag );
  }

  // Is the page flag enabled
  boolean isPageRowFlag( int page )
  {
    return getPageState( page ).isEnabled();
  }

  // Create a new Entity for each report table frame
  void addRowList()
  {
    if( rowCells == null )
    {
      rowCells = new ArrayList<ArrayList<XlsxShape>>();
    }
    rowCells.add( new ArrayList<XlsxShape>() );
  }

  // Store ShapeObject in page offset canvas
  void addCell( XlsxShape shape, int page )
  {
    if( shape == null )
    {
      return;
    }
    // Pages are 1-based: page n uses rowCells index n-1. Shapes for page 0, or for a page with no
    // list yet, are dropped without notice.
    if( page > 0 && page <= rowCells.size() )
    {
      rowCells.get( page - 1 ).add( shape );
      setPageRowFlag( true, page );
    }
  }

  // Active row collection.
  ArrayList<XlsxShape> getRowCells( int page )
  {
    // Returns null when the page is out of range, and also when no shape has been added since its
    // row flag was last cleared.
    if( page > 0 && page <= rowCells.size() && isPageRowFlag( page ) )
    {
      return rowCells.get( page - 1 );
    }
    return null;
  }

  // Search the shapes of the current page
  XlsxShape findCell( int x, int y, int id, Adornment column )
  {
    return findCell( getPageNumber(), x, y, id, column );
  }

  // Search the shapes of the given page
  private XlsxShape findCell( int page, int x, int y, int id, Adornment column )
  {
    ArrayList<XlsxShape> list = getRowCells( page );
    if( list == null )
    {
      return null;
    }
    for( XlsxShape shape : list )
    {
      if( shape.isSameShape( x, y, id, column ) )
      {
        return shape;
      }
    }
    return null;
  }

  // Inner page lookup only
  XlsxShape findCellInPages( int x, int y, int id, Adornment column )
  {
    for( int i = 1; i <= getPageNumber(); i++ )
    {
      XlsxShape shape = findCell( i, x, y, id, column );
      if( shape != null )
      {
        return shape;
      }
    }
    return null;
  }

  // Page flag set when images are added
  void setPageMergeFlag( boolean enabled, int page )
  {
    // A page of 0 or less means the current page.
    if( page <= 0 )
    {
      page = pageNumber;
    }
    getPageState( page ).setVisible( enabled );
  }

  // Page offset flag for Image
  boolean isPageMergeFlag( int page )
  {
    return getPageState( page ).isVisible();
  }

  // Add an image and flag the page
  void addImage( XlsxImage image, int page )
  {
    if( image == null )
    {
      return;
    }
    images.add( image );
    setPageMergeFlag( true, page );
  }

  /**
   * Collection of target client images
   *
   * @return The images
   */
  public ArrayList<XlsxImage> getImages()
  {
    // Returns null rather than an empty list when there are no images.
    if( !images.isEmpty() )
    {
      return images;
    }
    return null;
  }

  // Find the image for a row index
  XlsxImage findImage( int rowIndex )
  {
    ArrayList<XlsxImage> list = getImages();
    if( list == null )
    {
      return null;
    }
    for( XlsxImage image : list )
    {
      if( image.getRowIndex() == rowIndex )
      {
        return image;
      }
    }
    return null;
  }

  // Register an image and return its index; equal images or relation ids share one index
  int registerImage( XlsxImage image )
  {
    // Images that have a relation id are shared by that id. Others are shared by the Image object
    // as a HashMap key. With neither, every call returns a fresh index, stores nothing and does
    // not set the image index.
    Image img = image.getImage();
    String relationId = image.getRelationId();
    Object key = null;

    Integer imageId;
    if( relationId == null )
    {
      if( img == null )
      {
        return ++imageCounter;
      }
      imageId = imageIds.get( img );
    }
    else
    {
      imageId = imageIds.get( relationId );
    }

    if( imageId == null )
    {
      // Example: with the counter at 2, the first registration of an Image gets 3. A second
      // XlsxImage with the same Image also gets 3 and the counter stays at 2.
      image.setImageIndex( ++imageCounter );
      if( relationId == null )
      {
        imageIds.put( img, new Integer( imageCounter ) );
      }
      else
      {
        imageIds.put( relationId, new Integer( imageCounter ) );
      }
      return imageCounter;
    }

    image.setImageIndex( imageId );
    return imageId;
  }

  /**
   * Used for generating unique image ids
   *
   * @return int
   */
  public int nextImageId()
  {
    // This uses the same counter as registerImage, so ids from the two methods never collide.
    return ++imageCounter;
  }

  /**
   * Obtain next styleId
   *
   * @return
   */
  private int nextStyleId()
  {
    return ++styleCounter;
  }

  // Determine whether the style name exists before creating or referencing the formatting record 
  int getNamedStyleId( String key, int page )
  {
    if( key == null || key.trim().length() == 0 )
    {
      // Null or blank keys get -1 and are never registered.
      return -1;
    }
    if( page <= 0 )
    {
      page = pageNumber;
    }

    // Style maps are kept per page but numbered from one shared counter that starts at 5. The
    // first key gets 6, and the same key on two pages gets two different ids.
    currentStyleMap = styleMaps.get( new Integer( page ) );
    if( currentStyleMap == null )
    {
      currentStyleMap = new HashMap<String, Integer>();
      styleMaps.put( new Integer( page ), currentStyleMap );
    }

    Integer styleId = currentStyleMap.get( key );
    if( styleId == null )
    {
      styleId = new Integer( nextStyleId() );
      currentStyleMap.put( key, styleId );
    }

    return styleId;
  }

  @Nullable
  public Map<String, Integer> getStyleMap( int index )
  {
    return styleMaps.get( index );
  }

  // Flag comment enablement
  private void setCommentsFlag( boolean enabled, int page )
  {
    if( page <= 0 )
    {
      page = pageNumber;
    }
    this.commentsFlag = enabled;
  }

  // Check comment presence
  private boolean isCommentsFlag( int page )
  {
    return commentsFlag;
  }

  // Add comment entry to comment entity sheet
  void addComment( ShapeTextWriter comment, int page )
  {
    if( comment == null )
    {
      return;
    }
    comments.add( comment );
    setCommentsFlag( true, page );
  }

  // Check for comments before returning them as a set
  ArrayList<ShapeTextWriter> getComments( int page )
  {
    // Returns null when nothing has been added. Otherwise the list holds the comments of all
    // pages.
    if( !isCommentsFlag( page ) || comments.isEmpty() )
    {
      return null;
    }
    return comments;
  }

  // All merges
  public ArrayList<BulletState> getMerges()
  {
    return merges;
  }

  // Add behavior and attribute to the collection of merged items
  BulletState addMerge( int position, int state )
  {
    BulletState merge = new BulletState( position, state );
    // Every call appends a new entry, so one position may hold several merges.
    merges.add( merge );
    return merge;
  }

  // Find the first not suppressed merge with the given block id
  BulletState findMerge( int position )
  {
    // Merges are searched in insertion order and suppressed ones are skipped, so a later merge
    // with the same block id can be returned.
    for( int i = 0; i < merges.size(); i++ )
    {
      BulletState merge = merges.get( i );
      if( merge == null || merge.isSuppressed() )
      {
        continue;
      }
      if( merge.getBlockId() == position )
      {
        return merge;
      }
    }
    return null;
  }

  /**
   * Create Drawing Id
   *
   * @return
   */
  public int nextDrawingId()
  {
    // The counter starts at 1000, so the first drawing id is 1001.
    return ++drawingCounter;
  }

  private String sanitizeSheetName( String name )
  {
    StringBuilder b = new StringBuilder();
    for( int i = 0; i < name.length(); i++ )
    {
      char ch = name.charAt( i );
      // \ / * ? : and ' are dropped and brackets become parentheses, so "Q1/Q2 [draft]" becomes
      // "Q1Q2 (draft)". Length is not limited here.
      switch( ch )
      {
        case '\\':
        case '/':
        case '*':
        case '?':
        case ':':
        case '\'':
          break;
        case '[':
          b.append( '(' );
          break;
        case ']':
          b.append( ')' );
          break;
        default:
          b.append( ch );
      }
    }

    return b.toString();
  }
}
