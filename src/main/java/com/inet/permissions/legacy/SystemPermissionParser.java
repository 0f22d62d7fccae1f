package com.inet.permissions.legacy;

import com.inet.classloader.LoaderUtils;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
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
 * Reads and writes permissions as xml.
 * 
 */
@Deprecated
public class SystemPermissionParser extends DefaultHandler
{

    static final String KEY_NAME = "name";

    static final String KEY_VALUE = "value";

    static final String KEY_USER = "user";

    static final String KEY_ROLE = "role";

    private static final String KEY_SYSTEMPERMISSIONS = "systempermissions";

    static final String KEY_PERMISSION = "permission";

    /**
     * Package-visible so the merge subclass fills the same object.
     */
    SystemPermissions permissions;

    private HashSet<Permission> currentPermissions;

    /**
     * When true, keys unknown to the server are kept instead of dropped.
     */
    private boolean allPermissions;

    /**
     * Read the permission xml into {@link SystemPermissions} object. Unknown permissions are removed in the result. 
     * To load all permissions use {@link #readPermissions(String, boolean)} with the flag allPermissions enabled.
     * 
     * @param xml The permission xml as string
     * @return the permissions
     */
    public static SystemPermissions readPermissions( String xml )
    {
        return readPermissions( xml, false );
    }

    /**
     * Read the permission xml into {@link SystemPermissions} object.
     * 
     * @param xml to parse
     * @param allPermissions if true all permissions defined in xml are saved. By default only permissions are loaded that are currently defined.
     * @return the permissions
     */
    public static SystemPermissions readPermissions( String xml, boolean allPermissions )
    {
        try
        {
            SystemPermissionParser handler = new SystemPermissionParser();
            handler.allPermissions = allPermissions;
            handler.parseXml( new SystemPermissions(), xml );
            return handler.permissions;
        }
        catch( Exception e )
        {
            // Any failure discards the partly filled result and returns empty permissions.
            LogManager.getConfigLogger().error( e );
            return new SystemPermissions();
        }
    }

