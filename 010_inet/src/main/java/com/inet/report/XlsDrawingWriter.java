package com.inet.report;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.EscherPropertyList.ShapeProperty;
import com.inet.report.EscherRecordHeader.EscherRecordType;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.Adler32;

public class XlsDrawingWriter implements Serializable {
  /**
   * Written as four ints after the SPLITMENUCOLORS header, so the record size in writeDrawing
   * follows from this array's length.
   */
  private int[] splitMenuColors = new int[] { 0x0800000D, 0x0800000C, 0x08000017, 0x100000F7 };

  private Vector<EscherPropertyList> properties;

  private HashMap<Image, ImageEntry> imageEntries;

  /**
   * contains all drawing blocks that are already added
   */
  private Vector<DrawingBlock> drawingBlocks;

  /**
   * one cell block for each drawing group. each cell block knows the drawing block with the last added shape.
   */
  private Vector<DrawingGroup> cellBlocks;

  private int lastShapeId;

  private int[] columnWidths;

  /**
   * Type of the image
   */
  enum ImageFormat {
    /**
     * PNG Image
     */
    PNG(0x06, 0x06e0),
    /**
     * JPG Image
     */
    JPG(0x05, 0x046a);

    private final int blipType;

    private final int blipSize;

    /**
     * blipType goes into the BSE and BLIP records; blipSize is only kept here and is not read by
     * this class.
     */
    private ImageFormat( int blipType, int blipSize ) {
      this.blipType = blipType;
      this.blipSize = blipSize;
    }

    int getBlipType() {
      return blipType;
    }

    int getBlipSize() {
      return blipSize;
    }
  }

  XlsDrawingWriter( int[] columnWidths ) {
    this.columnWidths = columnWidths;

    imageEntries = new HashMap<Image, ImageEntry>();
    initDefaultProperties();
  }

  /**
   * Returns a dense index from 0 to n-1; the writing loops look entries up by these indexes.
   */
  private int addImage( Image img, ImageFormat format ) {
    // An image that is already stored is not encoded again; its reference count grows instead. The
    // format of the first call is the one kept.
    ImageEntry entry = imageEntries.get( img );
    if( entry == null ) {
      // Image data is always PNG-encoded here; format only selects the blip type fields.
      byte[] pngData = PNGEncoder.getPNGImageData( img );
      // The index is the size before put, so the first image gets 0 and each new image gets the
      // next number.
      int newIndex = imageEntries.size();
      entry = new ImageEntry( format, newIndex, pngData );
      imageEntries.put( img, entry );
    } else {
      entry.addReference();
    }
    return entry.index;
  }

  void writeDrawing( MemoryStream out ) {
    int blipCount = imageEntries.size();
    // With no images nothing at all is written, not even an empty drawing group.
    if( blipCount == 0 ) {
      BaseUtils.warning( "xls export: no images saved" );
      return;
    }

    // Calculate the sizes of all blips
    int[] blipSizes = new int[blipCount];
    int[] uncompressedImageSizes = new int[blipCount];
    Collection<ImageEntry> imgEntries = imageEntries.values();
    int blipsSize = computeBlipSizes( blipCount, blipSizes, uncompressedImageSizes, imgEntries );

    // build the default shape options record
    MemoryStream shapeData = buildOptions();

    // Build the msofbETCDggContainer
    int drawingBlockCount = drawingBlocks.size();

    // Four ints of Dgg header fields plus two ints for each drawing block. For example, 3 blocks
    // give (4 + 6) * 4 = 40 bytes.
    int dggRecordSize = ( 4 + drawingBlockCount * 2 ) * 4;

    int splitMenuSize = splitMenuColors.length * 4;

    // The three 8s are the headers of the Dgg, BStore and split menu records. shapeData already
    // includes its own OPT header.
    int nRecordSize = 8 + dggRecordSize + 8 + blipsSize + shapeData.size() + 8 + splitMenuSize;

    MemoryStream fileData = buildDggContainer( blipCount, blipSizes, uncompressedImageSizes, imgEntries, blipsSize,
        shapeData, drawingBlockCount, dggRecordSize, splitMenuSize, nRecordSize );

    // write the drawing group record, split into continue records
    int fileLen = fileData.size();
    int pos = 0;
    int len;
    while( fileLen > 0 ) {
      // Each record holds at most 0x2020 (8224) bytes. The first chunk is the drawing group record
      // (0xEB) and the rest are CONTINUE records (0x3C). For example, 20000 bytes give 8224, 8224
      // and 3552.
      len = 0x2020 > fileLen ? fileLen : 0x2020;
      if( pos == 0 ) {
        // Escher Record
        out.writeInversShort( 0xEB );
      } else {
        // continue record
        out.writeInversShort( 0x3C );
      }
      out.writeInversShort( len );
      fileData.writeTo( out, pos, len );
      pos += len;
      fileLen -= len;
    }
    fileData = null;
  }

