package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;
import com.inet.lib.ui.UIProperty;
import com.inet.report.adhoc.designer.DesignerTextContent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Response with text content and optional font properties for rich-text editing.
 */
@JsonData
public class FreedesignTextContentResponse {

    /**
     * The font properties are nullable and are stored as given.
     */
    @Nonnull
    private DesignerTextContent textContent;
    @Nullable
    private UIProperty fontNameProperty;
    @Nullable
    private UIProperty fontSizeProperty;

    /**
     * Create text content response.
     *
     * @param textContent text content
     * @param fontNameProperty font name property or null
     * @param fontSizeProperty font size property or null
     */
    public FreedesignTextContentResponse( @Nonnull DesignerTextContent textContent,
                                          @Nullable UIProperty fontNameProperty,
                                          @Nullable UIProperty fontSizeProperty ) {
        this.textContent = textContent;
        this.fontNameProperty = fontNameProperty;
        this.fontSizeProperty = fontSizeProperty;
    }
}
