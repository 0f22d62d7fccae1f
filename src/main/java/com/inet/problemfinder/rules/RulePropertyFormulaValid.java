/*
 * Validates a property formula by compiling it through FormulaField.checkFormula and maps the
 * outcome to a warning level. A successful compile is still reported as an info when the property
 * has a known expected return type and the non-empty formula returns a different one. An
 * exception, including a stack overflow during checking, sets a validity state instead. After the
 * try block, a WARNING state or either error state replaces any earlier info with a warning or an
 * error that share one message naming the formula.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FormulaField;
import com.inet.report.PropertyConstants;
import com.inet.report.ReportException;
import com.inet.report.Validity;
import com.inet.report.formula.FormulaException;

/**
 * Check if PropertyFormulas are valid
 * Warn Infos when return types are wrong
 */
public class RulePropertyFormulaValid extends AbstractRulePropertyFormula {

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check(Engine engine, final FormulaField field, Object parentElement) {
        ProblemFinderWarningImpl warning = null;
        // The parent is used only to hand its field to the formula check; a parent that is not an
        // Element passes null instead.
        final Element el = (parentElement instanceof Element) ? (Element)parentElement : null;
        Validity.States validityState = Validity.States.VALID;
        try{
            int returnType = FormulaField.checkFormula(field.getFormula(), (field.getSyntax() == 1002), engine,
                el != null ? el.getField() : null, new Object(), 3, field.getNullBehavior());
            // A value of -1 means no expected type is known for this property name, which switches
            // the return-type comparison off.
            int expectedReturnValue = PropertyConstants.expectedReturnValueForName(field.getName());
            // check the return type only for non-empty formulas of properties with a known expected type
            if(!field.isEmpty() && expectedReturnValue != -1 && returnType != expectedReturnValue){
                String formulaName = field.getName();
                String errorMessage = Msg.getMsg("ProblemFinder.The_formula_does_not_have_the_required_return_type", Msg.getValueTypeString(expectedReturnValue).toLowerCase());
                warning = new ProblemFinderWarningImpl(field, ProblemFinderWarning.Type.INFO, this, errorMessage, formulaName);
            }
        }catch(FormulaException e){
            // negative error codes are just warnings, all others are errors
            validityState = e.getErrorCode() < 0 ? Validity.States.WARNING : Validity.States.ERROR;
            if(e.getCausingFormulaName() != null){
                // A named causing formula overrides the code-based state with DEPENDING_ERROR,
                // which is reported at the same ERROR level as a direct error below.
                validityState = Validity.States.DEPENDING_ERROR;
            }
        }catch(ReportException e){
            validityState = Validity.States.WARNING;
        }catch(StackOverflowError soe){
            // Running out of stack while checking is treated as a warning, not an error, and the
            // message is written only in debug mode.
            validityState = Validity.States.WARNING;
            if(BaseUtils.isDebug()){
                BaseUtils.debug(Msg.getMsg("FormulaEditor.Endless_cycle_detected"));
            }
        }
        String formulaName = field.getName();
        String errorMessage = Msg.getMsg("ProblemFinder.Rule.PropertyFormulaValid.warn", formulaName);
        // A VALID state leaves the variable untouched, so either the return-type info or null is
        // returned.
        if(validityState == Validity.States.WARNING){
            warning = new ProblemFinderWarningImpl(field, ProblemFinderWarning.Type.WARNING, this, errorMessage, formulaName);
        }else if(validityState == Validity.States.ERROR || validityState == Validity.States.DEPENDING_ERROR){
            warning = new ProblemFinderWarningImpl(field, ProblemFinderWarning.Type.ERROR, this, errorMessage, formulaName);
        }
        return warning;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel(){
        return Msg.getMsg("ProblemFinder.Rule.PropertyFormulaValid.label");
    }
}
