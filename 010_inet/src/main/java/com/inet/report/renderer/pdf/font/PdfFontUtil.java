/*
 * Picks built-in PDF fonts and sorts text into character set classes for font selection.
 * getStandardFontName turns a font name and flags into a family index through
 * getStandardFamilyIndex, then into one of the 14 built-in PDF font names through
 * getBuiltInFontName, using the bold and italic bits of the style. getCharSetType sends the Symbol
 * font to detectSymbolCharSet and every other font to detectCharSetType. Both return 1, 2, 4 or 8
 * and rely on the code-range tables isSpaceLikeChar, isSymbolChar, isTextChar and isCjkChar. The
 * remaining static methods match family names by lowercased substring, spot barcode font names,
 * and swap typographic spaces, the minus sign and the fraction slash in font names for ASCII
 * chars.
 */
package com.inet.report.renderer.pdf.font;

import com.inet.font.FontUtils;

import javax.annotation.Nonnull;

/**
 * 
 * Helper methods for PDF fonts.
 * 
 */
public class PdfFontUtil {

    /**
     * Lowercase keys, matched as substrings of a lowercased family name. The array order sets the
     * result of indexOfStandardFamily, so a name containing "sansserif" matches index 0 before the
     * shorter "serif" key is tried.
     */
    private static final String[] STANDARD_FAMILIES = { "sansserif", "serif", "monospaced" };

    /**
     * The same keys plus "dialog" and "dialoginput". Only isExtendedFamilyName reads this array.
     */
    private static final String[] EXTENDED_FAMILIES = { "sansserif", "serif", "monospaced", "dialog", "dialoginput" };

    /**
     * U+2002, 8194 decimal. normalizeFontName replaces this and the next two fields with an ASCII
     * space.
     */
    static private char SPACE_EN = 8194;
    static private char SPACE_EM = 8195;
    static private char SPACE_THIN = 8201;
    /**
     * U+2212, which normalizeFontName replaces with '-'.
     */
    static private char MINUS_SIGN = 8722;
    /**
     * U+2044, which normalizeFontName replaces with '/'.
     */
    static private char FRACTION_SLASH = 8260;

    /**
    * Returns the standard family index that fits for this font.
    * 
    * @param name the font name
    * @param flags the font flags, the value 2 marks a symbol font
    * @return 0 (serif), 1 (sans serif), 2 (monospaced), 3 (Symbol) or 4 (ZapfDingbats)
    */
    public static int getStandardFamilyIndex( String name, long flags ) {
        // Symbol is recognised by name, ignoring case, or by flags equal to exactly 2. This is a
        // plain comparison and not a bit test, so flags 6 falls through to the name checks.
        if( name.equalsIgnoreCase( "Symbol" ) || flags == 2 ) {
            return 3;
        } else if( name.equalsIgnoreCase( "ZapfDingbats" ) ) {
            return 4;
        } else {
            int index;
            // The generic family decides only for names other than Symbol and ZapfDingbats. Any
            // generic family other than the three listed falls back to 0, the serif index, so such
            // fonts end up as Times.
            String type = FontUtils.toGenericFamily( name );
            if( type.equalsIgnoreCase( "SERIF" ) ) {
                index = 0;
            } else if( type.equalsIgnoreCase( "SANSSERIF" ) ) {
                index = 1;
            } else if( type.equalsIgnoreCase( "MONOSPACED" ) ) {
                index = 2;
            } else {
                index = 0;
            }
            return index;
        }
    }

    /**
     * Returns the name of the built-in standard PDF font that fits for the given font.
     * 
     * @param name the font name
     * @param style the font style, bit 1 is bold and bit 2 is italic
     * @param flags the font flags
     * @return the name of the standard PDF font
     */
    public static String getStandardFontName( String name, int style, long flags ) {
        // Two steps: the name and flags pick a family index from 0 to 4, then the style bits pick
        // the variant within that family. Example: family index 2 with style 5 gives 5 & 3 = 1,
        // which yields "Courier-Bold".
        int familyIndex = getStandardFamilyIndex( name, flags );
        return getBuiltInFontName( familyIndex, style );
    }

