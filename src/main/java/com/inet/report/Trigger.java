package com.inet.report;

import java.io.Serializable;

/**
 * A trigger with a formula and the result of its evaluation.
 */
public class Trigger implements Serializable {

    private FormulaField formula;

    /**
     * Separates "never set" from a result that was set to null.
     */
    private boolean wasSet = false;

    private Object result;

    Trigger() {
    }

    /**
     * set the formula for the trigger
     * @param formula the formula
     */
    public void setFormula( FormulaField formula ) {
        this.formula = formula;
    }

    /**
     * get the formula for the trigger
     * @return the formula
     */
    public FormulaField getFormula() {
        return formula;
    }

    /**
     * return the value of trigger action
     * @return <code>null</code> if no result was set, the result if it is a {@link Boolean}, otherwise {@link Boolean#FALSE}
     */
    public Boolean getValue() {
        // null only before setResult. After setResult(null) this returns FALSE.
        if( !wasSet ) {
            return null;
        }
        // Any non-Boolean result reads as FALSE.
        if( result instanceof Boolean ) {
            return (Boolean)result;
        }
        return Boolean.FALSE;
    }

    /**
     * return the value of trigger action
     * @return return the trigger value as set with setResult
     */
    public Object getResult() {
        return result;
    }

    /**
     * For renderer - set the result.
     * @param result the result
     */
    void setResult( Object result ) {
        wasSet = true;
        this.result = result;
    }

}
