/*
 * Converts report permissions between a PermissionUrlObject and an XML document. The document has
 * a reportpermissions root, one reports element per pattern and, inside each, one entry element
 * per role or user with a non-zero permission. Reading uses a SAX parser that calls back into one
 * shared handler instance, whose pattern and entry fields hold the element being parsed. The
 * readers and the body writer are static synchronized, so they take the same class lock while they
 * use that instance. Writing builds the text by string concatenation, escaping attribute values,
 * and sends it to a file, a URL connection or a string.
 */
package com.inet.report.permissions;

import com.inet.lib.list.StringIntMap;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.util.EncodingUtils;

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
 * ReportPermissions load- and save routines.
 */
public class ReportPermissionsXml implements ContentHandler {

    /**
     * Standard name of the report permissions
     */
    public static final String REPORT_PERMISSIONS_NAME = "reportPermissions.xml";

    static final String XML_TAG_PERMISSIONS_SYMBOL = "reportpermissions";

    static final String XML_TAG_REPORTS_SYMBOL = "reports";

    static final String XML_TAG_ENTRY_SYMBOL = "entry";

    static final String XML_REPORTS_ATTRIBUTE_PATTERN = "pattern";

    static final String XML_ENTRY_ATTRIBUTE_TYPE = "type";

    /**
     * Values of the type attribute; any entry whose type is not role is read as a user.
     */
    static final String XML_ENTRY_TYPE_ROLE = "role";

    static final String XML_ENTRY_TYPE_USER = "user";

    static final String XML_ENTRY_ATTRIBUTE_NAME = "name";

    static final String XML_ENTRY_ATTRIBUTE_PERMISSION = "permission";

    /**
     * Permission names that parsePermission accepts in place of a number; permissionValues maps
     * them to the bits of PermissionFiles.
     */
    static final String XML_ENTRY_PERMISSION_EXECUTE = "execute";

    static final String XML_ENTRY_PERMISSION_READ = "read";

    static final String XML_ENTRY_PERMISSION_WRITE = "write";

    /** Xml syntax Open/Close tag characters */
    public static final String XML_OPEN = "<";

    /** Xml syntax Open/Close tag characters */
    public static final String XML_CLOSE = ">\n";

    /** Xml syntax Open/Close tag characters */
    public static final String XML_QUESTIONMARK = "?";

    /** The name of the version xml parameter. */
    public static final String XML_PARAMETER_XML_VERSION = "version";

    /** Xml syntax Whitespace */
    public static final String XML_WS = " ";

    /** The name of the encoding xml parameter. */
    public static final String XML_PARAMETER_XML_ENCODING = "encoding";

    /** The name of the UTF-8 encoding value. */
    public static final String XML_ENCODING = "UTF-8";

    /** The version */
    public static final String XML_VERSION = "1.0";

    /** Xml syntax Open/Close tag characters */
    public static final String XML_END = "/";

    /** Xml syntax quote character */
    public static final String XML_QUOTE = "\"";

    /** Xml syntax Equals character */
    public static final String XML_EQ = "=";

    /**
     * Single handler given to every parser; its fields below carry parse state from startElement
     * to endElement, and writeBody also stores the current pattern and entry type in them.
     */
    private static final ReportPermissionsXml instance = new ReportPermissionsXml();

    private PermissionUrlObject permissions = null;

    /**
     * Pattern of the enclosing reports element, used for each entry until the next reports
     * element; nothing resets it between parses, so an entry outside any reports element gets the
     * value left over, initially *.
     */
    private String pattern = "*";

    /**
     * 1 marks a role entry and 2 a user entry; this code is passed to addPermission together with
     * the entry's name and permission.
     */
    private int entryType = 1; // role

    private String entryName = "administrator";

    private int entryPermission = PermissionFiles.TYPE_EXECUTE;

    private final static StringIntMap permissionValues = new StringIntMap();

