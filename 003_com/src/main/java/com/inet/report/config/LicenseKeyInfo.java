package com.inet.report.config;

/**
 * This class contains information about a given license key.
 *
 */
public final class LicenseKeyInfo {

    /**
     * The fields are set only in the constructor and have no setters, so an instance is a fixed
     * snapshot of one lookup.
     */
    private boolean valid;
    private boolean validVersion;
    private boolean validIPAddress;
    private boolean validCPUCount;
    private boolean expired;
    private boolean plus;
    private boolean site;
    private String licenseText;
    private String licensee;

    /**
     * Instances of this class are obtained via {@link ConfigurationManager#getLicenseKeyInfo(String)}.
     */
    LicenseKeyInfo(boolean valid, boolean validVersion, boolean validIPAddress, boolean validCPUCount, boolean expired,
        boolean plus, boolean site, String licenseText, String licensee) {
        // Each flag was captured while the key under test was installed, before the original key
        // was restored.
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
     * Returns whether or not the checked license key is the "Plus" edition.
     */
    public boolean isPlus() {
        return this.plus;
    }

    /**
     * Returns the license text for this license key.
     */
    public String getLicenseText() {
        return this.licenseText;
    }

    /**
     * Returns the licensee name for this license key.
     */
    public String getLicensee() {
        return this.licensee;
    }

    /** 
     * Returns whether or not the length of the checked license key is valid.
     */
    public boolean isValid() {
        // Reflects only the key length check; the other flags are reported separately.
        return this.valid;
    }

    /** 
     * Returns whether or not the checked license key is valid for this version.
     */
    public boolean isValidVersion() {
        return this.validVersion;
    }

    /** 
     * Returns whether or not the IP address matches that in the checked license key.
     */
    public boolean isValidIPAddress() {
        return this.validIPAddress;
    }

    /**
     * Returns whether or not the CPU count is within the range in the checked license key.
     */
    public boolean isValidCPUCount() {
        return this.validCPUCount;
    }

    /** 
     * Returns whether or not the checked license key is expired.
     */
    public boolean isExpired() {
        return this.expired;
    }

    /** 
     * Returns whether or not the checked license key is the site edition.
     */
    public boolean isSite() {
        return this.site;
    }

}
