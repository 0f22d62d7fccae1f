/*
 * Drives the StandaloneConfiguration command line in-process through main, captures what it
 * prints, and checks the result through the configuration and data source managers or by exporting
 * again. Preferences are sent to the shared static temporary folder before any test runs, so each
 * test sees what earlier ones stored. For that reason every test uses its own configuration names
 * and file names. The import tests write a properties file, import it under a scope/name argument,
 * and compare an export of it, minus its timestamp, with the source. The last test starts the tool
 * as a separate JVM and talks over HTTP to the server address it prints.
 */
package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionHolder;
import com.inet.report.permissions.SystemPermissionParser;
import com.inet.report.permissions.SystemPermissions;

/**
 * Runs the command line options of the standalone configuration tool on configurations made here, kept in Java
 * preferences below a temporary folder (never the user's own preferences).
 */
public class StandaloneConfigurationTest
{
    @TempDir
    static Path dir;

    @BeforeAll
    static void isolatePreferences() throws Exception
    {
        // The folder .systemPrefs is created under the future system root before the property
        // points there, so the system preference tree has an existing folder to use.
        Files.createDirectories( dir.resolve( "system/.systemPrefs" ) );
        // Java preferences read these roots when first used, so they are set here, before any test
        // touches a configuration.
        System.setProperty( "java.util.prefs.systemRoot", dir.resolve( "system" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "user" ).toString() );
    }

    /** Runs the tool's main and returns what it printed on both streams. */
    private static String run( String... args ) throws Throwable
    {
        // Both streams are kept so they can be put back, since the tool's messages may go to
        // either of them.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each print reach the buffer at once, and one stream for both outputs
        // keeps the messages in the order printed.
        PrintStream print = new PrintStream( buffer, true, "UTF-8" );
        System.setOut( print );
        System.setErr( print );
        try
        {
            StandaloneConfiguration.main( args );
        }
        finally
        {
            // Restored in finally, so a main that throws does not leave later tests and JUnit
            // writing into the buffer.
            System.setOut( out );
            System.setErr( err );
        }
        // Decoded with the same UTF-8 charset the PrintStream used for writing.
        return buffer.toString( "UTF-8" );
    }

    private static Properties load( Path file ) throws Exception
    {
        Properties props = new Properties();
        try( FileInputStream in = new FileInputStream( file.toFile() ) )
        {
            props.load( in );
        }
        // The timestamp entry is dropped, so two files compare on their settings alone, whether or
        // not either one has a timestamp.
        props.remove( "timestamp" );
        return props;
    }

    /**
     * The system permissions that the tool writes into a configuration are read back with the same user name, also
     * when the name has a character outside ASCII.
     */
    @Test
    public void systemPermissionsKeepNonAsciiUserName()
    {
        // The name holds one letter outside ASCII, so a writer or reader that garbles such
        // characters would yield another holder, and the lookup below would not find the
        // permission.
        PermissionHolder user = new PermissionHolder( "J\u00fcrgen", PermissionHolder.TYPE.USER );
        SystemPermissions permissions = new SystemPermissions();
        permissions.setPermission( user, Permission.MODULE_DATASOURCE, Boolean.TRUE );
        // A round trip: writePermissions serializes the permissions, with null as its second
        // argument, and readPermissions parses that text into a new object.
        SystemPermissions read = SystemPermissionParser.readPermissions( SystemPermissionParser.writePermissions( permissions, null ) );
        assertEquals( Boolean.TRUE, read.getPermission( user, Permission.MODULE_DATASOURCE ) );
    }

