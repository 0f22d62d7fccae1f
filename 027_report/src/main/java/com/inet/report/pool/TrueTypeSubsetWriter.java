/*
 * Produces TrueType font bytes for embedding, either the whole font or, when fontInfo.subsetted is
 * set, a font whose glyf and loca tables keep only the glyphs that getCharWidth recorded in
 * glyphCharMap. Glyph ids are marked by character lookups, then buildFontData opens the font file,
 * reads the source loca offsets, adds the components of composite glyphs, and rebuilds glyf and
 * loca. It then writes the table directory and table data into one output array through a shared
 * write cursor. The result can be zlib-compressed, and the per-call buffers are cleared before it
 * is returned.
 */
package com.inet.report.pool;

import com.inet.report.ReportViewerSupport;
import com.inet.report.list.CharList;
import com.inet.report.util.ByteWriter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds the data of a TrueType font for embedding, either the complete font or a subset with only the used glyphs.
 */

public final class TrueTypeSubsetWriter implements Serializable {
    /**
     * Opened by buildFontData and closed by closeFile; every read helper seeks on it, so they only
     * work during a buildFontData call.
     */
    private RandomAccessFile fontFile;
    private boolean charMapReady=false;
    /**
     * Total byte size of the output array; writeTables and buildFullFont add to it with +=, so
     * buildFontData must reset it to 0 after each build.
     */
    private int outputLength=0;
    private byte[] output;
    /**
     * Write cursor into output used by writeShort, writeInt and writeTag, and advanced by hand
     * after each table copy.
     */
    private int outputPos;
    private boolean useShortLoca;
    private int locaTableLength;
    /**
     * Start offsets of each glyph inside the source glyf table, read from loca; entry i+1 marks
     * the end of glyph i, so there is one more entry than glyphs.
     */
    private int[] glyphOffsets;
    /**
     * Unpadded byte length of the rebuilt glyf table; it goes into the directory, while the array
     * itself is padded to a multiple of 4.
     */
    private int glyfTableLength;
    private int ascent;
    private int descent;
    private int capHeight;
    private int stemV;
  public char[] glyphCharMap;
    FontInstance fontInfo;
    boolean pdfPsExport;
    boolean subset;
    /**
     * Characters already logged as missing, so each is reported once and at most 100 are reported.
     */
    private CharList warnedChars;
    TrueTypeSubsetWriter(FontInstance fontInfo, boolean pdfPsExport) {
        this.fontInfo=fontInfo;
        this.pdfPsExport=pdfPsExport;
        ascent=fontInfo.getAscent();
        descent=fontInfo.getCapHeight();
        capHeight=fontInfo.getDescent();
        stemV=fontInfo.getMaxWidth();
        subset=fontInfo.isBuiltIn();
        
    }
    public final  int getFontIndex() {
    	return fontInfo.getFlags(); 
    }
    public final byte[] getFontData() throws IOException 
    {
        return buildFontData(false);
    }
    /**
     * Works on copies of the owner's per-table checksums and lengths, because a subset build
     * overwrites the glyf and loca entries with values for the rebuilt tables. Here tableOffsets
     * holds checksums, not offsets; writeTables writes it into the directory's checksum field.
     */
    public final byte[] buildFontData(boolean compress) throws IOException {
        tableOffsets=new int[fontInfo.owner.tableLengths[fontInfo.fontId].length];
        tableLengths=new int[fontInfo.owner.tableLengths[fontInfo.fontId].length];
        for (int i=0; i<fontInfo.owner.tableLengths[fontInfo.fontId].length; i++){
            tableOffsets[i]=fontInfo.owner.tableChecksums[fontInfo.fontId][i];
            tableLengths[i]=fontInfo.owner.tableLengths[fontInfo.fontId][i];
        }
        fontFile=new RandomAccessFile(fontInfo.owner.fontPath,"r");
        if (fontInfo.subsetted) {
           buildSubset();
        } 
       else {
        buildFullFont();
       }
        closeFile();
        // Compression replaces the buffer with its deflated form, or keeps it unchanged if
        // deflating fails.
        if(compress) output=compressFont( output,output.length );
        // Clearing the cursor, length and buffers lets the next call start from zero and stops
        // this instance from holding the font bytes after returning.
        outputPos=0;
        outputLength=0;
        byte[] out=output;
        output=null;
        glyphOffsets=null;
        return out;
    }
    public final void closeFile(){
       if (fontFile==null) return;
       // Any failure on close is ignored and leaves fontFile set.
       try{fontFile.close(); fontFile=null;} catch(Throwable e ){}
    }
    public final void initCharMap() {
        if (charMapReady) return;
        createCharMap();
        charMapReady=true;
    }
    private void createCharMap() {
        int glyphCount= fontInfo.getDefaultWidth();
        glyphCharMap=new char[glyphCount];
        for (int i=0; i<glyphCount; i++) glyphCharMap[i]='\uE000';
    }
    /**
     * Builds the char map on first use, and marks the glyph of each mapped character as used when
     * the font is embedded. That marking is the only way buildSubset learns which glyphs to keep.
     */
    public final int getCharWidth(char character) {
        initCharMap();
        int charWidth=0;
        switch (character) {
            case '\t':
                // A tab takes the width of glyph getGlyphCount()-1; with zero glyphs the width
                // stays 0.
                int glyphId=fontInfo.getGlyphCount();
                if (glyphId>0) {
                    charWidth=fontInfo.getGlyphWidth(glyphId-1);
                }
                break;
            case '\u0013': break;
            case '\u0010': break;
            default:
                int mapId=fontInfo.mapChar(character);
                // 0xFFFF from mapChar means the character has no glyph; the width stays 0 and the
                // character is logged once.
                if (mapId==0xFFFF) {
                    if (warnedChars==null ) warnedChars=new CharList();
                    if (warnedChars.size()<100 && !warnedChars.contains(character)){
                       ReportViewerSupport.logMessage("character " +character +
                               "=" +(int)character +" not found in font " + fontInfo.owner.embeddingNotices[fontInfo.fontId][0]);
                       warnedChars.add(character);
                    }
                } else {
                  charWidth=fontInfo.getCharWidth((char)mapId);
                  if (charWidth==0) {
                   ReportViewerSupport.logMessage("character "+character+"="+
                           (int)character+" : width=0");
                  }
                   if (fontInfo.embedded) setCharMapping(character, mapId);
                }
            }
        return charWidth;
    }
   /**
    * Outside PDF/PS export only a warning is logged and the character is returned as it is;
    * otherwise an unmapped character gives '\0'.
    */
   public final char mapCharToGlyph(char ch){
       if (!pdfPsExport) {
           ReportViewerSupport.logWarning("this function can be call by PDF/PS Export only");
       return ch;
      }
      int mapId=fontInfo.mapChar(ch);
      if (mapId==0xFFFF) return '\0';
      return (char)mapId;
    }
    private void buildSubset() throws IOException {
        if (!readLocaTable()) {
            ReportViewerSupport.logWarning("can not read loca table");
            return;
        }
        // Glyph 0 and the components of composite glyphs are added next, because glyphCharMap only
        // holds glyphs reached directly from characters.
        boolean[] glyphUsed=newGlyphUsedArray();
        if (glyphUsed==null) {
            ReportViewerSupport.logWarning("can not create glyph used");
            return;
        }
        collectUsedGlyphs(glyphUsed);
        // boxList gets one entry per source loca entry, so its last slot can hold the end offset
        // of the final glyph.
        int[] boxList=new int[glyphOffsets.length];
        byte[] glyfTable=buildGlyfTable(glyphUsed, boxList);

        // The new checksum and length are stored at the glyf and loca slots, so the directory in
        // writeTables describes the rebuilt tables, not the ones in the file.
        tableOffsets[fontInfo.owner.glyfIndex[fontInfo.fontId]]=calcChecksum(glyfTable);
        tableLengths[fontInfo.owner.glyfIndex[fontInfo.fontId]]=glyfTableLength;

        byte[] locaTable=buildLocaTable(boxList);
        tableOffsets[fontInfo.owner.locaIndex[fontInfo.fontId]]=calcChecksum(locaTable);
        tableLengths[fontInfo.owner.locaIndex[fontInfo.fontId]]=locaTableLength;
        writeTables(glyfTable, locaTable);
    }
    private boolean[] newGlyphUsedArray() {
        boolean[] glyphUsed=null;
        glyphUsed=new boolean[glyphCharMap.length];
        for (int i=0; i<glyphCharMap.length; i++) glyphUsed[i]=glyphCharMap[i]!='\uE000';
        return glyphUsed;
    }
    /**
     * PDF/PS export uses the shorter list, which has no name, post or OS/2 table.
     */
    private   String[] getTableNames() {
        if(pdfPsExport) return tableNamesSubset;
        return tableNamesFull;
    }
    /**
     * Runs three passes over the table names: size the output, write the directory, then copy
     * table data in the same order. For PDF/PS export the first name, cmap, is skipped in all
     * three passes.
     */
    private void writeTables(byte[] glyfTable, byte[] locaTable) throws IOException {
        int tableIndex=0, tableOffset=0;
        int tableCount=0;
        String[] fontTableNames=getTableNames();
        int firstTable=pdfPsExport?1:0;
        // Starts at 2 because the first pass skips glyf and loca, which writeTables only ever
        // writes in a subset build, yet both still get a directory entry.
        tableCount=2; tableOffset=0;
        int i=firstTable;
        for (; i<fontTableNames.length; i++) {
            String tableName=fontTableNames[i];
            if ((fontInfo.subsetted  && ((tableName.equals("glyf") || (tableName.equals("loca"))))) ){
                // glyf and loca sit at positions 3 and 7 in both name lists; any other position is
                // only logged.
                if (i!=3 && i!=7) {
                  ReportViewerSupport.logMessage("error in table order i="+i);
                }
               continue;
            }
            tableIndex=fontInfo.owner.tableIndexByType[fontInfo.fontId][i];
            if (tableIndex==-1) {
                ReportViewerSupport.logMessage("table " +tableName+" not found");
                continue;
            }
            int tableLength=fontInfo.owner.tableLengths[fontInfo.fontId][tableIndex];
            // Rounds the length up to a multiple of 4, e.g. 10 becomes 12; the array starts as
            // zeros, so the extra bytes are the padding.
            tableLength=(tableLength+3)&~3;
            tableCount++;
            outputLength+=tableLength;
        }
         if (fontInfo.subsetted) {
            outputLength+=locaTable.length; outputLength+=glyfTable.length;
         }
        // The directory is a 12-byte header plus 16 bytes per table, so with 9 tables the first
        // table data starts at 156.
        tableOffset=tableCount*16+12;
        outputLength+=tableOffset;
        output=new byte[outputLength];
        outputPos=0;
        writeInt(0x00010000); // magic
        writeShort(tableCount); // numTables
        // The lookup gives floor(log2(tableCount)). For 9 tables it is 3, so searchRange is
        // 8*16=128 and rangeShift is (9-8)*16=16.
        int max2pow=entrySelectorTable[tableCount];
        writeShort((1<<max2pow)<<4); // searchRange
        writeShort(max2pow); // entrySelector
        writeShort((tableCount-(1<<max2pow))<<4); // rangeShift
        int sub=pdfPsExport?1:0;
        for (i=sub; i<fontTableNames.length; i++) {
            String tableName=fontTableNames[i];
            tableIndex=fontInfo.owner.tableIndexByType[fontInfo.fontId][i];
            if (tableIndex==-1) continue;
            writeTag(tableName);
            // Writes the checksum from the copied array, so the glyf and loca entries carry the
            // checksums computed for the rebuilt tables.
            writeInt(tableOffsets[tableIndex]);
            int tableLength=tableLengths[tableIndex];
            writeInt(tableOffset);
            // The directory stores the exact length, while the next offset moves by the padded
            // length so each table starts on a 4-byte boundary.
            writeInt(tableLength);
            tableLength=(tableLength+3)&~3;
            tableOffset+=tableLength;
        }
        for (i=sub; i<fontTableNames.length; i++) {
            String tableName=fontTableNames[i];

            int tableIndexReal=fontInfo.owner.tableIndexByType[fontInfo.fontId][i];
            if (tableIndexReal==-1) continue;
            if (fontInfo.subsetted && tableName.equals("glyf") ) {
                // The rebuilt glyf and loca arrays are already padded to 4 bytes, so copying their
                // full length keeps the data in line with the directory offsets.
                System.arraycopy(glyfTable, 0, output, outputPos,
                        glyfTable.length); outputPos+=glyfTable.length;
                glyfTable=null;
                continue;
            }
            if (fontInfo.subsetted && tableName.equals("loca") ) {
                System.arraycopy(locaTable, 0, output, outputPos,
                        locaTable.length);
                outputPos+=locaTable.length;
                locaTable=null;
                continue;
            }
           int  offset=fontInfo.owner.tableOffsets[fontInfo.fontId][tableIndexReal];
           int tableLength=fontInfo.owner.tableLengths[fontInfo.fontId][tableIndexReal];
            // Other tables are copied unchanged from the font file at the owner's recorded offset.
            fontFile.seek(offset);
            fontFile.read(output, outputPos, tableLength);
            tableLength=(tableLength+3)&~3;
            outputPos+=tableLength;
            tableOffset+=tableLength;
        }
    }
    /**
     * Copies every table the owner lists, in its order, with its original checksum; the char map
     * plays no part here.
     */
    private void buildFullFont() throws IOException {
        int tableIndex=0, tableOffset=0;
        int tableCount=fontInfo.owner.tableTags[fontInfo.fontId].length;
        for (tableIndex=0; tableIndex<tableCount; tableIndex++) {
            int tableLength=fontInfo.owner.tableLengths[fontInfo.fontId][tableIndex];
            tableLength=(tableLength+3)&~3;
            outputLength+=tableLength;
        }
        tableOffset=tableCount*16+12;
        outputLength+=tableOffset;
        output=new byte[outputLength];
        outputPos=0;
        writeInt(0x00010000); // magic
        writeShort(tableCount); // numTables
        int max2pow=entrySelectorTable[tableCount];
        writeShort((1<<max2pow)<<4); // searchRange
        writeShort(max2pow); // entrySelector
        writeShort((tableCount-(1<<max2pow))<<4); // rangeShift
        tableOffset=16*tableCount+12;
        for (tableIndex=0; tableIndex<tableCount; tableIndex++) {
            writeTag(fontInfo.owner.tableTags[fontInfo.fontId][tableIndex]);
            writeInt(fontInfo.owner.tableChecksums[fontInfo.fontId][tableIndex]); // checksum
            int tableLength=fontInfo.owner.tableLengths[fontInfo.fontId][tableIndex];
            writeInt(tableOffset);
            writeInt(tableLength);
            tableLength=(tableLength+3)&~3;
            tableOffset+=tableLength;
        }
        for (tableIndex=0; tableIndex<tableCount; tableIndex++) {
            int offset=fontInfo.owner.tableOffsets[fontInfo.fontId][tableIndex];
            int tableLength=fontInfo.owner.tableLengths[fontInfo.fontId][tableIndex];
            fontFile.seek(offset);
            fontFile.read(output, outputPos, tableLength);
            tableLength=(tableLength+3)&~3;
            outputPos+=tableLength;
            tableOffset+=tableLength;
        }
    }
    /**
     * With short loca each entry is the offset halved in 2 bytes, otherwise the offset in 4 bytes.
     * For 5 offsets in short form locaTableLength is 10 and the array is padded to 12.
     */
    private byte[] buildLocaTable(int[] offsets) {
        if (useShortLoca) {
            locaTableLength=offsets.length*2;
        } else {
            locaTableLength=offsets.length*4;
        }
        byte[] locaTable=new byte[(locaTableLength+3)&~3];
        int bp=0;
        for (int i=0; i<offsets.length; i++) {
            int offset=offsets[i];
            if (useShortLoca) {
                bp=putShort(locaTable, bp, offset/2);
            } else {
                bp=putInt(locaTable, bp, offset);
            }
        }
        return locaTable;
    }
    private boolean readLocaTable() throws IOException {
        int index=fontInfo.owner.headIndex[fontInfo.fontId];
        if (index==-1)  throw new RuntimeException("Table head not found");
        int headOffset=getTableOffset(index);
        if (headOffset==-1) throw new RuntimeException("Table head not found");
        // A zero unsigned short read 51 bytes into the head table selects the 2-byte loca format.
        fontFile.seek(headOffset+51);
        useShortLoca=fontFile.readUnsignedShort()==0;
        index=fontInfo.owner.locaIndex[fontInfo.fontId];
        if (index==-1) throw new RuntimeException("Table loca not found");
        int locaOffset=getTableOffset(index);
        if (locaOffset==-1) throw new RuntimeException("Table loca not found");
        fontFile.seek(locaOffset);
        int locaLength=getTableLength(index);
        int entryCount=fontInfo.getDefaultWidth();
        if (useShortLoca) {
            int glyphCount=locaLength/2;
            // The entry count is capped at one more than fontInfo.getDefaultWidth(), which matches
            // the glyph slots in glyphCharMap plus the closing end offset.
            if (glyphCount>entryCount+1) {
                ReportViewerSupport.logMessage("entries number "+glyphCount+" corrected through "+(entryCount+1));
                glyphCount=entryCount+1; 
			}
            glyphOffsets=new int[glyphCount];
            for (int i=0; i<glyphCount; i++) {
                // Short loca entries store half the real offset, so they are doubled here.
                glyphOffsets[i]=fontFile.readUnsignedShort()*2;
            }
        } else {
            int glyphCount=locaLength/4;
            if (glyphCount>entryCount+1) {
                ReportViewerSupport.logMessage("entries number "+glyphCount+" corrected through "+(entryCount+1));
                glyphCount=entryCount+1; 
			}
            glyphOffsets=new int[glyphCount];
            for (int i=0; i<glyphCount; i++) {
                glyphOffsets[i]=fontFile.readInt();
            }
        }
        return true;
    }
    private byte[] buildGlyfTable(final boolean[] glyphUsed, int[] boxList) throws IOException {
        int offset=0, dstOffset=0;
        int glyphCount=0;
        int index=fontInfo.owner.glyfIndex[fontInfo.fontId];
        if (index==-1) throw new RuntimeException("Table glyph not found");
        int glyfOffset=getTableOffset(index);
        if (glyfOffset==-1) throw new RuntimeException("Table glyph not found");
        ByteWriter baos=new ByteWriter();
        // Each glyph's new start is recorded before the unused check, so an unused glyph gets zero
        // length. For example, if glyph 0 is used and 20 bytes long, glyph 1 is unused and glyph 2
        // is used and 12 bytes long, boxList becomes 0, 20, 20, 32.
        for (glyphCount=0; glyphCount<boxList.length-1; glyphCount++) {
            boxList[glyphCount]=dstOffset;
            boolean used=glyphUsed[glyphCount];
            if (!used) continue;
            int glyphOffset=glyphOffsets[glyphCount];
            int glyphLength=glyphOffsets[glyphCount+1]-glyphOffset;
            offset=glyfOffset+glyphOffset;
            if (glyphLength>0) {
                byte[] glyphBuffer=new byte[glyphLength];
                fontFile.seek(offset);
                fontFile.read(glyphBuffer);
                baos.write(glyphBuffer);
                dstOffset+=glyphLength;
            }
        }
        // The last slot holds the end of the final glyph, which the loca format needs.
        boxList[boxList.length-1]=dstOffset;
        glyfTableLength=dstOffset;
        // Pads the array to a multiple of 4 with zeros, while glyfTableLength keeps the unpadded
        // size.
        int padLen=glyfTableLength%4;
        if (padLen !=0) {
            for (int i=0; i<(4-padLen); i++) {
                baos.write(0);
            }
        }
        return baos.toByteArray();
    }
    /**
     * Throws when the owner recorded -1 for the table, so callers' own -1 checks never see -1
     * returned.
     */
    private int getTableOffset(int index) {
        if (fontInfo.owner.tableOffsets[fontInfo.fontId][index]==-1) {
            throw new RuntimeException("Table not found "+fontInfo.fontId+" : "+index);
        }
        return fontInfo.owner.tableOffsets[fontInfo.fontId][index];
    }
    private int getTableLength(int index) {
        if (fontInfo.owner.tableOffsets[fontInfo.fontId][index]==-1) {
            throw new RuntimeException("Table not found "+fontInfo.fontId+" : "+index);
        }
        return fontInfo.owner.tableLengths[fontInfo.fontId][index];
    }
    private boolean collectUsedGlyphs(boolean[] glyphUsed) throws IOException {
        // Glyph 0 is always kept.
        glyphUsed[0]=true; // 0 glyph
        int index=fontInfo.owner.glyfIndex[fontInfo.fontId];
        if (index==-1 || getTableOffset(index)==-1) throw new RuntimeException("table glyph not found");
        // Glyph ids are visited in ascending order, so a component marked at a higher id than the
        // current glyph is visited later by this same loop.
        for (int glyphId=1; glyphId<glyphUsed.length; glyphId++) {
            boolean used=glyphUsed[glyphId];
            if (!used) continue;
            addCompositeGlyphs(glyphId, glyphUsed);
        }
        return true;
    }
    private void addCompositeGlyphs(int glyphId, boolean[] glyphUsed ) throws IOException {
        int offset=glyphOffsets[glyphId];
        int offset2=glyphOffsets[glyphId+1];
        // Equal start and end offsets mean an empty glyph with nothing to read.
        if (offset==offset2) return;
        int index=fontInfo.owner.glyfIndex[fontInfo.fontId];
        if (index==-1) throw new RuntimeException("Table glyph not found");
        int glyfOffset=getTableOffset(index);
        if (glyfOffset==-1) throw new RuntimeException("Table glyph not found");
        offset=glyfOffset+offset;
        fontFile.seek(offset);
        int numberOfContours=fontFile.readShort();
        // A non-negative contour count marks a simple glyph, which has no components.
        if (numberOfContours>=0)  return;
        // skip the bounding box of the composite glyph
        fontFile.skipBytes(8);
        while (true) {
            int flags=fontFile.readUnsignedShort();
            int cGlyph=fontFile.readUnsignedShort();
            try {
                // A component id outside the array is logged and skipped.
                glyphUsed[cGlyph]=true;
            } catch (Throwable e) {
               ReportViewerSupport.logMessage("cGlyph= " + cGlyph + " lenght=" + glyphUsed.length);
            }
            // Flag bit 32 means more components follow; without it this was the last one.
            if ((flags&32)==0)  return;
            // After the glyph index, arguments take 4 bytes when flag bit 1 is set, otherwise 2.
            // Then a single scale adds 2 (bit 8), separate x/y scales add 4 (bit 64) and a 2x2
            // matrix adds 8 (bit 128).
            int skip= (((flags&1) !=0)) ? 4 : 2;
            if ((flags&8) !=0)  skip=skip+2;
            else  if ((flags&64) !=0)  skip=skip+4;
            if ((flags&128) !=0)  skip=skip+8;
            fontFile.skipBytes(skip);
        }
    }
    /**
     * The second argument is used as a glyph id, the index into glyphCharMap.
     */
    private void setCharMapping(char unicode, int glyphOffset) {
        glyphCharMap[glyphOffset]=unicode;
    }
    public final boolean isBold(){return fontInfo.bold;}
    public final boolean isItalic(){return fontInfo.italic;}
    public final String getFontName(){return fontInfo.fontName;}
    private static int putShort(byte[] b, int off, int val) {
        b[off++]=(byte)(val>>8);
        b[off++]=(byte)val;
        return off;
    }
    private static int putInt(byte[] b, int off, int val) {
        b[off++]=(byte)(val>>24);
        b[off++]=(byte)(val>>16);
        b[off++]=(byte)(val>>8);
        b[off++]=(byte)val;
        return off;
    }
    private void writeShort(int val) {
        output[outputPos++]=(byte)(val>>8);
        output[outputPos++]=(byte)val;
    }
    private void writeInt(int val) {
        output[outputPos++]=(byte)(val>>24);
        output[outputPos++]=(byte)(val>>16);
        output[outputPos++]=(byte)(val>>8);
        output[outputPos++]=(byte)val;
    }
    private void writeTag(String tag) {
        byte[] ba=ReportViewerSupport.stringToBytes(tag);
        System.arraycopy(ba, 0, output, outputPos, ba.length);
        outputPos+=ba.length;
    }
    /**
     * Adds each byte position separately and shifts the sums into place, which equals the sum of
     * big-endian 32-bit words modulo 2^32. For example, words 0x00000001 and 0x000000FF give
     * 0x100. Bytes after the last whole word are ignored, and the glyf and loca arrays passed here
     * are padded to 4.
     */
    private static int calcChecksum(byte[] data) {
        int wordCount=data.length/4;
        int pos=0;
        int byte0Sum=0;
        int byte1Sum=0;
        int byte2Sum=0;
        int byte3Sum=0;
        for (int i=0; i<wordCount; i++) {
            byte0Sum+=data[pos++]&255;
            byte1Sum+=data[pos++]&255;
            byte2Sum+=data[pos++]&255;
            byte3Sum+=data[pos++]&255;
        }
        return byte3Sum+(byte2Sum<<8)+(byte1Sum<<16)+(byte0Sum<<24);
    }
    public final  int getAscent(){return ascent;}
    public final int getDescent() {return descent;}
    public final int getCapHeight(){return capHeight;}
    public final int getStemV(){return stemV;}
    
