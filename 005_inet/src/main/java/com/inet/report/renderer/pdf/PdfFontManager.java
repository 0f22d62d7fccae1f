package com.inet.report.renderer.pdf;

import com.inet.font.FontConstants;
import com.inet.font.FontFamily;
import com.inet.font.FontPool;
import com.inet.font.FontUtils;
import com.inet.font.cache.FontNameProcessor;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.layout.TTFontLayout;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;
import com.inet.font.unicode.UnicodeCharBlock;
import com.inet.font.unicode.UnicodeCharBlockGroupList;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.report.ReportException;
import com.inet.report.FieldExceptions;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.doc.TextRunLayout;
import com.inet.report.renderer.pdf.font.PdfFontUtils;
import com.inet.report.renderer.pdf.model.Dictionary;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfDocument2;
import com.inet.report.renderer.pdf.model.font.CidFont;
import com.inet.report.renderer.pdf.model.font.CidFont2;
import com.inet.report.renderer.pdf.model.font.FontFamilyMap;
import com.inet.report.renderer.pdf.model.font.JavaSimpleFont;
import com.inet.report.renderer.pdf.model.font.Type1CFont;
import com.inet.report.renderer.pdf.model.font.Type1Font;
import com.inet.report.renderer.pdf.model.FontObject;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class to find fonts or create new ones for a PDF document.
 */
public class PdfFontManager
{

    private final PdfDocument document;

    private final List<FontObject> fontList;

    private String lastFontName;

    /**
     * see #lookupFontKey
     */
    private transient long fontKey = -1;

    /**
     * cache of the CidFont2 objects by composite font name, null marks fonts that were not found.
     */
    private Map<String, CidFont2> fontCache = new HashMap<>();

    private ReplacingFontFinder fontFinder = new ReplacingFontFinder( new SoftFontLayoutMap(), new Hashtable<>(), null, ReplacingFontFinder.EMB_FONT_CONSUMER.PDF );

    private FontLayout currentLayout;

    private FontFamilyMap[] fontMaps = new FontFamilyMap[3];

    private final boolean replaceEmbeddedFonts;

    public PdfFontManager( PdfDocument document )
    {
        this.document = document;
        this.fontList = new ArrayList<>( 10 );
        replaceEmbeddedFonts = document.getExportSettings().isReplaceEmbeddedFonts();
        // The replacement maps are filled only when replacing embedded fonts is enabled. Otherwise
        // every fontMaps entry stays null and findReplacementFont goes straight to fontFinder.
        if( replaceEmbeddedFonts )
        {
            loadReplacementFonts();
        }
    }

    /**
     * Load replacement font families from PdfExportSettings and assign them to unicode blocks in
     * internal fontMaps.
     */
    private void loadReplacementFonts()
    {
        // Index order matters: 0 serif, 1 sans serif, 2 monospaced. The same index selects
        // fontMaps and FontConstants.LOGICAL_FONT_NAMES.
        List[] lists = new List[3];
        lists[0] = document.getExportSettings().getReplacingSerifFonts();
        lists[1] = document.getExportSettings().getReplacingSansSerifFonts();
        lists[2] = document.getExportSettings().getReplacingMonospacedFonts();

        for( int i = 0; i < lists.length; ++i )
        {
            fontMaps[i] = new FontFamilyMap();
            // A missing setting counts as an empty list, so the loop below needs no null check.
            if( lists[i] == null )
            {
                lists[i] = new ArrayList();
            }
        }
        for( int i = 0; i < lists.length; ++i )
        {
            for( Object obj : lists[i] )
            {
                String name = (String)obj;
                FontFamily family = findFontFamily( name );
                if( family != null )
                {
                    String fontType = family.getFontType();
                    // A type mismatch is only logged, and the family is still mapped below.
                    if( fontType != FontConstants.LOGICAL_FONT_NAMES[i] )
                    {
                        Logger configLogger = LogManager.getConfigLogger();
                        if( configLogger.isWarning() )
                        {
                            configLogger.warn( "Font type " + fontType + " of font " + name + " does not match type " + FontConstants.LOGICAL_FONT_NAMES[i] );
                        }
                    }
                    for( UnicodeCharBlock charBlock : (List<UnicodeCharBlock>)(List)family.getUnicodeCharBlocks() )
                    {
                        // The first configured family that covers a block wins; later families
                        // never override it.
                        if( fontMaps[i].getFamily( charBlock ) == null )
                        {
                            fontMaps[i].putFamily( charBlock, family );
                        }
                    }
                }
                else
                {
                    Logger configLogger = LogManager.getConfigLogger();
                    if( configLogger.isError() )
                    {
                        configLogger.error( "Font configuration: Replacing embedded font " + name + " not found" );
                    }
                }
            }
        }
    }

