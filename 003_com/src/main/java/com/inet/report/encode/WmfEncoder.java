package com.inet.report.encode;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ImageUtil;

import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;

/**
 * Serializes images into the Windows MetaFile format (WMF).
 */

public final class WmfEncoder {

  private static final int RESTOREDC=0x0127;
  private static final int SETSTRETCHBLTMODE=0x0107;
  private static final int SETWINDOWORG=0x020b;
  private static final int STRETCHDIBITS=0x0f43;
  private static final int CREATEPENINDIRECT=0x02fa;
  private static final int CREATEFONT=0x02fb;
  private static final int CREATEBRUSH=0x02fc;
  private static final int DELETED=-1;
  private static final int DELETEOBJECT=0x01f0;

  /*
   * raster operation for blitting pixels
   */
  private static final int  SRCCOPY     =0x00cc0020;

  private static final int BMPHEADERSIZE=40;


  /**
   * Storage for the binary data.
   */
  private BinaryWriter out;

  /**
   * Size of the generated file in words
   */
  private int wordCount=3;

  /**
   * Largest record in words, patched into the header at offset 12.
   */
  private int maxRecordSize=0;

  private int objectCount=0;

  /**
   * Decremented on each delete; nothing shown here increments it.
   */
  private int liveObjects=0;

  private ObjectList gdiObjects=new ObjectList();

  /**
   * Holds current pen.
   */
  private int penHandle=-1;

  /**
   * Holds current font.
   */
  private int fontHandle=-1;

  /**
   * Holds current brush.
   */
  private int brushHandle=-1;

  /**
   * Creates a new encoder and writes the WMF header.
   */
  public WmfEncoder() {

    out=new BinaryWriter();

    // -- write header --
    writeHeader();
  }

  private void restoreDC() {

    int size=4;

    out.writeInt(size); //size
    out.writeShort(RESTOREDC); //RestoreDC (reset clip region)
    out.writeShort(-1); //restore the last saved state
    addRecordSize(size);
  }

  /**
   * Writes the initial header to the result data.
   *
   */
  private void writeHeader() {

    out.writeShort(1); //file type
    out.writeShort(9); //header size in words
    out.writeShort(0x300); //version

    // Placeholder, overwritten by encode once the total word count is known.
    out.writeInt(0); //filesize in words
    out.writeShort(0); //number of objects
    out.writeInt(0); //largest record
    out.writeShort(0);
    // Together with the initial value of 3, wordCount already includes the 3-word end record
    // written by writeEof, which does not call addRecordSize itself.
    wordCount+=9;
  }

  public byte[] encode() {

    // Deletes in reverse order so the most recently created objects are released first; entries
    // already marked deleted are skipped by deleteObject.
    for(int i=gdiObjects.size()-1;i>=0;i--) {
      deleteObjectAt(i);
    }
    // Must come after the deletes and before the header patch, because each written record still
    // adds to wordCount and maxRecordSize.
    restoreDC(); // for deselect brush, font and pen.

    //update header data
    out.writeIntAt(wordCount,6);
    // Header fields are patched by byte offset: file size in words at 6, object count at 10,
    // largest record at 12, matching the order written in writeHeader.
    out.writeShortAt(objectCount,10);
    out.writeIntAt(maxRecordSize,12);

    // write EOF Command
    writeEof();

    return out.getBuffer();
  }

  /**
   * Relay method for {@link #writeImage(Image, int, int, boolean)}, force the
   * high resolution image write to false.
   */
  public boolean writeImage(Image image, int x, int y) throws Exception {
    return writeImage(image, x, y, false);
  }

