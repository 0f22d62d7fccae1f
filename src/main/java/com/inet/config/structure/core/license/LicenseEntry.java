package com.inet.config.structure.core.license;

import com.inet.annotations.JsonData;
import com.inet.config.LicenseInfo;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.FeatureLicenseInformation;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An item to show and handle the current active license or a list of licenses
 * 
 */
@JsonData
public class LicenseEntry
{
    /**
     * These are label and value pairs shown to the user, in insertion order: expiry first, then
     * licensee, then the other attributes.
     */
    private ArrayList<LocalizedKey> details = new ArrayList<>();

    private String currentlicensekey;

    private String displayname;

    private String error;

    private boolean valid;

    private boolean active;

    private long expires;

    /**
     * This is true for entries built from a parsed license and false for entries that come from
     * JSON. convertToLicenseList uses it to put new keys at the front.
     */
    private boolean existing;

    /**
     * Json constructor
     */
    @SuppressWarnings("unused")
    private LicenseEntry()
    {
        // json constructor for desktop client
    }

    /**
     * @param key the licensekey as string
     */
    public LicenseEntry( String key )
    {
        this.currentlicensekey = key;
    }

    /**
     * Create a new ConfigProperties and initializes them with license information
     * 
     * @param license with license information
     * @param defaultStructureProvider the structure provider
     * @param configStructureSettings with information to the corresponding language
     * @param active the license that is currently active.
     */
    public LicenseEntry( LicenseInfo license, CoreSystemStructureProvider defaultStructureProvider,
                         @Nonnull ConfigStructureSettings configStructureSettings, boolean active )
    {
        // Attributes are copied, so removing keys below does not change the LicenseInfo. Each
        // removed key is left out of the generic attribute loop.
        this.existing = true;
        this.active = active;
        Map<String, String> params = new HashMap<>( license.getAttributes() );
        currentlicensekey = params.remove( "key" ); //$NON-NLS-1$
        displayname = license.getDisplayName();
        params.remove( "displayname" ); //$NON-NLS-1$
        params.remove( "error" ); //$NON-NLS-1$
        error = license.getErrorMessage();
        valid = license.isValid();
        // "expires" must be in yyyy-mm-dd form, otherwise Date.valueOf throws
        // IllegalArgumentException.
        String date = params.remove( "expires" ); //$NON-NLS-1$
        if( date != null && displayname != null )
        {
            // The display name is used as a MessageFormat pattern, so {0} takes the expiry date in
            // the default locale format. Single quotes in the name are treated as escapes.
            displayname = MessageFormat.format( displayname,
                                                DateFormat.getDateInstance().format( Date.valueOf( date ) ) );
        }
        if( date != null )
        {
            expires = Date.valueOf( date ).getTime();
            // expires holds epoch milliseconds at local midnight. The detail row shows that date
            // in the long format of the user's locale.
            date = DateFormat.getDateInstance( DateFormat.LONG, configStructureSettings.getLocale() ).format( new java.util.Date( expires ) );
            details.add( new LocalizedKey( defaultStructureProvider.translate( configStructureSettings, "license.info.expires" ), //$NON-NLS-1$
                                           date ) );
        }

        // A licensee row is always added, even when the attribute is missing and its value is
        // null.
        String value = params.remove( "licensee" ); //$NON-NLS-1$
        details.add( new LocalizedKey( defaultStructureProvider.translate( configStructureSettings, "license.info.licensee" ), //$NON-NLS-1$
                                       value ) );

        for( Map.Entry<String, String> e : params.entrySet() )
        {
            String attributeValue = e.getValue();
            // A "continue" skips the true/false translation and the translated label. A "break"
            // falls through to them.
            switch( e.getKey() )
            {
                case "crplus":
                {
                    String name = params.get( "app" );
                    // This reads from the copied map, so "app" is still present while the loop
                    // runs.
                    if( !"i-net Clear Reports".equals( name ) )
                    {
                        // do not show if the app is not i-net Clear Reports
                        continue;
                    }
                    break;
                }
                case "app": //$NON-NLS-1$
                case "watermark": //$NON-NLS-1$
                case "additional": //$NON-NLS-1$
                case "hwid": //$NON-NLS-1$
                case "domain": //$NON-NLS-1$
                case "email": //$NON-NLS-1$
                case "ip": //$NON-NLS-1$
                case "clientcount": //$NON-NLS-1$
                case "cpu": //$NON-NLS-1$
                case "api": //$NON-NLS-1$
                case "server": //$NON-NLS-1$
                case "commandline": //$NON-NLS-1$
                case "gui": //$NON-NLS-1$
                case "trial": //$NON-NLS-1$
                case "version": //$NON-NLS-1$
                case "namedusers": //$NON-NLS-1$
                case "usercount": //$NON-NLS-1$
                case "rent": //$NON-NLS-1$
                case "fqdn": //$NON-NLS-1$
                case "nodecount": //$NON-NLS-1$
                case "cloudhost": //$NON-NLS-1$
                    // known attributes with a translated label
                    break;
                case "features":
                {
                    // Show not the features but the corresponding plugins.
                    StringBuffer featuresAsString = new StringBuffer();
                    // Each feature id is shown as the display name from its
                    // FeatureLicenseInformation. If none matches, the plugin description name is
                    // used, and failing that the raw id.
                    String[] features = attributeValue.split( "," );
                    List<FeatureLicenseInformation> featuresLicenses = ServerPluginManager.getInstance().get(
                                                                                                             FeatureLicenseInformation.class );
                    for( String feature : features )
                    {
                        if( featuresAsString.length() > 0 )
                        {
                            featuresAsString.append( ", " );
                        }
                        boolean found = false;
                        for( FeatureLicenseInformation fli : featuresLicenses )
                        {
                            if( feature.equals( fli.getFeature() ) )
                            {
                                found = true;
                                featuresAsString.append( fli.getDisplayName() );
                                break;
                            }
                        }
                        if( !found )
                        {
                            ServerPluginDescription pluginDescription = ServerPluginManager.getInstance().getPluginDescription( feature );

                            if( pluginDescription != null )
                            {
                                feature = pluginDescription.getDisplayName( "id", ClientLocale.getThreadLocale() );
                            }
                            featuresAsString.append( feature );
                        }
                    }
                    details.add( new LocalizedKey( defaultStructureProvider.translate( configStructureSettings,
                                                                                       "license.info.features" ), //$NON-NLS-1$
                                                   featuresAsString.toString() ) );
                    continue;
                }
                default:
                    // unknown attributes are shown with their raw key
                    details.add( new LocalizedKey( e.getKey(), e.getValue() ) );
                    continue;
            }
            // Boolean values are replaced by localized words. The trim is used only for the
            // comparison.
            if( "true".equalsIgnoreCase( attributeValue.trim() ) ) //$NON-NLS-1$
            {
                attributeValue = defaultStructureProvider.translate( configStructureSettings,
                                                                     "license.info.true" ); //$NON-NLS-1$
            }
            if( "false".equalsIgnoreCase( attributeValue.trim() ) ) //$NON-NLS-1$
            {
                attributeValue = defaultStructureProvider.translate( configStructureSettings,
                                                                     "license.info.false" ); //$NON-NLS-1$
            }
            details.add( new LocalizedKey( defaultStructureProvider.translate( configStructureSettings,
                                                                               "license.info." + e.getKey() ), //$NON-NLS-1$
                                           attributeValue ) );
        }
    }

    /**
     * Get the license key of this item
     * 
     * @return the license key
     */
    public String getLicenseKey()
    {
        return currentlicensekey;
    }

    /**
     * Get the configurations of the license
     * 
     * @return all the attributes of the license key
     */
    public List<LocalizedKey> getDetails()
    {
        return details;
    }

    /**
     * @return false if this attribute was a temporary attribute that is currently added by the user.
     */
    boolean isExisting()
    {
        return existing;
    }

    /**
     * @return true if this license entry defines the current active license.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * @return the error that happened during license parsing.
     */
    public String getError()
    {
        return error;
    }

    /**
     * @return The displayname of the license, can be null.
     */
    public String getDisplayName()
    {
        return displayname;
    }
}
