package com.inet.report.config;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKeyParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.LicenseManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Provides information about the current license key.
 *
 */
@PublicApi
public final class LicenseKeyInfo
{
    static
    {
        // Each license change replaces the shared instance, so getCurrent() returns an object that
        // reflects the newest LicenseInfo.
        LicenseManager.getInstance().addLicenseListener((l) -> {
            currentInstance = new LicenseKeyInfo(l);
        });
    }

    private static LicenseKeyInfo currentInstance;

    private LicenseInfo license;

    LicenseKeyInfo( @Nonnull LicenseInfo licenseInfo)
    {
        this.license = Objects.requireNonNull( licenseInfo );
    }

    /**
     * Creates a LicenseKey info from raw license key
     * 
     * @param licenseKey raw value
     */
    public LicenseKeyInfo( String licenseKey )
    {
        // A null key means the currently configured license is used, and no parsing takes place.
        if( licenseKey == null )
        {
            license = ConfigKeyParser.getCurrent();
        }
        else
        {
            List<LicenseInfo> infos = new ConfigKeyParser().validate( licenseKey );
            // The first valid entry wins. Entries after it are ignored even if they are also
            // valid.
            for( LicenseInfo licenseInfo : infos )
            {
                if( licenseInfo.isValid() )
                {
                    license = licenseInfo;
                    return;
                }
            }
            // If no entry is valid, the first parsed entry is kept so its error details stay
            // visible.
            if( infos.size() > 0 )
                license = infos.get( 0 );
            else
            {
                //setup fallback LicenseInfo
                Configuration configuration = ConfigurationManager.getInstance().getCurrent();
                // Builds the configuration label, e.g. scope name "User" and config "Default" give
                // "User/Default".
                String current = ConfigurationManager.getScopeName( configuration.getScope() ) + "/" + configuration.getName();
                // With nothing parsed, the license gets only a message and empty attributes. This
                // keeps the license field non-null on every path.
                license = new LicenseInfo( null, null,
                        "No license key in the current configuration: \"" + current
                                + "\". You need to set a license key. You can request a trial license key from: https://www.reportvendor.example/products/clear-reports/trial-license-request.",
                        new HashMap<>() );
            }
        }
    }

    /**
     * Get the current {@link LicenseKeyInfo}
     * 
     * @return license infos.
     */
    @Nonnull
    public final static LicenseKeyInfo getCurrent()
    {
        // Lazy init with no lock, so concurrent first calls may each build an instance; the last
        // assignment wins and every result is non-null.
        if( currentInstance == null )
        {
            try
            {
                // The reflective engine construction is attempted only once the plugin manager has
                // left INIT; any failure is logged and the fallback below still runs.
                if( currentInstance == null
                    && ServerPluginManager.getInstance().getState() != ServerPluginManager.ServerPluginManagerState.INIT )
                {
                    Class<?> clazz = Class.forName( "com.inet.report.Engine" );
                    clazz.getConstructor( new Class[] {String.class} ).newInstance( "java" );
                }
            }
            catch( Throwable e )
            {
                BaseUtils.error( e );
            }
            currentInstance = new LicenseKeyInfo( ConfigKeyParser.getCurrent() );
        }
        return currentInstance;
    }


    /**
     * If this is a valid plus key.
     * 
     * @return the result
     */
    public final boolean isPlus()
    {
        // A missing "crplus" attribute parses as false, so only a valid license whose flag is
        // "true" counts as plus.
        return license.isValid() && Boolean.parseBoolean( license.getAttributes().get( "crplus" ) );
    }

    /**
     * The licence text.
     * 
     * @return the value
     */
    public final String getLicenseText()
    {
        return license.getDisplayName();
    }

    /**
     * @return the licensee.
     */
    public final String getLicensee()
    {
        return license.getLicensee();
    }

    /**
     * @return if the license valid.
     */
    public final boolean isValid()
    {
        return license.isValid();
    }

    /**
     * @return separate error message from {@link #getLicenseText()}
     */
    public final String getErrorMessage()
    {
        return license.getErrorMessage();
    }

    /**
     * @return if the license expired
     */
    public final boolean hasExpiredDate()
    {
        return license.hasExpiredDate();
    }

    /**
     * The licence watermark text.
     * 
     * @return the value
     */
    public final String getWaterMark()
    {
        // Returns null when the license has no "watermark" attribute.
        return license.getAttributes().get( "watermark" );
    }

    /**
     * @return {@code true} if the license is a site license
     */
    public final boolean isSite()
    {
        // A site license is a valid one with no "ip" attribute at all.
        return getLicenseInfo().isValid() && getLicenseInfo().getAttributes().get( "ip" ) == null;
    }

    /** @return Access to the configured {@link LicenseInfo}.
     */
    public final LicenseInfo getLicenseInfo()
    {
        return license;
    }
}
