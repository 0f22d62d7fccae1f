package com.inet.permissions.url;

import com.inet.id.GUID;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.url.legacy.OldPermissionUrlObject;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.Consumer;

import javax.annotation.SuppressFBWarnings;

/**
 * This class reads and writes json files or streams in the standard json
 * format defined by the {@link PermissionsJsonObject}
 * class, in the package com.inet.permissions.url
 *
 */
public class PermissionJsonUtils {


    private static final String GROUP_NAME_SEPARATOR = "||";
    /**
     * Evaluated once when the class loads; legacy users missing from the system are only created
     * when the core plugin id is not "helpdesk".
     */
    private static final boolean createUsers = !"helpdesk".equals( ServerPluginManager.getInstance().getCorePluginId() );

    /** The file name of the permissions file. */
    public static final String INET_PERMISSIONS_NAME = ".inet.permissions";

    /**
     * Set of enumerations for the different types of permissions available
     *
     */
    public enum PERMISSION_TYPES {
        /**  Enumeration for execute.  */
        EXECUTE( FilePermissions.TYPE_EXECUTE ),
        /**  Enumeration for write.  */
        WRITE( FilePermissions.TYPE_WRITE ),
        /**  Enumeration for read.  */
        READ( FilePermissions.TYPE_READ );

        /** The actual bitmask permission from the file permission class values. */
        private int m_bitmask;

        /**
         * The constructor for this enum value.
         * @param p_perm the bitmask from the file permission class to use for this value.
         */
        PERMISSION_TYPES( int p_perm ) {
            m_bitmask = p_perm;
        }

        /**
         * Get method to be able to retrieve the enum value locally from the enum value
         * @return the bitmask value.
         */
        public int getBitValue()
        {
            return m_bitmask;
        }
    }


    /**
     * Converts the permission object into its JSON representation.
     * @param permissionObj The permission object to write to a JSON string
     * @return a string containing the JSON representation of the objects(s) passed in
     */
    public static String writePermission( PermissionUrlObject permissionObj )
    {
        PermissionsJsonObject p = new PermissionsJsonObject();

        // get and write out any users that we have
        for( GUID user : permissionObj.getUserIds() )
        {
            // Users and groups go into hash sets, so the order in the written json is not fixed.
            int perm = permissionObj .getUserPermission( user );
            UsersJsonObject u = new UsersJsonObject();
            u.id = user;
            u.setPermission( perm );
            p.addUsers(  u );
        }

        // get and write out any roles that we have
        for( GUID role : permissionObj.getRoleIds() )
        {
            int perm = permissionObj.getRolePermission( role );
            GroupsJsonObject g = new GroupsJsonObject();
            g.id = role;
            g.setPermission( perm );
            p.addGroups( g );
        }

        // do the jsonification
        Json json= new Json();
        return json.toJson( p );
    }

    /**
     * Method to read the permissions and create a set of permission objects.
     * @param str the JSON as a string to read and convert into an object.
     * @return an EntryList object for these permissions
     */
    public static EntryList readPermission( String str )
    {
        EntryList list = new EntryList();

        Json json= new Json();
        // Ids seen twice in the json have their bits OR-ed together by EntryList.
        PermissionsJsonObject p = json.fromJson( str, PermissionsJsonObject.class);

        for( UsersJsonObject u : p.getUsers() )
        {
            list.addUserPermission( u.id, u.getPermission() );
        }
        for( GroupsJsonObject u : p.getGroups() )
        {
            list.addGroupPermission( u.id, u.getPermission() );
        }

        return list;
    }

    /**
     * Internal method used to read in a set of permission from the json format
     * and convert it into the object to be used internally.
     *
     * @param jsonStr - a string containing the json for the permission object
     * @return a populated PermissionUrlObject for these permissions
     * @throws JsonException if the json could not be parsed
     */
    public static PermissionUrlObject read( String jsonStr ) throws JsonException 
    {
        PermissionUrlObject urlobj = new PermissionUrlObject();

        Json json= new Json();
        // Parse errors propagate as JsonException, unlike read(InputStream), which logs and
        // returns an empty object.
        PermissionsJsonObject p = json.fromJson( jsonStr, PermissionsJsonObject.class);
        for( UsersJsonObject u : p.getUsers() )
        {
            // for u ids in the list
            urlobj.addUserPermission( u.id, u.getPermission() );
        }
        for( GroupsJsonObject u : p.getGroups() )
        {
            urlobj.addRolePermission( u.id, u.getPermission() );
        }
        return urlobj;
    }

