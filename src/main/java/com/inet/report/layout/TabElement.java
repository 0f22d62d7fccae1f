package com.inet.report.layout;

/**
 * Element of the layout, that represent a tabulator
 */
public class TabElement extends LayoutElement {

    /**
     * Default single tab
     */
    public static final LayoutElement DEFAULT_TAB = new TabElement(300);
    /**
     * Separates a real tab from a plain space of a fixed width, which the one-argument constructor
     * creates.
     */
    private boolean tab;

    /**
     * Creates a new Tabulator.
     * @param width The width of the space, that represents the tab.
     */
    public TabElement(int width) {
        setWidth(width);
        // Element type 5 marks a tab element; both constructors must set it.
        elementType = 5;
    }

    /**
     * Creates a new Tabulator.
     * @param width The width of the space, that represents the tab.
     * @param tab the tab flag
     */
    public TabElement(int width, boolean tab) {
        setWidth(width);
        this.tab = tab;
        elementType = 5;
    }

    @Override
    public String toString() {
        return "\t";
    }

    /**
     * Get the tab flag
     * @return the tab flag
     */
    public boolean isTab() {
        return tab;
    }
}
