/*
 * Scans the links of a subreport and returns a WARNING for the first link whose main field's value
 * type matches neither the sub field's type nor the prompt field's type. Non-subreport elements,
 * subreports whose links all match, and any ReportException yield null.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.Subreport;
import com.inet.report.SubreportLink;

/**
 * This rule checks if there are problems with the definitions of the subreport-links
 */
public class SubreportLinkingRule extends AbstractRuleElement {

   /**
    * {@inheritDoc}
    */
   @Override
   protected ProblemFinderWarning checkElement( Engine engine, Element element ) {
      DefaultProblemFinderWarning result = null;
      try {
         if( element instanceof Subreport ) {
            Subreport subreport = (Subreport)element;
            for( int i = 0; i < subreport.getSubreportLinkCount(); ++i ) {
               SubreportLink link = subreport.getSubreportLink( i );
               // Null links are skipped rather than reported.
               if( link == null ) {
                  continue;
               }
               Field mainField = link.getMainField();
               Field subField = link.getSubField();
               Field promptField = link.getPromptField();

               // A missing field counts as type -1, so a link with no main field passes when
               // either the sub field or the prompt field is also missing. For example, main 6,
               // sub -1 and prompt 6 passes, while main 6, sub 8 and prompt -1 is flagged.
               int mainFieldType = mainField != null ? mainField.getValueType() : -1;

               int subFieldType = subField != null ? subField.getValueType() : -1;

               int promptFieldType = promptField != null ? promptField.getValueType() : -1;

               // the link is fine if the main field type matches the sub field or the prompt field type
               if( mainFieldType == subFieldType || mainFieldType == promptFieldType ) {
                  continue;
               }

               String name = ProblemFinderMessages.getMessage( "ProblemFinder.Rule.SubreportLinking.warn" );
               // The element description plus the subreport's report title goes into the message
               // argument, while the fixed text is passed as the name, and no autofix is attached.
               String okeyString = ProblemFinderMessages.describeElement( element ) + " ("
                                   + subreport.getEngine().getReportTitle() + ")";
               return new DefaultProblemFinderWarning( element, ProblemFinderWarning.Severity.WARNING, this, okeyString,
                                                       name );
            }

         }
      } catch( ReportException e ) {
         if( BaseUtils.isDebug() ) {
            BaseUtils.debug( e );
         }
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getRuleLabel() {
      return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.SubreportLinking.label" );
   }

}
