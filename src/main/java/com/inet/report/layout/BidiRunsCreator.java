package com.inet.report.layout;

import com.inet.shared.bidi.BidiLevelsCalculator;
import com.inet.shared.bidi.UnicodeMirroredCharsTable;

/**
 * Computes the embedding levels of the characters of a text with the Unicode bidi algorithm.
 */
public class BidiRunsCreator {

    private final String text;

    private final byte   defaultDirection;

    /**
     * Create the level calculation for a text.
     *
     * @param text the text in logical order
     * @param defaultDirection the direction flag of java.text.Bidi: 0 left to right, 1 right to left, -2 default left
     *            to right, -1 default right to left (the direction of the first strong character, else right to left)
     */
    public BidiRunsCreator( String text, byte defaultDirection ) {
        this.text = text;
        this.defaultDirection = defaultDirection;
    }

    /**
     * @return the embedding level of each character; odd levels are right to left
     */
    public byte[] getBidiLevels() {
        return BidiLevelsCalculator.getLevels( text, defaultDirection );
    }

    /**
     * Get the mirrored character, e.g. ')' for '(', as it is shown in right to left text.
     *
     * @param ch the character
     * @return the mirrored character or the character itself if it has no mirror
     */
    public static char getMirroredChars( char ch ) {
        return UnicodeMirroredCharsTable.getMirroredChar( ch );
    }
}
