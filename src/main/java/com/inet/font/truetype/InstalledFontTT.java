/*
 * Measures character advance widths in a TrueType font. When the font has no glyph for a
 * character, it takes the width from a replacement font and remembers that replacement per
 * character and style so later calls reuse it. Metrics are copied from the TTFont once at
 * construction. The missing-character list, the per-character layout map and the last replacement
 * layout are mutable state, built lazily by getCharFullWidthTT and addMissingChar. getCharWidth
 * scales the unit width by the size in twips or passes the character to the EUDC handler.
 * Subclasses hook in through setGlyph and isForceReplacing, which in this class return false.
 */
package com.inet.font.truetype;

import com.inet.font.EudcFontHandler;
import com.inet.font.FontUtils;
import com.inet.font.HasFontInfo;
import com.inet.font.layout.TTFontLayout;
import com.inet.lib.list.IntList;
import com.inet.logging.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper Class to compute the scaled width of a font.
 */
public class InstalledFontTT implements HasFontInfo {

    private static final boolean DISPLAY_NOT_AVAILABLE_CHARS = true;
    /**
     * Caps the list of logged missing characters. Once it holds 100 entries, further missing
     * characters are neither logged nor recorded, but the replacement lookup still runs for them.
     */
    static final int MAX_COUNT_OF_MISSING_CHAR = 100;

    /**
     * Glyph index used as the fallback for characters that no font supplies. Its advance width
     * also sets the width of code 9.
     */
    static final int                     NULL_GLYPH        = 0;
    private final int                    ascent;
    private final int                    capHeight;
    private final int                    descent;
    private final int                    lineGap;
    private final TTFont      ttFont;
    /**
     * Created on the first missing character. It is used only to log each missing code once.
     */
    private   IntList          missingChars;
    /**
     * Maps a missing code point to up to four replacement layouts, one per style index. It stays
     * null until addMissingChar first runs, and getCharFullWidthTT consults cached replacements
     * only once it exists.
     */
    private Map<Integer, LayoutArray> missingCharsLayoutMap;
    /**
     * True when the font's file name equals EUDC. getCharWidth then never redirects to the EUDC
     * handler, so the EUDC font is measured through its own glyphs.
     */
    private final boolean                embeddedEudc;

    private          ReplacingFontFinder replacingFontFinder;

    /**
     * Thai code points
     */
    private static final char      CH_MAI_HANAKAT   = 0x0e31;
    private static final char      CH_YAMAKKAN      = 0x0e4e;
    private static final char      CH_MAITAIKHU     = 0x0e47;
    private static final char      CH_SARA_U        = 0x0e38;
    private static final char      CH_YO_YING       = 0x0e0d;

    /**
     * The layout of the replacing font that was used for the last missing character.
     */
    private TTFontLayout lastMissingCharLayout;

    /**
     * Copies the metrics once, so the getters never see later changes in the TTFont; the line gap
     * is read through getLineCap. fontFinder may be null, in which case missing characters can
     * only use layouts already recorded in the map.
     */
    InstalledFontTT(final TTFont ttFont, final ReplacingFontFinder fontFinder ) {
        this.ttFont = ttFont;
        this.ascent = ttFont.getAscent();
        this.capHeight = ttFont.getCapHeight();
        this.descent = ttFont.getDescent();
        this.lineGap = ttFont.getLineCap();
        this.embeddedEudc = "EUDC".equals( ttFont.f_name );
        this.replacingFontFinder = fontFinder;
    }

    /**
     * Get the internal representation of a true type font.
     * 
     * @return the TTFont
     */
    public TTFont getTTFont() {
        return ttFont;
    }

    /**
     * @return true, if the font uses a symbol code page
     */
    public boolean isSymbolCodePage() {
        return ttFont.isSymbolCodePage();
    }

    /* (non-Javadoc)
     * @see com.inet.font.HasFontInfo#getAscent()
     */
    @Override
    public int getAscent() {
        return ascent;
    }

