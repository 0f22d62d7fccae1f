/*
 * Turns a TrueType font file into PostScript font definitions and hands the text to the renderer
 * through setTTTables. The constructor opens the file and takes the used character codes from the
 * renderer. createFontType0 then builds one Type 42 base font per block of 256 codes, plus a Type
 * 0 composite font that selects among them. psSFNTS builds the shared sfnts array as a subset
 * font, and it must call its steps in order: readHead, createShortGlyf (which reads the original
 * loca), createShortLoca and readNormalTables. Each step fills a slot of t42Tables, and all of
 * them read through the shared raFile, which is closed once the constructor finishes.
 */
package com.inet.report.config.font.truetype;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.config.font.CharGlyphMap;
import com.inet.report.config.font.IRendererPostscript;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class PSFontTT implements Serializable {

    /**
     * Bit masks for the flags word of a composite glyph component record, used by
     * checkGlyphComposite to find the size of each record so it can step to the next one.
     */
    private static final int ARG_1_AND_2_ARE_WORDS = 1;

    private static final int WE_HAVE_A_SCALE = 8;

    private static final int MORE_COMPONENTS = 32;

    private static final int WE_HAVE_AN_X_AND_Y_SCALE = 64;

    private static final int WE_HAVE_A_TWO_BY_TWO = 128;

    private static final long serialVersionUID = 157661951349714983L;

    private TTFont pdfftt = null;

    private FontCollection fontCollectionTT = null;

    private RandomAccessFile raFile = null;

    private String f_name;

    private CharGlyphMap cMap3_1;

    private CharGlyphMap cMap1_0;

    private IRendererPostscript postscript;

    /**
     * Used character codes as Number objects from the renderer; position i in this array lines up
     * with cidMap[i].
     */
    private Object[] charCode = null;

    /**
     * Glyph index for each position of charCode, built by constructCIDMap; it also drives which
     * glyphs the subset glyf table keeps.
     */
    private int[] cidMap = null;

    /**
     * char-to-cid.
     */
    protected String[] charToCID;

    public PSFontTT(TTFont pdfftt, String fileName, String f_name, CharGlyphMap cMap3_1, IRendererPostscript postscript)
            throws IOException {

        this.pdfftt = pdfftt;
        this.f_name = f_name;
        this.cMap3_1 = cMap3_1;
        // Both cMap fields refer to the same object, so every null check on the pair comes down to
        // a check on cMap3_1.
        this.cMap1_0 = this.cMap3_1;
        this.fontCollectionTT = pdfftt.fontCollection;

        this.postscript = postscript;
        // Any failure, including opening the file, is only logged, so a caller gets an object even
        // when no tables were passed to the renderer.
        try {
            raFile = new RandomAccessFile(fileName, "r");
            charCode = postscript.getUsedChars();
            createFontType0();
        } catch (Throwable t) {
            BaseUtils.error("Creating PSFont: " + t.getMessage());
        } finally {
            try {
                // If the RandomAccessFile could not be opened, raFile is null here and the
                // resulting exception is swallowed by the catch below.
                raFile.close();
            } catch (Throwable t1) {
                // Do nothing
            }
        }
    }

    /**
     * One entry of the subset font's table directory; offset is set in psSFNTS, while tabdata
     * holds the bytes to dump, except for glyf, whose data is streamed from the file glyph by
     * glyph.
     */
    class TrueTypeTable {

        int tag;

        int checksum;

        int offset;

        int origOffset;

        int len;

        byte[] tabdata;

        TrueTypeTable(String tagname, int checksum, int offset, byte[] tabdata, int len) {
            char tag[] = tagname.toCharArray();

            // Packs the four tag characters big-endian into one int, e.g. "head" gives 0x68656164,
            // which createTableDirectory writes back byte by byte.
            this.tag = (((tag[0]) & 0xff) << 24) | (((tag[1]) & 0xff) << 16) | (((tag[2]) & 0xff) << 8)
                    | (((tag[3]) & 0xff));
            this.checksum = checksum;
            this.offset = offset;
            this.tabdata = tabdata;
            this.len = len;
        }

    }

    /**
     * Emits the sfnts array first, then the base fonts that point at it by name, and finally the
     * composite font; the string is delivered through setTTTables, so the return value is always
     * null.
     */
    protected String createFontType0() throws IOException {
        int ttcFont_index = pdfftt.ttcFont_index;

        int fontCMAP_arrayOffset = -1;
        fontMaxp_numGlyphs = 0;

        // locate maxp index
        int cmapIndex = fontCollectionTT.getMaxpIndexesInTTC()[pdfftt.ttcFont_index];

        // read maxp
        int offset = 0;
        // check if index is valid

        if (cmapIndex >= 0) {

            offset = fontCollectionTT.getEntriesOffsetsTTC()[ttcFont_index][cmapIndex];
            // check if offset is valid
            if (offset >= 0) {
                // numGlyphs follows the 4-byte version field in the table found through
                // getMaxpIndexesInTTC; if the index or offset is negative the count stays 0.
                raFile.seek(offset + 4);

                fontMaxp_numGlyphs = raFile.readUnsignedShort();
            }
        }

        cidMap = constructCIDMap(fontMaxp_numGlyphs, charCode);

        // Number of codes actually encoded; e.g. 600 glyphs and 300 used codes give 300, so the
        // loop below runs for i = 0 and 256 and makes two base fonts.
        int MaxSize = Math.min(fontMaxp_numGlyphs, cidMap.length);
        StringBuffer sb = new StringBuffer();
        // Indexed by character code, so codes must lie in 0..65535; each entry is four hex digits,
        // where the first two give the base font and the last two the slot inside it.
        charToCID = new String[65536];

        sb.append(psSFNTS(remSpace(f_name) + "_sfnts"));
        for (int i = 0; i < MaxSize; i += 256) {
            sb.append("10 dict begin\n");
            sb.append("/FontName /" + remSpace(f_name));
            // Base fonts are suffixed with the block number in hex, e.g. i = 256 gives "_01"; the
            // FDepVector below uses the same names in the same order.
            sb.append("_" + hex((byte) ((i >> 8) & 0xff)) + " def\n");
            sb.append("/FontType 42 def\n");
            sb.append("/FontMatrix [1 0 0 1 0 0] def\n");
            sb.append("/FontBBox [" + pdfftt.getBBOX_xmin() + " " + pdfftt.getBBOX_ymin() + " "
                    + pdfftt.getBBOX_xmax() + " " + pdfftt.getBBOX_ymax() + "] def\n");
            sb.append("/PaintType 0 def\n");
            sb.append("/sfnts ");
            sb.append(remSpace(f_name));
            sb.append("_sfnts def\n");
            sb.append("/Encoding 256 array\n");
            String uc = hex((byte) ((i >> 8)));
            for (int j = 0; (j < 256) && (i + j < MaxSize); j++) {
                int oc;
                if (charCode == null) {
                    // Without a list of used codes, the position itself serves as the character
                    // code.
                    oc = i + j;
                } else {
                    oc = ((Number) charCode[i + j]).intValue();
                }

                sb.append("dup " + j + " /c" + hex((byte) j) + " put\n");
                // E.g. i = 256, j = 5 stores "0105" for that code: base font 01, slot 05.
                charToCID[oc] = uc + hex((byte) j);
            }
            sb.append("readonly def\n");
            sb.append("/CharStrings 257 dict dup begin\n");
            sb.append("/.notdef 0 def\n");
            for (int j = 0; (j < 256) && (i + j < MaxSize); j++) {
                // In a Type 42 font, a CharStrings value is a glyph index into the sfnts data, so
                // glyph name cXX resolves to glyph cidMap[i + j].
                sb.append("/c" + hex((byte) (j)) + " " + cidMap[i + j] + " def\n");
            }

            sb.append("end readonly def\n");
            sb.append("FontName currentdict end definefont pop\n");

        }

        sb.append("16 dict begin\n");
        sb.append("/FontName /" + remSpace(f_name) + " def\n");
        sb.append("/FontType 0 def\n");
        sb.append("/FontMatrix [1 0 0 1 0 0] def\n");
        // FMapType 2 is the 8/8 mapping: the first byte of each two-byte code picks an Encoding
        // entry, which indexes FDepVector, and the second byte picks the slot in that base font.
        sb.append("/FMapType 2 def\n");
        sb.append("/Encoding [\n");
        // The Encoding array is simply 0, 1, 2, … so the high byte of a code equals the index of
        // its base font.
        for (int i = 0; i < MaxSize; i += 256) {
            sb.append((i >> 8) + "\n");
        }
        sb.append("] def\n");

        sb.append("/FDepVector [\n");
        for (int i = 0; i < MaxSize; i += 256) {
            sb.append("/");
            sb.append(remSpace(f_name));
            sb.append("_" + hex((byte) ((i >> 8) & 0xff)) + " findfont\n");
        }

        sb.append("] def\n");
        sb.append("FontName currentdict end definefont pop\n");
        postscript.setTTTables(new String(sb));
        return null;
    }

    /**
     * Maps each used character code to a glyph index through the cMap; with no cMap the result is
     * the identity over all glyphs, sized by the glyph count instead of the code list.
     */
    private int[] constructCIDMap(int fontMaxpNumGlyphs, Object[] aCharCode) {
        CharGlyphMap cMapUses = null;

        if ((cMap3_1 == null) && (cMap1_0 == null)) {
            // no cMap at all, default is one to one
            int[] tab = new int[fontMaxpNumGlyphs];
            for (int i = 0; i < fontMaxpNumGlyphs; i++) {
                tab[i] = i;
            }

            return tab;
        } else {
            cMapUses = (cMap3_1 != null) ? cMap3_1 : cMap1_0;
        }

        int[] data = new int[aCharCode.length];
        int deltaPoz = 0;
        // For a symbol code page, codes are looked up at 0xF000 plus the code, e.g. 0x41 is looked
        // up as 0xF041.
        if (pdfftt.isSymbolCodePage()) {
            deltaPoz = 0xf000;
        }

        // The loop starts at 1, so data[0] stays 0 and the first position always maps to glyph 0.
        for (int i = 1; i < aCharCode.length; i++) {
            if (((Number) aCharCode[i]).intValue() >= 0xf000) {
                // Once a code at or above 0xF000 appears, the offset is dropped for it and for
                // every later code, since such codes are already in that range.
                deltaPoz = 0;
            }

            char d = cMapUses.get(((Number) aCharCode[i]).intValue() + deltaPoz);
            // The cMap returns 65535 for an unmapped code, and such codes fall back to glyph 0.
            if (d == 65535) {
                data[i] = 0;
            } else {
                data[i] = d;
            }
        }

        return data;
    }

    // fontMaxpNumGlyphs is the number of glyph in the original structure.
    private void createShortGlyf() throws IOException {

        // Without a cMap no glyf entry is made, and newLocaTable and oriloca stay as they were.
        if ((cMap3_1 == null) && (cMap1_0 == null)) {
            return;
        }

        CharGlyphMap cMapUses;
        cMapUses = (cMap3_1 != null) ? cMap3_1 : cMap1_0;

        readOriginalLoca();
        int fontTable_glyphIndex = fontCollectionTT.getGlyfIndexesInTTC()[pdfftt.ttcFont_index];
        if (fontTable_glyphIndex == -1) {
            throw new RuntimeException("Table glyph not found");
        }
        int glyfTableOffset = pdfftt.getTableOffset(fontTable_glyphIndex);
        if (glyfTableOffset == -1) {
            throw new RuntimeException("Table glyph not found");
        }

        int glyfOffset = 0;
        int[] mapCid = new int[65536];
        mapCid[0] = 0;
        for (int i = 1; i < mapCid.length; i++) {
            mapCid[i] = -1;
        }

        for (int i = 0; i < charCode.length; i++) {
            char d = cMapUses.get(((Number) charCode[i]).intValue());
            if (d != 65535) {
                mapCid[((Integer) charCode[i]).intValue()] = d;
            }
        }

        // useGlyph has one flag per original glyph plus one, matching oriloca; every glyph named
        // in cidMap is marked first, and flatGlyphs then adds glyph 0 and all composite
        // components.
        boolean[] useGlyph = new boolean[oriloca.length];
        for (int i = 0; i < oriloca.length; i++) {
            useGlyph[i] = false;
        }

        for (int i = 0; i < cidMap.length; i++) {
            useGlyph[(cidMap[i])] = true;
        }

        flatGlyphs(useGlyph);

        newLocaTable = new int[oriloca.length];
        // loc[0]=0
        for (int i = 1; i < newLocaTable.length; i++) {
            newLocaTable[i] = 0;
        }

        int glyfLenght = 0;

        int counterID = 0;
        for (int i = 0; i < useGlyph.length; i++) {

            if (useGlyph[i]) {
                // -1 marks a kept glyph for the offset pass below; counterID ends up as the number
                // of kept glyphs.
                newLocaTable[i] = -1;
                counterID++;
            }
        }

        int t = 0;
        int tableHeadChecksum = 0;

        // Lists the original ids of kept glyphs in ascending order; psSFNTS streams exactly these
        // glyphs, so this order must match the order of offsets written into newLocaTable.
        shortOriLocaTable = new int[counterID];
        shortOriLocaTable[0] = 0;
        int contID = 0;
        // Kept glyphs take the running offset, and dropped glyphs take the same offset as the next
        // glyph, so they become empty; e.g. lengths 10 (kept), 8 (dropped), 20 (kept) give offsets
        // 0, 10, 10, 30.
        for (int j = 0; j < newLocaTable.length - 1; j++) {
            if (newLocaTable[j] == -1) {
                newLocaTable[j] = glyfOffset;
                shortOriLocaTable[contID++] = j;

                t = oriloca[j];
                int len = oriloca[j + 1] - t;

                if (len > 0) {
                    // Each glyph counts with its length rounded up to 4, e.g. 10 becomes 12,
                    // matching the padding dumpString adds to each streamed glyph.
                    glyfLenght += len + (((len & 3) > 0) ? (4 - (len & 3)) : 0);
                    int offset = glyfTableOffset + t;
                    byte[] buffer = new byte[len];

                    raFile.seek(offset);

                    raFile.read(buffer);

                    // Summing per-glyph checksums equals the checksum of the whole padded glyf
                    // table, because computeTableChecksum treats a short tail as zero-padded and
                    // each glyph starts on a 4-byte boundary in the output.
                    tableHeadChecksum += computeTableChecksum(buffer, len);

                    glyfOffset += len;
                }
            } else {
                newLocaTable[j] = glyfOffset;
            }
        }
        newLocaTable[newLocaTable.length - 1] = glyfOffset;
        // Slot 2 holds glyf with no byte data; psSFNTS recognises this slot and streams the glyphs
        // from the file instead.
        t42Tables.setElementAt(new TrueTypeTable("glyf", tableHeadChecksum, 0, null, glyfLenght), 2);

    }

    /**
     * Glyph 0 is forced in, and every marked glyph is scanned for components; checkGlyphComposite
     * marks components and recurses, so glyphs that are only reached through a component are
     * covered even when their index is lower.
     */
    private boolean flatGlyphs(boolean[] useGlyph) throws IOException {

        int fontTable_glyphIndex = fontCollectionTT.getGlyfIndexesInTTC()[pdfftt.ttcFont_index];
        if (fontTable_glyphIndex == -1) {
            throw new RuntimeException("table glyph not found");

        }

        // search glyph
        int offset = pdfftt.getTableOffset(fontTable_glyphIndex);
        if (offset == -1) {
            throw new RuntimeException("table glyph not found");
        }

        // check glyph composite
        useGlyph[0] = true; // "Zeroth" Glyph is always used

        // check composits
        for (int cGlyph = 1; cGlyph < useGlyph.length; cGlyph++) {
            if (useGlyph[cGlyph]) {
                checkGlyphComposite(cGlyph, useGlyph);
            }
        }

        return true;
    }

    /**
     * Reads the glyph header at its original offset: a negative contour count means composite, and
     * each component's glyph index is marked as used.
     */
    private void checkGlyphComposite(int Glyph, boolean[] useGlyph) throws IOException {

        // locate
        int pos = oriloca[Glyph];

        // Equal consecutive loca offsets mean the glyph has no outline data, so there is nothing
        // to read.
        if (pos == oriloca[Glyph + 1]) {
            // no outlines
            return;
        }

        int fontTable_glyphIndex = fontCollectionTT.getGlyfIndexesInTTC()[pdfftt.ttcFont_index];
        if (fontTable_glyphIndex == -1) {
            throw new RuntimeException("Table glyph not found");
        }

        int offset = pdfftt.getTableOffset(fontTable_glyphIndex);
        if (offset == -1) {
            throw new RuntimeException("Table glyph not found");
        }
        // go to position
        pos += offset;
        raFile.seek(pos);

        // 0 >= simple, neg composite
        if (raFile.readShort() >= 0) {
            return; // "simple"
        }
        // skip the bounding box
        raFile.skipBytes(8);

        do {
            // read
            int flags;
            int cGlyph;

            // read
            flags = raFile.readUnsignedShort();
            cGlyph = raFile.readUnsignedShort();

            boolean expand = false;
            try {
                // An out-of-range component index throws here and is only logged, leaving expand
                // false so that component is skipped.
                expand = !useGlyph[cGlyph];
                useGlyph[cGlyph] = true;
            } catch (Throwable t) {
                BaseUtils.info("cGlyph= " + cGlyph + " lenght=" + useGlyph.length);
            }
            if (expand) {
                // The recursion moves the file pointer, so the position inside this glyph is saved
                // and restored before the next component is read.
                long filePos = raFile.getFilePointer();
                checkGlyphComposite(cGlyph, useGlyph);
                raFile.seek(filePos);
            }

            if ((flags & MORE_COMPONENTS) == 0) {
                return;
            }

            // Arguments are two words (4 bytes) or two bytes, followed by an optional scale of 2,
            // 4 or 8 bytes; e.g. words plus a single scale skips 6 bytes to the next record.
            int NextGlyphOffset = 0;
            if ((flags & ARG_1_AND_2_ARE_WORDS) != 0) {
                // skip over 4 arguments
                NextGlyphOffset += 4;
            } else {
                // skip over 2 arguments
                NextGlyphOffset += 2;
            }

            if ((flags & WE_HAVE_A_SCALE) != 0) {
                // skip over 1 scale transform
                NextGlyphOffset += 2;
            } else if ((flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0) {
                // skip over 2 axis scale transforms
                NextGlyphOffset += 4;
            }
            if ((flags & WE_HAVE_A_TWO_BY_TWO) != 0) {
                // skip over 4 2-by-2 matrix transforms
                NextGlyphOffset += 8;
            }

            raFile.skipBytes(NextGlyphOffset);

        } while (true);

    }

    /**
     * Rebuilds loca (slot 6) for the subset, sized for every original glyph so glyph ids stay
     * unchanged; offsets advance by each glyph's length rounded up to 4, as in the streamed glyf
     * data.
     */
    private void createShortLoca() {

        int tag = 6; // loca
        // determine loca format
        int locaBufferLen = (fontMaxp_numGlyphs + 1) * ((fontHeader_locaShortTable) ? 2 : 4);
        byte[] loca = new byte[locaBufferLen];

        // loc[0]=0
        if (fontHeader_locaShortTable) {
            loca[1] = 0;
            loca[0] = 0;
        } else {
            loca[3] = 0;
            loca[2] = 0;
            loca[1] = 0;
            loca[0] = 0;
        }

        int glyphCompressedLen = 0;
        for (int i = 1; i <= fontMaxp_numGlyphs; i++) {
            int locaLen = newLocaTable[i] - newLocaTable[i - 1];

            if ((locaLen & 3) > 0) {
                locaLen += 4 - (locaLen & 3);
            }

            glyphCompressedLen += locaLen;

            if (fontHeader_locaShortTable) {

                // The short format stores offset/2 as a big-endian unsigned short, e.g. 12 is
                // stored as 6, giving bytes 0x00 0x06; rounding each glyph to 4 keeps every offset
                // even.
                loca[2 * i] = (byte) (glyphCompressedLen >> 9);
                loca[2 * i + 1] = (byte) (glyphCompressedLen >> 1);

            } else {
                // hh ll

                loca[4 * i] = (byte) (glyphCompressedLen >> 24);
                loca[4 * i + 1] = (byte) (glyphCompressedLen >> 16);
                loca[4 * i + 2] = (byte) (glyphCompressedLen >> 8);
                loca[4 * i + 3] = (byte) (glyphCompressedLen);

            }
        }

        t42Tables.setElementAt(
                new TrueTypeTable("loca", computeTableChecksum(loca, loca.length), 0, loca, loca.length), tag);


    }

    /**
     * Position in alltnames is the slot in t42Tables and the order in the table directory; the
     * names are in ascending tag order, and slots 2 (glyf), 3 (head) and 6 (loca) are used by
     * index elsewhere.
     */
    private String[] alltnames = new String[] { "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep" };
    /**
     * Tables copied unchanged from the font; glyf, head and loca are built by their own methods.
     */
    private String[] parttnames = new String[] { "cvt ", "fpgm", "hhea", "hmtx", "maxp", "prep" };

    private ObjectList t42Tables;

    private byte[] tableDir;

    private void readNormalTables() throws IOException {
        int t = 0, i, ttcIndex;
        int offset;
        int len;
        int cchecksum;

        for (t = 0; t < parttnames.length; t++) {
            ttcIndex = pdfftt.ttcFont_index;
            // i ends at the number of entries when the name is absent, and the check below then
            // skips that table.
            for (i = 0; i < fontCollectionTT.getEntriesNamesTTC()[ttcIndex].length; i++) {
                if (fontCollectionTT.getEntriesNamesTTC()[ttcIndex][i].equals(parttnames[t])) {
                    break;
                }
            }
            if (i <= fontCollectionTT.getEntriesNamesTTC()[ttcIndex].length - 1) {
                cchecksum = 0;
                len = fontCollectionTT.getEntriesLengthsTTC()[ttcIndex][i];
                offset = fontCollectionTT.getEntriesOffsetsTTC()[ttcIndex][i];

                if (offset != -1) {
                    byte[] buffer = new byte[len];
                    raFile.seek(offset);
                    raFile.read(buffer);

                    cchecksum = computeTableChecksum(buffer, len);
                    int j;
                    // Finds the slot for this name in alltnames so the table lands in its
                    // directory position.
                    for (j = 0; j < alltnames.length; j++) {
                        if (alltnames[j].equals(parttnames[t])) {
                            break;
                        }
                    }
                    t42Tables.setElementAt(new TrueTypeTable(parttnames[t], cchecksum, 0, buffer, len), j);
                }
            }
        }
    }

    // fontMaxp_numGlyphs is the number of glyph in the original structure.
    private String psSFNTS(String slot) throws IOException {

        // Nine null slots are filled in by the steps below. Slots that stay null are skipped and
        // are not counted in the directory size.
        t42Tables = new ObjectList(9);
        t42Tables.setSize(9);
        readHead(); // to calculate checksum
        createShortGlyf();

        createShortLoca();
        readNormalTables();
        // "read"= load in t42 array the original font (also loca glyf)
        // "create"= replace original font readed elements.

        // create Table Directory
        int toffset = 12 + (16 * countTables());
        for (int t = 0; t < tabnum; t++) {
            TrueTypeTable t1 = ((TrueTypeTable) t42Tables.elementAt(t));

            if (t1 == null) {
                continue;
            }
            t1.offset = toffset;

            int len = t1.len;
            // Note 4 byte boundary pad tables are not included in t->length
            // but are included in the file
            toffset += len;
            if ((toffset & 3) > 0) {
                toffset += (4 - (len & 3));
            }
        }


        createTableDirectory();

        // The whole-font checksum is the directory checksum plus each table's checksum, and
        // checkSumAdjustment is 0xB1B0AFBA minus that sum, with the int arithmetic wrapping modulo
        // 2^32.
        int tableChecksum = computeTableChecksum(tableDir, tableDir.length);
        for (int t = 0; t < tabnum; t++) {
            TrueTypeTable t1 = (TrueTypeTable) t42Tables.elementAt(t);
            if (t1 == null) {
                continue;
            }
            tableChecksum += t1.checksum;
        }
        // checkSumAdjustment of the head table
        tableChecksum = (0xB1B0AFBA - tableChecksum);
        // Bytes 8–11 of head hold checkSumAdjustment; readHead zeroed them before computing the
        // table checksum, so the stored head checksum still matches.
        TrueTypeTable p = (TrueTypeTable) t42Tables.elementAt(3);

        // insert checksum
        p.tabdata[8] = (byte) (tableChecksum >> 24);
        p.tabdata[9] = (byte) (tableChecksum >> 16);
        p.tabdata[10] = (byte) (tableChecksum >> 8);
        p.tabdata[11] = (byte) (tableChecksum);

        StringBuffer sb = new StringBuffer();
        sb.append("/" + slot + " [\n");
        sb.append(dumpString(tableDir)); // Table Directory

        for (int t = 0; t < tabnum; t++) {
            TrueTypeTable t1 = (TrueTypeTable) t42Tables.elementAt(t);
            if (t1 == null) {
                continue;
            }
            // glyf is written as one hex string per kept glyph read from the file, so each string
            // ends on a glyph boundary; if the glyf table cannot be located, the loop ends and no
            // later table is dumped.
            if (t == 2) {
                int fontTable_glyphIndex = fontCollectionTT.getGlyfIndexesInTTC()[pdfftt.ttcFont_index];
                if (fontTable_glyphIndex == -1) {
                    break;
                }
                int zeroOffset = this.pdfftt.getTableOffset(fontTable_glyphIndex);

                if (zeroOffset == -1) {
                    break;
                }

                for (int idX = 0; idX < shortOriLocaTable.length; idX++) {
                    int refId = shortOriLocaTable[idX];

                    int locaLen = oriloca[refId + 1] - oriloca[refId];
                    byte[] buffer = new byte[locaLen];
                    raFile.seek(zeroOffset + oriloca[refId]);
                    raFile.read(buffer);
                    sb.append(dumpString(buffer)); // glyf

                }

            } else {
                sb.append(dumpString(t1.tabdata));
            }
        }

        sb.append("] def\n");

        return new String(sb);
    }

    /**
     * Number of slots in t42Tables, matching alltnames.
     */
    private int tabnum = 9;

    /**
     * Counts filled slots; the directory size and the first data offset depend on this count.
     */
    private int countTables() {
        int count = 0;
        for (int t = 0; t < tabnum; t++) {
            if (t42Tables.elementAt(t) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes the sfnt header (version 1.0, table count and binary-search fields) and one record
     * per filled slot in slot order, using the offsets psSFNTS assigned.
     */
    private void createTableDirectory() {

        // num Tables
        int numTables = countTables();
        this.tableDir = new byte[12 + (16 * numTables)];
        tableDir[0] = (byte) (0); // 1
        tableDir[1] = (byte) (1); // 0
        tableDir[2] = (byte) 0; // 0
        tableDir[3] = (byte) 0; // 0

        // number of tab
        tableDir[4] = (byte) ((numTables >> 8) & 255); // 1
        tableDir[5] = (byte) (numTables & 255); // 0

        // the largest power of two le numTables
        int p = 0;
        int ll = 1;
        while ((ll << 1) <= numTables) {
            ll <<= 1;
            p++;
        }
        ll *= 16;

        // search range= largest power of 2 * 16
        tableDir[6] = (byte) ((ll >> 8) & 255);
        tableDir[7] = (byte) (ll & 255);

        // entry Selector
        tableDir[8] = (byte) ((p >> 8) & 255);
        tableDir[9] = (byte) (p & 255);

        // rangeShift
        int rangeShift = (numTables * 16) - ll;
        tableDir[10] = (byte) ((rangeShift >> 8) & 255);
        tableDir[11] = (byte) (rangeShift & 255);

        int objPos = 12;
        for (int t = 0; t < tabnum; t++) {
            TrueTypeTable t1 = ((TrueTypeTable) t42Tables.elementAt(t));
            if (t1 == null) {
                continue;
            }

            tableDir[objPos + 0] = (byte) (t1.tag >> 24);
            tableDir[objPos + 1] = (byte) (t1.tag >> 16);
            tableDir[objPos + 2] = (byte) (t1.tag >> 8);
            tableDir[objPos + 3] = (byte) (t1.tag);

            tableDir[objPos + 4] = (byte) (t1.checksum >> 24);
            tableDir[objPos + 5] = (byte) (t1.checksum >> 16);
            tableDir[objPos + 6] = (byte) (t1.checksum >> 8);
            tableDir[objPos + 7] = (byte) (t1.checksum);

            tableDir[objPos + 8] = (byte) (t1.offset >> 24);
            tableDir[objPos + 9] = (byte) (t1.offset >> 16);
            tableDir[objPos + 10] = (byte) (t1.offset >> 8);
            tableDir[objPos + 11] = (byte) (t1.offset);

            tableDir[objPos + 12] = (byte) (t1.len >> 24);
            tableDir[objPos + 13] = (byte) (t1.len >> 16);
            tableDir[objPos + 14] = (byte) (t1.len >> 8);
            tableDir[objPos + 15] = (byte) (t1.len);
            objPos += 16;
        }
    }

    /**
     * Copies the 54-byte head table into slot 3 with checkSumAdjustment zeroed before
     * checksumming, so psSFNTS can compute the adjustment over the finished font.
     */
    private void readHead() throws IOException {

        // header
        int fontTableName_headerIndex = -1;
        fontTableName_headerIndex = fontCollectionTT.getHeadIndexesInTTC()[pdfftt.ttcFont_index];

        if (fontTableName_headerIndex != -1) {

            // locate head
            int fontTable_headerOffset = this.pdfftt.getTableOffset(fontTableName_headerIndex);
            if (fontTable_headerOffset == -1) {
                return;
            }

            byte buffer[] = new byte[54];
            raFile.seek(fontTable_headerOffset);
            raFile.read(buffer);
            buffer[8] = buffer[9] = buffer[10] = buffer[11] = 0;

            t42Tables.setElementAt(new TrueTypeTable("head", computeTableChecksum(buffer, buffer.length), 0, buffer, buffer.length), 3);

        }
    }

    private boolean fontHeader_locaShortTable = true;

    private int fontMaxp_numGlyphs = 0;

    private int[] oriloca;

    private int[] newLocaTable = null;

    private int[] shortOriLocaTable = null;

    // fontMaxp_numGlyphs is the number of glyph in the original structure.
    private void readOriginalLoca() throws IOException {
        int fontTableName_locaIndex = fontCollectionTT.getLocaIndexesInTTC()[pdfftt.ttcFont_index];
        if (fontTableName_locaIndex == -1) {
            return;
        }
        // locate LOC
        int offset = this.pdfftt.getTableOffset(fontTableName_locaIndex);
        if (offset == -1) {
            return;
        }

        // get the head table
        int fontTableName_headIndex = -1;
        fontTableName_headIndex = fontCollectionTT.getHeadIndexesInTTC()[pdfftt.ttcFont_index];

        if (fontTableName_headIndex != -1) {

            // locate head
            int offset1 = this.pdfftt.getTableOffset(fontTableName_headIndex);
            if (offset1 == -1) {
                return;
            }

            raFile.seek(offset1 + 51);
            // The short format is used when the unsigned short read at head offset 51 is zero.
            this.fontHeader_locaShortTable = (raFile.readUnsignedShort() == 0);

            int ttcFont_index = pdfftt.ttcFont_index;

            int fontCMAP_arrayOffset = -1;
            fontMaxp_numGlyphs = 0;

            // locate maxp index
            int cmapIndex = fontCollectionTT.getMaxpIndexesInTTC()[pdfftt.ttcFont_index];

            int offset2 = 0;

            // check if index is valid

            if (cmapIndex >= 0) {

                offset2 = fontCollectionTT.getEntriesOffsetsTTC()[ttcFont_index][cmapIndex];
                // check if offset is valid
                if (offset2 >= 0) {
                    raFile.seek(offset2 + 4);

                    fontMaxp_numGlyphs = raFile.readUnsignedShort();
                }
            }
            raFile.seek(offset);
            oriloca = new int[fontMaxp_numGlyphs + 1];
            for (int i = 0; i <= fontMaxp_numGlyphs; i++) {
                if (fontHeader_locaShortTable) {
                    // raFile.readUnsignedShort() returns a 16 bits
                    // unsigned value in java-format
                    oriloca[i] = raFile.readUnsignedShort() * 2;
                } else {
                    oriloca[i] = raFile.readInt();
                }
            }

        } else {
            return;
        }

    }

    /**
     * Formats a byte as two uppercase hex digits; '7' + i4 gives 'A' for 10, e.g. 0x3C becomes
     * "3C".
     */
    static String hex(byte b) {
        int i4 = (b & 0xf0);
        String SuperNumber;

        i4 /= 16;

        if (i4 < 10) {
            SuperNumber = String.valueOf(i4);
        } else {
            SuperNumber = "" + ((char) ('7' + i4)); // -10+'A'=('7'+i4)
        }

        i4 = b & 0xf;
        if (i4 < 10) {
            SuperNumber += String.valueOf(i4);
        } else {
            SuperNumber += ((char) ('7' + i4)); // -10+'A'=('7'+i4)
        }

        return SuperNumber;
    }

    /**
     * Writes the bytes as one hex string of 32 bytes per line, padded with zero bytes to a
     * multiple of 4 and followed by one extra zero byte.
     */
    private String dumpString(byte[] pchar) {
        int len = pchar.length;
        int max = len;
        StringBuffer sb = new StringBuffer();
        sb.append("<");

        for (int i = 0; i < max; i += 32) {
            for (int j = 0; j < 32; j++) {
                if (i + j >= max) {
                    break;
                }
                sb.append(hex((byte) (pchar[i + j] & 0xff)));
            }
            // 65504 is 2047 × 32, so the string is closed and reopened after every 65504 bytes,
            // keeping each hex string below 65535 bytes.
            if ((i % 65504) == 65472) {
                sb.append(">\n<");
            } else if (i + 32 < max) {
                sb.append("\n");
            }

        }

        if ((len & 3) != 0) {
            int npad = 4 - (len & 3);
            for (int j = 0; j < npad; j++) {
                sb.append("00");
            }
        }

        sb.append("00>\n");

        return new String(sb);
    }

    /**
     * Sums the data as big-endian 32-bit words with wrapping int arithmetic; a short tail is
     * treated as left-aligned and zero-padded.
     */
    private int computeTableChecksum(byte[] b, int ll) {
        int checksum = 0;
        int i;

        for (i = 0; (i + 3) < ll; i += 4) {
            checksum += ((b[i] & 0xff) << 24) + ((b[i + 1] & 0xff) << 16) + ((b[i + 2] & 0xff) << 8)
                    + (b[i + 3] & 0xff);
        }

        if ((ll & 3) > 0) {
            int temp = 0;
            int next = (ll & ~3);
            // The cases fall through on purpose: e.g. three leftover bytes fill bits 31–8 of temp,
            // while one leftover byte fills only bits 31–24.
            switch (ll & 3) {
            case 3:
                temp |= (b[next + 2] & 0xff) << 8;
            case 2:
                temp |= (b[next + 1] & 0xff) << 16;
            case 1:
                temp |= (b[next] & 0xff) << 24;
            default:
                break;
            }
            checksum += temp;
        }
        return checksum;
    }

    /**
     * Removes spaces and parentheses so the font name can be used as a PostScript name, e.g.
     * "Arial (Bold)" becomes "ArialBold".
     */
    private String remSpace(String sn) {
        StringBuffer sb = new StringBuffer(sn);
        StringBuffer nb = new StringBuffer();
        for (int i = 0; i < sb.length(); i++) {
            if ((sb.charAt(i) != ' ') && (sb.charAt(i) != '(') && (sb.charAt(i) != ')')) {
                nb.append(sb.charAt(i));
            }
        }

        return new String(nb);
    }
}
