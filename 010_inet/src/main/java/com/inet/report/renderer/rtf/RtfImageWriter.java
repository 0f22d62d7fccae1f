package com.inet.report.renderer.rtf;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.BaseUtils;
import com.inet.report.encode.EmfEncoder;
import com.inet.report.encode.ImageEncoder;
import com.inet.report.encode.MetafileEncoder;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.util.ImageUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.util.HashMap;

/**
 * This class generates RTF commands for images and so on ...
 *
 *
 */
class RtfImageWriter
{
  /**
   * Closes the \pict group and ends the paragraph after a picture that was added to the main text.
   */
  private static final  byte[]                  closePar    = BaseUtils.getBytes("}\\par");
  private static final  byte[]                  closeParPard    = BaseUtils.getBytes("}\\par\\pard");
  static final          byte[]                  pictStart       = BaseUtils.getBytes("{\\pict\\picw");
  static final          byte[]                  picHeightTag    = BaseUtils.getBytes("\\pich");

  private static final  byte[]                  wmfBlipTag      = BaseUtils.getBytes("\\wmetafile8\n");
  private static final  byte[]                  jpegBlipTag     = BaseUtils.getBytes("\\jpegblip\n");
  private static final  byte[]                  pngBlipTag      = BaseUtils.getBytes("\\pngblip\n");
  static final          byte[]                  emfBlipTag      = BaseUtils.getBytes("\\emfblip\n");


  private RtfWriteContext                writer;
  /**
   * Picture bytes keyed by id. The first bytes stored for an id are kept for the life of this
   * writer.
   */
  private HashMap<String, byte[]>               imageCache;
  /**
   * When non-null, finished picture tags are copied here instead of being added to the main text.
   * writeFrame leaves it null on exit, discarding any value set through setOutput.
   */
  private MemoryStream                output;
  private boolean                    closeGroup;

  /**
   * Constructor
   *
   * @param writer The manager for all writer
   */
  RtfImageWriter( RtfWriteContext writer )
  {
    this.writer = writer;
    imageCache = new HashMap<>();
    closeGroup = false;
  }

  /**
   * Set the target output stream. Could be null to write to the main text.
   *
   * @param value               The target output stream. Could be null to write to the main text.
   */
  void setOutput( MemoryStream value )
  {
    output = value;
  }

  /**
   * Should the group for the object closed?
   *
   * @param value               The flag for the group close.
   */
  void setCloseGroup(boolean value)
  {
    closeGroup = value;
  }

  /**
   * Write the image as a shape object.
   *
   * @param img                 The image
   * @param placeHolder         The placeholder if not null
   * @param id                  The id inside the document
   * @param border              the bounds of the shape
   * @param dpi                 the bounds of the picture
   * @param style               The style of the shape. Could be null
   * @param name                The name of the shape
   */
  void writeShape( Image img,
                   byte[] placeHolder,
                   String id,
                   int[] border,
                   int[] dpi,
                   DocStyle style,
                   String name)
  {
    MemoryStream so = new MemoryStream();
    writer.addObject(0, so);

    RtfShapeWriter sw = new RtfShapeWriter( border[0], border[1], border[2], border[3], style, writer, so);
    sw.writeShapeType(75);
    so.write(BaseUtils.getBytes("{\\sp{\\sn pibFlags}{\\sv 2}}"));
    so.write(BaseUtils.getBytes("{\\sp{\\sn fRecolorFillAsPicture}{\\sv 0}}"));
    so.write(BaseUtils.getBytes("{\\sp{\\sn fUseShapeAnchor}{\\sv 0}}"));
    so.write(BaseUtils.getBytes("{\\sp{\\sn fBackground}{\\sv 1}}"));
    sw.writeShapeName(name);
    so.write(BaseUtils.getBytes("{\\sp{\\sn pib}{\\sv "));

    // Goes to output if one is set, otherwise to the main text. The closing pairs below are always
    // added to the main text.
    writePictureBody(img, placeHolder, id, dpi, false);
    // The first pair ends the {\sv and {\sp groups opened for the pib property.
    writer.addObject(0, BaseUtils.getBytes("\n}}"));
    writer.addObject(0, BaseUtils.getBytes("\n}}"));
  }

