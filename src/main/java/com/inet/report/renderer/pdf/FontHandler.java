package com.inet.report.renderer.pdf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.config.font.CharUnicodeRange;
import com.inet.report.config.font.FontFamily;
import com.inet.report.config.font.FontFamilyInfo;
import com.inet.report.config.font.FontPool;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.truetype.SubFontTT;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.SoftFontLayoutMap;
import com.inet.report.layout.TTFontLayout;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.doc.TextChunkSplitter;
import com.inet.report.renderer.pdf.font.PDFFontUtils;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFDefautDictionary;
import com.inet.report.renderer.pdf.model.PDFFont;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.renderer.pdf.model.font.FontEmbedded;
import com.inet.report.renderer.pdf.model.font.FontTrueTypeNI;
import com.inet.report.renderer.pdf.model.font.FontType1;
import com.inet.report.renderer.pdf.model.font.FontType1CE;
import com.inet.report.renderer.pdf.model.font.FontTypeCJK;
import com.inet.report.renderer.pdf.model.font.FontWrappedEmbedded;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class handles the fonts.
 *
 */
public class FontHandler {

    public static final String NOT_EMB = "_NOT_EMB_";
    /** a list of ttfLayout_ for all fonts that are already used */
    private SoftFontLayoutMap ttFontLayouts = new SoftFontLayoutMap();
    private Hashtable<String, SubFontTT> ttBaseFonts = new Hashtable<String, SubFontTT>();
    private String lastGeneratedEmbeddedFontName;
    private transient long charInterval = -1;
    private final PDFContext context;
    private final List<PDFFont> usedFonts;
    // one list of embedded fonts for each logical font, indexed by the logical name index
    private List[] fontList = new List[3];
    private Map<FontFamily, FontFamilyPars> fontpars = new HashMap<FontFamily, FontFamilyPars>();
    
    /**
     * Creates a font handler for the given PDF context.
     * @param context the PDF context
     */
    public FontHandler( PDFContext context ) {
        this.context = context;
        for( int i = 0; i < fontList.length; i++ ) {
            fontList[i] = new ArrayList();
        }
        this.usedFonts = new ArrayList<PDFFont>( 10 );
    }

    /**
     * Returns a PDF font that can render the text, reusing an already registered font if possible.
     * @param fontName the name of the font
     * @param fontStyle the style as int
     * @param fontSize the size of the font
     * @param text the text to render
     * @param page the page to register the font in, can be null
     * @return the PDF font
     */
    public PDFFont getPDFFont(String fontName, int fontStyle, int fontSize, String text, PDFPage page)
    {
        // The cached char interval is reset here. Otherwise getCharInterval would hand back the
        // range found for an earlier text, and findFontPDF and createNewFont would compare against
        // the wrong interval.
        charInterval=-1;
        // Only the two lowest style bits, bold and italic, are kept for matching fonts. Any higher
        // bits in fontStyle are left out of the comparison.
        int fontStyle2=fontStyle&0x03;
        PDFFont pdfFont=null;
        pdfFont=findFontPDF(text, fontName, fontStyle2, true, page);
        if (pdfFont==null) {
            if (!context.getConfig().isMapAdobeFonts()){
                int logNameIndex= PDFFontUtils.getLogicalNameIndex(fontName);
                // The result of this call is not used. What happens next depends only on
                // findFontPDF having returned null.
                if (logNameIndex!=-1){
                    createEmbeddingForLogicalFont( text, logNameIndex, fontStyle, fontSize );
                }
            }
        }
        if (pdfFont==null){
            // createNewFont reads the charInterval field directly and does not call
            // getCharInterval. The interval must therefore be filled in before createNewFont runs,
            // or the Type1, CE, CJK and not-embedded fonts would be built with -1.
            getCharInterval(text, fontName); // detect char Interval
            pdfFont=createNewFont(fontName, fontStyle2, fontSize, page);
            // A new font is handed the text before it is registered, so its coverage already
            // includes these characters. The boolean result is ignored here.
            pdfFont.canWriteMoreCharacters(text);
            if (!usedFonts.contains(pdfFont)) {
                registerFontInDocument(pdfFont);
            }
        }
        registerFontInPage(pdfFont, page);
        return pdfFont;
    }

