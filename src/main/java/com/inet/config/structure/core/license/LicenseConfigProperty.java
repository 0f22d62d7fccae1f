package com.inet.config.structure.core.license;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.LicenseInfo;
import com.inet.config.LicenseInfoHolder;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.FeatureLicenseInformation;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Config item for the license formular
 * 
 */
@JsonData
public class LicenseConfigProperty extends ItemListConfigProperty
{
    /**
     * Will be triggered when trial license should be generated
     */
    public static final String ACTION_TRIAL_LICENSE = "action.generateTrial";

    /**
     * Will be triggered when user wishes to add a new license
     */
    public static final String ACTION_ADD_LICENSE = "license.add";

    /**
     * Will be triggered when user wishes to import a license
     */
    public static final String ACTION_IMPORT_LICENSE = "import.license.action";

    /**
     * Create a config item for the license
     * 
     * @param configStructureSettings element with information to the corresponding license
     */
    public LicenseConfigProperty( ConfigStructureSettings configStructureSettings )
    {
        // The default sort id is 100, and the row actions depend on whether the current license is
        // valid.
        this( 100, configStructureSettings, getRowAction( configStructureSettings ) );
    }

    /**
     * Create a config item for the license
     * 
     * @param sortid the internal sort id
     * @param configStructureSettings with information to the corresponding language
     * @param rowActions to add a new license
     */
    public LicenseConfigProperty( int sortid, ConfigStructureSettings configStructureSettings,
                                  ConfigRowAction[] rowActions )
    {
        // The property key is the license config key, and the item list id is that key with
        // "ItemList" put in front. The list holds one entry for every license parsed from the
        // configured key.
        super( sortid, ConfigKey.LICENSEKEY.getKey(), //
               "ItemList" + ConfigKey.LICENSEKEY.getKey(), //
               getLicenseList( configStructureSettings ), //
               CoreSystemStructureProvider.INSTANCE.translate( configStructureSettings, "license.actions" ), //
               rowActions );
    }

    /**
     * This will add all licenses of a license key to a list
     *
     * @param licenseList the list where to add to
     * @param licenseKey the config key of licenses as comma separated string
     * @param configStructureSettings the configuration settings to use for language based entries
     */
    public static void addLicensesTo( List<LicenseEntry> licenseList, String licenseKey, ConfigStructureSettings configStructureSettings )
    {
        // The whole comma separated key is parsed once, and each license in it becomes one entry,
        // in the order returned by getAll().
        LicenseInfoHolder licenseInfoHolder = new ConfigKeyParser().getLicenseInfo( licenseKey );
        LicenseInfo licenseInfo = licenseInfoHolder.getCurrent();
        Map<String, LicenseInfo> licensedFeatures = licenseInfoHolder.getAllFeatures();

        // These are the features that installed plugins announce. A feature license counts as
        // active only if at least one of them is licensed.
        List<FeatureLicenseInformation> featuresLicenses = ServerPluginManager.getInstance().get(
                                                                                                 FeatureLicenseInformation.class );

        for( LicenseInfo li : licenseInfoHolder.getAll() )
        {
            boolean active;
            // Invalid licenses are never active, even when they are the current one, because this
            // check runs first.
            if( !li.isValid() )
            {
                // do not allow to change invalid entries.
                active = false;
            }
            else if( li == licenseInfo )
            {
                active = true;
            }
            else if( licensedFeatures.containsValue( li ) )
            {
                // This check does not look at which feature li itself covers. Any licensed feature
                // that an installed plugin provides makes every feature license active.
                if( featuresLicenses.stream().anyMatch( flic -> licensedFeatures.containsKey( flic.getFeature() ) ) )
                {
                    active = true;
                }
                else
                {
                    active = false;
                }
            }
            else
            {
                active = false;
            }
            licenseList.add( new LicenseEntry( li, CoreSystemStructureProvider.INSTANCE, configStructureSettings, active ) );
        }
    }

