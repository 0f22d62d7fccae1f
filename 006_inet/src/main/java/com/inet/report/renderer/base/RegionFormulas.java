package com.inet.report.renderer.base;

import com.inet.report.FormulaFormatter;
import com.inet.report.Region;

/**
 * Evaluates the page break formulas of a {@link Region}.
 */
public class RegionFormulas {

    private final Region region;
    /**
     * @param r the {@link Region}
     */
    public RegionFormulas(Region r) {
        region = r;
    }

    /**
     * @return The result of the bottom of page formula
     */
    public boolean isAtBottomOfPage() {
        // The region's formula is resolved with the fixed flag as default and no field context. It
        // is evaluated on every call, not cached.
        return FormulaFormatter.resolve(region.getAtBottomOfPageFormula(), region.isAtBottomOfPage(), null);
    }

    /**
     * @return The result of the reset page number formula
     */
    public boolean isResetPageNumber() {
        return FormulaFormatter.resolve(region.getResetPageNumberFormula(), region.isResetPageNumber(), null);
    }

    /**
     * @return The result of the new page after formula
     */
    public boolean isNewPageAfter() {
        return FormulaFormatter.resolve(region.getNewPageAfterFormula(), region.isNewPageAfter(), null);
    }

    /**
     * @return The result of the new page before formula
     */
    public boolean isNewPageBefore() {
        return FormulaFormatter.resolve(region.getNewPageBeforeFormula(), region.isNewPageBefore(), null);
    }
}
