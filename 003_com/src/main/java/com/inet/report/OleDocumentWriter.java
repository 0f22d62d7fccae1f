/*
 * Assembles an OLE compound file in one in-memory stream, entirely inside the constructor. The
 * header comes first with placeholder fields. Each stream entry's bytes are then appended: entries
 * under 4096 bytes go as 64-byte small blocks into a mini stream, larger ones as chains of
 * 512-byte blocks. Meanwhile directory records collect in a separate buffer and the allocation
 * table in an int array. Once all data is placed, table room is reserved, then the extension,
 * small-depot, depot, directory and table blocks are appended in that order and their positions
 * patched into the header.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.StreamWriter;

import java.io.Serializable;

/**
  * This class creates the binary stream of an OLE 2 Compound Document (MS-CFB: Compound File Binary File Format)
  * from a list of directory entries. See the {@link #getDocument()} method.
  */
public class OleDocumentWriter implements Serializable {

    private static final long serialVersionUID = -8545124975553838020L;

    /**
     * Set by resizeBlockTable; from then on setBatEntry no longer grows blockTable, so every later
     * index must fall inside the size calculateSizes reserved.
     */
    private boolean sizeFixed = false;

    private static final int BLOCKSIZE=512; // size of a big block
    private static final int SMALLBLOCKSIZE=64; // size of a small block

    /**
     * Allocation-table markers: -2 ends a chain, -3 marks a depot block and -4 an extension block.
     */
    private static final int MINUS1 = -1,MINUS2 = -2,MINUS3 = -3,MINUSC = -4;

    // Directory entry types
    private static final short STORAGE_TYPE = 1;
    static final short STREAM_TYPE = 2;

    private StreamWriter mainStream; // main document stream
    /**
     * Small-block depot: one int per small block, naming the next small block of the same entry,
     * or -2 for the last.
     */
    private StreamWriter smallBlockStream;
    /**
     * Directory records of 128 bytes each, root first; they are copied into the main stream only
     * by writeRootDirectory.
     */
    private StreamWriter rootDirectory;
	
    private static final byte[] OLE_SIGNATURE = {(byte) 0xD0,(byte) 0xCF,0x11,(byte)0xE0,(byte) 0xA1,(byte) 0xB1,0x1A,(byte) 0xE1};

    /**
     * Header byte offsets patched with writeIntAt once the blocks they refer to exist; the depot
     * list at 0x4c holds up to 109 block indexes.
     */
    private static final int NUM_BBD_BLOCKS_OFFSET = 0x2c;
    private static final int ROOT_BLOCKS_OFFSET = 0x30;
    private static final int SBD_BLOCKS_OFFSET = 60;

    // header fields which need correction
    private static final int XBBD_BLOCKS_OFFSET = 0x44;
    private static final int NUM_XBBD_BLOCKS_OFFSET = 0x48;
    private static final int BBD_BLOCKS_OFFSET = 0x4c;
	
    private int numBbdBlocks;
    private int rootStartBlock;
    /**
     * These stay -2 (empty chain) when there are no small entries or no extension blocks, and are
     * written to the header that way.
     */
    private int sbdStartBlock=MINUS2;
    private int xbbdStartBlock=MINUS2;
    private int numXbbdBlocks;
    private int bbdStartBlock;
    private int numRootBlocks;
    private int miniStreamStart=MINUS2;
    private int miniStreamSize;
    /**
     * Big block now receiving small blocks; smallBlocksInDepot counts how many of its eight
     * 64-byte slots are filled.
     */
    private int currentSmallBlockDepot;
    private int smallBlocksInDepot;

    /**
     * Chooses the padding getPaddingValue returns; SBDBLOCK shares BBDBLOCK's value, so
     * small-depot blocks also pad with -1.
     */
    private int currentBlockType;
    private static final int HEADERBLOCK=1;
    private static final int BBDBLOCK=2;
    private static final int SBDBLOCK=2;
    private static final int DATABLOCK=3;
    private static final int XBBDBLOCK=4;

    /**
     * Total small blocks handed out across all entries, which is also the index of the next one.
     */
    private int smallBlockCount;
    private int _cap = BLOCKSIZE;