    /**
     * Convert license json-list to legacy comma-seperated format.
     *
     * @param licenseList the license entries as json list
     * @return the license keys as comma-seperated list
     */
    public static String convertToLicenseList( String licenseList )
    {
        // A null or empty input gives an empty string, not an empty list.
        if( licenseList == null || licenseList.length() <= 0 )
        {
            return "";
        }
        // The JSON is expected to be an array of LicenseEntry objects. isExisting() is false for
        // entries the user added in this edit.
        ArrayList<LicenseEntry> list = new Json().fromJson( licenseList, new JsonParameterizedType( ArrayList.class, LicenseEntry.class ) );
        List<String> result = new ArrayList<String>();
        int addIndex = 0;
        for( LicenseEntry entry : list )
        {
            String license = entry.getLicenseKey();
            // Entries with no key, such as blank rows, are dropped from the result.
            if( license == null || license.isEmpty() )
            {
                continue;
            }
            int removeStart;
            // Every '#' comment is removed up to and including the end of its line. A '#' on the
            // last line removes the rest of the string. Example: "A#x\nB" becomes "AB".
            while( (removeStart = license.indexOf( '#' )) >= 0 )
            {
                int removeEnd = license.indexOf( '\n', removeStart ) + 1;
                if( removeEnd <= 0 )
                {
                    removeEnd = license.length();
                }
                license = license.substring( 0, removeStart ) + license.substring( removeEnd );
            }
            if( entry.isExisting() )
            {
                result.add( license );
            }
            else
            {
                // new licenses should be shown at begin of list, because of that we add it before the other entries.
                result.add( addIndex++, license );
            }
        }
        // This joins the keys into the legacy comma separated format that ConfigKeyParser reads. A
        // key that itself contains a comma would be split there.
        return String.join( ",", result );
    }

    /**
     * Create a new list of license items
     * 
     * @param configStructureSettings with information to the corresponding language
     * @return list of license items
     */
    @Nonnull
    public static List<LicenseEntry> getLicenseList( @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // A fresh mutable list is returned, so the caller may change it.
        List<LicenseEntry> empty = new ArrayList<>();
        addLicensesTo( empty, configStructureSettings.getLicenseKey(), configStructureSettings );
        return empty;
    }

    /**
     * Create the add license action
     * 
     * @param configStructureSettings with information to the corresponding language
     * @return the add row action
     */
    protected static ConfigRowAction[] getRowAction( ConfigStructureSettings configStructureSettings )
    {
        ConfigAction action = new ConfigAction( ACTION_ADD_LICENSE, //
                                                CoreSystemStructureProvider.INSTANCE.translate( configStructureSettings,
                                                                                                ACTION_ADD_LICENSE ) );
        ConfigAction importAction = new ConfigAction( ACTION_IMPORT_LICENSE, //
                                                      CoreSystemStructureProvider.INSTANCE.translate( configStructureSettings,
                                                                                                      "license.import" ) );

        // The category and group below make up the form for adding a license: one multiline text
        // field named currentlicensekey.
        ConfigCategory category = new ConfigCategory( 0, ACTION_ADD_LICENSE,
                                                      CoreSystemStructureProvider.INSTANCE.translate( configStructureSettings, ACTION_ADD_LICENSE ),
                                                      "system-license" );
        ArrayList<ConfigPropertyGroup> groups = new ArrayList<>();
        String groupKey = ACTION_ADD_LICENSE + ".group";
        groups.add( new ConfigPropertyGroup( 0, groupKey ) );

        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> list = new ArrayList<>();
        properties.put( groupKey, list );
        list.add( new ConfigProperty( 0, "currentlicensekey", //$NON-NLS-1$
                                      ConfigProperty.MULTILINE_TEXT, //$NON-NLS-1$
                                      CoreSystemStructureProvider.INSTANCE.translate( configStructureSettings,
                                                                                      ConfigKey.LICENSEKEY.getKey() ),
                                      null, //$NON-NLS-1$
                                      null, null ) );

        ConfigRowAction[] additions;
        // The trial action is offered only while the current license is invalid. A valid license
        // gives two actions, an invalid one gives three.
        if( configStructureSettings.getLicense().isValid() )
        {
            additions = new ConfigRowAction[2];
            additions[0] = new ConfigRowAction( action, null /* Condition */, category, groups, properties, null );

            additions[1] = new ConfigRowAction( importAction, null, null, null, null, null );
        }
        else
        {
            additions = new ConfigRowAction[3];
            additions[0] = new ConfigRowAction( action, null /* Condition */, category, groups, properties, null );

            additions[1] = new ConfigRowAction( importAction, null, null, null, null, null );

            ConfigAction genAction = new ConfigAction( ACTION_TRIAL_LICENSE, //
                                                       CoreSystemStructureProvider.INSTANCE.translate( configStructureSettings,
                                                                                                       ACTION_TRIAL_LICENSE ) );
            additions[2] = new ConfigRowAction( genAction, null, null, null, null, null );
        }

        return additions;
    }

}
