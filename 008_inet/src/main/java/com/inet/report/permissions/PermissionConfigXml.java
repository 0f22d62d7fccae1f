package com.inet.report.permissions;

import com.inet.lib.list.StringIntMap;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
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
 * Reads and writes the report permissions as xml.
 */
public class PermissionConfigXml implements ContentHandler {

    /**
     * One shared handler holds the parse and write state, so calls must not overlap.
     */
    private static final PermissionConfigXml INSTANCE = new PermissionConfigXml();

    private PermissionSet config = null;

    /**
     * These fields keep the state of the current element between the start and end callbacks; the
     * initial values apply only when an entry has no enclosing reports element.
     */
    private String currentPattern = "*";

    // 1 = role, 2 = user
    private int currentType = 1;

    private String currentName = "administrator";

    private int currentPermission = 1;

    /**
     * Names of permission bits, so both numeric and named permission values are accepted.
     */
    private static final StringIntMap permissionValues = new StringIntMap();

    static {
        permissionValues.put( "execute", 1 );
        permissionValues.put( "read", 4 );
        permissionValues.put( "write", 2 );
    }

    /**
     * Read up the permission configuration from a stream.
     * 
     * @param is The stream.
     * @return the config object.
     * @throws IOException thrown if errors occurs during reading from the stream.
     */
    public static PermissionSet read( InputStream is ) throws IOException {
        INSTANCE.config = new PermissionSet();
        try {
            // Parse errors are swallowed, so the entries read before the failure are still
            // returned.
            parseStream( is );
        } catch( Exception ex ) {
            // ignore
        }
        return INSTANCE.config;
    }

    private static void parseStream( InputStream is ) throws Exception {
        InputSource source = new InputSource( is );
        SAXParser parser = BaseUtils.getSAXParserFactory().newSAXParser();
        ParserAdapter pa = new ParserAdapter( parser.getParser() );
        pa.setContentHandler( INSTANCE );
        pa.parse( source );
        // The stream is closed only on success; a parse error leaves it open for the caller.
        is.close();
    }

    /**
     * Writes the configuration to a file with the name reportPermissions.xml in the path of the URL. If there are no
     * report permissions specified at all, the reportPermissions.xml is deleted.
     * 
     * @param config The configuration.
     * @param url The URL path to write to.
     * @throws IOException thrown if any error occurs.
     */
    public static void write( PermissionSet config, URL url ) throws IOException {
        if( config == null || url == null ) {
            return;
        }
        // The file name is appended directly, so the URL must end with a path separator.
        URL configUrl = new URL( url.toString() + "reportPermissions.xml" );
        // An empty set deletes the file, and only for file URLs; for other protocols nothing is
        // written.
        if( config.getPatterns().length == 0 ) {
            // if we are here to save an empty report permission set delete the
            // existing file
            if( configUrl.getProtocol().equals( "file" ) ) {
                File file = IOFunctions.getFile( configUrl );
                if( file.exists() && file.canWrite() ) {
                    file.delete();
                }
            }
            return;
        }

        OutputStream os = null;
        if( configUrl.getProtocol().equals( "file" ) ) {
            File file = IOFunctions.getFile( configUrl );
            os = new FileOutputStream( file );
        } else {
            URLConnection con = configUrl.openConnection();
            con.setDoOutput( true );
            os = con.getOutputStream();
        }
        // The writer is never closed itself; writeXml flushes it before the stream is closed.
        OutputStreamWriter osw = new OutputStreamWriter( os, "UTF8" );
        writeXml( new PrintWriter( osw ), config );
        os.close();
    }

    /**
     * @param config The permission configuration.
     * @return an xml like String representation of the collection.
     */
    public static String toXmlString( PermissionSet config ) {
        StringWriter wr = new StringWriter();
        PrintWriter prw = new PrintWriter( wr );
        writeXml( prw, config );
        prw.flush();
        return wr.toString();
    }

    /**
     * Deserialize data from the xml structure in the string.
     * 
     * @param xmlString The xml production as string.
     * @return the permission data.
     * @throws Exception if error occurs while parsing xmlString.
     */
    public static PermissionSet parse( String xmlString ) throws Exception {
        INSTANCE.config = new PermissionSet();
        if( xmlString != null ) {
            StringReader sr = new StringReader( xmlString );
            InputSource source = new InputSource( sr );
            SAXParser parser = BaseUtils.getSAXParserFactory().newSAXParser();
            ParserAdapter pa = new ParserAdapter( parser.getParser() );
            pa.setContentHandler( INSTANCE );
            pa.parse( source );
            sr.close();
        }
        return INSTANCE.config;
    }

