/*
 * Collects the images and drawing groups of an xls export and serializes them as one Escher
 * drawing-group stream. addPicture registers each distinct Image once, hands out shape ids from
 * per-group blocks of 1024, and passes the picture on to its DrawingGroup. writeBlipStore runs
 * afterwards: it sizes every record first, then builds the Dgg, blip store, option set and
 * split-menu records into one buffer and copies it out in records of at most 8224 bytes. The
 * shared state is imageBlips, bstoreEntries, shapes and lastShapeId, which the write step reads.
 */
package com.inet.report;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.Adler32;

public class EscherDrawing implements Serializable
{
   /**
    * Tracks one block of shape ids for a drawing group; the block is fixed by index and grows with
    * usageCount.
    */
   private static class BstoreEntry
   {
      private int index;
      private int usageCount;
      private int refId;

      BstoreEntry( int index, int refId )
      {
         this.index = index;
         this.refId = refId;
      }

      /**
       * Ids are 1024 * (index + 1) + usageCount, so entry 0 yields 1024, 1025, … and entry 2
       * starts at 3072; once 1024 ids are used it returns -1 so the caller opens a new entry.
       */
      private int getId()
      {
         int id = -1;
         if( usageCount < 1024 )
         {
            id = 1024 * ( index + 1 ) + usageCount;
         }
         return id;
      }

      private int getUsageCount()
      {
         return usageCount;
      }

      private void incrementUsage()
      {
         usageCount++;
      }
   }

   /**
    * One stored picture; index is its position in insertion order (0..n-1), which the writers use
    * to emit blips in a stable order.
    */
   private static class ImageBlip
   {
      private BlipType type;
      private int index;
      /**
       * Only the first 8 of the 16 bytes are filled from the Adler32 value; the rest stay zero.
       */
      private byte[] checksum = new byte[16]; //rgbUid
      private byte[] data;
      /**
       * Starts at 1 for the first registration and is written as the blip's reference count.
       */
      private int refCount = 1;

      private ImageBlip( BlipType type, int index, byte[] data )
      {
         this.type = type;
         this.index = index;
         this.data = data;
         Adler32 adler = new Adler32();
         adler.update( data );
         long value = adler.getValue();
         for( int i = 0; i < 8; i++ )
         {
            value >>= i * 8;
            checksum[i] = (byte)( value & 0xFF );
         }
      }

      private void addReference()
      {
         refCount++;
      }
   }

   enum BlipType
   {
      PNG( 0x06, 0x06E0 ), JPG( 0x05, 0x046A );

      private final int code;
      private final int signature;

      BlipType( int code, int sig )
      {
         this.code = code;
         this.signature = sig;
      }

      int getCode()
      {
         return code;
      }

      int getSignature()
      {
         return signature;
      }
   }

   /**
    * Four colour values written as-is into the SPLITMENUCOLORS record.
    */
   private int[] splitMenuColors = new int[]{ 0x0800000D, 0x0800000C, 0x08000017, 0x100000F7 };

   private Vector<DrawingProperty> properties;
   private HashMap<Image, ImageBlip> imageBlips;
   private Vector<BstoreEntry> bstoreEntries;
   private Vector<DrawingGroup> shapes;
   private int lastShapeId;
   /**
    * Passed unchanged to every DrawingGroup made by createShape.
    */
   private int[] settings;

   /**
    * Constructor<br>
    * settings defines the strategy for the top-left and bottom-right anchor
    * <ul>
    * <li>0: Move and size with cells</li>
    * <li>1: Move, but don't size with cells</li>
    * <li>2: Don't move or size with cells</li>
    * </ul>
    *
    * @param settings the anchor settings
    */
   EscherDrawing( int[] settings )
   {
      this.settings = settings;
      this.imageBlips = new HashMap<Image, ImageBlip>();
      initProperties();
   }

   /**
    * Reusing the same Image only bumps refCount and returns its existing index; a new Image is
    * always PNG-encoded whatever type is passed, and type only sets the codes written later.
    */
   private int registerImage( Image img, BlipType type )
   {
      ImageBlip blip = imageBlips.get( img );
      if( blip == null )
      {
         byte[] data = PNGEncoder.getPNGImageData( img );
         // Taking the map size before the put gives consecutive indices 0, 1, 2 …
         int index = imageBlips.size();
         blip = new ImageBlip( type, index, data );
         imageBlips.put( img, blip );
      }
      else
      {
         blip.addReference();
      }
      return blip.index;
   }

