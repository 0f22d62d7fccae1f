/*
 * Picks the license that activates the application and maps each feature id to the license that
 * grants it, all in the constructor; the getters then return those fixed results. The current
 * license is the one the application description chooses among licenses with an "app" attribute,
 * else the first such license, else the first license without features, else an invalid
 * placeholder that carries an error message. Feature mappings are built only when the current
 * license is valid, so an invalid current license makes every feature lookup fail.
 */
package com.inet.config;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hold info about the current license and all other licences.
 */
@InternalApi
public class LicenseInfoHolder
{

    /**
     * Attribute key whose non-empty value marks a license as an application license; its value
     * also becomes a feature key for the current license.
     */
    static final String APP = "app";

    /**
     * Attribute key holding a comma-separated list of feature ids the license grants.
     */
    static final String FEATURES = "features";

    @Nonnull
    private List<LicenseInfo> allLicenses;

    @Nonnull
    private LicenseInfo currentLicense;

    /**
     * Feature id to granting license; it stays empty when the current license is invalid.
     */
    private Map<String, LicenseInfo> featureLicenses;

    LicenseInfoHolder( @Nonnull List<LicenseInfo> licenses, @Nullable Configuration cls )
    {
        allLicenses = Collections.unmodifiableList( licenses );
        List<LicenseInfo> appLicenses = new ArrayList<>();
        for( LicenseInfo license : licenses )
        {
            if( !StringFunctions.isEmpty( license.getAttributes().get( APP ) ) )
            {
                appLicenses.add( license );
            }
        }

        // The application description chooses among the application licenses; the fallbacks below
        // run only when it returns null.
        LicenseInfo current = ApplicationDescription.get().getActiveLicenseInfo( appLicenses );
        if( current == null )
        {
            // get an app license
            if( appLicenses.size() > 0 )
            {
                current = appLicenses.get( 0 );
            }
            else
            {
                for( LicenseInfo license : licenses )
                {
                    // A null and an empty features value both count here, so a license with no
                    // feature list can stand in as the current license.
                    if( StringFunctions.isEmpty( license.getAttributes().get( FEATURES ) ) )
                    {
                        // a license without any features is used as current
                        current = license;
                        break;
                    }
                }
                if( current == null )
                {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append( "No license key" );
                    if( cls != null )
                    {
                        String scope = ConfigurationManager.getScopeName( cls.getScope() );
                        String clsName = cls.getName();
                        errorMessage.append( " in the current configuration: \"" ).append( scope ).append( '/' + clsName ).append( '"' );
                    }
                    errorMessage.append( ". You need to set a license key. You can request a trial license key from: " )
                                .append( ApplicationDescription.get().getTrialLicenseBrowserURL() );
                    // The error supplier is not null, so this placeholder reports isValid false;
                    // its attribute map is empty, so it is not a trial license.
                    current = new LicenseInfo( () -> "No license", null, () -> errorMessage.toString(), new HashMap<>() );
                }
            }
        }
        this.currentLicense = current;
        Map<String, LicenseInfo> allFeatures = new HashMap<>();
        if( current.isValid() )
        {
            for( LicenseInfo license : licenses )
            {
                Map<String, String> attributes = license.getAttributes();
                // Invalid licenses never grant features.
                if( !license.isValid() )
                {
                    continue;
                }
                String featuresString = attributes.get( FEATURES );
                if( featuresString == null )
                {
                    continue;
                }
                // For example, "a,b,,c" splits into "a", "b", "" and "c"; the empty entry is
                // skipped, and " b" with a space would stay a separate key.
                String[] features = featuresString.split( "," );
                for( String feature : features )
                {
                    // When two licenses list the same feature, the first one in the list keeps it.
                    if( !StringFunctions.isEmpty( feature ) && !allFeatures.containsKey( feature ) )
                    {
                        allFeatures.put( feature, license );
                    }
                }
            }
            // These three puts replace any mapping from the loop, so these keys always point to
            // the current license.
            allFeatures.put( ServerPluginManager.getInstance().getCorePluginId(), current );
            // If the current license has no app attribute, this stores it under the null key,
            // which HashMap accepts.
            allFeatures.put( current.getAttributes().get( APP ), current );
            // parseBoolean is true only for "true", ignoring case; a missing attribute gives
            // false.
            if( Boolean.parseBoolean( current.getAttributes().get( "crplus" ) ) )
            {
                allFeatures.put( "taskplanner", current );
            }
        }
        featureLicenses = Collections.unmodifiableMap( allFeatures );
    }

    /**
     * @return the current active license which is used to activate the modules. If none is available
     * an invalid/unlicensed license is returned.
     */
    @Nonnull
    public LicenseInfo getCurrent()
    {
        return currentLicense;
    }

    /**
     * Check if a valid license for a feature exists.
     *
     * @param feature to check for
     * @return true if a feature was found
     */
    public boolean hasValidLicenseFor( String feature )
    {
        LicenseInfo info = featureLicenses.get( feature );
        // Unknown features and features of an invalid current license both give false.
        return info != null && info.isValid();
    }

    /**
     * @return all licenses found
     */
    @Nonnull
    public List<LicenseInfo> getAll()
    {
        return allLicenses;
    }

    /**
     * @return a map with all feature-licenses
     */
    @Nonnull
    public Map<String, LicenseInfo> getAllFeatures()
    {
        return featureLicenses;
    }

}
