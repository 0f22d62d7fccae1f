package com.inet.report.permissions;

import com.inet.lib.list.StringIntMap;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.util.ServerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserAdapter;

/**
 * The class <code>PermissionXMLUtils</code> create XML represetation for a PermissionUrlObject and
 * reads such a xml file into the object representation.
 *
 */
public class PermissionXMLUtils implements ContentHandler
{
  /**
   * Fixed file name used both for reading and for writing; the writer appends it to the directory
   * URL.
   */
  public final static String REPORT_PERMISSIONS_NAME = "reportPermissions.xml";

  /**
   * XML tag symbols
   */
  static final String XML_TAG_PERMISSIONS_SYMBOL = "reportpermissions";
  static final String XML_TAG_REPORTS_SYMBOL = "reports";
  static final String XML_TAG_ENTRY_SYMBOL = "entry";
  //
  // attribute for reports
  //
  static final String XML_REPORTS_ATTRIBUTE_PATTERN = "pattern";
  //
  // attributes for Entries
  //
  static final String XML_ENTRY_ATTRIBUTE_TYPE = "type";
  static final String XML_ENTRY_TYPE_ROLE = "role";
  static final String XML_ENTRY_TYPE_USER = "user";
  static final String XML_ENTRY_ATTRIBUTE_NAME = "name";
  static final String XML_ENTRY_ATTRIBUTE_PERMISSION = "permission";
  static final String XML_ENTRY_PERMISSION_EXECUTE = "execute";
  static final String XML_ENTRY_PERMISSION_READ = "read";
  static final String XML_ENTRY_PERMISSION_WRITE = "write";

  public final static String XML_OPEN = "<";
  public final static String XML_CLOSE = ">\n";
  public final static String XML_QUESTIONMARK = "?";

  public final static String XML_PARAMETER_XML_VERSION = "version";
  public final static String XML_WS = " ";
  public final static String XML_PARAMETER_XML_ENCODING = "encoding";
  public final static String XML_ENCODING = "UTF-8";
  public final static String XML_VERSION = "1.0";
  public final static String XML_END = "/";
  public final static String XML_QUOTE = "\"";
  public final static String XML_EQ = "=";

  /**
   * A single shared parser state serves every read and write, so the static methods that use it
   * are synchronized on the class and do not run in parallel.
   */
  private static final PermissionXMLUtils XML_SUPPORT = new PermissionXMLUtils();

  private PermissionUrlObject permissionObj = null;

  /**
   * Parse state fields keep values from the previous element. An entry with no enclosing reports
   * tag attaches to the last pattern seen, or to "*" at first.
   */
  private String reportPattern = "*";

  private int entryType = PermissionUrlObject.ENTRY_TYPE_ROLE;

  private String userName = "administrator"; // default value

  private int permissionType = ReportPermissions.TYPE_EXECUTE;
  /**
   * Maps the symbolic permission names to their bit values, for entries that do not hold a number.
   */
  private final static StringIntMap WRAP_SYMBOL_READ;

  static
  {
    WRAP_SYMBOL_READ = new StringIntMap();
    WRAP_SYMBOL_READ.put( XML_ENTRY_PERMISSION_EXECUTE, ReportPermissions.TYPE_EXECUTE );
    WRAP_SYMBOL_READ.put( XML_ENTRY_PERMISSION_READ, ReportPermissions.TYPE_READ );
    WRAP_SYMBOL_READ.put( XML_ENTRY_PERMISSION_WRITE, ReportPermissions.TYPE_WRITE );
  }

  /**
   * Reads the XML Permission
   * 
   * @param in The stream with the permissions xml file
   * @return The parsed file or an empty file if fails.
   * @throws IOException declared by this method
   */
  public static synchronized PermissionUrlObject readPermission( InputStream in ) throws IOException
  {
    // Any parse failure is swallowed. The caller then gets whatever entries were read before the
    // error, which may be none, but never an exception from parsing.
    XML_SUPPORT.permissionObj = new PermissionUrlObject();
    try
    {
      read( in );
    }
    catch( Exception e )
    {
      // Ignore exception
    }
    return XML_SUPPORT.permissionObj;
  }

