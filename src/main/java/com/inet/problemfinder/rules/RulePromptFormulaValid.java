/*
 * Checks each prompt field that has formula default values and returns at most one warning per
 * field, from the first default value that fails. For each FormulaDefaultValue its underlying
 * formula is tested in turn: validation state, evaluation time, then value type. The first failing
 * test returns at once and decides whether a warning or an error is raised; later default values
 * are then not looked at.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.DefaultValue;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaDefaultValue;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.SQLValueProvider;
import com.inet.report.Validity;

/**
 * Checks the formula default values of prompt fields: the formula must be valid, evaluated at once and return the
 * value type of the prompt.
 */
public class RulePromptFormulaValid extends AbstractRuleField {

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Field field ) {
        // Fields that are not prompts give null.
        if( !(field instanceof PromptField) ) {
            return null;
        }
        PromptField prompt = (PromptField)field;
        // values of an SQL value provider come from a query
        if( prompt.getDefaultValueProvider() instanceof SQLValueProvider ) {
            return null;
        }
        DefaultValue[] defaultValues = prompt.getDefaultValues();
        // With a null array nothing is checked; an empty array skips the loop and also gives null.
        if( defaultValues == null ) {
            return null;
        }
        for( DefaultValue defaultValue : defaultValues ) {
            if( !(defaultValue instanceof FormulaDefaultValue) ) {
                continue;
            }
            FormulaField formula = ((FormulaDefaultValue)defaultValue).getUnderlyingFormulaField();
            String name = Msg.getFieldDisplayName( field );
            // Every outcome uses this same message naming the field; only the warning type
            // differs.
            String msg = Msg.getMsg( "ProblemFinder.Rule.PromptFormula.warn", name );
            Validity validity = formula.validate();
            // A null Validity, or a state other than these three, falls through to the next tests.
            if( validity != null ) {
                Validity.States state = validity.getState();
                if( state == Validity.States.WARNING ) {
                    return new ProblemFinderWarningImpl( field, ProblemFinderWarning.Type.WARNING, this, msg, name );
                } else if( state == Validity.States.ERROR || state == Validity.States.DEPENDING_ERROR ) {
                    return new ProblemFinderWarningImpl( field, ProblemFinderWarning.Type.ERROR, this, msg, name );
                }
            }
            try {
                // Any evaluate time other than 0 is a warning; if reading it throws, the exception
                // is ignored.
                if( formula.getEvaluateTime() != 0 ) {
                    return new ProblemFinderWarningImpl( field, ProblemFinderWarning.Type.WARNING, this, msg, name );
                }
            } catch( ReportException ex ) {
                // the type check below still runs
            }
            // a range prompt expects a range of the default value's type
            int type = defaultValue.getType();
            if( prompt.getDiscreteOrRangeType() == 1 ) {
                // Example: a default value type of 6 in a range prompt becomes 6 | 0x80 = 134,
                // which must then equal the formula's value type.
                type |= 0x80;
            }
            if( type != formula.getValueType() ) {
                return new ProblemFinderWarningImpl( field, ProblemFinderWarning.Type.WARNING, this, msg, name );
            }
        }
        // No formula default value failed, so the field gets no warning.
        return null;
    }

    /**
     * Only prompt fields are checked.
     */
    @Override
    public int getFieldType() {
        return 8;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel() {
        // The label gets the localized text of "prompt.field" filled in.
        return Msg.getMsg( "ProblemFinder.Rule.PromptFormula.label", Msg.getMsg( "prompt.field" ) );
    }
}
