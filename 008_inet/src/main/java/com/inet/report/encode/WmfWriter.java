package com.inet.report.encode;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.ImageTools;
import com.inet.report.util.PdfBuffer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;

/**
 * Class generating the data of a windows metafile (WMF). To generate and write the data you should
 * use the following methods:
 * <br><br>
 * <li><code>writeImage</code>
 * <li><code>toByteArray</code>
 * <li><code>close</code>
 */
public final class WmfWriter
{

    private PdfBuffer writer;
    /**
     * Counts 16-bit words; starts at 3 for the footer written by toByteArray.
     */
    private int size = 3;
    private int maxRecordSize = 0;
    int xUnits = 0;
    int objectCount = 0;
	private Font defaultFont = new Font("Arial", Font.PLAIN, 12);
	private Color color =Color.black; // current color setting.
	private Font currentFont = null;

	/**
	 * Constructor for creating a writer for a new metafile.
	 */
	public WmfWriter()
	{
		writer = new PdfBuffer();
		writeHeader();
	}

	/**
	 * Writes the closing record [0x0127].
	 */
	private void writeEndRecord()
	{
		int i = 4;
		writer.writeInt(i);
		writer.writeShort(0x0127);
		writer.writeShort(-1);
		updateMaxRecordSize(i);
	}

	/**
	 * Write the header of the metafile. The sizes are filled in by toByteArray.
	 */
	private void writeHeader()
	{
		writer.writeShort(1);
		writer.writeShort(9);
		writer.writeShort(0x0300);
		writer.writeInt(0);
		writer.writeShort(0);
		writer.writeInt(0);
		writer.writeShort(0);
		// The header is 18 bytes, which is 9 words.
		size += 9;
	}

	public byte[] toByteArray()
	{
	    // Deleting in reverse order frees the newest objects first; deleteObject skips entries
	    // already marked as deleted.
	    for (int i = ( records).size() - 1; i >= 0; i--){ // delete the remaining objects, the last first
	        deleteRecord(i);
	    }

		// End of metadata
		writeEndRecord();
		// Patched in place now that all records are written; offset 6 holds the total file size in
		// words and offset 12 the largest record.
		writer.setInt(size, 6);
		writer.setShort(xUnits, 10);
		writer.setInt(maxRecordSize, 12);

		// Written after the size patch; its 3 words were already counted when size started at 3.
		writeFooter();

		return writer.toByteArray();
	}

	/**
	 * Calls writeImage( image, x, y, false)
	 */
	public boolean writeImage(Image image, int boundX, int boundY)
			throws Exception
	{
		return writeImage(image, boundX, boundY, false);
	}

