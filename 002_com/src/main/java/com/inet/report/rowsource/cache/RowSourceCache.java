package com.inet.report.rowsource.cache;

import com.inet.report.BaseUtils;
import com.inet.report.LicenseManager;
import com.inet.report.ReportException;
import com.inet.report.ReportRowSource;
import com.inet.report.RowCursor;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.init.UnitNumberInitializer;
import com.inet.report.config.structure.model.ConfigKey;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.SizeOfPolicyConfiguration;

/**
 * A cache for the data of reports.
 */
public class RowSourceCache {

    private static Cache cache;

    static {
        System.setProperty( "net.sf.ehcache.enableShutdownHook", "true" );
        System.setProperty( "net.sf.ehcache.skipUpdateCheck", "true" );
    }

    private final static ConfigValue<Integer> heapSizeMb = new ConfigValue<Integer>(ConfigKey.ROWSOURCE_CACHE_HEAP_SIZE) {
        @Override
        protected void setValue( String value ) throws IllegalArgumentException {
            super.setValue( value );

            // Values of 0 or below become 1 MB. Values above half of
            // UnitNumberInitializer.maxMemory() are capped to that half.
            if( get() <= 0 ) {
                super.setValue( "1" );
            } else if( get() > UnitNumberInitializer.maxMemory() / 2 ) {
                if( BaseUtils.isWarnEnabled() ) {
                    BaseUtils.warning( "Row source cache heap to large: " + value );
                }
                super.setValue( String.valueOf( UnitNumberInitializer.maxMemory() / 2 ) );
            }

            // A running cache picks up the new limit at once. Otherwise the value is read when
            // enabledSetting creates the cache.
            if( cache != null && get() > 0 ) {
                // The product is computed in long. 4096 MB is 4,294,967,296 bytes, which would
                // overflow int.
                cache.getCacheConfiguration().setMaxBytesLocalHeap( get() * 1024L * 1024L );
            }
        }
    };

    private final static ConfigValue<Integer> diskSizeMb = new ConfigValue<Integer>(ConfigKey.ROWSOURCE_CACHE_DISK_SIZE) {
        @Override
        protected void setValue( String value ) throws IllegalArgumentException {
            super.setValue( value );

            // Negative sizes become 0. With 0, no disk limit is set at creation or pushed to a
            // running cache.
            if( get() < 0 ) {
                super.setValue( "0" );
            }

            if( cache != null && get() > 0 ) {
                cache.getCacheConfiguration().setMaxBytesLocalDisk( get() * 1024L * 1024L );
            }
        }
    };

    private final static ConfigValue<Boolean> enabledSetting = new ConfigValue<Boolean>(ConfigKey.ROWSOURCE_CACHE_ENABLED) {
        @Override
        protected void setValue( String value ) throws IllegalArgumentException {
            super.setValue( value );

            if( get() ) {
                try {
                    CacheConfiguration cfg = new CacheConfiguration();
                    cfg.setName( "ReportDataCache" );
                    cfg.setMaxBytesLocalHeap( heapSizeMb.get() * 1024L * 1024L );
                    if( diskSizeMb.get() > 0 ) {
                        cfg.setMaxBytesLocalDisk( diskSizeMb.get() * 1024L * 1024L );
                    }
                    SizeOfPolicyConfiguration sizeOfConfig = new SizeOfPolicyConfiguration();
                    // The sizing walks the whole object graph of each snapshot, so row values
                    // count against the heap limit.
                    sizeOfConfig.setMaxDepth( Integer.MAX_VALUE );
                    cfg.sizeOfPolicy( sizeOfConfig );

                    // The static field is assigned only after initialise() succeeds, so a failed
                    // setup never publishes a half-built cache.
                    Cache cache = new Cache( cfg );
                    cache.setCacheManager( CacheManager.newInstance() );
                    cache.initialise();
                    RowSourceCache.cache = cache;
                } catch( Throwable t ) {
                    // the cache stays disabled if it cannot be initialized
                    BaseUtils.printStackTrace( t );
                }
            } else {
                // Disabling shuts down the cache's manager and clears the field. isEnabled then
                // returns false.
                if( cache != null ) {
                    cache.getCacheManager().shutdown();
                    cache = null;
                }
            }
        }
    };

    private final static ConfigValue<Integer> timeToLive = new ConfigValue<>(ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE);

    private final static ConfigValue<Integer> timeToIdle = new ConfigValue<>(ConfigKey.ROWSOURCE_CACHE_TIME_TO_IDLE);

    /**
     * Check the setting and licensing if the cache is used.
     *
     * @return true if the cache should be used
     */
    public static boolean isEnabled() {
        // The setting, a live cache, and designer mode or the plus version are all required.
        return enabledSetting.get() && cache != null && (LicenseManager.getInstance().isDesignerMode() || LicenseManager.getInstance().isPlusVersion());
    }

    /**
     * Create a new key for a rowsource. This key can be used for store data for this rowsource or for prefetch them.
     *
     * @param source the rowsource of another rowsource with the same data.
     * @return a key which identify the data of that rowsource.
     * @throws ReportException if the report data cannot be accessed
     */
    public static ReportCacheKey2 buildKey( ReportRowSource source ) throws ReportException {
        ReportCacheKey2 key = new ReportCacheKey2();
        key.populate( source );
        return key;
    }

    /**
     * Put a report into the cache.
     *
     * @param key the key instance
     * @param cursor the source for the data itself
     */
    public static void store( ReportCacheKey2 key, RowCursor cursor ) {
        // Callers must check isEnabled first. When the cache is disabled the field is null, and
        // store, lookup and remove throw NullPointerException.
        CacheState snapshot = new RowSnapshot();
        snapshot.capture( cursor );
        Element element = new Element( key, snapshot );
        // Time to idle and time to live are read per element, so new settings apply only to
        // entries stored afterwards.
        element.setTimeToIdle( timeToIdle.get() );
        element.setTimeToLive( timeToLive.get() );
        cache.put( element );
    }

    /**
     * Get the cached data for a key.
     *
     * @param key the key to check
     * @return the cached data for that key if it exists, else null.
     */
    public static CacheState lookup( ReportCacheKey2 key ) {
        Element element = cache.get( key );
        if(element != null) {
            return (CacheState) element.getValue();
        }
        return null;
    }

    /**
     * Remove a key from the cache.
     *
     * @param key the key to remove
     */
    public static void remove( ReportCacheKey2 key ) {
        cache.remove( key );
    }

    /**
     * Removes the cached data of the given rowsource.
     *
     * @param source the rowsource which was changed
     * @throws ReportException if the report data cannot be accessed
     */
    public static void invalidate( ReportRowSource source ) throws ReportException {
        // The key is rebuilt from the current state. An entry is removed only if that state still
        // produces the key it was stored under.
        ReportCacheKey2 key = buildKey( source );
        remove( key );
    }
}
