/*
 * Reports a field with INFO severity and no autofix when it is neither marked as used nor
 * referenced.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.Engine;
import com.inet.report.Field;

/**
 * Checks if a field is not used.
 */
public class UnusedFieldRule extends AbstractRuleField {

   /**
    * {@inheritDoc}
    */
   @Override
   protected ProblemFinderWarning checkField( Engine engine, Field field ) {
      // Both conditions must hold, so a field with isUsed() false but a non-zero real reference
      // count is not reported.
      if( !field.isUsed() && field.getRealReferenceCount() == 0 ) {
         final String fieldDescription = ProblemFinderMessages.describeField( field );
         final String message = ProblemFinderMessages
               .formatMessage( "ProblemFinder.Rule.UnusedField.warn", fieldDescription );
         return new DefaultProblemFinderWarning( field, ProblemFinderWarning.Severity.INFO, this, message,
                                                 fieldDescription );
      }
      return null;
   }

   /**
    * Returns the constant 15 in place of the inherited getFieldType result.
    */
   @Override
   public int getFieldType() {
      return 15;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getRuleLabel() {
      return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.UnusedField.ShowDetail.label" );
   }

}
