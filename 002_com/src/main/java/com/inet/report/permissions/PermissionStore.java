package com.inet.report.permissions;

import com.inet.lib.list.StringIntMap;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.util.HtmlEncoder;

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
 * Helper class to read and write reporting permissions from a permission file. The permission file is called reportPermissions.xml.
 *
 */
public class PermissionStore implements ContentHandler
{
  private static final PermissionStore instance = new PermissionStore();

  private PermissionUrlObject permissionUrlObject = null;
  private String pattern = "*";
  private int entryType = 1;
  private String webUserName = "administrator";
  private int permission = 1;

  private static final StringIntMap permissionNames = new StringIntMap();
  static {
    permissionNames.put( "execute", 1 );
    permissionNames.put( "read", 4 );
    permissionNames.put( "write", 2 );
  }

  /**
   * Write the PermissionUrlObject as xml into the file reportPermissions.xml below the url.
   * If the permission has no patterns, an existing local file is deleted.
   *
   * @param permission the permission to save
   * @param url the url to write into
   * @throws IOException when writing fails
   */
  public static void writeToUrl( PermissionUrlObject permission, URL url ) throws IOException
  {
    if( permission == null || url == null ) {
      return ;
    }

    URL reportPermissionsUrl = new URL( url.toString() + "reportPermissions.xml" );
    OutputStream os = null;
    PrintWriter pw;

    if( permission.getPatterns().length == 0 ) {
      if( reportPermissionsUrl.getProtocol().equals( "file" ) ) {
        // no patterns? Delete the current permission file
        try {
          File file = new File( reportPermissionsUrl.toURI() );
          if( file.exists() && file.canWrite() ) {
            file.delete();
          }
        } catch( URISyntaxException e ) {
          // do nothing
        }
      }
      return;
    }

    if( reportPermissionsUrl.getProtocol().equals( "file" ) ) {
      File file = IOFunctions.getFile( reportPermissionsUrl );
      os = new FileOutputStream( file );
    } else {
      URLConnection connection = reportPermissionsUrl.openConnection();
      connection.setDoOutput( true );
      os = connection.getOutputStream();
    }
    OutputStreamWriter osw = new OutputStreamWriter( os, "UTF8" );
    pw = new PrintWriter( osw );
    writeXml( pw, permission );
    os.close();
  }

  /**
   * Convert the permission to a xml string and return it.
   *
   * @param permission the permission
   * @return the xml
   */
  public static String toXmlString( PermissionUrlObject permission )
  {
    StringWriter outWriter = new StringWriter();
    PrintWriter pw = new PrintWriter( outWriter );
    writeXml( pw, permission );
    pw.flush();
    return outWriter.toString();
  }

  /**
   * Parse the xml string and return a PermissionUrlObject.
   *
   * @param xmlPermissions the xml string
   * @return the PermissionUrlObject
   * @throws Exception when converting fails.
   */
  public static PermissionUrlObject parseString( String xmlPermissions ) throws Exception
  {
    instance.permissionUrlObject = new PermissionUrlObject();
    if( xmlPermissions != null && xmlPermissions.trim().length() > 0 ) {
      StringReader in = new StringReader( xmlPermissions );
      final InputSource inputSource = new InputSource( in );
      final SAXParser saxParser = BaseUtils.newSaxParserFactory().newSAXParser();
      final ParserAdapter parserAdapter = new ParserAdapter( saxParser.getParser() );
      parserAdapter.setContentHandler( instance );
      parserAdapter.parse( inputSource );
      in.close();
    }
    return instance.permissionUrlObject;
  }

  /**
   * Write the xml data to a writer.
   *
   * @param pw the writer
   * @param permission the data
   */
  private static void writeXml( PrintWriter pw, PermissionUrlObject permission )
  {
    pw.print( "<?" + "xml" +  attribute( "version", "1.0" ) + attribute( "encoding", "UTF-8" ) + "?" + ">\n" );
    writeBody( pw, permission );
    pw.flush();
  }

