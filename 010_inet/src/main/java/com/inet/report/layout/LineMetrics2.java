/*
 * Plain holder for one line's text range, text, font, styles, alignment and emptiness.
 */
package com.inet.report.layout;

/**
 * UsedLine metrics for one line.
 *
 */
public class LineMetrics2
{

    int startOffset;

    int endOffset;

    String text;

    int fontSize = 240;

    StyleRef leftStyle;

    StyleRef rightStyle;

    boolean empty = false;

    String fontName;

    int alignment;
}
