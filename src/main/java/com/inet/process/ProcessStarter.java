package com.inet.process;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.http.security.CombinedProvider;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.PreferencesUtils;
import com.inet.logging.LogLevel;
import com.inet.logging.StaticLogger;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistenceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * ProcessStarter is a starter process which creates a sub process. The starter forwards data and is able to restart
 * the sub process.
 */
@InternalApi
public class ProcessStarter
{
    /**
     * Enable if the server runs in debug mode.
     */
    public static final boolean DEBUG = DebugUtils.DEBUG;

    /**
     * parameter for the exitcode that restart the server
     */
    public static final String RESTART_EXITCODE = "restart.exitcode";

    /**
     * The exitvalue for a restart.
     */
    private static final int RESTART_EXITVALUE = 100;

    /**
     * The app data path of the repository
     */
    public static final String APP_DATA_PATH = "AppDataPath";

    /**
     * Name of the update directory.
     */
    public static final String UPDATE_PATH = "pending-update";

    /**
     * Starts the process if neccessary.
     *
     * @param mainClass the main class with the static main() method
     * @param args the command line arguments to start the app
     * @param config if a file system persistence is used this is the path in the preferences to the node with the data
     *            path and the arguments
     * @param corePluginId the id of the core plugin
     * @return true if the internal Process was started. false if this is the internal Process or the debugging is
     *         enabled
     */
    public static boolean start( Class<?> mainClass, String[] args, String config, @Nonnull String corePluginId )
    {
        // Called for its side effect before either process path is taken.
        CombinedProvider.getKeystoreType();
        if( DEBUG )
        {
            // run in the local process
            return false;
        }
        // The sub process is marked by the restart.exitcode system property, which startProcess
        // passes to the child; without it this is the parent.
        if( System.getProperty( RESTART_EXITCODE ) == null )
        {
            // this is the parent process, start the sub process
            startProcess( mainClass, args, config, corePluginId );
            return true;
        }
        // this is the sub process, start a parent check thread
        Thread parentProcessCheck = new Thread( new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    // wait to the parent process to be killed then kill the sub process by itself.
                    while( System.in.read() != -1 )
                    {
                        // just wait for the end of the parent process.
                        Thread.sleep( 100 );
                    }
                }
                catch( Throwable e )
                {
                    e.printStackTrace( System.err );
                }
                System.out.println( "Parent process terminated. Stopping myself!" );
                System.exit( 0 );

            }
        }, "Server Starter Monitor" );
        parentProcessCheck.setPriority( Thread.MIN_PRIORITY );
        parentProcessCheck.setDaemon( true );
        parentProcessCheck.start();

        // register a signal handler to handle the close event
        try
        {
            // Failure to register the handler is only reported; the sub process still runs.
            RestartSignalHandler.registerHandler();
        }
        catch( Throwable e )
        {
            System.err.println( "The signal handler for restarting the sub-proces using SIGTERM is not available." );
        }
        return false;
    }

    /**
     * Starts the subprocess and add a termination hook to stop the sub process if the parent process is terminated by
     * force.
     *
     * @param main the main class with the static main() method
     * @param args the command line arguments to start the app
     * @param config if a file system persistence is used this is the path in the preferences to the node with the data
     *            path and the arguments
     * @param corePluginId the id of the core plugin
     * @throws IllegalStateException declared; if the ConfigurationManager was already initialized the process exits
     */
    private static void startProcess( Class<?> main, String[] args, String config, @Nonnull String corePluginId ) throws IllegalStateException
    {
        // The starter process must not load the configuration; if it already did, it exits with
        // code 1 instead of starting a child.
        if( ConfigurationManager.ISINIT )
        {
            new IllegalStateException( "ConfigurationManager was initialized in starter process." ).printStackTrace( System.err );
            System.exit( 1 );
        }
        // Single element array so the starter thread can hand the process to the shutdown hook.
        Process[] processHolder = new Process[1];
        new Thread( new Runnable()
        {

            @Override
            @SuppressFBWarnings( value = "COMMAND_INJECTION", justification = "No client parameter are used" )
            public void run()
            {
                try
                {
                    List<String> parameters = new ArrayList<>();
                    parameters.add( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java" );
                    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();

                    // The child inherits the JVM options except "exit" and "abort" hooks and the
                    // jdwp debug agent, so a debug port is not opened twice.
                    for( String arg : runtimeMxBean.getInputArguments() )
                    {
                        switch( arg )
                        {
                            case "exit":
                            case "abort":
                                // ignore jvm hooks
                                break;
                            default:
                                if( arg.startsWith( "-agentlib:jdwp=" ) )
                                    // skip the java debug agent
                                    continue;
                                parameters.add( arg );
                                break;
                        }
                    }

                    parameters.add( "-Djava.class.path=" + runtimeMxBean.getClassPath() );

                    parameters.add( "-D" + RESTART_EXITCODE + "=" + RESTART_EXITVALUE );

                    addPreferenceArguments( parameters, config, corePluginId );

                    parameters.add( main.getName() );
                    parameters.addAll( Arrays.asList( args ) );

                    // Pending update files are copied before each launch, including restarts, so a
                    // restart picks them up.
                    applyPendingUpdate();

                    ProcessBuilder builder = new ProcessBuilder( parameters );
                    builder.redirectOutput( redirectTarget( System.out ) );
                    builder.redirectError( redirectTarget( System.err ) );
                    Process process = builder.start();
                    processHolder[0] = process;

                    process.waitFor();
                    // Exit code 100 relaunches the child by calling startProcess again; any other
                    // code ends the starter with that same code.
                    switch( process.exitValue() )
                    {
                        case RESTART_EXITVALUE:
                            // The relaunch registers another shutdown hook and checks the
                            // configuration state again.
                            startProcess( main, args, config, corePluginId );
                            break;

                        default:
                            System.exit( process.exitValue() );
                            break;
                    }
                }
                catch( IOException | InterruptedException e )
                {
                    e.printStackTrace( System.err );
                }
            }
        } ).start();

        Runtime.getRuntime().addShutdownHook( new Thread( new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    Process process = processHolder[0];
                    // Closing the child's stdin ends its stdin read loop, which makes the child
                    // exit; then up to 60 seconds are waited.
                    process.getOutputStream().close();

                    long time = System.currentTimeMillis();
                    // stdin is closed and the sub process shuts down,
                    // we wait until the subprocess is finished or time for shutdown is over.
                    process.waitFor( 60, TimeUnit.SECONDS );
                    System.out.println( "Sub process stopped after: " + ( System.currentTimeMillis() - time ) + " ms" );
                }
                catch( Throwable th )
                {
                    th.printStackTrace( System.err );
                }
            }
        } ) );
    }

    /**
     * Adds the arguments from the preferences persistence.
     *
     * @param arguments the arguments for the <code>java</code> call.
     * @param config if a file system persistence is used this is the path in the preferences to the node with the data
     *            path and the arguments
     * @param corePluginId the id of the core plugin
     */
    private static void addPreferenceArguments( List<String> arguments, @Nullable String config, @Nonnull String corePluginId )
    {
        try
        {
            if( !Persistence.isFilePersistence() )
            {
                // only needed for a file persistence
                return;
            }
            // The clearreports.config system property overrides the config argument.
            String systemArguments = System.getProperty( "clearreports.config" );
            if( systemArguments != null )
            {
                // override config parameter if provided as system property.
                config = systemArguments;
            }
            if( config == null )
            {
                return;
            }
            config = config.trim();
            // config has the form "root/path", e.g. "System/Default": "System" (any case) selects
            // the system root, anything else the user root; without a '/' nothing is added.
            int index = config.indexOf( '/' );
            if( index < 0 )
            {
                return;
            }
            String rootName = config.substring( 0, index );
            String path = config.substring( index + 1 );
            Preferences preferences;
            if( rootName.equalsIgnoreCase( "System" ) )
            {
                preferences = PreferencesUtils.systemRoot();
            }
            else
            {
                preferences = PreferencesUtils.userRoot();
            }

            preferences.sync();
            // open the node of the configurations
            preferences = preferences.node( "/com/inet/report/config/cc" );
            preferences.sync();

            if( preferences.nodeExists( path ) )
            {
                preferences = preferences.node( path );
                preferences.sync();

                String heapMemory = preferences.get( "vm.maxHeapMemory", null );
                if( heapMemory != null && !heapMemory.isEmpty() )
                {
                    try
                    {
                        // The value must be a whole number of megabytes, e.g. "1024" gives
                        // "-Xmx1024m"; non-numeric values are reported and skipped.
                        Integer.parseInt( heapMemory );
                        arguments.add( "-Xmx" + heapMemory + "m" );
                    }
                    catch( Throwable th )
                    {
                        th.printStackTrace( System.err );
                    }
                }

                String language = preferences.get( "vm.user.language", null );
                if( language != null && !language.isEmpty() )
                {
                    arguments.add( "-Duser.language=" + language );
                }

                String country = preferences.get( "vm.user.country", null );
                if( country != null && !country.isEmpty() )
                {
                    arguments.add( "-Duser.country=" + country );
                }

                String argumentsPref = preferences.get( "vm.arguments", null );
                if( argumentsPref != null && !argumentsPref.isEmpty() )
                {
                    // vm.arguments is split on whitespace, so a single argument cannot contain
                    // spaces.
                    String[] argumentsPrefSplitted = argumentsPref.split( "\\s+" );
                    for( String s : argumentsPrefSplitted )
                    {
                        arguments.add( s );
                    }
                }

                if( Persistence.isFilePersistence() )
                {
                    // pass the data path of the persistence to the sub process
                    StaticLogger logger = new StaticLogger( "Config" )
                    {
                        @Override
                        protected void log( LogLevel level, Object message )
                        {
                            if( message instanceof Throwable )
                            {
                                ( (Throwable)message ).printStackTrace( System.err );
                            }
                            else
                            {
                                System.out.println( message );
                            }
                        }
                    };
                    String dataPath = preferences.get( APP_DATA_PATH, null );
                    FilePersistenceFactory persistenceFactory = new FilePersistenceFactory( corePluginId, rootName, path, dataPath, logger );
                    File persistenceFolder = persistenceFactory.getPersistenceFolder().toFile();
                    // The resolved persistence folder is passed as -DAppDataPath so the child uses
                    // the same data folder.
                    arguments.add( "-D" + APP_DATA_PATH + "=" + persistenceFolder.toString() );
                }
            }
        }
        catch( Throwable th )
        {
            th.printStackTrace( System.err );
        }
    }

    @Nonnull
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
    private static ProcessBuilder.Redirect redirectTarget( FilterOutputStream os )
    {
        String path = findRedirectFilePath( os );
        // When the parent's stream was redirected to a file, the child appends to that same file;
        // otherwise it inherits the parent's stream.
        return path == null ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.appendTo( new File( path ) );
    }

    /**
     * Find a file path the System.out or System.err was redirected.
     *
     * @param os the sytem.out or system.err stream
     * @return the full path of the output file
     */
    @Nullable
    private static String findRedirectFilePath( FilterOutputStream os )
    {
        try
        {
            // Reflection walks the chain of wrapped streams down to a FileOutputStream; on newer
            // JVMs this needs java.io opened to the unnamed module, otherwise the catch reports
            // that and returns null.
            Field outField = FilterOutputStream.class.getDeclaredField( "out" );
            outField.setAccessible( true );
            while( true )
            {
                OutputStream value = (OutputStream)outField.get( os );
                if( value instanceof FilterOutputStream )
                {
                    os = (FilterOutputStream)value;
                }
                else if( value instanceof FileOutputStream )
                {
                    Field pathField = FileOutputStream.class.getDeclaredField( "path" );
                    pathField.setAccessible( true );
                    return (String)pathField.get( value );
                }
                else
                {
                    return null;
                }
            }
        }
        catch( Throwable e )
        {
            System.out.println(
                    "Possible redirection of stdout and stderr to a file cannot be detected. Add the following command line parameters if you need the redirection: '--add-opens java.base/java.io=ALL-UNNAMED'" );
            return null;
        }
    }

    /**
     * Apply an update if a updates was downloaded to the pending folder.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
    private static void applyPendingUpdate()
    {
        try
        {
            // get the update directory and the file of the server
            File systemFile = IOFunctions.getFile( ProcessStarter.class.getProtectionDomain().getCodeSource().getLocation() );
            // Updates are applied only when running from a jar; the jar's directory holds the
            // pending-update folder.
            if( !systemFile.getName().endsWith( ".jar" ) )
            {
                // only if started from a jar file
                return;
            }
            File systemDirectory = systemFile.getParentFile();
            File updatePath = new File( systemDirectory, UPDATE_PATH );
            // Get all downloaded files
            File[] files = updatePath.listFiles();
            if( files == null )
            {
                return;
            }
            System.out.println( "Update directory found: " + updatePath );
            for( File file : files )
            {
                // replace the old file with the same name with the update
                File destinationFile = new File( systemDirectory, file.getName() );
                // Only files that replace an existing file are copied; every update file is
                // deleted either way, and then the folder itself.
                if( destinationFile.exists() )
                {
                    System.out.println( "Update found: " + file );
                    try (FileInputStream in = new FileInputStream( file ))
                    {
                        try (FileOutputStream out = new FileOutputStream( destinationFile ))
                        {
                            in.transferTo( out );
                        }
                    }
                    destinationFile.setLastModified( file.lastModified() );
                }
                // remove the update file
                file.delete();
            }
            updatePath.delete();
        }
        catch( Throwable e )
        {
            e.printStackTrace( System.err );
        }
    }

    /**
     * Test if the ProcessStarter is active
     *
     * @return true if the ProcessStarter is used
     */
    public static boolean isProcessStarterRunning()
    {
        try
        {
            // True only when the property holds a whole number, which the starter sets for every
            // child process.
            Integer.parseInt( System.getProperty( RESTART_EXITCODE ) );
            return true;
        }
        catch( Throwable ex )
        {
            return false;
        }
    }
}