	/**
	 * Write the given image to the metadata at the given position.
	 * 
	 * @param	boundX,boundY    the position relative to the upper left corner
	 * @param 	keepProportions  whether the destination size is the image size multiplied by 15
	 */
	public boolean writeImage(Image image, int boundX, int boundY,
			boolean keepProportions) throws Exception
	{
		int imgWidth = image.getWidth(ImageTools.observer);
		int imgHeight = image.getHeight(ImageTools.observer);
		// Filled by PixelGrabber below; for an int-backed BufferedImage the array is replaced by
		// the raster's own array.
		int[] pixels = new int[imgWidth * imgHeight];
		ColorModel cm;
		// Raster operation that copies the source unchanged.
		int rop = 0x00cc0020;
		byte[] palette = null;
        int paletteMaxIndex = 0;

		if (!(image instanceof BufferedImage)
				|| !(((BufferedImage) image).getRaster().getDataBuffer() instanceof DataBufferInt)) {

			PixelGrabber pg = new PixelGrabber(image, 0, 0, imgWidth,
					imgHeight, pixels, 0, imgWidth);
			try {
				pg.grabPixels();
			} catch (InterruptedException e) {
				BaseUtils.error("interrupted waiting for pixels!");
				return false;
			}
			if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
				BaseUtils.error("image fetch aborted or errored");
				return false;
			}
			cm = pg.getColorModel();

		} else {
			BufferedImage bufImg = (BufferedImage) image;
			cm = bufImg.getColorModel();
			pixels = ((DataBufferInt) bufImg.getRaster()
					.getDataBuffer()).getData();
			// Models without alpha leave the high byte zero, which would read as transparent.
			if (!cm.hasAlpha() && !(cm instanceof IndexColorModel)) {
				pixels = pixels.clone();
				for (int i = 0; i < pixels.length; i++) pixels[i] |= 0xFF000000;
			}
		}
        int bitsPerPixel = cm.getPixelSize();
        // 32 bit pixels are written as 24 bit.
        if (bitsPerPixel == 32) {
            bitsPerPixel = 24;
        }
        if (cm instanceof IndexColorModel) {
            paletteMaxIndex = ((IndexColorModel)cm).getMapSize();
            byte[] reds = new byte[paletteMaxIndex];
            byte[] greens = new byte[paletteMaxIndex];
            byte[] blues = new byte[paletteMaxIndex];
            int size = 0;
            if (bitsPerPixel == 1) {
                size = 2 ;
            } else if (bitsPerPixel == 4) {
                size = 16 ;
            } else if (bitsPerPixel == 8) {
                size = 256;
            }
            // Only 1, 4 and 8 bits get a table; any other indexed depth gives an empty palette,
            // and the loop then overruns it if the map has entries.
            palette = new byte[size * 4]; // 4 bytes per palette entry
            ((IndexColorModel)cm).getReds(reds);
            ((IndexColorModel)cm).getGreens(greens);
            ((IndexColorModel)cm).getBlues(blues);
            for (int i = 0; i < paletteMaxIndex; i++){
                // Entries are filled in blue, green, red, reserved order, with 255 in the reserved
                // byte.
                palette[4*i] = blues[i];
                palette[4*i+1] = greens[i];
                palette[4*i+2] = reds[i];
                palette[4*i+3] = (byte)255;
            }
        }

