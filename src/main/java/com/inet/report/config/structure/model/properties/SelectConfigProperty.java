package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class class represents key/value configuration property Reference object which has a drop down list as a GUI.
 * 
 * @param <T>
 *            The datatype
 */
public abstract class SelectConfigProperty<T extends Serializable> extends ConfigProperty<T>
{

    /**
     * Options keep the order in which they were added, and duplicates are not rejected.
     */
    private List<SelectOption<T>> options;

    private T originalValue;

    /**
     * @param configKey
     *            The reference on the key in the model.
     */
    public SelectConfigProperty( ConfigKey configKey )
    {
        super( configKey );
        this.options = new ArrayList<>();
    }

    /**
     * sets the originalValue
     * 
     * @param originalValue
     *            the originalValue to set
     */
    public void setOriginalValue( T originalValue )
    {
        this.originalValue = originalValue;
    }

    /**
     * the originalValue
     * 
     * @return the originalValue
     */
    public T getOriginalValue()
    {
        return originalValue;
    }

    /**
     * Returns the options
     * 
     * @return options
     */
    public List<SelectOption<T>> getOptions()
    {
        // The live list is returned, so callers that add to it change this property's options
        // directly.
        return options;
    }

    /**
     * Add Option
     * 
     * @param option
     *            to add
     */
    public void addOption( SelectOption<T> option )
    {
        options.add( option );
    }

    @Override
    public boolean hasChildWhichRequiresPlusLicense()
    {
        // One option that needs the Plus license is enough for the whole property to report the
        // need; only otherwise is the parent asked.
        for( SelectOption<T> option : options )
        {
            if( option.isNeedPlusLicense() )
            {
                return true;
            }
        }
        return super.hasChildWhichRequiresPlusLicense();
    }

}
