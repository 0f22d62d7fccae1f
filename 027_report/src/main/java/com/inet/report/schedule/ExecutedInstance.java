package com.inet.report.schedule;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;

import java.util.Properties;

/**
 * Represents a report instance which was generated during a schedule execution. Contains
 * the parameter values used for this execution and means to retrieve the generated
 * report.
 *
 * @see ExecutedReport
 * @see ExecutedTask
 */
public final class ExecutedInstance {

    private ReportCacheKey cacheKey = null;
    private final Properties properties;
    private Properties dynamicProperties = null;
    private final ExecutedReport report;
    private boolean inProcess = false;

    /**
     * The report's properties are cloned so changes to this instance do not reach the scheduled
     * report; the added flag marks the instance as produced by a schedule run.
     */
    ExecutedInstance(ExecutedReport report) {
        this.report = report;
        this.properties = (Properties)report.getReport().getProperties().clone();
        this.properties.put("getscheduleinprocessreport", "true");
    }

    ExecutedInstance(ExecutedReport report, Properties properties) {
        this.report = report;
        this.properties = (Properties)report.getReport().getProperties().clone();
        Object[] keys = properties.keySet().toArray();
        // Dynamic keys are lower-cased before they override report properties, e.g. "Prompt0" is
        // stored as "prompt0"; the values are looked up under the original key.
        for (int i = 0; i < keys.length; i++) {
            this.properties.put(keys[i].toString().toLowerCase(),
                                properties.getProperty(keys[i].toString()));
        }
        // The dynamic values are also kept apart, with their original keys, for
        // getDynamicProperties.
        this.dynamicProperties = (Properties)properties.clone();
        this.properties.put("getscheduleinprocessreport", "true");
    }

    /**
     * Returns the cache key for the instance. If no key was set, a new key is created
     * from the properties of the instance.
     * @return the ReportCacheKey
     */
    final ReportCacheKey getCacheKey() {
        // Without a set key, a new key is built on every call and not stored; if creating it
        // fails, null is returned.
        if (cacheKey == null) {
            Cache cache = Cache.getCache();
            try {
                return cache.createKey(properties);
            } catch (ReportException e) {
            }
        }
        return cacheKey;
    }

    /**
     * Sets the report cache key for this instance.
     *
     * @param cacheKey the report cache key
     */
    final void setCacheKey(ReportCacheKey cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * Returns the parameter values in hash map kind of structure.
     * @return the parameter values used for the execution of the report.
     */
    public final Properties getProperties() {
        // A clone is returned so callers cannot change the properties used for the cache key.
        return (Properties)this.properties.clone();
    }

    /**
     * Returns the parent report object.
     *
     * @return the report object
     */
    final ExecutedReport getExecutedReport() {
        return report;
    }

    /**
     * Returns a map of the dynamic parameter values of the report.
     *
     * @return the dynamic parameter values
     */
    public final Properties getDynamicProperties() {
        // Null means the instance was created from the report's own properties only.
        if (dynamicProperties == null) {
            return null;
        }
        return (Properties)this.dynamicProperties.clone();
    }

    /**
     * Checks whether the process which generates the instance is running.
     *
     * @return <CODE>true</CODE> if the process is running otherwise <CODE>false</CODE>
     */
    final boolean isInProcess() {
        return inProcess;
    }

    /**
     * Sets whether the process which generates the instance is running.
     *
     * @param inProcess if <CODE>true</CODE> there is a process running to generate the
     *        instance
     */
    final void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }
}
