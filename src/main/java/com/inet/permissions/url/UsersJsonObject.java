/*
 * Holds a user id and that user's permissions as lowercase names. The names are converted to and
 * from an int bit value through PermissionJsonUtils.PERMISSION_TYPES.
 */
package com.inet.permissions.url;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * JSON data of a user with its permissions.
 */
@JsonData
class UsersJsonObject
{
    GUID id;

    private Set<String> permissions = new HashSet<String>();

    /**
     * @return the the rights as bit value
     */
    public int getPermission()
    {
        int value = 0;
        for( String p : permissions )
        {
            // Each stored name is upper-cased to find its enum constant. A name with no matching
            // constant makes valueOf throw IllegalArgumentException.
            value = value | PermissionJsonUtils.PERMISSION_TYPES.valueOf( p.toUpperCase( Locale.ROOT ) ).getBitValue();
        }
        return value;
    }

    /**
     * @param permission as bit value
     */
    public void setPermission( int permission )
    {
        // Bits only add names and never remove them. For example, 5 adds "read" and "execute".
        if( ( permission & 0x4 ) == 0x4 )
        {
            permissions.add( PermissionJsonUtils.PERMISSION_TYPES.READ.name().toLowerCase() );
        }
        if( ( permission & 0x2 ) == 0x2 )
        {
            permissions.add( PermissionJsonUtils.PERMISSION_TYPES.WRITE.name().toLowerCase() );
        }
        if( ( permission & 0x1 ) == 0x1 )
        {
            permissions.add( PermissionJsonUtils.PERMISSION_TYPES.EXECUTE.name().toLowerCase() );
        }
    }
}