    /**
     * Get a FontObject for a certain font and register it in this document
     *
     * @param name font name
     * @param style font style
     * @param size font size
     * @param sText string, used to identify the UnicodeCharBlockGroup
     * @param pdfContent the content in whose resources the font is registered
     * @return result FontObject
     */
    public FontObject getFont( String name, int style, int size, @Nonnull String sText, PdfDocument2 pdfContent )
    {
        FontObject font = findInstalledFont( name, style, pdfContent );

        boolean strictMode = document.getExportSettings().isPdfA();

        // Order: an installed font first, then a replacement by Unicode block, then createFont. In
        // PDF/A mode a replacement is mandatory.
        if( font == null )
        {
            if( replaceEmbeddedFonts || strictMode )
            {
                font = findFontByBlocks( name, style, sText, pdfContent );
                if( font == null && strictMode )
                {
                    // PDF/A mode throws here instead of falling back to createFont.
                    throw FieldExceptions.create( ReportErrorCode.PDFA_CantReplaceFont, name );
                }
            }
            if( font == null )
            {
                font = createFont( name, style, size, sText, pdfContent );
            }
        }
        font.addText( sText );
        registerFont( font );
        addFontToResources( font, pdfContent );
        return font;
    }

    /**
     * Creates custom CidFont2 objects for the given font name and style. <tt>null</tt> is returned,
     * if no real font can be found for the font name and style.
     */
    @Nullable
    private CidFont2 findInstalledFont( @Nonnull String name, int style, @Nonnull PdfDocument2 pdfContent )
    {
        // The cache is keyed by name plus style. A key mapped to null records a lookup that
        // already failed.
        String key = FontNameProcessor.getCompositeName( name, style );
        CidFont2 cachedFont = fontCache.get( key );
        if( cachedFont != null )
        {
            // The cache spans the whole document, but resources belong to each content, so a
            // cached font is registered again for this pdfContent.
            addFontToResources( cachedFont, pdfContent );
            return cachedFont;
        }
        // containsKey separates a cached miss (key present, value null) from a key never looked
        // up.
        if( fontCache.containsKey( key ) )
        {
            return null;
        }

        InstalledFontTT installedFont = fontFinder.getInstalledFontByNameAndStyle( name, style );
        if( installedFont == null )
        {
            fontCache.put( key, null );
            // Cases fall through on purpose. A miss for BOLD|ITALIC also records misses for BOLD,
            // ITALIC and PLAIN, and a miss for BOLD or ITALIC records PLAIN. Later calls for those
            // styles then return null without asking fontFinder.
            switch( style )
            {
            case Font.BOLD | Font.ITALIC:
                String key1 = FontNameProcessor.getCompositeName( name, Font.BOLD );
                fontCache.put( key1, null );
                key1 = FontNameProcessor.getCompositeName( name, Font.ITALIC );
                fontCache.put( key1, null );
            case Font.BOLD:
            case Font.ITALIC:
                key1 = FontNameProcessor.getCompositeName( name, Font.PLAIN );
                fontCache.put( key1, null );
            }
            return null;
        }
        int installedFontStyle = installedFont.getTTFont().getStyle();
        // These are the requested style bits the installed face lacks. Example: BOLD|ITALIC (3)
        // requested on a bold face (1) gives ITALIC (2).
        int derivedFontStyle = style & (~installedFontStyle);
        // only one CidFont2 instance is needed for each installed font
        for( CidFont2 existingFont : fontCache.values() )
        {
            // Identity check: a second name or style on the same installed font derives from the
            // existing object instead of creating another one.
            if( existingFont != null && existingFont.getSubFont() == installedFont )
            {
                CidFont2 derivedFont = (CidFont2)existingFont.deriveFont( name, derivedFontStyle );
                fontCache.put( key, derivedFont );
                return derivedFont;
            }
        }
        // Each new CidFont2 takes the next name from nextFontName.
        CidFont2 cidFont = new CidFont2( document, style, nextFontName(), name, (SubFontTT)(Object)installedFont, fontFinder );
        if( style != installedFontStyle )
        {
            cidFont.setDerivedStyle( derivedFontStyle );
        }
        fontCache.put( key, cidFont );
        return cidFont;
    }

