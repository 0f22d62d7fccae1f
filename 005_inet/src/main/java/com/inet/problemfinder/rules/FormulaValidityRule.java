/*
 * Test-compiles a formula field through FormulaField.checkFormula and turns the outcome into a
 * warning. An INFO warning results when the computed return type differs from the type the field
 * needs, and a WARNING or ERROR results when the check throws. The try block only records a
 * ValidityState for each exception kind, and the code after it maps that state to a severity. A
 * formula with VALID state and a matching type yields null.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.ReportSymbols;
import com.inet.report.Validity.ValidityState;
import com.inet.report.formula.FormulaException;

/**
 * Checks all formulas for its validity.
 */
public class FormulaValidityRule extends AbstractRulePropertyFormula {

   /**
    * {@inheritDoc}
    */
   @Override
   protected ProblemFinderWarning checkFormula( Engine engine, FormulaField formulaField, Object propertyFormulaObject ) {
      DefaultProblemFinderWarning rv = null;
      // Only an Element supplies a field in context; any other property owner, or null, is checked
      // without one.
      Element element = propertyFormulaObject instanceof Element ? (Element)propertyFormulaObject : null;
      ValidityState state = ValidityState.VALID;
      try {
         Field fieldIncontext = element != null ? element.getField() : null;
         // A syntax value of 1002 selects script mode for the check, and any other value is
         // checked as non-script.
         boolean isScript = formulaField.getSyntax() == 1002;
         Object saveValue = ReportSymbols.getFieldValue( formulaField );
         int type = FormulaField.checkFormula( formulaField.getFormula(), isScript, engine, fieldIncontext, saveValue,
                                               3, formulaField.getNullBehavior() );

         // A needed type of -1 skips the type comparison, and so does an empty formula field.
         int neededType = ReportSymbols.getFieldIndex( formulaField );
         // we warn if the type does not match
         if( !formulaField.isEmpty() && neededType != -1 && type != neededType ) {
            String name = formulaField.getName();
            String message = ProblemFinderMessages
                  .formatMessage( "ProblemFinder.The_formula_does_not_have_the_required_return_type",
                                  ProblemFinderMessages.getDataTypeName( neededType ).toLowerCase() );
            rv = new DefaultProblemFinderWarning( formulaField, ProblemFinderWarning.Severity.INFO, this, message, name );
         }
      } catch( FormulaException exception ) {
         // Negative error codes map to WARNING and all others to ERROR, but a non-null context
         // name overrides both with DEPENDING_ERROR; for example, code -3 with a context name ends
         // as DEPENDING_ERROR.
         state = exception.getErrorCode() < 0 ? ValidityState.WARNING : ValidityState.ERROR;
         if( exception.getContextName() != null ) {
            state = ValidityState.DEPENDING_ERROR;
         }
      } catch( ReportException exception ) {
         state = ValidityState.WARNING;
      } catch( StackOverflowError error ) {
         // possibly endless cycle
         state = ValidityState.WARNING;
         // A stack overflow during checking is turned into a WARNING instead of propagating, and
         // the debug message is written only in debug mode.
         if( BaseUtils.isDebug() ) {
            BaseUtils.debug( ProblemFinderMessages.getMessage( "FormulaEditor.Endless_cycle_detected" ) );
         }
      }
      final String name = formulaField.getName();
      String message = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.PropertyFormulaValid.warn", name );
      // Non-VALID states come only from the catch blocks; WARNING maps to WARNING severity and
      // both error states to ERROR, all with the same validity message.
      if( state == ValidityState.WARNING ) {
         rv = new DefaultProblemFinderWarning( formulaField, ProblemFinderWarning.Severity.WARNING, this, message,
                                               name );
      } else if( state == ValidityState.ERROR || state == ValidityState.DEPENDING_ERROR ) {
         rv = new DefaultProblemFinderWarning( formulaField, ProblemFinderWarning.Severity.ERROR, this, message, name );
      }
      return rv;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getRuleLabel() {
      return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.PropertyFormulaValid.label" );
   }

}
