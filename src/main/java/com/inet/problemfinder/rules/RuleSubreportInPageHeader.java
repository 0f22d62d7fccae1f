/*
 * Warns about a subreport that can grow, is not loaded on demand, sits in a section of type 1 and
 * whose own engine has at least one available database column. Each failing condition returns null
 * early. Otherwise the warning names the subreport by its report title and section and carries an
 * action that switches growing off. A ReportException while reading the subreport's engine is
 * logged in debug mode and yields no warning.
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

import javax.swing.AbstractAction;

/**
 * Check if a subreport is in the page header
 * the subreport then should not grow
 *
 */
public class RuleSubreportInPageHeader extends AbstractRuleElement
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.SubreportInPageHeader.label" );
    }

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
                    return null;
                }
                else if( !subReport.isCanGrow() )
                {
                    return null;
                }
                else if( ((Section)subReport.getParent()).getType() != 1 )
                {
                    return null;
                }
                else if( subReport.getEngine().getDatabaseTables().getAllAvailableColumns().length == 0 )
                {
                    // just text, no fields
                    return null;
                }

                AbstractAction action =
                    new AbstractAction( Msg.getMsg( "ProblemFinder.Rule.PageFooterCanGrow.AutofixDetail" ) )
                    {
                        @Override
                        public void actionPerformed( ActionEvent e )
                        {
                            element.setCanGrow( false );
                        }
                    };

                String name = subReport.getEngine().getReportTitle();
                String description =
                    Msg.getMsg( "ProblemFinder.Rule.SubreportInPageHeader.warn", name,
                        Msg.getSectionName( (Section)subReport.getParent() ) );

                return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.WARNING, this, description, name,
                    action );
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

}
