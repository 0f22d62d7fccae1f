/*
 * Holds the display and input settings of a field as plain fields. The constructor sets prefix and
 * separator to empty strings, values to an empty array and visible to true; the other strings stay
 * null and the numbers zero.
 */
package com.inet.report;

import java.io.Serializable;

/**
 * Stores the properties of a field
 */
final class StyleSettings implements Serializable {
    /**
     * Label and description are private and reached only through their accessors.
     */
    private String description;
    private String label;
    String hint;
    String separator;
    String prefix;
    String pattern;
    String fontName;
    String format;
    String[] options;
    int minLength;
    int maxLength;
    boolean visible;
    boolean required;
    String defaultValue;
    boolean hidden;
    boolean sortable;
    boolean editable;
    boolean multiSelect;
    boolean readOnly;
    String[] values;

    StyleSettings() {
        super();
        this.prefix = "";
        this.visible = true;
        this.separator = "";
        this.values = new String[0];
    }

    final void setLabel(String label) {
        this.label = label;
    }

    final String getLabel() {
        return this.label;
    }

    final void setDescription(String description) {
        this.description = description;
    }

    final String getDescription() {
        return this.description;
    }
}
