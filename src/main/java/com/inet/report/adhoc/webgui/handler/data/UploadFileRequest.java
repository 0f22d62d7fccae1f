package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;

import java.util.List;

/**
 * Request for file upload.
 */
@JsonData
public class UploadFileRequest {

    private List<AttachmentDescription> attachments;

    /**
     * Target path for the uploaded files.
     */
    private String filePath;

    /*
     * Nothing to do here. Just for JSon deserialisation.
     */
    private UploadFileRequest() {
    }

    /**
     * The files.
     *
     * @return the files
     */
    public List<AttachmentDescription> getAttachments() {
        return this.attachments;
    }

    /**
     * The files path.
     *
     * @return the files path
     */
    public String getFilePath() {
        return filePath;
    }
}
