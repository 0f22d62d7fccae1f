package com.inet.report.config.font;

/**
 * This class is a pure data storage for font name, localized font name, some properties and the unicode map<br>
 * <b>Hint:</b> This class implements equals and hashCode
 */
public class FontFamily
{

    private String localizedName;

    private String name;

    private boolean symbolic;

    private boolean embedded;

    private boolean installedInSystem;

    private String fontPath;

    private FontRanges ranges;

    private int fontRank;

    /**
     * Create a new FontFamily
     * 
     * @param localizedName
     * @param name
     */
    public FontFamily( String localizedName, String name )
    {
        this.localizedName = localizedName;
        this.name = name;
        // A blank localized name, or one equal to the name, is stored as null, so hasLocalizedName
        // is true only for a real, differing localized name.
        if( localizedName != null && (localizedName.trim().length() == 0 || localizedName.equals( this.name )) )
        {
            this.localizedName = null;
        }
    }

    /**
     * @return The name of the Font.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return The localized name of the Font, or the name if no localized name is set
     */
    public String getLocalizedName()
    {
        // Never null while name is non-null, which equals, hashCode and sorting rely on.
        return localizedName != null ? localizedName : name;
    }

    /**
     * @return The name, or the localized name
     */
    public String toString()
    {
        return getLocalizedName();
    }

    /**
     * Is a localized name set
     * 
     * @return true if a localized name is set and the name can be localized.
     */
    public boolean hasLocalizedName()
    {
        return localizedName != null;
    }

    /**
     * Compares the name and localized name. The compare is not case sensitive.
     */
    public boolean equals( Object obj )
    {
        if( obj instanceof FontFamily )
        {
            FontFamily ff = (FontFamily)obj;
            // Both names are compared ignoring case; when no localized name is set, the name
            // stands in, so ("Arial", null) equals ("Arial", "Arial").
            return getName().equalsIgnoreCase( ff.getName() )
                && getLocalizedName().equalsIgnoreCase( ff.getLocalizedName() );
        }
        return false;
    }

    /** {@inheritDoc} */
    public int hashCode()
    {
        // Lowercasing both names keeps the hash consistent with the case-insensitive equals; the
        // shift mixes the localized name into the upper bits.
        return getName().toLowerCase().hashCode() | (getLocalizedName().toLowerCase().hashCode() << 8);
    }

    /**
     * Returns whether this font is flagged as a symbolic font.
     * 
     * @return true if the symbol flag is set.
     */
    public boolean isSymbolicFont()
    {
        return symbolic;
    }

    /**
     * This sets the symbol flag for this font
     */
    public void setSymbolicFlag()
    {
        this.symbolic = true;
    }

    /**
     * Define if an embedded font entry is used.
     * 
     * @param embedded true if we use an embedded font entry.
     */
    public void setEmbedded( boolean embedded )
    {
        this.embedded = embedded;
    }

    /**
     * Is the font uses an embedded font entry?
     * 
     * @return true if the font uses an embedded font entry.
     */
    public boolean isEmbedded()
    {
        return embedded;
    }

    /**
     * @return True if the fonts is installed on the system
     */
    public boolean isInstalledInSystem()
    {
        return installedInSystem;
    }

    /**
     * Set the flag, if the font is installed on the system
     */
    public void setInstalledInSystem()
    {
        this.installedInSystem = true;
    }

    public void setFontPath( String path )
    {
        this.fontPath = path;
    }

    public String getFontPath()
    {
        return fontPath;
    }

    /*
     * UnicodeRanges stuff
     */
    /**
     * Sets the range of this Font
     * 
     * @param ranges the FontRange of this font
     */
    public void setRanges( FontRanges ranges )
    {
        this.ranges = ranges;
    }

    /**
     * Returns the range object for this font
     * 
     * @return the Range of this font, might be <code>null</code>
     */
    public FontRanges getRanges()
    {
        return ranges;
    }

    /*
     * fontRank stuff
     */
    /**
     * Sets the font rank for sorting
     * 
     * @param fontRank the font Rank for sorting
     */
    public void setFontRang( int fontRank )
    {
        this.fontRank = fontRank;
    }

    /**
     * Returns the font rang for sorting
     * 
     * @return the font rank
     */
    public int getFontRang()
    {
        return fontRank;
    }
}