    /**
     * Writes the permissions in the json format to the given URL.
     * Files with empty permissions are deleted.
     *
     * @param permissionObj - the PermissionsUrlObject read into the application
     * @param reportURL - the base report URL to use to write these out.
     * @throws IOException if there is an error when writing the permissions out to the url
     */
    public static void writePermission( PermissionUrlObject permissionObj, URL reportURL  ) throws IOException
    {
       writePermission( permissionObj, reportURL, true );
    }

    /**
     * Writes the permissions in the json format to the given URL.
     *
     * @param permissionObj - the PermissionsUrlObject read into the application
     * @param reportURL - the base report URL to use to write these out.
     * @param deleteEmptyPermissions it true then files with empty permissions are deleted.
     * @throws IOException if there is an error when writing the permissions out to the url
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Caller must check that only save URLs are used" )
    public static void writePermission( PermissionUrlObject permissionObj, URL reportURL, boolean deleteEmptyPermissions  ) throws IOException
    {
        if( permissionObj == null )
        {
            return;
        }
        if( reportURL == null )
        {
            return;
        }
        // if we have been given a directory url, add a permissions name to it
        if( reportURL.toString().endsWith( "/" ) )
        {
            reportURL = new URL( reportURL.toString() + PermissionJsonUtils.INET_PERMISSIONS_NAME );
        }

        // get the file ready to be written out
        OutputStream out = null;
        try {
            if( reportURL.getProtocol().equals( "file" ) ) {
                File f = IOFunctions.getFile( reportURL );
                // Only local files can be deleted; for other protocols an empty object is still
                // written out as json.
                if(deleteEmptyPermissions && permissionObj.isEmpty( ))
                {
                    f.delete( );
                    return;
                }
                out = new FileOutputStream( f );
            } else {
                URLConnection conn = reportURL.openConnection();
                conn.setDoOutput( true );
                out = conn.getOutputStream();
            }

            // Closing the writers also closes out, which is then closed a second time in the
            // finally block.
            try (UTF8StreamWriter utf8StreamWriter = new UTF8StreamWriter( new BufferedOutputStream( out ) );
                    PrintWriter pw = new PrintWriter( utf8StreamWriter )) {

                // do the jsonification
                pw.write( PermissionJsonUtils.writePermission( permissionObj ) );
            }
        }
        finally {
            if(out != null)
            {
                out.close();
            }
        }
    }

    /**
     * Internal method used to read in a set of permission from the json format
     * and convert it into the object to be used internally.
     * Can be used for any stream.
     *
     * @param p_in - the stream to read
     * @return a populated PermissionUrlObject for these permissions
     */
    public static PermissionUrlObject read( InputStream p_in )
    {
        PermissionUrlObject urlobj = new PermissionUrlObject();

        Json json = new Json();
        PermissionsJsonObject p = null;
        try {
            // On an IOException p stays null and an empty object is returned, so a broken file
            // reads like one with no entries.
            p = json.fromJson( p_in, PermissionsJsonObject.class );
        } catch( IOException ioe ) {
            if( LogManager.getApplicationLogger().isWarning() )
            {
                LogManager.getApplicationLogger().warn(ioe);
            }
        }
        if( p != null )
        {
            for( UsersJsonObject u : p.getUsers() )
            {
                // for u ids in the list
                urlobj.addUserPermission( u.id, u.getPermission() );
            }
            for( GroupsJsonObject g : p.getGroups() )
            {
                urlobj.addRolePermission( g.id, g.getPermission() );
            }
        }
        return urlobj;
    }