    /**
     * Equals 109*128 - 109: the 109 depot slots in the header cover 128 entries each, and one
     * entry goes to each depot block itself.
     */
    private static final int MAXDATALINKSINHEADER=13843;

    /**
     * Block allocation table indexed by block number; blockCount is one past the highest index set
     * or reserved.
     */
    private int[] blockTable = new int[_cap];
    private int blockCount = 0;

    public OleDocumentWriter(int type, ObjectList oleDirectoryElements) {
        // The null test comes first so size() is not called on null; after either error the
        // constructor returns early and getDocument returns null.
        if (reportError(oleDirectoryElements == null, "Element is not initialized") || reportError(oleDirectoryElements.size() == 0, "No Data")) {
            return;
        }

        mainStream=new StreamWriter(BLOCKSIZE*4);

        writeHeader();

        int i;
        OleDirectoryEntry el=null;
        //find root (entry type 5)
        for(i=0;i<oleDirectoryElements.size();i++){
            el=(OleDirectoryEntry) oleDirectoryElements.elementAt(i);
            // The root is found by type 5 and is written first, because writeRootDirectory patches
            // its mini stream start and size at fixed offsets 116 and 0x78 of the first record.
            if(el.type==5) {
                break;
            }
        }
        if(i==oleDirectoryElements.size()){
            BaseUtils.error("root not found");
            return;
        }
        if(!writeDirectoryEntry(el)) {
            return;
        }

        // Entries with an empty name are skipped; sibling and child values are copied as given,
        // not renumbered to match this written order.
        for(i=0; i<oleDirectoryElements.size();i++){
            el=(OleDirectoryEntry)oleDirectoryElements.elementAt(i);
            if(el.type!=5){
                if(!writeDirectoryEntry( el )) {
                    continue;
                }
                // Only the low byte selects the kind; storages carry no data, and any other kind
                // gets a directory record only.
                switch( el.type&0xff ){
                    case STORAGE_TYPE: break;
                    case STREAM_TYPE: writeEntryData( el ); break;
                }
            }
        }

        // Order matters: sizes are fixed before the trailing blocks are placed, extension blocks
        // must exist before writeDifatEntries fills them, and writeBbdData runs last so the table
        // covers every block.
        calculateSizes();
        writeXbbdBlocks();
        writeSmallBlockDepot();
        writeDifatEntries();
        writeRootDirectory();
        writeBbdData();
        built=true;
    }

    private void writeBbdData(){
        // Depot blocks are contiguous from bbdStartBlock, so the entries run straight across them
        // and replace the -1 placeholders; block n starts at byte (n+1)*512 because the header
        // fills the first 512 bytes.
        int idxOffset = (bbdStartBlock+1) * BLOCKSIZE;
        for(int i=0; i<blockCount; i++){
            mainStream.writeIntAt(blockTable[i], idxOffset);
            idxOffset += 4;
        }
	}

    /**
     * Returns the stream only when the constructor ran to its end.
     */
    public StreamWriter getDocument() {
        if (built) {
            return mainStream;
        }
        BaseUtils.error("cannot build ole document");
        return null;
    }

    private void writeRootDirectory(){
        // Offset 116 of the root record is its start-block field; the root's chain is the mini
        // stream, or -2 if there were no small entries.
        rootDirectory.writeIntAt(miniStreamStart,116);
        // Padding 0 adds nothing here, because the depot blocks just written end on a block
        // boundary.
        rootStartBlock = allocateBlock(0);
        mainStream.writeIntAt(rootStartBlock, ROOT_BLOCKS_OFFSET);
        rootDirectory.writeIntAt(miniStreamSize, 0x78);
        writeChain(rootStartBlock,0,rootDirectory);
    }

