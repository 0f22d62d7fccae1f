/*
 * Adds a configuration category for the ad-hoc AI agent under the group "categorygroup.ai". The
 * category holds one property group with a boolean for using the default provider and a selection
 * of a manually chosen provider. The selection's choices are rebuilt on each call from the JSON
 * provider list stored under AIProviderManager.AI_PROVIDERS, using each provider's displayname. A
 * condition shows the manual selection only while the boolean is "false". addGroupsTo and validate
 * add nothing, and save returns SaveState.NONE.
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
 * ConfigProvider for AI agent for ad-hoc.
 */
public class AIConfigProvider extends AbstractStructureProvider {

  /**
   * The raw JSON text of the configured providers, read each time addPropertiesTo runs.
   */
  private static final ConfigValue<String> providersValue = new ConfigValue<>(AIProviderManager.AI_PROVIDERS);

  /**
   * Defaults to "true", so with the condition in addConditionsTo the manual selection stays hidden
   * until this is set to false.
   */
  @Nonnull
  public static final ConfigKey useDefaultProviderKey = new ConfigKey("ai.adhoc.usedefaultprovider", "true", Boolean.class);

  /**
   * The empty default means no provider is chosen manually.
   */
  @Nonnull
  public static final ConfigKey manualProviderKey = new ConfigKey("ai.adhoc.manualprovider", "", String.class);




  /**
   * Create a new instance of the provider.
   */
  public AIConfigProvider()
  {
    // Base name of the i18n bundle that translate uses for the category and group labels.
    super("com.inet.report.adhoc.server.ai.i18n.AI");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean isClientMode, @Nonnull ConfigStructureSettings settings )
  {
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> value, @Nonnull String groupId, boolean isClientMode,
                               @Nonnull ConfigStructureSettings settings )
  {
    if( "categorygroup.ai".equals(groupId) )
    {
      // The id "category.ai.adhoc" must match the checks in getCategoryIcon, addPropertyGroupsTo
      // and addConditionsTo, or those parts will not attach to this category.
      value.add(new ConfigCategory(501, "category.ai.adhoc", translate(settings, "category.ai.adhoc"), "ai-integration.adhoc"));
    }
  }

  @Override
  public URL getCategoryIcon(@Nonnull String categoryId) {
    if( "category.ai.adhoc".equals(categoryId) ){
      // The resource name is resolved relative to this class's package, and the method returns
      // null if the file is not found.
      return getClass().getResource("ai_adhoc2_48.svg");
    }
    return null;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String categoryId, boolean isClientMode,
                                   @Nonnull ConfigStructureSettings settings )
  {
    if( "category.ai.adhoc".equals(categoryId) )
    {
      // This group id is the one addPropertiesTo checks before adding the two properties.
      groups.add(new ConfigPropertyGroup(100, "group.ai.adhoc.provider", translate(settings, "group.ai.adhoc.provider")));
    }
  }


  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String groupId, boolean isClientMode,
                               @Nonnull ConfigStructureSettings settings )
  {
    if( "group.ai.adhoc.provider".equals(groupId) )
    {
      addBooleanTo(properties, useDefaultProviderKey, settings);
      ArrayList<LocalizedKey> lk = new ArrayList<>();
      ArrayList<HashMap> providers;
      // Any failure while reading or parsing the stored JSON leaves an empty provider list, so the
      // selection is still added but with no choices.
      try{
        String jv = providersValue.get();
        Json parser = new Json();
        Type mapType = new JsonParameterizedType(ArrayList.class, HashMap.class);
        providers = parser.fromJson(jv, mapType, Json.NULL_MAP);
      }catch(Exception e){
        providers = new ArrayList<>();
      }
      providers.forEach( v -> {
        String displayname = (String)v.get("displayname");
        // Entries without a non-blank displayname are skipped. The name is used both as the stored
        // value and as the label, so the saved setting holds the display name.
        if (displayname != null && !displayname.isBlank()){
          lk.add( new LocalizedKey(displayname, displayname)  );
        }
      });
      addSelectTo(properties, manualProviderKey, settings, lk);
    }
  }

  @Override
  public void validate( @Nullable String categoryId, @Nonnull ArrayList<ConfigValidationMsg> warnings,
                        @Nonnull ArrayList<ConfigConditionAction> conditionActions, @Nonnull ConfigStructureSettings settings )
  {
  }


  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions, @Nonnull String categoryId,
                               boolean isClientMode, @Nonnull ConfigStructureSettings settings )
  {
    if("category.ai.adhoc".equals( categoryId)){
      // The stored value of useDefaultProviderKey is compared with the string "false" to decide
      // whether manualProviderKey is visible.
      ConfigCondition configCondition = new ConfigCondition(ConfigCondition.Operation.Equals, useDefaultProviderKey.getKey(), "false");
      conditions.add(new ConfigConditionAction(ConfigConditionAction.Action.Visible, manualProviderKey.getKey(), configCondition));
    }
  }

  @Override
  public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
  {
    // This provider stores nothing itself and reports NONE for every key.
    return ConfigStructure.SaveState.NONE;
  }
}
