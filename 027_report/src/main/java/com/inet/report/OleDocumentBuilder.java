package com.inet.report;

import com.inet.report.util.ByteWriter;
import com.inet.report.list.ObjectList;
import java.io.Serializable;

/**
 * Creates Microsoft "Compound Document" format
 */
public final class OleDocumentBuilder implements Serializable {
     
    // standard sector size is 0x0200 SectorShift=9
    // sectors defined in offset computation below as (n+1)*SECTOR_SIZE

    private static final int SECTOR_SIZE = 0x0200;

    // here 'link' means an entry of the Sector Allocation Table - SAT

    // actual status
    // for header
    // 1 write header
    // 2 write SAT and mini SAT links
    // for directory tree
    // 3 write stream
    // 4 write extended MSAT links
    private int state;

    // counter of the mini blocks
    private int blockCounter;

    // byte array with all contents
    private ByteWriter buffer;

    /**
     * Starting number of entries in links; setLink grows it in steps of SECTOR_SIZE entries until
     * the requested id fits.
     */
    private int linkCapacity = 512;

    // array with information about links
    private int[] links = new int[linkCapacity];

    /**
     * Number of link entries in use, one past the highest id that has been set; computeLayout
     * raises it to the final table size.
     */
    private int linkCount = 0;

    private boolean built = false;

    // last block used for mini stream data
    private int lastMiniBlock;

    // index of the next mini block in the last block
    private int miniBlockIndex;

    // Number of SAT blocks
    private int satBlockCount;

    /**
     * Set by resizeLinks once the table has its final size; after that setLink no longer grows the
     * array, so every later id must already lie below that size.
     */
    private boolean closed = false;

    // store Directory
    private ByteWriter directoryBuffer;

    // first block of the directory stream
    private int miniStreamStart;

    // chain of the mini stream blocks
    private ByteWriter miniStreamBuffer;

    // first block of the mini allocation table
    private int miniSatStart=-2;

    // first block of the extended MSAT
    private int firstMiniSatBlock=-2;

    // Number of blocks of the extended MSAT
    private int miniSatBlockCount;

    /** first SAT block, the SAT is written at (n+1)*SECTOR_SIZE */
    private int msatStart;

    private int directoryBlockCount;

    /** first block of the mini stream, stored in the root entry */
    private int directoryStart=-2;

    private int miniStreamSize;

    /**
     * Builds the complete document in the constructor; on any error it logs and returns early,
     * built stays false, and getDocument then returns null.
     */
    public OleDocumentBuilder( ObjectList streams ) {
        if( checkError( streams == null, "Element is not initialized" ) ) {
            return;
        }
        if( checkError( streams.size() == 0, "No Data" ) ) {
            return;
        }

        buffer = new ByteWriter( 2048 );

        writeFileHeader();

        StreamEntry base = null;
        // make sure we have ROOT
        int pos = 0;
        // The root entry (type 0x05) has to be the first directory entry, so it is located and
        // written before all other entries.
        while( pos < streams.size() ) {
            base = (StreamEntry)streams.get( pos );
            if( base.type == 0x05 ) {
                break;
            }
            pos++;
        }
        if( pos == streams.size() ) {
            ReportViewerSupport.logWarning("root not found");
            return;
        }

        if( !writeDirEntry( base ) ) {
            return;
        }

        // The root is skipped here because it is already in the directory; any other entry with an
        // empty name is skipped completely.
        for( int i = 0; i < streams.size(); i++ ) {
            StreamEntry el = (StreamEntry)streams.get( i );
            if( el.type != 5 ){
                if(!writeDirEntry( el )) {
                continue;
                }
            }
            switch( el.type & 0xFF ) {
                case 0x01:
                    writeRootEntry();
                    break;
                case 0x02:
                    writeStream( el );
                    break;
            }
        }

        // The order of the next steps matters: computeLayout fixes the size of the link table, and
        // each later step appends sectors whose links must fit inside that size.
        computeLayout();

        writeMiniFat();

        writeMiniStream();

        writeMsat();

        writeHeaderPointers();

        writeChain();

        built = true;
    }

