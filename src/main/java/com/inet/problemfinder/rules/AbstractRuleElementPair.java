package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.LinkedList;
import java.util.List;

/**
 * This abstract class implements some parts of a rule detecting errors in pairs of elements.
 */
public abstract class AbstractRuleElementPair extends AbstractRuleElement {

    /**
     * Not supported for pair rules; use {@link #checkElementPair(Engine, Element, Element)}.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    protected final ProblemFinderWarning check(final Engine engine, final Element element) {
        // Pair rules never check single elements; findErrors is overridden so this is not reached
        // from that path.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors(Engine engine) {
        // Each unordered pair in a section is checked once, with e1 always before e2 in the
        // section's element order; n elements give n*(n-1)/2 checks, e.g. 4 elements give 6.
        List<ProblemFinderWarning> list = new LinkedList<ProblemFinderWarning>();
        if (engine == null) {
            return list;
        } else {
            try {
                final List<Section> sections = engine.getSections();
                // Elements in different sections are never paired.
                for (Section section : sections) {
                    Element[] elements = section.getElements();
                    for (int i = 0; i < elements.length; i++) {
                        Element e1 = elements[i];
                        for (int o = i + 1; o < elements.length; o++) {
                            ProblemFinderWarning warning = checkElementPair(engine, e1, elements[o]);
                            if (warning != null) {
                                list.add(warning);
                            }

                            // The interruption check sits inside the inner loop, so a long run of
                            // pairs can still be cancelled; null means cancelled.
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
    }

    /**
     * Runs Problem Finder on a pair of elements.
     *
     * @param engine the engine
     * @param e1 the first element of the pair
     * @param e2 the second element of the pair
     * @return a {@link ProblemFinderWarning} or null if there is no problem detected.
     */
    protected abstract ProblemFinderWarning checkElementPair(final Engine engine, final Element e1, final Element e2);
}
