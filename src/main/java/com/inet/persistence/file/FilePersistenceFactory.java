package com.inet.persistence.file;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * This class creates {@link FilePersistence} instances
 *
 */
public class FilePersistenceFactory
{

    /**
     * The time at which the temporary configuration copy was first used. It is shared by all factories of this server
     * instance.
     */
    private static long tempCopyTime;

    /**
     * A default application name. Might be null and therefore the name get received from the current configuration.
     */
    protected static String defaultAppName = null;

    private String appFolderName;

    private Path persistenceFolder;

    private String appDataPath;

    /**
     * Create a {@link FilePersistenceFactory} for a config name. The configName must be prepended with the scope, e.g.
     * "User/myConfig".
     *
     * @param configName name of the config to which the {@link FilePersistenceFactory} should be created.
     * @return the {@link FilePersistenceFactory} of the config
     * @throws IOException on IO errors
     */
    public static FilePersistenceFactory createFilePersistenceFactory( String configName ) throws IOException
    {
        // A preset default name wins over the core plugin id; without either the factory cannot
        // build a folder name and fails.
        String coreName = defaultAppName;
        if( coreName == null )
        {
            coreName = ServerPluginManager.getInstance().getCorePluginId();
        }
        if( coreName == null )
        {
            throw new IllegalStateException( "Core plugin is not set" + ServerPluginManager.getDiagnostic() );
        }
        Configuration config;
        String scopeName;
        String cName;
        if( configName != null )
        {
            // The name must contain a scope prefix; only the first '/' splits, so "User/a/b" gives
            // scope "User" and name "a/b".
            int i = configName.indexOf( '/' );
            if( i < 0 )
            {
                throw new IllegalArgumentException(
                    "The configuration name must be in the format scope/name, e.g. User/myConfig: " + configName );
            }
            scopeName = configName.substring( 0, i );
            cName = configName.substring( i + 1 );
            config = ConfigurationManager.getInstance().get( configName );
        }
        else
        {
            // Without a name, the current configuration supplies scope and name; this branch
            // assumes getCurrent() is not null.
            config = ConfigurationManager.getInstance().getCurrent();
            scopeName = ConfigurationManager.getScopeName( config.getScope() );
            cName = config.getName();
        }
        // A missing configuration leaves the app data path null, which makes getDefaultBasePath
        // fall back to the standard folders.
        String appDataDir = config != null ? config.get( ConfigKey.APP_DATA_PATH.getKey(), null ) : null;
        return new FilePersistenceFactory( coreName, scopeName, cName, appDataDir, LogManager.getConfigLogger() );
    }

