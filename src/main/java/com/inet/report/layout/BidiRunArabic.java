package com.inet.report.layout;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;

/**
 * A bidi run that contains Arabic letters. Before the runs are reordered, its letters are replaced by their
 * presentation forms: the contextual forms (initial, medial, final, isolated) or only the isolated forms.
 */
class BidiRunArabic extends BidiRun {

    private static final ArabicShaping SHAPER = new ArabicShaping( ArabicShaping.LETTERS_SHAPE | ArabicShaping.TEXT_DIRECTION_LOGICAL
                                                                   | ArabicShaping.LENGTH_FIXED_SPACES_NEAR );

    /**
     * Create a run.
     *
     * @param text the characters in logical order
     * @param level the embedding level
     */
    BidiRunArabic( StringBuffer text, int level ) {
        super( text, level );
    }

    /**
     * Replace the Arabic letters by their contextual presentation forms, ligatures become one character followed by
     * a space. The text must still be in logical order.
     *
     * @param outbuffer if not null, receives the characters that were replaced, so that a font can register them too
     */
    void reshape( StringBuffer outbuffer ) {
        String original = text.toString();
        String shaped = shape( original );
        setShaped( original, shaped, outbuffer );
    }

    /**
     * Replace each Arabic letter by its isolated presentation form, independent of its neighbours.
     *
     * @param outbuffer if not null, receives the characters that were replaced, so that a font can register them too
     */
    void addIsolatedForm( StringBuffer outbuffer ) {
        String original = text.toString();
        StringBuilder shaped = new StringBuilder( original.length() );
        for( int i = 0; i < original.length(); i++ ) {
            // a single letter has no neighbours, so its shape is the isolated form
            shaped.append( shape( original.substring( i, i + 1 ) ) );
        }
        setShaped( original, shaped.toString(), outbuffer );
    }

    private void setShaped( String original, String shaped, StringBuffer outbuffer ) {
        if( outbuffer != null ) {
            for( int i = 0; i < original.length() && i < shaped.length(); i++ ) {
                if( original.charAt( i ) != shaped.charAt( i ) ) {
                    outbuffer.append( original.charAt( i ) );
                }
            }
        }
        text.setLength( 0 );
        text.append( shaped );
    }

    private static String shape( String str ) {
        try {
            return SHAPER.shape( str );
        } catch( ArabicShapingException e ) {
            // text that can not be shaped is shown unshaped
            return str;
        }
    }
}
