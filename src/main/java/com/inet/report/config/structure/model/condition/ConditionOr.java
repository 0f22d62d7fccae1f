package com.inet.report.config.structure.model.condition;

/**
 * A condition that returns true, when at least one of the contained conditions returns true
 * or when there are no conditions.
 */
public class ConditionOr implements ConfigCondition {

    private ConfigCondition[] conditions;

    /**
     * @param conditions the conditions to combine
     */
    public ConditionOr( ConfigCondition... conditions ){
        this.conditions = conditions;
    }

    /**
     * Private constructor for GWT serialization.
     */
    @SuppressWarnings("unused")
    private ConditionOr(){
        // intentionally nothing
    }

    @Override
    public boolean check() {
        // An empty or missing list counts as fulfilled, so an empty OR never blocks anything.
        if( conditions == null || conditions.length == 0 ) return true;

        // Stops at the first true condition; later conditions are not evaluated.
        for( int i = 0; i < conditions.length; i++ ) {
            if( conditions[i].check() ) return true;
        }

        return false;
    }

}
