/*
 * Builds an OLE compound file with 512-byte sectors and 64-byte mini chunks in one PdfBuffer, all
 * inside the constructor. The header is written first with placeholder fields. Directory entries
 * are then serialized, root first, into a separate buffer. Stream data is appended as it is met:
 * streams under 4096 bytes are packed into shared mini sectors, larger ones into chains of full
 * sectors. links records each sector's successor. computeLayout sizes links, after which the
 * tables, the directory and finally links itself are appended and the placeholders patched.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.PdfBuffer;

import java.io.Serializable;

/**
 * Builds an OLE compound document from a list of directory entries.
 */
public class OleDocumentWriter implements Serializable
{

    /**
     * Set by resizeLinks. After that, setLink no longer grows links, so each later sector must
     * fall below the count computed by computeLayout.
     */
    private boolean sizeFixed = false;

    /**
     * The complete output. Sector n starts at byte (n + 1) * 512 because the header fills the
     * first 512 bytes.
     */
    private PdfBuffer workbookStream;

    /**
     * Holds the mini allocation table: one int per 64-byte chunk, giving the next chunk's number
     * or -2. writeMiniStreamChain copies it into its own sector chain.
     */
    private PdfBuffer miniStream;

    /**
     * Directory entries of 128 bytes each, root first. They are written into sectors only at the
     * end, by writeRootEntry.
     */
    private PdfBuffer directoryStream;

    private static final byte[] oleSignature = new byte[]{-48, -49, 17, -32, -95, -79, 26, -31}; // D0 = -48

    /**
     * Number of allocation-table sectors, computed by computeLayout and written to header offset
     * 44.
     */
    private int bbatBlockCount;

    private int rootSector;

    /**
     * Marks the end of a chain in links and also serves as the 'none' value for the start fields.
     */
    final private static int endOfChain = -2;

    private int miniFatStart = endOfChain;

    /**
     * First extension block written by writeMiniFat. writeBbat stores allocation-table sector
     * numbers beyond the first 109 starting in it.
     */
    private int miniFatFirstBlock = endOfChain;

    /**
     * Number of extension blocks. Only the branch of computeLayout for more than 13843 sectors
     * sets it; otherwise it stays 0 and writeMiniFat writes nothing.
     */
    private int miniFatBlockCount;

    private int bbatStart;

    /**
     * Directory size in sectors, rounded up; for example, 300 entries of 128 bytes give 75.
     */
    private int dataSectorCount;

    /**
     * First sector of the mini-stream data, stored as the root entry's start sector.
     */
    private int miniStreamStart = endOfChain;

    /**
     * Total mini-stream length, with each small stream rounded up to 64 bytes; stored as the root
     * entry's size.
     */
    private int miniStreamSize;

    /**
     * Most recent sector holding mini chunks; new chunks go here until it holds 8.
     */
    private int miniStreamLastSector;

    /**
     * Chunks used in miniStreamLastSector, from 0 to 8; 8 chunks of 64 bytes fill one 512-byte
     * sector.
     */
    private int miniSectorsInBlock;

    /**
     * Selects the padding value through sectorFillValue. It is set to 1 in writeHeader, 2 in
     * writeBbat and writeMiniStreamChain, 3 in writeStream and 4 in writeMiniFat.
     */
    private int stage;

    /**
     * Next free 64-byte chunk number, counted across all small streams.
     */
    private int miniSectorIndex;

    private int linkCapacity = 512;

    /**
     * Successor entry for each sector, indexed by sector number; writeLinks writes it into the
     * allocation-table sectors.
     */
    private int[] links = new int[linkCapacity];

    /**
     * One more than the highest sector number linked so far.
     */
    private int linkCount = 0;

    /**
     * Set only when the constructor reaches its last step; getResult checks it.
     */
    private boolean built = false;