    /**
     * Writes the link table into the SAT sectors reserved by writeMsat, starting at sector
     * msatStart; sector n starts at byte offset (n+1)*SECTOR_SIZE because the header takes the
     * first 512 bytes.
     */
    private void writeChain() {
        int offset = (msatStart + 1) * SECTOR_SIZE;
        for( int i = 0; i < linkCount; i++ ) {
            buffer.writeIntAt( links[i], offset );
            offset += 4;
        }
    }

    /** @return the buffer */
    public ByteWriter getDocument(){
        if( built ) {
            return buffer;
        }
        ReportViewerSupport.logWarning( "cannot build ole document" );
        return null;
    }

    private void writeHeaderPointers() {
        //set the data for the file header to address the directory and mini streams

        directoryBuffer.writeIntAt(directoryStart, 0x74); // set start of mini stream in the root entry
        // The directory goes into the sectors appended here, so this has to run after every other
        // sector has been allocated.
        miniStreamStart=allocBlock( 0 );

        buffer.writeIntAt(miniStreamStart, 0x30); // set start of directory stream
        directoryBuffer.writeIntAt(miniStreamSize, 0x78); // set size of mini stream

        writeBlocks(miniStreamStart, 0, directoryBuffer);
    }

    /** set all header pointers and blocks sizes, compute total size of the file */
    private void computeLayout() {
        // Rounds up to whole sectors, so a 600-byte directory needs 2 sectors.
        directoryBlockCount=(directoryBuffer.size()+SECTOR_SIZE-1)/SECTOR_SIZE;
        int cnt0=linkCount+directoryBlockCount+(miniStreamBuffer==null ? 0 : (miniStreamBuffer.size()+SECTOR_SIZE-1)/SECTOR_SIZE);

        // find the number of SAT blocks that address all blocks including themselves
        if (cnt0<=13843) {
            // Fixed-point search: p SAT sectors of 128 entries each must cover cnt0 data sectors
            // plus themselves. For cnt0=1000, p = ceil((1000+p)/128) settles at 8.
            int p;
            int lastP2=cnt0/127;
            while ((p=(cnt0+lastP2+127)/128)!=lastP2) {
                if (p<lastP2) throw new RuntimeException("p<last_p:" + p + " < " + lastP2);
                lastP2 = p;
            }

            linkCount=cnt0+p;
            satBlockCount=p;
        }else {
            // Above 13843 sectors the 109 SAT slots in the header are no longer enough; the extra
            // SAT sectors are listed in extension sectors of 127 entries each, and those also need
            // SAT entries.
            int extra=cnt0-13843;
            int p;
            int lastP2=extra*127/16128;
            while ((p=(extra+lastP2+(lastP2+126)/127+127)/128)!=lastP2) {
                if (p<lastP2) throw new RuntimeException("p<last_p:" + p + " < " + lastP2);
                lastP2=p;
            }

            linkCount=extra+p+109+(p+126)/127+13843;
            satBlockCount=p+109;
            miniSatBlockCount = (p+126)/127;
        }

        // Freezes the table at its final size and fills unused entries with END_OF_CHAIN.
        resizeLinks(linkCount);
    }

    private void writeMiniFat() {
        // Only the branch for large files sets miniSatBlockCount, so small documents skip this
        // step.
        if(miniSatBlockCount==0) return;
        state=4;
        int freeId=freeBlockId();
        for (int i = 0; i < miniSatBlockCount; i++) {
            int id = allocBlockChecked(freeId,false);
            setLink(id, -4);
            if(i==0) {
                firstMiniSatBlock = id;
                buffer.writeIntAt(id,0x44); // id of first block
                buffer.writeIntAt(miniSatBlockCount, 0x48);
            } else {
              // Stores the id of this extension sector in the last 4 bytes of the previous sector,
              // which links the chain.
              buffer.writeIntAt(id,buffer.size()-4);
            }
            for (int j = 0; j < 512; j++) {
                buffer.write(-1);
            }
        }
    }