    /**
     * Method to be called to convert the old permission object to the new one
     * 
     * @param oldPermissions the permissions to be copied to new system
     * @return PermissionUrlObject with converted permissions from old system
     */
    public static PermissionUrlObject convertOldPermission( OldPermissionUrlObject oldPermissions )
    {
        PermissionUrlObject permission = new PermissionUrlObject();
        UserManager userManager = UserManager.getInstance();
        for( String object : oldPermissions.getPatterns() )
        {
            // We only convert permissions on *, we do not care what was given other names when no * was present
            if( object.equals( "*" ) || object.startsWith( "*." ) )
            {
                // user permission
                for( String user : oldPermissions.getUserNames( object ) )
                {
                    // loop and add permission for user
                    int perm = oldPermissions.getUserPermission( object, user );
                    // The user name "*" maps to the all-users group, OR-ed into any bits that
                    // group already holds.
                    if( user.equals( "*" ) )
                    {
                        // all users are mapped to the all-users group
                        GUID id = UsersAndGroups.GROUPID_ALLUSERS;
                        permission.addRolePermission( id, permission.getRolePermission( id ) | perm );
                        continue;
                    }
                    // Users are looked up by the "system" login provider.
                    UserAccount account = userManager.findActiveUserAccount( "system", user );
                    if( account == null )
                    {
                        if( !createUsers )
                        {
                            continue;
                        }

                        LoginSettings loginSettings = new LoginSettings( "system", user, null );
                        // A missing user is created as a standard account so that its permission
                        // can be kept under a GUID.
                        account = userManager.createUserAccount( UserAccountType.Standard, new MutableUserData(), loginSettings);
                    }
                    GUID id = account.getID();
                    permission.addUserPermission( id, permission.getUserPermission( id ) | perm );
                }

                // role permission
                for( String role : oldPermissions.getRoleNames( object ) )
                {
                    int perm = oldPermissions.getRolePermission( object, role );
                    String resource = "";
                    // A role name like "res||name" is split at the first separator into a
                    // lower-cased resource type and the group name.
                    if( role.indexOf( GROUP_NAME_SEPARATOR ) > -1 )
                    {
                        resource = role.substring( 0, role.indexOf( GROUP_NAME_SEPARATOR ) ).toLowerCase();
                        role = role.substring( role.indexOf( GROUP_NAME_SEPARATOR ) + GROUP_NAME_SEPARATOR.length() );
                    }
                    UserGroupManager groupManager = UserGroupManager.getInstance();
                    // Groups that do not exist yet are created; an IllegalArgumentException from
                    // lookup or creation is logged and that role is skipped.
                    Consumer<UserGroupKey> consumer = k ->
                    {
                        try
                        {
                            UserGroupInfo group = groupManager.getGroup( k );
                            GUID id;

                            if( group == null )
                            {
                                id = groupManager.createGroup( k.getName(), k.getType(), new MutableUserGroupData() );
                            }
                            else
                            {
                                id = group.getID();
                            }
                            permission.addRolePermission( id, permission.getRolePermission( id ) | perm );

                        }
                        catch( IllegalArgumentException e )
                        {
                            if( LogManager.getApplicationLogger().isWarning() )
                            {
                                LogManager.getApplicationLogger().warn( e );
                            }
                        }
                    };
                    switch( resource )
                    {
                        case "":
                            if( role.equalsIgnoreCase( "*" ) )
                            {
                                // this is the role all members have, convert it to all users
                                consumer.accept( UsersAndGroups.GROUP_ALLUSERS );
                            }
                            else
                            {
                                consumer.accept( UserGroupKey.of( role, UsersAndGroups.GROUPTYPE_AUTH ) );
                            }
                            break;
                        case "helpdesk":
                            consumer.accept( UserGroupKey.of( role, UsersAndGroups.GROUPTYPE_STANDARD ) );
                            break;
                        // For "resource" no groups are created: every existing top-level group
                        // with a matching key gets the bits.
                        case "resource":
                            {
                                GroupType type = GroupType.of( resource );
                                UserGroupKey key = UserGroupKey.of( role, type );

                                for( UserGroupInfo group : groupManager.getGroups( type ) )
                                {
                                    if( key.equals( group.getGroupKey() ) && !group.hasParent() )
                                    {
                                        try
                                        {
                                            GUID id = group.getID();
                                            int currentPermission = permission.getRolePermission( id );
                                            permission.addRolePermission( id, currentPermission | perm );
                                        }
                                        catch( IllegalArgumentException e )
                                        {
                                            if( LogManager.getApplicationLogger().isWarning() )
                                            {
                                                LogManager.getApplicationLogger().warn( e );
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            // Any other resource is used as the group type name, with the same
                            // create-if-missing handling as the cases above.
                            consumer.accept( UserGroupKey.of( role, GroupType.of( resource ) ) );
                            break;
                    }
                }
            }
        }
        return permission;
    }

}