   /**
    * Writes the blip store of all registered images, split into records of at most 8224 bytes.
    */
   void writeBlipStore( MemoryStream docOutputStream )
   {
      int blipCount = imageBlips.size();
      if( blipCount == 0 )
      {
         BaseUtils.warning( "xls export: no images saved" );
         return;
      }

      int[] blipSizes = new int[blipCount];
      int[] dataSizes = new int[blipCount];
      int nTotalBlipSize = 0;
      Collection<ImageBlip> values = imageBlips.values();

      nTotalBlipSize = computeBlipSizes( blipCount, blipSizes, dataSizes, values );

      MemoryStream escherStream2 = writeOptions();
      int bstoreCount = bstoreEntries.size();
      // Four header ints plus two ints per bstore entry; with one entry this is (4 + 2) * 4 = 24
      // bytes.
      int dggSize = ( 4 + bstoreCount * 2 ) * 4;
      int splitmenuSize = splitMenuColors.length * 4;
      // Total payload of the DggContainer: each 8 is an Escher record header (Dgg,
      // BstoreContainer, split menu), and the option set already includes its own header.
      int escherStreamSize2 = 8 + dggSize + 8 + nTotalBlipSize + escherStream2.size() + 8 + splitmenuSize;

      // EscherData
      MemoryStream escherStream = buildEscherStream( blipCount, blipSizes, dataSizes, values, nTotalBlipSize,           // EscherStream for blip store
      escherStream2, bstoreCount, dggSize, splitmenuSize,             // optionset and splitmenu
      escherStreamSize2 );

      int escherStreamSize = escherStream.size();
      int index = 0;
      // Splits the buffer into records of at most 8224 bytes; e.g. 20000 bytes become 8224 (type
      // 0xEB), 8224 and 3552 (both 0x3C).
      while( escherStreamSize > 0 )
      {
         int nSize = Math.min( escherStreamSize, 8224 );
         if( index == 0 )
         {
            docOutputStream.writeInversShort( 0xEB ); // Magic value
         }
         else
         {
            docOutputStream.writeInversShort( 0x3C ); // Magic value
         }
         docOutputStream.writeInversShort( nSize ); // size
         escherStream.writeTo( docOutputStream, index, nSize );
         index += nSize;
         escherStreamSize -= nSize;
      }
      escherStream2 = null;
   }

