package com.inet.report.config.structure;

import java.util.Date;

/**
 * Datastructure for holding informations about the licensekey.
 *
 */
public class LicenseKeyHint {

    private String configName;

    private int configScope;

    private String licenseKey;

    private boolean plus;

    private Date creationStamp;

    /**
     * The enterprise argument is stored as the plus flag.
     */
    public LicenseKeyHint( String configName, int scope, boolean enterprise, String licenseKey ) {
        this.configName = configName;
        configScope = scope;
        plus = enterprise;
        this.licenseKey = licenseKey;
        // The creation time is the start of the 30-minute cache window in LicenseKeyEvaluator.
        creationStamp = new Date();
    }

    /**
     * Returns the configuration name for which this hint was calculated.
     * 
     * @return the configuration name
     */
    public String getConfigName() {
        return configName;
    }

    /**
     * Returns the configuration scope for which this hint was calculated.
     * 
     * @return the configuration scope
     */
    public int getConfigScope() {
        return configScope;
    }

    /**
     * Indicates whether the key in this hint is a Plus key.
     * 
     * @return true if the key is a Plus key
     */
    public boolean isPlus() {
        return plus;
    }

    /**
     * Set whether the key in this hint is a Plus key.
     * 
     * @param plus true if the key is a Plus key
     */
    public void setPlus( boolean plus ) {
        // Changing the flag does not refresh the creation stamp, so expiry is unchanged.
        this.plus = plus;
    }

    /**
     * The licenseKey with which this hint was calculated.
     * 
     * @return the licensekey
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * The date at which this hint was created.
     * 
     * @return the creation date
     */
    public Date getCreationStamp() {
        return creationStamp;
    }

}