		// Set the bound of the image
		writeWindowOrigin(-boundX, -boundY);
		// Stretch mode 4 applies only to this bitmap; mode 1 is restored after it.
		writeStretchMode(4);
		writeStretchDib(pixels, bitsPerPixel, imgHeight, imgWidth, rop, 0, palette, paletteMaxIndex, keepProportions);
        writeStretchMode(1);
		writeWindowOrigin(0,0);
		return true;
	}

	public void close() throws Exception
	{
		writer.close();
	}

	private void updateMaxRecordSize(int size)
	{
		if (size > maxRecordSize)
		{
			maxRecordSize = size;
		}
		// Every record passes through here, so the running size in words stays in step with what
		// was written.
		this.size += size;
	}

	/**
	 * Moves new origin of a window [0x020B][RECORD_SETWINDOWORG]
	 */
	private void writeWindowOrigin(int x, int y)
	{
		// A record of 5 words: 2 for the length, 1 for the function, 2 for the coordinates.
		int i = 5;
		writer.writeInt(i);
		writer.writeShort(0x020B);
		writer.writeShort(y);
		writer.writeShort(x);
		updateMaxRecordSize(i);
	}

	/**
	 * Sets the stretch mode. [0x0107]
	 */
	private void writeStretchMode(int stretchMode)
	{
		int i = 5;
		writer.writeInt(i);
		writer.writeShort(0x0107);
		writer.writeInt(stretchMode);
		updateMaxRecordSize(i);
	}

	/**
	 * Writes the image data with implicit stretching. [0x0F43][RECORD_STRETCHDIB]
	 */
	private void writeStretchDib(int[] pixelArray, int pixelFormat,
			int height, int width, int rasterOperation,
			int bonusRecord1, byte[] palette, int maxPaletteIndex, boolean keepProportions)
			throws Exception
	{
		int bonusRecord3 = 0;
		int bonusRecord4 = 0;
		int bonusRecord5 = 0;
		int bonusRecord6 = 0;

        // The length is unknown until the pixels are written, so a zero is written and patched at
        // this offset below.
        int offset = writer.size();
        // placeholder for the length
        writer.writeInt(0); // dummy
		writer.writeShort(0x0f43);
		writer.writeInt(rasterOperation);
		writer.writeShort(bonusRecord1);
		writer.writeShort(height);
		writer.writeShort(width);
		writer.writeShort(bonusRecord4);
		writer.writeShort(bonusRecord3);
		
        if (keepProportions) {
            // With keepProportions a 10 x 20 image gets a 150 x 300 destination; the shorts
            // overflow once a side exceeds 2184 pixels.
            writer.writeShort(height * 15); // logical size of destination rectangle
            writer.writeShort(width * 15);
        } else {
            writer.writeShort(height);
            writer.writeShort(width);
        }
		writer.writeShort(bonusRecord6);
		writer.writeShort(bonusRecord5);

		// also write the image
        int bytes = writeDibHeader(writer, width, height, pixelFormat, 0, 0, maxPaletteIndex, palette, pixelArray);
        // write missing size in words: record header, DIB header, palette and pixel data
		bytes = 14 /*record header in words*/ + 20 /*DIB header in words*/ + ( palette != null ? palette.length / 2 : 0 ) + bytes/2;
        updateMaxRecordSize(bytes);
        writer.setInt(bytes, offset);

	}

	/**
	 * Write a complete bitmap without any header.
	 * If pData is a byte[] or int[] the length of the array must fit the width and height.
	 */
	private static int writePixels(PdfBuffer pPixels, Object pData, int pixelFormat, int stride, int width, int height, int startPixel) {

		//    pixelFormat = 1 | 2 | 4 | 8 (and 24 and 32) if there is no alpha color
		int mod = 8 /pixelFormat;  // is 8 if pixelFormat = 1
		if (pData instanceof int[]){
		    // Row padding in bytes up to a 4-byte multiple; for width 10 at 1 bit this is 4 - 2 =
		    // 2.
		    int pad = stride - ( width * pixelFormat + 7 ) / 8;
		    int[] intPixelArray = (int[])pData;
			// currently no support. convert to bitmap.
			for (int y = height - 1; y >= 0; y--) {
				for (int x = 0; x < width; x += mod) {
					byte value = 0;
					for (int i = 0; i < mod; i++){
					    value = (byte)(value << pixelFormat);
					    // Samples past the end of the row are left zero.
					    if (x + i < width) {
					        value |= (byte)intPixelArray[y * width + x + i];
					    }
					}
					pPixels.write(value);
				}
				for (int i = 0; i < pad; i++){
					pPixels.write(0);
				}
			}
			return stride * height;
		} else if (pixelFormat == 1) {
            // row length with padding
            int paddedSize = ( width + 31 ) / 32 * 4;
            // row length without padding
            int size = ( width + 7 ) / 8;
            int pad = paddedSize - size;
            byte[] byteArrayPixels = (byte[])pData;

            for( int y = height - 1; y >= 0; y-- ) {
                int start = y * size;
                for( int x = 0; x < size; x ++ ) {
                    byte value = byteArrayPixels[start + x];
                    if( value != 0 ) {
                        // Any nonzero byte becomes 1, so packed rows with several set bits
                        // collapse to a single bit.
                        value = 1;
                    }
                    pPixels.write( value );
                }
                for( int x = 0; x < pad; x++ ) {
                    pPixels.write( 0 );
                }
            }
            return stride * height;
		} else if (pixelFormat == 8){

			// row length aligned to 4 bytes
			int size4 = width / 4 * 4;
			if  (width % 4 > 0) {
				size4 += 4; 
			}
			int pad = size4 - width;
			
			byte[] byteArrayPixels = (byte[])pData;
			for( int y = height - 1; y >= 0; y-- ) {
			    for( int x = 0; x < width; x++ ) {
                    pPixels.write( (byte)(byteArrayPixels[(y * width) + x] & 0xff) );
                }
                for( int x = 0; x < pad; x++ ) {
                    pPixels.write( (byte)255 );
                }
            }
			return size4 * height;
		}
		// Other depths write nothing and report zero pixel bytes.
		BaseUtils.error("ERROR in pixel format " + pixelFormat);
		return 0;
	}

	/**
	 * Write a complete bitmap without any header and without palette.
	 */
	private static int writePixels(PdfBuffer pPixels, Object pData, int stride, int width, int height, int pixelFormat, ColorModel cm) {
		return writePixels(pPixels, pData, stride, width, height, pixelFormat, true, pixelFormat, 0, cm);
	}

	/**
	 * Write a complete bitmap without any header. The pixel array contains ARGB values or the bytes of the pixels.
	 */
	private static int writePixels(PdfBuffer pPixels, Object pData, int stride,
			int width, int height, int pixelFormat, boolean hasAlpha, int minPixelLength, int startPixel, ColorModel cm) {
		boolean writeAlpha = minPixelLength == 32;
		// Premultiplying is done only when alpha is written and the color model is translucent.
		boolean correctAlpha = writeAlpha && cm != null
				&& cm.getTransparency() == Color.TRANSLUCENT;
		int rasterLength = 0;

		if (pData instanceof int[]) {
			// Bytes left to fill the stride; width 10 at 24 bit gives stride 32 and pad 2.
			int pad = writeAlpha ? stride - width * 4 : stride - width * 3;
			int[] pixels = (int[])pData;

			// DIB rows run from the bottom up, so the source is read from the last row.
			for (int y = height - 1; y >= 0; y--) {
				int imageY = width * y;
				for (int x = 0; x < width; x++) {
					// read the ARGB values
					int value = pixels[imageY + x];
					int blue, green, red, alpha;
					if (correctAlpha) {
						// get alpha value from colormodel
						alpha = cm.getAlpha(value);
						// get uncompressed color values from ARGB
						blue = cm.getBlue(value);
						green = cm.getGreen(value);
						red = cm.getRed(value);
						// alpha composite target color in new color
						if (alpha != 0xff) {
							blue = blue * alpha / 255;
							green = green * alpha / 255;
							red = red * alpha / 255;
						} 
					} else {
						// get uncompressed color values from ARGB
						blue = value & 0xFF;
						green = value >> 8 & 0xFF;
						red = value >> 16 & 0xFF;
						// get alpha value from ARGB few image file formats (ie JPG) have no alpha
                        alpha = value >> 24 & 0xFF;
						// fully transparent black is written as white
						if (alpha == 0
								&& (value & 0x00ffffff) == 0) {
							blue = 255;
							green = 255;
							red = 255;
							alpha = 255;
						}
					}
					pPixels.write((byte)blue);
					pPixels.write((byte)green);
					pPixels.write((byte)red);

					if (writeAlpha) {
						pPixels.write(alpha);
					}
				}
				for( int x = 0; x < pad; x++ ) {
					pPixels.write( 0 );
				}
			}
			rasterLength = stride * height;
		} else if (pData instanceof byte[]) {
			byte[] pixels = (byte[])pData;
			int pixelLen = pixelFormat / 8;
			int writeLen = minPixelLength / 8;
			// the source has one byte per pixel more than is written
			boolean skipFirstByte = pixelLen - writeLen == 1;
			if (pixelFormat == 32 && hasAlpha) {
				writeLen = 3;
				skipFirstByte = true;
			}
			byte[] row = new byte[pixelLen];
			int firstByte = 1;
			for (int y = height - 1; y >= 0; y--) {
				int imageY = width * y;
				int pad = stride - writeLen * width;
				for (int x = 0; x < width; x++) {
					// read the bytes of the pixel
					for (int i = 0; i < pixelLen; i++) {
						row[i] = pixels[(imageY + x) * pixelLen + i];
					}
					if (skipFirstByte) {
						if (row[3] == 0 && row[0] == 0 && row[1] == 0
								&& row[2] == 0) {
							row[2] = (byte)255;
							row[1] = (byte)255;
							row[0] = (byte)255;
						}
						for (int z = firstByte; z < writeLen + firstByte; z++) {
							pPixels.write(row[z]);
						}
					} else {
						// Without skipping, byte 0 is moved to the end and the remaining bytes are
						// written in order.
						for (int z = 1; z < writeLen; z++) {
							pPixels.write(row[z]);
						}
						pPixels.write(row[0]);
					}
				}
				for( int x = 0; x < pad; x++ ) {
					pPixels.write( 0 );
				}
			}
			rasterLength = stride * height;

		}

		return rasterLength;

	}

	/**
	 * End of metafile [0x0003][RECORD_EOF]
	 * This method must be called when no more information is required.
	 */
	private void writeFooter()
	{
		writer.writeInt(3);
		writer.writeShort(0);
	}

    class MFObject{
        /** the function of the record that created the object, -1 if the object is deleted */
        int function;
        /** the handle of the object */
        int handle;
    }
    
    private ObjectList records = new ObjectList(); // List<MFObject>
    
    private int penHandle  = -1;
    private int fontHandle  = -1;
    private int brushHandle  = -1;

	private boolean deleteRecord(int index) {
	    if (index >= records.size()){
	        return false;
	    }
	    return deleteObject((MFObject)records.elementAt(index));
	}
	
	private boolean deleteObject( MFObject mfObject) {
        int function = mfObject.function;
        
	    int index = mfObject.handle;
        
        if (function == -1){
	        return false;
	    }
	    
        int size = 4;
		writer.writeInt(size);
		writer.writeShort(0x01F0);
		writer.writeShort((short)index);
		updateMaxRecordSize(size);
		// Marking the entry as deleted makes a second delete of the same object a no-op.
		mfObject.function = -1;
	    objectCount--;
	    // clean the index to initial value where required
        switch( function ) {
            case 0x02FA:
                // pen
                if (penHandle == index){
                    penHandle = -1;
                    // Deleting the selected pen, font or brush resets its handle and returns
                    // false.
                    return false;
                }
                break;
            case 0x02FB:
                // font
                if (fontHandle == index){
                    fontHandle = -1;
                    return false;
                }
                break;
            case 0x02FC:
                // brush
                if (brushHandle == index){
                    brushHandle = -1;
                    return false;
                }
            break;
        }
		return true;
	}
  

	/**
	 * Generate the binary DIB (DeviceIndependentBitmap) header followed by the palette, if any, and the pixels.
	 * The pixel data is uncompressed and each row is aligned on 4-byte boundaries.
	 * 
	 * @param pPdfBuffer the target PdfBuffer
	 * @param width the image width
	 * @param height the image height
	 * @param bitCount 1,4,8 if indexed; 24 if raw and 32 if transparent raw
	 * @param horizontalResolution horizontal resolution, pixels/meter
	 * @param verticalResolution vertical resolution, pixels/meter
	 * @param iClrUsed 0 if no color index is used, else the number of used colors. If indexed color it is the table size
	 * @param palette the palette entries or null
	 * @param pixels the pixels of the image
	 * @return the length of the written pixel data
	 */
	static int writeDibHeader(PdfBuffer pPdfBuffer, int width, int height, int bitCount, int horizontalResolution,
	        int verticalResolution, int iClrUsed, byte[] palette, int[] pixels) {
		pPdfBuffer.writeInt(0x28); // DIB header size
		pPdfBuffer.writeInt(width);
		pPdfBuffer.writeInt(height);
		pPdfBuffer.writeShort(1);                // Plane = 1
		pPdfBuffer.writeShort(bitCount);          // bit per pixel 1,4,8
		pPdfBuffer.writeInt(0);                // 0 = uncompressed
		// Offset of the image size field, patched after the pixels once their length is known.
		int rasterSize = pPdfBuffer.size(); // for later correction, which is a post action.
		pPdfBuffer.writeInt(0);                // used with compression BI_RLE4 or BI_RLE8; otherwise 0.
		pPdfBuffer.writeInt(horizontalResolution); // pixel per meter resolution horizontal
		pPdfBuffer.writeInt(verticalResolution); // pixel per meter resolution vertical
		pPdfBuffer.writeInt(iClrUsed); // 0 if all, or the number of used colors
		pPdfBuffer.writeInt(iClrUsed); // 0 if all, or colors for good display
		if( palette != null) {
		    // write the palette entries. 4 byte per entry
		    pPdfBuffer.write(palette);
        }
        // 4 Byte alignment
        int stride = ( width * bitCount + 31 ) / 8 & ~3;
        int rasterLength;
        if( palette != null ) {
            rasterLength = writePixels( pPdfBuffer, pixels, bitCount, stride, width, height, 0 );
        } else {
            rasterLength = writePixels( pPdfBuffer, pixels, stride, width, height, bitCount, null );
        }
        pPdfBuffer.setInt( rasterLength, rasterSize );
		return rasterLength;
	}

	/**
	 * Writes the DIB header followed by the palette, if any, and the pixels.
	 * If hasAlpha is true, 32 bit pixels are written as 24 bit.
	 */
	static int writeBitmapRecord(PdfBuffer pPdfBuffer, int width, int height,
	        int bitCount, int xPardAspectWidth, int yPardAspectHeight,
	        int maxIndex, byte[] rgbPalette, Object pData, boolean hasAlpha,
	        int startPixel, ColorModel cm) {
		int writtenBitCount = bitCount;
		// Only 32-bit data with alpha is reduced; writtenBitCount sets both the header and the
		// stride.
		if(bitCount == 32 && hasAlpha) {
		    // 32 bit rendering can not be handled, convert to 24 bit
		    writtenBitCount = 24;
		}
		pPdfBuffer.writeInt(0x28); // DIB header size
		pPdfBuffer.writeInt(width);
		pPdfBuffer.writeInt(height);
		pPdfBuffer.writeShort(1);                // Plane == 1
		pPdfBuffer.writeShort(writtenBitCount);          // bitcount 1,4,8,24
		pPdfBuffer.writeInt(0);                // 0 = uncompressed
		int rasterSize = pPdfBuffer.size(); // for later correction, which is a post action.
		pPdfBuffer.writeInt(0);                // used with compression BI_RLE4 or BI_RLE8
		pPdfBuffer.writeInt(xPardAspectWidth); // pixel per meter resolution
		pPdfBuffer.writeInt(yPardAspectHeight); // pixel per meter resolution
		pPdfBuffer.writeInt(maxIndex); // 0 if all or bitCount < 8
        pPdfBuffer.writeInt(maxIndex); // 0 if all or bitCount < 8 (important colors)
        int stride = ( width * writtenBitCount + 31 ) / 8 & ~3;
        int rasterLength = 0; 
		if( rgbPalette != null) {
            // write the palette entries. 4 byte per entry
            pPdfBuffer.write(rgbPalette);
            // The indexed path is passed bitCount, not writtenBitCount, as the pixel format.
            rasterLength = writePixels( pPdfBuffer, pData, bitCount, stride, width, height, startPixel );
		} else {
		    rasterLength = writePixels( pPdfBuffer, pData, stride, width, height, bitCount, hasAlpha, writtenBitCount, startPixel, cm );
		}
        
        pPdfBuffer.setInt( rasterLength, rasterSize );
		return rasterLength;
	}
}
