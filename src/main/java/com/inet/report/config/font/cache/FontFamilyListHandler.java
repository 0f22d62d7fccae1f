/*
 * Collects FontFamily objects in one static list and merges entries that compare equal by linking
 * their styled variants through next references. refresh must run first, because it creates the
 * list that addFontFamily walks. After additions, resolveFontFamilyReferences flattens the chains
 * of styled entries into the list itself. For a styled entry without a chain, it maps the plain
 * composite name onto that entry's font path and factory, then clears every next link.
 * getFontFamilyList hands out a shallow copy.
 */
package com.inet.report.config.font.cache;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontFamily;
import com.inet.report.config.font.truetype.FontFactoriesCache;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class FontFamilyListHandler
{
    private static ArrayList<FontFamily> fontFamilyList;

    /**
     * Counts addFontFamily calls since the last resolve. Zero lets resolveFontFamilyReferences
     * return at once.
     */
    private static int modifiedFontFamiliesCount;

    /**
     * Does pre-initialization of the font family list.
     */
    public static void refresh()
    {
        // This does not reset modifiedFontFamiliesCount.
        fontFamilyList = new ArrayList<FontFamily>();
    }

    /**
     * Adds the given font family.
     * 
     * @param fontFamily the Font Family to add.
     */
    public static void addFontFamily( FontFamily fontFamily )
    {
        modifiedFontFamiliesCount++ ;
        for( int i = 0; i < fontFamilyList.size(); i++ )
        {
            FontFamily cachedFontFamilies = fontFamilyList.get( i );
            // For a plain newcomer, it takes the cached entry's slot: it inherits the chain of a
            // cached plain entry, or chains a cached styled entry after itself. A styled newcomer
            // replaces a cached entry of the same style and takes its chain. Otherwise it is
            // passed to the cached entry's addOrReplace.
            if( cachedFontFamilies.equals( fontFamily ) )
            {
                if( fontFamily.isPlain() )
                {
                    if( cachedFontFamilies.isPlain() )
                        fontFamily.setNext( cachedFontFamilies.getNext() );
                    else
                        fontFamily.setNext( cachedFontFamilies );
                    fontFamilyList.set( i, fontFamily );
                }
                else
                {
                    if( cachedFontFamilies.isPlain() )
                        cachedFontFamilies.addOrReplace( fontFamily );
                    else
                    {
                        if( fontFamily.getStyle() == cachedFontFamilies.getStyle() )
                        {
                            fontFamily.setNext( cachedFontFamilies.getNext() );
                            fontFamilyList.set( i, fontFamily );
                        }
                        else
                            cachedFontFamilies.addOrReplace( fontFamily );
                    }
                }
                return;
            }
        }

        fontFamilyList.add( fontFamily );
    }

    /**
     * Replaces all loaded font families by substitute font family objects which are pointing to the faces of the given font.
     */
    public static void resolveFontFamilyReferences()
    {
        if( modifiedFontFamiliesCount == 0 )
            return;

        // Chained families are collected here and appended after the loop, because adding to
        // fontFamilyList during the for-each would throw ConcurrentModificationException.
        List list = null;
        for( FontFamily family : fontFamilyList )
        {
            if( family.isPlain() )
            {
                // An embedded plain family drops its chain, so its chained variants are not added
                // to the list.
                if( family.isEmbedded() )
                    family.setNext( null );
                else if( BaseUtils.isDebug() )
                    BaseUtils.debug( "Not embedded font family object found: " + family.getName() );
            }
            else
            {
                FontFamily subFontFamily = family.getNext();
                if( subFontFamily != null )
                {
                    family.switchToFaceName();
                    if( list == null )
                        list = new ArrayList<FontFamily>();
                    do
                    {
                        subFontFamily.switchToFaceName();
                        list.add( subFontFamily );
                    } while( ( subFontFamily = subFontFamily.getNext() ) != null );
                }
                else
                {
                    // For name "Sans" with style Font.BOLD this gives "sans1", and the plain name
                    // is "sans0". The path and factory of "sans1" are then also stored under
                    // "sans0".
                    String compositeName = FontNameProcessor.getCompositeName( family.getName(), family.getStyle() );
                    String plainName = FontNameProcessor.getCompositeName( family.getName(), Font.PLAIN );
                    FontPathMapping.extendFontPathMapping( compositeName, plainName );
                    FontFactoriesCache.extendFontFactoriesMapping( compositeName, plainName );
                }
            }
        }
        if( list != null )
            fontFamilyList.addAll( list );
        // Clears all links, including those of the families just appended, so no chains remain
        // after resolving.
        for( FontFamily family : fontFamilyList )
            family.setNext( null );

        modifiedFontFamiliesCount = 0;
    }
    
    public static List<FontFamily> getFontFamilyList()
    {
        // ArrayList.clone is shallow. Callers cannot change the list, but they share the
        // FontFamily objects in it.
        return (List<FontFamily>)fontFamilyList.clone();
    }
}