   /**
    * Builds the EscherStream containing all images.
    */
   private MemoryStream buildEscherStream( int blipCount, int[] blipSizes, int[] dataSizes, Collection<ImageBlip> values, int nTotalBlipSize, MemoryStream escherStream2, int bstoreCount, int dggSize, int splitmenuSize, int escherStreamSize2 )
   {
      // Presized to the container header plus its payload, as computed by the caller.
      MemoryStream escherStream = new MemoryStream( 8 + escherStreamSize2 );
      int escherStreamSize = 0;
      int writeSize = 0;

      // DggContainer
      escherStreamSize += new EscherRecord( EscherRecord.RecordType.DggContainer, escherStreamSize2 ).write( escherStream );
      escherStreamSize += new EscherRecord( EscherRecord.RecordType.Dgg, dggSize ).write( escherStream );
      escherStream.writeInverseInt( lastShapeId ); // DrawingData.csp
      escherStream.writeInverseInt( bstoreCount + 1 ); // DrawingData.cidcl
      // The saved shape count is the sum over all groups, not the number of groups.
      int shapeCount = 0;
      for( int i = 0; i < shapes.size(); i++ )
      {
         shapeCount += shapes.elementAt( i ).getShapeCount();
      }
      escherStream.writeInverseInt( shapeCount ); // DrawingData.cspSaved
      escherStream.writeInverseInt( shapes.size() ); // DrawinData.cdgSaved
      for( int i = 0; i < bstoreEntries.size(); i++ ) // DrawingGroup
      {
         BstoreEntry entry = bstoreEntries.elementAt( i );
         // Stored as refId + 1, so a group with drawing id 0 is written as 1.
         escherStream.writeInverseInt( entry.refId + 1 ); // DrawingGroup.drawingGroupId
         escherStream.writeInverseInt( entry.getUsageCount() ); // DrawingGroup.cidcl
      }

      // BstoreContainer
      escherStreamSize += new EscherRecord( EscherRecord.RecordType.BstoreContainer, blipCount, nTotalBlipSize ).write( escherStream );
      // Blips are written in index order by linear search because the HashMap's iteration order is
      // not insertion order.
      for( int i = 0; i < blipCount; i++ )
      {
         ImageBlip blip = null;
         for( ImageBlip b : values )
         {
            if( b.index == i )
            {
               blip = b;
               break;
            }
         }
         writeSize = blipSizes[i];
         escherStreamSize += new EscherRecord( EscherRecord.RecordType.BSEntry, blip.type.getCode(), writeSize ).write( escherStream );

         // blip type
         escherStream.write( blip.type.code );

         // blip type again
         escherStream.write( blip.type.code );
         escherStream.write( blip.checksum );
         escherStream.writeInversShort( 0xFF ); // Tag

         // Size of the following BLIP record including its 8-byte header.
         escherStream.writeInverseInt( dataSizes[i] + 8 );
         escherStream.writeInverseInt( blip.refCount ); // (cRef)
         escherStream.writeInverseInt( 0 ); // (offs)

         escherStream.write( 0 ); // (fUsage)
         escherStream.write( 0 ); // (wb)
         escherStream.write( 0 ); // (hb)
         escherStream.write( 0 ); // (pad1 = 0)

         writeSize = dataSizes[i];
         escherStreamSize += new EscherRecord( EscherRecord.RecordType.BLIP_PNG, writeSize ).write( escherStream );
         escherStream.write( blip.checksum );
         escherStream.write( 0xFF );
         escherStream.write( blip.data );
         // Drops the image bytes once written to free memory; computeBlipSizes needs them, so this
         // must stay after sizing.
         blip.data = null;
      }

      // OptionSet from separate MemoryStream
      writeSize = escherStream2.size();
      escherStream2.writeTo( escherStream );
      escherStream2 = null;
      escherStreamSize += writeSize;

      // Splitmenu
      writeSize = splitMenuColors.length * 4;
      escherStreamSize += new EscherRecord( EscherRecord.RecordType.SPLITMENUCOLORS, splitMenuColors.length, splitmenuSize ).write( escherStream );
      for( int i = 0; i < splitMenuColors.length; i++ )
      {
         escherStream.writeInverseInt( splitMenuColors[i] );
      }
      return escherStream;
   }

   /**
    * Return the blip size of all images together.
    */
   private int computeBlipSizes( int blipCount, int[] blipSizes, int[] dataSizes, Collection<ImageBlip> values )
   {
      int blipSizeSum = 0;
      for( int i = 0; i < blipCount; i++ )
      {
         ImageBlip blip = null;
         for( ImageBlip b : values )
         {
            if( b.index == i )
            {
               blip = b;
               break;
            }
         }
         if( blip != null )
         {
            dataSizes[i] = 17 + blip.data.length;
            blipSizes[i] = 36 + 8 + dataSizes[i];
            blipSizeSum += ( 8 + blipSizes[i] );
         }
      }
      return blipSizeSum;
   }

   /**
    * add a picture to the stream used on OutputStream, this should be stored to the corresponding DrawingGroup.
    *
    * @param image The image. All formats are accepted and are converted to PNG.
    * @param type  The typ of the Image.
    * @param group the group to add this image.
    * @param props additional properties
    * @return The shape index of the picture within the group.
    */
   int addPicture( Image image, BlipType type, DrawingGroup group, ArrayList<DrawingProperty> props )
   {
      // Registration comes first so a repeated image shares one blip regardless of which group
      // uses it.
      int blipIndex = registerImage( image, type );
      int nShapeId = group.getShapeCount();

      int nBstoreEntry = group.getShapeIndex();
      int nDrawingId = -1;
      // Reuses the group's current block unless it has none (-1) or the block has used up its 1024
      // ids.
      if( nBstoreEntry != -1 )
      {
         nDrawingId = bstoreEntries.elementAt( nBstoreEntry ).getId();
      }
      if( nDrawingId == -1 )
      {
         BstoreEntry newEntry = addBstoreEntry( group.getDrawingId() );
         nBstoreEntry = newEntry.index;
         group.setShapeIndex( nBstoreEntry );
         nDrawingId = newEntry.getId();
         if( nShapeId == 0 ) // Add a group shape
         {
            // A new group's first id goes to its group shape; e.g. with entry 0 the group shape
            // gets 1024 and the picture 1025, leaving usage 2 and lastShapeId 1026.
            group.addGroupShape( nDrawingId );
            nShapeId++;
            nDrawingId++;
            newEntry.incrementUsage();
         }
      }
      lastShapeId = Math.max( lastShapeId, nDrawingId + 1 ); // Must be the max shape id in this dgg
      group.addPicture( nShapeId, blipIndex, nDrawingId, props );
      // Counts the picture's id against the block; together with the group-shape increment this
      // keeps getId pointing at the next free id.
      bstoreEntries.elementAt( nBstoreEntry ).incrementUsage();
      return nShapeId;
   }

