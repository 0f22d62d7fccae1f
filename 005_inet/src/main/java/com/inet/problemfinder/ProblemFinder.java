package com.inet.problemfinder;

import com.inet.annotations.PublicApi;
import com.inet.problemfinder.rules.AbstractRuleElement;
import com.inet.problemfinder.rules.AbstractRuleField;
import com.inet.problemfinder.rules.AbstractRulePropertyFormula;
import com.inet.problemfinder.rules.AbstractRuleSection;
import com.inet.problemfinder.rules.ElementFontRule;
import com.inet.problemfinder.rules.ElementOutOfSectionRule;
import com.inet.problemfinder.rules.ElementTooSmallRule;
import com.inet.problemfinder.rules.EmptyDetailSectionRule;
import com.inet.problemfinder.rules.EmptyFormulaRule;
import com.inet.problemfinder.rules.EmptyFormulaRule2;
import com.inet.problemfinder.rules.FieldValidityRule;
import com.inet.problemfinder.rules.FormulaArrayRule;
import com.inet.problemfinder.rules.FormulaValidityRule;
import com.inet.problemfinder.rules.InvalidJavaBeanRule;
import com.inet.problemfinder.rules.MSOUnderlayFollowRule;
import com.inet.problemfinder.rules.OverlappingElementsRule;
import com.inet.problemfinder.rules.PageFooterCanGrowRule;
import com.inet.problemfinder.rules.PageHeaderFooterSizeRule;
import com.inet.problemfinder.rules.ProblemFinderRule;
import com.inet.problemfinder.rules.PromptFormulaRule;
import com.inet.problemfinder.rules.SectionTooLargeRule;
import com.inet.problemfinder.rules.SignatureInDetailRule;
import com.inet.problemfinder.rules.SignatureRule;
import com.inet.problemfinder.rules.SubreportInPageHeaderRule;
import com.inet.problemfinder.rules.SubreportLinkingRule;
import com.inet.problemfinder.rules.SubreportSizeRule;
import com.inet.problemfinder.rules.UnlinkedTablesRule;
import com.inet.problemfinder.rules.UnusedFieldRule;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Warning-generator for reports. Uses ProblemFinderRule implementations to
 * represent actual problems that non-optimal reports may suffer from
 */
@PublicApi
public class ProblemFinder
{
	
	/** Flag for formula fields */
	public static final int CHECK_FIELD_FORMULA = 0x1;
	
	
	/** Flag for Database Query/Table Fields */
	public static final int CHECK_FIELD_SQL = 0x2;
	
	/** Flag for Summary field type */
	public static final int CHECK_FIELD_SUMMARY = 0x4;
	
	/** Flag for prompt field type */
	public static final int CHECK_FIELD_PROMPT = 0x8;
	
	/** Flag for all field rules */
	public static final int CHECK_FIELDS = CHECK_FIELD_FORMULA | CHECK_FIELD_SQL | CHECK_FIELD_SUMMARY | CHECK_FIELD_PROMPT;
	
	
	/** Flag for element rules */
	public static final int CHECK_ELEMENT = 0x10;
	
	/** Flag for section rules */
	public static final int CHECK_SECTION = 0x20;

	/** Flag for property formulas */
	public static final int CHECK_PROPERTYFORMULA = 0x40;
	
	/** Flag for all rules */
	public static final int CHECK_ALL = CHECK_FIELDS | CHECK_ELEMENT | CHECK_SECTION | CHECK_PROPERTYFORMULA;
	
	/**
	 * This is created eagerly. All callers share the same rules, warnings and subreport map, with
	 * no synchronization.
	 */
	private static ProblemFinder instance = new ProblemFinder();

	private ArrayList<ProblemFinderRule> rules = new ArrayList<ProblemFinderRule>();

	private List<ProblemFinderWarning> warnings = new LinkedList<ProblemFinderWarning>();

	private HashMap<Engine, List<ProblemFinderWarning>> subreportWarnings = new HashMap<Engine, List<ProblemFinderWarning>>();

	private ProblemFinder()
	{

	}

	/**
	 * Rules are registered lazily on the first findWarnings call. The order in this list is the
	 * order in which warnings get appended.
	 */
	private void registerRules()
	{
		rules.add(new ElementOutOfSectionRule());
		rules.add(new ElementTooSmallRule());
		rules.add(new FieldValidityRule());
		rules.add(new EmptyFormulaRule());
		rules.add(new FormulaArrayRule());
		rules.add(new UnusedFieldRule());
		rules.add(new EmptyFormulaRule2());
		rules.add(new FormulaValidityRule());
		rules.add(new ElementFontRule());
		rules.add(new PageFooterCanGrowRule());
		rules.add(new SectionTooLargeRule());
		rules.add(new PageHeaderFooterSizeRule());
        rules.add(new SubreportLinkingRule());
        rules.add(new SubreportSizeRule());
        rules.add(new UnlinkedTablesRule());
        rules.add(new InvalidJavaBeanRule());
        rules.add(new SubreportInPageHeaderRule());
        rules.add(new SignatureRule());
        rules.add(new SignatureInDetailRule());
        rules.add(new PromptFormulaRule());
        rules.add(new EmptyDetailSectionRule());
        rules.add(new MSOUnderlayFollowRule());
        rules.add(new OverlappingElementsRule());

	}

	/**
	 * Return the instance of the ProblemFinder singleton.
	 * 
	 * @return The ProblemFinder Singleton.
	 */
	public static ProblemFinder getInstance()
	{
		return instance;
	}

