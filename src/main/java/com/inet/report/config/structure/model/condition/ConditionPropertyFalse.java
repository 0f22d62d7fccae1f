package com.inet.report.config.structure.model.condition;

import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * A condition that is set, when the contained property is <code>false</code>.
 */
public class ConditionPropertyFalse implements ConfigCondition {
    private ConfigProperty<Boolean> property;

    /**
     * @param property the boolean property to check
     */
    public ConditionPropertyFalse( ConfigProperty<Boolean> property ) {
        // The property is read at check time, so the condition follows later changes to its value.
        this.property = property;
    }

    /**
     * Private constructor for GWT serialization.
     */
    @SuppressWarnings("unused")
    private ConditionPropertyFalse(){
        // intentionally nothing
    }

    @Override
    public boolean check() {
        // A null property value throws NullPointerException rather than counting as false.
        return !property.getValue().booleanValue();
    }

    /**
     * @return Returns the property.
     */
    public ConfigProperty<Boolean> getProperty() {
        return property;
    }
}
