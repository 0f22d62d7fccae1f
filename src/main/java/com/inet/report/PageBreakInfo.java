package com.inet.report;

import com.inet.report.layout.CCParser;
import com.inet.report.layout.LineOfFormattedChunks;

/**
 * Helper class to save page break info of section breaking.
 */
public class PageBreakInfo {

    /**
     * Index of <code>startTextInParagraphIndex</code> paragraph.
     */
    int startParagraphIndex = 0;

    /**
     * Index of text to start with on the starting page.
     */
    int startTextInParagraphIndex = 0;

    /**
     * The text of the last line that was not put yet, in case a page break
     * occurs on that line.
     */
    String remainingTextFromBrokenPageLine = null;

    /**
     * Starts as null, as remainingTextFromBrokenPageLine does.
     */
    LineOfFormattedChunks lineThatJustBrokeAPage = null;
    
    /**
     * Has no initializer, so it is null until assigned.
     */
    CCParser parser;

}