    private void calculateSizes(){
        // --------------- calculate sizes ---------------
        // find the number of bbd blocks p that also covers the bbd blocks themselves

        int lastp = 0;
        // Reserves links for the directory blocks that writeRootDirectory() adds later and for
        // the small-block depot blocks that writeSmallBlockDepot() adds later.
        numRootBlocks=(rootDirectory.size()+BLOCKSIZE-1)/BLOCKSIZE;
        blockCount+=numRootBlocks;
        if(smallBlockStream!=null) {
            blockCount+=(smallBlockStream.size()+BLOCKSIZE-1)/BLOCKSIZE;
        }
        if(blockCount<=MAXDATALINKSINHEADER){

            lastp=blockCount/127;

            while (true)
            {
                // Fixed-point search for the depot count p with 128*p at least the links plus p,
                // since each depot block holds 128 entries and needs one for itself. Example: 300
                // links start at lastp 2, give p 3 and then 3 again, so 303 links and 3 depot
                // blocks.
                int p=(blockCount+lastp+127)/128;

                if (p==lastp)
                {
                    blockCount+=p;
                    numBbdBlocks=p;
                    break;
                }
                if (p<lastp)
                {
                    throw new RuntimeException ("p<last_p:" + p + " < " + lastp);
                }
                lastp = p;
            }
        }else{

            // Past the header's 109 depot slots, the extra depot blocks must be listed in
            // extension blocks holding 127 indexes each, with the last int linking to the next, so
            // those blocks are counted too.
            lastp=(blockCount-MAXDATALINKSINHEADER)*127/(127*127);

            while(true){

                // Example: 20000 links give lastp 48, then p 49 twice, so 49 extra depot blocks
                // (158 in all), one extension block and 20159 links.
                int p=(blockCount-MAXDATALINKSINHEADER+lastp+(lastp+127-1)/127+127)/128;

                if( p==lastp ){

                    blockCount+=p;
                    blockCount+=109;
                    blockCount+=(p+127-1)/127;

                    numBbdBlocks=p+109;
                    numXbbdBlocks=(p+127-1)/127;
                    break;

                }else if (p<lastp)
                {
                    throw new RuntimeException ("p<last_p:" + p + " < " + lastp);
                }
                lastp = p;
            }

        }

        // reserve the final table size
        resizeBlockTable(blockCount);
    }

    private void writeXbbdBlocks(){
        if(numXbbdBlocks==0)
            return;

        // ------ write xbbd blocks ------
        currentBlockType=XBBDBLOCK;
        int bbdPadding=getPaddingValue();
        for(int i=0;i<numXbbdBlocks;i++){

            int bbdBlk=padBlock(bbdPadding,false); // pad without adding the block to a chain

            setBatEntry(bbdBlk,MINUSC);
            if(i==0) {
                xbbdStartBlock=bbdBlk;
                mainStream.writeIntAt(bbdBlk, XBBD_BLOCKS_OFFSET);
                mainStream.writeIntAt(numXbbdBlocks,NUM_XBBD_BLOCKS_OFFSET);
            }else
                mainStream.writeIntAt( bbdBlk,mainStream.size()-4);

            // Placeholder -1 body; writeDifatEntries later writes depot indexes into its first 127
            // ints.
            for(int x=0; x<BLOCKSIZE; ++x) {
                mainStream.write(-1);
            }
        }
    }

    private void writeDifatEntries(){
        // --------------- write difat entries ------------------
        currentBlockType=BBDBLOCK;
        bbdStartBlock=allocateBlock(getPaddingValue());
        // Only 109 depot indexes fit in the header; the rest go into the extension blocks.
        int count = numBbdBlocks>109 ? 109 : numBbdBlocks;

        mainStream.writeIntAt(numBbdBlocks,NUM_BBD_BLOCKS_OFFSET);

        int difatStreamOffset = BBD_BLOCKS_OFFSET;
        int i;
        for(i=0; i<count ; i++){

            setBatEntry(bbdStartBlock+i,MINUS3);
            mainStream.writeIntAt(bbdStartBlock+i,difatStreamOffset);
            difatStreamOffset += 4;

            // The depot body stays a -1 placeholder until writeBbdData overwrites it with the
            // table.
            for(int x=0; x<BLOCKSIZE; ++x) {
                mainStream.write(-1);
            }
        }
        int idx=0;
        int xchc=0;
        difatStreamOffset = (xbbdStartBlock+1)*BLOCKSIZE;
        for(;i<numBbdBlocks; ){
            setBatEntry(bbdStartBlock+i,MINUS3);

            // After 127 indexes an extension block is full; skipping 4 bytes passes its next-block
            // link and lands on the next extension block, which follows directly because
            // writeXbbdBlocks wrote them back to back.
            if(xchc==127){
                idx++;
                if(idx>=numXbbdBlocks){
                    throw new RuntimeException ("xbb_count>=numExtBBDBlocks: " + idx + " >= " + numXbbdBlocks);
                }
                xchc = 0;
                difatStreamOffset += 4;
            }

            mainStream.writeIntAt(bbdStartBlock+i,difatStreamOffset);
            for(int x=0; x<BLOCKSIZE; ++x) {
                mainStream.write(-1);
            }

            xchc++;
            difatStreamOffset += 4;

            i++;
        }
    }

