package com.inet.report.layout;

/**
 * Contains information relating to some text. Use this to
 * describe how some text should be shown on the screen.
 */
public class TextStyle {

    /**
     * Contains the width of this text
     */
    int width;

    /**
     * Contains the height
     */
    int height;

    /**
     * The label
     */
    String label;

    /**
     * Contains the size of the font
     */
    int fontSize = 12 * 20;

    ElementContainer leftBorder;

    ElementContainer rightBorder;

    /**
     * Flag indicating this text should be underlined
     */
    boolean underline = false;

    String fontName;

    /**
     * Color
     */
    int color;

}
