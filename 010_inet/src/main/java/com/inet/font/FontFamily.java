package com.inet.font;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.font.unicode.UnicodeCharBlockGroupList;

import java.awt.Font;

/**
 * Describes a font family with its family name, an optional localized name and further font properties. Entries of the
 * same family with other styles are chained via {@link #getNext()}.
 */
@JsonData
@InternalApi
public class FontFamily
{

    private String               localizedName;
    private String               defaultName;
    private boolean              symbolicFont;
    private boolean              isEmbedded;
    private boolean              isInstalledInSystem;
    private boolean              istype1;
    private String               fontPath;
    private UnicodeCharBlockGroupList charBlocks;
    private int                  fontRank;
    /**
     * Only a plain entry counts as isPlain(). Any style bits set make it non-plain.
     */
    private int                  fontStyle        = Font.PLAIN;
    private String               faceName;
    private FontFamily           next;
    /**
     * This defaults to the same generic class that FontUtils.toGenericFamily uses when no mapping
     * is found.
     */
    private String               fontFamilyClass  = "SANSSERIF";
    /**
     * Restricted constructor for json loading.
     */
    private FontFamily()
    {
        // Restrict access with private modifier.
    }

    /**
     * A blank localized name, or one equal to the family name, is stored as null.
     * hasLocalizedName() is true only for a real alternative name, and getLocalizedName() falls
     * back to the family name. Example: ("Arial", "Arial") stores null.
     */
    public FontFamily( String localized, String fontName )
    {
        this.localizedName = localized;
        this.defaultName = fontName;
        if( localizedName != null //
                && (localizedName.trim().length() == 0 || localizedName.equals( defaultName )) )
        {
            localizedName = null;
        }
    }

    /**
     * @return the family name of the font.
     */
    public String getName()
    {
        return defaultName;
    }

    /**
     * @return the localized name of the font family (if available) or the family name
     */
    public String getLocalizedName()
    {
        // This never returns null unless the family name itself is null. Sorting, equals and
        // hashCode depend on that.
        return localizedName != null ? localizedName : defaultName;
    }

    @Override
    public String toString()
    {
        return getLocalizedName();
    }

    /**
     * @return true if a localized name is available else false.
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
            final FontFamily fam = (FontFamily)obj;
            // Both names are compared without regard to case. Example: ("Arial", "arial") equals
            // ("ARIAL", "Arial"). The face name, style and chain are not part of identity.
            return getName().equalsIgnoreCase( fam.getName() ) && getLocalizedName().equalsIgnoreCase( fam.getLocalizedName() );
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Both names are lowercased to stay consistent with the case-insensitive equals. The
        // localized hash is shifted left by 8 bits and OR-combined with the name hash.
        return getName().toLowerCase().hashCode() | getLocalizedName().toLowerCase().hashCode() << 8;
    }

    /**
     * Check if this font is not a standard text font.
     * 
     * @return true if this font is a symbolic font (mot meant for reading text)
     */
    public boolean isSymbolicFont()
    {
        return symbolicFont;
    }

    /**
     * Set, that this font is not a standard text font.
     */
    public void setSymbolicFlag()
    {
        symbolicFont = true;
    }

    /**
     * Set if the font file was loaded from a embedded source or not.
     * 
     * @param isEmbedded if the font file was loaded from a embedded source.
     */
    public void setEmbedded( boolean isEmbedded )
    {
        this.isEmbedded = isEmbedded;
    }

    /**
     * Check if the font file was loaded from a embedded source or not.
     * 
     * @return isEmbedded if the font file was loaded from a embedded source.
     */
    public boolean isEmbedded()
    {
        return isEmbedded;
    }

    /**
     * Check if the font is build in in the system.
     * 
     * @return true if the font is build in in the system.
     */
    public boolean isInstalledInSystem()
    {
        return isInstalledInSystem;
    }

    /**
     * Set that this font is build in the system.
     */
    public void setInstalledInSystem()
    {
        this.isInstalledInSystem = true;
    }

    /**
     * Set the path to the font file.
     * 
     * @param fontPath path to the font file.
     */
    public void setFontPath( String fontPath )
    {
        this.fontPath = fontPath;
    }

    /**
     * get the path to the font file.
     * 
     * @return path to the font file.
     */
    public String getFontPath()
    {
        return fontPath;
    }