    private void writeSmallBlockDepot(){
        if(smallBlockStream!=null){
            if(smallBlockStream.size()!=0){
                // The small depot is copied as-is into contiguous blocks, which are chained
                // afterwards.
                sbdStartBlock = allocateBlock(getPaddingValue());

                currentBlockType=SBDBLOCK;
                // write SBD to main stream
                smallBlockStream.writeTo(mainStream);

                // This call only pads the last small-depot block to a boundary; the returned index
                // is one past it and bounds the chain below.
                int sbdChainBlk=allocateBlock(getPaddingValue());

                int idx=sbdStartBlock;
                while(idx < sbdChainBlk-1){
                    setBatEntry(idx,idx+1);
                    idx++;
                }
                setEndOfChain(idx);
            }
        }
        // Offset 60 is always written, so it keeps -2 when there are no small entries.
        mainStream.writeIntAt(sbdStartBlock,60);
    }

    private void writeEntryData(OleDirectoryEntry el){
        int smallExtraNextBlockIDX=-1;
        if(el.data.size()!=el.size){
            BaseUtils.error("err --->>> data.size()!=el.size");
        }
        byte[] bytes=el.data.getBuffer();
        int i=0;

        // Entries below 4096 bytes, the cutoff written into the header, go to the mini stream as
        // 64-byte small blocks, eight per big block.
        boolean smallExtra = (el.size < 4096);

        boolean appendLaushentum=false;

        if(smallExtra){

            if(smallBlockStream==null){
                miniStreamStart=allocateBlock(getPaddingValue());
                smallBlockStream=new StreamWriter();
                currentBlockType=DATABLOCK;
                currentSmallBlockDepot=miniStreamStart;
            }else{
                // If other blocks were appended after the current mini-stream block, it is no
                // longer last, and its free slots must be filled in place.
                if(currentSmallBlockDepot<((mainStream.size()/BLOCKSIZE)-1)){
                    // the current small block depot is not the last block, write into it
                    appendLaushentum=true;
                }
            }
            i=0;
            // save first small block index
            smallExtraNextBlockIDX=smallBlockCount;
            while(i<el.size){

                // Eight 64-byte slots fill one 512-byte block; a new block is appended and linked
                // from the previous mini-stream block in the table.
                if(smallBlocksInDepot>=8){
                    int curr_blk=allocateBlock(getPaddingValue());

                    appendLaushentum=false;
                    currentBlockType=DATABLOCK;
                    setBatEntry(currentSmallBlockDepot, curr_blk);
                    currentSmallBlockDepot = curr_blk;
                    smallBlocksInDepot=0;
                }

                int ccx1 = Math.min(SMALLBLOCKSIZE, el.size-i);
                if(appendLaushentum){
                    // Byte offset of the next free slot in that earlier block, e.g. block 3 with 2
                    // slots used gives 4*512 + 2*64 = 2176.
                    int sbSDMSB=((currentSmallBlockDepot+1)*BLOCKSIZE)+(smallBlocksInDepot*SMALLBLOCKSIZE);
                    mainStream.writeAt(bytes,i, sbSDMSB, ccx1);
                }else
                    mainStream.write(bytes,i,ccx1);

                for(int x=0; x<SMALLBLOCKSIZE-ccx1; ++x) {
                    mainStream.write(0);
                }

                // The first block's successor is not yet known, so from the second block on each
                // index is written as the previous block's next link, and the -2 after the loop
                // ends the chain. Example: 150 bytes from small block 10 use blocks 10 to 12 and
                // add 11, 12, -2.
                if(smallBlockCount>smallExtraNextBlockIDX){
                    smallBlockStream.writeInt(smallBlockCount);
                }
                smallBlockCount++;
                smallBlocksInDepot++;
                i+=SMALLBLOCKSIZE;
            }

            // Counts whole small blocks, e.g. 150 bytes add 192.
            miniStreamSize+=( (el.size+SMALLBLOCKSIZE-1)/SMALLBLOCKSIZE)*SMALLBLOCKSIZE;
            smallBlockStream.writeInt(-2);
        }else{
            smallExtraNextBlockIDX=allocateBlock(getPaddingValue());
            currentBlockType=DATABLOCK;

            writeChain(smallExtraNextBlockIDX,getPaddingValue(),el.data);
        }
        // Drops the buffer once copied, then patches the start block and size through the record
        // offsets that writeDirectoryEntry stored in startBlock and color.
        el.data=null;
        rootDirectory.writeIntAt(smallExtraNextBlockIDX, el.startBlock);
        rootDirectory.writeIntAt(el.size, el.color);
    }