   /**
    * init default shape properties
    */
   private void initProperties()
   {
      try
      {
         addProperty( new DrawingProperty( DrawingProperty.PropertyId.FIT_TEXT_TO_SHAPE, 0x80008, null ) );
      }
      catch( Throwable t )
      {
         BaseUtils.printStackTrace( t );
      }
      try
      {
         addProperty( new DrawingProperty( DrawingProperty.PropertyId.FILL_COLOR, 0x08000041, null ) );
      }
      catch( Throwable t )
      {
         BaseUtils.printStackTrace( t );
      }
      try
      {
         addProperty( new DrawingProperty( DrawingProperty.PropertyId.LINE_COLOR, 0x08000040, null ) );
      }
      catch( Throwable t )
      {
         BaseUtils.printStackTrace( t );
      }
   }

   /**
    * Keeps properties sorted by sort key; a key equal to an existing one goes after it, e.g. keys
    * 5, 9 plus 7 give 5, 7, 9.
    */
   private void addProperty( DrawingProperty prop )
   {
      if( properties == null )
      {
         properties = new Vector<DrawingProperty>();
      }
      boolean bIsAdded = false;
      int nSortKey = prop.getSortKey();
      for( int i = 0; i < properties.size(); i++ )
      {
         if( nSortKey < properties.elementAt( i ).getSortKey() )
         {
            properties.insertElementAt( prop, i );
            bIsAdded = true;
            break;
         }
      }

      if( !bIsAdded )
      {
         properties.addElement( prop );
      }
   }

   /**
    * Writes an OPT record header with the property count and total data size, then each property's
    * fixed part; complex parts collect in a side stream that is appended after all fixed parts.
    */
   private MemoryStream writeOptions()
   {
      MemoryStream stream = new MemoryStream();

      int nOptSize = 0;
      int nPropSize = properties.size();
      boolean bComplexData = false;
      for( DrawingProperty prop : properties )
      {
         nOptSize += prop.getDataSize();
         if( prop.isComplex() )
         {
            bComplexData = true;
         }
      }
      new EscherRecord( EscherRecord.RecordType.OPT, nPropSize, nOptSize ).write( stream );

      MemoryStream complexOptStream = null;
      if( bComplexData )
      {
         complexOptStream = new MemoryStream();
      }
      for( int i = 0; i < nPropSize; i++ )
      {
         DrawingProperty prop = properties.elementAt( i );
         prop.write( stream, complexOptStream );
      }

      if( complexOptStream != null )
      {
         complexOptStream.writeTo( stream );
      }

      return stream;

   }

   private BstoreEntry addBstoreEntry( int forDrawingID )
   {
      if( bstoreEntries == null )
      {
         bstoreEntries = new Vector<BstoreEntry>();
      }
      // The entry's index is its position in the vector, which getId uses as the block number.
      final BstoreEntry entry = new BstoreEntry( bstoreEntries.size(), forDrawingID );
      bstoreEntries.add( entry );
      return entry;
   }

   DrawingGroup createShape()
   {
      if( shapes == null )
      {
         shapes = new Vector<DrawingGroup>();
      }
      // A group's id is its position in shapes, so ids run 0, 1, 2 … in creation order.
      final int id = shapes.size();
      DrawingGroup shape = new DrawingGroup( id, settings );
      shapes.add( shape );
      return shape;
   }

   /**
    * Writes each char as one 16-bit unit followed by a zero unit, so "abc" yields 8 bytes.
    */
   static byte[] toNullTerminatedUtf16( String str )
   {
      MemoryStream utf16Str = new MemoryStream();
      for( int i = 0; i < str.length(); i++ )
      {
         utf16Str.writeInversShort( (short)str.charAt( i ) );
      }
      utf16Str.writeInversShort( 0 );
      byte[] result = utf16Str.toByteArray();
      try
      {
         utf16Str.close();
      }
      catch( Throwable t )
      {
         // ignored, closing a memory stream
      }
      return result;
   }
}
