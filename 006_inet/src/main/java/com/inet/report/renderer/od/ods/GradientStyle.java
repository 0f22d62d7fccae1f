package com.inet.report.renderer.od.ods;

/**
 * Common class for all gradient styles
 */
abstract class GradientStyle extends ObjectUtils {

    private String displayName;

    /**
     * Constructor
     *
     * @param writer the xml writer
     */
    GradientStyle(XmlWriter writer) {
        super(writer);
    }

    /** {@inheritDoc} */
    @Override
    void setIndex(int index) {
        // Index 3 gives the name "Gradient_3" and the display name "Gradient 3": the internal name
        // has no space, and the display name is what the application shows.
        setName("Gradient_" + index);
        displayName = "Gradient " + index;
        setDisplayName(displayName);
    }

    /**
     * @return the name in the applications user interface
     */
    String getDisplayName() {
        return displayName;
    }

    /**
     * Set the display name of the gradient style.
     *
     * @param displayName the display name of the style.
     */
    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

}