    static {
        // A permission attribute may hold a single name, so read yields 4, write 2 and execute 1;
        // a combination such as 5 can only be written as a number.
        permissionValues.put(XML_ENTRY_PERMISSION_EXECUTE, PermissionFiles.TYPE_EXECUTE);
        permissionValues.put(XML_ENTRY_PERMISSION_READ, PermissionFiles.TYPE_READ);
        permissionValues.put(XML_ENTRY_PERMISSION_WRITE, PermissionFiles.TYPE_WRITE);
    }

    /**
     * Read the report permissions from a stream. The stream is closed afterwards.
     *
     * @param in the stream for loading the <i>remotePermissions.xml</i> or <i>reportPermissions.xml</i>.
     * @return the current report permissions.
     * @throws IOException
     */
    public static synchronized PermissionUrlObject readPermissions( InputStream in ) throws IOException {
        // A fresh result object for each call, so entries from an earlier parse are not carried
        // into this one; endElement adds to it while read runs.
        instance.permissions = new PermissionUrlObject();

        // Any exception, including one from a null or malformed stream, is swallowed; the caller
        // then gets whatever entries were added before the failure, or an empty object.
        try {
            read( in );
        } catch( Exception ex ) {
            // ReportPermissions xml wrong, ignore it
        }

        return instance.permissions;
    }

    private static void read( InputStream in ) throws Exception {
        InputSource input = new InputSource( in );
        // The SAX1 parser from the BaseUtils factory is wrapped in a ParserAdapter so that the
        // SAX2 ContentHandler callbacks of this class receive the events.
        SAXParser sax_parser = BaseUtils.newSaxParserFactory().newSAXParser();
        ParserAdapter reader = new ParserAdapter( sax_parser.getParser() );

        reader.setContentHandler( instance );
        reader.parse( input );
        in.close();
    }

    /**
     * Save the current report permission to a file or url.
     *
     * @param permissions the report permissions.
     * @param url standard file or url, the file REPORT_PERMISSIONS_NAME is added to it.
     * @throws IOException
     */
    public static void saveToUrl( PermissionUrlObject permissions, URL url ) throws IOException {
        if( permissions == null || url == null ) {
            return;
        }
        // The name is appended as plain text, so url must end with a slash to point into a
        // directory: file:/reports/ gives file:/reports/reportPermissions.xml, while file:/reports
        // would give file:/reportsreportPermissions.xml.
        URL fileUrl = new URL( url.toString() + REPORT_PERMISSIONS_NAME );
        // If permissions are empty, don't create a file
        if( permissions.getPatterns().length == 0 ) {
            // delete file if empty
            if( fileUrl.getProtocol().equals( "file" ) ) {
                // With no patterns nothing is written; for a file URL an existing writable file is
                // removed, so a later PermissionFiles.load cannot open it and yields an empty
                // object. For other protocols the target is left as it is.
                File file = new File( fileUrl.getFile() );
                if( file.exists() && file.canWrite() ) {
                    file.delete();
                }
            }
            return;
        }

        OutputStream out = null;
        URLConnection urlConnection = null;
        // A file URL is written through a FileOutputStream, which creates or truncates the file;
        // other protocols use a URLConnection opened for output.
        if( fileUrl.getProtocol().equals( "file" ) ) {
            File f = IOFunctions.getFile( fileUrl );
            out = new FileOutputStream( f );
        } else {
            urlConnection = fileUrl.openConnection();
            urlConnection.setDoOutput( true );
            out = urlConnection.getOutputStream();
        }
        OutputStreamWriter writer = new OutputStreamWriter( out, "UTF8" );
        PrintWriter printWriter = new PrintWriter( writer );

        writeXmlDocument( printWriter, permissions );

        // writeXmlDocument has already flushed the PrintWriter chain into out, so closing only the
        // raw stream does not lose buffered text.
        out.close(); // closes the file
        // For HTTP, the connection sends the request and reads the response status only when the
        // input stream is requested, so this call completes the upload. An HTTP error status
        // surfaces here as an IOException, and the response body is discarded.
        if( urlConnection != null ) {
            urlConnection.getInputStream().close();
        }
    }

