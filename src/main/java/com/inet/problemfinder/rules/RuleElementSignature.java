/*
 * Reports signature form elements that break the one-signature rule. findErrors clears the
 * remembered first signature, passes every element of every section through check, and stops at
 * the first warning, so its result holds at most one entry. In a subreport, check returns an error
 * for any signature. In a main report it remembers the first signature and reports the second one
 * it finds.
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
 * Checks if there is more than one signature field in a document.
 */
public class RuleElementSignature extends AbstractRuleElement {

    /**
     * check sets this to the first signature seen in the current run. findErrors must reset it
     * before scanning, or a signature left from an earlier run would turn the first one of this
     * run into an error.
     */
    private SignatureForm firstSignature = null;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine ) {
        List<ProblemFinderWarning> list = new LinkedList<>();
        if( engine == null ) {
            return list;
        }
        firstSignature = null;
        try {
            // A null section vector leaves the list empty.
            Vector<Section> v = engine.getSections();
            if( v != null ) {
                for( Section section : v ) {
                    Element[] elements = section.getElements();
                    for( Element element : elements ) {
                        ProblemFinderWarning pfw = check( engine, element );
                        if( pfw != null ) {
                            // Because the method returns on the first warning, a report with three
                            // signatures still gets only one error, for the second signature.
                            list.add( pfw );
                            // no need to check further
                            return list;
                        }
                        // The interrupt poll runs only after elements that produced no warning.
                        if( Thread.currentThread().isInterrupted() ) {
                            return null;
                        }
                    }
                }
            }
        } catch( ReportException e ) {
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
        return Msg.getMsg( "ProblemFinder.Rule.Signatures.label" );
    }

    @Override
    public ProblemFinderWarning check( Engine engine, Element element ) {
        try {
            if( !( element instanceof SignatureForm ) ) {
                return null;
            }
            // a signature in a subreport is an error
            if( engine.isSubEngine() ) {
                // In a subreport even the first signature fails, before firstSignature is read or
                // set.
                String msg = Msg.getMsg( "ProblemFinder.Rule.SignatureInSubEngine.warn" );
                return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.ERROR, this, msg, msg );
            }
            // only one signature field allowed
            if( firstSignature == null ) {
                firstSignature = (SignatureForm)element;
            } else {
                String msg = Msg.getMsg( "ProblemFinder.Rule.Signatures.warn" );
                return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.ERROR, this, msg, msg );
            }

        } catch( ReportException e ) {
        }
        // Reached for non-signature-free paths such as the first signature of a main report, and
        // after a ReportException, which leaves the element unreported.
        return null;
    }

}