  /**
   * Writes an image into the output stream
   * @param image data
   * @param x left position
   * @param y top position
   * @param highResolution draw with high resolution(twips)?
   * @throws Exception if there's a problem writing the image
   */
  public boolean writeImage(Image image, int x, int y, boolean highResolution) throws Exception {

    int imgWidth=image.getWidth(ImageUtil.OBSERVER);
    int imgHeight=image.getHeight(ImageUtil.OBSERVER);
    int pixelsWidth=imgWidth;
    // For an int-backed BufferedImage this array is replaced by the raster's own data, so its size
    // there comes from the raster rather than width times height.
    int pixels[]=new int[imgWidth*imgHeight];

    int bpp; // colordepth
    byte[] palette=null;
    int colors=0;
    int compression=0; // no compression
    ColorModel colorModel;

    if(!(image instanceof BufferedImage)||!(((BufferedImage)image).getRaster().getDataBuffer() instanceof DataBufferInt)) {
      //create a PixelGrabber to get pixels and colorModel info from image
      PixelGrabber p=new PixelGrabber(image,0,0,imgWidth,imgHeight,pixels,0,pixelsWidth);

      try {
        p.grabPixels(); // get pixels
      } catch(InterruptedException e) {
        BaseUtils.error("interrupted waiting for pixels!"); // print error message
        return false;
      }
      // An aborted grab leaves the pixel array incomplete, so no record is written and false is
      // returned.
      if((p.getStatus()&ImageObserver.ABORT)!=0) {
        BaseUtils.error("image fetch aborted or errored"); // print error message
        return false;
      }
      // get image infos
      colorModel=p.getColorModel(); // get color model
    } else {
      // image is bufferedImage
      BufferedImage bufImage=(BufferedImage)image;
      colorModel=bufImage.getColorModel();
      // Reached only for an int-backed raster; other buffers are read with the PixelGrabber above.
      DataBufferInt dataBuf=(DataBufferInt)bufImage.getRaster().getDataBuffer();
      pixels=dataBuf.getData();
      // Models without alpha leave the high byte zero, which would read as transparent.
      if(!colorModel.hasAlpha()&&!(colorModel instanceof IndexColorModel)) {
        pixels=pixels.clone();
        for(int i=0;i<pixels.length;i++) pixels[i]|=0xFF000000;
      }
    }

    bpp=colorModel.getPixelSize(); // pixel size
    // dont save 32 bit colordepth, but 24 bit
    if(bpp==32) {
      bpp=24;
    }

    // for paletted images, create a palette from the color model
    if(colorModel instanceof IndexColorModel) {
      // The palette array is sized from bpp (2, 16 or 256 entries of 4 bytes) while entries are
      // filled up to the map size; for 1, 4 or 8 bpp a map larger than the bpp allows would
      // overrun it.
      colors=((IndexColorModel)colorModel).getMapSize();
      byte[] r=new byte[colors];
      byte[] g=new byte[colors];
      byte[] b=new byte[colors];

      int num=0;
      if(bpp==1) {
        num=2;
      } else {
        if(bpp==4) {
          num=16;
        } else {
          if(bpp==8) {
            num=256;
          }
        }
      }

      // For bpp values other than 1, 4 or 8, num stays 0 and the palette is empty.
      palette=new byte[4*num];
      ((IndexColorModel)colorModel).getReds(r);
      ((IndexColorModel)colorModel).getGreens(g);
      ((IndexColorModel)colorModel).getBlues(b);

      for(int i=0;i<colors;i++) {
        palette[(4*i)]=b[i]; //blue
        palette[(4*i)+1]=g[i]; //green
        palette[(4*i)+2]=r[i]; //red
        palette[(4*i)+3]=(byte)0xFF; //alpha
      }
    }

    // The origin is shifted by the negated position so the bitmap, drawn at 0,0, lands at x,y; it
    // is reset to 0,0 afterwards so later records are unaffected.
    setWindowOrg(-x,-y);
    // Mode 4 is applied only around this blit and restored to mode 1 right after.
    setStretchBltMode(4); // halftone
    // write in buffer
    writeStretchDIBits(pixels,bpp,imgHeight,imgWidth,SRCCOPY,compression,palette,colors,highResolution);
    setStretchBltMode(1); // black on white
    setWindowOrg(0,0);

    return true;
  }

