package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.webgui.server.events.data.DocumentAttachment;

/**
 * 
 * new files to upload
 */
@JsonData
public class UploadDocumentRequest {

    private GUID guid;

    private DocumentAttachment[] attachments;

    /**
     * True uploads to the first document slot.
     */
    private boolean first;

    /**
     * May be null; set only by the JSON deserializer.
     */
    private String path;

    /**
     * @return the guid
     */
    public GUID getGuid() {
        return this.guid;
    }

    /**
     * @return the attachments
     */
    public DocumentAttachment[] getAttachments() {
        return this.attachments;
    }

    /**
     * @return the first
     */
    public boolean isFirst() {
        return first;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return this.path;
    }

}
