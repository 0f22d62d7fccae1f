package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

/**
 * A conditional action that can handle the visibility of a property, the enablement of a property or the value of a property
 * based on a condition.
 * 
 */
@JsonData
public class ConfigConditionAction
{
    /**
     * List of possible conditional actions
     */
    public static enum Action
    {
        /**
         * If this action is used the property will be enabled or disabled based on the result of the condition
         */
        Enable,
                                               /**
                                                * If this action is used the property will be visible or hidden based on the result of the condition
                                                */
                                               Visible,
                                               /**
                                                * If this action is used the property will get the value as result of the condition. If the condition is
                                                * true the value will set to the corresponding property.
                                                * 
                                                * If thre is no value specified in this object than select the key of the corresponding property from the
                                                * entire structure. If this property is a SelectEdit with an options field then use the value of the
                                                * property value. If the value of the property is not a valid item of the options list than use the first
                                                * option. If this property is not a SelectEdit then use the value of the property.
                                               */
                                               SetValue;
    }

    private Action action;

    private String key;

    /**
     * The condition is evaluated to decide whether the action applies to the property named by
     * key.
     */
    private ConfigCondition condition;

    /**
     * For SetValue this is the value written when the condition holds. Otherwise it is the value
     * to search for.
     */
    private String value;

    /**
     * Create a new condition action
     * 
     * @param action the action
     * @param key property key
     * @param condition the condition
     */
    public ConfigConditionAction( Action action, String key, ConfigCondition condition )
    {
        // When no value is given, the property key is used as the value. For SetValue this makes
        // the target property's own value the source.
        this( action, key, condition, key );
    }

    /**
     * Create a new condition action
     * 
     * @param action the action
     * @param key property key
     * @param condition the condition
     * @param value to set or to search
     */
    public ConfigConditionAction( Action action, String key, ConfigCondition condition, String value )
    {
        this.action = action;
        this.key = key;
        this.condition = condition;
        this.value = value;
    }

    /**
     * Get the action that should executed with this object
     * 
     * @return an action
     */
    public Action getAction()
    {
        return action;
    }

    /**
     * Get the key of the added property
     * 
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Get the value that should be executed
     * 
     * @return the value to set
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Get the condition
     * 
     * @return the condition to test
     */
    public ConfigCondition getCondition()
    {
        return condition;
    }

}
