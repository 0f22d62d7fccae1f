package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.report.EngineInfo;
import com.inet.report.util.MemoryStream;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.util.HashMap;

import sun.awt.image.ToolkitImage;

/**
 * This class is called to render images within a Postscript page.
 */
class PostScriptImageWriter
{

  /**
   * This component only serves as the ImageObserver for getWidth and getHeight.
   */
  private static final transient Component observer = new Panel();

  // image definition name prefix
  static final byte[] imagePrefixBytes = "image_".getBytes();


  private RenderContext context;

  private PageLayout2 layout;

  private int level = 1;

  private MemoryStream output;

  private HashMap imageNames;

  private int imageCount;

  private MemoryStream imageDefinitions;

  //flag for transparent image
  private boolean hasMaskColor = false;

  //color to replace transparency foreground color
  private int maskColor = 0;

  private int[] bounds = new int[4];

  /**
   * Constructor. Sets the page layout and output and language mode for this class.
   */
  PostScriptImageWriter( RenderContext context )
  {
    // With a null context the fields stay unset and level stays 1.
    if ( context == null )
    {
      return;
    }
    this.context = context;
    this.layout = (PageLayout2)context.getLayout();
    this.level = context.getLanguageLevel();
    this.output = context.getOutput();
  }

  /**
   * Converts an image to a PS image object. If a background color is given, transparent
   * pixels are blended with it.
   */
  boolean writeImageWithColor( Image image, int x, int y, int w, int h, Color bkcol )
  {
    // turn alphacolors transparent (at a reduced quality setting)
    int originX = 0;
    int originY = 0;
    int img_width = image.getWidth( observer );
    int img_height = image.getHeight( observer );

    // The last argument asks for the default RGB model, so every element of the result is one ARGB
    // int per pixel, whatever the source format was.
    PixelGrabber grabber = new PixelGrabber( image, originX, originY, img_width, img_height, true );
    try
    {
      grabber.grabPixels();
    }
    catch ( InterruptedException e )
    {
      BaseUtils.error( "interrupted waiting for pixels!" );
    }
    // Bit 0x80 of the grabber status is ImageObserver.ABORT. The failure is only logged, and the
    // method goes on with whatever pixels were delivered.
    if ( ( grabber.getStatus() & 0x80 ) != 0 )
    {
      BaseUtils.error( "image fetch aborted or errored" );
    }

    // Set parameters to real grabber values, just in the case, if they have not been set.
    if ( img_width < 0 || img_height < 0 )
    {
      img_width = grabber.getWidth();
      img_height = grabber.getHeight();
    }

    int[] pixels = (int[])grabber.getPixels();
    // Every later buffer is sized from img_width * img_height, so a length mismatch is logged
    // here. A 10x20 image must deliver 200 ints.
    if ( pixels.length != ( img_width * img_height ) )
    {
      BaseUtils.error( "invalid image size " + pixels.length );
    }
    // pre-initialize pixels with transparent color
    int rbk = 255;
    int gbk = 255;
    int bbk = 255;

    // break image color components into bytes, and set transparent (full alpha) to white
    byte[] pixels24bit = new byte[img_width * img_height * 3];
    byte[] alphaMask = null;
    int idx = 0;
    if ( bkcol != null )
    {
      int bkred = bkcol.getRed();
      int bkgreen = bkcol.getGreen();
      int bkblue = bkcol.getBlue();

      int cnt = 0;
      int ipixel = 0;
      int red = 0;
      int blue = 0;
      int green = 0;
      int alpha = 0;

      for ( cnt = 0; cnt < pixels.length; cnt++ )
      {
        ipixel = pixels[cnt];
        alpha = ( ipixel >> 24 ) & 0xff;

        // Alpha below 20 is treated as fully transparent and replaced by the background. Alpha of
        // 250 or more is treated as opaque. Only the range 20..249 is blended.
        if ( alpha < 20 )
        {
          //if any transparency, replace with framecolor at low quality
          pixels24bit[idx++] = (byte)bkred;
          pixels24bit[idx++] = (byte)bkgreen;
          pixels24bit[idx++] = (byte)bkblue;
        }
        else
        {
          red = ipixel >> 16;
          red &= 0xff;
          green = ipixel >> 8;
          green &= 0xff;
          blue = ipixel;
          blue &= 0xff;

          if ( alpha < 250 )
          {
            //if any transparency, blend frame and alphacolor at medium quality
            pixels24bit[idx++] = blendComponent( bkred, red, alpha );
            pixels24bit[idx++] = blendComponent( bkgreen, green, alpha );
            pixels24bit[idx++] = blendComponent( bkblue, blue, alpha );
          }
          else
          {
            //if no transparency, write the three color components
            pixels24bit[idx++] = (byte)red;
            pixels24bit[idx++] = (byte)green;
            pixels24bit[idx++] = (byte)blue;
          }
        }
      }
    }
    // alpha channel only visible, if no background color given
    else
    {
      // set up to read from image rasters
      boolean hasAlphas = false;

      int cnt = 0;
      int r = 0;
      int g = 0;
      int b = 0;
      int a = 0;
      alphaMask = new byte[img_width * img_height];
      // iterate over every pixel
      for ( cnt = 0; cnt < pixels.length; cnt++ )
      {
        a = pixels[cnt] >> 24;
        a &= 0xff;
        alphaMask[cnt] = (byte)a;

        if ( a == 0 )
        {
          // A fully transparent pixel is turned into opaque white before its RGB is split off, so
          // those pixels come out white in pixels24bit.
          pixels[cnt] = 0xffffffff;
        }
        // This becomes true only for partial alpha (1..254). If it stays false, alphaMask is
        // dropped, because pure 0/255 alpha needs no mask.
        if ( !hasAlphas && a != 0 && a != 0xff )
        {
          hasAlphas = true;
        }

        r = pixels[cnt] >> 16;
        g = pixels[cnt] >> 8;
        b = pixels[cnt];
        r &= 0xff;
        g &= 0xff;
        b &= 0xff;
        pixels24bit[idx++] = (byte)r;
        pixels24bit[idx++] = (byte)g;
        pixels24bit[idx++] = (byte)b;
      }
      if ( !hasAlphas )
      {
        alphaMask = null;
      }
    }

    // write the image
    return writeImageData( image, x, y, w, h, pixels24bit );
  }

