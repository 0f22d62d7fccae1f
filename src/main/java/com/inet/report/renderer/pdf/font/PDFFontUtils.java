/*
 * Classifies font names and text for the PDF renderer. It maps a font name and flags to a family
 * id and then to one of the standard PDF Type 1 base font names, and maps flags to a font type
 * code. It also sorts a string into a character range id by testing each char against hand-built
 * code point tables. getLogicalRange is the entry point for range detection: it picks
 * getSymbolRange for the font named Symbol and getCharacterInterval otherwise, and both rest on
 * the private isLatinChar, isSymbolicChar, isEuropeanChar and canBeAnAsiaChar predicates. The
 * other helpers match names against fixed lowercase fragments or swap a few chars for ASCII ones.
 */
package com.inet.report.renderer.pdf.font;

import com.inet.report.config.font.FontUtils;

import java.awt.Font;

import javax.annotation.Nonnull;

public class PDFFontUtils {

    /**
     * replaceNotImplementedChars turns CH1, CH2 and CH3 into a plain space, MINUS2 into '-' and
     * SLASH into '/'.
     */
    private static char CH1 = 0x2002;

    private static char CH2 = 0x2003;

    private static char CH3 = 0x2009;

    /**
     * isLogicalName and getLogicalNameIndex test these in this order by substring, so 'sansserif'
     * must come before 'serif'; otherwise "SansSerif" would match at index 1 instead of 0.
     */
    private static final String[] LOGICAL_NAMES = new String[] { "sansserif", "serif", "monospaced" };

    /**
     * Wider list used by isJavaFontName; 'dialog' alone already matches any name containing
     * 'dialoginput'.
     */
    private static final String[] JAVA_NAMES = new String[] { "sansserif", "serif", "monospaced", "dialog", "dialoginput" };

    private static char MINUS2 = 0x2212;

    private static char SLASH = 0x2044;

    /**
     * Returns 3 for Symbol (any case) or when the flags are exactly 2, and 4 for ZapfDingbats.
     * Otherwise it returns 0, 1 or 2 from the family that FontUtils.getFontMapping reports for the
     * name; these are the ids getPDFType1Name switches on. fontname must not be null.
     */
    public static int getFontFamilyId( String fontname, long fontflags ) {
        if( fontname.equalsIgnoreCase( "Symbol" ) || fontflags == 2 ) {
            return 3;
        } else if( fontname.equalsIgnoreCase( "ZapfDingbats" ) ) {
            return 4;
        } else {
            String ff = FontUtils.getFontMapping( fontname );
            int id;
            if( ff.equalsIgnoreCase( "SERIF" ) ) {
                id = 0;
            } else if( ff.equalsIgnoreCase( "SANSSERIF" ) ) {
                id = 1;
            } else if( ff.equalsIgnoreCase( "MONOSPACED" ) ) {
                id = 2;
            } else {
                // A mapping that is none of the three known families gets 0, the same id as SERIF,
                // so it ends up as a Times face.
                id = 0;
            }
            return id;
        }
    }

    /**
     * Example: if the mapping for a name reports MONOSPACED, id 2 with Font.BOLD gives
     * "Courier-Bold"; a name equal to "Symbol" gives "Symbol" whatever the style.
     */
    public static String getPDFType1Name( String fontname, int style, long flags ) {
        return getPDFType1Name( getFontFamilyId( fontname, flags ), style );
    }

    private static String getPDFType1Name( int familyID, int style ) {
        // Keeps only the bold and italic bits, so extra style bits cannot push a bold or italic
        // request into a default branch; for example BOLD|ITALIC|8 becomes BOLD|ITALIC.
        style &= Font.BOLD | Font.ITALIC;
        // Families 3 and 4 ignore style; id 0 and any unknown id fall into the default Times
        // branch.
        switch( familyID ) {
            case 1:
                switch( style ) {
                    case Font.BOLD:
                        return "Helvetica-Bold";
                    case Font.ITALIC:
                        return "Helvetica-Oblique";
                    case Font.BOLD | Font.ITALIC:
                        return "Helvetica-BoldOblique";
                    default:
                        return "Helvetica";
                }
            case 2:
                switch( style ) {
                    case Font.BOLD:
                        return "Courier-Bold";
                    case Font.ITALIC:
                        return "Courier-Oblique";
                    case Font.BOLD | Font.ITALIC:
                        return "Courier-BoldOblique";
                    default:
                        return "Courier";
                }
            case 3:
                return "Symbol";
            case 4:
                return "ZapfDingbats";
            default:
                switch( style ) {
                    case Font.BOLD:
                        return "Times-Bold";
                    case Font.ITALIC:
                        return "Times-Italic";
                    case Font.BOLD | Font.ITALIC:
                        return "Times-BoldItalic";
                    default:
                        return "Times-Roman";
                }
        }
    }

