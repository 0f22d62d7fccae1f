package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Response for save a file in drive.
 */
@SuppressWarnings("unused") // Sometimes the IDE reports non used attributes, but they are serialized and used in the frontend
@JsonData
public class SaveFileInDriveResponse {

    /**
     * The new report ID after saving, used to identify the opened report at the server.
     */
    private String id;
    /**
     * Both name and path must be non-null, since the path is shown as the report name tool tip.
     */
    @Nonnull
    private String filename;
    @Nonnull
    private String filepath;

    /**
     * The result of saving the report in the drive.
     *
     * @param id       the new report id, this is used to identify as opened ad-hoc report at the server
     * @param filename the filename of the report
     * @param filepath the path of the file, shown as tool tip of the reportname
     */
    public SaveFileInDriveResponse(String id, @Nonnull String filename, @Nonnull String filepath) {
        this.id = id;
        this.filename = filename;
        this.filepath = filepath;
    }
}