  /**
   * Merges an alpha-channel pixel with a given color
   */
  private byte blendComponent( int AblendColor, int BblendColor, int alpha )
  {
    // This is a linear mix weighted by alpha, with integer division. Background 255 and foreground
    // 0 at alpha 128 gives (255*127 + 0*128)/255 = 127.
    return (byte)( ( AblendColor * ( 0xff - alpha ) + BblendColor * alpha ) / 0xff );
  }

  /**
   * Draws the given image.
   * @param x The image x-coordinate.
   * @param y The image y-coordinate.
   * @param w The image width.
   * @param h The image height.
   * @param data Precomputed RGB pixel data or null.
   */
  boolean writeImageData( Image image, int x, int y, int w, int h, Object data )
  {
    if ( image instanceof BufferedImage || data != null )
    {
      boolean shouldScale = true;
      // The page position is the caller's coordinate plus the margins, the layout offsets and the
      // insets. Top also includes the layout's top offset. The same sum appears in writeImage and
      // writeImageAtOffset and must stay identical in all three.
      int left = x + ( context.getLeftMargin() + layout.getOffsetX() + layout.getInsetX() );
      int top = y + ( context.getTopMargin() + layout.getOffsetY() + layout.getInsetY() + layout.getTopOffset() );
      // bounds is a shared instance array that is overwritten on each call, so one writer must not
      // be used by concurrent renders.
      bounds[0] = left;
      bounds[1] = top;
      bounds[2] = w;
      bounds[3] = h;
      writeImageStream( image, bounds, output, null, shouldScale, true, data );
      // This always returns false, as do writeImage and writeImageAtOffset.
      return false;
    }
    else
    {
      return writeImage( image, x, y, w, h, true );
    }
  }

  /**
   * Draws the given image.
   * @param x The image x-coordinate.
   * @param y The image y-coordinate.
   * @param w The image width.
   * @param h The image height.
   * @param question If false, the current point is moved to the image position first.
   */
  boolean writeImage( Image image, int x, int y, int w, int h, boolean question )
  {
    // an image which is not a BufferedImage is written at its offset; if that fails a warning is logged
    if ( image instanceof BufferedImage )
    {
      int left = x + ( context.getLeftMargin() + layout.getOffsetX() + layout.getInsetX() );
      int top = y + ( context.getTopMargin() + layout.getOffsetY() + layout.getInsetY() + layout.getTopOffset() );
      bounds[0] = left;
      bounds[1] = top;
      bounds[2] = w;
      bounds[3] = h;
      if ( !question )
      {
        // The moveto is emitted only when question is false. When question is true the image is
        // placed by the translate inside writeImageStream.
        output.writeString( left + " " + " " + top + " m" + '\n' );
      }
      writeImageStream( image, bounds, output, null, true, question, null );
    }
    else
    {
      try
      {
        writeImageAtOffset( image, x, y, w, h );
      }
      catch ( Exception exc )
      {
        BaseUtils.warning( "Someone has passed us an image " + image + " which is not a BufferedImage. Image ignored." );
      }
    }
    return false;
  }

  /**
   * Draws image given point.
   */
  private boolean writeImageAtOffset( Image image, int x, int y, int w, int h )
  {
    boolean screenImageCheck = false;

    int left = x + ( context.getLeftMargin() + layout.getOffsetX() + layout.getInsetX() );
    int top = y + ( context.getTopMargin() + layout.getOffsetY() + layout.getInsetY() + layout.getTopOffset() );
    bounds[0] = left;
    bounds[1] = top;
    bounds[2] = w;
    bounds[3] = h;
    output.writeString( left + " " + " " + top + " m" + '\n' );
    writeImageStream( image, bounds, output, null, true, screenImageCheck, null );

    return false;
  }

