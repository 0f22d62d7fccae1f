/*
 * Writes images into a stream of length-prefixed records, each image stored as a bitmap with a
 * 40-byte info header, an optional palette and padded bottom-up pixel rows. Calls must come in
 * order: the constructor writes an 18-byte setup block, write may then be called once per image,
 * and finish appends the closing records, patches totals into the setup block and returns the
 * bytes. Each record starts with its length in 16-bit words, and advanceOffset keeps the running
 * word total in offset and the longest record in fileSize.
 */
package com.inet.report.encode;

import com.inet.report.CalendarFactory;
import com.inet.report.ReportLog;
import com.inet.report.list.ObjectList;
import com.inet.report.util.ByteWriter;

import java.awt.Font;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;

public final class DibEncoder
{
	private ByteWriter w;
	/**
	 * Running length in 16-bit words; it starts at 3, the length of the end record, which finish
	 * writes without advanceOffset, and writeSetup adds 9.
	 */
	private int offset = 3;
	private int fileSize = 0;
	int dataSize = 0;
	int recordCount = 0;
	private ObjectList records;
	/**
	 * Handles of the selected brush, pen and font; -1 means none, and eraseRecord resets a handle
	 * to -1 when it erases that object.
	 */
	private int brushHandle;
	private int penHandle;
	private int fontHandle;

	public DibEncoder()
	{
		Font noFont = new Font("Arial", Font.PLAIN, 12 );
		records = new ObjectList();
		brushHandle = -1;
		penHandle = -1;
		fontHandle = -1;
		w = new ByteWriter();
		// Written first, so the setup block fills bytes 0 to 17, the positions finish patches.
		writeSetup();
	}

	private void writeHeader()
	{
		// An int 4 plus two shorts make 8 bytes, so this record counts 4 words.
		w.writeInt(4);
		w.writeShort(0x127);
		w.writeShort(-1);
		advanceOffset(4);
	}

	private void writeSetup()
	{
		// Shorts at bytes 0, 2 and 4, an int at 6, a short at 10, an int at 12 and a short at 16:
		// 18 bytes, 9 words, taking offset from 3 to 12.
		w.writeShort(1);
		w.writeShort(9);
		w.writeShort(768);
		w.writeInt(0);
		w.writeShort(0);
		w.writeInt(0);
		w.writeShort(0);
		offset += 9;
	}

	public final byte[] finish()
	{
		// Erases tracked objects from last to first; each one not yet erased gets a 4-word delete
		// record counted into offset.
		for(int i = records.size()-1; i>=0;i--){
		  eraseRecordAt(i);
		}
		writeHeader();
		// The total word length goes into the int at byte 6, dataSize into the short at byte 10
		// and the longest record into the int at byte 12, replacing the zeros writeSetup left
		// there.
		w.setInt(offset,6);
		w.setShort(dataSize,10);
		w.setInt(fileSize,12);
		writeEndRecord();
		return w.getBytes();
	}

