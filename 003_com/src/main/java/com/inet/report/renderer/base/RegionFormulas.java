package com.inet.report.renderer.base;

import com.inet.report.Region;
import com.inet.report.FormulaEvaluator;
import com.inet.report.ReportRenderer;

/**
 * Evaluates the page related properties of a {@link Region}.
 */
public class RegionFormulas {
    private final Region region;

    /**
     * @param region the region
     */
    public RegionFormulas( Region region ) {
        this.region = region;
    }

    /**
    * @param reportRenderer the current renderer, not used for the calculation
    * @return the atBottomOfPage value
    */
    public boolean isAtBottomOfPage( ReportRenderer reportRenderer ) {
        // Each property pairs a formula with the flag stored at the region, and both go to
        // FormulaEvaluator with no field as context. None of the four methods passes the renderer
        // argument on, so the results depend only on the region.
        return FormulaEvaluator.evaluateBoolean( region.getAtBottomOfPageFormula(), region.isAtBottomOfPage(), null );
    }

    /**
     * Evaluates and returns the value of the resetPageNumber-Formula of the renderer section.
     *
     * @param reportRenderer the current renderer, not used for the calculation
     * @return the resetPageNumber value for the renderer.
     */
    public boolean isResetPageNumber( ReportRenderer reportRenderer ) {
        return FormulaEvaluator.evaluateBoolean( region.getResetPageNumberFormula(), region.isResetPageNumber(), null );
    }

    /**
     * Checks if a new page should be started after the section.
     *
     * @param reportRenderer the current renderer, not used for the calculation
     * @return true if a new page should be started after the section.
     */
    public boolean isNewPageAfter( ReportRenderer reportRenderer ) {
        return FormulaEvaluator.evaluateBoolean( region.getNewPageAfterFormula(), region.isNewPageAfter(), null );
    }

    /**
     * Checks if a new page should be started before the section.
     *
     * @param reportRenderer the current renderer, not used for the calculation
     * @return true, if a new page should be started before the section.
     */
    public boolean isNewPageBefore( ReportRenderer reportRenderer ) {
        return FormulaEvaluator.evaluateBoolean( region.getNewPageBeforeFormula(), region.isNewPageBefore(), null );
    }

}