    /**
     * Creates a new ole document.
     * 
     * @param type of the document.
     * @param dirs the directory entries of the document.
     */
    public OleDocumentWriter( int type, ObjectList dirs )
    {
        // Null or empty input logs an error and returns early, leaving built false so that
        // getResult returns null.
        if( reportError( dirs == null, "Element is not initialized" ) )
        {
            return;
        }
        if( reportError( dirs.size() == 0, "No Data" ) )
        {
            return;
        }
        workbookStream = new PdfBuffer( 2048 );
        writeHeader();
        // The root entry (type 5) must be written first, because writeRootEntry patches offsets
        // 0x74 and 0x78 of the directory buffer, which are the start and size slots of the first
        // 128-byte entry.
        int index = 0;
        OleDirectoryEntry rootEntry = null;
        for( ; index < dirs.size(); index++ )
        {
            rootEntry = (OleDirectoryEntry)dirs.elementAt( index );
            if( rootEntry.type == 5 )
            {
                break;
            }
        }
        // index reaches dirs.size() only when no entry has type 5.
        if( index == dirs.size() )
        {
            // We should find a root entry.
            BaseUtils.logError( "root not found" );
            return;
        }
        if( !writeDirEntry( rootEntry ) )
        {
            return;
        }
        // This second pass skips the root already written. Entries with an empty name are neither
        // written nor given data.
        for( int el_idx = 0; el_idx < dirs.size(); el_idx++ )
        {
            OleDirectoryEntry el = (OleDirectoryEntry)dirs.elementAt( el_idx );
            if( el.type == 5 )
            {
                continue;
            }
            if( !writeDirEntry( el ) )
            {
                continue;
            }
            // Only type 2 entries carry data; type 1 entries are only recorded in the directory.
            switch( el.type & 0xff )
            {
                case 0x2:
                    writeStream( el );
                    break;
                case 0x1:
                    break;
            }
        }
        // The layout is computed after all stream data is in, because it counts the sectors used
        // so far plus the directory and the mini table.
        computeLayout();

        // Extension blocks are written before the allocation tables because writeBbat fills their
        // slots starting at miniFatFirstBlock.
        writeMiniFat();
        writeMiniStreamChain();
        writeBbat();
        writeRootEntry();
        // Runs last, so the table includes the links of the directory chain written just before.
        writeLinks();
        built = true;
    }

    private void writeLinks()
    {
        // Allocation-table sectors lie back to back from bbatStart, so the table is stored as one
        // run of ints. Slots past linkCount keep the -1 that writeBbat wrote.
        int pos = ( bbatStart + 1 ) * 512;
        for( int i = 0; i < linkCount; i++ )
        {
            workbookStream.setInt( links[i], pos );
            pos += 4;
        }
    }

    /**
     * Returns the finished buffer, or logs and returns null when the constructor returned early.
     */
    public PdfBuffer getResult()
    {
        if( built )
        {
            return workbookStream;
        }
        else
        {
            BaseUtils.logError( "cannot build ole document" );
            return null;
        }
    }

    /**
     * Stores the mini stream start and size in the root entry and writes the directory.
     */
    private void writeRootEntry()
    {
        directoryStream.setInt( miniStreamStart, 0x74 );

        // The previous sector is the last allocation-table sector, already full, so allocating
        // pads nothing; the directory's first sector number goes into header offset 0x30.
        rootSector = allocateSector( 0 );
        workbookStream.setInt( rootSector, 0x30 );
        directoryStream.setInt( miniStreamSize, 0x78 );
        // Going through writeBlocks chains the directory sectors in links; unused space in the
        // last sector is padded with zero.
        writeBlocks( rootSector, 0, directoryStream );
    }

