package com.inet.report.setupwizard.steps.userdatamigration;

import com.inet.classloader.BaseLocator;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Class for finding the location of the app folder in which user data was stored before.
 */
public class AppFolderLocator {

    /**
     * Returns the path to the app folder of the current plugin and configuration, creating it if needed.
     */
    public Path resolveAppFolder() throws IOException

    {
        String pluginId = ServerPluginManager.getInstance().getCorePluginId();
        if( pluginId == null )
        {
            pluginId = "Default";
        }
        Configuration conf = ConfigurationManager.getInstance().getCurrent();
        // Example: a configuration named "my conf" becomes "my#32conf" here, because the space has
        // no numeric value and is written as its char code 32.
        String postfix = ConfigurationManager.getScopeName( conf.getScope() )
                + "_" + normalizeName( conf.getName(), false );
        String appFolderName = pluginId + "_" + postfix;
        Path appFolder = findBaseFolder().resolve( appFolderName );

        // The first check fails both when the folder is missing and when it exists but is not
        // writable; in the second case createDirectory throws an IOException.
        if( !isWritableDirectory( appFolder ) )
        {
            // If the app folder does not exist create it manually.
            Files.createDirectory( appFolder );
        }

        if( !isWritableDirectory( appFolder ) )
        {
            throw new IllegalStateException( "app folder '" + appFolder + "' could not be created" );
        }
        return appFolder;
    }

    /**
     * Locates a writable base folder for the app folders.
     *
     * @return The path of the base folder.
     */
    public static Path findBaseFolder()
    {
        // APPDATA is the default
        Path base = resolveWritableFolder( System.getenv( "APPDATA" ), "i-net software" );

        // use user home if needed
        if( base == null )
        {
            base = resolveWritableFolder( System.getProperty( "user.home" ), ".i-net software" );
        }

        // Search below installation directory
        if( base == null )
        {
            try
            {
                File home = IOFunctions.getFile( BaseLocator.getBaseDirectory().getURL() );
                // Inside a servlet container the base directory sits under "webapps", so its
                // parent is tried first to keep the data outside the deployed application.
                if( "webapps".equalsIgnoreCase( home.getParentFile().getName() ) )
                {
                    base = resolveWritableFolder( home.getParent(), ".persistence" );
                }
                if( base == null )
                {
                    base = resolveWritableFolder( home.toString(), ".persistence" );
                }
            }
            catch( Exception e )
            {
                if(  LogManager.getConfigLogger().isWarning() )
                {
                    LogManager.getConfigLogger().warn( e );
                }
            }
        }
        if( base == null )
        {
            // Also reached when the block above threw, for instance because the base directory has
            // no parent.
            base = resolveWritableFolder( BaseLocator.getBaseDirectory().getAbsolutePath(), ".persistence" );
        }

        // Windows only base folder
        if( base == null )
        {
            base = resolveWritableFolder( System.getenv( "ProgramData" ), "i-net software" );
        }

        // folder .persistence in the working directory
        if( base == null )
        {
            base = resolveWritableFolder( System.getProperty( "user.dir" ), ".persistence" );
        }

        // finally use the temp
        if( base == null )
        {
            base = resolveWritableFolder( System.getProperty( "java.io.tmpdir" ), "i-net-software" );
        }

        if( base == null )
        {
            // Reached only when every candidate folder, including the temp directory, could not be
            // used.
            throw new IllegalStateException( "no usable directory found" );
        }

        return base;
    }

    private static boolean isWritableDirectory( Path appFolder )
    {
        return Files.isDirectory( appFolder ) && Files.isWritable( appFolder );
    }

    /**
     * Returns second resolved against first, creating it if needed; returns null when first is
     * null or empty, is not a writable directory, or the child cannot be created or written.
     */
    private static Path resolveWritableFolder( String first, String secound )
    {
        try
        {
            Path base = null;
            if( first != null && !first.isEmpty() )
            {
                base = Paths.get( first );
                if( !isWritableDirectory( base ) )
                {
                    // parent is not a writable directory
                    base = null;
                }
                if( base != null )
                {
                    base = base.resolve( secound );
                    // Only one level is created, because the parent was checked above and must
                    // already exist.
                    if( !Files.isDirectory( base ) )
                    {
                        // create missing folder
                        Files.createDirectory( base );
                    }
                    if( !isWritableDirectory( base ) )
                    {
                        base = null;
                    }
                }
            }
            return base;
        }
        catch( IOException e )
        {
            // Ignore exception, because it is handled by returning null
            return null;
        }
    }

    /**
     * Replaces every character that is not an ASCII letter or digit by '#' and its numeric value.
     *
     * @param name name to clean up
     * @param mode if true, such characters are dropped instead
     * @return the clean name
     */
    private static String normalizeName( String name, boolean mode )
    {
        StringBuilder b = new StringBuilder();
        for( int i = 0; i < name.length(); i++ )
        {
            char c = name.charAt( i );
            if( (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') )
            {
                b.append( c );
                continue;
            }
            if( !mode )
            {
                b.append( '#' );
                // Characters with a numeric value, such as some non-ASCII digits, write that
                // value; all others write their UTF-16 code. Example: '-' gives "#45".
                int digit = Character.getNumericValue( c );
                b.append( digit >= 0 ? digit : (int)c );
            }
        }
        return b.toString();
    }
}
