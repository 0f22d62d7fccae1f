/*
 * Warns about any element whose parent section has type 4 and whose can-grow flag is set. The
 * action turns off both the flag and the can-grow formula. The severity drops to INFO when that
 * parent section's suppress flag is set. checkElement casts the parent to Section, so it expects
 * every element it receives to sit directly in a section.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning.Severity;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Section;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Find Page footer objects with canGrow. 
 * <br />Solution: set CanGrow = false.
 * 
 *
 */
public class PageFooterCanGrowRule extends AbstractRuleElement
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning checkElement( Engine report, Element element )
    {
        Section parentSection = (Section)element.getParent();

        // Only the flag is tested here. An element that grows only through a can-grow formula is
        // not reported.
        if( parentSection.getType() == 4 && element.isCanGrow() )
        {
            AbstractAction action = new AbstractAction(
                    ProblemFinderMessages.getMessage( "ProblemFinder.Rule.PageFooterCanGrow.AutofixDetail" ) )//$NON-NLS-1$
            {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    element.setCanGrow( false );
                    element.setCanGrowFormula( null );
                }
            };

            Severity severity = Severity.WARNING;
            // Only the section's suppress flag lowers the severity. The element's own suppression
            // and any suppress formulas are not consulted.
            if( parentSection.isSuppress() )
            {
                severity = Severity.INFO; //no need to display warning if it is suppressed
            }

            String elementDescription = ProblemFinderMessages.describeElement( element );
            String warningMessage = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.PageFooterCanGrow.warn",
                                                                         elementDescription ); //$NON-NLS-1$
            DefaultProblemFinderWarning warn = new DefaultProblemFinderWarning( element, severity, this, warningMessage,
                                                                                elementDescription, action );

            return warn;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.PageFooterCanGrow.label" );//$NON-NLS-1$
    }

}
