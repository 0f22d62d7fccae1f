package com.inet.report.rowsource.cache;

import com.inet.cache.CacheStrategy;
import com.inet.cache.HardDiskStoreMap;
import com.inet.cache.StoreMap;
import com.inet.config.ConfigValue;
import com.inet.report.GroupedRowSource;
import com.inet.report.ReportException;
import com.inet.report.ReportSettings;
import com.inet.config.ConfigKey;
import com.inet.report.util.DesignerCCBridge;
import com.inet.report.util.EngineUtils;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Stores the values read from the database into a file for re-usage.
 */
public abstract class RowSourceCache {

      private static StoreMap<CacheKey, RowSourceSnapshot> storeMap;

    /**
     * Synchronized view of the store map, shared by concurrent requests.
     */
    private static Map<CacheKey, RowSourceSnapshot>  cacheMap;

    /**
     * A change to the time to live is applied at once to the live store.
     */
    private static final ConfigValue<Integer> timeToLiveConfig = new ConfigValue<Integer>(ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE) {

        @Override
        protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
            super.setValue(strValue);
            if (storeMap != null) {
                storeMap.setTimeout(get(), false);
            }
        }
    };

    private static final ConfigValue<Boolean> enabledConfig = new ConfigValue<Boolean>(ConfigKey.ROWSOURCE_CACHE_ENABLED) {

        @Override
        protected void setValue(@Nullable String strValue) throws IllegalArgumentException {

            super.setValue(strValue);
            if (get()) {
                    // Each switch-on creates a new, empty store using the current time to live.
                    storeMap = new HardDiskStoreMap<CacheKey, RowSourceSnapshot>(null, CacheStrategy.RarelyUsed);
                    storeMap.setTimeout(timeToLiveConfig.get(), false);
                           // All reads and writes go through this synchronized view.
                           cacheMap = Collections.synchronizedMap(storeMap);
            } else if (cacheMap != null) {
                // Switching off empties the store and drops it, so both maps are null afterwards.
                cacheMap.clear();
                cacheMap = null;
                storeMap = null;
            }
        }
    };

   

    /**
     * Check whether the cache is switched on.
     *
     * @return true, if the cache is in use
     */
    public static boolean isEnabled() {
        // Also requires the designer or the plus version, even when the setting is on.
        return enabledConfig.get() && cacheMap != null && (EngineUtils.isDesigner() || DesignerCCBridge.isPlusVersion());
    }

    /**
     * Create a object as Identifier for the RowSouce of a ReportResponseContext. Should be the same for RowSouce that provides the same datas.
     *
     * @param settings the ReportSettings as source
     * @return Identifier of the RowSource
     * @throws ReportException error
     */
    public static CacheKey createKey(ReportSettings settings) throws ReportException {
        CacheKey key = new CacheKey();
        key.capture(settings);
        return key;
    }

    /**
     * Save a new DatabaseResult to cache.
     *
     * @param key Identifier for the stored object
     * @param rowSource the RowSource source
     */
    public static void putEntry(CacheKey key, GroupedRowSource rowSource) {
        // The snapshot is taken when put is called. Later changes to the row source do not reach
        // the cache. Call only while the cache is enabled, because cacheMap is null otherwise.
        RowSourceSnapshot resultCacheEntry = new RowSourceSnapshot();
        resultCacheEntry.capture(rowSource);
        cacheMap.put(key, resultCacheEntry);
    }

    /**
     * Loads a DatabaseResult from the cache.
     *
     * @param key Key to identify the CacheEntry
     * @return The DatabaseResult or null, when the DatabaseResult was evicted from cache or it never was inserted
     */
    public static CacheEntry getEntry(CacheKey key) {
        // Call only while the cache is enabled. Returns null when the entry is missing or was
        // evicted.
        return cacheMap.get(key);
    }

    /**
     * Remove the entry.
     *
     * @param key the key
     */
    public static void removeEntry(CacheKey key) {
        cacheMap.remove(key);

    }

}
