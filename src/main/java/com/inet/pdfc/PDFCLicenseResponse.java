package com.inet.pdfc;

/**
 * The response from the license server.
 * 
 */
public class PDFCLicenseResponse {

    /**
     * Only the encrypted key is held; the TYPE_ constants are not stored in this class.
     */
    private String licenseKey;

    /**
     * Trail license.
     */
    public static final int TYPE_TRIAL = 1;

    /**
     * Standalone license for one developer valid for a year.
     */
    public static final int TYPE_SINGLE_ONE_YEAR = 2;

    /**
     * Server license valid for a year.
     */
    public static final int TYPE_SERVER_ONE_YEAR = 3;

    /**
     * Standalone license for one developer valid forever.
     */
    public static final int TYPE_SINGLE_PERPETUAL = 4;

    /**
     * Server license valid forever.
     */
    public static final int TYPE_SERVER_PERPETUAL = 5;
    
    /**
     * The license key encrypted
     * @return the key
     */
    public String getLicenseKeyEncrypted() {
        return licenseKey;
    }

    /**
     * @param key The license key encrypted
     */
    public void setLicenseKeyEncrypted( String key ) {
        this.licenseKey = key;
    }
}
