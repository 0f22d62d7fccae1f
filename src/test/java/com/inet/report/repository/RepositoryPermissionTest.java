/*
 * Starts the server once on a temporary configuration with system permissions switched on, then
 * checks that folder permissions decide what a standard user may do in a file repository. Each
 * test creates a standard user and an administrator, lets the administrator create a folder and
 * grant the user a first permission, checks that writing is refused, grants more, and checks that
 * writing then succeeds. The current account is switched for all threads between steps, so the
 * order of these switches decides whose rights each call runs under. The WebDAV test builds its
 * connector and report resource by reflection and authorises them against a stub request.
 */
package com.inet.report.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.ResourceFactory;
import com.inet.config.ConfigKey;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.milton.LockManager;
import com.inet.report.milton.RepositoryResourceFactory;
import com.inet.report.repository.filesystem.FileRepository;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.WebServerPlugin;

import java.io.ByteArrayInputStream;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The folder permissions of the repository with the system permissions switched on: a standard user may only do in a
 * folder what the permissions of the folder give him.
 */
public class RepositoryPermissionTest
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
        // Redirects the Java preferences user root into the temporary folder.
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.resolve( "data" ).toString() );
        // Written to the configuration file before the server starts, so the permission checks are
        // on from the first call; each test asserts this first.
        config.setProperty( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "true" );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) )
        {
            config.store( writer, null );
        }
        // The server reads its configuration from this URI, so the file must already be written
        // and closed, which the try block above ensures.
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        // Loads the core plugin set and starts it with the start properties; it comes last so that
        // every property set above is in place.
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
    }

    /**
     * Stops the server.
     */
    @AfterAll
    static void stop()
    {
        // The tests set the current account for all threads; clearing it keeps that account from
        // outliving this class.
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
        ServerPluginManager.getInstance().reset();
        // Removes the pointer to the temporary configuration file so that later classes in the
        // same JVM do not read it.
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * A standard user with only the read permission on a folder may not create a report in it; once an administrator
     * gives him the write permission he may.
     */
    @Test
    public void writeNeedsWritePermission() throws Exception
    {
        // Fails early if the configuration written at start did not switch the permissions on.
        assertTrue( FolderPermissions.isPermissionsActivated() );
        UserManager users = UserManager.getInstance();
        // Fresh accounts with empty user data; only their IDs are used afterwards.
        GUID user = users.createUserAccount( UserAccountType.Standard, new MutableUserData() ).getID();
        GUID admin = users.createUserAccount( UserAccountType.Administrator, new MutableUserData() ).getID();
        // A file repository in its own subfolder, used directly and not through the repository
        // manager.
        Repository repository = new FileRepository( Files.createDirectories( folder.resolve( "store" ) ).toUri() );

        // Creating the folder and granting permissions both run as the administrator.
        users.setCurrentUserAccountIDForAllThreads( admin );
        CCFolder shared = repository.getRoot().createFolder( "shared" );
        assertNotNull( shared );
        // Grants the user the value 4 on the folder; the boolean argument is false in every grant
        // here.
        shared.getFolderPermissions().addPermission( 4, user, false );

        users.setCurrentUserAccountIDForAllThreads( user );
        // Masking with 6 keeps only the two bits these tests grant, so any other bit in the result
        // does not matter: after this grant the masked value is 4, after the second one it is 6.
        assertEquals( 4, shared.getPermission( "sales.rpt" ) & 6 );
        // With only the first grant, creating the report must be refused with
        // AccessDeniedException, not answered with null.
        assertThrows( AccessDeniedException.class, () -> shared.createResource( "sales.rpt" ) );

        users.setCurrentUserAccountIDForAllThreads( admin );
        // Granting 6 after 4 must widen the user's rights; the masked value below reads 6, not 4.
        shared.getFolderPermissions().addPermission( 6, user, false );

        users.setCurrentUserAccountIDForAllThreads( user );
        assertEquals( 6, shared.getPermission( "sales.rpt" ) & 6 );
        // The same call that was refused above now returns a resource.
        assertNotNull( shared.createResource( "sales.rpt" ) );
    }

    /**
     * Over WebDAV a standard user with only the read permission on a folder may read a report in it but not overwrite
     * it with a PUT; once an administrator gives him the write permission he may.
     */
    @Test
    public void webDavPutNeedsWritePermission() throws Exception
    {
        assertTrue( FolderPermissions.isPermissionsActivated() );
        UserManager users = UserManager.getInstance();
        GUID user = users.createUserAccount( UserAccountType.Standard, new MutableUserData() ).getID();
        GUID admin = users.createUserAccount( UserAccountType.Administrator, new MutableUserData() ).getID();
        Repository repository = new FileRepository( Files.createDirectories( folder.resolve( "davstore" ) ).toUri() );

        users.setCurrentUserAccountIDForAllThreads( admin );
        CCFolder shared = repository.getRoot().createFolder( "shared" );
        // The report must exist before the user's handle to it is built, and setData must report
        // success.
        assertTrue( shared.createResource( "sales.rpt" ).setData( new ByteArrayInputStream( new byte[] { 1 } ) ) );
        shared.getFolderPermissions().addPermission( 4, user, false );

        // the WebDAV resource of the report, as the servlet's resource factory builds it
        Class<?> connectorClass = Class.forName( "com.inet.report.milton.RepositoryConnector" );
        // The connector class is reached only by name, so its two-argument constructor is looked
        // up and opened with setAccessible.
        Constructor<?> newConnector = connectorClass.getDeclaredConstructor( Repository.class, ResourceFactory.class );
        newConnector.setAccessible( true );
        // Builds the connector on the test repository with a resource factory rooted at
        // /repository.
        Object connector = newConnector.newInstance( repository, new RepositoryResourceFactory( "/repository", new LockManager() ) );
        // ReportFileResource is built from the repository resource and the connector;
        // getConstructor finds only a public constructor.
        Constructor<?> newResource = Class.forName( "com.inet.report.milton.ReportFileResource" ).getConstructor( CCResource.class, connectorClass );
        // A dynamic proxy stands in for the HTTP request: it answers the report's path and an
        // empty header map, and null for every other method.
        Request request = (Request)Proxy.newProxyInstance( Request.class.getClassLoader(), new Class<?>[] { Request.class }, ( proxy, method, args ) -> {
            switch( method.getName() )
            {
                case "getAbsolutePath":
                    return "/repository/shared/sales.rpt";
                case "getHeaders":
                    return Map.of();
                default:
                    return null;
            }
        } );

        users.setCurrentUserAccountIDForAllThreads( user );
        // This one resource object is reused after the grant, so its answers must follow the
        // folder's current permissions, not a value fixed when it was built.
        Resource report = (Resource)newResource.newInstance( repository.getResource( "/shared/sales.rpt" ), connector );
        // With the first grant, GET is allowed and PUT is refused; null is passed as the auth
        // argument.
        assertTrue( report.authorise( request, Request.Method.GET, null ) );
        assertFalse( report.authorise( request, Request.Method.PUT, null ) );

        users.setCurrentUserAccountIDForAllThreads( admin );
        // The administrator must be current again to change the folder's permissions.
        shared.getFolderPermissions().addPermission( 6, user, false );

        users.setCurrentUserAccountIDForAllThreads( user );
        // Same resource and same request; only the permission changed, and PUT is now allowed.
        assertTrue( report.authorise( request, Request.Method.PUT, null ) );
    }
}