    private PDFFont createEmbeddingForLogicalFont( String text, int logNameIndex, int fontStyle, int fontSize ) {
        CharUnicodeRange charUnicodeRange=CharUnicodeRange.getCharUnicodeRange(text);

        List embToFonts = fontList[logNameIndex];

        //All the fonts potentially to be used for the embedding
        List replacingFonts=getListOfReplacingFonts(charUnicodeRange);
        List fontFamilies=new ArrayList<FontFamilyInfo>();

        Map<Character, FontFamilyInfo> map=new HashMap<Character, FontFamilyInfo>();
        //Mapping for each char in text to be embedded
        for( int jj=0; jj<text.length(); jj++) {
            char thisChar=text.charAt(jj);
            boolean found= false;
            for( int k = 0; k < fontFamilies.size(); k++ ) {
                FontFamilyInfo fontInfo = (FontFamilyInfo)fontFamilies.get( k );
                String fontFamilyName = fontInfo.getFontFamily().getName();
                TTFontLayout ttfLayout=FontCacheLocator.get().getFontCache().getTTFontLayout( fontFamilyName, fontStyle, fontSize, ttFontLayouts, ttBaseFonts );
                if (ttfLayout!=null){
                    SubFontTT subFonttt=(SubFontTT) ttfLayout.getInstalledFontTT();
                    // The fontFamilies list is empty and nothing is added to it, so this loop
                    // never runs. Every character therefore reaches the fallback branch.
                    if (subFonttt.getTTFont().canDisplay(thisChar)){
                        map.put( thisChar, fontInfo );
                        found=true;
                        break;
                    }
                }
            }
            if (!found){
                for( int ii=0; ii<replacingFonts.size(); ii++) {
                    FontFamily replFontTmp=(FontFamily) replacingFonts.get( ii );
                    FontUtils.getFontMapping( replFontTmp.getName() );
                }
            }

        }

        for( Iterator iterator = embToFonts.iterator(); iterator.hasNext(); ) {
            FontEmbedded fontEmbedded = (FontEmbedded)iterator.next();
            CharUnicodeRange ranges=fontEmbedded.getFontRange();
            // This returns the first embedded font for this logical name whose range covers the
            // text's range, or null if there is none.
            if (ranges.contains( charUnicodeRange )){
                return fontEmbedded;
            }
        }
        return null;
    }

    private void registerFontInDocument(PDFFont pdfFont) {
        // The key follows the order of registration, F1, F2 and so on. Fonts must never be removed
        // from usedFonts, or a later font would get a key that already exists.
        usedFonts.add(pdfFont);
        pdfFont.setKey("F"+usedFonts.size());
    }

    private void registerFontInPage(PDFFont pdfFont, PDFPage page)
    {
        if (page!=null){
            // The page resources must already hold a "Font" dictionary. If a page is given without
            // one, this line throws a NullPointerException.
            PDFDefautDictionary pageFontDict=(PDFDefautDictionary) page.getResources().get( "Font" );
            pageFontDict.put( pdfFont.getKey(), pdfFont);
        }
    }

    /**
     * Get the pdfLayout for the PDFFont
     *
     * @param fontName the name of the font
     * @param fontStyle the style as int
     * @param fontSize the size of the font
     * @param text the text
     * @param pdfPage the page to register the font in, can be null
     * @return the pdfLayout
     * @throws ReportException if no PDF/A conform font can be found
     */
    public FontLayout getFontlayout( @Nonnull String fontName, int fontStyle, int fontSize,
                              @Nonnull String text, @Nullable PDFPage pdfPage ) throws ReportException {
        PDFFont pdfFont;
        if (context.getConfig().isPDFA()){
            pdfFont=getPDFAFont( fontName, fontStyle, fontSize, text, pdfPage );
        } else{
            pdfFont=getPDFFont( fontName, fontStyle, fontSize, text, pdfPage );
        }
        return pdfFont.getFontLayout( fontName, fontSize );
    }
    
