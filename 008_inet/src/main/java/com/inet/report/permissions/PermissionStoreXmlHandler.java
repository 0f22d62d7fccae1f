/*
 * Converts a PermissionStore to and from XML. parse runs the string through a SAX parser with the
 * shared INSTANCE as content handler, and its startElement and endElement callbacks fill
 * INSTANCE.store. toXmlString sends SAX events for a systempermissions root, user elements first
 * and then role elements, through a TransformerHandler into a string. Parsing state lives in the
 * fields of that single shared handler, which is why parseStore is synchronized: two parses at
 * once would mix their current grantee and permission.
 */
package com.inet.report.permissions;

import com.inet.report.BaseUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * An utility to convert a {@link PermissionStore} to and from xml.
 */
public class PermissionStoreXmlHandler extends DefaultHandler {

    /**
     * The one handler used by every parse; its fields carry state from a start tag to the matching
     * end tag.
     */
    private static final PermissionStoreXmlHandler INSTANCE = new PermissionStoreXmlHandler();

    /**
     * Receives the result of the running parse and is replaced with a fresh store at the start of
     * each parseStore.
     */
    private PermissionStore store;

    /**
     * Permissions of the user or role being read; a new map is created at its start tag and handed
     * to the store at its end tag.
     */
    private PermissionMap currentPermissions;

    private String currentName;

    private String currentValue;

    /**
     * Stays null when the name attribute matches no Permission key, and endElement then drops that
     * permission element.
     */
    private Permission currentPermission;

    /**
     * Deserialize data from the xml structure in the string.
     *
     * @param xmlString The xml production as string.
     * @return the permission data, or an empty store if parsing fails.
     */
    public static PermissionStore parse( String xmlString ) {
        // Any failure, including malformed XML, is printed and gives an empty store, so entries
        // read before the error are discarded.
        try {
            return parseStore( xmlString );
        } catch( Exception e ) {
            // only in case of errors on deserialization
            e.printStackTrace();
            // in case of error give back an empty permission set
            return new PermissionStore();
        }
    }

    private static synchronized PermissionStore parseStore( String xmlString ) throws Exception {
        INSTANCE.store = new PermissionStore();
        // A null or empty string skips parsing and returns the empty store.
        if( xmlString != null && !xmlString.equalsIgnoreCase( "" ) ) {
            // The string is read as characters, so the encoding in the xml declaration does not
            // apply.
            StringReader bais = new StringReader( xmlString );
            InputSource source = new InputSource( bais );
            SAXParser parser = BaseUtils.getSAXParserFactory().newSAXParser();
            // The adapter turns the SAX1 parser's events into ContentHandler calls, so the
            // callbacks below can test localName.
            ParserAdapter pa = new ParserAdapter( parser.getParser() );
            pa.setContentHandler( INSTANCE );
            pa.parse( source );
            bais.close();
        }
        return INSTANCE.store;
    }

    /**
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
     *      org.xml.sax.Attributes)
     */
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
        // Element names are matched case-sensitively, while permission names below are matched
        // ignoring case.
        if( localName.equals( "user" ) || localName.equals( "role" ) ) {
            currentName = attributes.getValue( "name" );
            currentPermissions = new PermissionMap();
        } else if( localName.equals( "permission" ) ) {
            String permName = attributes.getValue( "name" );
            currentPermission = null;
            Permission[] permissions = Permission.values();
            for( int i = 0; i < permissions.length; i++ ) {
                // The first Permission whose key equals the attribute ignoring case is taken.
                if( permissions[i].getKey().equalsIgnoreCase( permName ) ) {
                    currentPermission = permissions[i];
                    break;
                }
            }
            // The value is kept as the raw attribute string, without any check.
            currentValue = attributes.getValue( "value" );
        }
    }

    /**
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement( String uri, String localName, String name ) throws SAXException {
        if( localName.equals( "permission" ) ) {
            if( currentPermission != null ) {
                currentPermissions.setPermission( currentPermission, currentValue );
            }
        } else if( localName.equals( "user" ) || localName.equals( "role" ) ) {
            // The element name alone decides the grantee type; the name comes from the attribute
            // saved at the start tag.
            Grantee.TYPE type = localName.equals( "user" ) ? Grantee.TYPE.USER : Grantee.TYPE.ROLE;
            store.setPermissions( new Grantee( currentName, type ), currentPermissions );
        }
    }

    /**
     * @param fc The collection with permissions.
     * @return an xml like String representation of the collection.
     */
    public static String toXmlString( PermissionStore fc ) {
        StringWriter strw = new StringWriter();

        try {
            writeXml( strw, fc );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        strw.flush();
        return strw.toString();
    }

    private static void writeXml( Writer writer, PermissionStore fc ) throws Exception {
        SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
        StreamResult result = new StreamResult( writer );
        TransformerHandler handler = tf.newTransformerHandler();
        Transformer transformer = handler.getTransformer();
        // The output goes to a character Writer, so this encoding only sets what the XML
        // declaration states.
        transformer.setOutputProperty( OutputKeys.ENCODING, "ISO-8859-1" );
        transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
        handler.setResult( result );
        handler.startDocument();

        HashMap permissionHashMap = fc.getAllPermissions();
        ArrayList users = new ArrayList(), roles = new ArrayList();
        // Grantees are split by type so that users are written before roles; within each group the
        // order follows HashMap iteration and is not sorted.
        Iterator it = permissionHashMap.keySet().iterator();
        while( it.hasNext() ) {
            Grantee grantor = (Grantee)it.next();
            if( grantor.getType() == Grantee.TYPE.USER ) {
                users.add( grantor );
            } else {
                roles.add( grantor );
            }
        }
        handler.startElement( "", "", "systempermissions", new AttributesImpl() );
        writeEntries( handler, users, true, fc );
        writeEntries( handler, roles, false, fc );
        handler.endElement( "", "", "systempermissions" );
        handler.endDocument();
    }

    private static void writeEntries( ContentHandler handler, ArrayList al, boolean isUser, PermissionStore fc )
            throws SAXException {
        AttributesImpl attr = new AttributesImpl();
        String tagName = (isUser ? "user" : "role");
        for( int i = 0; i < al.size(); i++ ) {
            PermissionMap pm = fc.getPermissions( (Grantee)al.get( i ) );
            // A grantee whose map holds only default values gets no element at all.
            if( !pm.isDefault() ) {
                // The attribute object is reused for every grantee, so it is cleared before the
                // name is added.
                attr.clear();
                attr.addAttribute( "", "", "name", "CDATA", ((Grantee)al.get( i )).getName() );
                handler.startElement( "", "", tagName, attr );
                Permission[] perm = Permission.values();
                for( int j = 0; j < perm.length; j++ ) {
                    if( pm.getPermission( perm[j] ) != perm[j].getDefaultValue() ) {
                        AttributesImpl attr2 = new AttributesImpl();
                        attr2.clear();
                        attr2.addAttribute( "", "", "name", "CDATA", perm[j].getKey() );
                        attr2.addAttribute( "", "", "value", "CDATA", pm.getPermission( perm[j] ) );
                        handler.startElement( "", "", "permission", attr2 );
                        handler.endElement( "", "", "permission" );
                    }
                }
                handler.endElement( "", "", tagName );
            }
        }
    }
}
