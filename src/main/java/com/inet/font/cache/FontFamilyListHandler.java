package com.inet.font.cache;

import com.inet.font.FontFamily;
import com.inet.font.truetype.FontFactoriesCache;
import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Internal class for handle the Font Family list.
 */
public class FontFamilyListHandler {

    /**
     * Static variable where the list of all FontFamily objects is stored
     */
    private static List<FontFamily> families;

    /**
     * Static field for storing the number of pending additions to the font family list
     */
    private static int addCount;

    /**
     * Initializes a new empty font family list.
     */
    public static void refresh() {
        // Must be called before addFontFamily; otherwise families is null.
        families = new ArrayList<>();
    }

    /**
     * Adds a new FontFamily to the list or modifies an existing one.
     *
     * @param newFontFamily the FontFamily object that will be added
     */
    public static void addFontFamily( FontFamily newFontFamily ) {
        // Counts additions so that resolveFontFamilyReferences can skip work when none were made.
        addCount++;
        for( int i = 0; i < families.size(); i++ ) {
            FontFamily family = families.get( i );
            if (family.equals( newFontFamily )) {
                // A plain entry always becomes the list head, with styled variants chained behind
                // it through next.
                if (newFontFamily.isPlain()) {
                    if (family.isPlain()) {
                        newFontFamily.setNext( family.getNext() );
                    } else {
                        newFontFamily.setNext( family );
                    }
                    families.set( i, newFontFamily );
                } else {
                    if (family.isPlain()) {
                        family.addOrReplace( newFontFamily );
                    } else {
                        // The same style replaces the existing entry but keeps its chain of
                        // variants.
                        if (newFontFamily.getStyle() == family.getStyle()) {
                            newFontFamily.setNext( family.getNext() );
                            families.set( i, newFontFamily );
                        } else {
                            family.addOrReplace( newFontFamily );
                        }
                    }
                }
                return;
            }
        }
        families.add( newFontFamily );
    }

    /**
     * Changes all the fontFamilies name by their faceName and put the fontFamilies with multiple
     * fonts at the end of the list in order to allow the plain text fonts to be added first
     */
    public static void resolveFontFamilyReferences() {

        // Without new additions, the list is assumed to be already resolved.
        if (addCount == 0) { // nothing to do
            return;
        }

        List<FontFamily> others = null;

        for( FontFamily family : families ) {
            if (family.isPlain()) {
                if (family.isEmbedded()) {
                    family.setNext( null );
                } else {
                    String sMsg = "Not embedded font family object found: " + family.getName();
                    if (LogManager.getApplicationLogger().isDebug()) {
                        LogManager.getApplicationLogger().debug( sMsg );
                    }
                }
            } else {
                FontFamily otherFamily = family.getNext();
                if (otherFamily != null) {
                    // Variants of a family without a plain face are split into separate entries,
                    // each named by its face name.
                    family.switchToFaceName();
                    if (others == null) {
                        others = new ArrayList<>();
                    }
                    do {
                        otherFamily.switchToFaceName();
                        others.add( otherFamily );
                        otherFamily = otherFamily.getNext();
                    } while( otherFamily != null );
                } else {
                    String compositeName = FontNameProcessor.getCompositeName( family.getName(), family.getStyle() );
                    String equivalentName = FontNameProcessor.getCompositeName( family.getName(), 0 );
                    // to allow an unembedded oblique or bold fonts to be usable when referenced
                    // by the TTFontList.parseRange as an installed font without style
                    FontPathMapping.copyCSSNameForNewStyle( compositeName, equivalentName );
                    // Lets a styled-only font be found under the plain composite name as well.
                    FontFactoriesCache.extendFontFactoriesMapping( compositeName, equivalentName );
                }
            }
        }

        if (others != null) {
            families.addAll( others );
        }

        // Chains are dropped once flattened, so the final list has no links.
        for( FontFamily family : families ) {
            family.setNext( null );
        }

        // Problematic families are removed, and the rest are sorted by name, case-sensitively.
        families = families.stream()
                .filter( f -> !f.getIsProblematic() )
                .sorted( (f1, f2) -> f1.getName().compareTo( f2.getName() ) )
                .collect( Collectors.toList() );

        addCount = 0;
    }

    /**
     * Returns the list of FontFamilies existing until now.
     *
     * @return new ArrayList<FontFamily>(families) shallow copy of the actual FontFamilies array
     * @see FontFamily
     */
    public static List<FontFamily> getFontFamilyList() {
        return new ArrayList<>( families );
    }

    public static List<String> getSansSerifFontNameList() {
        return getFontNamesByType( "SANSSERIF" );
    }

    public static List<String> getSerifFontNameList() {
        return getFontNamesByType( "SERIF" );
    }

    public static List<String> getMonospacedFontNameList() {
        return getFontNamesByType( "MONOSPACED" );
    }

    private static List<String> getFontNamesByType( String type ) {
        List<String> list = new ArrayList<>();
        for( FontFamily family : families ) {
            // Reference comparison: this matches only when getFontType returns the same string
            // instance as these literals.
            if (family.getFontType() == type) {
                list.add( family.getName() );
            }
        }
        return list;
    }
}