    private void writeMsat() {
        state=2;
        msatStart=allocBlock(freeBlockId());
        // The header holds at most 109 SAT sector ids, starting at offset 0x4C.
        int numMaxSBBDBlocks=satBlockCount>109?109:satBlockCount;
        buffer.writeIntAt(satBlockCount,0x2C);
        int startIndex=0x4C;

        // Add link to MSAT
        for (int i = 0; i < numMaxSBBDBlocks; i++) {
            setLink(msatStart+i,-3);
            buffer.writeIntAt(msatStart+i,startIndex);
            startIndex+=4;
            for (int j = 0; j < 512; j++) {
                buffer.write(-1);
            }
        }
        int xbbCount=0, k=0;
        // Byte offset of the first entry in the first extension sector; each slot is 4 bytes, and
        // after 127 entries one slot is skipped for the pointer to the next sector.
        int id = (firstMiniSatBlock + 1) * SECTOR_SIZE;
        for (int i = 109; i < satBlockCount; i++) {
            setLink(msatStart+i,-3);
            if (k==127) {
                xbbCount++;
                if (xbbCount>=miniSatBlockCount) throw new RuntimeException("xbb_count>=numExtBBDBlocks: " + xbbCount + " >= " + miniSatBlockCount);
                k=0;
                id+=4;
            }
            buffer.writeIntAt(msatStart+i,id);
            for (int j = 0; j < 512; j++) {
                buffer.write(-1);
            }
            k++;
            id+=4;
        }
    }

    private void writeMiniStream() {
        // if there is no mini stream data only the start of the mini SAT is written
        if( miniStreamBuffer != null && miniStreamBuffer.size() != 0 ) {
            // The mini allocation table is copied behind the data sectors, and its sectors are
            // chained one after another.
            miniSatStart=allocBlock( freeBlockId() );
            state=2;
            miniStreamBuffer.writeTo(buffer);
            int b = allocBlock(freeBlockId());
            int i = miniSatStart;
            for (; i < b-1; i++) {
                setLink(i,i+1);
            }
            setEndOfChain(i);
        }
        buffer.writeIntAt(miniSatStart,0x3C);
    }

    /*
     * write an existing document stream to Compound Document
     */
    private void writeStream( StreamEntry el ) {

        if(el.data.size()!=el.size ) {
            ReportViewerSupport.logWarning("err --->>> data.size()!=el.size");
        }

        byte[] buffer0 = el.data.toByteArray();

        // Streams under 4096 bytes, the cutoff written into the header, are stored in 64-byte mini
        // sectors; larger streams get whole sectors.
        boolean isMiniStream = el.size<4096;

        boolean simpleMode = false;

        int startIndex;
        if( isMiniStream ){
            if( miniStreamBuffer == null ){
                directoryStart=allocBlock(freeBlockId()); // first block of the mini stream
                miniStreamBuffer=new ByteWriter();
                state=3;
                lastMiniBlock=directoryStart;
            } else {
                // If sectors were added after the last mini stream sector, new mini sectors are
                // written in place into its free space and not appended at the end of the buffer.
                if( lastMiniBlock<buffer.size()/SECTOR_SIZE-1) {
                    simpleMode = true;
                }
            }

            startIndex=blockCounter;
            for (int i=0;i<el.size;i+=64) {
                // Each 512-byte sector holds 8 mini sectors; once it is full, a new sector is
                // allocated and chained from the previous one.
                if (miniBlockIndex>=8) {
                    int id=allocBlock(freeBlockId());
                    simpleMode=false;
                    state=3;
                    setLink(lastMiniBlock,id);
                    lastMiniBlock=id;
                    miniBlockIndex=0;
                }
                int size=Math.min(64,el.size-i);

                if (simpleMode) {
                    // the last mini stream block is not at the end of the buffer
                    int idx=(lastMiniBlock+1)*SECTOR_SIZE+miniBlockIndex*64;
                    buffer.writeAt( buffer0,i, idx, size );
                } else {
                    buffer.write( buffer0, i, size );
                }

                for (int j=0;!simpleMode && j<64-size;j++) {
                    buffer.write(0);
                }
                // Mini chain entries for one stream are written in sequence; the first entry is
                // implied by startIndex, and the stream is closed with END_OF_CHAIN below.
                if(blockCounter>startIndex) miniStreamBuffer.writeInt(blockCounter);
                blockCounter++;
                miniBlockIndex++;
            }
            // Rounds up to whole mini sectors, so 100 bytes counts as 128.
            miniStreamSize+=(el.size+64-1)/64 * 64;
            miniStreamBuffer.writeInt( END_OF_CHAIN );
        } else {
            startIndex=allocBlock(freeBlockId());
            state=3;
            writeBlocks(startIndex,freeBlockId(),el.data);
        }
        // Drops the stream data after it is copied, so the same entry cannot be written a second
        // time.
        el.data=null;
        directoryBuffer.writeIntAt(startIndex,el.startOffset);
        directoryBuffer.writeIntAt(el.size,el.sizeOffset);
    }