  /**
   * Writes an image. For language level 2 and higher the image data is defined as a named
   * object and referenced; otherwise the image data is written inline.
   */
  void writeImageStream( Image image, //The actual image to write
      int[] bounds, //The bounds of the image
      MemoryStream stream, //The stream to write to
      String elementName, //The name of the element (used for reports) or null
      boolean shouldScale, //If true the image is written inline with level 1 operators
      boolean screenImageCheck, //If true no graphics state is saved and the image is not translated to the bounds
      Object screenImageData ) //Precomputed RGB pixel data or null
  {

    MemoryStream buffer = new MemoryStream();
    int bmpX = 0;
    int bmpY = 0;
    int bmpW = 0;
    int bmpH = 0;

    ColorModel cmodel = null;
    Object data = null;

    // A toolkit image is first painted into an ARGB BufferedImage, so that the raster and color
    // model can be read below.
    if ( image instanceof ToolkitImage )
    {
      BufferedImage buffImage = new BufferedImage( ( (ToolkitImage)image ).getWidth(), ( (ToolkitImage)image ).getHeight(),
          BufferedImage.TYPE_INT_ARGB );

      Graphics g = buffImage.getGraphics();
      g.drawImage( image, 0, 0, ( (ToolkitImage)image ).getWidth(), ( (ToolkitImage)image ).getHeight(), null );
      buffImage.flush();

      image = buffImage;
    }
    if ( image instanceof BufferedImage )
    {
      BufferedImage buffImage = (BufferedImage)image;
      bmpX = buffImage.getWidth();
      bmpY = buffImage.getHeight();

      cmodel = buffImage.getColorModel();
      // Precomputed RGB is used only together with screenImageCheck. Otherwise the raster's own
      // int or byte array is read directly, without copying.
      if ( screenImageCheck && screenImageData != null )
      {
        data = screenImageData;
      }
      else
      {
        WritableRaster raster = buffImage.getRaster();
        DataBuffer dbuffer = raster.getDataBuffer();
        if ( dbuffer instanceof DataBufferInt )
        {
          data = ( (DataBufferInt)dbuffer ).getData();
        }
        else
        {
          data = ( (DataBufferByte)dbuffer ).getData();
        }
      }
    }

    // The named-image path applies only at language level 2 or higher and only when scaling is not
    // requested. Level 1, or any scaled call, goes to the inline branch.
    if ( level != 1 && !shouldScale )
    {
      // Each pixel becomes 15 units, so a 100x40 image is 1500x600. This is overridden by the
      // bounds unless screenImageCheck is set.
      bmpW = bmpX * 15; // 15 units per pixel
      bmpH = bmpY * 15;

      if ( !screenImageCheck )
      {
        PsStreamUtil.writeGSave( buffer );
      }

      String lutName = "";
      String maskOperator = "";
      // hasMaskColor is reset for each image. The color writers set it as a side effect while they
      // scan the pixels.
      hasMaskColor = false;
      if ( level >= 3 && //if image format could contain alpha color
          ( !( image instanceof BufferedImage ) || //if not produced from above conditions
              ( ( (BufferedImage)image ).getType() != BufferedImage.TYPE_BYTE_BINARY ) ) ) //if buffer is not a bitmask
      {
        //set alpha masking to true if background has transparent color to make for level 3 printers
        MemoryStream colorDummy = new MemoryStream();
        // This is a dry run. Writing the pixels into a scratch stream lets the level 3 writers
        // detect the first transparent color and store it in hasMaskColor and maskColor. The
        // output is thrown away.
        writeNamedImage( image, cmodel, data, "testdictionary", colorDummy, true );
        colorDummy.reset(); //do nothing with result, just test for transparent color
        colorDummy = null;
      }
      if ( hasMaskColor )
      {
        // Indexed byte data is expanded to an ARGB image here. Without this, applyMaskColor would
        // not find a DataBufferInt and could not recolor the pixels.
        if ( cmodel instanceof IndexColorModel && data instanceof byte[] )
        {
          BufferedImage newBuffImage = new BufferedImage( bmpX, bmpY, BufferedImage.TYPE_INT_ARGB );
          byte[] byImage = (byte[])data;
          int[] intImage = new int[byImage.length];
          for ( int px = 0; px < byImage.length; px++ )
          {
            intImage[px] = cmodel.getRGB( byImage[px] & 0xff );
          }
          newBuffImage.setRGB( 0, 0, bmpX, bmpY, intImage, 0, bmpX );
          image = newBuffImage;
        }

        //necessary to give id to foreground color
        Object newImage = applyMaskColor( image, cmodel, data );
        if ( newImage != null )
        {
          if ( newImage instanceof Image )
          {
            image = (Image)newImage;
          }
          else
          {
            data = newImage;
          }
        }
        lutName = "datastream";
        writeNamedImage( image, cmodel, data, lutName, buffer, true );
        // The alpha byte is stripped, so only the 24-bit RGB of the mask color reaches the
        // /MaskColor entry.
        maskOperator = writeImageDataDictionary( bmpX, bmpY, maskColor & 0xffffff, lutName, buffer );
      }
      else
      {
        //very large images (more than 20000 pixels) are written by a separate writer
        if ( level >= 3 && data != null && EngineInfo.isLargeImageWriterEnabled() && ( bmpX * bmpY > 20000 ) )
        {
          //set dimensions for placing image (as done below)
          if ( !screenImageCheck )
          {
            bmpW = bounds[2];
            bmpH = bounds[3];
          }
          LargeImageWriter imageWriter = new LargeImageWriter( context );

          imageWriter.writeImage( bounds, image, cmodel, bmpX, bmpY, bmpW, bmpH, data, stream, screenImageCheck, false );
          return;
        }
        //if size is not very large
        buffer.writeString( "/rowi -1 def\n" );
        //write all the image data into postscript images, so we can reference them by object name
        lutName = defineImage( bmpX, bmpY, !( cmodel instanceof IndexColorModel ), screenImageData != null, cmodel, data,
            image, shouldScale, elementName );
        buffer.writeString( bmpX + " " + bmpY + " " + "8" + '\n' );
      }
      if ( !screenImageCheck )
      {
        //set the postscript zero for the image
        buffer.writeString( bounds[0] + " " + bounds[1] + " translate " + '\n' );
        bmpW = bounds[2];
        bmpH = bounds[3];
      }
      //set a default unit scale to ensure image is small enough to fit into frame
      buffer.writeString( bmpW + " " + bmpH + " scale" + '\n' );

      if ( hasMaskColor )
      {
        buffer.writeString( maskOperator + "\n" ); //image instructions
      }
      else
      {
        //create instructions for rendering image into page
        //map size and location of image data
        buffer.writeString( "[ " + bmpX + " 0 0 " + bmpY + " 0 0]" + '\n' );
        buffer.writeString( " { /rowi ++ " + lutName + " rowi get } " + '\n' );
        //create image on page with image buffer
        buffer.writeString( "false 3 colorimage" + '\n' );
      }

      PsStreamUtil.writeGRestore( buffer );
    }
    else
    { //for level 1 or if requested, just write out the image data
      int tempLevel = level;
      // The level is forced to 1 so that the color writers emit the inline readhexstring and
      // colorimage preamble. It is restored before each exit.
      level = 1;
      bmpW = bmpX * 15; // 15 units per pixel
      bmpH = bmpY * 15;

      if ( shouldScale )
      {
        bmpW = bounds[2];
        bmpH = bounds[3];
        //write image as tiles
        if ( new ImageTileWriter().writeTiles( bounds, shouldScale, screenImageCheck, data, cmodel, bmpX, bmpY, bmpW, bmpH,
            buffer ) )
        {
          PsStreamUtil.writeGRestore( buffer );
          buffer.writeTo( stream );
          level = tempLevel;
          return;
        }
      }
      int width = bmpW;
      int height = bmpH;

      if ( !screenImageCheck )
      {
        PsStreamUtil.writeGSave( buffer );
      }

      // The string pix holds one row of RGB, 3 bytes per pixel, so each readhexstring call reads
      // 300 bytes for a 100-pixel-wide image.
      buffer.writeString( "/pix " + ( bmpX * 3 ) + " string def " + '\n' );
      buffer.writeString( bmpX + " " + bmpY + " " + "8" + '\n' );
      if ( !screenImageCheck )
      {
        buffer.writeString( bounds[0] + " " + bounds[1] + " translate " + '\n' );
        width = bounds[2];
        height = bounds[3];
      }
      buffer.writeString( width + " " + height + " scale" + '\n' );
      buffer.writeString( "[ " + bmpX + " 0 0 " + bmpY + " 0 0]" + '\n' );
      if ( screenImageData != null )
      {
        writeRgbBytes( data, buffer, false );
      }
      else if ( cmodel instanceof IndexColorModel )
      {
        writeIndexedColors( (IndexColorModel)cmodel, data, buffer, false );
      }
      else if ( cmodel instanceof DirectColorModel )
      {
        writeDirectColors( (DirectColorModel)cmodel, data, buffer, false );
      }
      else
      {
        // This defaults to 4 components for a ComponentColorModel. Only TYPE_3BYTE_BGR is read as
        // 3 bytes per pixel.
        int numComponents = 4;
        int imgType = BufferedImage.TYPE_3BYTE_BGR;
        if ( image instanceof BufferedImage )
        {
          imgType = ( (BufferedImage)image ).getType();

          if ( imgType == BufferedImage.TYPE_3BYTE_BGR )
          {
            numComponents = 3;
          }
        }
        writeComponentColors( imgType, (ComponentColorModel)cmodel, data, numComponents, buffer, false );
      }
      PsStreamUtil.writeGRestore( buffer );
      level = tempLevel;
    }
    buffer.writeTo( stream );
  }

