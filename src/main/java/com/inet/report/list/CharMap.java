package com.inet.report.list;

/**
 * A character mapping list.
 *
 */
public final class CharMap {
    /**
     * Both keys and values are stored as chars.
     */
    private CharCharMap mapping = new CharCharMap();

    /**
     * Adds a new character mapping entry.
     *
     * @param from
     *            source character
     * @param to
     *            destination
     */
    public final void addMapping( int from, int to ) {
        // The casts keep only the low 16 bits; for example, 0x10041 is stored as 0x0041.
        mapping.put( (char)from, (char)to );
    }

    /**
     * Translates a character using this character map.
     *
     * @param c
     *            character to translate
     * @return translated character
     */
    public final char translate( char c ) {
        return mapping.get( c );
    }

    /**
     * Translates a character using this character map.
     *
     * @param c
     *            character to translate
     * @return translated character
     */
    public final char translate( int c ) {
        // Values above 0xFFFF are truncated to their low 16 bits before the lookup, just as in
        // addMapping.
        return mapping.get( (char)c );
    }
}
