package com.inet.report.config.structure.model.properties.json;

import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.ConfigPropertyGroup;
import com.inet.report.config.structure.model.properties.InvalidTypeException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A property that groups other properties where the values where stored as a json-map.
 *
 */
public class JsonProperty extends ConfigPropertyGroup<HashMap<String, Serializable>> {

    private static JsonConverter converter;

    private HashMap<String, ConfigProperty<Serializable>> childrens = new HashMap<>();

    private HashMap<String, Serializable> defaultValues;

    private boolean translate;

    public JsonProperty() {
        super( null );
    }

    /**
     * @param key the json config key
     * @param defaultValues the default group values.
     * @param translate only translate the group labels is enabled
     */
    public JsonProperty( ConfigKey key, HashMap<String, Serializable> defaultValues, boolean translate ) {
        super( key.getKey() );
        this.defaultValues = defaultValues;
        this.translate = translate;
    }

    @Override
    public void setLabel( String label ) {
        if( translate ) {
            super.setLabel( label );
        }
    }

    /**
     * Used to register value getter sub config properties
     *
     * @param key the json map key that is used
     * @param property the sub property
     */
    void addConfigProperty( String key, ConfigProperty<Serializable> property ) {
        super.addConfigProperty( property );
        childrens.put( key, property );
        property.setLabel( key );

    }

    @Override
    public HashMap<String, Serializable> getDefaultValue() {
        return defaultValues;
    }

    @Override
    public void setStringValue( String value ) throws InvalidTypeException {
        HashMap model = converter.stringToModel( value );
        super.setValue( model );
        for( Map.Entry<String, ConfigProperty<Serializable>> e : childrens.entrySet() ) {
            e.getValue().setValue( (Serializable) model.get( e.getKey() ) );
        }
    }

    @Override
    public String getValueAsString() {
        HashMap value = getValue();
        return converter.modelToString( value );
    }

    @Override
    public HashMap<String, Serializable> getValue() {
        HashMap<String, Serializable> map = new HashMap<>();
        for( Map.Entry<String, ConfigProperty<Serializable>> child : childrens.entrySet() ) {
            Serializable val = child.getValue().getValue();
            if( val != null ) {
                map.put( child.getKey(), val );
            }
        }
        return map;
    }

    /**
     * gets the map as it was stored in the config.xml.
     *
     * @return the original values of this json property
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Serializable> getOriginalValue() {
        return super.getValue();
    }

    public static void setConverter( JsonConverter converter ) {
        JsonProperty.converter = converter;
    }

    public static JsonConverter getConverter() {
        return converter;
    }
}
