package com.inet.report;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.util.MemoryStream;

import java.awt.Image;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.Adler32;

/**
 * XLS Picture management class.
 */

public class XLSImageStorage implements Serializable {

   /**
    * A fixed value; no code here reads it.
    */
   private static final boolean DEBUG_XLSImageStorage = false;

   // internal data
   private int[] splitMenuColors;

   private Vector<XLSDrawingProperty>        drawingProperties;
   /**
    * Keys are the Image objects, so only the same instance is reused; equal images held as
    * different objects are stored twice.
    */
   private HashMap<Image, ImageData>         images;
   private Vector<Cluster>                   clusters;
   private Vector<XLSSheetDrawing> drawings;
   private int         nextShapeId;

   private int[] columnWidths;

   XLSImageStorage( int[] columnWidths ) {
      this.splitMenuColors = new int[] { 0x0800000D, 0x0800000C, 0x08000017, 0x100000F7 };
      this.columnWidths = columnWidths;
      images = new HashMap<Image, ImageData>();
      initProperties();
   }

   /**
    * handle ImageData access. create and manage object.
    * 
    * @param rawImage the image
    * @param imgFormat the format the image should be encoded
    * @return the image id
    */
   private int getImageId( final Image rawImage, final ImageType imgFormat ) {
      // A repeated image is encoded only once and its reference count goes up, so every picture of
      // that image shares one blip.
      ImageData id = images.get( rawImage );
      if( id == null ) {
         // Always encoded as PNG, whatever imgFormat says; the format only sets the blip type
         // written later.
         final byte[] imageData = PNGEncoder.getPNGImageData( rawImage );

         // Ids run 0..n-1 in insertion order, which writeAllRecords and calculateBStoreLength use
         // to write blips in id order.
         int imageListSize = images.size();
         id = new ImageData( imgFormat, imageListSize, imageData );

         images.put( rawImage, id );
      } else {
         id.incrementRefCount();
      }
      return id.imageId;
   }

   /**
    * write all image data to MS excel file based on MS excel binary file format.
    * The drawing data is written as record 0x00EB, followed by records 0x003C
    * if the data is greater than 8224 bytes.
    * 
    * @param out the memory stream for writing the drawings e.g. image data
    */
   void writeImageTable( final MemoryStream out ) {
      final int imageListSize = images.size();

      if( imageListSize == 0 ) {
         BaseUtils.warning( "xls export: no images saved" );
         return;
      }

      // Filled by calculateBStoreLength and read by writeAllRecords at the same index, so both
      // must see the same id order.
      final int bseLength[] = new int[imageListSize];
      final int blipLength[] = new int[imageListSize];

      final Collection<ImageData> imagesC = images.values();

      // base length of all blip structures
      int bStore_Entries_Length = calculateBStoreLength( imageListSize, bseLength, blipLength, imagesC );

      MemoryStream drawingProp = writeProperties();

      int clusterLength = clusters.size();

      // the drawing depending data
      int dgg_data_len = ( 4 + clusterLength * 2 ) * 4;
      int splitmenu_colors_len = splitMenuColors.length*4;

      // the available drawing record data length
      int max_drawdata_length = 8  // Record#Dgg
                               + dgg_data_len
                               + 8  // Record#BstoreContainer
                               + bStore_Entries_Length
                               + drawingProp.size() // Record#OPT
                               + 8  // Record#SPLITMENUCOLORS 
                               + splitmenu_colors_len;

      MemoryStream drawingData = writeAllRecords(imageListSize,
                                                 bseLength, blipLength, imagesC,
                                                 bStore_Entries_Length, drawingProp, clusterLength,
                                                 dgg_data_len, splitmenu_colors_len,
                                                 max_drawdata_length );

      int dataSize = drawingData.size();
      // write the drawing data in parts of at most 8224 bytes:
      // the first part as record 0xEB, all following parts as record 0x3C
      int drawingNconsumedLength = 0;
      int curWriteLength;
      while( dataSize > 0 ) {
         // Each part holds at most 8224 data bytes, e.g. 20000 bytes go out as 8224 in 0xEB, then
         // 8224 and 3552 in 0x3C.
         curWriteLength = Math.min( dataSize, 8224 );
         if( drawingNconsumedLength == 0 ) {
            out.writeInversShort( BiffRecords.BIFF_MS_O_DRAWING_GROUP );
         } else {
            out.writeInversShort( BiffRecords.BIFF_CONTINUE );
         }
         out.writeInversShort( curWriteLength );
         
         drawingData.writeTo( out, drawingNconsumedLength, curWriteLength ); // write whole or some part of the drawing data
         drawingNconsumedLength += curWriteLength;
         dataSize -= curWriteLength;
      }
      drawingData = null;
   }

