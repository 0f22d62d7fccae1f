package com.inet.report.config.font;

/**
 * Represents one of faces defined by FontFamily defined by it's style variable.
 */
public class FontFace {

    /**
     * FontFamily this FontFace is associated with.
     */
    private FontFamily family;

    /**
     * Font names as they are defined in the font file.
     */
    private String familyNames[];

    /**
     * A combination of some font style attributes. Only bold or
     * italic can be set (no oblique, underline or other).
     */
    private int style;

    /**
     * Index of this face within the reader's per-face arrays.
     */
    private int faceIndex;

    private int ttcOffset;

    /**
     * -1 for the last face of a collection and for single fonts.
     */
    private int nextOffset = -1;

    private TrueTypeFontReader reader;

    /**
     * Created on the first createFont call and reused by every later call.
     */
    private TrueTypeFont tableLoader;

    private boolean supportsUnicode;

    private String[] aliases;

    /**
     * Unicode ranges for not embedded fonts.
     */
    private int[] ranges;

    FontFace( FontFamily family, int style, String names[], TrueTypeFontReader reader, int faceIndex, String[] aliases ) {
        this.family= family;
        this.style= style;
        setNames( names );
        this.reader = reader;
        this.faceIndex = faceIndex;
        this.aliases = aliases;
    }

    TrueTypeFontInfo createFont(boolean embedded, boolean unicode, int padding, FontProvider2 provider) {
        if (tableLoader == null) {
            // The first name in the face's name list is passed as the font name.
            tableLoader = new TrueTypeFont(reader, faceIndex, getNames()[0]);
        }
        TrueTypeFontInfo trueTypeFontInfo = new TrueTypeFontInfo(reader, tableLoader,
                embedded, unicode, padding, provider, getNames());
        if (getFamily().isEmbedded())
            trueTypeFontInfo.markEmbedded();
        trueTypeFontInfo.fontIndex = faceIndex;
        return trueTypeFontInfo;
    }

    void setSupportsUnicode( boolean b ) {
        supportsUnicode = b;
    }

    boolean isSupportsUnicode() {
        return supportsUnicode;
    }

    /**
     * Exact, case-sensitive comparison; a null argument or an absent alias list yields false.
     */
    boolean hasAlias(String alias) {
        if (aliases == null || alias == null)
            return false;
        for (int i = 0; i < aliases.length; i++) {
            if (alias.equals(aliases[i]))
                return true;
        }
        return false;
    }

    void setNames(String[] familyNames) {
        this.familyNames = familyNames;
    }

    String[] getNames() {
        return familyNames;
    }

    void setTtcOffset(int offset) {
        ttcOffset = offset;
    }

    void setNextOffset(int offset) {
        nextOffset = offset;
    }

    /**
     * Get the FontFamily this FontFace is associated with.
     * @return family.
     */
    FontFamily getFamily() {
        return family;
    }

    int getStyle() {
        return style;
    }

    void setRanges(int[] ranges) {
        this.ranges = ranges;
    }

}