    /**
     * This method looks at the blocks that represent the given text. The block that represents
     * most chars is selected.<br>
     * For this block a replacing font is searched, first in the configured replacement fonts and
     * then in the font finder.
     */
    @Nullable
    private CidFont2 findFontByBlocks( String name, int style, String sText, PdfDocument2 pdfContent )
    {
        List<UnicodeCharBlock> list = UnicodeCharBlockGroupList.getUnicodeCharBlocksWithDuplicates( sText );
        UnicodeCharBlock mostFrequentBlock = null;
        int maxCount = 0;
        int[] counts = UnicodeCharBlock.getArrayForOrdinalCount();
        for( UnicodeCharBlock currentBlock : list )
        {
            // Counts are indexed by block ordinal. On a tie, the block that reached the count
            // first stays selected.
            int count = ++counts[currentBlock.ordinal()];
            if( count > maxCount )
            {
                maxCount = count;
                mostFrequentBlock = currentBlock;
            }
        }
        int firstCodePoint;
        // Text that yields no block is treated as BASIC_LATIN with a space as its code point.
        // Otherwise the first code point of the text is used, even if it lies in another block.
        if( mostFrequentBlock == null )
        {
            mostFrequentBlock = UnicodeCharBlock.BASIC_LATIN;
            firstCodePoint = 0x20;
        }
        else
        {
            firstCodePoint = sText.codePointAt( 0 );
        }

        int fontTypeID = FontUtils.getFontFamilyTypeID( name );
        CidFont2 font = findReplacementFont( fontTypeID, mostFrequentBlock, style, pdfContent, firstCodePoint );
        // The other blocks are tried in list order, duplicates included, without asking for a
        // specific code point.
        if( font == null && list.size() > 1 )
        {
            for( UnicodeCharBlock currentBlock : list )
            {
                if( currentBlock == mostFrequentBlock )
                {
                    continue;
                }
                font = findReplacementFont( fontTypeID, currentBlock, style, pdfContent, -1 );
                if( font != null )
                {
                    break;
                }
            }
        }
        // if neither the most frequent nor any other block yielded a result try again
        // but do not try to find a glyph for a specific codepoint this time. (this is
        // more permissive, at least we get some font)
        if( font == null )
        {
            font = findReplacementFont( fontTypeID, mostFrequentBlock, style, pdfContent, -1 );
        }
        return font;
    }

    /**
     * lookup fontMaps[fontTypeID] for a mapping for block and otherwise look in fontFinder
     * for a font family that can be used to replace name. Create a CidFont2 using the fontFamily
     * (if successfully found).
     */
    private CidFont2 findReplacementFont( int fontTypeID, UnicodeCharBlock block, int style, PdfDocument2 pdfContent, int codePoint )
    {
        FontFamily fontFamily = null;
        // fontTypeID must be 0 to 2. It indexes fontMaps and LOGICAL_FONT_NAMES.
        if( fontMaps[fontTypeID] != null )
        {
            fontFamily = fontMaps[fontTypeID].getFamily( block );
        }
        if( fontFamily == null )
        {
            fontFamily = fontFinder.getReplacingFontFamily( block, FontConstants.LOGICAL_FONT_NAMES[fontTypeID], style, codePoint );
            // For this block group and block ID, a miss is retried with NON_PLAIN_0.
            if( fontFamily == null && block != null && (block.getBlockGroupID() == 59 || block.getUniqueBlockID() == 327739) )
            {
                // fall back to the non plain block
                block = UnicodeCharBlock.NON_PLAIN_0;
                fontFamily = fontFinder.getReplacingFontFamily( block, FontConstants.LOGICAL_FONT_NAMES[fontTypeID], style, codePoint );
            }
            if( fontFamily == null )
            {
                return null;
            }
        }

        // The family is resolved through findInstalledFont, so it shares fontCache and can still
        // return null.
        return findInstalledFont( fontFamily.getName(), style, pdfContent );
    }

