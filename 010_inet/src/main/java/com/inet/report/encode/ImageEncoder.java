package com.inet.report.encode;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.util.ImageUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;

/**
 * Encodes an image to the WMF format.
 */
public final class ImageEncoder {
   class Record {
      private int   type;
      private int   objectIndex;
   }

   private MemoryStream stream;
   /**
    * Sizes are counted in 16-bit words, as WMF expects. The starting 3 covers the 3-word footer
    * that writeFooter appends after everything else, so encode() reports the full length.
    */
   private int       fileSize          = 3;
   private int       maxRecordSize     = 0;
   private int       handleCount       = 0;
   private int       activeCount       = 0;
   private ObjectList records = new ObjectList();
   private int       selectedObjectA   = -1;
   private int       selectedObjectB   = -1;
   private int       selectedObjectC   = -1;

   /**
    * Creates a new instance
    */
   public ImageEncoder() {
      stream = new MemoryStream();
      writeHeader();
   }

   /**
    * Writes the closing record to the stream.
    */
   private void writeEndRecord() {
      int recSize = 4;
      stream.writeInverseInt(recSize);
      stream.writeInversShort(0x127);
      stream.writeInversShort((short)0xFFFF);
      addRecordSize(recSize);
   }

   /**
    * Writes a header to the stream.
    */
   private void writeHeader() {
      stream.writeInversShort(1);
      stream.writeInversShort(9);
      stream.writeInversShort(0x300);
      stream.writeInverseInt(0);
      stream.writeInversShort(0);
      stream.writeInverseInt(0);
      stream.writeInversShort(0);
      // The header just written is 9 words: three shorts, an int, a short, an int and a short,
      // which is 18 bytes.
      fileSize += 9;
   }

   /**
    * Ends the encoding and return the buffer.
    * 
    * @return the encoded bytes
    */
   public byte[] encode() {
      // Walks backwards so the most recently added record is released first. Each release writes
      // its own 4-word record, and that size is added before the totals are patched in.
      for( int i = records.size() - 1; i >= 0; i-- ) {
         releaseRecordAt( i );
      }
      // The end record must come after every release record, or the totals patched below would
      // miss them.
      writeEndRecord();
      // Write header data
      stream.replaceDWord(fileSize, 6);
      stream.replaceWord(handleCount,10);
      stream.replaceDWord(maxRecordSize,12);
      // Write footer
      writeFooter();
      
      return stream.getBuffer();
   }
   
   /**
    * Writes a image to the buffer
    * @param img The Image to write to the WMF
    * @param x the x position where the image is written
    * @param y the y position
    * @throws Exception a thrown error
    */
   public boolean writeImage(Image img, int x, int y) throws Exception {
      return writeImage(img, x, y, false);
   }
   
      
   /**
    * Writes a image to the stream
    * @param img The image to write to the stream
    * @param x the x position where the image is written
    * @param y the y position
    * @param flipY whether the destination size is scaled by 15
    * @throws Exception an occurring error
    */
   public boolean writeImage(Image img, int x, int y, boolean flipY) throws Exception {
      // Get dimensions
      int width = img.getWidth(ImageUtils.PLACEHOLDER_COMPONENT);
      int height = img.getHeight(ImageUtils.PLACEHOLDER_COMPONENT);
      // Sized for the grabber path. Replaced outright when the raster already holds ints, and
      // filled element by element otherwise.
      int[] pixels = new int[width * height];
      byte[] colorTable = null;
      ColorModel cmodel;
      
      if( img instanceof BufferedImage ) {
         BufferedImage bufimg = (BufferedImage) img;
         cmodel = bufimg.getColorModel();
         DataBuffer data = bufimg.getRaster().getDataBuffer();
         if( data instanceof DataBufferInt ) {
            pixels = ((DataBufferInt) data).getData();
            // Models without alpha leave the high byte zero, which would read as transparent.
            if( !cmodel.hasAlpha() && !(cmodel instanceof IndexColorModel) ) {
               int[] opaque = new int[pixels.length];
               for( int i = 0; i < pixels.length; i++ ) opaque[i] = pixels[i] | 0xFF000000;
               pixels = opaque;
            }
         } else if( cmodel instanceof IndexColorModel ) {
            // Index samples are read through the raster, which unpacks packed pixels and yields
            // non-negative values, one per pixel.
            bufimg.getRaster().getPixels( 0, 0, width, height, pixels );
         } else {
            bufimg.getRGB( 0, 0, width, height, pixels, 0, width );
            cmodel = ColorModel.getRGBdefault();
         }
      } else {
         // Non-buffered images are grabbed as default RGB ints, one per pixel, row-major with
         // scansize equal to width.
         PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pixels, 0, width);
         try {
            pg.grabPixels();
         } catch( InterruptedException e ) {
            BaseUtils.error("interrupted waiting for pixels!");
            // An interrupted grab or an aborted image writes nothing and reports failure. No
            // record has been emitted yet, so the stream stays consistent.
            return false;
         }
         if( (pg.getStatus() & ImageObserver.ABORT) != 0 ) {
            BaseUtils.error("image fetch aborted or errored");
            return false;
         }
         cmodel = pg.getColorModel();
      }
      
