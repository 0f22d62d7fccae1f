/*
 * Wraps the FDArray INDEX of a CID-keyed CFF font and writes the font dicts and private dicts of a
 * subset. getSelectedFontDicts turns the used entries into GlyphEntry objects. writeFontDicts
 * writes the dicts held by FontSubrs as a new INDEX, then appends each private dict and then each
 * Subrs index, patching the Private and Subrs operators into bytes already written.
 * writePrivateDict serves fonts without an FDArray: it writes a one-entry INDEX whose only dict is
 * a Private operator, followed by the private dict and its Subrs.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.Type1Options;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

public class FDArray extends IndexBlock
{

    private FDArray(int offset, int blockSize, CffDataReader reader) throws EOFException
    {
        super( offset, blockSize, reader);
    }

    static FDArray load( int offset, CffDataReader reader) throws EOFException
    {
        // The index size is measured from the header at offset first, because the constructor
        // needs it.
        int indexBlockSize = IndexBlock.indexSize( offset, reader);
        FDArray fdArray = new FDArray( offset, indexBlockSize, reader);

        return fdArray;
    }

    /**
     * usedCharset must have at least getCount() entries. The flag at i selects font dict i, and
     * the entry keeps i in startIndex, so the result follows the source order.
     */
    GlyphEntry[] getSelectedFontDicts(boolean[] usedCharset)throws EOFException
    {
        CffDataReader reader = this.getReader();
        int count = this.getCount();
        int selectedCount =0;
        for( boolean b: usedCharset )
        {
            if( b )
            {
                selectedCount++;
            }
        }
        GlyphEntry[] dicts = new GlyphEntry[selectedCount];
        
        int index = 0;
        for (int i = 0; i < count; i++)
        {
            if( !usedCharset[i] )
            {
                continue;
            }
            IndexItem item = this.getEntry(i);
            int start = item.getStart();
            int len = item.getLength();
            GlyphEntry entry = new GlyphEntry(start, len, reader);
            entry.startIndex = i;
            dicts[index++] = entry;
        }
        
        return dicts;
    }
    
    void writeFontDicts( MemoryStream ms , boolean[] usedCharset,int cmdMode , FontSubrs fSubrs )throws EOFException
    {
        int offSize = this.getOffSize();
        // Offsets in a CFF INDEX start at 1, so two dicts of 10 and 12 bytes get the offsets 1, 11
        // and 23.
        int relativeOffset = 1;

        MemoryStream tmpms = new MemoryStream();

        // The dicts come from fSubrs; only offSize is taken from this source index.
        GlyphEntry[] dicts = fSubrs.getFontDicts();
        int count =  dicts.length;
        
        
        ms.writeShort( count );
        ms.write( offSize );
        for( int i = 0; i < count; i++ )
        {
            GlyphEntry glyph = dicts[i];

            ms.writeInt(relativeOffset, offSize);

            glyph.writeGlyph( tmpms );

            relativeOffset = tmpms.size()+1;
        }
        ms.writeInt( relativeOffset , offSize);
        
        // offset is where the first dict's data begins in ms, the base that each entry's output
        // offset is added to.
        int offset = ms.size();
        tmpms.writeTo( ms );
        
        for( GlyphEntry entry : dicts )
        {
            CharStringsBlock dict = entry.getCharString();
            
            // Each private dict is appended after all font dicts. Its size and start are then
            // written over the Private operator inside its font dict, so that dict must already
            // hold bytes of the same length at getOutputOffset().
            int startOffset = ms.size();
            dict.writeSubrPlaceholders( ms );
            int size = ms.size()- startOffset;
            
            byte[] privateCmd = CharStringEncoder.encodeCommand( 18, cmdMode, size, startOffset);
            ms.replaceBytes( privateCmd , 0, offset + entry.getOutputOffset() , privateCmd.length);
            // endIndex keeps the private dict's start position in ms.
            entry.endIndex = startOffset;
        }
        
        // Subrs are appended only after every private dict, so the private dict sizes written
        // above stay valid.
        for( GlyphEntry entry : dicts )
        {
            CharStringsBlock dict = entry.charString;
            int wOffset = ms.size();
            SubroutineIndex idx = dict.getSubrs();
            if( idx != null )
            {
                // Strong mode writes the whole index. Otherwise the compressed stream is written
                // if there is one, and the Subrs operator is patched in either case.
                if( Type1Options.isStrong() )
                {
                    idx.writeIndex( ms);
                }
                else
                {
                    MemoryStream ms2 = idx.getCompressedStream();
                    if( ms2 != null )
                    {
                        ms2.writeTo( ms);
                    }
                }
                // patch the Subrs offset relative to the private dict
                byte[] privateCmd = CharStringEncoder.encodeCommand( 19, cmdMode, wOffset - dict.startPosition );
                ms.replaceBytes( privateCmd , 0, dict.endPosition , privateCmd.length);
            }
        }

    }
    
    static void writePrivateDict( MemoryStream ms , CharStringsBlock privateDict, int offsetSize, int fontDictStart )throws EOFException
    {
        // fontDictStart acts as the offset size of the one-entry INDEX. Count (2 bytes), offset
        // size (1 byte) and two offsets take 3 + 2 * fontDictStart bytes, e.g. 11 for 4, so
        // previewSize is where the font dict begins.
        int previewSize = ms.size() + (3 + fontDictStart + fontDictStart) ;
        int privateOp = 0;
        if( privateDict != null )
        {
            MemoryStream tmpms = new MemoryStream();

            privateDict.writeSubrsAt( tmpms, offsetSize );
            int privateSize = tmpms.size();
            SubroutineIndex subrs = privateDict.getSubrs();
            if( subrs != null && Type1Options.isStrong() )
            {
                subrs.writeIndex( tmpms);
            }
            else if( subrs != null )
            {
                MemoryStream ms2 = subrs.getCompressedStream();
                if( ms2 != null )
                {
                    ms2.writeTo( tmpms);
                }
            }
            // pSize is the length of the Private operator itself, so previewSize + pSize is where
            // the private dict lands, right after the font dict.
            int pSize =  CharStringEncoder.getOperatorSize( 18 )+CharStringEncoder.getTypeSize( offsetSize )*2;

            // The size operand covers only the private dict, not the Subrs appended after it in
            // tmpms.
            byte[] privateCmd = CharStringEncoder.encodeCommand( 18, offsetSize, privateSize, previewSize+ pSize);
            writeDictEntry( ms, fontDictStart, privateCmd );
            
            
            tmpms.writeTo( ms);
        }
        else
        {
            // Without a private dict, a Private operator with size 0 and offset 0 is written.
            byte[] privateCmd = CharStringEncoder.encodeCommand( 18, offsetSize, privateOp, 0);
            writeDictEntry( ms, fontDictStart, privateCmd );
        }
    
    }

    /**
     * The offsets run from 1 to 1 + privateCmd.length, so the single dict holds exactly the
     * Private operator.
     */
    private static void writeDictEntry(MemoryStream ms, int fontDictStart,byte[] privateCmd)
    {
        ms.writeShort( 1);
        ms.write( fontDictStart );
        int startData = 1;
        int endOffset = startData+privateCmd.length;
        ms.writeInt( startData, fontDictStart );
        ms.writeInt( endOffset, fontDictStart );
        
        ms.write( privateCmd );
    }

}
