package com.inet.problemfinder;

import com.inet.problemfinder.rules.ProblemFinderRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Template class for ProblemFinderWarnings. All ProblemFinderWarnings should at
 * a minimum use the fields included here.
 */
public class DefaultProblemFinderWarning implements ProblemFinderWarning {

	private boolean hasAutoFix;

	private List<AbstractAction> autoFixActions;

	private String message;

	private ProblemFinderRule triggeringRule;

	private Severity warningType;

	private Object source;

	private String sourceMessage;

	/**
	 * For standard warning events
	 * 
	 * @param warningType
	 *            The importance of the warning
	 * @param triggeringRule
	 *            The rule which created the warning
	 * @param message
	 *            The text of the warning
	 * @param sourceMessage
	 *            A more specific message highlighting what should be acted
	 *            upon.
	 * @param source
	 *            The object containing the thing to emphasize about the
	 *            message.
	 * @param actions
	 *            Any autofixes specified here are included. Providing null
	 *            indicates no support for auto fixing this issue.
	 */
	public DefaultProblemFinderWarning(Object source, Severity warningType, ProblemFinderRule triggeringRule,
			String message, String sourceMessage, AbstractAction... actions) {

		autoFixActions = new ArrayList<AbstractAction>(2);

		// A null varargs array means no auto fix. Calling with no actions passes an empty array,
		// which still counts as auto-fixable but with an empty list.
		hasAutoFix = actions != null;
		if (hasAutoFix) {
			autoFixActions.addAll(Arrays.asList(actions));
		}
		this.message = message;
		this.sourceMessage = sourceMessage;
		this.triggeringRule = triggeringRule;
		this.warningType = warningType;
		this.source = source;
	}

	@Override
	public boolean canAutoFix() {
		return hasAutoFix;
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
	public Severity getWarningType() {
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

	@Override
	public int compareTo(ProblemFinderWarning comparing) {
		if (!this.getWarningType().equals(comparing.getWarningType())) {
			// Enum ordinal order puts ERROR first.
			return this.getWarningType().compareTo(comparing.getWarningType());
		}
		// Rules that are not equal but share a class compare as 0 here, then fall through to the
		// message comparison on the next line.
		if (!this.getTriggeringRule().equals(comparing.getTriggeringRule())) {
			return this.getTriggeringRule().getClass().getName()
					.compareTo(comparing.getTriggeringRule().getClass().getName());
		}
		// A null message throws NullPointerException.
		return this.getMessage().compareTo(comparing.getMessage());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (hasAutoFix ? 1231 : 1237);
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		// This hashes the rule instance, while equals compares only the rule class name. Two equal
		// warnings with different rule instances of the same class can therefore have different
		// hashes.
		result = prime * result + ((triggeringRule == null) ? 0 : triggeringRule.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		result = prime * result + ((sourceMessage == null) ? 0 : sourceMessage.hashCode());
		result = prime * result + ((warningType == null) ? 0 : warningType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DefaultProblemFinderWarning other = (DefaultProblemFinderWarning) obj;
		if (hasAutoFix != other.hasAutoFix) {
			return false;
		}


		if (message == null) {
			if (other.message != null) {
				return false;
			}
		} else if (!message.equals(other.message))
			return false;

		if (triggeringRule == null) {
			if (other.triggeringRule != null) {
				return false;
			}
		} else if (!triggeringRule.getClass().getName().equals(other.triggeringRule.getClass().getName())) {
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

}