   private MemoryStream writeAllRecords( final int imageListSize,
                                         final int[] bseLength,
                                         final int[] blipLength,
                                         final Collection<ImageData> imagesC,
                                         final int bStoreContainer_len,
                                         MemoryStream drawingProp,
                                         final int clusterLength,
                                         final int dgg_data_len,
                                         final int splitmenu_colors_len,
                                         int max_drawdata_length ) {
      // The 8 extra bytes are the DggContainer header itself, which its own length does not count.
      MemoryStream xls_drawing_dta = new MemoryStream( 8 + max_drawdata_length );

      int indice_off = 0;

      // Record#DggContainer
      indice_off += new XLSDrawingRecord( XLSDrawingRecord.Record.DggContainer, max_drawdata_length )
            .write( xls_drawing_dta );

      // Record#Dgg
      indice_off += new XLSDrawingRecord( XLSDrawingRecord.Record.Dgg, dgg_data_len ).write( xls_drawing_dta );
      xls_drawing_dta.writeInverseInt( nextShapeId ); // maximum shape id
      // The count written is one more than the number of clusters.
      xls_drawing_dta.writeInverseInt( clusterLength + 1 ); // number of id clusters + 1
      int drawingCnt = 0;
      for( int i = 0; i < drawings.size(); i++ ) {
         drawingCnt += drawings.elementAt( i ).getObjectCount();
      }
      xls_drawing_dta.writeInverseInt( drawingCnt );
      xls_drawing_dta.writeInverseInt( drawings.size() );

      // the id clusters: drawing id and count of shapes
      for( int i = 0; i < clusters.size(); i++ ) {
         Cluster cl = clusters.elementAt( i );
         // Drawing ids start at 0 here, while the file stores them starting at 1.
         xls_drawing_dta.writeInverseInt( cl.drawingId+1 );
         xls_drawing_dta.writeInverseInt( cl.getShapesCount() );
      }

      // Record#BstoreContainer
      indice_off += new XLSDrawingRecord( XLSDrawingRecord.Record.BstoreContainer, imageListSize, bStoreContainer_len )
            .write( xls_drawing_dta );

      // --- Record#BLIP, BSEntry 1,2,...,nth
      for( int i = 0; i < imageListSize; i++ ) {
         ImageData id = null;
         // Linear search per id, so writing n images costs n squared lookups; it throws a
         // NullPointerException if an id is missing.
         for( ImageData entry : imagesC ) {
            if( entry.imageId == i ) {
               id = entry;
               break;
            }
         }

         // BSENTRY
         indice_off += new XLSDrawingRecord( XLSDrawingRecord.Record.BSEntry, id.imageType.blipType(), bseLength[i] )
               .write( xls_drawing_dta );

         // BLIP CONTENT
         xls_drawing_dta.write( id.imageType.blipType ); // btWin32
         xls_drawing_dta.write( id.imageType.blipType ); // btMacOS
         xls_drawing_dta.write( id.imageUid ); // byte rgbUid[16] - UID that identifies the picture
         xls_drawing_dta.writeInversShort( 0xff ); // unsigned short tag;
         // The blip size includes its own 8-byte header, matching bseLength = 44 + blip.
         xls_drawing_dta.writeInverseInt( blipLength[i]+8 ); // ULONG size;
         xls_drawing_dta.writeInverseInt( id.refCount );
         xls_drawing_dta.writeInverseInt( 0 ); // offset
         xls_drawing_dta.write( 0 ); // unsigned char usage;
         xls_drawing_dta.write( 0 ); // unsigned char cbName; // must be zero
         xls_drawing_dta.write( 0 ); // unsigned char unused2;
         xls_drawing_dta.write( 0 ); // unsigned char unused3;

         // BLIP PNG header
         indice_off += new XLSDrawingRecord( XLSDrawingRecord.Record.BLIP_PNG, blipLength[i] ).write( xls_drawing_dta );

         // Data
         xls_drawing_dta.write( id.imageUid ); // byte rgbUid[16]
         xls_drawing_dta.write( 0xff ); // tag
         xls_drawing_dta.write( id.data ); // png data is written to out
         // The PNG bytes are dropped after writing, so the storage can be written only once; a
         // second write would fail on id.data.length.
         id.data = null; // clean after write
      }

      // write the property section
      drawingProp.writeTo( xls_drawing_dta );
      drawingProp = null;

      // Record#SPLITMENUCOLORS
      indice_off += new XLSDrawingRecord( XLSDrawingRecord.Record.SPLITMENUCOLORS, splitMenuColors.length, splitmenu_colors_len )
            .write( xls_drawing_dta );
      for( int i = 0; i < splitMenuColors.length; i++ ) {
         xls_drawing_dta.writeInverseInt( splitMenuColors[i] );
      }
      return xls_drawing_dta;
   }

