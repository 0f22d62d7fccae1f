package com.inet.report;

import com.inet.report.util.MemoryStream;

/**
 * Class for drawing records
 * based on the Microsoft Excel binary file format.
 */
public class XLSDrawingRecord {
   /**
    * Each record type carries its fixed type id, default instance and version; an instance of -1
    * is a placeholder, and those records are built with the constructor that takes an explicit
    * instance.
    */
   enum Record {
      DggContainer( 0xF000, 0, 0x0F ),
      Dgg( 0xF006, 0x00, 0x00 ),
      BstoreContainer( 0xF001, -1, 0x0F ),
      BSEntry( 0xF007, -1, 0x02 ),
      /**
       * The type id is 0xF018 plus the PNG blip type, and the instance field holds the PNG
       * signature value.
       */
      BLIP_PNG( 0xF018+XLSImageStorage.ImageType.PNG.blipType(), XLSImageStorage.ImageType.PNG.blipSignature(), 0x00 ),
      OPT( 0xF00B, -1, 0x03 ),
      SPLITMENUCOLORS( 0xF11E, -1, 0x00 ),
      DgContainer( 0xF002, 0, 0x0F ),
      Dg( 0xF008, -1, 0x00 ),
      SpGrContainer( 0xF003, 0, 0x0F ),
      SpContainer( 0xF004, 0, 0x0F ),
      SpGr( 0xF009, 0, 0x01 ),
      Sp( 0xF00A, -1, 0x02 ),
      ClientAnchor( 0xF010, 0, 0x00 ),
      ClientData( 0xF011, 0, 0x00 );

      private final int recType;
      private final int inst;
      private final int version;

      Record( final int recType, final int inst, final int version ) {
         this.recType = recType;
         this.inst = inst;
         this.version = version;
      }

      int recType() {
         return recType;
      }

      int recInst() {
         return inst;
      }

      int recVersion() {
         return version;
      }
   }

   XLSDrawingRecord( Record rec, int length ) {
      this( rec.recType(), rec.recInst(), rec.recVersion(), length );
   }

   XLSDrawingRecord( Record rec, int instance, int length ) {
      this( rec.recType(), instance, rec.recVersion(), length );
   }

   private XLSDrawingRecord( int type, int instance, int version, int length ) {
      this.type = type;
      this.instance = instance;
      this.version = version;
      this.length = length;
   }

   /**
    * Write the head of the drawing record based on the documentation
    * <pre>
    * Field     Size in Bytes   Offset
    * Ver       4 bits          0
    * Instance  12 bits         4
    * RecType   16 bits         16
    * RecLen    32 bits         32
    * </pre>
    * @param mem, output
    * @return 8 bytes are written to output
    */
   int write( MemoryStream mem ) {
      // write the head
      mem.writeInversShort( ( instance << 4 )|version );
      mem.writeInversShort( type );
      // The length counts only the data after this 8-byte header.
      mem.writeInverseInt( length );
      return 8;
   }

   private int    type;
   private int    instance;
   private int    version;
   private int    length; // length of the following data in the drawing record
}
