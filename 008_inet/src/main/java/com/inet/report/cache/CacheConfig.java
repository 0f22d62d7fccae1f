package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ReportConfig;
import com.inet.report.ReportKeyFactory;
import com.inet.report.config.Configuration;

import java.io.File;

/**
 * Holds the cache settings as static state, so one configure call applies to the whole process; a
 * later call overwrites the previous values.
 */
public class CacheConfig
{
    private static boolean reloadOnNewRequest;
    /**
     * Default of 15 * 60000 = 900000 ms is in effect until configure runs.
     */
    private static int     engineCacheTimeout = 15 * 60000;     //15 minutes
    private static boolean enabled;
    private static int     cacheType;
    private static String  dbDriverClass;
    private static String  dbUrl;
    private static String  dbUsername;
    private static String  dbPassword;
    private static String  hdRootDirectory;
    private static int     hdSubDirectory;

    private CacheConfig( )
    {
        // no instance, static methods only
    }

    /**
     * Evaluates all parameters from the configuration depending on the cache
     * type
     * 
     * @param config the source configuration
     * @param ctype the cache type id
     */
    public static void configure( Configuration config, int ctype )
    {
        // One minute in milliseconds; the configured value is in minutes and is scaled by this.
        int timeout = 60000;
        cacheType = ctype;
        reloadOnNewRequest = config.get( "ReloadOnNewRequest", "false" ).equals( "true" );
        // Registers "vgen" as an allowed key parameter only when reloads on new requests are
        // enabled, so the flag must be read first.
        ReportKeyFactory.addAllowedKeyParameter( "vgen", reloadOnNewRequest );
        // The value "EngineCacheTimeout" should be set in minutes
        engineCacheTimeout = timeout * ReportConfig.getInt( "EngineCacheTimeout", 15 );
        // Negative configured minutes collapse to 0, so the timeout is never below zero after
        // configure.
        if( engineCacheTimeout <= 0 )
        {
            engineCacheTimeout = 0;
        }
        switch( cacheType )
        {
            // Type 1 reads the database connection settings; other types leave these fields as
            // they were.
            case 1 :
                dbDriverClass = config.get( "cache.db.driverclass" );
                dbUrl = config.get( "cache.db.url" );
                dbUsername = config.get( "cache.db.username" );
                dbPassword = config.get( "cache.db.password" );
                break;

            case 2 :
                // The default empty string and trim make a missing or blank setting take the
                // temp-directory branch below.
                hdRootDirectory = config.get( "cache.hd.root_directory", "" ).trim();
                if( hdRootDirectory.length() == 0 )
                {
                    // no directory configured: use a sub directory of the temp directory
                    try
                    {
                        // Creating a temp file is only a way to locate the temp directory; the
                        // file itself is deleted right after.
                        File tempFile = File.createTempFile( "tmp", null );
                        File newDir = new File( tempFile.getParentFile(), "cc_cache" );
                        tempFile.delete();
                        newDir.mkdirs();
                        hdRootDirectory = newDir.getPath();
                    }
                    catch( Throwable t )
                    {
                        // On failure the root directory stays empty and configure still completes.
                        BaseUtils.printStackTrace( t );
                    }
                }
                // Read through ReportConfig, not the passed configuration, like the timeout.
                hdSubDirectory = ReportConfig.getInt( "cache.hd.sub_directory", 0 );
                break;
            default :
                break;
        }
    }

    /**
     * Gets the info, if cache reload on new request.
     * 
     * @return true, if cache reload on new request
     */
    public static boolean isReloadOnNewRequest( )
    {
        return reloadOnNewRequest;
    }

    /**
     * Gets the engine cache timeout.
     * 
     * @return the engine cache timeout
     */
    public static int getEngineCacheTimeout( )
    {
        return engineCacheTimeout;
    }

    /**
     * Sets the engine cache timeout.
     * 
     * @param engineCacheTimeout the timeout in milliseconds
     */
    public static void setEngineCacheTimeout( int engineCacheTimeout )
    {
        // Takes milliseconds directly and bypasses the clamp to zero done in configure.
        CacheConfig.engineCacheTimeout = engineCacheTimeout;
    }

    /**
     * Gets the db driver class.
     * 
     * @return the db driver class
     */
    public static String getDbDriverClass( )
    {
        return dbDriverClass;
    }

    /**
     * Gets the db url.
     * 
     * @return the db url
     */
    public static String getDbUrl( )
    {
        return dbUrl;
    }

    /**
     * Gets the db username.
     * 
     * @return the db username
     */
    public static String getDbUsername( )
    {
        return dbUsername;
    }

    /**
     * Gets the db password.
     * 
     * @return the db password
     */
    public static String getDbPassword( )
    {
        return dbPassword;
    }

    /**
     * Gets the info, if cache is enabled.
     * 
     * @return true, if is cache enabled
     */
    public static boolean isEnabled( )
    {
        return enabled;
    }

    /**
     * Gets the hd root directory
     * 
     * @return the hd root directory
     */
    public static String getHdRootDirectory( )
    {
        return hdRootDirectory;
    }

    /**
     * Gets the cache digit for the hd sub directory.
     * 
     * @return the digit for the hd sub root directory
     */
    public static int getHdSubDirectory( )
    {
        return hdSubDirectory;
    }

    /**
     * Gets the cache type.
     * 
     * @return cache type
     */
    public static int getCacheType( )
    {
        return cacheType;
    }

    /**
     * Sets the cache type.
     * 
     * @param cacheType the cache type id
     */
    public static void setCacheType( int cacheType )
    {
        CacheConfig.cacheType = cacheType;
    }

    /**
     * Returns the name of the cache type by given identifier. The identifier
     * could be obtained by {@link #getCacheType()}.
     * 
     * @param type the cache type id
     * @return the name of the cache type
     */
    public static String getCacheTypeName( int type )
    {
        // Ids 0 to 3 have names; any other id yields a message string instead of an exception.
        switch( type )
        {
            case 0 :
                return "Memory Cache";
            case 1 :
                return "Database Cache";
            case 2 :
                return "Harddisk Cache";
            case 3 :
                return "External Database Cache";
            default :
                return "Not a valid cache type id: " + type;
        }
    }

}
