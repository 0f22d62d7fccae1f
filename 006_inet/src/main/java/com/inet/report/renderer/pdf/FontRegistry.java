package com.inet.report.renderer.pdf;

import com.inet.font.FontFamily;
import com.inet.font.FontFamilyClasses;
import com.inet.font.FontManager;
import com.inet.font.FontUtils;
import com.inet.font.cache.FontCacheUtil;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.LayoutCache;
import com.inet.font.layout.TrueTypeLayoutFont;
import com.inet.font.truetype.FontFallback;
import com.inet.font.truetype.TrueTypeFont;
import com.inet.font.truetype.TrueTypeFontBuilder;
import com.inet.font.unicode.UnicodeBlock;
import com.inet.font.unicode.UnicodeCharBlockGroupList;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.report.ArgumentErrors;
import com.inet.report.ReportException;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.doc.Document2;
import com.inet.report.renderer.pdf.font.FontNames;
import com.inet.report.renderer.pdf.model.PdfDictionary;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfReference;
import com.inet.report.renderer.pdf.model.font.AdvancedFont;
import com.inet.report.renderer.pdf.model.font.EmbeddedFont;
import com.inet.report.renderer.pdf.model.font.FullTrueTypeFont;
import com.inet.report.renderer.pdf.model.font.SplitTrueTypeFont;
import com.inet.report.renderer.pdf.model.font.StandardFont;
import com.inet.report.renderer.pdf.model.font.UnicodeBlockFontMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class for the font handling while Pdf generation. Each font is registered at here.
 */
public class FontRegistry {

    private final PdfDocument pdfModel;

    /** Holds all PDF-Font objects. */
    private final List<PdfFont> fonts;

    private String lastFontKey;
    /**
     * Flags of the most recent updateFontFlags call. createFont reads this shared value after
     * calling updateFontFlags, so those calls must not be reordered.
     */
    private transient long fontFlags = -1;
    /**
     * Maps each name-and-style cache key to its embedded font. A key stored with a null value
     * means the lookup already failed and must not be repeated.
     */
    private Map<String,EmbeddedFont> fontCache = new HashMap<>();
    private FontFallback fontFallback = new FontFallback( new LayoutCache(), new Hashtable<>(), null, FontFallback.RenderTarget.PDF);
    private AbstractFontLayout currentLayout;
    /**
     * One map per family class index (0 TrueType, 1 OpenType CFF, 2 OpenType), each from Unicode
     * block to the first configured family covering it.
     */
    private UnicodeBlockFontMap[] replacementFonts = new UnicodeBlockFontMap[3];
    private final boolean embedFonts;

    /**
     * The FontRegistry controls the generation of fonts in a PDF model. A FontRegistry instance is always bound on a
     * specific PDF model.
     * @param pdfModel the document model where the font are written after they are used
     */
    public FontRegistry( PdfDocument pdfModel ) {
        this.pdfModel = pdfModel;
        this.fonts = new ArrayList<PdfFont>( 10 );
        embedFonts = pdfModel.getOptions().isEmbedFonts();
        if (embedFonts) {
            loadEmbeddedFonts();
        }
    }

