package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;

import java.util.LinkedList;
import java.util.List;

/**
 * Warns if the always visible sections of page header and page footer together are higher than the page without its
 * margins.
 */
public class RulePageHeaderFooterTooLarge extends AbstractRuleSection {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine ) {
        List<ProblemFinderWarning> list = new LinkedList<>();
        if( engine == null ) {
            return list;
        }
        try {
            ReportProperties rp = engine.getReportProperties();
            int pageHeight = rp.getPaperHeight() - rp.getMarginTop() - rp.getMarginBottom();
            int height = 0;
            // area 1 is the page header, area 4 the page footer
            for( Area area : new Area[] { engine.getArea( 1 ), engine.getArea( 4 ) } ) {
                if( area == null ) {
                    continue;
                }
                for( int i = 0; i < area.getSectionCount(); i++ ) {
                    Section section = area.getSection( i );
                    if( isAlwaysHigh( section ) ) {
                        height += section.getHeight();
                    }
                }
            }
            if( height > pageHeight ) {
                String msg = Msg.getMsg( "ProblemFinder.Rule.PageHeaderFooterTooLarge.warn" );
                list.add( new ProblemFinderWarningImpl( engine.getArea( 1 ), ProblemFinderWarning.Type.ERROR, this, msg, "" ) );
            }
        } catch( ReportException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return list;
    }

    /**
     * Sections that underlay the following one or may be suppressed take no sure height.
     */
    private static boolean isAlwaysHigh( Section section ) {
        if( section.getUnderlayFollow() || (section.getUnderlayFollowFormula() != null && !section.getUnderlayFollowFormula().isEmpty()) ) {
            return false;
        }
        return !section.isSuppress() && (section.getSuppressFormula() == null || section.getSuppressFormula().isEmpty());
    }

    /**
     * Not used, as {@link #findErrors(Engine)} looks at the header and footer as a whole.
     */
    @Override
    public ProblemFinderWarning check( Engine engine, Section section ) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel() {
        return Msg.getMsg( "ProblemFinder.Rule.PageHeaderFooterTooLarge.label" );
    }
}