    /**
     * Flag values 1 and 2 give 1, 4 gives 3, and any other value, including 0 or a combination
     * such as 3, gives 5. The long is narrowed to int before the switch.
     */
    public static int getFontType( long fontFlags ) {
        int flags = (int)fontFlags;
        int fonttype;
        switch( flags ) {
            case 1:
            case 2:
                fonttype = 1;
                break;
            case 4:
                fonttype = 3;
                break;
            default:
                fonttype = 5;
                break;
        }
        return fonttype;
    }

    /**
     * Only the exact, case-sensitive name "Symbol" selects the symbol ranges. getSymbolRange
     * returns 0 for null text, while getCharacterInterval expects non-null text.
     */
    public static int getLogicalRange( String str, String fontname ) {
        if( "Symbol".equals( fontname ) )
            return getSymbolRange( str );
        return getCharacterInterval( str );
    }

    // range ids: 1 = Latin, 2 = symbolic, 4 = other European, 8 = Asian
    private static int getCharacterInterval( @Nonnull String str ) {
        // Starts at 1, so empty or all-Latin text stays 1.
        int range_id = 1;
        // First pass: skip Latin chars, classify the string by the first non-Latin char only, and
        // stop. Example: for 'a' followed by 0x2211, 'a' is skipped and 0x2211 is symbolic, giving
        // 2.
        for( int i = 0; i < str.length(); i++ ) {
            char ch = str.charAt( i );
            if( isLatinChar( ch ) ) {
                continue;
            } else if( isSymbolicChar( ch ) ) {
                range_id = 2;
                break;
            } else if( isEuropeanChar( ch ) || !canBeAnAsiaChar( ch ) ) {
                range_id = 4;
                break;
            }
            // Reached only for a char that is not Latin, not symbolic and not European and passes
            // canBeAnAsiaChar, for example 0x4E00.
            range_id = 8;
            break;
        }
        // Second pass rechecks the whole string, Latin chars included, and settles on the first
        // non-symbolic char. For 'a' plus 0x2211 it finds 'a', which is European, so the result
        // drops to 4; a string made only of symbolic chars stays 2.
        if( range_id == 2 ) {
            for( int i = 0; i < str.length(); i++ ) {
                char ch = str.charAt( i );
                if( isSymbolicChar( ch ) )
                    continue;
                range_id = (!isEuropeanChar( ch ) && canBeAnAsiaChar( ch )) ? 8 : 4;
                break;
            }
        }
        // Third pass: one Asia-capable, non-European char anywhere raises 4 to 8, even when
        // everything else in the string is European.
        if( range_id == 4 ) {
            for( int i = 0; i < str.length(); i++ ) {
                char ch = str.charAt( i );
                if( !isEuropeanChar( ch ) && canBeAnAsiaChar( ch ) ) {
                    range_id = 8;
                    break;
                }
            }
        }
        return range_id;
    }

    /**
     * Only chars above 255 affect the result, so text without any, including the empty string,
     * returns 1.
     */
    private static int getSymbolRange( String str ) {
        if( str == null )
            return 0;

        // notsym stays true while every char above 255 seen so far is symbolic. isdbcs is tested
        // only from the first non-symbolic such char on, and it turns false at the first of those
        // chars that lies outside 0xF000 to 0xF0FF and that canBeAnAsiaChar rejects.
        boolean notsym, isiso, isdbcs;

        isdbcs = isiso = notsym = true;

        for( int i = 0; i < str.length(); i++ ) {
            char c = str.charAt( i );
            if( c > 255 ) {
                isiso = false;
                if( notsym && !isSymbolicChar( c ) )
                    notsym = false;
                if( !notsym && isdbcs && (c < 0xf000 || c > 0xf0ff) && !canBeAnAsiaChar( c ) )
                    isdbcs = false;
            }
        }

        // Priority order: no char above 255 gives 1, all of them symbolic gives 2, otherwise 8 if
        // every checked char qualified, else 4.
        if( isiso )
            return 1;
        if( notsym )
            return 2;
        if( isdbcs )
            return 8;
        return 4;
    }

