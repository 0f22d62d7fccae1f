package com.inet.font;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.font.unicode.UnicodeBlock;

import java.awt.Font;
import java.util.List;

/**
 * A font family with its names, style and further properties.
 */
@JsonData
@InternalApi
public class FontFamily
{
    private String fontPath;
    /**
     * Defaults to plain; isPlain and addOrReplace compare against this value.
     */
    private int fontStyle = Font.PLAIN;
    private String defaultName;
    private String localizedName;
    private boolean symbolicFont;
    private boolean isEmbedded;
    private boolean isInstalledInSystem;
    private boolean istype1;
    private List<UnicodeBlock> charBlocks;
    private String faceName;
    private FontFamily next;
    private int fontRank;
    /**
     * Defaults to "SANSSERIF", the same fallback that FontUtils.normalizeFamilyClass uses.
     */
    private String fontFamilyClass = FontFamilyClasses.familyClassNames[1];
    private boolean isProblematic;

    @SuppressWarnings("unused")
    private FontFamily()
    {
        // used by JSON deserialization
    }

    /**
     * create a family without any style information
     * 
     * @param localizedName localized font family name
     * @param defaultName default font family name
     */
    public FontFamily( String localizedName, String defaultName )
    {
        this.localizedName = localizedName;
        this.defaultName = defaultName;
        // A blank localized name, or one equal to the default name, is stored as null so
        // hasLocalizedName reports only a real translation. For example ("Arial", "Arial") leaves
        // localizedName null.
        if( this.localizedName != null && (this.localizedName.trim().length() == 0 || this.localizedName.equals( this.defaultName )) )
        {
            this.localizedName = null;
        }
    }

    /**
     * @return name independent of locale
     */
    public String getName()
    {
        return defaultName;
    }

    /**
     * @return name nicely translated
     */
    public String getLocalizedName()
    {
        return localizedName != null ? localizedName : defaultName;
    }

    @Override
    public String toString()
    {
        return getLocalizedName();
    }

    /**
     * Check if a font has a localized name used for display.
     * 
     * @return true if a locale specific name for display is present.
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
            FontFamily other = (FontFamily) obj;
            // Both names are compared ignoring case; this relies on getName being non-null,
            // otherwise a NullPointerException is thrown.
            return getName().equalsIgnoreCase( other.getName() ) && getLocalizedName().equalsIgnoreCase( other.getLocalizedName() );
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Lowercasing keeps the hash consistent with the case-insensitive equals. Mixing with OR
        // and a shift can collide often, but equal objects still hash equally.
        return getName().toLowerCase().hashCode() | (getLocalizedName().toLowerCase().hashCode() << 8);
    }

    /**
     * if the font contains symbols only
     * 
     * @return true if symbolic
     */
    public boolean isSymbolicFont()
    {
        return symbolicFont;
    }

    /**
     * mark font as symbolic
     */
    public void setSymbolicFlag()
    {
        this.symbolicFont = true;
    }

     /**
     * Set true if the font is embedded
     *
     * @param isEmbedded true if the font is embedded
     */
    public void  setEmbedded(boolean isEmbedded)
    {
       this.isEmbedded = isEmbedded;
    }

    /**
     * check if the font is embedded
     *
     * @return true if the font is embedded
     */
    public boolean isEmbedded()
    {
        return isEmbedded;
    }

    /**
     * Check if the font is installed in the system.
     * @return true if the font is installed in the system.
     */
   public boolean isInstalledInSystem( )
   {
        return isInstalledInSystem;
   }

    /**
    * Mark the font as installed in the system
    */
   public void setInstalledInSystem( )
   {
        this.isInstalledInSystem = true;
   }

   /**
    * set the file path of the font
    */
   public void setFontPath( String path )
   {
       this.fontPath = path;
   }

   /**
    * Get the file path of the font
    * @return the font path
    */
   public String getFontPath( )
   {
       return fontPath;
   }