    /**
     * Returns an embedded PDF font for PDF/A output, replacing non-embedded fonts if required.
     * @param fontName the name of the font
     * @param fontStyle the style as int
     * @param fontSize the size of the font
     * @param text the text to render
     * @param pdfPage the page to register the font in, can be null
     * @return the PDF font
     * @throws ReportException if no embedded replacing font can be found
     */
    public PDFFont getPDFAFont( String fontName, int fontStyle, int fontSize, String text,
            PDFPage pdfPage ) throws ReportException {
        FontEmbedded embeddedFont=null;
        PDFFont pdfFont;
        // Check cache for TrueType font itself
        TTFontLayout ttfLayout=getTTFontLayoutFromCache( fontName, fontStyle, fontSize );
        // If the requested TrueType font itself can be embedded, it meets PDF/A as it is.
        // Otherwise an embedded replacement with the same font mapping is chosen and wrapped, and
        // the wrapper keeps the replacement's name.
        if (ttfLayout!=null && ttfLayout.isEmbedded()){
            // Do simple embedding since the ttf itself is embedded
            return getPDFFont( fontName, fontStyle, fontSize, text, pdfPage );
        } else{
            // need to find a supported font to use for embedding/replacement of non-embedded fonts
            String suppPDFAFont=findPDFAFontReplacement( fontName, fontStyle, fontSize, text);
            // The cast holds only if getPDFFont returns an embedded font for the replacement name.
            // The replacements come from getListOfReplacingFonts, which admits only embedded
            // families.
            embeddedFont=(FontEmbedded) getPDFFont( suppPDFAFont, fontStyle, fontSize, text, pdfPage );
            pdfFont=new FontWrappedEmbedded(context, embeddedFont, suppPDFAFont);
        }
        return pdfFont;
    }

    
    /**
     * Finds an embedded font with the same font mapping that can replace the given font.
     * @param fontName the name of the font
     * @param fontStyle the style as int
     * @param fontSize the size of the font
     * @param text the text to render
     * @return the name of the replacing font
     * @throws ReportException if the list of replacing fonts is corrupt or no replacing font can be found
     */
    private String findPDFAFontReplacement( String fontName, int fontStyle, int fontSize, String text ) throws ReportException {
        CharUnicodeRange charUnicodeRange=CharUnicodeRange.getCharUnicodeRange(text);
        List replFonts=getListOfReplacingFonts( charUnicodeRange );
        String suppPDFAFont = "";
        // Only fonts known to be embedded could be suggested
        // and included to the list of replacing fonts
        if (!replFonts.isEmpty()){
            String baseName=FontUtils.getFontMapping( fontName );
            for( int i=0; i<replFonts.size(); i++ ) {
                FontFamily fontFamily=(FontFamily) replFonts.get( i );
                String replFontName=fontFamily.getName();
                TTFontLayout ttLayout=getTTFontLayoutFromCache( replFontName, fontStyle, fontSize );
                // Checking if that font is really embedded
                if (ttLayout==null){
                    throw new ReportException("PDFA: List of replacing fonts is corrupt (3204)", 3204);
                }else{
                    String replFontNameWithoutSubstring=FontUtils.getFontMapping( replFontName );
                    // The first candidate in rank order whose mapping matches the requested font's
                    // mapping, ignoring case, is chosen. Candidates that are embedded but map
                    // differently are skipped.
                    if (replFontNameWithoutSubstring.equalsIgnoreCase(baseName)) {
                        suppPDFAFont=replFontName;
                        return suppPDFAFont;
                    }
                }
                
            }
        }
        // This is reached when no candidates exist at all or none of them shares the font mapping.
        // The message text says 3200, but the error code passed is 30200.
        throw new ReportException("All fonts used to render the text according to PDF/A Standard must be embedded (must lay in FontPath directory). The font "
                +fontName+" is not embedded and no replacing fonts can be found (3200)", 30200);
    }

    /**
     * Returns the installed, embedded, non-symbolic fonts that cover the given range, sorted by rank.
     * @param charUnicodeRange the required character range
     * @return the replacing fonts
     */
    List<FontFamily> getListOfReplacingFonts( CharUnicodeRange charUnicodeRange ) {
        FontFamily ff;
        List families;
        List<FontFamily> replacingFonts=new ArrayList<FontFamily>();
        families=FontPool.getFontInstalled();
        for( int i=0; i<families.size(); i++ ) {
            ff=(FontFamily) families.get( i );
            boolean embedded=ff.isEmbedded();
            boolean symbolicFont=ff.isSymbolicFont();
            if (!symbolicFont&&embedded){
                CharUnicodeRange fontRange=ff.getRanges();
                if (fontRange!=null){
                    if (fontRange.contains( charUnicodeRange )){
                        String fontName=ff.getName();
                        int fontRank=FontUtils.getFontRank( fontName );
                        // Only fonts ranked below 10 are kept as replacements. The rank is stored
                        // on the family so the comparator can sort by it, lowest rank first.
                        if (fontRank<10){
                            ff.setFontRank(fontRank);
                            replacingFonts.add(ff);
                        }
                    }
                }
            }
        }
        Collections.sort( replacingFonts, FONT_COMPARATOR);
        return replacingFonts;
    }


