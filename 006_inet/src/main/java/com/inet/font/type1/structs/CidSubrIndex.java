/*
 * Serializes subsetted font-dictionary data: selectGlyphs turns the flagged entries of this index
 * into CffGlyph objects, and writeCharStrings lays out the subsetter's glyphs as an index followed
 * by their private dicts and local subroutines. writePrivateDict writes a one-entry index whose
 * only entry is a command pointing at private dict data placed right after it. Several steps first
 * append data and then overwrite bytes written earlier with replaceBytes. Each position read from
 * a stream's size must therefore be taken before the append it describes.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.Type1Config;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

public class CidSubrIndex extends Index
{
    private CidSubrIndex(int startPosition, int endPosition, DataBuffer2 dr)
            throws EOFException
    {
        super(startPosition, endPosition, dr);
    }

    /**
     * Measures the index at offset with Index.indexSize and passes that result as the
     * constructor's second argument.
     */
    static CidSubrIndex create(int offset, DataBuffer2 dr) throws EOFException
    {
        int size = Index.indexSize(offset, dr);
        return new CidSubrIndex(offset, size, dr);
    }

    /**
     * Uses two passes: the first counts the true flags to size the array, and the second walks
     * entries 0 to getCount()-1 in order, so selected needs at least getCount() elements. For
     * example, flags {true, false, true} give two glyphs whose spareStart values are 0 and 2.
     */
    CffGlyph[] selectGlyphs(boolean[] selected) throws EOFException {
        int selectedCount = 0;
        DataBuffer2 dr = getDataBuffer();
        int count = getCount();

        boolean[] arrayOfBoolean = selected; for (int str = 0; str < arrayOfBoolean.length; str++) { boolean select = arrayOfBoolean[str];
            if (select) {
                selectedCount++;
            }
        }
        CffGlyph[] glyphs = new CffGlyph[selectedCount];

        int item = 0;
        for (int i = 0; i < count; i++) {
            if (selected[i]) {
                Span span = getEntry(i);
                int startPos = span.getStart();
                int length = span.getLength();

                CffGlyph glyph = new CffGlyph(startPos, length, dr);
                // Keeps the glyph's index in the source index, because its position in the
                // returned array differs once entries are skipped.
                glyph.spareStart = i;

                glyphs[(item++)] = glyph;
            }
        }

        return glyphs;
    }

    /**
     * Needs ss.getGlyphs() to return an array; the base FontSubsetter returns null. The output is
     * built in three passes: an index of glyph data, then each glyph's private dict with a command
     * patched back into its glyph data, then local subroutines with a command patched into each
     * private dict.
     */
    void writeCharStrings(MemoryStream subrs, boolean[] selected, int pdsOffSize, FontSubsetter ss)
            throws EOFException
            {
        int offSize = getOffSize();
        int newIndex = 1;
        MemoryStream charStrings = new MemoryStream();

        CffGlyph[] arrayOfGlyph1 = ss.getGlyphs(); int count = arrayOfGlyph1.length;

        // Index header: a two-byte count, one offSize byte, then count+1 offsets that start at 1
        // and grow by each glyph's data length. For example, glyph lengths 5 and 3 give offsets 1,
        // 6 and 9.
        subrs.writeShort(count);
        subrs.write(offSize);

        for (int i = 0; i < count; i++) {
            CffGlyph glyph = arrayOfGlyph1[i];

            subrs.writeInt(newIndex, offSize);
            glyph.writeGlyph(charStrings);
            newIndex = charStrings.size() + 1;
        }

        subrs.writeInt(newIndex, offSize);
        // Glyph data starts here in subrs, so dataOffset plus a glyph's stream end turns a
        // position inside charStrings into a position inside subrs.
        int dataOffset = subrs.size();
        charStrings.writeTo(subrs);

        for (CffGlyph glyph : arrayOfGlyph1) {
            PrivateDict privateDict = glyph.getPrivateDict();

            int offset = subrs.size();
            privateDict.writeSubrs(subrs);
            int pdSize = subrs.size() - offset;

            // Command 18 carries the private dict's size and its offset in subrs; it is written
            // over bytes already present at the glyph's stream end.
            byte[] pdData = CharStringEncoder.encodeCommand(18, pdsOffSize, pdSize, offset);
            subrs.replaceBytes(pdData, 0, dataOffset + glyph.getStreamEnd(), pdData.length);

            // Records where this glyph's private dict begins in subrs.
            glyph.spareEnd = offset;
        }

        PrivateDict privateDict;
        for (CffGlyph glyph : arrayOfGlyph1) {
            privateDict = glyph.privateDict;

            // Taken before the append, this is where the local subroutines of this private dict
            // begin.
            int subSize = subrs.size();
            LocalSubrIndex lsi = privateDict.getPrivateDict();
            if (lsi != null) {
                // Strong mode writes the index directly; otherwise only the stream left by an
                // earlier compact() is copied, and nothing is written if there is none.
                if (Type1Config.isStrong()) {
                    lsi.writeIndex(subrs);
                } else {
                    MemoryStream lsiStream = lsi.getSubrStream();
                    if (lsiStream != null) {
                        lsiStream.writeTo(subrs);
                    }
                }

                // The subroutine offset is measured from the private dict's startPosition, and the
                // command is written at its endPosition.
                byte[] lsiData = CharStringEncoder.encodeCommand(19, pdsOffSize, subSize - privateDict.startPosition);
                subrs.replaceBytes(lsiData, 0, privateDict.endPosition, lsiData.length);
            }
        }
    }

    /**
     * The private dict data goes after a header of 3 bytes (two-byte count and offSize) plus two
     * offsets of indexOffSize bytes each. With indexOffSize 4 that header is 11 bytes.
     * pdDataOffset then skips the command 18 entry itself: its operator plus two operands of
     * encodedLength(offSize) bytes.
     */
    static void writePrivateDict(MemoryStream fdArray, PrivateDict privateDict, int offSize, int indexOffSize) throws EOFException
    {
        // the private dict data follows the single-entry index header
        int pdStart = fdArray.size() + (3 + indexOffSize + indexOffSize);
        int pdDataOffset;
        int pdDataSize;
        if (privateDict != null) {
            MemoryStream pd = new MemoryStream();

            privateDict.writeSubrsOffset(pd, offSize);

            // Taken before local subroutines are appended to pd, so the size in command 18 covers
            // only what writeSubrsOffset wrote.
            pdDataSize = pd.size();

            LocalSubrIndex lsi = privateDict.getPrivateDict();

            if (lsi != null) {
                if (Type1Config.isStrong()) {
                    lsi.writeIndex(pd);
                } else {
                    MemoryStream lsiStream = lsi.getSubrStream();
                    if (lsiStream != null) {
                        lsiStream.writeTo(pd);
                    }
                }
            }

            pdDataOffset = pdStart + CharStringEncoder.operatorSize(18) + CharStringEncoder.encodedLength(offSize) * 2;
            writeIndexEntry(fdArray, indexOffSize, CharStringEncoder.encodeCommand(18, offSize, pdDataSize, pdDataOffset));

            pd.writeTo(fdArray);
        } else {
            // Without a private dict the entry still exists, with size 0 and offset 0 and no data
            // after it.
            writeIndexEntry(fdArray, indexOffSize, CharStringEncoder.encodeCommand(18, offSize, 0, 0));
        }
    }

    /**
     * Writes count 1, the offset size, offsets 1 and 1+command.length, and then the command bytes.
     * For example, a 7-byte command gives offsets 1 and 8.
     */
    private static void writeIndexEntry(MemoryStream fdArray, int offSize, byte[] command)
    {
        fdArray.writeShort(1);
        fdArray.write(offSize);

        int fdArrayPos = 1;
        fdArray.writeInt(fdArrayPos, offSize);

        fdArrayPos += command.length;
        fdArray.writeInt(fdArrayPos, offSize);

        fdArray.write(command);
    }
}