  /**
   * Write the image as a shape object.
   *
   * @param img                 The image
   * @param placeHolder         The placeholder if not null
   * @param border              the bounds of the shape
   * @param dpi                 the bounds of the picture
   * @param style               The style of the shape. Could be null
   * @param so The stream to write or null
   */
  void writeFrame( Image img,
                   byte[] placeHolder,
                   int[] border,
                   int[] dpi,
                   DocStyle style,
                   MemoryStream so)
  {
    // Without an image, nothing is written and no stream is registered.
    if ( img == null )
    {
      return;
    }

    if ( so == null )
    {
      so = new MemoryStream();
      writer.addObject(0, so);
    }

    RtfShapeWriter sw = new RtfShapeWriter( border[0], border[1], border[2], border[3], style, writer, so);
    sw.writeHeader();
    so.write(BaseUtils.getBytes("{\\sp{\\sn fFlipH}{\\sv 0}}"));
    so.write(BaseUtils.getBytes("{\\sp{\\sn fFlipV}{\\sv 0}}"));
    so.write(BaseUtils.getBytes("{\\sp{\\sn fLockCropping}{\\sv 1}}"));

    so.write(BaseUtils.getBytes("{\\sp{\\sn pib}{\\sv "));
    // Redirects writePictureBlip into this frame's stream instead of the main text.
    output = so;
    writePictureBody(img, placeHolder, null, dpi, false);
    output = null;
    // With closeGroup false the \pict group is still open at this point, so these braces close it
    // together with the pib property.
    so.write(BaseUtils.getBytes("\n}}}"));
    so.write(BaseUtils.getBytes("{\\sp{\\sn pibFlags}{\\sv 2}}"));

    so.write(BaseUtils.getBytes("{\\sp{\\sn fLine}{\\sv 0}}"));

    so.write(BaseUtils.getBytes("{\\sp{\\sn posrelh}{\\sv 0}}"));
    so.write(BaseUtils.getBytes("{\\sp{\\sn fLayoutInCell}{\\sv 1}}"));
    so.write(BaseUtils.getBytes("{\\sp{\\sn fBehindDocument}{\\sv 1}}"));
    so.write(BaseUtils.getBytes("{\\sp{\\sn fLayoutInCell}{\\sv 1}}}"));
    so.write(BaseUtils.getBytes("\n}"));

  }

  /**
   * Write the picture data of the image.
   *
   * @param img                 The image
   * @param placeHolder         The placeholder if not null
   * @param id                  The id inside the document
   * @param dpi                 the bounds of the picture
   * @param addPard             write a paragraph frame before the picture
   */
  void writePictureBody( Image img,
                         byte[] placeHolder,
                         String id,
                         int[] dpi,
                         boolean addPard)
  {
    // All output is collected here and emitted only by writePictureBlip. If no blip gets written,
    // the frame written for addPard is dropped too.
    MemoryStream so = new MemoryStream();
    if (img != null)
    {
      if (addPard)
      {
        so.write(RtfTextWriter.pardTag);
        ((RtfRenderer)writer.getLayoutWriter()).getWriter().writeFrame(so, dpi[0], dpi[1], dpi[2], dpi[3], true, false);
        // The height divided by 15 is written as a font size only when it is below 48. For
        // example, 600 gives 40, while 900 gives 60 and is skipped.
        if (dpi[3] / 15 < 48)
        {
          so.write(RtfTextWriter.fontSizeTag);
          so.writeIntAsString(dpi[3] / 15);
        }
        so.write('\n');
      }
      int widthInPixel = img.getWidth(ImageUtils.placeholderComponent);
      int heightInPixel= img.getHeight(ImageUtils.placeholderComponent);
      boolean convert = true;
      byte[] pictureData = null;
      if (id != null)
      {
        pictureData = imageCache.get(id);
      }
      // A placeholder takes precedence over cached data for the same id.
      if (placeHolder != null)
      {
        pictureData = placeHolder;
      }
      if (pictureData != null)
      {
        if (isJpeg(pictureData))
        {
          writePictureBlip(RtfImageWriter.jpegBlipTag, widthInPixel, heightInPixel, dpi[2], dpi[3], pictureData, so);
          convert = false;
        }
        else if (isPng(pictureData))
        {
          writePictureBlip(RtfImageWriter.pngBlipTag, widthInPixel, heightInPixel, dpi[2], dpi[3], pictureData, so);
          convert = false;
        }
      }
      if (convert)
      {
        // no JPEG or PNG data -> encode the image as PNG
        if (pictureData == null || !isPng(pictureData))
        {
          pictureData = PNGEncoder.getPNGImageData(img);
        }
        if (pictureData != null)
        {
          writePictureBlip(RtfImageWriter.pngBlipTag, widthInPixel, heightInPixel, dpi[2], dpi[3], pictureData, so);
        }
      }

      // Only the first data for an id is cached, including placeholder bytes, so later calls with
      // that id and no placeholder reuse them.
      if (id != null && pictureData != null && !imageCache.containsKey(id))
      {
        imageCache.put(id, pictureData);
      }
    }
  }

