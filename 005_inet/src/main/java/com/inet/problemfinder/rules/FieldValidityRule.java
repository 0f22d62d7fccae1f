/*
 * Checks every field by calling its validate() when it is Validatable, turning WARNING states into
 * warnings and ERROR or DEPENDING_ERROR states into errors. findErrors first takes the base
 * class's per-field results and then appends results for the two selection formulas returned by
 * getSFField and getGFField. checkFormulaField skips empty selection formulas and reports one
 * whose checked return type is not 8, or whose check throws.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning.Severity;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.Validatable;
import com.inet.report.Validity;
import com.inet.report.Validity.State;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Invoke a validation of the content on all Fields in the engine. 
 * 
 *
 */
public class FieldValidityRule extends AbstractRuleField
{

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine report )
    {
        // Warnings for the two selection formulas are appended to the same list the base class
        // returned.
        List<ProblemFinderWarning> foundErrors = super.findErrors( report );

        if( report == null )
        {
            return foundErrors;
        }

        try
        {
            // Each selection formula is checked only when its getter returns non-null. A
            // ReportException from either getter skips the checks that remain but keeps the
            // warnings already collected.
            FormulaField f = report.getSFField();
            if( f != null )
            {
                ProblemFinderWarning warn = checkFormulaField( report, f );
                if( warn != null )
                {
                    foundErrors.add( warn );
                }
            }
            f = report.getGFField();
            if( f != null )
            {
                ProblemFinderWarning warn = checkFormulaField( report, f );
                if( warn != null )
                {
                    foundErrors.add( warn );
                }

            }
        }
        catch( ReportException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
        return foundErrors;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning checkField( Engine report, Field field )
    {
        if( field instanceof Validatable )
        {
            // A null Validity means the field produces no warning.
            Validity validity = ((Validatable)field).validate();
            if( validity != null )
            {
                State validityState = validity.getState();
                String fieldDescription = ProblemFinderMessages.describeField( field );
                String warningMessage = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.FieldValid.warn", fieldDescription ); //$NON-NLS-1$
                // When the error data is a ReportException, its localized message replaces the
                // generic FieldValid text. Its printed-array code drops the result entirely,
                // whatever the state.
                if( validity.getErrorData() instanceof ReportException )
                {
                    ReportException ex = (ReportException)validity.getErrorData();
                    //printed array warnings are not reported by this rule.
                    if( ex.getErrorCode() == ReportErrorCode.WarningPrintedArray.getErrorCodeNumber() )
                    {
                        return null;
                    }
                    warningMessage = ex.getLocalizedMessage();
                }
                // WARNING maps to WARNING, ERROR and DEPENDING_ERROR map to ERROR, and any other
                // state falls through to null.
                if( validityState == State.WARNING )
                {
                    return new DefaultProblemFinderWarning( field, Severity.WARNING, this, warningMessage, fieldDescription );
                }
                else if( validityState == State.ERROR || validityState == State.DEPENDING_ERROR )
                {
                    return new DefaultProblemFinderWarning( field, Severity.ERROR, this, warningMessage, fieldDescription );
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.FieldValid.label" );//$NON-NLS-1$
    }

    /**
     * Validate formula field for validity (needs to return a boolean value)
     * 
     * @param report the report to use
     * @param field the formula field
     * @return a warning if the field fails the test
     */
    private ProblemFinderWarning checkFormulaField( Engine report, Field field )
    {
        ProblemFinderWarning retval = null;
        FormulaField f = (FormulaField)field;

        boolean isEmpty = false;
        try
        {
            // isEmpty is given whether the syntax code is 1002. An empty formula produces no
            // warning at all.
            isEmpty = FormulaField.isEmpty( f.getFormula(), f.getSyntax() == 1002, report );
        }
        catch( ReportException e1 )
        {
            // treated as not empty
        }
        if( !isEmpty )
        {
            String warningMessage = null;
            String elementDescription = null;
            try
            {

                // Formula type 1 is labelled with the Record_Selection message, and every other
                // type with Group_selection_formula.
                if( f.getFormulaType() == 1 )
                {
                    elementDescription = ProblemFinderMessages.getMessage( "Record_Selection" );
                }
                else
                {
                    elementDescription = ProblemFinderMessages.getMessage( "Group_selection_formula" );
                }

                // 8 is the boolean return type
                if( f.checkFormula( f.getFormula(), f.getSyntax() == 1002, f.getNullBehavior() ) != 8 )
                {
                    warningMessage = ProblemFinderMessages.getMessage( "ProblemFinder.The_selection_formula_does_not_have_the_return_type_boolean" ); //$NON-NLS-1$
                    retval = new DefaultProblemFinderWarning( field, Severity.WARNING, this, warningMessage,
                                                              elementDescription );
                }
            }
            catch( ReportException e1 )
            {

                // A negative error code gives WARNING with the ".warning" text, and zero or
                // positive gives ERROR with the ".warn" text. For example, code −3 is a warning
                // and code 7 is an error.
                Severity s = e1.getErrorCode() < 0 ? Severity.WARNING : Severity.ERROR;
                warningMessage = e1.getErrorCode() < 0
                        ? ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.FieldValid.warning", elementDescription ) //$NON-NLS-1$
                        : ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.FieldValid.warn", elementDescription ); //$NON-NLS-1$	
                retval = new DefaultProblemFinderWarning( field, s, this, warningMessage, elementDescription );
            }
        }
        return retval;
    }

}
