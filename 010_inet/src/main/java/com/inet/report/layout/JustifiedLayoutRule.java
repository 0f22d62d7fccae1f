/*
 * Stretches a justified line to its full width by widening the chunk before each space chunk,
 * sharing the free width among the gaps. tryFit always returns true, so it never reports the line
 * as unfit.
 */
package com.inet.report.layout;

import java.util.ArrayList;

public class JustifiedLayoutRule extends LineFitter {
    @Override
    public boolean tryFit(LayoutBlock layout) throws LayoutException {
        // flushLine marks the closing line as overflow, so the last line of a paragraph is not
        // stretched.
        if (!layout.isJustified() || layout.isOverflow()) {
            return true;
        }
        ArrayList chunks = layout.getChunks();
        int unadjusted = 0;
        int lastElementWidth = 0;
        int spaces = 0;
        int chunkSize = chunks.size();
        // A trailing blank text chunk is dropped, so it neither takes width nor counts as a gap.
        if (chunkSize > 0) {
            LayoutElement le = (LayoutElement) chunks.get(chunks.size() - 1);
            if ((le instanceof TextChunk)
                    && ((TextChunk) le).getText().trim().length() == 0) {
                chunkSize--;
            }
        }

        for (int i = 0; i < chunkSize; ++i) {
            LayoutElement e = (LayoutElement) chunks.get(i);
            if (i < chunkSize - 1) {
                unadjusted += e.getWidth();
            } else {
                lastElementWidth = e.getWidth(); //the last word on the line
            }
            // Counts the same chunks the second loop widens, so spaces is at least 1 whenever the
            // division below runs.
            if (i > 0 && e instanceof TextChunk && isSpaceWord(((TextChunk) e).getText())) {
                ++spaces;
            }
        }
        float freeSpace = layout.getMaxWidth() - unadjusted - lastElementWidth;
        float excess = 0;
        for (int i = 1; i < chunkSize; ++i) {
            LayoutElement e = (LayoutElement) chunks.get(i);
            LayoutElement previous = (LayoutElement) chunks.get(i - 1);
            if (e instanceof TextChunk && isSpaceWord(((TextChunk) e).getText())) {
                // Example: 10 free units over 3 gaps gives each gap a whole 3, while the 1-unit
                // remainder builds up in thirds and is added once it reaches a whole unit.
                excess += (float) ((int) (freeSpace) % spaces) / spaces;
                previous.setWidth((int) (previous.getWidth() +
                        freeSpace / spaces) + ((excess >= 1) ?
                (int) excess : 0));
                if (excess >= 0) {
                    excess -= (int) excess;
                }
            }
        }
        return true;
    }
    /**
     * A chunk counts as a gap when its text starts with a space.
     */
    private boolean isSpaceWord(String word) {
        return word!=null && word.length()>0 && word.charAt(0)==' ';
    } }
