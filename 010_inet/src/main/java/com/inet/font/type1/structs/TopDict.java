package com.inet.font.type1.structs;

import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.AffineTransform;
import java.io.EOFException;

/**
 * Parses a CFF Top DICT, rebuilds it for a subset font and writes the tables it points to.
 * rebuildTopDict copies the operators it keeps and adds an ROS entry to turn a non-CID font into a
 * CID font. It also records the source offsets of charset, CharStrings, Private, FDArray and
 * FDSelect and reserves zero bytes for their new entries. writeSubsetData must follow: it appends
 * charset, FDSelect and FDArray or private data to the output and writes the matching operators
 * into the reserved bytes. Parsing relies on readOp, operand and clearStack from CharStringBase,
 * which share the reader's position.
 */
public class TopDict extends CharStringBase implements SubrSource
{
    private int charstringType = 2;
    /**
     * An offset of -1 marks an operator that was not found in the source dict.
     */
    private int encodingOffset = -1;
    private int charsetOffset = -1;
    private int charStringsOffset = -1;
    private int fdSelectOffset = -1;
    private int privateSize = -1;
    private int privateOffset = -1;
    private int fdArrayOffset = -1;

    private CffIndex     charStrings ;
    private CharStringsBlock privateDict;
    private GlyphRangeWriter charset;
    /**
     * Position in the rebuilt dict stream where the reserved zero bytes start.
     */
    private int headerOperatorUsedSize;
    /**
     * Output position of the next operator to patch in writeSubsetData.
     */
    private int         writePos;
    private int offsetSize; 
    private int operandSize;
    private boolean       _cid;
    private FDSelect fdSelect;
    private int charStringCount;
    
    TopDict( int offset, int len, CffDataReader reader)
    {
        super(offset, len , reader);
        // offsetSize is chosen from the reader's total size. operandSize is the byte length of one
        // operand in that encoding and is used when reserving space.
        offsetSize = CharStringEncoder.getEncodingType( reader.size() );   
        operandSize = CharStringEncoder.getTypeSize( offsetSize );
    }

    boolean isCid()
    {
        return _cid;
    }
    
    int getFdArrayOffset()
    {
        return this.fdArrayOffset;
    }
    
    int getFdSelectOffset()
    {
        return this.fdSelectOffset;
    }
    
    CffIndex getCharStrings()
    {
        return charStrings;
    }
    
