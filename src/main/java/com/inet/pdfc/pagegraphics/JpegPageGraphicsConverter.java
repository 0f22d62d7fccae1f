/*
 * Renders cached page graphics onto a white RGB bitmap at the requested scale, then encodes that
 * bitmap as JPEG in memory. It returns the bytes tagged with the image/jpeg MIME type. Drawing
 * must finish and the graphics be disposed before encoding starts.
 */
package com.inet.pdfc.pagegraphics;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphicsWithSize;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Inexpensively convert a graphics into a jpg bitmap.
 */
public class JpegPageGraphicsConverter implements PageGraphicsConverter
{
    /**
     * {@inheritDoc}
     */
    @Override
    public int order()
    {
        // Lower values win, so 1000 ranks this converter behind any converter with a smaller
        // order.
        return 1000; // low priority
    }

    /**
     * @see PageGraphicsConverter#convert(RenderCacheBufferedGraphicsWithSize, double)
     */
    @Override
    public PageGraphicsData convert( RenderCacheBufferedGraphicsWithSize pageBuilder, double scale ) throws IOException
    {
        // Rounding up keeps the last partial pixel: scale 1.5 and width 101 give 151.5, so the
        // bitmap is 152 pixels wide.
        int width = (int)Math.ceil( scale * pageBuilder.getWidth() );
        int height = (int)Math.ceil( scale * pageBuilder.getHeight() );
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        Graphics2D g2d = (Graphics2D)image.getGraphics();
        // A new RGB image starts black, so the background is painted white first.
        g2d.setColor( Color.WHITE );
        g2d.fillRect( 0, 0, image.getWidth(), image.getHeight() );
        // Scaling is set after the fill, so the fill covers the bitmap in pixels while the page is
        // drawn in its own units.
        g2d.scale( scale, scale );
        pageBuilder.getGraphics().drawTo( g2d );
        g2d.dispose();

        FastByteArrayOutputStream bytes = new FastByteArrayOutputStream();
        // Takes the first registered JPEG writer; next() throws if none is available.
        ImageWriter writer = ImageIO.getImageWritersByFormatName( "jpg" ).next();
        writer.setOutput( new MemoryCacheImageOutputStream( bytes ) );
        final JPEGImageWriteParam jpegParams = new JPEGImageWriteParam( null );
        if( jpegParams.canWriteCompressed() )
        {
            jpegParams.setCompressionMode( JPEGImageWriteParam.MODE_EXPLICIT );
            jpegParams.setCompressionQuality( 0.85f );
        }
        if( jpegParams.canWriteProgressive() )
        {
            jpegParams.setProgressiveMode( ImageWriteParam.MODE_COPY_FROM_METADATA );
        }
        writer.write( null, new IIOImage( image, null, null ), jpegParams );
        image.flush();
        return new PageGraphicsData( bytes.toByteArray(), "image/jpeg" );
    }

}
