package com.inet.report.renderer.pdf.model;

import com.inet.report.layout.FontLayout;
import com.inet.report.util.MemoryStream;

import java.awt.Font;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Base class of all fonts written into the pdf.
 */
public abstract class PDFFont extends PDFDefautDictionary {

    /**
     * If charInterval is not set this value is used to reflect the unset state.
     *
     * @see #getCharRange()
     */
    public static final int CHAR_INTERVAL_NOT_INITIALISED = -1;

    /**
     * If charInterval is unspecified.
     *
     * @see #getCharRange()
     */
    public static final int CHAR_INTERVAL_UNDEFINED = 0;

    /**
     * Indicates the char interval.
     *
     * @see #getCharRange()
     */
    public static final int CHAR_INTERVAL_LATIN = 1;

    /**
     * Indicates the char interval.
     *
     * @see #getCharRange()
     */
    public static final int CHAR_INTERVAL_SYMBOL = 2;

    /**
     * Indicates the char interval.
     *
     * @see #getCharRange()
     */
    public static final int CHAR_INTERVAL_EUROPEAN = 4;

    /**
     * Indicates the char interval.
     *
     * @see #getCharRange()
     */
    public static final int CHAR_INTERVAL_ASIAN = 8;

    /**
     * The PostScript Type 1 font format.
     *
     * @see #getType()
     */
    public static final int FONTTYPE_1 = 1;

    /**
     * The OpenType Font format.
     *
     * @see #getType()
     */
    public static final int FONTTYPE_OTF = 3;

    /**
     * The TrueType Font format.
     *
     * @see #getType()
     */
    public static final int FONTTYPE_TT_LONG = 4;

    /**
     * The OpenType CJK Font format.
     *
     * @see #getType()
     */
    public static final int FONTTYPE_CJK = 5;

    /**
     * The TrueType NI Font format.
     *
     * @see #getType()
     */
    public static final int FONTTYPE_TT_NI = 7;

    /**
     * Style family id.
     */
    public static final int FONT_FAMILY_UNDEFINED = -1;

    /**
     * Style family id.
     */
    public static final int FONT_FAMILY_SERIF_ID = 0;

    /**
     * Style family id.
     */
    public static final int FONT_FAMILY_SANSSERIF_ID = 1;

    /**
     * Style family id.
     */
    public static final int FONT_FAMILY_MONOSPACED_ID = 2;

    /**
     * Style family id.
     */
    public static final int FONT_FAMILY_SYMBOL_ID = 3;

    /**
     * Style family id.
     */
    public static final int FONT_FAMILY_ZAPFFINGBATS = 4;

    /**
     * The label used for encoding in the pdf.
     */
    public static final String FONT_ENCODING_LABEL = "Encoding";

    /**
     * The label used for the base font in the pdf.
     */
    public static final String FONT_BASEFONT_LABEL = "BaseFont";

    /**
     * The label used for the FontDescriptor.
     */
    public static final String FONT_LABEL_DECRIPTOR = "FontDescriptor";

    /**
     * The label used for the widths array.
     */
    public static final String FONT_LABEL_WIDTHS = "Widths";

    /**
     * The label used in descriptor for the unicode.
     */
    protected static final String FONT_UNICODE = "ToUnicode";

    /**
     * Creates a new font.
     *
     * @param context
     *            the associated PDF context
     * @param charRange
     *            the range of chars available in this font
     * @param flags
     *            the awt style flags
     * @param basename
     *            the first mapped font name
     */
    protected PDFFont( PDFContext context, long charRange, int flags, String basename ) {
        // Fonts are written as indirect objects at the foot of the document, so one font object
        // can be shared by every page that references it.
        super( context, Type.INDIRECT_FOOT );
        charInterval = charRange;
        style = flags;
        // The first base name is registered right away, so a fresh font already matches requests
        // for that name in isConsistentWith.
        addMappedFontName( basename );
    }

    /**
     * A cached font can be reused only when one of its mapped names matches, ignoring case, and
     * its bold and italic bits equal the requested ones; all other style bits are ignored.
     */
    public boolean isConsistentWith( String basename, int fontFlags, boolean decomposeDerived ) {
        // Masking with BOLD|ITALIC means that, for example, style 3 (bold italic) matches flags 3
        // but not flags 1.
        if( hasMappedFont( basename, decomposeDerived ) && ( style & (Font.BOLD | Font.ITALIC) ) == ( fontFlags & (Font.BOLD | Font.ITALIC) ) ) {
            return true;
        }
        return false;
    }

    /**
     * Check if a given charset is available in this font.
     *
     * @param value
     *            A char sequence the caller is interested in.
     *
     * @return true if the charAt( i ) is known for a certain font and false if
     *         not.
     */
    public abstract boolean canWriteMoreCharacters( String value );

    /**
     * The range of chars which can be used with this font. This is finer
     * granularity of the espected map usage.
     *
     * @return The range of chars available in this font. Note: if this method
     *         returns not initialized, a check for each char need to be done.
     * @see #CHAR_INTERVAL_ASIAN
     * @see #CHAR_INTERVAL_LATIN
     * @see #CHAR_INTERVAL_EUROPEAN
     * @see #CHAR_INTERVAL_SYMBOL
     */
    public long getCharRange() {
        return charInterval;
    }

