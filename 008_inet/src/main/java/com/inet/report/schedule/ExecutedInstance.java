package com.inet.report.schedule;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;

import java.util.Properties;

/**
 * Stores data connected to the execution of a report instance.<br>
 * For each given set of properties there is an execution instance that
 * executes the report using this set.
 */
public final class ExecutedInstance {

    /**
     * The key of the generated report.
     */
    private ReportCacheKey key;

    /**
     * A key set from outside. If none is set, a new key is created from the properties.
     */
    private ReportCacheKey cacheKey;

    /**
     * The properties used for executing this report.
     */
    private final Properties properties;

    /**
     * The values for dynamic variables.
     */
    private Properties dynamicProperties;

    /**
     * The underlying execution report object.
     */
    private final ExecutedReport report;

    /**
     * This flag is set, when the report was successfully processed during
     * generation of this instance.
     */
    private boolean processed;


    /**
     * Creates a new instance of ExecutedInstance. This is used to construct the default instance.
     * @param report The underlying execution report object.
     */
    ExecutedInstance( ExecutedReport report ) {
        this.report = report;
        // The report properties are copied so that the marker added below never changes the shared
        // report settings.
        properties = (Properties)report.getReport().getProperties().clone();
        // This marker is set on every instance, so it is also part of the properties that
        // createKey builds the cache key from.
        properties.put( "getscheduleinprocessreport", "true" );
    }

    /**
     * Creates a new instance of ExecutedInstance. This is used to build an instance using additional values.
     * @param report The underlying execution report object.
     * @param properties Contains values for variables; the keys are added in lower case.
     */
    ExecutedInstance( ExecutedReport report, Properties properties ) {
        this.report = report;
        this.properties = (Properties)report.getReport().getProperties().clone();
        // The keys are copied into an array first, so the loop never iterates the caller's live
        // key set.
        Object[] keys = properties.keySet().toArray();
        for( int i = 0; i < keys.length; i++ ) {
            // Keys are stored in lower case while values are read with the original key, so "Year"
            // and "year" both end up under "year". If two keys differ only in case, the later one
            // wins.
            this.properties.put( keys[i].toString().toLowerCase(), properties
                    .getProperty( keys[i].toString() ) );
        }
        // The dynamic values keep their original key case, unlike the merged properties.
        dynamicProperties = (Properties)properties.clone();
        this.properties.put( "getscheduleinprocessreport", "true" );
    }

    /**
     * Get the cache key associated with this object.
     * @return The cache key.
     */
    ReportCacheKey getKey() {
        // The key is built once and cached, so later changes to cacheKey or the properties do not
        // affect it.
        if( key == null ) {
            // If createKey returns null after a ReportException, this line throws
            // NullPointerException.
            key = createKey().create( false );
        }
        return key;
    }

    /**
     * Get the key associated with this object. If no key was set, a new one is created from the properties.
     * @return The key for this instance.
     */
    ReportCacheKey createKey() {
        // If the key is already set, there is nothing to do.
        if( cacheKey != null ) {
            return cacheKey;
        }
        Cache cache = Cache.getCache();
        try {
            // If key creation fails, the fallback returns cacheKey, which is always null at that
            // point.
            return cache.createKey( properties, Scheduler.getInstance().getPropertiesChecker(), null );
        } catch( ReportException e ) {
            return cacheKey;
        }
    }

    /**
     * Set a cache key for this instance.
     * @param cacheKey The cache key to set.
     */
    void setCacheKey( ReportCacheKey cacheKey ) {
        this.cacheKey = cacheKey;
    }

    /**
     * Get the properties associated with this instance.
     * @return Properties used for executing this instance.
     */
    public Properties getProperties() {
        // A copy is returned, so callers cannot change the properties used for the cache key.
        return (Properties)properties.clone();
    }

    /**
     * Get the element that spans all reports that have the same instance data.
     * @return The parent element.
     */
    ExecutedReport getReport() {
        return report;
    }

    /**
     * Get the values given for dynamic variables.
     * @return Properties containing the values.
     */
    public Properties getDynamicProperties() {
        // Only instances built with explicit properties have dynamic values; the default instance
        // returns null here.
        if( dynamicProperties == null ) {
            return null;
        }
        return (Properties)dynamicProperties.clone();
    }

    /**
     * This method indicates, if the instance was completely executed.
     * @return <code>true</code> if the instance was executed successfully.
     */
    boolean isProcessed() {
        return processed;
    }

    /**
     * Set the flag that an instance was completely executed.
     * @param processed Indicator, if the instance was completely processed.
     */
    void setProcessed( boolean processed ) {
        this.processed = processed;
    }

}