    private void computeLayout()
    {
        // Rounds up; for example, 129 entries of 128 bytes (16512 bytes) need 33 sectors.
        dataSectorCount = ( directoryStream.size() + 512 - 1 ) / 512;
        // p counts every sector that is not an allocation-table sector: those already linked, the
        // directory and the mini table.
        int p = linkCount + dataSectorCount + ( miniStream == null ? 0 : ( miniStream.size() + 512 - 1 ) / 512 );
        if( p > 13843 )
        { // more than 109 FAT sectors, the extension sectors must be counted too
            // Beyond 13843 sectors, more than 109 table sectors are needed. The excess p is solved
            // the same way, also counting one extension block per 127 table sectors beyond the
            // first 109.
            p -= 13843;
            int last_p = p * 127 / 16128;
            while( true )
            {
                int new_p = ( p + last_p + ( last_p + 126 ) / 127 + 127 ) / 128;
                if( new_p == last_p )
                {
                    // The total adds the remaining sectors, the new table sectors, the first 109
                    // table sectors, the extension blocks and the 13843 subtracted before.
                    linkCount = p + new_p + 109 + ( new_p + 126 ) / 127 + 13843;
                    bbatBlockCount = new_p + 109;
                    miniFatBlockCount = ( new_p + 126 ) / 127;
                    break;
                }
                else if( new_p < last_p )
                {
                    // The count only grows from its first estimate; a decrease ends the export
                    // with an exception.
                    throw new RuntimeException( "p<last_p:" + new_p + " < " + last_p );
                }
                else
                {
                    last_p = new_p;
                }

            }
        }
        else
        {
            // Iterates until the table-sector count n satisfies n = ceil((p + n) / 128), with 128
            // ints per sector. For example, p = 300 starts at 2, gives 3, then 3 again, so
            // linkCount becomes 303 and bbatBlockCount 3.
            int last_p = p / 127;
            while( true )
            {
                int p2 = ( p + last_p + 127 ) / 128; // FAT sectors needed to cover all sectors including themselves
                if( p2 == last_p )
                {
                    linkCount = p + p2;
                    bbatBlockCount = p2;
                    break;
                }
                else if( p2 < last_p )
                {
                    throw new RuntimeException( "p<last_p:" + p2 + " < " + last_p );
                }
                else
                {
                    last_p = p2;
                }
            }
        }
        // Fixes links at the computed count; every later setLink call must stay below it.
        resizeLinks( linkCount );
    }

    private void writeMiniFat()
    {
        // Nothing to do unless computeLayout found more than 109 table sectors.
        if( miniFatBlockCount == 0 )
        {
            return;
        }
        stage = 4;
        int fillValue = sectorFillValue();
        for( int j = 0; j < miniFatBlockCount; j++ )
        {
            // Allocated without terminating a chain; each block is marked -4 in links instead.
            int bbIdx = allocateSectorAndLink( fillValue, false );
            setLink( bbIdx, -4 );
            // Header 0x44 gets the first block and 0x48 the count. Each later block is chained by
            // storing its number in the last int of the previous block, which ends exactly at the
            // current buffer end.
            if( j == 0 )
            {
                miniFatFirstBlock = bbIdx;
                workbookStream.setInt( bbIdx, 0x44 );
                workbookStream.setInt( miniFatBlockCount, 0x48 );
            }
            else
            {
                workbookStream.setInt( bbIdx, workbookStream.size() - 4 );
            }
            // Fills the block with -1 bytes so that unused slots read -1; writeBbat overwrites
            // slots later.
            for( int k = 0; k < 512; k++ )
            {
                workbookStream.write( -1 );
            }
        }
    }