    /**
     * Load the fonts configured for being embedded while PDF generation.
     * Load all fonts into {@link #replacementFonts}.
     */
    private void loadEmbeddedFonts() {
        // Indexes 0 to 2 must line up with FontFamilyClasses.familyClassNames and with
        // replacementFonts.
        List<String>[] replacingFonts = new List[3];

        replacingFonts[0] = pdfModel.getOptions().getTrueTypeFonts(); // true type fonts
        replacingFonts[1] = pdfModel.getOptions().getOpenTypeCffFonts(); // OpenType Fonts CFF
        replacingFonts[2] = pdfModel.getOptions().getOpenTypeFonts(); // OpenType

        // A map is created for every class, even when no fonts are configured for it, so later
        // lookups never find a null map after loading.
        for (int replacementType = 0; replacementType < replacingFonts.length; replacementType++) {
            replacementFonts[replacementType] = new UnicodeBlockFontMap();
            if (replacingFonts[replacementType] == null) {
                replacingFonts[replacementType] = new ArrayList<String>();
            }
        }

        for (int replacementType = 0; replacementType < replacingFonts.length; replacementType++) {
            Iterator<String> iter = replacingFonts[replacementType].iterator();
            while (iter.hasNext()) {
                String fontName = iter.next();
                FontFamily ttFontFamily = findFontFamilyByName(fontName);
                if (ttFontFamily != null) {
                    String familyClass = ttFontFamily.getFontType();
                    // This is an identity comparison. A mismatch is only logged, and the font is
                    // still used for its blocks.
                    if (familyClass != FontFamilyClasses.familyClassNames[replacementType]) {
                        Logger configLogger = LogManager.getConfigLogger();
                        if (configLogger.isWarning()) {
                            configLogger.warn("Font type " + familyClass + " of font " + fontName + " does not match type " + FontFamilyClasses.familyClassNames[replacementType]);
                        }
                    }

                    for (UnicodeBlock uniBlock : ttFontFamily.getUnicodeCharBlocks()) {
                        // The first configured family wins for a block, so the order in the
                        // configuration decides precedence.
                        if (replacementFonts[replacementType].getFontFamily(uniBlock) == null) {
                            replacementFonts[replacementType].putFontFamily(uniBlock, ttFontFamily);
                        }
                    }
                } else {
                    Logger configLogger = LogManager.getConfigLogger();
                    if (configLogger.isError()) {
                        configLogger.error("Font configuration: Replacing embedded font " + fontName + " not found");
                    }
                }
            }
        }
    }

    /**
     * Returns the internal PDF-font for the given name, size and style.
     * The font is registered within the document and added to the resources of the given PDF object.
     *
     * @param name the font name
     * @param style the font style
     * @param size the font size
     * @param text the text that should be written with the font
     * @param pdfRef if not {@code null} then use the PdfReference as the resource container for the font
     * @return the desired font
     */
    public PdfFont resolveFont( String name, int style, int size, @Nonnull String text, PdfReference pdfRef ) {
        // Fonts found here get added to the resources inside findRegisteredFont, and are added
        // again below. Adding twice just overwrites the same key.
        PdfFont result = findRegisteredFont(name, style, pdfRef);
        boolean pdfaMode = pdfModel.getOptions().isPdfA();
        if (result == null) {
            // In PDF/A mode, fonts must be embedded even when embedding is off. If no replacement
            // is found, the request fails instead of falling back to a non-embedded font.
            if (embedFonts || pdfaMode) {
                EmbeddedFont replacementFont = findFontByUnicodeBlock(name, style, text, pdfRef);
                if (replacementFont != null) {
                    registerFont( replacementFont );
                    addFontToResources( replacementFont, pdfRef );
                    return replacementFont;
                }
                if (pdfaMode) {
                    throw ArgumentErrors.create(ReportErrorCode.PDFA_CantReplaceFont, name);
                }
            }
            result = createFont(name, style, size, text, pdfRef);
        }

        // Called for its side effect of recording the text on the font. The return value is not
        // checked.
        result.supportsText(text);
        registerFont( result );
        addFontToResources( result, pdfRef );
        return result;
    }

