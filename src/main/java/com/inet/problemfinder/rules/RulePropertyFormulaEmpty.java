/*
 * Reports a property formula that the field marks as empty although its text still holds
 * non-whitespace content, as an info with an action that resets the formula to null. Any other
 * formula returns null, meaning no warning.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Engine;
import com.inet.report.FormulaField;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Check empty PropertyFormulas
 */
public class RulePropertyFormulaEmpty extends AbstractRulePropertyFormula {

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check(Engine engine, final FormulaField field, final Object parentElement) {
        // Example: a formula of only blanks trims to "" and is skipped, while one flagged empty
        // but holding text passes; the formula text must be non-null here because trim is called
        // on it.
        if(field.isEmpty() && !"".equals(field.getFormula().trim())){
            AbstractAction action = new AbstractAction(Msg.getMsg("ProblemFinder.Rule.PropertyFormulaEmpty.AutofixDetail")){
                @Override
                public void actionPerformed(ActionEvent e){
                    field.setFormula(null);
                }
            };
            String formulaName = field.getName();
            String errorMessage = Msg.getMsg("ProblemFinder.Rule.FormulaEmpty.warn", formulaName);
            // Only the info level is used, so this finding never counts as a warning or error.
            return new ProblemFinderWarningImpl(field, ProblemFinderWarning.Type.INFO, this, errorMessage, formulaName, action);
        }else{
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel(){
        return Msg.getMsg("ProblemFinder.Rule.PropertyFormulaEmpty.label");
    }
}