   private int calculateBStoreLength( final int imageListSize,
                                               final int[] bseLength, // OfficeArtBStoreContainer{ bStore 1,2,...nth}
                                               final int[] blipLength,
                                               final Collection<ImageData> imagesC ) { // { BLIP 1,2,...nth}
      Iterator<ImageData> iter;
      int bStore_Entries_Length = 0;
      
      for( int i = 0; i < imageListSize; i++ ) {
         ImageData id = null;
         iter = imagesC.iterator();
         while( iter.hasNext() ) {
            id = iter.next();
            if( id.imageId == i ) {
               break;
            }
            id = null;
         }
         if( id == null ) {
            continue;
         }

         // Record#BLIP: 16 byte uid + 1 byte tag + data
         blipLength[i] = 17 + id.data.length;
         // Record#BSEntry: 36 byte entry + 8 byte blip header + blip
         bseLength[i] = 44 + blipLength[i];

         // Each entry adds its own 8-byte record header, e.g. 1000 bytes of PNG give 17+1000 =
         // 1017, then 44+1017 = 1061, then 1069.
         bStore_Entries_Length += 8 + bseLength[i]; // add the BStore list length
      }
      return bStore_Entries_Length;
   }

   /**
    * contains a image drawing data record of all pictures used in the xls
    */
   private static class ImageData {

      private ImageType imageType;

      private int imageId;

      /**
       * uid of the image, built from the Adler32 checksum of the data
       */
      private byte[] imageUid = new byte[16];

      private byte[] data;

      private int refCount = 1;

      private ImageData( ImageType imageType, int imageId, byte[] data ) {
         this.imageType = imageType;
         this.imageId = imageId;
         this.data = data;
         Adler32 mx = new Adler32();
         mx.update( data );
         long checksum = mx.getValue();
         // The shift adds up to 0, 8, 16, 24 ... bits, so from the third byte on the checksum is
         // shifted by more than the byte position; only the first 8 of 16 uid bytes are set, the
         // rest stay zero.
         for( int j = 0; j < 8; j++ ) {
            checksum >>= j*8;
            this.imageUid[j] = (byte)( checksum&255 );
         }
      }

      private void incrementRefCount() {
         refCount++;
      }
   }

   enum ImageType {
      PNG( 6, 1760 ),
      JPG( 5, 1130 );

      private final int blipType;
      private final int blipSignature;

