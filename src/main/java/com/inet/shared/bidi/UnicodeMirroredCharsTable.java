package com.inet.shared.bidi;

import com.ibm.icu.lang.UCharacter;

/**
 * The mirrored characters of the Unicode data (BidiMirroring), e.g. '(' and ')': a right-to-left run shows the
 * partner of such a character.
 */
public class UnicodeMirroredCharsTable {

    /**
     * Returns the mirrored partner of a character.
     *
     * @param ch the character
     * @return the partner, or the character itself if it has none in plane 0
     */
    public static char getMirroredChar( char ch ) {
        int mirror = UCharacter.getMirror( ch );
        return mirror <= 0xFFFF ? (char)mirror : ch;
    }
}
