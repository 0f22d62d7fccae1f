/*
 * Repairs the text of PDF text elements whose fonts carry no unicode mapping by learning, per
 * font, which real character each code point stands for. For each page, analyze(Page...) collects
 * the unmapped text elements and the word elements in the same fonts. It matches them by
 * overlapping bounds to the page's OCR words and feeds the paired label and OCR strings to one
 * MappingAnalyzer per font. characterMappings and fontPatchers share the font name as key across
 * pages. The learned code points are written into each element's text, and after the last page
 * every mapping is stored as JSON in the session properties, where loadMapping and the simpler
 * analyze variant read them back.
 */
package com.inet.pdfc.filter.cmappatch;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.Json;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyze;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.ocr.OcrAnalyseFilterBase;
import com.inet.pdfc.ocr.OcrWord;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilteredGraphics;
import com.inet.pdfc.util.OCRGraphicsFilter;
import com.inet.plugin.ServerPluginManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This filter add the ability to map unicode to codePoints for fonts that doesn't have this information in them.
 */
@InternalApi
@SuppressWarnings("PMD.EmptyMethodInAbstractClassShouldBeAbstract")
public class CMapFilter extends OcrAnalyseFilterBase implements DocumentPreAnalyze, ISortFilter
{
    /**
     * A map representing the characters mapping for the used fonts of the documents, by font names.<br>
     * First:key=fontName, value=characters mapping<br>
     * Second:key=characterCodePoint, value=mapped character containing
     * <ul>
     * <li>confidence or how true the mapped character is,</li>
     * <li>characterMappedTo, the unicode of a real character,</li>
     * <li>unusualCharacters, a set of unusual unicode that will be mapped to the same character of codePoint</li>
     * </ul>
     */
    private HashMap<String, CharactersMapping> characterMappings;

    /**
     * Per-font analyzers, keyed like characterMappings; an entry is created together with a new
     * mapping in registerFonts, or in matchLines for fonts that only came from the session.
     */
    private HashMap<String, MappingAnalyzer> fontPatchers;

    /**
     * Constructor
     */
    public CMapFilter()
    {
        super();
        characterMappings = new HashMap<>();
        fontPatchers = new HashMap<>();
    }

    /**
     * Load the character maps for the fonts of the session properties and return the characters mapping for the
     * font provided.
     *
     * @param fontName The name of the font to get the characters mapping.
     * @return The characters mapping for the font or null if the font is not registered in the session properties.
     */
    private CharactersMapping loadMapping( String fontName, boolean withPDF1 )
    {
        // The in-memory cache is checked first and is keyed by font name alone, so a mapping
        // already registered or loaded serves both documents within this filter instance; the
        // session is only read for fonts not yet cached.
        CharactersMapping characterMapping = characterMappings.get( fontName );
        if( characterMapping == null )
        {
            // The property key is "true" or "false" followed by the font name, the same key
            // analyze writes after the last page, so the two compared documents keep separate
            // stored mappings.
            String sessionStringMapping = PdfcSession.getSession().getSessionProperties().getProperty( withPDF1 + fontName );
            if( sessionStringMapping != null )
            {
                characterMapping = new Json().fromJson( sessionStringMapping, CharactersMapping.class );
                characterMappings.put( fontName, characterMapping );
            }
        }
        // Returns null when neither the cache nor the session holds the font; nothing is cached in
        // that case, so later calls ask the session again.
        return characterMapping;
    }

    @Override
    public void setTotalPages( int totalPages, boolean firstDocument )
    {
        // ignored
    }