    /**
     * Maps a family index and style to a built-in PDF font name. Any index other than 1 to 4 takes
     * the default branch and yields a Times variant. The default label sits first, but Java only
     * uses it when no case matches. Symbol and ZapfDingbats have no variants, so the style is
     * ignored for indexes 3 and 4.
     */
    private static String getBuiltInFontName( int familyIndex, int windType ) {
        // keep only the bold and italic bits
        windType = windType & 3;
        String intName;
        switch( familyIndex ) {
            default: {
                // The masked style selects regular (0), bold (1), italic (2) or bold italic (3).
                // Higher style bits are already gone, so style 6 becomes 2 and gives
                // "Times-Italic".
                switch( windType ) {
                    case 1: {
                        intName = "Times-Bold";
                        break;
                    }
                    case 2: {
                        intName = "Times-Italic";
                        break;
                    }
                    case 3: {
                        intName = "Times-BoldItalic";
                        break;
                    }
                    default: {
                        intName = "Times-Roman";
                        break;
                    }
                }
                break;
            }
            // Helvetica and Courier name their slanted variants Oblique rather than Italic.
            case 1: {
                switch( windType ) {
                    case 1: {
                        intName = "Helvetica-Bold";
                        break;
                    }
                    case 2: {
                        intName = "Helvetica-Oblique";
                        break;
                    }
                    case 3: {
                        intName = "Helvetica-BoldOblique";
                        break;
                    }
                    default: {
                        intName = "Helvetica";
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch( windType ) {
                    case 1: {
                        intName = "Courier-Bold";
                        break;
                    }
                    case 2: {
                        intName = "Courier-Oblique";
                        break;
                    }
                    case 3: {
                        intName = "Courier-BoldOblique";
                        break;
                    }
                    default: {
                        intName = "Courier";
                        break;
                    }
                }
                break;
            }
            case 3: {
                intName = "Symbol";
                break;
            }
            case 4: {
                intName = "ZapfDingbats";
                break;
            }
        }
        // intName is always assigned, because the default branch covers every index that has no
        // case of its own.
        return intName;
    }

    /**
     * Returns the font family class for the given value.
     * 
     * @param hFont the value to classify
     * @return 1 (sans serif) for 1 and 2, 3 (symbol) for 4, otherwise 5 (serif)
     */
    public static int getFontFamilyClass( long hFont ) {
        // Starts at 5, so every value not listed below, including 0 and negative values, is
        // classed as serif.
        int returnValue = 5;
        // The narrowing cast keeps only the low 32 bits, so 0x100000001L becomes 1 and is classed
        // as sans serif.
        int style = (int)hFont;
        switch( style ) {
            case 2:
            case 1: {
                returnValue = 1;
                break;
            }
            case 4: {
                returnValue = 3;
                break;
            }
            default:
                break;
        }
        return returnValue;
    }

    /**
     * Determines the character set type of a text.
     * @param text the text to check
     * @param fontName the font name, the font "Symbol" is treated specially
     * @return 0 for a null text with the font "Symbol", otherwise 1, 2, 4 or 8
     */
    static public int getCharSetType( String text, String fontName ) {
        int result = 0;
        // This comparison is exact and case-sensitive, unlike getStandardFamilyIndex. "symbol" or
        // a null font name takes the other branch. Only the Symbol branch handles a null text.
        if( "Symbol".equals( fontName ) ) {
            result = detectSymbolCharSet( text );
        } else {
            result = detectCharSetType( text );
        }
        return result;
    }

    /**
     * Determines the character type used in the specified text.
     * 
     * @param text the text string to check
     * @return one of STYLE_ADOBE_STANDARD, STYLE_SYMBOLIC, STYLE_NONSYMBOLIC, or STYLE_ADOBE_CHINESE
     */
    private static int detectCharSetType( @Nonnull String text ) {
        // Local constants. The values 1, 2, 4 and 8 are exactly the results passed back through
        // getCharSetType.
        final int STYLE_ADOBE_STANDARD = 1;
        final int STYLE_SYMBOLIC = 2;
        final int STYLE_NONSYMBOLIC = 4;
        final int STYLE_ADOBE_CHINESE = 8;

        int pos = 0;
        // An empty text, or one made only of chars from the standard PDF set, keeps this value.
        int result = STYLE_ADOBE_STANDARD;
        // skip the characters of the standard set, the first other one decides
        while( pos < text.length() ) {
            char ch = text.charAt( pos );
            // Chars accepted by isSpaceLikeChar are skipped. That set covers all of 0x00 to 0xFF
            // plus some higher codes, so digits, ASCII letters and ASCII punctuation never decide
            // this first pass.
            if( isSpaceLikeChar( ch ) ) {
                pos++;
                continue;
            }
            // The first char outside that set gives a provisional result and ends the pass. A CJK
            // char counts as Chinese only when isTextChar rejects it.
            if( isSymbolChar( ch ) ) {
                result = STYLE_SYMBOLIC;
            } else if( !isTextChar( ch ) && isCjkChar( ch ) ) {
                result = STYLE_ADOBE_CHINESE;
            } else {
                result = STYLE_NONSYMBOLIC;
            }
            break;
        }

        // A symbolic guess is checked against the whole text, including the chars skipped above.
        // Example: for 0x61 followed by 0x03B1, the first pass skips 0x61 and finds 0x03B1
        // symbolic. Here 0x61 fails isSymbolChar and passes isTextChar, so the result drops to 4.
        if( result == STYLE_SYMBOLIC ) {
            for( int i = 0; i < text.length(); i++ ) {
                char ch = text.charAt( i );
                // Stops at the first non-symbol char, and its CJK test alone chooses between 8 and
                // 4. A result of 4 still goes through the CJK scan below.
                if( !isSymbolChar( ch ) ) {
                    if( !isTextChar( ch ) && isCjkChar( ch ) ) {
                        result = STYLE_ADOBE_CHINESE;
                        break;
                    }
                    result = STYLE_NONSYMBOLIC;
                    break;
                }
            }
        }

        // Any nonsymbolic result, whether from the first pass or demoted above, becomes 8 as soon
        // as one char is CJK and not a text char.
        if( result == STYLE_NONSYMBOLIC ) {
            for( int i = 0; i < text.length(); i++ ) {
                char ch = text.charAt( i );
                if( !isTextChar( ch ) && isCjkChar( ch ) ) {
                    return STYLE_ADOBE_CHINESE;
                }
            }
            return result;
        }
        return result;
    }

    /**
     * fuzzy detection of the font glyph char set
     * 
     * @param text the text that specifies the glyphs that must be rendered
     * @return 0 for a null text, 1 if all chars are at most 0xFF, 2 if all others are symbol chars, 8 if all others
     *         are symbol, CJK or 0xF000-0xF0FF chars, otherwise 4
     */
    private static int detectSymbolCharSet( String text ) {
        boolean latinOnly = true;
        boolean symbolOnly = true;
        boolean symbolOrCjk = true;
        // A null text yields 0 before any scanning. An empty text skips the loop and yields 1.
        if( text == null ) {
            return 0;
        }

        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt( i );
            // Chars up to 0xFF never clear a flag, so a text made only of such chars returns 1.
            if( ch > 255 ) {
                latinOnly = false;
                // symbolOnly is cleared by the first char above 0xFF that isSymbolChar rejects.
                if( symbolOnly && !isSymbolChar( ch ) ) {
                    symbolOnly = false;
                }
                // This flag is tested only once symbolOnly is false, starting with the char that
                // cleared it. It tolerates the 0xF000 to 0xF0FF block and anything isCjkChar
                // accepts. Example: a text of just 0xF041 clears symbolOnly, stays inside the
                // block and returns 8, while 0x20AC clears both flags and returns 4.
                if( !symbolOnly && symbolOrCjk && ( ch < 0xF000 || ch > 0xF0FF ) && !isCjkChar( ch ) ) {
                    symbolOrCjk = false;
                }
            }
        }
        // The flags are tested from the narrowest set to the widest, so each later return means
        // every earlier set failed.
        if( latinOnly ) {
            return 1;
        }
        if( symbolOnly ) {
            return 2;
        }
        if( symbolOrCjk ) {
            return 8;
        }
        return 4;
    }

    /**
     * Determines whether u belongs to the character set of the standard PDF fonts, that is all chars below 256 and
     * the additional chars of the Windows ANSI set.
     * 
     * @param u are checked, the range of codepoint values is 0x0000 - 0xffff
     * @return true, if the Unicode belongs to this set, false otherwise
     */
    private static boolean isSpaceLikeChar( int u ) {
        // An ascending chain of bounds. Each branch is reached only when all lower bounds failed,
        // so a "< X" that returns true covers the codes from the previous bound up to X - 1.
        // Example: 0x0152 and 0x0153 give true, while 0x0154 to 0x015F give false.
        if( u < 0x0100 ) {
            return true;
        } else if( u < 0x0152 ) {
            return false;
        } else if( u < 0x0154 ) {
            return true;
        } else if( u < 0x0160 ) {
            return false;
        } else if( u < 0x0162 ) {
            return true;
        } else if( u < 0x0192 ) {
            return false;
        } else if( u == 0x0192 ) {
            return true;
        } else if( u < 0x02c6 ) {
            return false;
        } else if( u == 0x02c6 ) {
            return true;
        } else if( u < 0x02dc ) {
            return false;
        } else if( u == 0x02dc ) {
            return true;
        } else if( u < 0x2002 ) {
            return false;
        } else if( u < 0x2004 ) {
            return true;
        } else if( u < 0x2009 ) {
            return false;
        } else if( u == 0x2009 ) {
            return true;
        } else if( u < 0x2013 ) {
            return false;
        } else if( u < 0x2015 ) {
            return true;
        } else if( u < 0x2018 ) {
            return false;
        } else if( u < 0x201b ) {
            return true;
        } else if( u < 0x201c ) {
            return false;
        } else if( u < 0x201f ) {
            return true;
        } else if( u < 0x2021 ) {
            return false;
        } else if( u < 0x2023 ) {
            return true;
        } else if( u < 0x2026 ) {
            return false;
        } else if( u == 0x2026 ) {
            return true;
        } else if( u < 0x2030 ) {
            return false;
        } else if( u == 0x2030 ) {
            return true;
        } else if( u < 0x2039 ) {
            return false;
        } else if( u < 0x203b ) {
            return true;
        } else if( u < 0x2044 ) {
            return false;
        } else if( u == 0x2044 ) {
            return true;
        } else if( u < 0x20ac ) {
            return false;
        } else if( u == 0x20ac ) {
            return true;
        } else if( u < 0x2122 ) {
            return false;
        } else if( u == 0x2122 ) {
            return true;
        } else if( u == 0x2212 ) {
            return true;
        } else if( u == 0xfffc || u == 0xfffd ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines whether the char is a symbol type char.
     * 
     * @param u char to be checked, the range of codepoint values is 0x0000 - 0xffff
     * @return true, if the char belongs to the symbolic character set, false otherwise
     */
    private static boolean isSymbolChar( int u ) {
        // The checks split the codes into four bands: up to 0xF7, up to 0x218F, 0x2190 to 0x2287,
        // and everything above. Each band has its own ranges and lists.
        if( u <= 0x00F7 ) {
            // Below 0x3F every code except 0x22, 0x24 and 0x27 is symbolic. This includes the
            // ASCII digits and most punctuation.
            if( u < 0x003F ) {
                switch( u ) {
                    case 0x0022:
                    case 0x0024:
                    case 0x0027: {
                        return false;
                    }
                }
                return true;
            }
            // From 0x3F to 0x7A only 0x5B, 0x5D and 0x5F are symbolic, so ASCII letters are not.
            // 0x7B to 0x7E are all symbolic.
            if( u <= 0x007A ) {
                switch( u ) {
                    case 0x005B:
                    case 0x005D:
                    case 0x005F: {
                        return true;
                    }
                }
                return false;
            }
            if( u <= 0x007E ) {
                return true;
            }

            // Codes from 0x7F to 0xF7 that are not listed here leave this band and reach the final
            // false.
            switch( u ) {
                case 0x00A9:
                case 0x00AC:
                case 0x00AE:
                case 0x00B0:
                case 0x00B1:
                case 0x00D7:
                case 0x00F7: {
                    return true;
                }
            }
        } else if( u < 0x2190 ) {
            // Everything from 0xF8 to 0x0390 is not symbolic. The range 0x0391 to 0x03D6 is
            // symbolic apart from the listed gaps.
            if( u <= 0x0390 ) {
                return false;
            }
            if( u <= 0x03D6 ) {
                switch( u ) {
                    case 0x03A2:
                    case 0x03AA:
                    case 0x03AB:
                    case 0x03AC:
                    case 0x03AD:
                    case 0x03AE:
                    case 0x03AF:
                    case 0x03B0:
                    case 0x03CA:
                    case 0x03CB:
                    case 0x03CC:
                    case 0x03CD:
                    case 0x03CE:
                    case 0x03CF:
                    case 0x03D0:
                    case 0x03D1:
                    case 0x03D3:
                    case 0x03D4: {
                        return false;
                    }
                }
                return true;
            }
            switch( u ) {
                case 0x2013:
                case 0x2014:
                case 0x2015:
                case 0x2026:
                case 0x2032:
                case 0x2033:
                case 0x2044:
                case 0x20D2:
                case 0x2122:
                case 0x2135: {
                    return true;
                }
            }
        } else if( u <= 0x2287 ) {
            // This band alternates fixed ranges: 0x2190 to 0x2194 and 0x21D0 to 0x21D4 give true,
            // and the codes between them give false.
            if( u <= 0x2194 ) {
                return true;
            }
            if( u < 0x21D0 ) {
                return false;
            }
            if( u <= 0x21D4 ) {
                return true;
            }
            if( u < 0x2200 ) {
                return false;
            }
            if( u <= 0x2209 ) {
                switch( u ) {
                    case 0x2201:
                    case 0x2204: {
                        return false;
                    }
                }
                return true;
            }
            if( u < 0x2227 ) {
                switch( u ) {
                    case 0x220D:
                    case 0x220F:
                    case 0x2211:
                    case 0x2212:
                    case 0x2219:
                    case 0x221A:
                    case 0x221D:
                    case 0x221E:
                    case 0x2220: {
                        return true;
                    }
                }
                return false;
            }
            // 0x2227 to 0x222B are all symbolic. After that, only the listed codes up to 0x2281
            // are, then 0x2282 to 0x2287 except 0x2285.
            if( u <= 0x222B ) {
                return true;
            }
            if( u < 0x2282 ) {
                switch( u ) {
                    case 0x2234:
                    case 0x2245:
                    case 0x2248:
                    case 0x2260:
                    case 0x2261:
                    case 0x2265:
                    case 0x227C: {
                        return true;
                    }
                }
                return false;
            }
            if( u == 0x2285 ) {
                return false;
            }
            return true;
        } else {
            // Above 0x2287 only the listed codes below 0x2666 are symbolic. 0x2666 and every
            // higher code return false.
            if( u < 0x2666 ) {
                switch( u ) {
                    case 0x2295:
                    case 0x2297:
                    case 0x22A5:
                    case 0x22C5:
                    case 0x2329:
                    case 0x232A:
                    case 0x2500:
                    case 0x25C6:
                    case 0x25CA:
                    case 0x2660:
                    case 0x2663:
                    case 0x2665: {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determines whether the char is a text type char.
     * 
     * @param u char to be checked, the range of codepoint values is 0x0000 - 0xffff
     * @return true, if the char belongs to the text character set, false otherwise
     */
    private static boolean isTextChar( int u ) {
        // Codes below 0x7E are text without consulting FontUtils. For higher codes, a char that
        // FontUtils.isSupportedChar accepts is reported as not text, before any range below is
        // checked.
        if( u < 0x7E ) {
            return true;
        }
        if( FontUtils.isSupportedChar( (char)u ) ) {
            return false;
        }
        // 0x7E to 0x9F give false and 0xA0 to 0x17F give true. The rest of the chain uses the same
        // ascending-bound pattern as isSpaceLikeChar.
        if( u < 0xA0 ) {
            return false;
        } else if( u < 0x0180 ) {
            return true;
        } else if( u < 0x01a0 ) {
            switch( u ) {
                case 0x0192: {
                    return true;
                }
            }
            return false;
        } else if( u < 0x01b1 ) {
            return true;
        } else if( u < 0x01c7 ) {
            return false;
        } else if( u < 0x01cd ) {
            return true;
        } else if( u < 0x01fa ) {
            return false;
        } else if( u < 0x0200 ) {
            return true;
        } else if( u < 0x0218 ) {
            return false;
        } else if( u < 0x021e ) {
            return true;
        } else if( u < 0x0232 ) {
            return false;
        } else if( u < 0x0234 ) {
            return true;
        } else if( u < 0x02c6 ) {
            return false;
        } else if( u < 0x02c8 || u == 0x02c9 ) {
            return true;
        } else if( u < 0x02d8 ) {
            return false;
        } else if( u < 0x02de ) {
            return true;
        } else if( u == 0x037e ) {
            return true;
        } else if( u < 0x0384 || u == 0x03cf ) {
            return false;
        } else if( u < 0x03d2 ) {
            return true;
        } else if( u < 0x03d5 ) {
            return false;
        } else if( u < 0x03d7 || u == 0x03da ) {
            return true;
        } else if( u == 0x03dc ) {
            return true;
        } else if( u < 0x03dd || u == 0x03df ) {
            return false;
        } else if( u < 0x03e1 ) {
            return true;
        } else if( u < 0x03f0 ) {
            return false;
        } else if( u == 0x03f0 ) {
            return true;
        } else if( u < 0x0401 ) {
            return false;
        } else if( u < 0x0460 ) {
            return true;
        } else if( u < 0x0462 ) {
            return false;
        } else if( u < 0x0464 ) {
            return true;
        } else if( u < 0x0472 ) {
            return false;
        } else if( u < 0x0476 ) {
            return true;
        } else if( u < 0x0490 ) {
            return false;
        } else if( u < 0x0492 || u == 0x04c0 || u == 0x04d9 ) {
            return true;
        } else if( u < 0x1e80 ) {
            return false;
        } else if( u < 0x1e86 ) {
            return true;
        } else if( u < 0x1ea0 ) {
            return false;
        } else if( u < 0x1ef9 ) {
            return true;
        } else if( u < 0x1f00 ) {
            return false;
        } else if( u < 0x1fff ) {
            // Codes 0x1F00 to 0x1FFE are delegated to isGreekExtendedChar. After that, 0x1FFF to
            // 0x200F give false and 0x2010 gives true.
            return isGreekExtendedChar( u );
        } else if( u == 0x2010 ) {
            return true;
        } else if( u < 0x2012 ) {
            return false;
        } else if( u < 0x2016 ) {
            return true;
        } else if( u < 0x2018 || u == 0x201b || u == 0x201f ) {
            return false;
        } else if( u < 0x2023 || u == 0x2026 || u == 0x2030 ) {
            return true;
        } else if( u < 0x2039 ) {
            return false;
        } else if( u < 0x203b || u == 0x2044 ) {
            return true;
        } else if( u < 0x2070 ) {
            return false;
        } else if( u == 0x2070 ) {
            return true;
        } else if( u < 0x2074 ) {
            return false;
        } else if( u < 0x207b ) {
            return true;
        } else if( u < 0x207d ) {
            return false;
        } else if( u < 0x208a ) {
            return true;
        } else if( u < 0x208d ) {
            return false;
        } else if( u < 0x208f ) {
            return true;
        } else if( u < 0x20a1 ) {
            return false;
        } else if( u == 0x20a1 ) {
            return true;
        } else if( u < 0x20a3 ) {
            return false;
        } else if( u < 0x20a5 ) {
            return true;
        } else if( u < 0x20a7 ) {
            return false;
        } else if( u == 0x20a7 ) {
            return true;
        } else if( u < 0xe000 ) {
            // isSymbolCodepoint decides 0x20A8 to 0xDFFF with its fixed list. isPrivateUseGlyph
            // decides 0xE000 to 0xE19F with its exclusions.
            return isSymbolCodepoint( u );
        } else if( u < 0xe1a0 ) {
            return isPrivateUseGlyph( u );
        } else if( u < 0xe200 ) {
            return false;
        } else if( u < 0xe215 ) {
            return true;
        } else if( u < 0xe300 ) {
            return false;
        } else if( u < 0xe310 ) {
            return false;
        } else if( u < 0xe31a ) {
            return true;
        } else if( u < 0xe320 ) {
            return false;
        } else if( u < 0xe322 ) {
            return true;
        } else if( u < 0xefed ) {
            return false;
        } else if( u < 0xefef ) {
            return true;
        } else if( u < 0xeff1 ) {
            return false;
        } else if( u < 0xeff4 ) {
            return true;
        } else if( u < 0xeff5 ) {
            return false;
        } else if( u < 0xeff8 ) {
            return true;
        } else if( u < 0xf628 ) {
            return false;
        } else if( u < 0xf700 ) {
            return true;
        } else if( u < 0xf760 ) {
            return false;
        } else if( u < 0xf77b ) {
            return true;
        } else if( u < 0xf7a1 ) {
            return false;
        } else if( u < 0xf7a3 || u == 0xf7af ) {
            return true;
        } else if( u < 0xf7b4 ) {
            return false;
        } else if( u == 0xf7b4 ) {
            return true;
        } else if( u < 0xf7b8 ) {
            return false;
        } else if( u == 0xf7b8 ) {
            return true;
        } else if( u < 0xf7bf ) {
            return false;
        } else if( u == 0xf7bf ) {
            return true;
        } else if( u < 0xf7e0 ) {
            return false;
        } else if( u < 0xf800 ) {
            return true;
        } else if( u < 0xFB00 ) {
            // From 0xF800 to 0xFAFF the result is false. 0xFB00 to 0xFB05 give true, and anything
            // above 0xFB05 gives false.
            return false;
        } else if( u == 0xfb05 ) {
            return true;
        } else if( u < 0xFB00 ) {
            return false;
        } else if( u < 0xfb05 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks a char of the private use range 0xE000 - 0xE19F.
     * 
     * @param u the character code
     * @return false for some excluded codes, true otherwise
     */
    private static boolean isPrivateUseGlyph( int u ) {
        // isTextChar calls this only for 0xE000 to 0xE19F. Every code in that range is text except
        // the fourteen listed.
        switch( u ) {
            case 0xe0c2:
            case 0xe0c3:
            case 0xe0cf:
            case 0xe0d5:
            case 0xe0d7:
            case 0xe0d8:
            case 0xe102:
            case 0xe109:
            case 0xe10a:
            case 0xe10b:
            case 0xe10c:
            case 0xe10d:
            case 0xe10e:
            case 0xe10f: {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines whether the char is one of the listed letterlike symbols, arrows, math operators or dingbats.
     * 
     * @param u char to be checked, the range of codepoint values is 0x0000 - 0xffff
     * @return true, if the char is one of the listed symbols, false otherwise
     */
    private static boolean isSymbolCodepoint( int u ) {
        // isTextChar calls this only for 0xE000 to 0xE19F's lower neighbours, 0x20A8 to 0xDFFF, so
        // within that span a code is text only if it appears in one of the two lists. Splitting
        // the lists into two switches does not change the result.
        switch( u ) {
            case 0x2113:
            case 0x2116:
            case 0x2122:
            case 0x2126:
            case 0x212E:
            case 0x2153:
            case 0x2154:
            case 0x215B:
            case 0x215C:
            case 0x215D:
            case 0x215E:
            case 0x2190:
            case 0x2192:
            case 0x2202:
            case 0x2206:
            case 0x220F:
            case 0x2211:
            case 0x2212:
            case 0x2215: {
                return true;
            }
        }
        switch( u ) {
            case 0x2219:
            case 0x221A:
            case 0x221E:
            case 0x222B:
            case 0x2248:
            case 0x2260:
            case 0x2264:
            case 0x2265:
            case 0x25A0:
            case 0x25B6:
            case 0x25B7:
            case 0x25C0:
            case 0x25C1:
            case 0x25C6:
            case 0x25C9:
            case 0x25CA:
            case 0x2610:
            case 0x2611:
            case 0x2713:
            case 0x2733:
            case 0x2734:
            case 0x2766:
            case 0x2767:
            case 0x27A3: {
                return true;
            }
        }
        return false;
    }

    /**
     * isTextChar calls this for 0x1F00 to 0x1FFE. All codes there are text except the listed ones.
     */
    private static boolean isGreekExtendedChar( int u ) {
        switch( u ) {
            case 0x1f16:
            case 0x1f17:
            case 0x1f1e:
            case 0x1f1f:
            case 0x1f46:
            case 0x1f47:
            case 0x1f4e:
            case 0x1f4f:
            case 0x1f58:
            case 0x1f5a:
            case 0x1f5c:
            case 0x1f5e:
            case 0x1f7e:
            case 0x1f7f:
            case 0x1fb5:
            case 0x1fc0:
            case 0x1fc5:
            case 0x1fd4:
            case 0x1fd5:
            case 0x1fdc:
            case 0x1fef:
            case 0x1ff0:
            case 0x1ff1:
            case 0x1ff5:
            case 0x1ffd: {
                return false;
            }

        }
        return true;
    }

    /**
     * Determines whether the char is a CJK character.
     * 
     * @param u char to be checked, the range of codepoint values is 0x0000 - 0xffff
     * @return true, if the char belongs to the CJK character set, false otherwise
     */
    private static boolean isCjkChar( int u ) {
        // Only two ranges count: 0x1100 to 0x11FF, and every code from 0x3000 up. The second range
        // also takes in the private use area, so 0xE000 and 0xF041 count as CJK here.
        if( u < 0x1100 ) {
            return false;
        } else if( u < 0x1200 ) {
            return true;
        } else if( u < 0x3000 ) {
            return false;
        }
        return true;
    }

    /**
     * True when the lowercased family contains any key as a substring, so "Book Serif" and
     * "SansSerif Bold" both match. Null gives false.
     */
    static public boolean isStandardFamilyName( String family ) {
        if( family != null ) {
            for( int i = 0; i < STANDARD_FAMILIES.length; i++ ) {
                if( family.toLowerCase().contains( STANDARD_FAMILIES[i] ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same substring test against the longer list, so "Dialog" and "DialogInput" match here
     * but not in isStandardFamilyName.
     */
    static public boolean isExtendedFamilyName( String family ) {
        if( family != null ) {
            for( int i = 0; i < EXTENDED_FAMILIES.length; i++ ) {
                if( family.toLowerCase().contains( EXTENDED_FAMILIES[i] ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses case-sensitive substring and prefix tests. A name containing "code" qualifies only if
     * it also contains "bar", "128", "39" or "ean", and the three later tests are then not tried.
     * Example: "code128" gives true, "code" alone gives false, and "ean13" gives true through the
     * prefix test.
     */
    public static boolean isBarcodeFont( String pFontFamily ) {
        boolean b = false;
        if( pFontFamily != null ) {
            if( pFontFamily.indexOf( "code" ) != -1 ) {
                if( pFontFamily.indexOf( "bar" ) != -1 || pFontFamily.indexOf( "128" ) != -1
                    || pFontFamily.indexOf( "39" ) != -1 || pFontFamily.indexOf( "ean" ) != -1 ) {
                    b = true;
                }
            } else if( pFontFamily.startsWith( "ean" ) ) {
                b = true;
            } else if( pFontFamily.indexOf( "3 of 9" ) != -1 ) {
                b = true;
            } else if( pFontFamily.startsWith( "idautomation" ) ) {
                b = true;
            }
        }
        return b;
    }

    public static String normalizeFontName( String fontName ) {
        StringBuffer sb = null;
        // The buffer is created at the first char that needs replacing. A name with none of these
        // chars is therefore returned as the same instance, with no copy. Each replacement swaps
        // one char for one char, so buffer indexes stay aligned with fontName.
        for( int i = 0; i < fontName.length(); i++ ) {
            char ch = fontName.charAt( i );
            if( ch == SPACE_EN || ch == SPACE_EM || ch == SPACE_THIN ) {
                if( sb == null ) {
                    sb = new StringBuffer( fontName );
                }
                sb.setCharAt( i, ' ' );
            } else if( ch == MINUS_SIGN ) {
                if( sb == null ) {
                    sb = new StringBuffer( fontName );
                }
                sb.setCharAt( i, '-' );
            } else if( ch == FRACTION_SLASH ) {
                if( sb == null ) {
                    sb = new StringBuffer( fontName );
                }
                sb.setCharAt( i, '/' );
            }
        }
        if( sb != null ) {
            fontName = sb.toString();
        }
        return fontName;
    }

    /**
     * Returns the position of the first key found in array order. This differs from the index
     * scheme of getStandardFamilyIndex: here 0 means sans serif and 1 means serif. Example:
     * "SansSerif" gives 0, "Sans Serif" with a space misses "sansserif" and gives 1, and "Mono" or
     * null gives -1.
     */
    static public int indexOfStandardFamily( String family ) {
        int index = -1;
        if( family != null ) {
            String info = family.toLowerCase();
            for( int i = 0; i < STANDARD_FAMILIES.length; i++ ) {
                if( info.contains( STANDARD_FAMILIES[i] ) ) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
}
