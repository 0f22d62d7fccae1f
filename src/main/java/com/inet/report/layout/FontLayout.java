package com.inet.report.layout;

import com.inet.report.BaseUtils;

import java.awt.Font;
import java.util.HashMap;

/**
 * Abstract class encoding font sizes.
 * <p>
 * The major task of this class is to provide an API that relieves applications
 * from having to deal with a zoom in and out feature. This class provides
 * metrics information based on a normal scale factor of 100%. Anything that
 * involves the use of fonts should be stated in twentieths of point (twips).
 * This will avoid any introduced round off errors by the API which is depended
 * on display resolution specific metrics.
 * <p>
 * <p>Tasks of implementations of this class is to provide:
 * <p>A fast implementation of width calculation.
 * <p>Access to font information like: ascent, descent.
 * <p>Access to to needed name information for export (eg. ttf, otf).
 * <p>Provide means to create embedded font data.
 *
 */
public abstract class FontLayout {

    private final int size;
    private final int hashCode;
    private final String name;
    private final int style;

    private int extraLeading;

    private HashMap<Character, FontLayout> eudcCharToFontLayout;

    /**
     * Creates a new instance of this class.
     *
     * @param name  name of the font.
     * @param style the font style. Use < b>Font.PLAIN</b>,
     *              <b>Font.BOLD</b>, and <b> Font.ITALIC </b> to denote
     *              the style.
     * @param size  the font size in twentieth's of a point.
     */
    protected FontLayout(String name, int style, int size) {
        this.size = size;
        this.name = name;
        // Masks to bits 0 and 1 so equality and hash ignore any higher style flags.
        this.style = style & 3; // only Plain, Bold and Italic, and not underline or strikeout
        this.hashCode = hashCode(this.name, this.style, this.size);
    }

    /**
     * Indicates if the character is in a range where bidi calculation is required for this font.
     * @param c character to check
     * @return ture - if the character needs special treatment for bidi issues, false - for default handling
     */
    protected static boolean requiresSpecialLayout(char c) {
        // Covers Hebrew through Lao (0x0590 to 0x0E7F) and the bidi embedding and override
        // controls 0x202A to 0x202E.
        return (c >= 0x0590) && (c < 0x0e80) || (c >= 0x202a) && (c < 0x202f);
    }

    /**
     * Calculates the width of the text.
     * @param text the text
     * @return the width
     */
    public int stringWidth(String text) {
        int size = 0;
        int l = text.length();
        for (int i = 0; i < l; i++) {
            char c = text.charAt(i);
            // One such char hands the whole text to stringWidthSpecial; widths summed so far are
            // dropped.
            if (requiresSpecialLayout(c)) {
                return stringWidthSpecial(text);
            }
            int charWidth = charWidth(c);
            // A negative width means the glyph is missing; it adds nothing and only logs a
            // warning.
            if (charWidth >= 0) {
                size += charWidth;
            } else {
                BaseUtils.warning("symbol not found c=" + (int)c);
            }
        }
        return size;
    }

    /**
     * Called when the string contains chars which could need special handling (bidi)
     * @param text the string with this font
     * @return the width
     */
    public abstract int stringWidthSpecial(String text);

    /**
     * Returns the width of a character.
     * @param c the character
     * @return the width
     */
    public abstract int charWidth(char c);

    /**
     * Return the line ascent. The ascent is the distance from the top of a line
     * of text to the baseline. The ascent_ line is used as part of the height
     * computation.
     *
     * @return the ascent
     */
    public abstract int getAscent();

    /**
     * Return the line descent. The descent is the distance from the baseline to
     * the bottom of a line of text. The descent line is used as part of the
     * height computation.
     *
     * @return the descent
     */
    public abstract int getDescent();

    /**
     * Return the line leading. The leading is the recommended distance from the
     * bottom of a line of text to the top of the next line. The leading is used
     * as part of the height computation.
     *
     * @return the leading
     */
    public abstract int getLeading();