    /**
     * Copies data into consecutive sectors, pads the last one with fillSymbol, links each sector
     * to the next, and returns the id of the last sector.
     */
    private int writeBlocks(int start, int fillSymbol, ByteWriter data) {
        int bbw=start;
        int pid=start;
        for (int i=0;i<data.size();i+=512) {
            if (i!=0) {
                bbw=allocBlock( fillSymbol );
            }
            int size = Math.min( 512, data.size() -i);
            data.writeTo( buffer, i, size);
            int j = 0;
            for ( ; j < 512 - size; j++) {
                buffer.write( fillSymbol );
            }
            if(bbw>start) {
                setLink( pid, bbw );
            }
            pid=bbw;
        }
        setEndOfChain(pid);
        return pid;
    }

    private static final int END_OF_CHAIN = 0xFFFFFFFE;

    private static final int UNUSED_BLOCK = -1;

    /**
     * States 1, 2 and 4 pad with 0xFF bytes; the stream-writing state 3 pads with zeros.
     */
    private int freeBlockId() {
        switch( state ) {
            case 1:
            case 2:
            case 4:
                return UNUSED_BLOCK;
            default:
                return 0;
        }
    }

    private int allocBlock( final int fillSymbol ) {
        return allocBlockChecked(fillSymbol, true);
    }

    private int allocBlockChecked( final int fillSymbol, boolean checkBlock ) {
        // Id of the sector that the next write starts; the header is not counted, so a buffer of
        // exactly 512 bytes gives id 0 only after padding.
        int id = buffer.size() / SECTOR_SIZE - 1;
        int r = buffer.size() % SECTOR_SIZE;
        if( r > 0 ) {
            //filling up to 512 if block is not multiple
            int m = r;
            for( ; m < SECTOR_SIZE; m++ ) {
                buffer.write( fillSymbol );
            }
            id++;
        }
        if(checkBlock) setEndOfChain( id );
        if(id<0) {
            ReportViewerSupport.logWarning("err --->>> bb_idx<0");
            return 0;
        }
        return id;
    }

    private void setEndOfChain( final int id ) {
        setLink( id, END_OF_CHAIN );
    }

    private final void setLink( final int id, final int v ) {
        // Growth happens in steps of 512 entries, and new entries start as END_OF_CHAIN.
        if( !closed && id >= linkCapacity ) {
            do {
                linkCapacity += SECTOR_SIZE;
            } while( linkCapacity <= id );

            int[] links2 = new int[linkCapacity];
            System.arraycopy( links, 0, links2, 0, linkCount );

            for( int r=linkCount; r<linkCapacity; r++) {
                links2[r] = END_OF_CHAIN;
            }
            links = links2;
        }

        links[id]=v;

        if( linkCount <= id ) {
            linkCount = id + 1;
        }
    }

