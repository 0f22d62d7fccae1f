package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;

import java.io.File;

/**
 * Implementation of a Presenter that creates PDF reports displaying the differences between two files.
 * 
 * @deprecated use {@link ReportPresenter}
 */
@PublicApi
@Deprecated
public class ReportPDFPresenter extends ReportPresenter {

    /**
     * Create a new report in the target directory, using the suggested filename.
     * 
     * @param detailed true, if the differences should be added to the report
     * @param appendSettings true, if a page should be added with a table of all settings
     * @param rootFolder Folder where the report should be saved
     */
    @Deprecated
    public ReportPDFPresenter(boolean detailed, boolean appendSettings, File rootFolder) {
        // This treats rootFolder as a folder, so the file name is generated.
        this(detailed, appendSettings, rootFolder, true);
    }

    /**
     * Create a new report in the given folder or file.
     * 
     * @param detailed true, if the differences should be added to the report
     * @param appendSettings true, if a page should be added with a table of all settings
     * @param target the target folder or file, to save the report
     * @param isFolder true, if the target is treated as folder, otherwise as file
     */
    @Deprecated
    public ReportPDFPresenter(boolean detailed, boolean appendSettings, File target, boolean isFolder) {
        // Always fixes the format to PDF. Using a folder or a file is decided by the isFolder
        // flag.
        super(detailed, appendSettings, "pdf", target, isFolder);
    }

}