    /* (non-Javadoc)
     * @see com.inet.font.HasFontInfo#getCapHeight()
     */
    @Override
    public int getCapHeight() {
        return capHeight;
    }

    /* (non-Javadoc)
     * @see com.inet.font.HasFontInfo#getDescent()
     */
    @Override
    public int getDescent() {
        return descent;
    }

    /**
     * @return the line gap of the font
     */
    public int getLineGap() {
        return lineGap;
    }

    @Override
    public int getStemV() {
        return getTTFont().stemV;
    }

    @Override
    public int getBBoxXMin() {
        return getTTFont().bboxXmin;
    }

    @Override
    public int getBBoxYMin() {
        return getTTFont().bboxYmin;
    }

    @Override
    public int getBBoxXMax() {
        return getTTFont().bboxXmax;
    }

    @Override
    public int getBBoxYMax() {
        return getTTFont().bboxYmax;
    }
    
    /* (non-Javadoc)
     * @see com.inet.font.HasFontInfo#getFlags()
     */
    @Override
    public int getFlags() {
        return getTTFont().getCmapFlags();
    }

    /**
     * @return true if this is a sub font and the font is embedded in the document.
     */
    public boolean isEmbedded() {
        // Only a SubFontTT can report true, and then only if its TTFont is marked embedded. This
        // result decides in getCharFullWidthTT whether the replacement finder is asked at all.
        return (this instanceof SubFontTT) && ttFont.isEmbedded();
    }

    public String filenameOfTTFont() {
        return ttFont.f_name;
    }

