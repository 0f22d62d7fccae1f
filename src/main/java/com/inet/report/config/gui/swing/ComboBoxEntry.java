package com.inet.report.config.gui.swing;

/**
 * An entry of a combo box that shows a display text but stands for a value.
 */
public class ComboBoxEntry {

    private final String displayText;

    private final String value;

    /**
     * @param displayText the text shown in the combo box
     * @param value the value of the entry
     */
    public ComboBoxEntry( String displayText, String value ) {
        this.displayText = displayText;
        this.value = value;
    }

    /**
     * @return the value of the entry
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the display text, shown by the combo box
     */
    @Override
    public String toString() {
        return displayText;
    }
}