    /**
     * Create a font with the names given.
     *
     * @param name font name
     * @param size font size
     * @param text font text
     * @param pdfContent document
     */
    @Nonnull
    private FontObject createFont( String name, int style, int size, @Nonnull String text, PdfDocument2 pdfContent )
    {
        List<FontObject> alFonts = fontList;

        FontObject font;
        int listSize = alFonts.size();
        for( int i = 0; i < listSize; i++ )
        {
            font = alFonts.get( i );
            // Recycle a font that has the same name and style and is installed already:
            if( font.isSameFont( name, false ) && (font.getStyle() & (Font.BOLD | Font.ITALIC)) == (style & (Font.BOLD | Font.ITALIC)) )
            {
                // ZapfDingbats is reused without comparing font keys or adding text.
                if( "ZapfDingbats".equals( name ) )
                {
                    return font;
                }
                long nYieldedFontKey = lookupFontKey( text, name );
                // Reuse also requires the same font key and that the font accepts the text.
                if( nYieldedFontKey == font.getFontKey() && font.addText( text ) )
                {
                    return font;
                }
            }
        }

        // The return value is unused. The call sets the fontKey field that the code below reads.
        lookupFontKey( text, name );
        int reportFontType;
        // Fonts that are not embedded and not standard become type 7.
        if( !document.getExportSettings().isEmbedFonts() && !PdfFontUtils.isStandardFont( name ) )
        {
            reportFontType = 7;
        }
        else
        {
            if( "Symbol".equals( name ) )
            {
                reportFontType = 1;
            }
            else
            {
                reportFontType = PdfFontUtils.getFontType( fontKey );
            }
        }
        String correctFontName;
        String encoding;
        FontObject font2;
        switch( reportFontType )
        {
        case 1: // encoded font, reuse an existing font with the same encoding if possible
            correctFontName = PdfFontUtils.getCorrectFontName( name, style, fontKey );
            encoding = "WinAnsiEncoding";
            // ZapfDingbats gets no encoding and key -1, so all its uses match one existing font.
            if( "ZapfDingbats".equals( name ) )
            {
                encoding = null;
                fontKey = -1;
            }
            font2 = findExistingFont( reportFontType, style, fontKey, correctFontName );
            if( font2 == null )
            {
                font2 = createEncodedFont( correctFontName, encoding, fontKey, style, name );
            }
            else
            {
                // correct the font name:
                font2.setReportFontName( name );
            }
            return font2;
        case 3:
            font2 = findExistingFont( reportFontType, style, fontKey, name );
            if( font2 == null )
            {
                font2 = new Type1CFont( document, fontKey, style, name, size );
            }
            else
            {
                // correct the font name:
                font2.setReportFontName( name );
            }
            return font2;
        case 4:
            throw new RuntimeException( "invalid font type: FONTTYPE_TT_LONG" );
        case 5:
            // Type 5 matches on type, style and key only, so the name is not needed.
            font2 = findExistingFont( reportFontType, style, fontKey, null );
            if( font2 == null )
            {
                font2 = new CidFont( document, fontKey, style, name );
            }
            else
            {
                // correct the font name:
                font2.setReportFontName( name );
            }
            return font2;
        case 7:
            // Type 7 is never looked up. Each call creates a new JavaSimpleFont, and getFont
            // registers it under a new key.
            return new JavaSimpleFont( document, fontKey, style, name, size, document.getRenderContext() );
        default:
            throw new UnsupportedOperationException( "Unknown type '" + reportFontType + "' found by font " + name );
        }

    }

    /** Find a FontFamily with given name or null if none is found. */
    @Nullable
    private FontFamily findFontFamily( String name )
    {
        // The last character of the composed key is parsed as the style digit and the rest is the
        // name. parseInt throws if that character is not a digit.
        String key = FontNameProcessor.getComposedName( name, 0 );
        int keyLen = key.length();
        String strName = key.substring( 0, keyLen - 1 );
        int style = Integer.parseInt( key.substring( keyLen - 1 ) );
        List<FontFamily> installedFonts = FontPool.getFontInstalled();
        for( int i = 0; i < installedFonts.size(); i++ )
        {
            FontFamily fontFamily = installedFonts.get( i );
            if( strName.equals( fontFamily.getName().toLowerCase() ) )
            {
                // If no family in the getNext chain has the style, the first family found is
                // returned.
                if( fontFamily.getStyle() != style )
                {
                    // look for another FontFamily with the same name but matching style:
                    FontFamily nextFamily = fontFamily;
                    while( (nextFamily = nextFamily.getNext()) != null )
                    {
                        if( nextFamily.getStyle() == style )
                        {
                            return nextFamily;
                        }
                    }
                }
                return fontFamily;
            }
        }
        return null;
    }

    /**
     * Guarantee that the font is added to the fontlist of this document. If the font was not
     * added before it is added now at the end of fontList and the resource name is set
     * accordingly.
     *
     * @param fontObject the font to register
     */
    private void registerFont( FontObject fontObject )
    {
        if( !fontList.contains( fontObject ) )
        {
            fontList.add( fontObject );
            // Keys follow list size: the first font is F1, the second F2. Fonts are never removed,
            // so keys stay unique.
            fontObject.setKey( "F" + fontList.size() );
        }
    }

