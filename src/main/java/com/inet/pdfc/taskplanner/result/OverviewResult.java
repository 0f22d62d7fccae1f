package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;

/**
 * The overview of a comparison, both documents side by side, to print.
 */
public class OverviewResult extends PrinterResult {

    /**
     * @param guid the comparison
     * @param onlyPagesWithDiffs print only the pages with differences
     */
    public OverviewResult( GUID guid, boolean onlyPagesWithDiffs ) {
        super( guid, onlyPagesWithDiffs );
    }
}
