package com.inet.problemfinder;

import com.inet.problemfinder.rules.ProblemFinderRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Warning which may occur during a ProblemFinder run.
 */
public class ProblemFinderWarningImpl implements ProblemFinderWarning {

  private boolean               autoFixable;

  private List<AbstractAction>  autoFixActions = new ArrayList<AbstractAction>(2);

  private String                message;

  private String                sourceMessage;

  private ProblemFinderRule     triggeringRule;

  private Type                  warningType;

  private Object                source;

  /**
   * Init warning
   * @param source the object which caused the error
   * @param warningType the warning type
   * @param problemFinderRule the problemFinderRule which detect the problem
   * @param message message of the warning
   * @param sourceMessage message for the source
   * @param autoFixAction the action to fix the problem
   */
  public ProblemFinderWarningImpl(Object source, Type warningType, ProblemFinderRule problemFinderRule, String message, String sourceMessage, AbstractAction... autoFixAction) {
    // An empty varargs call still passes a non-null empty array, so a warning counts as
    // auto-fixable only if at least one action was given.
    autoFixable = autoFixAction != null && autoFixAction.length > 0;
    if (autoFixable) {
      autoFixActions.addAll(Arrays.asList(autoFixAction));
    }
    this.message = message;
    this.sourceMessage = sourceMessage;
    this.triggeringRule = problemFinderRule;
    this.warningType = warningType;
    this.source = source;
  }

  @Override
  public boolean canAutoFix() {
    return autoFixable;
  }

  @Override
  public List<AbstractAction> getAutoFixActions() {
    return autoFixActions;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public ProblemFinderRule getTriggeringRule() {
    return triggeringRule;
  }

  @Override
  public Type getWarningType() {
    return warningType;
  }

  @Override
  public Object getSource() {
    return source;
  }

  @Override
  public String getSourceMessage() {
    return sourceMessage;
  }

  @Override
  public String toString() {
    return "ProblemFinder-" + warningType + ": " + message + " (source is " + source + ")";
  }

  /**
   * calculate hash code
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // These two values are the same ones Boolean.hashCode uses for true and false.
    result = prime * result + (autoFixable ? 1231 : 1237);
    result = prime * result + ((message == null) ? 0 : message.hashCode());
    // Hashes the rule instance, while equals compares only the rule's class name; equal warnings
    // with distinct rule instances of one class may hash differently.
    result = prime * result + ((triggeringRule == null) ? 0 : triggeringRule.hashCode());
    result = prime * result + ((source == null) ? 0 : source.hashCode());
    result = prime * result + ((sourceMessage == null) ? 0 : sourceMessage.hashCode());
    result = prime * result + ((warningType == null) ? 0 : warningType.hashCode());
    return result;
  }

  /**
   * compare two warnings
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ProblemFinderWarningImpl other = (ProblemFinderWarningImpl)obj;
    if (autoFixable != other.autoFixable) {
      return false;
    }
    if (message == null) {
      if (other.message != null) {
        return false;
      }
    } else if (!message.equals(other.message)) {
      return false;
    }
    if (triggeringRule == null) {
      if (other.triggeringRule != null) {
        return false;
      }
    } else if (other.triggeringRule == null || !triggeringRule.getClass().getName().equals(other.triggeringRule.getClass().getName())) {
      return false;
    }
    if (source == null) {
      if (other.source != null) {
        return false;
      }
    } else if (!source.equals(other.source)) {
      return false;
    }
    if (sourceMessage == null) {
      if (other.sourceMessage != null) {
        return false;
      }
    } else if (!sourceMessage.equals(other.sourceMessage)) {
      return false;
    }
    if (warningType != other.warningType) {
      return false;
    }
    return true;
  }

  /**
   * compare two warnings
   * {@inheritDoc}
   */
  @Override
  public int compareTo(ProblemFinderWarning o) {
    // Errors are more important than warnings
    // sort by error type
    if (!this.getWarningType().equals(o.getWarningType())) {
      // Uses the enum's declaration order.
      return this.getWarningType().compareTo(o.getWarningType());
    }
    // if the type of warning is same we check the rule which created it.
    if (!this.getTriggeringRule().equals(o.getTriggeringRule())) {
      // When the rules differ, warnings are ordered by the rule's class name.
      return this.getTriggeringRule().getClass().getName().compareTo(o.getTriggeringRule().getClass().getName());
    }
    // if the warning was created by the same rule we just sort it alphabetical.
    return this.getMessage().compareTo(o.getMessage());
  }
}
