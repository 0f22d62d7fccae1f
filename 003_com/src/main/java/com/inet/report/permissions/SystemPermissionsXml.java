/*
 * Converts a PermissionTable to and from an XML document. The document has a systempermissions
 * root holding user and role elements, each with a name attribute and nested permission elements
 * that carry name and value attributes. Parsing runs a SAX parser over one shared handler
 * instance: startElement opens a map for each user or role and records each permission, and
 * endElement stores them. The fields below carry this state between the two callbacks. Writing
 * sends SAX events to a serializing TransformerHandler, users first and then roles, and leaves out
 * principals whose maps hold only default values.
 */
package com.inet.report.permissions;

import com.inet.report.BaseUtils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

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
 *  Save system permissions to xml file.
 */
public class SystemPermissionsXml extends DefaultHandler {

    /**
     * Handler given to every parser; store receives the result and is replaced at the start of
     * each parseXml.
     */
    private final static SystemPermissionsXml instance = new SystemPermissionsXml();

    private static final String KEY_NAME = "name";

    private static final String KEY_VALUE = "value";

    private static final String KEY_USER = "user";

    private static final String KEY_ROLE = "role";

    private static final String KEY_SYSTEMPERMISSIONS = "systempermissions";

    private static final String KEY_PERMISSION = "permission";

    private PermissionTable store;

    private PermissionMap currentPermissions;

    private String currentName;

    private String currentValue;

    /**
     * Definition matched by the current permission element, or null when its name matched no
     * definition key.
     */
    private PermissionDefinition currentKey;

    /**
     * Parsing xml string to an {@link PermissionTable}
     *
     * @param xml the xml string
     * @return the parsed xml as an {@link PermissionTable}
     */
    public static PermissionTable parse( String xml ) {
        // Any failure is printed and replaced by an empty table; entries parsed before the failure
        // are not returned.
        try {
            return parseXml( xml );
        } catch( Exception e ) {
            e.printStackTrace();
            return new PermissionTable();
        }
    }

