package com.inet.report.setupwizard.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.samples.steps.SampleReportsSetupStep;
import com.inet.report.setupwizard.steps.userdatamigration.AppFolderLocator;
import com.inet.report.setupwizard.steps.userdatamigration.UserDataMigrationStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInFileIO;
import com.inet.webserver.WebServerPlugin;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the migration steps of the setup on a temporary configuration, home folder and installation folder.
 */
public class MigrationStepsTest
{
    @TempDir
    static Path folder;

    /**
     * Starts the server on a configuration whose data lies in its own folder, with a home folder that holds the app
     * folders of an old version.
     * @throws Exception if the start fails
     */
    @BeforeAll
    static void configure() throws Exception
    {
        System.setProperty( "user.home", Files.createDirectories( folder.resolve( "home" ) ).toString() );
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Properties config = new Properties();
        config.setProperty( "AppDataPath", Files.createDirectories( folder.resolve( "data" ) ).toString() );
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
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * The user data of the old app folder moves into the persistence folder; afterwards nothing is pending.
     * @throws Exception if the test fails
     */
    @Test
    public void userDataMovesIntoPersistence() throws Exception
    {
        UserDataMigrationStep step = new UserDataMigrationStep( new ProxySetupMetaDataInFileIO( folder.resolve( "install" ) ) );
        Path oldUsers = new AppFolderLocator().resolveAppFolder().resolve( "Users" );
        assertFalse( step.hasPendingTasks() );
        Files.createDirectories( oldUsers.resolve( "anna" ) );
        Files.writeString( oldUsers.resolve( "anna/secret" ), "old" );
        assertTrue( step.hasPendingTasks() );

        step.execute( new EmptyStepConfig(), Collections.emptyMap() );
        Path moved = Persistence.getInstance().getPersistenceFolder().resolve( "Users/anna/secret" );
        assertEquals( "old", Files.readString( moved ) );
        assertFalse( Files.exists( oldUsers ) );
        assertFalse( step.hasPendingTasks() );
    }

    /**
     * The sample reports the installer put into the installation folder move into the persistence folder; the folder
     * of the installation is removed, so the step is done.
     * @throws Exception if the test fails
     */
    @Test
    public void sampleReportsMoveFromInstallationIntoPersistence() throws Exception
    {
        Path install = Files.createDirectories( folder.resolve( "install/samplereports/feature" ) ).getParent().getParent();
        Files.writeString( install.resolve( "samplereports/feature/chart.rpt" ), "report" );
        com.inet.report.setupwizard.steps.samplereports.SampleReportsSetupStep step =
            new com.inet.report.setupwizard.steps.samplereports.SampleReportsSetupStep( install, false );
        assertTrue( step.hasPendingTasks() );

        step.execute( new EmptyStepConfig(), Collections.emptyMap() );
        Path copied = Persistence.getInstance().getPersistenceFolder().resolve( "samplereports/feature/chart.rpt" );
        assertEquals( "report", Files.readString( copied ) );
        assertFalse( step.hasPendingTasks() );
    }

    /**
     * Without a licence for Drive the step of the samples plugin has nothing to do: the sample reports are not copied
     * into Drive.
     */
    @Test
    public void driveSamplesNeedDriveLicence()
    {
        assertFalse( new SampleReportsSetupStep().hasPendingTasks() );
    }
}