  /**
   * Closes this Graphic writer instance.
   */
  public void close() throws Exception {

    out.close();
  }

  /**
   * Adds the size of a record to the file size and remembers the largest record.
   *
   * @param size record size in words
   */
  private void addRecordSize(int size) {

    if(size>maxRecordSize){
      maxRecordSize=size;
    }
    wordCount+=size;
  }

  private void setWindowOrg(int left,int top) {

    int size=5;

    out.writeInt(size); //size
    out.writeShort(SETWINDOWORG); //SetWindowOrg
    out.writeShort(top);
    out.writeShort(left);
    addRecordSize(size);
  }

  private void setStretchBltMode(int mode) {

    int size=5;

    out.writeInt(size); //size
    out.writeShort(SETSTRETCHBLTMODE); //set stretchblt mode
    out.writeInt(mode); //mode
    addRecordSize(size);
  }

  private void writeStretchDIBits(int pixels[],int bpp,int dest_height,int dest_width,int ROP,int compression,byte[] palette,int colors,boolean highResolution) throws Exception{

    int x=0,y=0,src_x=0,src_y=0;
    // Position of this record's size field, so the real size can be written back once the
    // variable-length bitmap data is known.
    int resestPos=out.size();

    out.writeInt(0); //size (patch in later)
    out.writeShort(STRETCHDIBITS); // StretchDIBits
    out.writeInt(ROP); // raster operation
    out.writeShort(compression); //compression 0 is none
    out.writeShort(dest_height); // src height
    out.writeShort(dest_width); //src width
    out.writeShort(src_y); // src y
    out.writeShort(src_x); // src x

    if(highResolution){
      //on highResolution the destination size is scaled by 15 (twips)
      out.writeShort(dest_height*15);
      out.writeShort(dest_width*15);
    }else{
      out.writeShort(dest_height); //dest_height
      out.writeShort(dest_width); //dest_width
    }
    out.writeShort(x); // dest x
    out.writeShort(y); // dest y

    // The bitmap header is 40 bytes (20 words) and the palette and pixel rows follow it, so
    // halving the returned pixel byte count adds the pixel words; the 34 covers the record
    // prefix, parameters and bitmap header, and the palette words are added separately.
    int headerSize=34+(palette!=null?palette.length/2:0)+writeBitmapRecord(out,dest_width,dest_height,bpp,/*x*/0,/*y*/0,colors,palette,pixels)/2;
    addRecordSize(headerSize);
    out.writeIntAt(headerSize,resestPos);
  }