    /**
     * Check if the given font is already registered within this document and get it. It is possible to create a font
     * from a {@link TrueTypeFont} instance by a special constructor. In case there is a matching font instance this
     * is returned.
     * @param name Requested font name
     * @param style Requested font style
     * @param pdfRef if not {@code null} then use the PdfReference as the resource container for the font
     */
    @Nullable
    private EmbeddedFont findRegisteredFont( @Nonnull String name, int style, @Nonnull PdfReference pdfRef ) {
        String cacheKey = FontCacheUtil.getCacheKey(name, style);

        // font already found for this cache key
        EmbeddedFont result = fontCache.get(cacheKey);
        if (result != null) {
            addFontToResources(result, pdfRef);
            return result;
        }
        // font not found for this cache key, do not try again
        if (fontCache.containsKey(cacheKey)) {
            return null;
        }
        // try to find the font as TrueTypeFont instance
        TrueTypeFont ttFont = fontFallback.getFont(name, style);
        if (ttFont == null) {
            // use null to express that the cache key was already checked without success
            fontCache.put(cacheKey, null);

            // the weaker styles of this font are not available either
            switch (style) {
                // Style bits are 1 and 2, so 3 holds both. If the combined style is missing,
                // styles 1 and 2 are marked missing as well, and they in turn mark style 0 through
                // the fall-through.
                case 3:
                    cacheKey = FontCacheUtil.getCacheKey(name, 1);
                    fontCache.put(cacheKey, null);
                    cacheKey = FontCacheUtil.getCacheKey(name, 2);
                    fontCache.put(cacheKey, null);
                    // fall through
                case 1:
                case 2:
                    cacheKey = FontCacheUtil.getCacheKey(name, 0);
                    // use null to express that the cache key was already checked without success
                    fontCache.put(cacheKey, null);
                    break;
                default:
            }
            return null;
        }
        int ttFontStyle = ttFont.getFont().getStyle();
        // Style bits the found font lacks and that must therefore be simulated. Example: a request
        // for 3 served by a font of style 1 gives 2.
        int theStyle = style & (~ttFontStyle);

        // Reuses an existing embedded font built on the same TrueType instance, deriving a style
        // variant so the font data is not embedded twice.
        for (EmbeddedFont entry : fontCache.values()) {
            if (entry != null && entry.getTrueTypeFont() == ttFont) {
                entry = (EmbeddedFont) entry.deriveFont(name, theStyle);
                fontCache.put(cacheKey, entry);
                return entry;
            }
        }

        result = new EmbeddedFont(pdfModel, style, nextFontKey(), name, (TrueTypeFontBuilder) ttFont, fontFallback);
        if (style != ttFontStyle) {
            result.setSyntheticStyle(theStyle);
        }

        fontCache.put(cacheKey, result);

        return result;
    }

    /**
     * Check the given text for the Unicode blocks that the characters are from.
     * Try to find a replacing font for those unicode blocks.
     *
     * @param name Requested font name
     * @param style Requested font style
     * @param text text to include in the replacing font
     * @param pdfRef if not {@code null} then use the PdfReference as the resource container for the font
     */
    @Nullable
    private EmbeddedFont findFontByUnicodeBlock( String name, int style, String text, PdfReference pdfRef ) {
        // Keeps duplicates so that the counts below reflect how many characters fall in each
        // block.
        List<UnicodeBlock> blocks = UnicodeCharBlockGroupList.getUnicodeCharBlocksWithDuplicates(text);

        int startCodePoint;
        UnicodeBlock bestBlock = null;
        int maxCount = 0;
        int[] uniBlockCount = UnicodeBlock.createCountArray();

        Iterator<UnicodeBlock> blocksInText = blocks.iterator();
        while (blocksInText.hasNext()) {
            UnicodeBlock uniBlockFromText = blocksInText.next();
            // The block with the most characters wins. On a tie, the block that reached the count
            // first is kept.
            int count = ++uniBlockCount[uniBlockFromText.ordinal()];
            if (count > maxCount) {
                maxCount = count;
                bestBlock = uniBlockFromText;
            }
        }
        // Empty text has no blocks. In that case Basic Latin is assumed, with the space character
        // (code point 32) as the range hint.
        if (bestBlock == null) {
            bestBlock = UnicodeBlock.BASIC_LATIN;
            maxCount = 1;
            startCodePoint = 32;
        } else {
            // The first code point of the text is used as the hint even when it is not in
            // bestBlock.
            startCodePoint = text.codePointAt(0);
        }
        int familyClassIndex = FontUtils.getFamilyClassIndex(name);
        EmbeddedFont resultFont = findReplacementFont(familyClassIndex, bestBlock, style, pdfRef, startCodePoint);
        // Second attempt, with no code point hint: the first other block in the text that has a
        // replacement font wins.
        if (resultFont == null && blocks.size() > 1) {
            Iterator<UnicodeBlock> blocksInText2 = blocks.iterator();
            while (blocksInText2.hasNext()) {
                UnicodeBlock uniBlockFromText = blocksInText2.next();
                if (uniBlockFromText == bestBlock) {
                    continue;
                }
                resultFont = findReplacementFont(familyClassIndex, uniBlockFromText, style, pdfRef, -1);
                if (resultFont != null) {
                    break;
                }
            }
        }
        if (resultFont == null) {
            // Last attempt, for bestBlock again but without the code point restriction.
            resultFont = findReplacementFont(familyClassIndex, bestBlock, style, pdfRef, -1);
        }
        return resultFont;
    }

