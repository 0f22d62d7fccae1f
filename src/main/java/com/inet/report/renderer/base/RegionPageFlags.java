package com.inet.report.renderer.base;

import com.inet.report.FormulaEvaluator;
import com.inet.report.Region;

/**
 * Area like region implementation.
 */
public class RegionPageFlags
{
    private final Region region;

    /**
     * Wraps a region and evaluates its page-break and page-number flags on demand. Nothing is
     * cached, so each call evaluates the formula again.
     */
    public RegionPageFlags( Region region )
    {
        this.region = region;
    }

    /**
     * Evaluate the formula for this area.
     *
     * @return the result of the formula
     */
    public boolean evaluateAtBottomOfPage()
    {
        // The static flag is the fallback when the formula is absent. No field is passed as
        // evaluation context.
        return FormulaEvaluator.evaluateBoolean(
                    region.getAtBottomOfPageFormula(),
                    region.isAtBottomOfPage(),
                    null );
    }

    /**
     * Evaluate the formula for this area.
     *
     * @return the result of the formula
     */
    public boolean evaluateResetPageNumber()
    {
        return FormulaEvaluator.evaluateBoolean(
                    region.getResetPageNumberFormula(),
                    region.isResetPageNumber(),
                    null );
    }

    /**
     * Evaluate the formula.
     *
     * @return the result of the formula
     */
    public boolean evaluateNewPageAfter()
    {
        return FormulaEvaluator.evaluateBoolean(
                    region.getNewPageAfterFormula(),
                    region.isNewPageAfter(),
                    null );
    }

    /**
     * Evaluate the formula.
     *
     * @return the result of the formula
     */
    public boolean evaluateNewPageBefore()
    {
        return FormulaEvaluator.evaluateBoolean(
                    region.getNewPageBeforeFormula(),
                    region.isNewPageBefore(),
                    null );
    }
}
