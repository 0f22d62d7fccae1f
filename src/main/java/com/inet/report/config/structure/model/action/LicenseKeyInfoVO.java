package com.inet.report.config.structure.model.action;

import java.io.Serializable;

/**
 * This is a reduced version of the LicenseKey class to be able to provide enough information for the client part.
 */
public class LicenseKeyInfoVO implements Serializable{

    /**
     * Overall validity flag, kept separate from the specific version, IP address and CPU count
     * checks below.
     */
    private boolean valid;

    private boolean validVersion;

    private boolean validIPAddress;

    private boolean validCPUCount;

    private boolean expired;

    private boolean plus;

    private boolean site;

    private String licenseText;

    /**
     * May be null when built through the private constructor.
     */
    private String licensee;

    /**
     * No-argument constructor kept private so only serialization frameworks can create an empty
     * instance; all flags are then false and both strings null.
     */
    private LicenseKeyInfoVO() {
    }

    /**
     * Constructor.
     * 
     * @param valid valid
     * @param validVersion validVersion
     * @param validIPAddress validIPAddress
     * @param validCPUCount validCPUCount
     * @param expired expired
     * @param plus plus
     * @param site site
     * @param licenseText licenseText
     * @param licensee licensee
     */
    public LicenseKeyInfoVO(boolean valid,
                           boolean validVersion,
                           boolean validIPAddress,
                           boolean validCPUCount,
                           boolean expired,
                           boolean plus,
                           boolean site,
                           String licenseText,
                           String licensee) {
        // Values are stored as given with no cross-checks, so valid may be true while expired or
        // validVersion is false; callers must test each flag they rely on.
        this.valid = valid;
        this.validVersion = validVersion;
        this.validIPAddress = validIPAddress;
        this.validCPUCount = validCPUCount;
        this.expired = expired;
        this.plus = plus;
        this.site = site;
        this.licenseText = licenseText;
        this.licensee = licensee;
    }

    /**
     * @return if the license is a 'Plus' license
     */
    public boolean isPlus() {
        return plus;
    }

    /**
     *
     * @return text of the license
     */
    public String getLicenseText() {
        return licenseText;
    }

    /**
     * @return licensee of the license
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * @return if the license is generally valid
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * @return if the license is valid for this version
     */
    public boolean isValidVersion() {
        return validVersion;
    }

    /**
     * @return if the IP is valid for the license
     */
    public boolean isValidIPAddress() {
        return validIPAddress;
    }

    /**
     * @return if the CPU count is valid for license
     */
    public boolean isValidCPUCount() {
        return validCPUCount;
    }

    /**
     * @return if the license is expired
     */
    public boolean isExpired() {
        return expired;
    }

    /**
     * @return if the license is a site license
     */
    public boolean isSite() {
        return site;
    }
}