  private static void writeBody( PrintWriter pw, PermissionUrlObject permission )
  {
    pw.print( "<reportpermissions>\n" );
    String[] patterns = permission.getPatterns();
    for( int i = 0; i < patterns.length; i++ ) {
      instance.pattern = patterns[i];
      pw.print( "  <reports" + attribute( "pattern", instance.pattern ) + ">\n" );

      String[] roleNames = permission.getRoleNames( instance.pattern );
      if( roleNames != null ) {
        for( int k = 0; k < roleNames.length; k++ ) {
          int value = permission.getRolePermission( instance.pattern, roleNames[k] );
          if( value != 0 ) {
            pw.print( "    <entry" );
            instance.entryType = 1;
            pw.print( attribute( "type", "role" ) );
            pw.print( attribute( "name", roleNames[k] ) );
            pw.print( attribute( "permission", "" + value ) );
            pw.print( "/>\n" );
          }
        }
      }

      String[] userNames = permission.getUserNames( instance.pattern );
      if( userNames != null ) {
        for( int k = 0; k < userNames.length; k++ ) {
          int value = permission.getUserPermission( instance.pattern, userNames[k] );
          if( value != 0 ) {
            pw.print( "    <entry" );
            instance.entryType = 2;
            pw.print( attribute( "type", "user" ) );
            pw.print( attribute( "name", userNames[k] ) );
            pw.print( attribute( "permission", "" + value ) );
            pw.print( "/>\n" );
          }
        }
      }
      pw.print( "  </reports>\n" );
    }
    pw.print( "</reportpermissions>\n" );
  }

  private static String attribute( String name, String value )
  {
    return " " + name + "=" + "\"" + escape( value ) + "\"";
  }

  private static String escape( String s )
  {
    return HtmlEncoder.encodeHTML( s );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startElement( String namespaceURI, String localName, String qName, Attributes atts ) throws SAXException
  {
    if( localName.equals( "reports" ) ) {
      pattern = atts.getValue( "pattern" );
    }
    if( localName.equals( "entry" ) ) {
      if( atts.getValue( "type" ).equals( "role" ) ) {
        entryType = 1;
      } else {
        entryType = 2;
      }
      webUserName = atts.getValue( "name" );
      permission = parsePermission( atts.getValue( "permission" ) );
    }
  }

  private int parsePermission( String value )
  {
    int permissionValue;
    try {
      permissionValue = Integer.parseInt( value );
    } catch( NumberFormatException e ) {
      permissionValue = permissionNames.get( value );
    }
    return permissionValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endElement( String namespaceURI, String localName, String qName ) throws SAXException
  {
    if( localName.equals( "reports" ) ) {
      permissionUrlObject.addReportPattern( pattern );
    }
    if( localName.equals( "entry" ) ) {
      permissionUrlObject.addPermission( pattern, entryType, webUserName, permission );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void characters( char[] ch, int start, int length ) throws SAXException
  {
    // no characters are used
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startDocument() throws SAXException
  {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endDocument() throws SAXException
  {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException
  {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endPrefixMapping( String prefix ) throws SAXException
  {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void skippedEntity( String name ) throws SAXException
  {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDocumentLocator( Locator locator )
  {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void processingInstruction( String target, String data ) throws SAXException
  {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startPrefixMapping( String prefix, String uri ) throws SAXException
  {
    // nothing to do
  }

  /**
   * Read the permission data.
   *
   * @param sources the input
   * @return the permission data
   * @throws IOException when reading fails
   */
  public static PermissionUrlObject readPermissions( InputStream sources ) throws IOException
  {
    instance.permissionUrlObject = new PermissionUrlObject();
    try {
      PermissionStore.read( sources );
    } catch( Exception e1 ) {
      // do nothing
    }
    return instance.permissionUrlObject;
  }

  /**
   * Read the permission data from the stream and close it.
   *
   * @param sources the xml input
   * @throws Exception when reading fails
   */
  private static void read( InputStream sources ) throws Exception
  {

    final InputSource inputSource = new InputSource( sources );

    final SAXParser saxParser = BaseUtils.newSaxParserFactory().newSAXParser();

    final ParserAdapter parserAdapter = new ParserAdapter( saxParser.getParser() );
    parserAdapter.setContentHandler( instance );

    parserAdapter.parse( inputSource );

    sources.close();
  }

}