    /**
     * Thresholds ascend, so each 'ch < X returns false' step covers the gap below the next
     * accepted code point; for example 0x0151 stops at the second test and is not Latin, while
     * 0x0152 is.
     */
    private static boolean isLatinChar( int ch ) {
        if( ch < 0x0100 )
            return true;
        if( ch < 0x0152 )
            return false;
        if( ch < 0x0154 || 0x0160 <= ch && ch < 0x0162 || ch == 0x0192 || ch == 0x02c6 || ch == 0x02dc )
            return true;
        if( ch < 0x2002 )
            return false;
        if( ch < 0x2004 || ch == 0x2009 || 0x2013 <= ch && ch < 0x2015 || 0x2018 <= ch && ch < 0x201b || 0x201c <= ch && ch < 0x201f || 0x2021 <= ch && ch < 0x2023 || ch == 0x2026 || ch == 0x2030 || 0x2039 <= ch && ch < 0x203b || ch == 0x2044 )
            return true;
        if( ch < 0x20ac )
            return false;
        if( ch == 0x20ac || ch == 0x2122 || ch == 0x2212 || ch == 0xfffc || ch == 0xfffd )
            return true;

        return false;
    }

    /**
     * Below 0x3F every char counts as symbolic, control chars, space and digits included, except
     * 0x22, 0x24 and 0x27. From 0x3F to 0x7A only 0x5B, 0x5D and 0x5F do, and 0x7B to 0x7E all do.
     */
    private static boolean isSymbolicChar( int ch ) {
        if( ch <= 0x00f7 ) {
            if( ch < 0x003f ) {
                switch( ch ) {
                    case 0x0022:
                    case 0x0024:
                    case 0x0027:
                        return false;
                    default:
                        return true;
                }
            }
            if( ch <= 0x007a ) {
                switch( ch ) {
                    case 0x005b:
                    case 0x005d:
                    case 0x005f:
                        return true;
                    default:
                        return false;
                }
            }
            if( ch <= 0x007e )
                return true;
            switch( ch ) {
                case 0x00a9:
                case 0x00ac:
                case 0x00ae:
                case 0x00b0:
                case 0x00b1:
                case 0x00d7:
                case 0x00f7:
                    return true;
                default:
                    return false;
            }
        }
        // From 0xF8 to 0x390 nothing is symbolic; 0x391 to 0x3D6 are symbolic except the listed
        // holes.
        if( ch < 0x2190 ) {
            if( ch <= 0x0390 )
                return false;
            if( ch <= 0x03d6 ) {
                switch( ch ) {
                    case 0x03a2:
                    case 0x03aa:
                    case 0x03ab:
                    case 0x03ac:
                    case 0x03ad:
                    case 0x03ae:
                    case 0x03af:
                    case 0x03b0:
                    case 0x03ca:
                    case 0x03cb:
                    case 0x03cc:
                    case 0x03cd:
                    case 0x03ce:
                    case 0x03cf:
                    case 0x03d0:
                    case 0x03d1:
                    case 0x03d3:
                    case 0x03d4:
                        return false;
                    default:
                        return true;
                }
            }
            switch( ch ) {
                case 0x2013:
                case 0x2014:
                case 0x2015:
                case 0x2026:
                case 0x2032:
                case 0x2033:
                case 0x2044:
                case 0x20d2:
                case 0x2122:
                case 0x2135:
                    return true;
                default:
                    return false;
            }
        }
        // Inside this block the runs 0x2190 to 0x2194, 0x21D0 to 0x21D4, 0x2227 to 0x222B and
        // 0x2282 to 0x2287 (without 0x2285) are symbolic, and so is 0x2200 to 0x2209 without its
        // two holes.
        if( ch <= 0x2287 ) {
            if( ch <= 0x2194 )
                return true;
            if( ch < 0x21d0 )
                return false;
            if( ch <= 0x21d4 )
                return true;
            if( ch < 0x2200 )
                return false;
            if( ch <= 0x2209 ) {
                switch( ch ) {
                    case 0x2201:
                    case 0x2204:
                        return false;
                    default:
                        return true;
                }
            }
            if( ch < 0x2227 ) {
                switch( ch ) {
                    case 0x220d:
                    case 0x220f:
                    case 0x2211:
                    case 0x2212:
                    case 0x2219:
                    case 0x221a:
                    case 0x221d:
                    case 0x221e:
                    case 0x2220:
                        return true;
                    default:
                        return false;
                }
            }
            if( ch <= 0x222b )
                return true;
            if( ch < 0x2282 ) {
                switch( ch ) {
                    case 0x2234:
                    case 0x2245:
                    case 0x2248:
                    case 0x2260:
                    case 0x2261:
                    case 0x2265:
                    case 0x227c:
                        return true;
                    default:
                        return false;
                }
            }
            if( ch == 0x2285 )
                return false;
            return true;
        }
        // Above 0x2287 only the listed code points count, and nothing from 0x2666 up is symbolic.
        if( ch < 0x2666 ) {
            switch( ch ) {
                case 0x2295:
                case 0x2297:
                case 0x22a5:
                case 0x22c5:
                case 0x2329:
                case 0x232a:
                case 0x2500:
                case 0x25c6:
                case 0x25ca:
                case 0x2660:
                case 0x2663:
                case 0x2665:
                    return true;
            }
        }
        return false;
    }

