package com.inet.report.renderer.pdf.font;

import com.inet.font.FontUtils;

import java.awt.Font;

import javax.annotation.Nonnull;

/**
 * Helper methods for mapping fonts to the PDF standard fonts and for detecting the charset type of text.
 */
public class FontNames {

    /** known families that have an equivalent pdf font. */
    private static final String[] STANDARD_FAMILIES = new String[] { "sansserif", "serif", "monospaced" };

    /** known families that have an equivalent pdf font. */
    private static final String[] EXTENDED_FAMILIES = new String[] { "sansserif", "serif", "monospaced", "dialog", "dialoginput" };

    /**
     * Get the font family for a ttf based font name.
     * 
     * @param fontName font name
     * @param flags The font flags.
     * @return the font family.
     */
    public static int getFontFamily( String fontName, long flags ) {
        int type = 0;
        // Flags value 2 forces the Symbol family whatever the name is.
        if( fontName.equalsIgnoreCase( "Symbol" ) || ( flags == 2 ) ) {
            type = 3;
        } else if( fontName.equalsIgnoreCase( "ZapfDingbats" ) ) {
            type = 4;
        } else {
            // Other names are reduced to a generic family class first; a name matching no class
            // keeps type 0, the serif family.
            fontName = FontUtils.normalizeFamilyClass( fontName );
            if( fontName.equalsIgnoreCase( "SERIF" ) ) {
                type = 0;
            } else if( fontName.equalsIgnoreCase( "SANSSERIF" ) ) {
                type = 1;
            } else if( fontName.equalsIgnoreCase( "MONOSPACED" ) ) {
                type = 2;
            }
        }
        return type;
    }

    /**
     * Get the complete font name defining the font family and the style.
     * 
     * @param fontName font name
     * @param style The font style.
     * @param flags The font flag.
     * @return The name.
     * @see java.awt.Font
     */
    public static String getStandardFontName( String fontName, int style, long flags ) {
        return buildStandardFontName( getFontFamily( fontName, flags ), style );
    }

    /**
     * Build the pdf version of the font name.
     * 
     * @param family The family.
     * @param style The font style.
     * @return The name.
     */
    private static String buildStandardFontName( int family, int style ) {
        String result;
        // Only the bold and italic bits are kept, so the inner switches see only the four style
        // combinations.
        style = style & 3;
        switch( family ) {
        // Unknown family numbers fall through to the Times group, and unknown styles to the plain
        // variant.
        default:
        case 0: // rm
            switch( style ) {
            default:
            case Font.PLAIN:
                result = "Times-Roman";
                break;
            case Font.BOLD:
                result = "Times-Bold";
                break;
            case Font.ITALIC:
                result = "Times-Italic";
                break;
            case Font.BOLD | Font.ITALIC:
                result = "Times-BoldItalic";
                break;
            }
            break;
        case 1: // ss
            switch( style ) {
            default:
            case Font.PLAIN:
                result = "Helvetica";
                break;
            case Font.BOLD:
                result = "Helvetica-Bold";
                break;
            case Font.ITALIC:
                result = "Helvetica-Oblique";
                break;
            case Font.BOLD | Font.ITALIC:
                result = "Helvetica-BoldOblique";
                break;
            }
            break;
        case 2: // mono
            switch( style ) {
            default:
            case Font.PLAIN:
                result = "Courier";
                break;
            case Font.BOLD:
                result = "Courier-Bold";
                break;
            case Font.ITALIC:
                result = "Courier-Oblique";
                break;
            case Font.BOLD | Font.ITALIC:
                result = "Courier-BoldOblique";
                break;
            }
            break;
        case 3: // Symbol
            result = "Symbol";
            break;
        case 4: // ZapfDingbats
            result = "ZapfDingbats";
            break;
        }
        return result;
    }

    /**
     * Get the font flag from the font flags.
     * 
     * @param fontFlags internal font flags
     * @return the pdf font flag.
     */
    public static int getFontFlagCategory( long fontFlags ) {
        // Plain and any combination other than bold alone, italic alone or 0x4 map to 5; bold
        // alone or italic alone map to 1, and 0x4 maps to 3.
        switch( (int)fontFlags ) {
        case Font.PLAIN:
            return 5;
        case Font.BOLD:
        case Font.ITALIC:
            return 1;
        case 0x4:
            return 3;
        default:
            return 5;
        }
    }

