/*
 * Compares the space a subreport has against the total height of its non-suppressed sections and
 * warns when the sections need more. The available space is the subreport's own height if it
 * cannot grow, or the part of the parent section's height below the subreport's y if it can grow
 * inside a section of type 4. Subreports that can grow in other sections, on-demand subreports and
 * ReportExceptions yield null. The warning carries a resize action and, outside type-4 sections, a
 * second action that enables can-grow.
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
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Checks for sub-reports whose height is smaller than the sum of the heights of their visible sections.
 */
public class SubreportSizeRule extends AbstractRuleElement {

   @Override
   protected ProblemFinderWarning checkElement( final Engine engine, final Element element ) {
      if( element instanceof Subreport ) {
         try {
            final Subreport subreport = (Subreport)element;
            if( subreport.isOnDemand() ) {
               return null;
            }
            final int subreportHeight;
            if( !subreport.isCanGrow() ) {
               // For example, with can-grow on, a type-4 parent of height 500 and a subreport y of
               // 120 give 380 of space.
               subreportHeight = subreport.getHeight();
            } else if( ((Section)subreport.getParent()).getType() == 4 ) {
               // the space, is the height minus the subreports section y
               subreportHeight = ((Section)subreport.getParent()).getHeight() - subreport.getY();
            } else {
               return null;
            }
            final Engine subreportEngine = subreport.getEngine();
            final List<?> sectionList = subreportEngine.getSections();
            int necessaryHeight = 0;
            for( int i = 0; i < sectionList.size(); i++ ) {
               final Section section = (Section)sectionList.get( i );
               // Sections with the suppress flag set add nothing; for example, heights 100 and 80
               // plus a suppressed 50 sum to 180.
               if( !section.isSuppress() ) {
                  necessaryHeight += section.getHeight();
               }
            }
            if( necessaryHeight > subreportHeight ) {

               // The resize action sets the subreport to exactly the summed height; for example,
               // 180 needed against 150 available proposes 180.
               final int fitHeight = necessaryHeight;
               String subreportName = subreport.getEngine().getReportTitle();
               String message = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.SubreportSize.warn",
                                                                     subreportName );

               AbstractAction action1 = new AbstractAction(
                                                            ProblemFinderMessages
                                                                  .getMessage( "ProblemFinder.Rule.SubreportSize.AutofixDetail" ) ) {
                  @Override
                  public void actionPerformed( ActionEvent e ) {
                     element.setHeight( fitHeight );
                  }
               };
               AbstractAction action2 = new AbstractAction(
                                                            ProblemFinderMessages
                                                                  .getMessage( "ProblemFinder.Rule.ElementFont.AutofixDetail2" ) ) {
                  @Override
                  public void actionPerformed( ActionEvent e ) {
                     element.setCanGrow( true );
                  }
               };
               // The can-grow action is offered only outside type-4 sections, and given the
               // earlier checks, this branch is reached only by subreports that cannot grow yet.
               if( ((Section)element.getParent()).getType() != 4 ) {
                  return new DefaultProblemFinderWarning( element, ProblemFinderWarning.Severity.WARNING, this,
                                                          message, subreportName, action1, action2 );
               }
               return new DefaultProblemFinderWarning( element, ProblemFinderWarning.Severity.WARNING, this, message,
                                                       subreportName, action1 );
            }
         } catch( ReportException er ) {
            if( BaseUtils.isDebug() ) {
               BaseUtils.debug( er );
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
      return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.SubreportSize.label" );
   }
}
