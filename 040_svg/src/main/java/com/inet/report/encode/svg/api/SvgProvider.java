package com.inet.report.encode.svg.api;

import com.inet.annotations.InternalApi;
import com.inet.report.encode.svg.jsvg.SvgProviderImpl;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Allows to do some svg related operations
 * 
 *
 */
@InternalApi
public interface SvgProvider
{
   /**
    * Get the implementation
    * 
    * @return the implementation
    */
   @Nonnull
   static SvgProvider getInstance()
   {
      // Every call returns a new SvgProviderImpl, which holds no state, so callers need not cache
      // it. All getImage and getImageBytes variants render into a width x height ARGB image, so
      // both must be positive or BufferedImage throws IllegalArgumentException.
      return new SvgProviderImpl();
   }

   /**
    * Get the svg content as BufferedImage
    * 
    * @param svgdata the svg content
    * @param width the width for the image
    * @param height the height for the image
    * @return the svg image
    */
   @Nonnull
   BufferedImage getImage( byte[] svgdata, int width, int height );

   /**
    * Get the svg content as BufferedImage
    * 
    * @param svgdata the svg content
    * @param width the width for the image
    * @param height the height for the image
    * @return the svg image
    */
   @Nonnull
   BufferedImage getImage( @Nonnull String svgdata, int width, int height );

   /**
    * Get the svg content as BufferedImage from InputStream
    * 
    * @param svgdata the svg content
    * @param width the width for the image
    * @param height the height for the image
    * @return the svg image
    */
   @Nonnull
   BufferedImage getImage( @Nonnull InputStream svgdata, int width, int height );

   /**
    * Get the svg content as encoded image bytes
    * 
    * @param svgdata the svg content
    * @param width the width for the image
    * @param height the height for the image
    * @param format the informal format name for the encoded image, use png for example
    * @return the svg image as encoded bytes array
    */
   byte[] getImageBytes( byte[] svgdata, int width, int height, String format );

   /**
    * Get the svg content as encoded image bytes
    * 
    * @param svgdata the svg content
    * @param width the width for the image
    * @param height the height for the image
    * @param format the informal format name for the encoded image, use png for example
    * @return the svg image as encoded bytes array
    */
   byte[] getImageBytes( String svgdata, int width, int height, String format );

   /**
    * Get the svg content as encoded image bytes
    * 
    * @param svgdata the svg content
    * @param width the width for the image
    * @param height the height for the image
    * @param format the informal format name for the encoded image, use png for example
    * @return the svg image as encoded bytes array
    */
   byte[] getImageBytes( InputStream svgdata, int width, int height, String format );

}
