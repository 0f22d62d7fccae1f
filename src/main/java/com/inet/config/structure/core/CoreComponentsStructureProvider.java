/*
 * Adds one top-level configuration group for components, with weight 400 and a translated title,
 * and contributes nothing else: no categories, property groups, conditions, properties, icon or
 * validation messages. The group is left out when isDesigner() returns true, so in that case this
 * provider adds nothing at all.
 */
package com.inet.config.structure.core;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Basic structure for the component settings. This provider only adds the components group.
 */
@InternalApi
public class CoreComponentsStructureProvider extends AbstractStructureProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        // The components group is offered only outside the designer; every other hook here is
        // empty, so skipping it removes the provider's whole contribution.
        if( !isDesigner() )
        {
            // Weight 400 orders this group among groups from other providers, such as the security
            // group added with weight 200; the same string serves as group key and translation
            // key.
            groups.add( new ConfigGroup( 400, "categorygroup.components", translate( configurationPart, "categorygroup.components" ) ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // No categories are added, so there is no category key that could have an icon.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String category, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> result, @Nonnull String category, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> result, @Nonnull String propertyGroup, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> enableConditions, @Nonnull ConfigStructureSettings configurationPart )
    {
    }
}
