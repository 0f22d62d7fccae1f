/*
 * Reports invalid fields and invalid selection formulas. findErrors takes the warnings from the
 * base class field scan and then checks the engine's record selection formula and group selection
 * formula, where they exist. check maps a field's validation state to a warning or an error.
 * checkSelectionFormula skips empty formulas and reports a formula whose checked return type is
 * not boolean. It turns a failing check into a warning or an error depending on the error code.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.Validatable;
import com.inet.report.Validity;

import java.util.List;

/**
 * Checks the validity of fields and of the selection formulas.
 *
 */
public class RuleFieldValid extends AbstractRuleField {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine ) {
        // A null engine returns here with the base class result, which for a null engine is an
        // empty list.
        List<ProblemFinderWarning> list = super.findErrors( engine );
        if( engine == null ) {
            return list;
        }
        try {
            // check the validity of SF field
            FormulaField formField = engine.getSFField();
            // A selection formula that is absent is simply not checked.
            if( formField != null ) {
                ProblemFinderWarning pfw = checkSelectionFormula( engine, formField );
                if( pfw != null ) {
                    list.add( pfw );
                }
            }

            // check the validity of GF field
            formField = engine.getGFField();
            if( formField != null ) {
                ProblemFinderWarning pfw = checkSelectionFormula( engine, formField );
                if( pfw != null ) {
                    list.add( pfw );
                }
            }
        } catch( ReportException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }

        // If fetching the selection formulas throws, the field warnings already in the list are
        // still returned.
        return list;
    }

    @Override
    protected ProblemFinderWarning check( Engine engine, Field field ) {
        // Only Validatable fields are checked; any other field gives null.
        ProblemFinderWarning pfw = null;
        if( field instanceof Validatable ) {

            // check the validity of the field
            Validity validity = ( (Validatable)field ).validate();
            // A null validity means no problem was found.
            if( validity != null ) {
                // create warning
                Validity.States state = validity.getState();
                String name = Msg.getFieldDisplayName( field );
                String description = Msg.getMsg( "ProblemFinder.Rule.FieldValid.warn", name );
                // WARNING becomes a warning, and ERROR or DEPENDING_ERROR becomes an error; any
                // other state adds no entry even though a validity was returned.
                if( state == Validity.States.WARNING ) {
                    pfw = new ProblemFinderWarningImpl( field, ProblemFinderWarning.Type.WARNING, this, description, name );
                } else if( state == Validity.States.ERROR || state == Validity.States.DEPENDING_ERROR ) {
                    pfw = new ProblemFinderWarningImpl( field, ProblemFinderWarning.Type.ERROR, this, description, name );
                }
            }
        }
        return pfw;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel() {
        return Msg.getMsg( "ProblemFinder.Rule.FieldValid.label" );
    }

    /**
     * Casts the field to FormulaField, and returns null for an empty formula or for one that
     * checks out as boolean.
     */
    private ProblemFinderWarning checkSelectionFormula( Engine engine, final Field field ) {
        ProblemFinderWarning pfw = null;
        FormulaField formField = (FormulaField)field;
        // Stays false if isEmpty throws, so a formula that cannot be tested for emptiness is still
        // checked.
        boolean formulaEmpty = false;
        try {
            // syntax 1002: basic syntax
            formulaEmpty = FormulaField.isEmpty( formField.getFormula(), formField.getSyntax() == 1002, engine );
        } catch( ReportException e1 ) {
            // treat the formula as not empty
        }
        // do not check empty formulas
        if( !formulaEmpty ) {
            String name = null;
            // The name is chosen before checkFormula runs, so the catch block below can label its
            // warning with it, unless getFormulaType itself throws.
            try {
                // formula type 1: record selection
                if( formField.getFormulaType() == 1 ) {
                    name = Msg.getMsg( "Record_Selection" );
                } else {
                    name = Msg.getMsg( "Group_selection_formula" );
                }
                // checkFormula is given the formula text, the syntax flag and the null behaviour,
                // and returns a result type code.
                int returnType = formField.checkFormula( formField.getFormula(), formField.getSyntax() == 1002, formField.getNullBehavior() );
                // return type 8: boolean
                if( returnType != 8 ) {
                    pfw = new ProblemFinderWarningImpl( field, ProblemFinderWarning.Type.WARNING, this,
                                                        Msg.getMsg( "ProblemFinder.The_selection_formula_does_not_have_the_return_type_boolean" ), name );
                }
            } catch( ReportException e ) {
                // The sign of the error code picks both severity and message: a negative code
                // gives a warning with the warning text, while zero or above gives an error with
                // the error text.
                ProblemFinderWarning.Type type = e.getErrorCode() < 0 ? ProblemFinderWarning.Type.WARNING : ProblemFinderWarning.Type.ERROR;
                String description = e.getErrorCode() < 0 ? Msg.getMsg( "ProblemFinder.Rule.FieldValid.warning", name ) : Msg.getMsg( "ProblemFinder.Rule.FieldValid.warn", name );
                pfw = new ProblemFinderWarningImpl( field, type, this, description, name );
            }
        }
        return pfw;
    }
}