    /**
     * Both analyze methods return at once when this is true; it is simply the negation of isActive
     * from the base class.
     */
    public boolean isFinished()
    {
        return !isActive();
    }
    /**
     * Only text elements still lacking a unicode mapping take part, and they are flagged once
     * mapped, so a later pass over the same elements skips them. When morePagesPending is false
     * the mappings are persisted even if the page itself had nothing to map.
     */
    @Override
    public void analyze( Page page, boolean withPDF1, boolean morePagesPending ) {
        if (isFinished())
        {
            return;
        }
        // fontsUsage holds the names of fonts with at least one unmapped element on this page; it
        // decides which word elements are kept and which fonts get a new mapping.
        HashSet<String> fontsUsage = new HashSet<>();
        List<TextElement> elements = new ArrayList<>();
        List<WordElement> words = new ArrayList<>();
        // Structure elements are flattened first so text nested inside them is visited too.
        List<DrawableElement> elementList = StructureElement.unpack( page.getElementList().getList() );

        // ConvertFilter regroups the flattened elements into word and line elements for this page;
        // it takes a 1-based page number, hence getPageIndex() + 1, and gets no diff groups.
        ConvertFilter filter = new ConvertFilter(profile, PdfcSession.getSession().getStoreMap());
        List<DrawableElement> wordAndLineElements = filter.sortOrFilterPage(page.getPageIndex() + 1, elementList, withPDF1, List.of() );
        for( DrawableElement element : elementList )
        {
            if( element instanceof TextElement)
            {
                TextElement te = (TextElement) element;
                if( !te.hasUnicodeMapping() )
                {
                    elements.add( (TextElement) element );
                    fontsUsage.add( te.getFontInfo().getFontName() );
                }
            }
        }
        for( DrawableElement element : wordAndLineElements )
        {
            if( element instanceof WordElement)
            {
                WordElement we = (WordElement) element;
                // Only words set in a font that has unmapped text on this page are passed on to
                // the matching.
                if (fontsUsage.contains(we.getStyle().getFont().getFontName())) {
                    words.add((WordElement) element);
                }
            }
        }
        // Pages whose text is all mapped skip OCR, matching and remapping entirely.
        if (!fontsUsage.isEmpty()) {
            // Initialize the mapping of the unregistered fonts by associated them with an empty characters mapping
            registerFonts(fontsUsage, withPDF1);

            //The image for the OCR analyze that will be send to the graphic filter
            BufferedImage img = new BufferedImage( (int) page.getWidth(), (int) page.getHeight(),
                                                   BufferedImage.TYPE_BYTE_BINARY );
            Graphics2D graphics = (Graphics2D) img.getGraphics();
            // A new TYPE_BYTE_BINARY image starts with all pixels black, so it is painted white
            // before the page content is drawn onto it.
            graphics.setColor( Color.WHITE );
            graphics.fillRect( 0, 0, img.getWidth(), img.getHeight() );
            try
            {
                //get elements visible for the OCR
                FilteredGraphics.usageFilter(
                        page, withPDF1,
                        FilteredGraphics.getGraphicsFilterForName( FilteredGraphics.FILTERTYPES.CMAP ), graphics );

                // matchLines gets the unmapped text elements, the filtered word elements and the
                // OCR words of the page, and leaves each font's analyzer updated with the pairs
                // found.
                OCRGraphicsFilter ocrFilter = new OCRGraphicsFilter().blockBackground();
                matchLines(elements, words, getOcrUsage().getWords(page, ocrFilter, withPDF1));

                // Mappings that are nearly all identical are reset to map every character to itself.
                {
                    // All fonts known so far are checked, including those from earlier pages or
                    // from the session, but mappings already finished (non-empty with every
                    // confidence at least 0.5) are left alone.
                    for( String fontName : characterMappings.keySet() )
                    {
                        CharactersMapping charactersMapping = characterMappings.get( fontName );
                        if( !charactersMapping.isFinished() )
                        {
                            HashMap<Integer, MappedCharacter> mappedCharactersHashMap = charactersMapping
                                    .getCharacterMapping();
                            int correct = 0;
                            int unknows = 0;
                            for( Integer cp : mappedCharactersHashMap.keySet() )
                            {
                                MappedCharacter mappedCharacter = mappedCharactersHashMap.get( cp );
                                // Entries without a mapped value are counted apart and removed
                                // from the denominator below.
                                if( !mappedCharacter.characterHasMapValue() )
                                {
                                    unknows++;
                                    continue;
                                }
                                if( cp == mappedCharacter.getCharacterMappedCodePoint() )
                                {
                                    correct++;
                                }
                            }
                            // Example: 42 entries, 2 without value, and 38 of the other 40 mapped
                            // to themselves give 38 / 40 = 0.95, so every code point is set to map
                            // to itself with high confidence. If every entry lacks a value the
                            // division is 0 / 0, NaN compares false and nothing is reset.
                            if( correct * 1.0 / ( mappedCharactersHashMap.size() - unknows ) >= 0.95 )
                            {
                                CMapPatchPlugin.LOGGER.debug( "fontName = " + fontName + " will be reset to default" );
                                for( Integer cp : mappedCharactersHashMap.keySet() )
                                {
                                    mappedCharactersHashMap.get( cp ).setHighConfidenceMappedCharacter( cp );
                                }
                            }
                        }
                    }
                }

                // Remapping runs after the reset so the texts use the final state of this page's
                // mappings.
                mapElements(elements, withPDF1);
            }
            catch( IOException e )
            {
            }
        }

        //rewrite to session properties if there are no more pages to analyse
        if( !morePagesPending )
        {
            // Every cached mapping is written, including ones only loaded from the session, under
            // the key loadMapping reads for the current document.
            for( String fontName : characterMappings.keySet() )
            {
                PdfcSession.getSession().getSessionProperties()
                           .setProperty( withPDF1 + fontName, new Json().toJson( characterMappings.get( fontName ) ) );
            }
            logConfidence();
        }

    }

