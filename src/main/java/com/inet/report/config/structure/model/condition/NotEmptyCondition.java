package com.inet.report.config.structure.model.condition;

import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * A condition that is set, when the contained property is not empty.
 */
public class NotEmptyCondition implements ConfigCondition {
    /**
     * For GWT
     */
    @SuppressWarnings("unused")
    private NotEmptyCondition() {
    }

    private ConfigProperty<String> property;

    /**
     *
     * @param property the string property to check
     */
    public NotEmptyCondition(ConfigProperty<String> property) {
        // The value is read at check time, not captured here.
        this.property = property;
    }


    @Override
    public boolean check() {
        // Both null and the empty string count as empty; whitespace alone does not.
        return property.getValue()!=null && !property.getValue().isEmpty();
    }
}
