package com.inet.config.structure;

import com.inet.annotations.InternalApi;
import com.inet.config.Configuration;
import com.inet.config.internal.NodeRestarter;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.list.PairList;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class to collect model items
 */
@InternalApi
public class ConfigStructure {

    /**
     * Result of a save.
     */
    public enum SaveState {
        /**
         * Nothing to save.
         */
        NONE,
        /**
         * Save all settings.
         */
        SAVE,
        /**
         * Reload everything.
         */
        RELOAD
    }

    @Nonnull
    private final ConfigStructureSettings settings;

    private final boolean advanced;

    /**
     * Creates a new structure object that can be used to collect model information of a given config. After save()
     * this class can report configuration warnings via validate()
     *
     * @param config the Configuration to handle
     * @param locale to determine the localization of e.g. select values
     * @param advanced flag for access to ConfigProperties that are marked as advanced configuration values
     * @param values (nullable) map of values that should be used by default for the given config. Can be NULL
     * @param providerList (nullable) the ConfigurationProvider that should be used for retrieving information. If this
     *            parameter is NULL a DefaultConfigurationProvider will be used.
     */
    public ConfigStructure( @Nonnull Configuration config,
                            @Nonnull Locale locale,
                            boolean advanced,
                            @Nullable Properties values,
                            @Nullable ConfigurationProvider providerList ) {
        this( config, locale, advanced, values, providerList, false );
    }

    /**
     * Creates a new structure object that can be used to collect model information of a given config. After save()
     * this class can report configuration warnings via validate()
     *
     * @param config the Configuration to handle
     * @param locale to determine the localization of e.g. select values
     * @param advanced flag for access to ConfigProperties that are marked as advanced configuration values
     * @param values (nullable) map of values that should be used by default for the given config. Can be NULL
     * @param providerList (nullable) the ConfigurationProvider that should be used for retrieving information. If this
     *            parameter is NULL a DefaultConfigurationProvider will be used.
     * @param filtered true if this structure is used for a filtered view
     */
    protected ConfigStructure( @Nonnull Configuration config,
                               @Nonnull Locale locale,
                               boolean advanced,
                               @Nullable Properties values,
                               @Nullable ConfigurationProvider providerList,
                               boolean filtered ) {
        settings = new ConfigStructureSettings( config, locale, values, filtered );
        this.advanced = advanced;
        configProvider = providerList;
        if( providerList == null ) {
            configProvider = new DefaultConfigurationProvider();
        }
    }

    private Map<String, List<ConfigCategory>> categoryCache = new HashMap<>();

    private ConfigurationProvider configProvider;

    /**
     * Returns a list of groups that should be used for the given ConfigStructure implementation. The items use the
     * "order" of the classes to order them. The order of the Groups depends on the order of the elements. If the same
     * element exists multiple times use the one with the lowest "order".
     * 
     * @return List of all config groups
     */
    @Nonnull
    public List<ConfigGroup> getGroups() {
        Set<ConfigGroup> groupSet = new HashSet<>();
        // Every provider adds into one set, so a group offered by several providers ends up as a
        // single entry; which duplicate survives depends on the set's equality rules and on
        // provider order.
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() ) {
            provider.addGroupsTo( groupSet, advanced, settings );
        }

        // Empty groups are collected first and removed after the loop, because removing from
        // groupSet while iterating it would throw a ConcurrentModificationException.
        List<ConfigGroup> empty = new ArrayList<ConfigGroup>();
        for( ConfigGroup g : groupSet ) {
            // loadCategories also fills categoryCache, so this pass warms the cache for later
            // getCategories calls on the same groups.
            if( loadCategories( g.getKey() ).size() == 0 ) {
                empty.add( g );
            }
        }
        groupSet.removeAll( empty );
        List<ConfigGroup> groups = new ArrayList<>( groupSet );