    /**
     * Find a matching registered font or set up a new one in the document.
     * May create a new instance of {@link EmbeddedFont}.
     *
     * @param familyClassIndex specifies the font family which that the font should fit
     * @param uniBlock specifies the unicode block that the desired character is from
     * @param style Requested font style
     * @param pdfRef if not {@code null} then use the PdfReference as the resource container for the font
     * @param codePoint Unicode character that should be included in the new font. This is used to set the range for
     *          character mapping.
     * @return Returns a font instance that is registered within the pdf document and includes the requested unicode
     *          block. May be {@code null}.
     */
    private EmbeddedFont findReplacementFont( int familyClassIndex, UnicodeBlock uniBlock, int style, PdfReference pdfRef,
                                     int codePoint ) {
        FontFamily fontFamily = null;

        // Configured replacement fonts take precedence over the fallback search.
        if (replacementFonts[familyClassIndex] != null) {
            fontFamily = replacementFonts[familyClassIndex].getFontFamily(uniBlock);
        }
        if (fontFamily == null) {
            fontFamily = fontFallback.findFontFamily(uniBlock, FontFamilyClasses.familyClassNames[familyClassIndex], style, codePoint);
            // If this block gets no match, the lookup is retried once with NON_PLAIN_0.
            if (fontFamily == null && uniBlock != null && (uniBlock.getIndex()==59
                    || uniBlock.getGroupIndex()==327739)) {
                // retry with the block outside of plane 0
                UnicodeBlock nonPlane0 = UnicodeBlock.NON_PLAIN_0;
                fontFamily = fontFallback.findFontFamily(nonPlane0, FontFamilyClasses.familyClassNames[familyClassIndex], style, codePoint);
            }
            if (fontFamily == null) {
                return null;
            }
        }
        // Returns the font through the cache, so each family and style is embedded only once per
        // document.
        return findRegisteredFont(fontFamily.getName(), style, pdfRef);
    }

