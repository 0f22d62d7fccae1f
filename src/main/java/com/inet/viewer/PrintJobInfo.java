package com.inet.viewer;

import java.util.ArrayList;

/**
 * Holds the report options that the first page of the viewer stream carries in token 5: the report info flags, the
 * enabled export formats, the report title and the report name.
 */
class PrintJobInfo {

    /** flag 1: the report is printed as a form on the page size of the report */
    boolean           formPrint;

    /** flag 2: printing is allowed by the report template */
    boolean           printingAllowed;

    /** flag 4: copying to the clipboard is allowed */
    boolean           clipboardAllowed;

    /** flag 8: export is allowed */
    boolean           exportAllowed;

    /** flag 16: the report has a visible group tree */
    boolean           groupTree;

    /** flag 32: fonts are scaled automatically */
    boolean           fontScaling;

    /** flag 64: the report uses a user defined paper format */
    boolean           userPaper;

    /** flag 128: PDF export uses strong encryption */
    boolean           strongEncryption;

    /** flag 256: the report is suppressed because it has no rows */
    boolean           noRows;

    /** the enabled export formats */
    ArrayList<String> formats;

    /** the title of the report */
    String            reportTitle;

    /** the name of the report file without path and extension */
    String            reportName;
}
