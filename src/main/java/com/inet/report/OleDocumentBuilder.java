/*
 * Assembles an OLE compound document in memory from a list of XlsEscherRecord entries, and all of
 * the work happens in the constructor. Records become 128-byte directory entries in
 * directoryStream. Stream data goes into 512-byte blocks of document; data below 0x1000 bytes goes
 * instead into 64-byte small blocks packed eight to a block, with their chain kept in smallStream.
 * Each block's next link is recorded in blockLinks as it is written. computeLayout then sizes the
 * allocation table, and the later steps append extension blocks, the small-block table, table
 * blocks and the directory, patch header fields and finally copy blockLinks into the table blocks.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;

/**
 * Erzeugung eines Ole-Dokuments
 */
public class OleDocumentBuilder implements Serializable
{
    /**
     * The whole output. The first 512 bytes are the header, so block i starts at byte (i + 1) *
     * 512.
     */
    private MemoryStream document;

    /**
     * Chain links of the small blocks, one 4-byte value per small block, written out as its own
     * run of blocks in writeShortStream. It stays null while there is no small data.
     */
    private MemoryStream smallStream;

    /**
     * Directory entries of 128 bytes each. The root entry is written first, so its start and size
     * fields sit at offsets 0x74 and 0x78.
     */
    private MemoryStream directoryStream;

    private static final byte[] oleSignature = new byte[] { -48, -49, 17, -32, -95, -79, 26, -31 };

    private int bbatBlockCount;

    private int rootStartBlock;

    /**
     * Header-patched values that stay -2 when the matching structure is never written.
     */
    private int smallBlockStart = -2;

    private int msatStart = -2;

    private int extBlockCount;

    private int bbatStart;

    private int directoryBlockCount;

    /**
     * First block that holds small blocks, which becomes the root entry's start. smallStreamSize
     * is the number of small blocks used times 64, and it is stored as the root entry's size.
     */
    private int smallStreamStart = -2;

    private int smallStreamSize;

    /**
     * smallBlockIndex is the block currently receiving small blocks, and smallBlockCount is how
     * many of its eight 64-byte slots are used.
     */
    private int smallBlockIndex;

    private int smallBlockCount;

    /**
     * Selects the padding byte through nextFillValue: types 1, 2 and 4 pad with -1, while type 3
     * and any other value pad with 0.
     */
    private int blockType;

    /**
     * Next free small-block number, counted across all small streams.
     */
    private int entryBlockIndex;

    private int linksCapacity = 512;

    /**
     * In-memory allocation table indexed by block number: -2 ends a chain, -3 marks a table block,
     * -4 marks an extension block, and any other value is the next block. It grows in steps of 512
     * until sizeFixed is set.
     */
    private int[] blockLinks = new int[linksCapacity];

    private int linksCount = 0;

    private boolean built = false;

    private boolean sizeFixed = false;

