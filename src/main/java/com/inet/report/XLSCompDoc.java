/*
 * Builds an OLE compound document in memory from a list of XLSOleElem entries, appending a
 * 512-byte header, data blocks, small block containers, XBBD, small block depot, BBD and directory
 * blocks to olestream in that order. The constructor drives everything: the type-5 root entry is
 * written to the directory stream first, then each other entry with its data. Streams under 4096
 * bytes are packed as 64-byte small blocks into chained container blocks, and larger ones get
 * their own block chains. Block links collect in bbLinks via bind_ and, once setNumXBBDBlocks has
 * sized the table, writeLinks copies them into the reserved BBD blocks.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.MemoryStream;

import java.io.Serializable;

public class XLSCompDoc implements Serializable {
    private static final long serialVersionUID = -8545124975553838020L;

    /**
     * Set by setLinkBuf once the final block count is known; after that bind_ stops enlarging
     * bbLinks, so every later index must fall inside the size chosen by setNumXBBDBlocks.
     */
    private boolean setLinksSize = false;

    private static final int  BLOCKSIZE        = 512; // size of a big block
    private static final int  SMALLBLOCKSIZE   = 64;  // size of a small block
    /**
     * Link values kept in bbLinks: MINUS2 closes a chain and is the default for unbound slots,
     * MINUS3 and MINUSC tag BBD and XBBD blocks, and MINUS1 is written into every byte of freshly
     * reserved BBD and XBBD blocks.
     */
    private static final int  MINUS1           = -1;
    private static final int  MINUS2           = -2;
    private static final int  MINUS3           = -3;
    private static final int  MINUSC           = -4;

    private static final short STORAGE_TYPE    = 1;
    static final short STREAM_TYPE    = 2;

    /**
     * olestream holds the whole file being built; sbdstream collects the small block depot, one
     * int per small block, and is created with the first small stream; rootstream holds the
     * directory, to which each writePPS call adds a 128-byte entry.
     */
    private MemoryStream olestream;
    private MemoryStream sbdstream;
    private MemoryStream rootstream;

    // header  defs

    private static final byte[] OLE_BYTES1=new byte[]
                             {(byte) 0xD0, (byte) 0xCF, 17, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};


    /**
     * Byte positions in the header block that are patched once the layout is known; the list at
     * BBD_BLOCKS_OFFSET runs to the end of the 512-byte header and so holds (512-76)/4 = 109 BBD
     * block numbers, which is why writeBBD moves to XBBD blocks past 109.
     */
    private static final int NUM_BBD_BLOCKS_OFFSET  = 44;
    private static final int ROOT_BLOCKS_OFFSET     = 48;
    private static final int SBD_BLOCKS_OFFSET      = 60;
    private static final int XBBD_BLOCKS_OFFSET     = 68;
    private static final int NUM_XBBD_BLOCKS_OFFSET = 72;
    private static final int BBD_BLOCKS_OFFSET      = 76;

    private    int     numBBDBlocks = 0; // count of blocks for big block depot
    private    int     firstRootBlock;
    /**
     * Stays MINUS2 when no small streams exist, and that value is then written to the header as
     * the depot start.
     */
    private    int     firstSBDContainer = MINUS2;
    private    int     firstExtBBDBlock = MINUS2;
    private    int     numExtBBDBlocks = 0;
    private    int     firstBBDBlock;
    private    int     root_blocks_num;
    /**
     * First container block for small blocks; writeRootData stores it as the root entry's start
     * block, so it remains MINUS2 when no stream is under 4096 bytes.
     */
    private    int     firstSBContainer = MINUS2;
    private    int     sblocksSize;      // summary size of all SBs
    private    int     currentSBContainer; // bb_idx
    /**
     * Small blocks already placed in currentSBContainer, 0 to 8; at 8 (8 x 64 = 512 bytes)
     * writeOleStream chains a fresh container.
     */
    private    int     currentSBNumInContainer;
    private    int     currentBlockTyp;

    /**
     * SBDBLOCK shares the value 2 with BBDBLOCK, so getFillByte pads depot blocks with -1 just
     * like BBD blocks.
     */
    private final static int HEADERBLOCK = 1;
    private final static int BBDBLOCK    = 2;
    private final static int SBDBLOCK    = 2;
    private final static int DATABLOCK   = 3;
    private final static int XBBDBLOCK   = 4;

    /**
     * Next free small block number; it also equals the number of ints in sbdstream, since each
     * small block adds one.
     */
    private    int smallBlocksCount;
    private int bbLinksLength=BLOCKSIZE;

    private static final int  MAXDATALINKSINHEADER  =   13843; // 109*127

    /**
     * In-memory block table: bbLinks[i] holds the number of the block after block i in its chain,
     * or a marker.
     */
    private int[] bbLinks= new int[bbLinksLength];
    /**
     * One past the highest index bound so far; setNumXBBDBlocks replaces it with the total block
     * count including BBD and XBBD blocks.
     */
    private int bbLinksCount=0;

    /**
     * Set only at the end of the constructor, so any early return leaves getOleDoc returning null.
     */
    private boolean ole_init=false;

    //----------------------------------------------------//
    //--- C O N S T R U C T O R  -------------------------//
    //----------------------------------------------------//

    public XLSCompDoc(final int units, final ObjectList elements)
    {
        int i;

        if(test_on_error(elements==null,"Element is not initialized")) return;
        if(test_on_error(elements.size()==0,"No Data")) return;

        olestream=new MemoryStream(2048);

        initHeader();

        XLSOleElem oleroot = null;

        // search the  root  !!!
        for(i=0;i<elements.size();i++)
        {
            oleroot = (XLSOleElem)elements.elementAt(i);
            if(oleroot.type==5)
                break;
        }
        // The loop ran to the end without a break, so no element has type 5 and the document stays
        // unbuilt.
        if(i==elements.size())
        {
            BaseUtils.error("root not found");
            return;
        }

        // The root is written first so it becomes directory entry 0 at rootstream offset 0, which
        // writeRootData relies on when it patches offsets 116 and 120; an empty root name aborts
        // the build.
        if(!writePPS(oleroot))
            return;


        // Remaining entries follow in list order; every type-5 element is skipped, and an entry
        // whose writePPS returns false gets neither a directory record nor data.
        for(i=0; i<elements.size(); i++) {
            XLSOleElem el=(XLSOleElem)elements.elementAt(i);
            if(el.type==5)
              continue;
            if(writePPS(el)) {
                switch(el.type&0xff) {
                  case STORAGE_TYPE:
                    writeOleStorage();
                    break;
                  case STREAM_TYPE:
                    writeOleStream(el);
                    break;
                }
            }
        }

        // Sizing runs after all streams and directory entries exist, because it counts the blocks
        // linked so far plus the directory's and small block depot's blocks. From here on bind_ can no longer grow
        // bbLinks.
        setNumXBBDBlocks();

        // XBBD blocks are reserved before the BBD blocks because writeBBD needs firstExtBBDBlock
        // to place the numbers of BBD blocks past the first 109.
        if(numExtBBDBlocks>0)
          writeXBBD();

        // The depot follows the XBBD blocks and precedes the BBD blocks; its block count was
        // already included by setNumXBBDBlocks.
        writeSBD();

        writeBBD();

        // The directory goes after the BBD blocks, once writeOleStream has patched every entry's
        // start block and size into rootstream.
        writeRootData();

        // Must be the final step, because every earlier writer, writeRootData included, has to
        // have made its bind_ calls first.
        writeLinks();

        ole_init=true;

    }
    //------------------------------------------//
    private void writeLinks()
    {

        int k,cp1;

        // BBD blocks are contiguous from firstBBDBlock, so entry k sits at (firstBBDBlock+1)*512 +
        // 4k; for firstBBDBlock 20, entry 0 lands at byte 10752. Slots past bbLinksCount keep the
        // -1 bytes from writeBBD.
        cp1=((firstBBDBlock+1)*BLOCKSIZE);

        for(k=0; k<bbLinksCount; k++) {
            olestream.replaceDWord(bbLinks[k], cp1);
            cp1+=4;

        }

    }


    public MemoryStream getOleDoc() {
        if(ole_init)
            return olestream;
        BaseUtils.error("cannot build ole document");
        return null;
    }

    //-------------------------------------------//

    private void writeRootData() {
      // positions to first sb
      rootstream.replaceDWord(firstSBContainer,116);

      // get position of first rootBB
      firstRootBlock=getNextBBIdx(0);
      // getNextBBIdx(0) pads with zero bytes and marks the directory's first block as a chain end,
      // which writeDataStream then extends.
      olestream.replaceDWord(firstRootBlock, ROOT_BLOCKS_OFFSET);

      //----------
      rootstream.replaceDWord(sblocksSize,120);

      writeDataStream(firstRootBlock, 0, rootstream);
    }
    //---------------------------------------------//


    private void setNumXBBDBlocks() {
      int p,pprev,bbc;
      final int additinal_max=(BLOCKSIZE/4)-1;   // 127
      final int bsiz=(BLOCKSIZE/4);              // 128
      final int additinal_start_idx=MAXDATALINKSINHEADER; // 13843

      pprev=0;

      // Rounds up to whole blocks: a 1280-byte directory needs (1280+511)/512 = 3 blocks.
      root_blocks_num=(rootstream.size()+BLOCKSIZE-1)/BLOCKSIZE;

      // Counts every block that is not a BBD or XBBD block: those linked so far plus the directory
      // and depot blocks, which are not written yet.
      bbc=bbLinksCount+root_blocks_num;
      if(sbdstream!=null)
        bbc+=(sbdstream.size()+BLOCKSIZE-1)/BLOCKSIZE;

      if(bbc<=additinal_start_idx) { // ->none xbbd blocks

        // Each BBD block holds 128 links and the BBD blocks need links of their own, so p is
        // iterated to a fixed point of p = ceil((bbc+p)/128). For bbc = 300 the guess 300/127 = 2
        // gives p = 429/128 = 3, then 430/128 = 3 again: 3 BBD blocks and 303 links.
        pprev=(bbc / additinal_max);

        for(;;) {
         p=(bbc+pprev+additinal_max)/bsiz;
         if(p==pprev) {
          bbLinksCount=bbc+p;
          numBBDBlocks=p;
          break;
         }
         if(p<pprev)
          throw new RuntimeException("p<last_p:" +p+" < "+pprev);
         pprev=p;
        }

      }else {
         // Past 13843 blocks the extra BBD numbers go into XBBD blocks, 127 each, which need links
         // too. For bbc = 20000 the remainder 6157 starts at 48, gives p = 49 twice, so
         // numBBDBlocks = 158, numExtBBDBlocks = 1 and bbLinksCount = 20000 + 158 + 1 = 20159.
         bbc-=additinal_start_idx; // 13843
         pprev=(bbc * additinal_max)/16128;//=(bbc*127/16128) =(bbc/127)

         for(;;) {
          p=(bbc+pprev+(pprev+126)/127+127)/bsiz;
          if(p==pprev) {
           bbLinksCount=bbc+p+109+((p+126)/127)+additinal_start_idx;
           numBBDBlocks=109+p;
           numExtBBDBlocks=(p+126)/127;
           break;
          }
          if(p<pprev)
           throw new RuntimeException("p<last_p:" +p+" < "+pprev);
          pprev=p;
        }

      }

      setLinkBuf(bbLinksCount);

    }



    /**
     * Reserves numExtBBDBlocks consecutive blocks of -1 bytes tagged MINUSC; the header gets the
     * first one and the count, and each later block's number goes into the last int of the block
     * before it.
     */
    private void writeXBBD() {

        currentBlockTyp=XBBDBLOCK;

        int xbb_idx;
        int fillbyte=getFillByte();

        for(int i=0; i<numExtBBDBlocks; i++) {
          xbb_idx=getNextBBIdx(fillbyte, false);
          bind_(xbb_idx, MINUSC);
          if(i==0) {
            firstExtBBDBlock=xbb_idx;
            olestream.replaceDWord(xbb_idx,XBBD_BLOCKS_OFFSET);
            olestream.replaceDWord(numExtBBDBlocks,NUM_XBBD_BLOCKS_OFFSET);
          }else {
            // link from the previous XBBD block to this one
            olestream.replaceDWord( xbb_idx, olestream.size()-4);
          }
          for(int k=0; k<BLOCKSIZE; k++) olestream.write(MINUS1);
        }
    }


    /**
     * Reserves numBBDBlocks consecutive -1 blocks tagged MINUS3 and records their numbers, the
     * first 109 in the header list and the rest in the XBBD blocks; writeLinks later fills these
     * blocks from bbLinks.
     */
    private void writeBBD() {

        int i,bb_idx,k;
        // write of all big blocks indexes to ole_stream
        currentBlockTyp=BBDBLOCK;
        bb_idx=getNextBBIdx(getFillByte());
        firstBBDBlock=bb_idx;
        int limit=(numBBDBlocks>109)?109:numBBDBlocks;


        olestream.replaceDWord(numBBDBlocks, NUM_BBD_BLOCKS_OFFSET);

        int blpos=BBD_BLOCKS_OFFSET;

        // bb_idx	-> Sectornr
        //-2			-> EndOfChain
        //-3			-> BBD-Sector
        //-4			-> XBBD-Sector


        for(i=0; i<limit; i++) {
          bind_(bb_idx+i, MINUS3);
          olestream.replaceDWord(bb_idx+i,blpos);
          blpos+=4;
          for(int t=0; t<BLOCKSIZE; t++) olestream.write(MINUS1);
        }

        if(numBBDBlocks > 109) { // extended bbd blocks
          // link values for extended bbd data

          int xbb_count=0;
          final int additinal_max=(BLOCKSIZE/4)-1;   // 127

          int intcount=0;

          // Numbers past 109 are written from the data start of the first XBBD block.
          blpos=((firstExtBBDBlock+1)*BLOCKSIZE);


         for(i=109; i<numBBDBlocks; i++) {
            bind_(bb_idx+i, MINUS3);
            // After 127 entries blpos skips the block's final int, which holds the next XBBD block
            // number; as the XBBD blocks are contiguous, this lands on the next block's start, so
            // 130 extra BBD blocks put 127 entries in the first XBBD block and 3 in the second.
            if(intcount==additinal_max) {
               // the last entry of an XBBD block links to the next XBBD block
               xbb_count++;
               if(xbb_count>=numExtBBDBlocks)
                  throw new RuntimeException("xbb_count>=numExtBBDBlocks: "+xbb_count+" >= "+numExtBBDBlocks);
               intcount=0;
               blpos+=4;
            }
            olestream.replaceDWord(bb_idx+i,blpos );
            for(k=0; k<BLOCKSIZE; k++) olestream.write(MINUS1);
            intcount++;

            blpos+=4;
          }
        }
    }
    //--------------------------------------------//
    private void writeSBD() {

        // Appends the small block depot as whole chained blocks and records its first block and
        // block count in the header; without small streams only MINUS2 is written as the start.
        int bb_idx;
        int i;
        if(sbdstream==null || sbdstream.size()==0) {
            olestream.replaceDWord(firstSBDContainer,SBD_BLOCKS_OFFSET);
            return;
        }

        // Padding before the depot uses getFillByte for whatever block type was set last.
        firstSBDContainer=getNextBBIdx(getFillByte());

        // write data
        currentBlockTyp=SBDBLOCK;
        sbdstream.writeTo(olestream);
        // Pads the depot's last block with -1 and returns the block after it: 600 bytes starting
        // at block 20 fill blocks 20 and 21, return 22 and give a count of 2.
        bb_idx=getNextBBIdx(getFillByte());

        for(i=firstSBDContainer; i<bb_idx-1; i++)
          bind_(i,i+1);        // concatenation of all sbd-Blocks
        bind_(i);              // end of chain for the last block
        olestream.replaceDWord(firstSBDContainer,SBD_BLOCKS_OFFSET);
        olestream.replaceDWord(bb_idx-firstSBDContainer,SBD_BLOCKS_OFFSET+4); // number of SBD blocks
    }
    //--------------------------------------------//

    private void writeOleStream(XLSOleElem el) {

      // Writes one stream's data, then patches its directory entry with the start block and byte
      // size; el.data is dropped afterwards.
      if(el.data.size()!=el.stream_size) BaseUtils.error("err --->>> data.size()!=el.size");

        int src_idx;
        int dest_idx;
        int first_idx;
        // Streams under 4096 bytes (8 big blocks) become 64-byte small blocks, and their start is
        // then a small block number, not a big block number.
        boolean smallblock=el.stream_size<BLOCKSIZE*8;
        int k;
        byte[] buffer;
        int left;
        int data_idx;
        boolean use_sb_container;

        buffer=el.data.getBuffer();

        use_sb_container=false;
        src_idx=0;
        dest_idx=0;

        if(smallblock) {
          // The first small stream opens the first container at the current end of olestream and
          // creates the depot.
          if(sbdstream==null) {
            firstSBContainer=getNextBBIdx(getFillByte());
            sbdstream=new MemoryStream();
            currentBlockTyp=DATABLOCK;
            currentSBContainer=firstSBContainer;
          }else
            if(currentSBContainer < (olestream.size()/BLOCKSIZE)-1 ) {
              use_sb_container=true;
            }

          first_idx=smallBlocksCount;
          for(src_idx=0;;) {
            if(src_idx >= el.stream_size) break;
            // A full container is chained to a fresh block at the end of olestream, and writes
            // switch back to appending.
            if(currentSBNumInContainer >= 8) {
              // new block
              dest_idx=getNextBBIdx(getFillByte());
              use_sb_container=false;
              currentBlockTyp=DATABLOCK;
              bind_(currentSBContainer,dest_idx);
              currentSBContainer=dest_idx;
              currentSBNumInContainer=0;
            }

            int block_vol=Math.min(SMALLBLOCKSIZE, el.stream_size-src_idx);

            // write data
            if(use_sb_container) {
              // Next free slot: the container's data start plus 64 bytes per used slot.
              dest_idx=(currentSBContainer+1)*BLOCKSIZE+currentSBNumInContainer*SMALLBLOCKSIZE;
              olestream.replaceBytes(buffer, src_idx, dest_idx, block_vol);
            }else
              olestream.write(buffer, src_idx, block_vol);

            left=(SMALLBLOCKSIZE-block_vol);
            for(k=0; k<left; k++) olestream.write(0);
            //---------------------
            // link the previous small block to this one
            if(smallBlocksCount>first_idx)
              sbdstream.writeInverseInt(smallBlocksCount);
            smallBlocksCount++;

            currentSBNumInContainer++;
            src_idx+=SMALLBLOCKSIZE;
          }

          // Counts whole small blocks, so the 150-byte stream adds 192.
          sblocksSize+= (((el.stream_size+SMALLBLOCKSIZE-1)/SMALLBLOCKSIZE)*SMALLBLOCKSIZE);
          sbdstream.writeInverseInt(MINUS2);
        }else {
          // Large streams get their own chain from the next block, padded with zero bytes.
          dest_idx=getNextBBIdx(getFillByte());
          currentBlockTyp=DATABLOCK;
          first_idx=dest_idx;
          data_idx=getFillByte();
          writeDataStream(dest_idx, data_idx, el.data);
        }

        el.data=null;

        // update data link

        rootstream.replaceDWord(first_idx, el.rel_offset_1stBlock);
        //----------------------------------------------------------
        rootstream.replaceDWord(el.stream_size, el.rel_offset_number_blocks);

    }
    //---------------------------------------------------------//

    private int writeDataStream(int bb_idx, int fill, MemoryStream stream)
    {

         /*    src and dest are assumed to be aligned with BLOCKSIZE*/
        int i;
        // Copies stream into consecutive blocks from bb_idx, which must be the block at the
        // current end of olestream, pads the last one with fill, links each block to the next and
        // ends the chain, returning the last block. A 1300-byte stream at block 10 fills blocks 10
        // to 12, the last with 276 data and 236 fill bytes.
        int left;
        int new_idx=0;
        int old_idx;
        old_idx=bb_idx;

        for(i=0; i<stream.size(); i+=BLOCKSIZE) {
          if(i==0)
            new_idx=bb_idx;
          else
            new_idx=getNextBBIdx(fill);

          left=Math.min(BLOCKSIZE, stream.size()-i);
          stream.writeTo(olestream, i, left);

          for(int t=0; t<BLOCKSIZE-left; t++) olestream.write(fill);
          if(new_idx>bb_idx)
            bind_(old_idx, new_idx);

          old_idx=new_idx;
        }
        new_idx=old_idx;
        bind_(new_idx);
        return new_idx;
    }
    //---------------------------------------------------//



    private int getFillByte() {

      // Padding value for the current block type: -1 for header, BBD, SBD and XBBD blocks, 0 for
      // data blocks.
      int fb;
      switch(currentBlockTyp) {
        case  HEADERBLOCK:
        case  BBDBLOCK:
        case  XBBDBLOCK:
         fb=-1;
        break;
        default:
          fb=0;
      }

      return fb;
    }


     private int getNextBBIdx(final int fillbyte)
     {
      return getNextBBIdx(fillbyte, true);
     }

      /**
       * Returns the block that begins at the current end of olestream, first padding a partial
       * block with fillbyte. Block n starts at byte (n+1)*512 because the header takes the first
       * 512 bytes: at size 1000 the index is 0 with 488 bytes used, so 24 fill bytes are added and
       * 1 is returned.
       */
      private int getNextBBIdx(final int fillbyte, boolean bind_item)
      {

        int coffs=olestream.size();
        int bb_idx=(coffs/BLOCKSIZE)-1;
        int left=coffs % BLOCKSIZE;

        if(left>0) {

            while(left<BLOCKSIZE) {
                olestream.write(fillbyte);  // pad up to the block boundary
                left++;
            }

            bb_idx++;
        }

        // The block is marked as a chain end until a later bind_ links it onward.
        if(bind_item)
          bind_(bb_idx);

        if(bb_idx<0) {
          BaseUtils.error("err --->>> bb_idx<0");
          return 0;
        }

        return bb_idx;
      }
      //-------------------------------------------//

      private void bind_(final int idx) { bind_(idx, MINUS2); }

      /**
       * Before setLinkBuf the table grows in steps of 512 until idx fits, and slots from
       * bbLinksCount on are set to MINUS2; idx 1100 at length 512 grows it to 1536.
       */
      private void bind_(final int idx, final int value)
      {
          if(!setLinksSize && idx>=bbLinksLength) {
               do {
                  bbLinksLength+=BLOCKSIZE;
               }while(bbLinksLength<=idx);

               int[] oldlinks=bbLinks;
               bbLinks=new int[bbLinksLength];
               System.arraycopy(oldlinks,0,bbLinks,0,bbLinksCount);
               for(int k=bbLinksCount;k<bbLinksLength;k++)
                  bbLinks[k]=MINUS2;
          }



          bbLinks[idx]=value;
          if(bbLinksCount<=idx) bbLinksCount=idx+1;
      }

      /**
       * Replaces bbLinks with exactly size slots, keeping bound links and setting the rest to
       * MINUS2; a size below bbLinksCount throws.
       */
      private void setLinkBuf(final int size) {
          if(size<bbLinksCount)
            throw new RuntimeException("excel export error: size<linksCount: "+size+"<"+bbLinksCount);

          int[] newlinks=new int[size];
          int cplen=Math.min(bbLinksCount, bbLinks.length);
          System.arraycopy(bbLinks,0,newlinks,0,cplen);

          for(int i=cplen; i<size; i++)
            newlinks[i]=MINUS2;

          bbLinks=newlinks;

          setLinksSize=true;

      }

      //------------------------------------------------//
      private void writeOleStorage() {
      // Appends two zero shorts and eleven zero ints, 48 bytes, to the directory stream after the
      // storage entry from writePPS.
      rootstream.writeInversShort (0);
      rootstream.writeInversShort (0);
      rootstream.writeInverseInt(0);
      rootstream.writeInverseInt(0);
      rootstream.writeInverseInt(0);
      rootstream.writeInverseInt(0);
      rootstream.writeInverseInt(0);
      rootstream.writeInverseInt(0);
      rootstream.writeInverseInt(0);
      rootstream.writeInverseInt(0);
      rootstream.writeInverseInt(0);
      rootstream.writeInverseInt(0);
      rootstream.writeInverseInt(0);
     }

    //-------------------------------------------//
    private boolean writePPS(final XLSOleElem el) {
        // write the pps

        if(el.name_size==0)
            return false;

        // Builds a 128-byte entry: a 64-byte name field, name length, type, three tree links,
        // zeroed fields, then start block and size, whose positions are kept in el for later
        // patching.
        if(rootstream==null)
            rootstream=new MemoryStream();

        int k;

        // Caps name_size on the element itself; since name_size-1 characters are written, at most
        // 30 appear.
        if(el.name_size>31) // name-len=dwSize*2 -> max 64 Byte UNICODE
            el.name_size=31;

        char chr;

        for(k=0; k<el.name_size-1; k++) {
           chr=el.name.charAt(k);
           rootstream.writeInversShort(chr);
        }

        // pad the name to 32 UNICODE characters
        int null_bytes=(32+1)-el.name_size;

        for(k=0; k<null_bytes; k++)
            rootstream.writeInversShort(0);

        // Length in bytes including the terminator slot: name_size 7 writes 6 characters and
        // stores 14.
        rootstream.writeInversShort (el.name_size*2); // name-length =dWord lenght*2

        // one PPS
        final int type=el.type; // STORAGE or STREAM or ROOT
        rootstream.writeInversShort ( type);
        rootstream.writeInverseInt(el.previous); //dir_prev /* backward link in the tree */
        rootstream.writeInverseInt(el.next); //dir_next  /* forward link in the tree */
        rootstream.writeInverseInt(el.dir); //dir_dir  points to the *one* sub-dir if it exists
        // Zeroed fields fill entry bytes 80 to 115, so the start block lands at entry offset 116.
        rootstream.writeInversShort(0);
        rootstream.writeInversShort(0);
        rootstream.writeInverseInt(0);
        rootstream.writeInverseInt(0);
        rootstream.writeInverseInt(0);
        rootstream.writeInverseInt(0);
        rootstream.writeInverseInt(0);
        rootstream.writeInverseInt(0);
        rootstream.writeInverseInt(0);
        rootstream.writeInverseInt(0);

        // Absolute position in rootstream, so any entry can be patched later; the root's is 116.
        el.rel_offset_1stBlock=rootstream.size();  // buffer for 1stBlock
        rootstream.writeInverseInt(MINUS2);

        el.rel_offset_number_blocks=rootstream.size(); // stream size
        rootstream.writeInverseInt( 0);
        rootstream.writeInverseInt( 0);

        return true;
    }
    //-------------------------------------------//
    private void initHeader() {

        // Writes the first 80 header bytes; the first getNextBBIdx pads the rest of the 512-byte
        // block with -1 because currentBlockTyp is HEADERBLOCK.
        int block_size_in_power_2=9;  // 2^^9=512
        int small_block_size_in_power_2=6; // 2 ^^ 6


//----writer
      olestream.write(OLE_BYTES1);
      olestream.writeInverseInt(0);
      olestream.writeInverseInt(0);
      olestream.writeInverseInt(0);
      olestream.writeInverseInt(0);
      olestream.writeInversShort(62);
      olestream.writeInversShort(3); //
      olestream.writeInversShort  (65534);//! byte order type 0xfe 0xff little-ending
      olestream.writeInversShort  (block_size_in_power_2);
      olestream.writeInverseInt  (small_block_size_in_power_2);
      olestream.writeInverseInt(0);
      olestream.writeInverseInt(0);
      olestream.writeInverseInt(0);
      olestream.writeInverseInt(0);
      olestream.writeInverseInt(0);
      olestream.writeInverseInt(4096);
      olestream.writeInverseInt(0);
      olestream.writeInverseInt(0);
      // Offset 68: XBBD start, MINUS2 unless writeXBBD replaces it; the next two ints are the XBBD
      // count and the first slot of the header's BBD list.
      olestream.writeInverseInt(MINUS2);
      olestream.writeInverseInt(0);
      olestream.writeInverseInt(0);
      currentBlockTyp=HEADERBLOCK;


    }

/**
 * Logs the message when the condition holds and returns the condition so callers can return early
 * in one line.
 */
private boolean test_on_error(final boolean anything, final String text) {
    if(anything) {
        BaseUtils.error("ole document error "+text);
    }
    return anything;
}

//----------------------------------------------------------------------
}