      ImageType( final int blipType, final int blipSignature ) {
         this.blipType = blipType;
         this.blipSignature = blipSignature;
      }

      int blipType() {
         return blipType;
      }

      int blipSignature() {
         return blipSignature;
      }
   }

   /**
    * based on documentation we need a leading 0xFF.
    */
   private static final int BSE_TAG = 0XFF;

   private static final int USAGE = 0x00; // must be zero

   private static final int CB_NAME = 0x00; // len of name. must be zero

   private static final int UNUSED=0x00;

   private static final int UNDEFINED_OBJ_ID = -1;

   /**
    * Adds an image to the given drawing and returns its object id.
    * 
    * @param rawImage the image
    * @param imageType the format the image should be encoded
    * @param dgr the drawing
    * @param borderProperties the border properties of the picture
    * @return the object id
    */
   int getObjectId( Image rawImage, // image
                    ImageType imageType, XLSSheetDrawing dgr, // drawing
                    ArrayList<XLSDrawingProperty> borderProperties ) {
      // get the image data coded as png
      int imageId = getImageId( rawImage, imageType );
      
      // get the object id. it should be equal the drawing shapecount
      int objectId = dgr.getObjectCount();

      // get the cluster
      int clusterId = dgr.getLastClusterId();

      int shapeId = UNDEFINED_OBJ_ID;

      // get the last cluster if already one exist
      if( clusterId != -1 ) {
         // check the number of shapes inside the cluster
         shapeId = clusters.elementAt( clusterId ).nextShapeId();
      }

      if( shapeId == UNDEFINED_OBJ_ID ) {
         Cluster cl = getNewCluster( dgr.getDrawingId() );

         clusterId = cl.clusterId;
         dgr.setLastClusterId( clusterId );

         shapeId = cl.nextShapeId();
         
         // The first shape of a drawing is the patriarch group, so the picture takes the following
         // id and object number, and the cluster counts both.
         if( objectId == 0 ) {
            dgr.addPatriarch( shapeId );
            ++objectId;
            ++shapeId;
            cl.incrementShapesCount();
         }
      }

      // count the shapes inside this drawing
      nextShapeId = shapeId+1;

      // add the picture data to the sheet
      dgr.addPicture( objectId, imageId, shapeId, borderProperties );

      // increment the cluster shape count
      clusters.elementAt( clusterId ).incrementShapesCount();
      return objectId;
   }

   /**
    * Each default is wrapped in its own try so that one failure does not stop the rest from being
    * added.
    */
   private void initProperties() {
      XLSDrawingProperty dp;
      
      Object data;
      XLSDrawingProperty.DrawingPropsEnum dpe;
      
      // defined as 0x00080008 
      // D1 = 1 - Shift text with shape. The text does not remain in place when the shape is resized. [...]
      // D4 = Measure text in shape.
      int propVal = 0x00080008; 
      data = null;
      dpe = XLSDrawingProperty.DrawingPropsEnum.FIT_TEXT_TO_SHAPE;
      try {
         dp = new XLSDrawingProperty( dpe, propVal, data );
         addProperty( dp );
      } catch( Throwable th ) {
         BaseUtils.printStackTrace( th );
      }

      // back color of fill
      propVal = 0x08000041; // default background fill color
      data = null;
      dpe = XLSDrawingProperty.DrawingPropsEnum.FILL_COLOR;
      try {
         dp = new XLSDrawingProperty( dpe, propVal, data );
         addProperty( dp );
      } catch( Throwable th ) {
         BaseUtils.printStackTrace( th );
      }
      
      // line color
      propVal = 0x08000040; // default line color
      data = null;
      dpe = XLSDrawingProperty.DrawingPropsEnum.LINE_COLOR;

      try {
         dp = new XLSDrawingProperty( dpe, propVal, data );
         addProperty( dp );
      } catch( Throwable th ) {
         BaseUtils.printStackTrace( th );
      }
   }
   /**
    * Keeps the list sorted by property id ascending and puts a new entry before the first larger
    * one, so equal ids keep insertion order; duplicates are not merged.
    */
   private void addProperty( XLSDrawingProperty property ) {
      if( drawingProperties == null ) {
         drawingProperties = new Vector<XLSDrawingProperty>();
      }
      boolean isSet = false;
      int netID = property.getNetID();
      for( int i = 0; i < drawingProperties.size(); i++ ) {
         if( netID < drawingProperties.elementAt( i ).getNetID() ) {
            drawingProperties.insertElementAt( property, i );
            isSet = true;
            break;
         }
      }
      if( !isSet ) {
         drawingProperties.addElement( property );
      }
   }