  /**
   * Reads the permissions xml code
   * 
   * @param in the input stream with the xml description
   * @throws Exception when an error occurs
   */
  private static void read( InputStream in ) throws Exception
  {
    InputSource Input = new InputSource( in );
    SAXParser Parser = BaseUtils.newSaxParserFactory().newSAXParser();
    ParserAdapter Adapter = new ParserAdapter( Parser.getParser() );
    Adapter.setContentHandler( XML_SUPPORT );
    Adapter.parse( Input );
    // The stream is closed only after a successful parse; on failure it stays open.
    in.close();
  }

  /**
   * Create a XML description for this object under the given path. The name of the file is
   * "reportPermissions.xml".
   * 
   * @param p the permission object which should be saved
   * @param path the url of the directory of the permissions file; the file name is appended.
   * @throws IOException thrown when an error occurs
   */
  public static void writePermission( PermissionUrlObject p, URL path ) throws IOException
  {
    if( ( p == null ) || ( path == null ) )
    {
      return;
    }
    // Plain string concatenation: the path URL must end with '/', otherwise the file name merges
    // into the last path segment.
    URL permissionFile = new URL( path.toString() + "reportPermissions.xml" );
    // test if at least one entry is stored in the object. Otherwise the object should be removed
    if( p.getPatterns().length == 0 )
    {
      // in this case remove the file, but only when it is a file that could be written
      if( permissionFile.getProtocol().equals( "file" ) )
      {
        try
        {
          File realFile = new File( permissionFile.toURI() );
          if( realFile.exists() && realFile.canWrite() )
          {
            realFile.delete();
          }
        }
        catch( URISyntaxException e )
        {
          File realFile = IOFunctions.getFile( permissionFile );
          if( realFile.exists() && realFile.canWrite() )
          {
            realFile.delete();
          }
        }
      }
      // For URLs that are not file URLs, nothing is deleted when the object is empty.
      return;
    }
    OutputStream fos = null;
    if( permissionFile.getProtocol().equals( "file" ) )
    {
      File File = IOFunctions.getFile( permissionFile );
      fos = new FileOutputStream( File );
    }
    else
    {
      URLConnection con = permissionFile.openConnection();
      con.setDoOutput( true );
      OutputStream o = con.getOutputStream();
      fos = o;
    }
    // Encoding "UTF8" matches the UTF-8 declared in the XML header written by saveXML.
    OutputStreamWriter pw = new OutputStreamWriter( fos, "UTF8" );
    saveXML( new PrintWriter( pw ), p );
    // Only the raw stream is closed. saveXML flushes the PrintWriter beforehand, so the buffered
    // text has already reached fos.
    fos.close();
  }