    private void writeBbat()
    {
        stage = 2;
        int fillValue = sectorFillValue();
        bbatStart = allocateSector( fillValue );
        int l1 = bbatBlockCount > 109 ? 109 : bbatBlockCount;
        // Header offset 44, written as 68 - 24, receives the table-sector count. The first 109
        // sector numbers go into the header array starting at byte 76.
        workbookStream.setInt( bbatBlockCount, 68 - 24 );
        int pos = 76;
        // l1 is either bbatBlockCount or 109 whatever smaller
        for( int m = 0; m < l1; m++ )
        {
            // Each table sector is marked -3 in links and filled with -1 bytes, which writeLinks
            // overwrites later.
            setLink( bbatStart + m, -3 );
            workbookStream.setInt( bbatStart + m, pos );
            pos += 4;
            for( int m1 = 0; m1 < 512; m1++ )
            {
                workbookStream.write( -1 );
            }
        }
        int xbb_idx = 0;
        int xbb_count = 0;
        // Sector numbers beyond the first 109 go into the extension blocks, starting at the first
        // block's byte offset.
        pos = ( miniFatFirstBlock + 1 ) * 512;
        for( int k = 109; k < bbatBlockCount; k++ )
        {
            setLink( bbatStart + k, -3 );
            // After 127 numbers the next int is the block's chain slot, so pos skips 4 bytes into
            // the next block. This relies on writeMiniFat writing the blocks back to back; for
            // example, entry 109 + 127 lands at the start of the second block.
            if( xbb_count == 127 )
            {
                xbb_idx++;
                if( xbb_idx >= miniFatBlockCount )
                {
                    throw new RuntimeException( "xbb_count>=numExtBBDBlocks: " + xbb_idx + " >= "
                        + miniFatBlockCount );
                }
                xbb_count = 0;
                pos += 4;
            }
            workbookStream.setInt( bbatStart + k, pos );
            for( int j = 0; j < 512; j++ )
            {
                workbookStream.write( -1 );
            }
            xbb_count++;
            pos +=4;
        }
    }

    private void writeMiniStreamChain()
    {
        // Skipped when no small stream was written. miniFatStart then stays -2, and that value
        // goes to header offset 60.
        if( miniStream != null && miniStream.size() != 0 )
        {
            // The fill value is read before stage becomes 2, so the previous sector is padded with
            // its own stage's value. The second allocateSector below pads the tail of the table
            // with -1.
            int fillValue = sectorFillValue();
            miniFatStart = allocateSector( fillValue );
            stage = 2;
            miniStream.writeTo( workbookStream );
            // The returned index is the sector writeBbat allocates next, since nothing is written
            // in between. Sectors from miniFatStart up to the one before it are chained, and the
            // last is terminated.
            int next_miniFatStart = allocateSector( sectorFillValue() );
            int m;
            for( m = miniFatStart; m < ( next_miniFatStart - 1 ); m++ )
            {
                setLink( m, m + 1 );
            }
            terminateChain( m );
        }
        workbookStream.setInt( miniFatStart, 60 );
    }

    private void writeEmptyEntry()
    {
        directoryStream.writeShort( 0 );
        directoryStream.writeShort( 0 );
        directoryStream.writeInt( 0 );
        directoryStream.writeInt( 0 );
        directoryStream.writeInt( 0 );
        directoryStream.writeInt( 0 );
        directoryStream.writeInt( 0 );
        directoryStream.writeInt( 0 );
        directoryStream.writeInt( 0 );
        directoryStream.writeInt( 0 );
        directoryStream.writeInt( 0 );
        directoryStream.writeInt( 0 );
        directoryStream.writeInt( 0 );
    }

