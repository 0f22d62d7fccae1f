package com.inet.config.structure.provider;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.list.PairList;
import com.inet.permissions.Permission;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Main api for handling special provides the save and check functionalities.
 */
@InternalApi
public interface ConfigStructureProvider {

    /**
     * Add the groups to in the set that are handled by this implementation.
     * 
     * @param groups the set where the groups must be added
     * @param isPlus true if the plus features are used
     * @param settings data needed to generate the groups
     */
    void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean isPlus, @Nonnull ConfigStructureSettings settings );

    /**
     * Add the categories to in the set that are handled by this implementation.
     * 
     * @param categories the set where the categories must be added
     * @param groupKey the key of the group
     * @param isPlus true if the plus features are used
     * @param settings data needed to generate the categories
     */
    void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean isPlus, @Nonnull ConfigStructureSettings settings );

    /**
     * Get the icon url for that category that is handled by this implementation.
     * 
     * @param categoryKey the category key
     * @return the url or null if not handled by this implementation
     */
    URL getCategoryIcon( @Nonnull String categoryKey );

    /**
     * Add the conditions to in the list that are handled by this implementation.
     * 
     * @param conditions the list where the conditions must be added
     * @param categoryKey the key of the category
     * @param isPlus true if the plus features are used
     * @param settings the data needed to generate the conditions
     */
    void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions, @Nonnull String categoryKey, boolean isPlus, @Nonnull ConfigStructureSettings settings );

    /**
     * Add the property groups to in the set that are handled by this implementation.
     * 
     * @param propertyGroups the set where the property groups must be added
     * @param categoryKey the key of the category
     * @param isPlus true if the plus features are used
     * @param settings the data needed to generate the property groups
     */
    void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean isPlus, @Nonnull ConfigStructureSettings settings );

    /**
     * Add the properties to in the set that are handled by this implementation.
     * 
     * @param properties the set where the properties must be added
     * @param categoryKey the key of the category
     * @param isPlus true if the plus features are used
     * @param settings the data needed to generate the properties
     */
    void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String categoryKey, boolean isPlus, @Nonnull ConfigStructureSettings settings );

    /**
     * Validate a property.
     * 
     * @param property the key of the property
     * @param messages the list to write the validation messages inside
     * @param actions the current condition actions
     * @param settings the data needed to validate
     */
    void validate( @Nullable String property, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> actions, @Nonnull ConfigStructureSettings settings );

    /**
     * An action
     * 
     * @param action the key of the action
     * @param result the set to write the action status inside
     * @param settings the data needed to perform the action
     */
    void action( @Nonnull final String action, @Nonnull final ArrayList<ConfigValidationMsg> result, @Nonnull ConfigStructureSettings settings );

    /**
     * Save a property.
     * 
     * @param key the fully qualified key
     * @param value the value to save
     * @param settings the data needed to save
     * @return if the properties was handled and which "restart" is needed.
     */
    ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings );

    /**
     * Get the select values for a property.
     * 
     * @param key the fully qualified key
     * @param currentValue the currently selected value
     * @param settings the data needed for the generation
     * @return the select values of the property in the correct order
     */
    @Nullable
    List<LocalizedKey> getSelectValues( @Nonnull String key, String currentValue, ConfigStructureSettings settings );

    /**
     * @param isPlus true if the plus features are used
     * @param settings the data needed for the check
     * @return an empty {@link PairList} if this property can be saved otherwise a list with the causes
     */
    @Nonnull
    PairList<String, String> getCategoryVetoes( boolean isPlus, ConfigStructureSettings settings );

    /**
     * Get the key of the application that provides this implementation
     * 
     * @return the key of the application that provides this implementation
     */
    String getApplicationKey();

    /**
     * Get the permissions needed to read or write the provided configuration.
     * <p>
     * Note: the default implementation returns the {@link Permission#CONFIGURATION} permission.
     * 
     * @return the permissions needed to read or write the provided configuration
     */
    @Nonnull
    default Permission[] getRequiredPermissions() {
        // Implementations that override this decide which permissions guard both reading and
        // writing their configuration.
        return new Permission[]{Permission.CONFIGURATION};
    }
}