    /**
     * Spreads data over 512-byte blocks starting at the already allocated prev, links each block
     * to the next, ends the chain at the last and returns it. Example: 1100 bytes from block 7
     * fill blocks 7 and 8 and 76 bytes of block 9 plus padding, linking 7 to 8, 8 to 9, with 9
     * ending the chain.
     */
    private int writeChain(int prev,int padding, StreamWriter data){
        int skpx=prev,alt=prev;
        int i=0;
        while(i<data.size()){
            if(i!=0)
                skpx=allocateBlock(padding);
            int ccx = Math.min(BLOCKSIZE,data.size()-i);
            data.copyTo(mainStream, i, ccx);
            for(int x=0; x<BLOCKSIZE-ccx; ++x) {
                mainStream.write(padding);
            }
            // On the first pass skpx equals prev, so no link is made until a second block exists.
            if(skpx>prev)
                setBatEntry(alt,skpx);
            alt=skpx;
            i+=512;
        }
        setEndOfChain(alt);
        return alt;
    }

    /**
     * Returns -1 for header, depot, small-depot and extension blocks and 0 for data blocks.
     */
    private int getPaddingValue(){
        int padding=0;
        switch(currentBlockType){
            case HEADERBLOCK: padding=-1; break;
            case BBDBLOCK: padding=-1; break;
            case XBBDBLOCK: padding=-1;	break;
        }
        return padding;
    }

	
    private int allocateBlock(int padding){
        return padBlock( padding, true );
    }

    /**
     * Pads the stream to the next block boundary and returns the index of the block the next write
     * starts. After the 80-byte header it adds 432 bytes and returns 0; at exactly 1024 bytes it
     * adds nothing and returns 1. With chain true, that index is first marked end of chain.
     */
    private int padBlock(int padding,boolean chain){
        int bb_idx=mainStream.size()/BLOCKSIZE-1;
        int padby=mainStream.size()%BLOCKSIZE;
        if(padby>0){
            while(padby<BLOCKSIZE){
                mainStream.write(padding);
                padby++;
            }
            bb_idx++;
        }
        if(chain) // padding alone doesn't add the block to the table
            setEndOfChain(bb_idx);

        if(bb_idx<0){
            BaseUtils.error("err --->>> bb_idx<0");
            return 0;
        }

        return bb_idx;
    }
	
    /**
     * set table entry for end of Chain value
     */
    private void setEndOfChain(int idx){
        setBatEntry(idx,MINUS2);
    }
	
    /**
     * Before sizes are fixed, grows the table in 512-entry steps until idx fits, filling new slots
     * with -2, and keeps blockCount one past the highest index set.
     */
    private void setBatEntry( int idx, int bbic )
    {
        if (!sizeFixed)
        {
            if (idx >= _cap)
            {
                do
                {
                    _cap += BLOCKSIZE;
                } while (_cap <= idx);
                int[] t1 = new int[_cap];

                System.arraycopy(blockTable, 0, t1, 0, blockCount);
                for (int k = blockCount; k < _cap; k++)
                {
                    t1[k] = MINUS2;
                }
                blockTable = t1;
            }
        }
        blockTable[idx] = bbic;
        if (blockCount <= idx)
        {
            blockCount=idx + 1;
        }
    }

