package com.inet.font.type1.structs;

import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.AffineTransform;
import java.io.EOFException;
import java.util.List;

/**
 * CFFTopDict includes meta-data information about a type-1C font.
 */
public class CFFTopDict extends CFFDict implements CFFSubrsIndexHolder
{
    private int charstringType = 2;

    private CFFCodeIndex charStrings;

    private CFFPrivateDict privateDict;

    private CFFCharSet charset;

    private FontDictSelector fdSelector;

    private boolean isCid;

    private int reservedSize;

    private int writePos;

    private int encodingOffset = -1;

    private int charsetOffset = -1;

    private int charStringsOffset = -1;

    private int fdSelectOffset = -1;

    private int privateSize = -1;

    private int privateOffset = -1;

    private int fdArrayOffset = -1;

    private int offSize;

    private int offsetEntrySize;

    CFFTopDict( int offset, int length, CffDataReader dataReader ) {
        super( offset, length, dataReader );
        // The width used for offset operands is chosen from the total font length, so that every
        // later patched offset fits into the reserved space.
        offSize = CFFDataWriter.getEncodingType( dataReader.getLength() );
        offsetEntrySize = CFFDataWriter.getEncodedSize( offSize );
    }

    boolean isCid() {
        return isCid;
    }

    int getFdArrayOffset() {
        return fdArrayOffset;
    }

    int getFdSelectOffset() {
        return fdSelectOffset;
    }

    CFFCodeIndex getCharStrings() {
        return charStrings;
    }