    /**
     * Returns the unscaled advance width of ch in font units, taken from this font or, for a
     * missing glyph, from a replacement font. Code 9 counts as four advances of the null glyph and
     * line breaks have zero width. Every other code goes through the glyph lookup and fallback
     * chain below. fontStyle indexes the per-style layout slots and must be between 0 and 3.
     */
    public int getCharFullWidthTT( final int ch, final int fontStyle, final int fontSizeTwips ) {
        int        charWidthTT = 0;
        switch( ch ) {
            case 9:
                // A font with no glyphs gives 0 instead of reading glyph 0. Example: a null-glyph
                // advance of 250 units yields 1000.
                charWidthTT = ttFont.getGlyphCount() > 0 ? ttFont.getAdvanceWidth( NULL_GLYPH ) * 4 : 0;
                break;
            case '\n':
            case '\r':
                charWidthTT = 0;
                break;
            default:
            {
                char p;
                // getGlyph returns FFFF for an unmapped code, and each test below relies on that
                // value.
                p = ttFont.getGlyph( ch );
                // An unmapped presentation form is retried with its regular code point, but only
                // when that maps to a single character. The glyph of the regular form then
                // supplies the width for ch.
                if(!isForceReplacing() && p=='\uffff' && ArabicPresentationFormBConverter.belongsToPresentationFormsB( ch)) {
                    int regularCodePoint = ArabicPresentationFormBConverter.getRegularCodePoint((char) ch);
                    if( regularCodePoint != 0 && ArabicPresentationFormBConverter.isSingleChar(regularCodePoint) ) {
                        p = ttFont.getGlyph( regularCodePoint );
                    }
                }
                // With force replacing, every character takes the missing path, even when this
                // font has a glyph for it.
                if( isForceReplacing() || p == '\uffff' ) {
                    if (missingChars == null) {
                        missingChars = new IntList();
                    }
                    // Each missing code is logged and recorded at most once, up to the cap.
                    // Duplicates are found by a linear contains check.
                    if (missingChars.size() < MAX_COUNT_OF_MISSING_CHAR && !missingChars.contains( ch )) {
                        LogManager.getApplicationLogger().info("character " + ch + "=" + ch + " not found in font " + getTTFont().getFontCollection().getFullNames()[getTTFont().fontIndex][0] );
                        missingChars.addElement( ch );

                    }
                    // Replacement fonts are searched only for embedded sub fonts. Other fonts can
                    // only reuse layouts already stored in the map.
                    if( this.isEmbedded() ) {
                        final TTFontLayout lastMissingCharLayout;
                        if (missingCharsLayoutMap != null) {
                            // Fast path: reuse the replacement from the previous missing character
                            // if it can display ch in the same style. This avoids a map lookup for
                            // runs of characters that need the same fallback font.
                            if (this.lastMissingCharLayout != null 
                                    && this.lastMissingCharLayout.getInstalledFontTT().canDisplay( ch )
                                    && this.lastMissingCharLayout.getStyle() == fontStyle) {
                                if( this.lastMissingCharLayout.getSizeTwips() != fontSizeTwips ) {
                                    // scaleFontLayout yields a layout at the requested size. The
                                    // field is replaced so that the next call finds a layout of
                                    // matching size.
                                    this.lastMissingCharLayout = this.lastMissingCharLayout.scaleFontLayout( fontSizeTwips );
                                }
                                lastMissingCharLayout = this.lastMissingCharLayout;
                                addMissingChar( ch, lastMissingCharLayout, fontStyle );
                                // The width comes from the replacement font's own lookup, so any
                                // fallback it needs for ch is handled there.
                                return lastMissingCharLayout.getInstalledFontTT().getCharFullWidthTT( ch, fontStyle, fontSizeTwips );
                            } else {
                                // Otherwise the layout already stored for this character and style
                                // is used, unless it resolves back to this font.
                                LayoutArray layoutArr = missingCharsLayoutMap.get( ch );
                                if (layoutArr != null) {
                                    lastMissingCharLayout = layoutArr.getLayout(fontStyle);
                                    if (lastMissingCharLayout != null && lastMissingCharLayout.getInstalledFontTT() != this) {
                                        TTFontLayout layout = lastMissingCharLayout;
                                        if( layout.getSizeTwips() != fontSizeTwips ) {
                                            layout = layout.scaleFontLayout( fontSizeTwips );
                                            layoutArr.setLayout( layout, fontStyle );
                                        }
                                        this.lastMissingCharLayout = layout;
                                        addMissingChar( ch, layout, fontStyle );
                                        // The chosen layout becomes the fast-path candidate for
                                        // the next missing character before the width is
                                        // delegated.
                                        return layout.getInstalledFontTT().getCharFullWidthTT( ch, fontStyle, fontSizeTwips );
                                    }
                                }
                            }
                        }
                        // No cached layout matched, so the finder is asked for a layout that
                        // covers ch. A layout resolving to this font is ignored, and ch then falls
                        // through to the null glyph.
                        if (replacingFontFinder != null) {
                            TTFontLayout layout = replacingFontFinder.getOrCreateLayout( ch, this, fontStyle, fontSizeTwips );
                            InstalledFontTT layoutInstalledFont;
                            if (layout != null && (layoutInstalledFont = layout.getInstalledFontTT()) != this) {
                                char p2;
                                // p2 is the replacement font's glyph for ch. It is registered with
                                // that font when that font is embedded, so the replacement font
                                // records it as used.
                                p2 = layoutInstalledFont.ttFont.getGlyph( ch );
                                addMissingChar( ch, layout, fontStyle );
                                // The width is requested with style 0 here, while the cached paths
                                // above pass fontStyle.
                                charWidthTT = layoutInstalledFont.getCharFullWidthTT( ch, 0, fontSizeTwips );
                                if (layoutInstalledFont.ttFont.embedded) {
                                    layoutInstalledFont.setGlyph( ch, p2 );
                                }
                                this.lastMissingCharLayout = layout;
                                // Leaves the switch with the replacement width and skips the
                                // null-glyph fallback.
                                break;
                            }
                        }
                    } else if (missingCharsLayoutMap != null) {
                        // Fonts that are not embedded never ask the finder. They only reuse
                        // layouts recorded earlier, and a character without a layout for this
                        // style gets width 0.
                        LayoutArray layoutArr = missingCharsLayoutMap.get(ch);
                        TTFontLayout layout = layoutArr.getLayout(fontStyle);
                        if (layout != null) {
                            InstalledFontTT layoutInstalledFont = layout.getInstalledFontTT();
                            char p2;
                            p2 = layoutInstalledFont.ttFont.getGlyph( ch );
                            // Unlike the finder path, this lookup passes the caller's style
                            // through to the replacement font.
                            charWidthTT = layoutInstalledFont.getCharFullWidthTT( ch, fontStyle, fontSizeTwips );
                            if (layoutInstalledFont.ttFont.embedded) {
                                layoutInstalledFont.setGlyph( ch, p2 );
                            }
                        } else {
                            charWidthTT = 0;
                        }
                        // Exits with the replacement width or 0, so the null glyph is not measured
                        // on this path.
                        break;
                    }
                    // Nothing supplied a width, so the null glyph is measured instead. The code
                    // below also registers it for ch when the font is embedded.
                    p = NULL_GLYPH;
                }
                if( p != '\uffff' ) {
                    // Width of the resolved glyph from the font's metrics. A zero result is logged
                    // but returned unchanged.
                    charWidthTT = ttFont.getGlyphWidth( p );
                    if( charWidthTT == 0 ) {
                        LogManager.getApplicationLogger().info("character " + ch + "(" + ch + ") has width=0");
                    }
                    // setGlyph reports true only when a glyph is newly registered. Only then are
                    // the related variant code points below looked up in this font, and each is
                    // registered if the font maps it. Since this class always returns false, the
                    // blocks run only under a subclass override.
                    if( ttFont.embedded && setGlyph( ch, p ) ) {
                        // also add the Arabic presentation forms of the character
                        switch( ch ) {
                            case 0x0621:
                                setGlyphFromFont( (char) 0xfe80 );
                                break;
                            case 0x0622:
                                setGlyphFromFont( (char) 0xfe81 );
                                break;
                            case 0x0623:
                                setGlyphFromFont( (char) 0xfe83 );
                                break;
                            case 0x0624:
                                setGlyphFromFont( (char) 0xfe85 );
                                break;
                            case 0x0625:
                                setGlyphFromFont( (char) 0xfe87 );
                                break;
                            case 0x0626:
                                setGlyphFromFont( (char) 0xfe89 );
                                break;
                            case 0x0627:
                                setGlyphFromFont( (char) 0xfe8d );
                                break;
                            case 0x0628:
                                setGlyphFromFont( (char) 0xfe8f );
                                break;
                            case 0x0629:
                                setGlyphFromFont( (char) 0xfe93 );
                                break;
                            case 0x062A:
                                setGlyphFromFont( (char) 0xfe95 );
                                break;
                            case 0x062B:
                                setGlyphFromFont( (char) 0xfe99 );
                                break;
                            case 0x062C:
                                setGlyphFromFont( (char) 0xfe9d );
                                break;
                            case 0x062D:
                                setGlyphFromFont( (char) 0xfea1 );
                                break;
                            case 0x062E:
                                setGlyphFromFont( (char) 0xfea5 );
                                break;
                            case 0x062F:
                                setGlyphFromFont( (char) 0xfea9 );
                                break;
                            case 0x0630:
                                setGlyphFromFont( (char) 0xfeab );
                                break;
                            case 0x0631:
                                setGlyphFromFont( (char) 0xfead );
                                break;
                            case 0x0632:
                                setGlyphFromFont( (char) 0xfeaf );
                                break;
                            case 0x0633:
                                setGlyphFromFont( (char) 0xfeb1 );
                                break;
                            case 0x0634:
                                setGlyphFromFont( (char) 0xfeb5 );
                                break;
                            case 0x0635:
                                setGlyphFromFont( (char) 0xfeb9 );
                                break;
                            case 0x0636:
                                setGlyphFromFont( (char) 0xfebd );
                                break;
                            case 0x0637:
                                setGlyphFromFont( (char) 0xfec1 );
                                break;
                            case 0x0638:
                                setGlyphFromFont( (char) 0xfec5 );
                                break;
                            case 0x0639:
                                setGlyphFromFont( (char) 0xfec9 );
                                break;
                            case 0x063A:
                                setGlyphFromFont( (char) 0xfecd );
                                break;
                            case 0x0641:
                                setGlyphFromFont( (char) 0xfed1 );
                                break;
                            case 0x0642:
                                setGlyphFromFont( (char) 0xfed5 );
                                break;
                            case 0x0643:
                                setGlyphFromFont( (char) 0xfed9 );
                                break;
                            case 0x0644:
                                setGlyphFromFont( (char) 0xfedd );
                                break;
                            case 0x0645:
                                setGlyphFromFont( (char) 0xfee1 );
                                break;
                            case 0x0646:
                                setGlyphFromFont( (char) 0xfee5 );
                                break;
                            case 0x0647:
                                setGlyphFromFont( (char) 0xfee9 );
                                break;
                            case 0x0648:
                                setGlyphFromFont( (char) 0xfeed );
                                break;
                            case 0x0649:
                                setGlyphFromFont( (char) 0xfeef );
                                break;
                            case 0x064A:
                                setGlyphFromFont( (char) 0xfef1 );
                                break;
                            case 0x0671:
                                setGlyphFromFont( (char) 0xfb50 );
                                break;
                            case 0x0679:
                                setGlyphFromFont( (char) 0xfb66 );
                                break;
                            case 0x067A:
                                setGlyphFromFont( (char) 0xfb5e );
                                break;
                            case 0x067B:
                                setGlyphFromFont( (char) 0xfb52 );
                                break;
                            case 0x067E:
                                setGlyphFromFont( (char) 0xfb56 );
                                break;
                            case 0x067F:
                                setGlyphFromFont( (char) 0xfb62 );
                                break;
                            case 0x0680:
                                setGlyphFromFont( (char) 0xfb5a );
                                break;
                            case 0x0683:
                                setGlyphFromFont( (char) 0xfb76 );
                                break;
                            case 0x0684:
                                setGlyphFromFont( (char) 0xfb72 );
                                break;
                            case 0x0686:
                                setGlyphFromFont( (char) 0xfb7a );
                                break;
                            case 0x0687:
                                setGlyphFromFont( (char) 0xfb7e );
                                break;
                            case 0x0688:
                                setGlyphFromFont( (char) 0xfb88 );
                                break;
                            case 0x068C:
                                setGlyphFromFont( (char) 0xfb84 );
                                break;
                            case 0x068D:
                                setGlyphFromFont( (char) 0xfb82 );
                                break;
                            case 0x068E:
                                setGlyphFromFont( (char) 0xfb86 );
                                break;
                            case 0x0691:
                                setGlyphFromFont( (char) 0xfb8c );
                                break;
                            case 0x0698:
                                setGlyphFromFont( (char) 0xfb8a );
                                break;
                            case 0x06A4:
                                setGlyphFromFont( (char) 0xfb6a );
                                break;
                            case 0x06A6:
                                setGlyphFromFont( (char) 0xfb6e );
                                break;
                            case 0x06A9:
                                setGlyphFromFont( (char) 0xfb8e );
                                break;
                            case 0x06AD:
                                setGlyphFromFont( (char) 0xfbd3 );
                                break;
                            case 0x06AF:
                                setGlyphFromFont( (char) 0xfb92 );
                                break;
                            case 0x06B1:
                                setGlyphFromFont( (char) 0xfb9a );
                                break;
                            case 0x06B3:
                                setGlyphFromFont( (char) 0xfb96 );
                                break;
                            case 0x06BA:
                                setGlyphFromFont( (char) 0xfb9e );
                                break;
                            case 0x06BB:
                                setGlyphFromFont( (char) 0xfba0 );
                                break;
                            case 0x06BE:
                                setGlyphFromFont( (char) 0xfbaa );
                                break;
                            case 0x06C0:
                                setGlyphFromFont( (char) 0xfba4 );
                                break;
                            case 0x06C1:
                                setGlyphFromFont( (char) 0xfba6 );
                                break;
                            case 0x06C5:
                                setGlyphFromFont( (char) 0xfbe0 );
                                break;
                            case 0x06C6:
                                setGlyphFromFont( (char) 0xfbd9 );
                                break;
                            case 0x06C7:
                                setGlyphFromFont( (char) 0xfbd7 );
                                break;
                            case 0x06C8:
                                setGlyphFromFont( (char) 0xfbdb );
                                break;
                            case 0x06C9:
                                setGlyphFromFont( (char) 0xfbe2 );
                                break;
                            case 0x06CB:
                                setGlyphFromFont( (char) 0xfbde );
                                break;
                            case 0x06CC:
                                setGlyphFromFont( (char) 0xfbfc );
                                break;
                            case 0x06D0:
                                setGlyphFromFont( (char) 0xfbe4 );
                                break;
                            case 0x06D2:
                                setGlyphFromFont( (char) 0xfbae );
                                break;
                            case 0x06D3:
                                setGlyphFromFont( (char) 0xfbb0 );
                                break;
                            default:
                                break;
                        }
                        // also add the Thai glyph variants of the character
                        switch( ch ) {
                            case CH_YO_YING:
                                setGlyphFromFont( (char) 0x0e60 );
                                setGlyphFromFont( (char) 0xf70f );
                                break;
                            case 0x0e10:
                                setGlyphFromFont( (char) 0x0e63 );
                                setGlyphFromFont( (char) 0xf700 );
                                break;
                            case CH_MAI_HANAKAT:
                                setGlyphFromFont( (char) 0x0e61 );
                                setGlyphFromFont( (char) 0xf710 );
                                setGlyphFromFont( (char) 0xf884 );
                                break;
                            case 0x0e33:
                                setGlyphFromFont( (char) 0x0e4d ); //NIKKAHIT + SARAAA
                                setGlyphFromFont( (char) 0x0e32 );
                                break;
                            case 0x0e34:
                                setGlyphFromFont( (char) 0x0e64 );
                                setGlyphFromFont( (char) 0xf701 );
                                setGlyphFromFont( (char) 0xf885 );
                                break;
                            case 0x0e35:
                                setGlyphFromFont( (char) 0x0e65 );
                                setGlyphFromFont( (char) 0xf702 );
                                setGlyphFromFont( (char) 0xf886 );
                                break;
                            case 0x0e36:
                                setGlyphFromFont( (char) 0x0e66 );
                                setGlyphFromFont( (char) 0xf703 );
                                setGlyphFromFont( (char) 0xf887 );
                                break;
                            case 0x0e37:
                                setGlyphFromFont( (char) 0x0e67 );
                                setGlyphFromFont( (char) 0xf704 );
                                setGlyphFromFont( (char) 0xf888 );
                                break;
                            case CH_SARA_U:
                                setGlyphFromFont( (char) 0x0e3c );
                                setGlyphFromFont( (char) 0xf718 );
                                break;
                            case 0x0e39:
                                setGlyphFromFont( (char) 0x0e3d );
                                setGlyphFromFont( (char) 0xf719 );
                                break;
                            case 0x0e3a:
                                setGlyphFromFont( (char) 0x0e3e );
                                setGlyphFromFont( (char) 0xf71a );
                                break;
                            case CH_MAITAIKHU:
                                setGlyphFromFont( (char) 0x0e68 );
                                setGlyphFromFont( (char) 0x0e76 );
                                setGlyphFromFont( (char) 0xf712 );
                                setGlyphFromFont( (char) 0xf889 );
                                setGlyphFromFont( (char) 0x0e6f );
                                break;
                            case 0x0e48:
                                setGlyphFromFont( (char) 0x0e69 );
                                setGlyphFromFont( (char) 0xf70a );
                                setGlyphFromFont( (char) 0xf88b );
                                setGlyphFromFont( (char) 0x0e77 );
                                setGlyphFromFont( (char) 0xf705 );
                                setGlyphFromFont( (char) 0xf88c );
                                setGlyphFromFont( (char) 0x0e70 );
                                setGlyphFromFont( (char) 0xf713 );
                                setGlyphFromFont( (char) 0xf88a );
                                break;
                            case 0x0e49:
                                setGlyphFromFont( (char) 0x0e6a );
                                setGlyphFromFont( (char) 0xf70b );
                                setGlyphFromFont( (char) 0xf88e );
                                setGlyphFromFont( (char) 0x0e78 );
                                setGlyphFromFont( (char) 0xf706 );
                                setGlyphFromFont( (char) 0xf88f );
                                setGlyphFromFont( (char) 0x0e71 );
                                setGlyphFromFont( (char) 0xf714 );
                                setGlyphFromFont( (char) 0xf88d );
                                break;
                            case 0x0e4a:
                                setGlyphFromFont( (char) 0x0e6b );
                                setGlyphFromFont( (char) 0xf70c );
                                setGlyphFromFont( (char) 0xf891 );
                                setGlyphFromFont( (char) 0x0e79 );
                                setGlyphFromFont( (char) 0xf707 );
                                setGlyphFromFont( (char) 0xf892 );
                                setGlyphFromFont( (char) 0x0e72 );
                                setGlyphFromFont( (char) 0xf715 );
                                setGlyphFromFont( (char) 0xf890 );
                                break;
                            case 0x0e4b:
                                setGlyphFromFont( (char) 0x0e6c );
                                setGlyphFromFont( (char) 0xf70d );
                                setGlyphFromFont( (char) 0xf894 );
                                setGlyphFromFont( (char) 0x0e7a );
                                setGlyphFromFont( (char) 0xf708 );
                                setGlyphFromFont( (char) 0xf895 );
                                setGlyphFromFont( (char) 0x0e73 );
                                setGlyphFromFont( (char) 0xf716 );
                                setGlyphFromFont( (char) 0xf893 );
                                break;
                            case 0x0e4c:
                                setGlyphFromFont( (char) 0x0e6d );
                                setGlyphFromFont( (char) 0xf70e );
                                setGlyphFromFont( (char) 0xf897 );
                                setGlyphFromFont( (char) 0x0e7b );
                                setGlyphFromFont( (char) 0xf709 );
                                setGlyphFromFont( (char) 0xf898 );
                                setGlyphFromFont( (char) 0x0e74 );
                                setGlyphFromFont( (char) 0xf717 );
                                setGlyphFromFont( (char) 0xf896 );
                                break;
                            case 0x0e4d:
                                setGlyphFromFont( (char) 0x0e6e );
                                setGlyphFromFont( (char) 0x0e7c );
                                setGlyphFromFont( (char) 0xf711 );
                                setGlyphFromFont( (char) 0xf899 );
                                setGlyphFromFont( (char) 0x0e75 );
                                break;
                            case CH_YAMAKKAN:
                                setGlyphFromFont( (char) 0x0e7e );
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            } // default:
        } // switch( ch )
        return charWidthTT;
    }
    
    /**
     * Registers this font's own glyph for ch when one exists. Unmapped codes are skipped without
     * logging, so the variant lists may name code points a given font lacks.
     */
    private void setGlyphFromFont( char ch ) {
        char p = ttFont.getGlyph( ch );
        if( p != '\uffff' ) {
            setGlyph( ch, p );
        }
    }

    /**
     * A glyph was found for a character in this font. A subclass can add this glyph to the subset.
     *
     * @param ch
     * @param glyph
     * @return return true if the glyph is added to the list of used glyphs. Return false if the glyph is already known.
     */
    protected boolean setGlyph(final int ch, final int glyph) {
        // Plain installed fonts keep no list of used glyphs, so every glyph counts as already
        // known.
        return false;
    }

    /**
     * Same as the method of java.awt.Font.
     *
     * @param ch
     * @return true if the character can be displayed
     */
    public boolean canDisplay(final int ch) {
        // Codes 9, line feed and carriage return always count as displayable, matching
        // getCharFullWidthTT, which measures them without a glyph. Every other code needs a glyph
        // mapped in this font; replacement layouts are not considered.
        boolean f;
        switch (ch) {
            case 9:
            case '\n':
            case '\r':
                f = true;
                break;
            default:
                f = ttFont.getGlyph(ch) != '\uffff';
        }
        return f;
    }

    /**
     * Records fontLayout as the replacement for ch in the given style. The first layout stored for
     * a character and style wins and later ones are ignored. style must be between 0 and 3, or
     * LayoutArray throws.
     */
    public void addMissingChar(int ch, TTFontLayout fontLayout, int style) {
        LayoutArray layoutArr = null;
        if (missingCharsLayoutMap == null) {
            // On the first missing character the map is created, and the glyph for code 65533 is
            // registered in this font if it has one.
            missingCharsLayoutMap = new HashMap<>();
            char p = ttFont.getGlyph( 65533 );
            if (p != '\uffff') {
                setGlyph( 65533, p);
            }
        } else  {
            layoutArr = missingCharsLayoutMap.get( ch );
        } 
        // A new character gets an empty four-slot array. On the very first call layoutArr is still
        // null, so this branch always runs then.
        if (layoutArr == null) {
            layoutArr = new LayoutArray();
            missingCharsLayoutMap.put( ch, layoutArr );
        }
        if (layoutArr.getLayout(style) == null) {
            layoutArr.setLayout(fontLayout, style);
        }
    }

    /**
     * Returns the live map, not a copy, or null while no missing character has been recorded.
     */
    public Map<Integer, LayoutArray> getMissingCharsLayoutMap() {
        return missingCharsLayoutMap;
    }
    
    /**
     * @param ch
     *            Unicode char
     * @param fontSize
     *            size in twips
     * @param fontStyle
     * @return the scaled width of the character
     */
    public int getCharWidth(final int ch, final int fontSize, final int fontStyle) {
        // The result is the unit width multiplied by the size in twips. Example: a glyph 600 units
        // wide at 240 twips gives 144000. A character this font cannot show goes to the EUDC
        // handler instead when one is available and covers it. Its width is then multiplied by
        // 1000 rather than by the size.
        int w;
        if ( !canDisplay(ch) && !embeddedEudc && EudcFontHandler.hasEudcFont() && EudcFontHandler.canBeDisplyedByEUDC(ch)) {
            w = EudcFontHandler.getCharWidth(ch, fontSize) * 1000;
        } else {
            // use regular TTF
            w = this.getCharFullWidthTT(ch, fontStyle, fontSize) * fontSize;
        }
        return w;
    }

    public int getNativeStyle() {
        // Returns 0 when no TTFont is attached.
        return getTTFont() != null ? getTTFont().getFontStyleFlags() : 0;
    }

    protected ReplacingFontFinder getReplacingFontFinder() {
        return replacingFontFinder;
    }

    /**
     * @return returns the type of font
     */
    public String getFontType() {
        // Prefers the family class stored in the font. When that is null, the type is derived from
        // the font's file name.
        String familyClass = ttFont.getFontFamilyClass();
        if( familyClass == null ) {
            familyClass = FontUtils.findFontFamilyType(filenameOfTTFont());
        }
        return familyClass;
    }

    public boolean isForceReplacing() {
        // A subclass returns true to send every character through the replacement lookup in
        // getCharFullWidthTT.
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal only if they have the same runtime class and wrap the very same
        // TTFont object. A sub font therefore never equals a plain installed font built on the
        // same TTFont.
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        return ttFont == ((InstalledFontTT)obj).ttFont;
    }

    /**
     * Holds one replacement layout per style index from 0 to 3.
     */
    public static class LayoutArray {

        private TTFontLayout[] layouts = new TTFontLayout[4];

        public TTFontLayout getLayout(int index) {
            // An index of 4 or more raises IndexOutOfBoundsException with the index in the
            // message. A negative index fails on the array access.
            if (index < 4) {
                return layouts[index];
            }
            throw new IndexOutOfBoundsException("index of layout array is " + index);
        }

        public void setLayout(TTFontLayout layout, int index) {
            // Each slot is written once: a stored layout is never replaced. An index outside 0 to
            // 3 fails on the array access.
            if (layouts[index] == null) {
                layouts[index] = layout;
            }
        }
        
    }
}
