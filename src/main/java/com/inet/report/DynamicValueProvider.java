package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.NodeParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Generated parameter values for {@link ParameterValue} with {@link ParameterValue#setMultiValue(boolean)},
 * {@link ParameterValue#setMultiValueAllowAny(boolean)} and {@link ParameterValue#setDynamic(boolean)} set.
 * 
 * @see ParameterValue#setMultiValueAllowCustomValues(boolean)
 */
@PublicApi
public interface DynamicValueProvider extends NodeParser, Serializable {

    /**
     * Creates defaultValues results. Will stop with 1000 values.
     * 
     * @return the default values.
     */
    default DefaultValue[] getDefaultValues() {
        // Stops the provider as soon as 1000 values are collected; reaching that count is logged
        // as a truncation even when the source had exactly 1000.
        List<DefaultValue> objects = new ArrayList<>();
        getDefaultValues( obj -> {
            objects.add( obj );
            return objects.size() < 1000;
        } );
        if( objects.size() >= 1000 ) {
            BaseUtils.error( "truncating results because the number of default values exceeded 1000!" );
        } else if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "got " + objects.size() + " default values from this query." );
        }
        return objects.toArray( new DefaultValue[objects.size()] );
    }

    /**
     * Creates defaultValues results. Can stop with returning false.
     * 
     * @param consumer Consumer if there are new values, return true if you want to continue.
     */
    void getDefaultValues( Function<DefaultValue, Boolean> consumer );

}
