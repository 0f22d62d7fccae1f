package com.inet.report.rowsource.cache;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.LicenseKeyChecker;
import com.inet.report.ReportDataHandler;
import com.inet.report.ReportException;
import com.inet.report.RowSourceBase;
import com.inet.report.config.structure.init.UnitNumberInitializer;
import com.inet.config.ConfigKey;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.SizeOfPolicyConfiguration;

/**
 * EHCache implementation of RowSource
 * 
 * 
 */
public class RowSourceEhcache
{
    static
    {
        // The shutdown hook lets ehcache close its stores when the JVM exits. Both properties must
        // be set before any ehcache class is used, which is why this block is static.
        System.setProperty( "net.sf.ehcache.enableShutdownHook", "true" );
        System.setProperty( "net.sf.ehcache.skipUpdateCheck", "true" );
    }

    /**
     * The name of the cache
     */
    private static final String CACHE_NAME = "ReportDataCache";

    private static Cache cache;

    /**
     * force value size at start
     */
    private static final ConfigValue<Integer> HEAP_SIZE = new ConfigValue<Integer>( ConfigKey.ROWSOURCE_CACHE_HEAP_SIZE )
    {
        @Override
        protected void setValue( String stringValue ) throws IllegalArgumentException
        {
            super.setValue( stringValue );
            // Sizes are in megabytes. A value of 0 or less becomes 1 MB, and values above half of
            // maxMemory are capped at half.
            if( get() <= 0 )
            {
                super.setValue( "1" );
            }
            else if( get() > UnitNumberInitializer.maxMemory() / 2 )
            {
                // Half of the available memory
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Row source cache heap to large: " + stringValue );
                }
                super.setValue( String.valueOf( UnitNumberInitializer.maxMemory() / 2 ) );
            }

            // A running cache gets the new heap limit at once. Before the cache exists, the value
            // is only stored and read when the cache is created.
            if( cache != null && get() > 0 )
            {
                // The long literals force long arithmetic, so 4096 MB becomes 4294967296 bytes
                // without int overflow.
                cache.getCacheConfiguration().setMaxBytesLocalHeap( get() * 1024l * 1024l );
            }
        }
    };

    /**
     * force value size at start
     */
    private static final ConfigValue<Integer> DISK_SIZE = new ConfigValue<Integer>( ConfigKey.ROWSOURCE_CACHE_DISK_SIZE )
    {
        @Override
        protected void setValue( String stringValue ) throws IllegalArgumentException
        {
            super.setValue( stringValue );
            // Negative sizes become 0, and 0 means no disk limit is set on the cache.
            if( get() < 0 )
            {
                super.setValue( "0" );
            }

            if( cache != null && get() > 0 )
            {
                cache.getCacheConfiguration().setMaxBytesLocalDisk( get() * 1024l * 1024l );
            }
        }
    };

    /**
     * True when cache is enabled, otherwise false
     */
    private static final ConfigValue<Boolean> CACHE_ENABLED = new ConfigValue<Boolean>( ConfigKey.ROWSOURCE_CACHE_ENABLED )
    {
        @Override
        protected void setValue( String stringValue ) throws IllegalArgumentException
        {
            super.setValue( stringValue );
            if( get() )
            {
                try
                {
                    CacheConfiguration configuration = new CacheConfiguration();
                    configuration.setName( CACHE_NAME );
                    // HEAP_SIZE and DISK_SIZE must already hold their values when the cache is
                    // enabled, because they are read only here.
                    configuration.setMaxBytesLocalHeap( HEAP_SIZE.get() * 1024l * 1024l );
                    if( DISK_SIZE.get() > 0 )
                    {
                        configuration.setMaxBytesLocalDisk( DISK_SIZE.get() * 1024l * 1024l );
                    }
                    SizeOfPolicyConfiguration policy = new SizeOfPolicyConfiguration();
                    // The size calculation walks object graphs to any depth, so large row arrays
                    // are counted in full against the heap limit.
                    policy.setMaxDepth( Integer.MAX_VALUE );
                    configuration.sizeOfPolicy( policy );

                    Cache newCache = new Cache( configuration );
                    CacheManager manager = CacheManager.newInstance();
                    newCache.setCacheManager( manager );
                    newCache.initialise();

                    // The static field is assigned only after initialise succeeds. On failure it
                    // keeps its previous value and reporting goes on without caching.
                    cache = newCache;
                }
                catch( Throwable thr )
                {
                    // could not create the cache, continue without cache
                    BaseUtils.printStackTrace( thr );
                }
            }
            else
            {
                if( cache != null )
                {
                    // Disabling the cache shuts down its whole manager. Setting the field to null
                    // then makes isEnabled return false.
                    cache.getCacheManager().shutdown();
                    cache = null;
                }
            }
        }
    };

    /**
     * Max amount of time in seconds that an element may exist in cache
     */
    private static final ConfigValue<Integer> TIME_TO_LIVE = new ConfigValue<Integer>(
                                                                                      ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE );

    /**
     * Max amount of time in seconds that an element may exist in cache without being accessed before it is considered
     * idle.
     */
    private static final ConfigValue<Integer> TIME_TO_IDLE = new ConfigValue<Integer>(
                                                                                      ConfigKey.ROWSOURCE_CACHE_TIME_TO_IDLE );

    /**
     * You can't create objects of this class
     */
    private RowSourceEhcache()
    {
        // no instance allowed
    }

    /**
     * @return Returns true when the RowSource cache is enabled, otherwise false
     */
    public static boolean isEnabled()
    {
        // The cache is used only when it is configured on, was created successfully, and the
        // license is a designer or plus version.
        return CACHE_ENABLED.get() && cache != null
            && ( LicenseKeyChecker.getInstance().isDesigner() || LicenseKeyChecker.getInstance().isPlusVersion() );
    }

    /**
     * Create a new DataKey
     * 
     * @param dataHandler the RowSource
     * @return the new datakey
     * @throws ReportException
     */
    public static DataKey createKey( RowSourceBase dataHandler ) throws ReportException
    {
        DataKey key = new DataKey();
        key.init( dataHandler );
        return key;
    }

    /**
     * Is this key in cache
     * 
     * @param key the key
     * @return true when contained, otherwise false
     */
    public static boolean contains( DataKey key )
    {
        // The callers must check isEnabled first, since these methods use the cache field
        // directly.
        return cache.getKeys().contains( key );
    }

    /**
     * put a new key in cache containing the ReportData of the given dataHandler
     * 
     * @param key the key
     * @param dataHandler the ReportData
     */
    public static void put( DataKey key, ReportDataHandler dataHandler )
    {
        DataValue value = new CachedValue();
        value.init( dataHandler );
        Element element = new Element( key, value );
        // Each element gets the idle and live times in seconds that are configured at the moment
        // it is put.
        element.setTimeToIdle( TIME_TO_IDLE.get() );
        element.setTimeToLive( TIME_TO_LIVE.get() );

        cache.put( element );
    }

    /**
     * get a key from the cache
     * 
     * @param key the key
     * @return the DataValue or null when not in cache
     */
    public static DataValue get( DataKey key )
    {
        Element element = cache.get( key );
        if( element != null )
        {
            return (DataValue)element.getValue();
        }
        return null;
    }

    /**
     * remove the given DataKey from the cache
     * 
     * @param key to remove
     */
    public static void remove( DataKey key )
    {
        cache.remove( key );
    }

    /**
     * Delete the key of the RowSourceBase from the cache
     * 
     * @param original the RowSourceBase
     * @throws ReportException
     */
    public static void deleteCacheReportKey( RowSourceBase original ) throws ReportException
    {
        // A fresh key is built from the current report state. It only matches the cached entry if
        // the report has not changed since that entry was put.
        remove( createKey( original ) );
    }
}
