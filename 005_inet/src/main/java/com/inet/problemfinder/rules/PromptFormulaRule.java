/*
 * Inspects prompt fields whose default values include formula-based entries and returns one
 * warning for the first formula default that fails validation, has a non-zero evaluate time, or
 * whose value type disagrees with the prompt's expected type. Prompts fed by an SQLValueProvider,
 * and all non-prompt fields, are skipped. The checks on a formula default run in order and return
 * on the first problem, so later default values are examined only when earlier ones pass every
 * check.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.DefaultValue;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaDefaultValue;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.SQLValueProvider;
import com.inet.report.Validity;
import com.inet.report.Validity.ValidityState;

/**
 * Checks for prompt fields uses, which a formula which return not the fields value type.
 */
public class PromptFormulaRule extends AbstractRuleField {

   /**
    * {@inheritDoc}
    */
   @Override
   protected ProblemFinderWarning checkField( Engine engine, Field field ) {
      if( field instanceof PromptField ) {
         PromptField pf = (PromptField)field;
         if( pf.getDefaultValueProvider() instanceof SQLValueProvider ) {
            return null;
         }
         // A null default-value array means nothing to check, and default values that are not
         // formula-based are passed over.
         DefaultValue[] defaultValues = ((PromptField)field).getDefaultValues();
         if( defaultValues != null ) {
            for( DefaultValue defaultValue : defaultValues ) {
               if( defaultValue instanceof FormulaDefaultValue ) {
                  FormulaField formulaField = ((FormulaDefaultValue)defaultValue).getFormulaField();
                  final String fieldDescription = ProblemFinderMessages.describeField( field );
                  final String message =
                                       ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.PromptFormula.warn",
                                                                            fieldDescription );
                  // A null Validity skips the severity mapping and falls through to the
                  // evaluate-time and type checks below.
                  Validity validity = formulaField.validate();
                  if( validity != null ) {
                     ValidityState state = validity.getState();
                     if( state == ValidityState.WARNING ) {
                        return new DefaultProblemFinderWarning( field, ProblemFinderWarning.Severity.WARNING, this,
                                                                message, fieldDescription );
                     } else if( state == ValidityState.ERROR || state == ValidityState.DEPENDING_ERROR ) {
                        return new DefaultProblemFinderWarning( field, ProblemFinderWarning.Severity.ERROR, this,
                                                                message, fieldDescription );
                     }
                  }
                  // A non-zero evaluate time is reported as a WARNING; if reading it throws
                  // ReportException, that check is silently skipped and the type comparison still
                  // runs.
                  try {
                     if( formulaField.getEvaluateTime() != 0 ) {
                        return new DefaultProblemFinderWarning( field, ProblemFinderWarning.Severity.WARNING, this,
                                                                message, fieldDescription );
                     }
                  } catch( ReportException ex ) {
                     // ignore
                  }
                  // For prompts whose discrete-or-range type is 1, bit 0x80 is set on the expected
                  // type before comparing; for example, a default-value type of 6 becomes 134, so
                  // the formula must report 134 to pass.
                  int value = defaultValue.getType();
                  if( ((PromptField)field).getDiscreteOrRangeType() == 1 ) {
                     value |= 0x80;
                  }
                  if( value != formulaField.getValueType() ) {
                     return new DefaultProblemFinderWarning( field, ProblemFinderWarning.Severity.WARNING, this,
                                                             message, fieldDescription );
                  }
               }
            }
         }
      }
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getRuleLabel() {
      return ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.PromptFormula.label",
                                                  ProblemFinderMessages.getMessage( "prompt.field" ) );
   }

}
