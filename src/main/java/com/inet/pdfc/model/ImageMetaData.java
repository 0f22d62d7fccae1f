package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.util.PdfcImageIO;
import com.inet.shared.utils.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Meta Data of an image
 *
 */
@SuppressWarnings("serial")
@JsonData
@InternalApi
public class ImageMetaData extends Properties
{
  
  /**
   * Keys of properties
   */
  @InternalApi
  public static enum KEY
  {
    /**
     * Best DPI value if there is only one 
     */
    DPI,
    
    /** resolution in x axis **/
    DPI_X, 
    
    /** resolution in y axis **/
    DPI_Y, 
    
    /** The image format **/
    FORMAT, 
    
    /** The color model {RGB, Gray} **/
    COLORMODEL,
    
    /** true = alpha mask **/
    ALPHAMASK
  }
  
  // BufferedImage type constants
  private static int[] rgbTyps = {5,6,7,2,3,4,1,9,8};
  /**
   * Types whose Java constant ids carry an alpha channel; these ids are also in the RGB list.
   */
  private static int[] alphaTyps = {6,7,2,3};
  private static int[] grayTyps = {10,11,12};

  /**
   * Fill the meta data out of image and their meta properties.
   *
   * @param image the rendered image 
   * @param meta all meta data
   */
  public void setMeta(BufferedImage image, Properties meta)
  {
    // extract image format
    String[] formats = new String[]{"TIFF", "PNG", "JPG"};
    // Each value is set only once; later calls never overwrite what was already found.
    if(get(KEY.FORMAT) == null)
    {
      for(String format : formats)
      {
        // The first of TIFF, PNG, JPG whose metadata node exists wins.
        Object tmp = meta.get( "javax_imageio_"+( format.toLowerCase( Locale.ENGLISH ))+"_image" );
        if(tmp!=null)
        {          
          put(KEY.FORMAT,format);
          break;
        }
      }
    }

    if(get(KEY.COLORMODEL) == null)
    {
      // extract color model
      for(int typeID : rgbTyps)
      {
        if(image.getType()==typeID)
        {
          put(KEY.COLORMODEL,"RGB");
        }
      }
      for(int typeID : grayTyps)
      {
        if(image.getType()==typeID)
        {
          put(KEY.COLORMODEL,"GRAY");
        }
      }

      // append alpha channel informations
      for(int typeID : alphaTyps)
      {
        if(image.getType()==typeID)
        {
          put(KEY.ALPHAMASK,true);
        }
      }
      if(get(KEY.ALPHAMASK) == null)
      {
        put(KEY.ALPHAMASK,false);
      }
    }

    // resolution in X
    if(get(KEY.DPI_X) == null)
    {
      Object val = meta.get("javax_imageio_1.0.HorizontalPixelSize");
      if(val!=null)
      {
        // Pixel size is in millimetres, so 25.4 mm per inch divided by it gives DPI; example:
        // 0.0847 mm gives 300. A value that is not a number throws NumberFormatException.
        put(KEY.DPI_X,Math.round(25.4f/Float.parseFloat((String)val)));
      }
      else
      {
        val = meta.get("javax_imageio_1.0.Dimension.HorizontalPixelSize");
        if(val!=null)
        {
          put(KEY.DPI_X,Math.round(25.4f/Float.parseFloat((String)val)));
        }
      }
    }

    // resolution in Y
    if(get(KEY.DPI_Y) == null)
    {
      Object val = meta.get("javax_imageio_1.0.VerticalPixelSize");
      if(val!=null)
      {
        put(KEY.DPI_Y,Math.round(25.4f/Float.parseFloat((String)val)));
      }
      else
      {
        val = meta.get("javax_imageio_1.0.Dimension.VerticalPixelSize");
        if(val!=null)
        {
          put(KEY.DPI_Y,Math.round(25.4f/Float.parseFloat((String)val)));
        }
      }
    }

    // Average DPI
    if(get(KEY.DPI_X) != null && get(KEY.DPI_Y) != null)
    {
      // Casts work only because DPI_X and DPI_Y were stored as Integer by Math.round on a float.
      int x=(Integer)get(KEY.DPI_X);
      int y=(Integer)get(KEY.DPI_Y);
      int avg;
      if(x>0)
      {
        // Non-positive values count as missing; example: 300 and 150 give 225, and if both are
        // missing DPI becomes -1.
        avg = y > 0 ? (x+y)/2 : x;
      }
      else
      {
        avg = y > 0 ? y : -1;
      }
      put(KEY.DPI,avg);
    }
  }

  /**
   * @param dpi the dpi of an image
   */
  public void setDPI( int dpi )
  {
    this.put( KEY.DPI, dpi );
  }
  
  /**
   * Set the image format
   * @param data image data
   */
  public void setFormat(byte[] data)
  {
    // Set first so a format is stored even if reading the image fails below; since it is already
    // set, setMeta keeps it.
    put(KEY.FORMAT,detectImageFormat(data));

    try
    {
      // Any read failure is swallowed, leaving only the detected format.
      PdfcImageIO.ImageWithMeta imm = PdfcImageIO.readImage( new ByteArrayInputStream( data ) );
      if(imm!=null)
      {
        setMeta( imm.getImage(), imm.getMeta() );
      }
    }
    catch( Exception e )
    {
      // ignore
    }
  }
  
  /**
   * Get the format of an image as a textual description.
   * 
   * @param data image data
   * @return a textual description e. g. "JPG", "BMP"
   */
  public static String detectImageFormat(byte[] data)
  {
    String format = ImageUtils.detectImageFormat(data );
    // The helper reports an unrecognised format with this exact text; it is replaced by a
    // localized message.
    if(format.equals("unknow"))
    {
      return Msg.getMsg( "ImageElement.Meta.Unknown" );     
    }
    
    return format;
  }

}
