package com.inet.config;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the configured license keys and checks them.
 * <p>
 * The license key of a configuration is a comma separated list of keys. Each key becomes one {@link LicenseInfo}. This
 * installation holds no means to verify the signature of a key or of a license token, so no key is ever accepted: every
 * key is reported as a license that could not be verified, and the license check stays in force.
 */
@InternalApi
public class ConfigKeyParser
{

    /** Attribute of a {@link LicenseInfo} with the raw license key. */
    private static final String          KEY   = "key";

    /** Value key of a decoded license token with the reason why the token was refused. */
    private static final String          ERROR = "error";

    private static final Object          LOCK  = new Object();

    /** The license infos of the current configuration, null if not read yet. */
    private static LicenseInfoHolder     currentHolder;

    /** The configuration the current holder was read from. */
    private static Configuration         currentConfiguration;

    /** The license key string the current holder was read from. */
    private static String                currentKey;

    /** The detected FQDNs, null if not detected yet. */
    private static volatile Set<String>  knownFQDNs;

    /**
     * Get the current license, that is the license that activates the modules in the current configuration. If the
     * configured license key changed since the last call, it is read again and the {@link LicenseListener}s are
     * notified.
     *
     * @return the current license, never null; an invalid license if none is valid
     */
    @Nonnull
    public static LicenseInfo getCurrent()
    {
        return getCurrentHolder().getCurrent();
    }

    /**
     * Check if the license of the current configuration covers a feature.
     *
     * @param feature the feature to check, for example a plugin id
     * @return true, if a valid license for the feature exists
     */
    public static boolean hasValidLicenseFor( String feature )
    {
        return getCurrentHolder().hasValidLicenseFor( feature );
    }

    /**
     * Forget the read license and the detected FQDNs, so that the next request reads them again, and notify the
     * {@link LicenseListener}s. Called if something changed the license state, for example a validated external URL.
     */
    public static void reset()
    {
        synchronized( LOCK )
        {
            currentHolder = null;
            currentConfiguration = null;
            currentKey = null;
        }
        knownFQDNs = null;
        LicenseManager.getInstance().notifyListeners();
    }

    /**
     * Get the fully qualified domain names under which this host is known. These are the names that a site or private
     * cloud license can be bound to.
     *
     * @return the sorted set of FQDNs, can be empty
     */
    @Nonnull
    public static Set<String> getKnownFQDNs()
    {
        Set<String> fqdns = knownFQDNs;
        if( fqdns == null )
        {
            fqdns = new TreeSet<>();
            try
            {
                addFQDN( fqdns, InetAddress.getLocalHost() );
            }
            catch( Exception ex )
            {
                LogManager.getConfigLogger().debug( ex );
            }
            try
            {
                for( InetAddress address : ConfigurationManager.getInstance().getAvailableIPAddresses() )
                {
                    addFQDN( fqdns, address );
                }
            }
            catch( Exception ex )
            {
                LogManager.getConfigLogger().debug( ex );
            }
            fqdns = Collections.unmodifiableSet( fqdns );
            knownFQDNs = fqdns;
        }
        return fqdns;
    }

    /**
     * Add the name of the address if the name lookup gives a fully qualified domain name.
     *
     * @param fqdns the set to add to
     * @param address the address to look up
     */
    private static void addFQDN( @Nonnull Set<String> fqdns, @Nonnull InetAddress address )
    {
        if( address.isLoopbackAddress() )
        {
            return;
        }
        String name = address.getCanonicalHostName();
        // a failed lookup returns the textual address
        if( name == null || name.equals( address.getHostAddress() ) || name.indexOf( '.' ) <= 0 )
        {
            return;
        }
        fqdns.add( name.toLowerCase() );
    }

    /**
     * Get the license infos of the current configuration, read again if the configured key changed.
     *
     * @return the holder, never null
     */
    @Nonnull
    private static LicenseInfoHolder getCurrentHolder()
    {
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        String key = configuration == null ? null : configuration.get( ConfigKey.LICENSEKEY );
        LicenseInfoHolder holder;
        boolean changed;
        synchronized( LOCK )
        {
            holder = currentHolder;
            changed = holder != null && (configuration != currentConfiguration || !Objects.equals( key, currentKey ));
            if( holder == null || changed )
            {
                holder = new LicenseInfoHolder( new ConfigKeyParser().validate( key ), configuration );
                currentHolder = holder;
                currentConfiguration = configuration;
                currentKey = key;
            }
        }
        if( changed )
        {
            LicenseManager.getInstance().notifyListeners();
        }
        return holder;
    }

    /**
     * Read the licenses of a license key and find the current license and the feature licenses.
     *
     * @param licenseKey the comma separated license keys, can be null
     * @return the holder of the licenses, never null
     */
    @Nonnull
    public LicenseInfoHolder getLicenseInfo( @Nullable String licenseKey )
    {
        return new LicenseInfoHolder( validate( licenseKey ), null );
    }

    /**
     * Check each key of a comma separated license key. No key can be verified here, so each key is returned as an
     * invalid license that keeps the raw key and gives the reason.
     *
     * @param licenseKey the comma separated license keys, can be null
     * @return one license info for each non empty key, in the order of the keys
     */
    @Nonnull
    public List<LicenseInfo> validate( @Nullable String licenseKey )
    {
        List<LicenseInfo> licenses = new ArrayList<>();
        if( licenseKey == null )
        {
            return licenses;
        }
        for( String key : licenseKey.split( "," ) )
        {
            key = key.trim();
            if( key.isEmpty() )
            {
                continue;
            }
            Map<String, String> attributes = new HashMap<>();
            attributes.put( KEY, key );
            licenses.add( new LicenseInfo( () -> "Unverified license key", null,
                                           () -> "The license key could not be verified. This installation has no means to check the signature of a license key.",
                                           false, attributes ) );
        }
        return licenses;
    }

    /**
     * Decode a license token that the licensing server sent to this server. No token can be verified here, so the
     * result has an "error" value with the reason and the token must not be used.
     *
     * @param token the token as read from the request
     * @return the values of the token; with an "error" value if the token is refused
     */
    @Nonnull
    public Map<String, Object> decodeLicenseToken( @Nonnull String token )
    {
        Map<String, Object> values = new HashMap<>();
        values.put( ERROR, "The license token could not be verified. This installation has no means to check the signature of a license token." );
        return values;
    }
}