    /**
     * The Type identifier of the current PDFFont. A Type1 is a non-embedded
     * font, a TrueType simply writes the internal stored stream to it.
     *
     * @see #FONTTYPE_1
     * @see #FONTTYPE_CJK
     * @see #FONTTYPE_OTF
     * @see #FONTTYPE_TT_LONG
     * @return The internal type of this PDFFont.
     */
    public abstract int getType();

    /**
     * Adds a base name to this font. the base name is used during a font flags
     * matching, if this font should be reused or not. An attempt to simplify
     * the usage of fonts in this renderer.
     *
     * @param basename
     */
    public void addMappedFontName( @Nonnull String basename ) {
        // Names are stored in lower case, so hasMappedFont compares both sides in lower case and
        // adding the same name twice keeps one entry.
        mappedFontNames.add( basename.toLowerCase() );
    }

    /**
     * Checks if the given basename is equal to any basename which was added,
     * ignoring case.
     *
     * @param basename
     * @return true if the basename was added
     * @see #addMappedFontName(String)
     */
    public boolean hasMappedFont( String basename, boolean decomposeDerived ) {
        // The decomposeDerived flag takes no part in this comparison; only the case-folded name is
        // compared.
        basename = basename.toLowerCase();
        for( String name : mappedFontNames ) {
            if( name.equals( basename ) ) {
                return true;
            }
        }
        return false;
    }

    public void setKey( String key ) {
        this.key = key;
    }

    /**
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    @Override
    protected void writeInternal0( MemoryStream out ) {
        // The font type and subtype keys must come before the subclass-specific type name, which
        // writeType appends straight after them.
        out.write( Constants.FONT_TYPE );
        out.write( Constants.FONT_SUBTYPE );
        writeType( out );
        // This space separates the subtype name from the dictionary entries written by the
        // superclass.
        out.write( ' ' );
        super.writeInternal0( out );
    }

    protected abstract void writeType( @Nonnull MemoryStream ms );

    /**
     * Returns the style encoded into the awt style flags.
     *
     * @return the style as used by awt
     */
    public int getStyle() {
        return style;
    }

    public abstract FontLayout getFontLayout( @Nonnull String text, int modes );

    /**
     * Writes a raw to the output. The output may be a direct content stream or
     * in the case of a CCITT font a indirect binary stream. If the existence of
     * an glyph cannot guaranteed, the behaviour of this method is undefined.
     * The input need to be checked before a call occurs.
     *
     * @param text
     *            the raw input, called by an writer.
     * @param bytes
     *
     */
    public abstract void writeTextEncoded( String text, MemoryStream bytes );

    /**
     *
     * @return true is hard bold is set
     */
    public boolean isEmulatedBold() {
        return transform_to_bold;
    }

    /**
     *
     * @return true is hard italic is set
     */
    public boolean isEmulatedItalic() {
        return transform_to_italic;
    }

    /**
     * Check if the current font is an embedded one.
     *
     * @return true, if the font is embedded in this document.
     * @see #getType()
     */
    public boolean isEmbedded() {
        return false;
    }

    /**
     * Return a new instance with the given target flags it the instance has
     * support for creation of other styles.
     *
     * @param basename
     *            the base font name
     * @param fontStyle
     *            the awt style flags
     * @return the new instance with the given style or null
     */
    public PDFFont createStyledInstance( String basename, int fontStyle ) {
        return null;
    }

    /**
     *
     * @param style
     *            the style to set
     */
    public void setEmulated( int style ) {
        // Only the exact values BOLD, ITALIC and BOLD|ITALIC set a flag; any other value,
        // including PLAIN, leaves the flags unchanged. Flags are only ever set here, never
        // cleared.
        switch( style ) {
        case Font.BOLD:
            transform_to_bold = true;
            break;
        case ( Font.ITALIC ):
            transform_to_italic = true;
            break;
        case ( Font.ITALIC | Font.BOLD ):
            transform_to_bold = true;
            transform_to_italic = true;
        }
    }

    /**
     * Determines a replacing font is used for this font
     *
     * @return true, if a replacing font is used
     */
    public boolean isUseReplacingFont() {
        return useReplacingFont;
    }

    /**
     * Determines a replacing font is used for this font
     *
     * @param useReplacingFont
     *            true, if a replacing font is used
     */
    public void setUseReplacingFont( boolean useReplacingFont ) {
        this.useReplacingFont = useReplacingFont;
    }

    public void addFontReference( Object creator ) {
        // References are kept in a HashSet, so adding the same creator twice records it once.
        fontReferenceSet.add( creator );
    }

    private long charInterval;

    private int style;

    private String key;

    private Set<String> mappedFontNames = new HashSet<String>();

    private boolean transform_to_bold;

    private boolean transform_to_italic;

    private boolean useReplacingFont;

    private HashSet<Object> fontReferenceSet = new HashSet<>();

}
