package com.inet.font;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.font.unicode.UnicodeCharBlock;

import java.awt.Font;
import java.util.List;

/**
 * Class that represent a font with all additional information needed
 */
@JsonData
@InternalApi
public class FontFamily
{

    private String localizedName;

    private String defaultName;

    private boolean symbolicFont;

    private boolean isEmbedded;

    private boolean isInstalledInSystem;

    private boolean istype1;

    private String fontPath;

    private List<UnicodeCharBlock> charBlocks;

    private int fontRank;

    private int fontStyle = Font.PLAIN;

    private String faceName;

    /**
     * next sub font
     */
    private FontFamily next;

    /**
     * serif, sans-serif, monospaced
     */
    private String fontFamilyClass = FontConstants.FONT_SANSSERIF;

    /**
     * marks a font as problematic
     */
    private boolean isProblematic;

    private FontFamily()
    {

    }

    /**
     * @param localizedName of the font
     * @param defaultName of the font
     */
    public FontFamily( String localizedName, String defaultName )
    {
        this.localizedName = localizedName;
        this.defaultName = defaultName;
        // A blank localized name, or one equal to the default name, is stored as null, so
        // hasLocalizedName reports only a real distinct name.
        if( localizedName != null && ( localizedName.trim().length() == 0 || localizedName.equals( this.defaultName ) ) )
        {
            this.localizedName = null;
        }
    }

    /**
     * get the default font name in plain style (see also {@link #switchToFaceName() switchToFaceName()})
     *
     * @return name of system fonts, may be also generated if font not exists
     */
    public String getName()
    {
        return defaultName;
    }

    /**
     * get the localized font name in plain style (see also {@link #switchToFaceName() switchToFaceName()})
     *
     * @return localized name of system fonts
     */
    public String getLocalizedName()
    {
        // Never null while defaultName is set, which equals and hashCode rely on.
        return localizedName != null ? localizedName : defaultName;
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        return getLocalizedName();
    }

    /**
     * Check if a localized name exists and is different to the default name;
     *
     * @return true if there is a local name
     */
    public boolean hasLocalizedName()
    {
        return localizedName != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof FontFamily )
        {
            FontFamily other = (FontFamily)obj;
            // Compares both names without regard to case, and throws if the default name of either
            // side is null.
            return getName().equalsIgnoreCase( other.getName() ) && getLocalizedName().equalsIgnoreCase( other.getLocalizedName() );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Consistent with equals, because both names are lowercased before hashing. The shift by 8
        // with OR mixes the bits only loosely, so collisions are likely.
        return getName().toLowerCase().hashCode() | getLocalizedName().toLowerCase().hashCode() << 8;
    }

    /**
     * If used by Java this will be a symbol font.
     *
     * @return true if is symbol font
     */
    public boolean isSymbolicFont()
    {
        return symbolicFont;
    }

    /**
     * Set the flag that this is symbolic font
     */
    public void setSymbolicFlag()
    {
        symbolicFont = true;
    }

    /**
     * Set that font is embedded.
     *
     * @param isEmbedded true if embedded
     */
    public void setEmbedded( boolean isEmbedded )
    {
        this.isEmbedded = isEmbedded;
    }

    /**
     * Check if the font is embedded.
     *
     * @return true if embedded
     */
    public boolean isEmbedded()
    {
        return isEmbedded;
    }

    /**
     * Check if the font is installed in the system.
     *
     * @return true if installed
     */
    public boolean isInstalledInSystem()
    {
        return isInstalledInSystem;
    }

    /**
     * Set that the font is installed in the system.
     */
    public void setInstalledInSystem()
    {
        this.isInstalledInSystem = true;
    }

    /**
     * @param fontPath path to the font
     */
    public void setFontPath( String fontPath )
    {
        this.fontPath = fontPath;
    }

    /**
     * File path to the font.
     *
     * @return the path
     */
    public String getFontPath()
    {
        return fontPath;
    }

