/*
 * Reports when a select property's stored original value matches an option the user could not
 * currently pick, either because the option needs a plus license that the parent category lacks or
 * because the option's condition fails. check returns null for non-select properties, for null
 * options or original value, or when no such option matches; otherwise the first offending option
 * in list order yields a result carrying its label.
 */
package com.inet.report.config.structure.model.validator.client;

import com.inet.report.config.structure.model.condition.ConfigCondition;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.SelectConfigProperty;
import com.inet.report.config.structure.model.properties.SelectOption;

import java.io.Serializable;
import java.util.List;

/**
 * Checks if the original value will get stored
 */
public class OriginalValueUnselectableValidator<T extends Serializable> implements ClientValidator<T> {

    /**
     * Default constructor
     */
    public OriginalValueUnselectableValidator()
    {
        // nothing
    }

    /**
     * Checks if the original value is available (e.g. just for plus Versions)
     * 
     * @return if the value isn't available a result with the label of the old value will be returned
     */
    @Override
    public ValidationResult check( ConfigProperty<T> property )
    {
        if( !( property instanceof SelectConfigProperty ) )
        {
            return null;
        }
        // The instanceof test above guarantees this raw cast succeeds.
        SelectConfigProperty<T> selectProperty = (SelectConfigProperty)property;
        T originalValue = selectProperty.getOriginalValue();
        List<SelectOption<T>> options = selectProperty.getOptions();
        if( options != null && originalValue != null )
        {
            for( SelectOption<T> option : options )
            {
                T optionValue = option.getValue();
                if( option.isNeedPlusLicense() )
                {
                    // A null parent category skips the license test, so only the condition test
                    // below can flag such an option.
                    if( property.getParentCategory() != null && !property.getParentCategory().isHavePlusLicense()
                            && originalValue.equals( optionValue ) )
                    {
                        return new ValidationResult( "error.validator.originalvalue.missingpluslicense",
                                option.getLabel() );
                    }
                }

                ConfigCondition condition = option.getCondition();
                // A null condition counts as available; since the license test runs first, an
                // option failing both reports the license message.
                if( condition != null && !condition.check() && originalValue.equals( optionValue ) )
                {
                    return new ValidationResult( "error.validator.originalvalue.notavailable",
                            option.getLabel() );
                }
            }
        }
        return null;
    }
}
