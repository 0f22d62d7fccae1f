/*
 * Reports a signature form placed directly in a detail section. findErrors repeats the base
 * class's walk over each section's elements but returns as soon as one warning is found. As a
 * result, one run yields at most one warning from this rule. checkElement decides for each element
 * and is public here, so it can also be called on single elements.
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
 * Checks if a signature is in the detail section of the report.
 */
public class SignatureInDetailRule extends AbstractRuleElement {

    @Override
    public List<ProblemFinderWarning> findErrors(Engine engine) {
        // An interrupted thread makes this return null. A ReportException returns the list
        // collected so far, which is still empty at that point, because any warning ends the walk
        // at once.
        final List<ProblemFinderWarning> list = new LinkedList<ProblemFinderWarning>();
        if (engine == null) {
            return list;
        }
        try {
            //stop analysing after the first signature found in the detail section
            final List<Section> sections = engine.getSections();
            for (Section section : sections) {
                Element[] elements = section.getElements();
                for (int i = 0; i < elements.length; i++) {
                    ProblemFinderWarning warning = checkElement(engine, elements[i]);
                    if (warning != null) {
                        list.add(warning);
                        // Returning on the first hit means a report with several detail signatures
                        // still gets only one warning, for the first one in section and element
                        // order.
                        return list;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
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
        return ProblemFinderMessages.getMessage("ProblemFinder.Rule.SignaturesInDetail.label");
    }

    @Override
    public ProblemFinderWarning checkElement(Engine engine, Element element) {
        // Only SignatureForm elements whose parent is a Section of type DETAIL are reported.
        // Signatures in any other section, or under a non-Section parent, return null.
        if (element instanceof SignatureForm) {
            Object parent = element.getParent();
            if (parent instanceof Section && ((Section)parent).getType() == Section.DETAIL) {
                // The same localized text serves as both the warning message and the description.
                final String message = ProblemFinderMessages.getMessage("ProblemFinder.Rule.SignaturesInDetail.warn");
                return new DefaultProblemFinderWarning(element, ProblemFinderWarning.Severity.WARNING, this, message, message);
            }
        }
        return null;
    }
}
