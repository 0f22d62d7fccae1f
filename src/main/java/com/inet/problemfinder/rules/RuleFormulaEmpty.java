/*
 * Reports each formula field whose formula is empty as a warning named after the field.
 * getFieldType returns 1, so the base class scan visits formula fields only.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;

/**
 * Check for empty formulas.
 * 
 *
 */
public class RuleFormulaEmpty extends AbstractRuleField {

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Field field ) {
        // The cast assumes a formula field; a formula that is not empty gives null.
        ProblemFinderWarningImpl pfw = null;
        FormulaField formField = (FormulaField)field;
        if( formField.isEmpty() ) {
            String name = formField.getName();
            String description = Msg.getMsg( "ProblemFinder.Rule.FormulaEmpty.warn", name );
            pfw = new ProblemFinderWarningImpl( formField, ProblemFinderWarning.Type.WARNING, this, description, name );
        }
        return pfw;
    }

    /**
     * Only formula fields are checked.
     */
    @Override
    public int getFieldType() {
        // Bit 1 selects formula fields, leaving out SQL expression, summary and prompt fields.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel() {
        return Msg.getMsg( "ProblemFinder.Rule.FormulaEmpty.label" );
    }
}