    /**
     * Called once, from calculateSizes, with the final count; unset slots become -2, and
     * afterwards setBatEntry writes only within this length.
     */
    private void resizeBlockTable(int reservedSize){
        if(reservedSize<blockCount)
            throw new RuntimeException ("excel export error: size<linksCount: "+reservedSize+"<"+blockCount);

        int[] t1=new int[reservedSize];
        int copyLen=Math.min(blockCount,blockTable.length);
        System.arraycopy(blockTable,0,t1,0,copyLen );

        for (int k = copyLen; k < reservedSize; k++){
            t1[k]=MINUS2;
        }

        blockTable=t1;

        sizeFixed = true;
    }

    /**
     * Appends one 128-byte record and stores in d.startBlock and d.color the record offsets of its
     * start-block and size fields, which writeEntryData and writeRootDirectory patch later.
     */
    private boolean writeDirectoryEntry( OleDirectoryEntry d ){

        if(d.nameLength==0) {
            return false;
        }

        if(rootDirectory==null) {
            rootDirectory=new StreamWriter();
        }

        // Caps the name at 30 characters so the name area stays 64 bytes.
        if(d.nameLength>31) {
            d.nameLength=31;
        }

        int i = 0;
        while( i < d.nameLength-1 ){
            char kn = d.name.charAt( i );
            rootDirectory.writeShort( kn );
            i++;
        }

        // nameLength-1 characters plus 33-nameLength zero shorts always make 32 shorts, e.g. 5
        // gives 4 characters and 28 zeros.
        int cn = 32-( d.nameLength )+1;
        i=0;
        while( i < cn ){
            rootDirectory.writeShort( 0 );
            i++;
        }

        // nameLength*2 bytes, e.g. 10 for nameLength 5.
        rootDirectory.writeShort((short) (d.nameLength*2));

        rootDirectory.writeShort(d.type);

        rootDirectory.writeInt(d.leftSibling);
        rootDirectory.writeInt(d.rightSibling);
        rootDirectory.writeInt(d.child);

        rootDirectory.writeShort( 0 );
        rootDirectory.writeShort( 0 );
        rootDirectory.writeInt( 0 );
        rootDirectory.writeInt( 0 );
        rootDirectory.writeInt( 0 );
        rootDirectory.writeInt( 0 );
        rootDirectory.writeInt( 0 );
        rootDirectory.writeInt( 0 );
        rootDirectory.writeInt( 0 );
        rootDirectory.writeInt( 0 );

        d.startBlock=rootDirectory.size();
        // Stays -2 until writeEntryData or writeRootDirectory patches it.
        rootDirectory.writeInt(-2);

        d.color=rootDirectory.size();
        rootDirectory.writeInt( 0 );
        rootDirectory.writeInt( 0 );
        return true;
    }

    /**
     * Writes the first 80 bytes; fields at the named offsets stay 0 or -2 until patched, and the
     * rest of the 512-byte header block is filled with -1 by the next allocation, because the type
     * is set to HEADERBLOCK.
     */
    private void writeHeader(){

        mainStream.write(OLE_SIGNATURE);
        // clsid
        mainStream.writeInt(0);
        mainStream.writeInt(0);
        mainStream.writeInt(0);
        mainStream.writeInt(0);

        mainStream.writeShort(0x3e);
        mainStream.writeShort(3);
        mainStream.writeShort(65534);
        mainStream.writeShort(9); //BlockSizeIntoPowerOf2 -> 9

        mainStream.writeInt( 6 );
        mainStream.writeInt( 0 );
        mainStream.writeInt( 0 );
        mainStream.writeInt(0);
        mainStream.writeInt(0);
        mainStream.writeInt(0);
        // The same 4096 cutoff writeEntryData uses to send entries to the mini stream.
        mainStream.writeInt(4096);
        mainStream.writeInt( 0 );

        mainStream.writeInt( 0 );
        mainStream.writeInt( -2 );
        mainStream.writeInt( 0 );
        mainStream.writeInt( 0 );

        currentBlockType=HEADERBLOCK;
    }

    /**
     * Logs and returns the condition, so a caller can test and stop in one expression.
     */
    private boolean reportError(boolean err,String msg){
        if (err) {
            BaseUtils.error("ole document error " + msg);
        }
        return err;
    }

    /**
     * Set only as the constructor's last step.
     */
    private boolean built=false;

}
