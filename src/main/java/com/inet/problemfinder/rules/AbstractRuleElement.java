package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Abstract rule for {@link Element}s.
 */
public abstract class AbstractRuleElement implements ProblemFinderRule {

    /**
     * @see com.inet.problemfinder.rules.ProblemFinderRule#findErrors(com.inet.report.Engine)
     */
    public List<ProblemFinderWarning> findErrors(Engine e) {
        // An empty list means nothing was found or the engine is null; null means the thread was
        // interrupted and the result is incomplete.
        List<ProblemFinderWarning> r = new LinkedList<ProblemFinderWarning>();
        if (e == null) {
            return r;
        }
        try {
            @SuppressWarnings("unchecked")
            Vector<Section> sections = e.getSections();
            for (Iterator<Section> it = sections.iterator(); it.hasNext();) {
                Section section = it.next();
                Element[] elements = section.getElements();
                for (int i = 0; i < elements.length; i++) {
                    Element element = elements[i];
                    // check is called for each element of each section; null means the element has
                    // no problem.
                    ProblemFinderWarning pw = check(e, element);
                    if (pw != null) {
                        r.add(pw);
                    }
                    // The interrupt flag is checked after each element and not cleared, so the
                    // caller can still see it.
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                }
            }
            return r;
        } catch (ReportException ex) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(ex);
            }
            return r;
        }
    }

    /**
     * Checks the {@link Element}.
     *
     * @param engine
     *            to get problematic areas for elements.
     * @param element
     *            check the element
     * @return {@link ProblemFinderWarning} has detected a problem. Null, if the element has no warnings.
     */
    protected abstract ProblemFinderWarning check(Engine engine, Element element);

}
