/*
 * Runs a fixed set of report-checking rules against a report engine and each of its subreports,
 * collecting their warnings in one shared instance. check picks rule groups by bit flags and hands
 * each group to checkRules, which builds the rule list on first use, runs every matching rule and
 * replaces that rule's earlier warnings with its new ones. Main-report warnings go into one list
 * and subreport warnings into a map keyed by subreport engine. Both persist across calls until
 * clearAll, and the getters return the live collections.
 */
package com.inet.problemfinder;

import com.inet.annotations.PublicApi;
import com.inet.problemfinder.rules.AbstractRuleElement;
import com.inet.problemfinder.rules.AbstractRuleField;
import com.inet.problemfinder.rules.AbstractRulePropertyFormula;
import com.inet.problemfinder.rules.AbstractRuleSection;
import com.inet.problemfinder.rules.ProblemFinderRule;
import com.inet.problemfinder.rules.RuleElementFont;
import com.inet.problemfinder.rules.RuleElementOutOfSection;
import com.inet.problemfinder.rules.RuleElementSignature;
import com.inet.problemfinder.rules.RuleElementSignatureInDetail;
import com.inet.problemfinder.rules.RuleElementToSmall;
import com.inet.problemfinder.rules.RuleElementsOverlap;
import com.inet.problemfinder.rules.RuleEmptyDetailSection;
import com.inet.problemfinder.rules.RuleFieldValid;
import com.inet.problemfinder.rules.RuleFormulaEmpty;
import com.inet.problemfinder.rules.RuleFormulaPrintsArray;
import com.inet.problemfinder.rules.RuleGrowingPagefooterElements;
import com.inet.problemfinder.rules.RuleInvalidJavaBean;
import com.inet.problemfinder.rules.RuleMSOWithUnderlayfollow;
import com.inet.problemfinder.rules.RulePageHeaderFooterTooLarge;
import com.inet.problemfinder.rules.RulePromptFormulaValid;
import com.inet.problemfinder.rules.RulePropertyFormulaEmpty;
import com.inet.problemfinder.rules.RulePropertyFormulaValid;
import com.inet.problemfinder.rules.RuleSectionTooLarge;
import com.inet.problemfinder.rules.RuleSubreportInPageHeader;
import com.inet.problemfinder.rules.RuleSubreportLinking;
import com.inet.problemfinder.rules.RuleSubreportSize;
import com.inet.problemfinder.rules.RuleUnlinkedTables;
import com.inet.problemfinder.rules.RuleUnusedFields;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * ProblemFinder to find common problems in the report's layout.
 */
@PublicApi
public class ProblemFinder {

  /**
   * The flags are single bits so they can be OR-ed together; bits 0 to 3 are the field flags,
   * matched against each field rule's field type.
   */
  public static final int CHECK_FIELD_FORMULA  = 1;

  public static final int CHECK_FIELD_SQL      = 1 << 1;

  public static final int CHECK_FIELD_SUMMARY  = 1 << 2;

  public static final int CHECK_FIELD_PROMPT   = 1 << 3;

  /**
   * Equals 15, the four field bits together.
   */
  public static final int CHECK_FIELDS         = CHECK_FIELD_FORMULA | CHECK_FIELD_SQL | CHECK_FIELD_SUMMARY | CHECK_FIELD_PROMPT;

  public static final int CHECK_ELEMENT        = 1 << 4;

  public static final int CHECK_SECTION        = 1 << 5;

  public static final int CHECK_PROPERTYFORMULA= 1 << 6;

  /**
   * Equals 127, every flag bit defined here.
   */
  public static final int CHECK_ALL            = CHECK_FIELDS | CHECK_ELEMENT | CHECK_SECTION | CHECK_PROPERTYFORMULA;

  /**
   * The single shared instance; its rule list stays empty until the first checkRules call fills
   * it.
   */
  private static ProblemFinder instance        = new ProblemFinder();

  private ArrayList<ProblemFinderRule> rules   = new ArrayList<ProblemFinderRule>();

  /**
   * Warnings of the main report, kept across calls; when a rule runs again its entries are
   * replaced, not appended.
   */
  private List<ProblemFinderWarning> warnings  = new LinkedList<ProblemFinderWarning>();

  /**
   * Warnings per subreport engine; as a HashMap key, Engine is matched by its equals and hashCode.
   */
  private HashMap<Engine, List<ProblemFinderWarning>> subreportWarnings  = new HashMap<Engine, List<ProblemFinderWarning>>();

