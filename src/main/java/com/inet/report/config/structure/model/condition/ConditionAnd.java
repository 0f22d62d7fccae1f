package com.inet.report.config.structure.model.condition;

/**
 * A condition that returns true, when all of the contained conditions return true or when there are no conditions.
 */
public class ConditionAnd implements ConfigCondition {

    private ConfigCondition[] conditions;

    /**
     * @param conditions the conditions to combine
     */
    public ConditionAnd( ConfigCondition... conditions ) {
        this.conditions = conditions;
    }

    /**
     * Private constructor for GWT serialization.
     */
    @SuppressWarnings( "unused" )
    private ConditionAnd() {
        // intentionally nothing
    }

    @Override
    public boolean check() {
        if( conditions == null ) {
            return true;
        }
        // stops at the first false condition
        for( int i = 0; i < conditions.length; i++ ) {
            if( !conditions[i].check() ) {
                return false;
            }
        }
        return true;
    }
}
