package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.webgui.server.events.data.DocumentAttachment;

/**
 * Request object to import a comparison profile from the peer site.
 */
@JsonData
public class ImportProfileRequest {

    /**
     * Filled only by the JSON deserializer.
     */
    private GUID guid;

    /**
     * May be null if the client sends no attachments.
     */
    private DocumentAttachment[] attachments;

    /**
     * @return the guid
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return new attachments
     */
    public DocumentAttachment[] getAttachments() {
        return attachments;
    }

}