	public final boolean write(Image img, int width, int height) throws Exception
	{
		return writeImage(img, width,height,false);
	}
  /**
   * Returns false with nothing written if pixel grabbing is interrupted or aborted; otherwise
   * writes five records in order: window origin, state 4, bitmap, state 1, origin reset.
   */
  private boolean writeImage(Image img, int width, int height, boolean scaled) throws Exception
  {
    final int w, h;
    w = img.getWidth(CalendarFactory.IMAGE_OBSERVER);
    h = img.getHeight(CalendarFactory.IMAGE_OBSERVER);
    // For an int-backed BufferedImage this array is replaced by the raster's own int buffer.
    int[] pixels = new int[w * h];
    int columns = w;
    int pixelSize = 0;
    int usedColors = 0;
    byte[] palette = null;
    ColorModel cm;
    Object pixelData = null;
    // Any image other than a BufferedImage backed by ints is copied into pixels by a PixelGrabber
    // with row stride w, and the grabber's color model is used.
    if (!(img instanceof BufferedImage) || !(((BufferedImage) img).getRaster().getDataBuffer() instanceof DataBufferInt)){
      PixelGrabber pg = new PixelGrabber(img, 0,0, w, h, pixels, 0, columns);
      try {
        pg.grabPixels();
      } catch (InterruptedException e) {
        ReportLog.warning("interrupted waiting for pixels!");
        return false;
      }
      if((pg.getStatus() & ImageObserver.ABORT)!=0){
        ReportLog.warning("image fetch aborted or errored");
        return false;
      }
      cm = pg.getColorModel();
    } else {
      cm = ((BufferedImage) img).getColorModel();
      WritableRaster raster = ((BufferedImage) img).getRaster();
      DataBuffer db = raster.getDataBuffer();
      pixels = ((DataBufferInt)db).getData();
    }
    pixelSize = cm.getPixelSize();
    // 32-bit models are written as 24-bit, so alpha is dropped and writeRgbPixels writes 3 bytes
    // per pixel.
    if (pixelSize == 32) pixelSize = 24;
    // Only an IndexColorModel gets a palette; for any other model palette stays null and the
    // pixels go to writeRgbPixels instead of writePixelRows.
    if (cm instanceof IndexColorModel) {
      usedColors = ((IndexColorModel)cm).getMapSize();
      byte[] cr = new byte[usedColors];
      byte[] cg = new byte[usedColors];
      byte[] cb = new byte[usedColors];
      int maxPixel = 0;
      if (pixelSize == 1) {
        maxPixel = 2;
      } else if (pixelSize == 4) {
        maxPixel = 16;
      } else if (pixelSize == 8) {
        maxPixel = 256;
      }
      // The palette covers every index the depth can address, for example 16 entries of 4 bytes,
      // 64 bytes, at 4 bits, even if the map is smaller; unused entries stay zero.
      palette = new byte[maxPixel * 4];
      ((IndexColorModel)cm).getReds(cr);
      ((IndexColorModel)cm).getGreens(cg);
      ((IndexColorModel)cm).getBlues(cb);
      for (int i = 0; i < usedColors; i++) {
        // Entries are stored blue, green, red, then 0xff.
        palette[i * 4    ] = (byte)cb[i];
        palette[i * 4 + 1] = (byte)cg[i];
        palette[i * 4 + 2] = (byte)cr[i];
        palette[i * 4 + 3] = (byte)0xff;
      }
    }
    setWindowOrigin(-width,-height);
    writeState(4);
    // Arguments map as bits, depth, height h, width w, raster operation, 0 for the usedColors
    // field, then palette and the map size as paletteSize; scaled is false when reached through
    // write.
    writeBitmapRecord(pixels, pixelSize, h, w, 0x00CC0020, 0,
                      palette, usedColors, scaled);
    writeState(1);
    setWindowOrigin(0,0);
    return true;
  }
	public final void close() throws Exception
	{
		w.close();
	}

	private void advanceOffset(int wSize)
	{
		// offset sums every counted record, while fileSize keeps only the largest one, for example
		// 5 after two 5-word origin records.
		if(wSize > fileSize) fileSize = wSize;
		offset += wSize;
	}

	private void setWindowOrigin(int x, int y)
	{
		// An int 5 plus three shorts make 10 bytes, 5 words; y is written before x.
		w.writeInt(5);
		w.writeShort(0x20B);
		w.writeShort(y);
		w.writeShort(x);
		advanceOffset(5);
	}

	private void writeState(int param)
	{
		// An int 5, a short and an int param make 10 bytes, 5 words.
		w.writeInt(5);
		w.writeShort(0x107);
		w.writeInt(param);
		advanceOffset(5);
	}

