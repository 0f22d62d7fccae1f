package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.properties.json.JsonProperty;
import com.inet.report.config.structure.model.properties.json.JsonSelectConfigPropertyNumber;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Defines the property of the log level for a JSON module, like plugins.
 *
 */
public class LogLevelSubModuleProperty extends JsonSelectConfigPropertyNumber {

    /**
     * Constructor for serialisation only.
     */
    protected LogLevelSubModuleProperty() {

    }

    /**
     * Construct a log-level module property.
     *
     * @param key               The Json key
     * @param jsonParent        The parent JSON property that own the model
     * @param allowCustomValues true allow the select box to add custom values.
     */
    public LogLevelSubModuleProperty( String key, JsonProperty jsonParent, boolean allowCustomValues ) {
        super( key, jsonParent, allowCustomValues );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Number getDefaultValue() {
        // get the parent map
        HashMap<String, Serializable> jsonMap = ( (JsonProperty)getParentProperty() ).getOriginalValue();
        // This throws if the parent is not a JsonProperty or its original map is null.
        Number value = (Number)jsonMap.get( getKey() );
        if( value == null ) {
            // the key does not exist at all in the JSON, so fall back to the level of "Reporting".
            Number legacy = (Number)jsonMap.get( "Reporting" );
            // Only STATUS (0) is passed on from "Reporting"; every other level falls back to
            // ERROR.
            if( legacy != null && legacy.intValue() < 1 ) {
                // the loglevel of "Reporting" was set to status, so the default value must be status too
                value = LogLevelProperty.STATUS;
            } else {
                // Default for this property is only if the property not exist at all in JSON
                value = LogLevelProperty.ERROR;
            }
        }
        return value;
    }
}