    private PDFFont findFontPDF(String text, String fontName, int fontStyle, boolean allowImitated, PDFPage pdfPage)
    {
        if (!context.getConfig().isMapAdobeFonts()){
            int logNameindex= PDFFontUtils.getLogicalNameIndex(fontName);
            if (logNameindex!=-1){
                CharUnicodeRange charUnicodeRange=CharUnicodeRange.getCharUnicodeRange(text);
                // For logical font names, an embedded font that was already created is reused when
                // its range covers every character of the text. The first one that fits is
                // returned.
                for (Iterator iterator = fontList[logNameindex].iterator(); iterator.hasNext();)
                {
                    FontEmbedded embeddedFont = (FontEmbedded)iterator.next();
                    CharUnicodeRange fontCharUnicodeRange = embeddedFont.getFontRange();
                    if (fontCharUnicodeRange.contains(charUnicodeRange))
                        return embeddedFont;
                }
            }
        }

        int fontStyle2;
        fontStyle2=fontStyle&0x0003;
        PDFFont imitatedFont=null;
        int usedFontsSize=usedFonts.size();
        for ( int i=0; i<usedFontsSize; i++ ) {
            PDFFont usedFont=usedFonts.get( i );
            if (usedFont.hasMappedFont( fontName, false )) {
                // Type 4 marks an embedded font. A match must have the same bold and italic bits.
                // A font that only imitates the style is kept as a fallback in case no exact style
                // match turns up.
                boolean mappedFontisEmbedded=usedFont.getType()==4;
                if (mappedFontisEmbedded){ // font is embedded
                    int usedFontStyle=usedFont.getStyle()&0x0003;
                    if (usedFontStyle == fontStyle2) {
                        // A replacing font is returned even when it cannot take all the
                        // characters. canWriteMoreCharacters is called only to add the new
                        // characters to it.
                        if (usedFont.isUseReplacingFont()){ // Checking font to span all the characters used in the text
                            usedFont.canWriteMoreCharacters(text);
                        }
                        return usedFont;
                    }else if (allowImitated && (usedFont.isEmulatedBold() || usedFont.isEmulatedItalic())) {
                        imitatedFont=usedFont;
                    }
                }else {
                    int usedFontStyle=usedFont.getStyle()&0x0003;
                    if ( usedFontStyle == fontStyle2) {
                        // ZapfDingbats is returned without checking the char interval, because its
                        // range cannot be mapped through the cache.
                        if ("ZapfDingbats".equals(fontName)) { //! Special Adobe names for some symbol fonts like ZapfDingbats can not be mapped via cache
                            return usedFont;
                        }
                        long charIntervalTmp=getCharInterval(text, fontName);
                        // A font that is not embedded is reused only when the text falls in the
                        // same char interval and the font accepts the new characters. If the font
                        // rejects them, the search continues.
                        if (charIntervalTmp==usedFont.getCharRange()){
                            if (usedFont.canWriteMoreCharacters( text )){
                                return usedFont;
                            }
                        }
                    }
                }
            }
        }
        if (imitatedFont != null)
        {
            //create a new Font with emulated styles and register it
            PDFFont newFont = imitatedFont.createStyledInstance(generateBaseName(), fontStyle2);
            newFont.canWriteMoreCharacters(text);
            registerFontInDocument(newFont);
            registerFontInPage(newFont, pdfPage);
            return newFont;
        }
        return null;
    }

