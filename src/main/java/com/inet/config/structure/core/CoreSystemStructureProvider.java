package com.inet.config.structure.core;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Basic structure for the system settings: the system group with the license category. Its resource bundle holds the
 * texts that are shared by all providers, like the names of the common groups.
 */
@InternalApi
public class CoreSystemStructureProvider extends AbstractStructureProvider
{

    /**
     * The single instance; it is the first provider of every configuration structure.
     */
    public static final CoreSystemStructureProvider INSTANCE = new CoreSystemStructureProvider();

    /**
     * Key of the license category in the system group.
     */
    static final String CATEGORY_LICENSE = "category.license";

    /**
     * Key of the property group with the license keys.
     */
    static final String GROUP_LICENSE_KEY = "group.license.key";

    private CoreSystemStructureProvider()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        groups.add( new ConfigGroup( 100, CATEGORY_GROUP_SYSTEM, translate( configurationPart, CATEGORY_GROUP_SYSTEM ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        // the license can not be changed in the designer
        if( CATEGORY_GROUP_SYSTEM.equals( groupKey ) && !isDesigner() )
        {
            categories.add( new ConfigCategory( 100, CATEGORY_LICENSE, translate( configurationPart, CATEGORY_LICENSE ), "system-license" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        if( CATEGORY_LICENSE.equals( categoryKey ) )
        {
            return getClass().getResource( "license_48.png" );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String category, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        if( CATEGORY_LICENSE.equals( category ) )
        {
            propertyGroups.add( new ConfigPropertyGroup( 200, GROUP_LICENSE_KEY, translate( configurationPart, GROUP_LICENSE_KEY ) ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> result, @Nonnull String propertyGroup, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        if( GROUP_LICENSE_KEY.equals( propertyGroup ) )
        {
            result.add( new LicenseConfigProperty( configurationPart ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> enableConditions, @Nonnull ConfigStructureSettings configurationPart )
    {
    }

    /**
     * The license list of the user interface is saved in the comma separated format of the configuration.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        if( ConfigKey.LICENSEKEY.getKey().equals( key ) )
        {
            settings.save( key, LicenseConfigProperty.convertToLicenseList( value ) );
            return ConfigStructure.SaveState.SAVE;
        }
        return super.save( key, value, settings );
    }
}
