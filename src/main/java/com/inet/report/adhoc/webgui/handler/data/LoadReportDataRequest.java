package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;

import java.util.List;

/**
 * Request for load the report data.
 */
@JsonData
public class LoadReportDataRequest {

    private String reportId;
    private String clientId;
    /**
     * May be null when no file selection results were sent.
     */
    private List<AttachmentDescription> attachments;

    /*
     * Nothing to do here. Just for JSon deserialisation.
     */
    private LoadReportDataRequest() {
    }

    /**
     * The UUID of the report.
     *
     * @return the UUID of the report
     */
    public String getReportId() {
        return this.reportId;
    }

    /**
     * The id of the web client that sent the request.
     *
     * @return the client id or {@code null}
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * The file selection dialog results.
     * @return the file selection dialog {@code AttachmentDescription}-results array or {@code null}
     */
    public List<AttachmentDescription> getAttachments() {
        return attachments;
    }
}