    /**
     * Gets the font face name.
     *
     * @return this font's face name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Gets the scaled font size (in twips).
     *
     * @return the scaled font size (in twips).
     */
    public final int getSizeTwips() {
        return size;
    }

    /**
     * Gets the font point size.
     *
     * @return the font size in points.
     */
    public final int getSizePoints() {
        // Twips to points rounding down, e.g. 250 twips gives 12.
        return (int)Math.floor(size / 20.0);
    }

    /**
     * Returns the style of this font. The style can be
     * <b>Font.PLAIN</b>, <b>Font.BOLD</b>, <b>Font.ITALIC</b>, or a
     * combination of <b>Font.BOLD</b> and <b>Font.ITALIC</b>.
     *
     * @return the style of this font.
     */
    public final int getStyle() {
        return style;
    }

    /**
     * Compares the given name, style and size with this
     * <code>FontLayout<code>. They are equal if all of the name, size, and style are the same.
     *
     * @param name       the name of the <code>FontLayout<code> to test for equality.
     * @param style      the style of the <code>FontLayout<code> to test for equality.
     * @param sizeTwips  the size of the <code>FontLayout<code> to test for equality.
     * @return <code>true<code> if the objects are equal;
     *         <code>false<code> otherwise.
     */
    public final boolean equals(String name, int style, int sizeTwips) {
        // Same fields as equals(Object), so a cache can look a layout up without building one;
        // style must already be masked to bits 0 and 1.
        return (this.size == sizeTwips && this.style == style && this.name.equals(name));
    }

    /**
     * Compares the specified <code>Object<code> with this
     * <code>FontLayout<code> and indicates whether they are equal.
     * The two objects are equal if they are instances of the
     * <code>FontLayout<code> class and all of the name, size, and style are the same.
     *
     * @param obj the object to test for equality.
     * @return <code>true<code> if the objects are equal;
     *         <code>false<code> otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof FontLayout) {
            FontLayout font = (FontLayout)obj;
            return (font.size == this.size && font.style == this.style && font.name.equals(this.name));
        }
        return false;
    }

    /**
     * Returns the hashCode for a <code>FontLayout<code> with the given values.
     *
     * @return the hashCode for a <code>FontLayout<code>.
     */
    public final static int hashCode(String name, int style, int sizeTwips) {
        // Kept consistent with hashCode(); the instance value is computed once in the constructor
        // from the masked style.
        return sizeTwips ^ style ^ name.hashCode();
    }

    /**
     * Returns the hashCode for this <code>FontLayout<code>.
     *
     * @return the hashCode for this <code>FontLayout<code>.
     */
    @Override
    public final int hashCode() {
        return hashCode;
    }

    /**
     * Get the AWT java.awt.Font that corresponds to this instance.
     *
     * @return an AWT Font object.
     */
    public Font getJavaFont() {
        // twips to pixels
        return new Font(name, style, size / 15);
    }

    public boolean isSymbolCodePage() {
        return false;
    }

    /**
     * The extra leading is added to the normal font leading.
     * @param extraLeading the leading as twips
     */
    public void setExtraLeading(int extraLeading) {
        this.extraLeading = extraLeading;
    }

    /**
     * The extra leading is added to the normal font leading.
     * @return leading as twips
     * @see #setExtraLeading(int)
     */
    public int getExtraLeading() {
        return extraLeading;
    }

    /**
     * Check if the character can be displayed in this font
     * @param c the char
     * @return true if can be displayed
     */
    public boolean canDisplay(char c) {
        return true;
    }

    /**
     * If not null some of the characters are not available in this font.
     * @return a map of character to fontLayout
     */
    public HashMap<Character, FontLayout> getCharToFontLayoutMap() {
        // Never assigned here, so null unless a subclass fills it through reflection or never.
        return eudcCharToFontLayout;
    }
}