    /**
     * Detects the charset type of the given text.
     * @param value the text
     * @param pdfTtfFontName the pdf font name
     * @return the charset type
     */
    public static int getCharsetType( String value, String pdfTtfFontName ) {
        int detectedCharset = 0;
        // Only the exact name "Symbol" uses the symbol detection; every other font goes through
        // the text detection.
        if( "Symbol".equals( pdfTtfFontName ) ) {
            detectedCharset = getSymbolCharsetType( value );
        } else {
            detectedCharset = getTextCharsetType( value );
        }
        return detectedCharset;
    }
    
    /**
     * Detects the charset type of a text for a non symbol font.
     * 
     * @param name the string to check.
     * @return the charset type
     */
    private static int getTextCharsetType( @Nonnull String name ) {
        // Results are 1 when every character is skipped or the string is empty, 2 for symbol text,
        // 4 for other text and 8 for CJK text.
        int detectedCharset = 1; // determine the possible charset
        int i;
        int length = name.length();

        // step 1: the first character outside of the ANSI range decides
        for( i = 0; i < length; i++ ) {
            char ch = name.charAt( i );
            if( isSpaceLike( ch ) ) {
                continue;
            } else if( isSymbolChar( ch ) ) {
                detectedCharset = 2;
                break;
            } else if( !isLatinChar( ch ) && isCjkChar( ch ) ) {
                detectedCharset = 8;
                break;
            } else {
                detectedCharset = 4;
                break;
            }
        }

        // step 2: check the whole string, but only if we found a symbol character before
        if( detectedCharset == 2 ) {
            for( i = 0; i < length; i++ ) {
                char ch = name.charAt( i );
                if( isSymbolChar( ch ) ) {
                    continue;
                } else if( !isLatinChar( ch ) && isCjkChar( ch ) ) {
                    detectedCharset = 8;
                    break;
                } else {
                    detectedCharset = 4;
                    break;
                }
            }
        }

        // step 3: any CJK character in the string switches to the CJK type
        if( detectedCharset == 4 ) {
            for( i = 0; i < length; i++ ) {
                char ch = name.charAt( i );
                if( isLatinChar( ch ) ) {
                    continue;
                } else if( isCjkChar( ch ) ) {
                    detectedCharset = 8;
                    break;
                }
            }
        }
        return detectedCharset;
    }
    
    /**
     * Detects the charset type of a text for the Symbol font.
     * 
     * @param name the string to check.
     * @return the charset type, 0 for null
     */
    private static int getSymbolCharsetType( String name ) {
        // A null string yields 0; only this method guards against null, and the text detection
        // expects a non-null value.
        if( name == null ) {
            return 0;
        }

        boolean ansi = true;
        boolean symbol = true;
        boolean special = true;
        // Characters up to 0xff never change any flag, so a string that is entirely Latin-1 or
        // empty returns 1.
        for( int i = 0; i < name.length(); i++ ) {
            char ch = name.charAt( i );
            if( ch > 0xff ) {
                ansi = false;
                if( symbol && !isSymbolChar( ch ) ) {
                    symbol = false;
                }
                //check for private characters
                if( !symbol && special && ( ch < 0xf000 || ch > 0xf0ff ) && !isCjkChar( ch ) ) {
                    special = false;
                }
            }
        }
        if( ansi ) {
            return 1;
        } else if( symbol ) {
            return 2;
        } else if( special ) {
            return 8;
        } else {
            return 4;
        }
    }

