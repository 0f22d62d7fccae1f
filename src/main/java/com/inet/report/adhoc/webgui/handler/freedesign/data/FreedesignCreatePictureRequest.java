package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Request to create a picture element from uploaded attachments.
 */
@JsonData
public class FreedesignCreatePictureRequest {

    /**
     * Identifies the freedesign session, which is separate from the upload client ID below.
     */
    @Nonnull
    private String sessionId;
    /**
     * The upload client ID, used together with the attachment descriptions.
     */
    @Nonnull
    private String clientId;
    @Nonnull
    private String parentId;
    /**
     * Primitive ints default to 0 when the JSON omits them, so a missing position or size reads as
     * 0, not as absent.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Unannotated, so the list itself can be null or empty when no attachments are sent.
     */
    private List<@Nonnull AttachmentDescription> attachments;

    private FreedesignCreatePictureRequest() {
    }

    /**
     * Get the freedesign session id.
     *
     * @return session ID
     */
    @Nonnull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Get the upload client id.
     *
     * @return client ID
     */
    @Nonnull
    public String getClientId() {
        return clientId;
    }

    /**
     * Get the parent id.
     *
     * @return parent ID
     */
    @Nonnull
    public String getParentId() {
        return parentId;
    }

    /**
     * Get the x position.
     *
     * @return x
     */
    public int getX() {
        return x;
    }

    /**
     * Get the y position.
     *
     * @return y
     */
    public int getY() {
        return y;
    }

    /**
     * Get the width.
     *
     * @return width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the height.
     *
     * @return height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get uploaded attachments.
     *
     * @return all attachments for this picture operation
     */
    public List<@Nonnull AttachmentDescription> getAttachments() {
        return attachments;
    }
}