    private void parseXml( SystemPermissions permissions, String xmlString ) throws Exception
    {
        this.permissions = permissions;
        // Null or empty XML yields empty permissions without parsing.
        if( xmlString != null && !xmlString.isEmpty() )
        {
            InputSource source = new InputSource( new StringReader( xmlString ) );
            SAXParserFactory factory = LoaderUtils.newSaxParserFactory();
            // The adapter wraps the factory's SAX1 parser so this handler receives localName,
            // which startElement switches on.
            ParserAdapter parser = new ParserAdapter( factory.newSAXParser().getParser() );
            parser.setContentHandler( this );
            parser.parse( source );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement( String uri, String localName, String name, Attributes attributes ) throws SAXException
    {
        String val = attributes.getValue( KEY_NAME );
        switch( localName )
        {
            case KEY_USER :
                // Each user or role element registers a fresh set at once, and the following
                // permission elements fill it. A repeated holder replaces the earlier set.
                currentPermissions = new HashSet<Permission>();
                permissions.setPermissions( new PermissionHolder( val, PermissionHolder.TYPE.USER ), currentPermissions );
                break;

            case KEY_ROLE :
                currentPermissions = new HashSet<Permission>();
                permissions.setPermissions( new PermissionHolder( val, PermissionHolder.TYPE.ROLE ), currentPermissions );
                break;

            case KEY_PERMISSION :
                try
                {
                    // Only value "true" is kept. "false" or a missing value is dropped, since a
                    // set records only granted permissions.
                    boolean value = Boolean.parseBoolean( attributes.getValue( KEY_VALUE ) );
                    if( value )
                    {
                        // unknown Permissions are removed
                        Permission permission = allPermissions ? Permission.valueOfExistingOrCreate( val ) : Permission.valueOf( val );
                        currentPermissions.add( permission );
                    }
                }
                catch( IllegalArgumentException e )
                {
                    // unknown Permissions are removed
                }
                break;
            default :
                break;
        }
    }

    /**
     * Write permissions into an xml string.
     * 
     * @param permissions to save
     * @param originalXml which is merged with new permissions, this values are used to restore not registered permissions
     * @return xml string
     * @throws RuntimeException if some io stuff fails
     */
    public static String writePermissions( SystemPermissions permissions, String originalXml ) throws RuntimeException
    {
        StringWriter writer = new StringWriter();
        try
        {
            // merge current and original permissions to maintain permission values from original xml
            SystemPermissionParser parser = new SystemPermissionMergeParser();
            // The merge adds unknown keys from originalXml into the given permissions object
            // itself. A merge failure is only logged, and writing goes on with the permissions as
            // they are.
            parser.parseXml( permissions, originalXml );
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
        }
        try
        {
            writeXml( writer, permissions );
        }
        catch( RuntimeException e )
        {
            LogManager.getConfigLogger().error( e );
            // Runtime exceptions are rethrown unchanged. Checked ones are wrapped.
            throw e;
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
            throw new RuntimeException( e );
        }

        writer.flush();
        return writer.toString();
    }

    /**
     * Writes the xml representation into a writer.
     * 
     * @param writer the writer to write the xml into
     * @param permissions to write
     * @throws Exception if some stuff fails
     */
    private static void writeXml( Writer writer, SystemPermissions permissions ) throws Exception
    {
        TransformerFactory factory = LoaderUtils.newTransformerFactory();
        StreamResult streamResult = new StreamResult( writer );
        SAXTransformerFactory tf = (SAXTransformerFactory)factory;
        TransformerHandler handler = tf.newTransformerHandler();
        Transformer serializer = handler.getTransformer();

        serializer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
        serializer.setOutputProperty( OutputKeys.INDENT, "yes" );

        handler.setResult( streamResult );
        handler.startDocument();

        // Users are written before roles. Order within each list follows HashMap iteration.
        HashMap<PermissionHolder, HashSet<Permission>> permissionList = permissions.getPermissions();
        ArrayList<PermissionHolder> userList = new ArrayList<PermissionHolder>();
        ArrayList<PermissionHolder> roleList = new ArrayList<PermissionHolder>();
        for( PermissionHolder holder : permissionList.keySet() )
        {
            if( holder.getType() == PermissionHolder.TYPE.USER )
            {
                userList.add( holder );
            }
            else
            {
                roleList.add( holder );
            }
        }

        handler.startElement( "", "", KEY_SYSTEMPERMISSIONS, new AttributesImpl() );

        writeHolders( handler, userList, true, permissions );
        writeHolders( handler, roleList, false, permissions );

        handler.endElement( "", "", KEY_SYSTEMPERMISSIONS );
        handler.endDocument();
    }

    private static void writeHolders( ContentHandler handler, ArrayList<PermissionHolder> userList, boolean user, SystemPermissions permissions ) throws SAXException
    {
        AttributesImpl attrs = new AttributesImpl();
        String type = user ? KEY_USER : KEY_ROLE;

        for( int i = 0; i < userList.size(); i++ )
        {
            Set<Permission> permissionList = permissions.getPermissions( userList.get( i ) );
            // Holders with an empty set are not written, so they are absent after reading back.
            if( !permissionList.isEmpty() )
            {
                // One attribute object is reused for every holder element, so it must be cleared
                // first.
                attrs.clear();
                attrs.addAttribute( "", "", KEY_NAME, "CDATA", userList.get( i ).getName() );
                handler.startElement( "", "", type, attrs );

                for( Permission permission : permissionList )
                {
                    AttributesImpl attrs2 = new AttributesImpl();
                    attrs2.addAttribute( "", "", KEY_NAME, "CDATA", permission.getKey() );
                    // Every written permission carries "true", which is the only value the reader
                    // keeps.
                    attrs2.addAttribute( "", "", KEY_VALUE, "CDATA", "true" );
                    handler.startElement( "", "", KEY_PERMISSION, attrs2 );
                    handler.endElement( "", "", KEY_PERMISSION );
                }

                handler.endElement( "", "", type );
            }
        }
    }
}