    /**
     * Returns true if the given character is in the ANSI range that is skipped when detecting the charset.
     * 
     * @param ch character to check
     * @return true if the character is in the skipped range
     */
    private static boolean isSpaceLike( int ch ) {
        // Everything below 256 counts as skipped. Above that, the ranges are checked in ascending
        // order, so each branch may assume all lower branches failed.
        if( ch < 256 ) {
            return true;
        } else if( ch < 338 ) {
            return false;
        } else if( ch < 340 ) {
            return true; // Œ œ (338)
        } else if( ch < 352 ) {
            return false;
        } else if( ch < 354 ) {
            return true; // Š š (352)
        } else if( ch < 402 ) {
            return false;
        } else if( ch == 402 ) {
            return true; // ƒ(402)
        } else if( ch < 710 ) {
            return false;
        } else if( ch == 710 ) {
            return true; // ˆ(710)
        } else if( ch < 732 ) {
            return false;
        } else if( ch == 732 ) {
            return true; // ˜(732)
        } else if( ch < 8194 ) {
            return false;
        } else if( ch < 8196 ) {
            return true; // EN SPACE(8194)
        } else if( ch < 8201 ) {
            return false;
        } else if( ch == 8201 ) {
            return true; // THIN SPACE(8201)
        } else if( ch < 8211 ) {
            return false;
        } else if( ch < 8213 ) {
            return true; // – —(8211)
        } else if( ch < 8216 ) {
            return false;
        } else if( ch < 8219 ) {
            return true; // ‘(8216)
        } else if( ch < 8220 ) {
            return false;
        } else if( ch < 8223 ) {
            return true; // “(8220)
        } else if( ch < 8225 ) {
            return false;
        } else if( ch < 8227 ) {
            return true; // ‡(8225)
        } else if( ch < 8230 ) {
            return false;
        } else if( ch == 8230 ) {
            return true; // …(8230)
        } else if( ch < 8240 ) {
            return false;
        } else if( ch == 8240 ) {
            return true; // ‰(8240)
        } else if( ch < 8249 ) {
            return false;
        } else if( ch < 8251 ) {
            return true; // ‹(8249)
        } else if( ch < 8260 ) {
            return false;
        } else if( ch == 8260 ) {
            return true; // ⁄(8260)
        } else if( ch < 8364 ) {
            return false;
        } else if( ch == 8364 ) {
            return true; // €
        } else if( ch < 8482 ) {
            return false;
        } else if( ch == 8482 ) {
            return true; // ™
        } else if( ch == 0x2212 ) {
            return true; // MINUS SIGN
        } else if( ch == 0xFFFC || ch == 0xFFFD ) {
            return true; // OBJECT REPLACEMENT CHARACTER, REPLACEMENT CHARACTER
        } else {
            return false;
        }
    }

