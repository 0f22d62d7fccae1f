package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Request payload for applying a page layout in freedesign.
 */
@JsonData
public class FreedesignPageLayoutRequest {

    /**
     * Only the session ID is required; every other field is a boxed type, so null means "not
     * given".
     */
    @Nonnull
    private String sessionId;
    /**
     * Optional; null when the client sends no layout key.
     */
    private String layoutKey;
    /**
     * The Boolean is boxed, so there are three states: null for unspecified, true for landscape,
     * false for portrait.
     */
    private Boolean landscape;
    /**
     * Boxed Integer values, so an omitted size or margin stays null rather than reading as 0.
     */
    private Integer width;
    private Integer height;
    private Integer marginTop;
    private Integer marginRight;
    private Integer marginBottom;
    private Integer marginLeft;

    private FreedesignPageLayoutRequest() {
    }

    /**
     * Get the session id.
     *
     * @return the session id
     */
    @Nonnull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Get an optional layout key.
     *
     * @return layout key
     */
    public String getLayoutKey() {
        return layoutKey;
    }

    /**
     * Get orientation.
     *
     * @return true for landscape, false for portrait
     */
    public Boolean getLandscape() {
        return landscape;
    }

    /**
     * Get page width.
     *
     * @return width
     */
    public Integer getWidth() {
        return width;
    }

    /**
     * Get page height.
     *
     * @return height
     */
    public Integer getHeight() {
        return height;
    }

    /**
     * Get top margin.
     *
     * @return top margin
     */
    public Integer getMarginTop() {
        return marginTop;
    }

    /**
     * Get right margin.
     *
     * @return right margin
     */
    public Integer getMarginRight() {
        return marginRight;
    }

    /**
     * Get bottom margin.
     *
     * @return bottom margin
     */
    public Integer getMarginBottom() {
        return marginBottom;
    }

    /**
     * Get left margin.
     *
     * @return left margin
     */
    public Integer getMarginLeft() {
        return marginLeft;
    }
}
