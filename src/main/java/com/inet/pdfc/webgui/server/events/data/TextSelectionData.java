/*
 * Holds a selected word, its bounding coordinates, per-character widths scaled to sum to 1, and a
 * font style that can be set afterwards. The constructor writes the widths into a new array
 * instead of keeping the caller's array.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Update text selection in model
 *
 */
@JsonData

public class TextSelectionData {

    private String word;

    private double x1 = 0;

    private double y1 = 0;

    private double x2 = 0;

    private double y2 = 0;

    private float[] charWidth;
    private TextStyle changeFontStyle;

    /**
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param charWidth
     */
    public TextSelectionData( String selectedWord, double x1, double y1, double x2, double y2, float[] charWidth ) {
        this.word = selectedWord;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        // A null charWidth throws NullPointerException here, after the word and coordinates are
        // already assigned.
        this.charWidth = new float[charWidth.length];
        double sum = 0;
        for( int i = 0; i < charWidth.length; i++ ) {
            sum += charWidth[i];
        }
        // Each width is divided by the total, e.g. 2, 3, 5 (sum 10) becomes 0.2, 0.3, 0.5; if the
        // total is 0 or negative, the new array stays all zeros.
        if( sum > 0 ) {
            for( int i = 0; i < charWidth.length; i++ ) {
                this.charWidth[i] = (float)(charWidth[i] / sum);
            }
        }
    }

    /**
     * @return the selectedWord
     */
    public String getWord() {
        return word;
    }

    public TextStyle getChangeFontStyle()
    {
        return changeFontStyle;
    }

    public float[] getCharWidth()
    {
        return charWidth;
    }

    public void setChangeFontStyle( TextStyle changeFontStyle )
    {
        this.changeFontStyle = changeFontStyle;
    }
}
