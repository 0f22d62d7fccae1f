/*
 * Flags report elements whose height or width is at most 30 and offers a resize action that can
 * fix them. checkElement skips cross tabs and their contents, notes whether a line-type element
 * ends in another section, and lowers the severity to INFO when the element or its parent section
 * is suppressed. It then tests the sizes in a fixed order and returns at most one warning per
 * element. ElementResizeAction stores the engine, the element and a width-or-height flag when the
 * check runs, and changes the element only when actionPerformed is called.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning.Severity;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractLineElement;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Line;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

/**
 * Rule that checks Elements for not well sized elements.
 * 
 *
 */
public class ElementTooSmallRule extends AbstractRuleElement
{

    /**
     * The height limit is inclusive: a height of 30 counts as too small and 31 does not. Ten times
     * this value, 300, is the default height the autofix sets.
     */
    private static final int ELEMENT_MIN_HEIGHT = 30;

    /**
     * The width limit is inclusive in the same way, and the width autofix always sets the width to
     * ten times this value, 300.
     */
    private static final int ELEMENT_MIN_WIDTH = 30;

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning checkElement( Engine report, Element element )
    {
        if( element instanceof CrossTab || element.isInCrossTab() )
        {
            // cross tabs and elements inside cross tabs are not checked.
            return null;
        }

        // spanSection becomes true when an AbstractLineElement ends in a section other than its
        // parent. Such an element skips the type 37 test and the height test, but the plain width
        // test further down still applies to it.
        boolean spanSection = false;
        if( element instanceof AbstractLineElement )
        {
            Section section = ((AbstractLineElement)element).getEndSection();
            if( section != null && section != element.getParent() )
            {
                spanSection = true;
            }
        }

        String elementDescription = ProblemFinderMessages.describeElement( element );
        Object parent = element.getParent();

        // Suppression never stops the warning; it only lowers the severity to INFO. The element's
        // own flag is read first, and the parent section is asked only when that flag is false and
        // the parent is a Section.
        boolean isSuppressed = element.isSuppress();

        if( !isSuppressed && parent instanceof Section )
        {
            //also the section can be suppressed.
            isSuppressed = ((Section)parent).isSuppress();
        }

        Severity severity;
        if( isSuppressed )
        {
            severity = Severity.INFO; //no need to display warning if it is suppressed
        }
        else
        {
            severity = Severity.WARNING;
        }

        // element type 37 is checked in both directions
        if( element.getType() == 37 )
        {
            // Type 37 is flagged only when both sizes are at or below the limits. For example, 20
            // high by 200 wide passes, while 20 by 20 is flagged and gets a width fix.
            if( !spanSection && element.getHeight() <= ELEMENT_MIN_HEIGHT && element.getWidth() <= ELEMENT_MIN_WIDTH )
            {
                ElementResizeAction action = new ElementResizeAction( report, element, true );
                String warningMessage = ProblemFinderMessages
                        .formatMessage( "ProblemFinder.Rule.ElementToSmall.warnLine", elementDescription ); //$NON-NLS-1$
                return new DefaultProblemFinderWarning( element, severity, this, warningMessage, elementDescription, action );
            }

        }
        else
        {
            // Either the can-grow flag or a non-empty can-grow formula exempts the element from
            // the height test, but not from the width test.
            boolean canGrow = element.isCanGrow();
            if( element.getCanGrowFormula() != null && !element.getCanGrowFormula().isEmpty() )
            {
                //a can grow formula counts as can grow.
                canGrow = true;
            }
            // Height is tested before width. An element that is both too low and too narrow gets
            // only the height warning here, and its width warning can appear only once its height
            // passes.
            if( !spanSection && !canGrow && element.getHeight() <= ELEMENT_MIN_HEIGHT )
            {
                ElementResizeAction action = new ElementResizeAction( report, element, false );
                String warningMessage = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.ElementToSmall.warnHeight",
                                                                             elementDescription );
                return new DefaultProblemFinderWarning( element, severity, this, warningMessage, elementDescription, action );
            }

            if( element.getWidth() <= ELEMENT_MIN_WIDTH )
            {
                ElementResizeAction action = new ElementResizeAction( report, element, true );
                String warningMessage = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.ElementToSmall.warnWidth",
                                                                             elementDescription );
                return new DefaultProblemFinderWarning( element, severity, this, warningMessage, elementDescription, action );
            }
        }

        return null;
    }

    /**
     * Swing action offered as the autofix. Its label comes from the AutofixDetail message, and it
     * changes either the width or the height of one element, depending on widthMode.
     */
    private class ElementResizeAction extends AbstractAction
    {

        private Element element;

        private boolean widthMode;

        private Engine engine;

        /**
         * @param engine the report
         * @param element the element to resize
         * @param widthMode true to resize the width, false to resize the height
         */
        public ElementResizeAction( Engine engine, Element element, boolean widthMode )
        {
            super( ProblemFinderMessages.getMessage( "ProblemFinder.Rule.ElementToSmall.AutofixDetail" ) ); //$NON-NLS-1$

            this.engine = engine;
            this.element = element;
            this.widthMode = widthMode;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            if( widthMode )
            {
                try
                {
                    // The width is set to 300 regardless of the current width.
                    element.setWidth( ELEMENT_MIN_WIDTH * 10 );
                    ReportProperties reportProperties = engine.getReportProperties();
                    // The printable width is the paper width minus both side margins. For example,
                    // 12240 − 1440 − 1440 = 9360, so an element at x 9200 that is now 300 wide
                    // ends at 9500 and overflows.
                    int allowedWidth = reportProperties.getPaperWidth() - reportProperties.getMarginLeft()
                            - reportProperties.getMarginRight();
                    if( (element.getX() + element.getWidth()) > allowedWidth )
                    {
                        // Only a Line is moved back: both X and X2 shift left by 300. Any other
                        // element type keeps its overflowing position.
                        if( element instanceof Line )
                        {
                            element.setX( element.getX() - (ELEMENT_MIN_WIDTH * 10) );
                            ((Line)element).setX2( ((Line)element).getX2() - (ELEMENT_MIN_WIDTH * 10) );
                        }
                    }
                }
                catch( ReportException e1 )
                {
                    // ignored
                }
            }
            else
            {
                // Elements without a font get the default height of 300.
                int heightToSet = ELEMENT_MIN_HEIGHT * 10;
                // For font elements, a Font is built from the element's font name and style, with
                // its twips size as the size argument. A JLabel supplies the FontMetrics, and
                // ascent plus descent replaces the 300 default.
                if( element instanceof AbstractFontElement )
                {
                    //let us be more precise
                    Font font = new Font( ((AbstractFontElement)element).getFontName(),
                                          ((AbstractFontElement)element).getFontStyle(),
                                          ((AbstractFontElement)element).getFontSizeTwips() );
                    JLabel componentToGetMetrics = new JLabel();
                    FontMetrics metrics = componentToGetMetrics.getFontMetrics( font );
                    heightToSet = metrics.getAscent() + metrics.getDescent();
                }
                element.setHeight( heightToSet );
            }

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.ElementToSmall.label" );//$NON-NLS-1$
    }

}