  private static boolean isJpeg(byte[] pictureData)
  {
    // Tests for the JPEG start marker FF D8. Arrays of two bytes or fewer never match.
    if (pictureData.length > 2 && ((pictureData[0]& 0xFF)==0xFF && (pictureData[1]& 0xFF)==0xD8))
    {
      return true;
    }
    return false;
  }

  private static boolean isPng(byte[] pictureData)
  {
    // Tests for the start of the PNG signature. Arrays of four bytes or fewer never match.
    if (pictureData.length > 3 && ((pictureData[0]& 0xFF)==0x89 && pictureData[1]=='P' && pictureData[2]=='N' && pictureData[3]=='G'))
    {
      return true;
    }
    return false;
  }

  /**
   * Write the picture tag with the hex encoded picture data.
   *
   * @param blip                The blip tag.
   * @param widthInPixel         The width in pixel
   * @param heightInPixel        the height in pixel
   * @param goalWidth            The goal width, 0 to omit the goal size
   * @param goalHeight           The goal height, 0 to omit the goal size
   * @param pictureData          The picture data
   * @param so                   The stream to write
   */
  private void writePictureBlip( byte[] blip,
                         int widthInPixel,
                         int heightInPixel,
                         int goalWidth,
                         int goalHeight,
                         byte[] pictureData,
                         MemoryStream so)
  {
    so.write(RtfImageWriter.pictStart);
    so.writeIntAsString(widthInPixel);
    so.write(RtfImageWriter.picHeightTag);
    so.writeIntAsString(heightInPixel);
    // The goal size is written only when both values are non-zero.
    if (goalWidth != 0 && goalHeight != 0)
    {
      so.writeASCII("\\picwgoal");
      so.writeIntAsString(goalWidth);
      so.writeASCII("\\pichgoal");
      so.writeIntAsString(goalHeight);
    }
    so.write(blip);
    so.write(toHex(pictureData));

    if (output != null)
    {
      // With closeGroup set, the \pict group is closed here. Otherwise the caller must close it.
      if (closeGroup)
      {
        so.write('}');
      }
      so.writeTo(output);
    }
    else
    {
      writer.addObject(0, so);
      writer.addObject(0, closePar);
    }
  }

  /**
  * Converts a byte Array to a text Hex array
  * @param arr byte Array
  * @return corresp Hexstring
  */
  static byte[] toHex(byte[] arr)
  {
    // A null array yields null rather than an empty array.
    if (arr==null)
    {
      return null;
    }
    return hexEncode(arr, arr.length);
  }

  /**
  * Converts a byte Array to a hex encoded byte array
  * @param arr       byte Array
  * @param length    number of bytes
  * @return new byteArray
  */
  private static byte[] hexEncode(byte[] arr, int length)
  {
    // A length beyond the array yields null.
    if (length  > arr.length)
    {
      return null;
    }

    byte[] hexBuf = new byte[2*length];

    int i=0,k=0;
    while (i < length)
    {
      // "right" holds the high nibble, so each byte becomes two uppercase hex digits, high nibble
      // first. 0xA5 gives "A5". The masking undoes sign extension, so -1 gives "FF".
      byte right = (byte) (arr[i]>>4 & 0xf);
      byte left  = (byte) (arr[i] & 0xf);

      hexBuf[k++] = (byte) (right> 9? 'A' + (right-10) : '0' + right);
      hexBuf[k++] = (byte) (left > 9? 'A' + (left -10) : '0' + left);
      i++;
    }
    return hexBuf;
  }