  private static int writeRows(BinaryWriter out,Object pixels,int bpp,int rowByteWidth,int width,int height,int byteOffset) {

    int pixelsPerByte=8/bpp;
    int[] imgIdata=null;
    byte[] imgBdata=null;

    // int pixels: pack pixelsPerByte values into each byte
    if(pixels instanceof int[]) {

      imgIdata=(int[])pixels;
      // Padding is the difference between the 32-bit aligned stride and the byte-aligned row length;
      // e.g. width 10 at 1 bpp gives 4-2=2 pad bytes.
      int wordPad=rowByteWidth-((width*bpp)+7)/8;

      // DIB rows are stored bottom-up, so the last image row is written first.
      for(int y=height-1;y>=0;y--) {
        byte value;
        for(int x=0;x<width;x+=pixelsPerByte) {
          value=0;
          for(int k=0;k<pixelsPerByte;k++) {
            // Each packed slot reads the next pixel of row y; slots past the row end are 0.
            value=(byte)((byte)(value<<bpp)|(byte)(x+k<width?imgIdata[(y*width)+x+k]:0));
          }
          out.write(value);
        }
        // write word padded bytes
        for(int x=0;x<wordPad;x++) {
          out.write(0); // fill with 0
        }
      }

      return rowByteWidth*height;
    }
    if(bpp==1) {
      // Rounds the row up to a multiple of 4 bytes; e.g. width 10 gives 4 versus 2 byte-wide.
      int wordWidth=((width+31)/32)*4; // make sure we word align the
                                    // width (num bytes)
      int byteWidth=((width+7)/8); // but don't print trailing null
                                   // bytes if not needed
      int wordPadBytes=(wordWidth-byteWidth);
      imgBdata=(byte[])pixels;
      for(int y=height-1;y>=0;y--) {
        int offset=y*byteWidth;
        for(int x=0;x<byteWidth;x++) {

          byte value=imgBdata[offset+x];

          // so all non-zero are 'on'
          if(value!=0) {
            value=1; // more sensible value
          }
          out.write(value);
        }
        // write word padded bytes
        for(int x=0;x<wordPadBytes;x++) {
          out.write(0); // fill with 0
        }
      }

      return rowByteWidth*height;
    }

    if(bpp==8) {
      // Rounds width up to a multiple of 4 bytes; e.g. width 10 gives 12, so 2 pad bytes per row.
      int wordWidth=(width/4)*4; // make sure we word align the width
                                 // (num bytes)
      if((width%4)>0) {
        wordWidth+=4;
      }

      int byteWidth=width; // but don't print trailing null bytes if not
                           // needed
      int wordPadBytes=(wordWidth-byteWidth);

      imgBdata=(byte[])pixels;

      for(int y=height-1;y>=0;y--) {
        for(int x=0;x<width;x++) {
          out.write((byte)(imgBdata[(y*width)+x]&0xff));
        }
        // write word padded bytes
        for(int x=0;x<wordPadBytes;x++) {
          out.write(-1); // fill with 0xff
        }
      }
      // Unlike the other branches this returns the computed aligned width, not rowByteWidth.
      return wordWidth*height;
    }

    // Only 1 and 8 bpp are handled for byte data; other depths write nothing and report 0 bytes.
    BaseUtils.error("ERROR in pixel format "+bpp);
    return 0;
  }

  private static int writeColorRows(BinaryWriter out,Object pixels,int rowByteWidth,int width,int height,int bitPerPixel,ColorModel cm) {
    return writeDibRows(out,pixels,rowByteWidth,width,height,bitPerPixel,true,bitPerPixel,0,cm);
  }

