/*
 * Looks through the elements of every section and reports at most one warning, for the first
 * signature element whose direct parent is a detail section. findErrors walks the sections and
 * their elements in the order the engine gives them and hands each element to check, which does
 * the type and parent test and builds the warning.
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
import com.inet.report.SignatureForm;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Checks if a signature is placed in the detail section of the report.
 */
public class RuleElementSignatureInDetail extends AbstractRuleElement {

    /**
     * {@inheritDoc}
     * Stops after the first signature found in a detail section.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine ) {
        // This list is returned on every path except interruption; it stays empty for a null
        // engine or when no signature lies in a detail section.
        List<ProblemFinderWarning> list = new LinkedList<>();
        if( engine == null ) {
            return list;
        }
        try {
            Vector<Section> sections = engine.getSections();
            for( Section section : sections ) {
                for( Element element : section.getElements() ) {
                    ProblemFinderWarning pfw = check( engine, element );
                    if( pfw != null ) {
                        list.add( pfw );
                        // Returning here keeps the result to one warning even when several detail
                        // sections hold signatures.
                        return list;
                    }
                    // The interrupt flag is read after each element, so a cancelled search gives
                    // null instead of a list.
                    if( Thread.currentThread().isInterrupted() ) {
                        return null;
                    }
                }
            }
        } catch( ReportException e ) {
            // A ReportException ends the walk; the list returned is then empty, since a found
            // warning returns at once.
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel() {
        return Msg.getMsg( "ProblemFinder.Rule.SignaturesInDetail.label" );
    }

    /**
     * Returns a warning for a signature whose parent is a detail section.
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Element element ) {
        if( element instanceof SignatureForm ) {
            Object parent = element.getParent();
            // Only the direct parent is tested; if that parent is not a Section, the signature is
            // not reported.
            if( parent instanceof Section && ((Section)parent).getType() == Section.DETAIL ) {
                String msg = Msg.getMsg( "ProblemFinder.Rule.SignaturesInDetail.warn" );
                // The same localized text fills both message arguments.
                return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.WARNING, this, msg, msg );
            }
        }
        return null;
    }
}