  private ProblemFinder() {
  }

  /**
   * Registers the rules in the order they later run within each check group. It is called only
   * while the list is empty, and nothing empties it, so it runs once.
   */
  private void init() {
    rules.add(new RuleElementOutOfSection());
    rules.add(new RuleElementToSmall());
    rules.add(new RuleFieldValid());
    rules.add(new RuleFormulaEmpty());
    rules.add(new RuleFormulaPrintsArray());
    rules.add(new RuleUnusedFields());

    rules.add(new RulePropertyFormulaEmpty());
    rules.add(new RulePropertyFormulaValid());

    rules.add(new RuleElementFont());

    rules.add(new RuleGrowingPagefooterElements());
    rules.add(new RuleSectionTooLarge());
    rules.add(new RulePageHeaderFooterTooLarge());

    rules.add(new RuleSubreportLinking());
    rules.add(new RuleSubreportSize());
    rules.add(new RuleUnlinkedTables());
    rules.add(new RuleInvalidJavaBean());
    rules.add(new RuleSubreportInPageHeader());

    rules.add(new RuleElementSignature());
    rules.add(new RuleElementSignatureInDetail());
    rules.add(new RulePromptFormulaValid());

    rules.add(new RuleEmptyDetailSection());
    rules.add(new RuleMSOWithUnderlayfollow());
    rules.add(new RuleElementsOverlap());
  }

  /**
   * Get the instance
   * @return the <code>ProblemFinder</code>
   */
  public static ProblemFinder getInstance() {
    return instance;
  }

  /**
   * clear all information about rules and subreports
   */
  public void clearAll() {
    // Only collected warnings are dropped; the registered rules stay, so the next check does not
    // rebuild them.
    warnings.clear();
    subreportWarnings.clear();
  }

  /**
   * Checks the report for common problems using the registered rules.
   * 
   * @param engine Report to check.
   * @param checkFilter checks are made which exactly match this filter; currently defined
   *            filters are:
   *            <ul>
   *            <li>CHECK_FIELD_FORMULA: fields from formulas</li>
   *            <li>CHECK_FIELD_SQL: fields from sql-commands</li>
   *            <li>CHECK_FIELD_SUMMARY: fields from summaries</li>
   *            <li>CHECK_FIELD_PROMPT: fields from prompts</li>
   *            <li>CHECK_ELEMENT: checks on elements</li>
   *            <li>CHECK_SECTION: checks on sections</li>
   *            <li>CHECK_FIELDS: combination of all CHECK_FIELD_... filters</li>
   *            <li>CHECK_ALL: use all rules for check</li>
   *            </ul>
   * 
   * @return false if check was not successful and true otherwise
   */
  public boolean check(Engine engine, int checkFilter) {
    // Field rules get the caller's filter so checkRules can further select them by field type; the
    // other groups pass 0 because checkRules uses the filter only for field rules. The groups run
    // in this fixed order, and the first failing group stops the rest, keeping warnings already
    // gathered.
    if ((checkFilter & CHECK_FIELDS) != 0) {
      // For checkFilter 18 (CHECK_FIELD_SQL | CHECK_ELEMENT), this pass runs only field rules
      // whose type has bit 2 set, and the element pass follows.
      if (!checkRules(AbstractRuleField.class, engine, checkFilter)) {
        return false;
      }
    }
    if ((checkFilter & CHECK_PROPERTYFORMULA) != 0) {
      if (!checkRules(AbstractRulePropertyFormula.class, engine, 0)) {
        return false;
      }
    }
    if ((checkFilter & CHECK_ELEMENT) != 0) {
      if (!checkRules(AbstractRuleElement.class, engine, 0)) {
        return false;
      }
    }
    if ((checkFilter & CHECK_SECTION) != 0) {
      if (!checkRules(AbstractRuleSection.class, engine, 0)) {
        return false;
      }
    }
    // Reached when every requested group passed, including when no flag was set at all.
    return true;
  }

