package com.inet.setup.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.designer.util.DesignerPreferences;
import com.inet.lib.util.PreferencesUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.setup.panels.util.JsonCreator;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the mains the installer calls on folders and preferences made here (Java preferences below a temporary folder,
 * never the user's own).
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
public class InstallerToolsTest
{
    @TempDir
    static Path dir;

    @BeforeAll
    static void isolatePreferences() throws Exception
    {
        Files.createDirectories( dir.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.systemRoot", dir.resolve( "system" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "user" ).toString() );
    }

    /**
     * CreatePackageList, started in an installation folder, maps each package of the jars below it to its jar in
     * packages.lst; other files are skipped.
     * @throws Exception if the tool can't run
     */
    @Test
    public void createPackageListMapsPackagesToJars() throws Exception
    {
        Path install = Files.createDirectories( dir.resolve( "install/lib" ) ).getParent();
        try( ZipOutputStream jar = new ZipOutputStream( Files.newOutputStream( install.resolve( "lib/tools.jar" ) ) ) )
        {
            for( String name : new String[] { "META-INF/MANIFEST.MF", "com/example/tools/Tool.class", "com/example/Main.class" } )
            {
                jar.putNextEntry( new ZipEntry( name ) );
                jar.closeEntry();
            }
        }
        Files.writeString( install.resolve( "readme.txt" ), "not a jar" );

        Process process = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-Xmx256m", "-cp",
                                              System.getProperty( "java.class.path" ), CreatePackageList.class.getName(), "core/" )
            .directory( install.toFile() ).redirectErrorStream( true ).start();
        process.getInputStream().transferTo( OutputStream.nullOutputStream() );
        process.waitFor( 60, TimeUnit.SECONDS );
        assertEquals( 0, process.exitValue() );

        Properties packages = new Properties();
        try( FileInputStream in = new FileInputStream( install.resolve( "packages.lst" ).toFile() ) )
        {
            packages.load( in );
        }
        // on this system the jar paths keep the "./" of the folder the tool lists
        assertEquals( 2, packages.size() );
        assertEquals( "core/lib/tools.jar", Path.of( packages.getProperty( "com.example.tools" ) ).normalize().toString() );
        assertEquals( "core/lib/tools.jar", Path.of( packages.getProperty( "com.example" ) ).normalize().toString() );
    }

    /**
     * InstallDatasources imports the data sources of a file into the scope it is given.
     * @throws Exception if the file can't be written
     */
    @Test
    public void installDatasourcesImportsTheFile() throws Exception
    {
        File file = dir.resolve( "LayoutDatasource.xml" ).toFile();
        Files.writeString( file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DataSourceConfigurations>\n"
            + "  <DataSourceConfiguration name=\"LayoutDatasource\">\n"
            + "      <property name=\"" + DataSourceConfiguration.PROPERTY_URL + "\" value=\"jdbc:hsqldb:mem:layout\"/>\n"
            + "  </DataSourceConfiguration>\n</DataSourceConfigurations>\n" );

        InstallDatasources.main( new String[] { file.getPath(), "User" } );

        DataSourceConfiguration imported = DataSourceConfigurationManager.getDataSourceConfiguration( "LayoutDatasource", DataSourceConfigurationManager.USER_PREFERENCES );
        assertEquals( "jdbc:hsqldb:mem:layout", imported.getProperty( DataSourceConfiguration.PROPERTY_URL ) );
    }

    /**
     * CreateDesignerRepository gives the designer a repository if it has none, and keeps one that is set.
     */
    @Test
    public void createDesignerRepositoryKeepsASetRepository()
    {
        CreateDesignerRepository.main( new String[0] );
        assertEquals( "repository.example", DesignerPreferences.getStringPref( "repository", "host", "" ) );
        assertEquals( "demo", DesignerPreferences.getStringPref( "repository", "user", "" ) );

        DesignerPreferences.setStringPref( "repository", "host", "reports.internal" );
        CreateDesignerRepository.main( new String[0] );
        assertEquals( "reports.internal", DesignerPreferences.getStringPref( "repository", "host", "" ) );
    }

    /**
     * RemoveVirtualDirectory removes the block of the named installation from an Apache configuration (no display:
     * without asking) and keeps the original as a backup beside it.
     * @throws Exception if the files can't be read or written
     */
    @Test
    public void removeVirtualDirectoryRemovesTheBlockOfTheInstallation() throws Exception
    {
        Path apache = Files.createDirectories( dir.resolve( "apache" ) );
        Path conf = apache.resolve( "httpd.conf" );
        String original = "Listen 80\n### i-net Clear Reports reports START\nAlias /reports \"/opt/reports\"\n"
            + "### i-net Clear Reports reports END\nServerName localhost\n";
        Files.writeString( conf, original );

        RemoveVirtualDirectory.main( new String[] { conf.toString(), "eng", "reports" } );

        assertEquals( "Listen 80\nServerName localhost\n", Files.readString( conf ) );
        try( Stream<Path> files = Files.list( apache ) )
        {
            List<Path> backups = files.filter( f -> f.getFileName().toString().startsWith( "httpd.conf.backup_" ) ).toList();
            assertEquals( 1, backups.size() );
            assertEquals( original, Files.readString( backups.get( 0 ) ) );
        }
    }

    /**
     * ExportConfiguration writes the properties of a configuration into the setup folder of the web application.
     * @throws Exception if the configuration can't be made or the file read
     */
    @Test
    public void exportConfigurationWritesTheConfigurationIntoTheSetupFolder() throws Exception
    {
        Configuration config = ConfigurationManager.getInstance().create( Configuration.SCOPE_USER, "setupExport" );
        config.put( "listenerPort", "9123" );
        config.flush();
        Path tomcat = dir.resolve( "tomcat" );

        new ExportConfiguration().run( null, new String[] { tomcat.toString(), "User", "setupExport" } );

        Properties exported = new Properties();
        try( FileInputStream in = new FileInputStream( tomcat.resolve( "setup_tmp/WEB-INF/classes/configuration.xml" ).toFile() ) )
        {
            exported.load( in );
        }
        assertEquals( "9123", exported.getProperty( "listenerPort" ) );
    }

    /**
     * AddSampleToRepository adds the sample report folder of an installation to the repository paths of a
     * configuration.
     * @throws Exception if the folder can't be made
     */
    @Test
    public void addSampleToRepositoryAddsTheSampleFolder() throws Exception
    {
        ConfigurationManager.getInstance().create( Configuration.SCOPE_USER, "setupSamples" ).flush();
        Path install = Files.createDirectories( dir.resolve( "samplesinstall" ) );

        new AddSampleToRepository().run( null, new String[] { "User", "setupSamples", install.toString() } );

        String paths = ConfigurationManager.getInstance().get( Configuration.SCOPE_USER, "setupSamples" ).get( "ccrepository.pathlist" );
        assertEquals( install.resolve( "samplereports" ).toUri().toURL() + ";true", paths );
    }

    /**
     * ProcessingCreateConfiguration copies a configuration of the machine under a new name and sets the values the
     * setup collected; too few allowed HTTP requests are raised.
     * @throws Exception if the configuration can't be made
     */
    @Test
    public void createConfigurationCopiesALocalConfiguration() throws Exception
    {
        Configuration source = ConfigurationManager.getInstance().create( Configuration.SCOPE_USER, "setupSource" );
        source.put( "listenerPort", "9124" );
        source.flush();
        HashMap<String, String> values = new HashMap<>();
        values.put( "MaxHttpRequests", "20" );

        new ProcessingCreateConfiguration().run( handler( new ArrayList<>() ), new String[] { "User", "setupCopy", "eng", "CREATE_FROM_LOCAL",
            "User::setupSource", "true", dir.toString(), "false", JsonCreator.createJsonFromMap( values ), "true" } );

        Configuration copy = ConfigurationManager.getInstance().get( Configuration.SCOPE_USER, "setupCopy" );
        assertEquals( "9124", copy.get( "listenerPort" ) );
        assertEquals( "250", copy.get( "MaxHttpRequests" ) );
    }

    /**
     * ProcessingDesignerConfiguration gives the designer a default configuration: without one it imports the
     * properties file that the setup put into its temporary folder as the user's "Default". It runs first: the other
     * jobs make a "Default" configuration, which the designer would take.
     * @throws Exception if the file can't be written
     */
    @Test
    @Order( 1 )
    public void designerConfigurationImportsTheSelectedProperties() throws Exception
    {
        Path install = Files.createDirectories( dir.resolve( "designerinstall/setup_tmp" ) ).getParent();
        Files.writeString( install.resolve( "setup_tmp/designer.properties" ), "listenerPort=9125\n" );
        List<String> messages = new ArrayList<>();

        new ProcessingDesignerConfiguration().run( handler( messages ), new String[] { install.toString(), "designer.properties" } );

        assertTrue( messages.get( 0 ).contains( "successfully imported" ), messages.toString() );
        assertEquals( "9125", ConfigurationManager.getInstance().get( Configuration.SCOPE_USER, "Default" ).get( "listenerPort" ) );
        assertEquals( "Default", PreferencesUtils.userRoot().node( "com/inet/designer/crystalclear" ).get( "defaultConfigName", null ) );
    }

    /**
     * A headless import of a file that is no properties file keeps the configuration of that name.
     * @throws Exception if the configuration can't be made
     */
    @Test
    public void invalidImportFileKeepsTheExistingConfiguration() throws Exception
    {
        Configuration config = ConfigurationManager.getInstance().create( Configuration.SCOPE_USER, "setupKeep" );
        config.put( "listenerPort", "9127" );
        config.flush();
        Path file = Files.writeString( dir.resolve( "invalid.properties" ), "listenerPort=\\uZZZZ\n" );

        new ProcessingCreateConfiguration().run( handler( new ArrayList<>() ), new String[] { "User", "setupKeep", "eng", "CREATE_FROM_PROPS",
            file.toString(), "true", dir.toString(), "false", JsonCreator.createJsonFromMap( new HashMap<>() ), "true" } );

        assertEquals( "9127", ConfigurationManager.getInstance().get( Configuration.SCOPE_USER, "setupKeep" ).get( "listenerPort" ) );
    }

    /**
     * ProcessingImportDatasources names the drivers of the old database DLLs in a configuration, so that the import
     * checker takes the settings of these drivers out of the configuration (to offer them as data sources).
     * @throws Exception if the configuration can't be made
     */
    @Test
    public void importDatasourcesTakesTheDriverSettingsOfTheDlls() throws Exception
    {
        Configuration config = ConfigurationManager.getInstance().create( Configuration.SCOPE_USER, "setupDlls" );
        config.put( "odbc_sun.url", "jdbc:odbc:sales" );
        config.put( "listenerPort", "9126" );
        config.flush();

        new ProcessingImportDatasources().run( handler( new ArrayList<>() ), new String[] { "User", "setupDlls", "eng", dir.toString() } );
        // the checker runs on the event thread
        SwingUtilities.invokeAndWait( () -> {} );

        config = ConfigurationManager.getInstance().get( Configuration.SCOPE_USER, "setupDlls" );
        assertEquals( null, config.get( "odbc_sun.url" ) );
        assertEquals( null, config.get( "pdsodbc.dll" ) );
        assertEquals( "9126", config.get( "listenerPort" ) );
    }

    /**
     * A process handler of the installer that keeps the output of the jobs.
     * @param messages receives the output
     * @return the handler
     */
    private static AbstractUIProcessHandler handler( List<String> messages )
    {
        return (AbstractUIProcessHandler)Proxy.newProxyInstance( InstallerToolsTest.class.getClassLoader(), new Class<?>[] { AbstractUIProcessHandler.class }, ( proxy, method, args ) -> {
            if( method.getName().equals( "logOutput" ) )
            {
                messages.add( (String)args[0] );
            }
            return null;
        } );
    }
}
