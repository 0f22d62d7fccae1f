package com.inet.http.upload;

import com.inet.annotations.JsonData;
import com.inet.shared.http.upload.AttachmentType;

/**
 * Description of an attachment file.
 */
@JsonData
public class AttachmentDescription {

    private String         name;
    private long           lastModified;

    /**
     * Stays null when an instance is created by the no-argument constructor or read from data
     * without this field. getAttachmentType maps null to Unknown, so callers never see null.
     */
    private AttachmentType attachmentType;

    @SuppressWarnings("unused")
    private AttachmentDescription() {
        // for serialization
    }

    /**
     * Create a new instance
     *
     * @param name the filename
     * @param lastModified the last modification timestamp, 0 if no support
     * @param attachmentType the type of the stored object
     */
    public AttachmentDescription(String name, long lastModified, AttachmentType attachmentType) {
        this();
        this.name = name;
        this.lastModified = lastModified;
        this.attachmentType = attachmentType;
    }

    /**
     * Get the name of the file
     *
     * @return the file name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the modified timestamp of the file in milliseconds from 1970-01-01-GMT (@see {@link java.io.File#lastModified()}).
     * Return 0 if the lastModified attribute is not supported by the backend.
     *
     * @return the last modification timestamp
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Get the type of the attachment.
     *
     * @return the type, {@link AttachmentType#Unknown} if not set
     */
    public AttachmentType getAttachmentType() {
        // A null type is reported as Unknown instead of being passed on.
        if (attachmentType == null) {
            return AttachmentType.Unknown;
        }
        return attachmentType;
    }
}
