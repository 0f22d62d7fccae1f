package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Element geometry change payload.
 */
@JsonData
public class FreedesignElementGeometryChange {

    /**
     * Every int field here defaults to 0 when the JSON omits it, so 0 is indistinguishable from
     * "not sent".
     */
    @Nonnull
    private String elementId;
    @Nonnull
    private String parentSectionId;
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Names the geometry properties that changed, so the receiver can tell which of the int fields
     * carry real values.
     */
    @Nonnull
    private List<@Nonnull String> changed;
    /**
     * The only nullable field; null means no end section was given.
     */
    @Nullable
    private String endSectionId;
    /**
     * x2 and y2 are plain ints, so they read as 0 when the JSON leaves them out.
     */
    private int x2;
    private int y2;

    private FreedesignElementGeometryChange() {
    }

    /**
     * Get the element ID.
     *
     * @return element ID
     */
    @Nonnull
    public String getElementId() {
        return elementId;
    }

    /**
     * Get the parent section ID.
     *
     * @return parent section ID
     */
    @Nonnull
    public String getParentSectionId() {
        return parentSectionId;
    }

    /**
     * Get the left coordinate.
     *
     * @return left coordinate
     */
    public int getLeft() {
        return left;
    }

    /**
     * Get the top coordinate.
     *
     * @return top coordinate
     */
    public int getTop() {
        return top;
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
     * Get changed properties.
     *
     * @return changed properties
     */
    @Nonnull
    public List<@Nonnull String> getChanged() {
        return changed;
    }

    /**
     * Get the end section id, or {@code null}.
     *
     * @return the section id or {@code null}
     */
    @Nullable
    public String getEndSectionId() {
        return endSectionId;
    }

    /**
     * Get the x2 coordinate.
     *
     * @return x2 coordinate
     */
    public int getX2() {
        return x2;
    }

    /**
     * Get the y2 coordinate.
     *
     * @return y2 coordinate
     */
    public int getY2() {
        return y2;
    }
}
