/*
 * Renders SVG content with jsvg, keeping no state between calls. Each getImage overload turns its
 * input into an InputStream and hands it to render. render loads the document and paints it into
 * an ARGB image of exactly the requested width and height. Each getImageBytes overload first
 * renders through the matching getImage overload and then encodes the image with ImageIO under the
 * given format name.
 */
package com.inet.report.encode.svg.jsvg;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;
import com.inet.report.encode.svg.api.SvgProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * SvgProvider implementation that renders svg content with jsvg.
 *
 */
public class SvgProviderImpl implements SvgProvider
{

   @Override
   public @Nonnull BufferedImage getImage( byte[] svgdata, int width, int height )
   {
      return render( new ByteArrayInputStream( svgdata ), width, height );
   }

   private @Nonnull BufferedImage render( @Nonnull InputStream svgdata, int width, int height )
   {
      // The null second argument passes no URL to the loader.
      SVGDocument document = new SVGLoader().load( svgdata, null, LoaderContext.createDefault() );
      // Width and height must be positive, otherwise the BufferedImage constructor throws
      // IllegalArgumentException; unlike SvgImageReader, no clamping is done here.
      BufferedImage bufferedImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
      // The ViewBox equals the requested size, so the drawing is scaled into width by height.
      document.render( null, bufferedImage.createGraphics(), new ViewBox( width, height ) );
      return bufferedImage;
   }

   @Override
   public @Nonnull BufferedImage getImage( @Nonnull String svgdata, int width, int height )
   {
      // getBytes() encodes the string with the platform default charset.
      return render( new ByteArrayInputStream( svgdata.getBytes() ), width, height );
   }

   @Override
   public @Nonnull BufferedImage getImage( @Nonnull InputStream svgdata, int width, int height )
   {
      return render( svgdata, width, height );
   }

   @Override
   public byte[] getImageBytes( byte[] svgdata, int width, int height, String format )
   {
      return encode( format, getImage( svgdata, width, height ) );
   }

   @Override
   public byte[] getImageBytes( String svgdata, int width, int height, String format )
   {
      return encode( format, getImage( svgdata, width, height ) );
   }

   @Override
   public byte[] getImageBytes( InputStream svgdata, int width, int height, String format )
   {
      return encode( format, getImage( svgdata, width, height ) );
   }

   private byte[] encode( String format, BufferedImage image )
   {
      java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
      try
      {
         // ImageIO.write returns false when no writer exists for the format name, which leaves the
         // stream empty, so an unknown format yields an empty array.
         ImageIO.write( image, format, baos );
      }
      catch( java.io.IOException e )
      {
         // I/O errors are rethrown unchecked because the interface methods declare no checked
         // exceptions.
         throw new RuntimeException( e );
      }
      return baos.toByteArray();
   }
}