    /**
     * Rewrites the TopDICT for the subset font: <br>
     * - Entries that are not needed are dropped. <br>
     * - The string IDs of the Notice and Weight entries are remapped to the new string index. <br>
     * - For non-CID fonts a ROS entry is added. <br>
     * - Space is reserved for the offset entries that are written later by writeSubsetEntries. <br>
     * Note: the TopDICT dictionary size equals to the sum the size of each entry in the dictionary. The size of each
     * entry is composed of na operator and its operands.
     *
     * @param stringIndex The old CFF string index.
     * @return the rewritten TopDICT data
     * @throws EOFException
     */
    MemoryStream rewrite( CFFStringIndex stringIndex ) throws EOFException {
        CffDataReader reader = getReader();
        int off = getOffset();
        int entryDictLength = getLength();
        int startOffset = off;
        int endOffest = startOffset + entryDictLength;
        reader.seek( off );
        int prevPtr = startOffset;
        // The CID flag must be known before the loop, because it decides whether an ROS entry is
        // added and which operators are allowed.
        readCidFlag();
        MemoryStream out = new MemoryStream();
        boolean writeDefaultRegisteryOrdering = !isCid();

        if( writeDefaultRegisteryOrdering ) {
            int registry = stringIndex.getOrAddId( "Adobe" );
            int ordering = stringIndex.getOrAddId( "Identity" );
            // ROS
            byte[] bytes = CFFDataWriter.encodeCommand( 1030, offSize, registry, ordering, 0 );
            out.write( bytes );
            clearStack();
        }
        int reservedSpace = 0;
        while( prevPtr < endOffest ) {
            int currPtr = prevPtr;
            int currentOperator = decodeData( endOffest );
            prevPtr = reader.getPosition();

            // Operators without a case are dropped from the subset TopDICT.
            switch( currentOperator ) {
                case 1: // Notice
                case 4: // Weight
                    if( writeDefaultRegisteryOrdering ) {
                        // get the SID ID
                        int sid = ((int)getDouble( 0 ));

                        // check if the entry is standard sid
                        if( stringIndex.isStandard( sid ) ) {
                            // Standard SIDs are not stored in the string INDEX, so the entry is
                            // copied unchanged.
                            out.write( reader.getData(), currPtr, prevPtr - currPtr );
                        }

                        // get actual string from the sid and
                        // write it to the new dictionary
                        else {
                            String txt = stringIndex.getString( sid );

                            // compute the new sid and add it to the
                            // new dictionary
                            int newId = stringIndex.getOrAddId( txt );
                            byte[] bytes = CFFDataWriter.encodeCommand( currentOperator, offSize, newId );
                            out.write( bytes );
                        }
                    } else {
                        out.write( reader.getData(), currPtr, prevPtr - currPtr );
                    }
                    break;

                // Offset-bearing entries are not copied. Their space is reserved and filled in
                // writeSubsetEntries once the new offsets are known.
                case 15: // charset
                    this.charsetOffset = ((int)getDouble( 0 ));
                    // reserve space, the entry is written later
                    reservedSpace += (offsetEntrySize + CFFDataWriter.getOperatorLength( currentOperator ));
                    break;

                // No space is reserved for the Private entry here, because a non-CID font gets
                // FDSelect/FDArray space added after the loop.
                case 18: // Private
                    if( isCid ) {
                        throw new IllegalStateException( "Private dict entry in CID font found" );
                    }
                    this.privateOffset = ((int)getDouble( 0 ));
                    if( privateOffset != 0 ) {
                        this.privateSize = ((int)getDouble( 1 ));
                        privateDict = new CFFPrivateDict( privateSize, privateOffset, reader );
                    }
                    break;

                case 16: // Encoding
                    if( isCid ) {
                        throw new IllegalStateException( "Encoding entry in CID font found" );
                    }
                    encodingOffset = ((int)getDouble( 0 ));
                    break;

                case 17: // CharStrings
                    this.charStringsOffset = ((int)getDouble( 0 ));
                    int charStringsIndexLength = CFFIndex.indexSize( charStringsOffset, reader );
                    charStrings = new CFFCodeIndex( charStringsOffset, charStringsIndexLength, getReader() );
                    reservedSpace += (offsetEntrySize + CFFDataWriter.getOperatorLength( currentOperator ));
                    break;
                case 1030: // ROS
                    if( !isCid ) {
                        throw new IllegalStateException( "cid font was not identified" );
                    }
                    if( getStackSize() < 3 ) {
                        throw new IllegalStateException( "invalid stack size for ros command " + getStackSize() );
                    }
                    // keep the ROS entry as is
                    out.write( reader.getData(), currPtr, prevPtr - currPtr );
                    break;

                case 1036: // FDArray
                    fdArrayOffset = ((int)getDouble( 0 ));
                    reservedSpace += (offsetEntrySize + CFFDataWriter.getOperatorLength( currentOperator ));
                    break;

                case 1037: // FDSelect
                    fdSelectOffset = ((int)getDouble( 0 ));
                    reservedSpace += (offsetEntrySize + CFFDataWriter.getOperatorLength( currentOperator ));
                    break;

                case 19: // Subrs
                    // Local subrs should only be found in private dicts.
                    throw new IllegalStateException( "unexpected lsubroutine operator in Top Dictionary" );

                case 1007: // FontMatrix
                    if( getStackSize() == 4 ) {
                        // These transforms are built only for their side effects on argument
                        // reading; the matrix entry itself is copied unchanged.
                        new AffineTransform( getDouble( 0 ), getDouble( 1 ), getDouble( 2 ), getDouble( 3 ), 0, 0 );
                    } else {
                        new AffineTransform( getDouble( 0 ), getDouble( 1 ), getDouble( 2 ), getDouble( 3 ), getDouble( 4 ), getDouble( 5 ) );
                    }
                    out.write( reader.getData(), currPtr, prevPtr - currPtr );
                    break;
                case 1006: // CharstringType
                    charstringType = ((int)getDouble( 0 ));
                    if( charstringType != 2 ) {
                        LogManager.getApplicationLogger().warn( "charstring type is not 2: " + charstringType );
                    }
                    out.write( reader.getData(), currPtr, prevPtr - currPtr );
                    break;
                case 5: // FontBBox
                    out.write( reader.getData(), currPtr, prevPtr - currPtr );
                    break;
            }
            clearStack();
        }
        if( charStringsOffset == -1 ) {
            throw new IllegalStateException( "CharString INDEX is not found" );
        }
        /*
         * Add the reserved charset place if none already present
         */
        if( charsetOffset == -1 ) {
            if( isCid ) {
                throw new IllegalStateException( "CharSer must be defined for CID font" );
            }
            reservedSpace += (offsetEntrySize + CFFDataWriter.getOperatorLength( 15 ));
        }
        /*-------------------------------------------------
        | Add the reserved space for FDSelect and FDArray
        |-------------------------------------------------*/
        if( writeDefaultRegisteryOrdering ) {
            // Non-CID fonts are converted into CID-keyed fonts, so room for FDSelect and FDArray
            // entries is always reserved.
            reservedSpace += (((offsetEntrySize + CFFDataWriter.getOperatorLength( 1037 ))) + ((offsetEntrySize + CFFDataWriter.getOperatorLength( 1036 ))));
        }
        if( fdArrayOffset == -1 && isCid ) {
            throw new IllegalStateException( "FDArray must be defined for CID font" );
        }

        // The reserved area starts at this size, and writeSubsetEntries patches the entries from
        // here in sequence.
        this.reservedSize = out.size();
        // reserve space for the offset entries
        for( int i = 0; i < reservedSpace; i++ ) {
            out.write( 0 );
        }
        return out;
    }

