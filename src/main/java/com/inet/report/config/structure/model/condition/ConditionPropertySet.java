package com.inet.report.config.structure.model.condition;

import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * A condition that is set, when the contained property is <code>true</code>.
 */
public class ConditionPropertySet implements ConfigCondition {
    private ConfigProperty<Boolean> property;

    /**
     * @param property the boolean property to check
     */
    public ConditionPropertySet( ConfigProperty<Boolean> property ) {
        // The property is read at check time, so the result follows later changes to its value.
        this.property = property;
    }

    /**
     * Private constructor for GWT serialization.
     */
    @SuppressWarnings("unused")
    private ConditionPropertySet(){
        // intentionally nothing
    }

    @Override
    public boolean check() {
        // A null property value throws NullPointerException instead of being treated as unset.
        return property.getValue().booleanValue();
    }

    /**
     * @return Returns the property.
     */
    public ConfigProperty<Boolean> getProperty() {
        return property;
    }
}