      // Store the values
      int planes = 0;
      int mapSize = 0;
      int bits = cmodel.getPixelSize();
      // A 32-bit model is written as 24-bit BGR. The alpha byte is dropped, except where
      // transparency is applied in writePixelsAlpha.
      if( bits == 32 ) bits = 24;
      if( cmodel instanceof IndexColorModel ) {
         IndexColorModel mod = (IndexColorModel) cmodel;
         mapSize = mod.getMapSize();
         byte[] reds = new byte[mapSize];
         byte[] greens = new byte[mapSize];
         byte[] blues = new byte[mapSize];
         planes = 0;
         // Only 1, 4 and 8 bit indexed models get a full table size. Depths between these are
         // written at the next larger one. Depths above 8 leave planes at 0 and an empty colour table.
         if( bits > 1 && bits < 4 ) bits = 4;
         if( bits > 4 && bits < 8 ) bits = 8;
         if( bits == 1 ) planes = 2;
         if( bits == 4 ) planes = 16;
         if( bits == 8 ) planes = 256;
         // Each table entry takes 4 bytes. For example, 8 bits gives 256 entries and 1024 bytes,
         // even when the model's map is smaller. Unused entries stay zero.
         colorTable = new byte[4 * planes];
         mod.getReds(reds);
         mod.getGreens(greens);
         mod.getBlues(blues);
         // The loop runs over mapSize, not planes. A map larger than the table for its bit depth
         // would overrun colorTable.
         for( int i = 0; i < mapSize; i++ ) {
            colorTable[4 * i] = blues[i];
            colorTable[4 * i + 1] = greens[i];
            colorTable[4 * i + 2] = reds[i];
            colorTable[4 * i + 3] = (byte) 0xFF;
         }
      }
      
