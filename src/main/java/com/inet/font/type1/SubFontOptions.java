package com.inet.font.type1;

/**
 * Control the subsetting.
 *
 */
public class SubFontOptions {

    /**
     * See {@link #USE_PROBLEMATIC_OTF}
     */
    public static final int USE_ALL_OTF_FONTS = 2;

    /**
     * See {@link #USE_PROBLEMATIC_OTF}
     */
    public static final int USE_PROBLEMATIC_OTF_FOR_PDF_ONLY = 1;

    /**
     * See {@link #USE_PROBLEMATIC_OTF}
     */
    public static final int NEVER_USE_PROBLEMATIC_OTF_FONTS = 0;

    /**
     * Option for the subsetting of font files of type OpenTypeFontWithCffTable.
     */
    public static final int USE_PROBLEMATIC_OTF = NEVER_USE_PROBLEMATIC_OTF_FONTS;

    /**
     * Enable the debugging features
     */
    public static final boolean DEBUG = false;

    /**
     * Do not compress font streams
     */
    public static final boolean DONT_COMPRESS_STREAM = DEBUG;

    /**
     * Start performance tests
     */
    static final boolean PERFORMANCE_TEST = DONT_COMPRESS_STREAM;

    /**
     * Use OTF-fonts (if not only PDF font should be used)
     */
    public static boolean USE_OTF_FONTS = true;

    /**
     * The possible compression strengths of the subsetting.
     */
    public static enum COMPRESSION_STRENGTH {
        WEAK, MODERATE, STRONG
    };

    /**
     * The compression strength used for the subsetting.
     */
    public static COMPRESSION_STRENGTH compressionStrength = COMPRESSION_STRENGTH.STRONG;

    /**
     * if it is enabled, then only files without problems are embedded
     */
    public static final boolean EMBED_ONLY_UNPROBLEMATIC_OTF_FONTS = false;

    /**
     * flag for special treatment for PDF fonts
     */
    public static final boolean SPECIAL_TREATING_OF_PDF_FONTS = true;

    /**
     * flag for conversion of fonts without CID to CID
     */
    public static final boolean CONVERT_NON_CID_TO_CID_FOR_PDF_EXPORT = true;

    /**
     * Change the subfontname.
     */
    public static final boolean SET_SUB_NAME = true;
    /**
     * The byte which is used as null-byte in the generated font file.
     */
    public static final int EMPTYBYTE = -93;
    /**
     * states the used empty value
     */
    public static final boolean EMPTY_CHARSET_CORRECTION = true;
    /**
     * Marker for a command that could not be decoded; it shares the value -1 with the end-of-data
     * result of the decoder.
     */
    public static final int INVALID_CMD = -1;

    /**
     * Maps a textual option onto the strength; null, unknown or mis-cased text falls back to
     * STRONG, so there is no way to reset to WEAK except with exactly "weak".
     */
    public static void setCompressionStrengthMode(String s)
    {
        if ("weak".equals(s)) {
            compressionStrength = COMPRESSION_STRENGTH.WEAK;
        } else if ("moderate".equals(s)) {
            compressionStrength = COMPRESSION_STRENGTH.MODERATE;
        } else {
            compressionStrength = COMPRESSION_STRENGTH.STRONG;
        }
    }

    /**
     * Only STRONG and MODERATE have dedicated setters; WEAK is reachable only through
     * setCompressionStrengthMode.
     */
    public static void setStrongCompressionMode() {
        compressionStrength = COMPRESSION_STRENGTH.STRONG;
    }

    public static void setModerateCompressionMode() {
        compressionStrength = COMPRESSION_STRENGTH.MODERATE;
    }

    /**
     * The three queries are mutually exclusive because compressionStrength always holds exactly
     * one enum value.
     */
    public static boolean isStrongCompressionStrength() {
        return compressionStrength == COMPRESSION_STRENGTH.STRONG;
    }

    public static boolean isModerateCompressionStrength() {
        return compressionStrength == COMPRESSION_STRENGTH.MODERATE;
    }

    public static boolean isWeakCompressionStrength() {
        return compressionStrength == COMPRESSION_STRENGTH.WEAK;
    }

    /**
     * used in combination with the flag {@value com.inet.font.type1.SubFontOptions#SPECIAL_TREATING_OF_PDF_FONTS}
     */
    public static final boolean ALWAYS_REFRESH_CHARACTER_INTERVAL = true;

}
