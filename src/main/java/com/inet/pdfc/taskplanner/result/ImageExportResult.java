package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;

/**
 * The export of a comparison as png images, one per page or a zip of them.
 */
public class ImageExportResult extends PngExportResult {

    /**
     * @param guid the comparison
     * @param onlyPagesWithDiffs export only the pages with differences
     */
    public ImageExportResult( GUID guid, boolean onlyPagesWithDiffs ) {
        super( guid, onlyPagesWithDiffs );
    }
}
