/*
 * Reports a single warning when a report that uses data has visible detail sections, all of them
 * without elements. findErrors first returns an empty list when no named data source contributes
 * tables and there are no SQL expression fields to fall back on. It then walks the sections in
 * order, stopping early with no warning on a visible detail section that has content or zero
 * height, or on certain multi-section elements. isSpanningSection groups section types for that
 * element test, and check is a no-op because findErrors does all the work.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning.Severity;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.Datasource;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Finds an empty detail section in reports that have data sources.
 * 
 *
 */
public class EmptyDetailSectionRule extends AbstractRuleSection
{

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine report )
    {
        // The result is an empty list for a null report or when the check does not apply. It is
        // null only when the thread is interrupted.
        List<ProblemFinderWarning> foundErrors = new LinkedList<ProblemFinderWarning>();
        if( report == null )
        {
            return foundErrors;
        }

        try
        {
            //did the report contain any custom data sources?
            boolean mayBeJavaBean = false;
            // Only data sources with a non-empty configuration name are counted; each adds its
            // table source count to maxTableCount.
            int maxTableCount = 0;
            for( int pos = 0, length = report.getDatabaseTables().getDatasourceCount(); pos < length; pos++ )
            {
                Datasource dataSource = report.getDatabaseTables().getDatasource( pos );
                if( dataSource.getDataSourceConfigurationName() != null && dataSource.getDataSourceConfigurationName().length() > 0 )
                {
                    mayBeJavaBean = true;
                    maxTableCount += dataSource.getTableSourceCount();
                }
            }
            // The check is skipped when no tables were counted and either no source was named or
            // there are no SQL expression fields. For example, one named source with 0 tables and
            // 2 SQL expression fields still proceeds.
            if( maxTableCount <= 0 && (!mayBeJavaBean || report.getFields().getSQLExpressionFieldsCount() <= 0) )
            {
                return foundErrors;
            }
            boolean sectionFound = false;
            for( Section sect : report.getSections() )
            {
                // An interrupt ends the walk immediately and returns null rather than a partial
                // list.
                if( Thread.currentThread().isInterrupted() )
                {
                    return null;
                }

                Section currentSection = sect;
                Element[] elements = currentSection.getElements();
                // A detail section counts only when it is not suppressed and has no suppress
                // formula. A suppressed detail section goes on to the element loop like any other
                // section.
                if( currentSection.getType() == 2 && !currentSection.isSuppress()
                        && (currentSection.getSuppressFormula() == null || currentSection.getSuppressFormula().isEmpty()) )
                {
                    //a visible detail section, only an empty one with a height is reported.
                    sectionFound = true;
                    // An empty detail section with a height keeps the search going. Any visible
                    // detail section with elements or zero height ends the whole check with no
                    // warning, even if an earlier one was empty.
                    if( currentSection.getHeight() > 0 && elements.length == 0 )
                    {
                        continue;
                    }
                    return foundErrors;
                }

                for( Element e : elements )
                {
                    // This test runs only for sections that are not visible detail sections,
                    // because those always continue or return above.
                    if( e instanceof AbstractLineElement && ((AbstractLineElement)e).isMultiSectionElement()
                            && !isSpanningSection( currentSection ) )
                    {
                        //a multi section element that ends in such a section or a detail section stops the check.
                        Section endSection = ((AbstractLineElement)e).getEndSection();
                        if( isSpanningSection( endSection ) || endSection.getType() == 2 )
                        {
                            return foundErrors;
                        }
                    }
                }
            }
            // sectionFound is true only when every visible detail section met before the end was
            // empty with a positive height.
            if( sectionFound )
            {
                String errorMessage = ProblemFinderMessages
                        .getMessage( "ProblemFinder.Rule.EmptyDetailSection.warn" ); //$NON-NLS-1$
                // The warning is attached to area "D", carries no autofix actions, and always has
                // WARNING severity.
                foundErrors.add( new DefaultProblemFinderWarning( report.getArea( "D" ), Severity.WARNING, this,
                                                                  errorMessage,
                                                                  ProblemFinderMessages
                                                                          .describeArea( report.getArea( "D" ) ),
                                                                  (AbstractAction[])null ) );
            }
            return foundErrors;
        }
        catch( ReportException e )
        {
            // On a ReportException the empty list is returned, and the exception is only logged in
            // debug mode.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            return foundErrors;
        }
    }

    /**
     * Types 3, 4 and 6 count as spanning. Types 0, 1 and 5, and any other value, do not.
     */
    private boolean isSpanningSection( Section section )
    {
        switch( section.getType() )
        {
            case 0:
            case 1:
            case 5:
                return false;
            case 3:
            case 4:
            case 6:
                return true;
            default:
                return false;
        }
    }

    /**
     * {@inheritDoc}
     * Not used by this rule, as findErrors is overridden.
     */
    @Override
    public ProblemFinderWarning check( Engine report, Section section )
    {
        // findErrors never calls this method, so it always returns null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.EmptyDetailSection.label" );//$NON-NLS-1$
    }

}