  private static int writeDibRows(BinaryWriter out,Object pixels,int rowByteWidth,int width,int height,int bitPerPixel,boolean convertPixelToColorModel,int elementsPerPixel,int byteOffset,ColorModel cm) {
    // Only a 32-element pixel keeps an alpha byte in the output, changing the stride from 3 to 4
    // bytes per pixel.
    boolean convertPixelForTransparency=elementsPerPixel==32;
    boolean isTransparent=convertPixelForTransparency&&cm!=null&&cm.getTransparency()==Transparency.TRANSLUCENT;

    byte[] imgBdata;
    if(pixels instanceof int[]) {

      // Bytes left in each row after the pixel data; e.g. width 5 at 24 bpp gives stride 16 minus
      // 15 = 1 pad byte.
      int wordPad=convertPixelForTransparency?rowByteWidth-(width<<2):rowByteWidth-(width*3);// image stride

      int[] imgIdata=(int[])pixels;
      for(int y=height-1;y>=0;y--) {
        int offset=y*width;
        for(int x=0;x<width;x++) {
          int rgb=imgIdata[offset+x]; // raw format
          int b;
          int g;
          int r;
          int a;
          if(isTransparent) {
            // premultiply by alpha
            a=cm.getAlpha(rgb);
            b=cm.getBlue(rgb);
            g=cm.getGreen(rgb);
            r=cm.getRed(rgb);
            if(a!=0xff) {
              // Integer premultiplication; e.g. b=200 at a=128 gives 100.
              b=(b*a)/255;
              g=(g*a)/255;
              r=(r*a)/255;
            }
          } else {
            b=(rgb)&0xff;
            g=(rgb>>8)&0xff;
            r=(rgb>>16)&0xff;
            a=(rgb>>24)&0xff;
            /*
             * transparent pixels are regarded as white.
             */
            if(a==0&&(rgb&0xffffff)==0) {
              a=0xff;
              r=g=b=0xff;
            }
          }

          // for DIbs, the order is BGR and for Dibs32 the order is BGRA
          out.write((byte)(b)); // b
          out.write((byte)(g)); // g
          out.write((byte)(r)); // r
          if(convertPixelForTransparency) {
            out.write(a); // alpha
          }
        }
        // write word padded bytes
        for(int x=0;x<wordPad;x++) {
          out.write(0); // fill with 0
        }
      }

      return rowByteWidth*height;
    }

    if(pixels instanceof byte[]) {

      imgBdata=(byte[])pixels;
      int bytes=bitPerPixel/8;
      // bytes written per pixel
      int outBytes=elementsPerPixel/8;
      // the source pixel has one more byte (alpha) than is written
      boolean skipAlpha=bytes-outBytes==1;

      // With conversion on, 32-bit source data is written as 3 bytes per pixel with alpha skipped.
      if(bitPerPixel==32&&convertPixelToColorModel){
        outBytes=3;
        skipAlpha=true;
      }

      byte pixelData[]=new byte[bytes];

      int offset;
      int wordPad;

      // Pixel byte 0 is treated as the skipped byte, so bytes 1 to outBytes are written.
      int salpha=1;

      for(int y=height-1;y>=0;y--) {
        offset=(y*width);
        wordPad=rowByteWidth-outBytes*width; // image stride

        for(int x=0;x<width;x++) {
          // get rgba
          for(int k=0;k<bytes;k++) {
            pixelData[k]=imgBdata[((offset+x)*bytes)+k];
          }

          if(skipAlpha) {
            // check for transparency
            if(pixelData[3]==0 && pixelData[0]==0 && pixelData[1]==0 && pixelData[2]==0) {
              // rgba=00000000 should be converted to white
              pixelData[0]=pixelData[1]=pixelData[2]=(byte)0xff; // set white as background color
            }

            // now write, skipping the first byte
            for(int k=salpha;k<outBytes+salpha;k++) {
              out.write(pixelData[k]);
            }
          } else {
            // write the remaining bytes, then the first one
            for(int k=1;k<outBytes;k++) {
              out.write(pixelData[k]);
            }
            out.write(pixelData[0]);
          }
        }
        // write word padded bytes
        for(int x=0;x<wordPad;x++) {
          out.write(0); // fill with 0
        }
      }
      return rowByteWidth*height;
    }

    return 0;
  }

  /**
   * Stamps default WMF trailing record
   */
  private void writeEof() {

    out.writeInt(3);
    out.writeShort(0);
  }

  // ------------------------------------------------------------
  // GDI object entry
  // ------------------------------------------------------------
  class GdiObject {

    private int type;

    private int handle;
  }

  // ------------------------------------------------------------
  // delete object procedure
  // ------------------------------------------------------------

  /**
   * Deletes an object, which was created before, on this graphic context.
   *
   * @param object index of the object in the object list
   * @return <code>false</code> if the index is out of range, the object was already deleted
   *         or it was the current pen, font or brush; <code>true</code> otherwise.
   */
  private boolean deleteObjectAt(int object) {

    // Negative indexes are not rejected here.
    if(object>=gdiObjects.size()) {
      return false;
    }
    return deleteObject((GdiObject)gdiObjects.elementAt(object));
  }

