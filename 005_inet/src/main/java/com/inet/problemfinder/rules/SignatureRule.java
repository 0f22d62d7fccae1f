/*
 * Reports a signature form inside a subreport engine, or a second signature form in a main report.
 * findErrors clears the remembered signatureForm, then passes each section's elements to
 * checkElement and stops at the first warning. checkElement stores the first signature it meets in
 * that field. The result therefore depends on findErrors resetting the field first and on the
 * order in which sections and elements are visited.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SignatureForm;

import java.util.LinkedList;
import java.util.List;

/**
 * Check if there is more than one Signature in the report
 */
public class SignatureRule extends AbstractRuleElement {

    /**
     * Holds the first signature seen during the current findErrors run; null means none has been
     * seen yet.
     */
    private SignatureForm signatureForm = null;

    @Override
    public List<ProblemFinderWarning> findErrors(Engine engine) {
        final List<ProblemFinderWarning> list = new LinkedList<ProblemFinderWarning>();
        if (engine == null) {
            return list;
        }
        // Reset before the walk so that a signature remembered from an earlier engine does not
        // make this engine's first signature count as a second one.
        signatureForm = null;
        try {
            final List<Section> sections = engine.getSections();
            // A null section list simply yields an empty result.
            if (sections != null) {
                for (Section section : sections) {
                    Element[] elements = section.getElements();
                    for (int i = 0; i < elements.length; i++) {
                        ProblemFinderWarning warning = checkElement(engine, elements[i]);
                        if (warning != null) {
                            // break condition: if another signature was found
                            list.add(warning);
                            // Stopping at the first warning gives at most one warning per run:
                            // three signatures in a main report produce one error, for the second.
                            return list;
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            return null;
                        }
                    }
                }
            }
            return list;
        } catch (ReportException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
            return list;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getRuleLabel() {
        return ProblemFinderMessages.getMessage("ProblemFinder.Rule.Signatures.label");
    }

    @Override
    public ProblemFinderWarning checkElement(Engine engine, Element element) {
        // A ReportException, for example from isSubEngine, is caught below, and the element is
        // then treated as having no problem.
        try {
            if (element instanceof SignatureForm) {
                // In a sub engine any signature is an ERROR at once and is never stored in
                // signatureForm.
                if (engine.isSubEngine()) {
                    final String message = ProblemFinderMessages.getMessage("ProblemFinder.Rule.SignatureInSubEngine.warn");
                    return new DefaultProblemFinderWarning(element, ProblemFinderWarning.Severity.ERROR, this, message, message);
                }
                if (signatureForm == null) {
                    // The first signature of a main report is only remembered; each later one
                    // produces an ERROR.
                    signatureForm = (SignatureForm)element;
                } else {
                    final String message = ProblemFinderMessages.getMessage("ProblemFinder.Rule.Signatures.warn");
                    return new DefaultProblemFinderWarning(element, ProblemFinderWarning.Severity.ERROR, this, message, message);
                }
            }
        } catch (ReportException ex) {
            //ignore
        }
        return null;
    }
}
