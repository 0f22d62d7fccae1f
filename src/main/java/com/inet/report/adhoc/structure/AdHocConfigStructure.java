/*
 * Supplies the configuration structure behind the ad-hoc settings page: one group, one category in
 * it, one property group in that, and two upload properties, the on/off switch and the size limit.
 * The framework walks this chain by key, so each method's case label has to equal the key the
 * level above added. A condition ties the size limit's enabled state to the switch, and validation
 * keeps the limit inside a fixed range.
 */
package com.inet.report.adhoc.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.report.adhoc.AdHocServerPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles the overall structure of the AdHoc Config
 */
public class AdHocConfigStructure extends AbstractStructureProvider
{

    /**
     * Adds this provider's only group whatever includeAdvanced is; its key is the one
     * AdHocConfigPageTemplates.getIncludedConfigGroups returns, which is how the properties below
     * reach that page.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean includeAdvanced, @Nonnull ConfigStructureSettings settings )
    {

        //groups where the AdHoc Settings Config is displayed
        groups.add( new ConfigGroup( 500, "configuration.adhoc.settings.group",
                                     translate( settings, "configuration.adhoc.settings.group" ) ) );
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean includeAdvanced, @Nonnull ConfigStructureSettings settings )
    {
        // Group keys of other providers match no case and fall through, so nothing is added for
        // them; the same holds for every switch in this class.
        switch( groupKey )
        {
            case "configuration.adhoc.settings.group" :
                // categories where the AdHoc Settings Config are displayed
                categories.add( new ConfigCategory( 100, "configuration.adhoc.settings.upload",
                        translate( settings, "configuration.adhoc.settings.upload" ), "configuration.adhoc.settings.upload" ) );
                break;
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        //icons for the  categories
        switch( categoryKey )
        {
            case "configuration.adhoc.settings.upload" :
                // The name is relative, so it resolves inside AdHocServerPlugin's package,
                // com/inet/report/adhoc, landing in the same server/images folder the page classes
                // use with absolute paths.
                return AdHocServerPlugin.class.getResource( "server/images/adhoc_dataupload_48.png" );
            default:
                // Every other category gets no icon from this provider.
                return null;
        }
    }

    /**
     * Receives category keys such as the one addCategoriesTo added; the upload category gets the
     * single property group whose key addPropertiesTo then matches.
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String categoryKey, boolean includeAdvanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            case "configuration.adhoc.settings.upload" :
                // group where Config, Properties, and their modalities are displayed
                groups.add( new ConfigPropertyGroup( 100, "propertygroup.upload" ) );
                break;
        }
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions, @Nonnull String categoryKey, boolean includeAdvanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            case "configuration.adhoc.settings.upload" :
                //the size limit is only enabled if the upload is enabled
                ConditionGenerator cg = new ConditionGenerator();
                // Enables ADHOC_UPLOAD_SIZELIMIT only while ADHOC_UPLOAD_ENABLED compares equal to
                // the value "true"; with the switch off the limit field is not editable.
                conditions.add( cg.enableActionFor( cg.createCondition().property( ConfigKey.ADHOC_UPLOAD_ENABLED ).equals().value( "true" ), ConfigKey.ADHOC_UPLOAD_SIZELIMIT ) );
                break;
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean includeAdvanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            // Key of the property group added by addPropertyGroupsTo; the switch is added first,
            // then the size limit with its units.
            case "propertygroup.upload" :
                //the properties that are in the first group
                addTo( properties, ConfigKey.ADHOC_UPLOAD_ENABLED, settings );
                // KB has factor 1, and MB and GB have factors 1/1024 and 1/1048576, so each step
                // up is a division by 1024: 2048 KB is 2 MB.
                addUnitTo( properties, ConfigKey.ADHOC_UPLOAD_SIZELIMIT, settings, Arrays.asList( new UnitConfigProperty.Unit( 1, "KB" ),
                        //1024
                        new UnitConfigProperty.Unit( 1.0 / 1024.0, "MB" ), //1024*1024
                        new UnitConfigProperty.Unit( 1.0 / (1024.0 * 1024.0), "GB" ) //1024*1024*1024
                        ) );
                break;
        }
    }

    /**
     * A null categoryKey triggers the check as well as the upload category key; for any other
     * category no messages are added.
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> msgs, @Nonnull ArrayList<ConfigConditionAction> ca, @Nonnull ConfigStructureSettings settings )
    {
        //general Values that simply need to be validated in all cases
        if( categoryKey == null || categoryKey.equals( "configuration.adhoc.settings.upload" ) )
        {
            // Allowed range is 1 to 1024*1024*2 = 2,097,152; in the KB base unit that upper bound
            // is 2 GB, and zero or negative limits fall outside it.
            new ConfigValidator( msgs, settings ).validateNumberRange( ConfigKey.ADHOC_UPLOAD_SIZELIMIT, 1, 1024 * 1024 * 2 );
        }
    }
}