    /**
     * Returns true if given character should be treated as a symbol character.
     * 
     * @param ch unicode value of character to check
     * @return true if given character should be treated as a symbol character.
     */
    private static boolean isSymbolChar( int ch ) {
        // The ranges are checked in ascending order; ASCII punctuation below 63 counts as a symbol
        // except '$' and the quote characters.
        if( ch <= 247 ) {
            if( ch < 63 ) {
                switch( ch ) {
                case '$':
                case '\'':
                case '\"':
                    return false;
                default:
                    return true;
                }
            } else if( ch <= 122 ) {
                switch( ch ) {
                case '[':
                case '_':
                case ']':
                    return true;
                default:
                    return false;
                }
            } else if( ch <= 126 ) {
                return true; // ~
            } else {
                switch( ch ) {
                case 169: // ©(169)
                case 172: // ¬(172)
                case 174: // ®(174)
                case 176: // °(176)
                case 177: // ±(177)
                case 215: // ×(215)
                case 247: // ÷(247)
                    return true;
                default:
                    return false;
                }
            }
        } else if( ch < 8592 ) {
            // Code points 248 to 912, including Latin Extended and the start of Greek, are never
            // symbol characters.
            if( ch <= 912 ) {
                return false;
            } else if( ch <= 982 ) {
                switch( ch ) {
                case 930:
                case 938:
                case 939:
                case 940:
                case 941:
                case 942:
                case 943:
                case 944:
                case 970:
                case 971:
                case 972:
                case 973:
                case 974:
                case 975:
                case 976:
                case 977:
                case 979:
                case 980:
                    return false;
                default:
                    return true;
                }
            } else {
                switch( ch ) {
                case 8211:
                case 8212:
                case 8213:
                case 8230:
                case 8242:
                case 8243:
                case 8260:
                case 8402:
                case 8482:
                case 8501:
                    return true;
                default:
                    return false;
                }
            }
        } else if( ch <= 8839 ) {
            if( ch <= 8596 ) {
                return true;
            } else if( ch < 8656 ) {
                return false;
            } else if( ch <= 8660 ) {
                return true;
            } else if( ch < 8704 ) {
                return false;
            } else if( ch <= 8713 ) {
                switch( ch ) {
                case 8705:
                case 8708:
                    return false;
                default:
                    return true;
                }
            } else if( ch < 8743 ) {
                switch( ch ) {
                case 8717:
                case 8719:
                case 8721:
                case 8722:
                case 8729:
                case 8730:
                case 8733:
                case 8734:
                case 8736:
                    return true;
                default:
                    return false;
                }
            } else if( ch <= 8747 ) {
                return true;
            } else if( ch < 8834 ) {
                switch( ch ) {
                case 8756:
                case 8773:
                case 8776:
                case 8800:
                case 8801:
                case 8805:
                case 8828:
                    return true;
                default:
                    return false;
                }
            } else if( ch == 8837 ) {
                return false;
            } else {
                return true;
            }
        } else if( ch < 9830 ) {
            switch( ch ) {
            case 8853:
            case 8855:
            case 8869:
            case 8901:
            case 9001:
            case 9002:
            case 9472:
            case 9670:
            case 9674:
            case 9824:
            case 9827:
            case 9829:
                return true;
            default:
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true if given character is treated as a latin character.
     * 
     * @param bstX character to check
     * @return true if it is treated as a latin character
     */
    private static boolean isLatinChar( int bstX ) {
        // Codes below 126 return early; code 126 itself is checked against the private or CJK test
        // and then fails the below 160 check.
        if( bstX < 126 ) {
            return true; // early return for common latin character
        } else if( FontUtils.isPrivateOrCjk( (char)bstX ) ) {
            return false; // early return for CJK character
        }

        if( bstX < 160 ) {
            return false;
        } else if( bstX < 384 ) {
            // Latin-1 Supplement, Latin Extended-A
            return true;
        } else if( bstX < 416 ) {
            if( bstX == 402 ) {
                return true; // FLORIN
            } else {
                return false;
            }
        } else if( bstX < 433 ) {
            return true;
        } else if( bstX < 455 ) {
            return false;
        } else if( bstX < 461 ) {
            return true;
        } else if( bstX < 506 ) {
            return false;
        } else if( bstX < 512 ) {
            return true;
        } else if( bstX < 536 ) {
            return false;
        } else if( bstX < 542 ) {
            return true;
        } else if( bstX < 562 ) {
            return false;
        } else if( bstX < 564 ) {
            return true;
        } else if( bstX < 710 ) {
            return false;
        } else if( bstX < 712 || bstX == 713 ) {
            return true;
        } else if( bstX < 728 ) {
            return false;
        } else if( bstX < 734 ) {
            return true;
        } else if( bstX == 894 ) {
            return true;
        } else if( bstX < 900 || bstX == 975 ) {
            return false;
        } else if( bstX < 978 ) {
            // Greek
            return true;
        } else if( bstX < 981 ) {
            return false;
        } else if( bstX < 983 || bstX == 986 ) {
            return true;
        } else if( bstX == 988 ) {
            return true;
        } else if( bstX < 989 || bstX == 991 ) {
            return false;
        } else if( bstX < 993 ) {
            return true;
        } else if( bstX < 1008 ) {
            return false;
        } else if( bstX == 1008 ) {
            return true;
        } else if( bstX < 1025 ) {
            return false;
        } else if( bstX < 1120 ) {
            // Cyrillic
            return true;
        } else if( bstX < 1122 ) {
            return false;
        } else if( bstX < 1124 ) {
            return true;
        } else if( bstX < 1138 ) {
            return false;
        } else if( bstX < 1142 ) {
            return true;
        } else if( bstX < 1168 ) {
            return false;
        } else if( bstX < 1170 || bstX == 1216 || bstX == 1241 ) {
            return true;
        } else if( bstX < 7808 ) {
            return false;
        } else if( bstX < 7814 ) {
            return true;
        } else if( bstX < 7840 ) {
            return false;
        } else if( bstX < 7929 ) {
            return true;
        } else if( bstX < 7936 ) {
            return false;
        } else if( bstX < 8191 ) {
            // Greek Extended
            return isGreekPolytonic( bstX );
        } else if( bstX == 8208 ) {
            return true;
        } else if( bstX < 8210 ) {
            return false;
        } else if( bstX < 8214 ) {
            return true;
        } else if( bstX < 8216 || bstX == 8219 || bstX == 8223 ) {
            return false;
        } else if( bstX < 8227 || bstX == 8230 || bstX == 8240 ) {
            return true;
        } else if( bstX < 8249 ) {
            return false;
        } else if( bstX < 8251 || bstX == 8260 ) {
            return true;
        } else if( bstX < 8304 ) {
            return false;
        } else if( bstX == 8304 ) {
            return true;
        } else if( bstX < 8308 ) {
            return false;
        } else if( bstX < 8315 ) {
            return true;
        } else if( bstX < 8317 ) {
            return false;
        } else if( bstX < 8330 ) {
            return true;
        } else if( bstX < 8333 ) {
            return false;
        } else if( bstX < 8335 ) {
            return true;
        } else if( bstX < 8353 ) {
            return false;
        } else if( bstX == 8353 ) {
            return true;
        } else if( bstX < 8355 ) {
            return false;
        } else if( bstX < 8357 ) {
            return true;
        } else if( bstX < 8359 ) {
            return false;
        } else if( bstX == 8359 ) {
            return true;
        } else if( bstX < 57344 ) {
            // Characters from 8360 up to the private use area are latin only when listed in
            // isLatinSymbolChar.
            return isLatinSymbolChar( bstX );
        } else if( bstX < 57760 ) {
            // private use area
            return isLatinPrivateUseChar( bstX );
        } else if( bstX < 57856 ) {
            return false;
        } else if( bstX < 57877 ) {
            return true;
        } else if( bstX < 58112 ) {
            return false;
        } else if( bstX < 58128 ) {
            return false;
        } else if( bstX < 58138 ) {
            return true;
        } else if( bstX < 58144 ) {
            return false;
        } else if( bstX < 58146 ) {
            return true;
        } else if( bstX < 61421 ) {
            return false;
        } else if( bstX < 61423 ) {
            return true;
        } else if( bstX < 61425 ) {
            return false;
        } else if( bstX < 61428 ) {
            return true;
        } else if( bstX < 61429 ) {
            return false;
        } else if( bstX < 61432 ) {
            return true;
        } else if( bstX < 63016 ) {
            return false;
        } else if( bstX < 63232 ) {
            return true;
        } else if( bstX < 63328 ) {
            return false;
        } else if( bstX < 63355 ) {
            return true;
        } else if( bstX < 63393 ) {
            return false;
        } else if( bstX < 63395 || bstX == 63407 ) {
            return true;
        } else if( bstX < 63412 ) {
            return false;
        } else if( bstX == 63412 ) {
            return true;
        } else if( bstX < 63416 ) {
            return false;
        } else if( bstX == 63416 ) {
            return true;
        } else if( bstX < 63423 ) {
            return false;
        } else if( bstX == 63423 ) {
            return true;
        } else if( bstX < 63456 ) {
            return false;
        } else if( bstX < 63488 ) {
            return true;
        } else if( bstX < 64256 ) {
            return false;
        } else if( bstX == 64261 ) {
            // 64261 returns here, so the 64256 to 64260 range below is reachable only through its
            // own branch, since all lower values already returned.
            return true;
        } else if( bstX < 64256 ) {
            return false;
        } else if( bstX < 64261 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the character of the private use area is treated as a latin character.
     * 
     * @param ch the character to check
     * @return true if it is treated as a latin character
     */
    private static boolean isLatinPrivateUseChar( int ch ) {
        switch( ch ) {
        case 57538:
        case 57539:
        case 57551:
        case 57557:
        case 57559:
        case 57560:
        case 57602:
        case 57609:
        case 57610:
        case 57611:
        case 57612:
        case 57613:
        case 57614:
        case 57615:
            return false;
        default:
            return true;
        }
    }

    /**
     * Returns true if the symbol character is treated as a latin character.
     * 
     * @param ch the character to check
     * @return true if it is treated as a latin character
     */
    private static boolean isLatinSymbolChar( int ch ) {
        switch( ch ) {
        case 8467:
        case 8470:
        case 8482:
        case 8486:
        case 8494:
        case 8531:
        case 8532:
        case 8539:
        case 8540:
        case 8541:
        case 8542:
        case 8592:
        case 8594:
        case 8706:
        case 8710:
        case 8719:
        case 8721:
        case 8722:
        case 8725:
        case 8729:
        case 8730:
        case 8734:
        case 8747:
        case 8776:
        case 8800:
        case 8804:
        case 8805:
        case 9632:
        case 9654:
        case 9655:
        case 9664:
        case 9665:
        case 9670:
        case 9673:
        case 9674:
        case 9744:
        case 9745:
        case 10003:
        case 10035:
        case 10036:
        case 10086:
        case 10087:
        case 10147:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns true if the character of the Greek Extended block is treated as a latin character.
     * 
     * @param bstX the character to check
     * @return false for the unassigned code points of the block, else true
     */
    private static boolean isGreekPolytonic( int bstX ) {
        switch( bstX ) {
        case 7958:
        case 7959:
        case 7966:
        case 7967:
        case 8006:
        case 8007:
        case 8014:
        case 8015:
        case 8024:
        case 8026:
        case 8028:
        case 8030:
        case 8062:
        case 8063:
        case 8117:
        case 8128:
        case 8133:
        case 8148:
        case 8149:
        case 8156:
        case 8175:
        case 8176:
        case 8177:
        case 8181:
        case 8189:
            return false;
        default:
            return true;
        }
    }

    /**
     * Returns true if the character is in the Hangul Jamo block or at or above the CJK symbols block.
     * 
     * @param ch the character to check
     * @return true for CJK characters
     */
    private static boolean isCjkChar( int ch ) {
        // Hangul Jamo (4352 to 4607) and every code point from 12288 upward count as CJK, so the
        // private use area also counts here.
        if( ch < 4352 ) {
            return false;
        } else if( ch < 4608 ) {
            return true;
        } else if( ch < 12288 ) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Checks whether the name contains one of the standard families.
     * 
     * @param str string to check
     * @return true if a standard family is contained
     */
    public static boolean isStandardFamily( String str ) {
        if( str != null ) {
            for( int i = 0; i < STANDARD_FAMILIES.length; i++ ) {
                // This is a substring match on the lower-cased name, so names containing a family
                // word, such as "SansSerif.bold", also match.
                if( str.toLowerCase().contains( STANDARD_FAMILIES[i] ) ) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Checks whether the name contains one of the extended families.
     * 
     * @param str string to check
     * @return true if an extended family is contained
     */
    public static boolean isExtendedFamily( String str ) {
        if( str != null ) {
            for( int i = 0; i < EXTENDED_FAMILIES.length; i++ ) {
                if( str.toLowerCase().contains( EXTENDED_FAMILIES[i] ) ) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Checks whether given font name corresponds to some known Barcode fonts.
     * 
     * @param fontName the font name
     * @return true if it is a barcode font
     */
    public static boolean isBarcodeFont( String fontName ) {
        if( fontName != null ) {
            // The match is case-sensitive: names are expected in lower case, and a name containing
            // "code" is judged only by the inner test.
            if( fontName.contains( "code" ) ) {
                return fontName.contains( "bar" ) || fontName.contains( "128" ) || fontName.contains( "39" ) || fontName.contains( "ean" );
            }
            if( fontName.startsWith( "ean" ) ) {
                return true;
            }
            if( fontName.contains( "3 of 9" ) ) {
                return true;
            }
            if( fontName.startsWith( "idautomation" ) ) {
                return true;
            }
        }
        return false;
    }

    private static char EN_SPACE = 8194;

    private static char EM_SPACE = 8195;
    
    private static char THIN_SPACE = 8201;

    private static char MINUS_SIGN = 0x2212;

    private static char FRACTION_SLASH = 8260;  

    /**
     * Convert special spaces (en space, em space, thin space) to normal spaces, the minus sign to '-' and the fraction slash to '/'.
     * 
     * @param nsString the text
     * @return the converted text
     */
    public static String normalizeSpecialChars( String nsString ) {
        // The copy is made only when the first replaceable character is found, so a string without
        // one is returned as the same instance.
        StringBuffer clone = null;
        for( int i = 0; i < nsString.length(); i++ ) {
            char cChar = nsString.charAt( i );
            if( cChar == EN_SPACE || cChar == EM_SPACE || cChar == THIN_SPACE ) {
                if( clone == null ) {
                    clone = new StringBuffer( nsString );
                }
                clone.setCharAt( i, ' ' );
            } else if( cChar == MINUS_SIGN ) {
                if( clone == null ) {
                    clone = new StringBuffer( nsString );
                }
                clone.setCharAt( i, '-' );
            } else if( cChar == FRACTION_SLASH ) {
                if( clone == null ) {
                    clone = new StringBuffer( nsString );
                }
                clone.setCharAt( i, '/' );
            }
        }
        return clone != null ? clone.toString() : nsString;
    }
}