	private void writeBitmapRecord(int[] bits, int pixelSize, int height, int width, int rasterOp, int usedColors, byte[] palette, int paletteSize, boolean scaled) throws Exception
	{
		int recordSize=0, numColors=0;
		// The record length is known only after the pixels are written, so the start is remembered
		// and 0 written as a placeholder.
		int wSaver = w.position();

		w.writeInt(0);
		w.writeShort(0xf43);
		w.writeInt(rasterOp);
		w.writeShort(usedColors);
		w.writeShort(height);
		w.writeShort(width);
		w.writeShort(0);
		w.writeShort(0);
		// Scaled records give the destination size times 15, so height 20 and width 10 become 300
		// and 150.
		if(scaled)
		{
			w.writeShort(height*15);
			w.writeShort(width*15);
		}
		else
		{
			w.writeShort(height);
			w.writeShort(width);
		}
		w.writeShort(0);
		w.writeShort(0);
		// 34 words: the 28 bytes written above make 14 and the 40-byte info header makes 20;
		// palette bytes are added at half their count.
		recordSize = 34 + (palette != null ? palette.length / 2 : 0);

		int size= writeInfoHeader(w,width, height, pixelSize, 0,0,paletteSize, palette, bits);
		// Pixel byte counts are halved into words; rows are padded to 4-byte multiples, so the
		// halving is exact.
		recordSize += size / 2;
		advanceOffset(recordSize);
		// Overwrites the placeholder at wSaver with the total word length.
		w.setInt(recordSize,wSaver);
	}
	/**
	 * Writes palette-index pixels, rows from bottom to top, and returns the count stored in the
	 * size field; int[] input is packed several indices per byte, byte[] input is handled at 1 and
	 * 8 bits, and any other depth logs a warning and writes nothing.
	 */
	private static int writePixelRows(ByteWriter w,Object pixelData, int pixelSize, int columns, int width, int height)
	{
     int pixelRowBytes = columns;
     int nPixels = 8 / pixelSize;
     int numBytes = 0;
     byte data = 0;
     if (pixelData instanceof int[]) {
       int[] pixels = (int[])pixelData;
       // Pads each row to a 4-byte boundary. For example, width 10 at 4 bits gives 8 - 5 = 3 pad
       // bytes.
       int unusedCount = columns - (width * pixelSize + 7) / 8;
       for (int row = height - 1; row >= 0; row--) {
         for (int numPixels = 0; numPixels < width;
              numPixels += nPixels) {
           data = 0;
           for (int count = 0; count < nPixels;
                count++) {
             // Each slot shifts earlier indices up by pixelSize, so the first pixel lands in the
             // high bits and slots past the row end stay zero; at 4 bits indices 3 and 5 give
             // 0x35.
             data <<= pixelSize;
             if (numPixels + count < width) {
               data |= (byte)pixels[row * width + numPixels + count];
             }
           }
           w.write(data);
         }
         for (int pos = 0; pos < unusedCount;
              pos++) {
           w.write(0);
         }
       }
       numBytes = pixelRowBytes * height;
     } else if (pixelSize == 1) {
       // Width 10 gives 2 data bytes and 2 pad bytes in a 4-byte row.
       int alignedWidth = ((width + 31) / 32 * 4 ) ;
       int mask = alignedWidth-((width + 7) / 8);
       byte[] pixels = (byte[])pixelData;
       int pixelsPerRow = (width + 7) / 8;
       for (int row = height - 1; row >= 0; row--) {
         for (int numPixels = 0; numPixels < pixelsPerRow; numPixels++) {
           data =  pixels[row*pixelsPerRow+numPixels];
           // Each source byte is reduced to 0 or 1.
           if (data != 0) {
             data = 1;
           }
           w.write(data);
         }
         for (int pos = 0; pos < mask;
              pos++) {
           w.write(0);
         }
       }
       numBytes = pixelRowBytes * height;
     } else if (pixelSize == 8) {
       // Width is rounded up to a multiple of 4 and the gap filled with 0xff; width 10 gives 12
       // bytes per row with 2 pad bytes.
       int alignedWidth = width/4*4;int mask=0;
       if(width %4 >0) alignedWidth += 4;

       mask=alignedWidth- width;

       byte[] pixels = (byte[])pixelData;
       for (int row = height - 1; row >= 0; row--) {
         for (int numPixels = 0; numPixels < width; numPixels++) {
           data = (byte)pixels[row*width+numPixels];
           data &= (byte)0xff;
           w.write(data);
         }
         for (int pos = 0; pos < mask;
              pos++) {
           w.write((byte)0xff);
         }
       }
       numBytes = alignedWidth * height;
     } else {
       ReportLog.warning("ERROR in pixel format "+pixelSize);
       numBytes = 0;
     }
     return numBytes;
	}
	private static int writePixelRowsWithModel(ByteWriter w,Object pixelData, int columns, int width, int height, int pixelSize, ColorModel cm)
	{
	     return writeRgbPixels(w, pixelData, columns, width, height, pixelSize, true, pixelSize, cm);
	}
  //writes the rows bottom-up as BGR(A) values, each row padded to columns bytes
  private static int writeRgbPixels(ByteWriter w,Object pixelData, int columns, int width, int height, int pixelSize, boolean isInterleaved, int storedBits, ColorModel cm)
  {
    int numBytes = 0;
    // Alpha is written only for a 32-bit stored depth, and colors are scaled by alpha only when
    // the model is also TRANSLUCENT.
    boolean hasAlpha = (storedBits == 32);
    boolean hasTransparency = hasAlpha
    && cm != null
    && cm.getTransparency() == Transparency.TRANSLUCENT;
    if (pixelData instanceof int[])
    {
      int[] pixels = (int[])pixelData;
      // Width 10 at 24 bits in a 32-byte row gives 32 - 30 = 2 pad bytes.
      int pad = hasAlpha ? columns - width * 4 : columns - width*3;
      int numPixels=0;int value;
      for (int row = height - 1; row >= 0; row--)
      {
        for (numPixels = 0; numPixels < width; numPixels++)
        {
          int pixVal = 0; int red,green,blue,alpha;
          pixVal = pixels[(row*width)+numPixels];
          if (hasTransparency) {
            alpha = cm.getAlpha(pixVal);
            blue = cm.getBlue(pixVal);
            green = cm.getGreen(pixVal);
            red = cm.getRed(pixVal);
            if (alpha != 0xff) {
              // Red 200 at alpha 128 becomes 200 * 128 / 255 = 100.
              blue = (blue * alpha) / 0xff;
              green = (green * alpha) / 0xff;
              red = (red * alpha) / 0xff;
            }
          } else {
            // Without a translucent model the int is read as packed alpha, red, green, blue, and
            // the color model is not consulted.
            blue = pixVal & 0xff; green= (pixVal >>8)&0xff; red=(pixVal>>16)&0xff; alpha=(pixVal>>24)&0xff;
            // An all-zero pixel, transparent black, is written as white.
            if(alpha==0x00){
              if((pixVal&0xffffff)==0x0){
                blue=green=red=alpha=0xff;
              }
            }
          }
          w.write((byte)blue);
          w.write((byte)green);
          w.write((byte)red);
          if (hasAlpha){
            w.write(alpha);
          }
        }
        for (value = 0; value < pad; value++)
        {
          w.write(0);
        }
      }
      numBytes = columns * height;
    }
    else if (pixelData instanceof byte[])
    {
      int value = 0, row = 0, numPixels = 0;
      byte[] pixels = (byte[])pixelData;
      // A pixel spans pixelSize / 8 bytes of which storedBits / 8 are written; one extra byte
      // makes hasAlpha true.
      int bytesPerPixel = pixelSize / 8;
      int compsPerPixel = storedBits / 8;
      hasAlpha = bytesPerPixel - compsPerPixel == 1;

      if (pixelSize == 32 && isInterleaved) {
        compsPerPixel = 3;
        hasAlpha = true;
      }

      byte[] pixel = new byte[bytesPerPixel];
      int srcPixel=0;
      for (row = height - 1; row >= 0; row--) {
        srcPixel = row * width;
        // Pad counts only written components, so width 10 with 3 components in a 32-byte row gives
        // 2 zero bytes.
        int pad = columns - compsPerPixel * width;
        for (numPixels = 0; numPixels < width; numPixels++) {
          for (value = 0; value < bytesPerPixel; value++) {
            pixel[value] = pixels[(srcPixel + numPixels) * bytesPerPixel + value];
          }
          if (hasAlpha) {
            // If byte 3 and bytes 0 to 2 are all zero, bytes 0 to 2 become 0xff.
            if(pixel[3]==0x00){
              if(pixel[0]==0x0&&pixel[1]==0x0&&pixel[2]==0x0){
                pixel[0]=pixel[1]=pixel[2]=(byte)0xff;
              }
            }
            // Writes bytes 1 to compsPerPixel, skipping byte 0.
            for(int v=1;v<compsPerPixel+1;v++){
              w.write(pixel[v]);
            }
          } else {
            // Writes byte 0 last, so a 3-byte pixel a, b, c comes out as b, c, a.
            for (int v=1;v<compsPerPixel;v++) {
              w.write(pixel[v]);
            }
            w.write(pixel[0]);
          }
        }
        for (value = 0; value < pad; value++) {
          w.write((byte) 0);
        }
      }
      numBytes = columns * height;
    }
    return numBytes;
  }
	private void writeEndRecord()
	{
		// An int 3 and a zero short make 6 bytes, 3 words.
		w.writeInt(3);
		w.writeShort(0);
	}