    /**
     * Set the full character ranges of the font family.
     * 
     * @param characterRanges a list of all character ranges of the font family.
     */
    public void setFontCharacterBlocks( UnicodeCharBlockGroupList characterRanges )
    {
        this.charBlocks = characterRanges;
    }

    /**
     * get the full character ranges of the font family.
     * 
     * @return a list of all character ranges of the font family.
     */
    public UnicodeCharBlockGroupList getFontCharacterBlocks()
    {
        return charBlocks;
    }

    /**
     * Set a ranking value of the font.
     * 
     * @param rank the rank value of this very font.
     */
    public void setFontRank( int rank )
    {
        fontRank = rank;
    }

    /**
     * Get the ranking value of the font.
     * 
     * @return the rank value of this very font.
     */
    public int getFontRank()
    {
        return fontRank;
    }

    /**
     * Set the default style of this font. See {@link Font}.
     * 
     * @param fontStyle font.PLAIN, font.BOLD, font.ITALIC or combinations.
     */
    public void setStyle( int fontStyle )
    {
        this.fontStyle = fontStyle;
    }

    /**
     * Define the face name of the font. Should only be set if the default name (family name) is not the face name.
     * 
     * @param faceName face name of the font. Nullable if the face name is the family name too.
     */
    public void setFaceName( String faceName )
    {
        this.faceName = faceName;
    }

    /**
     * Check if this font has the plain style.
     * 
     * @return true if the style of the font is plain.
     */
    public boolean isPlain()
    {
        return fontStyle == Font.PLAIN;
    }

    /**
     * @return return the the style of this font set by {@link #setStyle(int)}. Possible values are font.PLAIN, font.BOLD,
     *         font.ITALIC and combinations.
     */
    public int getStyle()
    {
        return fontStyle;
    }

    /**
     * Get the next font family that is registered under this family name. This is only the case if there are different
     * faces for the same family.
     * 
     * @return next fontfamily with the same name
     */
    public FontFamily getNext()
    {
        return next;
    }

    /**
     * Set the next font family that is registered under this family name. This is only the case if there are different
     * faces for the same family.
     * 
     * @param ffam next fontfamily with the same name
     */
    public void setNext( FontFamily ffam )
    {
        next = ffam;
    }

    /**
     * Replace the family name of this object with its face name.
     * 
     * @throws IllegalStateException If {@link #setFaceName(String)} isn't called with a not null value.
     */
    public void switchToFaceName() throws IllegalStateException
    {
        if( faceName == null )
        {
            throw new IllegalStateException( "face name must be set for not plain font " + defaultName );
        }
        // After this call getName() returns the face name. equals, hashCode and list lookups then
        // match by the face name, so do not switch a family that is already held in a hash-based
        // collection.
        defaultName = faceName;
    }

    /**
     * Add a font entry for a style to a family chain or replace a font entry with the same style.
     * 
     * @param newFontFamily font faimly to add to this family.
     */
    public void addOrReplace( FontFamily newFontFamily )
    {
        // The head entry is never replaced, even if its style matches. Only the entries after it
        // are searched.
        FontFamily ffam = this;
        FontFamily ent = ffam.next;
        while( ent != null )
        {
            // On a style match the new entry takes over the old entry's successor. ffam still
            // points at the predecessor, so the old entry is unlinked by the assignment below the
            // loop.
            if( ent.getStyle() == newFontFamily.getStyle() )
            {
                // Replace the entry with the same style.
                newFontFamily.next = ent.next;
                break;
            }
            ffam = ent;
            ent = ffam.next;
        }
        // With no match, ffam is the last entry, so the new entry is appended. Any chain the new
        // entry already had is dropped in that case.
        ffam.next = newFontFamily;
    }

    /** 
     * Set the font family class of this font.
     * 
     * @param val font family class
     */
    public void setFamilyClass( String val )
    {
        fontFamilyClass = val;
    }
    
    /** 
     * Return the class of this font family.
     * 
     * @return the class of this font family.
     */
    public String getFontType()
    {
        return fontFamilyClass;
    }

    /**
     * Check if this font family uses a type1 font.
     * 
     * @return true if this font family uses a type1 font.
     */
    public boolean isType1()
    {
        return istype1;
    }

    /**
     * Set if this font family uses a type1 font.
     * 
     * @param istype1 set to true if this font family uses a type1 font.
     */
    public void setType1( boolean istype1 )
    {
        this.istype1 = istype1;
    }  
    
}