    /**
     * Like isLatinChar, this is a chain of ascending thresholds in which each test decides the gap
     * up to the next one. Every value below 0x7E returns true before FontUtils.isEudcChar is
     * consulted, and that check can only make a char non-European.
     */
    private static boolean isEuropeanChar( int ch ) {
        if( ch < 0x007e )
            return true;

        if( FontUtils.isEudcChar( (char)ch ) )
            return false;
        if( ch < 0x00a0 )
            return false;
        if( ch < 0x0180 )
            return true;
        if( ch < 0x01a0 ) {
            return ch == 0x0192;
        }
        if( ch < 0x01b1 )
            return true;
        if( ch < 0x01c7 )
            return false;
        if( ch < 0x01cd )
            return true;
        if( ch < 0x01fa )
            return false;
        if( ch < 0x0200 )
            return true;
        if( ch < 0x0218 )
            return false;
        if( ch < 0x021e )
            return true;
        if( ch < 0x0232 )
            return false;
        if( ch < 0x0234 )
            return true;
        if( ch < 0x02c6 )
            return false;
        if( ch < 0x02c8 || ch == 0x02c9 )
            return true;
        if( ch < 0x02d8 )
            return false;
        if( ch < 0x02de || ch == 0x037e )
            return true;
        if( ch < 0x0384 || ch == 0x03cf )
            return false;
        if( ch < 0x03d2 )
            return true;
        if( ch < 0x03d5 )
            return false;
        if( ch < 0x03d7 || ch == 0x03da || ch == 0x03dc )
            return true;
        if( ch < 0x03dd || ch == 0x03df )
            return false;
        if( ch < 0x03e1 )
            return true;
        if( ch < 0x03f0 )
            return false;
        if( ch == 0x03f0 )
            return true;
        if( ch < 0x0401 )
            return false;
        if( ch < 0x0460 )
            return true;
        if( ch < 0x0462 )
            return false;
        if( ch < 0x0464 )
            return true;
        if( ch < 0x0472 )
            return false;
        if( ch < 0x0476 )
            return true;
        if( ch < 0x0490 )
            return false;
        if( ch < 0x0492 || ch == 0x04c0 || ch == 0x04d9 )
            return true;
        if( ch < 0x1e80 )
            return false;
        if( ch < 0x1e86 )
            return true;
        if( ch < 0x1ea0 )
            return false;
        if( ch < 0x1ef9 )
            return true;
        if( ch < 0x1f00 )
            return false;
        // 0x1F00 to 0x1FFE are handed to checkInterval7936TO8190, which accepts everything except
        // its listed holes.
        if( ch < 0x1fff )
            return checkInterval7936TO8190( ch );
        if( ch == 0x2010 )
            return true;
        if( ch < 0x2012 )
            return false;
        if( ch < 0x2016 )
            return true;
        if( ch < 0x2018 || ch == 0x201b || ch == 0x201f )
            return false;
        if( ch < 0x2023 || ch == 0x2026 || ch == 0x2030 )
            return true;
        if( ch < 0x2039 )
            return false;
        if( ch < 0x203b || ch == 0x2044 )
            return true;
        if( ch < 0x2070 )
            return false;
        if( ch == 0x2070 )
            return true;
        if( ch < 0x2074 )
            return false;
        if( ch < 0x207b )
            return true;
        if( ch < 0x207d )
            return false;
        if( ch < 0x208a )
            return true;
        if( ch < 0x208d )
            return false;
        if( ch < 0x208f )
            return true;
        if( ch < 0x20a1 )
            return false;
        if( ch == 0x20a1 )
            return true;
        if( ch < 0x20a3 )
            return false;
        if( ch < 0x20a5 )
            return true;
        if( ch < 0x20a7 )
            return false;
        if( ch == 0x20a7 )
            return true;
        // For 0x20A8 to 0xDFFF only the code points listed in checkInterval8360TO57343 are
        // European, so 0x4E00 is not.
        if( ch < 0xe000 )
            return checkInterval8360TO57343( ch );
        // 0xE000 to 0xE19F are European except for the holes in checkInterval57344TO57759.
        if( ch < 0xe1a0 )
            return checkInterval57344TO57759( ch );
        if( ch < 0xe200 )
            return false;
        if( ch < 0xe215 )
            return true;
        if( ch < 0xe300 )
            return false;
        if( ch < 0xe310 )
            return false;
        if( ch < 0xe31a )
            return true;
        if( ch < 0xe320 )
            return false;
        if( ch < 0xe322 )
            return true;
        if( ch < 0xefed )
            return false;
        if( ch < 0xefef )
            return true;
        if( ch < 0xeff1 )
            return false;
        if( ch < 0xeff4 )
            return true;
        if( ch < 0xeff5 )
            return false;
        if( ch < 0xeff8 )
            return true;
        if( ch < 0xf628 )
            return false;
        if( ch < 0xf700 )
            return true;
        if( ch < 0xf760 )
            return false;
        if( ch < 0xf77b )
            return true;
        if( ch < 0xf7a1 )
            return false;
        if( ch < 0xf7a3 || ch == 0xf7af )
            return true;
        if( ch < 0xf7b4 )
            return false;
        if( ch == 0xf7b4 )
            return true;
        if( ch < 0xf7b8 )
            return false;
        if( ch == 0xf7b8 )
            return true;
        if( ch < 0xf7bf )
            return false;
        if( ch == 0xf7bf )
            return true;
        if( ch < 0xf7e0 )
            return false;
        if( ch < 0xf800 )
            return true;
        // From 0xFB00 through 0xFB05 the result is true; everything above 0xFB05 is false.
        if( ch < 0xfb00 )
            return false;
        if( ch == 0xfb05 )
            return true;
        if( ch < 0xfb00 )
            return false;
        if( ch < 0xfb05 )
            return true;
        return false;
    }

