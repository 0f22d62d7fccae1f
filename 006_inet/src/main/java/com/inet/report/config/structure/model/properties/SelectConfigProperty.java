package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An Implementation of {@link ConfigProperty} which contains Options.
 *
 * @param <T> the type of the ConfigProperty (String, Number, Boolean, Color, ...)
 */
public abstract class SelectConfigProperty<T extends Serializable> extends ConfigProperty<T>
{

    /**
     * Kept in insertion order; duplicates are not rejected.
     */
    private List<SelectOption<T>> options;

    /**
     * Kept apart from the value so a setting that matches no option can still be shown.
     */
    private T originalValue;

    /**
     * Initialize an Select-List.
     *
     * @param configKey the key
     */
    public SelectConfigProperty( ConfigKey configKey )
    {
        super( configKey );
        options = new ArrayList<>();
    }

    /**
     * @param originalValue a value that should be stored in {@link #originalValue}. This is needed to display the value if it is not in {@link #options}.
     */
    public void setOriginalValue( T originalValue )
    {
        this.originalValue = originalValue;
    }

    /**
     * @return the original set value. This is needed to display the value if it is not in {@link #options}.
     */
    public T getOriginalValue()
    {
        return originalValue;
    }

    /**
     * @return all possible options to select
     */
    public List<SelectOption<T>> getOptions()
    {
        // Returns the live list, so changes by the caller alter this property's options.
        return options;
    }

    /**
     * add an option to the List
     * 
     * @param option new option
     */
    public void addOption( SelectOption<T> option )
    {
        options.add( option );
    }

    @Override
    public boolean hasChildWhichRequiresPlusLicense()
    {
        // One option that needs the plus license is enough to mark the whole property.
        for( SelectOption<T> opt : options )
        {
            if( opt.isNeedPlusLicense() )
            {
                return true;
            }
        }
        // With no such option, the decision is left to the base class.
        return super.hasChildWhichRequiresPlusLicense();
    }

}