    private PDFFont createNewFont(String fontName, int fontStyle, int fontSize, PDFPage pdfPage)
    {
        int adobeFontType=-1;
        TTFontLayout ttfLayout=getTTFontLayoutFromCache( fontName, fontStyle, fontSize );
        if (ttfLayout!=null) {
            adobeFontType=4; // embedded
            // Checking if the font is actually embedded
            if (!ttfLayout.isEmbedded()){
                if (BaseUtils.isDebug()) BaseUtils.debug("FontHandler: Not embedded true type font has been used: "+ttfLayout.getName());
                ttfLayout=null; // Reset TT pdfLayout
                adobeFontType=-1;
            }
        }
        if (ttfLayout==null){ //! For type 1 fonts that are not mapped Adobe name is used explicitly without additional mapping
            // When Adobe fonts are not mapped, any name that is not a Java font name becomes a
            // non-embedded TrueType font, type 7. "Symbol" is always Type1. Everything else gets
            // its type from the char interval.
            if (!context.getConfig().isMapAdobeFonts()&&!PDFFontUtils.isJavaFontName(fontName)){
                adobeFontType=7; // not embedded
            }else if ("Symbol".equals(fontName)) {
                adobeFontType=1; // Type1
            }else {
                adobeFontType=PDFFontUtils.getFontType(charInterval);
            }
        }
        switch (adobeFontType) {
            case 1: { // Type1
                String baseName=PDFFontUtils.getPDFType1Name(fontName, fontStyle, charInterval);
                String encoding="WinAnsiEncoding";
                //Special Adobe names for some symbol fonts like ZapfDingbats can not be mapped via cache
                if ("ZapfDingbats".equals(fontName)){
                    // ZapfDingbats gets no encoding, and the char interval is reset so it is
                    // matched and created with -1. The reset also changes the field for later
                    // calls in this document.
                    encoding=null;
                    charInterval=-1;
                }
                PDFFont pdfFont=findAdobeFont(adobeFontType, fontStyle, charInterval, baseName);
                if (pdfFont==null) {
                    pdfFont=createType1Font(baseName, encoding, charInterval, fontStyle, fontName);
                }else { // Mapping  appropriate new java font to already used Type1 font
                    pdfFont.addMappedFontName(fontName);
                }
                return pdfFont;
            }
            case 3: { // Type1 CE
                PDFFont pdfFont=findAdobeFont(adobeFontType, fontStyle, charInterval, fontName);
                if (pdfFont==null) {
                    pdfFont=new FontType1CE(context, charInterval, fontStyle, fontName, fontSize);
                }else {
                    pdfFont.addMappedFontName(fontName);
                }
                return pdfFont;
            }
            case 4: // embedded
            {
                boolean emulate=false;
                SubFontTT subTT=(SubFontTT) ttfLayout.getInstalledFontTT();
                int fontStyleTT=subTT.getTTFont().getStyle();
                // A regular TrueType file asked for a bold or italic style reuses an embedded font
                // already registered under this name, as a styled instance. If there is none, the
                // style is emulated.
                if (fontStyleTT!=fontStyle){
                    if (fontStyleTT==0){
                        PDFFont simpleFont=findFontPDFByName(fontName);
                        if (simpleFont!=null){
                            return simpleFont.createStyledInstance(generateBaseName(), fontStyle);
                        }else if (fontStyle!=0){ // Create new font, looking whether Font is not emulated
                            emulate=true;
                        } // else nothing has to be changed for fontStyle
                    }else if (fontStyle==3){ // bold and italic
                        PDFFont simpleFont=findFontPDFByName(fontName);
                        if (simpleFont!=null){
                            return simpleFont.createStyledInstance(generateBaseName(), fontStyle);
                        }else{ // Create new font, looking whether Font is not emulated
                            // When bold-italic is requested from a face that has only one of the
                            // two styles, only the missing style bits are kept, and those are the
                            // ones to emulate.
                            fontStyle&=~fontStyleTT;
                            emulate=true;
                        }
                    }
                    // else nothing has to be changed for fontStyle
                }
                PDFFont pdfFont=new FontEmbedded(context, charInterval, fontStyle , generateBaseName(), fontName, subTT, ttBaseFonts, ttFontLayouts);
                if (emulate) {
                    pdfFont.setEmulated(fontStyle);
                }
                return pdfFont;
            }
            case 5: // CJK
            {
                long charIntervalTmp=charInterval;
                // CJK fonts are matched by type, style and range only. The null identifier is
                // never read in the CJK branch of findAdobeFont.
                PDFFont pdfFont=findAdobeFont(adobeFontType, fontStyle, charIntervalTmp, null); // CJK fonts are mapped independent from fontname
                if (pdfFont==null) {
                    pdfFont=new FontTypeCJK(context, charIntervalTmp, fontStyle, fontName);
                }else {
                    pdfFont.addMappedFontName(fontName);
                }
                return pdfFont;
            }
            case 7: // not embedded
            {
                return new FontTrueTypeNI(context, charInterval, fontStyle , fontName, fontSize, context.getObjectFactory());
            }
            default:
            {
                throw new UnsupportedOperationException( "Unknown font of type '"+adobeFontType+"' cannot be rendered. Fontname:"+fontName );
            }
        }
    }
    