    private static PermissionTable parseXml( String xml ) throws Exception {
        instance.store = new PermissionTable();
        // A null or empty string skips parsing and yields an empty table.
        if( xml != null && !xml.equalsIgnoreCase( "" ) ) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) );
            InputSource input = new InputSource( byteArrayInputStream );
            // The string is encoded as UTF-8 bytes, and the source tells the parser to decode them
            // as UTF-8 too.
            input.setEncoding( "UTF-8" );
            SAXParser sax_parser;
            sax_parser = BaseUtils.newSaxParserFactory().newSAXParser();
            ParserAdapter reader = new ParserAdapter( sax_parser.getParser() );

            reader.setContentHandler( instance );
            reader.parse( input );
            byteArrayInputStream.close();
        }
        return instance.store;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException {
        // A user or role element starts an empty map for the principal named by its name
        // attribute; the map is stored only when that element ends.
        if( localName.equals( KEY_USER ) || localName.equals( KEY_ROLE ) ) {
            currentName = atts.getValue( KEY_NAME );
            currentPermissions = new PermissionMap();
        } else {
            if( localName.equals( KEY_PERMISSION ) ) {
                String name = atts.getValue( KEY_NAME );
                PermissionDefinition[] definitions = PermissionDefinition.values();
                currentKey = null;
                for( int i = 0; i < definitions.length; i++ ) {
                    // Keys are compared without regard to case, so any capitalization finds the
                    // definition; the first match is used.
                    if( definitions[i].getKey().equalsIgnoreCase( name ) ) {
                        currentKey = definitions[i];
                        break;
                    }
                }
                currentValue = atts.getValue( KEY_VALUE );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException {
        if( localName.equals( KEY_PERMISSION ) ) {
            if( currentKey != null ) {
                // Permissions with an unknown name are dropped, and setPermission itself ignores a
                // definition that belongs to no PermissionGroup.
                currentPermissions.setPermission( currentKey, currentValue );
            }
        } else {
            if( localName.equals( KEY_USER ) ) {
                // The element name decides the principal type; putPermissions replaces any map
                // already held for an equal principal.
                store.putPermissions( new Principal2( currentName, Principal2.PrincipalType.USER ), currentPermissions );
            } else {
                if( localName.equals( KEY_ROLE ) ) {
                    store.putPermissions( new Principal2( currentName, Principal2.PrincipalType.ROLE ), currentPermissions );
                }
            }
        }
    }

    /**
     * @param permissionMap the {@link PermissionTable} to parse.
     * @return the given permission map as xml string.
     */
    public static String toXml( PermissionTable permissionMap ) {
        StringWriter out = new StringWriter();

        // Failures are printed; the returned text then holds whatever was written before the
        // error, possibly nothing.
        try {
            writeXml( out, permissionMap );
        } catch( Exception e ) {
            e.printStackTrace();
        }

        out.flush();
        return out.toString();
    }

    private static void writeXml( Writer out, PermissionTable permissionMap ) throws Exception {
        SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
        StreamResult streamResult = new StreamResult( out );
        TransformerHandler hd = tf.newTransformerHandler();
        Transformer serializer = hd.getTransformer();
        // Sets the encoding named in the XML declaration and turns on indentation; the output is
        // still collected as a Java string.
        serializer.setOutputProperty( OutputKeys.ENCODING, "ISO-8859-1" );
        serializer.setOutputProperty( OutputKeys.INDENT, "yes" );
        hd.setResult( streamResult );
        hd.startDocument();

        AttributesImpl atts = new AttributesImpl();
        HashMap<Principal2, PermissionMap> map = permissionMap.getMap();
        ArrayList<Principal2> users = new ArrayList<Principal2>();
        ArrayList<Principal2> roles = new ArrayList<Principal2>();

        // Principals of type USER go to users and every other type to roles; within each list the
        // order follows HashMap iteration and is not sorted.
        for( Principal2 principal : map.keySet() ) {
            Principal2.PrincipalType type = principal.getType();
            if( type == Principal2.PrincipalType.USER ) {
                users.add( principal );
            } else {
                roles.add( principal );
            }
        }

        // write element
        hd.startElement( "", "", KEY_SYSTEMPERMISSIONS, atts );
        writeEntries( hd, users, true, permissionMap );
        writeEntries( hd, roles, false, permissionMap );
        hd.endElement( "", "", KEY_SYSTEMPERMISSIONS );
        hd.endDocument();
    }

    private static void writeEntries( ContentHandler hd, ArrayList<Principal2> permissions, boolean isUser, PermissionTable permissionMap ) throws SAXException {
        AttributesImpl atts = new AttributesImpl();
        String key = isUser ? KEY_USER : KEY_ROLE;

        for( int i = 0; i < permissions.size(); i++ ) {
            PermissionMap map = permissionMap.getPermissions( permissions.get( i ) );
            // A principal whose set values all equal their defaults gets no element, so after a
            // round trip it is absent from the parsed table.
            if( !map.isDefault() ) {
                // One attribute object is reused for every principal, so it is cleared first to
                // drop the previous name.
                atts.clear();
                atts.addAttribute( "", "", KEY_NAME, "CDATA", permissions.get( i ).getName() );

                hd.startElement( "", "", key, atts );

                final PermissionDefinition[] definitions = PermissionDefinition.values();
                for( int j = 0; j < definitions.length; j++ ) {
                    if( map.getPermission( definitions[j] ) != definitions[j].getDefaultValue() ) {
                        AttributesImpl atts2 = new AttributesImpl();
                        atts2.clear();
                        // Each permission element is empty and carries the definition key and the
                        // current value as attributes, the form that startElement reads back.
                        atts2.addAttribute( "", "", KEY_NAME, "CDATA", definitions[j].getKey() );
                        atts2.addAttribute( "", "", KEY_VALUE, "CDATA", map.getPermission( definitions[j] ) );

                        // entry element
                        hd.startElement( "", "", KEY_PERMISSION, atts2 );
                        hd.endElement( "", "", KEY_PERMISSION );
                    }
                }
                hd.endElement( "", "", key );
            }
        }
    }
}