  private boolean deleteObject(GdiObject go) {

    int type=go.type;
    int handle=go.handle;

    if(type==DELETED) {
      return false;
    }

    int size=4;
    out.writeInt(size);
    // export command
    out.writeShort(DELETEOBJECT);

    // todo: remove this object in gdiObjects
    out.writeShort((short)handle);
    addRecordSize(size);
    // Marking the entry stops a second DELETEOBJECT record for the same handle.
    go.type=DELETED; // dont allow this object to be deleted again
    liveObjects--;

    // reset the current selection if it was this object
    switch(type) {

    case CREATEPENINDIRECT: {
        // Deleting the currently selected object clears the selection and reports false although
        // the record was still written.
        if(penHandle==handle) {
          penHandle=-1;
          return false;
        }
      }
      break;

    case CREATEFONT: {
        if(fontHandle==handle) {
          fontHandle=-1;
          return false;
        }
      }
      break;

    case CREATEBRUSH: {
        if(brushHandle==handle) {
          brushHandle=-1;
          return false;
        }
      }
      break;
    }
    return true; // success
  }

  // ------------------------------------------------------------
  // create a bitmap 'place'
  // ------------------------------------------------------------
  static int writeBitmapRecord(BinaryWriter out,int width,int height,int bPP,int xCoord,int yCoord,int colors,byte[] palette,int[] pixels) {

    out.writeInt(BMPHEADERSIZE);
    out.writeInt(width);
    out.writeInt(height);
    out.writeShort(1); // planes
    out.writeShort(bPP); // bpp
    out.writeInt(0); // compression

    int zerodoffset=out.size();
    out.writeInt(0); // size (filled in later)
    out.writeInt(xCoord); // x-coordinate

    out.writeInt(yCoord); // y-coordinate

    // write colors to output
    out.writeInt(colors); // number of color indicies
    out.writeInt(colors); // number of major index

    if(palette!=null) {
      out.write(palette);
    }

    // Row stride rounded up to 4 bytes; e.g. width 10 at 24 bpp gives 30+31=61, 61>>3=7... giving
    // 32 after masking by the formula (61/8 = 7 words of bits rounds via the mask to 4-byte
    // multiple).
    int byteWidth=(((width*bPP)+31)>>3)&~3; // longword aligned

    if(palette!=null) {
      int bufferSize=34+palette.length/2;

      byteWidth=writeRows(out,pixels,bPP,byteWidth,width,height,0);
    } else {
      byteWidth=writeColorRows(out,pixels,byteWidth,width,height,bPP,null);
    }

    // The header's image-size field gets the byte count returned by the row writer.
    out.writeIntAt(byteWidth,zerodoffset); // patch the image size
    return byteWidth;
  }

  // ------------------------------------------------------------
  // create a bitmap 'place'
  // ------------------------------------------------------------
  static int writeColorBitmapRecord(BinaryWriter out,int width,int height,int bPP,int xCoord,int yCoord,int colors,byte[] palette,Object pixels,boolean checkFor32BPP,int byteOffset,ColorModel cm) {

    int sPP=bPP;
    // Header bpp drops to 24 while sPP keeps the source depth so rows are still read at 32 bits
    // per pixel.
    if(sPP==32&&checkFor32BPP) {
      // write 32 bpp data as 24 bpp
      bPP=24;
    }

    out.writeInt(BMPHEADERSIZE);
    out.writeInt(width);
    out.writeInt(height); // watch negative value
    out.writeShort(1); // planes
    out.writeShort(bPP); // bpp
    out.writeInt(0); // compression

    int zerodoffset=out.size();
    out.writeInt(0); // size (filled in later)
    out.writeInt(xCoord); // x-coordinate

    out.writeInt(yCoord); // y-coordinate

    // write colors to output
    out.writeInt(colors); // number of color indicies
    out.writeInt(colors); // number of major index

    // now write palette correctly
    if(palette!=null) {
      out.write(palette);
    }

    int wordWidth=((width*bPP+31)>>3)&~3; // longword aligned

    if(palette!=null) {
      int bufferSize=34+palette.length/2;

      byteOffset=writeRows(out,pixels,sPP,wordWidth,width,height,byteOffset);
    } else {
      byteOffset=writeDibRows(out,pixels,wordWidth,width,height,sPP,checkFor32BPP,bPP,byteOffset,cm);
    }

    // write buffer size at offset (zerodoffset)
    out.writeIntAt(byteOffset,zerodoffset);
    return byteOffset;
  }
}