    MemoryStream rebuildTopDict( StringIndex stringIndex ) throws EOFException
    {
        CffDataReader reader =getReader();
        int start = getOffset();
        int end = start + getLength();

        reader.seek(start);
        int pos = start;

        detectCid();
        
        MemoryStream ms = new MemoryStream();
        // a non-CID font gets an ROS entry and becomes a CID font
        boolean rosAdded = !this.isCid();
        // The ROS entry goes first, with registry and ordering strings added to stringIndex and
        // supplement 0.
        if( rosAdded )
        {
            int rosSidGa = stringIndex.addString("Adobe");
            int rosSidF  = stringIndex.addString("Identity");
            int rosHybrid = 0;
            int hybridOperator = 1030;
            byte[] rosValue = CharStringEncoder.encodeCommand( hybridOperator, offsetSize, rosSidGa, rosSidF, rosHybrid);
            ms.write( rosValue );
            this.clearStack();
        }
        int headerSize = 0;
        
        while ( pos < end )
        {
            int pos_last = pos;
            // readOp leaves the operands on the stack and the reader after the operator, so
            // pos_last to pos spans the whole entry and a kept entry is copied byte for byte.
            int type = readOp(end);
            
            pos = reader.getPosition();
            int len = pos - pos_last;
            switch (type)
            {
                case 1: // Notice
                    // When converting, a standard SID is copied as is. A custom SID is looked up,
                    // added again, and the entry re-encoded with the SID that addString returns.
                    if( rosAdded )
                    {
                        int sid = (int)this.operand(0);
                        if( stringIndex.isStandard( sid ))
                        {
                            ms.write( reader.getBuffer(),  pos_last, len);
                        }
                        else
                        {
                            String str= stringIndex.getString(sid);    
                            int idx= stringIndex.addString(str);
                            byte[] ss = CharStringEncoder.encodeCommand( 1 , offsetSize, idx);
                            ms.write( ss );
                        }
                    }
                    else
                    {
                        ms.write( reader.getBuffer(),  pos_last, len);
                    }
                    break;

                case 4: // Weight
                    if( rosAdded )
                    {
                        int sid = (int)this.operand(0);
                        if( stringIndex.isStandard( sid ))
                        {
                            ms.write( reader.getBuffer(),  pos_last, len);
                        }
                        else
                        {
                            String str= stringIndex.getString(sid);    
                            int idx= stringIndex.addString(str);
                            byte[] ss = CharStringEncoder.encodeCommand( 4 , offsetSize, idx);
                            ms.write( ss );
                        }
                            
                    }
                    else
                    {
                        ms.write( reader.getBuffer(),  pos_last, len);
                    }
                    break;
                case 5: // FontBBox
                    ms.write( reader.getBuffer(),  pos_last, len);
                    break;

                case 15: // charset
                    // charset, CharStrings, FDArray and FDSelect are not copied. Their entry sizes
                    // go into headerSize so that new entries can be written later.
                    charsetOffset = (int) operand(0);
                    headerSize+= CharStringEncoder.getOperatorSize( type )+operandSize;
                break;
                    
                case 16: // Encoding
                {
                    if( this.isCid() )
                    {
                        throw new IllegalStateException( "Encoding entry in CID font found" );
                    }
                    encodingOffset = (int)operand(0);
                    ms.write( reader.getBuffer(),  pos_last, len);
                }
                    break;
                    
                case 17: // CharStrings
                    {
                        charStringsOffset = (int)this.operand(0);
                        // The CharStrings INDEX is opened from the source here, and its glyph
                        // count is kept in charStringCount.
                        int csb = IndexBlock.indexSize( charStringsOffset , reader );
                        
                        charStrings = new CffIndex(charStringsOffset, csb ,this.getReader());
                        charStringCount = charStrings.getCount();
                        headerSize+= CharStringEncoder.getOperatorSize( type )+operandSize;
                    }
                    break;

                case 18: // Private
                    if( !this.isCid() )
                    {
                        privateSize = (int)operand(0);
                        // A size of 0 means there is no private dict, and privateDict stays null.
                        if( privateSize != 0 )
                        {
                            privateOffset = (int)operand(1);
                            privateDict = new CharStringsBlock(privateOffset, privateSize, reader);
                        }
                    }
                    else
                    {
                        throw new IllegalStateException( "Private dict entry in CID font found" );
                    }
                    break;
                    
                case 19: // Subrs
                    throw new IllegalStateException( "unexpected lsubroutine operator in Top Dictionary" );

                case 1006: // CharstringType
                    this.charstringType = (int)this.operand(0);
                    if( charstringType != 2 )
                    {
                        LogManager.getApplicationLogger().warn( "charstring type is not 2: " + charstringType);
                    }
                    ms.write( reader.getBuffer(),  pos_last, len);
                break;

                case 1007: // FontMatrix
                {
                    int paramCount = getStackSize();
                    if( paramCount ==4 )
                    {
                        new AffineTransform( operand(0), operand(1), operand(2),operand(3), 0,0);
                    }
                    else
                    {
                        new AffineTransform( operand(0 ), operand(1), operand(2), operand(3),  operand(4),  operand(5) );
                    }
                    ms.write( reader.getBuffer(),  pos_last, len);
                }
                    break;

                case 1030: // ROS
                    {
                        if( !this.isCid() )
                        {
                            throw new IllegalStateException( "cid font was not identified" ); 
                        }
                        // ROS needs registry, ordering and supplement on the stack.
                        if( this.getStackSize() <3 )
                        {
                            throw new IllegalStateException( "invalid stack size for ros command " + this.getStackSize() );
                        }
                        ms.write( reader.getBuffer(),  pos_last, len);
                    }
                    break;
                    
                case 1036: // FDArray
                    {
                        this.fdArrayOffset = (int) operand(0);
                        int size = CharStringEncoder.getOperatorSize( type );   
                        headerSize+= size + operandSize;
                    }
                    break;
                    
                case 1037: // FDSelect
                    {
                        this.fdSelectOffset = (int) operand(0);
                        int size = CharStringEncoder.getOperatorSize( type );   
                        headerSize+= size + operandSize;
                    }
                    break;
                    
                // Operators not handled above are dropped from the rebuilt dict.
                default:
                    break;
            }
            
            // The stack is cleared after every entry so operands never carry over to the next
            // operator.
            this.clearStack();
        }

        if( this.charStringsOffset == -1 )
        {
            throw new IllegalStateException ( "CharString INDEX is not found" );
        }
        
        // A missing charset is allowed only for non-CID fonts, and space for a charset entry is
        // reserved anyway because writeSubsetData always writes one.
        if( charsetOffset == -1 )
        {
            if( this.isCid() )
            {
                throw new IllegalStateException ( "CharSer must be defined for CID font" );
            }
            headerSize+= CharStringEncoder.getOperatorSize( 15 )+operandSize;
        }
        // A converted font gets new FDSelect and FDArray entries, so space for both is reserved; a
        // CID font already counted its own.
        if( rosAdded )
        {
            headerSize = headerSize + ( CharStringEncoder.getOperatorSize( 1037 )+operandSize )
                    + ( CharStringEncoder.getOperatorSize( 1036 )+operandSize );
        }
        if( this.fdArrayOffset == -1 && this.isCid() )
        {
            throw new IllegalStateException ( "FDArray must be defined for CID font" );
        }
        
        // reserve space for the operators that are patched in writeSubsetData
        headerOperatorUsedSize= ms.size();
        // writeSubsetData fills these bytes, so their count must cover every operator it writes.
        for( int i = 0;i < headerSize; i++ )
        {
            ms.write( 0 );
        }
        return ms;
    }
    
