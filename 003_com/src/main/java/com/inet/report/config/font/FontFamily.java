package com.inet.report.config.font;

/**
 * A font family known by its name and an optional localized display name. Equality and hashing
 * ignore case on both names.
 */
public class FontFamily {
    private String localizedName;

    private String name;

    private boolean symbolic;

    private boolean embedded;

    private boolean installedInSystem;

    private String fontPath;

    private UnicodeBlockSet ranges;

    private int fontRange;

    /**
     * The name is stored as given. The localized name is dropped when it is blank or exactly equal
     * to the name, so new FontFamily( "Serif", "Serif" ) has hasLocalizedName() false. The check
     * is case-sensitive, so ( "serif", "Serif" ) keeps "serif".
     */
    public FontFamily( String localizedName, String name ) {
        this.localizedName = localizedName;
        this.name = name;
        // an empty localized name or one equal to the name is not stored
        if( localizedName != null && ( localizedName.trim().length() == 0 || localizedName.equals( this.name ) ) )
            this.localizedName = null;
    }

    public String getName() {
        return name;
    }

    public String getLocalizedName() {
        // Falls back to the name, so this returns null only when the name itself is null.
        return localizedName != null ? localizedName : name;
    }

    @Override
    public String toString() {
        return getLocalizedName();
    }

    /**
     * Check if this font has an localized name different from the default name
     * 
     * @return true if an additional localized name exists
     */
    public boolean hasLocalizedName() {
        return localizedName != null;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof FontFamily ) {
            FontFamily font = (FontFamily)obj;
            // Both comparisons use getLocalizedName(), so a family without a localized name equals
            // one whose localized name is spelled like the name in another case.
            return getName().equalsIgnoreCase( font.getName() ) && getLocalizedName().equalsIgnoreCase( font.getLocalizedName() );
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Both names are lower-cased so that families equal under equalsIgnoreCase produce the
        // same hash.
        return getName().toLowerCase().hashCode() | (getLocalizedName().toLowerCase().hashCode() << 8);
    }

    /**
     * Checks whether the font has a symbol character mapping
     * 
     * @return true if the font is a symbol font
     */
    public boolean isSymbolicFont() {
        return symbolic;
    }

    /**
     * Sets the font type to symbolic
     */
    public void setSymbolicFlag() {
        this.symbolic = true;
    }

    /**
     * Sets a flag if the font is embedded within a certain document
     * 
     * @param embedded
     *            true if the font is embedded
     */
    public void setEmbedded( boolean embedded ) {
        this.embedded = embedded;
    }

    /**
     * Checks whether the font is embedded
     * 
     * @return true if the font is embedded
     */
    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * Returns true if the font is installed in the current system environment
     * 
     * @return true if the font is installed in the current system environment
     */
    public boolean isInstalledInSystem() {
        return installedInSystem;
    }

    /**
     * Set the flag to true if the font is installed in the current system environment
     */
    public void setInstalledInSystem() {
        installedInSystem = true;
    }

    /**
     * Setter methode to set the font file path
     * 
     * @param fontPath
     */
    public void setFontPath( String fontPath ) {
        this.fontPath = fontPath;
    }

    /**
     * Returns the font file path, or null if none was set
     * 
     * @return the font file path, or null if none was set
     */
    public String getFontPath() {
        return fontPath;
    }

    /**
     * Setter method for UnicodeBlockSet
     * 
     * @param ranges
     */
    public void setRanges( UnicodeBlockSet ranges ) {
        this.ranges = ranges;
    }

    /**
     * Get UnicodeBlockSet
     * 
     * @return UnicodeBlockSet
     */
    public UnicodeBlockSet getRanges() {
        return ranges;
    }
    
    /**
     * Setter methode for the font range
     * 
     * @param fontRang the font range
     */
	public void setFontRang(int fontRang) {
		this.fontRange = fontRang;
		
	}

    public int getFontRang() {
        return fontRange;
    }
}
