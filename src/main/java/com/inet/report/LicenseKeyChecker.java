package com.inet.report;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds the license key of the engine and answers the license questions of the engine: is the key valid, for this version,
 * expired, bound to other IP addresses or fewer CPUs, a plus or site license, how many clients may connect and which
 * watermark must be printed.
 * <p>
 * The shared instance reads the key from the current configuration ({@link ConfigKey#LICENSEKEY}); it is set again with
 * {@link #initLicenseKey(String, String)} whenever the configured key or application changes. A key is accepted only
 * after its signature was verified against the vendor's key data. That data is not part of this build, so no key is
 * accepted: every check reports an invalid license, {@link Engine#execute()} refuses to run a report, the client limit
 * is 0 and output gets the watermark.
 */
public class LicenseKeyChecker {

    /** Text of the watermark and of the license text while no valid key is set. */
    private static final String NO_VALID_KEY = "No valid license key";

    private static LicenseKeyChecker instance;

    private final List<ChangeListener> listeners = new ArrayList<>();

    private final Map<String, String> licenseClients = new ConcurrentHashMap<>();

    private String licenseKey = "";

    private String application = "";

    private boolean verified;

    /**
     * Creates a checker without a key. Use {@link #initLicenseKey(String, String)} to set the key to check.
     */
    public LicenseKeyChecker() {
    }

    /**
     * Returns the shared checker of the engine, initialized with the key of the current configuration.
     * @return the shared checker
     */
    public static synchronized LicenseKeyChecker getInstance() {
        if( instance == null ) {
            instance = new LicenseKeyChecker();
            String key = null;
            try {
                Configuration config = ConfigurationManager.getInstance().getCurrent();
                if( config != null ) {
                    key = config.get( ConfigKey.LICENSEKEY );
                }
            } catch( Throwable th ) {
                BaseUtils.debug( th );
            }
            instance.initLicenseKey( key, "" );
        }
        return instance;
    }

    /**
     * Sets the key and the application to check and informs the change listeners.
     * @param licenseKey the license key, null or empty for none
     * @param application the application the key is used with, can be null
     */
    public void initLicenseKey( String licenseKey, String application ) {
        synchronized( this ) {
            this.licenseKey = licenseKey == null ? "" : licenseKey.trim();
            this.application = application == null ? "" : application;
            this.verified = verify( this.licenseKey );
            licenseClients.clear();
        }
        ChangeListener[] copy;
        synchronized( listeners ) {
            copy = listeners.toArray( new ChangeListener[listeners.size()] );
        }
        ChangeEvent ev = new ChangeEvent( this );
        for( ChangeListener listener : copy ) {
            listener.stateChanged( ev );
        }
    }

    /**
     * Verifies the signature of a key. The data to verify a key against is not available in this build, so every key,
     * empty or not, fails the verification.
     * @param key the trimmed key
     * @return whether the key is genuine
     */
    private static boolean verify( String key ) {
        if( key.isEmpty() ) {
            return false;
        }
        BaseUtils.warning( "The license key can't be verified: the key data is missing." );
        return false;
    }

    /**
     * Registers a listener that is called each time the key changes.
     * @param listener the listener
     */
    public void addChangeListener( ChangeListener listener ) {
        synchronized( listeners ) {
            listeners.add( listener );
        }
    }

    /**
     * Returns whether the key is a genuine key.
     * @param length a length hint of the caller, not used for the check
     * @return true if the key was verified
     */
    public boolean isValidLicenseKey( int length ) {
        return verified;
    }

    /**
     * Returns whether the key is valid for this version of the engine.
     * @param version the version hint of the caller, 0 for the running version
     * @return true if the key is verified for this version
     */
    public boolean isValidVersion( int version ) {
        return verified;
    }

    /**
     * Returns whether the key has expired. A key that can't be verified counts as expired.
     * @param length a length hint of the caller
     * @return true if expired
     */
    public boolean isLicenseExpired( short length ) {
        return !verified;
    }

    /**
     * Returns the date when the key expires.
     * @param trial true to ask for the end of a trial period
     * @return the expiration date, for a key that can't be verified the current date
     */
    public Date getExpirationDate( boolean trial ) {
        return new Date();
    }

    /**
     * Returns whether the key is bound to other IP addresses than those of this host.
     * @return true for a key that can't be verified
     */
    public boolean isInvalidIP() {
        return !verified;
    }

    /**
     * Returns whether the key allows the number of processors of this host.
     * @return false for a key that can't be verified
     */
    public boolean isValidCPUCount() {
        return verified && getNumberOfAvailableProcessors() <= getLicenseKeyCPUCount();
    }

    /**
     * Returns the number of processors available to this JVM.
     * @return the processor count
     */
    public int getNumberOfAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns the number of processors that the key allows.
     * @return 0 for a key that can't be verified
     */
    public int getLicenseKeyCPUCount() {
        return 0;
    }

    /**
     * Returns whether the key is a plus license.
     * @return false for a key that can't be verified
     */
    public boolean isPlusVersion() {
        return false;
    }

    /**
     * Returns whether the key is a site license.
     * @return false for a key that can't be verified
     */
    public boolean isSite() {
        return false;
    }

    /**
     * Returns whether the engine runs inside the designer with a designer license.
     * @return false for a key that can't be verified
     */
    public boolean isDesigner() {
        return false;
    }

    /**
     * Returns the watermark that output must carry.
     * @return the watermark, null only for a verified key without a watermark
     */
    public String getWaterMark() {
        return verified ? null : NO_VALID_KEY;
    }

    /**
     * Returns the text that describes the license.
     * @return the license text
     */
    public String getLicenseText() {
        return verified ? "License key " + licenseKey : NO_VALID_KEY;
    }

    /**
     * Returns the name of the licensee.
     * @return the licensee, empty for a key that can't be verified
     */
    public String getLicensee() {
        return "";
    }

    /**
     * Returns the name of the product with its version, for the log.
     * @return the product name
     */
    public String getClearReportsName() {
        return ( application.isEmpty() ? "Report engine" : application ) + " " + BaseUtils.getVersion();
    }

    /**
     * Returns the client addresses that connected so far, to count them against {@link #getClientCount()}.
     * @return the addresses, keyed by address
     */
    public Map<String, String> getLicenseClients() {
        return licenseClients;
    }

    /**
     * Returns the number of client addresses that the key allows.
     * @return 0 for a key that can't be verified
     */
    public int getClientCount() {
        return 0;
    }
}
