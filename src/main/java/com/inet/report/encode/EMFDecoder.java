/*
 * Reads the records of an enhanced metafile from an InputStream that holds either raw
 * little-endian binary or hex text, where each byte is two hex digits and CR/LF characters are
 * ignored. The constructor moves to a start offset, and parse then loops: it reads each record's
 * type and size and hands them to dispatchRecord, which calls one reader per record type. Most
 * readers only consume or skip the record's body so that the stream stays aligned on the next
 * record. Object-creating records build EMFObject instances kept in emfObjects by their 1-based
 * handle. The offsetInFile counter is advanced by every read method and decides when parse stops.
 */
package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Image;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the records of an enhanced metafile from a hex encoded or a binary stream.
 */
public class EMFDecoder{
 /**
  * Gates debugOutput; while false, debug messages are dropped.
  */
 private static final boolean DEBUG_THIS = false;
 static final boolean readHeaderAsRect=true;
 
 /**
  * Result codes returned by the record readers. parse treats both codes the same way, and
  * dispatchRecord returns 0 for records that set neither.
  */
 private static final int RecordNotUsed = 1;
 private static final int RecordProcessed = 2;

 /*
   Every created object is held in a vector at a place in that vector.
   The index is 0 based, that is one less than the handle written
   in the records. Objects get selected and deleted by their handle.
   */
  private int lastDeletedHandle1Based=-1;

  /**
   * Chooses the hex or binary read path in readInt, readShort and readByte, and whether skipRecord
   * doubles the byte count.
   */
  private boolean isHexFile = true;
  /**
   * Counts the stream units consumed so far, starting from the start offset. In hex mode these are
   * characters, line breaks included, not decoded bytes.
   */
  private int offsetInFile;
  private InputStream fis;

 //contain the emf objects, that can be currently activated
 private Vector emfObjects = new Vector();
  /**
   * Incremented once for each record header that parse reads.
   */
  private int recordCount;

 //test EmfFile
  public static void main(String[] args) {
   // Decodes a hex stream from a fixed test file between start offset 630 and end offset 30700.
   readEMF("C:/aTestTmp/rtf/GlyphVectorBean.rtf",630,30700, true);
  }

  /**
   * Opens the file, positions a decoder at offset and parses until offsetInFile reaches endOffset.
   * Any Throwable thrown by the header checks or the hex reader is only printed.
   */
  public static void readEMF(String fileName, int offset, int endOffset, boolean isHex){
    try{
      InputStream fis = new FileInputStream(fileName);
      EMFDecoder decoder = new EMFDecoder(fis, offset, isHex);
      decoder.parse(endOffset);
    }catch(Throwable the){
      BaseUtils.printStackTrace(the);
    }
  }

  /**
    * Constructor
    * @param inputStream the stream with the metafile data
    * @param aOffsetInFile the offset of the metafile in the stream, ignored if negative
    * @param isHexFile true if the data is hex encoded
    */
  EMFDecoder(InputStream inputStream, int aOffsetInFile, boolean isHexFile){
    // The offset is counted in stream units, so for hex data it counts characters rather than
    // decoded bytes.
    this.isHexFile=isHexFile;
    // A negative offset leaves offsetInFile at 0, and the stream is read from its current
    // position.
    if(aOffsetInFile>=0){
      this.offsetInFile=aOffsetInFile;
    }

    try{
      this.fis=inputStream;
      // available() serves as the stream length here. When it is smaller than the offset, the
      // constructor returns without skipping, while offsetInFile still holds the offset.
      int lengthFile=fis.available();
      if(lengthFile<this.offsetInFile){
        debugOutput("stream length<offset"+lengthFile +" < "+offsetInFile); 
        return;
      }
      // Moves past the data in front of the metafile so that the first readInt in parse gets the
      // type of the first record.
      fis.skip(offsetInFile);
    }catch(Throwable the){  
      BaseUtils.printStackTrace(the);
    }

  }

  /**
   * streamLength is an absolute stop offset compared with offsetInFile, so it includes the start
   * offset given to the constructor. The loop ends on a -1 type, on reaching that offset, or after
   * the end-of-file record.
   */
  private void parse(int streamLength) {
    debugOutput("parse records initial offset "+Integer.toHexString(offsetInFile)+"\n-----------");
    // The label lets both stop tests leave the infinite loop from inside the switch.
    EOFREC_Handler:{
      int recType=5;
      while (true){
        // At the end of a binary stream, all four reads return -1, and readIntBin masks them into
        // 0xFFFFFFFF, which is -1. At the end of hex data, hex2Int rejects the -1 character and
        // error throws instead.
        recType=readInt();// type of stuff to come
        if(recType==-1){
          return;
        }else{
          // The size counts the whole record, including these 8 bytes of type and size, and every
          // reader relies on that.
          int recLength=readInt();
          recordCount ++;
          int recordEvalRes=dispatchRecord(recType, recLength);
          // The check runs after the record has been dispatched, so a record that crosses
          // streamLength is still consumed in full before the loop stops.
          if(offsetInFile>=streamLength){
            break EOFREC_Handler;
          }
          // A result of 0 (unknown type, 82 or 94) matches no case, so those records never reach
          // the end-of-file test.
          switch (recordEvalRes) {
            case RecordProcessed:
            case RecordNotUsed:

              // Type 14 is the end-of-file record; parsing stops after it even when streamLength
              // has not been reached.
              if(recType==14){
                break EOFREC_Handler;
              }

              break;
          }
        }
      }
    }
  }
   /**
    * Handle the record with this type i a default way
    * @param recType int
    * @param recordSizeByte int
    * @return int
    */
  private int dispatchRecord(int recType, int recordSizeByte){
   // Builds formatted strings for the record header only; nothing is printed.
   writeRecNumber(true, recType, recordSizeByte);
    int ret=0;
    switch (recType) {
      case 1: ret=readHEADER(recordSizeByte); break;
      case 2: ret=readPOLYBEZIER(recordSizeByte); break;
      case 3: ret=readPOLYGON(recordSizeByte); break;
      case 4: ret=readPOLYLINE(recordSizeByte); break;
      case 5: ret=readPOLYBEZIERTO(recordSizeByte); break;
      case 6: ret=readPOLYLINETO(recordSizeByte); break;
      case 7: ret=readPOLYPOLYLINE(recordSizeByte); break;
      case 8: ret=readPOLYPOLYGON(recordSizeByte); break;
      case 9: ret=readSETWINDOWEXTEX(recordSizeByte); break;
      case 10:ret=readSETWINDOWORGEX(recordSizeByte); break;
      case 11:ret=readSETVIEWPORTEXTEX(recordSizeByte); break;
      case 12:ret=readSETVIEWPORTORGEX(recordSizeByte); break;
      case 13:ret=readSETBRUSHORGEX(recordSizeByte); break;
      case 14:ret=readEOF(recordSizeByte); break;
      case 15:ret=readSETPIXELV(recordSizeByte); break;
      case 16:ret=readSETMAPPERFLAGS(recordSizeByte); break;
      case 17:ret=readSETMAPMODE(recordSizeByte); break;
      case 18:ret=readSETBKMODE(recordSizeByte); break;
      case 19:ret=readSETPOLYFILLMODE(recordSizeByte); break;
      case 20:ret=readSETROP2(recordSizeByte); break;
      case 21:ret=readSETSTRETCHBLTMODE(recordSizeByte); break;
      case 22:ret=readSETTEXTALIGN(recordSizeByte); break;
      case 23:ret=readSETCOLORADJUSTMENT(recordSizeByte); break;
      case 24:ret=readSETTEXTCOLOR(recordSizeByte); break;
      case 25:ret=readSETBKCOLOR(recordSizeByte); break;
      case 26:ret=readOFFSETCLIPRGN(recordSizeByte); break;
      case 27:ret=readMOVETOEX(recordSizeByte); break;
      case 28:ret=readSETMETARGN(recordSizeByte); break;
      case 29:ret=readEXCLUDECLIPRECT(recordSizeByte); break;
      case 30:ret=readINTERSECTCLIPRECT(recordSizeByte); break;
      case 31:ret=readSCALEVIEWPORTEXTEX(recordSizeByte); break;
      case 32:ret=readSCALEWINDOWEXTEX(recordSizeByte); break;
      case 33:ret=readSAVEDC(recordSizeByte); break;
      case 34:ret=readRESTOREDC(recordSizeByte); break;
      case 35:ret=readSETWORLDTRANSFORM(recordSizeByte); break;
      case 36:ret=readMODIFYWORLDTRANSFORM(recordSizeByte); break;
      case 37:ret=readSELECTOBJECT(recordSizeByte); break;
      // Pen, brush, font and pattern-brush records go through createEMFObj, so that their handle
      // is stored in emfObjects for later selection or deletion.
      case 38: //Create Pen
        createEMFObj(recType, recordSizeByte); ret=RecordProcessed; break;
      case 39:// brush
        createEMFObj(recType, recordSizeByte); ret=RecordProcessed;   break;
      case 40:ret=readDELETEOBJECT(recordSizeByte); break;
      case 41:ret=readANGLEARC(recordSizeByte); break;
      case 42:ret=readELLIPSE(recordSizeByte); break;
      case 43:ret=readRECTANGLE(recordSizeByte); break;
      case 44:ret=readROUNDRECT(recordSizeByte); break;
      case 45:ret=readARC(recordSizeByte); break;
      case 46:ret=readCHORD(recordSizeByte); break;
      case 47:ret=readPIE(recordSizeByte); break;
      case 48:ret=readSELECTPALETTE(recordSizeByte); break;
      case 49:ret=readCREATEPALETTE(recordSizeByte); break;
      case 50:ret=readSETPALETTEENTRIES(recordSizeByte); break;
      case 51:ret=readRESIZEPALETTE(recordSizeByte); break;
      case 52:ret=readREALIZEPALETTE(recordSizeByte); break;
      case 53:ret=readEXTFLOODFILL(recordSizeByte); break;
      case 54:ret=readLINETO(recordSizeByte); break;
      case 55:ret=readARCTO(recordSizeByte); break;
      case 56:ret=readPOLYDRAW(recordSizeByte); break;
      case 57:ret=readSETARCDIRECTION(recordSizeByte); break;
      case 58:ret=readSETMITERLIMIT(recordSizeByte); break;
      case 59:ret=readBEGINPATH(recordSizeByte); break;
      case 60:ret=readENDPATH(recordSizeByte); break;
      case 61:ret=readCLOSEFIGURE(recordSizeByte); break;
      case 62:ret=readFILLPATH(recordSizeByte); break;
      case 63:ret=readSTROKEANDFILLPATH(recordSizeByte); break;
      case 64:ret=readSTROKEPATH(recordSizeByte); break;
      case 65:ret=readFLATTENPATH(recordSizeByte); break;
      case 66:ret=readWIDENPATH(recordSizeByte); break;
      case 67:ret=readSELECTCLIPPATH(recordSizeByte); break;
      case 68:ret=readABORTPATH(recordSizeByte); break;
      case 70:ret=readGDICOMMENT(recordSizeByte); break;
      case 71:ret=readFILLRGN(recordSizeByte); break;
      case 72:ret=readFRAMERGN(recordSizeByte); break;
      case 73:ret=readINVERTRGN(recordSizeByte); break;
      case 74:ret=readPAINTRGN(recordSizeByte); break;
      case 75:ret=readEXTSELECTCLIPRGN(recordSizeByte); break;
      case 76:ret=readBITBLT(recordSizeByte); break;
      case 77:ret=readSTRETCHBLT(recordSizeByte); break;
      case 78:ret=readMASKBLT(recordSizeByte); break;
      case 79:ret=readPLGBLT(recordSizeByte); break;
      case 80:ret=readSETDIBITSTODEVICE(recordSizeByte); break;
      case 81:ret=readSTRETCHDIBITS(recordSizeByte); break;
      // ret stays 0 here and for type 94, unlike 38, 39 and 95.
      case 82:
        createEMFObj(recType, recordSizeByte);
        break; //CREATEFONT
      case 83:ret=readEXTTEXTOUTA(recordSizeByte); break;
      case 84:ret=readEXTTEXTOUTW(recordSizeByte); break;
      case 85:ret=readPOLYBEZIER16(recordSizeByte); break;
      case 86:ret=readPOLYGON16(recordSizeByte); break;
      case 87:ret=readPOLYLINE16(recordSizeByte); break;
      case 88:ret=readPOLYBEZIERTO16(recordSizeByte); break;
      case 89:ret=readPOLYLINETO16(recordSizeByte); break;
      case 90:ret=readPOLYPOLYLINE16(recordSizeByte); break;
      case 91:ret=readPOLYPOLYGON16(recordSizeByte); break;
      case 92:ret=readPOLYDRAW16(recordSizeByte); break;
      case 93:ret=readCREATEMONOBRUSH(recordSizeByte); break;
      case 94:createEMFObj(recType, recordSizeByte); break;
      case 95:
        ret=RecordProcessed;
        createEMFObj(recType, recordSizeByte);
        break;
      case 96:ret=readPOLYTEXTOUTA(recordSizeByte); break;
      case 97:ret=readPOLYTEXTOUTW(recordSizeByte); break;
      case 114:ret=readAlphaBlend(recordSizeByte); break;
      case 118:ret=readGradientFill(recordSizeByte); break;
      // Types without a case, such as 69 or anything above 97 except 114 and 118, are logged and
      // skipped by their declared size. This keeps the next readInt on a record boundary.
      default:
        errorInfo(false,"unknown record type: "+recType);
        skipRecord("unknown record type: "+recType, recordSizeByte);
        ret=0;
    }

    return ret;
  }