    /**
     * Serializes one 128-byte entry with start -2 and size 0. It records where those two fields
     * sit so that writeStream can patch them, and returns false for an empty name.
     */
    private boolean writeDirEntry( OleDirectoryEntry el )
    {
        if( el.nameLength == 0 )
        { // empty entry
            return false;
        }
        if( directoryStream == null )
        { // first dir entry initialization
            directoryStream = new PdfBuffer();
        }
        int i;
        // nameLength counts the terminator: nameLength - 1 characters are written, then 33 -
        // nameLength zero shorts pad the name to 32 shorts (64 bytes). For example, 9 gives 8
        // characters and 24 padding shorts.
        if( el.nameLength > 31 )
        {
            el.nameLength = 31;
        }
        for( i = 0; i < el.nameLength - 1; i++ )
        {
            char ch = el.name.charAt( i );
            directoryStream.writeShort( ch );
        }
        for( i = 32 - el.nameLength + 1; i > 0; i-- )
        {
            directoryStream.writeShort( 0 ); // pad the name
        }
        // The stored name length is in bytes and includes the terminator.
        directoryStream.writeShort( (short)( el.nameLength * 2 ) );
        directoryStream.writeShort( el.type ); // entry type
        directoryStream.writeInt( el.leftSibling ); // left sibling
        directoryStream.writeInt( el.rightSibling ); // right sibling
        directoryStream.writeInt( el.child ); // child
        directoryStream.writeShort( 0 ); // clsid
        directoryStream.writeShort( 0 ); // clsid
        directoryStream.writeInt( 0 ); // clsid
        directoryStream.writeInt( 0 ); // clsid
        directoryStream.writeInt( 0 ); // clsid
        directoryStream.writeInt( 0 ); // clsid
        directoryStream.writeInt( 0 ); // user flags
        directoryStream.writeInt( 0 ); // timestamps
        directoryStream.writeInt( 0 ); // other timestamps
        directoryStream.writeInt( 0 );
        el.startPosition = directoryStream.size(); // note, filled later
        directoryStream.writeInt( endOfChain ); // start chain
        el.sizePosition = directoryStream.size(); // note, filled later
        directoryStream.writeInt( 0 ); // size of stream
        directoryStream.writeInt( 0 ); // size of stream
        return true;
    }

    private void writeStream( OleDirectoryEntry el )
    {
        int stream_start;
        // A mismatch is only logged; el.size alone decides the path and the chunk count.
        if( el.data.size() != el.size )
        {
            BaseUtils.logError( "err --->>> data.size()!=el.size" );
        }
        byte[] data = el.data.toByteArray();
        // Below 4096 bytes the data goes into the shared mini stream in 64-byte chunks, eight per
        // 512-byte sector.
        if( el.size < 4096 )
        { // small/mini stream
            boolean inPreviousSector = false;
            // The first small stream opens the mini stream's first sector; its fill value is taken
            // before stage becomes 3.
            if( miniStream == null )
            {
                miniStreamStart = allocateSector( sectorFillValue() );
                miniStream = new PdfBuffer();
                stage = 3;
                miniStreamLastSector = miniStreamStart;
            }
            else if( miniStreamLastSector < ( workbookStream.size() / 512 ) - 1 )
            {
                // the current mini stream sector lies before the end of the workbook stream
                inPreviousSector = true;
            }

            // Start chunk of this stream, which is later patched into its directory entry.
            stream_start = miniSectorIndex;

            for( int offset = 0; offset < el.size; offset += 64 )
            {
                // When the current mini sector holds 8 chunks, a new sector is appended at the
                // buffer end and chained from the old one, so writing appends again.
                if( miniSectorsInBlock >= 8 )
                {
                    int add = allocateSector( sectorFillValue() );
                    inPreviousSector = false;
                    stage = 3;
                    setLink( miniStreamLastSector, add );
                    miniStreamLastSector = add;
                    miniSectorsInBlock = 0;
                }

                int allowed = Math.min( 64, el.size - offset ); // 64 is the mini sector size
                // When large streams were written after the current mini sector, the chunk is
                // copied into its free slot in place and not padded; for example, sector 3, chunk
                // 2 goes to byte 2048 + 128 = 2176.
                if( inPreviousSector )
                {
                    int pos = ( miniStreamLastSector + 1 ) * 512 + miniSectorsInBlock * 64;
                    workbookStream.setBytes( data, offset, pos, allowed );
                }
                else
                {
                    workbookStream.write( data, offset, allowed );
                }
                for( int pad = inPreviousSector ? 0 : 64 - allowed; pad > 0; pad-- )
                {
                    workbookStream.write( 0 ); // pad the last block to sectorSize
                }
                // Each chunk after the first writes its own number as the previous chunk's
                // mini-table entry, and -2 closes the stream. For example, a 100-byte stream
                // starting at chunk 5 adds 6 and -2 to the table, and 128 to miniStreamSize.
                if( miniSectorIndex > stream_start ) // the first mini sector has no predecessor
                {
                    miniStream.writeInt( miniSectorIndex ); // add to the mini stream
                }
                miniSectorIndex++;
                miniSectorsInBlock++;
            }
            miniStreamSize += ( el.size + 64 - 1 ) / 64 * 64; // len of stream
            miniStream.writeInt( endOfChain ); // mark the mini end terminal
        }
        else
        {
            // Large streams start at a fresh sector and chain full sectors, padding the last one
            // with zero.
            stream_start = allocateSector( sectorFillValue() );
            stage = 3;
            writeBlocks( stream_start, sectorFillValue(), el.data );
        }
        // The data is released after writing; the entry's start and size slots are then patched.
        el.data = null;
        directoryStream.setInt( stream_start, el.startPosition ); // update dir start chain
        directoryStream.setInt( el.size, el.sizePosition ); // update dir stream size
    }