   private MemoryStream writeProperties() {
      MemoryStream out = new MemoryStream();
      int properties = drawingProperties.size();
      boolean hasComplexData = false;
      int pw12data1 = 0;
      XLSDrawingProperty dp;
      Iterator<XLSDrawingProperty> guc = drawingProperties.iterator();
      while( guc.hasNext() ) {
         dp = guc.next();
         pw12data1 += dp.getLength();
         if( dp.isComplex() ) {
            hasComplexData = true;
         }
      }
      // The instance is the property count, and the length covers the fixed entries and all
      // complex data.
      new XLSDrawingRecord( XLSDrawingRecord.Record.OPT, properties, pw12data1 ).write( out );
      MemoryStream streamOut2 = null;
      // Only created when needed, since writeProperty reaches cdata only for complex entries.
      if( hasComplexData ) {
         // create a memory stream
         streamOut2 = new MemoryStream();
      }
      for( int i = 0; i < properties; i++ ) {
         XLSDrawingProperty  drP;
         drP = drawingProperties.elementAt( i );
         drP.writeProperty( out, streamOut2 );
      }
      if( streamOut2 != null ) {
         streamOut2.writeTo( out );
      }
      return out;
   }
   
   private Cluster getNewCluster( int drawingId ) {
      if( clusters == null ) {
         clusters = new Vector<Cluster>();
      }
      final Cluster cluster = new Cluster( clusters.size(), drawingId );
      clusters.add( cluster );
      return cluster;
   }

   private static class Cluster {

      private static final int MAXSIZE = 1024;

      private int clusterId;

      private int shapesCount;

      private int drawingId;

      Cluster( int id, int drawingId ) {
         this.clusterId = id;
         this.drawingId = drawingId;
      }

      private int nextShapeId() {
         int id = UNDEFINED_OBJ_ID;
         if( shapesCount < MAXSIZE ) {
            // Each cluster owns a block of 1024 ids starting at 1024 * (clusterId + 1), e.g.
            // cluster 0 gives 1024..2047, and ids 0..1023 are never used.
            id = ( MAXSIZE*( clusterId+1 ) )+shapesCount;
         }
         return id;
      }

      private int getShapesCount() {
         return shapesCount;
      }

      private void incrementShapesCount() {
         ++shapesCount;
      }
   }

   /**
    * Drawing ids are indexes into this list, starting at 0.
    */
   XLSSheetDrawing getNewDrawing() {
      if( drawings == null ) {
         drawings = new Vector<XLSSheetDrawing>();
      }
      int drawingCount = drawings.size();
      XLSSheetDrawing d = new XLSSheetDrawing( drawingCount, columnWidths );
      drawings.add( d );
      return d;
   }

   /**
    * get the unicode encoding of the given string
    * @param sheetName the string to encode
    * @return the UTF-16LE bytes of the string followed by a terminating zero character
    */
   static byte[] getUnicodeEncoding( String sheetName ) {

      MemoryStream ba = new MemoryStream();
      for( int i = 0; i < sheetName.length(); i++ ) {
         // Each char is written as one little-endian 16-bit unit, so surrogate pairs come out as
         // two units.
         short b = (short)sheetName.charAt( i );
         ba.writeInversShort( b );
      }
      ba.writeInversShort( 0 );

      byte[] result = ba.toByteArray();

      try {
         ba.close();
      } catch( Throwable th ) {
      }
      return result;
   }
}