  private MemoryStream buildDggContainer( int blipCount, int[] blipSizes, int[] uncompressedImageSizes,
      Collection<ImageEntry> imgEntries, int blipsSize, MemoryStream shapeData, int drawingBlockCount,
      int dggRecordSize, int splitMenuSize, int nRecordSize ) {
    // Room for the container's own 8-byte header as well.
    MemoryStream fileData = new MemoryStream( nRecordSize + 8 );
    int pos = 0;
    pos += new EscherRecordHeader( EscherRecordType.DggContainer, nRecordSize ).write( fileData );
    pos += new EscherRecordHeader( EscherRecordType.Dgg, dggRecordSize ).write( fileData );
    fileData.writeInverseInt( lastShapeId ); // shapeIdMax
    fileData.writeInverseInt( drawingBlockCount + 1 ); // nDgs
    // compute the shapes amount in all drawing groups
    int shapesAmount = 0;
    for( int i = 0; i < cellBlocks.size(); i++ ) {
      DrawingGroup group = cellBlocks.elementAt( i );
      shapesAmount += group.getShapeCount();
    }
    fileData.writeInverseInt( shapesAmount );
    fileData.writeInverseInt( cellBlocks.size() );
    for( int i = 0; i < drawingBlocks.size(); i++ ) {
      DrawingBlock drawingBlock = drawingBlocks.elementAt( i );
      fileData.writeInverseInt( drawingBlock.drawingId + 1 );
      fileData.writeInverseInt( drawingBlock.getShapeCount() );
    }

    pos += new EscherRecordHeader( EscherRecordType.BstoreContainer, blipCount, blipsSize ).write( fileData );

    // add the BliP's
    int blipPZPos = 0;
    // HashMap values have no order, so each blip is searched by index. This keeps the BStore order
    // equal to the blipRef values handed out.
    for( int i = 0; i < blipCount; i++ ) {
      // search the entry for the index
      ImageEntry entry = null;
      Iterator<ImageEntry> iteratorImageEntry = imgEntries.iterator();
      while( iteratorImageEntry.hasNext() ) {
        ImageEntry iteratorImageEntryObject = iteratorImageEntry.next();
        if( iteratorImageEntryObject.index == i ) {
          entry = iteratorImageEntryObject;
          break;
        }
      }

      blipPZPos += new EscherRecordHeader( EscherRecordType.BSEntry, entry.format.getBlipType(), blipSizes[i] )
          .write( fileData );

      fileData.write( entry.format.blipType ); // blip type
      fileData.write( entry.format.blipType ); // blip type
      fileData.write( entry.uid ); // uint128 RGBUID;
      fileData.writeInversShort( 0xff ); // short tag
      // size of the BLIP record
      fileData.writeInverseInt( uncompressedImageSizes[i] + 8 );
      fileData.writeInverseInt( entry.refCount ); // BLIPs references
      // BStoreContainer file offset
      fileData.writeInverseInt( 0 );
      fileData.write( 0 ); // BStoreContainer unused1
      fileData.write( 0 ); // BStoreContainer unused2
      fileData.write( 0 ); // BStoreContainer unused3
      fileData.write( 0 ); // BStoreContainer Size of rgbName

      blipPZPos += new EscherRecordHeader( EscherRecordType.BLIP_PNG, uncompressedImageSizes[i] ).write( fileData );

      fileData.write( entry.uid ); // uint128 RGBUID;
      fileData.write( 0xff ); // tag
      fileData.write( entry.data );
      // This frees the image bytes. A later writeDrawing would fail in computeBlipSizes, so it can
      // be called only once.
      entry.data = null;
    }

    // write the drawing records
    shapeData.writeTo( fileData );
    shapeData = null;

    // split menu
    pos += new EscherRecordHeader( EscherRecordType.SPLITMENUCOLORS, splitMenuColors.length, splitMenuSize )
        .write( fileData );
    for( int i = 0; i < splitMenuColors.length; i++ ) {
      fileData.writeInverseInt( splitMenuColors[i] );
    }
    return fileData;
  }

