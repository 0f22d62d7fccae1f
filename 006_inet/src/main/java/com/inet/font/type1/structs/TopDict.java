/*
 * Parses the top dictionary and rebuilds it for the subset. rebuildTopDict copies some operators
 * unchanged and records the offsets of charset, charstrings, private dict, FDArray and FDSelect.
 * For a non-CID font it writes an ROS command first so the output is CID-keyed, and it ends the
 * dict with zero bytes reserved for offset commands. writeTopDictData, which must run afterwards,
 * appends charset, FDSelect and FDArray or private data to the trailer. It then overwrites the
 * reserved zeros in order with commands that point at that data.
 */
package com.inet.font.type1.structs;

import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.AffineTransform;
import java.io.EOFException;
import java.util.List;

public class TopDict extends CharStringBase implements SubrSource
{
    /**
     * Defaults to 2 and is replaced by operator 1006's operand.
     */
    private int charStringType = 2;

    private CffIndexBuilder charStrings;

    private PrivateDict privateDict;

    private CharsetRanges charset;

    private Type1FDSelect fdSelect;

    private boolean isCid;

    /**
     * Size of the rebuilt dict before the reserved zero bytes, where the first patched command
     * goes.
     */
    private int bodyOffset;

    /**
     * Position of the next reserved byte to overwrite; each patched command advances it by its own
     * length.
     */
    private int writePos;

    /**
     * For this and the offset fields below, -1 means the operator was not seen.
     */
    private int encodingOffset = -1;

    private int charsetId = -1;

    private int charStringsOffset = -1;

    private int fdSelectOffset = -1;

    private int privateOffset = -1;

    private int privateSize = -1;

    private int fdArrayOffset = -1;

    /**
     * Number format chosen from the whole source buffer's size, so any offset into it can be
     * encoded; offSizeBytes is its encoded length, used when reserving space.
     */
    private int offSize;

    private int offSizeBytes;

    TopDict(int startPosition, int endPosition, DataBuffer2 dr)
    {
        super(startPosition, endPosition, dr);
        this.offSize = CharStringEncoder.numberFormat(dr.size());
        this.offSizeBytes = CharStringEncoder.encodedLength(this.offSize);
    }

    boolean isCidFont() {
        return this.isCid;
    }

    int getFdArrayOffset() {
        return this.fdArrayOffset;
    }

    int getFdSelectOffset() {
        return this.fdSelectOffset;
    }

    CffIndexBuilder getCharStrings() {
        return this.charStrings;
    }

