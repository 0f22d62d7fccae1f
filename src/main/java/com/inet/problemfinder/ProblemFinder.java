/*
 * Runs a fixed set of report rules against an engine and its subreports and keeps the warnings
 * they return. A single shared instance fills its rule list on the first check. The check mask
 * picks the rule groups in the order fields, property formulas, elements, sections, and stops at
 * the first rule that returns null. Warnings for the main engine collect in one list and warnings
 * for each subreport in a map keyed by that subreport. Before a rule's new warnings are added, its
 * earlier warnings are dropped, so rerunning a check replaces results rather than duplicating
 * them.
 */
package com.inet.problemfinder;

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
import com.inet.problemfinder.rules.RuleEmptyDetailSection;
import com.inet.problemfinder.rules.RuleFieldValid;
import com.inet.problemfinder.rules.RuleFormulaEmpty;
import com.inet.problemfinder.rules.RuleGrowingPagefooterElements;
import com.inet.problemfinder.rules.RuleInvalidJavaBean;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Main Class that runs Rules and returns problems. Rules are responsible for every known Problem. 
 */
public class ProblemFinder {

    /**
     * CONSTANT for running only formula field rules.
     */
    public static final int CHECK_FIELD_FORMULA = 1;

    /**
     * CONSTANT for running only SQL field rules.
     */
    public static final int CHECK_FIELD_SQL = 2;

    /**
     * CONSTANT for running only Summary.
     */
    public static final int CHECK_FIELD_SUMMARY = 4;

    /**
     * CONSTANT for running only Prompt.
     */
    public static final int CHECK_FIELD_PROMPT = 8;

    /**
     * CONSTANT for running only FieldRules.
     */
    public static final int CHECK_FIELDS = CHECK_FIELD_FORMULA | CHECK_FIELD_SQL | CHECK_FIELD_SUMMARY | CHECK_FIELD_PROMPT;

    /**
     * CONSTANT for running only ElementRules.
     */
    public static final int CHECK_ELEMENT = 16;

    /**
     * CONSTANT for running only SectionRules.
     */
    public static final int CHECK_SECTION = 32;

    /**
     * CONSTANT for running only PropertyFormulaRules.
     */
    public static final int CHECK_PROPERTYFORMULA = 64;

    /**
     * CONSTANT for running All Rules.
     */
    public static final int CHECK_ALL = CHECK_FIELDS | CHECK_ELEMENT | CHECK_SECTION | CHECK_PROPERTYFORMULA;

    /**
     * Created eagerly; the constructor is private, so this is the only instance.
     */
    private static ProblemFinder instance = new ProblemFinder();

    /**
     * Empty until the first check, which fills it through init.
     */
    private ArrayList<ProblemFinderRule> rules = new ArrayList<>();

    /**
     * Warnings for the main engine from every rule run so far. The same list object is kept for
     * the instance's lifetime.
     */
    private List<ProblemFinderWarning> warningList = new LinkedList<>();

    /**
     * One warning list per subreport engine. Entries are created on demand and pruned when the
     * main engine reports fewer subreports than there are entries.
     */
    private HashMap<Engine, List<ProblemFinderWarning>> warningMap = new HashMap<>();

    private ProblemFinder() {

    }

    /**
     * Registers all known rules.
     */
    private void init() {
        rules.add( new RuleElementOutOfSection() );
        rules.add( new RuleElementToSmall() );
        rules.add( new RuleFieldValid() );
        rules.add( new RuleFormulaEmpty() );
        rules.add( new RuleUnusedFields() );
        rules.add( new RulePropertyFormulaEmpty() );
        rules.add( new RulePropertyFormulaValid() );
        rules.add( new RuleElementFont() );
        rules.add( new RuleGrowingPagefooterElements() );
        rules.add( new RuleSectionTooLarge( ) );
        rules.add( new RulePageHeaderFooterTooLarge() );
        rules.add( new RuleSubreportLinking() );
        rules.add( new RuleSubreportSize() );
        rules.add( new RuleUnlinkedTables() );
        rules.add( new RuleInvalidJavaBean() );
        rules.add( new RuleSubreportInPageHeader() );
        rules.add( new RuleElementSignature() );
        rules.add( new RuleElementSignatureInDetail() );
        rules.add( new RulePromptFormulaValid() );
        rules.add( new RuleEmptyDetailSection() );
    }

    public static ProblemFinder getInstance() {
        return instance;
    }

    /**
     * Empties both result stores in place, so lists obtained earlier from the getters are emptied
     * too.
     */
    public void clearAll() {
        warningList.clear();
        warningMap.clear();
    }

    /**
     * Checks one Engine for Errors/Warnings and SubReports of Main-Engine too.
     * @param engine the engine to check
     * @param checkType combination of the CHECK_ constants
     * @return true if it could check, false if it couldn't
     */
    public boolean check( Engine engine, int checkType ) {
        boolean result = true;
        // Field rules receive the full mask, so they can filter by field type. E.g.
        // CHECK_FIELD_SQL | CHECK_ELEMENT runs the field rules whose type has bit 2, then the
        // element rules.
        if( (checkType & CHECK_FIELDS) != 0 ) {
            result = checkInternal( AbstractRuleField.class, engine, checkType );
            if( !result ) {
                return result;
            }
        }

        if( (checkType & CHECK_PROPERTYFORMULA) != 0 ) {
            // Non-field groups pass 0, because the mask is tested only against field rules.
            result = checkInternal( AbstractRulePropertyFormula.class, engine, 0 );
            if( !result ) {
                return result;
            }
        }

        if( (checkType & CHECK_ELEMENT) != 0 ) {
            result = checkInternal( AbstractRuleElement.class, engine, 0 );
            if( !result ) {
                return result;
            }
        }

        if( (checkType & CHECK_SECTION) != 0 ) {
            result = checkInternal( AbstractRuleSection.class, engine, 0 );
            if( !result ) {
                return result;
            }
        }
        return result;
    }

