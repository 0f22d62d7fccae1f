/*
 * Plain holder of a text run's line size, label, font, borders, alignment and enabled flag;
 * fontSize starts at 240.
 */
package com.inet.report.layout;

/**
 * Layout properties of a text run.
 */
public class TextRunProperties {

    int lineWidth;
    int lineHeight;
    String label;
    int fontSize = 240;

    InformixDataFactory leftBorder;
    InformixDataFactory rightBorder;

    boolean enabled = false;
    String fontName;

    int alignment;
}
