package com.inet.report.config.font;

import com.inet.annotations.JsonData;

import java.awt.Font;

/**
 * Represents a font family that contains all styles of a font. With a fontFactory the specific font styles (PLAIN,
 * BOLD, ITALIC, BOLD_ITALIC) can be loaded.
 */
@JsonData
public class FontFamily {

    private String localizedName;

    private String defaultName;

    private boolean symbolicFont;

    private boolean isEmbedded;

    private boolean isInstalledInSystem;

    private String fontPath;

    private CharUnicodeRange ranges;

    private int fontRank;

    private int fontStyle = Font.PLAIN;

    private String faceName;

    private FontFamily next;

    @SuppressWarnings("unused")
    private FontFamily() {
        // needed for serialization
    }

    /**
     * Initializes the class and sets the name of the font that can be displayed in the native language.
     * 
     * @param localizedName the name in the native language of the system
     * @param defaultName the name in the default format that the fontloader uses of java-AWT or openType
     */
    public FontFamily(String localizedName, String defaultName) {
        this.localizedName = localizedName;
        this.defaultName = defaultName;
        // A blank localized name, or one equal to the default name, is stored as null.
        // getLocalizedName then falls back to the default name and hasLocalizedName returns false.
        if (localizedName != null && (localizedName.trim().length() == 0 || localizedName.equals(this.defaultName))) {
            this.localizedName = null;
        }
    }

    /**
     * Returns the english font name used by openType and Java-AWT
     * 
     * @return the name of the font
     */
    public String getName() {
        return defaultName;
    }

    /**
     * Returns the localized name of the font
     * 
     * @return the name of the font localized in the current language of system
     */
    public String getLocalizedName() {
        return localizedName != null ? localizedName : defaultName;
    }

    /**
     * Returns simply the localized name
     * 
     * @return the name of the font localized in the current language of system
     */
    @Override
    public String toString() {
        return getLocalizedName();
    }

    /**
     * Returns true if a localized name exists.
     * 
     * @return true if a localized name exists
     */
    public boolean hasLocalizedName() {
        return localizedName != null;
    }

    /**
     * Fonts are equal if name and localized name are equal.
     * 
     * @return true if fonts and localized names are equal, false otherwise.
     */
    @Override
    public boolean equals( Object obj ) {
        if (obj instanceof FontFamily) {
            FontFamily otherFont = (FontFamily)obj;
            // Compares both names ignoring case. A null defaultName throws here.
            return getName().equalsIgnoreCase(otherFont.getName())
                    && getLocalizedName().equalsIgnoreCase(otherFont.getLocalizedName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Both names are lowercased to match the case-insensitive equals. The localized hash is
        // shifted 8 bits and OR-ed in.
        return (getName().toLowerCase().hashCode()) | (getLocalizedName().toLowerCase().hashCode()) << 8;
    }

    /**
     * Returns <code>true</code> if font is symbol font.
     * 
     * @return <code>true</code> if symbol font; <code>false</code> otherwise.
     */
    public boolean isSymbolicFont() {
        return symbolicFont;
    }

    /**
     * Set flag that is this symbolic font.
     */
    public void setSymbolicFlag() {
        symbolicFont = true;
    }

    /**
     * Set flag that is this embedded font.
     * 
     * @param isEmbedded true if font is embedded
     */
    public void setEmbedded( boolean isEmbedded ) {
        this.isEmbedded = isEmbedded;
    }

    /**
     * Returns <code>true</code> if font is embedded font.
     * 
     * @return <code>true</code> if embedded font; <code>false</code> otherwise.
     */
    public boolean isEmbedded() {
        return isEmbedded;
    }

    /**
     * Returns true if font is installed in the system.
     * 
     * @return true if font is installed in the system
     */
    public boolean isInstalledInSystem() {
        return isInstalledInSystem;
    }

    /**
     * Set flag that is this font installed in system.
     */
    public void setInstalledInSystem() {
        this.isInstalledInSystem = true;
    }

    /**
     * @param fontPath path of the fontFile
     */
    public void setFontPath( String fontPath ) {
        this.fontPath = fontPath;
    }

    /**
     * @return path of the fontFile
     */
    public String getFontPath() {
        return fontPath;
    }

    /**
     * @param ranges Unicode ranges of all chars in the font
     */
    public void setRanges( CharUnicodeRange ranges ) {
        this.ranges = ranges;
    }

    /**
     * @return Unicode ranges of all chars in the font
     */
    public CharUnicodeRange getRanges() {
        return ranges;
    }

    /**
     * Set the rank of the font style.
     * 
     * @param rank of font style
     */
    public void setFontRank( int rank ) {
        fontRank = rank;
    }

    /**
     * @return rank of font style
     */
    public int getFontRank() {
        return fontRank;
    }

    /**
     * Set style of this font family
     *
     * @param fontStyle the fontStype as int representation. See {@link Font}.PLAIN and so on for the values.
     */
    public void setStyle( int fontStyle ) {
        this.fontStyle = fontStyle;
    }

    /**
     * Set face name of this font family. This name must be set for all styles. Also for style with plain.
     *
     * @param faceName the face name for this style
     */
    public void setFaceName( String faceName ) {
        this.faceName = faceName;
    }

    /**
     * Check is this font style plain.
     *
     * @return return true if this font style is plain otherwise false.
     */
    public boolean isPlain() {
        return this.fontStyle == Font.PLAIN;
    }

    /**
     * Get style of this font. The style is one of {@link Font}.PLAIN and so on for the values.
     * 
     * @return this style
     */
    public int getStyle() {
        return fontStyle;
    }

    /**
     * Get next style of this font
     *
     * @return next style of this font
     */
    public FontFamily getNext() {
        return next;
    }

    /**
     * Set next style of this font
     * @param next next font after this font
     */
    public void setNext( FontFamily next ) {
        this.next = next;
    }

    /**
     * Switch font name to faceName. This is only needed for non plain style font.
     *
     * @throws IllegalStateException faceName must be set for styles != plain
     */
    public void switchToFaceName() throws IllegalStateException {
        if (this.faceName == null) {
            throw new IllegalStateException("face name must be set for not plain font "+this.defaultName);
        }
        // Replaces defaultName for good, which changes equals and hashCode. Call this before the
        // object is put into hashed collections. Throws if setFaceName was never called.
        this.defaultName = this.faceName;
    }

    /**
     * Add or replace combine style with this font family style.
     * @param styleToAdd the style to append, or to replace an entry with the same style
     */
    public void addOrReplace( FontFamily styleToAdd ) {
        // Walks the style chain after this node; the head itself is never compared or replaced. If
        // a node with the same style exists, styleToAdd takes over its successor and replaces it.
        // For example, PLAIN->BOLD->ITALIC plus a new BOLD gives PLAIN->BOLD'->ITALIC.
        FontFamily currentStyle = this;
        FontFamily nextStyle = currentStyle.next;
        while (nextStyle != null) {
            if (nextStyle.getStyle() == styleToAdd.getStyle()) {
                styleToAdd.next = nextStyle.next;
                break;
            }
            currentStyle = nextStyle;
            nextStyle = currentStyle.next;
        }
        // Without a match, styleToAdd is appended at the tail and keeps whatever next it already
        // had.
        currentStyle.next=styleToAdd;
    }

}