    /**
     * Runs every registered rule that is the given type or a subtype on the engine, then on each
     * of its subreports. It returns false on a null engine or when any rule returns null, which
     * leaves the remaining rules unrun.
     */
    private boolean checkInternal( Class<? extends ProblemFinderRule> checkedRuleType, Engine engine, int checkType ) {
        // Rules are registered on first use rather than in the constructor.
        if( rules.isEmpty() ) {
            init();
        }
        if( engine != null ) {
            for( ProblemFinderRule rule : rules ) {
                if( checkedRuleType.isAssignableFrom( rule.getClass() ) ) {
                    if( rule instanceof AbstractRuleField ) {
                        // A field rule runs only if its field type shares a bit with the mask.
                        // Otherwise the continue also skips its subreport checks.
                        if( (((AbstractRuleField)rule).getFieldType() & checkType) != 0 ) {
                            List<ProblemFinderWarning> mainWarnings = rule.findErrors( engine );
                            // A null result stops the whole check, and the warnings this rule held
                            // before stay in place.
                            if( mainWarnings == null ) { 
                                return false; 
                            }
                            // Drops this rule's earlier main-engine warnings before adding the new
                            // ones.
                            deleteObsoleteWarnings( rule, warningList );
                            warningList.addAll( mainWarnings );
                        } else {
                            continue;
                        }
                    } else {
                        List<ProblemFinderWarning> mainWarnings = rule.findErrors( engine );
                        if( mainWarnings == null ) { 
                            return false; 
                        }
                        deleteObsoleteWarnings( rule, warningList );
                        warningList.addAll( mainWarnings );
                    }
                    //SUBREPORTS
                    try {
                        // Rebuilds the map when the main engine has fewer subreports than there
                        // are entries. E.g. with 3 entries and 2 subreports, only the entries for
                        // those 2 subreports are kept.
                        if( engine.getSubReportCount() < warningMap.size() ) {
                            //Some Engines were removed. First of all clean up our Map!
                            HashMap<Engine, List<ProblemFinderWarning>> newLinkedHashMap = new HashMap<>();
                            for( int engineCount = 0; engineCount < engine.getSubReportCount(); engineCount++ ) {
                                Engine subreport = engine.getSubReport( engineCount );
                                if( warningMap.containsKey( subreport ) ) {
                                    newLinkedHashMap.put( subreport, warningMap.get( subreport ) );
                                }
                            }
                            warningMap.clear();
                            warningMap.putAll( newLinkedHashMap );
                        }
                        for( int engineCount = 0; engineCount < engine.getSubReportCount(); engineCount++ ) {
                            Engine subreport = engine.getSubReport( engineCount );
                            // This local list shadows the field and holds the current subreport's
                            // warnings.
                            List<ProblemFinderWarning> warningList;
                            if( !warningMap.containsKey( subreport ) ) {
                                warningList = new LinkedList<>();
                                warningMap.put( subreport, warningList );
                            } else {
                                warningList = warningMap.get( subreport );
                            }
                            // Each rule runs on each subreport right after its main-engine run,
                            // before the next rule starts.
                            List<ProblemFinderWarning> warnings = rule.findErrors( subreport );
                            if( warnings == null ) { 
                                return false; 
                            }
                            deleteObsoleteWarnings( rule, subreport );
                            warningList.addAll( warnings );
                        }
                    } catch( ReportException ex ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( ex );
                        }
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Keeps every warning whose rule does not equal the given rule, then refills the same list in
     * place, so the object held by callers or the map stays current.
     */
    private void deleteObsoleteWarnings( ProblemFinderRule rule, List<ProblemFinderWarning> warningList ) {
        List<ProblemFinderWarning> newList = new LinkedList<>();
        for( Iterator<ProblemFinderWarning> iterator = warningList.iterator(); iterator.hasNext(); ) {
            ProblemFinderWarning warning = iterator.next();
            if( !warning.getTriggeringRule().equals( rule ) ) {
                newList.add( warning );
            }
        }
        warningList.clear();
        warningList.addAll( newList );
    }


    /**
     * Expects an entry for the engine; the caller creates one just before this call.
     */
    private void deleteObsoleteWarnings( ProblemFinderRule rule, Engine engine ) {
        List<ProblemFinderWarning> warningList = warningMap.get( engine );
        deleteObsoleteWarnings( rule, warningList );
    }

    /**
     * Returns the live list, which later checks and clearAll change.
     */
    public List<ProblemFinderWarning> getWarningList() {
        return warningList;
    }

    /**
     * Returns the live map, which later checks and clearAll change.
     */
    public HashMap<Engine, List<ProblemFinderWarning>> getSubreportWarningMap() {
        return warningMap;
    }

}
