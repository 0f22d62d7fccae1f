package com.inet.report.config.structure.model.condition;

import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * Checks the value of another config property.
 */
public class ValueCondition implements ConfigCondition {
    /**
     * For gwt
     */
    @SuppressWarnings("unused")
    private ValueCondition() {
    }

    private ConfigProperty<?> property;
    private String value;

    /**
     *
     * @param property the config property
     * @param value the value to match
     */
    public ValueCondition(ConfigProperty<?> property, String value) {
        // The expected value is compared exactly, with case and whitespace significant.
        this.property = property;
        this.value = value;
    }

    @Override
    public boolean check() {
        String propValue = property.getValueAsString();
        // Compares the string form of the value, so null matches only a null expected value.
        return propValue == null? value == null : propValue.equals(value);
    }
}
