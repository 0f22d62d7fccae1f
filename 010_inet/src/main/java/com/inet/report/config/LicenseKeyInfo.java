package com.inet.report.config;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  The LicenseKeyInfo represents all license information
 */
@PublicApi
public final class LicenseKeyInfo {
    private static LicenseKeyInfo instance;

    private LicenseInfo licenseInfo;

    /*
     * Copy key from configuration to engine. The LicenseKeyInfo is updated too
     */
    private static ConfigValue<String> licenseKeyValue = new ConfigValue<String>(ConfigKey.LICENSEKEY) {
        @Override
        protected void setValue(@Nullable String licensekey) throws IllegalArgumentException {
            super.setValue(licensekey);
            // Keeps the static field pointing at this config value so a later constructor call
            // with a null key reads the key just set.
            licenseKeyValue = this;
            try {
                // The engine is instantiated only for the first key and not while the plugin
                // manager is still in INIT. A failure is logged and the instance below is still
                // replaced.
                if (instance == null && ServerPluginManager.getInstance().getState() != ServerPluginManager.ServerPluginManagerState.INIT) {
                    Class.forName( "com.inet.report.Engine" ).newInstance();
                }
            } catch( Throwable e ) {
                BaseUtils.error( e );
            }
            // Runs even when the engine step above failed, so the current instance always reflects
            // the newest key.
            instance = new LicenseKeyInfo(licensekey);
        }
    };
    
    /**
     * Create the license info object new
     * @param key the key or null to load it from config
     */
    public LicenseKeyInfo(String key) {
        if (key == null) {
            key = licenseKeyValue.get();
        }
        // The key text may hold several licenses. If none is valid, the first invalid one is kept
        // so its error message can be reported.
        List<LicenseInfo> keys = new ConfigKeyParser().validate(key);
        for (LicenseInfo lic : keys) {
            if (lic.isValid()) {
                //there is no selector which license info should be used, we use the first valid one
                licenseInfo = lic;
                return;
            }
        }
        if (keys.size() > 0) {
            licenseInfo = keys.get(0);
        } else {
            //report the wrong license key source
            Configuration current = ConfigurationManager.getInstance().getCurrent();
            String scope = ConfigurationManager.getScopeName(current.getScope());
            String name = current.getName();
            licenseInfo = new LicenseInfo(null, null,
                    "No license key in the current configuration: \"" + scope + "/" + name + "\". You need to set a license key."
                            + " You can request a trial license key from: "
                            + "https://www.vendor.example/products/reports/trial-license-request.",
                    new HashMap<>());//no licenses is a special case for a missing key, so signal this too
        }
    }
    
    /**
     * Get the current instance from config or create a new one if necessary.
     * @return the current instance always not null
     */
    @Nonnull
    public final static LicenseKeyInfo getCurrent() {
        if (instance == null) {
            instance = new LicenseKeyInfo(null);
        }
        return instance;
    }

    /**
     *
     * @return {@code true,} if the LicenseKey is Plus variant license.
     */
    public final boolean isPlus() {
        // An invalid key never counts as Plus, whatever its attributes say.
        return licenseInfo.isValid() && Boolean.parseBoolean(licenseInfo.getAttributes().get("crplus"));
    }
    
    /**
     *
     * @return the unformatted licensee information
     */
    public final String getLicenseText() {
        return licenseInfo.getDisplayName();
    }
    
    /**
     *
     * @return the licensee information
     */
    public final String getLicensee() {
        return licenseInfo.getLicensee();
    }
    
    /**
     * @return : Is the LicenseKey valid
     */
    public final boolean isValid() {
        return licenseInfo.isValid();
    }    
    
    /**
     * @return the reason why a key is invalid
     */
    public final String getErrorMessage() {
        return licenseInfo.getErrorMessage();
    }
    
    /**
     * Check if the key has a expired date
     *
     * @return {@code true} if the be key expired
     */
    public final boolean hasExpiredDate() {
        return licenseInfo.hasExpiredDate();
    }

    /**
     * Get the watermark if present
     *
     * @return the watermark or null
     */
    public final String getWaterMark() {
        return licenseInfo.getAttributes().get("watermark");
    }

    /**
     * Check if the key is a site license
     *
     * @return {@code true}, if the licensekey is a Site license
     */
    public final boolean isSite() {
        // A valid key without an "ip" attribute is treated as a site license.
        return licenseInfo.isValid() && licenseInfo.getAttributes().get("ip") == null;
    }

    /**
     * Get the underlying license info
     * @return the license info
     */
    public final LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

}
