/*
 * Merges a stored permission XML into an existing SystemPermissions during the SAX parse. User and
 * role elements select the current holder. Each permission element whose name Permission.valueOf
 * rejects, and whose value attribute parses as true, is added to that holder's set. Known
 * permissions are ignored, so the values already in memory win.
 */
package com.inet.permissions.legacy;

import com.inet.permissions.Permission;

import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The {@link SystemPermissionMergeParser} adds to the current permissions those permissions from the xml that are
 * not known to the server.
 * 
 */
@Deprecated
public class SystemPermissionMergeParser extends SystemPermissionParser
{

    /**
     * Set by the most recent user or role element and used by each permission element that follows
     * it.
     */
    private PermissionHolder currentHolder;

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
                currentHolder = new PermissionHolder( val, PermissionHolder.TYPE.USER );
                break;

            case KEY_ROLE :
                currentHolder = new PermissionHolder( val, PermissionHolder.TYPE.ROLE );
                break;

            case KEY_PERMISSION :
                try
                {
                    // Called only as a membership test: the result is discarded, and an
                    // IllegalArgumentException marks the key as unknown.
                    Permission.valueOf( val );
                }
                catch( IllegalArgumentException e )
                {
                    // unknown permissions are kept
                    boolean value = Boolean.parseBoolean( attributes.getValue( KEY_VALUE ) );
                    if( value )
                    {
                        // Adds to the holder's existing set in place, creating and registering a
                        // new set only when none exists.
                        HashSet<Permission> set = permissions.getPermissions( currentHolder );
                        if( set == null )
                        {
                            set = new HashSet<Permission>();
                            permissions.setPermissions( currentHolder, set );
                        }
                        set.add( new Permission( val ) );
                    }
                }
                break;
            default :
                break;
        }
    }
}