    private static void writeXml( PrintWriter pw, PermissionSet config ) {
        // write xml header
        pw.print( "<?" + "xml" + attribute( "version", "1.0" ) + attribute( "encoding", "UTF-8" ) + "?" + ">\n" );
        writeReports( pw, config );
        pw.flush();
    }

    private static void writeReports( PrintWriter pw, PermissionSet config ) {
        pw.print( "<reportpermissions>\n" );
        String[] patterns = config.getPatterns();
        for( int i = 0; i < patterns.length; i++ ) {
            INSTANCE.currentPattern = patterns[i];
            pw.print( "  <reports" + attribute( "pattern", INSTANCE.currentPattern ) + ">\n" );
            String[] roles = config.getRoles( INSTANCE.currentPattern );
            if( roles != null ) {
                for( int j = 0; j < roles.length; j++ ) {
                    int permission = config.getRolePermission( INSTANCE.currentPattern, roles[j] );
                    // A permission of 0 is not written, so that grantee gets no entry after a
                    // round trip.
                    if( permission != 0 ) {
                        pw.print( "    <entry" );
                        INSTANCE.currentType = 1;
                        pw.print( attribute( "type", "role" ) );
                        pw.print( attribute( "name", roles[j] ) );
                        pw.print( attribute( "permission", "" + permission ) );
                        pw.print( "/>\n" );
                    }
                }
            }
            String[] users = config.getUsers( INSTANCE.currentPattern );
            if( users != null ) {
                for( int j = 0; j < users.length; j++ ) {
                    int permission = config.getUserPermission( INSTANCE.currentPattern, users[j] );
                    if( permission != 0 ) {
                        pw.print( "    <entry" );
                        INSTANCE.currentType = 2;
                        pw.print( attribute( "type", "user" ) );
                        pw.print( attribute( "name", users[j] ) );
                        pw.print( attribute( "permission", "" + permission ) );
                        pw.print( "/>\n" );
                    }
                }
            }
            pw.print( "  </reports>\n" );
        }
        pw.print( "</reportpermissions>\n" );
    }

    /**
     * Construct attribute string.
     * 
     * @param name The attributes name.
     * @param value The value of the attribute.
     * @return a String with a attribute xml representation.
     */
    private static String attribute( String name, String value ) {
        return " " + name + "=" + "\"" + escape( value ) + "\"";
    }

    /**
     * Escapes the string for use as xml attribute value.
     * 
     * @param s The string to escape.
     * @return a escaped string.
     */
    private static String escape( String s ) {
        return com.inet.report.util.XmlEscaper.escape( s );
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException {
        if( localName.equals( "reports" ) ) {
            currentPattern = atts.getValue( "pattern" );
        }
        if( localName.equals( "entry" ) ) {
            // An entry without a type attribute throws a NullPointerException here, which read()
            // swallows.
            if( atts.getValue( "type" ).equals( "role" ) ) {
                currentType = 1;
            } else {
                currentType = 2;
            }
            currentName = atts.getValue( "name" );
            // Name and permission persist after this, so attributes apply at the entry's end tag.
            currentPermission = parsePermission( atts.getValue( "permission" ) );
        }
    }

    private int parsePermission( String permName ) {
        int permission;
        try {
            permission = Integer.parseInt( permName );
        } catch( NumberFormatException ex ) {
            // A value that is neither a number nor a known name gets whatever StringIntMap returns
            // for a missing key.
            permission = permissionValues.get( permName );
        }
        return permission;
    }

    @Override
    public void endElement( String uri, String localName, String name ) throws SAXException {
        if( localName.equals( "reports" ) ) {
            // A pattern is added at its closing tag, after its entries have already been set under
            // currentPattern.
            config.addPattern( currentPattern );
        }
        if( localName.equals( "entry" ) ) {
            config.setPermission( currentPattern, currentType, currentName, currentPermission );
        }
    }

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException {
        // nothing to do
    }

    @Override
    public void startDocument() throws SAXException {
        // nothing to do
    }

    @Override
    public void endDocument() throws SAXException {
        // nothing to do
    }

    @Override
    public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException {
        // nothing to do
    }

    @Override
    public void endPrefixMapping( String prefix ) throws SAXException {
        // nothing to do
    }

    @Override
    public void skippedEntity( String name ) throws SAXException {
        // nothing to do
    }

    @Override
    public void processingInstruction( String target, String data ) throws SAXException {
        // nothing to do
    }

    @Override
    public void setDocumentLocator( Locator locator ) {
        // nothing to do
    }

    @Override
    public void startPrefixMapping( String prefix, String uri ) throws SAXException {
        // nothing to do
    }

}