    /**<p>
     * Generiert ein neues PDF Font Objekt mit dem übergebenen Namen, Style und Size.
     * </p>
     *
     * @param name The font name.
     * @param style The font style.
     * @param size The font size.
     * @param text The text that should be written with the font.
     * @param pdfRef if not {@code null} then use the PdfReference as the resource container for the font
     * @return The requested PDF Font Resource object.
     */
    @Nonnull
    private PdfFont createFont( String name, int style, int size, @Nonnull String text, PdfReference pdfRef ) {

        //Check if it already exist
        int typeFont;
        int fontCount = fonts.size();
        for( int fontIdx = 0; fontIdx < fontCount; fontIdx++ ) {
            PdfFont result = fonts.get( fontIdx );
            // if not equals
            if( !( result.matchesName( name, false ) && (result.getStyle() & 3) == (style & 3) ) ) {
                continue;
            }

            //Zapfings special case
            if( "ZapfDingbats".equals( name ) ) {
                return result;
            } else if( updateFontFlags( text, name ) == result.getFlags() ) {
                if( result.supportsText( text ) ) {
                    return result; //its a existing font that is valid for this text
                }
            }
        }

        // Called again because the loop may have returned nothing or left fontFlags from another
        // comparison. Everything below relies on this value.
        updateFontFlags( text, name );
        if( !pdfModel.getOptions().isExtendedFontsEnabled() && !FontNames.isKnownFont( name ) ) {
            // Unknown fonts without extended font support become type 7, which is never reused; a
            // new instance is returned each time.
            typeFont = 7;
        } else {
            if( "Symbol".equals( name ) ) {
                typeFont = 1;
            } else {
                typeFont = FontNames.getFontType( fontFlags );
            }
        }

        switch (typeFont) {
            //Is it is a StandardFont
            case 1:
                String stdFont = FontNames.getStandardFontName( name, style, fontFlags );
                String fontEncoding = "WinAnsiEncoding";
                //Zapfings special case
                if( "ZapfDingbats".equals( name ) ) {
                    fontEncoding = null;
                    // ZapfDingbats gets no encoding and the sentinel flags value -1, so it only
                    // matches other ZapfDingbats fonts.
                    fontFlags = -1;
                }
                PdfFont result = findExistingFont(typeFont, style, fontFlags, stdFont);
                if (result == null) {
                    result = createStandardFont(stdFont, fontEncoding, fontFlags, style, name);
                } else {
                    result.addAlias(name);
                }
                return result;
            case 3:
                result = findExistingFont(typeFont, style, fontFlags, name);
                if (result == null) {
                    result = new SplitTrueTypeFont(pdfModel, fontFlags, style, name, size);
                } else {
                    result.addAlias(name);
                }
                return result;
            case 4:
                throw new RuntimeException( "invalid font type: FONTTYPE_TT_LONG" );
            case 5:
                // Type 5 matches on type, style and flags alone, whatever the name.
                result = findExistingFont(typeFont, style, fontFlags, null);
                if (result == null) {
                    result = new FullTrueTypeFont(pdfModel, fontFlags, style, name);
                } else {
                    result.addAlias(name);
                }
                return result;
            case 7:
                return new AdvancedFont( pdfModel, fontFlags, style, name, size, pdfModel.getAdvancedFontContext() );
            default:
                throw new UnsupportedOperationException( "Unknown type '" + typeFont + "' found by font " + name );
        }
    }

    /**
     * Get the font family for the name of a configured font.
     * @param fontName name of a configured font
     * @return the font family of the requested font. <code>null</code> if the font could not be found.
     */
    @Nullable
    private FontFamily findFontFamilyByName( String fontName ) {
        // The font key ends in a single style digit. Example: a key ending in "0" means the plain
        // style, and the name is the key without that digit.
        String fontKey = FontCacheUtil.getFontKey(fontName, 0);
        int fontStyle = Integer.parseInt(fontKey.substring(fontKey.length() - 1));
        fontName = fontKey.substring(0, fontKey.length() - 1);

        List families = FontManager.getFontFamilies();
        for (int index = 0; index < families.size(); index++) {
            FontFamily family = (FontFamily) families.get(index);

            // Only the family name is lowercased here, so the key's name part is expected to be
            // lowercase already.
            if (fontName.equals(family.getName().toLowerCase())) {
                // Walks the family's variant chain for the requested style. If none matches, the
                // base family is returned.
                if (family.getStyle() != fontStyle) {
                    FontFamily familyVariant = family;
                    while ((familyVariant = familyVariant.getNext()) != null) {
                        if (familyVariant.getStyle() == fontStyle) {
                            family = familyVariant;
                            break;
                        }
                    }
                }
                return family;
            }
        }
        return null;
    }

    /**
     * Register the font instance to the document body. This registration does not add the font to the resources of
     * a PDF object!
     * @param font the font to register
     */
    private void registerFont(@Nonnull PdfFont font) {
        if (!fonts.contains(font)) {
            fonts.add(font);
            // Keys are numbered in registration order: F1, F2, and so on. Each font keeps the key
            // it was given first.
            font.setKey("F" + fonts.size());
        }
    }