        // The sort relies on the natural ordering of ConfigGroup, not on the order providers added
        // them.
        Collections.sort( groups );
        return groups;
    }

    /**
     * Returns a list of categories that should be used for the given ConfigStructure implementation. The items use the
     * "order" of the classes to order them. The order of the Categories depends on the order of the elements. If the
     * same element exists multiple times use the one with the lowest "order".
     *
     * @param groupKey the key of the group
     * @return List of all config categories of the given group.
     */
    @Nonnull
    public List<ConfigCategory> getCategories( String groupKey ) {
        // The cache is never cleared, so categories of a group are computed once per instance;
        // later provider changes are not seen by this object.
        List<ConfigCategory> cats = categoryCache.get( groupKey );
        if( cats == null ) {
            cats = loadCategories( groupKey );
        }
        return cats;
    }

    /**
     * Builds the categories of one group, drops vetoed keys and stores the result in
     * categoryCache. It is called even on a cache hit from getGroups, which overwrites the cached
     * list with a fresh one.
     */
    private List<ConfigCategory> loadCategories( String groupKey ) {
        Set<ConfigCategory> categorySet = new HashSet<>();
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() ) {
            provider.addCategoriesTo( categorySet, groupKey, advanced, settings );
        }
        List<String> categoryKeyVetos = new ArrayList<>();
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() ) {
            // Vetoes from any provider apply to categories from all providers. Each pair is (group
            // key, category key), and only pairs for this group count.
            PairList<String, String> vetos = provider.getCategoryVetoes( advanced, settings );
            for( int c = 0; c < vetos.size(); c++ ) {
                // groupKey may be null; the comparison is called on the veto's group key, so a
                // null groupKey simply matches nothing.
                if( vetos.get( c ).getFirst().equals( groupKey ) ) {
                    categoryKeyVetos.add( vetos.get( c ).getSecond() );
                }
            }
        }
        // Removal goes through the iterator, because removing from the set inside a for-each loop
        // would fail.
        Iterator<ConfigCategory> it = categorySet.iterator();
        while( it.hasNext() ) {
            ConfigCategory category = it.next();
            if( categoryKeyVetos.contains( category.getKey() ) ) {
                it.remove();
            }
        }
        List<ConfigCategory> cats = new ArrayList<>( categorySet );
        Collections.sort( cats );
        categoryCache.put( groupKey, cats );
        return cats;
    }

    /**
     * Returns the Icon to the category by the given key.
     *
     * @param categoryKey the key of the category icon
     * @return the URL of the category icon
     * @throws IllegalStateException if such an icon is not found
     */
    @Nonnull
    public static URL getCategoryIcon( @Nonnull String categoryKey ) {
        // Static method with no instance, so it always uses a fresh default provider rather than
        // one passed to a constructor.
        ConfigurationProvider configProvider = new DefaultConfigurationProvider();
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() ) {
            URL categoryIcon = provider.getCategoryIcon( categoryKey );
            if( categoryIcon != null ) {
                return categoryIcon;
            }
        }

        // Plugin-registered providers are searched only when no default provider knows the key;
        // the first non-null icon wins.
        for( ConfigStructureProvider provider : ServerPluginManager.getInstance().get( ConfigStructureProvider.class ) ) {
            URL categoryIcon = provider.getCategoryIcon( categoryKey );
            if( categoryIcon != null ) {
                return categoryIcon;
            }
        }
        throw new IllegalStateException( "Icon not found for category :" + categoryKey );
    }

    /**
     * Returns a list of condition items that should be used for the given ConfigStructure implementation. The items use
     * the "order" of the classes to order them. If multiple items use the same key, use the one with the lowest
     * "order". The list is ordered by the order value of the conditional rule.
     * 
     * @param category the key of the category
     * @return List of all config conditions of the given category.
     */
    @Nonnull
    public List<ConfigConditionAction> getConditions( @Nonnull String category ) {
        // No deduplication or sorting here; conditions keep provider order, and any duplicate
        // handling is left to the providers' addConditionsTo.
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() ) {
            provider.addConditionsTo( conditions, category, advanced, settings );
        }
        return conditions;
    }

    /**
     * Returns a list of groups that should be used for the given ConfigStructure implementation. The items use the
     * "order" of the classes to order them. If multiple items use the same key, use the one with the lowest "order".
     * 
     * @param category the key of the category
     * @return List of all property groups in the given category
     */
    @Nonnull
    public List<ConfigPropertyGroup> getPropertyGroups( @Nonnull String category ) {
        HashSet<ConfigPropertyGroup> propertySet = new HashSet<>();
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() ) {
            provider.addPropertyGroupsTo( propertySet, category, advanced, settings );
        }
        List<ConfigPropertyGroup> props = new ArrayList<>( propertySet );
        Collections.sort( props );
        return props;
    }

    /**
     * Returns a list of elements that should be used for the given ConfigStructure implementation. The items use the
     * "order" of the classes to order them. If multiple items use the same key, use the one with the lowest "order".
     * 
     * @param category the key of the property group.
     * @return List of all elements.
     */
    @Nonnull
    public List<ConfigProperty> getProperties( @Nonnull String category ) {
        HashSet<ConfigProperty> propertySet = new HashSet<>();
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() ) {
            provider.addPropertiesTo( propertySet, category, advanced, settings );
        }

        ArrayList<ConfigProperty> result = new ArrayList<>( propertySet );
        Collections.sort( result );
        return result;
    }

    /**
     * Validate all values of the ConfigProperties
     * 
     * @param category to which the values will be validated
     * @return The list of validation messages
     */
    @Nonnull
    public List<ConfigValidationMsg> validate( @Nullable String category ) {
        // Conditions are gathered from every category of every visible group, even when category
        // is non-null, so providers can evaluate cross-category rules. Subclasses that override
        // getGroups or getCategories change what is gathered here.
        ArrayList<ConfigValidationMsg> msg = new ArrayList<ConfigValidationMsg>();
        ArrayList<ConfigConditionAction> conditions = new ArrayList<ConfigConditionAction>();
        for( ConfigGroup g : getGroups() ) {
            for( ConfigCategory cg : getCategories( g.getKey() ) ) {
                conditions.addAll( getConditions( cg.getKey() ) );
            }
        }

        for( ConfigStructureProvider provider : configProvider.getStructureProviders() ) {
            provider.validate( category, msg, conditions, settings );
        }
        return msg;
    }

    /**
     * Allows to perform an action of an action property.
     *
     * @param actionKey action key
     * @return a list of ValidationMsg. May be empty.
     */
    @Nonnull
    public List<ConfigValidationMsg> action( @Nonnull String actionKey ) {
        ArrayList<ConfigValidationMsg> msg = new ArrayList<>();

        // handle server specific actions
        switch( actionKey ) {
            // A restart is handled here and never passed to providers. Any Throwable, including
            // Errors, is turned into an Invalid message so the caller gets a result instead of an
            // exception.
            case "action.restart":
                try {
                    NodeRestarter.restartAllServerNodes();
                } catch( Throwable e ) {
                    msg.add( new ConfigValidationMsg(
                        ConfigValidationMsg.Type.Invalid,
                        StringFunctions.getUserFriendlyErrorMessage( e ),
                        actionKey ) );
                }
                break;

            default:
                // Every provider sees every other action key; providers that do not handle a key
                // are expected to leave msg alone.
                for( ConfigStructureProvider provider : configProvider.getStructureProviders() ) {
                    provider.action( actionKey, msg, settings );
                }
        }
        return msg;
    }

    /**
     * Store the given values (if any) to the configuration. If nothing changed nothing will happen.
     *
     * @return The save state of the save.
     * @throws RuntimeException if the save operation fails.
     */
    public SaveState save() throws RuntimeException {
        // Starts at SAVE, not NONE, so the result is never NONE even when there are no values; it
        // can only be raised to RELOAD.
        SaveState result = SaveState.SAVE;
        outer: for( Map.Entry<String, String> e : ((Map<String, String>)(Map)settings.getValues()).entrySet() ) {
            String key = e.getKey();
            String value = e.getValue();
            for( ConfigStructureProvider provider : configProvider.getStructureProviders() ) {
                try {
                    SaveState res = provider.save( key, value, settings );
                    // The first provider returning SAVE or RELOAD takes the key and later
                    // providers are skipped. If all return NONE, the value is written to settings
                    // directly.
                    if( res.ordinal() > SaveState.NONE.ordinal() ) {
                        // Ordinal comparison keeps the strongest state seen: NONE < SAVE < RELOAD.
                        if( res.ordinal() > result.ordinal() ) {
                            result = res;
                        }
                        continue outer;
                    }
                } catch( RuntimeException re ) {
                    // Wraps the exception with the key, value and provider for diagnosis; the
                    // value is put into the message as plain text.
                    throw new RuntimeException( re.getMessage() + "\nfor: " + key + ", " + value + ", " + provider, re );
                }
            }
            settings.save( key, value );
        }
        return result;
    }

    /**
     * Returns a list of values for the SelectProperty.
     * 
     * @param key the key of the property.
     * @param filter the filter for the values
     * @return List of all values of the select.
     */
    @Nonnull
    public List<LocalizedKey> getSelectValues( @Nonnull String key, String filter ) {
        List<LocalizedKey> result;
        // The first provider to return a non-null list answers; an empty list from a provider
        // still stops the search.
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() ) {
            result = provider.getSelectValues( key, filter, settings );
            if( result != null ) {
                return result;
            }
        }
        return Collections.emptyList();
    }

    public ConfigurationProvider getConfigProvider() {
        return configProvider;
    }

    /**
     * @return the settings
     */
    public ConfigStructureSettings getSettings() {
        return settings;
    }

}
