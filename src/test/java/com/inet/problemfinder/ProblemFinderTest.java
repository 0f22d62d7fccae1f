/*
 * Runs the problem finder over a report built by ExportTestRun and checks which rule classes raise
 * warnings. The first test compares a clean report with the same report after a field with an
 * empty formula is placed at the page's right edge; the second checks that the check flags decide
 * whether an empty formula inside a subreport is reported.
 */
package com.inet.problemfinder;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.inet.problemfinder.rules.RuleElementOutOfSection;
import com.inet.problemfinder.rules.RuleFormulaEmpty;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.FormulaField;
import com.inet.report.Section;
import com.inet.report.Subreport;

/**
 * The problem finder reports an element beyond the page width and an empty formula of a report, and nothing of them for
 * the clean report.
 */
public class ProblemFinderTest {

    /**
     * Clears the shared finder first so the warning list holds only this run; the check must
     * report success before the rule classes are collected.
     */
    private static List<Class<?>> rulesFired( Engine engine ) {
        ProblemFinder finder = ProblemFinder.getInstance();
        finder.clearAll();
        assertTrue( finder.check( engine, ProblemFinder.CHECK_ALL ) );
        return finder.getWarningList().stream().map( w -> w.getTriggeringRule().getClass() ).collect( Collectors.toList() );
    }

    @Test
    void brokenRulesAreReported() throws Exception {
        Engine engine = ExportTestRun.create( Engine.EXPORT_CSV );
        List<Class<?>> clean = rulesFired( engine );
        assertFalse( clean.contains( RuleElementOutOfSection.class ), clean.toString() );
        assertFalse( clean.contains( RuleFormulaEmpty.class ), clean.toString() );

        Section detail = engine.getArea( "D" ).getSection( 0 );
        FormulaField empty = engine.getFields().addFormulaField( "empty", "", FormulaField.FORMULA_USER );
        // The x position equals the paper width, so the element starts at the right edge of the
        // page and lies outside it; its formula text is empty.
        detail.addFieldElement( empty, engine.getReportProperties().getPaperWidth(), 0, 2000, 300 );
        List<ProblemFinderWarning> warnings = ProblemFinder.getInstance().getWarningList();
        List<Class<?>> broken = rulesFired( engine );
        assertTrue( broken.contains( RuleElementOutOfSection.class ), broken.toString() );
        assertTrue( broken.contains( RuleFormulaEmpty.class ), broken.toString() );
        // The empty-formula warning must name the formula, which is called empty.
        assertTrue( warnings.stream().anyMatch( w -> w.getTriggeringRule() instanceof RuleFormulaEmpty
            && w.getMessage().contains( "empty" ) ), warnings.toString() );
    }

    @Test
    void fieldTypeFilterAppliesToSubreports() throws Exception {
        Engine engine = ExportTestRun.create( Engine.EXPORT_CSV );
        // The subreport holds the empty formula, so its warnings are looked for in the subreport
        // warning map rather than the main list.
        Subreport sub = engine.getArea( "D" ).getSection( 0 ).addSubreport( 0, 0, 2000, 500 );
        sub.getEngine().getFields().addFormulaField( "emptysub", "", FormulaField.FORMULA_USER );
        ProblemFinder finder = ProblemFinder.getInstance();
        finder.clearAll();
        assertTrue( finder.check( engine, ProblemFinder.CHECK_FIELD_FORMULA ) );
        assertTrue( finder.getSubreportWarningMap().values().stream().flatMap( List::stream )
            .anyMatch( w -> w.getTriggeringRule() instanceof RuleFormulaEmpty ), finder.getSubreportWarningMap().toString() );
        finder.clearAll();
        // With only the SQL field check selected, the same empty formula must raise no warning.
        assertTrue( finder.check( engine, ProblemFinder.CHECK_FIELD_SQL ) );
        assertFalse( finder.getSubreportWarningMap().values().stream().flatMap( List::stream )
            .anyMatch( w -> w.getTriggeringRule() instanceof RuleFormulaEmpty ), finder.getSubreportWarningMap().toString() );
    }
}
