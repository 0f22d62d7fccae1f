package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Data for attachments of the document
 */
@JsonData
public class DocumentAttachment {

    private String name;
    private String contentType;
    private long lastModified;

    /**
     * @return the contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @return the lastModified
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

}