    /**
     * Erzeugung eines Ole-Dokuments
     *
     * @param nrOfDirectoryEntries geschaetzte Verzeichniseneintraege
     * @param records ArryList of XlsEscher-Records
     */
    public OleDocumentBuilder( int nrOfDirectoryEntries, ObjectList records)
    {
        // check logs and returns its condition. Any early return leaves built false, so
        // getDocument later yields null.
        if( check( records == null, "Element is not initialized"))
        {
            return;
        }
        if( check( records.size() == 0, "No Data"))
        {
            return;
        }
        document = new MemoryStream( 2048);

        writeHeader();
        int j = 0;
        XlsEscherRecord root = null;
        // The first record of type 5 is the root. Its entry must come before all others, because
        // writeHeaderAndRoot patches fixed offsets of the first entry.
        for( ; j < records.size(); j++ )
        {
            root = (XlsEscherRecord)records.elementAt( j );
            if( root.type == 5 )
            {
                break;
            }
        }
        if( j == records.size())
        {
            BaseUtils.error( "root not found" );
            return;
        }

        if( !writeDirectoryEntry( root ) )
        {
            return;
        }
        // All type 5 records are skipped here. Other records get an entry only when they have a
        // name, and then the low byte of the type decides: 1 adds 48 zero bytes to the directory,
        // 2 writes the record's data, and anything else writes nothing more.
        for( int i = 0; i < records.size(); i++ )
        {
            XlsEscherRecord el = (XlsEscherRecord)records.elementAt( i );

            if( el.type != 5 )
            {
                if( writeDirectoryEntry( el ) )
                {
                    switch( el.type & 0x000000FF )
                    {
                        case 1:
                            writeRootEntryPlaceholder();
                            break;
                        case 2:
                            writeElement( el );
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The order matters. computeLayout fixes the link count before any table block is placed.
        // Extension blocks must exist before writeBatBlocks records addresses in them.
        // fillBatChain runs last so that it copies the links set by every earlier step.
        computeLayout();
        writeExtendedBatBlocks();
        writeShortStream();
        writeBatBlocks();
        writeHeaderAndRoot();
        fillBatChain();
        built = true;
    }

    private void fillBatChain()
    {
        // Table blocks are contiguous from bbatStart, so link i goes to byte (bbatStart + 1) * 512
        // + 4 * i. Example: with bbatStart 10, link 0 goes to byte 5632.
        int index = ( bbatStart + 1 ) * 512;
        for( int i = 0; i < linksCount; i++ )
        {
            document.replaceDWord( blockLinks[i], index );
            index += 4;

        }
    }

    /**
     * @return document;
     */
    public MemoryStream getDocument()
    {
        if( built )
        {
            return document;
        }
        else
        {
            BaseUtils.error( "cannot build ole document" );
            return null;
        }
    }

    /**
     * The root entry's start comes from smallStreamStart and its size from smallStreamSize. The
     * directory is appended last, in fresh blocks padded with 0, and its first block goes to the
     * header field at 0x30.
     */
    private void writeHeaderAndRoot()
    {
        directoryStream.replaceDWord( smallStreamStart, 0x74 );
        rootStartBlock = allocateBlock( 0 );
        document.replaceDWord( rootStartBlock, 0x30 );
        directoryStream.replaceDWord( smallStreamSize, 0x78 );
        writeStreamChain( rootStartBlock, 0, directoryStream );
    }

    private void computeLayout()
    {
        // all counts the blocks already linked plus the directory and small-link blocks still to
        // come, each rounded up to whole 512-byte blocks. Each table block holds 128 links and
        // needs a link itself, so p is iterated until p = ceil((all + p) / 128). Example: all 300
        // starts at p 2, which gives 3, and 3 gives 3 again, so there are 3 table blocks and 303
        // links.
        directoryBlockCount = ( directoryStream.size() + 512 - 1 ) / 512;
        int all = linksCount + directoryBlockCount + ( smallStream == null ? 0 : ( smallStream.size() + 512 - 1 ) / 512 );
        // 13843 is 109 * 128 - 109, the most blocks that 109 table blocks can cover besides
        // themselves. Above that, the table count is 109 header-listed blocks plus more, and
        // extension blocks of 127 entries each list the extra ones.
        if( all <= 13843 )
        {
            int p = all / 127;
            for( ;; )
            {
                int _p = ( all + p + 127 ) / 128;
                if( _p == p )
                {
                    linksCount = all + _p;
                    bbatBlockCount = _p;
                    break;
                }
                else if( _p < p )
                {
                    throw new RuntimeException( "p<last_p:" + _p + " < " + p );
                }
                else
                {
                    p = _p;
                }
            }
        }
        else
        {
            all -= 13843;
            int p = all * 127 / 16128;
            for( ;; )
            {
                int np = 1;
                int _p = ( all + p + ( p + 127 - np ) / 127 + 127 ) / 128;
                if( _p == p )
                {
                    linksCount = all + _p + 109 + ( _p + 127 - np ) / 127 + 13843;
                    bbatBlockCount = _p + 109;
                    extBlockCount = ( _p + 126 ) / 127;
                    break;
                }
                else if( _p < p )
                {
                    throw new RuntimeException( "p<last_p:" + _p + " < " + p );
                }
                else
                {
                    p = _p;
                }
            }
        }
        // Fixes the table size, so setLink no longer grows it; every later index must be below
        // linksCount.
        resizeLinks( linksCount );
    }

    private void writeExtendedBatBlocks()
    {
        // Nothing is written unless computeLayout found more than 109 table blocks.
        if( extBlockCount == 0 )
        {
            return;
        }
        blockType = 4;
        int fillValue = nextFillValue();
        for( int i = 0; i < extBlockCount; i++ )
        {
            // Blocks are appended unmarked and then linked as -4. The first one's index and the
            // count go to the header fields at 0x44 and 0x48. Each later block's index is written
            // into the last four bytes of the block before it, so the blocks form a chain.
            int pos = allocateBlockPadded( fillValue, false );
            setLink( pos, -4 );
            if( i == 0 )
            {
                msatStart = pos;
                document.replaceDWord( pos, 0x44 );
                document.replaceDWord( extBlockCount, 0x48 );
            }
            else
            {
                document.replaceDWord( pos, document.size() - 4 );
            }
            for( int j = 0; j < 128 * 4; j++ )
            {
                document.write( -1 );
            }
        }
    }

    private void writeBatBlocks()
    {
        blockType = 2;
        bbatStart = allocateBlock( nextFillValue() );
        // The first 109 table block indices go into the header list from byte 76, and 76 + 109 * 4
        // = 512 fills the header block exactly. The field at 0x2c receives the full count.
        int count = bbatBlockCount > 109 ? 109 : bbatBlockCount;
        document.replaceDWord( bbatBlockCount, 0x2c );
        int pos = 76;
        for( int i = 0; i < count; i++ )
        {
            setLink( bbatStart + i, -3 );
            document.replaceDWord( bbatStart + i, pos );
            pos += 4;
            for( int j = 0; j < 128 * 4; j++ )
            {
                document.write( -1 );
            }
        }
        int xcount = 0;
        int index = 0;
        int index2 = ( msatStart + 1 ) * 512;
        // Further table blocks are listed in the extension blocks, starting at (msatStart + 1) *
        // 512. After 127 entries the position skips four bytes, the slot that holds the next
        // extension block. Running past extBlockCount throws.
        for( int i = 109; i < bbatBlockCount; i++ )
        {
            setLink( bbatStart + i, -3 );
            if( index == 127 )
            {
                xcount++;
                if( xcount >= extBlockCount )
                {
                    throw new RuntimeException( "xbb_count>=numExtBBDBlocks: " + xcount + " >= " + extBlockCount );
                }
                index = 0;
                index2 += 4;
            }
            document.replaceDWord( bbatStart + i, index2 );
            for( int j = 0; j < 128 * 4; j++ )
            {
                document.write( -1 );
            }
            index++;
            index2 += 4;
        }
    }

    private void writeShortStream()
    {
        // When the small stream is missing or empty, nothing is written, and the header field at
        // 0x3c gets -2.
        if( smallStream == null || smallStream.size() == 0 )
        {
        }
        else
        {
            // The small links are copied into consecutive blocks and padded with -1 up to the next
            // block. Example: 600 bytes fill blocks s and s + 1, so s links to s + 1 and s + 1
            // ends the chain.
            smallBlockStart = allocateBlock( nextFillValue() );
            blockType = 2;
            smallStream.writeTo( document );
            int end = allocateBlock( nextFillValue() );
            int i = smallBlockStart;
            for( ; i < end - 1; i++ )
            {
                setLink( i, i + 1 );
            }
            markChainEnd( i );
        }
        document.replaceDWord( smallBlockStart, 0x3c );
    }

    private void writeElement( XlsEscherRecord el )
    {
        // A size mismatch is only logged; dataSize drives everything below.
        if( el.data.size() != el.dataSize )
        {
            BaseUtils.error( "err --->>> data.size()!=el.size" );
        }
        byte[] buffer = el.data.getBuffer();
        int index = 0;
        int bb_idx;
        int idx;
        // big is true when dataSize is below 0x1000, the smallBlockLimit written into the header.
        // Such data goes into 64-byte small blocks; larger data gets its own chain of 512-byte
        // blocks.
        boolean big = el.dataSize < 0x1000;
        int fillValue;
        boolean overwriting = false;
        if( big )
        {
            if( smallStream == null )
            {
                smallStreamStart = allocateBlock( nextFillValue() );
                smallStream = new MemoryStream();
                blockType = 3;
                smallBlockIndex = smallStreamStart;
            }
            else
            {
                // If other blocks were appended after the current small-block container, its
                // remaining slots are filled in place with replaceBytes instead of appending, and
                // no zero padding is written.
                if( smallBlockIndex < document.size() / 512 - 1 )
                {
                    overwriting = true;
                }
            }
            idx = entryBlockIndex;
            while( index < el.dataSize )
            {
                // After eight 64-byte slots the container is full, so a new block is appended and
                // linked from the old one in blockLinks.
                if( smallBlockCount >= 8 )
                {
                    bb_idx = allocateBlock( nextFillValue() );
                    overwriting = false;
                    blockType = 3;
                    setLink( smallBlockIndex, bb_idx );
                    smallBlockIndex = bb_idx;
                    smallBlockCount = 0;
                }
                // Here fillValue is the byte count for this slot, at most 64; the rest of an
                // appended slot is zero-padded.
                fillValue = Math.min( 64, el.dataSize - index );
                if( overwriting )
                {
                    int _p = ( smallBlockIndex + 1 ) * 512 + smallBlockCount * 64;
                    document.replaceBytes( buffer, index, _p, fillValue );
                }
                else
                {
                    document.write( buffer, index, fillValue );
                }
                for( int p = 0; !overwriting && p < 64 - fillValue; p++ )
                {
                    document.write( 0 );
                }
                // The small chain gets one link per slot after the first. Example: 150 bytes
                // starting at small block 7 use blocks 7, 8 and 9, so smallStream receives 8, 9
                // and then -2, and 192 is added to smallStreamSize.
                if( entryBlockIndex > idx )
                {
                    smallStream.writeInverseInt( entryBlockIndex );
                }
                entryBlockIndex++;
                smallBlockCount++;
                index += 64;
            }
            int small_size = ( el.dataSize + 64 - 1 ) / 64;

            smallStreamSize += small_size * 64;
            smallStream.writeInverseInt( -2 );
        }
        else
        {
            idx = allocateBlock( nextFillValue() );
            blockType = 3;
            int fillValue2 = nextFillValue();
            writeStreamChain( idx, fillValue2, el.data );
        }
        el.data = null;

        // idx is the first small-block number or the first block index. Together with dataSize, it
        // is patched into this record's entry at the offsets that writeDirectoryEntry stored in
        // instanceCount and reserved; the data buffer is dropped just before.
        directoryStream.replaceDWord( idx, el.instanceCount );
        directoryStream.replaceDWord( el.dataSize, el.reserved );
    }

    private int writeStreamChain( int blockIndex, int fillValue, MemoryStream data )
    {
        // The caller must leave the document positioned at the start of blockIndex. Data goes in
        // 512-byte pieces, the first into blockIndex and each later one into a fresh block, padded
        // with fillValue and linked from the previous block. Example: 1300 bytes use blocks b, b +
        // 1 and b + 2, with 236 padding bytes in the last; b + 2 is marked as the end and
        // returned.
        int idx = blockIndex;
        int index = 0;
        int p2 = blockIndex;
        while( index < data.size() )
        {
            if( index != 0 )
            {
                idx = allocateBlock( fillValue );
            }
            int p = Math.min( 512, data.size() - index );
            data.writeTo( document, index, p );
            for( int p3 = 0; p3 < 512 - p; p3++ )
            {
                document.write( fillValue );
            }
            if( idx > blockIndex )
            {
                setLink( p2, idx );
            }
            p2 = idx;
            index += 512;
        }
        markChainEnd( p2 );
        return p2;
    }

    private int nextFillValue()
    {
        switch( blockType )
        {
            case 1:
            case 2:
            case 4:
                return -1;
            default:
                return 0;
        }
    }

    private int allocateBlock( int fillValue )
    {
        return allocateBlockPadded( fillValue, true );
    }

    private int allocateBlockPadded( int fillValue, boolean end_flag )
    {
        // Pads the document to a block boundary and returns the block that starts there. Example:
        // size 600 gives index 0 with 88 bytes left over, so 424 padding bytes bring it to 1024
        // and block 1, which starts at byte (1 + 1) * 512. Only an empty document yields -1, which
        // is logged and returned as 0. With end_flag the new block is marked as a chain end.
        int bb_idx = document.size() / 512 - 1;
        int p = document.size() % 512;
        if( p > 0 )
        {
            for( ; p < 512; p++ )
            {
                document.write( fillValue );
            }
            bb_idx++;
        }
        if( end_flag )
        {
            markChainEnd( bb_idx );
        }
        if( bb_idx < 0 )
        {
            BaseUtils.error( "err --->>> bb_idx<0" );
            return 0;
        }
        return bb_idx;
    }

    private void markChainEnd( int pos )
    {
        setLink( pos, -2 );
    }

    private void setLink( int index, int value )
    {
        // The array grows only before resizeLinks. New slots from linksCount on are -2, so blocks
        // that were never linked read as chain ends.
        if( !sizeFixed && index >= linksCapacity )
        {
            do
            {
                linksCapacity += 512;
            }
            while( linksCapacity <= index );
            int[] p = new int[linksCapacity];
            System.arraycopy( blockLinks, 0, p, 0, linksCount );
            for( int i = linksCount; i < linksCapacity; i++ )
            {
                p[i] = -2;
            }
            blockLinks = p;
        }
        blockLinks[index] = value;
        // linksCount is the highest index set plus one, not the number of entries set.
        if( linksCount <= index )
        {
            linksCount = index + 1;
        }
    }

    private void resizeLinks( int size )
    {
        // size may not be below the current link count, and slots past the copied links start as
        // -2.
        if( size < linksCount )
        {
            throw new RuntimeException( "excel export error: size<linksCount: " + size + "<" + linksCount );
        }
        int[] p = new int[size];
        int len = Math.min( linksCount, blockLinks.length );
        System.arraycopy( blockLinks, 0, p, 0, len );
        for( int i = len; i < size; i++ )
        {
            p[i] = -2;
        }
        blockLinks = p;
        sizeFixed = true;
    }

    private void writeRootEntryPlaceholder()
    {
        // Appends 48 zero bytes: two shorts and eleven ints.
        directoryStream.writeInversShort( 0 );
        directoryStream.writeInversShort( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
    }

    private boolean writeDirectoryEntry( XlsEscherRecord el )
    {
        // A record without a name gets no entry, and the constructor then writes none of its data
        // either.
        if( el.nameLength == 0 )
        {
            return false;
        }
        if( directoryStream == null )
        {
            directoryStream = new MemoryStream();
        }
        // nameLength counts one more than the characters written. Example: with 5, four characters
        // and 28 zero shorts fill 64 bytes, and the length field holds 10. Names are cut to 31,
        // which is 30 characters.
        if( el.nameLength > 31 )
        {
            el.nameLength = 31;
        }
        int i = 0;
        for( ; i < el.nameLength - 1; i++ )
        {
            char c = el.name.charAt( i );
            directoryStream.writeInversShort( c );
        }
        int p = 32 - el.nameLength + 1;
        for( int j = 0; j < p; j++ )
        {
            directoryStream.writeInversShort( 0 );
        }
        directoryStream.writeInversShort( (short)( el.nameLength * 2 ) );
        directoryStream.writeInversShort( el.type );
        directoryStream.writeInverseInt( el.shapeId );
        directoryStream.writeInverseInt( el.shapeRef );
        directoryStream.writeInverseInt( el.blipRef );
        directoryStream.writeInversShort( (short)0 );
        directoryStream.writeInversShort( (short)0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        directoryStream.writeInverseInt( 0 );
        // The offsets of the start and size fields are kept in instanceCount and reserved, so
        // writeElement and writeHeaderAndRoot can patch them later. A full entry is 128 bytes.
        el.instanceCount = directoryStream.size();
        directoryStream.writeInverseInt( -2 ); // start_stream
        el.reserved = directoryStream.size();
        directoryStream.writeInverseInt( 0 ); // size
        directoryStream.writeInverseInt( 0 ); // reserved
        return true;
    }

    /**
     * Writes the first 76 header bytes. The fields written as 0 or -2 are filled in later through
     * replaceDWord at offsets 0x2c, 0x30, 0x3c, 0x44 and 0x48, and the table list starts at byte
     * 76. blockType 1 makes the first allocation pad the rest of the header block with -1.
     */
    private void writeHeader()
    {
        document.write( oleSignature );
        document.writeInverseInt( 0 ); // clsid
        document.writeInverseInt( 0 );
        document.writeInverseInt( 0 );
        document.writeInverseInt( 0 );
        document.writeInversShort( 0x003e );
        document.writeInversShort( 3 );
        document.writeInversShort( 0xFFFE ); // byteOrder
        document.writeInversShort( 9 ); // block_shift
        document.writeInverseInt( 6 ); // shortBlockShift
        document.writeInverseInt( 0 ); // reserved
        document.writeInverseInt( 0 ); // reserved
        document.writeInverseInt( 0 ); // bbCount
        document.writeInverseInt( 0 ); // rootStart
        document.writeInverseInt( 0 );
        document.writeInverseInt( 0x00001000 ); // smallBlockLimit
        document.writeInverseInt( 0 ); // smallBlockStart
        document.writeInverseInt( 0 ); // smallBlockCount
        document.writeInverseInt( -2 ); // extBbStart
        document.writeInverseInt( 0 ); // extBbCount
        document.writeInverseInt( 0 ); // big_table_index
        blockType = 1;
    }

    private boolean check( boolean b, String message )
    {
        if( b )
        {
            BaseUtils.error( "ole document error " + message );
        }
        return b;
    }

}