    MemoryStream rebuildTopDict(StringIndex stringIndex)
            throws EOFException
    {
        int currentStart;
        DataBuffer2 dr = getDataBuffer();
        int pos = getOffset();
        int endPos = pos + getLength();
        dr.seek(pos);
        currentStart = pos;
        int currentEnd = endPos;

        parseCidFlag();

        MemoryStream topDict = new MemoryStream();
        // A font without ROS gets an ROS command with strings "Adobe" and "Identity" and
        // supplement 0. Its string ids must then be re-registered in the output string index.
        boolean addRos = !isCidFont();
        if (addRos) {
            int regAdobeId = stringIndex.addString("Adobe");
            int orderingIdentityId = stringIndex.addString("Identity");
            topDict.write( CharStringEncoder.encodeCommand(0x0406, this.offSize, regAdobeId, orderingIdentityId, 0));

            clearOperands();
        }

        // Counts the zero bytes to reserve: one operator plus one operand of offSizeBytes for each
        // command patched later.
        int entrySize = 0;
        while (currentStart < currentEnd) {
            DataBuffer2 recordDr = dr;
            int startPos = currentStart;

            int opcode = decodeTo(currentEnd);

            currentStart = dr.getPosition();
            switch (opcode)
            {
                case 1:
                case 4:
                    if (addRos) {
                        int id = (int)getOperand(0);

                        boolean isStdString = stringIndex.isStandard(id);
                        // Standard string ids need no entry in the string index, so the original
                        // bytes are copied; any other string is added again and encoded with its
                        // new id.
                        if (isStdString) {
                            topDict.write(recordDr.getBuffer(), startPos, currentStart - startPos);
                        } else {
                            String data = stringIndex.getString(id);
                            int newId = stringIndex.addString(data);
                            topDict.write(CharStringEncoder.encodeCommand(opcode, this.offSize, newId));
                        }
                    } else {
                        topDict.write(recordDr.getBuffer(), startPos, currentStart - startPos);
                    }
                    break;
                case 5:
                    topDict.write(recordDr.getBuffer(), startPos, currentStart - startPos);
                break;
                // Not copied: the charset command is rewritten later, so only its space is
                // reserved.
                case 15:
                    this.charsetId = (int)getOperand(0);
                    entrySize += CharStringEncoder.operatorSize(opcode) + this.offSizeBytes;

                    break;
                case 1006:
                    this.charStringType = (int)getOperand(0);
                    if (this.charStringType != 2) {
                        LogManager.getApplicationLogger().warn("charstring type is not 2: " + charStringType);
                    }
                    topDict.write(recordDr.getBuffer(), startPos, currentStart - startPos);
                    break;

                case 1007:
                    if (getOperandCount() == 4) {
                        AffineTransform at = new AffineTransform(getOperand(0), getOperand(1),
                                getOperand(2), getOperand(3), 0, 0);
                    } else {
                        AffineTransform at = new AffineTransform(getOperand(0), getOperand(1),
                                getOperand(2), getOperand(3), getOperand(4), getOperand(5));
                    }
                    topDict.write(recordDr.getBuffer(), startPos, currentStart - startPos);
                    break;
                case 18:
                    if (isCid) {
                        throw new IllegalStateException("Private dict entry in CID font found");
                    }
                    // Not copied and not reserved; a size of 0 leaves privateDict null.
                    this.privateSize = (int)getOperand(0);
                    if (this.privateSize != 0) {
                        this.privateOffset = (int)getOperand(1);
                        this.privateDict = new PrivateDict(this.privateOffset, this.privateSize, dr);
                    }
                    break;
                case 17:
                    this.charStringsOffset = (int)getOperand(0);
                    // Measures the charstrings index at the recorded offset; its bytes are written
                    // later, so the command is not copied.
                    int size = Index.indexSize(this.charStringsOffset, dr);

                    this.charStrings = new CffIndexBuilder(this.charStringsOffset, size, getDataBuffer());
                    entrySize += CharStringEncoder.operatorSize(opcode) + this.offSizeBytes;

                    break;
                case 16:
                    if (isCid) {
                        throw new IllegalStateException("Encoding entry in CID font found");
                    }
                    this.encodingOffset = (int)getOperand(0);
                    break;
                case 1030:
                    if (!isCid) {
                        throw new IllegalStateException("cid font was not identified");
                    }
                    // A CID font's own ROS is copied only if it has at least 3 operands.
                    if (getOperandCount() >= 3) {

                        topDict.write(recordDr.getBuffer(), startPos, currentStart - startPos);
                    } else {
                        throw new IllegalStateException("invalid stack size for ros command " + getOperandCount());
                    }
                    break;
                case 1036:
                    this.fdArrayOffset = (int)getOperand(0);
                    entrySize += CharStringEncoder.operatorSize(opcode) + this.offSizeBytes;

                    break;
                case 1037:
                    this.fdSelectOffset = (int)getOperand(0);
                    entrySize += CharStringEncoder.operatorSize(opcode) + this.offSizeBytes;

                    break;
                case 19:
                    throw new IllegalStateException("unexpected lsubroutine operator in Top Dictionary");
                default:
                    break;
            }

            clearOperands();
        }

        if (this.charStringsOffset == -1) {
            throw new IllegalStateException("CharString INDEX is not found");
        }

        // Space is reserved even without a charset operator, because writeTopDictData always
        // writes a charset command.
        if (this.charsetId == -1) {
            if (isCid) {
                throw new IllegalStateException("CharSer must be defined for CID font");
            }

            entrySize += CharStringEncoder.operatorSize(0x000F) + this.offSizeBytes;
        }

        // A converted font gets FDSelect and FDArray commands it did not have. For example, with
        // charstrings and charset present it reserves four commands: 17, 15, 1037 and 1036.
        if (addRos) {
            entrySize += CharStringEncoder.operatorSize(1037) + this.offSizeBytes;
            entrySize += CharStringEncoder.operatorSize(1036) + this.offSizeBytes;
        }

        if ((this.fdArrayOffset == -1) && (isCid)) {
            throw new IllegalStateException("FDArray must be defined for CID font");
        }

        this.bodyOffset = topDict.size();

        for (int i = 0; i < entrySize; i++) {
            topDict.write(0);
        }

        return topDict;
    }

