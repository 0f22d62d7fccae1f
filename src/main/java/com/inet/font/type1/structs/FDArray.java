/*
 * Reads a CFF font-dict index and writes a subset of it. read sizes the index at an offset, and
 * subsetDicts builds dict objects for the flagged entries only. writeSubset then emits the new
 * index, each dict's private dict and each dict's local subroutines, in three passes. Private-dict
 * positions and subroutine offsets are known only after writing, so operator 18 and 19 entries are
 * patched into already-written bytes. writePrivateDict instead builds a one-entry index holding a
 * single private-dict entry, followed by the private data and subroutines. SubFontOptions
 * compression strength chooses between rewriting subroutines from their index and copying a
 * prepared subset stream.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.SubFontOptions;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * Reader for CFF FontDict (FDArray)
 */
public class FDArray extends CFFIndex {

    /**
     * @param offset the Offset of this Index.
     * @param length the number of Bytes of this Index (if known).
     * @param dataReader the stream to read the data from.
     * @throws EOFException if stream reading fails.
     */
    private FDArray(int offset, int length, CffDataReader dataReader) throws EOFException {
        super(offset, length, dataReader);
    }

    static FDArray read(int offset, CffDataReader reader) throws EOFException {
        int length = CFFIndex.indexSize(offset, reader);
        return new FDArray(offset, length, reader);
    }

    /**
     * includedFDs must have at least getCount() entries. Kept dicts stay in their source order,
     * and topOffset records each dict's source index. For example, flags {true, false, true} give
     * two dicts with topOffset 0 and 2.
     */
    CFFFontDict[] subsetDicts(boolean[] includedFDs) throws EOFException {
        CffDataReader reader = getReader();
        int fdCount = getCount();

        int newFDCount = 0;
        for( boolean b : includedFDs ) {
            if( b ) {
                newFDCount++;
            }
        }
        CFFFontDict[] newFontDicts = new CFFFontDict[newFDCount];
        int newIndex = 0;
        for( int i = 0; i < fdCount; i++ ) {
            if( includedFDs[i] ) {
                Span fontDictDataRange = getItem(i);
                int fdDictOffset = fontDictDataRange.getStart();
                int fdDictLength = fontDictDataRange.getLength();
                CFFFontDict newFontDict = new CFFFontDict(fdDictOffset, fdDictLength, reader);
                newFontDict.topOffset = i;
                newFontDicts[newIndex++] = newFontDict;
            }
        }
        return newFontDicts;
    }