    private TTFontLayout getTTFontLayoutFromCache( String fontName, int fontStyle, int fontSize ) {
        return FontCacheLocator.get().getFontCache().getTTFontLayout( fontName, fontStyle, fontSize, ttFontLayouts, ttBaseFonts );
    }

    private String generateBaseName()
    {
        if (lastGeneratedEmbeddedFontName == null) {
           lastGeneratedEmbeddedFontName = "AAAAAA";
           return lastGeneratedEmbeddedFontName;
        }
        char[] c = lastGeneratedEmbeddedFontName.toCharArray();
        // The loop works from the last character toward the first. A 'Z' turns into 'A' and the
        // carry passes one position left, and the first character below 'Z' stops the carry.
        for (int i = lastGeneratedEmbeddedFontName.length() - 1; i >= 0; i--) {
            if (c[i] < 'Z') {
                c[i] += 1;
                break;
            }
            c[i] = 'A';
         }
         lastGeneratedEmbeddedFontName = new String(c);
         return lastGeneratedEmbeddedFontName;
    }

    private long getCharInterval(String text, String fontName)
    {
        if (charInterval==-1){
            charInterval=PDFFontUtils.getLogicalRange(text, fontName);
        }
        return charInterval;
    }

    private PDFFont createType1Font(String baseFont, String encoding, long range,  int fontStyle, String fontName)
    {
        return new FontType1(context, range, fontStyle, baseFont, encoding, fontName);
    }

    private PDFFont findAdobeFont(int fontType, int fontStyle, long range, String identifier)
    {
        int usedFontsSize=usedFonts.size();
        for(int i=0;i<usedFontsSize;i++) {
            PDFFont pdfFont=usedFonts.get(i);
            if (pdfFont.getType()==fontType) {
                if (pdfFont.getStyle()==fontStyle) {
                    if (pdfFont.getCharRange()==range) {
                        switch (fontType)
                        {
                            case 3: // Type1 CE
                            {
                                int family=PDFFontUtils.getFontFamilyId(identifier, range);
                                int pdffamily=((FontType1CE) pdfFont).getFamily();
                                if (pdffamily==family) {
                                    return pdfFont;
                                }
                                break;
                            }
                            case 1: // Type1
                            {
                                // Two Type1 fonts count as the same only when their PostScript
                                // base font names are equal as well. The identifier must not be
                                // null for this type.
                                if (identifier.equals(((FontType1)pdfFont).getBaseFont())) { // Checking Base font names are equal
                                    return pdfFont;
                                }
                                break;
                            }
                            case 5: // CJK
                                return pdfFont; // independent from fontname, only cjk range should be equal
                            default:
                                // Only Type1, Type1 CE and CJK fonts are looked up here. Calling
                                // with any other type that matches a registered font throws an
                                // exception.
                                throw new IllegalArgumentException("This method cannot be used for fonttype "+fontType);
                        }
                    }
                }
            }
        }
        return null;
    }

    private PDFFont findFontPDFByName(String fontName)
    {
        int usedFontsSize=usedFonts.size();
        for ( int i=0; i<usedFontsSize; i++ ) {
            PDFFont pdfFont=usedFonts.get( i );
            if (pdfFont.getType()==4) { // embedded font
               if (pdfFont.hasMappedFont(fontName, false)){
                   return pdfFont;
               }
            }
        }
        return null;
    }
    
    @Nonnull TextChunkSplitter createTextChunkSplitter( boolean textCanBeShrinked ) {
        return new TextChunkSplitter( textCanBeShrinked, ttFontLayouts, ttBaseFonts );
    }

    /**
     * Relation between logical and actual font family.
     */
    static class FontFamilyPars {
        /**
         * Logical font index, the list where to find the fonts in the font list.
         */
        private int logicalFontIndex=-1;

        /**
         * Used flag of font family
         */
        private boolean used;

        /**
         * Mark as used
         */
        private void setUsed() {
            this.used=true;
        }

        /**
         * True if the family is marked as used
         * @return the used flag
         */
        private boolean isUsed() {
            return used;
        }
    }

    private static final Comparator<FontFamily> FONT_COMPARATOR = new Comparator<FontFamily>()
    {
        public int compare(FontFamily fontFamily, FontFamily fontFamily1)
        {
            // Sorts in ascending rank order. Plain subtraction is enough here because the ranks
            // that get sorted are all below 10.
            return fontFamily.getFontRank() - fontFamily1.getFontRank();
        }
    };

}
