/*
 * Drives the subsetting of one font. subsetChars turns a flag array into a list of selected glyph
 * ids and adds glyphs referenced through seac. Then, depending on Type1Config, it either compacts
 * the private subroutine index (moderate) or re-encodes each charstring with CharStringProcessor
 * (strong). The other methods write output pieces: the global subroutine index, an index of the
 * selected charstrings, and the charstrings index. create returns CffSubsetFont for CID fonts;
 * this base class has no per-glyph array and reports global encoding, which steers the layout
 * TopDict.writeTopDictData picks. glyphCount, selectedCount and privateSubrs are filled on first
 * use and then reused.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.StandardStrings;
import com.inet.font.type1.Type1Config;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FontSubsetter {
    /**
     * -1 means the charstring count has not been read yet.
     */
    private int glyphCount = -1;

    private Type1CFont font;

    /**
     * Filled from the first hits array passed to countSelected; later calls return this value
     * whatever array they pass.
     */
    private int selectedCount = -1;

    private LocalSubrIndex privateSubrs;

    private LocalSubrIndex globalSubrs;

    /**
     * Null until subsetChars runs.
     */
    private List<Character> selectedChars;

    FontSubsetter(Type1CFont font, LocalSubrIndex globalSubrs) {
        this.font = font;
        this.globalSubrs = globalSubrs;
    }

    static FontSubsetter create(Type1CFont font, LocalSubrIndex globalSubrs, boolean isCidFont)
    {
        FontSubsetter fs;
        if (isCidFont) {
            fs = new CffSubsetFont(font, globalSubrs);
        } else {
            fs = new FontSubsetter(font, globalSubrs);
        }
        return fs;
    }

    /**
     * Keeps the source count and writes unused entries as a single placeholder byte, so every
     * subroutine number and the bias derived from the count stay unchanged. For example, count 3
     * with used flags {true, false, true} and lengths 4 and 2 gives offsets 1, 5, 6 and 8. A count
     * of 0 yields just the two-byte zero count.
     */
    MemoryStream buildGlobalSubrs()
            throws EOFException
    {
        MemoryStream ms = new MemoryStream();

        if (globalSubrs == null) {
            throw new IllegalStateException("global subroutine index is not defined");
        }

        int count = globalSubrs.readCount();

        ms.writeShort(count);
        if (count != 0) {
            int offSize = globalSubrs.getOffSize();

            ms.write(offSize);
            ms.writeInt( 1, offSize);
            DataBuffer2 sourceContainer = globalSubrs.getDataBuffer();
            MemoryStream newSub = new MemoryStream();
            for (int i = 0; i < count; i++) {

                if (globalSubrs.getUsedFlags()[i]) {
                    Span span = globalSubrs.getEntry(i);
                    newSub.write(sourceContainer.getBuffer(), span.getStart(), span.getLength());
                }
                else {
                    newSub.writeByte(0xA3);
                }

                ms.writeInt(newSub.size() + 1, offSize);
            }
            newSub.writeTo(ms);
        }
        return ms;
    }

    void subsetChars(boolean[] usedChars) throws EOFException
    {
        // Flag index i becomes glyph id i, so the list comes out in ascending order before seac
        // additions.
        selectedChars = new ArrayList<Character>();

        for (int i = 0; i < usedChars.length; i++) {
            if (usedChars[i]) {
                selectedChars.add((char)i);
            }
        }

        addSeacEntries(selectedChars);

        if (Type1Config.isModerate()) {

            writeSubrs(new SubrSource[]{getTopDict()});
        } else if (Type1Config.isStrong()) {
            compactCharStrings(selectedChars);
        } else {
            // Any level other than moderate or strong ends here.
            throw new UnsupportedOperationException("compress");
        }
    }

    void writeSubrs(SubrSource[] subrSources) throws EOFException
    {
        // Sources with no subroutine index or an empty one are skipped.
        for (SubrSource subrSource : subrSources)
        {
            LocalSubrIndex subrIndex = subrSource.getPrivateSubrs();
            if ((subrIndex != null) && (subrIndex.readCount() != 0)) {
                subrIndex.compact();
            }
        }
    }

    void compactCharStrings(List<Character> selectedChars) throws EOFException
    {
        CffIndexBuilder charStringIdx = this.getTopDict().getCharStrings();
        LocalSubrIndex globalSubrs = getGlobalSubrs();
        CharStringProcessor csp = new CharStringProcessor();

        // Each selected glyph is re-encoded against the global and local subroutines and appended
        // with id 0. reset() clears the processor between glyphs so no state carries over.
        for (int charIndex = 0; charIndex < selectedChars.size(); charIndex++)
        {
            LocalSubrIndex localSubr = getLocalSubrs(charIndex);

            MemoryStream newStream  = csp.compactCharString(charStringIdx, selectedChars.get(charIndex), globalSubrs, localSubr);
            charStringIdx.addGlyph(newStream, 0);
            csp.reset();
        }
    }

    /**
     * Only the glyphs selected by the caller are scanned for seac references. Their ids are merged
     * in a set, so duplicates collapse. Each is mapped through StandardStrings and the font's
     * glyph map to a glyph id and appended if not already present.
     */
    void addSeacEntries(List<Character> selectedChars) throws EOFException
    {
        CffIndexBuilder charStrings = this.getTopDict().getCharStrings();
        Set<Character> seacIDs = null;
        int origLength = selectedChars.size();
        CharStringProcessor csp = new CharStringProcessor();

        for (int i = 0; i < origLength; i++)
        {
            LocalSubrIndex currentLocal = getLocalSubrs(i);

            List<Character> currentIds = csp.scanCharString(charStrings, selectedChars.get(i), globalSubrs, currentLocal);

            if (currentIds != null) {
                if (seacIDs == null) {
                    seacIDs = new HashSet<Character>();
                }
                seacIDs.addAll(currentIds);
            }
            csp.reset();
        }

        if (seacIDs != null)
        {
            for (Character stdCharID : seacIDs) {
                char stdChar = StandardStrings.getStandardChar(stdCharID.charValue());

                char glyphId = this.font.getFont().getGlyphMap().getGlyphId(stdChar);
                if (!selectedChars.contains(glyphId)) {
                    selectedChars.add(glyphId);
                }
            }

            int len = selectedChars.size();
            // Scans the added glyphs as well but discards what the scan returns, so seac
            // components of these glyphs are not added in turn.
            for (int j = origLength; j < len; j++)
            {
                LocalSubrIndex currentLocal = getLocalSubrs(j);

                csp.scanCharString(charStrings, selectedChars.get(j), globalSubrs, currentLocal);
                csp.reset();
            }

            // Logged once per call, and only if at least one seac reference was found.
            font.getFont().addWarning("Depricated method is used: 'seac'. This can cause problems for display characters");
        }
    }

    TopDict getTopDict() {
        return font.getTopDict();
    }

    int getGlyphCount() throws EOFException
    {
        if (this.glyphCount == -1) {
            glyphCount = font.getTopDict().getCharStrings().readCount();
        }

        return this.glyphCount;
    }

    int countSelected(boolean[] hits) throws EOFException
    {
        int i;
        if (this.selectedCount == -1) {
            int set = 0;
            for (i = 0; i < hits.length; i++) {
                if (hits[i]) {
                    set++;
                }
            }
            this.selectedCount = set;
        }

        return this.selectedCount;
    }

    /**
     * Writes an index holding the raw charstring bytes of every entry whose hits flag is set,
     * counted by countSelected. Any level other than moderate throws at the first selected entry.
     */
    void writeCharset(MemoryStream charsetStream, boolean[] hits) throws EOFException
    {
        CffIndexBuilder charStringIdx = getTopDict().getCharStrings();

        charsetStream.writeShort(countSelected(hits));

        int offSize = charStringIdx.getOffSize();
        charsetStream.write(offSize);
        charsetStream.writeInt(1, offSize);

        MemoryStream entryStream = new MemoryStream();
        for (int i = 0; i < hits.length; i++) {
            if (hits[i]) {
                Span span = charStringIdx.getEntry(i);
                if (Type1Config.isModerate())
                {
                    entryStream.write(charStringIdx.getDataBuffer().getBuffer(), span.getStart(), span.getLength());
                    charsetStream.writeInt(entryStream.size() + 1, offSize);
                } else {
                    throw new UnsupportedOperationException("invalid compression type");
                }
            }
        }
        entryStream.writeTo(charsetStream);
    }

    LocalSubrIndex getGlobalSubrs() {
        return this.globalSubrs;
    }

    /**
     * The argument is not used here: the top dict's private subroutine index is fetched once and
     * returned for every glyph. It throws NullPointerException if the top dict has no private
     * dict.
     */
    LocalSubrIndex getLocalSubrs(int glyphId) throws EOFException
    {
        if (this.privateSubrs == null) {
            PrivateDict pd = getTopDict().getPrivateDict();

            this.privateSubrs = pd.getPrivateDict();
        }

        return this.privateSubrs;
    }

    /**
     * Returns null in this class; CidSubrIndex.writeCharStrings calls this and needs a non-null
     * array.
     */
    CffGlyph[] getGlyphs() {
        return null;
    }

    void writeCharStrings(MemoryStream trailerStream)
            throws EOFException
            {
        getTopDict().getCharStrings().writeIndex(trailerStream);
            }

    /**
     * True makes TopDict.writeTopDictData give a font without an FDArray a one-range FDSelect and
     * a one-entry FDArray.
     */
    boolean usesGlobalEncoding() {
        return true;
    }

    Type1CFont getFont() {
        return this.font;
    }

    List<Character> getSelectedChars() {
        return this.selectedChars;
    }
}
