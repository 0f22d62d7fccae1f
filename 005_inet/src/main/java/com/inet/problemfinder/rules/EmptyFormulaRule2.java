/*
 * Flags formula fields that report themselves empty through isEmpty() while their formula text,
 * once trimmed, is not the empty string, and attaches an autofix that clears the formula by
 * setting it to null.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.Engine;
import com.inet.report.FormulaField;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Checks all formulas for an empty formula string, which is not a null value.
 */
public class EmptyFormulaRule2 extends AbstractRulePropertyFormula {

   /**
    * {@inheritDoc}
    */
   @Override
   protected ProblemFinderWarning checkFormula( final Engine engine, final FormulaField formulaField,
                                                Object propertyFormulaObject ) {
      // Both tests must hold: isEmpty() has to be true and the trimmed text has to differ from "",
      // so a formula whose text is only whitespace produces no warning.
      if( formulaField.isEmpty() && !"".equals( formulaField.getFormula().trim() ) ) {
         AbstractAction fixAction = new AbstractAction( ProblemFinderMessages.getMessage( "ProblemFinder.Rule.PropertyFormulaEmpty.AutofixDetail" ) ) {

            @Override
            public void actionPerformed( ActionEvent e ) {
               formulaField.setFormula( null ); // always use null to remove a formula
            }
         };
         String name = formulaField.getName();
         String message = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.FormulaEmpty.warn", name );
         // The warning has INFO severity, and the field name is both formatted into the message
         // and passed alongside it, with fixAction offered to run later.
         return new DefaultProblemFinderWarning( formulaField, ProblemFinderWarning.Severity.INFO, this, message, name,
                                                 fixAction );
      }
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getRuleLabel() {
      return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.PropertyFormulaEmpty.label" );
   }

}