    void writeSubset(MemoryStream fontWriter, boolean[] usedFlags, int version, CFFSubsettingHandler handler) throws EOFException {
        int fdOffSize = getOffSize();
        // CFF index offsets are 1-based, so each offset is the data written so far plus 1. For
        // example, dicts of 10 and 12 bytes give offsets 1, 11 and 23.
        int lastOffset = 1;
        MemoryStream data = new MemoryStream();
        CFFFontDict[] fontdicts = handler.getFontDicts();

        int count = fontdicts.length;
        // The count comes from the handler's dicts, not from this source index, and the source
        // offset size is reused for the new offsets.
        fontWriter.writeShort(count); //count
        fontWriter.write(fdOffSize); //offsize

        for( int i = 0; i < count; i++ ) {
            CFFFontDict fontdict = fontdicts[i];
            fontWriter.writeInt(lastOffset, fdOffSize); //offset -> to the data segment
            fontdict.write(data);
            lastOffset = data.size() + 1;
        }
        fontWriter.writeInt(lastOffset, fdOffSize); //offset -> end of data
        // The data-area start is recorded before copying, so that each dict's getDataOffset can
        // locate its private-dict entry in fontWriter.
        int fdDataStart = fontWriter.size();
        data.writeTo(fontWriter);

        //write the private dicts
        for( CFFFontDict fontDict : fontdicts ) {
            CFFPrivateDict privDict = fontDict.getPrivateDict();
            //private dict encoding

            int privDictStart = fontWriter.size();
            privDict.write(fontWriter);
            int privDictLength = fontWriter.size() - privDictStart;

            //write the table entry
            byte[] privDictEntry = CFFDataWriter.encodeCommand(18, version, privDictLength, privDictStart);
            // This overwrites the dict's private-dict entry, now holding the real size and start,
            // inside the font-dict data already written above.
            fontWriter.replaceBytes(privDictEntry, 0, fdDataStart + fontDict.getDataOffset(), privDictEntry.length);
            // topLength is reused here to hold the private dict's absolute start.
            fontDict.topLength = privDictStart;
        }

        // This pass runs only after every private dict is written, so all subroutine indexes
        // follow the private dicts.
        for( CFFFontDict cffFontDict : fontdicts ) {
            CFFPrivateDict privDict = cffFontDict.privateDict;
            int subrsStart = fontWriter.size();
            CFFSubroutinesIndex subrsIndex = privDict.getSubrs();
            if( subrsIndex != null ) {
                if( SubFontOptions.isStrongCompressionStrength() ) {
                    subrsIndex.writeIndex(fontWriter);
                } else {
                    MemoryStream subrsStream = subrsIndex.getSubsetStream();
                    if( subrsStream != null ) {
                        subrsStream.writeTo(fontWriter);
                    }
                }
                //write the increased subrs start offset to the private dict
                byte[] subrsEntry = CFFDataWriter.encodeCommand(19, version, subrsStart - privDict.dictStart);
                // The subroutine offset is relative to the private dict's dictStart. For example,
                // dictStart 500 and subrsStart 620 give 120, which is written at dictEnd.
                fontWriter.replaceBytes(subrsEntry, 0, privDict.dictEnd, subrsEntry.length);
            }
        }
    }

    static void writePrivateDict(MemoryStream tempStream, CFFPrivateDict privateDict, int version, int fdOffSize) throws EOFException {
        // The offset skips the header of the one-entry index: 2 count bytes, 1 offSize byte and
        // two offsets of fdOffSize bytes each. With fdOffSize 1, that is 5 bytes.
        int privDictStart = tempStream.size() + (3 + fdOffSize + fdOffSize);
        if( privateDict != null ) {
            MemoryStream privData = new MemoryStream();
            privateDict.writeAt(privData, version);
            //now we write the subrossst at the end of the private dict:
            int privDataLength = privData.size();
            int subrsStart = 0;
            //rewrite the subroutines
            CFFSubroutinesIndex subrsIndex = privateDict.getSubrs();

            if( subrsIndex != null ) {
                if( SubFontOptions.isStrongCompressionStrength() ) {
                    subrsIndex.writeIndex(privData);
                } else {
                    MemoryStream subrsStream = subrsIndex.getSubsetStream();
                    if( subrsStream != null ) {
                        subrsStream.writeTo(privData);
                    }
                }
            }

            //write the data to the stream
            int realStart = privDictStart + CFFDataWriter.getOperatorLength(18) + CFFDataWriter.getEncodedSize(version) * 2;
            // realStart also skips the operator-18 entry itself, meaning its operator plus two
            // operands, so the start points at the private data that follows it.
            byte[] len = CFFDataWriter.encodeCommand(18, version, privDataLength, realStart);
            writeIndexEntry(tempStream, fdOffSize, len);
            privData.writeTo(tempStream);
        } else {
            // Without a private dict, an entry with zero size and zero offset is written.
            byte[] len = CFFDataWriter.encodeCommand(18, version, 0, 0);
            writeIndexEntry(tempStream, fdOffSize, len);
        }

    }

    /**
     * Writes an index with count 1 and offsets 1 and 1+len.length, then the entry bytes.
     */
    private static void writeIndexEntry(MemoryStream tempStream, int fdOffSize, byte[] len) {
        tempStream.writeShort(1); //count
        tempStream.write(fdOffSize); //offsize
        int lastOffset = 1;
        tempStream.writeInt(lastOffset, fdOffSize); // first offset
        tempStream.writeInt(lastOffset + len.length, fdOffSize); // second offset
        tempStream.write(len);
    }
}