    /**
     * Set the supported char block of this font (sorted).
     *
     * @param charBlocks to set
     */
    public void setUnicodeCharBlocks( List<UnicodeCharBlock> charBlocks )
    {
        this.charBlocks = charBlocks;
    }

    /**
     * Get the supported char block of this font (sorted).
     *
     * @return the char blocks
     */
    public List<UnicodeCharBlock> getUnicodeCharBlocks()
    {
        return charBlocks;
    }

    /**
     * This value describes how useful is this font.
     *
     * @param fontRank rank, rising means more important
     */
    public void setFontRank( int fontRank )
    {
        this.fontRank = fontRank;
    }

    /**
     * This value describes how useful is this font.
     *
     * @return rank, rising means more important
     */
    public int getFontRank()
    {
        return fontRank;
    }

    /**
     * A java.awt.Font style bit mask; addOrReplace uses it to identify a sub font.
     */
    public void setStyle( int style )
    {
        fontStyle = style;
    }

    /**
     * Needed before switchToFaceName, which throws without it.
     */
    public void setFaceName( String face )
    {
        faceName = face;
    }

    /**
     * check if family is Font.PLAIN
     *
     * @return true, if is Font.PLAIN
     */
    public boolean isPlain()
    {
        return fontStyle == Font.PLAIN;
    }

    /**
     * get Style constant see {@link java.awt.Font#getStyle()}
     *
     * @return style
     */
    public int getStyle()
    {
        return fontStyle;
    }

    /**
     * @return next
     */
    public FontFamily getNext()
    {
        return next;
    }

    /**
     * Replaces the whole tail of the chain; addOrReplace keeps the other styles instead.
     */
    public void setNext( FontFamily ffam )
    {
        this.next = ffam;
    }

    /**
     * switch name to faceName . Only possible if name is set
     * 
     * @throws IllegalStateException if faceName is not set
     */
    public void switchToFaceName() throws IllegalStateException
    {
        if( faceName == null )
        {
            throw new IllegalStateException( "face name must be set for not plain font " + defaultName );
        }
        // Overwrites the default name permanently, so getName, equals and hashCode change. An
        // instance stored in a hash set before the switch can no longer be found there.
        defaultName = faceName;
    }

    /**
     * Walks the sub font chain after this node. A node with the same style is replaced in place
     * and keeps its successors; otherwise the new family is appended. The style of this head node
     * is never compared.
     */
    public void addOrReplace( FontFamily newFontFamily )
    {
        /**
         * replace if a font with the same style exist otherwise set as next (append)
         */
        FontFamily prev = this;
        FontFamily oldCur = prev.next;

        while( oldCur != null )
        {
            if( oldCur.getStyle() != newFontFamily.getStyle() )
            {
                prev = oldCur;
                oldCur = prev.next;
            }
            else
            {
                // replace oldCur with newFontFamily because both have the same style
                newFontFamily.next = oldCur.next;
                break;
            }
        }
        prev.next = newFontFamily;
    }

    /**
     * Set Font Family Class
     *
     * @param val
     *            Font Family Class
     */
    public void setFamilyClass( String val )
    {
        this.fontFamilyClass = val;
    }

    /**
     * Get Font Family Class
     *
     * @return Font Family Class
     */
    public String getFontType()
    {
        return fontFamilyClass;
    }

    /**
     * @return whether Font is a typeface1 font or not
     */
    public boolean isType1()
    {
        return istype1;
    }

    /**
     * set the type1 flag
     *
     * @param b whether it is a type 1 font or not
     */
    public void setType1( boolean b )
    {
        this.istype1 = b;
    }

    /**
     * whether the font is problematic or not
     *
     * @param b whether it is a problematic font or not
     */
    public void setProblematic( boolean b )
    {
        this.isProblematic = b;
    }

    /**
     * get whether problematic font or not
     *
     * @return  whether it is problematic or not
     */
    public boolean getIsProblematic()
    {
        return isProblematic;
    }
}
