/*
 * Flags sections that are taller than fits on a page and offers to shrink them. findErrors first
 * sets availableHeight to the paper height minus both margins minus the heights of the counted
 * sections in areas 1 and 4, then delegates to the base class's findErrors. check reads that
 * field, so findErrors must run before any per-section check. check tries the over-page test first
 * and the content-section test second, returning the first warning found. Both tests derive the
 * proposed height from the lowest element bottom in the section.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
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
 * checks if a section is higher than the height available on a page
 */
public class RuleSectionTooLarge extends AbstractRuleSection {

    /**
     * Page height left over after the counted sections in areas 1 and 4 are subtracted, shared
     * across calls and overwritten on each findErrors run; example: paper 16000, margins 1000 and
     * 1000, counted sections 1500 and 500 give 12000.
     */
    private int availableHeight;

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine )
    {
        try
        {
            ReportProperties rp = engine.getReportProperties();
            availableHeight = rp.getPaperHeight() - rp.getMarginBottom() - rp.getMarginTop();
            List<Section> sections = new ArrayList<>();
            List<Area> areas = new ArrayList<>();
            areas.add( engine.getArea( 1 ) );
            areas.add( engine.getArea( 4 ) );

            for( Area area : areas )
            {
                // A null area contributes no sections and is skipped.
                if( area != null )
                {
                    for( int j = 0; j < area.getSectionCount(); j++ )
                    {
                        Section section = area.getSection( j );

                        // Only sections with no or an empty suppress formula and no suppress flag
                        // reduce the available height.
                        if( (section.getSuppressFormula() == null || section.getSuppressFormula().isEmpty()) &&
                            !section.isSuppress() )
                        {
                            sections.add( section );
                        }
                    }
                }
            }

            for( Section section : sections )
            {
                availableHeight -= section.getHeight();
            }

            return super.findErrors( engine );
        }
        catch( ReportException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            // Failing to read report properties or areas yields an empty list rather than an
            // exception.
            return new LinkedList<ProblemFinderWarning>();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProblemFinderWarning check( Engine engine, Section section )
    {
        try
        {
            // The over-page check takes precedence; the content-section check runs only when it
            // finds nothing.
            ProblemFinderWarning pfw = checkSectionTooLarge( engine, section );

            if( pfw != null )
            {
                return pfw;
            }

            pfw = checkContentSectionTooLarge( engine, section );

            if( pfw != null )
            {
                return pfw;
            }

            return null;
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

    private ProblemFinderWarning checkContentSectionTooLarge( final Engine engine, final Section section )
    {
        // Only unsuppressed sections of types 2, 5 and 6 that exceed availableHeight qualify.
        if( ( (section.getType() == 2) || (section.getType() == 5) || (section
            .getType() == 6) ) && !section.isSuppress() && section.getHeight() > availableHeight )
        {
            try
            {

                int sectionHeight = getMaximumUsedHeightSection( section );
                final int newHeight;
                // Target height: availableHeight if every element ends within it, else the lowest
                // element bottom if that is below the current height, else 0; example with
                // availableHeight 12000 and section 15000: bottom 9000 gives 12000, bottom 13000
                // gives 13000, bottom 15000 gives 0.
                if( sectionHeight <= availableHeight )
                {
                    newHeight = availableHeight;
                }
                else if( sectionHeight < section.getHeight() )
                {
                    newHeight = sectionHeight;
                }
                else
                {
                    newHeight = 0;
                }

                AbstractAction action =
                    new AbstractAction( Msg.getMsg( "ProblemFinder.Rule.ContentSectionTooLarge.AutofixDetail" ) )
                    {
                        @Override
                        public void actionPerformed( ActionEvent e )
                        {
                            section.setHeight( newHeight );
                        }
                    };

                String name = Msg.getSectionName( section );
                String description = Msg.getMsg( "ProblemFinder.Rule.ContentSectionTooLarge.warn", name );

                // The resize action is attached only when the target is positive and actually
                // shrinks the section; otherwise the warning carries no autofix.
                if( newHeight < section.getHeight() && newHeight > 0 )
                {
                    return new ProblemFinderWarningImpl( section, ProblemFinderWarning.Type.WARNING, this, description,
                        name, action );
                }
                return new ProblemFinderWarningImpl( section, ProblemFinderWarning.Type.WARNING, this, description,
                    name );
            }
            catch( ReportException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
                // An exception here drops only this finding, so the caller reports no warning for
                // the section.
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    private ProblemFinderWarning checkSectionTooLarge( final Engine engine, final Section section )
        throws ReportException
    {
        ReportProperties rp = engine.getReportProperties();
        // Same page height as in findErrors, but without subtracting any sections; it is the
        // trigger limit.
        int sectionMaxHeight = rp.getPaperHeight() - rp.getMarginBottom() - rp.getMarginTop();
        if( section.getHeight() > sectionMaxHeight )
        {
            // For types 2, 6 and 1 the target limit is tightened to availableHeight, although the
            // trigger above still compared against the full page height.
            if( section.getType() == 2 || section.getType() == 6 ||
                section.getType() == 1 )
            {
                sectionMaxHeight = availableHeight;
            }

            int sectionHeight = getMaximumUsedHeightSection( section );

            final int newHeight;
            // Example: page 14000, a type-1 section at 16000 with availableHeight 12000: bottom
            // 10000 gives 12000, bottom 15000 gives 15000, bottom 16000 gives 0.
            if( sectionHeight <= sectionMaxHeight )
            {
                newHeight = sectionMaxHeight;
            }
            else if( sectionHeight < section.getHeight() )
            {
                newHeight = sectionHeight;
            }
            else
            {
                newHeight = 0;
            }

            String name = Msg.getSectionName( section );
            String description = Msg.getMsg( "ProblemFinder.Rule.SectionTooLarge.warn", name );

            // Unlike the content check, only a positive target is required before the action is
            // attached.
            if( newHeight > 0 )
            {
                AbstractAction action =
                    new AbstractAction( Msg.getMsg( "ProblemFinder.Rule.SectionTooLarge.AutofixDetail" ) )
                    {
                        @Override
                        public void actionPerformed( ActionEvent e )
                        {
                            section.setHeight( newHeight );
                        }
                    };
                return new ProblemFinderWarningImpl( section, ProblemFinderWarning.Type.WARNING, this, description,
                    name, action );

            }
            return new ProblemFinderWarningImpl( section, ProblemFinderWarning.Type.WARNING, this, description, name );
        }
        return null;
    }

    /**
     *
     * @param section
     * @return max y+heigth of all elements in the section
     */
    public static int getMaximumUsedHeightSection( Section section )
    {
        // Starting at 0 means a section with no elements reports 0, which both checks treat as
        // fitting any limit.
        int maxheight = 0;

        for( Element element : section.getElements() )
        {
            int h = element.getY() + element.getHeight();

            if( h > maxheight )
            {
                maxheight = h;
            }
        }
        return maxheight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.ContentSectionTooLarge.label" );
    }

}