  /**
   * Returns false for a null engine, or as soon as any rule returns null for the report or a
   * subreport; warnings stored before that point remain.
   */
  private boolean checkRules(Class<? extends ProblemFinderRule> ruleClass, Engine engine, int checkFilter) {
    if (rules.isEmpty()) {
      init();
    }
    if (engine != null) {
      for (ProblemFinderRule rule : rules) {
        // Rules are chosen by class hierarchy, so a rule takes part in every group whose base
        // class it extends.
        if (ruleClass.isAssignableFrom(rule.getClass())) {
          if (rule instanceof AbstractRuleField) { // field rules may be limited by their type
            // With the filter 0 passed by the non-field groups this test always fails, so a field
            // rule is skipped outside the field pass.
            if ((((AbstractRuleField)rule).getFieldType() & checkFilter) != 0) {
              List<ProblemFinderWarning> ruleWarnings = rule.findErrors(engine);
              if (ruleWarnings == null) {
                return false;
              }
              // This rule's old warnings are removed before its new ones are added, so repeated
              // checks do not pile up duplicates.
              removeRuleWarnings(rule, this.warnings);
              this.warnings.addAll(ruleWarnings);
            } else {
              // Also skips the subreport pass, so an unselected field rule leaves subreport
              // warnings as they were.
              continue;
            }
          } else {
            List<ProblemFinderWarning> ruleWarnings = rule.findErrors(engine);
            if (ruleWarnings == null) {
              return false;
            }
            removeRuleWarnings(rule, this.warnings);
            this.warnings.addAll(ruleWarnings);
          }
          // subreports
          try {
            if (engine.getSubReportCount() < subreportWarnings.size()) { // the warning hashmap contains info about deleted subreports which have to be removed
              // Only entries whose key is still a subreport of this engine are carried over.
              HashMap<Engine, List<ProblemFinderWarning>> oldWarnings = new HashMap<Engine, List<ProblemFinderWarning>>();
              for (int i = 0; i < engine.getSubReportCount(); i++) {
                Engine subengine = engine.getSubReport(i);
                if (subreportWarnings.containsKey(subengine)) {
                  oldWarnings.put(subengine, subreportWarnings.get(subengine));
                }
              }
              // Cleared and refilled in place, so the map object handed out by
              // getSubreportWarningMap stays the same.
              subreportWarnings.clear();
              subreportWarnings.putAll(oldWarnings);
            }
            for (int i = 0; i < engine.getSubReportCount(); i++) {
              Engine subreport = engine.getSubReport(i);
              List<ProblemFinderWarning> subReportWarnings = subreportWarnings.get(subreport);
              // A subreport seen for the first time gets an empty list, so the removal call below
              // always finds an entry.
              if (subReportWarnings == null) {
                subReportWarnings = new LinkedList<ProblemFinderWarning>();
                subreportWarnings.put(subreport, subReportWarnings);
              }
              // Each subreport is checked with the same rule instance; a null result aborts the
              // whole check.
              List<ProblemFinderWarning> ruleWarnings = rule.findErrors(subreport);
              if (ruleWarnings == null) {
                return false;
              }
              removeSubreportRuleWarnings(rule, subreport);
              subReportWarnings.addAll(ruleWarnings);
            }
          } catch (ReportException e) {
            // A ReportException while reading subreports is only logged in debug mode, and the
            // loop goes on with the next rule.
            if (BaseUtils.isDebug()) {
              BaseUtils.debug(e);
            }
          }
        }
      }

      return true;
    } else {
      // A null engine fails without running any rule.
      return false;
    }
  }

  /**
   * Builds a filtered copy and refills the same list rather than removing while iterating, so
   * callers holding the list see the change. Rules are matched with equals on each warning's
   * triggering rule.
   */
  private void removeRuleWarnings(ProblemFinderRule rule, List<ProblemFinderWarning> warningList) {
    List<ProblemFinderWarning> noDoublet = new LinkedList<ProblemFinderWarning>();
    for (ProblemFinderWarning w : warningList) {
      if (!w.getTriggeringRule().equals(rule)) {
        noDoublet.add(w);
      }
    }
    warningList.clear();
    warningList.addAll(noDoublet);
  }

  private void removeSubreportRuleWarnings(ProblemFinderRule rule, Engine subreportEngine) {
    removeRuleWarnings(rule, subreportWarnings.get(subreportEngine));
  }

  /**
   *Get errors and warnings from rules check.
   *@return List of errors and warnings, otherwise empty.
   */
  public List<ProblemFinderWarning> getWarningList() {
    // Returns the live list, which later checks and clearAll change.
    return warnings;
  }

  /**
   *Get subreport errors and warnings from rules check.
   *@return List of subreport errors and warnings, otherwise empty.
   */
  public HashMap<Engine, List<ProblemFinderWarning>> getSubreportWarningMap() {
    return subreportWarnings;
  }
}
