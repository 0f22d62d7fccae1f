/*
 * Adds up the heights of the visible, non-underlaying sections in areas 1 and 4 and reports an
 * ERROR on area 1 when the total exceeds the paper height minus the top and bottom margins.
 * findErrors does all the work, check always throws, and the rule label is an empty string. A
 * ReportException while reading the properties or sections is logged in debug mode and leaves the
 * list empty.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning.Severity;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Checks the size of the page header and footer and warnes if the height of all sections exceeds page height minus margins.
 * 
 * 
 */
public class PageHeaderFooterSizeRule extends AbstractRuleSection
{

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine report )
    {
        List<ProblemFinderWarning> foundErrors = new LinkedList<ProblemFinderWarning>();
        if( report == null )
        {
            return foundErrors;
        }

        try
        {
            ReportProperties reportProps = report.getReportProperties();
            // The available height is the paper height minus both vertical margins. For example,
            // 15840 − 1440 − 1440 = 12960.
            int pageHeight = reportProps.getPaperHeight() - reportProps.getMarginBottom() - reportProps.getMarginTop();
            int totalAreaHeight = 0;
            List<Section> sections = new ArrayList<>();
            List<Area> areas = new ArrayList<>();
            // Only areas 1 and 4 are summed, and either one is skipped if getArea returns null.
            areas.add( report.getArea( 1 ) );
            areas.add( report.getArea( 4 ) );

            for( Area a : areas )
            {
                if( a != null )
                {
                    for( int i = 0; i < a.getSectionCount(); i++ )
                    {
                        Section sect = a.getSection( i );
                        // A section is left out when it has underlay-follow set by flag or by a
                        // non-empty formula. It is also left out when it is suppressed by flag or
                        // by a non-empty formula.
                        if( (sect.getUnderlayFollowFormula() == null || sect.getUnderlayFollowFormula().isEmpty())
                                && !sect.getUnderlayFollow() )
                        {
                            if( (sect.getSuppressFormula() == null || sect.getSuppressFormula().isEmpty()) && !sect.isSuppress() )
                            {
                                sections.add( sect );
                            }
                        }
                    }
                }
            }
            for( Section s : sections )
            {
                totalAreaHeight += s.getHeight();
            }

            // The comparison is strict. A total of exactly 12960 against 12960 passes, and 12961
            // is reported.
            if( totalAreaHeight > pageHeight )
            {
                String warningMessage = ProblemFinderMessages
                        .getMessage( "ProblemFinder.Rule.PageHeaderFooterTooLarge.warn" );
                // A single ERROR is added on area 1, with an empty description and no autofix
                // action.
                foundErrors.add( new DefaultProblemFinderWarning( report.getArea( 1 ), Severity.ERROR, this,
                                                                  warningMessage, "" ) );
            }
        }
        catch( ReportException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
        return foundErrors;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public String getRuleLabel()
    {
        // This rule's label is an empty string rather than a message lookup.
        return "";
    }

    /**
     * {@inheritDoc}
     * Not supported, as findErrors is overridden.
     */
    @Override
    public ProblemFinderWarning check( Engine report, Section section )
    {
        // Calling this always throws, because findErrors never delegates to single-section checks.
        throw new UnsupportedOperationException( "single section check not used here, as findEroors is overridden." );
    }

}