    /**
     * Register the font in the resources of the page or document.
     *
     * @param fo the object to add
     * @param pdfContent Document for page
     */
    public void addFontToResources( FontObject fo, PdfDocument2 pdfContent )
    {
        // A null pdfContent only skips registration. Putting by key overwrites an earlier entry
        // for the same font.
        if( pdfContent != null )
        {
            ((Dictionary)pdfContent.getResources().getEntry( "Font" )).put( fo.getKey(), fo );
        }
    }

    /**
     * Get a FontLayout to calculate text sizes. Since this method needs a font, it can register
     * the underlying font for the usage in the referenced pdfContent.
     */
    public FontLayout getFontLayout( @Nonnull String fontname, int style, int size, @Nonnull String text, @Nullable PdfDocument2 pdfContent ) throws ReportException
    {
        // Only a TTFontLayout for the same name, style and size is reused. In that case getFont is
        // not called at all.
        if( !(currentLayout instanceof TTFontLayout) || !currentLayout.equals( fontname, style, size ) )
        {
            FontObject font = getFont( fontname, style, size, text, pdfContent );
            if( replaceEmbeddedFonts || document.getExportSettings().isPdfA() )
            {
                // With replacement or PDF/A the font may be a substitute, so the layout uses its
                // real name.
                fontname = font.getRealFontName();
            }
            currentLayout = font.createLayout( fontname, size );
        }
        return currentLayout;
    }

    /**
     * The next name for an embedded font, for example AAAAAA, AAAAAB, ... , AAAAAZ, AAAABA, ...
     */
    private String nextFontName()
    {
        // Counts in base 26 from the right. Example: AAAAAZ becomes AAAABA. After ZZZZZZ every
        // position resets to give AAAAAA.
        if( lastFontName != null )
        {
            char[] chars = lastFontName.toCharArray();
            for( int i = lastFontName.length() - 1; i >= 0; i-- )
            {
                char c = chars[i];
                if( c < 'Z' )
                {
                    chars[i]++;
                    break;
                }
                chars[i] = 'A';
            }
            lastFontName = new String( chars );
        }
        else
        {
            lastFontName = "AAAAAA";
        }
        return lastFontName;
    }

    /**
     * Lookup the font key for the given text and font name and remember it.
     *
     * @param sText the text to render
     * @param name the font name
     * @return the font key
     */
    private long lookupFontKey( String sText, String name )
    {
        fontKey = PdfFontUtils.getFontKey( sText, name );
        return fontKey;
    }

    private FontObject createEncodedFont( String correctFontName, String encoding, long fontKey, int style, String name )
    {
        return new Type1Font( document, fontKey, style, correctFontName, encoding, name );
    }

    /**
     * Search the fonts of this document for a font with the given type, style and font key.
     *
     * @param fontType the font type
     * @param style Font style
     * @param fontKey identification token for the font
     * @param correctFontName string to identify the font
     * @return the existing font or null if none matches
     * @throws java.lang.IllegalArgumentException if a font of another type than 1, 3 or 5 matches
     */
    private FontObject findExistingFont( int fontType, int style, long fontKey, String correctFontName )
    {
        Iterator<FontObject> iter = fontList.iterator();
        while( iter.hasNext() )
        {
            FontObject font = iter.next();
            if( font.getType() == fontType && // compare type
                font.getStyle() == style &&
                font.getFontKey() == fontKey ) // compare font style and font key:
            {
                switch( fontType )
                {
                case 1: // compare correctFontName
                    if( correctFontName.equals( ((Type1Font)font).getBaseFontName() ) )
                    {
                        return font;
                    }
                    break;
                case 3: // compare the layout index
                    // Type 3 matches when the layout index derived from the name and key is equal.
                    int iLayout = PdfFontUtils.getLayoutIndex( correctFontName, fontKey );
                    if( ((Type1CFont)font).getLayoutIndex() == iLayout )
                    {
                        return font;
                    }
                    break;
                case 5:
                    return font;
                default:
                    throw new IllegalArgumentException( "This method cannot be used for fonttype " + fontType );
                }
            }
        }
        return null;
    }

    /**
     * Returns the text run layout that uses the font finder of this manager.
     *
     * @param strictMode the mode passed to the layout
     * @return the text run layout
     */
    @Nonnull
    TextRunLayout createFontDocument( boolean strictMode )
    {
        return new TextRunLayout( strictMode, fontFinder );
    }
}