    /**
     * write initially reserved space for index and SID entry. also constructs and adds index for FDSelect (if any)
     * entry and write FDArray structure.
     *
     * @throws EOFException
     */
    void writeSubsetEntries( MemoryStream out, boolean[] usedCharCodes, int charStringPosition, int newStringIndexLength, CFFSubsettingHandler subsettingHandler )
            throws EOFException {

        FDArray fdArray = null;
        // Patch order is CharStrings, then charset, then FDSelect, then FDArray. The entries
        // written must total no more than reservedSpace, or later data is overwritten.
        byte[] bytes = CFFDataWriter.encodeCommand( 17, offSize, charStringPosition );

        // The patch position is the TopDICT data offset in the output plus the bytes already
        // written before the reserved zeros.
        writePos = reservedSize + newStringIndexLength;
        out.replaceBytes( bytes, 0, writePos, bytes.length );
        writePos = writePos + bytes.length;
        int charStringsCount = charStrings.getCount();
        // The charset is appended at the current end of the output, so this position is captured
        // before writing it.
        int charsetPosition = out.size();
        bytes = CFFDataWriter.encodeCommand( 15, offSize, charsetPosition );

        if( charsetOffset != -1 ) {
            // Predefined charsets 0, 1 and 2 are logged and replaced by an identity charset for
            // the used glyphs, written at the position the entry points to.
            if( charsetOffset == 0 || charsetOffset == 1 || charsetOffset == 2 ) {
                LogManager.getApplicationLogger().warn( "charset of type " + charsetOffset + " in otf font is not supported" );
                CFFCharSet.writeIdentityCharSet( out, subsettingHandler.getUsedGlyphs() );
            } else {
                List<Character> usedGlyphs = subsettingHandler.getUsedGlyphs();

                if( isCid ) {
                    charset = CFFCharSet.parseCharSet( charsetOffset, charStringsCount, getReader() );
                    charset.writeSubsetRanges( out, usedCharCodes );
                } else {
                    CFFCharSet.writeIdentityCharSet( out, usedGlyphs );
                }
            }
        } else {
            // write the charset for the used glyphs
            CFFCharSet.writeIdentityCharSet( out, subsettingHandler.getUsedGlyphs() );
        }

        out.replaceBytes( bytes, 0, writePos, bytes.length );
        writePos = writePos + bytes.length;

        /*-------------------------------------------------
         * write FDSelect and FDArray
        |-------------------------------------------------*/
        int fdSelectPos = out.size();
        bytes = null;

        if( fdArrayOffset != -1 ) {
            fdArray = FDArray.read( fdArrayOffset, getReader() );

            if( fdSelectOffset == -1 ) {
                throw new IllegalStateException( "fd select is not defined in CID font" );
            }

            int fontDictCount = fdArray != null ? fdArray.getCount() : 0;

            fdSelector = new FontDictSelector( fdSelectOffset, 0, getReader(), charStringsCount, fontDictCount );

            fdSelector.writeFdSelect( out, usedCharCodes );
            bytes = CFFDataWriter.encodeCommand( 1037, offSize, fdSelectPos );

            out.replaceBytes( bytes, 0, writePos, bytes.length );
            writePos = writePos + bytes.length;

            int fdArrayPos = out.size();

            fdArray.writeSubset( out, fdSelector.getUsedFdFlags(), offSize, subsettingHandler );

            bytes = CFFDataWriter.encodeCommand( 1036, offSize, fdArrayPos );

            out.replaceBytes( bytes, 0, writePos, bytes.length );
            writePos = writePos + bytes.length;
        } else if( subsettingHandler.isSingleFontDict() ) {
            FontDictSelector.writeDefaultFdSelect( out, subsettingHandler.getUsedGlyphs().size() );
            bytes = CFFDataWriter.encodeCommand( 1037, offSize, fdSelectPos );

            out.replaceBytes( bytes, 0, writePos, bytes.length );
            writePos = writePos + bytes.length;
            int fdArrayPos = out.size();
            fdArray = null;
            // Name index 4 is passed when building the single font dict.
            int nameIndex = 4;
            FDArray.writePrivateDict( out, privateDict, offSize, nameIndex );

            bytes = CFFDataWriter.encodeCommand( 1036, offSize, fdArrayPos );

            out.replaceBytes( bytes, 0, writePos, bytes.length );
            writePos = writePos + bytes.length;
        } else if( privateDict != null ) {
            int privateDictOffest = out.size();
            privateDict.write( out );
            int privateDictSize = out.size() - privateDictOffest;

            bytes = CFFDataWriter.encodeCommand( 18, offSize, privateDictSize, privateDictOffest );
            out.replaceBytes( bytes, 0, writePos, bytes.length );
            writePos = writePos + bytes.length;
        }

    }

    CFFPrivateDict getPrivateDict() {
        return privateDict;
    }

    /**
     * determine whether a font represents a non-CID or a CID font based on whether the top DICT data starts with a
     * ROS entry
     * 
     * @throws EOFException
     */
    private void readCidFlag() throws EOFException {
        CffDataReader reader = getReader();
        // endPos is a length, not a position; the absolute end is computed below.
        final int endPos = getLength();
        final int startPosition = getOffset();
        final int sp = reader.getPosition();
        int endPosition = startPosition + endPos;
        reader.seek( startPosition );
        int opratorId = decodeData( endPosition );
        if( opratorId == 1030 ) { // ROS
            this.isCid = true;
        }
        // The reader position is restored, so calling this has no lasting effect on the reader.
        reader.seek( sp ); // restore the previous position.
        clearStack();
    }

    @Override
    public CFFSubroutinesIndex getSubrsIndex() throws EOFException {
        if( privateDict != null ) {
            return privateDict.getSubrs();
        }
        return null;
    }

    CFFCharSet getCharset() {
        return charset;
    }
}
