package com.inet.report;

/**
 * The license key as the AWT properties editor ({@link com.inet.report.config.Main} and its cluster/cache dialog) sees it:
 * the key of the edited properties file is loaded with {@link #loadKeys(String)}, and the dialog asks which cache and
 * cluster settings the key allows and which server address the cluster discovery uses.
 * <p>
 * The key is checked by a {@link LicenseKeyChecker}; it accepts a key only after verifying it against the vendor's key
 * data, which is not part of this build. So no key is accepted: the editor offers only the memory cache and no cluster.
 */
public class License {

    /** Only the memory cache, no cluster settings. */
    public static final int MODE_MEMORY_CACHE = 0;

    /** All cache types, no cluster settings. */
    public static final int MODE_CACHE = 1;

    /** Cache and cluster settings, the cluster port included. */
    public static final int MODE_CLUSTER = 3;

    private static final LicenseKeyChecker CHECKER = new LicenseKeyChecker();

    /**
     * No instances.
     */
    private License() {
    }

    /**
     * Loads the license key to check.
     * @param licenseKey the key of the edited configuration, null or empty for none
     */
    public static void loadKeys( String licenseKey ) {
        CHECKER.initLicenseKey( licenseKey, "" );
    }

    /**
     * Returns which cache and cluster settings the loaded key allows.
     * @return {@link #MODE_MEMORY_CACHE} without a verified key, {@link #MODE_CLUSTER} for a verified plus or site key,
     *         else {@link #MODE_CACHE}
     */
    public static int getClusterMode() {
        if( !CHECKER.isValidLicenseKey( 0 ) ) {
            return MODE_MEMORY_CACHE;
        }
        return CHECKER.isPlusVersion() || CHECKER.isSite() ? MODE_CLUSTER : MODE_CACHE;
    }

    /**
     * Returns the address of the server group that the cluster discovery asks. The address is part of the key data of a
     * verified cluster key; that data is not part of this build.
     * @return null: the discovery then asks this host
     */
    public static String getServerIp() {
        return null;
    }
}