  private int computeBlipSizes( int blipCount, int[] blipSizes, int[] uncompressedImageSizes,
      Collection<ImageEntry> imgEntries ) {
    int blipsSize = 0;
    for( int i = 0; i < blipCount; i++ ) {
      // search the entry for the index
      ImageEntry entry = null;
      Iterator<ImageEntry> iteratorImageEntry = imgEntries.iterator();
      while( iteratorImageEntry.hasNext() ) {
        ImageEntry iteratorImageEntryObject = iteratorImageEntry.next();
        if( iteratorImageEntryObject.index == i ) {
          entry = iteratorImageEntryObject;
          break;
        }
      }
      if( entry != null ) {
        // 16 uid bytes, 1 tag byte, then the image data.
        uncompressedImageSizes[i] = 16 + 1 + entry.data.length;
        // size of the BSE record plus the image record with its header
        blipSizes[i] = 44 + uncompressedImageSizes[i];
        blipsSize += 8 + blipSizes[i];
      }
    }
    return blipsSize;
  }

  private static class ImageEntry {
    private ImageFormat format;

    private int index;

    private byte[] uid;

    private byte[] data;

    private int refCount;

    private ImageEntry( ImageFormat format, int index, byte[] data ) {
      this.refCount = 1;
      this.uid = new byte[16];
      this.format = format;
      this.index = index;
      this.data = data;

      // The uid comes from an Adler32 checksum, so identical data gives an identical uid. Only
      // bytes 0 to 7 are set; bytes 8 to 15 stay zero.
      Adler32 adler32 = new Adler32();
      adler32.update( data );
      long a = adler32.getValue();
      for( int i = 0; i < 8; ++i ) {
        // derive the uid from the checksum
        a >>= 8 * i;
        uid[i] = (byte)( a & 0xff );
      }
    }

    private void addReference() {
      refCount++;
    }
  }

  /**
   * Adds a shape to a cell and a defined image
   *
   * @param img the image for the shape
   * @param format the image format
   * @param cellBlock the cell block
   * @param xlsPropertyLists the property list
   * @return the index of the shape in the cell block
   */
  int addImageToCell( Image img, ImageFormat format, DrawingGroup cellBlock, ArrayList<EscherPropertyList> xlsPropertyLists ) {
    // add the object
    int blipRef = addImage( img, format );

    // now add the shape
    // first check if there is already a drawing record, if not add one
    int drawingBlockIndex = -1;
    int shapeId = -1;
    // add the drawing block
    int newBlockIndex = cellBlock.getShapeCount();
    // The value is used as an index into drawingBlocks; -1 means this cell block has no drawing
    // block yet.
    drawingBlockIndex = cellBlock.getLastShapeId();
    if( drawingBlockIndex != -1 ) {
      // there is already a drawing
      shapeId = drawingBlocks.elementAt( drawingBlockIndex ).nextShapeId();
    }

    // A new drawing block is needed when there is none yet or when the current one has used all
    // 0x400 ids.
    if( shapeId == -1 ) {
      // add a drawing group record
      DrawingBlock drawingBlock = createDrawingBlock( cellBlock.getGroupId() );
      drawingBlockIndex = drawingBlock.blockIndex;
      cellBlock.setLastShapeId( drawingBlockIndex );
      shapeId = drawingBlock.nextShapeId();
      // The first shape of a cell block is a group shape. It takes the first id, so the picture
      // gets the next id, and both are counted in the block.
      if( newBlockIndex == 0 ) {
        // add a group record if it is the first in the block
        cellBlock.addGroup( shapeId );
        newBlockIndex++;
        shapeId++;
        drawingBlock.incrementShapeCount();
      }
    }
    // Kept one past the highest id handed out; it is written as shapeIdMax.
    lastShapeId = shapeId + 1;
    cellBlock.addPicture( newBlockIndex, blipRef, shapeId, xlsPropertyLists );
    drawingBlocks.elementAt( drawingBlockIndex ).incrementShapeCount();
    return newBlockIndex;
  }

  private void initDefaultProperties() {
    // FIT_TEXT_TO_SHAPE: Bool: true
    byte[] data = null;
    // Each property has its own try so that one failure does not drop the others.
    try {
      addProperty( new EscherPropertyList( ShapeProperty.FIT_TEXT_TO_SHAPE, 0x00080008, data ) );
    } catch( Throwable e ) {
      BaseUtils.printStackTrace( e );
    }
    // Fill color
    try {
      addProperty( new EscherPropertyList( ShapeProperty.FILL_COLOR, 0x08000041, data ) );
    } catch( Throwable e ) {
      BaseUtils.printStackTrace( e );
    }
    // Line color
    try {
      addProperty( new EscherPropertyList( ShapeProperty.LINE_COLOR, 0x08000040, data ) );
    } catch( Throwable e ) {
      BaseUtils.printStackTrace( e );
    }
  }

