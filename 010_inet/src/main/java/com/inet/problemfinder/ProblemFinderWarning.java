package com.inet.problemfinder;

import com.inet.annotations.PublicApi;
import com.inet.problemfinder.rules.ProblemFinderRule;

import java.util.List;

import javax.swing.AbstractAction;

/**
 * ProblemFinder warning. This can automatically fix the problem in the source.
 */
@PublicApi
public interface ProblemFinderWarning extends Comparable<ProblemFinderWarning>{

  /**
   * Sources for problems
   */
  public static enum Sources {
      DATATABLE, DATABASE
  }

  /**
   * Types of warning
   */
  public static enum Type {
      /**
       * The declaration order is the sort order used by compareTo, so ERROR comes before WARNING,
       * and WARNING before INFO.
       */
      ERROR, WARNING, INFO;

    @Override
    public String toString() {
      // Gives the lower-case name, for example "error".
      return name().toLowerCase();
    }
  }

  /**
   * Check whether this warning can be fixed automatically.
   * 
   * @return True, if auto fixing is possible.
   */
  public boolean canAutoFix();

  /**
   * Get the automatic possible fix for this warning. This will change the report's layout to resolve
   * the problem.
   * 
   * @return Automatic ProblemFinder repair.
   */
  public List<AbstractAction> getAutoFixActions();

  /**
   * Get the error/warning message of this warning as human readable string.
   * 
   * @return Problem description.
   */
  public String getMessage();

  /**
   * Get the source message of this warning as human readable string.
   * 
   * @return object description.
   */
  public String getSourceMessage();

  /**
   * Get the rule which triggered this warning message.
   * 
   * @return Triggering rule.
   */
  public ProblemFinderRule getTriggeringRule();

  /**
   * Get the type of this warning.
   * 
   * @return Error type.
   */
  public Type getWarningType();

  /**
   * Get the object this problem found.
   * 
   * @return Error source
   */
  public Object getSource();

  /**
   * Compared two warnings.
   */
  @Override
  public int compareTo(final ProblemFinderWarning o);
}