  /**
   * Writes the image data for a given image. The image objects are referenced by a name
   * which is created using a counter. If a reference is written for the image, then
   * the data for that image will only be written once.
   */
  private String defineImage( int width, int height, boolean usePcolr, boolean raw, ColorModel cmodel, Object data,
      Image image, boolean shouldScale, String elementName )
  {
    // The definitions stream, the counter and the name cache are created lazily on the first
    // defined image, so getImageDefinitions returns null until then.
    if ( imageDefinitions == null )
    {
      imageDefinitions = new MemoryStream();
      imageCount = 0;
      imageNames = new HashMap();
    }

    // check if we have already done this image
    String imageName = null;
    // The lookup key is the element name when one is given, and otherwise the Image object itself.
    if ( elementName == null )
    {
      imageName = (String)imageNames.get( image );
    }
    else
    {
      imageName = (String)imageNames.get( elementName );
    }
    if ( imageName != null )
    {
      return imageName;
    }

    // create image name
    imageName = "image_";
    // The counter is pre-incremented, so the first name is image_1, the next image_2, and so on.
    imageName += ( ++imageCount );

    // Names are cached only for unscaled images. Scaled calls always define fresh data.
    if ( !shouldScale )
    {
      if ( elementName != null && elementName.trim().length() != 0 )
      {
        imageNames.put( elementName.trim(), imageName );
      }
      else
      {
        imageNames.put( image, imageName );
      }
    }

    // write the name
    imageDefinitions.writeString( " true setglobal " );
    imageDefinitions.writeByte( '\n' );
    imageDefinitions.writeByte( '/' );
    imageDefinitions.writeString( imageName );
    imageDefinitions.writeByte( ' ' );
    imageDefinitions.writeByte( '[' );
    imageDefinitions.writeByte( ' ' );
    imageDefinitions.writeByte( '\n' );

    // write the bytes
    if ( raw )
    {
      writeRgbBytes( data, imageDefinitions, false );
    }
    else if ( usePcolr )
    {
      // A component model always gets 4 components here, regardless of image type. The image must
      // be a BufferedImage for the cast to hold.
      if ( cmodel instanceof ComponentColorModel )
      {
        BufferedImage buffImage = (BufferedImage)image;
        int imgType = buffImage.getType();

        writeComponentColors( imgType, (ComponentColorModel)cmodel, data, 4, imageDefinitions, false );
      }
      else
      {
        writeDirectColors( (DirectColorModel)cmodel, data, imageDefinitions, false );
      }
    }
    else
    {
      writeIndexedColors( (IndexColorModel)cmodel, data, imageDefinitions, false );
    }

    // write end data
    imageDefinitions.writeString( " ]  def " );
    imageDefinitions.writeByte( '\n' );
    imageDefinitions.writeString( " false setglobal " );
    imageDefinitions.writeByte( '\n' );

    return imageName;
  }

