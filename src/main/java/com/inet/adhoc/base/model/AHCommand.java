package com.inet.adhoc.base.model;

/**
 * The commands of a request.
 */
public enum AHCommand {
                       /**Init the request*/
                       Init(true, false),

                       /**Get the page */
                       GetPage(true, true),

                       /**Update the page */
                       UpdatePage(true, true),

                       /**Preview the report */
                       Preview(true, true),

                       /**Return details to a specific table source. */
                       GetTableSourceDetails(false, true),

                       /**Load the updated data sources. */
                       GetUpdatedDatasources(true, true),

                       /**Get the available pages */
                       GetAvailablePages(true, true),

                       /**Store settings */
                       StoreSettings(false, true),

                       /**Clear settings */
                       RemoveSettings(true, true),

                       /**Upload data */
                       DataUpload(true, true),

                       /**Set a new password for current user */
                       SetPassword(true, true),
                       /** get the report info */
                       ReportInfo(true, true),
                       /** create a new engine */
                       CreateEngine(true, true),

                       /**
                        * Neither removes page data nor requires a preceding init.
                        */
                       VLRequest(false, false),

                       /** loads a dump **/
                       LoadDump(true, true);

    private final boolean removePageData;

    private final boolean initRequired;

    /**
     * removePageData tells whether the command may discard stored page data; initRequired tells
     * whether context from an Init call must exist.
     */
    private AHCommand(boolean removePageData, boolean initRequired) {
        this.removePageData = removePageData;
        this.initRequired = initRequired;
    }

    public final boolean canRemovePageData() {
        return removePageData;
    }

    /**
     * Returns true when this command requires the context data of a preceding init call
     *
     * @return true when an init call is required
     */
    public final boolean requiresInit() {
        return initRequired;
    }
}
