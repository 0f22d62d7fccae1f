package com.inet.shared.bidi;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;

/**
 * Writes the text of a right-to-left run in logical order with the Arabic letters shaped, that is replaced by their
 * contextual presentation forms (isolated, initial, medial, final and the lam-alef ligatures). The shaping needs the
 * logical order, so it happens before the run is reversed.
 */
public class BidiRunWriter {

    private static final ArabicShaping SHAPING = new ArabicShaping( ArabicShaping.LETTERS_SHAPE | ArabicShaping.TEXT_DIRECTION_LOGICAL
                    | ArabicShaping.LENGTH_GROW_SHRINK );

    /**
     * Append a part of the text, shaped, to the builder.
     *
     * @param text the full text
     * @param start index of the first character of the run
     * @param end index after the last character of the run
     * @param buf the builder to append to
     */
    public static void appendRun( String text, int start, int end, StringBuilder buf ) {
        String run = text.substring( start, end );
        try {
            buf.append( SHAPING.shape( run ) );
        } catch( ArabicShapingException e ) {
            // text that cannot be shaped is written as it is
            buf.append( run );
        }
    }
}
