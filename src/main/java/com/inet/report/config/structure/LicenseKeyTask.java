package com.inet.report.config.structure;

import com.inet.report.config.LicenseKeyInfo;

import java.util.Collection;

/**
 * The task that gets informations about a given license key and creates a {@link LicenseKeyHint} with this informations.
 * It is a {@link Runnable} and can be run in a {@link java.lang.Thread} or {@link java.util.concurrent.Executor}.
 *
 */
public class LicenseKeyTask implements Runnable {

    private String configName;

    private int configScope;

    private String configLicenseKey;

    private final Object lock = new Object();

    private LicenseKeyHint result;

    private final Collection<LicenseKeyHint> currentHints;

    public LicenseKeyTask( String applicationId, int scope, Collection<LicenseKeyHint> hints, String licenseKey ) {
        configName = applicationId;
        configScope = scope;
        currentHints = hints;
        configLicenseKey = licenseKey;
    }

    @Override
    public void run() {
        try {
            boolean isEnterpriseKey = false;
            if( configLicenseKey != null ) {
                // Several keys may be stored comma-separated; each is trimmed before it is
                // checked.
                String[] keys = configLicenseKey.trim().split(",");
                for( String key : keys ) {
                    LicenseKeyInfo info = new LicenseKeyInfo( key.trim() );
                    if( info.isValid() && !info.isExpired() && info.isValidCPUCount() && info.isValidIPAddress() && info.isValidVersion() ) {
                        // only the first key that is valid and whose requirements are fulfilled by the system
                        // determines the type of license, otherwise plus stays false
                        isEnterpriseKey = info.isPlus();
                        break;
                    }
                }
            }
            // The hint stores the raw key string, not the trimmed one, so cache lookups compare
            // the same value the caller passed.
            result = new LicenseKeyHint( configName, configScope, isEnterpriseKey, configLicenseKey );
            // This hints collection is the evaluator's shared synchronized list; the result
            // becomes visible to other callers here.
            currentHints.add( result );
        } finally {
            // Notifies even if the check threw, so waiters never block forever, but they may then
            // read a null result.
            synchronized( lock ) {
                lock.notifyAll();
            }
        }
    }

    public String getConfigName() {
        return configName;
    }

    public int getConfigScope() {
        return configScope;
    }

    public Object getLock() {
        return lock;
    }

    public LicenseKeyHint getResult() {
        return result;
    }
    
    public String getConfigLicenseKey() {
        return configLicenseKey;
    }
}
