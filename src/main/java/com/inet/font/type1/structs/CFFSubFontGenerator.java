package com.inet.font.type1.structs;

import com.inet.font.type1.SubFontOptions;
import com.inet.font.type1.SubFontType1;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * General class of the subset font generator. This class uses other classes of this package to generate a font subset.
 */
public class CFFSubFontGenerator
{

    private CFFHeader header;

    private CFFNameIndex nameIndex;

    private CFFIndex topDictIndex;

    private CFFStringIndex stringIndex;

    private CFFSubroutinesIndex globalSubrs;

    private CFFTopDict topDict;

    private int topDictOffset;

    private int stringIndexOffset;

    private int stringIndexLength;

    private CffDataReader dataReader;

    private String cidFontName;

    private SubFontType1 subFont;

    /**
     * Constructor
     * 
     * @param dataReader  A data reader of the subfont data.
     * @param cidFontName The name of the CID font.
     * @param subFont     The {@link SubFontType1} that contains this CFFFont.
     */
    public CFFSubFontGenerator(@Nonnull CffDataReader dataReader, @Nonnull String cidFontName,
            @Nonnull SubFontType1 subFont) {
        this.dataReader = dataReader;
        this.cidFontName = cidFontName;
        this.subFont = subFont;
    }

    CffDataReader getDataReader() {
        return this.dataReader;
    }

    /**
     * Generate the byte data for the subset font.
     * 
     * @param usedCharCodes A Boolean flag for each charCode that indicates whether it is used by the document or not.
     * @return A {@link MemoryStream} that contains the subset font data.
     * @throws IOException
     */
    public MemoryStream generate(boolean[] usedCharCodes) throws IOException {
        MemoryStream out = new MemoryStream();
        // The header is copied verbatim from the source data, so the output keeps the original
        // version bytes and header size.
        out.write(this.dataReader.getData(), 0, header.getLength());
        String[] strings = new String[]
        { this.cidFontName };
        // The subset always holds exactly one font, named by the CID font name given to the
        // constructor.
        this.nameIndex.writeNames(strings, out);
        // The TopDICT is rewritten before the string INDEX is written, because the rewrite may add
        // strings such as the ROS registry and ordering to the string index.
        MemoryStream topDictEntry = this.topDict.rewrite(this.stringIndex);
        // The write position must be recorded before writing, since it is later used to locate the
        // TopDICT data for patching the reserved offset entries.
        this.topDictIndex.setWritePosition(out.size());
        this.topDictIndex.writeTo(new MemoryStream[]
        { topDictEntry }, out);

        boolean writeStringIndex = !this.topDict.isCid();
        if (writeStringIndex) {
            this.stringIndex.writeStrings(out);
        } else {
            // CID fonts get no new strings from the rewrite, so the original string INDEX bytes
            // are copied unchanged.
            out.write(this.dataReader.getData(), this.stringIndexOffset, this.stringIndexLength);
        }
        CFFSubsettingHandler subsettingHandler = CFFSubsettingHandler.create(this, this.globalSubrs, isCidFont());

        // Subsetting must run before the global subroutines are written, because it sets the used
        // flags and entries that the writers read.
        subsettingHandler.subset(usedCharCodes);

        if (SubFontOptions.isModerateCompressionStrength()) {
            MemoryStream globalSubrStream = subsettingHandler.buildGlobalSubrStream();
            globalSubrStream.writeTo(out);
        }

        else if (SubFontOptions.isStrongCompressionStrength()) {
            // writing the global subroutine index
            subsettingHandler.getGlobalSubrs().writeIndex(out);
        } else {
            // Only moderate and strong compression are handled; any other strength fails here.
            throw new UnsupportedOperationException("compress");
        }
        // This is the absolute output offset of the CharStrings INDEX, which is later patched into
        // the reserved CharStrings entry of the TopDICT.
        int charStringPos = out.size();
        if (SubFontOptions.isStrongCompressionStrength()) {
            subsettingHandler.writeCharStrings(out);
        } else {
            subsettingHandler.writeUsedCharStrings(out, usedCharCodes);
        }
        // This is the offset of the TopDICT data inside the output. The reserved entries at
        // reservedSize are relative to it.
        int topDictDataPos = this.topDictIndex.getItemFrom(0, out).getStart();
        // This must run last, because charset, FDSelect and FDArray are appended at the current
        // end of the output and their positions are patched back into the TopDICT.
        this.topDict.writeSubsetEntries(out, usedCharCodes, charStringPos, topDictDataPos, subsettingHandler);
        return out;
    }

    /**
     * Parse the data in the {@link #dataReader} and construct the CFF data structures.
     * 
     * @throws IOException
     */
    public void parseStructures() throws IOException {
        byte major = this.dataReader.readByte();
        byte minor = this.dataReader.readByte();
        byte hdrSize = this.dataReader.readByte();
        byte offSize = this.dataReader.readByte();
        this.header = new CFFHeader(0, hdrSize, offSize, major, minor);
        // The Name INDEX starts right after the header. Each following INDEX starts where the
        // previous one ends, so the order of these reads follows the CFF layout.
        int nextOffset = hdrSize;
        int indexLength = CFFIndex.indexSize(nextOffset, this.dataReader);
        this.nameIndex = new CFFNameIndex(nextOffset, indexLength, this.dataReader);
        this.nameIndex.readHeader();
        nextOffset += (indexLength);
        this.topDictOffset = nextOffset;
        indexLength = CFFIndex.indexSize(nextOffset, this.dataReader);
        this.topDictIndex = new CFFIndex(nextOffset, indexLength, this.dataReader);
        // Only the first TopDICT is used; extra fonts are logged and ignored.
        if (this.topDictIndex.readCount() != 1) {
            String msg = "Type1C font object contains multiple fonts: " + this.topDictIndex.readCount();
            LogManager.getApplicationLogger().warn(msg);
        }
        nextOffset += (indexLength);
        this.stringIndexOffset = nextOffset;
        indexLength = CFFIndex.indexSize(nextOffset, this.dataReader);
        // The length is kept so that the CID path can copy the string INDEX verbatim.
        this.stringIndexLength = indexLength;
        this.stringIndex = new CFFStringIndex(nextOffset, indexLength, this.dataReader);
        this.stringIndex.readHeader();
        nextOffset += (indexLength);
        indexLength = CFFIndex.indexSize(nextOffset, this.dataReader);
        this.globalSubrs = new CFFSubroutinesIndex(nextOffset, indexLength, this.dataReader);
        // The TopDICT is not parsed here; its operators are decoded later in rewrite().
        Span topDictRange = this.topDictIndex.getItem(0);
        this.topDict = new CFFTopDict(topDictRange.getStart(), topDictRange.getLength(), this.dataReader);
    }

    CFFTopDict getTopDict() {
        return this.topDict;
    }

    boolean isCidFont() {
        return this.topDict.isCid();
    }

    public SubFontType1 getSubFont() {
        return this.subFont;
    }
}
