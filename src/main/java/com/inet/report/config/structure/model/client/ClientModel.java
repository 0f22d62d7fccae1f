package com.inet.report.config.structure.model.client;

import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.config.structure.model.HasConfigProperties;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.InvalidTypeException;
import com.inet.report.config.structure.model.properties.PasswordTextProperty;
import com.inet.report.config.structure.model.properties.SelectConfigProperty;
import com.inet.report.config.structure.util.ConfigUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps a list of all configuration properties of a configuration tab or a list of values of a configuration link.
 * It enables configuration to easily detect changed properties.
 */
public class ClientModel {

    private HashMap<String, String> originalProperties = new HashMap<String, String>();

    private HasConfigProperties allPropertiesHolder;

    /**
     * @param allPropertiesHolder define the category
     */
    public ClientModel( ConfigCategory allPropertiesHolder ) {
        this.allPropertiesHolder = allPropertiesHolder;
        // A category records its own properties and all nested child properties, keyed by property
        // key; a later duplicate key overwrites the earlier original.
        storeOriginals( allPropertiesHolder.getProperties() );
    }

    /**
     * @param allPropertiesHolder define the link
     */
    public ClientModel( ConfigLink allPropertiesHolder ) {
        this.allPropertiesHolder = allPropertiesHolder;
        // A link records its top-level values and their children as originals.
        addLinkedProperties( allPropertiesHolder );
    }

    // a link can have a list of already existing configuration values
    private void addLinkedProperties( ConfigLink link ) {
        for( ConfigProperty<?> p : link.getProperties() ) {
            originalProperties.put( p.getKey(), p.getValueAsString() );
            storeOriginals( p.getChildProperties() );
        }
    }

    private void storeOriginals( List<ConfigProperty<?>> list ) {
        for( ConfigProperty<?> p : list ) {
            originalProperties.put( p.getKey(), p.getValueAsString() );
            storeOriginals( p.getChildProperties() );
        }
    }

    /**
     * @return all properties to save whose value differs from the stored original value, including child properties
     */
    public List<ConfigProperty<?>> getModifiedPropertiesToSave() {
        List<ConfigProperty<?>> modifiedProperties = new ArrayList<>();
        collectModifiedPropertiesToSave( allPropertiesHolder.getProperties(), modifiedProperties );
        return modifiedProperties;
    }

    /**
     * Recurses into children even when the parent is skipped, so a keyless or condition-blocked
     * parent never hides modified children.
     */
    private void collectModifiedPropertiesToSave( Collection<ConfigProperty<?>> properties, Collection<ConfigProperty<?>> modifiedProperties ) {
        for( ConfigProperty<?> p : properties ) {
            // only properties with a key whose save condition is fulfilled
            if( p.getKey() != null && ( p.getOnlySaveIfCondition() == null || p.getOnlySaveIfCondition().check() ) ) {
                String newValue = p.getValueAsString();
                // A key with no stored original yields null, so a property added after
                // construction counts as modified unless its value is also null.
                String originalValue = originalProperties.get( p.getKey() );
                if( !ConfigUtils.isEqual( newValue, originalValue ) ) {
                    if( p instanceof PasswordTextProperty ) {
                        // Password values are compared after decryption, so two different
                        // encrypted strings of the same plain password do not count as a change.
                        if( !ConfigUtils.isEqual( ConfigUtils.decrypt( newValue ), ConfigUtils.decrypt( originalValue ) ) ) {
                            modifiedProperties.add( p );
                        }
                    } else {
                        modifiedProperties.add( p );
                    }
                }
            }
            collectModifiedPropertiesToSave( p.getChildProperties(), modifiedProperties );
        }
    }

    /**
     * Reset all values of the properties to the original ones.
     */
    public void reset() {
        reset( allPropertiesHolder.getProperties() );
    }

    private void reset( List<ConfigProperty<?>> list ) {
        for( ConfigProperty<?> p : list ) {
            if( p.getKey() != null ) {
                try {
                    // Keys missing from the originals reset the property to null.
                    p.setStringValue( originalProperties.get( p.getKey() ) );
                } catch( InvalidTypeException e ) {
                    // should never happen as we originally stored it from this property as a string
                    throw new RuntimeException( "Cannot reset property's value:" + p.getKey() + " original value is " + originalProperties.get( p.getKey() ), e );
                }
            }
            reset( p.getChildProperties() );
        }
    }

    /**
     * Updates the model with the current value of the properties as the new original values.
     */
    public void applyValues() {
        applyValues( allPropertiesHolder.getProperties() );
    }

    private void applyValues( List<ConfigProperty<?>> list ) {
        for( ConfigProperty<?> p : list ) {
            if( p.getKey() != null ) {
                //originalProperties is string based
                originalProperties.put( p.getKey(), p.getValueAsString() );
                // Select properties also track their own original value, which must be moved
                // forward here too or they would still report the old value as original.
                if( p instanceof SelectConfigProperty ) {
                    SelectConfigProperty selectProperty = (SelectConfigProperty)p;
                    selectProperty.setOriginalValue( selectProperty.getValue() );
                }
            }
            applyValues( p.getChildProperties() );
        }
    }
}
