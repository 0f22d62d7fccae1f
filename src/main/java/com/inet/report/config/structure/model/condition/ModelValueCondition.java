package com.inet.report.config.structure.model.condition;

import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.io.Serializable;

/**
 * A condition that is set, when a value of a property in the model equals a key value.
 */
public class ModelValueCondition<T extends Serializable> implements ConfigCondition {

    private ConfigProperty<T> prop;

    private T desiredValue;

    /**
     * @param prop the property to check
     * @param desiredValue the value the property has to equal
     */
    public ModelValueCondition( ConfigProperty<T> prop, T desiredValue ) {
        this.prop = prop;
        this.desiredValue = desiredValue;
    }

    /**
     * Private constructor for GWT serialization.
     */
    @SuppressWarnings("unused")
    private ModelValueCondition(){
        // intentionally nothing
    }

    @Override
    public boolean check() {
        // The identity test covers the case where both are null, which the equals call below
        // cannot handle.
        if( prop.getValue() == desiredValue ) return true;
        // Uses equals of the property value, so a value of a different type than desiredValue
        // never matches.
        return ( prop.getValue() != null ) && prop.getValue().equals( desiredValue );
    }
}
