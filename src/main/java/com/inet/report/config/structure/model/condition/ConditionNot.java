package com.inet.report.config.structure.model.condition;

/**
 * A condition that returns true, when the negated condition returns false.
 */
public class ConditionNot implements ConfigCondition {

    private ConfigCondition toNegate;

    /**
     * @param condition the condition to negate
     */
    public ConditionNot( ConfigCondition condition ){
        // The wrapped condition is evaluated on every check, not once here.
        this.toNegate = condition;
    }

    /**
     * Private constructor for GWT serialization.
     */
    @SuppressWarnings("unused")
    private ConditionNot(){
        // intentionally nothing
    }

    @Override
    public boolean check() {
        // Throws NullPointerException when built through the private constructor, since no
        // condition is set.
        return !toNegate.check();
    }

}