    /**
     * @param permissions the report permissions.
     * @return the report permissions as xml string.
     */
    public static String toXmlString( PermissionUrlObject permissions ) {
        StringWriter out = new StringWriter();
        PrintWriter printWriter = new PrintWriter( out );

        writeXmlDocument( printWriter, permissions );
        printWriter.flush();

        return out.toString();
    }

    /**
     * @param xml the xml string
     * @return the report permissions object
     * @throws Exception
     */
    public static synchronized PermissionUrlObject fromXmlString( String xml ) throws Exception {
        // Unlike readPermissions, parse errors propagate to the caller; a null string yields an
        // empty object without parsing.
        instance.permissions = new PermissionUrlObject();
        if( xml != null ) {
            StringReader stringReader = new StringReader( xml );
            InputSource input = new InputSource( stringReader );
            SAXParser sax_parser;

            sax_parser = BaseUtils.newSaxParserFactory().newSAXParser();
            ParserAdapter reader = new ParserAdapter( sax_parser.getParser() );

            reader.setContentHandler( instance );
            reader.parse( input );

            stringReader.close();
        }

        return instance.permissions;
    }

    private static void writeXmlDocument( PrintWriter printWriter, PermissionUrlObject permissions ) {
        // Prints <?xml version="1.0" encoding="UTF-8"?> followed by a line break, which comes from
        // XML_CLOSE.
        printWriter.print( XML_OPEN + XML_QUESTIONMARK + "xml" + attribute( XML_PARAMETER_XML_VERSION, XML_VERSION )
                + attribute( XML_PARAMETER_XML_ENCODING, XML_ENCODING ) + XML_QUESTIONMARK + XML_CLOSE );
        writeBody( printWriter, permissions );
        printWriter.flush();
    }

    /**
     * Reports are indented by two spaces and entries by four. The method overwrites
     * instance.pattern and instance.entryType, and holding the class lock keeps it from running in
     * the middle of readPermissions or fromXmlString.
     */
    private static synchronized void writeBody( PrintWriter printWriter, PermissionUrlObject permissions ) {
        printWriter.print( XML_OPEN + XML_TAG_PERMISSIONS_SYMBOL + XML_CLOSE );
        String[] patterns = permissions.getPatterns();
        for( int iPat = 0; iPat < patterns.length; iPat++ ) {
            instance.pattern = patterns[iPat];
            printWriter.print( "  " + XML_OPEN + XML_TAG_REPORTS_SYMBOL
                    + attribute( XML_REPORTS_ATTRIBUTE_PATTERN, instance.pattern ) + XML_CLOSE );

            String[] roleNames = permissions.getRoleNames( instance.pattern );
            if( roleNames != null ) {
                for( int iRoleName = 0; iRoleName < roleNames.length; iRoleName++ ) {
                    int rolePermission = permissions.getRolePermission( instance.pattern, roleNames[iRoleName] );
                    // Entries with permission 0 (TYPE_NONE) are omitted, so reading back never
                    // yields them; others are written as the decimal mask, e.g. permission="6" for
                    // read plus write.
                    if( rolePermission != 0 ) {
                        printWriter.print( "    " + XML_OPEN + XML_TAG_ENTRY_SYMBOL );
                        instance.entryType = 1; // role
                        printWriter.print( attribute( XML_ENTRY_ATTRIBUTE_TYPE, XML_ENTRY_TYPE_ROLE ) + attribute( XML_ENTRY_ATTRIBUTE_NAME, roleNames[iRoleName] ) + attribute( XML_ENTRY_ATTRIBUTE_PERMISSION, "" + rolePermission ) + XML_END + XML_CLOSE );
                    }
                }
            }

            String[] userNames = permissions.getUserNames( instance.pattern );
            if( userNames != null ) {
                for( int iUserName = 0; iUserName < userNames.length; iUserName++ ) {
                    int userPermission = permissions.getUserPermission( instance.pattern, userNames[iUserName] );
                    if( userPermission != 0 ) {
                        printWriter.print( "    " + XML_OPEN + XML_TAG_ENTRY_SYMBOL );
                        instance.entryType = 2; // user
                        printWriter.print( attribute( XML_ENTRY_ATTRIBUTE_TYPE, XML_ENTRY_TYPE_USER ) + attribute( XML_ENTRY_ATTRIBUTE_NAME, userNames[iUserName] ) + attribute( XML_ENTRY_ATTRIBUTE_PERMISSION, "" + userPermission ) + XML_END + XML_CLOSE );
                    }
                }
            }
            // Closed once per pattern, so a pattern with no non-zero entries still appears as an
            // empty reports element, and endElement reads it back as a pattern.
            printWriter.print( "  " + XML_OPEN + XML_END + XML_TAG_REPORTS_SYMBOL + XML_CLOSE );
        }
        printWriter.print( XML_OPEN + XML_END + XML_TAG_PERMISSIONS_SYMBOL + XML_CLOSE );
    }

