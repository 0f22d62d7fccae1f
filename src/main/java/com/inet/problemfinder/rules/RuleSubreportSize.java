/*
 * Warns when the unsuppressed sections of a subreport add up to more height than the subreport
 * element can show. The allowed space is the element's own height when it cannot grow, or, for a
 * growing subreport in a section of type 4, the distance from its top to the section's bottom.
 * Growing subreports in other sections are skipped, as are on-demand ones. The warning offers to
 * resize the element to the summed height and, outside sections of type 4, also to switch growing
 * on.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Subreport;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;

/**
 * Check if a not growing Subreport is bigger than it's height
 */
public class RuleSubreportSize extends AbstractRuleElement
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, final Element element )
    {
        if( element instanceof Subreport )
        {
            try
            {
                final Subreport subReport = (Subreport)element;

                if( subReport.isOnDemand() )
                {
                    //-> the subreport is not always loaded -> there is no point in checking individually
                    return null;
                }
                int freeSpaceBelow;

                if( !subReport.isCanGrow() )
                {
                    freeSpaceBelow = subReport.getHeight();
                }
                else
                {
                    // Example: a section 3000 high with the subreport at y 1000 leaves 2000 of
                    // free space.
                    if( ((Section)subReport.getParent()).getType() == 4 )
                    {
                        //-> only the height of the section restricts the true height of the subreport
                        freeSpaceBelow =
                            ((Section)subReport.getParent()).getHeight() - subReport.getY();
                    }
                    else
                    {
                        return null;
                    }
                }

                // get the subreport sectionheight
                Vector secs = subReport.getEngine().getSections();
                // Sums the heights of the subreport engine's unsuppressed sections; example: 800,
                // 1200 and a suppressed 500 give 2000.
                int subReportHeight = 0;
                for( int i = 0; i < secs.size(); i++ )
                {
                    Section section = (Section)secs.get( i );

                    if( !section.isSuppress() )
                    {
                        subReportHeight += section.getHeight();
                    }
                }

                // Equal heights count as fitting: 2000 against 2000 free gives no warning, against
                // 1800 it warns.
                if( subReportHeight <= freeSpaceBelow )
                {
                    return null;
                }
                else
                {

                    // Held in a final local so the action applies the height computed when the
                    // check ran.
                    final int newHeight = subReportHeight;

                    String name = subReport.getEngine().getReportTitle();
                    String description = Msg.getMsg( "ProblemFinder.Rule.SubreportSize.warn", name );

                    AbstractAction someActionSize =
                        new AbstractAction( Msg.getMsg( "ProblemFinder.Rule.SubreportSize.AutofixDetail" ) )
                        {

                            @Override
                            public void actionPerformed( ActionEvent e )
                            {
                                element.setHeight( newHeight );
                            }
                        };

                    // The grow action's label reuses a message key from the element-font rule.
                    AbstractAction someActionGrow =
                        new AbstractAction( Msg.getMsg( "ProblemFinder.Rule.ElementFont.AutofixDetail2" ) )
                        {
                            @Override
                            public void actionPerformed( ActionEvent e )
                            {
                                element.setCanGrow( true );
                            }

                        };

                    // Only non-growing subreports reach this branch outside type-4 sections, so
                    // the grow action is offered only where growing is still off.
                    if( ((Section)element.getParent()).getType() != 4 )
                    {
                        return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.WARNING, this,
                            description, name, someActionSize, someActionGrow );
                    }

                    return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.WARNING, this, description,
                        name, someActionSize );
                }

            }
            catch( ReportException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
                return null;
            }
        }
        else
        {
            return null;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.SubreportSize.label" );
    }

}
