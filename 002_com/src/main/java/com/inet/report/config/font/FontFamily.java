package com.inet.report.config.font;

/**
 * Represents a Font Family, identified by a locale independent name and an optional localized name.
 */
public class FontFamily
{
    /**
     * Font name
     */
    private String name;

    /**
     * Localized name of the font.
     */
    private String localizedName;

    /**
     * true if the font has the symbolic flag.
     */
    private boolean symbolic;

    /**
     * True if the font is embedded
     */
    private boolean embedded;

    /**
     * True if the font is installed in the system.
     */
    private boolean installedInSystem;

    /**
     * The path of the font file, or null if not known.
     */
    private String fontPath;
    
    /**
     * The unicode ranges of this font. Can be null if no range data is available.
     */
    private CharRanges ranges;

    /**
     * The rank in the list of fonts.
     */
    private int fontRank;

    /**
     * Create a new Font family, which is represented by one name.
     * 
     * @param localizedName a localized name. The name will be used to display in GUIs. If localizedName is
     *            null, empty or equal to name, name will be used instead
     * @param name a locale independent name e.g. "Arial"
     */
    public FontFamily( String localizedName, String name )
    {
        this.localizedName = localizedName;
        this.name = name;
        // A blank localized name, or one equal to name, is dropped, so hasLocalizedName is true
        // only for a real alternative. This test is case-sensitive: ("arial", "Arial") keeps
        // "arial" as its localized name.
        if( localizedName != null && ( localizedName.trim().length() == 0 || localizedName.equals( this.name ) ) )
        {
            this.localizedName = null;
        }
    }

    /**
     * Get the name of the Font Family. The name is locale independent e.g. "Arial".
     * 
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the name of the Font Family in a localized form. If there is no localized name, the name is returned.
     * 
     * @return the localized name
     */
    public String getLocalizedName()
    {
        // This falls back to name, so it returns null only when name is null.
        return localizedName == null ? name : localizedName;
    }

    /**
     * The localized name will be used to display in GUIs.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return getLocalizedName();
    }

    /**
     * Check if the family has a localized name that differs from the standard name.
     * 
     * @return true the localizedName is different to the name.
     */
    public boolean hasLocalizedName()
    {
        return localizedName != null;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof FontFamily )
        {
            FontFamily other = (FontFamily)obj;
            // Both names are compared ignoring case, and the localized name falls back to name, so
            // ("Arial", "Arial") equals (null, "ARIAL"). Flags, path, ranges and rank are not part
            // of equality.
            return getName().equalsIgnoreCase( other.getName() )
                && getLocalizedName().equalsIgnoreCase( other.getLocalizedName() );
        } else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Both names are lowercased to stay consistent with the case-insensitive equals. Without a
        // localized name both hashes are the same value h, giving h | (h << 8).
        return getName().toLowerCase().hashCode() | ( getLocalizedName().toLowerCase().hashCode() << 8 );
    }

    /**
     * Returns true if this font is marked as a symbolic font.
     * 
     * @return true if this font is a symbolic font
     */
    public boolean isSymbolicFont()
    {
        return symbolic;
    }

    /**
     * Mark this font as a symbolic font.
     * 
     * @see #isSymbolicFont()
     */
    public void setSymbolicFlag()
    {
        // This flag can only be set; no method clears it.
        symbolic = true;
    }

    /**
     * Sets whether this font is an embedded font.
     * 
     * @param isEmbedded true if the font is an embedded font
     */
    public void setEmbedded( boolean isEmbedded )
    {
        embedded = isEmbedded;
    }

    /**
     * return true if this font is an embedded font.
     * 
     * @return true if this font is an embedded font.
     */
    public boolean isEmbedded()
    {
        return embedded;
    }

    /**
     * Returns true, if this font is installed in the system.
     * 
     * @return true, if this font is installed in the system.
     */
    public boolean isInstalledInSystem()
    {
        return installedInSystem;
    }

    /**
     * Marks this font as installed in the system.
     */
    public void setInstalledInSystem()
    {
        // This flag can only be set; no method clears it.
        this.installedInSystem = true;
    }

    /**
     * Only for font files on the disk.
     * 
     * @param fontPath The full file path.
     */
    public void setFontPath( String fontPath )
    {
        // registerFontFile reads this path for families that are not installed in the system.
        this.fontPath = fontPath;
    }

    /**
     * Get the full path to the font or null.
     * 
     * @return The full file path.
     */
    public String getFontPath()
    {
        return fontPath;
    }

    /**
     * Sets the font ranges.
     * 
     * @param ranges the font ranges.
     */
    public void setRanges( CharRanges ranges )
    {
        this.ranges = ranges;
    }
    
    /**
     * Returns the font ranges
     * 
     * @return the font ranges
     */
    public CharRanges getRanges()
    {
        return ranges;
    }

    /**
     * Sets the rank of the font.
     * 
     * @param fontRank the rank
     */
    public void setFontRank( int fontRank )
    {
        this.fontRank = fontRank;
    }
    
    /**
     * Gets the rank of the font.
     * 
     * @return the rank
     */
    public int getFontRank()
    {
        return fontRank;
    }
}
