package com.inet.report.plugins.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.LoggingAppender;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.PortChecker;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.WebServerPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls the service methods of the configuration module through its servlet "/configmanager" of a running server, as a
 * logged-in administrator. The server runs on a temporary configuration; configurations the tests make are stored in the
 * user scope, whose preferences lie in a temporary folder too.
 */
public class ConfigServiceMethodsTest
{

    @TempDir
    static Path folder;

    private static String base;

    /**
     * Starts the server on a temporary configuration.
     *
     * @throws Exception if the start fails
     */
    @BeforeAll
    static void start() throws Exception
    {
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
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
        assertTrue( spm.isPluginLoaded( "configuration" ), spm.getPluginLoadError( "configuration" ) );
        base = "http://127.0.0.1:" + spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS ) + "/configmanager?method=";
        // the module requires a login
        UserManager users = UserManager.getInstance();
        users.setCurrentUserAccountIDForAllThreads( users.createUserAccount( UserAccountType.Administrator, new MutableUserData() ).getID() );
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
     * Calls a service method with a POST request.
     *
     * @param method the name of the method
     * @param data the request data, sent as JSON; null for none
     * @param status the expected HTTP status
     * @return the answer as text
     * @throws Exception if the request fails
     */
    private static String call( String method, Object data, int status ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( base + method ).toURL().openConnection();
        try
        {
            connection.setRequestMethod( "POST" );
            connection.setDoOutput( true );
            connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
            try( OutputStream out = connection.getOutputStream() )
            {
                out.write( (data == null ? "" : new Json().toJson( data )).getBytes( StandardCharsets.UTF_8 ) );
            }
            int code = connection.getResponseCode();
            try( InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream() )
            {
                String answer = in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
                assertEquals( status, code, method + ": " + answer );
                return answer;
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Calls a service method that answers with JSON data.
     *
     * @param method the name of the method
     * @param data the request data
     * @return the answer
     * @throws Exception if the request fails
     */
    private static Map<?, ?> callJson( String method, Object data ) throws Exception
    {
        return new Json().fromJson( call( method, data, 200 ), HashMap.class );
    }

    /**
     * The request data that names a configuration.
     *
     * @param scope the scope
     * @param name the name
     * @return the data, to add more to
     */
    private static Map<String, Object> config( int scope, String name )
    {
        Map<String, Object> data = new HashMap<>();
        data.put( "configScope", scope );
        data.put( "configName", name );
        return data;
    }

    /**
     * The names of the configurations in a scope as config_init lists them.
     *
     * @param scope the scope
     * @return the names
     * @throws Exception if the request fails
     */
    private static List<?> listConfigurations( int scope ) throws Exception
    {
        for( Object s : (List<?>)callJson( "config_init", null ).get( "scopes" ) )
        {
            if( ((Number)((Map<?, ?>)s).get( "scope" )).intValue() == scope )
            {
                return ((List<?>)((Map<?, ?>)s).get( "configs" )).stream().map( c -> ((Map<?, ?>)c).get( "name" ) ).toList();
            }
        }
        return List.of();
    }

    /**
     * The value of a property of a category as config_getcategory reads it.
     *
     * @param request the request data with the configuration and the category
     * @param key the key of the property
     * @return the value
     * @throws Exception if the request fails
     */
    private static Object readValue( Map<String, Object> request, String key ) throws Exception
    {
        Map<?, ?> properties = (Map<?, ?>)callJson( "config_getcategory", request ).get( "properties" );
        for( Object group : properties.values() )
        {
            for( Object property : (List<?>)group )
            {
                if( key.equals( ((Map<?, ?>)property).get( "key" ) ) )
                {
                    return ((Map<?, ?>)property).get( "value" );
                }
            }
        }
        return null;
    }

    /**
     * config_init lists the current configuration, config_getgroups and config_getcategory read its categories (the
     * login category too), config_validateproperties refuses a page width below its minimum and config_saveproperties
     * stores a changed width that config_getcategory reads back.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void listReadValidateSave() throws Exception
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        assertTrue( listConfigurations( current.getScope() ).contains( current.getName() ) );

        Map<String, Object> request = config( current.getScope(), current.getName() );
        Map<?, ?> groups = callJson( "config_getgroups", request );
        assertTrue( ((Map<?, ?>)groups.get( "categories" )).toString().contains( "categorie.txt" ), groups.toString() );
        request.put( "category", "category.login" );
        assertNotNull( callJson( "config_getcategory", request ).get( "properties" ) );
        request.put( "category", "categorie.txt" );
        assertEquals( 600, ((Number)readValue( request, "page.size.width" )).intValue() );

        Properties bad = new Properties();
        bad.setProperty( "page.size.width", "50" );
        request.put( "properties", bad );
        List<?> messages = (List<?>)callJson( "config_validateproperties", request ).get( "validationResult" );
        assertEquals( 1, messages.size(), messages.toString() );
        assertEquals( "Invalid", ((Map<?, ?>)messages.get( 0 )).get( "type" ) );
        assertEquals( "page.size.width", ((Map<?, ?>)messages.get( 0 )).get( "key" ) );

        Properties good = new Properties();
        good.setProperty( "page.size.width", "800" );
        request.put( "properties", good );
        assertEquals( List.of(), callJson( "config_validateproperties", request ).get( "validationResult" ) );
        Map<String, Object> save = config( current.getScope(), current.getName() );
        save.put( "properties", good );
        callJson( "config_saveproperties", save );
        request.remove( "properties" );
        assertEquals( 800, ((Number)readValue( request, "page.size.width" )).intValue() );
    }

    /**
     * A configuration is created, duplicated, renamed and deleted; config_init lists each step, and a second create of
     * the same name is refused.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void createDuplicateRenameDelete() throws Exception
    {
        int user = ConfigurationManager.SCOPE_USER;
        call( "config_createconfiguration", config( user, "made" ), 200 );
        assertTrue( listConfigurations( user ).contains( "made" ) );
        assertTrue( call( "config_createconfiguration", config( user, "made" ), 400 ).contains( "error" ) );

        Map<String, Object> duplicate = config( user, "made" );
        duplicate.put( "newScope", user );
        duplicate.put( "newName", "copy" );
        call( "config_duplicateconfiguration", duplicate, 200 );

        Map<String, Object> rename = config( user, "copy" );
        rename.put( "newName", "renamed" );
        call( "config_renameconfiguration", rename, 200 );
        assertTrue( listConfigurations( user ).containsAll( List.of( "made", "renamed" ) ) );
        assertTrue( !listConfigurations( user ).contains( "copy" ) );

        call( "config_deleteconfiguration", config( user, "made" ), 200 );
        call( "config_deleteconfiguration", config( user, "renamed" ), 200 );
        assertTrue( !listConfigurations( user ).contains( "made" ) && !listConfigurations( user ).contains( "renamed" ) );
    }

    /**
     * An imported configuration (with values) deleted through config_deleteconfiguration is gone from the
     * preferences files that a restart reads; the delete logs no IllegalStateException of the removed node.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void deletedStaysDeleted() throws Exception
    {
        Map<String, Object> imported = config( ConfigurationManager.SCOPE_USER, "dropped" );
        imported.put( "content", "page.size.width=700\n" );
        call( "config_importconfiguration", imported, 200 );
        try( Stream<Path> files = Files.walk( folder.resolve( "prefs" ) ) )
        {
            assertTrue( files.anyMatch( file -> file.endsWith( "dropped" ) ) );
        }
        List<Object> logged = new CopyOnWriteArrayList<>();
        LoggingAppender preparer = event -> logged.add( event.getMessage() );
        LogManager.addLoggingPreparer( preparer );
        try
        {
            call( "config_deleteconfiguration", config( ConfigurationManager.SCOPE_USER, "dropped" ), 200 );
        }
        finally
        {
            LogManager.removeLoggingPreparer( preparer );
        }
        assertTrue( logged.stream().noneMatch( message -> message instanceof IllegalStateException ), logged.toString() );
        try( Stream<Path> files = Files.walk( folder.resolve( "prefs" ) ) )
        {
            assertTrue( files.noneMatch( file -> file.endsWith( "dropped" ) ) );
        }
    }

    /**
     * config_exportaction sends the configuration as properties file, and config_importconfiguration makes a new configuration of it that holds the exported value; a second import under the
     * same name is refused.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void exportImport() throws Exception
    {
        int user = ConfigurationManager.SCOPE_USER;
        call( "config_createconfiguration", config( user, "source" ), 200 );
        Map<String, Object> save = config( user, "source" );
        Properties values = new Properties();
        values.setProperty( "page.size.width", "900" );
        save.put( "properties", values );
        callJson( "config_saveproperties", save );

        String exported = call( "config_exportaction", config( user, "source" ), 200 );
        Properties content = new Properties();
        content.load( new java.io.StringReader( exported ) );
        assertEquals( "900", content.getProperty( "page.size.width" ), exported );

        Map<String, Object> imported = config( user, "imported" );
        imported.put( "content", exported );
        call( "config_importconfiguration", imported, 200 );
        assertTrue( listConfigurations( user ).contains( "imported" ) );
        assertEquals( "900", ConfigurationManager.getInstance().get( user, "imported" ).get( "page.size.width" ) );
        assertTrue( call( "config_importconfiguration", imported, 400 ).contains( "error" ) );
    }

    /**
     * config_initpages lists the configuration pages, config_categoryimage sends the icon of a category and
     * config_asyncvalue answers a select without values with the typed filter text as the only entry.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void pagesImageAsyncValue() throws Exception
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        List<?> pages = (List<?>)callJson( "config_initpages", config( current.getScope(), current.getName() ) ).get( "configPages" );
        assertTrue( !pages.isEmpty() && ((Map<?, ?>)pages.get( 0 )).get( "key" ) != null, String.valueOf( pages ) );

        try( InputStream image = URI.create( base + "config_categoryimage&category=category.login" ).toURL().openStream() )
        {
            assertTrue( image.readAllBytes().length > 0 );
        }

        Map<String, Object> request = config( current.getScope(), current.getName() );
        request.put( "key", "page.size.width" );
        request.put( "filter", "typed" );
        request.put( "blocksize", 10 );
        Map<?, ?> answer = callJson( "config_asyncvalue", request );
        assertEquals( 1, ((Number)answer.get( "totalCount" )).intValue(), answer.toString() );
        assertEquals( "typed", ((Map<?, ?>)((List<?>)answer.get( "values" )).get( 0 )).get( "key" ) );
    }

    /**
     * config_executeaction answers the trial licence action with the popup that asks for the request; license_support_info
     * gathers the addresses of this machine for that request (no licence host is called).
     *
     * @throws Exception if the test fails
     */
    @Test
    public void actionAndSupportInfo() throws Exception
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        Map<String, Object> request = config( current.getScope(), current.getName() );
        request.put( "actionKey", "action.generateTrial" );
        List<?> result = (List<?>)callJson( "config_executeaction", request ).get( "executionResult" );
        assertEquals( "Popup", ((Map<?, ?>)result.get( 0 )).get( "type" ), String.valueOf( result ) );

        try( InputStream info = URI.create( base + "license_support_info" ).toURL().openStream() )
        {
            String text = new String( info.readAllBytes(), StandardCharsets.UTF_8 );
            assertTrue( text.contains( "Detected IP Addresses:" ), text );
        }
    }

    /**
     * The ad hoc theme page's preview (030's LoadThemeCSSPreviewService on the configuration servlet) renders the CSS of
     * the settings it gets.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void adHocThemePreview() throws Exception
    {
        String css = call( "adhoc.loadthemecsspreview", Map.of( "properties", Map.of( "font.family", "Preview Sans" ) ), 200 );
        assertTrue( css.contains( "Preview Sans" ), css );
    }
}