    /**
     * A font gets a fresh empty mapping and its analyzer together, only on first sight; fonts seen
     * on earlier pages or loaded from the session keep theirs, so learning accumulates across
     * pages.
     */
    private void registerFonts(HashSet<String> fontsUsage, boolean withPDF1) {
        for (String fontName : fontsUsage) {
            CharactersMapping characterMapping = characterMappings.get(fontName);
            if (characterMapping == null) {
                characterMapping = new CharactersMapping();
                characterMappings.put(fontName, characterMapping);
                fontPatchers.put(fontName, new MappingAnalyzer(characterMapping));
            }
        }
    }

    /**
     * mapElement returns early when a font has no mapping, so the flag is also set here; that
     * keeps those elements out of later passes, with their text unchanged.
     */
    private void mapElements(List<TextElement> elements, boolean withPDF1) {
        for (TextElement e : elements) {
            mapElement(e, withPDF1);
            e.setUnicodeMapping(true);
        }
        CMapPatchPlugin.LOGGER.debug("FINALES MAPPING");
    }

    @Override
    public Set<DocumentFactory.FEATURE> getRequiredFeatures()
    {
        return null;
    }

    /**
     * Applies only what is already known: no OCR or matching happens here. Each unmapped element's
     * text is rewritten from the cached or session mapping of its font, and elements whose font
     * has none are still flagged as mapped with their text kept.
     */
    @Override
    public void analyze( int pageNr, Dimension pdfpageSize, List<DrawableElement> elementList, boolean withPDF1 )
    {
        if( isFinished() )
        {
            return;
        }

        List<TextElement> elements = new ArrayList<>();
        // Unpack the structure elements
        elementList = StructureElement.unpack( elementList );
        // Collect the text elements that have no unicode mapping yet
        for( DrawableElement element : elementList )
        {
            if( element instanceof TextElement )
            {
                TextElement te = (TextElement) element;
                if( !te.hasUnicodeMapping() )
                {
                    elements.add( (TextElement) element );
                }
            }
        }

        for (TextElement e : elements) {
            mapElement(e, withPDF1);
            e.setUnicodeMapping(true);
        }
    }

