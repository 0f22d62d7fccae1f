package com.inet.report.schedule;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * An <code>ExecutedIstance</code> represents a report data instance. E.g., the parameter set,
 * the output type and all properties.<p>
 */
public class ExecutedInstance {

    private ReportCacheKey reportCacheKey;
    private ReportCacheKey defaultCacheKey;
    private final ExecutedReport report;
    private final Properties props;
    private Properties dynamicProperties;
    /** The report instances that are already created. A collection of string. */
    private List<String> executedKeys = new ArrayList<String>();

    /**
     * Creates a new instance for the report.
     * 
     * @param report the report
     */
    ExecutedInstance(ExecutedReport report) {
        this.report = report;
        // The report's properties are cloned, so setting the flag below never alters the report's
        // own properties.
        props = (Properties)report.getReport().getProperties().clone();
        props.put("getscheduleinprocessreport", "true");
    }

    /**
     * Clones the properties from report and overrides them with the values from <code>props</code>
     * 
     * @param report the report
     * @param props the instance
     */
    ExecutedInstance(ExecutedReport report, Properties props) {
        this.report = report;
        this.props = (Properties)report.getReport().getProperties().clone();
        
        Object[] keys = props.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            // keys are stored in lower case
            this.props.put(keys[i].toString().toLowerCase(), props.getProperty(keys[i].toString()));
        }

        // The caller's values are kept as given, with their original key case. This copy is taken
        // before the flag is added, so it never holds the flag.
        this.dynamicProperties = (Properties)props.clone();
        // The flag is put after the overrides, so it is always "true" whatever the caller passed.
        this.props.put("getscheduleinprocessreport", "true");
    }

    /**
     * Get the default cache key with no parameters
     */
    ReportCacheKey getDefaultCacheKey() {
        // The default key is computed once and reused on later calls.
        if (defaultCacheKey == null) {
            defaultCacheKey = createCacheKey().create(false);
        }
        return defaultCacheKey;
    }

    /**
     * Until setReportCacheKey is called, each call builds a new key that is not stored. If
     * building fails with a ReportException, the stored key is returned, which is null at that
     * point.
     */
    ReportCacheKey createCacheKey() {
        if (reportCacheKey == null) {
            Cache reportCache = Cache.getCache();
            try {
                return reportCache.createKey(props, Scheduler.getInstance().getPropertiesChecker(), null);
            } catch (ReportException e) {
                // ignored, the current key is returned
            }
        }
        return reportCacheKey;
    }
    
    /**
     * Sets the cache key.
     * 
     * @param reportCacheKey the cache key
     */
    void setReportCacheKey(ReportCacheKey reportCacheKey) {
        this.reportCacheKey = reportCacheKey;
    }
    
    /**
     * Returns all properties that will be used to generate the report. This properties represents
     * the scheduled values for parameters and so on.
     * 
     * @return the properties
     */
    public Properties getProperties() {
        // A copy is returned, so changes by the caller do not reach the properties used for
        // generation.
        return (Properties)props.clone();
    }

    /**
     * The report for which this <code>ExecutedInstance</code> is created.
     * 
     * @return the report
     */
    ExecutedReport getExecutedReport() {
        return report;
    }

    /**
     * Get all the dynamic properties as a copy
     * 
     * @return Properties
     */
    public Properties getDynamicProperties() {
        // This is null for a default instance, because only the constructor that takes properties
        // sets it.
        if (dynamicProperties == null) {
            return null;
        } else {
            return (Properties)dynamicProperties.clone();
        }
    }

    boolean hasExecutedKey(String key) {
        // The lookup is a linear scan over the keys in the order they were added. Adding the same
        // key twice keeps both entries.
        return executedKeys.contains(key);
    }

    void addExecutedKey(String key) {
        executedKeys.add(key);
    }

}