    /**
     * Set the list of unicode character ranges defined by the font.
     *
     * @param charBlocks a list of unicode character blocks
     */
    public void setUnicodeCharBlocks( List<UnicodeBlock> charBlocks )
    {
        this.charBlocks = charBlocks;
    }

    /**
     * Get the list of unicode character ranges defined by the font.
     *
     * @return a list of unicode character blocks
     */
    public List<UnicodeBlock> getUnicodeCharBlocks()
    {
        return charBlocks;
    }

    /**
     * Set the font rank.
     * 
     * @param position for the file.
     */
    public void setFontRank( int position )
    {
        this.fontRank = position;
    }

    /**
     * Return the faces position. The lower the better.
     * 
     * @return faces position for the file.
     */
    public int getFontRank()
    {
        return fontRank;
    }

    /**
     * set the style of the font
     * 
     * @param fontStyle font style as in Font
     */
    public void setStyle( int fontStyle )
    {
        this.fontStyle = fontStyle;
    }

    /**
     * set the faceName of the font. When the style is not plain the right faceName must be set.
     * 
     * @param faceName name of the font
     */
    public void setFaceName( String faceName )
    {
        this.faceName = faceName;
    }

    /**
     * check the style of the font
     * 
     * @return true if the style is plain.
     */
    public boolean isPlain()
    {
        return fontStyle == Font.PLAIN;
    }

    /**
     * get the style of the font
     * 
     * @return the style as in Font
     */
    public int getStyle()
    {
        return fontStyle;
    }

    /**
     * get the next fontFamily
     * 
     * @return reference FontFamily
     */
    public FontFamily getNext()
    {
        return next;
    }

    /**
     * forward instance
     * 
     * @param ffam instance to forward
     */
    public void setNext( FontFamily ffam )
    {
        this.next = ffam;
    }

    /**
     * when the style is not plain the faceName must be set. 
     * @throws IllegalStateException if not faceName is set
     */
    public void switchToFaceName() throws IllegalStateException
    {
        if( faceName == null )
        {
            throw new IllegalStateException( "face name must be set for not plain font " + defaultName );
        }
        // This replaces the default name, so afterwards getName, equals and hashCode all use the
        // face name. A FontFamily already stored in a hash-based collection would then sit under a
        // stale hash.
        this.defaultName = faceName;
    }

    /**
     * add the instance to the chain or replace an instance with the same Style
     * 
     * @param newFontFamily instance for the list
     */
    public void addOrReplace( FontFamily newFontFamily )
    {
        // The chain starts at this instance, which itself is never replaced; only followers after
        // it are checked for a matching style.
        FontFamily ffam = this;
        while( ffam.next != null )
        {
            // On a style match the new family takes over the matched node's successor, so the old
            // node drops out of the chain and the rest of the chain stays linked.
            if( ffam.next.getStyle() == newFontFamily.getStyle() )
            {
                newFontFamily.next = ffam.next.next;
                break;
            }
            ffam = ffam.next;
        }
        // With no match, ffam is the last node, so the new family is appended at the end.
        ffam.next = newFontFamily;
    }

    /**
     * Set the font class of the family.
     *
     * @param val Font class ex: "MONOSPACED".
     */
    public void setFamilyClass(String val)
    {
       this.fontFamilyClass = val;
    }

    /**
     * Get the font type (font class).
     *
     * @return the font type (font class).
     */
    public String getFontType()
    {
        return fontFamilyClass;
    }

    /**
     * Check if the font contains type 1 fonts
     * 
     * @return true if the font contains type 1 fonts
     */
    public boolean isType1()
    {
       return istype1;
    }

    /**
     * Set if if the font contains type 1 fonts.
     * 
     * @param istype1 true if the font contains type 1 fonts.
     */
    public void setType1( boolean istype1 )
    {
       this.istype1 = istype1;
    }

    /**
     * Mark font as problematic
     * 
     * @param val true if he font is problematic
     */
    public void setProblematic( boolean val )
    {
        isProblematic = val;
    }

    /**
     * get information if the font is problematic
     * 
     * @return true if the font is problematic
     */
    public boolean getIsProblematic()
    {
        return isProblematic;
    }
}