    /**
     * Normalize the bounds so that the returned rectangle has a non-negative width and height.
     *
     * @param bounds the bounds of a rectangle
     * @return a normalized rectangle
     */
    private static Rectangle2D normalizeBounds( Rectangle2D bounds )
    {
        return normalizeRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    /**
     * Example: x = 10 and width = -4 become x = 6 and width = 4; the height is handled the same
     * way.
     */
    private static Rectangle2D normalizeRect( double x, double y, double width, double height )
    {
        if( width < 0 )
        {
            x = x + width;
            width *= -1;
        }
        if( height < 0 )
        {
            y = y + height;
            height *= -1;
        }
        return new Rectangle2D.Double( x, y, width, height );
    }

    /**
     * Returns the share of a's area covered by b, so the result is not symmetric. A 10 by 10
     * rectangle a overlapped by b over 6 by 10 gives 60 / 100 = 0.6, while b's own share depends
     * on b's size. Full containment short-cuts to 1.0, and disjoint rectangles yield a
     * negative-size intersection and thus 0.0.
     */
    static double overlapRatio(Rectangle2D a, Rectangle2D b) {
        if (a.contains(b)) {
            return 1.0;
        }

        Rectangle2D overlap = a.createIntersection(b);
        if (overlap.getHeight() < 0 || overlap.getWidth() < 0) {
            return 0.0;
        } else {
            return (overlap.getWidth() * overlap.getHeight()) / (a.getWidth() * a.getHeight());
        }
    }

    /** Join OCR words to PDF-text elements by their location and height. */
    void matchLines(List<TextElement> textElements, List<WordElement> words, List<OcrWord> ocrWords) {
        // Sort text elements from top to bottom on page to greedily match with OCR words
        List<TextElement> textElementsSorted = new ArrayList<>(textElements);
        // Sorting uses the y value truncated to int, so elements on the same integer row keep
        // their list order because List.sort is stable.
        textElementsSorted.sort(Comparator.comparingInt(te -> (int) te.getY()));
        // lines collects every LineMatch from both passes; ocrWords2 is the pool of OCR words not
        // yet claimed and lines2 the text elements not yet assigned.
        List<LineMatch> lines = new ArrayList<>();
        Set<OcrWord> ocrWords2 = new HashSet<>(ocrWords);
        Set<TextElement> lines2 = new HashSet<>(textElementsSorted);
        for (TextElement textE : textElementsSorted) {
            // Elements already absorbed into an earlier line, or with any rotation, are dropped
            // from the pool and start no line of their own.
            if (!lines2.contains(textE) || textE.getRotation() != 0.0) {
                lines2.remove(textE);
                continue;
            }
            List<OcrWord> line2 = new ArrayList<>();

            Rectangle2D textBounds = normalizeBounds(textE.getBounds());
            for (OcrWord otherWord : ocrWords2) {
                final double RATIO_THRESHOLD = 0.6;

                Rectangle2D otherBounds = normalizeBounds(otherWord.getArea());
                // An OCR word joins when more than 60% of either rectangle's area lies inside the
                // other, so a word spanning a short element and one covering part of a long
                // element both count.
                if (RATIO_THRESHOLD < overlapRatio(textBounds, otherBounds)
                        || RATIO_THRESHOLD < overlapRatio(otherBounds, textBounds)) {
                    line2.add(otherWord);
                }
            }
            // An element without an OCR partner stays in lines2, so a later element's line can
            // still absorb it.
            if (line2.isEmpty()) {
                CMapPatchPlugin.LOGGER.debug("No OCR word found to map to text chunk " + textE + ".");
                continue;
            } else {
                // Claimed OCR words leave the pool, so each OCR word ends up in at most one
                // LineMatch, and the word pass below only sees words the text pass left over.
                ocrWords2.removeAll(line2);
            }

            List<DrawableElement> lineText = new ArrayList<>();
            lineText.add(textE);

            // The union of all claimed OCR words is the area other text elements are tested
            // against; starting from the first word and uniting it again only repeats its area.
            Rectangle2D unionOcr = normalizeBounds(line2.get(0).getArea());
            for (OcrWord ocrWord : line2) {
                unionOcr = unionOcr.createUnion(normalizeBounds(ocrWord.getArea()));
            }

            // Check if there are other PDF-text elements covering the area to map them all to the different OCR elements
            for (TextElement otherText : textElementsSorted) {
                // Don't check for elements already added
                if (otherText.equals(textE)) {
                    continue;
                }

                if (!lines2.contains(otherText) || otherText.getRotation() != 0.0) {
                    lines2.remove(otherText);
                    continue;
                }

                Rectangle2D otherTextBounds = normalizeBounds(otherText.getBounds());
                final double RATIO_THRESHOLD = 0.6;
                // Other unassigned, unrotated text elements join the same line when they overlap
                // that union by more than 60% in either direction. Their order in lineText follows
                // the sorted list rather than the x position, which LineMatch sorts later.
                if (RATIO_THRESHOLD < overlapRatio(otherTextBounds, unionOcr)
                        || RATIO_THRESHOLD < overlapRatio(unionOcr, otherTextBounds)) {
                    lineText.add(otherText);
                }
            }

            // Remove PDF-text related to OCR bounds from all possible matches
            // Already assigned text elements are also excluded from future assignments
            for (DrawableElement assignedLine : lineText) {
                lines2.remove(assignedLine);
            }

            // The seed element comes first in lineText, which is where LineMatch takes the font
            // name from.
            lines.add(new LineMatch(line2, lineText));
        }

        // The second pass repeats the matching for the filtered word elements, with its own pool
        // words2 but drawing on the OCR words the first pass left in ocrWords2.
        List<WordElement> wordsSorted = new ArrayList<>(words);
        wordsSorted.sort(Comparator.comparingInt(te -> (int) te.getY()));
        Set<WordElement> words2 = new HashSet<>(wordsSorted);
        //verlinken ocr mit word von pdf
        for (WordElement word : wordsSorted) {
            if (!words2.contains(word) || word.getRotation() != 0.0) {
                words2.remove(word);
                continue;
            }
            List<OcrWord> line2 = new ArrayList<>();

            Rectangle2D textBounds = normalizeBounds(word.getBounds());
            for (OcrWord otherWord : ocrWords2) {
                final double RATIO_THRESHOLD = 0.6;

                Rectangle2D otherBounds = normalizeBounds(otherWord.getArea());
                if (RATIO_THRESHOLD < overlapRatio(textBounds, otherBounds)
                        || RATIO_THRESHOLD < overlapRatio(otherBounds, textBounds)) {
                    line2.add(otherWord);
                }
            }
            if (line2.isEmpty()) {
                CMapPatchPlugin.LOGGER.debug("No OCR word found to map to text chunk " + word + ".");
                continue;
            } else {
                ocrWords2.removeAll(line2);
            }

            List<DrawableElement> lineText = new ArrayList<>();
            lineText.add(word);

            Rectangle2D unionOcr = normalizeBounds(line2.get(0).getArea());
            for (OcrWord ocrWord : line2) {
                unionOcr = unionOcr.createUnion(normalizeBounds(ocrWord.getArea()));
            }

            // Check if there are other PDF-text elements covering the area to map them all to the different OCR elements
            for (WordElement otherText : wordsSorted) {
                // Don't check for elements already added
                if (otherText.equals(word)) {
                    continue;
                }

                if (!words2.contains(otherText) || otherText.getRotation() != 0.0) {
                    words2.remove(otherText);
                    continue;
                }

                // Here the candidate bounds come from getNormBounds of the word rather than from
                // normalizeBounds.
                Rectangle2D otherTextBounds = otherText.getNormBounds();
                final double RATIO_THRESHOLD = 0.6;
                if (RATIO_THRESHOLD < overlapRatio(otherTextBounds, unionOcr)
                        || RATIO_THRESHOLD < overlapRatio(unionOcr, otherTextBounds)) {
                    lineText.add(otherText);
                }
            }

            // Remove PDF-text related to OCR bounds from all possible matches
            // Already assigned text elements are also excluded from future assignments
            for (DrawableElement assignedLine : lineText) {
                words2.remove(assignedLine);
            }

            lines.add(new LineMatch(line2, lineText));
        }

        //jeder mapper bekommt übersichtsliste an matchedmÖglichkeiten, wo der schriftName zu seinem passt
        for (String font : characterMappings.keySet()) {
            // Every key in characterMappings gets an analyzer; a mapping loaded only from the
            // session receives one here on first use.
            MappingAnalyzer mappingPatcher = fontPatchers.computeIfAbsent(font, f -> new MappingAnalyzer(characterMappings.get(f)));
            for (LineMatch l : lines) {
                // Font names are compared ignoring case, and each pair is the concatenated label
                // text together with the OCR text of the line.
                if (font.equalsIgnoreCase(l.getFontName2())) {
                    mappingPatcher.addPair(l.getLabelText(), l.getOcrText());
                }
            }
            // resolveIfPending is called for every known font on each page, including fonts that
            // received no new pair.
            mappingPatcher.resolveIfPending();
        }

    }


    /**
     * Holds one matched line: the OCR words and the PDF parts (label plus bounds) covering the
     * same area, each sorted left to right. The font name comes from the first element in the
     * given list that is a word or text element, the seed element in matchLines, and the whole
     * line is attributed to that font.
     */
    public class LineMatch {

        private List<OcrWord> ocrWords;
        private List<LabelBox> parts;
        private String fontName; //bis jetzt 1 label pro schrift/fontName

        LineMatch(List<OcrWord> ocrWords, List<DrawableElement> textElements) {
            this.ocrWords = ocrWords;
            parts = new ArrayList<>();

            for (DrawableElement element : textElements) {
                if (element instanceof WordElement) {
                    WordElement we = (WordElement) element;
                    parts.add(new LabelBox(we.getLabel(), we.getBounds()));
                    if (fontName == null) {
                        fontName = ((WordElement) element).getStyle().getFont().getFontName();
                    }
                }
                if (element instanceof TextElement) {
                    TextElement te = (TextElement) element;
                    parts.add(new LabelBox(te.getLabel(), te.getBounds()));
                    if (fontName == null) {
                        fontName = ((TextElement) element).getFontInfo().getFontName();
                    }
                }
            }

            // Sort from left to right
            ocrWords.sort(Comparator.comparingInt(ocrWord2 -> (int) ocrWord2.getArea().getX()));
            // Both sorts use x truncated to int; the OCR word list is sorted in place, so the very
            // list matchLines built for this line gets reordered.
            parts.sort(Comparator.comparingInt(lineTextPart -> (int) lineTextPart.getBounds().getX()));

            CMapPatchPlugin.LOGGER.debug("lineOCR = " + this);
        }

        /**
         * Parts are joined without any separator, so labels "ab" and "cd" become "abcd".
         */
        private String getLabelText() {
            StringBuilder builder = new StringBuilder();
            for (LabelBox part : parts) {
                builder.append(part.getText());
            }
            return builder.toString();
        }

        /**
         * Trims each OCR word and joins them with single spaces; the outer trim drops the leading
         * and trailing space, so " ab" and "cd " give "ab cd". With no OCR words the builder keeps
         * its initial space and " " is returned, while a null list gives the empty string.
         */
        private String getOcrText() {
            StringBuilder texts = new StringBuilder(" ");
            if (ocrWords == null) {
                return "";
            }
            for(OcrWord word : ocrWords){
                texts.append(word.getText().trim()).append(" ");
            }
            if(texts.length() != 1){
                texts = new StringBuilder(texts.toString().trim());
            }
            return texts.toString();
        }

        public String getFontName2() {
            return fontName;
        }

        /**
         * Debug output only: the unions of both bound sets and the label text, followed by the
         * bytes of that text in the platform's default charset.
         */
        @Override public String toString() {
            StringBuilder ocrWords2 = new StringBuilder(), parts2 = new StringBuilder();
            Rectangle2D unionOcrBounds = null, unionTextBounds = null;
            for (OcrWord ocrWord : ocrWords) {
                ocrWords2.append(ocrWord.getText()).append(" ");
                if (unionOcrBounds == null) {
                    unionOcrBounds = normalizeBounds(ocrWord.getArea());
                } else {
                    unionOcrBounds = unionOcrBounds.createUnion(normalizeBounds(ocrWord.getArea()));
                }
            }

            for (LabelBox textPart : parts) {
                parts2.append(textPart.getText()).append(" ");
                if (unionTextBounds == null) {
                    unionTextBounds = textPart.getBounds();
                } else {
                    unionTextBounds = unionTextBounds.createUnion(textPart.getBounds());
                }
            }

            return "LineHandling{\n" + ",OCR\t'" + ocrWords2 + "' " + unionOcrBounds
                    + "\n,TXT\t'" + parts2 + "' " + unionTextBounds + "} "
                    + Arrays.toString(parts2.toString().getBytes());
        }
    }


    /**
     * Pairs a label with the bounds it was taken from, so parts can be sorted by x and
     * concatenated in that order.
     */
    private class LabelBox {

        private String text;
        private Rectangle2D bounds;

        public LabelBox(String label, Rectangle2D bounds) {
            this.text = label;
            this.bounds = bounds;
        }

        public String getText() {
            return text;
        }

        public Rectangle2D getBounds() {
            return bounds;
        }
    }

    /**
     * Debug statistics per font: the share of entries with confidence at least 0.99, and the share
     * whose mapped code point is not 0xEFFE, the same value mapElement writes for code points
     * without an entry. An empty mapping divides by zero and logs NaN.
     */
    private void logConfidence()
    {
        for( String fontName : characterMappings.keySet() )
        {
            CMapPatchPlugin.LOGGER.debug( "fontName = " + fontName );
            HashMap<Integer, MappedCharacter> mappedCharactersHashMap = characterMappings.get( fontName )
                    .getCharacterMapping();
            int count = 0;
            int unknowOccur = 0;
            for( Integer cp : mappedCharactersHashMap.keySet() )
            {
                MappedCharacter mappedCharacter = mappedCharactersHashMap.get( cp );
                String c = new String( Character.toChars( cp ) );
                CMapPatchPlugin.LOGGER.debug( c + " -> " + mappedCharacter.getAllCharacters()
                                      + "\tconf " + mappedCharacter.getConfidence() );

                if( mappedCharacter.getConfidence() >= 0.99 )
                {
                    count++;
                }
                if( mappedCharacter.getCharacterMappedCodePoint() != 0xEFFE )
                {
                    unknowOccur++;
                }
            }
            CMapPatchPlugin.LOGGER.debug( "correct = " + ( (double) count / mappedCharactersHashMap.keySet().size() ) * 100 + " %" );
            CMapPatchPlugin.LOGGER.debug( "notUnknow = " + ( (double) unknowOccur / mappedCharactersHashMap.keySet().size() ) * 100
                                  + " %" );
        }
    }

    /**
     * Map a text element with a unicode mapping from the map containing maps for all the fonts used by the document.
     *
     * @param element The element to map.
     */
    private void mapElement( TextElement element, boolean withPDF1 )
    {
        String fontName = element.getFontInfo().getFontName();
        CharactersMapping charactersMapping = loadMapping(fontName, withPDF1 );
        if( charactersMapping == null )
        {
            CMapPatchPlugin.LOGGER.debug( "No CMAP mapping found for font " + fontName + " in the "
                    + ( withPDF1 ? "first" : "second" ) + " document" );
            return;
        }
        HashMap<Integer, MappedCharacter> charactersMapping1 = charactersMapping.getCharacterMapping();
        String label = element.getLabel();
        StringBuilder stringBuilder = new StringBuilder();
        // Steps by code point, not by char, so a supplementary character stored as a surrogate
        // pair is looked up once as a whole.
        for( int i = 0; i < label.length(); i += Character.charCount( label.codePointAt( i ) ) )
        {
            int codePoint = label.codePointAt( i );
            MappedCharacter mappedCharacter = charactersMapping1.get( codePoint );
            if( mappedCharacter == null )
            {
                String character = new String( Character.toChars( codePoint ) );
                CMapPatchPlugin.LOGGER.debug( "No CMAP mapping found for the character '" + character + "' of font " + fontName
                        + " in the " + ( withPDF1 ? "first" : "second" ) + " document" );
                // Example: with 'a' mapped to 'x' and no entry for 'b', the label "ab" becomes "x"
                // followed by U+EFFE.
                stringBuilder.appendCodePoint( 0xEFFE );
            }
            else
            {
                stringBuilder.appendCodePoint( mappedCharacter.getCharacterMappedCodePoint() );
            }
        }
        String newValue = stringBuilder.toString();
        // The check avoids building the message when debug logging is off.
        if( CMapPatchPlugin.LOGGER.isDebug() )
        {
            CMapPatchPlugin.LOGGER.debug( "Mapped text '" + element.getText() + "' to '" + newValue + "'" );
        }
        element.setText( newValue );
        element.setUnicodeMapping( true );
    }

    /*---- Sort or filter ----*/

    @Override
    public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> elementList, boolean withPDF1,
                                                   List<CompareDiffGroup> diffGroups )
    {
        // Elements pass through unchanged; the text is rewritten during pre-analysis.
        return elementList;
    }

    @Override
    public HighlightData getHighlightProvider()
    {
        return null;
    }

    @Override
    public int getLookAheadWindowSize()
    {
        return 0;
    }

    @Override
    public void setCurrentSyncOffset( int offset )
    {
        //not needed
    }

    @Override
    public void reInit( IProfile newProfile )
    {
        //not needed
    }

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return CMapPatchPlugin.EXTENSION_NAME;
    }

    @Override
    public List<FeatureKey> getAcceptedPreAnalyzeFeatures()
    {
        List<FeatureKey> list = new ArrayList<>();
        // Language detection is accepted only while the plugin with that id is loaded; the
        // filter's own cmap.patch feature is always accepted.
        if( ServerPluginManager.getInstance().isPluginLoaded( "analysis.language" ) )
        {
            list.add( PDFCCorePlugin.FEATURE_LANGUAGE_DETECTION );
        }
        list.add( CMapPatchPlugin.FEATURE_CMAP_PATCH );
        return list;
    }

    @Override
    public List<FeatureKey> getProvidedPreAnalyzeFeatures( )
    {
        // This filter provides cmap.patch, the same key it also accepts.
        return Arrays.asList( CMapPatchPlugin.FEATURE_CMAP_PATCH );
    }
}
