/*
 * Reports a WARNING, named after the field and with no fix action, for every formula field whose
 * isEmpty() is true. checkField casts each field it receives to FormulaField, so it relies on
 * being given only formula fields and would throw ClassCastException for any other kind.
 * getFieldType returns 1 to the base class that drives the per-field walk.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning.Severity;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;

/**
 * Check for empty formula fields.
 * 
 *
 */
public class EmptyFormulaRule extends AbstractRuleField
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning checkField( Engine report, Field field )
    {
        ProblemFinderWarning retval = null;
        FormulaField f = (FormulaField)field;

        if( f.isEmpty() )
        {
            String fieldName = f.getName();
            String warningMessage = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.FormulaEmpty.warn", fieldName ); //$NON-NLS-1$
            // This uses the five-argument constructor, so the warning offers no autofix.
            retval = new DefaultProblemFinderWarning( f, Severity.WARNING, this, warningMessage, fieldName );
        }
        return retval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFieldType()
    {
        // This returns the fixed field type 1, and checkField's cast to FormulaField depends on
        // it.
        return 1;
    }

    /**
     * {@inheritDoc}
     * 
     * 
     */
    @Override
    public String getRuleLabel()
    {
        return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.FormulaEmpty.label" );//$NON-NLS-1$
    }

}