  private void addProperty( EscherPropertyList list ) {
    if( properties == null ) {
      properties = new Vector<EscherPropertyList>();
    }

    // add it sorted
    boolean added = false;
    int baseId = list.getBaseId();
    for( int i = 0; i < properties.size(); i++ ) {
      EscherPropertyList currentList = properties.elementAt( i );
      // The strict comparison keeps the list ascending by base id. An equal base id is placed
      // after the existing entries.
      if( baseId < currentList.getBaseId() ) {
        properties.insertElementAt( list, i );
        added = true;
        break;
      }
    }
    if( !added ) {
      properties.addElement( list );
    }
  }

  private MemoryStream buildOptions() {
    MemoryStream result = new MemoryStream();
    int propertyCount = properties.size();
    EscherPropertyList current;
    Iterator<EscherPropertyList> propertiesIterator;
    int propertiesLength = 0;
    boolean complexFlag = false;

    // Check which length and status the properties have
    propertiesIterator = properties.iterator();
    while( propertiesIterator.hasNext() ) {
      current = propertiesIterator.next();
      propertiesLength += current.getLength();
      if( current.isComplexFlag() ) {
        complexFlag = true;
      }
    }

    // create options record
    new EscherRecordHeader( EscherRecordType.OPT, propertyCount, propertiesLength ).write( result );

    // write the properties
    MemoryStream complexStream = null;
    // Complex property data must follow the whole fixed property table, so it is collected
    // separately and appended last.
    if( complexFlag ) {
      complexStream = new MemoryStream();
    }
    for( int i = 0; i < propertyCount; i++ ) {
      current = properties.elementAt( i );
      current.writeTo( result, complexStream );
    }
    if( complexStream != null ) {
      complexStream.writeTo( result );
    }
    return result;
  }

  private DrawingBlock createDrawingBlock( int drawingId ) {
    if( drawingBlocks == null ) {
      drawingBlocks = new Vector<DrawingBlock>();
    }
    DrawingBlock block = new DrawingBlock( drawingBlocks.size(), drawingId );
    drawingBlocks.add( block );
    return block;
  }

  DrawingGroup createCellBlock() {
    if( cellBlocks == null ) {
      cellBlocks = new Vector<DrawingGroup>();
    }
    int blockIndex = cellBlocks.size();
    DrawingGroup block = new DrawingGroup(blockIndex, columnWidths);
    cellBlocks.add( block );
    return block;
  }

  private static class DrawingBlock {
    private int blockIndex;

    private int shapeCount;

    private int drawingId;

    DrawingBlock( int blockIndex, int drawingId ) {
      this.blockIndex = blockIndex;
      this.drawingId = drawingId;
    }

    /**
     * Returns the next shapeId but doesn't increase the number of shapes
     *
     * @return the next id or -1 if the block is full
     */
    private int nextShapeId() {
      int id = -1;
      if( shapeCount < 0x0400 ) {
        // Each block owns a range of 1024 ids starting at (blockIndex + 1) * 0x0400. Block 0 with
        // 5 shapes gives 1029. -1 signals a full block.
        id = ( blockIndex + 1 ) * 0x0400 + shapeCount;
      }
      return id;
    }

    private int getShapeCount() {
      return shapeCount;
    }

    private void incrementShapeCount() {
      shapeCount++;
    }
  }

  /**
   * Convert the string into a byte[] that can be read by excel.
   *
   * @param text to be converted
   * @return byte[] representing the text
   */
  static byte[] toUnicodeBytes( String text ) {
    MemoryStream ms = new MemoryStream();
    // Two bytes per char plus a two-byte zero terminator, so "ab" gives 6 bytes.
    for( int i = 0; i < text.length(); i++ ) {
      ms.writeInversShort( (short)text.charAt( i ) );
    }
    ms.writeInversShort( (short)0 );
    // The bytes are taken before close, so a failing close is ignored.
    byte[] bytes = ms.toByteArray();
    try {
      ms.close();
    } catch( Throwable e ) {
      // ignore
    }
    return bytes;
  }
}
