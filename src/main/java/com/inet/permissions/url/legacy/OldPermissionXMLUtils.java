package com.inet.permissions.url.legacy;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.lib.list.StringIntMap;
import com.inet.logging.LogManager;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.annotation.Nullable;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Reads and writes the legacy report permission XML. One instance is a stateful SAX handler for a
 * single parse, because the fields below carry the current reports pattern and entry between
 * startElement and endElement, so an instance must not be shared across threads or reused for
 * parallel parses.
 */
@InternalApi
public class OldPermissionXMLUtils implements ContentHandler {

    public static final String REPORT_PERMISSIONS_NAME = "reportPermissions.xml";

    static final String XML_TAG_PERMISSIONS_SYMBOL = "reportpermissions"; //$NON-NLS-1$

    static final String XML_TAG_REPORTS_SYMBOL = "reports"; //$NON-NLS-1$

    static final String XML_TAG_ENTRY_SYMBOL = "entry"; //$NON-NLS-1$

    static final String XML_REPORTS_ATTRIBUTE_PATTERN = "pattern"; //$NON-NLS-1$

    static final String XML_ENTRY_ATTRIBUTE_TYPE = "type"; //$NON-NLS-1$

    static final String XML_ENTRY_TYPE_ROLE = "role"; //$NON-NLS-1$

    static final String XML_ENTRY_TYPE_USER = "user"; //$NON-NLS-1$

    static final String XML_ENTRY_ATTRIBUTE_NAME = "name"; //$NON-NLS-1$

    static final String XML_ENTRY_ATTRIBUTE_PERMISSION = "permission"; //$NON-NLS-1$

    static final String XML_ENTRY_PERMISSION_EXECUTE = "execute"; //$NON-NLS-1$

    static final String XML_ENTRY_PERMISSION_READ = "read"; //$NON-NLS-1$

    static final String XML_ENTRY_PERMISSION_WRITE = "write"; //$NON-NLS-1$

    /**
     * The open charset for an xml-tag.
     */
    public static final String XML_OPEN = "<";

    /**
     * The close charset for an xml-tag.
     */
    public static final String XML_CLOSE = ">\n";

    /**
     * The question mark chars.
     */
    public static final String XML_QUESTIONMARK = "?";

    /**
     * The xml-version parameter in the xml tag.
     */
    public static final String XML_PARAMETER_XML_VERSION = "version";

    /**
     * The blank value
     */
    public static final String XML_WS = " ";

    /**
     * The encoding-parameter.
     */
    public static final String XML_PARAMETER_XML_ENCODING = "encoding";

    /**
     * The xml-encoding.
     */
    public static final String XML_ENCODING = "UTF-8";

    /**
     * the xml-version
     */
    public static final String XML_VERSION = "1.0";

    public static final String XML_END = "/";

    public static final String XML_QUOTE = "\"";

    public static final String XML_EQ = "=";

    // parsing variables//
    private OldPermissionUrlObject urlObject = null;

    /**
     * Pattern of the enclosing reports element. Entries are stored under whatever value this holds
     * when their end tag is seen, so an entry outside any reports element falls back to "*".
     */
    private String pattern = "*";

    // 1 = role entry, 2 = user entry
    private int entryType = 1;

    /**
     * Default name kept only until the first entry element sets it. Later entries overwrite it; an
     * entry without a name attribute gets null, not this default.
     */
    private String entryName = "administrator";

    private int permission = ReportPermissions.TYPE_EXECUTE;

    /**
     * Maps the symbolic permission words to bitmasks, filled in the static block at the end of the
     * class. Only numeric values or exactly these three words are understood.
     */
    private static final StringIntMap permissionBits = new StringIntMap();

    /**
     * Read the legacy permission document.
     *
     * @param in Inputstream of the document that must be read.
     * @return the read object, <code>null</code> if the stream is <code>null</code>. If an error occurs, the object
     *         contains only the data read so far.
     */
    @Nullable
    public static OldPermissionUrlObject readPermission( InputStream in ) {
        if( in == null ) {
            return null;
        }
        // A fresh handler per call keeps the parse state of concurrent reads apart.
        OldPermissionXMLUtils utils = new OldPermissionXMLUtils();
        utils.urlObject = new OldPermissionUrlObject();
        // Any parse failure is only logged, so the caller gets whatever was collected up to that
        // point and cannot tell a partial result from a complete one.
        try {
            parseStream( utils, in );
        } catch( Exception e ) {
            LogManager.getApplicationLogger().error( e );
        }
        return (utils.urlObject);
    }