    public final int getFontFlags(){
    	return fontInfo.stemWidth;
    }
    public final int getCharCount(){
    	return  fontInfo.bboxLeft;
    }
    public final  int getGlyphLimit(){ 
    	return fontInfo.bboxBottom;
    }
    public final int getBoundsLeft(){ 
    	return  fontInfo.bboxRight;
    }
    public final int getBoundsTop(){
    	return  fontInfo.bboxTop;
    }
    public final int getCharMapIndex(){
    	return fontInfo.getFontWeight();
    }
    /**
     * The position of a name in these lists is the index into the owner's tableIndexByType, so
     * both lists must keep the same order.
     */
    final static String[] tableNamesFull=new String[]{ "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca",
                                                "maxp", "prep", "name", "post", "OS/2" };
    final static String[] tableNamesSubset=new String[]{ "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx",
        "loca", "maxp", "prep" };
    private int[] tableOffsets;
    private int[] tableLengths;
    /**
     * Entry n is floor(log2(n)) for n of 1 to 36, giving the entrySelector of a directory with n
     * tables.
     */
    private static final int[] entrySelectorTable=new int[]{ 0, 0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4,
                                                      4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5 };
    /**
     * Deflates the first fontSize bytes into a zlib stream; on any failure it logs and returns the
     * input array unchanged.
     */
    private static   byte[] compressFont(byte[] font, int fontSize) {
        ByteWriter baos= new ByteWriter();
        try {
            Deflater deflater = new Deflater();
            DeflaterOutputStream dos= new DeflaterOutputStream(baos, deflater);
            dos.write(font, 0,fontSize);
            dos.close();
            deflater.end();
            return baos.toByteArray();
        } catch (Throwable e) {
          ReportViewerSupport.logWarning("font compress failed because of exception:");
          ReportViewerSupport.logThrowable(e);
          return font;
        }
    } 
    /**
     * Counts glyph slots that a character has claimed, not distinct characters looked up.
     */
    public final int countUsedChars() {
    initCharMap();
    int count=0;
      for (int i=0; i<glyphCharMap.length; i++) {
          if (glyphCharMap[i]!='\uE000') count++;
       }
       return count;
    }
    public final int  getFontHeight(){
      if (fontInfo!=null)return fontInfo.getMaxGlyphId();
      return 0;
    }
   public final int getGlyphWidth(char code){
    return fontInfo.getCharWidth(code);
   }
    public final  String getFontFileName(){
     return fontInfo.owner.fontPath;
   }
    public final boolean isSubset(){
    return subset;
    }
}
