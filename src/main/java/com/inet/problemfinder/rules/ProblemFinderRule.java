package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.Engine;

import java.util.List;

/**
 * This interface is used to define a rule, that will be checked.
 */
public interface ProblemFinderRule {

    /**
     * Returns list of warnings for an engine.
     *
     * @param engine
     *            a report engine or a subengine
     * @return {@link ProblemFinderWarning} list for the engine
     */
    List<ProblemFinderWarning> findErrors(Engine engine);

    /**
     * Returns the label for this rule
     *
     * @return the label
     */
    String getRuleLabel();
}