  /**
   * Writes colors based on a DirectColorModel
   */
  private void writeDirectColors( DirectColorModel cmodel, Object data, MemoryStream buffer, boolean png )
  {

    int[] pix = null;

    int alphaMask = cmodel.getAlphaMask();
    int colors = 3;

    pix = data instanceof int[] ? (int[])data : null;

    // The preamble makes colorimage read the hex data that follows from currentfile, one pix
    // string at a time.
    if ( level == 1 && !png )
    {
      buffer.writeString( "{currentfile pix readhexstring pop}" + '\n' );
      buffer.writeString( "false " + colors + " colorimage" + '\n' );
    }
    if ( pix instanceof int[] )
    {
      int[] rgb = (int[])pix;
      int size = rgb.length;
      if ( level == 1 || png )
      {
        for ( int cnt = 0; cnt < size; cnt++ )
        {
          int rgbVal = rgb[cnt];
          // A pixel is written with its own color when it is opaque under the model's alpha mask,
          // or at level 3. A transparent pixel below level 3 becomes white.
          if ( ( alphaMask == 0 || ( rgbVal & alphaMask ) != 0 ) || //if the color is not transparent (DirectModel)
              ( ( level == 3 ) ) )
          { //we will replace
            if ( alphaMask == 0 || ( rgbVal & alphaMask ) != 0 )
            {
              int i = pix[cnt] >> 24;
              i &= 0xff;
              // At level 2 or below, partial alpha (1..254) is folded into the color with a factor
              // of 1 - a/255. For example, a = 51 gives 0.8.
              if ( level <= 2 && i > 0 && i < 255 )
              {
                double alpha = 1 - ( cmodel.getAlpha( rgbVal ) / 255.0 );
                buffer.writeByteAsHexString( AlphaUtil.applyAlpha( rgb[cnt] >> 16, alpha ) );
                buffer.writeByteAsHexString( AlphaUtil.applyAlpha( rgb[cnt] >> 8, alpha ) );
                buffer.writeByteAsHexString( AlphaUtil.applyAlpha( rgb[cnt], alpha ) );
              }
              else
              {
                buffer.writeByteAsHexString( (byte) ( rgb[cnt] >> 16 ) );
                buffer.writeByteAsHexString( (byte) ( rgb[cnt] >> 8 ) );
                buffer.writeByteAsHexString( (byte) ( rgb[cnt] ) );
              }
            }
            else
            {
              // Only the first transparent color is remembered as the mask color. Later
              // transparent pixels keep their own RGB.
              if ( !hasMaskColor )
              {
                hasMaskColor = true;
                maskColor = rgbVal;
              }
              buffer.writeByteAsHexString( (byte) ( rgb[cnt] >> 16 ) );
              buffer.writeByteAsHexString( (byte) ( rgb[cnt] >> 8 ) );
              buffer.writeByteAsHexString( (byte) ( rgb[cnt] ) );
            }
          }
          else
          {
            // -1 has every bit set, so each component byte is 0xff, which is white.
            int color = -1;
            buffer.writeByteAsHexString( (byte) ( color >> 16 ) );
            buffer.writeByteAsHexString( (byte) ( color >> 8 ) );
            buffer.writeByteAsHexString( (byte) ( color ) );
          }
        }
      }
      else
      {
        // This is a single encoded block of 3 bytes per pixel, with no per-pixel transparency
        // handling. Note that here alpha 0 also falls into the blending branch at level 2 and
        // below.
        byte[] buffer1 = new byte[size * 3];
        int index = 0;
        for ( int cnt = 0; cnt < size; cnt++ )
        {
          int rgbVal = rgb[cnt];
          int numVal = pix[cnt] >> 24; // move the alpha bits to the right and mask
          numVal &= 0xFF;
          if ( level <= 2 && numVal >= 0 && numVal < 255 )
          {
            double alpha = 1 - ( cmodel.getAlpha( rgbVal ) / 255.0 );
            buffer1[index++] = AlphaUtil.applyAlpha( rgb[cnt] >> 16, alpha );
            buffer1[index++] = AlphaUtil.applyAlpha( rgb[cnt] >> 8, alpha );
            buffer1[index++] = AlphaUtil.applyAlpha( rgb[cnt], alpha );
          }
          else
          {
            buffer1[index++] = (byte) ( rgb[cnt] >> 16 );
            buffer1[index++] = (byte) ( rgb[cnt] >> 8 );
            buffer1[index++] = (byte) ( rgb[cnt] );
          }
        }
        String hexString1 = PsStreamUtil.encode( buffer1 );
        buffer.writeString( hexString1 );
      }
    }

    buffer.writeString( "\n" );
  }