    /**
     * Needs rebuildTopDict first. Each table is appended at the end of ms, and its start is
     * written into the next reserved slot at writePos, in the order CharStrings, charset,
     * FDSelect, then FDArray or Private. writePos starts at headerOperatorUsedSize plus
     * globalSubrsIndexSize, so the rebuilt dict must begin at globalSubrsIndexSize in ms.
     */
    void writeSubsetData( MemoryStream ms , boolean[] usedGlyph, int cidToGidSize, int globalSubrsIndexSize, FontSubrs fSubrs )throws EOFException
    {
        Object localIndexSize = null;
        byte[] val;
        
        // The CharStrings entry takes cidToGidSize as its offset.
        val = CharStringEncoder.encodeCommand( 17, offsetSize, cidToGidSize);
        this.writePos = this.headerOperatorUsedSize+globalSubrsIndexSize;
        ms.replaceBytes( val , 0 , writePos , val.length );
        writePos+= val.length;
        
        int charsSize = charStrings.getCount();
        // This local is the output offset of the new charset, while this.charsetOffset is the
        // source one. The command is encoded before writing, so it points at the charset's start.
        int charsetOffset = ms.size();
        val = CharStringEncoder.encodeCommand( 15, offsetSize, charsetOffset);
        if( this.charsetOffset != -1 )     
        {
            // Values 0 to 2 name predefined charsets and are not copied; a warning is logged and
            // the charset of the used glyphs is written instead.
            if( this.charsetOffset == 0 || this.charsetOffset == 1 || this.charsetOffset == 2)
            {
                LogManager.getApplicationLogger().warn( "charset of type "+this.charsetOffset + " in otf font is not supported");
                GlyphRangeWriter.writeRangesFromZero( ms, usedGlyph);
            }
            else if( this.isCid() )
            {
                this.charset = GlyphRangeWriter.create( this.charsetOffset , charsSize, getReader());
                charset.writeRanges( ms, usedGlyph);
            }
            else
            {
                GlyphRangeWriter.writeRangesFromZero( ms, usedGlyph);
            }
        }
        else
        {
            GlyphRangeWriter.writeRangesFromZero( ms, usedGlyph);
        }
        ms.replaceBytes( val , 0, writePos, val.length);
        writePos+=val.length;

        int fdSelectOffset = ms.size();
        FDSelect tempfdSelect = null;
        FDArray fdArray 	  = null;
        // A source FDArray leads to a rebuilt FDSelect for the used glyphs, followed by the
        // selected font dicts.
        if( this.fdArrayOffset !=-1 )
        {
            fdArray = FDArray.load( this.fdArrayOffset , this.getReader() );

            if( this.fdSelectOffset == -1 )
            {
                throw new IllegalStateException( "fd select is not defined in CID font" );
            }
            int fdArrCount  = (fdArray != null ? fdArray.readCount() : 0);
            this.fdSelect = tempfdSelect = new FDSelect( this.fdSelectOffset, 0,this.getReader() , charsSize, fdArrCount );
            tempfdSelect.writeSelection(ms, usedGlyph);
            
            byte[] fdSelectCmd = CharStringEncoder.encodeCommand( 1037, offsetSize, fdSelectOffset);
            ms.replaceBytes( fdSelectCmd , 0, writePos,fdSelectCmd.length );
            writePos+=fdSelectCmd.length;
            
            int fdArrayWOffset = ms.size();
            // The FDSelect selection tells writeFontDicts which dicts are used; offsetSize is
            // passed as the command mode.
            fdArray.writeFontDicts( ms, tempfdSelect.getSelection(),offsetSize, fSubrs );

            byte[] fdArrayCmd = CharStringEncoder.encodeCommand( 1036, offsetSize, fdArrayWOffset);
            ms.replaceBytes( fdArrayCmd , 0, writePos,fdArrayCmd.length );
            writePos+=fdArrayCmd.length;
        }
        else if( fSubrs.isSingleFont() )
        {
            FDSelect.writeSelection( ms, fSubrs.getSelectedCount( usedGlyph ));
            byte[] fdSelectCmd = CharStringEncoder.encodeCommand( 1037, offsetSize, fdSelectOffset);
            ms.replaceBytes( fdSelectCmd , 0, writePos,fdSelectCmd.length );
            writePos+=fdSelectCmd.length;
            
            int wOffset = ms.size();
            FDArray.writePrivateDict( ms,this.privateDict, this.offsetSize, 4 );
            byte[] fdArrayCmd = CharStringEncoder.encodeCommand( 1036, offsetSize, wOffset);
            ms.replaceBytes( fdArrayCmd , 0, writePos,fdArrayCmd.length );
            writePos+=fdArrayCmd.length;
            
        }
        else
        {
            // Otherwise only the private dict is written, and a Private operator is patched in.
            if( this.privateDict != null )
            {
                int startOffset = ms.size();
                this.privateDict.writeSubrPlaceholders( ms );
                int size = ms.size()- startOffset;
                byte[] privateCmd = CharStringEncoder.encodeCommand( 18, offsetSize, size, startOffset);
                ms.replaceBytes( privateCmd , 0, writePos, privateCmd.length);
                writePos+=privateCmd.length;
            }
        }
        
        
    }

    CharStringsBlock getPrivateDict()
    {
        return privateDict;
    }


    private void detectCid() throws EOFException
    {
        CffDataReader reader = getReader();
        // Only the first operator is read. The position is restored and the stack cleared so
        // rebuildTopDict parses from a clean state.
        int keepPosition = reader.getPosition();

        int end = this.getOffset() + this.getLength();
        reader.seek(this.getOffset());
        int type = this.readOp(end);
        // a CID font starts with the ROS operator
        if (type == 1030)
        {
            this._cid = true;
        }

        reader.seek(keepPosition);
        this.clearStack();
    }

    @Override
    public SubroutineIndex getSubrs() throws EOFException
    {
        // Returns the private dict's local subroutines, or null when the font has no private dict.
        if( this.privateDict != null )
        {
            return this.privateDict.getSubrs();
        }
        return null;
    }
    

}
