package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.ImageTools;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Factory that decodes raw image bytes into DecodedImage instances.
 */
public abstract class ImageDecoder {
    
    /**
     * Returns the component used as image observer.
     */
    public static Component getHostComponent() {
        return ImageTools.placeholderPanel;
    }
    
    public static DecodedImage errorImage(String msg) {
        return new LocalizedImage(msg);
    }

    // if true, the decoder ImageDecoderPixbuf is tried first
    static public boolean usePixbuf = false;
    static Class            pixbufDecoderClass;
    
    /**
     * decode the image bytes
     * @param data the raw bytes.
     * @param index the raw byes start index for this image.
     * @param size the size information of this image inside raw bytes.
     * @return DecodedImage the decoded image.
     */
    public static DecodedImage decode(byte[] data, int index, int size) {
        if (size == 0) {
            return null;
        }
        byte[] imageBytes = new byte[size];
        System.arraycopy(data, index, imageBytes, 0, size);
        if (usePixbuf) {
            try {
                if (pixbufDecoderClass == null) {
                    pixbufDecoderClass = BaseUtils.loadClass("com.inet.report.encode.ImageDecoderPixbuf");
                }
                EncodedImage ret = (EncodedImage)pixbufDecoderClass.newInstance();
                DecodedImage img = ret.setData(imageBytes);
                if( img.getImage() != null ) {
                    return img;
                }
            } catch( Throwable ioe ) {
                // for any exception disable this way and use the implementation below.
                usePixbuf = false;
            }
        }
        try {
            switch (imageBytes[0]) {
                	
                case 21:
                	if (28 == imageBytes[1]) {
                		return new OleImage(imageBytes, 0, size);
                	}
                	break;
                
                case 66: // Windows Bitmap "BM"
                    if (77 == imageBytes[1]) {
                        return new BmpImage( imageBytes, 0, size);
                    }
                    break;
                    
                case -41: // Windows Metafile
                    if (-51 == imageBytes[1]) {
                        return new ImageDecoder2(imageBytes, 0, size);
                    }
                    break;
                
                case 114: // Sun Raster "ra" 
                    if (97 == imageBytes[1]) {
                        return new RasDecoder( imageBytes, 0, size);
                    }
                    break;
                    // the other image-formates are loaded from ImageStream 
                default: {
                        DecodedImage img = new ImageStream(imageBytes, 0, size);
                        if (img.getImage() != null) {
                            return img;
                        }
                    }    
            }   
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);    
            return errorImage(e.toString());
        }
        return errorImage("UnknownImage");
    }
 
    /**
     * Create an image with the string text in red.
     */
    public static Image createRedTextImage(String text) {
        text = String.valueOf(text);
        FontMetrics fontMetrics = ImageTools.createBlankImage(1, 1).getGraphics().getFontMetrics();
        Image img = ImageTools.createBlankImage(fontMetrics.stringWidth(text) + 2, fontMetrics.getHeight() + 2);
        Graphics g = img.getGraphics();
        g.setColor(Color.red);
        g.drawString(text, 1, fontMetrics.getAscent());
        return img;
    }

    /**
     * Creates a image with a box and the text.
     * @param text the text to display.
     * @param width image width.
     * @param height image height.
     */
    public static Image createWrappedTextImage(String text, int width, int height) {
        text = String.valueOf(text);
        Image img = ImageTools.createBlankImage(width, height);
        FontMetrics fontMetrics = img.getGraphics().getFontMetrics();
        text = ImageTools.wrapText(text, fontMetrics, width);
        Graphics g = img.getGraphics();
        g.setColor(Color.lightGray);
        g.drawRect(0,0,width-1,height-1);
        // add cross lines
        g.drawLine(0,0,width,height);
        g.drawLine(width,0,0,height);
        
        g.setColor(Color.red);
        int y = fontMetrics.getAscent();
        int i = 0;
        int j = text.indexOf('\n', i);
        while (j >= 0) {
            g.drawString(text.substring(i, j), 1, y);
            y += fontMetrics.getHeight();
            i = j + 1;
            j = text.indexOf('\n', i);
        }
        g.drawString(text.substring(i), 1, y);
        return img;
    }
 
}
