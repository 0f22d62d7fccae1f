package com.inet.problemfinder;

import com.inet.problemfinder.rules.ProblemFinderRule;

import java.util.List;

import javax.swing.AbstractAction;

/**
 * Interface every Rule returns for each Problem.
 *
 */
public interface ProblemFinderWarning extends Comparable<ProblemFinderWarning> {

    /**
     * Type of warnings that are possible. 
     * Order is important
     */
    enum Type {
                /**
                 * It is a Error
                 */
                ERROR, 
                /**
                 * It is a normal warning
                 */
                WARNING, 
                /**
                 * It is information that is most of the time more a recommendation
                 */
                INFO;

        
        
        /**
         * Gives the lower case constant name, for example "error".
         */
        @Override
        public String toString() {
            return name().toLowerCase();
        }
        
    }

    /**
     * Indicates that there are infos from which table or sql, etc. this problem came from. 
     * It is while e.g. Invalid Datatable.
     */
    enum Sources {
        /**
         * Indicates that this warning comes from a table problem.
         */
        DATATABLE, 
        /**
         * Indicates that this warning comes from a sql problem.
         */
        DATABASE
    }

    /**
     * Returns whether ProblemFinder should set the Action for UI
     * @return true if there are auto fix actions
     */
    boolean canAutoFix();

    /**
     * Returns actions
     *
     * @return the auto fix actions
     */
    List<AbstractAction> getAutoFixActions();

    /**
     * The ordinal order ERROR, WARNING, INFO is the primary sort key in compareTo, so reordering
     * the constants changes sort results.
     */
    Type getWarningType();

    /**
     * Generic message of this warning. Is shown to user in UI.
     *
     * @return must not be {@code null}
     */
    String getMessage();

    /**
     * Rule that throws this warning.
     * @return the triggering rule
     */
    ProblemFinderRule getTriggeringRule();

    /**
     * Something to identify in what engine or subreport this problem was in.
     * A Problemfinderwarning comes always with a source. Inside Rule this source ist set.
     */
    Object getSource();

    /**
     * Optional Message to know more about source. If the source is complicated to identify something like the invalid
     * Datatables than this string helps to display a good message.Every sql or table warning is always a sub-problem of
     * another problem. We show the warning from surface, but this is the problem behind that problem.
     * All Sources without an additional source should return {@code null}
     * @return the source message or {@code null}
     */
    String getSourceMessage();

    /**
     * Implementations order by warning type, then by rule, then by message.
     */
    @Override
    int compareTo(ProblemFinderWarning o);
}
