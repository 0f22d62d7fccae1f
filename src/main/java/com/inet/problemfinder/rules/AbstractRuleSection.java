package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Can be extended for to check a {@link Section}
 */
public abstract class AbstractRuleSection implements ProblemFinderRule {

    /**
     * @see com.inet.problemfinder.rules.ProblemFinderRule#findErrors(com.inet.report.Engine)
     */
    public List<ProblemFinderWarning> findErrors(Engine e) {
        List<ProblemFinderWarning> r = new LinkedList<ProblemFinderWarning>();
        if (e == null) {
            return r;
        }
        try {
            @SuppressWarnings("unchecked")
            Vector<Section> sections = e.getSections();
            for (Iterator<Section> it = sections.iterator(); it.hasNext();) {
                Section section = it.next();
                // One warning at most per section; sections are visited in the order getSections
                // returns them.
                ProblemFinderWarning pw = check(e, section);
                if (pw != null) {
                    r.add(pw);
                }
                // Null, not the partial list, tells the caller the run was interrupted.
                if (Thread.currentThread().isInterrupted()) {
                    return null;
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
     * Check this section if there is a problem
     * 
     * @param section
     *            a section of an engine
     * @return an {@link ProblemFinderWarning} if there is a problem.
     */
    public abstract ProblemFinderWarning check(Engine e, Section section);
}