  /**
   * Writes colors based on an IndexedColorModel
   */
  private void writeIndexedColors( IndexColorModel cmodel, Object pix, MemoryStream buffer, boolean png )
  {
    try
    {
      int[] ints = null;
      int size = 0;

      ints = pix instanceof int[] ? (int[])pix : null;
      int colors = 3;

      if ( level == 1 && !png )
      {
        buffer.writeString( "{currentfile pix readhexstring pop}" + '\n' );
        buffer.writeString( "false " + colors + " colorimage" + '\n' );
      }
      if ( ints != null )
      {
        int[] rgb = ints;
        size = rgb.length;
        if ( level == 1 || png )
        {
          for ( int cnt = 0; cnt < ints.length; cnt++ )
          {
            int c = cmodel.getRGB( ints[cnt] );
            buffer.writeByteAsHexString( (byte) ( c >> 16 ) );
            buffer.writeByteAsHexString( (byte) ( c >> 8 ) );
            buffer.writeByteAsHexString( (byte) ( c ) );
          }
        }
        else
        {
          // In this branch int entries are written as packed RGB directly, not looked up in the
          // color model, unlike the loop above.
          byte[] buffer1 = new byte[size * 3];
          int index = 0;
          for ( int cnt = 0; cnt < ints.length; cnt++ )
          {
            int c = ints[cnt];
            buffer1[index++] = (byte) ( c >> 16 );
            buffer1[index++] = (byte) ( c >> 8 );
            buffer1[index++] = (byte) ( c );
          }
          String hexString1 = PsStreamUtil.encode( buffer1 );
          buffer.writeString( hexString1 );
        }
      }
      else
      {
        byte[] byt = (byte[])pix;
        size = byt.length;
        if ( level == 1 || png )
        {
          for ( int cnt = 0; cnt < byt.length; cnt++ )
          {
            int c = cmodel.getRGB( byt[cnt] & 0xff );
            // Only at level 3 is the first palette entry with alpha 0 recorded as the mask color.
            if ( level >= 3 && cmodel.getAlpha( byt[cnt] & 0xff ) == 0 && !hasMaskColor )
            {
              hasMaskColor = true;
              maskColor = c;
            }
            buffer.writeByteAsHexString( (byte) ( c >> 16 ) );
            buffer.writeByteAsHexString( (byte) ( c >> 8 ) );
            buffer.writeByteAsHexString( (byte) ( c ) );
          }
        }
        else
        {
          byte[] buffer1 = new byte[size * 3];
          int index = 0;
          for ( int cnt = 0; cnt < byt.length; cnt++ )
          {
            int c = cmodel.getRGB( byt[cnt] & 0xff );
            buffer1[index++] = (byte) ( c >> 16 );
            buffer1[index++] = (byte) ( c >> 8 );
            buffer1[index++] = (byte) ( c );
          }
          String hexString1 = PsStreamUtil.encode( buffer1 );
          buffer.writeString( hexString1 );
        }
      }
      buffer.writeString( "\n" );
    }
    catch ( Exception e )
    {
      BaseUtils.printStackTrace( e );
    }
    buffer.writeString( "\n" );
  }