    /**
     * dataOffset is where the rebuilt dict sits in trailerStream, so bodyOffset + dataOffset is
     * the first reserved byte. The commands must fit in the bytes rebuildTopDict reserved.
     */
    void writeTopDictData(MemoryStream trailerStream, boolean[] hits, int charStringStart, int dataOffset, FontSubsetter ss) throws EOFException
    {

        PrivateDict subrs = null;
        int endPos;
        byte[] entryData2 = CharStringEncoder.encodeCommand(17, this.offSize, charStringStart);
        this.writePos = (this.bodyOffset + dataOffset);
        trailerStream.replaceBytes(entryData2, 0, this.writePos, entryData2.length);
        this.writePos += entryData2.length;

        int charStringsCount = this.charStrings.getCount();

        endPos = trailerStream.size();
        // Encoded before the charset data is appended, so the current size is the charset's
        // offset.
        byte[] bytes = CharStringEncoder.encodeCommand(15, this.offSize, endPos);
        if (this.charsetId != -1) {
            // Predefined charsets 0 to 2 are logged and replaced by the charset of the selected
            // glyphs, written at the patched charset offset.
            if ((this.charsetId == 0) || (this.charsetId == 1) || (this.charsetId == 2)) {
                LogManager.getApplicationLogger().warn("charset of type " + this.charsetId + " in otf font is not supported");
                CharsetRanges.writeRangesFromList(trailerStream, ss.getSelectedChars());
            } else {
                List selected = ss.getSelectedChars();
                // A CID font with its own charset keeps the source ranges, filtered by hits;
                // otherwise the ranges come from the selected glyph list.
                if (isCid) {
                    this.charset = CharsetRanges.create(this.charsetId, charStringsCount, getDataBuffer());
                    this.charset.writeRangesFromFlags(trailerStream, hits);
                } else {
                    CharsetRanges.writeRangesFromList(trailerStream, selected);
                }
            }
        } else {
            CharsetRanges.writeRangesFromList(trailerStream, ss.getSelectedChars());
        }

        trailerStream.replaceBytes(bytes, 0, this.writePos, bytes.length);
        this.writePos += bytes.length;

        int fdSelectPos = trailerStream.size();

        // CID path: FDSelect is rebuilt from hits, and only the font dicts it reports as used go
        // into the FDArray. The FDArray offset endPos is taken before CidSubrIndex writes it.
        if (this.fdArrayOffset != -1) {
            CidSubrIndex fdArrayIdx = CidSubrIndex.create(this.fdArrayOffset, getDataBuffer());

            if (this.fdSelectOffset == -1) {
                throw new IllegalStateException("fd select is not defined in CID font");
            }
            int subFontCount = fdArrayIdx != null ? fdArrayIdx.readCount() : 0;
            this.fdSelect = new Type1FDSelect(this.fdSelectOffset, 0, getDataBuffer(), charStringsCount, subFontCount);
            this.fdSelect.writeFDSelect(trailerStream, hits);
            bytes = CharStringEncoder.encodeCommand(1037, this.offSize, fdSelectPos);

            trailerStream.replaceBytes(bytes, 0, this.writePos, bytes.length);
            this.writePos += bytes.length;
            endPos = trailerStream.size();
            fdArrayIdx.writeCharStrings(trailerStream, this.fdSelect.getUsedFds(), this.offSize, ss);

            bytes = CharStringEncoder.encodeCommand(1036, this.offSize, endPos);
            trailerStream.replaceBytes(bytes, 0, this.writePos, bytes.length);
            this.writePos += bytes.length;
        } else if (ss.usesGlobalEncoding()) {
            Type1FDSelect.writeSingleRangeFDSelect(trailerStream, ss.getSelectedChars().size());
            bytes = CharStringEncoder.encodeCommand(1037, this.offSize, fdSelectPos);
            trailerStream.replaceBytes(bytes, 0, this.writePos, bytes.length);
            this.writePos += bytes.length;

            int fdArrayOffSize = 4;
            endPos = trailerStream.size();

            CidSubrIndex.writePrivateDict(trailerStream, this.privateDict, this.offSize, fdArrayOffSize);
            bytes = CharStringEncoder.encodeCommand(1036, this.offSize, endPos);
            trailerStream.replaceBytes(bytes, 0, this.writePos, bytes.length);
            this.writePos += bytes.length;
        } else if (this.privateDict != null) {
            endPos = trailerStream.size();
            this.privateDict.writeSubrs(trailerStream);
            int length = trailerStream.size() - endPos;

            bytes = CharStringEncoder.encodeCommand(18, this.offSize, length, endPos);

            trailerStream.replaceBytes(bytes, 0, this.writePos, bytes.length);
            this.writePos += bytes.length;
        }
    }

    PrivateDict getPrivateDict() {
        return this.privateDict;
    }

    /**
     * Decodes only the first operator: the font counts as CID only if it is 1030. The read
     * position and operands are then restored so the caller's parse is unaffected.
     */
    private void parseCidFlag() throws EOFException
    {
        DataBuffer2 dataReader = getDataBuffer();
        int currentPos = dataReader.getPosition();

        int endPos = getOffset() + getLength();
        dataReader.seek(getOffset());
        int opCode = decodeTo(endPos);

        if (opCode == 1030) {
            this.isCid = true;
        }

        dataReader.seek(currentPos);
        clearOperands();
    }

    @Override
    public LocalSubrIndex getPrivateSubrs() throws EOFException
    {
        LocalSubrIndex subrIndex = null;
        if (this.privateDict != null) {
            subrIndex = this.privateDict.getPrivateDict();
        }
        return subrIndex;
    }
}
