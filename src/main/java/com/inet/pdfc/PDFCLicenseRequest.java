package com.inet.pdfc;

import com.inet.shared.utils.Version;

/**
 * The class use in a request that is send to the license server to get a license key.
 * 
 */
public class PDFCLicenseRequest {

    private String hardwareKey, activationKey, version; 
    /** 
     * This string as activation key triggers to activation of a trial license with the provided hardware key.
     */
    public static final String TRIAL_ACTIVATION = "TRIAL_ACTIVATION";

    /**
     * @return hashed hardware key
     */
    public String getHardwareKeyHash() {
        return hardwareKey;
    }

    /**
     * @param hardwareKey the hardware key
     */
    public void setHardwareKey( String hardwareKey ) {
        this.hardwareKey = hardwareKey;
    }

    /**
     * @return encrypted activation key
     */
    public String getEncryptedActivationKey() {
        return activationKey;
    }

    /**
     * @param activationKey the encrypted activation key
     */
    public void setEncryptedActivationKey( String activationKey ) {
        this.activationKey = activationKey;
    }

    /**
     * @param version the product version
     */
    public void setVersion( String version ) {
        this.version = version;
    }

    /**
     * @return the product version
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * @param version product version
     * @return only the major part
     */
    public static int getMajorVersion( String version ) {
        Version v = new Version( version );
        // A version whose major part is not positive, for example "0.5", falls back to major
        // version 3.
        return v.getMajor() > 0 ? v.getMajor() : 3;
    }
}
