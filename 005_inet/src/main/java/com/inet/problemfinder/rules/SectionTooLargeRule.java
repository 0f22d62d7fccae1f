/*
 * Reports sections too tall for the printable page height. findErrors first stores in
 * availableHeight the paper height minus the top and bottom margins, minus the heights of the
 * sections in areas 1 and 4 that are neither suppressed nor carry a non-empty suppress formula. It
 * then delegates to the base class. check reads that field, so its results depend on findErrors
 * having run first. check tries the full-page test before the remaining-space test, returns the
 * first warning, and offers a height autofix when a positive smaller height can be computed.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Checks if a section dont fit to the layout.
 *
 */
public class SectionTooLargeRule extends AbstractRuleSection {

   /**
    * Holds the page height left over by the counted sections of areas 1 and 4. It is written by
    * findErrors and read by both checks, and it keeps its value between calls until findErrors
    * runs again.
    */
   private int availableHeight;

   /**
    * {@inheritDoc}
    */
   @Override
   public List<ProblemFinderWarning> findErrors( final Engine engine ) {

      try {
         ReportProperties reportProp = engine.getReportProperties();
         // For example, paper height 1000 with margins of 50 and 50 gives 900; counted sections of
         // 100 and 150 later reduce it to 650, and it goes negative if those sections exceed the
         // page.
         availableHeight = reportProp.getPaperHeight() - reportProp.getMarginBottom() - reportProp.getMarginTop();

         List<Area> areas = new ArrayList<>();
         // both areas to get the size of all sections of the report
         List<Section> sections = new ArrayList<>();
         // getArea may return null, and the loop below skips a null area.
         areas.add( engine.getArea( 1 ) );
         areas.add( engine.getArea( 4 ) );

         for( Area area : areas ) {
            if( area != null ) {
               for( int i = 0; i < area.getSectionCount(); i++ ) {
                  Section section = area.getSection( i );
                  // Sections hidden by the suppress flag or by a non-empty suppress formula are
                  // left out of the sum.
                  if( (section.getSuppressFormula() == null || section.getSuppressFormula().isEmpty())
                      && !section.isSuppress() ) {
                     sections.add( section );
                  }
               }
            }
         }
         for( Section section : sections ) {
            availableHeight -= section.getHeight();
         }
         return super.findErrors( engine );
      } catch( ReportException exception ) {
         // On ReportException the exception is logged only in debug mode and an empty list is
         // returned, so no section is checked.
         if( BaseUtils.isDebug() ) {
            BaseUtils.debug( exception );
         }
         return new LinkedList<>();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ProblemFinderWarning check( Engine engine, Section section ) {
      // A ReportException from either test is logged only in debug mode and produces no warning.
      try {
         // checks the height
         ProblemFinderWarning error = checkSectionTooLarge( engine, section );
         if( error != null ) {
            return error;
         }
         // checks if the elements in the section need more space.
         error = checkContentSectionTooLarge( engine, section );
         if( error != null ) {
            return error;
         }
      } catch( ReportException exception ) {
         if( BaseUtils.isDebug() ) {
            BaseUtils.debug( exception );
         }
      }
      return null;
   }

   /**
    * Warns when a section of type 2, 5 or 6 that is not suppressed is taller than availableHeight.
    * The proposed height is availableHeight when the content fits, else the content height when
    * that is below the current height, else 0. For example, with availableHeight 650 and section
    * height 800, content of 300 gives 650, content of 700 gives 700, and content of 900 gives 0.
    */
   private ProblemFinderWarning checkContentSectionTooLarge( Engine engine, Section section ) {

      // sections of these types that are higher than the remaining page space
      if( (section.getType() == 2 || section.getType() == 5
                                                                                                        || section.getType() == 6)
          && !section.isSuppress() && section.getHeight() > availableHeight ) {
         try {
            final int newHeight;
            // height of elements
            int contentHeight = contentHeight( section );
            // set new height to remaining space
            if( contentHeight <= availableHeight ) {
               newHeight = availableHeight;
            } else if( contentHeight < section.getHeight() ) {
               // there is too much height, set lower limit
               newHeight = contentHeight;
            } else {
               newHeight = 0;
            }
            AbstractAction action = new AbstractAction(
                                                ProblemFinderMessages
                                                      .getMessage( "ProblemFinder.Rule.ContentSectionTooLarge.AutofixDetail" ) ) {

               @Override
               public void actionPerformed( ActionEvent e ) {
                  section.setHeight( newHeight );
               }
            };
            String sectionName = ProblemFinderMessages.describeSection( section );
            String message = ProblemFinderMessages
                  .formatMessage( "ProblemFinder.Rule.ContentSectionTooLarge.warn", sectionName );
            // The first two cases always give a height below the current one, so the action is
            // withheld only when the proposed height is 0 or negative.
            if( newHeight < section.getHeight() && newHeight > 0 ) {
               return new DefaultProblemFinderWarning( section, ProblemFinderWarning.Severity.WARNING, this, message,
                                                       sectionName, action );
            }

            return new DefaultProblemFinderWarning( section, ProblemFinderWarning.Severity.WARNING, this, message,
                                                    sectionName );

         } catch( ReportException e1 ) {
            if( BaseUtils.isDebug() ) {
               BaseUtils.debug( e1 );
            }
         }

      }
      return null;
   }

   /**
    * Compares the section against the whole printable height, and for types 2, 6 and 1 narrows the
    * limit to availableHeight before computing the proposed height as in
    * checkContentSectionTooLarge. Once the section exceeds the printable height a warning always
    * results, with the autofix only when the proposed height is positive.
    */
   private ProblemFinderWarning checkSectionTooLarge( Engine engine, final Section section ) throws ReportException {
      final ReportProperties reportProp = engine.getReportProperties();
      // the possible section area
      int availableSize = reportProp.getPaperHeight() - reportProp.getMarginBottom() - reportProp.getMarginTop();

      if( section.getHeight() > availableSize ) {

         // dont include space which is needed by other sections/areas
         if( section.getType() == 2 || section.getType() == 6
                                                                                                                || section
                                                                                                                      .getType() == 1 ) {
            availableSize = availableHeight;
         }

         final int newHeight;
         // height of elements
         int contentHeight = contentHeight( section );
         // set new height to remaining space
         if( contentHeight <= availableSize ) {
            newHeight = availableSize;
         } else if( contentHeight < section.getHeight() ) {
            // there is too much height, set lower limit
            newHeight = contentHeight;
         } else {
            newHeight = 0;
         }
         String sectionName = ProblemFinderMessages.describeSection( section );
         // create warning
         String message = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.SectionTooLarge.warn", sectionName );
         if( newHeight > 0 ) {

            AbstractAction action = new AbstractAction(
                                                ProblemFinderMessages
                                                      .getMessage( "ProblemFinder.Rule.SectionTooLarge.AutofixDetail" ) ) {

               @Override
               public void actionPerformed( ActionEvent e ) {
                  // set to new possible size
                  section.setHeight( newHeight );

               }
            };
            return new DefaultProblemFinderWarning( section, ProblemFinderWarning.Severity.WARNING, this, message,
                                                    sectionName, action );

         }
         return new DefaultProblemFinderWarning( section, ProblemFinderWarning.Severity.WARNING, this, message,
                                                 sectionName );

      }
      return null;
   }

   /**
    * Returns the height of all Elements in a section.
    *
    * @param section the Section
    * @return the height
    */
   public static int contentHeight( Section section ) {
      // Starts at 0, so a section without elements returns 0; for example, elements spanning y 10
      // to 30 and y 50 to 55 give 55.
      int newHeight = 0;
      // lowest bottom edge of all elements
      for( Element element : section.getElements() ) {
         int contentHeight = element.getY() + element.getHeight();
         if( contentHeight > newHeight ) {
            newHeight = contentHeight;
         }
      }
      return newHeight;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getRuleLabel() {
      return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.ContentSectionTooLarge.label" );
   }
}
