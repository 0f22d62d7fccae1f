/*
 * Runs the uninstall launcher and the standalone configuration tool as separate JVM processes. The
 * home folder and the user and system preferences are redirected below a temporary folder, so
 * every configuration they touch stays there. Before each test, two user configurations,
 * User/Default and User/Chosen, are imported from one properties file. Each test then runs the
 * uninstaller with a selected configuration and checks its output log, the install folder and the
 * configurations listed afterwards.
 */
package com.inet.report.plugins;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.report.StandaloneConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the report server's uninstall command in a scratch install folder, with configurations kept in Java preferences
 * below a temporary folder.
 */
public class UninstallerLauncherTest
{
    @TempDir
    Path dir;

    /**
     * Working directory of every child process; it must exist when a process starts.
     */
    private Path install;

    @BeforeEach
    void makeInstallAndConfigurations() throws Exception
    {
        // Creating install/lib and taking its parent gives an install folder that already contains
        // lib.
        install = Files.createDirectories( dir.resolve( "install/lib" ) ).getParent();
        Files.createDirectories( dir.resolve( "system/.systemPrefs" ) );
        // AppDataPath points into the temporary folder, so imported configurations keep their data
        // there.
        Path source = Files.writeString( dir.resolve( "a.properties" ), "AppDataPath=" + dir.resolve( "data" ) + "\n" );
        for( String name : new String[] { "User/Default", "User/Chosen" } )
        {
            // A null config adds no -Dclearreports.config option to the child's command.
            run( null, StandaloneConfiguration.class.getName(), "-importConfig", name, source.toString() );
        }
    }

    /** Runs a main class in its own JVM with the preferences and home below the temporary folder. */
    private String run( String config, String... command ) throws Exception
    {
        // Uses the running JVM's java binary and class path, so the child process sees the same
        // classes as the test.
        List<String> cmd = new ArrayList<>( Arrays.asList( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
                        "-Djava.awt.headless=true", "-Duser.home=" + dir, "-Djava.util.prefs.userRoot=" + dir.resolve( "user" ),
                        "-Djava.util.prefs.systemRoot=" + dir.resolve( "system" ), "-cp", System.getProperty( "java.class.path" ) ) );
        if( config != null )
        {
            cmd.add( "-Dclearreports.config=" + config );
        }
        cmd.addAll( Arrays.asList( command ) );
        // Output and error go to one file, which is overwritten on each run, so each call returns
        // only its own process's output.
        Path log = dir.resolve( "out.txt" );
        Process process = new ProcessBuilder( cmd ).directory( install.toFile() ).redirectErrorStream( true ).redirectOutput( log.toFile() ).start();
        // Waits at most 120 seconds and fails on a hang; the exit code is not checked.
        assertTrue( process.waitFor( 120, TimeUnit.SECONDS ) );
        return Files.readString( log );
    }

    private String configurations() throws Exception
    {
        return run( null, StandaloneConfiguration.class.getName(), "-listConfigurations" );
    }

    @Test
    public void fullUninstallRemovesFolderAndChosenConfiguration() throws Exception
    {
        String out = run( "User/Chosen", UninstallerLauncher.class.getName(), "-full" );
        assertTrue( out.contains( "Uninstall done" ), out );
        assertFalse( Files.exists( install ), out );
        // Recreated because run starts processes in this folder, and ProcessBuilder cannot start
        // one in a missing directory.
        Files.createDirectories( install );
        String list = configurations();
        assertFalse( list.contains( "Chosen" ), list );
        assertTrue( list.contains( "Default" ), list );
    }

    @Test
    public void quietUninstallWithWrongNameUsesProposedDefault() throws Exception
    {
        // "Chosen" lacks the User/ prefix, so the output must show the fallback to User/Default. A
        // quiet uninstall keeps lib and the Chosen configuration.
        String out = run( "Chosen", UninstallerLauncher.class.getName(), "-quiet" );
        assertTrue( out.contains( "Setting current configuration to: User/Default" ), out );
        assertTrue( out.contains( "Uninstall done" ), out );
        assertTrue( Files.exists( install.resolve( "lib" ) ) );
        assertTrue( configurations().contains( "Chosen" ) );
    }
}
