package com.inet.problemfinder;

import com.inet.annotations.PublicApi;
import com.inet.problemfinder.rules.ProblemFinderRule;

import java.util.List;

import javax.swing.AbstractAction;

/**
 * Contains data regarding a single issue discovered by a ProblemFinderRule
 * implementation.
 */
@PublicApi
public interface ProblemFinderWarning extends Comparable<ProblemFinderWarning>
{

	/**
	 * Specifies what type of warning had to be generated
	 *
	 */
	enum Severity
	{
		/**
		 * Critical problems that should be interfered with immediately.
		 */
		ERROR, 
		/**
		 * Potential error, but not confirmed.
		 */
		WARNING, 
		/**
		 * Improvement hint
		 */
		INFO;

		/**
		 * Gives lowercase names, e.g. "error", for display.
		 */
		@Override
		public String toString() {
			return name().toLowerCase();
		}
	}
	
	/**
	 * Denotes the possible source types that can be involved in a given
	 * warning.
	 *
	 */
	enum WarningSourceType
	{
		/**
		 * Triggered by a table of data
		 */
		DATATABLE, 
		/**
		 * Triggered by a database
		 */
		DATABASE
	}

	/**
	 * Prepares and returns a list of predefined AbstractActions that can be
	 * safely used to fix the issue specified in the warning
	 * 
	 * @return An empty list if no autofixes can be safely applied anywhere.
	 *         Otherwise, a number of actions cooresponding the the found issues
	 *         in the involved comparison, with each action incorperating a
	 *         single autofix.
	 */
	public abstract List<AbstractAction> getAutoFixActions();

	/**
	 * The message to display to a user.
	 */
	public abstract String getMessage();

	/**
	 * Returns the rule triggering the problem display
	 */
	public abstract ProblemFinderRule getTriggeringRule();

	/**
	 * Returns the object the problem is based at. Classes of this object depend
	 * on the ProblemFinderRule that found it
	 */
	public Object getSource();

	/**
	 * Returns a message describing the source of the problem.
	 */
	public String getSourceMessage();

	/**
	 * The order is severity first (ERROR before WARNING before INFO), then rule class name, then
	 * message.
	 */
	@Override
	public int compareTo(ProblemFinderWarning other);

	/**
	 * Shows the severity/importance of the warning assigned by the
	 * ProblemFinderRule
	 */
	public Severity getWarningType();

	/**
	 * Returns if the rule that triggered the display of this ProblemFinderWarning supports auto-fixing.
	 */
	public boolean canAutoFix();
}
