package com.inet.report.config;

import com.inet.config.ConfigValue;
import com.inet.logging.LogManager;
import com.inet.report.LicenseKeyChecker;
import com.inet.config.ConfigKey;

import javax.annotation.Nullable;

/**
 * Class that contains information about the key status (valid, expired, IP) and the licensee.<br>
 * Every check is synchronized; after an invalid key the next check of an invalid key waits up to 2000 ms.<br>
 * So, it is a static way of accessing
 * <ul>
 * <li>validation method public methods</li>
 * <li>instances of LicenseKeyChecker</li>
 * </ul>
 * and reducing calls to the LicenseKeyChecker class in general.
 */
public final class LicenseKeyInfo {

    private boolean valid, validVersion, validIPAddress, validCPUCount;

    private boolean expired;

    private boolean plus;
    private boolean site;

    private String licenseText;

    private String licensee;

    private static final int LICENSE_KEY_INFO_WAIT = 2000;
    private static long lastLicenseCheck = 0L;
    private static final Object LICENSE_KEY_CHECK_LOCK = new Object();
    private static final boolean LICENSE_KEY_WAIT = true;

    /**
     * Changing the application reinitializes the shared checker with the current key, so both
     * values stay paired.
     */
    private static ConfigValue<String> APPLICATION = new ConfigValue<String>( new ConfigKey( "application", "", String.class ) ) {
        @Override
        protected void setValue( @Nullable String value ) throws IllegalArgumentException {
            super.setValue( value );
            // LICENSEKEY is declared after this field, so it is still null until static
            // initialization reaches it.
            if( LICENSEKEY != null ) {
                LicenseKeyChecker.getInstance().initLicenseKey( LICENSEKEY.get(), value );
            }
        }
    };

    private static ConfigValue<String> LICENSEKEY = new ConfigValue<String>( ConfigKey.LICENSEKEY ) {
        @Override
        protected void setValue( @Nullable String value ) throws IllegalArgumentException {
            super.setValue( value );
            // Changing the key reinitializes the shared checker together with the current
            // application.
            LicenseKeyChecker.getInstance().initLicenseKey( value, APPLICATION.get() );
        }
    };

    /**
     * Constructor. Can be used to get information about this product and the license key status.
     * <p>
     * <b>Thread handling :<br></b> Calling the constructor will result in a synchronized call.<br>
     * Calling constructor with invalid keys several times within short time will make it pause that thread for up to {@value #LICENSE_KEY_INFO_WAIT} ms on each call. <br>
     * So avoid constructing several times. <br>
     * You destroy performance if you just want to test any getter with several objects!
     *
     * @param licensekey - the license key to test
     */
    public LicenseKeyInfo( String licensekey ) {

        // All checks run under one static lock, so only one key is checked at a time.
        synchronized( LICENSE_KEY_CHECK_LOCK ) {
            LicenseKeyChecker checker;
            // A null key reads the shared checker and is treated as an empty key; any other key
            // gets its own checker with an empty application.
            if( licensekey == null ) {
                checker = LicenseKeyChecker.getInstance();
                licensekey = "";
            } else {
                checker = new LicenseKeyChecker();
                checker.initLicenseKey( licensekey, "" );
            }
            this.valid = false;
            try {
                // Any exception from the check counts as an invalid key.
                this.valid = checker.isValidLicenseKey( licensekey.length() );
            } catch( Exception e ) {
                this.valid = false;
            }
            this.validVersion = checker.isValidVersion( 0 );
            this.validIPAddress = !checker.isInvalidIP();
            this.validCPUCount = checker.isValidCPUCount();
            this.expired = checker.isLicenseExpired( ((short)licensekey.length()) );
            this.plus = checker.isPlusVersion();
            this.site = checker.isSite();
            this.licenseText = checker.getLicenseText();
            this.licensee = checker.getLicensee();

            if( LICENSE_KEY_WAIT ) {
                // Only invalid, non-empty keys are throttled; valid or empty keys never wait or
                // update the last check time.
                if( !valid && licensekey.length() > 0 ) {
                    try {
                        if( lastLicenseCheck != 0L ) {
                            // The wait is the rest of the interval since the last invalid check:
                            // 500 ms ago gives 1500 ms, 2000 ms or more ago gives no wait.
                            int sleepTime = Math.min( LICENSE_KEY_INFO_WAIT,
                                                      LICENSE_KEY_INFO_WAIT - (int)(System.currentTimeMillis() - lastLicenseCheck) );
                            if( sleepTime > 0 ) {
                                // wait releases the lock while waiting, so other threads can check
                                // keys during this pause, and it may end early.
                                LICENSE_KEY_CHECK_LOCK.wait( sleepTime );
                            }
                        }
                        // Recorded after the wait, so the next invalid check measures its interval
                        // from this point.
                        lastLicenseCheck = System.currentTimeMillis();

                    } catch( InterruptedException e ) {
                        LogManager.getConfigLogger().error( e );
                        // An interrupt is logged and rethrown unchecked, so the object is never
                        // returned after an interrupt.
                        throw new RuntimeException( e );
                    }
                }
            }
        }
    }

    /**
     * Package intern constructor to create equal objects.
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
    LicenseKeyInfo( boolean valid, boolean validVersion, boolean validIPAddress, boolean validCPUCount, boolean expired, boolean plus, boolean site,
                    String licenseText, String licensee ) {
        // Copies the given values only; no check runs and no throttling applies.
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
     * Return if this is the plus version
     *
     * @return true if this is the plus version
     */
    public boolean isPlus() {
        return plus;
    }

    /**
     * Return the stored license text.
     *
     * @return the stored license text
     */
    public String getLicenseText() {
        return licenseText;
    }

    /**
     * Return the stored licensee name.
     *
     * @return licensee name
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * Check if the key is valid
     *
     * @return true if it is valid, false on invalid
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Test if the LicenseKey is valid for this version of reportengine
     *
     * @return true if valid
     */
    public boolean isValidVersion() {
        return validVersion;
    }

    /**
     * Test the LicenseKeyChecker IP field for invalid IP
     *
     * @return true if the field is valid
     */
    public boolean isValidIPAddress() {
        return validIPAddress;
    }

    /**
     * Test if the CPU count of the license key is valid
     *
     * @return true if valid
     */
    public boolean isValidCPUCount() {
        return validCPUCount;
    }

    /**
     * Test if the license key is expired
     *
     * @return true if the license is expired
     */
    public boolean isExpired() {
        return expired;
    }

    /**
     * Is this the site version?
     *
     * @return true it it is the site version
     */
    public boolean isSite() {
        return site;
    }

    /**
     * Returns the information about the license key of the current configuration.
     *
     * @return the information of the current key
     */
    public static LicenseKeyInfo getCurrent() {
        return new LicenseKeyInfo( null );
    }

    /**
     * Returns why the license key is not valid.
     *
     * @return the reason, null if the key is valid
     */
    public String getErrorMessage() {
        if( valid ) {
            return null;
        }
        if( expired ) {
            return "The license key has expired.";
        }
        if( !validVersion ) {
            return "The license key is not valid for this version.";
        }
        if( !validIPAddress ) {
            return "The license key is not valid for the IP address of this computer.";
        }
        if( !validCPUCount ) {
            return "The license key is not valid for the number of CPUs of this computer.";
        }
        return "No valid license key.";
    }
}