    /**
     * Add the font reference to the resource dictionary of the PDF object.
     * @param font font instance that should be noted in the resources of the PDF object
     * @param pdfRef PDF object that contains the resources
     */
    public void addFontToResources(PdfFont font, PdfReference pdfRef) {
        if (pdfRef != null) {
            // The resources of pdfRef are expected to already hold a "Font" dictionary.
            PdfDictionary content = (PdfDictionary) pdfRef.getResources().getDictionary("Font");
            content.put(font.getKey(), font);
        }
    }

    public AbstractFontLayout getLayout( @Nonnull String fontName, int fontStyle, int fontSize, @Nonnull String text, @Nullable PdfReference pdfRef )
            throws ReportException {
        // Only a cached TrueType layout is reused. Any other layout is resolved again on each
        // call.
        if (currentLayout instanceof TrueTypeLayoutFont && currentLayout.matches(fontName, fontStyle, fontSize)) {
            return currentLayout;
        }
        PdfFont font = resolveFont(fontName, fontStyle, fontSize, text, pdfRef);
        // Embedded or PDF/A fonts may replace the requested family, so the layout is built under
        // the actual base font name.
        if (embedFonts || pdfModel.getOptions().isPdfA()) {
            fontName = font.getBaseFontName();
        }
        currentLayout = font.createLayout(fontName, fontSize);
        return currentLayout;
    }

    /**
     * Generates a unique font key, counting from "AAAAAA" up to "ZZZZZZ".
     */
    private String nextFontKey() {
        if( lastFontKey != null ) {
            char[] key = lastFontKey.toCharArray();
            // Increments like an odometer. Example: "AAAAAZ" becomes "AAAABA". After "ZZZZZZ",
            // every position resets and it wraps to "AAAAAA".
            for( int i = (lastFontKey.length() -1); i >= 0; i-- ) {
                if( key[i] < 'Z' ) {
                    key[i]++;
                    break;
                }
                key[i] = 'A';
            }
            lastFontKey = new String( key );
        } else {
            lastFontKey = "AAAAAA";
        }

        return lastFontKey;
    }

    /**
     * Determinate correct flag parameter of the font.
     */
    private long updateFontFlags( String text, String fontName ) {
        fontFlags = FontNames.getFontFlags( text, fontName );
        return fontFlags;
    }

    /**
     * Creates a new standard font.
     */
    private PdfFont createStandardFont( String stdFont, String encoding, long flags, int style, String fontName ) {
        return new StandardFont( pdfModel, flags, style, stdFont, encoding, fontName );
    }

    /**
     * Find an possible existing font in the PDF document.
     * @param typeFont the font type
     * @param style the font style
     * @param flags font flags as specified in FontNames
     * @param stdFont name of a font
     * @return <code>null</code> if not font exists that matches the request
     */
    private PdfFont findExistingFont( int typeFont, int style, long flags, String stdFont ) {
        // Fonts are checked in registration order, so the earliest matching font is returned.
        for( PdfFont result : fonts ) {
            // if not equals style and flags
            if( result.getType() == typeFont && result.getStyle() == style && result.getFlags() == flags ) {
                switch (typeFont) {
                    case 1:
                        if( stdFont.equals( ( (StandardFont)result ).getStandardName() ) ) {
                            return result;
                        }
                        break;
                    case 3:
                        int stdFontFamily = FontNames.getFontFamily(stdFont, flags);
                        // Split TrueType fonts also have to agree on the family ID derived from
                        // the name and flags.
                        if( ( (SplitTrueTypeFont)result ).getFontFamilyId() == stdFontFamily ) {
                            return result;
                        }
                        break;
                    case 5:
                        return result;
                    default:
                        throw new IllegalArgumentException("This method cannot be used for fonttype " + typeFont);
                }
            }
        }
        return null;
    }

    /**
     * Creates a {@link Document2} instance that uses the font fallback of this registry.
     * @param useExistingFonts flag if existing fonts should be used
     * @return the new document
     */
    @Nonnull
    Document2 createDocument(boolean useExistingFonts) {
        return new Document2(useExistingFonts, fontFallback);
    }
}