    private static void parseStream( OldPermissionXMLUtils utils, InputStream in ) throws Exception {
        InputSource is = new InputSource( in );
        // The factory comes from LoaderUtils rather than SAXParserFactory.newInstance, so the
        // parser configuration is decided there for every reader of this format.
        SAXParserFactory factory = LoaderUtils.newSaxParserFactory();
        SAXParser saxParser = factory.newSAXParser();
        // Adapts the SAX1 parser to the SAX2 ContentHandler interface. startElement relies on
        // localName, which this adapter supplies.
        ParserAdapter parser = new ParserAdapter( saxParser.getParser() );
        parser.setContentHandler( utils );
        parser.parse( is );
        // Closed only after a successful parse. On an exception the stream stays open and closing
        // it is left to the caller.
        in.close();
    }

    /**
     * Read the xml string and set the informations into the OldPermissionUrlObject.
     *
     * @param xmlString The xml String, whose content has to be read.
     * @return Read the xml string and set the informations into the OldPermissionUrlObject.
     * @throws Exception if the permission could not be read
     */
    public static OldPermissionUrlObject read( String xmlString ) throws Exception {
        OldPermissionXMLUtils utils = new OldPermissionXMLUtils();
        utils.urlObject = new OldPermissionUrlObject();
        // Null, empty or whitespace-only input returns an empty object instead of a parse error.
        // Any other failure is thrown to the caller, unlike readPermission.
        if( xmlString != null && xmlString.trim().length() > 0 ) {
            StringReader in = new StringReader( xmlString );
            InputSource is = new InputSource( in );
            SAXParserFactory factory = LoaderUtils.newSaxParserFactory();
            SAXParser saxParser = factory.newSAXParser();
            ParserAdapter parser = new ParserAdapter( saxParser.getParser() );
            parser.setContentHandler( utils );
            parser.parse( is );
            in.close();
        }
        return utils.urlObject;
    }

    /**
     * Write the permission into an XML string.
     *
     * @param permission The report permission
     * @return the permission as XML-Text
     */
    public static String writePermission( OldPermissionUrlObject permission ) {
        // Writing goes through a throwaway instance because writeReports reuses the pattern and
        // entryType fields as scratch space.
        StringWriter out = new StringWriter();
        PrintWriter printer = new PrintWriter( out );
        new OldPermissionXMLUtils().writeDocument( printer, permission );
        printer.flush();

        return out.toString();
    }

    private void writeDocument( PrintWriter out, OldPermissionUrlObject urlObject ) {
        // write the xml-header
        out.print( XML_OPEN + XML_QUESTIONMARK + "xml" + attribute( XML_PARAMETER_XML_VERSION, XML_VERSION )
            + attribute( XML_PARAMETER_XML_ENCODING, XML_ENCODING ) + XML_QUESTIONMARK + XML_CLOSE );
        writeReports( out, urlObject );
        out.flush();
    }

    private void writeReports( PrintWriter out, OldPermissionUrlObject urlObject ) {
        out.print( XML_OPEN + XML_TAG_PERMISSIONS_SYMBOL + XML_CLOSE );
        String[] reports = urlObject.getPatterns();
        // Output layout is one reports element per pattern, its role entries before its user
        // entries, each with a numeric permission. For example role "admin" with TYPE_ALL becomes
        // an entry with type="role", name="admin" and permission="7".
        for( String report : reports ) {
            pattern = report;
            out.print( "  " + XML_OPEN + XML_TAG_REPORTS_SYMBOL + attribute( XML_REPORTS_ATTRIBUTE_PATTERN, pattern )
                + XML_CLOSE );

            String[] roleNames = urlObject.getRoleNames( pattern );
            if( roleNames != null ) {
                for( String currentName : roleNames ) {
                    int right = urlObject.getRolePermission( pattern, currentName );
                    // Entries with permission 0 are dropped, so reading the output back never
                    // produces an entry without rights.
                    if( right != 0 ) {
                        out.print( "    " + XML_OPEN + XML_TAG_ENTRY_SYMBOL );
                        entryType = 1;
                        out.print( attribute( XML_ENTRY_ATTRIBUTE_TYPE, XML_ENTRY_TYPE_ROLE ) );
                        out.print( attribute( XML_ENTRY_ATTRIBUTE_NAME, currentName ) );
                        out.print( attribute( XML_ENTRY_ATTRIBUTE_PERMISSION, right + "" ) );
                        out.print( XML_END + XML_CLOSE );
                    }
                }
            }

            String[] userNames = urlObject.getUserNames( pattern );
            if( userNames != null ) {
                for( String currentName : userNames ) {
                    int right = urlObject.getUserPermission( pattern, currentName );
                    if( right != 0 ) {
                        out.print( "    " + XML_OPEN + XML_TAG_ENTRY_SYMBOL );
                        entryType = 2;
                        out.print( attribute( XML_ENTRY_ATTRIBUTE_TYPE, XML_ENTRY_TYPE_USER ) );
                        out.print( attribute( XML_ENTRY_ATTRIBUTE_NAME, currentName ) );
                        out.print( attribute( XML_ENTRY_ATTRIBUTE_PERMISSION, right + "" ) );
                        out.print( XML_END + XML_CLOSE );
                    }
                }
            }

            out.print( "  " + XML_OPEN + XML_END + XML_TAG_REPORTS_SYMBOL + XML_CLOSE );
        }

        out.print( XML_OPEN + XML_END + XML_TAG_PERMISSIONS_SYMBOL + XML_CLOSE );
    }