    /**
    * Writes a buffer into a chain of sectors, the last sector is padded with the fill value.
    * 
    * @param sector the first sector to use.
    * @param fillValue the value to pad with.
    * @param data to write.
    * @return the number of the last sector.
    */
    private int writeBlocks( int sector, int fillValue, PdfBuffer data )
    {
        int current = sector;
        int previous = sector;
        // Sectors are appended in sequence. Later sectors need no padding because each chunk
        // already filled its sector. For example, 1300 bytes at sector s use s, s+1 and s+2, with
        // 236 bytes of padding, linked s to s+1 to s+2 to -2.
        for( int offset = 0; offset < data.size(); offset += 512 )
        {
            if( offset != 0 )
            {
                current = allocateSector( fillValue );
            }
            int allowed = Math.min( 512, data.size() - offset ); // 512 is the sector size
            data.writeRangeTo( workbookStream, offset, allowed );
            for( int pad = 512 - allowed; pad > 0; pad-- )
            {
                workbookStream.write( fillValue ); // pad the last block to sectorSize
            }
            if( current > sector )
            {
                setLink( previous, current );
            }
            previous = current;
        }
        // Empty data leaves only the given sector, terminated.
        terminateChain( previous );
        return previous;
    }

    /**
     * Returns the value to pad sectors with: -1 in stages 1, 2 and 4, else 0.
     */
    private int sectorFillValue()
    {
        int fillValue;
        switch( stage )
        {
            case 1:
            case 2:
            case 4:
                fillValue = -1;
                break;

            default:
                fillValue = 0;
        }
        return fillValue;
    }

    /**
     * Pads the current sector and terminates the chain of the returned sector.
     * 
     * @param fillValue the value to pad with
     * @return index of the sector
     */
    private int allocateSector( int fillValue )
    {
        return allocateSectorAndLink( fillValue, true );
    }

    /**
     * Pads the current sector with the fill value.
     * 
     * @param fillValue the value to pad with
     * @param setLink attach a link?
     * @return index of the sector
     */
    private int allocateSectorAndLink( int fillValue, boolean setLink )
    {
        // When the buffer ends on a sector boundary, size / 512 - 1 is the next sector; a partial
        // sector is padded to full and the index moves past it. For example, size 80 after the
        // header pads to 512 and returns 0, and size 1024 returns 1.
        int idx = workbookStream.size() / 512 - 1;
        int p = workbookStream.size() % 512; // pad the current sector up to the sector size
        if( p > 0 )
        {
            for( ; p < 512; p++ )
            {
                workbookStream.write( fillValue );
            }
            idx++;
        }

        if( setLink )
        {
            terminateChain( idx );
        }
        // An empty buffer gives -1; this is logged and 0 is returned.
        if( idx < 0 )
        {
            BaseUtils.logError( "err --->>> bb_idx<0" );
            return 0;
        }
        return idx;
    }

