package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;

import java.util.List;

/**
 * A request for the AI chat.
 *
 */
@JsonData
public class AiInputRequest
{

    private String input;

    private String clientId;

    private AdHocReportDescription report;

    private List<AttachmentDescription> attachments;

    private String filePath;

    /**
     * For serialization only
     */
    @SuppressWarnings("unused")
    private AiInputRequest()
    {
    }

    /**
     * @return the id of the client, should be public
     */
    public String getClientId()
    {
        return clientId;
    }

    /**
     * @return the text that was sent to chat.
     */
    public String getInput()
    {
        return input;
    }

    /**
     * @return Report as json model.
     */
    public AdHocReportDescription getReport()
    {
        return report;
    }

    /**
     * @return the attachments to send to the ai engine unpacked
     */
    public List<AttachmentDescription> getAttachments()
    {
        return attachments;
    }

    /**
     * @return the path of the file in the selector. Should act as attachment
     */
    public String getFilePath()
    {
        return filePath;
    }

}