	/**
	 * Empties the entire list of collected warnings.
	 */
	public void clearAll()
	{
		warnings.clear();
		subreportWarnings.clear();
	}

	/**
	 * <p>
	 * Processes the given engine and collects the warnings for its main element
	 * as well as related subreports.<br>
	 * The actual problem collection is performed by classes implementing
	 * ProblemFinderRule on the engine, so the warnings may be retrieved them
	 * from here afterwards.
	 * </p>
	 * <p>
	 * The rule types to run are selected by supplying the appropriate
	 * CHECK_* flags in the method call.
	 * </p>
	 * 
	 * @param engine
	 *            The engine to be analyzed for problems.
	 * @param type
	 *            The rule types to trigger
	 * @return If problem scanning did complete with no issues.<br>
	 *         True if all selected rules were processed<br>
	 *         False if the engine is null or a rule returned no result
	 */
	public boolean check(Engine engine, int type) {
		// Field rules receive the full type mask so they can filter by their field type bits.
		// Other rule groups pass 0 because they do not filter.
		if ((type & CHECK_FIELDS) != 0) {
			// Processing stops at the first failing group. Groups run after it keep their warnings
			// from the previous run.
			if (!findWarnings(AbstractRuleField.class, engine, type))
				return false;
		}
		if ((type & CHECK_PROPERTYFORMULA) != 0) {
			if (!findWarnings(AbstractRulePropertyFormula.class, engine, 0))
				return false;
		}
		if ((type & CHECK_ELEMENT) != 0) {
			if (!findWarnings(AbstractRuleElement.class, engine, 0))
				return false;
		}
		if ((type & CHECK_SECTION) != 0) {
			if (!findWarnings(AbstractRuleSection.class, engine, 0))
				return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean findWarnings(Class<? extends ProblemFinderRule> cls, Engine engine, int checks) {
		if (rules.isEmpty())
			registerRules();

		if (engine != null) {

				// let rules do their work
				for (ProblemFinderRule rule : rules) {
					if (cls.isAssignableFrom(rule.getClass())) {
						if (rule instanceof AbstractRuleField) {
							// A field rule runs only if one of its field type bits is in the
							// requested mask. For example, CHECK_FIELD_SQL (0x2) skips
							// formula-only rules.
							if ((((AbstractRuleField) rule).getFieldType() & checks) != 0) {
								List l = rule.findErrors(engine);
								if (l == null)
									return false;
								// Old warnings from this rule are dropped before the new ones are
								// added, so re-running a check replaces warnings instead of
								// duplicating them.
								removeRuleWarnings(rule, warnings);
								warnings.addAll(l);
							} else {
								continue;
							}
						} else {
							List l = rule.findErrors(engine);
							if (l == null)
								return false;
							removeRuleWarnings(rule, warnings);
							warnings.addAll(l);
						}

						// main report warnings done, now subreports
						try {
							// The map is pruned only when it holds more entries than the engine
							// has subreports. Entries for subreports that are no longer present
							// are discarded.
							if (engine.getSubReportCount() < subreportWarnings.size()) {
								HashMap<Engine, List<ProblemFinderWarning>> temp = new HashMap<Engine, List<ProblemFinderWarning>>();
								for (int i = 0; i < engine.getSubReportCount(); i++) {
									Engine sub = engine.getSubReport(i);
									if (subreportWarnings.containsKey(sub)) {
										temp.put(sub, subreportWarnings.get(sub));
									}
								}

								subreportWarnings.clear();
								subreportWarnings.putAll(temp);
							}
							for (int i = 0; i < engine.getSubReportCount(); i++) {
								Engine sub = engine.getSubReport(i);
								List<ProblemFinderWarning> foundWarnings = subreportWarnings.get(sub);
								// A subreport without a list gets an empty one up front, so
								// removeSubreportRuleWarnings never receives null.
								if (foundWarnings == null) {
									foundWarnings = new LinkedList<ProblemFinderWarning>();
									subreportWarnings.put(sub, foundWarnings);
								}
								List l = rule.findErrors(sub);
								if (l == null)
									return false;
								removeSubreportRuleWarnings(rule, sub);
								foundWarnings.addAll(l);
							}

						} catch (ReportException e1) {
							if (BaseUtils.isDebug()) {
								BaseUtils.debug(e1);
							}
						}

					}

				}
		} else {
			return false;
		}
		return true;
	}

	private void removeRuleWarnings(ProblemFinderRule rule, List<ProblemFinderWarning> warnings) {
		List<ProblemFinderWarning> remainingWarnings = new LinkedList<ProblemFinderWarning>();
		for (ProblemFinderWarning pwarning : warnings) {
			// Warnings are matched with equals on the rule instance, so only warnings from this
			// exact rule object are removed.
			if (!pwarning.getTriggeringRule().equals(rule)) {
				remainingWarnings.add(pwarning);
			}
		}
		warnings.clear();
		warnings.addAll(remainingWarnings);
	}

	private void removeSubreportRuleWarnings(ProblemFinderRule rule, Engine sub) {
		removeRuleWarnings(rule, subreportWarnings.get(sub));
	}

	public List<ProblemFinderWarning> getWarningList() {
		// This returns the live internal list. It changes on the next check or clearAll.
		return warnings;
	}

	public HashMap<Engine, List<ProblemFinderWarning>> getSubreportWarningMap() {
		return subreportWarnings;
	}

}
