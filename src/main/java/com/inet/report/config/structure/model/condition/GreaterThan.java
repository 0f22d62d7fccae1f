package com.inet.report.config.structure.model.condition;

import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * A condition that is set, when the integer value of the contained property is greater than the given value.
 *
 */
public class GreaterThan implements ConfigCondition {
    private ConfigProperty<Number> property;
    private int value;

    /**
     * @param property the numeric property to check
     * @param value the value the property has to exceed
     */
    public GreaterThan( ConfigProperty<Number> property, int value ) {
        this.property = property;
        // The comparison is strict, so a property equal to this value does not fulfil the
        // condition.
        this.value = value;
    }

    /**
     * Private constructor for GWT serialization.
     */
    @SuppressWarnings("unused")
    private GreaterThan(){
        // intentionally nothing
    }

    @Override
    public boolean check() {
        // Fractional values are truncated first: 5.9 compared with 5 gives 5 > 5, which is false.
        return property.getValue().intValue() > value;
    }

    /**
     * @return Returns the property.
     */
    public ConfigProperty<Number> getProperty() {
        return property;
    }
}