    /**
     * Returns the text with a leading space, e.g. attribute("pattern", "*") gives  pattern="*", so
     * calls can be concatenated right after a tag name.
     */
    private static String attribute( String name, String value ) {
        return XML_WS + name + XML_EQ + XML_QUOTE + escapeValue( value ) + XML_QUOTE;
    }

    private static String escapeValue( String value ) {
        return EncodingUtils.escapeXml( value );
    }

    @Override
    public void startElement( String namespaceURI, String localName, String qName, Attributes atts ) throws SAXException {
        if( localName.equals( XML_TAG_REPORTS_SYMBOL ) ) {
            pattern = atts.getValue( XML_REPORTS_ATTRIBUTE_PATTERN );
        }
        if( localName.equals( XML_TAG_ENTRY_SYMBOL ) ) {
            // The type is compared exactly, so only lower-case role yields a role; any other
            // value, such as ROLE or user, becomes a user entry.
            if( atts.getValue( XML_ENTRY_ATTRIBUTE_TYPE ).equals( XML_ENTRY_TYPE_ROLE ) ) {
                entryType = 1; // role
            } else {
                entryType = 2; // user
            }

            entryName = atts.getValue( XML_ENTRY_ATTRIBUTE_NAME );
            // Values are only stored here; endElement adds the entry to permissions, and for an
            // empty entry element that call follows directly.
            entryPermission = parsePermission( atts.getValue( XML_ENTRY_ATTRIBUTE_PERMISSION ) );
        }
    }

    /**
     * A number is used as the mask unchanged, so "5" gives 5; otherwise the whole string is looked
     * up as one name in permissionValues.
     */
    private int parsePermission( String value ) {
        int permission;
        try {
            permission = Integer.parseInt( value );
        } catch( NumberFormatException exc ) {
            // no number, try by name
            permission = permissionValues.get( value );
        }
        return permission;
    }

    @Override
    public void endElement( String namespaceURI, String localName, String qName ) throws SAXException {
        if( localName.equals( XML_TAG_REPORTS_SYMBOL ) ) {
            // The pattern is added when its element closes, after its entries have already been
            // added through addPermission.
            permissions.addReportPattern( pattern );
        }
        if( localName.equals( XML_TAG_ENTRY_SYMBOL ) ) {
            permissions.addPermission( pattern, entryType, entryName, entryPermission );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws SAXException {
        // not used
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void endDocument() throws SAXException {
        // not used
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException {
        // not used
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void endPrefixMapping( String prefix ) throws SAXException {
        // not used
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void skippedEntity( String name ) throws SAXException {
        // not used
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void setDocumentLocator( Locator locator ) {
        // not used
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void processingInstruction( String target, String data ) throws SAXException {
        // not used
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void startPrefixMapping( String prefix, String uri ) throws SAXException {
        // not used
    }
}
