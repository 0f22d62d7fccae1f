/*
 * Warns about a subreport that can grow, is not on-demand, sits in a section of type 1, and whose
 * own report has at least one available database column. The warning offers an autofix that turns
 * can-grow off. Every other element, and any ReportException raised while inspecting it, yields
 * null.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Subreport;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Checks for sub-reports where can-grow is set to true.
 */
public class SubreportInPageHeaderRule extends AbstractRuleElement {
   @Override
   public String getRuleLabel() {
      return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.SubreportInPageHeader.label" );
   }

   @Override
   protected ProblemFinderWarning checkElement( Engine engine, Element element ) {
      if( element instanceof Subreport ) {
         try {
            Subreport subreport = (Subreport)element;
            // On-demand subreports and subreports that cannot grow are skipped before the parent
            // section and the subreport engine are consulted.
            if( subreport.isOnDemand() ) {
               return null;
            } else if( !subreport.isCanGrow() ) {
               return null;
            }
            // Only a parent section of type 1 continues.
            Section page = (Section)subreport.getParent();
            if( page.getType() != 1 ) {
               return null;
            }
            Engine subreportEngine = subreport.getEngine();
            // A subreport engine with zero available columns produces no warning.
            int columnCount = subreportEngine.getDatabaseTables().getAllAvailableColumns().length;
            if( columnCount == 0 ) {
               return null;
            }

            AbstractAction fixAction = new AbstractAction(
                                                           ProblemFinderMessages
                                                                 .getMessage( "ProblemFinder.Rule.PageFooterCanGrow.AutofixDetail" ) ) {

               @Override
               public void actionPerformed( ActionEvent e ) {
                  // The action changes the element itself, so once it has run the can-grow guard
                  // above makes this rule stop reporting the element.
                  element.setCanGrow( false );
               }
            };
            // The subreport's report title names the warning and is formatted into the message
            // together with a description of the parent section.
            String subreportName = subreport.getEngine().getReportTitle();
            String message = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.SubreportInPageHeader.warn",
                                                                  subreportName,
                                                                  ProblemFinderMessages
                                                                        .describeSection( (Section)subreport
                                                                              .getParent() ) );
            return new DefaultProblemFinderWarning( element, ProblemFinderWarning.Severity.WARNING, this, message,
                                                    subreportName, fixAction );
         } catch( ReportException er ) {
            if( BaseUtils.isDebug() ) {
               BaseUtils.debug( er );
            }
         }
      }
      return null;

   }
}
