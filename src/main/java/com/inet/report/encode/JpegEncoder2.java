package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * A JPEG-encoder based on the ImageIO API.
 */
public class JpegEncoder2 {

    private BufferedImage img;

    private OutputStream out;

    private int quality;


    private static final String FORMAT_NAME = "jpg";

    /**
     * Constant for a default value for the JPEG image quality in percent.
     */
    public static final int DEFAULT_QUALITY = 80;

    /**
     * Creates a new JPEG encoder instance.
     *
     * @param image   The image to be encoded. May be any instance of
     *                java.awt.Image.
     * @param out     the output stream
     * @param quality the image quality in percent
     */
    public JpegEncoder2( Image image, OutputStream out, int quality ) {
        // Quality is a percent and becomes 0.0 to 1.0 in encode(), e.g. 80 gives 0.8.
        this.out = out;
        this.quality = quality;

        // if the image is already a buffered image, use it directly.
        if( image instanceof BufferedImage ) {
            img = (BufferedImage)image;
        } else {
            // Non-buffered images are loaded fully and painted into an RGB buffer; on failure img
            // is null and encode() only logs an error.
            img = createBufferedImage( image );
        }
    }


    private BufferedImage createBufferedImage( Image image ) {
        MediaTracker mt = new MediaTracker( DecoderFactory.getObserver() );
        mt.addImage( image, 0 );
        try {
            mt.waitForID( 0 );
        } catch( InterruptedException ie ) {
        }
        if( !mt.checkID( 0 ) ) {
            BaseUtils.error( "Image can not be loaded" );
            image = null;
        } else if( mt.isErrorAny() ) {
            int sid = mt.statusID( 0, false );
            BaseUtils.error( "Image loading failed: " + sid );
            image = null;
        }

        BufferedImage bimg = null;
        if( image != null ) {
            // RGB with no alpha, since JPEG stores no transparency.
            bimg = new BufferedImage( image.getWidth( null ), image.getHeight( null ), BufferedImage.TYPE_INT_RGB );
            Graphics2D g = bimg.createGraphics();
            g.drawImage( image, 0, 0, null );
        }

        return bimg;
    }


    /**
     * Encodes the image the result is stored in the stream provided in the
     * constructor.
     */
    public final void encode() {
        if( img == null ) {
            BaseUtils.error( "Jpeg encoder: image is not defined" );
            return;
        }

        // Takes the first JPEG writer; next() throws if none is installed.
        ImageWriter writer = ImageIO.getImageWritersByFormatName( FORMAT_NAME ).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Explicit mode is needed or the writer ignores the quality set below.
        param.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
        param.setCompressionQuality( quality / 100.0f );

        ImageOutputStream ios = new MemoryCacheImageOutputStream( out );
        writer.setOutput( ios );

        IIOImage iioImage = new IIOImage( img, null, null );
        try {
            writer.write( null, iioImage, param );
            ios.flush();
            // Closing the image stream flushes cached data into out; out itself stays open. The
            // writer is not disposed here.
            ios.close();
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

}