    private void terminateChain( int sectorIndex )
    {
        setLink( sectorIndex, endOfChain );
    }

    private void setLink( int sectorIndex, int next )
    {
        if( !sizeFixed )
        {
            // Before the layout is fixed, the array grows in steps of 512 until it covers the
            // index, with new slots set to -2. Afterwards, an index beyond the array raises an
            // exception.
            if( sectorIndex >= linkCapacity )
            {
                do
                {
                    linkCapacity += 512;
                }
                while( linkCapacity <= sectorIndex );
                int[] newLinks = new int[linkCapacity];
                System.arraycopy( links, 0, newLinks, 0, linkCount );
                for( int i = linkCount; i < linkCapacity; i++ )
                {
                    newLinks[i] = -2; // end of chain
                }
                links = newLinks;
            }
        }
        links[sectorIndex] = next;
        // linkCount follows the highest index set, so computeLayout's p includes every sector
        // linked so far.
        if( linkCount <= sectorIndex )
        {
            linkCount = sectorIndex + 1;
        }
    }

    private void resizeLinks( int size )
    {
        // Shrinking below the slots already set is refused with an exception.
        if( size < linkCount )
        {
            throw new RuntimeException( "excel export error: size<linksCount: " + size + "<" + linkCount );
        }
        int[] newLinks = new int[size];
        // Copies the set slots and fills the rest with -2, so the array length equals the computed
        // count exactly.
        int l = Math.min( linkCount, links.length );
        System.arraycopy( links, 0, newLinks, 0, l );
        for( int i = l; i < size; i++ )
        {
            newLinks[i] = -2;
        }
        links = newLinks;
        sizeFixed = true;
    }

    /**
     * Writes the header of the ole document. Values that are known only later are patched afterwards.
     */
    private void writeHeader()
    {
        // Writes 80 bytes. The first sector is padded to 512 with -1 at the next allocateSector,
        // since stage is then 1. The zero fields are patched later at offsets 44, 48, 60, 68 and
        // 72, and the array from 76.
        workbookStream.write( oleSignature );
        workbookStream.writeInt( 0 ); // clsid
        workbookStream.writeInt( 0 ); // clsid
        workbookStream.writeInt( 0 ); // clsid
        workbookStream.writeInt( 0 ); // clsid
        workbookStream.writeShort( 62 ); // minor ver
        workbookStream.writeShort( 3 ); // major ver
        workbookStream.writeShort( 65534 ); // byte order (intel)
        workbookStream.writeShort( 9 ); // sector_shift
        workbookStream.writeInt( 6 ); // mini sector_shift
        workbookStream.writeInt( 0 ); // reserved
        workbookStream.writeInt( 0 ); // numDirectorySectors
        workbookStream.writeInt( 0 ); // bbat_block_count
        workbookStream.writeInt( 0 ); // dir start block
        workbookStream.writeInt( 0 ); // transactionSig
        workbookStream.writeInt( 4096 ); // cutoff size
        workbookStream.writeInt( 0 ); // miniFatStart
        workbookStream.writeInt( 0 ); // numMiniFatSectors
        workbookStream.writeInt( endOfChain ); // extBBDBlock
        workbookStream.writeInt( 0 ); // numExtBBDBlocks
        workbookStream.writeInt( 0 ); // first bbat block
        stage = 1;
    }

    /**
     * Logs when the condition holds and returns it, so callers can test and log in one step.
     */
    private boolean reportError( boolean condition, String message )
    {
        if( condition )
        {
            BaseUtils.logError( "ole document error " + message );
        }
        return condition;
    }

}
