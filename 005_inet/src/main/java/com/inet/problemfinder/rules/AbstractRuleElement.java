package com.inet.problemfinder.rules;

import com.inet.annotations.PublicApi;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.LinkedList;
import java.util.List;

/**
 * This abstract class implements some parts of a rule detecting errors in single elements.
 */
@PublicApi
public abstract class AbstractRuleElement implements ProblemFinderRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors(final Engine engine) {
        // A new list is built per call, so results from earlier runs are never carried over.
        final List<ProblemFinderWarning> list = new LinkedList<ProblemFinderWarning>();
        if (engine == null) {
            return list;
        } else {
            try {
                final List<Section> sections = engine.getSections();
                for (Section section : sections) {
                    Element[] elements = section.getElements();
                    for (int i = 0; i < elements.length; i++) {
                        ProblemFinderWarning warning = checkElement(engine, elements[i]);
                        if (warning != null) {
                            list.add(warning);
                        }

                        // Interruption is checked after each element; null, not a partial list,
                        // tells the caller the run was cancelled.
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
    }

    /**
     * Runs Problem Finder on an element.
     * 
     * @param engine the engine
     * @param element an element
     * @return a {@link ProblemFinderWarning} or null if there is no problem detected.
     */
    protected abstract ProblemFinderWarning checkElement(final Engine engine, final Element element);
}