    private void resizeLinks( int size ) {
        if( size < linkCount ) {
            throw new RuntimeException( "excel export error: size<linksCount: " + size + "<" + linkCount );
        }
        int[] links2 = new int[size];
        int minSize = Math.min( linkCount, links.length );
        System.arraycopy( links, 0, links2, 0, minSize );
        for( int i=minSize; i<size; i++) {
            links2[i] = END_OF_CHAIN;
        }
        links = links2;
        closed = true;
    }

    private void writeRootEntry() {
        directoryBuffer.writeShort( 0x00 );
        directoryBuffer.writeShort( 0x00 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
    }

    private boolean writeDirEntry( StreamEntry el ) {
        if( el.nameLength == 0 ) {
            return false;
        }
        if( directoryBuffer == null ) {
            directoryBuffer = new ByteWriter();
        }
        if( el.nameLength > 31 ) {
            el.nameLength = 31;
        }
        for( int m = 0; m < el.nameLength - 1; m++ ) {
            char rv = el.name.charAt( m );
            directoryBuffer.writeShort( rv );
        }
        // The name field is 32 UTF-16 units (64 bytes); only nameLength-1 characters are written,
        // and the rest is filled with zeros.
        int r = 32 - el.nameLength + 1;
        for( int m = 0; m < r; m++ ) {
            directoryBuffer.writeShort( 0 ); // filling unused symbols
        }
        // The stored length is in bytes and includes the terminator, so it is nameLength*2.
        directoryBuffer.writeShort( (short)(el.nameLength * 2) ); // adding length
        directoryBuffer.writeShort( el.type ); // adding type
        directoryBuffer.writeInt( el.leftSibling );
        directoryBuffer.writeInt( el.rightSibling );
        directoryBuffer.writeInt( el.childId );
        directoryBuffer.writeShort( 0 );
        directoryBuffer.writeShort( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );

        // The offsets are remembered so that writeStream can fill in the start sector and size
        // once the stream has been placed.
        el.startOffset=directoryBuffer.size(); // position of the start block
        directoryBuffer.writeInt( END_OF_CHAIN );
        el.sizeOffset=directoryBuffer.size(); // position of the size

        directoryBuffer.writeInt( 0 );
        directoryBuffer.writeInt( 0 );
        return true;
    }

    private static final byte[] headerSignature = new byte[]{-48, -49, 17, -32, -95, -79, 26, -31};

    private void writeFileHeader() {
        //write the file header for the Compound Document

        buffer.write(headerSignature);

        buffer.writeInt( 0 );// class id
        buffer.writeInt( 0 );
        buffer.writeInt( 0 );
        buffer.writeInt( 0 );

        buffer.writeShort( 0x003E );// Minor Version
        buffer.writeShort( 0x0003 );// Major Version
        buffer.writeShort( 0xFFFE );// Byte Order
        buffer.writeShort( 0x0009 );// Sector Shift

        // The mini sector size is given as a power of two: 2^6 = 64 bytes.
        buffer.writeInt( 0x00000006 );// Size of Mini Sectors 2 ^ short sector shift

        buffer.writeInt( 0 );
        buffer.writeInt( 0 );
        buffer.writeInt( 0 );// # of SAT sectors
        buffer.writeInt( 0 );// Start Sec # of Dir Stream


        buffer.writeInt( 0 );// Transaction Signature Number
        // Streams smaller than this (4096 bytes) are stored in the mini stream, which matches the
        // check in writeStream.
        buffer.writeInt( 0x00001000 );// Minimum size of a Standard Stream
        buffer.writeInt( 0 );  // Start Sector # of Mini-Sec FAT
        buffer.writeInt( 0 );
        buffer.writeInt(-2);  // Start Sector # of the extended MSAT

        buffer.writeInt( 0 );
        buffer.writeInt( 0 ); // first entry of the Master Sector Alloc Table

        state=1;

    }

    private final static boolean checkError(boolean b, String text) {
        if( b ) {
            ReportViewerSupport.logWarning("ole document error " + text);
        }
        return b;
    }
}
