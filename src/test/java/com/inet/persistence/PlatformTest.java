package com.inet.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigKey;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.FileSystemUserPersistence;
import com.inet.webserver.WebServerPlugin;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The platform services of a server that runs on a temporary configuration: the file persistence, the search index of
 * the users and the permissions that a group grants to its members.
 */
public class PlatformTest
{

    @TempDir
    static Path folder;

    /**
     * Starts the server on a temporary configuration with the system permissions switched on.
     *
     * @throws Exception if the start fails
     */
    @BeforeAll
    static void start() throws Exception
    {
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        config.setProperty( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "true" );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) )
        {
            config.store( writer, null );
        }
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
    }

    /**
     * Stops the server.
     */
    @AfterAll
    static void stop()
    {
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * A value stored through the persistence is read back from a new persistence instance, created after a reset in the
     * maintenance mode as on a restart.
     */
    @Test
    public void valueSurvivesPersistenceReset()
    {
        Persistence before = Persistence.getInstance();
        before.resolve( "platformtest/value" ).setString( "stored value" );
        Path file = ((FilePersistence)before).getPersistenceFolder().resolve( "platformtest" ).resolve( "value" );
        assertTrue( Files.isRegularFile( file ), file.toString() );

        MaintenanceMode.start();
        try
        {
            Persistence.reset();
        }
        finally
        {
            MaintenanceMode.finish();
        }

        Persistence after = Persistence.getInstance();
        assertNotSame( before, after );
        PersistenceEntry entry = after.resolve( "platformtest/value" );
        assertTrue( entry.exists() );
        assertEquals( "stored value", entry.getString() );
    }

    /**
     * A new user is indexed by the search engine of the users and found by a part of the last name.
     */
    @Test
    public void searchFindsIndexedUser()
    {
        UserManager users = UserManager.getInstance();
        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_LASTNAME, "Quenderby" );
        GUID id = users.createUserAccount( UserAccountType.Standard, data ).getID();

        assertEquals( Collections.singletonList( id ), users.search( "quenderby", null, null, 10, null ).getEntries().stream()
                                                           .map( e -> e.getId() ).collect( Collectors.toList() ) );
        assertTrue( users.search( "nosuchname", null, null, 10, null ).getEntries().isEmpty() );
    }

    /**
     * A standard user gets the permission of a group when he becomes its member.
     */
    @Test
    public void groupMembershipGrantsPermission()
    {
        GUID user = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData() ).getID();
        UserGroupManager groups = UserGroupManager.getInstance();
        GUID group = groups.createGroup( "configurators", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        groups.updateGroupPermissions( group, Collections.singleton( Permission.CONFIGURATION ), Collections.emptySet() );
        assertFalse( SystemPermissionChecker.hasAnyPermission( user, Permission.CONFIGURATION ) );

        groups.addUserToGroup( group, user );
        assertTrue( SystemPermissionChecker.hasAnyPermission( user, Permission.CONFIGURATION ) );
    }

    /**
     * An update of a user whose stored file can not be read fails and leaves the file as it was.
     */
    @Test
    public void unreadableUserDataIsNotOverwritten()
    {
        PersistenceEntry dir = Persistence.getInstance().resolve( "platformtest/users" );
        FileSystemUserPersistence users = new FileSystemUserPersistence( dir );
        GUID id = GUID.generateNew();
        users.saveNew( id, UserAccountType.Standard, 1, 0, true, new MutableUserData() );
        PersistenceEntry file = new FileSystemPersistenceDirectoryStructure( dir ).getJsonDataFile( id );
        byte[] truncated = Arrays.copyOf( file.getBytes(), file.getBytes().length / 2 );
        file.setBytes( truncated );

        assertThrows( PersistenceException.class, () -> users.setAccountActive( id, 2, false ) );
        assertArrayEquals( truncated, file.getBytes() );
    }
}