  /**
   * Writes colors based on a ComponentColorModel
   *
   */
  private void writeComponentColors( int imgType, ComponentColorModel cmp, Object data, int numComponents, MemoryStream buffer,
      boolean png )
  {
    // The listed types carry no alpha. Every other type is treated as having an alpha byte first
    // in each pixel.
    boolean hasAlpha = true;
    switch ( imgType )
    {
      case BufferedImage.TYPE_3BYTE_BGR:
      case BufferedImage.TYPE_USHORT_565_RGB:
      case BufferedImage.TYPE_USHORT_555_RGB:
      case BufferedImage.TYPE_BYTE_GRAY:
      case BufferedImage.TYPE_USHORT_GRAY:
        hasAlpha = false;
        break;
      default:
        break;
    }

    byte[] bytes = null;
    int size = 0;
    int colors = 3;

    bytes = data instanceof byte[] ? (byte[])data : null;

    if ( level == 1 && !png )
    {
      buffer.writeString( "{currentfile pix readhexstring pop}" + '\n' );
      buffer.writeString( "false " + colors + " colorimage" + '\n' );
    }

    if ( bytes != null )
    {
      size = bytes.length;
      if ( level == 1 || png )
      {
        if ( numComponents == 4 )
        {
          // 4-byte pixels are stored as A, B, G, R, so offset 3 is red and offset 1 is blue. The
          // bound size - 3 keeps cnt + 3 in range.
          for ( int cnt = 0; cnt < ( size - 3 ); cnt += numComponents )
          {
            byte alpha = bytes[cnt];
            if ( hasAlpha )
            {
              if ( alpha == 0 )
              {
                if ( level == 3 && !hasMaskColor )
                {
                  hasMaskColor = true;
                  // The mask color is assembled as 0xRRGGBB from the stored bytes. For example, R
                  // = 0x12, G = 0x34, B = 0x56 gives 0x123456.
                  maskColor = ( 0xff0000 & ( bytes[cnt + 3] << 16 ) ) + ( 0xff00 & ( bytes[cnt + 2] << 8 ) ) +
                      ( 0xff & bytes[cnt + 1] );
                }
              }
            }
            buffer.writeByteAsHexString( bytes[cnt + 3] );
            buffer.writeByteAsHexString( bytes[cnt + 2] );
            buffer.writeByteAsHexString( bytes[cnt + 1] );
          }
        }
        else
        {
          // 3-byte pixels are stored as B, G, R and written as R, G, B, and the length is assumed
          // to be a multiple of 3.
          for ( int cnt = 0; cnt < size; cnt += numComponents )
          {
            buffer.writeByteAsHexString( bytes[cnt + 2] );
            buffer.writeByteAsHexString( bytes[cnt + 1] );
            buffer.writeByteAsHexString( bytes[cnt] );
          }
        }
      }
      else
      {
        // The output holds 3 bytes for each input pixel. For example, 400 bytes at 4 components
        // gives 300.
        byte[] buffer1 = new byte[( size / numComponents ) * 3];
        int index = 0;
        for ( int cnt = 0; cnt < ( size - 3 ); cnt += numComponents )
        {
          buffer1[index++] = bytes[cnt + 3];
          buffer1[index++] = bytes[cnt + 2];
          buffer1[index++] = bytes[cnt + 1];
        }
        String hexString1 = PsStreamUtil.encode( buffer1 );
        buffer.writeString( hexString1 );
      }
    }
    buffer.writeString( "\n" );
  }

  /**
   * Writes the raw rgb out to the specified stream.
   * @param data The pixels to write
   * @param buffer The MemoryStream that the pixels are writen to
   */
  private MemoryStream writeRgbBytes( Object data, MemoryStream buffer, boolean png )
  {
    int size = 0;
    byte[] bytes = null;

    int colors = 3;

    // Only byte arrays are written. Any other data type yields just the trailing newline. The
    // length is assumed to be a multiple of 3.
    bytes = data instanceof byte[] ? (byte[])data : null;

    if ( level == 1 && !png )
    {
      buffer.writeString( "{currentfile pix readhexstring pop}" + '\n' );
      buffer.writeString( "false " + colors + " colorimage" + '\n' );
    }

    if ( bytes != null )
    {
      size = bytes.length;
      if ( level == 1 || png )
      {
        for ( int cnt = 0; cnt < ( size ); cnt += 3 )
        {
          buffer.writeByteAsHexString( bytes[cnt] );
          buffer.writeByteAsHexString( bytes[cnt + 1] );
          buffer.writeByteAsHexString( bytes[cnt + 2] );
        }
      }
      else
      {
        byte[] buffer1 = new byte[size];
        int index = 0;
        for ( int cnt = 0; cnt < ( size ); cnt += 3 )
        {
          buffer1[index++] = bytes[cnt];
          buffer1[index++] = bytes[cnt + 1];
          buffer1[index++] = bytes[cnt + 2];
        }
        String hexString1 = PsStreamUtil.encode( buffer1 );
        buffer.writeString( hexString1 );
      }
    }
    buffer.writeString( "\n" );
    // The return value is always null.
    return null;
  }

  /**
   * Fetch the image definitions to be written out at the top of the PostScript
   * document, or null if no image was defined.
   * Note: Images with a mask color are not inserted in here. They are written
   * into the postscript as soon as they occur.
   */
  protected MemoryStream getImageDefinitions()
  {
    return imageDefinitions;
  }

  /**
   * set up an image dictionary with the masking properties
   */
  private void writeNamedImage( //write an image to the stream with data and dimensions
      Image image, //the image from which to get the actual image data
      ColorModel cm, //the color model of the given data
      Object data, //the given image data
      String imageName, //the name of the image during writing
      MemoryStream buffer, //the stream to write to
      boolean png )
  {
    // ReusableStreamDecode lets the image read the hex data again on every use of the named
    // stream. The data is terminated by the '>' written below.
    buffer.writeString( "currentfile /ASCIIHexDecode filter /ReusableStreamDecode filter" + '\n' );

    Object saveData = data;
    ColorModel color = cm;

    if ( image instanceof BufferedImage )
    {
      // the 16 bit types keep the given data and color model
      if ( ( (BufferedImage)image ).getType() != BufferedImage.TYPE_USHORT_555_RGB && ( (BufferedImage)image
          ).getType() != BufferedImage.TYPE_USHORT_565_RGB && ( (BufferedImage)image ).getType() != BufferedImage.TYPE_USHORT_GRAY )
      {
        BufferedImage buffImage = (BufferedImage)image;

        color = buffImage.getColorModel();
        WritableRaster raster = buffImage.getRaster();
        DataBuffer dbuffer = raster.getDataBuffer();
        if ( dbuffer instanceof DataBufferInt )
        {
          saveData = ( (DataBufferInt)dbuffer ).getData();
        }
        else
        {
          saveData = ( (DataBufferByte)dbuffer ).getData();
        }
      }
    }
    else
    {
      // A non-buffered image with no data or no model writes only the filter header and no data.
      if ( saveData == null || color == null )
      { //we have no image information
        return;
      }
    }

    if ( color instanceof IndexColorModel )
    {
      writeIndexedColors( (IndexColorModel)color, saveData, buffer, png );
    }
    else if ( color instanceof DirectColorModel )
    {
      writeDirectColors( (DirectColorModel)color, saveData, buffer, png );
    }
    else
    {
      BufferedImage buffImage = (BufferedImage)image;
      writeComponentColors( buffImage.getType(), (ComponentColorModel)color, saveData, 4, buffer, png );
    }

    buffer.writeString( " >" + '\n' );
    // exch def binds the decoded stream left on the stack to the given name.
    buffer.writeString( " /" + imageName + " exch def" + '\n' );
  }

