package com.inet.persistence.spi;

import com.inet.annotations.InternalApi;
import com.inet.classloader.BaseLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Provides the configured persistence URI from a system property, an environment variable or the persistence.properties
 * file of the persistence plugin folder.
 *
 */
@InternalApi
@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
public class PersistenceURI
{

    /**
     * Resolved once at class load: system property first, then environment variable, then the
     * properties file.
     */
    private static String persistenceUri = AccessController.doPrivileged( (PrivilegedAction<String>)() ->
    {
        String persistenceUri = System.getProperty( "inet_persistence" );
        if( persistenceUri == null )
        {
            persistenceUri = System.getenv( "inet_persistence" );
            if( persistenceUri == null )
            {
                File file = new File( new File( getPersistenceLibDir() ), "persistence.properties" );
                // A missing file, a load error or an absent key all leave the URI null, which
                // means the default persistence.
                if( file.exists() )
                {
                    Properties properties = new Properties();
                    try( InputStream in = new FileInputStream( file ) )
                    {
                        properties.load( in );
                        persistenceUri = properties.getProperty( "inet_persistence" );
                    }
                    catch( Throwable th )
                    {
                        // unexpected, the file was checked for existence
                    }
                }
            }
        }
        return persistenceUri;
    } );

    /**
     * Get the plugin path
     * 
     * @return the folder with the persistence plugin
     */
    @Nonnull
    public static String getPersistenceLibDir()
    {
        // The path is built as a string with '/' under the base directory.
        return BaseLocator.getBaseDirectoryWithoutInitConfig() + "/plugins/persistence";
    }

    /**
     * Get the persistence URI
     *
     * @return The persistence URI or null for default persistence
     */
    public static String getPersistenceURI()
    {
        return persistenceUri;
    }
}
