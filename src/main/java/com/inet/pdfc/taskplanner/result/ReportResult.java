package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.config.IProfile;

import java.util.List;

/**
 * One report over all comparisons of a batch.
 */
public class ReportResult extends ReportPdfResult {

    /**
     * @param guids the comparisons
     * @param showDiagrams add the diagrams
     * @param showDifferences add the differences
     * @param appendSettings add a page with the settings
     * @param format the report format, also the file extension
     * @param title the title, part of the file name
     * @param folder1 the first compared folder
     * @param folder2 the second compared folder
     * @param profile the profile of the comparisons
     */
    public ReportResult( List<GUID> guids, boolean showDiagrams, boolean showDifferences, boolean appendSettings, String format, String title,
                         String folder1, String folder2, IProfile profile ) {
        super( guids, showDiagrams, showDifferences, appendSettings, format, title, folder1, folder2, profile );
    }
}