    /**
     * Called for 0xE000 to 0xE19F; returns true for every code point except the listed ones.
     */
    private static boolean checkInterval57344TO57759( int ch ) {
        switch( ch ) {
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
            case 0xe10f:
                return false;
        }
        return true;
    }

    /**
     * Called for 0x20A8 to 0xDFFF. The split at 0x2219 sends each value to one of the two
     * switches, and both return true only for the code points they list.
     */
    private static boolean checkInterval8360TO57343( int ch ) {
        if( ch < 0x2219 ) {
            switch( ch ) {
                case 0x2113:
                case 0x2116:
                case 0x2122:
                case 0x2126:
                case 0x212e:
                case 0x2153:
                case 0x2154:
                case 0x215b:
                case 0x215c:
                case 0x215d:
                case 0x215e:
                case 0x2190:
                case 0x2192:
                case 0x2202:
                case 0x2206:
                case 0x220f:
                case 0x2211:
                case 0x2212:
                case 0x2215:
                    return true;
            }
        } else {
            switch( ch ) {
                case 0x2219:
                case 0x221a:
                case 0x221e:
                case 0x222b:
                case 0x2248:
                case 0x2260:
                case 0x2264:
                case 0x2265:
                case 0x25a0:
                case 0x25b6:
                case 0x25b7:
                case 0x25c0:
                case 0x25c1:
                case 0x25c6:
                case 0x25c9:
                case 0x25ca:
                case 0x2610:
                case 0x2611:
                case 0x2713:
                case 0x2733:
                case 0x2734:
                case 0x2766:
                case 0x2767:
                case 0x27a3:
                    return true;
            }
        }
        return false;
    }

