package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.designer.DesignerTextContent;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Request to change text content of a text element.
 */
@JsonData
public class FreedesignTextContentChangeRequest {

    /**
     * Deserialization sets these fields.
     */
    @Nonnull
    private String sessionId;
    @Nonnull
    private String elementId;
    /**
     * This ID is separate from the freedesign session ID.
     */
    @Nonnull
    private String editSessionId;
    /**
     * The element type is not annotated, so individual paragraphs may be null.
     */
    @Nonnull
    private List<DesignerTextContent.DesignerTextParagraph> paragraphs;

    private FreedesignTextContentChangeRequest() {
    }

    /**
     * Get the session id.
     *
     * @return session id
     */
    @Nonnull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Get the element id.
     *
     * @return element id
     */
    @Nonnull
    public String getElementId() {
        return elementId;
    }

    /**
     * Get the editor session id.
     *
     * @return editor session id
     */
    @Nonnull
    public String getEditSessionId() {
        return editSessionId;
    }

    /**
     * Get paragraphs.
     *
     * @return paragraphs
     */
    @Nonnull
    public List<DesignerTextContent.DesignerTextParagraph> getParagraphs() {
        return paragraphs;
    }
}
