package com.inet.report.layout;

/**
 * The layout field is transient, so getLayout returns null after the exception has been
 * serialized.
 */
public class LayoutException extends Exception {

    /**
     * Layout which is in edit - is null if there is no active layout.
     */
    private transient LayoutBlock layout;

    /**
     * Creates a LayoutException for the given layout block.
     *
     * @param layout the layout block being processed, can be null
     */
    public LayoutException(LayoutBlock layout) {
        this.layout = layout;
    }

    /**
     * @return Current layout block or null.
     */
    public LayoutBlock getLayout() {
        return layout;
    }

}
