package com.inet.report.layout;

/**
 * Use this class if all characters has the same width.
 *
 *
 */
public class StandardFont extends FontMetricsBase {

    /**
     * Creates a new StandardFont
     */
    public StandardFont( String name, int style, int size ) {
        super( name, style, size, 903, 301, 0, 1204);
    }

    /**
     * Assume that all characters are of the same width. This width value is 0.6 of the font size.
     */
    @Override
    public int charWidth( char ch ) {
        if(ch < 32) {
            return 0;
        } else {
            int size = getSize();
            // Control characters below 32 have width 0; others get 0.6 of the size, rounded: size
            // 12 gives 77 / 10 = 7.
            return (6*size+5)/10;
        }
    }
}
