package com.inet.report.layout;

/**
 * A single element stored in an ElementContainer.
 *
 */
public class LayoutElement{

    /**
     * StartX of this LayoutElement
     */
    int startX;

    /**
     * Stores the depth of this element.
     */
    int depth;

    /**
     * The text of this LayoutElement
     */
    String text;

    /**
     * Spacing of this element
     */
    int spacing = 240;

    /**
     * Reference for the container which holds this element
     */
    ElementContainer container;

    /**
     * The container whose parent is this element.
     */
    ElementContainer childContainer;

    /**
     * Whether this LayoutElement is empty
     */
    boolean empty = false;

    /**
     * Attribute String
     */
    String label;

    /**
     * Sequence order of this element
     */
    int sequence;

}