	private boolean eraseRecordAt(int row)
	{
		// An index past the list returns false instead of throwing.
		if (row >= records.size()) return false;
		return eraseRecord((MFObject)records.get(row));
	}

	/**
	 * Marks the object erased by setting recordType to -1 and writes a 4-word delete record naming
	 * recordParam. Returns false if it was already erased or was the selected brush, pen or font,
	 * whose handle is then reset to -1; otherwise true.
	 */
	private boolean eraseRecord(MFObject r)
	{
		int objFunc = r.recordType;
		int objIndex = r.recordParam;

		if (objFunc == -1) return false;
		w.writeInt(4);
		w.writeShort(0x1F0);
		w.writeShort((short)objIndex);
		advanceOffset(4);
		r.recordType = -1;
		recordCount--;
		switch (objFunc) {
			case 0x2fa:
			if (brushHandle == objIndex) {
				brushHandle = -1;
				return false;
			}
			break;
			case 0x2fb:
			if (penHandle == objIndex) {
				penHandle = -1;
				return false;
			}
			break;
			case 0x2fc:
			if (fontHandle == objIndex) {
				fontHandle = -1;
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * recordType selects which handle eraseRecord checks, 0x2fa brush, 0x2fb pen, 0x2fc font, and
	 * is -1 once erased; recordParam is the index written into the delete record.
	 */
	final class MFObject
	{
		int recordType;
		int recordParam;
	}
  /**
   * Writes a 40-byte info header, the palette if any and the pixels, then patches the pixel byte
   * count into the header and returns it; without a palette writeRgbPixels gets the depth as
   * stored depth and no color model.
   */
  private static int writeInfoHeader(ByteWriter os, int width, int height, int getBitsPerPixel, int cpi_x, int cpi_y, int usedColors, byte[] palette, int[] pixels) {
    int columns;
    os.writeInt(40);
    os.writeInt(width);
    os.writeInt(height);
    os.writeShort(1);
    os.writeShort(getBitsPerPixel);
    os.writeInt(0);
    int sizefieldpos = os.position();
    os.writeInt(0);
    os.writeInt(cpi_x);
    os.writeInt(cpi_y);
    os.writeInt(usedColors);
    os.writeInt(usedColors);
    // write palette
    if (palette != null) {
      os.write(palette);
    }
    // Row stride rounded up to 4 bytes; the shift applies after the addition, so width 10 at 24
    // bits gives (240 + 31) >> 3 = 33, then & ~3 = 32.
    columns = (width * getBitsPerPixel + 31 >> 3) & ~3;
    int byteswritten = 0;

    if (palette != null) {
      byteswritten = writePixelRows(os,pixels, getBitsPerPixel, columns, width, height);
    } else {
      byteswritten = writePixelRowsWithModel(os, pixels, columns, width, height, getBitsPerPixel, null);
    }
    // now write the size of the pixel data
    os.setInt(byteswritten, sizefieldpos);
    return byteswritten;
  }
  /**
   * Same layout as writeInfoHeader, but accepts pixel data of any array type, a color model and an
   * interleaved flag; ignored is not read.
   */
  static int writeBitmap(ByteWriter os, int w, int h, int bitsPerPixel,
                         int cpi_x, int cpi_y, int usedColors, byte[] palette,
                         Object pixelData, boolean isInterleaved, int ignored, ColorModel cm) {
    // Interleaved 32-bit data is stored as 24 bits, so the header depth and row stride use 24
    // while writeRgbPixels still reads 4 bytes per pixel.
    int storedBits = bitsPerPixel == 32 && isInterleaved ? 24 : bitsPerPixel;
    os.writeInt(40);
    os.writeInt(w);
    os.writeInt(h);
    os.writeShort(1);
    os.writeShort(storedBits);
    os.writeInt(0);
    int sizefieldpos = os.position();
    os.writeInt(0);
    os.writeInt(cpi_x);
    os.writeInt(cpi_y);
    os.writeInt(usedColors);
    os.writeInt(usedColors);
    //  write palette
    if (palette != null) {
      os.write(palette);
    }
    int columns = (w * storedBits + 31 >> 3) & ~3;
    int bytesWritten = 0;

    if (palette != null) {
      bytesWritten = writePixelRows(os, pixelData, bitsPerPixel,columns, w, h);
    } else {
      bytesWritten = writeRgbPixels(os, pixelData, columns, w, h, bitsPerPixel, isInterleaved, storedBits,cm);
    }
    // now write the size of the pixel data
    os.setInt(bytesWritten, sizefieldpos);
    return bytesWritten;
  }

}
