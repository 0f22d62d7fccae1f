/*
 * Carries a request to load a report: a report ID, a client ID and a list of attachment
 * descriptions, which are read only through the getters.
 */
package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;

import java.util.List;

@JsonData
public class LoadReportDataRequest
{
    private String reportId;
    private String clientId;
    private List<AttachmentDescription> attachments;

    private LoadReportDataRequest()
    {
    }

    public String getReportId()
    {
        return reportId;
    }

    public String getClientId()
    {
        return clientId;
    }

    public List<AttachmentDescription> getAttachments()
    {
        return attachments;
    }

}
