/*
 * Adds an AdHoc AI settings page to the configuration structure, one level at a time. When the
 * framework asks for categories under "categorygroup.ai", it contributes one category. Under that
 * category it adds one property group. Under that group it adds an activation boolean and a
 * provider select list. The select entries come from the JSON list stored under the AI providers
 * key, with a default entry placed first. A condition enables the provider select only while the
 * activation switch equals "true". No groups are added, validation does nothing, and save returns
 * NONE for every key.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ai.api.AIProviderManager;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure to configure the AdHoc AI
 *
 */
public class AdHocAIConfigStructure extends AbstractStructureProvider
{
    /**
     * Read on every addPropertiesTo call, so the provider list always reflects the current stored
     * JSON rather than a cached copy.
     */
    private static final ConfigValue<String> aiProvidersValue = new ConfigValue<>(AIProviderManager.AI_PROVIDERS);

    /**
     * If the default provider should be used.
     */
    @Nonnull
    public static final ConfigKey useDefaultProviderKey = new ConfigKey("ai.adhoc.usedefaultprovider", "true", Boolean.class);

    /**
     * The name of manual configured ai provider.
     */
    @Nonnull
    public static final ConfigKey manualProviderKey = new ConfigKey("ai.adhoc.manualprovider", "", String.class);

    /**
     * If the ai is enabled.
     */
    @Nonnull
    public static final ConfigKey activeKey = new ConfigKey("ai.adhoc.active", "true", Boolean.class);

    /**
     * Create a new instance of this structure provider.
     */
    public AdHocAIConfigStructure()
    {
        // This bundle base name is the same one BaseAITool uses for its messages, so the settings
        // labels and the tool error texts share one resource bundle.
        super("com.inet.report.adhoc.server.ai.i18n.AI");
    }

    /**
     * No groups are contributed here; the category attaches to the existing group key
     * "categorygroup.ai" in addCategoriesTo.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean onlyWebAdministationKeys, @Nonnull ConfigStructureSettings settings )
    {
        // do nothing
    }

    /**
     * The key "category.ai.adhoc" created here is matched again by getCategoryIcon,
     * addPropertyGroupsTo and addConditionsTo. Renaming it in one place without the others
     * detaches the icon, properties or condition.
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey,
                                 boolean onlyWebAdministationKeys, @Nonnull ConfigStructureSettings settings )
    {
        // Calls for any other group key leave the set untouched.
        if( "categorygroup.ai".equals(groupKey) )
        {
            categories.add( new ConfigCategory( 501, "category.ai.adhoc", translate( settings, "category.ai.adhoc" ), "ai-integration.adhoc" ) );
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        if( "category.ai.adhoc".equals( categoryKey ) )
        {
            // Resolved relative to this class's package; Class.getResource returns null if the SVG
            // is not found on the classpath.
            return getClass().getResource( "ai_adhoc2_48.svg" );
        }
        // Other categories get no icon from this provider.
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey,
                                     boolean onlyWebAdministationKeys, @Nonnull ConfigStructureSettings settings )
    {
        // The property group key created here must match the one checked in addPropertiesTo, or
        // the group stays empty.
        if( "category.ai.adhoc".equals( categoryKey ) )
        {
            propertyGroups.add( new ConfigPropertyGroup( 100, "group.ai.adhoc.provider", translate( settings, "group.ai.adhoc.provider" ) ) );
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey,
                                 boolean onlyWebAdministationKeys, @Nonnull ConfigStructureSettings settings )
    {
        // The activation boolean is added before the provider select. The condition in
        // addConditionsTo links the two by their keys.
        if( "group.ai.adhoc.provider".equals( propertyGroupKey ) )
        {
            addBooleanTo( properties, activeKey, settings );
            // Values shown in the select; each LocalizedKey pairs the stored value with its label.
            List<LocalizedKey> items = new ArrayList<>();
            List<HashMap> providers;

            // Any failure while reading or parsing the stored provider JSON is swallowed. The list
            // then falls back to empty, so only the default entry is offered.
            try
            {
                String value = aiProvidersValue.get();
                // The JSON is parsed as a list of maps, one per provider. Only each map's
                // "displayname" entry is used below.
                providers = (List<HashMap>)new Json().fromJson( value, new JsonParameterizedType( ArrayList.class, new Type[] { HashMap.class } ), Json.NULL_MAP );
            }
            catch( Exception ex )
            {
                providers = new ArrayList<>();
            }
            // For example, [{"displayname":"A"},{"displayname":" "},{}] yields only "A". The blank
            // and missing names are skipped.
            providers.forEach( provider -> {
                String displayname = (String)provider.get( "displayname" );
                if( displayname != null && !displayname.isBlank() )
                {
                    // The display name serves as both the stored value and the visible label, so
                    // the saved setting is the provider's display name.
                    items.add( new LocalizedKey( displayname, displayname ) );
                }
            } );
            // Inserted at index 0 after the loop so the default entry always comes first, even
            // when no providers parsed.
            items.add( 0, new LocalizedKey( "__DEFAULT__", translate( settings, "aiprovider.default" ) ) );
            // The value is read from the settings being edited, not from aiProvidersValue. An
            // unset or blank value is shown as the "__DEFAULT__" choice.
            String value = settings.getValue( manualProviderKey );
            if( value == null || value.isBlank() )
            {
                value = "__DEFAULT__";
            }
            // The select uses the resolved value as its current selection.
            addSelectTo( properties, manualProviderKey, value, settings, items );
        }
    }

    /**
     * Nothing is validated for these keys, so no messages or actions are added.
     */
    @Override
    public void validate( @Nullable String changedCategoryKey, @Nonnull ArrayList<ConfigValidationMsg> validationMsgs,
                          @Nonnull ArrayList<ConfigConditionAction> actions, @Nonnull ConfigStructureSettings settings )
    {
        // do nothing
    }

    /**
     * Returns NONE for every key and value.
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // do nothing
        return ConfigStructure.SaveState.NONE;
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions, @Nonnull String categoryKey,
                                 boolean onlyWebAdministationKeys, @Nonnull ConfigStructureSettings settings )
    {
        if( "category.ai.adhoc".equals( categoryKey ) )
        {
            // Compares the activation key's value with the string "true". When the comparison
            // fails, the Enable action on the provider select does not apply.
            ConfigCondition cond = new ConfigCondition( ConfigCondition.Operation.Equals, activeKey.getKey(), "true" );
            conditions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, manualProviderKey.getKey(), cond ) );
        }
    }
}