  /**
   * Write the image as a meta file. The width and height are taken from img.width, img.height
   *
   * @param img     The image
   * @param bounds  The bounds where you want to place the image
   * @param so      The stream to write or null
   */
  void writeImage(Image img, int[] bounds, MemoryStream so)
  {
    if ( img == null )
    {
      BaseUtils.error("RTF Image: image == null");
      return;
    }
    boolean shapeFormat = true;

    // A caller-supplied stream receives only the picture tag. Without one, the picture goes to the
    // main text inside its own paragraph frame.
    if ( so == null )
    {
      shapeFormat = false;
      so = new MemoryStream();
    }
    int width = 0;
    int height = 0;
    boolean copyBlob = false;

    // copyBlob is false, so this always takes the bitmap path. The result is already hex-encoded.
    byte[] blip = encodeImage(img, copyBlob, bounds[2], bounds[3], false);
    // Write bitmap result
    if ( blip == null )
    {
      BaseUtils.error("RTF: Image can not be proceeded");
      return;
    }
    if ( !shapeFormat )
    {
      RtfTextWriter.finishText(so, writer.getRtfWriter());
      so.write(RtfTextWriter.parTag);
      so.write('\n');
      so.write(RtfTextWriter.pardTag);
      ((RtfRenderer)writer.getLayoutWriter()).getWriter().writeFrame(so, bounds[0], bounds[1], bounds[2], bounds[3], false, true);

      so.write('\n');
    }
    width = img.getWidth(ImageUtils.placeholderComponent);
    height = img.getHeight(ImageUtils.placeholderComponent);

    so.write(RtfImageWriter.pictStart);
    // Integer arithmetic truncates the result. A width of 100 gives 12700/72 = 176.
    so.writeIntAsString(width*127/72);
    so.write(RtfImageWriter.picHeightTag);
    so.writeIntAsString(height*127/72);
    so.write(BaseUtils.getBytes("\\picwgoal"));
    so.writeIntAsString( bounds[2]);
    so.write(BaseUtils.getBytes("\\pichgoal"));
    so.writeIntAsString( bounds[3]);

    so.write(RtfImageWriter.wmfBlipTag );

    // The main text receives the header, the hex data and closeParPard as three separate objects.
    // A caller's stream gets the data followed by '}'.
    if ( !shapeFormat )
    {
      writer.addObject(0, so);
      writer.addObject(0, blip);
      writer.addObject(0, RtfImageWriter.closeParPard);
    }
    else
    {
      so.write(blip);
      so.write('}');
    }
  }

  /**
   * Convert the img to byte arrays
   * @param img the image
   * @param encodeMetafile flag
   * @param width the width in twips
   * @param height the height in twips
   * @param searchObject flag passed to the metafile encoder
   * @return the converted object
   */
  private static byte[] encodeImage(Image img, boolean encodeMetafile, int width, int height, boolean searchObject)
  {
    if (img == null)
    {
      BaseUtils.error("RendererRTF writeImage: img == null");
      return null;
    }

    byte[] blip = null;

    if (encodeMetafile)
    {
      try
      {
        int clipWidth = -1;
        int clipHeight = -1;
        MetafileEncoder enc = new EmfEncoder(width, height, searchObject);
        boolean drawLabel = false;
        boolean checkMask = false;
        // Twips are divided by 15, so 1500 gives 100. Clip values of -1 are passed unchanged.
        enc.drawImage(img, 0, 0, 0 + width / 15, 0 + height / 15, 0, 0, 0 + clipWidth, 0 + clipHeight, null, ImageUtils.placeholderComponent, drawLabel, checkMask);
        blip = enc.encode();
      }
      catch (Throwable t)
      {
        BaseUtils.printStackTrace(t);
        return null;
      }
    }
    else
    {
      // encode as bitmap image
      ImageEncoder encoder = new ImageEncoder();
      try
      {
        encoder.writeImage(img, 0, 0);
        blip = encoder.encode();
        // close is reached only when encoding succeeds.
        encoder.close();
      }
      catch (Throwable t)
      {
        BaseUtils.printStackTrace(t);
        return null;
      }
    }
    // Null encoder output stays null.
    return toHex(blip);
  }
}
