package com.inet.permissions.url;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Internal class - this is the structure the json serialiser/deserialiser
 * will use for the "groups" components of the json for file permissions
 *
 */
@JsonData
class GroupsJsonObject
{
    GUID id;
    private Set<String> permissions = new HashSet<>();

    /**
     * Converts the JSON list of string permissions
     * into an integer value for use within the code
     *
     * @return the calculated permission
     */
    public int getPermission()
    {
        int returnBitMask = 0;

        // pull out all of the permissions that we got
        for( String perm : permissions )
        {
            // convert the permission string into the enum for it
            PermissionJsonUtils.PERMISSION_TYPES permEnum = PermissionJsonUtils.PERMISSION_TYPES.valueOf( perm.toUpperCase( Locale.ROOT ) );

            // add the permission mask to it
            returnBitMask = returnBitMask | permEnum.getBitValue();
        }

        // return the collected permissions
        return returnBitMask;
    }

    /**
     * Converts the integer bitmask permission into
     * the list of string permissions to write out for json
     *
     * @param p_permission the bitmask
     */
    public void setPermission( int p_permission )
    {
        // Only the three known bits are written, as lower-case enum names; other bits in the mask
        // are dropped.
        if( ( p_permission & FilePermissions.TYPE_READ ) == FilePermissions.TYPE_READ )
        {
            permissions.add( PermissionJsonUtils.PERMISSION_TYPES.READ.name().toLowerCase() );
        }
        if( ( p_permission & FilePermissions.TYPE_WRITE ) == FilePermissions.TYPE_WRITE )
        {
            permissions.add( PermissionJsonUtils.PERMISSION_TYPES.WRITE.name().toLowerCase() );
        }
        if( ( p_permission & FilePermissions.TYPE_EXECUTE ) == FilePermissions.TYPE_EXECUTE )
        {
            permissions.add( PermissionJsonUtils.PERMISSION_TYPES.EXECUTE.name().toLowerCase() );
        }
    }

}
