/*
 * Warns once, on the detail area, when a report that draws records has visible detail sections
 * that show nothing. findErrors first decides from the data sources whether records can exist at
 * all, then walks the sections in the order getSections gives them. The first visible detail
 * section that is not an empty one with height, or any multi-section line or box that starts in a
 * non-spanning section and ends in a spanning or detail section, ends the check with no warning.
 * check is unused; the whole decision lives in findErrors and isSpanning.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.AbstractLineElement;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Datasource;
import com.inet.report.DatabaseTables;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;

/**
 * Finds a report with data whose visible detail sections show nothing.
 */
public class RuleEmptyDetailSection extends AbstractRuleSection {

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine ) {
        List<ProblemFinderWarning> list = new LinkedList<>();
        if( engine == null ) {
            return list;
        }
        try {
            // only a report with data from tables or from a configured data source with SQL expressions has records
            boolean configured = false;
            // Only data sources with a non-empty configuration name add their tables here; tables
            // of other sources are not counted.
            int tableCount = 0;
            DatabaseTables tables = engine.getDatabaseTables();
            for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
                Datasource ds = tables.getDatasource( i );
                String config = ds.getDataSourceConfigurationName();
                if( config != null && config.length() > 0 ) {
                    configured = true;
                    tableCount += ds.getTableSourceCount();
                }
            }
            // Example: one configured source with no tables but two SQL expression fields goes on
            // to the section walk; with no configured source at all, tableCount is 0 and the
            // report is skipped whatever its fields.
            if( tableCount <= 0 && (!configured || engine.getFields().getSQLExpressionFieldsCount() <= 0) ) {
                return list;
            }
            boolean detailFound = false;
            Vector<Section> sections = engine.getSections();
            for( Section section : sections ) {
                // Interruption is checked once per section and gives null instead of a list.
                if( Thread.currentThread().isInterrupted() ) {
                    return null;
                }
                Element[] elements = section.getElements();
                // A suppressed detail section, or one with a suppress formula, does not set
                // detailFound and goes on to the element loop like any other section.
                if( section.getType() == Section.DETAIL && !section.isSuppress()
                                && (section.getSuppressFormula() == null || section.getSuppressFormula().isEmpty()) ) {
                    detailFound = true;
                    // A visible detail section with height but no elements counts as empty and the
                    // walk goes on; a zero-height one without elements returns with no warning, as
                    // does any visible detail section with elements.
                    if( section.getHeight() > 0 && elements.length == 0 ) {
                        continue;
                    }
                    // a visible detail section with content
                    return list;
                }
                // Reached for every section except visible detail sections.
                for( Element element : elements ) {
                    // a line or box that reaches over the detail shows something for every record
                    if( element instanceof AbstractLineElement && ((AbstractLineElement)element).isMultiSectionElement()
                                    && !isSpanning( section ) ) {
                        Section end = ((AbstractLineElement)element).getEndSection();
                        if( isSpanning( end ) || end.getType() == Section.DETAIL ) {
                            return list;
                        }
                    }
                }
            }
            // detailFound can only be true through a visible, empty detail section, since a
            // visible one that is not empty returned earlier; a report whose detail sections are
            // all suppressed gets no warning.
            if( detailFound ) {
                // The warning is attached to the area looked up by the name "D", with the area
                // name as its display text.
                Area detail = engine.getArea( "D" );
                String msg = Msg.getMsg( "ProblemFinder.Rule.EmptyDetailSection.warn" );
                list.add( new ProblemFinderWarningImpl( detail, ProblemFinderWarning.Type.WARNING, this, msg, Msg.getAreaName( detail ),
                                                        (AbstractAction[])null ) );
            }
        } catch( ReportException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return list;
    }

    /**
     * Section types 3, 4 and 6 lie behind the detail in the report, so an element ending there spans the detail.
     */
    private static boolean isSpanning( Section section ) {
        int type = section.getType();
        return type == 3 || type == 4 || type == 6;
    }

    /**
     * Not used, as {@link #findErrors(Engine)} looks at all sections together.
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
        return Msg.getMsg( "ProblemFinder.Rule.EmptyDetailSection.label" );
    }
}
