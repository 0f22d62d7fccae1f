/*
 * Flags multi-section line elements that start in a section marked to underlay the following one
 * and whose Y lies below their Y2. The attached action turns underlay-follow off on the start
 * section. The warning is raised to ERROR when the end section directly follows the start section
 * in the report's section list. Every other element yields null.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning.Severity;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Invalid content where underlay section has misplaced elements. 
 * 
 *
 */
public class MSOUnderlayFollowRule extends AbstractRuleElement
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.MSOWithUnderlayfollow.label" );//$NON-NLS-1$
    }

    @Override
    protected ProblemFinderWarning checkElement( Engine report, Element element )
    {
        //if e is an MultiSection Element in an underlay section then something is wrong
        if( element instanceof AbstractLineElement )
        {
            if( ((AbstractLineElement)element).isMultiSectionElement() )
            {
                AbstractLineElement e = (AbstractLineElement)element;
                // Both the parent and the end section are cast to Section. The anonymous action
                // below keeps a reference to the start section.
                Section first = (Section)e.getParent();
                Section last = (Section)e.getEndSection();

                // Underlay-follow counts as set when the flag is true or when any formula object
                // is present, even an empty string.
                if( first.getUnderlayFollow() || first.getUnderlayFollowFormula() != null )
                {
                    // Only a start Y greater than the end Y2 triggers the warning. For example, Y
                    // 500 and Y2 200 is flagged, while 200 and 500 is not.
                    if( e.getY() > e.getY2() )
                    {
                        //the broken case.
                        AbstractAction action = new AbstractAction(
                                ProblemFinderMessages.getMessage( "ProblemFinder.Rule.MSOWithUnderlayfollow.AutofixDetail" ) )//$NON-NLS-1$
                        {

                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void actionPerformed( ActionEvent e )
                            {
                                // The action clears both the flag and the formula, so neither
                                // keeps the section in underlay mode.
                                first.setUnderlayFollow( false );
                                first.setUnderlayFollowFormula( null );
                            }
                        };

                        Severity severity = Severity.WARNING;

                        String elementDescription = ProblemFinderMessages.describeElement( element );
                        String warningMessage = ProblemFinderMessages
                                .formatMessage( "ProblemFinder.Rule.MSOWithUnderlayfollow.warn", elementDescription ); //$NON-NLS-1$

                        try
                        {
                            List<Section> allSections = report.getSections();
                            int firstpos = allSections.indexOf( first );
                            int lastpos = allSections.indexOf( last );
                            // Adjacent sections raise the warning to ERROR with the ".error" text.
                            // For example, a start at index 3 and an end at index 4 qualify, while
                            // 3 and 5 stay at WARNING.
                            if( firstpos + 1 == lastpos )
                            {
                                severity = Severity.ERROR;
                                warningMessage = ProblemFinderMessages
                                        .formatMessage( "ProblemFinder.Rule.MSOWithUnderlayfollow.error", elementDescription ); //$NON-NLS-1$            
                            }
                        }
                        catch( ReportException e1 )
                        {
                            // If the section list cannot be read, the exception is logged and the
                            // warning is still returned at WARNING.
                            BaseUtils.warning( e1 );
                        }

                        DefaultProblemFinderWarning warn = new DefaultProblemFinderWarning( element, severity, this, warningMessage,
                                                                                            elementDescription, action );

                        return warn;
                    }
                }

            }
        }

        return null;
    }
}
