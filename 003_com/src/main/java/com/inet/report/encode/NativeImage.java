package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

/**
 * Image decoder that uses a native library.
 */
public class NativeImage extends ImageDecoder {

    private static final long serialVersionUID = -5862520623032124251L;

    static {
        // When the native library is unavailable the error is swallowed. Later native calls then
        // fail inside decodeImage and yield null.
        try {
            EJ();
        } catch (Throwable e) {
            // if native lib for Image decoding is not available, ignore
        }
    }

    public native void aT(byte[] buffer);

    public static native void EJ();

    BufferedImage bufferedImage;

    @Override
    Image decodeImage(int w, int h) {
        try {
            // The native call is expected to call allocatePixels, which sets bufferedImage. If it
            // never does, null is returned.
            aT(buffer);
            return bufferedImage;
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
            return null;
        }
    }

    /**
     * @param w width of the image
     * @param h height of the image
     * @return the pixel array of the new image
     */
    public int[] allocatePixels(int w, int h) {
        // The returned int array is the image's own pixel storage in ARGB layout, so pixels
        // written into it appear directly in bufferedImage.
        bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        WritableRaster raster = bufferedImage.getRaster();
        DataBufferInt databuf = (DataBufferInt)raster.getDataBuffer();
        return databuf.getData();
    }
}
