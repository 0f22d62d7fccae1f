package com.inet.report.config.structure.model.properties.json;

import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.SelectConfigPropertyNumber;

import java.util.HashMap;

/**
 * A sub config property inside a json group property. Its default value is taken from the parent json
 * property.
 *
 */
public class JsonSelectConfigPropertyNumber extends SelectConfigPropertyNumber {

    private String key;
    private boolean translated;

    // constructor for serialisation
    public JsonSelectConfigPropertyNumber() {
        super( null );
    }

    /**
     * @param key the map key that is used to store the value
     * @param property the parent json grups property
     * @param translatedLabel if true, the label can be replaced later. Otherwise the key stays the label.
     */
    public JsonSelectConfigPropertyNumber( String key, JsonProperty property, boolean translatedLabel ) {
        super( null );
        this.key = key;
        this.translated = translatedLabel;
        property.addConfigProperty( key, (ConfigProperty)this );
        super.setLabel( key );
    }

    @Override
    public void setLabel( String label ) {
        if( translated ) {
            super.setLabel( label );
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Number getDefaultValue() {
        return ((HashMap<String, Number>)getParentProperty().getDefaultValue()).get( key );
    }

    @Override
    public boolean equals( Object o ) {
        if( !super.equals( o ) ) {
            return false;
        }
        JsonSelectConfigPropertyNumber other = (JsonSelectConfigPropertyNumber)o;
        return this.key.equals( other.key ) && this.getParentProperty() == other.getParentProperty();
    }
}
