package com.inet.report.layout;

import java.util.ArrayList;

/**
 * Widens the chunks that precede a chunk starting with a space, so that a justified line fills the allowed width.
 */

public class LineJustifier extends LineProcessor {

    private static final long serialVersionUID = 6373192969608078593L;

    /**
     * Distributes the width left in a justified line over the chunks that precede a chunk starting with a space.
     * A trailing blank chunk is not taken into account. The fractional part of the distributed width is accumulated
     * and added as soon as it reaches a whole unit.
     * 
     * @param fontChunkInLine The current line of formatted text.
     * @return always true
     * @throws LineLayoutPageFullException Thrown if the subclass throws it.
     */
    @Override
    public boolean processLine(LineOfFormattedChunks fontChunkInLine) throws LineLayoutPageFullException { 
        // Lines that end with a hard line break are left at their natural width, so the last line
        // of a paragraph is not stretched.
        if (fontChunkInLine.isJustified() && !fontChunkInLine.getEndsWithLineBreak()) { //skip lines that end with a line break
            ArrayList chunkList = fontChunkInLine.getChunks();
            int finalWidth = 0, width = 0, spaces = 0;
            int size = chunkList.size();
            if (size > 0) {
                // A trailing blank chunk is excluded from the count, so its width stays out of the
                // sum and it never receives extra width.
                Chunk testEnd = (Chunk) chunkList.get(chunkList.size() - 1);
                if (testEnd instanceof TextChunk) {
                    if (((TextChunk) testEnd).getText().trim().length() == 0)   // ignore a trailing blank chunk
                        size--;
                }
            }
            // All chunks but the last are summed into width and the last goes into finalWidth; the
            // two together give the used width of the line.
            for (int i = 0; i < size; i++) {
                Chunk c = (Chunk) chunkList.get(i);
                if (i < size - 1) {
                    width += c.getWidth();
                } else {
                    finalWidth = c.getWidth();
                }
                if (i > 0 && c instanceof TextChunk)
                    if (isFirstCharSpace(((TextChunk) c).getText()))
                        spaces++;
            }
            // The width still free on the line, in twips, that is spread over the spaces counted
            // above.
            float spaceResidual = 0, increase = (fontChunkInLine.getAllowedWidth() - width - finalWidth);
            for (int i = 1; i < size; i++) {
                Chunk c = (Chunk) chunkList.get(i);
                Chunk prevChunk = (Chunk) chunkList.get(i - 1);
                if (c instanceof TextChunk) {
                    if (isFirstCharSpace(((TextChunk) c).getText())) {
                        // If spaces is zero the loop never reaches this line, because no chunk
                        // starts with a space. Example: increase 10 and 3 spaces add 1/3 per gap,
                        // so the third gap receives one extra unit.
                        spaceResidual += ((int) increase % spaces) / (float) spaces; 
                        // The chunk before each space-led chunk is widened by the truncated share
                        // plus any residual that has reached a whole unit.
                        prevChunk.setWidth((int) (prevChunk.getWidth() + increase / spaces) + (int)(spaceResidual>=1?spaceResidual:0));
                        if(spaceResidual>=0)
                            spaceResidual -= (int) spaceResidual;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Returns false for null or empty text.
     */
    private boolean isFirstCharSpace(String text) {
        return text != null && text.length() > 0 && text.charAt(0) == ' ';
    }

}