    /**
     * Called for 0x1F00 to 0x1FFE; the split at 0x1FB5 chooses which hole list applies, and every
     * other code point returns true.
     */
    private static boolean checkInterval7936TO8190( int ch ) {
        if( ch < 0x1fb5 ) {
            switch( ch ) {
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
                    return false;
            }
        } else {
            switch( ch ) {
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
                case 0x1ffd:
                    return false;
            }
        }
        return true;
    }

    /**
     * True for 0x1100 to 0x11FF and for everything from 0x3000 up, which also covers the 0xE000
     * and 0xF000 areas; so both 0x3000 and 0xF020 qualify, while 0x2FFF does not.
     */
    private static boolean canBeAnAsiaChar( int ch ) {

        if( ch < 0x1100 ) {
            return false;
        }
        if( ch < 0x1200 ) {
            return true;
        }
        if( ch < 0x3000 ) {
            return false;
        }
        return true;
    }

    /**
     * Matches substrings of the lowercased name, so "Noto Serif" or "SansSerif.bold" count as
     * logical; null returns false.
     */
    public static boolean isLogicalName( String name ) {
        if( name == null ) {
            return false;
        }
        for( int i = 0; i < LOGICAL_NAMES.length; i++ ) {
            if( name.toLowerCase().contains( LOGICAL_NAMES[i] ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same matching as isLogicalName, applied to the wider JAVA_NAMES list.
     */
    public static boolean isJavaFontName( String name ) {
        if( name == null ) {
            return false;
        }
        for( int i = 0; i < JAVA_NAMES.length; i++ ) {
            if( name.toLowerCase().contains( JAVA_NAMES[i] ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matching is case-sensitive against lowercase fragments: "code 128" and "ean13" return true,
     * but "Code 128" returns false. A name that contains 'code' but none of its four follow-up
     * fragments, such as "code 3 of 9", returns false without reaching the later branches.
     */
    public static boolean isBarcode( String fontName ) {
        if( fontName != null ) {
            if( fontName.contains( "code" ) ) {
                if( fontName.contains( "bar" ) ) {
                    return true;
                } else if( fontName.contains( "128" ) ) {
                    return true;
                } else if( fontName.contains( "39" ) ) {
                    return true;
                } else if( fontName.contains( "ean" ) ) {
                    return true;
                }
            } else if( fontName.startsWith( "ean" ) ) {
                return true;
            } else if( fontName.contains( "3 of 9" ) ) {
                return true;
            } else if( fontName.startsWith( "idautomation" ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the label into a buffer only at the first char that must change, so text without
     * these chars comes back as the same String instance. Each replacement is one for one, which
     * keeps the length; for example '1', MINUS2, '2' becomes "1-2". A null label throws
     * NullPointerException.
     */
    public static String replaceNotImplementedChars( String label ) {
        StringBuffer sb = null;
        for( int i = 0; i < label.length(); i++ ) {
            char ch = label.charAt( i );
            if( ch == CH1 || ch == CH2 || ch == CH3 ) {
                if( sb == null ) {
                    sb = new StringBuffer( label );
                }
                sb.setCharAt( i, ' ' );
            } else if( ch == MINUS2 ) {
                if( sb == null ) {
                    sb = new StringBuffer( label );
                }
                sb.setCharAt( i, '-' );
            } else if( ch == SLASH ) {
                if( sb == null ) {
                    sb = new StringBuffer( label );
                }
                sb.setCharAt( i, '/' );
            }
        }
        if( sb != null ) {
            label = sb.toString();
        }
        return label;
    }

    /**
     * Returns the LOGICAL_NAMES index of the first fragment the lowercased name contains, or -1
     * for null or no match. "SansSerif" gives 0 because 'sansserif' is tested before 'serif',
     * "Serif" gives 1 and "Monospaced" gives 2.
     */
    public static int getLogicalNameIndex( String name ) {
        if( name == null ) {
            return -1;
        }
        String lower = name.toLowerCase();
        for( int i = 0; i < LOGICAL_NAMES.length; i++ ) {
            if( lower.contains( LOGICAL_NAMES[i] ) ) {
                return i;
            }
        }

        return -1;
    }
}