      // The window origin is moved by the negated position so that the bitmap, drawn at 0,0, lands
      // at x,y. It is reset to 0,0 afterwards so later records are unaffected.
      writeWindowOrigin(-x,-y);
      writeIntRecord(4);
      // The raster operation is passed as a full 32-bit value. planes, the number of entries in the
      // written colour table, becomes the colours-used count in the bitmap header.
      writeBitmapRecord(pixels, bits, height, width, (int) 0xcc0020, (int) 0, colorTable, planes, flipY);
      writeIntRecord(1);
      writeWindowOrigin(0, 0);
      return true;
   }
   
   /**
    * Closes the stream
    * @throws Exception an error
    */
   public void close() throws Exception {
      stream.close();
   }
   
   /**
    * Adds a record size to the stream
    * @param size the size of the written record
    */
   private void addRecordSize( int size ) {
      // Tracks the largest single record in words, which is patched into the header by encode().
      if( size > maxRecordSize ) maxRecordSize = size;
      fileSize += size;
   }
   
   /**
    * writes the window origin to the stream
    * @param x the x coordinate
    * @param y the y coordinate
    */
   private void writeWindowOrigin(int x, int y) {
      int recSize = 5;
      stream.writeInverseInt(recSize);
      stream.writeInversShort(0x20B);
      stream.writeInversShort(y);
      stream.writeInversShort(x);
      addRecordSize(recSize);
   }

   /**
    * Writes a record with an int 
    * @param value The integer value to write the stream
    */
   private void writeIntRecord( int value ) {
      int recSize = 5;
      stream.writeInverseInt(recSize);
      stream.writeInversShort(0x107);
      stream.writeInverseInt(value);
      addRecordSize(recSize);
   }
   
   /**
    * Writes the the bitmap data into the stream
    * @param pixels pixels to write
    * @param bits The bit level of the pixel
    * @param height the height of the bitmap
    * @param width the width of the bitmap
    * @param rasterOp the raster operation
    * @param dibPos the value written after the raster operation
    * @param colorTable The array with the color code table
    * @param planes the number of colors in the color table
    * @param flipY whether the destination size is scaled by 15
    * @throws Exception an exception where an IOException is possible 
    */
   private void writeBitmapRecord(int[] pixels, int bits, int height, int width, int rasterOp, int dibPos, byte[] colorTable, int planes, boolean flipY) throws Exception {
      int bitmapHeight = height;
      int bitmapWidth = width;
      int dpi = 0;
      int srcX = 0;
      int srcY = 0;
      int bitmapBitCount = bits;
      int unused = 0;

      int pos = stream.size();
      // The record size is unknown until the bitmap is written. Its byte position is kept so
      // replaceDWord can fill it in afterwards.
      stream.writeInverseInt(0); // placeholder for the record size
      stream.writeInversShort(0xF43);
      stream.writeInverseInt(rasterOp);
      stream.writeInversShort(dibPos);
      stream.writeInversShort(bitmapHeight);// The height of the source
      // rectangle, in logical units (words)
      stream.writeInversShort(bitmapWidth);// The width of the source rectangle,
      stream.writeInversShort(srcX);// The x-coordinate of the source rectangle
      // to copy to
      stream.writeInversShort(srcY);// The y-coordinate of the source rectangle
      // to copy to
      if( flipY ) {
         // With flipY the destination is 15 times the source in both directions. Large bitmaps can
         // exceed the 16-bit field. For example, a width of 2200 gives 33000.
         stream.writeInversShort(bitmapHeight * 15); // The height of the destination rectangle, in device units  (words)
         stream.writeInversShort(bitmapWidth * 15); // The width of the destination rectangle (words)
      } else {
         stream.writeInversShort(bitmapHeight); // The height of the destination rectangle, in device units  (words)
         stream.writeInversShort(bitmapWidth); // The width of the destination rectangle (words)
      }
      stream.writeInversShort(unused);
      stream.writeInversShort(unused);

      // Write Bitmap-Data
      int recSize = 34 + (colorTable != null ? colorTable.length / 2 : 0) + writeBitmapInfo(stream, bitmapWidth, bitmapHeight,
            bitmapBitCount, dpi, dpi, planes, colorTable, pixels) / 2;
      addRecordSize(recSize);

      // Patches the placeholder written at pos with the final word count.
      stream.replaceDWord(recSize, pos);
   }
   
   /**
    * Writes the pixel to the stream
    * @param stream the stream to write to
    * @param pixels pixels to write
    * @param srcBitCount The source bit count 
    * @param lineByteCount The byte amount for every picture line
    * @param width The picture width in pixel
    * @param height The picture height in pixel
    * @param indexPixels not used
    * @return The byte amount written
    */
   private static int writePixels(MemoryStream stream, Object pixels, int srcBitCount, int lineByteCount, int width, int height, int indexPixels) {
      // The number of pixels packed per byte. For example, 1 bit gives 8 and 8 bits gives 1. Bit
      // counts above 8 give 0, and the x loop would never advance.
      int planes = 8 / srcBitCount;
      int[] flag = null;
      if( pixels instanceof int[] ) {
         int[] data = (int[]) pixels;
         int pos, x, i;
         // Padding bytes per row, from the difference between the row length rounded up to 4 bytes
         // and the row length rounded up to 1 byte. For example, 10 pixels at 1 bit gives 4 - 2 =
         // 2.
         int ud = lineByteCount - (7 + width * srcBitCount) / 8;
         // Rows are emitted bottom to top, the usual DIB order for a positive height.
         for( pos = height - 1; pos >= 0; pos-- ) {
            for( x = 0; x < width; x += planes ) {
               byte b = 0;
               for( i = 0; i < planes; i++ )
                  b = (byte) ((byte) (b << srcBitCount) | (byte) (x + i < width ? data[pos * width + x + i] : 0));
               stream.write(b);
            }
            for( i = 0; i < ud; i++ )
               stream.write(0);
         }
         // Reports the padded length rather than counting the bytes actually written. Callers rely
         // on this matching lineByteCount times height.
         return lineByteCount * height;
      }
      if( srcBitCount == 1 ) {
         int pos, x, i;
         int bytesPerLine = (width + 7) / 8;
         int ud = (width + 31) / 32 * 4 - bytesPerLine;
         byte[] data = (byte[]) pixels;
         for( pos = height - 1; pos >= 0; pos-- ) {
            int p = pos * bytesPerLine;
            for( x = 0; x < bytesPerLine; x++ ) {
               byte b = data[p + x];
               // Any non-zero byte becomes index 1, so each source byte yields a 0 or 1 entry.
               if( b != 0 ) b = (byte) 1;
               stream.write(b);
            }
            for( i = 0; i < ud; i++ )
               stream.write(0);
         }
         return lineByteCount * height;
      } else if( srcBitCount == 8 ) {
         int pos, x, i;
         // Rows are padded to a multiple of 4 bytes. For example, width 10 becomes 12, with 2
         // padding bytes.
         int width4 = ((width + 3) / 4) * 4;
         int ud = width4 - width;
         byte[] data = (byte[]) pixels;
         for( pos = height - 1; pos >= 0; pos-- ) {
            int p = pos * width;
            for( x = 0; x < width; x++ )
               stream.write((byte) (data[p + x] & 0xFF));
            for( i = 0; i < ud; i++ )
               stream.write((byte) 0xFF);
         }
         return width4 * height;
      }
      // Unsupported bit counts write nothing and return 0 bytes, so the surrounding record is
      // still closed with a size that has no pixel data.
      BaseUtils.error("ERROR in pixel format " + srcBitCount);
      return 0;
   }
   
   /**
    * Write the pixel from the image with a color model
    * 
    * @param stream The stream to write the data to
    * @param pixels The image pixel
    * @param lineByteCount The byte amount for every picture line
    * @param width The picture width in pixel
    * @param height The picture height in pixel
    * @param srcBitCount The bit count from the image data
    * @param cmodel The color model to use
    * @return The number of written bytes
    */
   private static int writePixelsWithModel(MemoryStream stream, Object pixels, int lineByteCount, int width, int height, int srcBitCount, ColorModel cmodel) {
      return writePixelsAlpha(stream, pixels, lineByteCount, width, height, srcBitCount, true, srcBitCount, 0, cmodel);
   }
   
   /**
    * Write the pixel from the image with a color model
    * 
    * @param stream The stream to write the data to
    * @param pixels The image pixel
    * @param lineByteCount The byte amount for every picture line
    * @param width The picture width in pixel
    * @param height The picture height in pixel
    * @param srcBitCount The bit count from the image data
    * @param bitAlpha whether 32 bit source data is written as 24 bit
    * @param destBitCount The bit count to write the image data with
    * @param unused not used
    * @param cmodel The colormodel for the alpha channel
    * @return The number of written bytes
    */
   private static int writePixelsAlpha(MemoryStream stream, Object pixels, int lineByteCount, int width, int height, int srcBitCount, boolean bitAlpha, int destBitCount, int unused, ColorModel cmodel) {
      boolean alpha = (destBitCount == 32);
      // Colour-model alpha is only consulted when 32-bit output is requested, a model is given and
      // the model is translucent. Otherwise the ARGB bits are read directly.
      boolean transparent = alpha && cmodel != null && cmodel.getTransparency() == Transparency.TRANSLUCENT;
      if( pixels instanceof int[] ) {
         int ud = (alpha ? lineByteCount - width * 4 : lineByteCount - width * 3);
         int[] data = (int[]) pixels;
         int pos, x, i;
         for( pos = height - 1; pos >= 0; pos-- ) {
            int p = pos * width;
            for( x = 0; x < width; x++ ) {
               int px = data[p + x];
               int b, g, r, a;
               if( transparent ) {
                  a = cmodel.getAlpha(px);
                  b = cmodel.getBlue(px);
                  g = cmodel.getGreen(px);
                  r = cmodel.getRed(px);
                  if( a != 0xFF ) {
                     // Premultiplies colour by alpha. For example, a value of 200 at alpha 128
                     // gives 200 * 128 / 255 = 100.
                     b = b * a / 255;
                     g = g * a / 255;
                     r = r * a / 255;
                  }
               } else {
                  b = px & 0xFF;
                  g = (px >> 8) & 0xFF;
                  r = (px >> 16) & 0xFF;
                  a = (px >> 24) & 0xFF;
                  // A fully transparent black pixel, with all 32 bits zero, is turned into opaque
                  // white. A transparent pixel of any other colour keeps its RGB.
                  if( 0 == a ) {
                     if( 0 == (px & 0xFFFFFF) ) {
                        a = 0xFF;
                        b = 0xFF;
                        g = 0xFF;
                        r = 0xFF;
                     }
                  }
               }
               stream.write((byte) b);
               stream.write((byte) g);
               stream.write((byte) r);
               // Alpha is only written for 32-bit destinations, which matches the 4-byte width
               // used for the padding.
               if( alpha ) stream.write(a);
            }
            for( i = 0; i < ud; i++ )
               stream.write(0);
         }
         return lineByteCount * height;
      }
      if( pixels instanceof byte[] ) {
         byte[] data = (byte[]) pixels;
         int srcByteCount = srcBitCount
               / 8;
         int destByteCount = destBitCount / 8;
         // Converts when the source has one byte more per pixel than the destination, for example
         // 4 to 3.
         boolean convert = srcByteCount - destByteCount == 1;
         if( srcBitCount == 32 && bitAlpha ) {
            destByteCount = 3;
            convert = true;
         }
         byte[] temp = new byte[srcByteCount];
         // first byte of a pixel that is written when converting
         int offset = 1;
         int pos, x, i;
         for( pos = height - 1; pos >= 0; pos-- ) {
            int p = pos * width;
            int ud = lineByteCount - destByteCount * width;
            for( x = 0; x < width; x++ ) {
               int px = p + x;
               // copy data
               for( i = 0; i < srcByteCount; i++ ) {
                  temp[i] = data[px * srcByteCount + i];
               }
               if( convert ) {
                  // When converting, temp must hold at least 4 bytes. An all-zero pixel becomes
                  // white in bytes 0 to 2, while the copy starts at byte 1.
                  if( temp[3] == 0 ) {
                     if( temp[0] == 0 && temp[1] == 0 && temp[2] == 0 ) {
                        temp[2] = temp[1] = temp[0] = (byte) 0xFF;
                     }
                  }
                  for( i = offset; i < destByteCount + offset; i++ ) {
                     stream.write(temp[i]);
                  }
               } else {
                  // Without conversion, the first source byte is moved to the end of each pixel,
                  // rotating the byte order by one.
                  for( i = 1; i < destByteCount; i++ ) {
                     stream.write(temp[i]);
                  }
                  stream.write(temp[0]);
               }
            }
            for( i = 0; i < ud; i++ )
               stream.write(0);
         }
         return lineByteCount * height;
      }
      return 0;
   }
   
   /**
    * Writes the footer record to the stream
    */
   private void writeFooter() {
      stream.writeInverseInt(3);
      stream.writeInversShort(0);
   }

   /**
    * Release the record with the index from the stream.
    * @param index The index of the record to release.
    * @return returns if the record with the index is released
    */
   private boolean releaseRecordAt(int index) {
      // Out-of-range indices are ignored rather than thrown. Negative indices are not checked.
      if( index >= records.size() ) return false;
      return releaseRecord( (Record)records.elementAt( index ) );
   }

   /**
    * Releases the record.
    * @param record The record to release
    * @return returns if the record was released.
    */
   private boolean releaseRecord( Record record ) {
      int type = record.type;
      int objectIndex = record.objectIndex;
      // A type of -1 marks a record that is already released, so releasing twice writes only one
      // delete record.
      if( type == -1 ) return false;
      int recSize = 4;
      stream.writeInverseInt(recSize);
      stream.writeInversShort(0x1F0);
      stream.writeInversShort((short)objectIndex);
      addRecordSize(recSize);
      record.type = -1;
      activeCount--;
      switch( type ) {
         case 0x2FA:
            // Releasing the currently selected object clears that selection and returns false.
            // Releasing any other object returns true.
            if( selectedObjectA == objectIndex ) {
               selectedObjectA = -1;
               return false;
            }
            break;
         case 0x2FB:
            if( selectedObjectB == objectIndex ) {
               selectedObjectB = -1;
               return false;
            }
            break;
         case 0x2FC:
            if( selectedObjectC == objectIndex ) {
               selectedObjectC = -1;
               return false;
            }
            break;
      }
      return true;
   }

   /**
    * Writes to a MemoryStream the content of an BMP file.
    * 
    * @param stream
    *           The stream to write the data
    * @param width
    *           Picture width in pixel
    * @param height
    *           Picture height in pixel
    * @param srcBitCount
    *           bit per pixel
    * @param xppm
    *           pixel per meter
    * @param yppm
    *           pixel per meter
    * @param clrUsed
    *           color table size
    * @param colorTable
    *           The color code table
    * @param indexPixels
    *           The indexed pixels
    * @return the byte amount written
    */
   static int writeBitmapInfo(MemoryStream stream, int width, int height,
                                     int srcBitCount, int xppm, int yppm,
                                     int clrUsed, byte[] colorTable,
                                     int[] indexPixels) {
      stream.writeInverseInt(0x28);
      stream.writeInverseInt(width);
      stream.writeInverseInt(height);
      stream.writeInversShort(0x01);
      stream.writeInversShort(srcBitCount);
      stream.writeInverseInt(0x00);
      int pos = stream.size();
      stream.writeInverseInt(0); // dummy byteCount
      stream.writeInverseInt(xppm);
      stream.writeInverseInt(yppm);
      stream.writeInverseInt(clrUsed);
      stream.writeInverseInt(clrUsed);
      if( colorTable != null ) stream.write(colorTable);
      // Each row is rounded up to a multiple of 4 bytes. For example, width 10 at 24 bits gives
      // (240 + 31) >> 3 = 33, and & ~3 makes it 32.
      int lineByteCount = ((width * srcBitCount + 31) >> 3) & ~3;
      int pixelStart = 34;
      int byteCount = 0;
      if( colorTable != null ) {
         pixelStart += (colorTable.length >> 1);
         byteCount = writePixels(stream, indexPixels, srcBitCount, lineByteCount, width, height, 0);
      } else {
         byteCount = writePixelsWithModel(stream, indexPixels, lineByteCount, width, height, srcBitCount, null);
      }
      // The size field at pos is patched once the pixel byte count is known.
      stream.replaceDWord(byteCount , pos);
      return byteCount;
   }
   
   /**
    * Writes to a MemoryStream the content of an BMP file.
    * 
    * @param stream
    *           The stream to write the data
    * @param width
    *           Picture width in pixel
    * @param height
    *           Picture height in pixel
    * @param srcBitCount
    *           bit per pixel
    * @param xppm
    *           pixel per meter
    * @param yppm
    *           pixel per meter
    * @param clrUsed
    *           color table size
    * @param colorTable
    *           The color code table
    * @param indexPixels
    *           The indexed pixels
    * @param bitAlpha
    *           whether 32 bit source data is written as 24 bit
    * @param iTransparent
    *           passed on to the pixel writer
    * @param cmodel
    *           The ColorModel to query for alpha values
    * @return the byte amount written
    */
   static int writeDibImage(MemoryStream stream, int width, int height,
         int srcBitCount, int xppm, int yppm,
         int clrUsed, byte[] colorTable, Object indexPixels, boolean bitAlpha, int iTransparent, ColorModel cmodel) {
      
      // With bitAlpha, 32-bit sources are written as 24 bits. The header bit count and the row
      // length both use this destination value.
      int destBits = ((srcBitCount == 32 && bitAlpha) ? 24 : srcBitCount);
      stream.writeInverseInt(0x28);
      stream.writeInverseInt(width);
      stream.writeInverseInt(height);
      stream.writeInversShort(0x01);
      stream.writeInversShort(destBits);
      stream.writeInverseInt(0x00);
      int pos = stream.size();
      stream.writeInverseInt(0); // dummy byteCount
      stream.writeInverseInt(xppm);
      stream.writeInverseInt(yppm);
      stream.writeInverseInt(clrUsed);
      stream.writeInverseInt(clrUsed);
      if( colorTable != null ) stream.write(colorTable);
      int lineByteCount = ((width * destBits + 31) >> 3) & ~3;
      int pixelStart = 34;
      int byteCount = 0;
      if( colorTable != null ) {
         pixelStart += (colorTable.length >> 1);
         byteCount = writePixels(stream, indexPixels, srcBitCount, lineByteCount, width, height, iTransparent);
      } else {
         byteCount = writePixelsAlpha(stream, indexPixels, lineByteCount, width, height, srcBitCount, bitAlpha, destBits, iTransparent, cmodel);
      }
      stream.replaceDWord(byteCount , pos);
      return byteCount;
   }
}