  /**
   * looks for current transparent color, and replaces it with an existing color at least one count higher
   * also replaces all instances of that new color in the background with transparent color
   */
  private Object applyMaskColor( Image image, ColorModel cm, Object data )
  {
    Object saveData = data;
    ColorModel color = cm;
    // Forcing the alpha byte to 0xff gives the opaque form of the mask color, which is what ARGB
    // raster pixels are compared against.
    int opaqueMaskColor = maskColor | 0xff000000;
    if ( image instanceof BufferedImage )
    {
      BufferedImage buffImage = (BufferedImage)image;
      color = buffImage.getColorModel();
      WritableRaster raster = buffImage.getRaster();
      DataBuffer dbuffer = raster.getDataBuffer();
      if ( dbuffer instanceof DataBufferInt )
      {
        //modify the data, return as result (below) and mutate image array
        int[] replacedData = (int[])replaceMaskColor( opaqueMaskColor, ( (DataBufferInt)dbuffer ).getData() );
        // The recolored array is also written back through setRGB, so the image passed in is
        // changed as well.
        buffImage.setRGB( 0, 0, buffImage.getWidth(), buffImage.getHeight(), replacedData, 0, buffImage.getWidth() );
        return buffImage;
      }
    }
    else if ( data instanceof int[] )
    {
      return replaceMaskColor( opaqueMaskColor, data );
    }
    return null;
  }

  /**
   * Replace all maskColor instances in data with new maskcolor
   * @param newColor Color to be detected in data
   * @param data bitmap to find mask color in
   * @return modified data
   */
  private Object replaceMaskColor( int newColor, Object data )
  {
    int count = 0;
    int[] rgb = (int[])data;
    boolean done = false;
    for ( int p = 0; p < rgb.length; p++ )
    {
      // The done flag limits the remap to the first pixel that matches newColor. Nothing changes
      // if no pixel matches.
      if ( rgb[p] == newColor && !done )
      {
        count++;
        //index colors map to 24-bit values beforehand
        for ( int r = 0; r < rgb.length; r++ )
        {
          if ( rgb[r] == count )
          {
            count++;
          }
        }
        for ( int r = 0; r < rgb.length; r++ )
        {
          // Pixels equal to the current maskColor are rewritten to the new value, and maskColor
          // then becomes that value for /MaskColor.
          if ( rgb[r] == maskColor )
          {
            rgb[r] = count; //switch up alpha
          }
        }
        done = true;
        maskColor = count;
      }
    }
    return data;
  }

  /**
   * Adds a reference to the image data dictionary for use in writting images with masks
   * @param width image width in pixels
   * @param height image height in pixels
   * @param imageColor the RGB color that is masked out
   * @param lutName name of the image data source
   * @param buffer the stream to write to
   * @return mask that uses data dictionary above
   */
  private String writeImageDataDictionary( int width, int height, int imageColor, String lutName, MemoryStream buffer )
  {
    byte red = (byte) ( imageColor >> 16 );
    byte green = (byte) ( imageColor >> 8 );
    byte blue = (byte) ( imageColor );
    String maskName = "imageData";
    buffer.writeString( "/" + maskName + " {\n" );
    buffer.writeString( "q\n" );
    buffer.writeString( " /DeviceRGB setcolorspace\n" );
    // ImageType 4 draws the image with every pixel whose value equals /MaskColor left unpainted.
    buffer.writeString( "  << /ImageType 4\n" );
    buffer.writeString( "     /MaskColor [" + ( red & 0xff ) + " " + ( green & 0xff ) + " " + ( blue & 0xff ) + "]\n" );
    // The width and height are integers, as the image dictionary requires, such as 100.
    buffer.writeString( "     /Width " + width + "\n" );
    buffer.writeString( "     /Height " + height + "\n" );
    buffer.writeString( "     /BitsPerComponent 8\n" );
    buffer.writeString( "     /Decode [0 1 0 1 0 1]\n" );
    buffer.writeString( "     /ImageMatrix [ " + width + " 0 0 " + height + " 0 0 ]\n" );
    buffer.writeString( "     /DataSource " + lutName + "\n" );
    buffer.writeString( "  >> image\n" );
    buffer.writeString( "Q } def\n" );
    return maskName;
  }

}
