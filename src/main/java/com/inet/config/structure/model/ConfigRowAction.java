package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The ConfigRowAction object is used in the structure to use same properties multiple times. Every created element can be removed
 * again.
 * 
 */
@JsonData
public class ConfigRowAction
{

    private ConfigAction action;

    /**
     * A null condition means the add button has no enable rule.
     */
    private ConfigCondition actionEnableCondition;

    private ConfigCategory category;

    private ArrayList<ConfigPropertyGroup> propertyGroups;

    private HashMap<String, List<ConfigProperty>> properties;

    private ArrayList<ConfigConditionAction> conditions;

    /**
     * More than one row may be added unless this is set to false.
     */
    private boolean addMultipleEntriesAllowed = true;

    /**
     * Create a new ConfigRowAction
     * 
     * @param action the action button to add a new line
     * @param actionEnableCondition the condition when the "add" button should be enable.
     * @param category the category of this object
     * @param propertyGroups the property groups of this object
     * @param properties the default single property of this object
     * @param conditions list of dependencies
     */
    public ConfigRowAction( ConfigAction action, ConfigCondition actionEnableCondition, ConfigCategory category,
                            ArrayList<ConfigPropertyGroup> propertyGroups, HashMap<String, List<ConfigProperty>> properties,
                            ArrayList<ConfigConditionAction> conditions )
    {
        this.action = action;
        this.actionEnableCondition = actionEnableCondition;
        this.category = category;
        // Category, groups and properties may all be null when the action only triggers something
        // and opens no form.
        this.propertyGroups = propertyGroups;
        this.properties = properties;
        this.conditions = conditions;
    }
    
    /**
     * Get the action button to add a new line
     * 
     * @return the action for the "add" button
     */
    public ConfigAction getAction()
    {
        return action;
    }

    /**
     * Get the property groups of this object
     * 
     * @return the propertyGroups
     */
    public ArrayList<ConfigPropertyGroup> getPropertyGroups()
    {
        return propertyGroups;
    }

    /**
     * Get the properties of this object
     * 
     * @return the single properties
     */
    public HashMap<String, List<ConfigProperty>> getProperties()
    {
        return properties;
    }

    /**
     * @param addMultipleEntriesAllowed the addMultipleEntriesAllowed to set
     */
    public void setAddMultipleEntriesAllowed( boolean addMultipleEntriesAllowed )
    {
        this.addMultipleEntriesAllowed = addMultipleEntriesAllowed;
    }

    /**
     * @return the actionEnableCondition
     */
    public ConfigCondition getEnableCondition()
    {
        return actionEnableCondition;
    }
}