    private static String attribute( String name, String value ) {
        return " " + name + "=\"" + escapeValue( value ) + "\"";
    }

    /*
     * Escape the given value. Control characters, characters above '~' and the literals <, >, & and " are replaced
     * by numeric character references.
     */
    private static String escapeValue( String value ) {
        return escapeXml( value );
    }

    /**
     * Returns the input unchanged when nothing needs escaping and only allocates a builder at the
     * first special character, copying the prefix before it. For example "a<b" becomes "a&#60;b"
     * and "é" becomes "&#233;". Each UTF-16 char is encoded separately, so a surrogate pair
     * becomes two references.
     */
    private static String escapeXml( String in ) {
        final char XML_MIN_CHARACTER = 0x20;
        final char XML_MAX_CHARACTER = 0x7e;

        StringBuilder out = null;
        for( int i = 0; i < in.length(); i++ ) {
            char c = in.charAt( i );
            if( c < XML_MIN_CHARACTER || c == '<' || c == '>' || c == '&' || c == '"' || c > XML_MAX_CHARACTER ) {
                if( out == null ) {
                    out = new StringBuilder( in.subSequence( 0, i ) );
                }
                out.append( "&#" ).append( (int)c ).append( ";" );
                continue;
            }
            if( out != null ) {
                out.append( c );
            }
        }
        return out == null ? in : out.toString();
    }

    //------------------------------------------ Callback methods -----------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws SAXException {
        // nothing needs to be done here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws SAXException {
        // nothing needs to be done here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement( String namespaceURI, String localName, String qName, Attributes atts )
            throws SAXException {
        // Compares localName without a namespace, so elements with the same local name in any
        // namespace are treated alike.
        if( localName.equals( XML_TAG_REPORTS_SYMBOL ) ) {
            pattern = atts.getValue( XML_REPORTS_ATTRIBUTE_PATTERN );
        }

        if( localName.equals( XML_TAG_ENTRY_SYMBOL ) ) {
            // Any type other than "role", including "user", is stored as a user entry. A missing
            // type attribute throws a NullPointerException and ends the parse.
            if( atts.getValue( XML_ENTRY_ATTRIBUTE_TYPE ).equals( XML_ENTRY_TYPE_ROLE ) ) {
                entryType = 1;
            } else {
                entryType = 2;
            }
            entryName = atts.getValue( XML_ENTRY_ATTRIBUTE_NAME );
            // Permission is resolved at the start tag but only stored at the end tag, so nested
            // elements inside an entry cannot change what is stored.
            permission = parsePermission( atts.getValue( XML_ENTRY_ATTRIBUTE_PERMISSION ) );
        }
    }

    /**
     * Accepts a decimal bitmask such as "6" or one of the words execute, read or write. What the
     * map returns for an unknown word or a null value depends on StringIntMap.
     */
    private int parsePermission( String value ) {
        try {
            return Integer.parseInt( value );
        } catch( NumberFormatException e ) {
            // value may contain "write" or "read" or "execute"
            return permissionBits.get( value );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement( String namespaceURI, String localName, String qName ) throws SAXException {
        // The pattern is registered at the closing tag, after its entries have already been added
        // under it.
        if( localName.equals( XML_TAG_REPORTS_SYMBOL ) ) {
            urlObject.addReportPattern( pattern );
        }

        if( localName.equals( XML_TAG_ENTRY_SYMBOL ) ) {
            urlObject.addPermission( pattern, entryType, entryName, permission );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException {
        // nothing needs to be done here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException {
        // nothing needs to be done here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPrefixMapping( String prefix ) throws SAXException {
        // nothing needs to be done here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void skippedEntity( String name ) throws SAXException {
        // nothing needs to be done here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDocumentLocator( Locator locator ) {
        // nothing needs to be done here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processingInstruction( String target, String data ) throws SAXException {
        // nothing needs to be done here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPrefixMapping( String prefix, String uri ) throws SAXException {
        // nothing needs to be done here
    }

    static {
        // Runs after the static field initializer above, so the map already exists when these puts
        // happen.
        permissionBits.put( OldPermissionXMLUtils.XML_ENTRY_PERMISSION_EXECUTE, ReportPermissions.TYPE_EXECUTE );
        permissionBits.put( OldPermissionXMLUtils.XML_ENTRY_PERMISSION_READ, ReportPermissions.TYPE_READ );
        permissionBits.put( OldPermissionXMLUtils.XML_ENTRY_PERMISSION_WRITE, ReportPermissions.TYPE_WRITE );
    }
}