  /**
   * Static, so the count is shared by every decoder in the process, and only the first header ever
   * read gets evaluated.
   */
  private static int header_count=0;
  /**
   * Reads the fixed 88-byte header, the optional extension fields and the UTF-16 description, then
   * reads 2-byte units until the declared size is reached. An earlier header count makes it skip
   * the record instead.
   */
  private int readHEADER(int recordSizeByte){
 // only the first header is evaluated
    if(header_count++>0){
      // Every header after the first is discarded by its declared size.
      skipRecord("EMR_HEADER", recordSizeByte);
      return RecordProcessed;
    }

    // record type and size are already read
    int recordSizeByteCalculated=8;
    int boundsLeft;
    int boundsTop;
    int boundsRight;
    int boundsBottom;
    int frameLeft;
    int frameTop;
    int frameRight;
    int frameBottom;
    int signature;
    int version;
    int bytes;
    int records;
    int handles;
    int reserved;
    int nDescription;
    int offsDescription;
    int nPalEntries;
    int widthDev;
    int heightDev;
    int widthMillimeters;
    int heightMillimeters;
    
    boundsLeft=readInt();
    boundsTop=readInt();
    boundsRight=readInt();
    boundsBottom=readInt();
    frameLeft=readInt();
    frameTop=readInt();
    frameRight=readInt();
    frameBottom=readInt();
    signature=readInt();
    version=readInt();
    bytes=readInt();
    records=readInt();
    handles=readShort();
    reserved=readShort();
    nDescription=readInt();
    offsDescription=readInt();
    nPalEntries=readInt();
    widthDev=readInt();
    heightDev=readInt();
    widthMillimeters=readInt();
    heightMillimeters=readInt();
    // A bad signature throws, which ends parse; readEMF only prints it.
    if(signature!=0x464D4520) throw new RuntimeException("Signature="+
                               Integer.toHexString(signature)+"!=0x464D4520");
    // A different version number only logs a warning, and parsing continues.
    if(version!=0x10000)BaseUtils.warning("\n\nVersion="+
                               Integer.toHexString(version)+"!=0x00010000");//EMF Version
    if(reserved!=0) throw new RuntimeException("Reserved="+
                               Integer.toHexString(reserved)+"!=0");// 0 always

    //laenge des headerrecords 88byte
    recordSizeByteCalculated+=80;
    // Defaults for the fields that appear only in longer headers.
    int cbPixelFormat=0;
    int offsPixelFormat=0;
    int bOpenGL=0;
    boolean hasOpenGlBinary=false;
    int reserved2=0;
    // The extension fields exist only when the size without the description is above 0x58 (88).
    // Example: size 108 with no description gives 108 > 88, so three ints are read (to 100); 108 >
    // 100 also holds, so two more are read (to 108).
    if(recordSizeByte-2*nDescription>0x58){
      cbPixelFormat=readInt();
      recordSizeByteCalculated+=4;
      offsPixelFormat=readInt();
      recordSizeByteCalculated+=4;
      bOpenGL=readInt();
      recordSizeByteCalculated+=4;
      //  OpenGL is used to render its contents: defined values: T or FALSE
      hasOpenGlBinary=(bOpenGL==0)?false:true;
      
      if(recordSizeByte-2*nDescription>0x64){
        reserved2=readInt();
        recordSizeByteCalculated+=4;
        reserved=readInt();
        recordSizeByteCalculated+=4;
      }
    }
    if(nDescription==0){// wahrsch. nur header ohne Descripion
    }else{
      // The description must begin right after the fields read so far. For example, with the three
      // extension ints it must start at offset 100.
      if(offsDescription!=recordSizeByteCalculated){
        throw new RuntimeException("OffsOfDescrip="+offsDescription+" != "+recordSizeByteCalculated);    
      }
      // Rejects negative counts and descriptions longer than the record before the char array is
      // allocated.
      checkCount(nDescription, 2, recordSizeByte);
      char[] cDescriptionArr = new char[nDescription];
      int i8;
      for(int i9=0; i9<nDescription; i9++){
        i8=readShort();
        recordSizeByteCalculated+=2;
        cDescriptionArr[i9]=(char)i8;    	
      }
      String cDescription=new String(cDescriptionArr);
    }
    // Consumes any remaining bytes, such as padding after the description, two at a time, so the
    // stream ends on the next record.
    while(recordSizeByteCalculated<recordSizeByte){
      recordSizeByteCalculated+=2;
      readShort();
    }
 return RecordProcessed;
  }