    /**
     * Creates a new instance of the file persistence factory.
     *
     * @param appName the applications name
     * @param scopeName name of the configuration scope
     * @param configName the name of the configuration
     * @param appDataDir name of the folder where to store the data
     * @param logger logger to use for the startup
     * @throws IOException if application specific folders can not be created.
     */
    public FilePersistenceFactory( String appName, String scopeName, String configName, String appDataDir,
                                   @Nonnull Logger logger ) throws IOException
    {
        appFolderName = appName;
        appDataPath = appDataDir;
        // Only the temporary copy in scope 4 is treated specially; it gets a time-based folder
        // instead of one named after the configuration.
        boolean isTempConfig =
            Objects.equals( scopeName, ConfigurationManager.getScopeName( 4 ) )
                && Objects.equals( configName, "<temp copy>" );
        if( isTempConfig )
        {
            // The time is static, so every temp-copy factory in this process shares one folder,
            // e.g. "Scope_1700000000000".
            if( tempCopyTime == 0 )
            {
                tempCopyTime = System.currentTimeMillis();
            }
            scopeName += "_" + tempCopyTime;
        }
        else
        {
            // Characters illegal in file names are encoded, so "a:b" becomes "a#58b" and stays
            // distinct from "ab".
            configName = normalizeName( configName, false );
            scopeName += '_' + configName;
        }
        // The final folder name is app, scope and configuration joined by '_', e.g.
        // "core_User_myConfig".
        appFolderName += '_' + scopeName;
        // The folder must exist before the temp cleanup is registered, because the finalizer reads
        // persistenceFolder.
        initFolder( logger );
        if( isTempConfig )
        {
            ShutdownManager.add( new ShutdownFinalizer()
            {

                @Override
                public void onShutdown()
                {
                    try
                    {
                        // The temp persistence folder is removed entirely at shutdown; failures
                        // are only printed, never rethrown.
                        IOFunctions.deleteDir( persistenceFolder );
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace( System.err );
                    }
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public int order()
                {
                    // A high order runs this after other finalizers that may still write into the
                    // folder.
                    return 1000; // delete temp persistence at the end of the shutdown process
                }
            } );
        }
    }

    /**
     * Creates an instance of the persistence for this configuration.
     *
     * @return the persistence instance
     */
    @Nonnull
    public FilePersistence createInstance()
    {
        return new FilePersistence( persistenceFolder.toFile() );
    }

    /**
     * @return the folder which get used the persistency.
     */
    @Nonnull
    public Path getPersistenceFolder()
    {
        return persistenceFolder;
    }

    /**
     * Checks the persistence folder
     *
     * @param logger logger to use for the startup
     * @throws IOException if the persistence can not get initialized
     */
    void initFolder( Logger logger ) throws IOException
    {
        Path path = getDefaultBasePath( true );
        path = path.resolve( appFolderName );
        // Creation is tried only when the folder is missing or not writable; the second check
        // catches a folder that exists but stays read-only.
        if( !isWritableDirectory( path ) )
        {
            Files.createDirectories( path );
        }
        if( !isWritableDirectory( path ) )
        {
            throw new IllegalStateException( "app folder '" + path + "' could not be created" );
        }
        persistenceFolder = path;
        logger.status( "Initializing persistence in folder " + persistenceFolder );
    }

    /**
     * Get from the current configuration the folder where some persistence should be stored.
     * 
     * @param useConfigPath use the configured app data path if set.
     * @return the folder in the persistence.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    public Path getDefaultBasePath( boolean useConfigPath )
    {
        Path result = null;
        String appDataDir = useConfigPath ? appDataPath : null;
        // A blank configured path counts as unset; an invalid or unusable one is logged or dropped
        // and the fallback chain runs instead.
        if( appDataDir != null && !appDataDir.trim().isEmpty() )
        {
            try
            {
                result = Paths.get( appDataDir.trim() );
                if( !isUsableFolder( result ) )
                {
                    result = null;
                }
            }
            catch( Exception e )
            {
                LogManager.getConfigLogger().error( e );
            }
        }
        if( result == null )
        {
            // Candidates are tried in fixed order: ProgramData, APPDATA, user home, the webapps
            // parent or base directory, working directory, then temp; the first usable one wins.
            result = findFolder( System.getenv( "ProgramData" ), "i-net software" );
        }
        if( result == null )
        {
            result = findFolder( System.getenv( "APPDATA" ), "i-net software" );
        }
        if( result == null )
        {
            result = findFolder( System.getProperty( "user.home" ), ".i-net software" );
        }
        if( result == null )
        {
            try
            {
                File baseDir = IOFunctions.getFile( BaseLocator.getBaseDirectory().getURL() );
                // In a servlet container the data goes beside the deployed application rather than
                // inside it, so a redeploy does not remove it.
                if( "webapps".equalsIgnoreCase( baseDir.getParentFile().getName() ) )
                {
                    result = findFolder( baseDir.getParent(), ".persistence" );
                }
                if( result == null )
                {
                    result = findFolder( baseDir.toString(), ".persistence" );
                }
            }
            catch( Exception e )
            {
                if( LogManager.getConfigLogger().isWarning() )
                    LogManager.getConfigLogger().warn( e );
            }
        }
        if( result == null )
        {
            result = findFolder( System.getProperty( "user.dir" ), ".persistence" );
        }
        if( result == null )
        {
            result = findFolder( System.getProperty( "java.io.tmpdir" ), "i-net-software" );
        }
        if( result == null )
        {
            // Reaching here means no candidate was writable, so startup cannot continue.
            throw new IllegalStateException( "no usable directory found" );
        }
        return result;
    }

    @SuppressFBWarnings(value = {"COMMAND_INJECTION",
                                 "PATH_TRAVERSAL_IN"}, justification = "No client parameter are used")
    private Path findFolder( String dirName, String appFolder )
    {
        Path persistenceDir = null;
        try
        {
            if( dirName != null && !dirName.isEmpty() )
            {
                Path path = Paths.get( dirName );
                // A missing or read-only parent yields null so the caller moves to the next
                // candidate.
                if( !isWritableDirectory( path ) )
                {
                    return persistenceDir;
                }
                path = path.resolve( appFolder );
                if( !Files.isDirectory( path ) )
                {
                    Files.createDirectory( path );
                    // Only a folder newly created under ProgramData gets write and modify rights
                    // for the local Users group, inherited by subfolders and files, so other
                    // accounts can use it too.
                    if( dirName.equals( System.getenv( "ProgramData" ) ) && Files.isDirectory( path ) )
                    {
                        try
                        {
                            Runtime.getRuntime().exec( "C:\\Windows\\System32\\icacls.exe \"" + path
                                + "\" /grant *S-1-5-32-545:(OI)(CI)(W,M)" );
                        }
                        catch( IOException e )
                        {
                            LogManager.getConfigLogger().error( e );
                        }
                    }
                }
                // The folder counts only if it and any existing app subfolder are writable.
                persistenceDir = isUsableFolder( path ) ? path : null;
            }
        }
        catch( IOException e )
        {
            persistenceDir = null;
        }
        return persistenceDir;
    }

    private boolean isUsableFolder( Path path )
    {
        if( isWritableDirectory( path ) )
        {
            Path appFolder = path.resolve( appFolderName );
            // A missing app subfolder is fine since initFolder creates it; an existing one must be
            // writable.
            if( Files.exists( appFolder ) )
            {
                return isWritableDirectory( appFolder );
            }
            return true;
        }
        return false;
    }

    private static boolean isWritableDirectory( Path path )
    {
        return Files.isDirectory( path ) && Files.isWritable( path );
    }

    /**
     * convert a configuration name to a folder name.
     * 
     * @param name the name of the configuration name
     * @param stripSpecialChars if true then just strip out any special characters and leave them out. otherwise strip
     *            out the character and append the number of the char in the name. This allows the name to contain some
     *            of the characters that are otherwise not allowed in a file name on some OS (like ":" or "/").
     * @return the folder name normalized
     */
    public static String normalizeName( String name, boolean stripSpecialChars )
    {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < name.length(); i++ )
        {
            char c = name.charAt( i );
            // Letters, digits, space, '-', '_' and '.' pass through unchanged.
            if( (c >= '0' && c <= '9') //
                || (c >= 'A' && c <= 'Z') //
                || (c >= 'a' && c <= 'z') //
                || c == ' ' || c == '-' || c == '_' || c == '.' )
            {
                sb.append( c );
            }
            else if( !stripSpecialChars )
            {
                sb.append( '#' );
                // Digits outside ASCII keep their numeric value; other characters use their code,
                // so '/' becomes "#47".
                int n = Character.getNumericValue( c );
                if( n < 0 )
                {
                    n = c;
                }
                sb.append( n );
            }
        }
        return sb.toString();
    }
}