  /**
   * The method <code>writePermission</code> writes the permissions to a xml String
   * 
   * @param p the permission object within the permissions
   * @return the xml description
   */
  public static String writePermission( PermissionUrlObject p )
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter( sw );
    saveXML( pw, p );
    pw.flush();
    return sw.toString();
  }

  /**
   * @param pSignedData the xml description
   * @return the parsed permission object
   * @throws Exception if parsing fails
   */
  public static synchronized PermissionUrlObject read( String pSignedData ) throws Exception
  {
    XML_SUPPORT.permissionObj = new PermissionUrlObject();
    // Null or blank input returns an empty object instead of raising a parse error.
    if( ( pSignedData != null ) && ( pSignedData.trim().length() > 0 ) )
    {
      StringReader sReader = new StringReader( pSignedData );
      InputSource Input = new InputSource( sReader );
      SAXParser Parser = BaseUtils.newSaxParserFactory().newSAXParser();
      ParserAdapter Adapter = new ParserAdapter( Parser.getParser() );
      Adapter.setContentHandler( XML_SUPPORT );
      Adapter.parse( Input );
      sReader.close();
    }
    return XML_SUPPORT.permissionObj;
  }

  /**
   * The method <code>saveXML</code> writes an self containd xml stream describing the permission
   * object to the stream.
   * 
   * @param pw the stream for writing
   * @param p the permission object
   */
  private static void saveXML( PrintWriter pw, PermissionUrlObject p )
  {
    pw.print( XML_OPEN + XML_QUESTIONMARK + "xml" + createParam( XML_PARAMETER_XML_VERSION, XML_VERSION ) + createParam( XML_PARAMETER_XML_ENCODING, XML_ENCODING ) + XML_QUESTIONMARK + XML_CLOSE );
    writePatterns( pw, p );
    pw.flush();
  }

  /**
   * The method <code>writePatterns</code> writes all avaible patterns to the stream.
   * 
   * @param pw the stream for writing
   * @param p the permission object
   */
  private static synchronized void writePatterns( PrintWriter pw, PermissionUrlObject p )
  {
    pw.print( XML_OPEN + XML_TAG_PERMISSIONS_SYMBOL + XML_CLOSE );
    String[] patterns = p.getPatterns();
    for( int i = 0; i < patterns.length; i++ )
    {
      XML_SUPPORT.reportPattern = patterns[i];
      // Each attribute value is escaped through encodeXML, so names and patterns containing quotes
      // or angle brackets still produce well-formed XML.
      pw.print( "  " + XML_OPEN + XML_TAG_REPORTS_SYMBOL + createParam( XML_REPORTS_ATTRIBUTE_PATTERN, XML_SUPPORT.reportPattern ) + XML_CLOSE );
      //
      // role
      //
      String[] roles = p.getRoleNames( XML_SUPPORT.reportPattern );
      if( roles != null )
      {
        for( int j = 0; j < roles.length; j++ )
        {
          int rolePermission = p.getRolePermission( XML_SUPPORT.reportPattern, roles[j] );
          // Entries with value 0 are skipped. EntryList never stores 0, so this only guards
          // against direct callers.
          if( rolePermission != 0 )
          {
            pw.print( "    " + XML_OPEN + XML_TAG_ENTRY_SYMBOL );
            XML_SUPPORT.entryType = PermissionUrlObject.ENTRY_TYPE_ROLE;
            pw.print( createParam( XML_ENTRY_ATTRIBUTE_TYPE, XML_ENTRY_TYPE_ROLE ) );
            pw.print( createParam( XML_ENTRY_ATTRIBUTE_NAME, roles[j] ) );
            // The permission is written as a decimal number, which getPermissionTypeFromXML parses
            // back before it tries symbolic names.
            pw.print( createParam( XML_ENTRY_ATTRIBUTE_PERMISSION, rolePermission + "" ) + XML_END + XML_CLOSE );
          }
        }
      }
      //
      // users
      //
      String[] users = p.getUserNames( XML_SUPPORT.reportPattern );
      if( users != null )
      {
        for( int j = 0; j < users.length; j++ )
        {
          int userPermission = p.getUserPermission( XML_SUPPORT.reportPattern, users[j] );
          if( userPermission != 0 )
          {
            pw.print( "    " + XML_OPEN + XML_TAG_ENTRY_SYMBOL );
            XML_SUPPORT.entryType = PermissionUrlObject.ENTRY_TYPE_USER;
            pw.print( createParam( XML_ENTRY_ATTRIBUTE_TYPE, XML_ENTRY_TYPE_USER ) );
            pw.print( createParam( XML_ENTRY_ATTRIBUTE_NAME, users[j] ) );
            pw.print( createParam( XML_ENTRY_ATTRIBUTE_PERMISSION, userPermission + "" ) + XML_END + XML_CLOSE );
          }
        }
      }
      pw.print( "  " + XML_OPEN + XML_END + XML_TAG_REPORTS_SYMBOL + XML_CLOSE );
    }
    pw.print( XML_OPEN + XML_END + XML_TAG_PERMISSIONS_SYMBOL + XML_CLOSE );
  }

  private static String createParam( String pName, String pValue )
  {
    return XML_WS + pName + XML_EQ + XML_QUOTE + encodeXML( pValue ) + XML_QUOTE;
  }

  /**
   * encodes the definition for XML parsing
   * 
   * @param text the text
   * @return the encoded string.
   */
  private static String encodeXML( String text )
  {
    return ServerUtils.encodeHTML( text );
  }

  // start element reading the values
  /** {@inheritDoc} */
  public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException
  {
    // The tag is matched on localName. That relies on the parser adapter filling it in; an empty
    // localName would skip every element.
    if( localName.equals( XML_TAG_REPORTS_SYMBOL ) )
    {
      reportPattern = atts.getValue( XML_REPORTS_ATTRIBUTE_PATTERN );
    }
    if( localName.equals( XML_TAG_ENTRY_SYMBOL ) )
    {
      // A missing type attribute makes this throw NullPointerException, which readPermission
      // swallows. Any type other than "role" counts as a user.
      if( atts.getValue( XML_ENTRY_ATTRIBUTE_TYPE ).equals( XML_ENTRY_TYPE_ROLE ) )
      {
        entryType = PermissionUrlObject.ENTRY_TYPE_ROLE;
      }
      else
      {
        entryType = PermissionUrlObject.ENTRY_TYPE_USER;
      }
      userName = atts.getValue( XML_ENTRY_ATTRIBUTE_NAME );
      permissionType = getPermissionTypeFromXML( atts.getValue( XML_ENTRY_ATTRIBUTE_PERMISSION ) );
    }
  }

  /**
   * converts the value
   * 
   * @param permission the permission symbol for reading
   * @return the index of the element
   */
  private int getPermissionTypeFromXML( String permission )
  {
    try
    {
      return Integer.parseInt( permission );
    }
    catch( NumberFormatException nfe )
    {
      // not a number, use the symbolic name
    }
    // Unknown symbols fall back to the default value of StringIntMap. If that value is 0, the
    // entry is dropped when it is added.
    return WRAP_SYMBOL_READ.get( permission );
  }

  /**
   * {@inheritDoc}
   */
  public void endElement( String uri, String localName, String qName ) throws SAXException
  {
    if( localName.equals( XML_TAG_REPORTS_SYMBOL ) )
    {
      // This registers patterns that have no entries, so an empty reports element is kept after
      // reading.
      permissionObj.addReportPattern( reportPattern );
    }
    if( localName.equals( XML_TAG_ENTRY_SYMBOL ) )
    {
      permissionObj.addPermission( reportPattern, entryType, userName, permissionType );
    }
  }

  /**
   * {@inheritDoc}
   */
  public void characters( char[] ch, int start, int length ) throws SAXException
  {
  }

  /**
   * {@inheritDoc}
   */
  public void startDocument() throws SAXException
  {
  }

  /**
   * {@inheritDoc}
   */
  public void endDocument() throws SAXException
  {
  }

  /**
   * {@inheritDoc}
   */
  public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException
  {
  }

  /**
   * {@inheritDoc}
   */
  public void endPrefixMapping( String prefix ) throws SAXException
  {
  }

  /**
   * {@inheritDoc}
   */
  public void skippedEntity( String name ) throws SAXException
  {
  }

  /**
   * {@inheritDoc}
   */
  public void setDocumentLocator( Locator locator )
  {
  }

  /**
   * {@inheritDoc}
   */
  public void processingInstruction( String target, String data ) throws SAXException
  {
  }

  /**
   * {@inheritDoc}
   */
  public void startPrefixMapping( String prefix, String uri ) throws SAXException
  {
  }
}