  /**
   * Like the other skip-only readers, it discards size minus 8 body bytes via skipRecord; only its
   * return code differs among them.
   */
  private int readPOLYBEZIER(int recordSizeByte){
    skipRecord("EMR_POLYBEZIER", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYGON(int recordSizeByte){
    skipRecord("EMR_POLYGON", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYLINE(int recordSizeByte){
    skipRecord("EMR_POLYLINE", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYBEZIERTO(int recordSizeByte){
    skipRecord("EMR_POLYBEZIERTO", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYLINETO(int recordSizeByte){
    skipRecord("EMR_POLYLINETO", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYPOLYLINE(int recordSizeByte){
    skipRecord("EMR_POLYPOLYLINE", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYPOLYGON(int recordSizeByte){
    skipRecord("EMR_POLYPOLYGON", recordSizeByte);
    return RecordProcessed;
  }

  /**
   * Consumes exactly the two 4-byte extents, which fits a 16-byte record with its 8-byte prefix;
   * the size is not checked here.
   */
  private int readSETWINDOWEXTEX(int recordSizeByte){
    int cx;
    cx=readInt();
    int cy;
    cy=readInt();
    return RecordProcessed;
  }

  private int readSETWINDOWORGEX(int recordSizeByte){
    // checkSize only logs on a mismatch; reading goes on, so the stream position depends on the
    // fields read, not on the declared size.
    checkSize(recordSizeByte, 16);
    int xorigin;
    //x Logical X coordinate of the window origin.
    xorigin=readInt();
    int yOrigin;
    yOrigin=readInt();
    return RecordProcessed;
  }

  private int readSETVIEWPORTEXTEX(int recordSizeByte){
 checkSize(recordSizeByte, 0x10);
  //cx	Indicates the horizontal extent, in device units, of the viewport.
    int xExtent;
    xExtent=readInt();
    int yExtent;
    yExtent=readInt();
    return RecordProcessed;
  }

  private int readSETVIEWPORTORGEX(int recordSizeByte){
      checkSize(recordSizeByte, 0x10);
    int xCoord;
    //x	Logical X coordinate of the viewport origin.
    xCoord=readInt();
    int yCoord;
    yCoord=readInt();
    return RecordProcessed;
  }

  private int readSETBRUSHORGEX(int recordSizeByte){
    skipRecord("EMR_SETBRUSHORGEX", recordSizeByte);
    return RecordProcessed;
  }

  /**
   * Reads the palette entry count, an offset field, one int per palette entry and a final size
   * field. Example: no palette entries means 5 ints, or 20 bytes, in total.
   */
  private int readEOF(int recordSizeByte){
    //5= blocks of 4 bytes(int)
    int numPalEntries;
    numPalEntries=readInt();
    int bit;
    bit=readInt();
    int buffer;
    for(int i10=0; i10<numPalEntries; i10++){
      buffer=readInt();
    }
    int endCheker;
    endCheker=readInt();
    // The expected size is 4*(5+n); for 2 palette entries that is 28 bytes.
    checkSize(0x4*(5+numPalEntries), recordSizeByte);
    int max=getMaxCurrentHandle();
    max=getMaxHandle();
    return RecordProcessed;
    }

  private int readSETPIXELV(int recordSizeByte){
    skipRecord("EMR_SETPIXELV", recordSizeByte);
    return RecordNotUsed;
  }

  private int readSETMAPPERFLAGS(int recordSizeByte){
    skipRecord("EMR_SETMAPPERFLAGS", recordSizeByte);
    return RecordNotUsed;
  }

  /**
   * Consumes the single 4-byte mode of a 12-byte record.
   */
  private int readSETMAPMODE(int recordSizeByte){

    int mapMode;
    mapMode= readInt();
    return RecordProcessed;
  }

  private int readSETBKMODE(int recordSizeByte){
      checkSize(recordSizeByte, 0xc);
    int bkMode;
    bkMode= readInt();
    return RecordProcessed;
  }

  private int readSETPOLYFILLMODE(int recordSizeByte){
    skipRecord("EMR_SETPOLYFILLMODE", recordSizeByte);
    return RecordProcessed;
  }

  private int readSETROP2(int recordSizeByte){
    checkSize(recordSizeByte, 0xc);
    int mode;
    mode= readInt();
    return RecordProcessed;
  }

  private int readSETSTRETCHBLTMODE(int recordSizeByte){
    skipRecord("EMR_SETSTRETCHBLTMODE", recordSizeByte);
    return RecordProcessed;
  }

  private int readSETTEXTALIGN(int recordSizeByte){
    skipRecord("EMR_SETTEXTALIGN", recordSizeByte);
    return RecordNotUsed;
  }

  private int readSETCOLORADJUSTMENT(int recordSizeByte){
    skipRecord("EMR_SETCOLORADJUSTMENT", recordSizeByte);
    return RecordNotUsed;
  }

  private int readSETTEXTCOLOR(int recordSizeByte){
    checkSize(recordSizeByte, 0xc);

    int srcText;
    srcText= readInt();
  // Splits the 32-bit color into its four bytes, lowest first.
  int[] comps = getColorComp(srcText);
    return RecordProcessed;
  }

  private int readSETBKCOLOR(int recordSizeByte){
    checkSize(recordSizeByte, 0xc);

    int srcText;
    srcText= readInt();
  int[] comps = getColorComp(srcText);
 return RecordProcessed;
  }

  private int readOFFSETCLIPRGN(int recordSizeByte){
    skipRecord("EMR_OFFSETCLIPRGN", recordSizeByte);
    return RecordNotUsed;
  }

  private int readMOVETOEX(int recordSizeByte){

    int x;
   x=readInt();
    int y;
    y=readInt();
    return RecordProcessed;

  }

  private int readSETMETARGN(int recordSizeByte){
    skipRecord("EMR_SETMETARGN", recordSizeByte);
    return RecordNotUsed;
  }

  private int readEXCLUDECLIPRECT(int recordSizeByte){
    skipRecord("EMR_EXCLUDECLIPRECT", recordSizeByte);
    return RecordNotUsed;
  }

  private int readINTERSECTCLIPRECT(int recordSizeByte){
    skipRecord("EMR_INTERSECTCLIPRECT", recordSizeByte);
    return RecordNotUsed;
  }

  private int readSCALEVIEWPORTEXTEX(int recordSizeByte){
    skipRecord("EMR_SCALEVIEWPORTEXTEX", recordSizeByte);
    return RecordProcessed;
  }

  private int readSCALEWINDOWEXTEX(int recordSizeByte){
    skipRecord("EMR_SCALEWINDOWEXTEX", recordSizeByte);
    return RecordProcessed;
  }

  /**
   * The record has no body beyond the 8-byte prefix, so nothing is read.
   */
  private int readSAVEDC(int recordSizeByte){
    checkSize(recordSizeByte, 0x8);
    return RecordProcessed;
  }

  private int readRESTOREDC(int recordSizeByte){
    checkSize(recordSizeByte,0xc);
    int savedDc;
    savedDc=readInt();
    return RecordProcessed;
  }

  private int readSETWORLDTRANSFORM(int recordSizeByte){
    skipRecord("EMR_SETWORLDTRANSFORM", recordSizeByte);
    return RecordNotUsed;
  }

  /**
   * Reads a six-float transform and a mode, 28 body bytes, which makes a 36-byte record; the size
   * is not checked here.
   */
  private int readMODIFYWORLDTRANSFORM(int recordSizeByte){
      float m11,m12,m21,m22,Dx,Dy;

    int xScale;
    xScale=readInt();
    // intBitsToFloat reinterprets the stored IEEE bits; a plain cast would turn the raw int into a
    // wrong number.
    m11 = Float.intBitsToFloat(xScale);
    int rotateOrSkew0;
    rotateOrSkew0=readInt();
    m12 = Float.intBitsToFloat(rotateOrSkew0);
    // angle of  forward X-axis rotation,RotateOrSkew1 ==> m21
    int rotateOrSkew1;
    rotateOrSkew1=readInt();
    m21 = Float.intBitsToFloat(rotateOrSkew1);

    //Y-scaling factor   m22 yScale
    int yScale;
    yScale=readInt();
    m22 = java.lang.Float.intBitsToFloat(yScale);
    //X-offset => m31 m31
    int xOffset;
    xOffset=readInt();
    Dx = java.lang.Float.intBitsToFloat(xOffset);
    //y-offset => m32 m32
    int yOffset;
    yOffset=readInt();
    Dy = java.lang.Float.intBitsToFloat(yOffset);
    int mode;
    mode= readInt();

    return RecordNotUsed;
  }

  private int readANGLEARC(int recordSizeByte){
    skipRecord("EMR_ANGLEARC", recordSizeByte);
    return RecordNotUsed;
  }

  private int readELLIPSE(int recordSizeByte){
    skipRecord("EMR_ELLIPSE", recordSizeByte);
    return RecordProcessed;
  }

  /**
   * Consumes the 16-byte box of the record through printRectCoordinates.
   */
  private int readRECTANGLE(int recordSizeByte){
    printRectCoordinates();
    return RecordProcessed;
  }

 /**
  * Reads four ints, 16 bytes, for the two callers whose bodies are a single rectangle.
  */
 private void printRectCoordinates(){

   int left=readInt();
   int right=readInt();
   int top=readInt();
   int bottom=readInt();

  }

  private int readROUNDRECT(int recordSizeByte){
    skipRecord("EMR_ROUNDRECT", recordSizeByte);
    return RecordProcessed;
  }

  private int readARC(int recordSizeByte){
    skipRecord("EMR_ARC", recordSizeByte);
    return RecordProcessed;

  }

  private int readCHORD(int recordSizeByte){
    skipRecord("EMR_CHORD", recordSizeByte);
    return RecordNotUsed;
  }

  private int readPIE(int recordSizeByte){
    skipRecord("EMR_PIE", recordSizeByte);
    return RecordProcessed;
  }

  private int readSELECTPALETTE(int recordSizeByte){
    skipRecord("EMR_SELECTPALETTE", recordSizeByte);
    return RecordNotUsed;
  }

  private int readCREATEPALETTE(int recordSizeByte){
    /*
    This metafile record describes a logical color palette that contains
    the specified physical palette.         */
    skipRecord("EMR_CREATEPALETTE", recordSizeByte);
    return RecordNotUsed;
  }

  private int readSETPALETTEENTRIES(int recordSizeByte){
    /*
    This metafile record sets RGB (red, green, blue) color values and flags
    in a range of entries in a logical palette.
    */
    skipRecord("EMR_SETPALETTEENTRIES", recordSizeByte);
    return RecordNotUsed;
  }

  private int readRESIZEPALETTE(int recordSizeByte){
    skipRecord("EMR_RESIZEPALETTE", recordSizeByte);
    return RecordNotUsed;
  }

  private int readREALIZEPALETTE(int recordSizeByte){
    skipRecord("EMR_REALIZEPALETTE", recordSizeByte);
    return RecordNotUsed;
  }

  private int readEXTFLOODFILL(int recordSizeByte){
    skipRecord("EMR_EXTFLOODFILL", recordSizeByte);
    return RecordNotUsed;
  }

  private int readLINETO(int recordSizeByte){

    int xEnd;
    xEnd=readInt();
    int yEnd;
    yEnd=readInt();
    return RecordProcessed;
  }

  private int readARCTO(int recordSizeByte){
    skipRecord("EMR_ARCTO", recordSizeByte);
    return RecordNotUsed;
  }

  private int readPOLYDRAW(int recordSizeByte){
    skipRecord("EMR_POLYDRAW", recordSizeByte);
    return RecordProcessed;
  }

  private int readSETARCDIRECTION(int recordSizeByte){
    skipRecord("EMR_SETARCDIRECTION", recordSizeByte);
    return RecordNotUsed;
  }

  private int readSETMITERLIMIT(int recordSizeByte){
    skipRecord("EMR_SETMITERLIMIT", recordSizeByte);
    return RecordNotUsed;
  }

  private int readBEGINPATH(int recordSizeByte){
    skipRecord("EMR_BEGINPATH", recordSizeByte);
    return RecordProcessed;
  }

  private int readENDPATH(int recordSizeByte){
    skipRecord("EMR_ENDPATH", recordSizeByte);
    return RecordProcessed;
  }

  private int readCLOSEFIGURE(int recordSizeByte){
    skipRecord("EMR_CLOSEFIGURE", recordSizeByte);
    return RecordProcessed;
  }

  private int readFILLPATH(int recordSizeByte){
    skipRecord("EMR_FILLPATH", recordSizeByte);
    return RecordProcessed;
  }

  private int readSTROKEANDFILLPATH(int recordSizeByte){
    skipRecord("EMR_STROKEANDFILLPATH", recordSizeByte);
    return RecordProcessed;
  }

  private int readSTROKEPATH(int recordSizeByte){
    // The body is treated as one 16-byte bounds rectangle, the same layout readRECTANGLE reads.
    printRectCoordinates();
    return RecordProcessed;
  }

  private int readFLATTENPATH(int recordSizeByte){
    skipRecord("EMR_FLATTENPATH", recordSizeByte);
    return RecordNotUsed;
  }

  private int readWIDENPATH(int recordSizeByte){
    skipRecord("EMR_WIDENPATH", recordSizeByte);
    return RecordNotUsed;
  }

  private int readSELECTCLIPPATH(int recordSizeByte){
    skipRecord("EMR_SELECTCLIPPATH", recordSizeByte);
    return RecordProcessed;
  }

  private int readABORTPATH(int recordSizeByte){
    skipRecord("EMR_ABORTPATH", recordSizeByte);
    return RecordNotUsed;
  }

  private int readGDICOMMENT(int recordSizeByte){
    skipRecord("EMR_GDICOMMENT", recordSizeByte);
    return RecordNotUsed;
  }

  private int readFILLRGN(int recordSizeByte){
    skipRecord("EMR_FILLRGN", recordSizeByte);
    return RecordNotUsed;
  }

  private int readFRAMERGN(int recordSizeByte){
    skipRecord("EMR_FRAMERGN", recordSizeByte);
    return RecordNotUsed;
  }

  private int readINVERTRGN(int recordSizeByte){
    skipRecord("EMR_INVERTRGN", recordSizeByte);
    return RecordNotUsed;
  }

  private int readEXTSELECTCLIPRGN(int recordSizeByte){
    skipRecord("EMR_EXTSELECTCLIPRGN", recordSizeByte);
    return RecordNotUsed;
  }

  private int readBITBLT(int recordSizeByte){
    skipRecord("EMR_BITBLT", recordSizeByte);
    return RecordNotUsed;
  }

  private int readSTRETCHBLT(int recordSizeByte){
    skipRecord("EMR_STRETCHBLT", recordSizeByte);
    return RecordProcessed;
  }

  private int readMASKBLT(int recordSizeByte){
    skipRecord("EMR_MASKBLT", recordSizeByte);
    return RecordNotUsed;
  }

  private int readPLGBLT(int recordSizeByte){
    skipRecord("EMR_PLGBLT", recordSizeByte);
    return RecordNotUsed;
  }

  private int readSETDIBITSTODEVICE(int recordSizeByte){
    skipRecord("EMR_SETDIBITSTODEVICE", recordSizeByte);
    return RecordNotUsed;
  }

  /**
   * Reads 18 fixed ints (72 bytes, 80 with the prefix), lets readBitmap consume the bitmap when
   * its layout allows, and skips the rest of the record.
   */
  private int readSTRETCHDIBITS(int recordSizeByte){
    //record is relative to this point
    int oBMIntr=offsetInFile-8;

    // Destination bounds first, then destination and source points and source extents, in record
    // order.
    int rclLEFT=readInt();
    int rclTOPint;
    rclTOPint=readInt();
    int rclRIGHTint;
    rclRIGHTint=readInt();
    int rclBOTTOMint;
    rclBOTTOMint=readInt();

    int xDstint;
    xDstint=readInt();
    int yDstint;
    yDstint=readInt();

    int xSrcint;
    xSrcint=readInt();
    int ySrcint;
    ySrcint=readInt();

    int cXSrcint;
    cXSrcint=readInt();
    int cYSrcint;
    cYSrcint=readInt();
    // the BITMAPINFO structure
    int offsBmiInt;
    offsBmiInt=readInt();
    int cbBmiInt;
    cbBmiInt=readInt();
    int offsBitsInt;
    offsBitsInt=readInt();
    int cbBitsInt;
    cbBitsInt=readInt();

    //BlitOperation   not used
    int iUsageSrcunsignedInt;
    iUsageSrcunsignedInt=readInt();

    int dwRop;
    dwRop=readInt();

    int cXDstint;
    cXDstint=readInt();
    int cYDstint;
    cYDstint=readInt();

    // readBitmap returns how many body bytes it consumed, or 0 when it reads nothing.
    int bitmapRead=readBitmap(recordSizeByte, offsetInFile, oBMIntr, offsBmiInt, cbBmiInt, offsBitsInt, cbBitsInt);
    // skipRecord subtracts 8 more, so the skip covers size minus 80 minus the bitmap bytes.
    // Example: size 1000 with a 900-byte bitmap skips 20 bytes.
    skipRecord("EMR_STRETCHDIBITS", recordSizeByte-72-bitmapRead);
    return RecordProcessed;
  }

  /**
   * Reads bitmap info and pixel bits as one block right from the current position, prefixes 14
   * empty bytes, decodes them with BMPDecoder and writes the image through testImage. It returns
   * the number of bytes consumed.
   */
  private int readBitmap(int recordSizeByte, int aOffsetInStream, int oBMIntr, int offsBmiInt, int cbBmiInt, int offsBitsInt, int cbBitsInt) {
    // only read if the bitmap info is in front of the bits
    if(offsBmiInt<offsBitsInt){
    
      // a gap between bitmap info and bits is not supported
      if(offsBmiInt+cbBmiInt<offsBitsInt){
         // A gap between the two parts returns 0, so the caller skips the whole body unread.
         return 0;
      }
      int i;
      // bitmap info and bits together
      int bitmapLength=offsBitsInt+cbBitsInt-offsBmiInt;
      // The combined length must be non-negative and fit in the record before it sizes an array.
      // Example: info at 80 with 40 bytes and bits at 120 with 800 bytes gives 840.
      checkCount(bitmapLength, 1, recordSizeByte);
      // 14 bytes in front for the bitmap file header that the decoder skips
      byte[] baBitmap = new byte[14+bitmapLength];
      // Starts at index 14, so the first 14 bytes stay 0 as room for the file header.
      for(i=14; i<baBitmap.length; i++){
        baBitmap[i]= (byte)readByte();
      }

      // Each decoded bitmap is written out as a numbered JPEG file.
      testImage(new BMPDecoder(baBitmap, 0, baBitmap.length).getImage(100, 100)); 
      return bitmapLength;
    }
    return 0;

  }


  private int readEXTTEXTOUTA(int recordSizeByte){
    skipRecord("EMR_EXTTEXTOUTA", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYBEZIER16(int recordSizeByte){
    skipRecord("EMR_POLYBEZIER16", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYGON16(int recordSizeByte){
    skipRecord("EMR_POLYGON16", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYLINE16(int recordSizeByte){
    skipRecord("EMR_POLYLINE16", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYBEZIERTO16(int recordSizeByte){
    skipRecord("EMR_POLYBEZIERTO16", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYLINETO16(int recordSizeByte){
    skipRecord("EMR_POLYLINETO16", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYPOLYLINE16(int recordSizeByte){
    skipRecord("EMR_POLYPOLYLINE16", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYPOLYGON16(int recordSizeByte){
    skipRecord("EMR_POLYPOLYGON16", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYDRAW16(int recordSizeByte){
    skipRecord("EMR_POLYDRAW16", recordSizeByte);
    return RecordProcessed;
  }

  private int readCREATEMONOBRUSH(int recordSizeByte){
    skipRecord("EMR_CREATEMONOBRUSH", recordSizeByte);
    return RecordProcessed;
  }

  private int readPOLYTEXTOUTA(int recordSizeByte){
    skipRecord("EMR_POLYTEXTOUTA", recordSizeByte);
    return RecordProcessed;

  }

  private int readPOLYTEXTOUTW(int recordSizeByte){
    skipRecord("EMR_POLYTEXTOUTW", recordSizeByte);
    return RecordProcessed;
  }

 //Values from a file readt
 //________________________

 private int readInt(){
   // Both paths yield little-endian values, so record readers work the same on hex and binary
   // data.
   return this.isHexFile ? readIntHex() : readIntBin();
 }

 //________________________

  private int readShort(){
    // In binary mode the end of the stream yields 0xFFFF rather than -1.
    return this.isHexFile ? readShortHex() : readShortBin();
  }

  /**
   * In binary mode the end of the stream returns -1 unchanged; in hex mode it makes hex2Int throw.
   */
  private int readByte(){
   return this.isHexFile ? readByteHex() : readByteBin();
  }

  /**
   * Builds the header strings only; nothing is printed.
   */
  private void writeRecNumber(boolean alwaysPrint, int recordtype,int lengtRec) {
    String hexRecLength=" l="+getHexFormatAligned(lengtRec);
    if(alwaysPrint) {
      String hexRecType="Rec: "+getHexFormatAligned(recordtype);
    }
  }

  /* Read a Byte from the hexfile, line breaks are ignored */
  int[] arrForByte=new int[2];
  /**
   * Reads characters until two that are not CR (13) or LF (10) are found. The first gives the high
   * nibble, so "4A" becomes 4*16+10 = 74. Line breaks still advance offsetInFile.
   */
  private int readByteHex(){
    int[] arrActBuffer = this.arrForByte;
    this.arrForByte[1] =0;
    this.arrForByte[0] =0;
    int result=0;
    int nbr=0;
    try{
      while(nbr<2){
        result=fis.read();
        offsetInFile++;
        // Skipping line breaks lets hex data wrapped over many lines decode the same as one long
        // line.
        if ((result!=10)&&(result!=13)){
          this.arrForByte[nbr++]=result;
        }
      }
// convert
      result= (hex2Int(this.arrForByte[1])+ (hex2Int(this.arrForByte[0])<< 4));
    }catch(Throwable the){
     BaseUtils.printStackTrace(the);
     error("");
    }
    return result;
  }

  /* Read an Integer from the hexfile */
  private int readIntHex(){
    // The low short comes first: the hex text "01000000" gives 1.
    int result=0;
    int fourBuffer=0;
    fourBuffer=readShortHex();
    fourBuffer|= (readShortHex() << 16);
    return fourBuffer;
  }

  /**
   * Combines two decoded bytes with the first as the low byte, so "3412" gives 0x1234.
   */
  private int readShortHex(){
    int result=0;
    int twoBuffer=0;
    twoBuffer=readByteHex();
    twoBuffer|= (readByteHex() << 8);
    return twoBuffer;
  }

  /**
   * Maps a character code to its digit value: codes below 58 are digits, up to 70 are uppercase
   * letters, and the rest are taken as lowercase letters. Example: 'a' (97) gives 97-97+10 = 10.
   */
  private int hex2Int(int byteValue){
    //byte char ='0'
    int result=0;
    if (byteValue<58) result=(byteValue-48);
    else if (byteValue<=70)  result=(byteValue-65+10);
    else result=(byteValue-97+10);

    // A negative value, for example from -1 at the end of the stream, throws through error.
    if ((result<0))error(
                    "can#t parse the hex: " +byteValue+
                    " at offsetInFile=0x"+Integer.toHexString(offsetInFile));
    return result;
  }

  //_________________________________________________________
  //__________READ INT FROM BIN-FILE_________________________

  private int[] intBytes=new int[4];

  /**
   * Assembles four bytes with the first as the lowest. Example: 0x78 0x56 0x34 0x12 gives
   * 0x12345678. Each byte is masked, so -1 from the end of the stream becomes 0xFF in every byte.
   */
  private int readIntBin(){
    int result=0;

    try{
      int[] arrActBuffer = this.intBytes;
      this.intBytes[3] = 0;
      this.intBytes[2] = 0;
      this.intBytes[1] = 0;
      this.intBytes[0] = 0;
      this.intBytes[0]=fis.read();
      this.intBytes[1]=fis.read();
      this.intBytes[2]=fis.read();
      this.intBytes[3]=fis.read();
       // Since little-endian byte order needed
      result= (this.intBytes[3] << 24) & 0xff000000;
      // The masks keep an end-of-stream -1 within its own byte, so four of them combine to exactly
      // -1.
      result|=  (this.intBytes[2] << 16) & 0x00ff0000;
      result|=  (this.intBytes[1] << 8) & 0x0000ff00;
      result|=  (this.intBytes[0]) & 0x000000ff;

      offsetInFile+= 4;
    }catch(Throwable the){
      BaseUtils.printStackTrace(the);
    }
    return result;
  }

  /**
   * Uses the same shared buffer as readIntBin; only the first two slots are used.
   */
  private int readShortBin(){
      int buffer=0;
    int[] arrActBuffer = this.intBytes;
    this.intBytes[1] =0;
    this.intBytes[0] =0;
    try{
      this.intBytes[0]=fis.read();
      this.intBytes[1]=fis.read();
        // Since little-endian byte order needed
      buffer= (this.intBytes[1] << 8) & 0x0000ff00;
      // Example: bytes 0x34 0x12 give 0x1234.
      buffer|=  (this.intBytes[0]) & 0x000000ff;
      offsetInFile+= 2;
    }catch(Throwable the){
      BaseUtils.printStackTrace(the);
    }
    return buffer;
  }

  /* Read a byte from a Non-hexfile */
  private int readByteBin(){
    // Unlike the int and short readers, this one rethrows read failures as a RuntimeException.
    int bufferReturned=0;
    try{
      bufferReturned=fis.read();
    }catch (Throwable the){
        throw new RuntimeException(the.getMessage());
    }
    offsetInFile++;
    return bufferReturned;
  }

  /**
   * Returns the four bytes of the value, lowest first. Example: 0x00FF8040 gives {0x40, 0x80,
   * 0xFF, 0x00}.
   */
  private int[] getColorComp(int srcText){
         //Little endian byte order
    int[] colorComp=new int[4];
    colorComp[0]=srcText & 0xff;
    colorComp[1] = (srcText>>8) & 0xff;
    colorComp[2] =  (srcText>>16) & 0xff;
    colorComp[3] =  (srcText>>24) & 0xff;
    return colorComp;
  }

  /**
   * The thrown exception is not caught by parse, so it ends the decoding.
   */
  private void error(String error){
       throw new RuntimeException(error);
  }

   /**
    * Logs the message only when the condition is false; it never throws.
    */
   private static void errorInfo(boolean mustBeTrue, String message){
      if(!mustBeTrue){
        BaseUtils.error("emf encoder error: "+message);
      }
   }

  /**
   * recordSize includes the 8 header bytes already read, so only size minus 8 body bytes remain. A
   * size of 20 skips 12 bytes of binary data, or 24 characters of hex data.
   */
  private void skipRecord(String recordName, int recordSize){
    if(this.isHexFile){
      // Each byte takes two hex characters, so the count doubles.
      skipBytes((recordSize-8)*2);
    }else{
   	//in bin-data der header schon mitgezaehlt
      skipBytes(recordSize-8);
    }
  }

  /** Skips the given count of bytes. For hex data line breaks
    * are read but not counted.
   */
  private void skipBytes(int bytes){
    // A zero or negative count reads nothing.
    int counter=0;
    int result=0;
    try{
      while(counter<bytes){
        result=fis.read();
        ++offsetInFile;
        if(this.isHexFile&&((result==10)||(result==13))){
          // do nothing advance reader...
        }else{
          // Only non-line-break characters count toward the total in hex mode, while offsetInFile
          // counts every character. An end-of-stream -1 also counts, so the loop always ends.
          ++counter;
        }
      }
    }catch(Throwable the){
      BaseUtils.printStackTrace(the);
    }
  }

  /**
   * Returns only a zero-padded prefix chosen by magnitude: 5 gives "0x000", 0x2A gives "0x00",
   * 0x1234 gives "0x". The digits themselves are not appended.
   */
  private String getHexFormatAligned(int hexValueInt){
    String aligned="0x";
    if(hexValueInt<16){
      aligned="0x000";
    }else if(hexValueInt<0x100){
      aligned="0x00";
    }else if(hexValueInt<0x1000){
      aligned="0x0";
    }
    return aligned;
  }

  //_____________________________________________________________________________________________
  //__________________________OBJECTS: PEN, BRUSH, ETC.__________________________________________
  private void createEMFObj(int recordType, int recordSize) {
    // The EMFObject constructor reads the record body and stores itself in emfObjects, so the
    // reference is not needed here.
    new EMFDecoder.EMFObject(recordType, recordSize);
  }

  /**
   * Reads the 1-based handle, clears its slot if one exists and remembers the handle, so that
   * getHandle can reuse it for the next created object.
   */
  private int readDELETEOBJECT(int recordSizeByte){
    int dataLength;
    dataLength=recordSizeByte;

    int ihandlewannwirdgeloescht;
    ihandlewannwirdgeloescht=readInt();
// sollte gleich 12 byte sein
    if(dataLength!=12){
      // The record must be 12 bytes, the prefix plus one handle; a mismatch is only logged.
      checkSize(12, dataLength);
    }
    // Handle 3 clears index 2. Out-of-range handles, such as stock handles that are negative as
    // int, leave emfObjects unchanged.
    if(ihandlewannwirdgeloescht>0 && ihandlewannwirdgeloescht<=emfObjects.size()){
      emfObjects.setElementAt(null, ihandlewannwirdgeloescht-1);
    }
    // The handle is remembered even when it was out of range.
    lastDeletedHandle1Based=ihandlewannwirdgeloescht;
    return RecordProcessed;
  }

  /**
   * Reads 17 fixed ints (76 bytes with the prefix), then the UTF-16 text directly after them, then
   * either one int per character of spacing or a skip over the rest of the record.
   */
  private int readEXTTEXTOUTW(int recordSizeByte){
    int boundsLeft=readInt();
    int boundsTop=readInt();
    int boundsRight=readInt();
    int boundsBottom=readInt();
    int graphicsMode=readInt();
    int exScaleInt=readInt();
    int eyScaleInt=readInt();
    float exScale=Float.intBitsToFloat(exScaleInt);
    float eyScale=Float.intBitsToFloat(eyScaleInt);
    int referenceX=readInt();
    int referenceY=readInt();
    int nChars=readInt();
    int offString=readInt();
    int options=readInt();
    int rectLeft=readInt();
    int rectTop=readInt();
    int rectRight=readInt();
    int rectBottom=readInt();
    int offDx=readInt();
    checkCount(nChars, 2, recordSizeByte);
    // the characters are padded to an even count
    int paddedChars=(nChars+1)/2*2;
    // Exactly nChars characters are kept, while paddedChars are read. Example: 5 characters read 6
    // units, 12 bytes.
    char[] text=new char[nChars];
    int[] dx=new int[nChars];
    // The padding unit is read but not stored, which keeps the stream on a 4-byte boundary.
    for(int i=0; i<paddedChars; i++){
      int charValue=readShort();
      if(i<nChars){
        text[i]=(char)charValue;
      }
    }
    // For 5 characters this is 76 + 12 = 88 bytes.
    int sizeWithoutDx=76+paddedChars*2;
    // Spacing values are read only when the size equals the text part plus 4 bytes per character.
    // Example: 5 characters and size 108 = 88 + 20.
    if(recordSizeByte>sizeWithoutDx && recordSizeByte==sizeWithoutDx+nChars*4){
      for(int i=0; i<nChars; i++){
        dx[i]=readInt();
      }
      checkSize(76+2*paddedChars+4*nChars, recordSizeByte);
    }else{
      // Adding 8 cancels the subtraction in skipRecord, so exactly size minus sizeWithoutDx bytes
      // are skipped; size 96 skips 8.
      skipRecord("EMR_EXTTEXTOUTW", recordSizeByte-sizeWithoutDx+8);
    }
    return RecordProcessed;
  }

  private int readPAINTRGN(int recordSizeByte){
    // bounds and region data are read but not evaluated
    for(int i=0; i<12; i++){
      // The 12 ints (48 bytes) cover the bounds and the first region data fields.
      readInt();
    }
    // The 56 bytes are the prefix plus 48 bytes read; a larger region only triggers a log line.
    checkSize(56, recordSizeByte);
    // skipRecord subtracts 8, so this skips size minus 56 bytes, which is 0 for a 56-byte record.
    skipRecord("EMR_PAINTRGN", recordSizeByte-48);
    return RecordNotUsed;
  }

  private int readSELECTOBJECT(int recordSizeByte){
    // Looks up the 1-based handle in emfObjects. Handles with the top bit set are negative as int
    // and fail the range check.
    printSelectedObjParams(readInt());
    checkSize(12, recordSizeByte);
    return RecordProcessed;
  }

  /**
   * Reads 140 body bytes: bounds, destination, blend bytes, source point, six-float transform,
   * background color, bitmap offsets and sizes, source extents and a 40-byte bitmap info header.
   */
  private int readAlphaBlend(int recordSizeByte){
    int boundsLeft=readInt();
    int boundsTop=readInt();
    int boundsRight=readInt();
    int boundsBottom=readInt();
    int xDest=readInt();
    int yDest=readInt();
    int cxDest=readInt();
    int cyDest=readInt();
    // blend function
    int blendOp=readByte();
    // The blend function is four separate bytes, not one int, so each is read alone.
    int blendFlags=readByte();
    int sourceConstantAlpha=readByte();
    int alphaFormat=readByte();
    int xSrc=readInt();
    int ySrc=readInt();
    float[] xformSrc=new float[6];
    for(int i=0; i<6; i++){
      xformSrc[i]=Float.intBitsToFloat(readInt());
    }
    // background color
    readByte();
    // The background color's four bytes are consumed and dropped.
    readByte();
    readByte();
    readByte();
    int usageSrc=readInt();
    int offBmiSrc=readInt();
    int cbBmiSrc=readInt();
    int offBitsSrc=readInt();
    int cbBitsSrc=readInt();
    int cxSrc=readInt();
    int cySrc=readInt();
    // bitmap info header
    int biSize=readInt();
    // These fields follow the 4-byte biSize inside the bitmap info header.
    int biWidth=readInt();
    int biHeight=readInt();
    int biPlanes=readShort();
    int biBitCount=readShort();
    int biCompression=readInt();
    int biSizeImage=readInt();
    int biXPelsPerMeter=readInt();
    int biYPelsPerMeter=readInt();
    int biClrUsed=readInt();
    int biClrImportant=readInt();
    // A color table would need reading before the bits, and this reader throws, which ends parse.
    if(biClrUsed!=0){
      throw new RuntimeException("can't read the color table!");
    }
    // skipRecord subtracts 8, so size minus 148 bytes are skipped: 140 read plus the 8-byte
    // prefix.
    skipRecord("EMR_ALPHABLEND", recordSizeByte-140);
    return RecordProcessed;
  }

  /**
   * dataSoFar tracks every byte read, starting at 8 for the prefix, and is checked against the
   * declared size at the end.
   */
  private int readGradientFill(int recordSizeByte){
    int dataSoFar=8;
    readInt();
    dataSoFar+=4;
    readInt();
    dataSoFar+=4;
    readInt();
    dataSoFar+=4;
    readInt();
    dataSoFar+=4;
    // After bounds and the three counts, dataSoFar is 36.
    int nVertices=readInt();
    dataSoFar+=4;
    int nGradients=readInt();
    dataSoFar+=4;
    int mode=readInt();
    dataSoFar+=4;
    // Each vertex is 16 bytes, so the count is bounded by the record size before the six arrays
    // are allocated.
    checkCount(nVertices, 16, recordSizeByte);
    int[] x=new int[nVertices];
    int[] y=new int[nVertices];
    int[] red=new int[nVertices];
    int[] green=new int[nVertices];
    int[] blue=new int[nVertices];
    int[] alpha=new int[nVertices];
    for(int i=0; i<nVertices; i++){
      x[i]=readInt();
      dataSoFar+=4;
      y[i]=readInt();
      dataSoFar+=4;
      red[i]=readShort();
      dataSoFar+=2;
      green[i]=readShort();
      dataSoFar+=2;
      blue[i]=readShort();
      dataSoFar+=2;
      alpha[i]=readShort();
      dataSoFar+=2;
    }
    // mode 2 uses triangles with 3 indices, else rectangles with 2 indices
    int indicesPerGradient=mode==2 ? 3 : 2;
    // Mode 2 is the triangle mode with three 4-byte indices per gradient; other modes use two. The
    // count is bounded before the loop.
    checkCount(nGradients, indicesPerGradient*4, recordSizeByte);
    for(int i=0; i<nGradients; i++){
      for(int j=0; j<indicesPerGradient; j++){
        readInt();
        dataSoFar+=4;
      }
    }
    // Example: 2 vertices and 1 rectangle give 36 + 32 + 8 = 76; any other size is logged.
    checkSize(dataSoFar, recordSizeByte);
    return RecordProcessed;
  }

  /* a count read from a record must be positive and fit into the record */
  private void checkCount(int count, int bytesPerItem, int recordSizeByte){
    // The long multiply keeps a large count from wrapping. 0x40000000 * 4 would overflow int to 0
    // and pass the test.
    if(count<0 || (long)count*bytesPerItem>recordSizeByte){
      error("invalid count "+count+" in record of size "+recordSizeByte);
    }
  }

  /**
   * Only logs on a mismatch and never throws. Callers pass the two sizes in either order, and the
   * order changes only the message.
   */
  private void checkSize(int dataLength, int expected){
    if(expected!=dataLength){
      BaseUtils.error("\nlength of data="+dataLength+" erwartet: "+expected);
    }
  }

  /* the handle for the next created object, 1 based */
  private int getHandle(){
    // Picks the handle for a new object: the remembered deleted handle once, which is then
    // cleared, or else the first empty slot, or one past the end. Example: slots [A, null, C] give
    // handle 2, and three full slots give 4.
    int index=0;
    if(lastDeletedHandle1Based!=-1){
      index=lastDeletedHandle1Based-1;
      lastDeletedHandle1Based=-1;
    }else{
      // Vector slots cleared by readDELETEOBJECT hold null and count as free.
      while(index<emfObjects.size() && emfObjects.elementAt(index)!=null){
        index++;
      }
    }
    return index+1;
  }

  /**
   * Returns the highest occupied 1-based handle, or 0 when emfObjects is empty or holds only
   * nulls.
   */
  private int getMaxCurrentHandle(){
    int maxIndex=-1;
    for(int i=0; i<emfObjects.size(); i++){
      if(emfObjects.elementAt(i)!=null){
        maxIndex=i;
      }
    }
    return maxIndex+1;
  }

  /**
   * One more than the slot count, whether or not the slots are occupied.
   */
  private int getMaxHandle(){
    return emfObjects.size()+1;
  }

  /**
   * Forwards only for handles that are in range and not deleted.
   */
  void printSelectedObjParams(int handle){
    if(handle>0 && handle<=emfObjects.size() && emfObjects.elementAt(handle-1)!=null){
      ((EMFObject)emfObjects.elementAt(handle-1)).printSelectedObjParams();
    }
  }

  /**
   EMFObject contains only representation of brush and/or Pen

   */
  class EMFObject{
    /**
     * Filled from the record body by the matching reader; handleID is the 1-based slot in
     * emfObjects.
     */
    int recordSize, type;
    int  handleID, dwStyle, dwColorRef, dwHatch,width, height;
    int parameters[];

    /**
     * Only pens (38) and brushes (39) have a parameter printout.
     */
    void printSelectedObjParams(){
      switch (type){
        case 38:
          printPenParams();break;
        case 39:
          printBrushParams();break;
      }
    }

    /**
     * Reading happens at construction, so the outer stream must sit at the record body when
     * createEMFObj runs.
     */
    EMFObject(int type,int recordSize){
      this.type=type;
      this.recordSize=recordSize;
      readParams();
    }

    /**
     * Each supported type reads its body and is then saved under its handle. Any other type
     * returns early, reads nothing and is not stored.
     */
    void readParams(){
      switch(type){
        case 38: //Create Pen
          readCREATEPEN(this.recordSize); break;
        case 39:// brush
          readCREATEBRUSHINDIRECT(this.recordSize); break;
        case 82: //CREATEFONT
          readCREATEFONT(this.recordSize); break;
        case 94:
          readCREATEDIBPATTERNBRUSHPT(this.recordSize); break;
        case 95:
          readEXTCREATEPEN(this.recordSize); break;
        // An unhandled type reaches here without consuming the record body.
        default:
          return;
      }
      // Runs after reading, because handleID comes from the record.
      save();
    }

    /**
     * Stores this object at slot handleID-1, growing the Vector when needed. The getHandle call is
     * kept for its side effect of clearing the remembered deleted handle. handleID must be at
     * least 1, since 0 gives index -1.
     */
    private void save() {
      // getHandle also resets the remembered deleted handle
      if(handleID!=getHandle()){
      }
      // An existing slot, for example one cleared by a delete, is overwritten in place.
      if(handleID<=emfObjects.size() ){
          emfObjects.setElementAt(this, handleID-1);
      }else{
          // Pads with null slots up to index handleID-2, so the append lands at handleID-1.
          // Example: size 2 and handle 5 pad to 4 and append at index 4.
          emfObjects.setSize(handleID-1);
          emfObjects.addElement(this);
      }
    }

    /**
     * Four ints follow the prefix: handle, style, color and hatch.
     */
    private void readCREATEBRUSHINDIRECT(int recordSizeByte){
      handleID=readInt();
      dwStyle=readInt();
      dwColorRef=readInt();
      dwHatch=readInt();
      printBrushParams();
      // A brush record is expected to be 24 bytes: 8 plus 16.
      checkSize(24, this.recordSize);
    }

    private void printBrushParams() {
    }

    /**
     * Five ints (handle, style, width pair, color) make the 28-byte (0x1c) record; the size is
     * checked twice, and both checks only log.
     */
    private void readCREATEPEN(int recordSizeByte){
      checkSize(recordSizeByte, 0x1c);
      handleID=EMFDecoder.this.readInt();
      dwStyle=EMFDecoder.this.readInt();
      width=EMFDecoder.this.readInt();
      height=EMFDecoder.this.readInt();
      dwColorRef=EMFDecoder.this.readInt();
      printPenParams();

      int[] colorComps=getColorComp(dwColorRef);
      checkSize(28, this.recordSize);
    }

    private void printPenParams(){
    }

    /**
     * Reads eleven fixed ints (52 bytes with the prefix), then reads the rest in 4-byte units.
     * Example: size 60 reads 2 more ints.
     */
    private void readEXTCREATEPEN(int recordSizeByte){
      handleID=EMFDecoder.this.readInt();
      int offBmi;
      offBmi=EMFDecoder.this.readInt();
      int cbBmi;
      cbBmi=EMFDecoder.this.readInt();
      int offBits;
      offBits=EMFDecoder.this.readInt();
      int cbBits;
      cbBits=EMFDecoder.this.readInt();
      int penStyle;
      penStyle=EMFDecoder.this.readInt();
      int penWidth;
      penWidth=EMFDecoder.this.readInt();
      int dwBrushStyle;
      dwBrushStyle=EMFDecoder.this.readInt();
      int dwcolor;
      dwcolor=EMFDecoder.this.readInt();
      int ulHatch;
      ulHatch=EMFDecoder.this.readInt();
      int dwNumStyleEntries;
      dwNumStyleEntries=EMFDecoder.this.readInt();
      // Integer division drops a remainder of 1 to 3 bytes, which then stays unread.
      int anzYet4Byte_StyelEntrys=(recordSizeByte-52)/4;
      for(int i=0; i<anzYet4Byte_StyelEntrys; i++){
        int styelEntrys3Byte;
        styelEntrys3Byte=EMFDecoder.this.readInt();
      }
    }

    /**
     * Reads six ints, lets readBitmap decode the pattern bitmap and skips what remains. Its return
     * code is ignored by readParams.
     */
    private int readCREATEDIBPATTERNBRUSHPT(int recordSizeByte){
      /*Creates a brush with a pattern specified by a device-independent bitmap (DIB).
      This record supports metafiles that are compatible with playback on specific output devices.*/
      handleID=readInt();
      // The usage field is consumed and not kept.
      readInt();
      int offsBmiInt;
      offsBmiInt=readInt();
      int cbBmiInt=readInt();
      int offsBitsInt=readInt();
      int cbBitsInt=readInt();

      // Passing offsetInFile and 0 matches the parameters readBitmap takes; it reads from the
      // current position.
      int bitmapRead=readBitmap(recordSizeByte,offsetInFile, 0,offsBmiInt,cbBmiInt,offsBitsInt,cbBitsInt);
      // skipRecord subtracts 8, so size minus 32 minus the bitmap bytes are skipped, leaving the
      // stream at the next record.
      EMFDecoder.this.skipRecord("EMR_CREATEDIBPATTERNBRUSHPT", recordSizeByte-24-bitmapRead);
      return RecordProcessed;
    }

    /**
     * Reads the font fields and a 32-unit face name, which brings dataSoFar to 104. Only a longer
     * record adds a 64-unit full name, a 32-unit style name, 24 plus 10 more bytes and one short
     * (332 in all), before trailing shorts up to the size.
     */
    private void readCREATEFONT(int recordSizeByte){
      //nHeight:A value of zero specifies a default height.
      int dataSoFar=8;
      // dataSoFar starts at 8 for the prefix and counts every byte read after it.
      handleID=EMFDecoder.this.readInt();
      dataSoFar+=4;
      int nHeight;
      nHeight=EMFDecoder.this.readInt();
      dataSoFar+=4;
      int nWidth;
      nWidth=EMFDecoder.this.readInt();
      dataSoFar+=4;
      int nEscapement;
      nEscapement=EMFDecoder.this.readInt();
      dataSoFar+=4;
      int nOrientation;
      nOrientation=EMFDecoder.this.readInt();
      dataSoFar+=4;
      int fnWeight=EMFDecoder.this.readInt();
      dataSoFar+=4;
      // These four single bytes together add the 4 counted below.
      int fdwItalicByte=EMFDecoder.this.readByte();
      int fdwUnderlineByte=EMFDecoder.this.readByte();
      //fdwStrikeOut
      int fdwStrikeOutByte=EMFDecoder.this.readByte();
      int fdwCharSetByte=EMFDecoder.this.readByte();
      dataSoFar+=4;

      int fdwOutputPrecisionByte=EMFDecoder.this.readByte();
      int fdwClipPrecisionByte=EMFDecoder.this.readByte();
      int fdwQualityByte=EMFDecoder.this.readByte();
      int fdwPitchAndFamilyByte=EMFDecoder.this.readByte();
      dataSoFar+=4;

      int buffer=0;
      // 64 slots, so the longer full name fits in the same buffer.
      int[] aLogFontChar=new int[64];
      // erstenWert auf 0 
      for(int i=0; i<aLogFontChar.length; i++){
        aLogFontChar[i]=0;
      }
      // Names end at the first zero unit. All 32 units are still read, so the stream keeps its
      // fixed layout, and later units are ignored.
      boolean isInLogFontchar=true;
      int lengthChar=0;
      // When no zero unit appears, lengthChar stays 0 and the name comes out empty.
      for(int i=0; i<32; i++){
        buffer=readShort();
        if(isInLogFontchar==true){
          if(buffer==0){
            lengthChar=i;
            isInLogFontchar=false;
          }else{
            aLogFontChar[i]=buffer;
          }
        }// das ignorier stuff hier
      }
      dataSoFar+=64;
      // Only slots before lengthChar are copied; stale values further on are never used.
      char[] aLogFontCharlArr = new char[lengthChar];
      for(int i=0; i<aLogFontCharlArr.length; i++){
        aLogFontCharlArr[i]=(char)aLogFontChar[i];
      }
      String aLogFontCharlStr = new String(aLogFontCharlArr);
      // A record of at most 104 bytes ends after the face name, apart from the trailing loop
      // below.
      if(dataSoFar<recordSizeByte){
      lengthChar=0;
      isInLogFontchar=true;
      for(int i=0; i<aLogFontChar.length; i++){
        buffer=readShort();
        if(isInLogFontchar==true){
          if(buffer==0){
            lengthChar=i;
            isInLogFontchar=false;
          }else{
            aLogFontChar[i]=buffer;
          }
        }// das ignorier stuff hier
      }
      // 64 units of 2 bytes each.
      dataSoFar+=128;
      aLogFontCharlArr = new char[lengthChar];
      for(int i=0; i<aLogFontCharlArr.length; i++){
        aLogFontCharlArr[i]=(char)aLogFontChar[i];
      }
      aLogFontCharlStr = new String(aLogFontCharlArr);
      // Clears the slots of the full name before they are reused for the style name.
      for(int i=0; i<lengthChar; i++){
        aLogFontChar[i]=0;
      }

      //read style name
      lengthChar=0;
      isInLogFontchar=true;
      for(int i=0; i<32; i++){
        buffer=readShort();
        if(isInLogFontchar==true){
          if(buffer==0){
            lengthChar=i;
            isInLogFontchar=false;
          }else{
            aLogFontChar[i]=buffer;
          }
        }// das ignorier stuff hier
      }
      dataSoFar+=64;
      aLogFontCharlArr = new char[lengthChar];
      for(int i=0; i<aLogFontCharlArr.length; i++){
        aLogFontCharlArr[i]=(char)aLogFontChar[i];
      }
      aLogFontCharlStr = new String(aLogFontCharlArr);

     {
       // Six ints and ten bytes, 34 bytes in all, are read and not kept.
       int[] warning_ExtLogFontData_are=new int[6];
       for(int i=0; i<warning_ExtLogFontData_are.length; i++){
           warning_ExtLogFontData_are[i]=readInt();
       }
       dataSoFar+=24;
       int[] data2_005byteBit= new int[10];//bit field
       for(int i=0; i<data2_005byteBit.length; i++){
           data2_005byteBit[i]=readByte();
       }
       dataSoFar+=10;
     }

     // One more short brings dataSoFar to 332.
     readShort();
     dataSoFar+=2;
      }
     for(int i=0; i<10; i++){

     }
     int isometer=0;
     // Reads the rest in 2-byte units until the declared size is reached, keeping the outer stream
     // aligned.
     while(dataSoFar<recordSizeByte){
       dataSoFar+=2;
       int noway=readShort();
     }


    }
    }



  //_________________________________________________________
  //____________for further the next file treatment_________

 //test the hex encoder with desired offset
 static void saveEMFImage(String fileName, int startingOffsetHex, int streamLengthBytes, boolean isHexEncoder){
   // Decodes hex characters from the start offset and writes the resulting bytes to a fixed output
   // file until offsetInFile reaches streamLengthBytes. It always uses the hex reader, whatever
   // isHexEncoder says.
   try{
     InputStream fis = new FileInputStream(fileName);
     EMFDecoder aStreamReadService=new EMFDecoder(fis,startingOffsetHex, isHexEncoder);

     String outputFile="C:/atestTmp/test/emf_saved_doc10.emf";
     FileOutputStream fos = new FileOutputStream(outputFile);
     // offsetInFile counts characters, line breaks included, so the limit is in hex characters,
     // not output bytes.
     while(aStreamReadService.offsetInFile<streamLengthBytes){
       fos.write(aStreamReadService.readByteHex());
     }
     fos.close();
     fis.close();
   }catch(Throwable the){
     BaseUtils.printStackTrace(the);
   }
  }

 /**
  * Numbers the files written by testImage; it is static and shared by all decoders.
  */
 private static int image_count=0;
 /**
  * Encodes the image into a MemoryStream and writes those bytes to a numbered JPEG file. The
  * counter advances only after a successful write.
  */
 public static void testImage(Image theImage){
   MemoryStream memoryStream=new MemoryStream();
   JpegEncoder2 jp=new JpegEncoder2(theImage, memoryStream, 80);
   jp.encode();

   FileOutputStream fos = null;
   try{
     fos = new FileOutputStream("c:/atestTmp/test/testImageEmf"+image_count+".jpg");
     fos.write(memoryStream.toByteArray());
     fos.close();
     image_count++;
   }catch(Throwable the){
     BaseUtils.printStackTrace(the);
   }
 }
 /**
    * outputs a hexdump of a segment of a byte array
    * @param baAlleImageData the data
    * @param startInt the start index
    * @param anzZeichenInt the count of bytes
    */
   static void ausgabeHexDump(byte[] baAlleImageData, int startInt, int anzZeichenInt) {
     // The copy keeps the caller's array unchanged, since ausgabeLine overwrites control bytes.
     byte[] baTmpScopyviewOnlyArr = new byte[baAlleImageData.length];
      //kopiert gesamtbyte-Arr in Tmp-Arr LocalArr
     System.arraycopy(baAlleImageData, 0, baTmpScopyviewOnlyArr, 0,
                      baAlleImageData.length);
     int liEndSourceint = anzZeichenInt + startInt;
     // Works in 16-byte lines, the last one shorter. Example: start 0 and count 40 give lines of
     // 16, 16 and 8.
     for (int i = startInt; i < liEndSourceint; i += 16) {
       if ( (liEndSourceint - i) > 16) {
         ausgabeLine(baTmpScopyviewOnlyArr, i, 16);
       }
       else {
         ausgabeLine(baTmpScopyviewOnlyArr, i, liEndSourceint - i);
       }
     }
   }

   /**
    * Replaces bytes below 32 with '.' (0x2e) in the given span of the array.
    */
   static void ausgabeLine(final byte[] baDickerByteArr,
                           final int startIndexInt,
                           final int anzZeichenInt) {

     int i;
     for (i = startIndexInt; i < (startIndexInt + anzZeichenInt); i++) {
       // Java bytes are signed, so values 0x80 to 0xFF are negative and are replaced as well.
       if (baDickerByteArr[i] < 32) {
         baDickerByteArr[i] = 0x2e;}
     }
     for (; i < (startIndexInt + 16); i++) {

     }
   }

  /**
   * Formats a byte as two uppercase hex digits. Example: (byte)0xAF gives 0xA0/16 = 10, so 'A'
   * (55+10), and 15, so 'F', which makes "AF".
   */
  static String hex(byte b) {
    // Masking with 0xf0 drops the sign bits from widening, so a negative byte still gives a high
    // nibble from 0 to 15.
    final int hex16= (b & 0xf0) / 16;
    String hex16String=(hex16<10)? String.valueOf(hex16):""+(char)(55+hex16);

    final int hexEins = b & 0x0f;
    hex16String=(hexEins<10)? hex16String+String.valueOf(hexEins):hex16String+(char)(55+hexEins);
    return  hex16String;
  }
 

 /**
  * Sends the message to BaseUtils.info only when DEBUG_THIS is set.
  */
 private void debugOutput(String str){
  if(DEBUG_THIS==true){ BaseUtils.info(str);
  }
 }




}