    @Test
    public void importListExportImport() throws Throwable
    {
        // Backslashes become slashes because a properties file treats a backslash as an escape; a
        // Windows path such as C:\tmp would read back as C:, a tab, then mp.
        Path source = Files.writeString( dir.resolve( "a.properties" ), "logLevel=3\nlistenerPort=9123\nAppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        // The name argument has the form scope/name, here scope User and name cliTest.
        assertTrue( run( "-importConfig", "User/cliTest", source.toString() ).contains( "successfully imported" ) );
        assertTrue( run( "-listConfigurations" ).contains( "cliTest" ) );

        Path exported = dir.resolve( "exported.properties" );
        run( "-exportConfig", "User/cliTest", exported.toString() );
        assertEquals( load( source ), load( exported ) );

        // A plain import refuses a name that already exists, while the forced import below takes
        // the export under a second name; exporting that one again must still give the source
        // values.
        assertTrue( run( "-importConfig", "User/cliTest", exported.toString() ).contains( "already exists" ) );
        assertTrue( run( "-forceImportConfig", "User/cliTest2", exported.toString() ).contains( "successfully imported" ) );
        Path again = dir.resolve( "again.properties" );
        run( "-exportConfig", "User/cliTest2", again.toString() );
        assertEquals( load( source ), load( again ) );
    }

    @Test
    public void refusesBadFiles() throws Throwable
    {
        Path bad = Files.writeString( dir.resolve( "bad.properties" ), "logLevel=\\uZZZZ\n" );
        assertTrue( run( "-importConfig", "User/bad", bad.toString() ).contains( "Importing failed due to the following problem:" ) );
        assertTrue( run( "-importConfig", "User/bad", dir.resolve( "missing.properties" ).toString() ).contains( "does not exist." ) );
        // A name without a slash has no scope part and is refused with a hint on the expected
        // format.
        assertTrue( run( "-importConfig", "nameWithoutScope", bad.toString() ).contains( "format scope/name" ) );
    }

    @Test
    public void failedForcedImportKeepsOldConfiguration() throws Throwable
    {
        Path source = Files.writeString( dir.resolve( "keep.properties" ), "logLevel=3\nlistenerPort=9124\nAppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        assertTrue( run( "-importConfig", "User/cliKeep", source.toString() ).contains( "successfully imported" ) );
        Path bad = Files.writeString( dir.resolve( "bad2.properties" ), "logLevel=\\uZZZZ\n" );
        // Forcing an unreadable file over an existing name fails; the export below then shows that
        // the stored configuration still holds its original values.
        assertTrue( run( "-forceImportConfig", "User/cliKeep", bad.toString() ).contains( "Importing failed due to the following problem:" ) );
        Path kept = dir.resolve( "kept.properties" );
        run( "-exportConfig", "User/cliKeep", kept.toString() );
        assertEquals( load( source ), load( kept ) );
    }

    /**
     * Storing changed settings of the current configuration keeps that configuration current, with the new values.
     */
    @Test
    public void putKeepsCurrentConfiguration() throws Throwable
    {
        Path source = Files.writeString( dir.resolve( "current.properties" ), "logLevel=3\nAppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        assertTrue( run( "-importConfig", "User/cliCurrent", source.toString() ).contains( "successfully imported" ) );
        // The configuration is made current first, so the test can tell whether put keeps the
        // current one when it stores under the same name.
        ConfigurationManager manager = ConfigurationManager.getInstance();
        Configuration config = manager.get( ConfigurationManager.SCOPE_USER, "cliCurrent" );
        manager.setCurrent( config );
        Properties props = config.getProperties();
        props.setProperty( "logLevel", "2" );
        // The changed values travel in a new configuration of the temporary scope, which put then
        // stores under the user scope name cliCurrent.
        Configuration changed = manager.create( ConfigurationManager.SCOPE_TEMP, "cliCurrentChange" );
        changed.putAll( props );
        manager.put( ConfigurationManager.SCOPE_USER, "cliCurrent", changed );
        assertEquals( "cliCurrent", manager.getCurrent().getName() );
        assertEquals( "2", manager.getCurrent().get( "logLevel" ) );
    }

    @Test
    public void importsDatasource() throws Throwable
    {
        // The input XML is written with the manager's own export, so the tool receives the format
        // it reads.
        DataSourceConfiguration dsc = new DataSourceConfiguration( "cliSource" );
        dsc.addProperty( DataSourceConfiguration.PROPERTY_URL, "jdbc:test://host/db" );
        Path xml = dir.resolve( "sources.xml" );
        DataSourceConfigurationManager.exportDataSourceConfigurations( new DataSourceConfiguration[] { dsc }, xml.toFile() );

        run( "-importDatasource", "User", xml.toString() );
        DataSourceConfiguration imported = DataSourceConfigurationManager.getDataSourceConfiguration( "cliSource", DataSourceConfigurationManager.USER_PREFERENCES );
        assertEquals( "jdbc:test://host/db", imported.getProperty( DataSourceConfiguration.PROPERTY_URL ) );
    }

    /**
     * A forced import replaces the data source of the same name in the scope; the tool starts no server.
     */
    @Test
    public void forceImportsDatasource() throws Throwable
    {
        DataSourceConfiguration dsc = new DataSourceConfiguration( "cliForced" );
        dsc.addProperty( DataSourceConfiguration.PROPERTY_URL, "jdbc:test://host/old" );
        Path xml = dir.resolve( "forced.xml" );
        DataSourceConfigurationManager.exportDataSourceConfigurations( new DataSourceConfiguration[] { dsc }, xml.toFile() );
        run( "-importDatasource", "User", xml.toString() );
        // The same object gets a new URL and is exported over the same file, so the forced import
        // must replace the stored URL for the test to pass.
        dsc.addProperty( DataSourceConfiguration.PROPERTY_URL, "jdbc:test://host/new" );
        DataSourceConfigurationManager.exportDataSourceConfigurations( new DataSourceConfiguration[] { dsc }, xml.toFile() );

        run( "-forceImportDatasource", "User", xml.toString() );
        DataSourceConfiguration imported = DataSourceConfigurationManager.getDataSourceConfiguration( "cliForced", DataSourceConfigurationManager.USER_PREFERENCES );
        assertEquals( "jdbc:test://host/new", imported.getProperty( DataSourceConfiguration.PROPERTY_URL ) );
    }

    /**
     * With -client.ip the tool starts a headless Listener (port 9000 or the next free one, as it prints) whose guest may
     * use the configuration app at the printed address (its host name taken as this machine's loopback): "/public" logs
     * the session in as guest, the configuration module and its service methods answer it; a session without the guest
     * is refused.
     */
    @Test
    public void clientIpServesConfigurationToGuest() throws Exception
    {
        Path config = Files.writeString( dir.resolve( "listener.properties" ), "AppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        // The child JVM uses the java executable of the JVM that runs the tests.
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        // The child gets the same preference roots, a home and temp folder in dir, and a config
        // file with AppDataPath, so these all lie in the temporary folder; error output is merged
        // so the reader below sees every line.
        Process process = new ProcessBuilder( java, "-Djava.awt.headless=true", "-Duser.home=" + dir, "-Djava.io.tmpdir=" + dir,
                                              "-Djava.util.prefs.userRoot=" + dir.resolve( "user" ), "-Djava.util.prefs.systemRoot=" + dir.resolve( "system" ),
                                              "-Dclearreports.configfile=" + config, "-cp", System.getProperty( "java.class.path" ),
                                              StandaloneConfiguration.class.getName(), "-client.ip", "127.0.0.1" ).redirectErrorStream( true ).start();
        try
        {
            BufferedReader out = new BufferedReader( new InputStreamReader( process.getInputStream(), StandardCharsets.UTF_8 ) );
            StringBuilder printed = new StringBuilder();
            Matcher url = null;
            // Reads lines until one matches or the stream ends; the update part runs after the
            // body, so the matching line is also appended before the condition stops the loop.
            for( String line; url == null && (line = out.readLine()) != null; printed.append( line ).append( '\n' ) )
            {
                // Group 1 captures the port and group 2 the path, which starts with /public/.
                url = Pattern.compile( "^http://.*:(\\d+)(/public/.*)" ).matcher( line );
                url = url.find() ? url : null;
            }
            // If the output ends with no address, the failure message is everything the child
            // printed.
            assertTrue( url != null, printed.toString() );
            // Only the port and path are kept from the printed address; the host is replaced by
            // 127.0.0.1.
            String base = "http://127.0.0.1:" + url.group( 1 );
            // The cookie manager keeps the session cookie that /public sets, so the later POST
            // runs in the guest session.
            HttpClient guest = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
            HttpResponse<String> page = guest.send( HttpRequest.newBuilder( URI.create( base + url.group( 2 ) ) ).build(), HttpResponse.BodyHandlers.ofString() );
            assertEquals( 200, page.statusCode(), page.body() );
            assertTrue( page.body().contains( "configApp.js" ), page.body() );
            // A POST with no body to the config_init service method.
            HttpRequest init = HttpRequest.newBuilder( URI.create( base + "/configmanager?method=config_init" ) ).POST( HttpRequest.BodyPublishers.noBody() ).build();
            HttpResponse<String> configurations = guest.send( init, HttpResponse.BodyHandlers.ofString() );
            assertEquals( 200, configurations.statusCode(), configurations.body() );
            // The answer must list the temporary copy as the current configuration.
            assertTrue( configurations.body().contains( "\"name\":\"<temp copy>\",\"current\":true" ), configurations.body() );
            // A fresh client has no session cookie, so this same request comes without the guest
            // and must be answered with 500.
            assertEquals( 500, HttpClient.newHttpClient().send( init, HttpResponse.BodyHandlers.discarding() ).statusCode() );
        }
        finally
        {
            // destroyForcibly is followed by waitFor, so the child has ended before JUnit removes
            // the temporary folder.
            process.destroyForcibly().waitFor();
        }
    }
}
